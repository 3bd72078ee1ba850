/*
 * Binds to an in-app billing service found by an action and package, reads the owned items and
 * their SKU details for one item type, and uploads the combined records to a server. start must
 * run first: its connection callback sets billingService and connected only after the service
 * reports version 3 support for in-app items. refreshInventory then fills a fresh Inventory
 * through queryPurchases and then queryPrices. buildInventory joins each purchase with its details
 * into a PurchaseRecord, and sendInventory posts the result through InventoryApi. Service response
 * codes and local codes of -1001 and below become text through getResponseMessage, and that text
 * is logged only when debugLogging is set.
 */
package ir.tapsell.sdk.purchaseUtil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import ir.tapsell.sdk.AppInfoProvider;
import ir.tapsell.sdk.InventoryApi;
import ir.tapsell.sdk.InventoryException;
import ir.tapsell.sdk.ResultCallback;
import ir.tapsell.sdk.SdkConfig;
import ir.tapsell.sdk.SdkLogger;
import ir.tapsell.sdk.models.requestModels.IabInventoryModel;
import ir.tapsell.sdk.models.responseModels.DefaultErrorModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import retrofit2.Call;

public class InAppBillingManager {

    /**
     * Gates every call to log(). It is false by default, so nothing is written unless code in the
     * package turns it on.
     */
    boolean debugLogging = false;
    IInAppBillingService billingService;
    ServiceConnection serviceConnection;
    public String appId;

    private String servicePackage;
    private String serviceAction;

    private Context context;
    /**
     * Becomes true only in onServiceConnected, after in-app billing support is confirmed, and is
     * cleared on disconnect. Each query checks it and returns 3 ("Billing Unavailable") while it
     * is false.
     */
    private boolean connected = false;
    /**
     * Becomes true only when both the "inapp" and "subs" support checks return 0.
     */
    private boolean subscriptionsSupported = false;


    public InAppBillingManager(String appId, String action, String servicePackage, Context context) {
        this.appId = appId;
        this.serviceAction = action;
        this.servicePackage = servicePackage;
        this.context = context;
    }

    /**
     * Queries the owned items of the given type, following continuation tokens,
     * and adds them to the inventory.
     */
    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        // Code 3 maps to "3:Billing Unavailable" in getResponseMessage.
        if (!connected)
            return 3;
        // Query purchases
        log("Querying owned items, item type: " + itemType);
        log("Package name: " + context.getPackageName());
        String continueToken = null;

        // Each pass fetches one page of owned items. The loop ends when the bundle's continuation
        // token is missing or empty, and connected is checked again because the service can
        // disconnect between pages.
        do {
            if (!connected)
                return 3;
            log("Calling getPurchases with continuation token: " + continueToken);
            // Requests billing API version 3 for this app's own package name.
            Bundle ownedItems = billingService.getPurchases(3,
                    context.getPackageName(), itemType, continueToken);

            int response = getResponseCode(ownedItems);
            log("Owned items response: " + getResponseMessage(response));
            // Any nonzero service code is passed back unchanged, and refreshInventory wraps it in
            // an InventoryException.
            if (response != 0) {
                log("getPurchases() failed: " + getResponseMessage(response));
                return response;
            }
            // All three lists must be present, otherwise -1002 ("Bad response received") is
            // returned before any purchase is added.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                log("Bundle returned from getPurchases() doesn't contain required fields.");
                return -1002;
            }

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(
                    "INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(
                    "INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList(
                    "INAPP_DATA_SIGNATURE_LIST");

            // The three lists are read at the same index, so they are treated as parallel, and the
            // size of purchaseDataList sets how many entries are read.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);
                Purchase purchase = new Purchase(itemType, purchaseData, signature);
                inv.addPurchase(purchase);
            }
            continueToken =
                    ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            log("Continuation token: " + continueToken);
        } while (!TextUtils.isEmpty(continueToken));


        return 0;
    }

    /**
     * Joins purchase fields with price, title, description and currency from the SKU details.
     * details is dereferenced, so it must be non-null, and buildInventory calls this only when
     * both maps hold the SKU.
     */
    private PurchaseRecord buildRecord(Purchase purchase, SkuDetails details) {
        return new PurchaseRecord.RecordBuilder().setSku(purchase.sku).setOrderId(purchase.orderId)
                .setPurchaseTime(purchase.purchaseTime).setPurchaseState(purchase.purchaseState)
                .setAppId(appId).setToken(purchase.token).setPrice(details.price)
                .setTitle(details.title).setDescription(details.description)
                .setCurrency(details.currency).build();
    }

    /**
     * An empty record list sends nothing. Any exception is logged and swallowed, so a failed
     * upload never reaches refreshInventory, and all three upload callbacks do nothing.
     */
    private static void sendInventory(PurchaseData data, Context context) {
        try {
            if (data.items.isEmpty()) {
                return;
            }
            IabInventoryModel model = new IabInventoryModel();
            model.setUserExtraInfo(AppInfoProvider.getInstance().getUserExtraInfo());
            model.setData(data);

            InventoryApi.send(model, context, new ResultCallback<Void, DefaultErrorModel>() {
                @Override
                public void onError(Call<Void> call, DefaultErrorModel errorModel) {

                }

                @Override
                public void onFailure(Call<Void> call, Throwable error) {

                }

                @Override
                public void onSuccess(Call<Void> call, Void response) {

                }
            });
        } catch (Exception e) {
            SdkLogger.error("StoreHandler", e);
        }
    }

    private boolean isIabEnabled() {
        // When no settings are loaded, IAB counts as enabled.
        return SdkConfig.getSettings() != null ? SdkConfig.getSettings().isIabEnabled() : true;
    }

    private boolean hasInventory(Inventory inv) {
        // Requires at least one SKU detail and at least one purchase. If either map is empty,
        // nothing is sent.
        return inv.skuDetailsMap.size() > 0 && inv.purchaseMap.size() > 0;
    }


    /**
     * Queries the SKU details of the inventory's items of the given type and
     * adds them to the inventory.
     */
    private int queryPrices(Inventory inv, String itemType) throws RemoteException, JSONException {
        log("Querying SKU details.");
        // The SKUs come from inv.getSkus. refreshInventory runs this after queryPurchases on the
        // same Inventory, and with no SKUs it returns 0 without calling the service.
        ArrayList<String> skuList = new ArrayList<>();
        skuList.addAll(inv.getSkus(itemType));
        if (skuList.size() == 0) {
            log("queryPrices: nothing to do because there are no SKUs.");
            return 0;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        if (!connected)
            return 3;
        Bundle skuDetails = billingService.getSkuDetails(3,
                context.getPackageName(), itemType, querySkus);

        // A missing DETAILS_LIST counts as an error only when the response code is nonzero. A code
        // of 0 with no list gives -1002.
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            int response = getResponseCode(skuDetails);
            if (response != 0) {
                log("getSkuDetails() failed: " + getResponseMessage(response));
                return response;
            } else {
                log("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                return -1002;
            }
        }

        ArrayList<String> responseList
                = skuDetails.getStringArrayList("DETAILS_LIST");

        for (String thisResponse : responseList) {
            SkuDetails d = new SkuDetails(itemType, thisResponse);
            log("Got sku details: " + d);
            inv.addSkuDetails(d);
        }

        return 0;
    }

    private PurchaseData buildInventory(Inventory inventory) {
        PurchaseData data = new PurchaseData();

        for (String sku : inventory.purchaseMap.keySet()) {
            if (inventory.hasPurchase(sku) && inventory.hasSkuDetails(sku)) {
                PurchaseRecord record =
                    buildRecord(inventory.purchaseMap.get(sku), inventory.skuDetailsMap.get(sku));
                data.addRecord(record);
            }
        }

        return data;
    }

    /**
     * The code may arrive as an Integer or a Long. A missing code is read as 0 (OK), and any other
     * type throws a RuntimeException, which refreshInventory does not catch.
     */
    int getResponseCode(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            log("Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (code instanceof Integer) return ((Integer) code);
        else if (code instanceof Long) return (int) ((Long) code).longValue();
        else {
            log("Unexpected type for bundle response code.");
            log(code.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
    }

    public static String getResponseMessage(int code) {
        // results is indexed directly by the service code, for example 7 gives "7:Item Already
        // Owned".
        String[] results = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
        String[] errors = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:TapsellPurchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt".split("/");

        // Local codes map to index -code - 1000. For example -1003 gives index 3,
        // "-1003:TapsellPurchase signature verification failed". The errors array has 11 entries,
        // so -1011 gives index 11 and "-1011:Unknown IAB Manager Error".
        if (code <= -1000) {
            int index = -code - 1000;
            if (index >= 0 && index < errors.length) return errors[index];
            else return code + ":Unknown IAB Manager Error";
        } else {
            // Negative codes above -1000, such as -5, fall through to "-5:Unknown".
            if (code >= 0 && code < results.length) return results[code];
            else return code + ":Unknown";
        }
    }

    void log(String message) {
        if (debugLogging) {
            // The tag carries appId, so output from managers built with different app ids has
            // separate tags.
            Log.d("StoreHandler_" + appId, message);
        }
    }

    public void start() {
        // Already connected; nothing to do
        if (connected) {
            return;
        }

        log("In start setup");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                log("Billing service connected.");
                billingService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();
                try {
                    // check for in-app billing v3 support
                    log("Checking for in-app billing 3 support.");
                    int response = billingService.isBillingSupported(
                            3,
                            packageName, "inapp");
                    // If in-app billing is not supported, connected stays false and every
                    // refreshInventory returns without querying.
                    if (response != 0) {
                        subscriptionsSupported = false;
                    } else {
                        // check for subscriptions support.
                        response = billingService.isBillingSupported(
                                3,
                                packageName, "subs");
                        if (response == 0) {
                            log("Subscriptions AVAILABLE.");
                            subscriptionsSupported = true;
                        } else {
                            log("Subscriptions NOT AVAILABLE. Response: " + response);
                        }
                        // Set whenever in-app support is confirmed, whether or not subscriptions
                        // are supported.
                        connected = true;
                    }
                } catch (
                        RemoteException e) {
                    // A RemoteException during the checks leaves connected false.
                    log("Problem in setup");
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                log("Billing service disconnected.");
                // Until start binds again, refreshInventory returns early and the queries return
                // 3.
                billingService = null;
                connected = false;
            }
        };

        Intent serviceIntent = new Intent(serviceAction);
        serviceIntent.setPackage(servicePackage);
        // Binds only if the package manager resolves a service for the action within
        // servicePackage. Otherwise nothing is bound and connected stays false.
        List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (!infos.isEmpty()) {
            log("Bound service.");
            // Binding completes asynchronously in onServiceConnected, so a refreshInventory called
            // right after start returns without doing anything.
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            log("Billing service unavailable on device.");
        }
    }

    /**
     * Refreshes the inventory by querying owned items and their SKU details,
     * and sends it when it has content and IAB is enabled.
     *
     * @throws InventoryException if a query fails.
     */
    public void refreshInventory(String itemType)
            throws InventoryException {
        Inventory inv = new Inventory();
        int r;

        // Returns silently, without an exception, while the service is not connected.
        if (!connected) {
            return;
        }
        try {
            r = queryPurchases(inv, itemType);
            if (r != 0) {
                throw new InventoryException(r, "Error refreshing inventory (querying owned items).");
            }
            r = queryPrices(inv, itemType);
            if (r != 0) {
                throw new InventoryException(r, "Error refreshing inventory (querying prices of items).");
            }
            if (hasInventory(inv) && isIabEnabled()) {
                log("Sending inventory");
                sendInventory(buildInventory(inv), context);
            } else {
                log("Not sending inventory.");
            }
        } catch (
                RemoteException e) {
            // -1001 maps to "Remote exception during initialization" in getResponseMessage.
            throw new InventoryException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (
                JSONException e) {
            // -1002 maps to "Bad response received".
            throw new InventoryException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }

    }

}
