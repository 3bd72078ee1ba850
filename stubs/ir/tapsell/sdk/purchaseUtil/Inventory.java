/*
 * Stand-in for the Tapsell SDK's purchase classes that InAppBillingManager uses (no registry
 * here serves the SDK): the owned purchases and SKU details read from the store, keyed by SKU.
 */
package ir.tapsell.sdk.purchaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchaseMap = new HashMap<>();
    final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.sku, purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetailsMap.put(details.sku, details);
    }

    /** The SKUs of the owned purchases of the given type. */
    List<String> getSkus(String itemType) {
        List<String> skus = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            if (p.itemType.equals(itemType)) skus.add(p.sku);
        }
        return skus;
    }

    boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    boolean hasSkuDetails(String sku) {
        return skuDetailsMap.containsKey(sku);
    }
}
