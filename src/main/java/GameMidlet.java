/*
 * Starts the game: the first startApp builds the shared canvas and starts its thread, and every
 * later call just shows it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口：创建画布并启动其帧线程。
 */
public final class GameMidlet extends MIDlet {
	/** 当前 MIDlet，输入表单借它的 Display 显示 */
	public static GameMidlet instance;

	/** 游戏画布，输入表单关闭后回到这里 */
	public static GameCanvas screen;

	protected void startApp() {
		// startApp runs again after a pause, so this guard keeps a single canvas and thread.
		if (instance == null) {
			instance = this;
			screen = new GameCanvas();
			new Thread(screen).start();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
