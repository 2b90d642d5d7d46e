/*
 * Animated line of one or two segments. Each segment row holds the start (0, 1), the end (2, 3)
 * and a per-frame step (4, 5). setup creates one segment whose length is the step's magnitude.
 * animate lengthens that segment by the step each frame up to maxLength, and after that slides it
 * along. attachSegment bends the line toward a point. While bent, the first segment's tail and the
 * second segment's head both advance. Once the tail is within one step of the bend, the line
 * becomes a single full-length segment again. Drawing subtracts the camera x when anchorMode is 0
 * and the camera y otherwise.
 */
import javax.microedition.lcdui.Graphics;

public class LineEffect {
	
	private short span;
	
	private byte kind;
	
	private int color;
	
	private byte maxLength;
	private int currentLength;
	
	private byte segmentCount;
	private short[][] segments;
	
	private short damage;
	
	private short clipWidth;
	private short clipHeight;
	
	private byte anchorMode;
	private boolean active;
	
	private int frameCount;
	
	private short camX;
	private short camY;
	
	public LineEffect() {
		active = false;
	}
	
	
	public void setup(short width, short height, byte kind, 
					   byte ori, short span, 
					   short x1, short y1, short dx, short dy,
					   byte max, int c) {
		
		clipWidth = width;
		clipHeight = height;
		
		this.kind = kind;
		anchorMode = ori;
		this.span = span;
		maxLength = max;
		color = c;
		
		segments = new short[2][6];
		segmentCount = 1;
		
		segments[0][0] = x1;
		segments[0][1] = y1;
		segments[0][4] = dx;
		segments[0][5] = dy;
		
		// With a step of (3, 4) the start length is isqrt(25) = 5, and the end sits at start + (3,
		// 4).
		currentLength = isqrt(segments[0][4] * segments[0][4] + segments[0][5] * segments[0][5]);
		segments[0][2] = (short)(segments[0][0] + segments[0][4]);
		segments[0][3] = (short)(segments[0][1] + segments[0][5]);
		
		// The damage is fixed here and does not depend on kind.
		damage = 20;
		
		active = true;
		frameCount = 0;
	}
	
	public void release() {
		active = false;
		segments = null;
	}
	
	public void animate(Graphics g, short posX, short posY) {
		// Set the current camera location
		camX = posX;
		camY = posY;
		
		// Set color of brush
		g.setColor(color);
		
		// The tail has come within one step of the bend on both axes. The line then becomes a
		// single segment that starts one step before the bend, takes the second segment's step,
		// and is laid out maxLength long.
		if (segmentCount > 1 && Math.abs(segments[0][2] - segments[0][0]) <= Math.abs(segments[0][4]) && 
								Math.abs(segments[0][3] - segments[0][1]) <= Math.abs(segments[0][5])) {
			segmentCount = 1;
			
			segments[0][0] = (short)(segments[1][0] - segments[1][4]);
			segments[0][1] = (short)(segments[1][1] - segments[1][5]);
			segments[0][4] = segments[1][4];
			segments[0][5] = segments[1][5];
			
			int l = isqrt(segments[0][4] * segments[0][4] + segments[0][5] * segments[0][5]);
			
			segments[0][2] = (short)(segments[0][0] + maxLength * segments[0][4] / l);
			segments[0][3] = (short)(segments[0][1] + maxLength * segments[0][5] / l);
		}
		
		if (segmentCount == 1) {
			// Update length
			if (currentLength < maxLength) {
				int distance = isqrt(segments[0][4] * segments[0][4] + segments[0][5] * segments[0][5]);
				
				currentLength += distance;
					
				if (currentLength > maxLength)
					currentLength = maxLength;
				
				this.segments[0][2] = (short)(segments[0][0] + currentLength * segments[0][4] / distance);
				this.segments[0][3] = (short)(segments[0][1] + currentLength * segments[0][5] / distance);
			} else {
				// At full length both ends move by the step, so the line keeps its length while it
				// travels.
				segments[0][0] += segments[0][4];
				segments[0][1] += segments[0][5];
				segments[0][2] += segments[0][4];
				segments[0][3] += segments[0][5];
			}
		} else {
			// While bent, the first segment's end stays at the bend. Its start moves toward the
			// bend and the second segment's end moves away from it.
			segments[0][0] += segments[0][4];
			segments[0][1] += segments[0][5];
			segments[1][2] += segments[1][4];
			segments[1][3] += segments[1][5];
		}
		
		for (int i = 0; i < segmentCount; i++) {
			g.drawLine(segments[i][0] - (anchorMode == 0 ? camX : 0), 
					   segments[i][1] - (anchorMode == 0 ? 0 : camY), 
					   segments[i][2] - (anchorMode == 0 ? camX : 0), 
					   segments[i][3] - (anchorMode == 0 ? 0 : camY));
		}
		
		frameCount++;
	}
	
	/**
	 * The new step points toward (worldX, worldY) and keeps the first segment's step length. For
	 * example, step (3, 4) has length 5, and an offset of (6, -8) at distance 10 gives a step of
	 * (6 * 5 / 10, -8 * 5 / 10) = (3, -4).
	 */
	public void attachSegment(short worldX, short worldY) {
		segmentCount = 2;
		
		// The second segment starts as a point at the first segment's end.
		segments[1][0] = segments[0][2];
		segments[1][1] = segments[0][3];
		segments[1][2] = segments[0][2];
		segments[1][3] = segments[0][3];
		
		int length = isqrt(segments[0][4] * segments[0][4] + segments[0][5] * segments[0][5]);
		
		int dx = worldX - segments[1][2];
		int dy = worldY - segments[1][3];
		
		// Axis-aligned cases skip the square root; the step takes the sign of the offset.
		if (dx == 0) {
			segments[1][4] = 0;
			segments[1][5] = (short)(dy < 0 ? -length : length);
		} else if (dy == 0) {
			segments[1][5] = 0;
			segments[1][4] = (short)(dx < 0 ? -length : length);
		} else {
			int distance = isqrt(dx * dx + dy * dy);
		
			segments[1][4] = (short)(dx * length / distance);
			segments[1][5] = (short)(dy * length / distance);
		}
	} 
	
	public byte getSegmentCount() {
		return segmentCount;
	}
	
	/**
	 * Returns the live array, not a copy, so any change the caller makes alters this effect.
	 */
	public short[][] getSegments() {
		return segments;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public byte getKind() {
		return kind;
	}
	
	public int getFrameCount() {
		return frameCount;
	}
	
	public short getDamage() {
		return damage;
	}
	
    /**
     * Integer square root rounded down, found two bits at a time from the top. For example,
     * isqrt(25) = 5 and isqrt(24) = 4.
     */
    private static int isqrt(int i)
    {
		int root = 0;
		for (int j = 0x40000000; j > 0; j >>= 2)
		{
			if (i >= root + j)
			{
				i -= root + j;
				root = (root >> 1) + j;
			}
			else
			{
				root >>= 1;
			}
		}
		return root;
    }
}
