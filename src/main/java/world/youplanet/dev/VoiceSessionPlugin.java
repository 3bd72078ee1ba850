package world.youplanet.dev;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge to {@link VoicePlaybackService}. The web layer calls {@code update}
 * as its current-playback state changes; the service reflects it into the
 * system MediaSession + media notification, and OS media keys / Bluetooth
 * buttons / the notification come back as an {@code 'action'} event.
 */
@CapacitorPlugin(name = "VoiceSession")
public class VoiceSessionPlugin extends Plugin {

	/**
	 * Latest loaded plugin instance; emit drops events while it is null.
	 */
	private static VoiceSessionPlugin live;

	private final Handler main = new Handler(Looper.getMainLooper());

	@Override
	public void load() {
		live = this;
	}

	@Override
	protected void handleOnDestroy() {
		if (live == this) live = null;
		// Tear down the foreground service + MediaSession when the WebView dies,
		// clearing the notification immediately rather than waiting for the
		// idle timeout.
		main.post(VoicePlaybackService::stop);
	}

	/**
	 * Update the system playback session from {@code title}/{@code text}/
	 * {@code artwork}/{@code link}/{@code durationMs}/{@code positionMs}/
	 * {@code playing}/{@code hasNext}/{@code rate} and optional {@code labels}.
	 */
	@PluginMethod
	public void update(PluginCall call) {
		VoicePlaybackService.Spec state = new VoicePlaybackService.Spec();
		state.title = call.getString("title", "");
		state.text = call.getString("text", "");
		state.artwork = call.getString("artwork");
		state.link = call.getString("link");
		Double dur = call.getDouble("durationMs");
		// Fractional values truncate and negatives clamp to 0; e.g. 1234.9 gives 1234.
		state.durationMs = dur == null ? 0L : Math.max(0L, dur.longValue());
		Double pos = call.getDouble("positionMs");
		state.positionMs = pos == null ? 0L : Math.max(0L, pos.longValue());
		state.playing = Boolean.TRUE.equals(call.getBoolean("playing", false));
		state.hasNext = Boolean.TRUE.equals(call.getBoolean("hasNext", false));
		Double rate = call.getDouble("rate");
		state.rate = rate == null ? 1.0f : rate.floatValue();
		// Each missing label keeps the English default from Spec.
		JSObject labels = call.getObject("labels", new JSObject());
		if (labels != null) {
			state.play = labels.optString("play", state.play);
			state.pause = labels.optString("pause", state.pause);
			state.next = labels.optString("next", state.next);
			state.stop = labels.optString("stop", state.stop);
			state.channel = labels.optString("channel", state.channel);
		}
		// Resolve on the caller's thread, but hop to main for the service work so
		// transport taps racing this are ordered with it.
		main.post(() -> VoicePlaybackService.update(getContext(), state));
		call.resolve();
	}

	/** Report the native session capabilities. */
	@PluginMethod
	public void caps(PluginCall call) {
		JSObject ret = new JSObject();
		// Native side only mirrors state; playback stays in JS.
		ret.put("passive", true);
		call.resolve(ret);
	}

	/** Drop the system playback session + foreground service. */
	@PluginMethod
	public void clear(PluginCall call) {
		main.post(VoicePlaybackService::stop);
		call.resolve();
	}

	/** Forward an OS transport command to JS. {@code positionMs} only for 'seek'. */
	static void emit(String action, long positionMs) {
		VoiceSessionPlugin inst = live;
		if (inst == null) return;
		JSObject data = new JSObject();
		data.put("action", action);
		if (positionMs >= 0) data.put("positionMs", positionMs);
		inst.notifyListeners("action", data);
	}
}
