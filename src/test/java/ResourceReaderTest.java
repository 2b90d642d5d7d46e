/*
 * Reads the game's binary data through ResourceReader and cross-checks it. An .act file holds
 * animations as groups of four bytes whose first byte indexes a frame of the .frm cube; each frame
 * part's first short indexes a row of the .cmu matrix. Each .cmu row and each table rectangle is
 * an x, y, width, height region that must fit inside its PNG, whose size is read straight from the
 * file header. The larger test walks every hero, enemy, boss and stage asset in the way the game
 * tables index them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The data files, read through ResourceReader as the game reads them, and their agreement with
 * the tables that index into them.
 */
public class ResourceReaderTest {

	@Test
	public void readsEachKindOfFile() {
		byte[][] act = ResourceReader.readByteMatrix("/game/hero/3/1.act");
		short[][][] frm = ResourceReader.readShortCube("/game/hero/3/1.frm");
		short[][] cmu = ResourceReader.readShortMatrix("/game/hero/3/1.cmu");
		assertEquals(8, act.length);
		checkAnimations(act, frm, cmu);

		// The boss files hold the animations and then one hit box per frame of each of them.
		byte[][] bossAct = ResourceReader.readByteMatrix("/game/enemy/boss0.act");
		byte[][][] boxes = ResourceReader.readByteCube("/game/enemy/boss0.act");
		assertEquals(bossAct.length, boxes.length);
		for (int anim = 0; anim < bossAct.length; anim++) {
			// The box count follows the frame count, e.g. an animation of 12 bytes has three
			// frames and so three boxes.
			assertEquals(bossAct[anim].length / 4, boxes[anim].length);
			assertArrayEquals(new byte[] { -40, -25, 80, 50 }, boxes[anim][0]);
		}
	}

	@Test
	public void missingFileGivesNull() {
		// A missing resource makes each reader return null rather than throw.
		assertNull(ResourceReader.readByteMatrix("/game/none.act"));
		assertNull(ResourceReader.readShortMatrix("/game/none.cmu"));
		assertNull(ResourceReader.readShortCube("/game/none.frm"));
		assertNull(ResourceReader.readByteCube("/game/none.act"));
	}

	/**
	 * Every file GameCanvas and StageMap load exists, and each table index into a data file or an
	 * image region lies inside it.
	 */
	@Test
	public void tablesAgreeWithTheFiles() throws Exception {
		for (int hero = 0; hero < 5; hero++) {
			for (int side = 0; side < 2; side++) {
				String name = "/game/hero/" + hero + "/" + side;
				byte[][] act = ResourceReader.readByteMatrix(name + ".act");
				checkAnimations(act, ResourceReader.readShortCube(name + ".frm"),
						ResourceReader.readShortMatrix(name + ".cmu"));
				int[] size = imageSize(name + ".png");
				// The tables index heroes by row hero * 2 + side, so hero 3 side 1 is row 7.
				int r = hero * 2 + side;
				for (int state = 0; state < 5; state++) {
					// Only the first five animation states of each row are checked against the
					// .act count.
					assertTrue(GameData.animTable[r][state] < act.length);
				}
				for (int i = 0; i < GameData.spriteRects[r].length; i++) {
					// Hero 3's sprite rectangles from index 5 on lie on the separate xuli sheet
					// for that side; every other sprite rectangle, and all gun and burst
					// rectangles, use the hero's main sheet.
					String sheet = hero == 3 && i >= 5 ? "/game/hero/3/xuli" + side + ".png" : name + ".png";
					checkRegion(imageSize(sheet), GameData.spriteRects[r][i]);
				}
				for (int i = 0; i < GameData.gunRects[r].length; i++) {
					checkRegion(size, GameData.gunRects[r][i]);
				}
				for (int i = 0; i < GameData.burstRects[r].length; i++) {
					checkRegion(size, GameData.burstRects[r][i]);
				}
				if (hero < 4) {
					// Heroes 0 to 3 also have an s<side>.png; imageSize is called only to assert
					// it exists and has a header.
					imageSize("/game/hero/" + hero + "/s" + side + ".png");
				}
			}
		}
		// Enemy ids used by each stage; id 8 is in no list, so only its image is checked below.
		int[][] stageEnemies = { { 0, 1, 2, 3, 4 }, { 5, 6, 7 }, { 9, 10, 11, 12, 13 }, { 14, 15 }, { 10 } };
		for (int stage = 0; stage < 5; stage++) {
			for (int i = 0; i < stageEnemies[stage].length; i++) {
				String name = "/game/enemy/" + stageEnemies[stage][i];
				byte[][] act = ResourceReader.readByteMatrix(name + ".act");
				short[][] cmu = ResourceReader.readShortMatrix(name + ".cmu");
				checkAnimations(act, ResourceReader.readShortCube(name + ".frm"), cmu);
				for (int m = 0; m < cmu.length; m++) {
					checkRegion(imageSize(name + ".png"), cmu[m]);
				}
			}
			String boss = "/game/enemy/boss" + stage;
			byte[][] act = ResourceReader.readByteMatrix(boss + ".act");
			checkAnimations(act, ResourceReader.readShortCube(boss + ".frm"),
					ResourceReader.readShortMatrix(boss + ".cmu"));
			// Stage 4's boss runs the animation scripts of modes 4 and 5, every other boss only
			// the mode equal to its stage, and each script entry must index into that boss's .act.
			for (int mode = stage; mode <= (stage == 4 ? 5 : stage); mode++) {
				for (int part = 0; part < GameConfig.bossAnimScripts[mode].length; part++) {
					for (int k = 0; k < GameConfig.bossAnimScripts[mode][part].length; k++) {
						assertTrue(GameConfig.bossAnimScripts[mode][part][k] < act.length);
					}
				}
			}
			assertNotNull(ResourceReader.class.getResourceAsStream("/game/stage" + stage + ".map"));
			assertNotNull(ResourceReader.class.getResourceAsStream("/sound/stage" + stage + ".mid"));
		}
		imageSize("/game/enemy/8.png");
		for (int i = 0; i < GameConfig.bulletRects.length; i++) {
			checkRegion(imageSize("/game/enemy/bullet.png"), GameConfig.bulletRects[i]);
		}
		for (int i = 0; i < 26; i++) {
			// The letter sheet must hold all 26 letter rectangles, one per letter of the grid.
			checkRegion(imageSize("/other/letter/0.png"), GameConfig.letterRects[i]);
		}
		// These are only checked to exist; title.mid sits in the same list though it is not an
		// image.
		String[] images = { "/other/load.png", "/logo.png", "/bg/title0.png", "/bg/title1.png",
				"/bg/0.png", "/bg/1.png", "/bg/2.png", "/bg/3.png", "/bg/4.png", "/bg/end.png",
				"/menu/word/0.png", "/menu/word/1.png", "/menu/word/2.png", "/menu/word/3.png",
				"/menu/arrow/0.png", "/menu/arrow/1.png", "/menu/arrow/2.png",
				"/menu/select/0.png", "/menu/select/1.png", "/menu/rebuild/0.png",
				"/menu/rebuild/1.png", "/menu/rebuild/2.png", "/menu/rebuild/3.png",
				"/menu/rebuild/4.png", "/menu/sms.png", "/other/num/0.png", "/other/num/1.png",
				"/other/num/2.png", "/other/num/3.png", "/other/letter/1.png",
				"/game/word/0.png", "/game/word/1.png", "/game/option.png", "/game/tile0.png",
				"/game/tile1.png", "/game/tile2.png", "/game/tile3.png", "/game/item/0.png",
				"/sound/title.mid" };
		for (int i = 0; i < images.length; i++) {
			assertNotNull(images[i], ResourceReader.class.getResourceAsStream(images[i]));
		}
		for (int i = 0; i < 12; i++) {
			imageSize("/game/status/" + i + ".png");
		}
		for (int i = 0; i < 4; i++) {
			int[] size = imageSize("/game/blast/" + i + ".png");
			// Width must be a whole multiple of height, e.g. 96 by 32 passes and 100 by 32 fails.
			assertEquals(0, size[0] % size[1]);
		}
	}

	private static void checkAnimations(byte[][] act, short[][][] frm, short[][] cmu) {
		for (int anim = 0; anim < act.length; anim++) {
			// Each animation needs at least one four-byte group and no leftover bytes; only the
			// first byte of each group is used here, as the frame index.
			assertTrue(act[anim].length >= 4 && act[anim].length % 4 == 0);
			for (int f = 0; f < act[anim].length; f += 4) {
				short[][] parts = frm[act[anim][f]];
				for (int p = 0; p < parts.length; p++) {
					assertTrue(parts[p][0] < cmu.length);
				}
			}
		}
	}

	/**
	 * A region is x, y, width, height, e.g. x 10 with width 20 ends at 30, which must not pass the
	 * image width.
	 */
	private static void checkRegion(int[] size, short[] region) {
		assertTrue(region[2] > 0 && region[3] > 0);
		assertTrue(region[0] + region[2] <= size[0] && region[1] + region[3] <= size[1]);
	}

	/**
	 * A PNG starts with an 8-byte signature and then the IHDR chunk's 4-byte length and 4-byte
	 * type, so skipping 16 bytes lands on the big-endian width and height ints.
	 */
	private static int[] imageSize(String path) throws Exception {
		InputStream stream = ResourceReader.class.getResourceAsStream(path);
		assertNotNull(path, stream);
		DataInputStream in = new DataInputStream(stream);
		in.skipBytes(16);
		int[] size = { in.readInt(), in.readInt() };
		in.close();
		return size;
	}
}
