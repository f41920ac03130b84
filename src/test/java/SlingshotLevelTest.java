import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class SlingshotLevelTest {
	/**
	 * Read when the class loads, not in reachTheMenu.
	 */
	static SlingshotLevel level = GameEngine.slingshotLevel;

	@BeforeClass
	public static void reachTheMenu() {
		Midlet.toMainMenu();
		// the target sprites of a zone come with its first stage
		GameEngine.stageLoader.requestLoad(0, 1);
		// Unbounded: this hangs if the load never finishes.
		while (!GameEngine.stageLoader.advanceLoad()) {
		}
	}

	@Test
	public void aRoundOfWorldOnePlayedByKeysEndsWithItsScoreAndMedal() {
		GameSettings.tutorialFlags[1] = 0;
		start(5);
		assertEquals(5, Session.level);
		assertEquals(272, level.centerX);
		// the hint shows until it has been seen: confirm closes it
		assertTrue(level.showingHint);
		Midlet.press(Midlet.LEFT_SOFT);
		assertTrue(!level.showingHint);
		int hits = kickUntil(3);
		waitForResult();
		// world 1 has plain targets only: each hit on the active one is worth 203
		assertEquals(203 * hits, GameEngine.eventScore);
		assertEquals(GameEngine.medalFor(GameEngine.eventScore), GameEngine.eventMedal);
		assertEquals(2, GameEngine.eventMedal);
		assertEquals(1, EffectManager.bronzeCount);
		backToTheMenu();
	}

	@Test
	public void worldsTwoAndThreePlayOnTheirStagesWithTheirTargetAreas() {
		// Columns: stage code, layout index, centre x, centre y and points per hit.
		int[][] stages = { { 10, 3, 320, 900, 223 }, { 12, 4, 1230, 440, 347 } };
		for (int i = 0; i < stages.length; i++) {
			int[] stage = stages[i];
			start(stage[0]);
			assertEquals(stage[0], Session.level);
			assertEquals(stage[2], level.centerX);
			assertEquals(stage[3], level.centerY);
			for (int t = 0; t < 4; t++) {
				int[] area = level.levelLayouts[stage[1]][t];
				// Target positions are 8.8 fixed point; each must lie in its layout area.
				int x = level.birds[t][2] >> 8, y = level.birds[t][3] >> 8;
				assertTrue(x >= area[0] && x < area[0] + area[2] && y >= area[1] && y < area[1] + area[3]);
			}
			if (stage[0] == 12) {
				assertTrue(level.currentLayout == level.layoutHard);
			}
			if (level.showingHint) {
				Midlet.press(Midlet.LEFT_SOFT);
			}
			int hits = kickUntil(2);
			assertTrue(hits == 2);
			// the round is cut short here, with the ball at the foot
			level.roundLimit = level.roundTicks;
			waitForResult();
			// Only whole hits score here, so the total is a multiple of the world's step.
			assertTrue(GameEngine.eventScore >= 2 * stage[4] && GameEngine.eventScore % stage[4] == 0);
			assertEquals(GameEngine.medalFor(GameEngine.eventScore), GameEngine.eventMedal);
			backToTheMenu();
		}
	}

	@Test
	public void onlyAHitOnTheActiveTargetScoresAndItsPointsFollowTheWorld() {
		int[] steps = { 203, 223, 347 };
		for (int world = 0; world < 3; world++) {
			SlingshotLevel s = round(world);
			// Any index other than the active one will do; the next one modulo 4 is used.
			int active = s.activeIndex, other = (active + 1) % 4;
			kickThrough(s, other);
			assertEquals(0, s.score);
			assertEquals(0, s.birds[other][1]);
			kickThrough(s, active);
			assertEquals(steps[world], s.score);
			// Column 1 turns 3 after a hit and stays 0 on the other target.
			assertEquals(3, s.birds[active][1]);
		}
		// a moving target is worth four steps more
		SlingshotLevel s = round(0);
		s.birds[s.activeIndex][0] = 1;
		kickThrough(s, s.activeIndex);
		assertEquals(5 * 203, s.score);
	}

	@Test
	public void aShieldBreaksOnTheThirdKickForOneStepThenTheTargetScoresAsUsual() {
		SlingshotLevel s = round(0);
		int active = s.activeIndex;
		s.birds[active][0] = 2;
		for (int kick = 1; kick <= 2; kick++) {
			kickThrough(s, active);
			// Column 11 counts down the shield, 1 after the first kick and 0 after the second.
			assertEquals(2 - kick, s.birds[active][11]);
			assertEquals(0, s.score);
		}
		kickThrough(s, active);
		assertEquals(0, s.birds[active][0]);
		assertEquals(203, s.score);
		// The broken shield leaves the target at column 1 = 1, not the 3 of a plain hit.
		assertEquals(1, s.birds[active][1]);
		kickThrough(s, active);
		assertEquals(2 * 203, s.score);
	}

	@Test
	public void aQuickHitOrAHitOnTheBonusBarLengthensTheRound() {
		// world 1: +5 within 0.5 s of the target lighting up, +3 within 1.25 s, +1 within 3 s
		int[][] cases = { { 0, 5 }, { 900, 3 }, { 2100, 1 }, { 4000, 0 } };
		for (int i = 0; i < cases.length; i++) {
			SlingshotLevel s = round(0);
			s.stateStartTime = System.currentTimeMillis() - cases[i][0];
			kickThrough(s, s.activeIndex);
			assertEquals(20 + cases[i][1], s.roundLimit);
		}
		SlingshotLevel s = round(0);
		s.bonusActive = true;
		s.bonusX = 800;
		s.bonusY = 300;
		s.bonusSpeed = 4;
		kick(s, 804, 300);
		// The bonus bar adds 5 seconds and quadruples its speed, 4 to 16.
		assertEquals(25, s.roundLimit);
		assertEquals(16, s.bonusSpeed);
	}

	/**
	 * A round of mode 0 in a world on stage code 5, with no hint, its four targets resting on the
	 * ground in a row 60 px apart.
	 */
	private static SlingshotLevel round(int world) {
		GameSettings.difficulty = world;
		GameSettings.tutorialFlags[1] = 2;
		Session.level = 5;
		SlingshotLevel s = new SlingshotLevel();
		s.handleInput(272, 440, 0);
		for (int t = 0; t < 4; t++) {
			s.birds[t][0] = 0;
			// (100 + 60t) << 8 puts the targets at x 100, 160, 220 and 280, all at y 250.
			s.birds[t][2] = 100 + 60 * t << 8;
			s.birds[t][3] = 250 << 8;
			s.birds[t][4] = 0;
			s.birds[t][7] = 0;
		}
		return s;
	}

	/** One tick with the ball crossing target t from below; then the target comes to rest. */
	private static void kickThrough(SlingshotLevel s, int t) {
		kick(s, s.birds[t][2] >> 8, s.birds[t][3] >> 8);
		for (int tick = 0; tick < 40; tick++) {
			s.reset();
		}
		// Columns 5 and 6 are zeroed so the target is at rest for the next kick.
		s.birds[t][5] = s.birds[t][6] = 0;
	}

	/** One tick with the ball flying up across world (x, y); the ball then stops. */
	private static void kick(SlingshotLevel s, int x, int y) {
		s.ballX = x << 8;
		// Starting 10 px below with a speed of -20 px per tick, the ball crosses the point in one
		// tick.
		s.ballY = y + 10 << 8;
		s.velX = 0;
		s.velY = -20 << 8;
		s.reset();
		s.velX = s.velY = 0;
	}

	/** Starts the event on a stage and waits until its round runs. */
	private static void start(int stageCode) {
		GameEngine.settings.startStage(stageCode, 8);
		Midlet.waitUntil("the event runs", new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.gameState == GameEngine.STATE_EVENT;
			}
		});
	}

	/**
	 * Plays by keys: after the intro, aims at the active target and kicks, until hits targets are
	 * hit; returns the hits.
	 */
	private static int kickUntil(int hits) {
		Midlet.waitUntil("the intro is over", new Midlet.Condition() {
			public boolean holds() {
				return level.phase != 6;
			}
		});
		// Phase 7 waits for a key after the intro; DOWN answers it.
		if (level.phase == 7) {
			Midlet.press(Midlet.DOWN);
		}
		int scored = 0;
		// Phase 8 ends the loop, so fewer hits may come back if the clock runs out.
		while (scored < hits && level.phase != 8) {
			waitForBallAtFoot();
			int target = level.activeIndex;
			int before = level.score;
			aim(Midlet.RIGHT, Midlet.LEFT, level.birds[target][2] >> 8, true);
			aim(Midlet.DOWN, Midlet.UP, level.birds[target][3] >> 8, false);
			// Fire only if the target did not change during the aim and the ball is still ready.
			if (level.activeIndex == target && level.phase == 0) {
				Midlet.press(Midlet.FIRE);
				waitForBallAtFoot();
				if (level.score > before) {
					scored++;
				}
			}
		}
		return scored;
	}

	private static void waitForBallAtFoot() {
		Midlet.waitUntil("the ball is at the foot", new Midlet.Condition() {
			public boolean holds() {
				return level.atStart && level.phase == 0 || level.phase == 8;
			}
		});
	}

	/**
	 * Holds plus or minus until the aim point is about to reach to (world px), on x or on y, and
	 * lets it come to rest.
	 */
	private static void aim(int plus, int minus, int to, boolean onX) {
		// Up to six tries; within 3 px counts as on target.
		for (int tries = 0; tries < 6; tries++) {
			int left = to - ((onX ? level.targetX : level.targetY) >> 8);
			if (Math.abs(left) <= 3) {
				return;
			}
			int key = left > 0 ? plus : minus;
			display().keyPressed(key);
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end) {
				int speed = Math.abs(onX ? level.aimVelX : level.aimVelY) >> 8;
				int rest = (to - ((onX ? level.targetX : level.targetY) >> 8)) * (left > 0 ? 1 : -1);
				// The key is let go once the rest is within the current speed plus 2, since the
				// aim glides on after release.
				if (rest <= speed + 2) {
					break;
				}
				Midlet.pause(5);
			}
			display().keyReleased(key);
			Midlet.waitUntil("the aim rests", new Midlet.Condition() {
				public boolean holds() {
					return Math.abs(level.aimVelX) < 256 && Math.abs(level.aimVelY) < 256;
				}
			});
		}
	}

	/** Fire leaves the result screen, once it has been up for a second. */
	private static void backToTheMenu() {
		Midlet.waitUntil("the result has been shown", new Midlet.Condition() {
			public boolean holds() {
				// Fire is ignored before this, and the press would be lost.
				return GameEngine.resultTicks > 20;
			}
		});
		Midlet.press(Midlet.FIRE);
		assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
	}

	/** Waits for the result screen, longer than Midlet.waitUntil: a round lasts up to a minute. */
	private static void waitForResult() {
		// 90 s rather than waitUntil's 20 s, since a round can last up to a minute.
		long end = System.currentTimeMillis() + 90000;
		while (GameEngine.gameState != GameEngine.STATE_RESULT) {
			assertTrue("the round ends", System.currentTimeMillis() < end);
			Midlet.pause(50);
		}
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(NovusMidlet.instance).getDisplayAccess();
	}
}
