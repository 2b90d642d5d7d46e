import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A dropped item. It drifts toward the trailing edge of the play field (down on vertical stages,
 * left on sideways ones) and bounces off the two field edges across that direction, so it leaves
 * the screen in time. The item sheet holds one 12x12 cell per type, side by side.
 */
public class BouncingSprite {

	private static final byte CELL = 12;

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

	private Image spriteImg;

	private boolean active;

	public BouncingSprite() {
		active = false;
	}

	public void setup(short width, short height, byte t, byte ori, short s,
					  short x, short y, Image img) {
		clipWidth = width;
		clipHeight = height;
		type = t;
		facing = ori;
		span = s;
		worldX = x;
		worldY = y;
		// Facing 0 drifts down and bounces sideways; otherwise it drifts left and bounces
		// vertically.
		velX = (byte)(facing == 0 ? 2 : -1);
		velY = (byte)(facing == 0 ? 1 : 2);
		spriteImg = img;
		active = true;
	}

	public void deactivate() {
		active = false;
		spriteImg = null;
	}

	public void update(Graphics g, short cX, short cY) {
		cameraX = cX;
		cameraY = cY;

		worldX += velX;
		worldY += velY;

		// The edges across the drift are 0 and span, the map's extent on that axis.
		if (facing == 0) {
			if ((worldX < CELL / 2 && velX < 0) || (worldX > span - CELL / 2 && velX > 0))
				velX = (byte)-velX;
		} else {
			if ((worldY < CELL / 2 && velY < 0) || (worldY > span - CELL / 2 && velY > 0))
				velY = (byte)-velY;
		}

		// Same camera rule as the other pooled sprites: facing 0 follows cameraX only, any other
		// facing cameraY only.
		int posX = worldX - CELL / 2 - ((facing == 0) ? cameraX : 0);
		int posY = worldY - CELL / 2 - ((facing == 0) ? 0 : cameraY);
		g.setClip(posX, posY, CELL, CELL);
		g.drawImage(spriteImg, posX - type * CELL, posY, 0);
		g.setClip(0, 0, clipWidth, clipHeight);
	}

	/**
	 * Unlike the other sprites, the bounds are {left, right, top, bottom}.
	 */
	public short[] getBounds() {
		return new short[] {(short)(worldX - CELL / 2), (short)(worldX + CELL / 2),
				(short)(worldY - CELL / 2), (short)(worldY + CELL / 2)};
	}

	public byte getType() {
		return type;
	}

	public boolean isActive() {
		return active;
	}
}
