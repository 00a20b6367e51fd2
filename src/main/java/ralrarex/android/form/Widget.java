package ralrarex.android.form;

/**
 * Base of the form widgets; text is the caption, or the content of a TextBox.
 */
public abstract class Widget {

	public String text;

	protected Widget(String text) {
		this.text = text;
	}
}
