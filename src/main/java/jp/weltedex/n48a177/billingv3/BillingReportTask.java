/*
 * Background task that sends every row of the billing history table to a server URL as one JSON
 * array, and empties the table only when that POST returns HTTP 200. It opens and closes its own
 * database handle and reuses BillingTask's row-to-JSON and POST helpers.
 */
package jp.weltedex.n48a177.billingv3;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;

import jp.weltedex.n48a177.common.Logger;

/**
 * 購入履歴を課金レポートとして自社サーバへ送信し、HTTP 200 なら履歴を削除する
 */
public class BillingReportTask extends AsyncTask<Void, Void, Void> {

    private final Context mContext;
    private final String mUrl;

    public BillingReportTask(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        BillingDatabase db = new BillingDatabase(mContext);
        Cursor c = db.queryAll(BillingDatabase.BILLING_HISTORY_TABLE_NAME);
        try {
            JSONArray rows = new JSONArray();
            while (c.moveToNext()) rows.put(BillingTask.toJson(c));
            // post returns null on any status other than 200 and on any I/O error, so in those
            // cases the history is kept for a later send.
            if (BillingTask.post(mUrl, rows.toString()) != null) {
                db.deleteAll(BillingDatabase.BILLING_HISTORY_TABLE_NAME);
            }
        } catch (JSONException e) {
            // A JSON failure skips both the send and the delete; the finally block still closes
            // the cursor and the database.
            Logger.e("BillingReportTask: " + e);
        } finally {
            c.close();
            db.close();
        }
        return null;
    }
}
