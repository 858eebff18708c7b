/*
 * Stand-in for the F.O.X ad tracker's analytics, which no registry here serves: it logs the event it is given.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

public class AnalyticsManager {

    public static void sendEvent(Context context, String name, String orderId, String sku, String extra,
                                 double price, int quantity) {
        Log.d("AnalyticsManager", "sendEvent " + name + " " + orderId + " " + sku + " " + extra + " "
                + price + " " + quantity);
    }
}
