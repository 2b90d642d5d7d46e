/*
 * Runs one multi-part actor that moves, animates from table data, draws itself, and, once engaged,
 * fires timed volleys of effects into a shared pool of AnimatedSprite slots. start loads hit
 * points, scores, an animation script and box tables for a mode, and setTarget supplies the point
 * that aimed shots head for. After that, draw is called once per frame: it applies drift, steps
 * and draws every part, draws any beam, and only after engage runs the mode's pattern in updateAi
 * and advances tick. Collision code reads the centre, boxes and beam rectangle through the
 * getters. damage lowers hp, and at zero a short countdown in draw ends in release.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor
{
	/**
	 * Screen size in pixels. It resets the clip after each blit, caps downward beams, sets the
	 * lower bounce limit (screenHeight/3) and the right bounce limits, and is passed to every
	 * spawned effect.
	 */
	private short screenWidth;
	private short screenHeight;
	/**
	 * Copied from each draw call so drawClipped can turn world coordinates into screen
	 * coordinates. Only one of the two is used, chosen by side.
	 */
	private short cameraX;
	private short cameraY;
	/**
	 * Selects the bossStats column, the bossAnimScripts row, the pre-engage drift, which hitBoxes
	 * entry the getters return, and the updateAi branch. Modes 0 to 5 have AI branches.
	 */
	private byte mode;
	/**
	 * With side 0 drawClipped subtracts cameraX from x only. With any other value it subtracts
	 * cameraY from y only. The value is also passed to each effect.
	 */
	private byte side;
	/**
	 * Not read here except to be passed through to spawned effects.
	 */
	private short span;
	private short hp;
	private short contactDamage;
	private short killScore;
	/**
	 * Origin in world pixels. Sprite pieces, muzzle offsets, boxes and beam anchors are all
	 * relative to it, and it moves by drift, by animation deltas and by velX/velY.
	 */
	private short posX;
	private short posY;
	/**
	 * Added to the position at the end of updateAi. Modes 0, 1 and 3 zero these every AI tick.
	 * Modes 2, 4 and 5 set them only when tick is 0 and afterwards only flip their signs at the
	 * bounce limits.
	 */
	private byte velX;
	private byte velY;
	/**
	 * Per-tick nudge added to aimDX/aimDY during the middle stage of mode 1, which bends a stream
	 * of shots.
	 */
	private byte dirX;
	private byte dirY;
	/**
	 * Lifecycle flags. A new or released actor is inactive and finished, start makes it active and
	 * unfinished, and a lethal damage call makes it inactive but still unfinished until the idle
	 * countdown in draw runs out.
	 */
	private boolean active;
	private boolean finished;
	/**
	 * Draw count since the last lethal damage call. Because damage resets it to 0 and draw
	 * releases once it exceeds 10, the 11th draw after death releases the actor.
	 */
	private byte idleTicks;
	/**
	 * False from start until engage. It gates both the AI and the script-driven animation changes
	 * in drawAnimation.
	 */
	private boolean engaged;
	/**
	 * AI ticks since start. It only increases while engaged, so every modulo-based schedule in
	 * updateAi counts from the moment of engage.
	 */
	private int tick;
	private Image spriteSheet;
	private Image effectSheet;
	/**
	 * One row per animation and four bytes per frame: partFrames index, duration in draws, x delta
	 * and y delta. The deltas are added to the position on every draw the frame is shown.
	 */
	private byte animData[][];
	/**
	 * Indexed by the first byte of an animData frame. Each entry is a list of pieces {partRects
	 * index, x offset, y offset}, all drawn for that frame.
	 */
	private short partFrames[][][];
	/**
	 * Source rectangles on spriteSheet as {left, top, width, height}, which drawClipped cuts out
	 * through the clip window.
	 */
	private short partRects[][];
	/**
	 * Number of independently animated parts. It equals the number of script rows for the mode,
	 * and each part advances on its own timer.
	 */
	private byte partCount;
	/**
	 * Next script position per part. initAnim starts it at 1 because entry 0 is played first, and
	 * the wrap also returns to 1, so entry 0 plays only once.
	 */
	private byte partCursor[];
	private byte animSets[][];
	/**
	 * Per-part animation state, all indexed by part: the animData row playing, its frame count,
	 * the current frame and the draws spent on that frame.
	 */
	private byte currentAnim[];
	private byte animLength[];
	private byte frameIndex[];
	private byte frameTick[];
	/**
	 * Firing point relative to the position. computeAim measures from posX + offX, posY + offY, so
	 * each pattern sets these before calling it.
	 */
	private short offX;
	private short offY;
	/**
	 * Direction of the last computeAim call, scaled to about 8 units. Some mode 1 patterns
	 * overwrite or nudge it, and later patterns rely on what is left.
	 */
	private byte aimDX;
	private byte aimDY;
	/**
	 * World point that aimed shots head for. It is set only through setTarget and stays the same
	 * across start calls.
	 */
	private short targetX;
	private short targetY;
	/**
	 * A per-mode counter. Mode 0 counts volleys since the watched animation changed, and mode 3
	 * holds the current pattern number from 0 to 5.
	 */
	private int phase;
	/**
	 * Four emitter offsets that mode 4 re-picks at random three times per 60 ticks. They keep
	 * their values between picks, and all four start at zero.
	 */
	private byte spreadX[] = new byte[4];
	private byte spreadY[] = new byte[4];
	/**
	 * Beam state. attackX/attackY anchor the beam relative to the position, attackLength counts
	 * drawn segments, and attackKind 0 hangs a column downward while 1 extends a strip leftward.
	 */
	private boolean attacking;
	private short attackLength;
	private short attackX;
	private short attackY;
	private byte attackKind;
	/**
	 * Indexed [animation][frame], each entry {x, y, width, height} relative to the position, as
	 * getCenterX reads it. Modes 0 and 1 follow part 1's current frame, and other modes read fixed
	 * entries.
	 */
	private byte hitBoxes[][][];
	private byte hurtBoxes[][][];
	/**
	 * Number of pool slots spawnEffect scans from index 0. It must not exceed effects.length.
	 */
	public byte slotCount;
	public AnimatedSprite effects[];
	/**
	 * The watched part's animation on the previous AI tick. Its value of -1 makes the first
	 * comparison count as a change. start does not reset it, so it carries over when the object is
	 * reused.
	 */
	private byte lastAnim = -1;
	private Random random = new Random();
	private static final byte ATTACK_RANGE = 15;
	private static final byte LIFE_LIMIT = 8;
	
	/**
	 * A new actor is inactive and finished, the same state release leaves it in, and stays that
	 * way until start.
	 */
	public Actor(AnimatedSprite effects[], byte slotCount)
	{
		this.effects = effects;
		this.slotCount = slotCount;
		active = false;
		engaged = false;
		finished = true;
	}
	
	/**
	 * Resets the actor for reuse. hp, contactDamage and killScore come from column mode of the
	 * first three bossStats rows. The animation script comes from bossAnimScripts[mode], one row
	 * per part. hurtBoxes is the same array as hitBoxes.
	 */
	public void start(short screenWidth, short screenHeight, byte mode, byte side, short span, short posX, short posY, Image spriteSheet, Image effectSheet, byte animData[][], short partFrames[][][], short partRects[][], byte hitBoxes[][][])
	{
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.mode = mode;
		this.side = side;
		this.span = span;
		hp = GameConfig.bossStats[0][mode];
		contactDamage = GameConfig.bossStats[1][mode];
		killScore = GameConfig.bossStats[2][mode];
		this.posX = posX;
		this.posY = posY;
		active = true;
		finished = false;
		// Modes 2, 4 and 5 set their starting velocity only when tick is 0, so tick must be reset
		// for a reused actor to get its launch velocity.
		tick = 0;
		// Clears any beam left from a previous use. Otherwise drawAttack would keep drawing and
		// growing it from the first draw.
		attacking = false;
		
		this.spriteSheet = spriteSheet;
		this.effectSheet = effectSheet;
		this.animData = animData;
		this.partFrames = partFrames;
		this.partRects = partRects;
		
		// initAnim reads animData through setAnim to size each animation, so it has to run after
		// animData is stored.
		initAnim();
		
		// Mode 3 advances phase on its first AI tick, so with 0 here its pattern order begins at
		// 1.
		phase = 0;
		this.hitBoxes = hitBoxes;
		hurtBoxes = hitBoxes;
	}
	
	/**
	 * Ends the scripted entrance. The fixed drift stops, tick and updateAi start running, and
	 * finished animations advance through each part's script instead of looping.
	 */
	public void engage()
	{
		engaged = true;
	}
	
	/**
	 * Drops every image and table reference and marks the actor finished and inactive. Nothing
	 * here may be drawn or queried again until start supplies new data.
	 */
	public void release()
	{
		finished = true;
		active = false;
		engaged = false;
		spriteSheet = null;
		effectSheet = null;
		animData = null;
		partFrames = null;
		partRects = null;
		partCursor = null;
		animSets = null;
		currentAnim = null;
		animLength = null;
		frameIndex = null;
		frameTick = null;
		hitBoxes = null;
		hurtBoxes = null;
	}
	
	/**
	 * Runs one frame. First comes the mode's fixed drift, then the animation step, which also adds
	 * per-frame position deltas, then the attack overlay. updateAi and the tick counter only
	 * advance once engage() has been called. Until then the actor only moves and loops its
	 * animations.
	 */
	public void draw(Graphics graphics, short cameraX, short cameraY)
	{
		// Pre-engage drift. Modes 0 and 2 move down 1 pixel per draw, mode 1 moves left 1, mode 3
		// moves left 4, and other modes rely only on animation deltas.
		byte step = 1;
		
		if (!engaged)
		{
			switch (mode)
			{
				case 0: posY += step; break;
				case 1: posX -= step; break;
				case 2: posY += step; break;
				case 3: posX -= 4*step; break;
			}
		}
		
		// Stored before any drawing so every drawClipped call in this frame uses the same camera.
		this.cameraX = cameraX;
		this.cameraY = cameraY;
		// Animation runs before updateAi, so the AI sees frame indices and frameTick values that
		// have already been advanced for this draw.
		drawAnimation(graphics);
		
		// A live actor (active) draws its beam and, once engaged, thinks and ticks. An actor
		// killed by damage is neither active nor finished and falls to the countdown branch
		// instead.
		if (active || finished)
		{
			drawAttack(graphics);
			if (engaged)
			{
				updateAi();
				tick++;
			}
		}
		else
		{
			idleTicks++;
			// idleTicks starts at 0 from damage, so this passes on the 11th draw after death and
			// the actor then releases itself.
			if (idleTicks > 10)
			{
				finished = true;
				release();
			}
		}
	}
	
	/**
	 * Stored only. It takes effect the next time a pattern calls computeAim.
	 */
	public void setTarget(short targetX, short targetY)
	{
		this.targetX = targetX;
		this.targetY = targetY;
	}
	
	/**
	 * Sets aimDX/aimDY to a vector of length about 8 pointing from the firing point (position plus
	 * offX/offY) toward the target. Integer division rounds each part toward zero.
	 */
	private void computeAim()
	{
		// Straight vertical or horizontal aim avoids the square root. It also covers the case
		// where the target sits exactly on the firing point, which yields (0, 8).
		if (targetX == posX + offX)
		{
			aimDX = 0;
			aimDY = (byte)(targetY < posY + offY ? -8 : 8);
		}
		else if (targetY == posY + offY)
		{
			aimDX = (byte)(targetX < posX + offX ? -8 : 8);
			aimDY = 0;
		}
		else
		{
			// Here both differences are nonzero, so dist is at least 1. For example, differences
			// of 30 and 40 give dist 50, aimDX 240/50 = 4 and aimDY 320/50 = 6.
			int dist = isqrt((targetX - (posX + offX))*(targetX - (posX + offX)) + (targetY - (posY + offY))*(targetY - (posY + offY)));
			aimDX = (byte)((targetX - (posX + offX))*8/dist);
			aimDY = (byte)((targetY - (posY + offY))*8/dist);
		}
	}
	
	public byte getMode()  { return mode; }
	
	public short getX() { return posX; }
	
	public short getY() { return posY; }
	
	/**
	 * Centre of the mode's current hit box: position plus box x plus half its width. For example,
	 * posX 100 and a box {10, 4, 20, 30} give 100 + 10 + 10 = 120.
	 */
	public short getCenterX()
	{
		switch (mode)
		{
			case 0: return (short)(posX + hitBoxes[currentAnim[1]][frameIndex[1]][0] + hitBoxes[currentAnim[1]][frameIndex[1]][2]/2);
			case 1: return (short)(posX + hitBoxes[currentAnim[1]][frameIndex[1]][0] + hitBoxes[currentAnim[1]][frameIndex[1]][2]/2);
			case 2: return (short)(posX + hitBoxes[0][0][0] + hitBoxes[0][0][2]/2);
			case 3: return (short)(posX + hitBoxes[0][0][0] + hitBoxes[0][0][2]/2);
			case 4: return (short)(posX + hitBoxes[0][0][0] + hitBoxes[0][0][2]/2);
			default: return (short)(posX + hitBoxes[0][1][0] + hitBoxes[0][1][2]/2);
		}
	}
	
	/**
	 * Same box selection as getCenterX, using y and half the height.
	 */
	public short getCenterY()
	{
		switch (mode)
		{
			case 0: return (short)(posY + hitBoxes[currentAnim[1]][frameIndex[1]][1] + hitBoxes[currentAnim[1]][frameIndex[1]][3]/2);
			case 1: return (short)(posY + hitBoxes[currentAnim[1]][frameIndex[1]][1] + hitBoxes[currentAnim[1]][frameIndex[1]][3]/2);
			case 2: return (short)(posY + hitBoxes[0][0][1] + hitBoxes[0][0][3]/2);
			case 3: return (short)(posY + hitBoxes[0][0][1] + hitBoxes[0][0][3]/2);
			case 4: return (short)(posY + hitBoxes[0][0][1] + hitBoxes[0][0][3]/2);
			default: return (short)(posY + hitBoxes[0][1][1] + hitBoxes[0][1][3]/2);
		}
	}
	
	public short getContactDamage() { return contactDamage; }
	
	public boolean isActive() { return active; }
	
	public boolean isFinished() { return finished; }
	
	public short getKillScore() { return killScore; }
	
	/**
	 * Returns the selected hitBoxes entry itself rather than a copy, so changes the caller makes
	 * show up in the table.
	 */
	public byte[] getActiveBoxes()
	{
		switch (mode)
		{
			case 0: return hitBoxes[currentAnim[1]][frameIndex[1]];
			case 1: return hitBoxes[currentAnim[1]][frameIndex[1]];
			case 2: return hitBoxes[0][0];
			case 3: return hitBoxes[0][0];
			case 4: return hitBoxes[0][0];
			default: return hitBoxes[0][1];
		}
	}
	
	/**
	 * Uses the same box selection as getActiveBoxes, and because hurtBoxes is the same array, it
	 * returns the same entry.
	 */
	public byte[] getVisibleBoxes()
	{
		switch (mode)
		{
			case 0: return hitBoxes[currentAnim[1]][frameIndex[1]];
			case 1: return hitBoxes[currentAnim[1]][frameIndex[1]];
			case 2: return hitBoxes[0][0];
			case 3: return hitBoxes[0][0];
			case 4: return hitBoxes[0][0];
			default: return hitBoxes[0][1];
		}
	}
	
	public boolean isAttacking() { return attacking; }
	
	/**
	 * Returns {left, top, right, bottom} in world coordinates. Kind 0 is a column hanging down
	 * from the attack point, and kind 1 is a strip extending left. Each grows by attackLength cells,
	 * which drawAttack raises by 5 every draw while attacking.
	 */
	public short[] getAttackBox()
	{
		short box[] = new short[4];
		if (attackKind == 0)
		{
			// Column 4 of row 6 is the same horizontal anchor offset drawAttack subtracts for a
			// row-6 column, so the box lines up with the drawn segments.
			box[0] = (short)(posX + attackX - GameConfig.bulletRects[6][4]);
			box[2] = (short)(box[0] + GameConfig.bulletRects[6][2]);
			box[1] = (short)(posY + attackY);
			// The height is attackLength segment heights. After four draws of beam growth (length
			// 20) the box reaches 20 row-6 heights below the anchor.
			box[3] = (short)(box[1] + attackLength*GameConfig.bulletRects[6][3]);
		}
		else
		{
			// The strip's right edge sits on the anchor, and it reaches attackLength row-7 widths
			// to the left. Column 5 of row 7 is its vertical anchor offset.
			box[0] = (short)(posX + attackX - attackLength*GameConfig.bulletRects[7][2]);
			box[2] = (short)(posX + attackX);
			box[1] = (short)(posY + attackY - GameConfig.bulletRects[7][5]);
			box[3] = (short)(box[1] + GameConfig.bulletRects[7][3]);
		}
		return box;
	}
	
	/**
	 * hp, loaded from bossStats[0][mode], serves as remaining hit points. At zero or
	 * below, the actor stops being active and the 11-frame idle countdown in draw begins.
	 */
	public void damage(short amount)
	{
		// hp may go below zero. Each further hit while at or below zero sets idleTicks back to 0
		// again, which restarts the release countdown.
		hp -= amount;
		if (hp <= 0)
		{
			active = false;
			idleTicks = 0;
		}
	}
	
	private void drawAttack(Graphics graphics)
	{
		if (attacking)
		{
			// A kind-0 beam stacks segments straight down from the anchor, each one segment height
			// below the last.
			if (attackKind == 0)
			{
				int segmentRow = mode==2 ? 6 : 9;
				// The segment count is capped to what is needed to reach the bottom of the screen
				// plus 2, so a long-running beam does not draw off-screen cells. mode 2 uses
				// bulletRects row 6 and other modes use row 9. getAttackBox always measures kind 0
				// with row 6.
				for (int i = 0; i < Math.min(attackLength, (screenHeight - posY - attackY)/GameConfig.bulletRects[segmentRow][3] + 2); ++i)
				drawClipped(graphics, effectSheet, GameConfig.bulletRects[segmentRow][0], GameConfig.bulletRects[segmentRow][1], GameConfig.bulletRects[segmentRow][2], GameConfig.bulletRects[segmentRow][3], posX + attackX - GameConfig.bulletRects[segmentRow][4], posY + attackY + i*GameConfig.bulletRects[segmentRow][3]);
			}
			else
			{
				// A kind-1 beam places segment i so its right edge is i widths left of the anchor,
				// tiling leftward as getAttackBox describes.
				for (int i = 0; i < Math.min(attackLength, posX + attackX/GameConfig.bulletRects[7][2] + 2); ++i)
				drawClipped(graphics, effectSheet, GameConfig.bulletRects[7][0], GameConfig.bulletRects[7][1], GameConfig.bulletRects[7][2], GameConfig.bulletRects[7][3], posX + attackX - (i + 1)*GameConfig.bulletRects[7][2], posY + attackY - GameConfig.bulletRects[7][5]);
			}
			
			// Growth happens after drawing, so the draw right after a beam starts (length 0) draws
			// nothing. After three draws the length is 15.
			attackLength += 5;
		}
	}
	
	/**
	 * For each part in index order, adds the frame's deltas to the position, draws the frame's
	 * pieces, and then advances that part's timer. Later parts are drawn at the position already
	 * moved by earlier parts' deltas.
	 */
	private void drawAnimation(Graphics graphics)
	{
		short pieces[][];
		for (byte i = 0; i < partCount; ++i)
		{
			// The delta is applied on every draw the frame is shown, not once per frame. A frame
			// with x delta 1 and duration 4 moves the actor 4 pixels.
			posX += animData[currentAnim[i]][frameIndex[i]*4 + 2];
			
			posY += animData[currentAnim[i]][frameIndex[i]*4 + 3];
			
			// The first byte of the frame picks the piece list in partFrames.
			pieces = partFrames[animData[currentAnim[i]][frameIndex[i]*4]];
			int posCount = pieces.length;
			
			// In mode 4, parts 1 and 2 are each drawn as five copies at fixed offsets. updateAi's
			// mode 4 emitter sets choose four of these ten positions to fire from.
			if (mode == 4 && (i == 1 || i == 2))
			{
				if (i == 1)
				{
					for (int k = 0; k < posCount; ++k)
					{
						drawClipped(graphics, spriteSheet, partRects[pieces[k][0]][0], partRects[pieces[k][0]][1], partRects[pieces[k][0]][2], partRects[pieces[k][0]][3],  posX + 9 + pieces[k][1], posY - 28 + pieces[k][2]);
						drawClipped(graphics, spriteSheet, partRects[pieces[k][0]][0], partRects[pieces[k][0]][1], partRects[pieces[k][0]][2], partRects[pieces[k][0]][3],  posX + 9 + pieces[k][1], posY - 14 + pieces[k][2]);
						drawClipped(graphics, spriteSheet, partRects[pieces[k][0]][0], partRects[pieces[k][0]][1], partRects[pieces[k][0]][2], partRects[pieces[k][0]][3],  posX + 16 + pieces[k][1], posY + 8 + pieces[k][2]);
						drawClipped(graphics, spriteSheet, partRects[pieces[k][0]][0], partRects[pieces[k][0]][1], partRects[pieces[k][0]][2], partRects[pieces[k][0]][3],  posX + 16 + pieces[k][1], posY + 22 + pieces[k][2]);
						drawClipped(graphics, spriteSheet, partRects[pieces[k][0]][0], partRects[pieces[k][0]][1], partRects[pieces[k][0]][2], partRects[pieces[k][0]][3],  posX + 16 + pieces[k][1], posY + 36 + pieces[k][2]);
					}
				}
				else
				{
					for (int k = 0; k < posCount; ++k)
					{
						drawClipped(graphics, spriteSheet, partRects[pieces[k][0]][0], partRects[pieces[k][0]][1], partRects[pieces[k][0]][2], partRects[pieces[k][0]][3],  posX - 15 + pieces[k][1], posY - 26 + pieces[k][2]);
						drawClipped(graphics, spriteSheet, partRects[pieces[k][0]][0], partRects[pieces[k][0]][1], partRects[pieces[k][0]][2], partRects[pieces[k][0]][3],  posX - 15 + pieces[k][1], posY - 13 + pieces[k][2]);
						drawClipped(graphics, spriteSheet, partRects[pieces[k][0]][0], partRects[pieces[k][0]][1], partRects[pieces[k][0]][2], partRects[pieces[k][0]][3],  posX - 15 + pieces[k][1], posY + 1 + pieces[k][2]);
						drawClipped(graphics, spriteSheet, partRects[pieces[k][0]][0], partRects[pieces[k][0]][1], partRects[pieces[k][0]][2], partRects[pieces[k][0]][3],  posX - 7 + pieces[k][1], posY + 20 + pieces[k][2]);
						drawClipped(graphics, spriteSheet, partRects[pieces[k][0]][0], partRects[pieces[k][0]][1], partRects[pieces[k][0]][2], partRects[pieces[k][0]][3],  posX - 7 + pieces[k][1], posY + 39 + pieces[k][2]);
					}
				}
			}
			else
			{
				// Each piece is drawn at the position plus its own offset, using its partRects
				// source rectangle.
				for (int k = 0; k < posCount; ++k)
				drawClipped(graphics, spriteSheet, partRects[pieces[k][0]][0], partRects[pieces[k][0]][1], partRects[pieces[k][0]][2], partRects[pieces[k][0]][3],  posX + pieces[k][1], posY + pieces[k][2]);
			}
			
			// The frame advances once frameTick reaches the duration byte. A duration of 3 shows
			// the frame for 3 draws, and 0 or 1 both show it for a single draw.
			frameTick[i]++;
			if (frameTick[i] >= animData[currentAnim[i]][frameIndex[i]*4 + 1])
			{
				frameTick[i] = 0;
				frameIndex[i]++;
				if (frameIndex[i] == animLength[i])
				{
					// Before engage() the current animation loops in place. Afterwards, the end of
					// an animation moves to the next entry in that part's script.
					if (!engaged)
					{
						frameIndex[i] = 0;
					}
					else
					{
						// Plays the script entry at the cursor and then moves the cursor, wrapping
						// to 1. An engaged part therefore needs at least two script entries.
						setAnim(i, animSets[i][partCursor[i]]);
						partCursor[i]++;
						if (partCursor[i] >= animSets[i].length)
						partCursor[i] = 1;
					}
				}
				else if (mode == 0 && i == 1 && partCursor[i] > 31 && partCursor[i] <= 41 && frameIndex[i] == 13)
				{
					setAnim(i, animSets[i][partCursor[i]]);
					partCursor[i]++;
					if (partCursor[i] >= animSets[i].length)
					partCursor[i] = 1;
				}
				else if (mode == 0 && i == 1 && frameIndex[i] == 1 && !engaged)
				{
					frameIndex[i] = 0;
				}
			}
		}
		
		// Mode 3 draws a row of six 16-pixel cells starting 136 pixels left of and 89 above the
		// position, then overdraws one cell with the image 33 pixels lower on the sheet.
		if (mode == 3)
		{
			for (int j = 0; j < 6; ++j)
			{
				drawClipped(graphics, spriteSheet,   66, 138, 16, 25,  posX - 136 + j*16, posY - 89);
			}
			
			// The marked cell walks right over ticks 60 to 150 and back over 210 to 300, each cell
			// 15 ticks ahead of the column beam updateAi fires at cell x + 4. Boundary ticks such
			// as 75 match the earlier branch.
			if (tick%360 >= 60 && tick%360 <= 75 || tick%360 >= 285 && tick%360 <= 300)
			{
				drawClipped(graphics, spriteSheet,   66, 171, 16, 25,  posX - 136 + 0, posY - 89);
			}
			else if (tick%360 >= 75 && tick%360 <= 90 || tick%360 >= 270 && tick%360 <= 285)
			{
				drawClipped(graphics, spriteSheet,   66, 171, 16, 25,  posX - 136 + 16, posY - 89);
			}
			else if (tick%360 >= 90 && tick%360 <= 105 || tick%360 >= 255 && tick%360 <= 270)
			{
				drawClipped(graphics, spriteSheet,   66, 171, 16, 25,  posX - 136 + 32, posY - 89);
			}
			else if (tick%360 >= 105 && tick%360 <= 120 || tick%360 >= 240 && tick%360 <= 255)
			{
				drawClipped(graphics, spriteSheet,   66, 171, 16, 25,  posX - 136 + 48, posY - 89);
			}
			else if (tick%360 >= 120 && tick%360 <= 135 || tick%360 >= 225 && tick%360 <= 240)
			{
				drawClipped(graphics, spriteSheet,   66, 171, 16, 25,  posX - 136 + 64, posY - 89);
			}
			else if (tick%360 >= 135 && tick%360 <= 150 || tick%360 >= 210 && tick%360 <= 225)
			{
				drawClipped(graphics, spriteSheet,   66, 171, 16, 25,  posX - 136 + 80, posY - 89);
			}
		}
	}
	
	/**
	 * The frame count is the row length divided by 4, so a 20-byte row has 5 frames. Restarting at
	 * frame 0 with tick 0 makes the new animation begin cleanly.
	 */
	private void setAnim(byte part, byte index)
	{
		currentAnim[part] = index;
		animLength[part] = (byte)(animData[currentAnim[part]].length/4);
		frameIndex[part] = 0;
		frameTick[part] = 0;
	}
	
	/**
	 * The script for the mode has one row per part, so its length sets partCount. Each part starts
	 * on its entry 0 with the cursor at 1.
	 */
	private void initAnim()
	{
		animSets = GameConfig.bossAnimScripts[mode];
		partCount = (byte)(animSets.length);
		currentAnim = new byte[partCount];
		animLength = new byte[partCount];
		frameIndex = new byte[partCount];
		frameTick = new byte[partCount];
		partCursor = new byte[partCount];
		for (byte i = 0; i < partCount; ++i)
		{
			setAnim(i, animSets[i][0]);
			partCursor[i] = 1;
		}
	}
	
	/**
	 * Uses the first free slot in the shared effects pool. If every slot is busy, nothing is
	 * spawned and the shot is silently dropped. The actor's side, span and effect sheet are
	 * passed to every effect.
	 */
	private void spawnEffect(byte type, short posX, short posY, byte velX, byte velY)
	{
		byte i;
		// First-fit scan from slot 0, so the lowest free slots are filled first.
		for (i = 0; i < slotCount; ++i)
		if (!effects[i].isActive())
		{
			effects[i].setup(screenWidth, screenHeight, type, side, span, posX, posY, velX, velY, effectSheet);
			break;
		}
	}
	
	/**
	 * Runs the mode's firing and movement pattern for one tick, driven by tick modulo counts,
	 * animation frame state and the aim vector. It ends by applying velX/velY to the position.
	 */
	private void updateAi()
	{
		switch (mode)
		{
			case 0:
			{
				velX = 0;
				velY = 0;
				// phase counts volleys within one part-1 animation, so a new animation restarts
				// the 10-volley aimed opening.
				if (lastAnim != currentAnim[1])
				phase = 0;
				
				if (currentAnim[1] == 6)
				{
					// frameTick is 0 after drawAnimation only on a draw where the frame has just
					// advanced, so each frame of this animation fires once. The type alternates 1
					// and 4 with phase.
					if (frameTick[1] == 0)
					{
						switch (frameIndex[1])
						{
							// Frames 0 to 7 sweep the shot from straight down (0, 8) leftward to
							// (-5, 5), back down, then right to (5, 5) and back.
							case 0:
							case 4:
							{spawnEffect((byte)((phase%2 == 0)?1:4), (short)(posX - 1),(short) (posY + 34), (byte)0,(byte) 8); break;}
							
							case 1:
							case 3:
							{spawnEffect((byte)((phase%2 == 0)?1:4), (short)(posX - 1),(short) (posY + 34), (byte)-4,(byte) 6); break;}
							
							case 2:
							{spawnEffect((byte)((phase%2 == 0)?1:4), (short)(posX - 1),(short) (posY + 34), (byte)-5,(byte) 5); break;}
							
							case 5:
							case 7:
							{spawnEffect((byte)((phase%2 == 0)?1:4), (short)(posX - 1),(short) (posY + 34), (byte)4,(byte) 6); break;}
							
							case 6:
							{spawnEffect((byte)((phase%2 == 0)?1:4), (short)(posX - 1),(short) (posY + 34), (byte)5,(byte) 5); break;}
						}
						phase++;
					}
				}
				else if (currentAnim[1] == 5)
				{
					// The firing point is fixed for this animation. The first 10 volleys are aimed
					// crosses of five shots, one every 15 ticks, and after that a fixed seven-way
					// downward fan fires every 3 ticks.
					offX = 33;
					offY = 19;
					computeAim();
					
					if (phase < 10 && tick%15 == 0)
					{
						spawnEffect((byte) 4, (short)(posX + offX), (short)(posY + offY), aimDX,  aimDY);
						spawnEffect((byte) 4, (short)(posX + offX - 5), (short)(posY + offY - 5), aimDX,  aimDY);
						spawnEffect((byte) 4, (short)(posX + offX - 5), (short)(posY + offY + 5), aimDX,  aimDY);
						spawnEffect((byte) 4, (short)(posX + offX + 5), (short)(posY + offY - 5), aimDX,  aimDY);
						spawnEffect((byte) 4, (short)(posX + offX + 5), (short)(posY + offY + 5), aimDX,  aimDY);
						
						phase++;
					}
					else if (phase >= 10 && tick%3 == 0)
					{
						spawnEffect((byte) 1, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte) 4);
						spawnEffect((byte) 1, (short)(posX + offX), (short)(posY + offY), (byte)-5, (byte) 5);
						spawnEffect((byte) 1, (short)(posX + offX), (short)(posY + offY), (byte)-4, (byte) 6);
						spawnEffect((byte) 1, (short)(posX + offX), (short)(posY + offY), (byte) 0, (byte) 8);
						spawnEffect((byte) 1, (short)(posX + offX), (short)(posY + offY), (byte) 4, (byte) 6);
						spawnEffect((byte) 1, (short)(posX + offX), (short)(posY + offY), (byte) 5, (byte) 5);
						spawnEffect((byte) 1, (short)(posX + offX), (short)(posY + offY), (byte) 6, (byte) 4);
						
						phase++;
					}
				}
				else if (currentAnim[1] == 7)
				{
					// The firing point follows the frame, moving x from 35 across to -35 over
					// frames 0 to 6 and back over frames 7 to 12. Frames 13 to 18 repeat the
					// leftward sweep.
					switch (frameIndex[1])
					{
						case 0:
						case 12:
						{offX = 35; offY = 18; break;}
						
						case 1:
						case 11:
						case 13:
						{offX = 22; offY = 20; break;}
						
						case 2:
						case 10:
						case 14:
						{offX = 10; offY = 20; break;}
						
						case 3:
						case 9:
						case 15:
						{offX =  0; offY = 22; break;}
						
						case 4:
						case 8:
						case 16:
						{offX =-12; offY = 22; break;}
						
						case 5:
						case 7:
						case 17:
						{offX =-24; offY = 22; break;}
						
						case 6:
						case 18:
						{offX =-35; offY = 22; break;}
					}
					computeAim();
					
					
					if (phase < 10 && tick%15 == 0)
					{
						spawnEffect((byte) 4, (short)(posX + offX), (short)(posY + offY), aimDX,  aimDY);
						spawnEffect((byte) 4, (short)(posX + offX - 5), (short)(posY + offY - 5), aimDX,  aimDY);
						spawnEffect((byte) 4, (short)(posX + offX - 5), (short)(posY + offY + 5), aimDX,  aimDY);
						spawnEffect((byte) 4, (short)(posX + offX + 5), (short)(posY + offY - 5), aimDX,  aimDY);
						spawnEffect((byte) 4, (short)(posX + offX + 5), (short)(posY + offY + 5), aimDX,  aimDY);
						
						phase++;
					}
					else if (phase >= 10 && tick%3 == 0)
					{
						// After the opening volleys, each branch draws fresh random numbers, so a
						// direction is reached only after every earlier test fails. This gives a
						// weighted pick among five downward directions.
						if (randomRange(0, 50) + randomRange(25, 75) < 50)
						spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY), (byte)-5,(byte) 5);
						else if (randomRange(25, 75) + randomRange(50, 100) < 100)
						spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY), (byte)-4,(byte) 6);
						else if (randomRange(50, 100) + randomRange(75, 125) < 150)
						spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY), (byte)0,(byte) 8);
						else if (randomRange(25, 75) + randomRange(50, 100) < 100)
						spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY), (byte)4,(byte) 6);
						else
						spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY), (byte)5,(byte) 5);
						
						phase++;
					}
				}
				
				// Updated last so the change check at the top of the next tick compares against
				// this tick's animation.
				lastAnim = currentAnim[1];
				break;
			}
			
			case 1:
			{
				velX = 0;
				velY = 0;
				// The first firing point serves the three timed stages of the 360-tick cycle.
				// Stage 0 covers ticks 0 to 119, stage 1 covers 120 to 239 and stage 2 covers 240
				// to 359.
				offX = 43;
				offY =-56;
				
				// Stage 0: for three ticks out of every 30, it re-aims and fires three shots. If
				// part 1 is on frame 0, it also picks a pose by vertical aim: 5 for up, 6 for
				// down, 7 for near level.
				if (tick%30 < 3 && (tick/120)%3 == 0)
				{
					computeAim();
					
					if (frameIndex[1] == 0)
					{
						if (aimDY < -1)
						setAnim((byte)1, (byte)5);
						else if (aimDY > 1)
						setAnim((byte)1, (byte)6);
						else
						setAnim((byte)1, (byte)7);
					}
					spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 1), (byte)(aimDY - 1));
					spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), aimDX, aimDY);
					spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 1), (byte)(aimDY + 1));
				}
				else if ((tick/120)%3 == 1)
				{
					// Stage 1: the aim is taken at step 0 and nudged each tick. With aim (a, b)
					// the shots at steps 3 to 7 leave as (a+3, b+3), (a+2, b+2), (a+1, b+1), (a,
					// b) and (a+1, b-1).
					if (tick%15 < 8)
					{
						if (tick%15 == 0)
						{
							computeAim();
							dirX = 1;
							dirY = 1;
							
							setAnim((byte)1, (byte)3);
						}
						else if (tick%15 == 3)
						{
							dirX *= -1;
							dirY = -1;
						}
						else if (tick%15 == 6)
						{
							dirX *= -1;
							dirY = -1;
						}
						
						if (tick%15 >= 3)
						spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY), aimDX, aimDY);
						aimDX += dirX;
						aimDY += dirY;
					}
				}
				else if ((tick/120)%3 == 2)
				{
					// Stage 2: the base aim is straight left. Two-tick bursts at 0, 15 and 30 of
					// each 45 fire four shots tilted down, mixed, then tilted up, for example (-4,
					// 4) through (-7, 1) in the first burst.
					aimDX = -8;
					aimDY = 0;
					
					if (tick%45 == 0 || tick%45 == 15 || tick%45 == 30)
					{
						setAnim((byte)1, (byte)4);
					}
					
					if (tick%45 < 2)
					{
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 4), (byte)(aimDY + 4));
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 3), (byte)(aimDY + 3));
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 2), (byte)(aimDY + 2));
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 1), (byte)(aimDY + 1));
					}
					else if (tick%45 >= 15 && tick%45 < 17)
					{
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 1), (byte)(aimDY - 1));
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), aimDX, aimDY);
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 1), (byte)(aimDY + 1));
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 2), (byte)(aimDY + 2));
					}
					else if (tick%45 >= 30 && tick%45 < 32)
					{
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 4), (byte)(aimDY - 4));
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 3), (byte)(aimDY - 3));
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 2), (byte)(aimDY - 2));
						spawnEffect((byte) 2, (short)(posX + offX),(short) (posY + offY), (byte)(aimDX + 1), (byte)(aimDY - 1));
					}
				}
				
				// A second firing point is used only in stage 0. Between ticks 30 and 105 it
				// replays part 2's animation 2 and throws a type-5 effect upward, alternating left
				// and right, every 7 or 8 ticks.
				offX = -75;
				offY = 20;
				if ((tick/120)%3 == 0)
				{
					if (tick%120 == 30)
					{
						setAnim((byte)2, (byte)2);
						spawnEffect((byte) 5, (short)(posX + offX), (short)(posY + offY), (byte) 6, (byte)-10);
					}
					else if (tick%120 == 37)
					{
						setAnim((byte)2, (byte)2);
						spawnEffect((byte) 5, (short)(posX + offX), (short)(posY + offY), (byte)-5, (byte)-11);
					}
					else if (tick%120 == 45)
					{
						setAnim((byte)2, (byte)2);
						spawnEffect((byte) 5, (short)(posX + offX), (short)(posY + offY), (byte) 5, (byte)-11);
					}
					else if (tick%120 == 52)
					{
						setAnim((byte)2, (byte)2);
						spawnEffect((byte) 5, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)-10);
					}
					else if (tick%120 == 60)
					{
						setAnim((byte)2, (byte)2);
						spawnEffect((byte) 5, (short)(posX + offX), (short)(posY + offY), (byte) 4, (byte)-12);
					}
					else if (tick%120 == 67)
					{
						setAnim((byte)2, (byte)2);
						spawnEffect((byte) 5, (short)(posX + offX), (short)(posY + offY), (byte)-4, (byte)-12);
					}
					else if (tick%120 == 75)
					{
						setAnim((byte)2, (byte)2);
						spawnEffect((byte) 5, (short)(posX + offX), (short)(posY + offY), (byte) 3, (byte)-13);
					}
					else if (tick%120 == 82)
					{
						setAnim((byte)2, (byte)2);
						spawnEffect((byte) 5, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)-11);
					}
					else if (tick%120 == 90)
					{
						setAnim((byte)2, (byte)2);
						spawnEffect((byte) 5, (short)(posX + offX), (short)(posY + offY), (byte) 5, (byte)-12);
					}
					else if (tick%120 == 97)
					{
						setAnim((byte)2, (byte)2);
						spawnEffect((byte) 5, (short)(posX + offX), (short)(posY + offY), (byte)-3, (byte)-13);
					}
					else if (tick%120 == 105)
					{
						setAnim((byte)2, (byte)2);
						spawnEffect((byte) 5, (short)(posX + offX), (short)(posY + offY), (byte) 6, (byte)-11);
					}
				}
				
				break;
			}
			
			case 2:
			{
				// Launch velocity is set only on the first AI tick. After that the bounce checks
				// only flip its sign.
				if (tick == 0)
				{
					velX = 3;
					velY = 2;
				}
				// A component flips only while it moves toward the limit it passed, so an actor
				// past a limit cannot flip back and forth. For example, posX 58 with velX -3
				// becomes velX 3.
				if (posX < 60 && velX < 0)
				velX = (byte)-velX;
				else if (posX > screenWidth - 60 && velX > 0)
				velX = (byte)-velX;
				if (posY < 42 && velY < 0)
				velY = (byte)-velY;
				else if (posY > screenHeight/3 && velY > 0)
				velY = (byte)-velY;
				
				
				
				switch (currentAnim[0])
				{
					case 0:
					{
						// lastAnim is 1 only on the first tick after part 0 leaves animation 1 for
						// 0, so the downward beam at (11, -21) starts once per return.
						if (lastAnim == 1)
						{
							attacking = true;
							attackKind = 0;
							attackLength = 0;
							attackX = 11;
							attackY = -21;
						}
						else if (!attacking)
						{
							offX = 11;
							offY = -21;
							// Without a beam, a shot fires every 5 ticks with horizontal speed s
							// from -4 to 4 and vertical speed 8 - s. For example, s -4 gives (-4,
							// 12) and s 4 gives (4, 4).
							if (tick%5 == 0)
							{
								byte spread = randomRange(-4, 4);
								spawnEffect((byte)1, (short)(posX + offX),(short) (posY + offY), spread,(byte) (8 - spread));
							}
						}
						break;
					}
					
					case 1:
					{
						offX = -53;
						offY = -3;
						// Fires from the left side. Frame 3 opens with a five-shot cross and then
						// one shot every 5 draws, sweeping from (-3, 5) to (5, 3) for as long as
						// the frame's duration lets frameTick climb.
						if (frameIndex[0] == 3)
						{
							if (frameTick[0] == 0)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)0, (byte) 8);
								spawnEffect((byte) 1, (short)(posX + offX - 5),(short) (posY + offY - 5),   (byte)-1, (byte) 7);
								spawnEffect((byte) 1, (short)(posX + offX - 5),(short) (posY + offY + 5),   (byte)-2, (byte) 6);
								spawnEffect((byte) 1, (short)(posX + offX + 5),(short) (posY + offY - 5),   (byte)1, (byte) 7);
								spawnEffect((byte) 1, (short)(posX + offX + 5),(short) (posY + offY + 5),   (byte)2, (byte) 6);
							}
							else if (frameTick[0] == 5)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-3, (byte) 5);
							}
							else if (frameTick[0] == 10)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-2, (byte) 6);
							}
							else if (frameTick[0] == 15)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-1, (byte) 7);
							}
							else if (frameTick[0] == 20)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),      (byte)0, (byte) 8);
							}
							else if (frameTick[0] == 25)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)1, (byte) 7);
							}
							else if (frameTick[0] == 30)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)2, (byte) 6);
							}
							else if (frameTick[0] == 35)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)3, (byte) 5);
							}
							else if (frameTick[0] == 40)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)4, (byte) 4);
							}
							else if (frameTick[0] == 45)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)5, (byte) 3);
							}
						}
						break;
					}
					
					case 2:
					{
						// Entering animations 2 or 3 ends any beam. These two animations fire the
						// mirrored sweep from the right side, and animation 3 fires from both
						// sides in the same tick.
						attacking = false;
						offX = 53;
						offY = -3;
						if (frameIndex[0] == 3)
						{
							if (frameTick[0] == 0)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),      (byte)0, (byte) 8);
								spawnEffect((byte) 1, (short)(posX + offX - 5),(short) (posY + offY - 5),   (byte)-1, (byte) 7);
								spawnEffect((byte) 1, (short)(posX + offX - 5),(short) (posY + offY + 5),   (byte)-2, (byte) 6);
								spawnEffect((byte) 1, (short)(posX + offX + 5),(short) (posY + offY - 5),   (byte)1, (byte) 7);
								spawnEffect((byte) 1, (short)(posX + offX + 5),(short) (posY + offY + 5),   (byte)2, (byte) 6);
							}
							else if (frameTick[0] == 5)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)3, (byte) 5);
							}
							else if (frameTick[0] == 10)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)2, (byte) 6);
							}
							else if (frameTick[0] == 15)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)1, (byte) 7);
							}
							else if (frameTick[0] == 20)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),      (byte)0, (byte) 8);
							}
							else if (frameTick[0] == 25)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-1, (byte) 7);
							}
							else if (frameTick[0] == 30)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-2, (byte) 6);
							}
							else if (frameTick[0] == 35)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-3, (byte) 5);
							}
							else if (frameTick[0] == 40)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-4, (byte) 4);
							}
							else if (frameTick[0] == 45)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-5, (byte) 3);
							}
						}
						break;
					}
					
					case 3:
					{
						attacking = false;
						offX = -53;
						offY = -3;
						if (frameIndex[0] == 3)
						{
							if (frameTick[0] == 0)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)0, (byte) 8);
								spawnEffect((byte) 1, (short)(posX + offX - 5),(short) (posY + offY - 5),   (byte)-1, (byte) 7);
								spawnEffect((byte) 1, (short)(posX + offX - 5),(short) (posY + offY + 5),   (byte)-2, (byte) 6);
								spawnEffect((byte) 1, (short)(posX + offX + 5),(short) (posY + offY - 5),   (byte)1, (byte) 7);
								spawnEffect((byte) 1, (short)(posX + offX + 5),(short) (posY + offY + 5),   (byte)2, (byte) 6);
							}
							else if (frameTick[0] == 5)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-3, (byte) 5);
							}
							else if (frameTick[0] == 10)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-2, (byte) 6);
							}
							else if (frameTick[0] == 15)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-1, (byte) 7);
							}
							else if (frameTick[0] == 20)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),      (byte)0, (byte) 8);
							}
							else if (frameTick[0] == 25)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)1, (byte) 7);
							}
							else if (frameTick[0] == 30)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)2, (byte) 6);
							}
							else if (frameTick[0] == 35)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)3, (byte) 5);
							}
							else if (frameTick[0] == 40)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)4, (byte) 4);
							}
							else if (frameTick[0] == 45)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)5, (byte) 3);
							}
						}
						
						offX = 53;
						offY = -3;
						if (frameIndex[0] == 3)
						{
							if (frameTick[0] == 0)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)0, (byte) 8);
								spawnEffect((byte) 1, (short)(posX + offX - 5),(short) (posY + offY - 5),   (byte)-1, (byte) 7);
								spawnEffect((byte) 1, (short)(posX + offX - 5),(short) (posY + offY + 5),   (byte)-2, (byte) 6);
								spawnEffect((byte) 1, (short)(posX + offX + 5),(short) (posY + offY - 5),   (byte)1, (byte) 7);
								spawnEffect((byte) 1, (short)(posX + offX + 5),(short) (posY + offY + 5),   (byte)2, (byte) 6);
							}
							else if (frameTick[0] == 5)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)3, (byte) 5);
							}
							else if (frameTick[0] == 10)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)2, (byte) 6);
							}
							else if (frameTick[0] == 15)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)1, (byte) 7);
							}
							else if (frameTick[0] == 20)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),      (byte)0, (byte) 8);
							}
							else if (frameTick[0] == 25)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-1, (byte) 7);
							}
							else if (frameTick[0] == 30)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-2, (byte) 6);
							}
							else if (frameTick[0] == 35)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-3, (byte) 5);
							}
							else if (frameTick[0] == 40)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-4, (byte) 4);
							}
							else if (frameTick[0] == 45)
							{
								spawnEffect((byte) 1, (short)(posX + offX),(short) (posY + offY),   (byte)-5, (byte) 3);
							}
						}
						
						break;
					}
					
					case 4:
					{
						// Starting animation 4 opens a beam at (-16, -4). Each new frame then
						// moves it 3 pixels right through frame 11 and 3 pixels left afterwards,
						// so after frame 11 it sits at -16 + 33 = 17.
						if (lastAnim != currentAnim[0])
						{
							attacking = true;
							attackKind = 0;
							attackLength = 0;
							attackX = -16;
							attackY = -4;
						}
						
						if (frameTick[0] == 0)
						{
							if (frameIndex[0] > 0 && frameIndex[0] <= 11)
							attackX += 3;
							else if (frameIndex[0] > 11)
							attackX -= 3;
						}
					}
				}
				
				// For mode 2 the watched part is 0, unlike mode 0, which watches part 1.
				lastAnim = currentAnim[0];
				break;
			}
			
			case 3:
			{
				velX = 0;
				velY = 0;
				// phase goes to 1 at tick 0 and wraps 5 to 0, so within each 360 ticks the
				// patterns run 1, 2, 3, 4, 5, 0, each for 60 ticks. Pattern 1 thus covers ticks 0
				// to 59 of the cycle.
				if (tick%60 == 0)
				{
					phase++;
					if (phase > 5)
					phase = 0;
				}
				
				offX = -33;
				offY = 0;
				
				switch (phase)
				{
					// Pattern 0: the aim is refreshed every tick, and on ticks 1 to 3 of each 15 a
					// short three-step burst fires around the aimed line from slightly below the
					// firing point's height and above it.
					case 0:
					{
						computeAim();
						if (tick%15 == 1)
						{
							spawnEffect((byte)2, (short)(posX + offX + 5), (short)(posY + offY - 5),  (byte)(aimDX + 2), (byte)(aimDY - 2));
							spawnEffect((byte)2, (short)(posX + offX + 5), (short)(posY + offY + 5),  (byte)(aimDX + 2), (byte)(aimDY + 2));
						}
						else if (tick%15 == 2)
						{
							spawnEffect((byte)2, (short)(posX + offX + 5), (short)(posY + offY - 5),  (byte)(aimDX + 1), (byte)(aimDY - 1));
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY),  aimDX, aimDY);
							spawnEffect((byte)2, (short)(posX + offX + 5), (short)(posY + offY + 5),  (byte)(aimDX + 1), (byte)(aimDY + 1));
						}
						else if (tick%15 == 3)
						{
							spawnEffect((byte)2, (short)(posX + offX + 5), (short)(posY + offY - 5),  (byte)(aimDX + 2), (byte)(aimDY - 1));
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY),  (byte)(aimDX + 1), aimDY);
							spawnEffect((byte)2, (short)(posX + offX + 5), (short)(posY + offY + 5),  (byte)(aimDX + 2), (byte)(aimDY + 1));
						}
						
						break;
					}
					case 1:
					{
						// Pattern 1 runs a leftward beam from tick 15 to 45 of its 60. This window
						// never overlaps the column beams scheduled below, which fall in ticks 75
						// to 157 and 225 to 307.
						if (tick%60 == 15)
						{
							attacking = true;
							attackKind = 1;
							attackLength = 0;
							attackX = -38;
							attackY = 0;
						}
						else if (tick%60 == 45)
						{
							attacking = false;
						}
						break;
					}
					case 2:
					{
						// Pattern 2 fires one shot every 3 ticks, sweeping up from level to (-3,
						// -4), back to level, then down to (-3, 4).
						if (tick%60 == 15)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)0);
						else if (tick%60 == 18)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)-1);
						else if (tick%60 == 21)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-5, (byte)-2);
						else if (tick%60 == 24)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-4, (byte)-3);
						else if (tick%60 == 27)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-3, (byte)-4);
						else if (tick%60 == 30)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-4, (byte)-3);
						else if (tick%60 == 33)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-5, (byte)-2);
						else if (tick%60 == 36)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)-1);
						else if (tick%60 == 39)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)0);
						else if (tick%60 == 42)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)1);
						else if (tick%60 == 45)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-5, (byte)2);
						else if (tick%60 == 48)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-4, (byte)3);
						else if (tick%60 == 51)
						spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-3, (byte)4);
						
						break;
					}
					case 3:
					{
						// Pattern 3 fires seven-shot fans at 15 and 27 and a wider-spaced fan at
						// 21.
						if (tick%60 == 15 || tick%60 == 27)
						{
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-4, (byte)-3);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-5, (byte)-2);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)-1);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)0);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)1);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-5, (byte)2);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-4, (byte)3);
							
						}
						else if (tick%60 == 21)
						{
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-4, (byte)-4);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-5, (byte)-3);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)-2);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)0);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)2);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-5, (byte)3);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY), (byte)-4, (byte)4);
						}
						break;
					}
					case 4:
					{
						// Pattern 4 fires mirrored pairs from 5 pixels above and 5 below the
						// firing point, opening from (-6, ±1) to (-3, ±4).
						if (tick%60 == 15)
						{
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY - 5), (byte)-6, (byte)-1);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY + 5), (byte)-6, (byte)1);
						}
						else if (tick%60 == 18)
						{
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY - 5), (byte)-5, (byte)-2);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY + 5), (byte)-5, (byte)2);
						}
						else if (tick%60 == 21)
						{
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY - 5), (byte)-4, (byte)-3);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY + 5), (byte)-4, (byte)3);
						}
						else if (tick%60 == 24)
						{
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY - 5), (byte)-3, (byte)-4);
							spawnEffect((byte)2, (short)(posX + offX), (short)(posY + offY + 5), (byte)-3, (byte)4);
						}
						break;
					}
					case 5:
					{
						// Pattern 5 fires four-shot type-1 clusters twice per 60 ticks, at 15 and
						// 33, with a slightly shifted set at 24 and 42.
						if (tick%60 == 15 || tick%60 == 33)
						{
							spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY - 5), (byte)-3, (byte)-2);
							spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY - 5), (byte)-3, (byte)-1);
							spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY + 5), (byte)-4, (byte)0);
							spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY + 5), (byte)-3, (byte)1);
						}
						else if (tick%60 == 24 || tick%60 == 42)
						{
							spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY - 5), (byte)-3, (byte)-1);
							spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY - 5), (byte)-4, (byte)1);
							spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY + 5), (byte)-3, (byte)1);
							spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY + 5), (byte)-3, (byte)2);
						}
						break;
					}
				}
				
				// Column beams light each of the six cells for 7 ticks, left to right from tick 75
				// and right to left from 225. Their anchor x steps from -132 by 16, 4 pixels into
				// each cell drawn above.
				if (tick%360 == 75 || tick%360 == 300)
				{
					attacking = true;
					attackKind = 0;
					attackLength = 0;
					attackX = -132;
					attackY = -64;
				}
				else if (tick%360 == 82 || tick%360 == 307)
				{
					attacking = false;
				}
				else if (tick%360 == 90 || tick%360 == 285)
				{
					attacking = true;
					attackKind = 0;
					attackLength = 0;
					attackX = -116;
					attackY = -64;
				}
				else if (tick%360 == 97 || tick%360 == 292)
				{
					attacking = false;
				}
				else if (tick%360 == 105 || tick%360 == 270)
				{
					attacking = true;
					attackKind = 0;
					attackLength = 0;
					attackX = -100;
					attackY = -64;
				}
				else if (tick%360 == 112 || tick%360 == 277)
				{
					attacking = false;
				}
				else if (tick%360 == 120 || tick%360 == 255)
				{
					attacking = true;
					attackKind = 0;
					attackLength = 0;
					attackX = -84;
					attackY = -64;
				}
				else if (tick%360 == 127 || tick%360 == 262)
				{
					attacking = false;
				}
				else if (tick%360 == 135 || tick%360 == 240)
				{
					attacking = true;
					attackKind = 0;
					attackLength = 0;
					attackX = -68;
					attackY = -64;
				}
				else if (tick%360 == 142 || tick%360 == 247)
				{
					attacking = false;
				}
				else if (tick%360 == 150 || tick%360 == 225)
				{
					attacking = true;
					attackKind = 0;
					attackLength = 0;
					attackX = -52;
					attackY = -64;
				}
				else if (tick%360 == 157 || tick%360 == 232)
				{
					attacking = false;
				}
				break;
			}
			
			case 4:
			{
				// Launch velocity is set only on the first AI tick, with the same sign-flip bounce
				// scheme as mode 2 but different limits.
				if (tick == 0)
				{
					velX = -3;
					velY = 2;
				}
				if (posX < 32 && velX < 0)
				velX = (byte)-velX;
				else if (posX > screenWidth - 35 && velX > 0)
				velX = (byte)-velX;
				if (posY < 44 && velY < 0)
				velY = (byte)-velY;
				else if (posY > screenHeight/3 && velY > 0)
				velY = (byte)-velY;
				
				if (tick%60 == 15 || tick%60 == 30 || tick%60 == 45)
				{
					// randomRange(0, 124)/25 gives 0 to 4 with equal odds. Each choice picks four
					// of the ten drawn copies of parts 1 and 2 as emitters, in slots 0 to 3.
					switch (randomRange(0, 124)/25)
					{
						case 0:
						{
							spreadX[0] = -15;
							spreadY[0] = -26;
							spreadX[1] = -7;
							spreadY[1] = 20;
							spreadX[2] = 9;
							spreadY[2] = -14;
							spreadX[3] = 16;
							spreadY[3] = 36;
							break;
						}
						case 1:
						{
							spreadX[0] = -15;
							spreadY[0] = -13;
							spreadX[1] = -15;
							spreadY[1] = 1;
							spreadX[2] = 9;
							spreadY[2] = -28;
							spreadX[3] = 16;
							spreadY[3] = 22;
							break;
						}
						case 2:
						{
							spreadX[0] = -15;
							spreadY[0] = -13;
							spreadX[1] = -7;
							spreadY[1] = 39;
							spreadX[2] = 9;
							spreadY[2] = -28;
							spreadX[3] = 16;
							spreadY[3] = 8;
							break;
						}
						case 3:
						{
							spreadX[0] = -15;
							spreadY[0] = -26;
							spreadX[1] = -15;
							spreadY[1] = 1;
							spreadX[2] = 16;
							spreadY[2] = 8;
							spreadX[3] = 16;
							spreadY[3] = 22;
							break;
						}
						case 4:
						{
							spreadX[0] = -7;
							spreadY[0] = 20;
							spreadX[1] = -7;
							spreadY[1] = 39;
							spreadX[2] = 9;
							spreadY[2] = -14;
							spreadX[3] = 16;
							spreadY[3] = 36;
							break;
						}
					}
				}
				
				if (tick%60 == 15)
				{
					// At tick 15 each slot fires a fixed five-shot fan tied to the slot rather
					// than the emitter's place: slot 0 right, 1 down, 2 left, 3 down-right.
					spawnEffect((byte)1, (short)(posX + spreadX[0]), (short)(posY + spreadY[0]), (byte)5, (byte)0);
					spawnEffect((byte)1, (short)(posX + spreadX[0]), (short)(posY + spreadY[0]), (byte)6, (byte)0);
					spawnEffect((byte)1, (short)(posX + spreadX[0]), (short)(posY + spreadY[0]), (byte)5, (byte)1);
					spawnEffect((byte)1, (short)(posX + spreadX[0]), (short)(posY + spreadY[0]), (byte)6, (byte)2);
					spawnEffect((byte)1, (short)(posX + spreadX[0]), (short)(posY + spreadY[0]), (byte)5, (byte)2);
					
					spawnEffect((byte)1, (short)(posX + spreadX[1]), (short)(posY + spreadY[1]), (byte)-1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[1]), (short)(posY + spreadY[1]), (byte)-1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[1]), (short)(posY + spreadY[1]), (byte) 0, (byte)6);
					spawnEffect((byte)1, (short)(posX + spreadX[1]), (short)(posY + spreadY[1]), (byte) 1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[1]), (short)(posY + spreadY[1]), (byte) 1, (byte)5);
					
					spawnEffect((byte)1, (short)(posX + spreadX[2]), (short)(posY + spreadY[2]), (byte)-5, (byte)-1);
					spawnEffect((byte)1, (short)(posX + spreadX[2]), (short)(posY + spreadY[2]), (byte)-6, (byte)-1);
					spawnEffect((byte)1, (short)(posX + spreadX[2]), (short)(posY + spreadY[2]), (byte)-5, (byte)0);
					spawnEffect((byte)1, (short)(posX + spreadX[2]), (short)(posY + spreadY[2]), (byte)-6, (byte)1);
					spawnEffect((byte)1, (short)(posX + spreadX[2]), (short)(posY + spreadY[2]), (byte)-5, (byte)1);
					
					spawnEffect((byte)1, (short)(posX + spreadX[3]), (short)(posY + spreadY[3]), (byte)2, (byte)4);
					spawnEffect((byte)1, (short)(posX + spreadX[3]), (short)(posY + spreadY[3]), (byte)2, (byte)4);
					spawnEffect((byte)1, (short)(posX + spreadX[3]), (short)(posY + spreadY[3]), (byte)1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[3]), (short)(posY + spreadY[3]), (byte)0, (byte)4);
					spawnEffect((byte)1, (short)(posX + spreadX[3]), (short)(posY + spreadY[3]), (byte)0, (byte)4);
				}
				else if (tick%60 == 30)
				{
					// At tick 30 each emitter aims at the target and fires a trail of three
					// effects of types 1, 2 and 0, each spaced one aim step behind the last along
					// the same velocity.
					offX = spreadX[0];
					offY = spreadY[0];
					computeAim();
					spawnEffect((byte)1, (short)(posX + spreadX[0]), (short)(posY + spreadY[0]), aimDX, aimDY);
					spawnEffect((byte)2, (short)(posX + spreadX[0] - aimDX), (short)(posY + spreadY[0] - aimDY), aimDX, aimDY);
					spawnEffect((byte)0, (short)(posX + spreadX[0] - 2*aimDX), (short)(posY + spreadY[0] - 2 * aimDY), aimDX, aimDY);
					offX = spreadX[1];
					offY = spreadY[1];
					computeAim();
					spawnEffect((byte)1, (short)(posX + spreadX[1]), (short)(posY + spreadY[1]), aimDX, aimDY);
					spawnEffect((byte)2, (short)(posX + spreadX[1] - aimDX), (short)(posY + spreadY[1] - aimDY), aimDX, aimDY);
					spawnEffect((byte)0, (short)(posX + spreadX[1] - 2*aimDX), (short)(posY + spreadY[1] - 2 * aimDY), aimDX, aimDY);
					offX = spreadX[2];
					offY = spreadY[2];
					computeAim();
					spawnEffect((byte)1, (short)(posX + spreadX[2]), (short)(posY + spreadY[2]), aimDX, aimDY);
					spawnEffect((byte)2, (short)(posX + spreadX[2] - aimDX), (short)(posY + spreadY[2] - aimDY), aimDX, aimDY);
					spawnEffect((byte)0, (short)(posX + spreadX[2] - 2*aimDX), (short)(posY + spreadY[2] - 2 * aimDY), aimDX, aimDY);
					offX = spreadX[3];
					offY = spreadY[3];
					computeAim();
					spawnEffect((byte)1, (short)(posX + spreadX[3]), (short)(posY + spreadY[3]), aimDX, aimDY);
					spawnEffect((byte)2, (short)(posX + spreadX[3] - aimDX), (short)(posY + spreadY[3] - aimDY), aimDX, aimDY);
					spawnEffect((byte)0, (short)(posX + spreadX[3] - 2*aimDX), (short)(posY + spreadY[3] - 2 * aimDY), aimDX, aimDY);
				}
				else if (tick%60 == 45)
				{
					// At tick 45 every emitter fires the same four-shot downward spread.
					spawnEffect((byte)1, (short)(posX + spreadX[0]), (short)(posY + spreadY[0]), (byte)-2, (byte)4);
					spawnEffect((byte)1, (short)(posX + spreadX[0]), (short)(posY + spreadY[0]), (byte)-1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[0]), (short)(posY + spreadY[0]), (byte)1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[0]), (short)(posY + spreadY[0]), (byte)2, (byte)4);
					
					spawnEffect((byte)1, (short)(posX + spreadX[1]), (short)(posY + spreadY[1]), (byte)-2, (byte)4);
					spawnEffect((byte)1, (short)(posX + spreadX[1]), (short)(posY + spreadY[1]), (byte)-1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[1]), (short)(posY + spreadY[1]), (byte)1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[1]), (short)(posY + spreadY[1]), (byte)2, (byte)4);
					
					spawnEffect((byte)1, (short)(posX + spreadX[2]), (short)(posY + spreadY[2]), (byte)-2, (byte)4);
					spawnEffect((byte)1, (short)(posX + spreadX[2]), (short)(posY + spreadY[2]), (byte)-1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[2]), (short)(posY + spreadY[2]), (byte)1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[2]), (short)(posY + spreadY[2]), (byte)2, (byte)4);
					
					spawnEffect((byte)1, (short)(posX + spreadX[3]), (short)(posY + spreadY[3]), (byte)-2, (byte)4);
					spawnEffect((byte)1, (short)(posX + spreadX[3]), (short)(posY + spreadY[3]), (byte)-1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[3]), (short)(posY + spreadY[3]), (byte)1, (byte)5);
					spawnEffect((byte)1, (short)(posX + spreadX[3]), (short)(posY + spreadY[3]), (byte)2, (byte)4);
				}
				
				break;
			}
			
			case 5:
			{
				// Launch velocity is set only on the first AI tick, with the same sign-flip bounce
				// scheme as mode 2 but different limits.
				if (tick == 0)
				{
					velX = -5;
					velY = 1;
				}
				if (posX < 47 && velX < 0)
				velX = (byte)-velX;
				else if (posX > screenWidth - 53 && velX > 0)
				velX = (byte)-velX;
				if (posY < 25 && velY < 0)
				velY = (byte)-velY;
				else if (posY > screenHeight/3 && velY > 0)
				velY = (byte)-velY;
				
				
				// While part 1 plays animation 15, it fires one shot on each of the first two
				// draws of frames 0 to 4, ten shots sweeping from (-6, 0) through downward to (6,
				// 0).
				if (currentAnim[1] == 15)
				{
					offX = 0;
					offY = -13;
					if (frameIndex[1] == 0 && frameTick[1] == 0)
					{
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte)-6, (byte)0);
					}
					else if (frameIndex[1] == 0 && frameTick[1] == 1)
					{
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte)-5, (byte)3);
					}
					else if (frameIndex[1] == 1 && frameTick[1] == 0)
					{
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte)-4, (byte)4);
					}
					else if (frameIndex[1] == 1 && frameTick[1] == 1)
					{
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte)-3, (byte)5);
					}
					else if (frameIndex[1] == 2 && frameTick[1] == 0)
					{
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte)-1, (byte)6);
					}
					else if (frameIndex[1] == 2 && frameTick[1] == 1)
					{
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte)1, (byte)6);
					}
					else if (frameIndex[1] == 3 && frameTick[1] == 0)
					{
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte)3, (byte)5);
					}
					else if (frameIndex[1] == 3 && frameTick[1] == 1)
					{
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte)4, (byte)4);
					}
					else if (frameIndex[1] == 4 && frameTick[1] == 0)
					{
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte)5, (byte)3);
					}
					else if (frameIndex[1] == 4 && frameTick[1] == 1)
					{
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte)6, (byte)0);
					}
				}
				
				
				if (currentAnim[2] == 17)
				{
					offX = 34;
					offY = 34;
					// Part 2's animation 17 drops one type-8 effect straight down when it reaches
					// frame 3.
					if (frameIndex[2] == 3 && frameTick[2] == 0)
					{
						spawnEffect(( byte)8, (short)(posX + offX), (short)(posY + offY),    (byte)0, (byte)7);
					}
				}
				
				if (currentAnim[3] == 19)
				{
					// shotType is 1 or 2 with equal odds, because 0..99 divided by 50 gives 0
					// or 1.
					int shotType = 1 + randomRange(0, 99)/50;
					// Part 3's animation 19 fires a three-shot cluster on entering each of frames
					// 0 to 2, from left, centre and right points. The type is rolled on every AI
					// tick but used only on these ticks.
					if (frameIndex[3] == 0 && frameTick[3] == 0)
					{
						offX = -57;
						offY = 30;
						spawnEffect((byte)shotType, (short)(posX + offX), (short)(posY + offY), (byte)-4, (byte)4);
						spawnEffect((byte)shotType, (short)(posX + offX + 2), (short)(posY + offY + 2), (byte)-3, (byte)5);
						spawnEffect((byte)shotType, (short)(posX + offX - 2), (short)(posY + offY - 2), (byte)-5, (byte)3);
					}
					else if (frameIndex[3] == 1 && frameTick[3] == 0)
					{
						offX = -39;
						offY = 41;
						spawnEffect((byte)shotType, (short)(posX + offX), (short)(posY + offY), (byte)0, (byte)6);
						spawnEffect((byte)shotType, (short)(posX + offX + 2), (short)(posY + offY - 2), (byte)-3, (byte)5);
						spawnEffect((byte)shotType, (short)(posX + offX - 2), (short)(posY + offY - 2), (byte)3, (byte)5);
					}
					else if (frameIndex[3] == 2 && frameTick[3] == 0)
					{
						offX = -19;
						offY = 32;
						spawnEffect((byte)shotType, (short)(posX + offX), (short)(posY + offY), (byte)4, (byte)4);
						spawnEffect((byte)shotType, (short)(posX + offX - 2), (short)(posY + offY + 2), (byte)3, (byte)5);
						spawnEffect((byte)shotType, (short)(posX + offX + 2), (short)(posY + offY - 2), (byte)5, (byte)3);
					}
				}
				
				if (currentAnim[4] == 22)
				{
					// On each new frame of part 4's animation 22, four emitters each aim at the
					// target and fire two shots whose components are pulled 2 or 3 toward zero.
					// For example, aim (4, 6) gives (1, 4) and (2, 3).
					if (frameTick[4] == 0)
					{
						offX = -34;
						offY = 53;
						computeAim();
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte) (aimDX - (aimDX < 0 ? -3 : 3)), (byte)(aimDY - (aimDY < 0 ? -2 : 2)));
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte) (aimDX - (aimDX < 0 ? -2 : 2)), (byte)(aimDY - (aimDY < 0 ? -3 : 3)));
						
						offX = -26;
						offY = 59;
						computeAim();
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte) (aimDX - (aimDX < 0 ? -3 : 3)), (byte)(aimDY - (aimDY < 0 ? -2 : 2)));
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte) (aimDX - (aimDX < 0 ? -2 : 2)), (byte)(aimDY - (aimDY < 0 ? -3 : 3)));
						
						offX = 26;
						offY = 59;
						computeAim();
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte) (aimDX - (aimDX < 0 ? -3 : 3)), (byte)(aimDY - (aimDY < 0 ? -2 : 2)));
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte) (aimDX - (aimDX < 0 ? -2 : 2)), (byte)(aimDY - (aimDY < 0 ? -3 : 3)));
						
						offX = 34;
						offY = 53;
						computeAim();
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte) (aimDX - (aimDX < 0 ? -3 : 3)), (byte)(aimDY - (aimDY < 0 ? -2 : 2)));
						spawnEffect((byte)1, (short)(posX + offX), (short)(posY + offY), (byte) (aimDX - (aimDX < 0 ? -2 : 2)), (byte)(aimDY - (aimDY < 0 ? -3 : 3)));
					}
				}
				break;
			}
		}
		
		// Mode velocity is applied after the AI step and only while the AI runs. The fixed drift
		// in draw applies before engage() is called.
		posX += velX;
		posY += velY;
	}
	
	/**
	 * Sets the clip to a width by height window at the screen position, then draws the whole sheet
	 * shifted by -left, -top so only that source rectangle shows. The full-screen clip is restored
	 * afterward.
	 */
	private void drawClipped(Graphics graphics, Image source, int left, int top, int width, int height, int x, int y)
	{
		graphics.setClip  (x - (side == 0 ? cameraX : 0), y - (side == 0 ? 0 : cameraY), width, height);
		graphics.drawImage(source, x - (side == 0 ? cameraX : 0) - left , y - (side == 0 ? 0 : cameraY) - top, 0);
		graphics.setClip  (0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Returns a value from lowerBound to upperBound inclusive. For example, randomRange(-4, 4)
	 * takes the remainder modulo 9 and subtracts 4, and the result is cast to byte.
	 */
	private byte randomRange(int lowerBound, int upperBound)
	{
		return (byte)(Math.abs(random.nextInt())%(upperBound - lowerBound + 1) + lowerBound);
	}
	
	/**
	 * Integer square root rounded down, using the bit-by-bit method that tests one result bit per
	 * power of four. For 10, bit falls to 4, giving num 6 and res 4, then bit 1 gives res 3.
	 */
	private static int isqrt(int num)
	{
		int  res = 0;
		int  bit = 1073741824;
		
		while (bit > 0)
		{
			if (num >= res + bit)
			{
				num -= res + bit;
				res = (res >> 1) + bit;
			}
			else
			res >>= 1;
			
			bit >>= 2;
		}
		
		return res;
	}
}
