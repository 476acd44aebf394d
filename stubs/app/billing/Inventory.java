package app.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the outside in-app billing helper's Inventory: SKU details and owned purchases,
 * both keyed by SKU.
 */
public class Inventory {
    public Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }
}
