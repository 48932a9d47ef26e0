import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet once per JVM on MicroEmulator's headless phone and sends it the key
 * codes the phone sends. The tests read the game's statics, which the system class loader shares.
 */
final class Phone {
    /**
     * Negative codes for the soft and direction keys; digits arrive as their characters, 48 to 57.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, FIRE = -6, BACK = -7;

    /**
     * Tests share one JVM and one MIDlet, so it starts only once.
     */
    private static boolean started;

    static synchronized void start() {
        if (started)
            return;
        started = true;
        // The emulator gets its own thread; --usesystemclassloader makes the game's statics the
        // ones the tests read.
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"})).start();
        // Ready once the main menu (2) shows and no screen change is pending (-100).
        waitFor(() -> GameEngine.gameState == 2 && GameEngine.pendingState == -100, 30000);
    }

    static void waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // The message names the screen and sub-state the game stopped on.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; gameState " + GameEngine.gameState + ", subState " + GameEngine.subState);
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds the key down until the game has done what the test waits for, then lets it go. */
    static void hold(int key, BooleanSupplier until) {
        MainCanvas.instance.keyPressed(key);
        try {
            waitFor(until, 10000);
        } finally {
            // Released even after a timeout, so no key stays down into the next test.
            MainCanvas.instance.keyReleased(key);
        }
    }

    /** A key whose action a screen takes from pendingAction: held until the screen consumed it. */
    static void tap(int key) {
        // A screen clears pendingAction once it takes the key; the pause lets it finish before the
        // next key.
        hold(key, () -> GameEngine.pendingAction == 0);
        sleep(30);
    }

    /** Fire, back or select, then waits until the screen it opens is the one shown. */
    static void press(int key, int screen) {
        // Sent without holding; the wait is for the new screen with no change pending.
        MainCanvas.instance.keyPressed(key);
        MainCanvas.instance.keyReleased(key);
        waitFor(() -> GameEngine.gameState == screen && GameEngine.pendingState == -100, 10000);
        sleep(30);
    }

    /** Turns the main menu's carousel to the entry (0 Continue ... 6 Exit) and fires. */
    static void openMenuEntry(int entry, int screen) {
        sleep(50);
        // Only Right: the carousel wraps, so every entry is reached.
        while (GameEngine.menuOffset + GameEngine.menuIndex != entry) {
            int before = GameEngine.menuIndex;
            hold(RIGHT, () -> GameEngine.menuIndex != before);
            waitFor(() -> GameEngine.prevMenuIndex == GameEngine.menuIndex, 5000);
        }
        press(FIRE, screen);
    }
}
