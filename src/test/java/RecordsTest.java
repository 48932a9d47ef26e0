/*
 * Holes out on level 1 to create record store H, then opens the records screen, where level 1
 * shows the shot count. Fire replays the stored shots until they end in the hole and the screen
 * returns. Level 2 has no record, so it offers no replay and fire stays on the screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void aHoleSetsTheLevelsRecordAndFireReplaysItsShotsIntoTheHole() {
        Phone.start();
        Golf.newTournament(1, "A");
        int shots = Golf.holeOut();
        Phone.waitFor(() -> GameEngine.gameState == 4, 5000);
        assertTrue(MainCanvas.recordExists("H"));
        Phone.press(Phone.BACK, 2);

        // Putting level 1's entry back to 34 lets the next check show that the records screen
        // reloads it from store H.
        GameEngine.levelInfo[31] = 34; // as after a new start
        Phone.openMenuEntry(2, 13);
        assertEquals(shots, GameEngine.levelInfo[31]);
        assertEquals(34, GameEngine.levelInfo[32]);
        assertEquals(0, GameEngine.recordsCursor);
        Phone.sleep(50);
        assertTrue(GameEngine.replayMode);

        Phone.press(Phone.FIRE, 3);
        assertEquals(0, GameEngine.levelIndex);
        Phone.press(Phone.FIRE, 3); // the intro; the shots then play by themselves
        Phone.waitFor(() -> GameEngine.gameState == 13, 30000);
        assertEquals(shots, GameEngine.slotMoves[0]);
        assertEquals(GameEngine.holeX + 12, GameEngine.ballX, 3);
        assertEquals(GameEngine.holeY + 12, GameEngine.ballY, 3);

        Phone.tap(Phone.DOWN); // level 2: no record, no replay
        assertEquals(1, GameEngine.recordsCursor);
        assertFalse(GameEngine.replayMode);
        Phone.press(Phone.FIRE, 13);
        Phone.sleep(100);
        assertEquals(13, GameEngine.gameState);
        Phone.press(Phone.BACK, 2);
    }
}
