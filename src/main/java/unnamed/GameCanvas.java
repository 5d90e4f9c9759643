/*
 * Full-screen canvas that drives the game loop. A thread started in the constructor calls repaint
 * and serviceRepaints about every 60 ms, and each paint turns queued key masks into pressed,
 * released, repeated and held events for the ScreenManager before drawing. Key callbacks keep a
 * live bit mask in keyMask and push snapshots into a six-slot ring queue, which paint drains one
 * entry per frame. Everything is drawn into a 240x320 back buffer that is copied to the screen
 * rotated. hideNotify and showNotify save and restore the manager state, and while paused, paint
 * shows only a resume prompt until the left soft key arrives.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.huluwa;

public final class GameCanvas extends Canvas implements Runnable {
    private ScreenManager owner = null;
    // 当前按住的键
    private static int keysDown;

    // 只获取刚按下的键
    private static int keysPressed;

    // 刚抬起的键
    private static int keysReleased;

    /**
     * Set for one frame when the same key mask is pressed again fewer than four frames after the
     * previous press.
     */
    private static int keysRepeat;

    /**
     * Ring buffer of key-mask snapshots written by enqueueKey and read by paint; one slot always
     * stays empty, so at most five snapshots wait.
     */
    private static int[] keyQueue = new int[6];

    /**
     * queueTail is the next slot to write and queueHead the next slot to read; when they are equal
     * the queue is empty.
     */
    private static int queueTail;

    private static int queueHead;

    public static boolean menuClosed = false;

    // 停止主循环
    public boolean stopped = false;

    // 当前隐藏的
    public boolean hidden = false;
    public static Font font;

    private static Image backBuffer;

    private static Graphics screenGraphics;

    public GameCanvas(ScreenManager manager) {
        this.owner = manager;
        backBuffer = Image.createImage(240, 320);
        // 将此Canvas注册到管理器
        manager.setCanvas(this);
        // 设置为全屏
        this.setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The loop thread starts last, after the buffer, font and manager link exist, because run
        // calls repaint at once.
        new Thread(this).start();
    }

    /**
     * Sprite in this class is the imported lcdui.game Sprite, which takes precedence over this
     * package's Sprite class; only its TRANS_ROT90 constant is used.
     */
    protected final void paint(Graphics g) {
        screenGraphics = g;
        // 获得后台缓冲区图形对象
        Graphics backGraphics = backBuffer.getGraphics();
        // 设置字体
        backGraphics.setFont(smallFont);
        // 暂停提示界面
        if (paused) {
            // 绘制背景
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 240, 320);
            backGraphics.setColor(0xffffff);
            String prompt = "按左软键继续游戏";
            // Centres the prompt in the buffer: x is 120 minus half the text width and y is 160
            // minus half the font height.
            backGraphics.drawString(prompt, 120 - backGraphics.getFont().stringWidth(prompt) / 2, 160 - backGraphics.getFont().getHeight() / 2, 0);
            backGraphics.drawString("返回", 5, 320 - backGraphics.getFont().getHeight(), 0);
            // The 240x320 back buffer is shown rotated.
            screenGraphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.LEFT | Graphics.TOP);
            return;
        }
        // 判断是否为显示状态
        if (!hidden) {
            int newKeyMask;
            // With nothing queued, the live keyMask is used, so a key held across many frames
            // keeps showing in keysDown.
            if (queueTail == queueHead) {
                // 队列为空，使用当前按键掩码
                newKeyMask = keyMask;
            } else {
                // 新的按键掩码，弹出键队列
                newKeyMask = keyQueue[queueHead];
                queueHead = (queueHead + 1) % 6;
            }
            // 新按下的键
            keysPressed = ~keysDown & newKeyMask;
            // 抬起的键
            keysReleased = keysDown & ~newKeyMask;
            // Both edges are taken from the old keysDown before it is replaced: old 0x4 with new
            // 0x6 gives pressed 0x2 and released 0.
            keysDown = newKeyMask;

            // 设置连续按键掩码
            ticksSincePress++; //四个循环内不按同一键，则不算连续按同一键
            if (keysPressed != 0) {
                // lastPressed is cleared after a repeat, so a third quick press starts a new pair
                // instead of repeating again.
                if (lastPressed != 0 && ticksSincePress < 4 && lastPressed == keysPressed)
                    // 四个循环内再次按下同一键，则表示连续按同一键
                {
                    keysRepeat = keysPressed;
                    lastPressed = 0;
                } else {
                    ticksSincePress = 0; // 不算连续按同一键
                    keysRepeat = 0;
                    lastPressed = keysPressed; //设置上次按键为刚才按的键
                }
            } else if (keysRepeat != 0) {
                keysRepeat = 0;
            }

            // 检验操作
            frameCounter++;
            // 每6帧检查一次
            if (frameCounter >= 6) {
                // Every six frames, a mask that has stayed unchanged for at least two frames is
                // passed to handleKeyHold with that frame count, and then the window restarts.
                if (holdCount >= 2) {
                    // 处理连续按键
                    owner.handleKeyHold(
                            heldKey,
                            holdCount
                    );
                }

                frameCounter = 0;
                holdCount = 0;
                heldKey = -1;
            }
            // The manager draws before any key handler runs, so the handlers called below act
            // after this frame's drawing.
            owner.draw(backGraphics);
            if (keysDown != 0) {
                // 若为新按键，重新检查
                if (keysDown != heldKey) {
                    holdCount = 1;
                    frameCounter = 0;
                    heldKey = keysDown;
                } else {
                    holdCount++;
                }
                // This test passes for every keysDown value. A fresh press goes to handleKeyPress
                // with false; KEY_5 held with no new press is resent with true only while the game
                // world's manager state is 0.
                if (keysDown == KEY_CENTER || keysDown == KEY_5 || keysDown != KEY_CENTER && keysDown != KEY_5) {
                    // 有新按下的键
                    if (keysPressed != 0) {
                        owner.handleKeyPress(keysPressed, false);
                    } else {
                        if (keysDown != 0) {
                            if (keysDown == KEY_5) {
                                if (GameScreen.gameWorld != null && GameScreen.gameWorld.manager.state == 0) {
                                    owner.handleKeyPress(keysDown, true);
                                }
                            }
                        }
                    }
                }
            }
            // 按键释放
            if (keysReleased != 0) {
                // Handlers are called in the order press, release, repeat, then held keys.
                owner.handleKeyRelease(keysReleased);
            }
            // 重复按键
            if (keysRepeat != 0) {
                owner.handleKeyRepeat(keysRepeat);
            }
            // 按键检测
            if (keysDown != 0) {
                owner.handleKeysDown(keysDown);
            }
        }

        //绘制缓冲图象到屏幕
        screenGraphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    private static long lastFrameTime;

    //后台线程要干的事，是程序“主循环”的核心部分
    public final void run() {
        // 当停止为false
        while (!stopped) {
            lastFrameTime = System.currentTimeMillis();
            // 绘制
            repaint();
            // 刷新
            serviceRepaints();
            // 等待 60 毫秒
            do {
                // Yields until 60 ms have passed since the frame began; if the clock reads earlier
                // than lastFrameTime, the wait ends at once.
                Thread.yield();
            } while (System.currentTimeMillis() < lastFrameTime + 60 && System.currentTimeMillis() >= lastFrameTime);
        }
    }

    /**
     * Maps a key code to one bit. Most masks accept two codes and KEY_LSK accepts three. An
     * unknown code gives 0, which leaves keyMask unchanged on both press and release, although the
     * unchanged mask is still queued.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -1:
            case 1:
                return UP;
            case -2:
            case 6:
                return DOWN;
            case -3:
            case 2:
                return LEFT;
            case -4:
            case 5:
                return RIGHT;
            case 106:
            case 35:
                return KEY_POUND;
            case 117:
            case 42:
                return KEY_ASTERISK;
            case 109:
            case 48:
                return KEY_0;
            case 110:
            case 57:
                return KEY_9;
            case 98:
            case 56:
                return KEY_8;
            case 118:
            case 55:
                return KEY_7;
            case 102:
            case 52:
                return KEY_4;
            case 121:
            case 51:
                return KEY_3;
            case 104:
            case 54:
                return KEY_6;
            case 103:
            case 53:
                return KEY_5;
            case 116:
            case 50:
                return KEY_2;
            case 49:
            case 114:
                return KEY_1;
            case -5:
            case 0x14: // 20
                return KEY_CENTER;
            case -7:
            case 22:
                return KEY_RSK;
            case -6:
            case -21:
            case 21:
                return KEY_LSK;
        }
        return 0;
    }

    /**
     * keyMask keeps every key currently held, so a chord such as UP with LEFT yields 0x6.
     */
    protected final void keyPressed(int keyCode) {
        // 按键掩码添加或运算
        final int newKeyMask = keyMask |= keyToMask(keyCode);
        //显示提示
        if (paused) {
            // Only the left soft key on its own resumes play; any other mask while paused is just
            // queued.
            if (newKeyMask == KEY_LSK) { //按左软键，退出继续游戏
                // 清除操作
                clearInput();
                // clearInput has already zeroed keyMask, so the enqueue below stores 0 and the
                // resume press does not reach the game as a key.
                paused = false; //不再是文字提示
                owner.state = 0;
                //恢复声音
                if (owner.state == 0 || owner.state == 0 || owner.state == 3) {
                    System.out.println("gamescreen.isSound == " + GameScreen.musicOn);
                    if (GameScreen.musicOn) {
                        SoundPlayer.stop();
                        SoundPlayer.play(2, -1);
                    }
                }
                if (GameScreen.musicOn && pendingSound) {
                    SoundPlayer.play(2, -1);
                }
            }
        }
        // 入列当前按键掩码（清除输入后为0）
        enqueueKey(keyMask);
    }

    /**
     * Clears the released key's bit and queues the resulting mask, so releases reach paint in the
     * same order as presses.
     */
    protected final void keyReleased(int keyCode) {
        // 按键掩码
        enqueueKey(keyMask &= ~keyToMask(keyCode));
    }

    /**
     * A touch discards all key state, including snapshots still queued.
     */
    protected final void pointerPressed(int x, int y) {
        // 清除按键
        clearInput();
    }

    protected final void pointerReleased(int x, int y) {
        // 什么都不做
    }

    /**
     * Resets the live mask, the edge masks, repeat tracking and the queue. holdCount, frameCounter
     * and heldKey are instance fields and are left as they are.
     */
    public static void clearInput() {
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysRepeat = 0;
        lastPressed = 0;
        ticksSincePress = 0;
        keyMask = 0;

        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Drops the mask and returns false when the queue is full: with head 0 and tail 5, (5+1)%6
     * equals head.
     */
    private static boolean enqueueKey(int newMask) {
        // 队列最多容纳6项
        if (((queueTail + 1) % 6) == queueHead) {
            // 队列已满
            return false;
        }
        // 入列
        keyQueue[queueTail] = newMask;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    /**
     * Input is always cleared and the canvas marked hidden. The manager state is saved, play
     * paused, sound stopped and the state set to 6 only when huluwa.canvas is set.
     */
    protected final void hideNotify() {
        clearInput();
        hidden = true;
        if (huluwa.canvas != null) {
            // 保存画面状态
            savedState = owner.state;
            // 暂停
            paused = true;
            // 停止声音
            SoundPlayer.stop();
            owner.state = 6;
        }
    }

    /**
     * paused stays true after showing, so paint keeps the resume prompt until the left soft key is
     * pressed. A negative savedState falls back to state 0.
     */
    protected final void showNotify() {
        // 恢复后清除输入
        clearInput();
        hidden = false;
        // 恢复画面
        if (savedState >= 0) {
            owner.state = savedState;
        } else {
            owner.state = 0;
        }
    }

    /**
     * These names hide Canvas's UP, DOWN, LEFT, RIGHT and KEY_POUND constants, so inside this
     * class they mean these masks. Each mask is a distinct bit, so masks can be ORed together.
     */
    static final int UP = 0x00004; // 向上按钮
    static final int DOWN = 0x00008; // 下按钮
    static final int LEFT = 0x00002; // 向左按钮
    static final int RIGHT = 0x00001; // 右按钮
    static final int KEY_0 = 0x000000010;
    static final int KEY_1 = 0x000000800;
    static final int KEY_2 = 0x000000100;
    static final int KEY_3 = 0x000000020;
    static final int KEY_4 = 0x000001000;
    static final int KEY_5 = 0x000000200;
    static final int KEY_6 = 0x000000040;
    static final int KEY_7 = 0x000002000;
    static final int KEY_8 = 0x000000400;
    static final int KEY_9 = 0x000000080;
    static final int KEY_POUND = 0x000008000;
    static final int KEY_ASTERISK = 0x000004000;
    static final int KEY_LSK = 0x000010000;
    static final int KEY_CENTER = 0x000100000;
    static final int KEY_RSK = 0x000020000;
    /**
     * Live mask updated by key events; it can run ahead of keysDown, which follows the queue one
     * snapshot per frame.
     */
    private static int keyMask;
    private static int lastPressed;
    private static int ticksSincePress;
    /**
     * holdCount counts the frames heldKey has stayed held in the current six-frame window; heldKey
     * -1 means no key is held.
     */
    private int holdCount = 0;
    private int frameCounter = 0;
    private int heldKey = -1;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Set by hideNotify and cleared by a left-soft-key press in keyPressed; while set, paint draws
     * only the prompt.
     */
    public static boolean paused = false;
    public static boolean pendingSound = false;
    /**
     * Manager state saved by hideNotify; -1 until a save happens.
     */
    private byte savedState = -1;
}
