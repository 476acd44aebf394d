package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the outside in-app billing helper's Purchase: one purchase as the store reports it,
 * read from the store's purchase JSON (its SKU is "productId") with the store's signature.
 */
public class Purchase {
    public String sku;
    public String originalJson;
    public String signature;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.sku = json.getString("productId");
        this.originalJson = originalJson;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo: " + originalJson;
    }
}
