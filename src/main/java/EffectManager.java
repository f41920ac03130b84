import javax.microedition.lcdui.Graphics;

/**
 * Screen-space particle bursts, and the medal counters and mode flags of the events. slowMode is
 * set while an event is played from the career level, where its intro runs longer.
 */
public class EffectManager {
	public static boolean slowMode;
	/** Medals won since the last score upload, and its bonus. */
	public static int goldCount, silverCount, bronzeCount;
	public static boolean bonusEarned;
	/** A new game asks for the mode of play first. */
	public static boolean choiceRequired = true;
	public static boolean practiceMode;

	// per particle: x, y (8-bit fixed point), speed x, speed y, ticks left, colour
	private int[][] particles = new int[48][6];
	private int[] colours = { 0xffff40, 0xffffff, 0xff8020, 0x40ff40 };

	/**
	 * Sends eight sparks out from (x0, y0), each drifting towards (x1, y1) and living life ticks.
	 */
	public void spawnBurst(int x0, int y0, int x1, int y1, int life) {
		int spawned = 0;
		// Takes the first free slots. Fewer than eight sparks appear when the pool is nearly full,
		// and none when it is full.
		for (int i = 0; i < particles.length && spawned < 8; i++) {
			if (particles[i][4] <= 0) {
				particles[i][0] = x0 << 8;
				particles[i][1] = y0 << 8;
				// The speed covers the distance in life ticks, plus jitter of -256 to 255 (about
				// one pixel a tick). For example, 40 px over 20 ticks gives 512, which is 2 px a
				// tick. life must be above 0.
				particles[i][2] = ((x1 - x0) << 8) / life + (GameEngine.random(512) - 256);
				// Only an upward kick is added, which the gravity in update then pulls back.
				particles[i][3] = ((y1 - y0) << 8) / life - GameEngine.random(512);
				particles[i][4] = life;
				particles[i][5] = colours[GameEngine.random(colours.length)];
				spawned++;
			}
		}
	}

	public void update() {
		for (int i = 0; i < particles.length; i++) {
			if (particles[i][4] > 0) {
				particles[i][4]--;
				particles[i][0] += particles[i][2];
				particles[i][1] += particles[i][3];
				// Gravity: 24/256 px a tick is added to the downward speed every tick.
				particles[i][3] += 24;
			}
		}
	}

	public void draw(Graphics g) {
		for (int i = 0; i < particles.length; i++) {
			if (particles[i][4] > 0) {
				g.setColor(particles[i][5]);
				// A 3 by 3 square centred on the point.
				g.fillRect((particles[i][0] >> 8) - 1, (particles[i][1] >> 8) - 1, 3, 3);
			}
		}
	}
}
