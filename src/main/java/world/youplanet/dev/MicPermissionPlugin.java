package world.youplanet.dev;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * MicPermission — declares the microphone permission alias so Capacitor's
 * built-in permission methods can check and request it.
 */
@CapacitorPlugin(
    name = "MicPermission",
    permissions = {
        @Permission(
            strings = { Manifest.permission.RECORD_AUDIO },
            alias = "microphone"
        )
    }
)
public class MicPermissionPlugin extends Plugin {}
