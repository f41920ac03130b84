/*
 * Runs a timed target-shooting round on a 240 by 320 screen. The player steers an aim cursor with
 * the direction keys and presses fire to launch a ball from beside the player toward it, and one
 * target at a time is marked active and must be hit for points and extra time. handleInput sets up
 * a round and must run before the rest. reset then advances the simulation once per frame, render
 * draws that frame, and isActive and getState report the end and the score. Ball, cursor and
 * target positions are kept in fixed point (pixels shifted left by fixedShift), and every target
 * lives as one int row of birds. Mode 1 uses eight targets, any of which may be hit, and ends
 * early once all are hit; mode 2 drifts the targets sideways and respawns them after they pass the
 * player.
 */
import javax.microedition.lcdui.Graphics;

public class SlingshotLevel implements Screen {
    /**
     * Points per target hit, set in handleInput from mode and difficulty. A hit on an active
     * moving target also adds scoreStep << 2 in checkBirdHits on top of the scoreStep from
     * onImpact, e.g. 812 + 203 = 1015 on difficulty 0.
     */
    private int scoreStep;
    /**
     * Set once the round is over: either 2500 ms into the end phase or, in mode 1, when every
     * target has been hit; isActive reports it.
     */
    public boolean finished;
    final int baseCount = 4;
    /**
     * Mode 2 only: recomputed each frame, true unless some target is still left of limitX. Once
     * all targets have drifted past it, the set is respawned, and spawnBirds first bursts debris
     * over the targets still standing.
     */
    boolean spawnAllowed;
    /**
     * Fixed-point x, 120 px right of the player, that mode 2 targets must pass before a respawn.
     */
    int limitX;
    boolean muted;
    /**
     * While true, reset only advances the tutorial dialog and render draws it, so the clock, ball
     * and targets stay still.
     */
    boolean showingHint;
    /**
     * Number of fractional bits in fixed-point positions: a pixel value p is stored as p << 8, so
     * 1024 is 4 px.
     */
    private int fixedShift = 8;
    /**
     * Camera anchor in pixels: the player position, with y 80 px above it. render centres the view
     * between here and the cursor.
     */
    private int baseX;
    private int baseY;
    /**
     * Current state, one of the state constants. The target-switching code in reset tests the raw
     * values 0 to 3, which are stateIdle to stateFly.
     */
    int phase;
    final int stateIdle = 0;
    final int stateStart = 1;
    final int stateAim = 2;
    final int stateFly = 3;
    final int stateHit = 4;
    final int stateRest = 5;
    final int stateWait = 6;
    final int stateRetry = 7;
    final int stateEnd = 8;
    final int statePause = 9;
    /**
     * Time-bonus thresholds in milliseconds, one row per difficulty, compared in onImpact against
     * the time since the current target became active.
     */
    final int[][] timeBonusLimits = {
        {500, 1250, 3000},
        {500, 1500, 3500},
        {750, 2000, 4000}
    };
    /**
     * Round variant from handleInput. 1 uses eight targets that must all be hit; 2 drifts targets
     * right and respawns them; other values give the standard round, and only 0 launches the bonus
     * object.
     */
    int mode;
    /**
     * Rows of birds in use: 4, or 8 in mode 1.
     */
    private int birdCount;
    /**
     * Set to 75 before each shot, so shotSteps is (100 - 75) >> 2 = 6.
     */
    int power;
    /**
     * Frames the launch distance is divided over, clamped to 1..25.
     */
    int shotSteps;
    /**
     * Sprite id and frame drawn for the player outside the wait, retry and end phases.
     */
    int sprite;
    int spriteIndex;
    /**
     * Mode 2 offset added to the barrier columns. It grows 2 px per frame and is wrapped back by
     * 32 once past 32, which scrolls the rows.
     */
    int scroll;
    int crowdY;
    /**
     * Player position in pixels, fixed for the round. The ball start, camera anchor, spawn bounds
     * and the wrap of moving targets are all relative to it.
     */
    int centerX;
    int centerY;
    int ballX;
    int ballY;
    /**
     * Ball height in whole units, used as the z offset when drawing; see the hop trace in reset.
     */
    int altitude;
    /**
     * Ball velocity in fixed point per frame. It is set from the cursor distance at launch and
     * halved or reversed on bounces.
     */
    int velX;
    int velY;
    int verticalSpeed;
    /**
     * True while the ball rests at the player and fire can start a shot.
     */
    boolean atStart;
    /**
     * Set by checkBirdHits when this frame's ball path struck the active target (or any target in
     * mode 1); reset then calls onImpact.
     */
    boolean bounced;
    /**
     * Kept across rounds. Each round outside mode 2 adds score / 1000 when it ends, so 2500 points
     * adds 2.
     */
    public int totalScore;
    int pullLevel;
    int prevX;
    int prevY;
    /**
     * Aim cursor position in fixed point, kept inside the 240 by 320 view; the ball is launched
     * toward it.
     */
    int targetX;
    int targetY;
    /**
     * Cursor velocity in fixed point per frame, built up by 1024 (4 px) for each frame a key is
     * held, up to maxAimX or maxAimY.
     */
    int aimVelX;
    int aimVelY;
    /**
     * 2560 in fixed point, i.e. at most 10 px of cursor movement per frame.
     */
    int maxAimX;
    int maxAimY;
    final int worldWidth = 2560;
    final int worldHeight = 2560;
    final int oneUnit = 1024;
    final int oneUnitHalf = 1024;
    final int cellSize = 8;
    final int cellPad = 12;
    final int slotZero = 0;
    final int slotOne = 1;
    final int slotTwo = 2;
    final int slotThree = 3;
    final int slotFour = 4;
    final int slotFive = 5;
    final int slotSix = 6;
    final int slotSeven = 7;
    final int slotEight = 8;
    final int slotNine = 9;
    final int slotTen = 10;
    final int slotEleven = 11;
    final int phaseZero = 0;
    final int phaseOne = 1;
    final int phaseTwo = 2;
    final int phaseThree = 3;
    final int kindZero = 0;
    final int kindOne = 1;
    final int kindTwo = 2;
    /**
     * One row per target, up to 8: [0] kind (0 plain, 1 moving, 2 shielded), [1] status (0 idle, 1
     * active, 2 hit, 3 removed), [2] and [3] x and y in fixed point, [4] hop height with [7] its
     * speed, [5] and [6] push velocity, [8] a copy of layout column 2, [9] layout row, [10] frames
     * until a hit target is removed, [11] shield strength.
     */
    int[][] birds = new int[8][12];
    /**
     * Set when the ball struck a wall during the current shot before any target hit. It is cleared
     * at each launch and makes onImpact play its wall sound.
     */
    boolean wallHit;
    /**
     * Count of hits on consecutive shots, used by onImpact to pick the effect.
     */
    int hitStreak;
    /**
     * Shots launched this round; lastShotCount holds the shot number of the latest hit.
     */
    int shotCount;
    int lastShotCount;
    /**
     * Pixel position of the latest target hit, where onImpact places dust and the time-bonus
     * effect.
     */
    int impactX;
    int impactY;
    /**
     * Index in birds of the target currently marked active (status 1).
     */
    int activeIndex;
    /**
     * Refreshed every frame in the idle, wait and retry phases. 2000 ms after the last refresh the
     * ball returns to the player, so a shot lasts about two seconds.
     */
    long lastInputTime;
    /**
     * Time the current target became active, or the current state began. It drives target
     * switching after switchDelay and the time bonus.
     */
    long stateStartTime;
    /**
     * Time of the last kick animation step during stateFly.
     */
    long flightStartTime;
    /**
     * Round length in ticks of 1200 ms; fast hits and bonus hits add ticks to it.
     */
    int roundLimit;
    /**
     * Frames the plus effect is still drawn for. effectKind picks its frame, and effectX and
     * effectY give its world position.
     */
    int effectTimer;
    int effectKind;
    int effectX;
    int effectY;
    /**
     * Loop index shared by the marker methods. Because it is a field, none of them may call
     * another from inside its loop.
     */
    int markerIndex;
    /**
     * World position of the bonus object. It moves bonusSpeed px per frame to the right, starting
     * from leftBound, topBound.
     */
    int bonusX;
    int bonusY;
    int bonusSpeed;
    /**
     * Whole 1200 ms ticks elapsed; the round ends when this reaches roundLimit.
     */
    int roundTicks;
    /**
     * Number of spawnBirds calls. Shields are only handed out once this is above zero, so never on
     * the first set.
     */
    int spawnCount;
    /**
     * Shielded and moving targets placed in the current spawn, capped by shieldLimit and
     * movingLimit.
     */
    int shieldSpawned;
    int shieldLimit;
    int movingSpawned;
    int movingLimit;
    /**
     * Milliseconds an active target stays active before reset moves the mark to another one.
     */
    int switchDelay;
    /**
     * Reticule frame 0..3, advanced once for each active target drawn.
     */
    int animFrame;
    /**
     * Camera centre in pixels, computed by render. reset also uses it to wrap moving targets that
     * fall behind on the left.
     */
    int screenX;
    int screenY;
    /**
     * Layer passed to the draw calls: 1 in mode 2, else 0.
     */
    int drawLayer;
    /**
     * Layout table chosen in handleInput. Each row is {sprite id, 0, push shift, kind}, and
     * spawnBirds picks one row per target at random.
     */
    int[][] currentLayout;
    int[][] layoutEasy;
    int[][] layoutMedium;
    int[][] layoutHard;
    private final int markerCount = 3;
    /**
     * A marker affects the ball only when both its x and y distances are strictly under 12 px.
     */
    private final int hitRange = 12;
    private final int hitSpan = 12;
    /**
     * Slow zones: each row is {x, y, value} in pixels, where value -1 marks a free slot. The value
     * is the right shift applied to ball velocity inside the zone.
     */
    private int[][] markers = new int[markerCount][3];
    private final int colX = 0;
    private final int colY = 1;
    private final int colValue = 2;
    int bonusVelY;
    /**
     * Counts target switches. In mode 0, once it passes 5 the bonus object is launched and the
     * count restarts.
     */
    int bonusBudget;
    final int maxRetries = 5;
    int bonusSprite;
    /**
     * Start point of the bonus object: 240 px left of and 166 px above the player.
     */
    int leftBound, topBound;
    int extraScore = 0;
    int score = 0;
    /**
     * Set in idle when the cursor is more than 112 px above or below the player. The flight phase
     * then steps shotUpId frames every 110 ms before pausing.
     */
    boolean retreat;
    /**
     * Last time roundTicks advanced. The wait and retry phases keep refreshing it so the clock
     * does not run before play.
     */
    long tickStamp;
    boolean bonusActive;
    /**
     * Forces a target switch on the next frame regardless of switchDelay, and suppresses the
     * switch sound.
     */
    boolean reselect;
    /**
     * Start of the end phase; finished follows 2500 ms later.
     */
    long finishStartTime;
    /**
     * Spawn areas per level, one row per target index: {x, y, width, height}. Each target is
     * placed at a random point inside its row. spawnBirds picks the table from Session.level.
     */
    int[][][] levelLayouts = {
        {{64, 224, 128, 32}, {64, 256, 128, 32}, {64, 288, 128, 32}, {64, 320, 128, 32}, {64, 352, 128, 32}, {64, 256, 128, 32}, {64, 288, 128, 32}, {64, 320, 128, 32}},
        {{134, 229, 64, 64}, {348, 232, 64, 64}, {224, 199, 96, 32}, {208, 245, 128, 32}},
        {{800, 176, 32, 16}, {864, 176, 64, 16}, {800, 192, 32, 16}, {864, 192, 64, 16}},
        {{220, 720, 80, 48}, {340, 720, 80, 48}, {260, 632, 120, 64}, {260, 680, 120, 64}},
        {{1102, 206, 64, 40}, {1296, 206, 64, 40}, {1102, 80, 96, 40}, {1264, 80, 96, 40}}
    };

    public boolean isActive() {
        return finished;
    }

    /**
     * Frees every marker slot by setting its value to -1.
     */
    private void clearMarkers() {
        for (markerIndex = 0; markerIndex < markers.length; ++markerIndex) {
            markers[markerIndex][2] = -1;
        }
    }

    /**
     * Stores the marker in the first free slot. With all three slots taken, the marker is dropped.
     */
    private void addMarker(int x, int y, int value) {
        for (markerIndex = 0; markerIndex < markers.length; ++markerIndex) {
            if (markers[markerIndex][2] == -1) {
                markers[markerIndex][0] = x;
                markers[markerIndex][1] = y;
                markers[markerIndex][2] = value;
                break;
            }
        }
    }

    /**
     * Returns the value of the first used marker within hitRange and hitSpan of the pixel point,
     * or 0, which leaves a shifted velocity unchanged.
     */
    private int findMarker(int x, int y) {
        for (markerIndex = 0; markerIndex < markers.length; ++markerIndex) {
            if (markers[markerIndex][2] != -1 && Math.abs(x - markers[markerIndex][0]) < hitRange && Math.abs(y - markers[markerIndex][1]) < hitSpan) {
                return markers[markerIndex][2];
            }
        }

        return 0;
    }

    /**
     * Queues an oil puddle sprite, offset by half its width and height, at each used marker.
     */
    private void drawMarkers(SpriteCanvas spriteSet) {
        for (markerIndex = 0; markerIndex < markers.length; ++markerIndex) {
            if (markers[markerIndex][2] != -1) {
                spriteSet.addObjectSimple(GameEngine.oilPuddleId, 0, 0, markers[markerIndex][0], markers[markerIndex][1], spriteSet.objectSprites[GameEngine.oilPuddleId].getWidth() >> 1, spriteSet.objectSprites[GameEngine.oilPuddleId].getHeight() >> 1);
            }
        }
    }

    /**
     * Sets GameEngine.screenState to 1 and returns the round score.
     */
    public int getState() {
        try {
            GameEngine.screenState = 1;
        } catch (Exception e) {
        }

        return score;
    }

    /**
     * Starts a round with the player at pixel position x, y. It sets the target count, time limit
     * and points per hit from mode and difficulty, places the ball and cursor, builds the layout
     * tables on first use, adds a slow marker on difficulty 1, and spawns targets unless in mode
     * 2. The round opens in the wait phase, or in idle for mode 1.
     */
    public void handleInput(int x, int y, int newMode) {
        this.mode = newMode;
        if (this.mode != 1) {
            // Standard and mode 2 rounds use four targets and show the tutorial hint only while
            // flag 1 is at most 1. Setting the flag to 2 means the hint appears once.
            birdCount = 4;
            if (GameSettings.tutorialFlags[1] <= 1) {
                showingHint = true;
                GameEngine.dialog.play(223);
                GameSettings.tutorialFlags[1] = 2;
            }
        } else {
            GameSettings.tutorialFlags[1] = 1;
            muted = false;
            birdCount = 8;
        }

        finished = false;
        sprite = CatSprite.directions[0][3];
        spriteIndex = 0;
        wallHit = false;
        hitStreak = 0;
        shotCount = 0;
        lastShotCount = 0;
        if (mode == 2) {
            // Mode 2 length grows with catSprite.getSpeed(); a speed of 5 gives 45 ticks, 54
            // seconds at 1200 ms each.
            roundLimit = 40 + GameEngine.catSprite.getSpeed();
            scoreStep = 177;
        } else if (GameSettings.difficulty == 0) {
            roundLimit = 20;
            scoreStep = 203;
        } else if (GameSettings.difficulty == 1) {
            roundLimit = 16;
            scoreStep = 223;
        } else {
            roundLimit = 30;
            scoreStep = 347;
        }

        roundTicks = 0;
        score = 0;
        reselect = false;
        maxAimX = 2560;
        maxAimY = 2560;
        centerX = x;
        centerY = y;
        // The shift binds after the addition, so this is (centerX + 6) << 8; centerX 100 gives
        // 27136.
        ballX = centerX + 6 << fixedShift;
        ballY = centerY - 6 << fixedShift;
        altitude = 0;
        velX = 0;
        velY = 0;
        verticalSpeed = 0;
        atStart = true;
        baseX = centerX;
        baseY = centerY - 80;
        targetX = x << fixedShift;
        // The cursor starts 80 px above the player, at the same height as the camera anchor.
        targetY = centerY - 80 << fixedShift;
        aimVelX = 0;
        aimVelY = 0;
        pullLevel = 2;
        // Layouts are built on first use and reused by later rounds.
        if (layoutEasy == null) {
            layoutEasy = new int[][]{{GameEngine.canPileId, 0, 1, 0}, {GameEngine.bottleId, 0, 1, 0}, {GameEngine.pendulumBarId, 0, 2, 0}};
        }

        if (layoutMedium == null) {
            layoutMedium = new int[][]{{GameEngine.canPileId, 0, 1, 0}, {GameEngine.bottleId, 0, 1, 0}, {GameEngine.pendulumBarId, 0, 2, 0}, {GameEngine.pendulumBarId, 0, 2, 0}, {GameEngine.seabirdId, 0, 0, 1}};
        }

        if (layoutHard == null) {
            layoutHard = new int[][]{{GameEngine.canPileId, 0, 1, 0}, {GameEngine.bottleId, 0, 1, 0}, {GameEngine.bottleId, 0, 1, 0}, {GameEngine.seabirdId, 0, 0, 1}};
        }

        if (mode != 1) {
            switch (GameSettings.difficulty) {
                case 0:
                    currentLayout = layoutEasy;
                    break;
                case 1:
                    currentLayout = layoutMedium;
                    break;
                case 2:
                    currentLayout = layoutHard;
            }
        } else {
            currentLayout = layoutEasy;
        }

        spawnCount = 0;
        clearMarkers();
        // Difficulty 1 allows one shield and one moving target, switches targets after 4000 ms and
        // places one slow marker of value 3 + random(2). A value of 3 cuts the ball's speed to 1/8
        // inside it.
        switch (GameSettings.difficulty) {
            case 0:
                shieldLimit = 0;
                movingLimit = 0;
                switchDelay = 5000;
                break;
            case 1:
                shieldLimit = 1;
                movingLimit = 1;
                switchDelay = 4000;
                addMarker(290 + GameEngine.random(30), 732 + GameEngine.random(60), 3 + GameEngine.random(2));
                break;
            case 2:
                shieldLimit = 0;
                movingLimit = 0;
                switchDelay = 5000;
        }

        // Mode 2 spawns nothing here; its targets appear when start is pressed in the retry phase.
        if (mode == 2) {
            spawnAllowed = false;
            switchDelay = 5000;
        } else {
            spawnBirds();
            activeIndex = GameEngine.random(birdCount);
            birds[activeIndex][1] = 1;
            stateStartTime = System.currentTimeMillis();
        }

        leftBound = x - 240;
        topBound = y - 166;
        tickStamp = System.currentTimeMillis();
        // Standard and mode 2 rounds open on the 4000 ms wait message; mode 1 begins play at once.
        if (mode != 1) {
            phase = stateWait;
            stateStartTime = System.currentTimeMillis();
        } else {
            phase = stateIdle;
            stateStartTime = System.currentTimeMillis();
        }

        bonusActive = false;
        bonusBudget = 0;
    }

    /**
     * Refills the first birdCount rows. For each target it picks a layout row and kind, places it
     * at a random point of its level area at height 20, and makes it idle.
     */
    private void spawnBirds() {
        if (spawnAllowed && mode == 2) {
            for (int index = 0; index < birdCount; ++index) {
                if (birds[index][1] != 2 && birds[index][1] != 3) {
                    spawnHitDebris(birds[index][2] >> fixedShift, (birds[index][3] >> fixedShift) - 24);
                }
            }
        }

        shieldSpawned = 0;
        movingSpawned = 0;

        // Each target picks a random layout row. Shielded kind 2 is given only at indexes 1 and 3,
        // never on the first spawn, in mode 2, or beyond shieldLimit. Moving rows past movingLimit
        // fall back to row 0.
        for (int index = 0; index < birdCount; ++index) {
            birds[index][9] = GameEngine.random(currentLayout.length);
            birds[index][0] = currentLayout[birds[index][9]][3];
            if (birds[index][0] == 0) {
                if (mode != 2 && spawnCount > 0 && shieldSpawned < shieldLimit && (index == 1 || index == 3)) {
                    birds[index][0] = 2;
                    ++shieldSpawned;
                }
            } else if (movingSpawned < movingLimit) {
                ++movingSpawned;
            } else {
                birds[index][9] = 0;
                birds[index][0] = currentLayout[birds[index][9]][3];
            }

            birds[index][1] = 0;
            int layoutIndex = 0;
            // Only these levels have their own spawn area; any other level uses the first table.
            switch (Session.level) {
                case 4:
                    layoutIndex = 0;
                    break;
                case 5:
                    layoutIndex = 1;
                    break;
                case 8:
                    layoutIndex = 2;
                    break;
                case 10:
                    layoutIndex = 3;
                    break;
                case 12:
                    layoutIndex = 4;
            }

            // A random offset within the area's width is added before shifting, giving (x + r) <<
            // 8.
            birds[index][2] = levelLayouts[layoutIndex][index][0] + GameEngine.random(levelLayouts[layoutIndex][index][2]) << fixedShift;
            birds[index][3] = levelLayouts[layoutIndex][index][1] + GameEngine.random(levelLayouts[layoutIndex][index][3]) << fixedShift;
            // Targets drop in from height 20. Moving ones restart their hop at speed 4, the others
            // get a random start speed.
            birds[index][4] = 20;
            birds[index][5] = 0;
            birds[index][6] = 0;
            if (birds[index][0] == 1) {
                birds[index][7] = 4;
            } else {
                birds[index][7] = GameEngine.random(4) + 3;
            }

            birds[index][8] = currentLayout[birds[index][9]][2];
            // Shield strength, which breaks once it drops below 0: after three hits with kickPower
            // under 3 (2, 1, 0, -1), or two with kickPower 3 to 7.
            birds[index][11] = 2;
        }

        ++spawnCount;
    }

    /**
     * Advances the round by one frame, in this order: hint, round clock, bonus object, target
     * switching, phase machine, cursor steering, target motion, hit tests and ball physics.
     */
    public void reset() {
        if (showingHint) {
            GameEngine.dialog.update();
            if (GameEngine.isDialogDone()) {
                showingHint = false;
                stateStartTime = System.currentTimeMillis();
            }

        } else {
            // Checked before this frame's tick is added, so the end phase starts on the frame
            // after roundTicks reaches roundLimit.
            if (roundTicks >= roundLimit) {
                roundTicks = roundLimit;
                if (phase != stateEnd) {
                    phase = stateEnd;
                    finishStartTime = System.currentTimeMillis();
                }
            }

            // One tick per 1200 ms of wall time.
            if (System.currentTimeMillis() - tickStamp > 1200L) {
                tickStamp = System.currentTimeMillis();
                ++roundTicks;
            }

            // Difficulty 0 sends a slow bonus object (4 px per frame) and difficulty 1 a fast one
            // (7). Other difficulties only reset the count.
            if (!bonusActive) {
                if (mode == 0 && bonusBudget > 5) {
                    bonusBudget = 0;
                    switch (GameSettings.difficulty) {
                        case 0:
                            bonusSprite = GameEngine.bonusSlowId;
                            bonusActive = true;
                            bonusX = leftBound;
                            bonusY = topBound;
                            bonusSpeed = 4;
                            bonusVelY = 0;
                            break;
                        case 1:
                            bonusSprite = GameEngine.bonusFastId;
                            bonusActive = true;
                            bonusX = leftBound;
                            bonusY = topBound;
                            bonusSpeed = 7;
                            bonusVelY = 0;
                    }
                }
            } else {
                bonusX += bonusSpeed;
                bonusY += bonusVelY;
                // The bonus object vanishes once it is 1920 px right of its start.
                if (bonusX > leftBound + 1920) {
                    bonusActive = false;
                }
            }

            int cleared;
            int found;
            int start;
            int index;
            // Target switching runs only in phases 0 to 3, so it pauses during the wait, retry,
            // end and post-shot pause phases.
            switch (phase) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (reselect || System.currentTimeMillis() - stateStartTime > switchDelay) {
                        stateStartTime = System.currentTimeMillis();
                        if (!reselect && mode != 1) {
                            GameEngine.playSound(71, 3);
                        }

                        reselect = false;
                        // The old target goes back to idle unless it was hit in the meantime.
                        if (birds[activeIndex][1] == 1) {
                            birds[activeIndex][1] = 0;
                        }

                        // cleared stays 1 only if every target is hit or removed.
                        cleared = 1;

                        for (index = 0; index < birdCount; ++index) {
                            if (birds[index][1] != 2 && birds[index][1] != 3) {
                                cleared = 0;
                            }
                        }

                        if (cleared == 0) {
                            start = GameEngine.random(birdCount);

                            // walk the targets from a random start, wrapping around
                            for (index = start; index < start + birdCount; ++index) {
                                if (index != activeIndex) {
                                    int wrapped = index;
                                    if (wrapped >= birdCount) {
                                        wrapped -= birdCount;
                                    }

                                    // Takes the first target after the random start that is not
                                    // removed, skipping the current one, and counts the switch
                                    // toward the bonus.
                                    if (birds[wrapped][1] != 3) {
                                        activeIndex = wrapped;
                                        birds[activeIndex][1] = 1;
                                        stateStartTime = System.currentTimeMillis();
                                        ++bonusBudget;
                                        break;
                                    }
                                }
                            }

                            // When the current target is the only one left, the loop above finds
                            // nothing, so this falls back to the lowest-index target that is not
                            // removed.
                            found = 0;

                            for (index = 0; index < birdCount; ++index) {
                                if (birds[index][1] == 1) {
                                    found = 1;
                                }
                            }

                            if (found == 0) {
                                for (index = 0; index < birdCount; ++index) {
                                    if (birds[index][1] != 3) {
                                        activeIndex = index;
                                        birds[activeIndex][1] = 1;
                                        stateStartTime = System.currentTimeMillis();
                                        ++bonusBudget;
                                        break;
                                    }
                                }
                            }
                        } else if (mode != 1) {
                            spawnBirds();
                            stateStartTime = System.currentTimeMillis();
                            reselect = true;
                        } else {
                            finished = true;
                        }
                    }
            }

            // Phase machine: idle waits for fire, start computes the launch, aim plays the kick
            // sound, fly runs the kick animation, and statePause then holds until the ball resets.
            switch (phase) {
                case stateIdle:
                    if (atStart && GameEngine.firePressed) {
                        atStart = false;
                        phase = stateStart;
                        spriteIndex = 2;
                    } else {
                        // The player faces left or right when the cursor is more than 48 px to
                        // that side, otherwise forward. A resting ball moves to match, at offset
                        // 0, 12 or 6 px.
                        if (centerX - (targetX >> fixedShift) > 48) {
                            sprite = CatSprite.directions[7][3];
                            if (atStart) {
                                ballX = centerX << fixedShift;
                            }
                        } else if (centerX - (targetX >> fixedShift) < -48) {
                            sprite = CatSprite.directions[1][3];
                            if (atStart) {
                                ballX = centerX + 12 << fixedShift;
                            }
                        } else {
                            sprite = CatSprite.directions[0][3];
                            if (atStart) {
                                ballX = centerX + 6 << fixedShift;
                            }
                        }

                        if (Math.abs((targetY >> fixedShift) - centerY) > 112) {
                            retreat = true;
                            spriteIndex = 1;
                        } else {
                            retreat = false;
                            spriteIndex = 0;
                        }
                    }

                    lastInputTime = System.currentTimeMillis();
                    break;
                case stateStart:
                    // Cuts cursor speed by a quarter before the launch velocity is taken.
                    if (aimVelX != 0) {
                        aimVelX -= aimVelX >> 2;
                    }

                    if (aimVelY != 0) {
                        aimVelY -= aimVelY >> 2;
                    }

                    // With power 75 the ball crosses the distance in (100 - 75) >> 2 = 6 frames. A
                    // cursor 120 px away (30720 fixed) gives a velocity of 5120, which is 20 px
                    // per frame.
                    power = 75;
                    wallHit = false;
                    phase = stateAim;
                    ++shotCount;
                    shotSteps = 100 - power >> 2;
                    if (shotSteps <= 0) {
                        shotSteps = 1;
                    }

                    if (shotSteps > 25) {
                        shotSteps = 25;
                    }

                    velX = (targetX - ballX) / shotSteps;
                    velY = (targetY - ballY) / shotSteps;
                    // Vertical launch speed 6; reset's hop step lands the ball 13 frames later and
                    // rebounds it at 3.
                    verticalSpeed = 6;
                    sprite = CatSprite.directions[0][3];
                    spriteIndex = 3;
                    break;
                case stateAim:
                    if (aimVelX != 0) {
                        aimVelX -= aimVelX >> 2;
                    }

                    if (aimVelY != 0) {
                        aimVelY -= aimVelY >> 2;
                    }

                    phase = stateFly;
                    flightStartTime = System.currentTimeMillis();
                    sprite = GameEngine.shotUpId;
                    spriteIndex = 0;
                    GameEngine.playKickSound(0 + GameEngine.random(3));
                    break;
                // With retreat the player steps through shotUpId frames 1 to 3, then pauses;
                // without it the player pauses at once.
                case stateFly:
                    if (retreat) {
                        if (System.currentTimeMillis() - flightStartTime > 110L) {
                            sprite = GameEngine.shotUpId;
                            flightStartTime = System.currentTimeMillis();
                            ++spriteIndex;
                            if (spriteIndex > 3) {
                                sprite = CatSprite.directions[0][3];
                                spriteIndex = 0;
                                phase = statePause;
                            }
                        }
                    } else {
                        sprite = CatSprite.directions[0][3];
                        spriteIndex = 0;
                        phase = statePause;
                    }
                    break;
                // Neither clock runs here, because refreshing tickStamp and lastInputTime stops
                // round ticks and the ball reset.
                case stateWait:
                    tickStamp = System.currentTimeMillis();
                    lastInputTime = System.currentTimeMillis();
                    if (System.currentTimeMillis() - stateStartTime > 4000L) {
                        phase = stateRetry;
                    }
                    break;
                case stateRetry:
                    tickStamp = System.currentTimeMillis();
                    lastInputTime = System.currentTimeMillis();
                    // Mode 2 spawns its targets and picks the first active one only when play
                    // starts.
                    if (GameEngine.isStartPressed()) {
                        if (mode == 2) {
                            spawnBirds();
                            activeIndex = GameEngine.random(birdCount);
                            birds[activeIndex][1] = 1;
                            stateStartTime = System.currentTimeMillis();
                        }

                        phase = stateIdle;
                        stateStartTime = System.currentTimeMillis();
                    }
                    break;
                case stateEnd:
                    aimVelX = 0;
                    aimVelY = 0;
                    // 2500 ms after the end phase starts the round is finished, and modes other
                    // than 2 add the score in thousands to totalScore.
                    if (System.currentTimeMillis() - finishStartTime > 2500L) {
                        finished = true;
                        if (mode != 2) {
                            totalScore += score / 1000;
                        }
                    }
            }

            // Cursor steering runs in every phase. A held key adds 1024 (4 px) per frame up to the
            // cap, and pressing against the current motion first cuts it by a quarter. With no key
            // the speed halves each frame, e.g. 2560, 1280, 640, 320.
            if (GameEngine.upPressed) {
                if (aimVelY > 0) {
                    aimVelY -= aimVelY >> 2;
                }

                aimVelY -= 1024;
                if (aimVelY < -maxAimY) {
                    aimVelY = -maxAimY;
                }
            } else if (GameEngine.downPressed) {
                if (aimVelY < 0) {
                    aimVelY -= aimVelY >> 2;
                }

                aimVelY += 1024;
                if (aimVelY > maxAimY) {
                    aimVelY = maxAimY;
                }
            } else if (aimVelY != 0) {
                aimVelY -= aimVelY >> 1;
            }

            if (GameEngine.leftPressed) {
                if (aimVelX > 0) {
                    aimVelX -= aimVelX >> 2;
                }

                aimVelX -= 1024;
                if (aimVelX < -maxAimX) {
                    aimVelX = -maxAimX;
                }
            } else if (GameEngine.rightPressed) {
                if (aimVelX < 0) {
                    aimVelX -= aimVelX >> 2;
                }

                aimVelX += 1024;
                if (aimVelX > maxAimX) {
                    aimVelX = maxAimX;
                }
            } else if (aimVelX != 0) {
                aimVelX -= aimVelX >> 1;
            }

            prevX = targetX;
            prevY = targetY;
            targetX += aimVelX;
            targetY += aimVelY;
            // A step that would take the cursor outside the 240 by 320 view is undone, separately
            // for each axis.
            if ((targetX >> fixedShift) - GameEngine.spriteCanvas.viewLeft < 0 || (targetX >> fixedShift) - GameEngine.spriteCanvas.viewLeft > 240) {
                targetX = prevX;
            }

            if ((targetY >> fixedShift) - GameEngine.spriteCanvas.viewTop < 0 || (targetY >> fixedShift) - GameEngine.spriteCanvas.viewTop > 320) {
                targetY = prevY;
            }

            // Assumed true, then cleared by any mode 2 target still left of limitX in the loop
            // below.
            spawnAllowed = true;
            limitX = centerX + 120 << fixedShift;
            if (mode == 2) {
                scroll += 2;
                if (scroll > 32) {
                    scroll -= 32;
                }
            }

            // Per-target motion: mode 2 drift, wall bounces, pushes, hopping, travel of moving
            // targets and the removal countdown.
            for (index = 0; index < birdCount; ++index) {
                if (mode == 2) {
                    birds[index][2] += 2 << fixedShift;
                    if (birds[index][2] < limitX) {
                        spawnAllowed = false;
                    }
                }

                // A pushed target that would cross a wall reverses the axis facing the wall. A
                // near-vertical wall (x ends within 5 px) flips x, a near-horizontal one flips y,
                // and any other wall flips both.
                if ((birds[index][5] != 0 || birds[index][6] != 0) && GameEngine.isBlocked(birds[index][2] >> fixedShift, birds[index][3] >> fixedShift, birds[index][2] + birds[index][5] >> fixedShift, birds[index][3] + birds[index][6] >> fixedShift)) {
                    if (Math.abs(GameEngine.collisionX1 - GameEngine.collisionX2) < 5) {
                        birds[index][5] = -birds[index][5];
                    } else if (Math.abs(GameEngine.collisionY1 - GameEngine.collisionY2) < 5) {
                        birds[index][6] = -birds[index][6];
                    } else {
                        birds[index][6] = -birds[index][6];
                        birds[index][5] = -birds[index][5];
                    }
                }

                birds[index][2] += birds[index][5];
                // Push velocity loses 1/8 of itself per frame.
                birds[index][5] -= birds[index][5] >> 3;
                birds[index][3] += birds[index][6];
                birds[index][6] -= birds[index][6] >> 3;
                // Gravity takes 1 per frame while the target is off the ground. On landing a
                // moving target hops again at 4; others bounce at half speed while faster than 5,
                // so -8 becomes 4, and then settle.
                if (birds[index][4] > 0) {
                    --birds[index][7];
                }

                birds[index][4] += birds[index][7];
                if (birds[index][4] < 0) {
                    birds[index][4] = 0;
                    if (birds[index][0] == 1) {
                        birds[index][7] = 4;
                    } else if (Math.abs(birds[index][7]) > 5) {
                        birds[index][7] = -(birds[index][7] >> 1);
                    } else {
                        birds[index][7] = 0;
                    }
                }

                // Moving targets travel left 3 px per frame, or 7 in mode 2. Once more than 120 px
                // left of the camera centre they reappear 240 px right of the player at a random
                // height.
                if (birds[index][0] == 1) {
                    if (mode == 2) {
                        birds[index][2] -= 7 << fixedShift;
                    } else {
                        birds[index][2] -= 3 << fixedShift;
                    }

                    if ((birds[index][2] >> fixedShift) - screenX < -120) {
                        birds[index][2] = centerX + 240 << fixedShift;
                        if (mode == 2) {
                            birds[index][3] = centerY - 96 + GameEngine.random(32) << fixedShift;
                        } else {
                            birds[index][3] = centerY - 320 + GameEngine.random(240) << fixedShift;
                        }
                    }
                }

                // A hit target disappears 15 frames after the hit and forces a new active target.
                if (birds[index][10] > 0) {
                    --birds[index][10];
                    if (birds[index][10] <= 0) {
                        birds[index][1] = 3;
                        reselect = true;
                    }
                }
            }

            // Respawn once every drifting target has passed limitX.
            if (mode == 2 && spawnAllowed) {
                spawnBirds();
                stateStartTime = System.currentTimeMillis();
                reselect = true;
            }

            // This frame's ball path is tested against a 64 px horizontal segment at the bonus
            // object. A hit reverses and halves the ball's y speed; difficulty 0 then speeds the
            // object fourfold and adds 5 ticks, and difficulty 1 doubles it and adds 3.
            if (bonusActive && GameEngine.spriteCanvas.intersectSegments(ballX >> fixedShift, ballY >> fixedShift, ballX + velX >> fixedShift, ballY + velY >> fixedShift, bonusX - 32, bonusY, bonusX + 32, bonusY)) {
                velY = -(velY >> 1);
                effectTimer = 10;
                effectX = bonusX;
                effectY = bonusY - 16;
                switch (GameSettings.difficulty) {
                    case 0:
                        bonusSpeed <<= 2;
                        roundLimit += 5;
                        effectKind = 0;
                        break;
                    case 1:
                        bonusSpeed <<= 1;
                        roundLimit += 3;
                        effectKind = 1;
                }

                if (mode != 1) {
                    GameEngine.playSound(73, 0);
                }

                spawnDust(bonusX, bonusY);
                spawnDust(bonusX, bonusY);
                spawnDust(bonusX, bonusY);
            }

            // Target hits are tested before walls, so a wall struck in the same frame as a target
            // does not set wallHit.
            checkBirdHits();
            if (bounced) {
                onImpact();
            }

            // Mode 2 tests the ball against the screen boundary with a 24 px margin, and other
            // modes test it against level walls. Straight walls halve the rebound; other walls
            // reverse both axes at full speed.
            if (mode == 2 && GameEngine.hitsBoundary(ballX >> fixedShift, ballY >> fixedShift, ballX + velX >> fixedShift, ballY + velY >> fixedShift, 24) || mode != 2 && GameEngine.isBlocked(ballX >> fixedShift, ballY >> fixedShift, ballX + velX >> fixedShift, ballY + velY >> fixedShift)) {
                if (!bounced) {
                    wallHit = true;
                }

                if (Math.abs(GameEngine.collisionX1 - GameEngine.collisionX2) < 5) {
                    velX = -(velX >> 1);
                } else if (Math.abs(GameEngine.collisionY1 - GameEngine.collisionY2) < 5) {
                    velY = -(velY >> 1);
                } else {
                    velY = -velY;
                    velX = -velX;
                }
            }

            // Inside a slow marker each step is shifted right by the marker value. The y lookup
            // uses the x that has already moved.
            ballX += velX >> findMarker(ballX >> fixedShift, ballY >> fixedShift);
            ballY += velY >> findMarker(ballX >> fixedShift, ballY >> fixedShift);
            // Ball hop: altitude rises by verticalSpeed and gravity takes 1 per frame. Starting
            // from 6, it peaks at 21, lands on frame 13 and rebounds at 3.
            altitude += verticalSpeed;
            if (altitude > 0) {
                --verticalSpeed;
            } else if (altitude <= 0 && verticalSpeed != 0) {
                altitude = 0;
                verticalSpeed = -(verticalSpeed >> 1);
            }

            // About two seconds after the last idle frame the shot is over: the ball returns to
            // the 12 px start point and play goes back to idle unless the round is ending.
            if (System.currentTimeMillis() - lastInputTime > 2000L) {
                ballX = centerX + 12 << fixedShift;
                ballY = centerY - 6 << fixedShift;
                altitude = 0;
                velX = 0;
                velY = 0;
                verticalSpeed = 0;
                atStart = true;
                if (phase != stateEnd) {
                    phase = stateIdle;
                }
            }

        }
    }

    /**
     * Tests this frame's ball path against each target that is not removed, using a horizontal
     * segment the sprite's width plus 4 px each side at the target's y. Only the first target hit
     * is handled, and only while its height is below 16.
     */
    private void checkBirdHits() {
        bounced = false;

        for (int index = 0; index < birdCount; ++index) {
            if (birds[index][1] != 3) {
                int margin = 4;
                boolean hit;
                // Shielded targets are measured by the barrier sprite width instead of the layout
                // sprite.
                if (birds[index][0] == 2) {
                    hit = GameEngine.spriteCanvas.intersectSegments(ballX >> fixedShift, ballY >> fixedShift, ballX + velX >> fixedShift, ballY + velY >> fixedShift,
                            (birds[index][2] >> fixedShift) - (GameEngine.spriteCanvas.objectSprites[GameEngine.bowlingBarrierId].getWidth() >> 1) - margin, birds[index][3] >> fixedShift,
                            (birds[index][2] >> fixedShift) + (GameEngine.spriteCanvas.objectSprites[GameEngine.bowlingBarrierId].getWidth() >> 1) + margin, birds[index][3] >> fixedShift);
                } else {
                    hit = GameEngine.spriteCanvas.intersectSegments(ballX >> fixedShift, ballY >> fixedShift, ballX + velX >> fixedShift, ballY + velY >> fixedShift,
                            (birds[index][2] >> fixedShift) - (GameEngine.spriteCanvas.objectSprites[currentLayout[birds[index][9]][0]].getWidth() >> 1) - margin, birds[index][3] >> fixedShift,
                            (birds[index][2] >> fixedShift) + (GameEngine.spriteCanvas.objectSprites[currentLayout[birds[index][9]][0]].getWidth() >> 1) + margin, birds[index][3] >> fixedShift);
                }

                if (birds[index][4] < 16 && hit) {
                    // A hit throws the target up at hop speed 6.
                    birds[index][7] = 6;
                    if (birds[index][0] == 2) {
                        // Shield hits push the target at 1/32 of the ball speed and wear the
                        // shield by kick strength. Breaking it scores and turns the target plain,
                        // but the ball does not rebound and the target stays in play.
                        birds[index][5] = velX >> 5;
                        birds[index][6] = velY >> 5;
                        if (GameEngine.kickPower < 3) {
                            --birds[index][11];
                        } else if (GameEngine.kickPower < 8) {
                            birds[index][11] -= 2;
                        } else {
                            birds[index][11] = -1;
                        }

                        if (birds[index][11] < 0) {
                            score += scoreStep;
                            birds[index][11] = 0;
                            birds[index][0] = 0;
                            if (mode != 1) {
                                GameEngine.playSound(72, 0);
                            }

                            spawnHitDebris(birds[index][2] >> fixedShift, (birds[index][3] >> fixedShift) - 24);
                            spawnHitDebris((birds[index][2] >> fixedShift) - 8, (birds[index][3] >> fixedShift) - 24);
                            spawnHitDebris((birds[index][2] >> fixedShift) + 8, (birds[index][3] >> fixedShift) - 24);
                        }

                        spawnHitDebris(birds[index][2] >> fixedShift, (birds[index][3] >> fixedShift) - 24);
                        return;
                    }

                    // Other targets are pushed by the ball speed shifted by their layout row's
                    // column 2; a shift of 1 gives half.
                    birds[index][5] = velX >> currentLayout[birds[index][9]][2];
                    birds[index][6] = velY >> currentLayout[birds[index][9]][2];
                    // Outside mode 1 only the active target counts: it scores through onImpact,
                    // with scoreStep << 2 extra for a moving target, and starts its 15-frame
                    // removal. Hitting an inactive target only pushes it.
                    if (mode != 1) {
                        if (birds[index][1] == 1) {
                            birds[index][10] = 15;
                            birds[index][1] = 2;
                            bounced = true;
                            if (birds[index][0] == 1) {
                                score += scoreStep << 2;
                            }

                            impactX = birds[index][2] >> fixedShift;
                            impactY = birds[index][3] >> fixedShift;
                        }

                        return;
                    }

                    // In mode 1 any target hit counts.
                    birds[index][10] = 15;
                    birds[index][1] = 2;
                    bounced = true;
                    impactX = birds[index][2] >> fixedShift;
                    impactY = birds[index][3] >> fixedShift;
                    return;
                }
            }
        }

    }

    /**
     * Scores a target hit. It reverses and halves the ball's y speed, updates the streak, spawns
     * dust with a sound for a wall shot or a streak of 2, 3 or 4 and more, and extends the round
     * if the hit came fast enough.
     */
    private void onImpact() {
        velY = -(velY >> 1);
        if (mode == 2) {
            score += scoreStep;
        } else {
            score += scoreStep;
        }

        // hitStreak counts hits on consecutive shots. It resets when a shot is skipped, and its
        // level picks the effect at 2, 3 and 4 or more.
        if (lastShotCount == shotCount - 1) {
            ++hitStreak;
        } else {
            hitStreak = 0;
        }

        // Two hits on one shot leave lastShotCount equal to shotCount, so the second resets the
        // streak to 0. The first hit of a round counts as 1, since lastShotCount starts at 0 and
        // the first shot is number 1.
        lastShotCount = shotCount;
        spawnDust(impactX, impactY);
        // A wall shot takes precedence over the streak effects.
        if (wallHit) {
            GameEngine.playSound(70, 0);
            spawnDust(impactX, impactY);
        } else if (hitStreak == 2) {
            if (mode != 1) {
                GameEngine.playSound(65, 0);
            }

            spawnDust(impactX, impactY);
        } else if (hitStreak == 3) {
            if (mode != 1) {
                GameEngine.playSound(66, 0);
            }

            spawnDust(impactX, impactY);
            spawnDust(impactX, impactY);
        } else if (hitStreak >= 4) {
            if (mode != 1) {
                GameEngine.playSound(67, 0);
            }

            spawnDust(impactX, impactY);
            spawnDust(impactX, impactY);
            spawnDust(impactX, impactY);
        }

        // Time bonus for a quick hit after the target became active. Each row holds three
        // millisecond thresholds, e.g. difficulty 0 gives +5 under 500 ms, +3 under 1250 and +1
        // under 3000. GameSettings.difficulty must be 0 to 2 to index the table.
        if (System.currentTimeMillis() - stateStartTime < timeBonusLimits[GameSettings.difficulty][0]) {
            roundLimit += 5;
            // effectKind 0, 1 or 2 selects the plus sprite frame that render draws 24 px above the
            // hit for 15 frames.
            effectKind = 0;
            effectTimer = 15;
            effectX = impactX;
            effectY = impactY - 24;
        } else if (System.currentTimeMillis() - stateStartTime < timeBonusLimits[GameSettings.difficulty][1]) {
            roundLimit += 3;
            effectKind = 1;
            effectTimer = 15;
            effectX = impactX;
            effectY = impactY - 24;
        } else if (System.currentTimeMillis() - stateStartTime < timeBonusLimits[GameSettings.difficulty][2]) {
            ++roundLimit;
            effectKind = 2;
            effectTimer = 15;
            effectX = impactX;
            effectY = impactY - 24;
        }

    }

    /**
     * Draws one frame into a 240 by 320 clip. World objects are queued on batch around a camera
     * set between the anchor and the cursor and then rendered. The plus effect, arrows to targets
     * and the HUD or message are painted directly afterwards. Any exception ends the frame's
     * drawing silently.
     */
    public void render(Graphics graphics, SpriteCanvas batch) {
        try {
            graphics.setClip(0, 0, 240, 320);
            batch.setGraphics(graphics);
            // The camera centre is the anchor plus half the cursor's offset from the player,
            // clamped by catSprite. A cursor 100 px right of the player puts it 50 px right of
            // baseX before clamping, and y gets another 16 px.
            screenX = GameEngine.catSprite.clampX(baseX + ((targetX >> fixedShift) - centerX >> 1));
            screenY = GameEngine.catSprite.clampY(baseY + ((targetY >> fixedShift) - centerY >> 1) + 16);
            batch.setCameraCenter(screenX, screenY);
            if (mode == 2) {
                drawLayer = 1;
            } else {
                drawLayer = 0;
            }

            GameEngine.drawAimMarker(batch, targetX >> fixedShift, targetY >> fixedShift, pullLevel, drawLayer);

            for (int index = 0; index < birdCount; ++index) {
                if (birds[index][1] != 3) {
                    // The active target carries an animated reticule 1 px above its base.
                    if (mode != 1 && birds[index][1] == 1) {
                        batch.addObject(GameEngine.isoReticuleBarId, animFrame, drawLayer, birds[index][2] >> fixedShift, (birds[index][3] >> fixedShift) - 1, batch.objectSprites[GameEngine.isoReticuleBarId].getWidth() >> 1, batch.objectSprites[GameEngine.isoReticuleBarId].getHeight() >> 1, 0, 0);
                        ++animFrame;
                        if (animFrame > 3) {
                            animFrame = 0;
                        }
                    }

                    // Hit targets flicker, drawn on about half the frames while their removal
                    // counts down.
                    if (birds[index][1] == 2) {
                        if (GameEngine.random(100) > 50) {
                            // While the target is off the ground, frame 5 of the pendulum bar
                            // sprite is drawn 12 px above its base, and the target sprite gets its
                            // height as the z offset.
                            if (birds[index][4] != 0) {
                                batch.addObjectSimple(GameEngine.pendulumBarId, 5, drawLayer, birds[index][2] >> fixedShift, (birds[index][3] >> fixedShift) - 12, batch.objectSprites[GameEngine.pendulumBarId].getWidth() >> 1, batch.objectSprites[GameEngine.pendulumBarId].getHeight() >> 1);
                            }

                            batch.addObject(currentLayout[birds[index][9]][0], 0, drawLayer, birds[index][2] >> fixedShift, birds[index][3] >> fixedShift, batch.objectSprites[currentLayout[birds[index][9]][0]].getWidth() >> 1, batch.objectSprites[currentLayout[birds[index][9]][0]].getHeight(), birds[index][4], 0);
                        }
                    } else {
                        if (birds[index][4] != 0) {
                            batch.addObjectSimple(GameEngine.pendulumBarId, 5, drawLayer, birds[index][2] >> fixedShift, (birds[index][3] >> fixedShift) - 12, batch.objectSprites[GameEngine.pendulumBarId].getWidth() >> 1, batch.objectSprites[GameEngine.pendulumBarId].getHeight() >> 1);
                        }

                        batch.addObject(currentLayout[birds[index][9]][0], 0, drawLayer, birds[index][2] >> fixedShift, birds[index][3] >> fixedShift, batch.objectSprites[currentLayout[birds[index][9]][0]].getWidth() >> 1, batch.objectSprites[currentLayout[birds[index][9]][0]].getHeight(), birds[index][4], 0);
                    }

                    // The shield uses frame 2 minus its strength, so a full shield shows frame 0.
                    if (birds[index][0] == 2) {
                        batch.addObject(GameEngine.bowlingBarrierId, 2 - birds[index][11], drawLayer, birds[index][2] >> fixedShift, (birds[index][3] >> fixedShift) + 2, batch.objectSprites[GameEngine.bowlingBarrierId].getWidth() >> 1, batch.objectSprites[GameEngine.bowlingBarrierId].getHeight(), birds[index][4], 0);
                    }
                }
            }

            batch.addObjectSimple(GameEngine.playerShadowId, 0, 0, centerX, centerY - 1, batch.objectSprites[GameEngine.playerShadowId].getWidth() >> 1, batch.objectSprites[GameEngine.playerShadowId].getHeight() >> 1);
            // The player shows a score-based pose at the end, a fixed animation during wait and
            // retry, and the phase's sprite otherwise.
            if (phase != stateWait && phase != stateRetry) {
                if (phase == stateEnd) {
                    GameEngine.catSprite.drawAnimated(batch, centerX, centerY, GameEngine.catSprite.pickFrame(score));
                } else {
                    batch.addObjectWithAnchor(sprite, spriteIndex, 0, centerX, centerY);
                }
            } else {
                GameEngine.catSprite.drawAnimated(batch, centerX, centerY, 2);
            }

            batch.addObjectSimple(GameEngine.ballShadowId, 0, 0, ballX >> fixedShift, (ballY >> fixedShift) - 2, batch.objectSprites[GameEngine.ballShadowId].getWidth() >> 1, batch.objectSprites[GameEngine.ballShadowId].getHeight() >> 1);
            batch.addObjectWithZOffset(GameEngine.ballId, 0, 0, ballX >> fixedShift, ballY >> fixedShift, batch.objectSprites[GameEngine.ballId].getWidth() >> 1, batch.objectSprites[GameEngine.ballId].getHeight(), altitude);
            if (bonusActive) {
                batch.addObjectWithZOffset(bonusSprite, 0, 0, bonusX, bonusY, batch.objectSprites[bonusSprite].getWidth() >> 1, batch.objectSprites[bonusSprite].getHeight(), 0);
            }

            // Mode 2 draws four rows of barrier tiles every 32 px over 320 px either side of the
            // player, shifted by scroll. Columns outside the view plus a 64 px margin are skipped.
            if (mode == 2) {
                for (int column = centerX - 320; column < centerX + 320; column += 32) {
                    if (column - GameEngine.spriteCanvas.viewLeft > -64 && column - GameEngine.spriteCanvas.viewLeft < 304) {
                        crowdY = 120;
                        batch.addObjectWithZOffset(GameEngine.barrierId, 0, 0, column + scroll, crowdY, 0, 0, 0);
                        batch.addObjectWithZOffset(GameEngine.barrierId, 1, 0, column + scroll, crowdY + 32, 0, 0, 0);
                        batch.addObjectWithZOffset(GameEngine.barrierId, 1, 0, column + scroll, crowdY + 64, 0, 0, 0);
                        batch.addObjectWithZOffset(GameEngine.barrierId, 2, 0, column + scroll, crowdY + 96, 0, 0, 0);
                    }
                }
            }

            drawMarkers(batch);
            // Everything after this is painted straight onto graphics, so it appears above the
            // world objects.
            batch.render();
            if (mode != 1 && effectTimer > 0) {
                --effectTimer;
                batch.objectSprites[GameEngine.plus5Id].setFrame(effectKind);
                batch.objectSprites[GameEngine.plus5Id].setPosition(effectX - GameEngine.spriteCanvas.viewLeft - (batch.objectSprites[GameEngine.plus5Id].getWidth() >> 1), effectY - GameEngine.spriteCanvas.viewTop);
                batch.objectSprites[GameEngine.plus5Id].paint(graphics);
            }

            // For each active target, or each remaining target in mode 1, that locateTarget
            // accepts, an arrow is drawn at catSprite.hintX, hintY. Its transform depends on which
            // edge that point lies on, 12 px inside the 240 by 320 frame.
            for (int index = 0; index < birdCount; ++index) {
                if ((mode == 1 && birds[index][1] != 3 || birds[index][1] == 1) && GameEngine.catSprite.locateTarget(baseX + ((targetX >> fixedShift) - centerX >> 1), baseY + ((targetY >> fixedShift) - centerY >> 1) + 16, birds[index][2] >> fixedShift, birds[index][3] >> fixedShift, false)) {
                    GameEngine.arrowSprite.setRefPixelPosition(GameEngine.catSprite.hintX, GameEngine.catSprite.hintY);
                    if (GameEngine.catSprite.hintX == 228) {
                        GameEngine.arrowSprite.setTransform(0);
                    } else if (GameEngine.catSprite.hintX == 12) {
                        GameEngine.arrowSprite.setTransform(3);
                    } else if (GameEngine.catSprite.hintY == 308) {
                        GameEngine.arrowSprite.setTransform(5);
                    } else if (GameEngine.catSprite.hintY == 12) {
                        GameEngine.arrowSprite.setTransform(6);
                    }

                    GameEngine.arrowSprite.paint(graphics);
                }
            }

            // Shows the hint overlay, the wait message, the press-key prompt, or the HUD with
            // remaining ticks and score; mode 1 draws none of these.
            if (mode != 1) {
                if (showingHint) {
                    GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].setFrame(0);
                    GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].setPosition(2, 84);
                    GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].paint(graphics);
                    GameEngine.dialog.paint(graphics);
                    GameEngine.drawSoftKeys(graphics, -1, 3);
                } else if (phase == stateWait) {
                    GameEngine.drawMessage(graphics, 51);
                } else if (phase == stateRetry) {
                    GameEngine.drawPressKey(graphics);
                } else {
                    GameEngine.drawHud(graphics, roundLimit - roundTicks, score, -1);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Two puff particles, one drifting right and one left, both moving up; their velocities are
     * shifted left by 14 bits.
     */
    private void spawnDust(int x, int y) {
        GameEngine.spriteCanvas.effects.spawn(GameEngine.fxPuff, x, y, GameEngine.random(6) << 14, -(GameEngine.random(15) + 15) << 14, 10, 2);
        GameEngine.spriteCanvas.effects.spawn(GameEngine.fxPuff, x, y, -GameEngine.random(15) << 14, -(GameEngine.random(15) + 20) << 14, 10, 2);
    }

    /**
     * Five debris particles scattered in a 40 px square around the point, each with a random
     * sideways and upward velocity.
     */
    private void spawnHitDebris(int x, int y) {
        GameEngine.spriteCanvas.effects.spawn(GameEngine.fxDebris, x - 20 + GameEngine.random(40), y - 20 + GameEngine.random(40), 6 - GameEngine.random(12) << 14, -(GameEngine.random(15) + 15) << 14, 8, 2);
        GameEngine.spriteCanvas.effects.spawn(GameEngine.fxDebris, x - 20 + GameEngine.random(40), y - 20 + GameEngine.random(40), 6 - GameEngine.random(12) << 14, -(GameEngine.random(15) + 15) << 14, 8, 2);
        GameEngine.spriteCanvas.effects.spawn(GameEngine.fxDebris, x - 20 + GameEngine.random(40), y - 20 + GameEngine.random(40), 6 - GameEngine.random(12) << 14, -(GameEngine.random(15) + 15) << 14, 8, 2);
        GameEngine.spriteCanvas.effects.spawn(GameEngine.fxDebris, x - 20 + GameEngine.random(40), y - 20 + GameEngine.random(40), 6 - GameEngine.random(12) << 14, -(GameEngine.random(15) + 15) << 14, 8, 2);
        GameEngine.spriteCanvas.effects.spawn(GameEngine.fxDebris, x - 20 + GameEngine.random(40), y - 20 + GameEngine.random(40), 6 - GameEngine.random(12) << 14, -(GameEngine.random(15) + 15) << 14, 8, 2);
    }
}
