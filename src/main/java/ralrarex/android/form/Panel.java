package ralrarex.android.form;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import ralrarex.android.ui.IApplication;

/**
 * A modal form. update() is called on the game thread: it shows the widgets as a dialog on the UI
 * thread (Label as title, TextBox as an editable text field, the first and last Button as confirm
 * and cancel), waits until a button is pressed or the dialog is cancelled, copies the edited text
 * into the TextBox on confirm, and reports the button through onEvent(button, 1). Cancelling the
 * dialog counts as the last button.
 */
public abstract class Panel {

	private final Vector<Widget> widgets = new Vector<Widget>();

	public void add(Widget widget) {
		widgets.addElement(widget);
	}

	public abstract void onEvent(Widget sender, int eventType);

	public void update() {
		String title = null;
		TextBox field = null;
		Vector<Button> buttons = new Vector<Button>();
		for (Widget widget : widgets) {
			if (widget instanceof Label) {
				title = widget.text;
			} else if (widget instanceof TextBox) {
				field = (TextBox) widget;
			} else if (widget instanceof Button) {
				buttons.addElement((Button) widget);
			}
		}
		final String dialogTitle = title;
		final TextBox textBox = field;
		final Button confirm = buttons.firstElement();
		final Button cancel = buttons.lastElement();
		final ArrayBlockingQueue<Widget> answer = new ArrayBlockingQueue<Widget>(1);
		final AlertDialog[] shown = new AlertDialog[1];
		final IApplication app = IApplication.getInstance();

		app.getHandler().post(() -> {
			EditText edit = new EditText(app);
			edit.setText(textBox.text);
			if (textBox.numeric) {
				edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			}
			DialogInterface.OnClickListener onConfirm = (dialog, which) -> {
				textBox.text = edit.getText().toString();
				answer.offer(confirm);
			};
			shown[0] = new AlertDialog.Builder(app)
					.setTitle(dialogTitle)
					.setView(edit)
					.setPositiveButton(confirm.text, onConfirm)
					.setNegativeButton(cancel.text, (dialog, which) -> answer.offer(cancel))
					.setOnCancelListener(dialog -> answer.offer(cancel))
					.show();
		});

		Widget sender;
		try {
			sender = answer.take();
		} catch (InterruptedException e) {
			// The game thread is being stopped: close the dialog and treat it as cancelled.
			Thread.currentThread().interrupt();
			app.getHandler().post(() -> shown[0].dismiss());
			sender = cancel;
		}
		onEvent(sender, 1);
	}
}
