package app.billing;

/**
 * Stands in for the outside in-app billing helper's SkuDetails: the store's formatted price of one
 * SKU.
 */
public class SkuDetails {
    public String price;

    public SkuDetails(String price) {
        this.price = price;
    }
}
