package ralrarex.android.form;

/**
 * The first button added confirms the panel's dialog, the last one cancels it.
 */
public class Button extends Widget {

	public Button(String text) {
		super(text);
	}
}
