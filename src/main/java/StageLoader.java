/*
 * Loads a MIDP game's stage and shared assets in small increments, so each call does one bounded
 * chunk of work. requestLoad records the target zone and level and rewinds loadStep. advanceLoad
 * is then called repeatedly: it reads the map, the per-level tile data and the background slot
 * images (through loadSprite), and swaps zone props only when the zone differs from the last
 * completed load. It returns true once step 20 is done. loadAssets is a separate, caller-stepped
 * sequence for shared images and object ids, and most ids that advanceLoad's prop steps fill are
 * the ones loadAssets reserves at steps 36 to 86. All state is static, so every instance shares
 * it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class StageLoader {
	/**
	 * Set to 100 only by loadAssets, once its step reaches 100; nothing here sets an intermediate
	 * value.
	 */
	public static int loadProgress;
	/**
	 * Set true by requestLoad; nothing in this class clears it.
	 */
	public static boolean mapReady;
	/**
	 * Index of the next advanceLoad step: 0 reads the map, 1 the tile data, 2 to 9 the level's
	 * timer and slot images, and 12 to 20 the zone props. advanceLoad increments it after every
	 * call and finishes once it passes 20.
	 */
	public static int loadStep;
    /**
     * Counter for object ids handed out by loadAssets. Step 21 seeds it at 24, just past the fixed
     * ids 0 to 23 used by steps 12 to 21. Every later id, whether only reserved or also loaded,
     * takes the current value and then increments it, so the ids come out as traced below only
     * when steps run in ascending order.
     */
    private static int nextSpriteId;
    /**
     * Zone and level of the last completed advanceLoad run. The -1 start means the first load
     * always counts as a zone change and loads the zone props.
     */
    private static int lastZone = -1;
    private static int lastLevel = -1;
    /**
     * Per zone (rows 0 to 2) and slot (columns 0 to 15), the image number loadSprite last put into
     * that slot, or -1 for none.
     */
    private static int[][] slotImages;
    /**
     * Target set by requestLoad and read by advanceLoad to build resource names; for example, zone
     * 1 and level 2 give /1_2.map and /1_2.dat.
     */
    private static int zone;
    private static int level;

    /**
     * Only records the target and rewinds loadStep to 0; all real work happens in later
     * advanceLoad calls. It always returns false.
     */
    public boolean requestLoad(int newZone, int newLevel) {
    	mapReady = true;
    	loadStep = 0;
    	zone = newZone;
    	level = newLevel;
    	return false;
    }

    /**
     * Performs the single step named by loadStep, then advances it. Returns true on the call that
     * completes step 20, or on the shortcut taken at the tile-data step, and false otherwise.
     * Steps 10, 11, 17 and 19, and any slot step a level does not list, do nothing but still use
     * up a call. On a zone change the full run takes 21 calls, one for each step from 0 to 20.
     */
    public boolean advanceLoad() {
    	if(loadStep == 0) {
    		// Step 0 names the map from zone and level; for example, zone 0 and level 3 give
    		// /0_3.map.
    		GameEngine.spriteCanvas.loadMap("/" + zone + "_" + level + ".map");
    	} else {
    		levelSetup: {
    			if(loadStep == 1) {
    				try {
    					// Step 1 reads the same-named .dat resource. tileData must already be
    					// sized, because its dimensions decide how many ints are read.
    					DataInputStream dataStream = new DataInputStream(this.getClass().getResourceAsStream("/" + zone + "_" + level + ".dat"));

    					// Fills row-major, all of row 0 first, one big-endian int per cell as
    					// DataInputStream reads it. Every row is read with row 0's length.
    					for(int row = 0; row < GameEngine.tileData.length; ++row) {
    						for(int col = 0; col < GameEngine.tileData[0].length; ++col) {
    							GameEngine.tileData[row][col] = dataStream.readInt();
    						}
    					}

    					dataStream.close();
    				} catch (Exception e) {
    					;
    				}

    				// The zone's sprites are still loaded: skip straight to the end
    				if(zone == lastZone && zone == 0 && lastLevel > 1 && level > 1) {
    					// Setting 21 makes the final increment yield 22, so this same call returns
    					// true and steps 2 to 20 never run. For example, zone 0 going from level 2
    					// to level 4 finishes after two calls. Levels 2 to 4 share one slot-image
    					// table and one timer constant below, which is why the check is "> 1".
    					loadStep = 21;
    				}

    				// Same shortcut for zone 1 when both the previous and the new level are 1.
    				// Both shortcuts require zone to equal lastZone, so they never skip the
    				// zone-prop steps, which run only when the two differ.
    				if(zone == lastZone && zone == 1 && lastLevel == 1 && level == 1) {
    					loadStep = 21;
    				}
    			} else {
    				// Steps 2 to 9. Step 2 sets the level's timeLimit and timeMode, and each other
    				// listed step loads one slot image through loadSprite, one image per call. The
    				// labeled break and the plain break both leave the whole block, so they behave
    				// alike.
    				if(zone == 0) {
    					switch(level) {
    					case 0:
    						// Zone 0, level 0: slots 0 to 3 get images 0 to 3 at steps 3, 5, 7 and
    						// 9.
    						switch(loadStep) {
    						case 2:
    							GameEngine.timeLimit = 1600;
    							GameEngine.timeMode = -1;
    							break;
    						case 3:
    							this.loadSprite(0, 0, 0);
    							break levelSetup;
    						case 5:
    							this.loadSprite(1, 0, 1);
    							break levelSetup;
    						case 7:
    							this.loadSprite(2, 0, 2);
    							break levelSetup;
    						case 9:
    							this.loadSprite(3, 0, 3);
    						}
    						break;
    					case 1:
    						// Level 1 uses five slots, with images 0 to 4.
    						switch(loadStep) {
    						case 2:
    							GameEngine.timeLimit = 1505;
    							GameEngine.timeMode = -1;
    							break;
    						case 3:
    							this.loadSprite(0, 0, 0);
    							break levelSetup;
    						case 4:
    							this.loadSprite(1, 0, 1);
    							break levelSetup;
    						case 6:
    							this.loadSprite(2, 0, 2);
    							break levelSetup;
    						case 8:
    							this.loadSprite(3, 0, 3);
    							break levelSetup;
    						case 9:
    							this.loadSprite(4, 0, 4);
    						}
    						break;
    					case 2:
    					case 3:
    					case 4:
    						// Levels 2 to 4 share one table of six slots with images 0 to 5; that
    						// shared table is what lets the step-1 shortcut skip reloading between
    						// these levels.
    						switch(loadStep) {
    						case 2:
    							GameEngine.timeLimit = 992;
    							GameEngine.timeMode = -1;
    							break;
    						case 3:
    							this.loadSprite(0, 0, 0);
    							break levelSetup;
    						case 4:
    							this.loadSprite(1, 0, 1);
    							break levelSetup;
    						case 5:
    							this.loadSprite(2, 0, 2);
    							break levelSetup;
    						case 7:
    							this.loadSprite(3, 0, 3);
    							break levelSetup;
    						case 8:
    							this.loadSprite(4, 0, 4);
    							break levelSetup;
    						case 9:
    							this.loadSprite(5, 0, 5);
    						}
    						break;
    					}
    				} else if(zone == 1) {
    					switch(level) {
    					case 0:
    						// In zone 1 the image number differs from the slot number: level 0
    						// uses images 0 to 2, levels 1 and 2 use images 3 to 6, and level 3
    						// uses images 7 to 9, each placed in slots from 0 upward.
    						switch(loadStep) {
    						case 2:
    							GameEngine.timeLimit = 20000;
    							GameEngine.timeMode = -1;
    							break;
    						case 4:
    							this.loadSprite(0, 1, 0);
    							break levelSetup;
    						case 6:
    							this.loadSprite(1, 1, 1);
    							break levelSetup;
    						case 8:
    							this.loadSprite(2, 1, 2);
    						}
    						break;
    					case 1:
    					case 2:
    						// Levels 1 and 2 load the same four images, putting images 3 to 6 into
    						// slots 0 to 3.
    						switch(loadStep) {
    						case 2:
    							GameEngine.timeLimit = 20000;
    							GameEngine.timeMode = -1;
    							break;
    						case 3:
    							this.loadSprite(0, 1, 3);
    							break levelSetup;
    						case 5:
    							this.loadSprite(1, 1, 4);
    							break levelSetup;
    						case 7:
    							this.loadSprite(2, 1, 5);
    							break levelSetup;
    						case 9:
    							this.loadSprite(3, 1, 6);
    						}
    						break;
    					case 3:
    						switch(loadStep) {
    						case 2:
    							GameEngine.timeLimit = 20000;
    							GameEngine.timeMode = -1;
    							break;
    						case 4:
    							this.loadSprite(0, 1, 7);
    							break levelSetup;
    						case 6:
    							this.loadSprite(1, 1, 8);
    							break levelSetup;
    						case 8:
    							this.loadSprite(2, 1, 9);
    						}
    					}
    				} else if(zone == 2) {
    					switch(level) {
    					case 0:
    						// Zone 2, level 0 puts image 6 into slot 2, passing over images 2 to
    						// 5, which level 1 uses.
    						switch(loadStep) {
    						case 2:
    							GameEngine.timeLimit = 900;
    							GameEngine.timeMode = -1;
    							break;
    						case 4:
    							this.loadSprite(0, 2, 0);
    							break levelSetup;
    						case 6:
    							this.loadSprite(1, 2, 1);
    							break levelSetup;
    						case 8:
    							this.loadSprite(2, 2, 6);
    						}
    						break;
    					case 1:
    						switch(loadStep) {
    						case 2:
    							GameEngine.timeLimit = 20000;
    							GameEngine.timeMode = -1;
    							break;
    						case 3:
    							this.loadSprite(0, 2, 2);
    							break levelSetup;
    						case 5:
    							this.loadSprite(1, 2, 3);
    							break levelSetup;
    						case 7:
    							this.loadSprite(2, 2, 4);
    							break levelSetup;
    						case 9:
    							this.loadSprite(3, 2, 5);
    						}
    					}
    				}
    			}
    		}
    	}

    	// Zone-specific props are only swapped when the zone changes
    	if(lastZone != zone) {
    		// Only steps 12 to 16, 18 and 20 act here. Step 12 drops the previous zone's prop
    		// images and requests a collection before any new prop is loaded, so the old and new
    		// sets are not referenced together.
    		switch(loadStep) {
    		case 12:
    			GameEngine.spriteCanvas.objectImages[GameEngine.largeTarget1Id] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.largeTarget2Id] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.largeTarget3Id] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.truckId] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.buggyId] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.chopperId] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.tailId] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.bossBoatId] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.forkliftId] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.brazilSurfId] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.tcaTargetId] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.pendulumBarId] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.zonePropSlotId] = null;
    			GameEngine.spriteCanvas.objectImages[GameEngine.zoneExtraSlotId] = null;
    			System.gc();
    			break;
    		case 13:
    			// Step 13 loads the zone's own image into the pendulumBarId slot; the two numbers
    			// passed with the name differ per zone.
    			switch(zone) {
    			case 0:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.pendulumBarId, "fifastreet_trashcan.png", 32, 32);
    				break;
    			case 1:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.pendulumBarId, "fifastreet_trashcan_2.png", 16, 29);
    				break;
    			case 2:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.pendulumBarId, "fifastreet_trashcan_3.png", 24, 34);
    			}
    			break;
    		case 14:
    			switch(zone) {
    			case 0:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.largeTarget1Id, "large_target1.png", 32, 32);
    				break;
    			case 1:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.largeTarget1Id, "large_target1b.png", 46, 33);
    				break;
    			case 2:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.largeTarget1Id, "large_target1c.png", 24, 32);
    			}
    			break;
    		case 15:
    			switch(zone) {
    			case 0:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.largeTarget2Id, "large_target2.png", 48, 48);
    				break;
    			case 1:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.largeTarget2Id, "large_target2b.png", 48, 43);
    				break;
    			case 2:
    				// Zone 2 reuses zone 0's second target image with the same numbers.
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.largeTarget2Id, "large_target2.png", 48, 48);
    			}
    			break;
    		case 16:
    			switch(zone) {
    			case 0:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.largeTarget3Id, "large_target3.png", 32, 53);
    				break;
    			case 1:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.largeTarget3Id, "large_target3b.png", 32, 50);
    				break;
    			case 2:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.largeTarget3Id, "large_target3c.png", 32, 48);
    			}
    			break;
    		case 18:
    			// Step 18 loads vehicle props, and each zone fills a different subset. For
    			// example, zone 0 leaves chopperId, tailId, forkliftId and bossBoatId as step 12
    			// left them (null).
    			switch(zone) {
    			case 0:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.truckId, "truck.png", 175, 116);
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.buggyId, "fs3_buggy.png", 108, 71);
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.brazilSurfId, "FS3_brazilsurfX032Y128.png", 32, 64);
    				break;
    			case 1:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.chopperId, "chopper.png", 176, 70);
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.tailId, "tail.png", 64, 41);
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.forkliftId, "fs3_forklift_main.png", 62, 82);
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.bossBoatId, "bossboat.png", 32, 32);
    				break;
    			case 2:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.chopperId, "chopper.png", 176, 70);
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.tailId, "tail.png", 64, 41);
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.brazilSurfId, "FS3_another_brazilsurfX032Y128.png", 32, 64);
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.taxiId, "fs3_taxi.png", 140, 56);
    			}
    			break;
    		case 20:
    			// Zones 0 and 1 load the same target image; zone 2 has its own.
    			switch(zone) {
    			case 0:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.tcaTargetId, "tca_target_1.png", 33, 39);
    				break;
    			case 1:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.tcaTargetId, "tca_target_1.png", 33, 39);
    				break;
    			case 2:
    				GameEngine.spriteCanvas.loadObjectImage(GameEngine.tcaTargetId, "tca_target_1c.png", 30, 51);
    			}
    		}
    	}

    	// The increment runs for every step, including steps with no work, so loadStep moves
    	// forward by exactly one per call unless the shortcut set it. After step 20 it becomes 21,
    	// which ends the run.
    	++loadStep;
    	if(loadStep > 20) {
    		// Recorded only on completion, so a run abandoned midway leaves the previous zone and
    		// level in place, and the next run compares against those.
    		lastZone = zone;
    		lastLevel = level;
    		return true;
    	}

    	return false;
    }

    /**
     * Frees one background slot and fills it with image "zoneId_imageId.png", also copying that
     * image's layout entry. slotImages keeps, per zone and slot, which image is loaded, with -1
     * meaning none.
     */
    private void loadSprite(int slot, int zoneId, int imageId) {
        // The table is rebuilt, with every entry -1, on first use and whenever zoneId differs from
        // lastZone. Because lastZone changes only when advanceLoad completes, the rebuild happens
        // on every call made while a new zone is loading.
        if(slotImages == null || zoneId != lastZone) {
            slotImages = new int[3][16];

            for(int row = 0; row < slotImages.length; ++row) {
                for(int col = 0; col < slotImages[0].length; ++col) {
                    slotImages[row][col] = -1;
                }
            }
        }

        // The slot's collision row, image and sprite are cleared and a collection requested before
        // the new image loads, so the old slot image is no longer referenced from here when the
        // new one is created.
        GameEngine.spriteCanvas.clearCollisionRow(slot);
        GameEngine.spriteCanvas.tileImages[slot] = null;
        GameEngine.spriteCanvas.tileSprites[slot] = null;
        System.gc();
        // The resource name has no leading slash, unlike the map and data names; for example,
        // zoneId 1 and imageId 4 give 1_4.png.
        GameEngine.spriteCanvas.loadTileImage(slot, "" + zoneId + "_" + imageId + ".png");
        slotImages[zoneId][slot] = imageId;
        // The layout entry is indexed by zone, then by image, so layoutTable needs entries up to
        // image 5 in zone 0, image 9 in zone 1 and image 6 in zone 2, the largest numbers
        // advanceLoad passes.
        GameEngine.layoutData.layoutSlots[slot] = GameEngine.layoutData.layoutTable[zoneId][imageId];
        if(zoneId == 0) {
            // For some images, setCollisionType is called with a type of 6, or 4 or 3 in
            // places, on listed frame numbers. Images not listed here keep their defaults.
            switch(imageId) {
            // Zone 0: images 1, 3, 4 and 5 have adjusted frames, and image 4 is the only one that
            // also uses types 4 and 3, on frames 14 and 15.
            case 1:
                GameEngine.spriteCanvas.setCollisionType(slot, 12, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 13, 6);
                break;
            case 2:
            default:
                break;
            case 3:
                GameEngine.spriteCanvas.setCollisionType(slot, 8, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 9, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 2, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 3, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 6, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 7, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 10, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 11, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 14, 6);
                break;
            case 4:
                GameEngine.spriteCanvas.setCollisionType(slot, 12, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 13, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 14, 4);
                GameEngine.spriteCanvas.setCollisionType(slot, 15, 3);
                break;
            case 5:
                GameEngine.spriteCanvas.setCollisionType(slot, 8, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 9, 6);
            }
        } else if(zoneId == 1) {
            // Zone 1: only image 4, which levels 1 and 2 place in slot 1, changes any collision
            // type.
            switch(imageId) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                break;
            case 4:
                GameEngine.spriteCanvas.setCollisionType(slot, 4, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 5, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 8, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 9, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 12, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 13, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 6, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 10, 6);
            }
        } else if(zoneId == 2) {
            // Zone 2: image 0 (level 0, slot 0) and image 6 (level 0, slot 2) have changes; level
            // 1's images 2 to 5 keep their defaults.
            switch(imageId) {
            case 0:
                GameEngine.spriteCanvas.setCollisionType(slot, 9, 6);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            default:
                break;
            case 6:
                GameEngine.spriteCanvas.setCollisionType(slot, 0, 6);
                GameEngine.spriteCanvas.setCollisionType(slot, 1, 6);
            }
        }

    }

    /**
     * One-time loader driven by the caller's step number. Each call does the work for that step,
     * which may be nothing, and returns true only once step is 100 or more. Calling a step that
     * uses nextSpriteId a second time hands out new ids, shifting every later one.
     */
    public boolean loadAssets(Graphics graphics, SpriteCanvas canvas, int step) {
        // An exception from any step, such as a missing image, is caught below and the call still
        // returns normally. The rest of that step is skipped, though any nextSpriteId++ already
        // evaluated as an argument of the failing call has still counted.
        try {
            switch(step) {
            case 0:
                System.gc();
                break;
            case 1:
                // Images created directly here use absolute names with a leading slash, unlike the
                // names passed to canvas methods.
                GameEngine.splashImage = Image.createImage("/eabig_screenlogo.png");
                GameEngine.logoImageA = Image.createImage("/logo_0.png");
                GameEngine.logoImageB = Image.createImage("/logo_1.png");
                break;
            case 2:
                // frenchFlag picks the localized logo resource.
                if(GameEngine.frenchFlag) {
                    GameEngine.fifaLogo = Image.createImage("/fs3_fifalogo_fr.png");
                } else {
                    GameEngine.fifaLogo = Image.createImage("/fs3_fifalogo.png");
                }

                // Sprite cuts frames of the given width and height from the image; for example, an
                // image 70 by 10 cut into 7-by-10 frames gives ten frames.
                GameEngine.numberFont = new Sprite(Image.createImage("/numbers.png"), 7, 10);
                GameEngine.raggedBar = new Sprite(Image.createImage("/fs3_tileableraggedbar.png"), 8, 6);
                // (4, 3) is the centre of an 8-by-6 frame, so the bar is positioned by its middle
                // whenever its reference pixel is used.
                GameEngine.raggedBar.defineReferencePixel(4, 3);
                break;
            case 3:
                GameEngine.timerFont = new Sprite(Image.createImage("/fs3_timerfont_X13Y17.png"), 13, 17);
                GameEngine.scoreFont = new Sprite(Image.createImage("/fs3_scorefont_X13Y17.png"), 13, 17);
                break;
            // Steps with no case, such as 4 to 7, 9, 15 and 31 to 35, do nothing.
            default:
                break;
            case 8:
                GameEngine.loadGroup(6);
                break;
            case 10:
                GameEngine.difficultyMedals = new Sprite(Image.createImage("/fifastreet_difficultymedals.png"), 16, 16);
                GameEngine.trophies = new Sprite(Image.createImage("/trophies.png"), 60, 32);
                break;
            case 11:
                // Frame constants 0 to 15 are set to their own numbers.
                GameEngine.frameZero = 0;
                GameEngine.frameOne = 1;
                GameEngine.frameTwo = 2;
                GameEngine.frameThree = 3;
                GameEngine.frameFour = 4;
                GameEngine.frameFive = 5;
                GameEngine.frameSix = 6;
                GameEngine.frameSeven = 7;
                GameEngine.frameEight = 8;
                GameEngine.frameNine = 9;
                GameEngine.frameTen = 10;
                GameEngine.frameEleven = 11;
                GameEngine.frameTwelve = 12;
                GameEngine.frameThirteen = 13;
                GameEngine.frameFourteen = 14;
                GameEngine.frameFifteen = 15;
                break;
            case 12:
                // Steps 12 to 19 place player run and kick animations at fixed ids 0, 4, 6 and 8
                // to 15, chosen directly rather than taken from nextSpriteId.
                canvas.loadObjectImageWithAnchor(0, "fs3_spr03_runupV2.png", 18, 58, 9, 52);
                break;
            case 13:
                canvas.loadObjectImageWithAnchor(4, "fs3_spr03_rundownV2.png", 18, 58, 9, 49);
                break;
            case 14:
                canvas.loadObjectImageWithAnchor(6, "fs3_spr03_runleftV2_X47Y54.png", 47, 54, 20, 50);
                break;
            case 16:
                canvas.loadObjectImageWithAnchor(8, "fs3_plspr03_kickup_X33Y65.png", 33, 65, 20, 56);
                canvas.loadObjectImageWithAnchor(9, "fs3_plspr03_kickupright_X37Y65.png", 37, 65, 13, 57);
                break;
            case 17:
                canvas.loadObjectImageWithAnchor(10, "fs3_plspr03_kickright_X46Y61.png", 46, 61, 16, 53);
                canvas.loadObjectImageWithAnchor(11, "fs3_plspr03_kickdownright_X41Y65.png", 41, 65, 17, 52);
                break;
            case 18:
                canvas.loadObjectImageWithAnchor(12, "fs3_plspr03_kickdown_X33Y67.png", 33, 67, 10, 52);
                canvas.loadObjectImageWithAnchor(13, "fs3_plspr03_kickdownleft_X36Y63.png", 36, 63, 24, 52);
                break;
            case 19:
                canvas.loadObjectImageWithAnchor(14, "fs3_plspr03_kickleft_X47Y56.png", 47, 56, 32, 50);
                canvas.loadObjectImageWithAnchor(15, "fs3_plspr03_kickupleft_X40Y60.png", 40, 60, 26, 51);
                break;
            case 20:
                // Step 20 fixes ids 19, 20 and 21 for the player shadow, the ball and the ball
                // shadow.
                GameEngine.playerShadowId = 19;
                canvas.loadObjectImageWithAnchor(GameEngine.playerShadowId, "FS3_player02_shadowX28Y09.png", 28, 9, 14, 5);
                GameEngine.ballId = 20;
                canvas.loadObjectImage(GameEngine.ballId, "fs3_nikeT90ball.png", 6, 7);
                GameEngine.ballShadowId = 21;
                canvas.loadObjectImage(GameEngine.ballShadowId, "fs3_nikeT90ballshadow.png", 7, 3);
                break;
            case 21:
                // Ids 22 and 23 are the last fixed ones; seeding the counter at 24 right after
                // them keeps counter-issued ids clear of every fixed id used here.
                GameEngine.flickLeftRightId = canvas.loadObjectImageWithAnchor(22, "fs3_plspr03_180flickleftrightX48Y55.png", 48, 55, 26, 50);
                GameEngine.shotUpId = canvas.loadObjectImageWithAnchor(23, "fs3_plspr03_shotupXY58.png", 58, 58, 24, 54);
                nextSpriteId = 24;
                break;
            case 22:
                // From here ids come from the counter: this step takes 24 and 25, step 23 takes 26
                // to 28, and step 24 takes 29 and 30.
                GameEngine.standBallId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_player_ballstand.png", 21, 53, 10, 50);
                GameEngine.body1Id = canvas.loadObjectImage(nextSpriteId++, "body1.png", 24, 49);
                break;
            case 23:
                GameEngine.body4Id = canvas.loadObjectImage(nextSpriteId++, "body4.png", 18, 48);
                GameEngine.body5Id = canvas.loadObjectImage(nextSpriteId++, "body5.png", 24, 59);
                GameEngine.bodyBossId = canvas.loadObjectImage(nextSpriteId++, "body_boss.png", 24, 62);
                break;
            case 24:
                GameEngine.head1Id = canvas.loadObjectImage(nextSpriteId++, "head1.png", 5, 9);
                GameEngine.head3Id = canvas.loadObjectImage(nextSpriteId++, "head3.png", 7, 8);
                break;
            case 25:
                GameEngine.beatGameScreen.loadTrack(0);
                break;
            case 26:
                GameEngine.ringSprite = new Sprite(Image.createImage("/fifastreet_3Styleringmarker_X12Y12.png"), 12, 12);
                GameEngine.reticuleSprite = new Sprite(Image.createImage("/reticule.png"), 6, 6);
                break;
            case 27:
                // Takes id 31; step 28 then takes 32 and 33.
                GameEngine.mapIconId = canvas.loadObjectImage(nextSpriteId++, "fs3_mapicon.png", 24, 24);
                break;
            case 28:
                GameEngine.isoReticuleId = canvas.loadObjectImage(nextSpriteId++, "isoreticule.png", 9, 5);
                GameEngine.isoReticuleBarId = canvas.loadObjectImage(nextSpriteId++, "fs3_isoreticules_X32Y17.png", 32, 17);
                break;
            case 29:
                // Holds 34, the first of the eight consecutive ids that step 30 hands out next.
                BeatGameScreen.spriteBase = nextSpriteId;
                break;
            case 30:
                // Eight animations load into consecutive ids; with earlier steps run in order
                // these are 34 to 41, sharedIndex is 39, and the counter ends at 42.
                canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_player_3Styletrapflick_X43Y59.png", 43, 59, 22, 51);
                canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_player_3Stylefoot_X33Y55.png", 33, 55, 16, 47);
                canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_player_3Styleknee_X35Y57.png", 35, 57, 17, 49);
                canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_player_3Stylechest_X37Y57.png", 37, 57, 19, 49);
                canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_player_3Stylehead_X28Y59.png", 28, 59, 14, 51);
                // This id is taken from the counter before loadObjectImageWithAnchor is called, so it matches the
                // slot that gets the sprite.
                BeatGameScreen.sharedIndex = nextSpriteId++;
                canvas.loadObjectImageWithAnchor(BeatGameScreen.sharedIndex, "fs3_player_3StyleRTW_X39Y54.png", 39, 54, 19, 46);
                canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_plspr03_3Styletwist2_X27Y57.png", 27, 57, 13, 49);
                canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_player_3Styleneck_X35Y52.png", 35, 52, 18, 44);
                break;
            case 36:
                // Some ids are only reserved: the counter advances but no image loads, leaving the
                // slot for advanceLoad's zone-prop steps to fill per zone. Here pendulumBarId
                // takes 42, with pendulumRefId as an alias of it, tcaTargetId takes 43, and the
                // tyre loads at 44.
                GameEngine.pendulumBarId = nextSpriteId++;
                GameEngine.pendulumRefId = GameEngine.pendulumBarId;
                GameEngine.tcaTargetId = nextSpriteId++;
                GameEngine.pendulumTyreId = canvas.loadObjectImage(nextSpriteId++, "fs3_pendulumtyre.png", 32, 31);
                break;
            case 37:
                GameEngine.jawsId = canvas.loadObjectImage(nextSpriteId++, "jaws.png", 29, 22);
                // buggyId is only reserved; advanceLoad step 18 loads the buggy for zone 0.
                GameEngine.buggyId = nextSpriteId++;
                break;
            case 38:
                GameEngine.beachBallId = canvas.loadObjectImage(nextSpriteId++, "beachball.png", 24, 24);
                GameEngine.canPileId = canvas.loadObjectImage(nextSpriteId++, "fs3_canpile.png", 20, 11);
                GameEngine.bottleId = canvas.loadObjectImage(nextSpriteId++, "fs3_JDbottle.png", 13, 10);
                break;
            case 39:
                GameEngine.marseilleId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_plspr03_marseillerightX46Y59.png", 46, 59, 19, 47);
                GameEngine.wallJumpId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_plspr03_walljump_X37Y70.png", 37, 70, 18, 66);
                break;
            case 40:
                GameEngine.barrierId = canvas.loadObjectImage(nextSpriteId++, "barrier_32px.png", 32, 32);
                GameEngine.potholeId = canvas.loadObjectImage(nextSpriteId++, "pothole.png", 16, 11);
                GameEngine.rampId = canvas.loadObjectImage(nextSpriteId++, "ramp.png", 32, 18);
                GameEngine.bowlingBarrierId = canvas.loadObjectImage(nextSpriteId++, "fs3_bowlingbarrier.png", 26, 20);
                break;
            case 41:
                // forkliftId and taxiId are only reserved; advanceLoad step 18 loads the forklift
                // for zone 1 and the taxi for zone 2.
                GameEngine.forkliftId = nextSpriteId++;
                GameEngine.forkliftProngId = canvas.loadObjectImage(nextSpriteId++, "fs3_forklift_prong.png", 34, 4);
                GameEngine.forkliftProngShadowId = canvas.loadObjectImage(nextSpriteId++, "fs3_forklift_prongshadow.png", 34, 3);
                GameEngine.taxiId = nextSpriteId++;
                GameEngine.welderId = canvas.loadObjectImage(nextSpriteId++, "fs3_welderframes_X32Y51.png", 32, 51);
                GameEngine.seabirdId = canvas.loadObjectImage(nextSpriteId++, "fs3_seabird_X18Y12.png", 18, 12);
                break;
            case 42:
                GameEngine.statStarSprite = new Sprite(Image.createImage("/fs3_statstar12px.png"), 12, 12);
                GameEngine.arrowSprite = new Sprite(Image.createImage("/fs3_arrowXY12.png"), 16, 16);
                // (8, 8) and (12, 10) are the centres of the 16-by-16 and 24-by-20 frames, so
                // these arrows are positioned by their middles.
                GameEngine.arrowSprite.defineReferencePixel(8, 8);
                GameEngine.tpArrowSprite = new Sprite(Image.createImage("/fs3_tparrow.png"), 24, 20);
                GameEngine.tpArrowSprite.defineReferencePixel(12, 10);
                GameEngine.starParticleId = canvas.loadObjectImage(nextSpriteId++, "FS3_starparticle_12px.png", 12, 11);
                // The particle effect refers to the sprite just added, so it has to come after
                // that loadObjectImage call.
                GameEngine.starEffectId = GameEngine.spriteCanvas.effects.addImage(1 | 2 | 4, GameEngine.starParticleId, 0, 10);
                break;
            case 43:
                GameEngine.explosionId = canvas.loadObjectImage(nextSpriteId++, "swb_explosion_X14Y14.png", 14, 14);
                // Same pattern as step 42: the effect is registered with the explosion id just
                // loaded, using the same flags 1 | 2 | 4 (7) but a last argument of 8 instead of
                // 10.
                GameEngine.explosionEffectId = GameEngine.spriteCanvas.effects.addImage(1 | 2 | 4, GameEngine.explosionId, 0, 8);
                break;
            case 44:
                GameEngine.bollardId = canvas.loadObjectImage(nextSpriteId++, "FS3_bollardX08Y32.png", 8, 32);
                GameEngine.oilPuddleId = canvas.loadObjectImage(nextSpriteId++, "FS3_oilpuddleX32Y16.png", 32, 16);
                break;
            case 45:
                // Reserved for the truck that advanceLoad step 18 loads for zone 0.
                GameEngine.truckId = nextSpriteId++;
                break;
            case 46:
                // Reserved for the chopper and tail that zones 1 and 2 load, and for the boss boat
                // loaded for zone 1.
                GameEngine.chopperId = nextSpriteId++;
                GameEngine.tailId = nextSpriteId++;
                GameEngine.bossBoatId = nextSpriteId++;
                break;
            case 47:
                GameEngine.sidestepId = canvas.loadObjectImage(nextSpriteId++, "fs3_plspr03_sidestep_X25Y54.png", 25, 54);
                break;
            case 48:
                GameEngine.wallKickId = canvas.loadObjectImage(nextSpriteId++, "fs3_plspr03_Wallkick_X29Y58.png", 29, 58);
                break;
            case 50:
                GameEngine.wallSlideKickId = canvas.loadObjectImage(nextSpriteId++, "fs3_plspr03_Wallslidekick_X54Y48.png", 54, 48);
                break;
            case 54:
                GameEngine.graffitiDudeId = canvas.loadObjectImage(nextSpriteId++, "FS3_graffitidude02X46Y57.png", 46, 57);
                GameEngine.graffitiStandingId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_graffitidude_standing.png", 21, 58, 10, 55);
                break;
            case 56:
                GameEngine.securityGuardId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_securityguard.png", 16, 54, 8, 54);
                GameEngine.graffitiGuideId = canvas.loadObjectImage(nextSpriteId++, "fs3_graffitidudeguide.png", 48, 80);
                break;
            case 58:
                GameEngine.wallZoneLargeId = canvas.loadObjectImage(nextSpriteId++, "FS3_Walltargetzones_XY24.png", 24, 24);
                GameEngine.wallZoneSmallId = canvas.loadObjectImage(nextSpriteId++, "FS3_Walltargetzones_XY18.png", 18, 18);
                // wallZoneCopyId shares the small zone image's id rather than loading the image
                // again.
                GameEngine.wallZoneCopyId = GameEngine.wallZoneSmallId;
                GameEngine.wallSplatId = canvas.loadObjectImage(nextSpriteId++, "fs3_wallmudsplat.png", 32, 32);
                break;
            case 60:
                GameEngine.stepOverUpId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_plspr03_stepoverup_X35Y58.png", 35, 58, 16, 56);
                break;
            case 62:
                GameEngine.keepyUpId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_player_keepyupright.png", 55, 53, 27, 48);
                break;
            case 64:
                GameEngine.stepOverDownId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_plspr03_stepoverdown_X35Y54.png", 35, 54, 16, 47);
                break;
            case 66:
                GameEngine.wallInterceptId = canvas.loadObjectImage(nextSpriteId++, "FS3_WallinterceptreticuleXY16.png", 16, 16);
                break;
            case 68:
                GameEngine.blurryBallId = canvas.loadObjectImage(nextSpriteId++, "blurryball.png", 6, 7);
                break;
            // Case 82 sits before 74 in the source; switch order has no effect, since each case
            // runs only when step equals its label.
            case 82:
                GameEngine.plus5Id = canvas.loadObjectImage(nextSpriteId++, "fs3_plus5secs.png", 32, 16);
                GameEngine.bannerSprite = new Sprite(Image.createImage("/banner.png"), 64, 24);
                GameEngine.padlockId = canvas.loadObjectImage(nextSpriteId++, "padlock.png", 13, 16);
                break;
            case 74:
                GameEngine.coneImpactDownId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_plspr03_coneimpactdown_X34Y59.png", 34, 59, 17, 54);
                GameEngine.coneImpactUpId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_plspr03_coneimpactup_X33Y51.png", 33, 51, 17, 47);
                GameEngine.coneJumpDownId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_plspr03_conejumpdownX49Y51.png", 49, 51, 25, 47);
                GameEngine.coneJumpUpId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_plspr03_conejumpupX49Y58.png", 49, 58, 25, 53);
                GameEngine.pipeFunnelId = canvas.loadObjectImage(nextSpriteId++, "fs3_pipefunnels_X20Y22.png", 20, 22);
                break;
            case 76:
                GameEngine.coneId = canvas.loadObjectImage(nextSpriteId++, "FS3_cones_0.png", 16, 32);
                break;
            case 77:
                GameEngine.throwId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_graffitidude_throwX28Y50.png", 28, 50, 14, 46);
                break;
            case 78:
                GameEngine.coneSmallId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fifastreet_cone.png", 12, 15, 6, 12);
                GameEngine.lifeBeltId = canvas.loadObjectImage(nextSpriteId++, "fs3_lifebelt.png", 24, 17);
                GameEngine.crateId = canvas.loadObjectImage(nextSpriteId++, "crate.png", 48, 52);
                break;
            case 80:
                // Reserved for the surf prop, which advanceLoad loads for zones 0 and 2 from
                // different images.
                GameEngine.brazilSurfId = nextSpriteId++;
                break;
            case 86:
                // The three large-target ids are reserved together; advanceLoad steps 14 to 16
                // fill them for zones 0, 1 and 2.
                GameEngine.largeTarget1Id = nextSpriteId++;
                GameEngine.largeTarget2Id = nextSpriteId++;
                GameEngine.largeTarget3Id = nextSpriteId++;
                break;
            case 88:
                GameEngine.manholeId = canvas.loadObjectImage(nextSpriteId++, "fs3_manhole_X24Y12.png", 24, 12);
                GameEngine.hoopId = canvas.loadObjectImage(nextSpriteId++, "hoop.png", 32, 31);
                GameEngine.chalkyId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "chalky.png", 24, 3, 12, 1);
                GameEngine.speechId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "speech.png", 24, 24, 12, 12);
                break;
            case 89:
                GameEngine.leadInId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_player_leadinframes_X36Y57.png", 36, 57, 14, 53);
                break;
            case 90:
                GameEngine.winId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_player_winX21Y68.png", 21, 68, 11, 66);
                break;
            case 91:
                GameEngine.loseId = canvas.loadObjectImageWithAnchor(nextSpriteId++, "fs3_player_lose_X24Y58.png", 24, 58, 10, 53);
                break;
            case 92:
                GameEngine.freestyleArrowSprite = new Sprite(Image.createImage("/fs3_freestylearrow2.png"), 32, 32);
                GameEngine.freestyleArrowSprite.defineReferencePixel(16, 16);
                break;
            case 94:
                // Steps 94 and 96 request garbage collection, and step 96 then also builds the
                // layout.
                System.gc();
                break;
            case 96:
                System.gc();
                GameEngine.initLayout();
                break;
            case 99:
                // Step 99 is the last step with work: it clears the three scene flags.
                GameEngine.sceneFlagA = false;
                GameEngine.sceneFlagB = false;
                GameEngine.sceneFlagC = false;
            }
        } catch (Exception e) {
            ;
        }

        // Any step of 100 or more reports completion. Step 99 returns false and step 100 returns
        // true, so one extra call is needed after the last working step.
        if(step >= 100) {
            loadProgress = 100;
            return true;
        } else {
            return false;
        }
    }
}
