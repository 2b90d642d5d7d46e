import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMid once per test JVM inside MicroEmulator without a window (surefire forks a new
 * JVM for every test class), and drives the real GameCanvas: keys go in through the emulator's
 * display, and screens, fields and RMS records are read back.
 */
public class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, NUM_0 = 48, NUM_2 = 50, NUM_4 = 52, NUM_5 = 53, NUM_6 = 54, NUM_7 = 55,
			NUM_8 = 56, NUM_9 = 57;

	static final byte INTRO = 0, MENU = 1, PAUSE_MENU = 2, HELP = 3, OPTIONS = 4, HIGH_SCORES = 5,
			CRAFT_SELECT = 6, EDITOR = 7, NAME_ENTRY = 8, STORY = 9, STAGE_INTRO = 10, PLAY = 11,
			CONTINUE = 12;

	private static GameCanvas canvas;

	static synchronized GameCanvas start() {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "240", "320", "MainMid" });
			long end = System.currentTimeMillis() + 20000;
			while (canvas == null && System.currentTimeMillis() < end) {
				Displayable current = MIDletBridge.getMIDletAccess() == null ? null
						: MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
				if (current instanceof GameCanvas) {
					canvas = (GameCanvas) current;
				} else {
					sleep(50);
				}
			}
		}
		return canvas;
	}

	/** Starts the game and waits for the title behind the splash. */
	static GameCanvas startAtTitle() {
		start();
		waitFor(INTRO);
		until("title", () -> ((Integer) get("frameCounter")).intValue() > 41);
		return canvas;
	}

	/** Starts the game and goes on from the title to the main menu. */
	static GameCanvas startAtMenu() {
		startAtTitle();
		press(FIRE);
		waitFor(MENU);
		return canvas;
	}

	/** Moves the main-menu cursor down to an entry (0 to 6) and confirms it with fire. */
	static void choose(int entry) {
		while (((Byte) get("menuCursor")).byteValue() != entry) {
			byte before = ((Byte) get("menuCursor")).byteValue();
			press(DOWN);
			until("the cursor to move", () -> ((Byte) get("menuCursor")).byteValue() != before);
		}
		press(FIRE);
	}

	/** From the main menu: a new game with the first craft, to the first frame of play. */
	static void newGameToPlay() {
		press(FIRE);
		waitFor(CRAFT_SELECT);
		chosenCraftToPlay();
	}

	/** From the craft choice: a one-letter name, the story skipped, to the first frame of play. */
	static void chosenCraftToPlay() {
		press(SOFT_LEFT);
		waitFor(NAME_ENTRY);
		press(FIRE);
		press(SOFT_LEFT);
		waitFor(STORY);
		press(SOFT_RIGHT);
		declineModuleOffer();
	}

	/** Waits for the stage banner to end and closes the module offer that opens then. */
	static void declineModuleOffer() {
		waitFor(STAGE_INTRO);
		until("module offer", () -> dialog() == 14);
		press(SOFT_RIGHT);
		waitFor(PLAY);
	}

	/** The open dialog, or 0. */
	static int dialog() {
		return ((Boolean) get("inDialog")).booleanValue() ? ((Integer) get("dialogState")).intValue() : 0;
	}

	/** Plays with no wait between frames (the frame time is 100 - 4 * volume ms). */
	static void fast() {
		set(canvas, "volume", Byte.valueOf((byte) 25));
	}

	interface Condition {
		boolean holds();
	}

	static void until(String what, Condition condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		sleep(60);
	}

	static void hold(int key, int millis) {
		hold(key, () -> {
			sleep(millis);
			return true;
		});
	}

	/** Holds a key down until the condition holds. */
	static void hold(int key, Condition condition) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		until("a held key", condition);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	static byte state() {
		return ((Byte) get("state")).byteValue();
	}

	/** Waits until the screen is up and its assets are loaded. */
	static void waitFor(byte wanted) {
		long end = System.currentTimeMillis() + 30000;
		while (!(state() == wanted && ((Byte) get("pendingState")).byteValue() == wanted)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + wanted + " not reached, at " + state());
			}
			sleep(20);
		}
	}

	static Object get(String name) {
		return get(canvas, name);
	}

	static Object get(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/** Calls a private method of the canvas with one String or int argument, or none. */
	static Object call(String name, Object... args) {
		try {
			for (java.lang.reflect.Method method : GameCanvas.class.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					return method.invoke(canvas, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	static byte[] record(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException exception) {
		}
	}
}
