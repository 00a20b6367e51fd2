package ralrarex.android.form;

/**
 * Edited through the panel dialog's text field.
 */
public class TextBox extends Widget {

	/** Digits only (the friend ID field). */
	public boolean numeric;

	public TextBox(String text) {
		super(text);
	}
}
