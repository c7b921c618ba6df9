import javax.microedition.lcdui.Graphics;

/**
 * An actor: one animation of a sprite sheet at a world position. x and y are fixed point with 10
 * fractional bits (1024 is one pixel). Flag bit 1 means facing right (the frame is drawn
 * mirrored), 0x100 hides the actor, and 0x200 and 0x800 are markers the callers set and test.
 * EnemyUnit and the player extend it; the menu arrows and the intro animation use it as it is.
 */
class Sprite {
	byte type;
	SpriteSheet animTable;
	/**
	 * Current animation id, and the step within it; a step of -1 restarts at step 0 on the next
	 * animate.
	 */
	int frame;
	int frameIndex;
	/**
	 * Ticks spent on the current step. forceStepEnd ends the step on the next animate.
	 */
	int animTick;
	boolean forceStepEnd;
	/**
	 * 0 loops the animation, 1 holds its last step.
	 */
	int loopMode;
	int x;
	int y;
	/**
	 * Draw group 0 to 7; the actor table keeps each group in its own range.
	 */
	int layer;
	int flags;
	/**
	 * Per-type data. params[0] is the ground line; isOutOfBounds writes the allowed x and y into
	 * params[1] and params[2].
	 */
	int[] params;
	int state;
	int subState;
	boolean removed;
	/**
	 * Set when position or image change, so getBounds rebuilds hitBox.
	 */
	boolean dirty;
	int[] hitBox;
	/**
	 * True while the bounds touch the view; cleared by remove.
	 */
	boolean active;
	/**
	 * Position in the actor table (or in the effect list for types 110 to 119), -1 when not
	 * registered.
	 */
	int slot = -1;

	Sprite(int type, SpriteSheet sheet, int anim, int x, int y) {
		this(type, sheet, anim, x, y, 0, 0, null);
	}

	Sprite(int type, SpriteSheet sheet, int anim, int x, int y, int layer, int initFlags, int[] params) {
		this.type = (byte) type;
		animTable = sheet;
		frame = anim;
		this.layer = layer;
		flags = initFlags;
		this.params = params;
		moveTo(x, y);
	}

	void update() {
		animate();
	}

	/**
	 * Advances the current animation by one tick, using the step durations of the sheet.
	 */
	void animate() {
		if (animTable == null || frame < 0 || (animTable.animLength[frame] & 0xff) == 0) {
			return;
		}
		if (frameIndex < 0) {
			frameIndex = 0;
			animTick = 0;
			dirty = true;
			return;
		}
		if (forceStepEnd || ++animTick >= stepTicks()) {
			forceStepEnd = false;
			if (frameIndex < (animTable.animLength[frame] & 0xff) - 1) {
				frameIndex++;
				animTick = 0;
				dirty = true;
			} else if (loopMode == 0) {
				frameIndex = 0;
				animTick = 0;
				dirty = true;
			} else {
				animTick = stepTicks() - 1;
			}
		}
	}

	private int stepTicks() {
		int ticks = animTable.frameDurations[animTable.animStart[frame] + frameIndex] & 0xff;
		return ticks == 0 ? 1 : ticks;
	}

	/**
	 * True on the last tick of the last step.
	 */
	boolean isAnimDone() {
		if (animTable == null || frame < 0) {
			return true;
		}
		if (frameIndex < 0) {
			return false;
		}
		return frameIndex >= (animTable.animLength[frame] & 0xff) - 1 && animTick >= stepTicks() - 1;
	}

	/**
	 * Switches to another animation from its first step; the current one keeps running.
	 */
	void setAnim(int anim) {
		if (anim != frame) {
			frame = anim;
			restart();
		}
	}

	/**
	 * Restarts the current animation.
	 */
	void reset() {
		restart();
	}

	/**
	 * Holds the animation on its first step while the actor is still in the air, so it plays
	 * from the landing on.
	 */
	void updateAirborne() {
		if (params != null && y < params[0]) {
			restart();
		}
	}

	private void restart() {
		frameIndex = 0;
		animTick = 0;
		forceStepEnd = false;
		dirty = true;
	}

	/**
	 * Frame id of a step, the value EnemyUnit keeps in subState.
	 */
	int attackFrame(int anim, int step) {
		if (animTable == null || anim < 0 || step < 0) {
			return -1;
		}
		return animTable.frameAt(anim, step);
	}

	void moveTo(int newX, int newY) {
		x = newX;
		y = newY;
		dirty = true;
		int[] b = getBounds();
		int left = GameWorld.viewX;
		int top = GameWorld.viewY;
		active = b[2] >= left && b[0] <= left + (GameWorld.panelWidth << 10)
				&& b[3] >= top && b[1] <= top + (GameWorld.panelHeight << 10);
	}

	/**
	 * {left, top, right, bottom} of the current frame in world units. The array is kept in
	 * hitBox and rebuilt only when dirty is set.
	 */
	int[] getBounds() {
		if (hitBox == null) {
			hitBox = new int[4];
			dirty = true;
		}
		if (dirty) {
			int left = x;
			int top = y;
			int w = 0;
			int h = 0;
			if (animTable != null && frame >= 0) {
				int step = frameIndex < 0 ? 0 : frameIndex;
				w = animTable.frameWidth(frame, step) << 10;
				h = animTable.frameHeight(frame, step) << 10;
				int dx = animTable.frameOffsetX(frame, step) << 10;
				left = (flags & 1) != 0 ? x - dx - w : x + dx;
				top = y + (animTable.frameOffsetY(frame, step) << 10);
			}
			hitBox[0] = left;
			hitBox[1] = top;
			hitBox[2] = left + w;
			hitBox[3] = top + h;
			dirty = false;
		}
		return hitBox;
	}

	/**
	 * Checks the position against the world: x must stay within 0 and the world width, y not
	 * below the ground line params[0]. The allowed position goes to params[1] and params[2];
	 * the result is true when either differs from x or y.
	 */
	boolean isOutOfBounds() {
		if (params == null || params.length < 3) {
			return false;
		}
		int allowedX = x < 0 ? 0 : x;
		if (GameWorld.rightBound > 0 && allowedX > GameWorld.rightBound) {
			allowedX = GameWorld.rightBound;
		}
		params[1] = allowedX;
		params[2] = y > params[0] ? params[0] : y;
		return params[1] != x || params[2] != y;
	}

	/**
	 * Moves the actor to another draw group; a registered actor is taken out of the table and
	 * placed again in the new group's range.
	 */
	void setLayer(int newLayer) {
		if (newLayer < 0) {
			newLayer = 0;
		} else if (newLayer > 7) {
			newLayer = 7;
		}
		if (newLayer == layer) {
			return;
		}
		if (slot >= 0 && (type < 110 || type > 119)) {
			GameWorld.unregister(this);
			layer = newLayer;
			GameWorld.registerObject(this);
			return;
		}
		layer = newLayer;
	}

	void draw(Graphics g) {
		if (animTable == null || frame < 0 || (flags & 0x100) != 0) {
			return;
		}
		animTable.drawFrame(g, frame, frameIndex < 0 ? 0 : frameIndex, GameWorld.panelLeft + (x - GameWorld.viewX >> 10),
				GameWorld.baseY + (y - GameWorld.viewY >> 10), flags & 1);
	}

	void setState(int newState) {
		state = newState;
	}

	void setActive(boolean enabled) {
		active = enabled;
	}

	/**
	 * Marks the actor removed; with unregister set it also leaves the actor table and the
	 * index lists.
	 */
	void remove(boolean unregister) {
		setActive(false);
		removed = true;
		if (unregister) {
			GameWorld.unregister(this);
		}
	}

	void takeDamage(int attack) {
	}

	/**
	 * Only EnemyUnit gets a target slot.
	 */
	boolean canBeTargeted() {
		return false;
	}

	/**
	 * Types 23, 34 and 92, the units read by readLevelRecord, with their own move set.
	 */
	boolean isSpecial() {
		return type == 23 || type == 34 || type == 92;
	}

	/**
	 * Whether params[3] holds a record link that finalizeObjectTable turns into a table index.
	 */
	boolean needsLink() {
		return isSpecial();
	}

	static boolean intersects(int[] a, int[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/**
	 * Squared distance between the centres of two bounds, in whole pixels.
	 */
	static int distanceSq(int[] a, int[] b) {
		int dx = a[0] + a[2] - b[0] - b[2] >> 11;
		int dy = a[1] + a[3] - b[1] - b[3] >> 11;
		return dx * dx + dy * dy;
	}
}
