/* Stand-in for the Tapsell SDK's app info (no registry here serves the SDK): the device, as sent with the inventory. */
package ir.tapsell.sdk;

import android.os.Build;

public final class AppInfoProvider {
    private static final AppInfoProvider INSTANCE = new AppInfoProvider();

    private AppInfoProvider() {}

    public static AppInfoProvider getInstance() {
        return INSTANCE;
    }

    public String getUserExtraInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
