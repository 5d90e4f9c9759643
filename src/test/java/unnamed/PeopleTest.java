/*
 * Plays level 1 to check the villager's speech and the shop, moving the player by holding DOWN or
 * by placing it beside them.
 */
package unnamed;

import static org.junit.Assert.*;

import main.huluwa;

import org.junit.Test;

public class PeopleTest {
   private static final int KEY_0 = 48;

   private static String speech() throws Exception {
      return (String) Host.field(GameDialogue.class, "speech");
   }

   @Test
   public void theVillagerSaysHisLinesInTurn() throws Exception {
      Host.play(1);
      Sprite player = GameScreen.gameWorld.player;
      // Walking for twenty frames reaches the villager; while the speech box shows, walking leaves
      // the player in place, and FIRE closes the box.
      Host.hold(Host.DOWN, 20);
      assertTrue(GameDialogue.isVisible());
      assertTrue(speech().startsWith("村长:妖怪"));
      int x = player.posX;
      Host.hold(Host.DOWN, 5);
      assertEquals("the world waits for the speech box", x, player.posX);
      Host.press(Host.FIRE);
      assertFalse(GameDialogue.isVisible());
      // Walking away and back brings up the villager's next line.
      Host.hold(Host.UP, 10);
      Host.hold(Host.DOWN, 10);
      assertTrue(GameDialogue.isVisible());
      assertTrue(speech().startsWith("村长:商人"));
   }

   @Test
   public void theShopSellsForMoneyAndBuysBack() throws Exception {
      Host.play(1);
      Sprite player = GameScreen.gameWorld.player;
      Host.place(player, 170);
      Host.frames(2);
      assertTrue(GameDialogue.isActive());
      assertEquals(100, Host.value(player, "money"));
      // Two FIREs buy a small pill: 100 - 20 = 80 money and 3 hp1; with 10 money the same keys
      // change nothing.
      Host.press(Host.FIRE);
      Host.press(Host.FIRE);
      assertEquals("a small pill costs 20", 80, Host.value(player, "money"));
      assertEquals(3, Host.value(player, "hp1"));
      player.setValue("money", "10");
      Host.press(Host.FIRE);
      Host.press(Host.FIRE);
      assertEquals("too little money", 10, Host.value(player, "money"));
      assertEquals(3, Host.value(player, "hp1"));
      // RSK, then key 0, lead to selling: one pill sells for 10, giving 10 + 10 = 20 and leaving
      // 2, and a sale of 3 from those 2 is refused.
      Host.press(Host.RSK);
      Host.press(KEY_0);
      Host.press(Host.FIRE);
      Host.press(Host.FIRE);
      assertEquals("sold for 10", 20, Host.value(player, "money"));
      assertEquals(2, Host.value(player, "hp1"));
      assertFalse(GameScreen.sellItem((ItemPanel) GameScreen.bagItems.elementAt(0), 3));
      assertEquals(2, Host.value(player, "hp1"));
   }
}
