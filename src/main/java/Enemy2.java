import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A player shot that steps its frame array every draw and moves by its type's pattern.
 */
public class Enemy2 {

	private short clipWidth;
	private short clipHeight;
	
	private short cameraX;
	private short cameraY;
	
	private byte type;
	private byte facing;
	
	private short span;
	
	private short worldX;
	private short worldY;
	
	private byte velX;
	private byte velY;
	
	private short damage;
	private boolean active;
	private Image spriteImg;
	private Image spriteSpc;
	
	private short[][] frames;
	private byte maxFrame;
	private byte currFrame;
	
	private int timer;
	
	public Enemy2() {		
		active = false;
	}
	
	public void setup(short width, short height,
					 byte t, byte ori, 
					 short span, short x, short y, 
					 byte vx, byte vy, Image img, 
					 Image spc, short[][] f) {
						
		clipWidth = width;
		clipHeight = height;
		type = t;
		facing = ori;
		this.span = span;
		worldX = x;
		worldY = y;
		velX = vx;
		velY = vy;
		damage = GameConfig.projectileDamage[type];
		active = true;
		spriteImg = img;
		spriteSpc = spc;
		frames = f;
		maxFrame = (byte)f.length;
		currFrame = 0;
		timer = 0;
	}
	
	public void release () {
		active = false;
		spriteImg = null;
		frames = null;
	}
	
	public void updateAndDraw(Graphics g, short cX, short cY) {
		// Set the current camera locations
		cameraX = cX;
		cameraY = cY;
		
		if (type < 2 ||
			type > 9) {
			// Type 10 is a 24-tick burst: a two-frame base alternates every 2 ticks, and an
			// overlay from frames 2 to 6 plays in 12-tick cycles. After that it releases itself.
			if (type == 10) {
				if (timer < 24) {
					drawFrame(g, spriteSpc, 
							  frames[(timer % 4) / 2][0], 
							  frames[(timer % 4) / 2][1], 
							  frames[(timer % 4) / 2][2], 
							  frames[(timer % 4) / 2][3], 
							  worldX - frames[(timer % 4) / 2][4], 
							  worldY - frames[(timer % 4) / 2][5]);
					
					if(timer % 12 < 10) {
						drawFrame(g, spriteSpc, 
								  frames[2 + (timer % 12) / 2][0], 
								  frames[2 + (timer % 12) / 2][1], 
								  frames[2 + (timer % 12) / 2][2], 
								  frames[2 + (timer % 12) / 2][3], 
								  worldX - frames[2 + (timer % 12) / 2][4], 
								  worldY - frames[2 + (timer % 12) / 2][5]);
					}
				} else
					release();
					
				timer++;
				
				return;
			}
			worldX += velX;
			worldY += velY;
		} else {						
			// Types 2 to 5 and 6 to 9 form two groups of four; rank runs 1 to 4 and sets a launch
			// time of 4 times rank ticks.
			int rank = (type > 5 ? type - 5 : type - 1);
			
			if (timer < 2 * (2 * rank)) {						
				// In the launch phase the shot moves straight along one axis; the sign depends on
				// which group the type is in.
				if (facing == 0) {
					velX = (byte)(type < 6 ? -5 : 5);
					worldX += velX;
					velY = -5;
				} else {
					velY = (byte)(type < 6 ? -5 : 5);
					worldY += velY;
					velX = 5;
				}
			} else {
				if (facing == 0) {
					// From tick 8 on, the cross-axis speed builds one unit per tick, making a
					// curved path.
					if (timer >= 8)
						velY--;
						
					worldY += velY;
				} else {
					if (timer >= 8)
						velX++;
						
					worldX += velX + 2;
				}
			}
		}
		
		// Draw the appropriate clip
		this.drawFrame(g, spriteImg, 
					   frames[currFrame][0], frames[currFrame][1],
					   frames[currFrame][2], frames[currFrame][3],
					   worldX - frames[currFrame][4], worldY - frames[currFrame][5]);
		
		// The frame advances every call and wraps at the length of the frames array.
		currFrame++;
		
		if (currFrame >= maxFrame)
			currFrame = 0;
		
		timer++;
	}	
	
	public void setPosition(short x, short y) {
		worldX = x;
		worldY = y;
	}
	
	/**
	 * The bounds use the frame already advanced past the one just drawn.
	 */
	public short[] getBounds () {
		return new short[] {(short)(worldX - frames[currFrame][4]), 
				(short)(worldY - frames[currFrame][5]), 
				frames[currFrame][2], frames[currFrame][3]};
	}
	
	public short getDamage () {
		return damage;
	}
	
	public boolean isActive () {
		return active;
	}
	
	public boolean isPiercing () {
		return (type == 1 || type == 10 || type == 21);
	}
	
	public boolean isSpecial() {
		return (type == 10);
	}
		
	private void drawFrame (Graphics g, Image img, 
					 int x, int y, int w, int h, 
					 int posX, int posY) {
		
		g.setClip(posX - ((facing == 0) ? cameraX : 0), posY - ((facing == 0) ? 0 : cameraY), w, h); 
					  
		g.drawImage(img, posX - ((facing == 0) ? cameraX : 0) - x, posY - ((facing == 0) ? 0 : cameraY) - y, 0);
		
		g.setClip(0, 0, clipWidth, clipHeight);
	}
}
