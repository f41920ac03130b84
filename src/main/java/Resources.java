import javax.microedition.lcdui.Image;

/**
 * The menu's full-screen background, drawn behind the texts of screens 6 and 58.
 */
public class Resources {
	/**
	 * Shared by screens 6 and 58, so replacing it changes both.
	 */
	public Image backgroundImage;
}
