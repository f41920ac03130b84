import javax.microedition.lcdui.Graphics;

/**
 * The tutorial dialog of the events: a box beside the guide's panel at (2, 84) that shows one
 * text, a few lines at a time. The confirm key or fire turns the page and closes it after the last.
 */
public class Dialog {
	static final int X = 52, Y = 84, WIDTH = 184, LINES = 5;

	/** Frame of the panel drawn beside the box. */
	public int frame;
	public boolean open;
	private TextBuffer text;
	private short[] lines;
	private int firstLine;

	public void play(int textId) {
		text = TextRender.loadText(textId, null);
		lines = null;
		firstLine = 0;
		open = true;
	}

	public void update() {
		if (open && (GameEngine.confirmPressed() || GameEngine.firePressed)) {
			GameEngine.firePressed = false;
			firstLine += LINES;
			// lines is null until the first paint after play, so a press before then only moves
			// the page and cannot close the dialog. lines[0] is the line count.
			if (lines != null && firstLine >= lines[0]) {
				open = false;
			}
		}
	}

	public void paint(Graphics g) {
		if (!open) {
			return;
		}
		TextRender.setGraphics(g);
		if (lines == null) {
			// lines[0] holds the count and the lines start at index 1, hence 1 + firstLine below.
			lines = TextRender.breakLines(text, null, WIDTH - 8, (short) '|');
		}
		// Lines left on this page: 12 lines at firstLine 10 gives 2.
		int count = Math.min(LINES, lines[0] - firstLine);
		// The box keeps the height of LINES lines, so a short last page stays the same size.
		int height = LINES * TextRender.getLineHeight() + 8;
		g.setColor(0x1c3e6c);
		g.fillRect(X, Y, WIDTH, height);
		g.setColor(0xffffff);
		g.drawRect(X, Y, WIDTH - 1, height - 1);
		TextRender.drawLines(text, lines, 1 + firstLine, count, X + 4, Y + 4, Graphics.LEFT | Graphics.TOP);
	}
}
