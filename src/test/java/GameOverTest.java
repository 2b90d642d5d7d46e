import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12: losing the last life shows the banner and the revive offer (dialog 15); on the
 * continue screen yes restarts the stage and no returns to the menu; the score enters the table.
 */
public class GameOverTest {

	@Test
	public void reviveOfferThenContinueYesAndNo() {
		GameData.stats[0][0] = 1; // one life, and a craft that the first hits destroy
		GameData.stats[4][0] = 1;
		GameHarness.startAtMenu();
		GameHarness.newGameToPlay();
		GameHarness.fast();
		EnemySpawner game = (EnemySpawner) GameHarness.get("game");

		GameHarness.until("the revive offer", () -> GameHarness.dialog() == 15);
		assertEquals(-1, game.getPhase());
		GameHarness.press(GameHarness.FIRE); // refused
		GameHarness.waitFor(GameHarness.CONTINUE);
		int score = game.getScore();
		assertEquals(score, ((int[]) GameHarness.get("highScores"))[0]);
		assertEquals(score, GameHarness.get("score"));

		GameHarness.press(GameHarness.SOFT_LEFT); // yes: the stage starts again
		GameHarness.waitFor(GameHarness.STAGE_INTRO);
		assertEquals(0, game.getPhase());
		assertTrue(game.player.isAlive());
		assertEquals(0, ((Byte) GameHarness.get("stageIndex")).byteValue());
		GameHarness.until("the module offer", () -> GameHarness.dialog() == 14);
		GameHarness.press(GameHarness.SOFT_RIGHT);

		// Behind the purchase the revive puts the craft back into the same stage.
		SmsSender.paid = true;
		GameHarness.until("the revive offer", () -> GameHarness.dialog() == 15);
		GameData.stats[4][0] = 30000;
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameHarness.dialog());
		GameHarness.waitFor(GameHarness.PLAY);
		assertEquals(0, game.getPhase());
		assertTrue(game.player.isAlive());
		assertEquals(1, game.getLives());

		SmsSender.paid = false;
		game.player.takeDamage((short) 30000);
		GameHarness.until("the revive offer", () -> GameHarness.dialog() == 15);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(GameHarness.CONTINUE);
		GameHarness.press(GameHarness.SOFT_RIGHT); // no
		GameHarness.waitFor(GameHarness.MENU);
	}
}
