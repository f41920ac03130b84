/**
 * Settings and progress of the game that the screens share: difficulty 0 to 2, the tutorial
 * flags of the events (2 once a tutorial has been shown), the save state and the unlocked worlds.
 */
public class GameSettings {
	public static int difficulty;
	public static int[] tutorialFlags = new int[8];
	public static boolean hasSave;
	public static boolean saveLoaded;
	public static boolean continueMode;
	public static int stageCount;
	public static boolean[] worldUnlocked = { true, false, false };
}
