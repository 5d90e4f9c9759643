/*
 * Decodes palette-indexed sprite frames from a binary resource into images and draws them.
 * loadResource reads the flags, palettes, packed index data and per-frame offsets, and sets
 * paletteIndex to 0 only when reading finishes; drawFrame needs that before it draws anything.
 * Frames are stored either as fixed cells with one index byte per pixel or as run-length coded
 * frames with sizes of their own. buildImages turns every frame of palette 0 into an image up
 * front, while drawFrame decodes a missing frame on demand into a round-robin cache of image
 * slots. release drops the raw data but keeps images already made.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
   private int cellWidth;
   private int cellHeight;
   private int frameCount;
   /**
    * Shared decode target for frames of at most 2048 pixels; larger frames get an array of their
    * own.
    */
   private int[] pixelBuffer = new int[2048];
   private int[] decodedPixels;
   byte[] indexData;
   int[] frameOffsets;
   int[][] palettes;
   /**
    * -1 until readFrom completes; drawFrame draws nothing while it is negative.
    */
   int paletteIndex = -1;
   /**
    * Indexed by frame plus frameCount times palette index, so there is one slot per frame per
    * palette.
    */
   Image[] frames;
   /**
    * Each used slot holds a frame index shifted left 16 bits plus 256; a negative slot counts as
    * empty.
    */
   int[] cacheSlots;
   private int cacheCursor;
   private int cacheSize;
   private int flags;
   private int indexShift;
   private int indexMask;
   /**
    * Two bytes per frame, width then height. Read only when flag bit 524288 is set, and used for
    * frames outside the fixed-cell layout.
    */
   byte[] frameSizes;
   private int regionWidth;
   private int regionHeight;

   public SpriteSheet(SpriteBank bank) {
   }

   public final void loadResource(String path) {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
         this.readFrom(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      System.gc();
   }

   private void readFrom(DataInputStream stream) {
      try {
         this.flags = DataUtil.readInt(stream);

         try {
            if((this.flags & 1024) != 0) {
               this.cellWidth = DataUtil.readByte(stream) & 255;
               this.cellHeight = DataUtil.readByte(stream) & 255;
               this.frameCount = DataUtil.readUShort(stream);
            } else {
               this.indexShift = DataUtil.readByte(stream) & 255;
               // Example: indexShift 5 gives a mask of 255 >> 3 = 31, so the low five bits hold
               // the palette index and the top three the run length.
               this.indexMask = 255 >> 8 - this.indexShift;
            }

            int dataLength = DataUtil.readInt(stream);
            this.palettes = new int[DataUtil.readByte(stream) & 255][];
            int colorCount = DataUtil.readByte(stream) & 255;

            for(int palette = 0; palette < this.palettes.length; ++palette) {
               this.palettes[palette] = new int[colorCount];

               for(int color = 0; color < colorCount; ++color) {
                  // Each 4-bit channel n becomes n * 0x11, because each multiplier is 0x11 shifted
                  // to that channel's byte. So packed 0x8F40 gives 0x88FF4400.
                  int packed = DataUtil.readUShort(stream);
                  // expand 4-bit ARGB channels to 8 bits each
                  this.palettes[palette][color] = ((packed & 0xf000) >>> 12) * 285212672 & ~0xffffff
                        | ((packed & 0xf00) >>> 8) * 1114112 & 0xff0000 | ((packed & 0xf0) >>> 4) * 4352 & 0xff00
                        | (packed & 0xf) * 17;
               }
            }

            this.indexData = new byte[dataLength];
            DataUtil.readBytes(stream, this.indexData, 0, dataLength);
         } catch (Exception e) {
            throw e;
         }

         System.gc();
         // With this flag the frame count comes from the size table and replaces any count read in
         // the fixed-cell header.
         if((this.flags & 524288) != 0) {
            this.frameCount = DataUtil.readUShort(stream);
            this.frameSizes = new byte[this.frameCount << 1];
            DataUtil.readBytes(stream, this.frameSizes, 0, this.frameSizes.length);
         }

         this.frameOffsets = new int[this.frameCount];
         int offset = 0;

         // Offsets are running sums. In the fixed-cell layout each frame takes cellWidth *
         // cellHeight bytes, so 16x16 cells give 0, 256, 512; otherwise each frame's byte length
         // is read as one unsigned byte, or as a short when flag bit 2097152 is set.
         for(int frame = 0; frame < this.frameCount; ++frame) {
            this.frameOffsets[frame] = offset;
            if((this.flags & 1024) != 0) {
               offset += this.cellWidth * this.cellHeight;
            } else if((this.flags & 2097152) == 0) {
               offset += DataUtil.readByte(stream) & 255;
            } else {
               offset += DataUtil.readShort(stream);
            }
         }

         // Reached only if every read above succeeded; an exception skips it and leaves
         // paletteIndex at its previous value.
         this.paletteIndex = 0;
      } catch (Exception e) {
      }

      System.gc();
   }

   private void selectFrame(int frame) {
      if((this.flags & 1024) != 0) {
         this.regionWidth = this.cellWidth;
         this.regionHeight = this.cellHeight;
      } else {
         // Sizes are stored two bytes per frame, so frame 3 reads bytes 6 and 7.
         int index = frame << 1;
         this.regionWidth = this.frameSizes[index] & 255;
         this.regionHeight = this.frameSizes[index + 1] & 255;
      }

   }

   /**
    * Afterwards, frames already in the frames array still draw, but drawFrame skips any other
    * frame.
    */
   public final void release() {
      this.indexData = null;
      this.frameOffsets = null;
      this.palettes = null;
   }

   private void decodeFrame(int frame, int pixelCount) {
      int pixel = 0;
      if(pixelCount > 2048) {
         this.decodedPixels = new int[pixelCount];
      } else {
         this.decodedPixels = this.pixelBuffer;
      }

      int[] palette = this.palettes[this.paletteIndex];
      int offset = this.frameOffsets[frame];

      try {
         if((this.flags & 1024) != 0) {
            // one palette index per pixel
            while(pixel < pixelCount) {
               this.decodedPixels[pixel++] = palette[this.indexData[offset++] & 255];
            }

            return;
         }

         // run-length coded: the upper bits hold the run length, the lower bits the palette index
         while(pixel < pixelCount) {
            // Example: with indexShift 5, byte 0x62 (98) gives a run of (98 >> 5) + 1 = 4 pixels
            // of palette color 98 & 31 = 2.
            int run = ((this.indexData[offset] & 255) >> this.indexShift) + 1;
            int color = palette[this.indexData[offset++] & this.indexMask];

            while(--run >= 0) {
               this.decodedPixels[pixel++] = color;
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Runs only while frames is null, so it builds once. It fills only the palette 0 slots, whose
    * indices equal the frame numbers, and skips frames with a zero width or height.
    */
   public final void buildImages(int first, int second) {
      try {
         if(this.frames == null) {
            this.frames = new Image[this.palettes.length * this.frameCount];
            this.paletteIndex = -1;
            this.paletteIndex = 0;

            for(int frame = 0; frame < this.frameCount; ++frame) {
               this.selectFrame(frame);
               if(this.regionWidth > 0 && this.regionHeight > 0) {
                  this.decodeFrame(frame, this.regionWidth * this.regionHeight);
                  this.frames[frame] = Image.createRGBImage(this.decodedPixels, this.regionWidth, this.regionHeight, true);
               }
            }
         }
      } catch (Exception e) {
      }

   }

   public final void drawFrame(Graphics graphics, int frame, int x, int y, int transform, int anchor) {
      if(frame < this.frameCount && this.paletteIndex >= 0) {
         this.selectFrame(frame);
         if(this.regionWidth > 0 && this.regionHeight > 0) {
            // Example: with 10 frames, frame 3 in palette 1 uses slot 13, and 13 % 10 recovers
            // frame 3 for decoding.
            int index = frame + this.frameCount * this.paletteIndex;
            if(this.frames[index] == null) {
               // A frame that buildImages did not make is decoded into the cache, which needs its
               // slots and the palettes that release drops; without them it is not drawn.
               if(this.cacheSlots == null || this.palettes == null) {
                  return;
               }

               // evict the oldest cached image before decoding a new one
               if(this.cacheSlots[this.cacheCursor] >= 0) {
                  // Shifting the stored value right 16 bits recovers the cached frame index: 5 <<
                  // 16 plus 256 is 327936, and 327936 >> 16 is 5.
                  this.frames[this.cacheSlots[this.cacheCursor] >> 16] = null;
               }

               this.cacheSlots[this.cacheCursor] = index << 16;
               this.cacheSlots[this.cacheCursor] += 256;
               // The cursor wraps at cacheSize, so at most cacheSize images made here are held at
               // once.
               this.cacheCursor = (this.cacheCursor + 1) % this.cacheSize;
               this.decodeFrame(index % this.frameCount, this.regionWidth * this.regionHeight);
               this.frames[index] = Image.createRGBImage(this.decodedPixels, this.regionWidth, this.regionHeight, true);
            }

            graphics.drawRegion(this.frames[index], 0, 0, this.regionWidth, this.regionHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
            // Drops the reference to the decode buffer after drawing; the next decode sets it
            // again.
            this.decodedPixels = null;
         }
      }

   }
}
