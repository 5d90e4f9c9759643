package operator;

import java.util.Hashtable;

/**
 * STAND-IN for the mobile operator's billing service, which is not rebuilt here. Every purchase
 * answers unpaid; only a test's own call to answerPaid makes it answer paid. Values stored for an
 * item are kept in memory for the run.
 */
public final class Billing {
   private static boolean paid = false;
   private static Hashtable stored = new Hashtable();

   // for tests only: makes the following purchases answer paid or unpaid
   public static void answerPaid(boolean answer) {
      paid = answer;
   }

   public static boolean purchase(Object midlet, Object canvas, String chargeCode, String productCode, String channel, String itemKey, String count, int serverId) {
      return paid;
   }

   public static void storeValue(String itemKey, int value) {
      stored.put(itemKey, new Integer(value));
   }
}
