package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shown for a few frames with a loading tip before the panel the screen manager was asked to
 * show takes over; a level loads in that panel's first paint, behind this screen.
 */
public final class LoadingScreen extends Panel {
   public static String[] lines = null;
   /**
    * The number of paints shown before the next panel is attached.
    */
   private static final int FRAMES = 12;
   private Panel next = null;
   private int frames = 0;
   private String[] tip = new String[0];

   public LoadingScreen(String name, ScreenManager manager) {
      super(name, manager);
   }

   final void start(Panel next) {
      this.next = next;
      this.frames = 0;
      // With no lines, the tip from the last start is kept, or none is shown the first time.
      if (lines != null && lines.length > 0) {
         this.tip = new TextPager(lines[DataUtil.randomRange(0, lines.length - 1)], 200, 320, 0, GameDialogue.font).lines;
      }
   }

   public void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(0xFFFFFF);
      for (int i = 0; i < this.tip.length; i++) {
         g.drawString(this.tip[i], 120, 200 + i * GameDialogue.font.getHeight(), Graphics.HCENTER | Graphics.TOP);
      }
      g.drawString("加载中...", 120, 290, Graphics.HCENTER | Graphics.TOP);
      // From the twelfth paint on, every paint attaches next; only start resets the count.
      if (++this.frames >= FRAMES) {
         this.next.attach();
      }
   }
}
