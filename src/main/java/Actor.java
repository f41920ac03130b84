import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays the frames of one object sprite in a loop, one frame per delay.
 */
public class Actor {
	/** The image of the sprite; null until it is loaded. */
	public Image image;
	public int frame;
	private int spriteId;
	private long lastStep;

	public Actor(int spriteId) {
		this.spriteId = spriteId;
		// The image is read once, here, so the canvas must already hold it for spriteId. A later
		// load into that slot is not seen by this field.
		this.image = GameEngine.spriteCanvas.objectImages[spriteId];
	}

	/**
	 * Steps to the next frame once ms have passed since the last step.
	 */
	public void stepFrame(int ms) {
		// lastStep starts at 0, so the first call steps at once.
		if (System.currentTimeMillis() - lastStep >= ms) {
			lastStep = System.currentTimeMillis();
			// Wraps after the last raw frame: with 4 frames the order is 0, 1, 2, 3, 0.
			if (++frame >= GameEngine.spriteCanvas.objectSprites[spriteId].getRawFrameCount()) {
				frame = 0;
			}
		}
	}

	public void draw(Graphics g, SpriteCanvas canvas, int x, int y, int frame) {
		canvas.addObjectWithAnchor(spriteId, frame, 0, x, y);
	}

	/**
	 * Paints a frame at once with its top left at the screen point (x, y), mirrored when mirrored
	 * is true.
	 */
	public void paint(Graphics g, SpriteCanvas canvas, int x, int y, int frame, boolean mirrored) {
		Sprite sprite = canvas.objectSprites[spriteId];
		sprite.setFrame(frame);
		sprite.setTransform(mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
		sprite.setPosition(x, y);
		sprite.paint(g);
		// The sprite is shared by everyone who paints this id, so the mirror is cleared for the
		// next painter.
		sprite.setTransform(Sprite.TRANS_NONE);
	}
}
