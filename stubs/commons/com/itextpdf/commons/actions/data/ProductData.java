/*
 * Stand-in for the ProductData class of com.itextpdf.commons, the maker's own package, which this
 * project does not use. It holds only what this library calls: the constructor and a getter for
 * each value.
 */
package com.itextpdf.commons.actions.data;

/**
 * Product name, public name, version and copyright years of a product.
 */
public final class ProductData {
    private final String publicProductName;
    private final String productName;
    private final String version;
    private final int sinceCopyrightYear;
    private final int toCopyrightYear;

    /**
     * Creates a new instance of {@link ProductData}.
     *
     * @param publicProductName  the product name shown to users
     * @param productName        the technical product name
     * @param version            the product version
     * @param sinceCopyrightYear the first year of the copyright
     * @param toCopyrightYear    the last year of the copyright
     */
    public ProductData(String publicProductName, String productName, String version, int sinceCopyrightYear,
            int toCopyrightYear) {
        this.publicProductName = publicProductName;
        this.productName = productName;
        this.version = version;
        this.sinceCopyrightYear = sinceCopyrightYear;
        this.toCopyrightYear = toCopyrightYear;
    }

    /**
     * Gets the product name shown to users.
     *
     * @return the public product name
     */
    public String getPublicProductName() {
        return publicProductName;
    }

    /**
     * Gets the technical product name.
     *
     * @return the product name
     */
    public String getProductName() {
        return productName;
    }

    /**
     * Gets the product version.
     *
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Gets the first year of the copyright.
     *
     * @return the first copyright year
     */
    public int getSinceCopyrightYear() {
        return sinceCopyrightYear;
    }

    /**
     * Gets the last year of the copyright.
     *
     * @return the last copyright year
     */
    public int getToCopyrightYear() {
        return toCopyrightYear;
    }
}
