/* Stand-in for the Tapsell SDK's logger (no registry here serves the SDK). */
package ir.tapsell.sdk;

import android.util.Log;

public final class SdkLogger {
    private SdkLogger() {}

    public static void error(String tag, Throwable error) {
        Log.e(tag, "error", error);
    }
}
