/*
 * Hides the canvas while aiming, which pauses the MIDlet in state 3, and checks that a held down
 * key leaves the aim at 200. Showing the canvas again resumes in state 5, still aiming, and the
 * shot that follows counts as one move.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingTheCanvasPausesAndShowingItResumesWhereTheGameWas() {
        Phone.start();
        Golf.newTournament(1, "A");
        Golf.leaveIntro();
        Golf.aim(200);

        MainCanvas.instance.hideNotify();
        assertEquals(3, MainMidlet.state);
        Phone.sleep(50);
        MainCanvas.instance.keyPressed(Phone.DOWN); // a paused game takes no keys
        Phone.sleep(100);
        MainCanvas.instance.keyReleased(Phone.DOWN);
        assertEquals(200, GameEngine.ballAngle);

        MainCanvas.instance.showNotify();
        assertEquals(5, MainMidlet.state);
        assertEquals(3, GameEngine.gameState);
        assertEquals(0, GameEngine.subState);
        Golf.aim(270);
        Golf.shoot(40);
        Golf.waitForStop();
        assertEquals(1, GameEngine.slotMoves[0]);
    }
}
