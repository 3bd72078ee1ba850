package world.youplanet.dev;

import com.getcapacitor.BridgeActivity;

final class StoreBilling {
  private StoreBilling() {}

  /**
   * Kept so callers can register every store hook the same way on all builds.
   */
  static void register(BridgeActivity activity) {
    // Nothing to register on this build.
  }
}
