/*
 * Entry screen: the user types an item id and can start an item purchase or a subscription
 * purchase, refresh owned items, retry pending grants or send the billing report. The screen also
 * shows each row of the purchase table as "id : state". onCreate first makes sure a random
 * per-install id is saved, then lets the superclass set itself up, then wires five buttons to the
 * inherited billing calls. updateUi and the three getters override the superclass and supply the
 * screen text, the two server URLs and the public key.
 */
package jp.weltedex.n48a177;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import jp.weltedex.n48a177.billingv3.BillingActivity;
import jp.weltedex.n48a177.billingv3.BillingDatabase;
import jp.weltedex.n48a177.common.Config;

/**
 * 起動画面。アイテムIDを入力して購入し、購入テーブルの内容を表示する
 */
public class MainActivity extends BillingActivity {

    private TextView mPurchases;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 初回起動時にユーザ固有IDを作る
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        // The id is written only when none is stored, so it stays the same across launches;
        // apply() saves it without blocking this thread.
        if (pref.getString("uid", null) == null) {
            pref.edit().putString("uid", UUID.randomUUID().toString()).apply();
        }
        // This call comes after the id is written, so the id already exists for anything the
        // superclass does in its own onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPurchases = findViewById(R.id.purchases);
        final EditText sku = findViewById(R.id.sku);
        // The sku text is read when the button is clicked, not here, so each click uses whatever
        // is typed at that moment.
        findViewById(R.id.buy).setOnClickListener(v -> execBilling(sku.getText().toString()));
        findViewById(R.id.buy_subs).setOnClickListener(v -> execBillingSubs(sku.getText().toString()));
        findViewById(R.id.inventory).setOnClickListener(v -> execInventory());
        findViewById(R.id.retry).setOnClickListener(v -> execBillingRetry());
        findViewById(R.id.report).setOnClickListener(v -> sendBillingReport());
        // Fills the list once at start from rows that are already stored.
        updateUi();
    }

    @Override
    protected void updateUi() {
        // Rebuilds the whole text from every row on each call; a row with product coin120 and
        // state 20 becomes the line "coin120 : 20".
        StringBuilder text = new StringBuilder();
        Cursor c = mBillingDatabase.queryAll(BillingDatabase.BILLING_TABLE_NAME);
        while (c.moveToNext()) {
            text.append(c.getString(c.getColumnIndexOrThrow(BillingDatabase.BILLING_PRODUCT_ID_COL))).append(" : ")
                    .append(c.getInt(c.getColumnIndexOrThrow(BillingDatabase.BILLING_BILLING_STATE_COL))).append('\n');
        }
        // Each call opens a new cursor and closes it before the text is set.
        c.close();
        mPurchases.setText(text);
    }

    @Override
    protected String getBillingFinishUrl() {
        return Config.BILLING_FINISH_URL;
    }

    @Override
    protected String getBillingReportUrl() {
        return Config.BILLING_REPORT_URL;
    }

    @Override
    protected String getBase64EncodedPublicKey() {
        return Config.BASE64_ENCODED_PUBLIC_KEY;
    }
}
