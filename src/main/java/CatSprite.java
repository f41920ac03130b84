/*
 * Moves the cat and the ball it dribbles, and runs the two stage mini-games that take over both.
 * updateCat reads the keys and applies the mode requested on the previous tick. It runs that
 * mode's step, which moves originX/originY, and then usually calls applyPhysics. applyPhysics
 * integrates the ball's posXFixed/posYFixed/posZFixed and publishes them as
 * targetX/targetY/targetZ, either glued ahead of the cat while movable or flying free with
 * bounces. updateCamera eases a look-ahead offset along the facing direction and clamps the result
 * to the world. Methods taking a SpriteCanvas queue world-space objects, and methods taking a
 * Graphics paint screen-space overlays such as the hint marker and aim marker.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled cat. Static fields hold the shared camera, origin and target positions. Each
 * instance runs the movement mode machine, the two stage mini-games, the hint marker and the
 * trail. Positions are world pixels, and the *Fixed fields are the same values shifted left by
 * fixedShift (8 bits).
 */
public class CatSprite {
	/** 镜头 X,Y 轴偏移 */
	public static int cameraX = 0, cameraY = 0;
	/**
	 * The cat's ground position in world pixels. moveStep, the stage code and the bounds checks in
	 * updateCat change it directly.
	 */
	public static int originX = 560;
	public static int originY = 752;
	/**
	 * updateCat copies the position here at the start of every tick, so clampToTile and the bounds
	 * checks can undo that tick's movement.
	 */
	public static int resetX = 560;//重置的原点x坐标
	public static int resetY = 752;//重置的原点y坐标
	/**
	 * True while the ball sticks to the cat through placeBody. False while the ball flies under
	 * applyPhysics, after launch, a far run or a stage shot. startRun sets it back to true.
	 */
	public static boolean movable = true;

	/**
	 * Set when fire goes down in idle mode 0. Releasing fire while this is set launches the ball.
	 */
	public static boolean charging;
	/**
	 * Set at launch. paintCat then plays blinkFrames once and clears the flag.
	 */
	public static boolean celebrating;
	/**
	 * Standing frame drawn while charging.
	 */
	private int idleFrame = 1;
	/**
	 * Frames shown one per paint call while celebrating. blinkIndex walks them and is reset to 0
	 * whenever charging is painted.
	 */
	private int[] blinkFrames = new int[]{4, 5, 6, 5};
	private int blinkIndex;

	private long chargeStart = 0L;
	/**
	 * Free-flight ball velocity in 8-bit fixed point per tick. applyPhysics adds velX doubled and
	 * velY as is.
	 */
	private int velX = 0;
	private int velY = 0;
	/**
	 * Vertical ball velocity in 8-bit fixed point. It is added to posZFixed each physics step and
	 * loses gravity (320) while the ball is above ground.
	 */
	private int velZ = 3;
	/**
	 * The ball's world position and its height above the ground in pixels. Drawing and the stage
	 * hit tests use them, and applyPhysics refreshes them from the fixed-point fields.
	 */
	public static int targetX, targetY, targetZ;

	/**
	 * Reverses only the horizontal plane of the ball's motion. velZ keeps its sign.
	 */
	public void flipVelocity() {
		this.velX = -this.velX;
		this.velY = -this.velY;
	}
	int stepCounter = 0;
	int timer = 0;

	/**
	 * Moves the camera toward a goal of 60 px along the facing X and 40 px along the facing Y,
	 * kept in 8-bit fixed point. A new goal resets stepCount and sets a per-tick step of one 24th
	 * of the gap. While the goal holds, curX/curY advance one step per tick and snap to the goal
	 * on the 24th tick. Example: facing 2 from curX 0 gives goalX 15360 and stepX 640, so 23 steps
	 * reach 14720 and the snap lands on 15360, 60 px ahead.
	 */
	public void updateCamera() {
		// In states 1 and 2 the stage code writes cameraX/cameraY itself, so only the clamp and
		// the canvas update run.
		if(this.state != 1 && this.state != 2) {
			this.prevGoalX = this.goalX;
			this.prevGoalY = this.goalY;
			// Modes 0 and 20 use a zero look-ahead, so the camera settles back on the cat when it
			// stops.
			if(CatSprite.mode == 0) {
				this.goalX = 0;
				this.goalY = 0;
			} else if(CatSprite.mode == 20) {
				this.goalX = 0;
				this.goalY = 0;
			} else {
				// The shift applies after the multiply, so the goal is (60 * dx) << 8.
				this.goalX = 60 * CatSprite.directions[this.facing][0] << shiftBits;
				this.goalY = 40 * CatSprite.directions[this.facing][1] << shiftBits;
			}
			// Stepping only continues while the goal is unchanged. Any new goal restarts the
			// 24-tick glide from wherever curX/curY are now.
			if(this.prevGoalX == this.goalX && this.prevGoalY == this.goalY) {
				if(this.curX != this.goalX || this.curY != this.goalY) {
					if(++this.stepCount >= stepFrames) {
						this.stepCount = stepFrames;
						this.stepX = 0;
						this.stepY = 0;
						this.curX = this.goalX;
						this.curY = this.goalY;
					} else {
						this.curX += this.stepX;
						this.curY += this.stepY;
					}
				}
			} else {
				this.stepCount = 0;
				// Integer division leaves a remainder of up to 23 units. The snap on the last tick
				// absorbs it.
				this.stepX = (this.goalX - this.curX) / stepFrames;
				this.stepY = (this.goalY - this.curY) / stepFrames;
			}
			// Mode 20 takes the camera straight from fixedX/fixedY instead of the cat's position.
			if(CatSprite.mode == 20) {
				CatSprite.cameraX = this.fixedX;
				CatSprite.cameraY = this.fixedY;
			} else {
				CatSprite.cameraX = CatSprite.originX + (this.curX >> shiftBits);
				CatSprite.cameraY = CatSprite.originY + (this.curY >> shiftBits);
			}
		}
		// The clamp runs in every state, including the stage pans, which move cameraY directly.
		CatSprite.cameraX = this.clampX(CatSprite.cameraX);
		CatSprite.cameraY = this.clampY(CatSprite.cameraY);
		GameEngine.spriteCanvas.setCameraCenter(CatSprite.cameraX, CatSprite.cameraY);
	}

	/**
	 * Keeps the camera centre 120 px (half of the 240-px screen width used in locateTarget) inside
	 * the world's tile bounds, with tiles 32 px wide. Example: with minX 0, any x below 120
	 * becomes 120. The checks are exclusive, so if the world is narrower than the screen the lower
	 * bound wins.
	 */
	public int clampX(int x) {
		if(x < World.minX * 32 + 120) {
			x = World.minX * 32 + 120;
		} else if(x > World.maxX * 32 - 120) {
			x = World.maxX * 32 - 120;
		}
		return x;
	}

	/**
	 * Same clamp vertically, with a 160-px margin (half of the 320-px screen height).
	 */
	public int clampY(int y) {
		if(y < World.minY * 32 + 160) {
			y = World.minY * 32 + 160;
		} else if(y > World.maxY * 32 - 160) {
			y = World.maxY * 32 - 160;
		}
		return y;
	}

	/**
	 * Finds the lane entry nearest the cat and places the hint marker for it. hasTarget is false
	 * when findNearest reports -1, and both draw methods then do nothing.
	 */
	public void findTarget() {
		this.lookX = CatSprite.originX;
		this.lookY = CatSprite.originY;
		this.laneIndex = GameEngine.lanes.findNearest(this.lookX, this.lookY);
		if(this.laneIndex != -1) {
			// Columns 0 and 1 of a lane entry are read as its world x and y. Column 3 is read
			// later for the icon frame.
			this.cellX = GameEngine.lanes.entries[this.laneIndex][0];
			this.cellY = GameEngine.lanes.entries[this.laneIndex][1];
			this.hasTarget = this.locateTarget(this.lookX, this.lookY, this.cellX, this.cellY, true);
		} else {
			this.hasTarget = false;
		}
	}

	/**
	 * Converts both points to screen coordinates and decides where the hint marker goes. A target
	 * inside 120x160 px of the start point puts the marker on the target itself, but only when
	 * allowNear is set. Otherwise the marker is projected onto the screen border, measured from
	 * the screen centre (120,160). Returns true whenever a marker position was produced.
	 */
	public boolean locateTarget(int fromX, int fromY, int toX, int toY, boolean allowNear) {
		// Cleared first, so any false return or off-screen result leaves inRange false.
		this.inRange = false;
		int screenFromX = fromX - GameEngine.spriteCanvas.viewLeft;
		int screenFromY = fromY - GameEngine.spriteCanvas.viewTop;
		int screenToX = toX - GameEngine.spriteCanvas.viewLeft;
		int screenToY = toY - GameEngine.spriteCanvas.viewTop;
		this.deltaX = screenToX - screenFromX;
		this.deltaY = screenToY - screenFromY;
		// A target in line with the start on either axis gives a zero difference. Such a target
		// returns false and leaves hintX/hintY as they were.
		if(this.deltaX != 0 && this.deltaY != 0) {
			if(Math.abs(this.deltaX) < 120 && Math.abs(this.deltaY) < 160) {
				if(allowNear) {
					this.hintX = screenToX;
					this.hintY = screenToY;
					this.inRange = true;
					return true;
				}
				// A near target with allowNear false returns false without moving the marker.
				return false;
			}
			//目标在屏幕外：把提示标记放到屏幕边缘
			this.deltaY = screenToX - screenFromX;
			this.deltaX = screenToY - screenFromY;
			this.slopeScale = 1;
			this.slope = (this.deltaY * this.slopeScale << 16) / (this.deltaX * this.slopeScale);
			// First pass: intersect with the top or bottom edge, 160 px from the centre, and place
			// the marker 12 px inside the edge at y 12 or 308. Example: dx 100, dy -400 gives
			// slope -16384 and offset 40, so the marker sits at (160,12).
			this.clampLimit = -160;
			this.clampOffset = this.slope * this.clampLimit >> 16;
			if(this.deltaX < 0) {
				this.hintX = 120 + this.clampOffset;
				this.hintY = 12;
			} else {
				this.hintX = 120 - this.clampOffset;
				this.hintY = 308;
			}
			// An x off the 240-px width means the line leaves through a side. Redo with slope
			// dy/dx against the 120-px half width, at x 12 or 228. Example: dx 300, dy 50 first
			// gives x 1080, then slope 10922, offset -20 and a marker at (228,180).
			if(this.hintX < 0 || this.hintX > 240) {
				this.deltaX = screenToX - screenFromX;
				this.deltaY = screenToY - screenFromY;
				this.slopeScale = 1;
				this.slope = (this.deltaY * this.slopeScale << 16) / (this.deltaX * this.slopeScale);
				this.clampLimit = -120;
				this.clampOffset = this.slope * this.clampLimit >> 16;
				if(this.deltaX < 0) {
					this.hintX = 12;
					this.hintY = 160 + this.clampOffset;
				} else {
					this.hintX = 228;
					this.hintY = 160 - this.clampOffset;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws the on-screen marker in world space by adding viewLeft/viewTop back. The speech object
	 * goes 80 px above, and the 24-px map icon is centred by the -12 offsets. Its frame comes from
	 * the lane entry's column 3.
	 */
	public void drawHint(SpriteCanvas gfx) {
		if(this.hasTarget && this.inRange) {
			gfx.addObjectWithAnchor(GameEngine.speechId, 0, 3, GameEngine.spriteCanvas.viewLeft + this.hintX, GameEngine.spriteCanvas.viewTop + this.hintY - 80);
			gfx.addObjectWithAnchor(GameEngine.mapIconId, GameEngine.animator.frameOf(GameEngine.lanes.entries[this.laneIndex][3]), 0,
				GameEngine.spriteCanvas.viewLeft + this.hintX - 12, GameEngine.spriteCanvas.viewTop + this.hintY - 12);
		}
	}

	/**
	 * Paints the screen-space part of the hint. An off-screen target paints the map icon at the
	 * border marker, and either case may add a blinking medal. The medal is skipped in altMode and
	 * when iconOf returns 3. blinkTimer cycles 24 down to 0, and the medal shows for values 13 to
	 * 24, which is 12 of every 25 calls.
	 */
	public void drawHintOverlay(Graphics g) {
		if(this.hasTarget && !this.inRange) {
			// The shared object sprite is moved and painted directly, so its position and frame
			// stay changed for other users.
			GameEngine.spriteCanvas.objectSprites[GameEngine.mapIconId].setPosition(this.hintX - 12, this.hintY - 12);
			GameEngine.spriteCanvas.objectSprites[GameEngine.mapIconId].setFrame(GameEngine.animator.frameOf(GameEngine.lanes.entries[this.laneIndex][3]));
			GameEngine.spriteCanvas.objectSprites[GameEngine.mapIconId].paint(g);
			if(!Scoring.altMode) {
				this.frameKind = GameEngine.animator.iconOf(GameEngine.lanes.entries[this.laneIndex][3]);
				if(this.frameKind != 3) {
					if(--this.blinkTimer < 0) {
						this.blinkTimer = 24;
					}
					if(this.blinkTimer > 12) {
						GameEngine.difficultyMedals.setPosition(this.hintX - 8, this.hintY - 8);
						GameEngine.difficultyMedals.setFrame(this.frameKind);
						GameEngine.difficultyMedals.paint(g);
					}
				}
			}
		} else if(this.hasTarget && this.inRange && !Scoring.altMode) {
			this.frameKind = GameEngine.animator.iconOf(GameEngine.lanes.entries[this.laneIndex][3]);
			if(this.frameKind != 3) {
				if(--this.blinkTimer < 0) {
					this.blinkTimer = 24;
				}
				if(this.blinkTimer > 12) {
					GameEngine.difficultyMedals.setPosition(this.hintX - 8, this.hintY - 8);
					GameEngine.difficultyMedals.setFrame(this.frameKind);
					GameEngine.difficultyMedals.paint(g);
				}
			}
		}
	}

	public final int dirNone = 0;
	public final int dirLeft = 1;
	public final int dirRight = 2;
	/**
	 * 0 when free, 1 while stage one has control, 2 while stage two has control. updateCamera and
	 * the auto-recovery in applyPhysics check it.
	 */
	public int state = 0;

	boolean facingRight = true;
	public static boolean debugMode;

	private int goalX;
	private int goalY;
	private int prevGoalX;
	private int prevGoalY;
	private int curX;
	private int curY;
	private int stepX;
	private int stepY;
	private int stepCount = 0;
	/**
	 * Ticks the camera takes to glide to a new look-ahead goal.
	 */
	private final int stepFrames = 24;
	/**
	 * Fixed-point shift for the camera offset fields.
	 */
	private final int shiftBits = 8;
	private int lookX;
	private int lookY;
	private int cellX;
	private int cellY;
	private boolean hasTarget;
	private boolean inRange;
	/**
	 * Row in GameEngine.lanes.entries picked by findTarget. It is meaningful only while hasTarget
	 * is true.
	 */
	int laneIndex;
	/**
	 * Marker position in screen pixels, 0..240 by 0..320. drawHint adds the view origin back to
	 * get world space.
	 */
	public int hintX;
	public int hintY;
	private int deltaX, deltaY, slopeScale;
	private int slope;
	private int clampLimit;
	private int clampOffset;

	private int blinkTimer;
	private int frameKind;
	private final int runFrames = 12;
	private final int idleFrames = 7;

	private final int animIdleStart = 0;
	private final int animRunStart = 1;
	private final int animJumpStart = 2;
	private final int animSlideStart = 3;
	private final int animFallStart = 4;
	private final int animHitStart = 5;
	private final int animDeadStart = 6;
	private final int slotEmpty = 0;
	private final int slotStart = 1;
	private final int slotDone = 2;
	private final int slotTimeout = 100;

	/**
	 * Loop counter shared by the slot methods, so they must not call each other mid-loop.
	 */
	private int slotIdx, slotDist;
	/**
	 * Twelve slots, each holding {x, y, head frame, kind, body frame, stored next body frame,
	 * countdown}. An x of -100 marks a slot as empty.
	 */
	private int[][] slots = new int[12][7];

	/**
	 * Stage one hit count. When a round ends with exactly 3 it is bumped to 4, so the value 3
	 * lasts only until the end of the round that reached it.
	 */
	private int hitCount = 0;
	private int hitCountB = 0;
	private final int kindZero = 0, kindOne = 1, kindTwo = 2, kindThree = 3, kindFour = 4, kindFive = 5, kindSix = 6;

	/**
	 * Stage one state: 0 waiting, 1 entering, 2 aiming, 3 releasing, 4 in flight, 5 hit, 6 miss.
	 */
	private int stageState;
	/**
	 * Empties all slots by setting x and y to -100. The other columns keep stale values until
	 * addSlot overwrites them.
	 */
	public void resetSlots() {
		this.slotIdx = 0;
		while(this.slotIdx < this.slots.length) {
			this.slots[this.slotIdx][0] = -100;
			this.slots[this.slotIdx][1] = -100;
			this.slotIdx++;
		}
	}

	/**
	 * Fills slot index with a figure at (x,y). Index must be 0..11, since there is no bounds
	 * check. Kinds 1 and 2 are stored as 0 and drawn like it. The body starts on frame 0 or 2 with
	 * the other frame stored as next, the countdown starts at a random value, and a sound plays at
	 * the slot.
	 */
	public void addSlot(int index, int x, int y, int kind) {
		if(kind == 1 || kind == 2){
			kind = 0;
		}
		this.slots[index][0] = x;
		this.slots[index][1] = y;
		this.slots[index][2] = 3;
		this.slots[index][3] = kind;
		if(GameEngine.random(100) < 50) {
			this.slots[index][4] = 0;
			this.slots[index][5] = 2;
		} else {
			this.slots[index][4] = 2;
			this.slots[index][5] = 0;
		}
		this.slots[index][6] = GameEngine.random(100);
		GameEngine.playSoundAt(x, y, 16, false);
	}

	/**
	 * For each used slot, picks a head frame from the horizontal distance to the cat and runs the
	 * body frame countdown. With the cat to the left, the frames are 2 under 24 px, 1 under 64 px
	 * and 0 beyond; with it to the right or level, they are 2, 3 and 4.
	 */
	public void updateSlots() {
		this.slotIdx = 0;
		while(this.slotIdx < this.slots.length) {
			if(this.slots[this.slotIdx][0] != -100) {
				this.slotDist = Math.abs(CatSprite.originX - this.slots[this.slotIdx][0]);
				if(CatSprite.originX < this.slots[this.slotIdx][0]) {
					if(this.slotDist < 24) {
						this.slots[this.slotIdx][2] = 2;
					} else if(this.slotDist < 64) {
						this.slots[this.slotIdx][2] = 1;
					} else {
						this.slots[this.slotIdx][2] = 0;
					}
				} else if(this.slotDist < 24) {
					this.slots[this.slotIdx][2] = 2;
				} else if(this.slotDist < 64) {
					this.slots[this.slotIdx][2] = 3;
				} else {
					this.slots[this.slotIdx][2] = 4;
				}
				// When the countdown runs out, the body shows frame 1 for one tick. The countdown
				// stays negative, so the next tick takes the stored frame, swaps the stored value
				// and restarts at 100. Example: body 0 with stored 2 runs 0, then 1 for a tick,
				// then 2 with stored 0, then 1, then 0 again.
				if(--this.slots[this.slotIdx][6] < 0) {
					if(this.slots[this.slotIdx][4] == 1) {
						if(this.slots[this.slotIdx][5] == 0) {
							this.slots[this.slotIdx][4] = 0;
							this.slots[this.slotIdx][5] = 2;
						} else if(this.slots[this.slotIdx][5] == 2) {
							this.slots[this.slotIdx][4] = 2;
							this.slots[this.slotIdx][5] = 0;
						}
						this.slots[this.slotIdx][6] = 100;
					} else {
						this.slots[this.slotIdx][4] = 1;
					}
				}
			}
			this.slotIdx++;
		}
	}

	/**
	 * Queues each used slot near the screen by kind. Kinds 0 and unknown kinds draw body1 plus
	 * head1, one px left and lifted by the body height minus 4. Kind 3 lifts head3 by 6, 5 or 4 px
	 * depending on the body frame. Kind 4 draws the body alone, and kinds 5 to 7 draw guard frames
	 * 0 to 2.
	 */
	public void drawSlots(SpriteCanvas gfx) {
		this.slotIdx = 0;
		while(this.slotIdx < this.slots.length) {
			if(this.slots[this.slotIdx][0] != -100 && this.isOnScreen(this.slots[this.slotIdx][0], this.slots[this.slotIdx][1])) {
				switch(this.slots[this.slotIdx][3]) {
					case 0:
						gfx.addObjectWithZOffset(GameEngine.body1Id, this.slots[this.slotIdx][4],
							0, this.slots[this.slotIdx][0], this.slots[this.slotIdx][1],
							gfx.objectSprites[GameEngine.body1Id].getWidth() >> 1,
							gfx.objectSprites[GameEngine.body1Id].getHeight(), 0);
						gfx.addObjectWithZOffset(GameEngine.head1Id, this.slots[this.slotIdx][2],
							0, this.slots[this.slotIdx][0] - 1, this.slots[this.slotIdx][1],
							gfx.objectSprites[GameEngine.head1Id].getWidth() >> 1,
							gfx.objectSprites[GameEngine.head1Id].getHeight(),
							gfx.objectSprites[GameEngine.body1Id].getHeight() - 4);
						break;
					case 3:
						gfx.addObjectWithZOffset(GameEngine.body5Id, this.slots[this.slotIdx][4],
							0, this.slots[this.slotIdx][0], this.slots[this.slotIdx][1],
							gfx.objectSprites[GameEngine.body5Id].getWidth() >> 1,
							gfx.objectSprites[GameEngine.body5Id].getHeight(), 0);
						switch(this.slots[this.slotIdx][4]) {
							case 0:
								gfx.addObjectWithZOffset(GameEngine.head3Id, this.slots[this.slotIdx][2],
									0, this.slots[this.slotIdx][0] - 0, this.slots[this.slotIdx][1],
									gfx.objectSprites[GameEngine.head3Id].getWidth() >> 1,
									gfx.objectSprites[GameEngine.head3Id].getHeight(),
									gfx.objectSprites[GameEngine.body5Id].getHeight() - 6);
								break;
							case 1:
								gfx.addObjectWithZOffset(GameEngine.head3Id, this.slots[this.slotIdx][2],
									0, this.slots[this.slotIdx][0] - 1, this.slots[this.slotIdx][1],
									gfx.objectSprites[GameEngine.head3Id].getWidth() >> 1,
									gfx.objectSprites[GameEngine.head3Id].getHeight(),
									gfx.objectSprites[GameEngine.body5Id].getHeight() - 5);
								break;
							case 2:
								gfx.addObjectWithZOffset(GameEngine.head3Id, this.slots[this.slotIdx][2],
									0, this.slots[this.slotIdx][0] - 1, this.slots[this.slotIdx][1],
									gfx.objectSprites[GameEngine.head3Id].getWidth() >> 1,
									gfx.objectSprites[GameEngine.head3Id].getHeight(),
									gfx.objectSprites[GameEngine.body5Id].getHeight() - 4);
								break;
							default:
								break;
						}
						break;
					case 4:
						gfx.addObjectWithZOffset(GameEngine.body4Id, this.slots[this.slotIdx][4],
							0, this.slots[this.slotIdx][0], this.slots[this.slotIdx][1],
							gfx.objectSprites[GameEngine.body4Id].getWidth() >> 1,
							gfx.objectSprites[GameEngine.body4Id].getHeight(), 0);
						break;
					case 5:
						gfx.addObjectWithZOffset(GameEngine.securityGuardId, 0,
							0, this.slots[this.slotIdx][0], this.slots[this.slotIdx][1],
							gfx.objectSprites[GameEngine.securityGuardId].getWidth() >> 1,
							gfx.objectSprites[GameEngine.securityGuardId].getHeight(), 0);
						break;
					case 6:
						gfx.addObjectWithZOffset(GameEngine.securityGuardId, 1,
							0, this.slots[this.slotIdx][0], this.slots[this.slotIdx][1],
							gfx.objectSprites[GameEngine.securityGuardId].getWidth() >> 1,
							gfx.objectSprites[GameEngine.securityGuardId].getHeight(), 0);
						break;
					case 7:
						gfx.addObjectWithZOffset(GameEngine.securityGuardId, 2,
							0, this.slots[this.slotIdx][0], this.slots[this.slotIdx][1],
							gfx.objectSprites[GameEngine.securityGuardId].getWidth() >> 1,
							gfx.objectSprites[GameEngine.securityGuardId].getHeight(), 0);
						break;
					default:
						gfx.addObjectWithZOffset(GameEngine.body1Id, this.slots[this.slotIdx][4],
							0, this.slots[this.slotIdx][0], this.slots[this.slotIdx][1],
							gfx.objectSprites[GameEngine.body1Id].getWidth() >> 1,
							gfx.objectSprites[GameEngine.body1Id].getHeight(), 0);
						gfx.addObjectWithZOffset(GameEngine.head1Id, this.slots[this.slotIdx][2],
							0, this.slots[this.slotIdx][0] - 1, this.slots[this.slotIdx][1],
							gfx.objectSprites[GameEngine.head1Id].getWidth() >> 1,
							gfx.objectSprites[GameEngine.head1Id].getHeight(),
							gfx.objectSprites[GameEngine.body1Id].getHeight() - 4);
						break;
				}
			}
			this.slotIdx++;
		}
	}

	/**
	 * applyPhysics calls this with each free-flight move of the ball. Its body does nothing.
	 */
	public void onSlotHit(int fromX, int fromY, int toX, int toY) {
	}
	/**
	 * Ticks until stage one picks a new aim point.
	 */
	private int waitTimer;
	/**
	 * Places stage one's post at world (928,288) with the hoop 60 px up. The cat's spot is 64 px
	 * below the post, and the stage returns to waiting.
	 */
	public void resetStageOne() {
		this.stageState = 0;
		this.stage1X = 928;
		this.stage1Y = 288;
		this.stage1H = 60;
		this.baseY = this.stage1Y + 64;
		this.standTimer = 0;
		this.stageTimer = 0;
	}
	private int stage1X;
	private int stage1Y;
	/**
	 * Hoop height above the post's ground point, in pixels.
	 */
	private int stage1H;
	private int aimX;
	private int aimY;
	private int aimZ;
	/**
	 * Aim marker position. markerX is a world x and markerZ a height above stage1Y.
	 */
	private int markerX;
	private int markerZ;
	private int markerVelX;
	private int markerVelZ;
	/**
	 * Cap on the marker's per-tick speed on each axis.
	 */
	private final int stageSpeedLimit = 5;
	/**
	 * World y of the spot where the cat must stand to start the stage.
	 */
	private int baseY;
	private int standTimer;
	private int stageTimer;
	/**
	 * Shot position: whole pixels while aiming, shifted to 8-bit fixed point at release.
	 */
	private int curBX;
	private int curBY;
	private int curBZ;
	private int vx;
	private int vy;
	private int vz;
	/**
	 * The shot covers its path in this many steps.
	 */
	private final int arcSteps = 9;
	private int burstIdx;
	/**
	 * Extra height added per flight step to bend the shot into an arc. The last value repeats if
	 * the flight runs longer than 9 steps.
	 */
	private int[] liftCurve = new int[]{16, 24, 36, 40, 44, 40, 32, 20, 12};
	private int liftIdx;
	/**
	 * Runs one tick of stage one. Leaving state 0 pins the cat and the ball at the post and moves
	 * the camera up to aim. Fire releases a 9-step shot toward the marker. On arrival a hit or
	 * miss is scored, and after the ball settles the stage returns to waiting. idleCounter is held
	 * at 0 outside state 0, so the idle animation cannot start mid-stage.
	 */
	public void updateStageOne() {
		if(this.stageState != 0) {
			this.idleCounter = 0;
		}
		switch(this.stageState) {
			case 0:
				// Dust rises from the hoop only while the hoop is within a screen of the camera
				// and animator slot 0 is still unclaimed.
				if(!GameEngine.animator.isClaimed(0) && Math.abs(CatSprite.cameraX - this.stage1X) < 120 && Math.abs(CatSprite.cameraY - (this.stage1Y - this.stage1H)) < 160) {
					this.spawnDust(this.stage1X, this.stage1Y - this.stage1H, 8, 8, 1);
				}
				// States 5 and 6 leave stageTimer at 31, so this counts a cooldown before the spot
				// reacts again. standTimer is not cleared on entry, so a cat still standing there
				// re-enters as soon as the cooldown ends.
				if(this.stageTimer > 0) {
					this.stageTimer--;
				} else if(Math.abs(CatSprite.originX - this.stage1X) < 32 && Math.abs(CatSprite.originY - this.baseY) < 24) {
					// The cat must stay within 32x24 px of baseY for more than 20 ticks. firePressed
					// is cleared so the same press does not also fire the first shot.
					if(CatSprite.movable && ++this.standTimer > 20) {
						GameEngine.firePressed = false;
						this.stageState = 1;
					}
				} else {
					this.standTimer = 0;
				}
				break;
			// Falls through into state 2, so the first aiming tick runs in the same call as the
			// setup.
			case 1:
				GameEngine.firePressed = false;
				this.state = 1;
				this.stageState = 2;
				this.markerX = this.stage1X;
				this.markerZ = this.stage1H;
				this.curBX = this.stage1X + 12;
				this.curBY = this.baseY;
				this.curBZ = 0;
			case 2:
				CatSprite.targetX = this.curBX;
				CatSprite.targetY = this.curBY;
				CatSprite.targetZ = this.curBZ;
				this.facing = 1;
				this.targetFacing = 1;
				CatSprite.originX = this.stage1X;
				CatSprite.originY = this.baseY + 6;
				this.speed = 0;
				this.frameIndex = 1;
				// The camera is locked on the post in x and panned up 3 px per tick until it
				// reaches stage1Y.
				CatSprite.cameraX = this.stage1X;
				if(CatSprite.cameraY > this.stage1Y) {
					CatSprite.cameraY -= 3;
				}
				if(this.waitTimer > 0) {
					this.waitTimer--;
				} else {
					// A new aim point every 51 ticks: x within 15 px of the post, and height
					// between stage1H+5 and stage1H+32.
					this.aimX = this.stage1X - 15 + GameEngine.random(30);//水平坐标先随机
					this.aimY = this.stage1Y;
					this.aimZ = this.stage1H + 32 - GameEngine.random(28);
					this.waitTimer = 50;
				}
				// The marker gains 1 per tick toward the aim, up to 5, so it can overshoot and
				// swing back and forth around the aim point.
				if(this.markerX < this.aimX) {
					if(++this.markerVelX > stageSpeedLimit) {
						this.markerVelX = stageSpeedLimit;
					}
				} else if(--this.markerVelX < -stageSpeedLimit) {
					this.markerVelX = -stageSpeedLimit;
				}
				this.markerX += this.markerVelX;
				if(this.markerZ < this.aimZ) {
					if(++this.markerVelZ > stageSpeedLimit) {
						this.markerVelZ = stageSpeedLimit;
					}
				} else if(--this.markerVelZ < -stageSpeedLimit) {
					this.markerVelZ = -stageSpeedLimit;
				}
				this.markerZ += this.markerVelZ;
				// Fire counts only once the camera has finished its pan. Earlier presses are
				// cleared and lost.
				if(CatSprite.cameraY <= this.stage1Y && GameEngine.firePressed) {
					GameEngine.firePressed = false;
					this.stageState = 3;
					this.curBX <<= 8;
					this.curBY <<= 8;
					// Velocities split the path into 9 equal fixed-point steps: from the ball to
					// markerX, from baseY up to stage1Y, and up by markerZ. Example: markerZ 70
					// gives vz 1991, so after 9 steps the height is 69 plus liftCurve's 12.
					this.vx = (this.markerX - CatSprite.targetX << 8) / arcSteps;
					this.vy = (this.stage1Y - this.baseY << 8) / arcSteps;
					this.vz = (this.markerZ << 8) / arcSteps;
					this.liftIdx = 0;
				} else {
					GameEngine.firePressed = false;
				}
				break;
			// A one-tick wind-up frame before the flight.
			case 3:
				CatSprite.originX = this.stage1X;
				CatSprite.originY = this.baseY + 6;
				this.speed = 0;
				this.frameIndex = 2;
				this.stageState = 4;
				break;
			case 4:
				CatSprite.originX = this.stage1X;
				CatSprite.originY = this.baseY + 6;
				this.speed = 0;
				this.frameIndex = 3;
				// Arrival is checked before moving, so the shot scores on the tick after its ninth
				// step. vy (-1820) brings targetY to exactly stage1Y after 9 steps.
				if(CatSprite.targetY <= this.stage1Y) {
					CatSprite.targetY = this.stage1Y + 1;
					// Hit if the ball is within 12 px of the post in x and its drawn height
					// (targetY - targetZ) is within 8 px of the hoop point 15 px above the rim.
					// Example: targetY 289 and targetZ 81 give 208 against 213, which is a hit.
					if(Math.abs(CatSprite.targetX - this.stage1X) < 12 && Math.abs(CatSprite.targetY - CatSprite.targetZ - (this.stage1Y - this.stage1H - 15)) < 8) {
						this.hitCount++;
						// Only the first hit claims animator slot 0 and adds a lane slot. The slot
						// position is the hoop in screen coordinates, taken as cameraX-120 and
						// cameraY-160.
						if(!GameEngine.animator.isClaimed(0)) {
							GameEngine.animator.occupy(0);
							GameEngine.lanes.addSlot(this.stage1X - (CatSprite.cameraX - 120), this.stage1Y - this.stage1H - 15 - (CatSprite.cameraY - 160), 1, 16);
						}
						GameEngine.playSound(97, 0);
						this.stageState = 5;
						CatSprite.targetX = this.stage1X;
						this.velX = 0;
						this.velY = 0;
						this.burstIdx = 0;
						while(this.burstIdx < 5) {
							GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSpark, CatSprite.targetX - 5 + GameEngine.random(10), CatSprite.targetY - CatSprite.targetZ, (4 - GameEngine.random(8)) << 15, GameEngine.random(15) << 15, 10, 2);
							GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSmoke, CatSprite.targetX - 5 + GameEngine.random(10), CatSprite.targetY - CatSprite.targetZ, (4 - GameEngine.random(8)) << 15, GameEngine.random(15) << 15, 10, 2);
							GameEngine.spriteCanvas.effects.spawn(GameEngine.starEffectId, CatSprite.targetX - 5 + GameEngine.random(10), CatSprite.targetY - CatSprite.targetZ, (4 - GameEngine.random(8)) << 15, GameEngine.random(15) << 15, 10, 2);
							this.burstIdx++;
						}
					} else {
						// A miss clears slots and drops the ball with a random sideways drift and
						// a forward push, both in 8-bit fixed point.
						GameEngine.clearSlots();
						this.stageState = 6;
						this.velX = (2 - GameEngine.random(4)) << this.fixedShift;
						this.velY = 3 << this.fixedShift;
						this.burstIdx = 0;
						while(this.burstIdx < 10) {
							GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSpark, CatSprite.targetX, CatSprite.targetY - CatSprite.targetZ, (8 - GameEngine.random(16)) << 15, (8 - GameEngine.random(16)) << 15, 10, 2);
							this.burstIdx++;
						}
					}
				} else {
					this.curBY += this.vy;
					this.curBX += this.vx;
					this.curBZ += this.vz;
					CatSprite.targetX = this.curBX >> this.fixedShift;
					CatSprite.targetY = this.curBY >> this.fixedShift;
					CatSprite.targetZ = (this.curBZ >> this.fixedShift) + this.liftCurve[this.liftIdx];
					if(++this.liftIdx >= this.liftCurve.length) {
						this.liftIdx--;
					}
				}
				// Copied into the physics fields every flight tick, so applyPhysics continues from
				// the ball's current point once the state changes.
				this.posXFixed = CatSprite.targetX << this.fixedShift;
				this.posYFixed = CatSprite.targetY << this.fixedShift;
				this.posZFixed = CatSprite.targetZ << this.fixedShift;
				break;
			// After the shot the cat is pinned beside the post and the ball falls under physics
			// with movable false. The camera pans back down, and after 31 ticks control returns.
			case 5:
			case 6:
				CatSprite.originX = this.stage1X + 6;
				CatSprite.originY = this.baseY;
				this.speed = 0;
				this.frameIndex = 0;
				// Resetting stuckCount and setting flipCount to 5 every tick stop applyPhysics
				// from auto-recovering or catching the ball during this wait.
				this.stuckCount = 0;
				CatSprite.movable = false;
				this.flipCount = 5;
				this.applyPhysics();
				if(CatSprite.cameraY < CatSprite.originY) {
					CatSprite.cameraY += 3;
				}
				CatSprite.cameraX = this.stage1X;
				if(++this.stageTimer > 30) {
					this.stageState = 0;
					this.state = 0;
					if(this.hitCount == 3) {
						this.hitCount++;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Queues the stage one scenery: shadow, raised hoop, a three-pixel-wide post drawn as lines
	 * from 8 px above the rim to the ground, and the spot marker. The spot marker gets dust while
	 * slot 0 is unclaimed.
	 */
	public void paintStageOne(SpriteCanvas gfx) {
		gfx.addObjectSimple(GameEngine.playerShadowId, 0, 0, this.stage1X, this.stage1Y - 1,
			gfx.objectSprites[GameEngine.playerShadowId].getWidth() >> 1,
			gfx.objectSprites[GameEngine.playerShadowId].getHeight() >> 1);
		gfx.addObjectWithZOffset(GameEngine.hoopId, 0, 0, this.stage1X, this.stage1Y,
			gfx.objectSprites[GameEngine.hoopId].getWidth() >> 1,
			gfx.objectSprites[GameEngine.hoopId].getHeight(), this.stage1H);
		gfx.addLine(0, this.stage1X - 1, this.stage1Y - this.stage1H - 8, this.stage1X - 1, this.stage1Y - 1, 9407884);
		gfx.addLine(0, this.stage1X, this.stage1Y - this.stage1H - 8, this.stage1X, this.stage1Y - 1, 10526623);
		gfx.addLine(0, this.stage1X + 1, this.stage1Y - this.stage1H - 8, this.stage1X + 1, this.stage1Y - 1, 9407884);
		gfx.addObjectWithAnchor(GameEngine.chalkyId, 0, 0, this.stage1X, this.baseY);
		if(!GameEngine.animator.isClaimed(0)) {
			this.spawnDust(this.stage1X, this.baseY, 16, 4, 1);
		}
	}

	/**
	 * Draws the aim marker in screen space during aiming only. markerZ is subtracted so the marker
	 * rises above the ground line.
	 */
	public void drawStageOneShot(Graphics g) {
		if(this.stageState == 2) {
			GameEngine.drawShot(g, this.markerX - GameEngine.spriteCanvas.viewLeft, this.stage1Y - GameEngine.spriteCanvas.viewTop - this.markerZ, 4);
		}
	}

	/**
	 * Stage two state, with the same numbering as stageState.
	 */
	private int stageB;
	private final int stepIdle = 0;
	private final int stepStart = 1;
	private final int stepAim = 2;
	private final int stepShoot = 3;
	private final int stepFly = 4;
	private final int stepHit = 5;
	private final int stepMiss = 6;
	private int stageBX;
	private int stageBY;
	private int stageBH;
	private int markerBX;
	private int markerBZ;
	private int stageBBaseY;
	private int stageBTimer;
	private int stageBWait;
	private int shotX;
	private int shotY;
	private int shotZ;
	private int velBX;
	private int velBY;
	private int velBZ;
	private final int arcStepsB = 9;
	/**
	 * A flatter lift arc than stage one's.
	 */
	private int[] liftCurveTwo = new int[]{4, 6, 9, 10, 11, 8, 5, 3, 1};
	private int liftIdxB;

	/**
	 * Stage two works like stage one, but its target is GameEngine.target, placed at x 352 above the
	 * world top.
	 */
	public void resetStageTwo() {
		this.stageB = 0;
		this.stageBX = 352;
		this.stageBY = 104;
		this.stageBH = 16;
		this.stageBBaseY = this.stageBY + 64;
		this.stageBTimer = 0;
		this.stageBWait = 0;
		GameEngine.target.place(352, -32, 60, 4);
	}

	/**
	 * Runs one tick of stage two with the same state flow as stage one. Differences: entry also
	 * needs mode 0, fire is taken without waiting for the camera, and the hit is tested against
	 * GameEngine.target. A miss plays one of three random sounds and clears no slots. markerBX and
	 * markerBZ are only set to the post values, so every shot follows the same path.
	 */
	public void updateStageTwo() {
		if(this.stageB != 0) {
			this.idleCounter = 0;
		}
		switch(this.stageB) {
			case 0:
				// Dust comes from the moving target's own position, lifted by its offsetY.
				if(!GameEngine.animator.isClaimed(5) && Math.abs(CatSprite.cameraX - this.stageBX) < 120 && Math.abs(CatSprite.cameraY - (this.stageBY - this.stageBH)) < 160) {
					this.spawnDust(GameEngine.target.x, GameEngine.target.y - GameEngine.target.offsetY, 8, 8, 1);
				}
				if(this.stageBWait > 0) {
					this.stageBWait--;
				} else if(Math.abs(CatSprite.originX - this.stageBX) < 32 && Math.abs(CatSprite.originY - this.stageBBaseY) < 24) {
					if(CatSprite.mode == 0 && CatSprite.movable && ++this.stageBTimer > 20) {
						this.stageB = 1;
					}
				} else {
					this.stageBTimer = 0;
				}
				break;
			case 1:
				this.state = 2;
				this.stageB = 2;
				this.markerBX = this.stageBX;
				this.markerBZ = this.stageBH;
				this.shotX = this.stageBX + 12;
				this.shotY = this.stageBBaseY;
				this.shotZ = 0;
			case 2:
				CatSprite.targetX = this.shotX;
				CatSprite.targetY = this.shotY;
				CatSprite.targetZ = this.shotZ;
				this.facing = 1;
				this.targetFacing = 1;
				CatSprite.originX = this.stageBX;
				CatSprite.originY = this.stageBBaseY + 6;
				this.speed = 0;
				this.frameIndex = 1;
				CatSprite.cameraX = this.stageBX;
				if(CatSprite.cameraY > this.stageBY) {
					CatSprite.cameraY -= 3;
				}
				if(GameEngine.firePressed) {
					GameEngine.firePressed = false;
					this.stageB = 3;
					this.shotX <<= 8;
					this.shotY <<= 8;
					// The shot flies 9 steps from the cat to markerBX at height markerBZ, which equals
					// stageBH. The difference is shifted before dividing.
					this.velBX = ((this.markerBX - CatSprite.targetX) << 8) / arcStepsB;
					// Example: baseY 168 and post y 104 give -1820 per step. Nine steps stop at
					// 104, which is not yet below stageBY, so arrival needs a tenth step.
					this.velBY = (this.stageBY - this.stageBBaseY << 8) / arcStepsB;
					this.velBZ = (this.markerBZ << 8) / arcStepsB;
					this.liftIdxB = 0;
				}
				break;
			case 3:
				CatSprite.cameraX = this.stageBX;
				CatSprite.originX = this.stageBX;
				CatSprite.originY = this.stageBBaseY + 6;
				this.speed = 0;
				this.frameIndex = 2;
				this.stageB = 4;
				break;
			case 4:
				CatSprite.cameraX = this.stageBX;
				CatSprite.originX = this.stageBX;
				CatSprite.originY = this.stageBBaseY + 6;
				this.speed = 0;
				this.frameIndex = 3;
				// The strict comparison lets the shot travel 10 steps. Example: shotX starts at
				// 364 and moves -341 per step, so it arrives at x 350 and height 17 plus a lift of
				// 1.
				if(CatSprite.targetY < this.stageBY) {
					CatSprite.targetY = this.stageBY + 1;
					// Hit if the ball is within 22 px of the target in x and its height is within
					// 22 of the target's offsetY.
					if(Math.abs(CatSprite.targetX - GameEngine.target.x) < 22 && Math.abs(CatSprite.targetZ - GameEngine.target.offsetY) < 22) {
						this.hitCountB++;
						if(!GameEngine.animator.isClaimed(5)) {
							GameEngine.animator.occupy(5);
							// The lane slot is added at stage two's post position, converted to
							// screen coordinates in the same way as in stage one.
							GameEngine.lanes.addSlot(this.stageBX - (CatSprite.cameraX - 120), this.stageBY - this.stageBH - 15 - (CatSprite.cameraY - 160), 1, 16);
						}
						GameEngine.playSound(98, 0);
						this.stageB = 5;
						CatSprite.targetX = this.stageBX;
						this.velX = 0;
						this.velY = 0;
						this.burstIdx = 0;
						while(this.burstIdx < 5) {
							GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSpark, CatSprite.targetX - 5 + GameEngine.random(10), CatSprite.targetY - CatSprite.targetZ, (4 - GameEngine.random(8)) << 15, GameEngine.random(15) << 15, 10, 2);
							GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSmoke, CatSprite.targetX - 5 + GameEngine.random(10), CatSprite.targetY - CatSprite.targetZ, (4 - GameEngine.random(8)) << 15, GameEngine.random(15) << 15, 10, 2);
							GameEngine.spriteCanvas.effects.spawn(GameEngine.starEffectId, CatSprite.targetX - 5 + GameEngine.random(10), CatSprite.targetY - CatSprite.targetZ, (4 - GameEngine.random(8)) << 15, GameEngine.random(15) << 15, 10, 2);
							this.burstIdx++;
						}
					} else {
						int roll = GameEngine.random(100);
						if(roll < 20) {
							GameEngine.playSound(68, 3);
						} else if(roll < 60) {
							GameEngine.playSound(239, 3);
						} else {
							GameEngine.playSound(240, 3);
						}
						this.stageB = 6;
						this.velX = (4 - GameEngine.random(8)) << this.fixedShift;
						this.velY = 3 << this.fixedShift;
						this.burstIdx = 0;
						while(this.burstIdx < 10) {
							GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSpark, CatSprite.targetX, CatSprite.targetY - CatSprite.targetZ, (8 - GameEngine.random(16)) << 15, (8 - GameEngine.random(16)) << 15, 10, 2);
							this.burstIdx++;
						}
					}
					// The physics fields are updated only on arrival here. During the flight they
					// keep their older values.
					this.posXFixed = CatSprite.targetX << this.fixedShift;
					this.posYFixed = CatSprite.targetY << this.fixedShift;
					this.posZFixed = CatSprite.targetZ << this.fixedShift;
				} else {
					this.shotX += this.velBX;
					this.shotY += this.velBY;
					this.shotZ += this.velBZ;
					CatSprite.targetX = this.shotX >> 8;
					CatSprite.targetY = this.shotY >> 8;
					CatSprite.targetZ = (this.shotZ >> 8) + this.liftCurveTwo[this.liftIdxB];
					if(++this.liftIdxB >= this.liftCurveTwo.length) {
						this.liftIdxB--;
					}
				}
				break;
			// Same wait as stage one, counted in stageBWait, which also serves as the re-entry
			// cooldown in state 0.
			case 5:
			case 6:
				CatSprite.cameraX = this.stageBX;
				CatSprite.originX = this.stageBX + 6;
				CatSprite.originY = this.stageBBaseY;
				this.speed = 0;
				this.frameIndex = 0;
				this.stuckCount = 0;
				CatSprite.movable = false;
				this.flipCount = 5;
				this.applyPhysics();
				if(CatSprite.cameraY < CatSprite.originY) {
					CatSprite.cameraY += 3;
				}
				CatSprite.cameraX = this.stageBX;
				if(++this.stageBWait > 30) {
					this.stageB = 0;
					this.state = 0;
					if(this.hitCountB == 3) {
						this.hitCountB++;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Queues the stage two spot marker and its dust. Any exception is printed and the rest of this
	 * paint call is skipped.
	 */
	public void drawStageTwo(SpriteCanvas gfx) {
		try {
			gfx.addObjectWithAnchor(GameEngine.chalkyId, 0, 0, this.stageBX, this.stageBBaseY);
			if(!GameEngine.animator.isClaimed(5)) {
				this.spawnDust(this.stageBX, this.stageBBaseY, 16, 4, 1);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Screen-space aim marker while stage two is aiming.
	 */
	public void paintStageTwo(Graphics g) {
		if(this.stageB == 2) {
			GameEngine.drawShot(g, this.markerBX - GameEngine.spriteCanvas.viewLeft, this.stageBY - GameEngine.spriteCanvas.viewTop - this.markerBZ, 4);
		}
	}
	/**
	 * Twice the lane bonus count.
	 */
	public int getSpeed() {
		return GameEngine.lanes.bonusSlots << 1;
	}
	int dustPhase;
	int dustTick;
	/**
	 * Emits a rising puff only on every fifth call. dustPhase cycles 4 to 0, so a ring also
	 * appears on 2 of every 5 puffs. Puffs spread across w px centred on x, and rings also spread
	 * up to h px above y. Velocities are in 14-bit fixed point.
	 */
	public void spawnDust(int x, int y, int w, int h, int layer) {
		if(++this.dustTick > 4) {
			this.dustTick = 0;
			if(--this.dustPhase < 0) {
				this.dustPhase = 4;
			}
			GameEngine.spriteCanvas.effects.spawn(GameEngine.fxPuff, x - (w >> 1) + GameEngine.random(w), y - 5, (2 - GameEngine.random(4)) << 14, -(GameEngine.random(15) + 20) << 14, 10, layer);
			if(this.dustPhase > 2) {
				GameEngine.spriteCanvas.effects.spawn(GameEngine.fxRing, x - (w >> 1) + GameEngine.random(w), y - GameEngine.random(h) - 5, 0, 0, 10, layer);
			}
		}
	}

	public int arcIndex = 0;
	/**
	 * Twelve ball offsets for mode 9, one per tick: x relative to the cat, and y used as height
	 * through its absolute value.
	 */
	public int[][] arcOffsets = {{21, 0}, {8, 0}, {-3, 0}, {-13, 0}, {-16, -7}, {-15, -29},
		{-13, -45}, {-7, -56}, {1, -61}, {10, -56}, {16, -44}, {20, -25}};

	/**
	 * Catches the ball back onto the cat unless flipCount is still counting down after a launch.
	 * The ball is placed (3 + speed) px ahead on y and twice that on x. Example: speed 0 facing 2
	 * puts it 6 px right. Kind 1 also drops it from 48 px at -5 px per tick. mode is set directly,
	 * and the next updateCat overwrites it from pendingMode.
	 */
	public void startRun(int kind) {
		if(this.flipCount > 0) {
			return;
		}
		CatSprite.movable = true;
		// The whole sum is shifted, so this is (originX + offset) << 8.
		this.posXFixed = CatSprite.originX + ((3 + (this.speed >> this.speedShift)) * CatSprite.directions[this.facing][0] << 1) << this.fixedShift;
		this.posYFixed = (CatSprite.originY + (3 + (this.speed >> this.speedShift)) * CatSprite.directions[this.facing][1]) << this.fixedShift;
		CatSprite.targetX = this.posXFixed >> this.fixedShift;
		CatSprite.lastX = CatSprite.targetX;
		CatSprite.targetY = this.posYFixed >> this.fixedShift;
		CatSprite.lastY = CatSprite.targetY;
		switch(kind) {
			case 1:
				this.posZFixed = launchHeight << this.fixedShift;
				this.velZ = -1280;
				break;
			default:
				break;
		}
		CatSprite.mode = 0;
		this.frameIndex = 0;
	}

	/**
	 * Frees the ball along the facing with the given speed and upward velocity. flipCount 5 blocks
	 * startRun for the next physics ticks, so the ball is not caught at once. Example: power 1750
	 * facing 2 adds 3500 fixed units, about 13.7 px, per tick.
	 */
	private void launch(int power, int lift) {
		this.flipCount = 5;
		CatSprite.movable = false;
		this.velZ = lift;
		this.velX = CatSprite.directions[this.facing][0] * power;
		this.velY = CatSprite.directions[this.facing][1] * power;
	}

	/**
	 * Current movement mode, read each tick from pendingMode. 0 idle, 1 turning, 2 idle animation,
	 * 3 running, 4 stopping, 5 turn-around, 6 falling, 7 and 8 trick steps, 9 and 11 table-driven
	 * ball arcs, 10 sliding stop. Mode 20 is read only by updateCamera.
	 */
	public static int mode = 0;
	/**
	 * Modes change by writing here, and the change takes effect at the start of the next
	 * updateCat.
	 */
	public static int pendingMode = 0;

	/**
	 * Recomputed every tick from the direction keys, and cleared first.
	 */
	public static boolean pressedHorizontal;
	public static boolean pressedVertical;
	/**
	 * Ticks since the current run began. Tricks need more than 8.
	 */
	public static int runTicks;
	/**
	 * Index into frameTable for mode 10.
	 */
	public int tailIndex;
	/**
	 * Time in ms of the last mode 10 frame step.
	 */
	public long lastHitTime;
	public final int tailDelay = 75;
	/**
	 * Time in ms of the last step in the time-gated modes 1, 5, 6, 7, 8 and 11.
	 */
	private long lastMoveTime;
	private long animationInterval = 0L;
	private boolean holding = false;
	private int holdLimit = 1500;
	int waitMs;
	/**
	 * Delay in ms for the current fall frame.
	 */
	int fallDelay;
	/**
	 * Fall sprite frame. Falls start at 2 and end after 13.
	 */
	int fallFrame = 2;
	/**
	 * Height at which the fall sprite is drawn.
	 */
	int fallHeight = 0;
	private int fixedShift = 8;
	/**
	 * Per-tick loss of vertical velocity, 1.25 px per tick per tick in 8-bit fixed point.
	 */
	private final int gravity = 320;
	private final int launchHeight = 48;
	/**
	 * Ball position on the previous physics step, used for the collision test and the bounce
	 * direction.
	 */
	public static int lastX;
	public static int lastY;
	/**
	 * Ball position and height in 8-bit fixed point. targetX/targetY/targetZ are these shifted
	 * down.
	 */
	private int posXFixed;
	private int posYFixed;
	private int posZFixed;
	int dxAbs;
	int dyAbs;
	/**
	 * A grounded ball within 17 px across and 13 px along the screen is caught by the cat.
	 */
	final int catchRangeX = 17;
	final int catchRangeY = 13;
	final int nudgeStep = 12;
	/**
	 * Ticks during which startRun refuses to catch the ball. applyPhysics counts it down while the
	 * ball is free.
	 */
	private int flipCount;
	private final int modeIdle = 0;
	private final int modeTurn = 1;
	private final int modeRest = 2;
	private final int modeRun = 3;
	private final int modeStop = 4;
	/**
	 * Index 0..7 into directions, clockwise from up: 0 up, 2 right, 4 down, 6 left.
	 */
	private int facing = 0;
	/**
	 * Facing the keys ask for. Keys only give 0, 2, 4 or 6, and mode 1 turns facing toward it one
	 * step at a time.
	 */
	private int targetFacing = 0;
	private static int diagUnit = 1;
	private static int axisUnit = 1;
	private int frameIndex = 0;
	/**
	 * Speed is kept in 8-bit fixed point. One step is 1 px per tick, and the cap is 11 px per
	 * tick.
	 */
	private int speedShift = 8;
	private int speedStep = 1 << speedShift;
	private int speed = 0;
	private int maxSpeed = 11 << speedShift;
	private int dirDx;
	private int dirDy;
	/**
	 * Extra push, in px, given to the ball ahead of the cat each tick. It decays while the ball is
	 * low.
	 */
	private int bounceTimer;
	private final int bumpCooldown = 10;
	private final int nudgeDistance = 12;
	private final int slideCooldown = 10;
	private final int blockCooldown = 10;
	/** 八个朝向：{dx, dy, 跑动图, 站立图, 未用} */
	public static int[][] directions = {{0, -axisUnit, 0, 8, 22}, {diagUnit, -diagUnit, 1, 9, 23},
		{diagUnit, 0, 2, 10, 24}, {diagUnit, diagUnit, 3, 11, 25}, {0, axisUnit, 4, 12, 26},
		{-diagUnit, diagUnit, 5, 13, 27}, {-diagUnit, 0, 6, 14, 28},
		{-diagUnit, -diagUnit, 7, 15, 29}};
	/**
	 * Per-facing ticks during which that direction cannot start moving. A blocked move sets 10.
	 */
	private int[] cooldowns = new int[8];
	private final int cooldownLength = 10;
	/**
	 * Run frames in order. The cycle starts at frame 4 and wraps after 12 ticks.
	 */
	public int[] runCycle = new int[]{4, 5, 6, 7, 8, 9, 10, 11, 0, 1, 2, 3};
	public int cycleIndex;
	/**
	 * Only its length (3) is used, as the number of ticks mode 4 takes to stop.
	 */
	public int[] loopOrder = new int[]{0, 1, 2};
	public int stopStep;
	/**
	 * Mode 11 frames. Values 0, 9, 10 and 11 are remapped to the turning sprite's frames.
	 */
	public int[] walkCycle = new int[]{9, 10, 11, 0, 1, 2, 3, 4, 5, 6, 7, 8};
	/**
	 * Mode 11 ball path, 41 entries of {x offset, height}. Entries 14, 26 and 38 share {-27, 20},
	 * so the path can jump from either loop start to the final exit run at 38.
	 */
	public int[][] trackTable = {{-6, 7}, {-17, 10}, {-27, 21}, {-30, 33}, {-30, 41}, {-30, 48}, {-30, 54}, {-30, 59},
		{-30, 63}, {-30, 62}, {-30, 58}, {-30, 51}, {-30, 41}, {-30, 28}, {-27, 20}, {-30, 24}, {-30, 32},
		{-30, 39}, {-30, 45}, {-30, 50}, {-30, 54}, {-30, 53}, {-30, 49}, {-30, 42}, {-30, 32}, {-30, 19},
		{-27, 20}, {-30, 30}, {-30, 38}, {-30, 45}, {-30, 51}, {-30, 56}, {-30, 60}, {-30, 59}, {-30, 55},
		{-30, 48}, {-30, 38}, {-30, 25}, {-27, 20}, {-20, 15}, {-15, 7}};
	public int seqIndex = 0;
	public static boolean trackActive;
	public static boolean turning;
	/**
	 * Mode 10 frames, shown one per step of tailDelay ms.
	 */
	public int[] frameTable = new int[]{0, 0, 1, 2, 1, 1, 1, 2, 2, 0};
	/**
	 * True for a right-to-left turn-around (facing 2 to 6), false for the reverse.
	 */
	public boolean facingLeftFlag;
	public int stepOverFrame;
	public int sidestepFrame;
	private final int hopHeight = 20;
	/**
	 * Camera position used in mode 20.
	 */
	private int fixedX;
	private int fixedY;
	private int tickCount = 0;
	/**
	 * Idle ticks counted in mode 0, and more than 90 start the idle animation. Only mode 2 and the
	 * active stages reset it, so ticks add up across separate pauses.
	 */
	private int idleCounter;
	private final int idleLimit = 90;
	/**
	 * Cat position before the last moveStep.
	 */
	int stepFromX;
	int stepFromY;
	/**
	 * Ticks in a row the free ball has been more than a screen away from the cat.
	 */
	int stuckCount;
	/**
	 * Which obstacle face the ball hit: 0, 1, 2 or 3, as set in applyPhysics.
	 */
	int hitSide = 0;
	final int sideX = 0;
	final int sideY = 1;
	final int sideDiagonal = 2;
	final int sideAntiDiagonal = 3;
	/**
	 * Ball animation frame 0..3, advanced while the ball moves.
	 */
	int animTick = 0;
	int lastState = 0;
	private boolean paused = false;
	private boolean dead = false;
	/**
	 * One game tick for the cat. The tick applies the pending mode, saves the rollback position,
	 * reads input and ticks cooldowns. It then runs the mode step, followed by the checks for a
	 * lost ball, world bounds, the horizon, the target push and footstep dust. Last come the ball
	 * bounce decay and physics.
	 */
	public void updateCat() {
		CatSprite.mode = CatSprite.pendingMode;
		CatSprite.resetX = CatSprite.originX;
		CatSprite.resetY = CatSprite.originY;
		CatSprite.pressedHorizontal = false;
		CatSprite.pressedVertical = false;
		if(GameEngine.autoPlay) {
			this.tickCount++;
		}
		// Fire starts a charge only when idle, outside any stage and with the ball held. While
		// fire stays down, none of these branches reads the direction keys.
		if(CatSprite.mode == 0 && this.state == 0 && !CatSprite.charging && GameEngine.firePressed && CatSprite.movable) {
			CatSprite.charging = true;
			this.chargeStart = System.currentTimeMillis();
		} else if(CatSprite.charging && !GameEngine.firePressed && CatSprite.movable) {
			CatSprite.charging = false;
			CatSprite.movable = false;
			CatSprite.celebrating = true;
			// Release launches the ball forward and gives the trail 16 ticks. Example: with lift
			// 750 the ball peaks near 5 px and lands on the sixth physics tick.
			this.launch(1750, 750);
			this.addBonus(16);
			GameEngine.playTone(1);
		} else if(!GameEngine.firePressed) {
			// Key priority is up, right, down, left. Only one direction counts per tick, and
			// diagonals arise only while turning.
			if(GameEngine.upPressed) {
				CatSprite.pressedVertical = true;
				this.targetFacing = 0;
			} else if(GameEngine.rightPressed) {
				CatSprite.pressedHorizontal = true;
				this.targetFacing = 2;
			} else if(GameEngine.downPressed) {
				CatSprite.pressedVertical = true;
				this.targetFacing = 4;
			} else if(GameEngine.leftPressed) {
				CatSprite.pressedHorizontal = true;
				this.targetFacing = 6;
			} else {
				CatSprite.pressedHorizontal = false;
				CatSprite.pressedVertical = false;
			}
		}
		for(int i = 0; i < 8; i++) {
			if(this.cooldowns[i] > 0) {
				this.cooldowns[i]--;
			}
		}
		switch(CatSprite.mode) {
			// Idle: the ball is reset to rest in front of the cat. A direction key whose facing
			// has no cooldown moves the cat to mode 1 on the next tick.
			case 0:
				this.frameIndex = 0;
				this.speed = 0;
				this.bounceTimer = 0;
				if(CatSprite.pressedHorizontal || CatSprite.pressedVertical) {
					if(this.cooldowns[this.targetFacing] == 0) {
						CatSprite.pendingMode = 1;
					}
				} else if(CatSprite.movable && CatSprite.charging) {
				} else if(CatSprite.movable && ++this.idleCounter > idleLimit) {
					CatSprite.pendingMode = 2;
				}
				break;
			// Turning, one step every 25 ms or more. Once facing equals targetFacing, a held key
			// with no cooldown starts a run with the ball 12 px ahead. Otherwise the cat returns
			// to idle.
			case 1:
				this.frameIndex = 4;
				this.waitMs = 25;
				if(System.currentTimeMillis() - this.lastMoveTime >= this.waitMs) {
					this.lastMoveTime = System.currentTimeMillis();
					if(this.targetFacing == this.facing) {
						if(this.cooldowns[this.facing] <= 0 && (CatSprite.pressedHorizontal || CatSprite.pressedVertical)) {
							CatSprite.pendingMode = 3;
							CatSprite.runTicks = 0;
							this.cycleIndex = 0;
							this.frameIndex = this.runCycle[this.cycleIndex];
							if(CatSprite.movable) {
								CatSprite.targetX = CatSprite.originX;
								this.posXFixed = CatSprite.originX << this.fixedShift;
								CatSprite.targetY = CatSprite.originY;
								this.posYFixed = CatSprite.originY << this.fixedShift;
								this.placeBody(12);
								this.bounceTimer = 10;
							}
						} else {
							CatSprite.pendingMode = 0;
						}
					} else {
						// Rotates one step the short way round the 8 facings. Example: facing 1
						// with target 6 goes 1, 0, 7, 6, which is 3 steps instead of 5 clockwise.
						// turnSteps and prevFacing are computed but do not affect the turn.
						int turnSteps = 0;
						int prevFacing = this.facing;
						if(this.targetFacing > 4 && this.facing < 3) {
							turnSteps = Math.abs(this.targetFacing - (this.facing + 8));
							if(--this.facing < 0) {
								this.facing = 7;
							}
						} else if(this.targetFacing < 3 && this.facing > 4) {
							turnSteps = Math.abs(this.facing - (this.targetFacing + 8));
							if(++this.facing > 7) {
								this.facing = 0;
							}
						} else if(this.targetFacing < this.facing) {
							turnSteps = Math.abs(this.targetFacing - this.facing);
							if(--this.facing < 0) {
								this.facing = 7;
							}
						} else if(this.targetFacing > this.facing) {
							turnSteps = Math.abs(this.targetFacing - this.facing);
							if(++this.facing > 7) {
								this.facing = 0;
							}
						}
						this.speed = 0;
						this.bounceTimer = 0;
						if(CatSprite.movable) {
							this.placeBody(4);
						}
					}
				}
				break;
			case 2:
				// Idle animation. Any direction key with no cooldown returns the cat to turning.
				GameEngine.hero.stepFrame(50);
				if((CatSprite.pressedHorizontal || CatSprite.pressedVertical) && this.cooldowns[this.targetFacing] == 0) {
					this.idleCounter = 0;
					CatSprite.pendingMode = 1;
				}
				break;
			// Running: speed rises 1 px per tick per tick up to 11, and the cat moves that far
			// each tick. A run of 11 ticks reaches top speed.
			case 3:
				CatSprite.runTicks++;
				this.speed += this.speedStep;
				if(this.speed > this.maxSpeed) {
					this.speed = this.maxSpeed;
				}
				this.moveStep(this.speed >> this.speedShift);
				this.frameIndex = this.runCycle[this.cycleIndex];
				if(++this.cycleIndex >= this.runCycle.length) {
					this.cycleIndex = 0;
				}

				// A released or changed key is handled only when the ball has come back within 10
				// px of the cat. At top speed this can turn one step, turn around through mode 5,
				// stop through mode 4 or 10, or turn through mode 1. Below top speed the cat stops
				// dead with the ball 12 px ahead.
				if(!CatSprite.pressedHorizontal && !CatSprite.pressedVertical || this.targetFacing != this.facing) {
					if(CatSprite.movable) {
						this.bounceTimer = this.bounceTimer >> 1;
						if(Math.abs(CatSprite.originX - CatSprite.targetX) < 10 && Math.abs(CatSprite.originY - CatSprite.targetY) < 10) {
							if(this.speed == this.maxSpeed) {
								if(CatSprite.pressedHorizontal || CatSprite.pressedVertical) {
									// Counts as one facing step away, with the second test
									// covering target 7 next to facing 0.
									if(Math.abs(this.targetFacing - this.facing) == 1 || Math.abs(this.targetFacing - 8 - this.facing) == 1) {
										this.facing = this.targetFacing;
										this.placeBody(4);
									} else if(this.facing == 2 && this.targetFacing == 6) {
										this.facingLeftFlag = true;
										CatSprite.pendingMode = 5;
										this.addBonus(16);
										this.frameIndex = 0;
										this.lastMoveTime = System.currentTimeMillis();
										GameEngine.playTone(1);
									} else if(this.facing == 6 && this.targetFacing == 2) {
										this.facingLeftFlag = false;
										CatSprite.pendingMode = 5;
										this.addBonus(16);
										this.frameIndex = 0;
										this.lastMoveTime = System.currentTimeMillis();
										GameEngine.playTone(1);
									} else {
										CatSprite.pendingMode = 1;
										this.frameIndex = 0;
									}
								} else if(this.facing != 2 && this.facing != 6) {
									CatSprite.pendingMode = 4;
								} else {
									CatSprite.pendingMode = 10;
									this.lastHitTime = System.currentTimeMillis();
								}
							} else {
								CatSprite.pendingMode = 0;
								this.speed = 0;
								this.frameIndex = 0;
								if(CatSprite.movable) {
									this.bounceTimer = 0;
									this.placeBody(12);
								}
							}
						}
					} else if(this.speed == this.maxSpeed) {
						if(Math.abs(this.targetFacing - this.facing) == 1 || Math.abs(this.targetFacing - 8 - this.facing) == 1) {
							this.facing = this.targetFacing;
						} else {
							CatSprite.pendingMode = 1;
							this.frameIndex = 0;
						}
					} else {
						CatSprite.pendingMode = 0;
						this.speed = 0;
						this.frameIndex = 0;
					}
				} else if(CatSprite.movable && CatSprite.runTicks > 8 && Math.abs(CatSprite.originX - CatSprite.targetX) < 10
					&& Math.abs(CatSprite.originY - CatSprite.targetY) < 10) {
					// With the key held and the ball near, a roll may start a trick. Rolls above
					// 850 do so facing up or down, and rolls above 900 facing left or right.
					// Otherwise the ball is pushed 16 px ahead and bounced up 1 to 4 px. A
					// horizontal run with a roll of 601 to 900 does nothing this tick.
					int trickRoll = GameEngine.random(1000);
					if((this.facing == 0 || this.facing == 4) && trickRoll > 850) {
						CatSprite.pendingMode = 7;
						this.stepOverFrame = 0;
						this.lastMoveTime = System.currentTimeMillis();
						this.addBonus(16);
					} else if((this.facing == 2 || this.facing == 6) && trickRoll > 900) {
						CatSprite.pendingMode = 8;
						this.sidestepFrame = 0;
						this.lastMoveTime = System.currentTimeMillis();
						this.addBonus(16);
					} else if((this.facing != 2 && this.facing != 6) || trickRoll <= 600) {
						this.bounceTimer = 12;
						this.velZ = (1 + GameEngine.random(4)) << this.fixedShift;
						this.placeBody(16);
					}
				}

				// Runs after the move so a step into a wall can be undone from resetX/resetY.
				this.clampToTile();
				if(CatSprite.movable) {
				}
				break;
			// Stopping: speed halves each tick for 3 ticks, then one last 4 px step before idle.
			case 4:
				this.speed = this.speed >> 1;
				this.bounceTimer = 0;
				this.moveStep(this.speed >> this.speedShift);
				this.placeBody(12);
				this.frameIndex = this.runCycle[this.cycleIndex];
				if(++this.cycleIndex >= this.runCycle.length) {
					this.cycleIndex = 0;
				}

				if(++this.stopStep >= this.loopOrder.length) {
					this.stopStep = 0;
					this.moveStep(4);
					this.placeBody(12);
					CatSprite.pendingMode = 0;
					this.frameIndex = 0;
				}

				this.clampToTile();
				break;
			case 5:
				// Turn-around: the ball passes over the cat from the old side to the new one
				// across 7 frames. The heights run 12, 50, 70, 72, 50, 12, 0, and the cat itself
				// steps 4 px and then 8 px in the new direction on the last two frames.
				this.placeBody(0);
				switch(this.frameIndex) {
					case 0:
						if(this.facingLeftFlag) {
							CatSprite.targetX = CatSprite.originX + 17;
						} else {
							CatSprite.targetX = CatSprite.originX - 17;
						}
						CatSprite.targetY = CatSprite.originY;
						CatSprite.targetZ = 12;
						break;
					case 1:
						if(this.facingLeftFlag) {
							CatSprite.targetX = CatSprite.originX + 8;
						} else {
							CatSprite.targetX = CatSprite.originX - 8;
						}
						CatSprite.targetY = CatSprite.originY;
						CatSprite.targetZ = 50;
						break;
					case 2:
						if(this.facingLeftFlag) {
							CatSprite.targetX = CatSprite.originX;
						} else {
							CatSprite.targetX = CatSprite.originX;
						}
						CatSprite.targetY = CatSprite.originY;
						CatSprite.targetZ = 70;
						break;
					case 3:
						if(this.facingLeftFlag) {
							CatSprite.targetX = CatSprite.originX - 6;
						} else {
							CatSprite.targetX = CatSprite.originX + 6;
						}
						CatSprite.targetY = CatSprite.originY;
						CatSprite.targetZ = 72;
						break;
					case 4:
						if(this.facingLeftFlag) {
							CatSprite.targetX = CatSprite.originX - 17;
						} else {
							CatSprite.targetX = CatSprite.originX + 17;
						}
						CatSprite.targetY = CatSprite.originY;
						CatSprite.targetZ = 50;
						break;
					case 5:
						if(this.facingLeftFlag) {
							CatSprite.originX -= 4;
							CatSprite.targetX = CatSprite.originX - 24;
						} else {
							CatSprite.originX += 4;
							CatSprite.targetX = CatSprite.originX + 24;
						}
						CatSprite.targetY = CatSprite.originY;
						CatSprite.targetZ = 12;
						break;
					case 6:
						if(this.facingLeftFlag) {
							CatSprite.originX -= 8;
							CatSprite.targetX = CatSprite.originX - 30;
						} else {
							CatSprite.originX += 8;
							CatSprite.targetX = CatSprite.originX + 30;
						}
						CatSprite.targetY = CatSprite.originY;
						CatSprite.targetZ = 0;
						break;
					default:
						break;
				}

				// The three top frames hold for 100 ms, the others for 75 ms.
				if(this.frameIndex >= 2 && this.frameIndex <= 4) {
					this.waitMs = 100;
				} else {
					this.waitMs = 75;
				}

				if(this.facingLeftFlag) {
					this.facing = 6;
				} else {
					this.facing = 2;
				}

				if(System.currentTimeMillis() - this.lastMoveTime >= this.waitMs) {
					this.lastMoveTime = System.currentTimeMillis();
					// After frame 6 the cat is back to running in the new direction with the ball
					// 36 px ahead.
					if(++this.frameIndex > 6) {
						CatSprite.pendingMode = 3;
						this.frameIndex = 10;
						if(this.facingLeftFlag) {
							this.targetFacing = 6;
							this.facing = 6;
						} else {
							this.targetFacing = 2;
							this.facing = 2;
						}

						this.placeBody(36);
					}
				}

				this.clampToTile();
				break;
			// Fall-through sequence for frames 2 to 13, with per-frame delays and sprite heights.
			// From frame 7 on, the cat also sinks 3 px per frame. At the end the cat is reset to
			// idle facing down and the up key is cleared.
			case 6:
				// The fall takes 790 ms in total: eight frames of 60 ms, then 80, 90, 70 and 70.
				// The cat sinks 3 px on each of frames 7 to 13, 21 px in all.
				if(this.fallFrame < 10) {
					this.fallDelay = 60;
				} else if(this.fallFrame == 10) {
					this.fallDelay = 80;
				} else if(this.fallFrame == 11) {
					this.fallDelay = 90;
				} else {
					this.fallDelay = 70;
				}

				if(System.currentTimeMillis() - this.lastMoveTime >= this.fallDelay) {
					this.lastMoveTime = System.currentTimeMillis();
					if(this.fallFrame > 6) {
						CatSprite.originY += 3;
					}

					this.placeBody(0);
					if(this.fallFrame == 4) {
						this.fallHeight = 5;
					} else if(this.fallFrame == 5) {
						this.fallHeight = 8;
					} else if(this.fallFrame == 6) {
						this.fallHeight = 16;
					} else if(this.fallFrame == 7) {
						this.fallHeight = 24;
					} else if(this.fallFrame == 8) {
						this.fallHeight = 18;
					} else if(this.fallFrame == 9) {
						this.fallHeight = 12;
					} else if(this.fallFrame == 10) {
						this.fallHeight = 7;
					} else {
						this.fallHeight = 0;
					}

					if(++this.fallFrame > 13) {
						CatSprite.pendingMode = 0;
						this.frameIndex = 0;
						GameEngine.upPressed = false;
						this.fallFrame = 2;
						this.fallHeight = 0;
						this.targetFacing = 4;
						this.facing = 4;
						this.placeBody(12);
					}
				}
				break;
			case 7:
				// Step-over trick: eight frames of 50 ms, each moving the cat at its current speed
				// with the ball 1 px ahead. The run then resumes with the ball 24 px ahead.
				this.frameIndex = this.stepOverFrame;
				this.waitMs = 50;
				if(System.currentTimeMillis() - this.lastMoveTime >= this.waitMs) {
					this.moveStep(this.speed >> this.speedShift);
					this.placeBody(1);
					this.lastMoveTime = System.currentTimeMillis();
					if(++this.stepOverFrame > 7) {
						CatSprite.pendingMode = 3;
						this.frameIndex = 10;
						this.placeBody(24);
					}
				}
				this.clampToTile();
				break;
			case 8:
				// Sidestep trick, like mode 7 with 60 ms frames.
				this.frameIndex = this.sidestepFrame;
				this.waitMs = 60;
				if(System.currentTimeMillis() - this.lastMoveTime >= this.waitMs) {
					this.moveStep(this.speed >> this.speedShift);
					this.placeBody(1);
					this.lastMoveTime = System.currentTimeMillis();
					if(++this.sidestepFrame > 7) {
						CatSprite.pendingMode = 3;
						this.frameIndex = 10;
						this.placeBody(24);
					}
				}
				this.clampToTile();
				break;
			// Ball arc from arcOffsets, one entry per tick. The cat moves at a quarter of its
			// speed on entries 2 and 3, full speed on entries 4 to 9, and half speed otherwise.
			// Example: entry 5 facing 2 puts the ball 19 px behind at height 29. After 12 entries
			// the run resumes with a bounce.
			case 9:
				CatSprite.movable = true;
				if(this.arcIndex >= 2 && this.arcIndex <= 9) {
					if(this.arcIndex < 4) {
						this.moveStep(this.speed >> 2 >> this.speedShift);
					} else {
						this.moveStep(this.speed >> this.speedShift);
					}
				} else {
					this.moveStep(this.speed >> 1 >> this.speedShift);
				}
				this.frameIndex = this.runCycle[this.cycleIndex];
				if(++this.cycleIndex >= this.runCycle.length) {
					this.cycleIndex = 0;
				}
				int arcAdjustX = -4;
				this.placeBody(0);
				if(this.facing == 6) {
					CatSprite.targetX = CatSprite.originX - (this.arcOffsets[this.arcIndex][0] + arcAdjustX);
				} else {
					CatSprite.targetX = CatSprite.originX + (this.arcOffsets[this.arcIndex][0] + arcAdjustX);
				}
				CatSprite.targetY = CatSprite.originY;
				CatSprite.targetZ = Math.abs(this.arcOffsets[this.arcIndex][1]);
				if(++this.arcIndex >= this.arcOffsets.length) {
					CatSprite.pendingMode = 3;
					this.bounceTimer = 12;
					this.velZ = 2 << this.fixedShift;
					this.placeBody(12);
					CatSprite.runTicks = 0;
				}
				this.clampToTile();
				break;
			// Sliding stop: speed halves every tick, while the frame advances every 75 ms or more.
			// The slide ends after 10 frame steps, or at the first step with a key held, with a
			// final 4 px move.
			case 10:
				this.speed = this.speed >> 1;
				this.bounceTimer = 0;
				this.moveStep(this.speed >> this.speedShift);
				this.placeBody(12);
				this.frameIndex = this.runCycle[this.cycleIndex];
				if(++this.cycleIndex >= this.runCycle.length) {
					this.cycleIndex = 0;
				}

				if(System.currentTimeMillis() - this.lastHitTime > tailDelay) {
					this.lastHitTime = System.currentTimeMillis();
					if(++this.tailIndex >= this.frameTable.length || CatSprite.pressedVertical || CatSprite.pressedHorizontal) {
						this.tailIndex = 0;
						this.moveStep(4);
						this.placeBody(12);
						CatSprite.pendingMode = 0;
						this.frameIndex = 0;
					}
				}
				this.clampToTile();
				break;
			// Runs only on ticks when GameEngine.turnReady is set. While turning is set, the cat
			// moves at seven eighths of its speed.
			case 11:
				this.waitMs = 0;
				if(GameEngine.turnReady) {
					this.lastMoveTime = System.currentTimeMillis();
					if(CatSprite.turning) {
						this.moveStep(this.speed - (this.speed >> 3) >> this.speedShift);
					} else {
						this.moveStep(this.speed >> this.speedShift);
					}
					this.frameIndex = this.walkCycle[this.cycleIndex];
					if(++this.cycleIndex >= this.walkCycle.length) {
						this.cycleIndex = 0;
					}
					CatSprite.turning = false;
					// Walk frames 0, 9, 10 and 11 are drawn with the turning sprite as frames 3,
					// 0, 1 and 2. Frame 9 also starts the track sequence.
					switch(this.frameIndex) {
						case 0:
							this.frameIndex = 3;
							CatSprite.turning = true;
							break;
						case 9:
							this.frameIndex = 0;
							CatSprite.turning = true;
							if(!CatSprite.trackActive) {
								CatSprite.trackActive = true;
								this.seqIndex = 0;
							}
							break;
						case 10:
							this.frameIndex = 1;
							CatSprite.turning = true;
							break;
						case 11:
							this.frameIndex = 2;
							CatSprite.turning = true;
							break;
						default:
							break;
					}
					// Releasing or changing the key at entry 14 or 26 jumps to entry 38, skipping
					// the remaining loops straight to the exit run.
					if((this.facing != this.targetFacing || !CatSprite.pressedHorizontal && !CatSprite.pressedVertical)
						&& (this.seqIndex == 14 || this.seqIndex == 26)) {
						this.seqIndex = 38;
						this.cycleIndex = 2;
					}
					if(CatSprite.trackActive) {
						this.placeBody(0);
						// Facing 6 adds the table x and facing 2 subtracts it. Any other facing
						// leaves targetX as it was.
						if(this.facing == 6) {
							CatSprite.targetX = CatSprite.originX + this.trackTable[this.seqIndex][0];
						} else if(this.facing == 2) {
							CatSprite.targetX = CatSprite.originX - this.trackTable[this.seqIndex][0];
						}
						CatSprite.targetY = CatSprite.originY;
						CatSprite.targetZ = this.trackTable[this.seqIndex][1];
						if(++this.seqIndex >= this.trackTable.length) {
							CatSprite.pendingMode = 3;
							CatSprite.turning = false;
							CatSprite.trackActive = false;
							this.bounceTimer = 12;
							this.velZ = 2 << this.fixedShift;
							this.placeBody(24);
							CatSprite.runTicks = 0;
						}
					}
				}
				this.clampToTile();
				break;
			default:
				break;
		}

		// A running cat more than 80 px from the ball on either axis loses it, and the ball goes
		// free.
		if(CatSprite.movable && CatSprite.mode == 3 && (Math.abs(CatSprite.originX - CatSprite.targetX) > 80 || Math.abs(CatSprite.originY - CatSprite.targetY) > 80)) {
			CatSprite.movable = false;
		}
		// Leaving x 24..2024 restores this tick's starting x. Leaving y 0..4072 restores the
		// starting y and frees the ball.
		if(CatSprite.originX < 24 || CatSprite.originX > 2024){
			CatSprite.originX = CatSprite.resetX;
			this.placeBody(8);
		}
		if(CatSprite.originY < 0 || CatSprite.originY > 4072){
			CatSprite.originY = CatSprite.resetY;
			CatSprite.movable = false;
		}
		// Near the horizon line (horizonY shifted down by horizonShift) the cat throws two
		// particles each tick.
		if(Math.abs(CatSprite.originY - (GameEngine.horizonY >> GameEngine.horizonShift)) < 48) {
			GameEngine.spriteCanvas.effects.spawn(GameEngine.fxTear, CatSprite.originX + (8 - GameEngine.random(16)), CatSprite.originY - 8 + (8 - GameEngine.random(16)), GameEngine.random(5) << 15, -GameEngine.random(5) << 15, 10, 2);
			GameEngine.spriteCanvas.effects.spawn(GameEngine.fxDrop, CatSprite.originX + (8 - GameEngine.random(16)), CatSprite.originY - 8 + (8 - GameEngine.random(16)), GameEngine.random(5) << 15, -GameEngine.random(5) << 15, 10, 2);
		}
		// Pushes the cat 12 px out of GameEngine.target's 28x32 box, in the direction the target faces.
		if(Math.abs(CatSprite.originX - GameEngine.target.x) < 28 && Math.abs(CatSprite.originY - GameEngine.target.y) < 32) {
			if(GameEngine.target.facing > 0) {
				CatSprite.originX += 12;
			} else {
				CatSprite.originX -= 12;
			}
		}
		// Run frames 5 and 11 fall twice per 12-frame cycle and raise footstep dust.
		if(this.speed != 0 && (this.frameIndex == 5 || this.frameIndex == 11)) {
			GameEngine.emitDust(CatSprite.originX, CatSprite.originY, 3);
		}
		if(CatSprite.movable) {
			if(this.speed > 0 && ++this.animTick > 3) {
				this.animTick = 0;
			}

			// The push decays only while the ball is within 3 px of the ground. It loses an eighth
			// per tick from 8 up, and halves below 8. Example: 12 goes 11, 10, 9, 8, 7, 3, 1, 0.
			if(this.bounceTimer > 0) {
				if(CatSprite.targetZ <= 3) {
					if(this.bounceTimer >> 3 == 0) {
						this.bounceTimer = this.bounceTimer >> 1;
					} else {
						this.bounceTimer -= this.bounceTimer >> 3;
					}
					if(this.bounceTimer < 0) {
						this.bounceTimer = 0;
					}
				}
				this.offsetPosition(this.bounceTimer);
			}
			// Modes 5, 9 and 11 set targetX/targetY/targetZ from tables, and physics would
			// overwrite them.
			if(CatSprite.mode != 9 && CatSprite.mode != 5 && CatSprite.mode != 11) {
				this.applyPhysics();
			}
		} else if(CatSprite.mode != 6) {
			this.applyPhysics();
		}
	}

	/**
	 * Undoes this tick's move if the path from the start point is blocked. Otherwise it probes
	 * ahead by twice the move. Example: a 6 px step right probes 18 px from the start. An ahead
	 * block while facing up with the gate unlocked starts the fall sequence and keeps the move.
	 * Any other block undoes it. Each undo returns the cat to idle and puts a 10-tick cooldown on
	 * this facing.
	 */
	private void clampToTile() {
		this.dirDx = CatSprite.originX - CatSprite.resetX;
		this.dirDy = CatSprite.originY - CatSprite.resetY;
		this.dirDx <<= 1;
		this.dirDy <<= 1;
		if(GameEngine.isBlocked(CatSprite.resetX, CatSprite.resetY, CatSprite.originX, CatSprite.originY)) {
			this.speed = 0;
			this.frameIndex = 0;
			CatSprite.originX = CatSprite.resetX;
			CatSprite.originY = CatSprite.resetY;
			this.placeBody(5);
			this.bounceTimer = 0;
			CatSprite.turning = false;
			CatSprite.pendingMode = 0;
			this.speed = 0;
			this.frameIndex = 0;
			this.cooldowns[this.facing] = cooldownLength;
		} else if(GameEngine.isBlocked(CatSprite.resetX, CatSprite.resetY, CatSprite.originX + this.dirDx, CatSprite.originY + this.dirDy)) {
			if(this.facing == 0 && !GameEngine.gateLocked) {
				CatSprite.pendingMode = 6;
				this.fallFrame = 2;
			} else {
				this.speed = 0;
				this.frameIndex = 0;
				CatSprite.originX = CatSprite.resetX;
				CatSprite.originY = CatSprite.resetY;
				CatSprite.turning = false;
				CatSprite.pendingMode = 0;
				this.speed = 0;
				this.frameIndex = 0;
				this.cooldowns[this.facing] = cooldownLength;
			}
			this.placeBody(9);
			this.bounceTimer = 0;
		}
	}

	/**
	 * Moves the cat distance px along the facing. Diagonal facings move full distance in x but
	 * half in y. Example: 7 px facing 3 gives +7 x and +3 y.
	 */
	private boolean moveStep(int distance) {
		this.stepFromX = CatSprite.originX;
		this.stepFromY = CatSprite.originY;
		if(this.facing == 1 || this.facing == 3 || this.facing == 5 || this.facing == 7) {
			CatSprite.originX += distance * CatSprite.directions[this.facing][0];
			CatSprite.originY += (distance >> 1) * CatSprite.directions[this.facing][1];
		} else {
			CatSprite.originX += distance * CatSprite.directions[this.facing][0];
			if(this.facing == 0 || this.facing == 4) {
				CatSprite.originY += (distance >> 0) * CatSprite.directions[this.facing][1];
			} else {
				CatSprite.originY += distance * CatSprite.directions[this.facing][1];
			}
		}
		return true;
	}

	/**
	 * Pushes the ball's fixed-point position distance px along the facing, halving y on diagonals
	 * as moveStep does.
	 */
	private void offsetPosition(int distance) {
		if(this.facing == 1 || this.facing == 3 || this.facing == 5 || this.facing == 7) {
			this.posXFixed += ((distance << 0) * CatSprite.directions[this.facing][0]) << this.fixedShift;
			this.posYFixed += ((distance >> 1) * CatSprite.directions[this.facing][1]) << this.fixedShift;
		} else {
			this.posXFixed += ((distance << 0) * CatSprite.directions[this.facing][0]) << this.fixedShift;
			if(this.facing == 0 || this.facing == 4) {
				this.posYFixed += ((distance >> 0) * CatSprite.directions[this.facing][1]) << this.fixedShift;
			} else {
				this.posYFixed += ((distance << 0) * CatSprite.directions[this.facing][1]) << this.fixedShift;
			}
		}
	}

	/**
	 * Places the ball distance px ahead of the cat along the facing, with the same diagonal
	 * halving. Each component is (origin + offset) << 8.
	 */
	private void placeBody(int distance) {
		if(this.facing == 1 || this.facing == 3 || this.facing == 5 || this.facing == 7) {
			this.posXFixed = CatSprite.originX + ((distance << 0) * CatSprite.directions[this.facing][0]) << this.fixedShift;
			this.posYFixed = CatSprite.originY + ((distance >> 1) * CatSprite.directions[this.facing][1]) << this.fixedShift;
		} else {
			this.posXFixed = CatSprite.originX + ((distance << 0) * CatSprite.directions[this.facing][0]) << this.fixedShift;
			if(this.facing == 0 || this.facing == 4) {
				this.posYFixed = CatSprite.originY + ((distance >> 0) * CatSprite.directions[this.facing][1]) << this.fixedShift;
			} else {
				this.posYFixed = CatSprite.originY + ((distance << 0) * CatSprite.directions[this.facing][1]) << this.fixedShift;
			}
		}
	}

	/**
	 * Advances the ball one step. A free ball moves by velX doubled and velY, has friction of 48
	 * per tick on each axis while within 2 px of the ground, and is caught when close. A ball far
	 * away for more than 40 ticks in state 0, or under autoPlay, is dropped back in front through
	 * startRun(1). Height rises by velZ, gravity applies above ground, and a landing bounces back
	 * at half speed.
	 */
	public void applyPhysics() {
		if(!CatSprite.movable && (Math.abs(CatSprite.targetX - CatSprite.originX) > 120 || Math.abs(CatSprite.targetY - CatSprite.originY) > 160)) {
			this.stuckCount++;
		} else {
			this.stuckCount = 0;
		}
		if(!CatSprite.movable) {
			if(GameEngine.autoPlay || this.stuckCount > 40 && this.state == 0) {
				this.startRun(1);
			}
			this.posXFixed += this.velX << 1;
			this.posYFixed += this.velY;
			if(CatSprite.targetZ <= 2) {
				if(this.velX > 0) {
					this.velX -= 48;
					if(this.velX < 0) {
						this.velX = 0;
					}
				} else if(this.velX < 0) {
					this.velX += 48;
					if(this.velX > 0) {
						this.velX = 0;
					}
				}
				if(this.velY > 0) {
					this.velY -= 48;
					if(this.velY < 0) {
						this.velY = 0;
					}
				} else if(this.velY < 0) {
					this.velY += 48;
					if(this.velY > 0) {
						this.velY = 0;
					}
				}
			}
		}
		// Example: velZ -850 at ground gives dust of strength 4 and a bounce up at 425. A ball
		// resting at exactly 0 with velZ 0 stays still.
		this.posZFixed += this.velZ;
		if(this.posZFixed > 0) {
			this.velZ -= gravity;
		} else if(this.posZFixed < 0) {
			if(this.velZ < -(2 << this.fixedShift)) {
				GameEngine.emitDust(this.posXFixed >> this.fixedShift, this.posYFixed >> this.fixedShift, Math.abs(this.velZ >> this.fixedShift));
			}
			this.posZFixed = 0;
			this.velZ = -(this.velZ >> 1);
		}
		CatSprite.lastX = CatSprite.targetX;
		CatSprite.lastY = CatSprite.targetY;
		CatSprite.targetX = this.posXFixed >> this.fixedShift;
		CatSprite.targetY = this.posYFixed >> this.fixedShift;
		CatSprite.targetZ = this.posZFixed >> this.fixedShift;
		// A held ball that would enter an obstacle is put back on its last position. Its speed is
		// left as it was.
		if(CatSprite.movable) {
			if(GameEngine.isBlocked(CatSprite.lastX, CatSprite.lastY, CatSprite.targetX, CatSprite.targetY)) {
				CatSprite.targetX = CatSprite.lastX;
				this.posXFixed = CatSprite.targetX << this.fixedShift;
				CatSprite.targetY = CatSprite.lastY;
				this.posYFixed = CatSprite.targetY << this.fixedShift;
			}
		} else {
			if((CatSprite.targetX != CatSprite.lastX || CatSprite.targetY != CatSprite.lastY) && ++this.animTick > 3) {
				this.animTick = 0;
			}

			if(this.flipCount > 0) {
				this.flipCount--;
			}
			this.dxAbs = Math.abs(CatSprite.targetX - CatSprite.originX);
			this.dyAbs = Math.abs(CatSprite.targetY - CatSprite.originY);
			// Catch needs the ball within catchRange, on the ground, and the cat not mid-turn.
			// startRun still refuses while flipCount is above 0.
			if(this.dxAbs <= catchRangeX && this.dyAbs <= catchRangeY && this.posZFixed == 0 && this.targetFacing == this.facing) {
				this.startRun(0);
			}
			this.onSlotHit(CatSprite.lastX, CatSprite.lastY, CatSprite.targetX, CatSprite.targetY);
			if(GameEngine.isBlocked(CatSprite.lastX, CatSprite.lastY, CatSprite.targetX, CatSprite.targetY)) {
				//根据碰到的障碍边判断反弹方向
				this.hitSide = 0;
				// The face is chosen from the contact point against the obstacle centre. 0 means
				// the x values are within 8 px, and 1 means the y values are. Otherwise the
				// quadrant decides: 2 for upper-left and lower-right, 3 for the other two.
				int sideTolerance = 8;
				if(Math.abs(GameEngine.obstacleX - GameEngine.obstacleCenterX) < sideTolerance) {
					this.hitSide = 0;
				} else if(Math.abs(GameEngine.obstacleY - GameEngine.obstacleCenterY) < sideTolerance) {
					this.hitSide = 1;
				} else if(GameEngine.obstacleY < GameEngine.obstacleCenterY) {
					if(GameEngine.obstacleX < GameEngine.obstacleCenterX) {
						this.hitSide = 2;
					} else {
						this.hitSide = 3;
					}
				} else if(GameEngine.obstacleY > GameEngine.obstacleCenterY) {
					if(GameEngine.obstacleX < GameEngine.obstacleCenterX) {
						this.hitSide = 3;
					} else {
						this.hitSide = 2;
					}
				}
				// Straight vertical motion: face 1 reverses y, and faces 2 and 3 turn the y speed
				// into x speed. Example: falling with face 2 moves right at the old vertical
				// speed.
				if(CatSprite.lastX == CatSprite.targetX) {
					switch(this.hitSide) {
						case 1:
							this.velY = -this.velY;
							break;
						case 2:
							this.velY = Math.abs(this.velY);
							if(CatSprite.lastY < CatSprite.targetY) {
								this.velX = this.velY;
							} else {
								this.velX = -this.velY;
							}
							this.velY = 0;
							break;
						case 3:
							this.velY = Math.abs(this.velY);
							if(CatSprite.lastY < CatSprite.targetY) {
								this.velX = -this.velY;
							} else {
								this.velX = this.velY;
							}
							this.velY = 0;
							break;
						default:
							break;
					}
				} else if(CatSprite.lastY == CatSprite.targetY) {
					switch(this.hitSide) {
						case 0:
							this.velX = -this.velX;
							break;
						case 2:
							this.velX = Math.abs(this.velX);
							if(CatSprite.lastX < CatSprite.targetX) {
								this.velY = this.velX;
							} else {
								this.velY = -this.velX;
							}
							this.velX = 0;
							break;
						case 3:
							this.velX = Math.abs(this.velX);
							if(CatSprite.lastX < CatSprite.targetX) {
								this.velY = -this.velX;
							} else {
								this.velY = this.velX;
							}
							this.velX = 0;
							break;
						default:
							break;
					}
				} else if(CatSprite.lastX < CatSprite.targetX) {
					if(CatSprite.lastY < CatSprite.targetY) {
						switch(this.hitSide) {
							case 0:
								this.velX = -this.velX;
								break;
							case 1:
								this.velY = -this.velY;
								break;
							case 3:
								this.velX = -this.velX;
								this.velY = -this.velY;
								break;
							default:
								break;
						}
					} else if(CatSprite.lastY > CatSprite.targetY) {
						switch(this.hitSide) {
							case 0:
								this.velX = -this.velX;
								break;
							case 1:
								this.velY = -this.velY;
								break;
							case 2:
								this.velX = -this.velX;
								this.velY = -this.velY;
								break;
							default:
								break;
						}
					}
				} else if(CatSprite.lastX > CatSprite.targetX) {
					if(CatSprite.lastY < CatSprite.targetY) {
						switch(this.hitSide) {
							case 0:
								this.velX = -this.velX;
								break;
							case 1:
								this.velY = -this.velY;
								break;
							case 2:
								this.velX = -this.velX;
								this.velY = -this.velY;
								break;
							default:
								break;
						}
					} else if(CatSprite.lastY > CatSprite.targetY) {
						switch(this.hitSide) {
							case 0:
								this.velX = -this.velX;
								break;
							case 1:
								this.velY = -this.velY;
								break;
							case 3:
								this.velX = -this.velX;
								this.velY = -this.velY;
								break;
							default:
								break;
						}
					}
				}
				// The ball goes back to its last position in every bounce case, so it never rests
				// inside the obstacle.
				CatSprite.targetX = CatSprite.lastX;
				this.posXFixed = CatSprite.targetX << this.fixedShift;
				CatSprite.targetY = CatSprite.lastY;
				this.posYFixed = CatSprite.targetY << this.fixedShift;
			}
		}
	}

	/**
	 * Queues the cat's shadow and sprite for the current mode, then the trail, ball shadow and
	 * ball raised by targetZ. Mode 2 draws the hero instead and omits the ball.
	 */
	public void paintCat(Graphics g, SpriteCanvas gfx) {
		gfx.addObjectSimple(GameEngine.playerShadowId, 0, 0, CatSprite.originX, CatSprite.originY - 1,
			gfx.objectSprites[GameEngine.playerShadowId].getWidth() >> 1,
			gfx.objectSprites[GameEngine.playerShadowId].getHeight() >> 1);
		switch(CatSprite.mode) {
			case 2:
				GameEngine.hero.draw(g, gfx, CatSprite.originX, CatSprite.originY, GameEngine.hero.frame);
				break;
			case 3:
			case 4:
			case 9:
			case 11:
				// Painting rewrites facing: diagonals fold to the axis facing before them in these
				// modes. The later tests for facing 1 and 3 therefore only see facing 2 here.
				switch(this.facing) {
					case 1:
						this.facing = 0;
						break;
					case 3:
						this.facing = 2;
						break;
					case 5:
						this.facing = 4;
						break;
					case 7:
						this.facing = 6;
						break;
					default:
						break;
				}

				if(CatSprite.turning) {
					if(this.facing == 2) {
						gfx.addObjectWithTransform(GameEngine.marseilleId, this.frameIndex, 0, CatSprite.originX, CatSprite.originY, 2);
					} else {
						gfx.addObjectWithAnchor(GameEngine.marseilleId, this.frameIndex, 0, CatSprite.originX, CatSprite.originY);
					}
				} else if(this.facing == 1) {
					gfx.addObjectWithTransform(CatSprite.directions[7][2], this.frameIndex, 0, CatSprite.originX, CatSprite.originY, 2);
				} else if(this.facing == 2) {
					gfx.addObjectWithTransform(CatSprite.directions[6][2], this.frameIndex, 0, CatSprite.originX, CatSprite.originY, 2);
				} else if(this.facing == 3) {
					gfx.addObjectWithTransform(CatSprite.directions[5][2], this.frameIndex, 0, CatSprite.originX, CatSprite.originY, 2);
				} else {
					gfx.addObjectWithAnchor(CatSprite.directions[this.facing][2], this.frameIndex, 0, CatSprite.originX, CatSprite.originY);
				}
				break;
			case 5:
				if(this.facingLeftFlag) {
					gfx.addObjectWithTransform(GameEngine.flickLeftRightId, this.frameIndex, 0, CatSprite.originX, CatSprite.originY, 2);
				} else {
					gfx.addObjectWithTransform(GameEngine.flickLeftRightId, this.frameIndex, 0, CatSprite.originX, CatSprite.originY, 0);
				}
				break;
			case 6:
				gfx.addObjectWithZOffset(GameEngine.wallJumpId, this.fallFrame, 0, CatSprite.originX, CatSprite.originY,
					gfx.objectSprites[GameEngine.wallJumpId].getWidth() >> 1,
					gfx.objectSprites[GameEngine.wallJumpId].getHeight(), this.fallHeight);
				break;
			case 7:
				if(this.facing == 0) {
					gfx.addObjectWithAnchor(GameEngine.stepOverUpId, this.frameIndex, 0, CatSprite.originX, CatSprite.originY);
				} else {
					gfx.addObjectWithAnchor(GameEngine.stepOverDownId, this.frameIndex, 0, CatSprite.originX, CatSprite.originY);
				}
				break;
			case 8:
				if(this.facing == 2) {
					gfx.addObjectWithTransform(GameEngine.sidestepId, this.frameIndex, 0, CatSprite.originX, CatSprite.originY, 0);
				} else {
					gfx.addObjectWithTransform(GameEngine.sidestepId, this.frameIndex, 0, CatSprite.originX, CatSprite.originY, 2);
				}
				break;
			case 10:
				if(this.facing == 6) {
					// The slide sprite is drawn at the ball's position rather than the cat's.
					gfx.addObjectWithTransform(GameEngine.wallSlideKickId, this.frameTable[this.tailIndex], 0, CatSprite.targetX, CatSprite.targetY, 2);
				} else {
					gfx.addObjectWithAnchor(GameEngine.wallSlideKickId, this.frameTable[this.tailIndex], 0, CatSprite.targetX, CatSprite.targetY);
				}
				break;
			default:
				// Standing modes: charging holds idleFrame, celebrating steps blinkFrames once per
				// paint, and otherwise the standing sprite shows frameIndex.
				if(CatSprite.charging) {
					gfx.addObjectWithAnchor(CatSprite.directions[this.facing][3], this.idleFrame, 0, CatSprite.originX, CatSprite.originY);
					this.blinkIndex = 0;
				} else if(CatSprite.celebrating) {
					gfx.addObjectWithAnchor(CatSprite.directions[this.facing][3], this.blinkFrames[this.blinkIndex], 0, CatSprite.originX, CatSprite.originY);
					if(++this.blinkIndex >= this.blinkFrames.length) {
						this.blinkIndex = 0;
						CatSprite.celebrating = false;
					}
				} else {
					gfx.addObjectWithAnchor(CatSprite.directions[this.facing][3], this.frameIndex, 0, CatSprite.originX, CatSprite.originY);
				}
				break;
		}
		if(CatSprite.mode != 2) {
			this.drawTrail(gfx, CatSprite.targetX, CatSprite.targetY, CatSprite.targetZ);
			gfx.addObjectSimple(GameEngine.ballShadowId, 0, 0, CatSprite.targetX, CatSprite.targetY - 1,
				gfx.objectSprites[GameEngine.ballShadowId].getWidth() >> 1,
				gfx.objectSprites[GameEngine.ballShadowId].getHeight());
			gfx.addObjectWithZOffset(GameEngine.ballId, this.animTick, 0, CatSprite.targetX, CatSprite.targetY,
				gfx.objectSprites[GameEngine.ballId].getWidth() >> 1,
				gfx.objectSprites[GameEngine.ballId].getHeight(), CatSprite.targetZ);
		}
	}

	int[][] heightTable = {
		{16, 4}, {32, 7}, {44, 11}, {56, 10}, {64, 5}, {72, 2}, {78, 1},
		{84, 3}, {87, 6}, {90, 4}, {93, 3}, {95, 2}
	};

	/**
	 * Each unit pays for one drawTrail call.
	 */
	public void addBonus(int amount) {
		this.trailBudget += amount;
	}

	/**
	 * Number of remaining drawTrail calls that leave a trail. At 0 or below the trail is cleared.
	 */
	public int trailBudget;
	int sparkTimer;
	int sparkTimer2;
	private final int trailLength = 5;
	private final int trailSpacing = 32;
	/**
	 * Last five ball positions {x, y, height}. An x of -100 marks an empty entry.
	 */
	private int[][] trailRing = new int[5][3];
	private int ringHead = 0;
	private int trailIdx;
	private int ringPrev;
	private int ringCount;
	private int ringRemain;
	/**
	 * Records the ball position in the ring and spawns effects from earlier entries, spending one
	 * budget point per call. The walk starts one slot behind the head and visits min(budget, 5)
	 * entries, so the entry just written is reached only when all 5 are visited. Example: after
	 * addBonus(16) the first call leaves 15 and visits 5 entries.
	 */
	public void drawTrail(SpriteCanvas gfx, int x, int y, int z) {
		if(this.trailBudget <= 0) {
			this.trailIdx = 0;
			while(this.trailIdx < this.trailRing.length) {
				this.trailRing[this.trailIdx][0] = -100;
				this.trailIdx++;
			}
			return;
		}
		this.trailBudget--;
		this.trailRing[this.ringHead][0] = x;
		this.trailRing[this.ringHead][1] = y;
		this.trailRing[this.ringHead][2] = z;
		this.ringPrev = this.ringHead - 1;
		this.trailIdx = 0;
		if(this.trailBudget >= this.trailRing.length) {
			this.ringCount = this.trailRing.length;
		} else {
			this.ringCount = this.trailBudget;
		}
		this.ringRemain = 7;
		this.trailIdx = 0;
		while(this.trailIdx < this.ringCount) {
			if(this.ringPrev < 0) {
				this.ringPrev = this.trailRing.length - 1;
			}
			if(this.trailRing[this.ringPrev][0] != -100) {
				// The effect timers count visited entries, not calls. A dash spawns every 17
				// visits, and star plus smoke every 2 visits, or every 5 in mode 2.
				if(--this.sparkTimer < 0) {
					this.sparkTimer = 16;
					if(CatSprite.mode != 2) {
						GameEngine.spriteCanvas.effects.spawn(GameEngine.fxDash, this.trailRing[this.ringPrev][0], this.trailRing[this.ringPrev][1] - this.trailRing[this.ringPrev][2], 0, 0, 8, 2);
					}
				}
				if(--this.sparkTimer2 < 0) {
					if(CatSprite.mode == 2) {
						this.sparkTimer2 = 4;
					} else {
						this.sparkTimer2 = 1;
					}
					GameEngine.spriteCanvas.effects.spawn(GameEngine.starEffectId, this.trailRing[this.ringPrev][0], this.trailRing[this.ringPrev][1] - this.trailRing[this.ringPrev][2] - 3, (4 - GameEngine.random(8)) << 15, (4 - GameEngine.random(8)) << 15, 10, 2);
					GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSmoke, this.trailRing[this.ringPrev][0], this.trailRing[this.ringPrev][1] - this.trailRing[this.ringPrev][2] - 3, (4 - GameEngine.random(8)) << 15, (4 - GameEngine.random(8)) << 15, 10, 2);
				}
			}
			this.ringRemain--;
			this.ringPrev--;
			if(this.ringRemain < 0) {
				break;
			}
			this.trailIdx++;
		}
		if(++this.ringHead >= this.trailRing.length) {
			this.ringHead = 0;
		}
	}
	private int[] palette = new int[]{16153874, 13731343, 11825158, 12456200, 8354871};

	private final int animTimeout = 5000;
	private final int animDelay = 150;
	private int frameSeqIndex;
	private int curFrame;
	private int frameFlip;
	private long elapsedMs;
	private long seqStartTime;
	private final int mirrorBit = 256;
	private final int standFrame = 512;
	/**
	 * Maps a value to a frame number using the difficulty's threshold row. In altMode, values at
	 * or above column 3 give 0, otherwise 1. Otherwise, at or above column 0 gives 0, at or above
	 * column 2 gives 5, and the rest give 1. Column 1 is not read.
	 */
	public int pickFrame(int frame) {
		if(Scoring.altMode) {
			if(frame >= Scoring.thresholds[GameSettings.difficulty][3]) {
				return 0;
			}
			return 1;
		}
		if(frame >= Scoring.thresholds[GameSettings.difficulty][0]) {
			return 0;
		} else if(frame >= Scoring.thresholds[GameSettings.difficulty][2]) {
			return 5;
		}
		return 1;
	}

	/** 帧值带 mirrorBit 表示镜像，standFrame 表示画站立图 */
	private int[][] frameSeqs = {{0, 1, 2, 1}, {0, 0, 1, 1},
		{2, 3, 2, 3, 2, 3, 2, standFrame, standFrame, 258, 259, 258, 259, 258, 259, 258, standFrame, standFrame},
		{4, 5, 4, 5, 4, 5, standFrame, standFrame, 260, 261, 260, 261, 260, 261, standFrame, standFrame},
		{0, 1, 0, 1, 0, 0, 1, 1, 1, 1, 1},
		{1, 3, 5, 7, 9, 11, 12, 13, standFrame},
		{0, 1, 2, 3, 0, 3, 2, 1, 0, 0}};

	/**
	 * Steps the sequence every 150 ms. After a 5 s gap it restarts from the first frame. Sequence
	 * 5 holds on its last entry instead of looping. frameSeqIndex is shared between sequences, so a
	 * switch to a shorter seq restarts it from the first frame.
	 */
	public void drawAnimated(SpriteCanvas gfx, int x, int y, int seq) {
		// Advances at most one entry per call, so if calls come slower than 150 ms the sequence
		// slows with them.
		this.elapsedMs = System.currentTimeMillis() - this.seqStartTime;
		if(this.elapsedMs > this.animTimeout) {
			this.frameSeqIndex = 0;
			this.seqStartTime = System.currentTimeMillis();
		} else if(this.elapsedMs > this.animDelay) {
			if(++this.frameSeqIndex >= this.frameSeqs[seq].length) {
				if(seq == 5) {
					this.frameSeqIndex--;
				} else {
					this.frameSeqIndex = 0;
				}
			}
			this.seqStartTime = System.currentTimeMillis();
		}
		// frameSeqIndex is shared, so a switch to a shorter sequence could leave it past the end.
		// This resets it.
		if(this.frameSeqIndex >= this.frameSeqs[seq].length) {
			this.frameSeqIndex = 0;
		}
		this.curFrame = this.frameSeqs[seq][this.frameSeqIndex];
		// Example: 258 has mirrorBit set, so it draws frame 2 with transform 2. standFrame (512)
		// has no mirrorBit and falls through unchanged.
		if((this.curFrame & mirrorBit) > 0) {
			this.curFrame -= mirrorBit;
			this.frameFlip = 2;
		} else {
			this.frameFlip = 0;
		}

		gfx.addObjectSimple(GameEngine.playerShadowId, 0, 0, x, y - 1,
			gfx.objectSprites[GameEngine.playerShadowId].getWidth() >> 1,
			gfx.objectSprites[GameEngine.playerShadowId].getHeight() >> 1);

		if(this.curFrame == standFrame) {
			gfx.addObjectWithAnchor(CatSprite.directions[4][3], 0, 0, x, y);
		} else {
			switch(seq) {
				case 0:
					gfx.addObjectWithTransform(GameEngine.winId, this.curFrame, 0, x, y, this.frameFlip);
					break;
				case 1:
					gfx.addObjectWithTransform(GameEngine.loseId, this.curFrame, 0, x, y, this.frameFlip);
					break;
				case 2:
				case 3:
				case 4:
					gfx.addObjectWithTransform(GameEngine.leadInId, this.curFrame, 0, x, y, this.frameFlip);
					break;
				case 5:
					gfx.addObjectWithTransform(GameEngine.wallJumpId, this.curFrame, 0, x, y, this.frameFlip);
					break;
				case 6:
					gfx.addObjectWithTransform(BeatGameScreen.sharedIndex, this.curFrame, 0, x, y, this.frameFlip);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * True when the point is within 240x320 px of the view centre. This reaches 120 px beyond the
	 * left and right screen edges and 160 px beyond the top and bottom, so objects near the border
	 * are still queued.
	 */
	public boolean isOnScreen(int x, int y) {
		if(Math.abs(x - (GameEngine.spriteCanvas.viewLeft + 120)) < 240 && Math.abs(y - (GameEngine.spriteCanvas.viewTop + 160)) < 320) {
			return true;
		}
		return false;
	}
}
