import javax.microedition.lcdui.Font;

public class FontSpec
{
  Font font;
  int spacing;
  int baseline;
  /**
   * Defaults to false but the constructor always sets it.
   */
  boolean bold = false;

  public FontSpec(Font _font, int _spacing, int _baseLine, boolean _bold) {
    this.font = _font;
    this.spacing = _spacing;
    this.baseline = _baseLine;
    this.bold = _bold;
  }
}
