import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The target range (event type 3), played from startStage by key events. Where a kick must land
 * on a target, the round is paused with the ball in flight and the target is put where the ball
 * comes down, so no hit depends on timing.
 */
public class EnemyTankTest {
	/**
	 * Taken once after the menu is reached; every test drives this same instance.
	 */
	static EnemyTank tank;

	@BeforeClass
	public static void reachTheMenu() {
		Midlet.toMainMenu();
		tank = GameEngine.enemyTank;
	}

	@Test
	public void aRoundInWorldOneIsPlayedByKeysToItsScoreAndMedal() {
		// Zero makes the round show its tutorial; the assert after begin expects 2 once it has
		// been answered.
		GameSettings.tutorialFlags[2] = 0;
		int[] medals = { EffectManager.goldCount, EffectManager.silverCount, EffectManager.bronzeCount };
		begin(4);
		assertEquals(2, GameSettings.tutorialFlags[2]);
		assertEquals(117, tank.currentSize);
		// Counts only kicks that were given a landing spot; a kick with no spot is let go and
		// another follows.
		for (int hits = 0; hits < 5;) {
			kick();
			int index = tank.targetIndex, before = tank.score, streak = tank.missStreak;
			// Column 3 is the target's top height and 13 its radius, the two inputs landingSpot
			// takes.
			int[] at = landingSpot(tank.targets[index][3], tank.targets[index][13]);
			// With no spot the target stays put and the kick may miss, so it is not counted.
			if (at != null) {
				tank.targets[index][1] = at[0];
				tank.targets[index][2] = at[1];
			}
			Midlet.press(Midlet.RIGHT_SOFT);
			if (at == null) {
				continue;
			}
			await("the landing is scored", 5000, new Midlet.Condition() {
				public boolean holds() {
					return tank.hitBonusGiven && tank.state == 0;
				}
			});
			// the world's target size for any kick that lands on a target, and for the current one,
			// if narrow, a quarter size within the first two kicks at it and 250 more if also low
			boolean narrow = tank.targets[index][13] <= 16;
			// A narrow, low target hit on the first kick (streak 0, top 20) adds 29 + 250 = 279, a
			// gain of 117 + 279 = 396.
			int bonus = narrow ? (streak < 2 ? 29 : 0) + (tank.targets[index][3] > 32 ? 0 : 250) : 0;
			assertEquals(117 + bonus, tank.score - before);
			// A hit moves play to another target, which is why index is read before the kick
			// resolves.
			assertTrue(tank.targetIndex != index);
			hits++;
		}
		await("the clock runs out", 40000, new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.gameState == GameEngine.STATE_RESULT;
			}
		});
		assertEquals(tank.score, GameEngine.eventScore);
		int[] limits = Scoring.thresholds[0];
		// Index 0 is gold from limits[0] up, 1 silver from limits[1] up, and 2 bronze below that.
		int medal = tank.score >= limits[0] ? 0 : tank.score >= limits[1] ? 1 : 2;
		assertEquals(medal, GameEngine.eventMedal);
		medals[medal]++;
		assertEquals(medals[0], EffectManager.goldCount);
		assertEquals(medals[1], EffectManager.silverCount);
		assertEquals(medals[2], EffectManager.bronzeCount);
		backToTheMenu();
	}

	@Test
	public void worldsTwoAndThreePlayFromTheirStandsWithHoppingTargets() {
		int[] codes = { 8, 12 }, sizes = { 203, 297 };
		for (int i = 0; i < 2; i++) {
			int medals = EffectManager.goldCount + EffectManager.silverCount + EffectManager.bronzeCount;
			begin(codes[i]);
			assertEquals(1600, tank.originX);
			assertEquals(sizes[i], tank.currentSize);
			assertTrue(tank.turretOneActive && tank.turretTwoActive);
			if (i == 1) {
				// world 3: the lower targets are flat and patrol
				assertEquals(GameEngine.manholeId, tank.targets[3][0]);
				assertEquals(1, tank.targets[3][5]);
				// a hopping target is hit where it is drawn: its foot drifts half as far in y as in x
				await("the hopper has drifted", 10000, new Midlet.Condition() {
					public boolean holds() {
						// The shift is 16.16 fixed point, so 2 << 16 is a drift of 2 px.
						return tank.turretOneShift >= 2 << 16;
					}
				});
			}
			pause();
			// The drift is added at full size in x (>> 16) and at half size in y (>> 17).
			int x = tank.turretOneX + (tank.turretOneShift >> 16), foot = tank.turretOneY + (tank.turretOneShift >> 17);
			int height = GameEngine.spriteCanvas.objectSprites[GameEngine.pendulumTyreId].getHeight();
			// The point is the sprite's top row: its foot minus its height plus one.
			assertTrue(tank.hitTest(x, foot - height + 1, tank.turretOneOffset >> 16));
			// the rest of the clock is spent at once: no kick, no score, no medal
			tank.elapsedTime -= 30000;
			Midlet.press(Midlet.RIGHT_SOFT);
			await("the round ends", 10000, new Midlet.Condition() {
				public boolean holds() {
					return GameEngine.gameState == GameEngine.STATE_RESULT;
				}
			});
			assertEquals(0, GameEngine.eventScore);
			assertEquals(medals, EffectManager.goldCount + EffectManager.silverCount + EffectManager.bronzeCount);
			backToTheMenu();
		}
	}

	@Test
	public void theKickGaugeRunsBetweenEmptyAndFullAndHoldsWhenStopped() {
		Graphics g = Image.createImage(240, 320).getGraphics();
		// Calling with both flags true resets the gauge to 0.
		assertEquals(0, GameEngine.drawPowerGauge(g, 0, 0, true, true));
		int level = 0;
		for (int i = 0; i < 20; i++) {
			level = GameEngine.drawPowerGauge(g, 0, 0, true, false);
		}
		// It rises 5 per call, so 20 calls reach 100; the next call turns it back down to 95.
		assertEquals(100, level);
		assertEquals(95, GameEngine.drawPowerGauge(g, 0, 0, true, false));
		assertEquals(95, GameEngine.drawPowerGauge(g, 0, 0, false, false));
		assertEquals(0, GameEngine.drawPowerGauge(g, 0, 0, true, true));
	}

	/** Starts the round of a stage code and answers its tutorial, if shown, and "press a key". */
	private static void begin(int code) {
		// as from an event list: the menu has finished its slide
		await("the menu settles", 10000, new Midlet.Condition() {
			public boolean holds() {
				return ((Integer) Midlet.field(GameEngine.menu, "transitionState")).intValue() == 0;
			}
		});
		GameEngine.settings.startStage(code, 3);
		await("the intro", 10000, new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.gameState == GameEngine.STATE_EVENT && (tank.state == 13 || tank.state == 15);
			}
		});
		// Fire is pressed for as long as the tutorial (state 13) is showing.
		while (tank.state == 13) {
			Midlet.press(Midlet.FIRE);
		}
		awaitState(16);
		// State 16 must still hold after 300 ms, so it waits for a key rather than timing out.
		Midlet.pause(300);
		assertEquals(16, tank.state);
		Midlet.press(Midlet.UP);
		awaitState(0);
	}

	/**
	 * A kick by keys once the aim has turned to the target: full pitch, fire to start the gauge,
	 * fire again past a sixth of it; the round is paused as soon as the ball flies.
	 */
	private static void kick() {
		await("the aim", 10000, new Midlet.Condition() {
			public boolean holds() {
				return tank.state == 0 && !tank.turning;
			}
		});
		while (tank.aimPitch < tank.maxPitch) {
			Midlet.press(Midlet.UP);
		}
		Midlet.press(Midlet.FIRE);
		await("the gauge", 5000, new Midlet.Condition() {
			public boolean holds() {
				return tank.state == 1 && tank.gaugeShown && tank.bonusFactor >= 15;
			}
		});
		// Fire is pressed here and released only after the kick, unlike Midlet.press, which holds
		// it for a fixed 150 ms.
		MIDletBridge.getMIDletAccess(NovusMidlet.instance).getDisplayAccess().keyPressed(Midlet.FIRE);
		await("the kick", 5000, new Midlet.Condition() {
			public boolean holds() {
				return tank.state >= 4;
			}
		});
		MIDletBridge.getMIDletAccess(NovusMidlet.instance).getDisplayAccess().keyReleased(Midlet.FIRE);
		awaitState(5);
		pause();
	}

	/**
	 * A spot for a target top px high and r px across on which the ball in flight, stepped ahead by
	 * the rules of the flight, comes down without meeting its side first; null if there is none.
	 */
	private static int[] landingSpot(int top, int r) {
		int[][] steps = new int[99][];
		int x = tank.ballX16, y = tank.ballY16;
		// The k == 0 test makes the loop take at least one step even when the ball already sits at
		// height 0.
		for (int n = tank.stepNo, h = tank.height, k = 0; h > 0 || k == 0; n++, k++) {
			int before = h;
			x += tank.velX16;
			y += tank.velY16;
			// Height is a parabola in the step number, e.g. shotPower 20 at n = 5 gives 100 - 25 =
			// 75.
			h = Math.max(0, tank.shotPower * n - n * n);
			steps[k] = new int[] { x >> 16, y >> 16, h };
			// The ball comes down through the target's top between the previous step and this one.
			if (before >= top && h <= top) {
				// Scans the 2r by 2r square around the ball for a centre, only while h is within
				// 12 px below the top.
				for (int spot = 0; h > top - 12 && spot < 4 * r * r; spot++) {
					int cx = (x >> 16) + spot % (2 * r) - r, cy = (y >> 16) + spot / (2 * r) - r;
					boolean clear = true;
					for (int i = 0; i <= k; i++) {
						int dx = steps[i][0] - cx, dy = steps[i][1] - cy;
						// The last step must fall inside the circle, and each earlier one outside
						// it or at least 4 px above the top.
						clear &= (dx * dx + dy * dy < r * r) == (i == k) || (i < k && steps[i][2] >= top + 4);
					}
					if (clear) {
						return new int[] { cx, cy };
					}
				}
				return null;
			}
		}
		return null;
	}

	private static void pause() {
		NovusMidlet.instance.pauseApp();
		Midlet.pause(150);
	}

	private static void backToTheMenu() {
		while (GameEngine.gameState == GameEngine.STATE_RESULT) {
			Midlet.press(Midlet.FIRE);
		}
		assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
	}

	private static void awaitState(final int state) {
		await("state " + state, 10000, new Midlet.Condition() {
			public boolean holds() {
				return tank.state == state;
			}
		});
	}

	private static void await(String what, long ms, Midlet.Condition condition) {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so a wait that holds at once never sleeps.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Midlet.pause(20);
		}
	}
}
