/**
 * Settings and progress of the game that the screens share: difficulty 0 to 2, the tutorial
 * flags of the events (2 once a tutorial has been shown), the save state and the unlocked worlds.
 */
public class GameSettings {
	/**
	 * Index by world: world 0 is difficulty 0, up to world 2 at difficulty 2.
	 */
	public static int difficulty;
	public static int[] tutorialFlags = new int[8];
	public static boolean hasSave;
	public static boolean saveLoaded;
	public static boolean continueMode;
	public static int stageCount;
	/**
	 * Only world 0 is open at first; the rest must be set true before their event lists can be
	 * picked.
	 */
	public static boolean[] worldUnlocked = { true, false, false };
	/** How the career starts: 0 continue, 1 new game, 4, 8 or 12 at the first stage of a world. */
	public static int careerStart;

	/**
	 * Sets up the career that the engine starts once the menu hands over (screen 9).
	 */
	public void startLevel(SpriteCanvas canvas, int start) {
		careerStart = start;
	}

	/**
	 * Plays one event on its own: type is the event (3 to 8) and stageCode the stage it stands
	 * on, 4 * (zone + 1) + level; the zone is the world, whose index is the difficulty.
	 */
	public void startStage(int stageCode, int type) {
		// Stage code 12 gives difficulty 2 and 4 gives 0; the level part drops out while it stays
		// below 4.
		difficulty = stageCode / 4 - 1;
		GameEngine.startEvent(stageCode, type);
	}
}
