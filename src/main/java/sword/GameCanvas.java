/*
 * Runs a two-fighter duel game on a MIDP canvas, using the engine's Screen, Input, Sound and
 * Timer. A thread that resumeGame starts calls run, which loops in passes of at least 66 ms: it
 * updates input, then tick reads keys for the menu, the fight and the dialogs, then updateGame
 * advances the state machine held in state, then repaint lets paint draw a base layer and a state
 * overlay. Each multi-frame sequence (intro, score count, lost round, continue, ending, ranking,
 * menu) keeps its own phase counter. A start method resets that counter, and an update method
 * advances it until it reports done. loadAssets must finish and set initialized before the title
 * menu opens, and loadLevel must load both fighters before a round runs. The five-row ranking is
 * kept in the "Chart" record store, and the sound setting in a "cfg" record handled through Input.
 */
package sword;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import engine.Input;
import engine.Screen;
import engine.Sound;
import engine.Timer;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
	// 0 loading, 10 title menu, 18 round intro, 20 fighting, 50 hit, 200 round won,
	// 1000 round lost, 2000 continue prompt, 3000 ranking, 9999 ending
	private int state;
	/**
	 * Passed unchanged to uploader.submitScore when a ranked score is sent from the ranking
	 * prompt.
	 */
	public static int serviceId = 0;
	static final int MAX_ITEMS = 15;

	/**
	 * Menu sub-state: 0 waits for any key, 20 shows the item list, 50 shows help, 70 shows the
	 * ranking, and 80, 81 and 85 close the curtain and start a new game. paintMenu draws any other
	 * value of 20 or more as the list.
	 */
	int menuPhase;
	/**
	 * Repeat argument handed to input.isRepeating for the cursor keys in the item list; enterMenu
	 * sets it to 2.
	 */
	int keyRepeat;
	int menuCursor;
	/**
	 * Number of menu items; updateMenu keeps menuCursor between 0 and menuCount - 1.
	 */
	int menuCount;
	/**
	 * Curtain fields for menu phases 80 and 81: menuOffset grows by menuStep each frame until it
	 * reaches menuHalf, and paintMenu fills a black band that wide from each side edge.
	 */
	int menuHalf;
	int menuStep;
	int menuOffset;
	/**
	 * Set in setupLevel to the visible area widened by 32 pixels on every side.
	 */
	int clipLeft;
	int clipRight;
	int clipTop;
	int clipBottom;
	/**
	 * Reused by drawScorePanel for each text line; delete(0, 32) empties it before each line is
	 * built.
	 */
	StringBuffer textBuffer;
	public static final int panelColor;
	public static final int cellSize = 8;
	public static final int lightBlue;
	public static final int textColor;
	public static final int borderColor;
	public static final int darkBlue;
	public static final int ONE = 1;
	/**
	 * Three lines for the upload status box shown in rank phases 34 and 35: a title, then two
	 * message lines.
	 */
	String[] statusText;
	/**
	 * Cycles 0 to 4 in drawArrows, so blinkFrame >> 1 pushes the arrows outward by 0, 0, 1, 1,
	 * then 2 pixels.
	 */
	static int blinkFrame;
	/**
	 * Two-byte "cfg" record; byte 0 is 1 when sound is on. The constructor reads it and shutdown
	 * writes it back.
	 */
	byte[] settings;
	int rankPhase;
	/**
	 * Row of the score just inserted by findRankSlot, or -1. It picks the highlighted row, and
	 * updateRankView saves the table on exit only when it is 0 or more.
	 */
	int rankCursor;
	int shakeX;
	int shakeY;
	/**
	 * Upload prompt selection: 0 for Yes, 1 for No.
	 */
	int choice;
	int continuePhase;
	/**
	 * Continue prompt selection: 0 replays the level, 1 gives up.
	 */
	int continueChoice;
	int endPhase;
	ScriptContext scriptContext;
	/**
	 * The rank arrays hold five parallel rows. rankFlags uses 99 to mark the newest entry, and
	 * only scores, levels and flags are written to the record store.
	 */
	static byte[] rankFlags;
	static int[] rankLevels;
	static int[] rankScores;
	/**
	 * Filled from levelData.defaultRankNames in loadAssets. findRankSlot does not shift names, so
	 * a name stays with its row position.
	 */
	static final String[] rankNames;
	LevelData levelData;
	static ScriptRunner spriteManager;
	static ImageCache resources;
	/**
	 * drawSplash fills 120 * progress / progressMax pixels of the loading bar; loadAssets and
	 * loadLevel set both values before counting.
	 */
	int progressMax;
	int progress;
	MapView camera;
	int levelCount;
	int levelIndex;
	/**
	 * Holds the decimal digits of drawNumber, least significant first; ten entries are enough for
	 * any int magnitude.
	 */
	int[] digitBuf;
	static Screen screen;
	/**
	 * Four slots of flying win icons. Each slot moves from effectStart toward effectTarget over
	 * effectLife drawn frames, and a life of 0 marks the slot free.
	 */
	int[] effectType;
	int[] effectTargetX;
	int[] effectTargetY;
	int[] effectStartX;
	int[] effectStartY;
	int[] effectLife;
	/**
	 * Four slots of rising hit sparks. splashLife counts drawn frames down from 5, and a slot is
	 * free at 0.
	 */
	int[] splashX;
	int[] splashY;
	int[] splashLife;
	byte[] effectKind;
	static Sound sound;
	private Sword midlet;
	static Timer timer;
	static ScoreUploader uploader;
	static Input input;
	int gameAction;
	/**
	 * Set by updateAttack when a blow lands. State 50 uses attacker and hitActor to finish the
	 * hit, then clears both.
	 */
	Actor attacker;
	/**
	 * Fixed pool of bulletCap entries, with live bullets packed at indices 0 to bulletCount - 1.
	 * addBullet stores the object it is given in the next slot, replacing the pooled one there.
	 */
	Bullet[] bullets;
	int bulletCount;
	static final int PAGE_MAX = 12;
	static final int PAGE_MIN = 8;
	Actor hitActor;
	/**
	 * Horizontal walking limits in pixels, taken from levelTable columns 2 and 3 times the tile
	 * size and enforced by clampMove.
	 */
	int minX;
	int maxX;
	int bulletCap;
	static final int roundSteps = 2;
	static final int actionDelay = 4;
	/**
	 * Holds the player and opponent references and the level, lost and total scores;
	 * resetGameState replaces it.
	 */
	Segment match;
	/**
	 * Two Actor objects created once by createActors and reused for every level; only the first
	 * actorCount are active.
	 */
	Actor[] actors;
	int actorCount;
	static final int spawnCount = 2;
	int lostPhase;
	/**
	 * paused stops tick and updateGame. quitting ends the run loop and blocks paint. threadStarted
	 * keeps resumeGame from starting a second loop thread.
	 */
	public static boolean paused;
	public static boolean quitting;
	public static boolean threadStarted;
	boolean initialized;
	/**
	 * When true, drawWorld also draws the status bar and win icons and then clears the flag; most
	 * update methods set it every frame.
	 */
	boolean needRedraw;
	boolean soundOn;
	boolean menuActive;
	/**
	 * True for the title menu, where item 0 starts a new game. False for the in-game menu, where
	 * item 0 resumes play.
	 */
	boolean titleMenu;
	public static boolean uploadEnabled = false;

	Random random = new Random();

	static RecordStore recordStore;

	/**
	 * Id of the last record in the store; loadRankTable and saveRankTable treat it as the ranking
	 * record, and 0 means none exists yet.
	 */
	static int recordId;

	int introPhase;
	int introX;
	int introStep;
	int introOffset;
	int scorePhase;
	int scoreCenter;
	int scoreStep;
	int endOffset;
	int panelX;
	int panelY;

	static {
		threadStarted = false;
		quitting = false;
		paused = false;
		input = new Input();
		screen = new Screen();
		timer = new Timer();
		resources = new ImageCache();
		spriteManager = new ScriptRunner();
		// Colours are built once from screen.rgb; textColor and lightBlue get the same value.
		textColor = screen.rgb(152, 201, 252);
		lightBlue = screen.rgb(152, 201, 252);
		panelColor = screen.rgb(48, 59, 120);
		borderColor = screen.rgb(174, 249, 255);
		darkBlue = screen.rgb(48, 59, 200);
		rankNames = new String[5];
		rankScores = new int[5];
		rankLevels = new int[5];
		rankFlags = (new byte[] { 0, 0, 0, 0, 0 });
		recordStore = null;
		recordId = 0;
		blinkFrame = 0;
	}

	/**
	 * Sets the defaults, then centres a 128 by 128 view in the full canvas, loads the sound table,
	 * reads the "cfg" record and registers both soft commands. state stays 0, so the first
	 * updateGame pass runs loadAssets.
	 */
	public GameCanvas(Sword midlet) {
		state = 0;
		textBuffer = new StringBuffer(32);
		settings = (new byte[] { 1, 0 });
		progressMax = 10;
		progress = 0;
		initialized = false;
		soundOn = true;
		menuActive = false;
		needRedraw = false;
		scriptContext = new ScriptContext();
		actorCount = 0;
		actors = new Actor[2];
		attacker = null;
		hitActor = null;
		minX = 0;
		maxX = 0;
		match = new Segment();
		bulletCap = 32;
		bulletCount = 0;
		bullets = new Bullet[bulletCap];
		levelIndex = 0;
		levelCount = 9;
		digitBuf = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		effectType = new int[4];
		effectStartX = new int[4];
		effectStartY = new int[4];
		effectTargetX = new int[4];
		effectTargetY = new int[4];
		effectLife = new int[4];
		effectKind = new byte[4];
		splashX = new int[4];
		splashY = new int[4];
		splashLife = new int[4];
		introPhase = 0;
		scorePhase = 0;
		panelX = 0;
		panelY = 0;
		scoreStep = 10;
		endOffset = 0;
		scoreCenter = screen.width / 2;
		lostPhase = 0;
		endPhase = 0;
		continuePhase = 0;
		continueChoice = 0;
		rankPhase = 0;
		shakeX = 0;
		shakeY = 0;
		rankCursor = -1;
		choice = 0;
		statusText = (new String[] { "<連線中...>", "分數上傳中", "請稍待片刻" });
		titleMenu = true;
		menuPhase = 0;
		menuCount = 5;
		menuCursor = 0;
		keyRepeat = 1;
		menuStep = 10;
		menuOffset = 0;
		menuHalf = screen.width / 2;
		this.midlet = midlet;
		screen.configure(getWidth(), getHeight(), true);
		// With a full width of 176, the view starts at (176 - 128) / 2 = 24.
		screen.setViewport((screen.fullWidth - 128) / 2, (screen.fullHeight - 128) / 2, 128, 128);
		try {
			int[] soundTable = { 0, 1, -1, 3, 4, -1, -1, -1, -1, -1, 10, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
			// A failure here is only printed and construction goes on.
			sound = Sound.create(2);
			sound.load(soundTable, 20);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		input.reset();
		// openRecord, loadSettings and closeRecord must run in this order; settings keeps {1, 0}
		// as its starting contents.
		input.openRecord("cfg", settings, settings.length);
		input.loadSettings(settings, settings.length);
		input.closeRecord();
		// soundOn follows byte 0 of the stored settings, and the next two lines apply it to the
		// sound player.
		if (settings[0] == 1)
			soundOn = true;
		else
			soundOn = false;
		sound.stopAll();
		sound.setEnabled(soundOn);
		// The two soft commands reach commandAction, which turns them into synthetic key events.
		addCommand(Input.leftCommand);
		addCommand(Input.rightCommand);
		setCommandListener(this);
		timer.reset();
		timer.setDelay(15L);
		resources.bind(input);
		camera.attach(input, resources);
		spriteManager.load(levelData.program);
		spriteManager.setTickDivisor(levelData.tickDivisor);
		spriteManager.setTickDivisor(2);
		state = 0;
	}

	/**
	 * Runs before updateGame each frame and handles only key-driven changes. An open menu takes
	 * over all input, and in a round keys 1 or 72 open the pause menu instead of moving the
	 * player.
	 */
	public void tick() {
		if (menuActive) {
			updateMenu();
			updateMenuPhase();
			return;
		}
		if (paused)
			return;
		if (state == 0)
			return;
		if (state == 20) {
			if (input.isPressed(1) || input.isPressed(72)) {
				enterMenu(1, false);
				return;
			}
			moveActor();
			return;
		}
		if (state == 2000)
			handleContinueKeys();
		else if (state == 3000)
			handleRankKeys();
	}

	public void startNewGame() {
		loadAssets();
		loadLevel(0);
	}

	/**
	 * Advances the state machine once per frame. Each sequence state calls its update method and,
	 * when that returns true, starts the next sequence and switches state.
	 */
	public void updateGame() {
		if (paused)
			return;
		switch (state) {
			case 0:
				loadAssets();
				// Once initialized is set, loadAssets returns right after its reset and cache
				// clear. Coming back to state 0 after a game therefore reopens the title menu
				// without reloading.
				if (isInitialized()) {
					enterMenu(1, true);
					state = 10;
				}
				break;

			case 10:
				// The title menu's new-game path ends in enterMenu(8, ...), which clears
				// menuActive and lets this case start the intro.
				if (!menuActive) {
					startIntro(1);
					state = 18;
				}
				break;

			case 18:
				if (updateIntro()) {
					sound.play(1, 0);
					state = 20;
				}
				break;

			case 20:
				// Actors move first, then the camera follows the player, then bullets age. Win
				// checks use the counts as they stand after this pass.
				updateActors();
				centerCamera();
				updateBullets();
				// The player's win is tested first, so if both fighters reach maxWins in the same
				// frame the round counts as won.
				if (isPlayerDone()) {
					startScorePhase(1);
					state = 200;
					break;
				}
				if (isOpponentDone()) {
					startLostPhase(1);
					state = 1000;
				}
				break;

			// Hit pause. The struck actor's hit animation steps each frame until its script sets
			// flag bit 1. Then the attacker gains a win, both actors return to the forward frame,
			// and the round resumes.
			case 50:
				if (hitActor == null) {
					attacker.flags &= input.clearMask(0xc70000);
					attacker.script.frame = Actor.FRAME_FORWARD + attacker.facing;
					spriteManager.step(attacker.script);
					state = 20;
					break;
				}
				spriteManager.step(hitActor.script);
				if ((hitActor.script.flags & 1) != 0) {
					// wins never rises above maxWins, so a hit at the cap still ends the hit
					// without going past it.
					attacker.wins++;
					if (attacker.wins >= attacker.maxWins)
						attacker.wins = attacker.maxWins;
					attacker.flags &= input.clearMask(0xc70000);
					attacker.script.frame = Actor.FRAME_FORWARD + attacker.facing;
					spriteManager.step(attacker.script);
					attacker = null;
					hitActor.flags &= input.clearMask(0xc70000);
					hitActor.script.frame = Actor.FRAME_FORWARD + hitActor.facing;
					spriteManager.step(hitActor.script);
					needRedraw = true;
					hitActor = null;
					state = 20;
				}
				break;

			// After the score count the next level loads, or the ending starts once all levelCount
			// levels are done.
			case 200:
				if (updateScoreCount()) {
					levelIndex++;
					// With levelCount 9, finishing levelIndex 8 makes it 9, which is not below 9,
					// so the ending runs.
					if (levelIndex >= levelCount) {
						startEndPhase(1);
						state = 9999;
						break;
					}
					loadLevel(levelIndex);
					startIntro(1);
					state = 18;
				}
				break;

			case 1000:
				if (updateLost()) {
					startContinuePhase(1);
					state = 2000;
				}
				break;

			case 2000:
				updateContinueMenu();
				break;

			case 3000:
				if (updateRankView())
					state = 0;
				break;

			// After the ending the ranking opens only if the last level score beats a stored row;
			// otherwise play returns to the title.
			case 9999:
				if (updateEndScreen()) {
					if (hasNewRank()) {
						startRankPhase(1, 1);
						state = 3000;
						break;
					}
					state = 0;
				}
				break;

			default:
				break;
		}
	}

	public void redraw() {
		repaint();
	}

	/**
	 * Inserts match.levelScore above the first row it strictly beats and returns that row, or -1
	 * with the table unchanged. With scores 500, 400, 300, 200 and 100, a score of 350 gives slot
	 * 2: rows 2 and 3 move to 3 and 4, and 100 drops out.
	 */
	int findRankSlot() {
		int slot = -1;
		for (int i = 0; i < 5; i++) {
			if (match.levelScore > rankScores[i]) {
				slot = i;
				break;
			}
		}
		if (slot >= 0) {
			// The copy runs from the bottom up so no row is overwritten before it has moved; index
			// 4 is the last row and receives row 3.
			for (int i = 3; i >= slot; i--) {
				rankScores[i + 1] = rankScores[i];
				rankLevels[i + 1] = rankLevels[i];
				rankFlags[i + 1] = rankFlags[i];
			}
			rankScores[slot] = match.levelScore;
			rankLevels[slot] = levelIndex + 1;
			// Flag 99 marks the entry just inserted, and no other, which findNewRank looks up for
			// the upload.
			for (int i = 0; i < 5; i++)
				rankFlags[i] = 0;
			rankFlags[slot] = 99;
			return slot;
		}
		return slot;
	}

	/**
	 * When the pool is full, the new bullet is dropped without any notice.
	 */
	void addBullet(Bullet e) {
		if (bulletCount >= bulletCap)
			return;
		bullets[bulletCount] = e;
		bulletCount++;
	}

	/**
	 * Fills the next free actor from one spawn row and returns its slot, or -1 when the row is
	 * null or both slots are taken. Column 0 is the level id that loadLevelActors matched, and
	 * columns 1 to 12 map onto the fields set below.
	 */
	int loadActor(byte table[]) {
		if (table == null)
			return -1;
		if (actorCount >= 2)
			return -1;
		Actor unit = actors[actorCount];
		spriteManager.resetContext(unit.script);
		unit.hitPoints = table[1];
		unit.actorRow = table[2];
		// x and y arrive as tile numbers; with a tileSize of 8, column 5 becomes 5 * 8 + 4 = 44 a
		// few lines down.
		unit.x = input.toUnsigned(table[3]);
		unit.y = input.toUnsigned(table[4]);
		unit.facing = table[5];
		unit.script.page = table[6];
		unit.script.frame = table[7];
		unit.stepCount = unit.animFrame = (short) input.toUnsigned(table[8]);
		// aiPeriod is half of column 9 with integer division, so 7 gives 3; stride is column 10
		// doubled, so 3 gives 6 pixels per step.
		unit.aiCountdown = unit.aiPeriod = (byte) (table[9] / 2);
		unit.stride = (byte) (table[10] * 2);
		unit.speed = table[11];
		unit.flags = input.toUnsigned(table[12]);
		// map tile coordinates to the centre of the tile
		unit.startX = unit.x = unit.x * camera.tileSize + camera.tileSize / 2;
		unit.startY = unit.y = unit.y * camera.tileSize + camera.tileSize / 2;
		// Frames come in facing pairs: the listed frame number plus facing (0 or 1) picks the
		// variant. The same rule is used for every frame set in this file.
		unit.script.frame += unit.facing;
		spriteManager.step(unit.script);
		// A non-zero actorRow indexes a row of levelData.actorTable. Width and range columns
		// count half tiles, so with a tileSize of 8 a value of 3 becomes 12 pixels.
		if (unit.actorRow != 0) {
			unit.wins = 0;
			unit.maxWins = levelData.actorTable[unit.actorRow][1];
			unit.halfWidth = levelData.actorTable[unit.actorRow][2] * camera.tileSize / 2;
			unit.personalSpace = levelData.actorTable[unit.actorRow][3] * camera.tileSize / 2;
			unit.attackRange[0] = levelData.actorTable[unit.actorRow][4] * camera.tileSize / 2;
			unit.attackRange[1] = levelData.actorTable[unit.actorRow][5] * camera.tileSize / 2;
			unit.attackRange[2] = levelData.actorTable[unit.actorRow][6] * camera.tileSize / 2;
			unit.attackChances[0] = levelData.actorTable[unit.actorRow][7];
			unit.attackChances[1] = levelData.actorTable[unit.actorRow][8];
			unit.attackChances[2] = levelData.actorTable[unit.actorRow][9];
			unit.guardChances[0] = levelData.actorTable[unit.actorRow][10];
			unit.guardChances[1] = levelData.actorTable[unit.actorRow][11];
			unit.guardChances[2] = levelData.actorTable[unit.actorRow][12];
			unit.moveChances[0] = levelData.actorTable[unit.actorRow][13];
			unit.moveChances[1] = levelData.actorTable[unit.actorRow][14];
			unit.moveChances[2] = levelData.actorTable[unit.actorRow][15];
			unit.forwardChances[0] = levelData.actorTable[unit.actorRow][16];
			unit.forwardChances[1] = levelData.actorTable[unit.actorRow][17];
			unit.forwardChances[2] = levelData.actorTable[unit.actorRow][18];
			unit.overlayScript.page = 0;
			unit.overlayScript.frame = 0;
			if (levelData.actorTable[unit.actorRow][19] != 0) {
				unit.overlayScript.page = 11;
				unit.overlayScript.frame = levelData.actorTable[unit.actorRow][19];
				spriteManager.step(unit.overlayScript);
			}
			unit.strength = levelData.actorTable[unit.actorRow][20];
		}
		// Bit 0x1 marks the keyboard-driven fighter, kept as match.player. The other becomes
		// match.opponent. A later actor with the same bit replaces the earlier reference.
		if ((actors[actorCount].flags & Actor.FLAG_PLAYER) != 0)
			match.player = actors[actorCount];
		else
			match.opponent = actors[actorCount];
		actorCount++;
		return actorCount - 1;
	}

	/**
	 * Uses the first free slot of four, and drops the splash when all are busy. It starts three
	 * quarters of the player sprite's height above the target's feet, so cellHeight 32 gives 24.
	 * drawSplashFx then raises it 2 pixels on each of its 5 drawn frames.
	 */
	void spawnSplash(Actor e) {
		for (int i = 0; i < 4; i++) {
			if (splashLife[i] > 0)
				continue;
			splashX[i] = e.x;
			splashY[i] = e.y - (match.player.script.cellHeight - match.player.script.cellHeight / 4);
			splashLife[i] = 5;
			break;
		}
	}

	/**
	 * Uses the first free slot of four and drops the icon when all are busy. It starts at the
	 * actor's position lifted by the player's script offsetY.
	 */
	void spawnWinIcon(Actor e, int kind) {
		for (int i = 0; i < 4; i++) {
			if (effectLife[i] > 0)
				continue;
			effectType[i] = kind;
			effectStartX[i] = e.x;
			effectStartY[i] = e.y + match.player.script.offsetY;
			// updateAttack calls this before state 50 adds the win, so wins still counts the
			// earlier wins and the icon flies to the slot the new win fills. With 2 wins, the
			// opponent's target is cameraX + 71 + 28, which drawEffects turns into screen x 99.
			if ((e.flags & Actor.FLAG_PLAYER) != 0)
				effectTargetX[i] = camera.cameraX + 4 + e.wins * 14;
			else
				effectTargetX[i] = camera.cameraX + 71 + e.wins * 14;
			effectTargetY[i] = 114;
			effectLife[i] = 5;
			effectKind[i] = 0;
			if ((e.flags & Actor.FLAG_PLAYER) != 0)
				effectKind[i] = 1;
			break;
		}
	}

	/**
	 * Passing 8 jumps rankPhase to 80, the exit step of its sequence, instead of starting it.
	 * startContinuePhase, startEndPhase, startLostPhase, startIntro and startScorePhase follow the
	 * same rule for their own phases.
	 */
	void startRankPhase(int forceHide, int playLevelEntry) {
		if (forceHide == 8) {
			rankPhase = 80;
			return;
		}
		choice = 0;
		rankCursor = -1;
		// After a game (playLevelEntry 1), inserts the level score into the table if it
		// qualifies. rankCursor then marks the highlighted row, or stays -1.
		if (playLevelEntry != 0)
			rankCursor = findRankSlot();
		rankPhase = 0;
	}

	/**
	 * Selects Yes again. updateContinueMenu puts continuePhase back to 0 when it finishes, so the
	 * next prompt starts from setup.
	 */
	void startContinuePhase(int forceHide) {
		if (forceHide == 8) {
			continuePhase = 80;
			return;
		}
		continueChoice = 0;
		scorePhase = 0;
	}

	void startEndPhase(int forceHide) {
		if (forceHide == 8) {
			endPhase = 80;
			return;
		}
		sound.play(3, 1);
		endPhase = 0;
	}

	void startLostPhase(int forceHide) {
		if (forceHide == 8) {
			lostPhase = 80;
			return;
		}
		sound.play(4, 1);
		lostPhase = 0;
	}

	/**
	 * Passing 8 closes whichever menu is open and unpauses. Otherwise both kinds open on the item
	 * list at the top item; only the title menu plays sound 0, and only the in-game menu pauses
	 * play.
	 */
	void enterMenu(int forceHide, boolean auto) {
		if (forceHide == 8) {
			paused = false;
			menuActive = false;
			return;
		}
		titleMenu = auto;
		menuActive = true;
		if (titleMenu) {
			sound.play(0, 0);
			menuPhase = 20;
			menuCount = 5;
			keyRepeat = 2;
		} else {
			paused = true;
			menuPhase = 20;
			menuCount = 5;
			keyRepeat = 2;
		}
		menuCursor = 0;
	}

	/**
	 * Kinds 0, 1 and 2 set bits 0x40000, 0x20000 and 0x10000 and frames 6, 8 and 10 plus facing.
	 * Resetting attackPhase to 0 hands the swing to updateAttack.
	 */
	void startAttack(Actor e, int kind) {
		// 0xc70000: any attack, guard or hit state in progress
		if ((e.flags & 0xc70000) != 0)
			return;
		e.flags &= input.clearMask(0xc70000);
		e.attackKind = kind;
		if (kind == 0) {
			e.flags |= Actor.FLAG_ATTACK_0;
			e.script.frame = Actor.FRAME_ATTACK_0 + e.facing;
		} else if (kind == 1) {
			e.flags |= Actor.FLAG_ATTACK_1;
			e.script.frame = Actor.FRAME_ATTACK_1 + e.facing;
		} else {
			e.flags |= Actor.FLAG_ATTACK_2;
			e.script.frame = Actor.FRAME_ATTACK_2 + e.facing;
		}
		spriteManager.step(e.script);
		// updateAttack moves phase 0 to 10 on its next call, which may come later in the same
		// frame when this is called from updateActorAI.
		e.attackPhase = 0;
		sound.play(5, 1);
	}

	/**
	 * Puts the actor in guard state 0x800000 at frame 12+facing; updateGuard clears it when the
	 * animation ends. Ignored while any attack, hit or guard is already running.
	 */
	void startGuard(Actor e) {
		if ((e.flags & 0xc70000) != 0)
			return;
		e.flags &= input.clearMask(0xc70000);
		e.flags |= Actor.FLAG_GUARD;
		e.script.frame = Actor.FRAME_GUARD + e.facing;
		spriteManager.step(e.script);
	}

	void startIntro(int forceHide) {
		if (forceHide == 8) {
			introPhase = 80;
			return;
		}
		sound.play(2, 1);
		introPhase = 0;
	}

	void startScorePhase(int forceHide) {
		if (forceHide == 8) {
			scorePhase = 80;
			return;
		}
		sound.play(3, 1);
		scorePhase = 0;
	}

	/**
	 * Key handling for the ranking screen, called by tick in state 3000 and by updateMenu in menu
	 * phase 70. Phase 20 leaves on any key, or opens the upload prompt when uploads are enabled;
	 * phase 35 leaves on any key.
	 */
	void handleRankKeys() {
		switch (rankPhase) {
		case 20:
			if (input.anyKeyPressed(5)) {
				if (uploadEnabled) {
					rankPhase = 30;
					break;
				}
				rankPhase = 80;
			}
			break;

		// Keys 66 or 116 select Yes and 69 or 118 select No; keys 72 or 1 confirm. No goes
		// straight to the exit step.
		case 30:
			if (input.wasTapped(66) || input.wasTapped(116))
				choice = 0;
			if (input.wasTapped(69) || input.wasTapped(118))
				choice = 1;
			if (!input.isPressed(72) && !input.isPressed(1) && !input.isPressed(72))
				break;
			if (choice == 0) {
				// findNewRank gives the score of the row flagged 99, or -1 when none is flagged,
				// and then the status box shows a warning instead of uploading.
				int score = findNewRank();
				if (score >= 0) {
					rankPhase = 34;
					statusText[0] = "<連線中...>";
					statusText[1] = "分數上傳中";
					statusText[2] = "請稍待片刻";
					uploader.submitScore(serviceId, score);
					statusText[0] = uploader.status;
					statusText[1] = uploader.messages[0];
					statusText[2] = uploader.messages[1];
				} else {
					statusText[0] = "<警    告>";
					statusText[1] = "分數未進入排行榜";
					statusText[2] = "無法上傳";
				}
				// Both outcomes end in phase 35, where the status box stays until a key is
				// pressed.
				rankPhase = 35;
				break;
			}
			rankPhase = 80;
			break;

		case 35:
			if (input.anyKeyPressed(5))
				rankPhase = 80;
			break;

		default:
			break;
		}
	}

	/**
	 * Phases run 0 for setup, 20 for waiting, 80 for leaving, and 100 for done, which returns
	 * true. The rank, continue, end, lost and intro sequences share this layout.
	 */
	boolean updateRankView() {
		needRedraw = true;
		switch (rankPhase) {
		case 0:
			shakeX = 0;
			shakeY = 0;
			// From the menu (rankCursor -1) the table is read from the store first. The repaint
			// before that shows the Loading bar, because drawRankPanel draws it in phase 0. After
			// a game the in-memory table already holds the new row.
			if (rankCursor < 0) {
				repaint();
				openStore();
				loadRankTable();
				closeStore();
			}
			// Phase 20 ends when this delay runs out, or earlier through handleRankKeys when a key
			// is pressed.
			timer.setDelay(8000);
			rankPhase = 20;
			break;

		case 20:
			if (!timer.isRunning())
				rankPhase = 80;
			break;

		case 80:
			rankPhase = 100;
			break;

		case 100:
			// Only a table with a newly inserted row is written back, and the store is opened and
			// closed around the write.
			if (rankCursor >= 0) {
				openStore();
				saveRankTable();
				closeStore();
			}
			return true;

		default:
			break;
		}
		return false;
	}

	/**
	 * Draws by rankPhase: 0 a loading bar, 30 the upload prompt, 34 and 35 the status box, and
	 * anything else the score table.
	 */
	void drawRankPanel() {
		if (rankPhase == 0) {
			int barX = 0;
			int barY = screen.height - 20;
			int barW = screen.width;
			int barH = 20;
			screen.fillRect(barX, barY, barX + barW - 1, barY + barH, screen.rgb(255, 0, 0));
			screen.drawRect(barX, barY, barX + barW - 1, barY + barH - 1, screen.rgb(255, 255, 0));
			screen.drawOutlineText("Loading...", barX + 50, barY + 5, screen.rgb(255, 255, 0), screen.rgb(253, 120, 1));
			return;
		}
		if (rankPhase == 30) {
			int boxX = shakeX + (screen.width - 120) / 2;
			int boxY = shakeY + (screen.height - 80) / 2;
			screen.fillRect(boxX, boxY, boxX + 120, boxY + 80, panelColor);
			screen.drawRect(boxX, boxY, boxX + 120, boxY + 80, borderColor);
			screen.drawTitleText("是否上傳分數 ?", boxX + 20, boxY + 15, screen.rgb(253, 250, 5), screen.rgb(253, 120, 1));
			screen.drawText("Yes    /    No", boxX + 15, boxY + 40, textColor);
			if (choice == 0)
				screen.drawOutlineText("Yes", boxX + 15, boxY + 40, screen.rgb(253, 250, 5), screen.rgb(253, 120, 1));
			else
				screen.drawOutlineText("No", boxX + 15 + screen.stringWidth("Yes    /    "), boxY + 40, screen.rgb(253, 250, 5), screen.rgb(253, 120, 1));
			return;
		}
		if (rankPhase != 34 && rankPhase != 35) {
			int px = panelX;
			int py = panelY;
			screen.fillRect(px, py, px + screen.width - 1, py + screen.height - 1, panelColor);
			screen.drawRect(px + 1, py + 1, px + screen.width - 2, py + screen.height, borderColor);
			screen.drawRect(px, py, px + screen.width - 1, py + screen.height - 1, borderColor);
			int tx = panelX;
			// With panelX and panelY at 0, ty is 16, the header sits at y 26, and the rows start
			// at 49 and step 15, so row 4 is at 109; the highlight uses the same rows.
			int ty = panelY + 16;
			screen.drawOutlineText("排 行 榜", (screen.width - 40) / 2, 3, screen.rgb(255, 255, 0), screen.rgb(253, 120, 1));
			screen.drawShadowText("封 號      分 數", tx + 8, ty + 10, screen.rgb(255, 255, 0), screen.rgb(253, 120, 1));
			screen.drawRect(tx + 4, ty + 28, tx + screen.width - 4, ty + 27, borderColor);
			if (rankCursor >= 0)
				screen.fillRect(tx + 4, ty + 33 + rankCursor * 15, tx + screen.width - 4, ty + 48 + rankCursor * 15, screen.rgb(117, 76, 60));
			tx += 8;
			ty += 33;
			for (int i = 0; i < 5; i++) {
				String name = rankNames[i];
				screen.drawText(name, tx, ty + i * 15, screen.rgb(255, 209, 0));
				String score = "" + rankScores[i];
				screen.drawText(score, tx + screen.stringWidth("封 號       "), ty + i * 15, textColor);
			}
			return;
		}
		int boxX = shakeX + (screen.width - 120) / 2;
		int boxY = shakeY + (screen.height - 100) / 2;
		screen.fillRect(boxX, boxY, boxX + 120, boxY + 100, panelColor);
		screen.drawRect(boxX, boxY, boxX + 120, boxY + 100, borderColor);
		screen.drawTitleText(statusText[0], boxX + 30, boxY + 15, screen.rgb(253, 250, 5), screen.rgb(253, 120, 1));
		for (int i = 1; i < 3; i++)
			screen.drawOutlineText(statusText[i], boxX + 10, boxY + 25 + i * 15, screen.rgb(255, 255, 0), screen.rgb(253, 120, 1));
	}

	/**
	 * Setting recordStore to null lets the other store methods skip work when nothing is open. If
	 * closing throws, the field keeps the old reference.
	 */
	public static void closeStore() {
		if (recordStore == null)
			return;
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * The soft commands become synthetic key events -63 and -62 with type 3, unlike the types 1
	 * and 2 that keyPressed and keyReleased send.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == Input.leftCommand) {
			input.sendKey(-63, (byte) 3);
		} else if (command == Input.rightCommand) {
			input.sendKey(-62, (byte) 3);
		}
	}

	/**
	 * Uses the same keys as the upload prompt, read with isRepeating. Confirming moves to 80, and
	 * updateContinueMenu turns that into 100 on the next frame.
	 */
	void handleContinueKeys() {
		switch (continuePhase) {
		case 20:
			if (input.isRepeating(66, 1) || input.isRepeating(116, 1))
				continueChoice = 0;
			if (input.isRepeating(69, 1) || input.isRepeating(118, 1))
				continueChoice = 1;
			if (!input.isPressed(72) && !input.isPressed(1) && !input.isPressed(72))
				break;
			continuePhase = 80;
			break;

		default:
			break;
		}
	}

	boolean updateContinueMenu() {
		needRedraw = true;
		switch (continuePhase) {
		case 0:
			continuePhase = 20;
			break;

		case 80:
			continuePhase = 100;
			break;

		// Yes reloads the current level with all three scores zeroed and jumps to state 18.
		// updateIntro left introPhase at 0 last time, so the intro replays from the start.
		case 100:
			continuePhase = 0;
			if (continueChoice == 0) {
				loadLevel(levelIndex);
				match.levelScore = 0;
				match.lostScore = 0;
				match.total = 0;
				state = 18;
			} else if (hasNewRank()) {
				startRankPhase(1, 1);
				state = 3000;
			} else {
				state = 0;
			}
			return true;

		default:
			break;
		}
		return false;
	}

	void drawContinueDialog() {
		// Shift binds more loosely than subtraction in Java, so this is (width - 120) / 2. A 128
		// wide screen gives 4.
		int boxX = screen.width - 120 >> 1;
		int boxY = screen.height - 72 >> 1;
		screen.fillRect(boxX, boxY, boxX + 120, boxY + 72, panelColor);
		screen.drawRect(boxX, boxY, boxX + 120, boxY + 72, borderColor);
		screen.drawOutlineText("Continue ?", boxX + 35, boxY + 15, screen.rgb(253, 250, 5), screen.rgb(253, 120, 1));
		boxX += 25;
		boxY += 40;
		screen.drawText("Yes    /    No", boxX, boxY, textColor);
		if (continueChoice == 0)
			screen.drawShadowText("Yes", boxX, boxY, screen.rgb(253, 250, 5), screen.rgb(253, 120, 1));
		else
			screen.drawShadowText("No", boxX + screen.stringWidth("Yes    /    "), boxY, screen.rgb(253, 250, 5), screen.rgb(253, 120, 1));
	}

	/**
	 * Shifts later actors down one slot and parks the removed object in the freed last slot,
	 * cleared, so loadActor can reuse it. A negative index does nothing.
	 */
	void removeActor(int index) {
		if (index >= 0) {
			Actor removed = actors[index];
			for (int i = index; i < actorCount - 1; i++)
				actors[i] = actors[i + 1];
			actorCount--;
			// the removed actor moves to the freed last slot before it is cleared
			actors[actorCount] = removed;
			resetActor(actors[actorCount]);
			return;
		}
	}

	/**
	 * Setting quitting first ends the run loop and makes paint return early. The sound setting is
	 * then written to "cfg" before the timer, sound and screen are released.
	 */
	public void shutdown() {
		quitting = true;
		resources.clearAll();
		input.openRecord("cfg", settings, settings.length);
		if (soundOn)
			settings[0] = 1;
		else
			settings[0] = 0;
		input.writeBytes(settings, settings.length);
		input.closeRecord();
		input.commitWrite();
		timer.cancel();
		sound.stopAll();
		screen.release();
		threadStarted = false;
		paused = false;
	}

	public void pauseGame() {
		paused = true;
	}

	/**
	 * The loop thread starts on the first resume only; threadStarted stays true until shutdown
	 * clears it.
	 */
	public void resumeGame() {
		paused = false;
		if (!threadStarted)
			startThread();
		threadStarted = true;
		repaint();
	}

	/**
	 * Ending sequence: the player holds the pose frame and animates until the 6000 delay runs out,
	 * then 80 and 100 finish it.
	 */
	boolean updateEndScreen() {
		needRedraw = true;
		switch (endPhase) {
		case 0:
			if (match.player != null) {
				match.player.script.frame = Actor.FRAME_POSE + match.player.facing;
				spriteManager.step(match.player.script);
			}
			timer.setDelay(6000);
			endPhase = 20;
			break;

		case 20:
			spriteManager.step(match.player.script);
			if (!timer.isRunning())
				endPhase = 80;
			break;

		case 80:
			endPhase = 100;
			break;

		case 100:
			return true;

		default:
			break;
		}
		return false;
	}

	void drawEndText() {
		screen.drawOutlineText("THE END...", screen.width - screen.stringWidth("THE END...") >> 1, screen.height >> 1, screen.rgb(255, 0, 0), screen.rgb(200, 200, 0));
	}

	/**
	 * Must run before resetBullets, which dereferences every pool slot; loadAssets calls it before
	 * any level loads.
	 */
	void allocBullets() {
		for (int i = bulletCap - 1; i >= 0; i--)
			bullets[i] = new Bullet();
		resetBullets();
	}

	void resetBullets() {
		for (int i = bulletCap - 1; i >= 0; i--) {
			bullets[i].imageId = 0;
			bullets[i].cell = 0;
			bullets[i].width = 0;
			bullets[i].height = 0;
			bullets[i].radius = 0;
			bullets[i].life = 0;
			bullets[i].dx = 0;
			bullets[i].dy = 0;
			bullets[i].x = 0;
			bullets[i].y = 0;
			bullets[i].script = null;
		}
		bulletCount = 0;
	}

	/**
	 * Ages each live bullet and moves it only while its life stays above 0. drawBullets shows
	 * bullets whose life is 0 or more.
	 */
	void updateBullets() {
		if (bulletCount <= 0)
			return;
		for (int i = 0; i < bulletCount; i++) {
			// A spark added with life 2 during a frame's actor update reaches 1 in the same frame
			// and 0 in the next, so it is drawn twice; at -1 it is removed.
			bullets[i].life--;
			if (bullets[i].life > 0) {
				bullets[i].x += bullets[i].dx;
				bullets[i].y += bullets[i].dy;
			}
		}
		// drop expired bullets, one per pass
		int i;
		// Each pass scans from the end and removes the first bullet found with life below 0 by
		// shifting later ones down. The loop repeats while that scan stopped above index 0.
		do {
			for (i = bulletCount - 1; i >= 0; i--) {
				if (bullets[i].life < 0) {
					for (int j = i; j < bulletCount - 1; j++)
						bullets[j] = bullets[j + 1];
					bulletCount--;
					break;
				}
			}
		} while (i > 0);
	}

	/**
	 * Loads actors and map through setupLevel, clears bullets and, for level 0, the scores,
	 * preloads the level images, then sets the walking limits and centres the camera on the
	 * player. It needs loadAssets to have run, because it uses the bullet pool and match.player.
	 */
	void loadLevel(int levelIdx) {
		paused = false;
		levelIndex = levelIdx;
		setupLevel(levelIdx);
		resetBullets();
		resetTargets(levelIdx);
		progressMax = 18;
		progress = 2;
		repaint();
		// Images 41 to 56 are fetched to warm the cache, and progress climbs from 2 to 18, which
		// equals progressMax, so the bar ends full.
		for (int i = 0; i < 16; i++) {
			resources.getImage(41 + i);
			progress++;
			repaint();
		}
		hitActor = null;
		minX = levelData.levelTable[levelIdx][2] * camera.tileSize;
		maxX = levelData.levelTable[levelIdx][3] * camera.tileSize;
		camera.updateCamera(match.player.x, match.player.y);
		needRedraw = true;
	}

	/**
	 * Plays the lost-round sequence on the player sprite at frame 18. lostPhase returns to 0 when
	 * done, so the next loss starts fresh.
	 */
	boolean updateLost() {
		needRedraw = true;
		switch (lostPhase) {
		case 0:
			match.player.script.frame = Actor.FRAME_LOST;
			timer.setDelay(1000);
			lostPhase = 20;
			break;

		case 20:
			spriteManager.step(match.player.script);
			if (!timer.isRunning())
				lostPhase = 80;
			break;

		case 80:
			lostPhase = 100;
			break;

		case 100:
			lostPhase = 0;
			return true;

		default:
			break;
		}
		return false;
	}

	void drawLostImage() {
		Image img = resources.getImage(6);
		if (img != null) {
			int x = screen.width - img.getWidth() >> 1;
			int y = screen.height - img.getHeight() >> 1;
			screen.drawImage(img, x, y);
		}
	}

	/**
	 * Returns the newest bullet whose square of side 2 * radius overlaps the actor, or -1. Actors
	 * in the hit state are never matched.
	 */
	int findBulletAt(Actor e) {
		if (e == null)
			return -1;
		if ((e.flags & Actor.FLAG_HIT) != 0)
			return -1;
		for (int i = bulletCount - 1; i >= 0; i--) {
			Bullet b = bullets[i];
			if (overlapsRect(b.x - b.radius, b.y - b.radius, b.x + b.radius, b.y + b.radius, e))
				return i;
		}
		return -1;
	}

	/**
	 * Returns the score of the row flagged 99 by findRankSlot, or -1. A flagged score of 0 still
	 * counts as found.
	 */
	int findNewRank() {
		int i = -1;
		for (int j = 0; j < 5; j++) {
			if (rankFlags[j] == 99) {
				i = rankScores[j];
				break;
			}
		}
		return i;
	}

	/**
	 * Returns the first actor, other than e, that overlaps it and has an even spawnCount and none
	 * of the bits 0x300010 set, or -1.
	 */
	int findCollision(Actor e) {
		for (int i = 0; i < actorCount; i++) {
			if ((actors[i].spawnCount & 1) == 0 && (actors[i].flags & 0x300010) == 0 && overlapsActor(e, actors[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Returns the first actor that differs from excluded in bit 0x2, has bits 0xc and 0x300010
	 * clear and an even spawnCount. Two fighters with the same bit 0x2 therefore find no target in
	 * each other.
	 */
	Actor findTarget(Actor excluded) {
		for (int j = 0; j < actorCount; j++) {
			if ((excluded == null || excluded != actors[j] && (excluded.flags & 2) != (actors[j].flags & 2))
					&& (actors[j].flags & 0xc) == 0
					&& (actors[j].spawnCount & 1) == 0
					&& (actors[j].flags & 0x300010) == 0)
				return actors[j];
		}
		return null;
	}

	/**
	 * Horizontal gap only, in pixels; 0 when there is no target.
	 */
	int distanceToTarget(Actor e) {
		Actor target = findTarget(e);
		if (target != null)
			return Math.abs(target.x - e.x);
		return 0;
	}

	/**
	 * Scans newest first and returns the first eligible actor whose box, the same box overlapsRect
	 * uses, overlaps the rectangle strictly; otherwise -1.
	 */
	int findActorInRect(Actor excluded, int scrLeft, int scrTop, int scrRight, int scrBottom) {
		for (int j = actorCount - 1; j >= 0; j--) {
			Actor e = actors[j];
			if ((excluded == null || excluded != e && (excluded.flags & 2) != (e.flags & 2))
					&& (e.flags & 0xc) == 0
					&& (e.flags & 0x110) == 0) {
				int l = e.x - e.halfWidth;
				int t = e.y - e.script.cellHeight;
				int r = e.x + e.halfWidth;
				int b = e.y;
				if (r > scrLeft && b > scrTop && l < scrRight && t < scrBottom)
					return j;
			}
		}
		return -1;
	}

	/**
	 * Tests the last level's score, not the running total. A tie with a row does not qualify, so a
	 * score of 100 against a lowest row of 100 returns false.
	 */
	boolean hasNewRank() {
		for (int i = 0; i < 5; i++) {
			if (match.levelScore > rankScores[i])
				return true;
		}
		return false;
	}

	/**
	 * A missing opponent never ends the round.
	 */
	boolean isOpponentDone() {
		Actor enemy = match.opponent;
		if (enemy == null)
			return false;
		if (enemy.wins >= enemy.maxWins)
			return true;
		return false;
	}

	boolean isPlayerDone() {
		Actor player = match.player;
		if (player == null)
			return false;
		if (player.wins >= player.maxWins)
			return true;
		return false;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * The comparisons are strict, so boxes that only share an edge do not overlap. The actor's box
	 * spans halfWidth either side of x and rises cellHeight above y, which is its
	 * foot line.
	 */
	boolean overlapsRect(int rl, int rt, int rr, int rb, Actor e) {
		int l = e.x - e.halfWidth;
		int t = e.y - e.script.cellHeight;
		int r = e.x + e.halfWidth;
		int b = e.y;
		if (r <= rl)
			return false;
		if (b <= rt)
			return false;
		if (l >= rr)
			return false;
		if (t >= rb)
			return false;
		return true;
	}

	/**
	 * a's box spans x + offsetX to x - offsetX, so a sprite offset of -12 gives x - 12 to x + 12,
	 * and rises to y + offsetY. b's box uses halfWidth across and its own offsetY above its feet.
	 */
	boolean overlapsActor(Actor a, Actor b) {
		if (a == b)
			return false;
		int l1 = a.x + a.script.offsetX;
		int t1 = a.y + a.script.offsetY;
		int r1 = a.x - a.script.offsetX;
		int b1 = a.y;
		int l2 = b.x - b.halfWidth;
		int t2 = b.y + b.script.offsetY;
		int r2 = b.x + b.halfWidth;
		int b2 = b.y;
		if (r2 <= l1)
			return false;
		if (b2 <= t1)
			return false;
		if (l2 >= r1)
			return false;
		if (t2 >= b1)
			return false;
		return true;
	}

	/**
	 * Point test on the actor's foot position; a point on the border is outside.
	 */
	boolean insideRect(int rl, int rt, int rr, int rb, Actor e) {
		int l = e.x;
		int t = e.y;
		if (l > rl && t > rt && l < rr && t < rb)
			return true;
		return false;
	}

	/**
	 * Positive codes go to input unchanged. Other codes are mapped with getGameAction and sent
	 * only when the result is positive, since 0 means no game action. Game action numbers thus
	 * share the number space of raw key codes.
	 */
	public void keyPressed(int keyCode) {
		if (keyCode > 0) {
			input.sendKey(keyCode, (byte) 1);
		} else {
			gameAction = getGameAction(keyCode);
			if (gameAction > 0)
				input.sendKey(gameAction, (byte) 1);
		}
	}

	public void keyReleased(int keyCode) {
		if (keyCode > 0) {
			input.sendKey(keyCode, (byte) 2);
		} else {
			gameAction = getGameAction(keyCode);
			if (gameAction > 0)
				input.sendKey(gameAction, (byte) 2);
		}
	}

	/**
	 * One-time setup, gated by initialized. It shows the splash, measures the images, builds the
	 * match, actors and bullet pool, and loads the ranking. Later calls only reset the map view
	 * and clear the image cache.
	 */
	void loadAssets() {
		camera.reset();
		resources.clearAll();
		if (initialized)
			return;
		// The 99 measuring steps and the final step take progress from 0 to 100 of 102.
		progressMax = 102;
		repaint();
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
		}
		for (int i = 99; i > 0; i--) {
			resources.measureImage(i);
			progress++;
			repaint();
		}
		System.gc();
		resetGameState();
		createActors();
		allocBullets();
		// Defaults are set first so that openStore, finding a fresh store, saves them as the first
		// record, and a stored table then overrides them.
		for (int i = 0; i < 5; i++) {
			rankNames[i] = levelData.defaultRankNames[i];
			rankScores[i] = levelData.defaultRankScores[i];
			rankLevels[i] = levelData.defaultRankLevels[i];
		}
		openStore();
		loadRankTable();
		closeStore();
		progress++;
		repaint();
		resources.clearAll();
		initialized = true;
	}

	/**
	 * A level id of 0 or less leaves the actors as they are. Otherwise it loads up to two spawn
	 * rows whose column 0 matches, stopping at the first null row.
	 */
	void loadLevelActors(int levelId) {
		if (levelId <= 0)
			return;
		actorCount = 0;
		for (int i = 0; i < levelData.spawnTable.length && actorCount < 2; i++) {
			if (levelData.spawnTable[i] == null)
				break;
			if (levelId == levelData.spawnTable[i][0])
				loadActor(levelData.spawnTable[i]);
		}
	}

	/**
	 * Handles menu keys for the current menuPhase. In the item list, the cursor keys move with key
	 * repeat and the confirm keys act on the selected item.
	 */
	void updateMenu() {
		if (menuPhase == 0) {
			if (input.anyKeyPressed(5)) {
				menuPhase = 20;
				return;
			}
		} else if (menuPhase == 50) {
			if (!input.isRepeating(1, 5) && !input.isRepeating(72, 5) && !input.isRepeating(65, 5)
					&& !input.isRepeating(70, 5) && !input.isRepeating(72, 5))
				return;
			// The help page counter wraps at 1 back to page 0. The list returns only if the timer
			// has stopped, and setDelay(2) then starts a short timer.
			levelData.helpPage++;
			if (levelData.helpPage >= 1) {
				levelData.helpPage = 0;
				if (!timer.isRunning()) {
					levelData.helpPage = 0;
					timer.setDelay(2);
					menuPhase = 20;
					return;
				}
			}
		} else if (menuPhase == 70) {
			handleRankKeys();
		} else {
			// The cursor stops at the first and last items rather than wrapping.
			if (input.isRepeating(65, keyRepeat) || input.isRepeating(114, keyRepeat)) {
				menuCursor--;
				if (menuCursor <= 0)
					menuCursor = 0;
			}
			if (input.isRepeating(70, keyRepeat) || input.isRepeating(120, keyRepeat)) {
				menuCursor++;
				if (menuCursor >= menuCount)
					menuCursor = menuCount - 1;
			}
			// Keys 72, 1 or 117 confirm the item; sound 10 is played first.
			if (!input.isPressed(72) && !input.isPressed(1) && !input.isPressed(72) && !input.isPressed(117))
				return;
			sound.play(10, 1);
			// Title menu: item 0 starts the curtain to a new game, 1 opens help, 2 toggles sound,
			// 3 shows the ranking without a new entry, and 4 exits unless shutdown has begun.
			if (titleMenu) {
				if (menuCursor == 0) {
					menuPhase = 80;
					return;
				}
				if (menuCursor == 1) {
					menuPhase = 50;
					return;
				}
				if (menuCursor == 2) {
					if (soundOn) {
						soundOn = false;
						sound.stopAll();
						sound.setEnabled(false);
					} else {
						soundOn = true;
						sound.setEnabled(true);
						sound.resume();
					}
				} else if (menuCursor == 3) {
					startRankPhase(1, 0);
					menuPhase = 70;
				} else if (menuCursor == 4 && !quitting) {
					midlet.exitApp();
				}
			} else {
				// In-game menu: item 0 closes the menu, unpauses and sets a delay of 5. The other
				// items act as in the title menu.
				if (menuCursor == 0) {
					enterMenu(8, false);
					timer.setDelay(5);
					return;
				}
				if (menuCursor == 1) {
					menuPhase = 50;
					return;
				}
				if (menuCursor == 2) {
					if (soundOn) {
						soundOn = false;
						sound.stopAll();
						sound.setEnabled(false);
					} else {
						soundOn = true;
						sound.setEnabled(true);
						sound.resume();
					}
				} else if (menuCursor == 3) {
					startRankPhase(1, 0);
					menuPhase = 70;
				} else if (menuCursor == 4 && !quitting) {
					midlet.exitApp();
				}
			}
		}
	}

	/**
	 * Runs after updateMenu on every tick while the menu is open and drives the timed phases.
	 * Phase 85 calls startNewGame and then closes the menu, which lets updateGame start the intro.
	 */
	void updateMenuPhase() {
		needRedraw = true;
		switch (menuPhase) {
		case 70:
			if (updateRankView())
				menuPhase = 20;
			break;

		case 80:
			menuStep = 10;
			menuOffset = 0;
			menuHalf = screen.width / 2;
			menuPhase = 81;
			break;

		// With a width of 128, menuHalf is 64; the offset goes 10, 20 up to 60, then 70 is cut to
		// 64 on the seventh frame and phase 85 follows.
		case 81:
			menuOffset += menuStep;
			if (menuOffset >= menuHalf) {
				menuOffset = menuHalf;
				menuPhase = 85;
			}
			break;

		case 85:
			startNewGame();
			if (isInitialized())
				enterMenu(8, false);
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the menu layer chosen by menuPhase. paint calls this instead of the world while the
	 * menu is open.
	 */
	void paintMenu() {
		if (menuPhase == 0) {
			Image img = resources.getImage(3);
			if (img != null)
				screen.drawImage(img, screen.width - img.getWidth() >> 1, 0);
			return;
		}
		if (menuPhase == 50) {
			if (titleMenu) {
				Image img = resources.getImage(3);
				if (img != null)
					screen.drawImage(img, 0, 0);
			}
			int boxX = (screen.width - 128) / 2;
			int boxY = (screen.height - 128) / 2;
			screen.fillRect(boxX, boxY, boxX + 128, boxY + 128, panelColor);
			screen.drawRect(boxX, boxY, boxX + 128, boxY + 128, borderColor);
			// Each help page is 8 lines from helpLines starting at 8 * helpPage; the page title is
			// then drawn over the first line in red.
			int firstLine = 8 * levelData.helpPage;
			for (int i = 0; i < 8; i++) {
				if (i + firstLine >= 8)
					break;
				screen.drawText(levelData.helpLines[i + firstLine], boxX + 5, boxY + 5 + i * screen.lineHeight, textColor);
			}
			screen.drawText(levelData.helpTitles[levelData.helpPage], boxX + 5, boxY + 5, screen.rgb(255, 0, 0));
			return;
		}
		if (menuPhase == 70) {
			drawRankPanel();
		} else if (menuPhase >= 80 && menuPhase < 90) {
			if (menuPhase < 85) {
				screen.fillRect(0, 0, menuOffset, screen.height, 0);
				screen.fillRect(screen.width - menuOffset, 0, screen.width, screen.height, 0);
			} else {
				drawSplash();
			}
		} else if (menuPhase >= 20) {
			// The in-game menu lists all items 18 pixels apart in a 120 by 120 box. Item 2 is an
			// empty string with the music label drawn over it.
			if (!titleMenu) {
				int boxX = (screen.width - 120) / 2;
				int boxY = (screen.height - 120) / 2;
				screen.fillRect(boxX, boxY, boxX + 120, boxY + 120, panelColor);
				screen.drawRect(boxX, boxY, boxX + 120, boxY + 120, borderColor);
				String[] items = { "繼續遊戲", "遊戲說明", "", "排 行 榜", "離    開" };
				String[] music = { "音樂 (ON)", "音樂 (OFF)" };
				boxX += 30;
				boxY += 10;
				int itemY = boxY;
				for (int i = 0; i < menuCount; i++) {
					screen.drawShadowText(items[i], boxX, itemY, textColor, 0);
					if (i == 2) {
						if (soundOn)
							screen.drawShadowText(music[0], boxX, itemY, textColor, 0);
						else
							screen.drawShadowText(music[1], boxX, itemY, textColor, 0);
					}
					itemY += 18;
				}
				// For the sound item the arrows are spaced by the width of the OFF label in both
				// settings.
				int textWidth;
				if (menuCursor == 2)
					textWidth = screen.stringWidth(music[1]);
				else
					textWidth = screen.stringWidth(items[menuCursor]);
				drawArrows(boxX, boxY + menuCursor * 18, textWidth, screen.lineHeight);
				return;
			}
			// The title menu shows only the selected item, centred at y 95, with arrows on both
			// sides.
			Image img = resources.getImage(3);
			if (img != null)
				screen.drawImage(img, screen.width - img.getWidth() >> 1, 0);
			String[] items = { "新的遊戲", "遊戲說明", "", "排 行 榜", "離    開" };
			String[] music = { "音樂 (ON)", "音樂 (OFF)" };
			int itemY = 95;
			int textWidth;
			int itemX;
			if (menuCursor == 2) {
				if (soundOn) {
					textWidth = screen.stringWidth(music[0]);
					itemX = screen.width - textWidth >> 1;
					screen.drawShadowText(music[0], itemX, itemY, screen.rgb(255, 255, 0), 0);
				} else {
					textWidth = screen.stringWidth(music[1]);
					itemX = screen.width - textWidth >> 1;
					screen.drawShadowText(music[1], itemX, itemY, screen.rgb(255, 255, 0), 0);
				}
			} else {
				textWidth = screen.stringWidth(items[menuCursor]);
				itemX = screen.width - textWidth >> 1;
				screen.drawShadowText(items[menuCursor], itemX, itemY, screen.rgb(255, 255, 0), 0);
			}
			drawArrows(itemX, itemY, textWidth, screen.lineHeight);
		}
	}

	void onIdle() {
	}

	/**
	 * Clears both actors, loads the map tiles and clip area, then loads the actors listed for this
	 * level's spawn id in levelTable column 1.
	 */
	void setupLevel(int levelIdx) {
		releaseActors();
		camera.setTiles(levelData.tileData, levelData.tileOffsetTable);
		camera.setMapSize(12, 22, 8);
		// The map is clipped to the top 96 rows of the 128 pixel view, leaving rows 96 to 127 for
		// the status bar that drawWorld draws at y 96.
		camera.setClipRect((screen.fullWidth - 128) / 2, (screen.fullHeight - 128) / 2, 128, 96);
		clipLeft = screen.viewX - 32;
		clipTop = screen.viewY - 32;
		clipRight = screen.viewX + screen.width + 32;
		clipBottom = screen.viewY + screen.height + 32;
		loadLevelActors(levelData.levelTable[levelIdx][1]);
	}

	/**
	 * Opens or creates "Chart". A new store reports 1 as its next id, so recordId becomes 0 and
	 * saveRankTable adds the first record from the table in memory. Any exception is ignored.
	 */
	public static void openStore() {
		try {
			recordStore = null;
			recordStore = RecordStore.openRecordStore("Chart", true);
			if (recordStore == null)
				return;
			recordId = recordStore.getNextRecordID() - 1;
			if (recordId <= 0)
				saveRankTable();
		} catch (Exception exception) {
		}
	}

	/**
	 * Draws a base layer (menu, continue dialog, ranking panel or world), then an overlay chosen
	 * by state. States 18, 50, 200, 1000 and 9999 therefore draw over the world view.
	 */
	public void paint(Graphics g) {
		if (quitting)
			return;
		screen.bind(g);
		if (initialized) {
			if (menuActive)
				paintMenu();
			else if (state == 2000)
				drawContinueDialog();
			else if (state == 3000)
				drawRankPanel();
			else
				drawWorld(0, 0);
			// These overlays are drawn even while the menu is open, over the menu layer.
			if (state == 18)
				drawIntro();
			else if (state == 50)
				drawEffects(0, 0);
			else if (state == 200)
				drawScorePanel();
			else if (state == 1000)
				drawLostImage();
			else if (state == 9999)
				drawEndText();
		} else {
			drawSplash();
		}
		screen.flush();
	}

	/**
	 * A fresh Segment drops the old player and opponent references and all scores; loadActor fills
	 * the references again.
	 */
	void resetGameState() {
		match = new Segment();
	}

	/**
	 * Steers match.player from the keys, and does nothing while it attacks, guards or is hit.
	 * Checks run in order, so a held move key wins over an attack key.
	 */
	void moveActor() {
		Actor e = match.player;
		if ((e.flags & 0xc70000) != 0)
			return;
		if (input.isHeld(66) || input.isHeld(116)) {
			Actor aiTarget = findTarget(e);
			if (aiTarget != null && (aiTarget.flags & Actor.FLAG_ATTACKING) != 0) {
				startGuard(e);
				return;
			}
			e.x += clampMove(e, -e.stride);
			if (e.facing == 1)
				e.script.frame = Actor.FRAME_BACK + e.facing;
			else
				e.script.frame = Actor.FRAME_FORWARD + e.facing;
			spriteManager.step(e.script);
			return;
		}
		if (input.isHeld(69) || input.isHeld(118)) {
			e.x += clampMove(e, e.stride);
			if (e.facing == 1)
				e.script.frame = Actor.FRAME_FORWARD + e.facing;
			else
				e.script.frame = Actor.FRAME_BACK + e.facing;
			spriteManager.step(e.script);
			return;
		}
		if (input.wasTapped(65) || input.wasTapped(114)) {
			startAttack(e, 0);
			return;
		}
		// The long press is tested before the tap on the same keys, so a held key gives attack 2
		// and a short press gives attack 1.
		if (input.isLongPressed(70) || input.isLongPressed(117)) {
			startAttack(e, 2);
			return;
		}
		if (input.wasTapped(70) || input.wasTapped(117)) {
			startAttack(e, 1);
			return;
		}
		e.script.frame = Actor.FRAME_IDLE + e.facing;
		spriteManager.step(e.script);
	}

	/**
	 * Scores reset only for level 0, so the total carries across levels until a new game or a
	 * continue.
	 */
	void resetTargets(int levelIdx) {
		hitActor = null;
		if (match.player != null)
			match.player.shadowY = -1;
		if (levelIdx == 0) {
			match.levelScore = 0;
			match.lostScore = 0;
			match.total = 0;
		}
	}

	void centerCamera() {
		Actor e = match.player;
		if (e == null)
			return;
		camera.updateCamera(e.x, e.y);
	}

	/**
	 * Returns 0 to max - 1. A max of 0 or less is treated as 1, which always gives 0.
	 */
	public int randomInt(int max) {
		if (max <= 0)
			max = 1;
		// The remainder keeps the sign of nextInt, so -37 % 100 is -37 and becomes 37; its
		// magnitude is always below max.
		int value = random.nextInt() % max;
		if (value < 0)
			value = 0 - value;
		return value;
	}

	/**
	 * Reads the last record as five rows of int score, int level and byte flag, 45 bytes in all.
	 * An exception stops reading, and rows already read stay replaced.
	 */
	public static void loadRankTable() {
		if (recordStore == null)
			return;
		try {
			recordId = recordStore.getNextRecordID() - 1;
			byte[] rec = recordStore.getRecord(recordId);
			ByteArrayInputStream bais = new ByteArrayInputStream(rec);
			DataInputStream dais = new DataInputStream(bais);
			for (int j = 0; j < 5; j++) {
				rankScores[j] = dais.readInt();
				rankLevels[j] = dais.readInt();
				rankFlags[j] = dais.readByte();
			}
			bais.close();
			dais.close();
			return;
		} catch (Exception exception) {
		}
	}

	// picks guard, attack or movement from distance-dependent chances
	boolean updateActorAI(Actor e) {
		// AI runs only for actors without bit 0x1, which marks the fighter the keys steer.
		// aiCountdown counts down from aiPeriod (table[9]/2), so a decision runs once every
		// aiPeriod calls. With aiPeriod 3 there are two idle calls, then one decision.
		if ((e.flags & Actor.FLAG_PLAYER) != 0)
			return false;
		e.aiCountdown--;
		if (e.aiCountdown > 0)
			return false;
		// The countdown restarts before the busy checks, so an actor that is attacking or hit
		// still waits a full period before its next decision.
		e.aiCountdown = e.aiPeriod;
		if ((e.flags & 0xc70000) != 0)
			return false;
		if ((e.flags & Actor.FLAG_HIT) != 0)
			return false;
		// The actor may guard first, if its target is mid-attack. A roll of 0..99 is compared with
		// guardChances[0..2], the entry chosen by which of the target's nested attackRange bands
		// holds the gap; [2] is the innermost. A roll of 30 against guardChances[1] of 40 guards.
		Actor aiTarget = findTarget(e);
		if (aiTarget != null && (aiTarget.flags & Actor.FLAG_ATTACKING) != 0) {
			int gapToTarget = distanceToTarget(e);
			if (gapToTarget < aiTarget.attackRange[0]) {
				int guardRoll = randomInt(100);
				if (gapToTarget < aiTarget.attackRange[1]) {
					if (gapToTarget < aiTarget.attackRange[2]) {
						if (guardRoll < e.guardChances[2]) {
							startGuard(e);
							return true;
						}
					} else if (guardRoll < e.guardChances[1]) {
						startGuard(e);
						return true;
					}
				} else if (guardRoll < e.guardChances[0]) {
					startGuard(e);
					return true;
				}
			}
		}
		// With no target, distanceToTarget returns 0, which falls inside every band, so the
		// attack and move rolls still run.
		int gapToTarget = distanceToTarget(e);
		// The same banding applies to the actor's own ranges. attackChances holds the percent chance
		// for attack kinds 0, 1 and 2.
		if (gapToTarget < e.attackRange[0]) {
			int attackRoll = randomInt(100);
			if (gapToTarget < e.attackRange[1]) {
				if (gapToTarget < e.attackRange[2]) {
					if (attackRoll < e.attackChances[2]) {
						startAttack(e, 2);
						return true;
					}
				} else if (attackRoll < e.attackChances[1]) {
					startAttack(e, 1);
					return true;
				}
			} else if (attackRoll < e.attackChances[0]) {
				startAttack(e, 0);
				return true;
			}
		}
		// moveChances gives the chance to move in each band. forwardChances gives the chance that
		// the move is forward (frame 2+facing, stride toward the facing side) rather than back
		// (frame 4+facing). Facing 0 makes the forward step negative.
		int moveRoll = randomInt(100);
		int directionRoll = randomInt(100);
		// With facing 0 and stride 6, a forward move is -6 and a back move is +6; clampMove then
		// limits either.
		int moveStep = e.stride;
		if (e.facing == 0)
			moveStep = -moveStep;
		if (gapToTarget < e.attackRange[1]) {
			if (gapToTarget < e.attackRange[2]) {
				if (moveRoll < e.moveChances[2]) {
					if (directionRoll < e.forwardChances[2]) {
						e.script.frame = Actor.FRAME_FORWARD + e.facing;
						e.x += clampMove(e, moveStep);
					} else {
						e.script.frame = Actor.FRAME_BACK + e.facing;
						e.x += clampMove(e, -moveStep);
					}
					spriteManager.step(e.script);
					return true;
				}
			} else if (moveRoll < e.moveChances[1]) {
				if (directionRoll < e.forwardChances[1]) {
					e.script.frame = Actor.FRAME_FORWARD + e.facing;
					e.x += clampMove(e, moveStep);
				} else {
					e.script.frame = Actor.FRAME_BACK + e.facing;
					e.x += clampMove(e, -moveStep);
				}
				spriteManager.step(e.script);
				return true;
			}
		} else if (moveRoll < e.moveChances[0]) {
			if (directionRoll < e.forwardChances[0]) {
				e.script.frame = Actor.FRAME_FORWARD + e.facing;
				e.x += clampMove(e, moveStep);
			} else {
				e.script.frame = Actor.FRAME_BACK + e.facing;
				e.x += clampMove(e, -moveStep);
			}
			spriteManager.step(e.script);
			return true;
		}
		e.script.frame = Actor.FRAME_IDLE + e.facing;
		spriteManager.step(e.script);
		return true;
	}

	/**
	 * Runs the attack sequence, driven by attackPhase. 0 arms it. 10 steps the animation until its
	 * script sets flag bit 1, then resolves the swing. 100 clears the attack bits and goes back to
	 * frame 2+facing. Returns true whenever an attack bit is set.
	 */
	boolean updateAttack(Actor e) {
		if ((e.flags & Actor.FLAG_ATTACKING) == 0)
			return false;
		switch (e.attackPhase) {
		case 0:
			e.attackPhase = 10;
			break;

		case 10:
			spriteManager.step(e.script);
			if ((e.script.flags & 1) != 0) {
				// attackKind (0..2), set by startAttack, selects the reach.
				// The box extends range pixels from x on the facing side, toward smaller x
				// for facing 0, and spans the attacker's own sprite height above its feet.
				int range = e.attackRange[e.attackKind];
				int attackerLeft;
				int attackerRight;
				int defenderTop;
				int defenderBottom;
				if (e.facing == 0) {
					attackerLeft = e.x - range;
					attackerRight = e.x;
					defenderTop = e.y - e.script.cellHeight;
					defenderBottom = e.y;
				} else {
					attackerLeft = e.x;
					attackerRight = e.x + range;
					defenderTop = e.y - e.script.cellHeight;
					defenderBottom = e.y;
				}
				// Only a pair where both actors have bit 0x2 set is skipped. The first unguarded
				// actor struck ends the update at once, and guarded actors before it each get
				// pushed back with a spark.
				for (int i = 0; i < actorCount; i++) {
					Actor other = actors[i];
					if (other != e && ((e.flags & 2) == 0 || (other.flags & 2) == 0)
							&& overlapsRect(attackerLeft, defenderTop, attackerRight, defenderBottom, other)) {
						if ((other.flags & Actor.FLAG_GUARD) == 0) {
							sound.play(7, 1);
							attacker = e;
							spawnWinIcon(e, 1);
							hitActor = other;
							hitActor.flags &= input.clearMask(0xc70000);
							hitActor.flags |= Actor.FLAG_HIT;
							hitActor.script.frame = Actor.FRAME_HIT + hitActor.facing;
							spriteManager.step(hitActor.script);
							spawnSplash(hitActor);
							int otherOffset;
							if (hitActor.facing == 0)
								otherOffset = 8;
							else
								otherOffset = -8;
							// A hit actor facing 0 is pushed 8 toward larger x. clampMove limits
							// that to maxX, so at x 100 with maxX 104 it moves 4.
							hitActor.x += clampMove(hitActor, otherOffset);
							state = 50;
							// attackPhase stays 10 here; state 50 later clears the attacker's
							// attack bits when the hit finishes.
							return true;
						}
						// a guarding target only gets pushed back and shows a spark
						sound.play(6, 1);
						// The spark is a 16 by 16 cell of image 72 near the guard's front edge at
						// half height, with life 2 so it shows for two frames.
						Bullet shieldBullet = new Bullet();
						int otherOffset;
						if (other.facing == 0) {
							shieldBullet.x = other.x - 8;
							otherOffset = 8;
						} else {
							shieldBullet.x = other.x + 6;
							otherOffset = -8;
						}
						other.x += clampMove(other, otherOffset);
						shieldBullet.y = other.y - (other.script.cellHeight >> 1);
						shieldBullet.imageId = 72;
						shieldBullet.cell = 0;
						shieldBullet.width = 16;
						shieldBullet.height = 16;
						shieldBullet.script = null;
						shieldBullet.dx = 0;
						shieldBullet.dy = 0;
						shieldBullet.life = 2;
						addBullet(shieldBullet);
					}
				}
				e.attackPhase = 100;
			}
			break;

		case 100:
			e.flags &= input.clearMask(Actor.FLAG_ATTACKING);
			e.script.frame = Actor.FRAME_FORWARD + e.facing;
			spriteManager.step(e.script);
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Runs every frame while bit 0x800000 is set and returns true, so callers can tell a guard is
	 * in progress.
	 */
	boolean updateGuard(Actor e) {
		if ((e.flags & Actor.FLAG_GUARD) == 0)
			return false;
		spriteManager.step(e.script);
		if ((e.script.flags & 1) != 0) {
			e.flags &= input.clearMask(Actor.FLAG_GUARD);
			e.script.frame = Actor.FRAME_FORWARD + e.facing;
			spriteManager.step(e.script);
		}
		return true;
	}

	/**
	 * Both Actor objects are made once here; later levels only reset and refill them.
	 */
	void createActors() {
		for (int i = 1; i >= 0; i--)
			actors[i] = new Actor();
	}

	void releaseActors() {
		for (int i = 1; i >= 0; i--)
			resetActor(actors[i]);
	}

	/**
	 * Updates each actor with hitPoints above 0, from the last slot down, then removes actors that
	 * have both bits 0x200 and 0x10 set.
	 */
	void updateActors() {
		int pendingSlot = -1;
		for (int i = actorCount - 1; i >= 0; i--) {
			Actor e = actors[i];
			if (e.hitPoints > 0) {
				if ((e.flags & 0x200) != 0 && (e.flags & 0x10) != 0)
					pendingSlot = i;
				// AI runs before the guard and attack updates, so a guard or attack it starts is
				// processed in the same frame.
				updateActorAI(e);
				updateGuard(e);
				updateAttack(e);
				if ((e.flags & 0x80) != 0)
					spriteManager.step(e.script);
			}
		}
		// Removals go one at a time with a rescan, because removeActor shifts the later actors and
		// changes their indices.
		while (pendingSlot >= 0) {
			removeActor(pendingSlot);
			pendingSlot = -1;
			for (int i = actorCount - 1; i >= 0; i--) {
				if ((actors[i].flags & 0x200) != 0 && (actors[i].flags & 0x10) != 0) {
					pendingSlot = i;
					break;
				}
			}
		}
	}

	/**
	 * An actor facing 0 that moves toward larger x stops at maxX, and one facing 1 that moves
	 * toward smaller x stops at minX; the shortened step is returned. Any other step, including
	 * zero, is limited so the gap to the target stays at least the sum of both personalSpace
	 * values. With a gap of 40 and personalSpace of 12 and 10, the room is 18, so a step of 24
	 * becomes 18 and a step of -24 becomes -18. If the gap is at or under the sum, the result is
	 * 0. With no target the step passes unchanged.
	 */
	int clampMove(Actor e, int moveStep) {
		if (e.facing == 0 && moveStep > 0) {
			if (e.x + moveStep >= maxX)
				return maxX - e.x;
			return moveStep;
		}
		if (e.facing == 1 && moveStep < 0) {
			if (e.x + moveStep <= minX)
				return minX - e.x;
			return moveStep;
		}
		Actor aiTarget = findTarget(e);
		if (aiTarget == null)
			return moveStep;
		int gapToTarget = distanceToTarget(e);
		if (gapToTarget > aiTarget.personalSpace + e.personalSpace) {
			int room = gapToTarget - (aiTarget.personalSpace + e.personalSpace);
			if (Math.abs(moveStep) < room)
				return moveStep;
			if (moveStep > 0)
				return room;
			return -room;
		}
		return 0;
	}

	/**
	 * Clears the per-spawn fields and the script. The range, chance, overlay and strength fields
	 * are untouched; loadActor overwrites them when the new row has a non-zero actorRow.
	 */
	void resetActor(Actor e) {
		e.hitPoints = 0;
		e.actorRow = 0;
		e.speed = 0;
		e.flags = 0;
		e.spawnCount = 0;
		e.link = null;
		e.currentHealth = 0;
		e.x = 0;
		e.y = 0;
		e.facing = 0;
		e.stride = 0;
		e.halfWidth = 0;
		e.aiPeriod = 0;
		e.aiCountdown = 0;
		e.animFrame = 0;
		e.stepCount = 0;
		e.wins = 0;
		e.maxWins = 0;
		e.coins = 0;
		e.shadowY = 0;
		spriteManager.resetContext(e.script);
	}

	/**
	 * Main loop: timer, then input, tick, updateGame and repaint, then endFrame closes the frame
	 * for input. While the screen is suspended, only the timer and pacing run.
	 */
	public void run() {
		while (!quitting) {
			long currentTime = System.currentTimeMillis();
			timer.update();
			if (!screen.isSuspended()) {
				input.update(timer.elapsed());
				tick();
				updateGame();
				redraw();
				input.endFrame();
			}
			long frameTime = System.currentTimeMillis() - currentTime;
			// A pass that took 20 ms sleeps 46 ms, so passes come about 15 times a second; slower
			// passes get no sleep.
			if (frameTime < 66L) {
				try {
					Thread.sleep(66L - frameTime);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Adds the script's own cell offset to the position; drawSprite does not, because drawActors
	 * adds that offset itself.
	 */
	void drawSpriteAt(ScriptContext ctx, int offsetX, int offsetY) {
		if (ctx == null)
			return;
		Image img = resources.getImage(ctx.imageId);
		if (img == null)
			return;
		screen.drawImageCell(img, ctx.cell, ctx.cellWidth, ctx.cellHeight, offsetX + ctx.offsetX, offsetY + ctx.offsetY);
	}

	/**
	 * Draws and advances the win icons. paint calls this only in state 50, so the icons move only
	 * during a hit pause.
	 */
	void drawEffects(int startX, int startY) {
		for (int i = 3; i >= 0; i--) {
			if (effectLife[i] > 0) {
				Image effImg = resources.getImage(17);
				if (effImg != null)
					screen.drawImage(effImg, startX + effectStartX[i] - camera.cameraX, startY + effectStartY[i] - camera.cameraY);
				// Each frame closes a fifth of the remaining gap, with integer division. From 50
				// toward 100 the drawn positions are 50, 60, 68, 74 and 79 over the five frames.
				effectStartX[i] += (effectTargetX[i] - effectStartX[i]) / 5;
				effectStartY[i] += (effectTargetY[i] - effectStartY[i]) / 5;
				effectLife[i]--;
			}
		}
	}

	/**
	 * Draws cells 0 and 1 of image 16 (16 by 16) just left and right of the text, centred on the
	 * line by (lineHeight - 10) >> 1. The pair eases outward as blinkFrame cycles.
	 */
	void drawArrows(int indicatorX, int midY, int textWidth, int lineHeight) {
		Image img = resources.getImage(16);
		if (img == null)
			return;
		int indicatorY = midY + (lineHeight - 10 >> 1);
		screen.drawImageCell(img, 0, 16, 16, indicatorX - 16 - (blinkFrame >> 1), indicatorY);
		screen.drawImageCell(img, 1, 16, 16, indicatorX + textWidth + (blinkFrame >> 1), indicatorY);
		blinkFrame++;
		blinkFrame %= 5;
	}

	/**
	 * Draws copies of the same cell stacked downward, each cellHeight below the last, without the
	 * script offset.
	 */
	void drawSpriteRepeat(ScriptContext ctx, int offsetX, int offsetY, int copies) {
		Image img = resources.getImage(ctx.imageId);
		if (img == null)
			return;
		int currY = 0;
		for (int i = 0; i < copies; i++) {
			screen.drawImageCell(img, ctx.cell, ctx.cellWidth, ctx.cellHeight, offsetX, offsetY + currY);
			currY += ctx.cellHeight;
		}
	}

	/**
	 * Draws bullets whose life is 0 or more, shifted by a fixed 6 pixels up and left and by the
	 * camera.
	 */
	void drawBullets(int startX, int startY) {
		for (int i = bulletCount - 1; i >= 0; i--) {
			if (bullets[i].life >= 0) {
				byte imageId = bullets[i].imageId;
				byte cell = bullets[i].cell;
				byte w = bullets[i].width;
				byte h = bullets[i].height;
				int bulletX = startX - 6 - camera.cameraX;
				int bulletY = startY - 6 - camera.cameraY;
				Image img = resources.getImage(imageId);
				if (img != null)
					screen.drawImageCell(img, cell, w, h, bullets[i].x + bulletX, bullets[i].y + bulletY);
			}
		}
	}

	/**
	 * Before progress reaches 2 it draws a white screen with image 2. Later it draws a black
	 * screen with image 1, two text lines and the progress bar; menu phase 85 draws this too.
	 */
	void drawSplash() {
		if (progress < 2) {
			screen.fillRect(0, 0, screen.width, screen.height, 16777215);
			Image img = resources.getImage(2);
			if (img != null) {
				screen.drawImage(img, (screen.width - img.getWidth()) / 2, (screen.height - img.getHeight()) / 3);
				screen.drawText("www.studio.example", (screen.width - screen.stringWidth("www.studio.example")) / 2,
						(screen.height - img.getHeight()) / 3 + img.getHeight(), screen.rgb(0, 0, 0));
			}
			return;
		}
		screen.fillRect(0, 0, screen.width, screen.height, 0);
		Image img = resources.getImage(1);
		if (img != null)
			screen.drawImage(img, (screen.width - img.getWidth()) / 2, (screen.height - img.getHeight()) / 4);
		screen.drawOutlineText("星河遊戲工作室", (screen.width - screen.stringWidth("星河遊戲工作室")) / 2,
				(screen.height - 40) / 4 + 40, 16777215, screen.rgb(255, 0, 0));
		screen.drawOutlineText("play.example", (screen.width - screen.stringWidth("play.example")) / 2,
				(screen.height - 40) / 4 + 40 + 15, 16777215, screen.rgb(255, 0, 0));
		int barX = (screen.width - 120) / 2;
		int barY = screen.height - 28;
		screen.fillRect(barX - 1, barY - 1, barX + 120 + 1, barY + 6 + 1, screen.rgb(0, 0, 0));
		screen.fillRect(barX, barY, barX + 120, barY + 6, screen.rgb(255, 255, 0));
		// The red fill ends at barX + 120 * progress / progressMax - 1, so progress 9 of 18 fills
		// up to barX + 59.
		screen.fillRect(barX + 1, barY + 1, barX + 120 * progress / progressMax - 1, barY + 6 - 1, screen.rgb(255, 0, 0));
	}

	/**
	 * Draws map, actors, bullets and sparks in that order, all shifted by the camera. The status
	 * bar is added only when needRedraw is set.
	 */
	void drawWorld(int startX, int startY) {
		camera.paint(screen.graphics, startX, startY);
		drawActors(startX, startY);
		drawBullets(startX, startY);
		drawSplashFx(startX, startY);
		// Win icons use image 17, 11 pixels apart: the player's from x 4, so 3 wins fill 4, 15 and
		// 26, and the opponent's from x 71.
		if (needRedraw) {
			Image img = resources.getImage(18);
			if (img != null)
				screen.drawImage(img, 0, 96);
			for (int i = 0; i < actorCount; i++) {
				Actor e = actors[i];
				Image icon = resources.getImage(17);
				if (icon == null)
					continue;
				if ((e.flags & Actor.FLAG_PLAYER) != 0) {
					int hpX = 4;
					for (int hi = 0; hi < e.wins; hi++) {
						screen.drawImage(icon, startX + hpX, startY + 116);
						hpX += 11;
					}
					continue;
				}
				int hpX = startX + 71;
				for (int hi = 0; hi < e.wins; hi++) {
					screen.drawImage(icon, hpX, startY + 116);
					hpX += 11;
				}
			}
		}
		needRedraw = false;
	}

	/**
	 * Draws an integer with 8 by 10 digit cells of image 11 + font. A negative number gets cell 10
	 * just left of x.
	 */
	void drawNumber(int x, int y, int number, int font) {
		int sign = 0;
		int digits = 0;
		if (number < 0) {
			number = -number;
			sign = -1;
		}
		for (int n = 0; n < 10; n++) {
			digitBuf[digits] = number % 10;
			number /= 10;
			digits++;
			if (number == 0)
				break;
		}
		Image img = resources.getImage(11 + font);
		if (img != null) {
			if (sign < 0)
				screen.drawImageCell(img, 10, 8, 10, x - 8, y);
			int pos = 0;
			// Digits were stored least significant first, so this loop reverses them: 305 is
			// stored as 5, 0, 3 and drawn as 3 at x, 0 at x + 8 and 5 at x + 16.
			for (int i = digits - 1; i >= 0; i--) {
				screen.drawImageCell(img, digitBuf[i], 8, 10, x + (pos << 3), y);
				pos++;
			}
			return;
		}
	}

	void drawOverlay(int x, int y) {
	}

	/**
	 * Draws active actors from slot 0 up, skipping those with an odd spawnCount or bits 0x110 set.
	 */
	void drawActors(int startX, int startY) {
		int offsetX = startX - camera.cameraX;
		for (int i = actorCount; i > 0; i--) {
			Actor e = actors[actorCount - i];
			if ((e.spawnCount & 1) != 0)
				continue;
			if ((e.flags & 0x110) != 0)
				continue;
			int x = offsetX + e.x + e.script.offsetX;
			int y = startY + e.y + e.script.offsetY;
			drawSprite(e.script, x, y);
			if (e.overlayScript.frame != 0) {
				int frame = e.script.frame;
				short index = e.script.cell;
				// The overlay sprite is placed by the x, y pair for the current cell in
				// frameOffsetTable[frame], relative to the body sprite.
				if (levelData.frameOffsetTable.length >= frame && levelData.frameOffsetTable[frame].length >= 6) {
					drawSpriteAt(e.overlayScript, x + levelData.frameOffsetTable[frame][index << 1], y + levelData.frameOffsetTable[frame][(index << 1) + 1]);
				}
			}
			if (e.strength != 0) {
				int frame = e.script.frame;
				short index = e.script.cell;
				// With a non-zero strength, an extra image is drawn from the spriteTable triple
				// (image, x, y) for the current cell. Its x and y are used as screen coordinates,
				// not relative to the actor.
				if (levelData.spriteTable.length >= frame && levelData.spriteTable[frame].length >= 9) {
					int entry = index * 3;
					Image img = resources.getImage(levelData.spriteTable[frame][entry]);
					if (img != null)
						screen.drawImage(img, levelData.spriteTable[frame][entry + 1], levelData.spriteTable[frame][entry + 2]);
				}
			}
		}
	}

	void drawSprite(ScriptContext ctx, int x, int y) {
		if (ctx == null)
			return;
		Image img = resources.getImage(ctx.imageId);
		if (img == null)
			return;
		screen.drawImageCell(img, ctx.cell, ctx.cellWidth, ctx.cellHeight, x, y);
	}

	/**
	 * Draws each live spark centred on its x, then lifts it 2 pixels and counts down one life.
	 */
	void drawSplashFx(int offsetX, int offsetY) {
		for (int i = 3; i >= 0; i--) {
			if (splashLife[i] > 0) {
				Image img = resources.getImage(71);
				if (img != null)
					screen.drawImage(img, offsetX + splashX[i] - camera.cameraX - img.getWidth() / 2, offsetY + splashY[i] - camera.cameraY);
				splashY[i] -= 2;
				splashLife[i]--;
			}
		}
	}

	/**
	 * Round intro: the curtain opens, the level name shows during a 2500 delay, and all actors
	 * pose until actor 0's script sets flag bit 1. They then go idle and introPhase returns to 0
	 * for the next intro.
	 */
	boolean updateIntro() {
		needRedraw = true;
		switch (introPhase) {
		case 0:
			introStep = 10;
			introOffset = screen.width / 2;
			introX = screen.width / 2;
			introPhase = 15;
			break;

		// With a width of 128 the curtain goes 64, 54 down to 4, then -6 is raised to 0 on the
		// seventh frame.
		case 15:
			introOffset -= introStep;
			if (introOffset <= 0) {
				introOffset = 0;
				timer.setDelay(2500);
				introPhase = 20;
			}
			break;

		case 20:
			if (!timer.isRunning()) {
				for (int i = 0; i < actorCount; i++) {
					actors[i].script.frame = Actor.FRAME_POSE + actors[i].facing;
					spriteManager.step(actors[i].script);
				}
				introPhase = 50;
			}
			break;

		case 50:
			for (int i = 0; i < actorCount; i++)
				spriteManager.step(actors[i].script);
			// Only actor 0's animation decides when the pose ends.
			if ((actors[0].script.flags & 1) != 0)
				introPhase = 100;
			break;

		case 100:
			for (int i = 0; i < actorCount; i++) {
				actors[i].script.frame = Actor.FRAME_IDLE + actors[i].facing;
				spriteManager.step(actors[i].script);
			}
			introPhase = 0;
			return true;

		default:
			break;
		}
		return false;
	}

	/**
	 * Draws the curtain bands and, during intro phase 20, a box with the level name picked by
	 * levelTable column 0, sized to the name width plus 20.
	 */
	void drawIntro() {
		screen.fillRect(0, 0, introOffset, screen.height, 0);
		screen.fillRect(screen.width - introOffset, 0, screen.width, screen.height, 0);
		if (introPhase == 20) {
			short idx = levelData.levelTable[levelIndex][0];
			int w = screen.stringWidth(levelData.levelNames[idx]);
			int boxX = (screen.width - w) / 2 - 8;
			int boxY = (screen.height - 36) / 3;
			screen.fillRect(boxX, boxY, boxX + w + 20, boxY + 36, panelColor);
			screen.drawRect(boxX, boxY, boxX + w + 20, boxY + 36, borderColor);
			screen.drawShadowText(levelData.levelNames[idx], boxX + 10, boxY + 10, screen.rgb(253, 250, 5), screen.rgb(253, 120, 1));
		}
	}

	/**
	 * Starts a new thread running this object's run loop.
	 */
	synchronized void startThread() {
		new Thread(this).start();
	}

	synchronized void flushState() {
	}

	/**
	 * Scores are 15 per win. Three player wins against one enemy win give 45 and 15, and the
	 * running total grows by 30. The total shrinks when the enemy has more wins.
	 */
	boolean updateScoreCount() {
		switch (scorePhase) {
		case 0:
			panelX = 0;
			panelY = 0;
			scoreStep = 10;
			endOffset = 0;
			scoreCenter = screen.width / 2;
			// The pose frame is set without adding facing. The three scores are computed once, in
			// this phase only.
			match.player.script.frame = Actor.FRAME_POSE;
			match.levelScore = match.player.wins * 15;
			match.lostScore = match.opponent.wins * 15;
			match.total += match.levelScore - match.lostScore;
			timer.setDelay(2500);
			scorePhase = 20;
			break;

		case 20:
			if (!timer.isRunning()) {
				timer.setDelay(3500);
				scorePhase = 60;
			}
			break;

		case 60:
			spriteManager.step(match.player.script);
			if (!timer.isRunning()) {
				match.player.script.frame = Actor.FRAME_IDLE + match.player.facing;
				spriteManager.step(match.player.script);
				scorePhase = 100;
			}
			break;

		case 100:
			scorePhase = 0;
			return true;

		default:
			break;
		}
		return false;
	}

	/**
	 * Shows image 5 in phases up to 20, then, from phase 60, a black panel with the player sprite
	 * and the three score lines.
	 */
	void drawScorePanel() {
		if (scorePhase <= 20) {
			Image img = resources.getImage(5);
			if (img != null)
				screen.drawImage(img, screen.width - img.getWidth() >> 1, screen.height - img.getHeight() >> 1);
		} else if (scorePhase == 50) {
			screen.fillRect(0, 0, endOffset, screen.height, 0);
			screen.fillRect(screen.width - endOffset, 0, screen.width, screen.height, 0);
		}
		if (scorePhase >= 60 && scorePhase <= 80) {
			int px = panelX;
			int py = panelY;
			screen.fillRect(0, 0, screen.width, screen.height, 0);
			screen.drawRect(0, 0, screen.width - 1, screen.height - 1, borderColor);
			screen.drawOutlineText("本 關 結 算", px + (screen.width - screen.stringWidth("本 關 結 算")) / 2, py + 10, screen.rgb(255, 7, 56), screen.rgb(244, 202, 33));
			drawSpriteAt(match.player.script, screen.width / 2, 56);
			textBuffer.delete(0, 32);
			textBuffer.append("本關得分 : ");
			textBuffer.append(match.levelScore);
			screen.drawShadowText(textBuffer.toString(), px + 10, py + 60, screen.rgb(255, 7, 56), screen.rgb(244, 202, 33));
			textBuffer.delete(0, 32);
			textBuffer.append("本關扣分 : ");
			textBuffer.append(match.lostScore);
			screen.drawShadowText(textBuffer.toString(), px + 10, py + 80, screen.rgb(255, 7, 56), screen.rgb(244, 202, 33));
			textBuffer.delete(0, 32);
			textBuffer.append("總   分 : ");
			textBuffer.append(match.total);
			screen.drawShadowText(textBuffer.toString(), px + 10, py + 100, screen.rgb(255, 7, 56), screen.rgb(244, 202, 33));
			return;
		}
	}

	/**
	 * Writes the five rows as int score, int level and byte flag, the layout loadRankTable reads,
	 * replacing the last record or adding one when recordId is 0. Any exception is ignored.
	 */
	public static void saveRankTable() {
		if (recordStore == null)
			return;
		try {
			recordId = recordStore.getNextRecordID() - 1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			for (int i = 0; i < 5; i++) {
				daos.writeInt(rankScores[i]);
				daos.writeInt(rankLevels[i]);
				daos.write(rankFlags[i]);
			}
			byte b[] = baos.toByteArray();
			if (recordId > 0)
				recordStore.setRecord(recordId, b, 0, b.length);
			else
				recordId = recordStore.addRecord(b, 0, b.length);
			baos.close();
			daos.close();
			return;
		} catch (Exception exception) {
		}
	}
}
