package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Wraps a text into lines no wider than width pixels, breaking on '|' and '\n' as well, and
 * splits them into pages of as many lines as fit into height with spacing between them.
 */
public final class TextPager {
   public String[] lines;
   private int linesPerPage;

   public TextPager(String text, int width, int height, int spacing, Font font) {
      Vector found = new Vector();
      int start = 0;
      int lineWidth = 0;
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '|' || c == '\n') {
            found.addElement(text.substring(start, i));
            // The break character is dropped from both lines.
            start = i + 1;
            lineWidth = 0;
         } else {
            lineWidth += font.charWidth(c);
            // The character that crosses the width starts the next line.
            if (lineWidth > width && i > start) {
               found.addElement(text.substring(start, i));
               start = i;
               lineWidth = font.charWidth(c);
            }
         }
      }
      // The rest is always added, so an empty text or one ending in '|' gives an empty last line.
      found.addElement(text.substring(start));
      this.lines = new String[found.size()];
      found.copyInto(this.lines);
      // Example: height 100, font height 14, spacing 6 gives 5 lines; at least 1 even when no line
      // fits.
      this.linesPerPage = Math.max(1, height / (font.getHeight() + spacing));
   }

   public final int getPageCount() {
      // Rounded up: 11 lines at 5 per page make 3 pages.
      return (this.lines.length + this.linesPerPage - 1) / this.linesPerPage;
   }

   /**
    * Pages count from 1; a page past the end is empty.
    */
   public final String[] getPage(int page) {
      int first = (page - 1) * this.linesPerPage;
      int count = Math.max(0, Math.min(this.linesPerPage, this.lines.length - first));
      String[] result = new String[count];
      System.arraycopy(this.lines, first, result, 0, count);
      return result;
   }
}
