/*
 * Checks that switching sound and vibration off in the settings menu and leaving it with Back
 * saves both choices, and that loadSettings restores them over fresh defaults. Each key press must
 * move the menu selection and its matching Feedback flag together. The saved record is read back
 * as three ints in a fixed order.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void soundAndVibrationAreSavedOnBackAndRestoredAtStart() throws Exception {
        Phone.start();
        assertTrue(Feedback.isSoundEnabled());
        assertTrue(Feedback.vibrateEnabled);
        Phone.openMenuEntry(3, 12);
        Phone.tap(Phone.RIGHT); // sound: off
        Phone.sleep(50);
        assertEquals(1, GameEngine.menuSelections[0]);
        assertFalse(Feedback.isSoundEnabled());
        Phone.tap(Phone.DOWN);
        Phone.press(Phone.FIRE, 12); // vibration: off
        Phone.sleep(50);
        assertEquals(1, GameEngine.menuSelections[1]);
        assertFalse(Feedback.vibrateEnabled);
        Phone.press(Phone.BACK, 2);

        // Opening store S with create set to false throws if Back never saved, so this line also
        // proves the write happened.
        RecordStore rs = RecordStore.openRecordStore("S", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(GameEngine.menuSelections[2], in.readInt());

        // as at a new start: the defaults, then the start's loadSettings
        GameEngine.menuSelections[0] = 0;
        GameEngine.menuSelections[1] = 0;
        // The flags are set back to true first, so any false value after loadSettings can only
        // come from the saved record.
        Feedback.setSoundEnabled(true);
        Feedback.setVibrateEnabled(true);
        MainCanvas.loadSettings();
        assertEquals(1, GameEngine.menuSelections[0]);
        assertEquals(1, GameEngine.menuSelections[1]);
        assertFalse(Feedback.isSoundEnabled());
        assertFalse(Feedback.vibrateEnabled);
    }
}
