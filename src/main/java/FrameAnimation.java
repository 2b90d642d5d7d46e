import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A one-shot animation such as an explosion or a hit spark. images[kind] is a strip of square
 * frames, as tall as the image, side by side; one frame is shown per update, centred on the start
 * point, after a delay of the given number of updates. It ends by itself after the last frame.
 */
public class FrameAnimation {

	private short clipWidth;
	private short clipHeight;

	private short cameraX;
	private short cameraY;

	private byte facing;

	private short worldX;
	private short worldY;

	private int delay;
	private int frame;
	private int frameCount;
	private int frameSize;

	private Image spriteImg;

	private boolean active;

	public FrameAnimation() {
		active = false;
	}

	public void start(short width, short height, byte kind, byte ori, short span,
					  short x, short y, int wait, Image[] images) {
		clipWidth = width;
		clipHeight = height;
		facing = ori;
		worldX = x;
		worldY = y;
		delay = wait;
		spriteImg = images[kind];
		frameSize = spriteImg.getHeight();
		frameCount = spriteImg.getWidth() / frameSize;
		frame = 0;
		active = true;
	}

	public void stop() {
		active = false;
		spriteImg = null;
	}

	public void update(Graphics g, short cX, short cY) {
		cameraX = cX;
		cameraY = cY;

		if (delay > 0) {
			delay--;
			return;
		}

		// Same camera rule as the other pooled sprites: facing 0 follows cameraX only, any other
		// facing cameraY only.
		int posX = worldX - frameSize / 2 - ((facing == 0) ? cameraX : 0);
		int posY = worldY - frameSize / 2 - ((facing == 0) ? 0 : cameraY);
		g.setClip(posX, posY, frameSize, frameSize);
		g.drawImage(spriteImg, posX - frame * frameSize, posY, 0);
		g.setClip(0, 0, clipWidth, clipHeight);

		frame++;
		if (frame >= frameCount)
			stop();
	}

	public boolean isActive() {
		return active;
	}
}
