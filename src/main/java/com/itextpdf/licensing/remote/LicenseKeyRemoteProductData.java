package com.itextpdf.licensing.remote;

import com.itextpdf.commons.actions.data.ProductData;

/**
 * Class for product name, info and version.
 */
public final class LicenseKeyRemoteProductData {
    private static final String LICENSING_REMOTE_PUBLIC_PRODUCT_NAME = "License Key Remote";
    private static final String LICENSING_REMOTE_PRODUCT_NAME = "licensekey-remote";
    private static final String LICENSING_REMOTE_VERSION = "4.2.6";
    private static final int LICENSING_REMOTE_COPYRIGHT_SINCE = 2000;
    private static final int LICENSING_REMOTE_COPYRIGHT_TO = 2026;

    /**
     * Built once and shared; getInstance returns this same object on every call.
     */
    private static final ProductData LICENSING_REMOTE_PRODUCT_DATA = new ProductData(
            LICENSING_REMOTE_PUBLIC_PRODUCT_NAME,
            LICENSING_REMOTE_PRODUCT_NAME,
            LICENSING_REMOTE_VERSION,
            LICENSING_REMOTE_COPYRIGHT_SINCE,
            LICENSING_REMOTE_COPYRIGHT_TO);

    /**
     * Holds only static data, so it is never instantiated.
     */
    private LicenseKeyRemoteProductData() {
        // Empty constructor.
    }

    /**
     * Gets product data for this product.
     *
     * @return an object of {@link ProductData} class.
     */
    public static ProductData getInstance() {
        return LICENSING_REMOTE_PRODUCT_DATA;
    }
}
