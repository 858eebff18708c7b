/*
 * Stand-in for the F.O.X ad tracker's LTV conversion, which no registry here serves: it logs the
 * conversion it is asked to send, with the parameters added before.
 */
package jp.appAdForce.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LtvManager {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public LtvManager(AdManager manager) {
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void addParam(String name, int value) {
        params.put(name, value);
    }

    public void sendLtvConversion(int conversionId) {
        Log.d("LtvManager", "sendLtvConversion " + conversionId + " " + params);
    }
}
