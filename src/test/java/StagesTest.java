import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 15: stages 3 to 5, each with its own orientation, field, enemies, boss and tune, then the
 * ending, the saved score and the main menu. The run starts from a save on stage 3, which a
 * player has once the rest of the game is bought.
 */
public class StagesTest {

	private static final int[][] ENEMIES = { { 0, 1, 2, 3, 4 }, { 5, 6, 7, 8 }, { 9, 10, 11, 12, 13 }, { 14, 15 }, { 10 } };

	@Test
	public void lastThreeStagesThenTheEnding() {
		GameData.stats[4][0] = 30000;
		GameHarness.startAtTitle();
		GameHarness.writeRecord("save", new byte[] { 2, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1 });
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(GameHarness.MENU);
		GameHarness.choose(1);
		EnemySpawner game = (EnemySpawner) GameHarness.get("game");
		Actor boss = (Actor) GameHarness.get(game, "boss");

		for (int stage = 2; stage < 5; stage++) {
			if (stage == 4) {
				// The escort flies only at the start of the stage: look for it at normal speed.
				GameHarness.set(GameHarness.start(), "volume", Byte.valueOf((byte) 5));
			}
			GameHarness.declineModuleOffer();
			assertEquals(stage == 4, ((SpriteAnimator) GameHarness.get(game, "companion")).isActive());
			assertEquals(stage, ((Byte) GameHarness.get("stageIndex")).byteValue());
			assertEquals(stage, ((Integer) GameHarness.get("musicId")).intValue());
			StageMap map = (StageMap) GameHarness.get("background");
			assertEquals(stage % 2, map.getOrientation());
			assertEquals(stage % 2 == 0 ? 176 : 240, ((Short) GameHarness.get("screenWidth")).shortValue());
			assertEquals(stage % 2 == 0 ? 320 : 208, ((Short) GameHarness.get("screenHeight")).shortValue());
			Object[] images = (Object[]) GameHarness.get("enemyImages");
			for (int type = 0; type < 16; type++) {
				boolean used = false;
				for (int i = 0; i < ENEMIES[stage].length; i++) {
					used |= ENEMIES[stage][i] == type;
				}
				if (used) {
					assertNotNull(images[type]);
				}
			}
			GameHarness.fast();
			if (stage == 3) {
				// The sideways boss sits high: at normal speed, fly up to its row.
				GameHarness.until("the boss", () -> boss.isActive());
				GameHarness.set(GameHarness.start(), "volume", Byte.valueOf((byte) 5));
				GameHarness.hold(GameHarness.UP, () -> game.player.getY() < 95);
				GameHarness.fast();
			}
			int score = game.getScore();
			if (stage == 4) {
				GameHarness.until("the first boss mode", () -> boss.isActive() && boss.getMode() == 4);
				GameHarness.until("the second boss mode", () -> boss.isActive() && boss.getMode() == 5);
				// The craft loses its last life as the boss dies: a bought revive still clears the stage.
				GameHarness.set(GameHarness.start(), "volume", Byte.valueOf((byte) 20));
				GameHarness.until("the boss's death", () -> game.phase == 1);
				while (game.player.loseLife()) {
				}
				game.player.takeDamage(Short.MAX_VALUE);
				SmsSender.paid = true;
				GameHarness.until("the revive offer", () -> GameHarness.dialog() == 15);
				GameHarness.press(GameHarness.FIRE);
				GameHarness.fast();
			} else {
				GameHarness.until("the boss", () -> boss.isActive());
				assertEquals(stage, boss.getMode());
			}
			GameHarness.until("stage clear " + stage, () -> game.getPhase() == 1);
			assertTrue(game.getScore() > score);
		}

		GameHarness.waitFor(GameHarness.STORY);
		assertNotNull(GameHarness.get("endImage"));
		int score = ((Integer) GameHarness.get("score")).intValue();
		assertTrue(score > 0);
		assertEquals(score, ((int[]) GameHarness.get("highScores"))[0]);
		GameHarness.until("the picture to slide down", () -> ((Integer) GameHarness.get("frameCounter")).intValue() > 100);
		GameHarness.waitFor(GameHarness.MENU);
		assertNull(GameHarness.get("endImage"));
	}
}
