import javax.microedition.lcdui.Graphics;

/**
 * Plays the frames of one object sprite in a loop, one frame per delay.
 */
public class Actor {
	public int frame;
	private int spriteId;
	private long lastStep;

	public Actor(int spriteId) {
		this.spriteId = spriteId;
	}

	/**
	 * Steps to the next frame once ms have passed since the last step.
	 */
	public void setDelay(int ms) {
		if (System.currentTimeMillis() - lastStep >= ms) {
			lastStep = System.currentTimeMillis();
			if (++frame >= GameEngine.spriteCanvas.objectSprites[spriteId].getRawFrameCount()) {
				frame = 0;
			}
		}
	}

	public void draw(Graphics g, SpriteCanvas canvas, int x, int y, int frame) {
		canvas.addObjectWithAnchor(spriteId, frame, 0, x, y);
	}
}
