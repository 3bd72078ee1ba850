/* Stand-in for the Tapsell SDK's purchase (see Inventory): one owned item, read from the store's JSON. */
package ir.tapsell.sdk.purchaseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    final String itemType;
    final String sku;
    final String orderId;
    final long purchaseTime;
    final int purchaseState;
    final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.sku = o.getString("productId");
        this.orderId = o.optString("orderId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.token = o.optString("token", o.optString("purchaseToken"));
    }
}
