import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 2: the seven entries of the main menu, a cursor that wraps both ways, and the last entry,
 * which ends the MIDlet.
 */
public class MenuTest {

	@Test
	public void cursorWrapsAndLastEntryExits() {
		GameCanvas canvas = GameHarness.startAtMenu();
		assertEquals(0, cursor());
		GameHarness.press(GameHarness.UP);
		assertEquals(6, cursor());
		GameHarness.press(GameHarness.DOWN);
		assertEquals(0, cursor());
		GameHarness.press(GameHarness.NUM_8);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(2, cursor());
		GameHarness.press(GameHarness.NUM_2);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.NUM_4);
		assertEquals(6, cursor());

		GameHarness.press(GameHarness.FIRE);
		GameHarness.until("exit", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != canvas);
		assertNotSame(canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
	}

	private static int cursor() {
		return ((Byte) GameHarness.get("menuCursor")).byteValue();
	}
}
