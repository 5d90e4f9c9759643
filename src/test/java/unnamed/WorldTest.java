/*
 * Plays the game through Host from a new game or from a level chosen with Host.play, checking
 * level ids and sprite positions after fixed key presses and frame counts. Level id 1000 is the
 * world map; other ids are stages, and the world map's entry ids select which stage FIRE enters.
 * The stage tests use stage 2 and place the player at chosen x values to reach its exit, its low
 * ledge and its high ledge. The last two tests check the HUD by reading pixels from a painted
 * frame, and the stage music through SoundPlayer.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import main.huluwa;

import org.junit.Test;

public class WorldTest {
   @Test
   public void newGamePagesTheOpeningStoryThenShowsTheWorldMap() throws Exception {
      Host.start();
      Host.frames(20);
      Host.press(Host.FIRE);
      Host.frames(20);
      assertEquals(0, GameScreen.levelId);
      // Holding DOWN for 5 frames while the story shows must leave the player at its starting x of
      // 48.
      Host.hold(Host.DOWN, 5);
      assertEquals("input is ignored in the story", 48, GameScreen.gameWorld.player.posX);
      int pages = 0;
      // The limit of 10 pages stops the loop if the dialogue never closes, and the assertion then
      // fails.
      while (GameDialogue.isVisible() && pages < 10) {
         Host.press(Host.FIRE);
         pages++;
      }
      assertTrue(pages > 1);
      Host.frames(20);
      assertEquals(1000, GameScreen.levelId);
   }

   @Test
   public void theWorldMapMovesBetweenEntriesAndFireEntersTheChosenStage() throws Exception {
      Host.play(1000);
      Sprite player = GameScreen.gameWorld.player;
      Host.press(Host.RIGHT);
      assertEquals(2, GameScreen.targetEntryId);
      // After RIGHT, the player's x must match that of the sprite findSpriteAt(103, 2) returns.
      assertEquals(GameScreen.gameWorld.findSpriteAt(103, 2).posX, player.posX);
      Host.press(Host.DOWN);
      assertEquals(3, GameScreen.targetEntryId);
      Host.press(Host.FIRE);
      Host.frames(20);
      assertEquals(3, GameScreen.levelId);
   }

   @Test
   public void theStagesExitLeadsBackToTheWorldMap() throws Exception {
      Host.play(4);
      // An x of 930 in stage 4 reaches its exit, and the cleared stage is then recorded under its
      // id as the string "4".
      Host.place(GameScreen.gameWorld.player, 930);
      Host.frames(22);
      assertEquals(1000, GameScreen.levelId);
      assertTrue(GameScreen.clearedStages.contains("4"));
   }

   @Test
   public void walkingMovesBothWaysAndTheCameraFollows() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      // In this stage DOWN walks toward larger x and UP walks back, with mirrored true while
      // facing back.
      Host.hold(Host.DOWN, 40);
      assertTrue(player.posX > 150);
      assertFalse(player.mirrored);
      // The camera keeps the player 120 px from its left edge, so a player at x 200 gives a
      // cameraX of 80.
      assertEquals(player.posX - 120, GameEngine.cameraX);
      int x = player.posX;
      Host.hold(Host.UP, 10);
      assertTrue(player.posX < x);
      assertTrue(player.mirrored);
      Host.frames(20);
      assertNull("finished effects leave the world", Host.find(101));
   }

   @Test
   public void jumpsOntoTheLowLedgeAndFallsBack() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      // Starting at x 208, a jump followed by 3 frames of DOWN lands the player on the low ledge,
      // with y between 200 and 208, while the floor is below y 260.
      Host.place(player, 208);
      Host.press(Host.RIGHT);
      Host.hold(Host.DOWN, 3);
      Host.frames(10);
      assertTrue("stands on the ledge", player.getPosY() < 208 && player.getPosY() > 200);
      Host.hold(Host.DOWN, 20);
      Host.frames(10);
      assertTrue("back on the floor", player.getPosY() > 260);
      // Action index 0 is expected once the player stands on the floor again.
      assertEquals(0, player.actionIndex);
   }

   @Test
   public void aSecondJumpWhileFallingReachesTheHighLedge() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      Host.place(player, 290);
      Host.press(Host.RIGHT);
      Host.frames(2);
      // A second RIGHT while still rising is ignored, so state flag 128 stays clear.
      Host.press(Host.RIGHT);
      assertFalse("one jump at a time on the way up", player.hasState(128));
      Host.frames(2);
      assertEquals("falling", 6, player.actionIndex);
      // Once the action index is 6 (falling), a second jump is accepted and sets state 128.
      Host.press(Host.RIGHT);
      assertTrue(player.hasState(128));
      // DOWN is held for 12 frames with raw key events so that the player moves forward during the
      // second jump and reaches the high ledge.
      huluwa.canvas.keyPressed(Host.DOWN);
      Host.frames(12);
      huluwa.canvas.keyReleased(Host.DOWN);
      Host.frames(10);
      assertTrue("stands on the high ledge", player.getPosY() < 160 && player.getPosY() > 150);
   }

   @Test
   public void aJumpThatBumpsTheLowLedgeLandsAndJumpsAgain() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      // At x 236 the first jump hits the low ledge from below, and the player must land before
      // jumping again.
      Host.place(player, 236);
      Host.press(Host.RIGHT);
      Host.frames(10);
      // out from under the ledge
      Host.hold(Host.DOWN, 20);
      Host.press(Host.RIGHT);
      // A y below 271 shows that the new jump has started to rise.
      assertTrue("rises", player.getPosY() < 271);
   }

   @Test
   public void theHudShowsThePlayersHp() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      player.setValue("hp", "150");
      Image frame = Image.createImage(240, 320);
      huluwa.gameScreen.paint(frame.getGraphics());
      int[] pixel = new int[1];
      // the hp bar starts at x 81 and is 100 wide at full hp
      frame.getRGB(pixel, 0, 1, 120, 30, 1, 1);
      // The alpha byte is masked off so only RGB is compared; x 120 lies in the filled red part of
      // the bar at 150 hp, and x 140 lies past it.
      assertEquals(0xD03030, pixel[0] & 0xFFFFFF);
      frame.getRGB(pixel, 0, 1, 140, 30, 1, 1);
      assertTrue((pixel[0] & 0xFFFFFF) != 0xD03030);
   }

   @Test
   public void musicPlaysInAStageAndStopsInTheMenu() throws Exception {
      Host.play(2);
      assertTrue(GameScreen.musicOn);
      // Stage 2 plays sound 2, and opening the menu with LSK stops it, so currentSound becomes -1.
      assertEquals(2, SoundPlayer.currentSound);
      Host.press(Host.LSK);
      assertEquals(-1, SoundPlayer.currentSound);
   }
}
