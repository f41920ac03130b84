/**
 * The level's camera start for the events played from the career (EffectManager.slowMode): the
 * wall-ball intro scrolls the view up from this tile row to the stand, so it lies below every
 * stand's view centre and keeps the view inside the 64-row map.
 */
public class Level {
	/**
	 * Must stay below every stand's view centre and inside the 64 rows that World allows.
	 */
	public static int startRows = 58;
}
