package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {

    private int nextId = -1;
    
	public SpriteBank level  = null;
	public ScreenManager canvas = null;

	private Vector textLayers = new Vector();
	private TileMap tileMap = null;
	private byte[] mapData;
    private static int objectCount;
    private static int[] objectOffsets;
    private static int triggerCount;
    private static short[] triggerIds;
    private static byte[] triggerTypes;
    private static short[][] triggerParams;
    private static byte[][][] triggerData;
	public static int cameraX;
	public static int cameraY;
	public static short[] viewport = new short[4];
	
	public Sprite player = null;
	private int homeX = -1;
	private int homeY = -1;
	private int homeId = -1;

	public Vector objects = null;
    private Vector pendingObjects = null;
	private EventSink listener = null;
	private static String[] strings;

	private Sprite lastTarget = null;

	private Hashtable variables = null;
	// the "S." store of global values that logic files read and write
	public ValueStore globals = null;

    public static Hashtable defaultStats = new Hashtable();
	public LogicTable events = null;
	public InputHandler input = null;

	byte direction = -1;
	private byte tileSize = 10;

	private int pathIndex = 0;
	private boolean pathActive = false;
	private int[] pathPoints = null;
	private int pathX;
	private int pathY;
	
	private byte savedState = -1;
    private Hashtable spriteGroups = null;
    public int groupIndex = 0;

    public static boolean paused = false;
    private int pathStep = 2;
    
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
	public static int flashCount = 0;

	public GameEngine() {
		this.tileMap = new TileMap();
		this.tileMap.setScene(this);
		this.objects = new Vector();
        this.pendingObjects = new Vector();
		variables = new Hashtable();
		globals = new ValueStore();
		events = new LogicTable(this);
		level = new SpriteBank();
		input = new InputHandler();
	}

	public GameEngine(ScreenManager gameCanvas) {
		this.tileMap = new TileMap();
		this.tileMap.setScene(this);
		this.objects = new Vector();
        this.pendingObjects = new Vector();
		
		this.canvas = gameCanvas;
		canvas.setEngine(this);

		cameraX = 0;
		cameraY = 0;
		
		variables = new Hashtable();
		globals = new ValueStore();
		events = new LogicTable(this);
		
		level = new SpriteBank();
		level.owner = gameCanvas;
		
		input = new InputHandler();
	}

	public final void setState(byte newState) {
		this.canvas.state = newState;
	}

	public final int getState() {
		return this.canvas.state;
	}

	public final void broadcastEvent(String eventName) {
		this.events.loadLogic(eventName);

		GameEngine self = this;
		for (int idx = 0; idx < self.objects.size(); idx++) {
			Sprite current = (Sprite) self.objects.elementAt(idx);
			self.events.applyBaseStats(current);
		}
	}

	public final void dispatchEvent(String eventName) {
		this.events.loadAi(eventName);
	}

	public final void linkSprites(Sprite source, Sprite target) {
		this.events.triggerPair(source, target);
	}

	public final void linkSpritesWithMode(Sprite source, Sprite target, int mode) {
		this.events.fireTriggers(source, target, mode);
	}

	public final void unlinkSprites(Sprite source, Sprite target) {
		this.events.updateAi(source, target);
	}

	/**
	 * Ids are handed out in the order of first registration, starting at 0. Registering the same
	 * name again keeps its first id and type.
	 */
	public final void addVariable(String name, String value, byte type) {
		if (!this.variables.containsKey(name)) {
			this.nextId = this.nextId + 1;
			TaskSlot newVar = new TaskSlot(this);
			newVar.index = this.nextId;
			newVar.kind = type;

			this.variables.put(name, newVar);
		}
	}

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
	 * Also stores the variable's type in direction as a side effect. Unknown names return -1 and
	 * leave direction unchanged.
	 */
	public final int readVariable(String name) {
		TaskSlot var = (TaskSlot) this.variables.get(name);

		if (var != null) {
			this.direction = var.kind;
			return var.index;
		}

		return -1;
	}

	public final byte readVariableType(String name) {
		TaskSlot var = (TaskSlot) this.variables.get(name);

		if (var != null) {
			return var.kind;
		}

		return -1;
	}

	/**
	 * Switches the canvas to state 1 for the camera path, saving the old state so render can
	 * restore it. The path uses tileSize as its step, and it starts the camera at the player, not
	 * at source.
	 */
	public final void beginPath(Sprite source, Sprite target) {
		this.savedState = this.canvas.state;
		this.canvas.state = 1;

		this.pathPoints = buildPath(source.posX, source.posY, target.posX, target.posY, this.tileSize);
		this.pathActive = true;
		this.pathIndex = 0;
		this.pathX = this.player.posX;
		this.pathY = this.player.posY;
	}

 	/**
 	 * The listed type ids take all five stats from their own StatTable row and ignore key and
 	 * value. Every other type gets only key set to value.
 	 */
 	public final void applyStatsByType(short targetType, String key, String value) {
		for (int idx = 0; idx < this.objects.size(); idx++) {
			Sprite current = (Sprite) this.objects.elementAt(idx);

			if (targetType == current.spriteId) {
				if (43 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[0][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[0][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[0][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[0][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[0][5])).toString());
				} else if (51 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[1][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[1][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[1][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[1][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[1][5])).toString());
				} else if (48 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[2][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[2][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[2][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[2][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[2][5])).toString());
				} else if (41 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[3][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[3][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[3][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[3][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[3][5])).toString());
				} else if (54 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[4][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[4][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[4][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[4][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[4][5])).toString());
				} else if (45 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[5][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[5][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[5][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[5][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[5][5])).toString());
				} else if (44 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[6][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[6][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[6][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[6][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[6][5])).toString());
				} else if (39 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[7][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[7][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[7][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[7][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[7][5])).toString());
				} else if (57 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[8][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[8][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[8][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[8][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[8][5])).toString());
				} else if (42 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[9][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[9][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[9][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[9][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[9][5])).toString());
				} else if (38 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[10][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[10][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[10][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[10][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[10][5])).toString());
				} else if (70 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[11][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[11][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[11][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[11][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[11][5])).toString());
				} else if (72 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[12][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[12][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[12][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[12][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[12][5])).toString());
				} else if (40 == targetType) {
					current.setValue("hp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[13][1])).toString());
					current.setValue("atk", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[13][2])).toString());
					current.setValue("def", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[13][3])).toString());
					current.setValue("exp", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[13][4])).toString());
					current.setValue("money", new StringBuffer(String.valueOf(StatTable.STAT_TABLE[13][5])).toString());
				} else {
					current.setValue(key, value);
				}
			}
		}
	}

	public final void setListener(EventSink spriteListener) {
		this.listener = spriteListener;
	}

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

	private void notifyStep(Sprite sprite) {
		if (this.listener != null) {
			this.listener.handleEvent(sprite);
		}
	}

	public final void setHomeX(int value) {
		this.homeX = value;
	}

	/**
	 * Always sets homeY to 0 whatever value is passed.
	 */
	public final void resetCursorY(int value) {
		this.homeY = 0;
	}

	public final int getCursorY() {
		return this.homeY;
	}

	public final int getHomeX() {
		return this.homeX;
	}

	public final void setSpawnId(int value) {
		this.homeId = value;
	}

    /**
     * The stream holds an unsigned 2-byte count followed by that many modified-UTF-8 strings. On
     * failure strings can stay null or be partly filled.
     */
    public static void loadStrings(String resourcePath) {
        try {
            DataInputStream input = new DataInputStream(GameEngine.class.getResourceAsStream(resourcePath));
            int count = input.readUnsignedShort();
            strings = new String[count];

            int i = 0;
            while (i < count) {
                strings[i] = input.readUTF();
                i++;
            }

            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
	public static String getString(int index) {
		return strings[index];
	}

	public final void selectBySprite(int spriteId) {
		for (int index = 0; index < this.objects.size(); index++) {
			Sprite current = (Sprite) this.objects.elementAt(index);

			if (current.spriteId == spriteId) {
				this.player = current;
				return;
			}
		}
	}

	public final void setPlayer(Sprite sprite) {
		if (sprite != null && this.objects.contains(sprite)) {
			this.player = sprite;
		}
	}

    public final void queueSpritesOfType(int spriteId) {
        for (int i = 0; i < this.objects.size(); i++) {
            Sprite sprite = (Sprite) this.objects.elementAt(i);
            if (sprite.spriteId == spriteId) {
                this.pendingObjects.addElement(sprite);
            }
        }

    }

    /**
     * Iterates backwards so removing entries does not shift indexes still to be visited.
     */
    public final void removeQueuedOfType(int spriteId) {
        int i = this.pendingObjects.size() - 1;
        while (i >= 0) {
            Sprite sprite = (Sprite) this.pendingObjects.elementAt(i);
            if (sprite.spriteId == spriteId) {
                this.pendingObjects.removeElementAt(i);
            }
            i = i - 1;
        }
    }

	/**
	 * Leaves the engine unusable, because later calls will hit the nulled fields.
	 */
	public final void release() {
		this.textLayers.removeAllElements();
		this.textLayers = null;

		this.objects.removeAllElements();
		this.objects = null;
        this.pendingObjects.removeAllElements();
        this.pendingObjects = null;

		this.tileMap.clearTileData();
		this.tileMap = null;

		this.variables.clear();
		this.variables = null;

		this.events.release();
		this.events = null;

		this.nextId = -1;
		this.level.clearSprites();
		this.level = null;
	}

	public final void showText(String text) {
		this.level.load(text);
	}

	public final void showTextAt(int index, String text) {
		this.level.loadSprite(index, text);
	}

	public final void addLabel(String text, int offsetX, int offsetY) {
		if (this.level != null) {
			Vector self = this.textLayers;
			SpriteBank levelRef = this.level;

			SpriteSheet label = new SpriteSheet(levelRef);
			label.loadResource(text);
			label.buildImages(0, 0);
			label.release();

			self.addElement(label);
		}
	}

	public final void playSound(String text) {
		this.tileMap.loadBackground(text);
	}

	public final Vector getTextLayers() {
		return this.textLayers;
	}

	public final void setSpriteFlag(int spriteId, boolean isVisible) {
		for (int index = 0; index < this.objects.size(); index++) {
			Sprite current = (Sprite) this.objects.elementAt(index);

			if (current.spriteId == spriteId) {
				current.drawable = isVisible;
			}
		}
	}

	/**
	 * Centres the camera on the player, or on the path point while state is 1, using a 240x320
	 * view. Example: a player at x 300 gives cameraX 180, clamped to 0 at the left edge and to the
	 * map width minus 240 at the right.
	 */
	private void clampCamera(int pathTargetX, int pathTargetY) {
        if (paused) {
            return;
        }
		int targetX;
		int targetY;
		if (this.canvas.state != 1) {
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

		// layerOffsets[0] already holds columnCounts[0] << 4, so this compares against and clamps
		// to the pixel width of layer 0. A map narrower than 240 makes the result negative.
		if (targetX >= this.tileMap.layerOffsets[0] - 240) {
			targetX = (this.tileMap.columnCounts[0] << 4) - 240;
		}

		// The vertical anchor sits 219 pixels below the top of the view rather than at its centre,
		// so more of the view shows what is above the player.
		targetY -= 219;
		if (targetY <= 0) {
			targetY = 0;
		}

		if (targetY >= this.tileMap.layerFlags[0] - 320) {
			targetY = (this.tileMap.rowCounts[0] << 4) - 320;
		}

		cameraX = targetX;
		cameraY = targetY;

		// viewport holds the visible rectangle as left, top, right, bottom in map pixels. render
		// uses it to decide which sprites are active.
		viewport[0] = (short) cameraX;
		viewport[1] = (short) cameraY;
		viewport[2] = (short) (cameraX + 240);
		viewport[3] = (short) (cameraY + 320);
	}

	/**
	 * Loads the five tile layers from tileFile entry 0, then the object and trigger tables from
	 * levelFile entry levelIndex. Any read error is only printed, which can leave the engine with
	 * partly filled tables.
	 */
	public final void loadLevel(String tileFile, String levelFile, int levelIndex) {
		try {
			int mapOffset = 0;
			int fileOffset = 0;

			String tileSource = tileFile;
			GameEngine engineRef = this;
			DataInputStream tileStream = DataUtil.openIndexed(tileSource, mapOffset);
			byte[] mapBuffer = new byte[DataUtil.getIndexOffset(mapOffset)];
			tileStream.readFully(mapBuffer, 0, mapBuffer.length);
			tileStream.close();
			System.gc();
			// Skips the first byte of the map buffer before the first layer header.
			fileOffset = fileOffset + 1;

			engineRef.tileMap.tileData = new byte[5][];
			engineRef.tileMap.columnCounts = new int[5];
			engineRef.tileMap.rowCounts = new int[5];
			engineRef.tileMap.layerOffsets = new int[5];
			engineRef.tileMap.layerFlags = new int[5];

			// Five tile layers, each with column and row counts followed by its tiles
			for (int layer = 0; layer < 5; layer++) {
				engineRef.tileMap.columnCounts[layer] = DataUtil.shortAt(mapBuffer, fileOffset);
				fileOffset = fileOffset + 2;

				engineRef.tileMap.rowCounts[layer] = DataUtil.shortAt(mapBuffer, fileOffset);
				fileOffset = fileOffset + 2;

				// Layer pixel size is the tile count times 16. Example: 30 columns gives 480
				// pixels.
				engineRef.tileMap.layerOffsets[layer] = engineRef.tileMap.columnCounts[layer] << 4;
				engineRef.tileMap.layerFlags[layer] = engineRef.tileMap.rowCounts[layer] << 4;

				// Skips two header bytes after the row count that are not read.
				fileOffset = fileOffset + 2;
				engineRef.tileMap.tileData[layer] = new byte[engineRef.tileMap.columnCounts[layer]
						* engineRef.tileMap.rowCounts[layer]];
				DataUtil.copyBytes(mapBuffer, fileOffset, engineRef.tileMap.tileData[layer]);
				fileOffset = fileOffset + engineRef.tileMap.tileData[layer].length;
			}

			System.gc();

			int scrollIndex = levelIndex;
			String levelSource = levelFile;
			GameEngine engineRefAgain = engineRef;
			DataInputStream levelStream = DataUtil.openIndexed(levelSource, scrollIndex);
			int totalSize = DataUtil.getIndexOffset(scrollIndex);
			engineRefAgain.mapData = new byte[totalSize];
			levelStream.readFully(engineRefAgain.mapData, 0, engineRefAgain.mapData.length);
			levelStream.close();
			System.gc();

			int scriptCount = 0;
			GameEngine engineRefLocal = engineRefAgain;
			// The first two bytes of the level data are the object count. Each object record
			// starts with a 2-byte length, and the next record begins 6 + length bytes later.
			int[] offsets = new int[engineRefAgain.objectCount = DataUtil.bytesToInt(engineRefAgain.mapData, scriptCount, 2)];
			engineRefAgain.objectOffsets = offsets;
			int scriptStart = 2;
			int runIdx = 0;

			while (runIdx < engineRefLocal.objectCount) {
				int colorValue;

				Sprite scriptSprite = new Sprite(engineRefLocal);
				engineRefLocal.objectOffsets[runIdx] = scriptStart;
                scriptSprite.zOrder = DataUtil.bytesToInt(engineRefLocal.mapData, scriptStart + 4, 4);
				// The home box read into buffer is left, top, right, bottom, taken from offsets
				// 14, 16, 18 and 20 of the record.
				scriptSprite.buffer[0] = (short) DataUtil.bytesToInt(engineRefLocal.mapData, scriptStart + 10 + 3 + 1, 2);
				scriptSprite.buffer[1] = (short) DataUtil.bytesToInt(engineRefLocal.mapData, scriptStart + 12 + 3 + 1, 2);
				scriptSprite.buffer[2] = (short) DataUtil.bytesToInt(engineRefLocal.mapData, scriptStart + 14 + 3 + 1, 2);
				scriptSprite.buffer[3] = (short) DataUtil.bytesToInt(engineRefLocal.mapData, scriptStart + 16 + 3 + 1, 2);

				colorValue = DataUtil.bytesToInt(engineRefLocal.mapData, scriptStart, 2);
				scriptStart = scriptStart + (6 + colorValue);

				int logicOffset = engineRefLocal.objectOffsets[runIdx];
				logicOffset = logicOffset + 2;
				byte spriteId = engineRefLocal.mapData[logicOffset];
				logicOffset = logicOffset + 1;
				scriptSprite.spriteId = spriteId;
				scriptSprite.loadType();
				byte action = engineRefLocal.mapData[logicOffset];
				logicOffset = logicOffset + 1;

				int metadata = DataUtil.bytesToInt(engineRefLocal.mapData, logicOffset, 4);
				logicOffset = logicOffset + 4;
				scriptSprite.setMirrored((metadata & 0x1) != 0);
				scriptSprite.flipped = (metadata & 0x2) != 0;
				scriptSprite.spriteGroup = engineRefLocal.mapData[logicOffset];
				logicOffset = logicOffset + 1;

				// The stored byte holds twice the number of ranges, so shifting right by 1 gives
				// the count of 2-byte entries.
				int rangeCount = engineRefLocal.mapData[logicOffset] >> 1;
				logicOffset = logicOffset + 1;
				scriptSprite.ranges = new short[rangeCount];

				scriptSprite.posX = DataUtil.bytesToInt(engineRefLocal.mapData, logicOffset, 2);
				// Settled position (width, height) and anchor (speed, direction) both start at the
				// spawn point. moveSprite and the beam drawing depend on that.
				colorValue = scriptSprite.posX;
				scriptSprite.speed = colorValue;
				scriptSprite.width = colorValue;
				logicOffset = logicOffset + 2;

				scriptSprite.posY = DataUtil.bytesToInt(engineRefLocal.mapData, logicOffset, 2);
				colorValue = scriptSprite.posY;
				scriptSprite.direction = colorValue;
				scriptSprite.height = colorValue;
				logicOffset = logicOffset + 2;

				// Skips eight record bytes that are not used here.
				logicOffset = logicOffset + 8;

				if (rangeCount > 0) {
					int rangeIndex = 0;
					while (rangeIndex < rangeCount) {
						scriptSprite.ranges[rangeIndex] = (short) DataUtil.bytesToInt(engineRefLocal.mapData,
								logicOffset, 2);
						logicOffset = logicOffset + 2;
						rangeIndex = rangeIndex + 1;
					}
				}

				scriptSprite.setAction(action);
				scriptSprite.hitStreak = 0;
				scriptSprite.holdCount = 0;
				Rules.registerSprite(scriptSprite);

				// Keep objects ordered by group
				boolean newSlot = true;
				int insertIdx = 0;
				while (insertIdx < engineRefLocal.objects.size()) {
					Sprite comparison = (Sprite) engineRefLocal.objects.elementAt(insertIdx);
					if (comparison.spriteGroup >= scriptSprite.spriteGroup) {
						engineRefLocal.objects.insertElementAt(scriptSprite, insertIdx);
						newSlot = false;
						break;
					}
					insertIdx = insertIdx + 1;
				}

				if (newSlot) {
					engineRefLocal.objects.addElement(scriptSprite);
				}

				runIdx = runIdx + 1;
			}

			// Record offsets are only needed while parsing, so they are dropped once the objects
			// are built.
			engineRefLocal.objectOffsets = null;

			int triggerPtr = scriptStart;
			GameEngine engineRefMaybe = engineRefLocal;
			// The trigger table follows the last object record. It is a 1-byte count, then for
			// each trigger a 2-byte id and a 1-byte handler count, then for each handler a 2-byte
			// param, a 1-byte length and length*8 data bytes.
			engineRefMaybe.triggerCount = DataUtil.byteAt(engineRefLocal.mapData, triggerPtr);
			if (engineRefMaybe.triggerCount != 0) {
				GameEngine engineRefMore = engineRefMaybe;
				int triggerCursor = triggerPtr + 1;
				int triIdx;
				engineRefMaybe.triggerIds = new short[engineRefMaybe.triggerCount];
				engineRefMore.triggerTypes = new byte[engineRefMore.triggerCount];
				engineRefMore.triggerParams = new short[engineRefMore.triggerCount][];
				engineRefMore.triggerData = new byte[engineRefMore.triggerCount][][];

				triIdx = 0;
				while (triIdx < engineRefMore.triggerCount) {
					int dataIdx;

					engineRefMore.triggerIds[triIdx] = DataUtil.shortAt(engineRefMore.mapData, triggerCursor);
					triggerCursor = triggerCursor + 2;
					int handlerCount = DataUtil.byteAt(engineRefMore.mapData, triggerCursor);
					triggerCursor = triggerCursor + 1;
					engineRefMore.triggerTypes[triIdx] = (byte) handlerCount;
					engineRefMore.triggerParams[triIdx] = new short[handlerCount];
					engineRefMore.triggerData[triIdx] = new byte[handlerCount][];

					dataIdx = 0;
					while (dataIdx < handlerCount) {
						engineRefMore.triggerParams[triIdx][dataIdx] = DataUtil.shortAt(engineRefMore.mapData,
								triggerCursor);
						triggerCursor = triggerCursor + 2;
						int paramLength = DataUtil.byteAt(engineRefMore.mapData, triggerCursor);
						triggerCursor = triggerCursor + 1;
						engineRefMore.triggerData[triIdx][dataIdx] = new byte[paramLength << 3];
						DataUtil.copyBytes(engineRefMore.mapData, triggerCursor, engineRefMore.triggerData[triIdx][dataIdx]);
						triggerCursor = triggerCursor + engineRefMore.triggerData[triIdx][dataIdx].length;
						dataIdx = dataIdx + 1;
					}

					triIdx = triIdx + 1;
				}
			}
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
	}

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
	 * Groups objects by sprite id under string keys for findSpriteAt. The loop stops at the first
	 * object with no ranges, so later objects are left out of the groups. The argument is not
	 * used.
	 */
	public final void rebuildSpriteGroups(int groupIndex) {
        this.groupIndex = 0;
        spriteGroups = new Hashtable();
        for (int idx = 0; idx < objects.size(); idx++) {
            Sprite current = (Sprite) objects.elementAt(idx);
            int targetGroup = 0;
        	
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
	 * Looks the sprite up in its group first, matching on ranges[groupIndex] unless targetRange is
	 * -1. With no match it returns the group's last sprite. Ids that have no group fall back to a
	 * linear scan, which returns the last object when nothing matches.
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

	public final void handleAction(int action) {
		boolean moved = false;

		// Input is ignored outside state 0, while the player is dead or paused, or while any of
		// the listed lock states is set.
		if (this.canvas.state != 0
				|| this.player == null
				|| Integer.parseInt(this.player.getValueText("hp")) <= 0
				|| this.player.paused
				|| this.player.hasState(0x10000000) || this.player.hasState(8192)
				|| this.player.hasState(32768) || this.player.hasState(65536)
				|| this.player.hasState(131072)) {
			return;
		}

		// Key codes 4 and 256 are left, 8 and 1024 are right. In states 32, 64 or 128 the player
		// is only nudged 8 pixels and facing is set directly, with no attack.
		if (action == 4 || action == 256) {
			if (this.player.hasState(32) || this.player.hasState(64)
					|| this.player.hasState(128)) {
				if (!this.player.mirrored) {
					this.player.mirrored = true;
				}
				this.player.posX -= 8;
				moveSprite(this.player);
				return;
			}

			if (!this.player.mirrored) {
				this.player.setMirrored(true);
				moved = true;
			}

			this.player.posX = this.player.posX;

			moveSprite(this.player);
			// Attacks when the player is in the homeY action, has just turned, or has finished the
			// homeX action. Holding the key therefore re-triggers the attack only after each
			// animation ends.
			if (this.player.actionIndex == this.homeY
					|| (!moved && this.player.finished && this.player.actionIndex == this.homeX)
					|| moved) {
				this.player.setAction(this.homeX);
				this.player.markDirty();
				spawnAttack();
			}

			this.player.addState(525312);
			return;
		}

		if (action == 8 || action == 1024) {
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
				moved = true;
			}

			this.player.posX = this.player.posX;

			moveSprite(this.player);
			if (this.player.actionIndex == this.homeY
					|| (!moved && this.player.finished && this.player.actionIndex == this.homeX)
					|| moved) {
				this.player.setAction(this.homeX);
				this.player.markDirty();
				spawnAttack();
			}

			this.player.addState(526336);
		}
	}

	/**
	 * Only type 0 spawns the attack effect. It is placed at the front edge of the player's bounds:
	 * the left edge, or the right edge when mirrored, at the bottom.
	 */
	private void spawnAttack() {
		if (this.player.spriteId != 0) {
			return;
		}

		short[] statusValues = this.player.getStatusValues();
		short x = statusValues[0];
		short y = statusValues[3];

		if (this.player.mirrored) {
			x = statusValues[2];
		}

		GameEngine engine = this;
		if (this != null) {
			if (engine.level == null) {
				return;
			}

			Sprite effect = new Sprite(engine, 101, 2, x, y);
			if (this.player.mirrored) {
				effect.setMirrored(true);
			}

			addObject(effect);
			setSpriteFlag(101, false);
			effect.playSequence(new int[] { 2 }, -1);
		}
	}

	/**
	 * Applies gravity of 15 pixels per update. layer keeps the y value from before the move, so a
	 * change in y after moveSprite means the sprite fell and gets state 256 once.
	 */
	private void updateSpriteState(Sprite sprite) {
		if (canvas.state == 6) {
			return;
		}

		if (sprite.drawable) {
			sprite.layer = sprite.posY;
			sprite.posY = sprite.posY + 15;
			moveSprite(sprite);

			if (sprite.layer != sprite.posY && !sprite.hasState(256)) {
				sprite.addState(256);

				if (sprite.spriteId == 0 && (sprite.actionIndex == 0 || sprite.actionIndex == 1)) {
					sprite.setAction(6);
					sprite.addState(64);
					sprite.hidden = true;
				}
			}
		}
	}

	/**
	 * Moves a sprite from its last settled spot (width, height) towards its new posX and posY in
	 * steps of pathStep. A blocked step rolls the sprite back one step, and the settled spot is
	 * saved back into width and height for the next call.
	 */
	public final void moveSprite(Sprite sprite) {
		if (sprite == null || sprite.hasState(0x20000000)) {
			return;
		}

		int originX = sprite.width;
		int originY = sprite.height;

		// Walk back from the target towards the previous position until a free spot is found
		int[] pathPoints = buildPath(sprite.width, sprite.height, sprite.posX, sprite.posY, pathStep);
		int stepIndex = pathPoints.length;
		boolean stop = false;

		// Walks the path from the far end backwards. Each pass that is not blocked by a wall pulls
		// the sprite one step closer to where it started.
		while (stepIndex > 0) {
			sprite.posX = pathPoints[stepIndex - 2];
			sprite.posY = pathPoints[stepIndex - 1];

			boolean canAct = canAct(sprite);
			// When neither an enemy overlap nor a solid tile blocks this spot, the sprite stays
			// here and is marked as no longer standing on anything.
			if (!canAct && !hasWalkableTile(sprite)) {
				sprite.locked = false;
				break;
			}

			if (canAct) {
				sprite.stuck = true;
			}

			stop = true;
			// Stepping back past the first path point falls back to the saved origin, because the
			// path array holds no entry for the start itself.
			if (stepIndex - 2 - 2 <= 0) {
				sprite.posX = originX;
				sprite.posY = originY;
			} else {
				sprite.posX = pathPoints[stepIndex - 2 - 2];
				sprite.posY = pathPoints[stepIndex - 1 - 2];
			}

			stepIndex = stepIndex - 2;
		}

		sprite.width = sprite.posX;
		sprite.height = sprite.posY;

		// stop means at least one step was blocked, so the sprite was pushed back onto something.
		// The branches below handle landing and the effects that go with it.
		if (stop) {
			// The else branch runs only for the player of type 0 standing on a solid tile, which
			// is a landing. Other sprites only get the enemy and boss landing handling.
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

				GameEngine engine = this;
				// The engine != null test comes after engine.level has already been read, so it
				// can never be what stops this block.
				if (engine.canvas.state == 0 && engine.level != null && engine != null) {
					if (sprite.hasState(64) || sprite.hasState(128)
							|| sprite.layer != sprite.posY) {
						if (sprite.hasState(8192)) {
							sprite.playSequence(new int[] { 31 }, 0);
						} else if (!engine.player.hasState(2097152)) {
							sprite.playSequence(new int[] { engine.homeId }, engine.homeY);
						}

						sprite.removeState(32768);
						sprite.removeState(65536);
					}

					// States 64 and 128 can both be set at once. The flag makes sure only one
					// landing effect (type 101, sequence 3) is spawned for them.
					boolean effectSpawned = false;
					if (sprite.hasState(64)) {
						sprite.removeState(64);
						effectSpawned = true;
						Sprite effect = new Sprite(engine, 101, 3, sprite.posX, sprite.posY);
						engine.addObject(effect);
						engine.setSpriteFlag(101, false);
						effect.playSequence(new int[] { 3 }, -1);
					}

					if (sprite.hasState(128)) {
						sprite.removeState(128);
						if (!effectSpawned) {
							Sprite effect = new Sprite(engine, 101, 3, sprite.posX, sprite.posY);
							engine.addObject(effect);
							engine.setSpriteFlag(101, false);
							effect.playSequence(new int[] { 3 }, -1);
						}
					}

					BattleAi.comboLocked = false;
					BattleAi.rageLocked = false;
					sprite.removeState(256);
				}

				sprite.dead = false;
			}

			sprite.locked = true;
			if (sprite == this.player && sprite.spriteId == 0) {
				sprite.removeState(131072);
			}
		}
	}

	/**
	 * Clears parent first so it is only set for this frame's overlaps. Color modes 4 and 5 use a
	 * point-in-box test against the home box instead of a box overlap.
	 */
	private void checkCollisions(Sprite sprite) {
		sprite.parent = null;
		if (sprite.paused) {
			return;
		}

		if (this.player != sprite) {
			short[] playerBox = this.player.getStatusValues();
			short[] spriteBox;
			if (sprite.colorMode != 4 && sprite.colorMode != 5) {
				spriteBox = sprite.getStatusValues();
			} else {
				spriteBox = sprite.buffer;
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
            for (int i = 0; i < pendingObjects.size(); i++) {
                Sprite selfRef = (Sprite) pendingObjects.elementAt(i);
                if (selfRef.spriteId != sprite.spriteId) {
                    short[] otherBox;
                    short[] spriteBox;
                    if (selfRef.colorMode != 4 && selfRef.colorMode != 5) {
                        otherBox = selfRef.getStatusValues();
                    } else {
                        otherBox = selfRef.buffer;
                    }

                    if (sprite.colorMode != 4 && sprite.colorMode != 5) {
                        spriteBox = sprite.getStatusValues();
                    } else {
                        spriteBox = sprite.buffer;
                    }

                    if (sprite.colorMode != 4 && sprite.colorMode != 5) {
                        if (DataUtil.rectsOverlap(otherBox, spriteBox)) {
                            notifyHit(selfRef, sprite);
                            selfRef.parent = sprite;
                        }
                    } else if (DataUtil.pointInRect((short) selfRef.posX, (short) selfRef.posY, spriteBox)) {
                        notifyHit(selfRef, sprite);
                        selfRef.parent = sprite;
                    }
                }
            }
		}
	}

	/**
	 * Reads a tile type from layer 4, the one used for collision. The top bit of the stored byte
	 * is masked off, so the result is in 0..127.
	 */
	private int getTileAt(int tileX, int tileY) {
		GameEngine engine = this;

		int tileRow = tileY;
		int tileCol = tileX;

		int index;
		GameEngine engineRef = engine;
		if (engineRef.tileMap == null) {
			index = -1;
		} else if (tileCol >= 0 && tileCol < engineRef.tileMap.columnCounts[4]) {
			if (tileRow >= 0 && tileRow < engineRef.tileMap.rowCounts[4]) {
				index = tileRow * engineRef.tileMap.columnCounts[4] + tileCol;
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

		int rawTile = engine.tileMap.tileData[4][index] & 0xFF;
		return rawTile & 0x7F;
	}

	/**
	 * Builds a straight line from start to end as interleaved x,y pairs, one pair per stepSize
	 * along the longer axis, with the last pair always the exact end point. Example: start (0,0),
	 * end (10,4), step 2 gives maxLen 10 and five pairs: (2,0) (4,1) (6,2) (8,3) (10,4). Equal
	 * start and end give an empty array.
	 */
	private static int[] buildPath(int startX, int startY, int endX, int endY, int stepSize) {
		int deltaX = endX - startX > 0 ? endX - startX : startX - endX;
		int deltaY = endY - startY > 0 ? endY - startY : startY - endY;
		int maxLen = deltaX > deltaY ? deltaX : deltaY;
		// Rounds the step count up so a partial final step still gets a slot; the shift doubles it
		// because each step stores x and y.
		int[] path = new int[(maxLen % stepSize > 0 ? maxLen / stepSize + 1 : maxLen / stepSize) << 1];
		int index = -1;
		int direction = deltaX > deltaY
				? (endX - startX > 0 ? 1 : -1)
				: (endY - startY > 0 ? 1 : -1);

		for (int progress = stepSize; progress < maxLen; progress = progress + stepSize) {
			index = index + 1;
			if (deltaX > deltaY) {
				path[index * 2] = startX + progress * direction;
				// The divisor is the signed x delta, so multiplying by direction again makes the
				// sign come out right on both sides. It cannot be zero here because deltaX is
				// larger than deltaY.
				path[index * 2 + 1] = startY + (endY - startY) * progress * direction / (endX - startX);
			} else {
				path[index * 2] = startX + (endX - startX) * progress * direction / (endY - startY);
				path[index * 2 + 1] = startY + progress * direction;
			}
		}

		// Overwrites the slot after the last interpolated point with the exact end, so rounding
		// from the integer division never leaves the sprite short of the target.
		if (path.length > 0) {
			index = index + 1;
			path[index * 2] = endX;
			path[index * 2 + 1] = endY;
		}

		return path;
	}

	/**
	 * True when any cell under the sprite's bounds is solid (type 10). Bounds are converted to
	 * 16-pixel tile cells. Any exception counts as not blocked.
	 */
	private boolean hasWalkableTile(Sprite sprite) {
		try {
			short[] bounds = sprite.getStatusValues();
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
	 * Checks only the row of cells directly below the bottom edge. The offset argument is not
	 * used.
	 */
	private boolean hasTileBelow(Sprite sprite, int offset) {
		short[] bounds = sprite.getStatusValues();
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
	 * home box (buffer) along x. Rules.disabled turns blocking off completely.
	 */
	private static boolean canAct(Sprite sprite) {
		if (Rules.disabled) {
			return false;
		}

		if (!Rules.isEnemy(sprite)) {
			return false;
		}

		if (Integer.parseInt(sprite.getValueText("hp")) <= 0) {
			return false;
		}

		try {
			short[] boundsSelf = sprite.getStatusValues();
			if (DataUtil.rectInsideX(boundsSelf, sprite.buffer)) {
				return false;
			}

			return true;
		} catch (Exception err) {
			err.printStackTrace();
			return false;
		}
	}

	public final void render(Graphics graphics) {
		GameEngine engine;
		int index;
		Sprite sprite;

		// States above 3 only apply gravity and settle sprites. Normal states also run the
		// effects, the velocity steps and the contact checks.
		if (this.canvas.state > 3) {
			engine = this;
			this.lastTarget = null;

			// Walks backwards so removing finished non-player sprites does not skip the next
			// element.
			index = engine.objects.size() - 1;
			while (index >= 0) {
				sprite = (Sprite) engine.objects.elementAt(index);
				if (sprite != engine.player && sprite.paused && sprite.finished && sprite.animDone) {
					engine.objects.removeElementAt(index);
				} else {
					if (sprite != engine.player) {
						sprite.setActive(false);
						if (DataUtil.rectsOverlap(viewport, sprite.buffer)) {
							if (sprite.isInteractive()) {
								sprite.setActive(true);
							}
						} else if (DataUtil.rectsOverlap(viewport, sprite.statusValues)) {
							if (sprite.isInteractive()) {
								sprite.setActive(true);
							}
						}

						// Bit 0x10 of zOrder keeps an interactive sprite active even when it is
						// off screen.
						if ((sprite.zOrder & 0x10) != 0 && sprite.isInteractive()) {
							sprite.setActive(true);
						}
					}

					if (sprite.isActive() || sprite == engine.player) {
						engine.updateSpriteState(sprite);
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
				engine = this;
				engine.lastTarget = null;

				index = engine.objects.size() - 1;
				while (index >= 0) {
					sprite = (Sprite) engine.objects.elementAt(index);
					if (sprite != engine.player && sprite.paused && sprite.finished && sprite.animDone) {
						engine.objects.removeElementAt(index);
					} else {
						if (sprite != engine.player) {
							sprite.setActive(false);
							if (DataUtil.rectsOverlap(viewport, sprite.buffer)) {
								if (sprite.isInteractive()) {
									sprite.setActive(true);
								}
							} else if (DataUtil.rectsOverlap(viewport, sprite.statusValues)) {
								if (sprite.isInteractive()) {
									sprite.setActive(true);
								}
							}

							if ((sprite.zOrder & 0x10) != 0 && sprite.isInteractive()) {
								sprite.setActive(true);
							}
						}

						if (sprite.isActive() || sprite == engine.player) {
							sprite.stepEffect();

							boolean skipStep = sprite.spriteId != 0 && Rules.isEnemy(sprite)
									&& (sprite.owner.player.actionIndex == 28
									|| sprite.owner.player.actionIndex == 27
									|| sprite.owner.player.actionIndex == 29);

							if (!skipStep) {
								if (!sprite.stuck) {
									// Applies velocity, then acceleration. Example: clipY 2 with
									// clipHeight 1 moves y by 2, 3, 4 over successive frames.
									// stuck sprites keep their x.
									sprite.posX = sprite.posX + sprite.clipX;
									sprite.clipX = sprite.clipX + sprite.clipWidth;
								}

								sprite.posY = sprite.posY + sprite.clipY;
								sprite.clipY = sprite.clipY + sprite.clipHeight;

								if (sprite.owner != null) {
									sprite.owner.moveSprite(sprite);
								}
							}

							sprite.parent = null;
							engine.updateSpriteState(sprite);
							engine.checkCollisions(sprite);
							// A listener can set paused during collision callbacks, which stops
							// this frame's update at once.
							if (paused) {
								break;
							}

							Sprite subject = sprite;
							GameEngine engineRef = engine;
							if (!subject.paused && engineRef.player != subject) {
								if (DataUtil.rectsOverlap(engineRef.player.getStatusBuffer(), subject.getStatusValues())) {
									engineRef.notifyAction(engineRef.player, subject, 0);
									subject.parent = engineRef.player;
								}

								if (DataUtil.rectsOverlap(engineRef.player.getStatusValues(), subject.getStatusBuffer())) {
									engineRef.notifyAction(engineRef.player, subject, 1);
									subject.parent = engineRef.player;
								}
							}

							engine.notifyStep(sprite);
						}
					}
					index--;
				}
			}

			if (this.canvas.state != 1) {
				clampCamera(0, 0);
			} else if (this.pathActive) {
				engine = this;
				if (engine.pathActive) {
					// Advances the scripted camera path one point per frame. When it runs out, the
					// state saved by beginPath is restored.
					if (engine.pathIndex << 1 < engine.pathPoints.length) {
						engine.pathX = engine.pathPoints[engine.pathIndex << 1];
						engine.pathY = engine.pathPoints[(engine.pathIndex << 1) + 1];
						engine.pathIndex = engine.pathIndex + 1;
					} else {
						engine.pathActive = false;
						engine.canvas.state = engine.savedState;
					}
				}

				clampCamera(this.pathX, this.pathY);
			}
		}

		Graphics g;
		if (paused) {
			return;
		}
		if (GameScreen.levelId == 1000) {
			ImageAssets.drawImage(5, graphics, cameraX, cameraY, 0);
		} else {
			this.tileMap.draw(graphics, cameraX, cameraY);
		}

		engine = this;
		g = graphics;
		int i = 0;
		while (i < engine.objects.size()) {
			Sprite selfRef = (Sprite) engine.objects.elementAt(i);

			// A type 0 sprite with state 0x800000 blinks, skipping one frame in three.
			if (selfRef.spriteId == 0 && selfRef.hasState(0x800000)) {
				if (Rules.blinkTick % 3 != 0) {
					selfRef.drawSprite(g);
				}
			} else if (engine.player != null) {
				// While state 0x10000000 is active, only enemies, bosses, type 0, type 118 and
				// type 101 effects are drawn.
				if (engine.player.hasState(0x10000000)) {
					if (Rules.isEnemy(selfRef) || Rules.isBoss(selfRef)) {
						selfRef.drawSprite(g);
					} else if (selfRef.spriteId != 0 && selfRef.spriteId != 118) {
						if (selfRef.spriteId == 101) {
							selfRef.drawSprite(g);
						}
					} else {
						selfRef.drawSprite(g);
					}
				} else {
					selfRef.drawSprite(g);
				}
			}

			// These getters are called for every object every frame whether or not it was drawn.
			selfRef.getStatusValues();
			selfRef.getStatusBuffer();

			// Types 57 to 59 also draw a white line from their anchor point to their position
			if (selfRef.spriteId != 57 && selfRef.spriteId != 58 && selfRef.spriteId != 59) {
				i++;
				continue;
			}

			g.setColor(0xFFFFFF);
			int beamStartX = selfRef.speed - cameraX;
			int beamStartY = selfRef.direction - cameraY;
			int beamEndX = selfRef.posX - cameraX;
			int beamEndY = selfRef.posY - cameraY;
			g.drawLine(beamStartX, beamStartY, beamEndX, beamEndY);

			i++;
		}

		DataUtil.resetClip(graphics);
	}

	/**
	 * Fills the screen with the next flash color while state 0x10000000 is set. The index stops at
	 * the last entry, so the flash ends on black.
	 */
	public final boolean renderFlash(Graphics graphics) {
		if (this.player != null && this.player.hasState(0x10000000)) {
			int redChannel = flashColors[flashIndex][0];
			int greenChannel = flashColors[flashIndex][1];
			int blueChannel = flashColors[flashIndex][2];

			graphics.setColor(redChannel, greenChannel, blueChannel);
			// The fill covers a 16-pixel margin around the 240x320 view.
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

	public static void resetState() {
		flashIndex = 0;
		flashCount = 0;
	}
}
