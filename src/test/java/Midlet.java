import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts NovusMidlet in MicroEmulator's headless host, in this JVM (so that a test sees the
 * program's own classes), with the project's JAD and the 240x320 device, and sends it key events.
 */
final class Midlet {
	/**
	 * MicroEmulator's key codes for the soft keys, fire and the four directions.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	interface Condition {
		boolean holds();
	}

	static void start() {
		// Loading through the system class loader makes the MIDlet's classes the same ones the
		// tests see.
		Headless.main(new String[] { "--usesystemclassloader", "--device",
				"org/microemu/device/large/device.xml", "--propertiesjad", "Program.jad", "NovusMidlet" });
		waitUntil("the MIDlet shows a screen", new Condition() {
			public boolean holds() {
				// Both are needed: the instance for key events and a Displayable for current().
				return NovusMidlet.instance != null && current() != null;
			}
		});
	}

	/** Starts the MIDlet, answers the splash (sound on) and waits for the main menu at rest. */
	static void toMainMenu() {
		start();
		press(LEFT_SOFT);
		atScreen(0);
	}

	/** Waits until the menu shows screen id with no slide running. */
	static void atScreen(final int id) {
		waitUntil("menu screen " + id, new Condition() {
			public boolean holds() {
				return GameEngine.gameState == GameEngine.STATE_MENU && GameEngine.menu.currentScreen == id
						&& ((Integer) field(GameEngine.menu, "transitionState")).intValue() == 0;
			}
		});
	}

	/** Moves the menu's cursor to item index. */
	static void select(int index) {
		// This has no time limit, so index must be one the cursor can reach by moving down.
		while (GameEngine.menu.selectedIndex != index) {
			press(DOWN);
		}
	}

	/** A field of a program object, read through reflection. */
	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a field of a program object through reflection. */
	static void set(Object owner, String name, Object value) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/**
	 * Presses a key and holds it for a few of the engine's ticks, as a player would.
	 */
	static void press(int keyCode) {
		hold(keyCode, 150);
	}

	static void hold(int keyCode, long ms) {
		display().keyPressed(keyCode);
		pause(ms);
		display().keyReleased(keyCode);
		// The gap after release keeps two presses in a row from merging into one.
		pause(50);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitUntil(String what, Condition condition) {
		// Every wait is capped at 20 s; longer waits use their own loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			pause(20);
		}
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(NovusMidlet.instance).getDisplayAccess();
	}
}
