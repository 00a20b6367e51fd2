/*
 * Holds one parsed entry line (name, item index, count). getItem and describe read
 * ItemCatalog.items by that index, so they hold only while items is the array the entry was parsed
 * against.
 */
package app.billing;

import ralrarex.android.util.Tokenizer;

public final class ItemEntry {

	public String name;
	public int itemIndex;
	public int count;

	private ItemEntry() {
	}

	public final ItemInfo getItem() {
		return ItemCatalog.items[itemIndex];
	}

	public static ItemEntry parse(String line) {

		Tokenizer p = new Tokenizer(line);

		ItemEntry entry = new ItemEntry();
		entry.name = p.nextString();
		// Fields are read in the order name, item index, count.
		entry.itemIndex = p.nextInt();
		entry.count = p.nextInt();

		return entry;
	}

	public final String describe() {
		return (ItemCatalog.items[itemIndex].group + "\t" + count);
	}
}
