// Stand-in for the Crosswalk runtime's org.chromium.base.Log (not served by any registry).
package org.chromium.base;

public class Log {

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
