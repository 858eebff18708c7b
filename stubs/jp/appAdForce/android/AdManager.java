/*
 * Stand-in for the F.O.X ad tracker's AdManager, which no registry here serves: it only takes the context.
 */
package jp.appAdForce.android;

import android.content.Context;

public class AdManager {

    public AdManager(Context context) {
    }
}
