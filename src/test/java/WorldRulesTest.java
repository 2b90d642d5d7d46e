import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules play rests on, in the first stage's world as GameCanvas sets it up: item effects,
 * contact and bullet damage, lives and respawn, the stage result, the boss's death under two hits
 * in one frame, bent lines, bombs and the charged attack.
 * The canvas is hidden, so its loop stands still and the test runs the frames; the timed waves
 * are emptied so that only what a test places is in play.
 */
public class WorldRulesTest {

	private static EnemySpawner game;
	private static StageMap map;
	private static Character craft;
	private static Graphics graphics;

	@BeforeClass
	public static void firstStage() {
		GameHarness.startAtMenu();
		GameHarness.newGameToPlay();
		game = (EnemySpawner) GameHarness.get("game");
		map = (StageMap) GameHarness.get("background");
		craft = game.player;
		MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().setCurrent(new Form("away"));
		GameHarness.until("the loop to stop", () -> !((Boolean) GameHarness.get("running")).booleanValue());
		GameHarness.sleep(200);
		GameHarness.set(game, "spawnScript", new byte[0]);
		GameHarness.set(game, "spawnRows", new short[0][]);
		graphics = Image.createImage(240, 320).getGraphics();
	}

	/** A fresh craft at its start point, past its entry, in an empty field with no boss. */
	@Before
	public void freshCraft() {
		Enemy[] monsters = (Enemy[]) GameHarness.get(game, "monsters");
		for (int i = 0; i < monsters.length; i++) {
			monsters[i].undeploy();
		}
		BouncingSprite[] items = items();
		for (int i = 0; i < items.length; i++) {
			items[i].deactivate();
		}
		game.clearProjectiles();
		GameHarness.set(GameHarness.get(game, "boss"), "active", Boolean.FALSE);
		game.phase = 0;
		game.resetPlayerPosition();
		frames(20);
		assertTrue(craft.isAlive() && !craft.isActive());
	}

	@Test
	public void itemsTakeEffectOnContactAndLeaveTheField() {
		int[] before = { craft.getLevel(), craft.getCharges(), craft.getLives() };
		for (int type = 0; type < 6; type++) {
			GameHarness.set(craft, "actionTimer", Byte.valueOf((byte) 57));
			drop(type, craft.getX(), craft.getY());
			// Item 2 fires the full charge bar.
			assertEquals(type == 2 ? 0 : 57, craft.getActionTimer());
		}
		assertEquals(before[0] + 2 /* items 0 and 1 */, craft.getLevel());
		assertEquals(before[1] + 1, craft.getCharges());
		assertEquals(before[2] + 1, craft.getLives());

		// Caps: level 3, three bombs, nine lives, health at the craft's maximum.
		craft.takeDamage((short) 50);
		for (int i = 0; i < 10; i++) {
			drop(0, craft.getX(), craft.getY());
			drop(3, craft.getX(), craft.getY());
			drop(4, craft.getX(), craft.getY());
			drop(5, craft.getX(), craft.getY());
		}
		assertEquals(3, craft.getLevel());
		assertEquals(3, craft.getCharges());
		assertEquals(9, craft.getLives());
		assertEquals(GameData.stats[4][0], craft.getHealth());

		// An item away from the craft bounces off the side edge and drifts down out of the field.
		BouncingSprite item = items()[0];
		item.setup((short) 176, (short) 320, (byte) 2, (byte) 0, (short) 176, (short) 170, (short) 40, (Image) GameHarness.get(game, "itemImage"));
		frames(3);
		assertTrue(item.getBounds()[0] < 164 && item.getBounds()[3] > 46);
		for (int i = 0; i < 400 && item.isActive(); i++) {
			frames(1);
		}
		assertFalse(item.isActive());
	}

	@Test
	public void contactAndBulletsHurtBothSides() {
		short health = craft.getHealth();
		AnimatedSprite[] bullets = (AnimatedSprite[]) GameHarness.get(game, "bullets");
		bullets[0].setup((short) 176, (short) 320, (byte) 2, (byte) 0, (short) 0, craft.getX(), craft.getY(), (byte) 0, (byte) 0, (Image) GameHarness.get(game, "bulletImage"));
		frames(1);
		assertEquals(health - GameConfig.bulletDamage[2], craft.getHealth());
		assertFalse(bullets[0].isActive());

		health = craft.getHealth();
		game.spawnMonster((byte) 0, (byte) 0, craft.getX(), craft.getY(), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0, (short) 0);
		Enemy monster = ((Enemy[]) GameHarness.get(game, "monsters"))[0];
		frames(1);
		assertEquals(health - GameConfig.enemyStats[1][0], craft.getHealth());
		assertEquals(GameConfig.enemyStats[0][0] - craft.getContactDamage(), ((Short) GameHarness.get(monster, "hp")).shortValue());

		// The beam wears down a monster above the craft each frame, and the kill scores.
		monster.undeploy();
		int score = game.getScore();
		game.spawnMonster((byte) 0, (byte) 0, craft.getX(), (short) (craft.getY() - 80), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0, (short) 0);
		frames(1);
		assertEquals(GameConfig.enemyStats[0][0] - GameConfig.beamDamage[0], ((Short) GameHarness.get(monster, "hp")).shortValue());
		monster.undeploy();
		game.spawnMonster((byte) 0, (byte) 0, craft.getX(), (short) (craft.getY() - 80), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0, (short) 0);
		GameHarness.set(monster, "hp", Short.valueOf((short) 1));
		frames(1);
		assertFalse(monster.isActive());
		assertEquals(score + GameConfig.enemyStats[2][0], game.getScore());
	}

	@Test
	public void aLostLifeRespawnsUntilNoneAreLeft() {
		short lives = craft.getLives();
		craft.takeDamage((short) 1000);
		assertFalse(craft.isAlive());
		frames(11);
		assertFalse(craft.isAlive());
		frames(1);
		assertTrue(craft.isAlive());
		assertEquals(lives - 1, craft.getLives());
		assertEquals(0, game.getPhase());

		GameHarness.set(craft, "lives", Short.valueOf((short) 1));
		frames(20);
		craft.takeDamage((short) 1000);
		frames(12);
		assertFalse(craft.isAlive());
		assertEquals(-1, game.getPhase());
	}

	@Test
	public void theStageIsClearOnceTheBossHasFinished() {
		game.spawnBoss(true);
		Actor boss = (Actor) GameHarness.get(game, "boss");
		assertTrue(boss.isActive());
		game.engageBoss(true);
		GameHarness.set(boss, "hp", Short.valueOf((short) 1));
		int score = game.getScore();
		for (int i = 0; i < 100 && boss.isActive(); i++) {
			frames(1);
		}
		assertFalse(boss.isActive());
		assertEquals(1, game.phase);
		assertEquals(0, game.getPhase()); // still exploding
		assertTrue(game.getScore() >= score + GameConfig.bossStats[2][0]);
		frames(12);
		assertTrue(boss.isFinished());
		assertEquals(1, game.getPhase());
	}

	@Test
	public void theBossDiesOnceWhenTwoHitsLandInOneFrame() {
		game.spawnBoss(true);
		Actor boss = (Actor) GameHarness.get(game, "boss");
		game.engageBoss(true);
		byte[] box = boss.getVisibleBoxes();
		GameHarness.set(boss, "posX", Short.valueOf((short) (craft.getX() - box[0] - box[2] / 2)));
		GameHarness.set(boss, "posY", Short.valueOf((short) (craft.getY() - box[1] - box[3] / 2)));

		// The large craft's held attack kills the boss while its body also touches it.
		GameHarness.set(boss, "hp", Short.valueOf((short) 1));
		GameHarness.set(boss, "attacking", Boolean.FALSE);
		GameHarness.set(craft, "isLarge", Boolean.TRUE);
		short health = craft.getHealth();
		int score = game.getScore();
		game.render(graphics, (byte) 16, map.getScrollX(), map.getScrollY());
		GameHarness.set(craft, "isLarge", Boolean.FALSE);
		assertFalse(boss.isActive());
		assertEquals(score + boss.getKillScore(), game.getScore());
		assertEquals(health, craft.getHealth());

		// A bent line with both its parts on the boss hits it once.
		game.spawnBoss(true);
		game.engageBoss(true);
		GameHarness.set(boss, "hp", Short.valueOf((short) 100));
		GameHarness.set(boss, "posX", Short.valueOf((short) (craft.getX() - 60)));
		GameHarness.set(boss, "posY", Short.valueOf((short) 100));
		short x = (short) (boss.getX() + box[0] + box[2] / 2);
		short y = (short) (boss.getY() + box[1] + box[3] / 2);
		LineEffect line = ((LineEffect[]) GameHarness.get(game, "effects"))[0];
		line.setup((short) 0, (short) 0, (byte) 0, (byte) 0, (short) 0, x, (short) (y + 4), (short) 0, (short) -2, (byte) 40, 0);
		line.getSegments()[0][3] = (short) (y - 4);
		line.attachSegment(x, (short) (y - 20));
		frames(1);
		assertFalse(line.isActive());
		assertEquals(100 - line.getDamage(), ((Short) GameHarness.get(boss, "hp")).shortValue());
	}

	@Test
	public void aBendStartsAtTheLineEndAndStepsTowardItsTarget() {
		LineEffect line = new LineEffect();
		line.setup((short) 0, (short) 0, (byte) 3, (byte) 0, (short) 0, (short) 50, (short) 200, (short) 3, (short) -4, (byte) 40, 0);
		// The homing turns toward a monster and then, in the same frame, toward the boss straight
		// above the line end.
		line.attachSegment((short) 80, (short) 100);
		line.attachSegment((short) 53, (short) 150);
		short[][] segments = line.getSegments();
		assertEquals(53, segments[1][0]);
		assertEquals(196, segments[1][1]);
		assertEquals(0, segments[1][4]);
		assertEquals(-5, segments[1][5]);
	}

	@Test
	public void bombsAndTheChargedAttackSpendWhatTheyHave() {
		GameHarness.set(craft, "charges", Byte.valueOf((byte) 1));
		game.spawnMonster((byte) 0, (byte) 0, (short) 40, (short) 100, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0, (short) 0);
		Enemy monster = ((Enemy[]) GameHarness.get(game, "monsters"))[0];
		game.useBomb();
		assertTrue(craft.isBursting());
		assertEquals(0, craft.getCharges());
		game.useBomb();
		assertEquals(0, craft.getCharges());
		for (int i = 0; i < 200 && craft.isBursting(); i++) {
			frames(1);
		}
		frames(1);
		assertFalse(monster.isActive()); // the blast at the end of the burst
		game.useBomb();
		assertFalse(craft.isBursting());

		Enemy2[] shots = (Enemy2[]) GameHarness.get(game, "projectiles");
		GameHarness.set(craft, "actionTimer", Byte.valueOf((byte) 55));
		game.useSpecial();
		assertFalse(shots[0].isActive());
		frames(1);
		game.useSpecial();
		assertTrue(shots[0].isActive());
		assertEquals(0, craft.getActionTimer());
	}

	private static void drop(int type, int x, int y) {
		items()[0].setup((short) 176, (short) 320, (byte) type, (byte) 0, (short) 176, (short) x, (short) y, (Image) GameHarness.get(game, "itemImage"));
		frames(1);
		assertFalse(items()[0].isActive());
	}

	private static BouncingSprite[] items() {
		return (BouncingSprite[]) GameHarness.get(game, "items");
	}

	private static void frames(int count) {
		for (int i = 0; i < count; i++) {
			game.render(graphics, (byte) 0, map.getScrollX(), map.getScrollY());
		}
	}
}
