/*
 * Runs a whole flight-shooting game's front end on one MIDP canvas. The constructor starts a
 * worker thread, and each pass of that thread applies any requested screen change, repaints
 * synchronously and then sleeps. Key callbacks and paint never switch screens themselves; they
 * only record the next screen in pendingState. applyStateChange is the single place that swaps
 * screens, and it loads and nulls the image and animation groups each screen needs while a
 * progress bar shows. When a purchase dialog is open it replaces all drawing and input and holds
 * back every screen change, and settings, scores, progress, the drawn craft and purchases persist
 * as one-record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the canvas itself is the worker that drives the frame loop. keyPressed,
 * keyReleased, paint and the show and hide callbacks run on the platform's event thread, so the
 * two threads meet through pendingState, the volatile running flag and the shared fields the draw
 * methods update.
 */
public class GameCanvas extends Canvas
		implements Runnable {
	/**
	 * Screen identifiers held in state, prevState and pendingState. They are only compared, never
	 * used as indexes. STATE_LOADING is current only while loadScreenAssets is running, and it is
	 * then overwritten by applyStateChange.
	 */
	public static final byte STATE_INTRO = 0;

	public static final byte STATE_MENU = 1;

	public static final byte STATE_PAUSE_MENU = 2;

	public static final byte STATE_HELP = 3;

	public static final byte STATE_OPTIONS = 4;

	public static final byte STATE_HIGH_SCORES = 5;

	public static final byte STATE_CRAFT_SELECT = 6;

	public static final byte STATE_EDITOR = 7;

	public static final byte STATE_NAME_ENTRY = 8;

	public static final byte STATE_STORY = 9;

	public static final byte STATE_STAGE_INTRO = 10;

	public static final byte STATE_PLAY = 11;

	public static final byte STATE_CONTINUE = 12;

	public static final byte STATE_LOADING = 13;

	/**
	 * Raw key codes compared directly with the keyCode that keyPressed and keyReleased receive.
	 * The negative values are handset codes for the joystick and soft keys, while digit keys use
	 * the Canvas.KEY_NUM constants. KEY_UP also serves as -1 when a cursor steps backwards.
	 */
	private static final byte KEY_NONE = 0;

	private static final byte KEY_UP = -1;

	private static final byte KEY_DOWN = -2;

	private static final byte KEY_LEFT = -3;

	private static final byte KEY_RIGHT = -4;

	private static final byte KEY_FIRE = -5;

	private static final byte KEY_SOFT_LEFT = -6;

	private static final byte KEY_SOFT_RIGHT = -7;

	/**
	 * These commands only act as tokens. dispatchSoftKey hands one to onCommand, which picks its
	 * action by reference comparison, so the labels are never read by the code shown here.
	 */
	private Command cmdOk = new Command("确认", Command.SCREEN, 1);

	private Command cmdBack = new Command("返回", Command.SCREEN, 1);

	private Command cmdMenu = new Command("菜单", Command.SCREEN, 1);

	private Command cmdSkip = new Command("跳过", Command.SCREEN, 1);

	private Command cmdYes = new Command("是", Command.SCREEN, 1);

	private Command cmdNo = new Command("否", Command.SCREEN, 1);

	/**
	 * Owner, used only to quit the application when the main menu's last row is confirmed.
	 */
	private MainMid midlet;

	/**
	 * Logical size of the current screen's drawing area, set by setScreenSize before each change.
	 * Menus use 176 by 208, intro and story use full width by 320, and play uses 176 by 320 on
	 * even stages or full width by 208 on odd ones. drawImageRegion and the other helpers reset
	 * the clip to this size.
	 */
	private short screenWidth;

	private short screenHeight;

	/**
	 * Holds the music on/off flag and plays tracks. loadScreenAssets stops it before every load,
	 * and playMusic picks the next track afterwards.
	 */
	private MusicPlayer soundPlayer;

	private Font font;

	/**
	 * Scratch width of a measured string. Whichever draw method runs rewrites it, and it carries
	 * nothing from one method to the next.
	 */
	private short textWidth;

	private short fontHeight;

	/**
	 * Store handle of the last record helper. Each helper opens and closes it within a single
	 * call, so it is never open between calls.
	 */
	private RecordStore recordStore;

	/**
	 * Cleared by hideNotify and set by showNotify. It is volatile because the event thread writes
	 * it while the worker polls it. While it is false the worker neither applies changes nor
	 * repaints.
	 */
	private volatile boolean running;

	/**
	 * Current screen. It starts at -1 so the first applyStateChange loads the intro assets.
	 * loadScreenAssets sets it to STATE_LOADING while assets load, so paint shows the progress bar.
	 */
	private byte state;

	/**
	 * Screen that was current before the last request. Handlers copy state into it just before
	 * they write pendingState. Screens read it to learn where they came from: the story shows
	 * intro pages after name entry and the ending after play, and Back and the options confirm
	 * return to it.
	 */
	private byte prevState;

	/**
	 * Requested next screen. Only the worker, in applyStateChange, makes it current. While it
	 * differs from state, paint skips the gameplay tick, and while a dialog is open the request
	 * waits.
	 */
	private byte pendingState;

	/**
	 * Per-screen frame count, reset on every screen change. Several screens also use it as a pixel
	 * offset: help and story text scroll by it, and the ending image moves by it.
	 */
	private int frameCounter;

	/**
	 * Runs the stage itself: player, enemies, boss, score, lives, bombs and the win or lose phase.
	 * It is built once around background and receives fresh assets from setup on every stage load.
	 */
	private EnemySpawner game;

	/**
	 * Scrolling stage map. Besides drawing, it tells the game when the goal or the start has been
	 * reached, and it reports the orientation that selects the hero image files.
	 */
	private StageMap background;

	/**
	 * Value from 1 to 5 set on the options screen, or 5 when no settings record exists. Besides
	 * being saved, it sets the play frame period in run to 100 - volume * 4 milliseconds. For
	 * example, 5 gives 80 ms and 1 gives 96 ms.
	 */
	private byte volume;

	/**
	 * Option value that is saved with the settings. The craft selector also reads it: when true
	 * the cursor can reach slot 4, and when false it stops at slot 3.
	 */
	private boolean vibrate;

	// Held direction/fire keys: 1 up, 2 down, 4 left, 8 right, 16 fire
	private byte keyBits;

	/**
	 * Current stage, 0 to 4. Even stages play in a 176 by 320 area and odd stages in a full-width
	 * by 208 area, and the HUD layout switches with it. It is stored in both the progress record
	 * and the high-score record.
	 */
	private byte stageIndex;

	/**
	 * Score carried from stage to stage. It is copied from game before each save and handed back
	 * to game.setup on the next stage load.
	 */
	private int score;

	/**
	 * Chosen craft, 0 to 4. Index 4 is the player-drawn craft built from pixelMap. For that reason
	 * several loaders allocate and read the map only for index 4, and paint draws no face image
	 * for it.
	 */
	private byte heroIndex;

	/**
	 * Player name stored as five letter indexes from 0 to 25, with -1 marking an empty slot. Name
	 * entry clears it to all -1, and it is copied into the score table and the progress record.
	 */
	private byte[] nameChars = new byte[5];

	private Image logoImage;

	/**
	 * Two title images: the full title, and a prompt drawn over it on three of every four intro
	 * frames.
	 */
	private Image[] titleImages;

	/**
	 * Scratch layout box (drawX, drawY, drawWidth, drawHeight) that every draw method and hitTest
	 * overwrite. No method may rely on values a previous call left behind.
	 */
	private int drawWidth;

	private int drawHeight;

	private int drawX;

	private int drawY;

	/**
	 * Whether a progress record exists. It is refreshed each time the main menu loads, and it
	 * decides whether the second menu row resumes a game or starts a new one.
	 */
	private boolean hasSave;

	/**
	 * Highlighted row of the main menu or the pause menu. It is reset to 0 whenever either menu is
	 * entered.
	 */
	private byte menuCursor;

	/**
	 * General selection index reused by each screen: the option row, the craft slot, the name
	 * slot, or the story page.
	 */
	private byte cursor;

	/**
	 * First slot shown in the craft selector's four-slot list. It is adjusted so that the cursor
	 * always stays between scrollOffset and scrollOffset + 3.
	 */
	private byte scrollOffset;

	/**
	 * Highlighted letter, from 0 to 25, in the seven-column letter grid.
	 */
	private byte letterIndex;

	/**
	 * Pixels added to frameCounter each frame on the help screen. It keeps its value until the
	 * text reaches an end, so a single key press scrolls the text all the way.
	 */
	private byte scrollSpeed;

	/**
	 * Editable copies of the options: [0] is music (1 on, 0 off), [1] is volume, [2] is vibrate (1
	 * or 0). They are filled when the options open and copied back only on confirm, so Back
	 * discards any edits.
	 */
	private byte[] optionValues = new byte[3];

	/**
	 * Help text with one string per line, drawn in order by drawHelpScroll. Entry 10 is measured
	 * to set the column width, so that entry must stay among the widest.
	 */
	private static final String[] helpLines = {
			"      游戏介绍  ",
			"    这是一款飞行",
			"射击游戏。      ",
			"                ",
			"      操作方法  ",
			"    使用方向键和",
			"数字键2、4、6、8",
			"控制战机的移动，",
			"9键使用炸弹。",
			"    当屏幕左上的",
			"蓄力槽充满后，可",
			"按数字键7使用蓄",
			"力攻击。        ",
			"    驾驶泰坦战机",
			"时，可用5键或确",
			"认键使用激光军刀",
			"攻击。          ",
			"    在战机改造菜",
			"单中，您可以自己",
			"绘制战机的外形并",
			"在游戏中使用。按",
			"下0键后移动中直",
			"接画线，再次按下",
			"0键则恢复画点。 ",
			"                ",
			"      公司介绍  ",
			"示例互动娱乐科技",
			"开发团队        ",
			"客服电话：      ",
			"000-00000000    ",
			"E-MAIL：        ",
			"help@app.example",
			"      项目小组  ",
			"策划：张三      ",
			"美术：李四      ",
			"程序：赵六      " };

	/**
	 * Top eight scores, highest first. They are kept in step by index with highScoreStages and
	 * nameTable, and saveScores inserts into and writes all three together.
	 */
	private int[] highScores = new int[8];

	/**
	 * Stage reached for each score row; -1 marks a row that has never been filled.
	 */
	private byte[] highScoreStages = new byte[8];

	/**
	 * Names for the score rows, five letter indexes each, in the same form as nameChars.
	 */
	private byte[][] nameTable = new byte[8][5];

	/**
	 * Player-drawn craft as two colour grids of 875 cells each: the first is 25 wide and 35 tall,
	 * the second 35 wide and 25 tall. A cell whose low 24 bits are 0 counts as empty. The grids
	 * are stored in the "mine" record and exist only while the menus are loaded or while craft 4
	 * is in play.
	 */
	private int[][] pixelMap;

	/**
	 * Editor cursor position in screen pixels, clamped by updateCursor.
	 */
	private short cursorX;

	private short cursorY;

	/**
	 * Pixels the editor cursor moves per frame. It is 2 over the pixel grids, so one step crosses
	 * one 2-pixel cell, and 5 everywhere else.
	 */
	private byte moveStepX;

	private byte moveStepY;

	/**
	 * Chosen slot, 0 to 31, in GameConfig.palette.
	 */
	private byte paletteIndex;

	/**
	 * Editor pen mode: true paints the chosen colour and false erases to 0. The two mode buttons
	 * set it.
	 */
	private boolean drawing;

	/**
	 * Last hitTest result under the editor cursor. Its ranges are listed at hitTest.
	 */
	private int cellIndex;

	/**
	 * Toggled by the 0 key. While true, updateCursor paints every cell the cursor crosses without
	 * fire being pressed.
	 */
	private boolean lineMode;

	/**
	 * Story pages, one string array per page. Each page is shown with the stageImages entry of the
	 * same index.
	 */
	private String[][] stageTexts;

	private Image bgImage;

	private Image[] wordImages;

	private Image[] arrowImages;

	private Image[] selectImages;

	private Image[] rebuildImages;

	private Image[] spareImages;

	private Image[] backupImages;

	private Image[] statusImages;

	private Image[] gameWordImages;

	private Image optionImage;

	private Image tileImage;

	private Image heroImage;

	private Image heroSpecialImage;

	private Image[] blastImages;

	private Image itemImage;

	/**
	 * Sixteen slots indexed by enemy type and shared by all stages. Each stage loads only its own
	 * types (0-4, 5-8, 9-13, 14-15, or 10) and leaves the other slots unused.
	 */
	private Image[] enemyImages = new Image[16];

	private Image bulletImage;

	private Image bossImage;

	private Image heroFaceImage;

	/**
	 * Action, frame and command tables for the play craft. They are read from the .act, .frm and
	 * .cmu resources of the chosen craft and the map orientation.
	 */
	private byte[][] heroActs;

	private short[][][] heroFrames;

	private short[][] heroCmds;

	/**
	 * Per-type enemy tables indexed the same way as enemyImages.
	 */
	private byte[][][] enemyActs = new byte[16][][];

	private short[][][][] enemyFrames = new short[16][][][];

	private short[][][] enemyCmds = new short[16][][];

	private byte[][] bossActs;

	private short[][][] bossFrames;

	private short[][] bossCmds;

	/**
	 * Boss hit data for the current stage. Stages 0 and 1 read it from a resource; stages 2 to 4
	 * use the fixed inline tables in loadEnemies.
	 */
	private byte[][][] bossHitboxes;

	private Image[] stageImages;

	private Image endImage;

	private Image loadingImage;

	private Image[] numberImages;

	private Image[] letterImages;

	/**
	 * Reused by run to measure each frame: it first holds the frame's start time and then the
	 * elapsed time of that frame.
	 */
	private long startTime;

	/**
	 * Progress of the current load, read by drawLoadingBar. Starting both values at 1 draws a full
	 * bar and avoids a zero divisor before any load has begun.
	 */
	private int loadStep = 1;

	private int loadTotal = 1;

	/**
	 * Size of the preview shot pool. Every pool loop uses this count, so the array and the count
	 * must agree.
	 */
	private byte shotCount = 35;

	/**
	 * Pooled projectiles shared by every preview craft. The craft fire into them, and
	 * drawBattleView frees any that leave the preview box.
	 */
	private Enemy2[] shots;

	private byte effectCount = 8;

	/**
	 * Pooled line effects shared the same way as shots, limited to effectCount entries.
	 */
	private LineEffect[] effects;

	/**
	 * Preview craft: five on the menus, one per slot, and a single craft in the ending scene.
	 * loadHeroes or the story loader builds them; releaseBattle or releaseScreenAssets frees them.
	 */
	private Character[] heroes;

	private Image[] heroImages;

	private byte[][][] heroActTable;

	private short[][][][] heroFrameTable;

	private short[][][] heroCmdTable;

	/**
	 * Shared counter behind tickBlink. Every blinking item drawn in one frame advances this same
	 * counter.
	 */
	private byte blinkCounter = 0;

	/**
	 * Track last chosen by playMusic: 5 for intro and story, or the stage number in play.
	 */
	private int musicId = -1;

	/**
	 * Frame count of the icon slide drawn by drawPulseIcon; a value of 6 or more means idle. It is
	 * static so that resetPulse can restart it without a canvas reference.
	 */
	private static int pulseCounter = 6;

	private Image smsImage;

	/**
	 * When true, the dialog page in dialogState takes all input and drawing, and run stops
	 * applying screen changes until the dialog closes.
	 */
	private boolean inDialog = false;

	/**
	 * Dialog page. Page 1 pays to set the stage flag and page 4 offers restart or menu. Pages 5
	 * and 6 list and confirm locked craft, and pages 7 and 8 offer and confirm the editor. Page 9
	 * lists features, pages 10 to 12 confirm one each, pages 13 and 14 lead into the lists, and
	 * page 15 offers a revive.
	 */
	private int dialogState;

	/**
	 * Selected row in the list pages 5 and 9, and in the two-row choice of page 4.
	 */
	private int dialogCursor;

	/**
	 * Prompt bodies for drawDialog, already split into lines that fit the dialog box. drawDialog
	 * picks them by a fixed index for each page.
	 */
	private String[][] dialogTexts = {
			{ "    没想到你如此",
					"强大！去敌人的高", "科技军事基地闹个", "天翻地覆吧！永久",
					"开启剩余所有关卡", "，需支付信息费", "2元/次。" },
			{ "    离胜利只差最", "后一步了！大决战",
					"就在眼前！前进吧", "，勇士！去彻底粉",
					"碎敌人的阴谋吧！", "     只需2元便可",
					"永久开启第五关。" },
			{ "    想拥有自己设", "计的战机吗？永久",
					"开启此功能，只需", "支付信息费2元/次" },
			{ "    想要拥有更多", "的机体吗？只需一",
					"次付费便可永久拥", "有机能完全不同的",
					"新机体！每架2元" },
			{ "获得取更多的游戏", "机会和炸弹数量，",
					"开启蓄力攻击，体", "验更多更精彩的游",
					"戏内容！欢迎进入", "菜单购买更多功能" },
			{ "觉得命不够用？永", "久增加一条生命，",
					"只需支付信息费", "2元/次！" },
			{ "想获得更多的炸弹", "吗？永久增加一枚",
					"炸弹，只需支付信", "息费2元/次！" },
			{ "是否觉得武器威力", "太小？永久开启蓄",
					"力攻击功能，体验", "更强悍的武器威力",
					"，只需支付信息费", "2元/次！" },
			{ "厌倦了反复重新开", "始游戏吗？原地复",
					"活继续投入战斗吧", "！还会赠送1条生",
					"命呦！只需支付信", "息费2元/次！" } };

	/**
	 * Lines of the current timed popup, set by showPopup.
	 */
	private String[] popupLines;

	/**
	 * Frames the popup has already shown. Starting equal to popupDuration means no popup appears
	 * at launch. drawPopup counts it up, and finishPopup jumps it to the end.
	 */
	private int popupElapsed = 20;

	private int popupDuration = 20;

	/**
	 * Purchase flags saved in the "sms" record. Slots 0 to 3 are the stock craft, and slot 0 is
	 * owned from the start. Slot 4 gates both the editor and the drawn craft in the selector.
	 */
	private boolean[] unlocked = { true, false, false, false, false };

	/**
	 * Craft index picked on page 5, and unlocked on page 6 once payment succeeds.
	 */
	private int chosenItem;

	/**
	 * Number of locked stock craft, counted before page 13 opens. It sizes the list on page 5 and
	 * bounds that page's cursor.
	 */
	private int itemCount;

	/**
	 * Feature flags. [0] and [1] become true once three addLife or three addCharge purchases have
	 * been made; [2] enables the key-7 special in play.
	 */
	private boolean[] moduleBought = { false, false, false };

	/**
	 * Feature index picked on page 9; it selects which confirm page, 10 to 12, follows.
	 */
	private int chosenModule;

	/**
	 * Number of unbought features. It sizes page 9 and bounds its cursor.
	 */
	private int moduleCount;

	/**
	 * Per-stage flag set by paying on page 1. drawGameplay opens that page when the game advances
	 * to stage 2 while the stage-2 flag is false. Entry 0 starts true.
	 */
	private boolean[] seenTutorial = { true, false, false, false, false };

	/**
	 * The font height, persistent values and game objects must all be ready before the worker
	 * starts, because its first pass applies the intro screen at once.
	 */
	public GameCanvas(MainMid midlet) {
		// Full-screen mode gives the whole display to paint; drawSoftKeys draws the soft-key
		// labels itself.
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.soundPlayer = new MusicPlayer();

		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.fontHeight = (short) this.font.getHeight();

		this.running = true;
		this.background = new StageMap();
		// EnemySpawner is built on the StageMap, so background has to be created first.
		this.game = new EnemySpawner(this.background);

		this.state = -1;
		this.prevState = this.state;
		this.pendingState = STATE_INTRO;

		// Settings, scores and purchases load before the worker starts, so the first frames
		// already see them. Each loader falls back to defaults when its record is missing.
		this.loadSettings("config");
		this.loadScores("highScore");
		this.loadUnlocks("sms");

		// Starting the thread last means run never sees a half-built canvas.
		new Thread(this).start();
	}

	/**
	 * Turns a command into a screen request. Every branch only writes prevState and pendingState
	 * or opens a dialog, and the worker applies the change later, so this method never loads
	 * assets on the event thread. Example: confirming main-menu row 3 sets prevState to STATE_MENU
	 * and pendingState to STATE_HIGH_SCORES.
	 */
	public void onCommand(Command command, Displayable screen) {
		if (command == this.cmdOk) {
			switch (this.state) {
			case STATE_MENU:
				switch (this.menuCursor) {
				case 0:
					// A new game resets the stage and the score before the craft is chosen.
					this.stageIndex = 0;
					this.score = 0;
					this.prevState = this.state;
					this.pendingState = STATE_CRAFT_SELECT;
					break;
				case 1:
					// Resuming reads the stage, score, craft and name from the progress record and
					// skips both craft and name selection.
					if (this.hasSave) {
						this.loadProgress("save");
						this.prevState = this.state;
						this.pendingState = STATE_STAGE_INTRO;
					} else {
						this.stageIndex = 0;
						this.score = 0;
						this.prevState = this.state;
						this.pendingState = STATE_CRAFT_SELECT;
					}
					break;
				case 2:
					this.prevState = this.state;
					// The editor request is made first and the dialog opened after it. If the
					// player cancels page 7, that page sets pendingState back to the current
					// screen, which withdraws the request.
					this.pendingState = STATE_EDITOR;
					if (!this.unlocked[4]) {
						this.openDialog(7);
					}
					break;
				case 3:
					this.prevState = this.state;
					this.pendingState = STATE_HIGH_SCORES;
					break;
				case 4:
					this.prevState = this.state;
					this.pendingState = STATE_OPTIONS;
					break;
				case 5:
					this.prevState = this.state;
					this.pendingState = STATE_HELP;
					break;
				case 6:
					this.midlet.exitApp();
					break;
				}
				break;
			case STATE_PAUSE_MENU:
				switch (this.menuCursor) {
				case 0:
					this.prevState = this.state;
					this.pendingState = STATE_PLAY;
					break;
				case 1:
					this.prevState = this.state;
					this.pendingState = STATE_HELP;
					break;
				case 2:
					this.prevState = this.state;
					this.pendingState = STATE_MENU;
					break;
				case 3:
					// Counting first lets page 9 size its list. When nothing is left to buy, a
					// 20-frame popup shows instead.
					this.moduleCount = this.countLockedModules();
					if (this.moduleCount > 0) {
						this.dialogCursor = 0;
						this.openDialog(9);
					} else {
						this.showPopup(new String[] { "您已购买全部功能" }, 20);
					}
					break;
				}
				break;
			// Confirming the options copies the edited values back and returns to whichever screen
			// opened it.
			case STATE_OPTIONS:
				this.soundPlayer.setMusicEnabled(this.optionValues[0] == 1);
				this.volume = this.optionValues[1];
				this.vibrate = this.optionValues[2] == 1;
				this.pendingState = this.prevState;
				this.prevState = this.state;
				break;
			case STATE_CRAFT_SELECT:
				// Choosing slot 4 with no saved drawing opens the editor first, so the drawn craft
				// never starts a game empty.
				this.heroIndex = this.cursor;
				if ((this.heroIndex == 4) && !this.hasRecord("mine")) {
					this.prevState = this.state;
					this.pendingState = STATE_EDITOR;
				} else {
					this.prevState = this.state;
					this.pendingState = STATE_NAME_ENTRY;
				}
				break;
			case STATE_NAME_ENTRY:
				// Continue as soon as at least one letter has been entered
				for (int i = 0; i < 5; i++) {
					if ((this.nameChars[i] >= 0) && (this.nameChars[i] < 26)) {
						this.prevState = this.state;
						this.pendingState = STATE_STORY;
						break;
					}
				}
				break;
			case STATE_STORY:
				switch (this.prevState) {
				case STATE_NAME_ENTRY:
					this.frameCounter = 0;
					// Confirm on the intro pages skips to the next page. Past the last page the
					// index stays on the last page, so drawStoryScroll can still index stageTexts
					// until the change is applied.
					this.cursor = (byte) (this.cursor + 1);
					if (this.cursor >= this.stageTexts.length) {
						this.cursor = (byte) (this.stageTexts.length - 1);
						this.prevState = this.state;
						this.pendingState = STATE_STAGE_INTRO;
					}
					break;
				}
				break;
			}
		} else if (command == this.cmdMenu) {
			// Pause request from play. applyStateChange keeps all play assets loaded for this
			// switch.
			this.prevState = this.state;
			this.pendingState = STATE_PAUSE_MENU;
		} else if (command == this.cmdBack) {
			// Back normally returns to prevState, but two screens use fixed targets: the craft
			// selector always goes to the menu and the pause menu always goes back to play.
			// Example: menu to editor to selector, then Back, lands on the menu and not the
			// editor.
			if (this.state == STATE_CRAFT_SELECT) {
				this.prevState = STATE_MENU;
			}
			if (this.state == STATE_PAUSE_MENU) {
				this.prevState = STATE_PLAY;
			}
			this.pendingState = this.prevState;
			this.prevState = this.state;
		} else if (command == this.cmdSkip) {
			// Skip ends the intro pages and goes straight to the first stage, or ends the ending
			// scene and goes to the menu. With any other pair of screens it does nothing.
			if ((this.prevState == STATE_NAME_ENTRY)
					&& (this.state == STATE_STORY)) {
				this.prevState = this.state;
				this.pendingState = STATE_STAGE_INTRO;
			} else if ((this.prevState == STATE_PLAY)
					&& (this.state == STATE_STORY)) {
				this.prevState = this.state;
				this.pendingState = STATE_MENU;
			}
		} else if (command == this.cmdYes) {
			// Yes and No are sent only from the continue screen: Yes restarts the current stage
			// through its intro, and No returns to the menu.
			this.prevState = this.state;
			this.pendingState = STATE_STAGE_INTRO;
		} else if (command == this.cmdNo) {
			this.prevState = this.state;
			this.pendingState = STATE_MENU;
		}
	}

	/**
	 * Draws each frame in three passes on a black canvas: full-canvas screens first, then the
	 * centred menu area, then the play area shifted to the lower right. Each pass undoes its own
	 * translate. Vertical offsets are measured against a fixed height of 320, so on a 240 by 320
	 * canvas the 176 by 208 menu shifts by (32, 56). Any exception is printed and the rest of the
	 * frame is abandoned.
	 */
	public void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

		graphics.setFont(this.font);

		try {
			// An open dialog replaces the whole frame, including the gameplay tick, so the game
			// does not advance behind it.
			if (this.inDialog) {
				this.drawDialog(graphics);
			} else {
				switch (this.state) {
				case STATE_INTRO:
					drawIntro(graphics);
					break;
				case STATE_STORY:
					drawStoryScroll(graphics);
					break;
				case STATE_LOADING:
					drawLoadingBar(graphics);
					break;
				}

				switch (this.state) {
				case STATE_MENU:
				case STATE_HELP:
				case STATE_OPTIONS:
				case STATE_HIGH_SCORES:
				case STATE_CRAFT_SELECT:
				case STATE_EDITOR:
				case STATE_NAME_ENTRY:
					// The menu background is drawn before the translate so that it covers the
					// whole canvas.
					graphics.drawImage(this.bgImage, 0, 0, 0);
					break;
				default:
				}

				graphics.translate((this.getWidth() - this.screenWidth) / 2,
						(320 - this.screenHeight) / 2);
				switch (this.state) {
				case STATE_MENU:
					drawMainMenu(graphics);
					break;
				case STATE_HELP:
					drawHelpScroll(graphics);
					break;
				case STATE_OPTIONS:
					drawOptions(graphics);
					break;
				case STATE_HIGH_SCORES:
					drawHighScores(graphics);
					break;
				case STATE_CRAFT_SELECT:
					drawBattleView(graphics);
					break;
				case STATE_EDITOR:
					drawRebuildScreen(graphics);
					break;
				case STATE_NAME_ENTRY:
					drawNameInput(graphics);
					break;
				}
				graphics.translate(
						-(this.getWidth() - this.screenWidth) / 2,
						-(320 - this.screenHeight) / 2);
				// drawImageRegion leaves a clip in translated coordinates, so the clip is reset
				// after the translation is undone.
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());

				// Play screens are anchored to the lower right. On a 240 by 320 canvas an even
				// stage (176 by 320) starts at x = 64 and leaves a 64-pixel strip on the left; an
				// odd stage (240 by 208) starts at y = 112 and leaves a strip along the top.
				graphics.translate(this.getWidth() - this.screenWidth,
						320 - this.screenHeight);
				switch (this.state) {
				case STATE_PAUSE_MENU:
					drawPauseMenu(graphics);
					break;
				case STATE_STAGE_INTRO:
					drawStageIntro(graphics);
					break;
				case STATE_PLAY:
					// The game does not advance while the canvas is hidden, nor once a dialog or the
					// stage end has asked for another screen: a repaint before the worker applies it
					// would end the stage a second time.
					if (this.running && this.pendingState == this.state) {
						drawGameplay(graphics);
					}
					break;
				case STATE_CONTINUE:
					drawContinue(graphics);
					break;
				}
				graphics.translate(-(this.getWidth() - this.screenWidth),
						-(320 - this.screenHeight));
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());

				// The strip beside the play area shows the craft's face picture. The drawn craft
				// has none, so a part of bgImage fills the strip instead, in the same way
				// drawBackdrop does.
				if ((this.state == STATE_STAGE_INTRO) || (this.state == STATE_PLAY)
						|| (this.state == STATE_CONTINUE)
						|| (this.state == STATE_PAUSE_MENU)) {
					if (this.heroIndex < 4) {
						graphics.drawImage(this.heroFaceImage, 0, 0, 0);
					} else if (this.stageIndex % 2 == 0) {
						graphics.setClip(0, 0, 64, 320);
						graphics.setColor(0, 0, 0);
						graphics.fillRect(0, 0, 64, 320);
						graphics.drawImage(this.bgImage, -71, 0, 0);
						graphics.setClip(0, 0, this.getWidth(), this.getHeight());
					} else {
						graphics.setClip(0, 0, 240, 112);
						graphics.setColor(0, 0, 0);
						graphics.fillRect(0, 0, 240, 112);
						graphics.drawImage(this.bgImage, 0, -55, 0);
						graphics.setClip(0, 0, this.getWidth(), this.getHeight());
					}
				}

				// The popup and soft-key labels are drawn last, in untranslated space, on top of
				// everything else.
				drawPopup(graphics);
				drawSoftKeys(graphics);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Key handling for menu-like screens. lastIndex is the highest selectable index for the current
	 * screen. Example: the main menu has 7 entries, so lastIndex is 6.
	 */
	private void handleMenuKey(int i) {
		// A screen missing from the switch keeps lastIndex 0, which stops any cursor at its first
		// row.
		int lastIndex = 0;
		switch (this.state) {
		case STATE_MENU:
			lastIndex = 6;
			break;
		case STATE_PAUSE_MENU:
			lastIndex = 3;
			break;
		case STATE_OPTIONS:
			lastIndex = 2;
			break;
		case STATE_HIGH_SCORES:
		case STATE_EDITOR:
			lastIndex = 0;
			break;
		case STATE_CRAFT_SELECT:
			lastIndex = this.vibrate ? 4 : 3;
			break;
		case STATE_HELP:
		case STATE_CONTINUE:
			lastIndex = 0;
			break;
		case STATE_NAME_ENTRY:
			lastIndex = 4;
			break;
		case STATE_STORY:
			lastIndex = 2;
			break;
		}

		// On both menus, fire acts as the left soft key, and any direction steps the row with
		// wraparound: down from 6 goes to 0, and up from 0 goes to lastIndex. Adding KEY_UP
		// subtracts one because KEY_UP is -1.
		if ((this.state == STATE_MENU) || (this.state == STATE_PAUSE_MENU)) {
			switch (i) {
			case KEY_NUM5:
			case KEY_FIRE:
				this.dispatchSoftKey(KEY_SOFT_LEFT);
				break;
			case KEY_DOWN:
			case KEY_RIGHT:
			case KEY_NUM6:
			case KEY_NUM8:
				this.menuCursor = (byte) (this.menuCursor + 1);
				if (this.menuCursor > lastIndex) {
					this.menuCursor = 0;
				}
				break;
			case KEY_UP:
			case KEY_LEFT:
			case KEY_NUM2:
			case KEY_NUM4:
				this.menuCursor = (byte) (this.menuCursor + KEY_UP);
				if (this.menuCursor < 0) {
					this.menuCursor = (byte) lastIndex;
				}
				break;
			}
		} else {
			switch (this.state) {
			// Fire leaves the help screen just like Back. The directions only set a speed, which
			// drawHelpScroll applies every frame until the text hits an end.
			case STATE_HELP:
				switch (i) {
				case KEY_NUM5:
				case KEY_FIRE:
					this.dispatchSoftKey(KEY_SOFT_RIGHT);
					break;
				case KEY_RIGHT:
				case KEY_DOWN:
				case KEY_NUM6:
				case KEY_NUM8:
					this.scrollSpeed = -5;
					break;
				case KEY_LEFT:
				case KEY_UP:
				case KEY_NUM4:
				case KEY_NUM2:
					this.scrollSpeed = 5;
					break;
				}
				break;
			// For music and vibrate, left selects the first choice (value 1) and right selects the
			// second (value 0). Volume steps by one and stays within 1 to 5. Up and down move
			// between the three rows with wraparound.
			case STATE_OPTIONS:
				switch (i) {
				case KEY_NUM5:
				case KEY_FIRE:
					this.dispatchSoftKey(KEY_SOFT_LEFT);
					break;
				case KEY_RIGHT:
				case KEY_NUM6:
					switch (this.cursor) {
					case 0:
						this.optionValues[0] = 0;
						break;
					case 1:
						this.optionValues[1]++;
						if (this.optionValues[1] > 5) {
							this.optionValues[1] = 5;
						}
						break;
					case 2:
						this.optionValues[2] = 0;
						break;
					}
					break;
				case KEY_LEFT:
				case KEY_NUM4:
					switch (this.cursor) {
					case 0:
						this.optionValues[0] = 1;
						break;
					case 1:
						this.optionValues[1]--;
						if (this.optionValues[1] < 1) {
							this.optionValues[1] = 1;
						}
						break;
					case 2:
						this.optionValues[2] = 1;
						break;
					}
					break;
				case KEY_DOWN:
				case KEY_NUM8:
					this.cursor = (byte) (this.cursor + 1);
					if (this.cursor > lastIndex) {
						this.cursor = 0;
					}
					break;
				case KEY_UP:
				case KEY_NUM2:
					this.cursor = (byte) (this.cursor + KEY_UP);
					if (this.cursor < 0) {
						this.cursor = (byte) lastIndex;
					}
					break;
				}
				break;
			case STATE_HIGH_SCORES:
				switch (i) {
				case KEY_NUM5:
				case KEY_FIRE:
					this.dispatchSoftKey(KEY_SOFT_RIGHT);
					break;
				}
				break;
			case STATE_CRAFT_SELECT:
				switch (i) {
				case KEY_NUM5:
				case KEY_FIRE:
					this.dispatchSoftKey(KEY_SOFT_LEFT);
					break;
				case KEY_RIGHT:
				case KEY_DOWN:
				case KEY_NUM6:
				case KEY_NUM8:
					// If the slot just after the cursor is locked, the craft shop (page 13) opens,
					// provided a stock craft is still locked. The cursor then jumps to the next
					// owned slot, and only a real move respawns the preview. Example: owning slots
					// 0 and 2, pressing right on 0 opens the shop and then moves to 2.
					if ((this.cursor < 3)
							&& (this.nextUnlockedItem(this.cursor) != this.cursor + 1)) {
						this.itemCount = this.countLockedItems();
						if (this.itemCount > 0) {
							this.openDialog(13);
						}
					}
					if (this.cursor != this.nextUnlockedItem(this.cursor)) {
						this.cursor = (byte) this.nextUnlockedItem(this.cursor);
						this.setupHero(this.cursor);
					}
					// Keeps the cursor inside the four-slot window. At cursor 4 the first shown
					// slot becomes 1.
					if (this.scrollOffset < this.cursor - 3) {
						this.scrollOffset = (byte) (this.cursor - 3);
					}
					break;
				case KEY_LEFT:
				case KEY_UP:
				case KEY_NUM4:
				case KEY_NUM2:
					// The same rule as moving right, mirrored: a locked slot just below the cursor
					// opens the shop, and the cursor lands on the nearest owned slot below.
					if ((this.cursor > 0)
							&& (this.prevUnlockedItem(this.cursor) != this.cursor - 1)) {
						this.itemCount = this.countLockedItems();
						if (this.itemCount > 0) {
							this.openDialog(13);
						}
					}
					if (this.cursor != this.prevUnlockedItem(this.cursor)) {
						this.cursor = (byte) this.prevUnlockedItem(this.cursor);
						this.setupHero(this.cursor);
					}

					if (this.scrollOffset > this.cursor) {
						this.scrollOffset = this.cursor;
					}
					break;
				}
				break;
			// In the editor the directions set the held bits that updateCursor reads each frame,
			// and each clears its opposite direction. -5, -9, -2 and -3 are the masks ~4, ~8, ~1
			// and ~2. Fire is consumed by updateCursor after one use.
			case STATE_EDITOR:
				switch (i) {
				case KEY_NUM5:
				case KEY_FIRE:
					this.keyBits = (byte) (this.keyBits | 16);
					break;

				case KEY_RIGHT:
				case KEY_NUM6:
					this.keyBits = (byte) (this.keyBits | 8);
					this.keyBits = (byte) (this.keyBits & -5);
					break;
				case KEY_LEFT:
				case KEY_NUM4:
					this.keyBits = (byte) (this.keyBits | 4);
					this.keyBits = (byte) (this.keyBits & -9);
					break;
				case KEY_DOWN:
				case KEY_NUM8:
					this.keyBits = (byte) (this.keyBits | 2);
					this.keyBits = (byte) (this.keyBits & -2);
					break;
				case KEY_UP:
				case KEY_NUM2:
					this.keyBits = (byte) (this.keyBits | 1);
					this.keyBits = (byte) (this.keyBits & -3);
					break;
				// 0 switches between painting only on fire and painting continuously as the cursor
				// moves.
				case KEY_NUM0:
					this.lineMode = !this.lineMode;
					break;
				}
				break;
			case STATE_NAME_ENTRY:
				switch (i) {
				case KEY_NUM5:
				case KEY_FIRE:
					// Writes the letter into the current slot and moves on, wrapping after slot 4
					// (lastIndex = 4).
					this.nameChars[this.cursor] = (byte) this.letterIndex;
					this.cursor = (byte) (this.cursor + 1);
					if (this.cursor > lastIndex) {
						this.cursor = 0;
					}
					break;
				// Left and right step one letter with wraparound over all 26. Up and down move a
				// whole row of 7 and undo any move that leaves the grid. Example: down from 20
				// gives 27, which is past 25, so the letter stays at 20.
				case KEY_RIGHT:
				case KEY_NUM6:
					this.letterIndex = (byte) (this.letterIndex + 1);
					if (this.letterIndex > 25) {
						this.letterIndex = 0;
					}
					break;
				case KEY_LEFT:
				case KEY_NUM4:
					this.letterIndex = (byte) (this.letterIndex + KEY_UP);
					if (this.letterIndex < 0) {
						this.letterIndex = 25;
					}
					break;
				case KEY_DOWN:
				case KEY_NUM8:
					this.letterIndex = (byte) (this.letterIndex + 7);
					if (this.letterIndex > 25) {
						this.letterIndex = (byte) (this.letterIndex - 7);
					}
					break;
				case KEY_UP:
				case KEY_NUM2:
					this.letterIndex = (byte) (this.letterIndex - 7);
					if (this.letterIndex < 0) {
						this.letterIndex = (byte) (this.letterIndex + 7);
					}
					break;
				}
				break;
			case STATE_STORY:
				switch (i) {
				case KEY_NUM5:
				case KEY_FIRE:
					this.dispatchSoftKey(KEY_SOFT_LEFT);
					break;
				}
				break;
			case STATE_CONTINUE:
				switch (i) {
				case KEY_NUM5:
				case KEY_FIRE:
					this.dispatchSoftKey(KEY_SOFT_LEFT);
					break;
				}
				break;
			}
		}
	}

	/**
	 * Sets the held-key bits that drawGameplay passes to game.render each frame, and each new
	 * direction clears its opposite. Key 7 fires the special only once feature 2 has been bought,
	 * while key 9 always asks the game for a bomb.
	 */
	private void handlePlayKey(int i) {
		switch (i) {
		case KEY_NUM5:
		case KEY_FIRE:
			this.keyBits = (byte) (this.keyBits | 16);
			break;
		case KEY_RIGHT:
		case KEY_NUM6:
			this.keyBits = (byte) (this.keyBits | 8);
			this.keyBits = (byte) (this.keyBits & -5);
			break;
		case KEY_LEFT:
		case KEY_NUM4:
			this.keyBits = (byte) (this.keyBits | 4);
			this.keyBits = (byte) (this.keyBits & -9);
			break;
		case KEY_DOWN:
		case KEY_NUM8:
			this.keyBits = (byte) (this.keyBits | 2);
			this.keyBits = (byte) (this.keyBits & -2);
			break;
		case KEY_UP:
		case KEY_NUM2:
			this.keyBits = (byte) (this.keyBits | 1);
			this.keyBits = (byte) (this.keyBits & -3);
			break;
		case KEY_NUM7:
			if (this.moduleBought[2]) {
				this.game.useSpecial();
			}
			break;
		case KEY_NUM9:
			this.game.useBomb();
			break;
		}
	}

	/**
	 * While a dialog is open it receives every key. Otherwise the soft keys become commands on any
	 * screen and the other keys are handled by screen. On the intro, any key after frame 40
	 * requests the menu, once the title is showing.
	 */
	protected void keyPressed(int i) {
		if (this.inDialog) {
			this.handleDialogKey(i);
		} else {
			switch (i) {
			case KEY_SOFT_RIGHT:
				this.dispatchSoftKey(KEY_SOFT_RIGHT);
				break;
			case KEY_SOFT_LEFT:
				this.dispatchSoftKey(KEY_SOFT_LEFT);
				break;
			default:
				switch (this.state) {
				case STATE_INTRO:
					if (this.frameCounter > 40) {
						this.prevState = this.state;
						this.pendingState = STATE_MENU;
					}
					break;
				case STATE_MENU:
				case STATE_PAUSE_MENU:
				case STATE_HELP:
				case STATE_OPTIONS:
				case STATE_HIGH_SCORES:
				case STATE_CRAFT_SELECT:
				case STATE_EDITOR:
				case STATE_NAME_ENTRY:
				case STATE_STORY:
				case STATE_CONTINUE:
					this.handleMenuKey(i);
					break;
				case STATE_PLAY:
					this.handlePlayKey(i);
					break;
				}
				break;
			}
		}
	}

	/**
	 * Only play and the editor keep held-key bits, so only they clear them on release. Releasing a
	 * key whose bit is not set changes nothing.
	 */
	protected void keyReleased(int i) {
		if ((this.state == STATE_PLAY) || (this.state == STATE_EDITOR)) {
			switch (i) {
			case KEY_NUM5:
			case KEY_FIRE:
				if ((this.keyBits & 16) != 0) {
					this.keyBits = (byte) (this.keyBits & -17);
				}
				break;
			case KEY_RIGHT:
			case KEY_NUM6:
				if ((this.keyBits & 8) != 0) {
					this.keyBits = (byte) (this.keyBits & -9);
				}
				break;
			case KEY_LEFT:
			case KEY_NUM4:
				if ((this.keyBits & 4) != 0) {
					this.keyBits = (byte) (this.keyBits & -5);
				}
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				if ((this.keyBits & 2) != 0) {
					this.keyBits = (byte) (this.keyBits & -3);
				}
				break;
			case KEY_UP:
			case KEY_NUM2:
				if ((this.keyBits & 1) != 0) {
					this.keyBits = (byte) (this.keyBits & -2);
				}
				break;
			}
		}
	}

	/**
	 * Worker loop. Each pass applies any pending screen change, paints synchronously and then
	 * sleeps. In play the pass is padded to 100 - volume * 4 ms; for example, volume 5 with 30 ms
	 * of work sleeps 50 ms. Other screens sleep a fixed 20 ms. While a dialog is open the pass
	 * only repaints, so a requested change waits for the dialog to close.
	 */
	public void run() {
		// The loading picture is read first because the very first screen changes after the intro
		// draw the progress bar.
		this.loadingImage = this.loadImage("/other/load.png");

		while (true) {
			// While running is false the loop skips all work, so nothing is drawn or applied while
			// the canvas is hidden.
			if (this.running) {
				try {
					if (this.inDialog) {
						this.flushScreen();
						this.pause(20);
					} else {
						this.startTime = System.currentTimeMillis();
						this.applyStateChange();
						this.flushScreen();
						this.startTime = System.currentTimeMillis()
								- this.startTime;
						// Only play uses a measured frame time. If a frame already took longer
						// than the period, the loop goes straight to the next pass without
						// sleeping.
						if (this.state == STATE_PLAY) {
							if (this.startTime < 100 - this.volume * 4) {
								this.pause((int) (100 - this.volume * 4 - this.startTime));
							}
						} else {
							this.pause(20);
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	/**
	 * Frames 0 to 39 show the splash. Frame 40 starts the title music and draws nothing else. From
	 * frame 41 on, the title shows with its prompt hidden on every fourth frame, and keyPressed
	 * also accepts keys only from that point.
	 */
	private void drawIntro(Graphics graphics) {
		if (this.frameCounter < 40) {
			this.drawSplash(graphics);
		} else if (this.frameCounter == 40) {
			this.playMusic(STATE_INTRO);
		} else {
			graphics.drawImage(this.titleImages[0], 0, 0, 0);
			if (this.frameCounter % 4 > 0) {
				graphics.drawImage(this.titleImages[1], this.screenWidth / 2,
						this.screenHeight - 10, 3);
			}
		}
		this.frameCounter++;
	}

	/**
	 * Seven boxes 19 pixels high with 5-pixel gaps, centred vertically. The total height is 7*19 +
	 * 6*5 = 163, so on the 208-high menu drawY is 22. Labels are 48 by 12 slices stacked in
	 * wordImages[0], with row i's label at y = 12*i.
	 */
	private void drawMainMenu(Graphics graphics) {
		this.drawWidth = 149;
		this.drawHeight = 19;
		int padding = 5;

		this.drawX = (this.screenWidth - this.drawWidth) / 2;
		this.drawY = (this.screenHeight - 7 * this.drawHeight - 6 * padding) / 2;

		graphics.setColor(6644371);
		for (int i = 0; i < 7; i++) {
			graphics.drawRoundRect(this.drawX, this.drawY + (padding + this.drawHeight)
					* i, this.drawWidth, this.drawHeight, 6, 6);
		}

		graphics.setColor(8024568);
		graphics.drawRoundRect(this.drawX, this.drawY + (padding + this.drawHeight)
				* this.menuCursor, this.drawWidth, this.drawHeight, 6, 6);

		for (int i = 0; i < 7; i++) {
			this.drawImageRegion(graphics, wordImages[0], 0, i * 12, 48, 12,
					drawX + (this.drawWidth - 48) / 2, drawY + (padding + drawHeight)
							* i + (drawHeight - 12) / 2);
		}

		graphics.drawImage(this.arrowImages[0], this.drawX + this.drawWidth + 2,
				this.drawY + (padding + this.drawHeight) * this.menuCursor
						+ (this.drawHeight - 9) / 2, 0);
	}

	/**
	 * Draws the frozen stage and the HUD under a 78 by 65 panel. The four labels are 16 pixels
	 * apart, the same pitch as the highlight rectangle, so menuCursor * 16 frames the chosen row.
	 */
	private void drawPauseMenu(Graphics graphics) {
		this.background.drawWrapped(graphics);
		this.drawHud(graphics);

		this.drawWidth = 78;
		this.drawHeight = 65;
		this.drawX = (this.screenWidth - this.drawWidth) / 2;
		this.drawY = (this.screenHeight - this.drawHeight) / 2;

		graphics.drawImage(this.optionImage, this.drawX, this.drawY, 0);

		for (int i = 0; i < 4; i++) {
			this.drawImageRegion(graphics, this.gameWordImages[1], 0, i * 12, 48,
					12, this.drawX + 15, this.drawY + 3 + i * 16);
		}

		graphics.setColor(8686321);
		graphics.drawRect(this.drawX + 1, this.drawY + this.menuCursor * 16 + 1, 75,
				14);
	}

	/**
	 * The window height is rounded down to whole lines: with a 12-pixel font each line takes 16
	 * pixels, so 165 becomes 160. frameCounter is the scroll offset, kept between 0 (the top) and
	 * the window height minus the text height. With 36 lines that lower limit is 160 - 576 = -416.
	 * Reaching either end stops the scroll.
	 */
	private void drawHelpScroll(Graphics graphics) {
		this.textWidth = (short) this.font.stringWidth(helpLines[10]);
		this.drawWidth = this.textWidth;
		this.drawHeight = 165 / (this.fontHeight + 4) * (this.fontHeight + 4);

		int totalLines = helpLines.length;

		graphics.setColor(16777215);
		graphics.setClip((this.screenWidth - this.drawWidth) / 2,
				(this.screenHeight - this.drawHeight) / 2 + 2, this.drawWidth,
				this.drawHeight);

		for (int i = 0; i < totalLines; i++) {
			graphics.drawString(helpLines[i],
					(this.screenWidth - this.drawWidth) / 2,
					(this.screenHeight - this.drawHeight) / 2 + 2 + i
							* (this.fontHeight + 4) + this.frameCounter, 0);
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.arrowImages[1], this.screenWidth / 2,
				(this.screenHeight - this.drawHeight) / 2 - 5, 3);
		graphics.drawImage(this.arrowImages[2], this.screenWidth / 2,
				(this.screenHeight + this.drawHeight) / 2 + 5, 3);

		this.frameCounter += this.scrollSpeed;
		if (this.frameCounter > 0) {
			this.scrollSpeed = 0;
			this.frameCounter = 0;
		} else if (this.frameCounter < this.drawHeight - totalLines
				* (this.fontHeight + 4)) {
			this.scrollSpeed = 0;
			this.frameCounter = this.drawHeight - totalLines
					* (this.fontHeight + 4);
		}
	}

	/**
	 * Three option rows, 44 pixels apart. The marker of the selected row blinks through tickBlink
	 * and shows on two of every four frames, while the other rows show their marker steadily. The
	 * marker sits on the left choice when the value is 1 and on the right choice when it is 0.
	 */
	private void drawOptions(Graphics graphics) {
		this.drawX = 18;
		this.drawY = 44;
		int rowGap = 44;
		this.drawWidth = 19;
		this.drawHeight = 16;
		this.drawImageRegion(graphics, this.wordImages[0], 0, 84, 48, 12,
				this.drawX, this.drawY);

		graphics.setColor(0);
		graphics.fillRect(this.drawX + 71, this.drawY - 1, 53, 14);

		this.drawImageRegion(graphics, this.wordImages[1], 0, 36, 10, 9,
				this.drawX + 71 + 4, this.drawY - 1 + 3);
		this.drawImageRegion(graphics, this.wordImages[1], 10, 35, 11, 10,
				this.drawX + 71 + 39, this.drawY - 1 + 2);

		if (this.cursor == 0) {
			if (this.tickBlink((byte) 4) > 1) {
				if (this.optionValues[0] == 1) {
					this.drawRectFrame(graphics, this.drawX + 71 + 4 - 5,
							this.drawY - 2, this.drawWidth, this.drawHeight,
							3, 12058368);
				} else {
					this.drawRectFrame(graphics, this.drawX + 71 + 39 - 4,
							this.drawY - 2, this.drawWidth, this.drawHeight,
							3, 12058368);
				}
			}
		} else {
			if (this.optionValues[0] == 1) {
				this.drawRectFrame(graphics, this.drawX + 71 + 4 - 5,
						this.drawY - 2, this.drawWidth, this.drawHeight, 3,
						12058368);
			} else {
				this.drawRectFrame(graphics, this.drawX + 71 + 39 - 4,
						this.drawY - 2, this.drawWidth, this.drawHeight, 3,
						12058368);
			}
		}

		this.drawWidth = 84;
		this.drawHeight = 11;
		this.drawImageRegion(graphics, this.wordImages[0], 0, 96, 48, 12,
				this.drawX, this.drawY + rowGap);
		graphics.setColor(0);
		graphics.fillRoundRect(this.drawX + 57, this.drawY + rowGap + 2, 80, 7,
				4, 4);

		// One segment per volume point, each 15 pixels after the last. Volume 3 fills segments at
		// x offsets 3, 18 and 33 inside the bar.
		for (int i = 1; i <= this.optionValues[1]; i++) {
			graphics.setColor(12058368);
			graphics.fillRect(this.drawX + 57 + 3 + (i - 1) * 15, this.drawY
					+ rowGap + 2 + 2, 14, 2);

			graphics.setColor(36624);
			graphics.fillRect(this.drawX + 57 + 3 + (i - 1) * 15, this.drawY
					+ rowGap + 2 + 2 + 2, 14, 1);
		}

		if (this.cursor == 1) {
			if (this.tickBlink((byte) 4) > 1) {
				this.drawRectFrame(graphics, this.drawX + 57 - 2,
						this.drawY + rowGap + 2 - 2, this.drawWidth,
						this.drawHeight, 3, 12058368);
			}
		} else {
			this.drawRectFrame(graphics, this.drawX + 57 - 2, this.drawY
					+ rowGap + 2 - 2, this.drawWidth, this.drawHeight, 3,
					12058368);
		}

		this.drawWidth = 19;
		this.drawHeight = 16;
		this.drawImageRegion(graphics, this.wordImages[0], 0, 108, 48, 12,
				this.drawX, this.drawY + 2 * rowGap);

		graphics.setColor(0);
		graphics.fillRect(this.drawX + 71, this.drawY + 2 * rowGap - 1, 53, 14);

		this.drawImageRegion(graphics, this.wordImages[1], 22, 35, 11, 10,
				this.drawX + 71 + 3, this.drawY + 2 * rowGap - 1 + 2);
		this.drawImageRegion(graphics, this.wordImages[1], 34, 36, 11, 9,
				this.drawX + 71 + 39, this.drawY + 2 * rowGap - 1 + 3);

		if (this.cursor == 2) {
			if (this.tickBlink((byte) 4) > 1) {
				if (this.optionValues[2] == 1) {
					this.drawRectFrame(graphics, this.drawX + 71 + 4 - 5,
							this.drawY + 2 * rowGap - 2, this.drawWidth,
							this.drawHeight, 3, 12058368);
				} else {
					this.drawRectFrame(graphics, this.drawX + 71 + 39 - 4,
							this.drawY + 2 * rowGap - 2, this.drawWidth,
							this.drawHeight, 3, 12058368);
				}
			}
		} else if (this.optionValues[2] == 1) {
			this.drawRectFrame(graphics, this.drawX + 71 + 4 - 5, this.drawY
					+ 2 * rowGap - 2, this.drawWidth, this.drawHeight, 3,
					12058368);
		} else {
			this.drawRectFrame(graphics, this.drawX + 71 + 39 - 4, this.drawY
					+ 2 * rowGap - 2, this.drawWidth, this.drawHeight, 3,
					12058368);
		}
	}

	/**
	 * A table with a 19-high header row and eight rows 18 high, in two columns 67 and 83 wide.
	 * Names and scores are drawn at fixed positions beside the grid. A score of 0 draws no digits,
	 * because drawNumber's short styles only draw significant digits.
	 */
	private void drawHighScores(Graphics graphics) {
		this.drawWidth = 149;
		this.drawHeight = 165;
		this.drawX = (this.screenWidth - this.drawWidth) / 2;
		this.drawY = (this.screenHeight - this.drawHeight) / 2;
		int rowHeight = 17;

		graphics.setColor(8553704);
		for (int i = 0; i < 9; i++) {
			if (i == 0) {
				graphics.drawRect(this.drawX, this.drawY, 67, 19);
				graphics.drawRect(this.drawX + 67, this.drawY, 83, 19);
			} else {
				graphics.drawRect(this.drawX, this.drawY + 19 + (i - 1)
						* (rowHeight + 1), 67, rowHeight + 1);
				graphics.drawRect(this.drawX + 67, this.drawY + 19 + (i - 1)
						* (rowHeight + 1), 83, rowHeight + 1);
			}
		}
		this.drawX = 18 + 16;
		this.drawY = 24;
		this.drawImageRegion(graphics, this.wordImages[1], 0, 0, 26, 12,
				this.drawX, this.drawY);
		this.drawImageRegion(graphics, this.wordImages[1], 26, 0, 25, 12,
				this.drawX + 58 + 16, this.drawY);

		this.drawX = 18;
		this.drawY = 46;
		this.drawHeight = 18;
		// The top three rows use style 0 letters and digits, and rows 3 to 7 use style 1, so the
		// leaders stand out.
		for (int i = 0; i < 3; i++) {
			this.drawByteText(graphics, this.nameTable[i], this.drawX,
					this.drawY + i * this.drawHeight, 0);
			this.drawNumber(graphics, this.highScores[i],
					this.drawX + 50 + 18, this.drawY + i * this.drawHeight, 0);
		}

		for (int i = 3; i < 8; i++) {
			this.drawByteText(graphics, this.nameTable[i], this.drawX,
					this.drawY + i * this.drawHeight, 1);
			this.drawNumber(graphics, this.highScores[i],
					this.drawX + 50 + 18, this.drawY + i * this.drawHeight, 1);
		}
	}

	/**
	 * Preview of the selected craft firing inside a clipped box. Shots and effects that leave
	 * the box are released back to their pools. Line effects count as gone 50 pixels below the top
	 * edge.
	 */
	private void drawBattleView(Graphics graphics) {
		this.drawX = 58;
		this.drawY = 6;
		int lowerBoxY = 152;

		graphics.setColor(8024568);
		graphics.drawRoundRect(this.drawX, this.drawY, 110, 149, 6, 6);
		graphics.drawRoundRect(this.drawX, this.drawY + lowerBoxY, 110, 42, 6,
				6);

		int clipLeft = 60;
		int clipRight = clipLeft + 107;
		int clipTop = 8;
		int clipBottom = clipTop + 146;

		graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom
				- clipTop);

		for (int i = 0; i < this.shotCount; i++) {
			if (!this.shots[i].isActive()) {
				continue;
			}
			short[] shotBounds = this.shots[i].getBounds();
			// A shot is released as soon as any edge leaves the box, and it is drawn only if it is
			// still active afterwards, so nothing is drawn outside the preview.
			if (shotBounds[0] < clipLeft || shotBounds[1] < clipTop
					|| shotBounds[0] + shotBounds[2] > clipRight
					|| shotBounds[1] + shotBounds[3] > clipBottom) {
				this.shots[i].release();
			}
			if (this.shots[i].isActive()) {
				this.shots[i].updateAndDraw(graphics, (short) 0, (short) 0);
			}
		}

		for (int i = 0; i < this.effectCount; i++) {
			if (!this.effects[i].isActive()) {
				continue;
			}
			short[][] lineBounds = this.effects[i].getSegments();
			if (Math.max(lineBounds[0][0], lineBounds[0][2]) < clipLeft
					|| Math.min(lineBounds[0][0], lineBounds[0][2]) > clipRight
					|| Math.max(lineBounds[0][1], lineBounds[0][3]) < clipTop
							+ 50
					|| Math.min(lineBounds[0][1], lineBounds[0][3]) > clipBottom) {
				this.effects[i].release();
			}
			if (this.effects[i].isActive()) {
				this.effects[i].animate(graphics, (short) 0, (short) 0);
			}
		}

		// The craft is drawn after the shots and effects, so it stays on top of them.
		this.heroes[this.cursor].setLimits((short) clipLeft, (short) clipTop);
		this.heroes[this.cursor].render(graphics, (short) 0, (short) 0,
				(byte) 0);

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(8024568);
		graphics.fillRect(132, 109, 3, 3);
		graphics.drawLine(133, 110, 157, 88);
		graphics.drawLine(157, 88, 157, 22);
		graphics.fillRect(156, 21, 3, 3);

		this.drawX = 163;
		this.drawY = 8;

		// Name label for the slot, cut from wordImages[3]. Each case has its own slice size, and
		// all labels are right-aligned at x = 163.
		switch (this.cursor) {
		case 0:
			this.drawImageRegion(graphics, this.wordImages[3], 0, 0, 33, 10,
					this.drawX - 33, this.drawY);
			break;
		case 1:
			this.drawImageRegion(graphics, this.wordImages[3], 4, 11, 26, 10,
					this.drawX - 26, this.drawY);
			break;
		case 2:
			this.drawImageRegion(graphics, this.wordImages[3], 5, 21, 25, 11,
					this.drawX - 25, this.drawY);
			break;
		case 3:
			this.drawImageRegion(graphics, this.wordImages[3], 4, 33, 26, 10,
					this.drawX - 26, this.drawY);
			break;
		case 4:
			this.drawImageRegion(graphics, this.wordImages[3], 4, 77, 26, 8,
					this.drawX - 26, this.drawY);
			break;
		}

		this.drawX = 63;
		this.drawY = 162;

		this.drawImageRegion(graphics, this.wordImages[3], 4, 44, 29, 10,
				this.drawX, this.drawY);
		this.drawImageRegion(graphics, this.wordImages[3], 5, 55, 28, 10,
				this.drawX, this.drawY + 13);
		this.drawImageRegion(graphics, this.wordImages[3], 4, 66, 29, 10,
				this.drawX, this.drawY + 26);

		this.drawX = 98;
		this.drawY = 167;

		int countA;
		int countB;
		int countC;

		// Three stat bars per craft, drawn as 8-pixel segments. Slot 4 and any other index fall to
		// the default of 6, 6, 6.
		switch (this.cursor) {
		case 0:
			countA = 5;
			countB = 3;
			countC = 8;
			break;
		case 1:
			countA = 6;
			countB = 6;
			countC = 4;
			break;
		case 2:
			countA = 4;
			countB = 7;
			countC = 4;
			break;
		case 3:
			countA = 8;
			countB = 6;
			countC = 3;
			break;
		default:
			countA = 6;
			countB = 6;
			countC = 6;
			break;
		}

		for (int i = 0; i < countA; i++) {
			graphics.setColor(5428480);
			graphics.fillRect(this.drawX + i * 8, this.drawY, 7, 2);
			graphics.setColor(3708929);
			graphics.fillRect(this.drawX + i * 8, this.drawY + 2, 7, 1);
		}

		for (int i = 0; i < countB; i++) {
			graphics.setColor(5428480);
			graphics.fillRect(this.drawX + i * 8, this.drawY + 13, 7, 2);
			graphics.setColor(3708929);
			graphics.fillRect(this.drawX + i * 8, this.drawY + 13 + 2, 7, 1);
		}

		for (int i = 0; i < countC; i++) {
			graphics.setColor(5428480);
			graphics.fillRect(this.drawX + i * 8, this.drawY + 26, 7, 2);
			graphics.setColor(3708929);
			graphics.fillRect(this.drawX + i * 8, this.drawY + 26 + 2, 7, 1);
		}

		this.drawX = 6;
		this.drawY = 20;

		// Shows four slots starting at scrollOffset. selectImages packs the icons two per row in
		// 35-pixel cells, so slot i comes from column i % 2 and row i / 2; slot 3, for example, is
		// at (35, 35). On screen each slot is 41 pixels below the last, and every second list
		// position is shifted 11 pixels right.
		for (int i = scrollOffset; i <= scrollOffset + 3; i++) {
			this.drawImageRegion(graphics, this.selectImages[0],
					i % 2 * (16 + 19), i / 2 * (16 + 19), 16 + 19, 16 + 19,
					this.drawX + (i - scrollOffset) % 2 * (2 + 9), this.drawY
							+ (i - scrollOffset) * (16 + 19 + 6));
		}

		// The highlight image is drawn over the cursor's slot using the same cell and position
		// formulas.
		this.drawImageRegion(graphics, this.selectImages[1], this.cursor % 2
				* (16 + 19), this.cursor / 2 * (16 + 19), 16 + 19, 16 + 19,
				this.drawX + (this.cursor - scrollOffset) % 2 * (2 + 9),
				this.drawY + (this.cursor - scrollOffset) * (16 + 19 + 6));

		this.drawX = 23;
		this.drawY = 11;
		int lowerY = 172;
		graphics.drawImage(this.arrowImages[1], this.drawX, this.drawY, 0);
		graphics.drawImage(this.arrowImages[2], this.drawX, this.drawY + lowerY,
				0);
	}

	/**
	 * Each frame first moves the cursor and applies any paint or button action, then draws the
	 * palette, the two grids, the mode buttons, the save and cancel buttons and the cursor icon.
	 * The target rectangles come from GameConfig.rectangles 0 to 6, in the same order hitTest
	 * uses.
	 */
	private void drawRebuildScreen(Graphics graphics) {
		this.updateCursor();
		int count = 32;

		this.drawX = GameConfig.rectangles[0][0] - 3;
		this.drawY = GameConfig.rectangles[0][1] - 3;
		this.drawWidth = 93;
		this.drawHeight = 49;

		this.drawRectFrame(graphics, this.drawX, this.drawY, this.drawWidth,
				this.drawHeight, 8, 7828640);
		graphics.setColor(0);
		graphics.fillRect(this.drawX + 2, this.drawY + 2,
				this.drawWidth - 4, this.drawHeight - 4);

		// 32 swatches in 4 rows of 8, 11 pixels apart. Swatch 10 is in column 2 of row 1.
		for (int i = 0; i < count; i++) {
			graphics.setColor(GameConfig.palette[i]);
			graphics.fillRect(this.drawX + 3 + i % (count / 4) * 11,
					this.drawY + 3 + i / (count / 4) * 11, 10, 10);
		}

		this.drawRectFrame(graphics, this.drawX + 2 + paletteIndex
				% (count / 4) * 11, this.drawY + 2 + paletteIndex
				/ (count / 4) * 11, 11, 11, 3, 12058368);

		this.drawX = 6;
		this.drawY = 8;

		graphics.drawImage(this.rebuildImages[4], this.drawX, this.drawY, 0);

		int cellCount = 875;
		// Each cell is a 2 by 2 block. The same index maps to 25-wide rows in the first grid and
		// to 35-wide rows in the second, and empty cells are left undrawn.
		for (int i = 0; i < cellCount; i++) {
			if ((this.pixelMap[0][i] & 16777215) > 0) {
				graphics.setColor(this.pixelMap[0][i]);
				graphics.fillRect(GameConfig.rectangles[1][0] + i % 25 * 2,
						GameConfig.rectangles[1][1] + i / 25 * 2, 2, 2);
			}
			if ((this.pixelMap[1][i] & 16777215) > 0) {
				graphics.setColor(this.pixelMap[1][i]);
				graphics.fillRect(GameConfig.rectangles[2][0] + i % 35 * 2,
						GameConfig.rectangles[2][1] + i / 35 * 2, 2, 2);
			}
		}

		// The pen and eraser buttons swap their images so that the active mode looks pressed.
		if (this.drawing) {
			drawImageRegion(graphics, this.rebuildImages[3], 25, 0, 25, 19,
					GameConfig.rectangles[3][0], GameConfig.rectangles[3][1]);
		} else {
			drawImageRegion(graphics, this.rebuildImages[3], 0, 0, 25, 19,
					GameConfig.rectangles[3][0], GameConfig.rectangles[3][1]);
		}

		if (!this.drawing) {
			drawImageRegion(graphics, this.rebuildImages[3], 25, 19, 25, 19,
					GameConfig.rectangles[4][0], GameConfig.rectangles[4][1]);
		} else {
			drawImageRegion(graphics, this.rebuildImages[3], 0, 19, 25, 19,
					GameConfig.rectangles[4][0], GameConfig.rectangles[4][1]);
		}

		graphics.setColor(8024568);
		graphics.drawRoundRect(GameConfig.rectangles[5][0],
				GameConfig.rectangles[5][1], GameConfig.rectangles[5][2],
				GameConfig.rectangles[5][3], 6, 6);
		drawImageRegion(
				graphics,
				this.wordImages[1],
				0,
				23,
				32,
				12,
				GameConfig.rectangles[5][0]
						+ (GameConfig.rectangles[5][2] - 32) / 2,
				GameConfig.rectangles[5][1]
						+ (GameConfig.rectangles[5][3] - 12) / 2);
		graphics.drawRoundRect(GameConfig.rectangles[6][0],
				GameConfig.rectangles[6][1], GameConfig.rectangles[6][2],
				GameConfig.rectangles[6][3], 6, 6);
		drawImageRegion(
				graphics,
				this.wordImages[1],
				1,
				12,
				31,
				11,
				GameConfig.rectangles[6][0]
						+ (GameConfig.rectangles[6][2] - 31) / 2,
				GameConfig.rectangles[6][1]
						+ (GameConfig.rectangles[6][3] - 11) / 2);

		// The cursor icon is lifted by the height of its image, so the pointer tip rests on
		// (cursorX, cursorY).
		if (this.drawing) {
			graphics.drawImage(this.rebuildImages[0], this.cursorX,
					this.cursorY - 15, 0);
		} else {
			graphics.drawImage(this.rebuildImages[1], this.cursorX,
					this.cursorY - 11, 0);
		}

		// Slow the cursor down while it is over one of the pixel grids
		if ((this.cellIndex >= 32) && (this.cellIndex < 32 + 875 + 875)) {
			this.moveStepX = this.moveStepY = 2;
		} else {
			this.moveStepX = this.moveStepY = 5;
		}

		// Outside every target the cursor shows an extra pointer image.
		if (this.cellIndex < 0) {
			graphics.drawImage(this.rebuildImages[2], this.cursorX,
					this.cursorY - 3 - 18, 0);
		}
	}

	/**
	 * Five name slots 10 pixels apart, with an underline that blinks under the current slot. The
	 * 26 letters sit in a 7-column grid, 13 by 15 pixels apart, and the highlighted letter is
	 * redrawn in style 0 over its style 1 copy.
	 */
	private void drawNameInput(Graphics graphics) {
		this.drawX = this.screenWidth / 2;
		this.drawY = 30;
		graphics.drawImage(this.wordImages[2], this.drawX, this.drawY, 3);

		this.drawWidth = 76;
		this.drawHeight = 15;
		this.drawX = (this.screenWidth - this.drawWidth) / 2;
		this.drawY = 60;

		graphics.setColor(4010079);
		graphics.fillRect(this.drawX, this.drawY, this.drawWidth,
				this.drawHeight);
		graphics.setColor(0);
		graphics.fillRect(this.drawX + 1, this.drawY + 1, this.drawWidth - 2,
				this.drawHeight - 2);

		graphics.setColor(16777215);
		for (int i = 0; i < 5; i++) {
			if (i == this.cursor) {
				if (this.tickBlink((byte) 4) > 1) {
					graphics.drawLine(this.drawX + 15 + i * 10, this.drawY
							+ this.drawHeight - 4, this.drawX + 15 + i * 10 + 7,
							this.drawY + this.drawHeight - 4);
				}
			} else {
				graphics.drawLine(this.drawX + 15 + i * 10, this.drawY
						+ this.drawHeight - 4, this.drawX + 15 + i * 10 + 7,
						this.drawY + this.drawHeight - 4);
			}

			if ((this.nameChars[i] >= 0) && (this.nameChars[i] < 26)) {
				this.drawLetter(graphics, this.nameChars[i], this.drawX + 15
						+ i * 10, this.drawY + 3, 0);
			}
		}

		this.drawWidth = 100;
		this.drawHeight = 70;
		this.drawX = (this.screenWidth - this.drawWidth) / 2;
		this.drawY = 80;

		graphics.setColor(8024568);
		graphics.drawRect(this.drawX, this.drawY, this.drawWidth,
				this.drawHeight);

		for (int i = 0; i < 26; i++) {
			this.drawLetter(graphics, i, this.drawX + 8 + i % 7 * 13,
					this.drawY + 9 + i / 7 * 15, 1);
		}

		this.drawLetter(graphics, this.letterIndex, this.drawX + 8
				+ this.letterIndex % 7 * 13,
				this.drawY + 9 + this.letterIndex / 7 * 15, 0);
	}

	/**
	 * After name entry, this shows picture cursor with a text window starting at y = 208. The text
	 * enters from the bottom and climbs one pixel per frame; once its last line passes the top,
	 * the next page starts, and after the final page the first stage is requested. After the last
	 * stage, it shows the ending instead: endImage slides down one pixel per frame over the
	 * standing craft, and then the menu is requested.
	 */
	private void drawStoryScroll(Graphics graphics) {
		switch (this.prevState) {
		case STATE_NAME_ENTRY:
			graphics.drawImage(this.stageImages[this.cursor],
					(this.screenWidth - this.stageImages[this.cursor]
							.getWidth()) / 2,
					(208 - this.stageImages[this.cursor].getHeight()) / 2, 0);

			this.textWidth = (short) this.font
					.stringWidth(this.stageTexts[this.cursor][1]);
			this.drawWidth = this.textWidth;
			// On the 320-high story screen with 16-pixel lines, 112 rounds to 112, and one line
			// less gives a 96-pixel window.
			this.drawHeight = (this.screenHeight - 208) / (this.fontHeight + 4)
					* (this.fontHeight + 4) - (this.fontHeight + 4);

			int lines = this.stageTexts[this.cursor].length;

			this.drawX = (this.screenWidth - this.drawWidth) / 2;
			this.drawY = 208;

			graphics.setColor(6996479);
			graphics.setClip(this.drawX, this.drawY, this.drawWidth,
					this.drawHeight);

			for (int i = 0; i < lines; i++) {
				graphics.drawString(this.stageTexts[this.cursor][i], this.drawX,
						this.drawY + this.drawHeight + i
								* (this.fontHeight + 4) + this.frameCounter, 0);
			}

			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.frameCounter -= 1;
			// A page ends once the offset passes -(window + lines * line height). For a five-line
			// page in a 96-pixel window that is -(96 + 80) = -176.
			if (this.frameCounter < -this.drawHeight - lines
					* (this.fontHeight + 4)) {
				this.frameCounter = 0;
				this.cursor = (byte) (this.cursor + 1);
				if (this.cursor >= this.stageTexts.length) {
					this.prevState = this.state;
					this.pendingState = STATE_STAGE_INTRO;
				}
			}
			break;
		case STATE_PLAY:
			graphics.drawImage(this.endImage, 0, this.frameCounter
					- this.endImage.getHeight(), 0);
			this.heroes[0].render(graphics, (short) 0, (short) 0, (byte) 0);
			this.frameCounter++;
			if (this.frameCounter > this.endImage.getHeight()) {
				this.prevState = this.state;
				this.pendingState = STATE_MENU;
			}
			break;
		}
	}

	/**
	 * Shows the stage title for 60 frames over the frozen stage, blinking so it is visible when
	 * frameCounter % 20 is 7 to 19. Then play is requested and, if any feature is still unbought,
	 * page 14 opens. That dialog keeps the worker from starting play until it closes.
	 */
	private void drawStageIntro(Graphics graphics) {
		this.background.drawWrapped(graphics);

		this.drawHud(graphics);

		if (this.frameCounter < 60) {
			if (this.frameCounter % 20 > 6) {
				this.drawImageRegion(graphics, this.gameWordImages[0], 0, 55,
						53, 16, (this.screenWidth - 53) / 2,
						this.screenHeight / 2);
				// Each stage has its own small slice of gameWordImages[0], drawn beside the shared
				// title slice.
				switch (this.stageIndex) {
				case 0:
					this.drawImageRegion(graphics, this.gameWordImages[0], 53,
							56, 14, 13, (this.screenWidth - 14) / 2,
							this.screenHeight / 2 + 2);
					break;
				case 1:
					this.drawImageRegion(graphics, this.gameWordImages[0], 68,
							56, 15, 13, (this.screenWidth - 15) / 2,
							this.screenHeight / 2 + 2);
					break;
				case 2:
					this.drawImageRegion(graphics, this.gameWordImages[0], 82,
							56, 14, 13, (this.screenWidth - 14) / 2,
							this.screenHeight / 2 + 2);
					break;
				case 3:
					this.drawImageRegion(graphics, this.gameWordImages[0], 97,
							56, 14, 13, (this.screenWidth - 14) / 2,
							this.screenHeight / 2 + 2);
					break;
				case 4:
					this.drawImageRegion(graphics, this.gameWordImages[0], 111,
							56, 15, 13, (this.screenWidth - 14) / 2 - 1,
							this.screenHeight / 2 + 2);
					break;
				}
			}
		} else {
			this.prevState = this.state;
			this.pendingState = STATE_PLAY;
			this.moduleCount = this.countLockedModules();
			if (this.moduleCount > 0) {
				this.openDialog(14);
			}
		}
		this.frameCounter++;
	}

	/**
	 * Runs one game tick per paint. It scrolls the map from the player's position and speed,
	 * updates and draws the game with the held keys, draws the map's own pass and the HUD, then
	 * lets the map's goal and start checks spawn and engage the boss. paint calls it only while no
	 * change is pending, so each end-of-stage branch below takes effect once.
	 */
	private void drawGameplay(Graphics graphics) {
		this.background.scroll(graphics, this.game.getPlayerX(),
				this.game.getPlayerY(), this.game.getSpeedX(),
				this.game.getSpeedY());

		this.game.render(graphics, this.keyBits,
				this.background.getScrollX(), this.background.getScrollY());

		this.background.render(graphics);

		this.drawHud(graphics);
		this.drawPulseIcon(graphics);

		this.game.spawnBoss(this.background.reachedGoal());
		this.game.engageBoss(this.background.atStart());

		// -1: the player lost, 1: the stage was cleared
		if (this.game.getPhase() == -1) {
			// On a loss, blinking text shows for 15 frames; then the continue screen is requested
			// and the revive offer, page 15, opens.
			if (this.frameCounter < 15) {
				if (this.frameCounter % 5 > 2) {
					this.drawImageRegion(graphics, this.gameWordImages[0], 0,
							40, 62, 15, (this.screenWidth - 62) / 2,
							this.screenHeight / 2);
				}
			} else {
				this.prevState = this.state;
				this.pendingState = STATE_CONTINUE;
				this.openDialog(15);
			}
			this.frameCounter++;
			return;
		}

		if (this.game.getPhase() == 1) {
			if (this.frameCounter < 15) {
				if (this.frameCounter % 5 > 2) {
					if (this.stageIndex == 4) {
						this.drawImageRegion(graphics, this.gameWordImages[0], 0,
								0, 125, 25, (this.screenWidth - 125) / 2,
								this.screenHeight / 2);

					} else {
						this.drawImageRegion(graphics, this.gameWordImages[0], 0,
								25, 62, 15, (this.screenWidth - 62) / 2,
								this.screenHeight / 2);
					}
				}
			} else {
				// stageIndex advances here, before the screen change, so the save and the reload
				// in applyStateChange both use the next stage. Clearing stage 4 leads to the
				// ending story. When stage 2 is reached without its flag, page 1 opens, which is
				// stageIndex - 1.
				this.stageIndex = (byte) (this.stageIndex + 1);
				if (this.stageIndex > 4) {
					this.prevState = this.state;
					this.pendingState = STATE_STORY;
				} else {
					this.prevState = this.state;
					this.pendingState = STATE_STAGE_INTRO;
					if (!this.seenTutorial[this.stageIndex]
							&& this.stageIndex == 2) {
						this.dialogCursor = 0;
						this.openDialog(this.stageIndex - 1);
					}
				}
			}
			this.frameCounter++;
			return;
		}
	}

	/**
	 * A static continue prompt over the stage, with two corner labels for the soft keys. The
	 * choice itself is made through dispatchSoftKey and the Yes and No commands.
	 */
	private void drawContinue(Graphics graphics) {
		this.background.drawWrapped(graphics);

		drawImageRegion(graphics, this.gameWordImages[0], 63, 25, 67, 15,
				(this.screenWidth - 63) / 2, this.screenHeight / 2);

		drawImageRegion(graphics, this.gameWordImages[0], 68, 40, 15, 15, 0,
				this.screenHeight - 15);
		drawImageRegion(graphics, this.gameWordImages[0], 96, 40, 16, 15,
				this.screenWidth - 16, this.screenHeight - 15);
	}

	/**
	 * Replaces the alpha byte of every ARGB pixel and keeps its colour. For example, alpha 128
	 * turns 0x00FF0000 into 0x80FF0000.
	 */
	private void setPixelAlpha(int[] pixels, int alpha) {
		int length = pixels.length;
		alpha = alpha << 24 & 0xFF000000;
		for (int i = 0; i < length; i++) {
			pixels[i] = pixels[i] & 16777215 | alpha;
		}
	}

	/**
	 * White fill with the logo centred on the logical screen.
	 */
	private void drawSplash(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.drawImage(this.logoImage, this.screenWidth / 2,
				this.screenHeight / 2, 3);
	}

	/**
	 * Runs on the worker thread. It loads and releases assets for the pending screen, then commits
	 * it. loadScreenAssets may temporarily set state to STATE_LOADING, so the final assignment must stay
	 * last.
	 */
	private void applyStateChange() {
		if (this.pendingState == this.state) {
			return;
		}

		// The screen size is set first, because both the loaders and the next paint lay out
		// against it.
		this.setScreenSize(this.pendingState);

		// Every change restarts the per-screen counter, which several screens use as their timer.
		this.frameCounter = 0;
		// The work depends on the pair of current and requested screens. Heavy loads happen only
		// between the asset groups (intro, menus, story, play); moves among menu screens reuse the
		// menu assets already loaded.
		switch (this.state) {
		case -1:
			loadScreenAssets(STATE_INTRO);
			break;
		case STATE_INTRO:
			this.releaseScreenAssets(STATE_INTRO);
			this.loadScreenAssets(STATE_MENU);
			this.menuCursor = 0;
			this.hasSave = this.hasRecord("save");
			break;
		case STATE_MENU:
			switch (this.pendingState) {
			case STATE_HIGH_SCORES:
			case STATE_OPTIONS:
			case STATE_HELP:
				// Settings are read again and copied into the editable optionValues on the way to
				// any of the three menu sub-screens. The options screen then edits only these
				// copies.
				this.loadSettings("config");
				this.scrollSpeed = 0;
				this.optionValues[0] = this.soundPlayer.isMusicEnabled() ? (byte) 1
						: 0;
				this.optionValues[1] = this.volume;
				this.optionValues[2] = this.vibrate ? (byte) 1 : 0;
				this.cursor = 0;
				break;
			case STATE_CRAFT_SELECT:
				this.cursor = 0;
				this.setupHero(this.cursor);
				// Loads the saved drawing into pixelMap so that the slot-4 preview shows it.
				loadMap("mine");
				this.scrollOffset = 0;
				break;
			case STATE_EDITOR:
				loadMap("mine");
				this.cursor = 0;
				this.keyBits = 0;
				// The editor cursor starts at the palette's centre, in pen mode, with point
				// painting.
				this.cursorX = (short) (GameConfig.rectangles[0][0] + GameConfig.rectangles[0][2] / 2);
				this.cursorY = (short) (GameConfig.rectangles[0][1] + GameConfig.rectangles[0][3] / 2);
				this.moveStepX = this.moveStepY = 5;
				this.paletteIndex = 0;
				this.drawing = true;
				this.lineMode = false;
				break;
			case STATE_STAGE_INTRO:
				this.releaseScreenAssets(STATE_MENU);
				this.loadScreenAssets(STATE_PLAY);
				break;
			}
			break;
		case STATE_PAUSE_MENU:
			switch (this.pendingState) {
			case STATE_MENU:
				// Leaving play through the pause menu records the score and the progress before
				// the play assets are freed, so the menu's resume row continues this stage.
				this.score = this.game.getScore();
				this.saveScores("highScore");
				this.saveProgress("save");

				this.releaseScreenAssets(STATE_PLAY);
				this.loadScreenAssets(STATE_MENU);
				this.menuCursor = 0;
				this.hasSave = this.hasRecord("save");
				break;
			case STATE_HELP:
				this.scrollSpeed = 0;
				this.cursor = 0;
				break;
			case STATE_PLAY:
				// Keys held before the pause are dropped so the craft does not keep moving.
				this.keyBits = 0;
				break;
			}
			break;
		case STATE_HELP:
		case STATE_OPTIONS:
			switch (this.pendingState) {
			case STATE_MENU:
				// Only leaving help or options for the main menu writes the settings. The values
				// written are the live ones, which the options confirm already updated.
				this.saveSettings("config");
				break;
			}
			break;
		case STATE_HIGH_SCORES:
			switch (this.pendingState) {
			}
			break;
		case STATE_CRAFT_SELECT:
			// Any shop notice still showing on the selector is cut short.
			this.finishPopup();
			switch (this.pendingState) {
			case STATE_MENU:
				break;
			case STATE_EDITOR:
				loadMap("mine");
				this.cursor = 0;
				this.keyBits = 0;
				this.cursorX = (short) (GameConfig.rectangles[0][0] + GameConfig.rectangles[0][2] / 2);
				this.cursorY = (short) (GameConfig.rectangles[0][1] + GameConfig.rectangles[0][3] / 2);
				this.moveStepX = this.moveStepY = 5;
				this.paletteIndex = 0;
				this.drawing = true;
				this.lineMode = false;
				break;
			case STATE_NAME_ENTRY:
				this.cursor = 0;
				this.letterIndex = 0;
				// Name entry starts empty, with -1 in every slot.
				for (int i = 0; i < 5; i++) {
					this.nameChars[i] = -1;
				}
				break;
			}
			break;
		case STATE_EDITOR:
			switch (this.pendingState) {
			case STATE_CRAFT_SELECT:
				this.cursor = 0;
				this.setupHero(this.cursor);
				loadMap("mine");
				this.scrollOffset = 0;
				break;
			}
			break;
		case STATE_NAME_ENTRY:
			switch (this.pendingState) {
			case STATE_CRAFT_SELECT:
				this.cursor = 0;
				this.setupHero(this.cursor);
				loadMap("mine");
				this.scrollOffset = 0;
				break;
			case STATE_STORY:
				// Menu assets are freed before the story load, so the two groups are never held at
				// the same time.
				this.releaseScreenAssets(STATE_MENU);
				this.loadScreenAssets(STATE_STORY);
				this.cursor = 0;
				break;
			}
			break;
		case STATE_STORY:
			switch (this.pendingState) {
			case STATE_MENU:
				this.releaseScreenAssets(STATE_STORY);
				this.loadScreenAssets(STATE_MENU);
				this.menuCursor = 0;
				this.hasSave = this.hasRecord("save");
				break;
			case STATE_STAGE_INTRO:
				this.releaseScreenAssets(STATE_STORY);
				this.loadScreenAssets(STATE_PLAY);
				break;
			}
			break;
		case STATE_STAGE_INTRO:
			// Keys pressed during the stage title must not carry into play.
			this.keyBits = 0;
			break;
		case STATE_PLAY:
			switch (this.pendingState) {
			case STATE_MENU:
				this.releaseScreenAssets(STATE_PLAY);
				this.loadScreenAssets(STATE_MENU);
				this.menuCursor = 0;
				this.hasSave = this.hasRecord("save");
				break;
			case STATE_PAUSE_MENU:
				this.menuCursor = 0;
				break;
			case STATE_STORY:
				// Finishing the last stage stores the score, and then the ending scene is loaded
				// with the chosen craft.
				this.score = this.game.getScore();
				this.saveScores("highScore");
				this.releaseScreenAssets(STATE_PLAY);
				this.loadScreenAssets(STATE_STORY);
				this.cursor = 0;
				break;
			// Next stage: progress is saved with the already advanced stageIndex, and the play
			// assets are reloaded for it.
			case STATE_STAGE_INTRO:
				this.score = this.game.getScore();
				this.saveProgress("save");
				this.releaseScreenAssets(STATE_PLAY);
				this.loadScreenAssets(STATE_PLAY);
				break;
			case STATE_CONTINUE:
				// A loss stores the score and progress but keeps the play assets, because the
				// continue screen draws the stage behind its prompt.
				this.cursor = 0;
				this.score = this.game.getScore();
				this.saveScores("highScore");
				this.saveProgress("save");
				break;
			}
			break;
		case STATE_CONTINUE:
			switch (this.pendingState) {
			case STATE_MENU:
				this.releaseScreenAssets(STATE_PLAY);
				this.loadScreenAssets(STATE_MENU);
				this.menuCursor = 0;
				this.hasSave = this.hasRecord("save");
				break;
			// Continuing restarts the same stage with a full reload of its assets.
			case STATE_STAGE_INTRO:
				this.releaseScreenAssets(STATE_PLAY);
				this.loadScreenAssets(STATE_PLAY);
				break;
			}
			break;
		}

		this.state = this.pendingState;
	}

	/**
	 * Maps the soft keys to commands by screen. Left confirms, except that it pauses during play
	 * and means Yes on the continue screen. Right goes back, except that it skips on the story and
	 * means No on continue. Screens not listed, such as the editor, ignore the soft keys.
	 */
	private void dispatchSoftKey(int i) {
		if (i == KEY_SOFT_LEFT) {
			switch (this.state) {
			case STATE_MENU:
			case STATE_PAUSE_MENU:
			case STATE_OPTIONS:
			case STATE_CRAFT_SELECT:
			case STATE_NAME_ENTRY:
			case STATE_STORY:
				this.onCommand(this.cmdOk, this);
				break;
			case STATE_PLAY:
				this.onCommand(this.cmdMenu, this);
				break;
			case STATE_CONTINUE:
				this.onCommand(this.cmdYes, this);
				break;
			}
		} else if (i == KEY_SOFT_RIGHT) {
			switch (this.state) {
			case STATE_PAUSE_MENU:
			case STATE_HELP:
			case STATE_OPTIONS:
			case STATE_HIGH_SCORES:
			case STATE_CRAFT_SELECT:
			case STATE_NAME_ENTRY:
				this.onCommand(this.cmdBack, this);
				break;
			case STATE_STORY:
				this.onCommand(this.cmdSkip, this);
				break;
			case STATE_CONTINUE:
				this.onCommand(this.cmdNo, this);
				break;
			}
		}
	}

	/**
	 * Soft-key labels drawn with an outline at the canvas's bottom corners. The right-hand label
	 * is right-aligned using the width of a two-character word plus 2.
	 */
	private void drawSoftKeys(Graphics graphics) {
		this.textWidth = (short) (this.font.stringWidth("选择") + 2);
		switch (this.state) {
		case STATE_MENU:
			this.drawOutlinedText(graphics, "确认", 0,
					this.getHeight() - this.fontHeight - 1, 0, 16776960);
			break;
		case STATE_HELP:
		case STATE_HIGH_SCORES:
			this.drawOutlinedText(graphics, "返回",
					this.getWidth() - this.textWidth - 1,
					this.getHeight() - this.fontHeight - 1, 0, 16776960);
			break;
		case STATE_OPTIONS:
		case STATE_CRAFT_SELECT:
		case STATE_NAME_ENTRY:
			this.drawOutlinedText(graphics, "确认", 0,
					this.getHeight() - this.fontHeight - 1, 0, 16776960);
			this.drawOutlinedText(graphics, "返回",
					this.getWidth() - this.textWidth - 1,
					this.getHeight() - this.fontHeight - 1, 0, 16776960);
			break;
		case STATE_STORY:

			if (this.prevState == STATE_NAME_ENTRY) {
				this.drawOutlinedText(graphics, "确认", 0,
						this.getHeight() - this.fontHeight - 1, 0, 16776960);
			}
			this.drawOutlinedText(graphics, "跳过",
					this.getWidth() - this.textWidth - 1,
					this.getHeight() - this.fontHeight - 1, 0, 16776960);
			break;
		}
	}

	/**
	 * Two HUD layouts. Even stages use status images 0 and 2 with the bar on rows 7 to 9; odd
	 * stages use images 10 and 9 with the bar on rows 2 to 4, scaled by 82/57 so that a value of
	 * 57 spans 82 pixels. Lives, power pips, bombs and an icon share the bottom edge in both
	 * layouts.
	 */
	private void drawHud(Graphics graphics) {
		if (this.stageIndex % 2 == 0) {
			graphics.drawImage(this.statusImages[0], 0, 5, 0);

			byte barLength = this.game.getBarLength();
			graphics.setColor(16710272);
			graphics.drawLine(29, 7, 28 + barLength, 7);
			graphics.setColor(16758119);
			graphics.drawLine(29, 8, 28 + barLength, 8);
			graphics.setColor(15172378);
			graphics.drawLine(29, 9, 28 + barLength, 9);

			graphics.drawImage(this.statusImages[1], this.screenWidth, 5, 24);
			drawNumber(graphics, this.game.getScore(), this.screenWidth - 63,
					8, 2);

			graphics.drawImage(this.statusImages[2], 0, this.screenHeight, 36);
		} else {
			graphics.drawImage(this.statusImages[10], 0, 0, 0);

			byte barLength = this.game.getBarLength();
			graphics.setColor(16710272);
			graphics.drawLine(29, 2, 28 + barLength * 82 / (75 - 18), 2);
			graphics.setColor(16758119);
			graphics.drawLine(29, 3, 28 + barLength * 82 / (75 - 18), 3);
			graphics.setColor(15172378);
			graphics.drawLine(29, 4, 28 + barLength * 82 / (75 - 18), 4);

			graphics.drawImage(this.statusImages[1], this.screenWidth, 0, 24);
			drawNumber(graphics, this.game.getScore(), this.screenWidth - 63,
					3, 2);

			graphics.drawImage(this.statusImages[9], 0, this.screenHeight, 36);
		}

		graphics.drawImage(this.statusImages[3], 7,
				this.screenHeight - 13, 0);
		drawNumber(graphics, this.game.getLives(), 28, this.screenHeight
				- 2 - 10, 3);

		// One power pip per 10 power, at most 10, using three images by position. For example,
		// power 65 gives six pips: two of the first image, three of the second and one of the
		// third.
		int powerLevel = Math.min(10, this.game.getPower() / 10);
		for (int i = 0; i < powerLevel; i++) {
			if (i < 2) {
				graphics.drawImage(this.statusImages[4], 49 + 5 * i,
						this.screenHeight - 3 - 4, 0);
			} else if (i < 5) {
				graphics.drawImage(this.statusImages[5], 49 + 5 * i,
						this.screenHeight - 3 - 4, 0);
			} else {
				graphics.drawImage(this.statusImages[6], 49 + 5 * i,
						this.screenHeight - 3 - 4, 0);
			}
		}

		// One bomb icon per bomb, 6 pixels apart, starting 41 pixels from the right edge.
		for (int i = 0; i < this.game.getBombs(); i++) {
			graphics.drawImage(this.statusImages[7], this.screenWidth - 41 + i * 6,
					this.screenHeight - 10, 0);
		}

		graphics.drawImage(this.statusImages[8], this.screenWidth - 18,
				this.screenHeight - 18, 0);
	}

	/**
	 * Draws digits by clipping one glyph at a time from a strip image. Styles 0 and 1 draw only
	 * the significant digits, right to left and 7 pixels apart; 305 draws three digits with the 5
	 * at x + 14, and 0 draws nothing. Style 2 always draws ten zero-padded digits 6 pixels apart.
	 * Style 3 draws one 10-wide digit with one-pixel adjustments by value.
	 */
	private void drawNumber(Graphics graphics, int num, int x, int y, int style) {
		if (style < 2) {
			int count = 0;
			for (int n = num; n > 0; n = n / 10) {
				count++;
			}

			for (byte i = 0; i < count; i++) {
				graphics.setClip(x + (count - 1 - i) * (6 + 1), y, 6, 6);
				graphics.drawImage(this.numberImages[style], x
						+ (count - 1 - i) * (6 + 1) - num % 10 * 6, y, 0);
				num /= 10;
			}

			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		} else if (style == 2) {
			int count = 10;
			for (byte i = 0; i < count; i++) {
				graphics.setClip(x + (count - 1 - i) * 6, y, 5, 5);
				graphics.drawImage(this.numberImages[style], x + (count - 1 - i)
						* 6 - num % 10 * 5, y, 0);
				num /= 10;
			}

			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		} else if (style == 3) {
			graphics.setClip(x, y, 10, 10 + (num == 4 ? 1 : 0));
			graphics.drawImage(this.numberImages[style], x - num * 10
					- (num > 4 ? 0 : 1), y, 0);

			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
	}

	/**
	 * Each letter advances by its own width from GameConfig.letterRects plus 1. Values outside 0
	 * to 25, such as the -1 blanks, are skipped and take up no space.
	 */
	private void drawByteText(Graphics graphics, byte[] text, int x, int y,
			int style) {
		int length = text.length;
		int offset = 0;
		for (int i = 0; i < length; i++) {
			if ((text[i] >= 0) && (text[i] < 26)) {
				this.drawLetter(graphics, text[i], x + offset, y, style);
				offset += GameConfig.letterRects[text[i]][2] + 1;
			}
		}
	}

	/**
	 * Out-of-range indexes draw nothing, so blank name slots are safe to pass.
	 */
	private void drawLetter(Graphics graphics, int idx, int x, int y, int style) {
		if ((idx >= 0) && (idx < 26)) {
			drawImageRegion(graphics, this.letterImages[style],
					GameConfig.letterRects[idx][0], GameConfig.letterRects[idx][1],
					GameConfig.letterRects[idx][2], GameConfig.letterRects[idx][3],
					x, y);
		}
	}

	/**
	 * The bar fills 160 * loadStep / loadTotal pixels inside a 162-wide frame, so step 3 of 9
	 * fills 53.
	 */
	private void drawLoadingBar(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.drawImage(this.loadingImage, this.getWidth() / 2,
				this.getHeight() * 2 / 3 - 20, 3);

		graphics.setColor(11206400);
		graphics.fillRect((this.getWidth() - 162) / 2 + 1, this.getHeight() * 2
				/ 3 + 1, 160 * this.loadStep / this.loadTotal, 2);
		graphics.setColor(4010079);
		graphics.drawRect((this.getWidth() - 162) / 2,
				this.getHeight() * 2 / 3, 162, 3);
	}

	/**
	 * Moves the editor cursor by the held direction bits and clamps it to the screen. In line
	 * mode it paints continuously; otherwise fire paints once. Painting snaps the cursor to the
	 * centre of the cell.
	 */
	private void updateCursor() {
		if ((this.keyBits & 1) != 0) {
			this.cursorY = (short) (this.cursorY - this.moveStepY);
			if (this.cursorY < 2) {
				this.cursorY = 2;
			}
		}

		if ((this.keyBits & 2) != 0) {
			this.cursorY = (short) (this.cursorY + this.moveStepY);
			// The cursor may reach y = screenHeight at the bottom, but at the top it stops 2
			// pixels down.
			if (this.cursorY > this.screenHeight) {
				this.cursorY = this.screenHeight;
			}
		}

		if ((this.keyBits & 4) != 0) {
			this.cursorX = (short) (this.cursorX - this.moveStepX);
			if (this.cursorX < 0) {
				this.cursorX = 0;
			}
		}

		if ((this.keyBits & 8) != 0) {
			this.cursorX = (short) (this.cursorX + this.moveStepX);
			if (this.cursorX > this.screenWidth - 2) {
				this.cursorX = (short) (this.screenWidth - 2);
			}
		}

		// The hit test runs after the move, so both line mode and fire act on the cell under the
		// new position.
		this.cellIndex = this.hitTest(this.cursorX, this.cursorY);

		// In line mode, every frame the cursor spends inside a grid paints or erases that cell and
		// snaps the cursor to the cell's centre.
		if (this.lineMode) {
			if ((this.cellIndex >= 32) && (this.cellIndex < 32 + 875)) {
				this.cursorX = (short) (GameConfig.rectangles[1][0]
						+ (this.cellIndex - 32) % 25 * 2 + 1);
				this.cursorY = (short) (GameConfig.rectangles[1][1]
						+ (this.cellIndex - 32) / 25 * 2 + 1);

				if (this.drawing) {
					this.pixelMap[0][this.cellIndex - 32] = GameConfig.palette[this.paletteIndex];
				} else {
					this.pixelMap[0][this.cellIndex - 32] = 0;
				}
			} else if ((this.cellIndex >= 32 + 875) && (this.cellIndex < 32 + 875 + 875)) {
				this.cursorX = (short) (GameConfig.rectangles[2][0]
						+ (this.cellIndex - 875 - 32) % 35 * 2 + 1);
				this.cursorY = (short) (GameConfig.rectangles[2][1]
						+ (this.cellIndex - 875 - 32) / 35 * 2 + 1);

				if (this.drawing) {
					this.pixelMap[1][this.cellIndex - 875 - 32] = GameConfig.palette[this.paletteIndex];
				} else {
					this.pixelMap[1][this.cellIndex - 875 - 32] = 0;
				}
			}
		}

		if ((this.keyBits & 16) != 0) {
			// Fire on a swatch picks that colour, on a grid cell paints or erases it once, and on
			// the four buttons selects pen, eraser, save and leave, or leave without saving.
			if ((this.cellIndex >= 0) && (this.cellIndex < 32)) {
				this.paletteIndex = (byte) this.cellIndex;
			} else if ((this.cellIndex >= 32) && (this.cellIndex < 32 + 875)) {
				this.cursorX = (short) (GameConfig.rectangles[1][0]
						+ (this.cellIndex - 32) % 25 * 2 + 1);
				this.cursorY = (short) (GameConfig.rectangles[1][1]
						+ (this.cellIndex - 32) / 25 * 2 + 1);

				if (this.drawing) {
					this.pixelMap[0][this.cellIndex - 32] = GameConfig.palette[this.paletteIndex];
				} else {
					this.pixelMap[0][this.cellIndex - 32] = 0;
				}
			} else if ((this.cellIndex >= 32 + 875) && (this.cellIndex < 32 + 875 + 875)) {
				this.cursorX = (short) (GameConfig.rectangles[2][0]
						+ (this.cellIndex - 875 - 32) % 35 * 2 + 1);
				this.cursorY = (short) (GameConfig.rectangles[2][1]
						+ (this.cellIndex - 875 - 32) / 35 * 2 + 1);

				if (this.drawing) {
					this.pixelMap[1][this.cellIndex - 875 - 32] = GameConfig.palette[this.paletteIndex];
				} else {
					this.pixelMap[1][this.cellIndex - 875 - 32] = 0;
				}
			} else if (this.cellIndex == 32 + 875 + 875) {
				this.drawing = true;
			} else if (this.cellIndex == 32 + 875 + 875 + 1) {
				this.drawing = false;
			} else if (this.cellIndex == 32 + 875 + 875 + 2) {
				// Save writes the whole map first. Both exits return to the screen that opened the
				// editor, either the main menu or the craft selector.
				this.saveMap("mine");
				this.pendingState = this.prevState;
				this.prevState = this.state;
			} else if (this.cellIndex == 32 + 875 + 875 + 3) {
				this.pendingState = this.prevState;
				this.prevState = this.state;
			}
			// Fire is consumed here, so one press paints at most once per frame cycle instead of
			// repeating.
			this.keyBits = (byte) (this.keyBits & ~16);
		}
	}

	// Returns a palette slot (0-31), a pixel of the first grid (32-906),
	// a pixel of the second grid (907-1781), a button (1782-1785) or -1
	private int hitTest(int x, int y) {
		// Tests rectangles 0 to 6 in order and returns the first hit. drawWidth and drawHeight are
		// borrowed as scratch for the offsets from each rectangle's corner.
		for (int i = 0; i < 7; i++) {
			this.drawWidth = x - GameConfig.rectangles[i][0];
			this.drawHeight = y - GameConfig.rectangles[i][1];

			int colIndex;
			int rowIndex;

			switch (i) {
			case 0:
				int swatchSpacing = 11;
				int columnCount = 8;
				int rowCount = 4;

				colIndex = -1;
				rowIndex = -1;
				// Swatch column search: an offset of 25 falls in 22 to 31, which is column 2.
				// Offsets of 10, 21 and so on fall in the 1-pixel gaps and match no column, so the
				// point moves on to the other rectangles.
				for (int j = 0; j < columnCount; j++) {
					if ((this.drawWidth >= j * swatchSpacing)
							&& (this.drawWidth < 10 + j * swatchSpacing)) {
						colIndex = j;
						break;
					}
				}

				for (int j = 0; j < rowCount; j++) {
					if ((this.drawHeight >= j * swatchSpacing)
							&& (this.drawHeight < 10 + j * swatchSpacing)) {
						rowIndex = j;
						break;
					}
				}

				if ((colIndex >= 0) && (rowIndex >= 0)) {
					return rowIndex * columnCount + colIndex;
				}
				break;
			case 1:
				if ((this.drawWidth >= 0) && (this.drawWidth < 50)
						&& (this.drawHeight >= 0) && (this.drawHeight < 70)) {
					// Cell of the first grid: offset (7, 10) gives 32 + 5*25 + 3 = 160.
					return 32 + this.drawHeight / 2 * 25 + this.drawWidth / 2;
				}
				break;
			case 2:
				if ((this.drawWidth >= 0) && (this.drawWidth < 70)
						&& (this.drawHeight >= 0) && (this.drawHeight < 50)) {
					// Cell of the second grid, which has 35 columns: offset (7, 10) gives 907 +
					// 5*35 + 3 = 1085.
					return 32 + 875 + this.drawHeight / 2 * 35 + this.drawWidth / 2;
				}
				break;
			default:
				if ((x >= GameConfig.rectangles[i][0])
						&& (x < GameConfig.rectangles[i][0]
								+ GameConfig.rectangles[i][2])
						&& (y >= GameConfig.rectangles[i][1])
						&& (y < GameConfig.rectangles[i][1]
								+ GameConfig.rectangles[i][3])) {
					// Rectangles 3 to 6 are buttons and map to 1782 to 1785: pen, eraser, save and
					// cancel, matching updateCursor.
					return 32 + 875 + 875 + i - 3;
				}
				break;
			}
		}
		return -1;
	}

	/**
	 * Loads one asset group for the given screen. Except for the intro, it sets state to
	 * STATE_LOADING, and between steps it repaints the progress bar synchronously, runs the
	 * collector and sleeps 100 ms, so each step costs at least that long. applyStateChange later
	 * overwrites state with the real screen.
	 */
	private void loadScreenAssets(byte screen) {
		this.soundPlayer.stopMusic();
		switch (screen) {
		case STATE_INTRO:
			this.logoImage = this.loadImage("/logo.png");
			this.titleImages = new Image[2];

			for (int i = 0; i < 2; i++) {
				this.titleImages[i] = this.loadImage(new StringBuffer().append(
						"/bg/title").append(i).append(".png").toString());
			}
			break;
		case STATE_MENU:
			this.state = STATE_LOADING;
			// pixelMap is allocated before loadHeroes, which hands it to each preview craft.
			this.pixelMap = new int[2][875];

			this.loadStep = 1;
			this.loadTotal = 9;
			this.flushScreen();
			System.gc();
			this.pause(100);
			this.bgImage = this.loadImage("/bg/3.png");
			this.loadStep = 2;
			this.loadTotal = 9;
			this.flushScreen();
			System.gc();
			this.pause(100);

			this.wordImages = new Image[4];
			for (int i = 0; i < 4; i++) {
				this.wordImages[i] = this.loadImage(new StringBuffer().append(
						"/menu/word/").append(i).append(".png").toString());
			}
			this.loadStep = 3;
			this.loadTotal = 9;
			this.flushScreen();
			System.gc();
			this.pause(100);

			this.arrowImages = new Image[3];
			for (int i = 0; i < 3; i++) {
				this.arrowImages[i] = this.loadImage(new StringBuffer().append(
						"/menu/arrow/").append(i).append(".png").toString());
			}
			this.loadStep = 4;
			this.loadTotal = 9;
			this.flushScreen();
			System.gc();
			this.pause(100);

			this.selectImages = new Image[2];
			for (int i = 0; i < 2; i++) {
				this.selectImages[i] = this.loadImage(new StringBuffer().append(
						"/menu/select/").append(i).append(".png").toString());
			}
			this.loadStep = 5;
			this.loadTotal = 9;
			this.flushScreen();
			System.gc();
			this.pause(100);

			this.rebuildImages = new Image[5];
			for (int i = 0; i < 5; i++) {
				this.rebuildImages[i] = this.loadImage(new StringBuffer()
						.append("/menu/rebuild/").append(i).append(".png")
						.toString());
			}
			this.loadStep = 6;
			this.loadTotal = 9;
			this.flushScreen();
			System.gc();
			this.pause(100);

			this.numberImages = new Image[2];
			for (int i = 0; i < 2; i++) {
				this.numberImages[i] = this.loadImage(new StringBuffer()
						.append("/other/num/").append(i).append(".png")
						.toString());
			}
			this.loadStep = 7;
			this.loadTotal = 9;
			this.flushScreen();
			System.gc();
			this.pause(100);

			this.letterImages = new Image[2];
			for (int i = 0; i < 2; i++) {
				this.letterImages[i] = this.loadImage(new StringBuffer()
						.append("/other/letter/").append(i).append(".png")
						.toString());
			}
			this.loadStep = 8;
			this.loadTotal = 9;
			this.flushScreen();
			System.gc();
			this.pause(100);

			// loadHeroes builds the shared pools and all five preview craft in one step.
			this.loadHeroes();
			this.smsImage = this.loadImage("/menu/sms.png");

			this.loadStep = 9;
			this.loadTotal = 9;
			this.flushScreen();
			System.gc();
			this.pause(100);
			break;
		case STATE_STORY:
			// The story group has two forms, chosen by prevState: the ending scene after play, or
			// the intro pages after name entry.
			switch (this.prevState) {
			case STATE_PLAY:
				this.state = STATE_LOADING;

				this.loadStep = 1;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.endImage = this.loadImage("/bg/end.png");

				this.loadStep = 2;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.shots = new Enemy2[this.shotCount];
				this.effects = new LineEffect[this.effectCount];

				this.loadStep = 3;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);

				for (int i = 0; i < this.shotCount; i++) {
					this.shots[i] = new Enemy2();
				}
				for (int i = 0; i < this.effectCount; i++) {
					this.effects[i] = new LineEffect();
				}

				// A single craft for the ending scene. It is loaded like a preview but with only
				// the chosen craft's tables.
				this.heroes = new Character[1];

				this.loadStep = 4;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);

				this.heroImages = new Image[1];
				this.heroActTable = new byte[1][][];
				this.heroFrameTable = new short[1][][][];
				this.heroCmdTable = new short[1][][];

				this.loadStep = 5;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.heroImages[0] = this.loadImage(new StringBuffer()
						.append("/game/hero/").append(this.heroIndex)
						.append("/0.png").toString());

				this.loadStep = 6;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.heroActTable[0] = ResourceReader
						.readByteMatrix(new StringBuffer().append("/game/hero/")
								.append(this.heroIndex).append("/0.act")
								.toString());

				this.loadStep = 7;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.heroFrameTable[0] = ResourceReader
						.readShortCube(new StringBuffer().append("/game/hero/")
								.append(this.heroIndex).append("/0.frm")
								.toString());

				this.loadStep = 8;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.heroCmdTable[0] = ResourceReader
						.readShortMatrix(new StringBuffer().append("/game/hero/")
								.append(this.heroIndex).append("/0.cmu")
								.toString());

				this.loadStep = 9;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.heroes[0] = new Character(this.shots, this.shotCount,
						this.effects, this.effectCount, null);

				this.loadStep = 10;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);
				// The drawn craft needs its map before load builds it.
				if (this.heroIndex == 4) {
					this.pixelMap = new int[2][875];
					this.loadMap("mine");
				}

				this.loadStep = 11;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.heroes[0].load(this.screenWidth, this.screenHeight,
						this.heroIndex, (byte) 0, this.screenWidth,
						this.pixelMap, this.heroImages[0],
						this.heroSpecialImage, this.heroActTable[0],
						this.heroFrameTable[0], this.heroCmdTable[0], false);

				this.loadStep = 12;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);
				// The craft stands still near the bottom centre while the ending image moves
				// behind it.
				this.heroes[0].spawn((short) (this.screenWidth / 2),
						(short) (this.screenHeight - 50), (byte) 0, false);
				this.heroes[0].stop();
				this.playMusic(STATE_STORY);

				this.loadStep = 13;
				this.loadTotal = 13;
				this.flushScreen();
				System.gc();
				this.pause(100);
				break;
			case STATE_NAME_ENTRY:
				this.state = STATE_LOADING;

				this.loadStep = 1;
				this.loadTotal = 6;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.stageTexts = GameConfig.textLines;
				this.stageImages = new Image[5];
				this.stageImages[0] = this.loadImage("/bg/0.png");

				this.loadStep = 2;
				this.loadTotal = 6;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.stageImages[1] = this.loadImage("/bg/1.png");

				this.loadStep = 3;
				this.loadTotal = 6;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.stageImages[2] = this.loadImage("/bg/2.png");

				this.loadStep = 4;
				this.loadTotal = 6;
				this.flushScreen();
				System.gc();
				this.pause(100);
				// Music starts partway through, so it plays while the remaining pictures load.
				this.playMusic(screen);
				this.stageImages[3] = this.loadImage("/bg/3.png");

				this.loadStep = 5;
				this.loadTotal = 6;
				this.flushScreen();
				System.gc();
				this.pause(100);
				this.stageImages[4] = this.loadImage("/bg/4.png");

				this.loadStep = 6;
				this.loadTotal = 6;
				this.flushScreen();
				System.gc();
				this.pause(100);
				break;
			}
			break;
		case STATE_PLAY:
			this.state = STATE_LOADING;
			this.loadStep = 1;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			// Play uses slots 2 and 3 of a fresh numberImages array for the HUD digit styles;
			// slots 0 and 1 stay null during play.
			this.numberImages = new Image[4];
			for (int i = 2; i < 4; i++) {
				this.numberImages[i] = this.loadImage(new StringBuffer()
						.append("/other/num/").append(i).append(".png")
						.toString());
			}

			this.loadStep = 2;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			this.statusImages = new Image[12];
			for (int i = 0; i < 12; i++) {
				this.statusImages[i] = this.loadImage(new StringBuffer()
						.append("/game/status/").append(i).append(".png")
						.toString());
			}

			this.loadStep = 3;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			this.gameWordImages = new Image[2];
			for (int i = 0; i < 2; i++) {
				this.gameWordImages[i] = this.loadImage(new StringBuffer()
						.append("/game/word/").append(i).append(".png")
						.toString());
			}

			this.loadStep = 4;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			this.optionImage = this.loadImage("/game/option.png");

			this.loadStep = 5;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			this.bgImage = this.loadImage("/bg/3.png");
			this.loadStep = 6;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			this.arrowImages = new Image[3];
			for (int i = 0; i < 3; i++) {
				this.arrowImages[i] = this.loadImage(new StringBuffer()
						.append("/menu/arrow/").append(i).append(".png")
						.toString());
			}

			this.loadStep = 7;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			// Stage 4 reuses the tile set of stage 0.
			if (this.stageIndex == 4) {
				this.tileImage = this.loadImage("/game/tile0.png");
			} else {
				this.tileImage = this.loadImage(new StringBuffer().append(
						"/game/tile").append(this.stageIndex).append(".png")
						.toString());
			}

			this.loadStep = 8;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			// The map is loaded before the hero, because the hero file names include its
			// orientation.
			this.background.load(this.screenWidth, this.screenHeight,
					this.stageIndex, this.tileImage);

			this.loadStep = 9;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			this.loadHeroAssets();

			this.loadStep = 10;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			this.blastImages = new Image[4];
			for (int i = 0; i < 4; i++) {
				this.blastImages[i] = this.loadImage(new StringBuffer()
						.append("/game/blast/").append(i).append(".png")
						.toString());
			}

			this.loadStep = 11;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			this.itemImage = this.loadImage("/game/item/0.png");

			this.loadStep = 12;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			this.loadEnemies();

			this.loadStep = 13;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			// All stage assets are handed to the game in one call, so every earlier step must have
			// finished before this one.
			this.game.setup(this.screenWidth, this.screenHeight,
					this.stageIndex, this.score,
					this.background.getOrientation(), this.heroIndex,
					this.background.getMapExtent(), this.pixelMap,
					this.heroImage, this.heroSpecialImage,
					this.blastImages, this.itemImage, this.enemyImages,
					this.bulletImage, this.bossImage, this.heroActs,
					this.heroFrames, this.heroCmds, this.enemyActs,
					this.enemyFrames, this.enemyCmds, this.bossActs,
					this.bossFrames, this.bossCmds, this.bossHitboxes);

			this.loadStep = 14;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			// Face pictures exist only for the stock craft and depend on the map orientation.
			if (this.heroIndex < 4) {
				this.heroFaceImage = this.loadImage(new StringBuffer()
						.append("/game/hero/").append(this.heroIndex)
						.append("/s").append(this.background.getOrientation())
						.append(".png").toString());
			}
			this.playMusic(screen);

			this.loadStep = 15;
			this.loadTotal = 15;
			this.flushScreen();
			System.gc();
			this.pause(100);
			break;
		}
	}

	/**
	 * Drops the references of one asset group so the collector can reclaim them, then runs it. For
	 * the story group, what is freed depends on the destination: the ending scene's craft and
	 * pools when going to the menu, or the pages and pictures when going to the first stage.
	 */
	private void releaseScreenAssets(byte screen) {
		switch (screen) {
		case STATE_INTRO:
			this.logoImage = null;
			this.titleImages = null;
			break;
		case STATE_MENU:
			this.pixelMap = null;
			this.bgImage = null;
			this.wordImages = null;
			this.arrowImages = null;
			this.selectImages = null;
			this.rebuildImages = null;
			this.numberImages = null;
			this.letterImages = null;
			// releaseBattle frees the five preview craft together with their pools.
			this.releaseBattle();
			this.smsImage = null;
			break;
		case STATE_STORY:
			switch (this.pendingState) {
			case STATE_MENU:
				this.endImage = null;
				for (byte i = 0; i < this.shotCount; i++) {
					this.shots[i].release();
				}
				for (byte i = 0; i < this.effectCount; i++) {
					this.effects[i].release();
				}
				this.shots = null;
				this.effects = null;
				this.heroes[0].release();
				this.heroes = null;
				this.heroImages = null;
				this.heroActTable = null;
				this.heroFrameTable = null;
				this.heroCmdTable = null;
				if (this.heroIndex == 4) {
					this.pixelMap = null;
				}
				System.gc();
				Thread.yield();
				return;
			case STATE_STAGE_INTRO:
				this.stageTexts = null;
				this.stageImages = null;
				System.gc();
				Thread.yield();
				return;
			default:
				System.gc();
				Thread.yield();
				return;
			}
		case STATE_PLAY:
			this.numberImages = null;
			this.statusImages = null;
			this.gameWordImages = null;
			this.optionImage = null;
			this.bgImage = null;
			this.tileImage = null;
			this.background.unload();
			this.arrowImages = null;
			this.unloadHeroAssets();
			this.blastImages = null;
			this.itemImage = null;
			// The game object is kept and only reset, since it is reused for the next stage
			// through setup.
			this.game.reset();
			this.unloadEnemies();
			this.heroFaceImage = null;
			break;
		}
		System.gc();
		Thread.yield();
	}

	/**
	 * Builds the shared shot and effect pools and five preview craft, one per slot, all firing
	 * into the same pools. Each craft gets its own image and animation tables from its
	 * /game/hero/<i>/0 resources.
	 */
	private void loadHeroes() {
		this.shots = new Enemy2[this.shotCount];
		this.effects = new LineEffect[this.effectCount];

		for (int i = 0; i < this.shotCount; i++) {
			this.shots[i] = new Enemy2();
		}
		for (int i = 0; i < this.effectCount; i++) {
			this.effects[i] = new LineEffect();
		}

		int count = 5;
		this.heroes = new Character[count];
		this.heroImages = new Image[count];
		this.heroActTable = new byte[count][][];
		this.heroFrameTable = new short[count][][][];
		this.heroCmdTable = new short[count][][];

		for (byte i = 0; i < count; i++) {
			this.heroImages[i] = this.loadImage(new StringBuffer()
					.append("/game/hero/").append(i).append("/0.png")
					.toString());

			this.heroActTable[i] = ResourceReader.readByteMatrix(new StringBuffer()
					.append("/game/hero/").append(i).append("/0.act").toString());

			this.heroFrameTable[i] = ResourceReader.readShortCube(new StringBuffer()
					.append("/game/hero/").append(i).append("/0.frm").toString());

			this.heroCmdTable[i] = ResourceReader.readShortMatrix(new StringBuffer()
					.append("/game/hero/").append(i).append("/0.cmu").toString());

			this.heroes[i] = new Character(this.shots, this.shotCount,
					this.effects, this.effectCount, null);

			this.heroes[i].load(this.screenWidth, this.screenHeight, i,
					(byte) 0, this.screenWidth, this.pixelMap, this.heroImages[i],
					this.heroSpecialImage, this.heroActTable[i],
					this.heroFrameTable[i], this.heroCmdTable[i], false);
		}
	}

	/**
	 * Resets the preview: it clears all pooled shots and effects, respawns the chosen craft at
	 * the preview origin, and applies three level-ups to show it at a higher power.
	 */
	private void setupHero(byte heroIdx) {
		for (byte i = 0; i < this.shotCount; i++) {
			this.shots[i].release();
		}
		for (byte i = 0; i < this.effectCount; i++) {
			this.effects[i].release();
		}

		// The preview starts at a fixed point inside the preview box and fires on its own, with no
		// key input.
		this.heroes[heroIdx].spawn((short) 113, (short) 121, (byte) 0, false);
		this.heroes[heroIdx].startFiring();

		this.heroes[heroIdx].levelUp();
		this.heroes[heroIdx].levelUp();
		this.heroes[heroIdx].levelUp();
	}

	/**
	 * Releases the pooled objects and all five previews. It walks exactly five craft, so it pairs
	 * with loadHeroes.
	 */
	private void releaseBattle() {
		for (byte i = 0; i < this.shotCount; i++) {
			this.shots[i].release();
		}
		for (byte i = 0; i < this.effectCount; i++) {
			this.effects[i].release();
		}

		this.shots = null;
		this.effects = null;

		for (byte i = 0; i < 5; i++) {
			this.heroes[i].release();
		}

		this.heroes = null;
		this.heroImages = null;
		this.heroActTable = null;
		this.heroFrameTable = null;
		this.heroCmdTable = null;
	}

	/**
	 * Loads the play craft's picture and tables for the current map orientation. The drawn craft
	 * (4) also gets its pixelMap, and craft 3 gets an extra special image.
	 */
	private void loadHeroAssets() {
		if (this.heroIndex == 4) {
			this.pixelMap = new int[2][875];
			this.loadMap("mine");
		}

		this.heroImage = this.loadImage(new StringBuffer().append("/game/hero/")
				.append(this.heroIndex).append("/").append(this.background.getOrientation())
				.append(".png").toString());
		if (this.heroIndex == 3) {
			this.heroSpecialImage = this.loadImage(new StringBuffer()
					.append("/game/hero/").append(this.heroIndex)
					.append("/xuli").append(this.background.getOrientation())
					.append(".png").toString());
		}

		this.heroActs = ResourceReader.readByteMatrix(new StringBuffer()
				.append("/game/hero/").append(this.heroIndex).append("/")
				.append(this.background.getOrientation()).append(".act")
				.toString());

		this.heroFrames = ResourceReader.readShortCube(new StringBuffer()
				.append("/game/hero/").append(this.heroIndex).append("/")
				.append(this.background.getOrientation()).append(".frm")
				.toString());

		this.heroCmds = ResourceReader.readShortMatrix(new StringBuffer()
				.append("/game/hero/").append(this.heroIndex).append("/")
				.append(this.background.getOrientation()).append(".cmu")
				.toString());
	}

	/**
	 * The reverse of loadHeroAssets. The map is dropped only for the drawn craft, because only
	 * that craft allocated it for play.
	 */
	private void unloadHeroAssets() {
		if (this.heroIndex == 4) {
			this.pixelMap = null;
		}
		this.heroImage = null;
		this.heroSpecialImage = null;
		this.heroActs = null;
		this.heroFrames = null;
		this.heroCmds = null;
	}

	/**
	 * Loads each stage's enemy types into their fixed slots, then the shared bullet image and the
	 * stage's boss image and tables. On stage 1, type 8 gets only its image and no tables.
	 */
	private void loadEnemies() {
		switch (this.stageIndex) {
		case 0:
			for (int i = 0; i < 5; i++) {
				this.enemyImages[i] = this.loadImage(new StringBuffer()
						.append("/game/enemy/").append(i).append(".png")
						.toString());

				this.enemyActs[i] = ResourceReader.readByteMatrix(new StringBuffer()
						.append("/game/enemy/").append(i).append(".act")
						.toString());

				this.enemyFrames[i] = ResourceReader
						.readShortCube(new StringBuffer().append("/game/enemy/")
								.append(i).append(".frm").toString());

				this.enemyCmds[i] = ResourceReader.readShortMatrix(new StringBuffer()
						.append("/game/enemy/").append(i).append(".cmu")
						.toString());
			}
			break;
		case 1:
			for (int i = 5; i < 8; i++) {
				this.enemyImages[i] = this.loadImage(new StringBuffer()
						.append("/game/enemy/").append(i).append(".png")
						.toString());

				this.enemyActs[i] = ResourceReader.readByteMatrix(new StringBuffer()
						.append("/game/enemy/").append(i).append(".act")
						.toString());

				this.enemyFrames[i] = ResourceReader
						.readShortCube(new StringBuffer().append("/game/enemy/")
								.append(i).append(".frm").toString());

				this.enemyCmds[i] = ResourceReader.readShortMatrix(new StringBuffer()
						.append("/game/enemy/").append(i).append(".cmu")
						.toString());
			}
			this.enemyImages[8] = this.loadImage("/game/enemy/8.png");
			break;
		case 2:
			for (int i = 9; i < 14; i++) {
				this.enemyImages[i] = this.loadImage(new StringBuffer()
						.append("/game/enemy/").append(i).append(".png")
						.toString());

				this.enemyActs[i] = ResourceReader.readByteMatrix(new StringBuffer()
						.append("/game/enemy/").append(i).append(".act")
						.toString());

				this.enemyFrames[i] = ResourceReader
						.readShortCube(new StringBuffer().append("/game/enemy/")
								.append(i).append(".frm").toString());

				this.enemyCmds[i] = ResourceReader.readShortMatrix(new StringBuffer()
						.append("/game/enemy/").append(i).append(".cmu")
						.toString());
			}
			break;
		case 3:
			for (int i = 14; i < 16; i++) {
				this.enemyImages[i] = this.loadImage(new StringBuffer()
						.append("/game/enemy/").append(i).append(".png")
						.toString());

				this.enemyActs[i] = ResourceReader.readByteMatrix(new StringBuffer()
						.append("/game/enemy/").append(i).append(".act")
						.toString());

				this.enemyFrames[i] = ResourceReader
						.readShortCube(new StringBuffer().append("/game/enemy/")
								.append(i).append(".frm").toString());

				this.enemyCmds[i] = ResourceReader.readShortMatrix(new StringBuffer()
						.append("/game/enemy/").append(i).append(".cmu")
						.toString());
			}
			break;
		case 4:
			for (int i = 10; i < 11; i++) {
				this.enemyImages[i] = this.loadImage(new StringBuffer()
						.append("/game/enemy/").append(i).append(".png")
						.toString());

				this.enemyActs[i] = ResourceReader.readByteMatrix(new StringBuffer()
						.append("/game/enemy/").append(i).append(".act")
						.toString());

				this.enemyFrames[i] = ResourceReader
						.readShortCube(new StringBuffer().append("/game/enemy/")
								.append(i).append(".frm").toString());

				this.enemyCmds[i] = ResourceReader.readShortMatrix(new StringBuffer()
						.append("/game/enemy/").append(i).append(".cmu")
						.toString());
			}
			break;
		}

		this.bulletImage = this.loadImage("/game/enemy/bullet.png");
		this.bossImage = this.loadImage(new StringBuffer().append(
				"/game/enemy/boss").append(this.stageIndex).append(".png")
				.toString());

		this.bossActs = ResourceReader.readByteMatrix(new StringBuffer()
				.append("/game/enemy/boss").append(this.stageIndex).append(".act")
				.toString());

		this.bossFrames = ResourceReader.readShortCube(new StringBuffer()
				.append("/game/enemy/boss").append(this.stageIndex).append(".frm")
				.toString());

		this.bossCmds = ResourceReader.readShortMatrix(new StringBuffer()
				.append("/game/enemy/boss").append(this.stageIndex).append(".cmu")
				.toString());

		// Boss hit data: stages 0 and 1 read a byte cube from a resource, while stages 2 to 4
		// build fixed tables inline.
		switch (this.stageIndex) {
		case 0:
		case 1:
			this.bossHitboxes = ResourceReader.readByteCube(new StringBuffer()
					.append("/game/enemy/boss").append(this.stageIndex).append(".act")
					.toString());
			break;
		case 2:
			this.bossHitboxes = new byte[][][] {
					{ { -56, -33, 113, 41, -44, 7, 13, 17, 31, 7, 13, 17,
							-12, 7, 27, 12 } } };
			break;
		case 3:
			this.bossHitboxes = new byte[][][] { { { -32, -10, 64, 20 } } };
			break;
		case 4:
			this.bossHitboxes = new byte[][][] {
					{ { -32, -44, 67, 103 }, { -17, -4, 35, 29 } } };
			break;
		}
	}

	/**
	 * Nulls the enemy slots of stageIndex's range (stage 1's range includes type 8) and all bullet
	 * and boss data.
	 */
	private void unloadEnemies() {
		switch (this.stageIndex) {
		case 0:
			for (int i = 0; i < 5; i++) {
				this.enemyImages[i] = null;

				this.enemyActs[i] = null;

				this.enemyFrames[i] = null;

				this.enemyCmds[i] = null;
			}
			break;
		case 1:
			for (int i = 5; i < 9; i++) {
				this.enemyImages[i] = null;

				this.enemyActs[i] = null;

				this.enemyFrames[i] = null;

				this.enemyCmds[i] = null;
			}
			break;
		case 2:
			for (int i = 9; i < 14; i++) {
				this.enemyImages[i] = null;

				this.enemyActs[i] = null;

				this.enemyFrames[i] = null;

				this.enemyCmds[i] = null;
			}
			break;
		case 3:
			for (int i = 14; i < 16; i++) {
				this.enemyImages[i] = null;

				this.enemyActs[i] = null;

				this.enemyFrames[i] = null;

				this.enemyCmds[i] = null;
			}
			break;
		case 4:
			for (int i = 10; i < 11; i++) {
				this.enemyImages[i] = null;

				this.enemyActs[i] = null;

				this.enemyFrames[i] = null;

				this.enemyCmds[i] = null;
			}
			break;
		}

		this.bulletImage = null;

		this.bossImage = null;

		this.bossActs = null;

		this.bossFrames = null;

		this.bossCmds = null;

		this.bossHitboxes = null;
	}

	/**
	 * Progress record of 11 bytes: the stage byte, the score int, the craft byte and five name
	 * bytes. loadProgress reads the same order, so the two methods must change together.
	 */
	private void saveProgress(String recordName) {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			dataOut.writeByte(this.stageIndex);
			dataOut.writeInt(this.score);
			dataOut.writeByte(this.heroIndex);
			for (int i = 0; i < 5; i++) {
				dataOut.writeByte(this.nameChars[i]);
			}
			byte[] buffer = byteOut.toByteArray();
			dataOut.close();

			this.writeRecord(recordName, buffer, 1);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reads the 11-byte layout written by saveProgress. Any read error is printed and leaves the
	 * fields read so far in place.
	 */
	private void loadProgress(String recordName) {
		try {
			byte[] buffer = this.readRecord(recordName, 1);

			ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
			DataInputStream dataIn = new DataInputStream(byteIn);

			this.stageIndex = dataIn.readByte();
			this.score = dataIn.readInt();
			this.heroIndex = dataIn.readByte();

			for (int i = 0; i < 5; i++) {
				this.nameChars[i] = dataIn.readByte();
			}
			dataIn.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Writes both grids as 1750 big-endian ints, 7000 bytes, with the first grid first.
	 */
	private void saveMap(String recordName) {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);

			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 875; j++) {
					dataOut.writeInt(this.pixelMap[i][j]);
				}
			}
			byte[] buffer = byteOut.toByteArray();
			dataOut.close();

			this.writeRecord(recordName, buffer, 1);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reads the map written by saveMap, or clears both grids when no record exists. pixelMap must
	 * already be allocated.
	 */
	private void loadMap(String recordName) {
		try {
			if (this.hasRecord(recordName)) {
				byte[] buffer = this.readRecord(recordName, 1);

				ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
				DataInputStream dataIn = new DataInputStream(byteIn);

				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 875; j++) {
						this.pixelMap[i][j] = dataIn.readInt();
					}
				}
				dataIn.close();
			} else {
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 875; j++) {
						this.pixelMap[i][j] = 0;
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Three bytes: the music flag, the volume and the vibrate flag.
	 */
	private void saveSettings(String recordName) {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);

			dataOut.writeByte(this.soundPlayer.isMusicEnabled() ? 1 : 0);
			dataOut.writeByte(this.volume);
			dataOut.writeByte(this.vibrate ? 1 : 0);

			byte[] buffer = byteOut.toByteArray();
			dataOut.close();

			this.writeRecord(recordName, buffer, 1);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Without a record, music is on, volume is 5 and vibrate is on.
	 */
	private void loadSettings(String recordName) {
		try {
			if (this.hasRecord(recordName)) {
				byte[] buffer = this.readRecord(recordName, 1);

				ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
				DataInputStream dataIn = new DataInputStream(byteIn);

				this.soundPlayer.setMusicEnabled(dataIn.readByte() == 1);

				this.volume = dataIn.readByte();

				this.vibrate = dataIn.readByte() == 1;
				dataIn.close();
			} else {
				this.soundPlayer.setMusicEnabled(true);
				this.volume = 5;
				this.vibrate = true;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Inserts score at the first row it strictly beats, shifts the lower rows down and drops the
	 * eighth. A tie ranks below the existing entry. Example: with 900, 500 and 400 on top, 600
	 * takes row 1 and 500 moves to row 2. Then the whole table is written, with five name bytes, a
	 * score int and a stage byte per row, 80 bytes in all.
	 */
	private void saveScores(String recordName) {
		for (int i = 0; i < 8; i++) {
			if (this.score > this.highScores[i]) {
				for (int j = 7; j > i; j--) {
					for (int k = 0; k < 5; k++) {
						this.nameTable[j][k] = this.nameTable[j - 1][k];
					}
					this.highScores[j] = this.highScores[j - 1];
					this.highScoreStages[j] = this.highScoreStages[j - 1];
				}
				this.highScores[i] = this.score;
				this.highScoreStages[i] = this.stageIndex;
				for (int k = 0; k < 5; k++) {
					this.nameTable[i][k] = (byte) this.nameChars[k];
				}
				break;
			}
		}

		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);

			for (int n = 0; n < 8; n++) {
				for (int m = 0; m < 5; m++) {
					dataOut.writeByte(this.nameTable[n][m]);
				}
				dataOut.writeInt(this.highScores[n]);
				dataOut.writeByte(this.highScoreStages[n]);
			}
			byte[] buffer = byteOut.toByteArray();
			dataOut.close();

			this.writeRecord(recordName, buffer, 1);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Without a record every row is blank: names -1, score 0 and stage -1.
	 */
	private void loadScores(String recordName) {
		try {
			if (this.hasRecord(recordName)) {
				byte[] buffer = this.readRecord(recordName, 1);

				if (buffer != null) {
					ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
					DataInputStream dataIn = new DataInputStream(byteIn);

					for (int i = 0; i < 8; i++) {
						for (int j = 0; j < 5; j++) {
							this.nameTable[i][j] = dataIn.readByte();
						}
						this.highScores[i] = dataIn.readInt();
						this.highScoreStages[i] = dataIn.readByte();
					}
					dataIn.close();
				}
			} else {
				for (int i = 0; i < 8; i++) {
					for (int j = 0; j < 5; j++) {
						this.nameTable[i][j] = -1;
					}
					this.highScores[i] = 0;
					this.highScoreStages[i] = -1;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Writes data as record number index of the named store, creating the store if needed. With
	 * fewer records than index it adds one, relying on RMS numbering the first record 1; otherwise
	 * it overwrites. Errors are printed and the store is closed.
	 */
	protected void writeRecord(String name, byte[] data, int index) {
		try {
			this.recordStore = RecordStore.openRecordStore(name, true);
			if (this.recordStore.getNumRecords() < index) {
				this.recordStore.addRecord(data, 0, data.length);
			} else {
				this.recordStore.setRecord(index, data, 0, data.length);
			}
			this.recordStore.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
			try {
				this.recordStore.closeRecordStore();
			} catch (Exception closeException) {
			}
		}
	}

	/**
	 * Returns the record, or null when the store has fewer records than index or any error occurs.
	 */
	protected byte[] readRecord(String name, int index) {
		byte[] data = null;
		try {
			this.recordStore = RecordStore.openRecordStore(name, true);
			if (this.recordStore.getNumRecords() >= index) {
				data = this.recordStore.getRecord(index);
			}
			this.recordStore.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return data;
	}

	/**
	 * True when the named store holds any record. Opening with the create flag set means this
	 * check also creates an empty store.
	 */
	protected boolean hasRecord(String name) {
		boolean result = false;
		try {
			this.recordStore = RecordStore.openRecordStore(name, true);
			if (this.recordStore.getNumRecords() > 0) {
				result = true;
			}
			this.recordStore.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	/**
	 * repaint followed by serviceRepaints makes paint run before this returns, so the loader's
	 * progress bar appears between steps.
	 */
	private void flushScreen() {
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * An interrupted sleep simply ends early.
	 */
	private void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception exception) {
		}
	}

	/**
	 * Returns null when the image cannot be created; the error is printed.
	 */
	private Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	/**
	 * Draws five copies shifted one pixel (up-left, left, right, up and down) in the outline
	 * colour, then the text itself on top.
	 */
	private void drawOutlinedText(Graphics graphics, String text, int x, int y,
			int outlineColor, int fontColor) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y - 1, 0);
		graphics.drawString(text, x - 1, y, 0);
		graphics.drawString(text, x + 1, y, 0);
		graphics.drawString(text, x, y - 1, 0);
		graphics.drawString(text, x, y + 1, 0);
		graphics.setColor(fontColor);
		graphics.drawString(text, x, y, 0);
	}

	/**
	 * Shows a width by height slice of an image, starting at (imgX, imgY), at (x, y) by clipping
	 * and shifting the whole image. The clip is then reset to the logical screen, not to the
	 * canvas.
	 */
	private void drawImageRegion(Graphics graphics, Image image, int imgX, int imgY,
			int width, int height, int x, int y) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - imgX, y - imgY, 0);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Draws only the corner brackets: two strokes of len pixels at each corner of the box.
	 */
	private void drawRectFrame(Graphics graphics, int x, int y, int width,
			int height, int len, int color) {
		graphics.setColor(color);
		graphics.drawLine(x, y, x + len, y);
		graphics.drawLine(x, y, x, y + len);

		graphics.drawLine(x + width - 1 - len, y, x + width - 1, y);
		graphics.drawLine(x + width - 1, y, x + width - 1, y + len);

		graphics.drawLine(x, y + height - 1, x + len, y + height - 1);
		graphics.drawLine(x, y + height - 1 - len, x, y + height - 1);

		graphics.drawLine(x + width - 1 - len, y + height - 1, x + width - 1,
				y + height - 1);
		graphics.drawLine(x + width - 1, y + height - 1 - len, x + width - 1,
				y + height - 1);
	}

	/**
	 * Advances the shared counter and returns 0 to limit - 1. Callers draw when the result is
	 * above 1, which with limit 4 means two calls in every four.
	 */
	private byte tickBlink(byte limit) {
		this.blinkCounter = (byte) (this.blinkCounter + 1);
		if (this.blinkCounter >= limit) {
			this.blinkCounter = 0;
		}
		return this.blinkCounter;
	}

	/**
	 * Chooses the track: 5 for the intro and for both kinds of story, the stage number in play.
	 * Any other screen stops the music. showNotify also calls this with the current state to
	 * resume.
	 */
	private void playMusic(byte screen) {
		switch (screen) {
		case STATE_INTRO:
			this.musicId = 5;
			break;
		case STATE_PLAY:
			this.musicId = this.stageIndex;
			break;
		case STATE_STORY:
			switch (this.prevState) {
			case STATE_NAME_ENTRY:
				this.musicId = 5;
				this.soundPlayer.playStage(this.musicId);
				return;
			case STATE_PLAY:
				this.musicId = 5;
				this.soundPlayer.playStage(this.musicId);
				return;
			}
			this.soundPlayer.playStage(this.musicId);
			return;
		default:
			this.soundPlayer.stopMusic();
			return;
		}
		this.soundPlayer.playStage(this.musicId);
	}

	/**
	 * Logical area per screen. Even stages are 176 by 320 and odd stages are full width by 208;
	 * menus are 176 by 208.
	 */
	private void setScreenSize(byte screen) {
		switch (screen) {
		case STATE_INTRO:
		case STATE_STORY:
			this.screenWidth = (short) this.getWidth();
			this.screenHeight = 320;
			break;
		case STATE_MENU:
		case STATE_HELP:
		case STATE_OPTIONS:
		case STATE_HIGH_SCORES:
		case STATE_CRAFT_SELECT:
		case STATE_EDITOR:
		case STATE_NAME_ENTRY:
			this.screenWidth = 176;
			this.screenHeight = 208;
			break;
		case STATE_PAUSE_MENU:
		case STATE_STAGE_INTRO:
		case STATE_PLAY:
		case STATE_CONTINUE:
			if (this.stageIndex % 2 == 0) {
				this.screenWidth = 176;
				this.screenHeight = 320;
			} else {
				this.screenWidth = (short) this.getWidth();
				this.screenHeight = 208;
			}
			break;
		}
	}

	/**
	 * Restarts the six-frame icon slide drawn during play.
	 */
	public static void resetPulse() {
		pulseCounter = 0;
	}

	/**
	 * Slides statusImages[11] through a 16-pixel window in 5-pixel steps, from 10 above the window
	 * top to 15 below it, over six frames.
	 */
	private void drawPulseIcon(Graphics graphics) {
		if (pulseCounter < 6) {
			graphics.setClip(this.screenWidth - 18, this.screenHeight - 18, 16, 16);
			graphics.drawImage(this.statusImages[11], this.screenWidth - 18,
					this.screenHeight - 18 + (-10) + pulseCounter * 5, 0);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			pulseCounter++;
		}
	}

	/**
	 * Stopping the music together with the loop keeps both silent while the canvas is hidden.
	 */
	protected void hideNotify() {
		this.running = false;
		this.soundPlayer.stopMusic();
	}

	protected void showNotify() {
		this.running = true;
		this.playMusic(this.state);
	}

	/**
	 * Input for the dialog pages; keys not listed for a page are ignored. Paying calls
	 * SmsSender.sendMessage, and on success it closes the dialog and saves the purchase flags at
	 * once. On failure most pages go back to the page that led to them.
	 */
	private void handleDialogKey(int i) {
		switch (this.dialogState) {
		case 1:
			switch (i) {
			case KEY_SOFT_RIGHT:
				this.dialogState = 4;
				break;
			case KEY_SOFT_LEFT:
				if (SmsSender.sendMessage("01", "33")) {
					this.inDialog = false;
					this.seenTutorial[this.stageIndex] = true;
					this.saveUnlocks("sms");
				} else {
					this.dialogState = 4;
				}
				break;
			}
			break;
		case 4:
			switch (i) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				switch (this.dialogCursor) {
				// Restart sets stageIndex to 0 and closes the dialog, so the stage-intro request
				// made before the dialog opened now loads stage 0. The other row requests the menu
				// instead.
				case 0:
					this.stageIndex = 0;
					this.inDialog = false;
					break;
				case 1:
					this.pendingState = STATE_MENU;
					this.inDialog = false;
					break;
				}
				break;
			case KEY_NUM2:
			case KEY_NUM8:
			case KEY_UP:
			case KEY_DOWN:
			case KEY_NUM4:
			case KEY_NUM6:
			case KEY_LEFT:
			case KEY_RIGHT:
				this.dialogCursor ^= 1;
				break;
			}
			break;
		case 5:
			switch (i) {
			case KEY_SOFT_RIGHT:
				this.inDialog = false;
				break;

			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				this.chosenItem = this.nthLockedItem(this.dialogCursor);
				this.dialogState = 6;
				break;

			case KEY_RIGHT:
			case KEY_DOWN:
			case KEY_NUM6:
			case KEY_NUM8:
				// Both list pages wrap their cursor within the count taken when the list opened.
				this.dialogCursor = (this.dialogCursor + 1);
				if (this.dialogCursor > (this.itemCount - 1)) {
					this.dialogCursor = 0;
				}
				break;
			case KEY_LEFT:
			case KEY_UP:
			case KEY_NUM4:
			case KEY_NUM2:
				this.dialogCursor = (this.dialogCursor - 1);
				if (this.dialogCursor < 0) {
					this.dialogCursor = (this.itemCount - 1);
				}
				break;
			}
			break;
		case 6:
			switch (i) {
			case KEY_FIRE:
			case KEY_SOFT_LEFT:
			case KEY_NUM5:
				if (SmsSender.sendMessage("01", "33")) {
					this.inDialog = false;
					this.unlocked[this.chosenItem] = true;
					this.saveUnlocks("sms");
				} else {
					this.dialogState = 5;
				}
				break;

			case KEY_SOFT_RIGHT:
				this.dialogState = 5;
				break;
			}
			break;
		case 7:
			switch (i) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				this.dialogState = 8;
				break;

			case KEY_SOFT_RIGHT:
				// Cancel withdraws the editor request by setting pendingState back to the current
				// screen.
				this.pendingState = this.state;
				this.inDialog = false;
				break;
			}
			break;
		case 8:
			switch (i) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				if (SmsSender.sendMessage("01", "33")) {
					this.inDialog = false;
					this.unlocked[4] = true;
					this.saveUnlocks("sms");
				} else {
					this.dialogState = 7;
				}
				break;

			case KEY_SOFT_RIGHT:
				this.dialogState = 7;
				break;
			}
			break;
		case 9:
			switch (i) {
			case KEY_SOFT_RIGHT:
				this.inDialog = false;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				this.chosenModule = this.nthLockedModule(this.dialogCursor);
				switch (this.chosenModule) {
				case 0:
					this.dialogState = 10;
					break;
				case 1:
					this.dialogState = 11;
					break;
				case 2:
					this.dialogState = 12;
					break;
				}
				break;

			case KEY_DOWN:
			case KEY_NUM8:
			case KEY_RIGHT:
			case KEY_NUM6:
				this.dialogCursor = (this.dialogCursor + 1);
				if (this.dialogCursor > (this.moduleCount - 1)) {
					this.dialogCursor = 0;
				}
				break;

			case KEY_UP:
			case KEY_LEFT:
			case KEY_NUM4:
			case KEY_NUM2:
				this.dialogCursor = (this.dialogCursor - 1);
				if (this.dialogCursor < 0) {

					this.dialogCursor = (this.moduleCount - 1);
				}
				break;
			}
			break;
		case 10:
			switch (i) {
			case KEY_SOFT_RIGHT:
				this.dialogState = 9;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				if (SmsSender.sendMessage("01", "33")) {
					this.inDialog = false;
					// A bought life also raises each entry of GameConfig.animationFrames row 0 by
					// one. The third purchase marks feature 0 as fully bought, which removes it
					// from page 9.
					this.game.player.addLife();
					for (int m = 0; m < 5; m++) {
						GameConfig.animationFrames[0][m]++;
					}
					if (GameConfig.animationFrames[0][0] >= 3) {
						this.moduleBought[0] = true;
					}
					this.saveUnlocks("sms");
				} else {
					this.dialogState = 9;
				}

				break;
			}
			break;
		case 11:
			switch (i) {
			case KEY_SOFT_RIGHT:
				this.dialogState = 9;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				if (SmsSender.sendMessage("01", "33")) {
					this.inDialog = false;
					// The same counting as for lives, using row 9 and addCharge, for feature 1.
					this.game.player.addCharge();
					for (int m = 0; m < 5; m++) {
						GameConfig.animationFrames[9][m]++;
					}
					if (GameConfig.animationFrames[9][0] >= 3) {
						this.moduleBought[1] = true;
					}
					this.saveUnlocks("sms");
				} else {
					this.dialogState = 9;
				}

				break;
			}
			break;
		case 12:
			switch (i) {
			case KEY_SOFT_RIGHT:
				this.dialogState = 9;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				if (SmsSender.sendMessage("01", "33")) {
					this.inDialog = false;
					this.moduleBought[2] = true;
					this.saveUnlocks("sms");
				} else {
					this.dialogState = 9;
				}

				break;
			}
			break;
		case 13:
			switch (i) {
			case KEY_SOFT_RIGHT:
				this.inDialog = false;
				break;

			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				this.dialogCursor = 0;
				this.dialogState = 5;
				break;
			}
			break;
		case 14:
			switch (i) {
			case KEY_SOFT_RIGHT:
				this.inDialog = false;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				this.dialogCursor = 0;
				this.dialogState = 9;
				break;
			}
			break;
		case 15:
			switch (i) {
			case KEY_SOFT_RIGHT:
				this.inDialog = false;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				if (SmsSender.sendMessage("01", "33")) {
					// A paid revive sets the phase to game.lostPhase, adds one life more than the
					// number of lives bought, re-centres the player and asks for play again.
					// Because play equals the current screen, this cancels the continue request.
					// Example: with two lives bought, three are added.
					this.game.phase = this.game.lostPhase;
					for (int m = 0; m < GameConfig.animationFrames[0][0] + 1; m++) {
						this.game.player.addLife();
					}

					this.game.resetPlayerPosition();
					this.pendingState = STATE_PLAY;
					this.inDialog = false;
				} else {
					// A failed send closes the dialog, so the pending continue screen follows.
					this.inDialog = false;
				}
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The same side-strip drawing as in paint, for dialog pages shown over a play screen; on any
	 * other screen it draws nothing.
	 */
	private void drawBackdrop(Graphics graphics) {
		if ((this.state != STATE_STAGE_INTRO) && (this.state != STATE_PLAY)
				&& (this.state != STATE_CONTINUE)
				&& (this.state != STATE_PAUSE_MENU)) {
			return;
		}
		if (this.heroIndex < 4) {
			graphics.drawImage(this.heroFaceImage, 0, 0, 0);
		} else if (this.stageIndex % 2 == 0) {
			graphics.setClip(0, 0, 64, 320);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 64, 320);
			graphics.drawImage(this.bgImage, -71, 0, 0);
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		} else {
			graphics.setClip(0, 0, 240, 112);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 240, 112);
			graphics.drawImage(this.bgImage, 0, -55, 0);
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		}
	}

	/**
	 * Draws each page over the screen it belongs to. Play-related pages go over the backdrop and
	 * the stage, translated to the lower right like paint's play pass. The craft shop goes over
	 * the selector and the editor offer over the main menu, translated to the centre. Each branch
	 * undoes its own translate.
	 */
	private void drawDialog(Graphics graphics) {
		switch (this.dialogState) {
		case 1:
			this.drawBackdrop(graphics);

			graphics.translate(this.getWidth() - this.screenWidth,
					320 - this.screenHeight);
			this.background.drawWrapped(graphics);
			this.drawPrompt(graphics, this.dialogTexts[0], "付费", "取消",
					0);
			graphics.translate(-(this.getWidth() - this.screenWidth),
					-(320 - this.screenHeight));
			break;
		case 3:
			this.drawBackdrop(graphics);

			graphics.translate(this.getWidth() - this.screenWidth,
					320 - this.screenHeight);
			this.background.drawWrapped(graphics);
			this.drawPrompt(graphics, this.dialogTexts[1], "付费", "取消",
					0);
			graphics.translate(-(this.getWidth() - this.screenWidth),
					-(320 - this.screenHeight));
			break;
		case 4:
			this.drawBackdrop(graphics);

			graphics.translate(this.getWidth() - this.screenWidth,
					320 - this.screenHeight);
			this.background.drawWrapped(graphics);
			this.textWidth = (short) this.font.stringWidth("返回主菜单");

			this.drawWidth = (this.font.stringWidth("一二三四五六七八") + 10);
			this.drawX = (this.screenWidth - this.drawWidth) / 2;
			this.drawHeight = (this.fontHeight + 5) * 3;
			this.drawY = (this.screenHeight - this.drawHeight) / 2;

			graphics.setColor(0, 0, 0);
			graphics.fillRoundRect(this.drawX, this.drawY, this.drawWidth,
					this.drawHeight, 10, 10);
			graphics.setColor(255, 255, 255);
			graphics.drawRoundRect(this.drawX, this.drawY, this.drawWidth,
					this.drawHeight, 10, 10);
			// Two rows, restart and menu, with the arrow beside the row chosen by dialogCursor.
			graphics.drawString("重新游戏", (this.screenWidth - this.textWidth) / 2,
					this.drawY + 5, 0);
			graphics.drawString("返回主菜单", (this.screenWidth - this.textWidth) / 2,
					this.drawY + 5 + (this.fontHeight + 5), 0);
			graphics.drawImage(this.arrowImages[0], (this.screenWidth - this.textWidth)
					/ 2 - 15, this.drawY + 5 + (this.fontHeight + 5)
					* this.dialogCursor + this.fontHeight / 2, 3);

			graphics.drawString("选择", this.drawX + 2, this.drawY
					+ this.drawHeight - this.fontHeight - 2, 0);
			graphics.translate(-(this.getWidth() - this.screenWidth),
					-(320 - this.screenHeight));
			break;
		case 5:
			graphics.drawImage(this.bgImage, 0, 0, 0);
			graphics.translate((this.getWidth() - this.screenWidth) / 2,
					(320 - this.screenHeight) / 2);
			this.drawBattleView(graphics);

			this.textWidth = (short) this.font.stringWidth("是");

			this.drawWidth = (this.font.stringWidth("一二三四五六七八") + 10);
			this.drawX = (this.screenWidth - this.drawWidth) / 2;
			// The height is two text lines plus 10 pixels for each item and for each gap. With two
			// items and a 12-pixel font that is 24 + 20 + 30 = 74.
			this.drawHeight = this.fontHeight * 2 + 10 * this.itemCount + 10
					* (this.itemCount + 1);
			this.drawY = (this.screenHeight - this.drawHeight) / 2;

			graphics.setColor(0, 0, 0);
			graphics.fillRoundRect(this.drawX, this.drawY, this.drawWidth,
					this.drawHeight, 10, 10);
			graphics.setColor(255, 255, 255);
			graphics.drawRoundRect(this.drawX, this.drawY, this.drawWidth,
					this.drawHeight, 10, 10);
			graphics.drawString("购买机体", this.screenWidth / 2, this.drawY + 10, 17);

			for (int i = 0; i < this.itemCount; i++) {
				switch (this.nthLockedItem(i)) {
				case 1:
					this.drawImageRegion(graphics, this.wordImages[3], 4, 11,
							26, 10, this.drawX + (this.drawWidth - 26) / 2,
							this.drawY + (10 + this.fontHeight + 10) + i * 20);
					break;
				case 2:
					this.drawImageRegion(graphics, this.wordImages[3], 5, 21,
							25, 11, this.drawX + (this.drawWidth - 25) / 2,
							this.drawY + (10 + this.fontHeight + 10) + i * 20);
					break;
				case 3:
					this.drawImageRegion(graphics, this.wordImages[3], 4, 33,
							26, 10, this.drawX + (this.drawWidth - 26) / 2,
							this.drawY + (10 + this.fontHeight + 10) + i * 20);
					break;
				}
			}

			graphics.drawImage(this.arrowImages[0], this.drawX
					+ (this.drawWidth - 26) / 2 - 15, this.drawY
					+ (10 + this.fontHeight + 10) + this.dialogCursor * 20 + 5,
					3);

			graphics.drawString("是", this.drawX + 2, this.drawY + this.drawHeight
					- this.fontHeight - 2, 0);
			graphics.drawString("否", this.drawX + this.drawWidth - this.textWidth
					- 2, this.drawY + this.drawHeight - this.fontHeight - 2, 0);
			graphics.translate(-(this.getWidth() - this.screenWidth) / 2,
					-(320 - this.screenHeight) / 2);
			break;
		case 6:
			graphics.drawImage(this.bgImage, 0, 0, 0);
			graphics.translate((this.getWidth() - this.screenWidth) / 2,
					(320 - this.screenHeight) / 2);
			this.drawBattleView(graphics);

			this.drawPrompt(graphics, new String[] {
					"需支付信息费2元", "/次，确认购买？" }, "是", "否", 0);
			graphics.translate(-(this.getWidth() - this.screenWidth) / 2,
					-(320 - this.screenHeight) / 2);
			break;
		case 7:
			graphics.drawImage(this.bgImage, 0, 0, 0);
			graphics.translate((this.getWidth() - this.screenWidth) / 2,
					(320 - this.screenHeight) / 2);
			this.drawMainMenu(graphics);

			this.drawPrompt(graphics, this.dialogTexts[2], "付费", "取消",
					0);
			graphics.translate(-(this.getWidth() - this.screenWidth) / 2,
					-(320 - this.screenHeight) / 2);
			break;
		case 8:
			graphics.drawImage(this.bgImage, 0, 0, 0);
			graphics.translate((this.getWidth() - this.screenWidth) / 2,
					(320 - this.screenHeight) / 2);
			this.drawMainMenu(graphics);

			this.drawPrompt(graphics, new String[] { "确认激活此功能？" }, "是",
					"否", 17);
			graphics.translate(-(this.getWidth() - this.screenWidth) / 2,
					-(320 - this.screenHeight) / 2);
			break;
		case 9:
			this.drawBackdrop(graphics);

			graphics.translate(this.getWidth() - this.screenWidth,
					320 - this.screenHeight);
			this.background.drawWrapped(graphics);
			this.textWidth = (short) this.font.stringWidth("是");

			this.drawWidth = (this.font.stringWidth("一二三四五六七八") + 10);
			this.drawX = (this.screenWidth - this.drawWidth) / 2;
			// One line for the title, one per feature and one for the button labels. Three
			// features with a 12-pixel font give 17 * 5 = 85.
			this.drawHeight = (this.fontHeight + 5) * (this.moduleCount + 2);
			this.drawY = (this.screenHeight - this.drawHeight) / 2;

			graphics.setColor(0, 0, 0);
			graphics.fillRoundRect(this.drawX, this.drawY, this.drawWidth,
					this.drawHeight, 10, 10);
			graphics.setColor(255, 255, 255);
			graphics.drawRoundRect(this.drawX, this.drawY, this.drawWidth,
					this.drawHeight, 10, 10);
			graphics.drawString("购买功能", this.screenWidth / 2, this.drawY + 5, 17);
			for (int i = 0; i < this.moduleCount; i++) {
				switch (this.nthLockedModule(i)) {
				case 0:

					graphics.drawString("获得游戏机会", this.drawX + 5 + 15, this.drawY
							+ 5 + (i + 1) * (this.fontHeight + 5), 0);
					break;
				case 1:
					graphics.drawString("获得更多炸弹", this.drawX + 5 + 15, this.drawY
							+ 5 + (i + 1) * (this.fontHeight + 5), 0);
					break;
				case 2:
					graphics.drawString("开启蓄力攻击", this.drawX + 5 + 15, this.drawY
							+ 5 + (i + 1) * (this.fontHeight + 5), 0);
					break;
				}

			}

			graphics.drawImage(this.arrowImages[0], this.drawX + 10, this.drawY + 5
					+ (this.dialogCursor + 1) * (this.fontHeight + 5)
					+ this.fontHeight / 2, 3);

			graphics.drawString("是", this.drawX + 2, this.drawY + this.drawHeight
					- this.fontHeight - 2, 0);
			graphics.drawString("否", this.drawX + this.drawWidth - this.textWidth
					- 2, this.drawY + this.drawHeight - this.fontHeight - 2, 0);
			graphics.translate(-(this.getWidth() - this.screenWidth),
					-(320 - this.screenHeight));
			break;
		case 10:
			this.drawBackdrop(graphics);

			graphics.translate(this.getWidth() - this.screenWidth,
					320 - this.screenHeight);
			this.background.drawWrapped(graphics);
			this.drawPrompt(graphics, this.dialogTexts[5], "付费", "取消",
					0);
			graphics.translate(-(this.getWidth() - this.screenWidth),
					-(320 - this.screenHeight));
			break;
		case 11:
			this.drawBackdrop(graphics);
			graphics.translate(this.getWidth() - this.screenWidth,
					320 - this.screenHeight);
			this.background.drawWrapped(graphics);
			this.drawPrompt(graphics, this.dialogTexts[6], "付费", "取消",
					0);
			graphics.translate(-(this.getWidth() - this.screenWidth),
					-(320 - this.screenHeight));
			break;
		case 12:
			this.drawBackdrop(graphics);

			graphics.translate(this.getWidth() - this.screenWidth,
					320 - this.screenHeight);
			this.background.drawWrapped(graphics);
			this.drawPrompt(graphics, this.dialogTexts[7], "付费", "取消",
					0);
			graphics.translate(-(this.getWidth() - this.screenWidth),
					-(320 - this.screenHeight));
			break;
		case 13:
			graphics.drawImage(this.bgImage, 0, 0, 0);
			graphics.translate((this.getWidth() - this.screenWidth) / 2,
					(320 - this.screenHeight) / 2);
			this.drawBattleView(graphics);
			this.drawPrompt(graphics, this.dialogTexts[3], "进入", "取消",
					0);
			graphics.translate(-(this.getWidth() - this.screenWidth) / 2,
					-(320 - this.screenHeight) / 2);
			break;
		case 14:
			this.drawBackdrop(graphics);
			graphics.translate(this.getWidth() - this.screenWidth,
					320 - this.screenHeight);
			this.background.drawWrapped(graphics);
			this.drawPrompt(graphics, this.dialogTexts[4], "进入", "取消",
					0);
			graphics.translate(-(this.getWidth() - this.screenWidth),
					-(320 - this.screenHeight));
			break;
		case 15:
			this.drawBackdrop(graphics);

			graphics.translate(this.getWidth() - this.screenWidth,
					320 - this.screenHeight);
			this.background.drawWrapped(graphics);

			this.drawPrompt(graphics, this.dialogTexts[8], "复活", "取消",
					0);
			graphics.translate(-(this.getWidth() - this.screenWidth),
					-(320 - this.screenHeight));
			break;
		}
	}

	/**
	 * Cuts any popup short so it does not reappear after the dialog, then shows the page.
	 */
	private void openDialog(int type) {
		this.finishPopup();
		this.inDialog = true;
		this.dialogState = type;
	}

	/**
	 * The box is as wide as eight wide characters plus 10, with one row per text line and one for
	 * the buttons, centred in the logical screen. align 0 left-aligns the lines and 17 (HCENTER |
	 * TOP) centres them. The confirm label goes bottom-left and the cancel label bottom-right.
	 */
	private void drawPrompt(Graphics graphics, String[] lines, String confirmText,
			String cancelText, int align) {
		this.textWidth = (short) this.font.stringWidth(confirmText);
		int lineCount = lines.length;

		this.drawWidth = (this.font.stringWidth("一二三四五六七八") + 10);
		this.drawX = (this.screenWidth - this.drawWidth) / 2;
		this.drawHeight = (this.fontHeight + 5) * (lineCount + 1);
		this.drawY = (this.screenHeight - this.drawHeight) / 2;

		graphics.setColor(0, 0, 0);
		graphics.fillRoundRect(this.drawX, this.drawY, this.drawWidth,
				this.drawHeight, 10, 10);
		graphics.setColor(255, 255, 255);
		graphics.drawRoundRect(this.drawX, this.drawY, this.drawWidth,
				this.drawHeight, 10, 10);

		for (int i = 0; i < lineCount; i++) {
			if (align == 0) {
				graphics.drawString(lines[i], this.drawX + 5, this.drawY + 5 + i
						* (this.fontHeight + 5), 0);
			} else if (align == (17)) {
				graphics.drawString(lines[i], this.screenWidth / 2, this.drawY
						+ 5 + i * (this.fontHeight + 5), 17);
			}
		}

		graphics.drawString(confirmText, this.drawX + 2, this.drawY
				+ this.drawHeight - this.fontHeight - 2, 0);
		graphics.drawString(cancelText, this.drawX + this.drawWidth
				- this.textWidth - 2, this.drawY + this.drawHeight
				- this.fontHeight - 2, 0);
	}

	/**
	 * duration is the number of frames to show the popup.
	 */
	public void showPopup(String[] messages, int duration) {
		this.popupLines = messages;
		this.popupElapsed = 0;
		this.popupDuration = duration;
	}

	/**
	 * Draws only while frames remain and counts one frame per call. It is called once per paint,
	 * so duration counts frames drawn.
	 */
	public void drawPopup(Graphics graphics) {
		if (this.popupElapsed < this.popupDuration) {
			int lineCount = this.popupLines.length;
			this.drawWidth = (this.font.stringWidth("一二三四五六七八") + 10);
			this.drawX = (this.screenWidth - this.drawWidth) / 2;
			this.drawHeight = (this.fontHeight + 5) * lineCount;
			this.drawY = (this.screenHeight - this.drawHeight) / 2;

			graphics.setColor(0, 0, 0);
			graphics.fillRoundRect(this.drawX, this.drawY, this.drawWidth,
					this.drawHeight, 10, 10);
			graphics.setColor(255, 255, 255);
			graphics.drawRoundRect(this.drawX, this.drawY, this.drawWidth,
					this.drawHeight, 10, 10);

			for (int i = 0; i < lineCount; i++) {
				graphics.drawString(this.popupLines[i], this.drawX + 5, this.drawY
						+ 5 + i * (this.fontHeight + 5), 0);
			}
			this.popupElapsed++;
		}
	}

	/**
	 * Ends an active popup at once and leaves an idle one unchanged.
	 */
	public void finishPopup() {
		if (this.popupElapsed < this.popupDuration) {
			this.popupElapsed = this.popupDuration;
		}
	}

	/**
	 * Counts only the four stock craft; slot 4 is not sold in this list.
	 */
	private int countLockedItems() {
		int count = 0;
		for (int i = 0; i < 4; i++) {
			if (!this.unlocked[i]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Maps list row n to a craft index. With slots 1 and 3 locked, row 1 gives 3; a row past the
	 * end gives -1.
	 */
	private int nthLockedItem(int n) {
		int seen = 0;
		for (int i = 0; i < 4; i++) {
			if (!this.unlocked[i]) {
				if (seen == n) {
					return i;
				}
				seen++;
			}
		}
		return -1;
	}

	/**
	 * Nearest owned slot below index, or index itself when there is none, so callers can tell a
	 * move from no move.
	 */
	private int prevUnlockedItem(int index) {
		for (int i = index - 1; i >= 0; i--) {
			if (this.unlocked[i]) {
				return i;
			}
		}
		return index;
	}

	/**
	 * Nearest owned slot above index, searching up to 4 when vibrate is set and up to 3 otherwise.
	 * Returns index itself when there is none.
	 */
	private int nextUnlockedItem(int index) {
		for (int i = index + 1; i <= (this.vibrate ? 4 : 3); i++) {
			if (this.unlocked[i]) {
				return i;
			}
		}
		return index;
	}

	private int countLockedModules() {
		int count = 0;
		for (int i = 0; i < 3; i++) {
			if (!this.moduleBought[i]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Maps list row n to a feature index in the same way as nthLockedItem; a row past the end
	 * gives -1.
	 */
	private int nthLockedModule(int n) {
		int seen = 0;
		for (int i = 0; i < 3; i++) {
			if (!this.moduleBought[i]) {
				if (seen == n) {
					return i;
				}
				seen++;
			}
		}
		return -1;
	}

	/**
	 * 13 bytes: five purchase flags, five stage flags, the life and charge purchase counts from
	 * GameConfig.animationFrames rows 0 and 9, and the charge-attack flag. loadUnlocks reads the
	 * same order.
	 */
	private void saveUnlocks(String recordName) {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < 5; i++) {
				dataOut.writeByte(this.unlocked[i] ? 1 : 0);
			}
			for (int i = 0; i < 5; i++) {
				dataOut.writeByte(this.seenTutorial[i] ? 1 : 0);
			}
			dataOut.writeByte(GameConfig.animationFrames[0][0]);
			dataOut.writeByte(GameConfig.animationFrames[9][0]);
			dataOut.writeByte(this.moduleBought[2] ? 1 : 0);
			byte[] buffer = byteOut.toByteArray();
			dataOut.close();

			this.writeRecord(recordName, buffer, 1);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Restores the flags and copies each count into all five entries of its row; a count of three
	 * or more marks that feature as bought. Without a record the field defaults stay, with only
	 * craft 0 owned.
	 */
	private void loadUnlocks(String recordName) {
		try {
			if (this.hasRecord(recordName)) {
				byte[] buffer = this.readRecord(recordName, 1);

				ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
				DataInputStream dataIn = new DataInputStream(byteIn);
				for (int i = 0; i < 5; i++) {
					this.unlocked[i] = (dataIn.readByte() == 1);
				}
				for (int i = 0; i < 5; i++) {
					this.seenTutorial[i] = (dataIn.readByte() == 1);
				}
				byte countA = dataIn.readByte();
				for (int i = 0; i < 5; i++) {
					GameConfig.animationFrames[0][i] = (short) countA;
				}
				if (GameConfig.animationFrames[0][0] >= 3) {
					this.moduleBought[0] = true;
				}

				byte countB = dataIn.readByte();
				for (int i = 0; i < 5; i++) {
					GameConfig.animationFrames[9][i] = (short) countB;
				}
				if (GameConfig.animationFrames[9][0] >= 3) {
					this.moduleBought[1] = true;
				}
				this.moduleBought[2] = dataIn.readByte() == 1;
				dataIn.close();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
