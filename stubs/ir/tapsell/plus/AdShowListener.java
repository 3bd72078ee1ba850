/* Stand-in for the Tapsell Plus ad SDK's show listener (see TapsellPlus). */
package ir.tapsell.plus;

import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

public interface AdShowListener {
    void onOpened(TapsellPlusAdModel model);

    void onRewarded(TapsellPlusAdModel model);

    void onClosed(TapsellPlusAdModel model);

    void onError(TapsellPlusErrorModel error);
}
