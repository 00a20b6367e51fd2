/*
 * Pairs an integer code with a label and an optional Image view, which starts as null.
 */
package app.core;

import ralrarex.android.ui.Image;

final class MenuEntry {

	public int code;
	public String label;

	public Image view = null;

	public MenuEntry(int code, String label) {
		this.code = code;
		this.label = label;
	}

}
