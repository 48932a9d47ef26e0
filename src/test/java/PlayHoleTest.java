/*
 * Plays level 1 for two players. The first picks ball type 1, shoots at the left wall, sees the
 * ball bounce back, and then holes out. The second player's intro then opens, and their hole-out
 * leads to the results with each player's shots counted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayHoleTest {
    @Test
    public void eachPlayerAimsShootsAndHolesOutThenTheResultsOpen() {
        Phone.start();
        Golf.newTournament(1, "A", "B");
        Golf.leaveIntro();

        // the ball type picker
        Phone.press(Phone.FIRE, 9);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, GameEngine.ballType);
        Phone.press(Phone.FIRE, 3);
        assertEquals(0, GameEngine.subState);

        // a shot at the left wall comes back off it
        short startX = GameEngine.ballX;
        Golf.aim(180);
        int aimed = GameEngine.ballAngle;
        Golf.shoot(70);
        assertEquals(2, GameEngine.subState);
        int minX = startX;
        // Samples ballX about every millisecond while the ball rolls, keeping the leftmost point
        // to show it reached the wall.
        while (GameEngine.subState == 2) {
            minX = Math.min(minX, GameEngine.ballX);
            Phone.sleep(1);
        }
        Golf.waitForStop();
        assertEquals(1, GameEngine.slotMoves[0]);
        assertTrue("reached the wall: " + minX, minX < 40);
        // For example, an aim of 180 becomes (540 - 180) % 360 = 0, so the ball heads right after
        // the bounce.
        assertEquals((540 - aimed) % 360, GameEngine.ballAngle); // mirrored about the wall's 90
        assertTrue(GameEngine.ballX > minX);

        int shots = 1 + Golf.playToHole();
        assertTrue(shots < GameEngine.levelLimits[0]);
        // the second player's intro, with the first player's shots counted
        assertEquals(1, GameEngine.currentSlot);
        assertEquals(4, GameEngine.subState);
        assertEquals(shots, GameEngine.slotMoves[0]);

        int second = Golf.holeOut();
        Phone.waitFor(() -> GameEngine.gameState == 4, 5000);
        assertEquals(second, GameEngine.slotMoves[1]);
        assertEquals(shots, GameEngine.slotMoves[0]);
    }
}
