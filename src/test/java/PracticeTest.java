/*
 * Checks practice mode. With no level records only level 1 is open; a tournament hole-out on level
 * 1 adds its record and opens level 2. Level 2 then starts with one player and a tip as its intro
 * text, and ends at 99 moves. Holing out in practice keeps no record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PracticeTest {
    /** From the main menu: New game, mode 1, difficulty; ends on the level select. */
    private static void practice() {
        Phone.openMenuEntry(1, 10);
        while (GameEngine.menuMode != 1)
            Phone.tap(Phone.DOWN);
        Phone.press(Phone.FIRE, 14);
        Phone.press(Phone.FIRE, 11);
        assertEquals(1, GameEngine.playMode);
    }

    @Test
    public void practiceOffersRecordedLevelsPlusOneWithATipAndTheLimitOf99() {
        Phone.start();
        practice();
        assertEquals(1, GameEngine.unlockedLevels); // no records yet
        Phone.press(Phone.BACK, 2);
        Golf.newTournament(1, "A", "B");
        Golf.holeOut();
        Phone.press(Phone.BACK, 2);

        practice();
        assertEquals(2, GameEngine.unlockedLevels); // level 1's record, and level 2
        Phone.tap(Phone.DOWN);
        Phone.press(Phone.FIRE, 3);
        assertEquals(1, GameEngine.levelIndex);
        assertEquals(1, GameEngine.slotCount);
        // Tips start at text 46, so a buffer that begins at or after textOffsets[46] shows that
        // one was chosen.
        assertTrue(GameEngine.textBuffer[0] >= MainCanvas.textOffsets[46]); // a tip
        Golf.leaveIntro();
        Golf.aim(180);
        // Ninety-eight shots leave the game running; the 99th reaches the limit and opens the
        // results.
        for (int shot = 1; shot < 99; shot++) {
            Golf.shoot(10);
            Golf.waitForStop();
            assertEquals(3, GameEngine.gameState);
        }
        Golf.shoot(10);
        Phone.waitFor(() -> GameEngine.gameState == 4, 5000);
        assertEquals(99, GameEngine.slotMoves[0]);
        Phone.press(Phone.BACK, 2);

        practice();
        while (GameEngine.levelCursor != 1)
            Phone.tap(Phone.DOWN);
        Phone.press(Phone.FIRE, 3);
        assertEquals(1, GameEngine.levelIndex);
        Golf.holeOut();
        Phone.waitFor(() -> GameEngine.gameState == 4, 5000);
        // Level 2's entry keeps the 34 it had, so the practice hole-out stored nothing there.
        assertEquals(34, GameEngine.levelInfo[32]); // no record kept
        assertEquals(1, GameEngine.savedPath[0]);
    }
}
