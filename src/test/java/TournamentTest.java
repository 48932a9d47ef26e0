/*
 * Drives a new tournament from the main menu through mode, difficulty, player count and name
 * entry. It then checks both names and that level one opened for the first player with no moves
 * yet. In the name grid, cells 0, 2 and 3 type A, C and D, and cell 34 deletes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TournamentTest {
    @Test
    public void newTournamentTakesModeDifficultyPlayersAndNamesThenOpensLevelOne() {
        Phone.start();
        Phone.press(Phone.FIRE, 10);
        Phone.press(Phone.FIRE, 14);
        Phone.tap(Phone.DOWN);
        assertEquals(2, GameEngine.menuSelections[2]);
        Phone.press(Phone.FIRE, 8);
        assertEquals(0, GameEngine.playMode);
        assertEquals(2, GameEngine.difficulty);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.LEFT);
        // Two rights and one left must leave the count at two players.
        assertEquals(2, GameEngine.slotCount);
        Phone.press(Phone.FIRE, 7);

        Golf.typeCell(0);
        Golf.typeCell(1);
        Golf.typeCell(34); // the grid's last cell deletes
        Golf.typeCell(2);
        Phone.press(Phone.BACK, 7);
        assertEquals(1, GameEngine.currentSlot);
        Golf.typeCell(0);
        Golf.typeCell(2);
        Phone.press(Phone.BACK, 15); // the first player's name
        Phone.press(Phone.FIRE, 7);
        // Forward again to the second name, deleting its C and typing D turns AC into AD, which
        // the check below expects.
        Golf.typeCell(34);
        Golf.typeCell(3);
        Phone.press(Phone.BACK, 3);

        assertArrayEquals(new byte[] {Golf.glyph('A'), Golf.glyph('C')}, GameEngine.slotNames[0]);
        assertArrayEquals(new byte[] {Golf.glyph('A'), Golf.glyph('D')}, GameEngine.slotNames[1]);
        assertEquals(0, GameEngine.levelIndex);
        assertEquals(0, GameEngine.currentSlot);
        assertEquals(4, GameEngine.subState);
        assertEquals(0, GameEngine.slotMoves[0]);
    }
}
