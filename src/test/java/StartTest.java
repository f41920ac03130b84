/*
 * Starts the MIDlet once for the whole class. It then checks that the splash canvas's left soft
 * key brings up the game engine canvas with music selected. It also checks that getScore reads a
 * score written to the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void startMidlet() {
		Midlet.start();
	}

	@Test
	public void splashAnswerHandsOverToTheEngineWithTheSoundChoice() {
		assertTrue(Midlet.current() instanceof SplashCanvas);
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.waitUntil("the engine canvas is shown", new Midlet.Condition() {
			public boolean holds() {
				return Midlet.current() instanceof GameEngine;
			}
		});
		assertTrue(SplashCanvas.musicSelected);
	}

	@Test
	public void getScoreReadsTheStoredScore() {
		assertEquals(0, NovusMidlet.instance.getScore());
		// The record store is opened under the APPID property, the same key getScore is expected
		// to read.
		new RmsStore(NovusMidlet.instance.getAppProperty("APPID")).writeLong("score", 42);
		assertEquals(42, NovusMidlet.instance.getScore());
	}
}
