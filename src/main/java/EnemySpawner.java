/*
 * Runs one stage's combat, frame by frame. It owns fixed pools of projectiles, line effects,
 * enemy bullets, monsters, drop items and sparks, plus one player, one boss and a companion, and
 * decides who hits whom, the score and the stage outcome. setup stores a stage's data and calls
 * initLevel, which builds two things: a timed script of spawn patterns, and a map table whose rows
 * start patterns as the camera scrolls. reset releases all of it again. render is the per-frame
 * driver: it handles respawn, resolveHits and updateSpawner, draws every pool, then runs
 * checkPlayerCollisions, resolveCollisions and cullOffscreen. Every pool is searched linearly for
 * an idle entry, a spawn is dropped when none is free, and callers read the result back through
 * getScore and getPhase.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EnemySpawner
{
   private static final byte LIMIT=90;
   /**
    * Playfield size in pixels, set by setup. Spawn edges (0 and width), culling margins and the
    * respawn point used by render are all derived from these two values.
    */
   private short width,areaHeight;
   /**
    * Camera offset, copied in at the start of every render call. updateSpawner compares it against
    * tile boundaries, so it must be set before updateSpawner runs in the same frame.
    */
   private short cameraX,cameraY; 
   /**
    * Pool sizes are kept as separate byte fields, and every loop uses them instead of the array
    * length. A size and its array initializer must change together.
    */
   private byte projectileCount=30;
   /**
    * Projectile pool handed to the Character in the constructor. The player fills entries, and
    * this class collides them with the map, monsters, boss and enemy bullets, and releases them
    * when culled. Entries whose isSpecial() is true are drawn above the player, and resolveHits
    * pins them to the player's position every frame.
    */
   private Enemy2[] projectiles=new Enemy2[projectileCount];
   private byte effectCount=8;
   /**
    * Line effects, also handed to the Character. Collision treats each segment of an effect as the
    * bounding box of its two end points. An effect is released on its first hit against the map or
    * a monster, or when it reaches the boss.
    */
   private LineEffect[] effects=new LineEffect[effectCount];   
   private byte bulletCount=30;
   /**
    * Pool shared by reference with every Enemy and with the boss Actor. Here its entries hurt the
    * player on contact, are released against the map, and are cancelled by any flying projectile
    * that overlaps them.
    */
   private AnimatedSprite[] bullets=new AnimatedSprite[bulletCount];
   private byte monsterCount=15;
   /**
    * Fifteen monster slots. spawnMonster takes the lowest inactive slot and silently drops the
    * request when all are busy, so large formations such as the nine-monster pattern 6 may spawn
    * only in part.
    */
   private Enemy[] monsters=new Enemy[monsterCount];
   private byte itemCount=5;
   /**
    * Drop items produced by spawnRandomItem. Unlike the other pools, their getBounds() rectangle
    * is read as {left, right, top, bottom}.
    */
   private BouncingSprite[] items=new BouncingSprite[itemCount];
   /**
    * Public so callers can reach the player directly; the getters below mostly forward to it.
    */
   public Character player;
   /**
    * Single boss. Whichever path kills it adds getKillScore() to the score, then either sets phase
    * to 1 or, when getMode() is 4, asks the companion to advance instead.
    */
   private Actor boss;
   /**
    * Set up by setup only for stageType 4; render draws it whenever isActive() reports true.
    */
   private SpriteAnimator companion;
   private byte sparkCount=20;
   /**
    * Twenty slots for short animations started by spawnSpark; a request is dropped when all of
    * them are playing.
    */
   private FrameAnimation[] sparks=new FrameAnimation[sparkCount];
   private StageMap world;
   private int[][] pixelMap;
   private Image heroImage,heroSpecialImage;
   private Image[] blastImages;
   private Image itemImage;
   private Image[] enemyImages;
   private Image bulletImage;
   private Image bossImage;
   private byte[][] heroActs;
   private short[][][] heroFrames;
   private short[][] heroCmds;
   /**
    * These three arrays, like enemyImages, are replaced by setup and indexed by monster typeId in
    * spawnMonster. Each needs an entry for every typeId the patterns use, which reaches 15 in the
    * stage 3 row patterns.
    */
   private byte[][][] enemyActs=new byte[20][][];
   private short[][][][] enemyFrames=new short[20][][][];
   private short[][][] enemyCmds=new short[20][][];
   private byte[][] bossActs;
   private short[][][] bossFrames;
   private short[][] bossCmds;
   private byte[][][] bossHitboxes;
   /**
    * Centre of the last overlap found by rectOverlap. It is written only on a hit, so it must be
    * read right after the rectOverlap call that produced it, as the hit sparks do.
    */
   private int hitCenterX,hitCenterY;
   private boolean active=false;
   private byte stageType;
   private int score;
   /**
    * With 0 the beam searches upward and the script's scroll check uses cameraY. Any other value
    * makes the beam search to the right and the check use cameraX.
    */
   private byte orientation;
   private byte variant;
   private short span;
   /**
    * Stage result read through getPhase: 0 while playing, 1 once the boss dies outside mode 4, and
    * -1 when the player gets no respawn. setup reads the old value before clearing it, so a 1 left
    * over from the previous stage changes how the player is loaded.
    */
   public byte phase=0;
   /**
    * The phase that the last loss replaced: 1 when the boss had already died, so that a bought
    * revive still ends the stage as cleared.
    */
   public byte lostPhase;
   /**
    * True while the player's burst runs. It suppresses beam damage, contact damage from monsters
    * and the boss, and all of resolveCollisions. Its falling edge in render triggers
    * attackMonsters exactly once.
    */
   private boolean bursting;
   /**
    * Set while player.isShowing() is true. When that ends, render clears this flag and calls
    * applyHits once with the targets the player collected.
    */
   private boolean pending;
   /**
    * Counts render calls since the last setup. updateSpawner starts a script entry each time the
    * count is 10 modulo 80.
    */
   private int frameCounter;
   /**
    * Frames left before the next respawn attempt while the player is dead; render explains the
    * timing.
    */
   private byte cooldown=10;
   /**
    * Parameters of the current timed-script pattern. setupSpawnPattern fills them and
    * runSpawnPattern reads them on every step, passing delay as spawnWait and spawnParam as shotLimit. A
    * case that does not assign a field leaves in place the value from an earlier pattern.
    */
   private byte spawnKind,spawnIndex;
   private short spawnX,spawnY;
   private byte velocityX,velocityY;
   private byte dirX,dirY;
   private short delay,spawnParam;
   /**
    * Per-slot parameters for up to five row-triggered patterns running at once, filled by
    * initSpawnParams and read by stepSpawnPattern. initLevel allocates them zeroed, and they are
    * reused between rows, so a field a pattern does not set keeps the previous occupant's value.
    * extraB is never written and stays 0.
    */
   private byte[] typeIds,subTypes;
   private short[] posX,posY;
   private byte[] velX,velY;
   private byte[] extraA,extraB;
   private short[] widths,counters;
   /**
    * Timed list of pattern ids for the stage, consumed one entry at a time from scriptIndex.
    * stepTimer counts frames since the last step; stepCount counts the steps done for the current
    * entry.
    */
   private byte[] spawnScript;
   private byte scriptIndex,stepTimer,stepCount;
   /**
    * Map-trigger table built by initLevel. The fourth field of an entry is set to 1 when a slot
    * finishes it, which stops the entry from starting again.
    */
   private short[][] spawnRows;
   /**
    * For each of the five slots: the spawnRows index it is running, the frames since its last
    * step, and the steps done so far.
    */
   private byte[] slotRow,slotDelay,slotStep;
   /**
    * Indexed by pattern id, 0 to 56: how many steps a pattern runs before it ends. For example,
    * pattern 0 runs 3 steps and pattern 19 runs 6.
    */
   private byte[] stepCounts={3,2,3,1,3,4,1,1,1,1,1,2,1,1,1,5,5,1,1,6,1,1,1,1,1,1,1,1,1,1,1,1,
                              1,1,1,1,1,3,4,4,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};
   /**
    * Indexed by pattern id: the wait between steps. With a delay of d, steps fall d+1 frames
    * apart, and the first step comes one frame after the pattern starts. With delay 10, pattern 0
    * spawns on frames f+1, f+12 and f+23.
    */
   private byte[] stepDelays={10,10,10,0,10,5,0,0,0,0,0,15,0,0,0,5,5,0,0,5,0,0,0,0,0,0,0,0,0,0,
                              0,0,0,0,0,0,0,10,5,5,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
   private boolean spawning;
   /**
    * Marks which of the five row-pattern slots are busy; a slot is freed after its last step.
    */
   private boolean[] slotUsed;
   private Random random=new Random();
   /**
    * Creates every pooled object once; setup and reset reuse them rather than allocate new ones.
    * Monsters and the boss receive the bullet pool, and the player receives the projectile and
    * effect pools, so all of them write into the same arrays this class collides and culls.
    */
   public EnemySpawner(StageMap world)
   {
      this.world=world;
      for(int index=0;index<projectileCount;++index)
      {
         projectiles[index]=new Enemy2();
      }
      for(int index=0;index<effectCount;++index)
      {
         effects[index]=new LineEffect();
      }
      for(int index=0;index<bulletCount;++index)
      {
         bullets[index]=new AnimatedSprite();
      }
      for(int index=0;index<monsterCount;++index)
      {
         monsters[index]=new Enemy(bullets,bulletCount,this);
      }
      for(int index=0;index<itemCount;++index)
      {
         items[index]=new BouncingSprite();
      }
      boss=new Actor(bullets,bulletCount);
      companion=new SpriteAnimator(this);
      player=new Character(projectiles,projectileCount,effects,effectCount,this);
      for(int index=0;index<sparkCount;++index)
      {
         sparks[index]=new FrameAnimation();
      }
   }
   /**
    * Must run before render for each stage. It stores all stage data, loads and places the player,
    * and sets up the companion only for stageType 4. It then clears the frame counter, the phase
    * and the burst and show flags, and builds the spawn tables through initLevel.
    */
   public void setup(short width,short height,byte stageType,int score,byte orientation,byte variant,short span,int[][] pixelMap,Image heroImage,Image heroSpecialImage,Image[] blastImages,Image itemImage,Image[] enemyImages,Image bulletImage,Image bossImage,byte[][] heroActs,short[][][] heroFrames,short[][] heroCmds,byte[][][] enemyActs,short[][][][] enemyFrames,short[][][] enemyCmds,byte[][] bossActs,short[][][] bossFrames,short[][] bossCmds,byte[][][] bossHitboxes)
   {
      this.width=width;
      this.areaHeight=height;
      this.stageType=stageType;
      this.score=score;
      this.orientation=orientation;
      this.variant=variant;
      this.span=span;
      this.pixelMap=pixelMap;
      this.heroImage=heroImage;
      this.heroSpecialImage=heroSpecialImage;
      this.blastImages=blastImages;
      this.itemImage=itemImage;
      this.enemyImages=enemyImages;
      this.bulletImage=bulletImage;
      this.bossImage=bossImage;
      this.heroActs=heroActs;
      this.heroFrames=heroFrames;
      this.heroCmds=heroCmds;
      this.enemyActs=enemyActs;
      this.enemyFrames=enemyFrames;
      this.enemyCmds=enemyCmds;
      this.bossActs=bossActs;
      this.bossFrames=bossFrames;
      this.bossCmds=bossCmds;
      this.bossHitboxes=bossHitboxes;
      // phase still holds the previous stage's value here, and that value picks the last argument
      // of load and spawn. It is cleared to 0 only after the player has been loaded and placed.
      if(this.phase==1)
      {
         player.load(width,height,variant,orientation,span,pixelMap,heroImage,heroSpecialImage,heroActs,heroFrames,heroCmds,true);
      }
      else
      {
         player.load(width,height,variant,orientation,span,pixelMap,heroImage,heroSpecialImage,heroActs,heroFrames,heroCmds,false);
      }
      if(phase==1)
      {
         // The start point is the bottom centre of span for orientation 0, and the left edge at
         // mid-span otherwise. Respawns in render use width and areaHeight instead of span.
         player.spawn((short)(orientation==0?span/2:0),(short)(orientation==0?height:span/2),(byte)10,true);
      }
      else
      {
         player.spawn((short)(orientation==0?span/2:0),(short)(orientation==0?height:span/2),(byte)10,false);
      }
      if(stageType==4)
      {
         companion.setup(width,height,orientation,span,bossImage,bossActs,bossFrames,bossCmds);
      }
      frameCounter=0;
      phase=0;
      bursting=false;
      pending=false;
      initLevel();
   }
   /**
    * Releases every pooled object and drops all stage data references. After this, render must not
    * run until setup is called again, because updateSpawner reads spawnScript and spawnRows.
    */
   public void reset()
   {
      for(byte index=0;index<projectileCount;++index)
      {
         projectiles[index].release();
      }
      for(byte index=0;index<effectCount;++index)
      {
         effects[index].release();
      }
      for(byte index=0;index<bulletCount;++index)
      {
         bullets[index].release();
      }
      for(byte index=0;index<monsterCount;++index)
      {
         monsters[index].undeploy();
      }
      for(byte index=0;index<itemCount;++index)
      {
         items[index].deactivate();
      }
      boss.release();
      player.release();
      companion.reset();
      for(byte index=0;index<sparkCount;++index)
      {
         sparks[index].stop();
      }
      heroImage=null;
      heroSpecialImage=null;
      blastImages=null;
      itemImage=null;
      enemyImages=null;
      bulletImage=null;
      bossImage=null;
      heroActs=null;
      heroFrames=null;
      heroCmds=null;
      enemyActs=null;
      enemyFrames=null;
      enemyCmds=null;
      bossActs=null;
      bossFrames=null;
      bossCmds=null;
      spawnScript=null;
      spawnRows=null;
      slotRow=null;
      slotDelay=null;
      slotStep=null;
      slotUsed=null;
      typeIds=null;
      subTypes=null;
      posX=null;
      posY=null;
      velX=null;
      velY=null;
      extraA=null;
      extraB=null;
      widths=null;
      counters=null;
   }
   /**
    * Per-frame entry point, and the order of steps matters. Targeting and spawning come first,
    * then every pool is drawn in layer order, then contact, hit and culling checks run. The burst
    * and show transitions are handled last, so their effects land after this frame's collisions.
    */
   public void render(Graphics graphics,byte mode,short cameraX,short cameraY)
   {
      this.cameraX=cameraX;
      this.cameraY=cameraY;
      // While the player is dead, cooldown counts down and a respawn attempt runs on the first
      // frame it is below zero. From a cooldown of 10, the first attempt comes on the 12th dead
      // frame, and each later attempt 11 frames after the previous one.
      if(!player.isAlive())
      {
         if(this.cooldown<0)
         {
            this.cooldown=(byte)10;
            // When player.loseLife() returns false, no respawn happens and phase becomes -1
            // for the caller to read.
            if(player.loseLife())
            {
               player.spawn((short)(orientation==0?width/2:0),(short)(orientation==0?areaHeight:areaHeight/2),(byte)10,false);
            }
            else
            {
               // The phase that the loss replaces is kept for a bought revive.
               if(this.phase!=-1)
               {
                  this.lostPhase=this.phase;
               }
               this.phase=-1;
            }
         }
         cooldown--;
      }
      resolveHits();
      updateSpawner();
      // Layers are drawn back to front: effects, ranged monsters, other monsters, companion, boss,
      // ordinary projectiles, player, enemy bullets, items, special projectiles, and sparks on
      // top.
      for(int index=0;index<effectCount;++index)
      {
         if(effects[index].isActive())
         {
            effects[index].animate(graphics,cameraX,cameraY);
         }
      }
      // Two passes, so that monsters reporting isRanged() are always drawn beneath the rest.
      for(int index=0;index<monsterCount;++index)
      {
         if(monsters[index].isActive()&&monsters[index].isRanged())
         {
            monsters[index].paint(graphics,cameraX,cameraY);
         }
      }
      for(int index=0;index<monsterCount;++index)
      {
         if(monsters[index].isActive()&&!monsters[index].isRanged())
         {
            monsters[index].paint(graphics,cameraX,cameraY);
         }
      }
      if(companion.isActive())
      {
         companion.render(graphics,cameraX,cameraY);
      }
      if(!boss.isFinished())
      {
         boss.draw(graphics,cameraX,cameraY);
      }
      for(int index=0;index<projectileCount;++index)
      {
         if(projectiles[index].isActive()&&!projectiles[index].isSpecial())
         {
            projectiles[index].updateAndDraw(graphics,cameraX,cameraY);
         }
      }
      player.render(graphics,cameraX,cameraY,mode);
      for(int index=0;index<bulletCount;++index)
      {
         if(bullets[index].isActive())
         {
            bullets[index].draw(graphics,cameraX,cameraY);
         }
      }
      for(byte slot=(byte)0;(int)slot<(int)itemCount;slot=(byte)(slot+(byte)1))
      {
         if(items[slot].isActive())
         {
            items[slot].update(graphics,cameraX,cameraY);
         }
      }
      for(int index=0;index<projectileCount;++index)
      {
         if(projectiles[index].isActive()&&projectiles[index].isSpecial())
         {
            projectiles[index].updateAndDraw(graphics,cameraX,cameraY);
         }
      }
      // Player contact first, then projectile and effect hits, then culling. Because culling runs
      // last, an object that left the screen this frame can still register a hit before it is
      // released.
      checkPlayerCollisions();
      resolveCollisions();
      cullOffscreen();
      // On every frame of a burst, all projectiles, effects and enemy bullets are wiped and each
      // target is marked with a spark. When the burst ends, the falling edge of bursting deals
      // the 200-point blast once.
      if(player.isBursting())
      {
         clearProjectiles();
         targetMonsters();
         bursting=true;
      }
      if(bursting&&!player.isBursting())
      {
         bursting=false;
         attackMonsters();
      }
      // Targets are gathered on every frame the player is showing; the damage is applied once, on
      // the first frame after showing stops.
      if(player.isShowing())
      {
         pending=true;
         player.collectTargets(monsters,monsterCount,boss);
      }
      if(pending&&!player.isShowing())
      {
         pending=false;
         applyHits(player.getTargetIndex(),player.getTargetCount());
      }
      for(byte slot=(byte)0;(int)slot<(int)this.sparkCount;slot=(byte)(slot+(byte)1))
      {
         if(this.sparks[slot].isActive())
         {
            this.sparks[slot].update(graphics,cameraX,cameraY);
         }
      }
      // Incremented after updateSpawner, so the first render sees 0 and the first script entry
      // starts on the eleventh call, when the counter is 10.
      ++this.frameCounter;
   }
   /**
    * While phase is 1, the caller sees 0 until boss.isFinished() is true, so the stage result
    * waits for the boss to report finished. Phases 0 and -1 pass through unchanged.
    */
   public byte getPhase()
   {
      if(this.phase==1)
      {
         if(boss.isFinished())
         {
            return this.phase;
         }
         return(byte)0;
      }
      return this.phase;
   }
   public int getScore()
   {
      return score;
   }
   public short getPlayerX()
   {
      return player.getX();
   }
   public short getPlayerY()
   {
      return player.getY();
   }
   public byte getBarLength()
   {
      return player.getActionTimer();
   }
   public byte getSpeedY()
   {
      return player.getVelY();
   }
   public byte getSpeedX()
   {
      return player.getVelX();
   }
   public short getPower()
   {
      return player.getHealth();
   }
   public short getBombs()
   {
      return(short)player.getCharges();
   }
   public short getLives()
   {
      return player.getLives();
   }
   public void useSpecial()
   {
      player.performAction();
   }
   public void resetPlayer()
   {
      player.release();
   }
   public void useBomb()
   {
      player.useSpecial();
   }
   public void stopPlayer()
   {
      player.stop();
   }
   /**
    * Releases every projectile, effect and enemy bullet, whoever created them. render calls it on
    * every frame of a burst.
    */
   public void clearProjectiles()
   {
      for(byte index=(byte)0;(int)index<(int)this.projectileCount;index=(byte)(index+(byte)1))
      {
         this.projectiles[index].release();
      }
      for(byte index=(byte)0;(int)index<(int)this.effectCount;index=(byte)(index+(byte)1))
      {
         this.effects[index].release();
      }
      for(byte index=(byte)0;(int)index<(int)this.bulletCount;index=(byte)(index+(byte)1))
      {
         this.bullets[index].release();
      }
   }
   /**
    * Runs the player's beam, the enemies' attacks on the player, and all aiming, before anything
    * is drawn. The beam stops at the nearest monster box, boss box or ground in the firing
    * direction. It tells the player where it ends through setLimits, and damages what it hit once
    * per frame.
    */
   private void resolveHits()
   {
      short playerX=this.player.getX();
      short playerY=this.player.getY();
      byte[] box=this.player.getHitbox();
      // The beam is traced only when the player isArmed() and is not isActive(). bestY starts at
      // 0, the top edge, for upward fire, and bestX at width for rightward fire, so with no target
      // the beam runs to the screen edge.
      if(this.player.isArmed()&&!this.player.isActive())
      {
         // nearest target in the firing direction: index >= 0 is a monster, -1 the boss, -2 the map
         int bestX=-1;
         int bestY=-1;
         int bestIndex=-2;
         if(this.orientation==0)
         {
            bestY=0;
         }
         else
         {
            bestX=this.width;
         }
         for(int mIndex=0;mIndex<this.monsterCount;++mIndex)
         {
            if(this.monsters[mIndex].isActive()&&!this.monsters[mIndex].isHazard())
            {
               byte[] monBox=this.monsters[mIndex].getBounds();
               int left=this.monsters[mIndex].getX()+monBox[0];
               int top=this.monsters[mIndex].getY()+monBox[1];
               int right=left+monBox[2];
               int bottom=top+monBox[3];
               // Upward case: the box must span playerX, lie above the player (bottom < playerY),
               // and be lower than the best so far, so the largest bottom wins. Example: player at
               // (100,200), two boxes spanning x=100 with bottoms 150 and 120; the beam stops at
               // 150.
               if(this.orientation==0)
               {
                  if(!(playerX<left||playerX>right)&&bottom>bestY&&bottom<playerY)
                  {
                     bestY=bottom;
                     bestIndex=mIndex;
                  }
               }
               else if(!(playerY<top||playerY>bottom)&&left<bestX&&left>playerX)
               {
                  bestX=left;
                  bestIndex=mIndex;
               }
            }
         }
         if(this.boss.isActive())
         {
            byte[] bossBox=this.boss.getVisibleBoxes();
            // Each 4-byte group of getVisibleBoxes() is {dx, dy, w, h} relative to the boss and is
            // tested as its own target, so the beam can stop at any part of the boss.
            for(int boxIndex=0;boxIndex<bossBox.length/4;++boxIndex)
            {
               int left=this.boss.getX()+bossBox[boxIndex*4];
               int top=this.boss.getY()+bossBox[boxIndex*4+1];
               int right=left+bossBox[boxIndex*4+2];
               int bottom=top+bossBox[boxIndex*4+3];
               if(this.orientation==0)
               {
                  if(!(playerX<left||playerX>right)&&bottom>bestY&&bottom<playerY)
                  {
                     bestY=bottom;
                     bestIndex=-1;
                  }
               }
               else if(!(playerY<top||playerY>bottom)&&left<bestX&&left>playerX)
               {
                  bestX=left;
                  bestIndex=-1;
               }
            }
         }
         if(this.orientation==0)
         {
            // Ground is checked last and beats any target farther away. Continuing the example,
            // findGround returning 170 beats the box at 150, so the beam ends on the map (-2) and
            // nothing is damaged.
            short ground=this.world.findGround(playerX,playerY);
            if(ground>bestY&&ground<playerY)
            {
               bestY=ground;
               bestIndex=-2;
            }
         }
         else
         {
            short ground=this.world.findGround(playerX,playerY);
            if(ground<bestX&&ground>playerX)
            {
               bestX=ground;
               bestIndex=-2;
            }
         }
         // Only the coordinate along the firing axis carries the end point; the other one stays at
         // -1.
         this.player.setLimits((short)bestX,(short)bestY);
         // Beam damage is withheld during a burst, but the limits are still set. The damage is
         // GameConfig.beamDamage indexed by the player's power level, and it repeats on every
         // frame the beam stays on the target.
         if(!this.bursting)
         {
            if(bestIndex>=0)
            {
               this.monsters[bestIndex].damage(GameConfig.beamDamage[this.player.getLevel()]);
               if(!this.monsters[bestIndex].isActive())
               {
                  spawnSpark((byte)1,this.monsters[bestIndex].getX(),this.monsters[bestIndex].getY(),0);
                  // Killing a monster adds its getPoints() to the score and rolls for a drop at its
                  // position.
                  this.score+=this.monsters[bestIndex].getPoints();
                  spawnRandomItem(this.monsters[bestIndex].getX(),this.monsters[bestIndex].getY());
               }
               else
               {
                  // The hit spark goes where the beam ends: (playerX, bestY) when firing upward,
                  // or (bestX, playerY) when firing right.
                  spawnSpark((byte)3,(short)(this.orientation==0?(int)playerX:bestX),(short)(this.orientation==0?bestY:(int)playerY),0);
               }
            }
            else if(bestIndex==-1)
            {
               this.boss.damage(GameConfig.beamDamage[this.player.getLevel()]);
               if(!this.boss.isActive())
               {
                  // Boss death sparks: one at its position and four at the ±20 diagonals, with
                  // frame arguments 0, 3, 6, 9 and 12. The same block is repeated at every place
                  // where the boss can die.
                  spawnSpark((byte)2,boss.getX(),boss.getY(),0);
                  spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()+20),3);
                  spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()-20),6);
                  spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()+20),9);
                  spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()-20),12);
                  this.score+=boss.getKillScore();
                  if(this.boss.getMode()!=4)
                  {
                     this.phase=1;
                  }
                  else
                  {
                     this.companion.requestAdvance();
                  }
               }
               else
               {
                  spawnSpark((byte)3,(short)(this.orientation==0?(int)playerX:bestX),(short)(this.orientation==0?bestY:(int)playerY),0);
               }
            }
         }
      }
      // Every live non-hazard monster aims at the player each frame. Those reporting isFiringBeam()
      // also take 10 from the player when their attack rectangle meets the player's hitbox, unless
      // a burst is running or the player isActive().
      for(int mIndex=0;mIndex<this.monsterCount;++mIndex)
      {
         if(this.monsters[mIndex].isActive()&&!this.monsters[mIndex].isHazard())
         {
            this.monsters[mIndex].target(playerX,playerY);
            if(!this.bursting&&this.monsters[mIndex].isFiringBeam()&&!this.player.isActive())
            {
               // getBeamBox() is absolute {left, top, right, bottom}, hence the argument order. The
               // player's box is byte offsets {dx, dy, w, h} added to the player's position.
               short[] hitRect=this.monsters[mIndex].getBeamBox();
               if(rectOverlap(hitRect[0],hitRect[2],hitRect[1],hitRect[3],playerX+box[0],playerX+box[0]+box[2],playerY+box[1],playerY+box[1]+box[3]))
               {
                  this.player.takeDamage((short)10);
                  if(!this.player.isAlive())
                  {
                     spawnSpark((byte)1,playerX,playerY,0);
                  }
                  else
                  {
                     spawnSpark((byte)3,playerX,playerY,0);
                  }
               }
            }
         }
      }
      if(this.boss.isActive())
      {
         // The boss follows the same rule with getAttackBox(), while isAttacking() is true.
         this.boss.setTarget(playerX,playerY);
         if(!this.bursting&&this.boss.isAttacking()&&!this.player.isActive())
         {
            short[] hitRect=this.boss.getAttackBox();
            if(rectOverlap(hitRect[0],hitRect[2],hitRect[1],hitRect[3],playerX+box[0],playerX+box[0]+box[2],playerY+box[1],playerY+box[1]+box[3]))
            {
               this.player.takeDamage((short)10);
               if(!this.player.isAlive())
               {
                  spawnSpark((byte)1,playerX,playerY,0);
               }
               else
               {
                  spawnSpark((byte)3,playerX,playerY,0);
               }
            }
         }
      }
      // Weapon type 2 aims at the lowest-index live monster, then at the boss point if the boss is
      // active. The boss call comes second and so follows the monster call.
      if(player.getKind()==2)
      {
         for(int mIndex=0;mIndex<this.monsterCount;++mIndex)
         {
            if(monsters[mIndex].isActive()&&!monsters[mIndex].isHazard())
            {
               this.player.aimAt(monsters[mIndex].getX(),monsters[mIndex].getY());
               break;
            }
         }
         if(boss.isActive())
         {
            this.player.aimAt(boss.getCenterX(),boss.getCenterY());
         }
      }
      // each homing effect locks onto the next free monster
      int nextMonster=0;
      for(int effectIndex=0;effectIndex<effectCount;++effectIndex)
      {
         // Only effects whose getKind() is 3 and getFrameCount() is 5 home in. nextMonster resumes
         // after the last monster used: with monsters live in slots 2 and 7, the first such effect
         // takes slot 2 and the second takes slot 7, and a third finds none. When the boss is
         // active, attachSegment is called again with the boss point.
         if(effects[effectIndex].isActive()&&effects[effectIndex].getKind()==3&&effects[effectIndex].getFrameCount()==5)
         {
            for(int n=nextMonster;n<monsterCount;++n)
            {
               if(monsters[n].isActive()&&!monsters[n].isHazard())
               {
                  effects[effectIndex].attachSegment(monsters[n].getX(),monsters[n].getY());
                  nextMonster=n+1;
                  break;
               }
            }
            if(boss.isActive())
            {
               effects[effectIndex].attachSegment(boss.getCenterX(),boss.getCenterY());
            }
         }
      }
      // Special projectiles are moved onto the player every frame, after the beam and aiming work
      // above.
      for(int projectileIndex=0;projectileIndex<projectileCount;++projectileIndex)
      {
         if(projectiles[projectileIndex].isActive()&&projectiles[projectileIndex].isSpecial())
         {
            projectiles[projectileIndex].setPosition(player.getX(),player.getY());
         }
      }
   }
   /**
    * Starts the boss when it is not active and goalReached is true, at an entry point fixed for each
    * stageType from 0 to 3. Stages 0 and 2 enter above the top edge at width/2, and stages 1 and 3
    * enter beyond the right edge. Other stage types, or a boss already active, leave it untouched.
    */
   public void spawnBoss(boolean goalReached)
   {
      if(!this.boss.isActive()&&goalReached)
      {
         switch(this.stageType)
         {
            case 0:
               this.boss.start(this.width,this.areaHeight,this.stageType,this.orientation,this.span,(short)(this.width/2),(short)-24,this.bossImage,this.bulletImage,this.bossActs,this.bossFrames,this.bossCmds,this.bossHitboxes);
               break;
            case 1:
               this.boss.start(this.width,this.areaHeight,this.stageType,this.orientation,this.span,(short)(this.width+110),(short)(this.areaHeight/2+32),this.bossImage,this.bulletImage,this.bossActs,this.bossFrames,this.bossCmds,this.bossHitboxes);
               break;
            case 2:
               this.boss.start(this.width,this.areaHeight,this.stageType,this.orientation,this.span,(short)(this.width/2),(short)-28,this.bossImage,this.bulletImage,this.bossActs,this.bossFrames,this.bossCmds,this.bossHitboxes);
               break;
            case 3:
               this.boss.start(this.width,this.areaHeight,this.stageType,this.orientation,this.span,(short)(this.width+135),(short)89,this.bossImage,this.bulletImage,this.bossActs,this.bossFrames,this.bossCmds,this.bossHitboxes);
               break;
            default:
               break;
         }
      }
   }
   /**
    * Engages the boss only when ready is true and the boss is active; otherwise nothing happens.
    */
   public void engageBoss(boolean ready)
   {
      if(ready&&this.boss.isActive())
      {
         this.boss.engage();
      }
   }
   /**
    * For waves 0 to 3, places fixed formations of typeId 10 around (baseX, baseY). Waves 4 and 5
    * start the boss in that mode at the base point and engage it at once, and other wave numbers do
    * nothing. Each monster goes through spawnMonster, so a full pool drops part of a formation.
    */
   public void spawnWave(byte wave,short baseX,short baseY)
   {
      switch(wave)
      {
         case 0:
            // Wave 0 puts four monsters at the ±20 corners, with the velX/velY arguments set to 0
            // or 5 depending on the corner.
            spawnMonster((byte)10,(byte)0,(short)(baseX-20),(short)(baseY-20),(byte)0,(byte)0,(byte)0,(byte)0,(short)0,(short)0);
            spawnMonster((byte)10,(byte)0,(short)(baseX+20),(short)(baseY-20),(byte)5,(byte)0,(byte)0,(byte)0,(short)0,(short)0);
            spawnMonster((byte)10,(byte)0,(short)(baseX-20),(short)(baseY+20),(byte)0,(byte)5,(byte)0,(byte)0,(short)0,(short)0);
            spawnMonster((byte)10,(byte)0,(short)(baseX+20),(short)(baseY+20),(byte)5,(byte)5,(byte)0,(byte)0,(short)0,(short)0);
            break;
         case 1:
            spawnMonster((byte)10,(byte)1,(short)(baseX-20),baseY,(byte)-1,(byte)0,(byte)0,(byte)0,(short)0,(short)0);
            spawnMonster((byte)10,(byte)1,(short)(baseX-15),(short)(baseY+15),(byte)-1,(byte)1,(byte)0,(byte)0,(short)0,(short)0);
            spawnMonster((byte)10,(byte)1,(short)(baseX-10),(short)(baseY-20),(byte)0,(byte)-1,(byte)0,(byte)0,(short)0,(short)0);
            spawnMonster((byte)10,(byte)1,(short)(baseX-8),(short)(baseY-7),(byte)-1,(byte)-1,(byte)0,(byte)0,(short)0,(short)0);
            spawnMonster((byte)10,(byte)1,baseX,(short)(baseY+20),(byte)0,(byte)1,(byte)0,(byte)0,(short)0,(short)0);
            spawnMonster((byte)10,(byte)1,(short)(baseX+8),(short)(baseY-13),(byte)1,(byte)0,(byte)0,(byte)0,(short)0,(short)0);
            spawnMonster((byte)10,(byte)1,(short)(baseX+15),(short)(baseY+7),(byte)1,(byte)1,(byte)0,(byte)0,(short)0,(short)0);
            break;
         case 2:
            spawnMonster((byte)10,(byte)2,(short)(baseX-20),(short)(baseY-20),(byte)2,(byte)-3,(byte)0,(byte)0,(short)0,(short)0);
            spawnMonster((byte)10,(byte)2,(short)(baseX+20),(short)(baseY-20),(byte)3,(byte)-3,(byte)0,(byte)0,(short)0,(short)0);
            break;
         case 3:
            spawnMonster((byte)10,(byte)3,(short)(baseX-20),(short)(baseY-20),(byte)1,(byte)0,(byte)0,(byte)0,(short)0,(short)0);
            spawnMonster((byte)10,(byte)3,(short)(baseX+20),(short)(baseY-20),(byte)4,(byte)0,(byte)0,(byte)0,(short)0,(short)0);
            // The third wave-3 member starts at width/2, 80 pixels above the top, with spawnWait set to
            // 1. This is the same placement stepSpawnPattern uses for pattern 36.
            spawnMonster((byte)10,(byte)3,(short)(this.width*1/2),(short)-80,(byte)0,(byte)0,(byte)0,(byte)0,(short)1,(short)0);
            break;
         case 4:
            this.boss.start(this.width,this.areaHeight,(byte)4,this.orientation,this.span,baseX,baseY,this.bossImage,this.bulletImage,this.bossActs,this.bossFrames,this.bossCmds,this.bossHitboxes);
            this.boss.engage();
            break;
         case 5:
            this.boss.start(this.width,this.areaHeight,(byte)5,this.orientation,this.span,baseX,baseY,this.bossImage,this.bulletImage,this.bossActs,this.bossFrames,this.bossCmds,this.bossHitboxes);
            this.boss.engage();
            break;
         default:
            break;
      }
   }
   /**
    * Fills the lowest inactive slot and hands it the assets stored under typeId in enemyImages,
    * enemyActs, enemyFrames and enemyCmds, so those arrays need an entry for every typeId used.
    * Nothing happens when all fifteen slots are busy.
    */
   public void spawnMonster(byte typeId,byte subType,short xPos,short yPos,byte velX,byte velY,byte dirX,byte dirY,short spawnWait,short shotLimit)
   {
      for(byte slot=(byte)0;(int)slot<(int)this.monsterCount;slot=(byte)(slot+(byte)1))
      {
         if(!this.monsters[slot].isActive())
         {
            this.monsters[slot].deploy(this.width,this.areaHeight,typeId,subType,this.orientation,this.span,xPos,yPos,this.enemyImages[typeId],this.bulletImage,this.enemyActs[typeId],this.enemyFrames[typeId],this.enemyCmds[typeId],velX,velY,dirX,dirY,spawnWait,shotLimit);
            return;
         }
      }
   }
   /**
    * Prepares a timed-script pattern by filling the shared spawn fields; runSpawnPattern then
    * reads them once per step. randomRange(0,49)/25 is a fair coin: 0..24 give 0 and 25..49 give
    * 1, which picks the left edge (0) or the right edge (width).
    */
   private void setupSpawnPattern(short pattern)
   {
      switch(pattern)
      {
         case 0:
            spawnKind=(byte)0;
            spawnIndex=(byte)(randomRange(0,49)/25);
            spawnX=(short)(spawnIndex==0?0:width);
            spawnY=(short)0;
            spawnParam=(short)1;
            break;
         case 1:
            spawnKind=(byte)0;
            spawnIndex=(byte)2;
            spawnX=(short)59;
            spawnY=(short)0;
            spawnParam=(short)3;
            break;
         case 2:
            spawnKind=(byte)0;
            spawnIndex=(byte)3;
            // Biased three-way choice. The sum of two rolls in 0..50 falls below 50 a little under
            // half the time, which puts the monster on the top edge. Otherwise a second pair of
            // rolls splits the remaining cases roughly evenly between the left and right edges.
            if(randomRange(0,50)+randomRange(0,50)<50)
            {
               spawnX=randomRange(30,width-30);
               spawnY=(short)0;
            }
            else if(randomRange(50,100)+randomRange(50,100)<150)
            {
               spawnX=(short)0;
               spawnY=randomRange(30,areaHeight/2);
            }
            else
            {
               spawnX=width;
               spawnY=randomRange(30,areaHeight/2);
            }
            break;
         case 3:
            spawnKind=(byte)0;
            spawnIndex=(byte)4;
            spawnX=(short)((width-160)/2);
            spawnY=(short)0;
            spawnParam=(short)1;
            break;
         case 4:
            spawnKind=(byte)0;
            spawnIndex=(byte)5;
            spawnY=randomRange(areaHeight/2,areaHeight*3/4);
            velocityX=(byte)randomRange(2,4);
            velocityY=(byte)randomRange(-3,-1);
            dirX=(byte)1;
            dirY=(byte)-1;
            spawnParam=(short)1;
            break;
         case 5:
            spawnKind=(byte)1;
            spawnIndex=(byte)(randomRange(0,49)/25);
            spawnX=(short)(spawnIndex==0?0:width);
            spawnY=(short)0;
            velocityX=(byte)0;
            velocityY=(byte)5;
            dirX=(byte)(spawnIndex==0?1:-1);
            dirY=(byte)0;
            spawnParam=(short)1;
            // The delay field becomes stepCounts[5]*stepDelays[5] = 4*5 = 20. runSpawnPattern
            // lowers it by 5 after each step, so the four monsters get spawnWait values of 20, 15, 10
            // and 5.
            delay=(short)(stepCounts[pattern]*stepDelays[pattern]);
            break;
         case 6:
            spawnKind=(byte)1;
            spawnIndex=(byte)(2+randomRange(0,49)/25);
            spawnX=(short)(spawnIndex==2?0:width);
            spawnY=(short)0;
            velocityX=(byte)(spawnIndex==2?5:-5);
            velocityY=(byte)5;
            break;
         case 7:
            spawnKind=(byte)1;
            spawnIndex=(byte)4;
            spawnX=(short)((width-150)/2);
            spawnY=(short)0;
            velocityX=(byte)0;
            velocityY=(byte)5;
            // spawnParam is one random value in 0..60, shared by all four monsters of this
            // single-step row.
            spawnParam=randomRange(0,60);
            break;
         case 8:
            spawnKind=(byte)1;
            spawnIndex=(byte)5;
            spawnX=(short)0;
            spawnY=(short)(areaHeight*3/4);
            velocityX=(byte)6;
            velocityY=(byte)0;
            dirX=(byte)0;
            dirY=(byte)-1;
            spawnParam=(short)1;
            break;
         case 9:
            spawnKind=(byte)1;
            spawnIndex=(byte)6;
            spawnX=(short)59;
            spawnY=(short)0;
            velocityX=(byte)0;
            velocityY=(byte)5;
            // A coin flip giving 0 or 1. runSpawnPattern gives the mirrored twin spawnParam^1, so
            // the pair always gets opposite values.
            spawnParam=(short)(randomRange(0,49)/25);
            break;
         case 10:
            spawnKind=(byte)2;
            spawnIndex=(byte)0;
            spawnX=(short)(randomRange(0,49)/25==0?0:width);
            spawnY=randomRange(0,areaHeight/8);
            velocityX=(byte)(spawnX==0?2:-2);
            velocityY=(byte)2;
            dirX=(byte)(spawnX==0?1:-1);
            dirY=(byte)0;
            break;
         case 11:
            spawnKind=(byte)2;
            spawnIndex=(byte)1;
            spawnX=(short)(randomRange(0,49)/25==0?0:width);
            spawnY=randomRange(0,areaHeight/8);
            velocityX=(byte)(spawnX==0?2:-2);
            velocityY=(byte)2;
            dirX=(byte)(spawnX==0?1:-1);
            dirY=(byte)0;
            break;
         case 12:
            spawnKind=(byte)2;
            spawnIndex=(byte)2;
            spawnY=randomRange(areaHeight/8,areaHeight/4);
            velocityY=(byte)2;
            dirY=(byte)0;
            break;
         case 23:
            spawnKind=(byte)8;
            // randomRange(0,99)/25 gives 0..3 with equal chance. It picks one of four entry
            // points, at width/5 or width*4/5, either just above the top or just below the bottom,
            // each moving diagonally inward. The inner cases return from the method directly.
            spawnIndex=(byte)(randomRange(0,99)/25);
            switch(this.spawnIndex)
            {
               case 0:
                  this.spawnX=(short)(this.width/5);
                  this.spawnY=(short)-1;
                  this.velocityX=(byte)6;
                  this.velocityY=(byte)8;
                  this.dirX=(byte)0;
                  this.dirY=(byte)-1;
                  return;
               case 1:
                  this.spawnX=(short)(this.width*4/5);
                  this.spawnY=(short)-1;
                  this.velocityX=(byte)-6;
                  this.velocityY=(byte)8;
                  this.dirX=(byte)0;
                  this.dirY=(byte)-1;
                  return;
               case 2:
                  this.spawnX=(short)(this.width/5);
                  this.spawnY=(short)(this.areaHeight+1);
                  this.velocityX=(byte)6;
                  this.velocityY=(byte)-8;
                  this.dirX=(byte)0;
                  this.dirY=(byte)1;
                  return;
               default:
                  this.spawnX=(short)(this.width*4/5);
                  this.spawnY=(short)(this.areaHeight+1);
                  this.velocityX=(byte)-6;
                  this.velocityY=(byte)-8;
                  this.dirX=(byte)0;
                  this.dirY=(byte)1;
                  return;
            }
         default:
            break;
      }
   }
   /**
    * Runs one step of the current timed pattern, spawning one to nine monsters at offsets from
    * spawnX/spawnY. Pattern ids not listed here do nothing.
    */
   private void runSpawnPattern(short pattern)
   {
      switch(pattern)
      {
         case 0:
            spawnMonster(this.spawnKind,this.spawnIndex,this.spawnX,this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            break;
         case 1:
            // The pair is placed at spawnX+40 and at width-spawnX+40. With spawnX 59 and width
            // 240, that is 99 and 221.
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+40),this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.width-this.spawnX+40),this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            break;
         case 2:
            spawnMonster(this.spawnKind,this.spawnIndex,this.spawnX,this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            break;
         case 3:
            spawnMonster(this.spawnKind,this.spawnIndex,this.spawnX,this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+32),(short)(this.spawnY-5),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+64),(short)(this.spawnY+7),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+96),(short)(this.spawnY-3),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+128),(short)(this.spawnY+4),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+160),this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            break;
         case 4:
            spawnMonster(this.spawnKind,this.spawnIndex,(short)0,this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            // Mirrored pair: one monster from x 0 and one from span, with velocityX and dirX
            // negated for the second.
            spawnMonster(this.spawnKind,this.spawnIndex,this.span,this.spawnY,(byte)-this.velocityX,this.velocityY,(byte)-this.dirX,this.dirY,this.delay,this.spawnParam);
            break;
         case 5:
            spawnMonster(this.spawnKind,this.spawnIndex,this.spawnX,this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            this.delay-=stepDelays[pattern];
            break;
         case 6:
            // A nine-monster cluster whose horizontal offsets flip sign depending on whether
            // spawnX is 0, so the shape mirrors with the entry side.
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+(spawnX==0?-10:10)),(short)(this.spawnY+10),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+(spawnX==0?-40:40)),(short)(this.spawnY+20),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+(spawnX==0?-20:20)),(short)(this.spawnY+30),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+(spawnX==0?10:-10)),(short)(this.spawnY-20),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+(spawnX==0?30:-30)),(short)(this.spawnY-10),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+(spawnX==0?40:-40)),(short)(this.spawnY-40),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+(spawnX==0?-10:10)),(short)(this.spawnY-30),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+(spawnX==0?-30:30)),(short)(this.spawnY-10),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+(spawnX==0?-40:40)),(short)(this.spawnY-40),this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            break;
         case 7:
            spawnMonster(this.spawnKind,this.spawnIndex,this.spawnX,this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+50),this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+100),this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+150),this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            break;
         case 8:
            spawnMonster(this.spawnKind,this.spawnIndex,this.spawnX,this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            // A fan of three: the side members get velocityX one lower or one higher, and dirY
            // lowered by 1 or by 2.
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX-20),this.spawnY,(byte)(this.velocityX-1),this.velocityY,this.dirX,(byte)(this.dirY-1),this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.spawnX+20),this.spawnY,(byte)(this.velocityX+1),this.velocityY,this.dirX,(byte)(this.dirY-2),this.delay,this.spawnParam);
            break;
         case 9:
            spawnMonster(this.spawnKind,this.spawnIndex,this.spawnX,this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,(short)(this.width-this.spawnX),this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,(short)(this.spawnParam^1));
            break;
         case 10:
         case 11:
            spawnMonster(this.spawnKind,this.spawnIndex,this.spawnX,this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            break;
         case 12:
            // A pair entering from both edges, with fixed horizontal speeds of ±2 and matching
            // dirX.
            spawnMonster(this.spawnKind,this.spawnIndex,(short)0,this.spawnY,(byte)2,this.velocityY,(byte)1,this.dirY,this.delay,this.spawnParam);
            spawnMonster(this.spawnKind,this.spawnIndex,this.width,this.spawnY,(byte)-2,this.velocityY,(byte)-1,this.dirY,this.delay,this.spawnParam);
            break;
         case 23:
            spawnMonster(this.spawnKind,this.spawnIndex,this.spawnX,this.spawnY,this.velocityX,this.velocityY,this.dirX,this.dirY,this.delay,this.spawnParam);
            break;
         default:
            break;
      }
   }
   /**
    * Fills one slot for a row-triggered pattern. row is the tile index on the cross axis taken
    * from the spawnRows entry, and multiplying it by 16 turns it into pixels. For example, entry
    * {104,8,14,0} in stage 0 gives posX 128 and posY -8. Patterns that do not set a position leave
    * those fields as the slot last held them.
    */
   private void initSpawnParams(short pattern,short row,byte slot)
   {
      switch(pattern)
      {
         case 13:
            this.typeIds[slot]=(byte)3;
            this.subTypes[slot]=(byte)0;
            this.posX[slot]=(short)(row*16);
            this.posY[slot]=(short)-40;
            this.velX[slot]=(byte)0;
            this.velY[slot]=(byte)1;
            break;
         case 14:
            this.typeIds[slot]=(byte)4;
            this.subTypes[slot]=(byte)0;
            this.posX[slot]=(short)(row*16);
            this.posY[slot]=(short)-8;
            this.velX[slot]=(byte)0;
            this.velY[slot]=(byte)1;
            break;
         case 15:
            this.typeIds[slot]=(byte)5;
            this.subTypes[slot]=(byte)0;
            // Enters from just beyond the right edge, moving left at 5. counters restarts at 0
            // because stepSpawnPattern increments it on every step.
            this.posX[slot]=(short)(width+10);
            this.posY[slot]=(short)(row*16+10);
            this.velX[slot]=(byte)-5;
            this.velY[slot]=(byte)0;
            this.counters[slot]=(short)0;
            break;
         case 16:
            this.typeIds[slot]=(byte)5;
            this.subTypes[slot]=(byte)1;
            this.posX[slot]=(short)-10;
            this.posY[slot]=(short)(row*16+10);
            this.velX[slot]=(byte)5;
            this.velY[slot]=(byte)0;
            this.counters[slot]=(short)0;
            break;
         case 17:
            this.typeIds[slot]=(byte)5;
            this.subTypes[slot]=(byte)2;
            this.posX[slot]=(short)(width+10);
            this.posY[slot]=(short)(row*16+10);
            this.velX[slot]=(byte)-1;
            this.velY[slot]=(byte)0;
            break;
         case 18:
            this.typeIds[slot]=(byte)5;
            this.subTypes[slot]=(byte)3;
            this.posX[slot]=(short)(width+10);
            this.posY[slot]=(short)(row*16+10);
            this.velX[slot]=(byte)-1;
            this.velY[slot]=(byte)0;
            break;
         case 19:
            this.typeIds[slot]=(byte)6;
            this.subTypes[slot]=(byte)0;
            this.posX[slot]=(short)(width+5);
            this.posY[slot]=(short)(row*16+5);
            this.velX[slot]=(byte)-5;
            this.velY[slot]=(byte)0;
            // Starts at -1 so that the first of its six steps sees 0 after the increment.
            // counters/3 then gives shotLimit values of 0, 0, 0, 1, 1, 1.
            this.counters[slot]=(short)-1;
            break;
         case 20:
            this.typeIds[slot]=(byte)6;
            this.subTypes[slot]=(byte)1;
            this.posX[slot]=(short)(width+5);
            this.posY[slot]=(short)(row*16+5);
            this.velX[slot]=(byte)-1;
            this.velY[slot]=(byte)0;
            break;
         case 21:
            this.typeIds[slot]=(byte)7;
            this.subTypes[slot]=(byte)0;
            this.posX[slot]=(short)(width+6);
            // Rows 8 and 11 sit 5 pixels into the tile; every other row sits 13 pixels in.
            this.posY[slot]=(short)(row==8||row==11?row*16+5:row*16+13);
            this.velX[slot]=(byte)-1;
            this.velY[slot]=(byte)0;
            break;
         case 22:
            this.typeIds[slot]=(byte)7;
            this.subTypes[slot]=(byte)1;
            this.posX[slot]=(short)(width+6);
            this.posY[slot]=(short)(row==8||row==11?row*16+5:row*16+13);
            this.velX[slot]=(byte)-1;
            this.velY[slot]=(byte)0;
            break;
         case 24:
            this.typeIds[slot]=(byte)9;
            this.subTypes[slot]=(byte)0;
            this.posX[slot]=(short)(row*16+8);
            this.posY[slot]=(short)(areaHeight+25);
            this.velX[slot]=(byte)0;
            this.velY[slot]=(byte)-7;
            // spawnWait scales with areaHeight. With areaHeight 208, pattern 24 gives (208-16)/8 = 24
            // and pattern 25 gives (208+96)/8 = 38.
            this.widths[slot]=(short)((areaHeight-16)/8);
            break;
         case 25:
            this.typeIds[slot]=(byte)9;
            this.subTypes[slot]=(byte)0;
            this.posX[slot]=(short)(row*16+8);
            this.posY[slot]=(short)(areaHeight+25);
            this.velX[slot]=(byte)0;
            this.velY[slot]=(byte)-7;
            this.widths[slot]=(short)((areaHeight+96)/8);
            break;
         case 26:
            this.typeIds[slot]=(byte)9;
            this.subTypes[slot]=(byte)0;
            this.posX[slot]=(short)(row*16+8);
            this.posY[slot]=(short)(areaHeight+25);
            this.velX[slot]=(byte)0;
            this.velY[slot]=(byte)-7;
            this.widths[slot]=(short)((areaHeight+176)/8);
            break;
         case 27:
            this.typeIds[slot]=(byte)9;
            this.subTypes[slot]=(byte)0;
            this.posX[slot]=(short)(row*16+8);
            this.posY[slot]=(short)(areaHeight+25);
            this.velX[slot]=(byte)0;
            this.velY[slot]=(byte)-7;
            this.widths[slot]=(short)((areaHeight+128)/8);
            break;
         case 28:
            this.typeIds[slot]=(byte)9;
            this.subTypes[slot]=(byte)0;
            this.posX[slot]=(short)(row*16+8);
            this.posY[slot]=(short)(areaHeight+25);
            this.velX[slot]=(byte)0;
            this.velY[slot]=(byte)-7;
            this.widths[slot]=(short)((areaHeight+160)/8);
            break;
         case 29:
            this.typeIds[slot]=(byte)9;
            this.subTypes[slot]=(byte)1;
            this.posX[slot]=(short)-22;
            this.posY[slot]=(short)8;
            this.velX[slot]=(byte)8;
            this.velY[slot]=(byte)1;
            this.widths[slot]=(short)20;
            break;
         case 30:
            this.typeIds[slot]=(byte)9;
            this.subTypes[slot]=(byte)1;
            this.posX[slot]=(short)-22;
            this.posY[slot]=(short)24;
            this.velX[slot]=(byte)8;
            this.velY[slot]=(byte)1;
            this.widths[slot]=(short)20;
            break;
         case 31:
            this.typeIds[slot]=(byte)9;
            this.subTypes[slot]=(byte)2;
            this.posX[slot]=(short)(width+22);
            this.posY[slot]=(short)8;
            this.velX[slot]=(byte)-8;
            this.velY[slot]=(byte)1;
            this.widths[slot]=(short)20;
            break;
         case 32:
            this.typeIds[slot]=(byte)9;
            this.subTypes[slot]=(byte)2;
            this.posX[slot]=(short)(width+22);
            this.posY[slot]=(short)8;
            this.velX[slot]=(byte)-8;
            this.velY[slot]=(byte)1;
            this.widths[slot]=(short)22;
            break;
         case 33:
            // Patterns 33 to 36 set only the type here; stepSpawnPattern supplies fixed screen
            // positions and speeds.
            this.typeIds[slot]=(byte)10;
            this.subTypes[slot]=(byte)0;
            break;
         case 34:
            this.typeIds[slot]=(byte)10;
            this.subTypes[slot]=(byte)1;
            break;
         case 35:
            this.typeIds[slot]=(byte)10;
            this.subTypes[slot]=(byte)2;
            break;
         case 36:
            this.typeIds[slot]=(byte)10;
            this.subTypes[slot]=(byte)3;
            break;
         case 37:
            this.typeIds[slot]=(byte)11;
            this.subTypes[slot]=(byte)0;
            // widths starts at 8 and grows by 3 after each step, so the spawnWait values passed in
            // successive steps are 8, 11, 14 and so on.
            this.widths[slot]=(short)8;
            break;
         case 38:
            this.typeIds[slot]=(byte)11;
            this.subTypes[slot]=(byte)1;
            this.widths[slot]=(short)8;
            break;
         case 39:
            this.typeIds[slot]=(byte)11;
            this.subTypes[slot]=(byte)2;
            this.widths[slot]=(short)8;
            break;
         case 40:
         {
            this.typeIds[slot]=(byte)12;
            this.subTypes[slot]=(byte)0;
            // roll runs from 0 to 40. The values 0..9, 10..19 and 20..29 each pick one entry
            // point, and 30..40 picks the fourth. Each branch gets about a quarter of the draws,
            // because 40 comes only from 400.
            int roll=randomRange(0,400)/10;
            if(roll<10)
            {
               this.posX[slot]=(short)-18;
               this.posY[slot]=areaHeight;
               this.velX[slot]=(byte)3;
               this.velY[slot]=(byte)-1;
            }
            else if(roll<20)
            {
               this.posX[slot]=(short)30;
               this.posY[slot]=(short)(areaHeight+74);
               this.velX[slot]=(byte)1;
               this.velY[slot]=(byte)-3;
            }
            else if(roll<30)
            {
               this.posX[slot]=(short)(width-30);
               this.posY[slot]=(short)-103;
               this.velX[slot]=(byte)-1;
               this.velY[slot]=(byte)3;
            }
            else
            {
               this.posX[slot]=(short)(width+18);
               this.posY[slot]=(short)(areaHeight/3);
               this.velX[slot]=(byte)-3;
               this.velY[slot]=(byte)1;
            }
            break;
         }
         case 41:
            this.typeIds[slot]=(byte)13;
            this.subTypes[slot]=(byte)0;
            this.posX[slot]=(short)(row*16);
            this.posY[slot]=(short)-15;
            this.velX[slot]=(byte)0;
            this.velY[slot]=(byte)1;
            break;
         case 42:
            this.typeIds[slot]=(byte)14;
            this.subTypes[slot]=(byte)0;
            this.posX[slot]=(short)-20;
            this.posY[slot]=(short)(row*16);
            this.velX[slot]=(byte)4;
            this.velY[slot]=(byte)0;
            // extraA is written only here, so other patterns see whatever the slot last held,
            // which is 0 after initLevel.
            this.extraA[slot]=(byte)1;
            break;
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
            this.typeIds[slot]=(byte)15;
            // Patterns 43 to 56 map to subTypes 0 to 13. SubTypes below 7 start at y 187 and the
            // rest at y 22, all entering from the right at speed 4.
            this.subTypes[slot]=(byte)(pattern-43);
            this.posX[slot]=(short)(width+8);
            this.posY[slot]=(short)(this.subTypes[slot]<7?187:22);
            this.velX[slot]=(byte)-4;
            this.velY[slot]=(byte)0;
            break;
         default:
            break;
      }
   }
   /**
    * Runs one step of the pattern held in a slot, spawning either from the slot's stored fields or
    * from fixed positions. Cases 13 to 16 fall through into the 17/18 spawn after incrementing the
    * counter.
    */
   private void stepSpawnPattern(short pattern,byte slot)
   {
      switch(pattern)
      {
         case 13:
         case 14:
         case 15:
         case 16:
            this.counters[slot]=(short)(this.counters[slot]+(short)1);
         case 17:
         case 18:
            // shotLimit is counters/3. For pattern 15 (5 steps, counter starting at 0), the counter
            // reaches 1..5, which gives 0, 0, 1, 1, 1.
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.posX[slot],this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],(short)((int)this.counters[slot]/3));
            break;
         case 19:
            this.counters[slot]=(short)(this.counters[slot]+(short)1);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.posX[slot],this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],(short)((int)this.counters[slot]/3));
            break;
         case 20:
            // A nine-member cluster at fixed offsets from the slot position. Every member gets the
            // raw counter rather than counter/3.
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.posX[slot]+(short)0),(short)(this.posY[slot]-(short)0),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.posX[slot]+(short)20),(short)(this.posY[slot]-(short)12),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.posX[slot]+(short)30),(short)(this.posY[slot]-(short)5),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.posX[slot]+(short)35),(short)(this.posY[slot]-(short)16),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.posX[slot]+(short)50),(short)(this.posY[slot]-(short)9),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.posX[slot]+(short)45),(short)(this.posY[slot]+(short)14),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.posX[slot]+(short)38),(short)(this.posY[slot]+(short)3),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.posX[slot]+(short)32),(short)(this.posY[slot]+(short)8),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.posX[slot]+(short)15),(short)(this.posY[slot]+(short)5),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         case 21:
         case 22:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.posX[slot],this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.posX[slot],this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            // A column: the leader keeps its subType, and three followers with subType+3 trail
            // below it at 48-pixel spacing.
            spawnMonster(this.typeIds[slot],(byte)(this.subTypes[slot]+(byte)3),this.posX[slot],(short)(this.posY[slot]+48),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],(byte)(this.subTypes[slot]+(byte)3),this.posX[slot],(short)(this.posY[slot]+96),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],(byte)(this.subTypes[slot]+(byte)3),this.posX[slot],(short)(this.posY[slot]+144),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         case 29:
         case 30:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.posX[slot],this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            // A row from the left edge: the followers at -48 and -96 stay behind the leader as it
            // moves right.
            spawnMonster(this.typeIds[slot],(byte)(this.subTypes[slot]+(byte)3),(short)(this.posX[slot]-48),this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],(byte)(this.subTypes[slot]+(byte)3),(short)(this.posX[slot]-96),this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         case 31:
         case 32:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.posX[slot],this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            // The mirror of patterns 29/30 from the right edge, with followers at +48 and +96.
            spawnMonster(this.typeIds[slot],(byte)(this.subTypes[slot]+(byte)3),(short)(this.posX[slot]+48),this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],(byte)(this.subTypes[slot]+(byte)3),(short)(this.posX[slot]+96),this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         case 33:
            // Four monsters from the corners, each with a velocity pointing toward the middle.
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)0,(short)0,(byte)4,(byte)5,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.width,(short)0,(byte)-4,(byte)5,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)0,this.areaHeight,(byte)4,(byte)-5,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.width,this.areaHeight,(byte)-4,(byte)-5,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         case 34:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.width*1/4),(short)-22,(byte)-1,(byte)7,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.width*2/5),(short)-10,(byte)-2,(byte)5,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.width*3/5),(short)-20,(byte)-2,(byte)5,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.width*4/5),(short)-15,(byte)-3,(byte)4,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.width*1/3),(short)-35,(byte)-2,(byte)5,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.width*1/2),(short)-40,(byte)-2,(byte)5,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.width*2/3),(short)-33,(byte)-3,(byte)4,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         case 35:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)0,(short)-10,(byte)4,(byte)2,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.width,(short)-10,(byte)-4,(byte)2,this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         case 36:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)0,(short)30,(byte)4,(byte)2,this.extraA[slot],this.extraB[slot],(short)0,this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.width,(short)30,(byte)-4,(byte)2,this.extraA[slot],this.extraB[slot],(short)0,this.counters[slot]);
            // The third monster waits above the top at width/2 with spawnWait set to 1, matching wave 3
            // of spawnWave.
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.width*1/2),(short)-80,(byte)0,(byte)0,this.extraA[slot],this.extraB[slot],(short)1,this.counters[slot]);
            break;
         case 37:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)40,(short)0,(byte)0,(byte)5,(byte)1,this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.width-40),(short)0,(byte)0,(byte)5,(byte)-1,this.extraB[slot],this.widths[slot],this.counters[slot]);
            // Incremented after both spawns, so the two monsters of one step share the same value.
            this.widths[slot]=(short)(this.widths[slot]+(short)3);
            break;
         case 38:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.width-40),(short)0,(byte)0,(byte)5,(byte)-1,this.extraB[slot],this.widths[slot],this.counters[slot]);
            this.widths[slot]=(short)(this.widths[slot]+(short)3);
            break;
         case 39:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)40,(short)0,(byte)0,(byte)5,(byte)1,this.extraB[slot],this.widths[slot],this.counters[slot]);
            this.widths[slot]=(short)(this.widths[slot]+(short)3);
            break;
         case 40:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.posX[slot],this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         case 41:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.posX[slot],this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         case 42:
            // Three monsters in a column, 20 pixels apart. The outer two get a random sideways
            // offset of randomRange(-74,74)/25*10. Integer division truncates toward zero, giving
            // -20, -10, 0, 10 or 20, and 0 is the most likely (49 of 149 values, against 25 for
            // each of the others).
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.posX[slot]+randomRange(-74,74)/25*10),(short)(this.posY[slot]-(short)20),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.posX[slot],this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            spawnMonster(this.typeIds[slot],this.subTypes[slot],(short)(this.posX[slot]+randomRange(-74,74)/25*10),(short)(this.posY[slot]+(short)20),this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
            spawnMonster(this.typeIds[slot],this.subTypes[slot],this.posX[slot],this.posY[slot],this.velX[slot],this.velY[slot],this.extraA[slot],this.extraB[slot],this.widths[slot],this.counters[slot]);
            break;
         default:
            break;
      }
   }
   /**
    * Rebuilds the spawn script and map-trigger table for stageType and allocates fresh zeroed slot
    * arrays, so each call restarts every pattern and clears all done flags. Stage types without a
    * case get empty tables, and nothing spawns from them.
    */
   public void initLevel()
   {
      this.spawning=false;
      this.scriptIndex=(byte)0;
      switch(this.stageType)
      {
         case 0:
            // Stage 0 script: 28 entries, one started every 80 frames while the camera is still
            // scrolling.
            this.spawnScript=new byte[]{0,0,1,10,10,5,6,3,10,6,6,5,4,11,2,7,2,6,12,6,8,11,9,12,8,3,4,9};
            break;
         case 1:
            // Stage 1 repeats pattern 23 twenty-five times.
            this.spawnScript=new byte[]{23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23};
            break;
         default:
            this.spawnScript=new byte[0];
            break;
      }
      this.slotRow=new byte[5];
      this.slotDelay=new byte[5];
      this.slotStep=new byte[5];
      this.slotUsed=new boolean[]{false,false,false,false,false};
      this.typeIds=new byte[5];
      this.subTypes=new byte[5];
      this.posX=new short[5];
      this.posY=new short[5];
      this.velX=new byte[5];
      this.velY=new byte[5];
      this.extraA=new byte[5];
      this.extraB=new byte[5];
      this.widths=new short[5];
      this.counters=new short[5];
      // rows: {tile row, tile column, pattern, done flag}
      switch(this.stageType)
      {
         case 0:
            // In stages 0 and 2, the first field is matched against cameraY and the second is
            // passed to initSpawnParams as the position. Stages 1 and 3 swap the two roles.
            this.spawnRows=new short[][]{{104,8,14,0},{95,8,14,0},{94,9,14,0},{95,2,14,0},{91,1,14,0},
                                         {85,1,14,0},{84,2,14,0},{67,3,14,0},{67,5,14,0},{67,7,14,0},{39,4,14,0},
                                         {39,6,14,0},{34,4,14,0},{35,5,14,0},{26,2,14,0},{27,2,14,0},{15,8,14,0},
                                         {15,10,14,0},{16,9,14,0},{57,2,13,0},{38,5,13,0}};
            break;
         case 1:
            this.spawnRows=new short[][]{{3,11,15,0},{7,14,15,0},{4,20,15,0},{9,26,15,0},{9,53,15,0},
                                         {5,71,15,0},{3,111,15,0},{8,113,15,0},{7,22,16,0},{4,36,16,0},
                                         {9,70,16,0},{6,112,16,0},{4,37,19,0},{9,37,19,0},{5,87,19,0},{3,39,18,0},
                                         {3,41,18,0},{4,42,18,0},{5,43,18,0},{3,59,18,0},{5,62,18,0},{6,96,18,0},
                                         {7,99,18,0},{8,47,17,0},{10,47,17,0},{5,67,17,0},{8,67,17,0},
                                         {6,117,17,0},{5,116,17,0},{8,116,17,0},{6,30,20,0},{10,50,20,0},
                                         {5,84,20,0},{6,107,20,0},{7,22,21,0},{6,63,21,0},{9,99,21,0},
                                         {11,37,21,0},{8,84,21,0},{8,86,21,0},{8,88,21,0},{4,37,22,0},{7,74,22,0},
                                         {6,103,22,0},{11,30,22,0},{11,61,22,0},{11,63,22,0},{11,104,22,0},
                                         {11,111,22,0}};
            break;
         case 2:
            // A -1 in the second field marks patterns that ignore the position argument.
            this.spawnRows=new short[][]{{108,7,24,0},{80,6,25,0},{54,4,26,0},{49,8,27,0},{9,9,28,0},
                                         {34,-1,29,0},{101,-1,30,0},{32,-1,31,0},{30,-1,31,0},{98,-1,32,0},
                                         {103,-1,33,0},{60,-1,33,0},{16,-1,33,0},{97,-1,34,0},{49,-1,34,0},
                                         {14,-1,34,0},{86,-1,35,0},{34,-1,35,0},{10,-1,35,0},{74,-1,36,0},
                                         {26,-1,36,0},{4,-1,36,0},{113,-1,37,0},{80,-1,37,0},{30,-1,37,0},
                                         {2,-1,37,0},{108,-1,38,0},{54,-1,38,0},{8,-1,38,0},{70,-1,39,0},
                                         {37,-1,39,0},{18,-1,39,0},{89,-1,40,0},{66,-1,40,0},{42,-1,40,0},
                                         {22,-1,40,0},{71,2,41,0},{71,8,41,0},{72,4,41,0},{72,6,41,0},{21,2,41,0},
                                         {23,4,41,0},{22,7,41,0}};
            break;
         case 3:
            // Here the first field is -1 for patterns 43 to 56, which ignore it; the column alone
            // decides when they start.
            this.spawnRows=new short[][]{{4,35,42,0},{9,50,42,0},{8,59,42,0},{5,82,42,0},{6,97,42,0},
                                         {-1,116,56,0},{-1,119,43,0},{-1,121,44,0},{-1,123,45,0},{-1,125,46,0},
                                         {-1,127,47,0},{-1,129,48,0},{-1,135,52,0},{-1,137,53,0},{-1,139,54,0},
                                         {-1,141,55,0},{-1,143,56,0},{-1,147,45,0},{-1,149,46,0},{-1,151,47,0},
                                         {-1,153,48,0},{-1,147,53,0},{-1,149,52,0},{-1,151,51,0},{-1,153,50,0},
                                         {-1,155,49,0},{-1,157,48,0},{-1,159,47,0},{-1,161,46,0},{-1,163,45,0},
                                         {-1,165,44,0},{-1,167,43,0},{-1,157,50,0},{-1,159,51,0},{-1,161,52,0},
                                         {-1,163,53,0},{-1,165,54,0},{-1,167,55,0},{-1,169,56,0},{-1,171,43,0},
                                         {-1,173,44,0},{-1,175,45,0},{-1,177,46,0},{-1,179,47,0},{-1,181,48,0},
                                         {-1,183,49,0},{-1,171,55,0},{-1,173,54,0},{-1,175,53,0},{-1,177,52,0},
                                         {-1,179,51,0},{-1,181,50,0}};
            break;
         default:
            this.spawnRows=new short[0][];
            break;
      }
   }
   /**
    * Advances both spawn systems by one frame: the timed script driven by frameCounter, and the
    * map triggers driven by the camera. It then steps every busy slot.
    */
   private void updateSpawner()
   {
      int interval=80;
      byte index;
      // A script entry starts at frameCounter 10, 90, 170 and so on, as long as entries remain and
      // the camera has not reached the end of the map. The end test is cameraY above 0 for a
      // vertical stage, or the right edge short of StageMap.mapWidth otherwise. A new entry
      // overwrites the spawn fields even if the previous one is still stepping.
      if(this.frameCounter%interval==interval/8&&this.scriptIndex<this.spawnScript.length&&(this.orientation==0?this.cameraY>0:this.cameraX+this.width<StageMap.mapWidth))
      {
         this.spawning=true;
         this.stepCount=(byte)0;
         // stepTimer starts at the pattern's delay, so the first step fires on the next frame.
         this.stepTimer=this.stepDelays[this.spawnScript[this.scriptIndex]];
         setupSpawnPattern((short)this.spawnScript[this.scriptIndex]);
      }
      if(this.spawning)
      {
         if(this.stepTimer>this.stepDelays[this.spawnScript[this.scriptIndex]])
         {
            runSpawnPattern((short)this.spawnScript[this.scriptIndex]);
            ++this.stepCount;
            // After the last step the entry is done and scriptIndex moves on. spawning stays false
            // until the next 80-frame trigger.
            if(this.stepCount>=this.stepCounts[this.spawnScript[this.scriptIndex]])
            {
               this.spawning=false;
               this.scriptIndex=(byte)(this.scriptIndex+(byte)1);
            }
            this.stepTimer=(byte)0;
         }
         ++this.stepTimer;
      }
      // scrolling onto a listed tile starts its pattern in a free slot
      switch(this.stageType)
      {
         case 0:
         case 2:
         case 4:
            for(index=(byte)0;(int)index<(int)this.spawnRows.length;index=(byte)(index+(byte)1))
            {
               // Fires only on the exact frame when cameraY equals 16*(row+1) and the entry is not
               // done; for example, row 104 triggers at cameraY 1680. If all five slots are busy
               // on that frame, the entry does not start.
               if((this.cameraY-16)/16==this.spawnRows[index][0]&&this.cameraY%16==0&&this.spawnRows[index][3]==0)
               {
                  for(byte slot=(byte)0;(int)slot<(int)5;slot=(byte)(slot+(byte)1))
                  {
                     if(!this.slotUsed[slot])
                     {
                        this.slotUsed[slot]=true;
                        this.slotStep[slot]=(byte)0;
                        // Seeding the delay with the pattern's own step delay makes the first step
                        // run on the next frame.
                        this.slotDelay[slot]=this.stepDelays[this.spawnRows[index][2]];
                        initSpawnParams(this.spawnRows[index][2],this.spawnRows[index][1],slot);
                        this.slotRow[slot]=index;
                        break;
                     }
                  }
               }
            }
            break;
         case 1:
         case 3:
            for(index=(byte)0;(int)index<(int)this.spawnRows.length;index=(byte)(index+(byte)1))
            {
               // Horizontal stages fire when the right edge of the view, cameraX+width, lands
               // exactly on the start of the listed column. With width 240, column 20 fires at
               // cameraX 80.
               if((this.cameraX+width)/16==this.spawnRows[index][1]&&(this.cameraX+width)%16==0&&this.spawnRows[index][3]==0)
               {
                  for(byte slot=(byte)0;(int)slot<(int)5;slot=(byte)(slot+(byte)1))
                  {
                     if(!this.slotUsed[slot])
                     {
                        this.slotUsed[slot]=true;
                        this.slotStep[slot]=(byte)0;
                        this.slotDelay[slot]=this.stepDelays[this.spawnRows[index][2]];
                        initSpawnParams(this.spawnRows[index][2],this.spawnRows[index][0],slot);
                        this.slotRow[slot]=index;
                        break;
                     }
                  }
               }
            }
            break;
         default:
            break;
      }
      // Each busy slot steps when its counter exceeds the pattern's delay. After the last step,
      // the slot is freed and the row's done flag is set, so that row cannot start again.
      for(index=(byte)0;(int)index<(int)5;index=(byte)(index+(byte)1))
      {
         if(this.slotUsed[index])
         {
            if(this.slotDelay[index]>this.stepDelays[this.spawnRows[this.slotRow[index]][2]])
            {
               stepSpawnPattern(this.spawnRows[this.slotRow[index]][2],index);
               this.slotStep[index]=(byte)(this.slotStep[index]+(byte)1);
               if(this.slotStep[index]>=this.stepCounts[this.spawnRows[this.slotRow[index]][2]])
               {
                  this.slotUsed[index]=false;
                  this.spawnRows[this.slotRow[index]][3]=1;
               }
               this.slotDelay[index]=(byte)0;
            }
            this.slotDelay[index]=(byte)(this.slotDelay[index]+(byte)1);
         }
      }
   }
   /**
    * Starts the first idle spark with the given kind, position and frame argument. The request is
    * lost if all sparks are playing.
    */
   private void spawnSpark(byte kind,short x,short y,int frame)
   {
      for(byte slot=(byte)0;(int)slot<(int)this.sparkCount;slot=(byte)(slot+(byte)1))
      {
         if(!this.sparks[slot].isActive())
         {
            this.sparks[slot].start(this.width,this.areaHeight,kind,this.orientation,this.span,x,y,frame,this.blastImages);
            return;
         }
      }
   }
   /**
    * Rolls for a drop. For stageType below 4, roll is 0..1000 and only values under 200 drop,
    * about one kill in five; for other stage types roll is 0..400 and about half drop. Within a
    * drop, under 50 gives type 0 or 1, 50..149 type 2, 150..169 type 3, 170..189 type 4 and
    * 190..199 type 5. A full item pool loses the drop.
    */
   private void spawnRandomItem(short pointX,short pointY)
   {
      short roll;
      if(this.stageType<4)
      {
         roll=(short)(randomRange(0,10000)/10);
      }
      else
      {
         roll=(short)(randomRange(0,10000)/25);
      }
      if(roll<200)
      {
         for(byte slot=(byte)0;(int)slot<(int)this.itemCount;slot=(byte)(slot+(byte)1))
         {
            if(!this.items[slot].isActive())
            {
               if(roll<50)
               {
                  // randomRange(0,9)/5 maps 0..4 to type 0 and 5..9 to type 1.
                  this.items[slot].setup(this.width,this.areaHeight,(byte)(randomRange(0,9)/5),this.orientation,this.span,pointX,pointY,this.itemImage);
               }
               else if(roll<150)
               {
                  this.items[slot].setup(this.width,this.areaHeight,(byte)2,this.orientation,this.span,pointX,pointY,this.itemImage);
               }
               else if(roll<170)
               {
                  this.items[slot].setup(this.width,this.areaHeight,(byte)3,this.orientation,this.span,pointX,pointY,this.itemImage);
               }
               else if(roll<190)
               {
                  this.items[slot].setup(this.width,this.areaHeight,(byte)4,this.orientation,this.span,pointX,pointY,this.itemImage);
               }
               else
               {
                  this.items[slot].setup(this.width,this.areaHeight,(byte)5,this.orientation,this.span,pointX,pointY,this.itemImage);
               }
               return;
            }
         }
      }
   }
   /**
    * Handles contact between the player and everything that can hurt it, then the collection of
    * items. The hurting part runs only when the player is alive, not isActive() and not bursting;
    * item collection needs only a live player.
    */
   private void checkPlayerCollisions()
   {
      if(this.player.isAlive()&&!this.player.isActive()&&!this.player.isBursting())
      {
         byte[] box=this.player.getHitbox();
         int left=this.player.getX()+box[0];
         int top=this.player.getY()+box[1];
         int right=left+box[2];
         int bottom=top+box[3];
         // Touching the map costs the player 1000.
         if(this.world.collidesWith(left,right,top,bottom))
         {
            this.player.takeDamage((short)1000);
            if(!this.player.isAlive())
            {
               spawnSpark((byte)1,this.player.getX(),this.player.getY(),0);
            }
         }
         // Only the first monster hit by an attack or touched by the body is handled each frame.
         // Every hit path ends with break, which also skips the contact checks for the remaining
         // monsters.
         for(byte slot=(byte)0;(int)slot<(int)this.monsterCount;slot=(byte)(slot+(byte)1))
         {
            if(this.monsters[slot].isActive()&&!this.monsters[slot].isHazard())
            {
               byte[] monBox=this.monsters[slot].getBounds();
               int monLeft=this.monsters[slot].getX()+monBox[0];
               int monTop=this.monsters[slot].getY()+monBox[1];
               int monRight=monLeft+monBox[2];
               int monBottom=monTop+monBox[3];
               // While isSwinging() is true, the player's getSwordBox() box is an attack area that
               // damages the monster by getSwordDamage().
               if(this.player.isSwinging())
               {
                  byte[] attackBox=this.player.getSwordBox();
                  int attackLeft=this.player.getX()+attackBox[0];
                  int attackTop=this.player.getY()+attackBox[1];
                  if(rectOverlap(attackLeft,attackLeft+attackBox[2],attackTop,attackTop+attackBox[3],monLeft,monRight,monTop,monBottom))
                  {
                     this.monsters[slot].damage(this.player.getSwordDamage());
                     if(!this.monsters[slot].isActive())
                     {
                        spawnSpark((byte)1,this.monsters[slot].getX(),this.monsters[slot].getY(),0);
                        this.score+=this.monsters[slot].getPoints();
                        spawnRandomItem(this.monsters[slot].getX(),this.monsters[slot].getY());
                        break;
                     }
                     // hitCenterX/Y were set by the rectOverlap call just above, so the spark
                     // lands in the middle of the overlap.
                     spawnSpark((byte)3,(short)this.hitCenterX,(short)this.hitCenterY,0);
                     break;
                  }
               }
               // Body contact hurts both sides: the player loses the monster's getContactDamage() and the
               // monster loses the player's getContactDamage().
               if(this.monsters[slot].isActive()&&this.monsters[slot].canCollide()&&!this.monsters[slot].isHazard()&&rectOverlap(left,right,top,bottom,monLeft,monRight,monTop,monBottom))
               {
                  this.player.takeDamage(this.monsters[slot].getContactDamage());
                  this.monsters[slot].damage(this.player.getContactDamage());
                  if(!this.player.isAlive())
                  {
                     spawnSpark((byte)1,this.player.getX(),this.player.getY(),0);
                  }
                  else
                  {
                     spawnSpark((byte)3,(short)this.hitCenterX,(short)this.hitCenterY,0);
                  }
                  if(!this.monsters[slot].isActive())
                  {
                     spawnSpark((byte)1,this.monsters[slot].getX(),this.monsters[slot].getY(),0);
                     this.score+=this.monsters[slot].getPoints();
                     spawnRandomItem(this.monsters[slot].getX(),this.monsters[slot].getY());
                     break;
                  }
                  spawnSpark((byte)3,(short)this.hitCenterX,(short)this.hitCenterY,0);
                  break;
               }
            }
         }
         if(this.boss.isActive())
         {
            // Only the first box of getActiveBoxes() is used here, whereas the beam and the
            // projectiles test every visible box.
            byte[] bossBox=this.boss.getActiveBoxes();
            int bossLeft=this.boss.getX()+bossBox[0];
            int bossTop=this.boss.getY()+bossBox[1];
            int bossRight=bossLeft+bossBox[2];
            int bossBottom=bossTop+bossBox[3];
            if(this.player.isSwinging())
            {
               byte[] attackBox=this.player.getSwordBox();
               int attackLeft=this.player.getX()+attackBox[0];
               int attackTop=this.player.getY()+attackBox[1];
               if(rectOverlap(attackLeft,attackLeft+attackBox[2],attackTop,attackTop+attackBox[3],bossLeft,bossRight,bossTop,bossBottom))
               {
                  this.boss.damage(this.player.getSwordDamage());
                  if(!this.boss.isActive())
                  {
                     spawnSpark((byte)2,this.boss.getX(),this.boss.getY(),0);
                     spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()+20),3);
                     spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()-20),6);
                     spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()+20),9);
                     spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()-20),12);
                     this.score+=boss.getKillScore();
                     if(this.boss.getMode()!=4)
                     {
                        this.phase=1;
                     }
                     else
                     {
                        this.companion.requestAdvance();
                     }
                  }
                  else
                  {
                     spawnSpark((byte)3,(short)this.hitCenterX,(short)this.hitCenterY,0);
                  }
               }
            }
            // An attack hit and a body contact can both land on the boss in the same frame, unless
            // the attack has already killed it.
            if(this.boss.isActive()&&rectOverlap(left,right,top,bottom,bossLeft,bossRight,bossTop,bossBottom))
            {
               this.player.takeDamage(this.boss.getContactDamage());
               this.boss.damage(this.player.getContactDamage());
               if(!this.player.isAlive())
               {
                  spawnSpark((byte)1,this.player.getX(),this.player.getY(),0);
               }
               else
               {
                  spawnSpark((byte)3,(short)this.hitCenterX,(short)this.hitCenterY,0);
               }
               if(!this.boss.isActive())
               {
                  spawnSpark((byte)2,this.boss.getX(),this.boss.getY(),0);
                  spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()+20),3);
                  spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()-20),6);
                  spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()+20),9);
                  spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()-20),12);
                  this.score+=boss.getKillScore();
                  if(this.boss.getMode()!=4)
                  {
                     this.phase=1;
                  }
                  else
                  {
                     this.companion.requestAdvance();
                  }
               }
               else
               {
                  spawnSpark((byte)3,(short)this.hitCenterX,(short)this.hitCenterY,0);
               }
            }
         }
         // Enemy bullets hit the player for getDamage() and are released on contact.
         for(byte slot=(byte)0;(int)slot<(int)this.bulletCount;slot=(byte)(slot+(byte)1))
         {
            if(this.bullets[slot].isActive())
            {
               short[] rect=this.bullets[slot].getBounds();
               if(rectOverlap(rect[0],rect[0]+rect[2],rect[1],rect[1]+rect[3],left,right,top,bottom))
               {
                  this.player.takeDamage(this.bullets[slot].getDamage());
                  this.bullets[slot].release();
                  if(!this.player.isAlive())
                  {
                     spawnSpark((byte)1,this.player.getX(),this.player.getY(),0);
                  }
                  else
                  {
                     spawnSpark((byte)3,(short)this.hitCenterX,(short)this.hitCenterY,0);
                  }
               }
            }
         }
      }
      if(this.player.isAlive())
      {
         byte[] box=this.player.getHitbox();
         int left=this.player.getX()+box[0];
         int top=this.player.getY()+box[1];
         int right=left+box[2];
         int bottom=top+box[3];
         for(byte slot=(byte)0;(int)slot<(int)this.itemCount;slot=(byte)(slot+(byte)1))
         {
            if(this.items[slot].isActive())
            {
               short[] rect=this.items[slot].getBounds();
               // Item bounds are {left, right, top, bottom} and are passed in that order.
               if(rectOverlap(left,right,top,bottom,rect[0],rect[1],rect[2],rect[3]))
               {
                  // The item type chosen in spawnRandomItem decides which player call runs.
                  // The item is removed after any contact, including types with no case.
                  switch(this.items[slot].getType())
                  {
                     case 0:
                     case 1:
                        this.player.levelUp();
                        break;
                     case 2:
                        this.player.performAction();
                        break;
                     case 3:
                        this.player.addCharge();
                        break;
                     case 4:
                        this.player.heal(100);
                        break;
                     case 5:
                        this.player.addLife();
                        break;
                     default:
                        break;
                  }
                  this.items[slot].deactivate();
               }
            }
         }
      }
   }
   /**
    * Handles hits from projectiles and effects against the map, monsters, the boss and enemy
    * bullets. Skipped entirely during a burst, when render also empties these pools on every
    * frame.
    */
   private void resolveCollisions()
   {
      if(this.bursting)
      {
         return;
      }
      for(byte index=(byte)0;(int)index<(int)this.projectileCount;index=(byte)(index+(byte)1))
      {
         if(this.projectiles[index].isActive())
         {
            short[] rect=this.projectiles[index].getBounds();
            if(this.world.collidesWith(rect[0],rect[0]+rect[2],rect[1],rect[1]+rect[3]))
            {
               this.projectiles[index].release();
            }
         }
         // Each projectile damages at most one monster per frame, because the first overlap ends
         // the loop. Projectiles whose isPiercing() is true pass through and stay active; the others
         // are released on the hit.
         if(this.projectiles[index].isActive())
         {
            short[] rect=this.projectiles[index].getBounds();
            for(byte slot=(byte)0;(int)slot<(int)this.monsterCount;slot=(byte)(slot+(byte)1))
            {
               if(this.monsters[slot].isActive()&&!this.monsters[slot].isHazard())
               {
                  byte[] box=this.monsters[slot].getBounds();
                  int left=this.monsters[slot].getX()+box[0];
                  int top=this.monsters[slot].getY()+box[1];
                  int right=left+box[2];
                  int bottom=top+box[3];
                  if(rectOverlap(rect[0],rect[0]+rect[2],rect[1],rect[1]+rect[3],left,right,top,bottom))
                  {
                     this.monsters[slot].damage(this.projectiles[index].getDamage());
                     if(!this.projectiles[index].isPiercing())
                     {
                        this.projectiles[index].release();
                     }
                     if(!this.monsters[slot].isActive())
                     {
                        spawnSpark((byte)1,this.monsters[slot].getX(),this.monsters[slot].getY(),0);
                        this.score+=this.monsters[slot].getPoints();
                        spawnRandomItem(this.monsters[slot].getX(),this.monsters[slot].getY());
                        break;
                     }
                     spawnSpark((byte)3,(short)this.hitCenterX,(short)this.hitCenterY,0);
                     break;
                  }
               }
            }
         }
         // Checked only if the projectile survived the monster pass, so a non-flying projectile
         // cannot hit both a monster and the boss in one frame.
         if(this.projectiles[index].isActive())
         {
            short[] rect=this.projectiles[index].getBounds();
            if(this.boss.isActive())
            {
               byte[] bossBox=this.boss.getVisibleBoxes();
               for(int slot=0;slot<bossBox.length/4;++slot)
               {
                  int left=this.boss.getX()+bossBox[slot*4];
                  int top=this.boss.getY()+bossBox[slot*4+1];
                  int right=left+bossBox[slot*4+2];
                  int bottom=top+bossBox[slot*4+3];
                  if(rectOverlap(rect[0],rect[0]+rect[2],rect[1],rect[1]+rect[3],left,right,top,bottom))
                  {
                     this.boss.damage(this.projectiles[index].getDamage());
                     if(!this.projectiles[index].isPiercing())
                     {
                        this.projectiles[index].release();
                     }
                     if(!this.boss.isActive())
                     {
                        spawnSpark((byte)2,this.boss.getX(),this.boss.getY(),0);
                        spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()+20),3);
                        spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()-20),6);
                        spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()+20),9);
                        spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()-20),12);
                        this.score+=boss.getKillScore();
                        if(this.boss.getMode()!=4)
                        {
                           this.phase=1;
                           break;
                        }
                        this.companion.requestAdvance();
                        break;
                     }
                     spawnSpark((byte)3,(short)this.hitCenterX,(short)this.hitCenterY,0);
                     break;
                  }
               }
            }
         }
      }
      for(byte index=(byte)0;(int)index<(int)this.bulletCount;index=(byte)(index+(byte)1))
      {
         if(this.bullets[index].isActive())
         {
            short[] rect=this.bullets[index].getBounds();
            if(this.world.collidesWith(rect[0],rect[0]+rect[2],rect[1],rect[1]+rect[3]))
            {
               this.bullets[index].release();
            }
         }
      }
      // Piercing projectiles cancel any enemy bullet they overlap, without being used up themselves.
      for(byte index=(byte)0;(int)index<(int)this.projectileCount;index=(byte)(index+(byte)1))
      {
         if(this.projectiles[index].isActive()&&this.projectiles[index].isPiercing())
         {
            short[] rect=this.projectiles[index].getBounds();
            for(byte slot=(byte)0;(int)slot<(int)this.bulletCount;slot=(byte)(slot+(byte)1))
            {
               if(this.bullets[slot].isActive())
               {
                  short[] bulletRect=this.bullets[slot].getBounds();
                  if(rectOverlap(rect[0],rect[0]+rect[2],rect[1],rect[1]+rect[3],bulletRect[0],bulletRect[0]+bulletRect[2],bulletRect[1],bulletRect[1]+bulletRect[3]))
                  {
                     this.bullets[slot].release();
                  }
               }
            }
         }
      }
      for(byte index=(byte)0;(int)index<(int)this.effectCount;index=(byte)(index+(byte)1))
      {
         if(this.effects[index].isActive())
         {
            byte segmentCount=this.effects[index].getSegmentCount();
            short[][] segs=this.effects[index].getSegments();
            for(byte slot=(byte)0;(int)slot<(int)segmentCount;slot=(byte)(slot+(byte)1))
            {
               // Each segment {x1, y1, x2, y2} is tested as the bounding box of its end points, so
               // a diagonal segment covers its whole rectangle.
               if(this.world.collidesWith(Math.min(segs[slot][0],segs[slot][2]),Math.max(segs[slot][0],segs[slot][2]),Math.min(segs[slot][1],segs[slot][3]),Math.max(segs[slot][1],segs[slot][3])))
               {
                  this.effects[index].release();
                  break;
               }
            }
         }
         if(this.effects[index].isActive())
         {
            byte segmentCount=this.effects[index].getSegmentCount();
            short[][] segs=this.effects[index].getSegments();
            monsterLoop:
            for(byte slot=(byte)0;(int)slot<(int)this.monsterCount;slot=(byte)(slot+(byte)1))
            {
               if(this.monsters[slot].isActive()&&!this.monsters[slot].isHazard())
               {
                  byte[] box=this.monsters[slot].getBounds();
                  int left=this.monsters[slot].getX()+box[0];
                  int top=this.monsters[slot].getY()+box[1];
                  int right=left+box[2];
                  int bottom=top+box[3];
                  for(byte sub=(byte)0;(int)sub<(int)segmentCount;sub=(byte)(sub+(byte)1))
                  {
                     if(rectsIntersect(Math.min(segs[sub][0],segs[sub][2]),Math.max(segs[sub][0],segs[sub][2]),Math.min(segs[sub][1],segs[sub][3]),Math.max(segs[sub][1],segs[sub][3]),left,right,top,bottom))
                     {
                        // The damage is the effect's getDamage(). The effect is released on its
                        // first monster hit, and the labelled break leaves both loops.
                        this.monsters[slot].damage(this.effects[index].getDamage());
                        this.effects[index].release();
                        if(!this.monsters[slot].isActive())
                        {
                           spawnSpark((byte)1,this.monsters[slot].getX(),this.monsters[slot].getY(),0);
                           this.score+=this.monsters[slot].getPoints();
                           spawnRandomItem(this.monsters[slot].getX(),this.monsters[slot].getY());
                           break monsterLoop;
                        }
                        spawnSpark((byte)3,(short)this.hitCenterX,(short)this.hitCenterY,0);
                        break monsterLoop;
                     }
                  }
               }
            }
         }
         if(this.effects[index].isActive())
         {
            byte segmentCount=this.effects[index].getSegmentCount();
            short[][] segs=this.effects[index].getSegments();
            if(this.boss.isActive())
            {
               byte[] bossBox=this.boss.getVisibleBoxes();
               bossBoxLoop:
               for(int slot=0;slot<bossBox.length/4;++slot)
               {
                  int left=this.boss.getX()+bossBox[slot*4];
                  int top=this.boss.getY()+bossBox[slot*4+1];
                  int right=left+bossBox[slot*4+2];
                  int bottom=top+bossBox[slot*4+3];
                  for(byte sub=(byte)0;(int)sub<(int)segmentCount;sub=(byte)(sub+(byte)1))
                  {
                     if(rectsIntersect(Math.min(segs[sub][0],segs[sub][2]),Math.max(segs[sub][0],segs[sub][2]),Math.min(segs[sub][1],segs[sub][3]),Math.max(segs[sub][1],segs[sub][3]),left,right,top,bottom))
                     {
                        this.boss.damage(this.effects[index].getDamage());
                        this.effects[index].release();
                        if(!this.boss.isActive())
                        {
                           spawnSpark((byte)2,this.boss.getX(),this.boss.getY(),0);
                           spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()+20),3);
                           spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()-20),6);
                           spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()+20),9);
                           spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()-20),12);
                           this.score+=boss.getKillScore();
                           if(this.boss.getMode()!=4)
                           {
                              this.phase=1;
                           }
                           else
                           {
                              this.companion.requestAdvance();
                           }
                        }
                        else
                        {
                           spawnSpark((byte)3,(short)this.hitCenterX,(short)this.hitCenterY,0);
                        }
                        break bossBoxLoop;
                     }
                  }
               }
            }
         }
      }
   }
   /**
    * Releases pooled objects that are outside the playfield plus a margin: 30 pixels beyond the
    * left, right and bottom edges, but no margin above the top. With width 240, a projectile is
    * released once its right edge is below -30 or its left edge is beyond 270.
    */
   private void cullOffscreen()
   {
      int minX=-30;
      int maxX=width+30;
      int minY=0;
      int maxY=areaHeight+30;
      for(byte index=(byte)0;(int)index<(int)this.projectileCount;index=(byte)(index+(byte)1))
      {
         if(this.projectiles[index].isActive())
         {
            short[] rect=this.projectiles[index].getBounds();
            if(rect[0]+rect[2]<minX||rect[1]+rect[3]<minY||rect[0]>maxX||rect[1]>maxY)
            {
               this.projectiles[index].release();
            }
         }
      }      
      for(byte index=(byte)0;(int)index<(int)this.effectCount;index=(byte)(index+(byte)1))
      {
         if(this.effects[index].isActive())
         {
            short[][] segs=this.effects[index].getSegments();
            // Only the first segment of an effect decides whether it is culled.
            if(Math.max(segs[0][0],segs[0][2])<minX||Math.min(segs[0][0],segs[0][2])>maxX||Math.max(segs[0][1],segs[0][3])<minY||Math.min(segs[0][1],segs[0][3])>maxY)
            {
               this.effects[index].release();
            }
         }
      }      
      for(byte index=(byte)0;(int)index<(int)this.bulletCount;index=(byte)(index+(byte)1))
      {
         if(this.bullets[index].isActive())
         {
            short[] rect=this.bullets[index].getBounds();
            if(rect[0]+rect[2]<minX||rect[1]+rect[3]<minY||rect[0]>maxX||rect[1]>maxY)
            {
               this.bullets[index].release();
            }
         }
      }      
      for(byte index=(byte)0;(int)index<(int)this.itemCount;index=(byte)(index+(byte)1))
      {
         if(this.items[index].isActive())
         {
            short[] rect=this.items[index].getBounds();
            // Item bounds are {left, right, top, bottom}, so the test compares the right edge
            // with minX and the top edge with maxY.
            if(rect[1]<minX||rect[3]<minY||rect[0]>maxX||rect[2]>maxY)
            {
               this.items[index].deactivate();
            }
         }
      }
   }
   /**
    * Called on every burst frame. It adds a hit spark at a random point inside each live
    * non-hazard monster and inside the boss's first visible box.
    */
   private void targetMonsters()
   {
      for(byte index=(byte)0;(int)index<(int)this.monsterCount;index=(byte)(index+(byte)1))
      {
         if(this.monsters[index].isActive()&&!this.monsters[index].isHazard())
         {
            byte[] box=this.monsters[index].getBounds();
            int left=this.monsters[index].getX()+box[0];
            int top=this.monsters[index].getY()+box[1];
            int right=left+box[2];
            int bottom=top+box[3];
            spawnSpark((byte)3,randomRange(left,right),randomRange(top,bottom),0);
         }
      }
      if(this.boss.isActive())
      {
         byte[] bossBox=this.boss.getVisibleBoxes();
         int left=this.boss.getX()+bossBox[0];
         int top=this.boss.getY()+bossBox[1];
         int right=left+bossBox[2];
         int bottom=top+bossBox[3];
         spawnSpark((byte)3,randomRange(left,right),randomRange(top,bottom),0);
      }
   }
   /**
    * Runs once when the burst ends: 200 damage to every live non-hazard monster and to the boss,
    * with the same kill handling as the other hit paths.
    */
   private void attackMonsters()
   {
      for(byte index=(byte)0;(int)index<(int)this.monsterCount;index=(byte)(index+(byte)1))
      {
         if(this.monsters[index].isActive()&&!this.monsters[index].isHazard())
         {
            this.monsters[index].damage((short)200);
            if(!this.monsters[index].isActive())
            {
               spawnSpark((byte)1,this.monsters[index].getX(),this.monsters[index].getY(),0);
               this.score+=this.monsters[index].getPoints();
               spawnRandomItem(this.monsters[index].getX(),this.monsters[index].getY());
            }
            else
            {
               spawnSpark((byte)0,this.monsters[index].getX(),this.monsters[index].getY(),0);
            }
         }
      }
      if(this.boss.isActive())
      {
         this.boss.damage((short)200);
         if(!this.boss.isActive())
         {
            spawnSpark((byte)2,this.boss.getX(),this.boss.getY(),0);
            spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()+20),3);
            spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()-20),6);
            spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()+20),9);
            spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()-20),12);
            this.score+=boss.getKillScore();
            if(this.boss.getMode()!=4)
            {
               this.phase=1;
            }
            else
            {
               this.companion.requestAdvance();
            }
         }
         else
         {
            spawnSpark((byte)0,this.boss.getCenterX(),this.boss.getCenterY(),0);
         }
      }
   }
   /**
    * Deals 50 to each target collected while the player was showing. A monster is checked for
    * being active again because it may have died since it was collected, and an index listed twice
    * is hit twice.
    */
   private void applyHits(byte[] hits,byte count)
   {
      for(byte slot=(byte)0;(int)slot<(int)count;slot=(byte)(slot+(byte)1))
      {
         // -1 marks the boss, other values are monster indices
         if(hits[slot]==-1)
         {
            if(this.boss.isActive())
            {
               this.boss.damage((short)50);
               if(!this.boss.isActive())
               {
                  spawnSpark((byte)2,this.boss.getX(),this.boss.getY(),0);
                  spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()+20),3);
                  spawnSpark((byte)2,(short)(this.boss.getX()-20),(short)(this.boss.getY()-20),6);
                  spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()+20),9);
                  spawnSpark((byte)2,(short)(this.boss.getX()+20),(short)(this.boss.getY()-20),12);
                  this.score+=boss.getKillScore();
                  if(this.boss.getMode()!=4)
                  {
                     this.phase=1;
                  }
                  else
                  {
                     this.companion.requestAdvance();
                  }
               }
               else
               {
                  spawnSpark((byte)0,this.boss.getCenterX(),this.boss.getCenterY(),0);
               }
            }
         }
         else if(this.monsters[hits[slot]].isActive()&&!this.monsters[hits[slot]].isHazard())
         {
            this.monsters[hits[slot]].damage((short)50);
            if(!this.monsters[hits[slot]].isActive())
            {
               spawnSpark((byte)1,this.monsters[hits[slot]].getX(),this.monsters[hits[slot]].getY(),0);
               this.score+=this.monsters[hits[slot]].getPoints();
               spawnRandomItem(this.monsters[hits[slot]].getX(),this.monsters[hits[slot]].getY());
            }
            else
            {
               spawnSpark((byte)0,this.monsters[hits[slot]].getX(),this.monsters[hits[slot]].getY(),0);
            }
         }
      }
   }
   /**
    * Inclusive on all four edges, so a point on the border counts as inside.
    */
   private boolean containsPoint(int px,int py,int left,int right,int top,int bottom)
   {
      if(px>=left&&px<=right&&py>=top&&py<=bottom)
      {
         return true;
      }
      return false;
   }
   // on overlap also stores the centre of the overlapping area in hitCenterX/hitCenterY
   private boolean rectOverlap(int aLeft,int aRight,int aTop,int aBottom,int bLeft,int bRight,int bTop,int bBottom)
   {
      // Edges are inclusive, so boxes that only touch still count as overlapping. The x centre
      // depends on which edge of box a lies inside box b: with a = 10..20 and b = 15..30 it is
      // (20+15)/2 = 17, and with a = 18..40 and b = 15..30 it is (18+30)/2 = 24. The y centre is
      // worked out the same way.
      if(aLeft<=bRight&&aRight>=bLeft&&aTop<=bBottom&&aBottom>=bTop)
      {
         if(aLeft<=bRight&&aLeft>=bLeft)
         {
            if(aRight<=bRight&&aRight>=bLeft)
            {
               hitCenterX=(aLeft+aRight)/2;
            }
            else
            {
               hitCenterX=(aLeft+bRight)/2;
            }
         }
         else
         {
            hitCenterX=(aRight+bLeft)/2;
         }
         if(aTop<=bBottom&&aTop>=bTop)
         {
            if(aBottom<=bBottom&&aBottom>=bTop)
            {
               hitCenterY=(aTop+aBottom)/2;
            }
            else
            {
               hitCenterY=(aTop+bBottom)/2;
            }
         }
         else
         {
            hitCenterY=(aBottom+bTop)/2;
         }
         return true;
      }
      return false;
   }
   /**
    * Same test and the same hitCenter side effect as rectOverlap; used for effect segments.
    */
   private boolean rectsIntersect(int aLeft,int aRight,int aTop,int aBottom,int bLeft,int bRight,int bTop,int bBottom)
   {
      return rectOverlap(aLeft,aRight,aTop,aBottom,bLeft,bRight,bTop,bBottom);
   }
   /**
    * Returns a value from min to max inclusive, taken from the magnitude of nextInt() modulo the
    * size of the range; randomRange(0,49) has 50 possible results.
    */
   private short randomRange(int min, int max) {
        return (short) (Math.abs(random.nextInt()) % (max - min + 1) + min);
    }
   /**
    * Places the player at the same respawn point render uses, with the same false flag, without
    * touching cooldown or phase.
    */
   public void resetPlayerPosition()
   {
      player.spawn((short)(orientation==0?width/2:0),(short)(orientation==0?areaHeight:areaHeight/2),(byte)10,false);
   }
}
