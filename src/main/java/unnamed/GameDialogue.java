/*
 * Draws the in-game overlays and turns key presses into menu changes: a paged speech box, the
 * heads-up stats panel, and a pause menu with a screen for each state number. open fills static
 * speech state, paint draws it each frame, and hasNextPage and nextPage step through its pages.
 * show picks a menu state and loads its images, paintState draws that state every frame, and onKey
 * moves between states, loading images with loadStateImages on the way in and dropping them with
 * releaseStateImages on the way out. Nearly all fields are static, so every instance shares one
 * speech box, one menu state and one image cache. drawStatsPanel stores the hero figures that the
 * status and shop screens read later.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every coordinate assumes a 240 by 320 screen: resetClip restores that area, and each
 * fillBackground and drawCorners call is given those sizes.
 */
public final class GameDialogue {
	/**
	 * Top-left corner of the speech box, set by initPager; paint places the box here, and state 13
	 * draws its confirmation box 13 pixels above dialogY.
	 */
	private static int dialogX, dialogY;

	/**
	 * Set by open to the result of loadDialogueImages and cleared by close; onKey ignores most
	 * keys while it is true.
	 */
	private static boolean visible;

	/**
	 * Background of the speech box, loaded from the D_bg_ file that matches mode; initPager reads
	 * its height to centre box modes.
	 */
	private static Image bgImage;

	/**
	 * Portrait shown beside the bottom speech strip; it is null when portrait is 0.
	 */
	private static Image portraitImage;

	/**
	 * Sign picks the side and mirroring of the portrait and the absolute value picks the image
	 * file; 0 means no portrait.
	 */
	private int portrait;

	/**
	 * 0 selects the bottom speech strip and any other value a dimmed, centred box; the value also
	 * names the D_bg_ image file.
	 */
	private int mode;

	/**
	 * Absolute value of portrait, used only to build the portrait file name.
	 */
	private int portraitIndex;

	/**
	 * Text last passed to open; initPager wraps it into pages.
	 */
	private static String speech;

	/**
	 * Pages of the current speech. It is replaced on each initPager call and kept after close, so
	 * hasNextPage still answers from the last speech.
	 */
	private static TextPager pager;

	/**
	 * Pages of the help text for state 8, built when the help entry is chosen in the settings
	 * screen.
	 */
	private static TextPager helpPager;

	/**
	 * Lines of the page currently shown, refreshed each time pageIndex changes.
	 */
	private static String[] pageLines;

	/**
	 * One-based page number into pager, kept between 1 and the page count by nextPage.
	 */
	private static int pageIndex;

	public static Font font = Font.getFont(Font.FACE_SYSTEM,	Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Animation offset for the page arrow in paint and for the help arrow in state 8. Both places
	 * wrap it back to 0 at their own limit.
	 */
	private int scrollOffset;

	/**
	 * Text of the current task for state 4; it stays null while the story stage is 0 or below, and
	 * then state 4 draws no text.
	 */
	private TextPager taskPager;

	/**
	 * HUD sheets G_I_0 to G_I_7 from loadCommonImages; drawLevel also needs them, so the status
	 * screen depends on them being loaded.
	 */
	private static Image[] hudImages;

	private static Image opBar;

	private static Image commonBox;

	private static Image skillBox;

	private static Image skillKey;

	private static Image skillAdorn;

	private static Image opNext;

	/**
	 * Per-slot frame counters for the slot animation in drawStatsPanel; each counts up to 5 and
	 * stays there until loadCommonImages rebuilds the array.
	 */
	private static int[] slotFrames;

	/**
	 * The hero fields hold the values from the last drawStatsPanel call; the status screen and the
	 * shop money line read them without parsing anything.
	 */
	private static int heroLevel;

	private static int heroMaxHp;

	private static int heroHp;

	private static int heroMaxMp;

	private static int heroMp;

	private static int heroExpCap;

	private static int heroExp;

	private static int heroMoney;

	private static int heroAttack;

	private static int heroDefence;

	private static int heroCrit;

	private static int heroDodge;

	/**
	 * True while a pause-menu screen is up; show sets it from the image loads and closeAll clears
	 * it.
	 */
	public static boolean active;

	private static Image[] menuImages;

	/**
	 * Starting stagger of the five menu rows plus one spare, so lower rows start further left and
	 * reach their place later.
	 */
	private static final int[] slideInitOffsets = { 0, -5, -10, -15, -20, -25 };

	/**
	 * Current horizontal offset of each menu row. resetState moves every row left by the menu
	 * image width plus 5, and paintState adds slideStep each frame until the offset reaches 0.
	 */
	private static int[] slideOffsets = new int[slideInitOffsets.length];

	/**
	 * Distance the menu rows move in the next frame; paintState lowers it by 2 each frame, down to
	 * a floor of 2.
	 */
	private static int slideStep;

	/**
	 * One-based selected row of the system menu, from 1 to 5; confirming it makes the row number
	 * the new state.
	 */
	private static int menuRow;

	/**
	 * 0 is the buy tab, which lists shopItems, and 1 is the sell tab, which lists bagItems.
	 */
	private static int shopTab;

	/**
	 * Shop grid cursor: row 0 to 2 and column 0 to 4. The item index is shopRow * 5 + shopCol +
	 * shopScrollRow * 5.
	 */
	private static int shopRow;

	private static int shopCol;

	/**
	 * Bobbing offset 0 to 2 for the marker on the selected system-menu row.
	 */
	private int rollFrame;

	/**
	 * One-based page shown on the help screen.
	 */
	private int helpPage = 1;

	/**
	 * Labels for the three record slots, shown in both slot lists before each slot's stored text.
	 */
	private String[] recordNames = { "记录一", "记录二", "记录三" };

	private String timeLabel = "时间";

	/**
	 * Offset 0 to 2 that makes the volume arrows move back and forth.
	 */
	private int blinkFrame;

	/**
	 * Offset 0 to 2 that moves the pair of arrows on the selected save slot in and out.
	 */
	private int scrollFrame;

	private final int[][] cellPositions = { { 40, 110 }, { 40, 185 }, { 120, 185 } };

	/**
	 * Menu state: 0 system menu, 1 status, 2 skills, 3 bag, 4 task, 5 settings, 6 load or save
	 * slots, 7 volume, 8 help, 10 save menu, 11 shop, 12 return screen, 13 quit confirmation.
	 */
	private static int state;

	/**
	 * Selected settings row from 0 to 5. The slot screen reads it again: 1 means saving into the
	 * slot, and anything else means loading from it.
	 */
	private static int focusIndex;

    private static int subIndex;
    /**
     * Index into itemImages for the bag title; resetState sets it to 1.
     */
    private static int menuCursor;

	private static int pendingFlag;

	/**
	 * Volume 0 to 4, copied from SoundPlayer.volume when the volume screen opens.
	 */
	private static int volumeLevel;

    /**
     * slotIndex is the selected row in the state 6 list and saveSlotIndex the selected row in the
     * state 10 list. show does not reset saveSlotIndex, so the save menu opens on the last row
     * chosen.
     */
    private static int slotIndex;
    public static int saveSlotIndex;

	/**
	 * Horizontal offset of a sliding panel; it starts at 240, fully off the right edge, and eases
	 * down to 0.
	 */
	private static int slideX;

	/**
	 * Distance slideX drops in the next frame; each frame lowers it by 5 before use, and a value
	 * below 2 is treated as 2.
	 */
	private static int slideSpeed;

	/**
	 * Bobbing offset 0 to 2 for the bag cursor arrow.
	 */
	private int animFrame;

	private static Image[] settingsImages;

	private static Image[] statusImages;

	private static Image adornImage;

	private static Image boxImage;

	private static Image[] skillImages;

	private static Image[] itemImages;

	private static Image[] taskImages;

	private static Image[] slotImages;

	private static Image[] helpImages;

	private static Image[] volumeImages;

	private static Image[] rimImages;

	private static Image[] saveImages;

	public static Image[] numImages;

	private static Image dianImage;

	private static Image heroPropImage;

	private static Image[] shopImages;

	/**
	 * Builds the number digit images at creation so the status and shop screens can draw money at
	 * once.
	 */
	public GameDialogue() {
		loadNumImages();
	}

	/**
	 * Several draw steps narrow the clip, and each of them has to call this afterwards so later
	 * drawing is not cut off.
	 */
	private static void resetClip(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Parameters arrive as text; mode and portrait go through Integer.parseInt, so non-numeric
	 * text throws NumberFormatException before any state changes.
	 */
	public final void open(String speech, String mode, String portrait) {
		GameDialogue.speech = speech;
		this.mode = Math.abs(Integer.parseInt(mode));
		int parsed = Integer.parseInt(portrait);

		// A portrait above 10 becomes 0, and then no portrait image is loaded.
		this.portrait = parsed <= 10 ? parsed : 0;
		// Images must load before initPager runs, because a box mode reads bgImage's height to
		// centre the box.
		visible = this.loadDialogueImages();
		this.initPager();
	}

	private void initPager() {
		// Mode 0 is the bottom speech strip at y 260; any other mode is a centred box that needs
		// bgImage already loaded for its height, so loadDialogueImages must run before this.
		dialogX = this.mode == 0 ? 5 : 10;
		// Shift binds looser than minus, so this is (320 - height) >> 1, which centres the box
		// vertically. Example: a 60-pixel background gives dialogY 130.
		dialogY = this.mode == 0 ? 260 : 320 - bgImage.getHeight() >> 1;
		pageIndex = 1;
		if (pager != null) {
			pager = null;
		}
		// The pager wraps the speech into a 200x60 area with a 10-pixel spacing argument; pages are
		// numbered from 1, which is why pageIndex starts at 1.
		pager = new TextPager(speech, 200, 60, 10, font);
		// Fills pageLines from page 1 so paint has text from the first frame.
		pageLines = pager.getPage(pageIndex);
	}

	/**
	 * Always reloads both images so a new mode or portrait index takes effect; returns false only when
	 * neither image could be loaded.
	 */
	private boolean loadDialogueImages() {
		// The old images are dropped first so the tests that follow always reload from the current
		// mode and portrait.
		if (bgImage != null) {
			bgImage = null;
		}
		if (bgImage == null) {
			bgImage = ImageUtil.loadImage(new StringBuffer().append("/GameUI/D_bg_")
																					 .append(this.mode).append(".png").toString());
		}
		if (portraitImage != null) {
			portraitImage = null;
		}
		// A portrait value of 0 means no portrait; a negative value loads the same file as its
		// absolute value and is drawn mirrored in paint.
		if (portraitImage == null && this.portrait != 0) {
			this.portraitIndex = Math.abs(this.portrait);
			portraitImage = ImageUtil.loadImage(new StringBuffer().append("/GameUI/D_h_")
																				  .append(this.portraitIndex).append(".png").toString());
		}
		if (bgImage == null && portraitImage == null) {
			return false;
		}
		return true;
	}

	/**
	 * Used by callers to know whether a speech box is currently shown.
	 */
	public static boolean isVisible() {
		return visible;
	}

	/**
	 * True only while a pager exists and the current page is before the last. Example: with 3
	 * pages it is true on pages 1 and 2 and false on 3.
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

	/**
	 * Moves one page forward and stops at the last page. Example: with 3 pages, calling twice from
	 * page 1 shows page 3, and a third call keeps page 3.
	 */
	public static void nextPage() {
		if (pager != null) {
			pageIndex++;
			pageIndex = pageIndex >= pager.getPageCount() ? pager.getPageCount() : pageIndex;
			pageLines = pager.getPage(pageIndex);
		}
	}

	/**
	 * Hides the box and drops both images; pager and pageLines remain until the next open.
	 */
	public static void close() {
		visible = false;
		if (bgImage != null) {
			bgImage = null;
		}
		if (portraitImage != null) {
			portraitImage = null;
		}
	}

	/**
	 * Each line is drawn in black one pixel down and right, then in white at the given spot,
	 * giving a drop shadow. Lines are placed one font height apart, and a null array draws
	 * nothing.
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
	 * Draws the speech box and its page arrow. opNext must already be loaded by loadCommonImages,
	 * and nothing is drawn while visible is false.
	 */
	public final void paint(Graphics graphics) {
		Font smallFont = Font.getFont(Font.FACE_SYSTEM,	Font.STYLE_PLAIN, Font.SIZE_SMALL);

		graphics.setFont(smallFont);
		if (visible) {
			if (this.mode == 0) {
				graphics.drawImage(bgImage, dialogX, dialogY, Graphics.TOP | Graphics.LEFT);
				if (this.portrait > 0) {
					// A positive portrait value draws the portrait above the box at its left edge.
					graphics.drawImage(portraitImage, dialogX, dialogY - portraitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else if (this.portrait < 0) {
					// A negative portrait value puts the mirrored
					// portrait at the right edge, mirroring dialogX from the 240-pixel width.
					graphics.drawRegion(portraitImage, 0, 0, portraitImage.getWidth(),
															    portraitImage.getHeight(), Sprite.TRANS_MIRROR, 240
															    - dialogX - portraitImage.getWidth(),
															    dialogY - portraitImage.getHeight(),
															    Graphics.TOP | Graphics.LEFT);
				}
				drawTextShadow(graphics, dialogX + 12, dialogY + 6, pageLines, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				// Box modes dim the whole screen first, then draw a 220 by 55 framed box from
				// bgImage.
				ImageUtil.fillBackground(graphics, 0, 0, 240, 320, -2147483648);
				ImageUtil.drawFramedBox(graphics, bgImage, dialogX, dialogY, 220, 55);
				// HCENTER|TOP at x 120 centres each line on the screen.
				drawTextShadow(graphics, 120, dialogY + 6, pageLines, 0, Graphics.HCENTER | Graphics.TOP);
			}
			// On a single page or the last page, the top and bottom halves of opNext are drawn 5
			// pixels apart and bob together as scrollOffset cycles 0, 1, 2.
			if ((pager.getPageCount() <= 1) || (pageIndex == pager.getPageCount())) {
				graphics.drawRegion(opNext, 0, 0, opNext.getWidth(),
														opNext.getHeight() / 2, Sprite.TRANS_NONE, dialogX
														+ 210, dialogY + 35 - 5
														+ this.scrollOffset, Graphics.TOP | Graphics.LEFT);
				graphics.drawRegion(opNext, 0, opNext.getHeight() / 2, opNext
														.getWidth(), opNext.getHeight() / 2, Sprite.TRANS_NONE,
														dialogX + 210, dialogY + 35
														+ this.scrollOffset, Graphics.TOP | Graphics.LEFT);
				this.scrollOffset += 1;
				this.scrollOffset = (this.scrollOffset > 2 ? 0	: this.scrollOffset);
			} else {
				// Otherwise the clip shows one opNext height while two copies scroll down through
				// it, making a moving-arrow loop; resetClip must restore the full screen after.
				graphics.setClip(dialogX + 210, dialogY + 27
														 - opNext.getHeight() / 2, opNext
														 .getWidth(), opNext.getHeight());

				for (int i = 0; i < 2; i++) {
					graphics.drawImage(opNext, dialogX + 210, dialogY + 27
																 - opNext.getHeight() + i
																 * opNext.getHeight()
																 + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
				}
				// Moves 2 pixels each frame and wraps after half the image height. Example: a
				// 20-pixel opNext gives offsets 0, 2, 4, 6, 8, 10, then back to 0.
				this.scrollOffset += 2;
				this.scrollOffset = (this.scrollOffset > opNext
														 .getHeight() / 2 ? 0	: this.scrollOffset);
				resetClip(graphics);
			}
		}
	}

	/**
	 * Loads HUD images once; only slotFrames is rebuilt on every call, restarting the slot
	 * animations at frame 0.
	 */
	public static void loadCommonImages() {
		// Each image group is loaded only while its field is null, so repeated calls cost nothing
		// once loaded.
		if (hudImages == null) {
			hudImages = new Image[8];
			for (int i = 0; i < 8; i++) {
				hudImages[i] = ImageUtil.loadImage(new StringBuffer()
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

		// Four entries, but the slot loop in drawStatsPanel indexes from 1, so a rageCount value
		// above 3 goes past the end of the array.
		slotFrames = new int[4];
		for (int i = 0; i < slotFrames.length; i++) {
			slotFrames[i] = 0;
		}

		if (opNext == null) {
			opNext = ImageUtil.loadImage("/GameUI/opNext.png");
		}
	}

	/**
	 * Parses fourteen text figures, stores twelve of them in the hero fields, and draws the HUD.
	 * loadCommonImages must have run, because every image used here comes from it. Negative
	 * figures are made positive, and non-numeric text throws NumberFormatException before anything
	 * is drawn.
	 */
	public final void drawStatsPanel(Graphics g, String levelText, String maxHpText, String hpText,
															   String maxMpText, String mpText, String expPercentText,
															   String rageCountText, String expCapText,
															   String expText, String moneyText, String attackText,
															   String defenceText, String critText, String dodgeText) {
		int level = Math.abs(Integer.parseInt(levelText));
		int maxHp = Math.abs(Integer.parseInt(maxHpText));
		int hp = Math.abs(Integer.parseInt(hpText));
		int maxMp = Math.abs(Integer.parseInt(maxMpText));
		int mp = Math.abs(Integer.parseInt(mpText));
		int expPercent = Math.abs(Integer.parseInt(expPercentText));
		int rageCount = Math.abs(Integer.parseInt(rageCountText));
		int expCap = Math.abs(Integer.parseInt(expCapText));
		int exp = Math.abs(Integer.parseInt(expText));
		int money = Math.abs(Integer.parseInt(moneyText));
		int attack = Math.abs(Integer.parseInt(attackText));
		int defence = Math.abs(Integer.parseInt(defenceText));
		int crit = Math.abs(Integer.parseInt(critText));
		int dodge = Math.abs(Integer.parseInt(dodgeText));
		heroLevel = level;
		heroMaxHp = maxHp;
		heroHp = hp;
		heroMaxMp = maxMp;
		heroMp = mp;
		heroExpCap = expCap;
		heroExp = exp;
		heroMoney = money;
		heroAttack = attack;
		heroDefence = defence;
		heroCrit = crit;
		heroDodge = dodge;

		// hudImages[0] is the full-screen backdrop of the panel and is drawn first so the bars sit
		// on top.
		g.drawImage(hudImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		// Clips the bar from the right, leaving expPercent percent of its width visible; the bar is
		// drawn at x 5. Example: width 100 and expPercent 40 gives a clip at x 65, 40 pixels wide.
		g.setClip(((5 + hudImages[2].getWidth()) * 100 - expPercent * 100 / 100 * hudImages[2].getWidth()) / 100, 48,
				expPercent * 100 / 100 * hudImages[2].getWidth() / 100, hudImages[2].getHeight());
		g.drawImage(hudImages[2], 5, 48, Graphics.TOP | Graphics.LEFT);
		resetClip(g);

		// Level number beside its label at 66, 10.
		drawLevel(g, level, 66, 10);

		// Width scales by hp / maxHp (third over second argument); maxHp of 0 throws
		// ArithmeticException.
		g.setClip(81, 29, hudImages[1].getWidth() * hp / maxHp,	hudImages[1].getHeight() >> 1);
		g.drawRegion(hudImages[1], 0, 0, hudImages[1].getWidth(), hudImages[1].getHeight() >> 1, Sprite.TRANS_NONE, 81, 29, Graphics.TOP | Graphics.LEFT);
		resetClip(g);
		// Same for the second bar, mp / maxMp; maxMp of 0 throws.
		g.setClip(63, 48, hudImages[1].getWidth() * mp / maxMp, hudImages[1].getHeight() >> 1);
		g.drawRegion(hudImages[1], 0, hudImages[1].getHeight() >> 1,	hudImages[1].getWidth(), hudImages[1].getHeight() >> 1, Sprite.TRANS_NONE, 63, 48, Graphics.TOP | Graphics.LEFT);
		resetClip(g);

		boolean dimSlots = false;

		// Draws one slot per unit of the seventh argument, 25 pixels apart from x 77; each slot
		// shows one of 6 frames from hudImages[5].
		for (int i = 1; i <= rageCount; i++) {
			if (dimSlots) {
				g.drawRegion(ImageUtil.withAlpha(hudImages[5], 150),	0 + slotFrames[i] * hudImages[5].getWidth()
																					/ 6, 0, hudImages[5].getWidth() / 6,	hudImages[5].getHeight(), Sprite.TRANS_NONE, 52 + i * 25, 63, Graphics.TOP | Graphics.LEFT);

			} else {
				g.drawRegion(hudImages[5], 0 + slotFrames[i] * hudImages[5].getWidth()
																	 / 6, 0, hudImages[5].getWidth() / 6,	hudImages[5].getHeight(),	Sprite.TRANS_NONE, 52 + i * 25, 63, Graphics.TOP | Graphics.LEFT);

			}

			// Frames climb one step per draw and then hold at 5. Example: a slot reset to 0 shows
			// frames 0 to 5 over six draws and then stays on frame 5.
			if (slotFrames[i] > 5) {
				slotFrames[i] += 1;
				slotFrames[i] = 5;
			} else {
				slotFrames[i] += 1;
				slotFrames[i] = slotFrames[i] > 5 ? 5 : slotFrames[i];
			}
		}

		// Draws the soft-key bar at the screen corners; the arguments after the image pick its
		// frames.
		ImageUtil.drawCorners(g, opBar, 4, 1, 0, 240, 320);

		// The three skill boxes are centred at 120 - w, 120 and 120 + w, where w is the skillBox
		// width. Example: w 30 gives centres 90, 120 and 150.
		for (int i = 0; i < 3; i++) {
			g.drawRegion(commonBox, 0, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), Sprite.TRANS_NONE, 120 - (skillBox.getWidth() << 1) + (i * skillBox.getWidth() << 1), 320 - skillBox
									 .getHeight() - 5, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(skillBox, 120 - skillBox.getWidth() + i
										* skillBox.getWidth(), 320 - skillBox.getHeight()
										- 5, Graphics.HCENTER | Graphics.TOP);

			g.drawImage(skillAdorn, 120 + (skillBox.getWidth() << 1)
										+ (skillBox.getWidth() >> 1) + 4, 320 - skillBox.getHeight() + 10 - 5, Graphics.HCENTER | Graphics.TOP);
			g.drawRegion(skillAdorn, 0, 0, skillAdorn.getWidth(),	skillAdorn.getHeight(), Sprite.TRANS_MIRROR, 120
										 - skillBox.getWidth() * 3 + (skillBox.getWidth() >> 1) - 5, 320 - skillBox.getHeight() + 10 - 5, Graphics.HCENTER | Graphics.TOP);
		}

		// The icons go into the boxes in the order 0, 2, 1, left to right.
		GameScreen.drawIcon(g, 0, 120 - skillBox.getWidth() + 0 * skillBox.getWidth(), 320	- skillBox.getHeight() + 3 - 5, Graphics.HCENTER | Graphics.TOP);
		GameScreen.drawIcon(g, 2, 120 - skillBox.getWidth() + 1 * skillBox.getWidth(), 320	- skillBox.getHeight() + 3 - 5, Graphics.HCENTER | Graphics.TOP);
		GameScreen.drawIcon(g, 1, 120 - skillBox.getWidth() + 2 * skillBox.getWidth(), 320	- skillBox.getHeight() + 3 - 5, Graphics.HCENTER | Graphics.TOP);

		for (int i = 0; i < 3; i++) {
			// skillKey holds three key labels side by side; each box gets the label in its own
			// third.
			g.drawRegion(skillKey, i * (skillKey.getWidth() / 3), 0,	skillKey.getWidth() / 3, skillKey.getHeight(), Sprite.TRANS_NONE, 120 - skillBox.getWidth() + i * skillBox.getWidth() + 7, 320 - skillBox.getHeight() + 20 - 5, Graphics.HCENTER | Graphics.TOP);
		}
		// The lower half of hudImages[7] is drawn in full, and the clipped upper half then covers
		// part of it to show experience progress.
		g
								.drawRegion(hudImages[7], 0, hudImages[7].getHeight() >> 1,
														hudImages[7].getWidth(), hudImages[7]
																								 .getHeight() >> 1,
														Sprite.TRANS_NONE, 122,
														320 - hudImages[7].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		// The clip width scales by heroExp / heroExpCap; a heroExp of 0 is shown as 1 so the
		// bar is never empty, and heroExpCap of 0 throws.
		g.setClip(25 + hudImages[6].getWidth(), 320
							- hudImages[7].getHeight() / 2, hudImages[7]
							.getWidth()
							* (heroExp == 0 ? 1 : heroExp)
							/ heroExpCap, hudImages[7].getHeight() >> 1);
		g.drawRegion(hudImages[7], 0, 0, hudImages[7].getWidth(),	hudImages[7].getHeight() >> 1, Sprite.TRANS_NONE,
								 122, 320 - hudImages[7].getHeight() / 2,	Graphics.HCENTER | Graphics.TOP);
		resetClip(g);
		g.drawImage(hudImages[6], 25, 320 - hudImages[6].getHeight(), Graphics.TOP
								| Graphics.LEFT);

		// An auto-use item is drawn only when its name is non-null and non-empty and its sprite
		// exists. The camera offsets are added to the position here, as in the bag and shop lists.
		if ((GameScreen.hpItemName != null)
				&& !GameScreen.hpItemName.equals("")
				&&(GameScreen.hpAutoItem != null)) {
			GameScreen.hpAutoItem.drawSpriteAt(g, 56 + GameEngine.cameraX, 311 + GameEngine.cameraY);
			GameScreen.hpAutoItem.drawCount(g, 66, 305, Graphics.TOP | Graphics.RIGHT);
		}

		if ((GameScreen.mpItemName != null)
				&& !GameScreen.mpItemName.equals("")
				&&(GameScreen.mpAutoItem != null)) {
			GameScreen.mpAutoItem.drawSpriteAt(g, 184 + GameEngine.cameraX, 311 + GameEngine.cameraY);
			GameScreen.mpAutoItem.drawCount(g, 194, 305, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Opens a menu screen: 0 the system menu, 1 the save menu, 2 the shop, 3 the return screen.
	 * Any other index changes nothing. States 1 to 3 set active from the save images, and the save
	 * menu starts with its panel at slideX 240.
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
				active = loadSaveImages();
				state = 10;
				slideX = 240;
				slideSpeed = 50;
				break;
			case 2 :
				System.out.println("GGameDialogue类，弹出商店界面");
				active = loadSaveImages();
				state = 11;
				shopTab = 0;
				// The shop opens on the buy tab at the first row, and the bag is refreshed so the
				// sell tab shows current counts.
				GameScreen.shopScrollRow = 0;
				GameScreen.refreshBag();
				break;
			case 3 :
				SoundPlayer.stop();
				active = loadSaveImages();
				state = 12;
				break;
		}
	}

	/**
	 * Loads the three system-menu sheets and opBar once. The array is tested, not its entries, so
	 * one missing image still returns true.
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

	/**
	 * Clears each entry and the array so a later loadMenuImages reloads them.
	 */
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
	 * resetState loads the menu images to measure the row offsets; releaseMenuImages then frees
	 * them, since the menu is closing.
	 */
	public static void closeAll() {
		active = false;
		resetState();
        releaseMenuImages();
	}

	/**
	 * Puts the pause menu back at its start: every row off-screen left, state 0, first row
	 * selected, and panels ready to slide in from the right.
	 */
	private static void resetState() {
		if (loadMenuImages()) {
			for (int i = 0; i < slideOffsets.length; i++) {
				// Example: a 100-pixel-wide sheet gives starting offsets -105, -110, -115, -120,
				// -125 and -130.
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
		slotIndex = 0;
		releaseRimImages();
	}

	/**
	 * Draws the active menu screen once per frame. The row slide and the step decay run on every
	 * call, whatever the state, so returning to state 0 after resetState shows the rows sliding in
	 * again.
	 */
	public final void paintState(Graphics g) {
		Font smallFont = Font.getFont(Font.FACE_SYSTEM,	Font.STYLE_PLAIN, Font.SIZE_SMALL);

		g.setFont(smallFont);
		if (active) {
			for (int i = 0; i < slideOffsets.length; i++) {
				// Example with slideStep starting at 20: a row at -105 moves to -85, -67, -51,
				// -37, -25, -15, -7, -1, then 0, so onKey accepts system-menu keys after nine
				// frames.
				slideOffsets[i] += slideStep;
				slideOffsets[i] = slideOffsets[i] > 0 ? 0 : slideOffsets[i];
			}
            slideStep -= 2;
			slideStep = slideStep < 2 ? 2 : slideStep;
			ImageUtil.fillBackground(g, 0, 0, 240, 320, 536870912);

			switch (state) {
				case 0 :
					if (loadMenuImages()) {
						// menuImages[0] and [1] each hold five rows stacked vertically, and [2]
						// holds five markers side by side. The selected row is drawn from [1] with
						// its marker bobbing by rollFrame, and the other rows from [0].
						for (int i = 0; i < 5; i++) {
							if (i == menuRow - 1) {
								g.drawRegion(menuImages[1], 0, 0 + i
															* menuImages[1].getHeight() / 5, menuImages[1].getWidth(),
															menuImages[1].getHeight() / 5, Sprite.TRANS_NONE, 5
															+ slideOffsets[i], 110 + i
															* ((menuImages[1].getHeight() / 5 + 10)),	Graphics.TOP | Graphics.LEFT);
								g.drawRegion(menuImages[2], 0 + i
															* menuImages[2].getWidth() / 5, 0, menuImages[2].getWidth() / 5, menuImages[2].getHeight(), Sprite.TRANS_NONE
															, 5 + slideOffsets[i] + 50,
															105 + i * ((menuImages[0].getHeight() / 5 + 10)) + rollFrame, Graphics.TOP | Graphics.LEFT);

							} else {
								g.drawRegion(menuImages[0], 0, 0 + i * menuImages[0].getHeight() / 5, menuImages[0].getWidth(), menuImages[0].getHeight() / 5, Sprite.TRANS_NONE, 5 + slideOffsets[i], 110 + i * ((menuImages[0].getHeight() / 5 + 10)), Graphics.TOP | Graphics.LEFT);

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
							g.drawImage(statusImages[0], 45 + 0
													 * statusImages[0].getWidth() + slideX, 45, Graphics.TOP | Graphics.LEFT);
						}
					}
					// Most screens share this 185 by 210 frame at 27, 67, moved right by slideX
					// while the panel slides in.
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					for (int i = 0; i < 2; i++) {
						if (i == 0) {
							g.drawImage(statusImages[0], 45 + 0
													 * statusImages[0].getWidth() + slideX, 45, Graphics.TOP | Graphics.LEFT);
						}
					}
					g.setColor(16737792);
					g.fillRect(51 + slideX, 88, 137, 8);

					g.drawImage(adornImage, 185 + slideX, 86, Graphics.TOP | Graphics.LEFT);
					g.drawRegion(adornImage, 0, 0, adornImage.getWidth(), adornImage.getHeight(), Sprite.TRANS_MIRROR, 53 - adornImage.getWidth() + 2 + slideX, 86, Graphics.TOP | Graphics.LEFT);
					g.drawImage(statusImages[3], 60 + slideX, 81, Graphics.TOP | Graphics.LEFT);
					g.setColor(0);
					g.fillRect(41 + slideX, 112, statusImages[2].getWidth(),	statusImages[2].getHeight());
					g.drawImage(statusImages[2], 40 + slideX, 111, Graphics.TOP | Graphics.LEFT);
					// drawLevel draws from hudImages, so the status screen relies on
					// loadCommonImages having run earlier.
					drawLevel(g, heroLevel, 125 + slideX, 85);
					// Three bars for HP, MP and experience; the type argument picks the matching
					// third of each bar sheet.
					drawProgress(g, 0, heroMaxHp, heroHp, 101 + slideX, 103);
					drawProgress(g, 1, heroMaxMp, heroMp, 101 + slideX, 126);
					drawProgress(g, 2, heroExpCap, heroExp, 101 + slideX, 150);

					g.drawImage(statusImages[4], 120 - statusImages[4].getWidth() + slideX, 184, Graphics.TOP | Graphics.LEFT);
					g.drawRegion(statusImages[4], 0, 0, statusImages[4].getWidth(), statusImages[4].getHeight(), Sprite.TRANS_MIRROR, 120 + slideX, 184, Graphics.TOP | Graphics.LEFT);
					g.drawImage(adornImage, 185 + slideX, 182, Graphics.TOP | Graphics.LEFT);
					g.drawRegion(adornImage, 0, 0, adornImage.getWidth(), adornImage.getHeight(), Sprite.TRANS_MIRROR, 53 - adornImage.getWidth() + 2 + slideX, 182, Graphics.TOP | Graphics.LEFT);
					g.drawImage(statusImages[8], 120 + slideX, 180, Graphics.HCENTER | Graphics.TOP);

					// statusImages[5] holds four labels stacked in quarters. The first row of
					// boxes uses quarters 0 and 2, and the second row quarters 1 and 3, two
					// columns 82 pixels apart.
					for (int i = 0; i < 2; i++) {
						ImageUtil.drawFramedBox(g, boxImage, 40 + i * (66 + 16) + slideX, 205, 35, 15);
						ImageUtil.drawFramedBox(g, boxImage, 77 + i * 82 + slideX, 205, 40, 15);
						g.drawRegion(statusImages[5], 0, 0 + i	* statusImages[5].getHeight() / 2, statusImages[5]
																													.getWidth(), statusImages[5].getHeight()
																													/ 4, Sprite.TRANS_NONE, 43 + i * 82 + slideX, 204, Graphics.TOP | Graphics.LEFT);
					}
					for (int i = 0; i < 2; i++) {
						ImageUtil.drawFramedBox(g, boxImage, 40 + i * 82 + slideX, 225, 35, 15);
						ImageUtil.drawFramedBox(g, boxImage, 77 + i * 82 + slideX, 225, 40, 15);
						g.drawRegion(statusImages[5], 0, statusImages[5].getHeight() / 4 + i * statusImages[5].getHeight() / 2, statusImages[5].getWidth(), statusImages[5].getHeight() / 4, Sprite.TRANS_NONE, 43 + i * 82 + slideX, 224, Graphics.TOP | Graphics.LEFT);
					}
					ImageUtil.drawFramedBox(g, boxImage, 40 + slideX, 245, 159, 15);
					g.drawImage(statusImages[13], 60 + slideX, 252, Graphics.VCENTER | Graphics.HCENTER);
					g.drawImage(statusImages[13], 180 + slideX, 252, Graphics.VCENTER | Graphics.HCENTER);
					g.setColor(16187136);
					// Attack and defence are drawn as whole numbers in the left column at x 97,
					// and crit and dodge as percentages in the right column at x 179.
					g.drawString(new StringBuffer().append(heroAttack).toString(), 97 + slideX, 204, Graphics.HCENTER | Graphics.TOP);
					// heroCrit is held in tenths: 125 is shown as 12.5%.
					int critWhole = heroCrit / 10;
					int critTenths = heroCrit % 10;
					g.drawString(new StringBuffer().append(critWhole).append(".").append(critTenths).append("%").toString(), 179 + slideX, 204, Graphics.HCENTER | Graphics.TOP);
					g.drawString(new StringBuffer().append(heroDefence).toString(), 97 + slideX, 224, Graphics.HCENTER | Graphics.TOP);
					// Dodge uses the same tenths layout as crit. Example: 7 is shown as 0.7%.
					int dodgeWhole = heroDodge / 10;
					int dodgeTenths = heroDodge % 10;
					g.drawString(new StringBuffer().append(dodgeWhole).append(".").append(dodgeTenths).append("%").toString(), 179 + slideX, 224, Graphics.HCENTER | Graphics.TOP);
					// The money digits come from numImages[0], which holds ten digits side by
					// side, so one digit is a tenth of its width.
					if (loadNumImages()) {
						ImageUtil.drawLongNumber(numImages[0], heroMoney, 120 + slideX, 250, numImages[0].getWidth() / 10, 0, 2, 240, 320, g);
					}
					// Slide-in easing shared by most panels. Starting from 240 with speed 50,
					// slideX falls to 195, 155, 120, 90, 65, 45, 30, 20, 15, then by 2 per frame
					// until it reaches 0.
					slideSpeed -= 5;
					slideX -= slideSpeed < 2 ? 2 : slideSpeed;
					slideX = slideX < 0 ? 0 : slideX;
					ImageUtil.drawCorners(g, opBar, 4, 0, 2, 240, 320);
					break;
				// Skills screen: two panels 93 pixels apart, each with an icon, a name image and a
				// text area; skill 1 fills the upper panel and skill 0 the lower.
				case 2 :
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					g.drawImage(skillImages[0], 45 + slideX, 45, Graphics.TOP | Graphics.LEFT);
					for (int i = 0; i < 2; i++) {
						g.drawRegion(commonBox, commonBox.getWidth() / 2, 0,	commonBox.getWidth() / 2, commonBox.getHeight(), Sprite.TRANS_NONE,
															 43 + slideX, 83 + i * 93, Graphics.TOP | Graphics.LEFT);
						ImageUtil.drawFramedBox(g, boxImage, 77 + slideX, 83 + i * 93, 119, 32);
						ImageUtil.drawFramedBox(g, boxImage, 43 + slideX, 83 + commonBox.getHeight() + 2 + i * 93, 153, 58);
						g.drawImage(skillImages[i + 1], 85 + slideX, 87 + i * 93, Graphics.TOP | Graphics.LEFT);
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
				// Bag screen: four visible rows starting at bagScroll, a detail box for the row
				// under the cursor, and an optional option list and ratio editor drawn on top.
				case 3 :
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					// The title is itemImages[menuCursor], placed one image width from the left
					// edge.
					g.drawImage(itemImages[menuCursor], itemImages[menuCursor]
															.getWidth()									+ slideX, 45, Graphics.TOP | Graphics.LEFT);

					for (int i = 0; i < 4; i++) {
						g.drawRegion(commonBox, commonBox.getWidth() >> 1, 0,	commonBox.getWidth() >> 1, commonBox.getHeight(), Sprite.TRANS_NONE,
															 43 + slideX, 82 + i * (commonBox.getHeight() + 5), Graphics.TOP | Graphics.LEFT);
						ImageUtil.drawFramedBox(g, boxImage, 43
																		+ (commonBox.getWidth() >> 1) + 5 + slideX, 82 + i * (commonBox
																		.getHeight()									 + 5), 116, commonBox.getHeight());
					}

					ImageUtil.drawFramedBox(g, boxImage, 40 + slideX, 230, 159, commonBox.getHeight() + 8);
					// at most four inventory rows from the scroll offset
					int firstItem = GameScreen.bagScroll;
					int itemCount = GameScreen.bagItems.size();
					for(int index = firstItem; index < itemCount;index++){
						int row =index -firstItem;
						if(row > 3){
							break;
						}
						ItemPanel curItem=(ItemPanel)GameScreen.bagItems.elementAt(index);
						curItem.drawSpriteAt(g,
								59 + slideX +GameEngine.cameraX , 110 + row * (commonBox.getHeight() + 5)+GameEngine.cameraY);
						curItem.drawName(g ,84 + slideX ,95 + row * (commonBox.getHeight() + 5
								));
						curItem.drawCount(g , 181 + slideX,96 + row *(commonBox.getHeight() + 5) , Graphics.RIGHT | Graphics.TOP);
					}
					
					// The cursor arrow is the lower half of opNext, drawn right of the selected
					// row and bobbing by animFrame.
					for (int i = 0; i < 4; i++) {
						if (GameScreen.bagCursor == i) {
							g.drawRegion(itemImages[2], 0, itemImages[2].getHeight() >> 1, itemImages[2].getWidth(), itemImages[2].getHeight() >> 1, Sprite.TRANS_NONE, 183 + slideX, 70 + animFrame + 14 + i * (commonBox.getHeight() + 5), 0);
						}
					}

					// The selected list index is bagScroll + bagCursor. Its text is clipped to the
					// detail box, and the bounds test skips empty rows.
					int itemIndex = GameScreen.bagScroll + GameScreen.bagCursor;

					g.setClip(40 + slideX, 232, 159, commonBox.getHeight() + 5);
					if ((itemIndex >= 0) && (itemIndex < GameScreen.bagItems.size())) {
						ItemPanel item = (ItemPanel) GameScreen.bagItems.elementAt(itemIndex);
                        item.drawBuyText(g, 45 + slideX, 234);
    				}
					g.setClip(0, 0, 240, 320);
					// The small option list opens beside the selected row; optionCursor picks the
					// highlighted option.
					if (GameScreen.optionsOpen) {		
						drawFrame(g, 134 + slideX, 98 + GameScreen.bagCursor * (commonBox.getHeight() + 5), 70, 80, -26368);
						for (int i = 0; i < GameScreen.itemOptions.length; i++) {
							if (GameScreen.optionCursor == i) {
								g.setColor(16711680);
							} else {
								g.setColor(1065106);
							}
							g.drawString(GameScreen.itemOptions[i], 134 + slideX + 35, 109 + GameScreen.bagCursor * (commonBox.getHeight() + 5) + i * 20, Graphics.HCENTER | Graphics.TOP);
						}
					}

					animFrame += 1;
					animFrame = animFrame > 2 ? 0 : animFrame;

					// The ratio editor shows autoUseRatio between arrows; in onKey, UP lowers it
					// and DOWN raises it by 30, kept between 5 and 95.
					if (GameScreen.ratioEditorOpen) {
						drawFrame(g, 27 + slideX, 120, 185, 91, -26368);
						String text = "设置自动吃药比率";
						g.setColor(1065106);
						g.drawString(text, 27 + slideX + 92, 130, Graphics.HCENTER | Graphics.TOP);
						g.setColor(16724992);
						g.drawString(new StringBuffer().append("<<").append(GameScreen.autoUseRatio).append(">>").toString(), 27 + slideX + 92, 160, Graphics.HCENTER | Graphics.TOP);
						g.setColor(1065106);
						g.drawString("确定", 27 + slideX + 11, 204, Graphics.LEFT | Graphics.BOTTOM);
						g.drawString("取消", 27 + slideX + 185 - 11, 204, Graphics.RIGHT | Graphics.BOTTOM);

					}

					slideSpeed -= 5;
					slideX -= slideSpeed < 2 ? 2 : slideSpeed;
					slideX = slideX < 0 ? 0 : slideX;
					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;
				// Task screen: a title, a highlighted box and the first page of taskPager drawn
				// with a one-pixel shadow; state 4 has no paging keys.
				case 4 :
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					g.drawImage(taskImages[0], 45 + slideX, 45, Graphics.TOP | Graphics.LEFT);
					ImageUtil.drawHighlightBox(g, taskImages[2], 40 + slideX, 89, 160, 170);

					g.drawImage(taskImages[1], 120 + slideX, 80, Graphics.HCENTER | Graphics.TOP);
					g.setColor(16737792);
					g.fillRect(51 + slideX, 100, 138, 148);
					if (taskPager != null) {
						String[] lines = taskPager.getPage(1);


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
				// Settings screen: settingsImages[0] and [1] each hold six rows stacked
				// vertically, and the focused row is drawn from [1]. loadStateImages is called
				// every frame but loads only once.
				case 5 :
					drawFrame(g, 52 + slideX, 85, 135, 188, -26368);
					if (loadStateImages(state)) {
						for (int i = 0; i < 6; i++) {
							if (i == focusIndex) {
								g.drawRegion(settingsImages[1], 0, 0	+ i	* (settingsImages[1].getHeight() / 6),
																	settingsImages[1].getWidth(),	settingsImages[1].getHeight() / 6, Sprite.TRANS_NONE,
																	120 + slideX, 105 + i	* ((settingsImages[1].getHeight() / 6 + 5)), Graphics.HCENTER | Graphics.TOP);
							} else {
								g.drawRegion(settingsImages[0], 0, 0	+ i	* (settingsImages[0].getHeight() / 6),
																	settingsImages[0].getWidth(),	settingsImages[0].getHeight() / 6, Sprite.TRANS_NONE,
																	120 + slideX, 105 + i	* ((settingsImages[0].getHeight() / 6 + 5)), Graphics.HCENTER | Graphics.TOP);
							}

						}
					}

					slideSpeed -= 5;
					slideX -= slideSpeed < 2 ? 2 : slideSpeed;
					slideX = slideX < 0 ? 0 : slideX;
					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;
				// Load or save slot list. Unlike paintSaveSlots, the rows here are not moved by
				// slideX.
				case 6 :
				    ImageUtil.fillBackground(g, 0, 0, 240, 320, 1342177280);
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					
					for (int i = 0; i < 3; i++) {
						if (i != slotIndex) {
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
							ImageUtil.drawHighlightBox(g, slotImages[1], 40,
									105 + slotIndex * 48, 160, 45);

							// Two halves of the arrow sheet face each other on the selected row
							// and move in and out as scrollFrame cycles 0 to 2.
							g.drawRegion(slotImages[0], 0, 0, slotImages[0]
									.getWidth() >> 1, slotImages[0].getHeight(),
									Sprite.TRANS_MIRROR, 192 - scrollFrame, 122 + slotIndex * 48
											, Graphics.TOP | Graphics.LEFT);

							g.drawRegion(slotImages[0], 0, 0, slotImages[0]
									.getWidth() >> 1, slotImages[0].getHeight(),
									Sprite.TRANS_NONE, 40 + scrollFrame, 122 + slotIndex * 48, Graphics.TOP | Graphics.LEFT);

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

					// The delete hint and the title show only in load mode, since focusIndex 1 is
					// save mode.
					if (focusIndex != 1) {
						ImageUtil.drawOutlinedText("按0键删除记录", g, 120, 250,
								Graphics.HCENTER | Graphics.TOP, 999830, 16777215);
						g.drawImage(slotImages[2], 120, 80, Graphics.HCENTER | Graphics.TOP);
					}

					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;

				// Volume screen: a highlighted panel, four bars and arrows around them.
				case 7 :
				    ImageUtil.fillBackground(g, 0, 0, 240, 320, 1342177280);
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);
					g.setColor(558800);
					g.fillRect(41, 141, 158, 63);
					g.setColor(16737792);
					g.fillRect(cellPositions[0][0] + 1	, cellPositions[0][1] + 1 + 30
										 , 158, 63);

					ImageUtil.drawHighlightBox(g, volumeImages[0], cellPositions[0][0]
																		 , cellPositions[0][1] + 30, 160, 65);

					// Draws four bars, filling the first volumeLevel of them; the arrows show which
					// directions can still change it.
					drawBars(g, 70, 180, 14, 5, 5, volumeLevel);
					// At 0 only the arrow at x 175 shows, at 4 only the mirrored one at x 60, and
					// both show in between.
					switch (volumeLevel) {
						case 0 :
							g.drawRegion(volumeImages[8], volumeImages[8]
																		.getWidth() >> 1, 0, volumeImages[8].getWidth() >> 1,
																		volumeImages[8].getHeight(), Sprite.TRANS_NONE,
																		175 + blinkFrame, 167, Graphics.TOP | Graphics.LEFT);
							break;
						case 1 :
						case 2 :
						case 3 :
							g.drawRegion(volumeImages[8], volumeImages[8]
																		.getWidth() >> 1, 0, volumeImages[8].getWidth() >> 1,
																		volumeImages[8].getHeight(), Sprite.TRANS_MIRROR,
																		60 - blinkFrame, 167, Graphics.TOP | Graphics.LEFT);
							g.drawRegion(volumeImages[8], volumeImages[8]
																		.getWidth() >> 1, 0, volumeImages[8].getWidth() >> 1,
																		volumeImages[8].getHeight(), Sprite.TRANS_NONE,
																		175 + blinkFrame, 167, Graphics.TOP | Graphics.LEFT);
							break;
						case 4 :
							g.drawRegion(volumeImages[8], volumeImages[8]
																		.getWidth() >> 1, 0, volumeImages[8].getWidth() >> 1,
																		volumeImages[8].getHeight(), Sprite.TRANS_MIRROR,
																		60 - blinkFrame, 167, Graphics.TOP | Graphics.LEFT);
							break;
					}

					blinkFrame++;
					blinkFrame = blinkFrame > 2 ? 0 : blinkFrame;
					g.drawImage(volumeImages[2], 50, 135, Graphics.TOP | Graphics.LEFT);
					g.drawImage(volumeImages[3], 170, 132, Graphics.TOP | Graphics.LEFT);
					g.drawImage(volumeImages[1], 120, 80, Graphics.HCENTER | Graphics.TOP);

					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;
				// Help screen: the current help page, with an arrow rotated one way on the last
				// page and the other way before it.
				case 8 :
				    ImageUtil.fillBackground(g, 0, 0, 240, 320, 1342177280);
					drawFrame(g, 27 + slideX, 67, 185, 210, -26368);

					ImageUtil.drawHighlightBox(g, helpImages[0], 40, 89, 160, 170);

					g.drawImage(helpImages[1], 120, 80, Graphics.HCENTER | Graphics.TOP);
					g.setColor(16737792);
					g.fillRect(51 + slideX, 100, 138, 148);
					
					// helpPager exists only after the help entry in settings is chosen, which also
					// sets state 8.
					drawTextShadow(g, 120, 110, helpPager.getPage(helpPage), 0,	Graphics.HCENTER | Graphics.TOP);

					if (helpPage >= helpPager.getPageCount()) {
						g.drawRegion(helpImages[2], helpImages[2]
																	.getWidth() >> 1, 0, helpImages[2].getWidth() >> 1,
																	helpImages[2].getHeight(), Sprite.TRANS_ROT270, 176,
																	235 + scrollOffset, 0); 
					} else {
						g.drawRegion(helpImages[2], helpImages[2]
																	.getWidth() >> 1, 0, helpImages[2].getWidth() >> 1,
																	helpImages[2].getHeight(), Sprite.TRANS_ROT90, 176,
																	235 + scrollOffset, 0);
					}

					scrollOffset++;
					scrollOffset = scrollOffset > 2 ? 0 : scrollOffset;
					ImageUtil.drawCorners(g, opBar, 4, 0, 2, 240, 320);
					break;
				// Save menu and shop draw their own bodies; each case then draws the soft-key bar.
				case 10 :
					paintSaveSlots(g);
					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;

				case 11 :
					paintBuy(g);
					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;
				// Return screen: the text is centred by hand from the font's width and height on a
				// black screen.
				case 12 :
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(16777215);
					String text = "返回游戏";

					g.drawString(text, 120 - g.getFont().stringWidth(text) / 2,
							160 - g.getFont().getHeight() / 2, Graphics.LEFT
									| Graphics.TOP);

					ImageUtil.drawCorners(g, opBar, 4, 3, 0, 240, 320);
					break;
				// Quit confirmation. It reuses bgImage and dialogY, which the settings quit entry
				// prepared by reloading the dialogue images in mode 1.
				case 13 :
					final String[] tips = { "是否回到主菜单" };

					ImageUtil.fillBackground(g, 0, 0, 240, 320, -2147483648);
					ImageUtil.drawFramedBox(g, bgImage, dialogX, dialogY - 13, 220, 55);
					drawTextShadow(g, 120, dialogY, tips, 0, Graphics.HCENTER | Graphics.TOP);
					ImageUtil.drawCorners(g, opBar, 4, 3, 2, 240, 320);
					break;
			}
		}
	}

	/**
	 * Draws four outlined bars, each 17 pixels right and 5 pixels taller than the last, with the
	 * first filledCount filled. barWidth and barHeight set the outline; gap is not used.
	 */
	private static void drawBars(Graphics graphics, int x, int y, int barWidth, int barHeight, int gap, int filledCount) {
		for (int i = 1; i < 5; i++) {
			graphics.setColor(64767);
			graphics.drawRect(x + i * 17 + 1, y - i * 5 + 1, 12,
					barHeight + i * 5 - 2);

			graphics.setColor(16776960);
			graphics.drawRect(x + i * 17, y - i * 5, barWidth, barHeight + i * 5);

			// Example: x 70 and filledCount 2 fill bars at x 89 and 106, 7 and 12 pixels tall with
			// barHeight 5.
			for (int j = 1; j <= filledCount; j++) {
				graphics.setColor(64767);
				graphics.fillRect(x + j * 17 + 1 + 1, y - j * 5 + 1 + 1, 11,
						barHeight + j * 5 - 2 - 1);
			}
		}
	}

	/**
	 * Draws the level label hudImages[3], then the number from hudImages[4], which holds eleven
	 * glyphs side by side, 25 pixels right and 5 pixels up.
	 */
	private static void drawLevel(Graphics graphics, int value, int x, int y) {
		graphics.drawImage(hudImages[3], x, y, Graphics.TOP | Graphics.LEFT);
		ImageUtil.drawNumber(hudImages[4], value, x + 25, y - 5,
				hudImages[4].getWidth() / 11, 0, 0, 240, 320, graphics);
	}

	/**
	 * Draws a labelled bar for type 0, 1 or 2, each using one third of statusImages[6], [7] and
	 * [12]. The fill clip is statusImages[7]'s width times current / max, so a max of 0 throws
	 * ArithmeticException.
	 */
	private static void drawProgress(Graphics graphics, int type, int max, int current, int x, int y) {
		graphics.drawRegion(statusImages[6], 0, 0 + type
				* statusImages[6].getHeight() / 3, statusImages[6]
				.getWidth(), statusImages[6].getHeight() / 3,
				Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

		graphics.setColor(1193046);
		graphics.drawString(new StringBuffer().append(" ").append(current).append(
				"/").append(max).toString(), x + 30, y, Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(statusImages[11], x, y + statusImages[6]
				.getHeight()
				/ 3, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(16737792);
		graphics.fillRect(x + statusImages[11].getWidth(), y
				+ statusImages[6].getHeight() / 3, 89, statusImages[11]
				.getHeight());

		graphics.setColor(16776960);
		graphics.fillRect(x + statusImages[11].getWidth(), y
				+ statusImages[6].getHeight() / 3 + 1, 89,
				statusImages[11].getHeight() - 2);
		graphics.setColor(0);
		graphics.fillRect(x + statusImages[11].getWidth() + 1, y
				+ statusImages[6].getHeight() / 3 + 2, 87,
				statusImages[11].getHeight() - 2 - 2);
		graphics.drawRegion(statusImages[11], 0, 0, statusImages[11]
				.getWidth(), statusImages[11].getHeight(),
				Sprite.TRANS_MIRROR, x + statusImages[11].getWidth()
						+ 89, y + statusImages[6].getHeight() / 3,
				Graphics.TOP | Graphics.LEFT);

		// Example: a 90-pixel fill with current 30 and max 60 shows 45 pixels.
		graphics.setClip(x + statusImages[11].getWidth() - 3, y
				+ statusImages[6].getHeight() / 3 + 2,
				statusImages[7].getWidth() * current / max,
				statusImages[7].getHeight() >> 1);
		graphics.drawRegion(statusImages[7], 0, 0 + type	* statusImages[7].getHeight() / 3, statusImages[7]
																																							 .getWidth(), statusImages[7].getHeight()
																																							 / 3, Sprite.TRANS_NONE, x + statusImages[11]
																																							 .getWidth() - 3, y + statusImages[6].getHeight()	/ 3 + 2, Graphics.TOP | Graphics.LEFT);
		resetClip(graphics);

		graphics.drawRegion(statusImages[12], 0, 0 + type
				* statusImages[12].getHeight() / 3, statusImages[12]
				.getWidth(), statusImages[12].getHeight() / 3,
				Sprite.TRANS_NONE, x - 15, y + 12, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * Handles one key code for the current state. Keys are GameCanvas key masks; most
	 * branches also need visible false and active true, so a key is ignored while the dialogue is
	 * on screen.
	 */
	public final void onKey(int key) {
		switch (state) {
			case 0 :
				// Keys are ignored until the first row has slid fully into place.
				if(slideOffsets[0] < 0){
					break;}
				System.out.println("GGameDialogue类checkGameStatusKey(int)函数，调出系统菜单");
				// LEFT or 4 moves the selection forward and RIGHT or 6 backward, wrapping between
				// 1 and 5.
				if ((key == GameCanvas.LEFT) || key == GameCanvas.KEY_4) {
					menuRow++;
					menuRow = menuRow > 5 ? 1 : menuRow;
				} else if ((key == GameCanvas.RIGHT) || key == GameCanvas.KEY_6) {
					menuRow--;
					menuRow = menuRow <= 0 ? 5 : menuRow;
				} else if ((key == GameCanvas.KEY_RSK) && !visible && active) {
					GameCanvas.menuClosed = true;
					GameScreen.gameWorld.input.keyState = 0;

					closeAll();
					System.gc();
					if(GameScreen.musicOn){
						SoundPlayer.play(2, -1);
					}
				} else if ((key == GameCanvas.KEY_LSK) || (key == GameCanvas.KEY_CENTER) || (key == GameCanvas.KEY_5)) {
					// Rows 1 to 5 map directly to states 1 to 5. The new state's images load and
					// the menu images are freed; state 0 reloads them when it is shown again.
					state = menuRow;
					loadStateImages(state);
					releaseMenuImages();
				}
				break;
			case 1 :
				if (((key == GameCanvas.UP) || (key == GameCanvas.KEY_2)) && !visible && active) {
					;
				} else if (((key == GameCanvas.DOWN) || (key == GameCanvas.KEY_8))
						&& !visible && active) {
					;
				} else if ((key == GameCanvas.KEY_RSK) && !visible
						&& active) {
					// show(0) calls resetState, which sets state back to 0 and restarts the row
					// slide.
					releaseStateImages(state);
					show(0);
				}
				break;
			case 2 :
				if ((key == GameCanvas.KEY_RSK) && !visible && active) {
					releaseStateImages(state);
					show(0);
				}
				break;
			case 3 :
				// Bag keys have three layers, checked in order: option list open, ratio editor
				// open, plain list. UP or DOWN on the plain list refreshes the bag and returns to
				// the top.
				if (((key == GameCanvas.UP) || (key == GameCanvas.KEY_2)) && !visible && active) {
					if (GameScreen.optionsOpen) {
						;
					}
					else {
						if (GameScreen.ratioEditorOpen) {
							// Example: from 95, UP steps to 65, 35, then 5, and it stays at 5.
							GameScreen.autoUseRatio -= 30;
							if (GameScreen.autoUseRatio < 5) {
								GameScreen.autoUseRatio = 5;
							}
						} else {

							GameScreen.refreshBag();
							GameScreen.bagCursor = 0;
							GameScreen.bagScroll = 0;
						}
					}
				} else if (((key == GameCanvas.DOWN) || (key == GameCanvas.KEY_8))
						&& !visible && active) {

					if (GameScreen.optionsOpen) {
						;
					}
					else {
						if (GameScreen.ratioEditorOpen) {
							GameScreen.autoUseRatio += 30;
							if (GameScreen.autoUseRatio > 95) {
								GameScreen.autoUseRatio = 95;
							}
						} else {
							GameScreen.refreshBag();
							GameScreen.bagCursor = 0;
							GameScreen.bagScroll = 0;
						}
					}
				}

				else if (((key == GameCanvas.RIGHT) || (key == GameCanvas.KEY_6))
						&& !visible && active) {

					// RIGHT moves the bag cursor up; at the top row it scrolls the list back one
					// item instead, stopping at 0.
					if (GameScreen.optionsOpen) {
						GameScreen.optionCursor -= 1;
							if (GameScreen.optionCursor < 0) {
								GameScreen.optionCursor = 0;
							}
					}
					else {
						if (GameScreen.ratioEditorOpen) {
							;
						} else {
							GameScreen.bagCursor -= 1;
							if (GameScreen.bagCursor < 0) {
								GameScreen.bagCursor = 0;
								GameScreen.bagScroll -= 1;
								GameScreen.bagScroll = GameScreen.bagScroll < 0 ? 0 : GameScreen.bagScroll;
							}
						}
					}
				}

				else if (((key == GameCanvas.LEFT) || (key == GameCanvas.KEY_4))
						&& !visible && active) {
					if (GameScreen.optionsOpen) {
						GameScreen.optionCursor += 1;
							if (GameScreen.optionCursor > GameScreen.itemOptions.length - 1) {
								GameScreen.optionCursor = GameScreen.itemOptions.length - 1;
							}
					}
					else {
						// pages counts full groups of four; blankItems is 4 - pages, so bagScroll
						// stops at dataSize - pages. Example: 10 items gives 2 pages, so the list
						// can scroll to start at 8.
						final int dataSize = GameScreen.bagItems.size();

						final int pageItems = 4;
						final int pages = dataSize / pageItems;
						int blankItems = 0;

						if (pages != 0) {
							blankItems = pageItems - pages;
						} else {
							blankItems = 0;
						}

						// LEFT moves the cursor down; at the bottom row it scrolls forward while
						// more items remain, within the limit described above.
						if (!GameScreen.ratioEditorOpen) {
							GameScreen.bagCursor += 1;
							if (GameScreen.bagCursor > 3) {
								GameScreen.bagCursor = 3;
								if (dataSize > pageItems) {
									if (GameScreen.bagScroll < dataSize - (4 - blankItems)) {
										GameScreen.bagScroll += 1;
										if (GameScreen.bagScroll > dataSize) {
											GameScreen.bagScroll = dataSize;
										}
									}
								}
							}
						}
					}
				} else if ((key == GameCanvas.KEY_RSK) && !visible
						&& active) {
					// Back closes the innermost layer first: the option list, then the ratio
					// editor, then the bag screen itself.
					if (GameScreen.optionsOpen) {
						GameScreen.optionsOpen = false;
					}
					else if (GameScreen.ratioEditorOpen) {
						GameScreen.ratioEditorOpen = false;
					} else {
						releaseStateImages(state);
						show(0);
					}
				} else if (((key == GameCanvas.KEY_CENTER) || (key == GameCanvas.KEY_5) || (key == GameCanvas.KEY_LSK))
						&& !visible && active) {

					int idx = GameScreen.bagScroll + GameScreen.bagCursor;

					System.out.println(new StringBuffer().append("选中的ID=")
							.append(idx).toString());

					if ((idx >= 0) && (idx < GameScreen.bagItems.size())) {
						ItemPanel item = (ItemPanel) GameScreen.bagItems.elementAt(idx);
						int bothBonuses = 0;
						// bothBonuses is 1 only when both the HP and the MP bonus are set; it picks the short
						// option list and skips the ratio editor.
						if ((item.getHpBonus() != -1) && (item.getMpBonus() != -1)) {
							bothBonuses = 1;
						}

						// Only items of type 0 or 5 react to the confirm key; other types do
						// nothing.
						if (item.getType() == 0
								|| item.getType() == 5) {
							// With the ratio editor open, confirm stores the item and its ratio.
							// With the option list open, confirm runs the option under
							// optionCursor. Otherwise it opens the option list.
							if (GameScreen.optionsOpen || GameScreen.ratioEditorOpen) {
								if (GameScreen.ratioEditorOpen) {
									if (item.getHpBonus() != -1) {
										// Stores "name,ratio" for the HP or MP auto-use slot,
										// depending on which bonus is set, and then commits it.
										GameScreen.pendingHpItem = new StringBuffer().append(
												item.getName()).append(",").append(
												GameScreen.autoUseRatio).toString();
									} else if (item.getMpBonus() != -1) {
										GameScreen.pendingMpItem = new StringBuffer().append(
												item.getName()).append(",").append(
												GameScreen.autoUseRatio).toString();
									}

									GameScreen.commitPendingEdit();

									GameScreen.ratioEditorOpen = false;
								}
								else {
									// Short list: option 0 uses the item and 1 closes. Full list:
									// option 0 opens the ratio editor, seeded from the hero's HP
									// or MP threshold; 1 uses the item; 2 closes.
									if (bothBonuses != 0 || item.getType() == 5) {
										if (GameScreen.optionCursor == 0) {
											GameScreen.useItem(idx, 0);
											GameScreen.optionsOpen = false;
										}
										else if (GameScreen.optionCursor == 1) {
											GameScreen.optionsOpen = false;
										}
									}
									else {
										if (GameScreen.optionCursor == 0) {
											if (item.getHpBonus() != -1) {
												GameScreen.autoUseRatio = GameScreen.heroHpThreshold;
											} else if (item.getMpBonus() != -1) {
												GameScreen.autoUseRatio = GameScreen.heroMpThreshold;
											}
											GameScreen.ratioEditorOpen = true;
											GameScreen.optionsOpen = false;
										}
										else if (GameScreen.optionCursor == 1) {
											GameScreen.useItem(idx, 0);
											GameScreen.optionsOpen = false;
										}
										else if (GameScreen.optionCursor == 2) {
											GameScreen.optionsOpen = false;
										}
									}
									System.out.println(new StringBuffer().append("名称=")
											.append(item.getDescription()).toString());

									System.out.println(new StringBuffer().append("Ename=")
											.append(item.getName()).toString());
								}
							}
							else {
								// Opens the options on the first entry. Type 5 items and items
								// with both bonuses get the short list, and the rest get the full
								// list.
								GameScreen.optionsOpen = true;
								GameScreen.optionCursor = 0;

								if (item.getType() != 5) {
									GameScreen.itemOptions = bothBonuses != 0 ? GameScreen.menuOptionsShort : GameScreen.menuOptionsFull;
								} else {
									GameScreen.itemOptions = GameScreen.menuOptionsShort;
								}
							}
						}
					}
				}
				break;
			case 4 :
				if ((key == GameCanvas.KEY_RSK) && !visible && active) {
					releaseStateImages(state);
					show(0);
				}
				break;
			// LEFT moves the settings focus forward and RIGHT backward, wrapping between 0 and 5.
			case 5 :
				if (((key == GameCanvas.LEFT) || (key == GameCanvas.KEY_4)) && !visible
						&& active) {
					focusIndex++;
					focusIndex = focusIndex > 5 ? 0	: focusIndex;
				} else if (((key == GameCanvas.RIGHT) || (key == GameCanvas.KEY_6)) && !visible
						&& active) {
					focusIndex--;
					focusIndex = focusIndex < 0 ? 5	: focusIndex;
				} else if ((key == GameCanvas.KEY_RSK) && !visible
						&& active) {
					releaseStateImages(state);
					show(0);
				} else if (((key == GameCanvas.KEY_LSK) || (key == GameCanvas.KEY_CENTER) || (key == GameCanvas.KEY_5))
						&& !visible && active) {
					// Entry 0 returns to the game, 1 and 2 open the slot list (save and load, told
					// apart there by focusIndex), 3 volume, 4 help, 5 the quit confirmation.
					switch (focusIndex) {
						case 0 :
							GameCanvas.menuClosed = true;
							GameScreen.gameWorld.input.keyState = 0;
							releaseStateImages(state);
							closeAll();
							System.gc();

							if(GameScreen.musicOn){
								SoundPlayer.play(2, -1);
							}
							// Returns at once because closeAll has already reset the state and
							// freed the menu.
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
							volumeLevel = SoundPlayer.volume;
							loadStateImages(state);
							break;
						case 4 :
							state = 8;
							helpPage = 1;
							// The help text is wrapped to 130x200; helpPage starts at page 1.
							helpPager = new TextPager(MenuScreen.helpText, 130, 200, 10, font);
							loadStateImages(state);

							break;
						case 5 :
							// Mode 1 loads the box background and lays out a centred box;
							// initPager re-wraps the last speech text, but state 13 draws its own
							// question instead.
							mode = 1;
							loadDialogueImages();
							initPager();
							state = 13;
							break;
					}
				}
				break;
			case 6 :
				// Only the plain LEFT and RIGHT keys move the slot selection here, wrapping
				// between 0 and 2; keys 4 and 6 do not.
				if ((key == GameCanvas.RIGHT) && !visible && active) {
					slotIndex--;
					slotIndex = slotIndex < 0 ? 2	: slotIndex;
				} else if ((key == GameCanvas.LEFT) && !visible && active) {
					slotIndex++;
					slotIndex = slotIndex > 2 ? 0	: slotIndex;
				} else if (((key == GameCanvas.KEY_CENTER) || (key == GameCanvas.KEY_5) || (key == GameCanvas.KEY_LSK))
						&& !visible && active) {
					// In load mode the slot is loaded and the menu closes; in save mode the game
					// is saved and the list stays open.
					if (focusIndex != 1) {
						GameScreen.saveRecordInt = true;
						GameScreen.loadSlot(slotIndex);
						closeAll();
					} else {
						GameScreen.saveSlot(slotIndex);
					}
				}

				// KEY_0 deletes the selected slot, and only while loading.
				if ((focusIndex != 1) && (key == GameCanvas.KEY_0) && !visible
						&& active) {
					GameScreen.clearSaveSlot(slotIndex);
				}

				// Back returns to settings; settingsImages were not freed on the way in, so state
				// 5 draws at once.
				if ((key == GameCanvas.KEY_RSK) && !visible && active) {
					slotIndex = 0;
					releaseStateImages(state);
					state = 5;
				}
				break;
			case 7 :
				// UP lowers and DOWN raises the volume, kept within 0 to 4.
				if (((key == GameCanvas.UP) || (key == GameCanvas.KEY_2)) && !visible && active) {
					volumeLevel--;
					volumeLevel = volumeLevel < 0 ? 0 : volumeLevel;
				}
				else if (((key == GameCanvas.DOWN) || (key == GameCanvas.KEY_8))
						&& !visible && active) {
					volumeLevel++;
					volumeLevel = volumeLevel > 4 ? 4 : volumeLevel;
				}

				// Runs for every key in this state: the volume is written back, sound is stopped,
				// and musicOn follows whether the volume is above 0.
				SoundPlayer.volume = volumeLevel;
				SoundPlayer.stop();
				if(SoundPlayer.volume > 0){
					GameScreen.musicOn = true;
				}else{
					GameScreen.musicOn = false;																														
					SoundPlayer.stop();
				}
				if (((key == GameCanvas.KEY_LSK) || (key == GameCanvas.KEY_CENTER)) && !visible
						&& active) {
					pendingFlag = 0;
					releaseStateImages(state);
					state = 5;
				} else if ((key == GameCanvas.KEY_RSK) && !visible && active) {
					pendingFlag = 0;
					releaseStateImages(state);
					state = 5;
				}
				break;
			case 8 :
				// Page keys work without the visible or active checks; RIGHT turns back and LEFT
				// forward, kept between 1 and the page count.
				if (((key == GameCanvas.RIGHT) || (key == GameCanvas.KEY_6))) {
					helpPage--;
					helpPage = helpPage <= 0 ? 1 : helpPage;
				} else if (((key == GameCanvas.LEFT) || (key == GameCanvas.KEY_4))) {
					helpPage++;
					helpPage = helpPage > helpPager.getPageCount() ? helpPager.getPageCount()	: helpPage;
				}

				if ((key == GameCanvas.KEY_RSK) && !visible && active) {
					releaseStateImages(state);
					state = 5;
					return;
				}
				break;
			case 10 :
				// Save menu: LEFT and RIGHT cycle the three slots, and confirm saves into the
				// selected one.
				if ((key == GameCanvas.RIGHT) && !visible && active) {
					saveSlotIndex--;
					saveSlotIndex = saveSlotIndex < 0 ? 2 : saveSlotIndex;
				} else if ((key == GameCanvas.LEFT) && !visible && active) {
					saveSlotIndex++;
					saveSlotIndex = saveSlotIndex > 2 ? 0 : saveSlotIndex;
				} else if (((key == GameCanvas.KEY_CENTER) || (key == GameCanvas.KEY_5) || (key == GameCanvas.KEY_LSK))
						&& !visible && active) {
					GameScreen.saveSlot(saveSlotIndex);
				}
				// Back frees the save images and the rim images, then closes the menu.
				if ((key == GameCanvas.KEY_RSK) && !visible && active) {
					releaseSaveImages();
					closeAll();
				}
				break;
			case 11 :
				// In the shop, UP and DOWN move the column with wrap between 0 and 4. While the
				// quantity box is open they change the amount instead, never below 1.
				if (((key == GameCanvas.UP) || (key == GameCanvas.KEY_2))) {
					if (GameScreen.quantityBoxOpen) {
						GameScreen.tradeQuantity--;
						GameScreen.tradeQuantity = GameScreen.tradeQuantity <= 0 ? 1 : GameScreen.tradeQuantity;
					} else {
						shopCol--;
						shopCol = shopCol < 0 ? 4 : shopCol;
					}
				}
				else if (((key == GameCanvas.DOWN) || (key == GameCanvas.KEY_8))) {
					if (GameScreen.quantityBoxOpen) {
						GameScreen.tradeQuantity++;
						// A purchase is capped at 99, and a sale at the count held of that bag
						// item.
						if (shopTab == 0) {
							if (GameScreen.tradeQuantity > 99) {
								GameScreen.tradeQuantity = 99;
							}
						}
						else {
							// Example: row 1, column 2, scroll 3 gives index 5 + 2 + 15 = 22.
							int idx = shopRow * 5 + shopCol + GameScreen.shopScrollRow * 5;

							if ((idx >= 0) && (idx < GameScreen.bagItems.size())) {
								ItemPanel item = (ItemPanel) GameScreen.bagItems.elementAt(idx);

								if (GameScreen.tradeQuantity > item.getCount()) {
									GameScreen.tradeQuantity = item.getCount();
								}
							}
						}
					} else {
						shopCol++;
						shopCol = shopCol > 4 ? 0 : shopCol;
					}
				}

				else if (((key == GameCanvas.RIGHT) || (key == GameCanvas.KEY_6))) {
					if (GameScreen.quantityBoxOpen) {
						GameScreen.tradeCursor -= 1;
							if (GameScreen.tradeCursor < 0) {
								GameScreen.tradeCursor = 0;
							}
					}
					else {
						shopRow--;
						if (shopRow < 0) {
							shopRow = 0;
							GameScreen.shopScrollRow--;
							if (GameScreen.shopScrollRow < 0) {
								GameScreen.shopScrollRow = 0;
							}
						}
					}
				}
				else if (((key == GameCanvas.LEFT) || (key == GameCanvas.KEY_4))) {
					// LEFT moves the grid row down and scrolls forward at the bottom row; in the
					// quantity box it moves the confirm cursor, capped at the last confirm option.
					if (GameScreen.quantityBoxOpen) {
						GameScreen.tradeCursor += 1;
							if (GameScreen.tradeCursor > GameScreen.confirmOptions.length - 1) {
								GameScreen.tradeCursor = GameScreen.confirmOptions.length - 1;
							}
					}
					else {
						shopRow++;
						if (shopRow > 2) {
							shopRow = 2;
							// The last scroll position is found by rounding the tab's list up to
							// rows of 5: shopItems to buy, bagItems to sell.
							final int dataSize = (shopTab == 0 ? GameScreen.shopItems : GameScreen.bagItems).size();
							int pages = dataSize / 5;
							if (dataSize % 5 != 0) {
								pages += 1;
							}
							GameScreen.shopScrollRow++;
							if (GameScreen.shopScrollRow > pages - 1) {
								GameScreen.shopScrollRow = pages - 1;
							}
						}
					}
				}

				else if (key == GameCanvas.KEY_0) {
					// switches between the buy and sell tabs
					if (!GameScreen.quantityBoxOpen) {
						shopTab++;
						shopTab = shopTab > 1 ? 0 : shopTab;
						shopRow = 0;
						shopCol = 0;
						GameScreen.shopScrollRow = 0;
						// The sell tab refreshes the bag so it lists current items.
						if (shopTab == 1) {
							GameScreen.refreshBag();
						}
					}
				}

				else if ((key == GameCanvas.KEY_CENTER) || (key == GameCanvas.KEY_5) || (key == GameCanvas.KEY_LSK)) {
					// Confirm outside the quantity box opens it for an existing item at amount 1.
					// Inside it, cursor 0 commits the trade and any other option cancels.
					final int idx = shopRow * 5 + shopCol + GameScreen.shopScrollRow * 5;

					if (GameScreen.quantityBoxOpen) {
						if (GameScreen.tradeCursor == 0) {
							if (shopTab == 0) {
								if ((idx >= 0) && (idx < GameScreen.shopItems.size())) {
									ItemPanel item = (ItemPanel) GameScreen.shopItems.elementAt(idx);
									// A failed purchase leaves the box open with the same amount.
									if (GameScreen.buyItem(item, GameScreen.tradeQuantity)) {
										System.out.println("购买成功");
										GameScreen.tradeQuantity = 1;

										GameScreen.quantityBoxOpen = false;
									} else {
										System.out.println("金额不足");
									}
								}

								System.out.println(new StringBuffer().append("买|index = ")
										.append(shopRow * 5 + shopCol + GameScreen.shopScrollRow * 5)
										.toString());
							} else {

								if ((idx >= 0) && (idx < GameScreen.bagItems.size())) {
									ItemPanel item = (ItemPanel) GameScreen.bagItems.elementAt(idx);

									if (GameScreen.sellItem(item, GameScreen.tradeQuantity)) {
										System.out.println("卖出成功");
										GameScreen.tradeQuantity = 1;

										GameScreen.quantityBoxOpen = false;
										// The bag is refreshed after a sale because counts or
										// entries have changed.
										GameScreen.refreshBag();
									} else {
										System.out.println("没有那么多？");
									}
								}
								System.out.println(new StringBuffer().append("卖|index = ")
										.append(shopRow * 5 + shopCol + GameScreen.shopScrollRow * 5)
										.toString());
							}
							System.out.println(new StringBuffer().append(
									GameScreen.tradeQuantity).toString());
						}
						else {
							GameScreen.tradeQuantity = 1;

							GameScreen.quantityBoxOpen = false;
						}
					}
					else {
						if (shopTab == 0) {
							if ((idx >= 0) && (idx < GameScreen.shopItems.size())) {
								GameScreen.tradeCursor = 0;
								GameScreen.tradeQuantity = 1;

								GameScreen.quantityBoxOpen = true;
							}
						} else {
							if ((idx >= 0) && (idx < GameScreen.bagItems.size())) {
								GameScreen.tradeCursor = 0;
								GameScreen.tradeQuantity = 1;

								GameScreen.quantityBoxOpen = true;
							}
						}
					}

				}

				// Back closes the quantity box first; a second press resets the grid, frees the
				// shop images and closes the menu.
				if ((key == GameCanvas.KEY_RSK) && !visible && active) {
					if (GameScreen.quantityBoxOpen) {
						GameScreen.quantityBoxOpen = false;
					} else {
						shopRow = 0;
						shopCol = 0;
						GameScreen.shopScrollRow = 0;

						releaseBuyImages();

						closeAll();
					}
				}
				break;
			// Confirm on the return screen clears held keys, closes the menu, and restarts track 2
			// when music is on.
			case 12 :
				if (((key == GameCanvas.KEY_LSK) || (key == GameCanvas.KEY_CENTER))
						|| key == GameCanvas.KEY_5) {

					GameScreen.gameWorld.input.keyState = 0;

					closeAll();
					System.gc();

					if(GameScreen.musicOn){
						SoundPlayer.play(2, -1);
					}
				}
				break;
			case 13 :
				// Left soft key goes to the main menu; right soft key returns to the settings
				// screen.
				if (key == GameCanvas.KEY_LSK) {
					GameScreen.gotoMenu();
					closeAll();
				}

				if (key == GameCanvas.KEY_RSK) {
					state = 5;
				}
				break;
		}
	}

	/**
	 * Loads the images for menu state index, each group once while its field is null, and resets
	 * that screen's cursors or text where needed. Indexes without a case return false.
	 */
	private boolean loadStateImages(int index) {
		switch (index) {
			case 1 :
				if (statusImages == null) {
					statusImages = new Image[15];
					for (int i = 0; i < statusImages.length; i++) {
						statusImages[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_N_").append(i).append(".png").toString());
					}
				}
				if (adornImage == null) {
					adornImage = ImageUtil.loadImage("/GameUI/skillAdorn.png");
				}
				if (boxImage == null) {
					boxImage = ImageUtil.loadImage("/GameUI/D_bg_1.png");
				}

				subIndex = 0;

				// This reports on settingsImages, which only state 5 loads, so state 1 returns false
				// unless the settings images are also loaded.
				if ((settingsImages == null) || (adornImage == null) || (boxImage == null)) {
					return false;
				}
				return true;
			case 2 :
				if (skillImages == null) {
					skillImages = new Image[3];

					for (int i = 0; i < skillImages.length; i++) {
						skillImages[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_SK_").append(i).append(".png").toString());
					}
				}
				if (boxImage == null) {
					boxImage = ImageUtil.loadImage("/GameUI/D_bg_1.png");
				}

				if ((skillImages == null) || (boxImage == null)) {
					return false;
				}
				return true;
			case 3 :
				// itemImages holds two title images and the opNext arrow; menuCursor 1 picks the
				// second title.
				if (itemImages == null) {
					itemImages = new Image[3];
					itemImages[0] = ImageUtil.loadImage("/GameUI/G_M_E_1.png");

					for (int i = 1; i < 2; i++) {
						itemImages[1] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_IT_").append(1).append(".png").toString());
					}

					itemImages[2] = ImageUtil.loadImage("/GameUI/opNext.png");
				}
				if (boxImage == null) {
					boxImage = ImageUtil.loadImage("/GameUI/D_bg_1.png");
				}

				// Entering the bag always refreshes it and starts at the top.
				GameScreen.refreshBag();

				GameScreen.bagCursor = 0;
				GameScreen.bagScroll = 0;

				if ((itemImages == null) || (adornImage == null)) {
					return false;
				}
				return true;

			case 4 :
				if (taskImages == null) {
					taskImages = new Image[3];

					for (int i = 0; i < taskImages.length; i++) {
						taskImages[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_T_").append(i).append(".png").toString());
					}
				}

				// The pager is rebuilt on each entry so the text follows the current story stage.
				taskPager = null;

				GameScreen.computeStoryLevel();
				
				if (GameScreen.storyStage > 0) {
					// The task text is string 106 plus the stage number; no pager is made
					// while the stage is 0 or less.
					taskPager = new TextPager(GameEngine.getString(106 + (GameScreen.storyStage)), 135, 140, 10, font);
				}

				if (taskImages == null) {
					return false;
				}
				return true;
			case 5 :
				if (settingsImages == null) {
					settingsImages = new Image[2];
					for (int i = 0; i < settingsImages.length; i++) {
						settingsImages[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_S_").append(i).append(".png").toString());
					}
				}

				if (settingsImages == null) {
					return false;
				}
				return true;
			case 6 :
				// slotImages: [0] the arrow sheet, [1] the highlight box, [2] the title loaded as
				// G_M_S_L_2.
				if (slotImages == null) {
					slotImages = new Image[3];
					slotImages[0] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
					slotImages[1] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
					for (int i = 2; i < slotImages.length; i++) {
						slotImages[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_S_L_").append(i).append(".png").toString());
					}
				}


				if (slotImages == null) {
					return false;
				}
				return true;
			case 7 :
				if (volumeImages == null) {
					// volumeImages: [0] the highlight box, then G_M_S_S_1 to G_M_S_S_8 in [1] to
					// [8]; [8] holds the arrows.
					volumeImages = new Image[9];
					volumeImages[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
					for (int i = 1; i < volumeImages.length; i++) {
						volumeImages[i] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/G_M_S_S_").append(i).append(".png").toString());

					}
				}


				if (volumeImages == null) {
					return false;
				}
				return true;

			case 8 :
				if (helpImages == null) {
					helpImages = new Image[3];
					helpImages[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
					helpImages[1] = ImageUtil.loadImage("/GameUI/G_M_S_H.png");
					helpImages[2] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
				}

				if (helpImages == null) {
					return false;
				}
				return true;
		}

		return false;
	}

	/**
	 * Drops the images of state index so memory can be reclaimed. boxImage is shared by states 1,
	 * 2 and 3, so freeing it for one also frees it for the others; loadStateImages reloads it on
	 * the next entry.
	 */
	private void releaseStateImages(int index) {
		switch (index) {
			case 1 :
				if (statusImages != null) {
					for (int i = 0; i < statusImages.length; i++) {
						statusImages[i] = null;
					}
					statusImages = null;
				}
				if (adornImage != null) {
					adornImage = null;
				}
				if (boxImage != null) {
					boxImage = null;
				}
				break;
			case 2 :
				if (skillImages != null) {
					for (int i = 0; i < skillImages.length; i++) {
						skillImages[i] = null;
					}
					skillImages = null;
				}
				if (boxImage != null) {
					boxImage = null;
				}
				break;
			case 3 :
				if (itemImages != null) {
					for (int i = 0; i < itemImages.length; i++) {
						itemImages[i] = null;
					}
					itemImages = null;
				}

				if (boxImage != null) {
					boxImage = null;
				}
				break;
			case 4 :
				if (taskImages != null) {
					for (int i = 0; i < taskImages.length; i++) {
						taskImages[i] = null;
					}
					taskImages = null;
				}
				taskPager = null;
				break;
			case 5 :
				if (settingsImages != null) {
					for (int i = 0; i < settingsImages.length; i++) {
						settingsImages[i] = null;
					}
					settingsImages = null;
				}
				break;
			case 6 :
				if (slotImages != null) {
					for (int i = 0; i < slotImages.length; i++) {
						slotImages[i] = null;
					}
					slotImages = null;
				}
				break;
			case 7 :
				if (volumeImages != null) {
					for (int i = 0; i < volumeImages.length; i++) {
						volumeImages[i] = null;
					}
					volumeImages = null;
				}
				break;
			case 8 :
				if (helpImages != null) {
					for (int i = 0; i < helpImages.length; i++) {
						helpImages[i] = null;
					}
					helpImages = null;
				}
				break;
		}
	}

	/**
	 * drawFrame reloads the rim images on its next call, so freeing them is harmless while a frame
	 * is still needed.
	 */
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
	 * colour argument is ignored and the fill is always the same orange. Ends with resetClip, which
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


		boolean loaded = rimImages != null;

		if (loaded) {
			// The top and bottom edges tile rimImages[0], and the bottom copy is turned 180
			// degrees. Example: width 185 with 16-pixel tiles draws 11 tiles covering 176 pixels.
			for (int i = 0; i < (width / rimImages[0].getWidth()); i++) {
				graphics.drawImage(rimImages[0], x + i
													 * rimImages[0].getWidth(), y, Graphics.TOP | Graphics.LEFT);
				graphics.drawRegion(rimImages[0], 0, 0, rimImages[0]
						.getWidth(), rimImages[0].getHeight(),
						Sprite.TRANS_ROT180, x + i * rimImages[0].getWidth(),
						y + height - rimImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			// The left and right edges use the tile turned 270 and 90 degrees, stepped down by the
			// tile width.
			for (int i = 0; i < (height / rimImages[0].getHeight()); i++) {
				graphics.drawRegion(rimImages[0], 0, 0, rimImages[0]
						.getWidth(), rimImages[0].getHeight(),
						Sprite.TRANS_ROT270, x, y + i
								* rimImages[0].getWidth(), Graphics.TOP | Graphics.LEFT);

				graphics.drawRegion(rimImages[0], 0, 0, rimImages[0]
						.getWidth(), rimImages[0].getHeight(),
						Sprite.TRANS_ROT90, x + width
								- rimImages[0].getHeight(), y + i
								* rimImages[0].getWidth(), Graphics.TOP | Graphics.LEFT);
			}


			// Corners: rimImages[1] at top-left and turned 180 at bottom-right; rimImages[2] at
			// top-right and turned 180 at bottom-left.
			graphics.drawImage(rimImages[1], x, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawRegion(rimImages[1], 0, 0,
					rimImages[1].getWidth(), rimImages[1]
							.getHeight(), Sprite.TRANS_ROT180, x
							+ width - rimImages[1].getWidth(), y + height
							- rimImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(rimImages[2], x + width
					- rimImages[2].getWidth(), y, Graphics.TOP | Graphics.LEFT);
			graphics.drawRegion(rimImages[2], 0, 0,
					rimImages[2].getWidth(), rimImages[2]
							.getHeight(), Sprite.TRANS_ROT180, x, y
							+ height - rimImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		resetClip(graphics);
	}

	/**
	 * Shared by the save menu, the shop and the return screen: [0] the highlight box, [1] the save
	 * title, [2] the arrow sheet.
	 */
	private static boolean loadSaveImages() {
		if (saveImages == null) {
			saveImages = new Image[3];
			saveImages[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
			saveImages[1] = ImageUtil.loadImage("/GameUI/G_S_1.png");
			saveImages[2] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
		}

		if (saveImages == null) {
			return false;
		}
		return true;
	}

	/**
	 * Also frees the rim images used by drawFrame.
	 */
	private static void releaseSaveImages() {
		if (saveImages != null) {
			for (int i = 0; i < saveImages.length; i++) {
				saveImages[i] = null;
			}
			saveImages = null;
		}
		releaseRimImages();
	}

	/**
	 * Draws the save-slot list; the selected row uses saveSlotIndex rather than slotIndex.
	 */
	private void paintSaveSlots(Graphics graphics) {
		if (loadSaveImages()) {
			ImageUtil.fillBackground(graphics, 0, 0, 240, 320, 1342177280);
			drawFrame(graphics, 27 + slideX, 67, 185, 210, -26368);

			graphics.drawImage(saveImages[1], 120 + slideX, 80, Graphics.HCENTER | Graphics.TOP);
			for (int i = 0; i < 3; i++) {

				if (i != saveSlotIndex) {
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

					ImageUtil.drawHighlightBox(graphics, saveImages[0], 40
							+ slideX, 105 + saveSlotIndex * 48, 160, 45);

					graphics.drawRegion(saveImages[2], 0, 0, saveImages[2]
							.getWidth() >> 1, saveImages[2].getHeight(),
							Sprite.TRANS_MIRROR, 192 + slideX - scrollFrame,
							122 + saveSlotIndex * 48, Graphics.TOP | Graphics.LEFT);

					graphics.drawRegion(saveImages[2], 0, 0, saveImages[2]
							.getWidth() >> 1, saveImages[2].getHeight(),
							Sprite.TRANS_NONE, 40 + slideX	+ scrollFrame, 122 + saveSlotIndex * 48, Graphics.TOP | Graphics.LEFT);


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
			// The same slide-in easing as the menu panels, so the save list slides in from the
			// right.
			slideSpeed -= 5;
			slideX -= slideSpeed < 2 ? 2 : slideSpeed;
			slideX = slideX < 0 ? 0 : slideX;
		}
	}

	/**
	 * Loads the digit sheets and two extra images once; the result depends only on the digit
	 * array.
	 */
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
	 * Draws the shop: loads its images on first use, then draws the tabs, a 3 by 5 item grid, a
	 * detail box, the money line and, when open, the quantity box.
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

		boolean loaded = shopImages != null;

		loaded = loaded && loadNumImages();

		if (loaded) {
			ImageUtil.fillBackground(g, 0, 0, 240, 320, 1342177280);

			for (int i = 0; i < 2; i++) {
				g
						.drawImage(shopImages[i], 45 + i
											 * shopImages[i].getWidth(), 45, Graphics.TOP | Graphics.LEFT);
			}

			drawFrame(g, 27, 67, 185, 210, -26368);

			for (int i = 0; i < 2; i++) {
				// The selected tab is drawn a second time after the frame so it sits on top.
				if (i == shopTab) {
					g
							.drawImage(shopImages[i], 45 + i
												 * shopImages[i].getWidth(), 45, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Cells are half a commonBox wide and overlap by one pixel vertically. The selected
			// cell uses the left half of commonBox and is moved one pixel up and left.
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					if ((i == shopRow) && (j == shopCol)) {
						g.drawRegion(commonBox, 0, 0, commonBox.getWidth() >> 1,
								commonBox.getHeight(), Sprite.TRANS_NONE, 40
										+ shopCol
										* commonBox.getWidth() / 2 - 1, 83
										+ shopRow * (commonBox.getHeight() - 1) - 1, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawRegion(commonBox, commonBox.getWidth() >> 1, 0,
								commonBox.getWidth() >> 1, commonBox.getHeight(),
								Sprite.TRANS_NONE, 40
										+ j * commonBox.getWidth() / 2, 83 + i
										* (commonBox.getHeight() - 1), Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			ImageUtil.drawFramedBox(g, shopImages[2], 40, 180, 160, 40);
			ImageUtil.drawFramedBox(g, shopImages[2], 40, 223, 160, 20);

			ItemPanel item = null;
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					// Each grid cell maps to list index i * 5 + j, moved down by shopScrollRow
					// rows of five.
					int itemIndex = i * 5 + j;
					if (GameScreen.shopScrollRow > 0) {
						itemIndex += GameScreen.shopScrollRow * 5;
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
								&& (itemIndex < GameScreen.bagItems.size())) {
							item = (ItemPanel) GameScreen.bagItems.elementAt(itemIndex);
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

			// item holds the last item drawn in the grid, so an empty tab skips the detail box and
			// the quantity box.
			if (item != null) {
				int idx = shopRow * 5 + shopCol + GameScreen.shopScrollRow * 5;

				Metrics detailItem = null;
				g.setClip(40, 182, 160, 37);
				if (shopTab == 0) {
					if ((idx >= 0) && (idx < GameScreen.shopItems.size())) {
						item = (ItemPanel) GameScreen.shopItems.elementAt(idx);
						detailItem = item;
						item.drawBuyText(g, 44, 183);
					}
				} else {
					if ((idx >= 0) && (idx < GameScreen.bagItems.size())) {
						item = (ItemPanel) GameScreen.bagItems.elementAt(idx);
						detailItem = item;
						item.drawSellText(g, 44, 183);
					}
				}

				g.setClip(0, 0, 240, 320);

				// The total is the unit price times tradeQuantity. Example: price 15 and amount 3
				// show 45.
				if (GameScreen.quantityBoxOpen) {
					drawFrame(g, 27 + 10, 67 + 8, 165, 105, -26368);
					g.setColor(16777215);
					if (shopTab == 0) {
						g.drawString(new StringBuffer().append("单价:")
								.append(detailItem.getBuyPrice()).toString(), 47, 83,
								Graphics.LEFT | Graphics.TOP);
						g.drawString(new StringBuffer().append("购买总金额:").append(
								GameScreen.tradeQuantity * detailItem.getBuyPrice()).toString(), 47, 83 + 8 + 10, Graphics.LEFT
								| Graphics.TOP);

						g.setColor(16711680);
						g.drawString(new StringBuffer().append("购买数量:<< ").append(
								GameScreen.tradeQuantity).append(" >>").toString(), 47, 83 + 8
								+ 28, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawString(new StringBuffer().append("单价:")
								.append(detailItem.getSellPrice()).toString(), 47, 83,
								Graphics.LEFT | Graphics.TOP);
						g.drawString(new StringBuffer().append("出售总金额:").append(
								GameScreen.tradeQuantity * detailItem.getSellPrice()).toString(), 47, 83 + 8 + 10,
								Graphics.LEFT | Graphics.TOP);

						g.setColor(16711680);
						g.drawString(new StringBuffer().append("出售数量:<< ").append(
								GameScreen.tradeQuantity).append(" >>").toString(), 47, 83 + 8
								+ 28, Graphics.LEFT | Graphics.TOP);
					}

					// The confirm option under tradeCursor is drawn in the highlight colour and
					// the rest in the normal colour.
					for (int optIndex = 0; optIndex < GameScreen.confirmOptions.length; optIndex++) {
						if (GameScreen.tradeCursor == optIndex) {
							g.setColor(65419);
						} else {
							g.setColor(1065106);
						}
						g.drawString(GameScreen.confirmOptions[optIndex],
								40 + 80 + 1, 137 + optIndex
										* 18, Graphics.HCENTER | Graphics.TOP);
					}
				}
			}

			g.drawImage(shopImages[3], 60, 233, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(shopImages[3], 180, 233, Graphics.VCENTER | Graphics.HCENTER);
			// Money is shown from heroMoney, which only drawStatsPanel sets; its value is
			// whatever the last HUD draw stored.
			ImageUtil.drawLongNumber(numImages[0], heroMoney, 120, 233,
					numImages[0].getWidth() / 10, 0, 2, 240, 320, g);


			ImageUtil.drawOutlinedText("按0键切换买/卖功能", g, 120, 248, Graphics.HCENTER | Graphics.TOP,
					999830, 16777215);
		}
	}

}
