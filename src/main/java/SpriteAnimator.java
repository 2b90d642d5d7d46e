/*
 * Plays a scripted sprite sequence made of seven phases, each a set of animated tracks drawn from
 * one sheet. setup stores the screen size, scroll axis and frame data and activates it; each
 * render then rebuilds the tracks when the phase has changed, draws and steps them, runs that
 * phase's movement script and counts a tick. Scripts call the EnemySpawner at tick 39 in phases 1
 * to 6. Phase 5 waits for requestAdvance, and phase 6 ends with reset, which clears the data and
 * makes isActive false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator {

    private static final byte defaultDelay = 15;
    
    private short screenWidth;
    private short screenHeight;

    private short cameraX;
    private short cameraY;

    /**
     * lastPhase holds the phase the tracks were built for; setup sets it to -1 so the first render
     * always builds them.
     */
    private byte phase;
    private byte lastPhase;
    private byte axis;
    
    private short tileSize;
    
    private byte spare;
    private byte spare2;
    
    private boolean active;
    private boolean advanceRequested;
    
    /**
     * Renders since tracks were last built; the phase scripts time their steps against it.
     */
    private int tick;

    private Image sheet;
    /**
     * Each row holds four bytes per frame: a partRefs index, a duration in renders, and an x and y
     * step added to the track position.
     */
    private byte[][] frameData;
    /**
     * Each partRefs entry lists parts as a regions index plus x and y offsets; each regions row is
     * source x, y, width and height in the sheet.
     */
    private short[][][] partRefs;
    private short[][] regions;
    
    // animation "tracks"
    private byte trackCount;
    /**
     * Parallel per-track arrays, all sized by trackCount in initTracks.
     */
    private short trackX[];
    private short trackY[];
    private byte trackSet[];
    private byte trackLength[];
    private byte trackFrame[];
    private byte trackTick[];

    private EnemySpawner listener;

    public SpriteAnimator(EnemySpawner listener) {
        this.listener = listener;
        active = false;
        advanceRequested = false;
    }

    /**
     * Must run before render, which reads the sheet and the data arrays.
     */
    public void setup( short screenWidth, short screenHeight, byte axis, short tileSize, Image sheet, byte[][] frameData, short[][][] partRefs, short[][] regions) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        phase = 0;
        lastPhase = -1;
        this.axis = axis;
        this.tileSize = tileSize;
        active = true;
        tick = 0;
        this.sheet = sheet;
        this.frameData = frameData;
        this.partRefs = partRefs;
        this.regions = regions;
    }

    public void reset() {
        active = false;
        advanceRequested = false;
        sheet = null;
        frameData = null;
        partRefs = null;
        regions = null;
        trackSet = null;
        trackX = null;
        trackY = null;
        trackLength = null;
        trackFrame = null;
        trackTick = null;
    }

    public void render(Graphics graphics, short cameraX, short cameraY) {
		
	this.cameraX = cameraX;
        this.cameraY = cameraY;
        
        // Checked before drawing, so a phase bumped on the previous render gets fresh tracks and
        // tick 0 before its script runs.
        if (lastPhase != phase) {
			
            initTracks();
            lastPhase = phase;
        }

	advancePhase(graphics);
        // Incremented after the script, so each phase's script first sees tick 0.
        tick++;

    }

    public boolean isActive() {
        return active;
    }

    public void requestAdvance() {
        advanceRequested = true;
    }

    private void drawTracks(Graphics graphics){
        byte track=0;
        while(track<trackCount){
            // The current frame's step moves the track before it is drawn, so stepping accumulates
            // each render.
            trackX[track]+=frameData[trackSet[track]][trackFrame[track]*4+2];
            trackY[track]+=frameData[trackSet[track]][trackFrame[track]*4+3];
            short[][] parts=partRefs[frameData[trackSet[track]][trackFrame[track]*4]];
            int partCount=parts.length;
            int part=0;
            while(part<partCount){
                drawPart(graphics,sheet,regions[parts[part][0]][0],regions[parts[part][0]][1],regions[parts[part][0]][2],regions[parts[part][0]][3],trackX[track]+parts[part][1],trackY[track]+parts[part][2]);
                part++;
            }
            trackTick[track]++;
            // A frame with duration 3 is drawn on three renders; a duration of 0 or 1 lasts one
            // render. Frames wrap to 0 after the last one.
            if(trackTick[track]>=frameData[trackSet[track]][trackFrame[track]*4+1]){
                trackTick[track]=0;
                trackFrame[track]++;
                if(trackFrame[track]==trackLength[track]){
                    trackFrame[track]=0;
                }
            }
            track++;
        }
    }

    private void advancePhase( Graphics graphics) {
        drawTracks(graphics);
        switch (phase){
            case 0:
                for (int track = 0; track < trackCount; track++) {
                    trackY[track] -= 5;
                }
                // Track 6, the lowest at build time, must pass above -30, so the whole column has
                // scrolled off the top.
                if (trackY[trackCount-1] < -30) {
                    phase++;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // Tracks 1 to 3 start at -210 and -107 and -30; 34 renders at +5 lower each by
                // 170, ignoring frame steps.
                if (tick < 34) {
                    for (int track = 0; track < trackCount; track++) {
                        trackY[track] += 5;
                    }
                }else if(tick<39){
                    if(tick==34){
                        // Runs once, at tick 34, lifting track 3 by 103 while tracks 1 and 2 drop
                        // 2 per render for five renders.
                        trackY[3] -= 103;
                    }
                    trackY[1]+=2;
                    trackY[2]+=2;
                }else if(tick<64){
                    if(tick==39){
                        listener.spawnWave((byte)(phase-1),trackX[1],trackY[1]);
                    }
                    trackY[0]-=5;
                    trackY[3]-=5;
                    // tick-34-5 is tick-39, so tracks 1 and 2 spread apart at 5 pixels per render
                    // at tick 39, rising to 29 at tick 63.
                    trackX[1]-=5+(tick-34-5);
                    trackX[2]+=5+(tick-34-5);
                }else if(tick>70){
                    phase++;
                }
                break;
            case 5:
                if (tick < 34) {
                    for (int track = 0; track < trackCount; track++) {
                        trackY[track] += 5;
                    }
                }else if(tick<39){
                    if(tick==34){
                        trackY[2] -= 103;
                    }
                    trackY[1]+=2;
                }else if(tick<64){
                    if(tick==39){
                        listener.spawnWave((byte)4,trackX[1],trackY[1]);
                        // After handing its position to the spawner, track 1 is parked at -200,
                        // out of view.
                        trackY[1]=-200;
                    }
                    trackY[0]-=5;
                    trackY[2]-=5;
                }
                // Checked every render whatever the tick, so a request arriving before tick 39
                // moves on without spawning wave 4.
                if(advanceRequested) {
                    phase++;
                    advanceRequested=false;
                }
                break;
            case 6:
                if (tick < 34) {
                    for (int track = 0; track < trackCount; track++) {
                        trackY[track] += 5;
                    }
                }else if(tick<39){
                    if(tick==34){
                        trackY[3] -= 300;
                    }
                    trackY[1]+=2;
                    trackY[2]+=2;
                }else if(tick<64){
                    if(tick==39){
                        listener.spawnWave((byte)5,trackX[1],trackY[1]);
                    }
                    trackY[0]-=5;
                    trackY[3]-=5;
                    trackX[1]-=5+(tick-34-5);
                    trackX[2]+=5+(tick-34-5);
                }else if(tick>80){
                    // At tick 81 the sequence ends and isActive turns false.
                    reset();
                }
                break;
            default:
                break;
        }

    }

    private void initTracks() {
        
        //clear tracks
        trackSet=null;
        trackX=null;
        trackY=null;
        trackLength=null;
        trackFrame=null;
        trackTick=null;
        
        switch (phase) {
            case 0:
                trackCount=7;
                trackSet=new byte[trackCount];
                trackX=new short[trackCount];
                trackY=new short[trackCount];

                trackSet[0]=0;
                trackX[0]=(short)(screenWidth/3);
                // With screenHeight 208 the phase 0 column starts at y 226, then 320, 423, 526,
                // 629, 732 and 809, all below the screen.
                trackY[0]=(short)(screenHeight+18);

                trackSet[1]=4;
                trackX[1]=trackX[0];
                trackY[1]=(short)(trackY[0]+94);

                trackSet[2]=trackSet[3]=trackSet[4]=trackSet[5]=5;
                trackX[2]=trackX[3]=trackX[4]=trackX[5]=trackX[0];
                trackY[2]=(short)(trackY[1]+103);
                trackY[3]=(short)(trackY[2]+103);
                trackY[4]=(short)(trackY[3]+103);
                trackY[5]=(short)(trackY[4]+103);

                trackSet[6]=10;
                trackX[6]=trackX[0];
                trackY[6]=(short)(trackY[5]+77);

                break;
            case 1:
            case 2:
            case 3:
            case 4:
                trackCount=4;
                trackSet=new byte[trackCount];
                trackX=new short[trackCount];
                trackY=new short[trackCount];

                trackSet[0]=5;
                trackX[0]=(short)(screenWidth/3);
                trackY[0]=(short)-210;

                trackSet[1]=6;
                trackX[1]=trackX[0];
                trackY[1]=(short)(trackY[0]+103);

                trackSet[2]=7;
                trackX[2]=trackX[0];
                trackY[2]=(short)(trackY[1]);

                trackSet[3]=10;
                trackX[3]=trackX[0];
                trackY[3]=(short)(trackY[2]+77);

                break;
            case 5:
                trackCount=3;
                trackSet=new byte[trackCount];
                trackX=new short[trackCount];
                trackY=new short[trackCount];

                trackSet[0]=0;
                trackX[0]=(short)(screenWidth/3);
                trackY[0]=(short)-203;

                trackSet[1]=4;
                trackX[1]=trackX[0];
                trackY[1]=(short)(trackY[0]+103);

                trackSet[2]=10;
                trackX[2]=trackX[0];
                trackY[2]=(short)(trackY[1]+77);

                break;
            case 6:
                trackCount=4;
                trackSet=new byte[trackCount];
                trackX=new short[trackCount];
                trackY=new short[trackCount];

                trackSet[0]=1;
                trackX[0]=(short)(screenWidth/3);
                trackY[0]=(short)-100;

                trackSet[1]=2;
                trackX[1]=trackX[0];
                trackY[1]=(short)(trackY[0]);

                trackSet[2]=3;
                trackX[2]=trackX[0];
                trackY[2]=(short)(trackY[0]);

                trackSet[3]=10;
                trackX[3]=trackX[0];
                trackY[3]=(short)(trackY[1]+68);
                break;
            default:
                break;
        }        
        trackLength=new byte[trackCount];
        trackFrame=new byte[trackCount];
        trackTick=new byte[trackCount];
        for (byte track=0;track<trackCount;track++){
            // Four bytes per frame, so a 12-byte row gives three frames.
            trackLength[track]=(byte)(frameData[trackSet[track]].length/4);
            trackFrame[track]=0;
            trackTick[track]=0;
        }
        
        // Restarting the tick here lets every phase script time itself from 0.
        tick=0;
    }

    private void drawPart(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        // On axis 0 only cameraX shifts x; otherwise only cameraY shifts y. The clip is the
        // destination rectangle of the part.
        graphics.setClip(x - (axis == 0 ? cameraX : (short)0), y - (axis == 0 ? (short)0 : cameraY),width,height);
        // The whole sheet is drawn shifted by -srcX and -srcY, so only the region lands inside the
        // clip; anchor 0 means top-left.
        graphics.drawImage(image,x - (axis == 0 ? cameraX : (short)0) - srcX, y - (axis == 0 ? (short)0 : cameraY) - srcY,0);
        // Resets the clip to the full screen, replacing any clip the caller set.
        graphics.setClip(0, 0, screenWidth,screenHeight);
    }

}
