import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class ThrowMiniGameTest {
	@BeforeClass
	public static void reachTheMenu() {
		Midlet.toMainMenu();
	}

	@Test
	public void aRoundPlayedByKeysInEachWorldEndsWithItsScoreAndMedal() {
		for (int world = 0; world < 3; world++) {
			playRound(world);
		}
	}

	/** Plays a round of the world from the event list's call to its end and back to the menu. */
	private static void playRound(int world) {
		final ThrowMiniGame t = GameEngine.throwMiniGame;
		// Medal counts before the round, so the end can check that exactly one of them went up.
		int[] medals = { EffectManager.goldCount, EffectManager.silverCount, EffectManager.bronzeCount };
		// Stage 4, 8 or 12 for worlds 0, 1 and 2; the round must then leave
		// GameSettings.difficulty equal to world.
		GameEngine.settings.startStage(4 * (world + 1), 4);
		Midlet.waitUntil("the intro", new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.gameState == GameEngine.STATE_EVENT && t.state == t.phaseThrow;
			}
		});
		// after the intro message a key serves the ball
		while (t.state == t.phaseThrow) {
			Midlet.press(Midlet.FIRE);
		}
		assertEquals(t.phaseWait, t.state);
		assertEquals(448, CatSprite.originX);
		assertEquals(world, GameSettings.difficulty);
		t.maxTicks = 10; // 12 s of play
		int[] bx = (int[]) Midlet.field(t, "ballXs"), by = (int[]) Midlet.field(t, "ballYs"), vx = (int[]) Midlet.field(t, "ballVxs"),
				vy = (int[]) Midlet.field(t, "ballVys");
		int[][] targets = (int[][]) Midlet.field(t, "targetLayout");
		DisplayAccess keys = MIDletBridge.getMIDletAccess(NovusMidlet.instance).getDisplayAccess();
		int held = 0, kicks = 0;
		long fireUntil = 0;
		while (GameEngine.gameState == GameEngine.STATE_EVENT) {
			// stand so that the kick, as the ball comes down to 15 px above the player's line, sends
			// it to the target nearest to that point (the kick's sideways speed is an eighth of the
			// ball's offset from the player, for about six steps up to the wall)
			int aimX = getInt(t, "aimX"), aimY = getInt(t, "aimY"), dy = aimY - (by[0] >> 8);
			// The divisor is at least 1024, so a rising or slow ball never divides by zero; >> 8
			// turns the 1/256-px values into pixels.
			int x = (bx[0] + vx[0] * Math.max(0, dy - 15) / Math.max(vy[0], 1024)) >> 8;
			int aim = targets[0][0];
			// Picks whichever of the four targets lies nearest that point.
			for (int i = 1; i < 4; i++) {
				aim = Math.abs(targets[i][0] - x) < Math.abs(aim - x) ? targets[i][0] : aim;
			}
			// Stands on the far side by 4/3 of the gap, at most 24 px: a target 12 px to the right
			// puts the player 16 px to the left.
			aim = x - Math.max(-24, Math.min(24, (aim - x) * 4 / 3));
			// No move while the ball rises or within 8 px of the spot.
			int want = vy[0] < 0 || Math.abs(aim - aimX) < 8 ? 0 : aim < aimX ? Midlet.LEFT : Midlet.RIGHT;
			// Only changes are sent, and the old key is released first, so two direction keys are
			// never down together.
			if (want != held) {
				if (held != 0) {
					keys.keyReleased(held);
				}
				if (want != 0) {
					keys.keyPressed(want);
				}
				held = want;
			}
			// One kick per descent: ball falling, 8 to 30 px above the line, within 30 px
			// sideways; fireUntil stops a second press while held.
			if (fireUntil == 0 && vy[0] > 0 && dy > 8 && dy < 30 && Math.abs((bx[0] >> 8) - aimX) < 30) {
				// held for about four ticks of the rise, which charges the shot up to the targets
				keys.keyPressed(Midlet.FIRE);
				fireUntil = System.currentTimeMillis() + 200;
				kicks++;
			} else if (fireUntil != 0 && System.currentTimeMillis() > fireUntil) {
				keys.keyReleased(Midlet.FIRE);
				fireUntil = 0;
			}
			Midlet.pause(10);
		}
		// Releases every key so the next round starts with none held.
		if (held != 0) {
			keys.keyReleased(held);
		}
		keys.keyReleased(Midlet.FIRE);
		assertEquals(GameEngine.STATE_RESULT, GameEngine.gameState);
		assertTrue("kicks " + kicks, kicks > 3);
		assertTrue(t.score > 0);
		assertEquals(t.score, GameEngine.eventScore);
		int medal = GameEngine.medalFor(t.score);
		assertEquals(medal, GameEngine.eventMedal);
		int[] now = { EffectManager.goldCount, EffectManager.silverCount, EffectManager.bronzeCount };
		for (int i = 0; i < 3; i++) {
			// Only the counter at the medal's index (gold, silver, bronze) grows, by one.
			assertEquals(medals[i] + (i == medal ? 1 : 0), now[i]);
		}
		Midlet.pause(1200);
		Midlet.press(Midlet.FIRE);
		assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
	}

	/** Puts the ball just under the wall, rising to land at x with height h. */
	/** A round of the first game type in the world of the given difficulty, in its main play phase. */
	private static ThrowMiniGame roundInPlay(int difficulty) {
		GameSettings.difficulty = difficulty;
		ThrowMiniGame t = new ThrowMiniGame();
		t.startRound(448, 1536, 0, 0, 0);
		t.state = t.phaseWait;
		return t;
	}

	/**
	 * Ball 0 sits at y 92, rising 16 px per step (-4096 / 256) with no other speed; the reset()
	 * call serves these tests as one step of play.
	 */
	private static void rise(ThrowMiniGame t, int x, int h) {
		Midlet.set(t, "skipNextStep", Boolean.FALSE);
		((int[]) Midlet.field(t, "ballXs"))[0] = x << 8;
		((int[]) Midlet.field(t, "ballYs"))[0] = 92 << 8;
		((int[]) Midlet.field(t, "ballHeights"))[0] = h << 8;
		((int[]) Midlet.field(t, "ballVxs"))[0] = 0;
		((int[]) Midlet.field(t, "ballVys"))[0] = -4096;
		((int[]) Midlet.field(t, "ballVzs"))[0] = 0;
		t.reset();
	}

	@Test
	public void aWallLandingScoresTheTargetItHitsAndTheTenCostsFiftyInTheHardestWorld() {
		ThrowMiniGame t = roundInPlay(0);
		int[][] targets = (int[][]) Midlet.field(t, "targetLayout");
		int[] value = { 10, 25, 50, 100 };
		for (int i = 0; i < 4; i++) {
			int[] target = targets[i];
			int before = t.score;
			// the drawn ball is 87 - h: it hits a target within 16 px
			rise(t, target[0], 87 - target[1]);
			assertEquals(value[target[2]], t.score - before);
			before = t.score;
			// Twenty px lower is outside the 16 px reach, so the score stays.
			rise(t, target[0], 87 - target[1] - 20);
			assertEquals(before, t.score);
		}
		GameSettings.difficulty = 2;
		t.startRound(448, 1536, 0, 0, 0);
		t.state = t.phaseWait;
		targets = (int[][]) Midlet.field(t, "targetLayout");
		int[] ten = ofKind(targets, 0), hundred = ofKind(targets, 3);
		// In the hardest world 100 then a ten at -50 leaves 50; a second ten brings it to 0.
		rise(t, hundred[0], 87 - hundred[1]);
		rise(t, ten[0], 87 - ten[1]);
		assertEquals(50, t.score);
		rise(t, ten[0], 87 - ten[1]);
		assertEquals(0, t.score);
	}

	/**
	 * The kind must be in the layout, or the index runs past the end and throws.
	 */
	private static int[] ofKind(int[][] targets, int kind) {
		int i = 0;
		while (targets[i][2] != kind) {
			i++;
		}
		return targets[i];
	}

	@Test
	public void aBonusMarkerBreaksOnItsThirdHitFromBelowForAThousand() {
		ThrowMiniGame t = roundInPlay(1);
		int x = getInt(t, "bonusOneX");
		for (int hit = 1; hit <= 3; hit++) {
			assertTrue(((Boolean) Midlet.field(t, "bonusOneActive")).booleanValue());
			((int[]) Midlet.field(t, "ballXs"))[0] = x << 8;
			((int[]) Midlet.field(t, "ballYs"))[0] = 146 << 8;
			((int[]) Midlet.field(t, "ballVxs"))[0] = 0;
			((int[]) Midlet.field(t, "ballVys"))[0] = -1024;
			// Rising 4 px per step from y 146; each hit must turn the ball back down, and only the
			// third pays.
			t.reset();
			assertEquals(hit == 3 ? 1000 : 0, t.score);
			assertTrue(((int[]) Midlet.field(t, "ballVys"))[0] > 0);
		}
		assertFalse(((Boolean) Midlet.field(t, "bonusOneActive")).booleanValue());
	}

	@Test
	public void aReLayoutNeverRepeatsTheLastLayout() {
		GameSettings.difficulty = 1;
		ThrowMiniGame t = new ThrowMiniGame();
		int[][] targets = (int[][]) Midlet.field(t, "targetLayout");
		String last = "";
		for (int i = 0; i < 200; i++) {
			t.startRound(448, 1536, 0, 0, 0);
			// The four kinds as one string, compared with the previous round's.
			String kinds = "" + targets[0][2] + targets[1][2] + targets[2][2] + targets[3][2];
			assertFalse(kinds.equals(last));
			last = kinds;
		}
	}

	@Test
	public void aDodgeSwingLeavesNoChargeForTheBallsAfterIt() {
		ThrowMiniGame t = roundInPlay(0);
		// running right at full speed, with the ball near the player's line, fire starts the dodge-swing
		Midlet.set(t, "aimVelocityX", Integer.valueOf(12));
		((int[]) Midlet.field(t, "ballYs"))[0] = (getInt(t, "aimY") - 20) << 8;
		GameEngine.rightPressed = true;
		GameEngine.firePressed = true;
		int swing = 0;
		// Runs until a swing has started and ended, at most 40 steps.
		for (int tick = 0; tick < 40 && (swing == 0 || getInt(t, "swingState") == 1); tick++) {
			Midlet.set(t, "lastAimTime", Long.valueOf(0));
			t.reset();
			swing += getInt(t, "swingState") == 1 ? 1 : 0;
		}
		GameEngine.rightPressed = false;
		GameEngine.firePressed = false;
		assertTrue(swing > 0);
		assertEquals(0, getInt(t, "swingState"));
		assertEquals(0, getInt(t, "chargeAccum"));
	}

	@Test
	public void aFirstHoleRoundInTheBonusModeLaysItsHolesAcrossTheLane() {
		// Restored right after startRound so the flag only shapes this layout and no other test
		// sees it.
		boolean slow = EffectManager.slowMode;
		EffectManager.slowMode = true;
		ThrowMiniGame t = new ThrowMiniGame();
		t.startRound(448, 1536, 0, 2, 0);
		EffectManager.slowMode = slow;
		int[][] holes = (int[][]) Midlet.field(t, "holes");
		boolean spread = false;
		for (int i = 0; i < holes.length; i++) {
			// Every hole lies within x 48 to 191 and y 16 to 41.
			assertTrue(holes[i][0] >= 48 && holes[i][0] < 192 && holes[i][1] >= 16 && holes[i][1] < 42);
			spread |= holes[i][0] != holes[0][0] || holes[i][1] != holes[0][1];
		}
		assertTrue(spread);
	}

	private static int getInt(Object owner, String name) {
		return ((Integer) Midlet.field(owner, name)).intValue();
	}
}
