/*
 * Runs a timed gate-running minigame. handleInput lays out a column of gates and places the player
 * and a ball. reset is called once per frame to advance the timers, steering, ball and gate
 * physics and scoring, and render draws the result and the HUD. Travel runs along y through the
 * gate rows, with facingRight choosing the direction: it flips at the far end, and a later ball
 * contact back before gate 0 opens a bonus throw (phase 4) before travel resumes toward increasing
 * y. The three methods share every field, so handleInput must run before the first reset or
 * render, and the run ends once tickCount reaches goal.
 */
import javax.microedition.lcdui.Graphics;

public class JumpScene implements Screen {


	
	/**
	 * Countdown between spray bursts while braking: a burst fires when it is 0 and reloads it to
	 * 5, so a held brake sprays on every sixth frame.
	 */
	int effectTimer = 0;
	/**
	 * While set, reset only advances the dialog, and render paints the guide instead of the HUD.
	 */
	boolean tutorialOpen;
	// Fixed-point shift for positions and velocities
	private int fixedShift = 8;
	
	final int rowLimit = 5 ;
	final int cellSize = 8 ;
	
	/**
	 * True while vy is pulled toward increasing y. It is cleared when the far end is reached and
	 * set again after the bonus throw.
	 */
	boolean facingRight;
	/**
	 * Counts fast ball contacts down to the next kick sound.
	 */
	int sfxCooldown;
	int drawMode;
	
	/**
	 * Per-frame steering acceleration and gravity in fixed-point units, both chosen by difficulty
	 * in handleInput.
	 */
	int sideAccel;
	int gravity;
	/**
	 * Ticks elapsed, one per 1200 ms of play. The run ends when this reaches goal, which starts at
	 * 20 and grows by 1 for each wide gate pass and by 3 for each target hit.
	 */
	int tickCount;
	long lastTickTime;
	int goal;
	
	/**
	 * Frames left for the score popup; render counts it down and draws frame popupType at popupX,
	 * popupY.
	 */
	int popupTimer;
	int popupType;
	/**
	 * Animation state, one of stateNone to stateSidestep, changed only through setState.
	 */
	int state;
	
	
	final int stateNone = 0 ;
	final int stateStunned = 1;
	final int stateHop = 2 ;
	final int stateThree = 3 ;
	final int stateStepOver = 4 ;
	final int stateSidestep = 5 ;
	
	
	/**
	 * Frames left during which setState refuses states 4 and 5.
	 */
	int stateTimer ;
	final int halfWidth = 1 << 6 >> 1 ;
	final int halfHeight = 1 << 5 >> 1 ;
	final int hitRadius = 10 ;
	final int dashSpeed = 192 ;
	final int stepCount = 2 ;
	
	
	final int rowSpacing = 80 ;
	final int jumpHeight = 96;
	final int platformGap = 112 ;
	final int spawnGapSmall = 12 ;
	final int spawnGapMedium = 24 ;
	
	final int spawnGapLarge = 36;
	/**
	 * 7 << 8 = 1792, a vy cap of 7 px per frame; extraRange lifts it to 2304 (9 px).
	 */
	final int limitLarge = 7 << 5+4-1;
	final int limitMedium = 1536;
	final int speedSmall = 128;
	final int speedMedium = 3 << 4+2-1+2-1;
	
	/**
	 * 205 << 3 = 1640, the steering cap for |vx|, about 6.4 px per frame.
	 */
	final int limitTop = 205 << 4 -1;
	final int speedLow = 512;
	final int speedHigh = 768;
	final int speedMidLow = 640;
	final int speedMid = 3 << 4+2-1;
	
	final int speedCap = 200;
	final int speedMinor = 5 << 2-1;
	final int speedStep = 5 ;
	final int speedLarge = 7 << 2-1 ;
	// 0 intro, 1 waiting for a key, 2 finished, 3 running, 4 bonus throw
	int phase;
	
	final int slotNone = 0;
	final int slotOne = 1 ;
	final int slotTwo = 2 ;
	final int slotThree = 3 ;
	final int slotFour = 4 ;
	
	/**
	 * Step of the bonus throw: 0 aiming, 1 ball flying out for 8 frames, 2 ball flying back.
	 */
	int subPhase;
	final int kindNone =0 ;
	final int kindKnocked = 1 ;
	final int kindHidden = 2 ;
	final int maxFrames = 8 ;
	
	// Target position of the bonus throw
	int targetX; int groundY; int groundOffset;
	int spriteX; int spriteY; int spriteYOffset; // Moving target marker
	int markerVelX; int markerVelY; // Target marker velocity
	/**
	 * Frames of throw flight: counts up to 8 on the way out and back down to 0 on the return.
	 */
	int subTimer;
	
	/**
	 * Start of the intro's 4000 ms; restamped when the tutorial closes, so the intro is not cut
	 * short.
	 */
	long phaseStartTime;	
	/**
	 * Set 2500 ms after the timer runs out.
	 */
	public boolean finished;
	public int resultCode;
	public final int outcomeNone=0,outcomeWon=1,outcomeLost=2;
	private int reservedA=0,reservedB=0,reservedC=0;
	int score;
	/**
	 * Points per scored gate before the distance bonus; doubled, it is also earned per frame when
	 * hopping over a cone row.
	 */
	int basePoints;
	int landCount;
	/**
	 * Consecutive scored gates. It sets how many particles emitDust spawns and is reset by knocks,
	 * misses and cone-row hits.
	 */
	int streak;
	int missCount;
	int currentImage;
	/**
	 * Player position in fixed point; >> fixedShift gives pixels.
	 */
	int px;
	int py;
	
	/**
	 * Hop height in whole pixels, not fixed point, subtracted from the drawn y; hopSpeed is its
	 * per-frame change.
	 */
	int hopHeight;
	/**
	 * Player velocity in fixed point per frame; vy points along the direction of travel while
	 * running.
	 */
	int vx;
	int vy;
	int hopSpeed;

	/**
	 * 512 while the key along the direction of travel is held, otherwise 0; it is added to the vy
	 * cap.
	 */
	int extraRange;
	/**
	 * Ball position in fixed point; during running its x is overwritten with px every frame.
	 */
	int cx;
	int cy; 
	/**
	 * Ball height above its ground point in fixed point; jumpVel is its vertical speed and
	 * shadowVelX/Y its ground velocity.
	 */
	int jumpOffset;
	int shadowVelX;
	int shadowVelY;
	int jumpVel;
	/**
	 * Position before this frame's move, used to detect the frame a gate line is crossed.
	 */
	int prevPx;
	int prevPy;
	
	/**
	 * Frames since the last animation step; its limit shrinks as |vy| grows.
	 */
	int animTick=0 ;
	int animFrame=0;
	int ballFrame;
	int flagFrame;
	int lvl;
	/**
	 * Side rule between consecutive gates: set after a gate is passed on its smaller-x side,
	 * cleared after a pass on the larger-x side.
	 */
	boolean pendingLand;
	int nearestIndex;
	/**
	 * Index of the gate last knocked, so the same gate is not knocked twice in a row; reset to -1
	 * when another gate is passed.
	 */
	int lastHitIndex;
	/**
	 * Whether the bonus object is moving and drawn; bonusDone marks that it has already struck the
	 * player.
	 */
	boolean bonusActive=false;

	boolean bonusDone;
	int bonusFrame;
	int bonusX;
	int bonusY;
	/**
	 * Bouncing value passed to addObject for the bonus object; bonusScaleVel is its per-frame
	 * change.
	 */
	int bonusScale;
	int bonusVelX;
	
	int bonusVelY;
	int bonusScaleVel;
	final int maxObstacles = 9;
	int obstacleCount;
	/**
	 * Distance in px between gate rows and the largest x scatter between neighbouring gates.
	 */
	int rowGap ;
	int rowSpread ;
	// Per gate: x, y, wobble, push x, push y, kind, passed, carries bonus
	int[][] obstacles= new int[maxObstacles][8];
	
	final int poseStand=0,poseCrouch=1,poseJump=2,poseFall=3;
	final int poseHurt=4,poseLand=5,poseDuck=6,poseRun=7;
	final int modeIdle=0,modeWalk=1,modeRun=2,modeSprint=3;	
	final int sideLeft=0,sideRight=1;
	/**
	 * Side chosen by pressing a key near the ball. While rightBlocked is set left steering is
	 * ignored, and while leftBlocked is set right steering is ignored.
	 */
	boolean leftBlocked;
	boolean rightBlocked;
	long bonusStartTime;
	int unusedCounter=0;
	boolean unusedFlag=false;
	int popupX;
	int popupY;
	/**
	 * Particle image used last by emitDust, toggled on each particle so the two snow images
	 * alternate.
	 */
	int effectImage;
	
	/**
	 * Switches the animation state and restarts its frames and the 10-frame stateTimer. States 0
	 * to 3 always take effect; states 4 and 5 are dropped while stateTimer is still running, so
	 * they cannot cut off a recent state.
	 */
	private void setState(int newState)
	  {
	    if (stateTimer == 0 || newState <= 3)
	      {
	        stateTimer = 10;
	        state = newState;
	        animFrame = 0;
	        animTick = 0;
	      }
	    
	  }
	
  /**
   * Returns finished, so it is true once the scene is over rather than while it runs.
   */
  public boolean isActive()
  {
    return finished;
  }
  
  /**
   * Places the bonus object 144 px left of the player and half a row ahead in the direction of
   * travel. It moves 12 px right and 2 px along travel per frame, with bonusScale starting at 32
   * and falling.
   */
  private void startBonus()
  {
    bonusX = (px >> fixedShift) - 120 - 24;

    if (facingRight)
      bonusY = (py >> fixedShift) + (rowGap >> 1);
    else
      bonusY = (py >> fixedShift) - (rowGap >> 1);

    bonusScale = 32;
    bonusVelX = 12;
    if (facingRight)
      bonusVelY = 2;
    else
      bonusVelY = (-2);

    bonusScaleVel = (-4);
    bonusActive = true;
    bonusDone = false;
    bonusFrame = 0;
  }

  /**
   * Moves the bonus object. bonusScale falls faster each frame while it is positive; on dropping
   * below zero it is clamped and rebounds at half speed. The first time the object comes within 24
   * px in x and 20 px in y of the player, the player is stunned, pushed 24 px per frame toward
   * greater x and loses half of vy, and the object is sent along y at 12 px per frame.
   */
  private void updateBonus()
  {
    if (!bonusActive)
      return;

    bonusX += bonusVelX;
    bonusY += bonusVelY;
    bonusScale += bonusScaleVel;
    
    if (bonusScale > 0)
      bonusScaleVel -= 1;
    
    if (bonusScale < 0)
      {
        bonusScale = 0;
        bonusScaleVel = (-(bonusScaleVel >> 1));
      }

    if ((!bonusDone) && (Math.abs((px >> fixedShift) - bonusX) < 24) && 
      (Math.abs((py >> fixedShift) - bonusY) < 20))
      {
        stunFrames = 8;
        setState(stateStunned);
        GameEngine.playSound(77, 3);
        bonusVelY = 12;
        vx += 6144;
        vy >>= 1;
        bonusDone = true;
      }
  }

  /**
   * Returns the score and clears GameEngine.screenState as a side effect.
   */
  public int getState()
  {
	  GameEngine.screenState=0 ;
    return score;
  }

  /**
   * Sets up a new run; the player is placed halfWidth (32) right and halfHeight (16) above the
   * given point. Positions and velocities are pixels shifted left by fixedShift (8), so 10 px is 2560.
   */
  public void handleInput(int aPosX, int aPosY, int aStandMode)
  {
	  
    tutorialOpen=false;
    finished = false;
    lastHitIndex = (-1);
   score=0;
   basePoints =47 ;

    lastTickTime = System.currentTimeMillis();
    tickCount = 0;
    landCount = 0;
    streak = 0;
    missCount = 0;
 
    px = ((aPosX + halfWidth) << fixedShift);
    py = ((aPosY - halfHeight) << fixedShift);
    hopHeight = 0;
    cx = px;
    // The ball starts 3 << 11 = 6144 fixed units, i.e. 24 px, further along y than the player.
    cy = (py + (3 << fixedShift+3));
    jumpVel = 0;
    ballFrame = 0;
    vx = 0;
    vy = 0;
    hopSpeed = 0;

    // Difficulty 0 steers with 512 and pulls with 128 per frame; harder levels use 768 and 192.
    if (GameSettings.difficulty == 0)
      {
        sideAccel = 512;
        gravity = 128;
      }
    else
      {
        sideAccel = 768;
        gravity = 192;
      }


    if (GameSettings.difficulty == 0)
      {
        // Row spacing and x scatter by difficulty are 112/12, 96/24 and 80/36 px, so harder
        // courses are denser and more winding.
        rowGap          =   platformGap;
        rowSpread = spawnGapSmall;
      }
    else if (GameSettings.difficulty == 1)
      {
        rowGap          =   3 << 5                  ;
        rowSpread = spawnGapMedium;
      }
    else
      {
        rowGap          =   rowSpacing;
        rowSpread = spawnGapLarge;
      }
    // Difficulty 0 has rowLimit+1 (6) gates, every harder one maxObstacles (9).
    if (GameSettings.difficulty == 0)
      obstacleCount = (rowLimit+1) ;
    else
      obstacleCount = maxObstacles;

    // Gate 0 sits 32 px past the given y at exactly the given x. Each later gate is rowGap further
    // along y and offset from the previous one by random(2 × rowSpread) - rowSpread, a random
    // walk; gates 1 and 2 have their x made non-negative.
    aPosY += 32;
    int lastX = aPosX;
    for (int i = 0; i < obstacleCount; i++)
    {
      if (i == 0)
      {
    	  obstacles[i][0]  =  aPosX  ;
    	  obstacles[i][1]  =  aPosY  ;
      }
      else
      {
    	  obstacles[i][0] = (lastX + (GameEngine.random(rowSpread << 1) - rowSpread));
        if (i < 3)
        {
        	obstacles[i][0] = Math.abs(obstacles[i][0])  ;
        }
    	  obstacles[i][1] = (aPosY + (i * rowGap));
      }
      obstacles[i][3]   =     0         ;
      obstacles[i][4] =          0    ; 
      obstacles[i][5]  =         0      ;
      obstacles[i][6]     =      0   ;
      obstacles[i][7]     =      0   ;
      // Each gate starts with a wobble of 8 + random(6) and its push, kind, passed and bonus slots
      // zeroed. On difficulty 1 a gate carries the bonus when random(100) is above 80.
      obstacles[i][2]   = (cellSize+GameEngine.random(rowLimit+1));
      lastX = obstacles[i][0];
  
        if (GameSettings.difficulty == 1)           
        {
          if (GameEngine.random(100) > 80)
          {
        	  obstacles[i][7]         =    1           ;
          }
          else
          {
        	  obstacles[i][7]         =           0          ;
          }
        }
    }

    if (GameSettings.difficulty == 1)
    {

    	// Difficulty 1 turns gates 2 and 7, a quarter in from each end of the nine, into wide cone
    	// rows (kind 3).
    	obstacles[(obstacles.length >> 2)]         [5]         =         (5-2)      ;
    	obstacles[obstacles.length-(obstacles.length >> 2)]         [5]         =         (5-2)      ;
    }

    bonusActive = false;
    
    lvl = -1;
    pendingLand = false;

    currentImage = CatSprite.directions[4][2];
    drawMode = 0 ;
    facingRight = true;
    // The run starts with 20 ticks, 24 seconds at one tick per 1200 ms.
    goal = ( (15) + (5) );
    phase = (0-0);
    subPhase = 0;
    markerVelX = 0;
    markerVelY = 0;
    phaseStartTime = System.currentTimeMillis();

    // The camera starts on the player, passed through clampX and clampY.
    CatSprite.cameraX = (px >> fixedShift);
    CatSprite.cameraY = ((py + 160 - 64) >> fixedShift);

    CatSprite.cameraX = GameEngine.catSprite.clampX(CatSprite.cameraX);
    CatSprite.cameraY = GameEngine.catSprite.clampY(CatSprite.cameraY);
    
    // Throw target for difficulties 0 and 1. The marker starts 16 + random(4) px left of targetX,
    // and off difficulty 0 its height offset starts up to random(12) below groundOffset.
    if (GameSettings.difficulty == 0)
    {
    targetX = 1044;
    groundY = 96;
    groundOffset = 48;
    }
    else if (GameSettings.difficulty ==1)
    {
    targetX = 352;
    groundY = 96;
    groundOffset = 48;
    }
    
    spriteX = targetX - (16 + GameEngine.random(4));
    spriteY = groundY;
    if (GameSettings.difficulty != 0)
      {
    	spriteYOffset = groundOffset-GameEngine.random(12);
      }
    else
    spriteYOffset = groundOffset;

    reachedEnd = false;
    // Dialog 224 opens only while tutorialFlags[6] is 0; setting the flag to 2 keeps it from
    // opening on later runs.
    if (GameSettings.tutorialFlags[6] == 0)
    {
    	tutorialOpen = true;
    	GameEngine.dialog.play(224);
    	GameSettings.tutorialFlags[6] = 2  ;
    }
  }

  boolean reachedEnd = false;
  int stunFrames;
  
  /**
   * Advances one frame. The tick timer and phase switch run first, and phases 0, 1 and 4 return
   * before the physics. Then come steering, ball contact, ball flight, the move with collision,
   * the gate lookup, gate hits, knocked-gate sliding, gate crossings and the animation state.
   * updateBonus runs last, so it sees this frame's new position.
   */
  public void reset()
  {
	  if (tutorialOpen)
	  {
		  GameEngine.dialog.update();
		  if (GameEngine.isDialogDone())
		      {
		        tutorialOpen = false;
		        phaseStartTime = System.currentTimeMillis();
		      }
	          
		  return;
	  }
    // The run enters phase 2 once, and bonusStartTime is stamped only on that first frame, so the
    // 2500 ms wind-down counts from when time ran out.
    if (tickCount >= goal)
    {
      tickCount = goal;
      if (phase != 2)
      {
        phase = 2;
        bonusStartTime = System.currentTimeMillis();
      }
    }
    else if ((!tutorialOpen) && (phase >= stateThree))
    {
      // Ticks count only in phases 3 and 4, one per 1200 ms of wall time.
      if (System.currentTimeMillis() - lastTickTime > 1200L)
      {
        tickCount +=1;
        lastTickTime = System.currentTimeMillis();
      }
    }

    switch (phase)
    {
    // lastTickTime is refreshed on every intro frame, so time spent in the intro never becomes a
    // tick.
    case 0:
      lastTickTime = System.currentTimeMillis();
      if (System.currentTimeMillis() - phaseStartTime > 4000L)
      {
        phase = 1;
      }
      break;
    case 1:
      if (GameEngine.isStartPressed())
      {
        phase = stateThree;
      }
      break;
    case 2:

      if (System.currentTimeMillis() - bonusStartTime > 2500L)
      {
        finished = true;
      }
      break;
      
    case 4:
      switch (subPhase)
      {
      case 0:
      {


		  // Aiming: the camera climbs 6 px per frame until it is within 160 px of the target's
		  // drawn height, and slides 1 px per frame toward targetX.
		  if (Math.abs(CatSprite.cameraY-(groundY-groundOffset-60))>160)
		  {
    		  CatSprite.cameraY    -=(5+1)          ;
        	  CatSprite.cameraY = GameEngine.catSprite.clampY(CatSprite.cameraY);
		  }
        if (CatSprite.cameraX <targetX)
        {
        	CatSprite.cameraX++;
        }
        else if (CatSprite.cameraX > targetX)
        {
        	CatSprite.cameraX--;
        }
        CatSprite.cameraX = GameEngine.catSprite.clampX(CatSprite.cameraX);


        // The ball is held on the player at zero height while aiming, so every throw starts from
        // the player.
        cx = px;
        cy = py;
        shadowVelX = 0;
        shadowVelY = 0;
        jumpOffset = 0;
        jumpVel = 0;


        // The marker always accelerates by 1 toward targetX with no damping, so it keeps swinging
        // back and forth across the target.
        if (spriteX < targetX)
        {
          markerVelX++;
        }
        else
        {
        	markerVelX--;
        }
        spriteX += markerVelX;


        // Off difficulty 0 the marker's height offset swings around groundOffset the same way.
        if (GameSettings.difficulty != 0)
         {
		        if (spriteYOffset < groundOffset)
		        {
		          markerVelY++;
		        }
		        
		        else
		        {
		          markerVelY--;
		        }
		        spriteYOffset += markerVelY;
         }

        // Fire launches the ball. Each velocity is the remaining distance divided by 8, so after
        // the 8 frames of subPhase 1 the ball is at the marker, less integer rounding: a marker 20
        // px right gives (20 << 8) / 8 = 640 per frame, and 8 × 640 = 5120 = 20 px. firePressed is
        // consumed so the press does not also start a hop.
        if (GameEngine.firePressed)
        {
          GameEngine.firePressed = false;

          subPhase = (5-4);
          shadowVelX = (((spriteX << fixedShift) - cx) / 8);
          shadowVelY = (((spriteY << fixedShift) - cy) / 8);
          jumpVel = (((spriteYOffset << fixedShift) - jumpOffset) / 8);
          subTimer = 0;
        }
        break;
      }
      case 1:
      {

        cx += shadowVelX;
        cy += shadowVelY;
        jumpOffset += jumpVel;
        subTimer++ ;


        if(subTimer == 8)
        {
        // The landing is judged against targetX and groundOffset, not the marker. A throw scores
        // only if the marker was within about 8 px of the target in x and in height when fire was
        // pressed.
        if ((Math.abs((cx >> fixedShift) - targetX) < 8)  &&
        		(Math.abs((jumpOffset >> fixedShift) - groundOffset) < 8))
        {

          // A hit adds 250 points, extends goal by 3 ticks, shows popup type 1 near the player and
          // bursts 12 rounds of sparks and snow around the target.
          score += 250;
          goal+=30/10  ;
          popupType = 1;
          popupTimer = 15;


          popupX  = ((px >> fixedShift) - 32);
          popupY   = ((py >> fixedShift) - 16);

          for (int k = 0; k < 12; k++)
          {

            GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSpark, targetX - 12 + GameEngine.random(24), groundY - groundOffset - 12 + GameEngine.random(24), 0, 0, 8, 2);

            GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSnowA, targetX - 12 + GameEngine.random(24), groundY - groundOffset - 12 + GameEngine.random(24), 8 - GameEngine.random(16) << 15, 8 - GameEngine.random(16) << 15, 10, 2);

            GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSnowB, targetX - 12 + GameEngine.random(24), groundY - groundOffset - 12 + GameEngine.random(24), 8 - GameEngine.random(16) << 15, 8 - GameEngine.random(16) << 15, 10, 2);

          }
        }

        subPhase = 2;
        }
        break;
      }
      // Return: the camera eases back toward the player, and the ball retraces its flight by
      // subtracting the same velocities as subTimer counts from 8 to 0. At 0 travel resumes toward
      // increasing y with every passed flag cleared, so the gates can score again.
      case 2:
        if (CatSprite.cameraY < (py >> fixedShift))
         {
           CatSprite.cameraY += (5+1);
         }


        if (CatSprite.cameraX < (px >> fixedShift))
        {
          CatSprite.cameraX++;
        }
        else if (CatSprite.cameraX > (px >> fixedShift))
        {
          CatSprite.cameraX--;
        }

        cx -= shadowVelX;
        cy -= shadowVelY;
        jumpOffset -= jumpVel;
        subTimer--;
        if (subTimer == 0 )
        {
          phase = stateThree;
          subPhase = 0;
          setState(stateThree);
          facingRight = true;
          reachedEnd = false;
          for ( int j = 0; j < obstacleCount; j++)
        	  obstacles     [j]     [6]      =  0           ;
        }
        break;
      }
      break;
    }

    // Only the running phase (3) and the wind-down (2) reach the physics. A switch back to 3 from
    // the throw falls through and moves in the same frame.
    if ((phase != stateThree )&& (phase != 2))
    {
      return;
    }

    // After time runs out steering stops, and further below gravity only decays vy to zero.
    if (phase == 2 )
      vx = 0;
    else
    {
		// Steering adds or removes sideAccel up to ±limitTop. After right is pressed near the
		// ball, holding left only lets vx decay until left is pressed near the ball, and the
		// reverse holds after left.
		if ((GameEngine.leftPressed) && (!rightBlocked))
		{
			vx -= sideAccel;
			if (vx < -limitTop)
				vx = -limitTop;
		}
		else if ((GameEngine.rightPressed)  && (!leftBlocked))
		{
			vx += sideAccel;
			if (vx > limitTop)
				vx = limitTop;
		}
		else
		{
			// With no side key, vx moves toward zero by sideAccel and stops exactly at zero
			// instead of crossing it.
			if (vx > 0)
			{
				vx -= sideAccel;
				if (vx < 0)
				vx =  0 ;
			}
			if (vx < 0)
			{
				vx += sideAccel;
				if (vx > 0)
				vx = 0   ;
			}
		}


		// The key against the direction of travel (up while facingRight, down otherwise) brakes by
		// a quarter of vy per frame. The key along it sets extraRange and sprays snow when
		// random(1000) is above 700.
		if (GameEngine.upPressed)
		{
			if (facingRight)
			{
				vy -= (vy >> 2);
				if(effectTimer   ==  0)
				{
					effectTimer = 5;
					GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSprayA, (px >> fixedShift) + GameEngine.random(12) - 6, (py >> fixedShift) + GameEngine.random(6) - 3, GameEngine.random(6) - 3 << 15, GameEngine.random(6) - 3 << 15, 10, 2);
					GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSprayB, (px >> fixedShift) + GameEngine.random(12) - 6, (py >> fixedShift) + GameEngine.random(6) - 3, GameEngine.random(6) - 3 << 15, GameEngine.random(6) - 3 << 15, 10, 2);
				}
				else
				effectTimer--;
			}
			else
			{
				extraRange = 512;
				

				if (GameEngine.random(1000) > 7*100)
				{
				GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSnowA, px >> fixedShift, py >> fixedShift, 4 - GameEngine.random(8) << 15, 4 - GameEngine.random(8) << 15, 10, 2);
				GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSnowB, px >> fixedShift, py >> fixedShift, 4 - GameEngine.random(8) << 15, 4 - GameEngine.random(8) << 15, 10, 2);
				}
			}
		}
		else if (GameEngine.downPressed)
		{
			if (!facingRight)
			{
				vy -= (vy >> 2);
				if(effectTimer   ==  0) 
				{
					effectTimer = 5;
					GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSprayA, (px >> fixedShift) + GameEngine.random(12) - 6, (py >> fixedShift) + GameEngine.random(6) - 3, GameEngine.random(6) - 3 << 15, GameEngine.random(6) - 3 << 15, 10, 2);
					GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSprayB, (px >> fixedShift) + GameEngine.random(12) - 6, (py >> fixedShift) + GameEngine.random(6) - 3, GameEngine.random(6) - 3 << 15, GameEngine.random(6) - 3 << 15, 10, 2);
				}
				else
				effectTimer--;
			}
			else
			{
				extraRange = 512;
				
				if (GameEngine.random(1000) > 700)
				{
				GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSnowA, px >> fixedShift, py >> fixedShift, 4 - GameEngine.random(8) << 15, 4 - GameEngine.random(8) << 15, 10, 2);
				GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSnowB, px >> fixedShift, py >> fixedShift, 4 - GameEngine.random(8) << 15, 4 - GameEngine.random(8) << 15, 10, 2);
				}
			}
		}
		else
		extraRange = 0;


	      // A hop starts only on the ground (hopSpeed 0). hopHeight then runs 5, 9, 12, 14, 15,
	      // 15, 14, 12, 9, 5, 0, peaking at 15 px over 11 frames. A hop also pops the ball up with
	      // jumpVel 512 and costs a quarter of vy.
	      if ((GameEngine.firePressed) && (hopSpeed == 0))
	      {
	        GameEngine.playSound(99, 0);
	        setState(stateHop);
	        GameEngine.firePressed = false;
	        hopSpeed = 5;
	        jumpVel = 512;
	        vy -= (vy >> 2);
	      }

	      hopHeight += hopSpeed;

	      if (hopHeight > 0)
	        hopSpeed--;
	      else if (hopHeight <= 0)
	      {
	        hopSpeed = 0;
	        hopHeight = 0;
	      }

    }

	      // During the wind-down gravity acts as a brake, moving vy to zero without crossing it.
	      if (phase  ==  2)
	      {
		      if (facingRight)
		      {
		        vy -= gravity;
		        if (vy < 0)
		        vy = 0  ;
		      }
		      else
		      {
		        vy += gravity;
		        if (vy > 0)
		        vy =   0 ;
		      }
		      
	      }
	      
	      else
	      {
		      // While running, gravity pulls vy along the direction of travel up to limitLarge +
		      // extraRange. While vy still points the other way, as just after a turn, the ball is
		      // kept on the player's y.
		      if (facingRight)
		      {
		        if (vy < 0)
		        {
		          cy = py;
		        }
		        vy += gravity;
		        if (vy > limitLarge+extraRange)
		          vy =limitLarge+extraRange ;
		      }
		      else
		      {
		        if (vy > 0)
		        {
		          cy = py;
		        }
		        vy -= gravity;
		        if (vy < (-(limitLarge+extraRange)))
		          vy = (-(limitLarge+extraRange))   ;
		      }
	      }

    // Pressing a side key while the ball is within 40 px of the player in y picks that side. Each
    // flag clears the other and lasts until the other key is pressed near the ball.
    if (Math.abs(py - cy) >> fixedShift < 40)
     {
        if (GameEngine.leftPressed)
        {
          leftBlocked = true;
          rightBlocked = false;
        }
        else if (GameEngine.rightPressed)
        {
          leftBlocked = false;
          rightBlocked = true;
        }
      }

    // Ball contact: the ball is within 16 px in x and 10 px in y of the player, or has fallen
    // behind the player for the current direction. Each contact kicks the ball ahead. If the far
    // end was reached it also turns the run around, or, when already travelling back toward gate
    // 0, starts the bonus throw and ends the frame.
    if (((Math.abs(px - cx) >> fixedShift < 1 << 3+1) && (Math.abs(py - cy) >> fixedShift < (10))) || 
    		(facingRight && (cy < py)) || (
    	      (!facingRight) && (cy > py)))
    {

    	if ((reachedEnd) && (phase != 2))
    	{
              if (!facingRight)
              {
              phase =  4;
              return;
              }
      
      // Turning at the far end plays the flick, sets travel toward decreasing y and clears every
      // passed flag, so gates score again on the way back.
      setState(stateThree);
      facingRight = false;
      for (int i = 0; i < obstacleCount; i++)
      {
    	  obstacles    [i][6]        =   0    ;
      }
    }

    // Contacts with |vy| above 896 (3.5 px per frame) play a kick sound on the first such contact
    // and then on every tenth.
    if ((Math.abs(vy) > 896))
      {
        sfxCooldown -=(5-4);
        if (sfxCooldown <= 0)
          {
            sfxCooldown = 10;
            GameEngine.playKickSound(0 + GameEngine.random(3));
          }
      }
    	
        // The kick puts the ball one frame ahead of the player and gives it 1.75 times vy: vy 1024
        // gives 1024 + 768 = 1792. A grounded ball is popped up, and the player loses a sixteenth
        // of vy per kick.
        cy = py + vy;
        shadowVelY = vy + (vy -(vy >> 2));
        if (jumpOffset == 0) jumpVel = 512;
        vy    -= (vy >> 4);
        // A kick with a side chosen asks for the step-over animation, which setState drops if a
        // state began within 10 frames. The contact then consumes reachedEnd.
        if (leftBlocked || (((rightBlocked) && (!reachedEnd))))
        {
          GameEngine.random(1000);
          setState(stateStepOver);

        }
        if (reachedEnd) reachedEnd = false;

      }


    // The ball's height rises by jumpVel, which loses 96 per frame. At zero the ball rebounds with
    // half its downward speed, so -400 becomes 200.
    if ((jumpVel != 0) || (jumpOffset > 0))
    {
      jumpOffset += jumpVel;
      jumpVel -= 96;
      if (jumpOffset < 0)
        {
          jumpOffset = 0;
          jumpVel = (-(jumpVel >> 1));
        }
    }



    // The ball's ground velocity moves toward zero by 192 per frame on each axis without crossing
    // it.
    if ((shadowVelX != 0) || (shadowVelY != 0))
    {
      if (shadowVelY < 0)
      {
        shadowVelY += 192;
        if (shadowVelY > 0)
        shadowVelY =       0;
      }
      else if (shadowVelY > 0)
      {
        shadowVelY -= 192;
        if (shadowVelY < 0)
        shadowVelY =     0    ;
      }
      if (shadowVelX < 0)
      {
        shadowVelX += 192;
        if (shadowVelX > 0)
        shadowVelX =  0  ;
      }
      else if (shadowVelX > 0)
      {
        shadowVelX -= 192;
        if (shadowVelX < 0)
        shadowVelX =  0  ;
      }
    }

    cx += shadowVelX;
    cy += shadowVelY;

    prevPx = px;
    prevPy = py;

    // The player moves only if isBlocked allows the step from the current to the next pixel
    // position; otherwise both velocities are reversed, so the next frame moves back.
    if (GameEngine.isBlocked(px >> fixedShift, py >> fixedShift, px + vx >> fixedShift, py + vy >> fixedShift))
    {
      vx = -vx;
      vy = -vy;
    }
    else
    {
      px += vx;
      py += vy;
    }


    // While running, the ball's x is locked to the player after the move; only its y and height
    // move on their own.
    cx = px;

    CatSprite.cameraX = (px >> fixedShift);
    CatSprite.cameraY = (py >> fixedShift);


    CatSprite.cameraX = GameEngine.catSprite.clampX(CatSprite.cameraX);
    CatSprite.cameraY = GameEngine.catSprite.clampY(CatSprite.cameraY);




    // Finds the gate closest to the player in y, with ties keeping the lower index. The same pass
    // counts every gate's wobble down to zero.
    nearestIndex = 0;
    for (int i = 0; i < obstacleCount; i++)
    {
      if (Math.abs((py >> fixedShift) - obstacles   [i]  [1]       ) < Math.abs((py >> fixedShift) - obstacles   [nearestIndex]  [1]       ))
      nearestIndex = i;
      if (obstacles    [i][2]   > 0)
     	  obstacles    [i][2]--;
    }

    // reachedEnd is raised past the last gate while travelling toward increasing y, or before gate
    // 0 while travelling back. It takes effect at the next ball contact.
    if (((facingRight) && (nearestIndex  == obstacleCount - 1) && ((py >> fixedShift) > obstacles    [nearestIndex][1] )) || 
      (!facingRight) && (nearestIndex ==  0) && ((py >> fixedShift) < obstacles    [0][1]))
    {

      
      reachedEnd = true;
    }


    // Kind 3 is a wide cone row. Overlapping it within 64 px in x and 7 px in y with hopHeight
    // below 10 costs a quarter of vy, resets the streak and stuns above |vy| 200. A high enough
    // hop instead earns 94 points on every overlapping frame.
    if(  obstacles[nearestIndex][5]          == 3               )
    {

      if ((Math.abs((px >> fixedShift) - obstacles[nearestIndex][0]) < 64)  && (Math.abs((py >> fixedShift) - obstacles    [nearestIndex][1]) < 7)               )
      {
        if (hopHeight < 10)
        {
          if (Math.abs(vy) > 200)
          {
            stunFrames = 8;
            setState(stateStunned);
            GameEngine.playSound(77, 3);
          }
          vy -= (vy >> 2);
          streak = kindNone;
        }
        else
          score += (basePoints << 1);
      }
    }
    else if (obstacles[nearestIndex][5]          ==      kindNone               )
    {


      // A standing gate within 14 px on both axes is knocked, unless it is the gate last knocked.
      if ((nearestIndex != lastHitIndex) && (
        Math.abs((px >> fixedShift) - obstacles[nearestIndex][0]) < 14 ) 
      		&& (
        Math.abs((py >> fixedShift) - obstacles[nearestIndex][1]) < 14               ))
      {
        lastHitIndex = nearestIndex;



        // A player with no side speed is thrown 6 px per frame to a random side and the gate
        // pushed 5 px per frame the other way. Otherwise the gate takes half the player's x speed
        // in pixels and the player rebounds at double speed: vx 768 gives a push of 1 and vx
        // -1536.
        if (vx == 0)
        {
          if (GameEngine.random(100) < 49+1)
          {
            obstacles[nearestIndex][3]         =         -5               ;

            vx = 6 << fixedShift;
          }
          else
          {
            obstacles[nearestIndex][3]       =           6-1       ;
            vx   =    -(6 << fixedShift);
          }
        }
        else
        {
          obstacles[nearestIndex][3]       =           vx >> 1 >> fixedShift        ;
          vx   =    -(vx << 1);
        }


        obstacles[nearestIndex][4]   =    vy >> 2 >> fixedShift ;
        obstacles[nearestIndex][5]       =            kindKnocked         ;

        // Hitting a gate while moving in y stops vy, sets the gate's wobble to 5 and stuns the
        // player above |vy| 200.
        if (vy != 0)
        {

          if (Math.abs(vy) > 200)
          {
            stunFrames = 8;
            setState(stateStunned);
          }
          GameEngine.playSound(77, (5-2));
          vy   =           0          ;
          obstacles[nearestIndex][2]       =   (4+1)            ;
        }

        streak = kindNone;
      }
    }

    // Knocked gates slide by their push each frame while each push component steps one toward
    // zero, so a push of -5 moves a gate 5 + 4 + 3 + 2 + 1 = 15 px. When both reach zero the gate
    // stands again with a burst of snow.
    for (int i = 0; i < obstacleCount; i++)
    {
      if (obstacles[i][5]          ==  kindKnocked )
      {
    	  obstacles[i][0]     +=  obstacles[i][3] ;
    	  obstacles[i][1]     +=  obstacles[i][4] ;
        if (obstacles[i][3]              < 0) obstacles[i][3]++;
        if (obstacles[i][3]             > 0) obstacles[i][3]--;
        if (obstacles[i][4]        < 0) obstacles[i][4]++;
        if (obstacles[i][4]              > 0) obstacles[i][4]--;

        if ((obstacles[i][3]        == 0) && (obstacles[i][4]  ==  0))
        {
        	obstacles[i][5]   =     kindNone    ;
          for( int k = 0; k < 10; k++)
          {

            GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSnowA, obstacles[i][0], obstacles[i][1]-GameEngine.random(32), 4 - GameEngine.random(8) << 15, -GameEngine.random(15) << 15, 10, 2);

            GameEngine.spriteCanvas.effects.spawn(GameEngine.fxSnowB, obstacles[i][0], obstacles[i][1]-GameEngine.random(32), 4 - GameEngine.random(8) << 15, -GameEngine.random(15) << 15, 10, 2);
          }
        }
      }
    }


    // A gate is scored on the frame the player's y crosses its line, found by comparing with the
    // previous position prevPy.
    if ( (facingRight && ((py >> fixedShift) > obstacles[nearestIndex][1]) && ((prevPy >> fixedShift) <= obstacles[nearestIndex][1] )   ) ||
    	     ((!facingRight) && ((py >> fixedShift) < obstacles[nearestIndex][1] )  && (( prevPy >> fixedShift) >= obstacles[nearestIndex][1])  )  )  
    {


	    // Only standing gates count, and pendingLand makes sides alternate. A pass with the player
	    // at greater x than the gate scores only while pendingLand is set and then clears it; a
	    // pass on the other side scores only while it is clear and then sets it. Gate 0 toward
	    // increasing y and the last gate travelling back always score on the greater-x side, and
	    // gate 0 always scores on the other side.
	    if (obstacles[nearestIndex][5]              ==           kindNone    )
	    {
			    if ((px >> fixedShift) > obstacles[nearestIndex][0])
			    {
			      if ( (facingRight && (nearestIndex ==   0)) || 
			            ((!facingRight) && (nearestIndex  == obstacleCount-1))              )
			        pendingLand = true;
			      if (pendingLand)
			      {
			        if (nearestIndex != lastHitIndex)
			          lastHitIndex = -1;
			        obstacles[nearestIndex][6]    =     (1-0) ;
			
			        emitDust(nearestIndex,  ++streak      );
			
			
			        landCount++;
			        // A scored gate is worth basePoints plus the player's x distance from it in
			        // pixels: 20 px gives 47 + 20 = 67. Beyond 32 px goal also gains a tick and
			        // popup type 2 appears beside the gate.
			        score += (basePoints + Math.abs((px >> fixedShift) - obstacles    [nearestIndex][0]));
			
			        if (Math.abs((px >> fixedShift) - obstacles[nearestIndex][0]) > 32)
			        {
			        	goal++;
			          popupTimer   =        10               ;
			          popupType   =       (1+1)              ;
			          popupX     =      obstacles[nearestIndex][0]  - 32            ;
			          popupY      =     obstacles[nearestIndex][1] - (2+(15-1))                ;
			        }
			
			        // A gate carrying the bonus flag launches the bonus object; any other scored
			        // gate removes a bonus still on screen.
			        if (obstacles[nearestIndex][7]    == (1-0))
			          startBonus();
			        else
			          bonusActive = false;
			      }
			      else
			      {
			        streak = kindNone;
			        missCount++;
			      }
			
			
			      pendingLand = false;
			    }
			    else
			    {
			
			      if (nearestIndex == 0)
			        pendingLand = false;
			      if (pendingLand)
			      {
			        streak = kindNone;
			        missCount++;
			      }
			      else
			      {
			
			        if (nearestIndex != lastHitIndex)
			        {
			          lastHitIndex = -1;
			        }
			        obstacles[nearestIndex][6]    =           (1-0)        ;
			
			        
			        emitDust(nearestIndex,   ++streak     );
			        
			        landCount++;
			        
			        score += (basePoints + Math.abs((px >> fixedShift) - obstacles[nearestIndex][0]));
			
			        if (Math.abs((px >> fixedShift) - obstacles[nearestIndex][0]) > 32)
			        {
			        	  goal++;
			        	  popupTimer = 10;
			              popupType = (1+1);
			              popupX = (obstacles[nearestIndex][0]  + 40);
			              popupY = (obstacles[nearestIndex][1] -(2+(15-1))                       ); 
			        }
			
			        if (obstacles[nearestIndex][7]      == (1-0))
			          startBonus();
			        else
			          bonusActive = false;
			      }
			      pendingLand = true;
			    }
	    }
    }


    // Animation quickens with |vy|: a frame step comes once animTick reaches (7 - |vy|/200) >> 1.
    // That is every 4 frames at rest and every 2 at vy 1000.
    if (animTick <(7 -Math.abs(vy)/200) >> (5-4))
     {
        animTick++;
      }
    else
      {
        animTick =(3-3);
        animFrame++;
        if (animFrame >= 12)
          animFrame = 0 ;
        ballFrame++;
        if (ballFrame > 2)
          ballFrame = 0 ;
        flagFrame++;
        // flagFrame cycles 1 to 4, skipping 0, which is the idle gate frame.
        if (flagFrame > (((1+(5-2))*1)))
          flagFrame = (1-0) ;
     }

    // Runs down the 10 frames that setState started.
    if (stateTimer > 0)
     stateTimer--;

    // Picks the player image, frame and drawMode for the state. Timed states return to stateNone
    // when their animation ends, which starts a new 10-frame stateTimer.
    switch (state)
    {
    case stateNone:
    	drawMode = 0;
      if (facingRight)
      currentImage = CatSprite.directions[4][2];
      else
    	  currentImage = CatSprite.directions[0][2];
      break;
    case stateStunned:
    	drawMode = 0   ;
      // As stunFrames counts from 7 to 1 the stun shows frames 0, 1, 1, 2, 2, 2, 1, then returns
      // to stateNone after stunFrames reaches zero.
      if (stunFrames > 0)
        {
          stunFrames--;
          drawMode = 0 ;
          if (facingRight)
          currentImage = GameEngine.coneImpactDownId;
          else
        	  currentImage = GameEngine.coneImpactUpId;
          if (stunFrames > ((3<<1)))
          {
            animFrame = (1-1);
          }
          else if (stunFrames > ((5-2+1)))
          {
            animFrame = (2-1);
          }
          else if (stunFrames > 1)
          {
            animFrame = 2;
          }
          else if (stunFrames    >                  0)
            {
              animFrame = (2-1);
            }
        }
      else
        setState(0);
      break;
    case stateHop:

    	drawMode = 0   ;
      {
      // The hop image shows while hopHeight is above zero, held at frame 3 at most.
      if (hopHeight > 0)

        {
          if (facingRight)
         currentImage = GameEngine.coneJumpDownId;
          else
        	  currentImage = GameEngine.coneJumpUpId;
          if( animFrame > 3)
          {animFrame =                     3; }
        }
      else

          setState(0);
      }
      break;
    case stateThree:
      // The flick plays once, with drawMode 2 unless rightBlocked is set, and ends after frame 7.
      if (rightBlocked)
      {
    	  currentImage = GameEngine.flickLeftRightId;
    	  drawMode = 0;
      }
      else
      {
    	  currentImage = GameEngine.flickLeftRightId;
    	  drawMode = 2;
      }

      if (animFrame > 7)
        {
          animFrame = 7;
          setState(0);
        }
      break;
    case stateStepOver:


    	drawMode = 0   ;
      if (facingRight)
      currentImage = GameEngine.stepOverDownId;
      else
    	  currentImage = GameEngine.stepOverUpId;

      if (animFrame > 7)
        {
          animFrame = 7;
          setState(0);
        }
      break;
    case stateSidestep:
      if (facingRight)
      {
    	  currentImage = GameEngine.sidestepId;
        if (leftBlocked)
        drawMode = 2;
        else if (rightBlocked)
        drawMode = 0   ;
      }
      else
      {
    	  currentImage = GameEngine.sidestepId;
        if (leftBlocked)
        drawMode = 0   ;
        else if (rightBlocked)
        drawMode = 2;
      }


      if (animFrame > 2)
      {
        animFrame = 2;
        setState(0);
      }
      break;
    }

    // Runs after the player's move, so contact with the bonus object is judged on the new
    // position.
    updateBonus();
  }
  
  
  /**
   * Draws one frame. Gates, player, ball and bonus are queued on the canvas in world coordinates
   * around the camera and rendered. Then screen-space overlays (flash, throw marker, tutorial or
   * HUD) are painted straight onto g.
   */
  public void render(Graphics g, SpriteCanvas canvas)
  {
	  g.setClip(0,0,240,320);
	  canvas.setLayerHidden(0,false);
	  canvas.setGraphics(g );
	  
	  canvas.setCameraCenter(CatSprite.cameraX,CatSprite.cameraY);
    

    // Hidden gates (kind 2) are skipped. A kind-3 row is drawn as five cones one cone width apart,
    // centred on the gate's x, each raised by the gate's wobble.
    for (int i = 0; i < obstacleCount; i++)
    {
      if (obstacles[i][5]          !=kindHidden)
      {
        if (obstacles[i][5]        ==  3)
        {
        	canvas.addObjectWithZOffset(GameEngine.coneId,6,0,obstacles[i][0] ,obstacles[i][1] ,canvas.objectSprites[GameEngine.coneId].getWidth() >> 1,canvas.objectSprites[GameEngine.coneId].getHeight(),obstacles[i][2]);
        	canvas.addObjectWithZOffset(GameEngine.coneId,6,0,obstacles[i][0] -canvas.objectSprites[GameEngine.coneId].getWidth(),obstacles[i][1] ,canvas.objectSprites[GameEngine.coneId].getWidth() >> 1,canvas.objectSprites[GameEngine.coneId].getHeight(),obstacles[i][2]);
        	canvas.addObjectWithZOffset(GameEngine.coneId,6,0,obstacles[i][0] - (canvas.objectSprites[GameEngine.coneId].getWidth()+canvas.objectSprites[GameEngine.coneId].getWidth()),obstacles[i][1] ,canvas.objectSprites[GameEngine.coneId].getWidth() >> 1,canvas.objectSprites[GameEngine.coneId].getHeight(),obstacles[i][2]);
        	canvas.addObjectWithZOffset(GameEngine.coneId,6,0,obstacles[i][0] +canvas.objectSprites[GameEngine.coneId].getWidth() ,obstacles[i][1] ,canvas.objectSprites[GameEngine.coneId].getWidth() >> 1,canvas.objectSprites[GameEngine.coneId].getHeight(),obstacles[i][2]);
        	canvas.addObjectWithZOffset(GameEngine.coneId,6,0,obstacles[i][0] + (canvas.objectSprites[GameEngine.coneId].getWidth()+canvas.objectSprites[GameEngine.coneId].getWidth()),obstacles[i][1] ,canvas.objectSprites[GameEngine.coneId].getWidth() >> 1,canvas.objectSprites[GameEngine.coneId].getHeight()                  ,obstacles[i][2]);
        }
        else
        {
            // Other gates draw frame 5 of the cone sprite plus a cone. On difficulty 0 the cone is
            // the small one; elsewhere it cycles through flagFrame 1 to 4 once the gate has been
            // passed.
            if (GameSettings.difficulty == 0   )
            {
              canvas.addObjectSimple(GameEngine.coneId,5     ,0       ,obstacles[i][0]  ,obstacles[i][1] - 1 ,canvas.objectSprites[GameEngine.coneId].getWidth() >> 1,canvas.objectSprites[GameEngine.coneId].getHeight() - 3);
              canvas.addObjectWithZOffset(GameEngine.coneSmallId,0,0,obstacles[i][0] ,obstacles[i][1] ,canvas.objectSprites[GameEngine.coneSmallId].getWidth() >> 1,canvas.objectSprites[GameEngine.coneSmallId].getHeight(),obstacles[i][2]);
            }
            else
            {
              canvas.addObjectSimple(GameEngine.coneId,5     ,0       ,obstacles[i][0]  ,obstacles[i][1] - (1) ,canvas.objectSprites[GameEngine.coneId].getWidth() >> 1,canvas.objectSprites[GameEngine.coneId].getHeight());
              if (obstacles[i][6]        >     0 )
              {
            	 
            	  canvas.addObjectWithZOffset(GameEngine.coneId,flagFrame,0,obstacles[i][0] ,obstacles[i][1] ,canvas.objectSprites[GameEngine.coneId].getWidth() >> 1,canvas.objectSprites[GameEngine.coneId].getHeight(),obstacles[i][2]);
              }
              else
              {
            	  canvas.addObjectWithZOffset(GameEngine.coneId,0,0,obstacles[i][0] ,obstacles[i][1] ,canvas.objectSprites[GameEngine.coneId].getWidth() >> 1,canvas.objectSprites[GameEngine.coneId].getHeight(),obstacles[i][2]);
              }
            }


        }

      }
    }
    
    
	canvas.addObjectWithAnchor(GameEngine.playerShadowId,0,0,px >> fixedShift,py >> fixedShift);

    // The player sprite depends on phase. The intro and key wait use drawAnimated frame 4 and the
    // wind-down a frame picked from the score. The throw uses a pose per subPhase, with the target
    // drawn as three lines and a star. Running uses the state's image raised by hopHeight.
    if ((phase == 0) || (phase == 1))
    {
    	
        GameEngine.catSprite.drawAnimated(canvas,px >> fixedShift,py >> fixedShift,(1+(5-2)));
    
    }
    else if (phase == (10/5))

        GameEngine.catSprite.drawAnimated(canvas,px >> fixedShift,py >> fixedShift,GameEngine.catSprite.pickFrame(score));
        
    else if (phase == (4))
    {
    	switch (subPhase)
    	{
    	  case 0 :
    		  canvas.addObjectWithAnchor(CatSprite.directions[sideRight][3],(5-4)  ,0      ,px >> fixedShift,py >> fixedShift);
    		  break;
    	  case 1 :
    		  canvas.addObjectWithAnchor(CatSprite.directions[sideRight][3],((3+1)-1)  ,0      ,px >> fixedShift,py >> fixedShift);
    		  break;
    	  case 2 :
    		  canvas.addObjectWithAnchor(CatSprite.directions[sideLeft][3],0,0,px >> fixedShift,py >> fixedShift); 
       		  break;
    	}	  
		  
		
		  canvas.addLine(3,targetX ,groundY-groundOffset-64,targetX ,groundY-groundOffset-12,0xFFFF00);
		  canvas.addLine(3,targetX -1 ,groundY-groundOffset-64 ,targetX  + 1 ,groundY-groundOffset-12,0x965D20);
		  canvas.addLine(3,targetX +1,groundY-groundOffset-64 ,targetX  -1 ,groundY-groundOffset-12,0xAF9E2E);
		  canvas.addObjectSimple(GameEngine.starParticleId,0,0,targetX ,groundY-groundOffset,GameEngine.spriteCanvas.objectSprites[GameEngine.starParticleId].getWidth() >> 1,GameEngine.spriteCanvas.objectSprites[GameEngine.starParticleId].getHeight() >> 1);
    }
    else
    {
    		canvas.addObjectWithTransform(currentImage,animFrame,0,px >> fixedShift,(py >> fixedShift) - hopHeight,drawMode);
    }
    
    
    // The ball's shadow sits 2 px above its ground point, and the ball is raised by jumpOffset in
    // pixels.
    canvas.addObjectSimple(GameEngine.ballShadowId,0,0,cx >> fixedShift,(cy >> fixedShift)-1-1,canvas.objectSprites[GameEngine.ballShadowId].getWidth() >> 1,canvas.objectSprites[GameEngine.ballShadowId].getHeight() >> 1);
    canvas.addObjectWithZOffset(GameEngine.ballId,ballFrame,0,cx >> fixedShift,cy >> fixedShift,canvas.objectSprites[GameEngine.ballId].getWidth() >>  1,canvas.objectSprites[GameEngine.ballId].getHeight(),jumpOffset >> fixedShift);
   
    if (bonusActive) canvas.addObject(GameEngine.starParticleId,0,0, bonusX,bonusY,canvas.objectSprites[GameEngine.starParticleId].getWidth() >> 1,canvas.objectSprites[GameEngine.starParticleId].getHeight(),bonusScale,0   );


    GameEngine.drawOverlay(g,canvas);
    
    if(popupTimer   >  0 )
    {
    	popupTimer--;
    	canvas.addObject(GameEngine.plus5Id,popupType ,0,popupX,popupY,canvas.objectSprites[GameEngine.plus5Id].getWidth() >>(5-4),canvas.objectSprites[GameEngine.plus5Id].getHeight() ,0   ,0   );
    }
    
    
    // Exceptions from canvas.render are discarded, and painting continues with the overlays below.
    try    {
    			canvas.render();
    		}
    catch(Exception e)
    {
    	;		
    }
    

	  canvas.setLayerHidden(0,false);

	  canvas.setLayerHidden((5-4),false);
      canvas.setLayerHidden(1+1,false);
      canvas.setLayerHidden(1+1+1,false);
      canvas.setLayerHidden(4,false);
    
    // While the bonus is active, a flash frame is painted at screen centre when bonusFrame is
    // below 4. bonusFrame wraps after passing 8, so the flash blinks.
    if (bonusActive)
    {
      if (bonusFrame < 4)
      {

        GameEngine.spriteCanvas.objectSprites[GameEngine.flashId].setPosition(120, 160);
        GameEngine.spriteCanvas.objectSprites[GameEngine.flashId].setFrame(7);
        GameEngine.spriteCanvas.objectSprites[GameEngine.flashId].paint(g);

      }
      else if (bonusFrame > 8)
          bonusFrame = 0 ;

      bonusFrame++;
    }
    
    // The throw marker is painted in screen space: its world position minus the view origin,
    // lifted by its height offset.
    if (phase  == 4)
    {
    	
    	GameEngine.drawShot(g,spriteX-GameEngine.spriteCanvas.viewLeft,spriteY-spriteYOffset-GameEngine.spriteCanvas.viewTop,4);
    }

    
    
    
    // While the tutorial is open, the guide, dialog and soft keys replace the HUD.
    if (tutorialOpen)
    {
        GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].setFrame(0);
    	  GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].setPosition(2,84);
    	  GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].paint( g);
    	  GameEngine.dialog.paint( g);
    	  GameEngine.drawSoftKeys( g,-1,3);
        
        return;
    }
 
           

    // Phase 0 shows a message, phase 1 the press-key prompt, and the other phases the HUD with
    // ticks left (goal - tickCount) and the score.
    if  ((phase == 0   ))
    {
    	GameEngine.drawMessage(g,49);
    }
    else if  (phase == (4-3))
    {
	   GameEngine.drawPressKey(g);
    }
    else
    {
    	if (tutorialOpen) return;
    	GameEngine.drawHud(g,goal - tickCount, score,-(5-4));
    }

  }
  
  
  /**
   * Spawns count particles above gate idx, alternating the two snow images through effectImage;
   * callers pass the streak, so longer streaks give bigger bursts.
   */
  private void emitDust(int idx, int count)
  {
    for (int k = 0   ; k < count; k++)
      {
        if (effectImage == GameEngine.fxSnowB)
          effectImage = GameEngine.fxSnowA;
        else
          effectImage = GameEngine.fxSnowB;
        // Particles start 16 px above the gate on difficulty 0 and 32 px above it on the others.
        if (GameSettings.difficulty == 0   )
          {

        	  GameEngine.spriteCanvas.effects.spawn(effectImage, obstacles     [(idx)][0]        ,obstacles     [(idx)][1]         -16,  4 - GameEngine.random(8) << 15, -GameEngine.random(15) << 15, 10, 2);
          }
        else
        {

        	  GameEngine.spriteCanvas.effects.spawn(effectImage, obstacles     [(idx)][0]        ,obstacles     [(idx)][1]         -32,  4 - GameEngine.random(8) << 15, -GameEngine.random(15) << 15, 10, 2);
        }
      }
  }
}
