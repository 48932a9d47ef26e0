/*
 * Shoots level 1 away from the hole as many times as its limit allows. The sole player passes the
 * limit and is out with no points. The results keep the saved game until back is pressed, which
 * removes it and leaves the menu without Continue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void aPlayerPastTheLimitIsOutAndTheGameEndsWithTheSaveRemoved() {
        Phone.start();
        Golf.newTournament(1, "A");
        Golf.leaveIntro();
        Golf.aim(90); // away from the hole
        // Each stop is awaited before the next shot. After the last stop one more move is added,
        // past the limit.
        for (int shot = 1; shot <= GameEngine.levelLimits[0]; shot++) {
            assertEquals(3, GameEngine.gameState);
            Golf.shoot(10);
            Golf.waitForStop();
        }
        Phone.waitFor(() -> GameEngine.gameState == 4 && !GameEngine.needRedraw, 5000);
        assertEquals(GameEngine.levelLimits[0] + 1, GameEngine.slotMoves[0]);
        assertFalse(GameEngine.slotInPlay[0]);
        assertEquals(0, GameEngine.slotScores[0]);
        assertFalse(GameEngine.humanScored);
        assertTrue(MainCanvas.recordExists("G"));

        Phone.press(Phone.FIRE, 4); // no next level
        Phone.sleep(100);
        assertEquals(4, GameEngine.gameState);
        Phone.press(Phone.BACK, 2);
        assertFalse(MainCanvas.recordExists("G"));
        Phone.sleep(100);
        assertEquals(1, GameEngine.menuOffset);
    }
}
