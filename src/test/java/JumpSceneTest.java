import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class JumpSceneTest {
	@BeforeClass
	public static void reachTheMenu() {
		Midlet.toMainMenu();
	}

	/** The rule tests drive a scene of their own while the engine stands still; it goes back to the menu. */
	@After
	public void backToTheMenu() {
		// running() sets gameState to -1 to stop the engine; this puts the menu state back.
		if (GameEngine.gameState == -1) {
			GameEngine.gameState = GameEngine.STATE_MENU;
		}
	}

	@Test
	public void aWorldTwoRoundPlaysByKeysToItsScoreAndMedal() {
		int[] medals = { EffectManager.goldCount, EffectManager.silverCount, EffectManager.bronzeCount };
		GameEngine.settings.startStage(10, 7);
		Midlet.waitUntil("the round starts", () -> GameEngine.gameState == GameEngine.STATE_EVENT);
		JumpScene scene = GameEngine.jumpScene;
		long end = System.currentTimeMillis() + 90000;
		while (GameEngine.gameState == GameEngine.STATE_EVENT && System.currentTimeMillis() < end) {
			// Fire answers dialogs, phase 1, and the throw aim (phase 4, sub-phase 0); otherwise
			// the round plays on by itself.
			if (GameEngine.dialog.open || scene.phase == 1 || scene.phase == 4 && scene.subPhase == 0) {
				Midlet.press(Midlet.FIRE);
			} else {
				Midlet.pause(100);
			}
		}
		assertEquals(GameEngine.STATE_RESULT, GameEngine.gameState);
		assertTrue(scene.score > 0);
		assertEquals(scene.score, GameEngine.eventScore);
		int medal = GameEngine.medalFor(scene.score);
		assertEquals(medal, GameEngine.eventMedal);
		int[] now = { EffectManager.goldCount, EffectManager.silverCount, EffectManager.bronzeCount };
		for (int i = 0; i < 3; i++) {
			assertEquals(medals[i] + (i == medal ? 1 : 0), now[i]);
		}
		// The result screen takes fire only after it has been up for about a second.
		Midlet.pause(1100);
		Midlet.press(Midlet.FIRE);
		Midlet.waitUntil("the menu is back", () -> GameEngine.gameState == GameEngine.STATE_MENU);
	}

	@Test
	public void gatesScoreWhenPassedOnAlternateSides() {
		JumpScene s = running(0);
		// right of gate 0 by 40 px: 47 + 40, and over 32 px away a tick more
		pass(s, 0, 40);
		assertEquals(87, s.score);
		assertEquals(21, s.goal);
		// left of gate 1 by 20 px: 47 + 20
		pass(s, 1, -20);
		assertEquals(154, s.score);
		assertEquals(21, s.goal);
		// left again: no points, the streak breaks
		pass(s, 2, -40);
		assertEquals(154, s.score);
		assertEquals(0, s.streak);
	}

	@Test
	public void aBarrierScoresOnlyWhenHoppedOver() {
		JumpScene s = running(1);
		// Positions are 8.8 fixed point; minus binds tighter than <<, so this is (y - 3) << 8.
		s.px = s.obstacles[2][0] << 8;
		s.py = s.obstacles[2][1] - 3 << 8;
		s.vy = 256;
		// A hop height of 12 clears the barrier and scores 47; at 0 the step hits the barrier, no
		// points are added, and state becomes 1.
		s.hopHeight = 12;
		s.reset();
		assertEquals(2 * 47, s.score);
		s.py = s.obstacles[7][1] - 3 << 8;
		s.px = s.obstacles[7][0] << 8;
		s.vy = 1024;
		s.hopHeight = 0;
		s.reset();
		assertEquals(2 * 47, s.score);
		assertEquals(1, s.state);
	}

	@Test
	public void theBonusThrowScoresOnlyOnTheTarget() {
		JumpScene s = running(0);
		throwAt(s, s.targetX, s.groundOffset);
		assertEquals(250, s.score);
		assertEquals(23, s.goal);
		assertEquals(3, s.phase);
		throwAt(s, s.targetX + 20, s.groundOffset);
		assertEquals(250, s.score);
		s = running(1);
		throwAt(s, s.targetX, s.groundOffset + 20);
		assertEquals(0, s.score);
		throwAt(s, s.targetX, s.groundOffset);
		assertEquals(250, s.score);
	}

	@Test
	public void anEasyCourseHasNoBonusGatesLeftFromAHardOne() {
		JumpScene s = running(1);
		for (int i = 0; i < s.obstacleCount; i++) {
			s.obstacles[i][7] = 1;
		}
		running(0, s);
		for (int i = 0; i < s.obstacleCount; i++) {
			assertEquals(0, s.obstacles[i][7]);
		}
	}

	private static JumpScene running(int difficulty) {
		return running(difficulty, new JumpScene());
	}

	/** A round of the difficulty set up on its stand and running, with the engine standing still. */
	private static JumpScene running(int difficulty, JumpScene s) {
		GameEngine.gameState = -1;
		GameSettings.difficulty = difficulty;
		// Flag 2 marks the tutorial as already seen.
		GameSettings.tutorialFlags[6] = 2;
		// The stand differs by difficulty: x 1012 for easy, 320 for hard.
		s.handleInput(difficulty == 0 ? 1012 : 320, 200, 0);
		s.phase = 3;
		return s;
	}

	/** One step across the line of gate i, dx px to its side, heading down. */
	private static void pass(JumpScene s, int i, int dx) {
		s.px = s.obstacles[i][0] + dx << 8;
		s.py = s.obstacles[i][1] - 2 << 8;
		s.vy = 1792;
		s.vx = 0;
		s.reset();
	}

	/** Aims with the marker standing at x and height z, throws, and lets the ball fly out and back. */
	private static void throwAt(JumpScene s, int x, int z) {
		s.phase = 4;
		s.subPhase = 0;
		s.spriteX = x + 1;
		s.markerVelX = 0;
		s.spriteYOffset = z + 1;
		s.markerVelY = 0;
		GameEngine.firePressed = true;
		// 17 ticks let the ball fly out to the marker and come back.
		for (int i = 0; i < 17; i++) {
			s.reset();
		}
	}
}
