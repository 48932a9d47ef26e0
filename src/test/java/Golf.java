import static org.junit.Assert.*;

/** Plays the game through the phone's keys, as a player watching the screen would. */
final class Golf {
    /** The name grid's glyph for a letter, as text 13 lays them out: A-Z first. */
    static byte glyph(char c) {
        // Indexes from A, so only upper-case letters give a glyph.
        return MainCanvas.textData[MainCanvas.textOffsets[13] + c - 'A'];
    }

    /** From the main menu: New game, mode 0, difficulty, the players' names; ends at level 1's intro. */
    static void newTournament(int difficulty, String... names) {
        // Precondition: the menu stands on New game, as right after start with no save; Fire opens
        // screen 10.
        Phone.press(Phone.FIRE, 10);
        while (GameEngine.menuMode != 0)
            Phone.tap(Phone.UP);
        // Mode 0 is the tournament; Fire opens the difficulty (14).
        Phone.press(Phone.FIRE, 14);
        while (GameEngine.menuSelections[2] != difficulty)
            Phone.tap(Phone.DOWN);
        // Then the player count (8).
        Phone.press(Phone.FIRE, 8);
        // Right adds and Left removes players until the count matches the names.
        while (GameEngine.slotCount < names.length)
            Phone.tap(Phone.RIGHT);
        while (GameEngine.slotCount > names.length)
            Phone.tap(Phone.LEFT);
        // Name entry is screen 7.
        Phone.press(Phone.FIRE, 7);
        for (int i = 0; i < names.length; i++) {
            // Cells count from A at 0.
            for (char c : names[i].toCharArray())
                typeCell(c - 'A');
            // Back ends a name: the next player's name (7), or after the last, level 1's intro
            // (3).
            Phone.press(Phone.BACK, i + 1 < names.length ? 7 : 3);
        }
    }

    /** Moves the name grid's cursor to the cell and fires. */
    static void typeCell(int cell) {
        // The grid is 7 wide: cell 9 is row 1, column 2. Only Down and Right are pressed, so a
        // cell above or left of the cursor is reached only if it wraps.
        while (GameEngine.cursorY != cell / 7)
            Phone.tap(Phone.DOWN);
        while (GameEngine.cursorX != cell % 7)
            Phone.tap(Phone.RIGHT);
        // Fire straight away: the screen stays on 7, so there is nothing to wait for.
        MainCanvas.instance.keyPressed(Phone.FIRE);
        MainCanvas.instance.keyReleased(Phone.FIRE);
    }

    /** Turns the aim to the heading, as close as the ball type's coarse and fine steps reach. */
    static void aim(int heading) {
        // Type 0 turns in fine steps of 1, type 1 in steps of 3.
        int fine = GameEngine.ballType * 2 + 1;
        // At most 60 corrections; the assert below reports a heading that was not reached.
        for (int i = 0; i < 60 && Math.abs(heading - GameEngine.ballAngle) >= fine; i++) {
            int diff = heading - GameEngine.ballAngle;
            // Eight fine steps or more off, Up and Down turn coarsely until close or moving away;
            // nearer, Left and Right turn until within one fine step short of the heading or past
            // it, e.g. heading 90, step 1: once the angle passes 89.
            if (Math.abs(diff) >= 8 * fine)
                Phone.hold(diff > 0 ? Phone.DOWN : Phone.UP, () -> Math.abs(heading - GameEngine.ballAngle) < 8 * fine || Math.abs(heading - GameEngine.ballAngle) > Math.abs(diff));
            else
                Phone.hold(diff > 0 ? Phone.RIGHT : Phone.LEFT, () -> (GameEngine.ballAngle - heading) * diff > -fine * Math.abs(diff));
            // Lets the last turn settle before the angle is read again.
            Phone.sleep(20);
        }
        assertTrue(GameEngine.ballAngle + " for " + heading, Math.abs(heading - GameEngine.ballAngle) < fine);
    }

    /** Holds select until the power reaches at least power, then releases: one shot. */
    static void shoot(int power) {
        // Select starts the charge (subState 1); the shot leaves on release once the speed reaches
        // power.
        Phone.hold(Phone.SELECT, () -> GameEngine.subState == 1 && GameEngine.ballSpeed >= power);
    }

    /** Waits until the ball lies still, or the turn or the level has ended. */
    static void waitForStop() {
        // subState 0 is aiming again, 4 the next player's intro; gameState leaves 3 when the level
        // ends.
        Phone.waitFor(() -> GameEngine.gameState != 3 || GameEngine.subState == 0 || GameEngine.subState == 4, 30000);
        Phone.sleep(50);
    }

    static int headingToHole() {
        // +12 turns the hole's tile corner into its centre: tile (4, 2) at (96, 48) gives (108,
        // 60).
        double dx = GameEngine.holeX + 12 - GameEngine.ballX, dy = GameEngine.holeY + 12 - GameEngine.ballY;
        // atan2 gives -180..180 with y down; +360 and % 360 map it to 0..359, e.g. -90 becomes
        // 270.
        return ((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))) + 360) % 360;
    }

    /** The power whose roll, slowed by 2 a frame at this speed, covers the distance. */
    static int powerFor(double distance) {
        // Each frame moves speed / 5 and then slows by 2; below 10 it stops. E.g. v 16: 14/5 +
        // 12/5 + 10/5 = 6.
        for (int v = 12; ; v++) {
            int travel = 0;
            for (int s = v - 2; s >= 10; s -= 2)
                travel += s / 5;
            if (travel >= distance)
                return v;
        }
    }

    /** Fire at the intro: the player aims. */
    static void leaveIntro() {
        // Fire stays on screen 3; the wait is for aiming.
        Phone.press(Phone.FIRE, 3);
        Phone.waitFor(() -> GameEngine.subState == 0, 5000);
    }

    /** One shot of the power, downward, away from the hole; waits until the ball lies still. */
    static void shootAway(int power) {
        // 90 points down the screen.
        aim(90);
        shoot(power);
        waitForStop();
    }

    /** From the intro of the current player: aims at the hole and shoots until the turn ends. */
    static int holeOut() {
        leaveIntro();
        return playToHole();
    }

    /** While aiming: aims at the hole and shoots until the turn ends; returns the shots. */
    static int playToHole() {
        // Stops when the turn passes on, the level changes or aiming ends, such as the ball going
        // in.
        int slot = GameEngine.currentSlot, level = GameEngine.levelIndex, shots = 0;
        while (GameEngine.gameState == 3 && GameEngine.currentSlot == slot && GameEngine.levelIndex == level && GameEngine.subState == 0) {
            // Straight-line power; walls in the way only cost more shots.
            double distance = Math.hypot(GameEngine.holeX + 12 - GameEngine.ballX, GameEngine.holeY + 12 - GameEngine.ballY);
            aim(headingToHole());
            shoot(powerFor(distance));
            shots++;
            waitForStop();
        }
        return shots;
    }
}
