/*
 * Runs a timed arrow-matching round: ten note rows rise from below the screen toward a hit line at
 * y = 80 + levelOffsetY, and an arrow press is judged against the nearest hittable note.
 * handleInput sets up a round and must run first; reset then advances it by one update through its
 * phases (0 intro, 1 wait for start, 4 and 5 one-update lead-ins, 3 play, 2 end), and render draws
 * the current phase. During play, good and perfect hits fill progress; at 100 spawning stops, and
 * once the field has stayed empty for over 30 updates the level rises. A looping character
 * animation, read from a resource into frameData as pairs of packed ints, plays alongside and is
 * reloaded for the new level when it wraps. The round ends when clockTicks, counted once per 1.2 s
 * after warm-up, passes clockLimit.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BeatGameScreen implements Screen
{
  /**
   * Set true in reset once phase 2 has lasted 2.5 s, and false by handleInput; isActive reports
   * it.
   */
  public boolean gameOver;
  boolean waiting;
  private final int startDelay = 50;
  int tickCounter;
  boolean hitPending;
  boolean missPending;
  int pendingScore;
  int score;
  int energy;
  final int maxEnergy = 100;
  final int frameSize = 8;
  final int minLevel = 0;
  int progress;
  final int maxProgress = 100;
  final int baseSpeed = 17;
  final int easySpeed = 13;
  final int mediumSpeed = 16;
  int hitBonus = 17;
  int points;
  int nextThreshold;
  int level;
  int levelBase;
  int activeCount;
  int holdCount;
  final int timeLimit = 30;
  boolean levelAdvanced;
  boolean bonusPhase;
  int slideSpeed;
  /**
   * Updates left before clockTicks may advance; set to 50 at round start, at the start press and
   * on each level-up, and held still during the bonus phase.
   */
  int warmupCount;
  int clockTicks;
  final int spawnMaxX = 150;
  final int centerX = 75;
  final int spawnYOffset = 50;
  final int spawnStep = 25;
  private int spawnCountdown;
  private int tickInterval;
  private int baseTickInterval;
  public int[] frameData;
  public static int spriteBase;
  public static int sharedIndex;
  public int frameIndex;
  /**
   * frameData index the animation wraps back to: the last entry of type 3, or 0 if there is none.
   */
  private int loopStart;
  private long lastTickTime;
  private long phaseStartTime;
  int clockLimit;
  int currentSprite;
  int spriteFrame;
  int offsetX;
  int offsetY;
  int heightOffset;
  int lookAhead;
  int noteType;
  int noteFlag;
  int lastInput;
  int screenX;
  int screenY;
  int viewCenterX;
  /**
   * Horizontal slide-in offset, starting at -256 and eased to 0 by render; the camera, hit box and
   * progress bar all follow it.
   */
  int slideOffset;
  final int slideRate = 4;
  int viewCenterY;
  int trackLength = 176;
  int trackWidth = 136;
  int animFrame;
  int speedLevel;
  int spawnInterval = 40;
  int spawnRate;
  /**
   * frameData indexes, not times, of every type-1 entry in file order; built by loadTrack.
   */
  private int[] beatTimes;
  private int nextBeatIndex;
  private int lastBeatIndex = -1;
  private int difficultyFlags;
  private int phase;
  public int bonusMultiplier;
  boolean wasMissed;
  private long phaseEndTime;
  private final int maxNotes = 10;
  private final int laneCount = 2;
  private int missedNotes;
  private int shakeTimer;
  /**
   * One row per note: [0] state (0 empty, 1 active but hidden and unhittable, 2 hittable, 3
   * perfect, 4 good, 5 weak hit, 6 miss), [1] direction code 0 to 3, [2] x, [3] y, [4] x step per
   * update, [5] upward speed per update.
   */
  private int[][] notes = new int[maxNotes][6];
  private final int stateEmpty = 0;
  private final int stateWaiting = 1;
  private final int stateReady = 2;
  private final int stateHit = 3;
  private final int stateGood = 4;
  private final int stateMiss = 5;
  private final int laneLeft = 0;
  private final int laneDown = 1;
  private final int laneUp = 2;
  private final int laneRight = 3;
  private final int kindTap = 0;
  private final int kindHold = 1;
  private final int kindSlide = 2;
  private final int kindFlick = 3;
  private final int kindSpin = 4;
  private final int kindJump = 5;
  private final int kindBurst = 6;
  private final int flagNone = 0;
  private final int holdLimit = 5;
  private final int spawnStartY = 180;
  private final int spawnEndY = 80;
  /**
   * Vertical shift of the hit line from y = 80; on difficulties other than 0 it swings like a
   * spring in reset.
   */
  private int levelOffsetY;
  private int levelOffsetVelocity;
  private final int shiftSmall = 8;
  private final int shiftMid = 16;
  private final int shiftLarge = 24;
  private final int shiftXL = 32;
  private int maxNoteY;
  /**
   * Loop counter shared by recycleNotes, updateNotes and render, so none of them may be called
   * from inside another's note loop.
   */
  private int loopIndex;
  private int noteSpacing;
  /**
   * Starts at 0 and is reset to 0 on level-up; each hidden state-1 spawn lowers it, and new notes
   * can be hittable only while it is at most 0.
   */
  private int spawnBudget;
  private int shakeOffset;
  /**
   * Set to 12 by a perfect hit and 5 by a good one; render counts it down and uses it as the
   * jitter range of the hit box.
   */
  private int flashTimer;
  private final int lanePixelW = 72;
  private final int lanePixelH = 48;

  /**
   * Returns gameOver, so it turns true once the round has finished.
   */
  public boolean isActive()
  {
    return this.gameOver;
  }

  /**
   * Sets the engine's screenState to 2 as a side effect and returns the round's score.
   */
  public int getState() {
    GameEngine.screenState = 2;
    return this.score;
  }

  /**
   * Maps the track number to animation file 1 to 6 (9 and any value not listed give 6), loads that
   * file and indexes its entries.
   */
  public void loadTrack(int track)
  {
    int stageFile;
    switch (track) {
    case 0:
      stageFile = 3;
      break;
    case 1:
      stageFile = 1;
      break;
    case 2:
    case 4:
      stageFile = 2;
      break;
    case 3:
    case 6:
    case 10:
      stageFile = 3;
      break;
    case 5:
    case 8:
    case 11:
      stageFile = 4;
      break;
    case 7:
      stageFile = 5;
      break;
    case 9:
    default:
      stageFile = 6;
    }

    int i = 0;
    this.loopStart = 0;
    // Format: an int signature, a pair count n, then 2n ints. Any exception is swallowed, so the
    // scans below run on whatever frameData then holds.
    try {
      InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/freestyle_0").append(stageFile).append(".fs3").toString());
      DataInputStream in = new DataInputStream(stream);
      int id = in.readInt();
      // file signature
      if (id == 322376503) {
        this.frameData = null;
        System.gc();
        int pairCount = in.readInt();
        this.frameData = new int[pairCount << 1];
        for (i = 0; i < pairCount << 1; i++) {
          this.frameData[i] = in.readInt();
        }
      }
      in.close();
    } catch (Exception id) {
    }
    // The first pass counts type-1 entries (byte 1 of each entry's second int) and keeps the last
    // type-3 index as loopStart; the second pass fills beatTimes with the type-1 indexes. For
    // entries at 0, 2 and 4 with types 0, 1 and 3, beatTimes is {2} and loopStart is 4.
    int beatCount = 0;
    for (i = 0; i < this.frameData.length; i += 2) {
      this.noteType = (byte) (0xFF & this.frameData[(i + 1)] >> 8);
      if (this.noteType == 1) {
        beatCount++;
      }
      if (this.noteType == 3) {
        this.loopStart = i;
      }
    }
    this.beatTimes = new int[beatCount];
    int idx = 0;
    for (i = 0; i < this.frameData.length; i += 2) {
      this.noteType = (byte) (0xFF & this.frameData[(i + 1)] >> 8);
      if (this.noteType == 1) {
        this.beatTimes[idx] = i;
        idx++;
      }
    }
    this.frameIndex = 0;
  }

  /**
   * Starts a round at player position (x, y). On first use it also opens tutorial dialog 222 and
   * sets waiting, which pauses reset until the dialog ends.
   */
  public void handleInput(int x, int y, int standMode)
  {
    if (GameSettings.tutorialFlags[5] == 0) {
      this.waiting = true;
      GameEngine.dialog.play(222);
      GameSettings.tutorialFlags[5] = 2;
    }
    this.lastInput = 0;
    // Level is set one below its starting value because advanceLevel adds one: difficulty 0 starts
    // at 1, 1 at 4 and 2 at 5. levelBase lets the HUD count levels from this start.
    switch (GameSettings.difficulty) {
    case 0:
      this.level = 0;
      this.levelBase = 0;
      break;
    case 1:
      this.level = 3;
      this.levelBase = 3;
      break;
    case 2:
      this.level = 4;
      this.levelBase = 4;
    }

    this.holdCount = 0;
    this.bonusPhase = false;
    this.nextThreshold = 0;
    this.levelAdvanced = false;
    // Runs before difficultyFlags and clockLimit are set below; this works because on this first
    // call level is 1 or level - 1 equals levelBase, so the level-up branch with its sound and
    // clock bonus is skipped.
    advanceLevel();
    this.warmupCount = startDelay;

    loadTrack(1);
    // Bit 0 picks the clock bonus per level-up in advanceLevel: 4 when set, otherwise 10 + 16 ×
    // level.
    this.difficultyFlags = standMode;
    this.phase = 0;
    this.gameOver = false;
    this.frameIndex = 0;
    this.nextBeatIndex = 0;
    this.lastBeatIndex = -1;
    this.tickCounter = 0;
    this.hitPending = false;
    this.missPending = false;
    this.pendingScore = 0;
    this.score = 0;
    this.screenX = x;
    this.screenY = y;
    // Camera centre sits 60 px right of and 32 px above the player position.
    this.viewCenterX = (this.screenX + 60);
    this.viewCenterY = (this.screenY - 32);
    this.slideOffset = -256;
    this.slideSpeed = 0;
    this.lastTickTime = System.currentTimeMillis();
    this.speedLevel = 2;
    this.spawnCountdown = 3;
    this.baseTickInterval = 60;
    this.tickInterval = this.baseTickInterval;
    this.phaseStartTime = System.currentTimeMillis();
    // Empties every note row; the advanceLevel call above only cleared rows still below y = 384.
    resetNotes();
    this.energy = 0;
    this.progress = 0;
    this.clockLimit = timeLimit;
    this.clockTicks = 0;
    this.wasMissed = false;
    this.levelOffsetVelocity = 0;
    // hitBonus is the progress per perfect hit, so 17, 13 or 16 means 6, 8 or 7 perfects fill the
    // 100-point bar; levelOffsetY is the spring's starting displacement.
    if (GameSettings.difficulty == 0) {
      this.hitBonus = 17;
      this.levelOffsetY = 0;
    } else if (GameSettings.difficulty == 1) {
      this.hitBonus = 13;
      this.levelOffsetY = 5;
    } else {
      this.hitBonus = 16;
      this.levelOffsetY = 7;
    }
  }

  /**
   * One update: while the tutorial dialog is up it only advances the dialog; otherwise it drives
   * the phase machine, and phase 3 calls updateNotes.
   */
  public void reset() {
    if (this.waiting) {
      GameEngine.dialog.update();
      if (GameEngine.isDialogDone()) {
        this.waiting = false;
        // Restarts the phase timer so time spent in the dialog is not counted toward the intro
        // delay or the clock.
        this.phaseStartTime = System.currentTimeMillis();
      }
      return;
    }
    switch (this.phase) {
    case 0:
      // Intro holds for 3 s after phaseStartTime, or 6 s in EffectManager slow mode.
      if (((!EffectManager.slowMode) && (System.currentTimeMillis() - this.phaseStartTime > 3000L)) || ((EffectManager.slowMode) && (System.currentTimeMillis() - this.phaseStartTime > 6000L))) {
        this.phase = 1;
        this.phaseStartTime = System.currentTimeMillis();
      }
      break;
    case 1:
      if (GameEngine.isStartPressed()) {
        GameEngine.playMusic();
        // Phases 4 and 5 each last one update before play: 4 resets the tick timer, 5 rewinds the
        // animation and beat counters, and then phase 3 begins.
        this.phase = 4;
        this.phaseStartTime = System.currentTimeMillis();
        this.warmupCount = startDelay;
      }
      break;
    case 2:
      // phaseEndTime is stamped when phase 3 ends, so the result pose shows for 2.5 s before
      // gameOver is set.
      if (System.currentTimeMillis() - this.phaseEndTime > 2500L) {
        GameEngine.stopMusic();
        this.gameOver = true;
      }
      break;
    case 3:
      // warmupCount drops once per update, not per second, and holds still during the bonus phase.
      if ((!this.bonusPhase) && (this.warmupCount > 0)) {
        this.warmupCount -= 1;
      }
      // Every 1.2 s of play adds one miss once warm-up has ended; the game ends when clockTicks
      // passes clockLimit.
      if (System.currentTimeMillis() - this.phaseStartTime > 1200L) {
        if ((!this.bonusPhase) && (!this.waiting) && (this.warmupCount <= 0)) {
          this.clockTicks += 1;
        }
        // The 1.2 s timer restarts even when no tick is counted, so warm-up and bonus time are not
        // banked for later.
        this.phaseStartTime = System.currentTimeMillis();
      }
      if (this.clockTicks > this.clockLimit) {
        this.phase = 2;
        this.phaseEndTime = System.currentTimeMillis();
      }
      // Spring motion of the hit line: velocity drops by one while the offset is above 0 and rises
      // by one otherwise. From offset 5 and velocity 0 the offset goes 4, 2, -1, -3, -4, -4, -3,
      // -1, 2, 4, 5, 5 and then repeats every 12 updates.
      if (GameSettings.difficulty != 0) {
        if (this.levelOffsetY > 0) {
          this.levelOffsetVelocity -= 1;
        } else {
          this.levelOffsetVelocity += 1;
        }
        this.levelOffsetY += this.levelOffsetVelocity;
      }
      updateNotes();
      break;
    case 4:
      this.phase = 5;
      this.speedLevel = 2;
      this.lastTickTime = System.currentTimeMillis();
      break;
    case 5:
      this.phase = 3;
      this.frameIndex = 0;
      this.nextBeatIndex = 0;
      this.lastBeatIndex = -1;
    }
  }

  /**
   * Raises level by one and rederives spawn pacing; the level-up effects (sound, clock bonus, and
   * levelAdvanced so advanceFrame reloads the animation) are skipped for a round's starting level.
   */
  private void advanceLevel()
  {
    this.level += 1;
    if ((this.level > 1) && (this.level - 1 != this.levelBase)) {
      this.levelAdvanced = true;
      if (this.tickInterval > 70) {
        this.tickInterval -= 3;
      }
      GameEngine.playSound(89, 0);
      if ((this.difficultyFlags & 0x1) > 0)
        this.clockLimit += 4;
      else {
        // With bit 0 of difficultyFlags clear, reaching level 5 adds 10 + 80 = 90 to clockLimit.
        this.clockLimit += 10 + (this.level << 4);
      }
    }

    // spawnInterval falls by one per level from 40 and is 25 from level 12 on; spawnRate is 240
    // divided by it, so level 4 gives 36 and 6.
    if (this.level < 12)
      this.spawnInterval = (40 - this.level);
    else {
      this.spawnInterval = 25;
    }
    this.spawnRate = (240 / this.spawnInterval);
    this.points = 0;
    // Points target is 50 + 100 × level, so 450 at level 4.
    this.nextThreshold = (50 + 100 * this.level);
    this.missedNotes = 0;
    // Only rows still below y = 384 are cleared, so the new level's spawns replace them while
    // notes already on screen keep moving.
    recycleNotes(true);
  }

  private void resetNotes() {
    recycleNotes(false);
  }

  /**
   * Empties note rows: all of them, or with offScreenOnly only those whose y is greater than 384.
   */
  private void recycleNotes(boolean offScreenOnly) {
    for (this.loopIndex = 0; this.loopIndex < this.notes.length; this.loopIndex += 1)
      if (offScreenOnly) {
        if (this.notes[this.loopIndex][3] > 384)
          this.notes[this.loopIndex][0] = 0;
      }
      else
        this.notes[this.loopIndex][0] = 0;
  }

  /**
   * One play update: spawns notes into empty rows, moves the others, judges any arrow press,
   * applies score, checks the progress bar for the bonus phase and level-up, clamps energy, then
   * steps the animation.
   */
  private void updateNotes()
  {
    // Gap between new notes shrinks 2 px per level to at least 48; maxNoteY becomes the largest y
    // of any active note, at least 352, plus that gap, so spawns never start above y = 352.
    this.noteSpacing = (72 - (this.level << 1));
    if (this.noteSpacing < 48) {
      this.noteSpacing = 48;
    }
    this.maxNoteY = 352;
    for (this.loopIndex = 0; this.loopIndex < this.notes.length; this.loopIndex += 1) {
      if ((this.notes[this.loopIndex][0] != 0) && (this.notes[this.loopIndex][3] > this.maxNoteY)) {
        this.maxNoteY = this.notes[this.loopIndex][3];
      }
    }
    this.maxNoteY += this.noteSpacing;
    this.activeCount = 0;
    for (this.loopIndex = 0; this.loopIndex < this.notes.length; this.loopIndex += 1) {
      if (this.notes[this.loopIndex][0] == 0) {
        // No new notes are spawned during the bonus phase, so the field drains.
        if (!this.bonusPhase) {
          // The bar 1000 - 25 × level drops as the level rises (900 at level 4); when the roll is
          // above it the note spawns as state 1, active but hidden and unhittable.
          if ((this.spawnBudget <= 0) && (GameEngine.random(1000) <= 1000 - (this.level * 25))) {
            this.notes[this.loopIndex][0] = 2;
          } else {
            this.notes[this.loopIndex][0] = 1;
            this.spawnBudget -= 1;
          }
          this.notes[this.loopIndex][1] = GameEngine.random(4);
          this.notes[this.loopIndex][4] = 0;
          this.notes[this.loopIndex][5] = (5 + (this.level >> 2));
          // Notes rise by their speed each update, so the start y is 80 plus whole speed steps up
          // to at least maxNoteY, which makes the note pass exactly through y = 80. At level 4
          // with no active notes: gap 64, speed 6, maxNoteY 416, and y steps from 80 to 416 in 56
          // steps.
          this.notes[this.loopIndex][2] = 180;
          this.notes[this.loopIndex][3] = 80;
          while (this.notes[this.loopIndex][3] < this.maxNoteY) {
            this.notes[this.loopIndex][3] += this.notes[this.loopIndex][5];
          }
          this.maxNoteY += this.noteSpacing;
        }
      } else {
        // activeCount counts rows active at the start of this update, including ones removed
        // below; the bonus phase waits for it to reach 0.
        this.activeCount += 1;
        // In the bonus phase, notes still below y = 352 are removed before they appear.
        if ((this.bonusPhase) && ((this.notes[this.loopIndex][3] > 352) || (this.notes[this.loopIndex][3] < -32)))
        {
          this.notes[this.loopIndex][0] = 0;
        }

        this.notes[this.loopIndex][2] += this.notes[this.loopIndex][4];
        this.notes[this.loopIndex][3] -= this.notes[this.loopIndex][5];
        // Any note moving past x 272 or above y -32 is freed and counted in missedNotes, whether
        // or not it was hit.
        if ((this.notes[this.loopIndex][2] > 272) || (this.notes[this.loopIndex][3] < -32)) {
          this.notes[this.loopIndex][0] = 0;
          this.missedNotes += 1;
        } else if ((this.notes[this.loopIndex][3] < 80 + this.levelOffsetY - 24) && (this.notes[this.loopIndex][0] == 2)) {
          this.energy += 8;
          this.notes[this.loopIndex][0] = 6;
          GameEngine.playSound(71, 0, 0, -80);
          this.pendingScore = -25;
        }
      }
    }

    // Any arrow flag triggers judging against the state-2 note nearest the hit line; all four
    // flags are cleared afterwards, so each press is judged once and a press with no note within
    // 32 px does nothing.
    if (GameEngine.keyHitUp | GameEngine.keyHitDown | GameEngine.keyHitLeft | GameEngine.keyHitRight)
    {
      int hitNote = -1;
      int hitDist = 1000;
      for (this.loopIndex = 0; this.loopIndex < this.notes.length; this.loopIndex += 1) {
        if ((this.notes[this.loopIndex][0] == 2) && (Math.abs(80 + this.levelOffsetY - this.notes[this.loopIndex][3]) < hitDist)) {
          hitNote = this.loopIndex;
          hitDist = Math.abs(80 + this.levelOffsetY - this.notes[this.loopIndex][3]);
        }
      }

      if ((hitNote > -1) && (hitDist <= 32)) {
        // Direction codes map to keys as 0 up, 1 right, 2 down, 3 left; a wrong key counts as a
        // miss.
        if (((this.notes[hitNote][1] == 0) && (GameEngine.keyHitUp)) || ((this.notes[hitNote][1] == 1) && (GameEngine.keyHitRight)) || ((this.notes[hitNote][1] == 2) && (GameEngine.keyHitDown)) || ((this.notes[hitNote][1] == 3) && (GameEngine.keyHitLeft)))
        {
          // Windows by distance: under 8 is perfect (30 + 2 × level, full hitBonus progress, flash
          // 12), under 16 good (20 + level, a quarter of hitBonus, flash 5), under 24 weak (10),
          // and 24 to 32 a miss. At level 4 a perfect earns 38 and a good 24.
          if (hitDist < 8) {
            this.flashTimer = 12;
            this.notes[hitNote][0] = 3;
            this.energy -= 0;
            this.progress += this.hitBonus;
            this.pendingScore = (30 + (this.level << 1));
            GameEngine.playSound(80, 2, 0, -80);
          } else if (hitDist < 16) {
            this.flashTimer = 5;
            this.notes[hitNote][0] = 4;
            this.progress += (this.hitBonus >> 2);
            this.pendingScore = (20 + this.level);
            GameEngine.playSound(79, 2, 0, -80);
          } else if (hitDist < 24) {
            this.notes[hitNote][0] = 5;
            this.pendingScore = 10;
            GameEngine.playSound(78, 2, 0, -80);
          } else {
            this.notes[hitNote][0] = 6;
            this.energy += 8;
          }
        } else {
          this.notes[hitNote][0] = 6;
          this.energy += 8;
        }
      }
      GameEngine.keyHitUp = (GameEngine.keyHitRight = GameEngine.keyHitDown = GameEngine.keyHitLeft = false);
    }
    // Positive scores go to both score and the level's points; penalties only reduce points,
    // floored at 0, and start a 5-update shake.
    if (this.pendingScore > 0) {
      this.score += this.pendingScore;
      this.points += this.pendingScore;
      this.pendingScore = 0;
    } else if (this.pendingScore < 0) {
      this.shakeTimer = 5;
      this.points += this.pendingScore;
      this.pendingScore = 0;
      if (this.points < 0) {
        this.points = 0;
      }
    }

    // Filling the bar enters the bonus phase; after 31 updates with no active notes the level
    // rises, the bar empties and spawning resumes after a new warm-up.
    if (this.progress >= maxProgress) {
      this.progress = maxProgress;
      if (this.bonusPhase) {
        if (this.activeCount == 0) {
          this.holdCount += 1;
          if (this.holdCount > 30) {
            this.bonusPhase = false;
            this.warmupCount = startDelay;
            this.holdCount = 0;
            advanceLevel();
            this.progress = 0;
            this.spawnBudget = 0;
            EffectManager fx = GameEngine.effects;
            // Three bursts at x 35, 60 and 85 along the progress bar at y 280 mark the level-up.
            fx.spawnBurst(60, 280, 60, 280, 40);
            fx.spawnBurst(35, 280, 60, 280, 40);
            fx.spawnBurst(85, 280, 60, 280, 40);
          }
        }
      }
      else this.bonusPhase = true;
    }

    if (this.energy >= maxEnergy) {
      this.energy = maxEnergy;
    }
    else if (this.energy < 0) {
      this.energy = 0;
    }

    advanceFrame(this.tickInterval);
  }

  /**
   * Moves one entry (two ints) forward once more than tickInterval ms have passed since the last
   * step; on wrap it jumps to loopStart and, after a level-up, loads the new level's animation
   * (level 5 uses file 4). animFrame cycles 0 to 3 for the ball.
   */
  public void advanceFrame(int tickInterval) {
    if (System.currentTimeMillis() - this.lastTickTime > tickInterval) {
      this.lastTickTime = System.currentTimeMillis();
      this.frameIndex += 2;
      if (this.frameIndex >= this.frameData.length) {
        this.frameIndex = this.loopStart;
        if (this.levelAdvanced) {
          this.levelAdvanced = false;
          loadTrack(this.level);
        }
      }
      this.animFrame += 1;
      if (this.animFrame > 3)
        this.animFrame = 0;
    }
  }

  /**
   * Slides the camera in, queues the phase's character sprites and flushes them, then paints the
   * hit box, effects, notes and the phase's text or HUD.
   */
  public void render(Graphics g, SpriteCanvas spriteRenderer)
  {
    g.setClip(0, 0, 240, 320);

    spriteRenderer.setGraphics(g);

    spriteRenderer.setCameraCenter(this.viewCenterX + this.slideOffset, this.viewCenterY);
    // Slide-in eases at 1, 2, 3, then 4 px per frame: from -256 it takes 66 frames to reach 0,
    // after which slideSpeed is cleared.
    if (this.slideOffset < 0) {
      if (this.slideSpeed < 4) {
        this.slideSpeed += 1;
      }
      this.slideOffset += this.slideSpeed;
      if (this.slideOffset > 0) {
        this.slideOffset = 0;
        this.slideSpeed = 0;
      }
    }
    // Guards renderTrackFrame, which reads frameIndex + 1, against an index past the end of
    // frameData.
    if (this.frameIndex >= this.frameData.length) {
      this.frameIndex = this.loopStart;
    }
    System.out.println(new StringBuffer().append(" gamemode=").append(this.phase).toString());
    switch (this.phase) {
    case 0:
    case 1:
    case 4:
      // Before play the character shows pose 3; after the round, a pose picked from the score.
      GameEngine.catSprite.drawAnimated(spriteRenderer, this.screenX, this.screenY, 3);
      break;
    case 2:
      GameEngine.catSprite.drawAnimated(spriteRenderer, this.screenX, this.screenY, GameEngine.catSprite.pickFrame(this.score));
      break;
    case 3:
      // During the bonus phase, once the field has been empty for an update, the track animation
      // is replaced by pose 6.
      if ((!this.bonusPhase) || (this.holdCount <= 0)) {
        renderTrack(g, spriteRenderer, this.screenX, this.screenY, this.frameIndex);
        break;
      }
      GameEngine.catSprite.drawAnimated(spriteRenderer, this.screenX, this.screenY, 6);
      break;
    case 5:
      this.currentSprite = spriteBase;
      // Phase 5 queues the shadow and the character at frame speedLevel, anchored at bottom centre
      // 8 px above the position.
      spriteRenderer.addObjectSimple(GameEngine.playerShadowId, 0, 0, this.screenX, this.screenY - 1, spriteRenderer.objectSprites[GameEngine.playerShadowId].getWidth() >> 1, spriteRenderer.objectSprites[GameEngine.playerShadowId].getHeight() >> 1);
      spriteRenderer.addObjectSimple(spriteBase, this.speedLevel, 0, this.screenX, this.screenY - 8, spriteRenderer.objectSprites[this.currentSprite].getWidth() >> 1, spriteRenderer.objectSprites[this.currentSprite].getHeight() - 8);
    }

    if ((GameSettings.difficulty == 0) || (GameSettings.difficulty == 2)) {
      GameEngine.drawOverlay(g, spriteRenderer);
    }

    // Flushes everything queued by the addObject calls; the direct drawing below lands on top of
    // it.
    spriteRenderer.render();

    // Hit box is 48 × 32 around (180, hit line), shifted right by half of -slideOffset so it
    // slides in with the scene; each edge gets its own jitter of -flashTimer / 2 plus a random
    // amount, a base of -6 right after a perfect hit.
    this.shakeOffset = (-(this.flashTimer >> 1) + GameEngine.random(this.flashTimer));
    GameEngine.drawLine(g, 156 - (this.slideOffset >> 1), 80 + this.levelOffsetY - 16 + this.shakeOffset, 204 - (this.slideOffset >> 1), 80 + this.levelOffsetY - 16 + this.shakeOffset);
    this.shakeOffset = (-(this.flashTimer >> 1) + GameEngine.random(this.flashTimer));
    GameEngine.drawLine(g, 156 - (this.slideOffset >> 1), 80 + this.levelOffsetY + 16 + this.shakeOffset, 204 - (this.slideOffset >> 1), 80 + this.levelOffsetY + 16 + this.shakeOffset);
    this.shakeOffset = (-(this.flashTimer >> 1) + GameEngine.random(this.flashTimer));
    GameEngine.drawLine(g, 156 - (this.slideOffset >> 1) + this.shakeOffset, 80 + this.levelOffsetY - 16, 156 - (this.slideOffset >> 1) + this.shakeOffset, 80 + this.levelOffsetY + 16);
    this.shakeOffset = (-(this.flashTimer >> 1) + GameEngine.random(this.flashTimer));
    GameEngine.drawLine(g, 204 - (this.slideOffset >> 1) + this.shakeOffset, 80 + this.levelOffsetY - 16, 204 - (this.slideOffset >> 1) + this.shakeOffset, 80 + this.levelOffsetY + 16);

    // flashTimer drops once per render and bursts spawn only while it is above 8, so a perfect
    // (12) gives three bursts and a good (5) none.
    if (this.flashTimer > 0) {
      this.flashTimer -= 1;
      if (this.flashTimer > 8) {
        GameEngine.effects.spawnBurst(168 + GameEngine.random(24), 80 + this.levelOffsetY - 12 + GameEngine.random(24), 168 + GameEngine.random(24), 80 + this.levelOffsetY - 12 + GameEngine.random(24), 24);
      }
    }
    EffectManager fx = GameEngine.effects;
    fx.update();
    fx.draw(g);

    // Only states 2 and above are drawn, so state-1 notes stay invisible; judged notes keep
    // drawing in their result colour as they drift off.
    for (this.loopIndex = 0; this.loopIndex < this.notes.length; this.loopIndex += 1) {
      if (this.notes[this.loopIndex][0] >= 2) {
        switch (this.notes[this.loopIndex][0]) {
        case 3:
          g.setColor(16636195);
          break;
        case 4:
          g.setColor(17646);
          break;
        case 5:
        case 6:
          g.setColor(16711680);
          break;
        default:
          g.setColor(13421789);
        }

        g.fillRect(this.notes[this.loopIndex][2] - 11, this.notes[this.loopIndex][3] - 11, 22, 22);
        GameEngine.freestyleArrowSprite.setRefPixelPosition(this.notes[this.loopIndex][2], this.notes[this.loopIndex][3]);
        // Arrow sprite transform per direction code; code 0 uses the image untransformed.
        switch (this.notes[this.loopIndex][1]) {
        case 0:
          GameEngine.freestyleArrowSprite.setTransform(0);
          break;
        case 1:
          GameEngine.freestyleArrowSprite.setTransform(5);
          break;
        case 2:
          GameEngine.freestyleArrowSprite.setTransform(3);
          break;
        case 3:
          GameEngine.freestyleArrowSprite.setTransform(6);
        }

        GameEngine.freestyleArrowSprite.paint(g);
      }
    }

    // Text layer by state: tutorial dialog, intro message, press-key prompt, otherwise the HUD.
    if (this.waiting) {
      GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].setFrame(0);
      GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].setPosition(2, 84);
      GameEngine.spriteCanvas.objectSprites[GameEngine.graffitiGuideId].paint(g);
      GameEngine.dialog.paint(g);
      GameEngine.drawSoftKeys(g, -1, 3);
    } else if (this.phase == 0) {
      GameEngine.drawMessage(g, 53);
    } else if (this.phase == 1) {
      GameEngine.drawPressKey(g);
    } else {
      g.setColor(65280);
      // Bar width is progress / 2, so a full bar of 100 fills the 50 px meter.
      g.fillRect(35 - (this.slideOffset >> 1), 280, this.progress >> 1, 12);
      GameEngine.drawMeter(g, 35 - (this.slideOffset >> 1), 280, 50, 12);
      GameEngine.drawDigits(g, 19, 43, 1, 17, 0);
      // Level shown counts from levelBase, so every difficulty starts the display at 1.
      GameEngine.drawCounter(g, 37, 20, 2, 15, this.level - this.levelBase, 2);
      GameEngine.drawHud(g, this.clockLimit - this.clockTicks, this.score, -1);
    }
  }

  /**
   * Queues the entry through spriteRenderer instead of painting directly.
   */
  public void renderTrack(Graphics g, SpriteCanvas spriteRenderer, int drawX, int drawY, int frameIndex)
  {
    renderTrackFrame(g, spriteRenderer, drawX, drawY, frameIndex, false);
  }

  /**
   * Decodes one animation entry and draws the character, its shadow and, when noteFlag is 0, the
   * ball with its shadow, the ball raised by heightOffset. With paintDirectly it paints at once,
   * turning each anchor into a top-left position; otherwise it queues objects for
   * spriteRenderer.render().
   */
  public void renderTrackFrame(Graphics g, SpriteCanvas spriteRenderer, int drawX, int drawY, int frameIndex, boolean paintDirectly)
  {
    // each frame is two packed ints: sprite, frame, x and y offset; height, look-ahead, type and flag
    this.currentSprite = ((0xFF & this.frameData[frameIndex] >> 24) + spriteBase);
    this.spriteFrame = (0xFF & this.frameData[frameIndex] >> 16);
    // Offsets, height and the second int's other fields are signed bytes through the (byte) cast,
    // so 0xFE reads as -2; sprite and frame stay 0 to 255.
    this.offsetX = ((byte)(0xFF & this.frameData[frameIndex] >> 8));
    this.offsetY = ((byte)(0xFF & this.frameData[frameIndex] >> 0));
    this.heightOffset = ((byte)(0xFF & this.frameData[(frameIndex + 1)] >> 24));
    this.lookAhead = ((byte)(0xFF & this.frameData[(frameIndex + 1)] >> 16));
    this.noteType = ((byte)(0xFF & this.frameData[(frameIndex + 1)] >> 8));
    this.noteFlag = ((byte)(0xFF & this.frameData[(frameIndex + 1)] >> 0));

    if (paintDirectly) {
      // Type 2 entries draw the character with transform 2, other types with 0.
      if (this.noteType == 2)
        GameEngine.spriteCanvas.objectSprites[this.currentSprite].setTransform(2);
      else {
        GameEngine.spriteCanvas.objectSprites[this.currentSprite].setTransform(0);
      }
      GameEngine.spriteCanvas.objectSprites[GameEngine.playerShadowId].setFrame(0);
      GameEngine.spriteCanvas.objectSprites[GameEngine.playerShadowId].setPosition(drawX - (spriteRenderer.objectSprites[GameEngine.playerShadowId].getWidth() >> 1), drawY - 1 - (spriteRenderer.objectSprites[GameEngine.playerShadowId].getHeight() >> 1));
      GameEngine.spriteCanvas.objectSprites[GameEngine.playerShadowId].paint(g);
      GameEngine.spriteCanvas.objectSprites[this.currentSprite].setFrame(this.spriteFrame);
      GameEngine.spriteCanvas.objectSprites[this.currentSprite].setPosition(drawX - (spriteRenderer.objectSprites[this.currentSprite].getWidth() >> 1), drawY - 8 - (spriteRenderer.objectSprites[this.currentSprite].getHeight() - 8));
      GameEngine.spriteCanvas.objectSprites[this.currentSprite].paint(g);
      if (this.noteFlag == 0) {
        GameEngine.spriteCanvas.objectSprites[GameEngine.ballShadowId].setFrame(0);
        GameEngine.spriteCanvas.objectSprites[GameEngine.ballShadowId].setPosition(drawX + this.offsetX - (spriteRenderer.objectSprites[GameEngine.ballShadowId].getWidth() >> 1), drawY + this.offsetY - spriteRenderer.objectSprites[GameEngine.ballShadowId].getHeight());
        GameEngine.spriteCanvas.objectSprites[GameEngine.ballShadowId].paint(g);
        GameEngine.spriteCanvas.objectSprites[GameEngine.ballId].setFrame(this.animFrame);
        GameEngine.spriteCanvas.objectSprites[GameEngine.ballId].setPosition(drawX + this.offsetX - (spriteRenderer.objectSprites[GameEngine.ballId].getWidth() >> 1), drawY + this.offsetY - spriteRenderer.objectSprites[GameEngine.ballId].getHeight() - this.heightOffset);
        GameEngine.spriteCanvas.objectSprites[GameEngine.ballId].paint(g);
      }
    } else {
      // Queued placement uses the same anchors as the direct branch: shadow centred 1 px above
      // (drawX, drawY), ball bottom-centred at the offset point.
      spriteRenderer.addObjectSimple(GameEngine.playerShadowId, 0, 0, drawX, drawY - 1, spriteRenderer.objectSprites[GameEngine.playerShadowId].getWidth() >> 1, spriteRenderer.objectSprites[GameEngine.playerShadowId].getHeight() >> 1);
      if (this.noteType == 2)
        spriteRenderer.addObjectWithTransform(this.currentSprite, this.spriteFrame, 0, drawX, drawY - 8, 2);
      else {
        spriteRenderer.addObjectWithTransform(this.currentSprite, this.spriteFrame, 0, drawX, drawY - 8, 0);
      }
      if (this.noteFlag == 0) {
        spriteRenderer.addObjectSimple(GameEngine.ballShadowId, 0, 0, drawX + this.offsetX, drawY + this.offsetY, spriteRenderer.objectSprites[GameEngine.ballShadowId].getWidth() >> 1, spriteRenderer.objectSprites[GameEngine.ballShadowId].getHeight());
        spriteRenderer.addObjectWithZOffset(GameEngine.ballId, this.animFrame, 0, drawX + this.offsetX, drawY + this.offsetY, spriteRenderer.objectSprites[GameEngine.ballId].getWidth() >> 1, spriteRenderer.objectSprites[GameEngine.ballId].getHeight(), this.heightOffset);
      }

      // Trail is drawn only while CatSprite.mode is 2, with its budget reset to 5 each frame.
      if (CatSprite.mode == 2) {
        GameEngine.catSprite.trailBudget = 5;
        GameEngine.catSprite.drawTrail(spriteRenderer, drawX + this.offsetX, drawY + this.offsetY, this.heightOffset);
      }
    }
  }
}
