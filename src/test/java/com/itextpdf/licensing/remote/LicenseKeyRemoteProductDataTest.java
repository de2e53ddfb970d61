package com.itextpdf.licensing.remote;

import com.itextpdf.commons.actions.data.ProductData;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class LicenseKeyRemoteProductDataTest {

    @Test
    void productData() {
        ProductData data = LicenseKeyRemoteProductData.getInstance();
        // assertSame rather than assertEquals, because getInstance must return the very same
        // object on repeated calls.
        assertSame(data, LicenseKeyRemoteProductData.getInstance());
        assertEquals("License Key Remote", data.getPublicProductName());
        assertEquals("licensekey-remote", data.getProductName());
        assertEquals("4.2.6", data.getVersion());
        assertEquals(2000, data.getSinceCopyrightYear());
        assertEquals(2026, data.getToCopyrightYear());
    }
}
