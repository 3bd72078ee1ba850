/* Stand-in for the Tapsell Plus ad SDK's request callback (see TapsellPlus). */
package ir.tapsell.plus;

import ir.tapsell.plus.model.TapsellPlusAdModel;

public interface AdRequestCallback {
    void response(TapsellPlusAdModel model);

    void error(String message);
}
