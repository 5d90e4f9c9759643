/*
 * Checks the save slots: saving through the system menu, restoring after a restart from Host's
 * in-memory record store, deleting a slot, and saving at a stone gate.
 */
package unnamed;

import static org.junit.Assert.*;

import main.huluwa;

import org.junit.Test;

public class SaveTest {
   @Test
   public void aSavedGameContinuesAfterARestartWithItsValues() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      // Money, a cleared stage and a default stat are set, saved and then wiped, so only the
      // restore can bring them back.
      player.setValue("money", "555");
      GameScreen.clearedStages.addElement("1");
      GameEngine.defaultStats.put("atk", "7");
      Host.press(Host.LSK);
      Host.frames(12);
      // Four LEFTs reach the system row; the following pairs of LEFT and FIRE go to the save list
      // and then to its second slot.
      for (int i = 0; i < 4; i++) {
         Host.press(Host.LEFT);
      }
      Host.press(Host.FIRE);
      Host.press(Host.LEFT);
      Host.press(Host.FIRE);
      Host.press(Host.LEFT);
      Host.press(Host.FIRE);
      // Index 1 of a slot holds the level id and index 0 holds its label.
      assertEquals("saved to the second slot", "2", GameScreen.saveSlots[1][1]);
      assertEquals("第2关", GameScreen.saveSlots[1][0]);
      GameScreen.clearedStages.removeAllElements();
      GameEngine.defaultStats.put("atk", "0");

      // The new MIDlet reads the same static record store, so the slot's label is back before
      // anything is loaded.
      Host.start();
      Host.frames(20);
      assertEquals("第2关", GameScreen.saveSlots[1][0]);
      Host.press(Host.LEFT);
      Host.press(Host.FIRE);
      Host.press(Host.LEFT);
      Host.press(Host.FIRE);
      Host.frames(20);
      assertEquals(2, GameScreen.levelId);
      assertEquals(555, Host.value(GameScreen.gameWorld.player, "money"));
      assertTrue(GameScreen.clearedStages.contains("1"));
      assertEquals("7", GameEngine.defaultStats.get("atk"));
   }

   @Test
   public void aDeletedSlotIsEmptyAndLoadsNothing() throws Exception {
      Host.play(2);
      GameScreen.saveSlot(2);
      assertTrue(GameScreen.loadSlot(2));
      Host.frames(20);
      // A cleared slot has an empty level id and cannot be loaded, so the game screen stays
      // active.
      GameScreen.clearSaveSlot(2);
      assertEquals("", GameScreen.saveSlots[2][1]);
      assertFalse(GameScreen.loadSlot(2));
      Host.frames(20);
      assertSame(huluwa.gameScreen, Host.active());
   }

   @Test
   public void aStoneGateOpensTheSaveListAndIsRemembered() throws Exception {
      Host.play(3);
      GameScreen.clearSaveSlot(0);
      // At x 410 in level 3 the player reaches the stone gate, which is recorded as visited; FIRE
      // then saves into the emptied first slot.
      Host.place(GameScreen.gameWorld.player, 410);
      Host.frames(2);
      assertTrue(GameDialogue.isActive());
      assertTrue(GameScreen.visitedStoneGates.contains("3"));
      Host.press(Host.FIRE);
      assertEquals("3", GameScreen.saveSlots[0][1]);
   }
}
