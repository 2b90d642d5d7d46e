/*
 * Walks a new game from the main menu through craft choice and name entry into the story, then
 * checks the shared text table, one picture per page, an automatic page turn, a turn on the left
 * soft key and the skip to stage 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: the five story pages scroll up under their pictures and turn by themselves or on
 * confirm; the right soft key skips to the first stage.
 */
public class StoryTest {

	@Test
	public void pagesScrollTurnAndSkip() {
		// Menu entry 0 leads to craft choice; the left soft key confirms it, and fire then the
		// left soft key pass name entry.
		GameHarness.startAtMenu();
		GameHarness.choose(0);
		GameHarness.waitFor(GameHarness.CRAFT_SELECT);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(GameHarness.NAME_ENTRY);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(GameHarness.STORY);

		// Same object, not a copy.
		assertSame(GameConfig.textLines, GameHarness.get("stageTexts"));
		Object[] pictures = (Object[]) GameHarness.get("stageImages");
		assertEquals(5, GameConfig.textLines.length);
		for (int i = 0; i < 5; i++) {
			assertNotNull(pictures[i]);
		}
		assertEquals(0, page());
		GameHarness.until("the text to scroll", () -> ((Integer) GameHarness.get("frameCounter")).intValue() < -20);
		GameHarness.until("the next page", () -> page() == 1);

		// From page 1 this turns straight to page 2.
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(2, page());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(GameHarness.STAGE_INTRO);
		assertEquals(0, ((Byte) GameHarness.get("stageIndex")).byteValue());
		assertTrue(((StageMap) GameHarness.get("background")).getOrientation() == 0);
	}

	/**
	 * The story page is read from the shared "cursor" byte.
	 */
	private static int page() {
		return ((Byte) GameHarness.get("cursor")).byteValue();
	}
}
