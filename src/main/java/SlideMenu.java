/*
 * Draws a vertical menu list and an animated text panel on a 240 by 320 screen, using TextRender
 * for all text. loadAssets must run first to read the /hdr data, the font image and the text
 * styles; open then selects a language and reloads the current panel. setTarget or applyState
 * loads a text page, breaks it into lines and picks a start position. Each frame, update moves the
 * panel through its slide-in, shown, slide-out and finished phases, and paintSlide draws it at
 * posX, posY. Every instance shares the static header, read and line-break buffers.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SlideMenu {

	/**
	 * Number of menu rows; it is set from the /hdr resource in loadAssets and shared by all
	 * instances.
	 */
	public static int itemCount = 0;
    private TextBuffer title;
    private int rowHeight = 53;

	public void paintTitle(Graphics graphics, int x, int y) {
        TextRender.setGraphics(graphics);
        TextRender.drawText(this.title, x, y, 33);
    }

	/**
	 * Draws the footer labels at y 318 and every row, highlighting the row equal to selected.
	 * compactLayout swaps the left and right footer positions, and screen 55 adds a second footer
	 * label on the other side.
	 */
	public void paintList(Graphics graphics, int selected, int offsetX) {
        TextRender.setGraphics(graphics);
        TextRender.loadHeaderText(selected, 1, this.headerText);
        if (GameEngine.compactLayout) {
            TextRender.drawText(this.headerText, (offsetX + 2), 318, 36);
        } else {
            TextRender.drawText(this.headerText, (offsetX + 238), 318, 40);
        }
        int mode = GameEngine.menu.currentScreen;
        if (mode == 55) {
            TextRender.loadHeaderText(selected, 2, this.headerText);
            if (GameEngine.compactLayout) {
                TextRender.drawText(this.headerText, (offsetX + 238), 318, 40);
            } else {
                TextRender.drawText(this.headerText, (offsetX + 2), 318, 36);
            }
        }

        // cursorX is reset here so the highlight sprite is tiled from x 0 across the 240-pixel
        // width; since only one row can match selected, the tiling runs once per paint.
        this.cursorX = 0;
        int rowIndex = 0;
        while (true) {
            if (rowIndex >= itemCount) {
                return;
            }
            if (rowIndex == selected) {
                MenuScreen.buttonSprite.setFrame(1);
                while (this.cursorX < 240) {
                    // Row centres sit at rowHeight/2 + rowHeight/4 + row*rowHeight. With rowHeight
                    // 53 that is 26 + 13 = 39, so row 2 is at y 145.
                    MenuScreen.buttonSprite.setPosition(this.cursorX, (this.rowHeight >> 1) + (this.rowHeight >> 2) + (rowIndex * this.rowHeight));
                    MenuScreen.buttonSprite.paint(graphics);
                    this.cursorX = this.cursorX + MenuScreen.buttonSprite.getWidth();
                }
            }
            TextRender.loadHeaderText(rowIndex, 0, this.headerText);
            // Row labels come from header text column 0 and are centred at offsetX + 120.
            TextRender.drawText(this.headerText, (offsetX + 120), (this.rowHeight >> 1) + (this.rowHeight >> 2) + (rowIndex * this.rowHeight), 1);
            rowIndex++;
        }
    }

    public int textWidth(int textId) {
        return TextRender.textWidth(TextRender.loadText(textId, null));
    }

    boolean loaded = false;
    Object[] styles = new Object[2];
	Image[] fontImages = new Image[2];
	
	/**
	 * One buffer is shared by every instance and filled by readResource, so a resource is read
	 * only up to 10000 bytes and reads must not overlap.
	 */
	private static final byte[] readBuffer = new byte[10000];
	
    /**
     * Default panel: centred at (120, 152), 232 wide and 276 tall, which spans y 14 to 290.
     */
    public void layout() {
        this.setBounds(120, 152, 232, 276);
    }
	
    /**
     * Reads a whole class-path resource into a new array sized to the bytes read. It returns null
     * when the resource is missing or an IOException occurs, and the stream is closed in every
     * case.
     */
    private byte[] readResource(String path) {
        byte[] data = null;
        InputStream stream = null;

        try {
		    
            if ((stream = (((Object)NovusMidlet.instance).getClass()).getResourceAsStream(path)) != null) {
                int count = stream.read(readBuffer);

                int total;
                // Each read appends at offset total. The loop stops at end of stream, or when the
                // buffer is full and the requested length drops to 0.
                for(total = 0; count > 0; count = stream.read(readBuffer, total, 10000 - total)) {
                    total += count;
                }

                data = new byte[total];
                System.arraycopy(readBuffer, 0, data, 0, total);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException e) { }
        }

        return data;
    }
	
	/**
	 * Fixed numbers assigned once in the constructor. applyState and update use zeroValue,
	 * oneValue and noValue (-1) in place of literals, and paintSlide uses sizeXLarge - 144 as the
	 * 240-pixel screen width.
	 */
	public final int sizeXLarge;
	public final int sizeLarge;
	public final int sizeMedium;
	public final int sizeSmall;
	public final int fourValue;
	public final int threeValue;
	public final int twoValue;
	public final int oneValue;
	public final int zeroValue;
	public final int noValue;
	public final int sizeHuge;
	public final int flagNone;
	public final int stateZero;
	public final int stateOne;
	public final int stateTwo;
	public final int stateThree;
	public final int stateFour;
	public final int width128;
	public final int width256;
    TextBuffer bodyText;
    /**
     * lineBreaks[0] holds the number of lines in bodyText; the entries after it are passed to
     * drawLines from index topLine + 1.
     */
    short[] lineBreaks;
    int cursorX;
    /**
     * Height of one text line in the current style, taken in applyState; paging and auto-sizing
     * add 2 pixels per line.
     */
    int lineHeight;

    public void paintCode(Graphics graphics, int value, int x, int y, int anchor, int reserved) {
        TextRender.setGraphics(graphics);
        TextBuffer digits = TextRender.loadText(201, null);
		// Math.abs makes a value and its negation give the same code.
		value = Math.abs(value);
        // builds five characters from text 201, six bits of the value per character
        this.label = digits.substring(value & 0x3F, (value & 0x3F) + 1);

        int index;
        // Four more shifts take bits 6 to 29 and prepend one character each, so the lowest six
        // bits end up last. For 65 the characters are those at indices 0, 0, 0, 1, 1 of text 201.
        for(index = 1; index < 5; ++index) {
            value >>= 6;
            this.label = digits.substring(value & 0x3F, (value & 0x3F) + 1).concat(this.label);
        }

        TextRender.drawText(this.label, x, y, anchor);
    }

    public void paintText(Graphics graphics, int textId, int x, int y, int anchor) {
        TextRender.setGraphics(graphics);
        TextRender.drawText(TextRender.loadText(textId, null), x, y, anchor);
    }

    
    public void paintIcon(Graphics graphics, int textId, int x, int y, int ignored, int anchor) {
        TextRender.setGraphics(graphics);
        TextRender.drawText(TextRender.loadText(textId, null), x, y, anchor);
    }

    /**
     * Must run before any drawing. It hands the midlet to TextRender, sets itemCount from /hdr,
     * loads the main font image into fontImages[0] and makes style 0 current. The /hdr and font
     * steps each catch their own failure, so the style setup still runs.
     */
    public void loadAssets() {
        TextRender.setMidlet(NovusMidlet.instance);

        try {
            itemCount = TextRender.checkBytes(readResource("/hdr"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.fontImages[0] = Image.createImage(String.valueOf('/').concat("FS3_mainfont.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // styles[0] and styles[1] are built from 0 and 3; applyState always switches back to
        // styles[0] before measuring lines.
        this.styles[0] = TextRender.createStyle(zeroValue);
        this.styles[1] = TextRender.createStyle(3);
        TextRender.setStyle(this.styles[0]);
    }	

    public int lookupValue(int index) {
        return TextRender.getCount(index);
    }

    /**
     * Sets TextRender's language, then reads that language's name from header column 0. A
     * lowercased "français" sets GameEngine.frenchFlag, and nothing here clears it.
     */
    public void open(byte language) {
        TextRender.isLanguage(language);
        TextBuffer languageName = new TextBuffer("");
        TextRender.loadHeaderText(language, 0, languageName);
        if (languageName.toString().toLowerCase().equals("fran\u00e7ais")) {
            GameEngine.frenchFlag = true;
        }

        // The three calls sit in separate try blocks, so an exception in one still lets the others
        // and the language switch run.
        try {
            TextRender.unusedAction(oneValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            TextRender.unusedAction(twoValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            TextRender.unusedAction(threeValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.loaded = true;
        GameEngine.setLanguage(language);
        // reapply reloads the open panel's text so that it shows in the new language.
        this.reapply();
    }
	
    /**
     * homeX and homeY are the panel centre, since paintSlide subtracts half the width and height.
     * baseX keeps the centre X that scrollBy offsets from.
     */
    private void setBounds(int x, int y, int width, int height) {
		this.itemWidth = width;
        this.itemHeight = height;
        this.homeX = x;
        this.baseX = this.homeX;
        this.homeY = y;
    }

    /**
     * The offset is applied to baseX, not to the current home, so calls do not add up: with baseX
     * 120, scrollBy(10) then scrollBy(-5) leaves homeX at 115. The panel moves horizontally at
     * once, and Y is unchanged.
     */
    public void scrollBy(int offset) {
        this.homeX = this.baseX + offset;
        this.posX = this.homeX;
    }

    /**
     * Bounds are set first because applyState reads itemWidth and itemHeight for the start
     * position, the rolled-up height and the page size.
     */
    public void setTarget(int id, int textId, int flags, int mode, int width, int height, int x, int y) {
        this.setBounds(x, y, width, height);
        this.applyState(id, textId, flags, mode);
    }

    public void reapply() {
        // -123 is the constructor's marker for no page set yet.
        if (this.pageId != -123) {
            this.applyState(this.pageId, this.pageTextId, this.pageFlags, this.pageMode);
        }
    }

    /**
     * Stores the page so reapply can repeat it, then sets up the panel. In flags, bit 256 sets
     * scrolling, which turns off left/right paging in update; bit 128 sizes the box to the text;
     * and the low five bits become kind, where 4 draws the strip background. In mode, the low
     * three bits pick the entry edge, bit 64 starts the panel rolled up, and bits 7 to 9 pick the
     * exit edge.
     */
    public void applyState(int id, int textId, int flags, int mode) {
        this.pageId = id;
        this.pageTextId = textId;
        this.pageFlags = flags;
        this.pageMode = mode;
        this.kind = flags;
        // A panel with id -1 has no top offset; any other id leaves 20 pixels above the text.
        if (id == this.noValue) {
            this.topOffset = this.zeroValue;
        } else {
            this.topOffset = 20;
        }

        if ((flags & 256) == 256) {
            this.scrolling = true;
        } else {
            // Clearing pending key presses keeps a press made before the page opened from paging
            // it at once.
            this.scrolling = false;
            GameEngine.leftPressed = false;
            GameEngine.rightPressed = false;
        }

        TextRender.setStyle(this.styles[this.zeroValue]);
        this.lineHeight = TextRender.getLineHeight();

        this.bodyText = TextRender.loadText(textId, null);
        this.lineBreaks = null;
	    // Line breaking writes into the shared lineBreakBuffer; lineBreaks[0] is the line count.
	    this.lineBreaks = TextRender.breakLines(this.bodyText, lineBreakBuffer, 220, (short)124);	
		
	    // Box height is the line count times (lineHeight + 2), capped at 276, plus topOffset and
	    // 4. For example, 5 lines at lineHeight 14 give 80 + 20 + 4 = 104 pixels, 236 wide,
	    // centred again at (120, 152).
	    if ((flags & 128) == 128) {
            int textHeight = this.lineBreaks[0] * (this.lineHeight + 2);
            int boxWidth = 232;
			
            if (textHeight > 276) {
                textHeight = 276;
            }

            this.setBounds(120, 152, boxWidth + 4, textHeight + this.topOffset + 4);
        }

        this.kind = flags & 31;
        this.direction = mode;
        this.lastW = id;
        this.lastX = textId;
        // With bit 64, hiddenHeight covers all but 20 pixels of the height, and update unrolls the
        // panel once it reaches home.
        if ((this.direction & 64) == 64) {
            this.hiddenHeight = this.itemHeight - 20;
        }

        // Direction 0 means no animation: the panel is shown at home at once, in phase 1.
        if (this.direction == this.zeroValue) {
            this.phase = this.oneValue;
            this.posX = this.homeX;
            this.posY = this.homeY;
        } else {
            this.phase = this.zeroValue;
            switch (this.direction & 7) {
                // Start positions lie just off screen: from below at y = 320 + itemHeight, from
                // above at -itemHeight, from the right at 240 + itemWidth, and from the left at
                // -itemWidth. update replaces these first velocities with its easing on the first
                // frame.
                case 1:
                    this.posX = this.homeX;
                    this.posY = 320 + this.itemHeight;
                    this.velX = 0;
                    this.velY = -4;
                    break;
                case 2:
                    this.posX = this.homeX;
                    this.posY = 0 - this.itemHeight;
                    this.velX = 0;
                    this.velY = 4;
                    break;
                case 3:
                    this.posX = 0 + 240 + this.itemWidth;
                    this.posY = this.homeY;
                    this.velX = -4;
                    this.velY = 0;
                    break;
                case 4:
                    this.posX = 0 - this.itemWidth;
                    this.posY = this.homeY;
                    this.velX = 4;
                    this.velY = 0;
                    break;
                default:
                    // No entry edge: the panel starts at home, where update unrolls it if asked.
                    this.posX = this.homeX;
                    this.posY = this.homeY;
            }
        }

        this.tickCount = this.zeroValue;
        this.topLine = this.zeroValue;
        this.result = this.noValue;
        // Lines per page: (itemHeight + 2) / (lineHeight + 2), so (276 + 2) / (14 + 2) = 17 with
        // integer division.
        this.stepSize = (this.itemHeight + 2) / (this.lineHeight + 2);
    }

    /**
     * Advances the panel by one frame. It returns -1 while the panel is active and 255 once it is
     * finished (phase 3).
     */
    public int update() {
        if (this.phase == 3) {
            return 255;
        } else {
            // phase 0 slides in, 1 is shown, 2 slides out, 3 is finished
            switch (this.phase) {
                case 0:
                    // Once at home, a rolled-up panel unrolls by a quarter of what is still hidden
                    // each frame (256, 192, 144, 108 ...) until it drops under 4 pixels and snaps
                    // to 0. The next frame then enters phase 1.
                    if (this.posX == this.homeX && this.posY == this.homeY) {
                        if (this.hiddenHeight > 0) {
                            this.hiddenHeight -= this.hiddenHeight >> 2;
                            if (this.hiddenHeight < 4) {
                                this.hiddenHeight = 0;
                            }
                        } else {
                            this.phase = 1;
                        }
                    } else {
                        switch (this.direction & 7) {
                            case 1:
                                this.velX = 0;
                                // Speed is a quarter of the remaining distance, at least 1, so the
                                // panel eases in and lands exactly on home without overshooting;
                                // from 596 to 152 the first step is -111. Shift binds looser than
                                // subtraction, so this is (posY - homeY) >> 2.
                                this.velY = 0 - (this.posY - this.homeY >> 2);
                                if (this.velY == 0) {
                                    this.velY = -1;
                                }
                                break;
                            case 2:
                                this.velX = 0;
                                this.velY = this.homeY - this.posY >> 2;
                                if (this.velY == 0) {
                                    this.velY = 1;
                                }
                                break;
                            case 3:
                                this.velX = 0 - (this.posX - this.homeX >> 2);
                                this.velY = 0;
                                if (this.velX == 0) {
                                    this.velX = -1;
                                }
                                break;
                            case 4:
                                this.velX = this.homeX - this.posX >> 2;
                                this.velY = 0;
                                if (this.velX == 0) {
                                    this.velX = 1;
                                }
                                break;
                        }

                        this.posX += this.velX;
                        this.posY += this.velY;
                    }
                    return -1;
                case 1:
                    if (!this.scrolling) {
                        // Left and right page by stepSize lines only when scrolling is off. Paging
                        // back clamps at 0, and a forward step that would start at or past the
                        // last line is undone; with 30 lines and stepSize 17, topLine goes 0, 17,
                        // then stays at 17. Each press is consumed.
                        if (GameEngine.leftPressed) {
                            this.topLine -= this.stepSize;
                            if (this.topLine < 0) {
                                this.topLine = 0;
                            }

                            GameEngine.leftPressed = false;
                        }

                        if (GameEngine.rightPressed) {
                            this.topLine += this.stepSize;
                            if (this.topLine >= this.lineBreaks[0]) {
                                this.topLine -= this.stepSize;
                            }

                            GameEngine.rightPressed = false;
                        }
                    }
                    return -1;
                case 2:
                    // With bit 64, the panel first rolls up 20 pixels per frame until only its top
                    // 20 pixels are left, then leaves.
                    if ((this.direction & 64) == 64 && this.hiddenHeight < this.itemHeight - 20) {
                        this.hiddenHeight += 20;
                        if (this.hiddenHeight > this.itemHeight - 20) {
                            this.hiddenHeight = this.itemHeight - 20;
                        }
                    } else {
                        // Bits 7 to 9 of the direction choose the exit: 0 ends at once, 1 is up, 2
                        // down, 3 left and 4 right, each at 20 pixels per frame. Mode 128, for
                        // example, exits upward.
                        switch (this.direction >> 7 & 7) {
                            case 0:
                                this.phase = 3;
                                break;
                            case 1:
                                this.velX = 0;
                                this.velY = -20;
                                break;
                            case 2:
                                this.velX = 0;
                                this.velY = 20;
                                break;
                            case 3:
                                this.velX = -20;
                                this.velY = 0;
                                break;
                            case 4:
                                this.velX = 20;
                                this.velY = 0;
                        }

                        this.posX += this.velX;
                        this.posY += this.velY;
                        // The panel is finished once its centre is more than half its size outside
                        // the 240 by 320 screen.
                        if (this.posX < 0 - (this.itemWidth >> 1)
                                || this.posX > 0 + 240 + (this.itemWidth >> 1)
                                || this.posY < 0 - (this.itemHeight >> 1)
                                || this.posY > 0 + 320 + (this.itemHeight >> 1)) {
                            this.phase = 3;
                        }
                    }
                    return -1;
                case 3:
                    return this.result;
            }
            return -1;
        }
    }

    private final int colorB;
    int pageId;
    int pageTextId;
    int pageFlags;
    int pageMode;
    /**
     * Phase 3 is finished, so starting there means nothing is drawn until a page is applied.
     */
    private int phase = 3;
    private int direction = 0;
    private int result = 255;
    /**
     * White, as 0xRRGGBB.
     */
    private int drawColor = 16777215;
    private final int kindZero;
    private final int kindOne;
    private final int kindTwo;
    private final int kindThree;

    private int kind;
    private int posX;
    private int posY;
    private int itemWidth;
    private int itemHeight;
    private int homeX;
    private int homeY;
    private int velX;
    private int velY;
    private int topOffset;
    private boolean scrolling;
    private int stepSize;
    private TextBuffer label;
    private int tickCount = 0;
    private int topLine = 0;
    private int hiddenHeight = 0;
    private int gapSize = 1;
    /**
     * Both buffers are static and shared by every instance, so breaking one panel's text writes
     * over the breaks another panel passed in the same buffer.
     */
    private static TextBuffer headerText = new TextBuffer("");
    private static short[] lineBreakBuffer = new short[150];

    /**
     * Draws the panel unless it is finished. Its left edge is posX - itemWidth/2, and its text top
     * is posY - itemHeight/2 + topOffset.
     */
    public void paintSlide(Graphics graphics) {
        if (this.phase != 3) {
            TextRender.setGraphics(graphics);
            graphics.setColor(this.drawColor);
            if (this.kind == 4) {
                // Kind 4 clips to the visible body, whose height shrinks by topOffset and
                // hiddenHeight, and tiles the strip image three times from the left edge;
                // drawImage anchor 20 is TOP | LEFT.
                graphics.setClip(this.posX - (this.itemWidth >> 1), this.posY - (this.itemHeight >> 1) + this.topOffset - 1, this.itemWidth, this.itemHeight - this.topOffset - this.hiddenHeight);
                graphics.drawImage(MenuScreen.upperStripImage, this.posX - (this.itemWidth >> 1), this.posY - (this.itemHeight >> 1) + this.topOffset - 1, 20);
                graphics.drawImage(MenuScreen.upperStripImage, this.posX - (this.itemWidth >> 1) + MenuScreen.upperStripImage.getWidth(), this.posY - (this.itemHeight >> 1) + this.topOffset - 1, 20);
                graphics.drawImage(MenuScreen.upperStripImage, this.posX - (this.itemWidth >> 1) + (MenuScreen.upperStripImage.getWidth() << 1), this.posY - (this.itemHeight >> 1) + this.topOffset - 1, 20);
                // The clip is reset to the whole 240 by 320 screen (384 - 144 = 240) before the
                // strip background is drawn over the same rectangle.
                graphics.setClip(0, 0, sizeXLarge - 144, 320);
                GameEngine.drawStripBackground(graphics, this.posX - (this.itemWidth >> 1), this.posY - (this.itemHeight >> 1) + this.topOffset - 1, this.itemWidth, this.itemHeight - this.topOffset - this.hiddenHeight);
            }

            if (this.caption != null) {
                // The caption is centred 16 pixels below the top edge, in yellow (0xFFFF00).
                GameEngine.drawCaption(graphics, this.caption, GameEngine.captionFont, this.posX, this.posY - (this.itemHeight >> 1) + 16, 33, 16776960, 0);
            }

            // Draws at most one page of lines, starting at line topLine+1, because index 0 of
            // lineBreaks holds the count.
            if (this.lineBreaks[0] - this.topLine > this.stepSize) {
                TextRender.drawLines(this.bodyText, this.lineBreaks, this.topLine + 1, this.stepSize, this.posX, this.posY + this.topOffset - (this.itemHeight >> 1), 17);
            } else {
                // Fewer lines than a page remain here: 30 lines with topLine 17 and stepSize 17
                // draw the last 13, starting from lineBreaks index 18.
                TextRender.drawLines(this.bodyText, this.lineBreaks, this.topLine + 1, this.lineBreaks[0] - this.topLine, this.posX, this.posY + this.topOffset - (this.itemHeight >> 1), 17);
            }

            // Arrows appear only when the text is longer than one page. One sits a quarter width
            // left of centre when earlier lines exist, and the other, drawn with transform 3, sits
            // right of centre when later lines do.
            if (this.lineBreaks[0] > this.stepSize) {
                if (this.topLine > 0) {
                    GameEngine.arrowSprite.setTransform(0);
                    GameEngine.arrowSprite.setRefPixelPosition(this.posX - (this.itemWidth >> 2), this.posY + (this.itemHeight >> 1));
                    GameEngine.arrowSprite.paint(graphics);
                }

                if (this.topLine < this.lineBreaks[0] - this.stepSize) {
                    GameEngine.arrowSprite.setTransform(3);
                    GameEngine.arrowSprite.setRefPixelPosition(this.posX + (this.itemWidth >> 2), this.posY + (this.itemHeight >> 1));
                    GameEngine.arrowSprite.paint(graphics);
                }
            }

        }
    }

	/**
	 * Sets fixed values and starts finished, with pageId -123 so reapply does nothing. The default
	 * 220 by 300 panel centred at (120, 160) is replaced by layout's 232 by 276 panel at (120,
	 * 152).
	 */
	public SlideMenu() {
        this.rowHeight = 53;
        this.lineHeight = 0;
        this.stepSize = 0;
        this.scrolling = false;
        this.topOffset = 0;
        this.caption = null;
        this.bodyText = null;
        this.lineBreaks = null;
        this.label = null;
        this.gapSize = 1;
        this.noValue = -1;
        this.zeroValue = 0;
        this.oneValue = 1;
        this.twoValue = 2;
        this.threeValue = 3;
        this.fourValue = 4;
        this.flagNone = 0;
        this.sizeSmall = 64;
        this.sizeMedium = 128;
        this.sizeLarge = 256;
        this.sizeXLarge = 384;
        this.sizeHuge = 512;
        this.stateZero = 0;
        this.stateOne = 1;
        this.stateTwo = 2;
        this.stateThree = 3;
        this.stateFour = 4;
        this.width128 = 128;
        this.width256 = 256;
        this.kindZero = 0;
        this.kindOne = 1;
        this.kindTwo = 2;
        this.kindThree = 3;
        this.phase = 3;
        this.direction = 0;
        this.kind = 0;
        this.result = 255;
        this.tickCount = 0;
        this.topLine = 0;
        this.hiddenHeight = 0;
        this.homeX = 120;
        this.homeY = 160;
        this.itemWidth = 220;
        this.itemHeight = 300;
        this.shadeColor = 0x666666;
        this.topOffset = 0;
        this.scrolling = false;
        this.stepSize = 0;
        this.margin = 20;
        this.lineSpacing = 12;
        this.colorA = 0xB6CD84;
        this.colorB = 0x8F3C2D;
        this.pageId = -123;
        this.layout();
    }
	
	private String caption;
    private final int margin;
    private int lineSpacing;
    private int shadeColor;
    /**
     * lastX and lastW keep the textId and id given to applyState.
     */
    private int lastX;
    private int lastW;
    private int baseX;
    private final int colorA;
	
}
