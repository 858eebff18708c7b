/*
 * Background task that sends each purchase row in state BILLING_OK to a server URL, one POST per
 * row, and moves a row to PLATINUM_OK only when its POST returns HTTP 200. It returns the last
 * successful response body, and onPostExecute puts that body into a local broadcast on the UI
 * thread. The static toJson and post helpers are also used by BillingReportTask.
 */
package jp.weltedex.n48a177.billingv3;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.weltedex.n48a177.common.Logger;

/**
 * 課金完了 (BILLING_OK) の購入を自社サーバへ通知し、サーバが付与したものを PLATINUM_OK にする。
 * 終了後 jp.weltedex.BILLING をブロードキャストする (付与があればサーバの応答を jp.weltedex.RESULT に入れる)
 */
public class BillingTask extends AsyncTask<Void, Void, String> {

    private final Context mContext;
    private final String mUrl;

    public BillingTask(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays null unless at least one row is granted; when several rows are granted, only the
        // last answer is kept.
        String granted = null;
        BillingDatabase db = new BillingDatabase(mContext);
        Cursor c = db.queryBybillingState(BillingDatabase.BILLING_TABLE_NAME, BillingDatabase.BILLING_STATE_BILLING_OK);
        try {
            while (c.moveToNext()) {
                // A failed post leaves the row in BILLING_OK and the loop goes on to the next row,
                // so a later run picks the row up again.
                String answer = post(mUrl, toJson(c).toString());
                if (answer != null) {
                    db.updateBillingState(c.getLong(c.getColumnIndexOrThrow(BillingDatabase.BILLING_ID_COL)),
                            BillingDatabase.BILLING_STATE_PLATINUM_OK, "BillingTask");
                    granted = answer;
                }
            }
        } catch (JSONException e) {
            Logger.e("BillingTask: " + e);
        } finally {
            c.close();
            db.close();
        }
        return granted;
    }

    @Override
    protected void onPostExecute(String result) {
        Intent intent = new Intent("jp.weltedex.BILLING");
        // When nothing was granted the broadcast is still sent, only without the result extra.
        if (result != null) intent.putExtra("jp.weltedex.RESULT", result);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * カーソルの現在行を列名をキーとする JSON にする
     */
    static JSONObject toJson(Cursor c) throws JSONException {
        JSONObject row = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            // Integer columns are stored as numbers and every other type, floats included, is read
            // as text. A NULL column gives null, which JSONObject.put treats as removing the key,
            // so that column is left out.
            row.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? c.getLong(i) : c.getString(i));
        }
        return row;
    }

    /**
     * JSON を POST し、HTTP 200 なら応答本文を、それ以外は null を返す
     */
    static String post(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connecting and reading each give up after 10 seconds; the timeout ends in an
            // IOException and a null result.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.e("POST " + url + ": HTTP " + conn.getResponseCode());
                return null;
            }
            StringBuilder answer = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are joined without their line breaks, so a body of several lines comes
                // back as one line.
                for (String line; (line = in.readLine()) != null; ) answer.append(line);
            }
            return answer.toString();
        } catch (IOException e) {
            Logger.e("POST " + url + ": " + e);
            return null;
        } finally {
            // Runs on every path, including both early null returns.
            if (conn != null) conn.disconnect();
        }
    }
}
