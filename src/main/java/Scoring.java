/**
 * Score limits per difficulty: column 0 gold, 1 silver, 2 bronze, 3 the pass mark of altMode,
 * where a round only passes or fails.
 */
public class Scoring {
	public static boolean altMode;
	/**
	 * Rows are by difficulty; in every row the pass mark equals bronze.
	 */
	public static int[][] thresholds = { { 1500, 1000, 500, 500 }, { 2000, 1500, 1100, 1100 }, { 2500, 1800, 1100, 1100 } };

	/**
	 * The mode of play chosen for a new game: 0 medals, 1 pass or fail.
	 */
	public void choose(int mode) {
		// Any mode but 1 plays for medals.
		altMode = mode == 1;
	}
}
