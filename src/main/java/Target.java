/**
 * The target of the level's second shooting spot: it stands at (x, y) and bobs between the
 * ground and its height, offsetY above it, speed px a tick; facing is the way it moves and pushes
 * the player.
 */
public class Target {
	public int x, y, offsetY;
	public int facing = 1;
	private int height, speed;

	public void place(int x, int y, int height, int speed) {
		this.x = x;
		this.y = y;
		// The target starts at the top; with facing 1, the first update clamps it back to height
		// and turns it downward.
		this.offsetY = height;
		this.height = height;
		this.speed = speed;
	}

	public void update() {
		offsetY += facing * speed;
		if (offsetY >= height || offsetY <= 0) {
			// Clamps any overshoot: height 10 at speed 4 goes 10, 6, 2, then 0 instead of -2, and
			// turns.
			offsetY = Math.max(0, Math.min(height, offsetY));
			facing = -facing;
		}
	}
}
