/* Stand-in for the Tapsell SDK's inventory upload body (see Inventory): the records to send. */
package ir.tapsell.sdk.purchaseUtil;

import java.util.ArrayList;
import java.util.List;

public class PurchaseData {
    final List<PurchaseRecord> items = new ArrayList<>();

    void addRecord(PurchaseRecord record) {
        items.add(record);
    }
}
