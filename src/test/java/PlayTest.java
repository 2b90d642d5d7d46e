import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: the first stage from its banner to "stage clear": the map scrolls, the craft moves and
 * fires, waves come and die for points, items drop, 9 drops a bomb, the HUD reads the craft, and
 * the boss comes, dies and leads on to the next stage's banner.
 */
public class PlayTest {

	@Test
	public void firstStageToStageClear() {
		// A sturdy craft, so that the stage can be flown through without steering.
		GameData.stats[4][0] = 30000;
		GameHarness.startAtMenu();
		GameHarness.newGameToPlay();
		EnemySpawner game = (EnemySpawner) GameHarness.get("game");
		StageMap map = (StageMap) GameHarness.get("background");
		Character craft = game.player;
		assertEquals(0, ((Integer) GameHarness.get("musicId")).intValue());
		assertEquals(176, ((Short) GameHarness.get("screenWidth")).shortValue());
		assertEquals(320, ((Short) GameHarness.get("screenHeight")).shortValue());
		assertTrue(craft.isArmed());

		// HUD values: lives digit, power pips from health, bomb icons, the charge bar.
		assertEquals(3, game.getLives());
		assertEquals(30000, game.getPower());
		assertEquals(2, game.getBombs());
		GameHarness.until("the charge bar to fill", () -> game.getBarLength() == 57);

		int scroll = map.getScrollY();
		GameHarness.hold(GameHarness.RIGHT, 1500);
		assertTrue(map.getScrollY() < scroll);
		assertEquals(176 - 5, craft.getX()); // stopped by the right edge of the field
		GameHarness.hold(GameHarness.NUM_4, 300);
		assertTrue(craft.getX() < 171);

		GameHarness.press(GameHarness.NUM_9);
		assertEquals(1, game.getBombs());
		assertTrue(craft.isBursting());

		GameHarness.fast();
		Enemy[] monsters = (Enemy[]) GameHarness.get(game, "monsters");
		BouncingSprite[] items = (BouncingSprite[]) GameHarness.get(game, "items");
		FrameAnimation[] sparks = (FrameAnimation[]) GameHarness.get(game, "sparks");
		boolean[] seen = new boolean[3];
		Actor boss = (Actor) GameHarness.get(game, "boss");
		GameHarness.until("the boss", () -> {
			seen[0] |= monsters[0].isActive();
			seen[1] |= items[0].isActive();
			seen[2] |= sparks[0].isActive();
			return boss.isActive();
		});
		assertTrue(seen[0] && seen[1] && seen[2]);
		assertTrue(game.getScore() > 0);
		assertEquals(0, boss.getMode());

		GameHarness.until("stage clear", () -> game.getPhase() == 1);
		GameHarness.waitFor(GameHarness.STAGE_INTRO);
		assertEquals(1, ((Byte) GameHarness.get("stageIndex")).byteValue());
		assertTrue(game.getScore() >= GameConfig.bossStats[2][0]);
	}
}
