import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Job 5: the high-score screen shows the eight rows of RMS "highScore", which stay sorted as
 * scores are added.
 */
public class HighScoreTest {

	@Test
	public void rowsComeFromTheRecordAndStaySorted() throws Exception {
		GameHarness.startAtMenu();
		GameHarness.choose(3);
		GameHarness.waitFor(GameHarness.HIGH_SCORES);
		assertArrayEquals(new int[8], scores());
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1 }, ((byte[][]) GameHarness.get("nameTable"))[0]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(GameHarness.MENU);

		int[] added = { 300, 100, 200, 200, 50, 400, 10, 20, 250, 5 };
		for (int i = 0; i < added.length; i++) {
			GameHarness.set(GameHarness.start(), "score", Integer.valueOf(added[i]));
			((byte[]) GameHarness.get("nameChars"))[0] = (byte) i;
			GameHarness.call("saveScores", "highScore");
		}
		// The lowest ones fall off; a tie goes below the score already there.
		assertArrayEquals(new int[] { 400, 300, 250, 200, 200, 100, 50, 20 }, scores());
		byte[][] names = (byte[][]) GameHarness.get("nameTable");
		assertEquals(2, names[3][0]);
		assertEquals(3, names[4][0]);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHarness.record("highScore")));
		for (int row = 0; row < 8; row++) {
			assertEquals(names[row][0], in.readByte());
			in.skipBytes(4);
			assertEquals(scores()[row], in.readInt());
			in.readByte();
		}

		// The record is what the table is loaded from.
		GameHarness.set(GameHarness.start(), "highScores", new int[8]);
		GameHarness.call("loadScores", "highScore");
		assertArrayEquals(new int[] { 400, 300, 250, 200, 200, 100, 50, 20 }, scores());
	}

	private static int[] scores() {
		return (int[]) GameHarness.get("highScores");
	}
}
