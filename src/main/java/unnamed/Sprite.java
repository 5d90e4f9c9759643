/*
 * Animated game object tied to a GameEngine and its SpriteBank. It holds world position, motion,
 * frame playback, state bit flags, and a values array addressed by variable names that the owner
 * resolves. init stores the owner and bank before loadFrame and loadMotion read the first frame
 * and velocity for the action; setAction and resetAnimation reload both. Each draw goes through
 * drawSprite, which decides whether frames may advance, into render. render handles queued action
 * sequences, deferred rule effects, frame delays and loop limits, then draws any attached sprite.
 * stepEffect moves the sprite by per-step amounts from the owner's events tables while its move
 * action plays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 角色
public final class Sprite
{
    public Sprite attached = null;             // 子精灵
    public int posX;                           // 在世界中的X和Y坐标
    int posY;
    public int spawnX;
    public int spawnY;
    public int previousY;
    /**
     * settledX and settledY take the start position in init. velocityX and velocityY come from
     * loadMotion and are changed by stepEffect.
     */
    public int settledX, settledY, velocityX, velocityY;
    /**
     * accelX and accelY are loaded from motion[2] and motion[3] in loadMotion.
     */
    int accelX, accelY, spriteGroup;
    public boolean flipped, mirrored;          // 翻转和镜像
    public short[] bodyBox = new short[4];
    private short[] attackBox = new short[4];
    public short[] homeBox = new short[4];
    public GameEngine owner = null;           // 谁拥有这个精灵
    private SpriteBank spriteTable = null;
    public int spriteId = -1;                   // 精灵类型编号
    public int actionIndex = -1;                // 动作标识
    private int frameTotal = -1;                // 帧总数
    private int frameIndex = 0;                 // 帧索引编号
    private int currentFrame = -1;              // 目前的框架
    public int frameDelay = 0;                 // 帧延迟
    private int loopLimit = -1;                 // 循环次数上限，-1 = 不限
    private int loopCount = 0;                  // 循环计数
    private boolean forward = true;             // 方向；true = 正向单帧，false = 反向单帧
    public boolean finished = false;                 // 动画完成
    /**
     * render counts hits and advances frames only while this equals 1; every action change sets it
     * back to 1.
     */
    private int animating = 1;                 // 计算动画帧
    private boolean active = true;
    private boolean interactive = true;
    public boolean paused = false;
    /**
     * render checks returnDone, repeatDone and animDone in that order, each only once finished is
     * true, and acts on the first one that is false.
     */
    private boolean returnDone = true;                 // 顺序结束后恢复以前的动画
    private boolean repeatDone = true;                      // 顺序结束后重复以前的动画
    public boolean animDone = true;                      // 动作序列是否结束
    public short[] ranges = null;
    public int zOrder = -1;                    // 深度編號
    public boolean falls = true;
    public int[] values = null;                 // 保存数据变量
    /**
     * effectIndex and effectStart are -1 until setEffectIndex is called; effectStart keeps the
     * first index ever set.
     */
    private short effectIndex = -1;                // 效果的索引，如播放时自动移动，<0表示没有移动
    private short effectStart = -1;            // 效果的初始值
    private short stepLimit = 10;               // N次后更改方向
    private short moveAction = 10;
    public byte colorMode = 0;
    public boolean hidden = true;
    public boolean dead = false;
    public Sprite parent = null;             // 其父精灵
    /**
     * hitStreak is the number of render ticks to wait before the deferred rule and nextActions
     * fire; holdCount counts those ticks.
     */
    public short hitStreak = 0;
    public short holdCount = 0;
    public int[] nextActions = null;          // 下一批动作
    public short nextAction = -1; // 下一个动作
    public byte targetIndex = -1;
    /**
     * Arguments saved for owner.events.applyEffect. They are passed once holdCount reaches
     * hitStreak, and only if deferredRule.defers[deferredIndex] is true.
     */
    public Sprite deferredSource = null, deferredTarget = null, deferredActor = null;
    public RuleData deferredRule = null;                 // 目前的技能
    public int deferredIndex = -1;                  // 技能编号索引
    public boolean locked = false;
    public boolean stuck = false;
    /**
     * Bit set managed by the state methods below; render skips non-player sprites that carry bit
     * 134217728.
     */
    private int stateFlags;
    private int stepCounter = 0;
    private boolean stepDirection = true;
    /**
     * actionQueue is the sequence being played, queueIndex the entry now playing, and queueReturn
     * the action set after the last entry.
     */
    private int[] actionQueue;
    private int queueIndex = 0;
    private int queueReturn = 0;
    /**
     * Gates the end-of-action transitions in render; it starts true and requestUpdate sets it
     * true.
     */
    private boolean needsUpdate = true;

    /**
     * Replaces every flag, unlike addState, which ORs the new bits in.
     */
    public final void setState(int flags) {
        this.stateFlags = 0;
        this.addState(flags);
    }

    public final void addState(int flags) {
        this.stateFlags |= flags;
    }

    /**
     * True when any of the given bits is set, not all of them; for example, flags 0x3 matches a
     * state of 0x1.
     */
    public final boolean hasState(int flags) {
        return (this.stateFlags & flags) != 0;
    }

    public final void removeState(int flags) {
        this.stateFlags &= ~flags;
    }

    public final void clearState() {
        this.stateFlags = 0;
    }

    /**
     * spriteTable must be assigned before loadFrame and loadMotion, which both read it for this id
     * and action.
     */
    private void init(GameEngine engine, int id, int action, int x, int y) {
        this.spriteId = id;
        this.owner = engine;
        this.spriteTable = engine.spriteBank;
        this.actionIndex = action;
        this.setPosition(x, y);
        this.settledX = x;
        this.settledY = y;
        this.ranges = new short[1];
        this.loadFrame();
        this.loadMotion();
    }

    public Sprite(GameEngine engine, int id, int action, int x, int y) {
        this.init(engine, id, action, x, y);
    }

    public Sprite(GameEngine engine, int id, int action, int x, int y, int[] data) {
        this.init(engine, id, action, x, y);
        this.values = data;
    }

    /**
     * Leaves spriteId and actionIndex at -1 with no frame loaded; resetAnimation does nothing
     * until both are set.
     */
    public Sprite(GameEngine engine) {
        this.owner = engine;
        this.spriteTable = engine.spriteBank;
    }

    /**
     * Loads the sheet of this sprite's type into the bank once the type is known.
     */
    public final void loadType() {
        // For id 12, the path built is /spr_12.bin.
        this.spriteTable.loadSprite(this.spriteId, new StringBuffer("/spr_").append(this.spriteId).append(".bin").toString());
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void setStepLimit(short limit) {
        this.stepLimit = limit;
    }

    /**
     * Resetting stepCounter makes the next stepEffect call begin a fresh run of stepLimit steps.
     */
    public final void setMoveAction(short action) {
        this.moveAction = action;
        this.stepCounter = 0;
    }

    public final void setEffectIndex(short index) {
        this.effectIndex = index;
        this.stepCounter = 0;
        if (this.effectStart == -1) {
            this.effectStart = index;
        }

    }

    /**
     * Returns null when the owner knows no such key; with owner.variableKind 0 it returns the number,
     * or "-1" when values is null or too short, otherwise "true"/"false" for non-zero.
     */
    public final String getValueText(String key) {
        int index;
        if ((index = this.owner.readVariable(key)) >= 0) {
            return this.owner.variableKind == 0 ? String.valueOf(index >= 0 && this.values != null && this.values.length > index ? this.values[index] : -1) : String.valueOf(index >= 0 && this.values[index] != 0);
        } else {
            return null;
        }
    }

    public final byte getByteValue(String key) {
        return this.owner.readVariableType(key);
    }

    /**
     * An unknown key gives a negative index and is ignored. Text that is not a whole number makes
     * Integer.parseInt throw NumberFormatException; decreaseValue and increaseValue behave the
     * same way.
     */
    public final void setValue(String key, String value) {
        int index;
        if ((index = this.owner.readVariable(key)) >= 0) {
            this.values[index] = Integer.parseInt(value);
        }

    }

    public final void decreaseValue(String key, String value) {
        int index;
        if ((index = this.owner.readVariable(key)) >= 0) {
            this.values[index] -= Integer.parseInt(value);
        }

    }

    public final void increaseValue(String key, String value) {
        int index;
        if ((index = this.owner.readVariable(key)) >= 0) {
            this.values[index] += Integer.parseInt(value);
        }

    }

    /**
     * Stores true as 1 and false as 0, the encoding getValueText reads back when variableKind is
     * not 0.
     */
    public final void setFlag(String key, boolean flag) {
        int index;
        if ((index = this.owner.readVariable(key)) >= 0) {
            this.values[index] = flag ? 1 : 0;
        }

    }

    /**
     * Moves the sprite one step of its effect only while the current action equals moveAction;
     * after stepLimit steps it either stops or, if the effect reverses, flips direction and
     * restarts the count.
     */
    public final void stepEffect() {
        if (this.active && this.effectIndex != -1) {
            if (this.actionIndex == this.moveAction) {
                ++this.stepCounter;
                // With stepLimit 10, steps 1 to 10 move the sprite and step 11 triggers the
                // reversal check.
                if (this.stepCounter < this.stepLimit + 1) {
                    this.posX += (this.stepDirection ? 1 : -1) * this.owner.events.effectStepX[this.effectIndex];
                    this.posY += (this.stepDirection ? 1 : -1) * this.owner.events.effectStepY[this.effectIndex];
                    this.velocityX += (this.stepDirection ? 1 : -1) * this.owner.events.effectVelocityStepX[this.effectIndex];
                    this.velocityY += (this.stepDirection ? 1 : -1) * this.owner.events.effectVelocityStepY[this.effectIndex];
                    this.owner.moveSprite(this);
                } else if (this.owner.events.effectReverses[this.effectIndex]) {
                    this.stepCounter = 0;
                    this.stepDirection = !this.stepDirection;
                    // Moving backward with a positive x step mirrors the sprite. When spriteId and
                    // actionIndex are set, setMirrored also restarts the action, and its
                    // loadMotion replaces velocityX and velocityY with the action's base values.
                    if (!this.stepDirection && this.owner.events.effectStepX[this.effectIndex] > 0) {
                        this.setMirrored(true);
                    } else {
                        this.setMirrored(false);
                    }
                }
            }

        }
    }

    public final void resetAnimation() {
        if (this.spriteId >= 0 && this.actionIndex >= 0) {
            this.finished = false;
            this.frameIndex = 0;
            this.animating = 1;
            this.loopCount = 0;
            this.loadFrame();
            this.loadMotion();
        }
    }

    /**
     * Example: queue {3,4} with return 1 plays 3, then 4 as render sees each one finish, then sets
     * action 1 with animDone true and queueIndex back to 0.
     */
    public final void playSequence(int[] queue, int returnAction) {
        this.queueIndex = 0;
        this.startSequence(queue, returnAction);
    }

    private void startSequence(int[] queue, int returnAction) {
        this.queueReturn = returnAction;
        this.animDone = false;
        // Only the first entry stores the queue and reloads motion; later entries reuse
        // actionQueue.
        if (this.queueIndex == 0) {
            this.actionQueue = queue;
            this.loadMotion();
        }

        if (this.queueIndex < queue.length) {
            this.setAction(queue[this.queueIndex]);
            this.animating = 1;
        } else {
            this.animDone = true;
            this.queueIndex = 0;
            // A negative returnAction leaves the last queued action in place.
            if (returnAction >= 0) {
                this.setAction(returnAction);
                this.animating = 1;
            }
        }

    }

    // 与startSequence相同，但使用repeatDone标记，结束时不重置animating
    private void repeatSequence(int[] queue, int returnAction) {
        this.queueReturn = returnAction;
        this.repeatDone = false;
        if (this.queueIndex == 0) {
            this.actionQueue = queue;
            this.loadMotion();
        }

        if (this.queueIndex < queue.length) {
            this.setAction(queue[this.queueIndex]);
            this.animating = 1;
        } else {
            this.repeatDone = true;
            this.queueIndex = 0;
            if (returnAction >= 0) {
                this.setAction(returnAction);
            }
        }

    }

    public final void clearLoopLimit(int unused) {
        this.loopLimit = -1;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean value) {
        this.active = value;
    }

    public final boolean isInteractive() {
        return this.interactive;
    }

    public final void setInteractive(boolean value) {
        this.interactive = value;
    }

    public final void setMirrored(boolean value) {
        this.mirrored = value;
        this.resetAnimation();
    }

    /**
     * If the bank lookup throws, the error is printed and the previous currentFrame is returned.
     */
    public final int getFrameIndex() {
        try {
            this.currentFrame = this.spriteTable.getFrameInfo(this.spriteId, this.actionIndex, this.frameIndex)[0];
        } catch (Exception ex) {
            System.out.println("getFrameIndex_Error:" + ex.toString());
        }

        return this.currentFrame;
    }

    private void loadFrame() {
        // info[0] is the frame to draw and info[1] its delay in render ticks; frameTotal is the
        // action's frame count.
        int[] info = this.spriteTable.getFrameInfo(this.spriteId, this.actionIndex, this.frameIndex);
        this.currentFrame = info[0];
        this.frameDelay = info[1];
        this.frameTotal = this.spriteTable.getFrameCount(this.spriteId, this.actionIndex);
    }

    private void loadMotion() {
        int[] motion = this.spriteTable.getMotion(this.spriteId, this.actionIndex, this.mirrored);
        this.velocityX = motion[0];
        this.velocityY = motion[1];
        this.accelX = motion[2];
        this.accelY = motion[3];
    }

    public final int getPosY() {
        return this.posY;
    }

    public final void setAction(int action) {
        this.actionIndex = action;
        this.resetAnimation();
    }

    /**
     * Enemy sprites stop advancing frames while the player's action is 27, 28 or 29 and their
     * hp is zero or more; all other sprites always advance.
     */
    public final void drawSprite(Graphics g) {
        if (this.spriteId != 0 && Rules.isEnemy(this)) {
            if (Rules.isEnemy(this) && this.owner.player.actionIndex != 28 && this.owner.player.actionIndex != 27 && this.owner.player.actionIndex != 29) {
                this.render(g, true);
                return;
            }

            if (Integer.parseInt(this.getValueText("hp")) < 0) {
                this.render(g, true);
                return;
            }

            this.render(g, false);
        } else {
            this.render(g, true);
        }

    }

    private void render(Graphics g, boolean advance) {
        frame:
        {
            boolean isPlayer = this.owner != null && this == this.owner.player;
            // 非玩家精灵在暂停且完成、未激活或带有该状态时不处理
            if (!isPlayer && ((this.paused && this.finished) || !this.active || this.hasState(134217728))) {
                // This jump skips drawing and frame advance, but it lands before the
                // attached-sprite draw, so attached sprites still render.
                break frame;
            }

            if (this.needsUpdate) {
                if (!this.returnDone && this.finished) {
                    this.returnDone = true;
                    this.setAction(this.queueReturn);
                    this.animating = 1;
                } else if (!this.repeatDone && this.finished) {
                    ++this.queueIndex;
                    this.repeatSequence(this.actionQueue, this.queueReturn);
                } else if (!this.animDone && this.finished) {
                    ++this.queueIndex;
                    this.startSequence(this.actionQueue, this.queueReturn);
                } else if (this.owner != null && this.owner.manager.state == 0 && this.owner.player == this && this.actionIndex == this.owner.getWalkAction() && this.finished) {
                    this.setAction(this.owner.getStandAction());
                    this.animating = 1;
                }
            }

            // Types 65 and 60 are not drawn but still count hits and advance frames.
            if (this.spriteId != 65 && this.spriteId != 60) {
                this.spriteTable.drawFrame(g, this.spriteId, this.currentFrame, this.posX, this.posY, this.mirrored, this.flipped);
            }

            // While hitStreak exceeds holdCount, each call only counts up; once reached, the rule
            // fires and next actions play, then both counters reset.
            if (this.animating == 1) {
                // Example: hitStreak 3 raises holdCount to 3 over three ticks; the fourth tick
                // fires and resets both counters.
                if (this.hitStreak > 0 && this.hitStreak > this.holdCount) {
                    ++this.holdCount;
                } else {
                    if (this.hitStreak > 0 && this.holdCount > 0 && this.holdCount >= this.hitStreak) {
                        if (this.deferredRule != null && this.deferredRule.defers[this.deferredIndex]) {
                            this.owner.events.applyEffect(this.deferredSource, this.deferredTarget, this.deferredActor, this.deferredRule, this.deferredIndex, 1);
                        }

                        // With several next actions, the last entry is also the return action, so
                        // {5,6,7} plays 5, 6 and 7 and stays on 7. A single entry plays only if it
                        // differs from the current action.
                        if (this.nextActions != null && this.nextActions.length > 0) {
                            if (this.nextActions.length > 1) {
                                this.playSequence(this.nextActions, this.nextActions[this.nextActions.length - 1]);
                            } else if (this.actionIndex != this.nextActions[0]) {
                                this.playSequence(this.nextActions, -1);
                            }
                        }
                    }

                    this.hitStreak = this.holdCount = 0;
                }

                // A manager state of 6 freezes frame advance, as does advance being false from
                // drawSprite.
                if (this.owner.manager.state != 6 && advance) {
                    if (this.forward) {
                        // With loopLimit -1, loopCount is zeroed each tick and playback loops
                        // without end. With a limit set, reaching it marks the action finished and
                        // stops advancing.
                        if (this.loopLimit != -1) {
                            if (this.loopCount >= this.loopLimit) {
                                this.finished = true;
                                break frame;
                            }
                        } else {
                            this.loopCount = 0;
                        }

                        // A frame loaded with delay 3 stays for three ticks as the delay falls 3,
                        // 2, 1, 0 before the index moves; delay 0 moves the index every tick.
                        if (this.frameDelay > 0) {
                            --this.frameDelay;
                        }

                        if (this.frameDelay == 0) {
                            ++this.frameIndex;
                            // With frameTotal 4, the index runs 0 to 3; reaching 4 counts a loop
                            // and wraps to 0 without loadFrame. The last frame's image and its
                            // zero delay carry over, so the next tick moves to index 1 and loads
                            // it.
                            if (this.frameIndex >= this.frameTotal) {
                                if (this.frameIndex == this.frameTotal) {
                                    ++this.loopCount;
                                }

                                this.frameIndex = 0;
                                this.finished = true;
                            } else {
                                this.loadFrame();
                            }
                        }
                    } else {
                        // Backward play stops at the loop limit without setting finished.
                        // Otherwise, index 0 is set to frameTotal - 1 and then stepped down once
                        // more, so with frameTotal 4 it becomes 2; reaching 0 marks the action
                        // finished and counts a loop.
                        if (this.loopLimit != -1) {
                            if (this.loopCount >= this.loopLimit) {
                                break frame;
                            }
                        } else {
                            this.loopCount = 0;
                        }

                        if (this.frameDelay > 0) {
                            --this.frameDelay;
                        }

                        if (this.frameDelay == 0) {
                            if (this.frameIndex <= 0) {
                                this.frameIndex = this.frameTotal - 1;
                                this.finished = false;
                            }

                            if (this.frameIndex > 0) {
                                --this.frameIndex;
                            }

                            if (this.frameIndex == 0) {
                                this.finished = true;
                                ++this.loopCount;
                            } else {
                                this.finished = false;
                            }

                            this.loadFrame();
                        }
                    }
                }
            }
        }

        if (this.attached != null) {
            this.attached.drawSprite(g);
        }

    }

    public final void requestUpdate(boolean unused) {
        this.needsUpdate = true;
    }

    public final void markDirty() {
        this.animating = 1;
    }

    public final int getFrameCounter() {
        return this.frameIndex;
    }

    /**
     * Returns the bodyBox field itself after passing it to getFrameRect with 0; getAttackBox does
     * the same with attackBox and 1, so callers share these arrays.
     */
    public final short[] getBodyBox() {
        this.spriteTable.getFrameRect(this, 0, this.bodyBox);
        return this.bodyBox;
    }

    public final short[] getAttackBox() {
        this.spriteTable.getFrameRect(this, 1, this.attackBox);
        return this.attackBox;
    }
}
