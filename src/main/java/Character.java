/*
 * Drives one key-controlled character that is reused across lives. The constructor takes shared
 * pools of Enemy2 shots and LineEffect bullets; load binds a kind (0 to 4), a side (0 or 1) and
 * the image and frame tables; spawn resets per-life state; render then runs once per frame. On
 * side 0 forward is up and the camera offset applies to x; on side 1 forward is right and it
 * applies to y. Each render reads key bits, moves and clamps, draws beam, body, guns and overlay,
 * fires into the pools and steps any burst or targeting display. Stats and sprite rows come from
 * GameData tables indexed by kind or by kind * 2 + side.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Character {
   /**
    * Animation states index the columns of a GameData.animTable row. Only IDLE is used by name.
    * updateInput passes 1 for leftward movement on side 0 or upward movement on side 1, 2 for the
    * opposite direction, and 4 for the held swing. load reads column 3 as the overlay effect
    * animation.
    */
   public static final byte IDLE = 0;
   public static final byte RUN = 1;
   public static final byte JUMP = 2;
   public static final byte ATTACK = 3;
   public static final byte HURT = 4;
   private static final byte MAX_COUNT = 10;
   /**
    * Screen size in pixels. drawClipped resets the clip to this rectangle after each draw, and it
    * bounds movement on the axis that limit does not cover.
    */
   private short width;
   private short height;
   /**
    * Camera offset stored by render. drawClipped subtracts cameraX only on side 0 and cameraY only
    * on side 1.
    */
   private short cameraX;
   private short cameraY;
   /**
    * Key bitmask from the latest render call, decoded by updateInput.
    */
   private byte keys;
   /**
    * Shared shot pool. spawnShot takes the first inactive entry among the first shotPoolSize
    * slots.
    */
   public byte shotPoolSize;
   public Enemy2[] shots;
   /**
    * Shared bullet pool. spawnBullet takes the first inactive entry among the first effectPoolSize
    * slots.
    */
   public byte effectPoolSize;
   public LineEffect[] effects;
   /**
    * Selects GameData.stats columns and the behaviour branches. The code handles kinds 0 to 4, and
    * kind 4 is drawn from raw ARGB frames instead of the sprite sheet.
    */
   private byte kind;
   /**
    * Either 0 or 1. With kind it forms the row index kind * 2 + side into the per-side tables, and
    * it picks which axis is forward.
    */
   private byte side;
   /**
    * Movement bound along x on side 0 and along y on side 1, used in place of width or height
    * respectively. It is also passed to every spawned shot and bullet.
    */
   private short limit;
   /**
    * Counts down in loseLife and is capped at 9 by addLife. load keeps it when
    * keepLives is true.
    */
   private short lives;
   /**
    * Per-frame step sizes from stats rows 1 and 2, cast to byte when copied into velX and velY.
    */
   private short horizontalSpeed;
   private short verticalSpeed;
   private short contactDamage;
   /**
    * One ARGB pixel array per side, read only by kind 4 in drawFrame.
    */
   private int[][] rgbFrames;
   private Image sheet;
   private Image sheetAlt;
   /**
    * Each row is one animation made of 4-byte frame records: a frameParts index, a duration in
    * ticks, then x and y steps added to the position on every tick the frame is drawn.
    */
   private byte[][] frameTable;
   /**
    * For each frame, a list of [partRects index, x offset, y offset] triples drawn relative to the
    * position.
    */
   private short[][][] frameParts;
   /**
    * Source rectangles [x, y, width, height] on the sheet.
    */
   private short[][] partRects;
   private short health;
   private short posX;
   private short posY;
   private byte velX;
   private byte velY;
   /**
    * Cleared when health falls below 0 or by release. While false, render skips movement, drawing
    * and firing outside the entry slide.
    */
   private boolean alive;
   /**
    * True from spawn through the entry slide and for six frames after it.
    */
   private boolean entering;
   /**
    * A timed flag. spawn and the kind 3 action set it; it is cleared when the entry window ends,
    * or once tickCount passes 36 outside entry.
    */
   private boolean active;
   /**
    * Positive values are the remaining slide frames. After the slide it keeps counting down to -6,
    * where entering ends.
    */
   private byte entryTime;
   /**
    * Ranges from 0 to 3 and is raised by levelUp. It picks shot types, beam rectangles, target
    * count and sword damage.
    */
   private byte level;
   /**
    * Modulus for automatic shots in tickSpawn. levelUp lowers it by 2 per level.
    */
   private byte shotDelay;
   private byte animState;
   private byte animIndex;
   /**
    * Number of 4-byte records in the current animation row.
    */
   private byte frameCount;
   private byte frameIndex;
   private byte frameTick;
   /**
    * Muzzle offset from stats rows 7 and 8. Shots, the beam and the overlay effect are placed
    * relative to it.
    */
   private byte offsetX;
   private byte offsetY;
   /**
    * Second animation, taken from animTable column 3. It is drawn over the body, and resetEffect
    * restarts it whenever it completes.
    */
   private byte effectAnim;
   private byte effectFrames;
   private byte effectFrame;
   private byte effectTick;
   /**
    * Gun parts. partDX and partDY locate each part relative to the position, partState picks its
    * row in partSheet, and partOffsetX and partOffsetY scale the per-frame jitter.
    */
   private byte partCount;
   private byte[] partDX;
   private byte[] partDY;
   private byte[] partState;
   private byte[] partOffsetX;
   private byte[] partOffsetY;
   private short[][] partSheet;
   /**
    * Velocity of the kind 2 aimed shot. spawn points it straight ahead and aimAt redirects it.
    */
   private byte shotVelX;
   private byte shotVelY;
   /**
    * Passed to spawnBullet as bulletAnim + level * 5, so it rises by 5 per level.
    */
   private byte bulletAnim;
   private int bulletColor;
   /**
    * Set by startFiring and cleared only by a spawn without keepStats. It gates gun drawing and
    * tickFire.
    */
   private boolean firing;
   /**
    * Ticks between bullet volleys in tickFire. levelUp lowers it by 2 per level.
    */
   private byte fireInterval;
   /**
    * Holds [x offset, y offset, width, height] relative to the position, and is used for edge
    * clamping in render.
    */
   private byte[] hitbox;
   /**
    * Shared rows from GameData.swordBoxes, four per side, read by getSwordBox.
    */
   private byte[][] swordBoxes;
   /**
    * True only for kind 3, which can hold key 16 to stop and swing.
    */
   private boolean isLarge;
   /**
    * Set when animation state 4 starts and cleared when its last frame ends.
    */
   private boolean swinging;
   /**
    * When true and no burst is running, drawBeam draws a continuous beam from the muzzle.
    */
   private boolean armed;
   /**
    * Beam end for this frame: beamEndY on side 0, beamEndX on side 1. drawBeam resets it to the
    * screen edge after drawing, so setLimits must be called each frame to shorten the beam.
    */
   private short beamEndX;
   private short beamEndY;
   /**
    * Current beam tip. It moves toward the end by 45 pixels a frame and snaps to it.
    */
   private short beamTipX;
   private short beamTipY;
   /**
    * Rows of [source x, source y, width, height, anchor x, anchor y] for this kind and side.
    */
   private short[][] spriteRects;
   private short tileOffset;
   /**
    * Special-attack charges, capped at 3 by addCharge and spent by useSpecial.
    */
   private byte charges;
   private boolean bursting;
   /**
    * Burst state built by initBurst and consumed by drawBurst. effectStep counts steps since the
    * burst began and segmentCount is the number of burst elements. burstPos, burstTarget,
    * burstKind and burstVel hold per-element data whose layout depends on kind.
    */
   private int effectStep;
   private int segmentCount;
   private short[][] burstRects;
   private short[] burstPos;
   private short[] burstTarget;
   private byte[] burstKind;
   private short[] burstVel;
   /**
    * Intercepts of the kind 1 diagonal lattice. initBurst sets them and drawBurst reuses them when
    * drawing the lines.
    */
   private int originX;
   private int originY;
   /**
    * Rises by 2 a frame up to 57. performAction acts only when it is exactly 57.
    */
   private byte actionTimer;
   /**
    * Kind 2 targeting display. performAction sets showing and drawTargeting counts its frames in
    * showTick.
    */
   private boolean showing;
   private int showTick;
   /**
    * Targets filled by collectTargets. Eight slots cover the largest count, (3 + 1) * 2 at level
    * 3.
    */
   private byte targetCount;
   private byte[] targetIndex = new byte[8];
   private short[] targetX = new short[8];
   private short[] targetY = new short[8];
   /**
    * Frames since spawn, also reset by the kind 3 action. It is the modulo base for shot and fire
    * timing and the parity for beam frames.
    */
   private int tickCount;
   private EnemySpawner world;
   /**
    * Cleared by stop. While false, render only draws the current frame.
    */
   private boolean running;
   /**
    * Shared by every nextCycle call, so the jitter in drawParts and the end choice in initBurst
    * step through one sequence.
    */
   private int cycleCounter = 0;
   private Random random = new Random();

   /**
    * Only stores the pools and world. render does nothing until spawn sets alive or entering, and
    * spawn needs load first.
    */
   public Character(Enemy2[] shots, byte shotPoolSize, LineEffect[] effects, byte effectPoolSize, EnemySpawner world) {
      this.shots = shots;
      this.shotPoolSize = shotPoolSize;
      this.effects = effects;
      this.effectPoolSize = effectPoolSize;
      this.world = world;
      this.alive = false;
      this.entering = false;
      this.active = false;
      this.running = true;
   }

   public void load(short width, short height, byte kind, byte side, short limit, int[][] rgbFrames, Image sheet, Image sheetAlt, byte[][] frameTable, short[][][] frameParts, short[][] partRects, boolean keepLives) {
      // Keeping the lives lets them carry over across a reload of the same slot.
      if(!keepLives) {
         // lives comes from stats row 0 for this kind.
         this.lives = GameData.stats[0][kind];
      }

      this.width = width;
      this.height = height;
      this.kind = kind;
      this.side = side;
      this.limit = limit;
      // Stats rows 1 to 6 and 9 are indexed by kind alone, while rows 7 and 8 are indexed by kind
      // * 2 + side.
      this.horizontalSpeed = GameData.stats[1][kind];
      this.verticalSpeed = GameData.stats[2][kind];
      this.contactDamage = GameData.stats[3][kind];
      this.rgbFrames = rgbFrames;
      this.sheet = sheet;
      this.sheetAlt = sheetAlt;
      this.frameTable = frameTable;
      this.frameParts = frameParts;
      this.partRects = partRects;
      this.animState = IDLE;
      // Sets the state directly rather than through setAnim, so the state 4 guard and the swinging
      // flag are bypassed.
      this.animIndex = GameData.animTable[kind * 2 + side][this.animState];
      // Each frame record is four bytes, so a 12-byte row gives frameCount 3.
      this.frameCount = (byte)(frameTable[this.animIndex].length / 4);
      this.frameIndex = 0;
      this.frameTick = 0;
      this.offsetX = (byte)GameData.stats[7][kind * 2 + side];
      this.offsetY = (byte)GameData.stats[8][kind * 2 + side];
      // Column 3 of the animTable row is the overlay animation drawn by drawEffect.
      this.effectAnim = GameData.animTable[kind * 2 + side][3];
      this.effectFrames = (byte)(frameTable[this.effectAnim].length / 4);
      this.effectFrame = 0;
      this.effectTick = 0;
      // initParts reads kind and side, so it has to follow their assignment above.
      this.initParts();
      // A fresh array on each load. Offsets -5 and -5 with size 10 span pos - 5 to pos + 5 on both
      // axes.
      this.hitbox = new byte[4];
      this.hitbox[0] = -5;
      this.hitbox[1] = -5;
      this.hitbox[2] = 10;
      this.hitbox[3] = 10;
      this.swordBoxes = GameData.swordBoxes;
   }

   public void spawn(short x, short y, byte entryTime, boolean keepStats) {
      // Without keepStats, health, level, shot delay, firing and charges go back to the table
      // values. With it they carry over.
      if(!keepStats) {
         this.health = GameData.stats[4][this.kind];
         this.level = 0;
         this.shotDelay = (byte)GameData.stats[5][this.kind];
         this.firing = false;
         this.charges = (byte)GameData.stats[9][this.kind];
      }

      this.posX = x;
      this.posY = y;
      this.velX = 0;
      this.velY = 0;
      this.alive = true;
      this.entering = true;
      this.active = true;
      this.entryTime = entryTime;
      // fireInterval is reloaded on every spawn, while shotDelay is reloaded only without
      // keepStats.
      this.fireInterval = (byte)GameData.stats[6][this.kind];
      // Default shot heading is straight ahead at speed 10: (0, -10) on side 0 and (10, 0) on side
      // 1.
      this.shotVelX = (byte)(this.side * 10);
      this.shotVelY = (byte)(-(this.side ^ 1) * 10);
      this.isLarge = this.kind == 3;
      this.swinging = false;
      // The beam starts retracted at the spawn point and grows from there in drawBeam.
      this.beamTipX = x;
      this.beamTipY = y;
      // Only the limit on the active axis is reset. The other one keeps its old value until
      // drawBeam sets it at the end of a frame.
      if(this.side == 0) {
         this.beamEndY = 0;
      } else {
         this.beamEndX = this.width;
      }

      this.spriteRects = (short[][])GameData.spriteRects[2 * this.kind + this.side];
      // Kinds 0 and 1 always have the beam. Kind 2 has it only above level 1, so after a fresh
      // spawn (level 0) it waits for levelUp to reach level 2. Kinds 3 and 4 never have it.
      if(this.kind != 0 && this.kind != 1 && (this.kind != 2 || this.level <= 1)) {
         this.armed = false;
      } else {
         this.armed = true;
      }

      // Clears per-life counters so shot timing, the action gauge and the targeting display start
      // over.
      this.tileOffset = 0;
      this.bursting = false;
      this.actionTimer = 0;
      this.showing = false;
      this.tickCount = 0;
      this.running = true;
   }

   /**
    * Drops the sheet, tables and part and burst arrays. load must run again before the next spawn,
    * because render dereferences hitbox and the frame tables.
    */
   public void release() {
      this.alive = false;
      this.sheet = null;
      this.frameTable = null;
      this.frameParts = null;
      this.partRects = null;
      this.hitbox = null;
      this.swordBoxes = null;
      this.clearParts();
      this.clearBurst();
   }

   /**
    * Called once per frame. There are three paths: stopped (draw only), the entry slide (scripted
    * movement, no input) and normal play. Normal play runs input, movement, clamping, drawing and
    * firing in a fixed order.
    */
   public void render(Graphics g, short cameraX, short cameraY, byte keys) {
      // When stopped, drawFrame still advances the animation and applies its steps, but camera and
      // keys are not updated.
      if(!this.running) {
         this.drawFrame(g);
      } else {
         this.cameraX = cameraX;
         this.cameraY = cameraY;
         this.keys = keys;
         if(this.entering && this.entryTime > 0) {
            // slide in from the edge before taking control
            this.setAnim(IDLE, false);
            // Each slide frame moves by the remaining entryTime, so the slide slows down.
            // entryTime 10 covers 10 + 9 + ... + 1 = 55 pixels, rightward on side 1 and upward on
            // side 0.
            this.posX += this.side == 0?(byte)0:this.entryTime;
            this.posY += this.side == 0?-this.entryTime:0;
            this.drawFrame(g);
            this.drawParts(g);
            --this.entryTime;
         } else {
            // After the slide, entering stays true while entryTime runs from 0 down to -6. The
            // normal path below still runs during those frames.
            if(this.entering) {
               --this.entryTime;
               if(this.entryTime < -5) {
                  this.entering = false;
                  this.active = false;
               }
            }

            if(this.alive) {
               // A kind 0 burst takes over the frame. The body is not drawn, and input, movement,
               // timers and tickCount all pause until drawBurst clears bursting.
               if(this.kind == 0 && this.bursting) {
                  this.drawBurst(g);
                  return;
               }

               this.updateInput();
               // Velocity is applied before clamping, so the clamp sees the new position.
               this.posX += this.velX;
               this.posY += this.velY;
               // Hitbox edges are kept within x 0 to limit (side 0) or width (side 1), and y 0 to
               // height (side 0) or limit (side 1). The tests form an else-if chain, so one call
               // corrects at most one edge, checked in the order left, right, top, bottom.
               // Velocity is adjusted by the overshoot so it equals the actual move: posX 6 with
               // velX -4 reaches 2, the overshoot is 3, so posX becomes 5 and velX -1.
               if(this.posX + this.hitbox[0] < 0) {
                  this.velX += 0 - (this.posX + this.hitbox[0]);
                  this.posX = (short)(0 - this.hitbox[0]);
               } else if(this.posX + this.hitbox[0] + this.hitbox[2] > (this.side == 0?this.limit:this.width)) {
                  this.velX -= this.posX + this.hitbox[0] + this.hitbox[2] - (this.side == 0?this.limit:this.width);
                  this.posX = (short)((this.side == 0?this.limit:this.width) - (this.hitbox[0] + this.hitbox[2]));
               } else if(this.posY + this.hitbox[1] < 0) {
                  this.velY += 0 - (this.posY + this.hitbox[1]);
                  this.posY = (short)(0 - this.hitbox[1]);
               } else if(this.posY + this.hitbox[1] + this.hitbox[3] > (this.side == 0?this.height:this.limit)) {
                  this.velY -= this.posY + this.hitbox[1] + this.hitbox[3] - (this.side == 0?this.height:this.limit);
                  this.posY = (short)((this.side == 0?this.height:this.limit) - (this.hitbox[1] + this.hitbox[3]));
               }

               // Drawing order puts the beam behind the body, with guns and overlay above it.
               // drawFrame and drawEffect also add their frame steps to the position after the
               // clamp.
               this.drawBeam(g);
               this.drawFrame(g);
               this.drawParts(g);
               this.drawEffect(g);
               // Both ticks test tickCount before it is incremented below, so tickCount 0 right
               // after spawn already counts as a firing and spawning tick.
               this.tickFire();
               this.tickSpawn();
               this.drawBurst(g);
               // From 0 the gauge goes 2, 4, ... 56, then 58 is clamped to 57, so it fills 29
               // frames after performAction empties it.
               this.actionTimer = (byte)(this.actionTimer + 2);
               if(this.actionTimer > 57) {
                  this.actionTimer = 57;
               }

               // Target markers are drawn after the burst, on top of it.
               this.drawTargeting(g);
               // After the kind 3 action resets tickCount, active stays set while tickCount runs
               // from 0 to 36 and is cleared at 37. During entry, the entry window governs it
               // instead.
               if(this.tickCount > 36 && !this.entering && this.active) {
                  this.active = false;
               }

               ++this.tickCount;
            }
         }
      }
   }

   /**
    * Points the kind 2 shot velocity from the first gun part toward (aimX, aimY) with a length
    * near 10. Axis-aligned cases skip the square root and avoid dividing by zero; an aim point
    * equal to the gun gives (0, -10). Otherwise each component is scaled by 10 / distance with
    * integer division: from (0, 0) to (30, 40) the distance is 50 and the velocity (6, 8). partDX
    * must exist, so the loaded kind needs gun parts.
    */
   public void aimAt(short aimX, short aimY) {
      int gunX = this.posX + this.partDX[0];
      int gunY = this.posY + this.partDY[0];
      if(gunX == aimX) {
         this.shotVelX = 0;
         this.shotVelY = gunY < aimY?(byte)10:(byte)-10;
      } else if(gunY == aimY) {
         this.shotVelY = 0;
         this.shotVelX = gunX < aimX?(byte)10:(byte)-10;
      } else {
         int distance = isqrt((gunX - aimX) * (gunX - aimX) + (gunY - aimY) * (gunY - aimY));
         this.shotVelX = (byte)((aimX - gunX) * 10 / distance);
         this.shotVelY = (byte)((aimY - gunY) * 10 / distance);
      }
   }

   /**
    * Sets where the beam stops this frame. drawBeam resets the end to the screen edge after each
    * draw (y 0 on side 0, x width on side 1), so the caller must repeat this every frame to keep
    * the beam short.
    */
   public void setLimits(short beamEndX, short beamEndY) {
      this.beamEndX = beamEndX;
      this.beamEndY = beamEndY;
   }

   /**
    * Kind 4 cannot fire. Once on, firing stays on until a spawn without keepStats.
    */
   public void startFiring() {
      if(this.kind < 4) {
         this.firing = true;
      }
   }

   /**
    * Each level lowers shotDelay and fireInterval by 2. Both are divisors in tickCount modulo
    * tests, so their table values must stay above 6 for three levels to leave them positive. Kind
    * 2 gains the beam at level 2, and tickSpawn stops its automatic shots at the same level.
    */
   public void levelUp() {
      if(this.level < 3) {
         ++this.level;
         this.shotDelay = (byte)(this.shotDelay - 2);
         this.fireInterval = (byte)(this.fireInterval - 2);
         if(this.kind == 2 && this.level > 1) {
            this.armed = true;
         }
      }

   }

   /**
    * Health of exactly 0 still counts as alive; only a negative value clears alive. resetPulse
    * runs on every call, whatever the damage.
    */
   public void takeDamage(short damage) {
      this.health -= damage;
      if(this.health < 0) {
         this.alive = false;
      }

      GameCanvas.resetPulse();
   }

   /**
    * Takes one life. Returns true while lives remain. Once they reach 0 they stay clamped at 0
    * and it returns false.
    */
   public boolean loseLife() {
      // Lives 2 become 1 and return true; lives 1 become 0 and return false, so losing the last
      // life reports false.
      --this.lives;
      if(this.lives <= 0) {
         this.lives = 0;
         return false;
      } else {
         return true;
      }
   }

   /**
    * Three calls from 0 fill it, and further calls change nothing.
    */
   public void addCharge() {
      ++this.charges;
      if(this.charges > 3) {
         this.charges = 3;
      }

   }

   /**
    * Needs at least one charge. Kinds 0 to 3 start a burst and spend the charge only when none is
    * running, so a press during a burst costs nothing. Kind 4 instead clears the world's
    * projectiles and fires a ring.
    */
   public void useSpecial() {
      if(this.charges > 0) {
         short[][] shapes;
         if(this.kind != 4) {
            if(!this.bursting) {
               this.clearBurst();
               this.initBurst();
               this.bursting = true;
               --this.charges;
            }
         } else {
            this.world.clearProjectiles();
            --this.charges;
            // Sixteen type 22 shots leave the muzzle in a ring that steps counter-clockwise on
            // screen from straight up: (0, -8), (-3, -5), (-4, -4), (-5, -3), (-8, 0) and on
            // around. Each direction has its own sprite row from 10 to 25. Shots beyond the free
            // pool slots are dropped by spawnShot.
            if(this.side == 0) {
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][12];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)0, (byte)-8, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][11];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-3, (byte)-5, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][10];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-4, (byte)-4, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][15];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-5, (byte)-3, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][16];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-8, (byte)0, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][17];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-5, (byte)3, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][18];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-4, (byte)4, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][19];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-3, (byte)5, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][20];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)0, (byte)8, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][21];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)3, (byte)5, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][22];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)4, (byte)4, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][23];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)5, (byte)3, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][24];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)8, (byte)0, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][25];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)5, (byte)-3, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][14];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)4, (byte)-4, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][13];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)3, (byte)-5, shapes);
               shapes = null;
            } else {
               // Same sixteen velocities in the same order as side 0, but the sprite rows are
               // taken in a different order, starting from row 15.
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][15];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)0, (byte)-8, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][16];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-3, (byte)-5, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][17];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-4, (byte)-4, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][18];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-5, (byte)-3, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][19];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-8, (byte)0, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][20];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-5, (byte)3, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][21];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-4, (byte)4, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][22];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)-3, (byte)5, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][23];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)0, (byte)8, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][24];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)3, (byte)5, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][14];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)4, (byte)4, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][13];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)5, (byte)3, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][12];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)8, (byte)0, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][11];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)5, (byte)-3, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][10];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)4, (byte)-4, shapes);
               shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][25];
               this.spawnShot((byte)22, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)3, (byte)-5, shapes);
               shapes = null;
            }
         }
      }

   }

   /**
    * Clamps at the table's maximum health.
    */
   public void heal(int amount) {
      // Example: with a table maximum of 100, health 90 healed by 30 becomes 100.
      this.health += amount;
      if(this.health > GameData.stats[4][this.kind]) {
         this.health = GameData.stats[4][this.kind];
      }

   }

   /**
    * Lives are capped at 9.
    */
   public void addLife() {
      ++this.lives;
      if(this.lives > 9) {
         this.lives = 9;
      }

   }

   /**
    * Acts only when the gauge is exactly full at 57, then empties it for every kind, including
    * unknown ones. Calls at any other gauge value do nothing.
    */
   public void performAction() {
      if(this.actionTimer == 57) {
         short[][] shapes;
         switch(this.kind) {
         // Kind 0 fires one type 1 shot straight ahead from the muzzle, with two frames from rows
         // 8 and 9.
         case 0:
            shapes = new short[2][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][8];
            shapes[1] = GameData.spriteRects[2 * this.kind + this.side][9];
            this.spawnShot((byte)1, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), this.side == 0?(byte)0:(byte)10, (byte)(this.side == 0?-10:0), shapes);
            shapes = null;
            break;
         case 1:
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][5];

            // Kind 1 fires level + 1 pairs of shots from two fixed offsets, with types 2 + i and 6
            // + i, so level 3 fires eight shots of types 2 to 9. On side 0 the offsets are (10,
            // 20) and (-10, 20); on side 1 they are (-20, 10) and (-20, -10).
            for(int i = 0; i <= this.level; ++i) {
               this.spawnShot((byte)(2 + i), (short)(this.posX + (this.side == 0?10:-20)), (short)(this.posY + (this.side == 0?20:10)), this.side == 0?(byte)0:(byte)10, (byte)(this.side == 0?-10:0), shapes);
               this.spawnShot((byte)(6 + i), (short)(this.posX + (this.side == 0?-10:-20)), (short)(this.posY + (this.side == 0?20:-10)), this.side == 0?(byte)0:(byte)10, (byte)(this.side == 0?-10:0), shapes);
            }

            shapes = null;
            break;
         case 2:
            // Kind 2 only starts the targeting display. Targets come from collectTargets, and
            // drawTargeting draws whatever count it holds, which is none unless the caller runs
            // collectTargets.
            this.targetCount = 0;
            this.showTick = 0;
            this.showing = true;
            break;
         case 3:
            shapes = new short[7][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][5];
            shapes[1] = GameData.spriteRects[2 * this.kind + this.side][6];
            shapes[2] = GameData.spriteRects[2 * this.kind + this.side][7];
            shapes[3] = GameData.spriteRects[2 * this.kind + this.side][8];
            shapes[4] = GameData.spriteRects[2 * this.kind + this.side][9];
            shapes[5] = GameData.spriteRects[2 * this.kind + this.side][10];
            shapes[6] = GameData.spriteRects[2 * this.kind + this.side][11];
            // Kind 3 fires one type 10 shot with seven frames from the position itself rather than
            // the muzzle. It also restarts the active window and tickCount, which shifts the shot
            // and fire timing.
            this.spawnShot((byte)10, this.posX, this.posY, this.side == 0?(byte)0:(byte)10, (byte)(this.side == 0?-10:0), shapes);
            shapes = null;
            this.active = true;
            this.tickCount = 0;
            break;
         case 4:
            shapes = new short[2][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][26];
            shapes[1] = GameData.spriteRects[2 * this.kind + this.side][27];
            // Kind 4 fires one type 21 shot with frames from rows 26 and 27.
            this.spawnShot((byte)21, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), this.side == 0?(byte)0:(byte)10, (byte)(this.side == 0?-10:0), shapes);
            shapes = null;
            break;
         default:
            break;
         }

         this.actionTimer = 0;
      }

   }

   /**
    * Takes up to (level + 1) * 2 targets: 2 at level 0 and 8 at level 3, matching the eight slots.
    * Active enemies come first in array order, then the actor if room is left, stored with index
    * -1 and its centre rather than its position. Entries past the new count keep their old values.
    */
   public void collectTargets(Enemy[] enemies, byte enemyCount, Actor actor) {
      this.targetCount = 0;

      for(byte i = 0; i < enemyCount; ++i) {
         if(this.targetCount < (this.level + 1) * 2 && enemies[i].isActive()) {
            this.targetX[this.targetCount] = enemies[i].getX();
            this.targetY[this.targetCount] = enemies[i].getY();
            this.targetIndex[this.targetCount] = i;
            ++this.targetCount;
         }
      }

      if(this.targetCount < (this.level + 1) * 2 && actor.isActive()) {
         this.targetX[this.targetCount] = actor.getCenterX();
         this.targetY[this.targetCount] = actor.getCenterY();
         this.targetIndex[this.targetCount] = -1;
         ++this.targetCount;
      }

   }

   public int getKind() {
      return this.kind;
   }

   public short getX() {
      return this.posX;
   }

   public short getY() {
      return this.posY;
   }

   public byte getVelX() {
      return this.velX;
   }

   public byte getVelY() {
      return this.velY;
   }

   /**
    * Returns the live array, so a caller's changes alter the clamp in render.
    */
   public byte[] getHitbox() {
      return this.hitbox;
   }

   /**
    * swordBoxes rows are grouped four per side. frameIndex must therefore stay below 4.
    */
   public byte[] getSwordBox() {
      // On side 1, frameIndex 2 reads row 6.
      return this.swordBoxes[this.frameIndex + this.side * 4];
   }

   public short getContactDamage() {
      return this.contactDamage;
   }

   /**
    * Level 0 gives 50, and each level adds 25, up to 125 at level 3.
    */
   public short getSwordDamage() {
      // Computed from level alone.
      return (short)(50 + 25 * this.level);
   }

   public short getLives() {
      return this.lives;
   }

   public short getHealth() {
      return this.health;
   }

   public byte getCharges() {
      return this.charges;
   }

   public byte getLevel() {
      return this.level;
   }

   public byte getActionTimer() {
      return this.actionTimer;
   }

   public byte getTargetCount() {
      return this.targetCount;
   }

   /**
    * Only the first getTargetCount entries are current, and -1 marks the actor.
    */
   public byte[] getTargetIndex() {
      return this.targetIndex;
   }

   public boolean isAlive() {
      return this.alive;
   }

   public boolean isArmed() {
      return this.armed;
   }

   /**
    * render then only draws the body and still advances its animation. spawn sets running again.
    */
   public void stop() {
      this.running = false;
   }

   public boolean isSwinging() {
      return this.swinging;
   }

   public boolean isBursting() {
      return this.bursting;
   }

   public boolean isShowing() {
      return this.showing;
   }

   public boolean isActive() {
      return this.active;
   }

   /**
    * Kind 2 targeting runs in three phases keyed on showTick, which rises by one per call:
    * blinking markers, a column growing toward each target, then a full-length strike. showing is
    * cleared after the strike.
    */
   private void drawTargeting(Graphics g) {
      if(this.showing) {
         switch(this.kind) {
         case 2:
            // Ticks 0 to 7 draw the marker from row 7 on even ticks only, placed on each target by
            // the row's anchor.
            if(this.showTick < 8) {
               // blinking markers on each target
               if(this.showTick % 2 == 0) {
                  for(int t = 0; t < this.targetCount; ++t) {
                     this.drawClipped(g, this.sheet, GameData.spriteRects[this.kind * 2 + this.side][7][0], GameData.spriteRects[this.kind * 2 + this.side][7][1], GameData.spriteRects[this.kind * 2 + this.side][7][2], GameData.spriteRects[this.kind * 2 + this.side][7][3], this.targetX[t] - GameData.spriteRects[this.kind * 2 + this.side][7][4], this.targetY[t] - GameData.spriteRects[this.kind * 2 + this.side][7][5]);
                  }
               }
               break;
            }

            // Ticks 8 to 13 draw count = (showTick - 7) * 50 / tile height tiles. With 10-pixel
            // tiles that is 5 at tick 8 and 30 at tick 13. Side 0 stacks them up from the bottom
            // edge at the target's x; side 1 lays them rightward from x 0 at the target's y.
            if(this.showTick < 14) {
               for(int t = 0; t < this.targetCount; ++t) {
                  int count = (this.showTick - 7) * 50 / this.spriteRects[4][3];
                  if(this.side == 0) {
                     for(int s = 0; s < count; ++s) {
                        this.drawClipped(g, this.sheet, this.spriteRects[4][0], this.spriteRects[4][1], this.spriteRects[4][2], this.spriteRects[4][3], this.targetX[t] - this.spriteRects[4][4], this.height - (count - s) * this.spriteRects[4][3]);
                     }
                  } else {
                     for(int s = 0; s < count; ++s) {
                        this.drawClipped(g, this.sheet, this.spriteRects[4][0], this.spriteRects[4][1], this.spriteRects[4][2], this.spriteRects[4][3], s * this.spriteRects[4][2], this.targetY[t] - this.spriteRects[4][5]);
                     }
                  }
               }
               break;
            }

            // Ticks 14 to 16 draw the whole strike from fixed source rectangles. Side 0 uses eight
            // 40-pixel pieces at y 40 to 320, alternating two source columns; side 1 uses fifteen
            // 17-pixel pieces from x 0, cycling three source rows. The display ends on tick 16.
            if(this.showTick <= 16) {
               for(int t = 0; t < this.targetCount; ++t) {
                  if(this.side == 0) {
                     for(int s = 0; s < 8; ++s) {
                        this.drawClipped(g, this.sheet, 88 + s % 2 * 2, 0, 4, 40, this.targetX[t] - 1, (s + 1) * 40);
                     }
                  } else {
                     for(int s = 0; s < 15; ++s) {
                        this.drawClipped(g, this.sheet, 69, 3 + s % 3 * 4, 17, 4, s * 17, this.targetY[t] - 1);
                     }
                  }
               }

               this.showing = false;
            }
            break;
         default:
            break;
         }

         ++this.showTick;
      }

   }

   /**
    * Key bits: 1 up, 2 down, 4 left, 8 right, 16 hold. Hold only affects the large kind, which
    * stops and plays the hold state 4. Vertical keys are checked before horizontal ones, so
    * diagonals work. Within one axis, up wins over down and left wins over right.
    */
   private void updateInput() {
      // While key 16 is held, setAnim(4) is ignored during a swing. When drawFrame ends the swing
      // with a forced IDLE, the next held frame starts another.
      if((this.keys & 16) != 0 && this.isLarge) {
         this.velX = 0;
         this.velY = 0;
         this.setAnim((byte)4, false);
      } else {
         // setAnim ignores movement states while state 4 plays, so a swing finishes before the
         // movement animation changes.
         if((this.keys & 1) != 0) {
            // Only side 1 animates vertical movement and only side 0 horizontal movement, so the
            // animation follows movement across the forward axis.
            this.velY = (byte)(-this.verticalSpeed);
            if(this.side == 1) {
               this.setAnim((byte)1, false);
            }
         } else if((this.keys & 2) != 0) {
            this.velY = (byte)this.verticalSpeed;
            if(this.side == 1) {
               this.setAnim((byte)2, false);
            }
         } else {
            this.velY = 0;
         }

         if((this.keys & 4) != 0) {
            this.velX = (byte)(-this.horizontalSpeed);
            if(this.side == 0) {
               this.setAnim((byte)1, false);
            }
         } else if((this.keys & 8) != 0) {
            this.velX = (byte)this.horizontalSpeed;
            if(this.side == 0) {
               this.setAnim((byte)2, false);
            }
         } else {
            this.velX = 0;
         }

         // Standing still requests IDLE. If the state is already IDLE, setAnim leaves the frame
         // position alone.
         if(this.velX == 0 && this.velY == 0) {
            this.setAnim(IDLE, false);
         }

      }
   }

   private void setAnim(byte state, boolean force) {
      // Switches only when the state differs and the current state is not 4, unless force is set,
      // so state 4 ends only through the forced IDLE in drawFrame. A switch resets frame and tick
      // to 0, and a repeated request for the running state does not restart it.
      if(this.animState != 4 && this.animState != state || force) {
         this.animState = state;
         if(this.animState == 4) {
            this.swinging = true;
         }

         this.animIndex = GameData.animTable[this.kind * 2 + this.side][this.animState];
         this.frameCount = (byte)(this.frameTable[this.animIndex].length / 4);
         this.frameIndex = 0;
         this.frameTick = 0;
      }

   }

   /**
    * Advances the animation by one tick while drawing. When the last frame ends, it forces idle
    * and clears swinging. Kind 4 is drawn from a raw ARGB buffer: 25x35 on side 0 and 35x25 on side
    * 1, centred on posX/posY.
    */
   private void drawFrame(Graphics g) {
      if(this.kind < 4) {
         // Frame steps apply on every tick the frame is shown, not once per frame: a record with x
         // step 1 and duration 3 moves the position 3 pixels.
         this.posX += this.frameTable[this.animIndex][this.frameIndex * 4 + 2];
         this.posY += this.frameTable[this.animIndex][this.frameIndex * 4 + 3];
         short[][] parts = this.frameParts[this.frameTable[this.animIndex][this.frameIndex * 4]];
         int length = parts.length;

         for(int i = 0; i < length; ++i) {
            this.drawClipped(g, this.sheet, this.partRects[parts[i][0]][0], this.partRects[parts[i][0]][1], this.partRects[parts[i][0]][2], this.partRects[parts[i][0]][3], this.posX + parts[i][1], this.posY + parts[i][2]);
         }

         // During a swing above level 0, a second layer comes from animation row animIndex + level
         // at the same frame index. The rows after a swing row therefore need at least as many
         // frames as it has.
         if(this.animState == 4 && this.level > 0) {
            short[][] levelParts = this.frameParts[this.frameTable[this.animIndex + this.level][this.frameIndex * 4]];
            int levelLength = levelParts.length;

            for(int i = 0; i < levelLength; ++i) {
               this.drawClipped(g, this.sheet, this.partRects[levelParts[i][0]][0], this.partRects[levelParts[i][0]][1], this.partRects[levelParts[i][0]][2], this.partRects[levelParts[i][0]][3], this.posX + levelParts[i][1], this.posY + levelParts[i][2]);
            }
         }

         // When the tick reaches the frame's duration the frame advances. Past the last frame, any
         // animation, idle included, restarts as IDLE from frame 0, which also ends a swing.
         ++this.frameTick;
         if(this.frameTick >= this.frameTable[this.animIndex][this.frameIndex * 4 + 1]) {
            this.frameTick = 0;
            ++this.frameIndex;
            if(this.frameIndex >= this.frameCount) {
               this.swinging = false;
               this.setAnim(IDLE, true);
            }
         }
      } else {
         // Kind 4 builds a new image from the side's pixel array on every call, subtracting the
         // camera on the same axis as drawClipped. It has no frame steps or timing.
         g.drawImage(Image.createRGBImage(this.rgbFrames[this.side], this.side == 0?25:35, this.side == 0?35:25, true), this.posX - (this.side == 0?12 + this.cameraX:17), this.posY - (this.side == 0?17:12 + this.cameraY), 0);
      }

   }

   /**
    * Restarts the finished overlay, then every shotDelay ticks spawns automatic shots for kind 2
    * below level 2 (before it has the beam), kind 3 and kind 4. The modulo is evaluated for every
    * kind before the kind test, so shotDelay must be nonzero for all kinds.
    */
   private void tickSpawn() {
      this.resetEffect();
      if(this.tickCount % this.shotDelay == 0 && (this.kind == 2 && this.level < 2 || this.kind == 3 || this.kind == 4)) {
         this.spawnParts();
      }

   }

   /**
    * Uses the first inactive pool slot; when all slots are active the shot is skipped without
    * notice. setup receives this character's bounds, side and both sheets with the shot's own
    * data.
    */
   private void spawnShot(byte type, short x, short y, byte dx, byte dy, short[][] shapes) {
      for(byte i = 0; i < this.shotPoolSize; ++i) {
         if(!this.shots[i].isActive()) {
            this.shots[i].setup(this.width, this.height, type, this.side, this.limit, x, y, dx, dy, this.sheet, this.sheetAlt, shapes);
            return;
         }
      }

   }

   private void spawnParts() {
      short[][] shapes = null;
      int shotType = 0;
      switch(this.kind) {
      // Kind 2 is reached here only below level 2. It fires type 11 or 12 with sprite row level,
      // straight ahead.
      case 2:
         shapes = new short[1][];
         shapes[0] = GameData.spriteRects[2 * this.kind + this.side][this.level];
         this.spawnShot((byte)(11 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), this.side == 0?(byte)0:(byte)10, this.side == 1?(byte)0:(byte)-10, shapes);
         break;
      case 3:
         // Kind 3 fires types 13 to 16 by level, and level 3 adds a second frame from the next
         // row.
         shotType = 13 + this.level;
         switch(this.level) {
         case 0:
         case 1:
         case 2:
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][this.level];
            this.spawnShot((byte)shotType, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), this.side == 0?(byte)0:(byte)10, this.side == 1?(byte)0:(byte)-10, shapes);
            break;
         case 3:
            shapes = new short[2][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][this.level];
            shapes[1] = GameData.spriteRects[2 * this.kind + this.side][this.level + 1];
            this.spawnShot((byte)shotType, (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), this.side == 0?(byte)0:(byte)10, this.side == 1?(byte)0:(byte)-10, shapes);
            break;
         default:
            break;
         }

         break;
      // Kind 4 fires a fan of shots, all of type 17 + level. On side 0 they spread around straight
      // up, such as (-3, -8), (0, -9), (3, -8); on side 1 around straight right, (8, -3), (9, 0),
      // (8, 3).
      case 4:
         if(this.level == 0) {
            shapes = new short[1][];
            // Level 0 uses rows 1 to 3.
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][1];
            this.spawnShot((byte)(17 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)(this.side == 0?-3:8), (byte)(this.side == 0?-8:-3), shapes);
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][2];
            this.spawnShot((byte)(17 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)(this.side == 0?0:9), (byte)(this.side == 0?-9:0), shapes);
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][3];
            this.spawnShot((byte)(17 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)(this.side == 0?3:8), (byte)(this.side == 0?-8:3), shapes);
         } else if(this.level != 1 && this.level != 2) {
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][(this.level - 1) * 5];
            this.spawnShot((byte)(17 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)(this.side == 0?-5:7), (byte)(this.side == 0?-7:-5), shapes);
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][(this.level - 1) * 5 + 1];
            this.spawnShot((byte)(17 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)(this.side == 0?-3:8), (byte)(this.side == 0?-8:-3), shapes);
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][(this.level - 1) * 5 + 2];
            this.spawnShot((byte)(17 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)(this.side == 0?0:9), (byte)(this.side == 0?-9:0), shapes);
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][(this.level - 1) * 5 + 3];
            this.spawnShot((byte)(17 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)(this.side == 0?3:8), (byte)(this.side == 0?-8:3), shapes);
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][(this.level - 1) * 5 + 4];
            this.spawnShot((byte)(17 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)(this.side == 0?5:7), (byte)(this.side == 0?-7:5), shapes);
         } else {
            // Levels 1 and 2 fire three shots from rows level * 5 + 1 to level * 5 + 3, which is 6
            // to 8 at level 1 and 11 to 13 at level 2.
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][this.level * 5 + 1];
            this.spawnShot((byte)(17 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)(this.side == 0?-3:8), (byte)(this.side == 0?-8:-3), shapes);
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][this.level * 5 + 2];
            this.spawnShot((byte)(17 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)(this.side == 0?0:9), (byte)(this.side == 0?-9:0), shapes);
            shapes = new short[1][];
            shapes[0] = GameData.spriteRects[2 * this.kind + this.side][this.level * 5 + 3];
            this.spawnShot((byte)(17 + this.level), (short)(this.posX + this.offsetX), (short)(this.posY + this.offsetY), (byte)(this.side == 0?3:8), (byte)(this.side == 0?-8:3), shapes);
         }
         break;
      default:
         break;
      }

      shapes = null;
   }

   private void initParts() {
      // Sets the gun layout per kind and side. Kinds 0 and 1 get two guns and kinds 2 and 3 one;
      // kind 4 falls to the default and sets nothing. Kind 2 sets no bullet animation or colour
      // because its tickFire branch spawns shots, not bullets.
      switch(this.kind) {
      case 0:
         this.partCount = 2;
         this.partDX = new byte[2];
         this.partDX[0] = this.side == 0?(byte)-18:(byte)0;
         this.partDX[1] = this.side == 0?(byte)18:(byte)0;
         this.partDY = new byte[2];
         this.partDY[0] = this.side == 0?(byte)8:(byte)-12;
         this.partDY[1] = this.side == 0?(byte)8:(byte)8;
         this.partState = new byte[2];
         this.partState[0] = 0;
         // Part 1 starts at state 5. For kind 0, updateAnimStep keeps part 0 within states 0 to 4
         // and part 1 within 5 to 9.
         this.partState[1] = 5;
         this.partOffsetX = new byte[2];
         this.partOffsetX[0] = 0;
         this.partOffsetX[1] = 0;
         this.partOffsetY = new byte[2];
         this.partOffsetY[0] = 0;
         this.partOffsetY[1] = 0;
         this.partSheet = GameData.gunRects[this.kind * 2 + this.side];
         this.bulletAnim = 30;
         this.bulletColor = 16711680;
         break;
      case 1:
         this.partCount = 2;
         this.partDX = new byte[2];
         this.partDX[0] = this.side == 0?(byte)-16:(byte)-10;
         this.partDX[1] = this.side == 0?(byte)16:(byte)-10;
         this.partDY = new byte[2];
         this.partDY[0] = this.side == 0?(byte)10:(byte)-14;
         this.partDY[1] = this.side == 0?(byte)10:(byte)11;
         this.partState = new byte[2];
         this.partState[0] = 0;
         this.partState[1] = 1;
         this.partOffsetX = new byte[2];
         this.partOffsetX[0] = 0;
         this.partOffsetX[1] = 0;
         this.partOffsetY = new byte[2];
         this.partOffsetY[0] = 0;
         this.partOffsetY[1] = 0;
         this.partSheet = GameData.gunRects[this.kind * 2 + this.side];
         this.bulletAnim = 30;
         this.bulletColor = 12482047;
         break;
      case 2:
         this.partCount = 1;
         this.partDX = new byte[1];
         this.partDX[0] = this.side == 0?(byte)-10:(byte)18;
         this.partDY = new byte[1];
         this.partDY[0] = this.side == 0?(byte)-15:(byte)9;
         this.partState = new byte[1];
         this.partState[0] = 0;
         this.partOffsetX = new byte[1];
         // Kind 2 is the only kind with a jitter offset: one pixel across its forward axis.
         this.partOffsetX[0] = this.side == 0?(byte)1:(byte)0;
         this.partOffsetY = new byte[1];
         this.partOffsetY[0] = this.side == 0?(byte)0:(byte)1;
         this.partSheet = GameData.gunRects[this.kind * 2 + this.side];
         break;
      case 3:
         this.partCount = 1;
         this.partDX = new byte[1];
         this.partDX[0] = this.side == 0?(byte)-20:(byte)8;
         this.partDY = new byte[1];
         this.partDY[0] = this.side == 0?(byte)0:(byte)12;
         this.partState = new byte[1];
         this.partState[0] = 0;
         this.partOffsetX = new byte[1];
         this.partOffsetX[0] = 0;
         this.partOffsetY = new byte[1];
         this.partOffsetY[0] = 0;
         this.partSheet = GameData.gunRects[this.kind * 2 + this.side];
         this.bulletAnim = 30;
         this.bulletColor = 65535;
         break;
      default:
         break;
      }

   }

   private void clearParts() {
      this.partDX = null;
      this.partDY = null;
      this.partState = null;
      this.partOffsetX = null;
      this.partOffsetY = null;
      this.partSheet = null;
   }

   /**
    * Turns kind 0's two guns one state per call toward poses set by the movement direction. Each
    * branch either pushes a part toward an end of its range, clamping there, or steps it by one
    * toward a fixed middle state where it stays. Side 1 follows the same rules with its up taking
    * the role of side 0's left and its right that of side 0's up. With no movement nothing
    * changes.
    */
   private void updateAnimStep(int dx, int dy) {
      if(this.side == 0) {
         if(dx < 0) {
            if(dy < 0) {
               this.partState[0] = (byte)(this.partState[0] + 1);
               if(this.partState[0] > 4) {
                  this.partState[0] = 4;
               }

               if(this.partState[1] < 8) {
                  this.partState[1] = (byte)(this.partState[1] + 1);
               } else if(this.partState[1] > 8) {
                  this.partState[1] = (byte)(this.partState[1] - 1);
               }
            } else if(dy > 0) {
               this.partState[0] = (byte)(this.partState[0] - 1);
               if(this.partState[0] < 0) {
                  this.partState[0] = 0;
               }

               if(this.partState[1] < 6) {
                  this.partState[1] = (byte)(this.partState[1] + 1);
               } else if(this.partState[1] > 6) {
                  this.partState[1] = (byte)(this.partState[1] - 1);
               }
            } else {
               // Horizontal movement alone sends part 0 to whichever end it is nearer, with 2
               // counting as the low end, while part 1 settles on 7. Example: part 0 at 2 goes 1,
               // then 0 and stays; part 1 at 5 goes 6, then 7 and holds.
               if(this.partState[0] <= 2) {
                  this.partState[0] = (byte)(this.partState[0] - 1);
               } else {
                  this.partState[0] = (byte)(this.partState[0] + 1);
               }

               if(this.partState[0] > 4) {
                  this.partState[0] = 4;
               } else if(this.partState[0] < 0) {
                  this.partState[0] = 0;
               }

               if(this.partState[1] < 7) {
                  this.partState[1] = (byte)(this.partState[1] + 1);
               } else if(this.partState[1] > 7) {
                  this.partState[1] = (byte)(this.partState[1] - 1);
               }
            }
         } else if(dx > 0) {
            if(dy < 0) {
               this.partState[1] = (byte)(this.partState[1] + 1);
               if(this.partState[1] > 9) {
                  this.partState[1] = 9;
               }

               if(this.partState[0] < 3) {
                  this.partState[0] = (byte)(this.partState[0] + 1);
               } else if(this.partState[0] > 3) {
                  this.partState[0] = (byte)(this.partState[0] - 1);
               }
            } else if(dy > 0) {
               this.partState[1] = (byte)(this.partState[1] - 1);
               if(this.partState[1] < 5) {
                  this.partState[1] = 5;
               }

               if(this.partState[0] < 1) {
                  this.partState[0] = (byte)(this.partState[0] + 1);
               } else if(this.partState[0] > 1) {
                  this.partState[0] = (byte)(this.partState[0] - 1);
               }
            } else {
               if(this.partState[1] <= 7) {
                  this.partState[1] = (byte)(this.partState[1] - 1);
               } else {
                  this.partState[1] = (byte)(this.partState[1] + 1);
               }

               if(this.partState[1] > 9) {
                  this.partState[1] = 9;
               } else if(this.partState[1] < 5) {
                  this.partState[1] = 5;
               }

               if(this.partState[0] < 2) {
                  this.partState[0] = (byte)(this.partState[0] + 1);
               } else if(this.partState[0] > 2) {
                  this.partState[0] = (byte)(this.partState[0] - 1);
               }
            }
         } else if(dy < 0) {
            this.partState[0] = (byte)(this.partState[0] + 1);
            if(this.partState[0] > 4) {
               this.partState[0] = 4;
            }

            this.partState[1] = (byte)(this.partState[1] + 1);
            if(this.partState[1] > 9) {
               this.partState[1] = 9;
            }
         } else if(dy > 0) {
            this.partState[0] = (byte)(this.partState[0] - 1);
            if(this.partState[0] < 0) {
               this.partState[0] = 0;
            }

            this.partState[1] = (byte)(this.partState[1] - 1);
            if(this.partState[1] < 5) {
               this.partState[1] = 5;
            }
         }
      } else if(dy < 0) {
         if(dx > 0) {
            this.partState[0] = (byte)(this.partState[0] + 1);
            if(this.partState[0] > 4) {
               this.partState[0] = 4;
            }

            if(this.partState[1] < 8) {
               this.partState[1] = (byte)(this.partState[1] + 1);
            } else if(this.partState[1] > 8) {
               this.partState[1] = (byte)(this.partState[1] - 1);
            }
         } else if(dx < 0) {
            this.partState[0] = (byte)(this.partState[0] - 1);
            if(this.partState[0] < 0) {
               this.partState[0] = 0;
            }

            if(this.partState[1] < 6) {
               this.partState[1] = (byte)(this.partState[1] + 1);
            } else if(this.partState[1] > 6) {
               this.partState[1] = (byte)(this.partState[1] - 1);
            }
         } else {
            if(this.partState[0] <= 2) {
               this.partState[0] = (byte)(this.partState[0] - 1);
            } else {
               this.partState[0] = (byte)(this.partState[0] + 1);
            }

            if(this.partState[0] > 4) {
               this.partState[0] = 4;
            } else if(this.partState[0] < 0) {
               this.partState[0] = 0;
            }

            if(this.partState[1] < 7) {
               this.partState[1] = (byte)(this.partState[1] + 1);
            } else if(this.partState[1] > 7) {
               this.partState[1] = (byte)(this.partState[1] - 1);
            }
         }
      } else if(dy > 0) {
         if(dx > 0) {
            this.partState[1] = (byte)(this.partState[1] + 1);
            if(this.partState[1] > 9) {
               this.partState[1] = 9;
            }

            if(this.partState[0] < 3) {
               this.partState[0] = (byte)(this.partState[0] + 1);
            } else if(this.partState[0] > 3) {
               this.partState[0] = (byte)(this.partState[0] - 1);
            }
         } else if(dx < 0) {
            this.partState[1] = (byte)(this.partState[1] - 1);
            if(this.partState[1] < 5) {
               this.partState[1] = 5;
            }

            if(this.partState[0] < 1) {
               this.partState[0] = (byte)(this.partState[0] + 1);
            } else if(this.partState[0] > 1) {
               this.partState[0] = (byte)(this.partState[0] - 1);
            }
         } else {
            if(this.partState[1] <= 7) {
               this.partState[1] = (byte)(this.partState[1] - 1);
            } else {
               this.partState[1] = (byte)(this.partState[1] + 1);
            }

            if(this.partState[1] > 9) {
               this.partState[1] = 9;
            } else if(this.partState[1] < 5) {
               this.partState[1] = 5;
            }

            if(this.partState[0] < 2) {
               this.partState[0] = (byte)(this.partState[0] + 1);
            } else if(this.partState[0] > 2) {
               this.partState[0] = (byte)(this.partState[0] - 1);
            }
         }
      } else if(dx > 0) {
         this.partState[0] = (byte)(this.partState[0] + 1);
         if(this.partState[0] > 4) {
            this.partState[0] = 4;
         }

         this.partState[1] = (byte)(this.partState[1] + 1);
         if(this.partState[1] > 9) {
            this.partState[1] = 9;
         }
      } else if(dx < 0) {
         this.partState[0] = (byte)(this.partState[0] - 1);
         if(this.partState[0] < 0) {
            this.partState[0] = 0;
         }

         this.partState[1] = (byte)(this.partState[1] - 1);
         if(this.partState[1] < 5) {
            this.partState[1] = 5;
         }
      }

   }

   private void drawParts(Graphics g) {
      // Guns show only while firing. Kind 0 first re-aims from this frame's velocity, kinds 1 to 3
      // keep their fixed states, and any other kind returns without drawing.
      if(this.firing) {
         switch(this.kind) {
         case 0:
            this.updateAnimStep(this.velX, this.velY);
            break;
         case 1:
         case 2:
         case 3:
            break;
         default:
            return;
         }

         for(int i = 0; i < this.partCount; ++i) {
            // From the shared counter, nextCycle(-1, 1) normally alternates between -1 and 0. It
            // is multiplied by the part's jitter offsets, so only kind 2's gun shakes.
            int jitter = this.nextCycle(-1, 1);
            this.drawClipped(g, this.sheet, this.partSheet[this.partState[i]][0], this.partSheet[this.partState[i]][1], this.partSheet[this.partState[i]][2], this.partSheet[this.partState[i]][3], this.posX + this.partDX[i] - this.partSheet[this.partState[i]][4] + jitter * this.partOffsetX[i], this.posY + this.partDY[i] - this.partSheet[this.partState[i]][5] + jitter * this.partOffsetY[i]);
         }
      }
   }

   private void tickFire() {
      // While firing, every fireInterval ticks kind 0 fires one bullet per gun in the direction of
      // its state, kind 2 one aimed shot, kind 3 a parallel pair, and the remaining branch one
      // bullet per gun straight ahead. The animation value passed is bulletAnim + level * 5, which
      // is 30 to 45 for the kinds that set 30.
      if(this.firing) {
         if(this.tickCount % this.fireInterval == 0) {
            if(this.kind == 0) {
               for(int i = 0; i < this.partCount; ++i) {
                  // State to direction on side 0: 0 and 5 up, 1 up-left, 2 left, 3 down-left, 4
                  // and 9 down, 6 up-right, 7 right, 8 down-right, with diagonals at (±7, ±7) and
                  // straights at 10. Side 1 turns each direction a quarter turn clockwise, so
                  // state 0 fires right and state 2 up.
                  switch(this.partState[i]) {
                  case 0:
                  case 5:
                     if(this.side == 0) {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)0, (short)-10, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     } else {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)10, (short)0, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     }
                     break;
                  case 1:
                     if(this.side == 0) {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)-7, (short)-7, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     } else {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)7, (short)-7, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     }
                     break;
                  case 2:
                     if(this.side == 0) {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)-10, (short)0, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     } else {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)0, (short)-10, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     }
                     break;
                  case 3:
                     if(this.side == 0) {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)-7, (short)7, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     } else {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)-7, (short)-7, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     }
                     break;
                  case 4:
                  case 9:
                     if(this.side == 0) {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)0, (short)10, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     } else {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)-10, (short)0, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     }
                     break;
                  case 6:
                     if(this.side == 0) {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)7, (short)-7, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     } else {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)7, (short)7, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     }
                     break;
                  case 7:
                     if(this.side == 0) {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)10, (short)0, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     } else {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)0, (short)10, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     }
                     break;
                  case 8:
                     if(this.side == 0) {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)7, (short)7, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     } else {
                        this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)-7, (short)7, (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
                     }
                     break;
                  default:
                     break;
                  }
               }
            } else if(this.kind == 2) {
               short[][] shapes = new short[1][];
               shapes[0] = GameData.spriteRects[2 * this.kind + this.side][6];
               this.spawnShot((byte)0, (short)(this.posX + this.partDX[0]), (short)(this.posY + this.partDY[0]), this.shotVelX, this.shotVelY, shapes);
               shapes = null;
            } else if(this.kind == 3) {
               // Two bullets fly straight ahead, one pixel either side of the gun across the
               // forward axis.
               this.spawnBullet((short)(this.posX + this.partDX[0] + (this.side == 0?-1:0)), (short)(this.posY + this.partDY[0] + (this.side == 0?0:-1)), (short)(this.side * 10), (short)(-(this.side ^ 1) * 10), (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
               this.spawnBullet((short)(this.posX + this.partDX[0] + (this.side == 0?1:0)), (short)(this.posY + this.partDY[0] + (this.side == 0?0:1)), (short)(this.side * 10), (short)(-(this.side ^ 1) * 10), (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
            } else {
               // This branch serves kind 1: each gun fires straight ahead, (0, -10) on side 0 and
               // (10, 0) on side 1.
               for(int i = 0; i < this.partCount; ++i) {
                  this.spawnBullet((short)(this.posX + this.partDX[i]), (short)(this.posY + this.partDY[i]), (short)(this.side * 10), (short)(-(this.side ^ 1) * 10), (byte)(this.bulletAnim + this.level * 5), this.bulletColor);
               }
            }
         }

      }
   }

   private void spawnBullet(short x, short y, short dx, short dy, byte anim, int color) {
      // Uses the same first-free search as spawnShot, over the effect pool. It passes kind where
      // spawnShot passes a shot type.
      for(byte i = 0; i < this.effectPoolSize; ++i) {
         if(!this.effects[i].isActive()) {
            this.effects[i].setup(this.width, this.height, this.kind, this.side, this.limit, x, y, dx, dy, anim, color);
            return;
         }
      }

   }

   private void resetEffect() {
      // Runs every normal frame through tickSpawn, after drawEffect, so the overlay loops: the
      // frame that finishes it is followed by frame 0 on the next render.
      if(this.effectFrame >= this.effectFrames) {
         this.effectFrame = 0;
         this.effectTick = 0;
      }

   }

   private void drawEffect(Graphics g) {
      // Uses the same record layout as drawFrame, and its steps also move the shared position, so
      // body and overlay steps add up. Parts are placed relative to the muzzle offset.
      if(this.effectFrame < this.effectFrames) {
         this.posX += this.frameTable[this.effectAnim][this.effectFrame * 4 + 2];
         this.posY += this.frameTable[this.effectAnim][this.effectFrame * 4 + 3];
         short[][] parts = this.frameParts[this.frameTable[this.effectAnim][this.effectFrame * 4]];
         int length = parts.length;

         for(int i = 0; i < length; ++i) {
            this.drawClipped(g, this.sheet, this.partRects[parts[i][0]][0], this.partRects[parts[i][0]][1], this.partRects[parts[i][0]][2], this.partRects[parts[i][0]][3], this.posX + parts[i][1] + this.offsetX, this.posY + parts[i][2] + this.offsetY);
         }

         ++this.effectTick;
         if(this.effectTick >= this.frameTable[this.effectAnim][this.effectFrame * 4 + 1]) {
            this.effectTick = 0;
            ++this.effectFrame;
         }
      }

   }

   private void initBurst() {
      switch(this.kind) {
      // Kind 0 makes one bolt that starts at the position and moves 15 pixels a step straight
      // ahead.
      case 0:
         this.effectStep = 0;
         this.segmentCount = 1;
         this.burstRects = GameData.burstRects[this.kind * 2 + this.side];
         this.burstPos = new short[2];
         this.burstPos[0] = this.posX;
         this.burstPos[1] = this.posY;
         this.burstVel = new short[2];
         this.burstVel[0] = this.side == 0?(short)0:(short)15;
         this.burstVel[1] = this.side == 0?(short)-15:(short)0;
         break;
      case 1:
         this.effectStep = 0;
         // Kind 1 builds a diagonal lattice with 32-pixel spacing through the character, half the
         // elements for each diagonal direction. A 240 by 320 screen gives 560 / 32 = 17, times 2
         // = 34.
         this.segmentCount = (this.width + this.height) / 32 * 2;
         this.burstRects = GameData.burstRects[this.kind * 2 + this.side];
         this.burstPos = new short[this.segmentCount * 2];
         this.burstKind = new byte[this.segmentCount];
         this.burstVel = new short[this.segmentCount * 2];
         // posX + posY leaves remainder originX modulo 32, so one line x + y = originX + 32i
         // passes through the character. Example: (100, 150) gives 506 % 32 = 26, and i = 7 gives
         // the line through 250. originY does the same for lines y - x = originY - 32i, offset by
         // the largest multiple of 32 not above height. The +256 keeps both remainders
         // non-negative for sums and differences down to -256.
         this.originX = (this.posX + this.posY + 256) % 32;
         this.originY = (this.posY - this.posX + 256) % 32 + this.height / 32 * 32;

         // Elements in the first half ride the x + y lines and the rest the y - x lines. Each
         // starts on the screen edge where its line enters, with the end chosen by nextCycle(0,
         // 2), which alternates rather than being random. burstKind picks its sprite row from 0 to
         // 3, and its velocity is 4 along the line toward the other end.
         for(int i = 0; i < this.segmentCount; ++i) {
            if(i < this.segmentCount / 2) {
               if(this.originX + 32 * i < this.height) {
                  if(this.nextCycle(0, 2) == 0) {
                     this.burstPos[i * 2] = 0;
                     this.burstPos[i * 2 + 1] = (short)(this.originX + 32 * i);
                     this.burstKind[i] = 0;
                     this.burstVel[i * 2] = 4;
                     this.burstVel[i * 2 + 1] = -4;
                  } else {
                     this.burstPos[i * 2] = (short)(this.originX + 32 * i);
                     this.burstPos[i * 2 + 1] = 0;
                     this.burstKind[i] = 2;
                     this.burstVel[i * 2] = -4;
                     this.burstVel[i * 2 + 1] = 4;
                  }
               } else if(this.nextCycle(0, 2) == 0) {
                  this.burstPos[i * 2] = (short)(this.originX + 32 * i - this.height);
                  this.burstPos[i * 2 + 1] = this.height;
                  this.burstKind[i] = 0;
                  this.burstVel[i * 2] = 4;
                  this.burstVel[i * 2 + 1] = -4;
               } else {
                  this.burstPos[i * 2] = this.width;
                  this.burstPos[i * 2 + 1] = (short)(this.height - this.width + (this.originX + 32 * i - this.height));
                  this.burstKind[i] = 2;
                  this.burstVel[i * 2] = -4;
                  this.burstVel[i * 2 + 1] = 4;
               }
            } else if(this.originY - 32 * (i - this.segmentCount / 2) > 0) {
               if(this.nextCycle(0, 2) == 0) {
                  this.burstPos[i * 2] = 0;
                  this.burstPos[i * 2 + 1] = (short)(this.originY - 32 * (i - this.segmentCount / 2));
                  this.burstKind[i] = 1;
                  this.burstVel[i * 2] = 4;
                  this.burstVel[i * 2 + 1] = 4;
               } else {
                  this.burstPos[i * 2] = (short)(this.width - (this.originY - 32 * (i - this.segmentCount / 2)));
                  this.burstPos[i * 2 + 1] = this.height;
                  this.burstKind[i] = 3;
                  this.burstVel[i * 2] = -4;
                  this.burstVel[i * 2 + 1] = -4;
               }
            } else if(this.nextCycle(0, 2) == 0) {
               this.burstPos[i * 2] = (short)(32 * (i - this.segmentCount / 2) - this.originY);
               this.burstPos[i * 2 + 1] = 0;
               this.burstKind[i] = 1;
               this.burstVel[i * 2] = 4;
               this.burstVel[i * 2 + 1] = 4;
            } else {
               this.burstPos[i * 2] = this.width;
               this.burstPos[i * 2 + 1] = (short)(this.width - 32 * (i - this.segmentCount / 2) - this.originY);
               this.burstKind[i] = 3;
               this.burstVel[i * 2] = -4;
               this.burstVel[i * 2 + 1] = -4;
            }
         }
         break;
      case 2:
         this.effectStep = 0;
         this.segmentCount = 9;
         this.burstRects = GameData.burstRects[this.kind * 2 + this.side];
         this.burstPos = new short[this.segmentCount * 2];
         this.burstTarget = new short[this.segmentCount * 2];
         this.burstVel = new short[this.segmentCount];

         // one random point in each cell of a 3x3 grid
         for(int i = 0; i < this.segmentCount; ++i) {
            // Kind 2 picks one random point per cell of a 3 by 3 grid. Each cell is a seventh of
            // the screen wide and high, with cells 2/7 apart, so for width 240 the x ranges are 34
            // to 67, 102 to 135 and 171 to 204. Each point's rising column starts at the bottom
            // edge in burstTarget, and burstVel is its arms' starting spread.
            this.burstPos[2 * i] = this.randomRange(this.width / 7 + i % 3 * this.width * 2 / 7, this.width * 2 / 7 + i % 3 * this.width * 2 / 7);
            this.burstPos[2 * i + 1] = this.randomRange(this.height / 7 + i / 3 * this.height * 2 / 7, this.height * 2 / 7 + i / 3 * this.height * 2 / 7);
            this.burstVel[i] = 6;
            this.burstTarget[2 * i] = this.burstPos[2 * i];
            this.burstTarget[2 * i + 1] = this.height;
         }
         break;
      case 3:
         this.effectStep = 0;
         this.segmentCount = 6;
         this.burstRects = GameData.burstRects[this.kind * 2 + this.side];
         this.burstPos = new short[this.segmentCount * 2];

         for(int i = 0; i < this.segmentCount; ++i) {
            // Kind 3 picks six points in a 2 by 3 grid: columns a fifth wide at 1/5 and 3/5 of the
            // width, and rows as in kind 2's first three.
            this.burstPos[2 * i] = this.randomRange(this.width / 5 + i % 2 * this.width * 2 / 5, this.width * 2 / 5 + i % 2 * this.width * 2 / 5);
            this.burstPos[2 * i + 1] = this.randomRange(this.height / 7 + i / 2 * this.height * 2 / 7, this.height * 2 / 7 + i / 2 * this.height * 2 / 7);
         }
         break;
      default:
         break;
      }

   }

   private void clearBurst() {
      this.burstRects = null;
      this.burstPos = null;
      this.burstTarget = null;
      this.burstKind = null;
      this.burstVel = null;
   }

   private void drawBurst(Graphics g) {
      // Advances the active burst one step per call. effectStep rises after every call, including
      // the one that clears bursting.
      if(this.bursting) {
         switch(this.kind) {
         case 0:
            // Kind 0, steps 0 to 4: the trail grows by one segment per step, and segment i is
            // drawn (effectStep - i) * 15 pixels behind the head.
            if(this.effectStep < 5) {
               this.burstPos[0] += this.burstVel[0];
               this.burstPos[1] += this.burstVel[1];

               for(int i = 0; i < this.effectStep; ++i) {
                  this.drawWrapped(g, this.sheet, this.burstRects[i][0], this.burstRects[i][1], this.burstRects[i][2], this.burstRects[i][3], this.burstPos[0] - this.burstRects[i][4] - this.burstVel[0] * (this.effectStep - i), this.burstPos[1] - this.burstRects[i][5] - this.burstVel[1] * (this.effectStep - i));
               }
               break;
            }

            // Steps 5 to 8 shrink the trail from its tail, step 9 shows only the head from row 3,
            // and step 10 ends the burst after the head has moved 150 pixels. drawWrapped repeats
            // each piece one screen length back, so pieces that leave the screen reappear at the
            // far edge.
            if(this.effectStep < 9) {
               this.burstPos[0] += this.burstVel[0];
               this.burstPos[1] += this.burstVel[1];

               for(int i = this.effectStep - 5; i < 4; ++i) {
                  this.drawWrapped(g, this.sheet, this.burstRects[i][0], this.burstRects[i][1], this.burstRects[i][2], this.burstRects[i][3], this.burstPos[0] - this.burstRects[i][4] - this.burstVel[0] * (4 - i), this.burstPos[1] - this.burstRects[i][5] - this.burstVel[1] * (4 - i));
               }
               break;
            }

            if(this.effectStep < 10) {
               this.burstPos[0] += this.burstVel[0];
               this.burstPos[1] += this.burstVel[1];
               this.drawWrapped(g, this.sheet, this.burstRects[3][0], this.burstRects[3][1], this.burstRects[3][2], this.burstRects[3][3], this.burstPos[0] - this.burstRects[3][4], this.burstPos[1] - this.burstRects[3][5]);
               break;
            }

            this.bursting = false;
            break;
         case 1:
            // Kind 1, first phase: a ring of markers is added every three steps. The newest ring
            // animates through phases 0, 1 and 2, and older rings stay at phase 2. Ring r places
            // 2r + 1 markers per quadrant, 32 pixels apart, on a diamond 64r from the centre. With
            // height 320 this phase lasts (10 - 1) * 3 / 2 = 13 steps.
            if(this.effectStep < (this.height / 32 - 1) * 3 / 2) {
               for(int ring = 0; ring < this.effectStep / 3 + 1; ++ring) {
                  if(ring == this.effectStep / 3) {
                     for(int s = 0; s < ring * 2 + 1; ++s) {
                        this.drawMarker(g, this.posX - ring * 64 + 32 * s, this.posY - 32 * s, this.effectStep % 3);
                        this.drawMarker(g, this.posX - ring * 64 + 32 * s, this.posY + 32 * s, this.effectStep % 3);
                        this.drawMarker(g, this.posX + ring * 64 - 32 * s, this.posY - 32 * s, this.effectStep % 3);
                        this.drawMarker(g, this.posX + ring * 64 - 32 * s, this.posY + 32 * s, this.effectStep % 3);
                     }
                  } else {
                     for(int s = 0; s < ring * 2 + 1; ++s) {
                        this.drawMarker(g, this.posX - ring * 64 + 32 * s, this.posY - 32 * s, 2);
                        this.drawMarker(g, this.posX - ring * 64 + 32 * s, this.posY + 32 * s, 2);
                        this.drawMarker(g, this.posX + ring * 64 - 32 * s, this.posY - 32 * s, 2);
                        this.drawMarker(g, this.posX + ring * 64 - 32 * s, this.posY + 32 * s, 2);
                     }
                  }
               }
               break;
            }

            // The second phase lasts width / 8 steps, 30 for width 240. It draws both line
            // families and moves each element along its line, adding 1 to the magnitude of each
            // velocity component per step. Velocities start at ±4 and only grow, so the division
            // by their absolute value never meets 0.
            if(this.effectStep < (this.height / 32 - 1) * 3 / 2 + this.width / 8) {
               g.setColor(2081535);

               for(int i = 0; i < this.segmentCount; ++i) {
                  g.drawLine(0, this.originX + 32 * i, this.originX + 32 * i, 0);
                  g.drawLine(0, this.originY - 32 * i, this.height - this.originY + 32 * i, this.height);
                  this.drawClipped(g, this.sheet, this.burstRects[this.burstKind[i]][0], this.burstRects[this.burstKind[i]][1], this.burstRects[this.burstKind[i]][2], this.burstRects[this.burstKind[i]][3], this.burstPos[i * 2] - this.burstRects[this.burstKind[i]][4], this.burstPos[i * 2 + 1] - this.burstRects[this.burstKind[i]][5]);
                  this.burstPos[i * 2] += this.burstVel[i * 2];
                  this.burstPos[i * 2 + 1] += this.burstVel[i * 2 + 1];
                  // accelerate away from the start in the current direction
                  this.burstVel[i * 2] += this.burstVel[i * 2] / Math.abs(this.burstVel[i * 2]);
                  this.burstVel[i * 2 + 1] += this.burstVel[i * 2 + 1] / Math.abs(this.burstVel[i * 2 + 1]);
               }
               break;
            }

            this.bursting = false;
            break;
         case 2:
            // Kind 2, steps 0 to 27: every three steps another column starts rising from the
            // bottom at 20 pixels a step and stops at its point. Rows 0 and 1 alternate from step
            // to step.
            if(this.effectStep <= 3 * this.segmentCount) {
               for(int i = 0; i < this.effectStep / 3; ++i) {
                  this.drawClipped(g, this.sheet, this.burstRects[this.effectStep % 2][0], this.burstRects[this.effectStep % 2][1], this.burstRects[this.effectStep % 2][2], this.burstRects[this.effectStep % 2][3], this.burstTarget[i * 2] - this.burstRects[this.effectStep % 2][4], this.burstTarget[i * 2 + 1] - this.burstRects[this.effectStep % 2][5]);
                  this.burstTarget[i * 2 + 1] -= 20;
                  if(this.burstTarget[i * 2 + 1] < this.burstPos[i * 2 + 1]) {
                     this.burstTarget[i * 2 + 1] = this.burstPos[i * 2 + 1];
                  }
               }
               break;
            }

            // For the next 20 steps each point shows its centre plus four arms from rows 2 to 5,
            // placed up, right, down and left at distance burstVel, which starts at 6 and grows by
            // 15 per step.
            if(this.effectStep < 3 * this.segmentCount + 20) {
               for(int i = 0; i < this.segmentCount; ++i) {
                  this.drawClipped(g, this.sheet, this.burstRects[this.effectStep % 2][0], this.burstRects[this.effectStep % 2][1], this.burstRects[this.effectStep % 2][2], this.burstRects[this.effectStep % 2][3], this.burstPos[i * 2] - this.burstRects[this.effectStep % 2][4], this.burstPos[i * 2 + 1] - this.burstRects[this.effectStep % 2][5]);

                  for(int d = 0; d < 4; ++d) {
                     this.drawClipped(g, this.sheet, this.burstRects[2 + d][0], this.burstRects[2 + d][1], this.burstRects[2 + d][2], this.burstRects[2 + d][3], this.burstPos[i * 2] - this.burstRects[2 + d][4] + (d % 2 == 1?(2 - d) * this.burstVel[i]:0), this.burstPos[i * 2 + 1] - this.burstRects[2 + d][5] + (d % 2 == 0?(d - 1) * this.burstVel[i]:0));
                  }

                  this.burstVel[i] += 15;
               }
               break;
            }

            this.bursting = false;
            break;
         case 3:
            // Kind 3: point i plays from step i to i + 5, so the six points start one step apart
            // and the burst lasts 12 steps. Each step draws a base row (0 on the point's first
            // step, 1 after) plus row effectStep - i, so burstRects needs rows 0 to 5.
            if(this.effectStep < this.segmentCount + 6) {
               for(int i = 0; i < this.segmentCount; ++i) {
                  if(this.effectStep < i + 6 && this.effectStep >= i) {
                     this.drawClipped(g, this.sheet, this.burstRects[Math.min(this.effectStep - i, 1)][0], this.burstRects[Math.min(this.effectStep - i, 1)][1], this.burstRects[Math.min(this.effectStep - i, 1)][2], this.burstRects[Math.min(this.effectStep - i, 1)][3], this.burstPos[i * 2] - this.burstRects[Math.min(this.effectStep - i, 1)][4], this.burstPos[i * 2 + 1] - this.burstRects[Math.min(this.effectStep - i, 1)][5]);
                     this.drawClipped(g, this.sheet, this.burstRects[this.effectStep - i][0], this.burstRects[this.effectStep - i][1], this.burstRects[this.effectStep - i][2], this.burstRects[this.effectStep - i][3], this.burstPos[i * 2] - this.burstRects[this.effectStep - i][4], this.burstPos[i * 2 + 1] - this.burstRects[this.effectStep - i][5]);
                  }
               }
               break;
            }

            this.bursting = false;
            break;
         default:
            break;
         }

         ++this.effectStep;
      }

   }

   private void drawMarker(Graphics g, int x, int y, int phase) {
      // Draws one lattice marker around (x, y) on a 16-pixel grid, with no camera offset. Phase 2
      // draws a full diamond 32 pixels from centre to corner plus both inner diagonals. Phase 0
      // draws three lines in one colour, and phase 1 draws those same three in phase 2's colour
      // plus five more in the first colour.
      switch(phase) {
      case 0:
         g.setColor(10742527);
         g.drawLine(x + 16, y - 16, x, y - 32);
         g.drawLine(x + 16, y - 16, x - 16, y + 16);
         g.drawLine(x, y, x + 16, y + 16);
         break;
      case 1:
         g.setColor(2081535);
         g.drawLine(x + 16, y - 16, x, y - 32);
         g.drawLine(x + 16, y - 16, x - 16, y + 16);
         g.drawLine(x, y, x + 16, y + 16);
         g.setColor(10742527);
         g.drawLine(x - 32, y, x, y - 32);
         g.drawLine(x - 16, y - 16, x, y);
         g.drawLine(x - 16, y + 16, x, y + 32);
         g.drawLine(x + 16, y - 16, x + 32, y);
         g.drawLine(x + 16, y + 16, x + 32, y);
         break;
      default:
         g.setColor(2081535);
         g.drawLine(x - 32, y, x, y - 32);
         g.drawLine(x - 16, y + 16, x + 16, y - 16);
         g.drawLine(x, y + 32, x + 32, y);
         g.drawLine(x, y - 32, x + 32, y);
         g.drawLine(x - 16, y - 16, x + 16, y + 16);
         g.drawLine(x - 32, y, x, y + 32);
      }

   }

   /**
    * Draws the looping beam from the muzzle to the beam tip for armed kinds. Side 0 grows
    * upward and side 1 to the right, 45 pixels per tick. tileOffset scrolls the texture by 6
    * pixels per tick plus the movement, and wraps within one tile.
    */
   private void drawBeam(Graphics g) {
      if(this.armed && !this.bursting) {
         int rect = 0;
         // The beam frame alternates with tickCount parity. Kind 0 uses rows level * 2 and level *
         // 2 + 1. Kind 1 uses row level, alternating 3 and 4 at level 3. Kind 2, armed only from
         // level 2, uses 2 and 3 at level 2 and 4 and 5 at level 3.
         switch(this.kind) {
         case 0:
            rect = this.tickCount % 2 == 0?this.level * 2:this.level * 2 + 1;
            break;
         case 1:
            rect = this.level == 3?this.level + (this.tickCount % 2 == 0?0:1):(int)this.level;
            break;
         case 2:
            if(this.level == 2) {
               rect = this.tickCount % 2 == 0?2:3;
               break;
            }

            rect = this.tickCount % 2 == 0?4:5;
            break;
         default:
            break;
         }

         if(this.side == 0) {
            if(this.beamTipY > this.beamEndY) {
               this.beamTipY -= 45;
            }

            if(this.beamTipY < this.beamEndY) {
               this.beamTipY = this.beamEndY;
            }

            // Example with 20-pixel tiles and no movement: 0 - 6 = -6 wraps to (-6 + 40) % 20 =
            // 14, then 8, 2, and -4 wraps to 16. Moving up shrinks the step and slows the scroll.
            this.tileOffset -= 6 + this.velY;
            if(this.tileOffset < 0) {
               this.tileOffset = (short)((this.tileOffset + 2 * this.spriteRects[rect][3]) % this.spriteRects[rect][3]);
            }

            // tile the beam upwards from the character to the scroll position
            int drawY = this.posY + this.offsetY;
            short skip = this.tileOffset;

            // Whole tiles go up from the muzzle until less than one tile remains above the tip,
            // and the first is shortened by skip to scroll the texture. The last piece fills the
            // gap from the tip down using the lower part of the tile.
            while(drawY > this.beamTipY + this.spriteRects[rect][3]) {
               drawY -= this.spriteRects[rect][3] - skip;
               this.drawClipped(g, this.sheet, this.spriteRects[rect][0], this.spriteRects[rect][1], this.spriteRects[rect][2], this.spriteRects[rect][3] - skip, this.posX - this.spriteRects[rect][4] + this.offsetX, drawY);
               skip = 0;
            }

            this.drawClipped(g, this.sheet, this.spriteRects[rect][0], this.spriteRects[rect][1] + this.spriteRects[rect][3] - (drawY - this.beamTipY), this.spriteRects[rect][2], drawY - this.beamTipY, this.posX - this.spriteRects[rect][4] + this.offsetX, this.beamTipY);
            // Resets the end to the top edge, so without a setLimits call the next frame grows the
            // beam to full length.
            this.beamEndY = 0;
         } else {
            if(this.beamTipX < this.beamEndX) {
               this.beamTipX += 45;
            }

            if(this.beamTipX > this.beamEndX) {
               this.beamTipX = this.beamEndX;
            }

            // Moving right shrinks the step and slows the scroll on side 1, as moving up does on
            // side 0.
            this.tileOffset -= 6 - this.velX;
            if(this.tileOffset < 0) {
               this.tileOffset = (short)((this.tileOffset + 2 * this.spriteRects[rect][2]) % this.spriteRects[rect][2]);
            }

            // tile the beam to the right from the character to the scroll position
            int drawX = this.posX + this.offsetX;
            short skip = this.tileOffset;

            // Tiles run rightward, and the first is trimmed on its left by skip. The final piece
            // takes the left part of the tile up to the tip.
            while(drawX < this.beamTipX - this.spriteRects[rect][2]) {
               this.drawClipped(g, this.sheet, this.spriteRects[rect][0] + skip, this.spriteRects[rect][1], this.spriteRects[rect][2] - skip, this.spriteRects[rect][3], drawX, this.posY - this.spriteRects[rect][5] + this.offsetY);
               drawX += this.spriteRects[rect][2] - skip;
               skip = 0;
            }

            this.drawClipped(g, this.sheet, this.spriteRects[rect][0], this.spriteRects[rect][1], this.beamTipX - drawX, this.spriteRects[rect][3], drawX, this.posY - this.spriteRects[rect][5] + this.offsetY);
            // Resets the end to the right edge for the next frame.
            this.beamEndX = this.width;
         }
      }

   }

   private void drawClipped(Graphics g, Image image, int srcX, int srcY, int w, int h, int x, int y) {
      // Draws the source rectangle (srcX, srcY, w, h) of image at world point (x, y), subtracting
      // the camera on the scroll axis only. The clip is set to the destination and the whole image
      // is drawn shifted by the source origin, so only that rectangle shows: srcX 40 drawn at x
      // 100 with camera 0 puts the image at 60. The clip is then restored to the full screen for
      // later draws.
      g.setClip(x - (this.side == 0?this.cameraX:(short)0), y - (this.side == 0?(short)0:this.cameraY), w, h);
      g.drawImage(image, x - (this.side == 0?this.cameraX:(short)0) - srcX, y - (this.side == 0?(short)0:this.cameraY) - srcY, 0);
      g.setClip(0, 0, this.width, this.height);
   }

   // draws the region and its copy shifted by one screen length
   private void drawWrapped(Graphics g, Image image, int srcX, int srcY, int w, int h, int x, int y) {
      g.setClip(x, y, w, h);
      g.drawImage(image, x - srcX, y - srcY, 0);
      g.setClip(0, 0, this.width, this.height);
      // The copy goes to y + height on side 0 and x - width on side 1, one screen length behind
      // the kind 0 bolt's travel. No camera offset is applied to either copy.
      if(this.side == 0) {
         g.setClip(x, y + this.height, w, h);
         g.drawImage(image, x - srcX, y + this.height - srcY, 0);
         g.setClip(0, 0, this.width, this.height);
      } else {
         g.setClip(x - this.width, y, w, h);
         g.drawImage(image, x - this.width - srcX, y - srcY, 0);
         g.setClip(0, 0, this.width, this.height);
      }

   }

   // steps a counter through [min, max) and wraps back to min
   private int nextCycle(int min, int max) {
      // Example: nextCycle(0, 2) from 0 gives 1, then 0 as 2 wraps, then 1. Because the counter is
      // shared, a value left by one range can start the other: after -1 from the jitter range,
      // nextCycle(0, 2) returns 0.
      ++this.cycleCounter;
      if(this.cycleCounter >= max) {
         this.cycleCounter = min;
      }

      return this.cycleCounter;
   }

   private short randomRange(int min, int max) {
      // Returns a value in [min, max), and max must exceed min or the modulo divides by zero. Only
      // initBurst uses it, to scatter the kind 2 and kind 3 points.
      return (short)(Math.abs(this.random.nextInt()) % (max - min) + min);
   }

   // integer square root
   private static int isqrt(int value) {
      // Bit-by-bit method. bit starts at 2 to the 30th and drops by a factor of 4 each pass, and
      // result ends as the floor of the square root: 2500 gives 50 and 99 gives 9. value must not
      // be negative.
      int result = 0;
      int bit = 1073741824;

      while(bit > 0) {
         if(value >= result + bit) {
            value -= result + bit;
            result = (result >> 1) + bit;
         } else {
            result >>= 1;
         }

         bit >>= 2;
      }

      return result;
   }
}
