import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 7: letters are picked from the 26-letter grid into five slots, and confirm needs at least
 * one letter.
 */
public class NameEntryTest {

	@Test
	public void gridSlotsAndConfirm() {
		GameHarness.startAtMenu();
		GameHarness.choose(0);
		GameHarness.waitFor(GameHarness.CRAFT_SELECT);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(GameHarness.NAME_ENTRY);
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1 }, name());

		GameHarness.press(GameHarness.SOFT_LEFT); // no letter yet
		GameHarness.sleep(200);
		assertEquals(GameHarness.NAME_ENTRY, ((Byte) GameHarness.get("pendingState")).byteValue());

		GameHarness.press(GameHarness.LEFT);
		assertEquals(25, letter());
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(0, letter());
		GameHarness.press(GameHarness.UP); // no row above
		assertEquals(0, letter());
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN); // the last row ends at Z
		}
		assertEquals(21, letter());
		GameHarness.press(GameHarness.NUM_6);
		for (int i = 0; i < 6; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		// Six letters in five slots: the cursor wrapped and the first slot was written again.
		assertArrayEquals(new byte[] { 22, 22, 22, 22, 22 }, name());
		assertEquals(1, ((Byte) GameHarness.get("cursor")).byteValue());

		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(GameHarness.STORY);
	}

	private static byte[] name() {
		return (byte[]) GameHarness.get("nameChars");
	}

	private static int letter() {
		return ((Byte) GameHarness.get("letterIndex")).byteValue();
	}
}
