package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Rule tables loaded from a logic resource and an AI resource, plus the matching and effect code
 * that applies them to pairs of sprites. Most arrays are indexed by spriteId or by an effect index
 * read from the same file.
 */
public final class LogicTable {

	public ExpressionEvaluator props = null;
	private GameEngine game = null;
	public short[] triggerIndexes = null;
	public short[] triggerParams = null;
	public short[] triggerMinDist = null;
	public short[] triggerMaxDist = null;
	public boolean[] triggerFlags = null;
	private short[] effectSteps = null;
	private String[] names = null;
	private byte[] nameKinds = null;
	private RuleData[] rules = null;
	private short[] baseEffects = null;
	private short[] baseTicksPerStep = null;
	private boolean[] baseDrawable = null;
	private byte[] baseColorModes = null;
	private short[] indexTable = null;
	private byte[] typeTable = null;
	private String[] keysA = null, keysB = null, keysC = null;
	private short[] cellIds = null;
	private short[] cellKinds = null;
	private short[] cellA = null;
	private short[] cellB = null;
	private Vector aiRules = null;
	private Vector candidates = new Vector();

	public LogicTable(GameEngine game) {
		this.props = new ExpressionEvaluator();
		this.game = game;
		this.aiRules = new Vector();
	}

	public final void release() {
		this.props = null;
		this.triggerFlags = null;
		this.triggerMaxDist = null;
		this.triggerMinDist = null;
		this.triggerIndexes = null;
		this.triggerParams = null;
		this.effectSteps = null;
		this.rules = null;
		this.baseEffects = null;
		this.baseTicksPerStep = null;
		this.baseDrawable = null;
		this.baseColorModes = null;
		this.names = null;
		this.indexTable = null;
		this.typeTable = null;
		this.keysA = null;
		this.keysB = null;
		this.keysC = null;
		this.cellIds = null;
		this.cellKinds = null;
		this.cellA = null;
		this.cellB = null;
		this.aiRules.removeAllElements();
		this.aiRules = null;
	}

	/**
	 * Reads the logic file in one fixed order: variables, names, per-type base stats, effect
	 * table, rules, then property categories. Any exception stops the load at that point and
	 * leaves the later tables null, so callers such as triggerPair would then fail on rules.
	 */
	public final void loadLogic(String filename) {
		DataInputStream dataInputStream = null;

		dataInputStream = new DataInputStream(this.getClass()
				.getResourceAsStream(filename));
		try {
			game.globals.load(dataInputStream);
			short nameCount = dataInputStream.readShort();
			names = new String[nameCount];
			this.nameKinds = new byte[nameCount];
			for (int i = 0; i < nameCount; i++) {
				// Each name is a short byte length followed by that many bytes, decoded with the
				// platform default charset.
				byte[] buffer = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(buffer);
				this.names[i] = new String(buffer);
				this.nameKinds[i] = dataInputStream.readByte();
			}
			for (int i = 0; i < this.names.length; i++) {
				game.addVariable(this.names[i], "0", this.nameKinds[i]);
			}
			// Every existing sprite gets a fresh value array sized to the name count, which drops
			// any values it held before.
			for (int i = 0; i < game.objects.size(); i++) {
				Sprite sprite = (Sprite) game.objects.elementAt(i);
				sprite.values = new int[nameCount];
			}
			// These four arrays are indexed by spriteId in applyBaseStats.
			short typeCount = dataInputStream.readShort();
			this.baseEffects = new short[typeCount];
			this.baseTicksPerStep = new short[typeCount];
			this.baseDrawable = new boolean[typeCount];
			this.baseColorModes = new byte[typeCount];
			for (int i = 0; i < typeCount; i++) {
				this.baseEffects[i] = dataInputStream.readShort();
				this.baseTicksPerStep[i] = dataInputStream.readShort();
				this.baseDrawable[i] = dataInputStream.readBoolean();
				this.baseColorModes[i] = dataInputStream.readByte();
			}
			short effectCount = dataInputStream.readShort();
			this.triggerIndexes = new short[effectCount];
			this.triggerParams = new short[effectCount];
			this.triggerMinDist = new short[effectCount];
			this.triggerMaxDist = new short[effectCount];
			this.triggerFlags = new boolean[effectCount];
			this.effectSteps = new short[effectCount];
			for (int i = 0; i < effectCount; i++) {
				// A length-prefixed block is skipped before each effect record, so its contents
				// are never read.
				short skipLen = dataInputStream.readShort();
				dataInputStream.skip(skipLen);
				this.triggerIndexes[i] = dataInputStream.readShort();
				this.triggerParams[i] = dataInputStream.readShort();
				this.triggerMinDist[i] = dataInputStream.readShort();
				this.triggerMaxDist[i] = dataInputStream.readShort();
				this.triggerFlags[i] = dataInputStream.readBoolean();
				this.effectSteps[i] = dataInputStream.readShort();
			}
			short ruleCount = dataInputStream.readShort();
			this.rules = new RuleData[ruleCount];
			for (int i = 0; i < ruleCount; i++) {
				this.rules[i] = new RuleData(this);
				this.rules[i].disabled = dataInputStream.readBoolean();
				this.rules[i].mode = dataInputStream.readByte();
				this.rules[i].actorType = dataInputStream.readShort();
				this.rules[i].targetKind = dataInputStream.readByte();
				this.rules[i].actorCell = dataInputStream.readShort();
				this.rules[i].targetType = dataInputStream.readShort();
				this.rules[i].targetCellKind = dataInputStream.readByte();
				this.rules[i].targetCell = dataInputStream.readShort();
				short paramCount = dataInputStream.readShort();
				this.rules[i].paramCodes = new short[paramCount];
				this.rules[i].paramKinds = new byte[paramCount];
				this.rules[i].paramFlags = new boolean[paramCount];
				this.rules[i].paramValues = new short[paramCount];
				this.rules[i].paramStrings = new String[paramCount];
				this.rules[i].flagA = new boolean[paramCount];
				this.rules[i].flagB = new boolean[paramCount];
				this.rules[i].flagC = new boolean[paramCount];
				this.rules[i].kindA = new byte[paramCount];
				this.rules[i].valueA = new short[paramCount];
				this.rules[i].kindB = new byte[paramCount];
				this.rules[i].valueB = new short[paramCount];
				this.rules[i].kindC = new byte[paramCount];
				this.rules[i].textA = new String[paramCount];
				this.rules[i].textB = new String[paramCount];
				this.rules[i].codeA = new byte[paramCount];
				this.rules[i].codeB = new byte[paramCount];
				this.rules[i].codeC = new byte[paramCount];
				this.rules[i].valueC = new short[paramCount];
				this.rules[i].valueD = new short[paramCount];
				this.rules[i].payloadA = new Vector(paramCount);
				this.rules[i].payloadB = new Vector(paramCount);
				// The read order per parameter must match the file byte for byte; a single extra
				// or missing read shifts every later field.
				for (int j = 0; j < paramCount; j++) {
					this.rules[i].paramCodes[j] = dataInputStream
							.readShort();
					this.rules[i].paramKinds[j] = dataInputStream
							.readByte();
					this.rules[i].paramFlags[j] = dataInputStream
							.readBoolean();
					// Length is a count of 16-bit entries, so a count byte of 3 means 6 bytes. A
					// negative count byte makes the array size negative and throws.
					byte[] buffer = new byte[dataInputStream.readByte() * 2];
					dataInputStream.readFully(buffer);
					this.rules[i].payloadA.addElement(buffer);
					buffer = new byte[dataInputStream.readShort()];
					dataInputStream.readFully(buffer);
					this.rules[i].paramStrings[j] = new String(buffer);
					buffer = new byte[dataInputStream.readShort()];
					dataInputStream.readFully(buffer);
					this.rules[i].textA[j] = new String(buffer);
					buffer = new byte[dataInputStream.readShort()];
					dataInputStream.readFully(buffer);
					this.rules[i].textB[j] = new String(buffer);
					this.rules[i].codeA[j] = dataInputStream.readByte();
					this.rules[i].flagA[j] = dataInputStream.readBoolean();
					this.rules[i].flagB[j] = dataInputStream.readBoolean();
					this.rules[i].flagC[j] = dataInputStream.readBoolean();
					this.rules[i].kindA[j] = dataInputStream.readByte();
					this.rules[i].valueA[j] = dataInputStream.readShort();
					this.rules[i].paramValues[j] = dataInputStream.readByte();
					buffer = new byte[dataInputStream.readByte() * 2];
					dataInputStream.readFully(buffer);
					this.rules[i].payloadB.addElement(buffer);
					this.rules[i].valueB[j] = dataInputStream.readShort();
					this.rules[i].kindC[j] = dataInputStream.readByte();
					this.rules[i].codeB[j] = dataInputStream.readByte();
					this.rules[i].codeC[j] = dataInputStream.readByte();
					this.rules[i].valueC[j] = dataInputStream.readShort();
					this.rules[i].valueD[j] = dataInputStream.readShort();
				}
			}
			short propCount = dataInputStream.readShort();
			for (int i = 0; i < propCount; i++) {
				short categoryId = dataInputStream.readShort();
				short keyCount = dataInputStream.readShort();
				for (int j = 0; j < keyCount; j++) {
					byte[] keyBytes = new byte[dataInputStream.readShort()];
					dataInputStream.readFully(keyBytes);
					String keyName = new String(keyBytes);
					// Values arrive as a signed short and are passed on as decimal text.
					String keyValue = new StringBuffer()
							.append(dataInputStream.readShort()).toString();
					int varIndex = -1;
					// category 0 values are taken from the saved state when one exists
					if (categoryId == 0 && GameScreen.savedAnchors != null
							&& (varIndex = game.readVariable(keyName)) != -1) {
						keyValue = String.valueOf(GameScreen.savedAnchors[varIndex]);
					}
					game.applyStatsByType(categoryId, keyName, keyValue);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(new StringBuffer().append("Load Logic file Error:")
					.append(ex.toString()).toString());
		}
		try {
			dataInputStream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads one AI rule per cell entry; aiRules is indexed in parallel with cellIds, and
	 * sprite.nextAction later stores that index.
	 */
	public final void loadAi(String filename) {
		DataInputStream dataInputStream = null;

		dataInputStream = new DataInputStream(this.getClass()
				.getResourceAsStream(filename));
		try {
			short cellCount = dataInputStream.readShort();
			this.cellIds = new short[cellCount];
			this.cellKinds = new short[cellCount];
			this.cellA = new short[cellCount];
			this.cellB = new short[cellCount];
			for (int i = 0; i < cellCount; i++) {
				this.cellIds[i] = dataInputStream.readShort();
				// Kind is read as a single byte, though its array is short.
				this.cellKinds[i] = dataInputStream.readByte();
				// cellB is read before cellA in the file.
				this.cellB[i] = dataInputStream.readShort();
				this.cellA[i] = dataInputStream.readShort();
				short entryCount = dataInputStream.readShort();
				AiRule aiLogic = new AiRule(this);
				this.aiRules.addElement(aiLogic);
				aiLogic.minDistances = new short[entryCount];
				aiLogic.maxDistances = new short[entryCount];
				aiLogic.sourceTypes = new short[entryCount];
				aiLogic.sourceActions = new short[entryCount];
				aiLogic.durations = new short[entryCount];
				aiLogic.sequences = new Vector();
				for (int j = 0; j < entryCount; j++) {
					aiLogic.minDistances[j] = dataInputStream.readShort();
					aiLogic.maxDistances[j] = dataInputStream.readShort();
					aiLogic.sourceTypes[j] = dataInputStream.readShort();
					aiLogic.sourceActions[j] = dataInputStream.readShort();
					byte[] buffer = new byte[dataInputStream.readByte() * 2];
					dataInputStream.readFully(buffer);
					aiLogic.sequences.addElement(buffer);
					aiLogic.durations[j] = dataInputStream.readShort();
				}
			}
			// A non-negative kind must also match the sprite's range for the current group and
			// overrides any earlier match; a negative kind only applies when nothing has been
			// chosen yet. So for the same id, a later ranged match always wins over a catch-all.
			for (int i = 0; i < game.objects.size(); i++) {
				Sprite sprite = (Sprite) game.objects.elementAt(i);
				for (int j = 0; j < this.cellIds.length; j++) {
					if (this.cellKinds[j] >= 0) {
						if (sprite.spriteId == this.cellIds[j]
								&& sprite.ranges.length > 0
								&& sprite.ranges[game.groupIndex] == this.cellKinds[j]) {
							sprite.nextAction = (short) j;
						}
					} else if (sprite.nextAction == -1
							&& sprite.spriteId == this.cellIds[j]) {
						sprite.nextAction = (short) j;
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("LoadAiLogic Error:")
					.append(ex.toString()).toString());
		}
		try {
			dataInputStream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Sprite types beyond the table are left unchanged. 32767 and negative values mean the field
	 * is not set.
	 */
	public final void applyBaseStats(Sprite sprite) {
		if (sprite.spriteId >= this.baseTicksPerStep.length) {
			return;
		}
		short value = 0;
		if ((value = this.baseEffects[sprite.spriteId]) < 32767 && value >= 0) {
			sprite.setEffectIndex(value);
			sprite.setStepLimit(this.effectSteps[value]);
		}
		if ((value = this.baseTicksPerStep[sprite.spriteId]) < 32767 && value >= 0) {
			sprite.setMoveAction(value);
		}
		sprite.colorMode = this.baseColorModes[sprite.spriteId];
		sprite.falls = this.baseDrawable[sprite.spriteId];
	}

	/**
	 * Applies every enabled rule whose actor and target filters match. A -1 filter matches
	 * anything; mode 1 also checks the current action index. eventKind -1 lets every parameter of
	 * the rule apply.
	 */
	public final void triggerPair(Sprite source, Sprite target) {
		for (int i = 0; i < this.rules.length; i++) {
			RuleData rule = this.rules[i];
			if (rule.disabled
					|| (rule.actorType != source.spriteId && rule.actorType != -1)
					|| (rule.targetKind >= 0 && source.owner.findSpriteAt(
							source.spriteId, rule.targetKind) != source)
					|| (rule.mode == 1 && rule.actorCell != source.actionIndex && rule.actorCell != -1)
					|| (rule.targetType != target.spriteId && rule.targetType != -1)
					|| (rule.targetCellKind >= 0 && target.owner.findSpriteAt(
							target.spriteId, rule.targetCellKind) != target)
					|| (rule.mode == 1 && rule.targetCell != target.actionIndex && rule.targetCell != -1)) {
				continue;
			}
			this.applyRule(source, target, rule, -1);
		}
	}

	/**
	 * Same filter as triggerPair but with the disabled test inverted, so only disabled rules fire
	 * here, and only parameters whose codeA equals eventKind.
	 */
	public final void fireTriggers(Sprite source, Sprite target, int eventKind) {
		for (int i = 0; i < this.rules.length; i++) {
			RuleData rule = this.rules[i];
			if (!rule.disabled
					|| (rule.actorType != source.spriteId && rule.actorType != -1)
					|| (rule.targetKind >= 0 && source.owner.findSpriteAt(
							source.spriteId, rule.targetKind) != source)
					|| (rule.mode == 1 && rule.actorCell != source.actionIndex && rule.actorCell != -1)
					|| (rule.targetType != target.spriteId && rule.targetType != -1)
					|| (rule.targetCellKind >= 0 && target.owner.findSpriteAt(
							target.spriteId, rule.targetCellKind) != target)
					|| (rule.mode == 1 && rule.targetCell != target.actionIndex && rule.targetCell != -1)) {
				continue;
			}
			this.applyRule(source, target, rule, eventKind);
		}
	}

	/**
	 * Loads the expression and fills each referenced variable. A prefix before the first dot picks
	 * the source: H source, P canvas font, S game variables, E target; a name with no dot reads
	 * from actor. An unknown prefix or a missing source leaves that variable unset.
	 */
	public final void applyPropertyRefs(Sprite source, Sprite target,
			Sprite actor, String expression) {
		String varName = null;
		this.props.setExpression(expression);
		Enumeration keys = this.props.variables.keys();
		while (keys.hasMoreElements()) {
			varName = (String) keys.nextElement();
			if (varName.indexOf(".") >= 0) {
				String selector = varName.substring(0,
						varName.indexOf("."));
				String name = varName.substring(varName.indexOf(".") + 1,
						varName.length());
				if (selector.toUpperCase().equals("H")) {
					if (source == null) {
						continue;
					}
					this.props.setVariable(varName, String.valueOf(source
							.getValueText(name)));
				} else if (selector.toUpperCase().equals("P")) {
					if (game.manager.font == null) {
						continue;
					}
					this.props.setVariable(varName, String.valueOf(game.manager.font
							.getInt(name)));
				} else if (selector.toUpperCase().equals("S")) {
					if (game.globals == null) {
						continue;
					}
					this.props.setVariable(varName, String.valueOf(game.globals.getInt(name)));
				} else if (selector.toUpperCase().equals("E")) {
					if (target == null) {
						continue;
					}
					this.props.setVariable(varName, String.valueOf(target
							.getValueText(name)));
				}
			} else {
				if (actor == null) {
					continue;
				}
				this.props.setVariable(varName, String.valueOf(actor
						.getValueText(varName)));
			}
		}
	}

	/**
	 * Writes an evaluated expression using the same prefixes as applyPropertyRefs, except that H
	 * writes to the player rather than the source. A type byte of 0 takes the numeric result; any
	 * other value takes the boolean result. Errors are printed and swallowed.
	 */
	public final void setPropValue(Sprite target, String path,
			ExpressionEvaluator evaluator) {
		try {
			if (path.indexOf(".") >= 0) {
				String selector = path.substring(0,
						path.indexOf("."));
				String name = path.substring(path.indexOf(".") + 1,
						path.length());
				if (selector.toUpperCase().equals("H")) {
					if (game.player == null) {
						return;
					}
					if (game.player.getByteValue(name) == 0) {
						game.player.setValue(name, String.valueOf(evaluator.evaluate()));
					} else {
						game.player.setFlag(name, evaluator.evaluateBoolean());
					}
				} else if (selector.toUpperCase().equals("P")) {
					if (game.manager.font == null) {
						return;
					}
					if (game.manager.font.getKind(name) == 0) {
						game.manager.font.putInt(name, evaluator.evaluate());
					} else {
						game.manager.font.putBoolean(name, evaluator.evaluateBoolean());
					}
				} else if (selector.toUpperCase().equals("S")) {
					if (game.globals == null) {
						return;
					}
					if (game.globals.getKind(name) == 0) {
						game.globals.putInt(name, evaluator.evaluate());
					} else {
						game.globals.putBoolean(name, evaluator.evaluateBoolean());
					}
				} else if (selector.toUpperCase().equals("E")) {
					if (target == null) {
						return;
					}
					if (target.getByteValue(name) == 0) {
						target.setValue(name, String.valueOf(evaluator.evaluate()));
					} else {
						target.setFlag(name, evaluator.evaluateBoolean());
					}
				}
			} else {
				if (target == null) {
					return;
				}
				if (target.getByteValue(path) == 0) {
					target.setValue(path, String.valueOf(evaluator.evaluate()));
				} else {
					target.setFlag(path, evaluator.evaluateBoolean());
				}
			}
		} catch (Exception ex) {
			System.out
					.println(new StringBuffer().append("setPropValue:")
							.append(ex.toString()).toString());
		}
	}

	private void applyRule(Sprite source, Sprite target, RuleData rule,
			int eventKind) {
		// For event-driven calls, targets whose colorMode is not 0 or 3 are skipped.
		if (eventKind >= 0 && target.colorMode != 0 && target.colorMode != 3) {
			return;
		}
		for (int i = 0; i < rule.paramCodes.length; i++) {
			if (rule.codeA[i] != eventKind && eventKind != -1) {
				continue;
			}
			Sprite actor = null;
			// A negative paramCode makes the rule act on the target itself.
			if (rule.paramCodes[i] >= 0) {
				actor = game.findSpriteAt(rule.paramCodes[i],
						rule.paramKinds[i]);
			} else {
				actor = target;
			}
			if (actor == null) {
				continue;
			}
			boolean conditionMet = true;
			// An empty condition counts as true; an evaluation error counts as false.
			if (rule.paramStrings[i].trim().length() > 0) {
				this.applyPropertyRefs(source, target, actor,
						rule.paramStrings[i]);
				try {
					conditionMet = this.props.evaluateBoolean();
				} catch (Exception ex) {
					conditionMet = false;
					System.out.println(ex.toString());
				}
			}
			if (conditionMet) {
				this.applyEffect(source, target, actor, rule, i, 0);
			}
		}
	}

	/**
	 * Mode 0 applies the state change and animation, and it is skipped while the actor's hitStreak
	 * is non-zero or when valueA is negative. The property update at the end runs in every mode
	 * unless it was deferred.
	 */
	public final void applyEffect(Sprite source, Sprite target, Sprite actor,
			RuleData rule, int index, int mode) {
		if (mode == 0) {
			if (rule.valueA[index] < 0 || actor.hitStreak != 0) {
				return;
			}
			actor.paused = rule.flagA[index];
			actor.setInteractive(rule.flagB[index]);
			if (rule.kindA[index] == 1) {
				actor.setMirrored(!actor.mirrored);
			}
			if (rule.valueC[index] >= 0) {
				actor.posX = rule.valueC[index];
			}
			if (rule.valueD[index] >= 0) {
				actor.posY = rule.valueD[index];
			}
			if (rule.valueB[index] != -1) {
				Sprite sprite = game.findSpriteAt(rule.valueB[index],
						rule.kindC[index]);
				if (sprite != null) {
					if (rule.codeC[index] == 1) {
						game.beginPath(game.player, sprite);
					}
					game.setPlayer(sprite);
				}
			}
			// codeB holds the state plus one, so 0 means no change; for example, 3 sets state 2.
			if (rule.codeB[index] > 0) {
				game.setState((byte) (rule.codeB[index] - 1));
			}
			if (!rule.paramFlags[index]) {
				// payload holds big-endian 16-bit action indexes
				byte[] payload = (byte[]) rule.payloadA.elementAt(index);
				int[] actionIndexes = new int[(short) (payload.length / 2)];
				for (int i = 0; i < actionIndexes.length; i++) {
					// the low byte is unsigned, so bytes 00 90 give 144
					actionIndexes[i] = DataUtil.shortAt(payload, i * 2);
				}
				if (actionIndexes.length > 0) {
					if (actionIndexes.length > 1) {
						// For several actions, the last one is passed as the action to hold after
						// the sequence. A single action is replayed only when it is not already
						// the current one.
						actor.playSequence(actionIndexes,actionIndexes[actionIndexes.length - 1]);
					} else if (actor.actionIndex != actionIndexes[0]) {
						actor.playSequence(actionIndexes, -1);
					}
					target.targetIndex = 0;
				}
			} else {
				actor.setStepLimit(this.effectSteps[rule.paramValues[index]]);
				actor.setEffectIndex(rule.paramValues[index]);
			}
			actor.hitStreak = rule.valueA[index];
			actor.holdCount = 0;
			byte[] payload = (byte[]) rule.payloadB.elementAt(index);
			if (payload.length > 0) {
				int[] actionIndexes = new int[(short) (payload.length / 2)];
				for (int i = 0; i < actionIndexes.length; i++) {
					actionIndexes[i] = DataUtil.shortAt(payload, i * 2);
				}
				actor.nextActions = actionIndexes;
			}
			// remember the trigger so the property update can run once the effect ends
			if (actor.hitStreak > 0 && rule.flagC[index]) {
				actor.deferredSource = source;
				actor.deferredTarget = target;
				actor.deferredActor = actor;
				actor.deferredRule = rule;
				actor.deferredIndex = index;
				return;
			}
		}
		if (rule.textB[index].length() > 0) {
			this.applyPropertyRefs(source, target, actor,
					rule.textB[index]);
			this.setPropValue(actor, rule.textA[index], this.props);
		}
	}

	/**
	 * Once the target is ready (targetIndex set, or its animation and finished flags both true),
	 * picks at random one entry whose horizontal distance lies in [min, max], where a negative
	 * bound means unbounded. It then acts only if the source type and action match and the
	 * rectangles overlap.
	 */
	public final void updateAi(Sprite source, Sprite target) {
		if (target.nextAction == -1) {
			return;
		}
		if (target.targetIndex != 0 || target.animDone
				&& target.finished) {
			target.targetIndex = 1;
			AiRule aiLogic = (AiRule) this.aiRules
					.elementAt(target.nextAction);
			int length = aiLogic.minDistances.length;
			this.candidates.removeAllElements();
			for (int i = 0; i < length; i++) {
				short minDistance = aiLogic.minDistances[i];
				short maxDistance = aiLogic.maxDistances[i];
				int distance = source.posX - target.posX;
				if (distance < 0) {
					distance = -distance;
				}
				if ((minDistance < 0 || distance >= minDistance) && (maxDistance < 0 || distance <= maxDistance)) {
					this.candidates
							.addElement(new StringBuffer().append(i).toString());
				}
			}
			int size = this.candidates.size();
			if (size <= 0) {
				return;
			}
			// Candidates are stored as decimal strings and parsed back here.
			int slot = DataUtil.randomRange(0, size - 1);
			int pick = Integer.parseInt((String) this.candidates
					.elementAt(slot));
			if ((aiLogic.sourceActions[pick] != -1 && source.actionIndex != aiLogic.sourceActions[pick])
					|| source.spriteId != aiLogic.sourceTypes[pick]) {
				return;
			}
			short[] sourceRect = source.getBodyBox();
			if (!DataUtil.rectsOverlap(sourceRect, target.homeBox)) {
				return;
			}
			// Sprite types 72 and 70 face the opposite way from all others, and a tie in posX is
			// also treated differently.
			if (target.spriteId != 72 && target.spriteId != 70) {
				if (source.posX > target.posX) {
					target.setMirrored(false);
				} else {
					target.setMirrored(true);
				}
			} else if (source.posX <= target.posX) {
				target.setMirrored(false);
			} else {
				target.setMirrored(true);
			}
			// An entry with no duration, or a target that is not yet finished, plays its sequence
			// at once. Otherwise the duration becomes hitStreak, but only when none is already
			// running.
			if (aiLogic.durations[pick] <= 0 || !target.finished) {
				byte[] payload = (byte[]) aiLogic.sequences.elementAt(pick);
				int[] actionIndexes = new int[(short) (payload.length / 2)];
				for (int i = 0; i < actionIndexes.length; i++) {
					actionIndexes[i] = DataUtil.shortAt(payload, i * 2);
				}
				if (actionIndexes.length > 0) {
					if (actionIndexes.length > 1) {
						target.playSequence(actionIndexes, actionIndexes[actionIndexes.length - 1]);
					} else if (target.actionIndex != actionIndexes[0]) {
						target.playSequence(actionIndexes, -1);
					}
					target.setAction(4);
					target.targetIndex = 0;
				}
				return;
			}
			if (aiLogic.durations[pick] < 0 || target.hitStreak != 0) {
				return;
			}
			target.hitStreak = aiLogic.durations[pick];
			target.holdCount = 0;
			byte[] payload = (byte[]) aiLogic.sequences.elementAt(pick);
			int[] actionIndexes = new int[(short) (payload.length / 2)];
			for (int i = 0; i < actionIndexes.length; i++) {
				actionIndexes[i] = DataUtil.shortAt(payload, i * 2);
			}
			if (actionIndexes.length > 0) {
				if (actionIndexes.length > 1) {
					target.playSequence(actionIndexes, actionIndexes[actionIndexes.length - 1]);
				} else if (target.actionIndex != actionIndexes[0]) {
					target.playSequence(actionIndexes, -1);
				}
				target.setAction(4);
				target.targetIndex = 0;
			}
		}
	}
}
