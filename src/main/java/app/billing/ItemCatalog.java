/*
 * Holds the item catalog and the saved archive in static fields that all callers share. loadItems
 * parses catalog text into items and into groupedEntries, where entries are bucketed by item index
 * and sorted by count; findItem and exists then search these arrays. loadStatus reads key=value
 * text into statusTexts and archive.values[0], and saveArchive and restoreArchive move the archive
 * through ResourceLocator. The static initializer leaves archive null, so createArchive, reloadAll
 * or a successful restoreArchive must run before clearAll or loadStatus, since both write into it.
 */
package app.billing;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.data.ResourceLocator;
import ralrarex.android.util.SaveDecoder;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Tokenizer;

public final class ItemCatalog {

	/**
	 * Row i holds the entries whose itemIndex is i, so it lines up with items[i]; an empty array
	 * here is what makes loadItems parse again.
	 */
	public static ItemEntry[][] groupedEntries;
	public static ItemInfo[] items;

	public static String[] statusTexts;

	public static SaveDecoder archive;

	public static final SaveDecoder[] slots;

	private static final int[] defaultIndex;
	private static final long[] emptyLongs;
	private static final String[] emptyStrings;
	private static final byte[][] emptyBytes;

	private static final String[] keys;

	public static boolean loaded;

	static {

		groupedEntries = new ItemEntry[0][];
		items = new ItemInfo[0];

		statusTexts = new String[]{"NG", "NG"};

		archive = null;

		defaultIndex = new int[]{-1};
		emptyLongs = new long[0];
		emptyStrings = new String[]{""};
		emptyBytes = new byte[0][0];
		slots = new SaveDecoder[0];

		loaded = false;

		keys = new String[]{"ver", "state_jp", "state_en"};

	}

	/**
	 * Scans every group in order and returns the item of the first entry whose item group matches
	 * and whose count equals index, or null when nothing matches.
	 */
	public static ItemInfo findItem(int group, int index) {

		for (int i = 0; i < groupedEntries.length; i++) {

			ItemEntry[] entries = groupedEntries[i];
			for (int j = 0; j < entries.length; j++) {
				if (entries[j].getItem().group == group && entries[j].count == index) {
					return entries[j].getItem();
				}
			}
		}

		return null;
	}

	public static void reloadAll() {

		// clearAll writes into archive.texts and archive.values, so a new archive must exist
		// before it runs.
		createArchive();
		clearAll();
	}

	/**
	 * Returns true only when a "ver" line changes archive.values[0]. The status texts are reset to
	 * "NG" first, so any key the text lacks falls back to that. Unknown keys leave key equal to
	 * keys.length and are ignored.
	 */
	public static boolean loadStatus(String text) {

		boolean result = false;
		String[] lines = StringUtil.split(text, "\n", true);

		// Kept so the return value can tell whether any "ver" line changed the stored value.
		int saved = ItemCatalog.archive.values[0];
		ItemCatalog.statusTexts = new String[]{ "NG", "NG" };
		for (int i = 0; i < lines.length; i++) {
			String[] line = StringUtil.split(lines[i], "=", true);

			int key = 0;
			for (key = 0; key < ItemCatalog.keys.length; key++) {
				if (ItemCatalog.keys[key].equals(line[0])) {
					break;
				}
			}

			if (key == 0) {
				// A non-numeric value makes Integer.parseInt throw, and the exception reaches the
				// caller. Example: values[0] is 2 and the text is "ver=3\nstate_jp=OK", so
				// values[0] becomes 3, statusTexts becomes {"OK","NG"} and the method returns
				// true.
				ItemCatalog.archive.values[0] = Integer.parseInt(line[1]);
			} else if (key == 1) {
				ItemCatalog.statusTexts[0] = line[1];
			} else if (key == 2) {
				ItemCatalog.statusTexts[1] = line[1];
			}
		}

		if (ItemCatalog.archive.values[0] != saved) {
			result = true;
		}

		return result;
	}

	/** True when the catalog holds an item of this group (a purchase payload's first field). */
	public static boolean exists(int group) {

		for (int i = 0; i < items.length; i++) {
			if (items[i].group == group) {
				return true;
			}
		}
		return false;
	}

	public static void createArchive() {
		archive = new SaveDecoder(slots, defaultIndex, emptyLongs, emptyStrings, emptyBytes);
	}

	public static void loadItems(String text) {

		// Parses only when one of the two arrays is null or empty. A successful earlier load is
		// kept, so clearAll must run before new text can replace it.
		boolean needFetch = (ItemCatalog.groupedEntries == null || ItemCatalog.groupedEntries.length == 0 || ItemCatalog.items == null || ItemCatalog.items.length == 0);

		if (needFetch) {
			try {
				Tokenizer primary = new Tokenizer(text, "\n");

				// The text is one token per line: an item count, that many item lines, then an
				// entry count and that many entry lines.
				ItemCatalog.items = new ItemInfo[primary.nextInt()];
				for (int i = 0; i < items.length; i++) {
					ItemCatalog.items[i] = ItemInfo.parse(primary.nextString());
				}

				int count = primary.nextInt();
				Vector<ItemEntry>[] grouped = new Vector[items.length];
				for (int i = 0; i < grouped.length; i++) {
					grouped[i] = new Vector<ItemEntry>();
				}

				for (int i = 0; i < count; i++) {
					ItemEntry entry = ItemEntry.parse(primary.nextString());
					// Entries whose item has type 0, and test products, never reach a group.
					if (entry.getItem().type != 0) {
						if (!BillingManager.isTestProduct(entry.name)) {
							// An itemIndex outside items throws here, and the catch below then
							// empties the whole catalog.
							grouped[entry.itemIndex].addElement(entry);
						}
					}
				}

				// sort each group by ascending count
				for (int i = 0; i < grouped.length; i++) {
					Vector<ItemEntry> group = grouped[i];
					// Exchange sort: pass k pulls the smallest remaining count from the end down
					// to position k. Example: counts [5,1,3] become [3,1,5], then [1,3,5]. Equal
					// counts are never swapped.
					for (int k = 0; k < group.size() - 1; k++) {
						for (int m = group.size() - 1; m > k; m--) {
							ItemEntry a = group.elementAt(k);
							ItemEntry c = group.elementAt(m);
							if (a.count > c.count) {
								group.setElementAt(c, k);
								group.setElementAt(a, m);
							}
						}
					}
				}

				ItemCatalog.groupedEntries = new ItemEntry[grouped.length][];
				for (int i = 0; i < grouped.length; i++) {
					Vector<ItemEntry> group = grouped[i];
					ItemCatalog.groupedEntries[i] = new ItemEntry[group.size()];
					for (int j = 0; j < group.size(); j++) {
						ItemCatalog.groupedEntries[i][j] = group.elementAt(j);
					}
				}

			} catch (Throwable ex) {
				// Any failure leaves both arrays empty rather than half-filled, so the next
				// loadItems call parses again.
				ItemCatalog.items = new ItemInfo[0];
				ItemCatalog.groupedEntries = new ItemEntry[0][];
			}

			return;

		} else {
			return;
		}
	}

	/**
	 * Needs a non-null archive. Entries parsed earlier index into the old items array, so after
	 * this call getItem on them can no longer reach an item.
	 */
	public static void clearAll() {

		ItemCatalog.groupedEntries = new ItemEntry[0][];
		ItemCatalog.items = new ItemInfo[0];

		ItemCatalog.archive.texts[0] = "";
		ItemCatalog.archive.values[0] = -1;
		ItemCatalog.statusTexts = new String[]{ "NG", "NG"};

		ItemCatalog.loaded = false;
	}

	public static void saveArchive() throws IOException {

		ResourceLocator locator = null;
		try {
			// An IOException from open or write reaches the caller. The locator is closed only if
			// open succeeded.
			locator = ResourceLocator.open(2);
			locator.write(1, ItemCatalog.archive.toBytes());
		} finally {
			if (locator != null) ResourceLocator.close();
		}
	}

	public static boolean restoreArchive() {

		boolean ok = true;
		ResourceLocator locator = null;
		try {
			locator = ResourceLocator.open(2);
			// An empty store counts as a failure, and the method returns false.
			if (locator.count() == 0) {
				throw new Exception("存档数据不存在");
			}

			byte[] data = ResourceLocator.getFrames(2, 1);
			// A new archive replaces the old one only after the data has been read. If decode then
			// fails, archive is the new, partly decoded one and the method returns false.
			createArchive();
			ItemCatalog.archive.decode(data);

		} catch (Throwable ex) {
			ok = false;
		} finally {
			if (locator != null) ResourceLocator.close();
		}

		return ok;
	}
}
