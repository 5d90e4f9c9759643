/*
 * Draws a five-layer map of 16-pixel tiles over a background into a 256 by 336 view, scrolled by
 * the given offsets. setScene must come before draw, because draw takes one sprite sheet per layer
 * from the scene's list, and the caller must fill the public grid arrays. draw clears the view,
 * lets the scene render or else tiles the background, then draws the visible tiles layer by layer,
 * wrapping their positions inside the view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {
   private static int layerCount = 5;
   /**
    * Per-layer grid sizes; draw clamps the visible range against layer 0's sizes only.
    */
   public int[] columnCounts;
   public int[] rowCounts;
   /**
    * One byte per cell per layer, stored row by row with that layer's column count; 127 in the low
    * seven bits marks an empty cell.
    */
   public byte[][] tileData;
   public int[] layerWidths;
   public int[] layerHeights;
   private static int viewWidth;
   private static int viewHeight;
   private GameEngine scene = null;
   private Vector layerSheets = null;
   private Image background = null;

   public TileMap() {
      viewWidth = 256;
      viewHeight = 336;
   }

   public final void setScene(GameEngine scene) {
      this.scene = scene;
      this.layerSheets = this.scene.getLayerSheets();
   }

   public final void loadBackground(String path) {
      try {
         this.background = Image.createImage(path);
         this.background.getWidth();
         this.background.getHeight();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void clearTileData() {
      this.tileData = null;
   }

   public final void draw(Graphics graphics, int scrollX, int scrollY) {
      // Up to 16 columns and 21 rows are drawn, clamped to the map's edges.
      int startCol = scrollX / 16;
      int endCol = startCol + 15;
      int startRow = scrollY / 16;
      int endRow = startRow + 20;
      if(startCol < 0) {
         startCol = 0;
      }

      if(startRow < 0) {
         startRow = 0;
      }

      if(endCol >= this.columnCounts[0]) {
         endCol = this.columnCounts[0] - 1;
      }

      if(endRow >= this.rowCounts[0]) {
         endRow = this.rowCounts[0] - 1;
      }

      // Example: scrollY 40 gives startRow 2 and drawY = 32 - 40 = -8, so the first row starts 8
      // pixels above the view.
      int drawY = (startRow << 4) % viewHeight - (scrollY >= viewHeight?scrollY % viewHeight:scrollY);
      graphics.setColor(16777215);
      graphics.setClip(0, 0, viewWidth, viewHeight);
      graphics.fillRect(0, 0, viewWidth, viewHeight);
      graphics.setClip(0, 0, viewWidth, viewHeight);
      if(!this.scene.renderFlash(graphics)) {
         // The background is repeated across 240 pixels and must already be loaded: a
         // 100-pixel-wide image gives 2 copies plus 1 for the remainder, drawn at x 0, 100 and
         // 200.
         int tileCount = 240 / this.background.getWidth();
         if(240 % this.background.getWidth() != 0) {
            ++tileCount;
         }

         for(byte tile = 0; tile < tileCount; ++tile) {
            graphics.drawImage(this.background, tile * this.background.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
         }
      }

      for(int row = startRow; row <= endRow; ++row) {
         int drawX = (startCol << 4) % viewWidth - (scrollX >= viewWidth?scrollX % viewWidth:scrollX);

         for(int col = startCol; col <= endCol; ++col) {
            // Each cell is clipped to its own 16x16 square, so a frame larger than a tile is cut
            // off at the cell edge.
            graphics.setClip(drawX, drawY, 16, 16);

            for(int layer = 0; layer < layerCount; ++layer) {
               int index = this.columnCounts[layer] * row + col;
               SpriteSheet sheet = (SpriteSheet)this.layerSheets.elementAt(layer);
               int tile = this.tileData[layer][index] & 255;
               int transform = Sprite.TRANS_NONE;
               // the high bit marks a mirrored tile
               if((tile & 128) != 0) {
                  transform = Sprite.TRANS_MIRROR;
               }

               tile &= 127;
               // Layer 4 is never drawn here.
               if(tile != 127 && layer != 4) {
                  sheet.drawFrame(graphics, tile, drawX, drawY, transform, Graphics.TOP | Graphics.LEFT);
               }
            }

            drawX += 16;
            // Positions wrap modulo the view size, so a row that runs past the right edge
            // continues from the left.
            if(drawX >= viewWidth) {
               drawX -= viewWidth;
            }
         }

         drawY += 16;
         if(drawY >= viewHeight) {
            drawY -= viewHeight;
         }
      }

   }
}
