/*
 * Two sound tests. One hands each tune to MusicPlayer.playStage on its own thread and fails if the
 * call has not returned within five seconds. The other puts another Displayable on the screen and
 * checks, through canvas fields read by GameHarness, that the game loop and the sound player stop,
 * and that showing the canvas again restarts the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.sound.midi.MidiSystem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 17: every tune loads without hanging the caller, the title starts its tune, and hiding
 * the MIDlet stops the loop and the music until it is shown again.
 */
public class MusicTest {

	@Test
	public void everyTuneLoadsWithoutHanging() throws Exception {
		GameHarness.start();
		for (int track = 0; track <= 6; track++) {
			// Tracks 0 to 4 read the stage tunes; tracks 5 and 6 both read title.mid here, though
			// each passes its own id to playStage.
			String name = track < 5 ? "/sound/stage" + track + ".mid" : "/sound/title.mid";
			assertTrue(MidiSystem.getSequence(MusicTest.class.getResourceAsStream(name)).getTickLength() > 0);
			final int stage = track;
			// join(5000) bounds the wait, so a thread still alive afterwards means playStage
			// blocked for that track.
			Thread thread = new Thread(() -> new MusicPlayer().playStage(stage));
			thread.start();
			thread.join(5000);
			assertFalse("tune " + track + " hangs", thread.isAlive());
		}
	}

	@Test
	public void hidingStopsTheLoopAndMusicAndShowingResumes() {
		GameCanvas canvas = GameHarness.startAtTitle();
		// musicId 5 is what the title screen leaves set once it is showing.
		assertEquals(5, ((Integer) GameHarness.get("musicId")).intValue());

		Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
		display.setCurrent(new Form("away"));
		GameHarness.until("hidden", () -> !((Boolean) GameHarness.get("running")).booleanValue());
		assertNull(GameHarness.get((MusicPlayer) GameHarness.get("soundPlayer"), "player"));
		// With running false the frame counter must not move over 300 ms, showing the loop has
		// stopped rather than slowed.
		int frame = frame();
		GameHarness.sleep(300);
		assertEquals(frame, frame());

		display.setCurrent(canvas);
		GameHarness.until("shown", () -> ((Boolean) GameHarness.get("running")).booleanValue());
		GameHarness.until("the loop to go on", () -> frame() > frame + 5);
	}

	private static int frame() {
		return ((Integer) GameHarness.get("frameCounter")).intValue();
	}
}
