/*
 * Pooled enemy that deploy re-initialises and paint then drives once per frame. Each paint draws
 * the beam, the body and the turrets, then runs update to steer, fire and expire, then aimTurrets
 * to turn and fire the attached turrets. target stores the latest target in eX and eY along with
 * an aim vector of length about 8; update and aimTurrets read these on later frames. Bullets are
 * not owned here: fireBullet sets up the first inactive entry of the shared AnimatedSprite array
 * given to the constructor. getBounds and getBeamBox report hit areas and damage lowers hit
 * points, and the enemy returns itself to the pool through undeploy when its hit points, elapsed
 * time or position rules say so.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Enemy {
   private static final byte MAX_DELAY = 15;
   private static final byte HALF_DELAY = 8;
   /**
    * Shared bullet slots; fireBullet scans the first poolCap of them for one that is not active.
    */
   private AnimatedSprite[] pool;
   /**
    * Number of pool entries fireBullet may use; it must not exceed pool.length or the scan indexes
    * past the array.
    */
   private byte poolCap;
   /**
    * Screen size from deploy. Drawing resets the clip to 0, 0, sw, sh after each part, and several
    * behaviours compare the position with half or a third of it.
    */
   private short sw;
   private short sh;
   /**
    * Camera offsets copied at each paint. Only camX is used in scene 0 and only camY in other
    * scenes.
    */
   private short camX;
   private short camY;
   /**
    * Column of GameConfig.enemyStats and row of GameConfig.collisionBoxes; paint, update and
    * getBounds all branch on it.
    */
   private byte type;
   /**
    * Sub-behaviour within a type. Type 4 rewrites it in update, which also changes the orientation
    * that paint draws it with.
    */
   private byte mode;
   /**
    * Scene 0 subtracts the camera x when drawing and fires the beam downwards; other values
    * subtract the camera y and fire the beam leftwards.
    */
   private byte scene;
   /**
    * Passed unchanged to every bullet this enemy sets up.
    */
   private short span;
   /**
    * Lowered by damage; the enemy is undeployed as soon as this is zero or less.
    */
   private short hp;
   private short contactDamage;
   private short points;
   /**
    * Position. During one paint, animate moves it by the path deltas and update then moves it by
    * velX and velY.
    */
   private short x;
   private short y;
   /**
    * Per-frame step added to x and y at the end of update. Because these are bytes, sums past 127
    * wrap when they are stored back.
    */
   private byte velX;
   private byte velY;
   /**
    * Per-step change that several behaviours add to velX and velY, either every frame or every few
    * frames.
    */
   private byte dirX;
   private byte dirY;
   /**
    * Pool flag, true from deploy until undeploy.
    */
   private boolean used;
   /**
    * Frames since deploy. paint increments it after update, so update sees 0 on the first frame;
    * most timed actions and expiry checks read it.
    */
   private int time;
   private Image sprites;
   private Image effectSheet;
   /**
    * One row per animation. Each frame takes four bytes: a frame id into frames, a delay in
    * paints, dx and dy.
    */
   private byte[][] path;
   /**
    * Parts of each frame as {partRects row, x offset, y offset}, relative to the enemy position.
    */
   private short[][][] frames;
   /**
    * Sprite sheet rectangles; columns 0 to 3 are source x, source y, width and height.
    */
   private short[][] partRects;
   /**
    * Current path row; frameCount is that row's length divided by four.
    */
   private byte anim;
   private byte frameCount;
   private byte frameIndex;
   /**
    * Paints spent on the current frame so far, compared with the frame's delay byte.
    */
   private byte frameDelay;
   /**
    * Read differently per type: the first shot time for type 1 modes 0 and 1, the start of the
    * downward drift for type 9, the start of the three-shot burst for type 11, and a branch switch
    * for type 10 mode 3.
    */
   private short spawnWait;
   private byte shotCount;
   /**
    * Cap on counted volleys. Type 1 modes 4 and 6 read it instead to pick their firing pattern,
    * and they never count shots.
    */
   private short shotLimit;
   /**
    * Target position from the last target call. deploy does not reset it, so a reused enemy keeps
    * the previous target until target is called again.
    */
   private short eX;
   private short eY;
   /**
    * Aim vector of length about 8 toward eX, eY, used for aimed shots.
    */
   private byte aimX;
   private byte aimY;
   /**
    * Set by type 2 mode 2 when it stops; while it is true, drawBeam draws and grows the beam.
    */
   private boolean firingBeam;
   /**
    * Beam length in segments. It is reset to 0 when firing starts and grows by 3 each paint.
    */
   private short beamLength;
   /**
    * Row of GameConfig.collisionBoxes held by reference. For most types getBounds returns it as it
    * is; type 9 holds two four-byte boxes in it.
    */
   private byte[] hitBoxes;
   /**
    * Type 3 calls spawnMonster on it near the end of its animation.
    */
   private EnemySpawner spawner;
   /**
    * Jitter box for types 5, 6 and 7, set around the spawn point in deploy. update shifts it by
    * the velocity every frame, so the box travels with the enemy.
    */
   private short minX;
   private short minY;
   private short maxX;
   private short maxY;
   /**
    * Main turrets: offsets from x, y, a facing sector from facing, per-sector sprite rows, and the
    * bullet velocity that aimTurrets computes.
    */
   private byte turretCount;
   private byte[] turretX;
   private byte[] turretY;
   private byte[] turretFacing;
   private short[][] turretRects;
   private byte[] turretVX;
   private byte[] turretVY;
   /**
    * Left turret pair of type 12; these turrets never face right.
    */
   private byte leftTurretCount;
   private byte[] leftTurretX;
   private byte[] leftTurretY;
   private byte[] leftTurretFacing;
   private short[][] leftTurretRects;
   private byte[] leftTurretVX;
   private byte[] leftTurretVY;
   /**
    * Right turret pair of type 12; these turrets never face left.
    */
   private byte rightTurretCount;
   private byte[] rightTurretX;
   private byte[] rightTurretY;
   private byte[] rightTurretFacing;
   private short[][] rightTurretRects;
   private byte[] rightTurretVX;
   private byte[] rightTurretVY;
   /**
    * Chain positions for type 8. Index 0 is the head and indexes 1 to 4 trail it.
    */
   private short[] segmentX;
   private short[] segmentY;
   private short[][] segmentRects;
   private Random random = new Random();

   /**
    * Only the pool, its size and the spawner are kept for the object's whole life. Every other
    * field is set by deploy, and the enemy starts inactive.
    */
   public Enemy(AnimatedSprite[] pool, byte poolCap, EnemySpawner spawner) {
      this.pool = pool;
      this.poolCap = poolCap;
      this.used = false;
      this.spawner = spawner;
   }

   /**
    * Re-initialises a pooled enemy. Hit points, contact damage and points come from the type
    * column of GameConfig.enemyStats, and the start animation is picked from type and mode.
    * startDefaultAnimation needs path, type and mode, so it runs after those are set.
    */
   public void deploy(short screenWidth, short screenHeight, byte type, byte mode, byte scene, short span, short x, short y, Image sprites, Image effectSheet, byte[][] path, short[][][] frames, short[][] partRects, byte velX, byte velY, byte dirX, byte dirY, short spawnWait, short shotLimit) {
      this.sw = screenWidth;
      this.sh = screenHeight;
      this.type = type;
      this.scene = scene;
      this.span = span;
      this.mode = mode;
      this.hp = GameConfig.enemyStats[0][type];
      this.contactDamage = GameConfig.enemyStats[1][type];
      this.points = GameConfig.enemyStats[2][type];
      this.x = x;
      this.y = y;
      this.used = true;
      this.time = 0;
      this.sprites = sprites;
      this.effectSheet = effectSheet;
      this.path = path;
      this.frames = frames;
      this.partRects = partRects;
      this.velX = velX;
      this.velY = velY;
      this.dirX = dirX;
      this.dirY = dirY;
      this.startDefaultAnimation();
      this.spawnWait = spawnWait;
      this.shotLimit = shotLimit;
      this.shotCount = 0;
      this.firingBeam = false;
      // The row is shared, not copied, so every enemy of a type reads the same bytes.
      this.hitBoxes = GameConfig.collisionBoxes[type];
      switch(type) {
      case 9:
         this.turretCount = 3;
         // The arrays are sized for three turrets before the mode is read. Modes 0 to 2 then set
         // the count to 0, which hides and silences every turret while the arrays stay allocated.
         this.turretX = new byte[this.turretCount];
         this.turretY = new byte[this.turretCount];
         this.turretFacing = new byte[this.turretCount];
         // Turret sprites are partRects rows 4 to 11, one per facing sector from facing().
         this.turretRects = new short[8][];

         for(int i = 0; i < 8; ++i) {
            this.turretRects[i] = partRects[i + 4];
         }

         this.turretVX = new byte[this.turretCount];
         this.turretVY = new byte[this.turretCount];
         // The offsets start at 0 in the fresh arrays, so a mode above 5 keeps three turrets
         // stacked on the centre.
         switch(mode) {
         case 0:
            this.turretCount = 0;
            break;
         case 1:
            this.turretCount = 0;
            break;
         case 2:
            this.turretCount = 0;
            break;
         case 3:
            // Mode 3 lines the turrets up vertically at y offsets 0, -12 and 12.
            this.turretX[0] = 0;
            this.turretY[0] = 0;
            this.turretX[1] = 0;
            this.turretY[1] = (byte)(this.turretY[0] - 12);
            this.turretX[2] = 0;
            this.turretY[2] = (byte)(this.turretY[0] + 12);
            break;
         case 4:
            // Modes 4 and 5 line them up horizontally at x offsets 0, -12 and 12.
            this.turretX[0] = 0;
            this.turretY[0] = 0;
            this.turretX[1] = (byte)(this.turretX[0] - 12);
            this.turretY[1] = 0;
            this.turretX[2] = (byte)(this.turretX[0] + 12);
            this.turretY[2] = 0;
            break;
         case 5:
            this.turretX[0] = 0;
            this.turretY[0] = 0;
            this.turretX[1] = (byte)(this.turretX[0] - 12);
            this.turretY[1] = 0;
            this.turretX[2] = (byte)(this.turretX[0] + 12);
            this.turretY[2] = 0;
         }

         // The side turret arrays stay null for type 9; the zero counts keep drawTurrets and
         // aimTurrets from reading them.
         this.rightTurretCount = 0;
         this.leftTurretCount = 0;
         break;
      case 12:
         this.turretCount = 3;
         // Three main turrets sit on the vertical centre line: 57 below the centre, and 18 and 59
         // above it.
         this.turretX = new byte[]{0, 0, 0};
         this.turretY = new byte[]{57, -18, -59};
         this.turretFacing = new byte[this.turretCount];
         this.turretRects = new short[8][];
         // Sector-to-sprite mapping for the three main turrets. Index i is the facing sector and
         // the value is the partRects row drawn for it.
         this.turretRects[0] = partRects[3];
         this.turretRects[1] = partRects[8];
         this.turretRects[2] = partRects[5];
         this.turretRects[3] = partRects[9];
         this.turretRects[4] = partRects[4];
         this.turretRects[5] = partRects[7];
         this.turretRects[6] = partRects[2];
         this.turretRects[7] = partRects[6];
         this.turretVX = new byte[this.turretCount];
         this.turretVY = new byte[this.turretCount];
         // The left pair sits 17 and 22 left of centre. The right pair mirrors it on x and uses
         // the same y offsets.
         this.leftTurretCount = 2;
         this.leftTurretX = new byte[]{-17, -22};
         this.leftTurretY = new byte[]{70, -37};
         // leftTurretFacing and rightTurretFacing are sized by leftTurretCount (2). The left and
         // right velocity arrays are sized by turretCount (3), which is larger, so indexes 0 and 1
         // are in range.
         this.leftTurretFacing = new byte[this.leftTurretCount];
         this.leftTurretRects = new short[8][];
         this.leftTurretRects[0] = partRects[11];
         this.leftTurretRects[1] = partRects[15];
         this.leftTurretRects[2] = partRects[13];
         this.leftTurretRects[3] = partRects[16];
         this.leftTurretRects[4] = partRects[12];
         this.leftTurretRects[5] = partRects[17];
         this.leftTurretRects[6] = partRects[10];
         this.leftTurretRects[7] = partRects[14];
         this.leftTurretVX = new byte[this.turretCount];
         this.leftTurretVY = new byte[this.turretCount];
         this.rightTurretCount = 2;
         this.rightTurretX = new byte[]{17, 22};
         this.rightTurretY = new byte[]{70, -37};
         this.rightTurretFacing = new byte[this.leftTurretCount];
         this.rightTurretRects = new short[8][];
         this.rightTurretRects[0] = partRects[11];
         this.rightTurretRects[1] = partRects[15];
         this.rightTurretRects[2] = partRects[13];
         this.rightTurretRects[3] = partRects[16];
         this.rightTurretRects[4] = partRects[12];
         this.rightTurretRects[5] = partRects[17];
         this.rightTurretRects[6] = partRects[10];
         this.rightTurretRects[7] = partRects[14];
         this.rightTurretVX = new byte[this.turretCount];
         this.rightTurretVY = new byte[this.turretCount];
         break;
      default:
         // No turrets; the zero counts make drawTurrets and aimTurrets skip this enemy.
         this.turretCount = 0;
         this.leftTurretCount = 0;
         this.rightTurretCount = 0;
      }

      // Movement bounds around the spawn point for the jittering enemy types
      switch(type) {
      // Type 5 modes 2 and 3 wrap within 3 units each way, type 6 mode 1 clamps within 20, and
      // type 7 clamps x within 16. Other types keep the old bounds, which only these types read.
      case 5:
         switch(mode) {
         case 2:
         case 3:
            this.minX = (short)(x - 3);
            this.minY = (short)(y - 3);
            this.maxX = (short)(x + 3);
            this.maxY = (short)(y + 3);
            break;
         default:
            break;
         }
         break;
      case 6:
         switch(mode) {
         case 1:
            this.minX = (short)(x - 20);
            this.minY = (short)(y - 20);
            this.maxX = (short)(x + 20);
            this.maxY = (short)(y + 20);
            break;
         default:
            break;
         }
         break;
      case 7:
         this.minX = (short)(x - 16);
         this.minY = (short)(y - 16);
         this.maxX = (short)(x + 16);
         this.maxY = (short)(y + 16);
      }

      if(type == 8) {
         // Each row is {source x, source y, width, height, anchor x, anchor y}. Rows 0 to 3 are
         // the head facing up, down, left and right, and row 4 is a body segment.
         this.segmentRects = new short[][]{{0, 8, 9, 8, 4, 3}, {0, 0, 9, 8, 4, 4}, {1, 25, 8, 9, 3, 4}, {1, 16, 8, 9, 4, 4}, {2, 34, 7, 7, 3, 3}};
         this.segmentX = new short[5];
         this.segmentY = new short[5];
         // The head starts at the spawn point with the body stacked 6 apart: above it in modes 0
         // and 1, below it in modes 2 and 3. For example, with y = 100 and mode 0 the body sits at
         // 94, 88, 82 and 76.
         this.segmentX[0] = x;
         this.segmentY[0] = y;
         switch(mode) {
         case 0:
         case 1:
            for(int i = 1; i < 5; ++i) {
               this.segmentX[i] = this.segmentX[i - 1];
               this.segmentY[i] = (short)(this.segmentY[i - 1] - 6);
            }

            return;
         case 2:
         case 3:
            for(int i = 1; i < 5; ++i) {
               this.segmentX[i] = this.segmentX[i - 1];
               this.segmentY[i] = (short)(this.segmentY[i - 1] + 6);
            }
         default:
         }
      }

   }

   /**
    * Drops the image and table references and zeroes the turret counts. update may call this in
    * the middle of a paint, and aimTurrets still runs afterwards; the zero counts keep it away
    * from the nulled arrays. x, the velocity and firingBeam keep their values.
    */
   public void undeploy() {
      this.used = false;
      this.sprites = null;
      this.effectSheet = null;
      this.path = null;
      this.frames = null;
      this.partRects = null;
      this.hitBoxes = null;
      this.turretCount = 0;
      this.leftTurretCount = 0;
      this.rightTurretCount = 0;
      this.turretX = null;
      this.turretY = null;
      this.turretFacing = null;
      this.turretRects = null;
      this.turretVX = null;
      this.turretVY = null;
      this.leftTurretX = null;
      this.leftTurretY = null;
      this.leftTurretFacing = null;
      this.leftTurretRects = null;
      this.leftTurretVX = null;
      this.leftTurretVY = null;
      this.rightTurretX = null;
      this.rightTurretY = null;
      this.rightTurretFacing = null;
      this.rightTurretRects = null;
      this.rightTurretVX = null;
      this.rightTurretVY = null;
      this.segmentRects = null;
      this.segmentX = null;
      this.segmentY = null;
   }

   /**
    * Drawing order sets layering: the beam first, then the body over it, then the turrets over the
    * body.
    */
   public void paint(Graphics graphics, short cameraX, short cameraY) {
      this.camX = cameraX;
      this.camY = cameraY;
      this.drawBeam(graphics);
      // Type 8 draws only its chain and never steps a path animation.
      if(this.type == 8) {
         this.drawSegments(graphics);
      } else if(this.type == 4) {
         // For type 4 the mode picks the orientation: mode 0 is drawn plain, mode 1 mirrored, and
         // modes 2 and 3 turned sideways.
         switch(this.mode) {
         case 0:
            this.animate(graphics);
            break;
         case 1:
            this.animateTransformed(graphics, 0);
            break;
         case 2:
            this.animateTransformed(graphics, 1);
            break;
         case 3:
            this.animateTransformed(graphics, 2);
         }
      } else if(this.type == 5) {
         // Type 5 mode 1 and type 9 modes 1 and 4 are drawn mirrored; the mirrored draw also
         // negates the path's x step.
         if(this.mode == 1) {
            this.animateTransformed(graphics, 0);
         } else {
            this.animate(graphics);
         }
      } else if(this.type == 9) {
         if(this.mode == 1 || this.mode == 4) {
            this.animateTransformed(graphics, 0);
         } else {
            this.animate(graphics);
         }
      } else {
         this.animate(graphics);
      }

      // The turret facings drawn here come from the previous aimTurrets call, so on the first
      // frame every turret shows sector 0.
      this.drawTurrets(graphics);
      // Movement and firing run after drawing, so what is drawn is last frame's position. Velocity
      // set inside update is applied in the same call.
      this.update();
      this.aimTurrets();
      // time increments last, so a condition such as time == 15 in update holds on the sixteenth
      // paint.
      ++this.time;
   }

   /**
    * Stores the target for update and aimTurrets, which read it during later paints.
    */
   public void target(short targetX, short targetY) {
      this.eX = targetX;
      this.eY = targetY;
      // A target aligned on one axis gets an exact 8 on the other axis and skips the square root.
      if(targetX == this.x) {
         this.aimX = 0;
         this.aimY = (byte)(targetY < this.y?-8:8);
      } else if(targetY == this.y) {
         this.aimX = (byte)(targetX < this.x?-8:8);
         this.aimY = 0;
      } else {
         // Scales the direction to the target to a length of about 8 using integer maths. For
         // example dx = 30 and dy = 40 give a distance of 50, so aimX = 240 / 50 = 4 and aimY =
         // 320 / 50 = 6. The two branches above take the axis-aligned cases, so the distance is
         // never zero here.
         int distance = this.isqrt((targetX - this.x) * (targetX - this.x) + (targetY - this.y) * (targetY - this.y));
         this.aimX = (byte)(8 * (targetX - this.x) / distance);
         this.aimY = (byte)(8 * (targetY - this.y) / distance);
      }

   }

   public byte getType() {
      return this.type;
   }

   public short getX() {
      return this.x;
   }

   public short getY() {
      return this.y;
   }

   /**
    * For type 15 the four values are the x offset, y offset, width and height relative to the
    * enemy. The other cases return four bytes from hitBoxes in the same slots.
    */
   public byte[] getBounds() {
      byte offset;
      switch(this.type) {
      // Type 9 uses the first box in modes 0 and 3 and the second box, from offset 4, otherwise. A
      // fresh four-byte array is built on each call.
      case 9:
         switch(this.mode) {
         case 0:
         case 3:
            offset = 0;
            return new byte[]{this.hitBoxes[offset], this.hitBoxes[offset + 1], this.hitBoxes[offset + 2], this.hitBoxes[offset + 3]};
         case 1:
         case 2:
         default:
            offset = 4;
            return new byte[]{this.hitBoxes[offset], this.hitBoxes[offset + 1], this.hitBoxes[offset + 2], this.hitBoxes[offset + 3]};
         }
      // Type 15 is a column whose height follows frameIndex in units of 16. Modes 0 to 6 grow
      // upward from y + 1, and modes 7 to 13 grow downward from y - 1.
      case 15:
         short boxX;
         short boxY;
         short boxW;
         short boxH;
         switch(this.mode) {
         case 0:
            boxX = -4;
            // Mode 0 grows without shrinking. For example, at frameIndex 2 the box has y offset
            // -31 and height 32.
            boxY = (short)(1 - 16 * this.frameIndex);
            boxW = 8;
            boxH = (short)(16 * this.frameIndex);
            break;
         case 1:
            boxX = -4;
            boxY = (short)(1 - 16 * this.frameIndex);
            boxW = 8;
            // Modes 1 to 6 rise to a peak and fall again, with mode k peaking at frameIndex k + 1.
            // For mode 1 at frameIndex 3 the height is 16 * (4 - 3) = 16 while the top stays at 1
            // - 48 = -47, so only the top 16 of the column counts.
            boxH = (short)(16 * (this.frameIndex <= 2?this.frameIndex:4 - this.frameIndex));
            break;
         case 2:
            boxX = -4;
            boxY = (short)(1 - 16 * this.frameIndex);
            boxW = 8;
            boxH = (short)(16 * (this.frameIndex <= 3?this.frameIndex:6 - this.frameIndex));
            break;
         case 3:
            boxX = -4;
            boxY = (short)(1 - 16 * this.frameIndex);
            boxW = 8;
            boxH = (short)(16 * (this.frameIndex <= 4?this.frameIndex:8 - this.frameIndex));
            break;
         case 4:
            boxX = -4;
            boxY = (short)(1 - 16 * this.frameIndex);
            boxW = 8;
            boxH = (short)(16 * (this.frameIndex <= 5?this.frameIndex:10 - this.frameIndex));
            break;
         case 5:
            boxX = -4;
            boxY = (short)(1 - 16 * this.frameIndex);
            boxW = 8;
            boxH = (short)(16 * (this.frameIndex <= 6?this.frameIndex:12 - this.frameIndex));
            break;
         case 6:
            boxX = -4;
            boxY = (short)(1 - 16 * this.frameIndex);
            boxW = 8;
            boxH = (short)(16 * (this.frameIndex <= 7?this.frameIndex:14 - this.frameIndex));
            break;
         case 7:
            boxX = -4;
            // The downward modes fix the top edge at -1 and change only the height; modes 8 to 13
            // follow the same peaks as modes 1 to 6.
            boxY = -1;
            boxW = 8;
            boxH = (short)(16 * this.frameIndex);
            break;
         case 8:
            boxX = -4;
            boxY = -1;
            boxW = 8;
            boxH = (short)(16 * (this.frameIndex <= 2?this.frameIndex:4 - this.frameIndex));
            break;
         case 9:
            boxX = -4;
            boxY = -1;
            boxW = 8;
            boxH = (short)(16 * (this.frameIndex <= 3?this.frameIndex:6 - this.frameIndex));
            break;
         case 10:
            boxX = -4;
            boxY = -1;
            boxW = 8;
            boxH = (short)(16 * (this.frameIndex <= 4?this.frameIndex:8 - this.frameIndex));
            break;
         case 11:
            boxX = -4;
            boxY = -1;
            boxW = 8;
            boxH = (short)(16 * (this.frameIndex <= 5?this.frameIndex:10 - this.frameIndex));
            break;
         case 12:
            boxX = -4;
            boxY = -1;
            boxW = 8;
            boxH = (short)(16 * (this.frameIndex <= 6?this.frameIndex:12 - this.frameIndex));
            break;
         case 13:
            boxX = -4;
            boxY = -1;
            boxW = 8;
            boxH = (short)(16 * (this.frameIndex <= 7?this.frameIndex:14 - this.frameIndex));
            break;
         default:
            // Modes above 13 use the table box.
            return this.hitBoxes;
         }

         // The byte casts hold while frameIndex is 8 or less; 1 - 16 * 8 = -127 is the last y
         // offset that fits.
         return new byte[]{(byte)boxX, (byte)boxY, (byte)boxW, (byte)boxH};
      default:
         return this.hitBoxes;
      }
   }

   public short getContactDamage() {
      return this.contactDamage;
   }

   /**
    * True for types 3, 4, 9 and 13.
    */
   public boolean isRanged() {
      return this.type == 3 || this.type == 4 || this.type == 9 || this.type == 13;
   }

   public boolean isActive() {
      return this.used;
   }

   public short getPoints() {
      return this.points;
   }

   public boolean isFiringBeam() {
      return this.firingBeam;
   }

   /**
    * False only for type 9.
    */
   public boolean canCollide() {
      return this.type != 9;
   }

   public boolean isFixed() {
      return this.type == 15;
   }

   public boolean isHazard() {
      return this.type == 3;
   }

   /**
    * Unlike getBounds, this returns absolute edges in the order left, top, right, bottom.
    */
   public short[] getBeamBox() {
      short[] box = new short[4];
      if(this.scene == 0) {
         // In scene 0, columns 2, 3 and 4 of bulletRects row 6 are the segment width, the segment
         // height and the x offset. For example, beamLength 6 with height 16 puts the bottom edge
         // 96 below y.
         box[0] = (short)(this.x - GameConfig.bulletRects[6][4]);
         box[2] = (short)(box[0] + GameConfig.bulletRects[6][2]);
         box[1] = this.y;
         // The length uses the full beamLength, while drawBeam stops drawing two segments past the
         // screen edge, so the box can reach further than what is visible.
         box[3] = (short)(box[1] + this.beamLength * GameConfig.bulletRects[6][3]);
      } else {
         // The box reaches left from x by beamLength segments in side scenes, or down from y in
         // scene 0, matching what drawBeam draws.
         box[0] = (short)(this.x - this.beamLength * GameConfig.bulletRects[7][2]);
         box[2] = this.x;
         // Side scenes place the box vertically using column 5 as the y offset and column 3 as the
         // height.
         box[1] = (short)(this.y - GameConfig.bulletRects[7][5]);
         box[3] = (short)(box[1] + GameConfig.bulletRects[7][3]);
      }

      return box;
   }

   /**
    * Type 15 loses no hp, yet the check below still runs, so a hit removes it only if it was
    * deployed with hp at zero or less.
    */
   public void damage(short amount) {
      if(!this.isFixed()) {
         this.hp -= amount;
      }

      if(this.hp <= 0) {
         this.undeploy();
      }

   }

   // Draws the beam segments while it is extended; the beam grows by three segments per frame.
   private void drawBeam(Graphics graphics) {
      // The segment count is the lesser of the current beam length and enough segments to reach
      // the screen edge plus 2, so segments entirely off screen are not drawn. The length keeps
      // growing while firingBeam is on.
      if(this.firingBeam) {
         // Scene 0 stacks the segments downward from y, offset on x by column 4. For example, sh
         // 320, y 100 and segment height 16 cap the count at 220 / 16 + 2 = 15.
         if(this.scene == 0) {
            for(int i = 0; i < Math.min(this.beamLength, (this.sh - this.y) / GameConfig.bulletRects[6][3] + 2); ++i) {
               this.drawClipped(graphics, this.effectSheet, GameConfig.bulletRects[6][0], GameConfig.bulletRects[6][1], GameConfig.bulletRects[6][2], GameConfig.bulletRects[6][3], this.x - GameConfig.bulletRects[6][4], this.y + i * GameConfig.bulletRects[6][3]);
            }
         } else {
            // Side scenes lay the segments leftward, with the first one ending at x. For example,
            // x 100 and width 8 cap the count at 100 / 8 + 2 = 14.
            for(int i = 0; i < Math.min(this.beamLength, this.x / GameConfig.bulletRects[7][2] + 2); ++i) {
               this.drawClipped(graphics, this.effectSheet, GameConfig.bulletRects[7][0], GameConfig.bulletRects[7][1], GameConfig.bulletRects[7][2], GameConfig.bulletRects[7][3], this.x - (i + 1) * GameConfig.bulletRects[7][2], this.y - GameConfig.bulletRects[7][5]);
            }
         }

         // The beam grows after drawing, and update resets beamLength to 0 after this call. As a
         // result, the first paint after firing starts draws nothing and the next one draws three
         // segments.
         this.beamLength += 3;
      }

   }

   private void drawTurrets(Graphics graphics) {
      int i;
      // The turret counts (turretCount, leftTurretCount, rightTurretCount) limit each loop, so
      // types with a count of 0 draw nothing here even when the arrays are null.
      for(i = 0; i < this.turretCount; ++i) {
         // Each sprite is centred on its mount point by subtracting half the rectangle's width and
         // height. The rectangle comes from the sector table, indexed by the turret's facing.
         this.drawClipped(graphics, this.sprites, this.turretRects[this.turretFacing[i]][0], this.turretRects[this.turretFacing[i]][1], this.turretRects[this.turretFacing[i]][2], this.turretRects[this.turretFacing[i]][3], this.x + this.turretX[i] - this.turretRects[this.turretFacing[i]][2] / 2, this.y + this.turretY[i] - this.turretRects[this.turretFacing[i]][3] / 2);
      }

      for(i = 0; i < this.leftTurretCount; ++i) {
         // The left and right pairs use their own sector tables, which deploy fills for type 12.
         this.drawClipped(graphics, this.sprites, this.leftTurretRects[this.leftTurretFacing[i]][0], this.leftTurretRects[this.leftTurretFacing[i]][1], this.leftTurretRects[this.leftTurretFacing[i]][2], this.leftTurretRects[this.leftTurretFacing[i]][3], this.x + this.leftTurretX[i] - this.leftTurretRects[this.leftTurretFacing[i]][2] / 2, this.y + this.leftTurretY[i] - this.leftTurretRects[this.leftTurretFacing[i]][3] / 2);
      }

      for(i = 0; i < this.rightTurretCount; ++i) {
         this.drawClipped(graphics, this.sprites, this.rightTurretRects[this.rightTurretFacing[i]][0], this.rightTurretRects[this.rightTurretFacing[i]][1], this.rightTurretRects[this.rightTurretFacing[i]][2], this.rightTurretRects[this.rightTurretFacing[i]][3], this.x + this.rightTurretX[i] - this.rightTurretRects[this.rightTurretFacing[i]][2] / 2, this.y + this.rightTurretY[i] - this.rightTurretRects[this.rightTurretFacing[i]][3] / 2);
      }

   }

   /**
    * Steps along the path before drawing, so the enemy moves by the current frame's dx and dy and
    * is drawn at the new spot. update then adds its own velocity in the same paint.
    */
   private void animate(Graphics graphics) {
      this.x += this.path[this.anim][this.frameIndex * 4 + 2];
      this.y += this.path[this.anim][this.frameIndex * 4 + 3];
      // The first of the frame's four bytes picks a parts list from frames.
      short[][] parts = this.frames[this.path[this.anim][this.frameIndex * 4]];
      int count = parts.length;

      for(int i = 0; i < count; ++i) {
         // Each part is a sub-rectangle of the sprite sheet, placed at its offset from x, y.
         this.drawClipped(graphics, this.sprites, this.partRects[parts[i][0]][0], this.partRects[parts[i][0]][1], this.partRects[parts[i][0]][2], this.partRects[parts[i][0]][3], this.x + parts[i][1], this.y + parts[i][2]);
      }

      ++this.frameDelay;
      // The counter is incremented before the compare, so a delay of 3 keeps a frame for three
      // paints, and a delay of 0 or 1 keeps it for one.
      if(this.frameDelay >= this.path[this.anim][this.frameIndex * 4 + 1]) {
         this.frameDelay = 0;
         ++this.frameIndex;
         if(this.frameIndex == this.frameCount) {
            // Type 15 holds its last frame rather than looping, which keeps the getBounds size at
            // its final value.
            if(this.type == 15) {
               this.frameIndex = (byte)(this.frameCount - 1);
            } else {
               // Reaching the end restarts the type's default row, so a row chosen in update, such
               // as the type 2 attack, plays once.
               this.startDefaultAnimation();
            }
         }
      }

   }

   // Draws the current frame mirrored/rotated; orientation 0 mirrors horizontally, 1 and 2 turn the frame sideways.
   private void animateTransformed(Graphics graphics, int orientation) {
      short[][] parts = this.frames[this.path[this.anim][this.frameIndex * 4]];
      int count = parts.length;
      switch(orientation) {
      case 0:
         // Mirrored movement: x moves by the negated dx and y moves as in animate.
         this.x -= this.path[this.anim][this.frameIndex * 4 + 2];
         this.y += this.path[this.anim][this.frameIndex * 4 + 3];

         for(int i = 0; i < count; ++i) {
            // A part at offset ox with width w lands at -ox - w, so its right edge sits at -ox.
            // For example, ox 2 and w 10 cover -12 to -2.
            int offsetX = -parts[i][1] - this.partRects[parts[i][0]][2];
            short offsetY = parts[i][2];
            short srcX = this.partRects[parts[i][0]][0];
            short srcY = this.partRects[parts[i][0]][1];
            short srcW = this.partRects[parts[i][0]][2];
            short srcH = this.partRects[parts[i][0]][3];
            graphics.setClip(this.x - (this.scene == 0?this.camX:0) + offsetX, this.y - (this.scene == 0?0:this.camY) + offsetY, srcW, srcH);
            graphics.drawRegion(this.sprites, srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR, this.x - (this.scene == 0?this.camX:0) + offsetX, this.y - (this.scene == 0?0:this.camY) + offsetY, 0);
            graphics.setClip(0, 0, this.sw, this.sh);
         }
         break;
      case 1:
         this.y += this.path[this.anim][this.frameIndex * 4 + 2];
         this.x -= this.path[this.anim][this.frameIndex * 4 + 3];

         for(int i = 0; i < count; ++i) {
            // Turned sideways, the part's y offset becomes a negated x offset shifted by the
            // height, and its x offset becomes the y offset.
            int offsetX = -parts[i][2] - this.partRects[parts[i][0]][3];
            short offsetY = parts[i][1];
            short srcX = this.partRects[parts[i][0]][0];
            short srcY = this.partRects[parts[i][0]][1];
            short srcW = this.partRects[parts[i][0]][2];
            short srcH = this.partRects[parts[i][0]][3];
            // The clip swaps width and height because the region is turned a quarter.
            graphics.setClip(this.x - (this.scene == 0?this.camX:0) + offsetX, this.y - (this.scene == 0?0:this.camY) + offsetY, srcH, srcW);
            // The path's dx is applied to y and its dy to x, negated.
            graphics.drawRegion(this.sprites, srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR_ROT90, this.x - (this.scene == 0?this.camX:0) + offsetX, this.y - (this.scene == 0?0:this.camY) + offsetY, 0);
            graphics.setClip(0, 0, this.sw, this.sh);
         }
         break;
      case 2:
         // Orientation 2 applies dx to y and dy to x without negation.
         this.y += this.path[this.anim][this.frameIndex * 4 + 2];
         this.x += this.path[this.anim][this.frameIndex * 4 + 3];

         for(int i = 0; i < count; ++i) {
            short offsetX = parts[i][2];
            // The part's x offset becomes a negated y offset shifted by the width, and its y
            // offset becomes the x offset.
            int offsetY = -parts[i][1] - this.partRects[parts[i][0]][2];
            short srcX = this.partRects[parts[i][0]][0];
            short srcY = this.partRects[parts[i][0]][1];
            short srcW = this.partRects[parts[i][0]][2];
            short srcH = this.partRects[parts[i][0]][3];
            graphics.setClip(this.x - (this.scene == 0?this.camX:0) + offsetX, this.y - (this.scene == 0?0:this.camY) + offsetY, srcH, srcW);
            graphics.drawRegion(this.sprites, srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR_ROT270, this.x - (this.scene == 0?this.camX:0) + offsetX, this.y - (this.scene == 0?0:this.camY) + offsetY, 0);
            graphics.setClip(0, 0, this.sw, this.sh);
         }
      }

      // The timing matches animate, but there is no hold on the last frame for type 15.
      ++this.frameDelay;
      if(this.frameDelay >= this.path[this.anim][this.frameIndex * 4 + 1]) {
         this.frameDelay = 0;
         ++this.frameIndex;
         if(this.frameIndex == this.frameCount) {
            this.startDefaultAnimation();
         }
      }

   }

   /**
    * Draws the head and body at the positions left by the previous update. The head sprite follows
    * the dominant axis: it faces sideways only when |velX| is more than twice |velY|. For example,
    * velX 5 and velY 2 give 5 > 4 and the right-facing row 3, while velX 4 and velY 2 give 4 > 4
    * false, so velY > 0 picks row 1.
    */
   private void drawSegments(Graphics graphics) {
      if(Math.abs(this.velX) > 2 * Math.abs(this.velY)) {
         if(this.velX > 0) {
            this.drawClipped(graphics, this.sprites, this.segmentRects[3][0], this.segmentRects[3][1], this.segmentRects[3][2], this.segmentRects[3][3], this.segmentX[0] - this.segmentRects[3][4], this.segmentY[0] - this.segmentRects[3][5]);
         } else {
            this.drawClipped(graphics, this.sprites, this.segmentRects[2][0], this.segmentRects[2][1], this.segmentRects[2][2], this.segmentRects[2][3], this.segmentX[0] - this.segmentRects[2][4], this.segmentY[0] - this.segmentRects[2][5]);
         }
      } else if(this.velY > 0) {
         this.drawClipped(graphics, this.sprites, this.segmentRects[1][0], this.segmentRects[1][1], this.segmentRects[1][2], this.segmentRects[1][3], this.segmentX[0] - this.segmentRects[1][4], this.segmentY[0] - this.segmentRects[1][5]);
      } else {
         // The head uses row 0 when it is still or moving up.
         this.drawClipped(graphics, this.sprites, this.segmentRects[0][0], this.segmentRects[0][1], this.segmentRects[0][2], this.segmentRects[0][3], this.segmentX[0] - this.segmentRects[0][4], this.segmentY[0] - this.segmentRects[0][5]);
      }

      // The four body segments all share row 4, each offset by that row's anchor.
      for(int i = 1; i < 5; ++i) {
         this.drawClipped(graphics, this.sprites, this.segmentRects[4][0], this.segmentRects[4][1], this.segmentRects[4][2], this.segmentRects[4][3], this.segmentX[i] - this.segmentRects[4][4], this.segmentY[i] - this.segmentRects[4][5]);
      }

   }

   /**
    * Resets the frame and delay counters. frameCount is the row length divided by four, so a row
    * of 20 bytes has 5 frames.
    */
   private void startAnimation(byte index) {
      this.anim = index;
      this.frameCount = (byte)(this.path[this.anim].length / 4);
      this.frameIndex = 0;
      this.frameDelay = 0;
   }

   /**
    * Picks the starting row. Type 2 starts on row 1, which leaves row 0 for its attack; type 4
    * starts on row 4; type 9 depends on its mode; type 15 uses row mode + 2, so mode 0 uses row 2.
    */
   private void startDefaultAnimation() {
      switch(this.type) {
      case 2:
         this.startAnimation((byte)1);
         break;
      case 4:
         this.startAnimation((byte)4);
         break;
      // Type 8 has no path animation; drawSegments draws it instead.
      case 8:
         break;
      case 9:
         switch(this.mode) {
         case 0:
            this.startAnimation((byte)0);
            break;
         case 1:
         case 2:
            this.startAnimation((byte)1);
            break;
         case 3:
            this.startAnimation((byte)2);
            break;
         case 4:
         case 5:
            this.startAnimation((byte)3);
         }
         break;
      case 15:
         this.startAnimation((byte)(this.mode + 2));
         break;
      default:
         this.startAnimation((byte)0);
      }

   }

   // Fires a bullet from the first free slot of the pool.
   private void fireBullet(byte kind, short startX, short startY, byte speedX, byte speedY) {
      // When all poolCap slots are active the shot is dropped; the callers that count shots still
      // increment shotCount.
      for(byte i = 0; i < this.poolCap; ++i) {
         if(!this.pool[i].isActive()) {
            this.pool[i].setup(this.sw, this.sh, kind, this.scene, this.span, startX, startY, speedX, speedY, this.effectSheet);
            break;
         }
      }

   }

   /**
    * Sets velocity and fires according to type, mode, time and the target, then applies the
    * velocity and, for the jittering types, random offsets. Most branches end with an expiry
    * check. An undeploy there does not end the call, and the remaining steps still run.
    */
   private void update() {
      switch(this.type) {
      case 0:
         switch(this.mode) {
         case 0:
            // Type 0 mode 0 zigzags while drifting right: velX is 8 for 16 frames and -2 for the
            // next 16, a net 96 per 32 frames.
            this.velX = (byte)(3 + (this.time % 32 < 16?5:-5));
            this.velY = 3;
            // Fires straight down on each frame the target is within 10 on x, so the shots come as
            // a burst until shotLimit is reached.
            if(this.shotCount < this.shotLimit && Math.abs(this.eX - this.x) < 10) {
               this.fireBullet((byte)2, this.x, this.y, (byte)0, (byte)8);
               ++this.shotCount;
            }

            if(this.time > 90) {
               this.undeploy();
            }
            break;
         case 1:
            // Mode 1 mirrors mode 0 with -8 and 2, drifting left.
            this.velX = (byte)(-3 + (this.time % 32 < 16?-5:5));
            this.velY = 3;
            if(this.shotCount < this.shotLimit && Math.abs(this.eX - this.x) < 10) {
               this.fireBullet((byte)2, this.x, this.y, (byte)0, (byte)8);
               ++this.shotCount;
            }

            if(this.time > 90) {
               this.undeploy();
            }
            break;
         case 2:
            // Mode 2 zigzags with no drift. The fire test divides time by a fresh random value
            // from 4 to 15 each frame, so time 0 always fires when shotLimit allows.
            this.velX = (byte)(this.time % 32 < 16?-5:5);
            this.velY = 3;
            if(this.shotCount < this.shotLimit && this.time % this.randomBetween(4, 15) == 0) {
               this.fireBullet((byte)2, this.x, this.y, (byte)0, (byte)8);
               ++this.shotCount;
            }

            if(this.time > 90) {
               this.undeploy();
            }
            break;
         case 3:
            // Mode 3 picks a new heading toward the screen centre at times 0, 15, 30 and 45, with
            // a speed of 2 to 4 on each axis.
            if(this.time % 15 == 0 && this.time < 60) {
               if(this.x < this.sw / 2) {
                  this.velX = this.randomBetween(2, 4);
                  this.dirX = 1;
               } else {
                  this.velX = this.randomBetween(-4, -2);
                  this.dirX = -1;
               }

               if(this.y < this.sh / 2) {
                  this.velY = this.randomBetween(2, 4);
                  this.dirY = 1;
               } else {
                  this.velY = this.randomBetween(-4, -2);
                  this.dirY = -1;
               }
            }

            // Before 60 the heading wobbles: dir is added on 7 frames of each 15 and taken away on
            // 8. After 60 the enemy keeps accelerating along the last dir until it is removed
            // after 105.
            if(this.time < 60) {
               this.velX += this.time % 15 < 7?this.dirX:-this.dirX;
               this.velY += this.time % 15 < 7?this.dirY:-this.dirY;
            } else {
               this.velX += this.dirX;
               this.velY += this.dirY;
               if(this.time > 105) {
                  this.undeploy();
               }
            }
            break;
         case 4:
            this.velX = 0;
            this.velY = 3;
            if(this.shotCount < this.shotLimit && Math.abs(this.eX - this.x) < 10) {
               this.fireBullet((byte)2, this.x, this.y, (byte)0, (byte)8);
               ++this.shotCount;
            }

            if(this.time > 90) {
               this.undeploy();
            }
            break;
         case 5:
            // Mode 5 stops at 15 and fires along the aim vector. At 20 it leaves upward, heading
            // left unless the sum of two rolls from 0 to 50 reaches 60.
            if(this.time == 15) {
               this.velX = 0;
               this.velY = 0;
               this.dirX = 0;
               this.dirY = 0;
               if(this.shotCount < this.shotLimit) {
                  this.fireBullet((byte)2, this.x, this.y, this.aimX, this.aimY);
                  ++this.shotCount;
               }
            } else if(this.time == 20) {
               if(this.randomBetween(0, 50) + this.randomBetween(0, 50) < 60) {
                  this.velX = this.randomBetween(-7, -4);
                  this.dirX = -1;
               } else {
                  this.velX = this.randomBetween(4, 7);
                  this.dirX = 1;
               }

               this.velY = this.randomBetween(-4, -2);
            } else if(this.time > 75) {
               this.undeploy();
            }

            // Before 15, the dir values come from deploy. From 20 on, dirY is 0 and dirX is ±1, so
            // only velX wobbles.
            this.velX += this.time % 15 < 7?this.dirX:-this.dirX;
            this.velY += this.time % 15 < 7?this.dirY:-this.dirY;
         }
         break;
      case 1:
         switch(this.mode) {
         case 0:
         case 1:
            // Type 1 modes 0 and 1 add dir every third frame and fire an aimed kind-1 shot on
            // every frame from spawnWait until shotLimit is reached.
            this.velX += this.time % 3 == 0?this.dirX:0;
            this.velY += this.time % 3 == 0?this.dirY:0;
            if(this.shotCount < this.shotLimit && this.time >= this.spawnWait) {
               this.fireBullet((byte)1, this.x, this.y, this.aimX, this.aimY);
               ++this.shotCount;
            }

            if(this.time > 75) {
               this.undeploy();
            }
            break;
         case 2:
         case 3:
            // Modes 2 and 3 keep their deploy velocity and only expire.
            if(this.time > 75) {
               this.undeploy();
            }
            break;
         case 4:
            // Mode 4 holds still from 15 to 41 and fires down at 15, 19, 23, 27 and 31.
            if(this.time >= 15 && this.time < 42) {
               this.velX = 0;
               this.velY = 0;
               if(this.time < 35 && (this.time - 15) % 4 == 0) {
                  this.fireBullet((byte)0, this.x, this.y, (byte)0, (byte)8);
               }

               // shotLimit picks the sweep order of the three-shot fan at 37 to 39: left to right
               // when it is below 30, right to left otherwise.
               if(this.shotLimit < 30) {
                  switch(this.time) {
                  case 37:
                     this.fireBullet((byte)0, this.x, this.y, (byte)-4, (byte)6);
                     break;
                  case 38:
                     this.fireBullet((byte)0, this.x, this.y, (byte)0, (byte)8);
                     break;
                  case 39:
                     this.fireBullet((byte)0, this.x, this.y, (byte)4, (byte)6);
                  }
               } else {
                  switch(this.time) {
                  case 37:
                     this.fireBullet((byte)0, this.x, this.y, (byte)4, (byte)6);
                     break;
                  case 38:
                     this.fireBullet((byte)0, this.x, this.y, (byte)0, (byte)8);
                     break;
                  case 39:
                     this.fireBullet((byte)0, this.x, this.y, (byte)-4, (byte)6);
                  }
               }
            }

            if(this.time == 42) {
               // Leaving at 42: if the sum of two rolls from 0 to 50 is below 50, it goes right
               // and up; otherwise, if the sum of two rolls from 50 to 100 is below 150, it goes
               // straight up; otherwise it goes left and up.
               if(this.randomBetween(0, 50) + this.randomBetween(0, 50) < 50) {
                  this.velX = this.randomBetween(5, 7);
                  this.velY = this.randomBetween(-4, -2);
               } else if(this.randomBetween(50, 100) + this.randomBetween(50, 100) < 150) {
                  this.velX = 0;
                  this.velY = this.randomBetween(-7, -5);
               } else {
                  this.velX = this.randomBetween(-7, -5);
                  this.velY = this.randomBetween(-4, -2);
               }
            }

            if(this.time > 90) {
               this.undeploy();
            }
            break;
         case 5:
            // Mode 5 changes its acceleration at 15 and 30 and applies it every fourth frame.
            switch(this.time) {
            case 15:
               this.dirX = -2;
               this.dirY = 1;
               break;
            case 30:
               this.dirX = 0;
               this.dirY = 1;
            }

            this.velX += this.time % 4 == 0?this.dirX:0;
            this.velY += this.time % 4 == 0?this.dirY:0;
            if(this.shotCount < this.shotLimit && Math.abs(this.eX - this.x) < 10) {
               // One volley is three shots stacked 9 apart at and below the enemy, counted as one
               // toward shotLimit.
               this.fireBullet((byte)1, this.x, (short)(this.y + 18), (byte)0, (byte)8);
               this.fireBullet((byte)2, this.x, (short)(this.y + 9), (byte)0, (byte)8);
               this.fireBullet((byte)0, this.x, this.y, (byte)0, (byte)8);
               ++this.shotCount;
            }

            if(this.time > 90) {
               this.undeploy();
            }
            break;
         case 6:
            if(this.time >= 15 && this.time < 25) {
               this.velX = 0;
               this.velY = 0;
               // Mode 6 stops from 15 to 24. shotLimit 0 gives one three-way fan at 15; any other
               // value sweeps right, centre and left at 15, 19 and 23.
               if(this.shotLimit == 0) {
                  if(this.time == 15) {
                     this.fireBullet((byte)0, this.x, this.y, (byte)-4, (byte)6);
                     this.fireBullet((byte)0, this.x, this.y, (byte)0, (byte)8);
                     this.fireBullet((byte)0, this.x, this.y, (byte)4, (byte)6);
                  }
               } else {
                  switch(this.time) {
                  case 15:
                     this.fireBullet((byte)0, this.x, this.y, (byte)4, (byte)6);
                     break;
                  case 19:
                     this.fireBullet((byte)0, this.x, this.y, (byte)0, (byte)8);
                     break;
                  case 23:
                     this.fireBullet((byte)0, this.x, this.y, (byte)-4, (byte)6);
                  }
               }
            }

            if(this.time == 25) {
               // At 25 it leaves upward, to the right or the left, depending on a sum of two
               // rolls.
               if(this.randomBetween(0, 50) + this.randomBetween(0, 50) < 50) {
                  this.velX = this.randomBetween(5, 7);
                  this.velY = this.randomBetween(-4, -2);
               } else {
                  this.velX = this.randomBetween(-7, -5);
                  this.velY = this.randomBetween(-4, -2);
               }
            }

            if(this.time > 75) {
               this.undeploy();
            }
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(this.mode) {
         case 0:
            // Type 2 mode 0 patrols on x while its row is not 0. Within 30 of an edge, velX resets
            // to 2 pointing inward, and dirX then accelerates it every frame.
            if(this.anim != 0) {
               if(this.x > this.sw - 30) {
                  this.velX = -2;
                  this.dirX = -1;
               } else if(this.x < 30) {
                  this.velX = 2;
                  this.dirX = 1;
               }

               this.velX += this.dirX;
               // A target within 10 on x and 100 on y starts attack row 0.
               if(Math.abs(this.eX - this.x) < 10 && Math.abs(this.eY - this.y) < 100) {
                  this.startAnimation((byte)0);
               }
            } else if(this.frameIndex == 3) {
               this.velX = 0;
               this.velY = 30;
            } else if(this.frameIndex == 4) {
               this.velX = 0;
               this.velY = 5;
            } else {
               this.velX = 0;
               this.velY = 0;
            }

            if(this.time > 105) {
               this.undeploy();
            }
            break;
         case 1:
            // Mode 1 behaves like mode 0 without the edge turn or the y range.
            if(this.anim != 0) {
               this.velX += this.dirX;
               if(Math.abs(this.eX - this.x) < 10) {
                  this.startAnimation((byte)0);
               }
            } else if(this.frameIndex == 3) {
               this.velX = 0;
               this.velY = 30;
            } else if(this.frameIndex == 4) {
               this.velX = 0;
               this.velY = 5;
            } else {
               this.velX = 0;
               this.velY = 0;
            }

            if(this.time > 105) {
               this.undeploy();
            }
            break;
         case 2:
            // Mode 2 flies until it passes a third of the screen in its direction of travel, then
            // stops and starts the beam. For example, with sw 240 it stops below x 80 when moving
            // left and above 160 when moving right.
            if(this.dirX < 0 && this.x < this.sw / 3 || this.dirX > 0 && this.x > this.sw * 2 / 3) {
               this.velX = 0;
               this.velY = 0;
               this.dirX = 0;
               this.firingBeam = true;
               this.beamLength = 0;
            }

            // After 45 the beam stops and the enemy leaves left if it is in the left third,
            // otherwise right.
            if(this.time > 45) {
               this.firingBeam = false;
               if(this.x < this.sw / 3) {
                  this.velX = -5;
               } else {
                  this.velX = 5;
               }
            }

            // dirX is 0 after stopping, so this only accelerates the approach.
            this.velX += this.dirX;
            if(this.time > 75) {
               this.undeploy();
            }
         }
         break;
      case 3:
         // Type 3 calls spawnMonster on each paint while its second-to-last frame shows and y is
         // between 0 and sh. It passes a random side of 0 or 1 and a matching direction argument
         // of 1 or -1.
         if(this.frameIndex == this.frameCount - 2 && this.y > 0 && this.y < this.sh) {
            byte side = (byte)(this.randomBetween(0, 49) / 25);
            this.spawner.spawnMonster((byte)1, side, this.x, this.y, (byte)0, (byte)5, (byte)(side == 0?1:-1), (byte)0, (short)10, (short)1);
         }

         // The lifetime scales with screen height: sh + 80 frames.
         if(this.time > this.sh + 80) {
            this.undeploy();
         }
         break;
      case 4:
         // Type 4 fires along the aim vector every 15 frames while row 2 plays.
         if(this.time % 15 == 0 && this.anim == 2) {
            this.fireBullet((byte)0, this.x, this.y, this.aimX, this.aimY);
         }

         // On the last frame it picks a new animation, and the new mode (0 to 3) also picks the
         // animateTransformed orientation used in paint.
         if(this.frameIndex == this.frameCount - 1) {
            // Because update runs right after animate in paint, a row of two or more frames
            // restarts here as soon as it reaches its last frame. startAnimation resets
            // frameIndex, so this runs once per play of a row.
            if(this.randomBetween(0, 50) + this.randomBetween(0, 50) < 50) {
               this.startAnimation((byte)0);
            } else if(this.randomBetween(50, 100) + this.randomBetween(50, 100) < 150) {
               this.startAnimation((byte)1);
            } else if(this.randomBetween(75, 125) + this.randomBetween(75, 125) < 200) {
               this.startAnimation((byte)2);
            } else {
               this.startAnimation((byte)2);
            }

            // randomBetween(0, 99) / 25 gives 0 to 3, with 25 input values for each.
            this.mode = (byte)(this.randomBetween(0, 99) / 25);
         }

         if(this.time > this.sh + 20) {
            this.undeploy();
         }
         break;
      case 5:
         switch(this.mode) {
         case 0:
         case 1:
            // Type 5 modes 0 and 1 bob vertically: velY changes by +1 on frames 0, 1, 6 and 7 of
            // every 8 and by -1 on frames 2 to 5, a net change of 0.
            if(this.time % 8 < 2) {
               ++this.velY;
            } else if(this.time % 8 < 6 && this.time % 8 >= 2) {
               --this.velY;
            } else {
               ++this.velY;
            }

            // Every 45 frames from 15, three bullets start set back along the aim vector by 0, 1
            // and 2 steps, so they fly as a short line.
            if(this.time % 45 == 15 && this.shotCount < this.shotLimit) {
               this.fireBullet((byte)1, this.x, this.y, this.aimX, this.aimY);
               this.fireBullet((byte)2, (short)(this.x - this.aimX), (short)(this.y - this.aimY), this.aimX, this.aimY);
               this.fireBullet((byte)0, (short)(this.x - 2 * this.aimX), (short)(this.y - 2 * this.aimY), this.aimX, this.aimY);
               ++this.shotCount;
            }

            if(this.time > 75) {
               this.undeploy();
            }
            break;
         case 2:
            // Mode 2 fires a three-shot spread to the left every 45 frames from 15. The spread is
            // not limited by shotLimit, and the enemy is removed once x < -10.
            if(this.time % 45 == 15) {
               // randomBetween(0, 49) / 25 is 0 or 1, which nudges the outer shots of the spread.
               this.fireBullet((byte)2, this.x, this.y, (byte)(-6 - this.randomBetween(0, 49) / 25), (byte)(-4 + this.randomBetween(0, 49) / 25));
               this.fireBullet((byte)2, this.x, this.y, (byte)-8, (byte)0);
               this.fireBullet((byte)2, this.x, this.y, (byte)(-6 + this.randomBetween(0, 49) / 25), (byte)(4 - this.randomBetween(0, 49) / 25));
            }

            if(this.x < -10) {
               this.undeploy();
            }
            break;
         case 3:
            // Mode 3 fires the aimed line of mode 0 without counting shots.
            if(this.time % 45 == 15) {
               this.fireBullet((byte)1, this.x, this.y, this.aimX, this.aimY);
               this.fireBullet((byte)2, (short)(this.x - this.aimX), (short)(this.y - this.aimY), this.aimX, this.aimY);
               this.fireBullet((byte)0, (short)(this.x - 2 * this.aimX), (short)(this.y - 2 * this.aimY), this.aimX, this.aimY);
            }

            if(this.x < -10) {
               this.undeploy();
            }
         }
         break;
      case 6:
         switch(this.mode) {
         case 0:
            // Type 6 mode 0 fires straight up or down toward the target when the target is within
            // 10 on x.
            if(this.shotCount < this.shotLimit && Math.abs(this.eX - this.x) < 10) {
               if(this.eY < this.y) {
                  this.fireBullet((byte)0, this.x, this.y, (byte)0, (byte)-8);
               } else {
                  this.fireBullet((byte)0, this.x, this.y, (byte)0, (byte)8);
               }

               ++this.shotCount;
            }

            if(this.time > 75) {
               this.undeploy();
            }
            break;
         case 1:
            // Mode 1 fires an aimed shot every 45 frames from 15 and is removed once x < -5.
            if(this.time % 45 == 15) {
               this.fireBullet((byte)0, this.x, this.y, this.aimX, this.aimY);
            }

            if(this.x < -5) {
               this.undeploy();
            }
         }
         break;
      case 7:
         switch(this.mode) {
         case 0:
            // Type 7 mode 0 fires straight up every 45 frames; mode 1 fires along the aim vector
            // instead.
            if(this.time % 45 == 15) {
               this.fireBullet((byte)2, this.x, this.y, (byte)0, (byte)-8);
            }

            if(this.x < -5) {
               this.undeploy();
            }
            break;
         case 1:
            if(this.time % 45 == 15) {
               this.fireBullet((byte)2, this.x, this.y, this.aimX, this.aimY);
            }

            if(this.x < -5) {
               this.undeploy();
            }
         }
         break;
      case 8:
         // Trail segments follow the head position of the previous frame
         for(int i = 4; i >= 1; --i) {
            // Copying from the tail end first keeps each segment's old value until it has been
            // passed back.
            this.segmentX[i] = this.segmentX[i - 1];
            this.segmentY[i] = this.segmentY[i - 1];
         }

         // The head then moves by the velocity, and every fourth frame the velocity changes by
         // dir.
         this.segmentX[0] = (short)(this.segmentX[0] + this.velX);
         this.segmentY[0] = (short)(this.segmentY[0] + this.velY);
         if(this.time % 4 == 0) {
            this.velX = (byte)(this.velX + this.dirX);
            this.velY = (byte)(this.velY + this.dirY);
         }

         if(this.time > 60) {
            this.undeploy();
         }
         break;
      case 9:
         // Type 9 keeps its deploy velocity until spawnWait, then sinks 1 per frame. It lives for
         // sh frames.
         if(this.time >= this.spawnWait) {
            this.velX = 0;
            this.velY = 1;
         }

         if(this.time > this.sh) {
            this.undeploy();
         }
         break;
      case 10:
         switch(this.mode) {
         case 0:
            // Type 10 mode 0 stops from 10 to 59 and fires at 10, 20, 30, 40 and 50 toward the
            // screen centre from its quadrant. From the top-left quadrant the speeds are (1,7),
            // (2,6), (3,5), (4,4) and (5,3), turning from steep to shallow.
            if(this.time >= 10 && this.time < 60) {
               this.velX = 0;
               this.velY = 0;
               if(this.time % 60 == 10) {
                  // An x or y exactly at the centre falls through to the later branches.
                  if(this.x < this.sw / 2 && this.y < this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)1, (byte)7);
                  } else if(this.x > this.sw / 2 && this.y < this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)-1, (byte)7);
                  } else if(this.x < this.sw / 2 && this.y > this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)1, (byte)-7);
                  } else {
                     this.fireBullet((byte)3, this.x, this.y, (byte)-1, (byte)-7);
                  }
               } else if(this.time % 60 == 20) {
                  if(this.x < this.sw / 2 && this.y < this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)2, (byte)6);
                  } else if(this.x > this.sw / 2 && this.y < this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)-2, (byte)6);
                  } else if(this.x < this.sw / 2 && this.y > this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)2, (byte)-6);
                  } else {
                     this.fireBullet((byte)3, this.x, this.y, (byte)-2, (byte)-6);
                  }
               } else if(this.time % 60 == 30) {
                  if(this.x < this.sw / 2 && this.y < this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)3, (byte)5);
                  } else if(this.x > this.sw / 2 && this.y < this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)-3, (byte)5);
                  } else if(this.x < this.sw / 2 && this.y > this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)3, (byte)-5);
                  } else {
                     this.fireBullet((byte)3, this.x, this.y, (byte)-3, (byte)-5);
                  }
               } else if(this.time % 60 == 40) {
                  if(this.x < this.sw / 2 && this.y < this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)4, (byte)4);
                  } else if(this.x > this.sw / 2 && this.y < this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)-4, (byte)4);
                  } else if(this.x < this.sw / 2 && this.y > this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)4, (byte)-4);
                  } else {
                     this.fireBullet((byte)3, this.x, this.y, (byte)-2, (byte)-6);
                  }
               } else if(this.time % 60 == 50) {
                  if(this.x < this.sw / 2 && this.y < this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)5, (byte)3);
                  } else if(this.x > this.sw / 2 && this.y < this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)-5, (byte)3);
                  } else if(this.x < this.sw / 2 && this.y > this.sh / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)5, (byte)-3);
                  } else {
                     this.fireBullet((byte)3, this.x, this.y, (byte)-3, (byte)-5);
                  }
               }
            } else if(this.time > 60) {
               // After 60 it flies out diagonally at 5 per axis, away from the centre.
               if(this.x < this.sw / 2 && this.y < this.sh / 2) {
                  this.velX = -5;
                  this.velY = -5;
               } else if(this.x > this.sw / 2 && this.y < this.sh / 2) {
                  this.velX = 5;
                  this.velY = -5;
               } else if(this.x < this.sw / 2 && this.y > this.sh / 2) {
                  this.velX = -5;
                  this.velY = 5;
               } else {
                  this.velX = 5;
                  this.velY = 5;
               }
            }

            if(this.time > 75) {
               this.undeploy();
            }
            break;
         case 1:
            if(this.time == 15) {
               this.velX = 0;
               this.velY = 0;
               // Mode 1 adds -1 to 1 to aimX and 0 or 1 to aimY, because integer division by 15
               // truncates toward zero.
               this.fireBullet((byte)3, this.x, this.y, (byte)(this.aimX + this.randomBetween(-29, 29) / 15), (byte)(this.aimY + this.randomBetween(0, 29) / 15));
            } else if(this.time == 30) {
               this.velX = 0;
               this.velY = 5;
            } else if(this.time > 30) {
               // After 30 it falls at 5 per frame and gains 1 on x each frame.
               ++this.velX;
            }

            if(this.time > 75) {
               this.undeploy();
            }
            break;
         case 2:
            // Mode 2 speeds downward every fourth frame and fires an eight-way ring at 15 and 45.
            // At 30 it moves sideways toward the centre while velY rises until 37.
            if(this.time < 15) {
               if(this.time % 4 == 0) {
                  ++this.velY;
               }
            } else if(this.time == 15) {
               this.velX = 0;
               this.velY = 0;
               this.fireBullet((byte)3, this.x, this.y, (byte)0, (byte)-8);
               this.fireBullet((byte)3, this.x, this.y, (byte)0, (byte)8);
               this.fireBullet((byte)3, this.x, this.y, (byte)-8, (byte)0);
               this.fireBullet((byte)3, this.x, this.y, (byte)8, (byte)0);
               this.fireBullet((byte)3, this.x, this.y, (byte)-5, (byte)-5);
               this.fireBullet((byte)3, this.x, this.y, (byte)5, (byte)-5);
               this.fireBullet((byte)3, this.x, this.y, (byte)-5, (byte)5);
               this.fireBullet((byte)3, this.x, this.y, (byte)5, (byte)5);
            } else if(this.time == 30) {
               this.velX = (byte)(this.x < this.sw / 2?4:-4);
               this.velY = 1;
            } else if(this.time > 30 && this.time < 38) {
               ++this.velY;
            } else if(this.time == 45) {
               this.velX = 0;
               this.velY = 0;
               this.fireBullet((byte)3, this.x, this.y, (byte)0, (byte)-8);
               this.fireBullet((byte)3, this.x, this.y, (byte)0, (byte)8);
               this.fireBullet((byte)3, this.x, this.y, (byte)-8, (byte)0);
               this.fireBullet((byte)3, this.x, this.y, (byte)8, (byte)0);
               this.fireBullet((byte)3, this.x, this.y, (byte)-5, (byte)-5);
               this.fireBullet((byte)3, this.x, this.y, (byte)5, (byte)-5);
               this.fireBullet((byte)3, this.x, this.y, (byte)-5, (byte)5);
               this.fireBullet((byte)3, this.x, this.y, (byte)5, (byte)5);
            } else if(this.time == 60) {
               this.velX = 0;
               this.velY = 5;
            }

            if(this.time > 75) {
               this.undeploy();
            }
            break;
         case 3:
            // Mode 3 uses spawnWait as a switch. With 0, it fires a three-shot fan angled toward
            // the centre at 15, then leaves left: randomBetween(-119, -60) / 20 is -5 to -3, and
            // velX rises by 1 each frame after that.
            if(this.spawnWait == 0) {
               if(this.time == 15) {
                  this.velX = 0;
                  this.velY = 0;
                  if(this.x < this.sw / 2) {
                     this.fireBullet((byte)3, this.x, this.y, (byte)0, (byte)8);
                     this.fireBullet((byte)3, this.x, this.y, (byte)1, (byte)7);
                     this.fireBullet((byte)3, this.x, this.y, (byte)2, (byte)6);
                  } else {
                     this.fireBullet((byte)3, this.x, this.y, (byte)0, (byte)8);
                     this.fireBullet((byte)3, this.x, this.y, (byte)-1, (byte)7);
                     this.fireBullet((byte)3, this.x, this.y, (byte)-2, (byte)6);
                  }
               } else if(this.time == 30) {
                  this.velX = (byte)(this.randomBetween(-119, -60) / 20);
                  this.velY = 5;
               } else if(this.time > 30) {
                  ++this.velX;
               }

               if(this.time > 75) {
                  this.undeploy();
               }
            } else {
               // With any other spawnWait, it drops fast at 30, fires a five-shot fan downward at
               // 45, and fires a six-shot fan as it rises at 60.
               if(this.time == 30) {
                  this.velX = 0;
                  this.velY = 8;
               } else if(this.time == 45) {
                  this.velX = 0;
                  this.velY = 0;
                  this.fireBullet((byte)3, this.x, this.y, (byte)0, (byte)8);
                  this.fireBullet((byte)3, this.x, this.y, (byte)-2, (byte)6);
                  this.fireBullet((byte)3, this.x, this.y, (byte)2, (byte)6);
                  this.fireBullet((byte)3, this.x, this.y, (byte)-4, (byte)4);
                  this.fireBullet((byte)3, this.x, this.y, (byte)4, (byte)4);
               } else if(this.time == 60) {
                  this.velX = 0;
                  this.velY = -5;
                  this.fireBullet((byte)3, this.x, this.y, (byte)-1, (byte)7);
                  this.fireBullet((byte)3, this.x, this.y, (byte)1, (byte)7);
                  this.fireBullet((byte)3, this.x, this.y, (byte)-3, (byte)5);
                  this.fireBullet((byte)3, this.x, this.y, (byte)3, (byte)5);
                  this.fireBullet((byte)3, this.x, this.y, (byte)-5, (byte)3);
                  this.fireBullet((byte)3, this.x, this.y, (byte)5, (byte)3);
               }

               if(this.time > 75) {
                  this.undeploy();
               }
            }
         }
         break;
      case 11:
         switch(this.mode) {
         case 0:
            // Type 11 mode 0 swings velX between about -5 and 5 by flipping dir at the limits.
            if(this.velX < -4) {
               this.dirX = 1;
            } else if(this.velX > 4) {
               this.dirX = -1;
            }

            this.velX += this.dirX;
            // Three shots go down, 3 frames apart, starting at spawnWait.
            if(this.time == this.spawnWait || this.time == this.spawnWait + 3 || this.time == this.spawnWait + 6) {
               this.fireBullet((byte)2, this.x, this.y, (byte)0, (byte)8);
            }

            if(this.time > 75) {
               this.undeploy();
            }
            break;
         case 1:
            // Mode 1 turns back only after velX falls below -10; mode 2 mirrors this with 10.
            if(this.velX < -10) {
               this.dirX = 1;
            }

            this.velX += this.dirX;
            if(this.time == this.spawnWait || this.time == this.spawnWait + 3 || this.time == this.spawnWait + 6) {
               this.fireBullet((byte)2, this.x, this.y, (byte)0, (byte)8);
            }

            if(this.time > 75) {
               this.undeploy();
            }
            break;
         case 2:
            if(this.velX > 10) {
               this.dirX = -1;
            }

            this.velX += this.dirX;
            if(this.time == this.spawnWait || this.time == this.spawnWait + 3 || this.time == this.spawnWait + 6) {
               this.fireBullet((byte)2, this.x, this.y, (byte)0, (byte)8);
            }

            if(this.time > 75) {
               this.undeploy();
            }
         }
         break;
      case 12:
         // Bounces inside the play area
         if(this.x < 18 && this.velX < 0) {
            this.velX = (byte)(this.velX * -1);
         } else if(this.x > this.sw - 18 && this.velX > 0) {
            this.velX = (byte)(this.velX * -1);
         }

         if(this.y < 74 && this.velY < 0) {
            this.velY = (byte)(this.velY * -1);
         } else if(this.y > this.sh - 103 && this.velY > 0) {
            this.velY = (byte)(this.velY * -1);
         }
         break;
      case 13:
         // Type 13 keeps its deploy velocity and is removed once below sh + 15.
         if(this.y > this.sh + 15) {
            this.undeploy();
         }
         break;
      case 14:
         // When velX passes 8, dir reverses and one shot fires to the right. velX is then 9 and
         // drops to 8 on the same frame, so the shot fires once per crossing.
         if(this.velX > 8) {
            this.dirX = -1;
            this.fireBullet((byte)3, this.x, this.y, (byte)8, (byte)0);
         }

         this.velX += this.dirX;
         if(this.time > 60) {
            this.undeploy();
         }
         break;
      case 15:
         // Type 15 is removed once x < -20.
         if(this.x < -20) {
            this.undeploy();
         }
      }

      // Velocity is applied for every type, including after an undeploy above.
      this.x += this.velX;
      this.y += this.velY;
      // The jitter box moves with the enemy for every type; only types 5, 6 and 7 read it.
      this.minX += this.velX;
      this.maxX += this.velX;
      this.minY += this.velY;
      this.maxY += this.velY;
      switch(this.type) {
      case 5:
         switch(this.mode) {
         case 2:
         case 3:
            // Type 5 modes 2 and 3 jump up to 5 each way and wrap to the opposite side of their ±3
            // box. For example, with minX 97 and maxX 103, an x of 105 becomes 97.
            this.x += this.randomBetween(-5, 5);
            this.y += this.randomBetween(-5, 5);
            if(this.x < this.minX) {
               this.x = this.maxX;
            } else if(this.x > this.maxX) {
               this.x = this.minX;
            }

            if(this.y < this.minY) {
               this.y = this.maxY;
            } else if(this.y > this.maxY) {
               this.y = this.minY;
            }
            break;
         default:
            break;
         }
         break;
      case 6:
         switch(this.mode) {
         case 1:
            // Type 6 mode 1 jumps up to 7 each way and is clamped to its ±20 box.
            this.x += this.randomBetween(-7, 7);
            this.y += this.randomBetween(-7, 7);
            if(this.x < this.minX) {
               this.x = this.minX;
            } else if(this.x > this.maxX) {
               this.x = this.maxX;
            }

            if(this.y < this.minY) {
               this.y = this.minY;
            } else if(this.y > this.maxY) {
               this.y = this.maxY;
            }
            break;
         default:
            break;
         }
         break;
      case 7:
         // Type 7 jitters on x only, clamped to its ±16 box.
         this.x += this.randomBetween(-5, 5);
         if(this.x < this.minX) {
            this.x = this.minX;
         } else if(this.x > this.maxX) {
            this.x = this.maxX;
         }
         break;
      default:
         break;
      }

   }

   // Aims the attached turrets at the target and lets them fire.
   private void aimTurrets() {
      // Each main turret gets a sector from facing and a bullet velocity of length about 8 toward
      // the target, worked out the same way as in target.
      for(int i = 0; i < this.turretCount; ++i) {
         int dx = this.eX - (this.x + this.turretX[i]);
         int dy = this.eY - (this.y + this.turretY[i]);
         this.turretFacing[i] = this.facing(dx, dy);
         if(this.eX == this.x + this.turretX[i]) {
            this.turretVX[i] = 0;
            this.turretVY[i] = (byte)(this.eY < this.y + this.turretY[i]?-8:8);
         } else if(this.eY == this.y + this.turretY[i]) {
            this.turretVX[i] = (byte)(this.eX < this.x + this.turretX[i]?-8:8);
            this.turretVY[i] = 0;
         } else {
            int distance = this.isqrt((this.eX - (this.x + this.turretX[i])) * (this.eX - (this.x + this.turretX[i])) + (this.eY - (this.y + this.turretY[i])) * (this.eY - (this.y + this.turretY[i])));
            this.turretVX[i] = (byte)(8 * (this.eX - (this.x + this.turretX[i])) / distance);
            this.turretVY[i] = (byte)(8 * (this.eY - (this.y + this.turretY[i])) / distance);
         }

         if(this.type == 9) {
            // Type 9 turrets fire every 30 frames from 15, while their mount point is strictly
            // inside the screen.
            if(this.x + this.turretX[i] < this.sw && this.x + this.turretX[i] > 0 && this.y + this.turretY[i] < this.sh && this.y + this.turretY[i] > 0 && this.time % 30 == 15) {
               this.fireBullet((byte)2, (short)(this.x + this.turretX[i]), (short)(this.y + this.turretY[i]), this.turretVX[i], this.turretVY[i]);
            }
         } else if(this.type == 12 && this.x + this.turretX[i] < this.sw && this.x + this.turretX[i] > 0 && this.y + this.turretY[i] < this.sh && this.y + this.turretY[i] > 0) {
            // Type 12 main turrets fire on frames 1, 2 and 3 of each 30. The x speed is moved 3, 2
            // and 3 toward zero, and the y speed is halved, rounding away from zero. For example,
            // velocity (6, 5) gives shots of (3, 3), (4, 3) and (3, 3).
            if(this.time % 30 == 1) {
               this.fireBullet((byte)1, (short)(this.x + this.turretX[i]), (short)(this.y + this.turretY[i]), (byte)(this.turretVX[i] - (this.turretVX[i] < 0?-3:3)), (byte)(this.turretVY[i] / 2 + this.turretVY[i] % 2));
            } else if(this.time % 30 == 2) {
               this.fireBullet((byte)1, (short)(this.x + this.turretX[i]), (short)(this.y + this.turretY[i]), (byte)(this.turretVX[i] - (this.turretVX[i] < 0?-2:2)), (byte)(this.turretVY[i] / 2 + this.turretVY[i] % 2));
            } else if(this.time % 30 == 3) {
               this.fireBullet((byte)1, (short)(this.x + this.turretX[i]), (short)(this.y + this.turretY[i]), (byte)(this.turretVX[i] - (this.turretVX[i] < 0?-3:3)), (byte)(this.turretVY[i] / 2 + this.turretVY[i] % 2));
            }
         }
      }

      for(int i = 0; i < this.leftTurretCount; ++i) {
         int dx = this.eX - (this.x + this.leftTurretX[i]);
         int dy = this.eY - (this.y + this.leftTurretY[i]);
         this.leftTurretFacing[i] = this.facing(dx, dy);
         // Left turrets are set to sector 0 or 4 when the target is to their right, so they only
         // use sectors 0, 4 and those on the left side.
         if(dx > 0) {
            if(dy < 0) {
               this.leftTurretFacing[i] = 0;
            } else {
               this.leftTurretFacing[i] = 4;
            }
         }

         if(this.eX == this.x + this.leftTurretX[i]) {
            this.leftTurretVX[i] = 0;
            this.leftTurretVY[i] = (byte)(this.eY < this.y + this.leftTurretY[i]?-8:8);
         } else if(this.eY == this.y + this.leftTurretY[i]) {
            this.leftTurretVX[i] = (byte)(this.eX < this.x + this.leftTurretX[i]?-8:8);
            this.leftTurretVY[i] = 0;
         } else {
            int distance = this.isqrt((this.eX - (this.x + this.leftTurretX[i])) * (this.eX - (this.x + this.leftTurretX[i])) + (this.eY - (this.y + this.leftTurretY[i])) * (this.eY - (this.y + this.leftTurretY[i])));
            this.leftTurretVX[i] = (byte)(8 * (this.eX - (this.x + this.leftTurretX[i])) / distance);
            this.leftTurretVY[i] = (byte)(8 * (this.eY - (this.y + this.leftTurretY[i])) / distance);
         }

         // They fire only when the target is to their left, on frames 6, 9 and 12 of each 30. Each
         // volley is two parallel shots, offset from the mount by half the velocity turned a
         // quarter, one each way. For example, velocity (-8, 0) starts the shots 4 below and 4
         // above the mount.
         if(this.type == 12 && this.x + this.leftTurretX[i] < this.sw && this.x + this.leftTurretX[i] > 0 && this.y + this.leftTurretY[i] < this.sh && this.y + this.leftTurretY[i] > 0 && this.eX < this.x + this.leftTurretX[i] && (this.time % 30 == 6 || this.time % 30 == 9 || this.time % 30 == 12)) {
            this.fireBullet((byte)2, (short)(this.x + this.leftTurretX[i] + this.leftTurretVY[i] / 2), (short)(this.y + this.leftTurretY[i] - this.leftTurretVX[i] / 2), this.leftTurretVX[i], this.leftTurretVY[i]);
            this.fireBullet((byte)2, (short)(this.x + this.leftTurretX[i] - this.leftTurretVY[i] / 2), (short)(this.y + this.leftTurretY[i] + this.leftTurretVX[i] / 2), this.leftTurretVX[i], this.leftTurretVY[i]);
         }
      }

      for(int i = 0; i < this.rightTurretCount; ++i) {
         int dx = this.eX - (this.x + this.rightTurretX[i]);
         int dy = this.eY - (this.y + this.rightTurretY[i]);
         this.rightTurretFacing[i] = this.facing(dx, dy);
         // Right turrets mirror this rule and fire on frames 15, 18 and 21.
         if(dx < 0) {
            if(dy < 0) {
               this.rightTurretFacing[i] = 0;
            } else {
               this.rightTurretFacing[i] = 4;
            }
         }

         if(this.eX == this.x + this.rightTurretX[i]) {
            this.rightTurretVX[i] = 0;
            this.rightTurretVY[i] = (byte)(this.eY < this.y + this.rightTurretY[i]?-8:8);
         } else if(this.eY == this.y + this.leftTurretY[i]) {
            this.rightTurretVX[i] = (byte)(this.eX < this.x + this.rightTurretX[i]?-8:8);
            this.rightTurretVY[i] = 0;
         } else {
            int distance = this.isqrt((this.eX - (this.x + this.rightTurretX[i])) * (this.eX - (this.x + this.rightTurretX[i])) + (this.eY - (this.y + this.rightTurretY[i])) * (this.eY - (this.y + this.rightTurretY[i])));
            this.rightTurretVX[i] = (byte)(8 * (this.eX - (this.x + this.rightTurretX[i])) / distance);
            this.rightTurretVY[i] = (byte)(8 * (this.eY - (this.y + this.rightTurretY[i])) / distance);
         }

         if(this.type == 12 && this.x + this.rightTurretX[i] < this.sw && this.x + this.rightTurretX[i] > 0 && this.y + this.rightTurretY[i] < this.sh && this.y + this.rightTurretY[i] > 0 && this.eX > this.x + this.rightTurretX[i] && (this.time % 30 == 15 || this.time % 30 == 18 || this.time % 30 == 21)) {
            this.fireBullet((byte)2, (short)(this.x + this.rightTurretX[i] + this.rightTurretVY[i] / 2), (short)(this.y + this.rightTurretY[i] - this.rightTurretVX[i] / 2), this.rightTurretVX[i], this.rightTurretVY[i]);
            this.fireBullet((byte)2, (short)(this.x + this.rightTurretX[i] - this.rightTurretVY[i] / 2), (short)(this.y + this.rightTurretY[i] + this.rightTurretVX[i] / 2), this.rightTurretVX[i], this.rightTurretVY[i]);
         }
      }

   }

   // Maps a direction vector to one of eight sectors (0 = up, clockwise); 2414 is tan(67.5 degrees) * 1000.
   private byte facing(int dx, int dy) {
      byte sector;
      if(dx == 0) {
         if(dy > 0) {
            sector = 4;
         } else {
            sector = 0;
         }
      } else if(dy == 0) {
         if(dx > 0) {
            sector = 2;
         } else {
            sector = 6;
         }
      } else if(dx > 0 && dy < 0) {
         // In the up-right quadrant, dx 10 and dy -3 give 10000 / 3 = 3333 > 2414, so sector 2. dx
         // 3 and dy -10 pass the second test instead, so sector 0. dx 5 and dy -5 pass neither, so
         // sector 1.
         if(-dx * 1000 / dy > 2414) {
            sector = 2;
         } else if(-dy * 1000 / dx > 2414) {
            sector = 0;
         } else {
            sector = 1;
         }
      } else if(dx > 0 && dy > 0) {
         if(dx * 1000 / dy > 2414) {
            sector = 2;
         } else if(dy * 1000 / dx > 2414) {
            sector = 4;
         } else {
            sector = 3;
         }
      } else if(dx < 0 && dy < 0) {
         if(dx * 1000 / dy > 2414) {
            sector = 6;
         } else if(dy * 1000 / dx > 2414) {
            sector = 0;
         } else {
            sector = 7;
         }
      } else if(-dx * 1000 / dy > 2414) {
         sector = 6;
      } else if(-dy * 1000 / dx > 2414) {
         sector = 4;
      } else {
         sector = 5;
      }

      return sector;
   }

   /**
    * Draws one region of a sheet by clipping to the destination rectangle and drawing the whole
    * image shifted back by srcX, srcY, so only that region shows. The clip then returns to the
    * full screen.
    */
   private void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int posX, int posY) {
      graphics.setClip(posX - (this.scene == 0?this.camX:0), posY - (this.scene == 0?0:this.camY), width, height);
      graphics.drawImage(image, posX - (this.scene == 0?this.camX:0) - srcX, posY - (this.scene == 0?0:this.camY) - srcY, 0);
      graphics.setClip(0, 0, this.sw, this.sh);
   }

   private byte randomBetween(int min, int max) {
      // Returns a value from min to max inclusive, cast to byte, so both ends must stay within
      // -128 to 127. For example, randomBetween(-4, -2) gives -4, -3 or -2.
      return (byte)(Math.abs(this.random.nextInt()) % (max - min + 1) + min);
   }

   // Integer square root, computed bit pair by bit pair.
   private static int isqrt(int value) {
      // bit starts at 2 to the 30th, the highest power of four in an int, and drops two places
      // each step; root ends as the floor of the square root. For example, 50 gives 7 and 2500
      // gives 50.
      int root = 0;
      int bit = 1073741824;

      while(bit > 0) {
         if(value >= root + bit) {
            value -= root + bit;
            root = (root >> 1) + bit;
         } else {
            root >>= 1;
         }

         bit >>= 2;
      }

      return root;
   }
}
