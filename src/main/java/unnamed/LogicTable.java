/*
 * Loads rule tables from two binary resources and applies them to sprites at run time. loadLogic
 * reads, in one fixed order, global values, variable names, per-type base stats, movement effects,
 * interaction rules and starting property values. loadAi reads per-cell AI entries and links
 * sprites to them through nextAction. triggerPair and fireTriggers filter rules for a source and
 * target pair and pass matches to applyRule, which tests each parameter's condition and hands
 * those that pass to applyEffect. updateAi picks a random AI entry whose distance range fits and
 * plays its action sequence on the target. One evaluator is shared, so each expression is loaded
 * by applyPropertyRefs just before it is evaluated.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class LogicTable {

	/**
	 * Shared by every condition and property update, so its variables belong to whichever
	 * expression was loaded last.
	 */
	public ExpressionEvaluator evaluator = null;
	private GameEngine game = null;
	/**
	 * These effect arrays are indexed by effect index, the value baseEffects and rule
	 * effectIndexes refer to.
	 */
	public short[] effectStepX = null;
	public short[] effectStepY = null;
	public short[] effectVelocityStepX = null;
	public short[] effectVelocityStepY = null;
	public boolean[] effectReverses = null;
	/**
	 * Step count per effect, passed to setStepLimit whenever that effect is applied.
	 */
	private short[] effectSteps = null;
	private String[] names = null;
	private byte[] nameKinds = null;
	private RuleData[] rules = null;
	/**
	 * These four arrays are indexed by spriteId and are read by applyBaseStats.
	 */
	private short[] baseEffects = null;
	private short[] baseTicksPerStep = null;
	private boolean[] baseFalls = null;
	private byte[] baseColorModes = null;
	private short[] indexTable = null;
	private byte[] typeTable = null;
	private String[] keysA = null, keysB = null, keysC = null;
	/**
	 * Cell arrays are parallel to aiRules: entry j here describes aiRules element j.
	 */
	private short[] cellIds = null;
	private short[] cellKinds = null;
	private short[] cellA = null;
	private short[] cellB = null;
	private Vector aiRules = null;
	/**
	 * Scratch list reused by every updateAi call and cleared at the start of each pick.
	 */
	private Vector candidates = new Vector();

	public LogicTable(GameEngine game) {
		this.evaluator = new ExpressionEvaluator();
		this.game = game;
		this.aiRules = new Vector();
	}

	public final void release() {
		this.evaluator = null;
		this.effectReverses = null;
		this.effectVelocityStepY = null;
		this.effectVelocityStepX = null;
		this.effectStepX = null;
		this.effectStepY = null;
		this.effectSteps = null;
		this.rules = null;
		this.baseEffects = null;
		this.baseTicksPerStep = null;
		this.baseFalls = null;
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

	public final void loadLogic(String filename) {
		DataInputStream dataInputStream = null;

		dataInputStream = new DataInputStream(this.getClass()
				.getResourceAsStream(filename));
		try {
			// The stream is read strictly in sequence, so each block must be read in this order
			// for the following reads to line up.
			game.globals.load(dataInputStream);
			short nameCount = dataInputStream.readShort();
			names = new String[nameCount];
			this.nameKinds = new byte[nameCount];
			for (int i = 0; i < nameCount; i++) {
				byte[] buffer = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(buffer);
				this.names[i] = new String(buffer);
				this.nameKinds[i] = dataInputStream.readByte();
			}
			// Each name becomes a game variable starting at "0" with its kind. Sprites already in
			// game.objects get a values array with one slot per name, so sprites created later do
			// not get one here.
			for (int i = 0; i < this.names.length; i++) {
				game.addVariable(this.names[i], "0", this.nameKinds[i]);
			}
			for (int i = 0; i < game.objects.size(); i++) {
				Sprite sprite = (Sprite) game.objects.elementAt(i);
				sprite.values = new int[nameCount];
			}
			short typeCount = dataInputStream.readShort();
			this.baseEffects = new short[typeCount];
			this.baseTicksPerStep = new short[typeCount];
			this.baseFalls = new boolean[typeCount];
			this.baseColorModes = new byte[typeCount];
			for (int i = 0; i < typeCount; i++) {
				this.baseEffects[i] = dataInputStream.readShort();
				this.baseTicksPerStep[i] = dataInputStream.readShort();
				this.baseFalls[i] = dataInputStream.readBoolean();
				this.baseColorModes[i] = dataInputStream.readByte();
			}
			short effectCount = dataInputStream.readShort();
			this.effectStepX = new short[effectCount];
			this.effectStepY = new short[effectCount];
			this.effectVelocityStepX = new short[effectCount];
			this.effectVelocityStepY = new short[effectCount];
			this.effectReverses = new boolean[effectCount];
			this.effectSteps = new short[effectCount];
			for (int i = 0; i < effectCount; i++) {
				// A length-prefixed block is skipped before each effect's numbers.
				short skipLen = dataInputStream.readShort();
				dataInputStream.skip(skipLen);
				this.effectStepX[i] = dataInputStream.readShort();
				this.effectStepY[i] = dataInputStream.readShort();
				this.effectVelocityStepX[i] = dataInputStream.readShort();
				this.effectVelocityStepY[i] = dataInputStream.readShort();
				this.effectReverses[i] = dataInputStream.readBoolean();
				this.effectSteps[i] = dataInputStream.readShort();
			}
			short ruleCount = dataInputStream.readShort();
			this.rules = new RuleData[ruleCount];
			for (int i = 0; i < ruleCount; i++) {
				this.rules[i] = new RuleData(this);
				this.rules[i].eventOnly = dataInputStream.readBoolean();
				this.rules[i].mode = dataInputStream.readByte();
				this.rules[i].sourceType = dataInputStream.readShort();
				this.rules[i].sourceRange = dataInputStream.readByte();
				this.rules[i].sourceAction = dataInputStream.readShort();
				this.rules[i].targetType = dataInputStream.readShort();
				this.rules[i].targetRange = dataInputStream.readByte();
				this.rules[i].targetAction = dataInputStream.readShort();
				short paramCount = dataInputStream.readShort();
				this.rules[i].actorTypes = new short[paramCount];
				this.rules[i].actorRanges = new byte[paramCount];
				this.rules[i].usesEffect = new boolean[paramCount];
				this.rules[i].effectIndexes = new short[paramCount];
				this.rules[i].conditions = new String[paramCount];
				this.rules[i].pauses = new boolean[paramCount];
				this.rules[i].interactive = new boolean[paramCount];
				this.rules[i].defers = new boolean[paramCount];
				this.rules[i].flipsMirror = new byte[paramCount];
				this.rules[i].hitStreaks = new short[paramCount];
				this.rules[i].kindB = new byte[paramCount];
				this.rules[i].playerTypes = new short[paramCount];
				this.rules[i].playerRanges = new byte[paramCount];
				this.rules[i].propertyPaths = new String[paramCount];
				this.rules[i].propertyExpressions = new String[paramCount];
				this.rules[i].eventKinds = new byte[paramCount];
				this.rules[i].nextStates = new byte[paramCount];
				this.rules[i].pansCamera = new byte[paramCount];
				this.rules[i].moveToX = new short[paramCount];
				this.rules[i].moveToY = new short[paramCount];
				this.rules[i].actionSequences = new Vector(paramCount);
				this.rules[i].nextActionLists = new Vector(paramCount);
				for (int j = 0; j < paramCount; j++) {
					this.rules[i].actorTypes[j] = dataInputStream
							.readShort();
					this.rules[i].actorRanges[j] = dataInputStream
							.readByte();
					this.rules[i].usesEffect[j] = dataInputStream
							.readBoolean();
					// The count byte gives the number of 16-bit entries, so a count of 3 reads 6
					// bytes.
					byte[] buffer = new byte[dataInputStream.readByte() * 2];
					dataInputStream.readFully(buffer);
					this.rules[i].actionSequences.addElement(buffer);
					buffer = new byte[dataInputStream.readShort()];
					dataInputStream.readFully(buffer);
					this.rules[i].conditions[j] = new String(buffer);
					buffer = new byte[dataInputStream.readShort()];
					dataInputStream.readFully(buffer);
					this.rules[i].propertyPaths[j] = new String(buffer);
					buffer = new byte[dataInputStream.readShort()];
					dataInputStream.readFully(buffer);
					this.rules[i].propertyExpressions[j] = new String(buffer);
					this.rules[i].eventKinds[j] = dataInputStream.readByte();
					this.rules[i].pauses[j] = dataInputStream.readBoolean();
					this.rules[i].interactive[j] = dataInputStream.readBoolean();
					this.rules[i].defers[j] = dataInputStream.readBoolean();
					this.rules[i].flipsMirror[j] = dataInputStream.readByte();
					this.rules[i].hitStreaks[j] = dataInputStream.readShort();
					// Stored in the short array but read from a single byte.
					this.rules[i].effectIndexes[j] = dataInputStream.readByte();
					buffer = new byte[dataInputStream.readByte() * 2];
					dataInputStream.readFully(buffer);
					this.rules[i].nextActionLists.addElement(buffer);
					this.rules[i].playerTypes[j] = dataInputStream.readShort();
					this.rules[i].playerRanges[j] = dataInputStream.readByte();
					this.rules[i].nextStates[j] = dataInputStream.readByte();
					this.rules[i].pansCamera[j] = dataInputStream.readByte();
					this.rules[i].moveToX[j] = dataInputStream.readShort();
					this.rules[i].moveToY[j] = dataInputStream.readShort();
				}
			}
			// Each block names a category and lists key and value pairs; values are read as shorts
			// and passed on as decimal text.
			short propCount = dataInputStream.readShort();
			for (int i = 0; i < propCount; i++) {
				short categoryId = dataInputStream.readShort();
				short keyCount = dataInputStream.readShort();
				for (int j = 0; j < keyCount; j++) {
					byte[] keyBytes = new byte[dataInputStream.readShort()];
					dataInputStream.readFully(keyBytes);
					String keyName = new String(keyBytes);
					String keyValue = new StringBuffer()
							.append(dataInputStream.readShort()).toString();
					int varIndex = -1;
					// category 0 values are taken from the saved state when one exists
					if (categoryId == 0 && GameScreen.carriedValues != null
							&& (varIndex = game.readVariable(keyName)) != -1) {
						keyValue = String.valueOf(GameScreen.carriedValues[varIndex]);
					}
					// Applied in file order, so a later key with the same name in a category is
					// applied after the earlier one.
					game.applyStatsByType(categoryId, keyName, keyValue);
				}
			}
		} catch (Exception ex) {
			// Any read error ends the load. Arrays filled before the error stay, and later tables
			// keep their earlier values or null.
			ex.printStackTrace();
			System.out.println(new StringBuffer().append("Load Logic file Error:")
					.append(ex.toString()).toString());
		}
		// The close is attempted whether or not loading failed.
		try {
			dataInputStream.close();
		} catch (Exception ex) {
		}
	}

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
				this.cellKinds[i] = dataInputStream.readByte();
				// cellB is read before cellA.
				this.cellB[i] = dataInputStream.readShort();
				this.cellA[i] = dataInputStream.readShort();
				short entryCount = dataInputStream.readShort();
				// One AiRule is added per cell, so the aiRules index matches the cell index j
				// stored in nextAction below.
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
					// The count byte gives the number of 16-bit action indexes, as in loadLogic.
					byte[] buffer = new byte[dataInputStream.readByte() * 2];
					dataInputStream.readFully(buffer);
					aiLogic.sequences.addElement(buffer);
					aiLogic.durations[j] = dataInputStream.readShort();
				}
			}
			// Every sprite is checked against every cell. A cell with a non-negative kind needs
			// the sprite's range at groupIndex to equal it, and it overrides any earlier link. A
			// negative kind links by type alone, and only while the sprite has no link yet.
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

	public final void applyBaseStats(Sprite sprite) {
		// Types beyond the loaded table are left unchanged.
		if (sprite.spriteId >= this.baseTicksPerStep.length) {
			return;
		}
		short value = 0;
		// Only values 0 to 32766 are applied, so negative values and 32767 leave the sprite's
		// effect and step limit as they were.
		if ((value = this.baseEffects[sprite.spriteId]) < 32767 && value >= 0) {
			sprite.setEffectIndex(value);
			sprite.setStepLimit(this.effectSteps[value]);
		}
		if ((value = this.baseTicksPerStep[sprite.spriteId]) < 32767 && value >= 0) {
			sprite.setMoveAction(value);
		}
		// Colour mode and fall flag are always copied, unlike the two values above.
		sprite.colorMode = this.baseColorModes[sprite.spriteId];
		sprite.falls = this.baseFalls[sprite.spriteId];
	}

	/**
	 * Applies every rule that is not eventOnly and whose source and target filters match. A -1
	 * filter matches anything; mode 1 also checks the current action index. eventKind -1 lets every
	 * parameter of the rule apply.
	 */
	public final void triggerPair(Sprite source, Sprite target) {
		for (int i = 0; i < this.rules.length; i++) {
			RuleData rule = this.rules[i];
			// A non-negative range requires the sprite to be the one its owner finds at that range
			// for its own type, so other sprites of the same type do not match.
			if (rule.eventOnly
					|| (rule.sourceType != source.spriteId && rule.sourceType != -1)
					|| (rule.sourceRange >= 0 && source.owner.findSpriteAt(
							source.spriteId, rule.sourceRange) != source)
					|| (rule.mode == 1 && rule.sourceAction != source.actionIndex && rule.sourceAction != -1)
					|| (rule.targetType != target.spriteId && rule.targetType != -1)
					|| (rule.targetRange >= 0 && target.owner.findSpriteAt(
							target.spriteId, rule.targetRange) != target)
					|| (rule.mode == 1 && rule.targetAction != target.actionIndex && rule.targetAction != -1)) {
				continue;
			}
			// Passing -1 means applyRule applies every parameter, whatever its eventKinds value.
			this.applyRule(source, target, rule, -1);
		}
	}

	/**
	 * Same filter as triggerPair but with the eventOnly test inverted, so only eventOnly rules fire
	 * here, and only parameters whose eventKinds entry equals eventKind.
	 */
	public final void fireTriggers(Sprite source, Sprite target, int eventKind) {
		for (int i = 0; i < this.rules.length; i++) {
			RuleData rule = this.rules[i];
			if (!rule.eventOnly
					|| (rule.sourceType != source.spriteId && rule.sourceType != -1)
					|| (rule.sourceRange >= 0 && source.owner.findSpriteAt(
							source.spriteId, rule.sourceRange) != source)
					|| (rule.mode == 1 && rule.sourceAction != source.actionIndex && rule.sourceAction != -1)
					|| (rule.targetType != target.spriteId && rule.targetType != -1)
					|| (rule.targetRange >= 0 && target.owner.findSpriteAt(
							target.spriteId, rule.targetRange) != target)
					|| (rule.mode == 1 && rule.targetAction != target.actionIndex && rule.targetAction != -1)) {
				continue;
			}
			// Here the caller's eventKind limits which parameters run, and applyRule also skips
			// targets whose colour mode is not 0 or 3.
			this.applyRule(source, target, rule, eventKind);
		}
	}

	/**
	 * Loads the expression and fills each referenced variable. A prefix before the first dot picks
	 * the source: H source, P manager values, S game globals, E target; a name with no dot reads
	 * from actor. An unknown prefix or a missing source leaves that variable unset.
	 */
	public final void applyPropertyRefs(Sprite source, Sprite target,
			Sprite actor, String expression) {
		String varName = null;
		// Loading the expression fills evaluator.variables with the names it references, which the
		// loop then sets one by one.
		this.evaluator.setExpression(expression);
		Enumeration keys = this.evaluator.variables.keys();
		while (keys.hasMoreElements()) {
			varName = (String) keys.nextElement();
			// Only the first dot splits the name, so "H.a.b" reads key "a.b" from the source.
			if (varName.indexOf(".") >= 0) {
				String selector = varName.substring(0,
						varName.indexOf("."));
				String name = varName.substring(varName.indexOf(".") + 1,
						varName.length());
				// The prefix check ignores case, so "h.x" and "H.x" read the same value.
				if (selector.toUpperCase().equals("H")) {
					if (source == null) {
						continue;
					}
					this.evaluator.setVariable(varName, String.valueOf(source
							.getValueText(name)));
				} else if (selector.toUpperCase().equals("P")) {
					if (game.manager.values == null) {
						continue;
					}
					// P and S values are read with getInt, while H, E and undotted names go
					// through getValueText.
					this.evaluator.setVariable(varName, String.valueOf(game.manager.values
							.getInt(name)));
				} else if (selector.toUpperCase().equals("S")) {
					if (game.globals == null) {
						continue;
					}
					this.evaluator.setVariable(varName, String.valueOf(game.globals.getInt(name)));
				} else if (selector.toUpperCase().equals("E")) {
					if (target == null) {
						continue;
					}
					this.evaluator.setVariable(varName, String.valueOf(target
							.getValueText(name)));
				}
			} else {
				if (actor == null) {
					continue;
				}
				this.evaluator.setVariable(varName, String.valueOf(actor
						.getValueText(varName)));
			}
		}
	}

	public final void setPropValue(Sprite target, String path,
			ExpressionEvaluator evaluator) {
		try {
			// The prefixes match those of applyPropertyRefs, but H here writes to game.player
			// rather than to a source sprite.
			if (path.indexOf(".") >= 0) {
				String selector = path.substring(0,
						path.indexOf("."));
				String name = path.substring(path.indexOf(".") + 1,
						path.length());
				if (selector.toUpperCase().equals("H")) {
					if (game.player == null) {
						return;
					}
					// A byte kind of 0 takes the integer result; any other kind takes the boolean
					// result.
					if (game.player.getByteValue(name) == 0) {
						game.player.setValue(name, String.valueOf(evaluator.evaluate()));
					} else {
						game.player.setFlag(name, evaluator.evaluateBoolean());
					}
				} else if (selector.toUpperCase().equals("P")) {
					if (game.manager.values == null) {
						return;
					}
					// The kind stored for the key picks integer or boolean, as for sprites.
					if (game.manager.values.getKind(name) == 0) {
						game.manager.values.putInt(name, evaluator.evaluate());
					} else {
						game.manager.values.putBoolean(name, evaluator.evaluateBoolean());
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
		// An event call does nothing for a target whose colour mode is not 0 or 3.
		if (eventKind >= 0 && target.colorMode != 0 && target.colorMode != 3) {
			return;
		}
		for (int i = 0; i < rule.actorTypes.length; i++) {
			// With eventKind -1 every parameter runs; otherwise only parameters tagged with that
			// exact kind run.
			if (rule.eventKinds[i] != eventKind && eventKind != -1) {
				continue;
			}
			Sprite actor = null;
			// A negative actorType makes the rule act on the target itself.
			if (rule.actorTypes[i] >= 0) {
				actor = game.findSpriteAt(rule.actorTypes[i],
						rule.actorRanges[i]);
			} else {
				actor = target;
			}
			// A positive actor type with no sprite at that range skips the parameter.
			if (actor == null) {
				continue;
			}
			boolean conditionMet = true;
			// A blank condition counts as met.
			if (rule.conditions[i].trim().length() > 0) {
				this.applyPropertyRefs(source, target, actor,
						rule.conditions[i]);
				// An expression that throws counts as not met, so that parameter does nothing.
				try {
					conditionMet = this.evaluator.evaluateBoolean();
				} catch (Exception ex) {
					conditionMet = false;
					System.out.println(ex.toString());
				}
			}
			if (conditionMet) {
				// Mode 0 asks for the full effect, so the state and animation part can run,
				// subject to the hitStreak check.
				this.applyEffect(source, target, actor, rule, i, 0);
			}
		}
	}

	/**
	 * Mode 0 applies the state change and animation, and it is skipped while the actor's hitStreak
	 * is non-zero or when hitStreaks is negative. The property update at the end runs in every mode
	 * unless it was deferred.
	 */
	public final void applyEffect(Sprite source, Sprite target, Sprite actor,
			RuleData rule, int index, int mode) {
		if (mode == 0) {
			// A negative streak in the rule, or an actor still in a streak, skips the whole call,
			// property update included.
			if (rule.hitStreaks[index] < 0 || actor.hitStreak != 0) {
				return;
			}
			actor.paused = rule.pauses[index];
			actor.setInteractive(rule.interactive[index]);
			if (rule.flipsMirror[index] == 1) {
				actor.setMirrored(!actor.mirrored);
			}
			if (rule.moveToX[index] >= 0) {
				actor.posX = rule.moveToX[index];
			}
			if (rule.moveToY[index] >= 0) {
				actor.posY = rule.moveToY[index];
			}
			// A player type of -1 keeps the current player. With pansCamera 1, the path starts at
			// the old player before control moves to the new sprite.
			if (rule.playerTypes[index] != -1) {
				Sprite sprite = game.findSpriteAt(rule.playerTypes[index],
						rule.playerRanges[index]);
				if (sprite != null) {
					if (rule.pansCamera[index] == 1) {
						game.beginPath(game.player, sprite);
					}
					game.setPlayer(sprite);
				}
			}
			// nextStates holds the state plus one, so 0 means no change; for example, 3 sets state 2.
			if (rule.nextStates[index] > 0) {
				game.setState((byte) (rule.nextStates[index] - 1));
			}
			if (!rule.usesEffect[index]) {
				// payload holds big-endian 16-bit action indexes
				byte[] payload = (byte[]) rule.actionSequences.elementAt(index);
				int[] actionIndexes = new int[(short) (payload.length / 2)];
				for (int i = 0; i < actionIndexes.length; i++) {
					// the low byte is unsigned, so bytes 00 90 give 144
					actionIndexes[i] = DataUtil.shortAt(payload, i * 2);
				}
				if (actionIndexes.length > 0) {
					// A sequence of several actions ends on its last index. A single action is
					// played only if the actor is not already in it, which avoids restarting it.
					if (actionIndexes.length > 1) {
						actor.playSequence(actionIndexes,actionIndexes[actionIndexes.length - 1]);
					} else if (actor.actionIndex != actionIndexes[0]) {
						actor.playSequence(actionIndexes, -1);
					}
					// This resets the target's targetIndex, not the actor's, which lets updateAi
					// run on the target again.
					target.targetIndex = 0;
				}
			} else {
				// The effect branch sets a step limit and effect index in place of playing
				// actions.
				actor.setStepLimit(this.effectSteps[rule.effectIndexes[index]]);
				actor.setEffectIndex(rule.effectIndexes[index]);
			}
			actor.hitStreak = rule.hitStreaks[index];
			actor.holdCount = 0;
			byte[] payload = (byte[]) rule.nextActionLists.elementAt(index);
			// An empty list keeps the actor's previous nextActions.
			if (payload.length > 0) {
				int[] actionIndexes = new int[(short) (payload.length / 2)];
				for (int i = 0; i < actionIndexes.length; i++) {
					actionIndexes[i] = DataUtil.shortAt(payload, i * 2);
				}
				actor.nextActions = actionIndexes;
			}
			// remember the trigger so the property update can run once the effect ends
			if (actor.hitStreak > 0 && rule.defers[index]) {
				actor.deferredSource = source;
				actor.deferredTarget = target;
				actor.deferredActor = actor;
				actor.deferredRule = rule;
				actor.deferredIndex = index;
				return;
			}
		}
		// This runs directly for modes other than 0, or for mode 0 when the update was not
		// deferred. The expression is loaded first so that the evaluator holds its variables when
		// setPropValue evaluates it.
		if (rule.propertyExpressions[index].length() > 0) {
			this.applyPropertyRefs(source, target, actor,
					rule.propertyExpressions[index]);
			this.setPropValue(actor, rule.propertyPaths[index], this.evaluator);
		}
	}

	public final void updateAi(Sprite source, Sprite target) {
		// A nextAction of -1 means loadAi linked no AI cell to this sprite.
		if (target.nextAction == -1) {
			return;
		}
		// The && binds first: this runs if targetIndex is non-zero, or if the animation is done
		// and the sprite is finished. Setting targetIndex to 1 keeps later calls passing until a
		// sequence resets it.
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
				// Only horizontal distance counts.
				int distance = source.posX - target.posX;
				if (distance < 0) {
					distance = -distance;
				}
				// A negative bound is open. With min 0 and max 40, a distance of 30 qualifies and
				// a distance of 50 does not.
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
			// A pick whose source type or action does not fit ends this call without trying
			// another candidate; targetIndex stays 1, so the next call picks again.
			if ((aiLogic.sourceActions[pick] != -1 && source.actionIndex != aiLogic.sourceActions[pick])
					|| source.spriteId != aiLogic.sourceTypes[pick]) {
				return;
			}
			short[] sourceRect = source.getBodyBox();
			// The source's body box must overlap the target's home box before the target reacts.
			if (!DataUtil.rectsOverlap(sourceRect, target.homeBox)) {
				return;
			}
			// Types 72 and 70 use the opposite facing rule from all other types.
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
			// Entries with no duration, or targets that are not finished, play the sequence at
			// once without starting a streak.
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
			// Reached only when the duration is positive and the target is finished, so the
			// sequence then plays only if no streak is running.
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
