import javax.microedition.lcdui.Graphics;

/**
 * The player, built from sprite set 0 by the level loader. States: 0 stand, 1 walk, 4 in the
 * air, 12 dying, 13 attacking (pendingState is the state it returns to, 4 for an attack in the
 * air). subState 7 is the short invulnerability after a hit. A weapon picked up from a lying
 * type 99 item sets itemType 1 to 3 (icon animation 16 + itemType) and links the item in actor;
 * FIRE then throws a type 99 shot, and weapon 3 spends one of the item's params[5] shots each
 * time and is dropped when they run out.
 */
final class AnimationTable extends Sprite {
	private static final long KEY_UP = 131076L;
	private static final long KEY_LEFT = 32784L;
	private static final long KEY_RIGHT = 65600L;
	private static final long KEY_FIRE = 16416L;
	// Animations 5 and 6 are the attacks EnemyUnit tests for; the others are not named by any
	// caller.
	private static final int ANIM_STAND = 0;
	private static final int ANIM_WALK = 1;
	private static final int ANIM_JUMP = 2;
	private static final int ANIM_DIE = 3;
	private static final int ANIM_ATTACK = 5;
	private static final int ANIM_AIR_ATTACK = 6;
	private static final int SPEED = 2048;
	private static final int JUMP_SPEED = -8192;
	private static final int GRAVITY = 1024;
	int pendingState;
	Sprite actor;
	int itemType;
	private boolean held;
	private boolean struck;
	private int velY;
	private int hurtTimer;
	private Sprite shot;

	AnimationTable(SpriteSheet sheet, int anim, int x, int y, int layer, int initFlags, int[] params) {
		super(0, sheet, anim, x, y, layer, initFlags, params);
		reset();
	}

	/**
	 * Back to standing on the ground line, the start y that the loader keeps in params[2].
	 */
	void reset() {
		params[0] = params[2] != 0 ? params[2] : y;
		state = 0;
		subState = 0;
		pendingState = 0;
		held = false;
		velY = 0;
		hurtTimer = 0;
		removed = false;
		setAnim(ANIM_STAND);
		super.reset();
	}

	void setState(int newState) {
		state = newState;
		if (newState == 0) {
			velY = 0;
			setAnim(ANIM_STAND);
		}
	}

	/**
	 * While held, another actor moves the player and keys are ignored.
	 */
	void setHeld(boolean isHeld) {
		held = isHeld;
	}

	/**
	 * One point of damage, unless dying or still invulnerable. At no health the dying state
	 * starts.
	 */
	void hurt() {
		if (state == 12 || subState == 7 || removed) {
			return;
		}
		GameWorld.health--;
		GameWorld.hudDirty |= 4;
		if (GameWorld.health <= 0) {
			state = 12;
			setAnim(ANIM_DIE);
			return;
		}
		subState = 7;
		hurtTimer = 30;
	}

	void update() {
		if (removed) {
			return;
		}
		if (hurtTimer > 0 && --hurtTimer == 0) {
			subState = 0;
		}
		if (state == 12) {
			super.update();
			if (isAnimDone()) {
				removed = true;
				GameWorld.lives--;
				GameWorld.hudDirty |= 2;
			}
			return;
		}
		if (!held) {
			control();
		}
		super.update();
	}

	private void control() {
		int dx = 0;
		if (state != 13 || pendingState == 4) {
			if (GameWorld.isHeld(KEY_LEFT)) {
				dx = -SPEED;
				flags &= ~1;
			} else if (GameWorld.isHeld(KEY_RIGHT)) {
				dx = SPEED;
				flags |= 1;
			}
		}
		boolean airborne = state == 4 || state == 13 && pendingState == 4;
		if (state != 13 && GameWorld.wasPressed(KEY_FIRE)) {
			if (itemType != 0) {
				fire();
			} else {
				pendingState = airborne ? 4 : 0;
				state = 13;
				struck = false;
				setAnim(airborne ? ANIM_AIR_ATTACK : ANIM_ATTACK);
				super.reset();
			}
		} else if (!airborne && state != 13 && GameWorld.wasPressed(KEY_UP)) {
			velY = JUMP_SPEED;
			airborne = true;
			state = 4;
			setAnim(ANIM_JUMP);
		}
		int newX = x + dx;
		int left = GameWorld.viewX + 8192;
		int right = GameWorld.viewX + (GameWorld.panelWidth << 10) - 8192;
		if (GameWorld.rightBound > 0 && right > GameWorld.rightBound) {
			right = GameWorld.rightBound;
		}
		if (newX < left) {
			newX = left;
		} else if (newX > right) {
			newX = right;
		}
		int newY = y;
		if (airborne) {
			newY += velY;
			velY += GRAVITY;
			if (newY >= params[0]) {
				newY = params[0];
				velY = 0;
				airborne = false;
				if (state == 13) {
					pendingState = 0;
				} else {
					state = 0;
				}
			}
		}
		moveTo(newX, newY);
		if (state == 13) {
			if (!struck && (frameIndex > 0 || isAnimDone())) {
				struck = true;
				strike(frame == ANIM_ATTACK ? 3 : 1);
			}
			if (isAnimDone()) {
				state = pendingState;
			}
		}
		if (state == 0 || state == 1) {
			state = dx != 0 ? 1 : 0;
			setAnim(dx != 0 ? ANIM_WALK : ANIM_STAND);
		} else if (state == 4) {
			setAnim(ANIM_JUMP);
		}
		if (itemType == 0) {
			pickUp();
		}
	}

	/**
	 * Hits every targetable enemy in reach, in the same way the shots of updateWorld choose.
	 */
	private void strike(int kind) {
		int[] b = getBounds();
		int[] reach = { b[0], b[1], b[2], b[3] };
		if ((flags & 1) != 0) {
			reach[2] += 12288;
		} else {
			reach[0] -= 12288;
		}
		for (int k = 0; k < GameWorld.targetSlotCount; k++) {
			EnemyUnit enemy = GameWorld.getEnemy(k);
			if (enemy != null && enemy.collidable && enemy.state != 0 && enemy.state != 2
					&& intersects(enemy.getBounds(), reach)) {
				enemy.takeDamage(kind);
			}
		}
	}

	/**
	 * Takes a lying weapon item (animations 17 to 19) that the player touches.
	 */
	private void pickUp() {
		for (int k = 0; k < GameWorld.itemSlotCount; k++) {
			Sprite item = GameWorld.getProjectile(k);
			if (item != null && item != shot && item.frame >= 17 && item.frame <= 19 && (item.flags & 0x100) == 0
					&& item.params[3] == 0 && item.params[4] == 0 && intersects(getBounds(), item.getBounds())) {
				itemType = item.frame - 16;
				actor = item;
				item.flags |= 0x300;
				GameWorld.hudDirty |= 8;
				return;
			}
		}
	}

	/**
	 * Throws one shot of animation 75 + itemType (damage 3 + itemType) while none of the
	 * player's is in flight.
	 */
	private void fire() {
		if (shot != null && shot.slot >= 0 && !shot.removed) {
			return;
		}
		int[] shotParams = new int[7];
		shotParams[2] = params[0];
		shotParams[3] = (flags & 1) != 0 ? 8192 : -8192;
		shot = new Sprite(99, animTable, 75 + itemType, x, y - 8192, layer < 7 ? layer + 1 : 7, 2048 | flags & 1, shotParams);
		GameWorld.registerObject(shot);
		if (itemType == 3 && --actor.params[5] <= 0) {
			// The empty item falls to the ground, where updateWorld removes it.
			actor.flags &= ~0x300;
			actor.params[2] = params[0];
			actor.params[4] = 2048;
			actor.moveTo(x, y - 16384);
			actor = null;
			itemType = 0;
		}
		GameWorld.hudDirty |= 8;
	}

	/**
	 * Blinks while invulnerable.
	 */
	void draw(Graphics g) {
		if (subState == 7 && (hurtTimer & 2) != 0) {
			return;
		}
		super.draw(g);
	}
}
