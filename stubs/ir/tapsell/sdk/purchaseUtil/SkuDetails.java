/* Stand-in for the Tapsell SDK's SKU details (see Inventory), read from the store's JSON. */
package ir.tapsell.sdk.purchaseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    final String itemType;
    final String sku;
    final String price;
    final String title;
    final String description;
    final String currency;

    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.itemType = itemType;
        this.sku = o.getString("productId");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
        this.currency = o.optString("price_currency_code");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + itemType + ":" + sku + ":" + price;
    }
}
