/*
 * A panel with a title label, a text box and two buttons, used to read a short name. awaitResult
 * blocks the calling thread and pumps UI updates until onEvent sets finished, then returns text.
 * The first button checks width, forbidden characters and emptiness, and on any failure shows a
 * message dialog and keeps the loop running. Any other sender of event type 1 ends the dialog with
 * null. A changed result carries a trailing "\b" unless keepMarker is false.
 */
package app.input;

import ralrarex.android.form.Button;
import ralrarex.android.form.Label;
import ralrarex.android.form.Panel;
import ralrarex.android.form.TextBox;
import ralrarex.android.form.Widget;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtil;

public final class NameInputDialog extends Panel {

	public String text;

	public String originalText;
	public String defaultText;

	private Label titleField;
	private TextBox inputField;
	private Button confirmButton;
	private Button cancelButton;

	private UiManager parentScreen;

	private int maxWidth;
	private boolean finished;

	/**
	 * Input containing any of these gives error 2; the same characters are listed, separated by
	 * spaces, in that error's message.
	 */
	private char[] forbiddenChars = new char[]{'/', '|', '<', '>'};

	/**
	 * Put into the empty-input message; setLabel replaces it.
	 */
	private String emptyLabel = "名字";
	/**
	 * When false, the "\b" added to changed text is stripped again before the result is set.
	 */
	private boolean keepMarker = true;

	public NameInputDialog() {
	}

	public NameInputDialog(String title, String currentValue) {
		// Uses a default width limit of 14.
		initialize(title, currentValue, 14);
	}

	public NameInputDialog(String title, String currentValue, int maxWidth) {
		initialize(title, currentValue, maxWidth);
	}

	private void initialize(String title, String currentValue, int maxWidth) {

		defaultText = currentValue;
		this.maxWidth = maxWidth;

		titleField = new Label(title);

		inputField = new TextBox(currentValue);
		confirmButton = new Button("决定");
		cancelButton = new Button("返回");

		// Taken from the text box after it is built; on confirm, it is what input is compared
		// against to detect unchanged text.
		originalText = inputField.text;

		add(titleField);
		add(inputField);
		add(confirmButton);
		add(cancelButton);
	}

	/**
	 * First polls every 100 ms while the parent's 0x100000 flag bit is set, and swallows
	 * interrupts so the wait goes on. The outer loop returns during its first pass.
	 */
	public final String awaitResult(UiManager parent) {

		for (;;) {
			while ((parent.getFlags() & 0x100000) != 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
			}

			parentScreen = parent;

			// Reset on each call, so a second call waits for a new confirm or cancel.
			finished = false;
			while (!finished) {
				super.update();
				IApplication.process(1);
			}

			return text;
		}
	}

	public final void setNumeric() {
		inputField.numeric = true;
	}

	public final void setLabel(String label) {
		emptyLabel = label;
	}

	@Override
	public final void onEvent(Widget sender, int eventType) {
		if (eventType == 1) {
			if (sender == confirmButton) {

				String input = inputField.text;
				// Newlines become spaces before measuring, so each one counts as width 1.
				input = input.replace('\n', ' ');

				// printable ASCII and half-width katakana count as one, everything else as two
				int width = 0;
				// Example: "ab漢" has width 1+1+2 = 4, which passes the default limit of 14.
				for (int i = 0; i < input.length(); i++) {
					char ch = input.charAt(i);
					if ((ch < 127 && ch >= ' ') || (ch > 65376 && ch <= 65439)) {
						width++;
					} else {
						width += 2;
					}
				}

				// Later checks overwrite earlier ones, so empty input (3) wins over a forbidden
				// character (2), which wins over too much width (1).
				int error = 0;
				if( width > maxWidth ) {
					error = 1;
				}
				for( int i = 0; i < forbiddenChars.length; i++ ) {
					if( input.indexOf( forbiddenChars[i]) != -1) {
						error = 2;
						break;
					}
				}
				if (input.length() == 0) {
					error = 3;
				}

				if(error == 0 ) {

					text = input;

					// Unchanged input returns defaultText with no marker. Example: with current
					// value "Taro", typing "Jiro" gives "Jiro\b".
					if (text.equals(originalText)) {
						text = defaultText;
					} else {
						text = text + "\b";
					}

					if (!keepMarker) {
						if (text.endsWith("\b")) text = text.substring( 0, text.length() - 1 );
					}

					finished = true;

				} else if (error == 1 ) {

					// Only the message is halved for Japanese, using integer division (14 gives
					// 7); the check above still uses maxWidth.
					int widthLimit = maxWidth;
					if (Localizer.isJapanese()) {
						widthLimit /= 2;
					}

					MessageDialog dialog = new MessageDialog(1, "信息");
					dialog.setMessage(StringUtil.format(Localizer.localize("请输入全角<0>以下字符"), String.valueOf(widthLimit)));
					dialog.show();

				} else if (error == 2 ) {

					MessageDialog dialog = new MessageDialog(1, "信息");
					// With the default characters, this builds "/ | < >".
					String joined = "";
					for (int j = 0; j < forbiddenChars.length; j++) {
						if (joined.length() > 0) joined += " ";
						joined += forbiddenChars[j];
					}
					dialog.setMessage(StringUtil.format(Localizer.localize("部分系统 <0> 将不能使用"), joined));
					dialog.show();

				} else if (error == 3) {

					MessageDialog dialog = new MessageDialog(1, "信息");
					dialog.setMessage(StringUtil.format(Localizer.localize("<0>请输入"), emptyLabel));
					dialog.show();
				}

			} else {
				// Any sender other than the confirm button, such as the cancel button, ends the
				// dialog and makes awaitResult return null.
				text = null;

				finished = true;
				return;
			}
		}
	}
}
