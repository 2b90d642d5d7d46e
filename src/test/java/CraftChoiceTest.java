import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: the craft choice previews the chosen craft firing, and stepping onto a locked craft
 * offers the purchase dialogs 13, 5 and 6, which the billing refusal leads back through.
 */
public class CraftChoiceTest {

	@Test
	public void previewAndPurchaseDialogs() {
		GameHarness.startAtMenu();
		GameHarness.choose(0);
		GameHarness.waitFor(GameHarness.CRAFT_SELECT);
		Character[] heroes = (Character[]) GameHarness.get("heroes");
		assertTrue(heroes[0].isAlive());
		assertEquals(3, heroes[0].getLevel());
		LineEffect[] shots = (LineEffect[]) GameHarness.get("effects");
		GameHarness.until("the preview to fire", () -> shots[0].isActive() || shots[1].isActive());

		GameHarness.press(GameHarness.RIGHT);
		assertEquals(13, GameHarness.dialog());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(5, GameHarness.dialog());
		assertEquals(3, ((Integer) GameHarness.get("itemCount")).intValue());
		GameHarness.press(GameHarness.UP); // the list wraps to its last craft
		assertEquals(2, ((Integer) GameHarness.get("dialogCursor")).intValue());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(6, GameHarness.dialog());
		assertEquals(3, ((Integer) GameHarness.get("chosenItem")).intValue());
		GameHarness.press(GameHarness.FIRE); // refused
		assertEquals(5, GameHarness.dialog());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, GameHarness.dialog());
		assertEquals(0, cursor());
		assertFalse(((boolean[]) GameHarness.get("unlocked"))[3]);
		assertNull(GameHarness.record("sms"));

		// Behind the purchase: the first locked craft is bought, stored and can be chosen.
		SmsSender.paid = true;
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameHarness.dialog());
		assertTrue(((boolean[]) GameHarness.get("unlocked"))[1]);
		assertEquals(1, GameHarness.record("sms")[1]);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, cursor());
		assertTrue(heroes[1].isAlive());
		GameHarness.press(GameHarness.RIGHT); // crafts 2 and 3 stay locked
		assertEquals(13, GameHarness.dialog());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(1, cursor());
		GameHarness.press(GameHarness.LEFT);
		assertEquals(0, cursor());

		// With crafts 2 and 3 bought too, the large craft's preview at level 3 fires shot type 16.
		for (int craft = 2; craft < 4; craft++) {
			GameHarness.press(GameHarness.RIGHT);
			GameHarness.press(GameHarness.RIGHT); // the next craft is locked: dialog 13
			GameHarness.press(GameHarness.FIRE);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.press(GameHarness.FIRE); // bought
		}
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(3, cursor());
		Enemy2[] previewShots = (Enemy2[]) GameHarness.get("shots");
		GameHarness.until("the large craft to fire", () -> previewShots[0].isActive());
		assertEquals(16, ((Byte) GameHarness.get(previewShots[0], "type")).byteValue());

		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(GameHarness.MENU);
	}

	private static int cursor() {
		return ((Byte) GameHarness.get("cursor")).byteValue();
	}
}
