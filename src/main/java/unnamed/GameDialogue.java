package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Full-screen dialogue and in-game menu drawn on a 240x320 canvas; most state is static, so all
 * instances share one dialogue, one menu state machine and one set of loaded images.
 */
public final class GameDialogue {
	private static int dialogX, dialogY;

	private static boolean visible;

	private static Image bgImage;

	private static Image hintImage;

	private int hintValue;

	private int mode;

	private int hintIndex;

	private static String title;

	private static TextPager pager;

	private static TextPager shopPager;

	private static String[] pageLines;

	private static int pageIndex;

	public static Font font = Font.getFont(Font.FACE_SYSTEM,	Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private int scrollOffset;

	private TextPager itemPager;

	private static Image[] menuIcons;

	private static Image opBar;

	private static Image commonBox;

	private static Image skillBox;

	private static Image skillKey;

	private static Image skillAdorn;

	private static Image opNext;

	private static int[] slotOffsets;

	private static int statValue1;

	private static int statValue2;

	private static int statValue3;

	private static int statValue4;

	private static int statValue5;

	private static int statValue6;

	private static int statValue7;

	private static int statValue8;

	private static int statValue9;

	private static int statValue10;

	private static int statValue11;

	private static int statValue12;

	public static boolean active;

	private static Image[] menuImages;

	private static final int[] slideInitOffsets = { 0, -5, -10, -15, -20, -25 };

	private static int[] slideOffsets = new int[slideInitOffsets.length];

	private static int slideStep;

	private static int menuRow;

	private static int shopTab;

	private static int shopRow;

	private static int shopCol;

	private int rollFrame;

	private int recordPage = 1;

	private String[] recordNames = { "记录一", "记录二", "记录三" };

	private String timeLabel = "时间";

	private int blinkFrame;

	private int scrollFrame;

	private final int[][] cellPositions = { { 40, 110 }, { 40, 185 }, { 120, 185 } };

	private static int state;

	private static int focusIndex;

    private static int subIndex;
    private static int menuCursor;

	private static int pendingFlag;

	private static int skillRow;

    private static int confirmIndex;
    public static int selectedIndex;

	private static int slideX;

	private static int slideSpeed;

	private int animFrame;

	private static Image[] stateImages1;

	private static Image[] stateImages2;

	private static Image adornImage;

	private static Image boxImage;

	private static Image[] stateImages3;

	private static Image[] stateImages4;

	private static Image[] stateImages5;

	private static Image[] stateImages6;

	private static Image[] stateImages7;

	private static Image[] stateImages8;

	private static Image[] rimImages;

	private static Image[] stateImages9;

	public static Image[] numImages;

	private static Image dianImage;

	private static Image heroPropImage;

	private static Image[] shopImages;

	public GameDialogue() {
		final int[][] cells = { { 60, 80 }, { 149, 80 }, { 60, 115 }, { 149, 115 } };

		loadNumImages();
	}

	private static void drawClip(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
	}

	public final void open(String title, String mode, String hintValue) {
		GameDialogue.title = title;
		// Math.abs makes a negative mode string select the same background as its positive value;
		// a non-numeric string throws NumberFormatException before any state changes.
		this.mode = Math.abs(Integer.parseInt(mode));
		int parsed = Integer.parseInt(hintValue);

		// A hint above 10 becomes 0, and then no hint image is loaded.
		this.hintValue = parsed <= 10 ? parsed : 0;
		visible = this.loadHintImages();
		this.initPager();
	}

	private void initPager() {
		// Mode 0 is the bottom speech strip at y 260; any other mode is a centred box that needs
		// bgImage already loaded for its height, so loadHintImages must run before this.
		dialogX = this.mode == 0 ? 5 : 10;
		// Precedence puts the subtraction before the shift, so this is (320 - height) / 2,
		// centring the box vertically. Example: a 60-pixel background gives y = 130.
		dialogY = this.mode == 0 ? 260 : 320 - bgImage.getHeight() >> 1;
		pageIndex = 1;
		if (pager != null) {
			pager = null;
		}
		// The pager wraps the title into a 200x60 area with a 10-pixel spacing argument; pages are
		// numbered from 1, which is why pageIndex starts at 1.
		pager = new TextPager(title, 200, 60, 10, font);
		pageLines = pager.getPage(pageIndex);
	}

	/**
	 * Always reloads both images so a new mode or hint index takes effect; returns false only when
	 * neither image could be loaded.
	 */
	private boolean loadHintImages() {
		if (bgImage != null) {
			bgImage = null;
		}
		if (bgImage == null) {
			bgImage = ImageUtil.loadImage(new StringBuffer().append("/GameUI/D_bg_")
																					 .append(this.mode).append(".png").toString());
		}
		if (hintImage != null) {
			hintImage = null;
		}
		// A hint value of 0 means no portrait; a negative value loads the same file as its
		// absolute value and is drawn mirrored in paint.
		if (hintImage == null && this.hintValue != 0) {
			this.hintIndex = Math.abs(this.hintValue);
			hintImage = ImageUtil.loadImage(new StringBuffer().append("/GameUI/D_h_")
																				  .append(this.hintIndex).append(".png").toString());
		}
		if (bgImage == null && hintImage == null) {
			return false;
		}
		return true;
	}

	public static boolean isVisible() {
		return visible;
	}

	/**
	 * True while pages remain after the current one; false with no pager, so callers can treat a
	 * missing dialogue as finished.
	 */
	public static boolean hasNextPage() {
		if (pager != null) {
			if (pageIndex >= pager.getPageCount()) {
				return false;
			}
			return true;
		}
		return false;
	}

	public static void nextPage() {
		if (pager != null) {
			pageIndex = ++pageIndex;
			// Clamps at the last page, so calling nextPage on the final page redraws it rather
			// than running past the end.
			pageIndex = pageIndex >= pager.getPageCount() ? pager.getPageCount() : pageIndex;
			pageLines = pager.getPage(pageIndex);
		}
	}

	/**
	 * Drops the image references so they can be collected; the pager and text stay, so isVisible
	 * is the only sign the dialogue is closed.
	 */
	public static void close() {
		visible = false;
		if (bgImage != null) {
			bgImage = null;
		}
		if (hintImage != null) {
			hintImage = null;
		}
	}

	/**
	 * Draws each line twice, black offset one pixel down-right and then white, for a drop shadow.
	 * lineSpacing is not used; rows are exactly one font height apart.
	 */
	private static void drawTextShadow(Graphics g, int x, int y, String[] lines, int lineSpacing, int anchor) {
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				g.setColor(0);
				g.drawString(lines[i], x + 1, y + 1 + i * font.getHeight(), anchor);
				g.setColor(16777215);
				g.drawString(lines[i], x, y + i * font.getHeight(), anchor);
			}

			return;
		} else {
			return;
		}
		
	}

	/**
	 * Draws the dialogue and its page arrow each frame; the arrow offsets advance here, so the
	 * repaint rate sets the bob speed.
	 */
	public final void paint(Graphics graphics) {
		Font savedFont = Font.getFont(Font.FACE_SYSTEM,	Font.STYLE_PLAIN, Font.SIZE_SMALL);

		graphics.setFont(savedFont);
		if (visible) {
			if (this.mode == 0) {
				graphics.drawImage(bgImage, dialogX, dialogY, 20);
				if (this.hintValue > 0) {
					// A positive hint draws the portrait above the box at its left edge.
					graphics.drawImage(hintImage, dialogX, dialogY - hintImage.getHeight(), 20);
				} else if (this.hintValue < 0) {
					// Transform 2 is Sprite.TRANS_MIRROR; a negative hint puts the mirrored
					// portrait at the right edge, mirroring dialogX from the 240-pixel width.
					graphics.drawRegion(hintImage, 0, 0, hintImage.getWidth(),
															    hintImage.getHeight(), 2, 240
															    - dialogX - hintImage.getWidth(),
															    dialogY - hintImage.getHeight(),
															    20);
				}
				drawTextShadow(graphics, dialogX + 12, dialogY + 6, pageLines, 0, 20);
			} else {
				// The colour has only the alpha bit set, so fillBackground shades the scene behind
				// the centred box.
				ImageUtil.fillBackground(graphics, 0, 0, 240, 320, -2147483648);
				ImageUtil.drawFramedBox(graphics, bgImage, dialogX, dialogY, 220, 55);
				// Anchor 17 is HCENTER|TOP, so x 120 centres each line on the screen.
				drawTextShadow(graphics, 120, dialogY + 6, pageLines, 0, 17);
			}
			// On the last (or only) page both halves of opNext are drawn stacked, bobbing 0..2
			// pixels.
			if ((pager.getPageCount() <= 1) || (pageIndex == pager.getPageCount())) {
				graphics.drawRegion(opNext, 0, 0, opNext.getWidth(),
														opNext.getHeight() / 2, 0, dialogX
														+ 210, dialogY + 35 - 5
														+ this.scrollOffset, 20);
				graphics.drawRegion(opNext, 0, opNext.getHeight() / 2, opNext
														.getWidth(), opNext.getHeight() / 2, 0,
														dialogX + 210, dialogY + 35
														+ this.scrollOffset, 20);
				this.scrollOffset += 1;
				this.scrollOffset = (this.scrollOffset > 2 ? 0	: this.scrollOffset);
			} else {
				// Otherwise the clip shows one opNext height while two copies scroll down through
				// it, making a moving-arrow loop; drawClip must restore the full screen after.
				graphics.setClip(dialogX + 210, dialogY + 27
														 - opNext.getHeight() / 2, opNext
														 .getWidth(), opNext.getHeight());

				for (int i = 0; i < 2; i++) {
					graphics.drawImage(opNext, dialogX + 210, dialogY + 27
																 - opNext.getHeight() + i
																 * opNext.getHeight()
																 + this.scrollOffset, 20);
				}
				this.scrollOffset += 2;
				// The offset wraps once it passes half the image height, keeping the loop
				// seamless.
				this.scrollOffset = (this.scrollOffset > opNext
														 .getHeight() / 2 ? 0	: this.scrollOffset);
				drawClip(graphics);
			}
		}
	}

	/**
	 * Loads HUD images once; only slotOffsets is rebuilt on every call, restarting the slot
	 * animations at frame 0.
	 */
	public static void loadCommonImages() {
		if (menuIcons == null) {
			menuIcons = new Image[8];
			for (int i = 0; i < 8; i++) {
				menuIcons[i] = ImageUtil.loadImage(new StringBuffer()
																						.append("/GameUI/G_I_").append(i).append(".png")
																						.toString());
			}
		}

		if (opBar == null) {
			opBar = ImageUtil.loadImage("/GameUI/gameOp.png");
		}
		if (commonBox == null) {
			commonBox = ImageUtil.loadImage("/GameUI/commomBox.png");
		}
		if (skillBox == null) {
			skillBox = ImageUtil.loadImage("/GameUI/skillBox.png");
		}
		if (skillKey == null) {
			skillKey = ImageUtil.loadImage("/GameUI/skillKey.png");
		}
		if (skillAdorn == null) {
			skillAdorn = ImageUtil.loadImage("/GameUI/skillAdorn.png");
		}

		// Four entries, but the slot loop in drawStatsPanel indexes from 1, so a playerSex value
		// above 3 goes past the end of the array.
		slotOffsets = new int[4];
		for (int i = 0; i < slotOffsets.length; i++) {
			slotOffsets[i] = 0;
		}

		if (opNext == null) {
			opNext = ImageUtil.loadImage("/GameUI/opNext.png");
		}
	}

	/**
	 * Parses fourteen numeric strings, stores twelve in the static stat fields read by the menu
	 * pages, then draws the HUD. Any non-numeric argument throws before the fields change.
	 */
	public final void drawStatsPanel(Graphics g, String monLv, String monHp, String heroHp,
															   String heroMp, String heroExp, String levelLimit,
															   String playerSex, String skillLevel,
															   String skillExp, String armorRemain, String weaponRemain,
															   String status, String locSec, String finSec) {
		int lv = Math.abs(Integer.parseInt(monLv));
		int hp = Math.abs(Integer.parseInt(monHp));
		int heroMaxHp = Math.abs(Integer.parseInt(heroHp));
		int heroMaxMp = Math.abs(Integer.parseInt(heroMp));
		int exp = Math.abs(Integer.parseInt(heroExp));
		int expCap = Math.abs(Integer.parseInt(levelLimit));
		int sex = Math.abs(Integer.parseInt(playerSex));
		int level = Math.abs(Integer.parseInt(skillLevel));
		int mp = Math.abs(Integer.parseInt(skillExp));
		int mpCap = Math.abs(Integer.parseInt(armorRemain));
		int armorCur = Math.abs(Integer.parseInt(weaponRemain));
		int armorMax = Math.abs(Integer.parseInt(status));
		int weaponCur = Math.abs(Integer.parseInt(locSec));
		int weaponMax = Math.abs(Integer.parseInt(finSec));
		statValue1 = lv;
		statValue2 = hp;
		statValue3 = heroMaxHp;
		statValue4 = heroMaxMp;
		statValue5 = exp;
		statValue6 = level;
		statValue7 = mp;
		statValue8 = mpCap;
		statValue9 = armorCur;
		statValue10 = armorMax;
		statValue11 = weaponCur;
		statValue12 = weaponMax;

		g.drawImage(menuIcons[0], 0, 0, 20);
		// Clips the bar from the right, leaving expCap percent of its width visible; the bar is
		// drawn at x 5. Example: width 100 and expCap 40 gives a clip at x 65, 40 pixels wide.
		g.setClip(((5 + menuIcons[2].getWidth()) * 100 - expCap * 100 / 100 * menuIcons[2].getWidth()) / 100, 48,
				expCap * 100 / 100 * menuIcons[2].getWidth() / 100, menuIcons[2].getHeight());
		g.drawImage(menuIcons[2], 5, 48, 20);
		drawClip(g);

		drawSprite(g, lv, 66, 10);

		// Width scales by heroMaxHp / hp (third over second argument); hp of 0 throws
		// ArithmeticException.
		g.setClip(81, 29, menuIcons[1].getWidth() * heroMaxHp / hp,	menuIcons[1].getHeight() >> 1);
		g.drawRegion(menuIcons[1], 0, 0, menuIcons[1].getWidth(), menuIcons[1].getHeight() >> 1, Sprite.TRANS_NONE, 81, 29, 20);
		drawClip(g);
		// Same for the second bar, exp / heroMaxMp; heroMaxMp of 0 throws.
		g.setClip(63, 48, menuIcons[1].getWidth() * exp / heroMaxMp, menuIcons[1].getHeight() >> 1);
		g.drawRegion(menuIcons[1], 0, menuIcons[1].getHeight() >> 1,	menuIcons[1].getWidth(), menuIcons[1].getHeight() >> 1, Sprite.TRANS_NONE, 63, 48, 20);
		drawClip(g);

		int loopCount = sex;

		boolean isLocSecZero = false;

		// Draws one slot per unit of the seventh argument, 25 pixels apart from x 77; each slot
		// shows one of 6 frames from menuIcons[5].
		for (int i = 1; i <= loopCount; i++) {
			if (isLocSecZero) {
				g.drawRegion(ImageUtil.withAlpha(menuIcons[5], 150),	0 + slotOffsets[i] * menuIcons[5].getWidth()
																					/ 6, 0, menuIcons[5].getWidth() / 6,	menuIcons[5].getHeight(), Sprite.TRANS_NONE, 52 + i * 25, 63, 20);

			} else {
				g.drawRegion(menuIcons[5], 0 + slotOffsets[i] * menuIcons[5].getWidth()
																	 / 6, 0, menuIcons[5].getWidth() / 6,	menuIcons[5].getHeight(),	Sprite.TRANS_NONE, 52 + i * 25, 63, 20);

			}

			// Each slot's frame index climbs by one per paint and stops at 5, so the slot plays
			// its opening animation once and then holds the last frame.
			if (slotOffsets[i] > 5) {
				slotOffsets[i] += 1;
				slotOffsets[i] = 5;
			} else {
				slotOffsets[i] += 1;
				slotOffsets[i] = slotOffsets[i] > 5 ? 5 : slotOffsets[i];
			}
		}

		ImageUtil.drawCorners(g, opBar, 4, 1, 0, 240, 320);

		boolean drawFocus = false;

		// These draws do not use i for x, so the same images are drawn three times on top of each
		// other.
		for (int i = 0; i < 3; i++) {
			g.drawRegion(commonBox, 0, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), Sprite.TRANS_NONE, 120 - (skillBox.getWidth() << 1) + (i * skillBox.getWidth() << 1), 320 - skillBox
									 .getHeight() - 5, 17);
			g.drawImage(skillBox, 120 - skillBox.getWidth() + i
										* skillBox.getWidth(), 320 - skillBox.getHeight()
										- 5, 17);

			g.drawImage(skillAdorn, 120 + (skillBox.getWidth() << 1)
										+ (skillBox.getWidth() >> 1) + 4, 320 - skillBox.getHeight() + 10 - 5, 17);
			g.drawRegion(skillAdorn, 0, 0, skillAdorn.getWidth(),	skillAdorn.getHeight(), Sprite.TRANS_MIRROR, 120
										 - skillBox.getWidth() * 3 + (skillBox.getWidth() >> 1) - 5, 320 - skillBox.getHeight() + 10 - 5, 17);
		}

		// Each icon is centred on its skill box; boxes sit one skillBox width apart, centred on x
		// 120.
		GameScreen.drawIcon(g, 0, 120 - skillBox.getWidth() + 0 * skillBox.getWidth(), 320	- skillBox.getHeight() + 3 - 5, 17);
		GameScreen.drawIcon(g, 2, 120 - skillBox.getWidth() + 1 * skillBox.getWidth(), 320	- skillBox.getHeight() + 3 - 5, 17);
		GameScreen.drawIcon(g, 1, 120 - skillBox.getWidth() + 2 * skillBox.getWidth(), 320	- skillBox.getHeight() + 3 - 5, 17);

		for (int i = 0; i < 3; i++) {
			g.drawRegion(skillKey, i * (skillKey.getWidth() / 3), 0,	skillKey.getWidth() / 3, skillKey.getHeight(), Sprite.TRANS_NONE, 120 - skillBox.getWidth() + i * skillBox.getWidth() + 7, 320 - skillBox.getHeight() + 20 - 5, 17);
		}
		g
								.drawRegion(menuIcons[7], 0, menuIcons[7].getHeight() >> 1,
														menuIcons[7].getWidth(), menuIcons[7]
																								 .getHeight() >> 1,
														Sprite.TRANS_NONE, 122,
														320 - menuIcons[7].getHeight() / 2, 17);
		// The clip width scales by statValue7 / statValue6; a statValue7 of 0 is shown as 1 so the
		// bar is never empty, and statValue6 of 0 throws.
		g.setClip(25 + menuIcons[6].getWidth(), 320
							- menuIcons[7].getHeight() / 2, menuIcons[7]
							.getWidth()
							* (statValue7 == 0 ? 1 : statValue7)
							/ statValue6, menuIcons[7].getHeight() >> 1);
		g.drawRegion(menuIcons[7], 0, 0, menuIcons[7].getWidth(),	menuIcons[7].getHeight() >> 1, Sprite.TRANS_NONE,
								 122, 320 - menuIcons[7].getHeight() / 2,	17);
		drawClip(g);
		g.drawImage(menuIcons[6], 25, 320 - menuIcons[6].getHeight(), Graphics.TOP
								| Graphics.LEFT);

		// The quick-use item draws only with a non-empty name and a loaded item; adding the camera
		// offset cancels the camera shift inside drawSpriteAt.
		if ((GameScreen.heroPropName != null)
				&& !GameScreen.heroPropName.equals("")
				&&(GameScreen.hpAutoItem != null)) {
			GameScreen.hpAutoItem.drawSpriteAt(g, 56 + GameEngine.cameraX, 311 + GameEngine.cameraY);
			GameScreen.hpAutoItem.drawCount(g, 66, 305, Graphics.TOP | Graphics.RIGHT);
		}

		if ((GameScreen.heroMpPropName != null)
				&& !GameScreen.heroMpPropName.equals("")
				&&(GameScreen.mpAutoItem != null)) {
			GameScreen.mpAutoItem.drawSpriteAt(g, 184 + GameEngine.cameraX, 311 + GameEngine.cameraY);
			GameScreen.mpAutoItem.drawCount(g, 194, 305, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Opens one menu: 0 the pause menu, 1 the save list sliding in from the right, 2 the shop, 3
	 * the return-to-game screen. Other values do nothing.
	 */
	public static void show(int index) {
		switch (index) {
			case 0 :
				System.out.println("GGameDialogue类showHeroStatus(int)函数，调出系统菜单");
				active = loadMenuImages();
				resetState();
				SoundPlayer.stop();
				break;
			case 1 :
				System.out.println("GGameDialogue类，游戏保存菜单");
				active = loadShopImages();
				state = 10;
				slideX = 240;
				slideSpeed = 50;
				break;
			case 2 :
				System.out.println("GGameDialogue类，弹出商店界面");
				active = loadShopImages();
				state = 11;
				shopTab = 0;
				// Starts the shop on its first page of items.
				GameScreen.selectedIndex = 0;
				GameScreen.refreshBuyableItems();
				break;
			case 3 :
				SoundPlayer.stop();
				active = loadShopImages();
				state = 12;
				break;
		}
	}

	/**
	 * Loads the three pause-menu images once; returns false if the array or the bar image is
	 * missing.
	 */
	public static boolean loadMenuImages() {
		if (menuImages == null) {
			menuImages = new Image[3];

			for (int i = 0; i < menuImages.length; i++) {
				menuImages[i] = ImageUtil.loadImage(new StringBuffer()
																						.append("/GameUI/G_M_").append(i).append(".png")
																						.toString());
			}
		}

		if (opBar == null) {
			opBar = ImageUtil.loadImage("/GameUI/gameOp.png");
		}
		if ((menuImages == null) || (opBar == null)) {
			return false;
		}
		return true;
	}

	private static void releaseMenuImages() {
		if (menuImages != null) {
			for (int i = 0; i < menuImages.length; i++) {
				menuImages[i] = null;
			}
			menuImages = null;
		}
	}

	public static boolean isActive() {
		return active;
	}

	/**
	 * Closing also frees the pause-menu images, so the next show(0) reloads them from resources.
	 */
	public static void closeAll() {
		active = false;
		resetState();
        releaseMenuImages();
	}

	/**
	 * Puts each menu row far enough left to be off-screen, staggered by 5 pixels, so the rows
	 * slide in one after another.
	 */
	private static void resetState() {
		if (loadMenuImages()) {
			for (int i = 0; i < slideOffsets.length; i++) {
				// Example: a 100-pixel image gives offsets -105, -110 ... -130 for rows 0..5.
				slideOffsets[i] = slideInitOffsets[i] - menuImages[0].getWidth() - 5;
			}
		}
		slideStep = 20;
		menuRow = 1;
		state = 0;
		focusIndex = 0;
		subIndex = 0;
		menuCursor = 1;
		slideX = 240;
		slideSpeed = 50;
		pendingFlag = 0;
		confirmIndex = 0;
		releaseRimImages();
	}

	/**
	 * Draws the current menu page each frame and steps its animations: row slide-in, panel slide
	 * from the right, blinking cursors.
	 */
	public final void paintState(Graphics g) {
		Font f = Font.getFont(Font.FACE_SYSTEM,	Font.STYLE_PLAIN, Font.SIZE_SMALL);

		g.setFont(f);
		if (active) {
			// Rows move right by slideStep and stop at 0; the step shrinks by 2 per frame but
			// never below 2, so the slide eases out and always finishes.
			for (int i = 0; i < slideOffsets.length; i++) {
				slideOffsets[i] += slideStep;
				slideOffsets[i] = slideOffsets[i] > 0 ? 0 : slideOffsets[i];
			}
            slideStep -= 2;
			slideStep = slideStep < 2 ? 2 : slideStep;
			// Only the alpha bits are set, giving a partly transparent dim over the scene.
			ImageUtil.fillBackground(g, 0, 0, 240, 320, 536870912);
			final int cx = 0;
			final int cy = 0;
			final int cw = 240;
			final int ch = 320;

			switch (state) {
				case 0 :
					if (loadMenuImages()) {
						// Five rows from strips of five in each image; the selected row (menuRow
						// is 1-based) uses the highlighted strip plus an icon that bobs by
						// rollFrame.
						for (int i = 0; i < 5; i++) {
							if (i == menuRow - 1) {
								g.drawRegion(menuImages[1], 0, 0 + i
															* menuImages[1].getHeight() / 5, menuImages[1].getWidth(),
															menuImages[1].getHeight() / 5, Sprite.TRANS_NONE, 5
															+ slideOffsets[i], 110 + i
															* ((menuImages[1].getHeight() / 5 + 10)),	20);
								g.drawRegion(menuImages[2], 0 + i
															* menuImages[2].getWidth() / 5, 0, menuImages[2].getWidth() / 5, menuImages[2].getHeight(), Sprite.TRANS_NONE
															, 5 + slideOffsets[i] + 50,
															105 + i * ((menuImages[0].getHeight() / 5 + 10)) + rollFrame, 20);

							} else {
								g.drawRegion(menuImages[0], 0, 0 + i * menuImages[0].getHeight() / 5, menuImages[0].getWidth(), menuImages[0].getHeight() / 5, Sprite.TRANS_NONE, 5 + slideOffsets[i], 110 + i * ((menuImages[0].getHeight() / 5 + 10)), 20);

							}
						}

					}
					
					rollFrame++;
					rollFrame = rollFrame > 2 ? 0 : rollFrame;
					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;
				case 1 :
					for (int i = 0; i < 2; i++) {
						if (i <= 0) {
							g.drawImage(stateImages2[0], 45 + 0
													 * stateImages2[0].getWidth() + slideX, 45, 20);
						}
					}
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					for (int i = 0; i < 2; i++) {
						if (i == 0) {
							g.drawImage(stateImages2[0], 45 + 0
													 * stateImages2[0].getWidth() + slideX, 45, 20);
						}
					}
					g.setColor(16737792);
					g.fillRect(51 + slideX, 88, 137, 8);

					g.drawImage(adornImage, 185 + slideX, 86, 20);
					g.drawRegion(adornImage, 0, 0, adornImage.getWidth(), adornImage.getHeight(), Sprite.TRANS_MIRROR, 53 - adornImage.getWidth() + 2 + slideX, 86, 20);
					g.drawImage(stateImages2[3], 60 + slideX, 81, 20);
					g.setColor(0);
					g.fillRect(41 + slideX, 112, stateImages2[2].getWidth(),	stateImages2[2].getHeight());
					g.drawImage(stateImages2[2], 40 + slideX, 111, 20);
					drawSprite(g, statValue1, 125 + slideX, 85);
					drawProgress(g, 0, statValue2, statValue3, 101 + slideX, 103);
					drawProgress(g, 1, statValue4, statValue5, 101 + slideX, 126);
					drawProgress(g, 2, statValue6, statValue7, 101 + slideX, 150);

					g.drawImage(stateImages2[4], 120 - stateImages2[4].getWidth() + slideX, 184, 20);
					g.drawRegion(stateImages2[4], 0, 0, stateImages2[4].getWidth(), stateImages2[4].getHeight(), Sprite.TRANS_MIRROR, 120 + slideX, 184, 20);
					g.drawImage(adornImage, 185 + slideX, 182, 20);
					g.drawRegion(adornImage, 0, 0, adornImage.getWidth(), adornImage.getHeight(), Sprite.TRANS_MIRROR, 53 - adornImage.getWidth() + 2 + slideX, 182, 20);
					g.drawImage(stateImages2[8], 120 + slideX, 180, 17);

					for (int i = 0; i < 2; i++) {
						ImageUtil.drawFramedBox(g, boxImage, 40 + i * (66 + 16) + slideX, 205, 35, 15);
						ImageUtil.drawFramedBox(g, boxImage, 77 + i * 82 + slideX, 205, 40, 15);
						g.drawRegion(stateImages2[5], 0, 0 + i	* stateImages2[5].getHeight() / 2, stateImages2[5]
																													.getWidth(), stateImages2[5].getHeight()
																													/ 4, Sprite.TRANS_NONE, 43 + i * 82 + slideX, 204, 20);
					}
					for (int i = 0; i < 2; i++) {
						ImageUtil.drawFramedBox(g, boxImage, 40 + i * 82 + slideX, 225, 35, 15);
						ImageUtil.drawFramedBox(g, boxImage, 77 + i * 82 + slideX, 225, 40, 15);
						g.drawRegion(stateImages2[5], 0, stateImages2[5].getHeight() / 4 + i * stateImages2[5].getHeight() / 2, stateImages2[5].getWidth(), stateImages2[5].getHeight() / 4, Sprite.TRANS_NONE, 43 + i * 82 + slideX, 224, 20);
					}
					ImageUtil.drawFramedBox(g, boxImage, 40 + slideX, 245, 159, 15);
					g.drawImage(stateImages2[13], 60 + slideX, 252, 3);
					g.drawImage(stateImages2[13], 180 + slideX, 252, 3);
					g.setColor(16187136);
					g.drawString(new StringBuffer().append(statValue9).toString(), 97 + slideX, 204, 17);
					// statValue11 is held in tenths: 125 is shown as 12.5%.
					int decPart1 = statValue11 / 10;
					int fracPart1 = statValue11 % 10;
					g.drawString(new StringBuffer().append(decPart1).append(".").append(fracPart1).append("%").toString(), 179 + slideX, 204, 17);
					g.drawString(new StringBuffer().append(statValue10).toString(), 97 + slideX, 224, 17);
					int decPart2 = statValue12 / 10;
					int fracPart2 = statValue12 % 10;
					g.drawString(new StringBuffer().append(decPart2).append(".").append(fracPart2).append("%").toString(), 179 + slideX, 224, 17);
					if (loadNumImages()) {
						ImageUtil.drawLongNumber(numImages[0], (long) statValue8, 120 + slideX, 250, numImages[0].getWidth() / 10, 0, 2, 240, 320, g);
					}
					// Panel slide: speed drops 5 per frame from 50 but moves at least 2, so slideX
					// reaches 0 from 240 in about 10 frames and stays there.
					slideSpeed -= 5;
					slideX -= slideSpeed < 2 ? 2 : slideSpeed;
					slideX = slideX < 0 ? 0 : slideX;
					ImageUtil.drawCorners(g, opBar, 4, 0, 2, 240, 320);
					break;
				case 2 :
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					g.drawImage(stateImages3[0], 45 + slideX, 45, 20);
					for (int i = 0; i < 2; i++) {
						g.drawRegion(commonBox, commonBox.getWidth() / 2, 0,	commonBox.getWidth() / 2, commonBox.getHeight(), Sprite.TRANS_NONE,
															 43 + slideX, 83 + i * 93, 20);
						ImageUtil.drawFramedBox(g, boxImage, 77 + slideX, 83 + i * 93, 119, 32);
						ImageUtil.drawFramedBox(g, boxImage, 43 + slideX, 83 + commonBox.getHeight() + 2 + i * 93, 153, 58);
						g.drawImage(stateImages3[i + 1], 85 + slideX, 87 + i * 93, 20);
					}

					GameScreen.drawIcon(g, 1, 46 + slideX, 86, 0);

					GameScreen.drawSkillInfo(g, 1, 46 + slideX, 118);

					GameScreen.drawIcon(g, 0, 46 + slideX, 179, 0);

					GameScreen.drawSkillInfo(g, 0, 46 + slideX, 211);

					slideSpeed -= 5;
					slideX -= slideSpeed < 2 ? 2 : slideSpeed;
					slideX = slideX < 0 ? 0 : slideX;
					ImageUtil.drawCorners(g, opBar, 4, 0, 2, 240, 320);
					break;
				case 3 :
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					g.drawImage(stateImages4[menuCursor], stateImages4[menuCursor]
															.getWidth()									+ slideX, 45, 20);

					for (int i = 0; i < 4; i++) {
						g.drawRegion(commonBox, commonBox.getWidth() >> 1, 0,	commonBox.getWidth() >> 1, commonBox.getHeight(), Sprite.TRANS_NONE,
															 43 + slideX, 82 + i * (commonBox.getHeight() + 5), 20);
						ImageUtil.drawFramedBox(g, boxImage, 43
																		+ (commonBox.getWidth() >> 1) + 5 + slideX, 82 + i * (commonBox
																		.getHeight()									 + 5), 116, commonBox.getHeight());
					}

					ImageUtil.drawFramedBox(g, boxImage, 40 + slideX, 230, 159, commonBox.getHeight() + 8);
					// at most four inventory rows from the scroll offset
					int dataSize = GameScreen.frameDelay;
					int dataLen = GameScreen.buyableItems.size();
					for(int id = dataSize; id < dataLen;id++){
						int y =id -dataSize;
						if(y > 3){
							break;
						}
						ItemPanel curItem=(ItemPanel)GameScreen.buyableItems.elementAt(id);
						curItem.drawSpriteAt(g,
								59 + slideX +GameEngine.cameraX , 110 + y * (commonBox.getHeight() + 5)+GameEngine.cameraY);
						curItem.drawName(g ,84 + slideX ,95 + y * (commonBox.getHeight() + 5
								));
						curItem.drawCount(g , 181 + slideX,96 + y *(commonBox.getHeight() + 5) , Graphics.RIGHT | Graphics.TOP);
					}
					
					for (int i = 0; i < 4; i++) {
						if (GameScreen.levelTimer == i) {
							g.drawRegion(stateImages4[2], 0, stateImages4[2].getHeight() >> 1, stateImages4[2].getWidth(), stateImages4[2].getHeight() >> 1, Sprite.TRANS_NONE, 183 + slideX, 70 + animFrame + 14 + i * (commonBox.getHeight() + 5), 0);
						}
					}

					int itemIndex = GameScreen.frameDelay + GameScreen.levelTimer;

					// Description lines are clipped to the box under the list so the scrolling
					// text does not spill.
					g.setClip(40 + slideX, 232, 159, commonBox.getHeight() + 5);
					if ((itemIndex >= 0) && (itemIndex < GameScreen.buyableItems.size())) {
						ItemPanel item = (ItemPanel) GameScreen.buyableItems.elementAt(itemIndex);
                        item.drawScrollingLines(g, 45 + slideX, 234);
    				}
					g.setClip(cx, cy, cw, ch);
					// The small option list opens beside the selected row; tickCounter picks the
					// highlighted option.
					if (GameScreen.isMenuOpen) {		
						drawFrame(g, 134 + slideX, 98 + GameScreen.levelTimer * (commonBox.getHeight() + 5), 70, 80, -26368);
						for (int i = 0; i < GameScreen.extraTexts.length; i++) {
							if (GameScreen.tickCounter == i) {
								g.setColor(16711680);
							} else {
								g.setColor(1065106);
							}
							g.drawString(GameScreen.extraTexts[i], 134 + slideX + 35, 109 + GameScreen.levelTimer * (commonBox.getHeight() + 5) + i * 20, 17);
						}
					}

					animFrame += 1;
					animFrame = animFrame > 2 ? 0 : animFrame;

					// Auto-use ratio editor; the value shown is changed with left and right.
					if (GameScreen.isPaused) {
						drawFrame(g, 27 + slideX, 120, 185, 91, -26368);
						String text = "设置自动吃药比率";
						g.setColor(1065106);
						g.drawString(text, 27 + slideX + 92, 130, 17);
						g.setColor(16724992);
						g.drawString(new StringBuffer().append("<<").append(GameScreen.scrollSpeed).append(">>").toString(), 27 + slideX + 92, 160, 17);
						g.setColor(1065106);
						g.drawString("确定", 27 + slideX + 11, 204, Graphics.LEFT | Graphics.BOTTOM);
						g.drawString("取消", 27 + slideX + 185 - 11, 204, Graphics.RIGHT | Graphics.BOTTOM);

					}

					slideSpeed -= 5;
					slideX -= slideSpeed < 2 ? 2 : slideSpeed;
					slideX = slideX < 0 ? 0 : slideX;
					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;
				case 4 :
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					g.drawImage(stateImages5[0], 45 + slideX, 45, 20);
					ImageUtil.drawHighlightBox(g, stateImages5[2], 40 + slideX, 89, 160, 170);

					g.drawImage(stateImages5[1], 120 + slideX, 80, 17);
					g.setColor(16737792);
					g.fillRect(51 + slideX, 100, 138, 148);
					if (itemPager != null) {
						String[] lines = itemPager.getPage(1);


						// Every line of page 1 is drawn with a 1-pixel shadow; nothing here limits
						// it to the box height.
						for (int i = 0; i < lines.length; i++) {
							g.setColor(0);
							g.drawString(lines[i], 55 + slideX, 104 + i * (font.getHeight() + 1), 0);
							g.setColor(16777215);
							g.drawString(lines[i], 54 + slideX, 103 + i * (font.getHeight() + 1), 0);
						}

					}
					slideSpeed -= 5;
					slideX -= slideSpeed < 2 ? 2 : slideSpeed;
					slideX = slideX < 0 ? 0 : slideX;
					ImageUtil.drawCorners(g, opBar, 4, 0, 2, 240, 320);
					break;
				case 5 :
					drawFrame(g, 52 + slideX, 85, 135, 188, -26368);
					if (loadStateImages(state)) {
						// Six options from strips of six in each image; focusIndex picks the
						// highlighted one.
						for (int i = 0; i < 6; i++) {
							if (i == focusIndex) {
								g.drawRegion(stateImages1[1], 0, 0	+ i	* (stateImages1[1].getHeight() / 6),
																	stateImages1[1].getWidth(),	stateImages1[1].getHeight() / 6, Sprite.TRANS_NONE,
																	120 + slideX, 105 + i	* ((stateImages1[1].getHeight() / 6 + 5)), 17);
							} else {
								g.drawRegion(stateImages1[0], 0, 0	+ i	* (stateImages1[0].getHeight() / 6),
																	stateImages1[0].getWidth(),	stateImages1[0].getHeight() / 6, Sprite.TRANS_NONE,
																	120 + slideX, 105 + i	* ((stateImages1[0].getHeight() / 6 + 5)), 17);
							}

						}
					}

					slideSpeed -= 5;
					slideX -= slideSpeed < 2 ? 2 : slideSpeed;
					slideX = slideX < 0 ? 0 : slideX;
					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;
				case 6 :
				    ImageUtil.fillBackground(g, 0, 0, 240, 320, 1342177280);
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					
					// Three save slots 48 pixels apart; the selected slot gets a highlight box and
					// arrows moving 0..2 pixels inward.
					for (int i = 0; i < 3; i++) {
						if (i != confirmIndex) {
							g.setColor(16737792);
							g.fillRect(41, 106 + i * 48, 158, 43);
							g.setColor(934292);
							g.drawString(new StringBuffer().append(recordNames[i]).append("：")
									.append(GameScreen.saveSlots[i][0]).toString(), 49,
									109 + i * 48, Graphics.LEFT | Graphics.TOP);
							g.drawString(new StringBuffer().append(timeLabel).append("：")
									.append(GameScreen.formatPlayTime(i)).toString(), 49, 128
									+ i * 48, Graphics.LEFT | Graphics.TOP);
						} else {
							g.setColor(6684672);
							g.fillRect(42, 107 + i * 48, 159, 44);
							g.setColor(6684672);
							g.fillRect(41, 106 + i * 48, 158, 43);
							ImageUtil.drawHighlightBox(g, stateImages6[1], 40,
									105 + confirmIndex * 48, 160, 45);

							g.drawRegion(stateImages6[0], 0, 0, stateImages6[0]
									.getWidth() >> 1, stateImages6[0].getHeight(),
									Sprite.TRANS_MIRROR, 192 - scrollFrame, 122 + confirmIndex * 48
											, 20);

							g.drawRegion(stateImages6[0], 0, 0, stateImages6[0]
									.getWidth() >> 1, stateImages6[0].getHeight(),
									Sprite.TRANS_NONE, 40 + scrollFrame, 122 + confirmIndex * 48, 20);

							g.setColor(65021);
							g.drawString(new StringBuffer().append(recordNames[i]).append("：")
									.append(GameScreen.saveSlots[i][0]).toString(), 49,
									109 + i * 48, Graphics.LEFT | Graphics.TOP);
							g.drawString(new StringBuffer().append(timeLabel).append("：")
									.append(GameScreen.formatPlayTime(i)).toString(), 49, 128 + i * 48,
									Graphics.LEFT | Graphics.TOP);
						}
					}
					scrollFrame++;
					scrollFrame = scrollFrame > 2 ? 0 : scrollFrame;

					// focusIndex 1 comes from the save option, so the delete hint shows only when
					// loading.
					if (focusIndex != 1) {
						ImageUtil.drawOutlinedText("按0键删除记录", g, 120, 250,
								17, 999830, 16777215);
						g.drawImage(stateImages6[2], 120, 80, 17);
					}

					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;

				case 7 :
				    ImageUtil.fillBackground(g, 0, 0, 240, 320, 1342177280);
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					g.setColor(558800);
					g.fillRect(41, 141, 158, 63);
					g.setColor(16737792);
					g.fillRect(cellPositions[0][0] + 1	, cellPositions[0][1] + 1 + 30
										 , 158, 63);

					ImageUtil.drawHighlightBox(g, stateImages8[0], cellPositions[0][0]
																		 , cellPositions[0][1] + 30, 160, 65);

					// Draws four bars, filling the first skillRow of them; the arrows show which
					// directions can still change it.
					drawBars(g, 70, 180, 14, 5, 5, skillRow);
					switch (skillRow) {
						case 0 :
							g.drawRegion(stateImages8[8], stateImages8[8]
																		.getWidth() >> 1, 0, stateImages8[8].getWidth() >> 1,
																		stateImages8[8].getHeight(), Sprite.TRANS_NONE,
																		175 + blinkFrame, 167, 20);
							break;
						case 1 :
						case 2 :
						case 3 :
							g.drawRegion(stateImages8[8], stateImages8[8]
																		.getWidth() >> 1, 0, stateImages8[8].getWidth() >> 1,
																		stateImages8[8].getHeight(), Sprite.TRANS_MIRROR,
																		60 - blinkFrame, 167, 20);
							g.drawRegion(stateImages8[8], stateImages8[8]
																		.getWidth() >> 1, 0, stateImages8[8].getWidth() >> 1,
																		stateImages8[8].getHeight(), Sprite.TRANS_NONE,
																		175 + blinkFrame, 167, 20);
							break;
						case 4 :
							g.drawRegion(stateImages8[8], stateImages8[8]
																		.getWidth() >> 1, 0, stateImages8[8].getWidth() >> 1,
																		stateImages8[8].getHeight(), Sprite.TRANS_MIRROR,
																		60 - blinkFrame, 167, 20);
							break;
					}

					blinkFrame++;
					blinkFrame = blinkFrame > 2 ? 0 : blinkFrame;
					g.drawImage(stateImages8[2], 50, 135, 20);
					g.drawImage(stateImages8[3], 170, 132, 20);
					g.drawImage(stateImages8[1], 120, 80, 17);

					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;
				case 8 :
				    ImageUtil.fillBackground(g, 0, 0, 240, 320, 1342177280);
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);

					ImageUtil.drawHighlightBox(g, stateImages7[0], 40, 89, 160, 170);

					g.drawImage(stateImages7[1], 120, 80, 17);
					g.setColor(16737792);
					g.fillRect(51 + slideX, 100, 138, 148);
					
					drawTextShadow(g, 120, 110, shopPager.getPage(recordPage), 0,	17);

					// On the last page the arrow points one way, otherwise the other, showing
					// whether more text follows.
					if (recordPage >= shopPager.getPageCount()) {
						g.drawRegion(stateImages7[2], stateImages7[2]
																	.getWidth() >> 1, 0, stateImages7[2].getWidth() >> 1,
																	stateImages7[2].getHeight(), Sprite.TRANS_ROT270, 176,
																	235 + scrollOffset, 0); 
					} else {
						g.drawRegion(stateImages7[2], stateImages7[2]
																	.getWidth() >> 1, 0, stateImages7[2].getWidth() >> 1,
																	stateImages7[2].getHeight(), Sprite.TRANS_ROT90, 176,
																	235 + scrollOffset, 0);
					}

					scrollOffset++;
					scrollOffset = scrollOffset > 2 ? 0 : scrollOffset;
					ImageUtil.drawCorners(g, opBar, 4, 0, 2, 240, 320);
					break;
				case 10 :
					paintShop(g);
					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;

				case 11 :
					paintBuy(g);
					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;
				case 12 :
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(16777215);
					String text = "返回游戏";

					// Centres the text by hand with LEFT|TOP, measured with the current font.
					g.drawString(text, 120 - g.getFont().stringWidth(text) / 2,
							160 - g.getFont().getHeight() / 2, Graphics.LEFT
									| Graphics.TOP);

					ImageUtil.drawCorners(g, opBar, 4, 3, 0, 240, 320);
					break;
				case 13 :
					final String[] tips = { "是否回到主菜单" };

					ImageUtil.fillBackground(g, 0, 0, 240, 320, -2147483648);
					// Uses bgImage and dialogY from initPager, which option 5 of the settings menu
					// runs before entering this state.
					ImageUtil.drawFramedBox(g, bgImage, dialogX, dialogY - 13, 220, 55);
					drawTextShadow(g, 120, dialogY, tips, 0, 17);
					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;
			}
		}
	}

	/**
	 * Draws four outlined bars, each 17 pixels right and 5 pixels taller than the last, with the
	 * first visibleCount filled. barWidth and barHeight set the outline; gap is not used.
	 */
	private static void drawBars(Graphics graphics, int x, int y, int barWidth, int barHeight, int gap, int visibleCount) {
		for (int i = 1; i < 5; i++) {
			graphics.setColor(64767);
			graphics.drawRect(x + i * 17 + 1, y - i * 5 + 1, 12,
					barHeight + i * 5 - 2);

			graphics.setColor(16776960);
			graphics.drawRect(x + i * 17, y - i * 5, barWidth, barHeight + i * 5);

			// The fill loop sits inside the bar loop, so the same fills are drawn four times; the
			// result is the same.
			for (int j = 1; j <= visibleCount; j++) {
				graphics.setColor(64767);
				graphics.fillRect(x + j * 17 + 1 + 1, y - j * 5 + 1 + 1, 11,
						barHeight + j * 5 - 2 - 1);
			}
		}
	}

	/**
	 * Draws the badge image with the value beside it; the digit sheet is 11 cells wide.
	 */
	private static void drawSprite(Graphics graphics, int value, int x, int y) {
		graphics.drawImage(menuIcons[3], x, y, 20);
		ImageUtil.drawNumber(menuIcons[4], value, x + 25, y - 5,
				menuIcons[4].getWidth() / 11, 0, 0, 240, 320, graphics);
	}

	/**
	 * Draws one labelled gauge; type 0..2 picks the third of each sheet. The fill is clipped to
	 * current/max, so max of 0 throws ArithmeticException.
	 */
	private static void drawProgress(Graphics graphics, int type, int max, int current, int x, int y) {
		graphics.drawRegion(stateImages2[6], 0, 0 + type
				* stateImages2[6].getHeight() / 3, stateImages2[6]
				.getWidth(), stateImages2[6].getHeight() / 3,
				Sprite.TRANS_NONE, x, y, 20);

		graphics.setColor(1193046);
		graphics.drawString(new StringBuffer().append(" ").append(current).append(
				"/").append(max).toString(), x + 30, y, 20);

		graphics.drawImage(stateImages2[11], x, y + stateImages2[6]
				.getHeight()
				/ 3, 20);
		graphics.setColor(16737792);
		graphics.fillRect(x + stateImages2[11].getWidth(), y
				+ stateImages2[6].getHeight() / 3, 89, stateImages2[11]
				.getHeight());

		graphics.setColor(16776960);
		graphics.fillRect(x + stateImages2[11].getWidth(), y
				+ stateImages2[6].getHeight() / 3 + 1, 89,
				stateImages2[11].getHeight() - 2);
		graphics.setColor(0);
		graphics.fillRect(x + stateImages2[11].getWidth() + 1, y
				+ stateImages2[6].getHeight() / 3 + 2, 87,
				stateImages2[11].getHeight() - 2 - 2);
		graphics.drawRegion(stateImages2[11], 0, 0, stateImages2[11]
				.getWidth(), stateImages2[11].getHeight(),
				Sprite.TRANS_MIRROR, x + stateImages2[11].getWidth()
						+ 89, y + stateImages2[6].getHeight() / 3,
				20);

		graphics.setClip(x + stateImages2[11].getWidth() - 3, y
				+ stateImages2[6].getHeight() / 3 + 2,
				stateImages2[7].getWidth() * current / max,
				stateImages2[7].getHeight() >> 1);
		graphics.drawRegion(stateImages2[7], 0, 0 + type	* stateImages2[7].getHeight() / 3, stateImages2[7]
																																							 .getWidth(), stateImages2[7].getHeight()
																																							 / 3, Sprite.TRANS_NONE, x + stateImages2[11]
																																							 .getWidth() - 3, y + stateImages2[6].getHeight()	/ 3 + 2, 20);
		drawClip(graphics);

		graphics.drawRegion(stateImages2[12], 0, 0 + type
				* stateImages2[12].getHeight() / 3, stateImages2[12]
				.getWidth(), stateImages2[12].getHeight() / 3,
				Sprite.TRANS_NONE, x - 15, y + 12, 20);
	}
	/**
	 * Handles one key code for the current state. Key codes are compared as raw values; most
	 * branches also need visible false and active true, so a key is ignored while the dialogue is
	 * on screen.
	 */
	public final void onKey(int key) {
		switch (state) {
			case 0 :
				// Keys are ignored until the first row has slid fully in.
				if(this.slideOffsets[0] < 0){
					break;}
				System.out.println("GGameDialogue类checkGameStatusKey(int)函数，调出系统菜单");
				if ((key == 2) || key == 4096) {
					menuRow++;
					menuRow = menuRow > 5 ? 1 : menuRow;
				} else if ((key == 1) || key == 64) {
					menuRow--;
					menuRow = menuRow <= 0 ? 5 : menuRow;
				} else if ((key == 131072) && !visible && active) {
					GameCanvas.menuClosed = true;
					GameScreen.gameWorld.input.keyState = 0;

					closeAll();
					System.gc();
					if(GameScreen.isTutorialEnabled){
						SoundPlayer.play(2, -1);
					}
				} else if ((key == 65536) || (key == 1048576) || (key == 512)) {
					// Menu rows 1..5 map straight to states 1..5, so row order must match the
					// state numbers.
					state = menuRow;
					loadStateImages(state);
					// Freed right away; returning with show(0) reloads them.
					releaseMenuImages();
				}
				break;
			case 1 :
				if (((key == 4) || (key == 256)) && !visible && active) {
					;
				} else if (((key == 8) || (key == 1024))
						&& !visible && active) {
					;
				} else if ((key == 131072) && !visible
						&& active) {
					releaseStateImages(state);
					show(0);
				}
				break;
			case 2 :
				if ((key == 131072) && !visible && active) {
					releaseStateImages(state);
					show(0);
				}
				break;
			case 3 :
				if (((key == 4) || (key == 256)) && !visible && active) {
					if (GameScreen.isMenuOpen) {
						;
					}
					else {
						if (GameScreen.isPaused) {
							GameScreen.scrollSpeed -= 30;
							if (GameScreen.scrollSpeed < 5) {
								GameScreen.scrollSpeed = 5;
							}
						} else {

							GameScreen.refreshBuyableItems();
							GameScreen.levelTimer = 0;
							GameScreen.frameDelay = 0;
						}
					}
				} else if (((key == 8) || (key == 1024))
						&& !visible && active) {

					if (GameScreen.isMenuOpen) {
						;
					}
					else {
						if (GameScreen.isPaused) {
							GameScreen.scrollSpeed += 30;
							if (GameScreen.scrollSpeed > 95) {
								GameScreen.scrollSpeed = 95;
							}
						} else {
							GameScreen.refreshBuyableItems();
							GameScreen.levelTimer = 0;
							GameScreen.frameDelay = 0;
						}
					}
				}

				else if (((key == 1) || (key == 64))
						&& !visible && active) {

					if (GameScreen.isMenuOpen) {
						GameScreen.tickCounter -= 1;
							if (GameScreen.tickCounter < 0) {
								GameScreen.tickCounter = 0;
							}
					}
					else {
						if (GameScreen.isPaused) {
							;
						} else {
							GameScreen.levelTimer -= 1;
							if (GameScreen.levelTimer < 0) {
								GameScreen.levelTimer = 0;
								GameScreen.frameDelay -= 1;
								GameScreen.frameDelay = GameScreen.frameDelay < 0 ? 0 : GameScreen.frameDelay;
							}
						}
					}
				}

				else if (((key == 2) || (key == 4096))
						&& !visible && active) {
					if (GameScreen.isMenuOpen) {
						GameScreen.tickCounter += 1;
							if (GameScreen.tickCounter > GameScreen.extraTexts.length - 1) {
								GameScreen.tickCounter = GameScreen.extraTexts.length - 1;
							}
					}
					else {
						// pages counts full groups of four; blankItems is 4 - pages, so frameDelay
						// stops at dataSize - pages. Example: 10 items gives 2 pages, so the list
						// can scroll to start at 8.
						final int dataSize = GameScreen.buyableItems.size();

						final int pageItems = 4;
						final int pages = dataSize / pageItems;
						int blankItems = 0;

						if (pages != 0) {
							blankItems = pageItems - pages;
						} else {
							blankItems = 0;
						}

						if (!GameScreen.isPaused) {
							GameScreen.levelTimer += 1;
							if (GameScreen.levelTimer > 3) {
								GameScreen.levelTimer = 3;
								// The list scrolls only when there are more than four items; with
								// fewer the cursor stops at row 3 even past the last item.
								if (dataSize > pageItems) {
									if (GameScreen.frameDelay < dataSize - (4 - blankItems)) {
										GameScreen.frameDelay += 1;
										if (GameScreen.frameDelay > dataSize) {
											GameScreen.frameDelay = dataSize;
										}
									}
								}
							}
						}
					}
				} else if ((key == 131072) && !visible
						&& active) {
					if (GameScreen.isMenuOpen) {
						GameScreen.isMenuOpen = false;
					}
					else if (GameScreen.isPaused) {
						GameScreen.isPaused = false;
					} else {
						releaseStateImages(state);
						show(0);
					}
				} else if (((key == 1048576) || (key == 512) || (key == 65536))
						&& !visible && active) {

					// The selected item index is the scroll offset plus the cursor row, as in
					// paintState.
					int idx = GameScreen.frameDelay + GameScreen.levelTimer;

					System.out.println(new StringBuffer().append("选中的ID=")
							.append(idx).toString());

					if ((idx >= 0) && (idx < GameScreen.buyableItems.size())) {
						ItemPanel item = (ItemPanel) GameScreen.buyableItems.elementAt(idx);
						int quantity = 0;
						// quantity is 1 only when both the HP and the MP bonus are set; it picks the short
						// option list and skips the ratio editor.
						if ((item.getStart() != -1) && (item.getEnd() != -1)) {
							quantity = 1;
						}

						if (item.getType() == 0
								|| item.getType() == 5) {
							if (GameScreen.isMenuOpen || GameScreen.isPaused) {
								if (GameScreen.isPaused) {
									if (item.getStart() != -1) {
										// Stores "name,ratio" for the HP or MP auto-use slot,
										// depending on which bonus is set, and then commits it.
										GameScreen.pendingPropKey = new StringBuffer().append(
												item.getName()).append(",").append(
												GameScreen.scrollSpeed).toString();
									} else if (item.getEnd() != -1) {
										GameScreen.pendingTalkKey = new StringBuffer().append(
												item.getName()).append(",").append(
												GameScreen.scrollSpeed).toString();
									}

									GameScreen.commitPendingEdit();

									GameScreen.isPaused = false;
								}
								else {
									if (quantity != 0 || item.getType() == 5) {
										if (GameScreen.tickCounter == 0) {
											GameScreen.useItem(idx, 0);
											GameScreen.isMenuOpen = false;
										}
										else if (GameScreen.tickCounter == 1) {
											GameScreen.isMenuOpen = false;
										}
									}
									else {
										// Option 0 here opens the ratio editor preset to the
										// current HP or MP threshold.
										if (GameScreen.tickCounter == 0) {
											if (item.getStart() != -1) {
												GameScreen.scrollSpeed = GameScreen.heroHpThreshold;
											} else if (item.getEnd() != -1) {
												GameScreen.scrollSpeed = GameScreen.heroMpThreshold;
											}
											GameScreen.isPaused = true;
											GameScreen.isMenuOpen = false;
										}
										else if (GameScreen.tickCounter == 1) {
											GameScreen.useItem(idx, 0);
											GameScreen.isMenuOpen = false;
										}
										else if (GameScreen.tickCounter == 2) {
											GameScreen.isMenuOpen = false;
										}
									}
									System.out.println(new StringBuffer().append("名称=")
											.append(item.getDescription()).toString());

									System.out.println(new StringBuffer().append("Ename=")
											.append(item.getName()).toString());
								}
							}
							else {
								// The first confirm on an item only opens its option list; a
								// second confirm acts on it.
								GameScreen.isMenuOpen = true;
								GameScreen.tickCounter = 0;

								if (item.getType() != 5) {
									GameScreen.extraTexts = quantity != 0 ? GameScreen.menuOptionsShort : GameScreen.menuOptionsFull;
								} else {
									GameScreen.extraTexts = GameScreen.menuOptionsShort;
								}
							}
						}
					}
				}
				break;
			case 4 :
				if ((key == 131072) && !visible && active) {
					releaseStateImages(state);
					show(0);
				}
				break;
			case 5 :
				if (((key == 2) || (key == 4096)) && !visible
						&& active) {
					focusIndex++;
					focusIndex = focusIndex > 5 ? 0	: focusIndex;
				} else if (((key == 1) || (key == 64)) && !visible
						&& active) {
					focusIndex--;
					focusIndex = focusIndex < 0 ? 5	: focusIndex;
				} else if ((key == 131072) && !visible
						&& active) {
					releaseStateImages(state);
					show(0);
				} else if (((key == 65536) || (key == 1048576) || (key == 512))
						&& !visible && active) {
					switch (focusIndex) {
						case 0 :
							GameCanvas.menuClosed = true;
							GameScreen.gameWorld.input.keyState = 0;
							releaseStateImages(state);
							closeAll();
							System.gc();

							if(GameScreen.isTutorialEnabled){
								SoundPlayer.play(2, -1);
							}
							return;
						case 1 :
							state = 6;
							loadStateImages(state);
							break;
						case 2 :
							state = 6;
							loadStateImages(state);
							break;
						case 3 :
							state = 7;
							// The volume screen starts from SoundPlayer.volume and writes it back on
							// every key.
							skillRow = SoundPlayer.volume;
							loadStateImages(state);
							break;
						case 4 :
							state = 8;
							recordPage = 1;
							// The help text is wrapped to 130x200; recordPage starts at page 1.
							shopPager = new TextPager(MenuScreen.helpText, 130, 200, 10, font);
							loadStateImages(state);

							break;
						case 5 :
							// Changing mode here switches the dialogue to the centred box for the
							// return-to-menu prompt in state 13.
							mode = 1;
							loadHintImages();
							initPager();
							state = 13;
							break;
					}
				}
				break;
			case 6 :
				if ((key == 1) && !visible && active) {
					confirmIndex--;
					confirmIndex = confirmIndex < 0 ? 2	: confirmIndex;
				} else if ((key == 2) && !visible && active) {
					confirmIndex++;
					confirmIndex = confirmIndex > 2 ? 0	: confirmIndex;
				} else if (((key == 1048576) || (key == 512) || (key == 65536))
						&& !visible && active) {
					// focusIndex 1 is the save option; any other option loads the chosen slot.
					if (focusIndex != 1) {
						GameScreen.saveRecordInt = true;
						GameScreen.loadSlot(confirmIndex);
						closeAll();
					} else {
						GameScreen.saveRmsLevel(confirmIndex);
					}
				}

				// Key 16 deletes the selected slot, and only while loading.
				if ((focusIndex != 1) && (key == 16) && !visible
						&& active) {
					GameScreen.clearSaveSlot(confirmIndex);
				}

				if ((key == 131072) && !visible && active) {
					confirmIndex = 0;
					releaseStateImages(state);
					state = 5;
				}
				break;
			case 7 :
				if (((key == 4) || (key == 256)) && !visible && active) {
					skillRow--;
					skillRow = skillRow < 0 ? 0 : skillRow;
				}
				else if (((key == 8) || (key == 1024))
						&& !visible && active) {
					skillRow++;
					skillRow = skillRow > 4 ? 4 : skillRow;
				}

				// Runs on every key in this state, so any key re-applies the volume and stops
				// playback; a volume of 0 also turns off the flag that restarts music on closing.
				SoundPlayer.volume = skillRow;
				SoundPlayer.stop();
				if(SoundPlayer.volume > 0){
					GameScreen.isTutorialEnabled = true;
				}else{
					GameScreen.isTutorialEnabled = false;																														
					SoundPlayer.stop();
				}
				if (((key == 65536) || (key == 1048576)) && !visible
						&& active) {
					pendingFlag = 0;
					releaseStateImages(state);
					state = 5;
				} else if ((key == 131072) && !visible && active) {
					pendingFlag = 0;
					releaseStateImages(state);
					state = 5;
				}
				break;
			case 8 :
				if (((key == 1) || (key == 64))) {
					recordPage--;
					recordPage = recordPage <= 0 ? 1 : recordPage;
				} else if (((key == 2) || (key == 4096))) {
					recordPage++;
					recordPage = recordPage > shopPager.getPageCount() ? shopPager.getPageCount()	: recordPage;
				}

				if ((key == 131072) && !visible && active) {
					releaseStateImages(state);
					state = 5;
					return;
				}
				break;
			case 10 :
				if ((key == 1) && !visible && active) {
					selectedIndex--;
					selectedIndex = selectedIndex < 0 ? 2 : selectedIndex;
				} else if ((key == 2) && !visible && active) {
					selectedIndex++;
					selectedIndex = selectedIndex > 2 ? 0 : selectedIndex;
				} else if (((key == 1048576) || (key == 512) || (key == 65536))
						&& !visible && active) {
					GameScreen.saveRmsLevel(selectedIndex);
				}
				if ((key == 131072) && !visible && active) {
					releaseShopImages();
					closeAll();
				}
				break;
			case 11 :
				if (((key == 4) || (key == 256))) {
					if (GameScreen.isShopOpen) {
						GameScreen.menuPage--;
						GameScreen.menuPage = GameScreen.menuPage <= 0 ? 1 : GameScreen.menuPage;
					} else {
						shopCol--;
						shopCol = shopCol < 0 ? 4 : shopCol;
					}
				}
				else if (((key == 8) || (key == 1024))) {
					if (GameScreen.isShopOpen) {
						GameScreen.menuPage++;
						if (shopTab == 0) {
							if (GameScreen.menuPage > 99) {
								GameScreen.menuPage = 99;
							}
						}
						else {
							// Sell-mode amounts are capped at the item's stock; buy mode is capped
							// at 99.
							int idx = shopRow * 5 + shopCol + GameScreen.selectedIndex * 5;

							if ((idx >= 0) && (idx < GameScreen.buyableItems.size())) {
								ItemPanel item = (ItemPanel) GameScreen.buyableItems.elementAt(idx);

								if (GameScreen.menuPage > item.getCount()) {
									GameScreen.menuPage = item.getCount();
								}
							}
						}
					} else {
						shopCol++;
						shopCol = shopCol > 4 ? 0 : shopCol;
					}
				}

				else if (((key == 1) || (key == 64))) {
					if (GameScreen.isShopOpen) {
						GameScreen.menuCursor -= 1;
							if (GameScreen.menuCursor < 0) {
								GameScreen.menuCursor = 0;
							}
					}
					else {
						shopRow--;
						if (shopRow < 0) {
							shopRow = 0;
							GameScreen.selectedIndex--;
							if (GameScreen.selectedIndex < 0) {
								GameScreen.selectedIndex = 0;
							}
						}
					}
				}
				else if (((key == 2) || (key == 4096))) {
					if (GameScreen.isShopOpen) {
						GameScreen.menuCursor += 1;
							if (GameScreen.menuCursor > GameScreen.confirmOptions.length - 1) {
								GameScreen.menuCursor = GameScreen.confirmOptions.length - 1;
							}
					}
					else {
						shopRow++;
						if (shopRow > 2) {
							shopRow = 2;
							// The last scroll position is found by rounding the tab's list up to
							// rows of 5: shopItems to buy, buyableItems to sell.
							final int dataSize = (shopTab == 0 ? GameScreen.shopItems : GameScreen.buyableItems).size();
							int pages = dataSize / 5;
							if (dataSize % 5 != 0) {
								pages += 1;
							}
							GameScreen.selectedIndex++;
							if (GameScreen.selectedIndex > pages - 1) {
								GameScreen.selectedIndex = pages - 1;
							}
						}
					}
				}

				else if (key == 16) {
					// switches between the buy and sell tabs
					if (!GameScreen.isShopOpen) {
						shopTab++;
						shopTab = shopTab > 1 ? 0 : shopTab;
						shopRow = 0;
						shopCol = 0;
						GameScreen.selectedIndex = 0;
						// Switching to the sell tab rebuilds the owned-items list.
						if (shopTab == 1) {
							GameScreen.refreshBuyableItems();
						}
					}
				}

				else if ((key == 1048576) || (key == 512) || (key == 65536)) {
					final int idx = shopRow * 5 + shopCol + GameScreen.selectedIndex * 5;

					if (GameScreen.isShopOpen) {
						if (GameScreen.menuCursor == 0) {
							if (shopTab == 0) {
								if ((idx >= 0) && (idx < GameScreen.shopItems.size())) {
									ItemPanel item = (ItemPanel) GameScreen.shopItems.elementAt(idx);
									if (GameScreen.buyItem(item, GameScreen.menuPage)) {
										System.out.println("购买成功");
										GameScreen.menuPage = 1;

										GameScreen.isShopOpen = false;
									} else {
										System.out.println("金额不足");
									}
								}

								System.out.println(new StringBuffer().append("买|index = ")
										.append(shopRow * 5 + shopCol + GameScreen.selectedIndex * 5)
										.toString());
							} else {

								if ((idx >= 0) && (idx < GameScreen.buyableItems.size())) {
									ItemPanel item = (ItemPanel) GameScreen.buyableItems.elementAt(idx);

									if (GameScreen.sellItem(item, GameScreen.menuPage)) {
										System.out.println("卖出成功");
										GameScreen.menuPage = 1;

										GameScreen.isShopOpen = false;
										GameScreen.refreshBuyableItems();
									} else {
										System.out.println("没有那么多？");
									}
								}
								System.out.println(new StringBuffer().append("卖|index = ")
										.append(shopRow * 5 + shopCol + GameScreen.selectedIndex * 5)
										.toString());
							}
							System.out.println(new StringBuffer().append(
									GameScreen.menuPage).toString());
						}
						else {
							GameScreen.menuPage = 1;

							GameScreen.isShopOpen = false;
						}
					}
					else {
						if (shopTab == 0) {
							if ((idx >= 0) && (idx < GameScreen.shopItems.size())) {
								GameScreen.menuCursor = 0;
								GameScreen.menuPage = 1;

								GameScreen.isShopOpen = true;
							}
						} else {
							if ((idx >= 0) && (idx < GameScreen.buyableItems.size())) {
								GameScreen.menuCursor = 0;
								GameScreen.menuPage = 1;

								GameScreen.isShopOpen = true;
							}
						}
					}

				}

				if ((key == 131072) && !visible && active) {
					if (GameScreen.isShopOpen) {
						GameScreen.isShopOpen = false;
					} else {
						shopRow = 0;
						shopCol = 0;
						GameScreen.selectedIndex = 0;

						releaseBuyImages();

						closeAll();
					}
				}
				break;
			case 12 :
				if (((key == 65536) || (key == 1048576))
						|| key == 512) {

					GameScreen.gameWorld.input.keyState = 0;

					closeAll();
					System.gc();

					if(GameScreen.isTutorialEnabled){
						SoundPlayer.play(2, -1);
					}
				}
				break;
			case 13 :
				if (key == 65536) {
					GameScreen.gotoMenu();
					closeAll();
				}

				if (key == 131072) {
					state = 5;
				}
				break;
		}
	}

	/**
	 * Loads the images for one menu state once and returns whether they loaded.
	 */
	private boolean loadStateImages(int index) {
		switch (index) {
			case 1 :
				if (stateImages2 == null) {
					stateImages2 = new Image[15];
					for (int i = 0; i < stateImages2.length; i++) {
						stateImages2[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_N_").append(i).append(".png").toString());
					}
				}
				if (adornImage == null) {
					adornImage = ImageUtil.loadImage("/GameUI/skillAdorn.png");
				}
				if (boxImage == null) {
					boxImage = ImageUtil.loadImage("/GameUI/D_bg_1.png");
				}

				subIndex = 0;

				// This reports on stateImages1, which only state 5 loads, so state 1 returns false
				// unless the settings images are also loaded.
				if ((stateImages1 == null) || (adornImage == null) || (boxImage == null)) {
					return false;
				}
				return true;
			case 2 :
				if (stateImages3 == null) {
					stateImages3 = new Image[3];

					for (int i = 0; i < stateImages3.length; i++) {
						stateImages3[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_SK_").append(i).append(".png").toString());
					}
				}
				if (boxImage == null) {
					boxImage = ImageUtil.loadImage("/GameUI/D_bg_1.png");
				}

				if ((stateImages3 == null) || (boxImage == null)) {
					return false;
				}
				return true;
			case 3 :
				if (stateImages4 == null) {
					stateImages4 = new Image[3];
					stateImages4[0] = ImageUtil.loadImage("/GameUI/G_M_E_1.png");

					// This loop runs once and always loads file 1 into slot 1.
					for (int i = 1; i < 2; i++) {
						stateImages4[1] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_IT_").append(1).append(".png").toString());
					}

					stateImages4[2] = ImageUtil.loadImage("/GameUI/opNext.png");
				}
				if (boxImage == null) {
					boxImage = ImageUtil.loadImage("/GameUI/D_bg_1.png");
				}

				GameScreen.refreshBuyableItems();

				GameScreen.levelTimer = 0;
				GameScreen.frameDelay = 0;

				if ((stateImages4 == null) || (adornImage == null)) {
					return false;
				}
				return true;

			case 4 :
				if (stateImages5 == null) {
					stateImages5 = new Image[3];

					for (int i = 0; i < stateImages5.length; i++) {
						stateImages5[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_T_").append(i).append(".png").toString());
					}
				}

				itemPager = null;

				GameScreen.computeStoryLevel();
				
				if (GameScreen.mapLimitStage > 0) {
					// Help text comes from string 106 plus the stage number; no pager is made
					// while the stage is 0 or less.
					itemPager = new TextPager(GameEngine.getString(106 + (GameScreen.mapLimitStage)), 135, 140, 10, font);
				}

				if (stateImages5 == null) {
					return false;
				}
				return true;
			case 5 :
				if (stateImages1 == null) {
					stateImages1 = new Image[2];
					for (int i = 0; i < stateImages1.length; i++) {
						stateImages1[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_S_").append(i).append(".png").toString());
					}
				}

				if (stateImages1 == null) {
					return false;
				}
				return true;
			case 6 :
				if (stateImages6 == null) {
					stateImages6 = new Image[3];
					stateImages6[0] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
					stateImages6[1] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
					for (int i = 2; i < stateImages6.length; i++) {
						stateImages6[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_S_L_").append(i).append(".png").toString());
					}
				}


				if (stateImages6 == null) {
					return false;
				}
				return true;
			case 7 :
				if (stateImages8 == null) {
					stateImages8 = new Image[9];
					stateImages8[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
					for (int i = 1; i < stateImages8.length; i++) {
						stateImages8[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_S_S_").append(i).append(".png").toString());

					}
				}


				if (stateImages8 == null) {
					return false;
				}
				return true;

			case 8 :
				if (stateImages7 == null) {
					stateImages7 = new Image[3];
					stateImages7[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
					stateImages7[1] = ImageUtil.loadImage("/GameUI/G_M_S_H.png");
					stateImages7[2] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
				}

				if (stateImages7 == null) {
					return false;
				}
				return true;
		}

		return false;
	}

	/**
	 * Frees only the images loadStateImages loaded for the same index; adornImage and boxImage are
	 * shared, so freeing them here forces other states to reload them.
	 */
	private void releaseStateImages(int index) {
		switch (index) {
			case 1 :
				if (stateImages2 != null) {
					for (int i = 0; i < stateImages2.length; i++) {
						stateImages2[i] = null;
					}
					stateImages2 = null;
				}
				if (adornImage != null) {
					adornImage = null;
				}
				if (boxImage != null) {
					boxImage = null;
				}
				break;
			case 2 :
				if (stateImages3 != null) {
					for (int i = 0; i < stateImages3.length; i++) {
						stateImages3[i] = null;
					}
					stateImages3 = null;
				}
				if (boxImage != null) {
					boxImage = null;
				}
				break;
			case 3 :
				if (stateImages4 != null) {
					for (int i = 0; i < stateImages4.length; i++) {
						stateImages4[i] = null;
					}
					stateImages4 = null;
				}

				if (boxImage != null) {
					boxImage = null;
				}
				break;
			case 4 :
				if (stateImages5 != null) {
					for (int i = 0; i < stateImages5.length; i++) {
						stateImages5[i] = null;
					}
					stateImages5 = null;
				}
				itemPager = null;
				break;
			case 5 :
				if (stateImages1 != null) {
					for (int i = 0; i < stateImages1.length; i++) {
						stateImages1[i] = null;
					}
					stateImages1 = null;
				}
				break;
			case 6 :
				if (stateImages6 != null) {
					for (int i = 0; i < stateImages6.length; i++) {
						stateImages6[i] = null;
					}
					stateImages6 = null;
				}
				break;
			case 7 :
				if (stateImages8 != null) {
					for (int i = 0; i < stateImages8.length; i++) {
						stateImages8[i] = null;
					}
					stateImages8 = null;
				}
				break;
			case 8 :
				if (stateImages7 != null) {
					for (int i = 0; i < stateImages7.length; i++) {
						stateImages7[i] = null;
					}
					stateImages7 = null;
				}
				break;
		}
	}

	private static void releaseRimImages() {
		if (rimImages != null) {
			for (int i = 0; i < rimImages.length; i++) {
				rimImages[i] = null;
			}
			rimImages = null;
		}
	}

	/**
	 * Fills a rectangle and tiles the rim image along its edges, clipped to the rectangle. The
	 * colour argument is ignored and the fill is always the same orange. Ends with drawClip, which
	 * resets the clip to the full screen.
	 */
	private static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color) {
		graphics.setColor(-26368);
		graphics.fillRect(x, y, width, height);
		graphics.setClip(x, y, width, height);
		if (rimImages == null) {
			rimImages = new Image[3];
			for (int i = 0; i < rimImages.length; i++) {
				rimImages[i] = ImageUtil.loadImage(new StringBuffer()
																					 .append("/GameUI/rim_1_").append(i).append(".png")
																					 .toString());
			}
		}


		boolean flag = rimImages == null ? false : true;

		if (flag) {
			for (int i = 0; i < (width / rimImages[0].getWidth()); i++) {
				graphics.drawImage(rimImages[0], x + i
													 * rimImages[0].getWidth(), y, 20);
				graphics.drawRegion(rimImages[0], 0, 0, rimImages[0]
						.getWidth(), rimImages[0].getHeight(),
						Sprite.TRANS_ROT180, x + i * rimImages[0].getWidth(),
						y + height - rimImages[0].getHeight(), 20);
			}
			// Side tiles step by the tile width while the count uses the height, so this assumes
			// square rim tiles.
			for (int i = 0; i < (height / rimImages[0].getHeight()); i++) {
				graphics.drawRegion(rimImages[0], 0, 0, rimImages[0]
						.getWidth(), rimImages[0].getHeight(),
						Sprite.TRANS_ROT270, x, y + i
								* rimImages[0].getWidth(), 20);

				graphics.drawRegion(rimImages[0], 0, 0, rimImages[0]
						.getWidth(), rimImages[0].getHeight(),
						Sprite.TRANS_ROT90, x + width
								- rimImages[0].getHeight(), y + i
								* rimImages[0].getWidth(), 20);
			}


			graphics.drawImage(rimImages[1], x, y, 20);
			graphics.drawRegion(rimImages[1], 0, 0,
					rimImages[1].getWidth(), rimImages[1]
							.getHeight(), Sprite.TRANS_ROT180, x
							+ width - rimImages[1].getWidth(), y + height
							- rimImages[1].getHeight(), 20);
			graphics.drawImage(rimImages[2], x + width
					- rimImages[2].getWidth(), y, 20);
			graphics.drawRegion(rimImages[2], 0, 0,
					rimImages[2].getWidth(), rimImages[2]
							.getHeight(), Sprite.TRANS_ROT180, x, y
							+ height - rimImages[2].getHeight(), 20);
		}
		drawClip(graphics);
	}

	private static boolean loadShopImages() {
		if (stateImages9 == null) {
			stateImages9 = new Image[3];
			stateImages9[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
			stateImages9[1] = ImageUtil.loadImage("/GameUI/G_S_1.png");
			stateImages9[2] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
		}

		if (stateImages9 == null) {
			return false;
		}
		return true;
	}

	private static void releaseShopImages() {
		if (stateImages9 != null) {
			for (int i = 0; i < stateImages9.length; i++) {
				stateImages9[i] = null;
			}
			stateImages9 = null;
		}
		releaseRimImages();
	}

	/**
	 * Draws the save-slot list; the selected row uses selectedIndex rather than confirmIndex.
	 */
	private void paintShop(Graphics graphics) {
		if (loadShopImages()) {
			ImageUtil.fillBackground(graphics, 0, 0, 240, 320, 1342177280);
			drawFrame(graphics, 27 + slideX, 67, 185, 210, -26368);

			graphics.drawImage(stateImages9[1], 120 + slideX, 80, 17);
			for (int i = 0; i < 3; i++) {

				if (i != selectedIndex) {
					graphics.setColor(16737792);
					graphics.fillRect(41 + slideX, 106 + i * 48, 158, 43);
					graphics.setColor(934292);
					graphics.drawString(new StringBuffer().append(recordNames[i])
							.append("：").append(GameScreen.saveSlots[i][0])
							.toString(), 49 + slideX, 109 + i
							* 48, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(new StringBuffer().append(timeLabel).append(
							"：").append(GameScreen.formatPlayTime(i)).toString(), 49 + slideX, 128 + i * 48, Graphics.LEFT
							| Graphics.TOP);
				} else {
					graphics.setColor(6684672);
					graphics.fillRect(42 + slideX, 107 + i * 48, 159, 44);
					graphics.setColor(6684672);
					graphics.fillRect(41 + slideX, 106 + i * 48, 158, 43);

					ImageUtil.drawHighlightBox(graphics, stateImages9[0], 40
							+ slideX, 105 + selectedIndex * 48, 160, 45);

					graphics.drawRegion(stateImages9[2], 0, 0, stateImages9[2]
							.getWidth() >> 1, stateImages9[2].getHeight(),
							Sprite.TRANS_MIRROR, 192 + slideX - scrollFrame,
							122 + selectedIndex * 48, 20);

					graphics.drawRegion(stateImages9[2], 0, 0, stateImages9[2]
							.getWidth() >> 1, stateImages9[2].getHeight(),
							Sprite.TRANS_NONE, 40 + slideX	+ scrollFrame, 122 + selectedIndex * 48, 20);


					graphics.setColor(65021);
					graphics.drawString(new StringBuffer().append(recordNames[i])
							.append("：").append(GameScreen.saveSlots[i][0])
							.toString(), 40 + slideX + 9, 109 + i
							* 48, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(new StringBuffer().append(timeLabel).append(
							"：").append(GameScreen.formatPlayTime(i)).toString(), 40 + slideX
							+ 9, 128 + i * 48, Graphics.LEFT | Graphics.TOP);

				}
			}
			scrollFrame++;
			scrollFrame = scrollFrame > 2 ? 0 : scrollFrame;
			slideSpeed -= 5;
			slideX -= slideSpeed < 2 ? 2 : slideSpeed;
			slideX = slideX < 0 ? 0 : slideX;
		}
	}

	private static boolean loadNumImages() {
		if (numImages == null) {
			numImages = new Image[4];

			for (int i = 0; i < numImages.length; i++) {
				numImages[i] = ImageUtil.loadImage(new StringBuffer()
																					.append("/GameUI/num_").append(i).append(".png")
																					.toString());
			}
		}

		if (dianImage == null) {
			dianImage = ImageUtil.loadImage("/GameUI/dian.png");
		}


		if (heroPropImage == null) {
			heroPropImage = ImageUtil.loadImage("/GameUI/HeroProperty.png");
		}


		if (numImages == null) {
			return false;
		}
		return true;
	}

	private static void releaseBuyImages() {
		if (shopImages != null) {
			for (int i = 0; i < shopImages.length; i++) {
				shopImages[i] = null;
			}
			shopImages = null;
		}
		releaseRimImages();
	}

	/**
	 * Shop screen: tabs, a 5x3 item grid, a detail box, a quantity popup and the money display;
	 * images are loaded on first paint.
	 */
	private static void paintBuy(Graphics g) {
		if (shopImages == null) {
			shopImages = new Image[4];
			shopImages[0] = ImageUtil.loadImage("/GameUI/G_M_SHOP_0.png");
			shopImages[1] = ImageUtil.loadImage("/GameUI/G_M_SHOP_1.png");
			shopImages[2] = ImageUtil.loadImage("/GameUI/D_bg_1.png");
			shopImages[3] = ImageUtil.loadImage("/GameUI/G_M_N_13.png");

		}

		if (commonBox == null) {
			commonBox = ImageUtil.loadImage("/GameUI/commomBox.png");
		}

		loadNumImages();

		boolean flag = shopImages == null ? false : true;

		flag = flag && loadNumImages();

		if (flag) {
			ImageUtil.fillBackground(g, 0, 0, 240, 320, 1342177280);

			for (int i = 0; i < 2; i++) {
				g
						.drawImage(shopImages[i], 45 + i
											 * shopImages[i].getWidth(), 45, 20);
			}

			drawFrame(g, 27, 67, 185, 210, -26368);

			for (int i = 0; i < 2; i++) {
				if (i == shopTab) {
					g
							.drawImage(shopImages[i], 45 + i
												 * shopImages[i].getWidth(), 45, 20);
				}
			}

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					if ((i == shopRow) && (j == shopCol)) {
						g.drawRegion(commonBox, 0, 0, commonBox.getWidth() >> 1,
								commonBox.getHeight(), Sprite.TRANS_NONE, 40
										+ shopCol
										* commonBox.getWidth() / 2 - 1, 83
										+ shopRow * (commonBox.getHeight() - 1) - 1, 20);
					} else {
						g.drawRegion(commonBox, commonBox.getWidth() >> 1, 0,
								commonBox.getWidth() >> 1, commonBox.getHeight(),
								Sprite.TRANS_NONE, 40
										+ j * commonBox.getWidth() / 2, 83 + i
										* (commonBox.getHeight() - 1), 20);
					}
				}
			}

			ImageUtil.drawFramedBox(g, shopImages[2], 40, 180, 160, 40);
			ImageUtil.drawFramedBox(g, shopImages[2], 40, 223, 160, 20);

			ItemPanel item = null;
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					int itemIndex = i * 5 + j;
					// Grid pages scroll by whole rows of 5.
					if (GameScreen.selectedIndex > 0) {
						itemIndex += GameScreen.selectedIndex * 5;
					}

					if (shopTab == 0) {
						if ((itemIndex >= 0)
								&& (itemIndex < GameScreen.shopItems.size())) {
							item = (ItemPanel) GameScreen.shopItems.elementAt(itemIndex);
							item.drawSpriteAt(g,
									56 + j * commonBox.getWidth() / 2
											+ GameEngine.cameraX, 111 + i
											* (commonBox.getHeight() - 1)
											+ GameEngine.cameraY);
						}
					} else {
						if ((itemIndex >= 0)
								&& (itemIndex < GameScreen.buyableItems.size())) {
							item = (ItemPanel) GameScreen.buyableItems.elementAt(itemIndex);
							item.drawSpriteAt(g,
									56 + j * commonBox.getWidth() / 2
											+ GameEngine.cameraX, 111 + i
											* (commonBox.getHeight() - 1)
											+ GameEngine.cameraY);
							item.drawCount(g, 66 + j * commonBox.getWidth() / 2
									,	105 + i * (commonBox.getHeight() - 1)
									, Graphics.TOP | Graphics.RIGHT);
						}
					}
				}
			}

			// item is only non-null when the grid drew at least one item, so an empty list skips
			// the detail box and popup.
			if (item != null) {
				int idx = shopRow * 5 + shopCol + GameScreen.selectedIndex * 5;

				Metrics detailItem = null;
				g.setClip(40, 182, 160, 37);
				if (shopTab == 0) {
					if ((idx >= 0) && (idx < GameScreen.shopItems.size())) {
						item = (ItemPanel) GameScreen.shopItems.elementAt(idx);
						detailItem = item;
						item.drawScrollingLines(g, 44, 183);
					}
				} else {
					if ((idx >= 0) && (idx < GameScreen.buyableItems.size())) {
						item = (ItemPanel) GameScreen.buyableItems.elementAt(idx);
						detailItem = item;
						item.drawScrollingFooter(g, 44, 183);
					}
				}

				g.setClip(0, 0, 240, 320);

				if (GameScreen.isShopOpen) {
					drawFrame(g, 27 + 10, 67 + 8, 165, 105, -26368);
					g.setColor(16777215);
					if (shopTab == 0) {
						g.drawString(new StringBuffer().append("单价:")
								.append(detailItem.getDepth()).toString(), 47, 83,
								Graphics.LEFT | Graphics.TOP);
						// Total price is quantity times unit price, both ints.
						g.drawString(new StringBuffer().append("购买总金额:").append(
								GameScreen.menuPage * detailItem.getDepth()).toString(), 47, 83 + 8 + 10, Graphics.LEFT
								| Graphics.TOP);

						g.setColor(16711680);
						g.drawString(new StringBuffer().append("购买数量:<< ").append(
								GameScreen.menuPage).append(" >>").toString(), 47, 83 + 8
								+ 28, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawString(new StringBuffer().append("单价:")
								.append(detailItem.getWeight()).toString(), 47, 83,
								Graphics.LEFT | Graphics.TOP);
						g.drawString(new StringBuffer().append("出售总金额:").append(
								GameScreen.menuPage * detailItem.getWeight()).toString(), 47, 83 + 8 + 10,
								Graphics.LEFT | Graphics.TOP);

						g.setColor(16711680);
						g.drawString(new StringBuffer().append("出售数量:<< ").append(
								GameScreen.menuPage).append(" >>").toString(), 47, 83 + 8
								+ 28, Graphics.LEFT | Graphics.TOP);
					}

					for (int optIndex = 0; optIndex < GameScreen.confirmOptions.length; optIndex++) {
						if (GameScreen.menuCursor == optIndex) {
							g.setColor(65419);
						} else {
							g.setColor(1065106);
						}
						g.drawString(GameScreen.confirmOptions[optIndex],
								40 + 80 + 1, 137 + optIndex
										* 18, 17);
					}
				}
			}

			g.drawImage(shopImages[3], 60, 233, 3);
			g.drawImage(shopImages[3], 180, 233, 3);
			// Money is shown from statValue8, which only drawStatsPanel sets; its value is
			// whatever the last HUD draw stored.
			ImageUtil.drawLongNumber(numImages[0], (long) statValue8, 120, 233,
					numImages[0].getWidth() / 10, 0, 2, 240, 320, g);


			ImageUtil.drawOutlinedText("按0键切换买/卖功能", g, 120, 248, 17,
					999830, 16777215);
		}
	}

}
