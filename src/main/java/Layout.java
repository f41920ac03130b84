/**
 * Layout entries of the background images: layoutTable by zone and image, layoutSlots by the
 * tile-set slot that StageLoader loaded the image into.
 */
public class Layout {
	/**
	 * Sixteen tile-set slots, filled by StageLoader.
	 */
	public int[] layoutSlots = new int[16];
	/**
	 * Three zones, with up to ten images each.
	 */
	public int[][] layoutTable = new int[3][10];
}
