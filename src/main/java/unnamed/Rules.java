package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import operator.Billing;

/**
 * Which sprite types are enemies and bosses, the enemies a level placed, and the operator's
 * billing calls that the purchase thread makes.
 */
public final class Rules {
   // turns the enemies' home-box leash off
   public static boolean leashDisabled = false;
   // frames counted while a level runs; the hurt player blinks by it
   public static int blinkTick = 0;
   // the enemies and bosses of the current level
   static Vector registered = new Vector();

   /**
    * Every StatTable type is an enemy except the bosses 70 and 72.
    */
   public static boolean isEnemy(Sprite sprite) {
      // Checked first so a boss never counts as an enemy, even if StatTable lists its id.
      if (isBoss(sprite)) {
         return false;
      }
      // A linear scan of column 0; an id absent from StatTable is no enemy.
      for (int i = 0; i < StatTable.STAT_TABLE.length; i++) {
         if (StatTable.STAT_TABLE[i][0] == sprite.spriteId) {
            return true;
         }
      }
      return false;
   }

   public static boolean isBoss(Sprite sprite) {
      return sprite.spriteId == 70 || sprite.spriteId == 72;
   }

   public static void registerSprite(Sprite sprite) {
      // Only enemies and bosses are kept, and a sprite registered twice is kept twice.
      if (isEnemy(sprite) || isBoss(sprite)) {
         registered.addElement(sprite);
      }
   }

   public static boolean purchase(MIDlet midlet, Canvas canvas, String chargeCode, String productCode, String channel, String itemKey, String count, int serverId) {
      // Passes everything on unchanged and returns Billing's answer as is.
      return Billing.purchase(midlet, canvas, chargeCode, productCode, channel, itemKey, count, serverId);
   }

   public static void storeValue(String itemKey, int value) {
      Billing.storeValue(itemKey, value);
   }
}
