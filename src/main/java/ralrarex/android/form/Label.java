package ralrarex.android.form;

/**
 * Title of the panel's dialog.
 */
public class Label extends Widget {

	public Label(String text) {
		super(text);
	}
}
