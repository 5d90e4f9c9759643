/*
 * Runs a purchase request through Rules on its own thread and reports the outcome to the owning
 * GameScreen. On success it stores 0 under the item key for a new purchase, or 20 otherwise,
 * before calling onPurchaseConfirmed; on failure it calls onPurchaseCancelled.
 */
package unnamed;

import main.huluwa;

final class ConnectThread extends Thread {
   private GameScreen owner;
   private final String chargeCode;
   private final String itemKey;
   private final int serverId;
   private final boolean isNew;

   ConnectThread(GameScreen owner, String chargeCode, String itemKey, int serverId, boolean isNew) {
      this.owner = owner;
      this.chargeCode = chargeCode;
      this.itemKey = itemKey;
      this.serverId = serverId;
      this.isNew = isNew;
   }

   public final void run() {
      if(Rules.purchase(huluwa.instance, huluwa.canvas, this.chargeCode, "142", "03", this.itemKey, "01", this.serverId)) {
         if(this.isNew) {
            Rules.storeValue(this.itemKey, 0);
         } else {
            Rules.storeValue(this.itemKey, 20);
         }

         this.owner.onPurchaseConfirmed();
      } else {
         this.owner.onPurchaseCancelled();
      }
   }
}
