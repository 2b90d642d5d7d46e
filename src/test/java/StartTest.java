import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: the splash, the title with its tune, and a key that loads the main menu.
 */
public class StartTest {

	@Test
	public void splashTitleThenKeyLoadsMenu() {
		GameCanvas canvas = GameHarness.start();
		assertEquals(240, canvas.getWidth());
		assertEquals(320, canvas.getHeight());
		GameHarness.waitFor(GameHarness.INTRO);

		// While the splash shows, a key does nothing.
		canvas.hideNotify();
		int frame = ((Integer) GameHarness.get("frameCounter")).intValue();
		if (frame < 40) {
			GameHarness.press(GameHarness.FIRE);
			assertEquals(GameHarness.INTRO, ((Byte) GameHarness.get("pendingState")).byteValue());
		}
		canvas.showNotify();

		GameHarness.startAtTitle();
		assertNotNull(GameHarness.get("loadingImage"));
		assertNotNull(GameHarness.get("logoImage"));
		assertNotNull(((Object[]) GameHarness.get("titleImages"))[1]);
		assertEquals(5, ((Integer) GameHarness.get("musicId")).intValue());

		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(GameHarness.MENU);
		// The loading bar ran to its end, the menu's assets are in and the intro's are gone.
		assertEquals(9, ((Integer) GameHarness.get("loadStep")).intValue());
		assertEquals(9, ((Integer) GameHarness.get("loadTotal")).intValue());
		assertNotNull(GameHarness.get("bgImage"));
		assertEquals(5, ((Object[]) GameHarness.get("heroes")).length);
		assertTrue(GameHarness.get("logoImage") == null);
		assertFalse(((Boolean) GameHarness.get("hasSave")).booleanValue());
	}
}
