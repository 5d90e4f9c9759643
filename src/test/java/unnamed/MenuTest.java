/*
 * Walks the in-game menu of level 2 from the left soft key: every page, the bag's items, the
 * automatic hp item, and the system page's volume and exit. state() reads GameDialogue's private
 * page number by reflection, and every test reaches its page through open().
 */
package unnamed;

import static org.junit.Assert.*;

import main.huluwa;

import org.junit.Test;

public class MenuTest {
   private static int state() throws Exception {
      return ((Integer) Host.field(GameDialogue.class, "state")).intValue();
   }

   /**
    * Opens the in-game menu and the page of the given row (1 status .. 5 system).
    */
   private static void open(int row) throws Exception {
      // Twelve frames let the menu open before LEFT moves through the rows one by one; FIRE must
      // then leave the page number equal to the row.
      Host.press(Host.LSK);
      Host.frames(12);
      for (int i = 1; i < row; i++) {
         Host.press(Host.LEFT);
      }
      Host.press(Host.FIRE);
      assertEquals(row, state());
   }

   @Test
   public void everyPageOpensAndDrawsThenTheMenuCloses() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      player.setValue("hp", "123");
      // Each page is drawn for three frames; RSK returns to state 0, and after 12 frames a second
      // RSK closes the menu.
      for (int row = 1; row <= 5; row++) {
         open(row);
         Host.frames(3);
         Host.press(Host.RSK);
         assertEquals(0, state());
         Host.frames(12);
         Host.press(Host.RSK);
         assertFalse(GameDialogue.isActive());
      }
      // Only the status page copies the hp into heroHp, so 123 shows that it was drawn; story
      // stage 1 and world state 0 show that play was left as it was.
      assertEquals("the status page shows the player's hp", 123, ((Integer) Host.field(GameDialogue.class, "heroHp")).intValue());
      assertEquals(1, GameScreen.storyStage);
      assertEquals(0, huluwa.screenManager.state);
   }

   @Test
   public void anItemFromTheBagRefillsHp() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      player.setValue("hp", "100");
      open(3);
      assertEquals("hp1", ((ItemPanel) GameScreen.bagItems.elementAt(0)).getName());
      // FIRE, LEFT, FIRE uses the first item: 100 hp becomes 200 and one hp1 is left.
      Host.press(Host.FIRE);
      Host.press(Host.LEFT);
      Host.press(Host.FIRE);
      assertEquals(200, Host.value(player, "hp"));
      assertEquals(1, Host.value(player, "hp1"));
   }

   @Test
   public void theHpItemIsUsedByItselfUnderItsRatio() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      open(3);
      Host.press(Host.FIRE);
      // The second FIRE opens the ratio editor; DOWN then FIRE selects hp1 with a 60% threshold.
      Host.press(Host.FIRE);
      assertTrue("the ratio editor", GameScreen.ratioEditorOpen);
      Host.press(Host.DOWN);
      Host.press(Host.FIRE);
      assertEquals("hp1", GameScreen.hpItemName);
      assertEquals(60, GameScreen.heroHpThreshold);
      Host.press(Host.RSK);
      Host.press(Host.RSK);
      // Against the player's starting 300 hp, 60% is 180: at 190 the item stays unused, and at 170
      // one is used, 170 + 100 = 270.
      player.setValue("hp", "190");
      Host.frames(2);
      assertEquals("above 60%", 190, Host.value(player, "hp"));
      player.setValue("hp", "170");
      Host.frames(2);
      assertEquals(270, Host.value(player, "hp"));
      assertEquals(1, Host.value(player, "hp1"));
      // the setting is kept as "name,ratio"; a longer separator splits the same way
      assertArrayEquals(new String[] {"hp1", "60"}, DataUtil.split("hp1::60", "::"));
      assertArrayEquals(new String[] {"hp1"}, DataUtil.split("hp1", "::"));
   }

   @Test
   public void theSystemPageSetsTheVolumeAndGoesBackToTheMainMenu() throws Exception {
      Host.play(2);
      open(5);
      // Three LEFTs and FIRE open the volume page; four UPs bring the volume to 0, which turns
      // music off, and one DOWN turns it on again.
      for (int i = 0; i < 3; i++) {
         Host.press(Host.LEFT);
      }
      Host.press(Host.FIRE);
      assertEquals(7, state());
      for (int i = 0; i < 4; i++) {
         Host.press(Host.UP);
      }
      assertEquals(0, SoundPlayer.volume);
      assertFalse("volume 0 is music off", GameScreen.musicOn);
      Host.press(Host.DOWN);
      assertTrue(GameScreen.musicOn);
      Host.press(Host.RSK);
      // Two LEFTs and FIRE reach state 13, where the left soft key leads to the main menu within
      // 15 frames.
      Host.press(Host.LEFT);
      Host.press(Host.LEFT);
      Host.press(Host.FIRE);
      assertEquals(13, state());
      Host.press(Host.LSK);
      Host.frames(15);
      assertSame(huluwa.mainMenu, Host.active());
   }
}
