import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Splash screen of the build without the in-game sound prompt: shows the splash image and asks
 * whether to play sound. The left soft key answers yes and the right one no; the answer is kept
 * in musicSelected and the next screen is made current.
 */
public class SplashCanvas extends Canvas {
	public static boolean musicSelected = false;

	private MIDlet midlet;
	private Displayable next;
	private Image splash;
	private int leftSoftKey, rightSoftKey;
	private int width, height;
	/**
	 * One small system font serves both the prompt and the answers, so the prompt can be placed by
	 * its height.
	 */
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public SplashCanvas(MIDlet midlet, Displayable next, Image splash, int leftSoftKey,
			int rightSoftKey, int width, int height, String audioType) {
		// Full screen gives the whole display to paint and lets the soft keys reach keyPressed as
		// plain key codes.
		setFullScreenMode(true);
		this.midlet = midlet;
		this.next = next;
		this.splash = splash;
		// Soft-key codes are passed in because they differ from device to device.
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		this.width = width;
		this.height = height;
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		// White fill first, because the image may not cover the screen or may be null.
		g.fillRect(0, 0, width, height);
		if (splash != null) {
			g.drawImage(splash, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setFont(font);
		g.setColor(0x000000);
		// The prompt sits one font line plus 8 px above the answers, so the two never overlap.
		g.drawString("是否开启声音？", width >> 1, height - font.getHeight() - 8,
				Graphics.HCENTER | Graphics.BOTTOM);
		// Each answer sits in the corner of its soft key: left means yes, right means no.
		g.drawString("是", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("否", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	protected void keyPressed(int keyCode) {
		// Other keys are ignored, so the screen stays until a soft key is pressed.
		if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
			musicSelected = (keyCode == leftSoftKey);
			Display.getDisplay(midlet).setCurrent(next);
		}
	}
}
