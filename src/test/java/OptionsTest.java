import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 3: music, volume and vibrate are edited, applied on confirm, saved in RMS "config" on the
 * way back to the menu and read again from it.
 */
public class OptionsTest {

	@Test
	public void editApplySaveAndLoad() {
		GameCanvas canvas = GameHarness.startAtMenu();
		openOptions();
		assertArrayEquals(new byte[] { 1, 5, 1 }, values());

		GameHarness.press(GameHarness.RIGHT); // music off
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT); // volume stays at 5
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.NUM_4); // volume 3
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.NUM_6); // vibrate off
		GameHarness.press(GameHarness.DOWN); // the cursor wraps to the first row
		assertEquals(0, ((Byte) GameHarness.get("cursor")).byteValue());
		assertArrayEquals(new byte[] { 0, 3, 0 }, values());

		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(GameHarness.MENU);
		assertFalse(((MusicPlayer) GameHarness.get("soundPlayer")).isMusicEnabled());
		assertEquals(3, ((Byte) GameHarness.get("volume")).byteValue());
		assertFalse(((Boolean) GameHarness.get("vibrate")).booleanValue());
		assertArrayEquals(new byte[] { 0, 3, 0 }, GameHarness.record("config"));

		// Back without confirming keeps the applied values; the screen reads the record again.
		GameHarness.set(canvas, "volume", Byte.valueOf((byte) 5));
		openOptions();
		assertArrayEquals(new byte[] { 0, 3, 0 }, values());
		GameHarness.press(GameHarness.LEFT); // music on, not applied
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(GameHarness.MENU);
		assertArrayEquals(new byte[] { 0, 3, 0 }, GameHarness.record("config"));
	}

	private static void openOptions() {
		GameHarness.choose(4);
		GameHarness.waitFor(GameHarness.OPTIONS);
	}

	private static byte[] values() {
		return (byte[]) GameHarness.get("optionValues");
	}
}
