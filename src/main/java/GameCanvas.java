/*
 * Runs the game on one thread: each 80 ms frame takes a snapshot of the keys and taps gathered by
 * the event callbacks, advances the menu or the level, ticks the music and repaints. The shared
 * state lives in static fields that RankingScreen, the level code and the tests also read or set,
 * so screenState alone decides which update and paint branch runs. startLevel resets these statics
 * and loads the map, while addSprite and addEffect fill the lists that play, animate and drawAll
 * walk. endGame hands the points to RankingScreen, which then paints and reads input until
 * screenState is set back to STATE_MENU.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布：帧循环、按键、主菜单、关卡与积分榜。
 */
public final class GameCanvas extends Canvas implements Runnable {
	/** 主菜单（RankingScreen.exit() 设置） */
	public static final int STATE_MENU = 4;
	/** 关卡 */
	public static final int STATE_LEVEL = 5;
	/** 积分榜 */
	public static final int STATE_RANKING = 6;

	/** 游戏模式、游戏编号（也是积分榜的存储名）与产品编号 */
	private static final String GAME_MODE = "1";
	private static final String GAME_ID = "jcgame";
	private static final String USER_ID = "1";

	/** 声音设置的存储名 */
	static final String SETTING_STORE = "setting";

	/** 离开屏幕的触点 */
	private static final int OFF_SCREEN = -100;

	/** Nokia DirectGraphics 的变换值，及对应的 MIDP 变换 */
	private static final int[] MANIPULATIONS = { 90, 180, 270, 8192, 16384, 8282, 8462 };
	/**
	 * Paired with MANIPULATIONS by index, so both arrays must keep the same length and order.
	 */
	private static final int[] TRANSFORMS = { javax.microedition.lcdui.game.Sprite.TRANS_ROT270,
			javax.microedition.lcdui.game.Sprite.TRANS_ROT180, javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90 };

	/** 每帧行走的像素、起跳速度与重力 */
	private static final int WALK_SPEED = 4;
	private static final int JUMP_SPEED = 18;
	private static final int GRAVITY = 2;

	/**
	 * The y of the first menu item, and also the top of the area where a tap picks an item.
	 */
	private static final int MENU_TOP = 140;
	private static final String[] MENU_ITEMS = { "开始游戏", "声音：开", "退出" };

	/** 当前显示的画面 */
	public static int screenState;
	/** 声音设置：1 开，0 关 */
	public static int soundSetting = 1;

	/** 正在进行的关卡 */
	public static TileMap level;
	/** 活着的怪物数 */
	public static int enemyCount;
	/** 视图不越过的右边界与下边界（像素） */
	public static int screenWidth;
	public static int screenHeight;
	/** 伤害区域的位置 */
	public static int[][] hitBoxes = new int[16][2];
	/** 关卡中的精灵与特效（Sprite 节点） */
	public static Vector sprites = new Vector();
	public static Vector effects = new Vector();

	/** 玩家：关卡加入的第一个 0 类精灵 */
	public static AnimatedSprite player;
	/** 本局积分 */
	public static int points;

	/**
	 * The effect animation is loaded once and copied by addEffect for every new effect.
	 */
	private static AnimatedSprite effectAnimation;
	/**
	 * One 24 x 24 rectangle, moved onto each marker position in turn rather than allocated every
	 * frame.
	 */
	private static final Rect hitBox = new Rect(0, 0, 24, 24);
	/** 正在绘制的帧的 Graphics */
	static Graphics graphics;

	/**
	 * Cleared only by the menu's exit item, which ends the frame loop.
	 */
	private boolean running = true;
	/**
	 * Package-visible so the tests can wait for the menu choice to move.
	 */
	int menuIndex = 0;
	/** 上一帧以来按下的键，以及仍按住的键 */
	private int pressedKeys = 0;
	/**
	 * Cleared only on release, unlike pressedKeys, so walking keeps going while a key stays down.
	 */
	private int heldKeys = 0;
	/**
	 * Written by pointerPressed and reset to OFF_SCREEN by each frame's snapshot, so a tap counts
	 * for one frame only.
	 */
	private int pointerX = OFF_SCREEN;
	private int pointerY = OFF_SCREEN;
	/** 本帧的按键与触点 */
	private int keys = 0;
	private int tapX = OFF_SCREEN;
	private int tapY = OFF_SCREEN;

	public GameCanvas() {
		setFullScreenMode(true);
		// A missing record gives null and the sound stays on; otherwise its first byte is the 1 or
		// 0 that selectMenu stored.
		byte[] data = new RecordStorage(SETTING_STORE).readRecord(1);
		soundSetting = data == null ? 1 : data[0];
		MusicPlayer.setOption(soundSetting > 0, 0);
		MusicPlayer.play(0, true, false);
		screenState = STATE_MENU;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			// Key and pointer callbacks run on another thread. Swapping under the lock means a key
			// pressed and released between two frames still reaches exactly one frame through
			// pressedKeys.
			synchronized (this) {
				keys = pressedKeys;
				pressedKeys = 0;
				tapX = pointerX;
				tapY = pointerY;
				pointerX = OFF_SCREEN;
				pointerY = OFF_SCREEN;
			}
			if (screenState == STATE_MENU) {
				updateMenu();
				// Input used by the menu is cleared here, so paint has nothing left to pass on.
				clearInput();
			} else if (screenState == STATE_LEVEL) {
				play();
				clearInput();
				animate(effects);
				animate(sprites);
			}
			MusicPlayer.tick();
			repaint();
			serviceRepaints();
			// Keeps frames about 80 ms apart: a frame that took 30 ms sleeps 50, and one that took
			// longer than 80 still sleeps 1 ms to yield.
			long wait = 80 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		graphics = g;
		if (screenState == STATE_RANKING) {
			// The ranking screen reads its input from paint rather than from run, so the input is
			// cleared right after. A second repaint in the same frame then cannot act on the same
			// key again.
			RankingScreen.paint(g, keys, tapX, tapY);
			clearInput();
			return;
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0x102040);
		g.fillRect(0, 0, 240, 320);
		if (screenState == STATE_MENU) {
			int row = menuRow();
			for (int i = 0; i < MENU_ITEMS.length; i++) {
				g.setColor(i == menuIndex ? 0xFFCC00 : 0xFFFFFF);
				// Item 1 is drawn as "声音：关" while the sound is off; MENU_ITEMS only holds the "on"
				// text.
				g.drawString(i == 1 && soundSetting <= 0 ? "声音：关" : MENU_ITEMS[i], 120,
						MENU_TOP + i * row, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (screenState == STATE_LEVEL) {
			level.draw(g, 0, 0);
			drawAll(effects);
			drawAll(sprites);
			g.setColor(0xFFFFFF);
			g.drawString("积分 " + points + "  生命 " + player.health, 4, 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** 本帧的按键与触点已用过，不再交给别的画面 */
	private void clearInput() {
		keys = 0;
		tapX = OFF_SCREEN;
		tapY = OFF_SCREEN;
	}

	protected void keyPressed(int keyCode) {
		// Keys outside the map give bit 0, so they change nothing.
		int bit = keyBit(keyCode);
		synchronized (this) {
			pressedKeys |= bit;
			heldKeys |= bit;
		}
	}

	protected void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (this) {
			heldKeys &= ~bit;
		}
	}

	protected void pointerPressed(int x, int y) {
		synchronized (this) {
			pointerX = x;
			pointerY = y;
		}
	}

	/** 按键在按键位中的位置：数字 n 为 1 << n，方向与确定键同 2、4、5、6、8，左右软键 0x1000、0x2000 */
	private int keyBit(int keyCode) {
		// Digit n maps to 1 << n, for example KEY_NUM5 to 0x20. The game actions below give the
		// same bits as 2, 4, 5, 6 and 8, so the keypad and the arrow keys act alike.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0);
		}
		if (keyCode == -6) {
			return 0x1000;
		}
		if (keyCode == -7) {
			return 0x2000;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1 << 2;
		case LEFT:
			return 1 << 4;
		case FIRE:
			return 1 << 5;
		case RIGHT:
			return 1 << 6;
		case DOWN:
			return 1 << 8;
		default:
			return 0;
		}
	}

	private static int menuRow() {
		return Font.getDefaultFont().getHeight() + 8;
	}

	private void updateMenu() {
		int row = menuRow();
		// 0x4 is up or 2, and 0x100 is down or 8. Up from item 0 gives (0 + 3 - 1) % 3 = 2, which
		// wraps to the last item.
		if ((keys & 0x4) != 0) {
			menuIndex = (menuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
		} else if ((keys & 0x100) != 0) {
			menuIndex = (menuIndex + 1) % MENU_ITEMS.length;
		} else if ((keys & 0x1020) != 0) {
			selectMenu();
		} else if (tapY >= MENU_TOP && tapY < MENU_TOP + MENU_ITEMS.length * row) {
			// The row height comes from the default font. If that font were 16 px high, a row
			// would be 24 px, and a tap at y 170 would pick (170 - 140) / 24 = item 1.
			menuIndex = (tapY - MENU_TOP) / row;
			selectMenu();
		}
	}

	private void selectMenu() {
		if (menuIndex == 0) {
			startLevel();
		} else if (menuIndex == 1) {
			soundSetting = soundSetting > 0 ? 0 : 1;
			MusicPlayer.setOption(soundSetting > 0, 0);
			new RecordStorage(SETTING_STORE).writeRecord(1, new byte[] { (byte) soundSetting });
		} else {
			MusicPlayer.setOption(false, 0);
			// Stopping the music first, then ending the loop, so no further frame runs after the
			// app is told to close.
			running = false;
			GameMidlet.instance.notifyDestroyed();
		}
	}

	private static void startLevel() {
		// If any load fails, the trace is printed and screenState is not reached, so the game
		// stays on the menu.
		try {
			level = new TileMap();
			level.loadScriptIndex("/level.idx");
			level.loadMap("/level.map");
			enemyCount = 0;
			screenWidth = level.mapWidth;
			screenHeight = level.mapHeight;
			sprites.removeAllElements();
			effects.removeAllElements();
			// Cleared so that the new level's first type-0 sprite becomes the player. play reads
			// player every frame, so the level must add one.
			player = null;
			points = 0;
			// Loaded before activateEntries, so any effect added during activation has an
			// animation to copy.
			if (effectAnimation == null) {
				effectAnimation = new AnimatedSprite(true);
				effectAnimation.load("/effect.ani");
			}
			level.activateEntries();
			MusicPlayer.play(1, true, false);
			screenState = STATE_LEVEL;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 结束一局：停止音乐，带着积分进入积分榜 */
	public static void endGame(int points) {
		MusicPlayer.setOption(false, 0);
		RankingScreen.start(points, GAME_MODE, GAME_ID, USER_ID);
		// When the application property is set, the ranking's session is pointed at that host
		// directly.
		String host = GameMidlet.instance.getAppProperty("Score-Host");
		if (host != null) {
			ScoreClient.useDirectHost = true;
			RankingScreen.session.host = host;
		}
		screenState = STATE_RANKING;
	}

	public static void addSprite(AnimatedSprite s, byte type, int state) {
		// Only the first type-0 sprite becomes the player; later ones are listed like any other
		// sprite.
		if (type == 0 && player == null) {
			player = s;
		}
		sprites.addElement(node(s, type, state));
	}

	public static void addEffect(int x, int y, int type) {
		AnimatedSprite s = new AnimatedSprite(true);
		// The copy is placed at the effect position, and node then reads that position back into
		// the list entry.
		s.copyFrom(effectAnimation);
		s.setCamera(x, y);
		effects.addElement(node(s, type, 0));
	}

	private static Sprite node(AnimatedSprite s, int type, int state) {
		Sprite n = new Sprite();
		n.sprite = s;
		n.type = type;
		n.state = (byte) state;
		n.x = s.cameraX;
		n.y = s.cameraY;
		n.boundingBox = s.bounds;
		n.visible = true;
		return n;
	}

	/** 一帧的玩法：行走、跳跃、攻击、受伤、视图跟随与一局的结束 */
	private void play() {
		AnimatedSprite p = player;
		// Direction comes from held keys, so walking lasts as long as the key is held. Left (0x10)
		// wins when both left and right are held.
		int dir = (heldKeys & 0x10) != 0 ? -1 : (heldKeys & 0x40) != 0 ? 1 : 0;
		if (dir != 0) {
			p.isFlipped = dir < 0;
			int left = p.cameraX - p.bounds.width / 2;
			// The leading pixel is the left edge when moving left and the right edge (left + width
			// - 1) when moving right. It is taken on the row just above cameraY.
			advance(p, dir > 0 ? left + p.bounds.width - 1 : left, p.cameraY - 1, dir, 0, WALK_SPEED);
		}
		if ((keys & 0x4) != 0 && p.onGround) {
			p.velocityY = -JUMP_SPEED;
		}
		if (p.velocityY < 0) {
			// Moving up starts from the top row of the box. If fewer pixels were moved than asked,
			// something blocked the way, so the rise stops.
			if (advance(p, p.cameraX, p.cameraY - p.bounds.height, 0, -1, -p.velocityY) < -p.velocityY) {
				p.velocityY = 0;
			}
		} else {
			advance(p, p.cameraX, p.cameraY - 1, 0, 1, p.velocityY);
		}
		// The player is on the ground when canMove refuses one step down from the bottom row.
		p.onGround = !p.canMove(p.cameraX, p.cameraY - 1, 0, 1);
		// Velocity resets only when on the ground and not rising; otherwise gravity adds 2 each
		// frame. A jump therefore moves 18, 16, ... 2 pixels, a rise of 90 if nothing blocks it.
		p.velocityY = p.onGround && p.velocityY >= 0 ? 0 : p.velocityY + GRAVITY;
		p.updateBounds();

		if (p.isAttacking && p.isLastFrame()) {
			p.isAttacking = false;
		}
		// Attacks are started only by a fresh press of 5 or fire (0x20), and not while the
		// previous attack animation is still running.
		boolean attack = (keys & 0x20) != 0 && !p.isAttacking;
		p.isAttacking |= attack;
		// Sequence 2 is the attack, 1 walking and 0 standing; the attack takes priority over
		// walking.
		p.setSequence(p.isAttacking ? 2 : dir != 0 ? 1 : 0);
		boolean killed = false;
		// Walks the list backwards so that removeElementAt(i) does not skip the next entry.
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Sprite node = (Sprite) sprites.elementAt(i);
			if (node.type != 1) {
				continue;
			}
			AnimatedSprite m = node.sprite;
			// The reach test shifts the player's box 24 px toward the way it faces.
			if (attack && p.bounds.intersectsOffset(m.bounds, p.isFlipped ? -24 : 24, 0)) {
				m.takeDamage(1);
				if (m.health == 0) {
					sprites.removeElementAt(i);
					enemyCount--;
					points += 100;
					killed = true;
					// A monster that was just killed is skipped, so it cannot also hurt the player
					// by touch in the same frame.
					continue;
				}
			}
			if (m.bounds.intersects(p.bounds)) {
				p.takeDamage(1);
			}
		}
		// markerCount entries of hitBoxes are read, so it must not exceed the array's 16 rows.
		for (int i = 0; i < level.markerCount; i++) {
			hitBox.x = hitBoxes[i][0];
			hitBox.y = hitBoxes[i][1];
			if (p.bounds.intersects(hitBox)) {
				p.takeDamage(1);
			}
		}

		// The view is centred on the player and clamped to the map. With screenWidth 336 and
		// cameraX 300, min(180, 96) gives a viewX of 96.
		level.viewX = Math.max(0, Math.min(p.cameraX - 120, screenWidth - 240));
		level.viewY = Math.max(0, Math.min(p.cameraY - 160, screenHeight - 320));
		// A win needs a kill in this frame, so a level that starts with no monsters does not end
		// at once.
		if (p.health == 0 || (killed && enemyCount == 0)) {
			endGame(points);
		}
	}

	/**
	 * 逐像素移动 s，最多 n 像素，到 canMove 拒绝的格子为止。
	 * (px, py) 为移动方向上最前面的像素。
	 * @return 实际移动的像素数
	 */
	private static int advance(AnimatedSprite s, int px, int py, int dx, int dy, int n) {
		int i = 0;
		// Stops at the first refused step, so i is the number of pixels actually moved, from 0 to
		// n.
		while (i < n && s.canMove(px + dx * i, py + dy * i, dx, dy)) {
			i++;
		}
		s.setCamera(s.cameraX + dx * i, s.cameraY + dy * i);
		return i;
	}

	private static void animate(Vector list) {
		// Effects are updated but never removed from this list.
		for (int i = 0; i < list.size(); i++) {
			AnimatedSprite s = ((Sprite) list.elementAt(i)).sprite;
			s.update(level.viewX, level.viewY);
			s.updateBounds();
		}
	}

	private static void drawAll(Vector list) {
		for (int i = 0; i < list.size(); i++) {
			((Sprite) list.elementAt(i)).sprite.draw();
		}
	}

	/** 把 img 的一块区域画到 (dx, dy)；manipulation 为 Nokia DirectGraphics 的变换值 */
	public static void drawRegion(Image img, int x, int y, int w, int h, int dx, int dy, int manipulation) {
		// A value not found in MANIPULATIONS draws untransformed. graphics must already be set, as
		// paint does before drawing.
		int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		for (int i = 0; i < MANIPULATIONS.length; i++) {
			if (MANIPULATIONS[i] == manipulation) {
				transform = TRANSFORMS[i];
			}
		}
		graphics.drawRegion(img, x, y, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawTile(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
		g.drawRegion(img, sx, sy, w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE, dx, dy,
				Graphics.TOP | Graphics.LEFT);
	}
}
