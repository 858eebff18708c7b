/*
 * Stand-in for the Tapjoy ad tracker, which no registry here serves: it logs the purchase it is given.
 */
package com.tapjoy;

import android.util.Log;

public class Tapjoy {

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        Log.d("Tapjoy", "trackPurchase " + productId + " " + currencyCode + " " + price + " " + campaignId);
    }
}
