/*
 * Starts the phone and checks that the splash and loading phases end on the main menu with the
 * fonts, tile types, offscreen buffer, character metrics and every sound clip loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashAndLoadingEndOnTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(5, MainMidlet.state);
        assertEquals(2, GameEngine.gameState);
        assertTrue(GameEngine.loadProgress >= 6);
        assertFalse(GameEngine.loadingActive);
        assertTrue(MainCanvas.textOffsets.length >= 58);
        for (int i = 0; i < 3; i++)
            assertNotNull("font " + i, MainCanvas.fontImages[i]);
        assertEquals(34, MainCanvas.tileTypes.length);
        assertNotNull(MainCanvas.offscreen);
        assertTrue(MainCanvas.charMetrics.length >= 40 * 4);
        assertTrue(MainCanvas.charGlyphStart.length >= 2);
        // The clips array is private to Feedback, so reflection reads it; a null entry would mean
        // that clip never opened.
        java.lang.reflect.Field clips = Feedback.class.getDeclaredField("clips");
        clips.setAccessible(true);
        for (Object clip : (Object[]) clips.get(null))
            assertNotNull(clip);
    }
}
