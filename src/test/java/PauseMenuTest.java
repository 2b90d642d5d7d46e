import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 11: the left soft key opens the pause menu over the frozen stage; resume, help, buying
 * modules and the main menu each do what they say.
 */
public class PauseMenuTest {

	@Test
	public void resumeHelpBuyAndMainMenu() {
		GameHarness.startAtMenu();
		GameHarness.newGameToPlay();
		EnemySpawner game = (EnemySpawner) GameHarness.get("game");
		StageMap map = (StageMap) GameHarness.get("background");

		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(GameHarness.PAUSE_MENU);
		int scroll = map.getScrollY();
		int frame = ((Integer) GameHarness.get(game, "frameCounter")).intValue();
		GameHarness.sleep(300);
		assertEquals(scroll, map.getScrollY());
		assertEquals(frame, ((Integer) GameHarness.get(game, "frameCounter")).intValue());
		GameHarness.press(GameHarness.UP);
		assertEquals(3, ((Byte) GameHarness.get("menuCursor")).byteValue());

		GameHarness.choose(0); // resume
		GameHarness.waitFor(GameHarness.PLAY);
		GameHarness.until("play to go on", () -> map.getScrollY() < scroll);

		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(GameHarness.PAUSE_MENU);
		GameHarness.choose(1); // help, and back to the pause menu
		GameHarness.waitFor(GameHarness.HELP);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(GameHarness.PAUSE_MENU);

		GameHarness.choose(3); // buy modules
		assertEquals(9, GameHarness.dialog());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, GameHarness.dialog());

		int score = game.getScore();
		GameHarness.choose(2); // main menu
		GameHarness.waitFor(GameHarness.MENU);
		assertEquals(score, ((int[]) GameHarness.get("highScores"))[0]);
		assertTrue(((Boolean) GameHarness.get("hasSave")).booleanValue());
		assertEquals(0, GameHarness.record("save")[0]);
	}
}
