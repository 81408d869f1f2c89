/*
 * Runs the game's worker thread. Each frame it reads the top of GameCanvas's state stack and does
 * one of three things: enters a newly pushed state (loading its images and laying out rectangles
 * behind a loading bar), draws the current state and handles its keys, or advances the loading
 * bar. States share almost everything through the public static fields, so a state's entry code
 * sets rectangles, tables and counters that its draw, motion and input code read on later frames.
 * Most transitions call exitState to release the old state's images and then push the next state
 * with a 4 marker. Sound, unlocked levels, high scores and unlock flags persist as small records
 * through GameAssets.saveRecord and loadRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 主画面逻辑代理类
 */
public final class GameLoop implements Runnable {
	/**
	 * Debug output; stage 22 prints its map transform here on every frame that draws a turned
	 * target.
	 */
	public static PrintStream console = System.out;

	/**
	 * Frame counter for the title blink in state 5, wrapped by drawState using titleBlinkPeriod.
	 */
	public static int titleBlinkFrame = 0;
	public static int titleBlinkPeriod = 3;

	// 标题画面常量定义
	public static int titleX = 0;
	/**
	 * titleX and titleY are the title image's top-left corner, set by layoutTitle to centre it
	 * with a 10 px lift.
	 */
	public static int titleY = 0;
	/**
	 * Four persisted unlock bytes under record "rmsTSPatch". checkUnlockAll sets entries 0 to 2
	 * one by one as each send call succeeds, and sets entry 3 only after the fourth succeeds. The
	 * title screen picks its bottom image and its next state (menu or state 13) from entry 3.
	 */
	public static byte[] unlockFlags = new byte[4];

	/**
	 * Wrapped lines for state 13's message, built on entry and dropped on exit.
	 */
	public static String[] messageLines = null;
	/**
	 * Also the pixel height of the loading image that refreshProgress reveals, because it is used
	 * directly as the clip height; loadTotal is the value at which loading counts as finished.
	 */
	public static int loadProgress = 0;
	public static int loadTotal = 100;
	/**
	 * Per-frame increase of loadProgress after entry, set by computeStep(5) to a fifth of what was
	 * left. Example: progress 10 gives a step of 18.
	 */
	public static int loadStep = 0;
	/**
	 * processState draws the current state only once this is true; until then each frame just
	 * advances the loading bar.
	 */
	public static boolean loadDone = false;
	/**
	 * False while enterState runs, so its refreshProgress calls only draw; set true at the end so
	 * later frames advance the bar and can finish it.
	 */
	public static boolean loadActive = false;

	/**
	 * Length of every rectangle array below. indexX to indexHeight name its four slots, so each
	 * int[slotCount] holds x, y, width and height in that order.
	 */
	public static int slotCount = 4;
	public static int indexX = 0;
	public static int indexY = 1;
	public static int indexWidth = 2;
	public static int indexHeight = 3;
	/**
	 * Position and size of the loading image, centred on screen by layoutLoading.
	 */
	public static int[] loadingRect = new int[slotCount];
	// 主菜单常量定义
	public static String[] menuItems = { "开始游戏", "继续游戏", "选项设定", "排行榜", "帮助说明", "退出游戏" };
	/**
	 * State number run for each menu entry, parallel to menuItems. handleInput maps 1 to the start
	 * box (state 14). It pushes 3 plainly, which ends the run loop, and 21 resumes the paused
	 * stage. Any other value is entered with a 4 marker.
	 */
	public static byte[] menuActions = { 1, 21, 11, 12, 10, 3 };
	/**
	 * Selected menu entry; drawState shows the matching cell of the menutitle strip, and state 14
	 * later reads menuActions at this index.
	 */
	public static int menuSelection = 0;
	/**
	 * Screen rectangle of one menutitle cell, computed on entering state 6.
	 */
	public static int[] menuRect = new int[slotCount];

	// 主游戏画面相关常量
	public static int[] panelRect = new int[slotCount];
	/**
	 * HUD bar at the top of the screen. viewRect is the play area below it, and the distance,
	 * speed and gauge rectangles place the read-outs inside the bar. Stages 1 and 22 each
	 * recompute them on entry.
	 */
	public static int[] topBarRect = new int[slotCount];
	public static int[] viewRect = new int[slotCount];
	public static int[] distanceRect = new int[slotCount];
	public static int[] speedRect = new int[slotCount];
	public static int[] gaugeRect = new int[slotCount];
	/**
	 * Position of the score table image for state 23, centred and two font heights from the top.
	 */
	public static int[] endScoreRect = new int[slotCount];
	/**
	 * Where tutorial prompts and their key animation are drawn, 10 px into the view and centred on
	 * one animation cell.
	 */
	public static int[] tutorialRect = new int[slotCount];
	public static String levelScoreLabel = "本关分数";
	public static String levelLabel = "关卡";
	public static String levelSelectLabel = "关卡选择";
	public static String helpLabel = "帮助说明";
	public static String optionsLabel = "选项设置";
	public static String rankingLabel = "排行榜";
	/**
	 * These widths are measured once when the class initialises, so GameCanvas.smallFont must
	 * already exist by then. The draw code halves them to centre the labels.
	 */
	public static int levelScoreLabelWidth = GameCanvas.smallFont.stringWidth(levelScoreLabel);
	public static int helpLabelWidth = GameCanvas.smallFont.stringWidth(helpLabel);
	public static int optionsLabelWidth = GameCanvas.smallFont.stringWidth(optionsLabel);
	public static int rankingLabelWidth = GameCanvas.smallFont.stringWidth(rankingLabel);
	/**
	 * Unscaled source images for the map and the cell overlay; the tiles are rescaled copies made
	 * from these.
	 */
	public static Image mapImage = null;
	public static Image cellImage = null;
	/**
	 * One slot per mapData row. The motion code keeps the tile for the current row and sets the
	 * slot it leaves to null to keep memory low.
	 */
	public static Image[] mapTiles = null;
	public static Image[] cellTiles = null;
	/**
	 * Scale tables read through getInt(column, row). For maps, column 0 is the distance at which a
	 * row takes over, and columns 2 and 3 are the numerator and denominator of its scale. In the
	 * landing table, column 1 of the last row gives the start distance.
	 */
	public static SetupTable mapData = null;
	public static SetupTable cellData = null;
	/**
	 * Target rectangles in source-map coordinates (columns 0 to 3), with one text per row in
	 * column 4. It is null for levels and landings that have no targets, which findHotspotIndex
	 * reports as -1.
	 */
	public static SetupTable hotspotData = null;
	/**
	 * Current row of mapData. It starts at the last row and only moves down as distanceLeft
	 * shrinks, because findTileIndex searches downward from it.
	 */
	public static int mapTileIndex = 0;
	/**
	 * Next mapData row at which the cell overlay is scaled in; updateMotion decrements it right
	 * after placing the overlay.
	 */
	public static int cellIndex = 0;
	/**
	 * On-screen x, y, width and height of the current map tile. The motion code shifts x and y
	 * each frame, and a scale change recentres the tile.
	 */
	public static int[] mapTileRect = new int[slotCount];
	public static int[] cellRect = new int[slotCount];
	/**
	 * Scale table for word items, with the same column meaning as mapData: column 0 is the
	 * threshold, columns 2 and 3 the ratio.
	 */
	public static SetupTable wordData = null;
	public static Image wordImage = null;
	public static Image[] wordTiles = null;
	public static int[] wordItemRect = new int[slotCount];
	/**
	 * Per-level list of items. Columns 0 and 1 offset the item from the player hitbox, column 4 is
	 * the distance at which it is passed, and column 5 picks the image. Values 27, 28 and 29 are
	 * special items; lower values are letters.
	 */
	public static SetupTable wordListData = null;
	/**
	 * Row of wordData used to scale the current item, or -1 before any item is placed.
	 */
	public static int wordItemIndex = 0;
	/**
	 * Row of wordListData for the item on screen, or -1 before the first one; -1 makes updateItems
	 * call spawnItem.
	 */
	public static int wordListIndex = 0;
	/**
	 * Fill colour behind the map in stages 1 and 22 and behind the result screen.
	 */
	public static int backgroundColor = 0;
	public static int[][] tileHitGrid = new int[10][slotCount];
	/**
	 * Quarter-turn count 0 to 3 for drawing the landing target. Odd values swap the target's width
	 * and height in overlap tests, because the image is turned 90 degrees.
	 */
	public static int mapDirection = 0;
	/**
	 * Zero-based level. Level 2 has no map tiles and ends early, level 5 has only the landing
	 * part, and reaching 8 ends the run.
	 */
	public static int levelIndex = 0;
	/**
	 * Number of levels offered in level select. It is stored under "rmsTSLevel" and capped at 8
	 * when raised in state 23.
	 */
	public static int unlockedLevels = 0;
	/**
	 * Score summed over the run. clearBonus, positionScore and timeScore are the current level's
	 * parts, added in on entering state 8 or at the end of level 2.
	 */
	public static int totalScore = 0;
	public static int clearBonus = 0;
	public static int positionScore = 0;
	public static int timeScore = 0;
	/**
	 * Set when the back key leaves stage 1 or 22 for the menu. savedState is the stage to resume,
	 * which the menu's continue entry pushes without a 4 marker, so nothing is reloaded.
	 */
	public static boolean hasSavedState = false;
	public static byte savedState = 0;
	/**
	 * Stored sound preference. soundOption is the unsaved choice shown in the options screen and
	 * is copied back only on confirm.
	 */
	public static boolean soundEnabled = true;
	public static boolean soundOption = false;
	/**
	 * Tutorial progress. Stage 1 uses 0 to 4 as its step chain, 5 to 8 mark one-time item hints,
	 * and 9 to 12 are the landing steps. Level select sets 0 to 12 so the tutorials are skipped,
	 * and a new game clears all of them.
	 */
	public static boolean[] tutorialFlags = new boolean[20];
	/**
	 * Motion updates run only while this is true. It is cleared while a hint popup waits for a key
	 * and set again when the popup is dismissed.
	 */
	public static boolean gameRunning = false;
	/**
	 * Vertical offset of the landing shadow below the view centre; it shrinks to 10 once the
	 * shadow reaches full size.
	 */
	public static int shadowOffset = 40;
	/**
	 * Opening animation of stage 1. introTimer grows by 10 each frame, and the intro ends once it
	 * passes 100.
	 */
	public static boolean introPlaying = false;
	public static int introTimer = 0;
	/**
	 * The speed read-out is scrollSpeed plus extraSpeed, and each moving frame removes a tenth of
	 * that sum from distanceLeft. Example: 55 and 20 remove 7.
	 */
	public static int scrollSpeed = 0;
	public static int distanceLeft = 0;
	/**
	 * facing is a rotation 0 to 7 stepped by the left and right keys. moveStep 0 to 5 picks the
	 * hero frame and the motion mode in updateMotion.
	 */
	public static int facing = 0;
	public static int extraSpeed = 0;
	public static int moveStep = 0;
	/**
	 * Sizes of the two hero frame sets: stage 1 uses 40 px frames counted by heroFrameCount, and
	 * the landing uses 48 px frames counted by landingHeroFrameCount.
	 */
	public static int heroFrameCount = 10;
	public static int landingHeroFrameCount = 4;
	public static Image[] heroFrontFrames = null;
	public static Image[] heroBackFrames = null;
	/**
	 * 8x8 box at the centre of the view that stands for the player in every overlap test.
	 */
	public static int[] playerHitbox = new int[slotCount];
	public static int heroFrameSize = 40;
	public static int landingHeroSize = 48;
	/**
	 * Outcome selector. Stage 1 sets it to the hotspot under the player when the landing opens, or
	 * to -2 when the window is missed. The landing treats 0 as the hotspot target and other values
	 * as two alternative targets, and the result and score screens branch on it.
	 */
	public static int stageType = 0;
	/**
	 * Hotspot row found at touchdown; rows 0, 1 and later score 200, 100 and 50 in state 8.
	 */
	public static int pickedIndex = 0;
	/**
	 * Frames spent on the ground; the landing is judged once this count reaches 3.
	 */
	public static int touchdownFrames = 0;
	/**
	 * True on frames where key 2 is held in the landing, which raises extraSpeed and picks pose 0.
	 */
	public static boolean accelerating = false;
	/**
	 * When true, the landing motion adds a second facing-based shift of up to 2 px.
	 */
	public static boolean reverseMove = false;
	/**
	 * Random drift direction 0 to 7, chosen when a stage loads. The HUD gauge draws it with
	 * drawShape, and the landing moves the map by it each frame.
	 */
	public static int moveDirection = 0;
	public static int animTick = 0;
	/**
	 * Decremented once per landing frame while positive.
	 */
	public static int cooldown = 0;
	public static int[] arrowRect = new int[slotCount];
	public static String[] helpLines = null;
	/**
	 * Marks that the current item's pass has been resolved, so its collision and effect are
	 * applied once per item.
	 */
	public static boolean itemTriggered = false;
	/**
	 * Set on entering stage 1 and cleared when a letter item is passed without being collected. If
	 * it is still set in state 8, timeScore is raised by half.
	 */
	public static boolean scoreBoost = false;
	/**
	 * holdTimer and lastKey pace turning in the landing through handleKeyHold; lastKey -1 means no
	 * turn key is held.
	 */
	public static int holdTimer = 0;
	public static int lastKey = -1;
	/**
	 * Item effect on the hero: 1 comes from item 28 for 3000 ms, and 2 from item 29 for 2000 ms.
	 * drawHero animates the effect and counts effectTimer down.
	 */
	public static int effectType = 0;
	public static int effectTimer = 0;
	public static int effectFrame = 0;
	/**
	 * Cursors for level select (row index) and for the start box (0 or 1).
	 */
	public static int levelCursor = 0;
	public static int startCursor = 0;
	public static int[] startBoxRect = new int[slotCount];
	/**
	 * Three source rectangles, each x, y, width, height, inside image 24. Entry 0 is the first row
	 * of the start box. The second row uses entry 1 when any level is unlocked and entry 2
	 * otherwise.
	 */
	public static int[] startMenuRects = { 0, 0, 85, 13, 85, 0, 67, 13, 152, 0, 67, 13 };
	/**
	 * Screen position of the landing direction arrow, set each frame by drawDirectionIndicator.
	 */
	public static int[] indicatorRect = new int[slotCount];
	/**
	 * Row spacing of the level list, an eighth of the help box height.
	 */
	public static int listRowHeight = 0;
	/**
	 * Set when play started from level select, so the score screen returns there instead of
	 * advancing.
	 */
	public static boolean returnToLevelSelect = false;
	/**
	 * Milliseconds the level card has been shown. It stays up until this reaches 2000, which is 20
	 * frames at 100 ms.
	 */
	public static int levelCardTimer = 0;
	/**
	 * How far the map tile travels during the intro, from the right screen edge to its centred
	 * position.
	 */
	public static int introOffset = 0;
	/**
	 * One word per level. Its letters name the /b/ and /r/ letter images and set the length of the
	 * letter row; the entry for level 5 is empty, since that level has only a landing.
	 */
	public static String[] levelWords = { "GOOD", "GREAT", "WONDERFULL", "NICE", "FINE", "", "SORT", "NOTBAD" };
	public static char[] wordLetters;
	/**
	 * Only entry 0 is read: the landing clamps scrollSpeed to it.
	 */
	public static int[] landingMaxSpeeds = { 40, 30, 20 };
	/**
	 * Parallel to wordLetters: which letters are collected, plus the plain and highlighted image
	 * for each.
	 */
	public static boolean[] letterCollected;
	public static Image[] letterImages;
	public static Image[] letterHighlightImages;
	/**
	 * Index of the next letter slot; it advances for every letter item passed, whether collected
	 * or not.
	 */
	public static int letterCount = 0;
	public static int[] letterRowRect = new int[slotCount];
	/**
	 * Picture for the result screen, loaded from a file chosen by the outcome in enterState 8.
	 */
	public static Image panelImage = null;
	/**
	 * Screens with static content draw once and set this; clearing it forces a redraw on the next
	 * frame.
	 */
	public static boolean panelDrawn = false;
	/**
	 * Help paging: current page, lines per page and page count, all set on entering state 10.
	 */
	public static int helpPage = 0;
	public static int helpLinesPerPage = 0;
	public static int helpPageCount = 0;
	public static int[] helpPanelRect = new int[slotCount];
	/**
	 * Size of one digit cell in the number image, set by loadDigitSize.
	 */
	public static int digitWidth = 0;
	public static int digitHeight = 0;
	/**
	 * Screen positions and size of the left and right softkey arrows, set by layoutArrows.
	 */
	public static int arrowLeftX = 0;
	public static int arrowLeftY = 0;
	public static int arrowRightX = 0;
	public static int arrowRightY = 0;
	public static int arrowWidth = 0;
	public static int arrowHeight = 0;
	/**
	 * Grid of the key animation image: animColumns cells across and animFrames rows of frames.
	 */
	public static int animColumns = 5;
	public static int animFrames = 2;
	public static int animFrameIndex = 0;
	/**
	 * Only the width and height slots are used; they hold the size of one animation cell.
	 */
	public static int[] animSize = new int[slotCount];
	/**
	 * Milliseconds added on each moving frame; modes 1 and 5 reset it.
	 */
	public static int moveTimer = 0;
	/**
	 * Target speeds for updateMotion: modes 0, 1, 3 and 5 settle scrollSpeed at entry 0, and modes
	 * 2 and 4 at entry 1.
	 */
	public static int[] maxSpeeds = { 83, 55, 40 };
	/**
	 * Prompts are drawn by index. Entries 0, 8 and 9 are drawn in the big font and the rest in the
	 * small one, which is why their widths are measured that way.
	 */
	public static String[] promptLabels = { "按5键开伞", "危险！迅速逃离！", "持续按键", "持续按键", "俯冲向前", "向后翻转", "向左旋转", "向右旋转", "按５开始", "按5继续", };
	public static int[] promptLabelWidths = new int[promptLabels.length];
	/**
	 * One toggle shared by every blinking prompt. Each blinking draw flips it and draws only when
	 * it turns on, so a single blinking prompt shows on alternate frames.
	 */
	public static boolean blinkOn = false;
	/**
	 * Lines of the current hint popup. popupCentered centres each line, and popupVisible and
	 * highlightVisible show the popup and the pulsing box; while either is shown, handleInput
	 * waits for key 16.
	 */
	public static String[] popupLines = null;
	public static boolean popupVisible = false;
	public static boolean highlightVisible = false;
	public static boolean popupCentered = false;
	/**
	 * highlightRect frames the item a hint refers to; popupRect is where hint and result text
	 * start.
	 */
	public static int[] highlightRect = new int[slotCount];
	public static int[] popupRect = new int[slotCount];
	/**
	 * Extra size of the highlight box, 0 to 5 px, growing by one each frame.
	 */
	public static int highlightPulse = 0;
	/**
	 * Sprite transform values, indexed by a quarter-turn count for drawRegion.
	 */
	public static int[] spriteTransforms = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
	/**
	 * Set by insertHighScore and cleared after the scores are saved on entering the menu.
	 */
	public static boolean newHighScore = false;
	/**
	 * Five scores in descending order with their names; a null name is shown and stored as
	 * defaultPlayerName.
	 */
	public static int[] highScores = new int[5];
	public static String[] highScoreNames = new String[5];
	public static String defaultPlayerName = "player";
	/**
	 * Slot that received the latest high score.
	 */
	public static int newScoreIndex = 0;

	/**
	 * Canvas that shows the buffer; set by the constructor and used for repaint calls.
	 */
	public static GameCanvas gameCanvas = null;

	// 每帧的时间间隔（毫秒）
	public static long frameMillis = 100L;

	/**
	 * Measures the prompt widths, then reads the four stored records into the static fields. A
	 * missing record leaves sound off and no levels unlocked, while unlock flags and high scores
	 * keep their initial values.
	 */
	public GameLoop(GameCanvas canvas){
		for (int i = 0; i < promptLabelWidths.length; i++) {
			// Must use the same font these labels are later drawn with, or the centring in
			// drawPromptLabel calls is off.
			if (i == 0 || i == 8 || i == 9) {
				promptLabelWidths[i] = GameCanvas.bigFont.stringWidth(promptLabels[i]);
			} else {
				promptLabelWidths[i] = GameCanvas.smallFont.stringWidth(promptLabels[i]);
			}
		}
		gameCanvas = canvas;
		loadUnlockFlags();
		loadSoundSetting();
		loadHighScores();
		loadUnlockedLevels();
	}

	/**
	 * Game线程，更新数据，游戏渲染和按键处理
	 */
	public final void run(){
		// Runs one frame per pass until state 3 is on top of the stack.
		while (GameCanvas.peekState(false) != 3) {
			long frameStart = System.currentTimeMillis();
			processState(GameCanvas.peekState(false));
			// Frames shorter than frameMillis sleep for the rest of it. Longer frames go on at
			// once, so the game slows down rather than skipping.
			long frameTime = System.currentTimeMillis() - frameStart;
			// With less than 1 KB of free heap, a collection is requested before the sleep.
			if (Runtime.getRuntime().freeMemory() < 1024L) {
				System.gc();
				Thread.yield();
			}
			if (frameTime < frameMillis) {
				try {
					synchronized (this) {
						// An interrupt only ends this sleep early; the loop continues.
						Thread.sleep(frameMillis - frameTime);
					}
				} catch (InterruptedException e) {
				}
			}
		}
		// Reached once state 3 is on top, for example from the title's back key or the menu's quit
		// entry.
		appMIDlet.midlet.notifyDestroyed();
	}

	/**
	 * Drives one frame. A 4 on top of the state stack means the state beneath it has not been
	 * entered yet, so enterState loads it once and later frames draw it. pushStates(state, 4) is
	 * how transitions ask for a fresh entry. pushState(state) alone continues a state without
	 * reloading it. While loadDone is false, a frame only advances the loading bar. The return
	 * value is always 0.
	 */
	private static int processState(byte state) {
		if (state == 4) {
			enterState(GameCanvas.peekState(true));
		} else {
			if (loadDone) {
				drawState(GameCanvas.peekState(false));
			} else {
				refreshProgress();
			}
		}
		return 0;
	}

	/**
	 * 标题画面初始化
	 */
	private static void layoutTitle(){
		// 加载标题画面图片至缓存
		GameAssets.loadImage(GameAssets.IMG_back);
		GameAssets.loadImage(22);
		// Top-left corner that centres image 22 and lifts it 10 px; drawState 5 draws and blinks
		// it at this spot.
		titleX = GameCanvas.centerX - GameAssets.getImage((byte) 22).getWidth() / 2;
		titleY = GameCanvas.centerY - GameAssets.getImage((byte) 22).getHeight() / 2 - 10;
		// Images 21 and 20 are the two bottom strips; drawState 5 chooses between them by
		// unlockFlags[3].
		GameAssets.loadImage(21);
		GameAssets.loadImage(20);
	}

	/**
	 * 标题画面资源释放
	 */
	private static void releaseTitle(){
		// Called by exitState 5, and also directly by the title's key handling before it leaves.
		GameAssets.releaseImage(GameAssets.IMG_back);
		GameAssets.releaseImage(22);
		GameAssets.releaseImage(21);
		GameAssets.releaseImage(20);
	}

	private static void loadDigitSize(){
		GameAssets.loadImage(GameAssets.IMG_number);
		// The number image holds ten equal cells side by side for drawDigits. Example: 70 px wide
		// gives 7 px per cell.
		digitWidth = GameAssets.getImageWidth(GameAssets.IMG_number) / 10;
		digitHeight = GameAssets.getImageHeight(GameAssets.IMG_number);
	}

	private static void unloadDigitSize(){
		GameAssets.releaseImage(GameAssets.IMG_number);
	}

	/**
	 * Places the left arrow in the bottom-left corner and the right arrow in the bottom-right
	 * corner. Several states call this on entry and release the command image through unloadArrows
	 * on exit.
	 */
	private static void layoutArrows(){
		GameAssets.loadImage(GameAssets.IMG_command);
		// The command image holds the left and right arrows as two equal halves.
		arrowWidth = GameAssets.getImage(GameAssets.IMG_command).getWidth() / 2;
		arrowHeight = GameAssets.getImage(GameAssets.IMG_command).getHeight();
		arrowLeftX = 0;
		arrowLeftY = GameCanvas.screenHeight - arrowHeight;
		arrowRightX = GameCanvas.screenWidth - arrowWidth;
		arrowRightY = arrowLeftY;
	}

	private static void unloadArrows(){
		GameAssets.releaseImage(GameAssets.IMG_command);
	}

	private static void drawArrows(boolean showLeft, boolean showRight){
		if (showLeft) {
			// The left arrow is the image's left half, shown through a clip at the left corner.
			drawResourceClipped(GameAssets.IMG_command, arrowLeftX, arrowLeftY, arrowLeftX, arrowLeftY, arrowWidth, arrowHeight);
		}
		if (showRight) {
			// Drawing the image one arrow width left of the clip makes its right half fall inside
			// the clip. Example: screen 176 px wide and arrows 20 px wide give a clip at 156 and
			// the image drawn at 136.
			drawResourceClipped(GameAssets.IMG_command, arrowRightX - arrowWidth, arrowRightY, arrowRightX, arrowRightY, arrowWidth, arrowHeight);
		}
	}

	private static void loadAnimFrames(){
		// Restarts the animation at row 0 for each stage that loads it.
		animFrameIndex = 0;
		GameAssets.loadImage(GameAssets.IMG_button);
		// The button image is a grid of animColumns columns by animFrames rows. Example: 100x40
		// gives 20x20 cells.
		animSize[indexWidth] = GameAssets.getImageWidth(GameAssets.IMG_button) / animColumns;
		animSize[indexHeight] = GameAssets.getImageHeight(GameAssets.IMG_button) / animFrames;
	}

	private static void unloadAnimFrames(){
		GameAssets.releaseImage(GameAssets.IMG_button);
	}

	/**
	 * frameColumn selects the grid column, and each call advances the row. With loop true the
	 * rows loop. With false the row stays on the last one after the first pass.
	 */
	private static void drawAnimFrame(Graphics g, int frameColumn, int x, int y, boolean loop){
		animFrameIndex++;
		if (animFrameIndex >= animFrames)
			animFrameIndex = loop ? 0 : animFrames - 1;
		g.setClip(x, y, animSize[indexWidth], animSize[indexHeight]);
		// Shifting the whole image by column and row puts the chosen cell under the clip. Example:
		// 20x20 cells, column 3 and row 1 draw the image 60 px left and 20 px up.
		g.drawImage(GameAssets.getImage(GameAssets.IMG_button), x - animSize[indexWidth] * frameColumn, y - animSize[indexHeight] * animFrameIndex, 0);
	}

	/**
	 * Loads images and lays out rectangles for a state taken from under the entry marker. At the
	 * end it sets loadStep, switches on loadActive, calls popState so later frames find the state
	 * instead of the marker, and restarts the music when it is enabled. Example of the bar
	 * afterwards: progress 10 gives step 18, and later frames take it to 28, 46, 64 and 82, then
	 * mark it done.
	 */
	private static void enterState(byte state){
		// Music stops here and is restarted at the end, so each entry restarts the track. Each
		// loadProgress bump followed by refreshProgress shows progress during this call.
		SoundPlayer.stop();
		loadProgress = 0;
		loadDone = false;
		loadActive = false;
		// The loading image must be loaded before any refreshProgress call below, since that call
		// draws it.
		layoutLoading();
		switch (state) {
		case 1:
			// Forces the level card to be drawn again for the new level.
			panelDrawn = false;
			GameAssets.loadImage(27);
			backgroundColor = 943308;
			loadProgress++;
			refreshProgress();
			GameAssets.loadImage(GameAssets.IMG_opening);
			GameAssets.loadImage(19);
			loadDigitSize();
			loadProgress++;
			refreshProgress();
			GameAssets.loadImage(GameAssets.IMG_bar);
			topBarRect[indexWidth] = GameAssets.getImage(GameAssets.IMG_bar).getWidth();
			topBarRect[indexHeight] = GameAssets.getImage(GameAssets.IMG_bar).getHeight();
			topBarRect[indexX] = 0;
			topBarRect[indexY] = 0;
			viewRect[indexWidth] = GameCanvas.screenWidth;
			// The view is the part of the screen below the HUD bar.
			viewRect[indexHeight] = GameCanvas.screenHeight - topBarRect[indexHeight];
			viewRect[indexX] = 0;
			viewRect[indexY] = topBarRect[indexY] + topBarRect[indexHeight];
			distanceRect[indexWidth] = digitWidth * 4;
			distanceRect[indexHeight] = digitHeight;
			distanceRect[indexX] = 19;
			// Centres the digits vertically in the bar. Example: a 20 px bar and 8 px digits give
			// y = 10 - 4 = 6.
			distanceRect[indexY] = topBarRect[indexY] + (topBarRect[indexHeight] >> 1) - (distanceRect[indexHeight] >> 1);
			speedRect[indexWidth] = digitWidth * 4;
			speedRect[indexHeight] = digitHeight;
			speedRect[indexX] = 60;
			speedRect[indexY] = distanceRect[indexY];
			gaugeRect[indexWidth] = 10;
			gaugeRect[indexHeight] = 10;
			gaugeRect[indexX] = 108;
			// The gauge and the top arrow are 10 px boxes centred in the bar the same way.
			gaugeRect[indexY] = (topBarRect[indexHeight] >> 1) - (gaugeRect[indexHeight] >> 1);
			arrowRect[indexWidth] = 10;
			arrowRect[indexHeight] = 10;
			arrowRect[indexX] = GameCanvas.screenWidth - 10 - arrowRect[indexWidth];
			arrowRect[indexY] = (topBarRect[indexHeight] >> 1) - (arrowRect[indexHeight] >> 1);
			playerHitbox[indexWidth] = 8;
			playerHitbox[indexHeight] = 8;
			// The 8x8 hitbox is centred in the view: 4 px left of centre, and half the view height
			// below the bar, minus 4.
			playerHitbox[indexX] = GameCanvas.centerX - 4;
			playerHitbox[indexY] = topBarRect[indexHeight] + (viewRect[indexHeight] >> 1) - 4;
			loadProgress++;
			refreshProgress();
			// loadStage picks the tables and the starting tile; resetMapPosition then centres that
			// tile in the view.
			loadStage(levelIndex);
			resetMapPosition();
			// introOffset is the distance from the right edge to the centred x, and the tile is
			// moved to the right edge; the intro slides it back. Example: width 176 and centred x
			// 38 give an offset of 138, so 13 px per frame.
			introOffset = GameCanvas.screenWidth - mapTileRect[indexX];
			mapTileRect[indexX] = GameCanvas.screenWidth;
			loadHeroFrames();
			layoutArrows();
			positionScore = 0;
			clearBonus = 0;
			timeScore = 0;
			// In a new game the tutorial flags are clear, so motion waits for the last tutorial
			// step. Level select sets the flag, so motion starts at once.
			gameRunning = tutorialFlags[2];
			introPlaying = true;
			introTimer = 0;
			loadAnimFrames();
			tutorialRect[indexWidth] = animSize[indexWidth];
			tutorialRect[indexHeight] = animSize[indexHeight];
			// Shift binds more loosely than minus, so this is (screen width - cell width) / 2.
			tutorialRect[indexX] = GameCanvas.screenWidth - tutorialRect[indexWidth] >> 1;
			tutorialRect[indexY] = viewRect[indexY] + 10;
			letterRowRect[indexWidth] = 8;
			letterRowRect[indexHeight] = 8;
			// Centres the letter row: 8 px letters drawn 10 px apart.
			letterRowRect[indexX] = GameCanvas.centerX - (10 * wordLetters.length - 2 >> 1);
			letterRowRect[indexY] = viewRect[indexY];
			popupRect[indexWidth] = GameCanvas.screenWidth - 10;
			// The popup is as tall as the HUD bar and starts just below the letter row.
			popupRect[indexHeight] = GameCanvas.screenHeight - viewRect[indexHeight];
			popupRect[indexX] = 5;
			popupRect[indexY] = viewRect[indexY] + letterRowRect[indexHeight];
			// The half bonus on timeScore holds until a letter is missed.
			scoreBoost = true;
			popupVisible = false;
			break;
		case 5:
			loadProgress++;
			refreshProgress();
			layoutTitle();
			break;
		case 6:
			// Saves the scores here when the last score screen recorded a new high score, then
			// clears the flag.
			if (newHighScore) {
				saveHighScores();
				loadProgress++;
				refreshProgress();
				newHighScore = false;
			}
			loadProgress++;
			refreshProgress();
			GameAssets.loadImage(GameAssets.IMG_menu);
			GameAssets.loadImage(GameAssets.IMG_menutitle);
			// The menutitle image is a strip with one equal cell per menu item, drawn through a clip at
			// the selected cell.
			menuRect[indexWidth] = GameAssets.getImageWidth(GameAssets.IMG_menutitle) / menuItems.length;
			menuRect[indexHeight] = GameAssets.getImageHeight(GameAssets.IMG_menutitle);
			menuRect[indexX] = GameCanvas.centerX - (menuRect[indexWidth] >> 1);
			// The menu title sits two cell heights above the bottom of the screen.
			menuRect[indexY] = GameCanvas.screenHeight - (menuRect[indexHeight] << 1);
			// The continue entry is preselected when a paused stage exists.
			if (hasSavedState) {
				menuSelection = 1;
			}
			break;
		case 8:
			helpLines = null;
			// Result defaults are a 100 clear bonus and no position score. Example: hotspot row 1
			// and a timeScore of 60 with the boost kept add 100 + 100 + 90 to totalScore.
			clearBonus = 100;
			positionScore = 0;
			switch (stageType) {
			case 0:
				switch (pickedIndex) {
				// With stageType 0 and no hotspot, a plain picture is shown. A hit shows the
				// level's picture and that hotspot's column 4 text, wrapped to the screen.
				case -1:
					panelImage = GameAssets.loadImageFile("/over4.png");
					break;
				default:
					panelImage = GameAssets.loadImageFile("/girl/g" + (levelIndex + 1) + ".png");
					helpLines = GameAssets.wrapText(GameCanvas.smallFont, hotspotData.getString(4, pickedIndex), GameCanvas.screenWidth - 10);
					break;
				}
				if (pickedIndex == 0) {
					positionScore = 200;
				} else if (pickedIndex == 1) {
					positionScore = 100;
				} else if (pickedIndex > 1) {
					positionScore = 50;
				} else {
					positionScore = 0;
				}
				break;
			case 1:
				panelImage = GameAssets.loadImageFile("/over2.png");
				break;
			default:
				// -2 is set when stage 1 passes the opening window, and that outcome earns no
				// clear bonus.
				if (stageType == -2) {
					clearBonus = 0;
					panelImage = GameAssets.loadImageFile("/over1.png");
				} else {
					panelImage = GameAssets.loadImageFile("/over3.png");
				}
				break;
			}
			loadProgress += 2;
			refreshProgress();
			layoutArrows();
			if (scoreBoost) {
				// Integer arithmetic: 60 becomes 90 and 25 becomes 37.
				timeScore = timeScore * 150 / 100;
			}
			// timeScore is raised before this sum, so the score screen shows the raised value.
			totalScore = totalScore + positionScore + timeScore + clearBonus;
			break;
		case 9:
			loadDigitSize();
			layoutArrows();
			GameAssets.loadImage(GameAssets.IMG_helpbox);
			GameAssets.loadImage(27);
			panelRect[indexWidth] = GameAssets.getImageWidth(GameAssets.IMG_helpbox);
			panelRect[indexHeight] = GameAssets.getImageHeight(GameAssets.IMG_helpbox);
			panelRect[indexX] = GameCanvas.screenWidth - panelRect[indexWidth] >> 1;
			// Centres the box in the space above the arrows.
			panelRect[indexY] = GameCanvas.screenHeight - arrowHeight - panelRect[indexHeight] >> 1;
			// Eight rows fit in the box; the level list draws one row per unlocked level.
			listRowHeight = panelRect[indexHeight] / 8;
			break;
		case 10:
			panelDrawn = false;
			layoutArrows();
			GameAssets.loadImage(GameAssets.IMG_helpbox);
			panelRect[indexWidth] = GameAssets.getImageWidth(GameAssets.IMG_helpbox);
			panelRect[indexHeight] = GameAssets.getImageHeight(GameAssets.IMG_helpbox);
			panelRect[indexX] = GameCanvas.screenWidth - panelRect[indexWidth] >> 1;
			panelRect[indexY] = GameCanvas.screenHeight - arrowHeight - panelRect[indexHeight] >> 1;
			String helpContent = loadHelpText("/tshelp.txt");
			// Leaves a 6 px margin on each side of the box.
			helpLines = GameAssets.wrapText(GameCanvas.smallFont, helpContent, panelRect[indexWidth] - 12);
			helpPage = 0;
			helpPanelRect[indexWidth] = GameCanvas.screenWidth - 20;
			helpPanelRect[indexHeight] = GameCanvas.screenHeight - arrowHeight - GameCanvas.smallFont.getHeight();
			helpPanelRect[indexX] = 10;
			helpPanelRect[indexY] = GameCanvas.smallFont.getHeight();
			// Lines per page after reserving the title row and the page-number row. Example: a 150
			// px box and a 15 px font give (150 - 30) / 15 = 8; 8 % 15 is not 0, so a page holds 7
			// lines.
			helpLinesPerPage = (panelRect[indexHeight] - (GameCanvas.smallFont.getHeight() << 1)) / GameCanvas.smallFont.getHeight();
			if ((panelRect[indexHeight] - (GameCanvas.smallFont.getHeight() << 1)) / GameCanvas.smallFont.getHeight() % GameCanvas.smallFont.getHeight() != 0) {
				helpLinesPerPage--;
			}
			// The page count rounds up. Example: 20 lines at 7 per page give 2 with remainder 6,
			// so 3 pages.
			helpPageCount = helpLines.length / helpLinesPerPage;
			if (helpLines.length % helpLinesPerPage != 0) {
				helpPageCount++;
			}
			break;
		case 11:
			layoutArrows();
			// The screen edits a copy, so leaving with back keeps the stored setting.
			soundOption = soundEnabled;
			break;
		case 12:
			layoutArrows();
			panelDrawn = false;
			GameAssets.loadImage(GameAssets.IMG_helpbox);
			panelRect[indexWidth] = GameAssets.getImageWidth(GameAssets.IMG_helpbox);
			panelRect[indexHeight] = GameAssets.getImageHeight(GameAssets.IMG_helpbox);
			panelRect[indexX] = GameCanvas.screenWidth - panelRect[indexWidth] >> 1;
			panelRect[indexY] = GameCanvas.screenHeight - arrowHeight - panelRect[indexHeight] >> 1;
			break;
		case 13:
			panelDrawn = false;
			// Counts the send calls still ahead: one less than 4 for each set flag in the leading
			// run of entries 0 to 2. Example: flags 1, 1, 0 give 2.
			int remaining = 4;
			if (unlockFlags[0] > 0) {
				remaining--;
				if (unlockFlags[1] > 0) {
					remaining--;
					if (unlockFlags[2] > 0) {
						remaining--;
					}
				}
			}
			// The count goes into the message text that drawState 13 prints before checkUnlockAll
			// runs.
			messageLines = GameAssets.wrapText(GameCanvas.smallFont, "系统将" + remaining + "次发送文字短信，请连续确定后即可开始精彩游戏！要有耐心哦！", GameCanvas.screenWidth - 10);
			break;
		case 14:
			layoutArrows();
			GameAssets.loadImage(23);
			GameAssets.loadImage(24);
			startBoxRect[indexWidth] = GameAssets.getImageWidth((byte) 23);
			startBoxRect[indexHeight] = GameAssets.getImageHeight((byte) 23);
			startBoxRect[indexX] = GameCanvas.screenWidth - startBoxRect[indexWidth] >> 1;
			// Centres the start box above the arrows.
			startBoxRect[indexY] = GameCanvas.screenHeight - arrowHeight - startBoxRect[indexHeight] >> 1;
			break;
		case 22:
			panelDrawn = false;
			GameAssets.loadImage(27);
			loadDigitSize();
			loadProgress++;
			refreshProgress();
			GameAssets.loadImage(GameAssets.IMG_bar);
			loadProgress++;
			refreshProgress();
			GameAssets.loadImage(17);
			loadProgress++;
			refreshProgress();
			GameAssets.loadImage(18);
			topBarRect[indexWidth] = GameAssets.getImage(GameAssets.IMG_bar).getWidth();
			topBarRect[indexHeight] = GameAssets.getImage(GameAssets.IMG_bar).getHeight();
			topBarRect[indexX] = 0;
			topBarRect[indexY] = 0;
			viewRect[indexWidth] = GameCanvas.screenWidth;
			viewRect[indexHeight] = GameCanvas.screenHeight - topBarRect[indexHeight];
			viewRect[indexX] = 0;
			viewRect[indexY] = topBarRect[indexY] + topBarRect[indexHeight];
			distanceRect[indexWidth] = digitWidth * 4;
			distanceRect[indexHeight] = digitHeight;
			distanceRect[indexX] = 19;
			distanceRect[indexY] = topBarRect[indexY] + (topBarRect[indexHeight] >> 1) - (distanceRect[indexHeight] >> 1);
			speedRect[indexWidth] = digitWidth * 4;
			speedRect[indexHeight] = digitHeight;
			speedRect[indexX] = 60;
			speedRect[indexY] = distanceRect[indexY];
			gaugeRect[indexWidth] = 10;
			gaugeRect[indexHeight] = 10;
			gaugeRect[indexX] = 108;
			gaugeRect[indexY] = (topBarRect[indexHeight] >> 1) - (gaugeRect[indexHeight] >> 1);
			arrowRect[indexWidth] = 10;
			arrowRect[indexHeight] = 10;
			arrowRect[indexX] = GameCanvas.screenWidth - 10 - arrowRect[indexWidth];
			arrowRect[indexY] = (topBarRect[indexHeight] >> 1) - (arrowRect[indexHeight] >> 1);
			playerHitbox[indexWidth] = 8;
			playerHitbox[indexHeight] = 8;
			playerHitbox[indexX] = GameCanvas.centerX - 4;
			playerHitbox[indexY] = topBarRect[indexHeight] + (viewRect[indexHeight] >> 1) - 4;
			// The landing frames replace stage 1's hero frames in the same arrays.
			loadLandingHeroFrames();
			loadLandingStage(levelIndex, stageType);
			resetMapPosition();
			layoutArrows();
			// Same rule as stage 1: with the tutorial flags cleared, motion waits for landing step
			// 12.
			gameRunning = tutorialFlags[12];
			loadAnimFrames();
			tutorialRect[indexWidth] = animSize[indexWidth];
			tutorialRect[indexHeight] = animSize[indexHeight];
			tutorialRect[indexX] = GameCanvas.screenWidth - tutorialRect[indexWidth] >> 1;
			tutorialRect[indexY] = viewRect[indexY] + 10;
			popupRect[indexWidth] = GameCanvas.screenWidth - 10;
			popupRect[indexHeight] = GameCanvas.screenHeight - viewRect[indexHeight];
			popupRect[indexX] = 5;
			// Unlike stage 1, landing popups start at the top of the view, since there is no
			// letter row.
			popupRect[indexY] = viewRect[indexY];
			// Clears turn pacing, puts the shadow back at 40 px and restarts the touchdown count
			// for a fresh landing.
			holdTimer = 0;
			lastKey = -1;
			shadowOffset = 40;
			touchdownFrames = 0;
			break;
		case 23:
			GameAssets.loadImage(GameAssets.IMG_hight);
			loadProgress += 2;
			refreshProgress();
			layoutArrows();
			loadProgress += 2;
			refreshProgress();
			endScoreRect[indexWidth] = GameAssets.getImageWidth(GameAssets.IMG_hight);
			endScoreRect[indexHeight] = GameAssets.getImageHeight(GameAssets.IMG_hight);
			endScoreRect[indexX] = GameCanvas.screenWidth - endScoreRect[indexWidth] >> 1;
			// The score table starts two font heights down, leaving room for the title line.
			endScoreRect[indexY] = GameCanvas.smallFont.getHeight() << 1;
			loadProgress += 2;
			refreshProgress();
			loadDigitSize();
			panelDrawn = false;
			break;
		default:
			break;
		}
		// Spreads the remaining loading over about five frames.
		loadStep = computeStep(5);
		loadActive = true;
		GameCanvas.popState();
		// reloadTrack runs before play, and play runs only when sound is enabled.
		SoundPlayer.reloadTrack();
		if (soundEnabled)
			SoundPlayer.play(1);
	}

	/**
	 * Releases what enterState loaded for the state being left, drops table references, then
	 * requests a collection. Callers run this before pushing the next state; pausing stage 1 or 22
	 * for the menu does not call it, so the paused stage keeps its data.
	 */
	private static void exitState(byte state){
		switch (state) {
		case 1:
			GameAssets.releaseImage(27);
			GameAssets.releaseImage(GameAssets.IMG_bar);
			GameAssets.releaseImage(GameAssets.IMG_opening);
			GameAssets.releaseImage(19);
			// Drops every level table and tile cache, so the next loadStage starts from nothing.
			wordLetters = null;
			letterCollected = null;
			letterImages = null;
			letterHighlightImages = null;
			mapTiles = null;
			mapData = null;
			hotspotData = null;
			heroFrontFrames = null;
			heroBackFrames = null;
			wordTiles = null;
			wordData = null;
			wordListData = null;
			cellData = null;
			mapImage = null;
			cellImage = null;
			cellTiles = null;
			popupLines = null;
			unloadDigitSize();
			unloadArrows();
			unloadAnimFrames();
			break;
		case 5:
			releaseTitle();
			break;
		case 6:
			GameAssets.releaseImage(GameAssets.IMG_menu);
			GameAssets.releaseImage(GameAssets.IMG_menutitle);
			break;
		case 8:
			panelImage = null;
			unloadArrows();
			helpLines = null;
			hotspotData = null;
			unloadDigitSize();
			break;
		case 9:
			unloadDigitSize();
			unloadArrows();
			GameAssets.releaseImage(GameAssets.IMG_helpbox);
			break;
		case 10:
			helpLines = null;
			unloadArrows();
			GameAssets.releaseImage(GameAssets.IMG_helpbox);
			break;
		case 11:
			unloadArrows();
			break;
		case 12:
			unloadArrows();
			GameAssets.releaseImage(GameAssets.IMG_helpbox);
			break;
		case 13:
			messageLines = null;
			break;
		case 14:
			GameAssets.releaseImage(23);
			GameAssets.releaseImage(24);
			GameAssets.releaseImage(27);
			unloadArrows();
			break;
		case 22:
			GameAssets.releaseImage(27);
			GameAssets.releaseImage(GameAssets.IMG_bar);
			GameAssets.releaseImage(17);
			GameAssets.releaseImage(18);
			// Images 25 and 26 are the direction arrows, loaded only for hotspot landings.
			GameAssets.releaseImage(25);
			GameAssets.releaseImage(26);
			mapTiles = null;
			mapData = null;
			mapImage = null;
			heroFrontFrames = null;
			heroBackFrames = null;
			popupLines = null;
			unloadDigitSize();
			unloadArrows();
			unloadAnimFrames();
			break;
		case 23:
			GameAssets.releaseImage(GameAssets.IMG_hight);
			unloadArrows();
			unloadArrows();
			break;
		default:
			break;
		}
		System.gc();
	}

	/**
	 * Draws one frame of the state into the back buffer, then handles its keys. Branches that
	 * return early, such as the level card or a state change, skip handleInput for that frame.
	 */
	private static void drawState(byte state){
		Graphics g = GameCanvas.bufferGraphics;
		switch (state) {
		case 1:
			// Level card: drawn once, then repainted each frame until 2000 ms have passed; keys
			// are not read meanwhile.
			if (levelCardTimer < 2000) {
				if (!panelDrawn) {
					GameCanvas.fillBackground(g, 0);
					GameAssets.drawDigits(GameAssets.getImage((byte) 27), g, 809 + levelIndex * 10, GameCanvas.screenWidth - 39 >> 1, GameCanvas.screenHeight - 13 >> 1, 13, 13);
					panelDrawn = true;
				}
				levelCardTimer = (int) (levelCardTimer + frameMillis);
				gameCanvas.repaint();
				return;
			}
			if (introPlaying) {
				// The intro lasts 11 frames. Each frame slides the tile a tenth of introOffset,
				// the first ten also take 10 from distanceLeft, and the eleventh snaps the tile to
				// its centred x. Example: 4600 falls to 4500.
				introTimer += 10;
				mapTileRect[indexX] -= introOffset / 10;
				if (introTimer > 100) {
					introPlaying = false;
					mapTileRect[indexX] = GameCanvas.screenWidth - introOffset;
				} else {
					distanceLeft -= 10;
				}
			} else {
				updateMotion();
			}
			GameCanvas.fillBackground(GameCanvas.bufferGraphics, backgroundColor);
			drawResource(GameAssets.IMG_bar, topBarRect[indexX], topBarRect[indexY]);
			GameAssets.drawPaddedDigits(GameAssets.getImage(GameAssets.IMG_number), g, distanceLeft, distanceRect[indexX], distanceRect[indexY], digitWidth, digitHeight, 4, true);
			GameAssets.drawPaddedDigits(GameAssets.getImage(GameAssets.IMG_number), g, scrollSpeed + extraSpeed, speedRect[indexX], speedRect[indexY], digitWidth, digitHeight, 4, true);
			// The gauge shows the drift direction as an arrow.
			drawShape(g, gaugeRect[indexX], gaugeRect[indexY], gaugeRect[indexWidth], gaugeRect[indexHeight], moveDirection, 0xffffff);
			g.setClip(viewRect[indexX], viewRect[indexY], viewRect[indexWidth], viewRect[indexHeight]);
			if (mapTiles != null && mapTileIndex >= 0 && mapTiles[mapTileIndex] != null) {
				g.drawImage(mapTiles[mapTileIndex], mapTileRect[indexX], mapTileRect[indexY], 0);
			}
			// updateMotion decrements cellIndex right after scaling the overlay, so the overlay
			// belongs to the tile whose index is one above cellIndex.
			if (levelIndex != 2)
				if (mapTileIndex == cellIndex + 1 && mapTileIndex < cellData.rowCount && cellTiles[mapTileIndex] != null) {
					g.drawImage(cellTiles[mapTileIndex], cellRect[indexX], cellRect[indexY], 0);
				}
			if (wordItemIndex > -1 && wordTiles != null && wordTiles[wordItemIndex] != null) {
				g.drawImage(wordTiles[wordItemIndex], wordItemRect[indexX], wordItemRect[indexY], 0);
			}
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (introPlaying)
				g.drawImage(GameAssets.getImage((byte) 19), (viewRect[indexWidth] >> 1) + viewRect[indexX], (viewRect[indexHeight] >> 1) + viewRect[indexY], Graphics.HCENTER | Graphics.VCENTER);
			else {
				drawHero(g);
			}
			if (introPlaying) {
				drawResource(GameAssets.IMG_opening, viewRect[indexX], viewRect[indexY]);
			}
			if (!introPlaying) {
				int offsetX = letterRowRect[indexX];
				// Letters are drawn 10 px apart; collected ones use the highlighted image.
				for (int i = 0; i < wordLetters.length; i++) {
					g.drawImage(letterCollected[i] ? letterHighlightImages[i] : letterImages[i], offsetX, letterRowRect[indexY], 0);
					offsetX += 10;
				}
			}
			// Level 0 tutorial chain: steps 0, 4, 1 and 3 each show a prompt and a looping key
			// animation until handleInput sets that flag, then step 2 blinks the start prompt.
			if (!introPlaying && levelIndex == 0) {
				if (!tutorialFlags[0]) {
					drawPromptLabel(g, 4, GameCanvas.screenWidth - promptLabelWidths[4] >> 1, tutorialRect[indexY], 0xff0000, 0, false);
					drawAnimFrame(g, 0, tutorialRect[indexX], tutorialRect[indexY] + GameCanvas.smallFont.getHeight(), true);
				} else if (!tutorialFlags[4]) {
					drawPromptLabel(g, 5, GameCanvas.screenWidth - promptLabelWidths[5] >> 1, tutorialRect[indexY], 0xff0000, 0, false);
					drawAnimFrame(g, 4, tutorialRect[indexX], tutorialRect[indexY] + GameCanvas.smallFont.getHeight(), true);
				} else if (!tutorialFlags[1]) {
					drawPromptLabel(g, 6, GameCanvas.screenWidth - promptLabelWidths[6] >> 1, tutorialRect[indexY], 0xff0000, 0, false);
					drawAnimFrame(g, 1, tutorialRect[indexX], tutorialRect[indexY] + GameCanvas.smallFont.getHeight(), true);
				} else if (!tutorialFlags[3]) {
					drawPromptLabel(g, 7, GameCanvas.screenWidth - promptLabelWidths[7] >> 1, tutorialRect[indexY], 0xff0000, 0, false);
					drawAnimFrame(g, 3, tutorialRect[indexX], tutorialRect[indexY] + GameCanvas.smallFont.getHeight(), true);
				} else if (!tutorialFlags[2]) {
					g.setFont(GameCanvas.bigFont);
					drawPromptLabel(g, 8, GameCanvas.screenWidth - promptLabelWidths[8] >> 1, GameCanvas.screenHeight - arrowHeight - GameCanvas.smallFont.getHeight(), 0xff0000, 0, true);
					g.setFont(GameCanvas.smallFont);
				}
			}
			if (highlightVisible) {
				// The highlight box grows 1 px on each side per frame, from 0 to 5 px, then starts
				// again.
				if (highlightPulse > 5) {
					highlightPulse = 0;
				}
				g.setColor(0xff0000);
				g.drawRect(highlightRect[indexX] - highlightPulse, highlightRect[indexY] - highlightPulse, highlightRect[indexWidth] + (highlightPulse << 1), highlightRect[indexHeight] + (highlightPulse << 1));
				highlightPulse++;
			}
			if (popupVisible && popupLines != null) {
				drawPopupText(g, popupRect[indexX], popupRect[indexY], 0xff0000);
			}
			// While a hint is up, the continue prompt blinks above the arrows.
			if (highlightVisible || popupVisible) {
				g.setFont(GameCanvas.bigFont);
				drawPromptLabel(g, 9, GameCanvas.screenWidth - promptLabelWidths[9] >> 1, GameCanvas.screenHeight - arrowHeight - GameCanvas.smallFont.getHeight(), 0xff0000, 0, true);
				g.setFont(GameCanvas.smallFont);
			}
			// Between 500 and 300, prompt 0 blinks; key 16 in handleInput moves to the landing
			// within this window.
			if (distanceLeft <= 500 && distanceLeft >= 300) {
				if (levelIndex != 2) {
					g.setFont(GameCanvas.bigFont);
					drawPromptLabel(g, 0, GameCanvas.centerX - (promptLabelWidths[0] >> 1), GameCanvas.screenHeight - (GameCanvas.smallFont.getHeight() << 1), 0xff0000, 0, true);
					g.setFont(GameCanvas.smallFont);
				}
			}
			// Passing 300 without opening ends the level as a miss: the result screen opens with
			// stageType -2.
			if (distanceLeft < 300 && levelIndex != 2) {
				stageType = -2;
				exitState(GameCanvas.peekState(false));
				GameCanvas.pushStates((byte) 8, (byte) 4);
				return;
			}
			// Level 2 instead ends at 2500 and goes straight to the score screen, adding its score
			// to totalScore here.
			if (distanceLeft <= 2500) {
				if (levelIndex == 2) {
					stageType = 0;
					totalScore = totalScore + positionScore + timeScore + clearBonus;
					exitState(GameCanvas.peekState(false));
					GameCanvas.pushStates((byte) 23, (byte) 4);
					return;
				}
			}
			drawArrows(false, true);
			gameCanvas.repaint();
			break;
		case 5:
			GameCanvas.fillBackground(GameCanvas.bufferGraphics, 0);
			GameCanvas.bufferGraphics.drawImage(GameAssets.getImage(GameAssets.IMG_back), 0, 0, 0);
			// The title shows for titleBlinkFrame 0 to 2 and hides for 3 to 6, a seven-frame cycle.
			if (titleBlinkFrame < titleBlinkPeriod)
				GameCanvas.bufferGraphics.drawImage(GameAssets.getImage((byte) 22), titleX, titleY, 0);
			titleBlinkFrame = titleBlinkFrame >= titleBlinkPeriod * 2 ? 0 : titleBlinkFrame + 1;
			// unlockFlags[3] selects which bottom strip image is shown.
			if (unlockFlags[3] > 0)
				GameCanvas.bufferGraphics.drawImage(GameAssets.getImage((byte) 21), 0, GameCanvas.screenHeight - 13, 0);
			else {
				GameCanvas.bufferGraphics.drawImage(GameAssets.getImage((byte) 20), 0, GameCanvas.screenHeight - 13, 0);
			}
			gameCanvas.repaint();
			break;
		case 6:
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			drawResource(GameAssets.IMG_menu, 0, 0);
			// The strip is shifted left by the selection times the cell width, so the chosen cell
			// falls inside the clip. Example: 40 px cells and selection 2 draw it 80 px left.
			drawResourceClipped(GameAssets.IMG_menutitle, menuRect[indexX] - menuSelection * menuRect[indexWidth], menuRect[indexY], menuRect[indexX], menuRect[indexY], menuRect[indexWidth], menuRect[indexHeight]);
			gameCanvas.repaint();
			break;
		case 8:
			GameCanvas.fillBackground(GameCanvas.bufferGraphics, backgroundColor);
			g.drawImage(panelImage, GameCanvas.centerX, GameCanvas.screenHeight - arrowHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0xff0000);
			if (helpLines != null) {
				// Text is bottom-aligned above the arrows: the first line starts at screen height
				// minus arrow height minus all the line heights.
				int lineY = GameCanvas.screenHeight - arrowHeight - GameCanvas.smallFont.getHeight() * helpLines.length;
				for (int i = 0; i < helpLines.length; i++) {
					g.drawString(helpLines[i], 5, lineY, 0);
					lineY += GameCanvas.smallFont.getHeight();
				}
			}
			drawArrows(true, false);
			gameCanvas.repaint();
			break;
		case 9:
			GameCanvas.fillBackground(g, 0);
			drawResource(GameAssets.IMG_helpbox, panelRect[indexX], panelRect[indexY]);
			int listY = panelRect[indexY] + 5;
			int listX = GameCanvas.screenWidth - 39 >> 1;
			for (int i = 0; i < unlockedLevels; i++) {
				// One level card per row, the same 39x13 block as stage 1's card.
				GameAssets.drawDigits(GameAssets.getImage((byte) 27), g, 809 + i * 10, listX, listY + i * listRowHeight, 13, 13);
				// The cursor row also gets a red frame, drawn after resetting the clip.
				if (i == levelCursor) {
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.setColor(0xff0000);
					g.drawRect(panelRect[indexX] + 5, listY + i * listRowHeight, panelRect[indexWidth] - 10, 13);
				}
			}
			drawArrows(true, true);
			gameCanvas.repaint();
			break;
		case 10:
			if (!panelDrawn) {
				GameCanvas.fillBackground(g, 0);
				drawResource(GameAssets.IMG_helpbox, panelRect[indexX], panelRect[indexY]);
				g.setColor(0xffffff);
				g.drawString(helpLabel, GameCanvas.centerX - (helpLabelWidth >> 1), panelRect[indexY] + 6, 0);
				for (int i = 0; i < helpLinesPerPage && i + helpPage * helpLinesPerPage < helpLines.length; i++) {
					g.drawString(helpLines[i + helpPage * helpLinesPerPage], panelRect[indexX] + 6, panelRect[indexY] + (i + 1) * GameCanvas.smallFont.getHeight() + 6, 0);
				}
				String pageText = (helpPage + 1) + "/" + helpPageCount + "页";
				g.drawString(pageText, panelRect[indexX] + panelRect[indexWidth] - GameCanvas.smallFont.stringWidth(pageText) - 6,
						panelRect[indexY] + panelRect[indexHeight] - GameCanvas.smallFont.getHeight() - 6, 0);
				drawArrows(false, true);
				panelDrawn = true;
			}
			gameCanvas.repaint();
			break;
		case 11:
			GameCanvas.fillBackground(g, 0);
			g.setColor(0xffffff);
			g.drawString(optionsLabel, GameCanvas.centerX - (optionsLabelWidth >> 1), 0, 0);
			String soundLabel = "声音 " + (soundOption ? "开" : "关");
			g.drawString(soundLabel, GameCanvas.centerX - (GameCanvas.smallFont.stringWidth(soundLabel) >> 1), GameCanvas.centerY - 20, 0);
			drawArrows(true, true);
			gameCanvas.repaint();
			break;
		case 12:
			if (!panelDrawn) {
				GameCanvas.fillBackground(g, 0);
				drawResource(GameAssets.IMG_helpbox, panelRect[indexX], panelRect[indexY]);
				g.setColor(0xffffff);
				g.drawString(rankingLabel, GameCanvas.centerX - (rankingLabelWidth >> 1), panelRect[indexY] + 6, 0);
				// Names left null show as defaultPlayerName; scores are right-aligned 5 px inside
				// the box.
				for (int i = 0; i < highScores.length; i++) {
					g.drawString(highScoreNames[i] == null ? defaultPlayerName : highScoreNames[i], panelRect[indexX] + 5, GameCanvas.smallFont.getHeight() * (i + 1) + panelRect[indexY] + 6,
							0);
					String scoreText = "" + highScores[i];
					int width = GameCanvas.smallFont.stringWidth(scoreText);
					g.drawString(scoreText, panelRect[indexX] + panelRect[indexWidth] - 5 - width, GameCanvas.smallFont.getHeight() * (i + 1) + panelRect[indexY] + 6, 0);
				}
				drawArrows(false, true);
				panelDrawn = true;
			}
			gameCanvas.repaint();
			break;
		case 13:
			if (!panelDrawn) {
				GameCanvas.fillBackground(g, 0);
				g.setColor(0xffffff);
				// Drawn once; repaint and serviceRepaints put the text on screen before
				// checkUnlockAll runs in this same frame.
				for (int i = 0; i < messageLines.length; i++) {
					g.drawString(messageLines[i], 5, 10 + i * GameCanvas.smallFont.getHeight(), 0);
				}
				panelDrawn = true;
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				// Full success saves the flags and opens the menu; otherwise the partial flags are
				// saved and the title returns. Either way this frame leaves state 13.
				if (checkUnlockAll()) {
					GameCanvas.clearKeys();
					saveUnlockFlags();
					GameCanvas.pushStates((byte) 6, (byte) 4);
					return;
				}
				saveUnlockFlags();
				GameCanvas.pushStates((byte) 5, (byte) 4);
				return;
			}
			break;
		case 14:
			GameCanvas.fillBackground(g, 0);
			drawResource((byte) 23, startBoxRect[indexX], startBoxRect[indexY]);
			// Entry 0 is centred in the box, 8 px from its top. Subtracting the source x and y
			// makes that part of image 24 land inside the clip.
			drawResourceClipped((byte) 24, startBoxRect[indexX] + (startBoxRect[indexWidth] - startMenuRects[2] >> 1) - startMenuRects[0], startBoxRect[indexY] + 8 - startMenuRects[1],
					startBoxRect[indexX] + (startBoxRect[indexWidth] - startMenuRects[2] >> 1), startBoxRect[indexY] + 8, startMenuRects[2], startMenuRects[3]);
			if (unlockedLevels > 0) {
				drawResourceClipped((byte) 24, startBoxRect[indexX] + (startBoxRect[indexWidth] - startMenuRects[6] >> 1) - startMenuRects[4], startBoxRect[indexY] + 38 - startMenuRects[5],
						startBoxRect[indexX] + (startBoxRect[indexWidth] - startMenuRects[6] >> 1), startBoxRect[indexY] + 38, startMenuRects[6], startMenuRects[7]);
			} else {
				drawResourceClipped((byte) 24, startBoxRect[indexX] + (startBoxRect[indexWidth] - startMenuRects[10] >> 1) - startMenuRects[8], startBoxRect[indexY] + 38 - startMenuRects[9],
						startBoxRect[indexX] + (startBoxRect[indexWidth] - startMenuRects[10] >> 1), startBoxRect[indexY] + 38, startMenuRects[10], startMenuRects[11]);
			}
			g.setColor(0xff0000);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// Cursor rows are 30 px apart, at 8 and 38 from the top of the box.
			g.drawRect(startBoxRect[indexX] + (startBoxRect[indexWidth] - startMenuRects[2] >> 1), startBoxRect[indexY] + 8 + startCursor * 30, startMenuRects[2],
					startMenuRects[3]);
			drawArrows(true, true);
			gameCanvas.repaint();
			break;
		case 22:
			// Stage 22 entered from stage 1 starts with levelCardTimer at 2000, so the card only
			// appears for level 5.
			if (levelCardTimer < 2000) {
				if (!panelDrawn) {
					GameCanvas.fillBackground(g, 0);
					GameAssets.drawDigits(GameAssets.getImage((byte) 27), g, 809 + levelIndex * 10, GameCanvas.screenWidth - 39 >> 1, GameCanvas.screenHeight - 13 >> 1, 13, 13);
					panelDrawn = true;
				}
				levelCardTimer = (int) (levelCardTimer + frameMillis);
				gameCanvas.repaint();
				return;
			}
			// Motion runs before drawing, so the frame shows this frame's position.
			updateLandingMotion();
			GameCanvas.fillBackground(GameCanvas.bufferGraphics, backgroundColor);
			drawResource(GameAssets.IMG_bar, topBarRect[indexX], topBarRect[indexY]);
			GameAssets.drawPaddedDigits(GameAssets.getImage(GameAssets.IMG_number), g, distanceLeft, distanceRect[indexX], distanceRect[indexY], digitWidth, digitHeight, 4, true);
			GameAssets.drawPaddedDigits(GameAssets.getImage(GameAssets.IMG_number), g, scrollSpeed + extraSpeed, speedRect[indexX], speedRect[indexY], digitWidth, digitHeight, 4, true);
			drawShape(g, gaugeRect[indexX], gaugeRect[indexY], gaugeRect[indexWidth], gaugeRect[indexHeight], moveDirection, 0xffffff);
			g.setClip(viewRect[indexX], viewRect[indexY], viewRect[indexWidth], viewRect[indexHeight]);
			if (mapTileIndex >= 0)
				if (mapTiles[mapTileIndex] != null) {
					// Hotspot targets are drawn unturned; other targets are turned by mapDirection
					// quarter turns.
					if (stageType == 0) {
						g.drawImage(mapTiles[mapTileIndex], mapTileRect[indexX], mapTileRect[indexY], 0);
					} else {
						console.println("map_tran:" + mapDirection);
						g.drawRegion(mapTiles[mapTileIndex], 0, 0, mapTileRect[indexWidth], mapTileRect[indexHeight], spriteTransforms[mapDirection], mapTileRect[indexX],
								mapTileRect[indexY], 0);
					}
				}
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			if (distanceLeft > 0 && distanceLeft < 100) {
				// The shadow grows as the ground nears: size 100 - distanceLeft, capped at 35,
				// drawn as an ellipse half as tall. Example: distance 80 gives 20x10. Once capped,
				// shadowOffset drops by 1 each frame down to 10.
				int shadowSize = 100 - distanceLeft;
				if (shadowSize > 35) {
					shadowSize = 35;
					if (--shadowOffset < 10)
						shadowOffset++;
				}
				g.setColor(0);
				g.fillArc(GameCanvas.centerX - (shadowSize >> 1), viewRect[indexY] + (viewRect[indexHeight] >> 1) + shadowOffset, shadowSize, shadowSize >> 1, 0, 360);

				// For hotspot landings, a preview of the position score under the player is shown.
				if (stageType == 0) {
					String scoreLabel = "该位置分数:0";
					switch (findHotspotIndex()) {
					case 0:
						scoreLabel = "该位置分数:200";
						break;
					case 1:
						scoreLabel = "该位置分数:100";
						break;
					case 2:
						scoreLabel = "该位置分数:50";
						break;
					default:
						break;
					}
					g.setColor(0xff0000);
					g.drawString(scoreLabel, popupRect[indexX], popupRect[indexY], 0);
				}
			}
			// At distance 0 or below, touchdown frame 1 uses image 17 and the other frames image
			// 18, both centred in the view.
			if (distanceLeft <= 0)
				if (touchdownFrames == 1) {
					g.drawImage(GameAssets.getImage((byte) 17), (viewRect[indexWidth] >> 1) + viewRect[indexX], (viewRect[indexHeight] >> 1) + viewRect[indexY], Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(GameAssets.getImage((byte) 18), (viewRect[indexWidth] >> 1) + viewRect[indexX], (viewRect[indexHeight] >> 1) + viewRect[indexY], Graphics.HCENTER | Graphics.VCENTER);
				}
			else
				drawHeroLanding(g);
			if (distanceLeft > 0)
				drawDirectionIndicator(g);
			// Landing tutorial for level 0: steps 9, 10 and 11 show prompts with a one-pass key
			// animation, and step 12 blinks the start prompt.
			if (levelIndex == 0) {
				if (!tutorialFlags[9]) {
					drawPromptLabel(g, 2, GameCanvas.screenWidth - promptLabelWidths[2] >> 1, tutorialRect[indexY], 0xff0000, 0, false);
					drawAnimFrame(g, 1, tutorialRect[indexX], tutorialRect[indexY] + GameCanvas.smallFont.getHeight(), false);
				} else if (!tutorialFlags[10]) {
					drawPromptLabel(g, 2, GameCanvas.screenWidth - promptLabelWidths[2] >> 1, tutorialRect[indexY], 0xff0000, 0, false);
					drawAnimFrame(g, 3, tutorialRect[indexX], tutorialRect[indexY] + GameCanvas.smallFont.getHeight(), false);
				} else if (!tutorialFlags[11]) {
					drawPromptLabel(g, 3, GameCanvas.screenWidth - promptLabelWidths[3] >> 1, tutorialRect[indexY], 0xff0000, 0, false);
					drawAnimFrame(g, 4, tutorialRect[indexX], tutorialRect[indexY] + GameCanvas.smallFont.getHeight(), false);
				} else if (!tutorialFlags[12]) {
					g.setFont(GameCanvas.bigFont);
					drawPromptLabel(g, 8, GameCanvas.screenWidth - promptLabelWidths[8] >> 1, GameCanvas.screenHeight - arrowHeight - GameCanvas.smallFont.getHeight(), 0xff0000, 0, true);
					g.setFont(GameCanvas.smallFont);
				}
			}
			// Near the ground, a non-hotspot target under the player triggers the flee warning,
			// prompt 1.
			if (stageType != 0) {
				if (distanceLeft < 300) {
					int hitX = playerHitbox[indexX];
					int hitY = playerHitbox[indexY];
					int hitW = playerHitbox[indexWidth];
					int hitH = playerHitbox[indexHeight];
					int targetX = mapTileRect[indexX];
					int targetY = mapTileRect[indexY];
					// 地图旋转90度时宽高互换
					int targetW = mapDirection % 2 == 0 ? mapTileRect[indexWidth] : mapTileRect[indexHeight];
					int targetH = mapDirection % 2 == 0 ? mapTileRect[indexHeight] : mapTileRect[indexWidth];
					if (GameAssets.rectsOverlap(hitX, hitY, hitW, hitH, targetX, targetY, targetW, targetH)) {
						drawPromptLabel(g, 1, GameCanvas.centerX - (promptLabelWidths[1] >> 1), GameCanvas.screenHeight - (GameCanvas.smallFont.getHeight() << 1), 0xff0000, 0, true);
					}
				}
			}
			if (highlightVisible) {
				if (highlightPulse > 5) {
					highlightPulse = 0;
				}
				g.setColor(0xff0000);
				g.drawRect(highlightRect[indexX] - highlightPulse, highlightRect[indexY] - highlightPulse, highlightRect[indexWidth] + (highlightPulse << 1), highlightRect[indexHeight] + (highlightPulse << 1));
				highlightPulse++;
			}
			if (popupVisible && popupLines != null) {
				drawPopupText(g, popupRect[indexX], popupRect[indexY], 0xff0000);
			}
			if (highlightVisible || popupVisible) {
				g.setFont(GameCanvas.bigFont);
				drawPromptLabel(g, 9, GameCanvas.screenWidth - promptLabelWidths[9] >> 1, GameCanvas.screenHeight - arrowHeight - GameCanvas.smallFont.getHeight(), 0xff0000, 0, true);
				g.setFont(GameCanvas.smallFont);
			}
			if (distanceLeft <= 0) {
				// The landing is judged on the fourth frame at or below 0, once the count has
				// reached 3.
				if (touchdownFrames++ >= 3) {
					// For non-hotspot targets, not being over the target counts as escaping. The
					// text is drawn and shown at once, the stage is released and state 18 is
					// pushed plainly, so that last frame stays on screen while state 18 waits for
					// a key.
					if (stageType != 0 && !GameAssets.rectsOverlap(playerHitbox[indexX], playerHitbox[indexY], playerHitbox[indexWidth], playerHitbox[indexHeight], mapTileRect[indexX],
							mapTileRect[indexY], mapDirection % 2 == 0 ? mapTileRect[indexWidth] : mapTileRect[indexHeight], mapDirection % 2 == 0 ? mapTileRect[indexHeight] : mapTileRect[indexWidth])) {
						highlightVisible = false;
						popupVisible = true;
						gameRunning = false;
						tutorialFlags[6] = true;
						popupLines = GameAssets.wrapText(GameCanvas.smallFont, "还好你躲开了，没有成为" + (stageType == 1 ? "狮子" : "鲨鱼") + "的晚餐，再挑战一次吧。",
								popupRect[indexWidth]);
						drawPopupText(g, popupRect[indexX], popupRect[indexY], 0xff0000);
						drawArrows(true, true);
						gameCanvas.repaint();
						gameCanvas.serviceRepaints();
						exitState(GameCanvas.peekState(false));
						GameCanvas.pushState((byte) 18);
						return;
					}
					// Otherwise the hotspot under the player decides: none gives the retry text
					// and state 18, and a hit goes to the result screen. Non-hotspot landings have
					// no hotspot table, so here they always take the retry path.
					pickedIndex = findHotspotIndex();
					if (pickedIndex < 0) {
						highlightVisible = false;
						popupVisible = true;
						gameRunning = false;
						tutorialFlags[6] = true;
						popupLines = GameAssets.wrapText(GameCanvas.smallFont, "真遗憾，您与她擦肩而过，再试一次吧！", popupRect[indexWidth]);
						drawPopupText(g, popupRect[indexX], popupRect[indexY], 0);
						drawArrows(true, true);
						gameCanvas.repaint();
						gameCanvas.serviceRepaints();
						exitState(GameCanvas.peekState(false));
						GameCanvas.pushState((byte) 18);
						return;
					}
					exitState(GameCanvas.peekState(false));
					GameCanvas.pushStates((byte) 8, (byte) 4);
					return;
				}
			}
			drawArrows(false, true);
			gameCanvas.repaint();
			break;
		case 23:
			if (!panelDrawn) {
				GameCanvas.fillBackground(g, 0);
				g.setColor(0xffffff);
				g.drawString(levelScoreLabel, GameCanvas.centerX - (levelScoreLabelWidth >> 1), 5, 0);
				drawResource(GameAssets.IMG_hight, endScoreRect[indexX], endScoreRect[indexY]);
				// Position, time and clear-bonus scores sit 42 px into the table, at rows 10, 24
				// and 40.
				GameAssets.drawDigits(GameAssets.getImage(GameAssets.IMG_number), g, positionScore, endScoreRect[indexX] + 42, endScoreRect[indexY] + 10, digitWidth, digitHeight);
				GameAssets.drawDigits(GameAssets.getImage(GameAssets.IMG_number), g, timeScore, endScoreRect[indexX] + 42, endScoreRect[indexY] + 24, digitWidth, digitHeight);
				GameAssets.drawDigits(GameAssets.getImage(GameAssets.IMG_number), g, clearBonus, endScoreRect[indexX] + 42, endScoreRect[indexY] + 40, digitWidth, digitHeight);
				drawArrows(true, false);
				panelDrawn = true;
				gameCanvas.repaint();
			}
			break;
		default:
			break;
		}
		// Keys are handled after drawing, so a state change made here takes effect on the next
		// frame.
		handleInput(state);
	}

	/**
	 * 按当前状态处理按键
	 */
	private static void handleInput(byte state){
		switch (state) {
		case 1:
			// The back key pauses: the stage stays loaded, its number is kept for continue, and
			// the menu is entered.
			if (GameCanvas.consumeKey(64, true)) {
				savedState = GameCanvas.peekState(false);
				hasSavedState = true;
				GameCanvas.pushStates((byte) 6, (byte) 4);
				return;
			}
			// Steering is locked during the intro.
			if (introPlaying) {
				return;
			}
			// These keys use isKeyDown, so a held key acts every frame. Keys 1 and 2 step moveStep
			// down or up through 0 to 5 with wrap, and keys 4 and 8 step facing through 0 to 7. In
			// level 0 each key also completes its tutorial step once the previous step is done.
			if (GameCanvas.isKeyDown(1)) {
				if (levelIndex == 0) {
					if (!tutorialFlags[0])
						tutorialFlags[0] = true;
				}
				if (--moveStep < 0)
					moveStep = 5;
			} else if (GameCanvas.isKeyDown(2)) {
				if (levelIndex == 0) {
					if (tutorialFlags[0] && !tutorialFlags[4])
						tutorialFlags[4] = true;
				}
				if (++moveStep >= 6)
					moveStep = 0;
			} else if (GameCanvas.isKeyDown(4)) {
				if (levelIndex == 0) {
					if (tutorialFlags[4] && !tutorialFlags[1])
						tutorialFlags[1] = true;
				}
				if (--facing < 0)
					facing = 7;
			} else if (GameCanvas.isKeyDown(8)) {
				if (levelIndex == 0) {
					if (tutorialFlags[1] && !tutorialFlags[3])
						tutorialFlags[3] = true;
				}
				if (++facing >= 8)
					facing = 0;
			} else if (GameCanvas.isKeyDown(16)) {
				// Key 16 between 500 and 300 opens the landing: the hotspot under the player, or
				// -1, becomes stageType, and stage 1 is released first.
				if (distanceLeft <= 500 && distanceLeft >= 300 && levelIndex != 2) {
					stageType = findHotspotIndex();
					GameCanvas.clearKeys();
					exitState(GameCanvas.peekState(false));
					GameCanvas.pushStates((byte) 22, (byte) 4);
					return;
				}
				if (levelIndex == 0) {
					// The last tutorial step resets the pose and starts motion.
					if (tutorialFlags[3] && !tutorialFlags[2]) {
						tutorialFlags[2] = true;
						facing = 0;
						moveStep = 0;
						gameRunning = true;
					}
				}
				// Key 16 also dismisses a hint popup and resumes motion.
				if (highlightVisible || popupVisible) {
					highlightVisible = false;
					popupVisible = false;
					popupLines = null;
					System.gc();
					gameRunning = true;
					popupCentered = false;
				}
			}
			break;
		case 5:
			// The back key on the title pushes state 3, which ends the run loop.
			if (GameCanvas.consumeKey(64, true)) {
				GameCanvas.pushState((byte) 3);
				return;
			}
			// Input waits while the reported total heap is 6 MiB (6291456 bytes) or more.
			if (Runtime.getRuntime().totalMemory() >= 6291456L)
				break;
			// Any key opens the menu when fully unlocked, and otherwise the unlock message, state
			// 13.
			if (GameCanvas.keyState != 0) {
				GameCanvas.clearKeys();
				if (unlockFlags[3] > 0) {
					releaseTitle();
					GameCanvas.pushStates((byte) 6, (byte) 4);
					return;
				}
				releaseTitle();
				GameCanvas.pushStates((byte) 13, (byte) 4);
				return;
			}
			break;
		case 6:
			if (GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) {
				// Confirm runs the selected entry's action. The stack gets the new state plus a 4
				// marker, except for quit and continue.
				switch (menuActions[menuSelection]) {
				case 1:
					GameCanvas.pushStates((byte) 14, (byte) 4);
					return;
				case 3:
					GameCanvas.pushState(menuActions[menuSelection]);
					return;
				case 21:
					// Continue releases the menu and pushes the paused stage without a marker, so
					// it resumes with its loaded data. With no paused stage, the key falls through
					// to navigation.
					if (hasSavedState) {
						exitState(GameCanvas.peekState(false));
						GameCanvas.pushState(savedState);
						hasSavedState = false;
						return;
					}
					break;
				default:
					exitState(GameCanvas.peekState(false));
					GameCanvas.pushStates(menuActions[menuSelection], (byte) 4);
					return;
				}
			}
			// Up or left moves the selection back, and down or right moves it forward, wrapping at
			// both ends.
			if (GameCanvas.consumeKey(1, true) || GameCanvas.consumeKey(4, true)) {
				if (--menuSelection < 0)
					menuSelection = menuItems.length - 1;
			} else if (GameCanvas.consumeKey(2, true) || GameCanvas.consumeKey(8, true)) {
				if (++menuSelection >= menuItems.length)
					menuSelection = 0;
			}
			break;
		case 8:
			if (GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) {
				exitState(GameCanvas.peekState(false));
				GameCanvas.pushStates((byte) 23, (byte) 4);
				return;
			}
			break;
		case 9:
			if (GameCanvas.consumeKey(1, true)) {
				// Moving past either end of the level list wraps around.
				if (--levelCursor < 0) {
					levelCursor = unlockedLevels - 1;
					return;
				}
			} else if (GameCanvas.consumeKey(2, true)) {
				if (++levelCursor >= unlockedLevels) {
					levelCursor = 0;
					return;
				}
			} else {
				if (GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) {
					// Starting from level select skips all tutorials and clears the scores; level
					// 5 goes straight to a hotspot landing.
					for (int i = 0; i < 13; i++) {
						tutorialFlags[i] = true;
					}
					levelIndex = levelCursor;
					totalScore = positionScore = clearBonus = timeScore = 0;
					exitState(GameCanvas.peekState(false));
					byte nextState;
					if (levelIndex == 5) {
						stageType = 0;
						nextState = 22;
					} else {
						nextState = 1;
					}
					GameCanvas.pushStates(nextState, (byte) 4);
					return;
				}
				if (GameCanvas.consumeKey(64, true)) {
					exitState(GameCanvas.peekState(false));
					GameCanvas.pushStates((byte) 14, (byte) 4);
					return;
				}
			}
			break;
		case 10:
			if (GameCanvas.consumeKey(1, true)) {
				// Paging stops at the first and last page, and a redraw is requested only when the
				// page changes.
				if (helpPage == 0) {
					return;
				}
				helpPage--;
				if (helpPage < 0)
					helpPage = 0;
				panelDrawn = false;
			} else if (GameCanvas.consumeKey(2, true)) {
				if (helpPage + 1 == helpPageCount) {
					return;
				}
				helpPage++;
				if (helpPage >= helpPageCount)
					helpPage = helpPageCount - 1;
				panelDrawn = false;
			} else if (GameCanvas.consumeKey(64, true)) {
				exitState(GameCanvas.peekState(false));
				GameCanvas.pushStates((byte) 6, (byte) 4);
				return;
			}
			break;
		case 11:
			// Any direction flips the choice. Confirm stores and applies it; back leaves without
			// storing.
			if (GameCanvas.consumeKey(1, true) || GameCanvas.consumeKey(4, true)) {
				soundOption = !soundOption;
			} else if (GameCanvas.consumeKey(2, true) || GameCanvas.consumeKey(8, true)) {
				soundOption = !soundOption;
			} else if (GameCanvas.consumeKey(64, true)) {
				exitState(GameCanvas.peekState(false));
				GameCanvas.pushStates((byte) 6, (byte) 4);
				return;
			} else if (GameCanvas.consumeKey(32, true) || GameCanvas.consumeKey(16, true)) {
				soundEnabled = soundOption;
				saveSoundSetting();
				if (soundEnabled) {
					SoundPlayer.play(1);
				} else {
					SoundPlayer.stop();
				}
				exitState(GameCanvas.peekState(false));
				GameCanvas.pushStates((byte) 6, (byte) 4);
				return;
			}
			break;
		case 12:
			if (GameCanvas.consumeKey(64, true)) {
				exitState(GameCanvas.peekState(false));
				GameCanvas.pushStates((byte) 6, (byte) 4);
				return;
			}
			break;
		case 13:
			break;
		case 14:
			if (GameCanvas.consumeKey(1, true)) {
				// With no unlocked levels only the first row exists, so the cursor stays at 0.
				if (unlockedLevels == 0)
					return;
				if (--startCursor < 0) {
					startCursor = 1;
					return;
				}
			} else if (GameCanvas.consumeKey(2, true)) {
				if (unlockedLevels == 0)
					return;
				if (++startCursor >= 2) {
					startCursor = 0;
					return;
				}
			} else {
				if (GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) {
					// Entry 1 opens level select and marks returnToLevelSelect, so the score screen
					// comes back to level select.
					if (startCursor == 0) {
						returnToLevelSelect = false;
					} else {
						returnToLevelSelect = true;
						GameCanvas.pushStates((byte) 9, (byte) 4);
						return;
					}
					// Entry 0 starts a new game. Any paused stage is released, all tutorial flags
					// are cleared, and level 0 is entered through menuActions[menuSelection],
					// which is 1 when the menu's first entry led here.
					if (hasSavedState) {
						exitState(savedState);
						hasSavedState = false;
					}
					for (int i = 0; i < tutorialFlags.length; i++) {
						tutorialFlags[i] = false;
					}
					exitState(GameCanvas.peekState(false));
					levelIndex = 0;
					totalScore = positionScore = timeScore = positionScore = 0;
					GameCanvas.pushStates(menuActions[menuSelection], (byte) 4);
					return;
				}
				if (GameCanvas.consumeKey(64, true)) {
					exitState(GameCanvas.peekState(false));
					GameCanvas.pushStates((byte) 6, (byte) 4);
					return;
				}
			}
			break;
		case 18:
			// Retry after a failed landing: level 5 repeats the landing with its scores cleared,
			// and other levels restart stage 1, which reloads the level.
			if (GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) {
				byte nextState;
				if (levelIndex == 5) {
					positionScore = 0;
					clearBonus = 0;
					timeScore = 0;
					nextState = 22;
				} else {
					nextState = 1;
				}
				GameCanvas.pushStates(nextState, (byte) 4);
				return;
			}
			if (GameCanvas.consumeKey(64, true)) {
				GameCanvas.pushStates((byte) 6, (byte) 4);
				return;
			}
			break;
		case 22:
			// The assignment records on each frame whether key 2 is held; holding it also cancels
			// any pending turn.
			if (accelerating = GameCanvas.isKeyDown(2)) {
				if (levelIndex == 0) {
					if (tutorialFlags[10] && !tutorialFlags[11]) {
						tutorialFlags[11] = true;
					}
				}
				lastKey = -1;
				holdTimer = 0;
				return;
			} else if (GameCanvas.isKeyDown(4)) {
				handleKeyHold(4);
				return;
			} else if (GameCanvas.isKeyDown(8)) {
				handleKeyHold(8);
				return;
			} else if (GameCanvas.consumeKey(64, true)) {
				// Back pauses the landing the same way stage 1 does.
				lastKey = -1;
				holdTimer = 0;
				savedState = GameCanvas.peekState(false);
				hasSavedState = true;
				GameCanvas.pushStates((byte) 6, (byte) 4);
				return;
			} else if (GameCanvas.consumeKey(16, true)) {
				// Key 16 completes landing tutorial step 12 and starts motion.
				if (levelIndex == 0) {
					if (tutorialFlags[11] && !tutorialFlags[12]) {
						tutorialFlags[12] = true;
						gameRunning = true;
					}
				}
				break;
			} else {
				// With no key held, turn pacing resets, so the next turn press starts a fresh
				// delay.
				lastKey = -1;
				holdTimer = 0;
			}
			break;
		case 23:
			if (GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) {
				exitState(GameCanvas.peekState(false));
				// After play that started from level select, the score screen goes back there.
				if (returnToLevelSelect) {
					GameCanvas.pushStates((byte) 9, (byte) 4);
					returnToLevelSelect = false;
					return;
				}
				byte nextState;
				// stageType 0 means a successful hotspot landing: the level advances, and unlocked
				// levels grow to include it, up to 8. Example: clearing level 3 with 3 unlocked
				// sets 5 unlocked.
				if (stageType == 0) {
					levelIndex++;
					if (levelIndex >= unlockedLevels) {
						unlockedLevels = levelIndex + 1;
						if (unlockedLevels > 8) {
							unlockedLevels = 8;
						}
						saveUnlockedLevels();
					}
					// After level 7 the run ends. A new high score pushes the menu and then state
					// 15 and opens name entry; otherwise the menu opens.
					if (levelIndex >= 8) {
						insertHighScore(totalScore);
						if (newHighScore) {
							exitState(GameCanvas.peekState(false));
							GameCanvas.pushStates((byte) 6, (byte) 15);
							appMIDlet.midlet.showNameEntry();
							return;
						}
						GameCanvas.pushStates((byte) 6, (byte) 4);
						return;
					}
					if (levelIndex == 5) {
						positionScore = 0;
						clearBonus = 0;
						timeScore = 0;
						nextState = 22;
					} else {
						nextState = 1;
					}
				} else {
					// Any other outcome ends the run with the same high score check.
					insertHighScore(totalScore);
					if (newHighScore) {
						exitState(GameCanvas.peekState(false));
						GameCanvas.pushStates((byte) 6, (byte) 15);
						appMIDlet.midlet.showNameEntry();
						return;
					}
					nextState = 6;
				}
				GameCanvas.pushStates(nextState, (byte) 4);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Paces turns while left or right is held. A new key arms 1000 ms and does not turn; each
	 * later frame takes 100 ms off, and at 0 it turns one step and rearms. So a held key first
	 * turns after ten further frames, then every ten frames. drawHeroLanding shows the turning
	 * pose while the timer is positive.
	 */
	private static void handleKeyHold(int direction){
		if (lastKey != direction) {
			lastKey = direction;
			holdTimer = 1000;
			return;
		}
		if (holdTimer > 0) {
			holdTimer = (int) (holdTimer - frameMillis);
			if (holdTimer < 0)
				holdTimer = 0;
		}
		if (holdTimer <= 0) {
			switch (lastKey) {
			case 4:
				if (levelIndex == 0) {
					if (!tutorialFlags[9])
						tutorialFlags[9] = true;
				}
				if (--facing < 0)
					facing = 7;
				break;
			case 8:
				if (levelIndex == 0) {
					if (tutorialFlags[9] && !tutorialFlags[10])
						tutorialFlags[10] = true;
				}
				if (++facing >= 8)
					facing = 0;
				break;
			}
			holdTimer = 1000;
		}
	}

	/**
	 * For hotspot landings, when the target is not under the player, draws a 15x15 arrow 30 px
	 * from the hitbox pointing toward it. Image 26 is used for diagonal positions and image 25 for
	 * straight ones, with the quarter turn chosen by which side of the hitbox the target lies on.
	 */
	private static void drawDirectionIndicator(Graphics g){
		if (stageType != 0)
			return;
		if (!GameAssets.rectsOverlap(playerHitbox[indexX], playerHitbox[indexY], playerHitbox[indexWidth], playerHitbox[indexHeight], mapTileRect[indexX], mapTileRect[indexY],
				mapTileRect[indexWidth], mapTileRect[indexHeight])) {
			Image arrowImage;
			int directionFrame;
			// Target lies wholly above the hitbox; the inner tests split it into left, right or
			// level.
			if (mapTileRect[indexY] + mapTileRect[indexHeight] < playerHitbox[indexY]) {
				if (mapTileRect[indexX] + mapTileRect[indexWidth] < playerHitbox[indexX]) {
					arrowImage = GameAssets.getImage((byte) 26);
					directionFrame = 3;
					indicatorRect[indexX] = playerHitbox[indexX] - 30 - 15;
					indicatorRect[indexY] = playerHitbox[indexY] - 30 - 15;
				} else if (mapTileRect[indexX] > playerHitbox[indexX] + playerHitbox[indexWidth]) {
					arrowImage = GameAssets.getImage((byte) 26);
					directionFrame = 0;
					indicatorRect[indexX] = playerHitbox[indexX] + playerHitbox[indexWidth] + 30;
					indicatorRect[indexY] = playerHitbox[indexY] - 30;
				} else {
					arrowImage = GameAssets.getImage((byte) 25);
					directionFrame = 0;
					indicatorRect[indexX] = playerHitbox[indexX] + (playerHitbox[indexWidth] - 15 >> 1);
					indicatorRect[indexY] = playerHitbox[indexY] - 30;
				}
			} else if (mapTileRect[indexY] > playerHitbox[indexY] + playerHitbox[indexHeight]) {
				// Target lies wholly below the hitbox; same split as above.
				if (mapTileRect[indexX] + mapTileRect[indexWidth] < playerHitbox[indexX]) {
					arrowImage = GameAssets.getImage((byte) 26);
					directionFrame = 2;
					indicatorRect[indexX] = playerHitbox[indexX] - 30 - 15;
					indicatorRect[indexY] = playerHitbox[indexY] + playerHitbox[indexHeight] + 30;
				} else if (mapTileRect[indexX] > playerHitbox[indexX] + playerHitbox[indexWidth]) {
					arrowImage = GameAssets.getImage((byte) 26);
					directionFrame = 1;
					indicatorRect[indexX] = playerHitbox[indexX] + playerHitbox[indexWidth] + 30;
					indicatorRect[indexY] = playerHitbox[indexY] + playerHitbox[indexHeight] + 30;
				} else {
					arrowImage = GameAssets.getImage((byte) 25);
					directionFrame = 2;
					indicatorRect[indexX] = playerHitbox[indexX] + (playerHitbox[indexWidth] - 15 >> 1);
					indicatorRect[indexY] = playerHitbox[indexY] + playerHitbox[indexHeight] + 30;
				}
			} else {
				// Target is level with the hitbox, so only right or left remain.
				if (mapTileRect[indexX] > playerHitbox[indexX] + playerHitbox[indexWidth]) {
					arrowImage = GameAssets.getImage((byte) 25);
					directionFrame = 1;
					indicatorRect[indexX] = playerHitbox[indexX] + playerHitbox[indexWidth] + 30;
				} else {
					arrowImage = GameAssets.getImage((byte) 25);
					directionFrame = 3;
					indicatorRect[indexX] = playerHitbox[indexX] - 30;
				}
				indicatorRect[indexY] = playerHitbox[indexY] + (playerHitbox[indexHeight] - 15 >> 1);
			}
			// Clipped to the view, so the arrow never covers the HUD bar.
			g.setClip(viewRect[indexX], viewRect[indexY], viewRect[indexWidth], viewRect[indexHeight]);
			g.drawRegion(arrowImage, 0, 0, 15, 15, spriteTransforms[directionFrame], indicatorRect[indexX], indicatorRect[indexY], 0);
		}
	}

	/**
	 * Runs on each moving frame of stage 1. Before an item's trigger distance the item grows
	 * through the wordData scale rows; at that distance it is resolved once against the hitbox,
	 * and then the next item is looked for.
	 */
	private static void updateItems(){
		// No item placed yet, so try to place one.
		if (wordListIndex == -1) {
			spawnItem(distanceLeft);
			return;
		}

		int triggerDistance = wordListData.getInt(4, wordListIndex);
		int wordIndex = wordItemIndex;
		// The item is passed on the first frame that distanceLeft drops below its trigger
		// distance.
		if (distanceLeft < triggerDistance) {
			if (!itemTriggered
					&& GameAssets.rectsOverlap(playerHitbox[indexX], playerHitbox[indexY], playerHitbox[indexWidth], playerHitbox[indexHeight], wordItemRect[indexX], wordItemRect[indexY],
							wordItemRect[indexWidth], wordItemRect[indexHeight])) {
				itemTriggered = true;
				int value = wordListData.getInt(5, wordListIndex);
				switch (value) {
				// 27 has no effect; 28 and 29 start a hero effect and reset the pose.
				case 27:
					break;
				case 28:
					effectType = 1;
					effectTimer = 3000;
					effectFrame = 0;
					moveStep = 0;
					break;
				case 29:
					effectType = 2;
					effectTimer = 2000;
					effectFrame = 0;
					moveStep = 0;
					break;
				default:
					// A letter hit marks the next slot collected and adds 20 to timeScore, with a
					// one-time hint.
					letterCollected[letterCount++] = true;
					timeScore += 20;
					if (!tutorialFlags[6]) {
						highlightVisible = false;
						popupCentered = true;
						popupVisible = true;
						gameRunning = false;
						tutorialFlags[6] = true;
						popupLines = GameAssets.wrapText(GameCanvas.smallFont, "组成单词额外奖励。", popupRect[indexWidth]);
					}
					break;
				}
			} else if (!itemTriggered && wordListData.getInt(5, wordListIndex) < 27) {
				// A letter passed without touching still uses up its slot and cancels the score
				// boost.
				itemTriggered = true;
				scoreBoost = false;
				letterCount++;
			}
			// Each frame below the trigger distance asks spawnItem for the next item. While none
			// is in range, the passed item's tile is dropped and the item stays resolved.
			spawnItem(distanceLeft);
			if (wordIndex == wordItemIndex) {
				wordTiles[wordIndex] = null;
				itemTriggered = true;
			}
			return;
		}
		// Not passed yet: pick the scale row for the remaining distance, and rescale when the row
		// changes.
		int index = findItemIndex();
		if (wordItemIndex != index) {
			loadItemImage(index);
			wordItemIndex = index;
		}
	}

	/**
	 * Stage 1 motion for one frame. It moves speed toward the mode's target, shifts the map,
	 * overlay and item in modes 1 and 5, lowers distanceLeft, updates items, then swaps in the
	 * next tile when a scale threshold is crossed.
	 */
	private static void updateMotion(){
		if (!gameRunning)
			return;
		moveTimer = (int) (moveTimer + frameMillis);
		switch (moveStep) {
		case 0:
		case 3:
			// Speed steps by 2 toward maxSpeeds[0] and clamps there; extraSpeed is drawn from
			// randomInt(1, 19).
			if (scrollSpeed < maxSpeeds[0]) {
				scrollSpeed += 2;
				if (scrollSpeed >= maxSpeeds[0])
					scrollSpeed = maxSpeeds[0];
			} else if (scrollSpeed > maxSpeeds[0]) {
				scrollSpeed -= 2;
				if (scrollSpeed <= maxSpeeds[0])
					scrollSpeed = maxSpeeds[0];
			}
			extraSpeed = GameAssets.randomInt(1, 19);
			break;
		case 1:
			if (scrollSpeed < maxSpeeds[0]) {
				scrollSpeed += 2;
				if (scrollSpeed >= maxSpeeds[0])
					scrollSpeed = maxSpeeds[0];
			} else if (scrollSpeed > maxSpeeds[0]) {
				scrollSpeed -= 2;
				if (scrollSpeed <= maxSpeeds[0])
					scrollSpeed = maxSpeeds[0];
			}
			extraSpeed = 10;
			moveTimer = 0;
			// Mode 1 pushes the map, overlay and item 2 px according to facing, or 1 px on each
			// axis for diagonals; facing 0 moves them down.
			switch (facing) {
			case 0:
				mapTileRect[indexY] += 2;
				cellRect[indexY] += 2;
				wordItemRect[indexY] += 2;
				break;
			case 1:
				mapTileRect[indexY]++;
				mapTileRect[indexX]--;
				cellRect[indexY]++;
				cellRect[indexX]--;
				wordItemRect[indexY]++;
				wordItemRect[indexX]--;
				break;
			case 2:
				mapTileRect[indexX] -= 2;
				cellRect[indexX] -= 2;
				wordItemRect[indexX] -= 2;
				break;
			case 3:
				mapTileRect[indexY]--;
				mapTileRect[indexX]--;
				cellRect[indexY]--;
				cellRect[indexX]--;
				wordItemRect[indexY]--;
				wordItemRect[indexX]--;
				break;
			case 4:
				mapTileRect[indexY] -= 2;
				cellRect[indexY] -= 2;
				wordItemRect[indexY] -= 2;
				break;
			case 5:
				mapTileRect[indexY]--;
				mapTileRect[indexX]++;
				cellRect[indexY]--;
				cellRect[indexX]++;
				wordItemRect[indexY]--;
				wordItemRect[indexX]++;
				break;
			case 6:
				mapTileRect[indexX] += 2;
				cellRect[indexX] += 2;
				wordItemRect[indexX] += 2;
				break;
			case 7:
				mapTileRect[indexY]++;
				mapTileRect[indexX]++;
				cellRect[indexY]++;
				cellRect[indexX]++;
				wordItemRect[indexY]++;
				wordItemRect[indexX]++;
				break;
			}
			break;
		case 2:
		case 4:
			// Example: speed 80 in mode 2 targets 55 and falls by 2 each frame, from 78 down to
			// 56, then clamps to 55.
			if (scrollSpeed < maxSpeeds[1]) {
				scrollSpeed += 2;
				if (scrollSpeed >= maxSpeeds[1])
					scrollSpeed = maxSpeeds[1];
			} else if (scrollSpeed > maxSpeeds[1]) {
				scrollSpeed -= 2;
				if (scrollSpeed <= maxSpeeds[1])
					scrollSpeed = maxSpeeds[1];
			}
			extraSpeed = GameAssets.randomInt(10, 29);
			break;
		case 5:
			if (scrollSpeed < maxSpeeds[0]) {
				scrollSpeed += 2;
				if (scrollSpeed >= maxSpeeds[0])
					scrollSpeed = maxSpeeds[0];
			} else if (scrollSpeed > maxSpeeds[0]) {
				scrollSpeed -= 2;
				if (scrollSpeed <= maxSpeeds[0])
					scrollSpeed = maxSpeeds[0];
			}
			extraSpeed = 10;
			moveTimer = 0;
			// Mode 5 moves them the opposite way to mode 1 for the same facing.
			switch (facing) {
			case 0:
				mapTileRect[indexY] -= 2;
				cellRect[indexY] -= 2;
				wordItemRect[indexY] -= 2;
				break;
			case 1:
				mapTileRect[indexY]--;
				mapTileRect[indexX]++;
				cellRect[indexY]--;
				cellRect[indexX]++;
				wordItemRect[indexY]--;
				wordItemRect[indexX]++;
				break;
			case 2:
				mapTileRect[indexX] += 2;
				cellRect[indexX] += 2;
				wordItemRect[indexX] += 2;
				break;
			case 3:
				mapTileRect[indexY]++;
				mapTileRect[indexX]++;
				cellRect[indexY]++;
				cellRect[indexX]++;
				wordItemRect[indexY]++;
				wordItemRect[indexX]++;
				break;
			case 4:
				mapTileRect[indexY] += 2;
				cellRect[indexY] += 2;
				wordItemRect[indexY] += 2;
				break;
			case 5:
				mapTileRect[indexY]++;
				mapTileRect[indexX]--;
				cellRect[indexY]++;
				cellRect[indexX]--;
				wordItemRect[indexY]++;
				wordItemRect[indexX]--;
				break;
			case 6:
				mapTileRect[indexX] -= 2;
				cellRect[indexX] -= 2;
				wordItemRect[indexX] -= 2;
				break;
			case 7:
				mapTileRect[indexY]--;
				mapTileRect[indexX]--;
				cellRect[indexY]--;
				cellRect[indexX]--;
				wordItemRect[indexY]--;
				wordItemRect[indexX]--;
				break;
			}
			break;
		}
		// Example: 55 + 20 removes 7 from distanceLeft.
		distanceLeft -= (scrollSpeed + extraSpeed) / 10;
		updateItems();
		int index = findTileIndex();
		if (mapTileIndex != index) {
			// For a new scale row, builds the tile if it is missing, then recentres by half the
			// size change so the map grows about its centre. Example: going from 100 to 120 px
			// wide moves x 10 px left.
			if (levelIndex != 2) {
				if (mapTiles[index] == null) {
					mapTiles[mapTileIndex] = null;
					mapTiles[index] = scaleImageByRatio(mapImage, mapData.getInt(2, index), mapData.getInt(3, index));
				}
				int dw = mapTiles[index].getWidth() - mapTileRect[indexWidth];
				int dh = mapTiles[index].getHeight() - mapTileRect[indexHeight];
				mapTileRect[indexX] -= dw >> 1;
				mapTileRect[indexY] -= dh >> 1;
				mapTileRect[indexWidth] = mapTiles[index].getWidth();
				mapTileRect[indexHeight] = mapTiles[index].getHeight();
				mapTiles[mapTileIndex] = null;
				mapTileIndex = index;
				// Reaching cellIndex's row scales the cell overlay and places it at hotspot row
				// 0's x and y, scaled by the cell ratio. cellIndex then steps down, which is what
				// drawState's plus-one test expects.
				if (mapTileIndex == cellIndex) {
					if (cellIndex + 1 < cellData.rowCount) {
						cellTiles[cellIndex + 1] = null;
					}
					if (cellTiles[cellIndex] == null) {
						cellTiles[cellIndex] = scaleImageByRatio(cellImage, cellData.getInt(2, cellIndex), cellData.getInt(3, cellIndex));
					}
					cellRect[indexWidth] = cellTiles[cellIndex].getWidth();
					cellRect[indexHeight] = cellTiles[cellIndex].getHeight();
					// Example: hotspot x 40 with a cell ratio of 3/2 puts the overlay 60 px right
					// of the tile's x.
					cellRect[indexX] = mapTileRect[indexX] + hotspotData.getInt(0, 0) * cellData.getInt(2, cellIndex) / cellData.getInt(3, cellIndex);
					cellRect[indexY] = mapTileRect[indexY] + hotspotData.getInt(1, 0) * cellData.getInt(2, cellIndex) / cellData.getInt(3, cellIndex);
					cellIndex--;
				}
			} else {
				// Level 2 has no tiles, so only the index is tracked.
				mapTileIndex = index;
			}
			System.gc();
		}
	}

	/**
	 * Stage 22 motion: speed is capped at landingMaxSpeeds[0] and decays by 2 per frame down to
	 * about 10. The map drifts 2 px per frame toward moveDirection plus 3 px (2 diagonally) by facing.
	 */
	private static void updateLandingMotion(){
		if (!gameRunning)
			return;
		if (cooldown > 0)
			cooldown--;
		moveTimer = (int) (moveTimer + frameMillis);
		if (scrollSpeed > landingMaxSpeeds[0])
			scrollSpeed = landingMaxSpeeds[0];
		if (scrollSpeed > 10)
			scrollSpeed -= 2;
		// Drift: direction 0 moves the map down 2 px, so the view moves up, matching the up arrow
		// that drawShape draws for direction 0.
		switch (moveDirection) {
		case 0:
			mapTileRect[indexY] += 2;
			break;
		case 1:
			mapTileRect[indexY]++;
			mapTileRect[indexX]--;
			break;
		case 2:
			mapTileRect[indexX] -= 2;
			break;
		case 3:
			mapTileRect[indexY]--;
			mapTileRect[indexX]--;
			break;
		case 4:
			mapTileRect[indexY] -= 2;
			break;
		case 5:
			mapTileRect[indexY]--;
			mapTileRect[indexX]++;
			break;
		case 6:
			mapTileRect[indexX] += 2;
			break;
		case 7:
			mapTileRect[indexY]++;
			mapTileRect[indexX]++;
			break;
		}
		// Facing adds 3 px along a straight axis, or 2 px on each axis for diagonals.
		switch (facing) {
		case 0:
			mapTileRect[indexY] += 3;
			break;
		case 1:
			mapTileRect[indexY] += 2;
			mapTileRect[indexX] -= 2;
			break;
		case 2:
			mapTileRect[indexX] -= 3;
			break;
		case 3:
			mapTileRect[indexY] -= 2;
			mapTileRect[indexX] -= 2;
			break;
		case 4:
			mapTileRect[indexY] -= 3;
			break;
		case 5:
			mapTileRect[indexY] -= 2;
			mapTileRect[indexX] += 2;
			break;
		case 6:
			mapTileRect[indexX] += 3;
			break;
		case 7:
			mapTileRect[indexY] += 2;
			mapTileRect[indexX] += 2;
			break;
		}
		if (reverseMove) {
			switch (facing) {
			case 0:
				mapTileRect[indexY] += 2;
				break;
			case 1:
				mapTileRect[indexY]++;
				mapTileRect[indexX]--;
				break;
			case 2:
				mapTileRect[indexX] -= 2;
				break;
			case 3:
				mapTileRect[indexY]--;
				mapTileRect[indexX]--;
				break;
			case 4:
				mapTileRect[indexY] -= 2;
				break;
			case 5:
				mapTileRect[indexY]--;
				mapTileRect[indexX]++;
				break;
			case 6:
				mapTileRect[indexX] += 2;
				break;
			case 7:
				mapTileRect[indexY]++;
				mapTileRect[indexX]++;
				break;
			}
		}
		// extraSpeed ranges over randomInt(5, 15) while accelerating and randomInt(0, 5)
		// otherwise. Example: speed 10 plus extra 12 removes 2.
		extraSpeed = GameAssets.randomInt(accelerating ? 5 : 0, accelerating ? 15 : 5);
		distanceLeft -= (scrollSpeed + extraSpeed) / 10;
		int index = findTileIndex();
		// Same tile swap as in stage 1, without the cell overlay.
		if (mapTileIndex != index) {
			if (mapTiles[index] == null) {
				mapTiles[mapTileIndex] = null;
				mapTiles[index] = scaleImageByRatio(mapImage, mapData.getInt(2, index), mapData.getInt(3, index));
			}
			int dw = mapTiles[index].getWidth() - mapTileRect[indexWidth];
			int dh = mapTiles[index].getHeight() - mapTileRect[indexHeight];
			mapTileRect[indexX] -= dw >> 1;
			mapTileRect[indexY] -= dh >> 1;
			mapTileRect[indexWidth] = mapTiles[index].getWidth();
			mapTileRect[indexHeight] = mapTiles[index].getHeight();
			mapTiles[mapTileIndex] = null;
			mapTileIndex = index;
			System.gc();
		}
		// Example of the respawn below: with facing 0, the target is placed just above the view,
		// at a random x left of the centre.
		if (stageType != 0) {
			if (GameAssets.rectsOverlap(mapTileRect[indexX], mapTileRect[indexY], mapTileRect[indexWidth], mapTileRect[indexHeight], viewRect[indexX], viewRect[indexY], viewRect[indexWidth],
					viewRect[indexHeight]))
				return;
			// 目标离开视野后，从下落方向的另一侧重新出现
			mapDirection = GameAssets.randomInt(0, 3);
			switch (facing) {
			case 0:
				mapTileRect[indexX] = GameCanvas.centerX - GameAssets.randomInt(5, mapTileRect[indexWidth]);
				mapTileRect[indexY] = viewRect[indexY] - mapTileRect[indexHeight];
				break;
			case 1:
				mapTileRect[indexX] = GameCanvas.screenWidth - GameAssets.randomInt(25, mapTileRect[indexWidth]);
				mapTileRect[indexY] = viewRect[indexY] - mapTileRect[indexHeight];
				break;
			case 2:
				mapTileRect[indexX] = GameCanvas.screenWidth;
				mapTileRect[indexY] = GameCanvas.centerY - GameAssets.randomInt(5, mapTileRect[indexHeight]);
				break;
			case 3:
				mapTileRect[indexX] = GameCanvas.screenWidth;
				mapTileRect[indexY] = GameCanvas.screenHeight - GameAssets.randomInt(25, mapTileRect[indexHeight]);
				break;
			case 4:
				mapTileRect[indexX] = GameCanvas.centerX - GameAssets.randomInt(5, mapTileRect[indexWidth]);
				mapTileRect[indexY] = GameCanvas.screenHeight;
				break;
			case 5:
				mapTileRect[indexX] = -GameAssets.randomInt(5, mapTileRect[indexWidth]);
				mapTileRect[indexY] = GameCanvas.screenHeight;
				break;
			case 6:
				mapTileRect[indexX] = -mapTileRect[indexWidth];
				mapTileRect[indexY] = GameCanvas.centerY - GameAssets.randomInt(5, mapTileRect[indexHeight]);
				break;
			case 7:
				mapTileRect[indexX] = -mapTileRect[indexWidth];
				mapTileRect[indexY] = viewRect[indexY] - GameAssets.randomInt(5, mapTileRect[indexHeight]);
				break;
			}
		}
	}

	/**
	 * Draws an arrow for direction 0 to 7 inside a width by height box, clipped one pixel
	 * wider on each side.
	 */
	private static void drawShape(Graphics g, int x, int y, int width, int height, int direction, int color){
		g.setClip(x - 1, y - 1, width + 2, height + 2);
		g.setColor(color);
		// Directions run clockwise from 0, which points up: 2 is right, 4 down, 6 left, and the
		// odd values are the diagonals between them.
		switch (direction) {
		case 0:
			g.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
			g.drawLine(x, y + (height >> 1), x + (width >> 1), y);
			g.drawLine(x + (width >> 1), y, x + width, y + (height >> 1));
			break;
		case 1:
			g.drawLine(x, y + height, x + width, y);
			g.drawLine(x, y, x + width, y);
			g.drawLine(x + width, y, x + width, y + height);
			break;
		case 2:
			g.drawLine(x, y + (height >> 1), x + width, y + (height >> 1));
			g.drawLine(x + (width >> 1), y, x + width, y + (height >> 1));
			g.drawLine(x + width, y + (height >> 1), x + (width >> 1), y + height);
			break;
		case 3:
			g.drawLine(x, y, x + width, y + height);
			g.drawLine(x + width, y, x + width, y + height);
			g.drawLine(x, y + height, x + width, y + height);
			break;
		case 4:
			g.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
			g.drawLine(x, y + (height >> 1), x + (width >> 1), y + height);
			g.drawLine(x + width, y + (height >> 1), x + (width >> 1), y + height);
			break;
		case 5:
			g.drawLine(x + width, y, x, y + height);
			g.drawLine(x, y, x, y + height);
			g.drawLine(x, y + height, x + width, y + height);
			break;
		case 6:
			g.drawLine(x, y + (height >> 1), x + width, y + (height >> 1));
			g.drawLine(x, y + (height >> 1), x + (width >> 1), y);
			g.drawLine(x, y + (height >> 1), x + (width >> 1), y + height);
			break;
		case 7:
			g.drawLine(x, y, x + width, y + height);
			g.drawLine(x, y, x + width, y);
			g.drawLine(x, y, x, y + height);
			break;
		}
	}

	/**
	 * Draws a prompt by index at x and y with the given anchor. With blink set, it draws only on
	 * calls where the shared toggle turns on. The clip is reset first, since prompts are often
	 * drawn right after clipped map drawing.
	 */
	private static void drawPromptLabel(Graphics g, int index, int x, int y, int color, int align, boolean blink){
		if (blink) {
			blinkOn = !blinkOn;
			if (!blinkOn)
				return;
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(color);
		g.drawString(promptLabels[index], x, y, align);
	}

	/**
	 * Draws popupLines one font height apart; with popupCentered, each line is centred and startX
	 * is ignored. popupLines must be non-null.
	 */
	private static void drawPopupText(Graphics g, int startX, int startY, int color){
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(color);
		for (int i = 0; i < popupLines.length; i++) {
			if (popupCentered) {
				startX = GameCanvas.centerX - (GameCanvas.smallFont.stringWidth(popupLines[i]) >> 1);
			}
			g.drawString(popupLines[i], startX, startY, 0);
			startY += GameCanvas.smallFont.getHeight();
		}
	}

	/**
	 * Searches down from the current row for the first row whose threshold distanceLeft still
	 * meets, so the index never rises; row 0 is the fallback. Example: if row 4 needs 3000 and row
	 * 3 needs 2000, a distance of 2500 gives 3.
	 */
	private static int findTileIndex(){
		for (int i = mapTileIndex; i > 0; i--) {
			if (distanceLeft >= mapData.getInt(0, i)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Same downward search over wordData, measured on how far the player still is above the item's
	 * trigger distance. Example: distance 3150 with trigger 3000 compares 150 with the thresholds.
	 */
	private static int findItemIndex(){
		for (int i = wordItemIndex; i > 0; i--) {
			if (distanceLeft - wordListData.getInt(4, wordListIndex) >= wordData.getInt(0, i)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Converts the view centre to source-map coordinates and tests an 8x8 box around it against
	 * each hotspot row in order. The first hit wins; -1 means no hit or no table.
	 */
	private static int findHotspotIndex(){
		if (hotspotData == null) {
			return -1;
		}
		int offsetX = GameCanvas.centerX - mapTileRect[indexX];
		int offsetY = (GameCanvas.screenHeight - topBarRect[indexHeight] >> 1) - mapTileRect[indexY] + topBarRect[indexHeight];
		// Undoes row 0's scale by multiplying by column 3 over column 2. Example: 60 px into the
		// tile with column 2 at 3 and column 3 at 2 gives 40.
		int mapX = offsetX * mapData.getInt(3, 0) / mapData.getInt(2, 0);
		int mapY = offsetY * mapData.getInt(3, 0) / mapData.getInt(2, 0);
		int targetX = mapX - 4;
		int targetY = mapY - 4;
		for (int i = 0; i < hotspotData.rowCount; i++) {
			if (GameAssets.rectsOverlap(targetX, targetY, 8, 8, hotspotData.getInt(0, i), hotspotData.getInt(1, i), hotspotData.getInt(2, i),
					hotspotData.getInt(3, i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Even facings use front frames and odd facings back frames, turned by facing / 2 quarter
	 * turns, with moveStep picking the frame. Effects override the frame: effect 1 cycles frames 1
	 * to 7 then 0, and effect 2 alternates frames 9 and 8. The effect timer drops 100 per call, so
	 * 3000 ms lasts 30 frames.
	 */
	private static void drawHero(Graphics g){
		Image sprite = null;
		int transform = 0;
		switch (facing) {
		case 0:
			sprite = heroFrontFrames[moveStep];
			transform = spriteTransforms[0];
			break;
		case 1:
			sprite = heroBackFrames[moveStep];
			transform = spriteTransforms[0];
			break;
		case 2:
			sprite = heroFrontFrames[moveStep];
			transform = spriteTransforms[1];
			break;
		case 3:
			sprite = heroBackFrames[moveStep];
			transform = spriteTransforms[1];
			break;
		case 4:
			sprite = heroFrontFrames[moveStep];
			transform = spriteTransforms[2];
			break;
		case 5:
			sprite = heroBackFrames[moveStep];
			transform = spriteTransforms[2];
			break;
		case 6:
			sprite = heroFrontFrames[moveStep];
			transform = spriteTransforms[3];
			break;
		case 7:
			sprite = heroBackFrames[moveStep];
			transform = spriteTransforms[3];
			break;
		}
		switch (effectType) {
		case 1:
			effectFrame++;
			if (effectFrame > 7) {
				effectFrame = 0;
			}
			sprite = facing % 2 == 0 ? heroFrontFrames[effectFrame] : heroBackFrames[effectFrame];
			break;
		case 2:
			effectFrame++;
			if (effectFrame % 2 == 0) {
				sprite = facing % 2 == 0 ? heroFrontFrames[8] : heroBackFrames[8];
			} else {
				sprite = facing % 2 == 0 ? heroFrontFrames[9] : heroBackFrames[9];
			}
			break;
		}
		if (effectTimer > 0) {
			effectTimer = (int) (effectTimer - frameMillis);
			if (effectTimer <= 0) {
				effectTimer = 0;
				effectType = 0;
			}
		}
		// Draws a 40 px region centred in the view.
		g.drawRegion(sprite, 0, 0, heroFrameSize, heroFrameSize, transform, (viewRect[indexWidth] >> 1) + viewRect[indexX], (viewRect[indexHeight] >> 1) + viewRect[indexY], Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Uses pose 2 or 3 while a turn is pending (2 after key 8, 3 otherwise), else pose 0 when
	 * accelerating and pose 1 when not; the turn is chosen as in drawHero.
	 */
	private static void drawHeroLanding(Graphics g){
		Image sprite = null;
		int transform = 0;
		if (++animTick >= 4) {
			animTick = 0;
		}
		switch (facing) {
		case 0:
			sprite = holdTimer > 0 ? heroFrontFrames[lastKey == 8 ? 2 : 3] : heroFrontFrames[accelerating ? 0 : 1];
			transform = spriteTransforms[0];
			break;
		case 1:
			sprite = holdTimer > 0 ? heroBackFrames[lastKey == 8 ? 2 : 3] : heroBackFrames[accelerating ? 0 : 1];
			transform = spriteTransforms[0];
			break;
		case 2:
			sprite = holdTimer > 0 ? heroFrontFrames[lastKey == 8 ? 2 : 3] : heroFrontFrames[accelerating ? 0 : 1];
			transform = spriteTransforms[1];
			break;
		case 3:
			sprite = holdTimer > 0 ? heroBackFrames[lastKey == 8 ? 2 : 3] : heroBackFrames[accelerating ? 0 : 1];
			transform = spriteTransforms[1];
			break;
		case 4:
			sprite = holdTimer > 0 ? heroFrontFrames[lastKey == 8 ? 2 : 3] : heroFrontFrames[accelerating ? 0 : 1];
			transform = spriteTransforms[2];
			break;
		case 5:
			sprite = holdTimer > 0 ? heroBackFrames[lastKey == 8 ? 2 : 3] : heroBackFrames[accelerating ? 0 : 1];
			transform = spriteTransforms[2];
			break;
		case 6:
			sprite = holdTimer > 0 ? heroFrontFrames[lastKey == 8 ? 2 : 3] : heroFrontFrames[accelerating ? 0 : 1];
			transform = spriteTransforms[3];
			break;
		case 7:
			sprite = holdTimer > 0 ? heroBackFrames[lastKey == 8 ? 2 : 3] : heroBackFrames[accelerating ? 0 : 1];
			transform = spriteTransforms[3];
			break;
		}
		g.drawRegion(sprite, 0, 0, landingHeroSize, landingHeroSize, transform, (viewRect[indexWidth] >> 1) + viewRect[indexX], (viewRect[indexHeight] >> 1) + viewRect[indexY], Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Loads front and back frames by number from the hero folder, adding 2 to loadProgress and
	 * redrawing the bar after each image. An image that fails to load leaves its slot null, and
	 * the loop carries on.
	 */
	private static void loadHeroFrames(){
		heroFrontFrames = new Image[heroFrameCount];
		heroBackFrames = new Image[heroFrameCount];
		for (int i = -1; i++ < heroFrameCount;) {
			try {
				heroFrontFrames[i] = Image.createImage("/hero/a" + i + ".png");
				loadProgress += 2;
				refreshProgress();
				heroBackFrames[i] = Image.createImage("/hero/b" + i + ".png");
				loadProgress += 2;
				refreshProgress();
			} catch (Exception e) {
			}
		}
	}

	private static void loadLandingHeroFrames(){
		heroFrontFrames = new Image[landingHeroFrameCount];
		heroBackFrames = new Image[landingHeroFrameCount];
		for (int i = -1; i++ < landingHeroFrameCount;) {
			try {
				heroFrontFrames[i] = Image.createImage("/hero/m" + i + ".png");
				loadProgress += 2;
				refreshProgress();
				heroBackFrames[i] = Image.createImage("/hero/n" + i + ".png");
				loadProgress += 2;
				refreshProgress();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resets the level's letter row and loads the map, word and item tables; for levels other than
	 * 2 it also loads the cell and hotspot tables and the first scaled tile. It then sets the
	 * start distance, speed, pose and a random drift, bumping progress as parts load.
	 */
	private static void loadStage(int level){
		levelCardTimer = 0;
		popupVisible = false;
		highlightVisible = false;
		wordLetters = levelWords[level].toCharArray();
		letterCollected = new boolean[wordLetters.length];
		letterCount = 0;
		letterImages = new Image[wordLetters.length];
		letterHighlightImages = new Image[wordLetters.length];
		for (int i = 0; i < wordLetters.length; i++) {
			try {
				// Letters name their image files, so each letter needs a /b/ and an /r/ image; a
				// missing one is reported and left null.
				letterImages[i] = Image.createImage("/b/" + wordLetters[i] + ".png");
				letterHighlightImages[i] = Image.createImage("/r/" + wordLetters[i] + ".png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loadProgress++;
		refreshProgress();
		mapData = new SetupTable("/map.stp");
		wordData = new SetupTable("/word.stp");
		wordListData = new SetupTable("/word/w" + level + ".stp");
		// -1 means no item has been placed yet.
		wordListIndex = -1;
		wordItemIndex = -1;
		itemTriggered = false;
		wordTiles = new Image[wordData.rowCount];
		if (level != 2) {
			cellData = new SetupTable("/cell.stp");
			hotspotData = new SetupTable("/map/m" + level + ".stp");
			loadProgress++;
			refreshProgress();
			mapTiles = new Image[mapData.rowCount];
			try {
				mapImage = Image.createImage("/m" + (level + 1) + ".png");
				cellImage = Image.createImage("/hero/cell.png");
				loadProgress++;
				refreshProgress();
			} catch (Exception e) {
			}
			// Without the map image, the tables are dropped and the method returns before setting
			// distance and speed.
			if (mapImage == null) {
				mapTiles = null;
				mapData = null;
				hotspotData = null;
				return;
			}
			int index = mapData.rowCount - 1;
			loadProgress += 2;
			refreshProgress();
			// Only the last row, where the fall starts, is scaled now; updateMotion makes later
			// rows on demand.
			mapTiles[index] = scaleImageByRatio(mapImage, mapData.getInt(2, index), mapData.getInt(3, index));
			loadProgress += 2;
			refreshProgress();
			cellTiles = new Image[cellData.rowCount];
			cellIndex = cellData.rowCount - 1;
		}
		mapTileIndex = mapData.rowCount - 1;
		// Start distance by level; levels not listed keep the previous value.
		switch (level) {
		case 0:
		case 1:
		case 3:
			distanceLeft = 4600;
			break;
		case 2:
			distanceLeft = 8100;
			break;
		case 4:
			distanceLeft = 4100;
			break;
		case 6:
			distanceLeft = 5100;
			break;
		case 7:
			distanceLeft = 6100;
			break;
		}
		scrollSpeed = 80;
		extraSpeed = 10;
		facing = 0;
		moveStep = 2;
		moveDirection = GameAssets.randomInt(0, 7);
	}

	/**
	 * Prepares a landing. It loads the landing scale table and the target picture for the given
	 * type, scales the first tile, and sets the start distance from column 1 of the last row,
	 * along with speed 40, pose and a random drift.
	 */
	private static void loadLandingStage(int level, int type){
		levelCardTimer = level == 5 ? 0 : 2000;
		popupVisible = false;
		highlightVisible = false;
		loadProgress++;
		refreshProgress();
		mapData = new SetupTable("/map2.stp");
		hotspotData = null;
		loadProgress++;
		refreshProgress();
		mapTiles = new Image[mapData.rowCount];
		try {
			String path;
			// Type 0 is the level's hotspot picture with its table and the arrow images; type 1
			// and any other type use two fixed pictures, each with its own background colour.
			switch (type) {
			case 0:
				path = "/girl/g" + (level + 1) + ".png";
				hotspotData = new SetupTable("/girl/g" + (level + 1) + ".stp");
				backgroundColor = 15127482;
				loadProgress++;
				refreshProgress();
				GameAssets.loadImage(25);
				GameAssets.loadImage(26);
				break;
			case 1:
				path = "/o/other1.png";
				backgroundColor = 1477890;
				break;
			default:
				path = "/o/other2.png";
				backgroundColor = 943308;
				break;
			}
			mapImage = Image.createImage(path);
			loadProgress++;
			refreshProgress();
		} catch (Exception e) {
		}
		if (mapImage == null) {
			mapTiles = null;
			mapData = null;
			hotspotData = null;
			return;
		}
		int tileIndex = mapData.rowCount - 1;
		loadProgress += 2;
		refreshProgress();
		mapTiles[tileIndex] = scaleImageByRatio(mapImage, mapData.getInt(2, tileIndex), mapData.getInt(3, tileIndex));
		mapTileIndex = mapData.rowCount - 1;
		// Start distance comes from column 1 of the last row of the landing table.
		distanceLeft = mapData.getInt(1, mapTileIndex);
		scrollSpeed = 40;
		extraSpeed = 10;
		facing = 0;
		moveStep = 2;
		moveDirection = GameAssets.randomInt(0, 7);
		System.out.println("fend_dir:" + moveDirection);
	}

	/**
	 * Centres the current tile in the view and picks a random quarter turn; it does nothing when
	 * there are no tiles.
	 */
	private static void resetMapPosition(){
		if (mapTiles == null)
			return;
		mapTileRect[indexWidth] = mapTiles[mapTileIndex].getWidth();
		mapTileRect[indexHeight] = mapTiles[mapTileIndex].getHeight();
		mapTileRect[indexX] = (viewRect[indexWidth] >> 1) - (mapTileRect[indexWidth] >> 1) + viewRect[indexX];
		mapTileRect[indexY] = (viewRect[indexHeight] >> 1) - (mapTileRect[indexHeight] >> 1) + viewRect[indexY];
		// Each tileHitGrid row gets -1 in its width slot.
		for (int i = 0; i < tileHitGrid.length; i++) {
			tileHitGrid[i][indexWidth] = -1;
		}
		mapDirection = GameAssets.randomInt(0, 3);
	}

	/**
	 * Scans item rows downward from the current row, or from the last one when none is placed,
	 * down to row 1. A row whose trigger is still more than 290 below the distance stops the scan,
	 * and a row already passed is skipped. The first row whose 290 window contains the distance is
	 * placed. Example: trigger 3000 is placed for distances 3000 to 3290.
	 */
	private static void spawnItem(int distance){
		if (wordData == null) {
			return;
		}
		if (wordListData == null) {
			return;
		}
		if (wordTiles == null) {
			wordTiles = new Image[wordData.rowCount];
		}
		int index = wordListIndex;
		if (index == -1) {
			index = wordListData.rowCount - 1;
		}
		for (; index > 0; index--) {
			int triggerDistance = wordListData.getInt(4, index);
			if (distance > triggerDistance + 290) {
				return;
			}
			if (distance >= triggerDistance && distance <= triggerDistance + 290) {
				try {
					wordImage = null;
					String imagePath = "/word/w" + wordListData.getInt(5, index) + ".png";
					wordImage = Image.createImage(imagePath);
					// A new item starts at the last wordData row and is placed relative to the
					// hitbox: minus 96, plus the row's offsets, shifted down by the bar height.
					wordItemIndex = wordData.rowCount - 1;
					wordListIndex = index;
					loadItemImage(wordItemIndex);
					wordItemRect[indexWidth] = wordTiles[wordItemIndex].getWidth();
					wordItemRect[indexHeight] = wordTiles[wordItemIndex].getHeight();
					wordItemRect[indexX] = playerHitbox[indexX] - 96 + wordListData.getInt(0, wordListIndex);
					wordItemRect[indexY] = playerHitbox[indexY] - 96 + wordListData.getInt(1, wordListIndex) + topBarRect[indexHeight];
					itemTriggered = false;
					// The first letter, the first 28 and the first 29 each open a hint with a box
					// three times the item's size around it. Example: a 10x10 item at x 50 gets a
					// 30x30 box from x 40.
					if (!tutorialFlags[5] && wordListData.getInt(5, index) < 27) {
						highlightRect[indexWidth] = wordItemRect[indexWidth] << 1;
						highlightRect[indexHeight] = wordItemRect[indexHeight] << 1;
						highlightRect[indexX] = wordItemRect[indexX] - (highlightRect[indexWidth] >> 1);
						highlightRect[indexY] = wordItemRect[indexY] - (highlightRect[indexHeight] >> 1);
						highlightRect[indexWidth] += (highlightRect[indexWidth] >> 1);
						highlightRect[indexHeight] += (highlightRect[indexHeight] >> 1);
						highlightPulse = 0;
						highlightVisible = true;
						popupCentered = true;
						popupVisible = true;
						gameRunning = false;
						tutorialFlags[5] = true;
						popupLines = GameAssets.wrapText(GameCanvas.smallFont, "获得字母加分。", popupRect[indexWidth]);
					}
					if (!tutorialFlags[7] && wordListData.getInt(5, index) == 28) {
						highlightRect[indexWidth] = wordItemRect[indexWidth] << 1;
						highlightRect[indexHeight] = wordItemRect[indexHeight] << 1;
						highlightRect[indexX] = wordItemRect[indexX] - (highlightRect[indexWidth] >> 1);
						highlightRect[indexY] = wordItemRect[indexY] - (highlightRect[indexHeight] >> 1);
						highlightRect[indexWidth] += (highlightRect[indexWidth] >> 1);
						highlightRect[indexHeight] += (highlightRect[indexHeight] >> 1);
						highlightPulse = 0;
						highlightVisible = true;
						popupCentered = true;
						popupVisible = true;
						gameRunning = false;
						tutorialFlags[7] = true;
						popupLines = GameAssets.wrapText(GameCanvas.smallFont, "危险，迅速躲开！", popupRect[indexWidth]);
					}
					if (!tutorialFlags[8] && wordListData.getInt(5, index) == 29) {
						highlightRect[indexWidth] = wordItemRect[indexWidth] << 1;
						highlightRect[indexHeight] = wordItemRect[indexHeight] << 1;
						highlightRect[indexX] = wordItemRect[indexX] - (highlightRect[indexWidth] >> 1);
						highlightRect[indexY] = wordItemRect[indexY] - (highlightRect[indexHeight] >> 1);
						highlightRect[indexWidth] += (highlightRect[indexWidth] >> 1);
						highlightRect[indexHeight] += (highlightRect[indexHeight] >> 1);
						highlightPulse = 0;
						highlightVisible = true;
						popupCentered = true;
						popupVisible = true;
						gameRunning = false;
						tutorialFlags[8] = true;
						popupLines = GameAssets.wrapText(GameCanvas.smallFont, "危险，迅速躲开！", popupRect[indexWidth]);
					}
					return;
				} catch (Exception e) {
					System.out.println("createItem err" + e);
					return;
				}
			}
		}
	}

	/**
	 * Rescales wordImage to the given row, frees the tile of the row above, and recentres by half
	 * the size change; it does nothing without wordImage.
	 */
	private static void loadItemImage(int index){
		if (wordImage == null) {
			return;
		}
		if (index + 1 < wordTiles.length) {
			wordTiles[index + 1] = null;
		}
		wordTiles[index] = scaleImageByRatio(wordImage, wordData.getInt(2, index), wordData.getInt(3, index));
		int difW = wordTiles[index].getWidth() - wordItemRect[indexWidth];
		int difH = wordTiles[index].getHeight() - wordItemRect[indexHeight];
		wordItemRect[indexX] -= difW >> 1;
		wordItemRect[indexY] -= difH >> 1;
		wordItemRect[indexWidth] = wordTiles[index].getWidth();
		wordItemRect[indexHeight] = wordTiles[index].getHeight();
	}

	/**
	 * enterState calls this first, so the loading image exists before any progress is drawn.
	 */
	private static void layoutLoading(){
		GameAssets.loadImage(GameAssets.IMG_loading);
		loadingRect[indexWidth] = GameAssets.getImageWidth(GameAssets.IMG_loading);
		loadingRect[indexHeight] = GameAssets.getImageHeight(GameAssets.IMG_loading);
		loadingRect[indexX] = GameCanvas.centerX - (loadingRect[indexWidth] >> 1);
		loadingRect[indexY] = GameCanvas.centerY - (loadingRect[indexHeight] >> 1);
	}

	private static void unloadLoading(){
		GameAssets.releaseImage(GameAssets.IMG_loading);
	}

	/**
	 * Integer share of the loading still to go. Example: progress 40 and divisor 5 give 12.
	 */
	private static int computeStep(int divisor){
		return (loadTotal - loadProgress) / divisor;
	}

	/**
	 * Clears the screen and reveals the top loadProgress pixel rows of the loading image. Example:
	 * progress 30 shows its top 30 px.
	 */
	private static void refreshProgress(){
		GameCanvas.fillBackground(GameCanvas.bufferGraphics, 0);
		GameCanvas.bufferGraphics.setClip(loadingRect[indexX], loadingRect[indexY], loadingRect[indexWidth], loadProgress);
		drawResource(GameAssets.IMG_loading, loadingRect[indexX], loadingRect[indexY]);
		gameCanvas.repaint();
		gameCanvas.serviceRepaints();
		// During entry it only draws.
		if (!loadActive)
			return;
		// Advances by loadStep until within one step of loadTotal. Finishing releases the loading
		// image and restores the full clip, so the state draws normally from then on.
		if (loadProgress < loadTotal - loadStep) {
			loadProgress += loadStep;
		} else {
			loadDone = true;
			unloadLoading();
			GameCanvas.bufferGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	/**
	 * Puts the score in the first slot holding a strictly lower score; later entries shift down
	 * and the last drops off. Example: 500, 400, 300, 200, 100 with 350 puts it in slot 2, and 100
	 * is lost. A score tied with an entry goes after it.
	 */
	private static void insertHighScore(int score){
		for (int i = 0; i < highScores.length; i++) {
			if (highScores[i] < score) {
				for (int j = 4; j > i; j--) {
					highScoreNames[j] = highScoreNames[j - 1];
					highScores[j] = highScores[j - 1];
				}
				// The new entry gets the default name; newScoreIndex records where it went.
				highScoreNames[i] = defaultPlayerName;
				highScores[i] = score;
				newHighScore = true;
				newScoreIndex = i;
				return;
			}
		}
		newHighScore = false;
	}

	/**
	 * Reads a text resource into a String, returning null if reading fails.
	 */
	private static String loadHelpText(String path){
		DataInputStream input = new DataInputStream(gameCanvas.getClass().getResourceAsStream(path));
		try {
			StringBuffer content = new StringBuffer();

			// 跳过两字节的文件头，其后为小端序 UTF-16 字符
			input.read();
			input.read();

			// Each character is a low byte followed by a high byte. Example: bytes 0x41 and 0x00
			// give 'A'.
			for (int val = input.read(); val >= 0; val = input.read()) {
				content.append((char) (val | input.read() << 8));
			}
			return content.toString();
		} catch (Exception e) {
			System.out.println("loadHelp:" + e);
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Scales both sides by originalRatio / targetRatio, multiplying before dividing. Example:
	 * 120x80 at 3/4 gives 90x60.
	 */
	private static Image scaleImageByRatio(Image source, int originalRatio, int targetRatio){
		int targetWidth = source.getWidth() * originalRatio;
		targetWidth /= targetRatio;
		int targetHeight = source.getHeight() * originalRatio;
		targetHeight /= targetRatio;
		return resizeImage(source, targetWidth, targetHeight);
	}

	/**
	 * Nearest-neighbour resize in two passes using 1 px clips, columns first and then rows, with a
	 * 16.16 fixed-point step that starts half a step in. Example: 100 to 50 px wide gives a step
	 * of 2.0, taking source columns 1, 3, 5 and so on.
	 */
	private static Image resizeImage(Image source, int targetWidth, int targetHeight){
		int width = source.getWidth();
		int height = source.getHeight();
		Image t = Image.createImage(targetWidth, height);
		Graphics gc = t.getGraphics();
		int srcX = (width << 16) / targetWidth;
		int dx = srcX / 2;
		for (int x = 0; x < targetWidth; x++) {
			gc.setClip(x, 0, 1, height);
			// Drawing the source at x minus the source column puts that column under the 1 px
			// clip.
			gc.drawImage(source, x - (dx >> 16), 0, Graphics.LEFT | Graphics.TOP);
			dx += srcX;
		}
		source = t;
		t = Image.createImage(targetWidth, targetHeight);
		gc = t.getGraphics();
		int srcY = (height << 16) / targetHeight;
		int dy = srcY / 2;
		for (int y = 0; y < targetHeight; y++) {
			gc.setClip(0, y, targetWidth, 1);
			gc.drawImage(source, 0, y - (dy >> 16), Graphics.LEFT | Graphics.TOP);
			dy += srcY;
		}
		gc = null;
		System.gc();
		return t;
	}

	private static void drawResource(byte imgIndex, int x, int y){
		drawResourceInto(imgIndex, GameCanvas.bufferGraphics, x, y, false, 0, 0, 0, 0);
	}

	private static void drawResourceClipped(byte imageIndex, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight){
		drawResourceInto(imageIndex, GameCanvas.bufferGraphics, x, y, true, clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Without clip set, the current clip of g is kept, which is why callers reset the clip
	 * themselves.
	 */
	private static void drawResourceInto(byte imageIndex, Graphics g, int x, int y, boolean clip, int clipX, int clipY, int clipWidth, int clipHeight){
		if (clip)
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		GameAssets.drawImageAt(imageIndex, g, x, y);
	}

	/**
	 * Stores soundEnabled as one boolean under "rmsTSSetup".
	 */
	private static void saveSoundSetting(){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeBoolean(soundEnabled);
			GameAssets.saveRecord("rmsTSSetup", bos.toByteArray());
			dos.close();
			bos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A missing record means sound off.
	 */
	private static void loadSoundSetting(){
		byte[] data = GameAssets.loadRecord("rmsTSSetup");
		if (data == null) {
			soundEnabled = false;
			return;
		}
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);
		try {
			soundEnabled = din.readBoolean();
			din.close();
			bin.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Stores unlockedLevels as one int under "rmsTSLevel".
	 */
	private static void saveUnlockedLevels(){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeInt(unlockedLevels);
			GameAssets.saveRecord("rmsTSLevel", bos.toByteArray());
			dos.close();
			bos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A missing or unreadable record gives 0.
	 */
	private static void loadUnlockedLevels(){
		byte[] data = GameAssets.loadRecord("rmsTSLevel");
		if (data == null) {
			unlockedLevels = 0;
			return;
		}
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);
		try {
			unlockedLevels = din.readInt();
			din.close();
			bin.close();
		} catch (Exception ex) {
			unlockedLevels = 0;
		}
	}

	/**
	 * Stores five name and score pairs under "rmsTSHight" in table order, writing null names as
	 * the default.
	 */
	private static void saveHighScores(){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			for (int i = 0; i < highScores.length; i++) {
				dos.writeUTF(highScoreNames[i] == null ? defaultPlayerName : highScoreNames[i]);
				dos.writeInt(highScores[i]);
			}
			GameAssets.saveRecord("rmsTSHight", bos.toByteArray());
			dos.close();
			bos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the pairs in the same order. A missing record keeps the initial values, and a short
	 * record keeps what was read before the error.
	 */
	private static void loadHighScores(){
		byte[] data = GameAssets.loadRecord("rmsTSHight");
		if (data == null) {
			return;
		}
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);
		try {
			for (int i = 0; i < highScores.length; i++) {
				highScoreNames[i] = din.readUTF();
				highScores[i] = din.readInt();
			}
			din.close();
			bin.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the four unlock bytes as they are under "rmsTSPatch".
	 */
	private static void saveUnlockFlags(){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(unlockFlags);
			GameAssets.saveRecord("rmsTSPatch", bos.toByteArray());
			dos.close();
			bos.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads up to four bytes into unlockFlags; a missing record leaves them at 0.
	 */
	private static void loadUnlockFlags(){
		byte[] data = GameAssets.loadRecord("rmsTSPatch");
		if (data != null) {
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bin);
			try {
				din.read(unlockFlags);
				din.close();
				bin.close();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Calls send for each of entries 0 to 2 that is not yet set, in order, setting each flag right
	 * after its call returns true. If all three are set it then calls send(4, true), and only that
	 * success sets entry 3 and returns true. A false result stops the chain with earlier flags
	 * kept; state 13 saves them, so a later attempt starts at the first unset entry.
	 */
	private static boolean checkUnlockAll(){
		boolean confirmed = (unlockFlags[0] <= 0) ? GameCanvas.gameImage.send(1, true) : true;
		if (confirmed) {
			unlockFlags[0] = 1;
			confirmed = (unlockFlags[1] <= 0) ? GameCanvas.gameImage.send(2, true) : true;
			if (confirmed) {
				unlockFlags[1] = 1;
				confirmed = (unlockFlags[2] <= 0) ? GameCanvas.gameImage.send(3, true) : true;
				if (confirmed) {
					unlockFlags[2] = 1;
					confirmed = GameCanvas.gameImage.send(4, true);
					if (confirmed) {
						unlockFlags[0] = 1;
						unlockFlags[1] = 1;
						unlockFlags[2] = 1;
						unlockFlags[3] = 1;
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		return false;
	}
}
