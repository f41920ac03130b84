/*
 * Runs a ball-kicking mini-game in which a player figure moves along a line below a row of targets
 * and kicks a bouncing ball up toward them, scoring when the ball lands among them. startRound
 * (reached through handleInput) sets the mode, lane bounds, targets, ball and first phase. reset
 * is then the per-frame update: it advances a phase machine held in state and, during play, calls
 * updateAim, stepBalls, predictLanding and updateEffects in that order. render draws from the same
 * fields, some of them set by one side and read by the other, such as the show flags and
 * popupTimer. Ball motion is 8-bit fixed point kept in parallel arrays, and finished marks the end
 * of a round.
 */
import javax.microedition.lcdui.Graphics;

/**
 * isActive hands out the finished flag and getState the score; startRound clears both and reset
 * sets finished when the round is over.
 */
public class ThrowMiniGame implements Screen {
    /**
     * Fraction bits of every fixed-point ball value: one pixel is 1 << 8 = 256 units, so a speed
     * of -4096 is 16 px per step. It is declared before chargeStep and maxCharge because field
     * initializers run in textual order; placed after them they would be computed from 0.
     */
    private int shiftBits = 8;
    public boolean finished;
    final int bottomLimit = 90;
    /**
     * Smallest aimY the player can reach; startRound copies it into minAimY, and the kick formula
     * in stepBall divides by maxAimY - minAimY, so the two must differ.
     */
    final int topLimit = 100;
    /**
     * Largest and starting aimY of the player's line, copied to maxAimY.
     */
    final int groundY = 188;
    final int minVelocity = -4096;
    final int kickVelocity = 3072;
    /**
     * Floor for the ball's vertical speed, 4 px per step: stepBall raises any slower |vy| to this,
     * keeping its sign, and 0 becomes +4 px.
     */
    final int maxSpeed = 1024;
    /**
     * Amount, 1 px per step, that stepBall takes off |vy| while it is above maxSpeed.
     */
    final int friction = 256;
    /**
     * Taken from the lift ballVzs on each step that the ball's height is above 0, so 3 px per step
     * per step.
     */
    final int gravityStep = 768;
    /**
     * Extra width added to rightBound when the lane is narrowed (gameMode 2 or difficulty 2).
     */
    final int bounceMargin = 32;
    final int edgeMargin = 32;
    final int chargeStep = 2 << shiftBits;
    /**
     * A ball moving toward the player whose y passes this many px has got past the player;
     * stepBall re-serves a real ball from a side and reflects the prediction copy.
     */
    final int tableBottom = 220;
    /**
     * Keeps the ball's center this many px inside leftBound and rightBound.
     */
    final int ballRadius = 6;
    final int maxHeight = 190;
    /**
     * Inset used for leftBound in the narrowed lane and for the aimX limits in gameMode 2.
     */
    final int spacing = 16;
    /**
     * Start angle in degrees of the two arcs drawn by drawPulse; each call turns it 36 degrees.
     */
    int arcAngle;
    int pulseColor;
    /**
     * Camera center in world coordinates, passed to setCameraCenter; phaseMiss changes centerY to
     * scroll the view.
     */
    int centerX;
    int centerY;
    /**
     * World position of the view's top-left corner, the center minus 120 and 160. Ball, target and
     * aim positions are kept in view-local pixels and get originX and originY added when they are
     * queued on the sprite canvas.
     */
    int originX;
    int originY;
    /**
     * Points for the current round, changed by checkHits and by the bonus bars in stepBall;
     * startRound sets it back to 0.
     */
    int score;
    /**
     * Grows by score / 1000 in phaseDone for modes other than 4; for example, 2750 points add 2.
     */
    public int level;
    /**
     * Screen position of the graffitiDude sprite that crosses the view during phaseAim and
     * phaseWindup. It starts at x 304 and moves 8 px left per frame until x < -32, so one pass
     * takes 43 frames.
     */
    private int bearX;
    private int bearY;
    /**
     * Frames since the last graffitiDude frame change in phaseAim; the frame advances when this
     * reaches animDelay (2).
     */
    private int animTick;
    private final int animDelay = 2;
    /**
     * Four slot rows of {x, y, kind, sprite id}. slotLayout holds the fixed base positions,
     * targetLayout the live targets after layoutTargets offsets and shuffles them, and
     * previousLayout the live rows as they were before the last shuffle, which are drawn during
     * phaseWindup.
     */
    private int[][] slotLayout;
    private int[][] targetLayout;
    private int[][] previousLayout;
    /**
     * Points indexed by a target's kind: 0 gives 10, 1 gives 25, 2 gives 50, 3 gives 100 and 4
     * gives 500.
     */
    private int[] pointValues;
    private int loopIndex;
    /**
     * Rows of {x, y, alive} for gameMode 2; alive is 1 until a landing ball within 16 px clears
     * it.
     */
    private int[][] holes;
    /**
     * Target kinds. Each is both an index into pointValues and the sprite frame that render shows;
     * kindNone and kindEmpty share 0.
     */
    public final int kindNone = 0;
    public final int kindEmpty = 0;
    public final int kindSmall = 1;
    public final int kindMedium = 2;
    public final int kindLarge = 3;
    public final int kindBonus = 4;
    /**
     * Values for aimRotation, which render passes to setTransform; the code also uses the literal
     * 2 when the player faces or walks left.
     */
    public final int spriteNone = 0;
    public final int spriteLeft = 1;
    public final int spriteRight = 2;
    public final int spriteCenter = 4;
    private int levelType;
    /**
     * Mode chosen by startRound: 2 scatters holes to clear, 4 flies the bob target, and the other
     * values use the four-slot target row.
     */
    private int gameMode;
    /**
     * Bit 0 set gives two active balls instead of one.
     */
    private int flags;
    /**
     * Lane rectangle in view-local pixels with a nominal size of 176 by 90. leftBound and
     * rightBound are the side walls the ball bounces off, and bottomBound (90) is the line at
     * which a ball moving up lands.
     */
    int laneWidth;
    int laneHeight;
    int leftBound;
    int topBound;
    int rightBound;
    int bottomBound;
    int centerXBound;
    int centerYBound;
    /**
     * Vertical range of the player's line, set from topLimit and groundY.
     */
    int minAimY;
    int maxAimY;
    /**
     * Player position in view-local pixels; aimY is the line the ball must come near to be kicked.
     */
    private int aimX;
    private int aimY;
    /**
     * Horizontal player speed in px per aim tick. It stays between aimMinDelta and aimMaxDelta
     * while walking, and a dodge-swing sets it to ±16.
     */
    private int aimVelocityX;
    private int aimMinDelta;
    private int aimMaxDelta;
    private int aimSprite;
    /**
     * Speed change per aim tick while walking: 4 normally, 1 near an active spark.
     */
    private int aimStep;
    /**
     * Passed to drawShot together with the trail position; startRound sets it to 0.
     */
    private int effectOffset;
    /**
     * Toggled on each walking tick so that the sidestep frame advances every other tick.
     */
    private boolean alternateTick;
    private final int ballsPerRound = 3;
    private final int ballCount = 2;
    /**
     * Real balls in play, 1 or 2 depending on flags bit 0. stepBalls and the ball drawing loop
     * stop here, so slot 2 is not stepped or drawn as a real ball.
     */
    private int activeBallCount = 0;
    private int ballIndex;
    /**
     * Per-slot ball state in fixed point. X and Y place the ball's shadow on the court, height
     * lifts the drawn ball above it, and the three velocity arrays change them each step (Vz
     * changes the height).
     */
    private int[] ballXs = new int[3];
    private int[] ballYs = new int[3];
    private int[] ballHeights = new int[3];
    private int[] ballVxs = new int[3];
    private int[] ballVys = new int[3];
    private int[] ballVzs = new int[3];
    /**
     * Blurry-ball sprite frame, 0 to 3, advanced once per ball drawn.
     */
    private int frameIndex = 0;
    /**
     * Y of the bonus bars in view-local pixels.
     */
    final int targetY = 142;
    /**
     * First bonus bar. bonusOneFrame counts upward hits by a real ball, and the third hit removes
     * the bar for 1000 points.
     */
    private boolean bonusOneActive;
    private int bonusOneX;
    private int bonusOneY;
    private int bonusOneFrame;
    /**
     * Half sizes of the bonus-bar hit box, set on each stepBall: 14 by 8 px while the ball moves
     * up, 6 by 3 px otherwise.
     */
    private int hitHalfWidth;
    private int hitHalfHeight;
    private boolean bonusTwoActive;
    private int bonusTwoX;
    private int bonusTwoY;
    private int bonusTwoFrame;
    /**
     * While sparkActive is true, render draws a star at sparkX, sparkY and updateAim slows the
     * player within 16 by 10 px of it; startRound turns it off.
     */
    private boolean sparkActive;
    private int sparkX;
    private int sparkY;
    /**
     * Moving target of gameMode 4, kept in world coordinates unlike the ball, so checkHits and
     * render subtract originX and originY. It drifts toward bobTargetX, bobTargetY inside a 64 by
     * 24 px box around bobBaseX, bobBaseY.
     */
    private int bobX;
    private int bobY;
    private int bobBaseX;
    private int bobBaseY;
    private final int bobRangeW = 64;
    private final int bobRangeH = 24;
    private int bobTargetX;
    private int bobTargetY;
    private int bobTicks;
    private final int bobMaxTicks = 50;
    private int bobVelX;
    private int bobVelY;
    private int bobMaxVelX = 12;
    /**
     * Extra lift from holding fire during a swing, in fixed point up to maxCharge. stepBall adds
     * twice this to the height on each step the ball moves up; for example, a full charge of 2304
     * adds 4608, or 18 px.
     */
    private int chargeAccum;
    private final int maxCharge = 9 << shiftBits;
    /**
     * Which of the four kind permutations layoutTargets chose this time and last time, so that the
     * same one is not used twice in a row.
     */
    private int newLayoutIndex;
    private int lastLayoutIndex;
    /**
     * Ticks counted by phaseWait, one per 1.2 s (one per 1 s in gameMode 2). The HUD shows
     * maxTicks - timer.
     */
    int timer;
    /**
     * Timestamps: lastAimTime limits updateAim to one run per 50 ms, and lastTickTime spaces the
     * timer ticks.
     */
    long lastAimTime;
    long lastTickTime;
    /**
     * Round length in timer ticks: GameEngine.throwTicks, plus the cat speed when
     * EffectManager.slowMode is on.
     */
    int maxTicks;
    /**
     * Frame that swingState 2 moves the swing sprite toward, one frame per aim tick.
     */
    int swingFrame = 0;
    /**
     * Values of state that reset dispatches on. phaseAim runs the graffitiDude intro, phaseThrow
     * waits for start before serving, phaseWait is normal play, phaseWindup is play while a new
     * layout is revealed, phaseMiss scrolls the view back, and phaseDone lets the ball run on
     * before finishing.
     */
    final int phaseAim = 0;
    final int phaseWindup = 1;
    final int phaseThrow = 2;
    final int phaseWait = 3;
    final int phaseHit = 4;
    final int phaseMiss = 5;
    final int phaseDone = 6;
    final int modeZero = 0;
    final int modeOne = 1;
    final int modeTwo = 2;
    int state = 0;
    /**
     * Combo level from 0 to 5, raised by 100-point hits and drawn as a red bar 4 px wide per
     * level.
     */
    int comboCount;
    /**
     * The real centerY, saved while phaseMiss scrolls in from the start row.
     */
    int returnY;
    int scrollStep;
    /**
     * Slot that holds the 100-point kindLarge target after layoutTargets; startRound places the
     * first bonus bar at that slot's x.
     */
    int targetSlot;
    int aimRotation;
    /**
     * 0 is free aim, 1 a dodge-swing and 2 a normal swing. stepBall kicks a real ball only while
     * this is 1 or 2.
     */
    int swingState;
    /**
     * Scratch pixel copies of the ball being checked, filled at the top of checkHits.
     */
    int ballDrawX;
    int ballDrawY;
    int ballDrawH;
    int hitRange;
    /**
     * Prediction results. landing is where the slot-2 copy last landed (fixed point), trail eases
     * toward it for the shot drawing, and crossing is where the copy meets the player's line, in
     * pixels.
     */
    private int landingX;
    private int landingY;
    private int landingH;
    private int trailX;
    private int trailY;
    private int trailH;
    private int crossingX;
    private int crossingY;
    private int crossingH;
    private int unusedState;
    private final int[] layoutPattern = {2, 2, 3, 3, 4, 4, 3, 3};
    /**
     * Step budget for each prediction pass. The loops count down from maxIterations and stop below
     * 0, so a pass runs at most 21 steps.
     */
    private int iterations;
    private final int maxIterations = 20;
    /**
     * Set when a real ball lands. The next stepBall call for slot 0 or 1, whichever comes first,
     * does nothing but clear it, which holds the ball at the landing line for one step.
     */
    private boolean skipNextStep = false;
    /**
     * Outcomes of the latest stepBall call, cleared at its start: landed when the ball reached
     * bottomBound going up, grounded when it is within 5 px of aimY, bounced when it passed
     * tableBottom, and hitThisStep when it hit a bonus bar.
     */
    private boolean landed;
    private boolean grounded;
    private boolean bounced;
    private boolean hitThisStep;
    private final int effectCount = 8;
    private int[] effectXs;
    private int[] effectYs;
    private int[] effectValues;
    /**
     * Floating score labels: five rows of {x, y, value, rise speed, delay}, where a value of -1
     * marks a free row.
     */
    private int[][] effects;
    /**
     * Next row that addEffect writes; it wraps back to 0.
     */
    private int effectIndex;
    private final int effectLife = 10;
    private final int effectMaxX = 16;
    /**
     * When phaseDone began; finished is set 2.5 s later.
     */
    long endTime;

    /**
     * Reports the finished flag, which startRound clears and reset sets when the round is over.
     */
    public boolean isActive() {
        return this.finished;
    }

    /**
     * Sets GameEngine.screenState to 2 as a side effect, then returns the round's points.
     */
    public int getState() {
        GameEngine.screenState = 2;
        return this.score;
    }

    /**
     * Maps the standMode argument to a (gameType, bonusLevel) pair. Any standMode outside 0 to 4 is
     * ignored, leaving the previous round state in place.
     */
    public void handleInput(int standX, int standY, int standMode) {
        // None of the bonusLevel values used here has bit 0 set, so a round started through this
        // method has one ball. Cases 2 to 4 pass their own number as gameType, and cases 0 and 1
        // use gameType 0.
        switch (standMode) {
            case 0:
                startRound(standX, standY, 0, 0, 0);
                return;
            case 1:
                startRound(standX, standY, 0, 0, 2);
                return;
            case 2:
                startRound(standX, standY, 0, 2, 0);
                return;
            case 3:
                startRound(standX, standY, 0, 3, 0);
                return;
            case 4:
                startRound(standX, standY, 0, 4, 0);
                return;
            default:
                return;
        }
    }

    /**
     * The arguments become centerX and centerY (the latter offset by 70). The rest resets a round;
     * the order matters because layoutTargets reads gameMode and the lane size, which must be set
     * before it is called.
     */
    public void startRound(int standX, int standY, int levelCode, int gameType, int bonusLevel) {
        // While this is true, render places the popup arrow at the right edge. stepBall clears it
        // on a re-serve so the arrow can follow the side the ball comes from.
        ballReleased = true;
        aimRotation = spriteNone;
        this.levelType = levelCode;
        gameMode = gameType;
        flags = bonusLevel;
        // Bit 0 of bonusLevel asks for a second ball.
        if ((flags & 1) > 0) {
            activeBallCount = 2;
        } else {
            activeBallCount = 1;
        }
        effectOffset = 0;
        centerX = standX;
        // The view is 240 by 320 px, so each origin is the center minus half the view's size.
        originX = centerX - 120;
        centerY = standY + 70;
        originY = centerY - 160;
        int dx = CatSprite.cameraX - standX;
        int dy = CatSprite.cameraY - standY;
        laneWidth = 176;
        laneHeight = 90;
        // The lane is full width, 0 to 240, unless gameMode is 2 or difficulty is 2; those narrow
        // it to 16 to 224 (16 + 176 + 32).
        if (gameMode != 2 && GameSettings.difficulty != 2) {
            leftBound = 0;
            rightBound = leftBound + 240;
        } else {
            leftBound = spacing;
            rightBound = leftBound + laneWidth + bounceMargin;
        }
        topBound = 0;
        bottomBound = topBound + laneHeight;
        // Lane center; for example, 16 + 88 = 104 in the narrowed lane.
        centerXBound = leftBound + (laneWidth >> 1);
        centerYBound = topBound + (laneHeight >> 1);
        layoutTargets(level);
        minAimY = topLimit;
        maxAimY = groundY;
        aimX = 120;
        aimY = groundY;
        aimVelocityX = 0;
        // Both clocks start here, so the first aim tick comes 50 ms after the round starts and the
        // first timer tick 1.2 s after it (1 s in gameMode 2).
        lastAimTime = System.currentTimeMillis();
        lastTickTime = System.currentTimeMillis();
        timer = 0;
        clearEffects();
        this.score = 0;
        this.finished = false;
        // Only the live slots are zeroed here; slot 2 is overwritten by predictLanding before each
        // use.
        for (ballIndex = 0; ballIndex < activeBallCount; ballIndex++) {
            ballXs[ballIndex] = 0;
            ballYs[ballIndex] = 0;
            ballHeights[ballIndex] = 0;
            ballVxs[ballIndex] = 0;
            ballVys[ballIndex] = 0;
            ballVzs[ballIndex] = 0;
        }
        // Ball 0 starts 250 px across, past every rightBound, and 64 px above the player's line at
        // y 124; it moves only once reset steps it. The serve in phaseThrow sets vx to -7 px, so
        // with rightBound 240 the ball is clamped to 234 and reflected twice before it heads left.
        ballXs[0] = 250 << shiftBits;
        ballYs[0] = (aimY - 64) << shiftBits;
        ballHeights[0] = 0;
        ballVxs[0] = (-5) << shiftBits;
        ballVys[0] = 5 << shiftBits;
        ballVzs[0] = 4 << shiftBits;
        frameIndex = 0;
        swingState = 0;
        // The player starts on keepyUp frame 0 with no transform, and any leftover fire press is
        // dropped.
        aimSprite = GameEngine.keepyUpId;
        aimRotation = spriteNone;
        GameEngine.spriteCanvas.objectSprites[GameEngine.keepyUpId].setFrame(0);
        swingFrame = 0;
        GameEngine.firePressed = false;
        // The graffitiDude sprite starts off the right edge for the intro pass.
        bearX = 304;
        bearY = 64;
        skipNextStep = false;
        firstTick = true;
        comboCount = 0;
        maxTicks = GameEngine.throwTicks;
        if (EffectManager.slowMode) {
            maxTicks += GameEngine.catSprite.getSpeed();
        }
        if (gameMode == 4) {
            // The bob hangs at the view's horizontal center, one chopper sprite height below the
            // view's top. Its first target lies -32 to +31 px and -12 to +11 px from that base.
            bobX = centerX;
            bobY = originY + GameEngine.spriteCanvas.objectSprites[GameEngine.chopperId].getHeight();
            bobBaseX = bobX;
            bobBaseY = bobY;
            bobTargetX = bobBaseX - 32 + GameEngine.random(bobRangeW);
            bobTargetY = bobBaseY - 12 + GameEngine.random(bobRangeH);
        }
        // With the bonus mode on, the view starts elsewhere (startRows * 32) and phaseMiss scrolls
        // it back to returnY, which holds the real centerY.
        if (EffectManager.slowMode) {
            state = phaseMiss;
            returnY = centerY;
            centerY = Level.startRows * 32;
            scrollStep = 0;
        } else if (gameMode == 2) {
            layoutTargets(0);
            state = phaseWait;
        } else if (gameMode == 4) {
            stateStartTime = System.currentTimeMillis();
            state = phaseThrow;
        } else {
            state = phaseAim;
        }
        bonusOneActive = false;
        bonusTwoActive = false;
        // Bonus bars by difficulty: 0 gets one bar only when slowMode is on, 1 gets one bar, both
        // placed at the 100-point slot's x; 2 gets two bars at fixed x 60 and 180.
        switch (GameSettings.difficulty) {
            case 0:
                if (EffectManager.slowMode) {
                    bonusOneActive = true;
                    bonusOneX = targetLayout[targetSlot][0];
                    bonusOneY = targetY;
                    bonusOneFrame = 0;
                }
                break;
            case 1:
                bonusOneActive = true;
                bonusOneX = targetLayout[targetSlot][0];
                bonusOneY = targetY;
                bonusOneFrame = 0;
                break;
            case 2:
                bonusOneActive = true;
                bonusOneX = 60;
                bonusOneY = targetY;
                bonusOneFrame = 0;
                bonusTwoActive = true;
                bonusTwoX = 180;
                bonusTwoY = targetY;
                bonusTwoFrame = 0;
                break;
        }
        sparkActive = false;
        switch (GameSettings.difficulty) {
        }
    }

    /**
     * In gameMode 2 it scatters the holes, and in gameMode 4 it returns at once. Otherwise it
     * saves the current row into previousLayout, offsets the four slots, picks a new kind
     * permutation, and gives each slot a sprite by kind and difficulty.
     */
    private void layoutTargets(int level) {
        if (gameMode == 2) {
            for (loopIndex = 0; loopIndex < holes.length; loopIndex++) {
                // With the default 176 by 90 lane, holes land at x 48 to 191 and y 16 to 41
                // (random(144) and random(26)).
                holes[loopIndex][0] = 48 + GameEngine.random(laneWidth - 32);
                holes[loopIndex][1] = topBound + 16 + GameEngine.random(laneHeight - 64);
                holes[loopIndex][2] = 1;
            }
            return;
        }
        if (gameMode == 4) {
            return;
        }
        int spreadX = 0;
        int spreadY = 0;
        // Distance in px that each slot is pushed off its base; it grows with difficulty.
        switch (GameSettings.difficulty) {
            case 0:
                spreadX = 6;
                spreadY = 6;
                break;
            case 1:
                spreadX = 10;
                spreadY = 10;
                break;
            case 2:
                spreadX = 12;
                spreadY = 12;
                break;
        }
        // Slots alternate direction: even slots move left and down, odd slots right and up. At
        // difficulty 1, slot 0 goes from (64, 32) to (54, 42) and slot 1 from (102, 32) to (112,
        // 22).
        int swap = 0;
        for (int idx = 0; idx < targetLayout.length; idx++) {
            // The old row is copied before it is overwritten so that render can still draw it
            // during phaseWindup.
            previousLayout[idx][0] = targetLayout[idx][0];
            previousLayout[idx][1] = targetLayout[idx][1];
            previousLayout[idx][2] = targetLayout[idx][2];
            previousLayout[idx][3] = targetLayout[idx][3];
            if (swap != 0) {
                targetLayout[idx][0] = slotLayout[idx][0] + spreadX;
                targetLayout[idx][1] = slotLayout[idx][1] - spreadY;
            } else {
                targetLayout[idx][0] = slotLayout[idx][0] - spreadX;
                targetLayout[idx][1] = slotLayout[idx][1] + spreadY;
            }
            swap = swap == 0 ? 1 : 0;
            // Kinds are copied from the base row but replaced by the permutation below.
            targetLayout[idx][2] = slotLayout[idx][2];
        }
        // GameEngine.random(4) gives 0 to 3. A repeat of the last layout is bumped by one, and 3
        // wraps to 0.
        newLayoutIndex = GameEngine.random(4);
        if (lastLayoutIndex == newLayoutIndex) {
            newLayoutIndex++;
            if (newLayoutIndex > 3) {
                newLayoutIndex = 0;
            }
        }
        // Each permutation rotates the same order of kinds across the four slots, so every layout
        // has one target of each of kinds 0 to 3, and targetSlot records where kindLarge went.
        if (newLayoutIndex == 0) {
            targetLayout[0][2] = kindMedium;
            targetLayout[1][2] = kindEmpty;
            targetLayout[2][2] = kindSmall;
            targetLayout[3][2] = kindLarge;
            targetSlot = 3;
        } else if (newLayoutIndex == 1) {
            targetLayout[0][2] = kindLarge;
            targetLayout[1][2] = kindMedium;
            targetLayout[2][2] = kindEmpty;
            targetLayout[3][2] = kindSmall;
            targetSlot = 0;
        } else if (newLayoutIndex == 2) {
            targetLayout[0][2] = kindSmall;
            targetLayout[1][2] = kindLarge;
            targetLayout[2][2] = kindMedium;
            targetLayout[3][2] = kindEmpty;
            targetSlot = 1;
        } else {
            targetLayout[0][2] = kindEmpty;
            targetLayout[1][2] = kindSmall;
            targetLayout[2][2] = kindLarge;
            targetLayout[3][2] = kindMedium;
            targetSlot = 2;
        }
        lastLayoutIndex = newLayoutIndex;
        // Sprite for each slot: kindLarge and kindMedium take the small, copy or large wall-zone
        // sprite for difficulty 0, 1 or 2; kindSmall takes the copy sprite only at difficulty 2;
        // kindEmpty takes the small one. checkHits derives its hit range from this sprite id.
        for (int idx = 0; idx < 4; idx++) {
            if (targetLayout[idx][2] == kindLarge) {
                switch (GameSettings.difficulty) {
                    case 0:
                        targetLayout[idx][3] = GameEngine.wallZoneSmallId;
                        break;
                    case 1:
                        targetLayout[idx][3] = GameEngine.wallZoneCopyId;
                        break;
                    case 2:
                        targetLayout[idx][3] = GameEngine.wallZoneLargeId;
                        break;
                }
            } else if (targetLayout[idx][2] == kindMedium) {
                switch (GameSettings.difficulty) {
                    case 0:
                        targetLayout[idx][3] = GameEngine.wallZoneSmallId;
                        break;
                    case 1:
                        targetLayout[idx][3] = GameEngine.wallZoneCopyId;
                        break;
                    case 2:
                        targetLayout[idx][3] = GameEngine.wallZoneLargeId;
                        break;
                }
            } else if (targetLayout[idx][2] == kindSmall) {
                if (GameSettings.difficulty == 2) {
                    targetLayout[idx][3] = GameEngine.wallZoneCopyId;
                } else {
                    targetLayout[idx][3] = GameEngine.wallZoneSmallId;
                }
            } else {
                targetLayout[idx][3] = GameEngine.wallZoneSmallId;
            }
        }
    }

    /**
     * Steps only the real balls; predictLanding steps the prediction slot. ballIndex is a field
     * that render's ball loop also uses.
     */
    private void stepBalls() {
        for (ballIndex = 0; ballIndex < activeBallCount; ballIndex++) {
            stepBall(ballIndex, false);
        }
    }

    /**
     * Scores what lies under a ball that stepBall has just landed (slots 0 and 1). The point
     * compared is the ball's drawn spot, y minus 3 minus height. At most one target scores per
     * landing, because every hit returns.
     */
    private void checkHits(int idx) {
        try {
            ballDrawX = ballXs[idx] >> shiftBits;
            ballDrawY = (ballYs[idx] >> shiftBits) - 3;
            ballDrawH = ballHeights[idx] >> shiftBits;
            // In gameMode 2 the first live hole within 16 px on both axes is cleared, and no
            // points are given here.
            if (gameMode == 2) {
                hitRange = 16;
                for (loopIndex = 0; loopIndex < holes.length; loopIndex++) {
                    if (holes[loopIndex][2] == 1
                            && Math.abs(holes[loopIndex][0] - ballDrawX) < hitRange) {
                        if (Math.abs(holes[loopIndex][1] - (ballDrawY - (ballHeights[idx] >> shiftBits))) < hitRange) {
                            holes[loopIndex][2] = kindNone;
                            drawHitBurst(GameEngine.spriteCanvas, originX + ballDrawX, originY + ballDrawY - (ballHeights[idx] >> shiftBits), 0);
                            drawHitBurst(GameEngine.spriteCanvas, originX + ballDrawX, originY + ballDrawY - (ballHeights[idx] >> shiftBits), 0);
                            return;
                        }
                    }
                }
                return;
            }
            if (gameMode == 4) {
                // The bob is in world coordinates, so originX and originY are subtracted. The -26,
                // -29 offset is the same one render uses for the bob's marker.
                hitRange = 14;
                if (Math.abs(bobX - 26 - originX - ballDrawX) < hitRange
                        && Math.abs(bobY - 29 - originY - (ballDrawY - (ballHeights[idx] >> shiftBits))) < hitRange) {
                    score += 500;
                    drawHitBurst(GameEngine.spriteCanvas, bobX - 26, bobY - 29, 10);
                    drawHitBurst(GameEngine.spriteCanvas, bobX - 26, bobY - 29, 25);
                    drawHitBurst(GameEngine.spriteCanvas, bobX - 26, bobY - 29, 0);
                    drawHitBurst(GameEngine.spriteCanvas, bobX - 26, bobY - 29, 50);
                    drawHitBurst(GameEngine.spriteCanvas, bobX - 26, bobY - 29, 10);
                }
                return;
            }
            // The hit range depends on the slot's sprite: 14 px for the large wall zone, 15 px for
            // the copy and 16 px otherwise.
            for (int targetIndex = 0; targetIndex < targetLayout.length; targetIndex++) {
                if (targetLayout[targetIndex][3] == GameEngine.wallZoneLargeId) {
                    hitRange = 14;
                } else if (targetLayout[targetIndex][3] == GameEngine.wallZoneCopyId) {
                    hitRange = 15;
                } else {
                    hitRange = 16;
                }
                if (Math.abs(targetLayout[targetIndex][0] - ballDrawX) < hitRange
                        && Math.abs(targetLayout[targetIndex][1] - (ballDrawY - (ballHeights[idx] >> shiftBits))) < hitRange) {
                    drawHitBurst(GameEngine.spriteCanvas, originX + ballDrawX, originY + ballDrawY - (ballHeights[idx] >> shiftBits), pointValues[targetLayout[targetIndex][2]]);
                    // While state is phaseHit, the target pays five times its value, with no combo
                    // and no penalty.
                    if (state == phaseHit) {
                        score += 5 * pointValues[targetLayout[targetIndex][2]];
                        addEffect(ballDrawX, ballDrawY - (ballHeights[idx] >> shiftBits), 5 * pointValues[targetLayout[targetIndex][2]]);
                        return;
                    }
                    // The combo only grows on a 100-point target while GameEngine.tickCount is above 50,
                    // and it is capped at 5.
                    if (pointValues[targetLayout[targetIndex][2]] == 100
                            && GameEngine.tickCount > 50
                            && ++comboCount > 5) {
                        comboCount = 5;
                    }
                    // At difficulty 2 a 10-point (kindEmpty) target costs 50 points instead, and
                    // the score stops at 0: from 30 points it goes to -20 and is clamped to 0,
                    // while the label shows -50.
                    if (pointValues[targetLayout[targetIndex][2]] == 10
                            && GameSettings.difficulty == 2) {
                        score -= 50;
                        if (score < 0) {
                            score = 0;
                        }
                        addEffect(ballDrawX, ballDrawY - (ballHeights[idx] >> shiftBits), -50);
                    } else {
                        score += pointValues[targetLayout[targetIndex][2]];
                        addEffect(ballDrawX, ballDrawY - (ballHeights[idx] >> shiftBits), pointValues[targetLayout[targetIndex][2]]);
                    }
                    return;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Advances one ball; positions and speeds are fixed point with shiftBits fraction bits.
    // Slot 2 is a scratch copy used only for prediction.
    private void stepBall(int idx, boolean probe) {
        // A pending skip is used up by the first real ball stepped after a landing. Slot 2 ignores
        // it, so prediction is not affected.
        if (idx != 2 && skipNextStep) {
            skipNextStep = false;
            return;
        }
        // The flags describe only this step; predictLanding loops on landed and grounded.
        landed = false;
        bounced = false;
        grounded = false;
        hitThisStep = false;
        ballXs[idx] += ballVxs[idx];
        // At a side wall the ball is clamped inside and its x speed is reversed. A speed under 2
        // px is replaced by 2 px away from the wall, so 1 px at the right wall becomes -2 px and a
        // slow ball cannot stay against it.
        if (ballXs[idx] >> shiftBits > rightBound - ballRadius) {
            ballXs[idx] = (rightBound - ballRadius) << shiftBits;
            if (Math.abs(ballVxs[idx]) < 2 << shiftBits) {
                ballVxs[idx] = -(2 << shiftBits);
            } else {
                ballVxs[idx] = -ballVxs[idx];
            }
        } else if (ballXs[idx] >> shiftBits < leftBound + ballRadius) {
            ballXs[idx] = (leftBound + ballRadius) << shiftBits;
            if (Math.abs(ballVxs[idx]) < 2 << shiftBits) {
                ballVxs[idx] = 2 << shiftBits;
            } else {
                ballVxs[idx] = -ballVxs[idx];
            }
        }
        // Position moves before the speed changes, so the new vy takes effect on the next step.
        ballYs[idx] += ballVys[idx];
        // Vertical speed eases toward ±4 px. Above that it drops 1 px per step, so a kick's -16 px
        // becomes -15, -14 and so on down to -4. Below that it is raised to 4 px in the same
        // direction, and 0 becomes +4.
        if (Math.abs(ballVys[idx]) < maxSpeed) {
            if (ballVys[idx] < 0) {
                ballVys[idx] = -maxSpeed;
            } else {
                ballVys[idx] = maxSpeed;
            }
        } else if (ballVys[idx] < 0) {
            ballVys[idx] += friction;
        } else {
            ballVys[idx] -= friction;
        }
        if (ballVys[idx] < 0) {
            // Moving up past bottomBound counts as landing: y is pinned to the line and vy
            // reverses at half speed, so -4 px becomes +2 px, which is raised back to +4 px on the
            // next step.
            if (ballYs[idx] >> shiftBits < bottomBound) {
                landed = true;
                ballYs[idx] = bottomBound << shiftBits;
                ballVys[idx] = -(ballVys[idx] >> 1);
                // Only real balls score on landing. Slot 2 just sets landed so the prediction loop
                // in predictLanding can stop.
                if (idx != 2) {
                    // The fire press is dropped and the next real step is skipped before scoring.
                    // The return leaves the bars, height and kick checks out of this step.
                    GameEngine.firePressed = false;
                    skipNextStep = true;
                    checkHits(idx);
                    GameEngine.playSound(2, 0);
                    return;
                }
            }
        } else if (ballYs[idx] >> shiftBits > tableBottom) {
            // A real ball that got past the player comes back in on the side it was heading for. A
            // ball moving left restarts at x 10 moving right at 7 px, and any other at x 230
            // moving left. It re-enters 21 px high at y 124, and the popup arrow shows for 6
            // frames.
            bounced = true;
            if (idx != 2) {
                popupY = 124;
                popupTimer = 6;
                ballReleased = false;
                if (ballVxs[idx] < 0) {
                    ballXs[idx] = 10 << shiftBits;
                    ballVxs[idx] = 7 << shiftBits;
                } else {
                    ballXs[idx] = 230 << shiftBits;
                    ballVxs[idx] = -7 << shiftBits;
                }
                ballYs[idx] = 124 << shiftBits;
                ballHeights[idx] = 21 << shiftBits;
                ballVys[idx] = 1 << shiftBits;
                ballVzs[idx] = 4 << shiftBits;
            } else {
                ballYs[idx] = tableBottom << shiftBits;
                ballVys[idx] = -ballVys[idx];
            }
        }
        // The bar's hit box is larger for a ball moving up.
        if (ballVys[idx] < 0) {
            hitHalfWidth = 14;
            hitHalfHeight = 8;
        } else {
            hitHalfWidth = 6;
            hitHalfHeight = 3;
        }
        // A ball inside the box has vy reversed and is moved once more to get clear. Only a real
        // ball moving up counts as a hit, tested before the reversal; the third hit (frame past 2)
        // clears the bar, draws a burst and scores 1000. Slot 2 bounces off the bars too, so
        // predictions take them into account.
        if (bonusOneActive) {
            if (Math.abs((ballYs[idx] >> shiftBits) - bonusOneY) < hitHalfHeight) {
                if (Math.abs((ballXs[idx] >> shiftBits) - bonusOneX) < hitHalfWidth) {
                    hitThisStep = true;
                    if (idx != 2 && ballVys[idx] < 0) {
                        if (++bonusOneFrame > 2) {
                            bonusOneFrame = 2;
                            bonusOneActive = false;
                            drawMarkerBurst(GameEngine.spriteCanvas, originX + bonusOneX, originY + bonusOneY);
                            addEffect(bonusOneX, bonusOneY, 1000);
                            score += 1000;
                            GameEngine.playTone(250);
                        }
                    }
                    ballVys[idx] = -ballVys[idx];
                    ballYs[idx] += ballVys[idx];
                }
            }
        }
        if (bonusTwoActive) {
            if (Math.abs((ballYs[idx] >> shiftBits) - bonusTwoY) < hitHalfHeight) {
                if (Math.abs((ballXs[idx] >> shiftBits) - bonusTwoX) < hitHalfWidth) {
                    hitThisStep = true;
                    if (idx != 2 && ballVys[idx] < 0) {
                        if (++bonusTwoFrame > 2) {
                            bonusTwoFrame = 2;
                            bonusTwoActive = false;
                            drawMarkerBurst(GameEngine.spriteCanvas, originX + bonusTwoX, originY + bonusTwoY);
                            addEffect(bonusTwoX, bonusTwoY, 1000);
                            score += 1000;
                            GameEngine.playTone(250);
                        }
                    }
                    ballVys[idx] = -ballVys[idx];
                    ballYs[idx] += ballVys[idx];
                }
            }
        }
        // Charge lifts the ball only while it moves up, so holding fire through a swing raises the
        // arc of a kicked ball.
        if (ballVys[idx] < 0) {
            ballHeights[idx] += ballVzs[idx] + (chargeAccum << 1);
        } else {
            ballHeights[idx] += ballVzs[idx];
        }
        // Gravity acts only while the height is above 0.
        if (ballHeights[idx] > 0) {
            ballVzs[idx] -= gravityStep;
        }
        // Height is capped at laneHeight, 90 px.
        if (ballHeights[idx] >> shiftBits > laneHeight) {
            ballHeights[idx] = laneHeight << shiftBits;
        }
        // On a ground bounce the height is set to 0 and vz is reversed. Impacts up to 9 px per
        // step keep a quarter of their speed and harder ones keep half, so -12 px comes back as +6
        // px.
        if (ballHeights[idx] < 0) {
            ballHeights[idx] = 0;
            if (Math.abs(ballVzs[idx] >> shiftBits) <= 9) {
                ballVzs[idx] = -(ballVzs[idx] >> 2);
            } else {
                ballVzs[idx] = -(ballVzs[idx] >> 1);
            }
        }
        // Horizontal gap, and how far the ball is short of the player's line (positive while its y
        // is still above aimY).
        int abs = Math.abs(aimX - (ballXs[idx] >> shiftBits));
        int dy = aimY - (ballYs[idx] >> shiftBits);
        // The kick fires only when the ball is 5 to 32 px above the player's line and within 32 px
        // sideways, and only while a swing is active (swingState 1 or 2) or for slot 2, never
        // while probing.
        if (abs < 32 && dy > 5 && dy < 32
                && ballYs[idx] > 0
                && !probe
                && (swingState == 2
                || swingState == 1
                || idx == 2)) {
            // A kick puts the ball on the ground moving up 16 px per step with a 12 px lift,
            // before the extra lift added below.
            ballHeights[idx] = 0;
            ballVys[idx] = -4096;
            ballVzs[idx] = 3072;
            // The closer the player stands to the back line, the flatter the return.
            int kick = 4096 - (aimY - minAimY) * (4096 / (maxAimY - minAimY));
            ballVzs[idx] += kick;
            // Sideways speed is one eighth of the ball's offset from the player, so a ball 16 px
            // right of aimX leaves at 2 px per step to the right.
            ballVxs[idx] = (ballXs[idx] - (aimX << shiftBits)) >> 3;
            if (idx != 2) {
                GameEngine.playSound(1, 0);
            }
        }
        // grounded marks the step on which the ball is within 5 px of the player's line;
        // predictLanding uses it to find the crossing point.
        if (Math.abs(dy) < 5) {
            grounded = true;
        }
    }

    /**
     * Sets up the fixed tables. targetLayout starts with kinds 0 to 3 and previousLayout with
     * kinds 1 to 4 until layoutTargets first fills them, and slotLayout gives each slot's base x
     * at y 32.
     */
    public ThrowMiniGame() {
        this.pointValues = new int[]{10, 25, 50, 100, 500};
        this.holes = new int[11][3];
        this.effectXs = new int[9];
        this.effectYs = new int[9];
        this.effectValues = new int[9];
        this.effects = new int[5][5];
        this.slotLayout = new int[][]{new int[]{64, 32, 0, 0}, new int[]{102, 32, 1, 0}, new int[]{138, 32, 2, 0}, new int[]{176, 32, 3, 0}};
        this.targetLayout = new int[][]{new int[]{0, 0, 0, 0}, new int[]{0, 0, 1, 0}, new int[]{0, 0, 2, 0}, new int[]{0, 0, 3, 0}};
        this.previousLayout = new int[][]{new int[]{0, 0, 1, 0}, new int[]{0, 0, 2, 0}, new int[]{0, 0, 3, 0}, new int[]{0, 0, 4, 0}};
        this.ringRadii = new int[]{20, 42, 47, 49, 50, 28};
        this.ringTypes = new int[]{0, 1, 1, 2, 2, 2};
        this.ringWeights = new int[]{2, 2, 2, 3, 3, 3};
        this.ringScores = new int[]{4, 4, 4, 5, 5};
    }

    /**
     * Frees every row: a value of -1 hides it in drawEffects, its speed is 0, and it has a
     * 10-frame delay before it rises.
     */
    private void clearEffects() {
        effectIndex = 0;
        for (int idx = 0; idx < effects.length; idx++) {
            effects[idx][0] = -1;
            effects[idx][1] = -1;
            effects[idx][2] = -1;
            effects[idx][3] = 0;
            effects[idx][4] = 10;
        }
    }

    /**
     * Overwrites the rows in turn, so a sixth label replaces the oldest. x is kept within 16 to
     * 224 because drawEffects draws the digits from x - 12 and the minus dash from x - 28. Speed
     * and delay are not reset here, so a row reused before it expires keeps its current rise.
     */
    private void addEffect(int x, int y, int value) {
        if (x < 16) {
            x = 16;
        }
        if (x > 224) {
            x = 224;
        }
        effects[effectIndex][0] = x;
        effects[effectIndex][1] = y;
        effects[effectIndex][2] = value;
        effectIndex++;
        if (effectIndex >= effects.length) {
            effectIndex = 0;
        }
    }

    /**
     * Each row waits out its delay and then rises by 0, 1, 2, ... px per frame: from y 100 it goes
     * to 100, 99, 97, 94, and so on, and it is freed once y drops below 0. Free rows sit at y -1
     * and are reset again every frame.
     */
    private void updateEffects() {
        try {
            for (int idx = 0; idx < effects.length; idx++) {
                if (effects[idx][4] <= 0) {
                    effects[idx][1] -= effects[idx][3];
                    effects[idx][3]++;
                } else {
                    effects[idx][4]--;
                }
                if (effects[idx][1] < 0) {
                    effects[idx][0] = -1;
                    effects[idx][1] = -1;
                    effects[idx][2] = -1;
                    effects[idx][3] = 0;
                    effects[idx][4] = 10;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cleared slots (value -1) are skipped. The -50 penalty gets a small dash in front as its
     * minus sign.
     */
    private void drawEffects(Graphics g, SpriteCanvas c) {
        g.setClip(0, 0, 240, 320);
        for (int idx = 0; idx < effects.length; idx++) {
            if (effects[idx][2] == -1) {
                continue;
            }
            // The dash sits 28 px left of x: an outlined 4 by 2 bar in front of the digits.
            if (effects[idx][2] == -50) {
                g.setColor(0);
                g.fillRect(effects[idx][0] - 28, effects[idx][1] + 4, 6, 4);
                g.setColor(12632319);
                g.fillRect(effects[idx][0] - 27, effects[idx][1] + 5, 4, 2);
            }
            // Values of 1000 or more get four digits and others three; Math.abs keeps the
            // penalty's digits positive.
            if (effects[idx][2] >= 1000) {
                GameEngine.drawDigits(g, effects[idx][0] - 12, effects[idx][1], 4, 8, Math.abs(effects[idx][2]));
            } else {
                GameEngine.drawDigits(g, effects[idx][0] - 12, effects[idx][1], 3, 8, Math.abs(effects[idx][2]));
            }
        }
    }

    /**
     * Spawns five particles at one point with random sideways and upward speeds; the first four
     * come in mirrored pairs at two speed scales (<< 15 and << 14).
     */
    public void drawSprayBurst(SpriteCanvas c, int x, int y) {
        c.effects.spawn(GameEngine.fxA, x, y, GameEngine.random(6) << 15, -(GameEngine.random(15) + 20) << 15, 10, 2);
        c.effects.spawn(GameEngine.fxC, x, y, -GameEngine.random(6) << 15, -(GameEngine.random(15) + 20) << 15, 10, 2);
        c.effects.spawn(GameEngine.fxA, x, y, GameEngine.random(6) << 14, -(GameEngine.random(15) + 15) << 14, 10, 2);
        c.effects.spawn(GameEngine.fxC, x, y, -GameEngine.random(6) << 14, -(GameEngine.random(15) + 15) << 14, 10, 2);
        c.effects.spawn(GameEngine.fxB, x, y, -GameEngine.random(15) << 14, -(GameEngine.random(15) + 20) << 14, 10, 2);
    }

    /**
     * Spawns five rounds of two particles: one flies up with a sideways spread of -3 to +2, and
     * one stands still somewhere in a 10 by 20 px box just above the point.
     */
    public void drawMarkerBurst(SpriteCanvas c, int x, int y) {
        for (int i = 0; i < 5; i++) {
            c.effects.spawn(GameEngine.fxD, x, y, (GameEngine.random(6) - 3) << 15, -(GameEngine.random(15) + 10) << 15, 8, 2);
            c.effects.spawn(GameEngine.fxD, (x - 5) + GameEngine.random(10), (y - 20) + GameEngine.random(20), 0, 0, 8, 2);
        }
    }

    /**
     * The particle type follows the score: 10, 25 and 50 each have their own, and any other value
     * (0, 100, 500 and so on) uses the default. Five particles spread sideways and upward, two at
     * the larger speed scale and three at the smaller.
     */
    private void drawHitBurst(SpriteCanvas c, int x, int y, int score) {
        int unusedCount = 0;
        int fx;
        if (score == 10) {
            fx = GameEngine.fxA;
        } else if (score == 25) {
            fx = GameEngine.fxB;
        } else if (score == 50) {
            fx = GameEngine.fxC;
        } else {
            fx = GameEngine.fxDefault;
        }
        c.effects.spawn(fx, x, y, GameEngine.random(15) << 15, -GameEngine.random(15) << 15, 10, 2);
        c.effects.spawn(fx, x, y, -GameEngine.random(15) << 15, -GameEngine.random(15) << 15, 10, 2);
        c.effects.spawn(fx, x, y, GameEngine.random(15) << 14, -GameEngine.random(15) << 14, 10, 2);
        c.effects.spawn(fx, x, y, -GameEngine.random(15) << 14, -GameEngine.random(15) << 14, 10, 2);
        c.effects.spawn(fx, x, y, -GameEngine.random(15) << 14, -GameEngine.random(15) << 14, 10, 2);
    }

    /**
     * Draws in two layers. World objects (bob, banners, bars, spark, cat and popup arrow) are
     * queued on the canvas around centerX, centerY and drawn by c.render(). After that, the
     * graffitiDude sprite, targets, holes, shot, intercept marker, labels, balls, player, HUD and
     * combo bar are painted straight onto g in view-local pixels, on top.
     */
    public void render(Graphics g, SpriteCanvas c) {
        g.setClip(0, 0, 240, 320);
        c.setGraphics(g);
        c.setCameraCenter(centerX, centerY);
        if (gameMode == 4) {
            c.addObjectSimple(GameEngine.chopperId, 0, 0, bobX, bobY, c.objectSprites[GameEngine.chopperId].getWidth() >> 1, c.objectSprites[GameEngine.chopperId].getHeight());
            c.addObjectWithZOffset(GameEngine.tailId, 0, 4, bobX + (c.objectSprites[GameEngine.chopperId].getWidth() >> 1), bobY, 0, c.objectSprites[GameEngine.tailId].getHeight(), 26);
        } else if (gameMode != 3) {

            c.addObjectSimple(GameEngine.throwBannerId, 0, 0, centerX, originY + c.objectSprites[GameEngine.throwBannerId].getHeight() - 37, c.objectSprites[GameEngine.throwBannerId].getWidth() >> 1, c.objectSprites[GameEngine.throwBannerId].getHeight());
            c.addObjectSimple(GameEngine.throwBannerId, 0, 0, centerX - c.objectSprites[GameEngine.throwBannerId].getWidth() - 8, originY + c.objectSprites[GameEngine.throwBannerId].getHeight() - 37, c.objectSprites[GameEngine.throwBannerId].getWidth() >> 1, c.objectSprites[GameEngine.throwBannerId].getHeight());
            c.addObjectSimple(GameEngine.throwBannerId, 0, 0, centerX + c.objectSprites[GameEngine.throwBannerId].getWidth() + 8, originY + c.objectSprites[GameEngine.throwBannerId].getHeight() - 37, c.objectSprites[GameEngine.throwBannerId].getWidth() >> 1, c.objectSprites[GameEngine.throwBannerId].getHeight());
        }
        if (bonusOneActive) {
            c.addObjectSimple(GameEngine.isoReticuleBarId, bonusOneFrame, 0, originX + bonusOneX, originY + bonusOneY, c.objectSprites[GameEngine.isoReticuleBarId].getWidth() >> 1, c.objectSprites[GameEngine.isoReticuleBarId].getHeight());
        }
        if (bonusTwoActive) {
            c.addObjectSimple(GameEngine.isoReticuleBarId, bonusTwoFrame, 0, originX + bonusTwoX, originY + bonusTwoY, c.objectSprites[GameEngine.isoReticuleBarId].getWidth() >> 1, c.objectSprites[GameEngine.isoReticuleBarId].getHeight());
        }
        if (sparkActive) {
            c.addObjectSimple(GameEngine.starParticleId, 0, 0, originX + sparkX, originY + sparkY, c.objectSprites[GameEngine.starParticleId].getWidth() >> 1, c.objectSprites[GameEngine.starParticleId].getHeight() >> 1);
        }
        if (state == phaseThrow) {
            GameEngine.catSprite.drawAnimated(c, originX + aimX, originY + aimY, 3);
        } else if (state == phaseDone) {
            GameEngine.catSprite.drawAnimated(c, originX + aimX, originY + aimY, GameEngine.catSprite.pickFrame(score));
        }
        // popupTimer counts down from 6, once per render call. The arrow sits on the left edge
        // after a re-serve toward the right, and on the right edge otherwise. For timer values 6
        // to 4 it uses frame 0 and slides outward 0 to 2 px, then frame 1 sliding 6, 8 and 10 px;
        // for example, timer 3 on the right gives +6.
        if (popupTimer > 0) {
            if (!ballReleased && ballVxs[0] >= 0) {
                popupX = 10;
                popupFrame = 2;
            } else {
                popupX = 230;
                popupFrame = 0;
            }
            if (popupTimer > 3) {
                if (popupX > 120) {
                    popupOffsetX = ((6 - popupTimer) << 0);
                } else {
                    popupOffsetX = (-(6 - popupTimer) << 0);
                }
                c.addObjectWithTransform(GameEngine.throwArrowId, 0, 1, originX + popupX + popupOffsetX, originY + popupY, popupFrame);
            } else {
                if (popupX > 120) {
                    popupOffsetX = ((6 - popupTimer) << 1);
                } else {
                    popupOffsetX = (-(6 - popupTimer) << 1);
                }
                c.addObjectWithTransform(GameEngine.throwArrowId, 1, 1, originX + popupX + popupOffsetX, originY + popupY, popupFrame);
            }
            popupTimer--;
        }
        if (state == phaseMiss) {
            GameEngine.drawOverlay(g, c);
        }
        c.render();
        g.setClip(0, 0, 240, 320);
        // The graffitiDude sprite is painted in screen pixels, and the clip is then cut to the
        // right of bearX + 32, so the current targets show only where the sprite has already
        // passed.
        if (state == phaseAim || state == phaseWindup) {
            c.objectSprites[GameEngine.graffitiDudeId].setPosition(bearX, bearY);
            c.objectSprites[GameEngine.graffitiDudeId].paint(g);
            g.setClip(bearX + 32, 0, 240 - (bearX + 32), 320);
        }

        // These direct paints are left out while phaseMiss scrolls the view.
        if (state != phaseMiss) {
            if (gameMode == 2) {
                for (loopIndex = 0; loopIndex < holes.length; loopIndex++) {
                    if (holes[loopIndex][2] == 1) {
                        c.objectSprites[GameEngine.wallSplatId].setFrame(0);
                        c.objectSprites[GameEngine.wallSplatId].setPosition(holes[loopIndex][0] - 16, holes[loopIndex][1] - 16);
                        c.objectSprites[GameEngine.wallSplatId].paint(g);
                    }
                }
            } else if (gameMode == 4) {
                // Frame 4 of the small wall-zone sprite marks the bob's hit point, centered on the
                // same offset that checkHits tests.
                c.objectSprites[GameEngine.wallZoneSmallId].setFrame(4);
                c.objectSprites[GameEngine.wallZoneSmallId].setPosition((bobX - 26 - originX) - (c.objectSprites[GameEngine.wallZoneSmallId].getWidth() >> 1), (bobY - 29 - originY) - (c.objectSprites[GameEngine.wallZoneSmallId].getHeight() >> 1));
                c.objectSprites[GameEngine.wallZoneSmallId].paint(g);
                drawPulse(g, bobX, bobY);
            } else {
                // At difficulty 2 an empty target uses frame 5 instead of its kind.
                for (int idx = 0; idx < targetLayout.length; idx++) {
                    if (targetLayout[idx][2] == kindEmpty && GameSettings.difficulty == 2) {
                        c.objectSprites[targetLayout[idx][3]].setFrame(5);
                    } else {
                        c.objectSprites[targetLayout[idx][3]].setFrame(targetLayout[idx][2]);
                    }
                    c.objectSprites[targetLayout[idx][3]].setPosition(targetLayout[idx][0] - (c.objectSprites[targetLayout[idx][3]].getWidth() >> 1), targetLayout[idx][1] - (c.objectSprites[targetLayout[idx][3]].getHeight() >> 1));
                    c.objectSprites[targetLayout[idx][3]].paint(g);
                }
                // The old layout is drawn only to the left of the graffitiDude sprite, so as it
                // walks left the new targets take over behind it.
                if (state == phaseWindup) {
                    g.setClip(0, 0, bearX + 32, 320);
                    for (int idx = 0; idx < previousLayout.length; idx++) {
                        if (previousLayout[idx][2] == kindEmpty && GameSettings.difficulty == 2) {
                            c.objectSprites[previousLayout[idx][3]].setFrame(5);
                        } else {
                            c.objectSprites[previousLayout[idx][3]].setFrame(previousLayout[idx][2]);
                        }
                        c.objectSprites[previousLayout[idx][3]].setPosition(previousLayout[idx][0] - (c.objectSprites[previousLayout[idx][3]].getWidth() >> 1), previousLayout[idx][1] - (c.objectSprites[previousLayout[idx][3]].getHeight() >> 1));
                        c.objectSprites[previousLayout[idx][3]].paint(g);
                    }
                }
            }
            // The shot trail shows while ball 0 moves up, or while it is above the player's line
            // with the predicted crossing within 32 px of the player.
            if ((drawingBall) && (((ballYs[0] >> shiftBits) < aimY && Math.abs(aimX - crossingX) <= 32) || ballVys[0] < 0)) {
                GameEngine.drawShot(g, trailX >> shiftBits, (trailY >> shiftBits) - (trailH >> shiftBits), effectOffset);
            }
        }
        // The intercept marker shows where an incoming ball will cross the player's line, and
        // switches to frame 1 when the player is within 24 px of that point.
        if (showAim && (showSplash || (ballVys[0] > 0 && (ballYs[0] >> shiftBits) < aimY))) {
            if (Math.abs(aimX - crossingX) < 24) {
                c.objectSprites[GameEngine.wallInterceptId].setFrame(1);
            } else {
                c.objectSprites[GameEngine.wallInterceptId].setFrame(0);
            }
            c.objectSprites[GameEngine.wallInterceptId].setPosition(crossingX - 8, crossingY - 4);
            c.objectSprites[GameEngine.wallInterceptId].paint(g);
        }
        if (gameMode != 2) {
            drawEffects(g, c);
        }
        // Each ball's shadow is drawn at its court y and the ball at y minus height minus 3; both
        // are centered using the shadow's width.
        if (showBalls) {
            for (ballIndex = 0; ballIndex < activeBallCount; ballIndex++) {
                c.objectSprites[GameEngine.ballShadowId].setPosition((ballXs[ballIndex] >> shiftBits) - (c.objectSprites[GameEngine.ballShadowId].getWidth() >> 1), ballYs[ballIndex] >> shiftBits);
                c.objectSprites[GameEngine.ballShadowId].paint(g);
                c.objectSprites[GameEngine.blurryBallId].setFrame(frameIndex);
                frameIndex++;
                if (frameIndex > 3) {
                    frameIndex = 0;
                }
                c.objectSprites[GameEngine.blurryBallId].setPosition((ballXs[ballIndex] >> shiftBits) - (c.objectSprites[GameEngine.ballShadowId].getWidth() >> 1), ((ballYs[ballIndex] >> shiftBits) - (ballHeights[ballIndex] >> shiftBits)) - 3);
                c.objectSprites[GameEngine.blurryBallId].paint(g);
            }
        }

        // The player sprite is hidden in these phases, and render draws the cat in phaseThrow and
        // phaseDone instead. Some sidestep frames are drawn 1 or 2 px higher, and keepyUp is drawn
        // 4 px left and 8 px lower.
        if (state != phaseThrow && state != phaseDone && state != phaseMiss) {
            c.objectSprites[GameEngine.playerShadowId].setPosition(aimX - (c.objectSprites[GameEngine.playerShadowId].getWidth() >> 1), aimY - 5);
            c.objectSprites[GameEngine.playerShadowId].paint(g);
            c.objectSprites[aimSprite].setTransform(aimRotation);
            if (aimSprite == GameEngine.sidestepId && (c.objectSprites[aimSprite].getFrame() == 3 || c.objectSprites[aimSprite].getFrame() == 5)) {
                c.objectSprites[aimSprite].setPosition(aimX - (c.objectSprites[aimSprite].getWidth() >> 1), (aimY - c.objectSprites[aimSprite].getHeight()) - 1);
            } else if (aimSprite == GameEngine.sidestepId && c.objectSprites[aimSprite].getFrame() == 4) {
                c.objectSprites[aimSprite].setPosition(aimX - (c.objectSprites[aimSprite].getWidth() >> 1), (aimY - c.objectSprites[aimSprite].getHeight()) - 2);
            } else if (aimSprite == GameEngine.keepyUpId) {
                c.objectSprites[aimSprite].setPosition(aimX - (c.objectSprites[aimSprite].getWidth() >> 1) - 4, (aimY - c.objectSprites[aimSprite].getHeight()) + 8);
            } else {
                c.objectSprites[aimSprite].setPosition(aimX - (c.objectSprites[aimSprite].getWidth() >> 1), aimY - c.objectSprites[aimSprite].getHeight());
            }
            c.objectSprites[aimSprite].paint(g);
        }
        // Message 47 shows for the first 3 s (6 s with slowMode) and the press-key prompt after
        // that, which is when phaseThrow starts accepting start.
        if (state == phaseThrow) {
            if (!EffectManager.slowMode && System.currentTimeMillis() - stateStartTime > 3000
                    || (EffectManager.slowMode && System.currentTimeMillis() - stateStartTime > 6000)) {
                GameEngine.drawPressKey(g);
            } else {
                GameEngine.drawMessage(g, 47);
            }
        } else if (state != phaseMiss && gameMode != 2) {
            // The HUD shows the ticks left and the score, except in gameMode 2.
            GameEngine.drawHud(g, maxTicks - timer, this.score, -1);
        }
        // Combo bar 4 px wide per level; at level 5 it flashes a random red shade each frame.
        if (comboCount > 0) {
            g.setColor(0);
            g.fillRect(109, 304, 22, 12);
            if (comboCount == 5) {
                g.setColor((GameEngine.random(255) << 16) & 16711680);
            } else {
                g.setColor(16711680);
            }
            g.fillRect(110, 305, comboCount << 2, 10);
        }
        // Setting showGameOver here keeps the soft keys up while the gameMode 2 dialog shows,
        // because reset returns early during the dialog and only clears the flag afterward.
        if (gameMode == 2 && showResult) {
            GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].setFrame(GameEngine.dialog.frame);
            GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].setPosition(2, 84);
            GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].paint(g);
            GameEngine.dialog.paint(g);
            showGameOver = true;
        }
        if (showGameOver) {
            GameEngine.drawSoftKeys(g, -1, 3);
        }
    }

    /**
     * Draws two 60-degree arcs on opposite sides of a 190 by 95 ellipse around the bob, moved from
     * world to screen by the canvas view offsets. The color carries a random 0 to 127 value in its
     * two low bytes, and each call turns the arcs 36 degrees, wrapping past 360.
     */
    public void drawPulse(Graphics g, int cx, int cy) {
        pulseColor = GameEngine.random(128);
        g.setColor(4456448 | (pulseColor << 8) | pulseColor);
        g.drawArc((cx - 95) - 16 - GameEngine.spriteCanvas.viewLeft, (cy - GameEngine.spriteCanvas.objectSprites[GameEngine.chopperId].getHeight()) - 47 - GameEngine.spriteCanvas.viewTop, 190, 95, arcAngle, 60);
        g.drawArc((cx - 95) - 16 - GameEngine.spriteCanvas.viewLeft, (cy - GameEngine.spriteCanvas.objectSprites[GameEngine.chopperId].getHeight()) - 47 - GameEngine.spriteCanvas.viewTop, 190, 95, arcAngle + 180, 60);
        arcAngle += 36;
        if (arcAngle > 360) {
            arcAngle -= 360;
        }
    }

    // Runs a copy of the first ball in slot 2 ahead of time to predict
    // where it lands and where it crosses the player's line.
    private void predictLanding() {
        ballXs[2] = ballXs[0];
        ballVxs[2] = ballVxs[0];
        ballYs[2] = ballYs[0];
        ballVys[2] = ballVys[0];
        ballHeights[2] = ballHeights[0];
        ballVzs[2] = ballVzs[0];
        // First pass: step the copy until it lands at bottomBound or the 21-step budget runs out.
        landed = false;
        iterations = maxIterations;
        while (!landed) {
            stepBall(2, false);
            iterations--;
            if (iterations < 0) {
                break;
            }
        }
        // On a landing, the old landing point becomes the trail start and the new one is stored;
        // without a landing, both are kept.
        if (landed) {
            trailX = landingX;
            trailY = landingY;
            trailH = landingH;
            landingX = ballXs[2];
            landingY = ballYs[2];
            landingH = ballHeights[2];
        }
        // The second pass starts again from ball 0 with probe set, so the copy passes the player
        // without being kicked and stops within 5 px of aimY.
        ballXs[2] = ballXs[0];
        ballVxs[2] = ballVxs[0];
        ballYs[2] = ballYs[0];
        ballVys[2] = ballVys[0];
        ballHeights[2] = ballHeights[0];
        ballVzs[2] = ballVzs[0];
        iterations = maxIterations;
        grounded = false;
        while (!grounded) {
            stepBall(2, true);
            iterations--;
            if (iterations < 0) {
                break;
            }
        }
        // crossingY is the player's own line, so only x and height come from the copy.
        if (grounded) {
            crossingX = ballXs[2] >> shiftBits;
            crossingY = aimY;
            crossingH = ballHeights[2] >> shiftBits;
        }
        // This closes half the gap each frame, in either direction.
        if (trailX != landingX) {
            trailX += (landingX - trailX) >> 1;
            trailY += (landingY - trailY) >> 1;
            trailH += (landingH - trailH) >> 1;
        }
    }

    int[] ringRadii;
    int[] ringTypes;
    int[] ringWeights;
    int[] ringScores;
    /**
     * When phaseThrow began; both the serve check in reset and the prompt in render time from it.
     */
    long stateStartTime;
    boolean firstTick;
    /**
     * Draw switches read by render. reset sets them to their play defaults at the top of each full
     * update, and phaseThrow turns drawingBall and showAim off.
     */
    boolean drawingBall;
    boolean showAim;
    boolean showSplash;
    boolean showGameOver;
    boolean showResult;
    boolean showBalls;
    boolean ballReleased;
    /**
     * Popup arrow position, slide, frames left and sprite transform; stepBall and phaseThrow start
     * it at y 124 for 6 frames.
     */
    int popupX;
    int popupOffsetX;
    int popupY;
    int popupTimer;
    int popupFrame;
    /**
     * Runs at most once every 50 ms. swingState 0 is free aim, 1 is a fast dodge-swing, and 2 is
     * a normal swing that holds frame swingFrame until the ball is no longer rising.
     */
    private void updateAim(boolean userControl, boolean allowRelease) {
        if (System.currentTimeMillis() - lastAimTime < 50) {
            return;
        }
        lastAimTime = System.currentTimeMillis();
        // Near an active spark, walking slows to steps of 1 px, up to 2 px per tick.
        if (sparkActive && Math.abs(aimX - sparkX) < 16 && Math.abs(aimY - sparkY) < 10) {
            aimMinDelta = -2;
            aimMaxDelta = 2;
            aimStep = 1;
        } else {
            aimMinDelta = -12;
            aimMaxDelta = 12;
            aimStep = 4;
        }
        switch (swingState) {
            case 0:
                if (userControl) {
                    // Reversing direction drops the speed to 0 first, then it builds by aimStep up
                    // to the limit, for example -4, -8, -12 px per tick.
                    if (GameEngine.leftPressed) {
                        if (aimVelocityX > 0) {
                            aimVelocityX = 0;
                        }
                        aimVelocityX -= aimStep;
                        if (aimVelocityX < aimMinDelta) {
                            aimVelocityX = aimMinDelta;
                        }
                        aimSprite = GameEngine.sidestepId;
                        aimRotation = 2;
                        alternateTick = !alternateTick;
                        if (alternateTick) {
                            GameEngine.spriteCanvas.objectSprites[aimSprite].nextFrame();
                        }
                        if (GameEngine.spriteCanvas.objectSprites[aimSprite].getFrame() == 0) {
                        }
                    } else if (GameEngine.rightPressed) {
                        if (aimVelocityX < 0) {
                            aimVelocityX = 0;
                        }
                        aimVelocityX += aimStep;
                        if (aimVelocityX > aimMaxDelta) {
                            aimVelocityX = aimMaxDelta;
                        }
                        aimSprite = GameEngine.sidestepId;
                        aimRotation = spriteNone;
                        alternateTick = !alternateTick;
                        if (alternateTick) {
                            GameEngine.spriteCanvas.objectSprites[aimSprite].nextFrame();
                        }
                        if (GameEngine.spriteCanvas.objectSprites[aimSprite].getFrame() == 0) {
                        }
                    } else {
                        // With no side key pressed, the player stops at once and shows the idle
                        // sprite.
                        aimVelocityX = 0;
                        aimSprite = GameEngine.keepyUpId;
                        aimRotation = spriteNone;
                        if (aimVelocityX < 0) {
                            aimVelocityX += aimStep;
                            if (aimVelocityX > 0) {
                                aimVelocityX = 0;
                            }
                        }
                        if (aimVelocityX > 0) {
                            aimVelocityX -= aimStep;
                            if (aimVelocityX < 0) {
                                aimVelocityX = 0;
                            }
                        }
                    }
                    // Up and down move the player 3 px per tick and step the stepOverUp animation;
                    // the 100 to 188 limits are applied after the switch.
                    if (GameEngine.upPressed) {
                        aimY -= 3;
                        aimSprite = GameEngine.stepOverUpId;
                        aimRotation = spriteNone;
                        GameEngine.spriteCanvas.objectSprites[aimSprite].nextFrame();
                    } else if (GameEngine.downPressed) {
                        aimY += 3;
                        aimSprite = GameEngine.stepOverUpId;
                        aimRotation = spriteNone;
                        GameEngine.spriteCanvas.objectSprites[aimSprite].prevFrame();
                    }
                } else {
                    aimSprite = GameEngine.keepyUpId;
                    aimRotation = spriteNone;
                }
                // A swing starts when release is allowed, fire is down, and ball 0 is within 32 px
                // of the player's line vertically.
                if (allowRelease && Math.abs(aimY - (ballYs[0] >> shiftBits)) < 32 && GameEngine.firePressed) {
                    // At full walking speed the swing becomes a dodge-swing that slides 16 px per
                    // tick in the walking direction; otherwise a normal swing turns to face the
                    // ball.
                    if (aimVelocityX <= aimMinDelta || aimVelocityX >= aimMaxDelta) {
                        swingState = 1;
                        if (aimVelocityX < 0) {
                            aimSprite = GameEngine.wallSlideKickId;
                            aimRotation = 2;
                            aimVelocityX = -16;
                        } else {
                            aimSprite = GameEngine.wallSlideKickId;
                            aimRotation = spriteNone;
                            aimVelocityX = 16;
                        }
                        GameEngine.spriteCanvas.objectSprites[aimSprite].setFrame(0);
                        break;
                    }
                    swingState = 2;
                    chargeAccum = 0;
                    if ((ballXs[0] >> shiftBits) < aimX) {
                        aimSprite = GameEngine.wallKickId;
                        aimRotation = 2;
                    } else {
                        aimSprite = GameEngine.wallKickId;
                        aimRotation = spriteNone;
                    }
                    swingFrame = 1;
                    GameEngine.spriteCanvas.objectSprites[aimSprite].setFrame(0);
                    break;
                }
                break;
            case 1:
                if (GameEngine.firePressed) {
                    // Each tick adds chargeStep (2 << 8 = 512), capped at maxCharge (9 << 8 =
                    // 2304), so charging reaches full after 5 ticks.
                    chargeAccum += chargeStep;
                }
                if (chargeAccum > maxCharge) {
                    chargeAccum = maxCharge;
                }
                // The slide slows by 3 px per tick (16, 13, 10, 7, 4, 1, 0), and the swing ends
                // when the wallSlideKick animation wraps back to frame 0.
                if (aimVelocityX < 0) {
                    aimVelocityX += 3;
                    if (aimVelocityX > 0) {
                        aimVelocityX = 0;
                    }
                }
                if (aimVelocityX > 0) {
                    aimVelocityX -= 3;
                    if (aimVelocityX < 0) {
                        aimVelocityX = 0;
                    }
                }
                GameEngine.spriteCanvas.objectSprites[aimSprite].nextFrame();
                if (GameEngine.spriteCanvas.objectSprites[aimSprite].getFrame() == 0) {
                    swingState = 0;
                    chargeAccum = 0;
                    aimSprite = GameEngine.sidestepId;
                    aimRotation = spriteNone;
                    GameEngine.spriteCanvas.objectSprites[aimSprite].setFrame(0);
                    break;
                }
                break;
            case 2:
                // Both branches aim the swing at frame 3; charge still builds only while fire is
                // held.
                if (GameEngine.firePressed) {
                    chargeAccum += chargeStep;
                    swingFrame = 3;
                } else {
                    swingFrame = 3;
                }
                if (chargeAccum > maxCharge) {
                    chargeAccum = maxCharge;
                }
                // The sprite steps one frame per tick toward swingFrame. Once there, it holds
                // while fire is held and ball 0 is not moving down the screen; otherwise the swing
                // ends and the fire press and charge are dropped.
                if (GameEngine.spriteCanvas.objectSprites[aimSprite].getFrame() < swingFrame) {
                    if (GameEngine.spriteCanvas.objectSprites[aimSprite].getFrame() < GameEngine.spriteCanvas.objectSprites[aimSprite].getRawFrameCount()) {
                        GameEngine.spriteCanvas.objectSprites[aimSprite].nextFrame();
                        break;
                    }
                } else if (GameEngine.spriteCanvas.objectSprites[aimSprite].getFrame() > swingFrame) {
                    GameEngine.spriteCanvas.objectSprites[aimSprite].prevFrame();
                    break;
                } else if (GameEngine.firePressed && ballVys[0] <= 0) {
                    break;
                } else {
                    GameEngine.firePressed = false;
                    swingState = 0;
                    chargeAccum = 0;
                    break;
                }
                break;
        }
        // Only calls with userControl move aimX.
        if (userControl) {
            aimX += aimVelocityX;
        }
        if (aimY > maxAimY) {
            aimY = maxAimY;
        }
        if (aimY < minAimY) {
            aimY = minAimY;
        }
        // gameMode 2 keeps the player 16 px inside the narrowed lane, from 32 to 208; other modes
        // allow 0 to 240.
        if (gameMode == 2) {
            if (aimX < leftBound + spacing) {
                aimX = leftBound + spacing;
            }
            if (aimX > rightBound - spacing) {
                aimX = rightBound - spacing;
            }
            return;
        }
        if (aimX < 0) {
            aimX = 0;
        }
        if (aimX > 240) {
            aimX = 240;
        }
    }

    /**
     * Per-frame update. While a result is shown, only the HUD advances, and phases resume once
     * GameEngine.isDialogDone reports true.
     */
    public void reset() {
        // While a result dialog is up, only the dialog advances; the frame that finishes it clears
        // showResult and does nothing else.
        if (showResult) {
            GameEngine.dialog.update();
            if (GameEngine.isDialogDone()) {
                showResult = false;
                return;
            }
            return;
        }
        // Default draw switches for this frame; the phases below may turn some of them off.
        drawingBall = true;
        showAim = true;
        showSplash = false;
        showGameOver = false;
        showBalls = true;
        switch (state) {
            case phaseAim:
                // The intro: the player idles while the graffitiDude sprite crosses, spraying
                // particles from two points near its top, and then the round waits in phaseThrow.
                updateAim(false, false);
                bearX -= 8;
                drawSprayBurst(GameEngine.spriteCanvas, (originX + bearX) + 27, (originY + bearY) + 2);
                drawSprayBurst(GameEngine.spriteCanvas, (originX + bearX) + 29, (originY + bearY) + 2);
                animTick++;
                if (animTick >= animDelay) {
                    GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiDudeId].nextFrame();
                    animTick = 0;
                }
                if (bearX < -32) {
                    bearX = 304;
                    state = phaseThrow;
                    stateStartTime = System.currentTimeMillis();
                    swingState = 0;
                    return;
                }
                return;
            case phaseWindup:
                updateAim(true, true);
                // Play continues as in phaseWait while the new layout is revealed; here the
                // graffitiDude sprite animates every frame instead of every second frame.
                stepBalls();
                predictLanding();
                updateEffects();
                bearX -= 8;
                drawSprayBurst(GameEngine.spriteCanvas, (originX + bearX) + 27, (originY + bearY) + 2);
                drawSprayBurst(GameEngine.spriteCanvas, (originX + bearX) + 29, (originY + bearY) + 2);
                GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiDudeId].nextFrame();
                if (bearX < -32) {
                    bearX = 304;
                    state = phaseWait;
                    return;
                }
                return;
            case phaseThrow:
                drawingBall = false;
                showAim = false;
                updateAim(false, false);
                // The throw phase lasts 3 s, or 6 s with the bonus mode on, and also waits for
                // GameEngine.isStartPressed before serving.
                if ((!EffectManager.slowMode && System.currentTimeMillis() - stateStartTime > 3000
                        || (EffectManager.slowMode && System.currentTimeMillis() - stateStartTime > 6000))
                        && GameEngine.isStartPressed()) {
                    state = phaseWait;
                    // The serve sends ball 0 left at 7 px per step and shows the arrow.
                    ballVxs[0] = (-7) << shiftBits;
                    popupY = 124;
                    popupTimer = 6;
                    return;
                }
                return;
            case phaseWait:
                // gameMode 2 has its own clock: one tick per second, guide dialogs when the count
                // reads 4, 8 and 12, and the end after tick 60 or once no hole is left. allClear
                // is worked out before the tick is counted.
                if (gameMode == 2) {
                    if (System.currentTimeMillis() - lastTickTime > 1000) {
                        lastTickTime = System.currentTimeMillis();
                        boolean allClear = true;
                        for (loopIndex = 0; loopIndex < holes.length; loopIndex++) {
                            if (holes[loopIndex][2] == 1) {
                                allClear = false;
                            }
                        }
                        if (timer == 4) {
                            showResult = true;
                            GameEngine.dialog.play(176);
                        } else if (timer == 8) {
                            showResult = true;
                            GameEngine.dialog.play(177);
                        } else if (timer == 12) {
                            showResult = true;
                            GameEngine.dialog.play(178);
                        }
                        timer++;
                        if (timer > 60) {
                            this.finished = true;
                        } else if (allClear) {
                            this.finished = true;
                        }
                    }
                } else {
                    if (gameMode == 4) {
                        bobTicks++;
                        if (bobTicks > bobMaxTicks) {
                            bobTicks = 0;
                            bobTargetX = bobBaseX - 32 + GameEngine.random(bobRangeW);
                            bobTargetY = bobBaseY - 12 + GameEngine.random(bobRangeH);
                        }
                        // The bob accelerates toward a random target that is re-chosen every 50
                        // ticks. Sideways speed is capped at bobMaxVelX, and Y is kept within 24
                        // px above its base.
                        if (bobY > bobTargetY) {
                            bobVelY--;
                        } else {
                            bobVelY++;
                        }
                        bobY += bobVelY >> 1;
                        if (bobX > bobTargetX) {
                            bobVelX--;
                            if (bobVelX < (-bobMaxVelX)) {
                                bobVelX = -bobMaxVelX;
                            }
                        } else {
                            bobVelX++;
                            if (bobVelX > bobMaxVelX) {
                                bobVelX = bobMaxVelX;
                            }
                        }
                        bobX += bobVelX >> 1;
                        if (bobY < bobBaseY - 24) {
                            bobY = bobBaseY - 24;
                        } else if (bobY > bobBaseY) {
                            bobY = bobBaseY;
                        }
                    }
                    // Other modes tick every 1.2 s and enter phaseDone at maxTicks. Except in
                    // gameMode 4, some ticks reshuffle the targets and switch to phaseWindup: 15
                    // and 30 at difficulty 1, 15, 30 and 45 at difficulty 2, and 30 at difficulty
                    // 0 only with slowMode. This check runs after the end check, so a reshuffle
                    // tick that is also the last leaves state at phaseWindup.
                    if (System.currentTimeMillis() - lastTickTime > 1200) {
                        lastTickTime = System.currentTimeMillis();
                        timer++;
                        if (timer >= maxTicks) {
                            state = phaseDone;
                            endTime = System.currentTimeMillis();
                        }
                        if (gameMode != 4) {
                            switch (GameSettings.difficulty) {
                                case 0:
                                    if (EffectManager.slowMode && timer == 30) {
                                        state = phaseWindup;
                                        layoutTargets(level);
                                        break;
                                    }
                                    break;
                                case 1:
                                    if (timer == 30 || timer == 15) {
                                        state = phaseWindup;
                                        layoutTargets(level);
                                        break;
                                    }
                                    break;
                                case 2:
                                    if (timer == 45 || timer == 30 || timer == 15) {
                                        state = phaseWindup;
                                        layoutTargets(level);
                                        break;
                                    }
                                    break;
                            }
                        }
                    }
                }
                // Play runs on every frame of phaseWait in every mode. Aim goes first so that a
                // kick sees this frame's swing, then the balls move, and then the prediction
                // copies the moved ball 0.
                updateAim(true, true);
                stepBalls();
                predictLanding();
                updateEffects();
                return;
            case phaseMiss:
                // Spawns fifteen particles per frame, scattered over the 240 by 320 view around
                // the current center with random speeds in both directions.
                for (int idx = 0; idx < 5; idx++) {
                    GameEngine.spriteCanvas.effects.spawn(GameEngine.fxA, (centerX - 120) + GameEngine.random(240), (centerY - 160) + GameEngine.random(320), (20 - GameEngine.random(40)) << 15, (20 - GameEngine.random(40)) << 15, 10, 2);
                    GameEngine.spriteCanvas.effects.spawn(GameEngine.fxB, (centerX - 120) + GameEngine.random(240), (centerY - 160) + GameEngine.random(320), (20 - GameEngine.random(40)) << 15, (20 - GameEngine.random(40)) << 15, 10, 2);
                    GameEngine.spriteCanvas.effects.spawn(GameEngine.fxC, (centerX - 120) + GameEngine.random(240), (centerY - 160) + GameEngine.random(320), (20 - GameEngine.random(40)) << 15, (20 - GameEngine.random(40)) << 15, 10, 2);
                }
                scrollStep++;
                if (scrollStep > 8) {
                    scrollStep = 8;
                }
                // The view scrolls back faster each frame, up to 8 px, and snaps to returnY when
                // it arrives.
                centerY -= scrollStep;
                if (centerY < returnY) {
                    centerY = returnY;
                    // On arrival the intro starts, or in gameMode 4 the round goes straight to the
                    // start wait.
                    if (gameMode == 4) {
                        stateStartTime = System.currentTimeMillis();
                        state = phaseThrow;
                        return;
                    }
                    state = phaseAim;
                    return;
                }
                return;
            case phaseDone:
                // The balls keep moving, but aiming, prediction and effects stop; 2.5 s after
                // endTime the round is finished.
                stepBalls();
                if (System.currentTimeMillis() - endTime > 2500) {
                    this.finished = true;
                    if (gameMode != 4) {
                        this.level += this.score / 1000;
                    }
                }
                return;
            default:
                return;
        }
    }

}
