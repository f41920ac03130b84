import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The engine: the one full-screen canvas of the game. Its thread runs a fixed tick that updates
 * the current state and repaints; the key events set the key flags, which stay true from press to
 * release unless a screen clears one to consume the press. It holds the objects the screens
 * share (the one SpriteCanvas, the loader, the player, the dialog, the sprite and effect ids) and
 * the services they call: random numbers, wall collision, sound, vibration and the HUD drawing.
 */
public class GameEngine extends Canvas implements Runnable {
	static final int TICK_MS = 50;
	static final int LEFT_SOFT_KEY = -6;
	static final int RIGHT_SOFT_KEY = -7;

	// engine states (gameState)
	static final int STATE_LOADING = 0;
	static final int STATE_MENU = 1;

	public static Image splashImage;
	public static boolean cheatsEnabled;
	public static boolean paused;
	public static boolean running = true;
	public static int gameState = STATE_LOADING;
	public static int screenState;

	// key flags
	public static boolean upPressed, downPressed, leftPressed, rightPressed, firePressed;
	static boolean leftSoftPressed, rightSoftPressed, anyKeyPressed;
	/** Lanes 0 to 3 of the beat game, set on a press of up, right, down and left. */
	public static boolean keyHitA, keyHitB, keyHitC, keyHitD;

	// the shared objects
	public static SpriteCanvas spriteCanvas;
	public static StageLoader stageLoader;
	public static CatSprite catSprite;
	public static BeatGameScreen beatGameScreen;
	public static Dialog dialog = new Dialog();
	public static EffectManager effects = new EffectManager();
	public static Lanes lanes = new Lanes();
	public static Animator animator = new Animator();
	public static Target target = new Target();
	public static Actor hero;
	public static Layout layoutData;
	/** Rows of the stage's .dat file: see isBlocked. */
	public static int[][] tileData;

	// stage state that StageLoader and CatSprite share
	public static int timeLimit, timeMode;
	public static boolean autoPlay, turnReady, gateLocked = true;
	public static int horizonY = -1 << 16, horizonShift = 8;
	public static boolean sceneFlagA, sceneFlagB, sceneFlagC;
	/** Set by isBlocked on a hit: the hit point and the middle of the wall segment. */
	public static int obstacleX, obstacleY, obstacleCenterX, obstacleCenterY;
	/** Set by isBlocked on a hit: the ends of the wall segment. */
	public static int collisionX1, collisionY1, collisionX2, collisionY2;

	// images and sprites that StageLoader loads
	public static boolean frenchFlag;
	public static Image logoImageA, logoImageB, fifaLogo;
	public static Sprite numberFont, raggedBar, timerFont, scoreFont, difficultyMedals, trophies, ringSprite,
			reticuleSprite, statStarSprite, arrowSprite, tpArrowSprite, bannerSprite, freestyleArrowSprite;
	public static int frameZero, frameOne, frameTwo, frameThree, frameFour, frameFive, frameSix, frameSeven,
			frameEight, frameNine, frameTen, frameEleven, frameTwelve, frameThirteen, frameFourteen, frameFifteen;

	// object sprite ids that StageLoader hands out
	public static int playerShadowId, ballId, ballShadowId, flickLeftRightId, shotUpId, standBallId, body1Id, body4Id,
			body5Id, bodyBossId, head1Id, head3Id, mapIconId, isoReticuleId, isoReticuleBarId, pendulumBarId,
			pendulumRefId, tcaTargetId, pendulumTyreId, jawsId, buggyId, beachBallId, canPileId, bottleId, marseilleId,
			wallJumpId, barrierId, potholeId, rampId, bowlingBarrierId, forkliftId, forkliftProngId,
			forkliftProngShadowId, taxiId, welderId, seabirdId, starParticleId, explosionId, bollardId, oilPuddleId,
			truckId, chopperId, tailId, bossBoatId, sidestepId, wallKickId, wallSlideKickId, graffitiDudeId,
			graffitiStandingId, securityGuardId, graffitiGuideId, wallZoneLargeId, wallZoneSmallId, wallZoneCopyId,
			wallSplatId, stepOverUpId, keepyUpId, stepOverDownId, wallInterceptId, blurryBallId, plus5Id, padlockId,
			coneImpactDownId, coneImpactUpId, coneJumpDownId, coneJumpUpId, pipeFunnelId, coneId, throwId,
			coneSmallId, lifeBeltId, crateId, brazilSurfId, largeTarget1Id, largeTarget2Id, largeTarget3Id,
			manholeId, hoopId, chalkyId, speechId, leadInId, winId, loseId;
	/** Reserved object slots for zone props; StageLoader frees them on a zone change. */
	public static int zonePropSlotId = 108, zoneExtraSlotId = 109;

	// effect template ids of SpriteEngine
	public static int starEffectId, explosionEffectId;
	public static int fxDash, fxSmoke, fxSpark, fxPuff, fxRing, fxTear, fxDrop;

	public static Player musicPlayer;

	static int tickCount;
	static int loadStep;
	private static Random rng = new Random();

	public GameEngine() {
		setFullScreenMode(true);
		spriteCanvas = new SpriteCanvas();
		stageLoader = new StageLoader();
		catSprite = new CatSprite();
		beatGameScreen = new BeatGameScreen();
	}

	/**
	 * Loads the splash image before it returns, then starts the game thread.
	 */
	public void init() {
		try {
			splashImage = Image.createImage("/eabig_screenlogo.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		new Thread(this).start();
	}

	public static void pauseGame() {
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (isShown()) {
				paused = false;
				tickCount++;
				update();
				repaint();
				serviceRepaints();
			}
			long rest = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
		NovusMidlet.instance.exit();
	}

	private void update() {
		switch (gameState) {
		case STATE_LOADING:
			if (stageLoader.loadAssets(null, spriteCanvas, loadStep)) {
				hero = new Actor(keepyUpId);
				gameState = STATE_MENU;
			} else {
				loadStep++;
			}
			break;
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		switch (gameState) {
		case STATE_LOADING:
			drawProgress(g, loadStep);
			break;
		}
	}

	/**
	 * A progress bar for percent 0 to 100 across the lower part of the screen.
	 */
	static void drawProgress(Graphics g, int percent) {
		g.setColor(0xffffff);
		g.drawRect(40, 260, 160, 10);
		g.setColor(0x40c040);
		g.fillRect(42, 262, 157 * percent / 100, 7);
	}

	// ---- keys ----

	protected void keyPressed(int keyCode) {
		anyKeyPressed = true;
		setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		setKey(keyCode, false);
	}

	private void setKey(int keyCode, boolean down) {
		if (keyCode == LEFT_SOFT_KEY) {
			leftSoftPressed = down;
			return;
		}
		if (keyCode == RIGHT_SOFT_KEY) {
			rightSoftPressed = down;
			return;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case UP:
			upPressed = down;
			keyHitA |= down;
			break;
		case RIGHT:
			rightPressed = down;
			keyHitB |= down;
			break;
		case DOWN:
			downPressed = down;
			keyHitC |= down;
			break;
		case LEFT:
			leftPressed = down;
			keyHitD |= down;
			break;
		case FIRE:
			firePressed = down;
			break;
		}
	}

	/**
	 * The confirm (left) soft key; a press is consumed by the call that sees it.
	 */
	static boolean confirmPressed() {
		boolean pressed = leftSoftPressed;
		leftSoftPressed = false;
		return pressed;
	}

	/**
	 * Any key since the last call; the press is consumed.
	 */
	static boolean isStartPressed() {
		boolean pressed = anyKeyPressed;
		anyKeyPressed = false;
		return pressed;
	}

	static boolean isDialogDone() {
		return !dialog.open;
	}

	// ---- services ----

	/**
	 * A random number from 0 to n - 1; 0 when n is 0 or less.
	 */
	public static int random(int n) {
		return n > 0 ? rng.nextInt(n) : 0;
	}

	/**
	 * True when the move from (x0, y0) to (x1, y1) crosses a wall of the stage: a row of tileData
	 * that holds kind 1 and a segment x1, y1, x2, y2. On a hit the obstacle fields hold the hit
	 * point and the middle of the segment, and the collision fields its ends.
	 */
	public static boolean isBlocked(int x0, int y0, int x1, int y1) {
		for (int i = 0; i < tileData.length; i++) {
			int[] row = tileData[i];
			if (row[0] == 1 && spriteCanvas.moveWithCollision(x0, y0, x1, y1, row[1], row[2], row[3], row[4])) {
				obstacleX = spriteCanvas.intersection_x;
				obstacleY = spriteCanvas.intersection_y;
				obstacleCenterX = (row[1] + row[3]) >> 1;
				obstacleCenterY = (row[2] + row[4]) >> 1;
				collisionX1 = row[1];
				collisionY1 = row[2];
				collisionX2 = row[3];
				collisionY2 = row[4];
				return true;
			}
		}
		return false;
	}

	/**
	 * A short tone for sound id on a channel, when sound is on. Tones need no audio file, and no
	 * error reaches the caller where the device has no audio.
	 */
	public static void playSound(int id, int channel) {
		if (SplashCanvas.musicSelected) {
			try {
				Manager.playTone(60 + id % 36, 80 + channel * 20, 60);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * The same sound, with its pitch shifted by pitch and its volume changed by volume.
	 */
	public static void playSound(int id, int channel, int pitch, int volume) {
		if (SplashCanvas.musicSelected) {
			try {
				Manager.playTone(60 + id % 36 + pitch, 80 + channel * 20, Math.max(10, 60 + volume / 4));
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Sound id for something at a world point, heard only while the point is on screen.
	 */
	public static void playSoundAt(int x, int y, int id, boolean loud) {
		if (spriteCanvas.isOnScreen(x, y)) {
			playSound(id, loud ? 1 : 0);
		}
	}

	/**
	 * A click of n steps above the lowest note, for a kick or a trick.
	 */
	public static void playTone(int n) {
		playSound(n, 0);
	}

	public static void playMusic() {
		if (!SplashCanvas.musicSelected) {
			return;
		}
		try {
			if (musicPlayer == null) {
				musicPlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			}
			musicPlayer.start();
		} catch (Throwable e) {
			musicPlayer = null;
		}
	}

	public static void stopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * A puff of strength dust particles at a world point.
	 */
	public static void emitDust(int x, int y, int strength) {
		for (int i = 0; i < strength; i++) {
			spriteCanvas.effects.spawn(fxPuff, x - 4 + random(8), y - random(4), (2 - random(4)) << 14,
					-random(8) << 14, 8, 1);
		}
	}

	/**
	 * Drops the bonus slots earned in the level.
	 */
	public static void clearSlots() {
		lanes.speed = 0;
	}

	// ---- drawing helpers ----

	/**
	 * Draws frame of object sprite id at once, placed by a Graphics anchor.
	 */
	public static void drawSprite(Graphics g, int id, int x, int y, int anchor, int frame) {
		Sprite sprite = spriteCanvas.objectSprites[id];
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= sprite.getWidth() >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= sprite.getWidth();
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= sprite.getHeight() >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= sprite.getHeight();
		}
		sprite.setFrame(frame);
		sprite.setTransform(Sprite.TRANS_NONE);
		sprite.setPosition(x, y);
		sprite.paint(g);
	}

	/**
	 * The aim marker at a screen point: the reticule inside a ring of radius size * 2.
	 */
	public static void drawShot(Graphics g, int x, int y, int size) {
		g.setColor(0xffff00);
		g.drawArc(x - size * 2, y - size * 2, size * 4, size * 4, 0, 360);
		reticuleSprite.setFrame(0);
		reticuleSprite.setPosition(x - (reticuleSprite.getWidth() >> 1), y - (reticuleSprite.getHeight() >> 1));
		reticuleSprite.paint(g);
	}

	public static void drawLine(Graphics g, int x0, int y0, int x1, int y1) {
		g.setColor(0xffffff);
		g.drawLine(x0, y0, x1, y1);
	}

	/**
	 * The frame of a bar of w by h at (x, y).
	 */
	public static void drawMeter(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xffffff);
		g.drawRect(x, y, w, h);
	}

	/**
	 * value in digits digits of the number font, spacing px apart, from (x, y).
	 */
	public static void drawDigits(Graphics g, int x, int y, int digits, int spacing, int value) {
		drawNumber(g, numberFont, x, y, digits, spacing, value);
	}

	/**
	 * value in the timer font, at least minDigits digits with leading zeros, spacing px apart.
	 */
	public static void drawCounter(Graphics g, int x, int y, int digits, int spacing, int value, int minDigits) {
		drawNumber(g, timerFont, x, y, Math.max(digits, minDigits), spacing, value);
	}

	private static void drawNumber(Graphics g, Sprite font, int x, int y, int digits, int spacing, int value) {
		for (int i = digits - 1; i >= 0; i--) {
			font.setFrame(value % 10);
			font.setPosition(x + i * spacing, y);
			font.paint(g);
			value /= 10;
		}
	}

	/**
	 * The HUD of an event: the time left at the top left and the score at the top right.
	 */
	public static void drawHud(Graphics g, int timeLeft, int score, int extra) {
		drawNumber(g, timerFont, 4, 4, 2, 14, Math.max(0, timeLeft));
		drawNumber(g, scoreFont, 236 - 6 * 14, 4, 6, 14, Math.max(0, score));
	}

	/**
	 * The labels of the soft keys, by text id (-1 for none): confirm on the left, back on the right.
	 */
	public static void drawSoftKeys(Graphics g, int backTextId, int confirmTextId) {
		TextRender.setGraphics(g);
		TextRender.setStyle(TextRender.createStyle(0));
		if (confirmTextId >= 0) {
			TextRender.drawText(TextRender.loadText(confirmTextId, null), 2, 318, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (backTextId >= 0) {
			TextRender.drawText(TextRender.loadText(backTextId, null), 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * An event's intro message: text textId on the banner across the middle of the screen.
	 */
	public static void drawMessage(Graphics g, int textId) {
		g.setColor(0x1c3e6c);
		g.fillRect(0, 144, 240, 32);
		TextRender.setGraphics(g);
		TextRender.setStyle(TextRender.createStyle(0));
		TextRender.drawText(TextRender.loadText(textId, null), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * The "press a key" prompt, blinking, in the middle of the screen.
	 */
	public static void drawPressKey(Graphics g) {
		if ((tickCount & 8) == 0) {
			TextRender.setGraphics(g);
			TextRender.setStyle(TextRender.createStyle(0));
			TextRender.drawString("按任意键开始", 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Queues the level's crowd around an event onto the canvas, before it is rendered.
	 */
	public static void drawOverlay(Graphics g, SpriteCanvas canvas) {
		catSprite.drawSlots(canvas);
	}

	// ---- loading ----

	/**
	 * Registers the effect templates of group 6, the particles of the screens, as shapes of
	 * SpriteEngine: kind, start and end size, start and end colour, lifetime.
	 */
	static void loadGroup(int group) {
		SpriteEngine fx = spriteCanvas.effects;
		fxDash = fx.addShape(3, 2, 1, 1, 255, 255, 255, 120, 120, 255, 8);
		fxSmoke = fx.addShape(3, 0, 4, 10, 200, 200, 200, 90, 90, 90, 10);
		fxSpark = fx.addShape(3 | 4, 4, 5, 1, 255, 255, 120, 255, 80, 0, 10);
		fxPuff = fx.addShape(3, 0, 3, 8, 210, 190, 150, 120, 110, 90, 10);
		fxRing = fx.addShape(3, 1, 2, 6, 255, 255, 255, 150, 150, 150, 10);
		fxTear = fx.addShape(3 | 4, 0, 3, 1, 150, 200, 255, 60, 120, 255, 10);
		fxDrop = fx.addShape(3 | 4, 1, 2, 1, 200, 230, 255, 90, 150, 255, 10);
	}

	/**
	 * Creates the stage tables StageLoader fills on every stage load: the layout entries and the
	 * 64 rows of the .dat file.
	 */
	static void initLayout() {
		layoutData = new Layout();
		tileData = new int[64][5];
	}
}
