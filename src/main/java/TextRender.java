/*
 * Draws text on a shared static Graphics in the current style and lays text out into lines that
 * fit a width. Strings come from a resource table loaded by loadStrings and are handed out by id
 * through loadText. setGraphics must run before any drawing, and loadStrings before any loadText.
 * breakLines and drawLines both measure with the current style's font, so the same style should be
 * active for both.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class TextRender {
    private static int start = 0;
    private static int limit = -1;
    private static String[] strings;
    private static byte language = -1;
    private static Graphics graphics;
    public static MIDlet midlet;

    // Current text style
    public static FontSpec style = new FontSpec(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 0, true);

    // ---- Style ----
    public static Object createStyle(int v)
    {
        // Style 0 keeps the shadow and styles 1 to 3 turn it off; any other value keeps the
        // default colour with the shadow on.
        int c = 0x7E7A7E;
        int sepColor = 0;
        boolean shadow = true;

        if (v == 0) { sepColor = 0x1C3E6C; c = 0xFFFFFF; shadow = true; }
        else if (v == 1) { sepColor = 0xFFFFFF; c = 0xFFFFFF; shadow = false; }
        else if (v == 2) { c = 0xFFFFFF; shadow = false; }
        else if (v == 3) { c = 0xFF0000; shadow = false; }
        return new FontSpec(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), c, sepColor, shadow);
    }

    public static void setStyle(Object newStyle)
    {
    	TextRender.style = (FontSpec)newStyle;
    }
    public static int getLineHeight()
    {
        return style.font.getHeight();
    }

    public static void drawText(TextBuffer buf, int x, int y, int hvAlign)
    {
        if (buf == null || buf.text == null) return;
        drawString(buf.text, x, y, hvAlign);
    }

    public static void drawSubstring(TextBuffer buf, int start, int len, int x, int y, int hvAlign)
    {
        // A range outside the buffer, or one of zero length, draws nothing.
        if (len <= 0 || start < 0 || (start + len) > buf.text.length()) return;
        String s = buf.text.substring(start, start + len);
        drawString(s, x, y, hvAlign);
    }

    static void drawString(String s, int x, int y, int hvAlign)
    {
    	TextRender.graphics.setFont(TextRender.style.font);
        int fontHeight = TextRender.style.font.getHeight();
        if (s == null) return;

        int width = measureWidth(s);

        int dx = 0;
        int dy = 0;

        // Alignment is turned into a top-left offset by hand: width 40 with HCENTER at x 100 draws
        // from x 80. This also allows VCENTER, which Graphics.drawString rejects for text, and
        // lets the shadow use the same offset.
        if ((hvAlign & Graphics.RIGHT) != 0) dx = -width;
        else if ((hvAlign & Graphics.HCENTER) != 0) dx = -(width >> 1);
        
        if ((hvAlign & Graphics.BOTTOM) != 0) dy = -fontHeight;
        else if ((hvAlign & Graphics.VCENTER) != 0) dy = -fontHeight / 2;

        // With the shadow flag on, a copy is drawn one pixel right and down in the shadow colour
        // before the main text, giving a drop shadow.
        if (style.shadow) 
        {
        	graphics.setColor(style.shadowColor);
        	TextRender.graphics.drawString(s, x + dx + 1, y + dy + 1, Graphics.LEFT | Graphics.TOP);
        }

        graphics.setColor(style.color);
        TextRender.graphics.drawString(s, x + dx, y + dy, Graphics.LEFT | Graphics.TOP);
    }
    public static void drawLines(TextBuffer buf, short[] breaks, int first, int count, int x, int y, int hvAlign)
    {
        // Line indexes are 1-based because breaks[0] holds the count: pass first of at least 1,
        // and keep first + count - 1 within breaks[0].
        int lineEnd = first + count;
        int lineHeight = getLineHeight();
        // The break character sits two slots after the count, just past the end offset.
        int breakChar = breaks[(breaks[0] & 0xffff) + 2];
        for (int i = first; i < lineEnd; i++)
        {
            // Masking with 0xffff reads offsets as unsigned, allowing positions up to 65535.
            int lineStart = breaks[i]& 0xffff ;    
            int lineLen = (breaks[i+ 1]& 0xffff )- lineStart;
            // A line that ends in the break character drops it before drawing.
            if (buf.charAt((breaks[i + 1]& 0xffff ) - 1) == breakChar) lineLen--;

            drawSubstring(buf, lineStart, lineLen, x, y, hvAlign);
            y += style.font.getHeight();
        }
    }

    private static int charAdvance(TextBuffer buf, int ucs)
    {
        // Adds one extra pixel per character, so layout widths exceed stringWidth by the character
        // count.
        return style.font.charWidth((char)ucs) + 1;
    }

    /**
     * Splits the text into lines that fit width, breaking at breakChar characters, after the last
     * space, or mid-word when no space was seen, and returns the layout that drawLines reads.
     */
    public static short[] breakLines(TextBuffer buf, short[] breakBuf, int width, short breakChar)
    {
        int start = 0;
        // The default buffer of 100 slots holds up to 97 lines, because the count, the end offset
        // and the break character take three slots.
        if (breakBuf == null) breakBuf = new short[100];

        boolean squeeze = true; // trim the array to its used length
        // When limit is 0 or more, it caps how many characters are laid out; at -1 the whole text
        // is used.
        int end = (limit >= 0) ? limit : buf.text.length();

        int iBreak = 0;
        int lineStart = start;
        int lineWidth = 0;
        int wordWidth = 0;
        int lastSpace = -1;

        iBreak = 1;
        for (int i = start; i < end+start; i++)
        {
            char ch;
            // With breakChar as newline and a wide width, the text ab, newline, cd gives [2, 0, 3,
            // 5, newline], and drawLines then draws ab and cd.
            if ((ch = (char)buf.charAt(i)) == breakChar)
            { 
            	breakBuf[iBreak++] = (short)lineStart; 
            	lineStart = i + 1; 
            	lineWidth = 0; 
            	wordWidth = 0; 
            	lastSpace = -1;
            }
            else
            {
                if (ch == ' ') { lastSpace = i; wordWidth = 0; }
                int advance = charAdvance(buf, ch);

                lineWidth += advance;
                wordWidth += advance;
                if (lineWidth > width) 
                {
                	breakBuf[iBreak++] = (short)lineStart;
                	// When no space has been seen, the current character starts the next line.
                	// Otherwise the line restarts after the last space and carries the width of
                	// the partial word.
                	if (lastSpace == -1) 
                	{ lineStart = i; lineWidth = advance; wordWidth = 0; }
                	else 
                	{
                        lineStart = lastSpace + 1;
                        lastSpace = -1;
                        lineWidth = wordWidth;
                        wordWidth = 0;
                    }

                }
            }
        }
        // The tail after the last break becomes a line only if it holds a character, so empty text
        // yields [0, 0, breakChar] with no lines.
        if (lineStart <= end+start - 1) 
        {
        	breakBuf[iBreak++] = (short)lineStart;
        }

        breakBuf[iBreak] = (short)(end+start);
        breakBuf[0] = (short)(iBreak-1);
        // Stores breakChar after the end offset so drawLines can recognise the break character; the
        // trimmed array has count + 3 slots.
        breakBuf[(breakBuf[0]  & 0xffff )+ 2] = breakChar;

        if (squeeze) 
        {
        	// count + 3 covers the count slot, the line starts, the end offset and the break
        	// character.
        	short[] shorter = new short[(breakBuf[0] & 0xffff) + 3];
            System.arraycopy(breakBuf, 0, shorter, 0, shorter.length);
        	breakBuf = shorter;
        }

        return breakBuf;
    }

    public static int textWidth(TextBuffer buf)
    {
        return measureWidth(buf.text);
    }

    static int measureWidth(String s)
    {
        return style.font.stringWidth(s);
    }

    public static int checkBytes(byte[] bytes)
    {
    	return 1;
    }
    public static TextBuffer loadHeaderText(int stringId, int textId, TextBuffer buf)
    {
    	System.out.println("getheaderstring    textid=="+textId);
        // stringId is not used; only textId selects the string.
        return loadText(textId, buf);
        
    }
    public static TextBuffer loadText(int id, TextBuffer buf)
    {
        if (buf == null) buf = new TextBuffer(null);
        // loadStrings must have run and id must be inside the table; cursor records the id.
        buf.text = strings[id];
        buf.cursor = id;
        return buf;
    }
    
    public static boolean isLanguage(int id)
    {
        System.out.println("load string");
    	// Each call reloads the whole string table before comparing.
    	loadStrings("/lang2.data");
    	System.out.println("end load string");

        return (language == id);
    }

    public static void loadStrings(String filename)
    {
        InputStream in = null;
        // An IOException is swallowed, leaving strings not yet read as null.
        try
        {    
            int byte0, byte1;

            // Read through this class: String.class cannot see the suite's resources everywhere.
            in = TextRender.class.getResourceAsStream(filename);
            // The layout is a two-byte little-endian count, then for each string a two-byte
            // little-endian length followed by that many UTF-8 bytes.
            byte0 = in.read();
            byte1 = in.read();

            int count = readShort(byte0, byte1);
            strings = new String[count];
            for (int i = 0; i < count; i++)
            {
                byte0 = in.read();
                byte1 = in.read();
                int strsiz = readShort(byte0, byte1);
                
                byte[] stringbytes = new byte[strsiz];
                // A single read may return fewer bytes than requested, so read until all are in.
                new DataInputStream(in).readFully(stringbytes);
                String str = new String(stringbytes, "UTF-8");

                strings[i] = str;
            }
        }
        catch (IOException ioe) {}
        finally
        {
            if (in != null)
            {
                try { in.close(); } catch (IOException e) { }
            }
        }
    }

    static int readShort(int byte0, int byte1)
    {
        if (byte1 < 0)
        { byte1 += 256; }
        // byte0 is the low byte, so 44 and 1 give 1 * 256 + 44 = 300.
        int num = (byte1 << 8) + byte0;
        if (byte0 < 0)
        { num += 256; }
        return num;
    }

    public static void setMidlet(MIDlet newMidlet)
    {
    	TextRender.midlet = newMidlet;
    }
    
    public static void setGraphics(Graphics g)
    {
        graphics=null;
    	TextRender.graphics = g;
    }
    
    public static int getCount(int p0) { return 0; }
    public static void unusedAction(int x) {}

}
