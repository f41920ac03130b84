import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the beat game both by the midlet's key presses and by setting the screen's private fields
 * through reflection.
 */
public class BeatGameScreenTest {
	/** The key of each lane: its arrow is the art turned by transform 0, 5, 3 or 6. */
	static final int[] LANE_KEYS = { Midlet.UP, Midlet.RIGHT, Midlet.DOWN, Midlet.LEFT };

	@BeforeClass
	public static void reachTheMainMenu() {
		Midlet.toMainMenu();
	}

	@Test
	public void aRoundPlayedByKeysEndsWithItsScoreAndMedal() {
		final BeatGameScreen screen = GameEngine.beatGameScreen;
		int bronze = EffectManager.bronzeCount;
		Scoring.altMode = false;
		GameSettings.tutorialFlags[5] = 0;
		// Stage code 4 is world 0 and event 5; flag 0 makes the tutorial prompt appear, which sets
		// waiting.
		GameEngine.settings.startStage(4, 5);
		waitFor(new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.gameState == GameEngine.STATE_EVENT && screen.waiting;
			}
		});
		assertEquals("the stand plays a timed round", 1, get(screen, "difficultyFlags"));
		while (screen.waiting) {
			Midlet.press(Midlet.LEFT_SOFT);
		}
		// a press during the intro does not answer the prompt that follows it
		Midlet.press(Midlet.FIRE);
		waitForPhase(screen, 1);
		// Still phase 1 after 300 ms shows that the earlier fire press did not answer the prompt.
		Midlet.pause(300);
		assertEquals(1, get(screen, "phase"));
		Midlet.press(Midlet.FIRE);
		waitForPhase(screen, 3);
		// hits the notes until the score gives bronze, then lets the clock run out
		playUntil(screen, Scoring.thresholds[0][2]);
		waitFor(new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.gameState == GameEngine.STATE_RESULT;
			}
		});
		assertEquals(screen.getState(), GameEngine.eventScore);
		// World 0 limits: at least 500 for bronze, below 1000 for silver, so the medal is 2
		// (bronze).
		assertTrue(GameEngine.eventScore < Scoring.thresholds[0][1]);
		assertEquals(2, GameEngine.eventMedal);
		assertEquals(bronze + 1, EffectManager.bronzeCount);
		leaveResult();
		assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
	}

	@Test
	public void worldsTwoAndThreePlayFromTheirEventListsAndReturnToThem() {
		GameSettings.worldUnlocked[1] = GameSettings.worldUnlocked[2] = true;
		// Flag 2 means the tutorial was shown, so no prompt holds the round.
		GameSettings.tutorialFlags[5] = 2;
		final BeatGameScreen screen = GameEngine.beatGameScreen;
		Midlet.select(1);
		Midlet.press(Midlet.FIRE);
		Midlet.atScreen(2);
		Midlet.press(Midlet.FIRE);
		Midlet.press(Midlet.LEFT_SOFT);
		for (int world = 1; world < 3; world++) {
			Midlet.atScreen(13);
			Midlet.select(world);
			Midlet.press(Midlet.FIRE);
			Midlet.atScreen(14 + world);
			Midlet.select(4);
			Midlet.press(Midlet.FIRE);
			waitForPhase(screen, 1);
			assertEquals(world, GameSettings.difficulty);
			assertEquals(world + 2, screen.levelBase);
			Midlet.press(Midlet.FIRE);
			waitForPhase(screen, 3);
			// a note hit under the bobbing line, then the clock is run out: the round ends, shows its
			// result and goes back to the list
			playUntil(screen, 1);
			set(screen, "clockTicks", screen.clockLimit + 1);
			waitFor(new Midlet.Condition() {
				public boolean holds() {
					return GameEngine.gameState == GameEngine.STATE_RESULT;
				}
			});
			assertEquals(screen.score, GameEngine.eventScore);
			assertEquals(GameEngine.medalFor(screen.score), GameEngine.eventMedal);
			leaveResult();
			Midlet.atScreen(14 + world);
			Midlet.press(Midlet.RIGHT_SOFT);
		}
		Midlet.atScreen(13);
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.atScreen(0);
	}

	@Test
	public void aPressIsJudgedByItsLaneAndItsDistanceFromTheHitLine() {
		BeatGameScreen screen = round(1);
		// lane 0 is up, 1 right, 2 down, 3 left; at level 1 a perfect hit gives 32, a good one 21
		assertEquals(32, judge(screen, 0, 0, 0));
		assertEquals(32, judge(screen, 1, 1, 7));
		assertEquals(3, stateOfNote(screen));
		// Each perfect hit adds 17 progress.
		assertEquals(17 + 17, screen.progress);
		assertEquals(21, judge(screen, 2, 2, 10));
		assertEquals(4, stateOfNote(screen));
		// At 23 px a hit still scores 10 and leaves state 5; the good hit and this one add 4
		// progress between them.
		assertEquals(10, judge(screen, 3, 3, 23));
		assertEquals(5, stateOfNote(screen));
		assertEquals(17 + 17 + 4, screen.progress);
		// too far, or the wrong key, misses the note
		assertEquals(0, judge(screen, 0, 0, 28));
		assertEquals(6, stateOfNote(screen));
		// The wrong lane key misses even at zero distance.
		assertEquals(0, judge(screen, 1, 2, 0));
		assertEquals(6, stateOfNote(screen));
	}

	@Test
	public void fullProgressHoldsTheClockForABonusThenALevelExtendsIt() {
		BeatGameScreen timed = round(1);
		set(timed, "warmupCount", 0);
		timed.progress = 100;
		timed.reset();
		for (int i = 0; i < 40 && timed.level == 1; i++) {
			set(timed, "phaseStartTime", System.currentTimeMillis() - 2000);
			timed.reset();
		}
		assertEquals("no clock in the bonus", 0, timed.clockTicks);
		assertEquals(2, timed.level);
		assertEquals(0, timed.progress);
		// Timed round: 30 plus 4.
		assertEquals("bit 0 of the flags: 4 more", 34, timed.clockLimit);
		set(timed, "warmupCount", 0);
		set(timed, "phaseStartTime", System.currentTimeMillis() - 2000);
		timed.reset();
		assertEquals("the clock runs again", 1, timed.clockTicks);
		BeatGameScreen open = round(0);
		invoke(open, "advanceLevel");
		// Untimed round: 30 + 10 + 16 * 2 = 72 at level 2.
		assertEquals("else 10 + 16 * level more", 30 + 10 + 16 * 2, open.clockLimit);
	}

	/** A round of world 1 with these flags, started and brought to play, driven by the caller. */
	private static BeatGameScreen round(int flags) {
		GameSettings.difficulty = 0;
		GameSettings.tutorialFlags[5] = 2;
		BeatGameScreen screen = new BeatGameScreen();
		screen.handleInput(640, 640, flags);
		set(screen, "phase", 3);
		for (int[] note : (int[][]) Midlet.field(screen, "notes")) {
			// filler notes far below keep the slots from spawning
			note[0] = 1;
			note[3] = 5000;
		}
		return screen;
	}

	/**
	 * Puts note 0 in lane so that one update brings it distance px under the hit line, presses the
	 * lane key of keyLane and returns the points the update gives.
	 */
	private static int judge(BeatGameScreen screen, int lane, int keyLane, int distance) {
		int[] note = ((int[][]) Midlet.field(screen, "notes"))[0];
		note[0] = 2;
		note[1] = lane;
		// The hit line is 80 at zero offset; the update moves the note by note[5], leaving it
		// distance px away.
		note[3] = 80 + distance + note[5];
		GameEngine.keyHitUp = keyLane == 0;
		GameEngine.keyHitRight = keyLane == 1;
		GameEngine.keyHitDown = keyLane == 2;
		GameEngine.keyHitLeft = keyLane == 3;
		int before = screen.score;
		screen.reset();
		// The update must consume every key flag, or a stale flag would judge the next note.
		assertTrue(!GameEngine.keyHitUp && !GameEngine.keyHitRight && !GameEngine.keyHitDown && !GameEngine.keyHitLeft);
		return screen.score - before;
	}

	/** Presses each note's lane key as it comes up to the hit line until the score reaches score. */
	private static void playUntil(BeatGameScreen screen, int score) {
		int[][] notes = (int[][]) Midlet.field(screen, "notes");
		while (screen.score < score) {
			int line = 80 + get(screen, "levelOffsetY");
			for (int i = 0; i < notes.length; i++) {
				int above = notes[i][3] - line;
				// Each note is pressed inside a window 4 to 11 px ahead of the line; a press that
				// misses fails the assert below.
				if (notes[i][0] == 2 && above >= 4 && above < 12) {
					Midlet.press(LANE_KEYS[notes[i][1]]);
					assertTrue("the lane's key hits its note", notes[i][0] != 6);
				}
			}
			assertEquals("the round goes on", 3, get(screen, "phase"));
			Midlet.pause(5);
		}
	}

	private static int stateOfNote(BeatGameScreen screen) {
		return ((int[][]) Midlet.field(screen, "notes"))[0][0];
	}

	private static void waitForPhase(final BeatGameScreen screen, final int phase) {
		waitFor(new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.gameState == GameEngine.STATE_EVENT && get(screen, "phase") == phase;
			}
		});
	}

	/** Waits for as long as a round may last. */
	private static void waitFor(Midlet.Condition condition) {
		// Two minutes bound any single wait.
		long end = System.currentTimeMillis() + 120000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Midlet.pause(20);
		}
	}

	/** The result shows a second before fire leaves it. */
	private static void leaveResult() {
		Midlet.waitUntil("the result has shown", new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.resultTicks > 20;
			}
		});
		Midlet.press(Midlet.FIRE);
	}

	private static int get(Object owner, String name) {
		return ((Number) Midlet.field(owner, name)).intValue();
	}

	private static void set(Object owner, String name, long value) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			// setLong rejects an int field, so int fields are set with the value narrowed to int.
			if (f.getType() == long.class) {
				f.setLong(owner, value);
			} else {
				f.setInt(owner, (int) value);
			}
		} catch (Exception e) {
			// Reflection errors become test failures.
			throw new AssertionError(e);
		}
	}

	private static void invoke(Object owner, String name) {
		try {
			Method m = owner.getClass().getDeclaredMethod(name);
			m.setAccessible(true);
			m.invoke(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
