/*
 * Turns the main menu's carousel with no saved game, where it offers entries 1 to 6 and wraps. It
 * then starts a tournament and backs out to save it, and checks that the carousel now starts at
 * Continue and wraps over all seven entries.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    /**
     * Holds the key until the selection moves, then waits until prevMenuIndex catches up, which
     * the tests take as the turn having finished.
     */
    private static void turn(int key) {
        int before = GameEngine.menuIndex;
        Phone.hold(key, () -> GameEngine.menuIndex != before);
        Phone.waitFor(() -> GameEngine.prevMenuIndex == GameEngine.menuIndex, 5000);
    }

    @Test
    public void theCarouselCyclesAndOffersContinueOnlyWithASavedGame() {
        Phone.start();
        assertEquals(1, GameEngine.menuOffset); // no saved game: New game first
        assertEquals(0, GameEngine.menuIndex);
        turn(Phone.LEFT);
        assertEquals(6, GameEngine.menuOffset + GameEngine.menuIndex); // Exit
        turn(Phone.RIGHT);
        for (int entry = 2; entry <= 6; entry++) {
            turn(Phone.RIGHT);
            assertEquals(entry, GameEngine.menuOffset + GameEngine.menuIndex);
        }
        turn(Phone.RIGHT);
        assertEquals(1, GameEngine.menuOffset + GameEngine.menuIndex);

        Golf.newTournament(1, "A");
        Phone.press(Phone.BACK, 2);
        Phone.sleep(50);
        assertEquals(0, GameEngine.menuOffset); // Continue first, 7 entries
        for (int entry = 1; entry <= 6; entry++)
            turn(Phone.RIGHT);
        assertEquals(6, GameEngine.menuOffset + GameEngine.menuIndex);
        turn(Phone.RIGHT);
        assertEquals(0, GameEngine.menuOffset + GameEngine.menuIndex);
    }
}
