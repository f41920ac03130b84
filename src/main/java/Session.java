/**
 * The stage being played: its stage code, 4 * (zone + 1) + level, which picks the target areas
 * of SlingshotLevel.
 */
public class Session {
	/**
	 * Same encoding as GameSettings.startStage: 12 is zone 2 with level 0.
	 */
	public static int level;
}
