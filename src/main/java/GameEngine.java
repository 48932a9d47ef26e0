/*
 * Runs a top-down golf game whose whole state lives in static fields: each frame calls paint,
 * which runs updateGame and then drawFrame, and drawFrame picks a screen routine by gameState. Key
 * handlers mostly store an action in pendingAction or a target screen in pendingState.
 * applyPendingState performs that switch, with its loading, at the start of the next update; a few
 * handlers set gameState directly. In play, updateGame slows the ball, splits its step into
 * sub-steps and calls moveBall, which probes the tile ahead through checkSideWall, steer and
 * bounceAt and mirrors the heading about the wall angle they return. Up to five slots take turns
 * per level, slots from slotCount upward get random scores in advanceLevel, and each shot is
 * appended to ballPath so a best run can be kept in savedPath and replayed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements SpriteIds
{
    /**
     * Set to request a full repaint of the current screen. The drawing routines clear it once
     * everything is drawn, and applyPendingState sets it on every screen change.
     */
    public static boolean needRedraw = true;
    /**
     * Values 0 to 2, copied from menuSelections[2]. Higher values narrow the entry angle and raise
     * the minimum speed in bounceAt, raise the rough-tile penalty in steer, and lower the bound
     * passed to randomInt for computer scores (5 - difficulty). It is also stored in ballPath[1],
     * so a replay runs under the same rules.
     */
    public static byte difficulty = 1;
    /**
     * Clip area covering the whole 176 by 220 screen, passed to most drawing calls; fullScreenRect
     * holds the same numbers and is used for the splash image.
     */
    public static final int[] screenBounds = new int[] {0, 0, 176, 220};
    public static final int[] fullScreenRect = new int[] {0, 0, 176, 220};
    public static byte levelIndex = 0;
    /**
     * Base move count per level, indexed by levelIndex. Points are 100 * cost / moves, so level 0
     * (cost 5) finished in 4 moves gives 125 and in 5 moves gives 100. Computer slots score around
     * this value, and the HUD shows it next to the move count.
     */
    public static final byte[] levelCosts = new byte[] {5, 5, 5, 5, 4, 5, 6, 4, 5, 8, 5, 4, 6, 5, 5};
    /**
     * Move limit per level. A slot whose move count goes above it is eliminated for the rest of
     * the game. When a stopped ball has used up the limit, the slot is charged limit + 1 and the
     * turn passes on.
     */
    public static final short[] levelLimits = new short[] {10, 10, 9, 9, 9, 9, 13, 8, 8, 11, 8, 5, 9, 7, 8};
    /**
     * Current screen, read by drawFrame, handleFireAction and handleBackAction: 0 and 1 loading, 2
     * main menu, 3 play, 4 results, 5 help, 6 about, 7 name entry, 8 player count, 9 ball type, 10
     * game mode, 11 level choice, 12 settings, 13 records, 14 difficulty, 15 the message shown
     * after a duplicate name.
     */
    public static short gameState = 0;
    /**
     * Phase inside play: 0 aiming, 1 charging power, 2 rolling, 3 sliding to a target set by
     * beginMoveTo, 4 waiting at the start of a level (set by loadLevel) until fire is pressed.
     */
    public static short subState = 0;
    /**
     * Set by the 0 key while aiming. updateGame treats it like dragging, so the camera code runs
     * until the 2-second hold timer ends it.
     */
    public static boolean cameraOnHole = false;
    /**
     * loadingActive shows the progress bar on loading screen 1. loadProgress selects the step
     * loadStep performs; the bar grows 26 units per step, and drawLoading leaves the loading
     * screens once it reaches 6.
     */
    public static boolean loadingActive = false;
    public static int loadProgress = -1;
    /**
     * Last mapped key action that was not handled at once, read by the current screen. In the
     * screens here 1 and 6 move up and down through lists, 2 and 5 move left and right, and while
     * aiming they turn the heading by large or small steps.
     */
    public static int pendingAction = 0;
    public static boolean exitRequested = false;
    /**
     * Shot record of the current turn: [0] number of shots, [1] difficulty, then one triple of
     * ball type, speed and angle per shot, so it holds 2 + 3 * shots entries. During a replay it
     * is read back instead of written.
     */
    public static short[] ballPath;
    /**
     * One flag per slot. advanceLevel clears it when the slot goes over a level's move limit; a
     * cleared slot is skipped and charged limit + 1 on later levels.
     */
    public static boolean[] slotInPlay = new boolean[5];
    /**
     * True while a game restored from the save record has not started moving yet. Fire at the
     * start prompt then resumes rolling instead of starting to aim.
     */
    public static boolean resumingGame = false;
    /**
     * Ball position in map units. prevBallX and prevBallY hold the position before the latest
     * sub-step: moveBall backs off toward them after a hit, and the ball sprite and shadow are
     * drawn at them.
     */
    public static short ballX = 50;
    public static short ballY = 70;
    public static short prevBallX = 50;
    public static short prevBallY = 70;
    /**
     * Top-left corner of the hole tile; moveBall adds half a tile to get the center the ball must
     * reach.
     */
    public static short holeX = 20;
    public static short holeY = 20;
    /**
     * Speed cap for the current ball type: 100, 115 or 130 for types 0, 1 and 2. Power charging
     * tops out here, and many tile rules use maxSpeed / 2 as a second cap.
     */
    private static int maxSpeed = 150;
    /**
     * Read only by pickBallSprite, where maxPower / 4 (37) separates slow from fast rolling
     * animation.
     */
    private static int maxPower = 150;
    /**
     * Current speed. 10 is the floor: below it a ball off a slope stops, and power charging
     * bounces back up from it.
     */
    public static int ballSpeed = 10;
    /**
     * Heading in degrees, turned into a step through MainCanvas.cosDegrees and sinDegrees. Aiming
     * keeps it between 0 and 360, and reflections pass it through normalizeAngle.
     */
    public static short ballAngle = 225;
    /**
     * Target of a subState 3 slide, plus the phase, speed and heading to restore when it ends.
     * beginMoveTo fills them and updateGame restores them on arrival.
     */
    public static short moveTargetX = 0;
    public static short moveTargetY = 0;
    public static short savedSubState = 0;
    public static int savedSpeed = 0;
    public static short savedAngle = 0;
    /**
     * Per-frame movement split over sub-steps. The accumulators carry the remainder of each
     * division, so the sub-steps add up to the whole step.
     */
    public static int stepDx = 0;
    public static int stepDy = 0;
    public static int stepAccumX = 0;
    public static int stepAccumY = 0;
    /**
     * Tile type that last changed the ball in the current sub-step, or -1. moveBall skips any
     * probe that lands on the same type, so one tile kind acts once per sub-step even though five
     * probe directions are tried.
     */
    public static int lastTile = -1;
    /**
     * Frames in a row in which the rolling ball ended where it started. Above 20 the speed drops
     * to 10, so friction stops the ball on the next frame unless it lies on a slope.
     */
    public static int stuckCounter = 0;
    /**
     * Probe counter for tile 26; every 25 committed probes on that tile add 4 to the speed.
     */
    public static int bounceTimer = 0;
    /**
     * directionFlip flips when toggleDirection sees a key different from lastKey. markKey also
     * writes lastKey, so passing a channel or corner tile changes which key counts as new.
     */
    private static boolean directionFlip = false;
    private static int lastKey = -1;
    /**
     * Distances of the ball from the probed tile's center, recomputed on every bounceAt call.
     * horizontalCloser and verticalCloser are both true when the two distances are equal.
     */
    public static int distX;
    public static int distY;
    public static boolean horizontalCloser;
    public static boolean verticalCloser;
    /**
     * deferredDiagonal is a diagonal wall tile awaiting reflection; deferredDiagonalAngle is the
     * probe angle that recorded it.
     */
    public static int deferredDiagonal = 0;
    public static int deferredDiagonalAngle = 0;
    /**
     * Set by steer when a slope changed speed or heading, and reset at each sub-step, so slopes
     * act at most once per sub-step.
     */
    private static boolean ballMoved = false;
    private static boolean pathClear = true;
    /**
     * Tile type under the ball at the start of the sub-step. While it is one of walkableTiles,
     * moveBall skips checkSideWall, and tiles 7 and 8 in bounceAt guide the ball instead of
     * blocking it.
     */
    public static int currentTile = -1;
    /**
     * slopeTiles keep a slow ball rolling. While the ball stands on one of walkableTiles, side
     * walls do not apply.
     */
    public static final byte[] slopeTiles = new byte[] {15, 16, 17, 18, 21, 22, 23, 24};
    public static final byte[] walkableTiles = new byte[] {7, 8, 9, 10, 11, 12, 13, 14, 19, 20};
    /**
     * Stored best runs: [0] is the number of levels stored, then one block per level in level
     * order, each laid out like ballPath with savedPath[offset] * 3 + 2 entries. A level's record
     * is found by walking the blocks by that length.
     */
    public static short[] savedPath = new short[1];
    /**
     * Name of the slot that set each level's record, shown during that level's replay.
     */
    public static byte[][] recordNames = new byte[15][0];
    /**
     * True while the ball is rolling under friction. loadLevel clears it, and the move-limit check
     * in updateGame runs only while it is false.
     */
    public static boolean isMoving = true;
    /**
     * Camera pan state. dragDx and dragDy are the pan per frame set by the number keys.
     * holdStartTime is 0 while panning; it is set when the key is released or when the camera
     * stops changing, and 2 seconds later updateGame ends the pan.
     */
    public static boolean dragging = false;
    public static int dragDx = 0;
    public static int dragDy = 0;
    public static long holdStartTime = 0L;
    /**
     * Direction of the power meter: +1 while rising, -1 while falling.
     */
    public static int speedDir = 1;
    /**
     * Highlighted row on the settings screen, and the chosen game mode: 0 leads to the player
     * count screen, 1 to the level choice.
     */
    public static byte settingsCursor = 0;
    public static byte menuMode = 0;
    /**
     * Number of levels offered in the level choice list: the stored record count + 1, at most 15.
     */
    public static int unlockedLevels = 1;
    /**
     * Time the current loading screen was first drawn; each loading screen waits at least 3
     * seconds from it.
     */
    public static long lastFrameTime = 0L;
    /**
     * Ball type 0 to 2. It selects maxSpeed, the turn step while aiming, the power charge rate and
     * the HUD sprite 11 + ballType.
     */
    public static short ballType = 0;
    /**
     * Requests a redraw of the HUD counters; drawHud sets it whenever it draws a full frame.
     */
    public static boolean needsTextRedraw = true;
    /**
     * 0 for a multi-level game that advances, saves and keeps records; 1 for a single chosen level
     * with a 99-move cap and hint text.
     */
    public static byte playMode = 0;
    /**
     * Line layout from MainCanvas.wrapText for the text on the help, about, message and hint
     * screens; scrollOffset is the first line shown.
     */
    public static short[] textBuffer = null;
    public static short scrollOffset = 0;
    /**
     * Index of the slot whose turn it is.
     */
    public static int currentSlot = 0;
    /**
     * Number of human slots, 1 to 5. Slots from slotCount up to 4 are scored by advanceLevel
     * without being played.
     */
    public static int slotCount = 1;
    /**
     * Moves of each slot on the current level, and running point totals. startNewGame sizes both
     * to 5 entries; the level choice sizes them to 1.
     */
    public static byte[] slotMoves = new byte[1];
    public static short[] slotScores = new short[1];
    /**
     * Set by drawResults when a human slot earned points; it decides whether the game goes on to
     * the next level.
     */
    public static boolean humanScored = false;
    /**
     * Name of each human slot as glyph bytes, at most 5 long, entered on the name screen.
     */
    public static byte[][] slotNames = new byte[slotCount][];
    /**
     * Name-entry grid cursor (column 0 to 6, row) and its previous position, whose frame
     * drawNameEntry erases.
     */
    public static int prevCursorX = 0;
    public static int prevCursorY = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * Caret blink counter: the caret is drawn bright while the counter is below 5, and the counter
     * resets after passing 10, so one cycle lasts 11 frames.
     */
    public static int blinkTimer = 0;
    /**
     * Item tables in the drawSelectList layout. settingsItemIds has 2 items with 2 values each,
     * text ids 30 and 31, and values 33 and 34 for each. gameModeItemIds and difficultyItemIds
     * list 2 and 3 items with no values.
     */
    public static final short[] settingsItemIds = new short[] {2, 2, 2, 30, 31, 33, 34, 33, 34};
    /**
     * Chosen value per setting: [0] sound and [1] vibration, where value 0 turns the feature on,
     * and [2] the difficulty.
     */
    public static byte[] menuSelections = new byte[] {0, 0, 1};
    public static final short[] gameModeItemIds = new short[] {2, 0, 0, 28, 29};
    public static final short[] difficultyItemIds = new short[] {3, 0, 0, 0, 35, 36, 37};
    /**
     * True while a stored record is being replayed. The list drawing also sets it when the
     * highlighted row shows a number, which tells fire on the records screen that a replay exists.
     */
    public static boolean replayMode = false;
    /**
     * Records list table: 15 items, 1 value each, text id 7 for every item, then one value per
     * level at index 31 + level. Each value starts as text id 34, and advanceLevel overwrites it
     * with the best move count; since counts stay below 20 they are drawn as numbers. Example: a
     * 6-move record on level 3 stores 6 at index 34.
     */
    public static final short[] levelInfo = new short[] {15, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34};
    /**
     * All zero, so every row of the records list uses its single value entry.
     */
    public static final byte[] levelInfoSelect = new byte[levelInfo[0]];
    public static byte recordsCursor = 0;
    public static byte levelCursor = 0;
    /**
     * airTimer drives the jump animation and the shadow size. ballInAir is set by each shot and
     * cleared, among other places, once speed falls below maxSpeed / 2, when a slope pushes the
     * ball back, and on gate tiles.
     */
    public static int airTimer = 0;
    public static boolean ballInAir = false;
    /**
     * Screen to switch to at the start of the next update, or -100 for none.
     */
    public static byte pendingState = -100;
    /**
     * Forces whole-screen redraws for one frame; drawFrame clears it after drawing.
     */
    public static boolean repaintAll = false;
    /**
     * Main menu ring. With a save, menuOffset is 0 and menuIndex runs 0 to 6, covering entries 0
     * (continue) to 6. Without one, the offset is 1 and the index runs 0 to 5, covering entries 1
     * to 6. The entry number menuIndex + menuOffset also serves as the label's text id.
     */
    public static int menuLength;
    public static int menuOffset;
    public static int menuIndex = 0;
    /**
     * Label shown before the current slide. While it differs from menuIndex the slide animation is
     * running, and new presses are ignored.
     */
    public static int prevMenuIndex;
    /**
     * Slide direction (+1 for the left action, -1 for the right) and the animation frame 1 to 4,
     * or 0 when idle.
     */
    public static int scrollDir;
    public static int scrollStep;
    /**
     * Set in init when a save record exists; it adds the continue entry to the main menu.
     */
    public static boolean savedGameExists = false;

    /**
     * Reads the settings, notes whether a saved game exists, then runs two startup tasks in
     * MainCanvas.
     */
    public static final void init()
    {
        MainCanvas.loadSettings();
        if (MainCanvas.recordExists("G"))
        {
            savedGameExists = true;
        }
        MainCanvas.runTask(-1);
        MainCanvas.runTask(-2);
    }

    /**
     * Performs the loading step chosen by loadProgress: 0 text, 1 three fonts, 2 tile info into
     * frameOffsets, 3 sound clips, 4 the off-screen image and its graphics, 5 the character table.
     * Other values do nothing. A failing step prints its trace and loading goes on.
     */
    public static final void loadStep()
    {
        try
        {
            switch (loadProgress)
            {
                case 0:
                    MainCanvas.loadText(0);
                    break;
                case 1:
                    for (int fontIndex = 0; fontIndex < 3; fontIndex++)
                    {
                        MainCanvas.loadFont(fontIndex);
                    }
                    break;
                case 2:
                    MainCanvas.frameOffsets = MainCanvas.loadTileInfo(0);
                    break;
                case 3:
                    Feedback.loadClips();
                    break;
                case 4:
                    MainCanvas.tilesImage = Image.createImage(MainCanvas.viewWidth, MainCanvas.viewHeight);
                    MainCanvas.offscreen = MainCanvas.tilesImage.getGraphics();
                    break;
                case 5:
                    MainCanvas.loadCharTable();
                    break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Forces a full redraw and clears the stuck counter and the resume flag.
     */
    public static final void resume()
    {
        stuckCounter = 0;
        needRedraw = true;
        resumingGame = false;
    }

    /**
     * Maps the key and handles actions 8 (tap), 120 (fire) and 121 (back) at once. Any other
     * action is stored for the current screen to read on its next update or draw.
     */
    public static final void keyPressed(int keyCode)
    {
        int action = MainCanvas.mapKey(keyCode);
        switch (action)
        {
            case 8:
                handleTapBall();
                break;
            case 120:
                handleFireAction();
                break;
            case 121:
                handleBackAction();
                break;
            default:
                pendingAction = action;
        }

        if (gameState == 3 && subState == 0)
        {
            // Number keys scroll the camera while aiming
            switch (keyCode)
            {
                // Key codes are the characters '1', '3', '7' and '9'. Each sets one pan axis to 8
                // units per frame and clears holdStartTime, so the timeout waits for the key's
                // release.
                case 49:
                    dragDx = -8;
                    dragging = true;
                    holdStartTime = 0L;
                    break;
                case 51:
                    dragDy = -8;
                    dragging = true;
                    holdStartTime = 0L;
                    break;
                case 55:
                    dragDy = 8;
                    dragging = true;
                    holdStartTime = 0L;
                    break;
                case 57:
                    dragDx = 8;
                    dragging = true;
                    holdStartTime = 0L;
            }

            // Key 0 starts the same camera mode as panning, and the same 2-second timer ends it.
            if (keyCode == 48)
            {
                cameraOnHole = true;
            }
        }

    }

    /**
     * Starts a new multi-level game: five-entry score arrays covering human and computer slots, an
     * empty shot record holding only its two header entries, level 0, every slot in play, and the
     * name screen next.
     */
    private static void startNewGame()
    {
        slotNames = new byte[slotCount][];
        slotMoves = new byte[5];
        slotScores = new short[5];
        ballPath = new short[2];
        levelIndex = 0;
        currentSlot = 0;
        pendingState = 7;
        resumingGame = false;
        slotInPlay = new boolean[5];

        for (int i = 0; i < slotInPlay.length; ++i)
        {
            slotInPlay[i] = true;
        }

    }

    /**
     * Fire action, handled according to the current screen.
     */
    private static void handleFireAction()
    {
        switch (gameState)
        {
            case 2:
                // Fire is ignored while a return to the menu is still pending, so one press does
                // not act on a menu that is about to be rebuilt.
                if (pendingState == gameState)
                {
                    return;
                }

                // menuOffset skips the continue entry when no save exists, so entry numbers stay
                // fixed: 0 continue, 1 game mode, 2 records, 3 settings, 4 help, 5 about, 6 exit.
                switch (menuOffset + menuIndex)
                {
                    case 0:
                        playMode = 0;
                        replayMode = false;
                        MainCanvas.loadGame();
                        resumingGame = true;
                        pendingState = 3;
                        break;
                    case 1:
                        pendingState = 10;
                        replayMode = false;
                        break;
                    case 2:
                        MainCanvas.loadTables();
                        pendingState = 13;
                        break;
                    case 3:
                        MainCanvas.loadSettings();
                        pendingState = 12;
                        break;
                    case 4:
                        pendingState = 5;
                        break;
                    case 5:
                        pendingState = 6;
                        break;
                    case 6:
                        exitRequested = true;
                }
                break;
            case 3:
                // During a replay only the start prompt reacts, so the recorded shots cannot be
                // taken over.
                if (replayMode && subState != 4)
                {
                    return;
                }

                // This test runs before the start-prompt branch, which sets subState 0 itself, so
                // the press that ends the prompt does not also open the ball type picker.
                if (subState == 0)
                {
                    pendingState = 9;
                }

                if (subState == 4)
                {
                    // A restored game continues the roll saved with it instead of aiming.
                    if (resumingGame)
                    {
                        resumingGame = false;
                        subState = 2;
                        isMoving = true;
                        stuckCounter = 0;
                    }
                    else
                    {
                        subState = 0;
                        if (playMode == 1)
                        {
                            MainCanvas.initView();
                        }

                        // Timer 15 with ballInAir set makes pickBallSprite show frame 4.
                        // drawBallTrail then counts the timer down while aiming.
                        if (!replayMode)
                        {
                            airTimer = 15;
                            ballInAir = true;
                        }
                    }

                    needRedraw = true;
                }
                break;
            case 4:
                // On the last level fire does nothing; back ends the game there.
                if (levelIndex + 1 == 15)
                {
                    return;
                }

                // Fire continues only after a human scored in a normal game outside a replay; in
                // every other case back must be used.
                if (humanScored && playMode == 0 && !replayMode)
                {
                    if (levelIndex + 1 < 15)
                    {
                        ++levelIndex;
                    }

                    currentSlot = 0;
                    slotMoves = new byte[5];
                    ballPath = new short[2];
                    // If slot 0 was eliminated earlier it is charged limit + 1 at once, and
                    // advanceLevel passes the turn to the next slot in play.
                    if (!slotInPlay[currentSlot])
                    {
                        slotMoves[currentSlot] = (byte)(levelLimits[levelIndex] + 1);
                        advanceLevel();
                    }

                    ballX = -1;
                    ballY = -1;
                    MainCanvas.saveGame();
                    pendingState = 3;
                }
                break;
            case 7:
                needRedraw = true;

                // 7-column grid. The row count (4, or 5 when text 13 has more than 28 characters)
                // must match drawNameEntry. With 5 rows index 34 deletes; any other index appends.
                int idx = cursorX + cursorY * 7;
                // The first key pressed for an empty slot creates the name array, so the length
                // checks below have something to read.
                if (slotNames[currentSlot] == null)
                {
                    slotNames[currentSlot] = new byte[0];
                }

                int extraRow = 0;
                if (MainCanvas.textOffsets[14] - MainCanvas.textOffsets[13] > 28)
                {
                    extraRow = 1;
                }

                // The last cell of the grid deletes a character
                if (idx == 7 * (extraRow + 4) - 1)
                {
                    // Deleting from an empty name does nothing.
                    if (slotNames[currentSlot].length > 0)
                    {
                        slotNames[currentSlot] = MainCanvas.copyBytes(slotNames[currentSlot], slotNames[currentSlot].length - 1);
                    }
                }
                else if (slotNames[currentSlot].length < 5)
                {
                    // Appends the glyph under the cursor: cell idx reads textData[textOffsets[13]
                    // + idx], so column 3 of row 2 gives idx 17. Names stop growing at 5 glyphs.
                    slotNames[currentSlot] = MainCanvas.copyBytes(slotNames[currentSlot], slotNames[currentSlot].length + 1);
                    slotNames[currentSlot][slotNames[currentSlot].length - 1] = MainCanvas.textData[MainCanvas.textOffsets[13] + idx];
                }
                break;
            case 8:
                // Confirming the player count discards any saved game before the new one starts.
                MainCanvas.deleteRecord("G");
                startNewGame();
                break;
            case 9:
                // Returns to play directly rather than through pendingState, so the level is not
                // reloaded. The heading gets a random offset: the difference of two randomInt(15)
                // draws.
                gameState = 3;
                needRedraw = true;
                ballAngle += MainCanvas.randomInt(15) - MainCanvas.randomInt(15);
                break;
            case 10:
                // Game mode confirmed; the difficulty screen opens directly.
                gameState = 14;
                needRedraw = true;
                replayMode = false;
                break;
            case 11:
                // Single-level game on the chosen level, with one human slot and fresh one-entry
                // arrays.
                levelIndex = levelCursor;
                currentSlot = 0;
                slotCount = 1;
                slotMoves = new byte[1];
                slotScores = new short[1];
                slotNames = new byte[1][];
                ballPath = new short[2];
                pendingState = 3;
                break;
            case 12:
                // Fire steps the highlighted setting backwards and wraps, so a 2-value row goes
                // from 1 to 0, then from 0 back to 1.
                if (menuSelections[settingsCursor] > 0)
                {
                    --menuSelections[settingsCursor];
                }
                else
                {
                    menuSelections[settingsCursor] = (byte)(settingsItemIds[1 + settingsCursor] - 1);
                }

                needRedraw = true;
                break;
            case 13:
                // drawSelectList sets replayMode only when the highlighted level shows a
                // recorded move count (below 20).
                if (replayMode)
                {
                    // Skips one stored block per earlier level. A block with 4 shots holds 4 * 3 +
                    // 2 = 14 entries, so after such a first block the second starts at offset 15.
                    int offset = 1;

                    for (int i = 0; i < recordsCursor; ++i)
                    {
                        offset += savedPath[offset] * 3 + 2;
                    }

                    // Copies the selected level's block into ballPath; updateGame then plays its
                    // shots back one by one.
                    ballPath = new short[savedPath[offset] * 3 + 2];
                    System.arraycopy(savedPath, offset, ballPath, 0, ballPath.length);
                    levelIndex = recordsCursor;
                    currentSlot = 0;
                    slotMoves[currentSlot] = 0;
                    playMode = 0;
                    pendingState = 3;
                }
                break;
            case 14:
                // Mode 0 goes to the player count screen and mode 1 to the level choice; both take
                // their difficulty from the settings value.
                switch (menuMode)
                {
                    case 0:
                        playMode = 0;
                        pendingState = 8;
                        break;
                    case 1:
                        resumingGame = false;
                        playMode = 1;
                        pendingState = 11;
                }

                difficulty = menuSelections[2];
                replayMode = false;
                break;
            case 15:
                pendingState = 7;
        }

    }

    /**
     * Back action, handled according to the current screen.
     */
    private static void handleBackAction()
    {
        switch (gameState)
        {
            case 3:
                // Play can be left only while aiming, at the start prompt, or during a replay. A
                // normal game outside a replay is saved first so it can be continued.
                if (subState == 4 || subState == 0 || replayMode)
                {
                    resumingGame = false;
                    isMoving = false;
                    if (playMode == 0 && !replayMode)
                    {
                        MainCanvas.saveGame();
                    }

                    pendingState = 2;
                }

                // Set even when leaving is refused, so the next frame redraws everything.
                repaintAll = true;
                break;
            case 4:
                if (replayMode)
                {
                    replayMode = false;
                    pendingState = 13;
                }
                else
                {
                    if (playMode == 0)
                    {
                        // A human scored. On the last level the game is over and its save is
                        // deleted; otherwise the next level is prepared and saved, as fire does,
                        // before returning to the menu.
                        if (humanScored)
                        {
                            if (levelIndex == 14)
                            {
                                MainCanvas.releaseImage(7);
                                MainCanvas.deleteRecord("G");
                            }
                            else
                            {
                                if (levelIndex + 1 < 15)
                                {
                                    ++levelIndex;
                                }

                                currentSlot = 0;
                                slotMoves = new byte[5];
                                ballPath = new short[2];
                                ballX = -1;
                                ballY = -1;
                                MainCanvas.saveGame();
                            }
                        }
                        else
                        {
                            // No human scored, so the game ends and its save is removed.
                            MainCanvas.deleteRecord("G");
                        }
                    }

                    repaintAll = true;
                    humanScored = false;
                    pendingState = 2;
                }
                break;
            case 5:
            case 6:
            case 10:
            case 11:
            case 13:
                pendingState = 2;
                break;
            case 7:
                // Back confirms the name here; an empty name is not accepted.
                if (slotNames[currentSlot] == null || slotNames[currentSlot].length == 0)
                {
                    return;
                }

                // Reject a name that an earlier slot already uses
                boolean same;
                int other;
                int pos;
                // Compares the name byte by byte with every earlier slot's name. A match opens the
                // message screen, whose fire or back returns to name entry.
                if (currentSlot > 0)
                {
                    for (other = 0; other < currentSlot; ++other)
                    {
                        if (slotNames[other].length == slotNames[currentSlot].length)
                        {
                            same = true;

                            for (pos = 0; pos < slotNames[other].length; ++pos)
                            {
                                if (slotNames[other][pos] != slotNames[currentSlot][pos])
                                {
                                    same = false;
                                    break;
                                }
                            }

                            if (same)
                            {
                                pendingState = 15;
                                return;
                            }
                        }
                    }
                }

                // The next slot enters its name; after the last one, play starts with slot 0.
                if (currentSlot + 1 < slotCount)
                {
                    ++currentSlot;
                    pendingState = 7;
                }
                else
                {
                    currentSlot = 0;
                    pendingState = 3;
                }

                replayMode = false;
                break;
            case 8:
                pendingState = 14;
                break;
            case 12:
                MainCanvas.saveSettings();
                pendingState = 2;
                break;
            case 14:
                pendingState = 10;
                break;
            case 15:
                // The message screen treats back the same way as fire.
                handleFireAction();
        }

    }

    /**
     * Tap action: in play it starts charging power, and on other screens it acts as fire.
     */
    private static void handleTapBall()
    {
        switch (gameState)
        {
            case 3:
                if (replayMode)
                {
                    return;
                }

                // Charging starts only while aiming and while the ball lies strictly inside the
                // 176 by 220 view measured from the camera.
                if (subState == 0 && ballX - MainCanvas.cameraX > 0 && ballX - MainCanvas.cameraX < 176 && ballY - MainCanvas.cameraY > 0 && ballY - MainCanvas.cameraY < 220)
                {
                    Feedback.playClip((byte)4);
                    maxSpeed = ballType == 0 ? 100 : (ballType == 1 ? 115 : 130);
                    ballSpeed = 10;
                    speedDir = 1;
                    subState = 1;
                    holdStartTime = 0L;
                    dragging = false;
                    cameraOnHole = false;
                }
                break;
            default:
                handleFireAction();
        }

    }

    /**
     * Releasing the tap key while charging fires the shot; releasing a camera key stops panning.
     */
    public static final void keyReleased(int keyCode)
    {
        switch (MainCanvas.mapKey(keyCode))
        {
            case 8:
                if (subState == 1)
                {
                    // Tiles 7 and 8 hold the ball to one axis. A shot taken on them is forced onto
                    // that axis, centered on the tile and started at half the cap. Example with
                    // maxSpeed 115: speed 57, and heading 90 if the aim was within 0 to 179,
                    // otherwise 270.
                    byte tileType = MainCanvas.tileTypes[MainCanvas.tileMap[ballX / MainCanvas.tileWidth][ballY / MainCanvas.tileHeight]];
                    if (tileType == 7)
                    {
                        ballSpeed = maxSpeed / 2;
                        if (ballAngle >= 0 && ballAngle < 180)
                        {
                            ballAngle = 90;
                        }
                        else
                        {
                            ballAngle = 270;
                        }

                        ballX = (short)(ballX / MainCanvas.tileWidth * MainCanvas.tileWidth + MainCanvas.tileWidth / 2);
                        ballY = (short)(ballY / MainCanvas.tileHeight * MainCanvas.tileHeight + MainCanvas.tileHeight / 2);
                    }

                    if (tileType == 8)
                    {
                        ballSpeed = maxSpeed / 2;
                        if (ballAngle >= 90 && ballAngle < 270)
                        {
                            ballAngle = 180;
                        }
                        else
                        {
                            ballAngle = 0;
                        }

                        ballX = (short)(ballX / MainCanvas.tileWidth * MainCanvas.tileWidth + MainCanvas.tileWidth / 2);
                        ballY = (short)(ballY / MainCanvas.tileHeight * MainCanvas.tileHeight + MainCanvas.tileHeight / 2);
                    }

                    // Record the shot for replay
                    ++slotMoves[currentSlot];
                    // Grows the record by one triple and rewrites the header. The stored speed and
                    // angle are the values after the tile adjustment above, so a replay starts the
                    // shot the same way.
                    ballPath = MainCanvas.copyShorts(ballPath, ballPath.length + 3);
                    ballPath[0] = slotMoves[currentSlot];
                    ballPath[1] = difficulty;
                    ballPath[ballPath.length - 3] = ballType;
                    ballPath[ballPath.length - 2] = (short)ballSpeed;
                    ballPath[ballPath.length - 1] = ballAngle;
                    subState = 2;
                    stuckCounter = 0;
                    isMoving = true;
                    ballInAir = true;
                    needRedraw = true;
                    Feedback.playClip((byte)5);
                    bounceTimer = 0;
                }
                break;
        }

        // Any key release clears the stored action, so continuous actions such as turning the aim
        // stop when the key is let go.
        pendingAction = 0;
        switch (keyCode)
        {
            case 49:
            case 51:
            case 55:
            case 57:
                dragDx = 0;
                dragDy = 0;
                // Starts the 2-second countdown after which updateGame ends panning.
                holdStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Frame entry: exits the application when requested, then updates and draws. A failure in
     * either half deletes the saved game and returns to the main menu.
     */
    public static final void paint(Graphics g)
    {
        if (exitRequested)
        {
            try
            {
                MainMidlet.instance.destroyApp(true);
            }
            catch (Exception ex)
            {
                ;
            }
        }

        try
        {
            updateGame();
        }
        catch (Exception ex)
        {
            MainCanvas.deleteRecord("G");
            repaintAll = true;
            pendingState = 2;
            ex.printStackTrace();
        }

        try
        {
            drawFrame(g);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Feedback.stopClip();
            MainCanvas.deleteRecord("G");
            repaintAll = true;
            pendingState = 2;
        }

    }

    /**
     * Applies any pending screen change; then, in play only, runs friction, the phase logic, the
     * camera and the move-limit check.
     */
    private static void updateGame()
    {
        applyPendingState();
        if (gameState != 3)
        {
            return;
        }

        if (isMoving && (subState == 2 || subState == 0))
        {
            // Friction: 4 per frame above 105 and 2 otherwise, so 110 becomes 106, 102, 100, 98 on
            // successive frames.
            ballSpeed -= ballSpeed > 105 ? 4 : 2;
            // The jump phase ends once speed drops below half the cap.
            if (ballInAir && ballSpeed < maxSpeed / 2)
            {
                ballInAir = false;
            }

            // Below 10 the ball stops, unless it rests on a slope tile. There speed is lifted
            // to 13 so it keeps rolling.
            if (ballSpeed < 10)
            {
                byte tileType = MainCanvas.tileTypes[MainCanvas.tileMap[ballX / MainCanvas.tileWidth][ballY / MainCanvas.tileHeight]];

                if (containsTile(tileType, slopeTiles))
                {
                    ballSpeed = 13;
                }
                else
                {
                    ballSpeed = 10;
                    isMoving = false;
                    subState = 0;
                    if (playMode == 0 && !replayMode)
                    {
                        MainCanvas.saveGame();
                    }

                    // A replay ends when the ball stops after its last recorded shot.
                    if (replayMode && slotMoves[currentSlot] >= ballPath[0])
                    {
                        pendingState = 13;
                        return;
                    }

                    needRedraw = true;
                }
            }
        }

        if (subState == 2)
        {
            // Heading as a direction vector from the shared cos and sin tables.
            int dx = MainCanvas.cosDegrees(MainCanvas.normalizeAngle(ballAngle));
            int dy = MainCanvas.sinDegrees(MainCanvas.normalizeAngle(ballAngle));
            int signX = dx > 0 ? 1 : -1;
            int signY = dy > 0 ? 1 : -1;
            int boostX = 0;
            // A small but nonzero component, between 1000 and 2500 in table units, gets one extra
            // unit of movement in its own direction.
            if (Math.abs(dx) > 1000 && Math.abs(dx) < 2500)
            {
                boostX = signX;
            }

            int boostY = 0;
            if (Math.abs(dy) > 1000 && Math.abs(dy) < 2500)
            {
                boostY = signY;
            }

            stepDx = ballSpeed * dx / 50000 + boostX;
            stepDy = ballSpeed * dy / 50000 + boostY;
            // The number of sub-steps grows with the squared step length: one below 72, two below
            // 288, four below 1152, eight below 2304, otherwise ten. Example: a step of (12, 9)
            // gives 225 and two sub-steps.
            int distanceSq = stepDx * stepDx + stepDy * stepDy;
            int stepCount = 1;
            if (distanceSq >= 72)
            {
                if (distanceSq < 288)
                {
                    stepCount = 2;
                }
                else if (distanceSq < 1152)
                {
                    stepCount = 4;
                }
                else if (distanceSq < 2304)
                {
                    stepCount = 8;
                }
                else
                {
                    stepCount = 10;
                }
            }

            // All three branches reset both accumulators, so each frame starts with no carried
            // remainder.
            if (Math.abs(stepDx) * 2 < Math.abs(stepDy))
            {
                stepAccumX = 0;
                stepAccumY = 0;
            }
            else if (Math.abs(stepDx) > 2 * Math.abs(stepDy))
            {
                stepAccumY = 0;
                stepAccumX = 0;
            }
            else
            {
                stepAccumY = 0;
                stepAccumX = 0;
            }

            // Each sub-step moves by the step divided by stepCount and carries the remainder.
            // Example with stepDx 7 and stepCount 2: first 7 / 2 = 3 with remainder 1, then 1 + 7
            // = 8 gives 4, so the ball moves 7 in total.
            for (int i = 0; i < stepCount; ++i)
            {
                prevBallX = ballX;
                prevBallY = ballY;
                stepAccumX %= stepCount;
                stepAccumY %= stepCount;
                stepAccumX += stepDx;
                stepAccumY += stepDy;
                ballX += stepAccumX / stepCount;
                ballY += stepAccumY / stepCount;
                // Bounces off the map edges before the tile under the new position is read.
                clampToBounds();
                currentTile = tileAt(ballX, ballY);
                // Per-sub-step flags are reset so slopes and tiles may act again.
                ballMoved = false;
                pathClear = true;
                lastTile = -1;
                // Probe the heading and four angles around it; stop stepping on the first hit
                boolean hit = true;
                // The && chain stops at the first probe that reports a hit. A hit ends the frame's
                // sub-steps because the committed moveBall call has already moved and turned the
                // ball.
                if (!moveBall(ballX, ballY, MainCanvas.normalizeAngle(ballAngle), true)
                        && !moveBall(ballX, ballY, MainCanvas.normalizeAngle(ballAngle + 30), true)
                        && !moveBall(ballX, ballY, MainCanvas.normalizeAngle(ballAngle - 30), true)
                        && !moveBall(ballX, ballY, MainCanvas.normalizeAngle(ballAngle - 60), true)
                        && !moveBall(ballX, ballY, MainCanvas.normalizeAngle(ballAngle + 60), true))
                {
                    hit = false;
                }

                if (hit)
                {
                    break;
                }
            }

            // Compared with the position before the last sub-step that ran.
            if (ballX == prevBallX && ballY == prevBallY)
            {
                ++stuckCounter;
            }
            else
            {
                stuckCounter = 0;
            }

            if (stuckCounter > 20)
            {
                ballSpeed = 10;
            }
        }
        else if (subState == 1)
        {
            // Power charge step: (ballType + 2) * 3 / 2 per frame, which is 3, 4 or 6 for types 0,
            // 1 and 2. The meter rises to maxSpeed, turns, falls to 10, plays a clip and rises
            // again.
            ballSpeed += speedDir * (ballType + 2) * 3 / 2;
            if (ballSpeed > maxSpeed)
            {
                speedDir = -1;
                ballSpeed = maxSpeed;
            }

            if (ballSpeed < 10)
            {
                Feedback.playClip((byte)4);
                speedDir = 1;
                ballSpeed = 10;
            }
        }
        else if (subState == 0)
        {
            // Replay the next recorded shot once the ball is on screen
            if (replayMode && ballPath != null && Math.abs(ballX - MainCanvas.cameraX) < 176 && Math.abs(ballY - MainCanvas.cameraY) < 200)
            {
                difficulty = (byte)ballPath[1];
                // Shot n, counted from 0 in slotMoves, is the triple starting at 2 + 3n; the
                // second shot reads entries 5, 6 and 7.
                ballType = ballPath[2 + slotMoves[currentSlot] * 3];
                ballSpeed = ballPath[3 + slotMoves[currentSlot] * 3];
                ballAngle = ballPath[4 + slotMoves[currentSlot] * 3];
                ++slotMoves[currentSlot];
                // maxSpeed follows the replayed ball type, as it does in handleTapBall.
                maxSpeed = ballType == 0 ? 100 : (ballType == 1 ? 115 : 130);
                subState = 2;
                stuckCounter = 0;
                isMoving = true;
                ballInAir = true;
                bounceTimer = 0;
                needsTextRedraw = true;
                return;
            }

            // Aiming turns: actions 1 and 6 turn by (2 * ballType + 1) * 8 degrees, actions 2 and
            // 5 by 2 * ballType + 1. Type 0 turns 8 or 1 degree, type 2 turns 40 or 5. Going below
            // 0 sets 360, and reaching 360 sets 0.
            switch (pendingAction)
            {
                case 1:
                    ballAngle -= (ballType * 2 + 1) * 8;
                    if (ballAngle < 0)
                    {
                        ballAngle = 360;
                    }
                    break;
                case 2:
                    ballAngle -= ballType * 2 + 1;
                    if (ballAngle < 0)
                    {
                        ballAngle = 360;
                    }
                    break;
                case 5:
                    ballAngle += ballType * 2 + 1;
                    if (ballAngle >= 360)
                    {
                        ballAngle = 0;
                    }
                    break;
                case 6:
                    ballAngle += (ballType * 2 + 1) * 8;
                    if (ballAngle >= 360)
                    {
                        ballAngle = 0;
                    }
            }
        }
        else if (subState == 3)
        {
            // Slides 5 units per axis per frame, then snaps once within 5. Example from x 100
            // toward 112: 105, 110, then 112.
            if (moveTargetX - ballX > 5)
            {
                ballX += 5;
            }
            else if (ballX - moveTargetX > 5)
            {
                ballX -= 5;
            }
            else
            {
                ballX = moveTargetX;
            }

            if (moveTargetY - ballY > 5)
            {
                ballY += 5;
            }
            else if (ballY - moveTargetY > 5)
            {
                ballY -= 5;
            }
            else
            {
                ballY = moveTargetY;
            }

            prevBallX = ballX;
            prevBallY = ballY;
            // On arrival the saved phase, speed and heading return. If the ball now lies on the
            // hole tile (type 1), the turn ends.
            if (ballX == moveTargetX && ballY == moveTargetY)
            {
                moveTargetX = 0;
                moveTargetY = 0;
                ballSpeed = savedSpeed;
                ballAngle = savedAngle;
                subState = savedSubState;
                savedSubState = -1;
                byte tileType = MainCanvas.tileTypes[MainCanvas.tileMap[ballX / MainCanvas.tileWidth][ballY / MainCanvas.tileHeight]];

                if (tileType == 1)
                {
                    advanceLevel();
                    ballSpeed = 10;
                    Feedback.playClip((byte)1);
                }
            }
        }

        int prevCamX = MainCanvas.cameraX;
        int prevCamY = MainCanvas.cameraY;
        // Panning moves the camera every frame; the 2-second hold ends it and sets isMoving again.
        if (dragging || cameraOnHole)
        {
            MainCanvas.moveCamera(dragDx, dragDy);
            if (holdStartTime != 0L && System.currentTimeMillis() - holdStartTime > 2000L)
            {
                holdStartTime = 0L;
                dragging = false;
                cameraOnHole = false;
                isMoving = true;
            }
        }

        MainCanvas.updateCamera();
        MainCanvas.scrollView();
        // If panning produced no camera change this frame, the hold timer starts, so the pan ends
        // 2 seconds later.
        if (prevCamX == MainCanvas.cameraX && prevCamY == MainCanvas.cameraY && (dragging || cameraOnHole) && holdStartTime == 0L)
        {
            holdStartTime = System.currentTimeMillis();
        }

        // && binds before ||, so the test reads: ball stopped, and either a normal game at the
        // level limit or a single-level game at 99 moves. The slot is then charged limit + 1 (or
        // 99) and the turn passes on.
        if (!isMoving && (playMode == 0 && slotMoves[currentSlot] >= levelLimits[levelIndex] || playMode == 1 && slotMoves[currentSlot] >= 99))
        {
            slotMoves[currentSlot] = (byte)(playMode == 1 ? 99 : levelLimits[levelIndex] + 1);
            advanceLevel();
        }

    }

    /**
     * Starts a subState 3 slide to (targetX, targetY), saving the phase, speed and heading to
     * restore on arrival. A call during a slide is ignored, so the saved phase is never
     * overwritten with 3.
     */
    private static void beginMoveTo(short targetX, short targetY)
    {
        if (subState == 3)
        {
            return;
        }

        moveTargetX = targetX;
        moveTargetY = targetY;
        savedSubState = subState;
        savedSpeed = ballSpeed;
        savedAngle = ballAngle;
        subState = 3;
    }

    /**
     * Keeps the ball 10 units inside the map edges and mirrors the heading: 360 - a at top and
     * bottom, and 180 - a or 540 - a at the sides, so the result stays between 0 and 360. Example:
     * heading 30 at the right edge becomes 150, and heading 200 becomes 340.
     */
    private static void clampToBounds()
    {
        int maxY = MainCanvas.maxScrollY + 182;
        int maxX = MainCanvas.maxScrollX + 166;
        if (ballY > maxY)
        {
            ballAngle = (short)(360 - ballAngle);
            ballY = (short)(maxY - 10);
        }

        if (ballX > maxX)
        {
            if (ballAngle < 180)
            {
                ballAngle = (short)(180 - ballAngle);
                ballX = (short)(maxX - 10);
            }
            else
            {
                ballAngle = (short)(540 - ballAngle);
                ballX = (short)(maxX - 10);
            }
        }

        if (ballY < 10)
        {
            ballAngle = (short)(360 - ballAngle);
            ballY = 10;
        }

        if (ballX < 10)
        {
            if (ballAngle < 180)
            {
                ballAngle = (short)(180 - ballAngle);
                ballX = 10;
            }
            else
            {
                ballAngle = (short)(540 - ballAngle);
                ballX = 10;
            }
        }

    }

    /**
     * Applies a slope or surface tile to speed and heading. Slopes 15 to 18 and 21 to 24 add 6 to
     * the speed in one direction of travel, subtract 6 in the other, and turn the heading by 10
     * degrees or snap it to an axis. A wall angle is returned only when a slope has slowed the
     * ball to 10 or less; the speed is then reset to 15 or 19, and moveBall mirrors the heading
     * about that angle. Tile 25 slows the ball and tile 26 periodically speeds it up, on committed
     * probes only.
     */
    private static short steer(int tileType, boolean commit)
    {
        int angle = -1;
        int oldSpeed = ballSpeed;
        short oldAngle = ballAngle;

        switch (tileType)
        {
            // Tile 15 example: heading 200 becomes 190 with +6 speed; heading 175 snaps to 180;
            // heading 30 becomes 40 with -6; heading 5 snaps to 0 with -6.
            case 15:
                if (ballAngle > 90 && ballAngle <= 270)
                {
                    if (ballAngle > 170 && ballAngle < 190)
                    {
                        ballAngle = 180;
                    }
                    else if (ballAngle > 180)
                    {
                        if (ballAngle >= 10)
                        {
                            ballAngle -= 10;
                        }
                    }
                    else
                    {
                        ballAngle += 10;
                    }

                    ballSpeed += 6;
                }
                else
                {
                    if (ballAngle >= 10 && ballAngle <= 350)
                    {
                        if (ballAngle > 270)
                        {
                            if (ballAngle >= 10)
                            {
                                ballAngle -= 10;
                            }
                        }
                        else
                        {
                            ballAngle += 10;
                        }
                    }
                    else
                    {
                        ballAngle = 0;
                    }

                    ballSpeed -= 6;
                }

                // A slope that slowed the ball to 10 or less pushes it back: speed 15 and wall
                // angle 90 for this tile.
                if (ballSpeed <= 10)
                {
                    ballSpeed = 15;
                    angle = 90;
                }
                break;
            case 16:
                if (ballAngle > 180 && ballAngle <= 360)
                {
                    if (ballAngle > 260 && ballAngle < 280)
                    {
                        ballAngle = 270;
                    }
                    else if (ballAngle > 270)
                    {
                        if (ballAngle >= 10)
                        {
                            ballAngle -= 10;
                        }
                    }
                    else
                    {
                        ballAngle += 10;
                    }

                    // On this slope the speed gain applies only once the heading is within 45
                    // degrees of 270.
                    if (ballAngle > 225 && ballAngle < 315)
                    {
                        ballSpeed += 6;
                    }
                }
                else
                {
                    if (ballAngle > 80 && ballAngle < 100)
                    {
                        ballAngle = 90;
                    }
                    else if (ballAngle < 90)
                    {
                        if (ballAngle >= 10)
                        {
                            ballAngle -= 10;
                        }
                    }
                    else
                    {
                        ballAngle += 10;
                    }

                    ballSpeed -= 6;
                }

                if (ballSpeed <= 10)
                {
                    ballSpeed = 19;
                    angle = 180;
                }
                break;
            case 17:
                if (ballAngle > 90 && ballAngle <= 270)
                {
                    if (ballAngle > 170 && ballAngle < 190)
                    {
                        ballAngle = 180;
                    }
                    else if (ballAngle > 180)
                    {
                        ballAngle += 10;
                    }
                    else if (ballAngle >= 10)
                    {
                        ballAngle -= 10;
                    }

                    ballSpeed -= 6;
                }
                else
                {
                    if (ballAngle >= 10 && ballAngle <= 350)
                    {
                        if (ballAngle > 270)
                        {
                            ballAngle += 10;
                        }
                        else if (ballAngle >= 10)
                        {
                            ballAngle -= 10;
                        }
                    }
                    else
                    {
                        ballAngle = 0;
                    }

                    if (ballAngle > 315 || ballAngle < 45)
                    {
                        ballSpeed += 6;
                    }
                }

                if (ballSpeed <= 10)
                {
                    ballSpeed = 19;
                    angle = 90;
                }
                break;
            case 18:
                if (ballAngle > 180 && ballAngle <= 360)
                {
                    if (ballAngle > 260 && ballAngle < 280)
                    {
                        ballAngle = 270;
                    }
                    else if (ballAngle > 270)
                    {
                        ballAngle += 10;
                    }
                    else if (ballAngle >= 10)
                    {
                        ballAngle -= 10;
                    }

                    ballSpeed -= 6;
                }
                else
                {
                    if (ballAngle > 80 && ballAngle < 100)
                    {
                        ballAngle = 90;
                    }
                    else if (ballAngle < 90)
                    {
                        ballAngle += 10;
                    }
                    else if (ballAngle >= 10)
                    {
                        ballAngle -= 10;
                    }

                    ballSpeed += 6;
                }

                if (ballSpeed <= 10)
                {
                    ballSpeed = 19;
                    angle = 180;
                }
                break;
            case 21:
                if (ballAngle > 45 && ballAngle <= 225)
                {
                    if (ballAngle >= 135)
                    {
                        if (ballAngle >= 10)
                        {
                            ballAngle -= 10;
                        }
                    }
                    else
                    {
                        ballAngle += 10;
                    }

                    if (ballAngle > 45 && ballAngle < 135)
                    {
                        ballSpeed += 6;
                    }
                }
                else
                {
                    if (ballAngle <= 315 && ballAngle >= 45)
                    {
                        ballAngle += 10;
                    }
                    else if (ballAngle >= 10)
                    {
                        ballAngle -= 10;
                    }

                    ballSpeed -= 6;
                }

                if (ballSpeed <= 10)
                {
                    ballSpeed = 19;
                    angle = 45;
                }
                break;
            case 22:
                if (ballAngle > 135 && ballAngle <= 315)
                {
                    if (ballAngle >= 225)
                    {
                        ballAngle += 10;
                    }
                    else if (ballAngle >= 10)
                    {
                        ballAngle -= 10;
                    }

                    ballSpeed -= 6;
                }
                else
                {
                    if (ballAngle >= 45 && ballAngle <= 315)
                    {
                        if (ballAngle >= 10)
                        {
                            ballAngle -= 10;
                        }
                    }
                    else
                    {
                        ballAngle += 10;
                    }

                    ballSpeed += 6;
                }

                if (ballSpeed <= 10)
                {
                    ballSpeed = 19;
                    angle = 135;
                }
                break;
            case 23:
                if (ballAngle > 45 && ballAngle <= 225)
                {
                    if (ballAngle >= 135)
                    {
                        ballAngle += 10;
                    }
                    else if (ballAngle >= 10)
                    {
                        ballAngle -= 10;
                    }

                    ballSpeed -= 6;
                }
                else
                {
                    if (ballAngle < 315 && ballAngle > 225)
                    {
                        ballAngle += 10;
                    }
                    else if (ballAngle >= 10)
                    {
                        ballAngle -= 10;
                    }

                    ballSpeed += 6;
                }

                if (ballSpeed <= 10)
                {
                    ballSpeed = 19;
                    angle = 45;
                }
                break;
            case 24:
                if (ballAngle > 135 && ballAngle <= 315)
                {
                    if (ballAngle >= 225)
                    {
                        if (ballAngle >= 10)
                        {
                            ballAngle -= 10;
                        }
                    }
                    else
                    {
                        ballAngle += 10;
                    }

                    ballSpeed += 6;
                }
                else
                {
                    if (ballAngle > 45 && ballAngle < 315)
                    {
                        ballAngle += 10;
                    }
                    else if (ballAngle >= 10)
                    {
                        ballAngle -= 10;
                    }

                    ballSpeed -= 6;
                }

                if (ballSpeed <= 10)
                {
                    ballSpeed = 19;
                    angle = 135;
                }
                break;
            case 25:
                // Only committed probes apply the drag, so the trial probes of moveBall's back-off
                // do not slow the ball. The drag is 5, 6 or 8 per probe for difficulty 0, 1 and 2.
                if (commit)
                {
                    int penalty = 5;
                    if (difficulty == 2)
                    {
                        penalty = 8;
                    }
                    else if (difficulty == 1)
                    {
                        penalty = 6;
                    }

                    ballSpeed -= penalty;
                }
                break;
            case 26:
                if (commit)
                {
                    ++bounceTimer;
                    if (bounceTimer > 24)
                    {
                        ballSpeed += 4;
                        bounceTimer = 0;
                    }
                }
        }

        // Slopes can push the speed past the type's cap; it is clamped here.
        if (ballSpeed > maxSpeed)
        {
            ballSpeed = maxSpeed;
        }

        // A returned angle clears ballInAir.
        if (angle > -1)
        {
            ballInAir = false;
        }

        // Any change marks the sub-step, so moveBall skips slopes on the remaining probes.
        if (ballSpeed != oldSpeed || ballAngle != oldAngle)
        {
            ballMoved = true;
        }

        return (short)angle;
    }

    /**
     * Records the tile as lastKey and returns true, so the call can sit inside a condition.
     */
    private static final boolean markKey(int key)
    {
        lastKey = key;
        return true;
    }

    /**
     * Flips directionFlip only when the key differs from the previous one, so a tile seen on
     * several sub-steps in a row flips it once.
     */
    private static final void toggleDirection(int key)
    {
        if (lastKey != key)
        {
            lastKey = key;
            directionFlip = !directionFlip;
        }

    }

    /**
     * Applies channel, corner and gate tiles to the ball. It may turn and center the ball
     * directly, start a slide with beginMoveTo, or return a wall angle (from reflectAngle or a
     * fixed value) for moveBall to mirror about; -1 means no wall. Difficulty narrows the gate
     * entry tolerance (60, 45, 30 degrees) and raises the gate minimum speed (30, 40, 50).
     */
    private static short bounceAt(int tileType, int px, int py, boolean commit, int probeAngle)
    {
        int angleTol = 60;
        if (difficulty == 2)
        {
            angleTol = 30;
        }
        else if (difficulty == 1)
        {
            angleTol = 45;
        }

        int minSpeed = 30;
        if (difficulty == 2)
        {
            minSpeed = 50;
        }
        else if (difficulty == 1)
        {
            minSpeed = 40;
        }

        int angle = -1;
        // Center of the probed tile, the reference point for every position test below.
        short tileCenterX = (short)(px / MainCanvas.tileWidth * MainCanvas.tileWidth + MainCanvas.tileWidth / 2);
        short tileCenterY = (short)(py / MainCanvas.tileHeight * MainCanvas.tileHeight + MainCanvas.tileHeight / 2);
        distX = Math.abs(ballX - tileCenterX);
        distY = Math.abs(ballY - tileCenterY);
        horizontalCloser = distX <= distY;
        verticalCloser = distY <= distX;
        short oldX = ballX;
        short oldY = ballY;
        short oldAngle = ballAngle;
        int oldSpeed = ballSpeed;
        switch (tileType)
        {
            case 7:
                // markKey always runs first here. Off a walkable tile the channel returns the
                // position-based wall angle from reflectAngle. On one, a ball inside the tile's
                // inner area (3-unit margin) and off the axis gets wall angle 90, while a ball
                // already on the axis gains 2 speed, or loses 3 net above half the cap.
                if (markKey(7) && !containsTile(currentTile, walkableTiles))
                {
                    angle = reflectAngle(px, py, 0);
                }
                else if (horizontalCloser)
                {
                    if (px > tileCenterX - MainCanvas.tileWidth / 2 + 3 && px < tileCenterX + MainCanvas.tileWidth / 2 - 3 && ballAngle != 90 && ballAngle != 270)
                    {
                        angle = 90;
                    }
                    else if ((ballAngle == 90 || ballAngle == 270) && commit)
                    {
                        ballSpeed += 2;
                        if (ballSpeed > maxSpeed / 2)
                        {
                            ballSpeed -= 5;
                        }
                    }
                }
                break;
            case 8:
                if (markKey(8) && !containsTile(currentTile, walkableTiles))
                {
                    angle = reflectAngle(px, py, 0);
                }
                else if (verticalCloser)
                {
                    if (py > tileCenterY - MainCanvas.tileWidth / 2 + 3 && py < tileCenterY + MainCanvas.tileWidth / 2 - 3 && ballAngle != 0 && ballAngle != 180)
                    {
                        angle = 0;
                    }
                    else if ((ballAngle == 0 || ballAngle == 180) && commit)
                    {
                        ballSpeed += 2;
                        if (ballSpeed > maxSpeed / 2)
                        {
                            ballSpeed -= 5;
                        }
                    }
                }
                break;
            case 9:
                markKey(9);
                // && binds before ||: the branch takes heading 0, or heading 90 with the ball at
                // or past the center line minus 1. A ball within 7 of the center is snapped there;
                // one farther away slides there through beginMoveTo.
                if (ballAngle == 0 || ballAngle == 90 && ballY >= tileCenterY - 1)
                {
                    if (ballX >= tileCenterX - 3)
                    {
                        ballAngle = 90;
                        if (Math.abs(ballX - tileCenterX) > 7)
                        {
                            beginMoveTo(tileCenterX, ballY);
                        }
                        else
                        {
                            ballX = tileCenterX;
                        }
                    }
                }
                else if (ballAngle == 270 || ballAngle == 180 && ballX <= tileCenterX + 1)
                {
                    if (ballY <= tileCenterY + 3)
                    {
                        ballAngle = 180;
                        if (Math.abs(ballY - tileCenterY) > 7)
                        {
                            beginMoveTo(ballX, tileCenterY);
                        }
                        else
                        {
                            ballY = tileCenterY;
                        }
                    }
                }
                else
                {
                    angle = reflectAngle(px, py, 0);
                }

                // Corner tiles add 2 speed per committed probe, up to half the cap.
                if (commit && ballSpeed < maxSpeed / 2)
                {
                    ballSpeed += 2;
                }
                break;
            case 10:
                markKey(10);
                if (ballAngle == 90 || ballAngle == 180 && ballX <= tileCenterX + 1)
                {
                    if (ballY >= tileCenterY - 3)
                    {
                        ballAngle = 180;
                        if (Math.abs(ballY - tileCenterY) > 7)
                        {
                            beginMoveTo(ballX, tileCenterY);
                        }
                        else
                        {
                            ballY = tileCenterY;
                        }
                    }
                }
                else if (ballAngle == 0 || ballAngle == 270 && ballY <= tileCenterY + 1)
                {
                    if (ballX >= tileCenterX - 3)
                    {
                        ballAngle = 270;
                        if (Math.abs(ballX - tileCenterX) > 7)
                        {
                            beginMoveTo(tileCenterX, ballY);
                        }
                        else
                        {
                            ballX = tileCenterX;
                        }
                    }
                }
                else
                {
                    angle = reflectAngle(px, py, 0);
                }

                if (commit && ballSpeed < maxSpeed / 2)
                {
                    ballSpeed += 2;
                }
                break;
            case 11:
                // Gate tiles: the probe counts only when the ball is nearer the tile's axis line
                // (horizontalCloser here); otherwise the tile acts as a wall.
                if (!horizontalCloser)
                {
                    angle = reflectAngle(px, py, 0);
                    break;
                }

                // Example at difficulty 1 (tolerance 45): headings 46 to 135 within 6 units of the
                // center are aligned to 90 and centered. Below minSpeed the ball is turned back to
                // 270 with +5 speed; otherwise its speed is capped at half the cap.
                if (ballAngle <= 90 + angleTol && ballAngle > 90 - angleTol && ballX > tileCenterX - 6 && ballX < tileCenterX + 6)
                {
                    ballAngle = 90;
                    ballX = tileCenterX;
                    ballInAir = false;
                    if (ballSpeed < minSpeed)
                    {
                        ballAngle = 270;
                        ballSpeed += 5;
                    }
                    else
                    {
                        if (ballSpeed > maxSpeed / 2)
                        {
                            ballSpeed = maxSpeed / 2;
                        }

                        toggleDirection(11);
                    }
                }
                else if (ballAngle != 270)
                {
                    // Any heading other than the reverse axis is reflected; a ball already heading
                    // 270 passes through.
                    angle = reflectAngle(px, py, 0);
                }
                else if (tileCenterY + 5 > ballY)
                {
                    toggleDirection(-1);
                }
                break;
            case 12:
                if (!verticalCloser)
                {
                    angle = reflectAngle(px, py, 0);
                    break;
                }

                // Tile 12 works like tile 11 on the other axis: headings within the tolerance of
                // 0, on either side of 360, and within 6 units of the center vertically are
                // aligned to 0.
                if ((ballAngle < angleTol || ballAngle > 360 - angleTol) && ballY > tileCenterY - 6 && ballY < tileCenterY + 6)
                {
                    ballAngle = 0;
                    ballY = tileCenterY;
                    ballInAir = false;
                    if (ballSpeed < minSpeed)
                    {
                        ballAngle = 180;
                        ballSpeed += 5;
                    }
                    else
                    {
                        if (ballSpeed > maxSpeed / 2)
                        {
                            ballSpeed = maxSpeed / 2;
                        }

                        toggleDirection(12);
                    }
                }
                else if (ballAngle != 180)
                {
                    angle = reflectAngle(px, py, 0);
                }
                else if (tileCenterX + 5 > ballX)
                {
                    toggleDirection(-2);
                }
                break;
            case 13:
                if (!horizontalCloser)
                {
                    angle = reflectAngle(px, py, 0);
                    break;
                }

                // Tile 13 accepts headings near 270 and tile 14 below accepts headings near 180;
                // each turns a slow ball back along the opposite axis.
                if (ballAngle <= 270 + angleTol && ballAngle > 270 - angleTol && ballX > tileCenterX - 6 && ballX < tileCenterX + 6)
                {
                    ballAngle = 270;
                    // The same value as tileCenterX, computed from the probe point.
                    ballX = (short)(px / MainCanvas.tileWidth * MainCanvas.tileWidth + MainCanvas.tileWidth / 2);
                    ballInAir = false;
                    if (ballSpeed < minSpeed)
                    {
                        ballAngle = 90;
                        ballSpeed += 5;
                    }
                    else
                    {
                        if (ballSpeed > maxSpeed / 2)
                        {
                            ballSpeed = maxSpeed / 2;
                        }

                        toggleDirection(13);
                    }
                }
                else if (ballAngle != 90)
                {
                    angle = reflectAngle(px, py, 0);
                }
                else if (tileCenterY - 5 < ballY)
                {
                    toggleDirection(-3);
                }
                break;
            case 14:
                if (!verticalCloser)
                {
                    angle = reflectAngle(px, py, 0);
                    break;
                }

                if (ballAngle <= 180 + angleTol && ballAngle > 180 - angleTol && ballY > tileCenterY - 6 && ballY < tileCenterY + 6)
                {
                    ballAngle = 180;
                    ballY = (short)(py / MainCanvas.tileHeight * MainCanvas.tileHeight + MainCanvas.tileHeight / 2);
                    ballInAir = false;
                    if (ballSpeed < minSpeed)
                    {
                        ballAngle = 0;
                        ballSpeed += 5;
                    }
                    else
                    {
                        if (ballSpeed > maxSpeed / 2)
                        {
                            ballSpeed = maxSpeed / 2;
                        }

                        toggleDirection(14);
                    }
                }
                else if (ballAngle != 0)
                {
                    angle = reflectAngle(px, py, 0);
                }
                else if (tileCenterX - 5 < ballX)
                {
                    toggleDirection(-4);
                }
                break;
            case 19:
                markKey(19);
                // Corner tiles 19 and 20 follow the same pattern as 9 and 10 for the other two
                // turns.
                if (ballAngle == 180 || ballAngle == 90 && ballY >= tileCenterY - 1)
                {
                    if (ballX <= tileCenterX + 3)
                    {
                        ballAngle = 90;
                        if (Math.abs(ballX - tileCenterX) > 7)
                        {
                            beginMoveTo(tileCenterX, ballY);
                        }
                        else
                        {
                            ballX = tileCenterX;
                        }
                    }
                }
                else if (ballAngle == 270 || ballAngle == 0 && ballX >= tileCenterX - 1)
                {
                    if (ballY >= tileCenterY - 3)
                    {
                        ballAngle = 0;
                        if (Math.abs(ballY - tileCenterY) > 7)
                        {
                            beginMoveTo(ballX, tileCenterY);
                        }
                        else
                        {
                            ballY = tileCenterY;
                        }
                    }
                }
                else
                {
                    angle = reflectAngle(px, py, 0);
                }

                if (commit && ballSpeed < maxSpeed / 2)
                {
                    ballSpeed += 2;
                }
                break;
            case 20:
                markKey(20);
                if (ballAngle == 180 || ballAngle == 270 && ballY <= tileCenterY + 1)
                {
                    if (ballX <= tileCenterX + 3)
                    {
                        ballAngle = 270;
                        if (Math.abs(ballX - tileCenterX) > 7)
                        {
                            beginMoveTo(tileCenterX, ballY);
                        }
                        else
                        {
                            ballX = tileCenterX;
                        }
                    }
                }
                else if (ballAngle == 90 || ballAngle == 0 && ballX >= tileCenterX - 1)
                {
                    if (ballY >= tileCenterY - 3)
                    {
                        ballAngle = 0;
                        if (Math.abs(ballY - tileCenterY) > 7)
                        {
                            beginMoveTo(ballX, tileCenterY);
                        }
                        else
                        {
                            ballY = tileCenterY;
                        }
                    }
                }
                else
                {
                    angle = reflectAngle(px, py, 0);
                }

                if (commit && ballSpeed < maxSpeed / 2)
                {
                    ballSpeed += 2;
                }
        }

        if (ballSpeed != oldSpeed || ballAngle != oldAngle || ballX != oldX || ballY != oldY)
        {
            lastTile = tileType;
        }

        return (short)angle;
    }

    private static int checkSideWall(int tileType, int px, int py, int probeAngle)
    {
        int angle = -1;
        // A deferral recorded for this probe angle is dropped once the probe sees a different tile
        // type.
        if (deferredDiagonal != tileType && deferredDiagonalAngle == probeAngle)
        {
            deferredDiagonalAngle = 0;
            deferredDiagonal = 0;
        }

        // Straight walls: 2 and 30 give wall angle 90 for every heading except exactly 90 and 270;
        // 3 and 31 give 0 except at 0, 180 and 360. A heading along the wall passes.
        switch (tileType)
        {
            case 2:
            case 30:
                if (ballAngle < 90 || ballAngle > 270 || ballAngle > 90 && ballAngle < 270)
                {
                    angle = 90;
                }
                break;
            case 3:
            case 31:
                if (ballAngle > 0 && ballAngle < 180 || ballAngle > 180 && ballAngle < 360)
                {
                    angle = 0;
                }
                break;
            // Diagonal walls 4, 5, 28 and 29 act only for headings that face them. The ball is
            // compared with a line through a tile corner moved 20 units out: past the line the
            // wall angle is returned; otherwise the tile is stored as a deferral, which moveBall
            // tests again on a later sub-step.
            case 4:
                if (ballAngle > 315 || ballAngle < 135)
                {
                    int tx = px / MainCanvas.tileWidth * MainCanvas.tileWidth + MainCanvas.tileHeight;
                    int ty = py / MainCanvas.tileHeight * MainCanvas.tileHeight;
                    int x1 = tx - MainCanvas.tileWidth - 20;
                    int y1 = ty + MainCanvas.tileHeight;
                    // Example for tile 4 with x1 40 and y1 60: a ball at (55, 50) gives 15 > 10,
                    // so the wall angle is 135; a ball at (45, 50) gives 5 and is deferred.
                    if (ballX - x1 > y1 - ballY)
                    {
                        angle = 135;
                        deferredDiagonal = 0;
                    }
                    else
                    {
                        deferredDiagonal = tileType;
                        deferredDiagonalAngle = probeAngle;
                    }
                }
                break;
            case 5:
                if (ballAngle > 45 && ballAngle < 225)
                {
                    int tx = px / MainCanvas.tileWidth * MainCanvas.tileWidth;
                    int ty = py / MainCanvas.tileHeight * MainCanvas.tileHeight;
                    if (ballX - tx < ballY - (ty - 20))
                    {
                        angle = 45;
                        deferredDiagonal = 0;
                    }
                    else
                    {
                        deferredDiagonal = tileType;
                        deferredDiagonalAngle = probeAngle;
                    }
                }
                break;
            case 6:
                // Tile 6 reflects by the ball's position in the tile; 32 and 33 always give 135
                // and 45.
                angle = reflectAngle(px, py, 0);
                break;
            case 28:
                if (ballAngle > 225 || ballAngle < 45)
                {
                    int tx = px / MainCanvas.tileWidth * MainCanvas.tileWidth;
                    int ty = py / MainCanvas.tileHeight * MainCanvas.tileHeight;
                    if (ballX - (tx - 20) > ballY - ty)
                    {
                        angle = 45;
                        deferredDiagonal = 0;
                    }
                    else
                    {
                        deferredDiagonal = tileType;
                        deferredDiagonalAngle = probeAngle;
                    }
                }
                break;
            case 29:
                if (ballAngle > 135 && ballAngle < 315)
                {
                    int tx = px / MainCanvas.tileWidth * MainCanvas.tileWidth + MainCanvas.tileHeight;
                    int ty = py / MainCanvas.tileHeight * MainCanvas.tileHeight;
                    int x1 = tx - MainCanvas.tileWidth;
                    int y1 = ty + MainCanvas.tileHeight + 20;
                    if (ballX - x1 < y1 - ballY)
                    {
                        angle = 135;
                        deferredDiagonal = 0;
                    }
                    else
                    {
                        deferredDiagonal = tileType;
                        deferredDiagonalAngle = probeAngle;
                    }
                }
                break;
            case 32:
                angle = 135;
                break;
            case 33:
                angle = 45;
        }

        if (deferredDiagonal != 0)
        {
            pathClear = false;
        }

        return angle;
    }

    /**
     * Picks a wall angle from the heading and the ball's place in the tile whose corner is (tx,
     * ty). Axis headings near an edge (within 2 + margin) get a diagonal wall, otherwise a
     * perpendicular one. Diagonal headings compare the ball's offsets from the entered corner with
     * 2 units of slack and choose 0, 90 or a diagonal; -1 is returned when the probe point is not
     * inside the tile past the margin. The normalized heading is written back, and every call in
     * this class passes margin 0.
     */
    private static short reflectAngle(int px, int py, int margin)
    {
        int angle = -1;
        int ty = py / MainCanvas.tileHeight * MainCanvas.tileHeight;
        int tx = px / MainCanvas.tileWidth * MainCanvas.tileWidth;
        ballAngle = MainCanvas.normalizeAngle(ballAngle);
        if (ballAngle != 0 && ballAngle != 360)
        {
            if (ballAngle == 180)
            {
                // Example for heading 180 with ty 40 and tile height 20: ballY 41 is below 42,
                // giving 45; ballY 59 is above 58, giving 135; ballY 50 gives 90.
                if (ballY < ty + 2 + margin)
                {
                    angle = 45;
                }
                else if (ballY > ty + MainCanvas.tileHeight - 2 - margin)
                {
                    angle = 135;
                }
                else
                {
                    angle = 90;
                }
            }
            else if (ballAngle == 90)
            {
                if (ballX < tx + 2 + margin)
                {
                    angle = 135;
                }
                else if (ballX > tx + MainCanvas.tileWidth - 2 - margin)
                {
                    angle = 45;
                }
                else
                {
                    angle = 0;
                }
            }
            else if (ballAngle == 270)
            {
                if (ballX < tx + 2 + margin)
                {
                    angle = 45;
                }
                else if (ballX > tx + MainCanvas.tileWidth - 2 - margin)
                {
                    angle = 135;
                }
                else
                {
                    angle = 0;
                }
            }
            else
            {
                int dx;
                int dy;
                // Example for headings 1 to 89: a ball at (tx + 12, ty + 5) has dx 12 > dy + 2 =
                // 7, giving 0; at (tx + 5, ty + 12) it gives 90; at (tx + 8, ty + 8) it gives 135.
                if (ballAngle > 0 && ballAngle < 90)
                {
                    if (px < tx + margin || py < ty + margin)
                    {
                        return -1;
                    }

                    dx = ballX - (tx + margin);
                    dy = ballY - (ty + margin);
                    if (dx > dy + 2)
                    {
                        angle = 0;
                    }
                    else if (dx < dy - 2)
                    {
                        angle = 90;
                    }
                    else
                    {
                        angle = 135;
                    }
                }
                else if (ballAngle > 90 && ballAngle < 180)
                {
                    if (px > tx + MainCanvas.tileWidth - margin || py < ty + margin)
                    {
                        return -1;
                    }

                    dx = ballX - (tx + MainCanvas.tileWidth - margin);
                    dy = ballY - (ty + margin);
                    if (-(dx + 2) > dy)
                    {
                        angle = 0;
                    }
                    else if (-dx < dy - 2)
                    {
                        angle = 90;
                    }
                    else
                    {
                        angle = 45;
                    }
                }
                else if (ballAngle > 180 && ballAngle < 270)
                {
                    if (px > tx + MainCanvas.tileWidth - margin || py > ty + MainCanvas.tileHeight - margin)
                    {
                        return -1;
                    }

                    dx = ballX - (tx - margin);
                    dy = ballY - (ty - margin);
                    if (dx < dy - 2)
                    {
                        angle = 0;
                    }
                    else if (dx - 2 > dy)
                    {
                        angle = 90;
                    }
                    else
                    {
                        angle = 135;
                    }
                }
                else if (ballAngle > 270 && ballAngle < 360)
                {
                    if (px < tx + margin || py > ty + MainCanvas.tileHeight - margin)
                    {
                        return -1;
                    }

                    dx = ballX - (tx + margin);
                    dy = ballY - (ty + MainCanvas.tileHeight - margin);
                    if (-dx + 2 < dy)
                    {
                        angle = 0;
                    }
                    else if (-dx > dy + 2)
                    {
                        angle = 90;
                    }
                    else
                    {
                        angle = 45;
                    }
                }
            }
        }
        else if (ballY < ty + 2 + margin)
        {
            angle = 135;
        }
        else if (ballY > ty + MainCanvas.tileHeight - margin - 2)
        {
            angle = 45;
        }
        else
        {
            angle = 90;
        }

        return (short) angle;
    }

    /**
     * Linear search; -1 and any value not in the table give false.
     */
    private static boolean containsTile(int tileType, byte[] tiles)
    {
        for (int i = 0; i < tiles.length; ++i)
        {
            if (tiles[i] == tileType)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Tile type at a map position: the map holds an index per tile cell, and tileTypes turns that
     * index into a type.
     */
    private static final int tileAt(int x, int y)
    {
        return MainCanvas.tileTypes[MainCanvas.tileMap[x / MainCanvas.tileWidth][y / MainCanvas.tileHeight]];
    }

    /**
     * Probes one point 45 * cos / 60000 units ahead along probeAngle and asks, in order, the hole,
     * a pending diagonal, checkSideWall (unless on a walkable tile), steer (unless in the air or
     * already steered) and bounceAt for a wall angle. It returns true on a wall. With commit set
     * it then takes 2 off the speed, backs the ball off toward prevBallX and prevBallY by halving,
     * and mirrors the heading; the back-off tests themselves run with commit false.
     */
    private static boolean moveBall(int px, int py, int probeAngle, boolean commit)
    {
        try
        {
            int angle = 0;
            int result = -1;
            int stepSize = 45;
            int probeX = px + stepSize * MainCanvas.cosDegrees(MainCanvas.normalizeAngle(probeAngle)) / 60000;
            int probeY = py + stepSize * MainCanvas.sinDegrees(MainCanvas.normalizeAngle(probeAngle)) / 60000;
            // Probes past the last tile column or row report no wall.
            if (probeX / MainCanvas.tileWidth >= MainCanvas.tileMap.length || probeY / MainCanvas.tileHeight >= MainCanvas.tileMap[0].length)
            {
                return false;
            }

            int tileType = tileAt(probeX, probeY);
            // Skips a tile type that already acted in this sub-step.
            if (lastTile == tileType)
            {
                return false;
            }

            // Hole: a slow ball rolls into its center
            if (tileType == 1)
            {
                // Below speed 30 the ball drops in when it, or its previous position outside a
                // slide, lies within 3 of the hole center; otherwise it starts a slide to the
                // center. A faster ball has its heading nudged by 1 degree instead.
                if (ballSpeed < 30)
                {
                    short holeCenterX = (short)(holeX + MainCanvas.tileWidth / 2);
                    short holeCenterY = (short)(holeY + MainCanvas.tileHeight / 2);
                    if (subState != 3 && Math.abs(prevBallX - holeCenterX) < 3 && Math.abs(prevBallY - holeCenterY) < 3 || Math.abs(ballX - holeCenterX) < 3 && Math.abs(ballY - holeCenterY) < 3)
                    {
                        ballSpeed = 10;
                        Feedback.playClip((byte)1);
                        advanceLevel();
                    }
                    else if (subState != 3)
                    {
                        beginMoveTo(holeCenterX, holeCenterY);
                    }
                }
                else
                {
                    ++ballAngle;
                }
            }

            // Finishes a diagonal reflection that checkSideWall deferred on an earlier sub-step
            // for this same probe angle. The line test is repeated with a 25-unit offset instead
            // of 20. deferredDiagonal is cleared whether or not it fires. pathClear stays true
            // until checkSideWall records a new deferral in the current sub-step.
            if (pathClear && deferredDiagonalAngle == probeAngle && deferredDiagonal != 0)
            {
                // Each test applies only once the probe lands on another tile type while the
                // heading still faces the deferred diagonal.
                if (deferredDiagonal == 4 && tileType != 4 && (ballAngle > 315 || ballAngle < 135))
                {
                    int tx = probeX / MainCanvas.tileWidth * MainCanvas.tileWidth + MainCanvas.tileHeight;
                    int ty = probeY / MainCanvas.tileHeight * MainCanvas.tileHeight;
                    int x1 = tx - MainCanvas.tileWidth - 25;
                    int y1 = ty + MainCanvas.tileHeight;
                    if (ballX - x1 > y1 - ballY)
                    {
                        result = 135;
                    }
                }

                if (deferredDiagonal == 5 && tileType != 5 && (ballAngle > 45 && ballAngle < 225))
                {
                    int tx = probeX / MainCanvas.tileWidth * MainCanvas.tileWidth;
                    int ty = probeY / MainCanvas.tileHeight * MainCanvas.tileHeight;
                    if (ballX - tx < ballY - (ty - 25))
                    {
                        result = 45;
                    }
                }

                if (deferredDiagonal == 28 && tileType != 28 && (ballAngle > 225 || ballAngle < 45))
                {
                    int tx = probeX / MainCanvas.tileWidth * MainCanvas.tileWidth;
                    int ty = probeY / MainCanvas.tileHeight * MainCanvas.tileHeight;
                    if (ballX - (tx - 25) > ballY - ty)
                    {
                        result = 45;
                    }
                }

                if (deferredDiagonal == 29 && tileType != 29 && (ballAngle > 135 && ballAngle < 315))
                {
                    int tx = probeX / MainCanvas.tileWidth * MainCanvas.tileWidth + MainCanvas.tileHeight;
                    int ty = probeY / MainCanvas.tileHeight * MainCanvas.tileHeight;
                    int x1 = tx - MainCanvas.tileWidth;
                    int y1 = ty + MainCanvas.tileHeight + 25;
                    if (ballX - x1 < y1 - ballY)
                    {
                        result = 135;
                    }
                }

                deferredDiagonal = 0;
            }

            // Side walls are ignored while the ball stands on a walkable tile.
            if (result == -1 && !containsTile(currentTile, walkableTiles))
            {
                result = checkSideWall(tileType, probeX, probeY, probeAngle);
            }

            // Slopes act at most once per sub-step: steer sets ballMoved when it changes speed or
            // heading, and updateGame resets the flag. Slopes are also skipped while ballInAir
            // is set.
            if (result == -1 && (!ballInAir && !ballMoved))
            {
                result = steer(tileType, commit);
            }

            if (result == -1)
            {
                result = bounceAt(tileType, probeX, probeY, commit, probeAngle);
            }

            // Slope and corner effects may have raised the speed, so it is capped again before the
            // result is used.
            if (ballSpeed > maxSpeed)
            {
                ballSpeed = maxSpeed;
            }

            if (result <= -1)
            {
                return false;
            }

            if (commit)
            {
                // Back-off: probe the midpoint between the current and previous positions without
                // committing, and keep halving toward the free side. Example along x with the ball
                // at 100 and prev at 92: mid is 96; if 96 still hits, 94 is tried, and if that
                // hits too the ball returns to 92, otherwise 95 decides between 94 and 95. If 96
                // is free, 98 and then 99 are tried the same way.
                ballSpeed -= 2;
                // Halve the way back toward the previous position to find a free spot
                short midX = (short)((ballX + prevBallX) / 2);
                short midY = (short)((ballY + prevBallY) / 2);
                if (moveBall(midX, midY, probeAngle, false))
                {
                    short nearX = (short)((midX + prevBallX) / 2);
                    short nearY = (short)((midY + prevBallY) / 2);
                    if (moveBall(nearX, nearY, probeAngle, false))
                    {
                        ballX = prevBallX;
                        ballY = prevBallY;
                    }
                    else
                    {
                        short betweenX = (short)((nearX + midX) / 2);
                        short betweenY = (short)((nearY + midY) / 2);
                        if (moveBall(betweenX, betweenY, probeAngle, false))
                        {
                            ballX = nearX;
                            ballY = nearY;
                        }
                        else
                        {
                            ballX = betweenX;
                            ballY = betweenY;
                        }
                    }
                }
                else
                {
                    short nearX = (short)((ballX + midX) / 2);
                    short nearY = (short)((ballY + midY) / 2);
                    if (moveBall(nearX, nearY, probeAngle, false))
                    {
                        ballX = midX;
                        ballY = midY;
                    }
                    else
                    {
                        short betweenX = (short)((nearX + ballX) / 2);
                        short betweenY = (short)((nearY + ballY) / 2);
                        if (moveBall(betweenX, betweenY, probeAngle, false))
                        {
                            ballX = nearX;
                            ballY = nearY;
                        }
                        else
                        {
                            ballX = betweenX;
                            ballY = betweenY;
                        }
                    }
                }

                // Mirror the heading about the wall angle
                ballAngle = MainCanvas.normalizeAngle(2 * result - ballAngle);
            }

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Ends the current slot's turn on this level. Outside a replay it stores a new record when one
     * is earned and eliminates a slot over the limit. It then either starts the next human slot
     * still in play or, after the last, scores the computer slots and opens the results.
     */
    private static void advanceLevel()
    {
        if (replayMode)
        {
            pendingState = 13;
        }
        else
        {
            if (slotInPlay[currentSlot])
            {
                try
                {
                    MainCanvas.loadTables();
                    if (playMode == 0)
                    {
                        // A record needs a finished run within the limit that beats the stored
                        // value. Each stored value starts as text id 34, so the first finish
                        // within a limit of 13 or less beats it.
                        if (slotMoves[currentSlot] <= levelLimits[levelIndex])
                        {
                            // New best score: store name and shot record
                            if (levelInfo[31 + levelIndex] > slotMoves[currentSlot])
                            {
                                levelInfo[31 + levelIndex] = slotMoves[currentSlot];
                                // savedPath[0] counts the stored levels. If this level is among
                                // them, its old block is replaced by ballPath in place; otherwise
                                // the count becomes levelIndex + 1 and ballPath is appended at the
                                // end.
                                if (savedPath[0] >= levelIndex + 1)
                                {
                                    recordNames[levelIndex] = slotNames[currentSlot];
                                    int offset = 1;

                                    for (int i = 0; i < levelIndex; ++i)
                                    {
                                        offset += savedPath[offset] * 3 + 2;
                                    }

                                    savedPath = MainCanvas.spliceShorts(savedPath, ballPath, offset, savedPath[offset] * 3 + 2);
                                }
                                else
                                {
                                    recordNames[levelIndex] = slotNames[currentSlot];
                                    savedPath[0] = (short)(levelIndex + 1);
                                    savedPath = MainCanvas.copyShorts(savedPath, ballPath.length + savedPath.length);
                                    System.arraycopy(ballPath, 0, savedPath, savedPath.length - ballPath.length, ballPath.length);
                                }

                                MainCanvas.saveTables();
                            }
                        }
                    }

                    // Going over the limit eliminates the slot for the remaining levels.
                    if (slotMoves[currentSlot] > levelLimits[levelIndex])
                    {
                        slotInPlay[currentSlot] = false;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // More human slots remain: move to the next one still in play, charging every skipped
            // slot limit + 1.
            if (currentSlot + 1 < slotCount)
            {
                needRedraw = true;
                ++currentSlot;

                try
                {
                    // Steps over eliminated slots and also keeps going at or past slotCount.
                    // Reading slotInPlay past its 5 entries throws, and the catch below treats
                    // that like running out of slots.
                    while (!slotInPlay[currentSlot] || currentSlot >= slotCount)
                    {
                        slotMoves[currentSlot] = (byte)(levelLimits[levelIndex] + 1);
                        ++currentSlot;
                    }

                    // No slot is left: the last slot is charged and the method recurses. With
                    // currentSlot at slotCount - 1, the recursive call takes the computer-scoring
                    // branch and opens the results.
                    if (currentSlot >= slotCount)
                    {
                        currentSlot = slotCount - 1;
                        slotMoves[currentSlot] = (byte)(levelLimits[levelIndex] + 1);
                        advanceLevel();
                        ballSpeed = 10;
                        return;
                    }
                }
                catch (Exception ex)
                {
                    if (currentSlot >= slotCount)
                    {
                        currentSlot = slotCount - 1;
                        slotMoves[currentSlot] = (byte)(levelLimits[levelIndex] + 1);
                        advanceLevel();
                        ballSpeed = 10;
                        return;
                    }
                }

                // The level is loaded again for the next slot, which gets an empty shot record.
                loadLevel();
                ballPath = new short[2];
            }
            else
            {
                // Remaining slots get a random score around the level's base count
                if (playMode != 1)
                {
                    // Computer score example for level 0 at difficulty 1: 5 + randomInt(4) -
                    // randomInt(1). A result above that level's limit of 10 eliminates the slot.
                    for (int i = slotCount; i < 5; ++i)
                    {
                        if (slotInPlay[i])
                        {
                            slotMoves[i] = (byte)(levelCosts[levelIndex] + MainCanvas.randomInt(5 - difficulty) - MainCanvas.randomInt(1));
                            if (slotMoves[i] > levelLimits[levelIndex])
                            {
                                slotInPlay[i] = false;
                            }
                        }
                        else
                        {
                            slotMoves[i] = (byte)(levelLimits[levelIndex] + 1);
                        }
                    }
                }

                pendingState = 4;
            }
        }

    }

    /**
     * Draws the current screen. List screens store the selection they return back into their
     * cursor fields.
     */
    private static void drawFrame(Graphics g)
    {
        // Stops any playing clip while sound is turned off.
        if (!Feedback.isSoundEnabled())
        {
            Feedback.stopClip();
        }

        MainCanvas.setClipRect(g, screenBounds);
        switch (gameState)
        {
            case 0:
            case 1:
                drawLoading(g);
                break;
            case 2:
                if (repaintAll)
                {
                    updateMenuRange();
                }

                drawMainMenu(g);
                break;
            case 3:
                drawPlay(g);
                break;
            case 4:
                drawResults(g);
                break;
            case 5:
                drawHelp(g);
                break;
            case 6:
                drawAbout(g);
                break;
            case 7:
                drawNameEntry(g);
                break;
            case 8:
                drawPlayerCountPicker(g);
                break;
            case 9:
                drawBallTypePicker(g);
                break;
            case 10:
                // Game mode list with two entries; its return value becomes menuMode.
                menuMode = drawSelectGrid(g, 39, 19, 18, -1, gameModeItemIds, null, menuMode, false, -1);
                break;
            case 11:
                // Level list limited to unlockedLevels rows and numbered from 1.
                levelCursor = drawSelectList(g, 19, 19, 18, -1, levelInfo, null, levelCursor, true, unlockedLevels);
                break;
            case 12:
                settingsCursor = drawSelectGrid(g, 3, 43, 18, -1, settingsItemIds, menuSelections, settingsCursor, false, -1);
                // Applied on every frame this screen is drawn, before the settings are saved on
                // leaving.
                Feedback.setSoundEnabled(menuSelections[0] == 0);
                Feedback.setVibrateEnabled(menuSelections[1] == 0);
                break;
            case 13:
                drawRecords(g);
                break;
            case 14:
                // The difficulty follows the highlighted row at once.
                difficulty = menuSelections[2] = drawSelectGrid(g, 32, 19, 20, -1, difficultyItemIds, null, menuSelections[2], false, -1);
                break;
            case 15:
                // Duplicate-name message, drawn once per redraw request.
                if (needRedraw)
                {
                    MainCanvas.drawCharString(g, 1, 88, 110 + MainCanvas.getCharHeight(9) / 2, 0, screenBounds);
                    int[] textRect = new int[]
                            {
                                    88 - MainCanvas.getCharWidth(9) / 2 + MainCanvas.getCharWidth(39),
                                    110 - MainCanvas.getCharHeight(9) / 2 + MainCanvas.getCharHeight(39),
                                    MainCanvas.getCharWidth(37) + 88 - MainCanvas.getCharWidth(9) / 2 + MainCanvas.getCharWidth(39),
                                    MainCanvas.getCharHeight(37) + 110 - MainCanvas.getCharHeight(9) / 2 + MainCanvas.getCharHeight(39)
                            };
                    textBuffer = MainCanvas.wrapText(44, 2, textRect[2] - textRect[0]);
                    MainCanvas.drawScrollList(g, MainCanvas.textData, textBuffer, (short) 0, textRect, 5, 2);
                    needRedraw = false;
                }
        }

        if (repaintAll)
        {
            repaintAll = false;
        }

    }

    /**
     * Redraws the map and ball unless the start prompt of a single-level game is already on
     * screen. The HUD is clipped to the play area unless a full or text redraw is due. The drawn
     * position then becomes the previous position for the next frame.
     */
    private static void drawPlay(Graphics g)
    {
        if (subState != 4 || playMode != 1 || needRedraw)
        {
            MainCanvas.drawMap(g, MainCanvas.playArea);
            drawBallTrail(g);
        }

        drawHud(g, !needRedraw && !needsTextRedraw ? MainCanvas.playArea : screenBounds);
        prevBallX = ballX;
        prevBallY = ballY;
    }

    /**
     * Splash sequence: screen 0 shows image 0 for 3 seconds, then screen 1 shows image 1 with a
     * progress bar for at least 3 seconds and until loadProgress reaches 6. The timer restarts
     * because applyPendingState sets needRedraw on the switch.
     */
    private static void drawLoading(Graphics g)
    {
        if (needRedraw)
        {
            needRedraw = false;
            lastFrameTime = System.currentTimeMillis();
        }

        int imageId = gameState == 0 ? 0 : 1;
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        MainCanvas.drawCachedImage(g, imageId, 88, 0, 1, fullScreenRect);
        if (loadingActive)
        {
            g.setClip(9, 204, 159, 7);
            g.setColor(12237499);
            // 26 units per completed step, so 6 steps fill 156 of the 159-unit clip.
            g.fillRect(10, 205, 26 * loadProgress, 5);
        }

        if (gameState == 0 && System.currentTimeMillis() - lastFrameTime > 3000L)
        {
            MainCanvas.releaseImage(0);
            pendingState = 1;
            loadingActive = true;
        }

        if (gameState == 1 && System.currentTimeMillis() - lastFrameTime > 3000L)
        {
            if (loadProgress >= 6)
            {
                pendingState = 2;
                loadingActive = false;
            }
        }

    }

    /**
     * Common frame: a title bar, a footer bar with soft-key labels, and a black body between them.
     */
    private static void drawHeader(Graphics g, int titleId, int leftId, int rightId)
    {
        drawTitle(g, titleId);
        drawFooter(g, leftId, rightId);
        int barHeight = MainCanvas.getGlyphHeight(0) + 6;
        MainCanvas.setClipRect(g, screenBounds);
        g.setColor(0);
        g.fillRect(0, barHeight, 176, 220 - 2 * barHeight);
    }

    private static void drawAbout(Graphics g)
    {
        int barHeight = MainCanvas.getGlyphHeight(0) + 6;
        drawHeader(g, 5, -1, 6);
        int[] textRect = new int[4];
        textRect[1] = barHeight + 5;
        textRect[2] = 176;
        textRect[3] = 220 - barHeight;
        // Draws the wrapped text prepared in applyPendingState and keeps the scroll position the
        // list returns.
        scrollOffset = MainCanvas.drawScrollList(g, MainCanvas.textData, textBuffer, scrollOffset, textRect, 5, 2);
    }

    /**
     * Redrawn only on a full redraw or a key action, which the scroll list uses to scroll.
     */
    private static void drawHelp(Graphics g)
    {
        if (needRedraw || pendingAction != 0)
        {
            int barHeight = MainCanvas.getGlyphHeight(0) + 6;
            drawHeader(g, 4, -1, 6);
            int[] textRect = new int[]
                    {
                            5,
                            barHeight + 4,
                            176,
                            220 - barHeight - 4
                    };
            scrollOffset = MainCanvas.drawScrollList(g, MainCanvas.textData, textBuffer, scrollOffset, textRect, 0, 2);
            needRedraw = false;
        }
    }

    /**
     * Left and right change the number of human slots within 1 to 5. Digits sit at x 29, 58, 87,
     * 116 and 145 with a frame around the choice; without a full redraw only the frame is moved.
     */
    private static void drawPlayerCountPicker(Graphics g)
    {
        int barHeight = MainCanvas.getGlyphHeight(0) + 6;
        int gap = (220 - barHeight * 2) / 3;
        int y = barHeight + gap * 2;

        int prevSlotCount = slotCount;
        switch (pendingAction)
        {
            case 2:
                if (slotCount > 1)
                {
                    --slotCount;
                }
                break;
            case 5:
                if (slotCount < 5)
                {
                    ++slotCount;
                }
        }

        pendingAction = 0;
        if (needRedraw)
        {
            drawHeader(g, 19, 19, 20);
            needRedraw = false;
            MainCanvas.drawText(g, 22, 88, y - gap, 1, 2, screenBounds);

            for (int i = 0; i < 5; ++i)
            {
                MainCanvas.drawBytes(g, toDigits(i + 1), 0, 1, (i + 1) * 29, y, 1, 1, screenBounds);
            }

            g.setClip(slotCount * 29 - MainCanvas.getAdvance(1, 0) / 2 - 5, y - 3, MainCanvas.getAdvance(1, 0) + 10, MainCanvas.getGlyphHeight(1) + 4 + 1);
            g.setColor(16776960);
            g.drawRect(slotCount * 29 - MainCanvas.getAdvance(1, 0) / 2 - 5, y - 3, MainCanvas.getAdvance(1, 0) + 9, MainCanvas.getGlyphHeight(1) + 4);
        }
        else
        {
            // Move the highlight frame from the old choice to the new one
            if (prevSlotCount != slotCount)
            {
                g.setClip(prevSlotCount * 29 - MainCanvas.getAdvance(1, 0) / 2 - 5, y - 3, MainCanvas.getAdvance(1, 0) + 10, MainCanvas.getGlyphHeight(1) + 4 + 1);
                g.setColor(0);
                g.drawRect(prevSlotCount * 29 - MainCanvas.getAdvance(1, 0) / 2 - 5, y - 3, MainCanvas.getAdvance(1, 0) + 9, MainCanvas.getGlyphHeight(1) + 4);
                g.setClip(slotCount * 29 - MainCanvas.getAdvance(1, 0) / 2 - 5, y - 3, MainCanvas.getAdvance(1, 0) + 10, MainCanvas.getGlyphHeight(1) + 4 + 1);
                g.setColor(16776960);
                g.drawRect(slotCount * 29 - MainCanvas.getAdvance(1, 0) / 2 - 5, y - 3, MainCanvas.getAdvance(1, 0) + 9, MainCanvas.getGlyphHeight(1) + 4);
            }

        }
    }

    /**
     * The same kind of picker for the three ball types, placed at x 29, 87 and 145.
     */
    private static void drawBallTypePicker(Graphics g)
    {
        int barHeight = MainCanvas.getGlyphHeight(0) + 6;
        int gap = (220 - barHeight * 2 - MainCanvas.getCharHeight(11)) / 3;
        int y = barHeight + gap * 2;
        short prevBallType = ballType;
        switch (pendingAction)
        {
            case 2:
                if (ballType > 0)
                {
                    --ballType;
                }
                break;
            case 5:
                if (ballType + 1 < 3)
                {
                    ++ballType;
                }
        }

        pendingAction = 0;
        int frameX = 29 - MainCanvas.getCharWidth(11) / 2 - 5;
        int frameWidth = MainCanvas.getCharWidth(11) + 9;
        int frameHeight = MainCanvas.getCharHeight(11) + 4;
        if (needRedraw)
        {
            drawHeader(g, 19, 19, -1);
            needRedraw = false;
            MainCanvas.drawText(g, 23, 88, y - gap, 1, 2, screenBounds);

            for (int i = 0; i < 3; ++i)
            {
                MainCanvas.drawChar(g, 11 + i, 29 + i * 58, y, 1, screenBounds);
            }

            g.setClip(frameX + ballType * 58, y - 3, frameWidth + 1, frameHeight + 1);
            g.setColor(16776960);
            g.drawRect(frameX + ballType * 58, y - 3, frameWidth, frameHeight);
        }
        else if (prevBallType != ballType)
        {
            g.setClip(frameX + prevBallType * 58, y - 3, frameWidth + 1, frameHeight + 1);
            g.setColor(0);
            g.drawRect(frameX + prevBallType * 58, y - 3, frameWidth, frameHeight);
            g.setClip(frameX + ballType * 58, y - 3, frameWidth + 1, frameHeight + 1);
            g.setColor(16776960);
            g.drawRect(frameX + ballType * 58, y - 3, frameWidth, frameHeight);
        }

    }

    /**
     * Draws the results table once per redraw and adds this level's points to each slot's total
     * while drawing. Columns are spaced evenly from measured label widths. Every slot gets a row:
     * human slots by name, computer slots by label 42 and a number counted from 1, or label 15 in
     * a single-level game.
     */
    private static void drawResults(Graphics g)
    {
        if (needRedraw)
        {
            humanScored = false;
            drawHeader(g, -1, playMode == 0 ? 21 : 0, 6);
            needRedraw = false;
            int spacing;
            // The free width is split into 5 equal gaps, or 0 when the labels do not fit.
            if ((spacing = (176 - MainCanvas.measureText(0, 7) - MainCanvas.measureText(0, 8) - MainCanvas.getCharWidth(1) - MainCanvas.measureText(0, 10)) / 5) <= 0)
            {
                spacing = 0;
            }

            int startY = MainCanvas.getGlyphHeight(0) + 8;
            int x1 = spacing + MainCanvas.measureText(0, 7) / 2;
            int x2 = x1 + MainCanvas.measureText(0, 7) / 2 + MainCanvas.getCharWidth(1) / 2 + spacing;
            int x3 = x2 + MainCanvas.getCharWidth(1) / 2 + MainCanvas.measureText(0, 9) / 2 + spacing;
            int x4 = x3 + MainCanvas.measureText(0, 9) / 2 + MainCanvas.measureText(0, 10) / 2 + spacing;
            MainCanvas.drawText(g, 15, x1, 3, 1, 2, screenBounds);
            MainCanvas.drawChar(g, 0, x2, 7 + MainCanvas.getGlyphHeight(0) / 2 - MainCanvas.getCharHeight(1) / 2, 1, screenBounds);
            MainCanvas.drawText(g, 9, x3, 3, 1, 0, screenBounds);
            MainCanvas.drawText(g, 10, x4, 3, 1, 0, screenBounds);
            int rowY = startY;

            for (int i = 0; i < slotMoves.length; ++i)
            {
                try
                {
                    if (i < slotCount && slotNames[i] != null)
                    {
                        MainCanvas.drawBytes(g, slotNames[i], 0, slotNames[i].length, x1, startY + i * MainCanvas.getGlyphHeight(1), 1, 0, screenBounds);
                    }
                    else if (playMode == 1)
                    {
                        MainCanvas.drawText(g, 15, x1, startY + i * MainCanvas.getGlyphHeight(1), 1, 0, screenBounds);
                    }
                    else
                    {
                        MainCanvas.drawText(g, 42, x1 - 4, startY + i * MainCanvas.getGlyphHeight(1), 1, 0, screenBounds);
                        MainCanvas.drawBytes(g, toDigits(i - slotCount + 1), 0, toDigits(i - slotCount + 1).length, x1 + MainCanvas.measureText(0, 42) / 2 + 3, startY + i * MainCanvas.getGlyphHeight(1), 1, 0, screenBounds);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // Points are 100 * cost / moves, or 0 for a slot over the limit in a normal game,
                // whose moves column then shows label 34 instead of a number.
                int points = 0;
                if (playMode == 0 && slotMoves[i] > levelLimits[levelIndex])
                {
                    points = 0;
                }
                else
                {
                    points = 100 * levelCosts[levelIndex] / slotMoves[i];
                }

                // humanScored means at least one human slot scored, and it decides whether the
                // game continues.
                if (i < slotCount && points > 0)
                {
                    humanScored = true;
                }

                // Totals grow here, so each level's points are added by the redraw that draws this
                // table.
                slotScores[i] += points;

                if (points <= 0)
                {
                    try
                    {
                        MainCanvas.drawText(g, 34, x2, rowY, 1, 2, screenBounds);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    MainCanvas.drawBytes(g, toDigits(slotMoves[i]), 0, toDigits(slotMoves[i]).length, x2, rowY, 1, 1, screenBounds);
                }

                MainCanvas.drawBytes(g, toDigits(points), 0, toDigits(points).length, x3, rowY, 1, 1, screenBounds);
                MainCanvas.drawBytes(g, toDigits(slotScores[i]), 0, toDigits(slotScores[i]).length, x4, rowY, 1, 1, screenBounds);
                rowY += MainCanvas.getGlyphHeight(1);
            }

            // Footer and banner: a single-level game, a replay or a finished final level end here;
            // a human score offers the next level; otherwise the game is over.
            if (playMode == 1 || replayMode || humanScored && levelIndex == 14)
            {
                drawFooter(g, -1, 6);
                drawTitleBar(g, 2576878, rowY, true, 6);
                Feedback.playClip((byte)2);
            }
            else if (humanScored)
            {
                drawTitleBar(g, 2576878, rowY, true, 14);
                Feedback.playClip((byte)2);
            }
            else
            {
                drawFooter(g, -1, 6);
                drawTitleBar(g, 2576878, rowY, true, 38);
                Feedback.playClip((byte)3);
            }

            // Last level finished: show the podium of the top three slots
            if (humanScored && levelIndex == 14 && playMode == 0)
            {
                MainCanvas.releaseImage(3);
                needRedraw = true;
                // Exchange sort of slotScores in descending order that moves the slot numbers in
                // order along with them; the first three entries fill the podium.
                byte[] order = new byte[slotScores.length];

                byte b1;
                for (b1 = 0; b1 < order.length; ++b1)
                {
                    order[b1] = b1;
                }

                for (b1 = 0; b1 < slotScores.length; ++b1)
                {
                    for (int j = b1; j < slotScores.length; ++j)
                    {
                        if (slotScores[j] > slotScores[b1])
                        {
                            short tmpScore = slotScores[b1];
                            byte tmpIndex = order[b1];
                            slotScores[b1] = slotScores[j];
                            order[b1] = order[j];
                            slotScores[j] = tmpScore;
                            order[j] = tmpIndex;
                        }
                    }
                }

                drawHeader(g, 41, -1, 6);
                // Podium places: first in the center, raised to y 146; second on the left and
                // third on the right, at y 164.
                int[] x = new int[] {88, 34, 142};
                int[] y = new int[] {146, 164, 164};
                MainCanvas.drawCharString(g, 0, 90, 158, 0, screenBounds);

                for (int i = 0; i < 3; ++i)
                {
                    g.setClip(x[i] - 30, y[i] - 2, 61, 13);
                    g.setColor(13685205);
                    g.fillRect(x[i] - 29, y[i] - 1, 58, 10);
                    g.setColor(-1);
                    g.drawLine(x[i] - 30, y[i] - 2, x[i] + 29, y[i] - 2);
                    g.drawLine(x[i] - 30, y[i] - 2, x[i] - 30, y[i] + 9);
                    g.setColor(8487558);
                    g.drawLine(x[i] - 29, y[i] + 9, x[i] + 29, y[i] + 9);
                    g.drawLine(x[i] + 29, y[i] - 1, x[i] + 29, y[i] + 9);
                    if (order[i] < slotCount && slotNames[order[i]] != null)
                    {
                        MainCanvas.drawBytes(g, slotNames[order[i]], 0, slotNames[order[i]].length, x[i], y[i], 1, 0, screenBounds);
                    }
                    else
                    {
                        MainCanvas.drawText(g, 42, x[i] - 6, y[i], 1, 0, screenBounds);
                        MainCanvas.drawBytes(g, toDigits(order[i] - slotCount + 1), 0, toDigits(order[i] - slotCount + 1).length, x[i] + MainCanvas.measureText(0, 42) / 2 + 1, y[i], 1, 0, screenBounds);
                    }
                }

                needRedraw = false;
            }
        }
    }

    /**
     * Name entry screen: a 7-column glyph grid of 4 rows, or 5 when text 13 holds more than 28
     * glyphs, under a field showing the name. Direction actions move the cursor with wrap-around.
     * A full redraw paints everything; otherwise only the caret blink and the cursor frames
     * change.
     */
    private static void drawNameEntry(Graphics g)
    {
        int charCount = MainCanvas.textOffsets[14] - MainCanvas.textOffsets[13];
        byte extraRow = 0;
        if (charCount > 28)
        {
            extraRow = 1;
        }

        int count = 4 + extraRow;
        if (pendingAction != 0)
        {
            prevCursorX = cursorX;
            prevCursorY = cursorY;
            switch (pendingAction)
            {
                case 1:
                    --cursorY;
                    if (cursorY < 0)
                    {
                        cursorY = count - 1;
                    }
                    break;
                case 2:
                    --cursorX;
                    if (cursorX < 0)
                    {
                        cursorX = 6;
                    }
                    break;
                case 5:
                    ++cursorX;
                    if (cursorX > 6)
                    {
                        cursorX = 0;
                    }
                    break;
                case 6:
                    ++cursorY;
                    if (cursorY > count - 1)
                    {
                        cursorY = 0;
                    }
            }

            pendingAction = 0;
        }

        int startY = 36;
        // The rows share 112 units: with glyph height 12 and 4 rows, each gap is (112 - 48) / 4 =
        // 16.
        int rowSpacing = (112 - MainCanvas.getGlyphHeight(0) * count) / count;
        if (needRedraw)
        {
            if (currentSlot + 1 == slotCount)
            {
                // On the last slot the right soft key shows label 27, before that label 21; it
                // appears only once the name has a glyph.
                drawHeader(g, -1, 19, slotNames[currentSlot] != null && slotNames[currentSlot].length > 0 ? 27 : -1);
            }
            else
            {
                drawHeader(g, -1, 19, slotNames[currentSlot] != null && slotNames[currentSlot].length > 0 ? 21 : -1);
            }

            // Title: the slot number followed by label 15, centered as a pair.
            int titleX = 88 - (MainCanvas.measureText(0, 15) - MainCanvas.getAdvance(0, 0)) / 2 - 2;
            MainCanvas.drawBytes(g, toDigits(currentSlot + 1), 0, 1, titleX, 3, 0, 0, screenBounds);
            MainCanvas.drawText(g, 15, titleX + 2 + 1 + MainCanvas.getAdvance(0, 0), 3, 0, 0, screenBounds);
            needRedraw = false;
            g.setClip(10, 36, 156, MainCanvas.getGlyphHeight(2) + 6);
            g.setColor(8347984);
            g.fillRect(10, 36, 156, MainCanvas.getGlyphHeight(2) + 6);
            if (slotNames[currentSlot] != null && slotNames[currentSlot].length > 0)
            {
                MainCanvas.drawBytes(g, slotNames[currentSlot], 0, slotNames[currentSlot].length, 88, 43, 5, 2, screenBounds);
            }

            startY += 55;
            int charIndex = 0;

            for (int row = 0; row < count; ++row)
            {
                for (int col = 0; col < 7; ++col)
                {
                    // Column x is 8 + 160 * (col + 1) / 8, running from 28 at column 0 to 148 at
                    // column 6.
                    MainCanvas.drawGlyph(g, 2, MainCanvas.textData[MainCanvas.textOffsets[13] + charIndex], 8 + 160 * (col + 1) / 8, startY, 5, screenBounds);
                    ++charIndex;
                    if (charIndex >= charCount)
                    {
                        break;
                    }
                }

                startY += MainCanvas.getGlyphHeight(2) + rowSpacing;
            }

        }
        else
        {
            // Blinking text cursor
            ++blinkTimer;
            g.setClip(0, 0, 176, 220);
            if (blinkTimer < 5)
            {
                g.setColor(16777215);
            }
            else
            {
                g.setColor(8347984);
            }

            int caretX;
            if (slotNames[currentSlot] != null)
            {
                // The caret sits right of the centered name, half the name's width past x 89, and
                // is hidden once the name has 5 glyphs.
                caretX = 89 + MainCanvas.measureBytes(2, slotNames[currentSlot], 0, slotNames[currentSlot].length) / 2;
                if (slotNames[currentSlot].length < 5)
                {
                    g.drawLine(caretX, 38, caretX, 48);
                }
            }
            else
            {
                g.drawLine(89, 38, 89, 48);
            }

            if (blinkTimer > 10)
            {
                blinkTimer = 0;
            }

            g.setColor(0);
            // Erases the frame at the previous cell, then draws it at the current one; 91 is the
            // grid's first row (36 + 55).
            g.drawRect(8 + 160 * (prevCursorX + 1) / 8 - 7 - 1, 91 + (MainCanvas.getGlyphHeight(2) + rowSpacing) * prevCursorY - 7, 17, 14);
            g.setColor(16777215);
            g.drawRect(8 + 160 * (cursorX + 1) / 8 - 7 - 1, 91 + (MainCanvas.getGlyphHeight(2) + rowSpacing) * cursorY - 7, 17, 14);
        }
    }

    /**
     * Scrolling list with optional per-item values. The items layout is [0] item count n, [1..n]
     * value counts, [n+1..2n] text ids, then every item's value entries in order. Returns the new
     * selection. replayMode is set when the highlighted value is drawn as a number.
     */
    private static byte drawSelectList(Graphics g, int titleId, int leftId, int rightId, int activeLeftId, short[] items, byte[] values, byte selected, boolean numbered, int countOverride)
    {
        // Rows that fit between the bars: 220 / barHeight - 2, capped at the item count. The row
        // height divides the body into visible + 1 parts.
        int barHeight = MainCanvas.getGlyphHeight(0) + 6;
        int itemCount = countOverride != -1 ? countOverride : items[0];
        int visible;
        if ((visible = 220 / barHeight - 2) > itemCount)
        {
            visible = itemCount;
        }

        int rowHeight;
        int itemY = (rowHeight = (220 - 2 * barHeight) / (visible + 1)) + barHeight - 4;
        byte prevSelected = selected;
        byte prevValue = 0;
        if (values != null)
        {
            // Value of the highlighted row before input, used below to detect a change.
            prevValue = values[selected];
        }

        switch (pendingAction)
        {
            case 1:
                if (selected > 0)
                {
                    --selected;
                }
                else
                {
                    selected = (byte)(itemCount - 1);
                }
                break;
            case 2:
                if (values != null)
                {
                    if (values[selected] > 0)
                    {
                        --values[selected];
                    }
                    else
                    {
                        values[selected] = (byte)(items[1 + selected] - 1);
                    }
                }
                break;
            case 5:
                if (values != null)
                {
                    if (values[selected] < items[1 + selected] - 1)
                    {
                        ++values[selected];
                    }
                    else
                    {
                        values[selected] = 0;
                    }
                }
                break;
            case 6:
                if (selected < itemCount - 1)
                {
                    ++selected;
                }
                else
                {
                    selected = 0;
                }
        }

        pendingAction = 0;
        // Scrolls so the selection becomes the last visible row once it passes the window: with 8
        // visible rows, selection 10 shows rows 3 to 10.
        int first = 0;
        if (selected >= visible)
        {
            first = selected - visible + 1;
        }

        int prevFirst = 0;
        if (prevSelected >= visible)
        {
            prevFirst = prevSelected - visible + 1;
        }

        // A scrolled list needs a full redraw when the selection moves
        if ((first > 0 || prevFirst > 0) && prevSelected != selected)
        {
            // A move while the list is scrolled changes which rows are on screen, so the whole
            // list is redrawn.
            needRedraw = true;
        }

        if (needRedraw)
        {
            replayMode = false;
            drawHeader(g, titleId, leftId, rightId);
            needRedraw = false;

            for (int index = first; index < visible + first; ++index)
            {
                // A highlighted row with a numeric value switches the left soft key to
                // activeLeftId and marks a replay as available.
                if (drawSelectItem(g, itemY, index, items, values, selected == index, numbered) && index == selected)
                {
                    drawFooter(g, activeLeftId, rightId);
                    replayMode = true;
                }

                itemY += rowHeight;
            }

            return selected;
        }
        else
        {
            // Unscrolled list: only the old and new highlighted rows are repainted, and the left
            // soft-key label depends on whether the new row has a numeric value.
            if (prevSelected != selected)
            {
                drawSelectItem(g, barHeight - 4 + rowHeight * (prevSelected + 1 - prevFirst), prevSelected, items, values, false, numbered);
                if (drawSelectItem(g, barHeight - 4 + rowHeight * (selected + 1 - first), selected, items, values, true, numbered))
                {
                    replayMode = true;
                    drawFooter(g, activeLeftId, rightId);
                }
                else
                {
                    replayMode = false;
                    drawFooter(g, leftId, rightId);
                }
            }

            if (values != null && prevValue != values[selected])
            {
                drawSelectItem(g, barHeight - 4 + rowHeight * (selected + 1 - first), selected, items, values, true, numbered);
            }

            return selected;
        }
    }

    /**
     * Same input rules as drawSelectList but without scrolling. It repaints the whole list on
     * every call, centered vertically, with rows barHeight + 2 apart.
     */
    private static byte drawSelectGrid(Graphics g, int titleId, int leftId, int rightId, int activeLeftId, short[] items, byte[] values, byte selected, boolean numbered, int countOverride)
    {
        int barHeight = MainCanvas.getGlyphHeight(2) + 6;
        int itemCount = countOverride != -1 ? countOverride : items[0];
        int visible;
        if ((visible = 220 / barHeight - 2) > itemCount)
        {
            visible = itemCount;
        }

        int rowHeight = barHeight + 2;
        int itemY = (220 + rowHeight - visible * rowHeight) / 2 - 5;

        switch (pendingAction)
        {
            case 1:
                if (selected > 0)
                {
                    --selected;
                }
                else
                {
                    selected = (byte)(itemCount - 1);
                }
                break;
            case 2:
                if (values != null)
                {
                    if (values[selected] > 0)
                    {
                        --values[selected];
                    }
                    else
                    {
                        values[selected] = (byte)(items[1 + selected] - 1);
                    }
                }
                break;
            case 5:
                if (values != null)
                {
                    if (values[selected] < items[1 + selected] - 1)
                    {
                        ++values[selected];
                    }
                    else
                    {
                        values[selected] = 0;
                    }
                }
                break;
            case 6:
                if (selected < itemCount - 1)
                {
                    ++selected;
                }
                else
                {
                    selected = 0;
                }
        }

        pendingAction = 0;
        replayMode = false;
        drawHeader(g, titleId, leftId, rightId);
        needRedraw = false;

        for (int index = 0; index < visible; ++index)
        {
            if (drawSelectItem(g, itemY, index, items, values, selected == index, numbered) && index == selected)
            {
                drawFooter(g, activeLeftId, rightId);
                replayMode = true;
            }

            itemY += rowHeight;
        }

        return selected;
    }

    /**
     * Draws one row: the highlight bar or a black fill, the label (centered, or at x 5 when the
     * list has values), an optional 1-based number, and the row's value right-aligned at x 171.
     * Returns true when the value is drawn as a number.
     */
    private static boolean drawSelectItem(Graphics g, int y, int index, short[] items, byte[] values, boolean selected, boolean numbered)
    {
        int barHeight = MainCanvas.getGlyphHeight(0) + 6;
        if (selected)
        {
            drawBar(g, 2576878, y - 3);
        }
        else
        {
            g.setClip(0, y - 3, 176, barHeight);
            g.setColor(0);
            g.fillRect(0, y - 3, 176, barHeight);
        }

        MainCanvas.drawText(g, items[items[0] + 1 + index], values != null ? 5 : 88 - MainCanvas.measureText(2, items[items[0] + 1 + index]) / 2, y, 0, 2, screenBounds);
        if (numbered)
        {
            MainCanvas.drawBytes(g, toDigits(index + 1), 0, toDigits(index + 1).length, values != null ? 5 + MainCanvas.measureText(2, items[items[0] + 1 + index]) + 2 : 88 + MainCanvas.measureText(2, items[items[0] + 1 + index]) / 2 + 2, y, 0, 2, screenBounds);
        }

        if (values != null)
        {
            int valueOffset = 0;

            // Start of this item's value entries: the sum of the value counts of all earlier
            // items.
            for (int i = 0; i < index; ++i)
            {
                valueOffset += items[i + 1];
            }

            // Entries below 20 are numbers rather than text ids
            if (items[items[0] * 2 + 1 + valueOffset + values[index]] < 20)
            {
                MainCanvas.drawBytes(g, toDigits(items[items[0] * 2 + 1 + valueOffset]), 0, toDigits(items[items[0] * 2 + 1 + valueOffset]).length, 171, y, 2, 2, screenBounds);
                return true;
            }

            MainCanvas.drawText(g, items[items[0] * 2 + 1 + valueOffset + values[index]], 171, y, 2, 2, screenBounds);
        }

        return false;
    }

    /**
     * Records list of all 15 levels. Highlighting a level that has a record sets replayMode and
     * shows label 40 on the left soft key.
     */
    private static void drawRecords(Graphics g)
    {
        recordsCursor = drawSelectList(g, 2, -1, 18, 40, levelInfo, levelInfoSelect, recordsCursor, true, -1);
    }

    /**
     * Decimal digits of value, most significant first, one digit per byte. 125 gives {1, 2, 5}; 0
     * and negative values give {0}. At most 7 digits fit.
     */
    private static byte[] toDigits(int value)
    {
        byte[] reversed = new byte[7];
        int count = 1;

        for (int place = 1; place <= value; place *= 10)
        {
            reversed[count - 1] = (byte)(value % (place * 10) / place);
            ++count;
        }

        byte[] digits = new byte[count == 1 ? 1 : count - 1];

        for (int i = 0; i < count - 1; ++i)
        {
            digits[i] = reversed[count - i - 2];
        }

        return digits;
    }

    /**
     * airTimer rises while a rolling ball in the air is above 3/4 of the cap and falls
     * otherwise. It also runs down while aiming.
     */
    private static void drawBallTrail(Graphics g)
    {
        // step, px and py are reused below for the shadow's x, y and size.
        int step;
        int px;
        int py;
        // Aiming guide dots
        if (subState == 0 && !ballInAir)
        {
            for (step = 2; step <= 12; ++step)
            {
                // Dots every step * 60 * cos / 60000 units along the heading for steps 2 to 12,
                // with sprite 6 for the last one. The + 15 matches the vertical offset used for
                // the ball sprite.
                px = ballX - MainCanvas.cameraX + step * 60 * MainCanvas.cosDegrees(MainCanvas.normalizeAngle(ballAngle)) / 60000;
                py = ballY - MainCanvas.cameraY + step * 60 * MainCanvas.sinDegrees(MainCanvas.normalizeAngle(ballAngle)) / 60000 + 15;
                if (step == 12)
                {
                    MainCanvas.drawChar(g, 6, px, py, 5, MainCanvas.playArea);
                }
                else
                {
                    MainCanvas.drawChar(g, 5, px, py, 5, MainCanvas.playArea);
                }
            }
        }

        // While the ball rolls fast in the air the timer rises above 3/4 of the cap and falls
        // between 1/2 and 3/4. While aiming it runs down; in every other case the air state ends.
        if (ballSpeed > maxSpeed / 2 && subState == 2 && ballInAir)
        {
            if (ballSpeed > 3 * maxSpeed / 4)
            {
                ++airTimer;
            }

            if (ballSpeed <= 3 * maxSpeed / 4 && airTimer > 0)
            {
                --airTimer;
            }
        }
        else if (subState == 0 && airTimer > 0)
        {
            --airTimer;
        }
        else
        {
            ballInAir = false;
            airTimer = 0;
        }

        // Shadow that grows while the ball is in the air
        if (airTimer > 0 && ballInAir)
        {
            // The shadow's x decreases and its y increases by airTimer * 3 / 2. Its size is 30 /
            // (2 * ((airTimer + 4) / 4)): timer 1 to 3 gives 15, 4 to 7 gives 7, 8 to 11 gives 5,
            // 12 to 19 gives 3, and 20 onward gives 2 or less. Sizes 5 and 7 are built from
            // rectangles, other sizes are filled circles.
            step = prevBallX - MainCanvas.cameraX - MainCanvas.getCharWidth(1) / 2 - airTimer * 3 / 2;
            px = prevBallY - MainCanvas.cameraY - MainCanvas.getCharWidth(1) / 2 + 15 + airTimer * 3 / 2;
            py = 30 / (2 * ((airTimer + 4) / 4));
            MainCanvas.setClipRect(g, MainCanvas.playArea);
            g.setColor(0);
            switch (py)
            {
                case 5:
                    g.fillRect(step + 1, px, 3, 5);
                    g.fillRect(step, px + 1, 5, 3);
                    break;
                case 7:
                    g.fillRect(step + 2, px, 3, 7);
                    g.fillRect(step, px + 2, 7, 3);
                    g.fillRect(step + 1, px + 1, 5, 5);
                    break;
                case 15:
                    g.fillArc(step, px, py, py, 0, 360);
                    break;
                default:
                    g.fillArc(step, px, py, py, 0, 360);
            }
        }

        // The ball sprite is hidden during the start prompt.
        if (subState != 4)
        {
            MainCanvas.drawChar(g, pickBallSprite(), prevBallX - MainCanvas.cameraX - MainCanvas.getCharWidth(1) / 2, prevBallY - MainCanvas.cameraY - MainCanvas.getCharWidth(1) / 2 + 15, 0, MainCanvas.playArea);
        }

    }

    /**
     * Draws the overlay for the phase (power meter while charging, start prompt in subState 4),
     * the frame sprites, the soft-key labels on full redraws, and the move, base count and level
     * counters when requested. needRedraw is cleared at the end.
     */
    private static void drawHud(Graphics g, int[] clip)
    {
        int textY = (19 - MainCanvas.getGlyphHeight(0)) / 2;
        switch (subState)
        {
            case 1:
                // Power meter
                int meterY = 220 - MainCanvas.getCharHeight(8) - MainCanvas.getCharHeight(7) - 2;
                // Meter fill is 85 * (speed - 10) / (maxSpeed - 8). Example with maxSpeed 100 and
                // speed 55: 85 * 45 / 92 = 41 units, with the marker sprite 3 units past the fill.
                int fill = 85 * (ballSpeed - 10) / (maxSpeed - 10 + 2);
                int x = 88 - MainCanvas.getCharWidth(8) / 2 + 38;
                g.setClip(x, meterY + 25, 85, 10);
                g.setColor(0);
                g.fillRect(x, meterY + 25, 85, 10);
                g.setColor(16776960);
                g.fillRect(x, meterY + 25, fill, 10);
                MainCanvas.drawChar(g, 8, 88, meterY, 1, clip);
                MainCanvas.drawChar(g, 10, x + 3 + fill, meterY, 1, clip);
                break;
            case 4:
                if (playMode == 1)
                {
                    // The single-level prompt sets dragging, so the camera code in updateGame runs
                    // while the hint text is shown.
                    dragging = true;
                    MainCanvas.drawChar(g, 9, 88 - MainCanvas.getCharWidth(9) / 2, 110 - MainCanvas.getCharHeight(9) / 2, 0, clip);
                    int[] textRect = new int[]
                            {
                                    88 - MainCanvas.getCharWidth(9) / 2 + MainCanvas.getCharWidth(39),
                                    110 - MainCanvas.getCharHeight(9) / 2 + MainCanvas.getCharHeight(39),
                                    MainCanvas.getCharWidth(38) + 88 - MainCanvas.getCharWidth(9) / 2 + MainCanvas.getCharWidth(39),
                                    MainCanvas.getCharHeight(38) + 110 - MainCanvas.getCharHeight(9) / 2 + MainCanvas.getCharHeight(39)
                            };
                    scrollOffset = MainCanvas.drawScrollList(g, MainCanvas.textData, textBuffer, scrollOffset, textRect, 1, 2);
                }
                else
                {
                    MainCanvas.drawCharString(g, 1, 88, 110 + MainCanvas.getCharHeight(9) / 2, 0, screenBounds);
                    int[] textRect = new int[]
                            {
                                    88 - MainCanvas.getCharWidth(9) / 2 + MainCanvas.getCharWidth(39),
                                    110 - MainCanvas.getCharHeight(9) / 2 + MainCanvas.getCharHeight(39),
                                    MainCanvas.getCharWidth(37) + 88 - MainCanvas.getCharWidth(9) / 2 + MainCanvas.getCharWidth(39),
                                    MainCanvas.getCharHeight(37) + 110 - MainCanvas.getCharHeight(9) / 2 + MainCanvas.getCharHeight(39)
                            };
                    if (replayMode)
                    {
                        if (recordNames[levelIndex] != null && recordNames[levelIndex].length > 0)
                        {
                            MainCanvas.drawBytes(g, recordNames[levelIndex], 0, recordNames[levelIndex].length, (textRect[0] + textRect[2]) / 2, (textRect[1] + (textRect[1] + textRect[3]) / 2) / 2, 1, 0, screenBounds);
                        }
                    }
                    else if (slotNames[currentSlot] != null && slotNames[currentSlot].length > 0)
                    {
                        MainCanvas.drawBytes(g, slotNames[currentSlot], 0, slotNames[currentSlot].length, (textRect[0] + textRect[2]) / 2, (textRect[1] + (textRect[1] + textRect[3]) / 2) / 2, 1, 0, screenBounds);
                    }

                    MainCanvas.drawText(g, 16, (textRect[0] + textRect[2]) / 2, (textRect[1] + textRect[3]) / 2, 1, 0, clip);
                }
        }

        MainCanvas.drawChar(g, 22, 0, 0, 0, clip);
        MainCanvas.drawChar(g, 7, 0, 220 - MainCanvas.getCharHeight(7), 0, needRedraw ? screenBounds : MainCanvas.playArea);
        if (needRedraw)
        {
            if (subState == 4)
            {
                MainCanvas.drawText(g, 21, 2, 217, 8, 0, screenBounds);
            }
            else if (!replayMode && subState != 2)
            {
                MainCanvas.drawText(g, 23, 2, 217, 8, 0, screenBounds);
            }

            if (replayMode || subState != 2)
            {
                MainCanvas.drawText(g, 18, 174, 217, 10, 0, screenBounds);
            }

            needsTextRedraw = true;
        }

        if (needsTextRedraw)
        {
            needsTextRedraw = false;
            // In a normal game the move count shown stops at the level limit.
            byte[] moves = toDigits(slotMoves[currentSlot] < levelLimits[levelIndex] || playMode == 1 ? slotMoves[currentSlot] : levelLimits[levelIndex]);
            MainCanvas.drawBytes(g, moves, 0, moves.length, 20, textY, 0, 0, screenBounds);
            MainCanvas.drawBytes(g, toDigits(levelCosts[levelIndex]), 0, toDigits(levelCosts[levelIndex]).length, 42 + MainCanvas.measureText(0, 8) + 3, textY, 0, 0, screenBounds);
            MainCanvas.drawBytes(g, toDigits(levelIndex + 1), 0, toDigits(levelIndex + 1).length, 90 + MainCanvas.measureText(0, 7), textY, 0, 0, screenBounds);
            MainCanvas.drawText(g, 8, 42, textY, 0, 0, clip);
            MainCanvas.drawText(g, 7, 90, textY, 0, 0, clip);
        }

        MainCanvas.drawChar(g, 11 + ballType, 154, 3, 1, screenBounds);
        needRedraw = false;
    }

    /**
     * Performs the screen change stored in pendingState: stops sound, forces a full redraw and
     * does the loading the new screen needs. Does nothing while pendingState is -100.
     */
    private static void applyPendingState()
    {
        if (pendingState == -100)
        {
            return;
        }

        Feedback.stopClip();
        Feedback.unlock();
        needRedraw = true;
        repaintAll = true;
        switch (pendingState)
        {
            case 2:
                MainCanvas.loadStage1();
                break;
            case 3:
                MainCanvas.loadStage3();
                loadLevel();
                if (resumingGame && !replayMode)
                {
                    MainCanvas.loadGame();
                }

                if (playMode == 1)
                {
                    // A random hint text id from 46 upward (46 + randomInt(11)), wrapped to the
                    // width of the hint box.
                    textBuffer = MainCanvas.wrapText(46 + MainCanvas.randomInt(11), 2, MainCanvas.getCharWidth(38) - 5);
                    scrollOffset = 0;
                }
                break;
            case 4:
                if (levelIndex == 14 && playMode == 0)
                {
                    MainCanvas.loadStage4();
                }
                break;
            case 5:
                MainCanvas.loadStage5();
                scrollOffset = 0;
                textBuffer = MainCanvas.wrapText(12, 2, 156);
                break;
            case 6:
                scrollOffset = 0;
                textBuffer = MainCanvas.wrapText(11, 2, 156);
                break;
            case 11:
                MainCanvas.loadTables();
                if (savedPath != null)
                {
                    // Example: records stored for 3 levels make levels 1 to 4 selectable.
                    unlockedLevels = savedPath[0] + 1;
                }
                else
                {
                    unlockedLevels = 1;
                }

                if (unlockedLevels > 15)
                {
                    unlockedLevels = 15;
                }
                break;
        }

        gameState = pendingState;
        pendingState = -100;
    }

    /**
     * Loads the map file named after the level number, such as "0.dat" for the first level. It
     * then resets the current slot's move count, the ball's motion, the phase to the start prompt,
     * and the camera.
     */
    public static final void loadLevel()
    {
        MainCanvas.loadMap(levelIndex + ".dat");
        slotMoves[currentSlot] = 0;
        isMoving = false;
        humanScored = false;
        subState = 4;
        MainCanvas.cameraX = 0;
        MainCanvas.cameraY = 0;
        MainCanvas.initView();
    }

    /**
     * Sets the menu ring from savedGameExists and marks the animation as idle by copying
     * menuIndex.
     */
    private static void updateMenuRange()
    {
        if (savedGameExists)
        {
            menuLength = 6;
            menuOffset = 0;
        }
        else
        {
            menuLength = 5;
            menuOffset = 1;
        }

        prevMenuIndex = menuIndex;
    }

    /**
     * Main menu: a splash image with one entry label between two arrows. Left and right start a
     * 4-frame slide in which the old label moves out by scrollStep * 312 / 5 / 2 (31, 62, 93, 124)
     * and the new one follows 156 units behind. Meanwhile the arrow on the pressed side bounces
     * out by 1, 3, 2, 1.
     */
    private static void drawMainMenu(Graphics g)
    {
        if (pendingAction != 0 && menuIndex == prevMenuIndex)
        {
            if (pendingAction == 2)
            {
                ++scrollStep;
                scrollDir = 1;
                if (menuIndex > 0)
                {
                    --menuIndex;
                }
                else
                {
                    // Wraps from the first entry to the last one, menuLength.
                    menuIndex = menuLength;
                }
            }
            else if (pendingAction == 5)
            {
                ++scrollStep;
                scrollDir = -1;
                if (menuIndex < menuLength)
                {
                    ++menuIndex;
                }
                else
                {
                    menuIndex = 0;
                }
            }
        }

        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        MainCanvas.drawCachedImage(g, 1, 88, 0, 1, screenBounds);
        int arrowY = 206 + MainCanvas.getGlyphHeight(0) / 2 - 5;
        int[] labelClip = new int[]{19, 206, 156, 206 + MainCanvas.getGlyphHeight(0)};
        int rightShift;
        int leftShift;
        // Slide the old and new labels across while the arrows bounce
        if (scrollStep > 0)
        {
            MainCanvas.drawText(g, prevMenuIndex + menuOffset, 88 + scrollDir * scrollStep * 312 / 5 / 2, 206, 1, 0, labelClip);
            MainCanvas.drawText(g, menuIndex + menuOffset, 88 + scrollDir * scrollStep * 312 / 5 / 2 - scrollDir * 312 / 2, 206, 1, 0, labelClip);
            rightShift = 0;
            if (scrollDir == -1)
            {
                if (scrollStep >= 2)
                {
                    rightShift = 5 - scrollStep;
                }
                else
                {
                    rightShift = scrollStep;
                }
            }

            MainCanvas.drawChar(g, 14, 158 + rightShift, arrowY, 0, screenBounds);
            leftShift = 0;
            if (scrollDir == 1)
            {
                if (scrollStep >= 2)
                {
                    leftShift = 5 - scrollStep;
                }
                else
                {
                    leftShift = scrollStep;
                }
            }

            MainCanvas.drawChar(g, 15, 10 - leftShift, arrowY, 0, screenBounds);
            ++scrollStep;
            if (scrollStep >= 5)
            {
                scrollStep = 0;
                prevMenuIndex = menuIndex;
            }
        }
        else
        {
            MainCanvas.drawChar(g, 15, 10, arrowY, 0, screenBounds);
            MainCanvas.drawChar(g, 14, 158, arrowY, 0, screenBounds);
            MainCanvas.drawText(g, menuIndex + menuOffset, 88, 206, 1, 0, screenBounds);
        }

        Feedback.playOnce((byte) 0);
    }

    private static void drawTitle(Graphics g, int titleId)
    {
        drawBar(g, 2500134, 0);
        if (titleId != -1)
        {
            MainCanvas.drawText(g, titleId, 88, 3, 1, 0, screenBounds);
        }

    }

    private static void drawBar(Graphics g, int color, int top)
    {
        drawTitleBar(g, color, top, false, -1);
    }

    /**
     * Bar of glyph height + 6 filled with color, with edge lines in that color blended a third of
     * the way toward 16777215. An optional icon sprite sits at the left, with a label after it.
     */
    private static void drawTitleBar(Graphics g, int color, int top, boolean withIcon, int textId)
    {
        int barHeight = MainCanvas.getGlyphHeight(0) + 6;
        g.setClip(0, top, 176, barHeight);
        g.setColor(color);
        g.fillRect(0, top + 1, 176, barHeight - 2);
        g.setColor(blendColor(color, 16777215, 3, 1));
        g.drawLine(0, top, 176, top);
        g.drawLine(0, top + barHeight - 1, 176, top + barHeight - 1);
        if (withIcon)
        {
            MainCanvas.drawChar(g, 14, 5, top + barHeight / 2 - MainCanvas.getCharHeight(14) / 2, 0, screenBounds);
        }

        if (textId != -1)
        {
            MainCanvas.drawText(g, textId, 5 + MainCanvas.getCharWidth(14) + 5, top + barHeight / 2 - MainCanvas.getGlyphHeight(0) / 2, 0, 0, screenBounds);
        }

    }

    /**
     * Bottom bar with the left label anchored at x 2 and the right label at x 174.
     */
    private static void drawFooter(Graphics g, int leftId, int rightId)
    {
        drawBar(g, 2500134, 220 - (MainCanvas.getGlyphHeight(0) + 6));
        if (leftId != -1)
        {
            MainCanvas.drawText(g, leftId, 2, 218, 8, 0, screenBounds);
        }

        if (rightId != -1)
        {
            MainCanvas.drawText(g, rightId, 174, 218, 10, 0, screenBounds);
        }

    }

    /**
     * Per-channel weighted average of two colors packed as 8-bit red, green and blue: weight parts
     * of color2 and total - weight parts of color1. Example with total 3 and weight 1: a channel
     * of 90 blended with 255 gives (90 * 2 + 255) / 3 = 145.
     */
    public static final int blendColor(int color1, int color2, int total, int weight)
    {
        int blue1 = color1 & 0xFF;
        int green1 = color1 >> 8 & 0xFF;
        int red1 = color1 >> 16 & 0xFF;
        int blue2 = color2 & 0xFF;
        int green2 = color2 >> 8 & 0xFF;
        int red2 = color2 >> 16 & 0xFF;
        total -= weight;
        return (blue1 * total + blue2 * weight) / (total + weight) & 255 | ((green1 * total + green2 * weight) / (total + weight) & 255) << 8 | ((red1 * total + red2 * weight) / (total + weight) & 255) << 16;
    }

    /**
     * frame is 1 + airTimer / 5, or 4 when in the air past 19, and frames 2 and 3 are returned
     * as they are. Otherwise a rolling ball advances its sprite cycle by 2, or by 1 below maxPower
     * / 4 (37). verticalRollIds is used for headings strictly inside 45-135 and 225-315, and
     * horizontalRollIds for the rest. The direction of the cycle follows the heading.
     */
    private static int pickBallSprite()
    {
        int frame = 1;
        if (ballInAir && airTimer / 5 > 3)
        {
            frame = 4;
        }
        else
        {
            frame = 1 + airTimer / 5;
        }

        if (frame == 2 || frame == 3)
        {
            return frame;
        }
        else
        {
            // Rolling animation: direction of the frame cycle follows the heading
            int step;
            if (isMoving)
            {
                step = ballSpeed < maxPower / 4 ? 1 : 2;
                if (ballAngle > 45 && ballAngle < 135)
                {
                    spriteIndex += step;
                    // Java's % keeps the sign of a negative index, so Math.abs turns -1 into 1
                    // rather than wrapping to the end.
                    spriteIndex = Math.abs(spriteIndex % SpriteIds.verticalRollIds.length);
                    return verticalRollIds[spriteIndex];
                }

                if (ballAngle > 225 && ballAngle < 315)
                {
                    spriteIndex -= step;
                    spriteIndex = Math.abs(spriteIndex % SpriteIds.verticalRollIds.length);
                    return verticalRollIds[spriteIndex];
                }

                if (ballAngle < 45 || ballAngle > 315)
                {
                    spriteIndex -= step;
                    spriteIndex = Math.abs(spriteIndex % SpriteIds.horizontalRollIds.length);
                    return SpriteIds.horizontalRollIds[spriteIndex];
                }

                if (ballAngle > 135 && ballAngle < 225)
                {
                    spriteIndex += step;
                    spriteIndex = Math.abs(spriteIndex % SpriteIds.horizontalRollIds.length);
                    return SpriteIds.horizontalRollIds[spriteIndex];
                }
            }

            // A stopped ball, or a heading exactly on 45, 135, 225 or 315, keeps the current
            // vertical frame.
            return verticalRollIds[spriteIndex];
        }
    }

    /**
     * Animation position shared by both roll cycles; it persists between frames.
     */
    private static int spriteIndex = 0;
}
