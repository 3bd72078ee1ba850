package ir.tapsell.sdk.purchaseUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import ir.tapsell.sdk.InventoryApi;
import ir.tapsell.sdk.InventoryException;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingManagerTest {
    private static final String ACTION = "store.billing.InAppBillingService.BIND";
    private static final String STORE = "store.app";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearSent() {
        InventoryApi.SENT.clear();
    }

    /** Host setup: the store app's billing service is found and bound for the action and package. */
    private InAppBillingManager started(StoreBillingService store) {
        Intent bind = new Intent(ACTION).setPackage(STORE);
        ResolveInfo found = new ResolveInfo();
        found.serviceInfo = new ServiceInfo();
        found.serviceInfo.packageName = STORE;
        found.serviceInfo.name = STORE + ".Billing";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, found);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(STORE, STORE + ".Billing"), store);
        InAppBillingManager manager = new InAppBillingManager("app-1", ACTION, STORE, app);
        manager.start();
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private static void own(StoreBillingService store, String type, String sku) {
        store.addPurchase(type, sku, "{\"productId\":\"" + sku + "\",\"orderId\":\"o-" + sku
                + "\",\"purchaseTime\":5,\"purchaseState\":0,\"purchaseToken\":\"t-" + sku + "\"}", "sig",
                "{\"productId\":\"" + sku + "\",\"price\":\"9 900\",\"title\":\"Gold " + sku + "\"}");
    }

    private static PurchaseRecord onlySent() {
        assertEquals(1, InventoryApi.SENT.size());
        assertEquals(1, InventoryApi.SENT.get(0).getData().items.size());
        return InventoryApi.SENT.get(0).getData().items.get(0);
    }

    @Test
    public void sendsTheOwnedItemsWithTheirPricesForEachType() throws Exception {
        StoreBillingService store = new StoreBillingService();
        InAppBillingManager manager = started(store);
        manager.refreshInventory("inapp");
        assertTrue(InventoryApi.SENT.isEmpty());

        own(store, "inapp", "gold");
        manager.refreshInventory("inapp");
        PurchaseRecord record = onlySent();
        assertEquals("o-gold", record.orderId);
        assertEquals("t-gold", record.token);
        assertEquals("9 900", record.price);
        assertEquals("Gold gold", record.title);
        assertEquals("app-1", record.appId);

        InventoryApi.SENT.clear();
        own(store, "subs", "vip");
        manager.refreshInventory("subs");
        assertEquals("vip", onlySent().sku);
    }

    @Test
    public void notStartedErrorsBadPagesAndContinuation() throws Exception {
        new InAppBillingManager("app-1", ACTION, STORE, app).refreshInventory("inapp");
        assertTrue(InventoryApi.SENT.isEmpty());

        int[] code = {7};
        StoreBillingService failing = new StoreBillingService() {
            @Override
            public Bundle getPurchases(int api, String pkg, String type, String token) {
                Bundle page = new Bundle();
                page.putInt("RESPONSE_CODE", code[0]);
                return page;
            }
        };
        InAppBillingManager manager = started(failing);
        for (int expected : new int[] {7, -1002}) {
            try {
                manager.refreshInventory("inapp");
                fail();
            } catch (InventoryException e) {
                assertEquals(expected, e.getCode());
            }
            code[0] = 0;
        }

        StoreBillingService paged = new StoreBillingService() {
            @Override
            public Bundle getPurchases(int api, String pkg, String type, String token) {
                Bundle all = super.getPurchases(api, pkg, type, token);
                int i = token == null ? 0 : 1;
                Bundle page = new Bundle();
                for (String list : new String[] {"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"}) {
                    page.putStringArrayList(list, new ArrayList<>(Arrays.asList(all.getStringArrayList(list).get(i))));
                }
                if (i == 0) page.putString("INAPP_CONTINUATION_TOKEN", "page-2");
                return page;
            }
        };
        own(paged, "inapp", "a");
        own(paged, "inapp", "b");
        started(paged).refreshInventory("inapp");
        assertEquals(2, InventoryApi.SENT.get(0).getData().items.size());
    }

    @Test
    public void responseMessages() {
        assertEquals("0:OK", InAppBillingManager.getResponseMessage(0));
        assertEquals("8:Item not owned", InAppBillingManager.getResponseMessage(8));
        assertEquals("9:Unknown", InAppBillingManager.getResponseMessage(9));
        assertEquals("-1002:Bad response received", InAppBillingManager.getResponseMessage(-1002));
        assertEquals("-1011:Unknown IAB Manager Error", InAppBillingManager.getResponseMessage(-1011));
    }
}
