/**
 * Mutable wrapper around a String. append changes this buffer, while concat and substring return
 * new ones.
 */
public class TextBuffer
{
      /**
       * length and charAt call into this string directly, so it must not be null when they run.
       */
      String text;
      int cursor;
      int hash = 0;

      public TextBuffer(String text)
      {
            this.text = text;
      }

      public TextBuffer append(TextBuffer data)
      {
            this.text = (this.text + data.text);
            return this;
      }

      /**
       * Returns the UTF-16 unit cast to short, so values above 32767 come back negative. Any index
       * at or past the end returns 0, while a negative index still throws from String.charAt.
       */
      public short charAt(int index)
      {
            if (index < this.text.length())
            {
                  return (short)this.text.charAt(index);
            }
            return 0;
      }

      /**
       * Copies this text into a new buffer and appends to the copy, so neither operand changes.
       */
      public TextBuffer concat(TextBuffer data)
      {
            TextBuffer textbuffer = new TextBuffer(null);
            textbuffer.text = this.text;
            textbuffer.append(data);
            return textbuffer;
      }

      public String toString()
      {
            return this.text;
      }

      public int length()
      {
            return this.text.length();
      }

      /**
       * Follows String.substring: end is exclusive and out-of-range bounds throw.
       */
      public TextBuffer substring(int start, int end)
      {
            TextBuffer textbuffer = new TextBuffer(null);
            textbuffer.text = this.text.substring(start, end);
            return textbuffer;
      }
}
