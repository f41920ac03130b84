/*
 * Walks the main menu by key presses on the running emulator and checks each screen it opens. It
 * also checks that the vibration option is saved to the record store, that the upload item shows
 * the medal score, and that pausing during an event opens the pause menu. Each test starts and
 * must end at menu screen 0 at rest, because the next test selects items from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void reachTheMainMenu() {
		Midlet.toMainMenu();
	}

	@Test
	public void eachMainMenuScreenIsReachedAndLeftByKeys() {
		int[] items = GameEngine.menu.menuItems[0];
		// Screen ids reached from each main menu item in order; the -1 is never used, because the
		// upload item is skipped.
		int[] screens = { 2, 2, 6, -1, 5, 50, 51, 6 };
		assertEquals(550, items[3]);
		for (int i = 0; i < items.length; i++) {
			// Item 550 opens the upload screen instead of a menu screen, so it is tested
			// separately.
			if (items[i] == 550) {
				continue;
			}
			Midlet.select(i);
			Midlet.press(Midlet.FIRE);
			Midlet.atScreen(screens[i]);
			Midlet.press(Midlet.RIGHT_SOFT);
			Midlet.atScreen(0);
		}
		// the help panel pages with right and left
		Midlet.select(5);
		Midlet.press(Midlet.FIRE);
		Midlet.atScreen(50);
		Midlet.press(Midlet.RIGHT);
		assertTrue(((Integer) Midlet.field(GameEngine.textBank, "topLine")).intValue() > 0);
		Midlet.press(Midlet.LEFT);
		assertEquals(0, ((Integer) Midlet.field(GameEngine.textBank, "topLine")).intValue());
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.atScreen(0);
	}

	@Test
	public void theVibrationOptionIsKept() {
		RmsStore rms = new RmsStore(NovusMidlet.instance.getAppProperty("APPID"));
		Midlet.select(4);
		Midlet.press(Midlet.FIRE);
		Midlet.atScreen(5);
		// Down then fire toggles vibration; the test expects it to start enabled, so the first
		// toggle stores 0 and the second stores 1.
		Midlet.press(Midlet.DOWN);
		Midlet.press(Midlet.FIRE);
		assertFalse(MenuScreen.vibrationEnabled);
		assertEquals(0, rms.readLong("vibration"));
		Midlet.press(Midlet.FIRE);
		assertTrue(MenuScreen.vibrationEnabled);
		assertEquals(1, rms.readLong("vibration"));
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.atScreen(0);
	}

	@Test
	public void theUploadItemOpensTheUploadScreenWithTheMedalScore() {
		// One gold and two bronze medals are expected to give an upload score of 120, and opening
		// the screen resets goldCount to 0.
		EffectManager.goldCount = 1;
		EffectManager.bronzeCount = 2;
		Midlet.select(3);
		Midlet.press(Midlet.FIRE);
		Midlet.waitUntil("the upload screen is shown", new Midlet.Condition() {
			public boolean holds() {
				return Midlet.current() instanceof UploadCanvas;
			}
		});
		assertEquals(120, ((UploadCanvas) Midlet.current()).getScore());
		assertEquals(0, EffectManager.goldCount);
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.waitUntil("the menu is back", new Midlet.Condition() {
			public boolean holds() {
				return Midlet.current() instanceof GameEngine;
			}
		});
		Midlet.atScreen(0);
	}

	@Test
	public void pauseOpensThePauseMenuAndResumeReturnsToTheEvent() {
		GameEngine.settings.startStage(4, 5);
		Midlet.waitUntil("the event runs", new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.gameState == GameEngine.STATE_EVENT;
			}
		});
		// Pausing mid-event switches to pause screen 12, and fire resumes the event.
		NovusMidlet.instance.pauseApp();
		assertEquals(GameEngine.STATE_MENU, GameEngine.gameState);
		assertEquals(12, GameEngine.menu.currentScreen);
		Midlet.press(Midlet.FIRE);
		assertEquals(GameEngine.STATE_EVENT, GameEngine.gameState);
		// The event is left by setting the state directly; from screen 10 the test waits for the
		// menu to reach screen 0.
		GameEngine.gameState = GameEngine.STATE_MENU;
		GameEngine.menu.currentScreen = 10;
		Midlet.atScreen(0);
	}
}
