/**
 * Bounds of the current stage's world in 32-px tiles; the camera centre stays inside them.
 */
public class World {
	/**
	 * The defaults span the whole 64 by 64 tile map.
	 */
	public static int minX = 0, maxX = 64, minY = 0, maxY = 64;
}
