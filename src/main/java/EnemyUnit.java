/*
 * Runs the behaviour of hostile units. The constructor takes health, speed and score from per-type
 * tables and stores a ground line in params[0]. update then runs once per tick and dispatches on
 * type and state: it moves the unit, tests overlap with GameWorld.player to hurt it, and calls
 * setState to change behaviour. takeDamage subtracts table damage and sends the unit into a hurt
 * or death state, with addScore updating GameWorld counters and the award queue. Units for which
 * isSpecial is true use enterState and decideNextMove instead, a health-weighted random choice
 * among walking, jumping and attacking. A unit may own a child Sprite that it updates, positions
 * and draws itself, and some units spawn further EnemyUnits through GameWorld.registerObject.
 */
import javax.microedition.lcdui.Graphics;

final class EnemyUnit extends Sprite {
	/**
	 * Horizontal distance moved per tick while walking, in the same fixed-point units as x (whole
	 * units shifted left by 10); special units have it cleared by enterState and reloaded from
	 * params[5] when they walk.
	 */
	int speed;
	int hitPoints;
	/**
	 * Tick countdown for the hurt state 5: setState(5) loads 6 for most types and update leaves
	 * the state when it reaches zero, while enterState(5) loads 2 for special units.
	 */
	private int stepCounter;
	/**
	 * Per-tick velocities in fixed point. Several states first store only a sign of 1 or -1 here
	 * and a later state multiplies it: for example, state 51 turns a velX of 1 into 2457.
	 */
	private int velY;
	private int velX;
	/**
	 * Score handed to addScore on a kill; it starts from scoreTable and may be doubled, raised by
	 * half or zeroed before it is counted.
	 */
	int points;
	/**
	 * Fixed-point x that GameWorld.player must reach before chooseAction starts the unit; zero
	 * means start at once. An activation tile of 5 gives 5120.
	 */
	private int activationX;
	int targetIndex;
	/**
	 * Kind of the last hit that landed, stored by takeDamage and -1 until then; types 1, 5, 11 and
	 * 16 choose their hurt or death animation from it.
	 */
	private int attackType;
	/**
	 * General countdown whose meaning depends on type and state: a blink length, a wait before the
	 * next move, or the signed radius step used by animateSwing.
	 */
	int timer;
	/**
	 * When false, the overlap tests that would hurt the player are skipped in most states; hurt
	 * and dying states clear it.
	 */
	boolean collidable = true;
	/**
	 * Walking speed in whole units, indexed by type (index 26 for type 92); the constructor shifts
	 * it left by 10 and special units read it as params[5].
	 */
	private static byte[] walkSpeeds = { 0, 1, 0, 0, 2, 1, 1, 0, 0, 0, 0, 1, 0,
			0, 0, 1, 1, 0, 0, 2, 1, 2, 0, 1, 0, 0, 2, 0, 0, 0, 1, 0, 1, 1, 0,
			0, 0, 1, 2, 0, 1, 0, 2, 0, 0 };
	/**
	 * Starting health by type; hitPointsTableAlt replaces it when GameWorld.hardMode is set, so
	 * index 23 gives 60 normally and 108 in hard mode.
	 */
	private static byte[] hitPointsTable = { 5, 3, 0, 0, 3, 6, 2, 0, 0, 0, 0, 6, 0,
			0, 0, 0, 3, 15, 0, 3, 6, 6, 0, 60, 0, 0, 9, 0, 30, 0, 3, 0, 3, 0,
			45, 0, 18, 6, 6, 0, 2, 96, 0, 48, 0 };
	private static byte[] hitPointsTableAlt = { 5, 3, 0, 0, 3, 6, 2, 0, 0, 0, 0, 6,
			0, 0, 0, 0, 3, 15, 0, 3, 6, 6, 0, 108, 0, 0, 18, 0, 45, 0, 3, 0, 3,
			0, 63, 0, 27, 6, 6, 0, 2, 120, 0, 63, 0 };
	/**
	 * Score by type; it is kept as int because entries reach 100000.
	 */
	private static int[] scoreTable = { 0, 100, 0, 0, 300, 300, 300, 0, 0, 0, 0, 300,
			0, 0, 0, 0, 200, 0, 0, 300, 300, 300, 0, 5000, 0, 0, 3000, 0,
			5000, 0, 300, 0, 500, 200, 6000, 0, 500, 100, 100, 0, 200, 5000,
			0, 100000, 0 };
	/**
	 * Damage by attack kind 0 to 7; takeDamage uses entry 0, which is 3, for any kind above 7.
	 */
	private static byte[] attackDamage = { 3, 6, 6, 7, 7, 7, 7, 6 };
	/**
	 * Sprite owned by this unit, such as a thrown item, overlay or projectile. For spawned types
	 * 85, 86 and 87 it instead holds the unit that spawned them. update and draw drive it
	 * directly, and most paths set it back to null when its animation ends.
	 */
	Sprite child;
	/**
	 * Reset to 0 by enterState and advanced once in states 36 and 38.
	 */
	private int phase;
	/**
	 * Number of retreats boss 34 has made into state 38; decideNextMove allows one at each health
	 * threshold.
	 */
	private int retreatCount = 0;
	public static boolean chargeHitUsed = false;

	EnemyUnit(int spriteType, SpriteSheet anims, int animIndex, int startX, int startY, int startLayer,
			int activationTile, int[] initParams) {
		super(spriteType, anims, animIndex, startX, startY, startLayer, 0, initParams);
		// A unit created with null params still gets an array, but only indexes 0 to 2 exist then.
		// Paths that read params[3] or higher rely on the caller passing a larger array.
		if (params == null) {
			params = new int[3];
		}
		// Converts the tile to fixed point: a tile of 12 gives 12288.
		activationX = activationTile << 10;
		// Type 95 moves one whole unit per tick and gets no table health, so its hitPoints stay 0
		// and takeDamage leaves it alone.
		if (type == 95) {
			speed = 1024;
		} else if (isSpecial()) {
			// Special units look up their health, speed and score by type; type 92 borrows the
			// entries at index 26 and starts non-collidable.
			byte tableIndex = type;
			if (type == 92) {
				collidable = false;
				tableIndex = 26;
			}
			if (GameWorld.hardMode) {
				params[4] = hitPointsTableAlt[tableIndex];
			} else {
				params[4] = hitPointsTable[tableIndex];
			}
			params[5] = walkSpeeds[tableIndex];
			points = scoreTable[tableIndex];
			// For special units hitPoints holds current health while params[4] keeps the starting
			// value, so ratios such as 3 * hitPoints < params[4] measure how much health remains.
			hitPoints = params[4];
		} else if (type != 96 && type != 89 && type != 87 && type != 86 && type != 85) {
			// walkSpeeds holds walking speeds in whole units: an entry of 2 gives 2048 per
			// tick.
			speed = walkSpeeds[type] << 10;
			points = scoreTable[type];
			// Variant 1 of type 1 doubles table health and score: 2 * 3 = 6 health in either mode
			// and 200 points.
			if (type == 1 && params[3] == 1) {
				if (GameWorld.hardMode) {
					hitPoints = 2 * hitPointsTableAlt[type];
				} else {
					hitPoints = 2 * hitPointsTable[type];
				}
				points = 2 * scoreTable[type];
			} else if (type == 33 && params[3] == 1) {
				// This variant of type 33 starts with only attackDamage[0] health, the same amount a
				// default hit removes, so one ordinary hit finishes it.
				hitPoints = attackDamage[0];
			} else if (GameWorld.hardMode) {
				hitPoints = hitPointsTableAlt[type];
			} else {
				hitPoints = hitPointsTable[type];
			}
			// Type 17 overrides the table by params[3]. Variant 2 keeps the table health of 15 and
			// scores 300, or 1000 on stage 5, where hard mode raises health to 21. Variants above
			// 4 keep health 15 and score 0, since scoreTable[17] is 0.
			if (type == 17) {
				switch (params[3]) {
				case 0:
				case 1:
					hitPoints = 5;
					points = 100;
					break;
				case 2:
					if (GameWorld.stage == 5) {
						points = 1000;
						if (GameWorld.hardMode) {
							hitPoints = 21;
						}
						break;
					}
					points = 300;
					break;
				case 3:
					if (GameWorld.hardMode) {
						hitPoints = 15;
					} else {
						hitPoints = 9;
					}
					points = 1000;
					break;
				case 4:
					points = 2000;
					if (GameWorld.hardMode) {
						hitPoints = 24;
					}
					break;
				default:
					break;
				}
			}
		} else if (type == 89) {
			points = 500;
		}
		child = null;
		targetIndex = -1;
		attackType = -1;
		// params[0] is the ground line that falling and bouncing code snaps back to. Type 40 uses
		// GameWorld.fogLimitY + 4096, the listed types and any unit with a non-zero starting
		// animation use fogLimitY, and the rest use their spawn y.
		if (type == 40) {
			params[0] = GameWorld.fogLimitY + 4096;
		} else if (frame != 0 && type != 95 || type == 4 || type == 11 || type == 17
				|| type == 19 || type == 28 || type == 89 || type == 36 || isSpecial()
				|| type == 86) {
			params[0] = GameWorld.fogLimitY;
		} else {
			params[0] = y;
		}
		// Flags 0x300 start set. chooseAction clears 0x100 once the unit activates, and the
		// special-unit update keeps calling chooseAction while 0x100 remains set.
		flags |= 0x300;
		// Special units are started from update instead. For other units, if activationX is not
		// yet reached, this call does nothing and update retries it from state 0 each tick.
		if (!isSpecial()) {
			chooseAction();
		}
	}

	/**
	 * Puts the unit into newState and sets its animation, velocity, collision and owned sprites
	 * for it. Special units are handed to enterState. The rest are grouped by type (17; 89 and 28;
	 * 36; the general group; 43; 87; 86; 85), and each group stores state before its switch.
	 * Several cases call setState again to chain into another state, and some write GameWorld
	 * fields such as scriptActive or playerGrabbed.
	 */
	final void setState(int newState) {
		if (isSpecial()) {
			enterState(newState);
			return;
		}
		if (type == 17) {
			state = newState;
			switch (newState) {
			// State 50 is the idle pose. velX and velY become 1 here so that state 51 can scale
			// them by variant.
			case 50:
				collidable = false;
				setAnim(0 + params[3]);
				// The centre of the view is compared in fixed point: panelWidth << 10 >> 1 is half
				// the view width in x units.
				if (params[3] == 3 && x > GameWorld.panelWidth << 10 >> 1) {
					flags |= 1;
				}
				if (params[3] == 1) {
					flags |= 0x300;
				}
				velX = 1;
				velY = 1;
				return;
			case 51:
				collidable = true;
				params[4] = 0;
				if (params[3] != 5) {
					setAnim(10 + params[3]);
				}
				switch (params[3]) {
				case 0:
				case 1:
				case 5:
					if (params[3] == 5) {
						collidable = false;
					}
					velY = 1024;
					velX = 0;
					return;
				// With the signs of 1 left by state 50, velY becomes 4096 and velX 2457. After a
				// flight in state 52 the signs may be negative, giving -4096 or -2457.
				case 2:
					velY <<= 12;
					velX *= 2457;
					return;
				// The dive falls at 2730 per tick, so it lasts (params[0] - y) / 2730 ticks. velX
				// is sized to cross to 16 units inside the opposite side in that time. For
				// example, 40960 to cover over a drop of 81920 gives velX -(40960 * 2730 / 81920)
				// = -1365. The long cast keeps the product from overflowing.
				case 3:
					timer = 10;
					velY = 2730;
					if (x > GameWorld.panelWidth >> 1 << 10) {
						velX = -(int) ((long) (x - (GameWorld.viewX + 16384)) * velY / (params[0] - y));
						flags &= ~1;
						return;
					}
					velX = (int) ((long) (GameWorld.mapWidthFixed - (GameWorld.viewX + 16384) - x) * velY / (params[0] - y));
					flags |= 1;
					return;
				case 4:
					velX *= 2730;
					velY <<= 12;
					timer = 0;
					return;
				default:
					return;
				}
			// State 52 reacts to a hit that leaves the unit alive. Variants 0 and 1 fly away from
			// the player at 8192 per tick and score at once.
			case 52:
				collidable = false;
				switch (params[3]) {
				case 0:
				case 1:
					velX = x > GameWorld.player.x ? 8192 : -8192;
					addScore();
					return;
				// Variant 2 flies away at 12288 but reverses if fewer than 8 units remain to the
				// screen margin that way. velY is cut to its sign so state 51 can rebuild it after
				// the flight.
				case 2: {
					params[4] = 1;
					velX = x > GameWorld.player.x ? 12288 : -12288;
					int distance;
					if (velX > 0) {
						distance = GameWorld.viewX + 8192 + (GameWorld.panelWidth - 16 << 10) - x;
					} else {
						distance = x - (GameWorld.viewX + 8192);
					}
					if (distance < 8192) {
						velX = -velX;
					}
					collidable = false;
					if (velY > 0) {
						velY = 1;
						return;
					}
					velY = -1;
					return;
				}
				// Variant 3 falls at 4096 and takes its horizontal aim from the player's facing
				// bit, using the same ratio as the state 51 dive. A velX of 0 leaves it falling
				// straight.
				case 3:
					params[4] = 1;
					setAnim(20);
					velY = 4096;
					if (velX != 0) {
						if (velX > 0) {
							if ((GameWorld.player.flags & 1) != 0) {
								velX = -(int) ((long) (x - (GameWorld.viewX + 16384)) * velY / (params[0] - y));
								return;
							}
							velX = (int) ((long) (GameWorld.mapWidthFixed - (GameWorld.viewX + 16384) - x) * velY / (params[0] - y));
							return;
						}
						if ((GameWorld.player.flags & 1) != 0) {
							velX = -(int) ((long) (x - (GameWorld.viewX + 16384)) * velY / (params[0] - y));
							return;
						}
						velX = (int) ((long) (GameWorld.mapWidthFixed - (GameWorld.viewX + 16384) - x) * velY / (params[0] - y));
						return;
					}
					break;
				// Variant 4 takes its direction from the player's facing bit whichever way it was
				// moving. With no health left it arcs to params[0], switching sides when the
				// chosen side is within 16 units. For example, a drop of 40 units over 60 units of
				// distance at 12288 gives velY 40 * 12288 / 60 = 8192. Otherwise it rises at 4096
				// with timer 6.
				case 4:
					if (velX > 0) {
						if ((GameWorld.player.flags & 1) != 0) {
							velX = -12288;
						} else {
							velX = 12288;
						}
					} else if ((GameWorld.player.flags & 1) != 0) {
						velX = -12288;
					} else {
						velX = 12288;
					}
					if (hitPoints <= 0) {
						int distance;
						if (velX > 0) {
							if ((distance = Math.abs(GameWorld.mapWidthFixed - (GameWorld.viewX + 16384) - x)) < 16384) {
								distance = x - (GameWorld.viewX + 16384);
								velX = -12288;
							}
						} else if ((distance = Math.abs(x - (GameWorld.viewX + 16384))) < 16384) {
							distance = GameWorld.mapWidthFixed - (GameWorld.viewX + 16384) - x;
							velX = 12288;
						}
						velY = (params[0] - y >> 10) * velX / (distance >> 10);
						velY = Math.abs(velY);
						return;
					}
					velY = -4096;
					timer = 6;
					break;
				default:
					break;
				}
				return;
			// State 53 is the dying pose: variants 0 and 1 pick a death animation by their
			// direction, while 3 and 4 go back through state 52. update hands state 53 to
			// updateDeathState.
			case 53:
				collidable = false;
				params[4] = 0;
				switch (params[3]) {
				case 0:
					if (velX < 0) {
						setAnim(15);
						return;
					}
					setAnim(16);
					return;
				case 1:
					if (velX < 0) {
						setAnim(17);
						return;
					}
					setAnim(18);
					return;
				case 2:
					setAnim(19);
					return;
				case 3:
					setState(52);
					return;
				case 4:
					setState(52);
					return;
				default:
					return;
				}
			case 54:
				switch (params[3]) {
				case 3:
					setAnim(22);
					velY = -4096;
					velX = 0;
					return;
				case 5:
					collidable = false;
					setAnim(23);
					velY = 0;
					velX = 0;
					break;
				default:
					break;
				}
				return;
			// State 55 stops the unit, drops collision and sets GameWorld.scriptActive.
			case 55:
				collidable = false;
				params[4] = 0;
				GameWorld.scriptActive = true;
				velX = 0;
				velY = 0;
				switch (params[3]) {
				case 3:
					setAnim(20);
					return;
				case 4:
					setAnim(21);
					break;
				default:
					break;
				}
				return;
			default:
				break;
			}
			return;
		}
		if (type == 89 || type == 28) {
			state = newState;
			switch (newState) {
			case 60:
			case 61:
				collidable = true;
				// timer here is the signed radius step that animateSwing adds to params[4] each
				// tick, reversing its sign at the radius limits.
				timer = 921;
				velX = 0;
				velY = 0;
				return;
			// State 62 starts the crossing from the vertical middle of the view, with velX -3276
			// and velY -409, which update bounces between the screen edges.
			case 62:
				collidable = true;
				velX = -3276;
				velY = -409;
				y = GameWorld.viewY + (GameWorld.panelHeight << 10 >> 1);
				return;
			// A non-fatal hit plays the child's hit animation and returns to state 62. Clearing
			// 0x300 on the child is what makes update run it and draw show it until that animation
			// ends.
			case 63:
				collidable = false;
				child.setAnim(1);
				child.reset();
				child.flags &= ~0x300;
				state = 62;
				return;
			case 64:
				collidable = false;
				setAnim(2);
				return;
			case 66:
				// The speed scales with panelWidth / 128, so wider screens cross in the same time;
				// on a 128-wide view the horizontal speed is 5734 / 2 = 2867.
				velX = x > GameWorld.player.x ? -(5734 * GameWorld.panelWidth / 128) / 2 : 5734 * GameWorld.panelWidth / 128 / 2;
				velY = 0;
				y = params[0] - 16384;
				return;
			// Both speeds scale with panelWidth / 128: on a 176-wide view velX is 5734 * 176 / 128
			// = 7884 and velY is -1126.
			case 67:
				y = params[0] - 16384;
				velX = x < GameWorld.viewX + 65536 ? 5734 * GameWorld.panelWidth / 128 : -(5734 * GameWorld.panelWidth / 128);
				velY = -(819 * GameWorld.panelWidth / 128);
				return;
			// The owner's params[6] counter controls scoring here: at 0 or below the unit scores
			// nothing, otherwise a death with no health left uses up one from the counter.
			case 68:
				if (child != null) {
					if (child.params[6] <= 0) {
						points = 0;
					} else if (hitPoints <= 0) {
						child.params[6]--;
					}
				}
				collidable = false;
				setAnim(3);
				break;
			default:
				break;
			}
			return;
		}
		if (type == 36) {
			state = newState;
			switch (newState) {
			case 0:
				return;
			case 2:
				collidable = false;
				velX = 0;
				velY = 0;
				setAnim(4);
				GameWorld.scriptActive = true;
				return;
			case 4:
				velY = 819;
				setAnim(5);
				return;
			// A hurt type 36 goes to state 33 through setState while timer is positive, which
			// resets its speed and height. Otherwise only the state number changes, so the current
			// motion continues.
			case 5:
				if (timer > 0) {
					setState(33);
				} else {
					state = 33;
				}
				setAnim(3);
				collidable = false;
				return;
			// In state 8 update pins the unit to the right screen margin; the -1 values are signs
			// that state 33 multiplies.
			case 8:
				collidable = false;
				velX = -1;
				velY = -1;
				return;
			case 31:
				setAnim(6);
				GameWorld.rightBound = GameWorld.mapWidthFixed;
				break;
			case 32:
				collidable = true;
				timer = 11;
				setAnim(2);
				return;
			// On a 128-wide view a velX of -1 becomes -3440 and velY is -490; y restarts at
			// params[0] - 16384.
			case 33:
				setAnim(1);
				collidable = true;
				velX *= 3440 * GameWorld.panelWidth / 128;
				velY = -490;
				y = params[0] - 16384;
				return;
			default:
				break;
			}
			return;
		}
		// The general group covers every type not handled by the blocks around it. Here state 1
		// walks, 2 runs updateDeathState, 3 falls under gravity, 4 waits for a landing animation
		// and 5 follows a hit from takeDamage; higher states are type specific.
		if (type != 43 && type != 87 && type != 86 && type != 85) {
			state = newState;
			switch (newState) {
			// Types 95 and 32 patrol between two x limits in whole units. params[4] and params[5]
			// are reordered so that params[5] is the smaller and params[4] the larger, and
			// params[6] holds the direction, +1 or -1. For example, x at 100 units with params[4]
			// 160 gives params[5] 100 and params[6] 1.
			case 1:
				if (type == 30) {
					setAnim(1);
					return;
				}
				if (type != 37 && type != 38) {
					if (type != 4 && type != 19) {
						if (type == 95) {
							subState = 1;
							hitPoints = 0;
							setAnim(3);
							if (x >> 10 < params[4]) {
								params[6] = 1;
								params[5] = x >> 10;
							} else {
								params[6] = -1;
								params[5] = params[4];
								params[4] = x >> 10;
							}
						} else if (type == 32) {
							setAnim(1);
							if (x >> 10 < params[4]) {
								params[6] = 1;
								params[5] = x >> 10;
							} else {
								params[6] = -1;
								params[5] = params[4];
								params[4] = x >> 10;
							}
						} else if (type == 15) {
							setAnim(0);
						} else {
							setAnim(1);
						}
					} else {
						setAnim(0);
					}
				} else {
					collidable = true;
					setAnim(2);
				}
				// Facing bit 1 makes the state-1 walk go toward increasing x, so a unit left of
				// the player turns toward it. Types 6 and 20 keep their spawn facing.
				if (x < GameWorld.player.x && type != 6 && type != 20) {
					flags |= 1;
					return;
				}
				break;
			case 2:
				// The eighth type 4 killed on stage 1 queues award 25, only once; awardQueueTop is
				// pre-incremented, and stateValues keeps the time it was earned.
				if (type == 4 && GameWorld.stage == 1 && ++GameWorld.type4Kills == 8 && !GameWorld.stage1KillsAward) {
					GameWorld.stage1KillsAward = true;
					GameWorld.stage1KillsAwardLatched = true;
					GameWorld.awardQueue[++GameWorld.awardQueueTop] = 25;
					GameWorld.stateValues[10] = System.currentTimeMillis();
				}
				switch (type) {
				case 1:
					if (hitPoints <= 0) {
						if (frame == 14) {
							if (params[3] == 2) {
								setAnim(19);
								return;
							}
							setAnim(15);
							return;
						}
						if (frame == 21) {
							setAnim(16);
							return;
						}
						if (isOutOfBounds() && params[2] > params[0]) {
							break;
						}
						// Type 1's death depends on the last attack. Kind 1 knocks it up and away
						// with a thrown child. Kind 2 drops it a layer with a child left in place.
						// Kinds 3, 7 and 8 go through hurt state 5 with animation 14.
						switch (attackType) {
						case 1:
							setAnim(4);
							child = new Sprite(type, animTable, 0, x, y - 12288, layer, 0, params);
							child.setAnim(6);
							// 2 * (1 - 2 * facing) * speed is +2 * speed when right of the player
							// and -2 * speed when left, so the unit flies away from it.
							velX = 2 * (1 - ((x > GameWorld.player.x ? 0 : 1) << 1)) * speed;
							velY = -6144;
							child.subState = 1;
							return;
						case 2:
							setAnim(11);
							setLayer(2);
							child = new Sprite(type, animTable, 0, x, y, layer, 0, params);
							child.setAnim(5);
							return;
						case 3:
						case 7:
						case 8:
							setAnim(14);
							setState(5);
							return;
						case 6:
							setAnim(2);
							return;
						default:
							if (params[3] == 2) {
								setAnim(20);
								return;
							}
							setAnim(2);
							return;
						}
					}
					break;
				// A type 5 still on its feet (subState 0) is thrown at 4096 in a direction set by
				// its side of the player. Attack kind 1 picks the sinking animation, others the
				// rising one. Later deaths fall through to the shared knock-back.
				case 5:
					if (subState == 0) {
						int facing = 0;
						velX = -4096;
						if (x < GameWorld.player.x) {
							facing = 1;
							velX = -velX;
						}
						if (attackType == 1) {
							setAnim(facing + 7);
							velY = 1024;
						} else {
							setAnim(facing + 9);
							velY = -1024;
						}
						flags &= ~1;
						return;
					}
					// falls through to the knock-back handling
				case 4:
				case 19:
				// When dead, the facing comes from the player's side and is OR-ed into flags;
				// otherwise the current facing bit is kept. The unit is then pushed at twice
				// speed, and within 2048 of params[0] it uses a ground death animation instead of
				// an airborne one.
				case 33: {
					int facing;
					if (hitPoints <= 0) {
						facing = x > GameWorld.player.x ? 0 : 1;
						flags |= facing;
					} else {
						facing = (flags & 1) == 0 ? 0 : 1;
					}
					velX = 2 * (1 - (facing << 1)) * speed;
					velY = 0;
					if (y >= params[0] - 2048) {
						if (type == 5) {
							setAnim(3);
							return;
						}
						if (type == 33) {
							setAnim(6);
							return;
						}
						setAnim(2);
						return;
					}
					if (type != 5) {
						if (type == 33) {
							setAnim(5);
							return;
						}
						setAnim(1);
						return;
					}
					break;
				}
				case 6:
					if (hitPoints > 0) {
						setAnim(7);
						return;
					}
					setAnim(8);
					// This reduces to sign * 8192: -8192 when left of the player and 8192
					// otherwise, so the unit slides away.
					velX = -(x < GameWorld.player.x ? -1 : 1) * -8192;
					velY = 0;
					return;
				// While alive, a hit makes type 11 fire a new type 6 unit from its upper corner in
				// state 9, facing bit set.
				case 11: {
					if (hitPoints > 0) {
						setAnim(4);
						int halfHeight = Math.abs(getBounds()[1] - getBounds()[3]) / 2;
						int halfWidth = Math.abs(getBounds()[0] - getBounds()[2]) / 2;
						Sprite shot;
						GameWorld.registerObject(shot = new EnemyUnit(6, GameWorld.sprites[6], 1, x + halfWidth, y - halfHeight, 4, 0, new int[6]));
						shot.state = 9;
						shot.setAnim(2);
						shot.flags |= 1;
						return;
					}
					// With no health left the unit and its child trade places: the child takes
					// this unit's position and flags, and the unit moves to where the child was.
					int childX = child.x;
					int childY = child.y;
					child.x = x;
					child.y = y;
					child.flags = flags;
					moveTo(childX, childY);
					flags &= ~1;
					setAnim(6);
					switch (attackType) {
					case 1:
						child.setAnim(2);
						params[3] = 0;
						return;
					default:
						child.setAnim(1);
						return;
					}
				}
				case 13:
					setAnim(0);
					return;
				case 16:
					switch (attackType) {
					case 2:
						setAnim(4);
						setLayer(2);
						return;
					default:
						setAnim(3);
						return;
					}
				case 20:
					setAnim(4);
					return;
				case 21: {
					// Moves the unit by the x offset stored for the last frame of the current
					// animation before the next animation starts; the same lookup appears wherever
					// type 21 changes animation.
					short dx = animTable.frameDx[animTable.animStart[frame] + (animTable.animLength[frame] - 1)];
					moveTo(x + (dx << 10), y);
					setAnim(6);
					return;
				}
				case 30:
					setAnim(2);
					return;
				case 32:
					// A type 32 still carrying its child (params[3] 1) loses it: params[3] goes to
					// 0 and the child is marked removed.
					if (params[3] == 1) {
						params[3] = 0;
						child.removed = true;
					}
					setAnim(4);
					return;
				case 37:
				case 38:
					collidable = false;
					setAnim(4);
					return;
				case 40:
					if (subState == 0) {
						setAnim(10);
						return;
					}
					if (GameWorld.player.x > x) {
						flags |= 1;
					} else {
						flags &= ~1;
					}
					if ((flags & 1) != 0) {
						velX = -2 * speed;
					} else {
						velX = 2 * speed;
					}
					velY = 0;
					setAnim(8);
					return;
				case 41: {
					// Beating boss 41 queues award 21 only once, guarded by boss41Award.
					GameWorld.collectItem();
					if (!GameWorld.boss41Award) {
						GameWorld.boss41Award = true;
						GameWorld.boss41AwardLatched = true;
						GameWorld.awardQueue[++GameWorld.awardQueueTop] = 21;
						GameWorld.stateValues[8] = System.currentTimeMillis();
					}
					setAnim(3);
					return;
				}
				case 96:
					setAnim(3);
					return;
				default:
					break;
				}
				// Types with no death animation of their own above use animation 2.
				setAnim(2);
				return;
			case 3:
				velY = 0;
				if (type == 42) {
					velX = -1024;
					setAnim(1);
					return;
				}
				if (type == 5) {
					setAnim(12);
					return;
				}
				// Type 21 falls off at 3072 per tick, mirrored with facing bit set when in
				// animation 3, and drops at 5120.
				if (type == 21) {
					short dx = animTable.frameDx[animTable.animStart[frame] + (animTable.animLength[frame] - 1)];
					moveTo(x + (dx << 10), y);
					flags &= ~1;
					velX = 3072;
					if (frame == 3) {
						velX = -3072;
						flags |= 1;
					}
					velY = 5120;
					setAnim(9);
					return;
				}
				setAnim(7);
				return;
			case 4:
				if (type == 42) {
					setAnim(1);
					return;
				}
				setAnim(8);
				return;
			// Recoil runs at 4096 away from the player. Most types then face the player and get
			// stepCounter 6, so update keeps them recoiling for 6 ticks.
			case 5:
				if (x < GameWorld.player.x) {
					velX = -4096;
				} else {
					velX = 4096;
				}
				if (type == 11) {
					velX = 0;
					setAnim(7);
				} else {
					if (type == 41) {
						setAnim(2);
						return;
					}
					if (type == 1) {
						velY = 0;
						if (isOutOfBounds() && params[2] > params[0]) {
							velX = 0;
						}
					} else if (type == 5) {
						setAnim(6);
					} else {
						if (type == 21) {
							flags &= ~1;
							moveTo(getBounds()[0] + (getBounds()[2] - getBounds()[0]) / 2, getBounds()[3]);
							if (x < GameWorld.player.x) {
								setAnim(3);
								return;
							}
							setAnim(2);
							return;
						}
						setAnim(2);
					}
				}
				if (type != 20) {
					if (x > GameWorld.player.x) {
						flags &= ~1;
					} else {
						flags |= 1;
					}
				}
				stepCounter = 6;
				return;
			case 6:
				// While GameWorld.playerGrabbed is set no attack starts; type 5 goes straight to
				// its death state instead.
				if (GameWorld.playerGrabbed) {
					if (type == 5) {
						setState(2);
					}
					return;
				}
				switch (type) {
				case 2:
				case 13:
				case 20:
					// Types 2, 13 and 20 create a type 3 child sprite at their position, with its
					// animation picked by type and, for 20, by facing. update moves it and hurts
					// the player on contact.
					child = new Sprite(3, GameWorld.sprites[3], 0, x, y, layer, 0, new int[3]);
					if (type == 2) {
						child.setAnim(0);
					} else if (type == 13) {
						child.setAnim(1);
					} else if ((flags & 1) != 0) {
						child.setAnim(3);
					} else {
						child.setAnim(2);
					}
					if (type == 20) {
						setAnim(3);
						subState = 1;
						dirty = true;
						return;
					}
					setAnim(1);
					return;
				case 5:
					if (subState == 0) {
						setAnim(4);
						return;
					}
					setAnim(0);
					break;
				// Type 6 dies at once if the player is in frame 5. Otherwise it latches on and
				// stores the player's facing bit in params[4], so update can count the player's
				// turns.
				case 6:
					if (GameWorld.player.frame == 5) {
						if (hitPoints != 0) {
							addScore();
						}
						hitPoints = 0;
						setState(2);
						return;
					}
					collidable = false;
					setAnim(10);
					if ((GameWorld.player.flags & 1) != 0) {
						params[4] = 1;
						return;
					}
					params[4] = 0;
					return;
				case 7:
					setAnim(1);
					return;
				case 11:
					setAnim(0);
					return;
				case 16:
					setAnim(2);
					return;
				case 21: {
					flags &= ~0x800;
					short dx = animTable.frameDx[animTable.animStart[frame] + (animTable.animLength[frame] - 1)];
					moveTo(x + (dx << 10), y);
					if (frame == 2) {
						setAnim(4);
						return;
					}
					setAnim(5);
					return;
				}
				default:
					break;
				}
				return;
			case 8:
				setAnim(0);
				return;
			case 9:
				setAnim(0);
				return;
			// The leap direction follows the facing bit, with animation 3 + 3 * params[3]. Variant
			// 1 moves 2560 across with velY -2048; the others move 5120 across with velY -8192.
			case 10: {
				setAnim(3 + params[3] * 3);
				int direction = (flags & 1) != 0 ? 1 : -1;
				if (params[3] == 1) {
					velX = direction * 2560;
					velY = -2048;
					return;
				}
				velX = direction * 5120;
				velY = -8192;
				return;
			}
			case 11:
				if (x < GameWorld.player.x) {
					flags |= 1;
					if (type == 42) {
						velX = 3072;
					} else {
						velX = 3072;
					}
				} else {
					velX = -3072;
				}
				velY = 0;
				if (type == 42) {
					setAnim(0);
					return;
				}
				if (type == 40) {
					setAnim(4);
					return;
				}
				setAnim(12);
				return;
			case 12:
				if (x < GameWorld.player.x) {
					flags |= 1;
				}
				velX = 0;
				setAnim(2);
				return;
			case 13:
				setAnim(0);
				return;
			// State 14 refills health to the table value for the current mode and turns collision
			// off.
			case 14:
				if (GameWorld.player.x > x) {
					flags |= 1;
				} else {
					flags &= ~1;
				}
				collidable = false;
				if (GameWorld.hardMode) {
					hitPoints = hitPointsTableAlt[type];
				} else {
					hitPoints = hitPointsTable[type];
				}
				setAnim(1);
				return;
			case 16:
				if (x > GameWorld.player.x) {
					velX = -1024;
				} else {
					velX = 1024;
				}
				if (frame == 0) {
					velY = -2048;
				} else {
					velY = 2048;
				}
				setAnim(2);
				return;
			case 17:
				setAnim(3);
				return;
			case 18:
				collidable = false;
				clingToPlayer();
				return;
			case 19:
				setAnim(1);
				return;
			case 20:
				flags |= 0x800;
				setAnim(8);
				break;
			// State 33 grabs the player: playerGrabbed is set, the unit moves onto the player and
			// copies its facing, the player is held and reset to state 0, and the unit draws one
			// layer above it.
			case 33:
				setAnim(4);
				GameWorld.playerGrabbed = true;
				moveTo(GameWorld.player.x, GameWorld.player.y);
				if ((GameWorld.player.flags & 1) != 0) {
					flags |= 1;
				} else {
					flags &= ~1;
				}
				GameWorld.player.setHeld(true);
				GameWorld.player.setState(0);
				setLayer(GameWorld.player.layer + 1);
				return;
			case 35:
				if (type == 1) {
					setAnim(0);
				}
				if (type == 5) {
					setAnim(11);
					return;
				}
				break;
			default:
				break;
			}
			return;
		}
		if (type == 43) {
			state = newState;
			switch (newState) {
			case 0:
				return;
			case 5:
				collidable = false;
				timer = 30;
				return;
			case 6:
				collidable = true;
				return;
			// With a child present, this ends that phase. The child is removed, and one type 87
			// unit plus five type 86 units are spawned, each pointing back here through child.
			// Music changes and state 84 follows. Without a child the unit sets 0x300, drops
			// collision and waits 60 ticks; update then moves it to the screen side away from the
			// player.
			case 8:
				if (child != null) {
					child.removed = true;
					Sprite boss = this;
					EnemyUnit hand;
					GameWorld.registerObject(hand = new EnemyUnit(87, GameWorld.sprites[43], 0, boss.x, boss.y, boss.layer + 1, 0, null));
					hand.state = 69;
					hand.timer = 75;
					hand.child = boss;
					for (int index = 0; index < 5; index++) {
						EnemyUnit drop;
						GameWorld.registerObject(drop = new EnemyUnit(86, GameWorld.sprites[43], 19, boss.x, boss.y, GameWorld.player.layer + 1, 0, null));
						drop.setState(73);
						drop.child = boss;
					}
					GameWorld.currentMusic = 32;
					GameWorld.levelMusic(1);
					child = null;
					setState(84);
					return;
				}
				flags |= 0x300;
				collidable = false;
				timer = 60;
				return;
			case 35:
				setAnim(0);
				flags &= ~0x300;
				return;
			case 76:
				collidable = false;
				return;
			case 77:
				setAnim(20);
				velY = -2730;
				return;
			case 78:
				velY = 0;
				timer = 45;
				setAnim(2);
				return;
			// Spawns 24 type 85 shards, three for each of eight directions. index % 8 picks the
			// direction: 0 is velX 0 and velY -1, then each step turns by 45 degrees. Each group
			// of eight waits 15, 17 or 19 ticks, from 15 + 2 * (index / 8). The unit vectors are
			// scaled to 5734 per tick, and each shard starts in state 81, pinned to this unit.
			case 79:
				timer = 105;
				for (int index = 0; index < 24; index++) {
					int[] shardParams;
					(shardParams = new int[5])[3] = index % 8;
					shardParams[4] = 15 + (index / 8 << 1);
					EnemyUnit shard;
					GameWorld.registerObject(shard = new EnemyUnit(85, GameWorld.sprites[43], 0, x, y, layer - 1, 0, shardParams));
					shard.child = this;
					switch (shard.params[3]) {
					case 0:
						shard.velX = 0;
						shard.velY = -1;
						shard.setAnim(10);
						break;
					case 1:
						shard.velX = 1;
						shard.velY = -1;
						shard.setAnim(6);
						break;
					case 2:
						shard.velX = 1;
						shard.velY = 0;
						shard.setAnim(4);
						break;
					case 3:
						shard.velX = 1;
						shard.velY = 1;
						shard.setAnim(8);
						break;
					case 4:
						shard.velX = 0;
						shard.velY = 1;
						shard.setAnim(9);
						break;
					case 5:
						shard.velX = -1;
						shard.velY = 1;
						shard.setAnim(7);
						break;
					case 6:
						shard.velX = -1;
						shard.velY = 0;
						shard.setAnim(3);
						break;
					case 7:
						shard.velX = -1;
						shard.velY = -1;
						shard.setAnim(5);
						break;
					default:
						break;
					}
					shard.velX *= 5734;
					shard.velY *= 5734;
					shard.timer = shard.params[4];
					shard.setState(81);
				}
				return;
			// With lives left this queues the clear award once. Outside practice mode it also
			// counts the clear by difficulty and queues, each only once, awards for the first
			// normal clear, the first hard clear and a run without game over.
			case 80:
				if (GameWorld.lives > 0) {
					GameWorld.collectItem();
					if (!GameWorld.clearAward) {
						GameWorld.clearAward = true;
						GameWorld.clearAwardLatched = true;
						GameWorld.awardQueue[++GameWorld.awardQueueTop] = 23;
						GameWorld.stateValues[9] = System.currentTimeMillis();
					}
					if (!GameWorld.practiceMode) {
						GameWorld.totalClears++;
						if (!GameWorld.hardMode) {
							GameWorld.normalClears++;
						}
						if (GameWorld.hardMode) {
							GameWorld.hardClears++;
						}
						if (!GameWorld.hardMode && !GameWorld.normalClearAward) {
							GameWorld.normalClearAward = true;
							GameWorld.awardQueue[++GameWorld.awardQueueTop] = 27;
							GameWorld.stateValues[11] = System.currentTimeMillis();
						}
						if (GameWorld.hardMode && !GameWorld.hardClearAward) {
							GameWorld.hardClearAward = true;
							GameWorld.awardQueue[++GameWorld.awardQueueTop] = 29;
							GameWorld.stateValues[12] = System.currentTimeMillis();
						}
						if (GameWorld.noGameOverRun && !GameWorld.noGameOverAward) {
							GameWorld.noGameOverAward = true;
							GameWorld.noGameOverAwardLatched = true;
							GameWorld.awardQueue[++GameWorld.awardQueueTop] = 31;
							GameWorld.stateValues[13] = System.currentTimeMillis();
						}
					}
				}
				GameWorld.levelMusic(2);
				GameWorld.currentMusic = 33;
				GameWorld.levelMusic(1);
				setAnim(11);
				return;
			case 83:
				child = new Sprite(type, animTable, 1, x, y, GameWorld.player.layer + 1, 0, null);
				GameWorld.registerObject(child);
				return;
			// State 84 makes the unit visible and hittable again and waits 5 ticks before update
			// returns it to state 6.
			case 84:
				flags &= ~0x300;
				collidable = true;
				setAnim(14);
				reset();
				timer = 5;
				return;
			default:
				return;
			}
		}
		if (type == 87) {
			state = newState;
			switch (newState) {
			case 69:
				flags |= 0x300;
				collidable = false;
				timer = 22;
				return;
			// Places the unit at viewY plus targetTileY units, past the bottom of the view, and
			// raises it at 4915 per tick. If the owner is not in state 5 or 6 it aims at the
			// middle of the view. Otherwise a roll of 0 to 9 sends it, 4 times in 10, to the
			// margin opposite the owner, and to the middle the rest of the time.
			case 70: {
				flags &= ~0x300;
				reset();
				int targetTileY = GameWorld.panelHeight + animTable.frameOffsetY(frame, 0);
				int targetX = GameWorld.viewX;
				int roll = 0 + (GameWorld.random.nextInt() & 0x7fffffff) % 10;
				if (child != null) {
					if (child.state != 6 && child.state != 5) {
						if (GameWorld.player.x < GameWorld.viewX + (GameWorld.panelWidth << 10) / 2) {
							setAnim(15);
						} else {
							setAnim(16);
						}
						targetX = GameWorld.viewX + (GameWorld.panelWidth << 10) / 2;
					} else if (child.x == GameWorld.viewX + 16384) {
						setAnim(15);
						if (roll < 4) {
							targetX = GameWorld.viewX + 8192 + (GameWorld.panelWidth - 16 << 10);
						} else {
							targetX = GameWorld.viewX + (GameWorld.panelWidth << 10) / 2;
						}
					} else {
						setAnim(16);
						if (roll < 4) {
							targetX = GameWorld.viewX + 8192;
						} else {
							targetX = GameWorld.viewX + (GameWorld.panelWidth << 10) / 2;
						}
					}
				}
				moveTo(targetX, GameWorld.viewY + (targetTileY << 10));
				velY = -4915;
				return;
			}
			case 71:
				velY = 0;
				if (frame == 15) {
					setAnim(17);
					return;
				}
				setAnim(18);
				return;
			case 72:
				velY = 4915;
				break;
			default:
				break;
			}
			return;
		}
		if (type == 86) {
			state = newState;
			switch (newState) {
			case 73:
				collidable = false;
				flags |= 0x300;
				subState = 0;
				return;
			case 74:
				flags &= ~0x300;
				// Each of the three random choices is a coin flip: horizontal speed 2867 or 2048
				// scaled by panelWidth / 128, either direction, and vertical speed -5734 or -6553.
				// The launch starts from the owner's position.
				if (0 + (GameWorld.random.nextInt() & 0x7fffffff) % 2 == 0) {
					velX = 2867 * GameWorld.panelWidth / 128;
				} else {
					velX = 2048 * GameWorld.panelWidth / 128;
				}
				if (0 + (GameWorld.random.nextInt() & 0x7fffffff) % 2 == 0) {
					velX = -velX;
				}
				velY = -5734;
				if (0 + (GameWorld.random.nextInt() & 0x7fffffff) % 2 == 0) {
					velY = -6553;
				}
				x = child.x;
				y = child.y;
				break;
			default:
				break;
			}
			return;
		}
		if (type != 85) {
			return;
		}
		state = newState;
		switch (newState) {
		// State 81 hides the shard and keeps it on its owner; state 82 shows it so update can fly
		// it.
		case 81:
			flags |= 0x300;
			if (child != null) {
				x = child.x;
				y = child.y;
				return;
			}
			return;
		case 82:
			flags &= ~0x300;
			return;
		default:
			return;
		}
	}

	/**
	 * Bounces y inside a band. Moving toward larger y, velY grows by maxYVel each tick until y
	 * passes bottomBound. From then on velY halves each tick and, once under 512, flips to
	 * -maxYVel. The opposite side mirrors this at topBound with a -1024 limit. After the move, y
	 * is clamped to anchorHigh, returning true, or to anchorLow. For example, 2457 halves to 1228,
	 * 614 and 307, then becomes -819.
	 */
	private boolean bounceY(int maxYVel, int topBound, int bottomBound, int anchorHigh,
			int anchorLow) {
		if (velY >= 0) {
			if (y > bottomBound) {
				velY /= 2;
				if (velY < 512) {
					velY = -maxYVel;
				}
			} else {
				velY += maxYVel;
			}
		} else if (y < topBound) {
			velY /= 2;
			if (velY > -1024) {
				velY = maxYVel;
			}
		} else {
			velY -= maxYVel;
		}
		moveTo(x + velX, y + velY);
		if (y > anchorHigh) {
			velY = -maxYVel;
			y = anchorHigh;
			moveTo(x, y);
			return true;
		}
		if (y < anchorLow) {
			velY = maxYVel;
			y = anchorLow;
			moveTo(x, y);
		}
		return false;
	}

	/**
	 * Starts the unit once activationX is zero or reached, or there is no player. It clears flag
	 * 0x100 and picks an opening state by type, creating children where needed. Cases that break,
	 * and types without a case, walk in state 1, while update retries from state 0 until
	 * activation.
	 */
	private void chooseAction() {
		if (activationX == 0 || GameWorld.player == null || GameWorld.player.x >= activationX) {
			flags &= ~0x100;
			switch (type) {
			case 1:
				if (params[3] == 3) {
					y = params[0];
					setState(11);
					return;
				}
				// A type 1 or type 5 spawned more than 8 units short of params[0] starts falling
				// in state 3; otherwise it is placed on params[0] and walks.
				if (y < params[0] - 8192) {
					velX = 0;
					setState(3);
					return;
				}
				// falls through
			case 15:
				y = params[0];
				break;
			case 11:
				// Type 11 builds its child imageHeight[subState] units up from itself. In
				// animation 0 it starts in state 6 with params[3] 1, which update adds each tick
				// as a velY pull of 1024. Other animations set the facing bit and fall through to
				// wait in state 8.
				child = new Sprite(type, animTable, 0, x, y - (animTable.imageHeight[subState] << 10), layer, 0, new int[3]);
				child.setAnim(6);
				params[4] = 0;
				if (frame == 0) {
					velX = 0;
					velY = 0;
					params[4] = 1;
					params[3] = 1;
					setState(6);
					return;
				}
				flags |= 1;
				// falls through
			case 2:
			case 7:
			case 13:
			case 24:
				setState(8);
				return;
			case 5:
				if (y < params[0] - 8192) {
					velX = 0;
					setState(3);
					return;
				}
				y = params[0];
				break;
			case 6:
			case 16:
				setState(9);
				return;
			case 17:
				setState(50);
				subState = params[3];
				return;
			case 28:
				setState(60);
				// Type 28 starts in the swing state 60 with a hidden type 88 child that a
				// non-fatal hit reveals.
				child = new Sprite(88, animTable, 0, x, y, layer, 0, null);
				child.flags |= 0x300;
				subState = 0;
				return;
			case 30:
				// Type 30 faces toward the x limit in params[3], in whole units, and waits without
				// collision in state 8 until the player reaches that limit.
				if (params[3] > x >> 10) {
					flags |= 1;
				}
				collidable = false;
				setState(8);
				return;
			case 32: {
				int[] childParams;
				(childParams = new int[8])[0] = GameWorld.fogLimitY;
				// Type 32's child starts 16 units past the top of the unit's bounds and carries
				// fogLimitY as its own params[0]; the case then falls through to the default.
				child = new Sprite(type, animTable, 0, x, getBounds()[1] + 16384, layer, 0, childParams);
				child.setAnim(3);
			}
				// falls through
			default:
				if (isSpecial()) {
					decideNextMove();
					return;
				}
				break;
			case 33:
				if (params[3] == 1) {
					setState(12);
					return;
				}
				setState(1);
				return;
			case 36:
				setState(0);
				return;
			case 40:
				// Type 40 picks its opening animation by whether it spawned beyond half of
				// fogLimitY.
				if (y > GameWorld.fogLimitY / 2) {
					setAnim(0);
				} else {
					setAnim(1);
				}
				setState(15);
				return;
			case 41:
				GameWorld.currentMusic = 28;
				GameWorld.levelMusic(1);
				GameWorld.currentStep = GameWorld.lives;
				setState(19);
				return;
			case 42:
				if (params[3] == 0) {
					y = params[0];
					setState(11);
					return;
				}
				subState = 1;
				velX = 0;
				setState(3);
				return;
			case 43:
				GameWorld.currentStep = GameWorld.lives;
				setState(35);
				return;
			case 87:
				setState(69);
				return;
			case 89:
				setState(65);
				subState = 1;
				return;
			case 96:
				setState(2);
				return;
			}
			setState(1);
		}
	}

	/**
	 * Advances a dying non-special unit; update calls it in state 2, and in state 53 for type 17.
	 * Most types are removed (removed plus flag 0x200) when the death animation ends. Fall-through
	 * lets types 1 and 5 reuse the shared handlers below.
	 */
	private void updateDeathState() {
		switch (type) {
		case 1:
			if (frame != 9 && isAnimDone()) {
				// A killed variant 2 of type 1 spawns a type 21 unit 32 units outside the view, on
				// the side nearer this unit. Its params[3] target is this unit's near bound in
				// whole units. When the map edge is within 64 units it comes from the other side,
				// and a left-side spawn gets activation tile 1.
				if (params[3] == 2 && hitPoints <= 0) {
					int[] runnerParams = new int[4];
					int activation = 0;
					EnemyUnit runner;
					if (x - GameWorld.viewX >> 10 < GameWorld.panelWidth >> 1) {
						runnerParams[3] = getBounds()[0] >> 10;
						int startX;
						if (GameWorld.viewX >> 10 > 64) {
							activation = 1;
							startX = GameWorld.viewX - 32768;
						} else {
							startX = GameWorld.viewX + (GameWorld.panelWidth + 32 << 10);
							runnerParams[3] = getBounds()[2] >> 10;
						}
						runner = new EnemyUnit(21, GameWorld.sprites[21], 0, startX, GameWorld.fogLimitY, layer, activation, runnerParams);
					} else {
						runnerParams[3] = getBounds()[2] >> 10;
						int startX;
						if ((GameWorld.viewX >> 10) + GameWorld.panelWidth < (GameWorld.mapWidthFixed >> 10) - 64) {
							startX = GameWorld.viewX + (GameWorld.panelWidth + 32 << 10);
						} else {
							activation = 1;
							startX = GameWorld.viewX - 32768;
							runnerParams[3] = getBounds()[0] >> 10;
						}
						runner = new EnemyUnit(21, GameWorld.sprites[21], 0, startX, GameWorld.fogLimitY, layer, activation, runnerParams);
					}
					GameWorld.registerObject(runner);
					setLayer(layer - 1);
					setAnim(9);
					return;
				}
				removed = true;
				flags |= 0x200;
				return;
			}
			// falls through
		case 2:
		case 13:
			if (isAnimDone()) {
				reset();
				return;
			}
			break;
		case 5:
			if (subState == 0) {
				if (isAnimDone()) {
					subState = 1;
					dirty = true;
					hitPoints = 1;
					// The end position is the last frame's dx and dy added to the position, so the
					// body continues in state 6 from where the knock-down animation left it.
					int endX = x + (animTable.frameDx[animTable.animStart[frame] + (animTable.animLength[frame] - 1)] << 10);
					int endY = y + (animTable.frameDy[animTable.animStart[frame] + (animTable.animLength[frame] - 1)] << 10);
					if (frame == 8 || frame == 10) {
						flags |= 1;
					}
					moveTo(endX, endY);
					setState(6);
					return;
				}
				break;
			}
			// falls through
		case 4:
		case 19:
		case 33:
		case 40:
			// Types 5, 4, 19, 33 and 40 fall under gravity in their listed frames. On landing the
			// animation advances; type 40 settles only once y has reached params[0].
			if (type == 5 && frame == 2 || type == 4 && frame == 1 || type == 19 && frame == 1
					|| type == 33 && frame == 5 || type == 40 && frame == 8) {
				// Falling corpses use gravity 1024 per tick until isOutOfBounds reports a collision,
				// then are put back on the surface.
				moveTo(x + velX, y + velY);
				velY += 1024;
				if (isOutOfBounds()) {
					if (params[1] != x) {
						x -= velX;
					}
					if (params[2] != y) {
						if (type == 40) {
							if (y >= params[0]) {
								y = params[0];
								setAnim(frame + 1);
							}
						} else {
							y = params[2];
							setAnim(frame + 1);
						}
					}
				}
				moveTo(x, y);
				return;
			}
			// falls through
		default:
			// Any other type, and the fall-through types outside their falling frame, are removed
			// when the death animation ends.
			if (isAnimDone()) {
				removed = true;
				flags |= 0x200;
			}
			break;
		case 6:
			// In frame 8, type 6 slides by velX each tick and switches to animation 9 once more
			// than 16 units beyond either screen edge.
			if (frame == 8) {
				int screenX;
				if ((screenX = GameWorld.panelLeft + (x - GameWorld.viewX >> 10)) > GameWorld.panelWidth + 16) {
					setAnim(9);
				}
				if (screenX < -16) {
					setAnim(9);
				}
				moveTo(x + velX, y);
				return;
			}
			if (isAnimDone()) {
				removed = true;
				flags |= 0x200;
				return;
			}
			break;
		case 11:
			if (frame == 4 && isAnimDone()) {
				setAnim(5);
				return;
			}
			break;
		case 17:
			if (isAnimDone()) {
				removed = true;
				flags |= 0x200;
				GameWorld.scriptActive = true;
				return;
			}
			break;
		case 20:
			if (isAnimDone()) {
				if (child == null) {
					removed = true;
					return;
				}
				flags |= 0x200;
				return;
			}
			break;
		case 37:
		case 38:
			if (isAnimDone()) {
				setState(13);
				return;
			}
			break;
		case 41:
			// When animation 3 ends, boss 41 spawns a child and sends every other enemy in the
			// target slots to state 2. It also sets params[2] to 2 on each type 116 trigger.
			// Animation 5 then leads to 4, and when that ends the first trigger is enabled and the
			// unit resets.
			collidable = false;
			if (frame == 3) {
				if (isAnimDone()) {
					setAnim(5);
					child = new Sprite(type, animTable, 0, x, y, layer, 0, params);
					child.setAnim(6);
					for (int index = 0; index < GameWorld.targetSlotCount; index++) {
						EnemyUnit enemy;
						if ((enemy = GameWorld.getEnemy(index)) != null && enemy != this) {
							enemy.collidable = false;
							enemy.setState(2);
						}
					}
					for (int index = 0; index < GameWorld.triggerCount; index++) {
						Sprite object;
						if ((object = GameWorld.triggers[index]).type == 116) {
							object.params[2] = 2;
						}
					}
					return;
				}
				break;
			}
			if (frame == 5) {
				if (isAnimDone()) {
					setAnim(4);
					return;
				}
				break;
			}
			if (isAnimDone()) {
				GameWorld.enableFirstTrigger();
				reset();
				return;
			}
			break;
		case 96:
			if (isAnimDone()) {
				removed = true;
				flags |= 0x200;
				return;
			}
			// Type 96 falls with gravity 1024 in its first frame. On landing, y becomes params[2]
			// plus half its image height and the frame index is advanced by hand.
			if (frameIndex == 0) {
				moveTo(x + velX, y + velY);
				velY += 1024;
				if (isOutOfBounds() && params[2] != y) {
					y = params[2] + (animTable.imageHeight[animTable.frameIds[animTable.animStart[frame]]] >> 1 << 10);
					frameIndex++;
					animTick = 0;
				}
				moveTo(x, y);
				return;
			}
			break;
		}
	}

	/**
	 * Runs one tick of behaviour after Sprite.update. Special units run their own state machine,
	 * choosing moves through decideNextMove and keeping an overlay child in step. Other units
	 * branch by type group and state as in setState, and the general group then advances its
	 * child, moving thrown or dropped children and hurting the player on contact.
	 */
	final void update() {
		if (isSpecial()) {
			super.update();
			if (!removed) {
				// A live special unit registers its overlay child on its first tick, on the layer
				// above the player; type 92 never gets one.
				if (child == null && type != 92) {
					child = new Sprite(type, animTable, 0, x, y, GameWorld.player.layer + 1, 256, null);
					GameWorld.registerObject(child);
				}
				// Collision is switched back on every tick except for boss 34 in state 6 and type
				// 92, so clearing collidable elsewhere lasts one tick for other special units.
				if ((type != 34 || state != 6) && type != 92) {
					collidable = true;
				}
				switch (state) {
				case 0:
					if ((flags & 0x100) != 0) {
						chooseAction();
						break;
					}
					decideNextMove();
					break;
				case 1:
					moveForward();
					// Animation 0 ends its steps early, after a fraction of its duration set by remaining
					// health over full health: at half health a step ends halfway through.
					if (frame == 0 && animTick >= (animTable.frameDurations[animTable.animStart[frame]] & 0xff) * hitPoints / params[4]) {
						// Ending a walk sets state to -1 first because enterState ignores a
						// request for the current state; without it a second walk in a row would
						// not restart.
						forceStepEnd = true;
					}
					if (isAnimDone()) {
						state = -1;
						decideNextMove();
					}
					break;
				case 2:
					// While moveAndStop reports movement the body is airborne. After landing and
					// the death animation, boss 34 enters state 39; other special units open
					// rightBound, type 92 is replaced by a type 27 sprite, and the trigger in
					// params[3] is set to 1 unless it already holds 2. A params[3] of 255 means no
					// trigger.
					if (moveAndStop(1024)) {
						updateAirborne();
						break;
					}
					if (isAnimDone()) {
						if (type == 34) {
							enterState(39);
						} else {
							GameWorld.rightBound = GameWorld.mapWidthFixed;
						}
						if (type == 92) {
							removed = true;
							GameWorld.registerObject(new Sprite(27, GameWorld.sprites[27], 0, x, y, layer - 1, 2048, null));
						}
						if (params[3] != 255 && GameWorld.triggers[params[3]].params[2] != 2) {
							GameWorld.triggers[params[3]].params[2] = 1;
						}
					}
					break;
				case 5:
					// The hurt state lasts at least until stepCounter runs out and the unit has
					// landed; then a dead unit other than boss 34 dies and any other unit picks
					// its next move.
					if (stepCounter > 0) {
						stepCounter--;
					}
					if (!moveAndStop(1024) && stepCounter <= 0) {
						collidable = true;
						if (hitPoints <= 0 && type != 34) {
							enterState(2);
							break;
						}
						decideNextMove();
					}
					break;
				case 6:
					// Boss 34 attacks with collision off until timer reaches 0; decideNextMove
					// loads 7 one time in five, otherwise 0 to 5.
					if (timer > 0) {
						timer--;
					} else {
						collidable = true;
					}
					moveForward();
					checkAttackHit();
					if (isAnimDone()) {
						decideNextMove();
					}
					break;
				case 10:
				case 33:
					// A jump starts with the wind-up animation params[9], during which the unit
					// does not move. params[10] then plays while it moves under gravity until
					// landing. A falling type 23 in state 33 switches to animation params[13] and
					// checks its attack.
					if (frame == params[9]) {
						if (isAnimDone()) {
							setAnim(params[10]);
						}
						break;
					}
					if (!moveAndStop(1024)) {
						decideNextMove();
						break;
					}
					if (state == 33 && velY > 0 && type == 23) {
						if (frame != params[13]) {
							setAnim(params[13]);
							break;
						}
						checkAttackHit();
					}
					break;
				case 34:
					// The drop moves y toward fogLimitY at the velY set in enterState; from the
					// middle of the animation the unit joins the player's layer and becomes
					// hittable.
					if (isAnimDone()) {
						moveTo(x, GameWorld.fogLimitY);
						decideNextMove();
						break;
					}
					if (frameIndex >= animTable.animLength[frame] >> 1) {
						setLayer(GameWorld.player.layer);
						collidable = true;
					}
					moveTo(x, y + velY);
					break;
				case 35:
					if (isAnimDone()) {
						decideNextMove();
					}
					break;
				case 36:
					if (hitPoints > 0) {
						switch (phase) {
						case 0:
							phase++;
							break;
						default:
							break;
						}
						if (isAnimDone()) {
							enterState(37);
						}
						break;
					}
					switch (phase) {
					case 0:
						phase++;
						break;
					default:
						break;
					}
					if (isAnimDone()) {
						enterState(2);
					}
					break;
				case 37:
					if (isAnimDone()) {
						enterState(35);
						if (GameWorld.currentMusic != 30) {
							GameWorld.levelMusic(2);
							GameWorld.currentMusic = 30;
							GameWorld.levelMusic(1);
						}
					}
					break;
				case 38:
					switch (phase) {
					case 0:
						phase++;
						break;
					default:
						break;
					}
					if (isAnimDone()) {
						enterState(36);
					}
					break;
				case 40:
					if (isAnimDone()) {
						removed = true;
						GameWorld.exitTrigger = null;
						GameWorld.rightBound = GameWorld.mapWidthFixed;
					}
					break;
				default:
					break;
				}
				// the overlay sprite mirrors the body for a range of animations
				if (child != null) {
					child.flags |= 0x300;
					int childFrame;
					// The overlay shows only for body animations params[14] to params[14] +
					// params[15], using the body animation plus params[15]. For example, with
					// params[14] 4 and params[15] 2, body animations 4 to 6 show overlay
					// animations 6 to 8, or 7 to 9 for type 23. Any other body animation sets the
					// overlay to animation 0.
					if ((childFrame = frame - params[14]) >= 0 && childFrame <= params[15]) {
						child.flags = flags;
						int childAnim = frame + params[15];
						if (type == 23) {
							childAnim++;
						}
						child.setAnim(childAnim);
						if (loopMode == 0) {
							child.frameIndex = -1;
						}
						child.moveTo(x, y);
					} else {
						child.setAnim(0);
					}
				}
				// subState is 1 for type 23 in either animation params[11] or params[12] and 0
				// otherwise; dirty is raised only when it changes.
				int mouthOpen = type == 23 && (frame == params[11] || frame == params[12]) ? 1 : 0;
				if (subState != mouthOpen) {
					dirty = true;
				}
				subState = mouthOpen;
			}
			return;
		}
		super.update();
		if (removed) {
			return;
		}
		if (type == 17) {
			switch (state) {
			case 51:
				switch (params[3]) {
				case 0:
				case 1:
				case 5:
					// Variants 0, 1 and 5 fall with gravity 1024, hurt the player on the first
					// touch only, and on passing params[0] move to state 53, or 55 for variant 5.
					moveTo(x + velX, y + velY);
					velY += 1024;
					if (collidable && playerOverlaps()) {
						GameWorld.player.hurt();
						collidable = false;
					}
					if (y > params[0]) {
						if (params[3] == 5) {
							setState(55);
							return;
						}
						setState(53);
						return;
					}
					break;
				// Variant 2 bounces between the screen margins and between params[0] and a ceiling
				// at params[0] - 57344, or params[0] - 28672 on stage 12, reversing at 4096 at
				// each limit.
				case 2: {
					moveTo(x + velX, y + velY);
					if (x < GameWorld.viewX + 8192) {
						velX = Math.abs(velX);
						x = GameWorld.viewX + 8192;
						moveTo(x, y);
					}
					int rightEdge = GameWorld.viewX + 8192 + (GameWorld.panelWidth - 16 << 10);
					if (x > rightEdge) {
						velX = -Math.abs(velX);
						x = rightEdge;
						moveTo(x, y);
					}
					if (y > params[0]) {
						velY = -4096;
						y = params[0];
						moveTo(x, y);
					}
					int ceiling;
					if (GameWorld.stage == 12) {
						ceiling = params[0] - 57344 + (params[0] - (params[0] - 57344)) / 2;
					} else {
						ceiling = params[0] - 57344;
					}
					if (y < ceiling) {
						velY = 4096;
						y = ceiling;
						moveTo(x, y);
					}
					if (collidable && playerOverlaps()) {
						GameWorld.player.hurt();
						return;
					}
					break;
				}
				case 3:
					// For 10 ticks the unit stays in place while params[4] alternates 0 and 1;
					// draw uses params[4] as the palette, so the unit flashes. It then dives as
					// aimed in setState, and on passing params[0] it snaps to 16 units inside one
					// side and rises in state 54.
					timer--;
					if (timer >= 0) {
						moveTo(x, y);
						if (timer % 2 == 0) {
							params[4] = 0;
							return;
						}
						params[4] = 1;
						return;
					}
					moveTo(x + velX, y + velY);
					if (y > params[0]) {
						setState(54);
						y = params[0];
						if (x > GameWorld.panelWidth >> 1 << 10) {
							x = GameWorld.mapWidthFixed - (GameWorld.viewX + 16384);
						} else {
							x = GameWorld.viewX + 16384;
						}
						moveTo(x, y);
						return;
					}
					if (collidable && playerOverlaps()) {
						GameWorld.player.hurt();
						return;
					}
					break;
				case 4:
					// Variant 4 drifts between params[0] - 16384 and params[0] - 57344. Touching
					// the first limit starts timer 8, and when the timer reaches 0 it climbs again
					// at 4096. At a side limit it reverses horizontally and heads back at 4096.
					moveTo(x + velX, y + velY);
					if (timer >= 0) {
						timer--;
					}
					if (timer == 0) {
						velY = -4096;
					}
					if (y > params[0] - 16384) {
						y = params[0] - 16384;
						timer = 8;
						velY = 0;
						moveTo(x, y);
					} else if (y < params[0] - 57344) {
						y = params[0] - 57344;
						velY = 0;
						moveTo(x, y);
					}
					if (x < GameWorld.viewX + 16384 || x > GameWorld.mapWidthFixed - (GameWorld.viewX + 16384)) {
						velX = -velX;
						velY = 4096;
						if (x < GameWorld.viewX + 16384) {
							x = GameWorld.viewX + 16384;
						} else {
							x = GameWorld.mapWidthFixed - (GameWorld.viewX + 16384);
						}
						moveTo(x, y);
					}
					if (collidable && playerOverlaps()) {
						GameWorld.player.hurt();
					}
					break;
				default:
					break;
				}
				return;
			case 52:
				moveTo(x + velX, y + velY);
				switch (params[3]) {
				case 0:
				case 1:
					velY += 1024;
					if (y > params[0]) {
						setState(53);
						return;
					}
					break;
				case 2: {
					// Once outside the margins the flight ends: a flight with a velY of +1 or -1
					// has velX cut to its sign too, the unit is clamped to the margin, and state
					// 51 resumes.
					int rightEdge = GameWorld.viewX + 8192 + (GameWorld.panelWidth - 16 << 10);
					if (x >= GameWorld.viewX + 8192 && x <= rightEdge) {
						break;
					}
					if (velY == 1 || velY == -1) {
						if (velX > 0) {
							velX = 1;
						} else {
							velX = -1;
						}
					}
					if (x < GameWorld.viewX + 8192) {
						x = GameWorld.viewX + 8192;
					} else {
						x = rightEdge;
					}
					moveTo(x, y);
					setState(51);
					return;
				}
				case 3:
					if (y > params[0]) {
						if (hitPoints > 0) {
							setState(54);
						}
						y = params[0];
						if (x > GameWorld.panelWidth >> 1 << 10) {
							x = GameWorld.mapWidthFixed - (GameWorld.viewX + 16384);
						} else {
							x = GameWorld.viewX + 16384;
						}
						moveTo(x, y);
						if (hitPoints <= 0) {
							setState(55);
							return;
						}
					}
					break;
				case 4:
					// With no health left variant 4 lands on params[0] inside the side limits,
					// plays animation 21 and creates a type 18 child, changing the music. Each
					// later tick animates that child, and when the child's animation ends the unit
					// goes to state 55.
					if (hitPoints <= 0) {
						if (y > params[0]) {
							y = params[0];
							velX = 0;
							velY = 0;
							if (x < GameWorld.viewX + 16384) {
								x = GameWorld.viewX + 16384;
							} else if (x > GameWorld.mapWidthFixed - (GameWorld.viewX + 16384)) {
								x = GameWorld.mapWidthFixed - (GameWorld.viewX + 16384);
							}
							setAnim(21);
							child = new Sprite(18, GameWorld.sprites[18], 0, x, y, layer, 0, params);
							GameWorld.currentMusic = 26;
							GameWorld.levelMusic(1);
							child.setAnim(0);
							return;
						}
						if (child != null) {
							child.animate();
							if (child.isAnimDone()) {
								setState(55);
								child.flags |= 0x300;
							}
						}
						return;
					}
					// Alive, variant 4 flashes through params[4] while timer runs and climbs to
					// the ceiling; reaching a side limit at the ceiling returns it to state 51
					// with sign-only velocities.
					timer--;
					if (timer >= 0) {
						if (timer % 2 == 0) {
							params[4] = 0;
						} else {
							params[4] = 1;
						}
					}
					if (y < params[0] - 57344) {
						velY = 0;
						y = params[0] - 57344;
						moveTo(x, y);
					}
					if (x < GameWorld.viewX + 16384) {
						if (y == params[0] - 57344) {
							velX = 1;
							velY = 1;
							setState(51);
							return;
						}
						velX = 2730;
						x = GameWorld.viewX + 16384;
						moveTo(x, y);
						return;
					}
					if (x > GameWorld.mapWidthFixed - (GameWorld.viewX + 16384)) {
						if (y == params[0] - 57344) {
							velX = -1;
							velY = 1;
							setState(51);
							return;
						}
						velX = -2730;
						x = GameWorld.mapWidthFixed - (GameWorld.viewX + 16384);
						moveTo(x, y);
					}
					break;
				default:
					break;
				}
				return;
			case 53:
				updateDeathState();
				break;
			case 54:
				moveTo(x + velX, y + velY);
				switch (params[3]) {
				// Variant 3 rises until params[0] - 57344 and then dives again through state 51;
				// variant 5 waits for its animation.
				case 3:
					if (y < params[0] - 57344) {
						setState(51);
						return;
					}
					if (collidable && playerOverlaps()) {
						GameWorld.player.hurt();
						return;
					}
					return;
				case 5:
					if (isAnimDone()) {
						setState(51);
						return;
					}
					return;
				default:
					return;
				}
			default:
				break;
			}
			return;
		}
		if (type != 28 && type != 89) {
			if (type == 36) {
				switch (state) {
				case 0:
					// Type 36 waits off screen until it is inside the right margin, then swings in
					// state 8.
					if (x <= GameWorld.viewX + 8192 + (GameWorld.panelWidth - 16 << 10)) {
						setState(8);
						return;
					}
					break;
				case 2:
					if (isAnimDone()) {
						setAnim(5);
						setState(4);
						return;
					}
					break;
				case 4:
					moveTo(x + velX, y + velY);
					if (y > params[0]) {
						setState(31);
					}
					break;
				case 8: {
					// In state 8 the unit bobs between params[0] - 65536 and params[0] while
					// pinned to the right margin. Once the view's right edge has reached
					// rightBound and y is within 8 units of params[0] - 20480, it starts crossing
					// in state 33.
					bounceY(819, params[0] - 65536 + 16384, params[0] - 16384, params[0], params[0] - 65536);
					x = GameWorld.viewX + 8192 + (GameWorld.panelWidth - 16 << 10);
					int top;
					int bottom = (top = params[0] - 16384 - 4096) + 8192;
					int screenRight = GameWorld.viewX + (GameWorld.panelWidth + 8 << 10);
					if (screenRight >= GameWorld.rightBound && y >= top && y <= bottom) {
						setState(33);
						return;
					}
					break;
				}
				case 32:
					// Pauses 11 ticks at a margin, then sets scriptActive and crosses again.
					timer--;
					if (timer == 0) {
						GameWorld.scriptActive = true;
						setState(33);
						return;
					}
					break;
				case 33: {
					// Crosses while bobbing between params[0] - 57344 and params[0] - 16384. At a
					// margin it stops, turns its velX sign around and pauses in state 32.
					bounceY(327, params[0] - 57344 + 8192, params[0] - 16384 - 8192, params[0] - 16384,
							params[0] - 57344);
					if (x >= GameWorld.viewX + 8192 && x <= GameWorld.viewX + 8192 + (GameWorld.panelWidth - 16 << 10)) {
						break;
					}
					if (x < GameWorld.viewX + 8192) {
						x = GameWorld.viewX + 8192;
					} else {
						x = GameWorld.viewX + 8192 + (GameWorld.panelWidth - 16 << 10);
					}
					y = params[0] - 16384;
					velX = velX > 0 ? -1 : 1;
					velY = 0;
					moveTo(x, y);
					setState(32);
					return;
				}
				default:
					break;
				}
				return;
			}
			if (type != 43 && type != 87 && type != 86 && type != 85) {
				if ((type == 4 || type == 15 || type == 11 || type == 13 || type == 2 || type == 20
						|| type == 19 || type == 33 || type == 42 || type == 40) && (flags & 0x200) == 0
						&& (flags & 1) == 0) {
					flags |= 0x800;
				}
				stateSwitch: switch (state) {
				case 0:
					chooseAction();
					break;
				case 1: {
					// Type 1 dies when isOutOfBounds reports params[2] past params[0].
					if (type == 1 && isOutOfBounds() && params[2] > params[0]) {
						setState(2);
					}
					int oldX = x;
					int direction = -1;
					// Types 95 and 32 first step by params[6] * speed toward the patrol limits set
					// in setState(1). At each limit type 32 stands for 10 ticks, with speed 0
					// while params[7] counts, then turns. It also shifts both limits 16 units
					// toward the player, provided they stay more than 16 units inside the map.
					if (type != 95 && type != 32) {
						if ((flags & 1) != 0) {
							direction = 1;
						}
					} else {
						moveTo(x + params[6] * speed, y);
						// A type 32 still carrying its child drops it when within 8 units of the
						// player; update then lets the child fall.
						if (type == 32 && params[3] == 1 && Math.abs(x - GameWorld.player.x >> 10) <= 8) {
							params[3] = 0;
							velX = 0;
							velY = 0;
							child.subState = 1;
							child.setAnim(2);
						}
						if (params[6] == 1 && x >> 10 >= params[4]) {
							if (type == 32) {
								params[7]++;
								if (params[7] > 10) {
									params[7] = 0;
									flags &= ~1;
									speed = walkSpeeds[type] << 10;
									params[6] = -1;
									if (child != null) {
										child.flags &= ~1;
									}
									if (params[5] >= GameWorld.player.x >> 10 && params[5] - 16 > 16) {
										params[4] -= 16;
										params[5] -= 16;
									} else if (params[4] <= GameWorld.player.x >> 10 && params[4] + 16 < (GameWorld.mapWidthFixed >> 10) - 16) {
										params[4] += 16;
										params[5] += 16;
									}
								} else {
									speed = 0;
								}
							} else {
								params[6] = -1;
							}
						} else if (x >> 10 <= params[5]) {
							if (type == 32) {
								params[7]++;
								if (params[7] > 10) {
									params[7] = 0;
									flags |= 1;
									speed = walkSpeeds[type] << 10;
									params[6] = 1;
									if (child != null) {
										child.flags |= 1;
									}
									if (params[5] >= GameWorld.player.x >> 10 && params[5] - 16 > 16) {
										params[4] -= 16;
										params[5] -= 16;
									} else if (params[4] <= GameWorld.player.x >> 10
											&& params[4] + 16 < (GameWorld.mapWidthFixed >> 10) - 16) {
										params[4] += 16;
										params[5] += 16;
									}
								} else {
									speed = 0;
								}
							} else {
								params[6] = 1;
							}
						}
						if (params[6] == 1) {
							direction = 1;
						}
					}
					moveTo(x + direction * speed, y);
					// Type 21 walks until it reaches the x in params[3], in whole units, and then
					// waits in state 8.
					if (type == 21) {
						if ((flags & 1) != 0) {
							if (x >> 10 >= params[3]) {
								flags |= 0x800;
								setState(8);
							}
						} else if (x >> 10 <= params[3]) {
							flags |= 0x800;
							setState(8);
						}
					}
					if (type == 37 || type == 38) {
						// Types 37 and 38 turn round once more than 40 units past the player.
						int distance = GameWorld.player.x - x >> 10;
						if ((flags & 1) != 0) {
							if (-distance > 40) {
								flags &= ~1;
							}
						} else if (distance > 40) {
							flags |= 1;
						}
					}
					if (type == 6) {
						// Type 6 stops 16 units inside the screen edge it walks toward and goes to
						// state 2.
						int screenX = GameWorld.panelLeft + (x - GameWorld.viewX >> 10);
						if ((flags & 1) != 0) {
							if (screenX > GameWorld.panelLeft + GameWorld.panelWidth - 16) {
								setState(2);
							}
						} else if (screenX < GameWorld.panelLeft + 16) {
							setState(2);
						}
					} else if (isOutOfBounds()) {
						// blocked means isOutOfBounds stopped x short of params[1]; the unit steps back
						// and turns around.
						int blocked = params[1] != x ? 1 : 0;
						// If isOutOfBounds changed y and params[2] is not short of y, walkers
						// other than 4, 19 and 20 step off into the fall state 3 with a 1024 push
						// in their walking direction; a params[2] short of y counts as blocked.
						if (params[2] != y) {
							if (y <= params[2] && type != 4 && type != 19) {
								if (type != 20) {
									if ((flags & 1) != 0) {
										velX = 1024;
									} else {
										velX = -1024;
									}
									setState(3);
								}
							} else {
								blocked = 1;
							}
						}
						if (blocked != 0) {
							x = oldX;
							if ((flags & 1) != 0) {
								flags &= ~1;
							} else {
								flags |= 1;
							}
						}
					} else if (y < params[0] && type != 4 && type != 19) {
						// While y is still short of params[0], type 1 starts to fall in place,
						// type 5 turns round, and others are put on params[0].
						if (type == 1) {
							velX = 0;
							state = 3;
							break;
						}
						if (type == 5) {
							if ((flags & 1) != 0) {
								flags &= ~1;
								break;
							}
							flags |= 1;
							break;
						}
						y = params[0];
						break;
					}
					moveTo(x, y);
					int approaches;
					// Types 5 and 16, and type 20 once damaged and without a child, do not hurt on
					// touch; they attack in state 6 when distanceSq between the bounds is at most
					// 8192.
					if (!GameWorld.playerGrabbed) {
						if (type == 5 || type == 16) {
							approaches = 1;
						} else if (type == 20) {
							byte fullHealth;
							if (GameWorld.hardMode) {
								fullHealth = hitPointsTableAlt[type];
							} else {
								fullHealth = hitPointsTable[type];
							}
							if (hitPoints < fullHealth && child == null) {
								approaches = 1;
							} else {
								approaches = 0;
							}
						} else {
							approaches = 0;
						}
					} else {
						approaches = 0;
					}
					if (approaches != 0) {
						if (Sprite.distanceSq(getBounds(), GameWorld.player.getBounds()) <= 8192) {
							setState(6);
						}
						break;
					}
					if (collidable && playerOverlaps() && type != 32) {
						// On touch, type 6 latches on with a fresh grab counter in params[5] and
						// moves to layer 4. Type 95 grabs only when the player is within half its
						// width. Otherwise player subState 7 protects against every type except
						// 42.
						if (type == 6) {
							params[5] = 0;
							setState(6);
							if (layer != 4) {
								setLayer(4);
							}
							break;
						}
						if (type == 95 && !GameWorld.playerGrabbed) {
							int[] bounds = getBounds();
							int dx;
							if (Math.abs(dx = x - GameWorld.player.x) < (bounds[2] - bounds[0]) / 2) {
								if (dx < 0) {
									flags |= 1;
								}
								setState(33);
							}
							break;
						}
						if (GameWorld.player.subState == 7 && type != 42) {
							break;
						}
						GameWorld.player.hurt();
					}
					break;
				}
				case 2:
					updateDeathState();
					break;
				case 3:
					// A landed fall leads to walking for type 5, death for type 21 and the landing
					// state 4 for others; type 1 is removed if its top is past fogLimitY.
					moveTo(x + velX, y + velY);
					velY += 1024;
					if (isOutOfBounds()) {
						if (type == 1 && getBounds()[1] > GameWorld.fogLimitY) {
							removed = true;
							flags |= 0x200;
						}
						if (params[1] != x) {
							x -= velX;
						}
						if (params[2] < y) {
							y = params[2];
							if (type == 5) {
								setState(1);
							} else if (type == 21) {
								setState(2);
							} else {
								setState(4);
							}
						}
						moveTo(x, y);
					}
					break;
				case 4:
				case 14:
					if (isAnimDone()) {
						if (type == 1 && getBounds()[1] > GameWorld.fogLimitY) {
							removed = true;
							flags |= 0x200;
							break;
						}
						if (isOutOfBounds() && params[2] > params[0]) {
							setState(2);
							break;
						}
						setState(1);
					}
					break;
				case 5:
					// Type 1 variant 3 falls under gravity and dies where it lands. Most others
					// recoil by velX, undoing the step when blocked, until stepCounter runs out.
					// Types 11 and 21 wait for the hurt animation instead.
					if (type == 41) {
						if (isAnimDone()) {
							setState(19);
						}
						break;
					}
					if (type == 1 && params[3] == 3) {
						moveTo(x + velX, y + velY);
						velY += 1024;
						if (isOutOfBounds()) {
							if (params[1] != x) {
								x -= velX;
							}
							if (params[2] != y) {
								y = params[2];
								if (y > params[0]) {
									y = params[0];
								}
								moveTo(x, y);
								setState(2);
								break;
							}
							moveTo(x, y);
						}
						break;
					}
					if (type != 11 && type != 21) {
						moveTo(x + velX, y);
						if (isOutOfBounds() && (params[1] != x || y < params[2])) {
							x -= velX;
						}
						moveTo(x, y);
						if (--stepCounter == 0) {
							if (hitPoints <= 0) {
								setState(2);
								break;
							}
							setState(1);
						}
						break;
					}
					if (isAnimDone()) {
						if (hitPoints <= 0) {
							if (type == 21) {
								setState(3);
								break;
							}
							setState(2);
							break;
						}
						if (type == 11 && params[4] == 0) {
							setState(8);
							break;
						}
						setState(6);
					}
					break;
				case 6: {
					switch (type) {
					case 2:
					case 13:
						if (isAnimDone()) {
							setState(2);
						}
						break stateSwitch;
					case 5:
						if (subState == 1) {
							moveTo(x + velX, y + velY);
							if (isOutOfBounds()) {
								if (params[1] != x) {
									x -= velX;
								}
								if (params[2] != y) {
									y = params[2];
								}
								moveTo(x, y);
								setState(2);
							}
							if (playerOverlaps() && GameWorld.player.subState != 7) {
								GameWorld.player.hurt();
							}
							if (y >> 10 < 24) {
								setLayer(6);
							}
							break stateSwitch;
						}
						break;
					case 6: {
						// The latch ends at the next tick after hitPoints reaches 0, scoring
						// unless the player is grabbed by another unit. A player in frame 5 or 6
						// facing the matching way zeroes it at once. Meanwhile the unit sits
						// beside the player, offset by its image width on its facing side.
						if (hitPoints == 0 || GameWorld.playerGrabbed) {
							if (!GameWorld.playerGrabbed) {
								addScore();
							} else {
								hitPoints = 0;
							}
							setState(2);
						}
						// A grab held for 30 ticks hurts the player each tick after. The player
						// breaks free by turning: each turn costs hitPoints one point.
						if (params[5] == 30) {
							GameWorld.player.hurt();
						} else {
							params[5]++;
						}
						if ((GameWorld.player.flags & 1) != 0) {
							if (params[4] == 0) {
								params[4] = 1;
								hitPoints--;
								if ((flags & 1) != 0) {
									flags &= ~1;
								} else {
									flags |= 1;
								}
							}
							if ((GameWorld.player.frame == 6 || GameWorld.player.frame == 5) && (flags & 1) != 0) {
								hitPoints = 0;
							}
						} else {
							if (params[4] == 1) {
								params[4] = 0;
								hitPoints--;
								if ((flags & 1) != 0) {
									flags &= ~1;
								} else {
									flags |= 1;
								}
							}
							if ((GameWorld.player.frame == 6 || GameWorld.player.frame == 5) && (flags & 1) == 0) {
								hitPoints = 0;
							}
						}
						int holdX;
						if ((flags & 1) != 0) {
							holdX = GameWorld.player.x - (animTable.imageWidth(animTable.frameIds[animTable.animStart[frame] + frameIndex]) << 10);
						} else {
							holdX = GameWorld.player.x + (animTable.imageWidth(animTable.frameIds[animTable.animStart[frame] + frameIndex]) << 10);
						}
						moveTo(holdX, GameWorld.player.y + (animTable.imageHeight[animTable.frameIds[animTable.animStart[frame] + frameIndex]] / 2 << 10));
						break stateSwitch;
					}
					case 7:
						if (frameIndex != 0 && frameIndex != animTable.animLength[frame] - 1 && playerOverlaps()) {
							GameWorld.player.hurt();
						}
						break stateSwitch;
					case 11:
						// Type 11 carries its child along. It speeds up by params[3] << 10 per
						// tick, and near params[0] it turns back at -speed until y reaches -4096,
						// where the pull resumes.
						moveTo(x + velX, y + velY);
						child.moveTo(child.x + velX, child.y + velY);
						if (params[3] > 0) {
							velY += params[3] << 10;
						}
						if (collidable && playerOverlaps() && GameWorld.player.subState != 7) {
							GameWorld.player.hurt();
						}
						if (params[0] - y <= 4096) {
							params[3] = -1;
							velY = -speed;
							y = params[0] - 4096;
							child.y = y - (animTable.imageHeight[subState] << 10);
							break stateSwitch;
						}
						if (y <= -4096) {
							params[3] = 1;
							velY = params[3] << 10;
							y = -4096;
							child.y = y - (animTable.imageHeight[subState] << 10);
						}
						break stateSwitch;
					case 20:
						if (isAnimDone()) {
							subState = 0;
							dirty = true;
							setState(1);
						}
						break stateSwitch;
					case 21: {
						dirty = true;
						if (isAnimDone()) {
							short dx = animTable.frameDx[animTable.animStart[frame] + (animTable.animLength[frame] - 1)];
							moveTo(x + (dx << 10), y);
							if (frame == 5) {
								flags |= 1;
							}
							setState(20);
						}
						if (playerOverlaps() && GameWorld.player.subState != 7) {
							GameWorld.player.hurt();
						}
						break stateSwitch;
					}
					default:
						break;
					}
					// Types without their own state-6 handling face the player. Within attack
					// range they hurt it; type 16 does so only in frame 1 while its subState is
					// briefly 1. Out of range they go back to walking.
					if (x < GameWorld.player.x) {
						flags |= 1;
					} else {
						flags &= ~1;
					}
					if (!GameWorld.playerGrabbed && Sprite.distanceSq(getBounds(), GameWorld.player.getBounds()) <= 8192) {
						if (collidable) {
							if (type == 16) {
								if (frameIndex == 1) {
									subState = 1;
									dirty = true;
									if (Sprite.intersects(getBounds(), GameWorld.player.getBounds()) && GameWorld.player.subState != 7) {
										GameWorld.player.hurt();
									}
									subState = 0;
									dirty = true;
								}
								break;
							}
							if (type == 5) {
								if (frameIndex == 1 && GameWorld.player.subState != 7) {
									GameWorld.player.hurt();
								}
								break;
							}
							if (GameWorld.player.subState != 7) {
								GameWorld.player.hurt();
							}
						}
						break;
					}
					setState(1);
					break;
				}
				case 8:
					if (type == 30) {
						if (GameWorld.player.x >> 10 >= params[3]) {
							collidable = true;
							setState(1);
						}
						break;
					}
					if (type == 24) {
						// Type 24 shows subState 0, 1 or 2 by frame index and hurts on any touch.
						if (frameIndex == 0) {
							subState = 0;
						} else if (frameIndex == 3) {
							subState = 1;
						} else {
							subState = 2;
						}
						dirty = true;
						if (playerOverlaps()) {
							GameWorld.player.hurt();
						}
						break;
					}
					if (type == 11 && GameWorld.stage != 2 && playerOverlaps() && GameWorld.player.subState != 7) {
						GameWorld.player.hurt();
					}
					// Other waiting types wake into state 6 when the player comes within 64 units
					// horizontally (65536).
					if (type != 11 && type != 21 && Math.abs(GameWorld.player.x - x) <= 65536) {
						setState(6);
					}
					break;
				case 9:
					if (type == 16) {
						if (isAnimDone()) {
							setState(1);
						}
						break;
					}
					// After animation 0 the unit turns toward the player (except on stage 2), hops
					// 2 units forward and 9 units up, and plays animation 2. When that ends it
					// moves to layer 4 and leaps in state 10.
					if (isAnimDone()) {
						if (frame == 0) {
							if (GameWorld.stage != 2) {
								flags &= ~1;
								if (x < GameWorld.player.x) {
									flags |= 1;
								}
							}
							if ((flags & 1) != 0) {
								moveTo(x + 2048, y - 9216);
							} else {
								moveTo(x - 2048, y - 9216);
							}
							setAnim(2);
							break;
						}
						setLayer(4);
						setState(10);
					}
					break;
				case 10:
					// The animation index is stepped by hand to follow the arc. Starting at 3 with
					// velY -8192, gravity brings velY to -6144 on the third tick and the animation
					// becomes 4; at 6144 it becomes 5. Landing returns to walking and turns
					// variant 0 round.
					if (frame <= 3 && velY >= -6144) {
						frame++;
					}
					if (frame <= 4 && velY >= 6144) {
						frame++;
					}
					moveTo(x + velX, y + velY);
					velY += 1024;
					if (isOutOfBounds()) {
						if (params[1] != x) {
							x -= velX;
						}
						if (params[2] != y) {
							y = params[2];
							setState(1);
							if (params[3] == 0) {
								if ((flags & 1) != 0) {
									flags &= ~1;
								} else {
									flags |= 1;
								}
							}
						}
						moveTo(x, y);
					}
					break;
				case 11:
					// In their airborne animations types 1, 42 and 40 jump with gravity and
					// rebound off walls at 3072. Otherwise, when the wind-up ends, they launch at
					// -8192, or -12288 for type 42; type 1 is removed instead if its top is past
					// fogLimitY.
					if (type == 1 && frame == 13 || type == 42 && frame == 2 || type == 40 && frame == 5) {
						moveTo(x + velX, y + velY);
						velY += 1024;
						if (isOutOfBounds()) {
							if (params[1] != x) {
								x -= velX;
								if ((flags & 1) != 0) {
									flags &= ~1;
									if (type == 42) {
										velX = -3072;
									} else {
										velX = -3072;
									}
								} else {
									flags |= 1;
									velX = 3072;
								}
							}
							if (params[2] < y) {
								if (type == 40) {
									if (params[2] == params[0]) {
										y = params[2];
										setAnim(4);
									}
								} else if (type == 1) {
									if (getBounds()[1] > GameWorld.fogLimitY) {
										removed = true;
										flags |= 0x200;
									} else {
										y = params[2];
										setAnim(12);
									}
								} else {
									y = params[2];
									setAnim(0);
								}
							}
							moveTo(x, y);
						}
						if (playerOverlaps()) {
							if (type == 40) {
								setState(18);
								break;
							}
							if (GameWorld.player.subState != 7) {
								GameWorld.player.hurt();
								break;
							}
							if (type == 42) {
								GameWorld.player.hurt();
							}
						}
						break;
					}
					if (isAnimDone()) {
						if (type == 42) {
							velY = -12288;
						} else {
							velY = -8192;
						}
						if (type == 42) {
							setAnim(2);
							break;
						}
						if (type == 40) {
							setAnim(5);
							break;
						}
						if (getBounds()[1] > GameWorld.fogLimitY) {
							removed = true;
							flags |= 0x200;
							break;
						}
						setAnim(13);
					}
					break;
				case 12:
					// Outside animations 3 and 4 the unit waits for the animation and then
					// launches at -10240. While airborne it switches from 3 to 4 once falling, and
					// landing returns it to animation 2 for the next hop.
					if (frame != 3 && frame != 4) {
						if (isAnimDone()) {
							velY = -10240;
							setAnim(3);
						}
						break;
					}
					moveTo(x + velX, y + velY);
					velY += 1024;
					if (isOutOfBounds()) {
						if (params[2] != y) {
							y = params[2];
							setAnim(2);
						}
						moveTo(x, y);
					}
					if (frame == 3 && velY > 0) {
						setAnim(4);
					}
					if (playerOverlaps() && GameWorld.player.subState != 7) {
						GameWorld.player.hurt();
					}
					break;
				case 15:
					if (isAnimDone()) {
						setState(16);
					}
					break;
				case 16:
					// Type 40 flies until y, in whole units, passes half the panel height going
					// up, then turns down at 2048. It lands only on params[0] and then goes
					// through state 17 back into the jump state 11.
					moveTo(x + velX, y + velY);
					if (velY < 0 && y >> 10 < GameWorld.panelHeight >> 1) {
						velY = 2048;
					}
					if (isOutOfBounds()) {
						if (params[2] != y && params[2] == params[0]) {
							y = params[2];
							setState(17);
						}
						moveTo(x, y);
					}
					if (playerOverlaps() && GameWorld.player.subState != 7) {
						GameWorld.player.hurt();
					}
					break;
				case 17:
					if (isAnimDone()) {
						int endY = y + (animTable.frameDy[animTable.animStart[frame] + (animTable.animLength[frame] - 1)] << 10);
						int endX = x + (animTable.frameDx[animTable.animStart[frame] + (animTable.animLength[frame] - 1)] << 10);
						setAnim(4);
						subState = 1;
						moveTo(endX, endY);
						setState(11);
					}
					break;
				case 18: {
					// Each tick the unit shares the player's facing bit costs it one point of
					// health; clingToPlayer sets the opposite bit each tick, so only a player turn
					// in between matches. On release it steps off by the frame's x offset.
					if ((flags & 1) == (GameWorld.player.flags & 1)) {
						hitPoints--;
					}
					clingToPlayer();
					// The grab lasts while hitPoints is non-zero; after 30 ticks it hurts each
					// tick. A release with hitPoints at zero scores 1.5 times as much from frame 3
					// on.
					if (hitPoints != 0 && GameWorld.player.state != 12) {
						if (params[3] == 30) {
							GameWorld.player.hurt();
							break;
						}
						params[3]++;
						break;
					}
					int offset = animTable.frameOffsetX(frame, frameIndex) << 10;
					if ((flags & 1) != 0) {
						offset = -offset;
					}
					moveTo(x + offset, y);
					if (hitPoints == 0) {
						if (frame >= 3) {
							points += points / 2;
						}
						addScore();
					}
					setState(2);
					break;
				}
				case 19: {
					// Collision is on only while the current image id is non-zero.
					short image = animTable.frameIds[animTable.animStart[frame] + frameIndex];
					if (image == 0) {
						collidable = false;
						break;
					}
					collidable = true;
					break;
				}
				case 20:
					if (playerOverlaps() && GameWorld.player.subState != 7) {
						GameWorld.player.hurt();
					}
					break;
				case 33:
					// While grabbing, the player's params[5] gets the unit's y in whole units
					// relative to the view. After frame index 2 the player is pushed 4096 further
					// each tick, and the end of the animation sets the linked trigger unless
					// params[3] is 255.
					GameWorld.player.params[5] = y - GameWorld.viewY >> 10;
					if (frameIndex > 2) {
						GameWorld.player.moveTo(x, GameWorld.player.y + 4096);
					}
					if (isAnimDone() && params[3] != 255) {
						GameWorld.triggers[params[3]].params[2] = 1;
					}
					break;
				default:
					break;
				}
				if (child != null) {
					child.update();
					switch (child.type) {
					// The thrown child moves by this unit's velX and velY and adds gravity to this
					// unit's velY. On landing it plays animation 10 with loopMode 1.
					case 1:
						if (child.frame == 6) {
							child.moveTo(child.x + velX, child.y + velY);
							velY += 1024;
							if (child.isOutOfBounds()) {
								if (child.params[1] != child.x) {
									child.x -= velX;
								}
								if (child.params[2] != child.y) {
									child.y = params[2];
									child.setAnim(10);
									child.loopMode = 1;
								}
								child.moveTo(child.x, child.y);
								return;
							}
							return;
						}
						if (child.isAnimDone()) {
							child = null;
							return;
						}
						return;
					case 3:
						// The type 3 child copies its current image id into subState and hurts the
						// player on contact. When its animation ends, animation 4 drops it; any
						// other animation moves it by its last frame offset and starts animation
						// 4.
						if (child.animTable.frameIds[child.animTable.animStart[child.frame] + child.frameIndex] != child.subState) {
							child.subState = child.animTable.frameIds[child.animTable.animStart[child.frame] + child.frameIndex];
							child.dirty = true;
						}
						if (Sprite.intersects(child.getBounds(), GameWorld.player.getBounds())) {
							GameWorld.player.hurt();
						}
						if (child.isAnimDone()) {
							if (child.frame == 4) {
								child = null;
								if (type == 20) {
									setLayer(layer + 1);
									return;
								}
								return;
							}
							short dy = child.animTable.frameDy[child.animTable.animStart[child.frame] + (child.animTable.animLength[child.frame] - 1)];
							short dx = child.animTable.frameDx[child.animTable.animStart[child.frame] + (child.animTable.animLength[child.frame] - 1)];
							child.moveTo(child.x + (dx << 10), child.y + (dy << 10));
							if (frame == 3) {
								setLayer(layer - 1);
							}
							child.setAnim(4);
							return;
						}
						return;
					case 11:
						if (child.frame != 6) {
							// Type 11's child spawns a type 96 unit once, three frames before the
							// end of animation 2; params[3] keeps it to one spawn.
							if (child.frame == 2 && child.frameIndex == child.animTable.animLength[child.frame] - 3 && params[3] == 0) {
								params[3] = 1;
								GameWorld.registerObject(new EnemyUnit(96, GameWorld.sprites[11], 1, x, child.y - 12288, layer, 0, new int[6]));
							}
							break;
						}
						return;
					case 32:
						// A carried child sits at the facing-side bound, 20 units in from the top.
						// A dropped child falls with this unit's velocity. Landing or hitting the
						// player makes it bounce off at 2048 with velY -16 and params[3] 2, and
						// the next isOutOfBounds report releases it.
						if (params[3] == 1) {
							if ((flags & 1) != 0) {
								child.moveTo(getBounds()[2], getBounds()[1] + 20480);
								return;
							}
							child.moveTo(getBounds()[0], getBounds()[1] + 20480);
							return;
						}
						if (params[3] == 0) {
							child.moveTo(child.x + velX, child.y + velY);
							velY += 1024;
							if (child.isOutOfBounds()) {
								if (child.params[2] != child.y) {
									child.y = child.params[2];
									if ((flags & 1) != 0) {
										velX = 2048;
									} else {
										velX = -2048;
									}
									velY = -16;
								}
								child.moveTo(child.x, child.y);
								params[3] = 2;
							}
							if (Sprite.intersects(child.getBounds(), GameWorld.player.getBounds())) {
								GameWorld.player.hurt();
								params[3] = 2;
								if ((flags & 1) != 0) {
									velX = 2048;
								} else {
									velX = -2048;
								}
								velY = -16;
								return;
							}
							return;
						}
						child.moveTo(child.x + velX, child.y + velY);
						velY += 1024;
						if (child.isOutOfBounds()) {
							child = null;
							return;
						}
						return;
					default:
						break;
					}
					if (child.isAnimDone()) {
						child = null;
					}
				}
				return;
			}
			if (type == 43) {
				switch (state) {
				case 0:
					chooseAction();
					return;
				case 5:
					// State 5 keeps type 43 untouchable for 30 ticks, during which draw blinks it,
					// and then returns it to state 6.
					if (timer > 0) {
						timer--;
						if (timer == 0) {
							state = 6;
							collidable = true;
						}
					}
					break;
				case 6:
					break;
				case 8:
					timer--;
					if (timer <= 0) {
						setState(84);
						if (GameWorld.player.x < GameWorld.viewX + (GameWorld.panelWidth << 10 >> 1)) {
							moveTo(GameWorld.viewX + 16384 + (GameWorld.panelWidth - 32 << 10), y);
							return;
						}
						moveTo(GameWorld.viewX + 16384, y);
						return;
					}
					return;
				case 76:
					if (isAnimDone()) {
						setState(77);
						return;
					}
					return;
				case 77:
					moveTo(x, y + velY);
					if (y <= GameWorld.viewY + (GameWorld.panelHeight << 10 >> 1)) {
						y = GameWorld.viewY + (GameWorld.panelHeight << 10 >> 1);
						setState(78);
						return;
					}
					return;
				case 78:
					timer--;
					if (timer <= 0) {
						setState(79);
						return;
					}
					return;
				case 79:
					timer--;
					if (timer <= 0) {
						setState(80);
						return;
					}
					return;
				case 80:
					if (isAnimDone()) {
						removed = true;
						flags |= 0x200;
						GameWorld.scriptActive = true;
					}
					return;
				case 84:
					timer--;
					if (timer <= 0) {
						setState(6);
						return;
					}
					return;
				default:
					return;
				}
				// States 5 and 6 leave the switch: subState follows the current image id, and the
				// end of the animation sends the unit to state 8.
				subState = animTable.frameIds[animTable.animStart[frame] + frameIndex];
				dirty = true;
				if (isAnimDone()) {
					setState(8);
					return;
				}
				return;
			}
			if (type == 87) {
				// Spawned units end when their owner reaches state 80.
				if (child != null && child.state == 80) {
					removed = true;
					flags |= 0x200;
					return;
				}
				switch (state) {
				case 69:
					// The wait in state 69 counts down only while the owner still has health.
					if (child != null && ((EnemyUnit) child).hitPoints > 0) {
						timer--;
						if (timer <= 0) {
							setState(70);
							return;
						}
					}
					break;
				case 70:
					moveTo(x, y + velY);
					if (y < GameWorld.viewY + (GameWorld.panelHeight << 10)) {
						y = GameWorld.viewY + (GameWorld.panelHeight << 10);
						setState(71);
						return;
					}
					break;
				case 71:
					if (isAnimDone()) {
						subState = animTable.frameIds[animTable.animStart[frame] + frameIndex];
						dirty = true;
						// The hit box keeps three quarters of the width on one side: with bounds 0
						// to 40 units, animation 17 keeps 0 to 30 and the other keeps 10 to 40.
						int[] bounds = getBounds();
						if (frame == 17) {
							bounds[2] = bounds[0] + 3 * (bounds[2] - bounds[0]) / 4;
						} else {
							bounds[0] = bounds[2] - 3 * (bounds[2] - bounds[0]) / 4;
						}
						hitBox = bounds;
						if (playerOverlaps()) {
							GameWorld.player.hurt();
						}
						setState(72);
						return;
					}
					break;
				case 72: {
					moveTo(x, y + velY);
					// Sinking stops once the unit is past the view by its frame's y offset plus
					// panelHeight, and the wait in state 69 starts again.
					int restTileY = animTable.frameOffsetY(frame, frameIndex) + GameWorld.panelHeight;
					if (y > GameWorld.viewY + (restTileY << 10)) {
						setState(69);
					}
					break;
				}
				default:
					break;
				}
				return;
			}
			if (type == 85) {
				// The timer reloads from params[4] whenever it runs out. In state 81 the shard
				// sits on its owner until then; in state 82 it flies until the timer ends again or
				// it leaves the view, and then it is pinned once more.
				timer--;
				if (child != null && child.state == 80) {
					removed = true;
					flags |= 0x200;
					return;
				}
				switch (state) {
				case 81:
					if (timer <= 0) {
						setState(82);
					}
					break;
				case 82:
					moveTo(x + velX, y + velY);
					if (timer > 0 && x >= GameWorld.viewX && x <= GameWorld.viewX + (GameWorld.panelWidth << 10) && y >= 0
							&& y <= GameWorld.viewY + (GameWorld.panelHeight << 10)) {
						break;
					}
					setState(81);
					break;
				default:
					break;
				}
				if (timer <= 0) {
					timer = params[4];
				}
				return;
			}
			if (type == 86) {
				switch (state) {
				case 73:
					if (child != null && child.state == 80) {
						removed = true;
						flags |= 0x200;
						return;
					}
					// While the owner is in state 84 each resting unit launches with a 6 in 11
					// chance per tick (roll 0 to 5 of 0 to 10).
					if (child != null && child.state == 84 && 0 + (GameWorld.random.nextInt() & 0x7fffffff) % 11 <= 5) {
						setState(74);
						return;
					}
					break;
				case 74:
					moveTo(x + velX, y + velY);
					if (y >= params[0]) {
						setState(73);
						return;
					}
					// The flight turns back once 96 units (98304) short of params[0] and rests
					// again on reaching params[0].
					if (y <= params[0] - 98304) {
						velY = -velY;
					}
					if (playerOverlaps()) {
						GameWorld.player.hurt();
					}
					break;
				default:
					break;
				}
			}
			return;
		}
		// Types 28 and 89 run the states below. animateSwing keeps params[3] and params[4] moving
		// as an angle and a radius, and state 65 reads those same slots from its child.
		switch (state) {
		case 60: {
			animateSwing();
			// State 60 bobs at the right edge of the view. When that edge has passed mapWidthFixed
			// - 12288 and y is within 8 units of the view's middle, it sets scriptActive.
			bounceY(819, params[0] - 81920 + 16384, params[0] - 16384, params[0], params[0] - 81920);
			x = GameWorld.viewX + (GameWorld.panelWidth << 10);
			int rightLimit = GameWorld.mapWidthFixed - 12288;
			int top;
			int bottom = (top = GameWorld.viewY + (GameWorld.panelHeight - 8 << 10) / 2) + 8192;
			if (x >= rightLimit && y >= top && y <= bottom) {
				GameWorld.scriptActive = true;
				return;
			}
			break;
		}
		case 61:
			animateSwing();
			return;
		case 62: {
			animateSwing();
			// Bounces between the view's edges. At an edge it reverses horizontally, and also
			// vertically if low enough or moving with negative velY. The revealed child follows
			// the unit until its hit animation ends, and then collision returns.
			bounceY(409, params[0] - 98304 + 8192, params[0] - 12288 - 8192, params[0] - 12288, params[0] - 98304);
			if (x < GameWorld.viewX) {
				x = GameWorld.viewX;
				if (y >= params[0] - 12288 || velY < 0) {
					if (velY < 0) {
						y = params[0] - 12288;
					}
					if (velX > 0) {
						velX = -3276;
					} else {
						velX = 3276;
					}
					if (velY > 0) {
						velY = -409;
					} else {
						velY = 409;
					}
				}
				moveTo(x, y);
			}
			if (x > GameWorld.viewX + (GameWorld.panelWidth << 10)) {
				x = GameWorld.viewX + (GameWorld.panelWidth << 10);
				if (y >= params[0] - 12288 || velY < 0) {
					if (velY < 0) {
						y = params[0] - 12288;
					}
					if (velX > 0) {
						velX = -3276;
					} else {
						velX = 3276;
					}
					if (velY > 0) {
						velY = -409;
					} else {
						velY = 409;
					}
				}
				moveTo(x, y);
			}
			if (child != null && (child.flags & 0x300) == 0) {
				child.x = x;
				child.y = y;
				child.update();
				if (child.isAnimDone()) {
					child.flags |= 0x300;
					collidable = true;
					return;
				}
			}
			break;
		}
		case 64:
			if (isAnimDone()) {
				removed = true;
				flags |= 0x200;
				GameWorld.scriptActive = true;
			}
			break;
		case 65:
			// Orbiters with params[3] of 0 or more stand 60 degrees apart around the child. They
			// die through state 68 once the child has no health left, and otherwise hurt on touch.
			if (params[3] >= 0) {
				// Orbiters sit 60 degrees apart around the child. GameWorld.cos and sine appear
				// scaled by 1000, so the radius is divided back.
				int angle = child.params[3] + params[3] * 60;
				int radius = child.params[4];
				moveTo(child.x + radius * GameWorld.cos(angle) / 1000, child.y + radius * GameWorld.sin(angle) / 1000);
			}
			if (child != null && ((EnemyUnit) child).hitPoints > 0) {
				if (collidable && playerOverlaps()) {
					GameWorld.player.hurt();
					return;
				}
				break;
			}
			setState(68);
			return;
		case 66:
			// The crossing ends through state 68 when the unit leaves the view by more than 8
			// units, touches the player, or its child has no health left.
			moveTo(x + velX, y);
			if (child != null && ((EnemyUnit) child).hitPoints > 0) {
				if (x >= GameWorld.viewX - 8192 && x <= GameWorld.viewX - 8192 + (GameWorld.panelWidth + 16 << 10)) {
					if (collidable && playerOverlaps()) {
						GameWorld.player.hurt();
						setState(68);
						return;
					}
					break;
				}
				setState(68);
				return;
			}
			setState(68);
			return;
		case 67: {
			// The scaled bounce ends when bounceY clamps at params[0] - 16384 and returns true,
			// which starts the crossing in state 66.
			boolean landed = bounceY(819 * GameWorld.panelWidth / 128, params[0] - 65536 + 8192, params[0] - 16384 - 8192,
					params[0] - 16384, params[0] - 65536);
			if (landed) {
				setState(66);
				return;
			}
			break;
		}
		case 68:
			if (isAnimDone()) {
				// Clears bit params[3] of the child's params[5], which therefore works as a mask
				// of living orbiters, before removal.
				if (params[3] >= 0 && child != null) {
					child.params[5] &= ~(1 << params[3]);
				}
				removed = true;
				flags |= 0x200;
				return;
			}
			break;
		default:
			break;
		}
	}

	private boolean playerOverlaps() {
		return Sprite.intersects(GameWorld.player.getBounds(), getBounds());
	}

	/**
	 * Applies one hit: damage comes from attackDamage by attack kind, and kinds over 7 use the
	 * default. Immune states and a zero hitPoints are ignored.
	 */
	final void takeDamage(int attack) {
		if (type == 16 && attack == 7) {
			return;
		}
		if (hitPoints <= 0) {
			return;
		}
		// Hits in states 5, 2, 0, 9, 36, 37 and 38 are ignored. For example, hitPoints 5 hit by
		// kind 1 (damage 6) drops to -1 and counts as a kill.
		if (state != 5 && state != 2 && state != 0 && state != 9 && state != 36 && state != 37 && state != 38) {
			attackType = attack;
			byte damage;
			if (attackType > 7) {
				damage = attackDamage[0];
			} else {
				damage = attackDamage[attack];
			}
			// For bosses 34, 41 and 23, only the first attack of kind 7 or 8 lands, and
			// chargeHitUsed is never cleared.
			if ((type == 34 || type == 41 || type == 23) && (attackType == 7 || attackType == 8)) {
				if (chargeHitUsed) {
					return;
				}
				chargeHitUsed = true;
			}
			hitPoints -= damage;
			if (hitPoints <= 0) {
				if (attackType == 1) {
					GameWorld.attack1Kills++;
				}
				if (attackType == 2) {
					GameWorld.attack2Kills++;
				}
				GameWorld.totalKills++;
				if (attackType == 3) {
					GameWorld.attack3Kills++;
					GameWorld.attack3KillsLatched++;
					if (GameWorld.attack3Kills >= 200 && !GameWorld.attack3KillsAward) {
						GameWorld.attack3KillsAward = true;
						GameWorld.awardQueue[++GameWorld.awardQueueTop] = 35;
						GameWorld.stateValues[15] = System.currentTimeMillis();
					}
				}
				// This counter is pre-incremented only for kind 1 kills and queues award 37 at the
				// 200th, once.
				if (attackType == 1 && ++GameWorld.attack1KillsForAward >= 200 && !GameWorld.attack1KillsAward) {
					GameWorld.attack1KillsAward = true;
					GameWorld.awardQueue[++GameWorld.awardQueueTop] = 37;
					GameWorld.stateValues[16] = System.currentTimeMillis();
				}
				// Each type group has its own death state. Types 21, 37 and 38 and special units
				// die through state 5, which later leads on to their death states. A type 40
				// killed in animation 3 or later scores 1.5 times its points.
				if (type == 17) {
					setState(53);
				} else if (type == 89) {
					setState(68);
				} else if (type == 28) {
					setState(64);
				} else if (type == 43) {
					setState(76);
				} else if (type == 1 && params[3] == 3) {
					setAnim(14);
					setState(5);
				} else if (type != 21 && type != 37 && type != 38 && !isSpecial()) {
					if (type == 40 && frame >= 3) {
						points += points / 2;
					}
					setState(2);
				} else {
					setState(5);
				}
				addScore();
				return;
			}
			// Survivors react by type: 17 flies in state 52, 28 reveals its child in state 63,
			// type 1 plays hit animation 14 unless isOutOfBounds reports params[2] past params[0],
			// and the rest go to state 5.
			if (type == 17) {
				setState(52);
				return;
			}
			if (type == 28) {
				setState(63);
				return;
			}
			if (type == 1 && (!isOutOfBounds() || params[2] <= params[0])) {
				setAnim(14);
			}
			setState(5);
			return;
		}
	}

	final void draw(Graphics graphics) {
		if (type == 17) {
			// Variant 9 of type 17 is hidden 4 ticks in 10 while GameWorld.gameState is 7.
			// params[4] serves as its palette, and the palette is reset to 0 after drawing.
			if (params[3] != 9 || GameWorld.gameState != 7 || GameWorld.frameCounter % 10L >= 4L) {
				animTable.palette = params[4];
				superDraw(graphics);
				if (child != null) {
					child.draw(graphics);
				}
				animTable.palette = 0;
			}
			return;
		}
		if (type != 28 && type != 89) {
			if (type != 43 && type != 87 && type != 86 && type != 85) {
				// Type 1 variant 1 draws with palette 1, and special units with palette
				// params[17].
				if (type == 1 && params[3] == 1) {
					animTable.palette = params[3];
				}
				if (isSpecial()) {
					animTable.palette = params[17];
				}
				// Type 20's child in animation 4 and type 11's child in animation 6 are drawn
				// behind the body; other children of non-special units are drawn in front of it.
				if (child != null && (type == 20 && child.frame == 4 || type == 11 && child.frame == 6)) {
					child.draw(graphics);
				}
				super.draw(graphics);
				if (child != null && !isSpecial() && (type != 20 || child.frame != 4) && (type != 11 || child.frame != 6)) {
					if (child.type == 1 && params[3] == 1) {
						child.animTable.palette = params[3];
					}
					child.draw(graphics);
					child.animTable.palette = 0;
				}
				return;
			}
			// blinks while the boss is recovering
			if (type != 43 || state != 5 || timer <= 0 || timer % 2 != 0) {
				superDraw(graphics);
			}
			return;
		}
		super.draw(graphics);
		if (type == 28 && child != null && (child.flags & 0x300) == 0) {
			child.draw(graphics);
		}
	}

	/**
	 * Drops the owned sprite reference every time Sprite.setActive is called.
	 */
	final void setActive(boolean enabled) {
		super.setActive(enabled);
		child = null;
	}

	final boolean canBeTargeted() {
		return true;
	}

	/**
	 * Hard mode adds 50 percent to score. score is capped at 999999 and awardPoints at 80000.
	 * Only one score award is given per call, in order.
	 */
	private void addScore() {
		// Once GameWorld.type40Kills passes 30, each further type 40 kill scores 0.
		if (type == 40 && ++GameWorld.type40Kills > 30) {
			points = 0;
		}
		// In hard mode 300 points add 450 to score, awardPoints and lifetimePoints alike.
		GameWorld.score += points;
		if (GameWorld.hardMode) {
			GameWorld.score += points / 2;
		}
		if (GameWorld.score > 999999) {
			GameWorld.score = 999999;
		}
		GameWorld.awardPoints += points;
		GameWorld.lifetimePoints += points;
		if (GameWorld.hardMode) {
			GameWorld.lifetimePoints += points / 2;
			GameWorld.awardPoints += points / 2;
		}
		if (GameWorld.awardPoints > 80000) {
			GameWorld.awardPoints = 80000;
		}
		if (!GameWorld.score20000Award && GameWorld.awardPoints >= 20000) {
			GameWorld.score20000Award = true;
			GameWorld.awardQueue[++GameWorld.awardQueueTop] = 5;
			GameWorld.stateValues[0] = System.currentTimeMillis();
		} else if (!GameWorld.score40000Award && GameWorld.awardPoints >= 40000) {
			GameWorld.score40000Award = true;
			GameWorld.awardQueue[++GameWorld.awardQueueTop] = 7;
			GameWorld.stateValues[1] = System.currentTimeMillis();
		} else if (!GameWorld.score80000Award && GameWorld.awardPoints == 80000) {
			GameWorld.score80000Award = true;
			GameWorld.awardQueue[++GameWorld.awardQueueTop] = 9;
			GameWorld.stateValues[2] = System.currentTimeMillis();
		}
		GameWorld.hudDirty |= 1;
	}

	/**
	 * Keeps the unit on the player, facing against the player's facing bit and offset 4 units to
	 * that side while the player is in frame 6. Animation 7 is used in player subStates 5, 1 and
	 * 7, and animation 6 otherwise.
	 */
	private void clingToPlayer() {
		if ((GameWorld.player.flags & 1) != 0) {
			flags &= ~1;
		} else {
			flags |= 1;
		}
		int offset = 0;
		if (GameWorld.player.frame == 6) {
			offset = 4096;
			if ((flags & 1) != 0) {
				offset = -4096;
			}
		}
		moveTo(GameWorld.player.x + offset, GameWorld.player.y);
		if (GameWorld.player.subState != 5 && GameWorld.player.subState != 1 && GameWorld.player.subState != 7) {
			setAnim(6);
			return;
		}
		setAnim(7);
	}

	/**
	 * State change for special units. It ignores a request for the current state, turns the unit
	 * toward the player, clears speed and phase, and sets up the new state from the params slots
	 * that configure the unit.
	 */
	private void enterState(int newState) {
		if (state == newState) {
			return;
		}
		int oldState = state;
		state = newState;
		if (newState < 2) {
			setAnim(newState);
		}
		speed = 0;
		int dx = x - GameWorld.player.x;
		// After this, a unit right of the player has its facing bit equal to params[16], so
		// moveForward heads toward the player from either side.
		if (x > GameWorld.player.x && (flags & 1) != params[16] || x < GameWorld.player.x && (flags & 1) == params[16]) {
			if ((flags & 1) != 0) {
				flags &= ~1;
			} else {
				flags |= 1;
			}
		}
		phase = 0;
		// States 33 and 10 are jumps; coming from one, a death or hurt keeps velX but zeroes velY
		// instead of starting a fresh reaction.
		int fromJump = oldState != 33 && oldState != 10 ? 0 : 1;
		switch (state) {
		case 1:
			speed = params[5] << 10;
			return;
		case 2:
			if (type == 34 || type == 23) {
				GameWorld.collectItem();
			}
			if (type == 34 && !GameWorld.enemy34Award) {
				GameWorld.enemy34Award = true;
				GameWorld.enemy34AwardLatched = true;
				GameWorld.awardQueue[++GameWorld.awardQueueTop] = 19;
				GameWorld.stateValues[7] = System.currentTimeMillis();
			}
			if (type == 23 && !GameWorld.enemy23Award) {
				GameWorld.enemy23Award = true;
				GameWorld.enemy23AwardLatched = true;
				GameWorld.awardQueue[++GameWorld.awardQueueTop] = 15;
				GameWorld.stateValues[5] = System.currentTimeMillis();
			}
			setAnim(params[8]);
			if (fromJump != 0) {
				velY = 0;
				return;
			}
			break;
		// A hurt from the ground recoils with setVelocity(3072, -1024), backward and up. A hurt
		// during a jump keeps its horizontal speed but turns it away from the player.
		case 5: {
			GameWorld.signalHit(-1);
			stepCounter = 2;
			collidable = false;
			if (fromJump == 0) {
				setAnim(params[7]);
				setVelocity(3072, -1024);
				return;
			}
			if (dx > 0 && velX < 0 || dx < 0 && velX > 0) {
				velX = -velX;
			}
			velY = 0;
			return;
		}
		case 6:
			if (params[15] == 1) {
				setAnim(params[14]);
				return;
			}
			// The attack animation is picked from params[15] choices starting at params[14]: with
			// params[15] 3 that is params[14] to params[14] + 2. Below a third of full health only
			// the first two are used.
			if (3 * hitPoints < params[4]) {
				setAnim(params[14] + (0 + (GameWorld.random.nextInt() & 0x7fffffff) % 2));
				return;
			}
			setAnim(params[14] + (0 + (GameWorld.random.nextInt() & 0x7fffffff) % (params[15] - 1 + 1)));
			return;
		case 10:
			setAnim(params[9]);
			return;
		case 33:
			// Boss 34 jumps low and short when the player is within half a view width and in state
			// 4, higher when only near, and uses params[18] and params[19] otherwise.
			if (type == 34) {
				if (Math.abs(x - GameWorld.player.x) < GameWorld.panelWidth / 2 << 10 && GameWorld.player.state == 4) {
					setVelocity(-1536, -4096);
				} else if (Math.abs(x - GameWorld.player.x) < GameWorld.panelWidth / 2 << 10) {
					setVelocity(-3072, -8192);
				} else {
					setVelocity(params[18], params[19]);
				}
			} else {
				setVelocity(params[18], params[19]);
			}
			setAnim(params[9]);
			return;
		// The drop speed spreads the distance to fogLimitY over the summed frame durations of
		// animation 80: 40960 over 20 ticks gives 2048 per tick.
		case 34: {
			setAnim(80);
			velY = 512;
			int totalTicks = 0;
			for (int index = 0; index < animTable.animLength[frame]; index++) {
				totalTicks += animTable.frameDurations[animTable.animStart[frame] + index] & 0xff;
			}
			velY = (GameWorld.fogLimitY - y) / totalTicks;
			return;
		}
		case 35:
			setAnim(params[6]);
			collidable = true;
			return;
		case 36:
			// Music 31 starts when state 36 is entered with no health left.
			if (hitPoints <= 0 && GameWorld.currentMusic != 31) {
				GameWorld.levelMusic(2);
				GameWorld.currentMusic = 31;
				GameWorld.levelMusic(1);
			}
			collidable = false;
			setAnim(7);
			return;
		case 37:
			collidable = false;
			setAnim(8);
			return;
		case 38:
			collidable = false;
			setAnim(9);
			return;
		case 40:
			setAnim(13);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves speed toward increasing x when the facing bit differs from params[16] and toward
	 * decreasing x otherwise.
	 */
	private void moveForward() {
		if ((flags & 1) != params[16]) {
			moveTo(x + speed, y);
			return;
		}
		moveTo(x - speed, y);
	}

	/**
	 * speedX is a horizontal speed whose sign flips when the unit faces against params[16].
	 */
	private void setVelocity(int speedX, int speedY) {
		velX = speedX;
		if ((flags & 1) != params[16]) {
			velX = -velX;
		}
		velY = speedY;
	}

	/**
	 * Moves by velocity, then adds 1024 to velY. When isOutOfBounds reports a collision, x snaps
	 * to params[1] except while dying. If params[2] differs from y, y snaps to it, both velocities
	 * become zero and false is returned to mark the landing.
	 */
	private boolean moveAndStop(int gravity) {
		boolean stillMoving = true;
		moveTo(x + velX, y + velY);
		velY += 1024;
		if (isOutOfBounds()) {
			if (params[1] != x && state != 2) {
				x = params[1];
			}
			if (params[2] != y) {
				y = params[2];
				velY = 0;
				velX = 0;
				stillMoving = false;
			}
			moveTo(x, y);
		}
		return stillMoving;
	}

	/**
	 * Chooses the next state for special units; it does nothing while GameWorld.scriptTrigger is
	 * set. A random roll weights the choice: after a hit the unit leaps or attacks, and otherwise
	 * it rests (35), attacks (6), jumps (33) or walks (1) depending on the roll and the player's
	 * distance.
	 */
	private void decideNextMove() {
		if (GameWorld.scriptTrigger != null) {
			return;
		}
		// The roll widens as health falls: 0 to 1 above two thirds, 0 to 2 above one third, and 0
		// to 3 below. With full health 9, 7 health rolls %2, 5 rolls %3, and 3 rolls %4, since 9
		// is not greater than 9.
		int move = 3 * hitPoints > 2 * params[4] ? 0 + (GameWorld.random.nextInt() & 0x7fffffff) % 2
				: 3 * hitPoints > params[4] ? 0 + (GameWorld.random.nextInt() & 0x7fffffff) % 3
				: 0 + (GameWorld.random.nextInt() & 0x7fffffff) % 4;
		int absDistance = Math.abs(x - GameWorld.player.x);
		// Type 92 waits in state 0 through animation 16 and then drops in state 34 with palette 1.
		// Touching an active effect slot in frame 0 sets that slot's params[0] to 0 and changes
		// the music.
		if (type == 92 && state == 0) {
			if (frame != 16) {
				setAnim(16);
			} else if (isAnimDone()) {
				enterState(34);
				params[17] = 1;
			}
			for (int index = 0; index < GameWorld.effectSlotCount; index++) {
				Sprite sprite;
				if ((sprite = GameWorld.getSlotEntity(index)) != null && sprite.active && sprite.frame == 0) {
					sprite.dirty = true;
					dirty = true;
					if (Sprite.intersects(getBounds(), sprite.getBounds())) {
						if (GameWorld.currentMusic != 25) {
							GameWorld.levelMusic(2);
							GameWorld.currentMusic = 25;
							GameWorld.levelMusic(1);
						}
						sprite.params[0] = 0;
						if (state == 34) {
							sprite.setAnim(1);
							return;
						}
						return;
					}
				}
			}
			return;
		}
		if (state == 5) {
			// Boss 34 retreats into state 38 once at two thirds and once at one third of its
			// health, counted by retreatCount.
			if (type == 34 && (hitPoints <= 0 || retreatCount == 0 && hitPoints < 2 * params[4] / 3 || retreatCount == 1 && hitPoints < params[4] / 3)) {
				retreatCount++;
				enterState(38);
				return;
			}
			// On a roll of 0 the unit leaps away, unless its back is within 24 units of the screen
			// edge; then it leaps forward with setVelocity(-3072, -8192).
			if (move <= 0) {
				int dist = x - GameWorld.viewX;
				if ((flags & 1) == params[16] && dist > (GameWorld.panelWidth << 10) - 24576
						|| (flags & 1) != params[16] && dist < 24576) {
					setVelocity(-3072, -8192);
				} else {
					setVelocity(4096, -2048);
				}
				enterState(10);
				return;
			}
			enterState(6);
			if (type == 34) {
				collidable = false;
				if (1 + (GameWorld.random.nextInt() & 0x7fffffff) % 5 == 1) {
					timer = 7;
					return;
				}
				timer = 0 + (GameWorld.random.nextInt() & 0x7fffffff) % 6;
				return;
			}
		} else {
			if (state == 33) {
				// Landing from a jump: type 92 attacks with animation params[13] at speed 2730,
				// boss 34 attacks, and the others rest.
				if (type == 92) {
					setAnim(params[13]);
					state = 6;
					speed = 2730;
					return;
				}
				if (type == 34) {
					enterState(6);
					return;
				}
				enterState(35);
				return;
			}
			if (state == 6 || move > 1) {
				speed = 0;
				enterState(35);
				return;
			}
			// Within params[20] the unit attacks, except that boss 34 jumps when not already
			// touching the player. Beyond that, boss 34 always jumps and others jump on a roll of
			// 0 within 48 units (49152).
			if (absDistance < params[20] && type == 34 && !playerOverlaps()) {
				speed = 0;
				enterState(33);
				return;
			}
			if (absDistance < params[20]) {
				enterState(6);
				return;
			}
			if (type == 34 || absDistance < 49152 && move < 1) {
				speed = 0;
				enterState(33);
				return;
			}
			if (state == 0 && type == 23) {
				GameWorld.currentStep = GameWorld.lives;
			}
			enterState(1);
		}
	}

	/**
	 * Attack hit test: subState becomes the child's current image id, or attackFrame for the
	 * unit's own frame. A negative value means no active hit, and 0 or more hurts the player on
	 * overlap.
	 */
	private void checkAttackHit() {
		subState = child != null ? animTable.frameIds[animTable.animStart[child.frame] + child.frameIndex]
				: attackFrame(frame, frameIndex);
		dirty = true;
		if (subState >= 0 && playerOverlaps()) {
			GameWorld.player.hurt();
		}
	}

	/**
	 * Adds 4 degrees a tick to params[3], wrapping at 360, and steps params[4] by timer, reversing
	 * timer once the radius leaves 16384 to 20480. For example, 20000 with step 600 reaches 20600,
	 * the step becomes -600, and the next tick gives 20000.
	 */
	private void animateSwing() {
		int angle = params[3];
		angle += 4;
		params[3] = angle % 360;
		int radius;
		if ((radius = params[4] + timer) > 20480 || radius < 16384) {
			timer = -timer;
		}
		params[4] = radius;
	}

	/**
	 * Calls Sprite.draw directly, skipping this class's palette and child handling.
	 */
	private void superDraw(Graphics graphics) {
		super.draw(graphics);
	}

	// Sets the wait before this unit's next step; GameWorld's stage script calls it on a type-89 unit.
	final void setDelay(int delay) {
		timer = delay;
	}
}
