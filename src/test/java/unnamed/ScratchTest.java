package unnamed;

import main.huluwa;
import org.junit.Test;

public class ScratchTest {
   static void p(String s) { System.out.println("## " + s); }
   @Test
   public void explore() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      Host.place(player, 208);
      Host.press(Host.RIGHT);
      p("x " + player.posX + " y " + player.getPosY() + " a" + player.actionIndex + " keys " + GameScreen.gameWorld.input.keyState + " s32 " + player.hasState(32));
      for (int i = 0; i < 3; i++) { huluwa.canvas.keyPressed(Host.DOWN); Host.frames(1); p("x " + player.posX + " y " + player.getPosY() + " a" + player.actionIndex + " keys " + GameScreen.gameWorld.input.keyState); }
      huluwa.canvas.keyReleased(Host.DOWN);
      for (int i = 0; i < 12; i++) { Host.frames(1); p("x " + player.posX + " y " + player.getPosY() + " a" + player.actionIndex + " keys " + GameScreen.gameWorld.input.keyState); }
   }
}
