/*
 * Robolectric tests that drive MainActivity end to end: a local HTTP server answers the backend
 * URLs, and a store object registered as the bound billing service owns purchases and answers
 * getPurchases and consumePurchase. Each test starts the server, optionally registers the store,
 * launches the activity, then clicks buttons, feeds purchase-screen results and checks alerts,
 * table rows, the shown text and log lines. Work that finishes on other threads is awaited by
 * polling while the main looper is drained.
 */
package jp.weltedex.n48a177.billingv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

import jp.weltedex.n48a177.MainActivity;
import jp.weltedex.n48a177.R;
import jp.weltedex.n48a177.common.Config;
import jp.weltedex.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must match the intent startSetup builds, so the shadow's bind and resolve entries apply to
     * it.
     */
    private static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending");

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreStandIn store;
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Started before every test; tests that need the server down stop it themselves and
        // restart it on the same port.
        server = AppServer.start(AppServer.PORT);
    }

    @After
    public void stop() {
        // controller is null when a test has already destroyed the activity itself.
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
    }

    // 端末のストアとして StoreStandIn を提供する
    private void serveStore() {
        store = new StoreStandIn(app);
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.Service");
        // Both entries are needed: startSetup first asks the package manager to resolve the
        // intent, and only then binds it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND, name, store);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(BIND, info);
    }

    private void launch() {
        // setup() runs the activity through create and resume; idling the main looper then runs
        // any work that was posted to it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds in all, draining the main looper each
        // time so posted listeners and onPostExecute get to run; the final assert fails the test
        // on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void click(int id, String sku) {
        ((EditText) activity.findViewById(R.id.sku)).setText(sku);
        activity.findViewById(id).performClick();
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.purchases)).getText().toString();
    }

    private int count(String table, String where) {
        Cursor c = activity.mBillingDatabase.queryAll(table);
        int n = 0;
        while (c.moveToNext()) {
            // Each row is matched as "product state message payload", with null columns printed as
            // "null"; for example, "coin120 20 BillingTask .*" counts granted rows.
            String row = c.getString(c.getColumnIndexOrThrow(BillingDatabase.BILLING_PRODUCT_ID_COL)) + " "
                    + c.getInt(c.getColumnIndexOrThrow(BillingDatabase.BILLING_BILLING_STATE_COL)) + " "
                    + c.getString(c.getColumnIndexOrThrow(BillingDatabase.BILLING_BILLING_MESSAGE_COL)) + " "
                    + c.getString(c.getColumnIndexOrThrow(BillingDatabase.BILLING_DEVELOPER_PAYLOAD_COL));
            if (row.matches(where)) n++;
        }
        c.close();
        return n;
    }

    private boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    // 購入画面を開き、ストアの購入画面の応答を返す
    private IntentForResult buy(int button, String sku) {
        click(button, sku);
        // Also asserts that the screen was opened with BillingActivity.RC_REQUEST.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BillingActivity.RC_REQUEST, started.requestCode);
        return started;
    }

    private void answer(IntentForResult started, int resultCode, Intent data) {
        // Idling afterwards lets the activity's result handling and posted work finish before the
        // asserts.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 署名検証の先: BillingActivity がヘルパーに渡したリスナーを成功で呼ぶ
    private void paid(String type, String data) throws Exception {
        // Calls the saved purchase listener with success and an empty signature, skipping the
        // purchase screen and the signature check.
        activity.mHelper.mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(type, data, ""));
    }

    @Test
    public void startWithoutStoreAlertsBillingUnavailable() {
        launch();

        // No store service resolves, so setup fails at once with code 3; one history row records
        // this with no product and state -1.
        assertEquals(activity.getString(R.string.iab_msgs_3), alert());
        assertEquals(1, count(BillingDatabase.BILLING_HISTORY_TABLE_NAME, "null -1 onIabSetupFinished null"));
    }

    @Test
    public void restoreConsumesLeftoversButSubscriptionsAndPlatinumManage() throws Exception {
        serveStore();
        store.own("inapp", "coin100", "p1");
        store.own("inapp", "platinum_manage", "p2");
        store.own("subs", "monthly300", "p3");
        launch();
        // The inventory query started at launch ends in the verification failure alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.iabhelper_msgs_minus_1003), alert());

        Inventory inventory = new Inventory();
        for (String type : new String[] {"inapp", "subs"}) {
            for (String data : store.getPurchases(3, app.getPackageName(), type, null).getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                inventory.addPurchase(new Purchase(type, data, ""));
            }
        }
        ((BillingActivity) activity).mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), inventory);

        // Only coin100 ends up granted; the two store counts below show that platinum_manage stays
        // unconsumed and the subscription is kept.
        waitFor(() -> shown().equals("coin100 : 20\n"));
        assertEquals(1, count(BillingDatabase.BILLING_HISTORY_TABLE_NAME, "coin100 10 .*"));
        assertEquals(1, store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertEquals(1, store.getPurchases(3, app.getPackageName(), "subs", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void buyItemIsVerifiedConsumedGrantedAndTracked() throws Exception {
        serveStore();
        launch();
        IntentForResult started = buy(R.id.buy, "coin120");
        // Before any answer arrives, history holds a state-0 row from execBilling carrying the
        // generated payload.
        assertEquals(1, count(BillingDatabase.BILLING_HISTORY_TABLE_NAME, "null 0 execBilling " + activity.mPayload));

        String data = store.own("inapp", "coin120", activity.mPayload);
        answer(started, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", ""));
        // The real result path rejects this purchase as unverified and records state -1.
        assertEquals(activity.getString(R.string.iabhelper_msgs_minus_1003), alert());
        assertEquals(1, count(BillingDatabase.BILLING_HISTORY_TABLE_NAME, "coin120 -1 onIabPurchaseFinished .*"));

        paid("inapp", data);
        // After the listener reports success, the item is consumed (state 10) and then granted by
        // the server (state 20).
        waitFor(() -> shown().equals("coin120 : 20\n"));
        assertEquals(1, count(BillingDatabase.BILLING_HISTORY_TABLE_NAME, "coin120 10 onConsumeFinished .*"));
        assertEquals(1, count(BillingDatabase.BILLING_HISTORY_TABLE_NAME, "coin120 20 BillingTask .*"));
        // Three other log tags must each show the purchase.
        assertTrue(logged("LtvManager", "sendLtvConversion 4893 {_sku=coin120, _price=120}"));
        assertTrue(logged("AnalyticsManager", "coin120"));
        assertTrue(logged("Tapjoy", "trackPurchase coin120 JPY 120.0"));
    }

    @Test
    public void subscriptionIsBoughtAsSubsAndNeverConsumed() throws Exception {
        serveStore();
        launch();
        IntentForResult started = buy(R.id.buy_subs, "monthly500");
        // The store's buy intent carries the item type it was asked for.
        assertEquals("subs", started.intent.getStringExtra("type"));

        paid("subs", store.own("subs", "monthly500", activity.mPayload));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing enters the purchase table, and the subscription stays owned.
        assertEquals(0, count(BillingDatabase.BILLING_TABLE_NAME, ".*"));
        assertEquals(1, store.getPurchases(3, app.getPackageName(), "subs", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void failedStepsAlertTheirMessageAndRecordTheirPayload() throws Exception {
        serveStore();
        launch();

        answer(buy(R.id.buy, "coin120"), Activity.RESULT_CANCELED, new Intent());
        assertEquals(activity.getString(R.string.iabhelper_msgs_minus_1005), alert());
        assertEquals(1, count(BillingDatabase.BILLING_HISTORY_TABLE_NAME, "null -1 onIabPurchaseFinished " + activity.mPayload));

        // 前の購入フローは終わっているので、次の購入画面が開く
        answer(buy(R.id.buy, "coin120"), Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 2));
        // Response code 2 on RESULT_OK leads to the unknown_msgs alert.
        assertEquals(activity.getString(R.string.unknown_msgs), alert());

        click(R.id.buy, "");
        // An empty sku gives the iab_msgs_5 alert.
        assertEquals(activity.getString(R.string.iab_msgs_5), alert());

        String data = store.own("inapp", "coin120", activity.mPayload);
        // Consuming the purchase in the store first makes the app's own consume fail, which
        // records state -1 and leaves no purchase row.
        store.consumePurchase(3, app.getPackageName(), new Purchase("inapp", data, "").getToken());
        paid("inapp", data);
        waitFor(() -> count(BillingDatabase.BILLING_HISTORY_TABLE_NAME, "coin120 -1 onConsumeFinished .*") == 1);
        assertEquals(activity.getString(R.string.iab_msgs_8), alert());
        assertEquals(0, count(BillingDatabase.BILLING_TABLE_NAME, ".*"));
    }

    @Test
    public void purchaseStaysBillingOkWhileServerIsDownAndRetryGrantsIt() throws Exception {
        // The backend is stopped before launch, so the grant POST fails and is logged.
        server.stop(0);
        serveStore();
        launch();
        buy(R.id.buy, "coin120");
        paid("inapp", store.own("inapp", "coin120", activity.mPayload));
        waitFor(() -> logged("n48a177", "POST " + Config.BILLING_FINISH_URL));
        // The row stays in state 10 and the shown list stays empty.
        assertEquals(1, count(BillingDatabase.BILLING_TABLE_NAME, "coin120 10 .*"));
        assertEquals("", shown());

        server = AppServer.start(AppServer.PORT);
        // Once the server is back, a retry moves the row to 20.
        activity.findViewById(R.id.retry).performClick();
        waitFor(() -> shown().equals("coin120 : 20\n"));
    }

    @Test
    public void reportDeletesHistoryOnlyWhenServerAnswersOk() throws Exception {
        server.stop(0);
        launch();
        // With no store served, only the setup-failure history row exists, and a report sent while
        // the server is down keeps it.
        activity.findViewById(R.id.report).performClick();
        waitFor(() -> logged("n48a177", "POST " + Config.BILLING_REPORT_URL));
        assertEquals(1, count(BillingDatabase.BILLING_HISTORY_TABLE_NAME, ".*"));

        server = AppServer.start(AppServer.PORT);
        activity.findViewById(R.id.report).performClick();
        waitFor(() -> count(BillingDatabase.BILLING_HISTORY_TABLE_NAME, ".*") == 0);
    }

    @Test
    public void closeUnbindsTheStore() {
        serveStore();
        launch();
        controller.pause().stop().destroy();
        controller = null;

        // Destroying the activity unbinds exactly one connection and drops the helper.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(activity.mHelper);
    }
}
