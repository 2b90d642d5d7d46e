import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 16: the custom craft editor behind its purchase offer (dialogs 7 and 8), painting both
 * grids, erasing, line mode, saving to RMS "mine", reopening and cancelling, and the custom craft
 * in play. Its cursor is moved by held keys, as the editor polls them every frame.
 */
public class EditorTest {

	@Test
	public void drawEraseSaveReopenAndFly() throws Exception {
		GameHarness.startAtMenu();
		GameHarness.choose(2);
		assertEquals(7, GameHarness.dialog());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(8, GameHarness.dialog());
		GameHarness.press(GameHarness.FIRE); // refused
		assertEquals(7, GameHarness.dialog());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.sleep(200);
		assertEquals(0, GameHarness.dialog());
		GameHarness.waitFor(GameHarness.MENU);

		SmsSender.paid = true;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(GameHarness.EDITOR);
		int[][] grids = (int[][]) GameHarness.get("pixelMap");

		// A colour from the palette, then a line across the first grid in line mode.
		GameHarness.hold(GameHarness.LEFT, () -> cursorX() < 126);
		GameHarness.hold(GameHarness.UP, () -> cell() >= 0 && cell() < 32);
		GameHarness.hold(GameHarness.FIRE, () -> colour() != 0);
		int colour = GameConfig.palette[colour()];
		GameHarness.press(GameHarness.NUM_0);
		GameHarness.hold(GameHarness.LEFT, () -> cursorX() < 20);
		GameHarness.press(GameHarness.NUM_0);
		int row = (cursorY() - 20) / 2;
		int painted = painted(grids[0], row, colour);
		assertTrue(painted >= 20); // the cursor slows over the grid, so no cell is skipped

		// One cell of the second grid.
		GameHarness.hold(GameHarness.DOWN, () -> cell() >= 907 && cell() < 1782);
		GameHarness.sleep(100);
		int cell = cell() - 907;
		GameHarness.hold(GameHarness.FIRE, () -> grids[1][cell] != 0);
		assertEquals(colour, grids[1][cell]);

		// Erase, then sweep up through the line.
		GameHarness.hold(GameHarness.UP, () -> cursorY() <= 85);
		GameHarness.hold(GameHarness.RIGHT, () -> cell() == 1783);
		GameHarness.hold(GameHarness.FIRE, () -> !((Boolean) GameHarness.get("drawing")).booleanValue());
		GameHarness.hold(GameHarness.LEFT, () -> cursorX() <= 50);
		GameHarness.press(GameHarness.NUM_0);
		GameHarness.hold(GameHarness.UP, () -> cursorY() < 20);
		GameHarness.press(GameHarness.NUM_0);
		assertEquals(painted - 1, painted(grids[0], row, colour));

		// Save, and the drawing is the record.
		GameHarness.hold(GameHarness.RIGHT, () -> cursorX() >= 95);
		GameHarness.hold(GameHarness.DOWN, () -> cell() == 1784);
		GameHarness.hold(GameHarness.FIRE, () -> GameHarness.state() != GameHarness.EDITOR);
		GameHarness.waitFor(GameHarness.MENU);
		byte[] record = GameHarness.record("mine");
		int[][] saved = grids(record);
		assertArrayEquals(grids[0], saved[0]);
		assertArrayEquals(grids[1], saved[1]);

		// Reopened, the editor shows it; a change then cancelled is not saved.
		java.util.Arrays.fill(grids[0], 0);
		GameHarness.choose(2);
		GameHarness.waitFor(GameHarness.EDITOR);
		assertArrayEquals(saved[0], grids[0]);
		grids[0][0] = colour;
		GameHarness.hold(GameHarness.RIGHT, () -> cursorX() >= 140);
		GameHarness.hold(GameHarness.DOWN, () -> cell() == 1785);
		GameHarness.hold(GameHarness.FIRE, () -> GameHarness.state() != GameHarness.EDITOR);
		GameHarness.waitFor(GameHarness.MENU);
		assertArrayEquals(record, GameHarness.record("mine"));

		// With vibrate on, the custom craft is the fifth of the list, and it flies the drawing.
		GameHarness.set(GameHarness.start(), "vibrate", Boolean.TRUE);
		GameHarness.choose(0);
		GameHarness.waitFor(GameHarness.CRAFT_SELECT);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(13, GameHarness.dialog()); // crafts 1 to 3 are still locked
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(4, ((Byte) GameHarness.get("cursor")).byteValue());
		GameHarness.chosenCraftToPlay();
		Character craft = ((EnemySpawner) GameHarness.get("game")).player;
		assertEquals(4, ((Byte) GameHarness.get(craft, "kind")).byteValue());
		assertSame(GameHarness.get("pixelMap"), GameHarness.get(craft, "rgbFrames"));
		GameHarness.sleep(1000);
		assertTrue(craft.isAlive());

		// At the left edge its picture is drawn where the craft is, clipped to the play field right
		// of the 64-pixel panel, in the editor's colours.
		GameHarness.hold(GameHarness.LEFT, 1500);
		GameHarness.sleep(300);
		Image screen = Image.createImage(240, 320);
		Graphics graphics = screen.getGraphics();
		graphics.translate(64, 0);
		graphics.setClip(0, 0, 176, 320);
		Method drawFrame = Character.class.getDeclaredMethod("drawFrame", Graphics.class);
		drawFrame.setAccessible(true);
		drawFrame.invoke(craft, graphics);
		int left = 64 + craft.getX() - ((Short) GameHarness.get(craft, "cameraX")).shortValue() - 12;
		int[] pixel = new int[1];
		for (int i = 0; i < 875; i++) {
			screen.getRGB(pixel, 0, 1, left + i % 25, craft.getY() - 17 + i / 25, 1, 1);
			assertEquals(left + i % 25 >= 64 && grids[0][i] != 0 ? grids[0][i] : -1, pixel[0]);
		}
	}

	@Test
	public void hitTestRanges() {
		GameHarness.start();
		int[][] points = { { 83, 14, 0 }, { 93, 14, -1 }, { 94, 25, 9 }, { 160, 47, 31 },
				{ 20, 20, 32 }, { 69, 89, 906 }, { 70, 20, -1 }, { 10, 110, 907 },
				{ 79, 159, 1781 }, { 10, 160, -1 }, { 90, 75, 1782 }, { 154, 93, 1783 },
				{ 88, 170, 1784 }, { 171, 187, 1785 }, { 172, 187, -1 }, { 0, 0, -1 } };
		for (int i = 0; i < points.length; i++) {
			assertEquals("at " + points[i][0] + "," + points[i][1], points[i][2],
					((Integer) GameHarness.call("hitTest", points[i][0], points[i][1])).intValue());
		}
	}

	@Test
	public void mineRecordRoundTrip() throws Exception {
		GameCanvas canvas = GameHarness.start();
		Object before = GameHarness.get("pixelMap");
		int[][] grids = new int[2][875];
		GameHarness.set(canvas, "pixelMap", grids);
		grids[0][0] = 0x010101;
		grids[0][874] = 0xFF80FF00;
		grids[1][500] = -1;
		GameHarness.call("saveMap", "mine");
		assertEquals(7000, GameHarness.record("mine").length);
		int[][] copy = { grids[0].clone(), grids[1].clone() };
		grids[0][0] = grids[0][874] = grids[1][500] = 0;
		grids[1][1] = 5;
		GameHarness.call("loadMap", "mine");
		assertArrayEquals(copy[0], grids[0]);
		assertArrayEquals(copy[1], grids[1]);

		// With no record the grids are cleared.
		RecordStore.deleteRecordStore("mine");
		GameHarness.call("loadMap", "mine");
		assertArrayEquals(new int[875], grids[0]);
		assertArrayEquals(new int[875], grids[1]);
		assertFalse(((Boolean) GameHarness.call("hasRecord", "mine")).booleanValue());
		assertNull(GameHarness.record("mine"));
		GameHarness.set(canvas, "pixelMap", before);
	}

	private static int[][] grids(byte[] record) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		int[][] grids = new int[2][875];
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 875; j++) {
				grids[i][j] = in.readInt();
			}
		}
		return grids;
	}

	/** Cells of the colour in one row of the first grid. */
	private static int painted(int[] grid, int row, int colour) {
		int count = 0;
		for (int column = 0; column < 25; column++) {
			if (grid[row * 25 + column] == colour) {
				count++;
			}
		}
		return count;
	}

	private static int cell() {
		return ((Integer) GameHarness.get("cellIndex")).intValue();
	}

	private static int colour() {
		return ((Byte) GameHarness.get("paletteIndex")).byteValue();
	}

	private static short cursorX() {
		return ((Short) GameHarness.get("cursorX")).shortValue();
	}

	private static short cursorY() {
		return ((Short) GameHarness.get("cursorY")).shortValue();
	}
}
