import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Starts the game once in this JVM, inside MicroEmulator's headless phone, and waits on its frames. */
final class Phone {
	private static boolean started;
	/** The screen the game showed first. */
	static int firstState;

	static synchronized GameCanvas start() {
		if (!started) {
			// The emulator can start only once per JVM, so every test shares this phone.
			Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "target/Program.jad", "GameMidlet" });
			started = true;
		}
		// 0 means not recorded yet, since screen states start at 4.
		if (firstState == 0) {
			await(() -> GameMidlet.screen != null && GameMidlet.screen.isShown());
			firstState = GameCanvas.screenState;
		}
		return GameMidlet.screen;
	}

	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			frames(1);
		}
	}

	static void frames(int n) {
		try {
			// 90 ms is longer than the game's 80 ms frame, so each step spans at least one frame.
			Thread.sleep(n * 90L);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Back to the main menu, as RankingScreen.exit() leaves it. */
	static GameCanvas menu() {
		GameCanvas canvas = start();
		GameCanvas.screenState = GameCanvas.STATE_MENU;
		frames(2);
		return canvas;
	}

	/** Moves the menu's choice to item with the down key and takes it with 5. */
	static void take(GameCanvas canvas, int item) {
		while (canvas.menuIndex != item) {
			int before = canvas.menuIndex;
			press(canvas, Canvas.KEY_NUM8);
			await(() -> canvas.menuIndex != before);
		}
		press(canvas, Canvas.KEY_NUM5);
	}

	/** A new game of the shipped level, from the menu's 开始游戏. */
	static GameCanvas level() {
		GameCanvas canvas = menu();
		take(canvas, 0);
		await(() -> GameCanvas.screenState == GameCanvas.STATE_LEVEL);
		frames(2);
		return canvas;
	}

	/** The level's sprites of one type, in the order the level added them. */
	static AnimatedSprite[] sprites(int type) {
		java.util.List<AnimatedSprite> found = new java.util.ArrayList<>();
		for (int i = 0; i < GameCanvas.sprites.size(); i++) {
			Sprite node = (Sprite) GameCanvas.sprites.elementAt(i);
			if (node.type == type) {
				found.add(node.sprite);
			}
		}
		return found.toArray(new AnimatedSprite[0]);
	}

	/** Presses and releases a key, as the phone's keypad does. */
	static void press(GameCanvas canvas, int keyCode) {
		// Releasing before the next frame clears heldKeys but keeps the pressed bit: one action,
		// not walking.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}
}
