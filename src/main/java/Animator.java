/**
 * The level's rewards and markers: isClaimed(i) is true once occupy(i) has claimed reward i, and
 * every kind of lane entry has a marker frame and a medal icon (0 gold, 1 silver, 2 bronze,
 * 3 none).
 */
public class Animator {
	/**
	 * Indices 0 and 5 are the level's two shooting spots. See GameEngine.updateLevel.
	 */
	private boolean[] claimed = new boolean[8];
	/**
	 * Indexed by event type. enterLevel copies types 0 to 8 in.
	 */
	public int[] medals = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };

	public boolean isClaimed(int i) {
		return claimed[i];
	}

	public void occupy(int i) {
		claimed[i] = true;
	}

	public int frameOf(int kind) {
		return kind;
	}

	public int iconOf(int kind) {
		return medals[kind];
	}
}
