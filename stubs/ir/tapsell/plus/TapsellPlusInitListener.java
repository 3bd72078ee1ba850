/* Stand-in for the Tapsell Plus ad SDK's init listener (see TapsellPlus). */
package ir.tapsell.plus;

import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;

public interface TapsellPlusInitListener {
    void onInitializeSuccess(AdNetworks networks);

    void onInitializeFailed(AdNetworks networks, AdNetworkError error);
}
