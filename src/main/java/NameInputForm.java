/*
 * Shows a one-field text form for editing either the player's name or phone number and writes the
 * text back into static fields of RankingScreen when OK is chosen. show must run first, because it
 * builds the form, field and both commands that commandAction compares against. Either command
 * then returns the display to GameMidlet.screen and drops the form references, so a new show call
 * builds everything again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 昵称/手机号输入表单。
 *
 * 支持：
 * 1. 姓名输入：字段内预填当前姓名（可修改）。
 * 2. 手机号输入：字段内预填当前手机号（可修改）。
 * 3. 确定与返回两个命令。
 */
public final class NameInputForm implements CommandListener {
	/** 内含输入框的表单 */
	public Form form;

	/** 姓名/手机号输入框 */
	public TextField field;

	/** 确认提交命令 */
	public Command okCommand;

	/** 返回上一屏命令 */
	public Command backCommand;

	/** true 表示当前编辑姓名，false 表示编辑手机号 */
	public boolean isNameMode;

	/**
	 * 根据输入模式创建并显示输入表单。
	 * @param nameMode true 显示姓名输入；false 显示手机号输入。
	 */
	public final void show(boolean nameMode) {
		isNameMode = nameMode;
		if (nameMode) {
			form = new Form("请输入姓名");
			// The initial text comes from the current value; under MIDP the TextField constructor
			// throws if that value is longer than the 10-character limit.
			field = new TextField("姓名", RankingScreen.userName, 10, TextField.ANY);
		} else {
			form = new Form("请输入手机号码");
			// The PHONENUMBER constraint limits input to phone-number characters, with at most 15
			// of them.
			field = new TextField("手机号", RankingScreen.phoneInput, 15, TextField.PHONENUMBER);
		}
		form.append(field);
		okCommand = new Command("确定", Command.OK, 0);
		backCommand = new Command("返回", Command.BACK, 1);
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		Display.getDisplay(GameMidlet.instance).setCurrent(form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Command does not override equals, so this matches only the exact object created in show.
		if (command.equals(okCommand)) {
			if (isNameMode) {
				RankingScreen.userName = field.getString();
			} else {
				RankingScreen.phoneInput = field.getString();
			}
			Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.screen);
			field = null;
			okCommand = null;
			backCommand = null;
			form = null;
			return;
		}
		if (command.equals(backCommand)) {
			Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.screen);
			field = null;
			okCommand = null;
			backCommand = null;
			form = null;
			return;
		}
	}
}
