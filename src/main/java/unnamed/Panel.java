/*
 * Base screen panel whose input and paint handlers do nothing until overridden. The constructor
 * registers the panel with the manager under the given name, ignoring any exception, and attach
 * makes it the manager's active panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Panel implements GameInputListener {
   private ScreenManager manager = null;

   public Panel(String name, ScreenManager manager) {
      this.manager = manager;

      try {
         manager.addPanel(name, this);
      } catch (Exception e) {
      }

   }

   public final void attach() {
      this.manager.setActivePanel(this);
   }

   public void onKey(int key) {
   }

   public void paint(Graphics graphics) {
   }

   public void onKeyState(int key, boolean held) {
   }

   public void onPointer(int x, int y) {
   }

   public void onKeyRelease(int key) {
   }
}
