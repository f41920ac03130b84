import javax.microedition.lcdui.Graphics;

/**
 * The events that stand on the free-roam map, which the hint marker points at, and the bonus
 * slots that the level's shooting spots earn: each slot is extra time in the events (see
 * CatSprite.getSpeed).
 */
public class Lanes {
	/** Per event: world x and y of its stand, its stage code and its kind (the event type). */
	public int[][] entries = new int[0][4];
	/** Bonus slots earned. */
	public int bonusSlots;

	// the "+" popup of the last slot earned: screen x, y and ticks left
	private int popupX, popupY, popupTicks;

	/**
	 * Index of the entry nearest to the world point, or -1 when there is none.
	 */
	public int findNearest(int x, int y) {
		int nearest = -1;
		// Squared distances are kept as longs so that far-apart points cannot overflow an int.
		long best = Long.MAX_VALUE;
		for (int i = 0; i < entries.length; i++) {
			long dx = entries[i][0] - x, dy = entries[i][1] - y;
			// Strict less-than keeps the first of equally near entries; an empty table leaves -1.
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				nearest = i;
			}
		}
		return nearest;
	}

	/**
	 * Adds count bonus slots, shown as a popup that rises from the screen point for ticks frames.
	 */
	public void addSlot(int screenX, int screenY, int count, int ticks) {
		// Slots add up, but a new popup replaces one that is still rising.
		bonusSlots += count;
		popupX = screenX;
		popupY = screenY;
		popupTicks = ticks;
	}

	public void paint(Graphics g) {
		if (popupTicks > 0) {
			popupTicks--;
			// The popup rises 2 px a frame, so 10 ticks lift it 20 px before it disappears.
			popupY -= 2;
			GameEngine.drawSprite(g, GameEngine.plus5Id, popupX, popupY, Graphics.HCENTER | Graphics.VCENTER, 0);
		}
	}
}
