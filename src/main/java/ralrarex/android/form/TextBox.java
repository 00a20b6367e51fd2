package ralrarex.android.form;

/**
 * Edited through the panel dialog's text field.
 */
public class TextBox extends Widget {

	public TextBox(String text) {
		super(text);
	}
}
