/*
 * Stand-in for the Tapsell SDK's inventory upload to the ad network's server, which is not
 * rebuilt: it keeps each model it is given in SENT, where a test can read it, and answers
 * onSuccess.
 */
package ir.tapsell.sdk;

import android.content.Context;

import ir.tapsell.sdk.models.requestModels.IabInventoryModel;
import ir.tapsell.sdk.models.responseModels.DefaultErrorModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InventoryApi {
    public static final List<IabInventoryModel> SENT = new CopyOnWriteArrayList<>();

    private InventoryApi() {}

    public static void send(IabInventoryModel model, Context context,
                            ResultCallback<Void, DefaultErrorModel> callback) {
        SENT.add(model);
        callback.onSuccess(null, null);
    }
}
