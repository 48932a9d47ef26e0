/*
 * Opens Help and About from the main menu. For each, it checks that the line buffer spans the
 * whole text, that down scrolls it, and that up brings it back to the top without going further.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InfoTest {
    private static void scrollsAndGoesBack(int text) {
        // textBuffer holds text offsets: the first is where this text starts and the last is where
        // the next text begins.
        assertEquals(MainCanvas.textOffsets[text], GameEngine.textBuffer[0]);
        assertEquals(MainCanvas.textOffsets[text + 1], GameEngine.textBuffer[GameEngine.textBuffer.length - 1]);
        assertTrue(GameEngine.textBuffer.length > 16); // more lines than the screen holds
        assertEquals(0, GameEngine.scrollOffset);
        Phone.hold(Phone.DOWN, () -> GameEngine.scrollOffset >= 3);
        Phone.hold(Phone.UP, () -> GameEngine.scrollOffset == 0);
        Phone.hold(Phone.UP, () -> true);
        Phone.sleep(50);
        assertEquals(0, GameEngine.scrollOffset);
        Phone.press(Phone.BACK, 2);
    }

    @Test
    public void helpAndAboutWrapTheirTextsAndScroll() {
        Phone.start();
        Phone.openMenuEntry(4, 5);
        scrollsAndGoesBack(12);
        Phone.openMenuEntry(5, 6);
        scrollsAndGoesBack(11);
    }
}
