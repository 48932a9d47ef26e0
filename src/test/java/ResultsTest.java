/*
 * Plays a tournament at difficulty 2 with one named player and four computer slots. After each
 * level it checks that every slot gains 100 times the level's cost divided by its moves, or
 * nothing past the limit, and that back saves the next level. After level index 14 it checks that
 * the podium orders scores best first and that back removes the save.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResultsTest {
    private static void assertPoints(short[] before) {
        int level = GameEngine.levelIndex;
        for (int i = 0; i < 5; i++) {
            int moves = GameEngine.slotMoves[i];
            // For example, a cost of 4 with 3 moves gives 100 * 4 / 3 = 133 by integer division,
            // while moves above the limit give 0.
            int points = moves > GameEngine.levelLimits[level] ? 0 : 100 * GameEngine.levelCosts[level] / moves;
            assertEquals("slot " + i, before[i] + points, GameEngine.slotScores[i]);
        }
    }

    @Test
    public void resultsScoreEveryPlayerSaveTheGameAndEndOnThePodium() {
        Phone.start();
        Golf.newTournament(2, "A");
        int shots = Golf.holeOut();
        Phone.waitFor(() -> GameEngine.gameState == 4 && !GameEngine.needRedraw, 5000);
        assertEquals(shots, GameEngine.slotMoves[0]);
        for (int i = 1; i < 5; i++) {
            // the computer players: par, less at most 1, plus at most 5 - difficulty
            int cpu = GameEngine.slotMoves[i];
            assertTrue("slot " + i + ": " + cpu, cpu >= 4 && cpu <= 8);
        }
        assertPoints(new short[5]);

        // back: the next level is saved and the menu offers Continue
        Phone.press(Phone.BACK, 2);
        assertTrue(MainCanvas.recordExists("G"));
        assertEquals(1, GameEngine.levelIndex);
        Phone.sleep(100);
        assertEquals(0, GameEngine.menuOffset + GameEngine.menuIndex);
        Phone.press(Phone.FIRE, 3);
        assertEquals(1, GameEngine.levelIndex);

        while (true) {
            short[] before = GameEngine.slotScores.clone();
            Golf.holeOut();
            Phone.waitFor(() -> GameEngine.gameState == 4 && !GameEngine.needRedraw, 5000);
            // Level index 14 is where the loop stops, and the podium follows its results.
            if (GameEngine.levelIndex == 14)
                break;
            assertPoints(before);
            // The save is removed before fire, so the check afterwards shows that fire itself
            // wrote the next level's save.
            MainCanvas.deleteRecord("G");
            int next = GameEngine.levelIndex + 1;
            Phone.press(Phone.FIRE, 3);
            assertEquals(next, GameEngine.levelIndex);
            assertTrue(MainCanvas.recordExists("G"));
        }
        // the podium sorts the scores, best first
        for (int i = 1; i < 5; i++)
            assertTrue(GameEngine.slotScores[i - 1] >= GameEngine.slotScores[i]);
        Phone.press(Phone.FIRE, 4);
        assertEquals(4, GameEngine.gameState);
        Phone.press(Phone.BACK, 2);
        assertFalse(MainCanvas.recordExists("G"));
    }
}
