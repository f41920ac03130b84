import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine: the one full-screen canvas of the game. Its thread runs a fixed tick that updates
 * the current state and repaints; the key events set the key flags, which stay true from press to
 * release unless a screen clears one to consume the press.
 */
public class GameEngine extends Canvas implements Runnable {
	static final int TICK_MS = 50;
	static final int LEFT_SOFT_KEY = -6;
	static final int RIGHT_SOFT_KEY = -7;

	public static Image splashImage;
	public static boolean cheatsEnabled;
	public static boolean paused;
	public static boolean running = true;

	public static boolean upPressed, downPressed, leftPressed, rightPressed, firePressed;
	static boolean leftSoftPressed, rightSoftPressed;

	static int tickCount;

	public GameEngine() {
		setFullScreenMode(true);
	}

	/**
	 * Loads the splash image before it returns, then starts the game thread.
	 */
	public void init() {
		try {
			splashImage = Image.createImage("/eabig_screenlogo.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		new Thread(this).start();
	}

	public static void pauseGame() {
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (isShown()) {
				paused = false;
				tickCount++;
				repaint();
				serviceRepaints();
			}
			long rest = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
		NovusMidlet.instance.exit();
	}

	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.drawString(Integer.toString(tickCount), getWidth() >> 1, getHeight() >> 1,
				Graphics.HCENTER | Graphics.BASELINE);
	}

	protected void keyPressed(int keyCode) {
		setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		setKey(keyCode, false);
	}

	private void setKey(int keyCode, boolean down) {
		if (keyCode == LEFT_SOFT_KEY) {
			leftSoftPressed = down;
			return;
		}
		if (keyCode == RIGHT_SOFT_KEY) {
			rightSoftPressed = down;
			return;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case UP:
			upPressed = down;
			break;
		case DOWN:
			downPressed = down;
			break;
		case LEFT:
			leftPressed = down;
			break;
		case RIGHT:
			rightPressed = down;
			break;
		case FIRE:
			firePressed = down;
			break;
		}
	}
}
