/*
 * Static drawing helpers for a 240 by 320 screen, built on the MIDP Graphics and Image classes.
 * They load images, rewrite alpha, fill translucent backgrounds, draw digit strings from a strip
 * image, and draw outlined text and framed boxes made from one corner image. The number routines
 * change the clip of the Graphics passed in and restore the full 240 by 320 clip at the end.
 * Colours set by any routine are left as last set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageUtil {
	/**
	 * Returns null when the image cannot be created; the failure is only printed, so callers must
	 * check for null.
	 */
	public static Image loadImage(String filename) {   //载入图像
		Image image = null;
		try {
			image = Image.createImage(filename);
		} catch (Exception e) {
			System.out.println("CanNotCreateImage:" + filename);
			e.printStackTrace();
		}
		return image;
	}

    public static Image withAlpha(Image image, int alpha)
    {
        // An alpha outside 0 to 255 returns the same image object untouched.
        if( alpha < 0 || alpha > 0xff )
            return image;
        int width = image.getWidth();
        int height = image.getHeight();
        
        int[] imgData = new int[ width * height ];

        image.getRGB( imgData, 0, width, 0, 0, width, height );
        for (int i = 0; i < imgData.length; i++)
        {
            // Fully transparent pixels stay as they are, and every other pixel gets its alpha
            // replaced rather than scaled: 0x80FF0000 with alpha 0x40 becomes 0x40FF0000.
            imgData[ i ]
            = (imgData[ i ] & 0xff000000) == 0
            ? imgData[ i ]
            : (imgData[ i ] & 0x00ffffff) |
            (Math.max( 0, Math.min( 0xff, alpha ) ) << 24);//按照RGB数值对每一个像素点的透明度进行计算
        }
        
        // A new image is built with alpha processing on; the source image is not changed.
        return Image.createRGBImage( imgData, width, height, true );
    }

    public static void fillBackground(Graphics canvas,
                               int startX, int startY, int width, int height, int color)
    {
        // An opaque colour is drawn with fillRect over the whole 240 by 320 screen, and a colour
        // with zero alpha draws nothing.
        if( (color & 0xff000000) == 0xff000000 )
        {
            canvas.setColor( color );
            canvas.fillRect( 0, 0, 240, 320 );
            return;
        }
        else if( (color & 0xff000000) == 0 )
        {
            return;
        }
        // Translucent colours need drawRGB, so a screen-sized buffer is filled by copying the
        // filled prefix onto itself, doubling each time through 1, 2, 4 and so on. Once 65536
        // pixels are filled, the last copy is cut to the remaining 11264 of the 76800.
        int[] bgimgData = new int[ 240 * 320 ];
        int index = 0;
        int count;
        bgimgData[index++] = color;
        while( index < bgimgData.length )
        {
            count = index;
            if( index + count > bgimgData.length )
            {
                count = bgimgData.length - index;
            }
            System.arraycopy( bgimgData, 0, bgimgData, index, count );
            index += count;//每次复制已填充的部分，使填充长度加倍
        }
        // The final true makes drawRGB blend using each pixel's alpha.
        canvas.drawRGB( bgimgData, 0, 240, 0, 0, 240, 320, true );
    }

    /** Draws the digits of value from a strip of digit cells spaceX wide;
     *  alignment 0 draws rightwards from startX, 1 leftwards from startX, 2 centered on startX. */
    public static void drawNumber(Image image, int value,
                           int startX, int startY, int spaceX, int offsetY,
                           int alignment, int screenWidth, int screenHeight, Graphics canvas)
    {
    	int height = image.getHeight();
        String numStr = Integer.toString(value);
        int drawIndex;
        int i;
        if (alignment == 0) {
			for (i = 0; i < numStr.length(); i++) {
				// Each digit's cell sits at digit times spaceX in the strip, so clipping to one
				// cell and drawing the strip shifted left by that much shows only that digit. For
				// digit 3 with spaceX 10 at x 50, the strip is drawn at 20, and the clip from 50
				// to 59 shows its columns 30 to 39.
				drawIndex = numStr.charAt(i) - 48;     //'0'=48
				int rightX = startX + spaceX;
				canvas
						.setClip(startX, startY, spaceX,
								height);
				canvas.drawImage(image, startX
						+ (-drawIndex * spaceX), startY, 0);
				startX = rightX;
			}
		} else if (alignment == 1) {
			// Right alignment walks the digits from last to first, stepping left before each, so
			// the last digit ends at startX.
			for (i = numStr.length() - 1; i >= 0; i--) {
				startX = startX - spaceX;
				drawIndex = numStr.charAt(i) - 48;     //'0'=48
				canvas
						.setClip(startX, startY, spaceX,
								height);
				canvas.drawImage(image, startX
						+ (-drawIndex * spaceX), startY, 0);
			}
		} else if (alignment == 2) {
			int centerX=startX;
	
			// Half the total width uses integer division: three digits of width 9 give 27 / 2 =
			// 13, so drawing starts 13 pixels left of the centre.
			int left=(numStr.length() * spaceX / 2);
			startX =centerX-left;
	
			for (i = 0; i < numStr.length(); i++) {
				drawIndex = numStr.charAt(i) - 48;     //'0'=48
				
				canvas
						.setClip(startX, startY, spaceX,
								height);
				canvas.drawImage(image, startX
						+ (-drawIndex * spaceX), startY, 0);
				
				startX += spaceX;
			}
		}
		// An alignment other than 0, 1 or 2 draws nothing, but the clip is still reset.
		canvas.setClip(0, 0, 240, 320);
    }

    public static void drawLongNumber(Image numbers, long value,
                                     int centerX, int startY,
                                     int cellWidth, int offsetY,
                                     int alignment, int screenWidth, int screenHeight, Graphics g)
    {
        int numHeight = numbers.getHeight();
        String text = Long.toString( value );
        // Always centred on centerX, using the same cell clipping as drawNumber.
        int left = centerX - (text.length() * cellWidth / 2);
        for(int i = 0; i < text.length(); ++i)
        {
            int index = text.charAt(i) - '0';
            int newLeft = left + cellWidth;
            g.setClip( left, startY, cellWidth, numHeight );
            g.drawImage( numbers, left + (-index * cellWidth),
                         startY, 0 );
            left = newLeft;
        }
        g.setClip( 0, 0, 240, 320 );
    }

    public static void drawCorners(Graphics canvas, Image spriteImg, int renderMode, 
                            int topCorner, int bottomCorner, int screenWidth, int screenHeight)
    {
        if( spriteImg == null )
            return;
        // The image holds four equal rows; a corner value n from 1 to 4 picks row n minus 1, and 0
        // draws nothing.
        int height = spriteImg.getHeight() / 0x4;
        if(topCorner != 0)
        {
            // Both images are anchored at their bottom centre at x 228: topCorner's bottom edge is
            // at y 319 and bottomCorner's at y 24.
            canvas.drawRegion( spriteImg, 0,
                             (topCorner - 1) * height, spriteImg.getWidth(), height,
                             Sprite.TRANS_NONE, 228,
                             320 - 1, Graphics.HCENTER | Graphics.BOTTOM );
        }
        if(bottomCorner != 0)
        {
            canvas.drawRegion( spriteImg, 0,
                             (bottomCorner - 1) * height, spriteImg.getWidth(), height,
                             Sprite.TRANS_NONE, 228,
                             320 - 296, Graphics.HCENTER | Graphics.BOTTOM );
        }
    }

    public static void drawOutlinedText(String str, Graphics g, int left, int top, int alignment, int fillColor, int outline)
    {
        // The four outline copies, each offset by one pixel, come first so that the fill pass
        // drawn last covers their centre; the fill colour stays set afterwards.
        g.setColor( outline );
        g.drawString( str, left, top - 1, alignment );
        g.drawString( str, left, top + 1, alignment );
        g.drawString( str, left - 1, top, alignment );
        g.drawString( str, left + 1, top, alignment );
        g.setColor( fillColor );
        g.drawString( str, left, top, alignment );
    }

    public static void drawFramedBox(Graphics canvas, Image frame, int x,
                                  int y, int width, int height)
    {
        if( frame == null )
            return;
        // The inside is filled first, one pixel in from each edge, so the corners and border lines
        // drawn later sit on top of it.
        canvas.setColor( 0xff6600 );
        canvas.fillRect( x + 1, y + 1, width - 2, height - 2 );
        canvas.drawImage( frame, x, y, Graphics.LEFT | Graphics.TOP );
        // TRANS_ROT90, TRANS_ROT270 and TRANS_ROT180 turn the same corner image for the other three
        // corners.
        canvas.drawRegion( frame, 0, 0, frame.getWidth(), frame.getHeight(), Sprite.TRANS_ROT90,
                        x + width - frame.getWidth(), y, Graphics.LEFT | Graphics.TOP );
        canvas.drawRegion( frame, 0, 0, frame.getWidth(), frame.getHeight(), Sprite.TRANS_ROT270,
                        x, y + height - frame.getHeight(), Graphics.LEFT | Graphics.TOP );
        canvas.drawRegion( frame, 0, 0, frame.getWidth(), frame.getHeight(), Sprite.TRANS_ROT180,
                        x + width - frame.getWidth(), y + height - frame.getHeight(),
                        Graphics.LEFT | Graphics.TOP );
        // The border lines stop one pixel short of each corner.
        canvas.setColor( 0x660000 );
        canvas.drawLine( x + 1, y, x + width - 1 - 1, y );
        canvas.drawLine( x + 1, y + height - 1,
                      x + width - 1 - 1, y + height - 1 );
        canvas.drawLine( x, y + 1, x, y + height - 1 - 1 );
        canvas.drawLine( x + width - 1, y + 1, x + width - 1,
                      y + height - 1 - 1 );
    }
    
    public static void drawHighlightBox(Graphics canvas, Image frame, int x, int y,
                                 int width, int height)
    {
        if( frame == null )
            return;
        // Yellow lines at the outer edge and two pixels in, with orange one pixel in, give a
        // three-pixel banded border; the inside is not filled.
        canvas.setColor( 0xffff00 );
        canvas.drawLine( x + 2, y, x + width - 2, y );
        canvas.drawLine( x + 2, y + height - 1, x + width - 2, y + height - 1 );
        canvas.drawLine( x, y + 2, x, y + height - 2 );
        canvas.drawLine( x + width - 1, y + 2, x + width - 1, y + height - 2 );
        canvas.drawLine( x + 2, y + 1 + 1, x + width - 2, y + 1 + 1 );
        canvas.drawLine( x + 2, y + height - 1 - 1 - 1, x + width - 2,
                      y + height - 1 - 1 - 1 );
        canvas.drawLine( x + 1 + 1, y + 2, x + 1 + 1, y + height - 2 );
        canvas.drawLine( x + width - 1 - 1 - 1, y + 2, x + width - 1 - 1 - 1,
                      y + height - 2 );
        canvas.setColor( 0xff6600 );
        canvas.drawLine( x + 2, y + 1, x + width - 2, y + 1 );
        canvas.drawLine( x + 2, y + height - 1 - 1, x + width - 2,
                      y + height - 1 - 1 );
        canvas.drawLine( x + 1, y + 2, x + 1, y + height - 2 );
        canvas.drawLine( x + width - 1 - 1, y + 2, x + width - 1 - 1, y + height - 2 );
        canvas.drawImage( frame, x, y, Graphics.LEFT | Graphics.TOP );
        canvas.drawRegion( frame, 0, 0, frame.getWidth(), frame.getHeight(), Sprite.TRANS_ROT90,
                        x + width - frame.getWidth(), y, Graphics.LEFT | Graphics.TOP );
        canvas.drawRegion( frame, 0, 0, frame.getWidth(), frame.getHeight(), Sprite.TRANS_ROT270,x, y + 
                        height - frame.getHeight(), Graphics.LEFT | Graphics.TOP );
        canvas.drawRegion( frame, 0, 0, frame.getWidth(), frame.getHeight(), Sprite.TRANS_ROT180,x + width - 
                        frame.getWidth(), y + height - frame.getHeight(), Graphics.LEFT | Graphics.TOP );
        // This colour is left set on the Graphics after the method returns.
        canvas.setColor( 0x0886cf );
    }

}
