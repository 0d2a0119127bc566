/*
 * Runs a falling level: a player sprite drops through a two-layer scrolling map, dodges rocks and
 * shards that rise past it, opens a canopy inside a height band and lands on a target. run() must
 * come first, because it builds the layers, gauges, hazard pools and player that every other
 * method reads. refresh() then calls updatePlayer() in states 2 and 7. updatePlayer() advances the
 * phase held in player.frameCount, moves the player, scrolls through scrollLayers(), and calls
 * updateSwing() and updateHazards(). fallSpeed, moveSpeed, scrollStep and swingTilt are shared by
 * those methods and by onKeyHeld(), and render() paints the result and the gauges.
 */
import javax.microedition.lcdui.Graphics;

public class PlatformLevel extends GameBase
{
   /**
    * Counts vertical scroll steps of cameras[0]. cameras[1] moves only when the count is a
    * multiple of 3, so the back layer scrolls at a third of the speed.
    */
   private short parallaxCountY;
   private short parallaxCountX;
   /**
    * Multiplier on the fall and sideways drift in phases 1, 2, 5 and 6. It is 1 after run() and 5
    * once the -6 action is held while gliding.
    */
   private int moveSpeed;
   private static final byte breathFrames = 3;
   /**
    * Starting value for both fallSpeed and scrollStep.
    */
   private static final byte startFallSpeed = 3;
   private static final byte riseThreshold = 7;
   private static final byte steadyThreshold = 3;
   private static final byte sagThreshold = 3;
   /**
    * Milliseconds after a hit, measured on clock.timeMillis, during which steering is ignored and
    * the player shows frame 3.
    */
   private static final short triggerCooldown = 500;
   /**
    * Per-difficulty inclusive bounds for the rock count. The upper bound is in the next table.
    */
   private static final byte[] hazardMinByLevel = { 5, 8, 10 };
   private static final byte[] hazardMaxByLevel = { 8, 10, 13 };
   /**
    * Per-difficulty inclusive bounds for the shard count.
    */
   private static final byte[] spikeMinByLevel = { 5, 10, 15 };
   private static final byte[] spikeMaxByLevel = { 9, 14, 19 };
   /**
    * Largest |swingTilt| per difficulty. It also sets steerStep and scales the swing bar in
    * updateSwing().
    */
   private static final byte[] maxSwayByLevel = { 2, 4, 7 };
   /**
    * Percent of gaugeRange above swingBandLow. The low band edge sits at (100 - value) percent of
    * gaugeRange.
    */
   private static final byte[] swingBandLowByLevel = { 70, 55, 55 };
   /**
    * Pixels the player moves for each held steer action.
    */
   private byte steerStep;
   /**
    * Pixels per tick the view is lowered by scrollLayers(4). Hazards also add it to their rise.
    */
   private byte scrollStep;
   /**
    * World height that the full height gauge represents: the starting cameras[0].viewY plus stepY.
    */
   private int gaugeRange;
   /**
    * swingBandHigh and swingBandLow are heights above stepY. The canopy can open only between
    * them, in phase 2.
    */
   private int swingBandHigh;
   private int swingBandLow;
   /**
    * Screen y of the band edges on the height gauge. gaugeTickHigh is always gaugeLabelHeight
    * above gaugeTickLow.
    */
   private int gaugeTickHigh;
   private int gaugeTickLow;
   private Sprite swingArrows;
   private static final int gaugeLabelHeight = 10;
   private Sprite landingTarget;
   private Sprite crashMarker;
   private Sprite heightGauge;
   private Sprite distanceGauge;
   private Sprite heightPointer;
   private Sprite distancePointer;
   private Sprite swingSeparator;
   /**
    * Signed bar length in pixels, moved one step per updateSwing() call toward a target set by
    * swingTilt.
    */
   private byte swingBarLength;
   /**
    * Signed sway level. updatePlayer() splits it into a per-tick sideways step, and its sign picks
    * the canopy and arrow direction.
    */
   private byte swingTilt;
   /**
    * Rectangle of the swing bar. render() outlines it and uses it as the clip for the separator
    * image.
    */
   private short swingPanelX;
   private short swingPanelY;
   private short swingPanelWidth;
   private short swingPanelHeight;
   private Sprite[] rockPool;
   private Sprite[] shardPool;
   private Sprite player;
   /**
    * Sheet index the player switches to when the canopy finishes opening.
    */
   private byte characterSlot;
   private Sprite canopy;
   /**
    * Horizontal canopy offset for each canopy frame 0 to 5 during landing, negated when the canopy
    * is reversed.
    */
   private static byte[] canopyOffsetByFrame = { 0, 0, -18, -40, -50, -55 };
   /**
    * Vertical distance of the canopy above the player.
    */
   private int canopyOffset;
   /**
    * Pixels per tick the player falls, before moveSpeed is applied.
    */
   private int fallSpeed;
   /**
    * Incremented on every refresh(). Its parity splits the swing step and gates updateSwing().
    */
   private int ticks;

   /**
    * Builds the back layer cameras[1] and the play layer cameras[0]. With 32-pixel tiles and 16
    * rows the back layer is 512 high, so cameras[0] starts at viewY 1024. A map 8 tiles (256
    * pixels) wide on a 240-wide screen gets origin x 8, which centres it.
    */
   protected void buildLayers()
   {
      // cameras[1] is built first because cameras[0].viewY is derived from its viewHeight.
      cameras = new Camera[2];
      cameras[1] = new Camera( (byte) 5 );
      cameras[1].tileWidth = 32;
      cameras[1].tileHeight = 32;
      cameras[1].tilesPerRow = 6;
      cameras[1].rowCount = 6;
      cameras[1].viewX = 0;
      cameras[1].viewY = 0;
      cameras[1].mapWidth = 6;
      cameras[1].mapRows = 16;
      cameras[1].viewWidth = MainCanvas.screenWidth;
      cameras[1].viewHeight = cameras[1].tileHeight * cameras[1].mapRows;
      cameras[1].setViewSize( false, true );
      cameras[1].loadMap( 0 );
      cameras[0] = new Camera( (byte) 0 );
      cameras[0].tileWidth = 32;
      cameras[0].tileHeight = 32;
      cameras[0].tilesPerRow = 7;
      cameras[0].rowCount = 2;
      cameras[0].viewWidth = MainCanvas.screenWidth;
      cameras[0].viewHeight = 224;
      cameras[0].viewX = 0;
      cameras[0].viewY = cameras[1].viewHeight * 2;
      cameras[0].mapWidth = 8;
      cameras[0].mapRows = 7;
      cameras[0].setViewSize( false, true );
      cameras[0].loadMap( 0 );
      cameras[0].setOrigin( (cameras[0].mapWidth * cameras[0].tileWidth - MainCanvas.screenWidth) / 2, 0 );
      parallaxCountY = 0;
      parallaxCountX = 0;
   }


   /**
    * Paints the layers and HUD, then the coloured gauge strips under the gauge sprites, the swing
    * bar, the panel and the bottom texts.
    */
   public void render( Graphics g )
   {
      timer++;
      renderLayers( g );
      renderHud( g );
      g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
      g.setColor( 0x78C0F8 );
      // Blue runs from the gauge top to gaugeTickHigh, yellow fills the gaugeLabelHeight band, and
      // red runs from gaugeTickLow to the gauge bottom. Because gaugeTickLow is gaugeTickHigh +
      // gaugeLabelHeight, the strips meet without gaps.
      g.fillRect( heightGauge.x, heightGauge.y, heightGauge.sheet.glyphWidths[1], gaugeTickHigh - heightGauge.y );
      g.setColor( 0xFFFC00 );
      g.fillRect( heightGauge.x, gaugeTickHigh, heightGauge.sheet.glyphWidths[1], gaugeLabelHeight );
      g.setColor( 0xC90000 );
      g.fillRect( heightGauge.x, gaugeTickLow, heightGauge.sheet.glyphWidths[1], heightGauge.getMaxFrameHeight() + heightGauge.y - gaugeTickLow );
      heightGauge.paint( g );
      heightPointer.paint( g );
      distanceGauge.paint( g );
      distancePointer.paint( g );

      g.setColor( 0 );
      // The clip is one pixel larger than the rectangle because MIDP drawRect covers width + 1 by
      // height + 1 pixels.
      g.setClip( swingPanelX, swingPanelY, swingPanelWidth + 1, swingPanelHeight + 1 );
      g.drawImage( swingSeparator.sheet.image, swingSeparator.x + 2, swingSeparator.y, Graphics.LEFT + Graphics.TOP );
      g.drawRect( swingPanelX, swingPanelY, swingPanelWidth, swingPanelHeight );

      panel.paint( g );

      // Shown only on even timer values, so the label blinks every other frame while the level is
      // inactive and the panel cursor is visible.
      if( ! active && (timer & 1) == 0 && panel.cursor.visible )
      {
         BitmapFont font = canvas.fontCommand;
         font.setClipRect( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
         // This reads the field labelWidth measured for the message in run(). The local textWidth
         // declared further down only serves the corner label.
         font.setPosition( MainCanvas.screenWidth - labelWidth - 5, MainCanvas.screenHeight - font.cellHeight - 5 - gaugeLabelHeight );
         font.drawText( label, g );
      }

      g.setColor( 0 );
      g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
      // Black strip along the bottom edge behind the corner texts, as tall as gaugeLabelHeight.
      g.fillRect( 0, MainCanvas.screenHeight - gaugeLabelHeight, MainCanvas.screenWidth, gaugeLabelHeight );
      BitmapFont font = MainCanvas.currentFont;
      int textWidth = font.measureWidth( "Me\u00a3\u00b1" );
      font.setClipRect( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
      font.setPosition( MainCanvas.screenWidth - textWidth - 6, MainCanvas.screenHeight - font.cellHeight );
      font.drawText( "Me\u00a3\u00b1", g );

      // Drawn while gliding with the canopy open, until the speed-up action sets moveSpeed to 5.
      if( player.frameCount == 5 && moveSpeed != 5 )
      {
         font = canvas.fontCommand;
         font.setClipRect( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
         font.setPosition( 6, MainCanvas.screenHeight - font.cellHeight );
         font.drawText( "C\u00a0opee", g );
      }
   }


   /**
    * Sets up a fresh round. Every sprite and pool used by refresh(), render() and the input
    * handlers is created here, so it must run before them.
    */
   public void run()
   {
      resetState();

      setState( (byte) 0 );
      label = MainCanvas.getText( 90 );
      labelWidth = canvas.fontCommand.measureWidth( label );

      // The layers must exist before the gauge values below, which read cameras[0].viewY and
      // stepY.
      buildLayers();
      clock.setTime( 0 );
      // The clock sits six digit spacings plus 2 from the left, so a spacing of 8 gives x 50.
      // distanceGauge is placed 25 pixels to the right of that.
      int clockX = 6 * clock.digitSpacing + 2;
      clock.setPosition( clockX, 10 );
      addSprite( clock, 50 );

      heightGauge = new Sprite( (byte) 20, false );
      // Right-aligns the height gauge 6 pixels from the screen edge, using half its widest frame.
      heightGauge.setPosition( MainCanvas.screenWidth - heightGauge.getMaxFrameWidth() / 2 - 6, 20 );
      heightGauge.setFrame( 1 );
      heightGauge.coordMode = 0;
      distanceGauge = new Sprite( (byte) 20, false );
      distanceGauge.setPosition( clockX + 25, 10 );
      distanceGauge.setFrame( 0 );
      distanceGauge.coordMode = 0;

      heightPointer = new Sprite( (byte) 24, false );
      // Centres the pointer across the gauge's frame 1. updateSwing() sets its y.
      heightPointer.setPosition( heightGauge.x + (heightGauge.sheet.glyphWidths[1] - heightPointer.getMaxFrameWidth()) / 2, 0 );
      heightPointer.setFrame( 0 );
      heightPointer.coordMode = 0;
      distancePointer = new Sprite( (byte) 24, false );
      // Centres the pointer on the gauge's frame 0 height. updateSwing() sets its x.
      distancePointer.setPosition( 0, distanceGauge.y + (distanceGauge.sheet.glyphHeights[0] - distancePointer.getMaxFrameHeight()) / 2 );
      distancePointer.setFrame( 1 );
      distancePointer.coordMode = 0;

      // Used only to scale the band into gauge pixels below.
      int gaugeHeight = heightGauge.getMaxFrameHeight() - 3;
      gaugeRange = cameras[0].viewY + cameras[0].stepY;
      // swingBandLow is a percentage of gaugeRange: 30 percent on difficulty 0, so 1200 gives
      // 360. difficulty must be 0 to 2 for every per-level table.
      swingBandLow = gaugeRange * (100 - swingBandLowByLevel[ difficulty ]) / 100;
      // The band is as tall in world units as gaugeLabelHeight is in gauge pixels, so the yellow
      // strip painted on the gauge matches it. With gaugeRange 1200, gaugeHeight 100 and
      // swingBandLow 360 this gives 360 + 120 = 480, and gaugeTickLow lands 30 pixels above
      // heightGauge.y + getMaxFrameHeight().
      swingBandHigh = swingBandLow + gaugeRange * gaugeLabelHeight / gaugeHeight;
      gaugeTickLow = heightGauge.y + heightGauge.getMaxFrameHeight() - gaugeHeight * swingBandLow / gaugeRange;
      gaugeTickHigh = gaugeTickLow - gaugeLabelHeight;

      swingSeparator = new Sprite( (byte) 23, false );
      swingSeparator.coordMode = 0;
      swingSeparator.setPosition( MainCanvas.centerX - swingSeparator.getMaxFrameWidth() / 2, clock.y + clock.getMaxFrameHeight() + 10 );
      // Java % keeps the sign of the dividend, so the start tilt lies in -(max - 1) to max - 1. On
      // difficulty 0 that is -1, 0 or 1.
      swingTilt = (byte) (random.nextInt() % maxSwayByLevel[ difficulty ]);
      swingBarLength = 0;
      swingPanelY = swingSeparator.y;
      swingPanelHeight = (short) (swingSeparator.getMaxFrameHeight() - 2);

      swingArrows = new Sprite( (byte) 1, false );
      swingArrows.coordMode = 0;
      // Centres the arrows vertically on the separator. updateSwing() sets x and visibility.
      swingArrows.setPosition( 0, swingSeparator.y + (swingSeparator.getMaxFrameHeight() - swingArrows.getMaxFrameHeight()) / 2 );
      addSprite( swingArrows, 50 );

      Sprite distanceBadge = new Sprite( (byte) 39, false );
      distanceBadge.coordMode = 0;
      // The three badges sit under the distance pointer, under the swing separator and to the
      // right of the height pointer.
      distanceBadge.setPosition( distanceGauge.x + (distanceGauge.getMaxFrameWidth() - distanceBadge.getMaxFrameWidth()) / 2, distancePointer.y + distancePointer.sheet.glyphHeights[ distancePointer.frame ] );
      addSprite( distanceBadge, 50 );

      Sprite swingBadge = new Sprite( (byte) 40, false );
      swingBadge.coordMode = 0;
      swingBadge.setPosition( swingSeparator.x + (swingSeparator.getMaxFrameWidth() - swingBadge.getMaxFrameWidth()) / 2, swingSeparator.y + swingSeparator.sheet.glyphHeights[ swingSeparator.frame ] );
      addSprite( swingBadge, 50 );

      Sprite heightBadge = new Sprite( (byte) 41, false );
      heightBadge.coordMode = 0;
      heightBadge.setPosition( heightPointer.x + heightPointer.sheet.glyphWidths[ heightPointer.frame ], heightGauge.y + (heightGauge.getMaxFrameHeight() - heightBadge.getMaxFrameHeight()) / 2 );
      addSprite( heightBadge, 50 );

      landingTarget = new Sprite( (byte) 26, false );
      landingTarget.coordMode = 2;
      // Centres the target in the stepX width with its bottom on stepY.
      landingTarget.setPosition( (cameras[0].stepX - landingTarget.getMaxFrameWidth()) / 2, cameras[0].stepY - landingTarget.getMaxFrameHeight() );
      addSprite( landingTarget, 6 );
      crashMarker = new Sprite( (byte) 27, false );
      crashMarker.coordMode = 2;
      // Only the y is final here. The x is set where the player crashes.
      crashMarker.setPosition( 0, cameras[0].stepY - crashMarker.getMaxFrameHeight() );
      crashMarker.visible = false;
      addSprite( crashMarker, 7 );

      wrapWidth = cameras[0].stepX;
      wrapHeight = cameras[0].stepY;

      // The count lies in the inclusive range min to max. For difficulty 1 this is 8 + |r % 3|, so
      // 8 to 10 rocks.
      rockPool = new Sprite[ hazardMinByLevel[ difficulty ] + Math.abs( random.nextInt() % (hazardMaxByLevel[ difficulty ] - hazardMinByLevel[ difficulty ] + 1) ) ];
      // Rock i gets an x within gap of i * 2 * gap. With wrapWidth 480 and 6 rocks, gap is 40, so
      // rock 2 falls between 121 and 199. gap and span must be non-zero because both are used as a
      // modulus.
      int gap = wrapWidth / rockPool.length / 2;
      int top = -cameras[0].viewY + MainCanvas.centerY;
      // Rocks fill the band from top to top + span - 1. span is a third of the height left above
      // swingBandHigh, multiplied by gaugeLabelHeight.
      int span = (gaugeRange - swingBandHigh) / 3 * gaugeLabelHeight;
      for( int i = 0; i < rockPool.length; i++ )
      {
         rockPool[i] = new Sprite( (byte) 18, true );
         rockPool[i].coordMode = 3;
         rockPool[i].setPosition( random.nextInt() % gap + i * gap * 2, Math.abs( random.nextInt() % span ) + top );
         addSprite( rockPool[i], 8 );
      }

      shardPool = new Sprite[ spikeMinByLevel[ difficulty ] + Math.abs( random.nextInt() % (spikeMaxByLevel[ difficulty ] - spikeMinByLevel[ difficulty ] + 1) )];
      // Shards start in the band directly below the rocks.
      top += span;
      for( int i = 0; i < shardPool.length; i++ )
      {
         shardPool[i] = new Sprite( (byte) 19, true );
         shardPool[i].coordMode = 3;
         shardPool[i].setPosition( random.nextInt() % gap + i * gap * 2, Math.abs( random.nextInt() % span ) + top );
         // Random start frame 0 to 4, facing and animation phase, so the shards do not animate in
         // step. frameCount 1 marks a shard not yet hit.
         shardPool[i].setFrame( Math.abs( random.nextInt() % 5 ) );
         shardPool[i].reversed = random.nextInt() > 0;
         shardPool[i].lastFrameTime = Math.abs( random.nextInt() % 50 );
         shardPool[i].frameCount = 1;
         addSprite( shardPool[i], 8 );
      }

      player = new Sprite( (byte) 21, true );
      // Centred in stepX and 60 pixels below the top of the starting view. Phase 1 is free fall.
      player.setPosition( cameras[0].stepX / 2, -cameras[0].viewY + 60 );
      player.coordMode = 2;
      player.visible = false;
      player.frameCount = 1;
      // clock.timeMillis starts at 0, so 0 - (-1000) already clears the 500 ms hit cooldown.
      player.lastStepTime = -1000L;
      addSprite( player, 10 );
      characterSlot = getSheetIndex( (byte) 25 );
      canopy = new Sprite( (byte) 22, true );
      canopy.coordMode = 2;
      canopy.visible = false;
      addSprite( canopy, 9 );
      // One more than the maximum sway, so each steer step is 3, 5 or 8 pixels by difficulty.
      steerStep = (byte) (maxSwayByLevel[ difficulty ] + 1);

      fallSpeed = startFallSpeed;
      scrollStep = (byte) fallSpeed;

      // Positions the pointers, bar and arrows before the first frame. sortSprites() follows all
      // addSprite() calls.
      updateSwing();
      sortSprites();

      System.gc();
      setState( (byte) 8 );
      finished = false;
      moveSpeed = 1;
      MainCanvas.keyHeld = false;

   }


   /**
    * Scrolls one pixel per eight-way direction code. 0, 1 and 7 raise viewY, and 3, 4 and 5
    * lower it. 1, 2 and 3 scroll left, and 5, 6 and 7 scroll right. Vertical moves stop at the
    * limits tested below.
    */
   private void scrollLayers( byte direction )
   {
      if( (direction == 0) || (direction == 1) || (direction == 7) )
      {
         // Upward scroll only while the back layer is above its origin.
         if( cameras[1].viewY < 0 )
         {
            cameras[0].viewY++;
            // Post-increment moves cameras[1] on counts 0, 3, 6 and so on. Decrementing on the way
            // down keeps the same one-in-three cadence, because a negative multiple of 3 also
            // gives remainder 0.
            if( parallaxCountY++ % 3 == 0 )
               cameras[1].viewY++;
         }
      }
      else
      {
         if( (direction == 4) || (direction == 3) || (direction == 5) )
         {
            if( cameras[0].viewY + cameras[0].viewHeight > MainCanvas.screenHeight )
            {
               cameras[0].viewY -= 1;
               if( parallaxCountY-- % 3 == 0 )
                  cameras[1].viewY -= 1;
            }
         }

      }

      if( (direction == 2) || (direction == 1) || (direction == 3) )
      {
         // The shown code sets no horizontal limit here.
         cameras[0].scrollLeft();
         if( parallaxCountX++ % 3 == 0 )
            cameras[1].scrollLeft();
      }
      else
      {
         if( (direction == 6) || (direction == 5) || (direction == 7) )
         {
            cameras[0].scrollRight();
            if( parallaxCountX-- % 3 == 0 )
               cameras[1].scrollRight();
         }
      }
   }


   /**
    * Handles held actions. Steering is gated by the hit cooldown, and the canopy opens only in
    * phase 2 of state 2.
    */
   public void onKeyHeld( int action )
   {
      switch( action )
      {
         case -6:
            // Only while gliding with the canopy open (phase 5). It multiplies the fall and drift
            // by 5 and hides the hint text drawn in render().
            if( player.frameCount == 5 )
            {
               moveSpeed = 5;
            }
            break;

         case 1:
            switch( state )
            {
               case 7:
                  panel.scrollUp();
                  break;
            }
            break;


         case 2:
            if( (clock.timeMillis - player.lastStepTime) > triggerCooldown )
            {
               // Position changes only in phases 1 and 2, but the facing flips in any phase
               // outside the cooldown. updateHazards() reads that facing for the knockback
               // direction.
               if( (player.frameCount == 1) || (player.frameCount == 2) )
                  player.x -= steerStep;

               player.reversed = true;
               player.setFrame( player.frame );
            }
            break;


         case 5:
            if( (clock.timeMillis - player.lastStepTime) > triggerCooldown )
            {
               if( (player.frameCount == 1) || (player.frameCount == 2) )
                  player.x += steerStep;

               player.reversed = false;
               player.setFrame( player.frame );
            }
            break;


         case 6:
            switch( state )
            {
               case 7:
                  panel.scrollDown();
                  break;
            }
            break;


         case 8:
            switch( state )
            {
               case 2:
                  // Phase 2 means the height lies between swingBandLow and swingBandHigh, so a
                  // press above or below that band does nothing here.
                  if( player.frameCount == 2 )
                  {
                     // Phase 6 is canopy opening. The canopy starts 15 pixels above the player and
                     // faces right for zero or negative tilt.
                     player.frameCount = 6;
                     canopyOffset = 15;
                     canopy.setPosition( player.x, player.y - canopyOffset );
                     canopy.visible = true;
                     if( swingTilt <= 0 )
                        canopy.reversed = false;
                     else
                        canopy.reversed = true;

                     // Slows the view to one pixel per tick at once.
                     scrollStep = 1;
                     canvas.sound.playNote( 2 );
                  }
                  break;

               case 7:
                  // Acts only when lastStepTime is exactly 3000 and the event starts. active makes
                  // the reveal run once.
                  if( (panel.lastStepTime == 3000) && panel.requestState( (byte) - 1 ) )
                  {
                     if( ! active )
                     {
                        player.visible = true;
                        label = null;
                        labelWidth = 0;
                        panel.layoutItems();
                        panel.setCursorPosition( -93 / 4, MainCanvas.screenHeight - 94 + 1 - 10 );
                        active = true;
                     }
                     MainCanvas.keyHeld = false;
                  }
                  break;
            }
            break;
      }
   }

   public void onKey( int action )
   {
   }


   public void refresh()
   {
      // ticks advances in every state, even when updatePlayer() does not run.
      ticks++;

      switch( state )
      {
         case 2:
            updatePlayer();
            break;


         case 3:

            // Waits one second before the result. frameCount 9 leads to state 6 with perfect
            // copied from perfectLanding, and anything else leads to state 5.
            if( (MainCanvas.lastFrameTime - lastTick) > 1000 )
            {

               if( player.frameCount == 9 )
               {
                  if( perfectLanding )
                     perfect = true;
                  else
                     perfect = false;

                  setState( (byte) 6 );
                  panel.show( MainCanvas.getText( 79 ), 3000, false );
               }
               else
               {
                  perfect = false;
                  setState( (byte) 5 );
                  panel.show( MainCanvas.getText( 80 ), 3000, true );
               }
            }
            break;


         case 9:
            setState( (byte) 2 );
            panel.show( MainCanvas.getText( 6 ), 3000, false );
            canvas.sound.playNote( 0 );
            break;


         case 7:
            panel.updateState();
            updatePlayer();
            break;
      }
   }


   private void updatePlayer()
   {
      long now = MainCanvas.lastFrameTime;
      int swing;

      if( ! active )
         return;

      // Splits swingTilt over two ticks. A tilt of 3 gives 1 then 2 pixels, and -3 gives -1 then
      // -2, so the average is the tilt over two.
      if( (ticks & 1) == 0 )
         swing = swingTilt / 2;
      else
         swing = swingTilt / 2 + swingTilt % 2;

      if( finished )
         return;

      // Height of the player above stepY. It is negative once the player passes stepY.
      int height = cameras[0].stepY - player.y;
      // Phases advance as the player drops: 1 to 2 below swingBandHigh, 2 to 3 below swingBandLow,
      // and 3 to 4 once height goes negative. In phase 3 fallSpeed grows by one every tick.
      switch( player.frameCount )
      {
         case 1:
            if( height < swingBandHigh )
            {
               player.frameCount = 2;
            }
            break;


         case 2:
            if( height < swingBandLow )
            {
               fallSpeed++;
               player.frameCount = 3;
            }
            break;


         case 3:
            if( height < 0 )
            {
               player.frameCount = 4;
               fallSpeed = 0;
               // Puts the crash marker at the player's x, offset by half the marker width.
               // requestState(-1) is sent to the panel.
               crashMarker.setPosition( player.x + crashMarker.getMaxFrameWidth() / 2, crashMarker.y );
               crashMarker.visible = true;
               player.visible = false;
               panel.requestState( (byte) - 1 );
            }
            else
               fallSpeed++;

            break;
      }


      switch( player.frameCount )
      {
         case 1:
         case 2:
         case 5:
         case 6:
            // With fallSpeed 3 and moveSpeed 5, the player drops 15 pixels a tick and drifts five
            // swing steps.
            player.y += fallSpeed * moveSpeed;
            player.x += swing * moveSpeed;
            // The view does not follow until the player reaches the screen middle. It then scrolls
            // exactly as far as the player falls.
            if( player.y + cameras[0].viewY < MainCanvas.centerY )
               scrollStep = 0;
            else
               scrollStep = (byte) (fallSpeed * moveSpeed);

            // At 35 pixels or less above stepY the landing phase 7 begins with frame 1.
            if( height <= 35 )
            {
               player.setFrame( 1 );
               player.frameCount = 7;
            }

            break;

         case 3:
            // Phase 3 ignores moveSpeed and scrolls only one pixel a tick, while the player keeps
            // speeding up.
            scrollStep = 1;
            player.y += fallSpeed;
            player.x += swing;
            break;

         case 4:
            // Scrolls 8 pixels a tick until the bottom of cameras[0] meets the screen bottom, the
            // same limit scrollLayers checks. It then enters state 3, records the time for
            // refresh's one-second wait, and locks input, which stops later passes here.
            scrollStep = 0;
            if( cameras[0].viewY + cameras[0].viewHeight > MainCanvas.screenHeight )
            {
               scrollStep = 8;
            }
            else
            {
               canvas.sound.playNote( 5 );
               setState( (byte) 3 );
               finished = true;
               lastTick = MainCanvas.lastFrameTime;
               return;
            }
            break;

         case 7:
            // The canopy sinks 2 pixels a tick toward the player during landing.
            canopyOffset -= 2;
            break;

      }

      // Each scrollLayers(4) call lowers cameras[0].viewY by one while room remains, so
      // scrollStep is pixels per tick.
      for( int i = 0; i < scrollStep; i++ )
      {
         scrollLayers( (byte) 4 );
      }

      int playerX = player.computeX();
      if( player.frameCount >= 8 ) // landed: pan the view one step per update
      {
         int amount = playerX - MainCanvas.centerX / 3;
         if( amount > MainCanvas.centerX )
            scrollLayers( (byte) 6 );
         else if( amount < MainCanvas.centerX )
            scrollLayers( (byte) 2 );
      }
      else
      {
         int amount;

         // Scrolls half the offset, rounded up, toward the player. playerX 131 with centerX 120
         // gives an offset of 11, so 6 right scrolls.
         if( playerX > MainCanvas.centerX )
         {
            amount = playerX - MainCanvas.centerX;
            for( int i = amount / 2 + (amount & 1); i > 0; i-- )
               scrollLayers( (byte) 6 );
         }
         else if( playerX < MainCanvas.centerX )
         {
            amount = - (playerX - MainCanvas.centerX);
            for( int i = amount / 2 + (amount & 1); i > 0; i-- )
               scrollLayers( (byte) 2 );
         }
      }


      switch( player.frameCount )
      {
         case 1:
         case 2:
         case 3:
         case 6:
            // Frames cycle 0, 1, 2 every 200 ms on MainCanvas.lastFrameTime. Within the hit
            // cooldown on clock.timeMillis, frame 3 is held instead.
            if( (now - player.lastFrameTime) > 200 )
            {
               player.lastFrameTime = now;
               if( (clock.timeMillis - player.lastStepTime) > triggerCooldown )
               {
                  if( player.frame >= 2 )
                     player.setFrame( 0 );
                  else
                     player.setFrame( player.frame + 1 );
               }
               else
               {
                  player.setFrame( 3 );
               }
            }


            if( player.frameCount == 6 )
            {
               // canopyOffset grows by 3 a tick from 15 and reaches 36 after 7 ticks. The player
               // then moves to frameCount 5 on the character sheet.
               if( canopyOffset < 36 )
               {
                  canopyOffset += 3;
               }
               else
               {
                  player.frameCount = 5;
                  player.setSheet( characterSlot );
                  player.setFrame( 2 );
                  canopyOffset += 1;
                  canopy.setFrame( 1 );
               }
            }
            canopy.setPosition( player.x, player.y - canopyOffset );
            break;


         case 5:
            canopy.setPosition( player.x, player.y - canopyOffset );
            break;


         case 7:
            // Steps the canopy frame every 250 ms. The clamp at 5 keeps canopyOffsetByFrame
            // indexed within its six entries.
            if( now - canopy.lastFrameTime > 250 )
            {
               canopy.lastFrameTime = now;
               canopy.setFrame( canopy.frame + 1 );
               if( canopy.frame > 5 )
               {
                  canopy.setFrame( 5 );
                  finished = true;
                  setState( (byte) 3 );
                  lastTick = MainCanvas.lastFrameTime;

                  // The player's x must lie strictly inside the marker's width, and the inner test
                  // picks the middle fifth. With the marker at 100 and 50 wide, 101 to 149 gives
                  // frameCount 9, and 121 to 129 also sets perfectLanding.
                  if( player.computeX() < landingTarget.computeX() + landingTarget.getMaxFrameWidth() &&
                      player.computeX() > landingTarget.computeX() )
                  {
                     canvas.sound.playNote( 6 );
                     perfectLanding = false;
                     player.setFrame( 0 );
                     player.frameCount = 9;
                     if( player.computeX() < landingTarget.computeX() + (3 * landingTarget.getMaxFrameWidth()) / 5 &&
                         player.computeX() > landingTarget.computeX() + (2 * landingTarget.getMaxFrameWidth()) / 5 )
                     {
                        perfectLanding = true;
                     }
                  }
                  else
                  {
                     canvas.sound.playNote( 5 );
                     player.frameCount = 10;
                  }
               }
            }
            // The offset is mirrored when the canopy is reversed, so with canopy frame 3 it is -40
            // facing one way and 40 the other.
            int xOffset;
            if( canopy.reversed )
               xOffset = - canopyOffsetByFrame[ canopy.frame ];
            else
               xOffset = canopyOffsetByFrame[ canopy.frame ];

            canopy.setPosition( player.x + xOffset, player.y - canopyOffset );
            break;
      }


      if( ticks % 2 == 0 )
      {
         updateSwing();

         // Sway changes at most once a second.
         if( (now - swingSeparator.lastStepTime) > 1000 )
         {
            swingSeparator.lastStepTime = now;
            if( height > swingBandHigh )
            {
               // Above swingBandHigh the tilt drifts by 0 or 1, and any step past the level's
               // maximum is undone. random.nextInt() & 1 never gives a negative delta.
               int delta = random.nextInt() & 1;
               swingTilt += delta;
               if( Math.abs( swingTilt ) > maxSwayByLevel[ difficulty ] )
                  swingTilt -= delta;
            }
            else if( swingTilt < -1 )
            {
               swingTilt++;
            }
            else if( swingTilt > 1 )
            {
               swingTilt--;
            }
         }
      }

      updateHazards( swing );
   }

   /**
    * swing is the per-tick swing computed in updatePlayer(), not the sway level swingTilt.
    */
   private void updateHazards( int swing )
   {
      // Hit times and shard timers use clock.timeMillis, not the frame time used in
      // updatePlayer().
      long now = clock.timeMillis;
      boolean collisionFound = false;
      int slideStep;

      // Hazards rise 7 pixels a tick past the player during free fall (phases 1 and 2) and 1 pixel
      // otherwise, on top of scrollStep.
      if( player.frameCount == 1 || player.frameCount == 2 )
         slideStep = 7;
      else
         slideStep = 1;


      int yTop = player.computeY();
      int yBottom = player.computeY() + (player.getMaxFrameHeight() * 2) / 3; //only 2/3 vertical height will trigger collision
      int xLeft = player.computeX() - rockPool[0].getMaxFrameWidth() + 10; //all rocks on the left 10px size will not trigger there collision to overlap/ catch the player
      int xRight = player.computeX() + player.getMaxFrameWidth() - 10;
      // True in phases 1 to 4. It does not gate the hit tests. It only turns on off-screen culling
      // when false and decides whether a hit shows a panel message.
      boolean canCollide = player.frameCount < 5;
      int i;
      Sprite item;
      int itemX;
      int itemY;

      for( i = 0; i < rockPool.length; i++ )
      {
         item = rockPool[i];
         if( item.visible )
         {
            itemX = item.computeX();
            itemY = item.computeY();

            // Once culled, nothing shown here sets visible back to true.
            if( ! canCollide )
            {
               if( itemX < - 40 || itemX > MainCanvas.screenWidth || itemY > MainCanvas.screenHeight || itemY < -item.getMaxFrameHeight() )
                  item.visible = false;
            }

            if( item.visible )
            {
               // The item's top-left corner must lie strictly inside the box. The box spans the
               // player's upper two thirds, and the x bounds require more than 10 pixels of
               // horizontal overlap.
               if( (itemY < yBottom && itemY > yTop) && (itemX > xLeft && itemX < xRight) )
               {
                  // Stamps the hit time to start the steering cooldown. The player is knocked 20
                  // pixels against its facing and the rock 10 pixels the other way.
                  player.lastStepTime = clock.timeMillis;
                  if( player.reversed )
                  {
                     player.x += 20;
                     item.x -= 10;
                  }
                  else
                  {
                     player.x -= 20;
                     item.x += 10;
                  }
                  collisionFound = true;
                  player.setFrame( 3 );
                  canvas.sound.playNote( 1 );
               }
               // Every visible rock drifts with the swing and rises by slideStep + scrollStep.
               item.x += swing;
               item.y -= (slideStep + scrollStep);
            }
         }
      }


      yTop = player.computeY();
      yBottom = player.computeY() + (player.getMaxFrameHeight() * 2) / 3;
      // The shard box is narrower than the rock box, needing only 3 pixels of overlap on each
      // side.
      xLeft = player.computeX() - shardPool[0].getMaxFrameWidth() + 3;
      xRight = player.computeX() + player.getMaxFrameWidth() - 3;

      for( i = 0; i < shardPool.length; i++ )
      {
         item = shardPool[i];
         itemX = item.computeX();
         itemY = item.computeY();
         if( ! canCollide )
         {
            if( itemX < - 40 || itemX > MainCanvas.screenWidth || itemY > MainCanvas.screenHeight || itemY < - item.getMaxFrameHeight() )
               item.visible = false;
         }

         if( item.visible )
         {
            // Every 50 ms, frames 0 to 4 loop with 4 wrapping to 0. A hit shard holds frame 5 and
            // shows frame 6 once more than 100 ms have passed since the hit.
            if( (now - item.lastFrameTime) > 50 )
            {
               item.lastFrameTime = now;
               if( item.frame == 4 )
                  item.setFrame( 0 );
               else if( item.frame < 5 )
                  item.setFrame( item.frame + 1 );
               else
               {
                  if( (clock.timeMillis - item.lastStepTime) > 100 )
                     item.setFrame( 6 );
               }
            }

            // A shard can be hit again after its first hit, because frameCount is not checked
            // here.
            if( (itemY < yBottom && itemY > yTop) && (itemX > xLeft && itemX < xRight) )
            {
               player.lastStepTime = clock.timeMillis;
               if( player.reversed )
               {
                  player.x += 10;
                  item.x -= 5;
                  // The shard takes the player's facing, which sets the direction of its 3-pixel
                  // sideways step below.
                  item.reversed = true;
               }
               else
               {
                  player.x -= 10;
                  item.x += 5;
                  item.reversed = false;
               }
               collisionFound = true;
               // frameCount 0 marks the shard as hit, so it falls instead of rising.
               item.frameCount = 0;
               item.setFrame( 5 );
               item.lastStepTime = clock.timeMillis;
               player.setFrame( 3 );
               canvas.sound.playNote( 1 );
            }
            if( item.reversed )
               item.x -= 3;
            else
               item.x += 3;

            item.x += swing;
            // Unhit shards rise like rocks. Hit shards move down with the scroll in frame 5, and 4
            // pixels a tick faster after that.
            if( item.frameCount != 0 )
            {
               item.y -= (slideStep + scrollStep);
            }
            else
            {
               if( item.frame == 5 )
                  item.y += scrollStep;
               else
                  item.y += scrollStep + 4;
            }
         }
      }

      if( collisionFound )
      {
         if( canCollide )
         {
            if( state != 7 )
            {
               // Picks one of the texts 7 to 22, since |r % 16| is 0 to 15, and shows it for 1250
               // ms. It is skipped in state 7.
               panel.show( MainCanvas.getText( 7 + Math.abs( random.nextInt() % 16 ) ), 1250, true );

               SoundPlayer.ping( 100 );
            }
         }
      }
   }

   private void updateSwing()
   {
      // depth is gaugeRange minus the player's height above stepY, so the pointer moves down
      // the gauge as the player drops. It stops once pos is within 2 pixels of the gauge bottom.
      int depth = gaugeRange + (player.y - cameras[0].stepY);
      // With gaugeRange 1200, a player 600 above stepY and a gauge 100 high, depth is 600 and pos
      // is the gauge top + 53.
      int pos = heightGauge.y + heightGauge.getMaxFrameHeight() * depth / gaugeRange + 3;
      if( pos < heightGauge.y + heightGauge.getMaxFrameHeight() - 2 )
         heightPointer.setPosition( heightPointer.x, -heightGauge.sheet.glyphHeights[0] / 2 + pos );

      // pos is the player's horizontal distance from the target centre. Past ±500 the target is
      // moved to exactly 500 away, so at 650 the target centre becomes player.x - 500.
      pos = player.x - (landingTarget.x + landingTarget.getMaxFrameWidth() / 2);
      if( pos > 500 )
      {
         pos = 500;
         landingTarget.x = (short) (-pos - landingTarget.getMaxFrameWidth() / 2 + player.x);
      }
      else if( pos < -500 )
      {
         pos = -500;
         landingTarget.x = (short) (-pos - landingTarget.getMaxFrameWidth() / 2 + player.x);
      }

      int pointerWidth = distancePointer.sheet.glyphWidths[ 1 ];
      // maxDist is how far distancePointer may sit from the centre of distanceGauge, and pos is
      // scaled from ±500 to ±maxDist. distanceGauge 100 wide and a pointer 20 wide give maxDist
      // 40, so pos 250 places the pointer at distanceGauge.x + 60.
      int maxDist = (distanceGauge.getMaxFrameWidth() - pointerWidth) / 2;
      pos = maxDist * pos / 500;
      distancePointer.setPosition( distanceGauge.x + maxDist + pos, distancePointer.y );

      // swingBarLength steps by one per call toward a target proportional to swingTilt, where the
      // level's maximum sway maps to half the separator width less 2. With a separator 84 wide,
      // maximum 4 and swingTilt 2, the target is 2 * 80 / 2 / 4 = 20. swingBarLength is a byte, so
      // that half width must stay below 128.
      if( swingBarLength < swingTilt * (swingSeparator.getMaxFrameWidth() - 4) / 2 / maxSwayByLevel[ difficulty ] )
         swingBarLength++;
      else if( swingBarLength > swingTilt * (swingSeparator.getMaxFrameWidth() - 4) / 2 / maxSwayByLevel[ difficulty ] )
         swingBarLength--;


      // The bar grows left from the separator centre for negative lengths and right for positive
      // ones. At zero it is a 1-pixel mark at the centre.
      swingPanelWidth = (short) Math.abs( swingBarLength );
      if( swingBarLength < 0 )
         swingPanelX = (short) (swingSeparator.x + swingSeparator.getMaxFrameWidth() / 2 - swingPanelWidth);
      else if( swingBarLength > 0 )
         swingPanelX = (short) (swingSeparator.x + swingSeparator.getMaxFrameWidth() / 2);
      else
      {
         swingPanelX = (short) (swingSeparator.x + swingSeparator.getMaxFrameWidth() / 2);
         swingPanelWidth = 1;
      }


      swingArrows.visible = true;
      // The arrows follow the sign of swingTilt, not of swingBarLength. They sit 2 pixels past the
      // bar's outer end and are hidden at zero tilt.
      if( swingTilt < 0 )
      {
         swingArrows.setFrame( 2 );
         swingArrows.setPosition( swingPanelX - swingArrows.getMaxFrameWidth() - 2, swingArrows.y );
      }
      else if( swingTilt > 0 )
      {
         swingArrows.setFrame( 6 );
         swingArrows.setPosition( swingPanelX + swingPanelWidth + 2, swingArrows.y );
      }
      else
         swingArrows.visible = false;

   }
}
