/*
 * Static helpers for reading big-endian numbers from streams and byte arrays, opening packed
 * resources through an index table, moving and testing boxes stored as four shorts (left, top,
 * right, bottom), picking random numbers, splitting and wrapping text, and drawing numbers from a
 * strip of digit glyphs. openIndexed and entrySize share one index table, so entrySize works on
 * whatever resource was opened last. The text helpers measure with GameCanvas.font, so that font
 * must be set before wrapText runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DataUtil
{
    /**
     * Builds a big-endian 32-bit value from four bytes; bytes 00 00 01 02 give 258.
     */
    static int readInt(DataInputStream datainputstream)
        throws IOException
    {
        return ((datainputstream.readByte() & 0xff) << 24 | (datainputstream.readByte() & 0xff) << 16 | (datainputstream.readByte() & 0xff) << 8) + (datainputstream.readByte() & 0xff);
    }

    /**
     * The cast back to byte keeps the signed value, so a byte of 0xFF still comes back as -1.
     */
    static byte readUnsignedByte(DataInputStream datainputstream)
        throws IOException
    {
        return (byte)(datainputstream.readByte() & 0xff);
    }

    /**
     * Two bytes read big-endian and unsigned, from 0 to 65535; bytes 01 00 give 256.
     */
    static int readUShort(DataInputStream datainputstream)
        throws IOException
    {
        return (datainputstream.readByte() & 0xff) << 8 | datainputstream.readByte() & 0xff;
    }

    /**
     * Returns length on success, or -1 for a null buffer, a length longer than the buffer, or any
     * read failure; bytes read before a failure stay in the buffer.
     */
    static int readBytes(DataInputStream datainputstream, byte buffer[], int offset, int length)
    {
        if(buffer == null)
            return -1;
        // The offset is ignored, and bytes are always written from the start of the buffer.
        if(length > buffer.length)
            return -1;
        for(int k = 0; k < length; k++)
            try
            {
                buffer[k] = datainputstream.readByte();
            }
            catch(Exception e)
            {
                return -1;
            }

        return length;
    }

    static byte readByte(DataInputStream datainputstream)
        throws IOException
    {
        return datainputstream.readByte();
    }

    static byte byteAt(byte bytes[], int i)
    {
        return bytes[i];
    }

    /**
     * The high byte keeps its sign and the low byte is masked, so bytes FF FE give -2.
     */
    static short readShort(DataInputStream datainputstream)
        throws IOException
    {
        return (short)(datainputstream.readByte() << 8 | datainputstream.readByte() & 0xff);
    }

    /**
     * Same signed big-endian reading from an array; i + 1 must lie inside it.
     */
    static short shortAt(byte bytes[], int i)
    {
        return (short)((bytes[i] << 8) + (bytes[i + 1] & 0xff));
    }

    /**
     * Fills the whole target from source starting at offset and returns target, so source needs
     * offset plus target.length bytes.
     */
    static byte[] copyBytes(byte source[], int offset, byte target[])
    {
        System.arraycopy(source, offset, target, 0, target.length);
        return target;
    }

    /**
     * Folds length bytes big-endian into an int; with more than four bytes the earliest ones shift
     * out. Bytes 00 00 01 2C give 300.
     */
    static int bytesToInt(byte bytes[], int offset, int length)
    {
        int value = 0;
        for(int i = 0; i < length; i++)
            value = value << 8 | bytes[offset + i] & 0xff;

        return value;
    }

    /**
     * Each table slot holds an end offset, and an entry starts where the one before it ends, with
     * entry 0 starting at 0. With ends 10 and 25, entry 1 has size 15.
     */
    static int entrySize(int entry)
    {
        int start = 0;
        if(entry > 0)
            start = bytesToInt(indexTable, entry - 1 << 2, 4);
        int end = bytesToInt(indexTable, entry << 2, 4);
        return end - start;
    }

    /**
     * Returns the stream placed at the entry's data, counted from just after the table, by
     * skipping the previous entry's end offset.
     */
    static DataInputStream openIndexed(String path, int entry)
        throws IOException
    {
        DataInputStream datainputstream = new DataInputStream(DataUtil.class.getResourceAsStream(path));
        int size;
        // The header gives the number of four-byte entries. The table is stored in a static field,
        // so entrySize uses the table from the most recent call.
        indexTable = new byte[size = datainputstream.readUnsignedShort() << 2];
        datainputstream.readFully(indexTable, 0, size);
        size = 0;
        if(entry > 0)
            size = bytesToInt(indexTable, entry - 1 << 2, 4);
        datainputstream.skip(size);
        return datainputstream;
    }

    public static void offsetBox(short rect[], int dx, int dy)
    {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Strict comparisons, so boxes that only touch along an edge do not overlap, and a box with
     * equal left and right never overlaps anything.
     */
    public static boolean rectsOverlap(short first[], short second[])
    {
        if(first[0] != first[2] && second[0] != second[2] && first[0] < second[2] && first[2] > second[0] && first[1] < second[3] && first[3] > second[1])
            return true;
        return false;
    }

    /**
     * Inclusive on all four edges, unlike rectsOverlap.
     */
    static boolean pointInRect(short x, short y, short rect[])
    {
        if(x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3])
            return true;
        return false;
    }

    /**
     * Checks only the x span: inner must lie strictly between outer's left and right edges. Height
     * is not compared, and a box of zero width gives false.
     */
    static boolean rectInsideX(short inner[], short outer[])
    {
        if(inner[0] != inner[2] && outer[0] != outer[2] && inner[2] < outer[2] && inner[0] > outer[0])
            return true;
        return false;
    }

    public static void resetClip(Graphics graphics)
    {
        // 240 by 320 is the full screen that SpriteBank also clips to.
        graphics.setClip(0, 0, 240, 320);
    }

    public static int randomRange(int min, int max)
    {
        // The result lies in the inclusive range from min to max. Math.abs of Integer.MIN_VALUE
        // stays negative, so in that one case the result can fall below min.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Every separator yields a piece, so empty pieces are kept and the text after the last
     * separator is always added: "a,,b" gives a, an empty piece and b, and an empty text gives one
     * empty piece. Each piece is trimmed.
     */
    public static String[] split(String text, String separator)
    {
        Vector<String> vector = new Vector<String>();
        int start = 0;
        for(int i = text.indexOf(separator); i < text.length() && i != -1; i = text.indexOf(separator, i + separator.length()))
        {
            vector.addElement(text.substring(start, i));
            start = i + separator.length();
        }

        vector.addElement(text.substring(start));
        String parts[] = new String[vector.size()];
        for(int k = 0; k < vector.size(); k++)
            parts[k] = vector.elementAt(k).trim();

        return parts;
    }

    /**
     * Draws each character of the decimal text of value as one glyph of digitWidth, digit d taken
     * from glyph d + 1. With align 1 the number is centered on x: value 123 with width 8 starts at
     * x minus 12.
     */
    public static void drawNumber(Graphics graphics, Image image, int value, int x, int y, int digitWidth, int digitHeight, int align)
    {
        for(byte digit = 0; digit < (new StringBuffer()).append(value).toString().length(); digit++)
        {
            String symbol = (new StringBuffer()).append(value).toString().substring(digit, digit + 1);
            int digitX = x + digit * digitWidth - (align != 1 ? 0 : digitWidth * (new StringBuffer()).append(value).toString().length() >> 1);
            // the sign glyph sits before the digits in the image
            if(symbol.equals("-"))
                drawDigit(graphics, image, 0, digitX, y, digitWidth);
            else
            if(symbol.equals("+"))
                drawDigit(graphics, image, 0, digitX, y, digitWidth);
            else
                drawDigit(graphics, image, Integer.parseInt(symbol) + 1, digitX, y, digitWidth);
        }

    }

    /**
     * Glyphs sit side by side in one row, so glyph n starts at n times width and spans the image's
     * full height.
     */
    private static void drawDigit(Graphics graphics, Image image, int glyph, int x, int y, int width)
    {
        graphics.drawRegion(image, 0 + glyph * width, 0, width, image.getHeight(), Sprite.TRANS_NONE, x, y, 0);
    }

    /**
     * The width argument is unused, and the wrap width is fixed at 220 pixels.
     */
    public static String[] wrapText(String text, int width)
    {
        // The first pass only counts lines to size the array; the second pass must break at
        // exactly the same places or the array index runs off.
        int lineCount = 0;
        int countWidth = 0;
        int maxWidth = 220;
        for(int j = 0; j < text.length(); j++)
            if(text.charAt(j) == '|' || text.charAt(j) == '\n')
            {
                lineCount++;
                countWidth = 0;
            } else
            {
                countWidth += GameCanvas.font.charWidth(text.charAt(j));
                // When a character brings the width to the limit, the index steps back so that
                // character starts the next line.
                if(countWidth >= maxWidth)
                {
                    lineCount++;
                    j--;
                    countWidth = 0;
                }
            }

        lineCount++;
        String lines[] = new String[lineCount];
        int start = 0;
        int line = 0;
        int lineWidth = 0;
        for(int k = 0; k < text.length(); k++)
            if(text.charAt(k) == '|' || text.charAt(k) == '\n')
            {
                // The separator itself belongs to neither line, so start moves one past it.
                lines[line] = text.substring(start, k);
                start = k;
                start++;
                line++;
                lineWidth = 0;
            } else
            {
                lineWidth += GameCanvas.font.charWidth(text.charAt(k));
                if(lineWidth >= maxWidth)
                {
                    lines[line] = text.substring(start, k);
                    start = k;
                    k--;
                    lineWidth = 0;
                    line++;
                }
            }

        // Whatever follows the last break becomes the final line, even when it is empty.
        lines[lines.length - 1] = text.substring(start);
        return lines;
    }

    /**
     * Shared by openIndexed and entrySize; null until the first openIndexed call.
     */
    private static byte indexTable[] = null;
    private static Random random = new Random();

}
