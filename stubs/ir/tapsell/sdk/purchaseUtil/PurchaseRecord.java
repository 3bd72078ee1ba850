/* Stand-in for the Tapsell SDK's purchase record (see Inventory): one purchase with its price, as sent. */
package ir.tapsell.sdk.purchaseUtil;

public class PurchaseRecord {
    String sku;
    String orderId;
    long purchaseTime;
    int purchaseState;
    String appId;
    String token;
    String price;
    String title;
    String description;
    String currency;

    public static class RecordBuilder {
        private final PurchaseRecord r = new PurchaseRecord();

        public RecordBuilder setSku(String sku) { r.sku = sku; return this; }

        public RecordBuilder setOrderId(String orderId) { r.orderId = orderId; return this; }

        public RecordBuilder setPurchaseTime(long time) { r.purchaseTime = time; return this; }

        public RecordBuilder setPurchaseState(int state) { r.purchaseState = state; return this; }

        public RecordBuilder setAppId(String appId) { r.appId = appId; return this; }

        public RecordBuilder setToken(String token) { r.token = token; return this; }

        public RecordBuilder setPrice(String price) { r.price = price; return this; }

        public RecordBuilder setTitle(String title) { r.title = title; return this; }

        public RecordBuilder setDescription(String description) { r.description = description; return this; }

        public RecordBuilder setCurrency(String currency) { r.currency = currency; return this; }

        public PurchaseRecord build() { return r; }
    }
}
