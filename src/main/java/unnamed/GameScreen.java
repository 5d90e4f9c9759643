package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.huluwa;

/**
 * The game itself: loads each level into a GameEngine and drives it every frame, hands keys to
 * the world, the speech box or GameDialogue's menus, and keeps the bag, the shop, the save slots
 * and the player's progress.
 */
public final class GameScreen extends Panel {
   // levels with a meaning of their own
   private static final int STORY = 0;
   /**
    * This level id loads /map_1000.bin; every other id loads /map_0.bin with /level_<id>.bin.
    */
   private static final int WORLD_MAP = 1000;
   /**
    * isSpecialLevel tests this id, and computeStoryLevel caps the story stage one past it, at 7.
    */
   private static final int BOSS_STAGE = 6;
   // sprite types the game reacts to
   private static final int SHOPKEEPER = 2;
   private static final int STONE_GATE = 3;
   private static final int EXIT = 4;
   private static final int EFFECT = 101;
   private static final int SPAWN = 103;
   private static final int ITEM_ICON = 105;
   /**
    * State bits set on the player Sprite.
    */
   private static final int RAGE_FLASH = 0x10000000;
   private static final int BLINK = 0x800000;
   // the rage slots of the HUD, also the uses a purchase gives
   private static final int RAGE_SLOTS = 3;
   /**
    * The number of frames RAGE_FLASH lasts before the rage strikes every registered sprite.
    */
   private static final int FLASH_FRAMES = 15;
   /**
    * This is only the slot's displayed name; an empty slot is recognised by its empty level id.
    */
   private static final String EMPTY_SLOT = "空";
   /**
    * The three SKILL_ arrays are indexed alike by skill number 0..2.
    */
   private static final String[] SKILL_NAMES = { "剑气斩", "旋风斩", "怒气爆发" };
   private static final String[] SKILL_TEXTS = { "1键,消耗2点魔法", "7键,消耗5点魔法", "0键,消耗1次怒气" };
   private static final int[] SKILL_COLORS = { 0x3399FF, 0x33CC66, 0xFF3333 };

   public static GameEngine gameWorld;
   // music on
   public static boolean musicOn = true;
   public static int levelId = -1;
   /**
    * This is the spawn point's range. Fire on the world map also leaves to the level with this id,
    * so the two numbers must agree.
    */
   public static int targetEntryId = 1;
   // frames the rage flash has run
   public static int rageFlashFrames = 0;
   // player values that the next level's logic file takes over
   public static int[] carriedValues = null;
   // per slot: the level's name, its id, the play seconds
   public static String[][] saveSlots = new String[3][3];
   public static Vector clearedStages = new Vector();
   public static Vector visitedStoneGates = new Vector();
   public static Vector bagItems = new Vector();
   public static Vector shopItems = new Vector();
   public static int shopScrollRow = 0;
   public static int bagScroll = 0;
   public static int bagCursor = 0;
   public static int optionCursor = 0;
   public static String[] itemOptions = null;
   public static final String[] menuOptionsShort = { "使用", "关闭" };
   public static final String[] menuOptionsFull = { "设置比率", "使用", "关闭" };
   public static final String[] confirmOptions = { "确定", "取消" };
   public static boolean optionsOpen = false;
   public static boolean ratioEditorOpen = false;
   public static boolean quantityBoxOpen = false;
   public static int autoUseRatio = 50;
   public static int heroHpThreshold = 30;
   public static int heroMpThreshold = 30;
   public static String hpItemName = "";
   public static String mpItemName = "";
   public static ItemPanel hpAutoItem = null;
   public static ItemPanel mpAutoItem = null;
   public static String pendingHpItem = null;
   public static String pendingMpItem = null;
   public static boolean saveRecordInt = false;
   public static int tradeQuantity = 1;
   public static int tradeCursor = 0;
   public static int storyStage = 0;
   /**
    * Indexed alike: entry i of each of the three arrays describes the same item.
    */
   private static Metrics[] itemStats = new Metrics[0];
   private static String[] itemNames = new String[0];
   private static String[] itemLabels = new String[0];
   private static int playedBefore = 0;
   private static long sessionStart = 0;
   private static String notice = null;
   private static int noticeFrames = 0;

   private ScreenManager manager;
   private GameDialogue dialogue;
   private ActionTable talks;
   private FloatingText floating;
   private ConnectThread purchase = null;
   private Sprite touched = null;
   private int pendingLevel = -1;
   private int deathFrames = 0;

   static {
      // Every slot starts empty, with "0" seconds, so formatPlayTime and loadSlot can parse any
      // slot before a save is read.
      for (int i = 0; i < saveSlots.length; i++) {
         clearSlot(i);
      }
   }

   public GameScreen(String name, ScreenManager manager) {
      super(name, manager);
      this.manager = manager;
      gameWorld = new GameEngine(manager);
      GameEngine.loadStrings("/str.bin");
      // Images 0..6 are loaded once; loadLevel releases image 5 and reloads it only for the world
      // map.
      for (int i = 0; i < 7; i++) {
         ImageAssets.loadImage(i);
      }
      this.dialogue = new GameDialogue();
      GameDialogue.loadCommonImages();
      this.talks = new ActionTable(manager);
      this.talks.load("/talk.bin");
      readItems("/item.bin");
   }

   /**
    * Reads a count and that many UTF strings, the format of the string table.
    */
   public static String[] readLines(String path) {
      try {
         DataInputStream input = new DataInputStream(GameScreen.class.getResourceAsStream(path));
         // The count is unsigned, from 0 to 65535.
         String[] lines = new String[input.readUnsignedShort()];
         for (int i = 0; i < lines.length; i++) {
            lines[i] = input.readUTF();
         }
         input.close();
         return lines;
      } catch (Exception e) {
         e.printStackTrace();
         return new String[0];
      }
   }

   /**
    * The item table: a count, then per item its ten Metrics values, its name (also the player's
    * variable that counts it) and its label.
    */
   private static void readItems(String path) {
      try {
         DataInputStream input = new DataInputStream(GameScreen.class.getResourceAsStream(path));
         // Per item: ten shorts, then the name, then the label. The order must match the file.
         int count = input.readUnsignedShort();
         itemStats = new Metrics[count];
         itemNames = new String[count];
         itemLabels = new String[count];
         for (int i = 0; i < count; i++) {
            short[] values = new short[10];
            for (int j = 0; j < values.length; j++) {
               values[j] = input.readShort();
            }
            itemStats[i] = new Metrics(values);
            itemNames[i] = input.readUTF();
            itemLabels[i] = input.readUTF();
         }
         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void newGame() {
      GameEngine.loadDefaultStats();
      carriedValues = null;
      clearedStages.removeAllElements();
      visitedStoneGates.removeAllElements();
      hpItemName = "";
      mpItemName = "";
      targetEntryId = 1;
      playedBefore = 0;
      // Play time restarts from 0 seconds.
      sessionStart = System.currentTimeMillis();
      this.startLevel(STORY);
   }

   /**
    * The level loads in this screen's next paint, behind the loading screen.
    */
   final void startLevel(int id) {
      // -1 means no load is waiting; paint performs the load.
      this.pendingLevel = id;
      this.manager.show(this);
   }

   /**
    * Moves on to another level; the player's values go with it.
    */
   private void leave(int id) {
      int[] values = gameWorld.player.values;
      // This is a copy, so the values survive the old GameEngine being replaced.
      carriedValues = new int[values.length];
      System.arraycopy(values, 0, carriedValues, 0, values.length);
      this.startLevel(id);
   }

   private void loadLevel(int id) {
      Rules.registered.removeAllElements();
      ImageAssets.releaseImage(5);
      gameWorld = new GameEngine(this.manager);
      gameWorld.loadSpriteBank("/spr.bin");
      for (int layer = 0; layer < 5; layer++) {
         gameWorld.addLayerSheet("/tile_0.bin", 0, 0);
      }
      gameWorld.loadBackground("/bg_0.png");
      gameWorld.loadSprite(EFFECT, "/spr_101.bin");
      gameWorld.loadSprite(ITEM_ICON, "/spr_105.bin");
      gameWorld.loadLevel(id == WORLD_MAP ? "/map_1000.bin" : "/map_0.bin", new StringBuffer("/level_").append(id).append(".bin").toString(), 0);
      gameWorld.selectBySprite(0);
      gameWorld.rebuildSpriteGroups(0);
      gameWorld.loadLogic("/logic.bin");
      gameWorld.loadAi("/ai.bin");
      gameWorld.setWalkAction(1);
      gameWorld.resetStandAction(0);
      gameWorld.setLandingAction(7);
      gameWorld.setListener(new Relay(this));
      levelId = id;
      // Cleared only after the logic file is loaded, so carried values reach exactly one level.
      carriedValues = null;
      // 0 is the state paint restores when no menu or speech box is up.
      this.manager.state = 0;
      this.touched = null;
      this.deathFrames = 0;
      notice = null;
      this.floating = new FloatingText(this);
      // The shop offers every item with a count of 0. It is rebuilt for each level.
      shopItems.removeAllElements();
      for (int i = 0; i < itemStats.length; i++) {
         shopItems.addElement(new ItemPanel(itemStats[i], 0, itemNames[i], itemLabels[i]));
      }
      // This runs after gameWorld is rebuilt, because item counts are read from the new player's
      // values.
      refreshBag();
      GameDialogue.close();
      if (id == WORLD_MAP) {
         ImageAssets.loadImage(5);
         gameWorld.setFalls(0, false);
         placeSpawn(gameWorld.player, SPAWN, targetEntryId);
      } else if (id == STORY) {
         this.dialogue.open(GameEngine.getString(0), "0", "1");
      }
      if (musicOn) {
         SoundPlayer.play(2, -1);
      }
   }

   public void paint(Graphics g) {
      // pendingLevel is reset only after loading, so each load runs once.
      if (this.pendingLevel >= 0) {
         this.loadLevel(this.pendingLevel);
         this.pendingLevel = -1;
      }
      // The world stands still while a menu or the speech box is up.
      if (GameDialogue.isActive() || GameDialogue.isVisible()) {
         this.manager.state = 6;
      } else if (this.manager.state == 6) {
         this.manager.state = 0;
      }
      this.walk();
      gameWorld.render(g);
      this.floating.draw(g);
      Sprite player = gameWorld.player;
      if (levelId == STORY) {
         ImageAssets.drawImage(6, g, 120, 200, Graphics.HCENTER | Graphics.TOP);
      } else if (levelId != WORLD_MAP) {
         this.stepPlayer(player);
         // The exp percentage uses integer division: for example, exp 45 and expCap 120 show 37.
         // Rage shows at most 3 slots, whatever AngerCount holds.
         this.dialogue.drawStatsPanel(g, player.getValueText("level"), player.getValueText("MaxHP"), player.getValueText("hp"),
               player.getValueText("MaxMP"), player.getValueText("mp"), String.valueOf(value(player, "exp") * 100 / value(player, "expCap")),
               String.valueOf(Math.min(value(player, "AngerCount"), RAGE_SLOTS)), player.getValueText("expCap"), player.getValueText("exp"),
               player.getValueText("money"), player.getValueText("atk"), player.getValueText("def"), player.getValueText("Crit"),
               player.getValueText("Dodge"));
      }
      this.dialogue.paint(g);
      this.dialogue.paintState(g);
      if (notice != null) {
         ImageUtil.drawOutlinedText(notice, g, 120, 150, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
         // A notice stays up for 40 paints.
         if (--noticeFrames <= 0) {
            notice = null;
         }
      }
      Rules.blinkTick++;
   }

   /**
    * Walks while left or right is held in a stage.
    */
   private void walk() {
      int keys = gameWorld.input.keyState;
      if (levelId == STORY || levelId == WORLD_MAP) {
         return;
      }
      // Up or 2 walks one way, and down or 8 walks the other. When both are held, up wins.
      if ((keys & (GameCanvas.UP | GameCanvas.KEY_2)) != 0) {
         gameWorld.walk(GameCanvas.UP);
      } else if ((keys & (GameCanvas.DOWN | GameCanvas.KEY_8)) != 0) {
         gameWorld.walk(GameCanvas.DOWN);
      }
   }

   /**
    * The player's own rules each frame: falling after a jump, the end of a skill, of the hurt
    * blink and of the rage flash, the automatic items and death.
    */
   private void stepPlayer(Sprite player) {
      // A jump that has started falling may jump once more (BattleAi takes state 64 as falling).
      if (player.hasState(32) && player.actionIndex == 6) {
         player.removeState(32);
         player.addState(64);
      }
      // A skill holds the player's input until its moves have played.
      if (player.animDone) {
         player.removeState(32768 | 65536);
      }
      // The hurt blink lasts only while hitStreak is nonzero.
      if (player.hitStreak == 0) {
         player.removeState(BLINK);
      }
      if (player.hasState(RAGE_FLASH) && ++rageFlashFrames >= FLASH_FRAMES) {
         player.removeState(RAGE_FLASH);
         player.setAction(0);
         // The loop runs backward because reward removes killed sprites from Rules.registered
         // during it.
         for (int i = Rules.registered.size() - 1; i >= 0; i--) {
            this.strike(player, (Sprite) Rules.registered.elementAt(i), 2);
         }
      }
      // Thresholds are percentages: with MaxHP 200 and threshold 30, an item is used below 60 hp.
      // A dead player gets no automatic hp item.
      if (hpAutoItem != null && value(player, "hp") > 0 && value(player, "hp") * 100 < heroHpThreshold * value(player, "MaxHP")) {
         // useItem rebuilds the bag. hpAutoItem becomes null after the last one is used, and the
         // mp check below sees the rebuilt items.
         useItem(bagItems.indexOf(hpAutoItem), 0);
      }
      if (mpAutoItem != null && value(player, "mp") * 100 < heroMpThreshold * value(player, "MaxMP")) {
         useItem(bagItems.indexOf(mpAutoItem), 0);
      }
      // Death plays action 13 on the first frame; the main menu follows after 41 frames.
      if (value(player, "hp") <= 0) {
         if (this.deathFrames++ == 0) {
            player.setAction(13);
         } else if (this.deathFrames > 40) {
            gotoMenu();
         }
      }
   }

   public void onKey(int key) {
      // Open menus take keys first, then the speech box, then the world. In the story level, keys
      // reach only the speech box.
      if (GameDialogue.isActive()) {
         this.dialogue.onKey(key);
      } else if (GameDialogue.isVisible()) {
         if (key == GameCanvas.KEY_CENTER || key == GameCanvas.KEY_5 || key == GameCanvas.KEY_LSK) {
            this.nextPage();
         }
      } else if (levelId != STORY) {
         if (key == GameCanvas.KEY_LSK) {
            GameDialogue.show(0);
         } else if (key == GameCanvas.KEY_RSK) {
            GameDialogue.show(3);
         } else {
            // Set here and cleared in onKeyRelease.
            gameWorld.input.keyState |= key;
            this.worldKey(key);
         }
      }
   }

   /**
    * The fire key held down in play acts again each frame, unless it was the key that closed a
    * menu.
    */
   public void onKeyState(int key, boolean held) {
      if (held && !GameCanvas.menuClosed && !GameDialogue.isActive() && !GameDialogue.isVisible() && levelId != STORY) {
         this.worldKey(key);
      }
   }

   public void onKeyRelease(int key) {
      gameWorld.input.keyState &= ~key;
      GameCanvas.menuClosed = false;
   }

   private void worldKey(int key) {
      Sprite player = gameWorld.player;
      if (levelId == WORLD_MAP && (key == GameCanvas.KEY_CENTER || key == GameCanvas.KEY_5)) {
         this.leave(targetEntryId);
         return;
      }
      // With no rage left, 0 asks the operator for more.
      if (key == 16 && levelId != WORLD_MAP && value(player, "AngerCount") <= 0 && !isSpecialLevel(levelId) && this.purchase == null) {
         this.purchase = new ConnectThread(this, "0110", "AngerCount", 0, false);
         this.purchase.start();
      }
      int keyCount = 0;
      // Each pass clears the lowest set bit, so mask 0b1010 counts 2 keys.
      for (int mask = key; mask != 0; mask &= mask - 1) {
         keyCount++;
      }
      BattleAi.handleInput(player, key, keyCount);
   }

   /**
    * Fire in the speech box: the next page, or on the last page it closes; the opening story
    * then goes on to the world map.
    */
   private void nextPage() {
      if (GameDialogue.hasNextPage()) {
         GameDialogue.nextPage();
      } else {
         GameDialogue.close();
         if (levelId == STORY) {
            this.leave(WORLD_MAP);
         }
      }
   }

   final void onCollision(Sprite first, Sprite second) {
      gameWorld.triggerPair(first, second);
      // Only a new touch of the player counts; it lasts until they part. Effects are not touched.
      if (first != gameWorld.player || second == this.touched || second.spriteId == EFFECT) {
         return;
      }
      this.touched = second;
      if (second.spriteId == SHOPKEEPER) {
         GameDialogue.show(2);
      } else if (second.spriteId == STONE_GATE) {
         // Each level id is stored once, as a string.
         if (!visitedStoneGates.contains(String.valueOf(levelId))) {
            visitedStoneGates.addElement(String.valueOf(levelId));
         }
         GameDialogue.show(1);
      } else if (second.spriteId == EXIT) {
         // Each stage counts once; computeStoryLevel uses this vector's size.
         if (!clearedStages.contains(String.valueOf(levelId))) {
            clearedStages.addElement(String.valueOf(levelId));
         }
         this.leave(WORLD_MAP);
      } else {
         String[] line = this.talks.resolveAction(first, second);
         if (line != null) {
            this.dialogue.open(line[0], line[1], line[2]);
         }
      }
   }

   final void onHit(Sprite first, Sprite second, int mode) {
      this.strike(first, second, mode);
   }

   final void onObjectUpdate(Sprite sprite) {
      gameWorld.updateAi(gameWorld.player, sprite);
      // Effects are taken out of the world once they have played.
      if (sprite.spriteId == EFFECT && sprite.animDone && sprite.finished) {
         sprite.paused = true;
      }
      // Forgetting touched lets the next touch of this sprite count again.
      if (sprite == this.touched && sprite.parent != gameWorld.player) {
         this.touched = null;
      }
   }

   /**
    * Runs the logic file's rules for one blow: mode 0 the player's attack box meets the other,
    * mode 1 the other's attack box meets the player, mode 2 the rage. The rolls let the rules
    * decide dodges and critical hits; the result is shown as a rising number, and a killed enemy
    * pays its reward.
    */
   private void strike(Sprite player, Sprite other, int mode) {
      Sprite victim = mode == 1 ? player : other;
      int before = value(victim, "hp");
      int streak = victim.hitStreak;
      // Both rolls are fresh values 0..999 for each blow. They are set before fireTriggers so the
      // rules can read them.
      this.manager.values.putInt("roll", DataUtil.randomRange(0, 999));
      this.manager.values.putInt("crit", DataUtil.randomRange(0, 999));
      gameWorld.fireTriggers(player, other, mode);
      // Only a blow that starts a streak shows a number, meaning hitStreak goes from 0 to nonzero.
      // A later hit in the streak, or a blow that sets no streak, shows nothing.
      if (streak != 0 || victim.hitStreak == 0) {
         return;
      }
      int lost = before - value(victim, "hp");
      if (lost > 0) {
         this.floating.add(lost, victim.posX, victim.posY - 40, (byte) (victim == player ? 0 : 1), other.spriteId);
      } else {
         // No hp lost: style 3 is shown with the value 1.
         this.floating.add(1, victim.posX, victim.posY - 40, (byte) 3, other.spriteId);
      }
      if (victim == player) {
         player.addState(BLINK);
      } else if (before > 0 && value(victim, "hp") <= 0) {
         this.reward(player, victim);
      }
   }

   /**
    * A killed enemy leaves the world and gives its exp and money; each full exp cap raises the
    * level, grows the cap and refills hp and mp.
    */
   private void reward(Sprite player, Sprite enemy) {
      // Removal from Rules.registered is why the rage loop in stepPlayer walks backward.
      gameWorld.removeObject(enemy);
      Rules.registered.removeElement(enemy);
      player.increaseValue("exp", enemy.getValueText("exp"));
      player.increaseValue("money", enemy.getValueText("money"));
      this.floating.add(value(enemy, "exp"), player.posX, player.posY - 56, (byte) 2, enemy.spriteId);
      // Example: exp 350 against cap 100 leaves 250 and cap 150, then 100 and cap 225, and the
      // loop stops there. The cap grows by integer 3/2, so 101 becomes 151.
      while (value(player, "exp") >= value(player, "expCap")) {
         player.decreaseValue("exp", player.getValueText("expCap"));
         player.increaseValue("level", "1");
         player.setValue("expCap", String.valueOf(value(player, "expCap") * 3 / 2));
         player.setValue("hp", player.getValueText("MaxHP"));
         player.setValue("mp", player.getValueText("MaxMP"));
      }
   }

   final void onPurchaseConfirmed() {
      gameWorld.player.increaseValue("AngerCount", String.valueOf(RAGE_SLOTS));
      tell("购买成功,怒气增加");
      // Cleared so that key 0 can ask again.
      this.purchase = null;
   }

   final void onPurchaseCancelled() {
      tell("购买未成功,怒气未增加");
      this.purchase = null;
   }

   private static void tell(String text) {
      notice = text;
      noticeFrames = 40;
   }

   private static int value(Sprite sprite, String key) {
      // Throws NumberFormatException when the value is not a whole number.
      return Integer.parseInt(sprite.getValueText(key));
   }

   public static boolean isSpecialLevel(int id) {
      return id == BOSS_STAGE;
   }

   /**
    * Puts the sprite on the spawn point of the given type whose range is entry.
    */
   public static void placeSpawn(Sprite sprite, int type, int entry) {
      // A spawn point with this type and range must exist in the level.
      Sprite spot = gameWorld.findSpriteAt(type, entry);
      sprite.setPosition(spot.posX, spot.posY);
      sprite.settledX = spot.posX;
      sprite.settledY = spot.posY;
      targetEntryId = entry;
   }

   public static boolean trySpendMp(int cost) {
      Sprite player = gameWorld.player;
      // mp exactly equal to cost is enough.
      if (value(player, "mp") < cost) {
         return false;
      }
      player.decreaseValue("mp", String.valueOf(cost));
      return true;
   }

   /**
    * A skill's icon: a flat square in its colour.
    */
   public static void drawIcon(Graphics g, int skill, int x, int y, int anchor) {
      // Only HCENTER moves the 20-pixel icon, by half its width. Other anchors put its left edge
      // at x, and vertical anchors are ignored.
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= 10;
      }
      g.setColor(SKILL_COLORS[skill]);
      g.fillRect(x, y, 20, 20);
   }

   public static void drawSkillInfo(Graphics g, int skill, int x, int y) {
      g.setColor(0xFFFFFF);
      g.drawString(SKILL_NAMES[skill], x, y, Graphics.LEFT | Graphics.TOP);
      g.drawString(SKILL_TEXTS[skill], x, y + GameDialogue.font.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * The bag: every item the player has at least one of, counted by the player's variable of the
    * item's name; the automatic items follow it.
    */
   public static void refreshBag() {
      bagItems.removeAllElements();
      hpAutoItem = null;
      mpAutoItem = null;
      for (int i = 0; i < itemNames.length; i++) {
         int count = value(gameWorld.player, itemNames[i]);
         if (count > 0) {
            ItemPanel item = new ItemPanel(itemStats[i], count, itemNames[i], itemLabels[i]);
            bagItems.addElement(item);
            if (itemNames[i].equals(hpItemName)) {
               hpAutoItem = item;
            }
            if (itemNames[i].equals(mpItemName)) {
               mpAutoItem = item;
            }
         }
      }
   }

   public static String formatPlayTime(int slot) {
      // Example: 3725 seconds shows 01:02:05. Hours are not limited to two digits.
      int seconds = Integer.parseInt(saveSlots[slot][2]);
      return new StringBuffer().append(twoDigits(seconds / 3600)).append(':').append(twoDigits(seconds / 60 % 60)).append(':')
            .append(twoDigits(seconds % 60)).toString();
   }

   private static String twoDigits(int value) {
      return value < 10 ? "0" + value : String.valueOf(value);
   }

   /**
    * Takes the ratio editor's "name,ratio" for the HP or the MP item that is used by itself.
    */
   public static void commitPendingEdit() {
      if (pendingHpItem != null) {
         // Without a comma, parts[1] does not exist and this throws.
         String[] parts = DataUtil.split(pendingHpItem, ",");
         hpItemName = parts[0];
         heroHpThreshold = Integer.parseInt(parts[1]);
         pendingHpItem = null;
      }
      if (pendingMpItem != null) {
         String[] parts = DataUtil.split(pendingMpItem, ",");
         mpItemName = parts[0];
         heroMpThreshold = Integer.parseInt(parts[1]);
         pendingMpItem = null;
      }
      // Rebuilding the bag picks the automatic items by their new names.
      refreshBag();
   }

   /**
    * Uses one of the bag's items: type 5 raises the player for good, within the caps that
    * GameEngine.defaultStats keeps; other items refill hp and mp up to their maximum and add the
    * rest of their bonuses.
    */
   public static void useItem(int index, int mode) {
      // index must lie in the bag. stepPlayer passes indexOf of an item that refreshBag put there.
      ItemPanel item = (ItemPanel) bagItems.elementAt(index);
      Sprite player = gameWorld.player;
      if (item.getType() == 5) {
         raise(player, "hp", "MaxHP", "MaxHP", item.getHpBonus());
         raise(player, "mp", "MaxMP", "MaxMP", item.getMpBonus());
         raise(player, "def", "MaxDef", "def", item.getDefBonus());
         raise(player, "atk", "Naxatk", "atk", item.getAtkBonus());
         raise(player, "Crit", "MaxCrit", "Crit", item.getCritBonus());
         raise(player, "Dodge", "MaxDodge", "Dodge", item.getDodgeBonus());
      } else {
         refill(player, "hp", "MaxHP", item.getHpBonus());
         refill(player, "mp", "MaxMP", item.getMpBonus());
         refill(player, "def", null, item.getDefBonus());
         refill(player, "atk", null, item.getAtkBonus());
         refill(player, "Crit", null, item.getCritBonus());
         refill(player, "Dodge", null, item.getDodgeBonus());
      }
      // Exactly one item is used per call.
      player.decreaseValue(item.getName(), "1");
      refreshBag();
   }

   // -1 means the item has no such bonus
   private static void refill(Sprite player, String stat, String max, int bonus) {
      // Example: hp 80 plus 50 with MaxHP 100 gives 100. A stat without a max just adds the bonus.
      if (bonus != -1) {
         int result = value(player, stat) + bonus;
         player.setValue(stat, String.valueOf(max == null ? result : Math.min(result, value(player, max))));
      }
   }

   private static void raise(Sprite player, String gained, String cap, String stat, int bonus) {
      // defaultStats holds, as strings, both the amount gained so far and its cap. The bonus is
      // cut to the room left: with 40 gained, a cap of 50 and a bonus of 20, only 10 is added.
      int have = Integer.parseInt((String) GameEngine.defaultStats.get(gained));
      // For hp and mp, the tally key differs from the player's stat: gains are counted under "hp"
      // but raise MaxHP.
      bonus = Math.min(bonus, Integer.parseInt((String) GameEngine.defaultStats.get(cap)) - have);
      if (bonus > 0) {
         GameEngine.defaultStats.put(gained, String.valueOf(have + bonus));
         player.increaseValue(stat, String.valueOf(bonus));
      }
   }

   /**
    * False when the money does not pay for count items.
    */
   public static boolean buyItem(ItemPanel item, int count) {
      Sprite player = gameWorld.player;
      int cost = item.getBuyPrice() * count;
      if (cost > value(player, "money")) {
         tell("金钱不足");
         return false;
      }
      player.decreaseValue("money", String.valueOf(cost));
      player.increaseValue(item.getName(), String.valueOf(count));
      refreshBag();
      return true;
   }

   /**
    * False when the bag holds fewer than count of the item.
    */
   public static boolean sellItem(ItemPanel item, int count) {
      Sprite player = gameWorld.player;
      // A zero or negative count is refused.
      if (count <= 0 || count > value(player, item.getName())) {
         return false;
      }
      player.decreaseValue(item.getName(), String.valueOf(count));
      player.increaseValue("money", String.valueOf(item.getSellPrice() * count));
      return true;
   }

   private static int playedSeconds() {
      // Seconds from the loaded save plus this session.
      return playedBefore + (int) ((System.currentTimeMillis() - sessionStart) / 1000);
   }

   /**
    * Slot 0..2 is SaveData's slot 1..3: the player's values, the cleared stages and visited
    * gates, the lasting gains, and in the slot list the level and the play time.
    */
   public static void saveSlot(int slot) {
      // SaveData numbers its slots 1..3.
      SaveData.savePlayerValues(slot + 1);
      SaveData.saveProgress(slot + 1);
      SaveData.saveStats(slot + 1);
      // The world map has no name of its own in the level strings; string 7 is used for it.
      saveSlots[slot][0] = levelId == WORLD_MAP ? GameEngine.getString(7) : GameEngine.getString(levelId);
      saveSlots[slot][1] = String.valueOf(levelId);
      saveSlots[slot][2] = String.valueOf(playedSeconds());
      SaveData.saveSlotList();
      tell("已保存");
   }

   /**
    * Resumes the saved level with its values; an empty slot changes nothing.
    */
   public static boolean loadSlot(int slot) {
      if (saveSlots[slot][1].length() == 0) {
         tell("该记录为空");
         return false;
      }
      SaveData.loadPlayerValues(slot + 1);
      SaveData.loadProgress(slot + 1);
      SaveData.loadStats(slot + 1);
      // Play time resumes from the saved seconds.
      playedBefore = Integer.parseInt(saveSlots[slot][2]);
      sessionStart = System.currentTimeMillis();
      huluwa.gameScreen.startLevel(Integer.parseInt(saveSlots[slot][1]));
      return true;
   }

   public static void clearSaveSlot(int slot) {
      clearSlot(slot);
      SaveData.saveSlotList();
   }

   private static void clearSlot(int slot) {
      saveSlots[slot][0] = EMPTY_SLOT;
      saveSlots[slot][1] = "";
      saveSlots[slot][2] = "0";
   }

   public static void gotoMenu() {
      SoundPlayer.stop();
      // This closes both the menus and the speech box.
      GameDialogue.closeAll();
      GameDialogue.close();
      huluwa.screenManager.show(huluwa.mainMenu);
   }

   /**
    * The story stage is one past the stages cleared so far.
    */
   public static void computeStoryLevel() {
      // Example: 2 stages cleared gives stage 3; 6 or more cleared gives 7.
      storyStage = Math.min(clearedStages.size() + 1, BOSS_STAGE + 1);
   }
}
