/**
 * The target of the level's second shooting spot: it stands offsetY above the ground at (x, y)
 * and faces the way it would push the player.
 */
public class Target {
	public int x, y, offsetY;
	public int facing = 1;
	public int speed;

	public void place(int x, int y, int offsetY, int speed) {
		this.x = x;
		this.y = y;
		this.offsetY = offsetY;
		this.speed = speed;
	}
}
