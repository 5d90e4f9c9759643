package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the screens by name and the one that is active: GameCanvas hands it every frame's
 * painting and keys, and it passes them on to the active screen. It also carries the world state
 * and the "P." value store that logic files use.
 */
public final class ScreenManager {
   // 0 play, 1 camera path, 6 paused; above 3 the world only settles its sprites
   public byte state = 0;
   public ValueStore values = new ValueStore();
   public GameEngine game = null;
   private GameCanvas canvas = null;
   private Hashtable panels = new Hashtable();
   private Panel active = null;

   public final void setEngine(GameEngine engine) {
      this.game = engine;
   }

   public final void setCanvas(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public final void addPanel(String name, Panel panel) {
      this.panels.put(name, panel);
   }

   public final void setActivePanel(Panel panel) {
      this.active = panel;
   }

   /**
    * Shows the panel behind the loading screen when one is registered as "load".
    */
   public final void show(Panel panel) {
      // A panel registered as "load" must be a LoadingScreen or this cast throws.
      LoadingScreen loading = (LoadingScreen) this.panels.get("load");
      // Showing the loading screen itself sets it directly, so it never loads itself.
      if (loading == null || loading == panel) {
         this.setActivePanel(panel);
      } else {
         // The loading screen is told its target before it becomes the active panel.
         loading.start(panel);
         this.setActivePanel(loading);
      }
   }

   public final void draw(Graphics g) {
      // With no active panel yet nothing is drawn and keys are dropped.
      if (this.active != null) {
         this.active.paint(g);
      }
   }

   // A newly pressed key mask; held is true when the fire key 5 is kept down in play, which the
   // panel gets as a key state that acts again.
   public final void handleKeyPress(int mask, boolean held) {
      if (this.active != null) {
         if (held) {
            this.active.onKeyState(mask, true);
         } else {
            this.active.onKey(mask);
         }
      }
   }

   public final void handleKeyRelease(int mask) {
      if (this.active != null) {
         this.active.onKeyRelease(mask);
      }
   }

   // The same key pressed twice within four frames.
   public final void handleKeyRepeat(int mask) {
      // A repeat gets no handling of its own and reaches the panel as a plain key-down state.
      this.handleKeysDown(mask);
   }

   public final void handleKeysDown(int mask) {
      if (this.active != null) {
         this.active.onKeyState(mask, false);
      }
   }

   public final void handleKeyHold(int key, int count) {
      // count is ignored; a hold reaches the panel like any key-down state.
      this.handleKeysDown(key);
   }
}
