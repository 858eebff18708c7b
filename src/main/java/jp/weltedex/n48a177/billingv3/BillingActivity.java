/*
 * Base Activity that runs in-app purchases through IabHelper and records each step in
 * BillingDatabase, with all setup and billing work done only when Config.STORE_ID equals 1.
 * onCreate builds the response-message map, opens the database and starts asynchronous helper
 * setup; on success it queries the inventory, and leftover purchases that are neither
 * subscriptions nor "platinum_manage" are consumed. execBilling and execBillingSubs launch a
 * purchase with a fresh payload; the purchase listener consumes eligible items, and both consume
 * listeners store the purchase, then start a BillingTask against the finish URL. Only newly
 * purchased items also send conversion, analytics and purchase-tracking events. Subclasses supply
 * the URLs, the public key and updateUi, which runs when a local "jp.weltedex.BILLING" broadcast
 * carries a result.
 */
package jp.weltedex.n48a177.billingv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tapjoy.Tapjoy;

import java.util.List;
import java.util.UUID;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.weltedex.n48a177.R;
import jp.weltedex.n48a177.common.Config;
import jp.weltedex.n48a177.common.Logger;
import jp.weltedex.n48a177.common.Util;

/**
 * <p/>
 * 課金 Activityのベース機能を提供します
 */
public abstract class BillingActivity extends Activity {

    /**
     * Passed to both purchase flows; onActivityResult hands every result to mHelper, which uses
     * this code to decide whether the result belongs to it.
     */
    protected static final int RC_REQUEST = 10001; // arbitrary value to identify activity request

    /**
     * Created in onCreate only under the STORE_ID check and set to null in onDestroy, so it is
     * null outside that window; every listener below writes to it.
     */
    protected BillingDatabase mBillingDatabase;

    /**
     * Holds the payload of the latest launch: a random UUID with its hyphens removed (32 hex
     * characters). Each execBilling or execBillingSubs call overwrites it, and failure history
     * rows reuse it, including rows from the inventory consume listener, which never set it.
     */
    protected String mPayload;

    /**
     * Keyed by IabResult.getResponse(); complain() looks messages up here and falls back to
     * unknown_msgs for any code not put into the map.
     */
    protected SparseArray<String> mResMessages;

    protected LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the Activity is
     * paused are not seen; intents without a "jp.weltedex.RESULT" extra are ignored.
     */
    protected BroadcastReceiver billingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("billingReceiver onReceive");
            String result = intent.getStringExtra("jp.weltedex.RESULT");
            if (result != null) {

                updateUi();
            }
        }
    };

    // The helper object
    protected IabHelper mHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With any other STORE_ID value, mHelper, mBillingDatabase, mResMessages and
        // mLocalBroadcastManager stay null, which is why every billing entry point below repeats
        // the same check.
        if (Config.STORE_ID == 1) {

            mResMessages = new SparseArray<String>();

            mResMessages.put(IabHelper.BILLING_RESPONSE_RESULT_OK, getString(R.string.iab_msgs_0));
            mResMessages.put(1, getString(R.string.iab_msgs_1));                  //購入キャンセル
            mResMessages.put(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, getString(R.string.iab_msgs_3));
            mResMessages.put(4, getString(R.string.iab_msgs_4));
            mResMessages.put(5, getString(R.string.iab_msgs_5));
            mResMessages.put(6, getString(R.string.iab_msgs_6));
            mResMessages.put(7, getString(R.string.iab_msgs_7));
            mResMessages.put(8, getString(R.string.iab_msgs_8));

            mResMessages.put(IabHelper.IABHELPER_REMOTE_EXCEPTION, getString(R.string.iabhelper_msgs_minus_1001));
            mResMessages.put(IabHelper.IABHELPER_BAD_RESPONSE, getString(R.string.iabhelper_msgs_minus_1002));
            mResMessages.put(IabHelper.IABHELPER_VERIFICATION_FAILED, getString(R.string.iabhelper_msgs_minus_1003));
            mResMessages.put(IabHelper.IABHELPER_SEND_INTENT_FAILED, getString(R.string.iabhelper_msgs_minus_1004));
            mResMessages.put(IabHelper.IABHELPER_USER_CANCELLED, getString(R.string.iabhelper_msgs_minus_1005));
            mResMessages.put(IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE, getString(R.string.iabhelper_msgs_minus_1006));
            mResMessages.put(IabHelper.IABHELPER_MISSING_TOKEN, getString(R.string.iabhelper_msgs_minus_1007));
            mResMessages.put(IabHelper.IABHELPER_UNKNOWN_ERROR, getString(R.string.iabhelper_msgs_minus_1008));
            mResMessages.put(IabHelper.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, getString(R.string.iabhelper_msgs_minus_1009));
            mResMessages.put(IabHelper.IABHELPER_INVALID_CONSUMPTION, getString(R.string.iabhelper_msgs_minus_1010));

            String base64EncodedPublicKey = getBase64EncodedPublicKey();

            mLocalBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());

            // Must exist before the helper is built, because the helper receives it and the
            // setup-failure path writes a history row to it.
            mBillingDatabase = new BillingDatabase(this);

            // Create the helper, passing it our context and the public key to verify signatures with
            Logger.d("Creating IAB helper.");
            mHelper = new IabHelper(this, base64EncodedPublicKey,mBillingDatabase);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Logger.d("Starting setup.");
            // Setup is asynchronous, so the inventory query is only issued from its success
            // callback. On failure the error dialog is shown and a BILLING_NG history row is
            // written with the setup result, no purchase and no payload.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Logger.d("Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        complain(result);
                        mBillingDatabase.insertHistory(getUUID(),null,result,BillingDatabase.BILLING_STATE_BILLING_NG,"onIabSetupFinished",null);
                        return;
                    }

                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Logger.d("Setup successful. Querying inventory.");
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The same STORE_ID check guards both registration here and unregistration in onPause, so
        // the two calls stay paired.
        if (Config.STORE_ID == 1) {
            // チャンネル購読
            mLocalBroadcastManager.registerReceiver(billingReceiver, new IntentFilter("jp.weltedex.BILLING"));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Config.STORE_ID == 1) {
            mLocalBroadcastManager.unregisterReceiver(billingReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The helper is disposed and the database vacuumed, then both references are cleared; the
        // database is vacuumed but not closed here.
        if (Config.STORE_ID == 1) {
            // very important:
            Logger.d("Destroying helper.");
            if (mHelper != null) mHelper.dispose();
            mHelper = null;

            if (mBillingDatabase != null) mBillingDatabase.vacuum();
            mBillingDatabase = null;
        }
    }

    //継続消費ロジック
    protected void execInventory() {

        if (Config.STORE_ID == 1) {

            Logger.d("Launching inventory flow.");
            // Reuses the listener from setup, so a later call consumes any leftover purchases in
            // the same way the first query after setup did.
            mHelper.queryInventoryAsync(mGotInventoryListener);


        }
    }

    //継続消費ロジック
    protected void execBilling(String sku) {

        if (Config.STORE_ID == 1) {

            Logger.d("Launching purchase flow for " + sku + ".");

            // 開発者・アプリ固有の情報を任意で指定することができます
            mPayload = UUID.randomUUID().toString().replaceAll("-", "");

            // With no purchase, insertHistory stores mPayload in the developer_payload column, so
            // this BILLING_START row can be matched to later rows for the same payload.
            mBillingDatabase.insertHistory(getUUID(),null,null,BillingDatabase.BILLING_STATE_BILLING_START,"execBilling",mPayload);

            mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
                    mPurchaseFinishedListener, mPayload);

        }

    }


    //継続消費ロジック サブスクリプション対応
    protected void execBillingSubs(String sku) {

        if (Config.STORE_ID == 1) {

            Logger.d("Launching purchase flow for " + sku + ".");

            // 開発者・アプリ固有の情報を任意で指定することができます
            mPayload = UUID.randomUUID().toString().replaceAll("-", "");

            // The billing message is "execBilling" here too, so start rows for subscriptions and
            // one-time items look the same apart from what the helper later records.
            mBillingDatabase.insertHistory(getUUID(),null,null,BillingDatabase.BILLING_STATE_BILLING_START,"execBilling",mPayload);

            Logger.d("Launching purchase flow for infinite gas subscription.");
            mHelper.launchSubscriptionPurchaseFlow(this, sku,
                    RC_REQUEST, mPurchaseFinishedListener, mPayload);

        }

    }

    protected void execBillingRetry() {

        if (Config.STORE_ID == 1) {
            Logger.d("Launching execBillingRetry");
            // Starts the same task the consume listeners start after success, without a new
            // purchase.
            BillingTask task = new BillingTask(getApplicationContext(), getBillingFinishUrl());
            task.execute();
        }

    }

    protected void sendBillingReport() {

        if (Config.STORE_ID == 1) {
            Logger.d("Launching sendBillingReport");
            // Mirrors execBillingRetry but sends to the subclass's report URL.
            BillingReportTask task = new BillingReportTask(getApplicationContext(), getBillingReportUrl());
            task.execute();
        }

    }

    // Listener that's called when we finish querying the items and subscriptions we own
    //購入アイテムのリスト取得完了
    //消費レシートの検証(verifyDeveloperPayload)を行う
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On failure only the dialog is shown and no history row is written. On success, each
            // purchase that is non-null, passes verifyDeveloperPayload, is not a subscription and
            // whose sku is not "platinum_manage" gets its own consumeAsync call. For example, an
            // inventory holding a subscription, "platinum_manage" and "coin_120" consumes only
            // "coin_120".
            Logger.d("Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complain(result);

                return;
            }

            Logger.d("Query inventory was successful.");

            // サブスクリプションとplatinum_manage以外の残っている購入を消費する
            List<Purchase> purchases = inventory.getAllPurchases();

            for (Purchase purchase : purchases) {
                if (purchase != null && verifyDeveloperPayload(purchase)) {

                    if(!IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {


                        if (!"platinum_manage".equals(purchase.getSku())) {
                            // 消費する
                            mHelper.consumeAsync(purchase, mConsumeInventoryFinishedListener);
                        }

                    }
                }
            }
        }
    };


    // Callback for when a purchase is finished
    //消費レシートの検証(verifyDeveloperPayload)を行う
    //消費レシートの発行 -> 発行後、コールバックがmConsumeFinishedListenerが起動
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Both failure paths call flagEndAsync and write the history row before showing the
            // dialog. The purchase may be null on failure, in which case insertHistory stores
            // mPayload instead of the purchase fields.
            Logger.d("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {

                mHelper.flagEndAsync();
                mBillingDatabase.insertHistory(getUUID(),purchase,result,BillingDatabase.BILLING_STATE_BILLING_NG,"onIabPurchaseFinished",mPayload);
                complain(result);

                return;
            }

            if (!verifyDeveloperPayload(purchase)) {

                mHelper.flagEndAsync();
                mBillingDatabase.insertHistory(getUUID(),purchase,result,BillingDatabase.BILLING_STATE_BILLING_NG,"onIabPurchaseFinished.verifyDeveloperPayload",mPayload);
                complain(result);
                return;
            }

            Logger.d("Purchase successful.");

            // サブスクリプションとplatinum_manageは消費しない
            if (!IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType()) && !"platinum_manage".equals(purchase.getSku())) {
                // 消費するために使う
                Logger.d("Starting purchase consumption.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);

            }

        }
    };

    // Called when consumption is complete

    //消費完了
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // On success the purchase is written to both tables as BILLING_OK before the
            // BillingTask starts; on failure only a BILLING_NG history row is written, tagged with
            // the latest payload.
            if (result.isSuccess()) {

                    /*
					 * 情報を担保する 購入時の項目を全て担保しておく
					 */
                mBillingDatabase.insert(getUUID(),purchase,result,BillingDatabase.BILLING_STATE_BILLING_OK,"onConsumeFinished");

                Logger.d("Consumption successful. Provisioning.");


                //自社サーバへの消費完了通知
                BillingTask task = new BillingTask(getApplicationContext(), getBillingFinishUrl());
                task.execute();

                // 価格はskuに含まれる数字から取得する
                String sku = purchase.getSku();

                // Keeps only the digits of the sku: "coin_120" gives "120" and 120, while
                // "pack_1_500" gives "1500". The quantity is fixed at 1, and the same int price is
                // passed as a JPY amount to tapjoyTrackPurchase.
                int price = Util.str2Int(sku.replaceAll("[^0-9]",""));
                Logger.d("price = " + price);
                String orderId = purchase.getOrderId();
                int quantity = 1;
                AdManager manager = new AdManager(BillingActivity.this);

                LtvManager ltvmanager = new LtvManager(manager);
                ltvmanager.addParam("_sku", sku);
                ltvmanager.addParam("_price",price);
                ltvmanager.sendLtvConversion(4893);

                AnalyticsManager.sendEvent(BillingActivity.this, "\u30a2\u30a4\u30c6\u30e0\u8cfc\u5165",orderId,sku,null,price,quantity);
                tapjoyTrackPurchase(sku,"JPY",price,null);

            } else {
                mBillingDatabase.insertHistory(getUUID(),purchase,result,BillingDatabase.BILLING_STATE_BILLING_NG,"onConsumeFinished",mPayload);
                complain(result);
            }

            Logger.d("End consumption flow.");
        }
    };


    // Called when consumption is complete
    // 検証の完了後、自社サーバへの購入担保通知を行う
    private IabHelper.OnConsumeFinishedListener mConsumeInventoryFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Does the same database insert and BillingTask as mConsumeFinishedListener but skips
        // price parsing and all tracking events, so purchases recovered from the inventory are not
        // reported there.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.d("Consumption inventory finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {

                    /*
					 * 情報を担保する 購入時の項目を全て担保しておく
					 */

                mBillingDatabase.insert(getUUID(),purchase,result,BillingDatabase.BILLING_STATE_BILLING_OK,"mConsumeInventoryFinishedListener.onConsumeFinished");

                Logger.d("Consumption inventory successful. Provisioning.");

                //自社サーバへの消費完了通知
                BillingTask task = new BillingTask(getApplicationContext(), getBillingFinishUrl());
                task.execute();

            } else {

                mBillingDatabase.insertHistory(getUUID(),purchase,result,BillingDatabase.BILLING_STATE_BILLING_NG,"mConsumeInventoryFinishedListener.onConsumeFinished",mPayload);
                complain(result);
            }

            Logger.d("End consumption inventory flow.");
        }
    };


    /**
     * Verifies the developer payload of a purchase.
     * ペイロードは検証せず、常に true を返す。
     */
    private boolean verifyDeveloperPayload(
            Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

    /**
     * <p/>
     * ユーザ固有IDを取得する
     *
     * @return UUID
     */
    public String getUUID() {
        // Reads "uid" from the private "pref" file and returns null when it has never been stored;
        // every database row written above takes this value as its uuid.
        SharedPreferences pref = super.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getString("uid", null);
    }

    // updateUi should be called anytime our inventory changes.
    abstract protected void updateUi();

    /**
     * Depends on mResMessages, which exists only after onCreate has run with STORE_ID 1. The
     * message is logged and shown in a dialog.
     */
    protected void complain(IabResult result) {
        String errorMessage = mResMessages.get(result.getResponse());
        if (errorMessage == null) errorMessage = this.getString(R.string.unknown_msgs);
        Logger.e("**** Error: " + errorMessage);
        alert(errorMessage);
    }

    protected void alert(String message) {

        // The OK button has a null listener, so pressing it only dismisses the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Logger.d("Showing alert dialog: " + message);
        bld.create().show();
    }

    protected abstract String getBillingFinishUrl();

    protected abstract String getBillingReportUrl();

    protected abstract String getBase64EncodedPublicKey();


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("onActivityResult(" + requestCode + "," + resultCode
                + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.d("onActivityResult handled by IABUtil.");
        }
    }

    protected void tapjoyTrackPurchase(String sku,String currencyCode,double price,String campaignId){
        Logger.d("tapjoyTrackPurchase productId= " + sku + " currencyCode=" + currencyCode + " price=" + price + " campaignId= " + campaignId);

        // The call is skipped when sku or currencyCode is null or empty. The int price from the
        // consume listener widens to a double, so 120 is sent as 120.0, and campaignId is passed
        // through as given, including null.
        if (!TextUtils.isEmpty(sku) && !TextUtils.isEmpty(currencyCode))
            Tapjoy.trackPurchase(sku, currencyCode, price, campaignId);
    }

}
