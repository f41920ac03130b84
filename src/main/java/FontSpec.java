/*
 * Holds a font with its text colour, shadow colour and whether a shadow is drawn; the constructor
 * sets all four.
 */
import javax.microedition.lcdui.Font;

public class FontSpec
{
  Font font;
  int color;
  int shadowColor;
  boolean shadow = false;

  public FontSpec(Font _font, int _color, int _shadowColor, boolean _shadow) {
    this.font = _font;
    this.color = _color;
    this.shadowColor = _shadowColor;
    this.shadow = _shadow;
  }
}
