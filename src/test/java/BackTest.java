/*
 * Checks that back, pressed at a hole's intro or while aiming, writes the game to record store G
 * and returns to the main menu with Continue selected. The saved record's leading ints are then
 * compared with the live level, player count, turn, ball position and moves.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class BackTest {
    /** The saved game's first fields, as MainCanvas.saveGame writes them. */
    private static int[] savedGame() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("G", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // Only the first 17 ints are read. In the assertions below, index 3 and 4 hold the ball
        // position and index 12 holds the first player's moves.
        int[] fields = new int[17];
        for (int i = 0; i < fields.length; i++)
            fields[i] = in.readInt();
        return fields;
    }

    @Test
    public void backAtTheIntroOrWhileAimingSavesTheGameAndOpensTheMenu() throws Exception {
        Phone.start();
        Golf.newTournament(1, "A", "B");
        Phone.press(Phone.BACK, 2);
        assertTrue(MainCanvas.recordExists("G"));
        Phone.sleep(100);
        assertEquals(0, GameEngine.menuOffset + GameEngine.menuIndex); // Continue

        Phone.press(Phone.FIRE, 3);
        Golf.leaveIntro();
        Golf.shootAway(30);
        Phone.press(Phone.BACK, 2);
        int[] saved = savedGame();
        assertEquals(0, saved[0]); // level
        assertEquals(2, saved[1]); // players
        assertEquals(0, saved[2]); // the player whose turn it is
        assertEquals(GameEngine.ballX, saved[3]);
        assertEquals(GameEngine.ballY, saved[4]);
        assertEquals(1, saved[12]); // the first player's moves
    }
}
