/*
 * Parses one catalog item line and answers questions about type codes. parse reads the fields in a
 * fixed order: type, group, index, the Japanese and English names, the Japanese and English
 * prices, then the description. getName and getPrice check Localizer.isJapanese on every call, so
 * a change of locale takes effect at once.
 */
package app.billing;

import ralrarex.android.util.Localizer;
import ralrarex.android.util.Tokenizer;

public final class ItemInfo {

	public byte type;
	public int group;
	public int index;
	public String description;

	private String nameJp;
	private String nameEn;
	private int priceJp;
	private int priceEn;

	private ItemInfo() {
	}

	/**
	 * Types 1–5, 101–105 and 107–111 each map in order onto 10, 35, 100, 200 and 500; for example,
	 * durationFor(103) returns 100. Any other type, including 106, returns -1.
	 */
	public static int durationFor(int type) {

		int duration = -1;

		if (type == 1) {
			duration = 10;
		} else if (type == 2) {
			duration = 35;
		} else if (type == 3) {
			duration = 100;
		} else if (type == 4) {
			duration = 200;
		} else if (type == 5) {
			duration = 500;
		} else if (type == 101) {
			duration = 10;
		} else if (type == 102) {
			duration = 35;
		} else if (type == 103) {
			duration = 100;
		} else if (type == 104) {
			duration = 200;
		} else if (type == 105) {
			duration = 500;
		} else if (type == 107) {
			duration = 10;
		} else if (type == 108) {
			duration = 35;
		} else if (type == 109) {
			duration = 100;
		} else if (type == 110) {
			duration = 200;
		} else if (type == 111) {
			duration = 500;
		}

		return duration;
	}

	public static ItemInfo parse(String line) {

		Tokenizer p = new Tokenizer(line);

		ItemInfo result = new ItemInfo();
		result.type = p.nextByte();
		result.group = p.nextInt();
		result.index = p.nextInt();
		result.nameJp = p.nextString();
		result.nameEn = p.nextString();
		result.priceJp = p.nextInt();
		result.priceEn = p.nextInt();
		result.description = p.nextString();

		return result;
	}

	/** Type 98 is the ad-removal item, the one the command-98 screen sells. */
	public static boolean isAdFree(int type) {

		return type == 98;
	}

	/**
	 * Type 0 is one of these, and loadItems drops entries whose item has type 0.
	 */
	public static boolean isSpecialType(int type) {

		return type == 0 || type == 100 || type == 106;
	}

	public final String getName() {

		return Localizer.isJapanese() ? nameJp : nameEn;
	}

	public final int getPrice() {

		return Localizer.isJapanese() ? priceJp : priceEn;
	}
}
