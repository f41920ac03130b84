import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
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

	// engine states (gameState); the menu keeps the state it pauses and restores it on resume
	static final int STATE_LOADING = 0;
	static final int STATE_MENU = 1;
	static final int STATE_LEVEL = 2;
	static final int STATE_STAGE_LOAD = 3;
	static final int STATE_RESULT = 4;
	static final int STATE_EVENT = 5;
	/** Text id of each event type's name (its menu item and intro message), by type 3 to 8. */
	static final int[] EVENT_TEXT_IDS = { 48, 47, 53, 50, 49, 51 };

	public static Image splashImage;
	public static boolean cheatsEnabled;
	public static boolean paused;
	public static boolean running = true;
	public static int gameState = STATE_LOADING;
	public static int screenState;
	public static int transitionTimer;
	public static boolean resumeGame;
	/** The player's code: five characters of 6 bits, packed by the menu's code entry; 0 for none. */
	public static int levelCode;
	static byte language;

	// key flags
	public static boolean upPressed, downPressed, leftPressed, rightPressed, firePressed;
	/** The star key asks to exit from the main menu; the pound key deletes a code character. */
	public static boolean exitPressed, clearPressed;
	static boolean leftSoftPressed, rightSoftPressed, anyKeyPressed;
	/** Lanes 0 to 3 of the beat game, set on a press of up, right, down and left. */
	public static boolean keyHitA, keyHitB, keyHitC, keyHitD;

	// the shared objects
	public static SpriteCanvas spriteCanvas;
	public static StageLoader stageLoader;
	public static CatSprite catSprite;
	public static BeatGameScreen beatGameScreen;
	public static SlideMenu textBank = new SlideMenu();
	public static MenuScreen menu;
	public static GameSettings settings = new GameSettings();
	public static Scoring modeSelector = new Scoring();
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
	public static boolean compactLayout;
	public static Font captionFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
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
	private static boolean assetsLoaded;
	private static Random rng = new Random();
	// the frame is drawn once a tick into this buffer, and paint shows it
	private Image frame = Image.createImage(240, 320);

	// the event being played
	static int stageCode, eventType;
	static Screen event;
	static int eventScore, eventMedal, resultTicks;

	public GameEngine() {
		setFullScreenMode(true);
		spriteCanvas = new SpriteCanvas();
		stageLoader = new StageLoader();
		catSprite = new CatSprite();
		beatGameScreen = new BeatGameScreen();
		menu = new MenuScreen();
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

	/**
	 * Opens the pause menu while a level or an event is played.
	 */
	public static void pauseGame() {
		if (gameState == STATE_LEVEL || gameState == STATE_EVENT) {
			menu.prepareStart();
		}
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (isShown()) {
				paused = false;
				tickCount++;
				update();
				draw(frame.getGraphics());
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
			if (!assetsLoaded) {
				if (stageLoader.loadAssets(null, spriteCanvas, loadStep)) {
					hero = new Actor(keepyUpId);
					loadOptions();
					assetsLoaded = true;
				} else {
					loadStep++;
				}
			} else if (menu.updateInit()) {
				gameState = STATE_MENU;
			}
			break;
		case STATE_MENU:
			menu.updateScreen();
			break;
		case STATE_STAGE_LOAD:
			if (stageLoader.advanceLoad()) {
				beginEvent();
			}
			break;
		case STATE_EVENT:
			if (backPressed()) {
				pauseGame();
			} else if (MenuScreen.quitRequested) {
				MenuScreen.quitRequested = MenuScreen.quitConfirmed = false;
				gameState = STATE_MENU;
			} else {
				event.reset();
			}
			break;
		case STATE_RESULT:
			if (++resultTicks > 20 && (confirmPressed() || firePressed)) {
				firePressed = false;
				gameState = STATE_MENU;
			}
			break;
		}
	}

	/**
	 * Draws the frame of the current state; an event's render also runs its per-frame rules, so
	 * it is called once a tick, and the event ends when it reports that it is over.
	 */
	private void draw(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		switch (gameState) {
		case STATE_LOADING:
			if (assetsLoaded) {
				menu.paintOverlay(g);
			} else {
				drawProgress(g, loadStep);
			}
			break;
		case STATE_MENU:
			menu.paintScreen(g, spriteCanvas);
			break;
		case STATE_STAGE_LOAD:
			drawProgress(g, StageLoader.loadStep * 100 / 21);
			break;
		case STATE_EVENT:
			event.render(g, spriteCanvas);
			if (event.isActive()) {
				finishEvent();
			}
			break;
		case STATE_RESULT:
			drawResult(g);
			break;
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// ---- events ----

	/**
	 * Loads the stage of stageCode for event type; the event starts when the load is done.
	 */
	static void startEvent(int code, int type) {
		stageCode = code;
		eventType = type;
		stageLoader.requestLoad(code / 4 - 1, code % 4);
		gameState = STATE_STAGE_LOAD;
	}

	/**
	 * The screen of an event type.
	 */
	static Screen eventScreen(int type) {
		switch (type) {
		case 4:
			return throwMiniGame;
		case 5:
			return beatGameScreen;
		}
		return null;
	}

	/**
	 * Takes the stage's world bounds from its rows, puts the player on the stand of the event
	 * (a row of kind 4: x, y, type, mode) and starts the round in the mode that stand plays.
	 */
	private static void beginEvent() {
		event = null;
		for (int i = 0; i < tileData.length; i++) {
			int[] row = tileData[i];
			if (row[0] == 2) {
				World.minX = row[1];
				World.minY = row[2];
				World.maxX = row[3];
				World.maxY = row[4];
			} else if (row[0] == 4 && row[3] == eventType && event == null) {
				event = eventScreen(eventType);
				CatSprite.originX = row[1];
				CatSprite.originY = row[2];
				event.handleInput(row[1], row[2], row[4]);
			}
		}
		gameState = event != null ? STATE_EVENT : STATE_MENU;
	}

	/**
	 * Takes the score of the finished event and counts the medal it gives.
	 */
	private static void finishEvent() {
		eventScore = event.getState();
		eventMedal = medalFor(eventScore);
		if (eventMedal == 0) {
			EffectManager.goldCount++;
		} else if (eventMedal == 1) {
			EffectManager.silverCount++;
		} else if (eventMedal == 2) {
			EffectManager.bronzeCount++;
		}
		resultTicks = 0;
		gameState = STATE_RESULT;
	}

	/**
	 * The medal of a score at the current difficulty: 0 gold, 1 silver, 2 bronze, 3 none. In
	 * altMode a round only passes (gold) or fails.
	 */
	static int medalFor(int score) {
		int[] limits = Scoring.thresholds[GameSettings.difficulty];
		if (Scoring.altMode) {
			return score >= limits[3] ? 0 : 3;
		}
		for (int medal = 0; medal < 3; medal++) {
			if (score >= limits[medal]) {
				return medal;
			}
		}
		return 3;
	}

	/**
	 * The result of an event: its name, the score and the trophy of the medal.
	 */
	private static void drawResult(Graphics g) {
		menu.paintBackground(g, false);
		drawMessage(g, EVENT_TEXT_IDS[eventType - 3]);
		drawNumber(g, scoreFont, 120 - 3 * 14, 190, 6, 14, eventScore);
		if (eventMedal < 3) {
			trophies.setFrame(eventMedal);
			trophies.setPosition(90, 100);
			trophies.paint(g);
		}
		drawSoftKeys(g, -1, 3);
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
		if (keyCode == KEY_STAR) {
			exitPressed = down;
			return;
		}
		if (keyCode == KEY_POUND) {
			clearPressed = down;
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
	 * The back (right) soft key; a press is consumed by the call that sees it.
	 */
	static boolean backPressed() {
		boolean pressed = rightSoftPressed;
		rightSoftPressed = false;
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
		if (MenuScreen.musicEnabled) {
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
		if (MenuScreen.musicEnabled) {
			try {
				Manager.playTone(60 + id % 36 + pitch, 80 + channel * 20, Math.max(10, 60 + volume / 4));
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * One of the three kick sounds, by variant 0 to 2.
	 */
	public static void playKickSound(int variant) {
		playSound(90 + variant, 2);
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
		if (!MenuScreen.musicEnabled) {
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

	public static void vibrate(int ms) {
		if (MenuScreen.vibrationEnabled) {
			Display.getDisplay(NovusMidlet.instance).vibrate(ms);
		}
	}

	// ---- options and save data, key -> long records in RMS ----

	private static RmsStore store() {
		return new RmsStore(NovusMidlet.instance.getAppProperty("APPID"));
	}

	static void setLanguage(byte chosen) {
		language = chosen;
	}

	/**
	 * Keeps the options: the language and vibration.
	 */
	static void saveOptions(byte chosenLanguage) {
		RmsStore rms = store();
		rms.writeLong("language", chosenLanguage);
		rms.writeLong("vibration", MenuScreen.vibrationEnabled ? 1 : 0);
	}

	private static void loadOptions() {
		MenuScreen.vibrationEnabled = store().readLong("vibration") != 0;
	}

	/**
	 * Reads the saved career: whether there is one, the worlds unlocked, the stages played, the
	 * player's code and the mode of play.
	 */
	static void loadSaveData() {
		RmsStore rms = store();
		GameSettings.hasSave = rms.readLong("save") == 1;
		long worlds = rms.readLong("worlds");
		for (int i = 1; i < 3; i++) {
			GameSettings.worldUnlocked[i] = worlds > 0 && (worlds & (1 << i)) != 0;
		}
		GameSettings.stageCount = (int) Math.max(0, rms.readLong("stages"));
		if (GameSettings.hasSave) {
			levelCode = (int) rms.readLong("code");
			modeSelector.choose((int) rms.readLong("mode"));
		}
		GameSettings.saveLoaded = true;
	}

	static void saveGame() {
		RmsStore rms = store();
		int worlds = 1;
		for (int i = 1; i < 3; i++) {
			worlds |= GameSettings.worldUnlocked[i] ? 1 << i : 0;
		}
		rms.writeLong("worlds", worlds);
		rms.writeLong("stages", GameSettings.stageCount);
		rms.writeLong("code", levelCode);
		rms.writeLong("mode", Scoring.altMode ? 1 : 0);
		rms.writeLong("save", 1);
		GameSettings.hasSave = true;
	}

	/**
	 * Starts the career afresh: the worlds after the first locked again and no stage played.
	 */
	static void resetProgress() {
		GameSettings.worldUnlocked[1] = GameSettings.worldUnlocked[2] = false;
		GameSettings.stageCount = 0;
		store().writeLong("save", 0);
	}

	/**
	 * The stage being played is left: it counts as not played.
	 */
	static void resetStage() {
		GameSettings.stageCount--;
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
	 * Text textId in the current style, placed by a Graphics anchor.
	 */
	public static void drawText(Graphics g, int textId, int x, int y, int anchor, int unused) {
		textBank.paintImage(g, textId, x, y, anchor);
	}

	/**
	 * A framed panel background of w by h at (x, y).
	 */
	public static void drawStripBackground(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x1c3e6c);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * A caption in font and colour over its shadow colour, placed by a Graphics anchor.
	 */
	public static void drawCaption(Graphics g, String text, Font font, int x, int y, int anchor, int colour, int shadow) {
		g.setFont(font);
		g.setColor(shadow);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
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
		// EnemyTank's effects

		// ThrowMiniGame's effects
		fxA = fx.addShape(1 | 2 | 4, 0, 4, 1, 255, 240, 140, 170, 130, 40, 10);
		fxB = fx.addShape(1 | 2 | 4, 1, 3, 1, 140, 255, 140, 40, 130, 40, 10);
		fxC = fx.addShape(1 | 2 | 4, 0, 5, 1, 255, 170, 60, 170, 60, 0, 10);
		fxD = fx.addShape(1 | 2 | 4, 1, 4, 2, 210, 210, 230, 90, 90, 110, 8);
		fxDefault = fx.addShape(1 | 2 | 4, 4, 6, 2, 255, 255, 255, 255, 210, 0, 10);
		spriteCanvas.loadObjectImage(throwBannerId, "wallbanner.png", 64, 60);
		spriteCanvas.loadObjectImageWithAnchor(throwArrowId, "servearrow.png", 16, 16, 8, 8);

		// JumpScene's effects

		// SlingshotLevel's effects

	}

	/**
	 * Creates the stage tables StageLoader fills on every stage load: the layout entries and the
	 * 64 rows of the .dat file.
	 */
	static void initLayout() {
		layoutData = new Layout();
		tileData = new int[64][5];
	}
	// ---- EnemyTank (event type 3) ----

	// ---- end of EnemyTank ----

	// ---- ThrowMiniGame (event type 4) ----
	static ThrowMiniGame throwMiniGame = new ThrowMiniGame();
	/**
	 * Length of a wall-ball round in its 1.2 s ticks (72 s): the re-layouts at ticks 15, 30 and 45
	 * of the hardest world split it into four equal parts.
	 */
	static final int throwTicks = 60;
	/** Object slots of the wall banners and of the arrow that shows where a missed ball comes back. */
	public static int throwBannerId = 120, throwArrowId = 121;
	/**
	 * Effect templates of the wall-ball bursts: fxA, fxB and fxC for hits on the 10, 25 and 50 point
	 * targets (also the dust of the crossing painter), fxD a broken marker, fxDefault other hits.
	 */
	public static int fxA, fxB, fxC, fxD, fxDefault;
	// ---- end of ThrowMiniGame ----

	// ---- JumpScene (event type 7) ----

	// ---- end of JumpScene ----

	// ---- SlingshotLevel (event type 8) ----

	// ---- end of SlingshotLevel ----
}
