/*
 * Loads the game's assets once in the emulator and checks what the loader and renderer produce. It
 * checks the sprite ids the engine hands out, the tile, collision and map data a stage load fills
 * in, the pixels of one rendered frame, and wall blocking. Every test after the first reads the
 * shared GameEngine state that loadAssets sets up. Tests that call load change the current stage,
 * so later checks see the stage loaded last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadingTest {
	@BeforeClass
	public static void loadAssets() {
		Midlet.start();
		// Left soft answers the splash; the first test's checks need the loading state to be over
		// first.
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.waitUntil("the assets are loaded", new Midlet.Condition() {
			public boolean holds() {
				return GameEngine.gameState != GameEngine.STATE_LOADING;
			}
		});
	}

	@Test
	public void everySpriteIdTheLoaderHandsOutIsLoaded() throws Exception {
		SpriteCanvas canvas = GameEngine.spriteCanvas;
		int ids = 0;
		// Only static int fields whose names end in "Id" but not "EffectId" count as sprite slots,
		// and each must fall in 0..159.
		for (Field f : GameEngine.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class && f.getName().endsWith("Id")
					&& !f.getName().endsWith("EffectId")) {
				int id = f.getInt(null);
				assertTrue(f.getName() + " = " + id, id >= 0 && id < 160);
				ids++;
			}
		}
		// Guards against the filter matching almost nothing and passing trivially.
		assertTrue(ids > 80);
		assertNotNull(canvas.objectSprites[GameEngine.loseId]);
		assertNotNull(canvas.objectSprites[BeatGameScreen.sharedIndex]);
		assertNotNull(GameEngine.freestyleArrowSprite);
		assertNotNull(GameEngine.beatGameScreen.frameData);
	}

	@Test
	public void aStageLoadBringsItsMapTileSetsCollisionTypesAndProps() {
		SpriteCanvas canvas = GameEngine.spriteCanvas;
		load(1, 1);
		assertNotNull(canvas.tileSprites[3]);
		assertEquals(6, canvas.tileCollision[1][4]);
		assertNotNull(canvas.objectSprites[GameEngine.pendulumBarId]);
		assertEquals(0x10, SpriteCanvas.tileMap[1][0][0]);
		assertEquals(1, GameEngine.tileData[0][0]);
		// the next stage puts another image into slot 1: its collision types go with the old one
		load(1, 3);
		assertEquals(0, canvas.tileCollision[1][4]);
		assertEquals(20000, GameEngine.timeLimit);
	}

	@Test
	public void aFrameWithQueuedObjectsIsPainted() {
		SpriteCanvas canvas = GameEngine.spriteCanvas;
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		canvas.setGraphics(g);
		// With the camera centred on (500, 500), world x maps to screen x − 380 and world y to
		// screen y − 340 on the 240x320 image.
		canvas.setCameraCenter(500, 500);
		canvas.addObjectWithAnchor(GameEngine.ballId, 0, 2, 500, 500);
		canvas.addLine(1, 380, 520, 620, 520, 0xff0000);
		canvas.effects.spawn(GameEngine.fxPuff, 450, 450, 0, 0, 10, 2);
		canvas.render();
		int[] pixel = new int[1];
		// Screen (120, 160) is world (500, 500), where the ball was queued; the test expects the
		// ball image's top-left pixel there.
		screen.getRGB(pixel, 0, 1, 120, 160, 1, 1);
		int[] ball = new int[1];
		canvas.objectImages[GameEngine.ballId].getRGB(ball, 0, 1, 0, 0, 1, 1);
		assertEquals(ball[0] & 0xffffff, pixel[0] & 0xffffff);
		// Screen (10, 180) is world (390, 520), which lies on the red line from x 380 to 620.
		screen.getRGB(pixel, 0, 1, 10, 180, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
	}

	@Test
	public void wallSegmentsBlockAMoveAndGiveItsHitPoint() {
		SpriteCanvas canvas = GameEngine.spriteCanvas;
		// y = x meets y = 100 − x/2 at x = 66.67, which the expected hit point has as 66; the
		// second call's segment stops at (10, 10), short of the crossing.
		assertTrue(canvas.intersectSegments(0, 0, 100, 100, 0, 100, 200, 0));
		assertEquals(66, canvas.intersection_x);
		assertEquals(66, canvas.intersection_y);
		assertFalse(canvas.intersectSegments(0, 0, 10, 10, 0, 100, 200, 0));
		load(0, 0);
		// In stage (0, 0) a move from (100, 100) to (100, 10) is expected to stop at (100, 32),
		// which isBlocked leaves in obstacleX and obstacleY.
		assertTrue(GameEngine.isBlocked(100, 100, 100, 10));
		assertEquals(100, GameEngine.obstacleX);
		assertEquals(32, GameEngine.obstacleY);
		assertFalse(GameEngine.isBlocked(100, 100, 200, 200));
	}

	/**
	 * Drives a stage load to completion by calling advanceLoad until it returns true, failing if
	 * that takes 30 calls or more.
	 */
	private static void load(int zone, int level) {
		GameEngine.stageLoader.requestLoad(zone, level);
		int calls = 0;
		while (!GameEngine.stageLoader.advanceLoad()) {
			assertTrue(++calls < 30);
		}
	}
}
