/*
 * Plays level 1 for both players, starts level 2, holes out the first player and shoots once for
 * the second, then backs out so the game is saved. After the in-memory tournament state is wiped,
 * Continue must restore the level, player count, turn, moves, scores, names and ball position.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueResumesTheSavedLevelPlayersMovesAndScores() {
        Phone.start();
        Golf.newTournament(1, "A", "B");
        Golf.holeOut();
        Golf.holeOut();
        Phone.waitFor(() -> GameEngine.gameState == 4 && !GameEngine.needRedraw, 5000);
        Phone.press(Phone.FIRE, 3); // level 2
        Golf.holeOut(); // the first player
        Golf.leaveIntro();
        Golf.shootAway(30);
        Phone.press(Phone.BACK, 2);

        // Copies are taken because these fields are replaced below, before the save is loaded, and
        // the comparisons need the values from before.
        byte[] moves = GameEngine.slotMoves.clone();
        short[] scores = GameEngine.slotScores.clone();
        byte[][] names = GameEngine.slotNames.clone();
        short x = GameEngine.ballX, y = GameEngine.ballY;
        // Index 1 is the second player, who has made one shot so far.
        assertEquals(1, moves[1]);
        // as after a new start: nothing of the game left in memory
        GameEngine.levelIndex = 0;
        GameEngine.slotCount = 1;
        GameEngine.currentSlot = 0;
        GameEngine.slotMoves = new byte[5];
        GameEngine.slotScores = new short[5];
        GameEngine.slotNames = new byte[1][];

        Phone.openMenuEntry(0, 3);
        assertEquals(1, GameEngine.levelIndex);
        assertEquals(2, GameEngine.slotCount);
        assertEquals(1, GameEngine.currentSlot);
        assertArrayEquals(moves, GameEngine.slotMoves);
        assertArrayEquals(scores, GameEngine.slotScores);
        assertArrayEquals(names[0], GameEngine.slotNames[0]);
        assertArrayEquals(names[1], GameEngine.slotNames[1]);
        Golf.leaveIntro();
        assertEquals(x, GameEngine.ballX);
        assertEquals(y, GameEngine.ballY);
        assertEquals(1, GameEngine.slotMoves[1]);
    }
}
