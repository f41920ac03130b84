import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts NovusMidlet in MicroEmulator's headless host, in this JVM (so that a test sees the
 * program's own classes), with the project's JAD and the 240x320 device, and sends it key events.
 */
final class Midlet {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	interface Condition {
		boolean holds();
	}

	static void start() {
		Headless.main(new String[] { "--usesystemclassloader", "--device",
				"org/microemu/device/large/device.xml", "--propertiesjad", "Program.jad", "NovusMidlet" });
		waitUntil("the MIDlet shows a screen", new Condition() {
			public boolean holds() {
				return NovusMidlet.instance != null && current() != null;
			}
		});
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
