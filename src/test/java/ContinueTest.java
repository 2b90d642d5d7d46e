import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Job 13: menu entry 2 starts a new game while there is no RMS "save", and afterwards continues
 * the stage the record holds.
 */
public class ContinueTest {

	@Test
	public void newGameWithoutSaveThenContinueTheSavedStage() throws Exception {
		GameCanvas canvas = GameHarness.startAtMenu();
		assertFalse(((Boolean) GameHarness.get("hasSave")).booleanValue());
		GameHarness.choose(1);
		GameHarness.waitFor(GameHarness.CRAFT_SELECT);

		// Play a little, then leave through the pause menu, which saves the run.
		GameHarness.chosenCraftToPlay();
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(GameHarness.PAUSE_MENU);
		GameHarness.choose(2);
		GameHarness.waitFor(GameHarness.MENU);
		assertTrue(((Boolean) GameHarness.get("hasSave")).booleanValue());
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(GameHarness.record("save")));
		assertEquals(0, save.readByte());
		assertEquals(((EnemySpawner) GameHarness.get("game")).getScore(), save.readInt());
		assertEquals(0, save.readByte());
		assertEquals(0, save.readByte()); // the name: A

		// A run saved on the second stage continues there, with its score.
		GameHarness.writeRecord("save", new byte[] { 1, 0, 0, 16, (byte) 225, 0, 2, 1, -1, -1, -1 });
		GameHarness.choose(1);
		GameHarness.waitFor(GameHarness.STAGE_INTRO);
		assertEquals(1, ((Byte) GameHarness.get("stageIndex")).byteValue());
		assertEquals(4321, ((EnemySpawner) GameHarness.get("game")).getScore());
		assertEquals(1, ((StageMap) GameHarness.get("background")).getOrientation());
		assertEquals(2, ((byte[]) GameHarness.get("nameChars"))[0]);
		assertTrue(canvas.isShown());
	}
}
