/*
 * Stand-in for the store app's billing service behind IInAppBillingService (the store is not
 * rebuilt). It answers unpaid: billing is supported and nothing is owned. Only a test's own
 * addPurchase call adds a purchase, with its SKU details.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoreBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;

    // type -> SKU -> { purchase data JSON, signature, SKU details JSON }
    private final Map<String, Map<String, String[]>> owned = new HashMap<>();

    /** For tests: the user owns sku of the given type ("inapp" or "subs"). */
    public void addPurchase(String type, String sku, String purchaseData, String signature,
                            String skuDetails) {
        byType(type).put(sku, new String[] { purchaseData, signature, skuDetails });
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type))
                ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> e : byType(type).entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", OK);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        Map<String, String[]> items = byType(type);
        if (asked != null) {
            for (String sku : asked) {
                if (items.containsKey(sku)) details.add(items.get(sku)[2]);
            }
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", OK);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    private Map<String, String[]> byType(String type) {
        return owned.computeIfAbsent(type, t -> new HashMap<>());
    }
}
