/**
 * Fixed tables for the menus, the enemies and the bosses. MainMid creates one instance at start,
 * but every table is static and read directly by the classes that use it. Coordinates of the
 * editor layout are in the 176x208 menu space.
 */
public class GameConfig {

	/**
	 * Custom-craft editor layout, {x, y, w, h} per row: 0 the 8x4 colour palette, 1 the 25x35
	 * grid (50x70 pixels), 2 the 35x25 grid (70x50 pixels), 3 draw, 4 erase, 5 save, 6 cancel.
	 */
	public static final short[][] rectangles = {
			{ 83, 14, 87, 43 },
			{ 20, 20, 50, 70 },
			{ 10, 110, 70, 50 },
			{ 90, 75, 25, 19 },
			{ 130, 75, 25, 19 },
			{ 88, 170, 40, 18 },
			{ 132, 170, 40, 18 } };

	/**
	 * The 32 editor colours, opaque. None is 0 in its low 24 bits, because 0 marks an empty cell.
	 */
	public static final int[] palette = {
			0xFF010101, 0xFFFFFFFF, 0xFF808080, 0xFFC0C0C0, 0xFF404040, 0xFFFF0000, 0xFF800000, 0xFFFF8080,
			0xFFFF8000, 0xFF804000, 0xFFFFC080, 0xFFFFFF00, 0xFF808000, 0xFFFFFF80, 0xFF00FF00, 0xFF008000,
			0xFF80FF80, 0xFF00FFFF, 0xFF008080, 0xFF80FFFF, 0xFF0000FF, 0xFF000080, 0xFF8080FF, 0xFFFF00FF,
			0xFF800080, 0xFFFF80FF, 0xFF8000FF, 0xFF400080, 0xFF0080FF, 0xFF004080, 0xFFFF0080, 0xFF80FF00 };

	/**
	 * Letter glyphs A to Z in /other/letter/0.png and 1.png, {srcX, srcY, w, h}.
	 */
	public static final short[][] letterRects = new short[26][];

	static {
		for (int i = 0; i < 26; i++) {
			letterRects[i] = new short[] { (short) (i * 8), 0, 7, 9 };
		}
	}

	/**
	 * The intro story, one page per picture /bg/0.png to /bg/4.png.
	 */
	public static final String[][] textLines = {
			{ "    星历三〇七年", "，一支来历不明的", "机械舰队突然出现",
					"在外环星域。边境", "防线一夜之间全部", "失守。          " },
			{ "    敌军以惊人的", "速度推进，所到之", "处城市化为废墟。",
					"联合防卫军的主力", "舰队也在会战中损", "失殆尽。        " },
			{ "    最后的希望落", "在了一支由新型战", "机组成的特别小队",
					"身上。他们将穿越", "敌人的防线，直捣", "敌军的指挥中枢。" },
			{ "    你就是这支小", "队的一员。驾驶你", "的战机，击溃沿途",
					"的敌军部队，摧毁", "每一座前线要塞。" },
			{ "    出发吧，勇士", "！人类的命运就掌", "握在你的手中。  " } };

	/**
	 * Rows 0 and 9 count the purchases of an extra life and of an extra bomb, kept equal in all
	 * five columns; three purchases mark the module as bought. The other rows are not used.
	 */
	public static final short[][] animationFrames = new short[10][5];

	/**
	 * Beam damage per frame, by the player's level 0 to 3.
	 */
	public static final short[] beamDamage = { 2, 2, 3, 3 };

	/**
	 * Enemy hit boxes {dx, dy, w, h} relative to the enemy, by type 0 to 15. Type 9 holds a second
	 * box for its moving modes.
	 */
	public static final byte[][] collisionBoxes = {
			{ -10, -10, 20, 20 },
			{ -8, -8, 16, 16 },
			{ -12, -12, 24, 24 },
			{ -15, -15, 30, 30 },
			{ -12, -12, 24, 24 },
			{ -10, -10, 20, 20 },
			{ -10, -10, 20, 20 },
			{ -10, -10, 20, 20 },
			{ -4, -4, 9, 9 },
			{ -20, -20, 40, 40, -16, -16, 32, 32 },
			{ -10, -10, 20, 20 },
			{ -12, -12, 24, 24 },
			{ -25, -64, 50, 127 },
			{ -15, -15, 30, 30 },
			{ -12, -12, 24, 24 },
			{ -4, -8, 8, 16 } };

	/**
	 * Damage an enemy or boss bullet does to the player, by bullet type.
	 */
	public static final short[] bulletDamage = { 3, 3, 4, 3, 4, 5, 4, 4, 5 };

	/**
	 * By enemy type: row 0 hit points, row 1 damage on body contact, row 2 score for the kill.
	 */
	public static final short[][] enemyStats = {
			{ 6, 4, 8, 12, 10, 6, 8, 8, 6, 30, 6, 8, 60, 10, 8, 1 },
			{ 5, 5, 5, 6, 5, 5, 5, 5, 4, 6, 5, 5, 6, 6, 5, 6 },
			{ 100, 50, 150, 200, 200, 100, 150, 150, 100, 1000, 100, 150, 2000, 200, 150, 0 } };

	/**
	 * By boss mode 0 to 5: row 0 hit points, row 1 damage on body contact, row 2 score for the
	 * kill.
	 */
	public static final short[][] bossStats = {
			{ 300, 400, 500, 500, 300, 500 },
			{ 10, 10, 10, 10, 10, 10 },
			{ 5000, 5000, 6000, 6000, 4000, 8000 } };

	/**
	 * Damage of each player projectile type 0 to 22.
	 */
	public static final short[] projectileDamage = { 3, 8, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 4, 3, 4, 5, 6,
			3, 3, 3, 3, 6, 10 };

	/**
	 * Regions of /game/enemy/bullet.png, {srcX, srcY, w, h, anchorX, anchorY}: rows 0 to 5 and 8
	 * bullets, 6 and 9 vertical beam segments, 7 the horizontal beam segment.
	 */
	public static final short[][] bulletRects = {
			{ 0, 0, 6, 6, 3, 3 },
			{ 6, 0, 6, 6, 3, 3 },
			{ 12, 0, 8, 8, 4, 4 },
			{ 20, 0, 6, 6, 3, 3 },
			{ 26, 0, 6, 6, 3, 3 },
			{ 32, 0, 8, 8, 4, 4 },
			{ 0, 16, 8, 16, 4, 0 },
			{ 0, 32, 16, 8, 0, 4 },
			{ 40, 0, 6, 6, 3, 3 },
			{ 16, 16, 8, 16, 4, 0 } };

	/**
	 * Boss animation scripts by mode, one row per part: entry 0 plays first, and once the boss
	 * attacks the part cycles through the rest. Values are rows of the boss .act file.
	 */
	public static final byte[][][] bossAnimScripts = {
			{ { 0, 0 }, { 1, 5, 6, 7 } },
			{ { 0, 0 }, { 1, 1 }, { 2, 2 } },
			{ { 0, 1, 2, 3, 4 } },
			{ { 0, 0 } },
			{ { 11, 11 }, { 12, 12 }, { 13, 13 } },
			{ { 14, 14 }, { 16, 15 }, { 18, 17 }, { 20, 19 }, { 21, 22 } } };

	public GameConfig() {
	}
}
