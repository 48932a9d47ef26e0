/*
 * Shoots once with feedback on and checks that clip 5 plays and a vibration of 50 is requested. It
 * then switches both off in the options and checks that a shot plays no clip and does not vibrate.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import org.junit.Test;

public class FeedbackTest {
    /**
     * Reads Feedback's private static clips array by reflection, so any clip can be asked whether
     * it is playing.
     */
    private static AudioClip clip(int n) throws Exception {
        Field clips = Feedback.class.getDeclaredField("clips");
        clips.setAccessible(true);
        return ((AudioClip[]) clips.get(null))[n];
    }

    /** Aims away from the hole and shoots once; returns whether the shot's clip 5 played. */
    private static boolean shot() throws Exception {
        Golf.aim(90);
        // The duration is cleared first, so the assertion sees only this shot's vibration.
        Vibration.lastDuration = 0;
        Golf.shoot(20);
        boolean played = clip(5).isPlaying();
        Golf.waitForStop();
        return played;
    }

    @Test
    public void aShotPlaysItsClipAndVibratesOnlyWhileEnabled() throws Exception {
        Phone.start();
        Golf.newTournament(1, "A");
        Golf.leaveIntro();
        assertTrue(shot());
        assertEquals(50, Vibration.lastDuration);
        Phone.press(Phone.BACK, 2);

        Phone.openMenuEntry(3, 12);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT);
        Phone.press(Phone.BACK, 2);
        Phone.openMenuEntry(0, 3);
        Golf.leaveIntro();
        assertFalse(shot());
        assertEquals(0, Vibration.lastDuration);
        for (int n = 0; n < 6; n++)
            assertFalse(clip(n).isPlaying());
    }
}
