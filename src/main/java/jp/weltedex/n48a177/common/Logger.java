/*
 * Thin wrappers that write debug and error lines under one fixed tag; the tests search the logs by
 * that tag.
 */
package jp.weltedex.n48a177.common;

import android.util.Log;

/**
 * ログ出力
 */
public class Logger {

    public static final String TAG = "n48a177";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
