/*
 * Stand-in for the Tapsell SDK's settings (no registry here serves the SDK). The real SDK loads
 * them from the ad network's server, which is not rebuilt: here none are ever loaded.
 */
package ir.tapsell.sdk;

public final class SdkConfig {
    private SdkConfig() {}

    public static Settings getSettings() {
        return null;
    }

    public interface Settings {
        boolean isIabEnabled();
    }
}
