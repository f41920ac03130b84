/*
 * Contract for a drawable game screen that reports whether it is active and its state, takes input
 * as x, y and a mode, and can be reset.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
	public boolean isActive();
	public int getState();
	public void handleInput(int x, int y, int mode);
	public void reset();
	public void render(Graphics g, SpriteCanvas cv);
}
