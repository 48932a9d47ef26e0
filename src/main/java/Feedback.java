/*
 * Plays numbered sound clips loaded from resources "/0.mmf" to "/5.mmf" and pairs each play with a
 * short vibration, each gated by its public static flag. All state is static: loadClips must run
 * before playClip can sound, lastClip names the clip stopped before the next one starts, and
 * playOnce with unlock forms a one-shot latch.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

// FEEDBACK MANAGER

public final class Feedback {

	// == VARIABLES =====================================
	
	public static boolean soundEnabled = true;
	public static boolean vibrateEnabled = true;
	
	private static final int NUM_SOUNDS = 6;
	
	private static int lastClip = -1;
	private static final AudioClip[] clips = new AudioClip[NUM_SOUNDS];
	
	private static boolean sound_once = false;// de 1 ori, pana la invocare.
	
	private static int vibrate_duration = 0;
	
	// == METODES =======================================
	
	public static final boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static final void setSoundEnabled(boolean on) {
		soundEnabled = on;
		stopClip();
	}
	
	public static final void loadClips() {
		final StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append('/');
		for (int i = 0; i < NUM_SOUNDS; i++) {
			// Truncating to length 1 keeps the leading slash, so iteration 2 builds "/2.mmf".
			sb.setLength(1);
			sb.append(i);
			sb.append(".mmf");
			try {
				clips[i] = new AudioClip(1, sb.toString());
			} catch (Exception ignore) {}
		}
	}
	
	public static final void unlock() {
		sound_once = false;
	}
	
	public static final void playOnce( byte id ) {
		if (!sound_once) {
			sound_once = true;
			playClip(id);
		}
	}
	
	public static final void playClip( final byte id ) {
		// pentru sunet:
		if (soundEnabled) {
			stopClip();
			try {
				clips[id].play(1, 5);

				// Set only after play returns without throwing, so stopClip targets the last clip
				// that started.
				lastClip = id;
			} catch (Exception ignore) {}
		}
		
		// pentru vibrare ALSO:
		if (vibrateEnabled) {
			vibrate_duration = 50;
			vibrate();
		}
	}

	public static final void setVibrateEnabled(final boolean on) {
		vibrateEnabled = on;
	}
	
	/**
	 * Va folosi <i>valoarea</i> variabilei lungime,
	 * pentru a vibra, dupa care va reseta acea variabila la 0.
	 */
	private static void vibrate() {
		
		if (!vibrateEnabled)
			return;
		
		try {
			
			// SAMSUNG SDK
			Vibration.start(vibrate_duration, 100);
			
		} catch (Exception ignore) {}
		// Cleared after each use, so every vibration needs its duration set first, as playClip
		// does with 50.
		vibrate_duration = 0;
	}
	
	public static final void stopClip() {
		try {
			// Before any clip plays lastClip is -1, and the resulting index exception is
			// swallowed.
			clips[lastClip].stop();
		} catch (Exception ignore) {}
	}
}
