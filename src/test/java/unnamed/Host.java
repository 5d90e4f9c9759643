package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.huluwa;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet without a window: MicroEmulator's device with no display, record stores in
 * memory, and frames and keys driven by the test through GameCanvas itself.
 */
final class Host {
   // key codes as the emulator sends them
   static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   /**
    * URLs passed to platformRequest, kept for tests to read; none is opened.
    */
   static final Vector requests = new Vector();
   /**
    * Set by notifyDestroyed and cleared by every start.
    */
   static boolean destroyed;
   /**
    * Static and created once, so records saved before a restart can be loaded after it.
    */
   private static final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
   private static Graphics screen;

   /**
    * A fresh MIDlet on the device; the canvas's own loop is stopped so each frame is the test's.
    */
   static huluwa start() throws Exception {
      // The device and emulator are set up only once; screen marks that it is done.
      if (screen == null) {
         EmulatorContext context = new EmulatorContext() {
            // paints nothing, so every frame is the test's own
            private DisplayComponent component = new NoUiDisplayComponent() {
               public void repaintRequest(int x, int y, int width, int height) { }
            };
            private InputMethod input = new J2SEInputMethod();
            private DeviceDisplay display = new J2SEDeviceDisplay(this);
            private FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
         };
         DeviceFactory.setDevice(DeviceImpl.create(context, Host.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
         MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return store; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { destroyed = true; }
            public void destroyMIDletContext(MIDletContext context) { }
            // Every permission is granted so no prompt blocks the test.
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { requests.addElement(url); return false; }
         };
         store.init(emulator);
         MIDletBridge.setMicroEmulator(emulator);
         // One 320x240 image's Graphics takes every frame.
         screen = Image.createImage(320, 240).getGraphics();
      }
      destroyed = false;
      // Dialogue state is static and would otherwise carry over from the last test.
      GameDialogue.active = false;
      GameDialogue.close();
      // Cleared so the stop below acts on the canvas of this MIDlet, not of the last one.
      huluwa.canvas = null;
      huluwa midlet = new huluwa();
      MIDletBridge.setCurrentMIDlet(midlet);
      // Set before startApp so the canvas's own loop never draws a frame.
      huluwa.canvas.stopped = true;
      midlet.startApp();
      // the canvas's showNotify comes on the event thread and clears the keys; the test's frames
      // begin after it
      Runnable shown = new Runnable() {
         public synchronized void run() { notify(); }
      };
      synchronized (shown) {
         Display.getDisplay(midlet).callSerially(shown);
         // Waits at most five seconds; start goes on even if the event thread has not run it.
         shown.wait(5000);
      }
      return midlet;
   }

   static void frames(int count) {
      for (int i = 0; i < count; i++) {
         // A frame is one paint call on the test's own thread.
         huluwa.canvas.paint(screen);
      }
   }

   /**
    * Presses and releases a key, a frame each.
    */
   static void press(int key) {
      huluwa.canvas.keyPressed(key);
      frames(1);
      huluwa.canvas.keyReleased(key);
      frames(1);
   }

   /**
    * count frames with the key down, then one after its release.
    */
   static void hold(int key, int count) {
      huluwa.canvas.keyPressed(key);
      frames(count);
      huluwa.canvas.keyReleased(key);
      frames(1);
   }

   /**
    * A new game played until the given level runs, entered from the world map's entry.
    */
   static void play(int level) throws Exception {
      start();
      // 20 frames let each screen settle before fire starts the new game.
      frames(20);
      press(FIRE);
      frames(20);
      // Up to ten fire presses close the opening dialogue.
      for (int i = 0; i < 10 && GameDialogue.isVisible(); i++) {
         press(FIRE);
      }
      frames(20);
      // 1000 enters no level and stays on the world map.
      if (level != 1000) {
         GameScreen.targetEntryId = level;
         press(FIRE);
         frames(20);
      }
   }

   /**
    * Puts the sprite at x on the floor, where its next move starts from.
    */
   static void place(Sprite sprite, int x) {
      sprite.setPosition(x, 271);
      // Settled coordinates too, or the next move starts from the old spot.
      sprite.settledX = x;
      sprite.settledY = 271;
   }

   static Object field(Class owner, String name) throws Exception {
      return field(owner, null, name);
   }

   static Object field(Class owner, Object target, String name) throws Exception {
      java.lang.reflect.Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      // A null target reads a static field.
      return field.get(target);
   }

   static Object active() throws Exception {
      return field(ScreenManager.class, huluwa.screenManager, "active");
   }

   static int value(Sprite sprite, String key) {
      // Values are kept as text; a non-number throws NumberFormatException.
      return Integer.parseInt(sprite.getValueText(key));
   }

   /**
    * The first sprite of that type in the world's objects, or null when there is none.
    */
   static Sprite find(int type) {
      for (int i = 0; i < GameScreen.gameWorld.objects.size(); i++) {
         Sprite sprite = (Sprite) GameScreen.gameWorld.objects.elementAt(i);
         if (sprite.spriteId == type) {
            return sprite;
         }
      }
      return null;
   }
}
