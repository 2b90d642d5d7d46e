import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10: the module offer at the stage start and in the pause menu (dialogs 14, 9, 10 to 12),
 * which the billing refusal leads back through; once the charged attack is bought, key 7 fires it.
 */
public class ModuleTest {

	@Test
	public void offerRefusedThenBoughtAndFired() {
		GameHarness.startAtMenu();
		GameHarness.choose(0);
		GameHarness.waitFor(GameHarness.CRAFT_SELECT);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(GameHarness.NAME_ENTRY);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(GameHarness.STORY);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.until("module offer", () -> GameHarness.dialog() == 14);

		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, GameHarness.dialog());
		assertEquals(3, ((Integer) GameHarness.get("moduleCount")).intValue());
		GameHarness.press(GameHarness.UP); // wraps to the charged attack
		GameHarness.press(GameHarness.FIRE);
		assertEquals(12, GameHarness.dialog());
		GameHarness.press(GameHarness.FIRE); // refused
		assertEquals(9, GameHarness.dialog());
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(10, GameHarness.dialog());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(9, GameHarness.dialog());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(GameHarness.PLAY);

		EnemySpawner game = (EnemySpawner) GameHarness.get("game");
		Enemy2[] shots = (Enemy2[]) GameHarness.get(game, "projectiles");
		GameHarness.until("the charge bar to fill", () -> game.getBarLength() == 57);
		GameHarness.press(GameHarness.NUM_7); // not bought: nothing happens
		assertEquals(57, game.getBarLength());
		assertFalse(shots[0].isActive());

		// Behind the purchase: an extra life, then the charged attack, from the pause menu.
		SmsSender.paid = true;
		short lives = game.getLives();
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(GameHarness.PAUSE_MENU);
		GameHarness.choose(3);
		assertEquals(9, GameHarness.dialog());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameHarness.dialog());
		assertEquals(lives + 1, game.getLives());
		assertEquals(1, GameConfig.animationFrames[0][4]);
		assertFalse(((boolean[]) GameHarness.get("moduleBought"))[0]); // three are needed
		GameHarness.choose(3);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(((boolean[]) GameHarness.get("moduleBought"))[2]);
		assertEquals(1, GameHarness.record("sms")[12]);
		assertEquals(1, GameHarness.record("sms")[10]);

		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(GameHarness.PLAY);
		GameHarness.until("the charge bar to fill", () -> game.getBarLength() == 57);
		GameHarness.press(GameHarness.NUM_7);
		assertTrue(game.getBarLength() < 57);
		assertTrue(shots[0].isActive() && shots[0].isPiercing());
	}
}
