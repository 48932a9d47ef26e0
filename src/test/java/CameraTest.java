/*
 * Moves the view while aiming. Digit keys 9, 1, 3 and 7 pan it to each edge of the scroll range,
 * and it stays there while dragging is set, then returns to the ball. Key 0 sweeps the view to the
 * top-left corner, where the hole is shown, and back to the ball.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CameraTest {
    @Test
    public void digitKeysScrollTheViewWhileAimingAndItReturnsToTheBall() {
        Phone.start();
        Golf.newTournament(1, "A");
        Phone.press(Phone.FIRE, 3);
        // The test waits for aiming to begin, with the view at the bottom of its scroll range.
        Phone.waitFor(() -> GameEngine.subState == 0 && MainCanvas.cameraY == MainCanvas.maxScrollY, 5000);
        assertEquals(0, MainCanvas.cameraX);

        Phone.hold(57, () -> MainCanvas.cameraX == MainCanvas.maxScrollX); // 9: right
        Phone.hold(49, () -> MainCanvas.cameraX == 0); // 1: left
        Phone.hold(51, () -> MainCanvas.cameraY == 0); // 3: up
        Phone.hold(55, () -> MainCanvas.cameraY == MainCanvas.maxScrollY); // 7: down
        Phone.hold(51, () -> MainCanvas.cameraY == 0);
        Phone.hold(57, () -> MainCanvas.cameraX == MainCanvas.maxScrollX);
        // Each hold releases its key once the view reaches the edge. Dragging is still set at that
        // point, and a second later the view has not moved.
        assertTrue(GameEngine.dragging);
        Phone.sleep(1000);
        assertEquals(MainCanvas.maxScrollX, MainCanvas.cameraX);
        assertEquals(0, MainCanvas.cameraY);

        // two seconds after the release the view goes back to the ball
        Phone.waitFor(() -> !GameEngine.dragging, 3000);
        Phone.waitFor(() -> MainCanvas.cameraY == MainCanvas.maxScrollY && GameEngine.ballX - MainCanvas.cameraX >= 96, 3000);

        // 0 shows the hole, then the ball again
        MainCanvas.instance.keyPressed(48);
        MainCanvas.instance.keyReleased(48);
        assertTrue(GameEngine.cameraOnHole);
        Phone.waitFor(() -> MainCanvas.cameraX == 0 && MainCanvas.cameraY == 0, 3000);
        Phone.waitFor(() -> !GameEngine.cameraOnHole && MainCanvas.cameraY == MainCanvas.maxScrollY, 4000);
        assertEquals(0, GameEngine.subState);
    }
}
