package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What a screen takes from the screen manager: key masks, key states and painting.
 */
public interface GameInputListener {
   void onKey(int key);

   void paint(Graphics graphics);

   /**
    * GameScreen acts on this only when held is true.
    */
   void onKeyState(int key, boolean held);

   void onPointer(int x, int y);

   void onKeyRelease(int key);
}
