/*
 * Runs one round of a game in which the player aims and launches a ball at targets. handleInput
 * sets up the round, reset advances a state machine once per tick, and render draws the frame
 * while also moving some states on and returning the power-gauge value in bonusFactor. A shot
 * normally passes through states 0 (aim), 1 (gauge), 4 (launch) and 5 (flight), then 6 (scored
 * hit) or 8 (rebound), and back to 0. States 13, 15, 16 and 17 cover the tutorial dialog, the
 * intro message, waiting for a key press and the end of the round. Positions use 16.16 fixed
 * point, and angles wrap with & 0xFFF. Vertical screen offsets on the ground plane are shifted one
 * bit further than horizontal ones (>> 17 against >> 16), which halves them to give a tilted view.
 */
import javax.microedition.lcdui.Graphics;

public class EnemyTank implements Screen {
	/**
	 * Base point value for a hit. handleInput replaces 47 with sizeSmall, sizeMedium or sizeLarge
	 * for difficulty 0, 1 or 2, and the scoring code adds this value or its half, quarter or
	 * double.
	 */
	int currentSize = 47;

	final int sizeSmall = 117;
	final int sizeMedium = 203;
	final int sizeLarge = 297;

	int launchPower;
	int barrelLength = 100;
	int barrelAngle;
	int spinMax;
	int spinAccel;
	int angleOffset;
	int frameIdx;
	int spinVel;
	int stepScale;
	int spinLimit;
	int stepLimit;
	int pivotX;
	int pivotY;
	int baseMode = 1;
	/**
	 * Number of render frames that state 15 shows the intro message before render switches to
	 * state 16; handleInput sets it back to 64.
	 */
	int exitTimer = 64;
	boolean turretOneActive = false;
	boolean turretTwoActive = false;
	int turretOneOffset = 0;
	int turretTwoOffset = 0;
	int turretOneVel = 0;
	int turretTwoVel = 0;
	int turretOneAccel = 16384;
	int turretTwoAccel = 16384;
	int turretOneDrift = 0;
	int turretTwoDrift = 0;
	int turretOneShift = 0;
	int turretTwoShift = 0;
	/**
	 * Q16 speed each tyre receives at start and on every landing. updateMotion subtracts the
	 * velocity from the offset, so this negative value raises the tyre by 5 pixels on the first
	 * frame.
	 */
	int bounceVel = -5 << 16;
	int turretSpread = 40;
	int turretLayer = 0;
	int turretOneX;
	int turretOneY;
	int turretTwoX;
	int turretTwoY;
	int barrelEndX;
	int barrelEndY;
	int muzzleX;
	int muzzleY;
	int anchorX;
	int anchorY;
	int anchorDy;
	int anchorSpin;
	int dist2;
	/**
	 * One row per target: [0] sprite id, [1] and [2] ground position, [3] height used by the hit
	 * test, [4] shake frames left, [5] 1 when moving, [6]/[7] patrol goal, [8]/[9] other patrol
	 * end, [10] step per frame, [13] hit radius.
	 */
	int targets[][] = new int[4][14];
	int scanIndex;
	boolean gaugeShown = false;
	boolean gaugeRunning = false;
	boolean gaugeRestart = false;
	static boolean debugOn = false;

	public static int gameMode;
	int colorBright = 0xFFFF00;
	int colorDim = 0xF070F0;
	int fillColor;
	static boolean reloadFlag = false;
	int dirBuf[][] = new int[4][3];

	// Paddle placement and contact point in paddle space
	int paddleX;
	int paddleY;
	int paddleAngle;
	int paddleSwing = 80;
	int paddleScale;
	int contactX = 280;
	int contactY = 0;
	int contactZ = 50;
	int contactScreenX;
	int contactScreenY;
	int contactScreenZ;
	int localDx;
	int localDy;
	int localX;
	int localY;
	boolean paddleActive = false;
	int drawSpan = 75;
	boolean deflected = false;

	/**
	 * Paddle base in model units: two 300 by 60 rectangles meeting at x = 0, one on each side.
	 * baseFaces splits each rectangle into two triangles, and transformBase projects the points
	 * into hullProjected.
	 */
	int baseVerts[][] = { { 0, -30, 0 }, { -300, -30, 0 }, { -300, 30, 0 }, { 0, 30, 0 }, { 0, -30, 0 }, { 300, -30, 0 },
			{ 300, 30, 0 }, { 0, 30, 0 } };
	int baseFaces[][] = { { 0, 1, 2 }, { 0, 2, 3 }, { 4, 5, 6 }, { 4, 6, 7 } };
	int turretVerts[][] = { { 0, 50, 0 }, { -25, 50, 50 }, { 25, 50, 50 }, { 0, -50, 0 }, { -25, -50, 50 },
			{ 25, -50, 50 } };
	int turretProjected[][] = new int[6][3];
	int hullProjected[][] = new int[8][3];
	int hullRotated[][] = new int[8][3];

	int barrelVerts[][] = { { 0, -50, 0 }, { 0, 50, 0 }, { 50, 0, 0 }, { 50, 0, 0 }, { -50, 0, 0 }, { -50, 0, 0 } };
	int barrelProjected[][] = new int[6][3];
	int barrelFaces[][] = { { 0, 1, 2 }, { 3, 4, 5 }, { 0, 1, 3 }, { 3, 4, 1 }, { 0, 2, 5 }, { 3, 5, 0 } };
	int barrelColors[] = { 0xFFFFFF, 0xFFFFFF, 0x808080, 0x808080, 0xC0C0C0, 0xC0C0C0 };
	int hullColors[] = { 0x804000, 0x804000, 0x804000, 0x804000, };
	int shadowY = 50; // flattened shadow offset
	int barrelFaceIdx;
	int hullFaceIdx;

	int arrowVerts[][] = { { 0, 0, 0 }, { 65, 5, 0 }, { 65, -5, 0 }, { 57, 12, 0 }, { 57, -12, 0 }, { 80, 0, 0 } };
	int arrowProjected[][] = new int[6][3];
	int vertIdx;
	int rotX;
	int rotY;
	int arrowRotX;
	int arrowRotZ;
	static int sharedCounter = 0;
	int spawnDx; // spawn offset X
	int spawnDy; // spawn offset Y
	int tempVal;

	int maxPitch = 20;
	public int skillLevel;

	int timeoutStart;
	boolean turning = false;
	int targetAngle = 0;
	int targetIndex;
	int score = 0;
	int shotsLeft = 5;
	int missStreak = 0;
	int bonusCount = 0;

	int shotPower = 0;
	int ballX16, ballY16; // shell Q16 pos
	int velX16, velY16; // shell velocity
	int height; // shell height
	int stepNo; // shell step count
	int aimPitch = 20;
	int groundSpeed;
	int ballDrawX, ballDrawY;
	int turnRate;
	/**
	 * Starts at 20, which is outside the row indices 0 to 3, so the first scored hit of a round
	 * always counts as a new target and earns the time bonus.
	 */
	int lastScoredTarget = 20;
	int labelPhase = 0;
	int ballPrevX, ballPrevY;
	int prevHeight;
	boolean missed = false;
	boolean keepHits = false;
	/**
	 * render counts only entries 0 to 2 when choosing the hit sound. handleInput clears entries 0
	 * to 3.
	 */
	boolean[] hitFlags = new boolean[5];
	int hitFlashTimer = 0;
	int lastHitTarget = -1;

	static int cannonX, cannonY;
	static int scaleA = 0x40000, scaleB = 0x40000;
	static int unusedLimit = 64;
	static boolean debugFlagA = false, debugFlagB = false;

	int nextTarget;
	long startTime = 0L;
	int aimX;
	int aimY;
	int hitDx;
	int hitDy;
	int lastIdx;
	boolean armed = false;
	int waitCount = 0;
	boolean effectSent = false;
	public boolean finished;
	int posX = 140;
	int posY = 140;
	int spareCounter = 0;
	int animStep = 0;
	int hudX = 70;
	int hudY = 160;
	int state = 0;
	int prevState;
	int spriteFrame = 0;
	int prevStepHeight = 0;
	int originX = 638;
	int originY = 522;
	int aimTipX;
	int aimTipY;
	int aimTipShadowY;
	int farTipX;
	int farTipY;
	int turretAngle = 0;
	int aimDirX;
	int aimDirY;

	static int bobOffset = 0; // float bob Y
	static int bobPhase = 0;
	int stageMark = 0;
	static int endTimer = 0;
	int popupTimer = 0;
	int popupX;
	int popupY;
	int popupType;
	int side;
	int hitCount;
	int colorPhase;
	int bonusFactor = 0;
	int flipMode;
	boolean hitBonusGiven = false;
	long elapsedTime;
	int hitWait = -1; // hit flash delay
	/**
	 * One entry per 512-unit heading sector: x and y offsets of the direction sprite from the
	 * origin, and a flag choosing whether that sprite is queued before (1) or after (0) sprite 20
	 * at the origin.
	 */
	int headingTable[][] = { { -6, 10, 0 }, { -8, 6, 0 }, { -12, -4, 0 }, { 2, -6, 1 }, { 10, -2, 1 }, { 12, 0, 1 },
			{ 4, 12, 1 }, { 0, 14, 0 } };
	int tailMag; // smoke magnitude
	int frameCounts[] = { 3, 4, 3, 5, 4, 8, 3, 4, 5 };
	int frameBuf[] = new int[9];
	int baseScale = 0x10000;
	int baseShift = 32;
	boolean ready = true;

	/**
	 * The sine table must be filled before any lookupSin or lookupCos call made by the transforms
	 * and by render.
	 */
	public EnemyTank() {
		SpriteCanvas.initSineTable();
	}

	/**
	 * count selects how many tyres bounce: 0 for none, 1 for the left one only, 2 for both. Tyres
	 * sit turretSpread (40) pixels left and right of (x, y) and 40 above it. Each starts at a
	 * random height of GameEngine.random(64) pixels, stored in Q16.
	 */
	public void initTargets(int count, int x, int y, int accelOne, int accelTwo, int driftOne, int driftTwo) {
		turretOneAccel = accelOne;
		turretTwoAccel = accelTwo;
		turretOneDrift = driftOne;
		turretTwoDrift = driftTwo;
		turretOneShift = 0;
		turretTwoShift = 0;

		if (count > 0) {
			turretOneActive = true;
			turretOneOffset = GameEngine.random(64) << 16;
			turretOneVel = bounceVel;
			turretOneX = x - turretSpread;
			turretOneY = y - turretSpread;
			if (count > 1) {
				turretTwoActive = true;
				turretTwoOffset = GameEngine.random(64) << 16;
				turretTwoVel = bounceVel;
				turretTwoX = x + turretSpread;
				turretTwoY = y - turretSpread;
			} else {
				turretTwoActive = false;
			}
		} else {
			turretOneActive = false;
			turretTwoActive = false;
		}
	}

	/**
	 * Moves the tyres as a simple ballistic bounce in Q16. With accel 32768 (0.5 px per frame²),
	 * the height grows by 5, 4.5, 4 and so on down to 0.5 pixels, peaking 27.5 pixels up after ten
	 * frames, then falls back to zero.
	 */
	public void updateMotion() {
		if (turretOneActive) {
			turretOneOffset = turretOneOffset - turretOneVel;
			turretOneVel = turretOneVel + turretOneAccel;
			turretOneShift = turretOneShift + turretOneDrift;
			// On landing, the height is clamped to 0, the bounce speed is restored and the
			// sideways drift is reversed, so the tyre sways back and forth across successive
			// bounces.
			if (turretOneOffset < 0) {
				turretOneOffset = 0;
				turretOneVel = bounceVel;
				turretOneDrift = -turretOneDrift;
			}
		}
		if (turretTwoActive) {
			turretTwoOffset = turretTwoOffset - turretTwoVel;
			turretTwoVel = turretTwoVel + turretTwoAccel;
			turretTwoShift = turretTwoShift + turretTwoDrift;
			if (turretTwoOffset < 0) {
				turretTwoOffset = 0;
				turretTwoVel = bounceVel;
				turretTwoDrift = -turretTwoDrift;
			}
		}
	}

	/**
	 * Draws each active tyre sprite raised by its height (offset >> 16) and queues a shadow circle
	 * on the ground that shrinks as the tyre rises. For example, a 40-pixel height gives (40 <<
	 * 16) >> 18 = 10, so the radius is 14. The second tyre's y drift has the opposite sign to the
	 * first's.
	 */
	public void drawTargets() {

		if (turretOneActive) {
			GameEngine.spriteCanvas.addObject(GameEngine.pendulumTyreId, 0,
					turretLayer, turretOneX + (turretOneShift >> 16), turretOneY + (turretOneShift >> 17),
					GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1,
					GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getHeight(), turretOneOffset >> 16, flipMode);
			GameEngine.spriteCanvas.addFilledCircle(turretLayer, turretOneX + (turretOneShift >> 16),
					turretOneY + (turretOneShift >> 17),
					0,
					24 - (turretOneOffset >> 18));
		}

		if (turretTwoActive) {
			GameEngine.spriteCanvas.addObject(GameEngine.pendulumTyreId, 0,
					turretLayer, turretTwoX + (turretTwoShift >> 16), turretTwoY - (turretTwoShift >> 17),
					GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1,
					GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getHeight(), turretTwoOffset >> 16, flipMode);
			GameEngine.spriteCanvas.addFilledCircle(turretLayer, turretTwoX + (turretTwoShift >> 16),
					turretTwoY - (turretTwoShift >> 17),
					0,
					24 - (turretTwoOffset >> 18));
		}
	}

	/**
	 * A point counts as hitting a tyre only when it lies inside the tyre's ground rectangle and
	 * its height-adjusted y (y - size) also lies inside the sprite box lifted by the tyre's
	 * current height. The positions use the same drift terms as drawTargets.
	 */
	public boolean hitTest(int x, int y, int size) {
		if (turretOneActive && y > ((turretOneY + (turretOneShift >> 17)) - GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getHeight())
				&& y < turretOneY + (turretOneShift >> 17)
				&& x > turretOneX + (turretOneShift >> 16) - (GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1)
				&& x < turretOneX + (turretOneShift >> 16) + (GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1)
				&& y - size > turretOneY + (turretOneShift >> 17) - (turretOneOffset >> 16)
						- GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getHeight()
				&& y - size < turretOneY + (turretOneShift >> 17) - (turretOneOffset >> 16))
			return true;
		if (turretTwoActive && y > ((turretTwoY - (turretTwoShift >> 17)) - GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getHeight())
				&& y < turretTwoY - (turretTwoShift >> 17)
				&& x > turretTwoX + (turretTwoShift >> 16) - (GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1)
				&& x < turretTwoX + (turretTwoShift >> 16) + (GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1)
				&& y - size > turretTwoY - (turretTwoShift >> 17) - (turretTwoOffset >> 16)
						- GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getHeight()
				&& y - size < turretTwoY - (turretTwoShift >> 17) - (turretTwoOffset >> 16))
			return true;
		return false;
	}

	/**
	 * Prepares the mode-4 pendulum: the rope rests at angle 3072, hangs from (pivotX, pivotY), and
	 * starts swinging at speed, changing by accel each frame with speed as the cap.
	 */
	public void initShot(int pivotX, int pivotY, int speed, int accel) {
		spinMax = 3072;
		barrelAngle = 3072;
		spinAccel = accel;
		spinVel = speed;
		spinLimit = speed;
		stepLimit = 1;
		stepScale = 1;
		angleOffset = 0;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	public void drawCannon(Graphics g, SpriteCanvas canvas) {

		// Rope end and muzzle points come from the same angle. The muzzle radius adds half the
		// tyre sprite width, so the tyre hangs just beyond the rope end.
		barrelEndX = (barrelLength * SpriteCanvas.lookupCos(barrelAngle + angleOffset)) >> 16;
		barrelEndY = -(barrelLength * SpriteCanvas.lookupSin(barrelAngle + angleOffset)) >> 16;
		int barrelCx = (canvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1) + barrelLength;
		muzzleX = (barrelCx * SpriteCanvas.lookupCos(barrelAngle + angleOffset)) >> 16;
		muzzleY = -(barrelCx * SpriteCanvas.lookupSin(barrelAngle + angleOffset)) >> 16;

		// Swing the barrel back and forth around its rest angle
		if (angleOffset <= 0) {
			// A fixed push toward the rest angle makes the swing oscillate. With speed 70 and
			// accel 4, the velocity falls from 70 to -70 in 35 frames while the offset is
			// positive, then climbs back once it goes negative.
			spinVel = spinVel + spinAccel;
			if (spinVel > spinLimit) {
				spinVel = spinLimit;
			}
		} else {

			spinVel = spinVel - spinAccel;
			if (spinVel < -spinLimit) {
				spinVel = -spinLimit;
			}
		}

		angleOffset = angleOffset + spinVel;
		frameIdx = 0;
		// Three lines one pixel apart, in three colours, form the rope from pivot to rope end.
		canvas.addLine(3, pivotX, pivotY,
				pivotX + barrelEndX, pivotY + barrelEndY, 0xFFFF00);
		canvas.addLine(3, pivotX - 1, pivotY, pivotX + barrelEndX + 1, pivotY + barrelEndY, 0x965D20);
		canvas.addLine(3, pivotX + 1, pivotY, pivotX + barrelEndX - 1, pivotY + barrelEndY, 0xAF9E2E);
		canvas.addObjectSimple(GameEngine.pendulumTyreId, frameIdx, 0,
				pivotX + muzzleX, pivotY + muzzleY,
				GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1,
				GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getHeight() >> 1);

		// Three short dark lines below the tyre at ground level form its shadow. The 32-pixel line
		// sits between two 16-pixel lines one pixel above and below it.
		canvas.addLine(0,
				pivotX + muzzleX - 16,
				pivotY + barrelLength + 16 + (canvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1),
				pivotX + muzzleX + 16, pivotY + barrelLength + 16 + (canvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1), 0);
		canvas.addLine(0,
				pivotX + muzzleX - 8,
				pivotY + barrelLength + 15 + (canvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1),
				pivotX + muzzleX + 8, pivotY + barrelLength + 15 + (canvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1), 0);

		canvas.addLine(0,
				pivotX + muzzleX - 8,
				pivotY + barrelLength + 17 + (canvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1),
				pivotX + muzzleX + 8, pivotY + barrelLength + 17 + (canvas.objectSprites[GameEngine.pendulumTyreId].getWidth() >> 1), 0);

		// Records the tyre's ground point, its height above that point and the current swing speed
		// after drawing.
		anchorX = pivotX + muzzleX;
		anchorY = pivotY + barrelLength + 16;
		anchorDy = pivotY + barrelLength + 16 - (pivotY + muzzleY);
		anchorSpin = spinVel;
	}

	/**
	 * Compares the squared distance from (x, y) to the rope end directly with r, not with r
	 * squared. With r = 16, only points within 4 pixels count. The yard argument takes no part.
	 */
	private boolean withinRange(int x, int y, int yard, int r) {

		dist2 = (x - (pivotX + barrelEndX)) * (x - (pivotX + barrelEndX))
				+ (y - (pivotY + barrelEndY)) * (y - (pivotY + barrelEndY));
		if (dist2 < r)
			return true;
		return false;
	}

	// Sends the shell off the paddle from the contact point
	public void deflectShot() {
		// The velocity is computed from contactX before contactX is overwritten below. At
		// paddleScale 8192, (280 << 16) / 8192 = 2240 is multiplied by the paddle's cosine and
		// sine. The y term is shifted one bit further, matching the halved ground-plane y.
		velX16 = ((contactX << 16) / paddleScale) * SpriteCanvas.lookupCos(paddleAngle) >> 9;
		velY16 = ((contactX << 16) / paddleScale) * SpriteCanvas.lookupSin(paddleAngle) >> 10;
		// The contact point moves to where the ball struck, in paddle units, and transformBase
		// turns it into contactScreen* on the next drawPaddle.
		contactX = localX;
		contactY = localY;
		posX = contactScreenX + paddleX;
		posY = contactScreenY + paddleY;
		height = 0;
		stepNo = 1;
		ballPrevX = posX;
		ballPrevY = posY;
		ballX16 = posX << 16;
		ballY16 = posY << 16;
		deflected = true;
	}

	/**
	 * Returns false at once after a deflection until state 0 clears deflected, so one shot bounces off
	 * the paddle at most once.
	 */
	public boolean checkPaddleHit(int x, int y, int z) {
		if (deflected) {
			return false;
		}
		// Works in paddle space: the offset from the paddle centre is rotated by -paddleAngle.
		localDx = x - paddleX;
		localDy = y - paddleY;
		// Rotate into paddle space
		rotX = localDx * SpriteCanvas.lookupCos(-paddleAngle) - localDy * SpriteCanvas.lookupSin(-paddleAngle);
		rotY = localDx * SpriteCanvas.lookupSin(-paddleAngle) + localDy * SpriteCanvas.lookupCos(-paddleAngle);
		// Dividing the Q16 product by paddleScale converts to model units. At scale 8192, a
		// 10-pixel offset becomes 10 × 65536 / 8192 = 80 units, so the ±300 by ±55 window covers
		// about ±37 by ±7 pixels.
		localX = rotX / paddleScale;
		localY = rotY / paddleScale;
		// Only a ball at height 11 to 19 can strike the paddle.
		if (z < 20 && z > 10) {
			// The sign of paddleSwing picks which half is hittable: x below 300 while negative, x
			// above -300 otherwise. A hit flips the sign.
			if (paddleSwing < 0) {
				if (localY < 55 && localY > -55 && localX < 300) {
					paddleSwing = -paddleSwing;
					deflectShot();
					return true;
				}
				return false;
			}
			if (localY < 55 && localY > -55 && localX > -300) {
				paddleSwing = -paddleSwing;
				deflectShot();
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Both transforms must run before drawing, because they set paddleScale, shadowY and the
	 * projected points that the draw calls and checkPaddleHit read. The shadow is queued before
	 * the base and the barrel.
	 */
	public void drawPaddle() {
		transformBarrel(8192, paddleAngle, paddleSwing, 0);
		transformBase(8192, paddleAngle, paddleSwing, 0);
		drawBaseShadow(paddleX, paddleY);
		drawBarrel(paddleX, paddleY);
		drawBase(paddleX, paddleY);
		drawHeldBall(contactScreenX + paddleX, contactScreenY + paddleY, contactScreenZ, 0, 0, 0);
	}

	public void drawBarrel(int x, int y) {
		// Face i is drawn only when row i of barrelProjected has a rotated y of 0 or less. Its
		// corners are taken from turretProjected through barrelFaces, in the colour
		// barrelColors[i].
		for (barrelFaceIdx = 0; barrelFaceIdx < barrelFaces.length; barrelFaceIdx++) {
			// Skip faces turned away from the viewer
			if (barrelProjected[barrelFaceIdx][1] <= 0) {
				GameEngine.spriteCanvas.addTriangle(0, x + turretProjected[barrelFaces[barrelFaceIdx][0]][0],
						y + (turretProjected[barrelFaces[barrelFaceIdx][0]][1] + turretProjected[barrelFaces[barrelFaceIdx][0]][2]),
						x + turretProjected[barrelFaces[barrelFaceIdx][1]][0],
						y + (turretProjected[barrelFaces[barrelFaceIdx][1]][1] + turretProjected[barrelFaces[barrelFaceIdx][1]][2]),
						x + turretProjected[barrelFaces[barrelFaceIdx][2]][0],
						y + (turretProjected[barrelFaces[barrelFaceIdx][2]][1] + turretProjected[barrelFaces[barrelFaceIdx][2]][2]),
						barrelColors[barrelFaceIdx]);
			}
		}
	}

	/**
	 * Draws the four base triangles, then two edge lines: a light one from corner 1 to corner 5
	 * and a dark one from corner 2 to corner 6.
	 */
	public void drawBase(int x, int y) {
		for (hullFaceIdx = 0; hullFaceIdx < baseFaces.length; hullFaceIdx++) {
			GameEngine.spriteCanvas.addTriangle(0, x + hullProjected[baseFaces[hullFaceIdx][0]][0],
					y + (hullProjected[baseFaces[hullFaceIdx][0]][1] + hullProjected[baseFaces[hullFaceIdx][0]][2]),
					x + hullProjected[baseFaces[hullFaceIdx][1]][0],
					y + (hullProjected[baseFaces[hullFaceIdx][1]][1] + hullProjected[baseFaces[hullFaceIdx][1]][2]),
					x + hullProjected[baseFaces[hullFaceIdx][2]][0],
					y + (hullProjected[baseFaces[hullFaceIdx][2]][1] + hullProjected[baseFaces[hullFaceIdx][2]][2]),
					hullColors[hullFaceIdx]);
		}
		GameEngine.spriteCanvas.addLine(0, x + hullProjected[1][0], y + (hullProjected[1][1] + hullProjected[1][2]),
				x + hullProjected[5][0] - 1, y + (hullProjected[5][1] + hullProjected[5][2]), 0xC08000);
		GameEngine.spriteCanvas.addLine(0, x + hullProjected[2][0], y + (hullProjected[2][1] + hullProjected[2][2]),
				x + hullProjected[6][0] - 1, y + (hullProjected[6][1] + hullProjected[6][2]), 0x400000);
	}

	/**
	 * Reuses the projected base but replaces each corner's height with the fixed shadowY drop,
	 * flattening the base onto the ground in colour 0.
	 */
	public void drawBaseShadow(int x, int y) {
		for (hullFaceIdx = 0; hullFaceIdx < baseFaces.length; hullFaceIdx++) {
			GameEngine.spriteCanvas.addTriangle(0, x + hullProjected[baseFaces[hullFaceIdx][0]][0],
					y + (hullProjected[baseFaces[hullFaceIdx][0]][1] + shadowY),
					x + hullProjected[baseFaces[hullFaceIdx][1]][0],
					y + (hullProjected[baseFaces[hullFaceIdx][1]][1] + shadowY),
					x + hullProjected[baseFaces[hullFaceIdx][2]][0],
					y + (hullProjected[baseFaces[hullFaceIdx][2]][1] + shadowY), 0);
		}
	}

	/**
	 * Scales the barrel and turret points by scale (Q16) and turns them about the vertical by
	 * angle, halving y. shadowY scales with them: 50 × 8192 >> 16 = 6. The swing argument is not
	 * used here.
	 */
	public void transformBarrel(int scale, int angle, int swing, int unused) {
		shadowY = 50 * scale >> 16;
		paddleScale = scale;
		for (vertIdx = 0; vertIdx < barrelVerts.length; vertIdx++) {
			barrelProjected[vertIdx][0] = barrelVerts[vertIdx][0] * scale >> 16;
			barrelProjected[vertIdx][1] = barrelVerts[vertIdx][1] * scale >> 16;
			barrelProjected[vertIdx][2] = barrelVerts[vertIdx][2] * scale >> 16;
			rotX = barrelProjected[vertIdx][0] * SpriteCanvas.lookupCos(angle)
					- barrelProjected[vertIdx][1] * SpriteCanvas.lookupSin(angle);
			rotY = barrelProjected[vertIdx][0] * SpriteCanvas.lookupSin(angle)
					+ barrelProjected[vertIdx][1] * SpriteCanvas.lookupCos(angle);
			barrelProjected[vertIdx][0] = rotX >> 16;
			// The >> 17 instead of >> 16 halves the rotated y for the tilted ground view.
			barrelProjected[vertIdx][1] = rotY >> 17;
		}
		for (vertIdx = 0; vertIdx < turretVerts.length; vertIdx++) {
			turretProjected[vertIdx][0] = turretVerts[vertIdx][0] * scale >> 16;
			turretProjected[vertIdx][1] = turretVerts[vertIdx][1] * scale >> 16;
			turretProjected[vertIdx][2] = turretVerts[vertIdx][2] * scale >> 16;
			rotX = turretProjected[vertIdx][0] * SpriteCanvas.lookupCos(angle)
					- turretProjected[vertIdx][1] * SpriteCanvas.lookupSin(angle);
			rotY = turretProjected[vertIdx][0] * SpriteCanvas.lookupSin(angle)
					+ turretProjected[vertIdx][1] * SpriteCanvas.lookupCos(angle);
			turretProjected[vertIdx][0] = rotX >> 16;
			turretProjected[vertIdx][1] = rotY >> 17;
		}
	}

	/**
	 * Unlike transformBarrel, this first rotates in the x/z plane by swing, tilting the base,
	 * before the ground turn by angle. The contact point then goes through the same two rotations,
	 * using -swing, so the ball drawn by drawPaddle sits on the tilted base.
	 */
	public void transformBase(int scale, int angle, int swing, int unused) {
		for (vertIdx = 0; vertIdx < baseVerts.length; vertIdx++) {
			hullProjected[vertIdx][0] = baseVerts[vertIdx][0] * scale >> 16;
			hullProjected[vertIdx][1] = baseVerts[vertIdx][1] * scale >> 16;
			hullProjected[vertIdx][2] = baseVerts[vertIdx][2] * scale >> 16;
			// Swing around the vertical axis, then turn on the ground plane
			rotX = hullProjected[vertIdx][0] * SpriteCanvas.lookupCos(swing)
					- hullProjected[vertIdx][2] * SpriteCanvas.lookupSin(swing);
			rotY = hullProjected[vertIdx][0] * SpriteCanvas.lookupSin(swing)
					+ hullProjected[vertIdx][2] * SpriteCanvas.lookupCos(swing);
			hullProjected[vertIdx][0] = rotX >> 16;
			hullProjected[vertIdx][2] = rotY >> 16;
			rotX = hullProjected[vertIdx][0] * SpriteCanvas.lookupCos(angle)
					- hullProjected[vertIdx][1] * SpriteCanvas.lookupSin(angle);
			rotY = hullProjected[vertIdx][0] * SpriteCanvas.lookupSin(angle)
					+ hullProjected[vertIdx][1] * SpriteCanvas.lookupCos(angle);
			hullProjected[vertIdx][0] = rotX >> 16;
			hullProjected[vertIdx][1] = rotY >> 17;
		}
		contactScreenX = contactX * scale >> 16;
		contactScreenY = contactY * scale >> 16;
		contactScreenZ = contactZ * scale >> 16;
		rotX = contactScreenX * SpriteCanvas.lookupCos(-swing) - contactScreenZ * SpriteCanvas.lookupSin(-swing);
		rotY = contactScreenX * SpriteCanvas.lookupSin(-swing) + contactScreenZ * SpriteCanvas.lookupCos(-swing);
		contactScreenX = rotX >> 16;
		contactScreenZ = rotY >> 16;
		rotX = contactScreenX * SpriteCanvas.lookupCos(angle) - contactScreenY * SpriteCanvas.lookupSin(angle);
		rotY = contactScreenX * SpriteCanvas.lookupSin(angle) + contactScreenY * SpriteCanvas.lookupCos(angle);
		contactScreenX = rotX >> 16;
		contactScreenY = rotY >> 17;
	}

	/**
	 * The pitch tilts the tread shape in x/z before the ground turn; y is taken unscaled from
	 * arrowVerts.
	 */
	public void transformArrow(int scale, int angle, int pitch, int unused) {
		for (vertIdx = 0; vertIdx < arrowVerts.length; vertIdx++) {
			arrowProjected[vertIdx][0] = arrowVerts[vertIdx][0] * scale >> 16;
			arrowProjected[vertIdx][1] = arrowVerts[vertIdx][1] * scale >> 16;
			arrowProjected[vertIdx][2] = arrowVerts[vertIdx][2] * scale >> 16;
			arrowRotX = arrowProjected[vertIdx][0] * SpriteCanvas.lookupCos(-pitch)
					- arrowProjected[vertIdx][2] * SpriteCanvas.lookupSin(-pitch);
			arrowRotZ = arrowProjected[vertIdx][0] * SpriteCanvas.lookupSin(-pitch)
					+ arrowProjected[vertIdx][2] * SpriteCanvas.lookupCos(-pitch);
			arrowProjected[vertIdx][0] = arrowRotX >> 16;
			// y is copied from arrowVerts rather than from the scaled value, so scale stretches
			// only length and height.
			arrowProjected[vertIdx][1] = arrowVerts[vertIdx][1];
			arrowProjected[vertIdx][2] = arrowRotZ >> 16;
			rotX = arrowProjected[vertIdx][0] * SpriteCanvas.lookupCos(angle)
					- arrowProjected[vertIdx][1] * SpriteCanvas.lookupSin(angle);
			rotY = arrowProjected[vertIdx][0] * SpriteCanvas.lookupSin(angle)
					+ arrowProjected[vertIdx][1] * SpriteCanvas.lookupCos(angle);
			arrowProjected[vertIdx][0] = rotX >> 16;
			arrowProjected[vertIdx][1] = rotY >> 17;
		}
	}

	public void drawLabel(int x, int y, int color) {
		// The triangle is lifted by (labelPhase & 0xf) << 1 pixels, cycling 0, 2 and so on up to
		// 30 every 16 frames, above a 48-pixel gap over the target.
		GameEngine.spriteCanvas.addTriangle(2, x - 16, y - 16 - 48 - ((labelPhase & 0xf) << 1), x + 16,
				y - 16 - 48 - ((labelPhase & 0xf) << 1), x, y - 48 - ((labelPhase & 0xf) << 1), color);
	}

	public void drawAimArrow(int angle, int x, int y, int color) {
		// Below angle 2048, the arrow goes on layer 2 with shaft then head. Otherwise it goes on
		// layer 1 with head, shaft and head again, so the head is also queued after the shaft.
		// Triangle 0-1-2 is the shaft and 3-4-5 the head.
		if (angle < 2048) {
			GameEngine.spriteCanvas.addTriangle(2, x + arrowProjected[0][0], y + (arrowProjected[0][1] + arrowProjected[0][2]),
					x + arrowProjected[1][0], y + (arrowProjected[1][1] + arrowProjected[1][2]),
					x + arrowProjected[2][0], y + (arrowProjected[2][1] + arrowProjected[2][2]), color);
			// color >> 1 & 0x7f7f7f halves each RGB channel for a darker edge: 0xFFFF00 becomes
			// 0x7F7F00.
			GameEngine.spriteCanvas.addLine(2, x + arrowProjected[0][0], y + arrowProjected[0][1] + arrowProjected[0][2],
					x + arrowProjected[1][0], y + arrowProjected[1][1] + arrowProjected[1][2], color >> 1 & 0x7f7f7f);
			GameEngine.spriteCanvas.addLine(2, x + arrowProjected[0][0], y + arrowProjected[0][1] + arrowProjected[0][2],
					x + arrowProjected[2][0], y + arrowProjected[2][1] + arrowProjected[2][2], 0xFFFFFF);
			GameEngine.spriteCanvas.addTriangle(2, x + arrowProjected[3][0], y + (arrowProjected[3][1] + arrowProjected[3][2]),
					x + arrowProjected[4][0], y + (arrowProjected[4][1] + arrowProjected[4][2]),
					x + arrowProjected[5][0], y + (arrowProjected[5][1] + arrowProjected[5][2]), color);
			GameEngine.spriteCanvas.addLine(2, x + arrowProjected[3][0], y + arrowProjected[3][1] + arrowProjected[3][2],
					x + arrowProjected[5][0], y + arrowProjected[5][1] + arrowProjected[5][2], color >> 1 & 0x7f7f7f);
			GameEngine.spriteCanvas.addLine(2, x + arrowProjected[4][0], y + arrowProjected[4][1] + arrowProjected[4][2],
					x + arrowProjected[5][0], y + arrowProjected[5][1] + arrowProjected[5][2], 0xFFFFFF);
		} else {
			GameEngine.spriteCanvas.addTriangle(1, x + arrowProjected[3][0], y + (arrowProjected[3][1] + arrowProjected[3][2]),
					x + arrowProjected[4][0], y + (arrowProjected[4][1] + arrowProjected[4][2]),
					x + arrowProjected[5][0], y + (arrowProjected[5][1] + arrowProjected[5][2]), color);
			GameEngine.spriteCanvas.addLine(1, x + arrowProjected[3][0], y + arrowProjected[3][1] + arrowProjected[3][2],
					x + arrowProjected[4][0], y + arrowProjected[4][1] + arrowProjected[4][2], 0xFFFFFF);
			GameEngine.spriteCanvas.addTriangle(1, x + arrowProjected[0][0], y + (arrowProjected[0][1] + arrowProjected[0][2]),
					x + arrowProjected[1][0], y + (arrowProjected[1][1] + arrowProjected[1][2]),
					x + arrowProjected[2][0], y + (arrowProjected[2][1] + arrowProjected[2][2]), color);
			GameEngine.spriteCanvas.addLine(1, x + arrowProjected[0][0], y + arrowProjected[0][1] + arrowProjected[0][2],
					x + arrowProjected[2][0], y + arrowProjected[2][1] + arrowProjected[2][2], color >> 1 & 0x7f7f7f);
			GameEngine.spriteCanvas.addLine(1, x + arrowProjected[0][0], y + arrowProjected[0][1] + arrowProjected[0][2],
					x + arrowProjected[1][0], y + arrowProjected[1][1] + arrowProjected[1][2], 0xFFFFFF);
			GameEngine.spriteCanvas.addTriangle(1, x + arrowProjected[3][0], y + (arrowProjected[3][1] + arrowProjected[3][2]),
					x + arrowProjected[4][0], y + (arrowProjected[4][1] + arrowProjected[4][2]),
					x + arrowProjected[5][0], y + (arrowProjected[5][1] + arrowProjected[5][2]), color);
		}
	}

	private void drawArrowShadow(int angle, int x, int y, int color) {
		// Uses only x and the ground y of each arrow point, ignoring height, so the shadow lies
		// flat on layer 0.
		GameEngine.spriteCanvas.addTriangle(0, x + arrowProjected[0][0], y + arrowProjected[0][1], x + arrowProjected[1][0],
				y + arrowProjected[1][1], x + arrowProjected[2][0], y + arrowProjected[2][1], color);
		GameEngine.spriteCanvas.addTriangle(0, x + arrowProjected[3][0], y + arrowProjected[3][1], x + arrowProjected[4][0],
				y + arrowProjected[4][1], x + arrowProjected[5][0], y + arrowProjected[5][1], color);
	}

	/**
	 * Sets up a round from GameSettings.difficulty and mode; the level switch must run before the mode
	 * switch because mode 1 reads skillLevel.
	 */
	public void handleInput(int x, int y, int mode) {
		GameEngine.bonusImage = GameEngine.manholeId;
		// Values outside 0 to 2 leave currentSize, skillLevel and the tyres as they were.
		switch (GameSettings.difficulty) {
		case 0:
			currentSize = sizeSmall;
			skillLevel = 0;
			initTargets(0, x, y, 0, 0, 0, 0);
			break;
		case 1:
			currentSize = sizeMedium;
			skillLevel = 6;
			// Difficulty 1 bounces two tyres with gravities of 0.5 and 1.0625 px per frame² and no
			// drift. Difficulty 2 uses softer gravities plus a 0.25-pixel drift per frame.
			initTargets(2, x, y, 32768, 69632, 0, 0);
			break;
		case 2:
			currentSize = sizeLarge;
			skillLevel = 10;
			initTargets(2, x, y, 12288, 10240, 16384, 16384);
			break;
		default:
			break;
		}
		lastScoredTarget = 20;
		armed = false;
		hitWait = -1;
		originX = x;
		originY = y;
		paddleActive = false;
		gameMode = mode;
		fillColor = colorBright;
		shotsLeft = 10000;
		finished = false;
		score = 0;
		turretAngle = 2048;
		turnRate = 0;
		exitTimer = 64;
		timeoutStart = GameEngine.tickCount + 16;
		launchPower = 79;

		// The cap leaves launchPower at 50, which state 1 copies into shotPower.
		if (launchPower > 50)
			launchPower = 50;

		if (skillLevel > 20)
			skillLevel = 20;
		switch (gameMode) {

		case 1:
			// Mode 1 starts in state 15, the intro message counted down by render, followed by
			// state 16, waiting for a start key.
			state = 15;
			// The two upper targets spawn at random offsets of -60 minus GameEngine.random(40) in
			// y, one to the left and one to the right of the origin.
			spawnDx = -60 - GameEngine.random(40);
			spawnDy = -60 - GameEngine.random(40);
			// Picks one of three sprite kinds; each sets the hit height [3] and the hit radius
			// [13].
			switch (GameEngine.random(3)) {
			case 0:
				targets[0][0] = GameEngine.largeTarget1Id;
				targets[0][3] = 32;
				targets[0][13] = 16;
				break;
			case 1:
				targets[0][0] = GameEngine.largeTarget2Id;
				targets[0][3] = 48;
				targets[0][13] = 24;
				break;
			case 2:
				targets[0][0] = GameEngine.largeTarget3Id;
				targets[0][3] = 48;
				targets[0][13] = 16;
				break;
			default:
				break;
			}
			targets[0][1] = originX + spawnDx;
			targets[0][2] = originY + spawnDy;
			targets[0][4] = 0;
			targets[0][5] = 0;
			spawnDx = +60 + GameEngine.random(40);
			spawnDy = -60 - GameEngine.random(40);
			switch (GameEngine.random(3)) {
			case 0:
				targets[1][0] = GameEngine.largeTarget1Id;
				targets[1][3] = 32;
				targets[1][13] = 16;
				break;
			case 1:
				targets[1][0] = GameEngine.largeTarget2Id;
				targets[1][3] = 48;
				targets[1][13] = 24;
				break;
			case 2:
				targets[1][0] = GameEngine.largeTarget3Id;
				targets[1][3] = 48;
				targets[1][13] = 16;
				break;
			default:
				break;
			}
			targets[1][1] = originX + spawnDx;
			targets[1][2] = originY + spawnDy;
			targets[1][4] = 0;
			targets[1][5] = 0;
			// The two lower targets spawn 50 plus GameEngine.random(30) pixels below the origin,
			// one to the right and one to the left.
			spawnDx = 25 + GameEngine.random(70);
			spawnDy = 50 + GameEngine.random(30);
			targets[2][0] = GameEngine.tcaTargetId;
			targets[2][1] = originX + spawnDx;
			targets[2][2] = originY + spawnDy;
			targets[2][3] = 32;
			targets[2][13] = 24;
			targets[2][4] = 0;
			targets[2][5] = 0;
			// From skillLevel 10 the lower targets become flat moving targets that patrol 50 pixels
			// either side of the origin, in opposite directions.
			if (skillLevel > 9) {
				targets[2][0] = GameEngine.bonusImage;
				targets[2][3] = 16;
				targets[2][5] = 1;
				targets[2][6] = originX + 50;
				targets[2][7] = targets[2][2];
				targets[2][8] = originX - 50;
				targets[2][9] = targets[2][2];
				targets[2][10] = 1;
			}
			spawnDx = -25 - GameEngine.random(70);
			spawnDy = 50 + GameEngine.random(30);
			targets[3][0] = GameEngine.tcaTargetId;
			targets[3][1] = originX + spawnDx;
			targets[3][2] = originY + spawnDy;
			targets[3][3] = 32;
			targets[3][13] = 24;
			targets[3][4] = 0;
			targets[3][5] = 0;
			if (skillLevel > 9) {
				targets[3][0] = GameEngine.bonusImage;
				targets[3][3] = 16;
				targets[3][5] = 1;
				targets[3][6] = originX - 50;
				targets[3][7] = targets[3][2];
				targets[3][8] = originX + 50;
				targets[3][9] = targets[3][2];
				targets[3][10] = 1;
			}
			if (skillLevel > 9) {
			}

			// Chooses the first target to aim at; this also sets turning so state 0 rotates toward
			// it.
			pickTarget();
			break;
		case 4:
			// Mode 4 hangs the pendulum 150 pixels above the origin, and the aim starts at 4090,
			// inside the 2048 to 4095 range that state 0 enforces in this mode.
			initShot(x, y - 150, 70, 4);
			turretAngle = 4090;
			break;
		default:
			break;
		}
		// The pitch cap grows with difficulty. Difficulty 0 gives 30, and difficulty 2 gives
		// (1966080 + 30 × 393216 / 100) >> 16 = 2084044 >> 16 = 31.
		maxPitch = 1966080 + 30 * (GameSettings.difficulty * 3 << 16) / 100;
		maxPitch >>= 16;
		missed = false;
		keepHits = false;
		hitFlashTimer = 0;
		hitFlags[0] = false;
		hitFlags[1] = false;
		hitFlags[2] = false;
		hitFlags[3] = false;
		// prevState holds the state to return to after the tutorial dialog in state 13.
		prevState = state;
		if (GameSettings.tutorialFlags[2] == 0) {
			state = 13;
			GameEngine.dialog.play(138);
		}
	}

	/**
	 * Sets GameEngine.screenState as a side effect on every call.
	 */
	public int getState() {
		GameEngine.screenState = 2;
		return score;
	}

	public void pickTarget() {

		// Redraws until the index differs from the current target, so every call after the first
		// moves to a different one of the four rows.
		while (nextTarget == targetIndex) {
			nextTarget = GameEngine.random(4);
		}
		targetIndex = nextTarget;

		turning = true;
		// The y difference is doubled to undo the halving of ground-plane y, so the angle matches
		// the direction the ball will travel.
		targetAngle = SpriteCanvas.atan2Angle(targets[targetIndex][1] - originX,
				(targets[targetIndex][2] - originY) << 1);
		aimX = targets[targetIndex][1];
		aimY = targets[targetIndex][2];
		// The label is drawn while labelPhase counts down from 128 in render; state 0 keeps it at
		// 128 while turning.
		labelPhase = 128;
	}

	public void reset() {
		// Copies the origin to CatSprite statics on every tick.
		CatSprite.originX = originX;
		CatSprite.originY = originY;

		try {

			switch (state) {

			case 0:

				// After three launches without scoring, a new target is chosen.
				if (missStreak > 2) {
					pickTarget();
					missStreak = 0;
				}
				if (gameMode != 2) {

					// elapsedTime holds the effective round start. A gap above one second since
					// the last state-0 tick (a long flight, for example) is added to it, so that
					// time is not counted; shorter gaps are counted.
					if (System.currentTimeMillis() - startTime > 1000L) {
						elapsedTime += System.currentTimeMillis() - startTime;
					}
					startTime = System.currentTimeMillis();

					// 30 second round
					if (System.currentTimeMillis() - elapsedTime > 30000L) {
						// Returning here also skips updateMotion, which runs after the try only
						// when the switch completes.
						endTimer = 80;
						state = 17;
						skillLevel += score / 1000;
						return;
					}
				}

				// Both flags are cleared on every aiming tick, so each new shot can trigger one
				// player-hit effect and one paddle deflection.
				effectSent = false;
				deflected = false;

				if (GameEngine.upPressed) {
					aimPitch++;
					if (aimPitch > maxPitch)
						aimPitch = maxPitch;
				}

				if (GameEngine.downPressed) {
					aimPitch--;
					if (aimPitch < 10)
						aimPitch = 10;
				}

				// While auto-turning, the turret speeds up by 16 per tick to 128 and moves in the
				// direction of targetAngle, with pitch forced down to 10.
				if (turning) {
					aimPitch = 10;
					labelPhase = 128;
					if (turretAngle < targetAngle) {
						if (turnRate < 128)
							turnRate += 16;
						turretAngle += turnRate;
						turretAngle &= 0xFFF;
					} else {
						if (turnRate < 128)
							turnRate += 16;
						turretAngle -= turnRate;
						turretAngle &= 0xFFF;
					}
					// Each step is at most 128 and the snap window spans 279 units, so one step
					// cannot jump over it. The angle then snaps exactly onto the target.
					if (Math.abs(turretAngle - targetAngle) < 140) {

						turning = false;
						turretAngle = targetAngle;
						turnRate = 0;
					}
				} else {
					if (GameEngine.rightPressed) {
						// Turn speed cap and increment grow with skillLevel; at 20 the cap is 160
						// and the step 32.
						if (turnRate < 128 + 64 * skillLevel / 40)
							turnRate += 16 + 32 * skillLevel / 40;
						turretAngle += turnRate;
						// In mode 4 the angle is clamped to 2048 to 4095 instead of wrapping,
						// keeping the aim within one half turn.
						if (gameMode == 4) {
							if (turretAngle > 4095)
								turretAngle = 4095;
						} else
							turretAngle &= 0xFFF;
					}

					if (GameEngine.leftPressed) {
						if (turnRate < 128 + 64 * skillLevel / 40)
							turnRate += 16 + 32 * skillLevel / 40;
						turretAngle -= turnRate;
						if (gameMode == 4) {
							if (turretAngle < 2048)
								turretAngle = 2048;
						} else
							turretAngle &= 0xFFF;
					}

					// Pressing fire only arms the shot; the switch to state 1 happens on the first
					// tick after fire is released.
					if (GameEngine.firePressed)
						armed = true;

					if (!GameEngine.leftPressed && !GameEngine.rightPressed)
						turnRate = 0;
				}

				if (!GameEngine.firePressed && armed) {
					armed = false;
					state = 1;
					// Each launch counts as a miss until a scored hit in state 6 resets the
					// streak.
					missStreak++;
					spriteFrame = 0;
					shotPower = 0;
					missed = false;
					// keepHits (set by a clean hit) preserves the hit markers into the next shot;
					// otherwise markers 0 to 2 are cleared.
					if (!keepHits) {
						hitFlags[0] = false;
						hitFlags[1] = false;
						hitFlags[2] = false;

					}
					hitBonusGiven = false;
				}

				spriteFrame = 0;
				break;

			case 1:

				// shotPower is reset from launchPower on every gauge tick until fire is pressed
				// again.
				shotPower = launchPower;
				posX = originX;
				posY = originY;
				if (GameEngine.firePressed) {
					state = 4;
					// Mixes a third of the power with up to two thirds scaled by bonusFactor /
					// 100. With shotPower 50, bonusFactor 0 gives 1092250 >> 16 = 16, and
					// bonusFactor 100 gives (1092250 + 2184500) >> 16 = 49.
					shotPower = shotPower * 21845 + shotPower * 43691 / 100 * bonusFactor >> 16;
					// aimPitch << 4 is the pitch angle; cosine gives range speed (shifted 13,
					// eight times larger) and sine the upward speed.
					groundSpeed = (shotPower * SpriteCanvas.lookupCos(aimPitch << 4)) >> 13;
					shotPower = (shotPower * SpriteCanvas.lookupSin(aimPitch << 4)) >> 16;
					spriteFrame = 4;
				}
				break;

			case 4:
				animStep++;
				animStep &= 3;
				if (spriteFrame == 6)
					spriteFrame = 0;
				else if (spriteFrame != 0)
					spriteFrame++;
				posX = originX;
				posY = originY;
				drawDebris(GameEngine.spriteCanvas, originX, originY);
				ballDrawX = posX;
				ballDrawY = posY;
				ballX16 = posX << 16;
				ballY16 = posY << 16;
				// Spreads groundSpeed along the turret angle. The y part uses one more bit of
				// shift, so it is halved for the tilted view.
				velX16 = (groundSpeed * SpriteCanvas.lookupCos(turretAngle)) >> 4;
				velY16 = (groundSpeed * SpriteCanvas.lookupSin(turretAngle)) >> 5;
				height = 0;
				stepNo = 1;
				ballPrevX = posX;
				ballPrevY = posY;
				prevStepHeight = 0;
				prevHeight = height;
				state = 5;
				GameEngine.playKickSound(0 + GameEngine.random(3));

				break;

			case 5:
				if (spriteFrame == 6)
					spriteFrame = 0;
				else if (spriteFrame != 0)
					spriteFrame++;

				animStep++;
				animStep &= 3;

				// If the next step is blocked, the code tries the move along x alone and along y
				// alone to find which axis blocked it. It reverses that axis at half speed, or
				// both axes if neither single move is free, and the ball does not move this tick.
				if (GameEngine.isBlocked(ballX16 >> 16, ballY16 >> 16, (ballX16 + velX16) >> 16, (ballY16 + velY16) >> 16)) {
					drawDebris(GameEngine.spriteCanvas, posX, posY - height);
					if (!GameEngine.isBlocked(ballX16 >> 16, ballY16 >> 16, (ballX16 + velX16) >> 16, (ballY16) >> 16))
						velY16 = -(velY16) >> 1;
					else if (!GameEngine.isBlocked(ballX16 >> 16, ballY16 >> 16, (ballX16) >> 16, (ballY16 + velY16) >> 16))
						velX16 = -(velX16) >> 1;
					else {
						velX16 = -(velX16) >> 1;
						velY16 = -(velY16) >> 1;
					}

				} else {

					// Touching a bouncing tyre reverses the y velocity before the move.
					if (hitTest(ballX16 >> 16, ballY16 >> 16, height)) {
						velY16 = -velY16;
						drawDebris(GameEngine.spriteCanvas, posX, posY - height);
					}
					ballX16 += velX16;
					ballY16 += velY16;
				}

				prevStepHeight = height;
				// Height follows shotPower × n - n² over steps n. With shotPower 10, steps 1, 5
				// and 10 give heights 9, 25 and 0, so the ball lands after shotPower steps.
				height = shotPower * stepNo - ((2 * stepNo * stepNo) >> 1);
				if (height < 0)
					height = 0;
				stepNo++;
				// Bounce on the ground, losing a quarter of the power
				if (height <= 0) {
					// Each landing keeps three quarters of the power (0xc000 / 0x10000). Starting
					// at 10, the sequence is 7, 5, 3, 2, 1, and the landing made with power 1
					// returns to state 0. The target scan below still runs on that tick and may
					// change state.
					if (shotPower < 2) {
						state = 0;
						shotsLeft--;
					}

					shotPower = (shotPower * 0xc000) >> 16;
					stepNo = 1;
					// Any landing marks the shot as missed, so a hit that follows a bounce does
					// not count as clean in state 6.
					missed = true;
				}
				posX = ballX16 >> 16;
				posY = ballY16 >> 16;

				ballDrawX = ballX16 >> 16;
				ballDrawY = ballY16 >> 16;

				if (paddleActive) {
					checkPaddleHit(posX, posY, height);
				}

				// Every target within its radius [13] of the ball's ground point is tested, and a
				// later row overwrites state and lastHitTarget set by an earlier one.
				for (scanIndex = 0; scanIndex < targets.length; scanIndex++) {
					hitDx = (targets[scanIndex][1] - posX);
					hitDy = (targets[scanIndex][2] - posY);
					tempVal = (hitDx * hitDx) + (hitDy * hitDy);
					if (tempVal < targets[scanIndex][13] * targets[scanIndex][13]) {
						// Flat targets register only when the ball comes down through height [3]
						// while below 32.
						if (targets[scanIndex][3] <= 16) { // flat targets
							if (height < 32 && prevStepHeight >= targets[scanIndex][3] && height <= targets[scanIndex][3]) {
								if (prevStepHeight < height) {
									state = 8;
									targets[scanIndex][4] = 8;
									drawDebris(GameEngine.spriteCanvas, posX, posY - height);
									lastHitTarget = scanIndex;
								} else {
									state = 6;
									targets[scanIndex][4] = 8;
									drawDebris(GameEngine.spriteCanvas, posX, posY - height);
									lastHitTarget = scanIndex;
								}
							}
						} else if (height < targets[scanIndex][3] + 4) {

							if ((prevStepHeight < height)) {
								state = 8;
								targets[scanIndex][4] = 8;
								drawDebris(GameEngine.spriteCanvas, posX, posY - height);
								lastHitTarget = scanIndex;
							} else if (Math.abs(height - (targets[scanIndex][3] + 4)) < 16) {
								if ((prevStepHeight >= (targets[scanIndex][3])
										&& height <= targets[scanIndex][3])) {
									state = 6;
									targets[scanIndex][4] = 8;
									drawDebris(GameEngine.spriteCanvas, posX, posY - height);
									lastHitTarget = scanIndex;
								} else {
									state = 8;
									targets[scanIndex][4] = 8;
									drawDebris(GameEngine.spriteCanvas, posX, posY - height);
									lastHitTarget = scanIndex;
								}
							}
						}
						lastIdx = scanIndex;
					}
				}
				break;
			case 6:
				if (waitCount != 0)
					break;
				spriteFrame = 0;
				// Only a hit with no earlier landing lights a hit marker and starts the 24-frame
				// flash; the other path drops kept markers.
				if (!missed) {
					keepHits = true;
					hitFlashTimer = 24;
					if (!hitFlags[lastHitTarget]) {
						hitFlags[lastHitTarget] = true;
					}
				} else
					keepHits = false;
				state = 0;
				shotsLeft--;
				// Points come only when the hit target is the one currently marked. A deflected
				// ball earns half currentSize and keeps the same target.
				if (targetIndex == lastHitTarget) {
					if (deflected) {
						score += currentSize >> 1;
					} else if (targetIndex == lastHitTarget) {
						pickTarget();
						// The scoring class is chosen by radius first, then by height. Moving
						// targets add currentSize in the first three classes; a first hit on a
						// target different from the last scored one adds play time and a popup.
						if (targets[lastHitTarget][13] > 16) {
							if (targets[lastHitTarget][5] == 1) {
								score += currentSize;
							}
							if (lastScoredTarget != lastHitTarget) {
								// Adding to elapsedTime moves the effective start later, which
								// gives the player one more second on the clock.
								elapsedTime += 1000L;
								lastScoredTarget = lastHitTarget;
								showMarker(2, targets[lastHitTarget][1], targets[lastHitTarget][2] - 48);
							}

						} else if (targets[lastHitTarget][3] > 32) {
							if (targets[lastHitTarget][5] == 1) {
								score += currentSize;
							}
							// missStreak is at least 1 after a launch, so this extra applies only
							// when the target falls to the first shot since the last scoring hit.
							if (missStreak < 2)
								score += currentSize >> 2;
							if (lastScoredTarget != lastHitTarget) {
								elapsedTime += 2000L;
								lastScoredTarget = lastHitTarget;
								showMarker(3, targets[lastHitTarget][1], targets[lastHitTarget][2] - 48);
							}
						} else if (targets[lastHitTarget][3] > 16) {
							if (targets[lastHitTarget][5] == 1) {
								score += currentSize;
							}
							if (missStreak < 2)
								score += currentSize >> 2;
							if (lastScoredTarget != lastHitTarget) {
								elapsedTime += 2000L;
								lastScoredTarget = lastHitTarget;
								showMarker(3, targets[lastHitTarget][1], targets[lastHitTarget][2] - 48);
							}
							score += 250;
						} else {
							if (lastScoredTarget != lastHitTarget) {

								elapsedTime += 5000L;
								lastScoredTarget = lastHitTarget;
								showMarker(0, targets[lastHitTarget][1], targets[lastHitTarget][2] - 48);
							}

							// From skillLevel 10 this class is worth double currentSize; otherwise
							// it is worth currentSize. A first-shot hit adds a further half.
							if (skillLevel >= 10)
								score += currentSize << 1;
							else
								score += currentSize;

							if (missStreak < 2)

								score += currentSize >> 1;

						}

						missStreak = 0;
					}
				}
				break;

			case 8:

				// A rebound ends the shot right away. The player-hit effect runs at most once per
				// shot because effectSent stays set until the next state-0 tick.
				spriteFrame = 0;

				// Throw the ball back along its larger velocity component
				if (Math.abs(velX16) > Math.abs(velY16)) {
					velX16 = -velX16;

					ballX16 += velX16;
				} else {

					velY16 = -velY16;
					ballY16 += velY16;
				}

				if (gameMode != 2 && !effectSent) {
					GameEngine.onPlayerHit();
					effectSent = true;
				}

				state = 0;
				if (deflected) {
				}
				break;

			case 9:

				state = 0;
				break;
			case 13:
				// The dialog advances each tick. When it is finished, the saved state resumes and
				// tutorial flag 2 is set to 2 so later rounds skip it.
				GameEngine.dialog.update();
				if (GameEngine.isDialogDone()) {
					state = prevState;
					GameSettings.tutorialFlags[2] = 2;
				}
				break;

			case 14:
				state = 0;
				break;
			case 16: {
				// The start key begins the 30-second clock by setting the effective start to now.
				if (GameEngine.isStartPressed()) {
					state = 0;
					elapsedTime = System.currentTimeMillis();
					startTime = elapsedTime;

				}
			}
				break;
			default:
				break;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		updateMotion();

	}

	@Override
	public boolean isActive() {
		// Reports true once state 17 has counted endTimer below zero in render.
		return finished;
	}

	private void updateMuzzle() {

		// Computes Q16 tips 79 and 99 units along the turret angle. aimTipY ends at originY plus
		// the full-scale sine term, while aimTipShadowY uses half of it for the ground.
		aimTipX = (79 * (SpriteCanvas.lookupCos(turretAngle)));
		aimTipY = -(79 * (SpriteCanvas.lookupSin(turretAngle)));
		farTipX = (99 * (SpriteCanvas.lookupCos(turretAngle)));
		farTipY = -(99 * (SpriteCanvas.lookupSin(turretAngle)));
		aimDirX = aimTipX;
		aimDirY = aimTipY;
		aimTipShadowY = originY - (aimTipY >> 17);
		aimTipX = originX + (aimTipX >> 16);
		aimTipY = originY - (aimTipY >> 16);

	}

	public void render(Graphics g, SpriteCanvas canvas) {

		try {

			// bobPhase steps by 4 through 0 to 255, so bobPhase << 4 covers one full lookup cycle
			// every 64 frames. Treating the lookup as Q16, cos >> 14 spans -4 to 4, so moving
			// targets bob between 12 and 20 pixels.
			bobPhase = bobPhase + 4 & 0xFF;
			bobOffset = 16 - (SpriteCanvas.lookupCos((bobPhase << 4)) >> 14);

			canvas.setGraphics(g);
			stageMark = 1;

			updateMuzzle();

			canvas.drawMarkerAt(aimTipX, aimTipY - 55);

			drawTargets();

			// From the launch state onward, sprite 19 is painted 4 pixels lower than while aiming.
			if (state >= 4) {
				canvas.objectSprites[19].setPosition(hudX, hudY + 44);
				canvas.objectSprites[19].paint(g);
			} else {
				canvas.objectSprites[19].setPosition(hudX, hudY + 40);
				canvas.objectSprites[19].paint(g);
			}

			if (paddleActive)
				drawPaddle();

			stageMark = 2;
			if (labelPhase > 0) {
				labelPhase--;
				drawLabel(targets[targetIndex][1], targets[targetIndex][2], 0xFF00);
			}
			switch (state) {
			// State 11 draws an extra marker at the cannon point, then falls through to the
			// state-0 drawing.
			case 11:
				canvas.drawMarkerAt(cannonX, cannonY);
			case 0:
				gaugeShown = false;
				gaugeRestart = false;
				drawBackdrop(g, canvas);

				transformArrow(0x10000, turretAngle, aimPitch << 4, 0);
				drawArrowShadow(turretAngle, originX, originY, 0);
				drawAimArrow(turretAngle, originX, originY, fillColor);

				// The heading sector is ((angle + 0x500) & 0xFFF) >> 9. For angle 2048, this gives
				// 3328 >> 9 = 6, so the entry {4, 12, 1} queues the direction sprite before sprite
				// 20.
				if (headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][2] == 1) {
					canvas.addObjectSimple(CatSprite.directions[((turretAngle + 0x500) & 0xFFF) >> 9][3],
							0,
							1,
							originX + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][0],
							originY + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][1],
							canvas.objectSprites[15].getWidth() >> 1, canvas.objectSprites[15].getHeight());
					canvas.addObjectSimple(20, 0, 1, originX, originY, canvas.objectSprites[20].getWidth() >> 1, canvas.objectSprites[20].getHeight());
				} else {
					canvas.addObjectSimple(20, 0, 1, originX, originY, canvas.objectSprites[20].getWidth() >> 1, canvas.objectSprites[20].getHeight());
					canvas.addObjectSimple(CatSprite.directions[((turretAngle + 0x500) & 0xFFF) >> 9][3],
							0,
							1,
							originX + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][0],
							originY + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][1],
							canvas.objectSprites[15].getWidth() >> 1, canvas.objectSprites[15].getHeight());
				}

				break;

			case 1: {

				colorPhase = 211540 * shotPower;
				colorPhase = (colorPhase >> 16) & 0xFF;
				// The first gauge frame starts the gauge, requests a restart and zeroes
				// bonusFactor. Later frames clear the restart flag so the gauge keeps running.
				if (!gaugeShown) {
					gaugeShown = true;
					gaugeRunning = true;
					gaugeRestart = true;
					bonusFactor = 0;
				} else
					gaugeRestart = false;

				// The arrow's scale pulses with the gauge: bonusFactor << 3 is used as an angle
				// and its sine is added to unit scale.
				transformArrow(0x10000 + SpriteCanvas.lookupSin(bonusFactor << 3), turretAngle, aimPitch << 4, 0);
				drawArrowShadow(turretAngle, originX, originY, 0);
				drawAimArrow(turretAngle, originX, originY, fillColor);

				if (headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][2] == 1) {
					canvas.addObjectSimple(CatSprite.directions[((turretAngle + 0x500) & 0xFFF) >> 9][3], 1,
							1,
							originX + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][0],
							originY + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][1],
							canvas.objectSprites[15].getWidth() >> 1, canvas.objectSprites[15].getHeight());
					canvas.addObjectSimple(20, 0, 1, originX, originY, canvas.objectSprites[20].getWidth() >> 1, canvas.objectSprites[20].getHeight());
				} else {
					canvas.addObjectSimple(20, 0, 1, originX, originY, canvas.objectSprites[20].getWidth() >> 1, canvas.objectSprites[20].getHeight());
					canvas.addObjectSimple(CatSprite.directions[((turretAngle + 0x500) & 0xFFF) >> 9][3],
							1,
							1,
							originX + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][0],
							originY + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][1],
							canvas.objectSprites[15].getWidth() >> 1, canvas.objectSprites[15].getHeight());
				}

				break;
			}

			case 4: {

				canvas.addObjectSimple(CatSprite.directions[((turretAngle + 0x500) & 0xFFF) >> 9][3], spriteFrame,
						1,
						originX + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][0],
						originY + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][1],
						canvas.objectSprites[15].getWidth() >> 1, canvas.objectSprites[15].getHeight());

				// During the launch tick, sprite 20 is drawn at posX, posY, which state 4 sets to
				// the origin.
				canvas.addObjectSimple(20, 0, 0, posX, posY, canvas.objectSprites[20].getWidth() >> 1, canvas.objectSprites[20].getHeight());
				break;
			}

			// Falls through: state 5 also clears gaugeRunning, then draws like 7, 8 and 9.
			case 5:
				gaugeRunning = false;
			case 7:
			case 8:
			case 9: {

				canvas.addObjectSimple(CatSprite.directions[((turretAngle + 0x500) & 0xFFF) >> 9][3], spriteFrame,
						1,
						originX + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][0],
						originY + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][1],
						canvas.objectSprites[15].getWidth() >> 1, canvas.objectSprites[15].getHeight());

				// The Q16 difference from last frame's position is passed so drawFlyingBall can
				// size a motion trail behind the ball.
				drawFlyingBall(posX, posY, height, ballPrevX - posX << 16, ballPrevY - posY << 16, prevHeight - height << 16);
				if (gameMode != 2) {
					// While the ball is over a solid cell, hitWait is reset to 8 and then drops to
					// 7. After it leaves, seven more frames pass before state 0.
					if (GameEngine.spriteCanvas.isSolid(posX, posY))
						hitWait = 8;

					if (hitWait > 0) {
						hitWait--;
						if (hitWait == 0) {
							hitWait = -1;
							state = 0;
						}
					}
				}

				ballPrevX = posX;
				ballPrevY = posY;
				prevHeight = height;
				break;
			}

			// State 10 clears the gauge flags, then draws exactly like state 6.
			case 10:
				gaugeShown = false;
				gaugeRestart = false;
			case 6: {

				canvas.addObjectSimple(CatSprite.directions[((turretAngle + 0x500) & 0xFFF) >> 9][3], spriteFrame,
						1,
						originX + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][0],
						originY + headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][1],
						canvas.objectSprites[15].getWidth() >> 1, canvas.objectSprites[15].getHeight());

				drawFlyingBall(posX, posY, height, ballPrevX - posX << 16, ballPrevY - posY << 16, prevHeight - height << 16);
				ballPrevX = posX;
				ballPrevY = posY;
				prevHeight = height;
				break;
			}

			case 14: {
				canvas.drawMarkerAt(cannonX, cannonY);
				canvas.addObjectSimple(20, 0, 1, originX, originY, canvas.objectSprites[20].getWidth() >> 1, canvas.objectSprites[20].getHeight());
				break;
			}

			// States 15 and 16 draw the backdrop, sprite 20 at the origin and the animated sprite;
			// the countdown from 15 to 16 happens further down.
			case 15:

				gaugeShown = false;
				gaugeRestart = false;
				drawBackdrop(g, canvas);

				if (headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][2] == 1) {
					canvas.addObjectSimple(20, 0, 1, originX, originY, canvas.objectSprites[20].getWidth() >> 1, canvas.objectSprites[20].getHeight());
				} else {
					canvas.addObjectSimple(20, 0, 1, originX, originY, canvas.objectSprites[20].getWidth() >> 1, canvas.objectSprites[20].getHeight());
				}

				GameEngine.catSprite.drawAnimated(canvas, originX, originY, 2);
				break;

			case 16:
				gaugeShown = false;
				gaugeRestart = false;
				drawBackdrop(g, canvas);

				if (headingTable[((turretAngle + 0x500) & 0xFFF) >> 9][2] == 1) {
					canvas.addObjectSimple(20, 0, 1, originX, originY, canvas.objectSprites[20].getWidth() >> 1, canvas.objectSprites[20].getHeight());
				} else {
					canvas.addObjectSimple(20, 0, 1, originX, originY, canvas.objectSprites[20].getWidth() >> 1, canvas.objectSprites[20].getHeight());
				}

				GameEngine.catSprite.drawAnimated(canvas, originX, originY, 2);
				break;
			case 17:
				// After 80 frames the round reports finished. The animated frame is chosen from
				// the final score.
				endTimer--;
				if (endTimer < 0) {
					finished = true;
				}
				GameEngine.catSprite.drawAnimated(canvas, originX, originY, GameEngine.catSprite.pickFrame(score));
				break;
			default:
				break;
			}

			stageMark = 3;

			switch (gameMode) {

			case 1:
				drawRangeTargets(g, canvas);
				break;

			case 4:
				drawCannon(g, canvas);
				// While the ball is close enough to the rope end, 10000 points and debris are
				// added on every frame.
				if (withinRange(posX, posY, 128, height)) {
					drawDebris(canvas, pivotX + barrelEndX, pivotY + barrelEndY);
					score += 10000;
				}
				break;
			default:
				break;
			}

			stageMark = 6;
			if (gameMode != 2) {
				try {
					// Smoke bursts appear within 50 pixels sideways and 27 to 45 pixels above the
					// last hit target.
					if (hitFlashTimer > 0) {
						drawSmokeFx(canvas, targets[lastHitTarget][1] - 50 + GameEngine.random(100),
								(targets[lastHitTarget][2] - 45 + GameEngine.random(18)));
						drawSmokeFx(canvas, targets[lastHitTarget][1] - 50 + GameEngine.random(100),
								(targets[lastHitTarget][2] - 45 + GameEngine.random(18)));
					}
				} catch (Exception ex) {
				}
			}

			stageMark = 4;

			drawMarker();

			GameEngine.drawOverlay(g, GameEngine.spriteCanvas);

			canvas.render();

			// Resets the clip to the 240 by 320 area before drawing the hit feedback and HUD.
			g.setClip(0, 0, 240, 320);
			try {
				// hitFlashTimer is zeroed at the end of this block, so the smoke above and this
				// block each run on only one frame after a clean hit.
				if (hitFlashTimer > 0) {
					hitFlashTimer--;
					hitCount = 0;
					if (hitFlags[0] == true)
						hitCount++;
					if (hitFlags[1] == true)
						hitCount++;
					if (hitFlags[2] == true)
						hitCount++;
					// The flat currentSize bonus is paid once per shot; hitBonusGiven is cleared
					// on each launch.
					if (!hitBonusGiven) {
						score += currentSize;
						hitBonusGiven = true;
					}

					// The number of lit markers among 0 to 2 picks the feedback: an icon for none,
					// and one of three sounds for one to three. A deflected shot uses a single
					// sound for all three counts.
					switch (hitCount) {
					case 0:
						GameEngine.spriteCanvas.drawIcon(44, (targets[lastHitTarget][1] + 4), (targets[lastHitTarget][2] + 4));
						break;
					case 1:
						if (deflected) {
							if (gameMode != 2)
								GameEngine.playSound(68, 0);
						} else {
							if (gameMode != 2)
								GameEngine.playSound(44, 0);
						}
						break;
					case 2:
						if (deflected) {
							if (gameMode != 2)
								GameEngine.playSound(68, 0);
						} else {
							if (gameMode != 2)
								GameEngine.playSound(45, 0);
						}
						break;
					case 3:
						if (deflected) {
							if (gameMode != 2)
								GameEngine.playSound(68, 0);
						} else {
							if (gameMode != 2)
								GameEngine.playSound(46, 0);
						}
						break;
					default:
						break;
					}
					hitFlashTimer = 0;
				}
			} catch (Exception ex) {
			}

			stageMark = 5;

			switch (state) {

			case 13:
				GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].setFrame(0);
				GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].setPosition(2, 84);
				GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].paint(g);
				GameEngine.dialog.paint(g);
				GameEngine.drawSoftKeys(g, -1, 3);
				break;

			case 15:
				// The intro message shows for exitTimer frames, after which state 16 waits for the
				// start key handled in reset.
				if (exitTimer > 0) {
					exitTimer--;
					if (gameMode != 2)
						GameEngine.drawMessage(g, 48);

				} else {

					state = 16;
				}
				break;

			case 16:

				GameEngine.drawPressKey(g);

				break;

			default:
				// HUD: time left and score
				if (gameMode != 2)
					GameEngine.drawHud(g, (int) ((30000L - (System.currentTimeMillis() - elapsedTime)) / 1000L), score, -1);

				if (gaugeShown)
					bonusFactor = GameEngine.drawPowerGauge(g, originX, originY, gaugeRunning, gaugeRestart);
				break;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Moves and queues every target row. Each row is wrapped in its own try, so a failing row is
	 * printed and the rest still draw.
	 */
	public void drawRangeTargets(Graphics g, SpriteCanvas canvas) {
		for (scanIndex = 0; scanIndex < targets.length; scanIndex++) {

			try {
				stageMark = 10;
				flipMode = 0;
				// Moving targets patrol between two points
				if (targets[scanIndex][5] == 1) {
					// A moving target steps [10] pixels toward goal [6], and moving left sets
					// flipMode 2 to mirror the sprite.
					if (targets[scanIndex][1] < targets[scanIndex][6])
						targets[scanIndex][1] += targets[scanIndex][10];
					if (targets[scanIndex][1] > targets[scanIndex][6]) {
						targets[scanIndex][1] -= targets[scanIndex][10];
						flipMode = 2;
					}
					stageMark = 11;
					// Within 4 pixels of the goal, the goal and the other patrol end swap, so the
					// target heads back.
					if (Math.abs(targets[scanIndex][1] - targets[scanIndex][6]) < 4) {
						tempVal = targets[scanIndex][6];
						targets[scanIndex][6] = targets[scanIndex][8];
						targets[scanIndex][8] = tempVal;
						tempVal = targets[scanIndex][7];
						targets[scanIndex][7] = targets[scanIndex][9];
						targets[scanIndex][9] = tempVal;
					}
					stageMark = 12;
				}

				stageMark = 13;
				// Targets above the origin go on layer 0 and the others on layer 1.
				if (targets[scanIndex][2] < originY) {
					side = 0;
				} else {
					side = 1;
				}
				stageMark = 14;
				// While [4] counts down from 8 after a hit, the sprite is jittered by [4] / 2
				// minus GameEngine.random([4]) on each axis.
				if (targets[scanIndex][4] > 0) {
					targets[scanIndex][4]--;
					stageMark = 16;
					stageMark = 17;
					if (targets[scanIndex][5] == 1) {
						canvas.addObject(targets[scanIndex][0], 0, side,
								(targets[scanIndex][1] + (targets[scanIndex][4] >> 1)) - GameEngine.random(targets[scanIndex][4]),
								((targets[scanIndex][2] + (targets[scanIndex][4] >> 1))
										- GameEngine.random(targets[scanIndex][4])) + bobOffset,
								canvas.objectSprites[targets[scanIndex][0]].getWidth() >> 1,
								canvas.objectSprites[targets[scanIndex][0]].getHeight(), 0, flipMode);
					} else {
						canvas.addObject(targets[scanIndex][0], 0, side,
								(targets[scanIndex][1] + (targets[scanIndex][4] >> 1)) - GameEngine.random(targets[scanIndex][4]),
								(targets[scanIndex][2] + (targets[scanIndex][4] >> 1))
										- GameEngine.random(targets[scanIndex][4]),
								canvas.objectSprites[targets[scanIndex][0]].getWidth() >> 1,
								canvas.objectSprites[targets[scanIndex][0]].getHeight(), 0, flipMode);
					}
				} else {
					stageMark = 18;
					if (targets[scanIndex][5] == 1) {
						canvas.addObject(targets[scanIndex][0], 0, side, targets[scanIndex][1],
								targets[scanIndex][2] + bobOffset, canvas.objectSprites[targets[scanIndex][0]].getWidth() >> 1,
								canvas.objectSprites[targets[scanIndex][0]].getHeight(), 0, flipMode);
					} else {
						canvas.addObject(targets[scanIndex][0], 0, side, targets[scanIndex][1], targets[scanIndex][2],
								canvas.objectSprites[targets[scanIndex][0]].getWidth() >> 1,
								canvas.objectSprites[targets[scanIndex][0]].getHeight(), 0, flipMode);
					}
				}
				stageMark = 15;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	public void showMarker(int type, int x, int y) {
		// The popup lasts 48 units of popupTimer, which drawMarker uses up 2 per frame, so it
		// lasts 24 frames.
		popupTimer = 48;
		popupX = x;
		popupY = y;
		popupType = type;
	}

	public void drawMarker() {
		if (popupTimer > 0) {
			popupTimer -= 2;
			// The popup is drawn popupTimer pixels below popupY, so it rises toward popupY as the
			// timer runs down; popupType selects the frame.
			GameEngine.spriteCanvas.addObject(GameEngine.plus5Id, popupType, 3, popupX, popupY + popupTimer, 8, 4, 0, 0);
		}
	}

	private void drawBackdrop(Graphics g, SpriteCanvas canvas) {

		canvas.effects.paint(g, canvas, 64, 0);
	}

	private void drawSmokeFx(SpriteCanvas canvas, int ox, int oy) {

		// Six smoke particles with random Q16 velocities; << 15 makes each step half of what << 16
		// would give.
		canvas.effects.spawn(GameEngine.fxSmoke, ox, oy, (8 - GameEngine.random(16)) << 15, -(GameEngine.random(8)) << 15, 10, 2);
		canvas.effects.spawn(GameEngine.fxSmoke, ox, oy, (8 - GameEngine.random(16)) << 15, -(GameEngine.random(8)) << 15, 10, 2);
		canvas.effects.spawn(GameEngine.fxSmoke, ox, oy, (8 - GameEngine.random(16)) << 15, -(GameEngine.random(8)) << 15, 10, 2);
		canvas.effects.spawn(GameEngine.fxSmoke, ox, oy, (8 - GameEngine.random(16)) << 15, -(GameEngine.random(8)) << 15, 10, 2);
		canvas.effects.spawn(GameEngine.fxSmoke, ox, oy, (8 - GameEngine.random(16)) << 15, -(GameEngine.random(8)) << 15, 10, 2);
		canvas.effects.spawn(GameEngine.fxSmoke, ox, oy, (8 - GameEngine.random(16)) << 15, -(GameEngine.random(8)) << 15, 10, 2);

	}

	private void drawDebris(SpriteCanvas canvas, int ox, int oy) {

		// Five different particle effects at one point; the last three use << 14, half the speed
		// of the first two.
		canvas.effects.spawn(GameEngine.fxPuff, ox, oy, (8 - GameEngine.random(16)) << 15, -(GameEngine.random(8)) << 15, 20, 0);

		canvas.effects.spawn(GameEngine.fxSpark, ox, oy, (8 - GameEngine.random(16)) << 15, -(GameEngine.random(8)) << 15, 20, 0);

		canvas.effects.spawn(GameEngine.fxDash, ox, oy, (8 - GameEngine.random(16)) << 14, -(GameEngine.random(8)) << 14, 10, 0);

		canvas.effects.spawn(GameEngine.fxRing, ox, oy, (8 - GameEngine.random(16)) << 14, -(GameEngine.random(8)) << 14, 10, 0);
		canvas.effects.spawn(GameEngine.starEffectId, ox, oy, (8 - GameEngine.random(16)) << 14, -(GameEngine.random(8)) << 14, 10, 0);

	}

	private void drawFlyingBall(int px, int py, int pz, int pvx, int pvy, int pvz) {
		// Sprite 21 sits on the ground point and sprite 20 is anchored pz pixels higher, so the
		// ball appears to float above its shadow.
		GameEngine.spriteCanvas.addObjectSimple(21, 0, 0, px, py, GameEngine.spriteCanvas.objectSprites[21].getWidth() >> 1, 0);
		GameEngine.spriteCanvas.addObjectSimple(20, animStep, 1, px, py, GameEngine.spriteCanvas.objectSprites[20].getWidth() >> 1,
				GameEngine.spriteCanvas.objectSprites[20].getHeight() + pz);

		// Longer trail for faster movement
		tailMag = (pvx >> 16) * (pvx >> 16) + (pvy >> 16) * (pvy >> 16) + (pvz >> 16) * (pvz >> 16);
		// tailMag is the squared pixel length of the last frame's motion. For a step of 7, 3 and
		// 0, tailMag is 58, which draws two blur copies at a quarter and a half step back; above
		// 96, four copies reach back a full step.
		if (tailMag > 48 && tailMag <= 96) {
			GameEngine.spriteCanvas.addObjectSimple(GameEngine.blurryBallId, 1, 0, px + (pvx >> 18), py + (pvy >> 18),
					GameEngine.spriteCanvas.objectSprites[20].getWidth() >> 1,
					GameEngine.spriteCanvas.objectSprites[20].getHeight() + pz + (pvz >> 18));
			GameEngine.spriteCanvas.addObjectSimple(GameEngine.blurryBallId, 2, 0, px + (pvx >> 17), py + (pvy >> 17),
					GameEngine.spriteCanvas.objectSprites[20].getWidth() >> 1,
					GameEngine.spriteCanvas.objectSprites[20].getHeight() + pz + (pvz >> 17));

		} else if (tailMag > 96) {
			GameEngine.spriteCanvas.addObjectSimple(GameEngine.blurryBallId, 0, 0, px + (pvx >> 18), py + (pvy >> 18),
					GameEngine.spriteCanvas.objectSprites[20].getWidth() >> 1,
					GameEngine.spriteCanvas.objectSprites[20].getHeight() + pz + (pvz >> 18));

			GameEngine.spriteCanvas.addObjectSimple(GameEngine.blurryBallId, 1, 0, px + (pvx >> 17), py + (pvy >> 17),
					GameEngine.spriteCanvas.objectSprites[20].getWidth() >> 1,
					GameEngine.spriteCanvas.objectSprites[20].getHeight() + pz + (pvz >> 17));

			GameEngine.spriteCanvas.addObjectSimple(GameEngine.blurryBallId, 2, 0, px + (pvx >> 17) + (pvx >> 18), py + (pvy >> 17) + (pvy >> 18),
					GameEngine.spriteCanvas.objectSprites[20].getWidth() >> 1,
					GameEngine.spriteCanvas.objectSprites[20].getHeight() + pz + (pvz >> 17) + (pvz >> 18));

			GameEngine.spriteCanvas.addObjectSimple(GameEngine.blurryBallId, 3, 0, px + (pvx >> 16), py + (pvy >> 16),
					GameEngine.spriteCanvas.objectSprites[20].getWidth() >> 1,
					GameEngine.spriteCanvas.objectSprites[20].getHeight() + pz + (pvz >> 16));

		}
	}

	private void drawHeldBall(int px, int py, int pz, int pvx, int pvy, int pvz) {
		// Draws the ball resting on the paddle, shifted down by the width of sprite 21. The
		// velocity arguments are ignored.
		GameEngine.spriteCanvas.addObjectSimple(21, 0, 0, px, py + GameEngine.spriteCanvas.objectSprites[21].getWidth(), GameEngine.spriteCanvas.objectSprites[21].getWidth() >> 1, 0);
		GameEngine.spriteCanvas.addObjectSimple(20, 0, 1, px, py + GameEngine.spriteCanvas.objectSprites[21].getWidth(), GameEngine.spriteCanvas.objectSprites[20].getWidth() >> 1,
				GameEngine.spriteCanvas.objectSprites[20].getHeight() + pz);

	}

}
