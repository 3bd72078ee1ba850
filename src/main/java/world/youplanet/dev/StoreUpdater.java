/*
 * Registers the self-update plugin with a bridge activity through an explicit registerPlugin call.
 */
package world.youplanet.dev;

import com.getcapacitor.BridgeActivity;

/**
 * Registers the self-update plugin explicitly.
 */
final class StoreUpdater {
  private StoreUpdater() {}

  static void register(BridgeActivity activity) {
    activity.registerPlugin(YpUpdaterPlugin.class);
  }
}
