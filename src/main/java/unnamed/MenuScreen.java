/*
 * Paints one of three pages (the main entries, the save slot list or the help text) and handles
 * keys by page. Fire on a main entry starts a new game, opens the slot list, builds the help
 * pager, opens the website or exits. Fire on a slot hands it to GameScreen.loadSlot, which refuses
 * an empty one. The menu and the slot list share one cursor, so every switch between them sets it
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.huluwa;

/**
 * The main menu: start, continue (the save slots), help, more games and exit. The picture is
 * rotated, so left or 4 moves down and right or 6 moves up.
 */
public final class MenuScreen extends Panel {
   public static String helpText = "操作说明|2键或上:向左走|8键或下:向右走|6键或右:跳,空中再按二段跳|5键或确定:连击|1键:技能(2点魔法)|7键:技能(5点魔法)|0键:怒气技(消耗一次怒气)|左软键:菜单|右软键:返回|碰到人物可对话,碰到商人可买卖物品,碰到石门可存档。";
   private static final String[] ENTRIES = { ButtonLabels.LABELS[1], ButtonLabels.LABELS[0], "帮助", "更多游戏", "退出" };
   private static final int MENU = 0, HELP = 1, SLOTS = 2;
   private Image logo = null;
   private int page = MENU;
   private int cursor = 0;
   /**
    * Help pages count from 1 up to the pager's page count.
    */
   int helpPage = 1;
   TextPager help = null;
   private String message = null;

   public MenuScreen(String name, ScreenManager manager) {
      super(name, manager);
   }

   public final void loadLogoImages() {
      this.logo = ImageUtil.loadImage("/logo.png");
   }

   public void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setFont(GameDialogue.font);
      // Each row is the font height plus an 8 pixel gap; with a 16 pixel font the rows start at
      // 150, 174, 198 and so on.
      int rowHeight = GameDialogue.font.getHeight() + 8;
      if (this.page == HELP) {
         String[] lines = this.help.getPage(this.helpPage);
         g.setColor(0xFFFFFF);
         for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 20, 20 + i * GameDialogue.font.getHeight(), Graphics.LEFT | Graphics.TOP);
         }
         g.drawString(this.helpPage + "/" + this.help.getPageCount(), 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
      } else {
         if (this.logo != null) {
            g.drawImage(this.logo, 120, 20, Graphics.HCENTER | Graphics.TOP);
         }
         // Five rows on the main page and three on the slot page; onKey wraps the cursor over the
         // same count.
         int count = this.page == MENU ? ENTRIES.length : GameScreen.saveSlots.length;
         for (int i = 0; i < count; i++) {
            g.setColor(i == this.cursor ? 0xFFFF00 : 0xFFFFFF);
            // A cleared slot reads as "1: 空  00:00:00", because clearSlot stores "0" seconds.
            String text = this.page == MENU ? ENTRIES[i] : new StringBuffer().append(i + 1).append(": ").append(GameScreen.saveSlots[i][0]).append("  ").append(GameScreen.formatPlayTime(i)).toString();
            g.drawString(text, 120, 150 + i * rowHeight, Graphics.HCENTER | Graphics.TOP);
         }
         if (this.message != null) {
            g.setColor(0xFF6600);
            g.drawString(this.message, 120, 290, Graphics.HCENTER | Graphics.BOTTOM);
         }
      }
      g.setColor(0xFFFFFF);
      g.drawString("确定", 5, 318, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("返回", 235, 318, Graphics.RIGHT | Graphics.BOTTOM);
   }

   public void onKey(int key) {
      boolean down = key == GameCanvas.LEFT || key == GameCanvas.KEY_4;
      boolean up = key == GameCanvas.RIGHT || key == GameCanvas.KEY_6;
      boolean fire = key == GameCanvas.KEY_CENTER || key == GameCanvas.KEY_5 || key == GameCanvas.KEY_LSK;
      if (this.page == HELP) {
         if (down && this.helpPage < this.help.getPageCount()) {
            this.helpPage++;
         } else if (up && this.helpPage > 1) {
            this.helpPage--;
         } else if (key == GameCanvas.KEY_RSK) {
            this.page = MENU;
         }
         return;
      }
      int count = this.page == MENU ? ENTRIES.length : GameScreen.saveSlots.length;
      if (down) {
         // Moving down past the last row wraps to row 0.
         this.cursor = (this.cursor + 1) % count;
      } else if (up) {
         // Adding count before subtracting keeps the result non-negative: from row 0 on the main
         // page, (0 + 5 - 1) % 5 gives row 4.
         this.cursor = (this.cursor + count - 1) % count;
      } else if (key == GameCanvas.KEY_RSK && this.page == SLOTS) {
         this.page = MENU;
         // Back on the main page, the cursor rests on the entry that opened the slot list.
         this.cursor = 1;
      } else if (fire) {
         // Each fire clears the last message, so an earlier "empty slot" notice does not stay up.
         this.message = null;
         if (this.page == SLOTS) {
            // The slot page is left on success, so the next return to this screen shows the main
            // entries.
            if (GameScreen.loadSlot(this.cursor)) {
               this.page = MENU;
            } else {
               this.message = "该记录为空";
            }
         } else if (this.cursor == 0) {
            huluwa.gameScreen.newGame();
         } else if (this.cursor == 1) {
            this.page = SLOTS;
            this.cursor = 0;
         } else if (this.cursor == 2) {
            this.page = HELP;
            this.helpPage = 1;
            this.help = new TextPager(helpText, 200, 100, 0, GameDialogue.font);
         } else if (this.cursor == 3) {
            huluwa.instance.openWebsite();
         } else {
            huluwa.instance.destroyApp(true);
         }
      }
   }
}
