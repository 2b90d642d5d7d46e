import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 14: clearing the second stage opens the prompt for the rest of the game (dialog 1); the
 * billing refusal leads to dialog 4, whose two ways restart from the first stage or return to
 * the main menu.
 */
public class StagePromptTest {

	private static final byte[] SAVE_AT_STAGE_2 = { 1, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1 };

	@Test
	public void refusedPromptRestartsOrReturnsToMenu() {
		GameData.stats[4][0] = 30000;
		GameHarness.startAtTitle();
		GameHarness.writeRecord("save", SAVE_AT_STAGE_2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(GameHarness.MENU);

		// The module offer at the stage start is looked through first, leaving the cursor on its
		// last entry.
		GameHarness.choose(1);
		GameHarness.waitFor(GameHarness.STAGE_INTRO);
		GameHarness.until("module offer", () -> GameHarness.dialog() == 14);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE); // refused
		assertEquals(9, GameHarness.dialog());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(GameHarness.PLAY);
		clearSecondStage();
		GameHarness.press(GameHarness.SOFT_LEFT); // pay: refused
		assertEquals(4, GameHarness.dialog());
		GameHarness.press(GameHarness.FIRE); // restart from the first stage
		GameHarness.waitFor(GameHarness.STAGE_INTRO);
		assertEquals(0, ((Byte) GameHarness.get("stageIndex")).byteValue());
		assertEquals(0, ((StageMap) GameHarness.get("background")).getOrientation());
		assertEquals(0, GameHarness.record("save")[0]);
		GameHarness.until("the module offer", () -> GameHarness.dialog() == 14);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(GameHarness.PAUSE_MENU);
		GameHarness.choose(2);
		GameHarness.waitFor(GameHarness.MENU);

		GameHarness.writeRecord("save", SAVE_AT_STAGE_2);
		GameHarness.choose(1);
		GameHarness.declineModuleOffer();
		clearSecondStage();
		GameHarness.press(GameHarness.SOFT_RIGHT); // cancel
		assertEquals(4, GameHarness.dialog());
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE); // main menu
		GameHarness.waitFor(GameHarness.MENU);
		assertEquals(1, GameHarness.record("save")[0]);
	}

	private static void clearSecondStage() {
		assertEquals(1, ((Byte) GameHarness.get("stageIndex")).byteValue());
		GameHarness.fast();
		GameHarness.until("the prompt", () -> GameHarness.dialog() == 1);
		assertEquals(2, ((Byte) GameHarness.get("stageIndex")).byteValue());
	}
}
