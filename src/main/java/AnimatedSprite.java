/*
 * Projectile sprite that moves by its velocity on every draw. It renders one clip of a shared
 * image, and the clip's source and anchor come from the GameConfig.bulletRects row for its type.
 * setup must run before draw or getBounds, because both read that row. release clears the row and
 * marks the sprite inactive. The camera is applied on one axis only: facing 0 subtracts the camera
 * x, and any other facing subtracts the camera y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A simple sprite whose clip rectangle comes from one GameConfig.bulletRects row chosen by its type.
 */
public class AnimatedSprite {
	
	private short worldX;
	private short worldY;
	
	private byte type;
	private byte facing;
	
	private byte velX;
	private byte velY;
	
	private short damage;
	
	private short span;
	
	private short cameraX;
	private short cameraY;
	
	private short clipWidth;
	private short clipHeight;
	
	/**
	 * Row layout: [0],[1] are the clip's top-left in the image, [2],[3] its width and height, and
	 * [4],[5] the anchor offset subtracted from the world position.
	 */
	private short[] region;
	
	private Image spriteImg;
	
	private boolean active;
	
	public AnimatedSprite () {	
		active = false;
	}
	
	public void setup (short width, short height, 
					   byte t, byte ori, short c, 
					   short wx, short wy, 
					   byte vx, byte vy, Image img) {
		clipWidth = width;
		clipHeight = height;
		type = t;
		facing = ori;
		span = c;
		worldX = wx;
		worldY = wy;
		velX = vx;
		velY = vy;
		// Both lookups index by type, so t must be a valid row in GameConfig.bulletDamage and
		// GameConfig.bulletRects.
		damage = GameConfig.bulletDamage[type];
		active = true;
		spriteImg = img;
		region = GameConfig.bulletRects[t];
	}
	
	public void release () {
		active = false;
		spriteImg = null;
		region = null;
	}
	
	/**
	 * The sprite moves before it is drawn. For example, worldX 10 with velX 3 is drawn from 13 -
	 * region[4] on the first call.
	 */
	public void draw (Graphics g, short cX, short cY) {
		// Set the current camera locations
		cameraX = cX;
		cameraY = cY;
		
		// Update World X,Y coordinates
		worldX += velX;
		worldY += velY;
		
		// velY grows by one after each move. A start of -3 gives steps -3, -2, -1, 0, 1, and so
		// on.
		if (type == 5)
			velY++;
			
		// Draw the appropriate clip
		this.drawFrame(g, spriteImg, 
					   region[0], region[1],
					   region[2], region[3],
					   worldX - region[4], worldY - region[5]);
		
		// Type 8 adds three more copies directly below, each region[3] lower, so the column is
		// four clips tall, as getBounds reports.
		if (type == 8) {			
			drawFrame(g, spriteImg, 
					   region[0], region[1],
					   region[2], region[3],
					   worldX - region[4], 
					   worldY - region[5] + region[3]);
					   
			drawFrame(g, spriteImg, 
					   region[0], region[1],
					   region[2], region[3],
					   worldX - region[4], 
					   worldY - region[5] + region[3] * 2);
					   
			drawFrame(g, spriteImg, 
					   region[0], region[1],
					   region[2], region[3],
					   worldX - region[4], 
					   worldY - region[5] + region[3] * 3);
		}
	}	
	
	/**
	 * Gives x, y, width and height in world coordinates, with no camera offset. It reads region,
	 * so it needs a prior setup.
	 */
	public short[] getBounds () {
		if (type != 8) {
			return new short[] {(short)(worldX - region[4]), 
				(short)(worldY - region[5]), region[2], region[3]};
		} else
			return new short[] {(short)(worldX - region[4]), 
				(short)(worldY - region[5]), region[2], (short)(region[3] * 4)};
	}
	
	public short getDamage () {
		return damage;
	}
	
	public boolean isActive () {
		return active;
	}
	
	private void drawFrame (Graphics g, Image img, 
					   int x, int y, int w, int h, 
					   int posX, int posY) {
		
		// The clip is limited to the destination rectangle. The whole image is then drawn shifted
		// by (x, y), so that only the source clip shows at the destination.
		g.setClip(posX - ((facing == 0) ? cameraX : 0), posY - ((facing == 0) ? 0 : cameraY), w, h); 
					  
		g.drawImage(img, posX - ((facing == 0) ? cameraX : 0) - x, posY - ((facing == 0) ? 0 : cameraY) - y, 0);
		
		// Restores the full clipWidth by clipHeight clip so that later drawing on g is not
		// confined to this frame.
		g.setClip(0, 0, clipWidth, clipHeight);
	}
}
