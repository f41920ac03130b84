/*
 * Runs a fixed pool of 64 sprite slots built from templates. addImage and addShape register
 * templates first: image templates take ids 0 to 127 and point at a sprite in
 * GameEngine.spriteCanvas.objectSprites, while shape templates take ids 128 to 255 and describe a
 * circle, square, streak or cross whose size and colour change linearly with age. spawn claims a
 * free slot and records position, speed, lifetime and a tag. update then advances every active
 * slot once per tick and retires it when its age passes its lifetime. paint draws the active slots
 * whose tag matches, offset by the canvas view origin.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteEngine
{
   /**
    * Both per-slot arrays below take their length from this value when the object is built, so
    * changing it later does not resize them.
    */
   int spriteLimit = 64;
      // positions, sizes and colour channels are kept in 16.16 fixed point
      int spriteData[][] = new int[spriteLimit][22];
      /**
       * Marks which spriteData rows are in use. In each row, 0 and 1 hold x and y, 2 the template
       * id, 3 the lifetime, 4 the age in updates, 6 and 7 the speed added per update, 16 and 17
       * the position before the last move, 18 params, 19 the tag, and 20 and 21 the camera values
       * passed to spawnSprite.
       */
      boolean spriteActive[] = new boolean[spriteLimit];
      /**
       * Loop counter shared by spawnSprite and update; after a successful spawnSprite it holds the
       * slot just filled.
       */
      int index;
      /**
       * One row per template id. Entry 0 holds movement flags: 0x1 moves x, 0x2 moves y, 0x4 adds
       * half a pixel per update to the vertical speed. Entry 16 holds the time given at creation.
       * Shape rows also hold the start size in 5, the per-update size step in 14, the red, green
       * and blue steps in 8 to 10, the start channels in 11 to 13 and the drawing kind in 15.
       */
      int spriteTemplate[][] = new int[256][17];
      /**
       * Maps an image template id (0 to 127) to an index into the canvas objectSprites array.
       */
      int spriteIndex[] = new int[128];
      /**
       * 0xFFFFFFFF is -1, so the first addImage call returns id 0 and the last one accepted
       * returns 127.
       */
      int lastImageId = 0xFFFFFFFF;
      /**
       * Shape ids start after this value, so the first addShape returns 128 and shape ids never
       * overlap image ids.
       */
      int lastShapeId = 127;
      /**
       * Scratch value recomputed for each shape sprite in paint, together with color.
       */
      int shapeSize;
      int color;
      /**
       * Canvas view origin, refreshed at the start of each paint and subtracted to turn world
       * pixels into screen pixels.
       */
      int viewX;
      int viewY;
      static final int rpg_values[][][] = { { { 5, 5 }, { -8, -5 }, { 5, -7 }, { 0, 4 } }, { { 5, 0 }, { -5, -1 }, { -1, -8 }, { 3, 4 } }, { { 10, 10 }, { -15, -10 }, { 10, -15 }, { 0, 8 } } };
      static int sprites_number = 0;

      /**
       * Registers an image template and returns its id, or -1 once 128 image ids are in use. frame
       * holds the movement flags read by update, index picks the canvas sprite that paint draws,
       * and time goes into entry 16.
       */
      public int addImage(int frame, int index, int image, int time)
      {
            if (this.lastImageId < 127)
            {
                  this.lastImageId += 1;
                  this.spriteIndex[this.lastImageId] = index;
                  this.spriteTemplate[this.lastImageId][0] = frame;
                  this.spriteTemplate[this.lastImageId][1] = 32768;
                  this.spriteTemplate[this.lastImageId][16] = time;

                  return this.lastImageId;
            }
            else
            {
                  return -1;
            }
      }
      
      /**
       * Registers a shape template and returns an id from 128 to 255, or -1 when full. Size and
       * each colour channel are stored as a 16.16 start value plus a per-update step that reaches
       * the end value after time + 1 updates. The + 1 also keeps a time of 0 from dividing by
       * zero.
       */
      public int addShape(int frame, int index, int size1, int size2, int red1, int green1, int blue1, int red2, int green2, int blue2, int time)
      {
            if (this.lastShapeId < 255)
            {
                  this.lastShapeId += 1;
                  this.spriteTemplate[this.lastShapeId][0] = frame;

                  // The shift binds looser than the subtraction, so this is (size2 - size1) << 16.
                  // With size1 2, size2 12 and time 9, the step is 655360 / 10 = 65536, one pixel
                  // per update, so at age 4 paint draws size 6.
                  this.spriteTemplate[this.lastShapeId][14] = ((size2 - size1 << 16) / (time + 1));
                  // Selects the drawing kind, 0 to 4, used by the switch in paint.
                  this.spriteTemplate[this.lastShapeId][15] = index;
                  this.spriteTemplate[this.lastShapeId][5] = (size1 << 16);

                  // Colour steps work the same way: red1 255, red2 0 and time 4 give (-255 << 16)
                  // / 5, a step of -51 per update, so at age 2 the red channel is 153.
                  this.spriteTemplate[this.lastShapeId][8] = ((red2 - red1 << 16) / (time + 1));
                  this.spriteTemplate[this.lastShapeId][9] = ((green2 - green1 << 16) / (time + 1));
                  this.spriteTemplate[this.lastShapeId][10] = ((blue2 - blue1 << 16) / (time + 1));

                  this.spriteTemplate[this.lastShapeId][11] = (red1 << 16);
                  this.spriteTemplate[this.lastShapeId][12] = (green1 << 16);
                  this.spriteTemplate[this.lastShapeId][13] = (blue1 << 16);
                  this.spriteTemplate[this.lastShapeId][16] = time;

                  return this.lastShapeId;
            }
            else
            {
                  return -1;
            }
      }
      
      /**
       * Spawns with params 0; type must be an id returned by addImage or addShape.
       */
      public void spawn(int type, int x, int y, int speedX, int speedY, int lifetime, int tag)
      {
            spawn(type, x, y, speedX, speedY, lifetime, 0, tag);
      }
      
      /**
       * Spawns with camera values of 0 on both axes.
       */
      public void spawn(int type, int x, int y, int speedX, int speedY, int lifetime, int params, int tag)
      {
            spawnSprite(type, x, y, speedX, speedY, lifetime, params, tag, 0, 0);
      }

      /**
       * Fills the first free slot. x and y are whole pixels shifted into 16.16, while speedX and
       * speedY are stored as given, so they are already 16.16 values where 65536 moves one pixel
       * per update. A type outside the template table throws on the first line, and the catch ends
       * the call without spawning.
       */
      private void spawnSprite(int type, int x, int y, int speedX, int speedY, int lifetime, int params, int tag, int cameraX, int cameraY)
      {
            try
            {
                  if (lifetime > this.spriteTemplate[type][16]) {}
                  for (this.index = 0; ; this.index += 1)
                  {
                        if ((!this.spriteActive[this.index]) || (this.index >= this.spriteLimit))
                        {
                              break;
                        }
                  }
                  if (this.index < this.spriteLimit)
                  {
                        this.spriteActive[this.index] = true;
                        this.spriteData[this.index][0] = (x << 16);
                        this.spriteData[this.index][1] = (y << 16);

                        this.spriteData[this.index][18] = params;
                        // The previous position starts equal to the current one, so a streak drawn
                        // before the first update has zero length.
                        this.spriteData[this.index][16] = (x << 16);
                        this.spriteData[this.index][17] = (y << 16);
                        this.spriteData[this.index][2] = type;
                        this.spriteData[this.index][3] = lifetime;
                        // Age starts at 0 and counts updates; paint uses it to interpolate shape
                        // size and colour.
                        this.spriteData[this.index][4] = 0;
                        this.spriteData[this.index][6] = speedX;
                        this.spriteData[this.index][7] = speedY;
                        this.spriteData[this.index][19] = tag;
                        this.spriteData[this.index][20] = cameraX;
                        this.spriteData[this.index][21] = cameraY;
                  }
                  return;
            }
            catch (Exception localException) {}
      }

      /**
       * Advances every active slot by one tick. A slot is retired once its age exceeds its
       * lifetime, so a lifetime of 3 keeps it for three updates and clears it on the fourth. That
       * last update still moves it, though it is no longer painted.
       */
      public void update()
      {
            for (this.index = 0; this.index < this.spriteLimit; this.index += 1)
            {
                  if (this.spriteActive[this.index])
                  {
                        // Saves the position before moving, so streak shapes can draw from the
                        // last position to the new one.
                        this.spriteData[this.index][16] = this.spriteData[this.index][0];
                        this.spriteData[this.index][17] = this.spriteData[this.index][1];

                        this.spriteData[this.index][4] += 1;
                        if (this.spriteData[this.index][4] > this.spriteData[this.index][3]) {
                              this.spriteActive[this.index] = false;
                        }
                        // Template flag bits decide which axes move; a sprite without them stays
                        // put.
                        if ((this.spriteTemplate[this.spriteData[this.index][2]][0] & 0x1) > 0)
                        {
                              this.spriteData[this.index][0] += this.spriteData[this.index][6];
                        }
                        if ((this.spriteTemplate[this.spriteData[this.index][2]][0] & 0x2) > 0)
                        {
                              this.spriteData[this.index][1] += this.spriteData[this.index][7];
                        }
                        if ((this.spriteTemplate[this.spriteData[this.index][2]][0] & 0x4) > 0) {
                              // Adds 32768, half a pixel per update, to the vertical speed after
                              // this tick's move, so y motion speeds up from the next update on.
                              this.spriteData[this.index][7] += 32768;
                        }
                  }
            }
      }

      /**
       * Draws active slots whose tag equals tag, turning their 16.16 world positions into whole
       * screen pixels minus the view origin of world. Ids below 128 draw the mapped canvas sprite;
       * ids from 128 draw the template shape with size and colour interpolated by age.
       */
      public void paint(Graphics g, SpriteCanvas world, int renderIndex, int tag)
      {
            this.viewX = world.viewLeft;
            this.viewY = world.viewTop;
            for (int i = 0; i < this.spriteLimit; i++)
            {
                  if ((this.spriteActive[i]) && (this.spriteData[i][19] == tag))
                  {
                        if (this.spriteData[i][2] < 128)
                        {
                              // Slots that use the same image template share one canvas sprite, so
                              // it is repositioned and painted once per slot, and its frame
                              // advances once per slot drawn.
                              GameEngine.spriteCanvas.objectSprites[this.spriteIndex[this.spriteData[i][2]]].nextFrame();
                              GameEngine.spriteCanvas.objectSprites[this.spriteIndex[this.spriteData[i][2]]].setPosition(
                                          (this.spriteData[i][0] >> 16) - this.viewX, (this.spriteData[i][1] >> 16) - this.viewY);
                              // Resets the clip to the 240 by 320 area before painting the sprite.
                              g.setClip(0, 0, 240, 320);
                              GameEngine.spriteCanvas.objectSprites[this.spriteIndex[this.spriteData[i][2]]].paint(g);
                        }
                        if (this.spriteData[i][2] >= 128)
                        {
                              // This is (start + step * age) >> 16: multiplication binds tightest
                              // and the shift loosest.
                              this.shapeSize = (this.spriteTemplate[this.spriteData[i][2]][5] + this.spriteTemplate[this.spriteData[i][2]][14] * this.spriteData[i][4] >> 16);
                              
                              // Each channel is interpolated the same way, truncated to an integer
                              // and packed as 0xRRGGBB, with red shifted left by 16, green by 8
                              // and blue by 0. For red 153, green 0 and blue 255 this gives
                              // 0x9900FF.
                              this.color = (this.spriteTemplate[this.spriteData[i][2]][11] + this.spriteTemplate[this.spriteData[i][2]][8] * this.spriteData[i][4] >> 16 << 16)
                                          + (this.spriteTemplate[this.spriteData[i][2]][12] + this.spriteTemplate[this.spriteData[i][2]][9] * this.spriteData[i][4] >> 16 << 8)
                                          + (this.spriteTemplate[this.spriteData[i][2]][13] + this.spriteTemplate[this.spriteData[i][2]][10] * this.spriteData[i][4] >> 16);
                              switch (this.spriteTemplate[this.spriteData[i][2]][15])
                              {
                              // Filled circle of diameter shapeSize, centred on the sprite.
                              case 0:
                                    g.setColor(this.color);
                                    // fillArc takes the top-left corner of the bounding box, so
                                    // half the size is subtracted to centre the circle.
                                    g.fillArc((this.spriteData[i][0] >> 16) - this.viewX - (this.shapeSize >> 1), 
                                                (this.spriteData[i][1] >> 16) - this.viewY - (this.shapeSize >> 1), 
                                                this.shapeSize, this.shapeSize, 0, 360);

                                    break;
                              // Filled square of side shapeSize, centred on the sprite.
                              case 1:
                                    g.setColor(this.color);
                                    g.fillRect((this.spriteData[i][0] >> 16) - this.viewX - (this.shapeSize >> 1), 
                                                 (this.spriteData[i][1] >> 16) - this.viewY - 
                                                 (this.shapeSize >> 1), 
                                                this.shapeSize, this.shapeSize);

                                    break;
                              case 2:
                                    g.setColor(this.color);
                                    // Draws a line from the current position to where the sprite
                                    // was before its last update, giving a streak whose length
                                    // follows its speed.
                                    g.drawLine((this.spriteData[i][0] >> 16) - this.viewX, (this.spriteData[i][1] >> 16) - this.viewY, 
                                                (this.spriteData[i][16] >> 16) - this.viewX, 
                                                (this.spriteData[i][17] >> 16) - this.viewY);
                                    break;
                              case 3:
                                    g.setColor(this.color);
                                    // Draws the same streak as kind 2.
                                    g.drawLine((this.spriteData[i][0] >> 16) - this.viewX, (this.spriteData[i][1] >> 16) - this.viewY, 
                                                (this.spriteData[i][16] >> 16) - this.viewX, 
                                                (this.spriteData[i][17] >> 16) - this.viewY);
                                    break;
                              case 4:
                                    g.setColor(this.color);
                                    // The parity of the whole-pixel x picks the form, so a moving
                                    // sprite switches between a plus and an X. Even x draws
                                    // horizontal and vertical arms; odd x draws two diagonals,
                                    // each spanning shapeSize.
                                    if ((0x1 & this.spriteData[i][0] >> 16) == 0)
                                    {
                                          g.drawLine((this.spriteData[i][0] >> 16) - this.viewX - (this.shapeSize >> 1), (this.spriteData[i][1] >> 16) - this.viewY,
                                                        (this.spriteData[i][0] >> 16) - this.viewX + (this.shapeSize >> 1), (this.spriteData[i][1] >> 16) - this.viewY);
                                          g.drawLine((this.spriteData[i][0] >> 16) - this.viewX,
                                                        (this.spriteData[i][1] >> 16) - this.viewY - (this.shapeSize >> 1), 
                                                        (this.spriteData[i][0] >> 16) - this.viewX, 
                                                        (this.spriteData[i][1] >> 16) - this.viewY + (this.shapeSize >> 1));
                                    }
                                    else
                                    {
                                          g.drawLine((this.spriteData[i][0] >> 16) - this.viewX - (this.shapeSize >> 1), 
                                                        (this.spriteData[i][1] >> 16) - this.viewY - (this.shapeSize >> 1), 
                                                        (this.spriteData[i][0] >> 16) - this.viewX + (this.shapeSize >> 1), 
                                                        (this.spriteData[i][1] >> 16) - this.viewY + (this.shapeSize >> 1));
                                          g.drawLine((this.spriteData[i][0] >> 16) - this.viewX + (this.shapeSize >> 1), 
                                                        (this.spriteData[i][1] >> 16) - this.viewY - (this.shapeSize >> 1), 
                                                        (this.spriteData[i][0] >> 16) - this.viewX - (this.shapeSize >> 1), 
                                                        (this.spriteData[i][1] >> 16) - this.viewY + (this.shapeSize >> 1));
                                    }
                                    break;
                              }
                        }
                  }
            }
      }
}
