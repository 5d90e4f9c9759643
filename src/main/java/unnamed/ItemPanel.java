/*
 * Wraps an item's Metrics with a display sprite, a count and two scrolling description texts. The
 * constructor reads the price and bonus values from Metrics, skipping any that equal -1. It builds
 * a buy text and a sell text that differ only in which price they show, and puts each into a
 * TextPager whose lines the draw methods scroll. The remaining methods draw the sprite, count and
 * label at positions given by the caller or fixed in the code.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 物品面板
public final class ItemPanel extends Metrics {
    // 物品图标
    private Sprite sprite;
    // 描述
    private String label;
    // 物品名称
    private String name;
    // 物品数量
    private int count;
    // 详细信息
    private TextPager buyInfo;
    private TextPager sellInfo;
    // 精灵类型
    private int spriteType = 0x00069;
    // 滚动偏移量
    private int scrollOffset = 0;

    //构造函数的参数为（父项,数量,名字,描述）
    public ItemPanel(Metrics metrics, int quantity, String itemName, String desc) {
        super(metrics);

        // Built with type spriteType (0x69), metrics.getIcon() as the action index, and position
        // 0,0; drawSpriteAt moves it before each draw.
        sprite = new Sprite(GameScreen.gameWorld, spriteType, metrics.getIcon(), 0, 0);// 生成默认精灵
        this.count = quantity;
        this.name = itemName;
        this.label = desc;

        String buyText = "";
        String sellText = "";
        {
            // Example: label "X" with buy price 50, hp bonus 20 and every other value -1 gives
            // "X:价值(50) 血+20 ".
            buyText = buyText + label + ":";
            sellText = sellText + label + ":";

            // 价格
            if (getBuyPrice() != -1) {
                buyText = buyText + "价值(" + getBuyPrice() + ") ";
            }
            if (getSellPrice() != -1) {
                sellText = sellText + "价值(" + getSellPrice() + ") ";
            }

            // 永久提高
            if (getType() == 5) {
                buyText = buyText + "永久增加:";
                sellText = sellText + "永久增加:";
            }

            // 生命值增加
            if (getHpBonus() != -1) {
                buyText = buyText + "血+" + getHpBonus() + " ";
                sellText = sellText + "血+" + getHpBonus() + " ";
            }

            // 魔力增加
            if (getMpBonus() != -1) {
                buyText = buyText + "魔+" + getMpBonus() + " ";
                sellText = sellText + "魔+" + getMpBonus() + " ";
            }

            // 攻击增加
            if (getAtkBonus() != -1) {
                buyText = buyText + "攻击+" + getAtkBonus() + " ";
                sellText = sellText + "攻击+" + getAtkBonus() + " ";
            }

            // 防御增加
            if (getDefBonus() != -1) {
                buyText = buyText + "防御+" + getDefBonus() + " ";
                sellText = sellText + "防御+" + getDefBonus() + " ";
            }

            // 暴击增加
            if (getCritBonus() != -1) {
                // Crit and dodge are shown as parts per thousand, so a value of 50 appears as
                // 50/1000.
                buyText = buyText + "暴击率+" + getCritBonus() + "/1000 ";
                sellText = sellText + "暴击率+" + getCritBonus() + "/1000 ";
            }

            // 闪避增加
            if (getDodgeBonus() != -1) {
                buyText = buyText + "闪避率+" + getDodgeBonus() + "/1000 ";
                sellText = sellText + "闪避率+" + getDodgeBonus() + "/1000 ";
            }
        }

        // 内容详细信息将应用于滚动文本框
        buyInfo = new TextPager(buyText, 153, 50, 1, GameDialogue.font);
        sellInfo = new TextPager(sellText, 156, 50, 1, GameDialogue.font);

    }

    // 创建物品精灵
    public final void createSprite(GameEngine map, int spriteId, int w, int h, int action) {
        // w is passed as the action index, and h and action are not read; spriteType keeps its old
        // value, so getSpriteType still returns 0x69.
        sprite = new Sprite(map, spriteId, w, 0, 0);
    }

    // 画计数器
    public final void drawIcon(Graphics g, int x, int y) {
        ImageUtil.drawNumber(GameDialogue.numImages[3], count, x, y, GameDialogue.numImages[3].getWidth() / 10, 0, 1, 240, 320, g);
    }

    // 画出物品图像
    public final void drawSpriteAt(Graphics g, int x, int y) {
        sprite.setPosition(x, y);
        sprite.drawSprite(g);
    }

    //画出物品名字
    public final void drawName(Graphics g, int x, int y) {
        g.setColor(0x53cce7);
        g.drawString(label, x, y, 0);
    }

    //行滚动
    public final void drawBuyText(Graphics g, int x, int y) {
        // 获取内容并处理
        String[] strings = buyInfo.lines;
        // This and drawSellText share scrollOffset, so drawing both in one frame scrolls
        // twice as fast.
        scrollOffset++;
        // 滚动到末尾后重置
        if (scrollOffset > ((strings.length - 1) * GameDialogue.font.getHeight() + 20)) {
            // Example: with three lines and font height 12, the offset resets once it passes
            // 2*12+20 = 44, so the text climbs 45 pixels and then starts again.
            scrollOffset = 0;
        }
        // 循环绘制内容
        for (byte i = 0; i < strings.length; i++) {
            // Each line is drawn in black one pixel down and right, then in white on top as a
            // shadow. Lines sit font height minus 3 apart.
            g.setColor(0x000000);
            g.drawString(strings[i], x + 1, (y + 1) + i * (GameDialogue.font.getHeight() - 3) - scrollOffset, 0);
            g.setColor(0xffffff);
            g.drawString(strings[i], x, y + i * (GameDialogue.font.getHeight() - 3) - scrollOffset, 0);
        }
    }

    //行滚动
    public final void drawSellText(Graphics g, int x, int y) {
        // 获取内容并处理
        String[] strings = sellInfo.lines;
        scrollOffset++;
        // 滚动到末尾后重置
        if (scrollOffset > ((strings.length - 1) * GameDialogue.font.getHeight() + 20)) {
            scrollOffset = 0;
        }

        // 循环绘制内容
        for (byte i = 0; i < strings.length; i++) {
            // x and y are not used here: the text is fixed at 44,183 with its shadow at 45,184,
            // and lines sit font height minus 2 apart.
            g.setColor(0x000000);
            g.drawString(strings[i], 45, 184 + i * ((GameDialogue.font.getHeight() + 0) - 2) - scrollOffset, 0);
            g.setColor(0xffffff);
            g.drawString(strings[i], 44, 183 + i * ((GameDialogue.font.getHeight() + 0) - 2) - scrollOffset, 0);
        }
    }

    //画出物品数量
    public final void drawCount(Graphics g, int x, int y, int anchor) {
        g.setColor(0x53cce7);
        // anchor is not used; the count is always right-aligned at x with its top at y.
        g.drawString(count + "", x, y, Graphics.TOP | Graphics.RIGHT);
    }

    // 获取物品数量
    public final int getCount() {
        return count;
    }

    // set物品数量
    public final void setCount(int count) {
        this.count = count;
    }

    // 获取物品名称
    public final String getName() {
        return name;
    }

    // 获取物品描述
    public final String getDescription() {
        return label;
    }

    // 获取物品图像
    public final int getSpriteType() {
        return spriteType;
    }
}
