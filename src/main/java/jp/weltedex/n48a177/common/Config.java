/*
 * Compile-time constants for the store id, the two server endpoints and the Base64 public key,
 * read by MainActivity's overrides and by the tests.
 */
package jp.weltedex.n48a177.common;

/**
 * アプリの設定
 */
public class Config {

    // ストア 1:Google Play
    public static final int STORE_ID = 1;

    // 自社サーバの課金完了通知URL、課金レポート送信URL (このマシンのサーバ stubs/jp/weltedex/server/AppServer.java)
    public static final String BILLING_FINISH_URL = "http://localhost:18177/billing/finish";
    public static final String BILLING_REPORT_URL = "http://localhost:18177/billing/report";

    // 署名検証に使うアプリの公開鍵 (Base64)。鍵は用意されていない
    public static final String BASE64_ENCODED_PUBLIC_KEY = "";
}
