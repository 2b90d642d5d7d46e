/*
 * Drives the help screen through GameHarness key presses and reads the canvas field frameCounter
 * as the scroll offset, which starts at 0 and grows more negative as the text moves up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: the help text scrolls with down and up, stops at both ends, and back returns.
 */
public class HelpTest {

	@Test
	public void scrollsBetweenBothEnds() {
		GameHarness.startAtMenu();
		GameHarness.choose(5);
		GameHarness.waitFor(GameHarness.HELP);
		assertEquals(0, offset());

		GameHarness.press(GameHarness.UP); // already at the top
		GameHarness.sleep(200);
		assertEquals(0, offset());

		GameHarness.press(GameHarness.DOWN);
		// Down starts a scroll that runs on its own; scrollSpeed back at 0 marks that the offset
		// reached the bottom limit.
		GameHarness.until("the end of the text", () -> ((Byte) GameHarness.get("scrollSpeed")).byteValue() == 0);
		int end = offset();
		assertTrue(end < -300);
		// Another downward press at the bottom must leave the offset exactly at end.
		GameHarness.press(GameHarness.NUM_8);
		GameHarness.sleep(200);
		assertEquals(end, offset());

		GameHarness.press(GameHarness.NUM_2);
		GameHarness.sleep(100);
		// After 100 ms the scroll toward the top is under way but unfinished, so the offset lies
		// strictly above end and no higher than 0.
		assertTrue(offset() > end && offset() <= 0);
		GameHarness.until("the top", () -> ((Byte) GameHarness.get("scrollSpeed")).byteValue() == 0);
		assertEquals(0, offset());

		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(GameHarness.MENU);
	}

	private static int offset() {
		return ((Integer) GameHarness.get("frameCounter")).intValue();
	}
}
