/*
 * Checks that the world stands still while the app is paused or while the return-to-game screen
 * shows, and that a purchase of rage uses, whether refused or paid, lets play go on. Movement is
 * tested by holding DOWN and reading the player's x, which starts at 48 in level 2.
 */
package unnamed;

import static org.junit.Assert.*;

import main.huluwa;
import operator.Billing;

import org.junit.Test;

public class PauseTest {
   private static final int KEY_0 = 48;

   @Test
   public void aPausedGameStandsStillUntilTheLeftSoftKey() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      huluwa.instance.pauseApp();
      assertEquals(6, huluwa.screenManager.state);
      assertTrue(GameCanvas.paused);
      // startApp alone does not resume: holding DOWN leaves x at 48 until the left soft key clears
      // the pause and puts the state back to 0.
      huluwa.instance.startApp();
      Host.hold(Host.DOWN, 10);
      assertEquals(48, player.posX);
      Host.press(Host.LSK);
      assertFalse(GameCanvas.paused);
      assertEquals(0, huluwa.screenManager.state);
      Host.hold(Host.DOWN, 10);
      assertTrue(player.posX > 48);
   }

   @Test
   public void theRightSoftKeyShowsTheReturnToGameScreen() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      Host.press(Host.RSK);
      assertTrue(GameDialogue.isActive());
      Host.hold(Host.DOWN, 5);
      assertEquals(48, player.posX);
      Host.press(Host.FIRE);
      assertFalse(GameDialogue.isActive());
   }

   private static void buyRage(int expected) throws Exception {
      Sprite player = GameScreen.gameWorld.player;
      player.setValue("AngerCount", "0");
      // the stand-in answers at once; holding its store keeps the purchase from landing before
      // the key's own frames are done, as an operator that answers later would
      synchronized (Host.field(Billing.class, "stored")) {
         Host.press(KEY_0);
      }
      // The purchase answers on its own thread, so the test polls up to 100 times at 20 ms for the
      // notice.
      for (int i = 0; i < 100 && Host.field(GameScreen.class, "notice") == null; i++) {
         Thread.sleep(20);
      }
      assertNotNull(Host.field(GameScreen.class, "notice"));
      assertEquals(expected, Host.value(player, "AngerCount"));
   }

   @Test
   public void theOperatorRefusesThePurchaseAndPlayGoesOn() throws Exception {
      Host.play(2);
      buyRage(0);
      Host.hold(Host.DOWN, 10);
      assertTrue(GameScreen.gameWorld.player.posX > 48);
   }

   @Test
   public void aPaidPurchaseGivesTheRageUses() throws Exception {
      Host.play(2);
      Billing.answerPaid(true);
      try {
         buyRage(3);
      } finally {
         // Set back to false in finally, whatever the purchase did.
         Billing.answerPaid(false);
      }
   }
}
