/*
 * Keeps up to 100 rising numbers or icons in parallel arrays, and a slot counts as free while its
 * value is zero. add claims the first free slot and sets how high it rises from its kind. draw
 * renders every live slot relative to the camera and then calls update, so each drawn frame also
 * moves the animation on. A slot rises 8 pixels per frame up to its limit, holds there for 8
 * frames, and then frees itself.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class FloatingText {

	private int[] riseLimits = new int[100];
	private int[] rises = new int[100];
	private byte[] kinds = new byte[100];
	private byte[] holdTicks = new byte[100];
	/**
	 * There is one value for all slots: each add overwrites it, and draw reads it for every kind 3
	 * slot that is still showing.
	 */
	private int ownerType = 0;
	// a zero value marks a free slot
	private int[] values = new int[100];
	private int[] xs = new int[100];
	private int[] ys = new int[100];

	FloatingText(GameScreen screen) {
		for (int i = 0; i < this.values.length; i++) {
			this.values[i] = 0;
		}
	}

	/**
	 * Takes the lowest free slot. When all 100 slots hold non-zero values, nothing is added.
	 */
	public final void add(int value, int x, int y, byte kind, int ownerType) {
		for (int i = 0; i < this.values.length; i++) {
			if (this.values[i] != 0) {
				continue;
			}
			this.values[i] = value;
			this.xs[i] = x;
			this.ys[i] = y;
			this.rises[i] = 0;
			this.kinds[i] = kind;
			this.holdTicks[i] = 0;
			this.ownerType = ownerType;
			if (kind == 0) {
				this.riseLimits[i] = 20;
				return;
			}
			if (kind == 1) {
				this.riseLimits[i] = 50;
				return;
			}
			if (kind == 2) {
				this.riseLimits[i] = 100;
				return;
			}
			if (kind == 3) {
				this.riseLimits[i] = 30;
				return;
			}
			break;
		}
	}

	public final void draw(Graphics graphics) {
		for (int i = 0; i < this.values.length; i++) {
			if (this.values[i] == 0) {
				continue;
			}
			if (this.kinds[i] == 0) {
				DataUtil.drawNumber(graphics, ImageAssets.getImage(1), this.values[i],
						this.xs[i] - GameEngine.cameraX, this.ys[i] - this.rises[i] - GameEngine.cameraY, 10, 0, 1);
			} else if (this.kinds[i] == 1) {
				DataUtil.drawNumber(graphics, ImageAssets.getImage(0), this.values[i],
						this.xs[i] - GameEngine.cameraX, this.ys[i] - this.rises[i] - GameEngine.cameraY, 16, 0, 1);
			} else if (this.kinds[i] == 2) {
				int width = ImageAssets.getImage(2).getWidth();
				// centre the icon and the digits together
				int halfWidth = width + new StringBuffer().append(this.values[i]).toString().length() * 9 >> 1;
				int x = this.xs[i] - GameEngine.cameraX;
				int y = this.ys[i] - this.rises[i] - GameEngine.cameraY;
				ImageAssets.drawImage(2, graphics, x - halfWidth, y, Graphics.TOP | Graphics.LEFT);
				DataUtil.drawNumber(graphics, ImageAssets.getImage(3), this.values[i], x - halfWidth + width, y, 9, 0, 0);
			} else if (this.kinds[i] == 3) {
				// For ownerType 70 the icon is drawn only on frames where the random pick is above
				// 95, so it flickers instead of staying shown.
				if (this.ownerType == 70 && DataUtil.randomRange(0, 100) > 95) {
					ImageAssets.drawImage(4, graphics, this.xs[i] - GameEngine.cameraX,
							this.ys[i] - this.rises[i] - GameEngine.cameraY, Graphics.HCENTER | Graphics.TOP);
				} else if (this.ownerType != 70) {
					ImageAssets.drawImage(4, graphics, this.xs[i] - GameEngine.cameraX,
							this.ys[i] - this.rises[i] - GameEngine.cameraY, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		this.update();
	}

	private void update() {
		for (int i = 0; i < this.values.length; i++) {
			if (this.values[i] != 0) {
				this.rises[i] += 8;
				// Kind 0 (limit 20) rises 8, 16, then 24, which is clamped to 20 on the third
				// update; that update counts the first hold tick, so the slot is freed on the
				// tenth update.
				if (this.rises[i] >= this.riseLimits[i]) {
					this.rises[i] = this.riseLimits[i];
					this.holdTicks[i]++;
					if (this.holdTicks[i] >= 8) {
						this.values[i] = 0;
					}
				}
			}
		}
	}
}
