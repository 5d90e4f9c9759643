/*
 * Holds a table of animation entries read from one resource and draws their frames tile by tile.
 * load must run before anything else: it fills the per-entry arrays, and an entry may share the
 * animation data of an earlier one. loadSprite attaches a sprite sheet to an entry on first use,
 * drawFrame renders a frame relative to the camera with that sheet, and the other getters read
 * packed frame info, motion and boxes from the same data. clearSprites drops every sheet and all
 * animation data, so load has to run again before drawing.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteBank
{
    /**
     * Resource layout: an entry count, a flag byte and a key for each entry, then each entry's
     * data in order. An entry with the high flag bit set reuses the data of the entry named by the
     * low seven bits, which must come earlier, and stores only a four-byte offset. A read error
     * stops loading and keeps whatever was filled so far.
     */
    public final void load(String path)
    {
        try
        {
            DataInputStream stream;
            int count = (stream = new DataInputStream(this.getClass().getResourceAsStream(path))).readUnsignedShort();
            frameFlags = new byte[count];
            frameKeys = new long[count];
            for(int j = 0; j < count; j++)
            {
                frameFlags[j] = stream.readByte();
                frameKeys[j] = stream.readLong();
            }

            frameData = new AnimationData[count];
            sprites = new SpriteSheet[count];
            frameOffsets = new int[count];
            for(int k = 0; k < count; k++)
                if((frameFlags[k] & 0x80) != 0)
                {
                    // the entry reuses the animation data of an earlier entry
                    frameData[k] = frameData[frameFlags[k] & 0x7f];
                    frameOffsets[k] = stream.readInt();
                } else
                {
                    // A two-byte value ahead of each new entry's data is read and skipped.
                    stream.readUnsignedShort();
                    frameData[k] = new AnimationData(this);
                    frameData[k].read(stream);
                    frameOffsets[k] = frameData[k].version;
                }

            stream.close();
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Builds the sheet only once per entry; later calls with the same id do nothing, even with
     * another path.
     */
    public final void loadSprite(int id, String path)
    {
        if(sprites[id] == null)
        {
            sprites[id] = new SpriteSheet(this);
            frameData[id].sheet = sprites[id];
            sprites[id].loadResource(path);
            sprites[id].buildImages(0, 0);
            sprites[id].release();
        }
    }

    /**
     * Cuts every sheet off from its images and tables, then drops all animation data, so load must
     * run again before drawing or querying.
     */
    public final void clearSprites()
    {
        for(int i = 0; i < sprites.length; i++)
            if(sprites[i] != null)
            {
                sprites[i].indexData = null;
                sprites[i].frameOffsets = null;
                sprites[i].palettes = null;
                sprites[i].paletteIndex = -1;
                SpriteSheet sheet;
                if((sheet = sprites[i]).frames != null)
                {
                    for(int j = 0; j < sheet.frames.length; j++)
                        sheet.frames[j] = null;

                    sheet.frames = null;
                }
                sheet.cacheSlots = null;
                sheet.frameSizes = null;
                sprites[i] = null;
            }

        for(int k = 0; k < frameData.length; k++)
            if(frameData[k] != null)
                frameData[k] = null;

    }

    public final void drawFrame(Graphics graphics, int animation, int frame, int x, int y, boolean flipX, boolean flipY)
    {
        AnimationData data = frameData[animation];
        // Positions are world coordinates; subtracting the camera gives screen coordinates.
        x = x - GameEngine.cameraX;
        y = y - GameEngine.cameraY;
        byte tiles[] = data.frameData;
        // every tile entry takes four bytes: rectangle index with transform bits, x offset, y offset
        int offset = data.frameOffsets[frame] << 2;
        for(int end = offset + (data.frameLengths[frame] << 2); offset < end; offset += 4)
        {
            // The top two bits of the second byte form a transform matching the MIDP Sprite
            // constants: 1 flips vertically, 2 mirrors horizontally and 3 rotates by 180 degrees.
            // Bytes 0x05 and 0x41 give transform 1 and rectangle 5 + 1 * 256 = 261, found at index
            // 1044 of frameRects.
            int transform = (tiles[offset + 1] & 0xff) >> 6;
            int rectIndex = ((tiles[offset] & 0xff) + ((tiles[offset + 1] & 0x3f) << 8)) << 2;
            short srcX = data.frameRects[rectIndex];
            short srcY = data.frameRects[rectIndex + 1];
            short width = data.frameRects[rectIndex + 2];
            short height = data.frameRects[rectIndex + 3];
            int drawX = 0;
            // A flipped tile goes to the other side of the anchor with its mirror bit toggled, and
            // the width is taken off below. With x 100, offset 10, width 20 and no transform, the
            // tile spans 70 to 90 instead of 110 to 130.
            if(flipX)
            {
                drawX = x - tiles[offset + 2];
                transform ^= 2;
            } else
            {
                drawX = x + tiles[offset + 2];
            }
            int drawY = 0;
            if(flipY)
            {
                drawY = y - tiles[offset + 3];
                transform ^= 1;
            } else
            {
                drawY = y + tiles[offset + 3];
            }
            if((transform & 2) != 0)
                drawX -= width;
            if((transform & 1) != 0)
                drawY -= height;
            int clipLeft = drawX;
            int clipTop = drawY;
            int clipRight = drawX + width;
            int clipBottom = drawY + height;
            // Only the right and bottom edges are capped at the 240 by 320 screen, and a tile left
            // with no visible width or height is skipped.
            if(clipBottom > 320)
                clipBottom = 320;
            if(clipRight > 240)
                clipRight = 240;
            if(clipRight <= 0 || clipBottom <= 0 || clipRight - clipLeft <= 0 || clipBottom - clipTop <= 0)
                continue;
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            if(data.sheet != null)
            {
                data.sheet.paletteIndex = 0;
                data.sheet.drawFrame(graphics, rectIndex >> 2, drawX, drawY, transform, Graphics.TOP | Graphics.LEFT);
            } else
            {
                try
                {
                    graphics.drawRegion(null, srcX, srcY, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                catch(Exception e) { }
            }
            // The clip returns to the full screen after every tile, so a clip set by the caller is
            // not kept.
            graphics.setClip(0, 0, 240, 320);
        }

    }

    /**
     * Each action stores two bytes per frame, and the packed value splits into its upper bits and
     * its low five bits. Bytes 0x01 and 0x23 give 291, so info holds 9 and 3. On any error the
     * message is printed and both values stay 0.
     */
    public final int[] getFrameInfo(int id, int action, int frame)
    {
        int info[] = new int[2];
        try
        {
            int packed = (frameData[id].actionFrames[action][frame << 1] << 8) + (frameData[id].actionFrames[action][(frame << 1) + 1] & 0xff);
            info[0] = packed >> 5;
            info[1] = packed & 0x1f;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println((new StringBuffer("getFrameInfo_Error:")).append(exception.toString()).toString());
        }
        return info;
    }

    /**
     * Returns 0 for an unknown id or action, after printing the pair.
     */
    public final int getFrameCount(int id, int action)
    {
        try
        {
            return frameData[id].frameCounts[action];
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("Error:").append(id).append("/").append(action).toString());
        }
        return 0;
    }

    /**
     * Each action names a motion, and each motion takes four consecutive values in motions.
     */
    public final int[] getMotion(int id, int action, boolean mirrored)
    {
        int motion[] = new int[4];
        byte motionIndex = frameData[id].actionMotions[action];
        // Motion values are stored with 8 fractional bits, and the shift keeps the whole part.
        int velocityX = frameData[id].motions[motionIndex << 2] >> 8;
        // Each shift rounds toward negative infinity: 384 gives 1, but -384 gives -2.
        int velocityY = frameData[id].motions[(motionIndex << 2) + 1] >> 8;
        int accelX = frameData[id].motions[(motionIndex << 2) + 2] >> 8;
        int accelY = frameData[id].motions[(motionIndex << 2) + 3] >> 8;
        if(mirrored)
        {
            // Mirroring turns the motion round along x.
            velocityX = -velocityX;
            accelX = -accelX;
        }
        motion[0] = velocityX;
        motion[1] = velocityY;
        motion[2] = accelX;
        motion[3] = accelY;
        return motion;
    }

    /**
     * Fills and returns the caller's rect with a box from the sprite's current frame, moved to the
     * sprite's position.
     */
    public final short[] getFrameRect(Sprite sprite, int boxIndex, short rect[])
    {
        // Each frame holds eight shorts, which are two boxes of four values. A nonzero boxIndex
        // selects the second box.
        int start = sprite.getFrameIndex() << 3;
        try
        {
            System.arraycopy(frameData[sprite.spriteId].frameBoxes, start + (boxIndex != 0 ? 4 : 0), rect, 0, 4);
            // Negating and swapping keeps left the smaller value: a box from -5 to 10 becomes -10
            // to 5, and with posX 100 it ends up from 90 to 105.
            if(sprite.mirrored)
            {
                short left = rect[0];
                rect[0] = (short)-rect[2];
                rect[2] = (short)-left;
            }
            if(sprite.flipped)
            {
                short top = rect[1];
                rect[1] = (short)-rect[3];
                rect[3] = (short)-top;
            }
            DataUtil.offsetBox(rect, sprite.posX, sprite.posY);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("\u83B7\u53D6\u6846\uFF1A").append(exception.toString()).toString());
        }
        return rect;
    }

    public ScreenManager owner;
    /**
     * One key per entry, read by load.
     */
    public long frameKeys[];
    /**
     * The high bit marks an entry that reuses earlier data, and the low seven bits name that
     * entry.
     */
    private byte frameFlags[];
    /**
     * Sheets built on demand by loadSprite, null until then.
     */
    private SpriteSheet sprites[];
    private AnimationData frameData[];
    /**
     * For a reused entry, the offset read from the resource; otherwise the version of the new
     * animation data.
     */
    private int frameOffsets[];

    public SpriteBank()
    {
        owner = null;
    }
}
