/*
 * Drives the career through the running midlet by simulated key presses and direct engine pokes,
 * then waits for the engine state each step should reach. A new game reaches stage 4's level,
 * event 6's challenge is won by occupying shooting spots 0 and 5, and another event is quit from
 * the pause menu. Continue restores the save, the last missing medal leads into stage 5, and
 * single challenges started from the menus end on the menu or their event list. All tests share
 * one running game, each building on the state the earlier ones leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The letter prefixes fix this order, which the tests rely on, since none resets the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	@BeforeClass
	public static void reachTheMainMenu() {
		Midlet.toMainMenu();
	}

	@Test
	public void a_newGameReachesTheLevelAndKeysMoveThePlayer() {
		Midlet.press(Midlet.FIRE);
		Midlet.atScreen(2);
		Midlet.press(Midlet.FIRE);
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.atScreen(3);
		Midlet.press(Midlet.FIRE);
		state(GameEngine.STATE_LEVEL);
		// Code 4 is 4 * (0 + 1) + 0: the first world's first level.
		assertEquals(4, GameEngine.stageCode);
		int y = CatSprite.originY;
		Midlet.hold(Midlet.UP, 800);
		// Rising more than one 32-px tile proves the held key moved the player.
		assertTrue(CatSprite.originY < y - 32);
	}

	@Test
	public void b_theLevelsChallengeEndsWithItsMedalCountedAndSaved() {
		standOn(6);
		assertTrue(GameEngine.challengeTicks > 0);
		// the two shooting spots are hit, as CatSprite claims their rewards on a hit
		GameEngine.animator.occupy(0);
		GameEngine.animator.occupy(5);
		state(GameEngine.STATE_RESULT);
		// 0 is the gold column of Scoring, and the gold count goes from 0 to 1.
		assertEquals(0, GameEngine.eventMedal);
		assertEquals(1, EffectManager.goldCount);
		RmsStore rms = new RmsStore(NovusMidlet.instance.getAppProperty("APPID"));
		// The stored medal of this event, bits 12 and 13 of the record, is gold as well.
		assertEquals(0, (rms.readLong("medals0") >> 12) & 3);
		// The result needs time on screen before fire leaves it.
		Midlet.pause(1200);
		Midlet.press(Midlet.FIRE);
		state(GameEngine.STATE_LEVEL);
	}

	@Test
	public void c_quittingAnEventFromThePauseMenuReturnsToTheLevel() {
		standOn(5);
		state(GameEngine.STATE_EVENT);
		quitFromThePauseMenu();
		state(GameEngine.STATE_LEVEL);
	}

	@Test
	public void d_continueRestoresTheSavedProgress() {
		// Pausing opens screen 11; its item 3 and the left soft key on screen 52 lead back to the
		// main menu.
		NovusMidlet.instance.pauseApp();
		Midlet.atScreen(11);
		Midlet.select(3);
		Midlet.press(Midlet.FIRE);
		Midlet.atScreen(52);
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.atScreen(0);
		// what a restart loses: the progress held in memory
		GameEngine.careerMedals[0][6] = 3;
		GameEngine.levelCode = 0;
		Midlet.press(Midlet.FIRE);
		Midlet.atScreen(1);
		Midlet.press(Midlet.FIRE);
		state(GameEngine.STATE_LEVEL);
		assertEquals(4, GameEngine.stageCode);
		// Continue reloads the save, so the 3 written in memory above gives way to the saved gold
		// 0, and the map icon follows.
		assertEquals(0, GameEngine.careerMedals[0][6]);
		assertEquals(0, GameEngine.animator.iconOf(6));
		assertTrue(GameEngine.levelCode != 0);
	}

	@Test
	public void e_theLastMedalOfAStageLeadsIntoTheNextStagesLevel() {
		// the other events of stage 4 have their medals; the level's challenge is the last one missing
		for (int i = 0; i < GameEngine.lanes.entries.length; i++) {
			// Column 3 of an entry is its event type; 2 gives each bronze.
			GameEngine.careerMedals[0][GameEngine.lanes.entries[i][3]] = 2;
		}
		GameEngine.careerMedals[0][6] = 3;
		standOn(6);
		// the player runs off the stand towards the shooting spots, which are hit
		Midlet.hold(Midlet.UP, 300);
		Midlet.hold(Midlet.LEFT, 600);
		GameEngine.animator.occupy(0);
		GameEngine.animator.occupy(5);
		state(GameEngine.STATE_RESULT);
		Midlet.pause(1200);
		Midlet.press(Midlet.FIRE);
		// Code 5 is the first world's second level.
		Midlet.waitUntil("stage 5's level", new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.gameState == GameEngine.STATE_LEVEL && GameEngine.stageCode == 5;
			}
		});
		Midlet.pause(300);
		assertEquals(GameEngine.STATE_LEVEL, GameEngine.gameState);
		int y = CatSprite.originY;
		Midlet.hold(Midlet.UP, 800);
		assertTrue(CatSprite.originY < y - 32);
	}

	@Test
	public void f_theSingleEvent50IsTheChallengeAndEndsWithItsScore() {
		// 12 / 4 - 1 makes the difficulty 2.
		GameEngine.settings.startStage(12, 6);
		state(GameEngine.STATE_LEVEL);
		assertEquals(GameEngine.timeLimit, GameEngine.challengeTicks);
		GameEngine.animator.occupy(0);
		// One tick left ends the challenge at once; its 1000 lies below difficulty 2's bronze mark
		// of 1100, and the medal is 3.
		GameEngine.challengeTicks = 1;
		state(GameEngine.STATE_RESULT);
		assertEquals(1000, GameEngine.eventScore);
		assertEquals(3, GameEngine.eventMedal);
		Midlet.pause(1200);
		Midlet.press(Midlet.FIRE);
		state(GameEngine.STATE_MENU);
	}

	@Test
	public void g_aSingleChallengeQuitFromItsPauseMenuEndsOnItsEventList() {
		RmsStore rms = new RmsStore(NovusMidlet.instance.getAppProperty("APPID"));
		long medals = rms.readLong("medals0");
		Midlet.atScreen(0);
		Midlet.select(1);
		Midlet.press(Midlet.FIRE);
		Midlet.atScreen(13);
		Midlet.press(Midlet.FIRE);
		Midlet.atScreen(14);
		Midlet.select(3);
		Midlet.press(Midlet.FIRE);
		state(GameEngine.STATE_LEVEL);
		quitFromThePauseMenu();
		Midlet.atScreen(14);
		// The list keeps the quit challenge selected.
		assertEquals(3, GameEngine.menu.selectedIndex);
		assertEquals(241, GameEngine.menu.focusItem);
		// Quitting writes no medal to the save.
		assertEquals(medals, rms.readLong("medals0"));
	}

	/** Pauses with the right soft key and answers 退出赛事 with 是. */
	private static void quitFromThePauseMenu() {
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.atScreen(12);
		Midlet.select(3);
		Midlet.press(Midlet.FIRE);
		Midlet.atScreen(54);
		Midlet.press(Midlet.LEFT_SOFT);
	}

	/** Puts the idle player on the stand of event type and waits there until it starts. */
	private static void standOn(int type) {
		final int[] stand = GameEngine.lanes.entries[GameEngine.standOf(type)];
		Midlet.waitUntil("the player stands still", new Midlet.Condition() {
			public boolean holds() {
				return CatSprite.mode == 0 || CatSprite.mode == 2;
			}
		});
		CatSprite.originX = stand[0];
		CatSprite.originY = stand[1];
		GameEngine.catSprite.startRun(0);
		Midlet.waitUntil("the event of the stand starts", new Midlet.Condition() {
			public boolean holds() {
				// Ends once an event screen takes over or the level's own challenge clock has been
				// set.
				return GameEngine.gameState != GameEngine.STATE_LEVEL || GameEngine.challengeTicks >= 0;
			}
		});
	}

	private static void state(final int state) {
		Midlet.waitUntil("engine state " + state, new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.gameState == state;
			}
		});
	}
}
