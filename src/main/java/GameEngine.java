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
	/**
	 * 20 ticks a second, so 20 ticks make the one-second waits of standTicks, resultTicks and the
	 * HUD's timer.
	 */
	static final int TICK_MS = 50;
	/**
	 * The handset's left and right soft key codes. These are not key constants of Canvas.
	 */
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
	public static Resources resources = new Resources();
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
	private static int keyTick;
	/** Lanes 0 to 3 of the beat game, set on a press of up, right, down and left. */
	public static boolean keyHitUp, keyHitRight, keyHitDown, keyHitLeft;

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
	private Graphics frameGraphics = frame.getGraphics();

	// the event being played, and the menu's event list it was chosen from: screen, title, cursor
	static int stageCode, eventType, eventList, eventTitle, eventCursor;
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
			// While the canvas is hidden nothing updates or draws; the loop only sleeps.
			if (isShown()) {
				paused = false;
				tickCount++;
				update();
				// The frame is built in the buffer first. serviceRepaints then makes paint show it
				// before the sleep.
				draw(frameGraphics);
				repaint();
				serviceRepaints();
			}
			// Sleeps out the rest of the 50 ms: a 30 ms tick sleeps 20. The sleep is at least 1 ms
			// even when a tick overran.
			long rest = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
		// Reached only after running is set false.
		NovusMidlet.instance.exit();
	}

	private void update() {
		switch (gameState) {
		case STATE_LOADING:
			if (!assetsLoaded) {
				// One load step per tick, so the progress bar can draw between steps. hero is made
				// only after the load because Actor reads the loaded image.
				if (stageLoader.loadAssets(null, spriteCanvas, loadStep)) {
					hero = new Actor(keepyUpId);
					loadOptions();
					loadSaveData();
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
			// screen 9 hands the career over to the engine; the menu comes back at the main menu
			if (menu.currentScreen == 9 && menu.needsRebuild) {
				menu.needsRebuild = false;
				menu.currentScreen = 10;
				startCareer();
			}
			break;
		case STATE_STAGE_LOAD:
			// advanceLoad does one step a tick. readStage must run before the start, because
			// standOf and beginEvent read the lanes it builds.
			if (stageLoader.advanceLoad()) {
				readStage();
				if (career) {
					enterLevel();
				} else if (eventType == 6) {
					startChallenge(standOf(eventType));
				} else {
					beginEvent(standOf(eventType));
				}
			}
			break;
		case STATE_LEVEL:
		case STATE_EVENT:
			// a level or an event; a single event, the level's challenge too, may be quit from its pause menu
			if (backPressed()) {
				pauseGame();
			} else if (MenuScreen.quitRequested) {
				MenuScreen.quitRequested = MenuScreen.quitConfirmed = false;
				leaveEvent();
			} else if (gameState == STATE_LEVEL) {
				updateLevel();
			} else {
				// Called once every tick while the event runs.
				event.reset();
			}
			break;
		case STATE_RESULT:
			// The result shows at least 20 ticks (one second) before a key leaves it. The fire
			// press is cleared so it does not reach the next screen.
			if (++resultTicks > 20 && (confirmPressed() || firePressed)) {
				firePressed = false;
				leaveEvent();
			}
			break;
		}
	}

	/**
	 * Draws the frame of the current state; an event's render also runs its per-frame rules, so
	 * it is called once a tick, and the event ends when it reports that it is over.
	 */
	private void draw(Graphics g) {
		// The clip is reset because a screen may have narrowed it, and the whole screen is cleared
		// before each frame.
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
			// Percent of the 21 load steps: step 7 gives 33.
			drawProgress(g, StageLoader.loadStep * 100 / 21);
			break;
		case STATE_LEVEL:
			drawLevel(g);
			break;
		case STATE_EVENT:
			event.render(g, spriteCanvas);
			// isActive is true once the event is over. finishEvent moves to STATE_RESULT, so it
			// runs once per event.
			if (event.isActive()) {
				finishEvent(event.getState());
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

	/**
	 * A progress bar for percent 0 to 100 across the lower part of the screen.
	 */
	static void drawProgress(Graphics g, int percent) {
		g.setColor(0xffffff);
		g.drawRect(40, 260, 160, 10);
		g.setColor(0x40c040);
		// 0 to 157 px inside the 160 px frame: 50 percent gives 78.
		g.fillRect(42, 262, 157 * percent / 100, 7);
	}

	// ---- events ----

	/**
	 * Loads the stage of stageCode for event type; the event starts when the load is done.
	 */
	static void startEvent(int code, int type) {
		career = false;
		// The menu's place is kept because a pause during the event may replace it, and leaveEvent
		// restores it.
		eventList = menu.currentScreen;
		eventTitle = menu.focusItem;
		eventCursor = menu.selectedIndex;
		eventType = type;
		loadStage(code);
	}

	static void loadStage(int code) {
		stageCode = code;
		// The code splits into world and stage in the world: code 9 gives requestLoad(1, 1), and
		// the career codes 4 to 12 give worlds 0 to 2.
		stageLoader.requestLoad(code / 4 - 1, code % 4);
		gameState = STATE_STAGE_LOAD;
	}

	/**
	 * The screen of an event type.
	 */
	static Screen eventScreen(int type) {
		// Only types 3, 4, 5, 7 and 8 have a screen. Any other gives null, which beginEvent would
		// call into.
		switch (type) {
		case 3:
			return enemyTank;
		case 4:
			return throwMiniGame;
		case 5:
			return beatGameScreen;
		case 7:
			return jumpScene;
		case 8:
			return slingshotScreen();
		}
		return null;
	}

	/**
	 * Takes the loaded stage's rows: the world bounds (kind 2), the player's start (kind 3), the
	 * event stands (kind 4: x, y, type, mode), which the level's hint points at as lane entries
	 * {x, y, mode, type}, and the crowd (kind 5: x, y, kind).
	 */
	private static void readStage() {
		// A first pass counts the stands so that entries is sized exactly.
		int stands = 0, crowd = 0;
		for (int i = 0; i < tileData.length; i++) {
			stands += tileData[i][0] == 4 ? 1 : 0;
		}
		lanes = new Lanes();
		lanes.entries = new int[stands][];
		catSprite.resetSlots();
		stands = 0;
		for (int i = 0; i < tileData.length; i++) {
			int[] row = tileData[i];
			if (row[0] == 2) {
				World.minX = row[1];
				World.minY = row[2];
				World.maxX = row[3];
				World.maxY = row[4];
			} else if (row[0] == 3) {
				CatSprite.originX = row[1];
				CatSprite.originY = row[2];
			} else if (row[0] == 4) {
				// The row is {4, x, y, type, mode} and is stored as {x, y, mode, type}.
				lanes.entries[stands++] = new int[] { row[1], row[2], row[4], row[3] };
			} else if (row[0] == 5 && crowd < 12) {
				catSprite.addSlot(crowd++, row[1], row[2], row[3]);
			}
		}
	}

	/**
	 * Index of the stand of event type on the loaded stage, -1 when it has none.
	 */
	static int standOf(int type) {
		// The first stand of the type wins.
		for (int i = 0; i < lanes.entries.length; i++) {
			if (lanes.entries[i][3] == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Puts the player on stand i and starts its event in the mode the stand plays; from the
	 * career the event runs its longer intro (EffectManager.slowMode).
	 */
	private static void beginEvent(int i) {
		// A stage without a stand of the type goes back to the menu.
		if (i < 0) {
			gameState = STATE_MENU;
			return;
		}
		int[] stand = lanes.entries[i];
		eventType = stand[3];
		EffectManager.slowMode = career;
		CatSprite.originX = stand[0];
		CatSprite.originY = stand[1];
		event = eventScreen(eventType);
		event.handleInput(stand[0], stand[1], stand[2]);
		gameState = STATE_EVENT;
	}

	/**
	 * Takes the score of the finished event and counts the medal it gives; in the career the
	 * medal is kept for the stage.
	 */
	private static void finishEvent(int score) {
		// Stops the challenge timer so updateLevel does not finish it again.
		challengeTicks = -1;
		eventScore = score;
		eventMedal = medalFor(eventScore);
		if (eventMedal == 0) {
			EffectManager.goldCount++;
		} else if (eventMedal == 1) {
			EffectManager.silverCount++;
		} else if (eventMedal == 2) {
			EffectManager.bronzeCount++;
		}
		if (career) {
			int[] medals = careerMedals[careerStage(stageCode)];
			// A lower number is the better medal, so the best is kept: a saved silver (1) stays
			// after a later bronze (2).
			medals[eventType] = Math.min(medals[eventType], eventMedal);
			// Counts every finished career event, whatever its medal.
			GameSettings.stageCount++;
			saveGame();
		}
		resultTicks = 0;
		gameState = STATE_RESULT;
	}

	/**
	 * After an event (or when it is quit): back to the level in the career, else to the menu's
	 * event list as it was when the event was chosen, which a pause in the event may have replaced.
	 */
	private static void leaveEvent() {
		if (career) {
			returnToLevel();
		} else {
			menu.currentScreen = eventList;
			menu.focusItem = eventTitle;
			menu.selectedIndex = eventCursor;
			gameState = STATE_MENU;
		}
	}

	/**
	 * The medal of a score at the current difficulty: 0 gold, 1 silver, 2 bronze, 3 none. In
	 * altMode a round only passes (gold) or fails.
	 */
	static int medalFor(int score) {
		int[] limits = Scoring.thresholds[GameSettings.difficulty];
		if (Scoring.altMode) {
			// In altMode only limits[3] counts.
			return score >= limits[3] ? 0 : 3;
		}
		// Checked from gold down; the first limit reached gives the medal.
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
		// Six digits 14 px apart, starting at 78 and ending at 162, centred on 120.
		drawNumber(g, scoreFont, 120 - 3 * 14, 190, 6, 14, eventScore);
		if (eventMedal < 3) {
			trophies.setFrame(eventMedal);
			trophies.setPosition(90, 100);
			trophies.paint(g);
		}
		drawSoftKeys(g, -1, 3);
	}

	// ---- the career: the free-roam level of each stage, from which its events are played ----

	/**
	 * The career goes through these stages in turn; each is the free-roam map of its stage code,
	 * and its world (zone) unlocks when the stage before it is done.
	 */
	static final int[] CAREER_STAGES = { 4, 5, 8, 9, 10, 12 };
	static boolean career;
	/** Medal per career stage and event type: 0 gold, 1 silver, 2 bronze, 3 none. */
	static int[][] careerMedals = new int[CAREER_STAGES.length][9];
	static {
		for (int i = 0; i < careerMedals.length; i++) {
			for (int t = 0; t < 9; t++) {
				careerMedals[i][t] = 3;
			}
		}
	}
	/** Ticks left of the level's own challenge (event type 6), -1 while none runs. */
	static int challengeTicks = -1;
	private static int standTicks;

	static int careerStage(int code) {
		int i = 0;
		// code must be one of CAREER_STAGES. Any other code runs past the end and throws
		// ArrayIndexOutOfBoundsException.
		while (CAREER_STAGES[i] != code) {
			i++;
		}
		return i;
	}

	/**
	 * Starts the career as the menu set it up (GameSettings.careerStart): 0 continues at the
	 * saved stage, 1 starts a new one at the first stage, 4, 8 or 12 restarts at a world's first
	 * stage.
	 */
	static void startCareer() {
		career = true;
		int start = GameSettings.careerStart;
		if (start == 1) {
			resetProgress();
			start = CAREER_STAGES[0];
			saveStage(start);
			saveGame();
		} else if (start == 0) {
			// The saved stage code that saveStage wrote.
			start = (int) store().readLong("stage");
		} else {
			saveStage(start);
		}
		loadStage(start);
	}

	/**
	 * Sets the loaded stage up as the free-roam level: the player at its start, the level's
	 * shooting spots and rewards afresh, the medals of its events on their markers, the hint on
	 * one of its stands.
	 */
	private static void enterLevel() {
		// Codes 4 and 5 give difficulty 0, 8 to 10 give 1, and 12 gives 2.
		GameSettings.difficulty = stageCode / 4 - 1;
		// A fresh Animator clears the claimed rewards. The medals are copied in below.
		animator = new Animator();
		int[] medals = careerMedals[careerStage(stageCode)];
		for (int t = 0; t < 9; t++) {
			animator.medals[t] = medals[t];
		}
		CatSprite.pendingMode = 0;
		CatSprite.movable = true;
		catSprite.arcIndex = 0;
		catSprite.resetStageOne();
		catSprite.resetStageTwo();
		catSprite.startRun(0);
		catSprite.findTarget();
		challengeTicks = -1;
		gameState = STATE_LEVEL;
	}

	/**
	 * Back on the level after one of its events: its medal shows on its stand and the player
	 * steps off the stand; when every event of the stage has a medal, the career moves on to the
	 * next stage, and a stage of a new world unlocks that world; after the last stage the career
	 * is complete, which earns the upload's bonus.
	 */
	private static void returnToLevel() {
		int[] medals = careerMedals[careerStage(stageCode)];
		animator.medals[eventType] = medals[eventType];
		boolean done = true;
		for (int i = 0; i < lanes.entries.length; i++) {
			// The stage is done when every stand's type has a medal below 3. A stage with no
			// stands counts as done.
			done &= medals[lanes.entries[i][3]] < 3;
		}
		if (done) {
			int next = careerStage(stageCode) + 1;
			// After the last stage the career ends at menu screen 10 with the bonus earned.
			if (next == CAREER_STAGES.length) {
				EffectManager.bonusEarned = true;
				career = false;
				menu.currentScreen = 10;
				gameState = STATE_MENU;
				return;
			}
			// Unlocked before saveGame so that the save holds it: next stage 8 unlocks world 1.
			GameSettings.worldUnlocked[CAREER_STAGES[next] / 4 - 1] = true;
			saveStage(CAREER_STAGES[next]);
			saveGame();
			loadStage(CAREER_STAGES[next]);
			return;
		}
		// Moves the player 48 px off the stand, past the 24 px the stand check allows, so the
		// event does not start again.
		CatSprite.originY += 48;
		CatSprite.pendingMode = 0;
		CatSprite.movable = true;
		catSprite.startRun(0);
		gameState = STATE_LEVEL;
	}

	/**
	 * A tick of the level, in CatSprite's order: the player, its two shooting spots, the crowd,
	 * the camera, the hint's target. Standing still (idle or in the idle animation) on an event's
	 * stand for a second starts it.
	 */
	private static void updateLevel() {
		catSprite.updateCat();
		catSprite.updateStageOne();
		catSprite.updateStageTwo();
		catSprite.updateSlots();
		catSprite.updateCamera();
		catSprite.findTarget();
		target.update();
		if (challengeTicks >= 0) {
			// Rewards 0 and 5 are the two shooting spots.
			boolean bothHit = animator.isClaimed(0) && animator.isClaimed(5);
			// The timer counts down only while both are not hit; it ends the challenge at 0.
			if (bothHit || --challengeTicks <= 0) {
				finishEvent(challengeScore());
			}
			return;
		}
		int near = lanes.findNearest(CatSprite.originX, CatSprite.originY);
		// On a stand means within 32 px across and 24 px down of it.
		if (near >= 0 && Math.abs(CatSprite.originX - lanes.entries[near][0]) < 32
				&& Math.abs(CatSprite.originY - lanes.entries[near][1]) < 24
				&& (CatSprite.mode == 0 || CatSprite.mode == 2) && CatSprite.movable && catSprite.state == 0) {
			// More than 20 ticks, about one second.
			if (++standTicks > 20) {
				standTicks = 0;
				if (lanes.entries[near][3] == 6) {
					startChallenge(near);
				} else {
					beginEvent(near);
				}
			}
		} else {
			standTicks = 0;
		}
	}

	/**
	 * The level's own challenge, event type 6: from its stand, hit both shooting spots within
	 * the stage's time limit.
	 */
	private static void startChallenge(int i) {
		if (i < 0) {
			gameState = STATE_MENU;
			return;
		}
		eventType = 6;
		// Started from the menu, the level is set up at the stand first. In the career the player
		// is already on it.
		if (!career) {
			CatSprite.originX = lanes.entries[i][0];
			CatSprite.originY = lanes.entries[i][1];
			enterLevel();
		}
		// The medals are carried into the fresh Animator so the markers keep showing; only the
		// claims are cleared.
		int[] medals = animator.medals;
		animator = new Animator();
		animator.medals = medals;
		challengeTicks = timeLimit;
		gameState = STATE_LEVEL;
	}

	/**
	 * 1000 for each shooting spot hit, and with both hit up to 1000 more for the time left.
	 */
	static int challengeScore() {
		int hits = (animator.isClaimed(0) ? 1 : 0) + (animator.isClaimed(5) ? 1 : 0);
		// The time bonus scales with the ticks left: 150 of 600 gives 250, for 2250 in all.
		// timeLimit must not be 0.
		return hits * 1000 + (hits == 2 ? 1000 * Math.max(0, challengeTicks) / timeLimit : 0);
	}

	/**
	 * The level's frame: the player, the crowd, the shooting spots, the hint and the stands
	 * queued on the canvas and rendered, then the screen overlays and the player's code.
	 */
	private static void drawLevel(Graphics g) {
		spriteCanvas.setGraphics(g);
		catSprite.paintCat(g, spriteCanvas);
		catSprite.drawSlots(spriteCanvas);
		catSprite.paintStageOne(spriteCanvas);
		catSprite.drawStageTwo(spriteCanvas);
		catSprite.drawHint(spriteCanvas);
		// The stand markers are queued before render, so they are sorted with the rest.
		for (int i = 0; i < lanes.entries.length; i++) {
			spriteCanvas.addObjectSimple(mapIconId, animator.frameOf(lanes.entries[i][3]), 0, lanes.entries[i][0],
					lanes.entries[i][1], 12, 12);
		}
		spriteCanvas.render();
		catSprite.drawHintOverlay(g);
		catSprite.drawStageOneShot(g);
		catSprite.paintStageTwo(g);
		lanes.paint(g);
		TextRender.setStyle(TextRender.createStyle(0));
		textBank.paintCode(g, levelCode, 4, 300, Graphics.LEFT | Graphics.TOP, 0);
		if (challengeTicks >= 0) {
			// Ticks divided by 20 give seconds.
			drawHud(g, challengeTicks / 20, challengeScore(), -1);
		}
	}

	// ---- keys ----

	protected void keyPressed(int keyCode) {
		anyKeyPressed = true;
		// The tick of the last press, for isStartPressed.
		keyTick = tickCount;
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
		// getGameAction throws IllegalArgumentException on an invalid code. action then stays 0,
		// which matches no case.
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case UP:
			upPressed = down;
			// Set on a press and left set on release; only the beat game's reader clears it.
			keyHitUp |= down;
			break;
		case RIGHT:
			rightPressed = down;
			keyHitRight |= down;
			break;
		case DOWN:
			downPressed = down;
			keyHitDown |= down;
			break;
		case LEFT:
			leftPressed = down;
			keyHitLeft |= down;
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
	 * A key pressed in this tick or the one before; the press is consumed, and an older one does
	 * not count.
	 */
	static boolean isStartPressed() {
		// A press counts only if it came this tick or the one before.
		boolean pressed = anyKeyPressed && keyTick >= tickCount - 1;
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
		// Random.nextInt throws for n of 0 or less, hence the guard.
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
			// The first crossing row in table order is reported, which need not be the nearest
			// wall.
			if (row[0] == 1 && spriteCanvas.crossesWall(x0, y0, x1, y1, row[1], row[2], row[3], row[4])) {
				obstacleX = spriteCanvas.intersection_x;
				obstacleY = spriteCanvas.intersection_y;
				obstacleCenterX = (row[1] + row[3]) >> 1;
				obstacleCenterY = (row[2] + row[4]) >> 1;
				setCollision(row[1], row[2], row[3], row[4]);
				return true;
			}
		}
		return false;
	}

	/**
	 * The ends of the segment a move has hit.
	 */
	static void setCollision(int x1, int y1, int x2, int y2) {
		collisionX1 = x1;
		collisionY1 = y1;
		collisionX2 = x2;
		collisionY2 = y2;
	}

	/**
	 * A short tone for sound id on a channel, when sound is on. Tones need no audio file, and no
	 * error reaches the caller where the device has no audio.
	 */
	public static void playSound(int id, int channel) {
		playSound(id, channel, 0, 0);
	}

	/**
	 * The same sound, with its pitch shifted by pitch and its volume changed by volume.
	 */
	public static void playSound(int id, int channel, int pitch, int volume) {
		if (MenuScreen.musicEnabled) {
			try {
				// Manager.playTone(note, ms, volume): id 90 on channel 2 plays note 78 for 120 ms
				// at volume 60. The volume never drops below 10.
				Manager.playTone(60 + id % 36 + pitch, 80 + channel * 20, Math.max(10, 60 + volume / 4));
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * One of the three kick sounds, by variant 0 to 2.
	 */
	public static void playKickSound(int variant) {
		// Ids 90 to 92 on channel 2, the longest tone.
		playSound(90 + variant, 2);
	}

	/**
	 * Sound id for something at a world point, heard only while the point is on screen.
	 */
	public static void playSoundAt(int x, int y, int id, boolean loud) {
		if (spriteCanvas.isOnScreen(x, y)) {
			// A loud sound uses channel 1, a 100 ms tone instead of 80 ms.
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
				// On a failure the player is dropped, so the next call tries again.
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
	 * Reads the saved career: whether there is one, the worlds unlocked, the events played, the
	 * player's code, the mode of play and the medals of each stage's events (2 bits a type).
	 */
	static void loadSaveData() {
		RmsStore rms = store();
		GameSettings.hasSave = rms.readLong("save") == 1;
		long worlds = rms.readLong("worlds");
		// Bit i is world i. saveGame always sets bit 0, so any stored value is above 0.
		for (int i = 1; i < 3; i++) {
			GameSettings.worldUnlocked[i] = worlds > 0 && (worlds & (1 << i)) != 0;
		}
		// Clamped so that a negative read gives 0.
		GameSettings.stageCount = (int) Math.max(0, rms.readLong("stages"));
		if (GameSettings.hasSave) {
			levelCode = (int) rms.readLong("code");
			modeSelector.choose((int) rms.readLong("mode"));
			for (int i = 0; i < careerMedals.length; i++) {
				long packed = rms.readLong("medals" + i);
				for (int t = 0; t < 9; t++) {
					// Two bits per type, nine types in 18 bits. No medal in every type packs to
					// 0x3FFFF.
					careerMedals[i][t] = (int) (packed >> (2 * t)) & 3;
				}
			}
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
		for (int i = 0; i < careerMedals.length; i++) {
			long packed = 0;
			for (int t = 0; t < 9; t++) {
				packed |= (long) careerMedals[i][t] << (2 * t);
			}
			rms.writeLong("medals" + i, packed);
		}
		// "save" is written last, after the rest of the record.
		rms.writeLong("save", 1);
		GameSettings.hasSave = true;
	}

	/**
	 * The career stage the player is on.
	 */
	static void saveStage(int code) {
		store().writeLong("stage", code);
	}

	/**
	 * Starts the career afresh: the worlds after the first locked again, no event played, no
	 * medal won.
	 */
	static void resetProgress() {
		GameSettings.worldUnlocked[1] = GameSettings.worldUnlocked[2] = false;
		GameSettings.stageCount = 0;
		for (int i = 0; i < careerMedals.length; i++) {
			for (int t = 0; t < 9; t++) {
				careerMedals[i][t] = 3;
			}
		}
		// Only the save flag is cleared in the store. The stored medals and worlds stay until the
		// next saveGame.
		store().writeLong("save", 0);
	}

	/**
	 * The stage being left starts again: its events lose their medals.
	 */
	static void resetStage() {
		int[] medals = careerMedals[careerStage(stageCode)];
		for (int t = 0; t < 9; t++) {
			medals[t] = 3;
		}
	}

	/**
	 * A puff of strength dust particles at a world point.
	 */
	public static void emitDust(int x, int y, int strength) {
		for (int i = 0; i < strength; i++) {
			// x jitter from -4 to 3 and y from 0 to 3 upward. The speeds are -1 to 2 across and 0
			// to -7 up, shifted left 14 bits.
			spriteCanvas.effects.spawn(fxPuff, x - 4 + random(8), y - random(4), (2 - random(4)) << 14,
					-random(8) << 14, 8, 1);
		}
	}

	/**
	 * Drops the bonus slots earned in the level.
	 */
	public static void clearSlots() {
		lanes.bonusSlots = 0;
	}

	// ---- drawing helpers ----

	/**
	 * Draws frame of object sprite id at once, placed by a Graphics anchor.
	 */
	public static void drawSprite(Graphics g, int id, int x, int y, int anchor, int frame) {
		Sprite sprite = spriteCanvas.objectSprites[id];
		// Sprite.setPosition places the top left, so the anchor is applied here: a 32 px wide
		// sprite with HCENTER moves 16 left.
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
		// Clears any mirror left on the shared sprite.
		sprite.setTransform(Sprite.TRANS_NONE);
		sprite.setPosition(x, y);
		sprite.paint(g);
	}

	/**
	 * The aim marker at a screen point: the reticule inside a ring of radius size * 2.
	 */
	public static void drawShot(Graphics g, int x, int y, int size) {
		g.setColor(0xffff00);
		// The box is 4 * size wide, so the radius is 2 * size.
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
		// Drawn from the last digit back, with leading zeros: 42 in 4 digits shows 0042. Higher
		// digits beyond digits are dropped. value must be 0 or more, or % gives a negative frame.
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
		// Six digits from 152 to 222, so the last digit ends near 236.
		drawNumber(g, scoreFont, 236 - 6 * 14, 4, 6, 14, Math.max(0, score));
	}

	/**
	 * Text textId in the current style, placed by a Graphics anchor.
	 */
	public static void drawText(Graphics g, int textId, int x, int y, int anchor, int unused) {
		textBank.paintText(g, textId, x, y, anchor);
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
		// On for 8 ticks, off for 8: 0.4 s each.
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
	 * Loads group 6, the screens' own resources: their effect templates, as shapes of SpriteEngine
	 * (flags, kind, start and end size, start and end colour, lifetime), and the few sprites that
	 * StageLoader has no file for.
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
		// ThrowMiniGame's effects and sprites
		fxA = fx.addShape(1 | 2 | 4, 0, 4, 1, 255, 240, 140, 170, 130, 40, 10);
		fxB = fx.addShape(1 | 2 | 4, 1, 3, 1, 140, 255, 140, 40, 130, 40, 10);
		fxC = fx.addShape(1 | 2 | 4, 0, 5, 1, 255, 170, 60, 170, 60, 0, 10);
		fxD = fx.addShape(1 | 2 | 4, 1, 4, 2, 210, 210, 230, 90, 90, 110, 8);
		fxDefault = fx.addShape(1 | 2 | 4, 4, 6, 2, 255, 255, 255, 255, 210, 0, 10);
		spriteCanvas.loadObjectImage(throwBannerId, "wallbanner.png", 64, 60);
		spriteCanvas.loadObjectImageWithAnchor(throwArrowId, "servearrow.png", 16, 16, 8, 8);

		// JumpScene's effects and sprite
		fxSnowA = fx.addShape(3 | 4, 1, 2, 1, 255, 255, 255, 200, 210, 230, 10);
		fxSnowB = fx.addShape(3 | 4, 0, 3, 1, 235, 240, 255, 170, 180, 210, 10);
		fxSprayA = fx.addShape(3, 0, 2, 6, 220, 200, 160, 140, 125, 100, 10);
		fxSprayB = fx.addShape(3, 1, 1, 4, 240, 230, 200, 160, 150, 130, 10);
		flashId = spriteCanvas.loadObjectImage(130, "jump_flash.png", 32, 32);

		// SlingshotLevel's effects and sprites
		fxDebris = fx.addShape(3 | 4, 1, 4, 1, 170, 140, 100, 90, 70, 50, 8);
		spriteCanvas.loadObjectImage(bonusSlowId, "sling_bonusbar_slow.png", 64, 16);
		spriteCanvas.loadObjectImage(bonusFastId, "sling_bonusbar_fast.png", 64, 16);
	}

	/**
	 * Creates the stage tables StageLoader fills on every stage load: the layout entries and the
	 * 64 rows of the .dat file.
	 */
	static void initLayout() {
		layoutData = new Layout();
		// 64 rows of kind and four values.
		tileData = new int[64][5];
	}
	// ---- EnemyTank (event type 3) ----

	/**
	 * The target range. Its constructor builds SpriteCanvas's sine table, so it is made here, once,
	 * before anything uses sin, cos or atan2.
	 */
	static EnemyTank enemyTank = new EnemyTank();
	/** Sprite of the target range's moving lower targets, set at the setup of each round. */
	public static int bonusImage;
	private static int gaugeLevel, gaugeStep;

	/**
	 * Feedback when the kicked ball bounces off the side of a target: a knock and a short buzz.
	 */
	public static void onPlayerHit() {
		playSound(70, 0);
		vibrate(100);
	}

	/**
	 * The power gauge of a kick, beside the player's world point (x, y), drawn on g after the frame.
	 * It starts empty on restart, runs up and down between 0 and 100 while running and holds its
	 * level otherwise; it returns the level in percent.
	 */
	public static int drawPowerGauge(Graphics g, int x, int y, boolean running, boolean restart) {
		if (restart) {
			gaugeLevel = 0;
			// Steps of 5 take 20 ticks, one second, from 0 to 100. The step flips on reaching
			// either end.
			gaugeStep = 5;
		} else if (running) {
			gaugeLevel += gaugeStep;
			if (gaugeLevel >= 100 || gaugeLevel <= 0) {
				gaugeStep = -gaugeStep;
			}
		}
		// World point to screen point, placed 18 px right of and 50 px above the player.
		int sx = x - spriteCanvas.viewLeft + 18, sy = y - spriteCanvas.viewTop - 50;
		g.setColor(0xffffff);
		g.drawRect(sx, sy, 7, 41);
		// Red above 80 percent.
		g.setColor(gaugeLevel > 80 ? 0xff4020 : 0x40e040);
		// Grows up from the bottom, 0 to 40 px: level 50 fills 20 px from sy + 21.
		g.fillRect(sx + 1, sy + 41 - gaugeLevel * 40 / 100, 6, gaugeLevel * 40 / 100);
		return gaugeLevel;
	}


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

	// ---- JumpScene (event type 7) ----

	/** The gate-run event, created once; each round starts afresh in handleInput. */
	static JumpScene jumpScene = new JumpScene();
	/** Effect templates of the gate run: snow flakes thrown up by the ball and the gates, and the spray of braking. */
	public static int fxSnowA, fxSnowB, fxSprayA, fxSprayB;
	/** The flash shown in the middle of the screen while the bonus star flies (object slot 130). */
	public static int flashId;


	// ---- SlingshotLevel (event type 8) ----
	/** The kick-at-targets event; its totalScore carries over its rounds. */
	static SlingshotLevel slingshotLevel = new SlingshotLevel();
	/** The bar that crosses SlingshotLevel's sky, slow on difficulty 0 and fast on 1 (placeholders). */
	public static int bonusSlowId = 140, bonusFastId = 141;
	/** Effect template of the debris a struck target or shield sheds: falling squares. */
	public static int fxDebris;
	/**
	 * Strength of a kick against a shielded target: under 3 takes one point of its shield, under 8
	 * two, more breaks it. Nothing sets it, so a shield loses one point a hit.
	 */
	public static int kickPower;

	/**
	 * SlingshotLevel for the stage being started: Session.level is the stage code, which picks
	 * its target areas.
	 */
	static Screen slingshotScreen() {
		// Set on every start, so the target areas follow the current stageCode.
		Session.level = stageCode;
		return slingshotLevel;
	}

	/**
	 * True when the move from (x0, y0) to (x1, y1) crosses the edge of the view drawn margin px
	 * inside it: the bounds of SlingshotLevel's mode 2, whose scene scrolls past the stage's
	 * walls. On a hit the collision fields hold that edge, as isBlocked sets them for a wall.
	 */
	static boolean hitsBoundary(int x0, int y0, int x1, int y1, int margin) {
		int left = spriteCanvas.viewLeft + margin, top = spriteCanvas.viewTop + margin;
		// The view is 240 by 320.
		int right = spriteCanvas.viewLeft + 240 - margin, bottom = spriteCanvas.viewTop + 320 - margin;
		// Edges go clockwise from the top; the first one crossed in this order is reported.
		int[][] edges = { { left, top, right, top }, { right, top, right, bottom }, { right, bottom, left, bottom },
				{ left, bottom, left, top } };
		for (int i = 0; i < edges.length; i++) {
			int[] e = edges[i];
			if (spriteCanvas.intersectSegments(x0, y0, x1, y1, e[0], e[1], e[2], e[3])) {
				setCollision(e[0], e[1], e[2], e[3]);
				return true;
			}
		}
		return false;
	}

	/**
	 * Queues SlingshotLevel's aim marker, the small ground reticule, centred on world (x, y).
	 */
	static void drawAimMarker(SpriteCanvas canvas, int x, int y, int frame, int layer) {
		Sprite marker = canvas.objectSprites[isoReticuleId];
		// Anchored at half the sprite's size, so the marker is centred on the point.
		canvas.addObjectSimple(isoReticuleId, frame, layer, x, y, marker.getWidth() >> 1, marker.getHeight() >> 1);
	}
}
