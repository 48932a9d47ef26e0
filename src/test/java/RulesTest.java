/*
 * Calls GameEngine's private rules by reflection, on static state that each test sets itself. The
 * rules cover wall and diagonal reflection, the map edge, the hole's capture, friction and the
 * shot limit, plus the sine and cosine tables scaled by 10000. Every test starts from the rolling
 * state that reset writes.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the play rests on, called in GameEngine while the MIDlet is paused on level 1, so
 * that no frame runs beside the test. The course: walls round a 9 x 9 map, the hole at tile
 * (4, 2), centre (108, 60).
 */
public class RulesTest {
    @BeforeClass
    public static void pauseOnLevelOne() {
        Phone.start();
        Golf.newTournament(1, "A");
        MainCanvas.instance.hideNotify();
        assertEquals(3, MainMidlet.state);
        Phone.sleep(200);
    }

    /**
     * Invokes the first declared method with this name, whatever its parameters, so an overloaded
     * name would reach whichever overload is listed first.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : GameEngine.class.getDeclaredMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * Sets the current and previous positions alike, the heading and the speed, and puts
     * currentTile back to 0.
     */
    private static void ball(int x, int y, int angle, int speed) {
        GameEngine.ballX = GameEngine.prevBallX = (short) x;
        GameEngine.ballY = GameEngine.prevBallY = (short) y;
        GameEngine.ballAngle = (short) angle;
        GameEngine.ballSpeed = speed;
        GameEngine.currentTile = 0;
    }

    @Before
    public void reset() {
        GameEngine.pendingState = -100;
        GameEngine.gameState = 3;
        GameEngine.subState = 2;
        GameEngine.isMoving = true;
        GameEngine.ballInAir = false;
        GameEngine.lastTile = -1;
        GameEngine.deferredDiagonal = 0;
        GameEngine.deferredDiagonalAngle = 0;
        GameEngine.currentSlot = 0;
        GameEngine.slotMoves = new byte[5];
        GameEngine.slotInPlay = new boolean[] {true, true, true, true, true};
        GameEngine.playMode = 0;
    }

    @Test
    public void cosAndSinFollowTheCircleInEveryQuadrant() {
        for (int a = 0; a <= 360; a++) {
            double r = Math.toRadians(a);
            // With the scaling of 10000, cos 60 should be about 5000; a difference of 1 is
            // allowed.
            assertEquals("cos " + a, 10000 * Math.cos(r), MainCanvas.cosDegrees(a), 1.0);
            assertEquals("sin " + a, 10000 * Math.sin(r), MainCanvas.sinDegrees(a), 1.0);
        }
    }

    @Test
    public void wallsMirrorTheHeading() throws Exception {
        ball(30, 108, 200, 60); // the left wall, type 2: about 90
        // True means the wall stopped the step. Mirrored about 90, heading 200 gives 180 - 200 =
        // -20, which is 340.
        assertEquals(true, call("moveBall", 30, 108, 200, true));
        assertEquals(340, GameEngine.ballAngle);
        assertEquals(58, GameEngine.ballSpeed); // a hit costs 2
        ball(108, 28, 300, 60); // the top wall, type 3: about 0
        assertEquals(true, call("moveBall", 108, 28, 300, true));
        assertEquals(60, GameEngine.ballAngle);
        ball(108, 108, 200, 60); // grass stops nothing
        assertEquals(false, call("moveBall", 108, 108, 200, true));
        assertEquals(200, GameEngine.ballAngle);
        GameEngine.ballAngle = 270; // a side wall is passed along it
        // Heading 270 runs along the wall, and -1 means no reflection.
        assertEquals(-1, call("checkSideWall", 2, 20, 100, 270));
    }

    @Test
    public void diagonalsReflectOncePastTheirLine() throws Exception {
        ball(40, 40, 0, 60); // the tile at 48..72: its line is 20 units off
        // Still short of the diagonal's line, the call returns -1 and keeps tile 4 as deferred, to
        // reflect once the ball crosses.
        assertEquals(-1, call("checkSideWall", 4, 50, 50, 10));
        assertEquals(4, GameEngine.deferredDiagonal);
        ball(45, 60, 0, 60);
        // Past the line, the deferred tile turns heading 0 into 135 and is cleared.
        assertEquals(135, call("checkSideWall", 4, 50, 50, 10));
        assertEquals(0, GameEngine.deferredDiagonal);
        ball(55, 40, 90, 60);
        assertEquals(45, call("checkSideWall", 5, 50, 50, 10));
        assertEquals(135, call("checkSideWall", 32, 50, 50, 10));
        assertEquals(45, call("checkSideWall", 33, 50, 50, 10));
        // a block reflects by where the ball meets it: a face, or near a corner
        ball(60, 40, 90, 60);
        // At x 60 the ball meets a face and heading 90 becomes 0. At x 49, just inside the tile
        // that starts at 48, it counts as a corner and gives 135.
        assertEquals((short) 0, call("reflectAngle", 60, 50, 0));
        ball(49, 40, 90, 60);
        assertEquals((short) 135, call("reflectAngle", 49, 50, 0));
    }

    @Test
    public void theMapEdgeMirrorsTheBall() throws Exception {
        int maxX = MainCanvas.maxScrollX + 166, maxY = MainCanvas.maxScrollY + 182;
        ball(100, maxY + 3, 45, 60);
        call("clampToBounds");
        assertEquals(315, GameEngine.ballAngle);
        // Below the bottom edge, heading 45 mirrors to 360 - 45 = 315 and the ball is put back 10
        // inside the edge.
        assertEquals(maxY - 10, GameEngine.ballY);
        ball(maxX + 1, 100, 30, 60);
        call("clampToBounds");
        assertEquals(150, GameEngine.ballAngle);
        ball(5, 100, 200, 60);
        call("clampToBounds");
        assertEquals(340, GameEngine.ballAngle);
        assertEquals(10, GameEngine.ballX);
        ball(100, 4, 300, 60);
        call("clampToBounds");
        assertEquals(60, GameEngine.ballAngle);
    }

    @Test
    public void theHoleTakesOnlyASlowBall() throws Exception {
        ball(108, 75, 270, 40); // too fast: only turned a degree
        call("moveBall", 108, 75, 270, true);
        assertEquals(271, GameEngine.ballAngle);
        assertEquals(2, GameEngine.subState);
        ball(108, 75, 270, 20); // slow but off centre: glides to the centre
        call("moveBall", 108, 75, 270, true);
        assertEquals(3, GameEngine.subState);
        assertEquals(108, GameEngine.moveTargetX);
        assertEquals(60, GameEngine.moveTargetY);
        GameEngine.subState = 2;
        GameEngine.slotMoves[0] = 2;
        ball(108, 62, 270, 20); // slow and at the centre: in
        call("moveBall", 108, 62, 270, true);
        // Taken by the hole, the ball ends at speed 10. With no other slot to play, the results
        // are queued.
        assertEquals(10, GameEngine.ballSpeed);
        assertEquals(4, GameEngine.pendingState); // the only player is done: results
    }

    @Test
    public void frictionSlowsTheBallUntilItStops() throws Exception {
        ball(150, 108, 180, 110);
        call("updateGame");
        // 110 loses 4 to become 106, and the ball then moves 106 / 5 = 21 units along heading 180,
        // from x 150 to 129.
        assertEquals(106, GameEngine.ballSpeed); // 4 a frame above 105
        assertEquals(150 - 106 / 5, GameEngine.ballX);
        ball(150, 108, 180, 100);
        call("updateGame");
        assertEquals(98, GameEngine.ballSpeed); // 2 at or below
        ball(150, 108, 180, 11);
        call("updateGame");
        // At 11, a step of 2 ends at 10 rather than 9, the ball stops, and aiming resumes.
        assertEquals(10, GameEngine.ballSpeed);
        assertFalse(GameEngine.isMoving);
        assertEquals(0, GameEngine.subState);

        byte frame = MainCanvas.tileMap[6][4];
        // With 24-unit tiles, the ball at (150, 108) lies on column 6, row 4. The finally block
        // restores the tile so later tests see the real course.
        MainCanvas.tileMap[6][4] = 15; // a slope keeps a slow ball rolling
        try {
            GameEngine.subState = 2;
            GameEngine.isMoving = true;
            ball(150, 108, 180, 11);
            call("updateGame");
            assertTrue(GameEngine.isMoving);
            assertEquals(2, GameEngine.subState);
        } finally {
            MainCanvas.tileMap[6][4] = frame;
        }
    }

    @Test
    public void reachingTheLimitPutsThePlayerOut() throws Exception {
        GameEngine.isMoving = false;
        GameEngine.subState = 0;
        ball(108, 156, 270, 10);
        // One move short of the limit, the player stays in and nothing is queued. At the limit,
        // the stop adds a move, puts the only player out and queues the results.
        GameEngine.slotMoves[0] = (byte) (GameEngine.levelLimits[0] - 1);
        call("updateGame");
        assertTrue(GameEngine.slotInPlay[0]);
        assertEquals(-100, GameEngine.pendingState);
        GameEngine.slotMoves[0] = (byte) GameEngine.levelLimits[0];
        call("updateGame");
        assertEquals(GameEngine.levelLimits[0] + 1, GameEngine.slotMoves[0]);
        assertFalse(GameEngine.slotInPlay[0]);
        assertEquals(4, GameEngine.pendingState);
    }
}
