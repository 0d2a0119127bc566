/*
 * Runs a reflex round on nine keypad-mapped targets. Random targets slide out from behind masks,
 * and pressing the matching digit while a target is fully out scores a hit if it still shows its
 * first frame, or a miss otherwise. run builds the background layers and all sprites, refresh
 * advances the round's state machine each tick and calls updateTargets, render paints the scene,
 * HUD, digit labels and messages, and onKeyHeld scores presses and drives the result panel.
 * Per-target state is shared through parallel arrays indexed 0..8 and each target sprite's
 * frameCount, with activeCount tracking how many targets are out. Nothing moves until the first
 * accepted confirm press sets active.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Nine pop-up targets laid out like a phone keypad; keys '1' to '9' hit them. The round ends after
 * hitsToWin[difficulty] hits or penaltyLimits[difficulty] misses.
 */
public class GameScreen extends GameBase
{
    /**
     * Per-target tables indexed 0..8, one entry per key. Indexes 0, 3 and 6 sit on the left (x 7,
     * 14, 32), 1, 4 and 7 in the middle, and 2, 5 and 8 on the right, which onKeyHeld relies on
     * through index%3.
     */
    static final int[] targetXs={
        7, 65, 176, 14, 85, 144, 32, 63, 135
    };
    /**
     * Top y of each target at rest; targets with direction 4 rise above it by their current
     * offset.
     */
    static final int[] targetYs={
        37, 32, 40, 82, 53, 112, 107, 104, 115
    };
    /**
     * Where each target's digit is drawn while lit, paired with labelYs.
     */
    static final int[] labelXs={
        8, 67, 160, 15, 104, 145, 34, 63, 118
    };
    static final int[] labelYs={
        3, 15, 40, 65, 54, 79, 75, 87, 118
    };
    /**
     * Element 0 of each set is the face that scores a hit. The other elements are alternates that
     * updateTargets may swap in after one hit window, which turns a press into a miss. Sets 5 and
     * 6 have two alternates, the rest one.
     */
    static final int[][] frameSets={
        {3,1},
        {4,2},
        {4,2},
        {4,2},
        {4,2},
        {3,1,0},
        {3,1,0},
        {4,2},
        {4,2}
    };
    /**
     * Slide direction per target, matched in run for effect placement and in updateTargets for
     * movement: 6 moves left, 4 moves up, 2 moves right. Only target 4 slides right, and targets 2
     * and 8 slide left.
     */
    static final byte[] directions={
        4,
        4,
        6,
        4,
        2,
        4,
        4,
        4,
        6
    };

    /**
     * Current slide offset of each target in pixels, from 0 when hidden up to its frame's width or
     * height when fully out.
     */
    byte[] positions;
    /**
     * Signed per-tick step, +3 while sliding out; updateTargets flips its sign at each end, so the
     * same addition both raises and lowers a target.
     */
    byte[] steps;
    /**
     * Turns toward the column of the last digit pressed.
     */
    private Sprite leadSprite;
    /**
     * Drawn above leadSprite, and blinks for 300 ms after each digit press.
     */
    private Sprite followSprite;
    private Sprite[] targets;
    /**
     * Two-frame burst shown at a target after a press: frame 0, then frame 1 after about 100 ms,
     * then hidden.
     */
    private Sprite[] effects;
    /**
     * True while a target is fully out with its scoring face; render draws its digit only then.
     */
    private boolean[] lit;
    /**
     * Text centered at y 63 for messageTimer painted frames.
     */
    private String message;
    /**
     * Input is handled in onKeyHeld instead.
     */
    public void onKey(int action){}

    /**
     * Builds three stacked layers from the top down: cameras[2], then [1], then [0]. The order
     * matters because each viewY comes from the viewHeight of the layer above. Worked:
     * cameras[2] is 64 high, so cameras[1] starts at 64-32=32. It is 8*16=128 high, so cameras[0]
     * starts at 32+128-16=144. Adding its 4*16=64 gives a final topMargin of 208.
     */
    protected void buildLayers()
    {
        // topMargin is accumulated below, so it is zeroed first.
        topMargin=0;
        cameras=new Camera[3];
        Camera cam3=new Camera((byte)2);
        cam3.tileWidth=32;
        cam3.tileHeight=32;
        cam3.tilesPerRow=4;
        cam3.rowCount=2;
        cam3.viewWidth=MainCanvas.screenWidth;
        cam3.viewHeight=64;
        cam3.viewX=0;
        cam3.viewY=0;
        cam3.mapWidth=4;
        cam3.mapRows=2;
        cam3.setViewSize(false,true);
        cam3.loadMap(0);
        cameras[2]=cam3;
        Camera cam2=new Camera((byte)7);
        cam2.tileWidth=16;
        cam2.tileHeight=16;
        cam2.tilesPerRow=5;
        cam2.rowCount=10;
        cam2.mapWidth=11;
        cam2.mapRows=8;
        cam2.viewWidth=MainCanvas.screenWidth;
        cam2.viewHeight=cam2.mapRows * cam2.tileHeight;
        cam2.viewX=0;
        topMargin=cameras[2].viewHeight - 32;
        cam2.viewY=topMargin;
        cam2.setViewSize(false,true);
        cam2.loadMap(0);
        cameras[1]=cam2;
        Camera cam1=new Camera((byte)6);
        cam1.tileWidth=cam1.tileHeight=16;
        cam1.tilesPerRow=8;
        cam1.rowCount=5;
        cam1.mapWidth=11;
        cam1.mapRows=4;
        cam1.viewWidth=MainCanvas.screenWidth;
        cam1.viewHeight=cam1.tileHeight * cam1.mapRows;
        cam1.viewX=0;
        topMargin+=cameras[1].viewHeight;
        topMargin-=16;
        cam1.viewY=topMargin;
        cam1.setViewSize(false,true);
        cam1.loadMap(0);
        cam1.setOrigin(176,0);
        cameras[0]=cam1;
        // topMargin now marks the bottom of the layered background; render blacks out everything
        // below it.
        topMargin+=cameras[0].viewHeight;
    }

    /**
     * Runs once per frame. timer and messageTimer are counted in painted frames.
     */
    public void render(Graphics g)
    {
        // Advances the frame counter that also drives the hint blink below.
        timer++;
        renderLayers(g);
        // Fills the area under the background layers with black, clipped to that area.
        g.setClip(0,topMargin,MainCanvas.screenWidth,MainCanvas.screenHeight - topMargin);
        g.setColor(0);
        g.fillRect(0,topMargin,MainCanvas.screenWidth,MainCanvas.screenHeight - topMargin);
        g.setColor(0);
        // The clip is reset to the full screen before the 10-pixel black strip is drawn along the
        // bottom edge.
        g.setClip(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
        g.fillRect(0,MainCanvas.screenHeight - 10,MainCanvas.screenWidth,10);

        renderHud(g);
        BitmapFont font=canvas.fontCommand;
        font.setClipRect(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
        // Labels are the key digits, i+1, so target 0 shows '1'.
        for(int i=0;i < lit.length;i++)
        {
            if(lit[i])
            {
                font.setPosition(labelXs[i],labelYs[i]);
                font.drawText("" +(i+1),g);
            }
        }

        if(messageTimer > 0)
        {
            // Width is measured to center the text; messageTimer counts down once per painted
            // frame, so 15 means 15 frames.
            int textWidth=font.measureWidth(message);
            messageTimer--;
            font.setPosition((MainCanvas.screenWidth - textWidth)/2,63);
            font.drawText(message,g);
        }
        // The panel paints over the labels and the message.
        panel.paint(g);
        // The hint blinks on even frames and is no longer drawn once active is set.
        if(!active && (timer & 1L)==0L && panel.cursor.visible)
        {
            font.setClipRect(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
            font.setPosition(MainCanvas.screenWidth - labelWidth - 5,MainCanvas.screenHeight - font.cellHeight - 5 - 10);
            font.drawText(label,g);
        }
    }

    /**
     * Tables indexed by difficulty 0..2.
     */
    int[] roundDurations = { 2000, 1500, 1000 };
    /**
     * Cap on how many targets are out at once.
     */
    byte[] maxActiveTargets = { 1, 3, 5 };
    byte[] hitsToWin = { 15, 20, 25 };
    /**
     * Milliseconds after a target is fully out: after one window it may change face, after two it
     * retracts. At difficulty 1 the face check comes after 900 ms and retraction after 1800 ms.
     */
    int[] hitWindows = { 2000, 900, 500 };
    /**
     * Counts targets from raise until hit or retraction; updateTargets raises a new one only while
     * this is below maxActiveTargets.
     */
    private byte activeCount;
    /**
     * Bottom y of the background layers, set by buildLayers.
     */
    protected int topMargin;
    private static final byte initialState=3;
    private int messageTimer;
    private long elapsedTime;

    public void run()
    {
        resetState();
        
        setState((byte)0);
        // Hint text that blinks in the corner until active is set.
        label=MainCanvas.getText(90);
        labelWidth=canvas.fontCommand.measureWidth(label);
        // Layers are built before the sprites because leadSprite is placed from cameras[0].viewY.
        buildLayers();
        messageTimer=0;
        message="";
        // Two scenery sprites of the same kind at fixed positions.
        Sprite firstScenery=new Sprite((byte)28,false);
        firstScenery.coordMode=0;
        firstScenery.setPosition(130,100);
        addSprite(firstScenery,12);
        Sprite secondScenery=new Sprite((byte)28,false);
        secondScenery.coordMode=0;
        secondScenery.setPosition(-40,90);
        addSprite(secondScenery,12);
        leadSprite = new Sprite((byte)33,true);
        leadSprite.coordMode=0;
        leadSprite.setFrame(0);
        // With a frame time of 0 or more, time minus -300 is at least 300, so followSprite's blink
        // in updateTargets stays off until a digit is pressed.
        leadSprite.lastStepTime=-300L;
        // Centered horizontally, 24 pixels below the top of the lowest layer.
        leadSprite.setPosition(MainCanvas.centerX,cameras[0].viewY + 24);
        addSprite(leadSprite,10);
        followSprite = new Sprite((byte)34,true);
        followSprite.coordMode=0;
        followSprite.setFrame(0);
        followSprite.visible=false;
        // Stacks followSprite above leadSprite by half of each sprite's getMaxFrameHeight() value.
        followSprite.setPosition(leadSprite.x,leadSprite.y - leadSprite.getMaxFrameHeight()/2 - followSprite.getMaxFrameHeight()/2);
        addSprite(followSprite,14);
        activeCount=0;
        positions=new byte[9];
        steps=new byte[9];
        targets=new Sprite[9];
        effects=new Sprite[9];
        lit=new boolean[9];
        // Each target starts idle (frameCount -1) and hidden (offset 0), with step +3 and its
        // scoring face. masked is set, and updateTargets rewrites maskX, maskY, maskWidth and
        // maskHeight on every move step.
        for(int i=0;i < targets.length;i++)
        {
            targets[i]=new Sprite((byte)29,false);
            targets[i].coordMode=0;
            targets[i].setPosition(targetXs[i],targetYs[i]);
            targets[i].setFrame(frameSets[i][0]);
            targets[i].masked=true;
            steps[i]=3;
            targets[i].frameCount=-1;
            positions[i]=0;
            addSprite(targets[i],10);
            lit[i]=false;
            effects[i]=new Sprite((byte)35,true);
            effects[i].coordMode=0;
            effects[i].visible=false;
            // Each burst sits at a point that depends on slide direction and the size of the
            // target's current frame; for direction 4 it is half a frame right of and half a frame
            // above the target's rest point.
            switch(directions[i])
            {
                case 6:
                    effects[i].setPosition(targetXs[i] - targets[i].sheet.glyphWidths[targets[i].frame]/2,targetYs[i] + targets[i].sheet.glyphHeights[targets[i].frame]/2);
                    break;

                case 4:
                    effects[i].setPosition(targetXs[i] + targets[i].sheet.glyphWidths[targets[i].frame]/2,targetYs[i] - targets[i].sheet.glyphHeights[targets[i].frame]/2);
                    break;

                case 2:
                    effects[i].setPosition(targetXs[i] + (targets[i].sheet.glyphWidths[targets[i].frame] * 3)/2,targetYs[i] + targets[i].sheet.glyphHeights[targets[i].frame]/2);
                    break;
            }
            addSprite(effects[i],11);
        }

        // Round counters and the clock restart for the new round.
        timer=0;
        elapsedTime=0L;
        clock.setTime(0L);
        addSprite(clock,50);
        sortSprites();
        penalty=0;
        hits=0;

        setState((byte)8);
        finished=false;
        MainCanvas.keyHeld=false;
    }

    /**
     * Keys '1' to '9' are read from canvas.keyCode. action is handled separately below,
     * so one call can take both paths.
     */
    public void onKeyHeld(int action)
    {
        switch(canvas.keyCode)
        {
            // keys '1' to '9'
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Digits are ignored once the round has ended.
                if(!finished)
                {
                    long time=MainCanvas.lastFrameTime;
                    // Maps key '1' to index 0 through '9' to index 8.
                    int index=canvas.keyCode - 49;
                    Sprite sprite=targets[index];
                    // Only a fully-out target scores; pressing a hidden or moving one just turns
                    // the figure below.
                    if(sprite.frameCount==1)
                    {
                        // A face swapped in by updateTargets turns the press into a miss.
                        if(sprite.frame==frameSets[index][0])
                        {
                            hits++;
                            if(hits >= hitsToWin[difficulty])
                            {
                                // A winning hit ends the round, and state 3 starts its 1000 ms
                                // pause, timed from lastTick.
                                canvas.sound.playNote(6);
                                finished=true;
                                setState((byte)3);
                                lastTick=MainCanvas.lastFrameTime;
                            }else
                            {
                                // Shows text 94 for 15 frames.
                                messageTimer=15;
                                message=MainCanvas.getText(94);
                                panel.show(MainCanvas.getText(84),10,false);
                                canvas.sound.playNote(2);
                                SoundPlayer.flush();
                            }
                        }else
                        {
                            // Math.abs of a remainder by 17 gives 0..16, so the panel text is
                            // picked from texts 7 to 23.
                            panel.show(MainCanvas.getText(7 + Math.abs(random.nextInt() % 17)),2500,true);
                            messageTimer=15;
                            message=MainCanvas.getText(98);
                            canvas.sound.ping(100);
                            canvas.sound.playNote(1);
                            canvas.sound.flush();
                            penalty++;
                            // penalty rises by one per miss, and no press counts once finished is
                            // set, so equality is enough.
                            if(penalty==penaltyLimits[difficulty])
                            {
                                canvas.sound.playNote(5);
                                setState((byte)3);
                                finished=true;
                                lastTick=MainCanvas.lastFrameTime;
                            }
                        }
                        // Hit or miss, the target goes to state 2 and retracts 300 ms later.
                        // activeCount drops here, so the timeout path in updateTargets never
                        // counts this target twice.
                        sprite.frameCount=2;
                        sprite.lastStepTime=time;
                        lit[index]=false;
                        activeCount--;
                        effects[index].setFrame(0);
                        effects[index].visible=true;
                        effects[index].lastFrameTime=time;
                    }
                    // The figure turns toward the pressed column. For the side columns,
                    // followSprite moves half of leadSprite's width plus 3 pixels to that side and
                    // 2 pixels lower; for the middle column it is centered above.
                    switch(index%3)
                    {
                        case 0:
                            leadSprite.setFrame(1);
                            followSprite.setFrame(1);
                            followSprite.setPosition(leadSprite.x - leadSprite.getMaxFrameWidth()/2 - 3,
                                leadSprite.y - leadSprite.getMaxFrameHeight()/2 - followSprite.getMaxFrameHeight()/2 + 2);
                            break;

                        case 1:
                            leadSprite.setFrame(0);
                            followSprite.setFrame(0);
                            followSprite.setPosition(leadSprite.x,leadSprite.y - leadSprite.getMaxFrameHeight()/2 - followSprite.getMaxFrameHeight()/2);
                            break;

                        case 2:
                            leadSprite.setFrame(2);
                            followSprite.setFrame(2);
                            followSprite.setPosition(leadSprite.x + leadSprite.getMaxFrameWidth()/2 + 3,
                                leadSprite.y - leadSprite.getMaxFrameHeight()/2 - followSprite.getMaxFrameHeight()/2 + 2);
                            break;
                    }
                    // Restarts followSprite's 300 ms blink, even for presses on targets that were
                    // not out.
                    leadSprite.lastStepTime=time;
                }
                break;
        }
        switch(action)
        {
            case 8:
                switch(state)
                {
                    case 7:
                        if(panel.lastStepTime==3000L && panel.requestState((byte)-1))
                        {
                            // The first accepted confirm clears the hint, lays out the panel and
                            // sets active, which starts target movement in updateTargets.
                            if(!active)
                            {
                                label=null;
                                labelWidth=0;
                                panel.layoutItems();
                                panel.setCursorPosition(-93/4,MainCanvas.screenHeight - 94 + 1 - 10);
                                active=true;
                            }
                            MainCanvas.keyHeld=false;
                        }
                }
                break;

            // Actions 1 and 6 scroll the panel, only in state 7.
            case 1:
                switch(state)
                {
                    case 7:
                        panel.scrollUp();
                }
                break;

            case 6:
                switch(state)
                {
                    case 7:
                        panel.scrollDown();
                }
                break;
        }
    }

    /**
     * state -1 skips everything, including target updates.
     */
    public void refresh()
    {
        if(state==-1)
            return;
        switch(state)
        {
            case 3:
                // State 3 lasts 1000 ms before the result shows. The outcome is decided here from
                // hits, so a round that ended on misses goes to state 5.
                if(MainCanvas.lastFrameTime - lastTick > 1000L)
                {
                    // A round counts as perfect only with no misses.
                    perfect=penalty==0;
                    if(hits >= hitsToWin[difficulty])
                    {
                        setState((byte)6);
                        panel.show(MainCanvas.getText(79),3000,false);
                    }else
                    {
                        setState((byte)5);
                        panel.show(MainCanvas.getText(80),3000,true);
                    }
                }
                break;

            case 7:
                panel.updateState();
                break;

            // State 9 passes straight to state 2 on this refresh, so its text and note play once.
            case 9:
                setState((byte)2);
                panel.show(MainCanvas.getText(5),3000,false);
                canvas.sound.playNote(0);
                break;
        }
        // Runs in every state except -1, though it returns at once while active is false.
        updateTargets();
    }

    /**
     * Target states live in frameCount: -1 idle, 0 sliding out, 1 fully out and hittable, 2 just
     * hit, 3 sliding back. Nothing moves until active is set.
     */
    private void updateTargets()
    {
        if(active)
        {
            long time=MainCanvas.lastFrameTime;
            // Toggles followSprite on every refresh for 300 ms after the last digit press, and
            // keeps it hidden otherwise or after the round ends.
            if(time - leadSprite.lastStepTime < 300L && !finished)
            {
                followSprite.visible=!followSprite.visible;
            }else
            {
                followSprite.visible=false;
            }
            // At most one raise per refresh: a random index 0..8 is tried, and if that target is
            // busy nothing is raised this tick.
            if(activeCount < maxActiveTargets[difficulty] && !finished)
            {
                byte index=(byte)Math.abs(random.nextInt() % 9);
                if(targets[index].frameCount==-1)
                {
                    activeCount++;
                    // Restores the scoring face, which a face swap may have replaced, and the
                    // outward step.
                    targets[index].setFrame(frameSets[index][0]);
                    steps[index]=3;
                    targets[index].frameCount=0;
                    // A new raise may switch face again.
                    targets[index].drawOrder=10;
                }
            }
            for(int i=0;i < targets.length;i++)
            {
                Sprite sprite=targets[i];
                switch(sprite.frameCount)
                {
                    // States 0 and 3 share one mover, and the sign of steps decides out or back.
                    // Worked for a frame 20 wide: offsets go 3, 6, ... 18, then 21 exceeds 20 and
                    // is clamped to 20, the step becomes -3 and the target enters state 1. Later
                    // 17, 14, ... 2, then -1 is clamped to 0, the step is +3 again and the target
                    // goes idle.
                    case 3:
                    case 0:
                        switch(directions[i])
                        {
                            case 6:
                                byte leftOffset=(byte)(positions[i] + steps[i]);
                                if(leftOffset > sprite.sheet.glyphWidths[sprite.frame])
                                {
                                    steps[i]=(byte)-steps[i];
                                    leftOffset=(byte)sprite.sheet.glyphWidths[sprite.frame];
                                    sprite.frameCount=1;
                                    sprite.lastStepTime=time;
                                    lit[i]=true;
                                }else
                                if(leftOffset < 0)
                                {
                                    leftOffset=0;
                                    steps[i]=(byte)-steps[i];
                                    sprite.frameCount=-1;
                                }
                                positions[i]=leftOffset;
                                // The sprite shifts left by the offset, and the mask spans from
                                // its new left edge to targetXs[i], widening by one step each
                                // tick.
                                sprite.setPosition(targetXs[i] - leftOffset,sprite.y);
                                sprite.maskX=targetXs[i] - leftOffset;
                                sprite.maskY=sprite.y;
                                sprite.maskWidth=leftOffset;
                                sprite.maskHeight=sprite.sheet.glyphHeights[sprite.frame];
                                break;

                            case 4:
                                byte upOffset=(byte)(positions[i] + steps[i]);
                                if(upOffset > sprite.sheet.glyphHeights[sprite.frame])
                                {
                                    steps[i]=(byte)-steps[i];
                                    upOffset=(byte)sprite.sheet.glyphHeights[sprite.frame];
                                    sprite.frameCount=1;
                                    sprite.lastStepTime=time;
                                    lit[i]=true;
                                }else
                                if(upOffset < 0)
                                {
                                    upOffset=0;
                                    steps[i]=(byte)-steps[i];
                                    sprite.frameCount=-1;
                                }
                                positions[i]=upOffset;
                                // The sprite rises by the offset, and the mask covers from its new
                                // top down to targetYs[i].
                                sprite.maskX=sprite.x;
                                sprite.maskY=targetYs[i] - upOffset;
                                sprite.maskHeight=upOffset;
                                sprite.maskWidth=sprite.sheet.glyphWidths[sprite.frame];
                                sprite.setPosition(sprite.x,targetYs[i] - upOffset);
                                break;

                            case 2:
                                byte rightOffset=(byte)(positions[i] + steps[i]);
                                if(rightOffset > sprite.sheet.glyphWidths[sprite.frame])
                                {
                                    steps[i]=(byte)-steps[i];
                                    rightOffset=(byte)sprite.sheet.glyphWidths[sprite.frame];
                                    sprite.frameCount=1;
                                    sprite.lastStepTime=time;
                                    lit[i]=true;
                                }else
                                if(rightOffset < 0)
                                {
                                    rightOffset=0;
                                    steps[i]=(byte)-steps[i];
                                    sprite.frameCount=-1;
                                }
                                positions[i]=rightOffset;
                                // The sprite shifts right by the offset, and the mask covers its
                                // rightmost offset columns, starting at targetXs[i] plus the frame
                                // width.
                                sprite.setPosition(targetXs[i] + rightOffset,sprite.y);
                                sprite.maskX=sprite.x + sprite.sheet.glyphWidths[sprite.frame] - rightOffset;
                                sprite.maskY=sprite.y;
                                sprite.maskWidth=rightOffset;
                                sprite.maskHeight=sprite.sheet.glyphHeights[sprite.frame];
                                break;
                        }
                        break;

                    case 1:
                        // Left untouched for two hit windows, the target slides back and frees its
                        // place in activeCount.
                        if(time - sprite.lastStepTime > hitWindows[difficulty]*2)
                        {
                            sprite.drawOrder=11;
                            sprite.frameCount=3;
                            activeCount--;
                            lit[i]=false;
                        }else
                        if(sprite.drawOrder < 100 && time - sprite.lastStepTime > hitWindows[difficulty])
                        {
                            // After one hit window, about half the time (nextInt() >= 0) the
                            // target switches to another frame. drawOrder 100 stops this check
                            // from repeating while the target stays raised.
                            sprite.drawOrder=100;
                            if(sprite.frame==frameSets[i][0] && random.nextInt() >= 0)
                            {
                                // With n frames in the set, 1 + abs(rand % (n-1)) picks an
                                // alternate: always set index 1 for two-frame sets, and 1 or 2 for
                                // the three-frame sets.
                                sprite.setFrame(frameSets[i][1 + Math.abs(random.nextInt() % (frameSets[i].length - 1))]);
                                lit[i]=false;
                            }
                        }
                        break;

                    // State 2 holds the pressed target for 300 ms before it slides back;
                    // activeCount was already lowered in onKeyHeld.
                    case 2:
                        if(time - sprite.lastStepTime > 300L)
                        {
                            sprite.frameCount=3;
                            lit[i]=false;
                        }
                        break;
                }
                Sprite effect=effects[i];
                // Each burst frame lasts just over 100 ms: frame 0, then frame 1, then hidden.
                if(effect.visible && time - effect.lastFrameTime > 100L)
                {
                    effect.lastFrameTime=time;
                    if(effect.frame > 0)
                    {
                        effect.visible=false;
                    }else
                    {
                        effect.setFrame(1);
                    }
                }
            }

        }
    }

    public GameScreen(){}

}
