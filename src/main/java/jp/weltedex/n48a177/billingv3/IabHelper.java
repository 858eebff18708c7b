/*
 * Client for the bound Play billing service. startSetup binds the service and checks support;
 * after that, purchases, inventory queries and consumption go through the stored service
 * reference, and dispose unbinds. Every outcome is an IabResult: the store's own codes are passed
 * through, and negative codes mark failures found in this class. A purchase spans two calls:
 * launchPurchaseFlow saves the request code, listener and item type and marks a flow as busy, and
 * handleActivityResult reads that state and clears the busy flag. Inventory queries and
 * consumption run on new threads and post their listeners to the main looper, and purchase data is
 * accepted only after an RSA signature check.
 */
package jp.weltedex.n48a177.billingv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import jp.weltedex.n48a177.common.Logger;

/**
 * Google Play アプリ内課金 (バージョン3) のクライアント。
 * 課金サービスに接続し、購入・所有アイテムの取得・消費を行い、購入情報の署名を公開鍵で検証する
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are produced in this class for failures it detects, as opposed to codes the
     * store reports.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item type strings sent to the service and stored in each Purchase.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Billing API version passed on every service call.
     */
    private static final int API_VERSION = 3;

    /**
     * The inventory and consume listeners are posted to the main thread; the setup and purchase
     * listeners run on whatever thread reaches them.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private final BillingDatabase mBillingDatabase;
    /**
     * Posting through this handler is what puts the async listeners on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until the service connects, and null again after a disconnect or dispose; each call
     * either checks it or captures it first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mSubscriptionsSupported;
    /**
     * True from a started purchase screen until handleActivityResult or flagEndAsync runs; while
     * true, a second launch is refused.
     */
    private boolean mAsyncInProgress;

    // 実行中の購入フロー
    private int mRequestCode;
    /**
     * Package-visible; the tests in this package call this listener directly to skip the store
     * screen and the signature check.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;
    private String mPurchasingItemType;

    public IabHelper(Context context, String base64PublicKey, BillingDatabase billingDatabase) {
        // Only the application context is kept, so the helper holds no reference to the calling
        // activity.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        mBillingDatabase = billingDatabase;
    }

    /**
     * 課金サービスに接続し、アプリ内課金と定期購入が使えるか確認する
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding targets the Play Store package explicitly.
        intent.setPackage("com.android.vending");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // The support check runs inside the connection callback, so the setup listener
                // fires only once the service is bound.
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, later calls report "not set up" instead of using a dead
                // binder.
                mService = null;
            }
        };
        // If no service matches the intent, bindService is never tried. In either failure the
        // listener is called before startSetup returns, with code 3.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private IabResult checkBillingSupported() {
        try {
            String packageName = mContext.getPackageName();
            int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            // In-app billing support is required; any non-OK code here fails setup with that same
            // code.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            // Subscription support only sets a flag; a non-OK answer here does not fail setup.
            mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                    == BILLING_RESPONSE_RESULT_OK;
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
    }

    private static IabResult notSetUp() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
    }

    public void dispose() {
        // A second call does nothing, because the connection has already been cleared.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    /**
     * 所有している購入 (アイテムと定期購入) を取得する。リスナーはUIスレッドで呼ばれる
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Captured on the caller's thread, so a later dispose or disconnect cannot null it during
        // the query; a null value gives a not-set-up result on the worker thread.
        final IInAppBillingService service = mService;
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                if (service == null) {
                    result = notSetUp();
                } else {
                    result = queryPurchases(service, inventory, ITEM_TYPE_INAPP);
                    // Subscriptions are queried only if the in-app query succeeded and setup found
                    // subscriptions supported.
                    if (result.isSuccess() && mSubscriptionsSupported) {
                        result = queryPurchases(service, inventory, ITEM_TYPE_SUBS);
                    }
                }
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            final IabResult finished = result;
            // The listener always gets a non-null inventory on the main thread, even after a
            // failure; it then holds whatever was added before the error.
            mHandler.post(() -> listener.onQueryInventoryFinished(finished, inventory));
        }).start();
    }

    private IabResult queryPurchases(IInAppBillingService service, Inventory inventory, String itemType)
            throws RemoteException, JSONException {
        // Starts with a null token to get the first page; each response's token asks for the next
        // page, and a null or empty token ends the loop.
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(owned);
            // A store error on any page ends the query with that code, and purchases from earlier
            // pages stay in the inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchases == null || signatures == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "getPurchases() returned no purchase data.");
            }
            // The two lists are read in parallel: entry i of the signatures belongs to entry i of
            // the purchase data.
            for (int i = 0; i < purchases.size(); i++) {
                // One bad signature fails the whole query with -1003; purchases before it stay
                // added, and the ones after it are never read.
                if (!verifyPurchase(purchases.get(i), signatures.get(i))) {
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                }
                // Stores the data and signature exactly as received, together with the item type
                // of this query.
                inventory.addPurchase(new Purchase(itemType, purchases.get(i), signatures.get(i)));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * ストアの購入画面を requestCode で開く。結果は handleActivityResult からリスナーへ渡る
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result = null;
        // Checks run in order (connected, no flow busy, subscriptions supported when needed), and
        // only the first failure is reported.
        if (mService == null) {
            result = notSetUp();
        } else if (mAsyncInProgress) {
            // If an earlier screen's result was never handled, launches stay refused until
            // flagEndAsync is called.
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Another purchase is in progress.");
        } else if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            try {
                // extraData is passed to the store as the developer payload of the purchase.
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
                int response = getResponseCode(buyIntentBundle);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Unable to buy item.");
                } else {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // State is saved before the screen starts, so handleActivityResult can match
                    // the request code and knows the item type.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    mPurchasingItemType = itemType;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // Set only after the screen started; a SendIntentException leaves it false, so
                    // the next launch is allowed.
                    mAsyncInProgress = true;
                }
            } catch (SendIntentException e) {
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
            }
        }
        // Every failure is reported before this method returns, with a null purchase; on success
        // the listener waits for handleActivityResult.
        if (result != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * 購入画面の結果を処理する。購入フローの requestCode でなければ false
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving before any flow was launched, are left to
        // the caller. The listener is not cleared, so a later result with the same code is handled
        // again.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        // The busy flag is cleared whatever the outcome, so the next purchase can start.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Worked cases: RESULT_CANCELED with an empty intent gives -1005, because a missing
        // RESPONSE_CODE reads as OK; RESULT_OK with RESPONSE_CODE 2 gives result code 2; RESULT_OK
        // with code 0 and both strings present goes on to the signature check.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else {
            int responseCode = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || dataSignature == null) {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature.");
                } else {
                    try {
                        // The Purchase is built before verification, so after a failed check the
                        // listener still gets it together with -1003.
                        purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                        result = verifyPurchase(purchaseData, dataSignature)
                                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                                : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * 購入をトークンで消費する。リスナーはUIスレッドで呼ばれる
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Captured before the thread starts, for the same reason as in queryInventoryAsync.
        final IInAppBillingService service = mService;
        new Thread(() -> {
            IabResult result = consume(service, purchase);
            mHandler.post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    private IabResult consume(IInAppBillingService service, Purchase purchase) {
        if (service == null) return notSetUp();
        // Subscriptions are refused before any service call is made.
        if (ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type 'subs' can't be consumed.");
        }
        String token = purchase.getToken();
        // optString returns an empty string when purchaseToken is absent, which is why this is an
        // emptiness check rather than a null check.
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing token for sku " + purchase.getSku());
        }
        try {
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            return response == BILLING_RESPONSE_RESULT_OK
                    ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
        }
    }

    // RESPONSE_CODE が無ければ OK とみなす
    private static int getResponseCode(Bundle bundle) {
        // A null bundle also counts as OK.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        // Accepts Integer or Long values; for example, a Long 7 gives 7.
        if (code instanceof Number) return ((Number) code).intValue();
        // A value that is not a number, such as a string, becomes -1002.
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * 購入データの署名 (SHA1withRSA) をアプリの公開鍵で検証する
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // If any input is empty, the check fails without trying to verify.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key text is decoded from Base64 into an X.509 SubjectPublicKeyInfo and turned
            // into an RSA public key.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // Verification covers the UTF-8 bytes of the exact purchase string, so the caller must
            // pass the text the store signed, not a re-serialized copy.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.e("Signature verification error: " + e);
            return false;
        }
    }
}
