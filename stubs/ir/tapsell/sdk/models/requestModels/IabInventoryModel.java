/* Stand-in for the Tapsell SDK's inventory upload model (see ir.tapsell.sdk.InventoryApi). */
package ir.tapsell.sdk.models.requestModels;

import ir.tapsell.sdk.purchaseUtil.PurchaseData;

public class IabInventoryModel {
    private String userExtraInfo;
    private PurchaseData data;

    public void setUserExtraInfo(String userExtraInfo) {
        this.userExtraInfo = userExtraInfo;
    }

    public void setData(PurchaseData data) {
        this.data = data;
    }

    public PurchaseData getData() {
        return data;
    }
}
