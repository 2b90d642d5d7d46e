import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashThenTitleThenMenu() {
		GameCanvas canvas = GameHarness.startAtMenu();
		assertEquals(240, canvas.getWidth());
		assertEquals(320, canvas.getHeight());
	}
}
