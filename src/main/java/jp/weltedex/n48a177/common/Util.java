/*
 * Converts a string to an int and falls back to 0 on null, non-digits or overflow: "42" gives 42,
 * while "4.2" and "2147483648" give 0.
 */
package jp.weltedex.n48a177.common;

/**
 * 共通処理
 */
public class Util {

    /**
     * 文字列を数値に変換する。数値でなければ 0 を返す
     */
    public static int str2Int(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
