/**
 * Per-craft tables read by Character. A column or row indexed by kind runs over the five craft;
 * one indexed by kind * 2 + side has a row for each craft and screen orientation (side 0 shoots
 * up, side 1 shoots right). Sprite rows are {srcX, srcY, w, h, anchorX, anchorY} in the craft
 * sheet /game/hero/kind/side.png.
 */
public class GameData {

	/**
	 * Rows by kind: 0 lives, 1 horizontal speed, 2 vertical speed, 3 contact damage, 4 health,
	 * 5 shot delay, 6 fire interval, 9 bombs. Rows 7 and 8, by kind * 2 + side, are the muzzle
	 * offset x and y.
	 */
	public static final short[][] stats = {
			{ 3, 3, 3, 3, 3 },
			{ 5, 6, 4, 4, 5 },
			{ 5, 6, 4, 4, 5 },
			{ 5, 5, 5, 8, 5 },
			{ 100, 100, 100, 120, 100 },
			{ 13, 13, 13, 13, 13 },
			{ 9, 9, 9, 9, 9 },
			{ 0, 20, 0, 20, 0, 20, 0, 20, 0, 20 },
			{ -20, 0, -20, 0, -20, 0, -20, 0, -20, 0 },
			{ 2, 2, 2, 2, 2 } };

	/**
	 * Animation rows of the craft .act file by kind * 2 + side and state: idle, lean left or up,
	 * lean right or down, the looping effect, and the hold state of the large craft.
	 */
	public static final byte[][] animTable = new byte[10][];

	/**
	 * Sword boxes {dx, dy, w, h} by frame of the hold animation, four for each side.
	 */
	public static final byte[][] swordBoxes = {
			{ -10, -60, 20, 50 }, { -12, -60, 24, 50 }, { -14, -60, 28, 50 }, { -12, -60, 24, 50 },
			{ 10, -10, 50, 20 }, { 10, -12, 50, 24 }, { 10, -14, 50, 28 }, { 10, -12, 50, 24 } };

	/**
	 * Beam tiles, shots and markers by kind * 2 + side.
	 */
	public static final short[][][] spriteRects = new short[10][][];

	/**
	 * Gun overlays drawn while firing, by kind * 2 + side.
	 */
	public static final short[][][] gunRects = new short[10][][];

	/**
	 * Pieces of the bomb animation, by kind * 2 + side.
	 */
	public static final short[][][] burstRects = new short[10][][];

	static {
		int[] rowCounts = { 10, 6, 8, 12, 28 };
		int[] partCounts = { 10, 2, 1, 1, 0 };
		int[] burstCounts = { 4, 4, 6, 6, 0 };
		for (int kind = 0; kind < 5; kind++) {
			for (int side = 0; side < 2; side++) {
				int r = kind * 2 + side;
				animTable[r] = new byte[] { 0, 1, 2, 3, 4 };
				spriteRects[r] = new short[rowCounts[kind]][];
				for (int i = 0; i < rowCounts[kind]; i++) {
					spriteRects[r][i] = rect(side, 60, 0, 6, 12);
				}
				gunRects[r] = new short[partCounts[kind]][];
				for (int i = 0; i < partCounts[kind]; i++) {
					gunRects[r][i] = rect(side, 80, 0, 6, 10);
				}
				burstRects[r] = new short[burstCounts[kind]][];
				for (int i = 0; i < burstCounts[kind]; i++) {
					burstRects[r][i] = rect(side, 0, 40, 24, 24);
				}
			}
			// Beam tiles widen with the level.
			int beams = kind == 0 ? 8 : kind == 1 ? 5 : kind == 2 ? 6 : 0;
			for (int i = 0; i < beams; i++) {
				int level = kind == 0 ? i / 2 : kind == 1 ? Math.min(i, 3) : i / 2 + 1;
				spriteRects[kind * 2][i] = new short[] { 40, 0, (short) (4 + 2 * level), 16,
						(short) (2 + level), 0 };
				spriteRects[kind * 2 + 1][i] = new short[] { 40, 0, 16, (short) (4 + 2 * level),
						0, (short) (2 + level) };
			}
		}
		for (int side = 0; side < 2; side++) {
			// Kind 2: the strike column tile, 25 pixels long, and the target marker.
			spriteRects[4 + side][4] = rect(side, 40, 0, 8, 25);
			spriteRects[4 + side][7] = rect(side, 70, 0, 16, 16);
			// Kind 3: the charge shot in /game/hero/3/xuli0.png and xuli1.png.
			for (int i = 5; i < 12; i++) {
				spriteRects[6 + side][i] = rect(side, 0, 0, i < 7 ? 40 : 30, i < 7 ? 40 : 30);
			}
		}
	}

	/**
	 * A region centred on its anchor, turned on side 1 so it faces right.
	 */
	private static short[] rect(int side, int x, int y, int w, int h) {
		if (side == 1) {
			int t = w;
			w = h;
			h = t;
		}
		return new short[] { (short) x, (short) y, (short) w, (short) h, (short) (w / 2),
				(short) (h / 2) };
	}
}
