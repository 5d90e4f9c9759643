/*
 * Keeps a lazily loaded image for each index into a fixed list of names, each read from a root
 * resource named after it with an .img suffix. loadImage fills a slot only once and prints the id
 * on failure, leaving the slot null; drawImage skips null slots, and getImage can return null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageAssets {
   private static String[] imageNames = new String[]{"diaoxue", "diaoxueshuzi", "jingyanzhi", "jingyanzhi_shu", "shanbi", "shijie", "ShowKey5"};
   private static Image[] images = new Image[imageNames.length];

   public static void loadImage(int id) {
      if(images[id] == null) {
         try {
            images[id] = Image.createImage("/" + imageNames[id] + ".img");
         } catch (IOException e) {
            System.out.println("Load IMGID=" + id);
            e.printStackTrace();
         }
      }
   }

   public static void releaseImage(int id) {
      images[5] = null;
   }

   public static Image getImage(int id) {
      return images[id];
   }

   public static void drawImage(int id, Graphics graphics, int x, int y, int anchor) {
      if(images[id] != null) {
         graphics.drawImage(images[id], x, y, anchor);
      }

   }
}
