/*
 * Draws a five-layer 64 by 64 tile map and per-layer queues of sprites and simple shapes onto a
 * fixed 240 by 320 screen, and adds segment-based wall collision plus fixed-point sine and
 * arctangent. A frame goes: setGraphics and setCameraCenter, then queue shapes and objects, where
 * addObject may lift an object to a higher layer from the collision types of nearby tiles. render
 * then draws each layer's tiles, shapes, effects and y-sorted objects in turn and empties both
 * queues. Each map cell packs a tileset index in its high nibble and a frame in its low nibble.
 * Most intermediates live in fields, many of them static, so calls must not overlap.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteCanvas {
  
  // image setup
  public static int cellWidth = 32, cellHeight = 32, tileSize = 32;

  /**
   * One slot per tileset; the tileset index is a four-bit nibble, so 16 slots cover every value,
   * and 15 is what an empty cell (noTile, -1) decodes to.
   */
  Sprite[] tileSprites = new Sprite[16];
  Image[] tileImages = new Image[16];
  /**
   * Collision type per [tileset][frame]: 0 is passable, 1 to 4 are the slope shapes tested in
   * addObject, and any non-zero value counts in the upper-tile checks of addObject and in isSolid.
   */
  int[][] tileCollision = new int[16][16];
  
  /**
   * The same index is stored in drawQueue entries and used to find the sprite at paint time.
   */
  Sprite[] objectSprites = new Sprite[160];
  Image[] objectImages = new Image[160];
  /**
   * Static, so anchors are shared by every SpriteCanvas while the sprites above belong to one
   * instance; [index][0] is x, [index][1] is y.
   */
  static int[][] objectAnchors = new int[160][2];

  // queued objects per layer: sprite, frame, x, y, hidden, -, painted, anchor x, anchor y, z offset, transform
  int[][][] drawQueue = new int[5][160][13];
  
  // map data
  static int noTile = -1;
  static int mapWidth = 64, mapHeight = 64;
  /**
   * Sized once when the class loads and indexed [layer][column][row]; changing mapWidth or
   * mapHeight later does not resize it, and loadMap fills exactly this shape.
   */
  static int[][][] tileMap = new int[5][mapWidth][mapHeight];
 
  int cursorX = 0;
  int cursorY = 0;

  // camera position and top left corner of the view in world coordinates
  public int cameraX = 0, cameraY = 0, viewLeft = 0, viewTop = 0;
  /**
   * Overwritten by drawTileMap each frame with the cell counts that cover the screen plus a spare
   * column and row.
   */
  int visibleCols = 64, visibleRows = 64;
  
  /**
   * render calls update on it once per frame and paint once per layer, after that layer's shapes
   * and before its objects.
   */
  public SpriteEngine effects = new SpriteEngine();
  
  int resetIndex;
  int clearIndex;
  
  /**
   * Static, so one Graphics serves all instances; it must be set before render, drawIcon or any
   * painting.
   */
  public static Graphics graphics;
  
  private int loadAttempts;
  private final int noAnchor = 250;
  
  private int objectLoadAttempts;
  
  /**
   * With the default of 8, resolveWallCollision stops after the plain wall test; any other value
   * runs the two offset tests and updates hitX and hitY.
   */
  public int collisionMargin = 8; 
  
  /**
   * intersectSegments compares its parameters against unitRatio, so it must be set before the
   * first intersection test.
   */
  public SpriteCanvas() {
    // 1.0 in 32.32 fixed point
    unitRatio = 4294967296L;
  }
  
  public void setCollisionType( int tileSet, int tileFrame, int type )
  {
    // Both indexes must be below 16; the type decides how addObject and isSolid treat every cell
    // holding this tileset and frame.
    tileCollision[tileSet][tileFrame] = type;
  }
  
  public void clearCollisionRow( int n )
  {
    // Sets all 16 frames of tileset n to 0, making its tiles passable until set again.
    for( clearIndex=0 ; clearIndex<16 ; clearIndex++ ) tileCollision[n][clearIndex] = 0;
  }
  
  public void setGraphics( Graphics g )
  {
    graphics = g;
  }
 
   // Camera code
  public void setCameraCenter( int atX, int atY )
  {
    cameraX = atX;
    cameraY = atY;
    // The screen size is fixed at 240 by 320 here and elsewhere; for a centre of 500, 400 the view
    // corner is 380, 240.
    viewLeft = cameraX - ( 240/2 );
    viewTop = cameraY - ( 320/2 ); 
  }
 
  public void loadTileImage( int index, String file )
  {
    try
    {
      // The loop runs only while the slot is null, so a tileset already loaded is left as is.
      loadAttempts = 0;
      
      while ( loadAttempts < 5 && tileImages[index] == null)
      {
        if( loadAttempts > 0 )
        {
          // Before a retry, a collection and a 100 ms pause give the platform a chance to free
          // memory for the image.
          System.gc();
          try
          {
            Thread.sleep(100);
          }catch(Exception e){}
        }
        
        // An exception from either call leaves the loop for the outer catch, which prints it with
        // no further attempt; sprite cells use the static cellWidth and cellHeight.
        tileImages[index] = Image.createImage("/"+file);
        tileSprites[index] = new Sprite(tileImages[index],cellWidth,cellHeight);
        
        loadAttempts += 1;
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }
 
  // loads an object image without an anchor
  public int loadObjectImage( int index, String file, int cellWidth, int cellHeight )
  {
    // Both anchors become noAnchor, so the add methods that read anchors draw this object from its
    // top left.
    return( loadObjectImageWithAnchor( index, file, cellWidth, cellHeight, noAnchor, noAnchor ));
  }
  
  public int loadObjectImageWithAnchor( int index, String file, int cellWidth, int cellHeight, int setAnchorX, int setAnchorY )
  {
    // returns the object index
    objectLoadAttempts = 0;
    
    // An index of 160 or more returns -1 without touching any slot.
    if( index < 160 )
    {
     
      // An already loaded slot skips loading, but its anchors are still overwritten below and the
      // index returned.
      while ( objectLoadAttempts < 5 && objectImages[index] == null)
      {
       
        if(objectLoadAttempts > 0 )
        {
          System.gc();
          try
          {
            Thread.sleep(100);
          }catch(Exception e){}
        }
        
        try
        {
          // Here cellWidth and cellHeight are the parameters, which hide the static fields, so
          // each object image has its own cell size.
          objectImages[index] = Image.createImage("/"+file);
          objectSprites[index] = new Sprite(objectImages[index],cellWidth,cellHeight);
        }catch(Exception e){
          e.printStackTrace();
          // A load failure returns -1 at once and leaves the anchors unchanged.
          return( -1 );
        }
        
        objectLoadAttempts += 1;
      }  
         
      // Anchors are pixel offsets from the image's top left to the point that paintLayerObjects
      // places at the world position.
      objectAnchors[index][0] = setAnchorX;
      objectAnchors[index][1] = setAnchorY;
   
      return( index );
    }else{ return( -1 ); }
   
  }
  public boolean crossesWall( int fromX, int fromY, int toX, int toY, int aX, int aY, int bX, int bY) {
      // True exactly when the move from (fromX, fromY) to (toX, toY) crosses the wall segment a-b.
      if (!resolveWallCollision(fromX, fromY, toX, toY, aX, aY, bX, bY)) {
          return false;
      }
      return true;
  }
 
  // tests the movement against the wall and, with a margin set, against the wall moved down and up by it
  private boolean resolveWallCollision(int fromX, int fromY, int toX, int toY, int aX, int aY, int bX, int bY) 
      {
      // The unshifted wall alone decides the answer; the offset tests below only choose the
      // reported hit point and never turn a hit into a miss.
      if (!intersectSegments(fromX, fromY, toX, toY, aX, aY, bX, bY)) {
          return false;
      }

      // origx and origy keep the plain wall's crossing, since intersection_x and intersection_y
      // are overwritten by the offset tests.
      origx = intersection_x;
      origy = intersection_y;

      if ( collisionMargin == 8 ) {
          return true;
      }
      else{ 
          // offset segment ab down by the collision margin
              a_x = aX;
              // Only y is shifted, so a horizontal wall gains parallel lines collisionMargin
              // pixels below and above it.
              a_y = aY + collisionMargin;
              b_x = bX;
              b_y = bY + collisionMargin;
              
              // Each offset line is queued as a layer 4 shape (red here, blue below) in screen
              // coordinates from the current view, and shows in the next render.
              addLine(4, a_x, a_y, b_x, b_y, 0x00ff0000);
               
              if (intersectSegments(fromX, fromY, toX, toY, a_x, a_y, b_x, b_y)) {
                  a_found = true;
                  a_intersection_x = intersection_x;
                  a_intersection_y = intersection_y;
              } else {
                  a_found = false;
              }

              // offset segment ab up by the collision margin
              c_x = aX;
              c_y = aY - collisionMargin;
              d_x = bX;
              d_y = bY - collisionMargin;
              
              addLine(4, c_x, c_y, d_x, d_y, 0xff);
              
              if (intersectSegments(fromX, fromY, toX, toY, c_x, c_y, d_x, d_y)) {
                  b_found = true;
                  b_intersection_x = intersection_x;
                  b_intersection_y = intersection_y;
              } else {
                  b_found = false;
              }

              // A move that crosses the wall but neither offset line reports its start point as
              // the hit.
              if (!a_found && !b_found) {
                  // neither offset line was hit, keep the start point
                  hitX = fromX;
                  hitY = fromY;

              } else {
                  // Select closest hit to the start point
                  if (!a_found) {
                      hitX = b_intersection_x;
                      hitY = b_intersection_y;
                  } else {
                      if (!b_found) {
                          hitX = a_intersection_x;
                          hitY = a_intersection_y;
                      } else {
                          // Squared distances avoid a square root: hits 3,4 and 6,8 away from the
                          // start give 25 and 100, so the first wins; a tie goes to the upward
                          // line.
                          a_dist_sq = (fromX - a_intersection_x) * (fromX - a_intersection_x) + (fromY - a_intersection_y) * (fromY - a_intersection_y);
                          b_dist_sq = (fromX - b_intersection_x) * (fromX - b_intersection_x) + (fromY - b_intersection_y) * (fromY - b_intersection_y);
                          if (a_dist_sq < b_dist_sq) {
                              hitX = a_intersection_x;
                              hitY = a_intersection_y;
                          } else {
                              hitX = b_intersection_x;
                              hitY = b_intersection_y;
                          }
                      }
                  }
              }

          }
      return true;
  }

  /**
   * Written only by resolveWallCollision when collisionMargin is not 8.
   */
  public int hitX,hitY;
  /**
   * resolveWallCollision scratch: a_ and b_ hold the wall shifted down by the margin, c_ and d_
   * the wall shifted up.
   */
  int a_dist_sq,b_dist_sq,origx,origy,a_x,a_y,b_x,b_y,c_x,c_y,d_x,d_y;
  int a_intersection_x, a_intersection_y, b_intersection_x, b_intersection_y;
  boolean a_found,b_found;
  long uaFixed, ubFixed, ua, ub, denom, unitRatio;
 
  public boolean intersectSegments(int x1, int y1, int x2, int y2, int aX, int aY, int bX, int bY) {
      // ua places the crossing along the moving segment and ub along the wall; both share denom,
      // which is 0 for parallel segments.
      ua = (bX - aX) * (y1 - aY) - (bY - aY) * (x1 - aX);
      ub = (x2 - x1) * (y1 - aY) - (y2 - y1) * (x1 - aX);
      denom = (bY - aY) * (x2 - x1) - (bX - aX) * (y2 - y1);

      try {
          // Shifting by 32 before dividing keeps the fraction in 32.32; a zero denom throws
          // ArithmeticException, caught as no crossing, so parallel and collinear segments never
          // hit.
          uaFixed = (ua << 32) / denom;
          ubFixed = (ub << 32) / denom;
      } catch (Exception e) {

          return false;
      }
      // parameters outside 0..1 lie beyond the ends of the segments
      if (uaFixed < 0 || uaFixed > unitRatio) {
          return false;
      }
      // Both bounds are inclusive, so touching an end point of either segment counts as a
      // crossing.
      if (ubFixed < 0 || ubFixed > unitRatio) {
          return false;
      }

      // Moving 0,0 to 10,0 against a wall from 5,-5 to 5,5 gives ua 50, ub 50, denom 100, so
      // uaFixed is half of 1 << 32 and the crossing is 5,0.
      intersection_x = (int) (x1 + ((uaFixed * (x2 - x1)) >> 32));
      intersection_y = (int) (y1 + ((uaFixed * (y2 - y1)) >> 32));

      return true;
  }

  /**
   * Crossing point of the last intersectSegments call that returned true; a false result leaves
   * the old values.
   */
  public int intersection_x, intersection_y;

  public int addObjectWithZOffset( int index, int frame, int layer, int wx, int wy, int offsetX, int offsetY, int zOffset )
  {
    return( addObject( index, frame, layer, wx, wy, offsetX, offsetY, zOffset, 0 ));
  }

  public int addObjectSimple( int index, int frame, int layer, int wx, int wy, int offsetX, int offsetY)
  {
    return( addObject( index, frame, layer, wx, wy, offsetX, offsetY, 0, 0 ));
  }
  
  public int addObjectWithAnchor( int index, int frame, int layer, int wx, int wy )
  {
    // An anchor x of 250 (noAnchor, as set by loadObjectImage) means no anchor and draws from
    // the top left. A real anchor x of 250 is taken the same way.
    if( objectAnchors[index][0] == noAnchor )
    {
      return( addObject( index, frame, layer, wx, wy, 0, 0, 0, 0 ));
    }else{
      return( addObject( index, frame, layer, wx, wy, objectAnchors[index][0], objectAnchors[index][1], 0, 0 ));
    }
  }

  public int addObjectWithTransform( int index, int frame, int layer, int wx, int wy, int transform )
  {
    // Same anchor rule as addObjectWithAnchor; the transform reaches Sprite.setTransform at paint
    // time, so Sprite transform constants apply.
    if( objectAnchors[index][0] == noAnchor )
    {
      return( addObject( index, frame, layer, wx, wy, 0, 0, 0, transform ));
    }else{
      return( addObject( index, frame, layer, wx, wy, objectAnchors[index][0], objectAnchors[index][1], 0, transform ));
    }
  }

  // layer search state
  int layerScan, newLayer, fromLeft, fromTop, slopeThreshold, sideStep, xChecks;

  /**
   * Returns the slot index in the chosen layer's queue, not the layer, or -1 when that queue is
   * full.
   */
  public int addObject( int index, int frame, int layer, int wx, int wy, int offsetX, int offsetY, int zOffset, int transform )
  {
    // move the object up to a higher layer when a sloped or solid tile there covers its position
    newLayer = layer;
   
    for( xChecks = 0 ; xChecks < 3 ; xChecks ++ )
    {
      // check the left edge, centre and right edge of the sprite
      switch( xChecks )
      {
        // Widths come from GameEngine.spriteCanvas, not from this instance, so the object must be
        // loaded there.
        case 0: sideStep = (-GameEngine.spriteCanvas.objectSprites[index].getWidth() >> 1); break;
        case 1: sideStep = 0; break;
        // Half the sprite width, so a 32-pixel sprite is tested at wx - 16, wx and wx + 16.
        case 2: sideStep =  (GameEngine.spriteCanvas.objectSprites[index].getWidth() >> 1); break;
      }
      
      // Only layers above the given one are scanned here, low to high; each match overwrites
      // newLayer, so the last match over left, centre and right is kept, not necessarily the
      // highest layer.
      for( layerScan = layer + 1 ; layerScan < 5 ; layerScan ++ )
      {
              // get the tile at the draw positions
        try{
          // The shift by 5 ties this lookup to 32-pixel cells whatever tileSize holds; a cell
          // outside the map throws and reads as 0x00, tileset 0 frame 0.
          whereTile = tileMap[layerScan][(wx + sideStep) >> 5][wy >> 5];
        }catch( Exception e ){
          whereTile = 0x00;
        }
        
        // An empty cell (-1) decodes to tileset 15, frame 15.
        tileSetIndex = ( whereTile >> 4 ) & 0x0f;
        whereTile = whereTile & 0x0f;
            
        // In this pass only types 1 to 4 can change newLayer; other non-zero types match no case.
        if( tileCollision[tileSetIndex][whereTile] != 0 )
        {
            
              // Position inside the 32 by 32 cell, 0 to 31 on each axis, found by clearing the low
              // five bits.
              fromLeft = ( wx + sideStep ) - ( ( ( wx + sideStep ) >> 5 ) << 5 );
              fromTop = wy - ( ( wy >> 5 ) << 5 );
            
              switch( tileCollision[tileSetIndex][whereTile] )
              {
                // Type 1 is solid in the whole lower half and, above it, below a line from the
                // left edge at height 16 to the top right corner: at fromLeft 20 the threshold is
                // 6, so fromTop 10 lifts the object.
                case 1: 
              // we start on the top left of the tile and go straight down
                if( fromTop <= 16 )
                {
                  slopeThreshold = 32 - fromLeft;
                  slopeThreshold = slopeThreshold >> 1;
                  if( fromTop >= slopeThreshold ) newLayer = layerScan;
                }else{
                  newLayer = layerScan;
                }
                  break;
            
                // Type 2 mirrors type 1, its line running from the top left corner to the right
                // edge at height 16; at fromLeft 20 the threshold is 10.
                case 2:
                  // we start at the top right and go down
                if( fromTop <= 16 )
                {
                  slopeThreshold = fromLeft;
                  slopeThreshold = slopeThreshold >> 1;
                  if( fromTop >= slopeThreshold ) newLayer = layerScan;
                }else{
                  newLayer = layerScan;
                }
                 
                  break;
            
                // Type 3 ignores the upper half; in the lower half the point must lie (32 -
                // fromLeft) / 2 below the middle, so fromLeft 20 needs fromTop 22 or more and
                // fromLeft 0 never qualifies.
                case 3:
                  // we start at the bottom left and go up
                if( fromTop < 16 ) break;
            
                slopeThreshold = 32-fromLeft;
                slopeThreshold = slopeThreshold >> 1;
                if( (fromTop-16) >= slopeThreshold ) newLayer = layerScan;
            
                  break;
            
                // Type 4 mirrors type 3: fromLeft 20 needs fromTop 26 or more, and fromLeft 0
                // qualifies from fromTop 16.
                case 4:
                    
                if( fromTop < 16 ) break;
                
                slopeThreshold = fromLeft;
                slopeThreshold = slopeThreshold >> 1;   
                if( (fromTop-16) >= slopeThreshold ) newLayer = layerScan;
                
                  break;
              }
            
        }
       
      }
    }
    
    // The two checks below run only when no slope lifted the object, and read only the column at
    // wx, not the sprite edges.
    if( newLayer == layer )
    {
      // we start from the current layer, checking the tile above
      for( layerScan = layer ; layerScan < 5 ; layerScan ++ )
      {
        
        try{
          // Reads the cell one row above; this scan starts at the given layer itself and any
          // non-zero type counts, and a match on that layer leaves newLayer equal to layer, so the
          // next check still runs.
          whereTile = tileMap[layerScan][wx>>5][(wy>>5)-1];
          
        }catch( Exception e )
        {
        
          whereTile = 0x00;
        }
        
        tileSetIndex = ( whereTile >> 4 ) & 0x0f;
        whereTile = whereTile & 0x0f;
        
        if( tileCollision[tileSetIndex][whereTile] != 0 )
        {
          // Layers rise through the loop, so the highest matching layer is kept.
          newLayer = layerScan;
        }
      }
        
    
  
     if( newLayer == layer )
     {
        // we start from the current layer, checking the tile at the anchor height
        for( layerScan = layer ; layerScan < 5 ; layerScan ++ )
        {
            
            try{
            // Reads the cell at the sprite's top edge, wy - offsetY: with wy 100 and offsetY 40
            // that is row 1 instead of row 3.
            whereTile = tileMap[layerScan][wx>>5][(wy-offsetY)>>5];
            
            }catch( Exception e )
            {
  
            whereTile = 0x00;
            }
            
            tileSetIndex = ( whereTile >> 4 ) & 0x0f;
            whereTile = whereTile & 0x0f;
            
            if( tileCollision[tileSetIndex][whereTile] != 0 )
            {
                newLayer = layerScan;
            }
        }
        
     }
    
    }
  
    // objectCounts holds the last used slot, starting at -1, so slots 0 to 159 fill and the 161st
    // object in a layer is refused.
    if( objectCounts[newLayer] < 159 )
    {
      objectCounts[newLayer] += 1;
      
      drawQueue[newLayer][objectCounts[newLayer]][0] = index;
      drawQueue[newLayer][objectCounts[newLayer]][1] = frame;
      drawQueue[newLayer][objectCounts[newLayer]][2] = wx;
      drawQueue[newLayer][objectCounts[newLayer]][3] = wy;
      drawQueue[newLayer][objectCounts[newLayer]][4] = 0;
      // Clearing the painted flag lets a slot reused from an earlier frame be painted again.
      drawQueue[newLayer][objectCounts[newLayer]][6] = 0;
      drawQueue[newLayer][objectCounts[newLayer]][7] = offsetX;
      drawQueue[newLayer][objectCounts[newLayer]][8] = offsetY;
      // The z offset raises the drawn y by that many pixels but leaves field 3, the sort key,
      // unchanged.
      drawQueue[newLayer][objectCounts[newLayer]][9] = zOffset;
      drawQueue[newLayer][objectCounts[newLayer]][10] = transform;
      
      return( objectCounts[newLayer] );
    }else{
      return( -1 );
    }
  
  }
  
  int paintIndex;
  int scanIndex;
  int seedIndex;
  
  // screen position used for objects and queued shapes
  int drawX, drawY;
  
  int anchorX, anchorY;
  // index and y of the lowest unpainted object
  int lowestIndex, lowestY;
  int entryY;
  /**
   * A selection sort in place: each pass picks the unpainted entry with the smallest y, paints it
   * and marks it, so objects lower on screen cover those above. A count of -1 paints nothing; a
   * full layer of 160 costs about 51,000 entry reads.
   */
  private void paintLayerObjects( int layerID, int bottomY )
  {
      // paints the queued objects of a layer in order of their y position
  
      for( paintIndex = 0 ; paintIndex <= objectCounts[layerID] ; paintIndex++ )
      {
          // With nothing left unpainted this stays 0, whose entry is already marked, so the pass
          // paints nothing.
          lowestIndex = 0; 
          // Each match overwrites the seed, so it ends as the last unpainted entry.
          for( seedIndex = 0 ; seedIndex <= objectCounts[layerID] ; seedIndex++ )
          {
            // start from an entry that has not been painted yet
            if( drawQueue[layerID][seedIndex][6] == 0 ) { lowestIndex = seedIndex; }
          }
        
        lowestY=drawQueue[layerID][lowestIndex][3];
          for( scanIndex = 0 ; scanIndex <= objectCounts[layerID] ; scanIndex++ )
          {
          if( drawQueue[layerID][scanIndex][6] == 0 )
          {
            entryY = drawQueue[layerID][scanIndex][3];
              // Strict less-than: among entries with the smallest y the first in queue order wins,
              // unless the seed already has that y.
              if( entryY < lowestY )
              {
              lowestIndex = scanIndex;
              lowestY = entryY; 
              }
            }
          }
        
          if( ( drawQueue[layerID][lowestIndex][6] == 0 ) && ( drawQueue[layerID][lowestIndex][4] == 0 ) ) {
              anchorX = drawQueue[layerID][lowestIndex][7];
              anchorY = drawQueue[layerID][lowestIndex][8];

              // do sprite setframe
              try {
                  // A frame outside the sprite's range throws and is ignored, so the sprite keeps
                  // its previous frame.
                  objectSprites[drawQueue[layerID][lowestIndex][0]].setFrame(drawQueue[layerID][lowestIndex][1]);
              } catch (Exception e) {
              }

              // get object x,y and shift by camera pos for drawing
              drawX = drawQueue[layerID][lowestIndex][2] - viewLeft;
              // An object at 400, 300 with view corner 380, 140 and z offset 10 lands at screen
              // 20, 150; with anchor 16, 32 its top left goes to 4, 118.
              drawY = (drawQueue[layerID][lowestIndex][3] - viewTop) - drawQueue[layerID][lowestIndex][9];

              // set the transformation before painting
              objectSprites[drawQueue[layerID][lowestIndex][0]].setTransform(drawQueue[layerID][lowestIndex][10]);
              // set position of top left
              objectSprites[drawQueue[layerID][lowestIndex][0]].setPosition(((drawX - anchorX)), (drawY - anchorY));
              // and obey the graphics clip
              if (SpriteCanvas.useClipRect == true)
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
              else
                  graphics.setClip(0, 0, 240, 320);

              objectSprites[drawQueue[layerID][lowestIndex][0]].paint(graphics);

              // Marking keeps the entry out of later passes, so each pass paints at most one
              // entry.
              drawQueue[layerID][lowestIndex][6] = 1;
          }
      }
  }
  
  /**
   * Expects graphics and the camera set and this frame's shapes and objects already queued; both
   * queues are empty afterwards, so nothing carries into the next frame.
   */
  public void render()
  {
    // render does the whole update, render, getting ready event cycle
    effects.update();
    
    // The map is drawn from the view corner, not from cameraX and cameraY.
    drawTileMap( viewLeft, viewTop );
        
    // clear the queues for the next frame
    resetObjectCounts();
    resetCommandCounts();
    
  }

  public void setLayerHidden( int whichLayer, boolean layerFlag )
  {
    // A hidden layer skips only its tiles; its shapes, effects and objects are still drawn.
    layerHidden[whichLayer] = layerFlag;
  }
  
  boolean[] layerHidden = new boolean[5];
  
  int screenX, screenY;
  int secondX, secondY, thirdX, thirdY;
  int tileX,tileY;
  int startDrawX, startDrawY;
  int tileLayer;
  /**
   * Scratch values shared by drawTileMap, addObject and isSolid.
   */
  int screenTileX, whereTile, tileSetIndex, indexDrawRow;
  /**
   * Clip rectangle applied to each object when useClipRect is true.
   */
  int clipX, clipY, clipWidth, clipHeight;
  
  /**
   * Static, so the clip choice applies to every instance.
   */
  public static boolean useClipRect = false;
  
  private void drawTileMap( int atX, int atY )
  {
    // Copies tileSize into the static cell sizes, which later loadTileImage calls also use for
    // tile sprites.
    cellWidth = tileSize;
    cellHeight = tileSize;
   
    // With 32-pixel cells this gives 12 rows and 9 columns; the extra ones cover partial cells at
    // the edges when the view is not grid-aligned.
    visibleRows = (320 / cellHeight) + 2;
    visibleCols = (240 / cellWidth) + 2;
  
    tileX = (atX / cellWidth);
    tileY = (atY / cellHeight);
    
    // For atX 100 the first column is tile 3 drawn at x -4; Java division truncates toward zero,
    // so atX -10 gives tile 0 at x 10, which still lines world 0 up with the screen.
    startDrawX = atX - ((atX / cellWidth) * cellWidth);
    startDrawY = atY - ((atY / cellHeight) * cellHeight);

    graphics.setClip( 0,0,240,320 );
        
    // Layers go bottom to top; each layer's shapes, effects and objects land on its own tiles but
    // under higher layers' tiles.
    for( tileLayer = 0 ; tileLayer < 5 ; tileLayer ++ )
    {
      // get the layer tiles on a point based on the current camera and object array
      // will draw to the screen immediately.
      if( layerHidden[tileLayer] == false )
      {
        screenY = -startDrawY;
  
        for (indexDrawRow = 0; indexDrawRow < visibleRows; indexDrawRow++) {
  
          screenX = -startDrawX;
  
          for (screenTileX = 0; screenTileX < visibleCols; screenTileX++) {
  
            try {
  
              // get the tile at the draw position
              whereTile = tileMap[tileLayer][screenTileX + tileX][indexDrawRow + tileY];
  
            } catch (Exception e) {
              // Cells past the map edge read as 0x00 and draw frame 0 of tileset 0.
              whereTile = 0x00;
            }
  
            tileSetIndex = (whereTile >> 4) & 0x0f;
            whereTile = whereTile & 0x0f;
            
            try {
              // Tileset 15 is never drawn, which keeps empty cells transparent; a tileset slot
              // with no sprite throws and is skipped quietly.
              if( tileSetIndex != 0x0f )
              {
                // draw the whole tile
              tileSprites[tileSetIndex].setFrame(whereTile);
              tileSprites[tileSetIndex].setPosition(screenX, screenY);
              tileSprites[tileSetIndex].paint(graphics);
              }
             
            } catch (Exception e) {
            }
            screenX += cellWidth;
          }
          screenY += cellHeight;
        }
      }
      drawCommands( tileLayer );
      effects.paint(graphics, this, 0x40, tileLayer );
      paintLayerObjects( tileLayer, atY + indexDrawRow * 32 + 64 );
    }    
  }
  
  int mapValue, indexLayer, indexX, indexY;
 
   /**
    * Expects the magic int, three ints it skips, then one byte per cell for 5 × 64 × 64 = 20480
    * cells, ordered by layer, column, then row. A wrong magic number returns with the map
    * unchanged; a read error prints a message and leaves the cells read so far in place.
    */
   public void loadMap( String where  )     {
    DataInputStream dataIn = null;
    try {
      InputStream in = getClass().getResourceAsStream(where);
      dataIn = new DataInputStream(in);
  
      // map files start with a magic number followed by three header ints that are skipped
      if (dataIn.readInt() != 0x13371337 ) {
        return;   
      }
    
      dataIn.readInt();
      dataIn.readInt();
      dataIn.readInt();
  
      for (indexLayer = 0; indexLayer < tileMap.length; indexLayer++) {
        for (indexX = 0; indexX < tileMap[0].length; indexX++) {
          for (indexY = 0; indexY < tileMap[0][0].length; indexY++) {
   
            // The mask turns the signed byte into 0 to 255; 0xff becomes noTile, and any other
            // value is a packed cell such as 0x23, tileset 2 frame 3.
            mapValue = ( dataIn.readByte() ) & 0xff;
            if( mapValue == 0xff )
            {
              tileMap[indexLayer][indexX][indexY] = noTile;
            }else{
              tileMap[indexLayer][indexX][indexY] = mapValue;
            }
          }
        }
      }
  
      dataIn.close();
      
    } catch (Exception e) { 
      System.out.println("loadDataFromFile falling over...");
    }
    finally { try { dataIn.close(); } catch (Exception e) { } }
         
    
  }
    
  int drawCounters[] = new int[5];
  /**
   * paintLayerObjects loops up to and including this count, so -1 means an empty layer.
   */
  public void resetObjectCounts()
  {
    for( int n=0 ; n < 5 ; n ++ )
    {
      objectCounts[n] = -1;
    }
  }
  
  private int[] objectCounts = { -1, -1, -1, -1, -1 };
  
  /**
   * Screen coordinates are fixed at queue time from the current view, so the camera must be set
   * before shapes are queued.
   */
  public void addLine( int layer, int startX, int startY, int endX, int endY, int colour)
  {
    drawX = startX - viewLeft;
    drawY = startY - viewTop;
    secondX = endX - viewLeft;
    secondY = endY - viewTop;
    
    queueCommand( 0, layer, drawX, drawY, secondX, secondY, -2,-2, -1, colour);
  }
  
  public void addFilledRect( int layer, int startX, int startY, int endX, int endY, int colour)
  {
    
    drawX = startX - viewLeft;
    drawY = startY - viewTop;
    
    // Only the corner moves into screen space; endX and endY reach fillRect as width and height.
    queueCommand( 5, layer, drawX, drawY, endX, endY, -2,-2, -1, colour);
  }
  public void drawIcon( int index, int atX, int atY )
  {
    // Draws at once rather than queueing, so its layering depends on when it is called relative to
    // render; 0x14 equals Graphics.TOP | Graphics.LEFT.
    drawX = atX - viewLeft;
    drawY = atY - viewTop;
    
    GameEngine.drawSprite( graphics, index, drawX, drawY, 0x14, 0 );
    
  }
  
  public void addTriangle( int layer, int startX, int startY, int midX, int midY, int endX, int endY, int colour )
  {
    drawX = startX - viewLeft;
    drawY = startY - viewTop;
    secondX = midX - viewLeft;
    secondY = midY - viewTop;
    thirdX = endX - viewLeft;
    thirdY = endY - viewTop;
    
    queueCommand( 3, layer, drawX, drawY, secondX, secondY, thirdX, thirdY, -1, colour);
  }

  public void addFilledCircle( int layer, int atX, int atY, int colour, int radius )
  {
    // The size goes to fillArc as width and height, so it acts as a diameter; shifting by half
    // centres the disc, so 20 at 100, 100 with view 0, 0 fills 90, 90 to 110, 110.
    drawX = atX - viewLeft - (radius >> 1);
    drawY = atY - viewTop - (radius >> 1);
    
    queueCommand( 2, layer, drawX, drawY,-1,-1,-2,-2,radius,colour );
    
  }
  
  private void resetCommandCounts()
  {
    for( resetIndex=0 ; resetIndex < 5 ; resetIndex+=1 ) commandCounts[resetIndex] = 0;
  }
  
  /**
   * Commands queued per layer, reset to 0 by render after drawing.
   */
  int[] commandCounts = new int[5];
   // 0 line, 1 circle, 2 filled circle, 3 triangle, 4 rectangle, 5 filled rectangle, 6 ellipse
  int[][][] commands = new int[5][64][9]; // 9 items
  
  int commandIndex;
  private void queueCommand( int type, int layer, int startX, int startY,int endX,int endY,int third_endX,int third_endY, int w, int colour )
  {
    // Keeps up to 63 commands per layer (slots 0 to 62); further ones in that frame are dropped.
    if( commandCounts[layer] < 63 )
    {
      commands[layer][ commandCounts[layer] ][0] = type;
      commands[layer][ commandCounts[layer] ][1] = startX;
      commands[layer][ commandCounts[layer] ][2] = startY;
      commands[layer][ commandCounts[layer] ][3] = endX;
      commands[layer][ commandCounts[layer] ][4] = endY;
      commands[layer][ commandCounts[layer] ][6] = colour;
      commands[layer][ commandCounts[layer] ][7] = third_endX;
      commands[layer][ commandCounts[layer] ][8] = third_endY;
      // Slot layout: 0 type, 1-2 first point, 3-4 second point or size, 5 width, 6 colour, 7-8
      // third point.
      commands[layer][ commandCounts[layer] ][5] = w;
      commandCounts[layer] += 1;
    }
  }
  
  private void drawCommands( int layer )
  {
    // Commands run in queue order, so later shapes cover earlier ones on the same layer.
    for( commandIndex = 0 ; commandIndex < commandCounts[layer] ; commandIndex+=1 )
    {
      switch( commands[layer][commandIndex][0] )
      {
        case 0:
          
          graphics.setColor( commands[layer][commandIndex][6] );
          graphics.drawLine( commands[layer][commandIndex][1], 
                             commands[layer][commandIndex][2], 
                             commands[layer][commandIndex][3], 
                             commands[layer][commandIndex][4] );
        break;
        case 1:
          
          graphics.setColor( commands[layer][commandIndex][6] );
          // Types 1 and 6 read slot 5 as the diameter; type 6 halves it for the height, giving an
          // ellipse twice as wide as tall.
          graphics.drawArc( commands[layer][commandIndex][1], commands[layer][commandIndex][2]
          ,commands[layer][commandIndex][5],commands[layer][commandIndex][5], 0, 360 );
        break;
        case 2:
          
          graphics.setColor( commands[layer][commandIndex][6] );
          graphics.fillArc( commands[layer][commandIndex][1], commands[layer][commandIndex][2]
          ,commands[layer][commandIndex][5],commands[layer][commandIndex][5], 0, 360 );
        break;
        case 3:
          graphics.setColor( commands[layer][commandIndex][6] );
          graphics.fillTriangle( commands[layer][commandIndex][1], commands[layer][commandIndex][2]
            ,commands[layer][commandIndex][3],commands[layer][commandIndex][4],
            commands[layer][commandIndex][7], commands[layer][commandIndex][8] );
        
          break;
        case 4:
          graphics.setColor( commands[layer][commandIndex][6] );
          // Rectangle types read slots 3 and 4 as width and height, as drawRect and fillRect
          // expect.
          graphics.drawRect(commands[layer][commandIndex][1], 
                                     commands[layer][commandIndex][2], 
                                     commands[layer][commandIndex][3], 
                                     commands[layer][commandIndex][4] );
        
        break;
        case 5:
          graphics.setColor( commands[layer][commandIndex][6] );
          graphics.fillRect(commands[layer][commandIndex][1], 
                                     commands[layer][commandIndex][2], 
                                     commands[layer][commandIndex][3], 
                                     commands[layer][commandIndex][4] );
        
        break;
        case 6:
          graphics.setColor( commands[layer][commandIndex][6] );
          graphics.drawArc( commands[layer][commandIndex][1], commands[layer][commandIndex][2]
          ,commands[layer][commandIndex][5],commands[layer][commandIndex][5]>>1, 0, 360 );
        break;
        
      }
    }
    
  }

  // sine table for a quarter turn, values scaled by 65536
  private static int[] sineTable=new int[1024];
  
  /**
   * Fills one quarter turn that lookupSin and lookupCos mirror into a full turn; it must run
   * before any lookup, and angleAccum carries its last value between calls.
   */
  public static void initSineTable() {
     tableIndex = 0;
     while( tableIndex < 1024 )
     {
       // Entry i holds sin(i × angleStep) scaled by 65536, so entry 0 is 0 and entry 1023, just
       // short of a quarter turn, is close to 65536.
       sineTable[tableIndex] = computeSine( angleAccum );
       angleAccum = angleAccum + angleStep;
       tableIndex ++;
     }
  }

  static int tableIndex;
  // a quarter turn in 8.24 fixed point split into 1024 steps
  static int angleStep = 25735;
  static int angleAccum = 0;
  static int wrappedAngle;
  static int tableOffset;
  static int sineResult;
  
  // angles use 4096 steps per turn
  public static int lookupCos( int angle )
  {
    // Uses cos(a) = -sin(a - quarter turn): each quadrant is the sine lookup negated; for angle 0
    // the wrapped angle 3072 gives sineTable[1023], about 65536.
    wrappedAngle = (angle-1024) & (4096-1);
    tableOffset = wrappedAngle & 1023;
    
    if( wrappedAngle < 1024 )  {
      sineResult = -sineTable[tableOffset];
    }else if( wrappedAngle < 2048 ){
      sineResult = -sineTable[1023-tableOffset];
    }else if( wrappedAngle < 3072 ){
      sineResult = sineTable[tableOffset];
    }else if( wrappedAngle < 4096 ){
      sineResult = sineTable[1023-tableOffset];
    }
    
    return( sineResult );
  }
  
  public static int lookupSin( int angle )
  {
    // The mask wraps negative and large angles into 0 to 4095; angle 1500 reads entry 1023 - 476 =
    // 547, and the third and fourth quadrants negate the first two.
    wrappedAngle = angle & (4096-1);
    tableOffset = wrappedAngle & 1023;
    
    if( wrappedAngle < 1024 )  {
      sineResult = sineTable[tableOffset];
    }else if( wrappedAngle < 2048 ){
      sineResult = sineTable[1023-tableOffset];
    }else if( wrappedAngle < 3072 ){
      sineResult = -sineTable[tableOffset];
    }else if( wrappedAngle < 4096 ){
      sineResult = -sineTable[1023-tableOffset];
    }
    
    return( sineResult );
  }
  
  static int seriesTerms = 5;
  static int sineTermIndex;
  // These must all left with the long data type
  static long xx;
  static long termExponent;
  static long sin;
  
  // Taylor series of sine, argument in 8.24 fixed point
  private static int computeSine( long alpha_fixed)
  {
    // Sums x - x^3/3! + x^5/5! up to the x^11 term, with xx flipping the sign; the 8.24 total is
    // shifted right by 8 to the 65536 scale.
    termExponent=3;xx=-1;sin=alpha_fixed;
    
    for( sineTermIndex=0 ; sineTermIndex<seriesTerms ; sineTermIndex++ )
    {
      // Powers stay in 8.24 and are divided by the plain factorial; 11! = 39916800 fits a long.
      sin += xx*(fixedPowShift24(alpha_fixed,termExponent)/factorial( termExponent )) ;termExponent+=2;xx*=-1;
    }
   
    sin=sin>>8;
    
    return((int)(sin));
  }
  
  /**
   * Counter and accumulator shared by factorial, fixedPowShift24 and fixedPowShift16; each
   * finishes before the next starts, as in computeSine where the power is evaluated before the
   * factorial.
   */
  static int seriesIndex = 0;
  static long nf = 0;
  static long ret = 0;
  
  /**
   * Multiplies n, n - 1 down to 1, so factorial(0) is 1.
   */
  private static long factorial( long n ) {
           nf = n;
           ret = 1;
           for (seriesIndex = 0; seriesIndex < n; seriesIndex++) {
               ret *=  nf;
               nf = nf - 1;
           }
           return ret;
  }
  
  /**
   * Each multiply is shifted by 24 to stay in 8.24; the product of two 8.24 values needs up to 48
   * bits, hence long.
   */
  private static long fixedPowShift24( long x, long p )
  {
    ret = x;
    if( p > 1 )
    {
      for( seriesIndex = 1 ; seriesIndex<p ; seriesIndex++ ){
        ret = ret*x;
        ret = ret >> 24;
      }
    }
    return( ret );
  }
  
  static long atanX, atanY, atanRatio;
  
  // angle of the point x,y with 4096 steps per turn
  public static int atan2Angle( int x, int y ) {
      
      // Axis cases return directly, which also keeps y 0 out of the division below; the point 0,0
      // gives 2048.
      if( y == 0 )
      {
          if( x>0 )
          {
              return( 0 );
          }else{
              return( 2048 );
          }
      }
      
      if( x == 0 )
      {
          if( y>0 )
          {
              return( 1024 );
          }else{
              return( 3072 );
          }
      }
      
      atanX=x;atanY=y;
      // x / y in 16.16; for y above 0 the angle is a quarter turn minus atan(x/y), below 0 three
      // quarters minus it. For 1, 1 the ratio is 65536, arctanFixed returns 493 and the angle is
      // 531.
      atanRatio=(atanX<<16)/atanY;
      if( y>0 )
          return( 1024 - arctanFixed( atanRatio ) );
      
      return( 3072 - arctanFixed( atanRatio ) );
  }

  // Fixed math methods
  // Used for arctan series expansion
  static long sgn, atanPower, atanTermValue;
  
  public static long arctanTerm(long x,long n)   // x is scaled 16 bits, n is not
  {
      if((n&1L)==1L)
      {
          sgn =- 1L;
      }else{
          sgn = 1L;
      }
      
      // Term n is (-1)^n x^(2n+1) / (2n+1), with the power in 16.16.
      atanPower=fixedPowShift16(x,(2L*n)+1L);
      
      atanPower=atanPower*sgn;
      atanTermValue=atanPower/((2L*n)+1L);
      
      return (atanTermValue);
  }
  
  static boolean arctanFlip = false;
  static long inverted;
  static long atanTermIndex;
  static long atanSum;

  // atan using fixed point math, x in 16.16, result in 4096 steps per turn
  public static int arctanFixed( long x )
  {
      arctanFlip=false;
      
      // Ten terms are summed directly when x lies between about -1 and 1 in 16.16.
      if( x>=-65535L && x<=65536L )
      {
          atanSum=0L;
          for( atanTermIndex = 0L ; atanTermIndex<10L ; atanTermIndex++ )
          {
              atanSum = atanSum+arctanTerm(x,atanTermIndex);//n-th term
          }
      }else{
          // outside the series range use atan(x) = pi/2 - atan(1/x)
          arctanFlip = true;
          // 4294967296 / x is 1/x in 16.16: x 2.0 (131072) gives 32768, atan(0.5) sums to 30386,
          // and the value before scaling is 102944 - 30386 = 72558.
          inverted = 4294967296L/x;
          atanSum=0L;
          for( atanTermIndex = 0L ; atanTermIndex<10L ; atanTermIndex++ )
          {
              atanSum = atanSum+arctanTerm(inverted,atanTermIndex);//n-th term
          }
          
          // 102944 is pi/2 in 16.16 fixed point
          if( atanSum < 0 )
          {
              atanSum = -102944L - atanSum;
          }else{
              atanSum = 102944L - atanSum;
          }
      }
      
      // radians in 16.16 to 4096 steps per turn
      atanSum=atanSum/101L;
      // Dividing 16.16 radians by 101 gives about 649 steps per radian, near the 652 of a
      // 4096-step turn; the example above ends at 718.
      return( (int)(atanSum) );
  }
  
  /**
   * Each step multiplies by x and shifts by 16, so 0.5 (32768) cubed becomes 8192.
   */
  private static long fixedPowShift16(long x, long exponent )
  {
      
      ret = x;
      
      if( exponent > 1 )
      {
          for( seriesIndex=1 ; seriesIndex < exponent ; seriesIndex++ )
          {
              ret = ret * x;
              ret = ret >> 16;
          }
      }
      
      return( ret );
      
  }

    /**
     * True when a tile under the world point has a collision type on a layer above the ground
     * (layer 1, where a ball is drawn, and up). Cells outside the map read as 0x00, as in addObject.
     */
    public boolean isSolid( int atX, int atY )
    {
        for( layerScan = 1 ; layerScan < 5 ; layerScan ++ )
        {
            try{
                // Reads 32-pixel cells by the shift of 5, as addObject does; any non-zero type
                // counts, slopes included, without testing the point's place inside the cell.
                whereTile = tileMap[layerScan][atX >> 5][atY >> 5];
            }catch( Exception e ){
                whereTile = 0x00;
            }
            if( tileCollision[( whereTile >> 4 ) & 0x0f][whereTile & 0x0f] != 0 ) return( true );
        }
        return( false );
    }

    /**
     * Centres the view on the world point the screen looks at. EnemyTank calls it right after
     * setGraphics, before it queues anything (shapes are placed with the view at queue time), with
     * the tip of its aim raised by 55 px, so the view leads the aim as the player turns.
     */
    public void drawMarkerAt( int atX, int atY )
    {
        // Moves cameraX, cameraY and the view corner together, which later queueing and render
        // read.
        setCameraCenter( atX, atY );
    }

    // true when the world point lies inside the visible view
    public boolean isOnScreen( int atX, int atY )
    {
        // Edges count as visible and only the point is tested, so a sprite whose position is just
        // off screen reports false even when part of it shows.
        if( atX < viewLeft ) return( false );
        if( atY < viewTop ) return( false );
        if( atX > viewLeft+240 ) return( false );
        if( atY > viewTop+320 ) return( false );
        
        return( true );
    }
    
    
}
