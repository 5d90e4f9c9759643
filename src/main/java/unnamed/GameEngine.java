/*
 * Runs one game level. loadLevel reads five tile layers and the object records into a TileMap and
 * the objects list. Each render call moves every active sprite by its velocity, slides it back out
 * of solid tiles, applies gravity and checks overlaps, then draws the map and sprites through a
 * camera clamped to a 240 by 320 view. Rules and stats come from a LogicTable, and an EventSink
 * listener is told of contacts, attack overlaps and each sprite's step. The manager's state picks
 * the mode: 0 allows walking, 1 moves the camera along a beginPath path, values above 3 only apply
 * gravity, and 6 turns gravity off. Camera, viewport, trigger tables, strings and flash progress
 * are static and shared by all instances.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {

    /**
     * Last id handed out by addVariable; starting at -1 makes the first new variable get index 0,
     * and release sets it back to -1.
     */
    private int nextId = -1;
    
	public SpriteBank spriteBank  = null;
	public ScreenManager manager = null;

	/**
	 * SpriteSheets added by addLayerSheet in call order; getLayerSheets hands out this same
	 * Vector, not a copy.
	 */
	private Vector layerSheets = new Vector();
	private TileMap tileMap = null;
	/**
	 * The whole level entry read by loadLevel; the object records and the trigger block are both
	 * parsed out of it.
	 */
	private byte[] levelData;
    private static int objectCount;
    /**
     * Start offset of each object record in levelData; only needed while loadLevel reads records,
     * and set to null afterwards.
     */
    private static int[] objectOffsets;
    /**
     * Trigger tables filled by loadLevel with one slot per trigger: its id, its handler count, one
     * short parameter per handler and one data block per handler.
     */
    private static int triggerCount;
    private static short[] triggerIds;
    private static byte[] handlerCounts;
    private static short[][] triggerParams;
    private static byte[][][] triggerData;
	/**
	 * Top-left of the view in map pixels; in this class only clampCamera and the ScreenManager
	 * constructor set them, and render subtracts them to turn map positions into screen positions.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Visible rectangle as left, top, right, bottom; render tests sprite boxes against it to
	 * decide which sprites are active this frame.
	 */
	public static short[] viewport = new short[4];
	
	public Sprite player = null;
	/**
	 * Action indexes used by walk and by the landing code in moveSprite; walkAction and
	 * landingAction stay -1 until their setters run, standAction until resetStandAction.
	 */
	private int walkAction = -1;
	private int standAction = -1;
	private int landingAction = -1;

	/**
	 * All live sprites; loadLevel keeps them ordered by spriteGroup, and render draws them in this
	 * order, so later entries are painted over earlier ones.
	 */
	public Vector objects = null;
    /**
     * Sprites queued by queueSpritesOfType; checkCollisions tests each of them against every
     * active non-player sprite of a different type.
     */
    private Vector colliders = null;
	private EventSink listener = null;
	private static String[] strings;

	/**
	 * Target of the most recent notifyHit; render clears it at the start of each update.
	 */
	private Sprite lastTarget = null;

	/**
	 * Variable records keyed by name, each holding an index from nextId and a kind byte.
	 */
	private Hashtable variables = null;
	// the "S." store of global values that logic files read and write
	public ValueStore globals = null;

    /**
     * Name to text value pairs filled by loadDefaultStats; all values are stored as strings.
     */
    public static Hashtable defaultStats = new Hashtable();
	public LogicTable events = null;
	public InputHandler input = null;

	/**
	 * Kind of the last variable found by readVariable; -1 until a lookup succeeds.
	 */
	byte variableKind = -1;
	/**
	 * Pixel spacing between camera path points; with 10, a 100 pixel path gives 10 points, used
	 * one per render frame.
	 */
	private byte cameraPathStep = 10;

	/**
	 * Camera path progress: pathPoints holds x,y pairs from buildPath, pathIndex counts the pairs
	 * already used, and pathX and pathY hold the point the camera is aimed at.
	 */
	private int pathIndex = 0;
	private boolean pathActive = false;
	private int[] pathPoints = null;
	private int pathX;
	private int pathY;
	
	/**
	 * Manager state saved by beginPath; render puts it back when the path runs out.
	 */
	private byte savedState = -1;
    /**
     * Built by rebuildSpriteGroups, mapping spriteId as decimal text to a Vector of sprites;
     * findSpriteAt reads it, so it must be built first.
     */
    private Hashtable spriteGroups = null;
    /**
     * Index into each sprite's ranges that findSpriteAt compares; rebuildSpriteGroups resets it to
     * 0.
     */
    public int groupIndex = 0;

    /**
     * When set, render skips the sprite update and returns before drawing, and clampCamera leaves
     * the camera where it is.
     */
    public static boolean paused = false;
    /**
     * Spacing in pixels, along the longer axis, of the points moveSprite tests between a sprite's
     * settled spot and its new position.
     */
    private int moveStep = 2;
    
	/**
	 * Position in flashColors used by renderFlash; it advances one entry per call and stops on the
	 * last entry.
	 */
	private static int flashIndex = 0;
	private static int[][] flashColors = {
			{ 0x34, 0x09, 0x22 },
			{ 0x42, 0x08, 0x2A },
			{ 0xEB, 0x3B, 0x3B },
			{ 0xF2, 0x19, 0x19 },
			{ 0x00, 0x00, 0x00 },
			{ 0x34, 0x09, 0x22 },
			{ 0x42, 0x08, 0x2A },
			{ 0xEB, 0x3B, 0x3B },
			{ 0xF2, 0x19, 0x19 },
			{ 0x00, 0x00, 0x00 },
			{ 0x34, 0x09, 0x22 },
			{ 0x42, 0x08, 0x2A },
			{ 0xEB, 0x3B, 0x3B },
			{ 0xF2, 0x19, 0x19 },
			{ 0x00, 0x00, 0x00 } };
	/**
	 * Count of renderFlash calls that drew; resetState sets it back to 0.
	 */
	public static int flashCount = 0;

	/**
	 * Builds an engine with no ScreenManager, so manager stays null and spriteBank gets no owner;
	 * methods that read manager.state, such as render, walk and setState, throw a
	 * NullPointerException on this instance. The shared camera position is not reset here.
	 */
	public GameEngine() {
		this.tileMap = new TileMap();
		this.tileMap.setScene(this);
		this.objects = new Vector();
        this.colliders = new Vector();
		variables = new Hashtable();
		globals = new ValueStore();
		events = new LogicTable(this);
		spriteBank = new SpriteBank();
		input = new InputHandler();
	}

	/**
	 * Links both ways: the manager receives this engine through setEngine, and the sprite bank's
	 * owner is the manager. Also resets the shared camera position to 0,0.
	 */
	public GameEngine(ScreenManager manager) {
		this.tileMap = new TileMap();
		this.tileMap.setScene(this);
		this.objects = new Vector();
        this.colliders = new Vector();
		
		this.manager = manager;
		manager.setEngine(this);

		cameraX = 0;
		cameraY = 0;
		
		variables = new Hashtable();
		globals = new ValueStore();
		events = new LogicTable(this);
		
		spriteBank = new SpriteBank();
		spriteBank.owner = manager;
		
		input = new InputHandler();
	}

	/**
	 * Writes straight to the manager, so the new state takes effect on the next render or walk
	 * call.
	 */
	public final void setState(byte newState) {
		this.manager.state = newState;
	}

	public final int getState() {
		return this.manager.state;
	}

	/**
	 * Loads the logic first, then applies base stats to every sprite already in objects; sprites
	 * added later get nothing from this call, so load the level before calling it.
	 */
	public final void loadLogic(String eventName) {
		this.events.loadLogic(eventName);

		for (int idx = 0; idx < this.objects.size(); idx++) {
			Sprite current = (Sprite) this.objects.elementAt(idx);
			this.events.applyBaseStats(current);
		}
	}

	public final void loadAi(String eventName) {
		this.events.loadAi(eventName);
	}

	public final void triggerPair(Sprite source, Sprite target) {
		this.events.triggerPair(source, target);
	}

	public final void fireTriggers(Sprite source, Sprite target, int mode) {
		this.events.fireTriggers(source, target, mode);
	}

	public final void updateAi(Sprite source, Sprite target) {
		this.events.updateAi(source, target);
	}

	/**
	 * Registers a name only once: a repeated name keeps its first index and kind, and value is not
	 * stored either way. Example: adding a, b, a gives a index 0 and b index 1.
	 */
	public final void addVariable(String name, String value, byte type) {
		if (!this.variables.containsKey(name)) {
			this.nextId = this.nextId + 1;
			Variable newVar = new Variable(this);
			newVar.index = this.nextId;
			newVar.kind = type;

			this.variables.put(name, newVar);
		}
	}

    /**
     * Fills the shared defaultStats table; calling it again writes the same keys with the same
     * values.
     */
    public static void loadDefaultStats() {
        defaultStats.put("hp", "0");
        defaultStats.put("MaxHP", "300");
        defaultStats.put("mp", "0");
        defaultStats.put("MaxMP", "300");
        defaultStats.put("def", "0");
        defaultStats.put("MaxDef", "50");
        defaultStats.put("Dodge", "0");
        defaultStats.put("MaxDodge", "10");
        defaultStats.put("Crit", "0");
        defaultStats.put("MaxCrit", "10");
        defaultStats.put("atk", "0");
        defaultStats.put("Naxatk", "50");
    }
    
	/**
	 * Also stores the variable's type in variableKind as a side effect. Unknown names return -1 and
	 * leave variableKind unchanged.
	 */
	public final int readVariable(String name) {
		Variable var = (Variable) this.variables.get(name);

		if (var != null) {
			this.variableKind = var.kind;
			return var.index;
		}

		return -1;
	}

	/**
	 * Same lookup as readVariable but it leaves variableKind alone; unknown names give -1.
	 */
	public final byte readVariableType(String name) {
		Variable var = (Variable) this.variables.get(name);

		if (var != null) {
			return var.kind;
		}

		return -1;
	}

	/**
	 * Switches the canvas to state 1 for the camera path, saving the old state so render can
	 * restore it. The path steps by cameraPathStep, and it starts the camera at the player, not
	 * at source.
	 */
	public final void beginPath(Sprite source, Sprite target) {
		this.savedState = this.manager.state;
		this.manager.state = 1;

		// The path runs from source to target, not from the player, and render uses one point of
		// it per frame. If source and target share a position the path is empty, so the first
		// render frame ends it and the camera stays aimed at the player position stored below.
		this.pathPoints = buildPath(source.posX, source.posY, target.posX, target.posY, this.cameraPathStep);
		this.pathActive = true;
		this.pathIndex = 0;
		this.pathX = this.player.posX;
		this.pathY = this.player.posY;
	}

 	/**
 	 * Sprites whose spriteId is one of the fourteen listed types get hp, atk, def, exp and money
 	 * from columns 1 to 5 of their StatTable row, and key and value are ignored for them. Any
 	 * other matching sprite gets only key set to value. Example: type 51 reads row 1.
 	 */
 	public final void applyStatsByType(short targetType, String key, String value) {
		for (int idx = 0; idx < this.objects.size(); idx++) {
			Sprite current = (Sprite) this.objects.elementAt(idx);

			if (targetType == current.spriteId) {
				if (43 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[0][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[0][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[0][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[0][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[0][5]));
				} else if (51 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[1][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[1][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[1][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[1][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[1][5]));
				} else if (48 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[2][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[2][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[2][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[2][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[2][5]));
				} else if (41 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[3][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[3][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[3][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[3][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[3][5]));
				} else if (54 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[4][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[4][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[4][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[4][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[4][5]));
				} else if (45 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[5][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[5][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[5][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[5][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[5][5]));
				} else if (44 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[6][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[6][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[6][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[6][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[6][5]));
				} else if (39 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[7][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[7][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[7][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[7][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[7][5]));
				} else if (57 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[8][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[8][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[8][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[8][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[8][5]));
				} else if (42 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[9][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[9][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[9][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[9][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[9][5]));
				} else if (38 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[10][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[10][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[10][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[10][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[10][5]));
				} else if (70 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[11][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[11][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[11][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[11][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[11][5]));
				} else if (72 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[12][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[12][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[12][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[12][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[12][5]));
				} else if (40 == targetType) {
					current.setValue("hp", String.valueOf(StatTable.STAT_TABLE[13][1]));
					current.setValue("atk", String.valueOf(StatTable.STAT_TABLE[13][2]));
					current.setValue("def", String.valueOf(StatTable.STAT_TABLE[13][3]));
					current.setValue("exp", String.valueOf(StatTable.STAT_TABLE[13][4]));
					current.setValue("money", String.valueOf(StatTable.STAT_TABLE[13][5]));
				} else {
					current.setValue(key, value);
				}
			}
		}
	}

	public final void setListener(EventSink spriteListener) {
		this.listener = spriteListener;
	}

	/**
	 * Records lastTarget only when a listener is set; with no listener the hit is neither recorded
	 * nor reported.
	 */
	private void notifyHit(Sprite attacker, Sprite target) {
		if (this.listener != null) {
			this.lastTarget = target;
			this.listener.handleEvent(attacker, target);
		}
	}

	private void notifyAction(Sprite actor, Sprite subject, int mode) {
		if (this.listener != null) {
			this.listener.handleEvent(actor, subject, mode);
		}
	}

	/**
	 * render calls this once per active sprite in each update, after that sprite's collision and
	 * attack checks.
	 */
	private void notifyStep(Sprite sprite) {
		if (this.listener != null) {
			this.listener.handleEvent(sprite);
		}
	}

	public final void setWalkAction(int value) {
		this.walkAction = value;
	}

	/**
	 * Always sets standAction to 0 whatever value is passed.
	 */
	public final void resetStandAction(int value) {
		this.standAction = 0;
	}

	public final int getStandAction() {
		return this.standAction;
	}

	public final int getWalkAction() {
		return this.walkAction;
	}

	public final void setLandingAction(int value) {
		this.landingAction = value;
	}

    /**
     * The resource holds an unsigned 16-bit count followed by that many readUTF strings. On
     * failure the trace is printed, and strings is either unchanged, when the failure comes before
     * the array is made, or holds nulls after the entry that failed.
     */
    public static void loadStrings(String resourcePath) {
        try {
            DataInputStream stream = new DataInputStream(GameEngine.class.getResourceAsStream(resourcePath));
            int count = stream.readUnsignedShort();
            strings = new String[count];

            int i = 0;
            while (i < count) {
                strings[i] = stream.readUTF();
                i++;
            }

            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
	/**
	 * index must be below the count read by loadStrings; there is no bounds check here.
	 */
	public static String getString(int index) {
		return strings[index];
	}

	/**
	 * Makes the first sprite of that type, in objects order, the player; with no match the player
	 * stays as it was.
	 */
	public final void selectBySprite(int spriteId) {
		for (int index = 0; index < this.objects.size(); index++) {
			Sprite current = (Sprite) this.objects.elementAt(index);

			if (current.spriteId == spriteId) {
				this.player = current;
				return;
			}
		}
	}

	/**
	 * Accepts only a sprite already in objects; null or a sprite not in the list leaves the player
	 * unchanged.
	 */
	public final void setPlayer(Sprite sprite) {
		if (sprite != null && this.objects.contains(sprite)) {
			this.player = sprite;
		}
	}

    /**
     * Appends every matching sprite to colliders without checking for duplicates, so calling twice
     * for one type queues each sprite twice.
     */
    public final void queueSpritesOfType(int spriteId) {
        for (int i = 0; i < this.objects.size(); i++) {
            Sprite sprite = (Sprite) this.objects.elementAt(i);
            if (sprite.spriteId == spriteId) {
                this.colliders.addElement(sprite);
            }
        }

    }

    /**
     * Walks from the end so that removing an element does not shift entries still to be checked;
     * every queued copy of the type is removed.
     */
    public final void removeQueuedOfType(int spriteId) {
        int i = this.colliders.size() - 1;
        while (i >= 0) {
            Sprite sprite = (Sprite) this.colliders.elementAt(i);
            if (sprite.spriteId == spriteId) {
                this.colliders.removeElementAt(i);
            }
            i = i - 1;
        }
    }

	/**
	 * Empties and drops the per-level data, so methods that use these fields throw afterwards.
	 * Static tables such as the trigger arrays, strings and camera values are left as they are.
	 */
	public final void release() {
		this.layerSheets.removeAllElements();
		this.layerSheets = null;

		this.objects.removeAllElements();
		this.objects = null;
        this.colliders.removeAllElements();
        this.colliders = null;

		this.tileMap.clearTileData();
		this.tileMap = null;

		this.variables.clear();
		this.variables = null;

		this.events.release();
		this.events = null;

		this.nextId = -1;
		this.spriteBank.clearSprites();
		this.spriteBank = null;
	}

	public final void loadSpriteBank(String path) {
		this.spriteBank.load(path);
	}

	public final void loadSprite(int spriteId, String path) {
		this.spriteBank.loadSprite(spriteId, path);
	}

	/**
	 * Does nothing once spriteBank is null, as after release. The sheet is loaded, its images are
	 * built at 0,0, and release is called on it before it is stored.
	 */
	public final void addLayerSheet(String path, int offsetX, int offsetY) {
		if (this.spriteBank != null) {
			SpriteSheet sheet = new SpriteSheet(this.spriteBank);
			sheet.loadResource(path);
			sheet.buildImages(0, 0);
			sheet.release();

			this.layerSheets.addElement(sheet);
		}
	}

	public final void loadBackground(String path) {
		this.tileMap.loadBackground(path);
	}

	public final Vector getLayerSheets() {
		return this.layerSheets;
	}

	/**
	 * Sets falls on every sprite of the given type, not just one; applyGravity moves only sprites
	 * with falls set.
	 */
	public final void setFalls(int spriteId, boolean falls) {
		for (int index = 0; index < this.objects.size(); index++) {
			Sprite current = (Sprite) this.objects.elementAt(index);

			if (current.spriteId == spriteId) {
				current.falls = falls;
			}
		}
	}

	/**
	 * Puts the target 120 pixels from the left and 219 from the top of the view, clamps to the
	 * size of layer 0 and rebuilds viewport. Outside state 1 the arguments are ignored and the
	 * player is the target. Example: a 50-column map is 800 pixels wide, so the right limit is
	 * 560; player x 500 gives 380, and player x 700 gives 580, which is clamped to 560.
	 */
	private void clampCamera(int pathTargetX, int pathTargetY) {
        if (paused) {
            return;
        }
		int targetX;
		int targetY;
		if (this.manager.state != 1) {
			targetX = this.player.posX;
			targetY = this.player.posY;
		} else {
			targetX = pathTargetX;
			targetY = pathTargetY;
		}

		targetX -= 120;
		if (targetX <= 0) {
			targetX = 0;
		}

		// layerWidths[0] already holds columnCounts[0] << 4, so this compares against and clamps
		// to the pixel width of layer 0. A map narrower than 240 makes the result negative.
		if (targetX >= this.tileMap.layerWidths[0] - 240) {
			targetX = (this.tileMap.columnCounts[0] << 4) - 240;
		}

		// Same clamp for y: the lower limit is the pixel height of layer 0 minus the 320 pixel
		// view height.
		targetY -= 219;
		if (targetY <= 0) {
			targetY = 0;
		}

		if (targetY >= this.tileMap.layerHeights[0] - 320) {
			targetY = (this.tileMap.rowCounts[0] << 4) - 320;
		}

		cameraX = targetX;
		cameraY = targetY;

		// viewport uses the same 240 by 320 size as the clamp, cast to short.
		viewport[0] = (short) cameraX;
		viewport[1] = (short) cameraY;
		viewport[2] = (short) (cameraX + 240);
		viewport[3] = (short) (cameraY + 320);
	}

	/**
	 * Reads entry 0 of tileFile into five tile layers and entry levelIndex of levelFile into
	 * sprites and trigger tables. Any exception is printed and the rest of the load is skipped,
	 * leaving whatever was parsed so far in place.
	 */
	public final void loadLevel(String tileFile, String levelFile, int levelIndex) {
		try {
			int fileOffset = 0;

			DataInputStream tileStream = DataUtil.openIndexed(tileFile, 0);
			byte[] mapBuffer = new byte[DataUtil.entrySize(0)];
			tileStream.readFully(mapBuffer, 0, mapBuffer.length);
			tileStream.close();
			System.gc();
			// The first byte of the tile entry is skipped; the layer data starts at offset 1.
			fileOffset = fileOffset + 1;

			this.tileMap.tileData = new byte[5][];
			this.tileMap.columnCounts = new int[5];
			this.tileMap.rowCounts = new int[5];
			this.tileMap.layerWidths = new int[5];
			this.tileMap.layerHeights = new int[5];

			// Five tile layers, each with column and row counts followed by its tiles
			for (int layer = 0; layer < 5; layer++) {
				this.tileMap.columnCounts[layer] = DataUtil.shortAt(mapBuffer, fileOffset);
				fileOffset = fileOffset + 2;

				this.tileMap.rowCounts[layer] = DataUtil.shortAt(mapBuffer, fileOffset);
				fileOffset = fileOffset + 2;

				this.tileMap.layerWidths[layer] = this.tileMap.columnCounts[layer] << 4;
				this.tileMap.layerHeights[layer] = this.tileMap.rowCounts[layer] << 4;

				// Two more bytes follow the counts and are skipped before the tiles. Example: a 20
				// by 15 layer takes 6 header bytes and 300 tile bytes, so the next layer starts
				// 306 bytes later.
				fileOffset = fileOffset + 2;
				this.tileMap.tileData[layer] = new byte[this.tileMap.columnCounts[layer]
						* this.tileMap.rowCounts[layer]];
				DataUtil.copyBytes(mapBuffer, fileOffset, this.tileMap.tileData[layer]);
				fileOffset = fileOffset + this.tileMap.tileData[layer].length;
			}

			System.gc();

			DataInputStream levelStream = DataUtil.openIndexed(levelFile, levelIndex);
			int totalSize = DataUtil.entrySize(levelIndex);
			this.levelData = new byte[totalSize];
			levelStream.readFully(this.levelData, 0, this.levelData.length);
			levelStream.close();
			System.gc();

			// The level entry starts with a 2-byte object count, and the records follow from
			// offset 2.
			objectOffsets = new int[objectCount = DataUtil.bytesToInt(this.levelData, 0, 2)];
			int recordOffset = 2;
			int objectIndex = 0;

			while (objectIndex < objectCount) {
				int value;

				Sprite sprite = new Sprite(this);
				objectOffsets[objectIndex] = recordOffset;
                // zOrder comes from the same four bytes at record offset 4 that are read below as
                // flags; render tests its 0x10 bit to keep an interactive sprite active wherever
                // it is.
                sprite.zOrder = DataUtil.bytesToInt(this.levelData, recordOffset + 4, 4);
				// The home box read into homeBox is left, top, right, bottom, taken from offsets
				// 14, 16, 18 and 20 of the record.
				sprite.homeBox[0] = (short) DataUtil.bytesToInt(this.levelData, recordOffset + 10 + 3 + 1, 2);
				sprite.homeBox[1] = (short) DataUtil.bytesToInt(this.levelData, recordOffset + 12 + 3 + 1, 2);
				sprite.homeBox[2] = (short) DataUtil.bytesToInt(this.levelData, recordOffset + 14 + 3 + 1, 2);
				sprite.homeBox[3] = (short) DataUtil.bytesToInt(this.levelData, recordOffset + 16 + 3 + 1, 2);

				// Each record starts with a 2-byte length, and the record spans that length plus 6
				// bytes. Example: length 20 at offset 2 puts the next record at offset 28.
				value = DataUtil.bytesToInt(this.levelData, recordOffset, 2);
				recordOffset = recordOffset + (6 + value);

				int fieldOffset = objectOffsets[objectIndex];
				fieldOffset = fieldOffset + 2;
				byte spriteId = this.levelData[fieldOffset];
				fieldOffset = fieldOffset + 1;
				sprite.spriteId = spriteId;
				sprite.loadType();
				byte action = this.levelData[fieldOffset];
				fieldOffset = fieldOffset + 1;

				int flags = DataUtil.bytesToInt(this.levelData, fieldOffset, 4);
				fieldOffset = fieldOffset + 4;
				sprite.setMirrored((flags & 0x1) != 0);
				sprite.flipped = (flags & 0x2) != 0;
				sprite.spriteGroup = this.levelData[fieldOffset];
				fieldOffset = fieldOffset + 1;

				// The byte holds twice the number of range entries, so 6 means three 2-byte
				// entries.
				int rangeCount = this.levelData[fieldOffset] >> 1;
				fieldOffset = fieldOffset + 1;
				sprite.ranges = new short[rangeCount];

				sprite.posX = DataUtil.bytesToInt(this.levelData, fieldOffset, 2);
				// Settled position (settledX, settledY) and anchor (spawnX, spawnY) both start at the
				// spawn point. moveSprite and the beam drawing depend on that.
				value = sprite.posX;
				sprite.spawnX = value;
				sprite.settledX = value;
				fieldOffset = fieldOffset + 2;

				sprite.posY = DataUtil.bytesToInt(this.levelData, fieldOffset, 2);
				value = sprite.posY;
				sprite.spawnY = value;
				sprite.settledY = value;
				fieldOffset = fieldOffset + 2;

				// These 8 bytes are the home box already read above from record offsets 14 to 21;
				// the range entries start at offset 22.
				fieldOffset = fieldOffset + 8;

				if (rangeCount > 0) {
					int rangeIndex = 0;
					while (rangeIndex < rangeCount) {
						sprite.ranges[rangeIndex] = (short) DataUtil.bytesToInt(this.levelData,
								fieldOffset, 2);
						fieldOffset = fieldOffset + 2;
						rangeIndex = rangeIndex + 1;
					}
				}

				// The sprite is registered with Rules before it is inserted into objects.
				sprite.setAction(action);
				sprite.hitStreak = 0;
				sprite.holdCount = 0;
				Rules.registerSprite(sprite);

				// Keep objects ordered by group
				boolean newSlot = true;
				int insertIdx = 0;
				while (insertIdx < this.objects.size()) {
					Sprite other = (Sprite) this.objects.elementAt(insertIdx);
					// A new sprite goes in before the first sprite whose group is equal or higher,
					// so within a group later records come first. Example: groups 1, 2, 2 plus a
					// new 2 give 1, new 2, 2, 2.
					if (other.spriteGroup >= sprite.spriteGroup) {
						this.objects.insertElementAt(sprite, insertIdx);
						newSlot = false;
						break;
					}
					insertIdx = insertIdx + 1;
				}

				if (newSlot) {
					this.objects.addElement(sprite);
				}

				objectIndex = objectIndex + 1;
			}

			objectOffsets = null;

			// The trigger block starts right after the last object record: a count byte, then for
			// each trigger a 2-byte id and a handler count byte, then for each handler a 2-byte
			// parameter, a length byte and the data bytes.
			int triggerOffset = recordOffset;
			triggerCount = DataUtil.byteAt(this.levelData, triggerOffset);
			if (triggerCount != 0) {
				int triggerCursor = triggerOffset + 1;
				int triggerIndex;
				triggerIds = new short[triggerCount];
				handlerCounts = new byte[triggerCount];
				triggerParams = new short[triggerCount][];
				triggerData = new byte[triggerCount][][];

				triggerIndex = 0;
				while (triggerIndex < triggerCount) {
					int handlerIndex;

					triggerIds[triggerIndex] = DataUtil.shortAt(this.levelData, triggerCursor);
					triggerCursor = triggerCursor + 2;
					int handlerCount = DataUtil.byteAt(this.levelData, triggerCursor);
					triggerCursor = triggerCursor + 1;
					handlerCounts[triggerIndex] = (byte) handlerCount;
					triggerParams[triggerIndex] = new short[handlerCount];
					triggerData[triggerIndex] = new byte[handlerCount][];

					handlerIndex = 0;
					while (handlerIndex < handlerCount) {
						triggerParams[triggerIndex][handlerIndex] = DataUtil.shortAt(this.levelData,
								triggerCursor);
						triggerCursor = triggerCursor + 2;
						int dataLength = DataUtil.byteAt(this.levelData, triggerCursor);
						triggerCursor = triggerCursor + 1;
						// The data block is the length byte times 8; a length of 3 makes a 24-byte
						// block.
						triggerData[triggerIndex][handlerIndex] = new byte[dataLength << 3];
						DataUtil.copyBytes(this.levelData, triggerCursor, triggerData[triggerIndex][handlerIndex]);
						triggerCursor = triggerCursor + triggerData[triggerIndex][handlerIndex].length;
						handlerIndex = handlerIndex + 1;
					}

					triggerIndex = triggerIndex + 1;
				}
			}
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
	}

	/**
	 * Appends at the end whatever its spriteGroup, so the sprite is drawn after those already
	 * listed; null and sprites already present are ignored.
	 */
	public final void addObject(Sprite sprite) {
		if (sprite == null) {
			return;
		}

		if (!this.objects.contains(sprite)) {
			this.objects.addElement(sprite);
		}
	}

	public final void removeObject(Sprite sprite) {
		if (this.objects.contains(sprite)) {
			this.objects.removeElement(sprite);
		}
	}

	/**
	 * Groups sprites by spriteId in objects order and resets groupIndex to 0.
	 */
	public final void rebuildSpriteGroups(int groupIndex) {
        this.groupIndex = 0;
        spriteGroups = new Hashtable();
        for (int idx = 0; idx < objects.size(); idx++) {
            Sprite current = (Sprite) objects.elementAt(idx);
            int targetGroup = 0;
        	
            // targetGroup is 0 here, so the whole scan stops at the first sprite whose ranges
            // array is empty, and the sprites after it are left out of spriteGroups.
            if (targetGroup >= current.ranges.length) {
                break;
            }
        	
            if (spriteGroups.containsKey(String.valueOf(current.spriteId))) {
                Vector group = (Vector) spriteGroups.get(String.valueOf(current.spriteId));
                group.addElement(current);
            } else {
                Vector group = new Vector();

                group.addElement(current);
                spriteGroups.put(String.valueOf(current.spriteId), group);
            }
        }
	}

	/**
	 * Needs spriteGroups from rebuildSpriteGroups. With a group for the type it returns the first
	 * sprite whose ranges entry at groupIndex equals targetRange, or the first sprite when
	 * targetRange is -1, and the group's last sprite when none match. Without a group it returns
	 * the first sprite of that type in objects, or else the last sprite scanned, or null if
	 * objects is empty.
	 */
	public final Sprite findSpriteAt(int spriteId, int targetRange) {
		Sprite sprite = null;
		Vector group = (Vector) spriteGroups.get(String.valueOf(spriteId));

		if (group != null) {
			for (int i = 0; i < group.size(); i++) {
				sprite = (Sprite) group.elementAt(i);
				if (targetRange == -1 || sprite.ranges[groupIndex] == targetRange) {
					return sprite;
				}
			}

			return sprite;
		}

		int index = 0;
		while (index < objects.size()) {
			sprite = (Sprite) objects.elementAt(index);
			if (sprite == null) {
				index++;
				continue;
			}
			if (sprite.spriteId == spriteId) {
				return sprite;
			}
			index++;
		}
		return sprite;
	}

	public final void walk(int key) {
		boolean turned = false;

		// Walking happens only in state 0 with a living, unpaused player that has none of the
		// listed blocking states; the hp value must be integer text, or parseInt throws.
		if (this.manager.state != 0
				|| this.player == null
				|| Integer.parseInt(this.player.getValueText("hp")) <= 0
				|| this.player.paused
				|| this.player.hasState(0x10000000) || this.player.hasState(8192)
				|| this.player.hasState(32768) || this.player.hasState(65536)
				|| this.player.hasState(131072)) {
			return;
		}

		// Up and 2 walk left, Down and 8 walk right. In states 32, 64 or 128 the player is only
		// nudged 8 pixels and facing is set directly, with no walk action.
		if (key == GameCanvas.UP || key == GameCanvas.KEY_2) {
			if (this.player.hasState(32) || this.player.hasState(64)
					|| this.player.hasState(128)) {
				if (!this.player.mirrored) {
					// Sets the field directly, not through setMirrored as the normal walk path
					// below does.
					this.player.mirrored = true;
				}
				this.player.posX -= 8;
				moveSprite(this.player);
				return;
			}

			if (!this.player.mirrored) {
				this.player.setMirrored(true);
				turned = true;
			}

			moveSprite(this.player);
			// Starts the walk action when the player is standing, has just turned, or has finished
			// the walk action. Holding the key therefore restarts it only after each animation
			// ends.
			if (this.player.actionIndex == this.standAction
					|| (!turned && this.player.finished && this.player.actionIndex == this.walkAction)
					|| turned) {
				this.player.setAction(this.walkAction);
				this.player.markDirty();
				spawnWalkEffect();
			}

			// The state is added on every accepted key press, even when the walk action is not
			// restarted.
			this.player.addState(525312);
			return;
		}

		if (key == GameCanvas.DOWN || key == GameCanvas.KEY_8) {
			if (this.player.hasState(32) || this.player.hasState(64)
					|| this.player.hasState(128)) {
				this.player.posX += 8;
				if (this.player.mirrored) {
					this.player.mirrored = false;
				}
				moveSprite(this.player);
				return;
			}

			if (this.player.mirrored) {
				this.player.setMirrored(false);
				turned = true;
			}

			moveSprite(this.player);
			if (this.player.actionIndex == this.standAction
					|| (!turned && this.player.finished && this.player.actionIndex == this.walkAction)
					|| turned) {
				this.player.setAction(this.walkAction);
				this.player.markDirty();
				spawnWalkEffect();
			}

			this.player.addState(526336);
		}
	}

	/**
	 * Only type 0 spawns the walk effect. It is placed at the front edge of the player's bounds:
	 * the left edge, or the right edge when mirrored, at the bottom.
	 */
	private void spawnWalkEffect() {
		if (this.player.spriteId != 0) {
			return;
		}

		short[] bodyBox = this.player.getBodyBox();
		short x = bodyBox[0];
		short y = bodyBox[3];

		if (this.player.mirrored) {
			x = bodyBox[2];
		}

		if (this != null) {
			if (this.spriteBank == null) {
				return;
			}

			Sprite effect = new Sprite(this, 101, 2, x, y);
			if (this.player.mirrored) {
				effect.setMirrored(true);
			}

			addObject(effect);
			// Turns falling off for every type 101 sprite, so gravity does not move the effect.
			setFalls(101, false);
			effect.playSequence(new int[] { 2 }, -1);
		}
	}

	/**
	 * Applies gravity of 15 pixels per update. previousY keeps the y value from before the move, so a
	 * change in y after moveSprite means the sprite fell and gets state 256 once.
	 */
	private void applyGravity(Sprite sprite) {
		// State 6 suspends gravity for every sprite.
		if (manager.state == 6) {
			return;
		}

		if (sprite.falls) {
			sprite.previousY = sprite.posY;
			sprite.posY = sprite.posY + 15;
			moveSprite(sprite);

			if (sprite.previousY != sprite.posY && !sprite.hasState(256)) {
				sprite.addState(256);

				// A type 0 sprite that starts falling in action 0 or 1 switches to action 6 and
				// gets state 64, which the landing code in moveSprite clears later and marks with
				// an effect.
				if (sprite.spriteId == 0 && (sprite.actionIndex == 0 || sprite.actionIndex == 1)) {
					sprite.setAction(6);
					sprite.addState(64);
					sprite.hidden = true;
				}
			}
		}
	}

	/**
	 * Moves a sprite from its last settled spot (settledX, settledY) towards its new posX and posY in
	 * steps of moveStep. A blocked step rolls the sprite back one step, and the settled spot is
	 * saved back into settledX and settledY for the next call.
	 */
	public final void moveSprite(Sprite sprite) {
		// Sprites with state 0x20000000 are left untouched, including their settled spot.
		if (sprite == null || sprite.hasState(0x20000000)) {
			return;
		}

		int originX = sprite.settledX;
		int originY = sprite.settledY;

		// Walk back from the target towards the previous position until a free spot is found
		int[] pathPoints = buildPath(sprite.settledX, sprite.settledY, sprite.posX, sprite.posY, moveStep);
		// With no movement the path is empty, the loop is skipped and the current position becomes
		// the settled spot. Example: settled x 0, target x 6, step 2 gives points 2, 4 and 6; if 6
		// and 4 are blocked and 2 is free, the sprite ends at 2. If every point is blocked it ends
		// at the origin, which is not tested.
		int stepIndex = pathPoints.length;
		boolean pushedBack = false;

		while (stepIndex > 0) {
			sprite.posX = pathPoints[stepIndex - 2];
			sprite.posY = pathPoints[stepIndex - 1];

			// Enemy blocking marks the sprite stuck, and render then stops applying its x
			// velocity; tile blocking does not set stuck. A free point clears locked.
			boolean enemyInWay = blocksMovement(sprite);
			if (!enemyInWay && !hasSolidTile(sprite)) {
				sprite.locked = false;
				break;
			}

			if (enemyInWay) {
				sprite.stuck = true;
			}

			pushedBack = true;
			if (stepIndex - 2 - 2 <= 0) {
				sprite.posX = originX;
				sprite.posY = originY;
			} else {
				sprite.posX = pathPoints[stepIndex - 2 - 2];
				sprite.posY = pathPoints[stepIndex - 1 - 2];
			}

			stepIndex = stepIndex - 2;
		}

		sprite.settledX = sprite.posX;
		sprite.settledY = sprite.posY;

		// pushedBack means a step was blocked, so the sprite was pushed back onto something.
		// The branches below handle landing and the effects that go with it.
		if (pushedBack) {
			// The else branch is the player, as a type 0 sprite, landing with a solid tile right
			// below its body; other pushed-back sprites only get the enemy and boss landing
			// sequences.
			if (sprite != this.player || sprite.spriteId != 0
					|| !hasTileBelow(sprite, 0)) {
				if ((Rules.isEnemy(sprite) || Rules.isBoss(sprite)) && hasTileBelow(sprite, 0)) {
					if (sprite.hasState(262144)) {
						sprite.playSequence(new int[] { 8, 9 }, 11);
						sprite.removeState(262144);
						sprite.stuck = false;
					}

					if (sprite.hasState(1048576) && !sprite.hasState(2097152)) {
						sprite.playSequence(new int[] { 8 }, 10);
						sprite.addState(2097152);
					}
				}
			} else {
				sprite.hidden = true;

				if (this.manager.state == 0 && this.spriteBank != null) {
					if (sprite.hasState(64) || sprite.hasState(128)
							|| sprite.previousY != sprite.posY) {
						if (sprite.hasState(8192)) {
							sprite.playSequence(new int[] { 31 }, 0);
						} else if (!this.player.hasState(2097152)) {
							sprite.playSequence(new int[] { this.landingAction }, this.standAction);
						}

						sprite.removeState(32768);
						sprite.removeState(65536);
						// Landing ends a jump (state 32): its sequence is replaced before action 6 comes.
						sprite.removeState(32);
					}

					// effectSpawned keeps a sprite with both states 64 and 128 from spawning two
					// landing effects.
					boolean effectSpawned = false;
					if (sprite.hasState(64)) {
						sprite.removeState(64);
						effectSpawned = true;
						Sprite effect = new Sprite(this, 101, 3, sprite.posX, sprite.posY);
						this.addObject(effect);
						this.setFalls(101, false);
						effect.playSequence(new int[] { 3 }, -1);
					}

					if (sprite.hasState(128)) {
						sprite.removeState(128);
						if (!effectSpawned) {
							Sprite effect = new Sprite(this, 101, 3, sprite.posX, sprite.posY);
							this.addObject(effect);
							this.setFalls(101, false);
							effect.playSequence(new int[] { 3 }, -1);
						}
					}

					// Landing clears both BattleAi locks and the falling state 256, so the next
					// fall can set it again in applyGravity.
					BattleAi.slashLocked = false;
					BattleAi.whirlwindLocked = false;
					sprite.removeState(256);
				}

				sprite.dead = false;
			}

			// locked stays true until a later move finds a free point.
			sprite.locked = true;
			if (sprite == this.player && sprite.spriteId == 0) {
				sprite.removeState(131072);
			}
		}
	}

	/**
	 * Clears parent, then tests the player against this sprite, and each queued collider of
	 * another type against it. A sprite with colorMode 4 or 5 uses its homeBox as an area that is
	 * hit when the other sprite's position lies inside it; other sprites use body box overlap. A
	 * player hit makes the player this sprite's parent, and a collider hit makes this sprite the
	 * collider's parent.
	 */
	private void checkCollisions(Sprite sprite) {
		sprite.parent = null;
		if (sprite.paused) {
			return;
		}

		if (this.player != sprite) {
			short[] playerBox = this.player.getBodyBox();
			short[] spriteBox;
			if (sprite.colorMode != 4 && sprite.colorMode != 5) {
				spriteBox = sprite.getBodyBox();
			} else {
				spriteBox = sprite.homeBox;
			}

			if (sprite.colorMode != 4 && sprite.colorMode != 5) {
				if (DataUtil.rectsOverlap(playerBox, spriteBox)) {
					notifyHit(this.player, sprite);
					sprite.parent = this.player;
				}
			} else if (DataUtil.pointInRect((short) this.player.posX, (short) this.player.posY, spriteBox)) {
				notifyHit(this.player, sprite);
				sprite.parent = this.player;
			}
		}

		if (this.player != sprite) {
            for (int i = 0; i < colliders.size(); i++) {
                Sprite other = (Sprite) colliders.elementAt(i);
                if (other.spriteId != sprite.spriteId) {
                    short[] otherBox;
                    short[] spriteBox;
                    if (other.colorMode != 4 && other.colorMode != 5) {
                        otherBox = other.getBodyBox();
                    } else {
                        otherBox = other.homeBox;
                    }

                    if (sprite.colorMode != 4 && sprite.colorMode != 5) {
                        spriteBox = sprite.getBodyBox();
                    } else {
                        spriteBox = sprite.homeBox;
                    }

                    if (sprite.colorMode != 4 && sprite.colorMode != 5) {
                        if (DataUtil.rectsOverlap(otherBox, spriteBox)) {
                            notifyHit(other, sprite);
                            other.parent = sprite;
                        }
                    } else if (DataUtil.pointInRect((short) other.posX, (short) other.posY, spriteBox)) {
                        notifyHit(other, sprite);
                        other.parent = sprite;
                    }
                }
            }
		}
	}

	/**
	 * Layer 4 is the collision layer; the top bit of each byte is dropped, so values 0 to 127 come
	 * back, and 10 is what hasSolidTile and hasTileBelow treat as solid.
	 */
	private int getTileAt(int tileX, int tileY) {
		int index;
		if (this.tileMap == null) {
			index = -1;
		} else if (tileX >= 0 && tileX < this.tileMap.columnCounts[4]) {
			if (tileY >= 0 && tileY < this.tileMap.rowCounts[4]) {
				index = tileY * this.tileMap.columnCounts[4] + tileX;
			} else {
				index = -1;
			}
		} else {
			index = -1;
		}

		// Outside the map counts as tile type 10
		if (index < 0) {
			return 10;
		}

		int rawTile = this.tileMap.tileData[4][index] & 0xFF;
		return rawTile & 0x7F;
	}

	/**
	 * Returns x,y pairs spaced stepSize apart along the longer axis and ending exactly on the end
	 * point, with the other axis interpolated by integer division; direction and the signed
	 * divisor cancel, so any direction works. Example: (0,0) to (10,4) with step 2 gives (2,0),
	 * (4,1), (6,2), (8,3), (10,4). Equal start and end give an empty array, and when the axes tie
	 * y is taken as the longer one.
	 */
	private static int[] buildPath(int startX, int startY, int endX, int endY, int stepSize) {
		int deltaX = endX - startX > 0 ? endX - startX : startX - endX;
		int deltaY = endY - startY > 0 ? endY - startY : startY - endY;
		int maxLen = deltaX > deltaY ? deltaX : deltaY;
		// The point count is maxLen divided by stepSize, rounded up: 10 with step 3 gives 4
		// points, at 3, 6, 9 and 10.
		int[] path = new int[(maxLen % stepSize > 0 ? maxLen / stepSize + 1 : maxLen / stepSize) << 1];
		int index = -1;
		int direction = deltaX > deltaY
				? (endX - startX > 0 ? 1 : -1)
				: (endY - startY > 0 ? 1 : -1);

		for (int progress = stepSize; progress < maxLen; progress = progress + stepSize) {
			index = index + 1;
			if (deltaX > deltaY) {
				path[index * 2] = startX + progress * direction;
				path[index * 2 + 1] = startY + (endY - startY) * progress * direction / (endX - startX);
			} else {
				path[index * 2] = startX + (endX - startX) * progress * direction / (endY - startY);
				path[index * 2 + 1] = startY + progress * direction;
			}
		}

		if (path.length > 0) {
			index = index + 1;
			path[index * 2] = endX;
			path[index * 2 + 1] = endY;
		}

		return path;
	}

	/**
	 * Checks every 16-pixel tile cell the body box touches, and one tile of type 10 is enough.
	 * Example: box x 20 to 40 covers columns 1 and 2. Errors are printed and treated as no solid
	 * tile.
	 */
	private boolean hasSolidTile(Sprite sprite) {
		try {
			short[] bounds = sprite.getBodyBox();
			int left = bounds[0] / 16;
			int right = bounds[2] / 16;
			int top = bounds[1] / 16;
			int bottom = bounds[3] / 16;
			int x = left;

			while (x <= right) {
				for (int y = top; y <= bottom; y++) {
					int tile = getTileAt(x, y);
					if (tile == 10) {
						return true;
					}
				}
				x++;
			}

			return false;
		} catch (Exception err) {
			err.printStackTrace();
			return false;
		}
	}

	/**
	 * Checks the tile row just under the body box's bottom edge, across its width. Example: bottom
	 * y 47 is in row 2, so row 3 is checked.
	 */
	private boolean hasTileBelow(Sprite sprite, int offset) {
		short[] bounds = sprite.getBodyBox();
		int left = bounds[0] / 16;
		int right = bounds[2] / 16;
		int bottom = bounds[3] / 16;
		int x = left;

		while (x <= right) {
			int tile = getTileAt(x, bottom + 1);
			if (tile == 10) {
				return true;
			}
			x++;
		}

		return false;
	}

	/**
	 * An enemy blocks movement only while it is alive and its bounds are not fully inside its own
	 * home box (homeBox) along x. Rules.leashDisabled turns blocking off completely.
	 */
	private static boolean blocksMovement(Sprite sprite) {
		if (Rules.leashDisabled) {
			return false;
		}

		if (!Rules.isEnemy(sprite)) {
			return false;
		}

		if (Integer.parseInt(sprite.getValueText("hp")) <= 0) {
			return false;
		}

		try {
			short[] boundsSelf = sprite.getBodyBox();
			if (DataUtil.rectInsideX(boundsSelf, sprite.homeBox)) {
				return false;
			}

			return true;
		} catch (Exception err) {
			err.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs one frame: updates sprites according to the manager state, moves the camera, then draws
	 * the map, the sprites and the beam lines. Both update loops run from the end of objects, so
	 * removeElementAt does not skip any sprite.
	 */
	public final void render(Graphics graphics) {
		int index;
		Sprite sprite;

		if (this.manager.state > 3) {
			this.lastTarget = null;

			index = this.objects.size() - 1;
			while (index >= 0) {
				sprite = (Sprite) this.objects.elementAt(index);
				// A non-player sprite that is paused and has finished both its action and its
				// animation is removed from objects here.
				if (sprite != this.player && sprite.paused && sprite.finished && sprite.animDone) {
					this.objects.removeElementAt(index);
				} else {
					// A non-player sprite is active only when it is interactive and either its
					// home box or body box meets the viewport, or its zOrder has bit 0x10 set; the
					// player is updated either way.
					if (sprite != this.player) {
						sprite.setActive(false);
						if (DataUtil.rectsOverlap(viewport, sprite.homeBox)) {
							if (sprite.isInteractive()) {
								sprite.setActive(true);
							}
						} else if (DataUtil.rectsOverlap(viewport, sprite.bodyBox)) {
							if (sprite.isInteractive()) {
								sprite.setActive(true);
							}
						}

						if ((sprite.zOrder & 0x10) != 0 && sprite.isInteractive()) {
							sprite.setActive(true);
						}
					}

					if (sprite.isActive() || sprite == this.player) {
						this.applyGravity(sprite);
					}
				}
				index--;
			}

			if (this.lastTarget != null) {
				notifyStep(this.lastTarget);
				checkCollisions(this.lastTarget);
			}
		} else {
			if (!paused) {
				this.lastTarget = null;

				index = this.objects.size() - 1;
				while (index >= 0) {
					sprite = (Sprite) this.objects.elementAt(index);
					if (sprite != this.player && sprite.paused && sprite.finished && sprite.animDone) {
						this.objects.removeElementAt(index);
					} else {
						if (sprite != this.player) {
							sprite.setActive(false);
							if (DataUtil.rectsOverlap(viewport, sprite.homeBox)) {
								if (sprite.isInteractive()) {
									sprite.setActive(true);
								}
							} else if (DataUtil.rectsOverlap(viewport, sprite.bodyBox)) {
								if (sprite.isInteractive()) {
									sprite.setActive(true);
								}
							}

							if ((sprite.zOrder & 0x10) != 0 && sprite.isInteractive()) {
								sprite.setActive(true);
							}
						}

						if (sprite.isActive() || sprite == this.player) {
							sprite.stepEffect();

							// Enemies that are not type 0 hold still while the player is in action
							// 27, 28 or 29, though gravity and collision checks still run for
							// them.
							boolean skipStep = sprite.spriteId != 0 && Rules.isEnemy(sprite)
									&& (sprite.owner.player.actionIndex == 28
									|| sprite.owner.player.actionIndex == 27
									|| sprite.owner.player.actionIndex == 29);

							if (!skipStep) {
								if (!sprite.stuck) {
									// Applies velocity, then acceleration. Example: velocityY 2 with
									// accelY 1 moves y by 2, 3, 4 over successive frames.
									// stuck sprites keep their x.
									sprite.posX = sprite.posX + sprite.velocityX;
									sprite.velocityX = sprite.velocityX + sprite.accelX;
								}

								sprite.posY = sprite.posY + sprite.velocityY;
								sprite.velocityY = sprite.velocityY + sprite.accelY;

								// Movement goes through the owner engine's moveSprite, which may
								// pull the sprite back out of walls or from blocking enemies.
								if (sprite.owner != null) {
									sprite.owner.moveSprite(sprite);
								}
							}

							sprite.parent = null;
							this.applyGravity(sprite);
							this.checkCollisions(sprite);
							// If paused becomes set during this sprite's checks, the remaining
							// sprites are skipped this frame, the camera stays put and nothing is
							// drawn.
							if (paused) {
								break;
							}

							// Overlap tests in both directions: mode 0 when the player's attack
							// box meets the sprite's body, mode 1 when the sprite's attack box
							// meets the player's body.
							if (!sprite.paused && this.player != sprite) {
								if (DataUtil.rectsOverlap(this.player.getAttackBox(), sprite.getBodyBox())) {
									this.notifyAction(this.player, sprite, 0);
									sprite.parent = this.player;
								}

								if (DataUtil.rectsOverlap(this.player.getBodyBox(), sprite.getAttackBox())) {
									this.notifyAction(this.player, sprite, 1);
									sprite.parent = this.player;
								}
							}

							this.notifyStep(sprite);
						}
					}
					index--;
				}
			}

			// Outside state 1 the camera follows the player. In state 1 it takes one path point
			// per frame, and when the points run out it restores savedState and aims at the last
			// point.
			if (this.manager.state != 1) {
				clampCamera(0, 0);
			} else if (this.pathActive) {
				if (this.pathActive) {
					if (this.pathIndex << 1 < this.pathPoints.length) {
						this.pathX = this.pathPoints[this.pathIndex << 1];
						this.pathY = this.pathPoints[(this.pathIndex << 1) + 1];
						this.pathIndex = this.pathIndex + 1;
					} else {
						this.pathActive = false;
						this.manager.state = this.savedState;
					}
				}

				clampCamera(this.pathX, this.pathY);
			}
		}

		if (paused) {
			return;
		}
		// Level id 1000 draws image 5 from ImageAssets in place of the tile map.
		if (GameScreen.levelId == 1000) {
			ImageAssets.drawImage(5, graphics, cameraX, cameraY, 0);
		} else {
			this.tileMap.draw(graphics, cameraX, cameraY);
		}

		int i = 0;
		while (i < this.objects.size()) {
			Sprite current = (Sprite) this.objects.elementAt(i);

			// A type 0 sprite with state 0x800000 blinks: it is skipped whenever Rules.blinkTick
			// is a multiple of 3, so it shows two frames out of three.
			if (current.spriteId == 0 && current.hasState(0x800000)) {
				if (Rules.blinkTick % 3 != 0) {
					current.drawSprite(graphics);
				}
			} else if (this.player != null) {
				// While the player has state 0x10000000 only enemies, bosses and types 0, 118 and
				// 101 are drawn. With no player, only blinking type 0 sprites are drawn.
				if (this.player.hasState(0x10000000)) {
					if (Rules.isEnemy(current) || Rules.isBoss(current)) {
						current.drawSprite(graphics);
					} else if (current.spriteId != 0 && current.spriteId != 118) {
						if (current.spriteId == 101) {
							current.drawSprite(graphics);
						}
					} else {
						current.drawSprite(graphics);
					}
				} else {
					current.drawSprite(graphics);
				}
			}

			current.getBodyBox();
			current.getAttackBox();

			// Types 57 to 59 also draw a white line from their anchor point to their position
			if (current.spriteId != 57 && current.spriteId != 58 && current.spriteId != 59) {
				i++;
				continue;
			}

			graphics.setColor(0xFFFFFF);
			// Map positions become screen positions by subtracting the camera position.
			int beamStartX = current.spawnX - cameraX;
			int beamStartY = current.spawnY - cameraY;
			int beamEndX = current.posX - cameraX;
			int beamEndY = current.posY - cameraY;
			graphics.drawLine(beamStartX, beamStartY, beamEndX, beamEndY);

			i++;
		}

		DataUtil.resetClip(graphics);
	}

	/**
	 * While the player has state 0x10000000, fills the area from -16,-16 to 288,368, past every
	 * edge of the 240 by 320 view, with the next flashColors entry and returns true; otherwise
	 * draws nothing and returns false. After the last of the 15 entries it keeps using that entry
	 * until resetState.
	 */
	public final boolean renderFlash(Graphics graphics) {
		if (this.player != null && this.player.hasState(0x10000000)) {
			int redChannel = flashColors[flashIndex][0];
			int greenChannel = flashColors[flashIndex][1];
			int blueChannel = flashColors[flashIndex][2];

			graphics.setColor(redChannel, greenChannel, blueChannel);
			graphics.fillRect(-16, -16, 304, 384);
			flashCount = flashCount + 1;

			flashIndex = flashIndex + 1;
			if (flashIndex > flashColors.length - 1) {
				flashIndex = flashColors.length - 1;
			}

			return true;
		}

		return false;
	}

	/**
	 * Restarts the flash, so the next renderFlash call starts at the first colour and flashCount
	 * counts from 0.
	 */
	public static void resetState() {
		flashIndex = 0;
		flashCount = 0;
	}
}
