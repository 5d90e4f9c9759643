/*
 * Drives the midlet from start-up through its main menu with the Host helper, checking the loading
 * screen, paging in the help text, and the exit and more-games entries. Every test calls
 * Host.start and runs 20 frames to reach the menu before sending keys. Menu entries are reached by
 * counting LEFT presses from the entry the menu opens on.
 */
package unnamed;

import static org.junit.Assert.*;

import main.huluwa;

import org.junit.Test;

public class StartTest {
   @Test
   public void startsOnTheLoadingScreenThenTheMainMenu() throws Exception {
      Host.start();
      Host.frames(1);
      assertTrue(Host.active() instanceof LoadingScreen);
      assertTrue(LoadingScreen.lines.length > 0);
      Host.frames(20);
      assertSame(huluwa.mainMenu, Host.active());
   }

   @Test
   public void helpPagesItsText() throws Exception {
      Host.start();
      Host.frames(20);
      Host.press(Host.LEFT);
      Host.press(Host.LEFT);
      Host.press(Host.FIRE);
      TextPager help = huluwa.mainMenu.help;
      assertTrue(help.getPageCount() > 1);
      // Help pages are counted from 1, so one LEFT press moves from page 1 to page 2 and RIGHT
      // moves back.
      Host.press(Host.LEFT);
      assertEquals(2, huluwa.mainMenu.helpPage);
      Host.press(Host.RIGHT);
      assertEquals(1, huluwa.mainMenu.helpPage);
      // RSK leaves help, and reopening it with FIRE must start again at page 1 rather than on the
      // page last shown.
      Host.press(Host.RSK);
      Host.press(Host.FIRE);
      assertEquals("back on the menu, help opens again", 1, huluwa.mainMenu.helpPage);
   }

   @Test
   public void exitEndsTheMidlet() throws Exception {
      Host.start();
      Host.frames(20);
      for (int i = 0; i < 4; i++) {
         Host.press(Host.LEFT);
      }
      // The key goes straight to the canvas, followed by a single frame, because after exit the
      // canvas is expected to be null.
      huluwa.canvas.keyPressed(Host.FIRE);
      Host.frames(1);
      assertTrue(Host.destroyed);
      assertNull(huluwa.canvas);
   }

   @Test
   public void moreGamesRequestsThePageAndEndsTheMidlet() throws Exception {
      Host.start();
      Host.frames(20);
      // Requests recorded during start-up are cleared so that the size check below counts only the
      // more-games request.
      Host.requests.removeAllElements();
      for (int i = 0; i < 3; i++) {
         Host.press(Host.LEFT);
      }
      huluwa.canvas.keyPressed(Host.FIRE);
      Host.frames(1);
      // Polls up to 250 times at 20 ms, about 5 seconds, and stops as soon as any request is
      // recorded, since the request is not expected within the frame itself.
      for (int i = 0; i < 250 && Host.requests.isEmpty(); i++) {
         Thread.sleep(20);
      }
      assertEquals(1, Host.requests.size());
      assertTrue(Host.destroyed);
   }
}
