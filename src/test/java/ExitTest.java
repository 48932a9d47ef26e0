/*
 * Turns the main menu to Exit, entry 6, and waits until the MIDlet's state becomes -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() {
        Phone.start();
        Phone.openMenuEntry(6, 2);
        Phone.waitFor(() -> MainMidlet.state == -1, 5000);
    }
}
