/*
 * A single grid cell, stored at game.board.tiles[row][col], with five slots, two wall-side data
 * arrays, a stack of structure commands and two bitmasks. The slot setters change a layer and then
 * call board.updateCounts and ui.refresh, but skip both while the board is loading or disabled.
 * load reads saved slot records and queues fixups, because the units they name are stored as list
 * indexes; applyFixups resolves them once all units exist, and save writes the same byte layout.
 * rebuildEdges, refreshNeighbors and detachUnit rework structure variants and wall sides around a
 * footprint. updateConnections then mirrors this tile's link bits into the four neighbours. Many
 * public members are thin aliases over the same few getters.
 */
package app.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.core.Game;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ObjectList;

public final class MapTile {

	/**
	 * Static, so every tile shares one Game; init fetches it the first time any tile is built, and
	 * all board, UI and type-table access goes through it.
	 */
	private static Game game;

	/**
	 * Centre layer: item and count are the placed type, from is the placed unit, and index/turn
	 * are read by getOffsetFrom as the footprint anchor's column and row (-1 for none).
	 */
	public Slot centerSlot;
	/**
	 * Top layer; its from and to units are saved as placedItems indexes and restored by
	 * applyFixups kinds 2 and 3.
	 */
	public Slot topSlot;
	/**
	 * Bottom layer, saved and restored like the top one (fixup kinds 4 and 5).
	 */
	public Slot bottomSlot;
	/**
	 * Connector slot paired with wall side 3; setLeftSlot gives it its own Unit registered in
	 * board.connectors, and setSlotData drops it whenever side 3 changes.
	 */
	public Slot leftSlot;
	/**
	 * Connector slot paired with wall side 0, kept like leftSlot but through setRightSlot.
	 */
	public Slot rightSlot;
	/**
	 * Bit 1 faces row-1, bit 2 col+1, bit 4 row+1 and bit 8 col-1, following the offsets order in
	 * updateConnections.
	 */
	public int linkMask;
	/**
	 * Grid position; tiles are addressed as tiles[row][col], so col is the x index.
	 */
	public int col, row;
	/**
	 * District this tile belongs to; slot setters clear its cache before editing, and save writes
	 * its index in game.highlights.
	 */
	public District overlay;
	/**
	 * Computed once in init from col and row; nothing here recomputes them if col or row are
	 * assigned later.
	 */
	public int screenX, screenY;
	public Squad marker;
	/**
	 * Wall side 0 data from setSlotData: [0] side, [1] type id, [2] extra flags, [3] link id (-1
	 * for none), [4] value set by setSlotType; a loaded array takes whatever length the stream
	 * gives.
	 */
	public int[] firstSlotData;
	/**
	 * Wall side 3 data, same layout as firstSlotData but with [0] set to 3.
	 */
	public int[] secondSlotData;
	/**
	 * Option bits tested by hasWallFlag, and so by hasFlag, isWall and hasAttribute.
	 */
	public int optionMask;

	public static final int[][] spriteOffsets = { { 18, 5 }, { 28, 10 }, { 18, 15 }, { 8, 10 }, { 19, 9 }, };
	/**
	 * Same array object as spriteOffsets, not a copy, so a write through either name shows through
	 * both.
	 */
	public static final int[][] offsets = spriteOffsets;
	public static final int[] unitSize = { 5, 10 };
	public static final int[] unitOffset = { 25, 10 };
	/** The point a unit stands on in a tile (unitOffset). */
	public static final int[] standOffset = unitOffset;
	/**
	 * Five labels for the four sides and the centre; the occupancy array uses the same index
	 * order.
	 */
	public static final String[] directionNames = { "上", "右", "下", "左", "中", };

	/**
	 * Stack of five-short records, newest last, and every reader scans from the end. An anchor
	 * record is {type, count, -1, -1, -1}. A record for another footprint cell is {-1, -1, type,
	 * x, y}, with [2] holding the structure type.
	 */
	private short[][] commands;
	/**
	 * Cached by updateDefense from the topmost structure's totalSpeed; getHeight and getElevation
	 * return it.
	 */
	private int defense;
	/**
	 * District index read by load; applyFixups sets it back to -1 once references are resolved.
	 */
	public int loadIndex = -1;
	/**
	 * Pending references from load, as int arrays whose first entry is a kind 0..9; null except
	 * between load and applyFixups.
	 */
	private ObjectList fixups;
	/**
	 * One buffer shared by all tiles and returned by getOffsetFrom; a caller must copy the pair
	 * before the next call on any tile overwrites it.
	 */
	private static int[] tempOffset = new int[2];

	public MapTile() {
		init(0, 0);
	}

	public MapTile(int col, int row) {
		init(col, row);
	}

	/**
	 * Converts the grid position to screen coordinates through Game once, and clears the link
	 * bits; slots and commands start null.
	 */
	private void init(int col, int row) {
		if (game == null) {
			game = Game.getInstance();
		}
		this.col = col;
		this.row = row;
		screenX = Game.toScreenX(col, row);
		screenY = Game.toScreenY(col, row);
		linkMask = 0;
	}

	/**
	 * The type a top slot shows: the placed unit's type when one is attached, else the slot's
	 * item; null without a slot. The three finders below work the same way for their slots.
	 */
	private app.model.Unit findTopType() {
		return topSlot == null ? null : topSlot.from != null ? topSlot.from.getType() : topSlot.item;
	}

	private app.model.Unit findBottomType() {
		return bottomSlot == null ? null : bottomSlot.from != null ? bottomSlot.from.getType() : bottomSlot.item;
	}

	private app.model.Unit findLeftType() {
		return leftSlot == null ? null : leftSlot.from != null ? leftSlot.from.getType() : leftSlot.item;
	}

	private app.model.Unit findRightType() {
		return rightSlot == null ? null : rightSlot.from != null ? rightSlot.from.getType() : rightSlot.item;
	}

	public static void initStatics() {}

	public static void releaseStatics() {}

	/**
	 * Recomputes link bits and defense, then refreshes the UI only when the board is neither
	 * loading nor disabled.
	 */
	public final void refreshLinks() {
		updateConnections();
		updateDefense();
		if (game.board.loading || !game.board.enabled) {
			return;
		}
		game.ui.refresh();
	}

	public final boolean isLinked() {
		// Index 3 is the link id that setSlotLink fills and setSlotData resets to -1, so this is
		// true once either wall side has been linked.
		return firstSlotData != null && firstSlotData[3] != -1 || secondSlotData != null && secondSlotData[3] != -1;
	}

	public final boolean isDualSlot() {
		return firstSlotData != null && secondSlotData != null;
	}

	/**
	 * Must follow load on the same tile, because fixups is null at any other time. Kinds 0-5 look
	 * up board.placedItems by saved index. Kinds 6-9 ask board.findMarker for a unit matching
	 * column, row, type and count. Example: a centre slot saved with from index 4 queues {0, 4},
	 * and here centerSlot.from becomes placedItems.elementAt(4).
	 */
	public final void applyFixups() {
		for (int i = 0; i < fixups.size; i++) {
			int[] entry = (int[]) fixups.elements[i];
			if (entry[0] == 0) {
				// An entry whose slot was dropped during load (for example by a -1 type) is
				// skipped rather than recreating the slot.
				if (centerSlot != null) {
					centerSlot.from = (Unit) game.board.placedItems.elementAt(entry[1]);
				}
			} else if (entry[0] == 1) {
				if (centerSlot != null) {
					centerSlot.to = (Unit) game.board.placedItems.elementAt(entry[1]);
				}
			} else if (entry[0] == 2) {
				if (topSlot != null) {
					topSlot.from = (Unit) game.board.placedItems.elementAt(entry[1]);
				}
			} else if (entry[0] == 3) {
				if (topSlot != null) {
					topSlot.to = (Unit) game.board.placedItems.elementAt(entry[1]);
				}
			} else if (entry[0] == 4) {
				if (bottomSlot != null) {
					bottomSlot.from = (Unit) game.board.placedItems.elementAt(entry[1]);
				}
			} else if (entry[0] == 5) {
				if (bottomSlot != null) {
					bottomSlot.to = (Unit) game.board.placedItems.elementAt(entry[1]);
				}
			} else if (entry[0] == 6) {
				if (rightSlot != null) {
					rightSlot.from = game.board.findMarker(entry[1], entry[2], entry[3], entry[4]);
				}
			} else if (entry[0] == 7) {
				if (rightSlot != null) {
					rightSlot.to = game.board.findMarker(entry[1], entry[2], entry[3], entry[4]);
				}
			} else if (entry[0] == 8) {
				if (leftSlot != null) {
					leftSlot.from = game.board.findMarker(entry[1], entry[2], entry[3], entry[4]);
				}
			} else if (entry[0] == 9) {
				if (leftSlot != null) {
					leftSlot.to = game.board.findMarker(entry[1], entry[2], entry[3], entry[4]);
				}
			}
		}
		// The list is cleared and released, and loadIndex reset, so a second call without a new
		// load would fail on the null list.
		fixups.clear();
		fixups = null;
		loadIndex = -1;
	}

	public final int[] getScreenCoords() {
		return game.toScreen(col, row);
	}

	/**
	 * The first non-null unit is used, in this order: findCenterOverlay (object marker, else the
	 * centre unit), then getOverlayOrTop (overlay marker, else the top unit), then the object
	 * marker again, then the bottom unit.
	 */
	public final String getLabel() {
		Unit overlay = findCenterOverlay();
		if (overlay == null) {
			overlay = getOverlayOrTop();
		}
		if (overlay == null) {
			overlay = getCenterOverlayAt();
		}
		if (overlay == null) {
			overlay = bottomSlot == null ? null : bottomSlot.from;
		}
		String r = "";
		if (overlay != null) {
			app.model.Unit type = overlay.getTypeInfo();
			// Types with flag 32768 show their width as text instead of a name.
			if (type != null && type.hasFlag(32768)) {
				r = "" + type.getWidth();
			} else if (type != null) {
				r = r + type.name;
			}
		} else if (centerSlot != null && centerSlot.item != null) {
			r = r + centerSlot.item.name;
		}
		return r;
	}

	public final Unit getOverlayAt() {
		return game.board.objectMarkerAt(col, row);
	}

	/**
	 * The array is rebuilt one larger on each call by copying through a Vector; each argument is
	 * cast to short, so values beyond the short range wrap.
	 */
	private void addCommand(int h, int i, int j, int k, int l) {
		Vector vector = new Vector();
		if (commands != null) {
			for (int i1 = 0; i1 < commands.length; i1++) {
				vector.addElement(commands[i1]);
			}
		}
		vector.addElement(new short[] { (short) h, (short) i, (short) j, (short) k, (short) l });
		commands = new short[vector.size()][];
		for (int j1 = 0; j1 < commands.length; j1++) {
			commands[j1] = (short[]) vector.elementAt(j1);
		}
	}

	public final int getDefense() {
		return defense;
	}

	public final int getCommandCount() {
		return commands == null ? 0 : commands.length;
	}

	/**
	 * Sums getAttack over the centre, top and bottom units, but only those anchored on this very
	 * cell; a unit whose column/row is elsewhere adds nothing. The total is capped at 999, so 600
	 * + 500 gives 999. The bonus getters below follow the same pattern with other unit stats.
	 */
	public final int getMoveCost() {
		int r = 0;
		Unit a = getCenterOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getAttack();
		}
		a = getTopOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getAttack();
		}
		a = getBottomOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getAttack();
		}
		return r > 999 ? 999 : r;
	}

	/**
	 * Same pattern as getMoveCost, summing getDefense.
	 */
	public final int getHealBonus() {
		int r = 0;
		Unit a = getCenterOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getDefense();
		}
		a = getTopOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getDefense();
		}
		a = getBottomOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getDefense();
		}
		return r > 999 ? 999 : r;
	}

	/**
	 * Same pattern, summing getRange.
	 */
	public final int getStealthBonus() {
		int r = 0;
		Unit a = getCenterOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getRange();
		}
		a = getTopOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getRange();
		}
		a = getBottomOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getRange();
		}
		return r > 999 ? 999 : r;
	}

	/**
	 * Same pattern, also summing getRange.
	 */
	public final int getSpeedBonus() {
		int r = 0;
		Unit a = getCenterOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getRange();
		}
		a = getTopOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getRange();
		}
		a = getBottomOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getRange();
		}
		return r > 999 ? 999 : r;
	}

	public final int getDefenseValue() {
		return getOverlayDefense(true);
	}

	/**
	 * Same pattern, summing getHealth.
	 */
	public final int getAttackBonus() {
		int r = 0;
		Unit a = getCenterOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getHealth();
		}
		a = getTopOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getHealth();
		}
		a = getBottomOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getHealth();
		}
		return r > 999 ? 999 : r;
	}

	/**
	 * Same pattern, summing getMorale.
	 */
	public final int getRangeBonus() {
		int r = 0;
		Unit a = getCenterOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getMorale();
		}
		a = getTopOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getMorale();
		}
		a = getBottomOverlay();
		if (a != null && a.column == col && a.row == row) {
			r += a.getMorale();
		}
		return r > 999 ? 999 : r;
	}

	public final int getLeftTypeId() {
		app.model.Unit value = findLeftType();
		return value == null ? -1 : value.id;
	}

	public final int getRightTypeId() {
		app.model.Unit value = findRightType();
		return value == null ? -1 : value.id;
	}

	/**
	 * The type is read before the slot is cleared, so a type with flag 4096 still leaves a marker
	 * at this tile's screen position.
	 */
	public final void removeCenter() {
		app.model.Unit type = getType(true);
		if (type != null && type.hasFlag(4096)) {
			game.markers.addElement(new int[] { screenX, screenY, 0 });
		}
		// The unit is removed from the district only when the slot's index is -1, that is, when
		// the slot has no anchor position.
		if (overlay != null && centerSlot != null && centerSlot.index == -1) {
			overlay.removeItem(getCenterOverlay());
		}
		centerSlot = null;
		// With centerSlot already null this changes no slot, but it still runs the count and UI
		// refresh outside loading; refreshNeighbors then re-picks neighbour variants and links.
		setSlotStatus(-1, 0);
		refreshNeighbors();
	}

	/**
	 * Same steps as removeCenter for the top layer, but neighbours are not refreshed.
	 */
	public final void removeTop() {
		app.model.Unit type = findTopType();
		if (type != null && type.hasFlag(4096)) {
			game.markers.addElement(new int[] { screenX, screenY, 0 });
		}
		if (overlay != null && topSlot != null && topSlot.index == -1) {
			overlay.removeItem(getTopOverlay());
		}
		topSlot = null;
		setTopSlot(-1, 0);
	}

	public final void removeBottom() {
		app.model.Unit type = findBottomType();
		if (type != null && type.hasFlag(4096)) {
			game.markers.addElement(new int[] { screenX, screenY, 0 });
		}
		if (overlay != null && bottomSlot != null && bottomSlot.index == -1) {
			overlay.removeItem(getBottomOverlay());
		}
		bottomSlot = null;
		setBottomSlot(-1, 0);
	}

	/**
	 * Takes the first available source: the object marker's capacity, else repairTime of the
	 * centre, bottom, top, right and then left type, else 0.
	 */
	public final int getPrice() {
		Unit building = getOverlayAt();
		return building != null ? building.getCapacity() : getType(true) != null ? getType(true).repairTime : findBottomType() != null ? findBottomType().repairTime : findTopType() != null ? findTopType().repairTime : findRightType() != null ? findRightType().repairTime : findLeftType() != null ? findLeftType().repairTime : 0;
	}

	public final boolean hasSupply() {
		// True only while a placed centre unit reports isMoving; isConstructing answers the same
		// question.
		return centerSlot != null && centerSlot.from != null ? centerSlot.from.isMoving() : false;
	}

	public final app.model.Unit getType() {
		return getType(true);
	}

	/**
	 * Only slots 0 and 3 are recognised; any other value, or absent data, gives null.
	 */
	public final app.model.Unit getSlotUnitType(int slot) {
		int id;
		if (slot == 0 && firstSlotData != null) {
			id = firstSlotData[1];
		} else if (slot == 3 && secondSlotData != null) {
			id = secondSlotData[1];
		} else {
			id = -1;
		}
		return id != -1 ? game.unitTypes[id] : null;
	}

	/**
	 * With resolved true a placed unit's own type wins over the slot item; with false the slot
	 * item is returned even when a unit is attached.
	 */
	public final app.model.Unit getType(boolean resolved) {
		return centerSlot == null ? null : resolved && centerSlot.from != null ? centerSlot.from.getType() : centerSlot.item;
	}

	public final Unit findCenterOverlay() {
		Unit a = getOverlayAt();
		// The board's object marker at this cell takes priority over the centre slot's unit.
		return a == null ? centerSlot == null ? null : centerSlot.from : a;
	}

	/**
	 * Creates the slot if needed and attaches the unit. setSlotStatus(-1, 0) then keeps any
	 * existing item and, outside loading, refreshes counts. When the item is already null with
	 * count 0 it returns early, so the explicit ui.refresh that follows still runs.
	 */
	public final void setCenterOverlay(Unit unit) {
		if (centerSlot == null) {
			centerSlot = new Slot();
		}
		centerSlot.from = unit;
		setSlotStatus(-1, 0);
		game.ui.refresh();
	}

	public final void clearSlot(int slotType) {
		setSlotData(slotType, -1, 0);
	}

	/**
	 * The district cache is cleared even when the early return below makes no change.
	 */
	private void setLeftSlot(int unitType, int count) {
		if (overlay != null) {
			overlay.clearCache();
		}
		app.model.Unit leftType = unitType == -1 ? null : game.unitTypes[unitType];
		// Same type and count means no change, so an existing connector unit is kept.
		if (leftSlot != null && leftType == leftSlot.item && count == leftSlot.count) {
			return;
		}
		if (leftType == null) {
			// Clearing drops the slot only when it holds nothing else: no item, no anchor index
			// and no unit.
			if (leftSlot != null && leftSlot.item == null && leftSlot.index == -1 && leftSlot.from == null) {
				if (leftSlot != null) {
					game.board.connectors.removeElement(leftSlot.from);
				}
				leftSlot = null;
			}
		} else {
			// The old connector unit leaves board.connectors before a fresh one replaces it, so
			// each connector slot has one registered unit.
			if (leftSlot != null) {
				game.board.connectors.removeElement(leftSlot.from);
			}
			if (leftSlot == null) {
				leftSlot = new Slot();
			}
			leftSlot.item = leftType;
			leftSlot.count = count;
			// A fresh unit at this tile's position carries the type and count; releaseTiles is
			// called on it before it is registered.
			Unit dd = new Unit(col, row);
			dd.setType(unitType, count);
			dd.releaseTiles();
			leftSlot.from = dd;
			game.board.connectors.addElement(dd);
		}
		if (game.board.loading || !game.board.enabled) {
			return;
		}
		game.board.updateCounts();
		game.ui.refresh();
	}

	/**
	 * Mirror of setLeftSlot for the right connector; the same no-change, clearing and rebuild
	 * rules apply.
	 */
	private void setRightSlot(int unitType, int count) {
		if (overlay != null) {
			overlay.clearCache();
		}
		app.model.Unit rightType = unitType == -1 ? null : game.unitTypes[unitType];
		if (rightSlot != null && rightType == rightSlot.item && count == rightSlot.count) {
			return;
		}
		if (rightType == null) {
			if (rightSlot != null && rightSlot.item == null && rightSlot.index == -1 && rightSlot.from == null) {
				game.board.connectors.removeElement(rightSlot.from);
				rightSlot = null;
			}
		} else {
			if (rightSlot != null) {
				game.board.connectors.removeElement(rightSlot.from);
			}
			if (rightSlot == null) {
				rightSlot = new Slot();
			}
			rightSlot.item = rightType;
			rightSlot.count = count;
			Unit dd = new Unit(col, row);
			dd.setType(unitType, count);
			dd.releaseTiles();
			rightSlot.from = dd;
			game.board.connectors.addElement(dd);
		}
		if (game.board.loading || !game.board.enabled) {
			return;
		}
		game.board.updateCounts();
		game.ui.refresh();
	}

	/**
	 * Link bits come from the resolved centre type, or, without one, from the structure commands.
	 */
	public final void updateConnections() {
		app.model.Unit a = getType(true);
		int[][] offsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
		// Without a center unit, the newest command that names a type decides the links.
		if (a == null && getCommandCount() > 0) {
			for (int i = getCommandCount() - 1; i >= 0; i--) {
				short[] deltas = commands[i];
				int index = deltas[0];
				// A footprint record has -1 in [0], so [2] supplies the type; for {-1, -1, 12, x,
				// y} the index becomes 12.
				if (deltas[2] != -1) {
					index = deltas[2];
				}
				if (index != -1 && (a = game.unitTypes[index]) != null) {
					// Setting i to -1 ends the loop at the first command that resolves to a type.
					i = -1;
				}
			}
		}
		// Without a type, or with flag 4 or 1024, a side links only where that wall side has a
		// type and its extra lacks both bits of 12 (side 3 gives bit 8, side 0 gives bit 1). Bits
		// already in linkMask are kept here. Any other type opens all four sides (15).
		if (a == null || a.hasFlag(4) || a.hasFlag(1024)) {
			if (getSlotId(3) != -1 && (getSlotExtra(3) & 12) == 0) {
				linkMask |= 8;
			}
			if (getSlotId(0) != -1 && (getSlotExtra(0) & 12) == 0) {
				linkMask |= 1;
			}
		} else {
			linkMask = 15;
		}
		// Bits of the type's hitCount add further open sides; these lines only add bits, never
		// clear them.
		if (a != null && BitUtils.testBits(a.hitCount, 1)) {
			linkMask |= 1;
		}
		if (a != null && BitUtils.testBits(a.hitCount, 2)) {
			linkMask |= 2;
		}
		if (a != null && BitUtils.testBits(a.hitCount, 4)) {
			linkMask |= 4;
		}
		if (a != null && BitUtils.testBits(a.hitCount, 8)) {
			linkMask |= 8;
		}
		// Bit of the neighbour that faces back to this tile, per direction.
		int[] opposite = { 4, 8, 1, 2 };
		// Each neighbour's facing bit is made to match this tile's bit for that side. For example,
		// with bit 2 set, the tile at col+1 gains bit 8; with it clear, that tile loses bit 8.
		// Off-board neighbours are skipped by isValid.
		for (int i = 0; i < offsets.length; i++) {
			if (game.board.isValid(col + offsets[i][0], row + offsets[i][1])) {
				if (!BitUtils.testBits(linkMask, 1 << i)) {
					game.board.tiles[row + offsets[i][1]][col + offsets[i][0]].linkMask &= ~opposite[i];
				} else {
					game.board.tiles[row + offsets[i][1]][col + offsets[i][0]].linkMask |= opposite[i];
				}
			}
		}
	}

	/**
	 * Restarts from 0 and keeps only bits 2 and 4, copied from the right and lower neighbours'
	 * facing bits.
	 */
	public final void updateNeighborLinks() {
		linkMask = 0;
		if (game.board.inBounds(col + 1, row) && BitUtils.testBits(game.board.tiles[row][col + 1].linkMask, 8)) {
			linkMask |= 2;
		}
		if (game.board.inBounds(col, row + 1) && BitUtils.testBits(game.board.tiles[row + 1][col].linkMask, 1)) {
			linkMask |= 4;
		}
		int[][] offsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
		int[] opposite = { 4, 8, 1, 2 };
		// The mirror loop then clears bit 4 on the upper neighbour and bit 2 on the left one,
		// because bits 1 and 8 were not set above.
		for (int i = 0; i < offsets.length; i++) {
			if (game.board.inBounds(col + offsets[i][0], row + offsets[i][1])) {
				if (!BitUtils.testBits(linkMask, 1 << i)) {
					game.board.tiles[row + offsets[i][1]][col + offsets[i][0]].linkMask &= ~opposite[i];
				} else {
					game.board.tiles[row + offsets[i][1]][col + offsets[i][0]].linkMask |= opposite[i];
				}
			}
		}
	}

	/**
	 * Defense is the topmost structure type's totalSpeed, or 0 when there is no structure.
	 */
	public final void updateDefense() {
		defense = 0;
		if (getTopmostType(true) != null) {
			defense = getTopmostType(true).totalSpeed();
		}
	}

	/**
	 * Byte layout, which must match save: district index byte, then five slot records (centre,
	 * top, bottom, left, right), each a flag byte (-1 for none) followed by type short, count
	 * byte, from and to shorts, index byte and turn byte. Then come two wall-side arrays, each a
	 * length byte (-1 for none) followed by shorts, and a command count with records of short,
	 * byte, short, short, short.
	 */
	public final void load(InputStream in) {
		loadIndex = -1;
		loadIndex = DataIo.readByte(in);
		fixups = new ObjectList();
		if (DataIo.readByte(in) != -1) {
			int typeId = DataIo.readShort(in);
			int count = DataIo.readByte(in);
			int fromIndex = DataIo.readShort(in);
			int toIndex = DataIo.readShort(in);
			int slotIndex = DataIo.readByte(in);
			int slotTurn = DataIo.readByte(in);
			// Index and turn are set before setSlotStatus, so a record with type -1 keeps its slot
			// when it has an anchor index. With index -1 as well, the empty slot is dropped again.
			centerSlot = new Slot();
			centerSlot.index = slotIndex;
			centerSlot.turn = slotTurn;
			setSlotStatus(typeId, count);
			// Unit references cannot be resolved yet, so they wait in fixups until applyFixups.
			if (fromIndex != -1) {
				fixups.add(new int[] { 0, fromIndex });
			}
			if (toIndex != -1) {
				fixups.add(new int[] { 1, toIndex });
			}
		}
		if (DataIo.readByte(in) != -1) {
			int typeId = DataIo.readShort(in);
			int count = DataIo.readByte(in);
			int fromIndex = DataIo.readShort(in);
			int toIndex = DataIo.readShort(in);
			int slotIndex = DataIo.readByte(in);
			int slotTurn = DataIo.readByte(in);
			topSlot = new Slot();
			topSlot.index = slotIndex;
			topSlot.turn = slotTurn;
			setTopSlot(typeId, count);
			if (fromIndex != -1) {
				fixups.add(new int[] { 2, fromIndex });
			}
			if (toIndex != -1) {
				fixups.add(new int[] { 3, toIndex });
			}
		}
		if (DataIo.readByte(in) != -1) {
			int typeId = DataIo.readShort(in);
			int count = DataIo.readByte(in);
			int fromIndex = DataIo.readShort(in);
			int toIndex = DataIo.readShort(in);
			int slotIndex = DataIo.readByte(in);
			int slotTurn = DataIo.readByte(in);
			bottomSlot = new Slot();
			bottomSlot.index = slotIndex;
			bottomSlot.turn = slotTurn;
			setBottomSlot(typeId, count);
			if (fromIndex != -1) {
				fixups.add(new int[] { 4, fromIndex });
			}
			if (toIndex != -1) {
				fixups.add(new int[] { 5, toIndex });
			}
		}
		if (DataIo.readByte(in) != -1) {
			int typeId = DataIo.readShort(in);
			int count = DataIo.readByte(in);
			// The saved connector indexes are read and discarded: setLeftSlot builds a new
			// connector unit, and the fixups find units by position, type and count instead.
			DataIo.readShort(in);
			DataIo.readShort(in);
			int slotIndex = DataIo.readByte(in);
			int slotTurn = DataIo.readByte(in);
			leftSlot = new Slot();
			leftSlot.index = slotIndex;
			leftSlot.turn = slotTurn;
			setLeftSlot(typeId, count);
			fixups.add(new int[] { 8, col, row, typeId, count });
			fixups.add(new int[] { 9, col, row, typeId, count });
		}
		if (DataIo.readByte(in) != -1) {
			int typeId = DataIo.readShort(in);
			int count = DataIo.readByte(in);
			DataIo.readShort(in);
			DataIo.readShort(in);
			int slotIndex = DataIo.readByte(in);
			int slotTurn = DataIo.readByte(in);
			rightSlot = new Slot();
			rightSlot.index = slotIndex;
			rightSlot.turn = slotTurn;
			setRightSlot(typeId, count);
			fixups.add(new int[] { 6, col, row, typeId, count });
			fixups.add(new int[] { 7, col, row, typeId, count });
		}
		int length = DataIo.readByte(in);
		// A length of -1 leaves the field as it was, because nothing resets it to null first.
		if (length != -1) {
			firstSlotData = new int[length];
			for (int i = 0; i < length; i++) {
				firstSlotData[i] = DataIo.readShort(in);
			}
		}
		length = DataIo.readByte(in);
		if (length != -1) {
			secondSlotData = new int[length];
			for (int i = 0; i < length; i++) {
				secondSlotData[i] = DataIo.readShort(in);
			}
		}
		// Commands are reset first so loading replaces the stack rather than appending to it.
		commands = null;
		length = DataIo.readByte(in);
		for (int i = 0; i < length; i++) {
			addCommand(DataIo.readShort(in), (short) DataIo.readByte(in), DataIo.readShort(in), DataIo.readShort(in), DataIo.readShort(in));
		}
	}

	public final void save(OutputStream out) throws IOException {
		// indexOf returns -1 when the district is absent from game.highlights, the same value as
		// having no district.
		DataIo.writeByte(out, (byte) (overlay != null ? game.highlights.indexOf(overlay) : -1));
		if (centerSlot != null) {
			DataIo.writeByte(out, (byte) 1);
			short typeId = centerSlot.item != null ? (short) centerSlot.item.id : (short) -1;
			// Centre, top and bottom units are written as indexes in board.placedItems, matching
			// what applyFixups reads back.
			short fromIndex = centerSlot.from != null ? (short) game.board.placedItems.indexOf(centerSlot.from) : (short) -1;
			short toIndex = centerSlot.to != null ? (short) game.board.placedItems.indexOf(centerSlot.to) : (short) -1;
			DataIo.writeShort(out, typeId);
			// Counts, index and turn are cast to a byte and type ids to a short, so larger values
			// wrap on save.
			DataIo.writeByte(out, (byte) centerSlot.count);
			DataIo.writeShort(out, fromIndex);
			DataIo.writeShort(out, toIndex);
			DataIo.writeByte(out, (byte) centerSlot.index);
			DataIo.writeByte(out, (byte) centerSlot.turn);
		} else {
			DataIo.writeByte(out, (byte) -1);
		}
		if (topSlot != null) {
			DataIo.writeByte(out, (byte) 1);
			short typeId = topSlot.item != null ? (short) topSlot.item.id : (short) -1;
			short fromIndex = topSlot.from != null ? (short) game.board.placedItems.indexOf(topSlot.from) : (short) -1;
			short toIndex = topSlot.to != null ? (short) game.board.placedItems.indexOf(topSlot.to) : (short) -1;
			DataIo.writeShort(out, typeId);
			DataIo.writeByte(out, (byte) topSlot.count);
			DataIo.writeShort(out, fromIndex);
			DataIo.writeShort(out, toIndex);
			DataIo.writeByte(out, (byte) topSlot.index);
			DataIo.writeByte(out, (byte) topSlot.turn);
		} else {
			DataIo.writeByte(out, (byte) -1);
		}
		if (bottomSlot != null) {
			DataIo.writeByte(out, (byte) 1);
			short typeId = bottomSlot.item != null ? (short) bottomSlot.item.id : (short) -1;
			short fromIndex = bottomSlot.from != null ? (short) game.board.placedItems.indexOf(bottomSlot.from) : (short) -1;
			short toIndex = bottomSlot.to != null ? (short) game.board.placedItems.indexOf(bottomSlot.to) : (short) -1;
			DataIo.writeShort(out, typeId);
			DataIo.writeByte(out, (byte) bottomSlot.count);
			DataIo.writeShort(out, fromIndex);
			DataIo.writeShort(out, toIndex);
			DataIo.writeByte(out, (byte) bottomSlot.index);
			DataIo.writeByte(out, (byte) bottomSlot.turn);
		} else {
			DataIo.writeByte(out, (byte) -1);
		}
		if (leftSlot != null) {
			DataIo.writeByte(out, (byte) 1);
			short typeId = leftSlot.item != null ? (short) leftSlot.item.id : (short) -1;
			// Connector units are written as indexes in board.connectors; load skips these two
			// fields.
			short fromIndex = leftSlot.from != null ? (short) game.board.connectors.indexOf(leftSlot.from) : (short) -1;
			short toIndex = leftSlot.to != null ? (short) game.board.connectors.indexOf(leftSlot.to) : (short) -1;
			DataIo.writeShort(out, typeId);
			DataIo.writeByte(out, (byte) leftSlot.count);
			DataIo.writeShort(out, fromIndex);
			DataIo.writeShort(out, toIndex);
			DataIo.writeByte(out, (byte) leftSlot.index);
			DataIo.writeByte(out, (byte) leftSlot.turn);
		} else {
			DataIo.writeByte(out, (byte) -1);
		}
		if (rightSlot != null) {
			DataIo.writeByte(out, (byte) 1);
			short typeId = rightSlot.item != null ? (short) rightSlot.item.id : (short) -1;
			short fromIndex = rightSlot.from != null ? (short) game.board.connectors.indexOf(rightSlot.from) : (short) -1;
			short toIndex = rightSlot.to != null ? (short) game.board.connectors.indexOf(rightSlot.to) : (short) -1;
			DataIo.writeShort(out, typeId);
			DataIo.writeByte(out, (byte) rightSlot.count);
			DataIo.writeShort(out, fromIndex);
			DataIo.writeShort(out, toIndex);
			DataIo.writeByte(out, (byte) rightSlot.index);
			DataIo.writeByte(out, (byte) rightSlot.turn);
		} else {
			DataIo.writeByte(out, (byte) -1);
		}
		if (firstSlotData != null) {
			DataIo.writeByte(out, (byte) firstSlotData.length);
			for (int i = 0; i < firstSlotData.length; i++) {
				DataIo.writeShort(out, (short) firstSlotData[i]);
			}
		} else {
			DataIo.writeByte(out, (byte) -1);
		}
		if (secondSlotData != null) {
			DataIo.writeByte(out, (byte) secondSlotData.length);
			for (int i = 0; i < secondSlotData.length; i++) {
				DataIo.writeShort(out, (short) secondSlotData[i]);
			}
		} else {
			DataIo.writeByte(out, (byte) -1);
		}
		// The command count is written as one byte, so the stack round-trips only up to the byte
		// range.
		DataIo.writeByte(out, (byte) getCommandCount());
		for (int i = 0; i < getCommandCount(); i++) {
			short[] cmd = commands[i];
			DataIo.writeShort(out, cmd[0]);
			DataIo.writeByte(out, (byte) cmd[1]);
			DataIo.writeShort(out, cmd[2]);
			DataIo.writeShort(out, cmd[3]);
			DataIo.writeShort(out, cmd[4]);
		}
	}

	public final int getTypeId() {
		return getTypeId(true);
	}

	/** The laid floor's type id (where getTopmostType reads it), -1 with none. */
	public final int getOwner() {
		// Reads the newest structure (flag 2097152) from the commands, following footprint
		// records.
		app.model.Unit floor = getTopmostType(true);
		return floor == null ? -1 : floor.id;
	}

	public final int getTypeId(boolean mode) {
		app.model.Unit res = getType(mode);
		return res == null ? -1 : res.id;
	}

	/**
	 * Result is the shared tempOffset. When the resolved centre type is the one asked for and the
	 * slot has an anchor, the pair is anchor minus own position. Index 5 and turn 7 on tile (6, 8)
	 * give {-1, -1}; any other case gives {0, 0}.
	 */
	public final int[] getOffsetFrom(app.model.Unit unitType) {
		tempOffset[1] = 0;
		tempOffset[0] = 0;
		if (getType(true) == unitType) {
			if (centerSlot.index != -1) {
				tempOffset[0] = centerSlot.index - col;
				tempOffset[1] = centerSlot.turn - row;
			}
			return tempOffset;
		}
		return tempOffset;
	}

	public final int getSlotId(int slot) {
		// Wall-side type id at [1], for side 0 or 3 only; -1 otherwise.
		return slot == 0 && firstSlotData != null ? firstSlotData[1] : slot == 3 && secondSlotData != null ? secondSlotData[1] : -1;
	}

	/** An object (centre type) stands on the cell. */
	public final boolean isOccupied() {
		return getType() != null;
	}

	/** The cell's type, or its floor, carries the flag (4: walkable). */
	public final boolean isPassable(int flag) {
		app.model.Unit t = getType() != null ? getType() : getCenterUnitType();
		return t != null && t.hasFlag(flag);
	}

	public final Unit getCenterOverlay() {
		return centerSlot == null ? null : centerSlot.from;
	}

	public final int getCenterValue() {
		// A placed unit's capacity takes precedence over the slot's stored count; 0 without a
		// centre slot.
		return centerSlot == null ? 0 : centerSlot.from != null ? centerSlot.from.getCapacity() : centerSlot.count;
	}

	public final int getCenterLevel() {
		return centerSlot != null && centerSlot.from != null ? centerSlot.from.getTypeInfo().level : 0;
	}

	/**
	 * A centre type with flag 128 re-picks its own variant: the board's object tile index becomes
	 * the count and the type's tileGroup the type.
	 */
	public final void refreshNeighbors() {
		app.model.Unit curType = getType(true);
		if (curType != null && hasCenterFlag(128)) {
			int neighborTile = game.board.getObjectTileIndex(col, row);
			if (neighborTile != -1) {
				setSlotStatus(curType.tileGroup, neighborTile);
			}
		}
		GameBoard board = game.board;
		app.model.Unit centerType = getType(true);
		// Unless the centre type has flag 4194304, each on-board neighbour with flag 128 is
		// re-picked too. Index -1 switches it to its repairRate type with count 0, if it has one;
		// otherwise it takes tileGroup with that index.
		if (centerType == null || !centerType.hasFlag(4194304)) {
			int[][] offsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
			for (int i = 0; i < offsets.length; i++) {
				int nx = col + offsets[i][0];
				int ny = row + offsets[i][1];
				if (board.isValid(nx, ny)) {
					MapTile neighbor = board.tiles[ny][nx];
					app.model.Unit neighborUnitType = neighbor.getType(true);
					boolean neighborHasFlag128 = neighbor.hasCenterFlag(128);
					if (neighborHasFlag128) {
						int neighborTile = board.getObjectTileIndex(nx, ny);
						if (neighborTile == -1) {
							if (neighborUnitType.repairRate != -1) {
								neighbor.setSlotStatus(neighborUnitType.repairRate, 0);
							}
						} else {
							neighbor.setSlotStatus(neighborUnitType.tileGroup, neighborTile);
						}
					}
				}
			}
		}
		// Link bits and defense are recomputed after the variant changes, since both depend on the
		// centre and structure types.
		updateConnections();
		updateDefense();
	}

	public final app.model.Unit getCenterUnitType() {
		return getTopmostType(true);
	}

	public final int getCenterUnitTypeId() {
		app.model.Unit unittype = getTopmostType(true);
		return unittype != null ? unittype.id : -1;
	}

	public final boolean hasSlots() {
		return firstSlotData != null || secondSlotData != null;
	}

	// The facility sides a unit uses: base = the centre, else the floor (the type a move names,
	// getUnitIndex), top = the top slot, front and back = the link data of slots 0 and 3 (ids are
	// unitTypes indexes, -1 for none).

	public final int getFacilityId() {
		// getInfo prefers the centre type and falls back to the topmost structure.
		return getInfo() == null ? -1 : getInfo().id;
	}

	public final int getOverlayFacilityId() {
		return getTopTypeId();
	}

	public final int getSideFacilityId() {
		return getSlotId(0);
	}

	public final int getOtherSideFacilityId() {
		return getSlotId(3);
	}

	public final int baseType() {
		return getFacilityId();
	}

	public final int topType() {
		return getOverlayFacilityId();
	}

	public final int frontType() {
		return getSideFacilityId();
	}

	public final int backType() {
		return getOtherSideFacilityId();
	}

	/** The type a unit heads for on this tile: the object placed on it, else a room's floor; -1 for none. */
	public final int getUnitIndex() {
		return getCenterOverlay() != null ? getTypeId() : overlay != null && getInfo() != null ? getInfo().id : -1;
	}

	public final int direction() {
		return getUnitIndex();
	}

	/** The placed object of the base (centre) facility. */
	public final Unit getSpot() {
		return getCenterOverlay();
	}

	/** The placed object of the top facility, which sign-bit types use. */
	public final Unit getSubSpot() {
		return getTopOverlay();
	}

	public final Unit facility() {
		return getSpot();
	}

	public final Unit sideFacility() {
		return getSubSpot();
	}

	public final Unit getFrontBuilding() {
		return getSpot();
	}

	public final Unit getAltBuilding() {
		return getSubSpot();
	}

	/** The facing of the top facility's object, 0 without one (getDirection: the base one's). */
	public final int getAltDirection() {
		Unit u = getSubSpot();
		return u == null ? 0 : u.getStatus();
	}

	/**
	 * Any bit of mask set in optionMask counts, because hasWallFlag tests for a nonzero AND.
	 */
	public final boolean hasFlag(int mask) {
		return hasWallFlag(mask);
	}

	/** This tile's place {column, row} in the footprint of the type standing on it (getOffsetFrom). */
	public final int[] getSlot(app.model.Unit type) {
		return getOffsetFrom(type);
	}

	/** The centre type a unit heads for here, else the cell's floor: its direction is the facing, its index the type id. */
	public final app.model.Unit getInfo() {
		return getType() != null ? getType() : getCenterUnitType();
	}

	public final boolean hasWallFlag(int bitIndex) {
		return (optionMask & bitIndex) != 0;
	}

	public final boolean hasCenterFlag(int flag) {
		// A placed unit's getTypeInfo replaces the slot item when both exist; with neither the
		// answer is false.
		app.model.Unit unittype = null;
		if (centerSlot != null) {
			unittype = centerSlot.item;
			if (centerSlot.from != null) {
				unittype = centerSlot.from.getTypeInfo();
			}
		}
		return unittype == null ? false : unittype.hasFlag(flag);
	}

	public final Unit getOverlayHere() {
		return game.board.overlayMarkerAt(col, row);
	}

	public final Unit getBottomOverlay() {
		return bottomSlot == null ? null : bottomSlot.from;
	}

	public final Unit getTopOverlay() {
		return topSlot == null ? null : topSlot.from;
	}

	/**
	 * Only command types with flag 2097152 count. With resolved true, footprint records are
	 * followed through [2]. With false, records with -1 in [0] are skipped, so only the anchor
	 * cell reports the structure.
	 */
	public final app.model.Unit getTopmostType(boolean resolved) {
		for (int i = getCommandCount() - 1; i >= 0; i--) {
			short[] command = commands[i];
			short id = command[0];
			if (resolved && command[0] == -1) {
				id = command[2];
			}
			if (id != -1) {
				app.model.Unit unitType = game.unitTypes[id];
				if (unitType.hasFlag(2097152)) {
					return unitType;
				}
			}
		}
		return null;
	}

	public final app.model.Unit getTopType() {
		return findTopType();
	}

	public final int getTopTypeId() {
		app.model.Unit unittype = findTopType();
		return unittype == null ? -1 : unittype.id;
	}

	/**
	 * A placed unit's capacity beats the slot count, as in getCenterValue.
	 */
	public final int getTopValue() {
		return topSlot == null ? 0 : topSlot.from != null ? topSlot.from.getCapacity() : topSlot.count;
	}

	public final app.model.Unit getBottomType() {
		return findBottomType();
	}

	public final int getBottomTypeId() {
		app.model.Unit unittype = findBottomType();
		return unittype == null ? -1 : unittype.id;
	}

	public final int getBottomValue() {
		return bottomSlot == null ? 0 : bottomSlot.from != null ? bottomSlot.from.getCapacity() : bottomSlot.count;
	}

	public final Unit getCenterOverlayAt() {
		return game.board.objectMarkerAt(col, row);
	}

	public final void setTopOverlay(Unit unit) {
		if (topSlot == null) {
			topSlot = new Slot();
		}
		topSlot.from = unit;
		setTopSlot(-1, 0);
		game.ui.refresh();
	}

	public final void setBottomOverlay(Unit unit) {
		if (bottomSlot == null) {
			bottomSlot = new Slot();
		}
		bottomSlot.from = unit;
		setBottomSlot(-1, 0);
		game.ui.refresh();
	}

	/**
	 * Extra flags at [2] of side 0 or 3; -1 when that side has no data.
	 */
	public final int getSlotExtra(int slot) {
		return slot == 0 && firstSlotData != null ? firstSlotData[2] : slot == 3 && secondSlotData != null ? secondSlotData[2] : -1;
	}

	/**
	 * Sums getStrength over the centre, top and bottom units anchored on this cell, capped at 999
	 * like the bonus getters.
	 */
	public final int getOverlayDefense(boolean value) {
		int r = 0;
		Unit a = getCenterOverlay();
		if (!(a == null || a.column != col || a.row != row)) {
			r += a.getStrength(value);
		}
		a = getTopOverlay();
		if (!(a == null || a.column != col || a.row != row)) {
			r += a.getStrength(value);
		}
		a = getBottomOverlay();
		if (!(a == null || a.column != col || a.row != row)) {
			r += a.getStrength(value);
		}
		if (value) {
			getAttackBonus();
		}
		return r > 999 ? 999 : r;
	}

	/**
	 * Same rules as setSlotStatus, but the district cache is not cleared.
	 */
	public final void setTopSlot(int unit, int count) {
		app.model.Unit unitType = unit == -1 ? null : game.unitTypes[unit];
		if (topSlot != null && unitType == topSlot.item && topSlot.count == count) {
			return;
		}
		if (unitType == null) {
			if (topSlot != null && topSlot.item == null && topSlot.index == -1 && topSlot.from == null) {
				topSlot = null;
			}
		} else {
			if (topSlot == null) {
				topSlot = new Slot();
			}
			topSlot.item = unitType;
			topSlot.count = count;
		}
		if (game.board.loading || !game.board.enabled) {
			return;
		}
		game.board.updateCounts();
		game.ui.refresh();
	}

	/**
	 * Writes [4] of side 0 or 3; other sides, or a side without data, are ignored.
	 */
	public final void setSlotType(int slot, int x) {
		if (slot == 0 && firstSlotData != null) {
			firstSlotData[4] = x;
		} else if (slot == 3 && secondSlotData != null) {
			secondSlotData[4] = x;
		}
	}

	public final void setSlotDirect(int unitType, int unitId) {
		detachUnit(unitType, unitId, true);
	}

	/**
	 * Any slotType other than 0 is treated as side 3. Each change to a side drops its paired
	 * connector (side 0 pairs with right, side 3 with left) and removes that unit from
	 * board.connectors, so a link from setSlotLink has to be set again afterwards.
	 */
	public final void setSlotData(int slotType, int unitType, int unitId) {
		if (overlay != null) {
			overlay.clearCache();
		}
		if (unitType == -1) {
			if (slotType == 0) {
				firstSlotData = null;
				if (rightSlot != null) {
					game.board.connectors.removeElement(rightSlot.from);
				}
				rightSlot = null;
			} else {
				secondSlotData = null;
				if (leftSlot != null) {
					game.board.connectors.removeElement(leftSlot.from);
				}
				leftSlot = null;
			}
		} else {
			int[] data = null;
			if (slotType == 0) {
				firstSlotData = new int[5];
				data = firstSlotData;
				data[0] = 0;
				if (rightSlot != null) {
					game.board.connectors.removeElement(rightSlot.from);
				}
				rightSlot = null;
			} else {
				secondSlotData = new int[5];
				data = secondSlotData;
				data[0] = 3;
				if (leftSlot != null) {
					game.board.connectors.removeElement(leftSlot.from);
				}
				leftSlot = null;
			}
			// New data is {side, type, extra, -1, -1}: no link and no setSlotType value yet.
			data[1] = unitType;
			data[2] = unitId;
			data[3] = -1;
			data[4] = -1;
		}
		if (game.board.loading || !game.board.enabled) {
			return;
		}
		game.board.updateCounts();
		game.ui.refresh();
	}

	/**
	 * A call that matches the current item and count returns before any refresh. For example,
	 * setSlotStatus(5, 2) when type 5 with count 2 is already set changes nothing and redraws
	 * nothing.
	 */
	public final void setSlotStatus(int unitType, int count) {
		if (overlay != null) {
			overlay.clearCache();
		}
		app.model.Unit centerType = unitType == -1 ? null : game.unitTypes[unitType];
		if (centerSlot != null && centerType == centerSlot.item && centerSlot.count == count) {
			return;
		}
		// A -1 type clears nothing on its own; it drops a slot only when that slot holds no item,
		// anchor or unit.
		if (centerType == null) {
			if (centerSlot != null && centerSlot.item == null && centerSlot.index == -1 && centerSlot.from == null) {
				centerSlot = null;
			}
		} else {
			if (centerSlot == null) {
				centerSlot = new Slot();
			}
			centerSlot.item = centerType;
			centerSlot.count = count;
		}
		if (game.board.loading || !game.board.enabled) {
			return;
		}
		game.board.updateCounts();
		game.ui.refresh();
	}

	public final Unit getOverlayOrTop() {
		// The board's overlay marker for this cell takes priority over the top slot's unit.
		Unit l = getOverlayHere();
		if (l == null) {
			l = topSlot == null ? null : topSlot.from;
		}
		return l;
	}

	/**
	 * position indexes game.unitTypes: that type's linkId goes into [3], and a connector of the
	 * same type with count 4 goes on the paired side (side 0 to right, side 3 to left).
	 */
	public final void setSlotLink(int slot, int position) {
		if (slot == 0 && firstSlotData != null) {
			firstSlotData[3] = game.unitTypes[position].linkId;
			setRightSlot(position, 4);
		} else if (slot == 3 && secondSlotData != null) {
			secondSlotData[3] = game.unitTypes[position].linkId;
			setLeftSlot(position, 4);
		}
	}

	public final short[] getCommand(int index) {
		// Raw access without bounds checks; callers keep index below getCommandCount().
		return commands[index];
	}

	/**
	 * Same rules as setSlotStatus, applied to the bottom slot.
	 */
	public final void setBottomSlot(int unitType, int count) {
		if (overlay != null) {
			overlay.clearCache();
		}
		app.model.Unit bottomType = unitType == -1 ? null : game.unitTypes[unitType];
		if (bottomSlot != null && bottomType == bottomSlot.item && count == bottomSlot.count) {
			return;
		}
		if (bottomType == null) {
			if (bottomSlot != null && bottomSlot.item == null && bottomSlot.index == -1 && bottomSlot.from == null) {
				bottomSlot = null;
			}
		} else {
			if (bottomSlot == null) {
				bottomSlot = new Slot();
			}
			bottomSlot.item = bottomType;
			bottomSlot.count = count;
		}
		if (game.board.loading || !game.board.enabled) {
			return;
		}
		game.board.updateCounts();
		game.ui.refresh();
	}

	/**
	 * Replaces the structure under this tile. The newest structure command is removed unless the
	 * current structure has flag 1073741824. When spread is true, the same removal runs on the
	 * other footprint cells, then the new type is pushed here and on each footprint cell.
	 */
	private void detachUnit(int typeId, int count, boolean spread) {
		if (overlay != null) {
			overlay.clearCache();
		}
		app.model.Unit type;
		if (typeId == -1) {
			type = null;
		} else {
			type = game.unitTypes[typeId];
		}
		// Drop the newest structure command unless the current structure is fixed in place.
		for (int i = getCommandCount() - 1; i >= 0; i--) {
			short[] command = commands[i];
			short id = command[0];
			if (command[0] == -1) {
				id = command[2];
			}
			if (id != -1) {
				app.model.Unit structure = game.unitTypes[id];
				if (structure.hasFlag(2097152)) {
					// getTopmostType is non-null here, because a structure command was just found.
					if (!getTopmostType(true).hasFlag(1073741824)) {
						Vector vector = new Vector();
						if (commands != null) {
							for (int j = 0; j < commands.length; j++) {
								vector.addElement(commands[j]);
							}
						}
						vector.removeElementAt(i);
						commands = new short[vector.size()][];
						for (int j = 0; j < commands.length; j++) {
							commands[j] = (short[]) vector.elementAt(j);
						}
						if (spread) {
							// The footprint extends towards lower columns and rows, so this tile
							// is its bottom-right anchor. The recursive calls pass -1 and false,
							// so they only remove and do not spread further.
							for (int dy = 0; dy < game.unitTypes[structure.id].getHeight(); dy++) {
								for (int dx = 0; dx < game.unitTypes[structure.id].getWidth(); dx++) {
									int tx = col - dx;
									int ty = row - dy;
									if (tx != col || ty != row) {
										game.board.tiles[ty][tx].detachUnit(-1, 0, false);
									}
								}
							}
						}
					}
					// Only the newest structure command is considered; older ones stay on the
					// stack.
					break;
				}
			}
		}
		if (typeId != -1) {
			if (getCenterUnitType() == null || !type.hasFlag(1073741824)) {
				// The anchor gets {type, count, -1, -1, -1}, unless a structure already stands
				// here and the new type has flag 1073741824.
				addCommand(typeId, count, -1, -1, -1);
			}
			if (spread) {
				for (int dy = 0; dy < game.unitTypes[typeId].getHeight(); dy++) {
					for (int dx = 0; dx < game.unitTypes[typeId].getWidth(); dx++) {
						int tx = col - dx;
						int ty = row - dy;
						// For a 2x2 type placed at (5, 5), cells (4, 5), (5, 4) and (4, 4) each
						// get {-1, -1, type, tx, ty} with their own coordinates.
						if ((tx != col || ty != row) && (game.board.tiles[ty][tx].getCenterUnitType() == null || !type.hasFlag(1073741824))) {
							// Other tiles of the footprint point back to the anchor tile.
							game.board.tiles[ty][tx].addCommand(-1, -1, typeId, tx, ty);
						}
					}
				}
			}
		}
		if (!game.board.loading && game.board.enabled) {
			game.board.updateCounts();
			game.ui.refresh();
		}
	}

	/**
	 * Does nothing without a structure. Otherwise it re-picks this tile's variant, then any
	 * same-group neighbours one footprint size away, then redraws the wall sides around every
	 * footprint cell, and finally refreshes links, defense and district bonuses.
	 */
	public final void rebuildEdges() {
		app.model.Unit structure = getTopmostType(true);
		if (structure != null) {
			if (structure.hasFlag(128)) {
				// For a type with flag 128, the board's floor tile index is used as the count of a
				// tileGroup structure, placed again with spread.
				int tileIndex = game.board.getFloorTileIndex(col, row);
				if (tileIndex != -1) {
					detachUnit(structure.tileGroup, tileIndex, true);
				}
			}
			GameBoard board = game.board;
			app.model.Unit baseType = getTopmostType(false);
			if (baseType != null) {
				int[][] offsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
				for (int i = 0; i < offsets.length; i++) {
					// Neighbours are stepped by the footprint's width or height, so a 2x2
					// structure at (5, 5) checks (5, 3), (7, 5), (5, 7) and (3, 5).
					int nx = col + offsets[i][0] * baseType.getWidth();
					int ny = row + offsets[i][1] * baseType.getHeight();
					if (board.isValid(nx, ny)) {
						MapTile neighbor = board.tiles[ny][nx];
						app.model.Unit neighborType = neighbor.getTopmostType(true);
						if (neighborType != null && neighborType.tileGroup == baseType.tileGroup && neighborType.hasFlag(128)) {
							int tileIndex = board.getFloorTileIndex(nx, ny);
							if (tileIndex == -1) {
								if (neighborType.repairRate != -1) {
									neighbor.detachUnit(neighborType.repairRate, 0, true);
								}
							} else {
								neighbor.detachUnit(baseType.tileGroup, tileIndex, true);
							}
						}
					}
				}
			}
			// Neighbour lookups near the map edge may run out of range; such tiles are skipped.
			try {
				// The try spans the whole footprint loop, so the first exception stops the
				// remaining cells; updateConnections below still runs.
				GameBoard grid = game.board;
				int baseId;
				// Variants compare by base id: a type's repairRate when set, else its own id. The
				// neighbour ids below are mapped the same way.
				if (structure != null && structure.repairRate != -1) {
					baseId = structure.repairRate;
				} else {
					baseId = structure.id;
				}
				if (structure == null || !structure.hasFlag(2048)) {
					// Cells are visited from the far upper-left corner of the footprint down to
					// the anchor at dx = dy = 0.
					for (int dy = structure.getHeight() - 1; dy >= 0; dy--) {
						for (int dx = structure.getWidth() - 1; dx >= 0; dx--) {
							int x = col - dx;
							int y = row - dy;
							if (grid.isValid(x, y)) {
								int left = grid.tiles[y][x - 1].getCenterUnitTypeId();
								if (left != -1 && game.unitTypes[left].repairRate != -1) {
									left = game.unitTypes[left].repairRate;
								}
								int up = grid.tiles[y - 1][x].getCenterUnitTypeId();
								if (up != -1 && game.unitTypes[up].repairRate != -1) {
									up = game.unitTypes[up].repairRate;
								}
								int right = grid.tiles[y][x + 1].getCenterUnitTypeId();
								if (right != -1 && game.unitTypes[right].repairRate != -1) {
									right = game.unitTypes[right].repairRate;
								}
								int down = grid.tiles[y + 1][x].getCenterUnitTypeId();
								if (down != -1 && game.unitTypes[down].repairRate != -1) {
									down = game.unitTypes[down].repairRate;
								}
								int edgeId;
								if (structure != null) {
									edgeId = structure.elementA;
								} else {
									edgeId = -1;
								}
								// rightEdge is 0 in the column at dx = width-1, and leftEdge 0 in
								// the anchor column at dx = 0. downEdge and upEdge follow the same
								// rule by rows. A width-1 structure therefore starts with neither
								// side edge.
								int rightEdge;
								if (dx == structure.getWidth() - 1) {
									rightEdge = 0;
								} else {
									rightEdge = 1;
								}
								int leftEdge;
								if (dx == 0) {
									leftEdge = 0;
								} else {
									leftEdge = 1;
								}
								int downEdge = dy == structure.getHeight() - 1 ? 0 : 1;
								int upEdge;
								if (dy == 0) {
									upEdge = 0;
								} else {
									upEdge = 1;
								}
								MapTile[][] tiles = game.board.tiles;
								// No right neighbour type means no right edge.
								if (right == -1) {
									rightEdge = 0;
								}
								// Base 36 keeps only a left edge, and only at dx = width-1, dy =
								// 0. Base 35 keeps only a right edge at dx = dy = 0, and base 37
								// only a down edge there.
								if (baseId == 36) {
									leftEdge = dx == structure.getWidth() - 1 && dy == 0 ? 1 : 0;
									rightEdge = 0;
									downEdge = 0;
									upEdge = 0;
								} else if (baseId == 35) {
									downEdge = 0;
									leftEdge = 0;
									rightEdge = dx == 0 && dy == 0 ? 1 : 0;
									upEdge = 0;
								} else if (baseId == 37) {
									leftEdge = 0;
									rightEdge = 0;
									downEdge = dx == 0 && dy == 0 ? 1 : 0;
									upEdge = 0;
								}
								if (baseId != -1 && game.unitTypes[baseId].category == 8) {
									upEdge = 0;
								}
								if (right != -1 && game.unitTypes[right].category == 8) {
									rightEdge = 0;
								}
								// During loading, sides facing a category 6 neighbour are not
								// drawn.
								if (grid.loading) {
									if (left != -1 && game.unitTypes[left].category == 6) {
										leftEdge = 0;
									}
									if (right != -1 && game.unitTypes[right].category == 6) {
										rightEdge = 0;
									}
									if (up != -1 && game.unitTypes[up].category == 6) {
										upEdge = 0;
									}
									if (down != -1 && game.unitTypes[down].category == 6) {
										downEdge = 0;
									}
								}
								// Left side of (x, y): sideId is the wall type to draw. Several
								// base/neighbour pairs override it, and a district two cells to
								// the left that differs from this one forces the base's own wall
								// and marks the side foreign.
								if (leftEdge != 0) {
									int swapped = -1;
									int sideId;
									if (left == 36) {
										sideId = game.unitTypes[baseId].elementA;
										swapped = left;
										left = baseId;
									} else {
										sideId = edgeId;
									}
									if (left != -1 && game.unitTypes[left].category == 6) {
										app.model.Unit corner = grid.tiles[y - 2][x - 2].getTopmostType(true);
										if (baseId == (corner.repairRate != -1 ? corner.repairRate : corner.id)) {
											swapped = left;
											left = baseId;
										}
									}
									if (baseId == 12 && overlay != null && overlay.contains(x - 1, y)) {
										left = baseId;
									}
									if (baseId == 12) {
										if (left == 38) {
											sideId = game.unitTypes[left].elementA;
										}
										if (left == -1) {
											sideId = game.unitTypes[baseId].elementA;
										} else if (game.unitTypes[left].hasFlag(16384)) {
											sideId = 52;
										}
									}
									if (baseId == 38) {
										sideId = game.unitTypes[baseId].elementA;
										if (left != -1 && game.unitTypes[left].hasFlag(16384)) {
											sideId = 52;
										}
									}
									if (baseId == 16 && (left == 38 || left == 12)) {
										sideId = game.unitTypes[left].elementA;
									}
									if (left == 16 && (baseId == 38 || baseId == 12)) {
										sideId = game.unitTypes[baseId].elementA;
									}
									int foreign = 0;
									if (game.board.isValid(x - 2, y)) {
										if (grid.tiles[y][x - 2].overlay != null && grid.tiles[y][x - 2].overlay != overlay) {
											sideId = game.unitTypes[baseId].elementA;
											foreign = 1;
										}
										District current = overlay;
									}
									if (game.unitTypes[baseId].category == 9) {
										if (left == 12) {
											sideId = 233;
										}
										if (left == 38) {
											sideId = 232;
										}
									}
									// A wall is drawn where the neighbour differs from the base or
									// the side is foreign. Its flags are the side's existing extra
									// plus bit 2, stored through board.setLeftWall. When testBits
									// sees bits of 12, the side is also linked, with 314 used
									// where this district covers (x, y) but not the cell to the
									// left.
									if (sideId != -1 && (left != baseId || foreign != 0)) {
										int extra = grid.tiles[y][x].getSlotExtra(3);
										int flags;
										if (extra == -1) {
											flags = 2;
										} else {
											flags = extra | 2;
										}
										grid.setLeftWall(sideId, x, y, flags);
										if (BitUtils.testBits(flags, 12)) {
											int link = game.unitTypes[sideId].elementB;
											if (overlay != null && overlay == grid.tiles[y][x - 1].overlay && overlay.contains(x, y)
													&& !overlay.contains(x - 1, y)) {
												link = 314;
											}
											grid.tiles[y][x].setSlotLink(3, link);
										}
									} else {
										grid.clearLeftWall(x, y);
										// On clearing a side where a corner swap happened,
										// even-even cells are passed to game.markTile.
										if (swapped != -1 && x % 2 == 0 && y % 2 == 0) {
											game.markTile(x, y);
										}
									}
								}
								// Upper side of (x, y) is stored as its top wall (slot 0, flag bit
								// 1); the choice of sideId mirrors the left-side rules.
								if (upEdge != 0 && baseId != -1) {
									if (structure.hasFlag(1073741824) && up != -1 && game.unitTypes[up].category == 6) {
										up = baseId;
									}
									if (baseId == 12 && overlay != null && overlay.contains(x, y - 1)) {
										up = baseId;
									}
									int swapped;
									if (up != -1 && game.unitTypes[up].category == 6) {
										app.model.Unit corner = grid.tiles[y - 2][x - 2].getTopmostType(true);
										if (baseId == (corner.repairRate != -1 ? corner.repairRate : corner.id)) {
											swapped = up;
											up = baseId;
										} else {
											swapped = -1;
										}
									} else {
										swapped = -1;
									}
									int sideId;
									if (baseId == 12) {
										if (up == -1) {
											sideId = game.unitTypes[baseId].elementA;
										} else if (game.unitTypes[up].hasFlag(16384) && game.unitTypes[up].category != 9) {
											sideId = 52;
										} else {
											sideId = edgeId;
										}
									} else {
										sideId = edgeId;
									}
									if (baseId == 38) {
										if (up == -1) {
											sideId = game.unitTypes[baseId].elementA;
										} else if (game.unitTypes[up].hasFlag(16384) && game.unitTypes[up].category != 9) {
											sideId = 52;
										}
									}
									if (game.unitTypes[baseId].category == 9) {
										if (up == 12) {
											sideId = 233;
										}
										if (up == 38) {
											sideId = 232;
										}
									}
									int foreign;
									if (game.board.isValid(x, y - 2) && grid.tiles[y - 2][x].overlay != null
											&& grid.tiles[y - 2][x].overlay != overlay) {
										sideId = game.unitTypes[baseId].elementA;
										foreign = 1;
									} else {
										foreign = 0;
									}
									if (game.unitTypes[baseId].category == 9) {
										if (up == 12) {
											sideId = 233;
										}
										if (up == 38) {
											sideId = 232;
										}
									}
									if (sideId != -1 && (up != baseId || foreign != 0)) {
										int extra = grid.tiles[y][x].getSlotExtra(0);
										int flags;
										if (extra == -1) {
											flags = 1;
										} else {
											flags = extra | 1;
										}
										grid.setTopWall(sideId, x, y, flags);
										if (BitUtils.testBits(flags, 12)) {
											grid.tiles[y][x].setSlotLink(0, game.unitTypes[sideId].elementB);
										}
									} else {
										grid.clearTopWall(x, y);
										if (swapped != -1 && x % 2 == 0 && y % 2 == 0) {
											game.markTile(x + 1, y);
										}
									}
								}
								// The right side of (x, y) is stored as the left wall of (x+1, y),
								// so its extra, flags and link come from that tile.
								if (rightEdge != 0) {
									int sideId;
									if (right != -1 && game.unitTypes[right].elementA != -1) {
										sideId = game.unitTypes[right].elementA;
									} else {
										sideId = edgeId;
									}
									int swapped;
									if (right == 35) {
										sideId = game.unitTypes[baseId].elementA;
										swapped = right;
										right = baseId;
									} else if (right == 37) {
										app.model.Unit corner = grid.tiles[y - 2][x + 2].getTopmostType(true);
										sideId = corner.elementA;
										if (baseId == (corner.repairRate != -1 ? corner.repairRate : corner.id)) {
											swapped = right;
											right = baseId;
										} else {
											swapped = -1;
										}
									} else {
										swapped = -1;
									}
									if (baseId == 38) {
										sideId = game.unitTypes[baseId].elementA;
										if (overlay != null && overlay.contains(x + 1, y)) {
											sideId = game.unitTypes[right].elementA;
										}
										if (grid.tiles[y][x + 1].overlay == null) {
											sideId = 232;
										}
									}
									if (baseId == 12) {
										sideId = game.unitTypes[baseId].elementA;
										if (overlay != null && overlay.contains(x + 1, y)) {
											sideId = game.unitTypes[right].elementA;
										}
										if (grid.tiles[y][x + 1].overlay == null) {
											sideId = 233;
										}
									}
									if (right == 38 || right == 12) {
										sideId = game.unitTypes[baseId].elementA;
										if (game.unitTypes[right].category == 9) {
											if (baseId == 12) {
												sideId = 233;
											}
											if (baseId == 38) {
												sideId = 232;
											}
										}
									}
									if (grid.loading) {
										grid.tiles[y][x + 1].getTopmostType(true);
										if (structure != null && structure.category == 8) {
											sideId = 5;
										}
									}
									if (structure.hasFlag(1073741824) && right != -1 && game.unitTypes[right].category == 6) {
										right = baseId;
									}
									int foreign = 0;
									if (game.board.isValid(x + 2, y) && grid.tiles[y][x + 2].overlay != null
											&& grid.tiles[y][x + 2].overlay != overlay) {
										sideId = right != -1 ? game.unitTypes[right].elementA : sideId;
										foreign = 1;
									}
									if (sideId != -1 && (right != baseId || foreign != 0)) {
										int extra = grid.tiles[y][x + 1].getSlotExtra(3);
										int flags;
										if (extra == -1) {
											flags = 2;
										} else {
											flags = extra | 2;
										}
										grid.setLeftWall(sideId, x + 1, y, flags);
										if (BitUtils.testBits(flags, 12)) {
											int link = game.unitTypes[sideId].elementB;
											if (overlay != null && overlay == grid.tiles[y][x + 1].overlay && !overlay.contains(x, y)
													&& overlay.contains(x + 1, y)) {
												link = 314;
											}
											grid.tiles[y][x + 1].setSlotLink(3, link);
										}
									} else {
										grid.clearLeftWall(x + 1, y);
										if (swapped != -1 && x % 2 == 1 && y % 2 == 1) {
											game.markTile(x + 1, y - 1);
										}
									}
								}
								// The lower side of (x, y) is stored as the top wall of (x, y+1);
								// base 15 also adds bit 4 to its flags.
								if (downEdge != 0) {
									int swapped = -1;
									if (down != -1 && game.unitTypes[down].elementA != -1) {
										edgeId = game.unitTypes[down].elementA;
									}
									if (down == 37) {
										edgeId = game.unitTypes[baseId].elementA;
										swapped = down;
										down = baseId;
									} else if (down == 36) {
										app.model.Unit corner = grid.tiles[y + 2][x + 2].getTopmostType(true);
										edgeId = corner.elementA;
										if (baseId == (corner.repairRate != -1 ? corner.repairRate : corner.id)) {
											swapped = down;
											down = baseId;
										}
									} else if (down == 35) {
										app.model.Unit corner = grid.tiles[y + 2][x - 2].getTopmostType(true);
										edgeId = corner.elementA;
										if (baseId == (corner.repairRate != -1 ? corner.repairRate : corner.id)) {
											swapped = down;
											down = baseId;
										} else {
											swapped = -1;
										}
									} else {
										swapped = -1;
									}
									if (baseId == 38) {
										if (overlay != null && !overlay.contains(x, y + 1)) {
											edgeId = game.unitTypes[baseId].elementA;
										} else if (overlay == null) {
											edgeId = game.unitTypes[baseId].elementA;
										}
										if (grid.tiles[y + 1][x].overlay == null) {
											edgeId = 232;
										}
									} else if (baseId == 12 && down != 38) {
										if (overlay != null && !overlay.contains(x, y + 1)) {
											edgeId = game.unitTypes[baseId].elementA;
										} else if (overlay == null) {
											edgeId = game.unitTypes[baseId].elementA;
										}
										if (grid.tiles[y + 1][x].overlay == null) {
											edgeId = 233;
										}
									}
									if (grid.loading) {
										grid.tiles[y + 1][x].getTopmostType(true);
									}
									int foreign;
									if (game.board.isValid(x, y + 2) && grid.tiles[y + 2][x].overlay != null
											&& grid.tiles[y + 2][x].overlay != overlay) {
										edgeId = down != -1 ? game.unitTypes[down].elementA : edgeId;
										foreign = 1;
									} else {
										foreign = 0;
									}
									if ((down == 38 || down == 12) && baseId != 38 && baseId != 12) {
										edgeId = 52;
									}
									if (edgeId != -1 && (down != baseId || foreign != 0)) {
										int extra = grid.tiles[y + 1][x].getSlotExtra(0);
										int flags;
										if (extra == -1) {
											flags = 1;
										} else {
											flags = extra | 1;
										}
										if (baseId == 15) {
											flags |= 4;
										}
										grid.setTopWall(edgeId, x, y + 1, flags);
										if (BitUtils.testBits(flags, 12)) {
											grid.tiles[y + 1][x].setSlotLink(0, game.unitTypes[edgeId].elementB);
										}
									} else {
										grid.clearTopWall(x, y + 1);
										if (swapped != -1 && x % 2 == 1 && y % 2 == 1) {
											game.markTile(x, y);
										}
									}
								}
								// Fixed corner walls: base 35 at its lower-left cell and base 36
								// at its lower-right one set left walls with flags 10 and 2. Base
								// 37 at its top-right cell sets a top wall with flags 5, linked to
								// the corner type's elementB.
								if (baseId == 35 && dx == 0 && dy == structure.getHeight() - 1) {
									app.model.Unit corner = grid.tiles[y][x + 2].getTopmostType(true);
									if (corner != null && corner.elementA != -1) {
										grid.setLeftWall(corner.elementA, x + 1, y, 10);
										grid.tiles[y][x + 1].setSlotLink(3, game.unitTypes[corner.elementA].elementB);
									}
								}
								if (baseId == 36 && dx == structure.getWidth() - 1 && dy == structure.getHeight() - 1) {
									app.model.Unit corner = grid.tiles[y][x + 2].getTopmostType(true);
									if (corner != null && corner.elementA != -1) {
										grid.setLeftWall(corner.elementA, x, y, 10);
										grid.tiles[y][x].setSlotLink(3, game.unitTypes[corner.elementA].elementB);
										grid.setLeftWall(corner.elementA, x, y + 1, 2);
									}
								}
								if (baseId == 37 && dx == structure.getWidth() - 1 && dy == 0) {
									app.model.Unit corner = grid.tiles[y + 2][x].getTopmostType(true);
									if (corner != null && corner.elementA != -1) {
										grid.setTopWall(corner.elementA, x, y + 1, 5);
										grid.tiles[y + 1][x].setSlotLink(0, game.unitTypes[corner.elementA].elementB);
									}
								}
								// In the bottom footprint row, ids two columns away are read again
								// and mapped through repairRate, to patch walls of neighbouring 36
								// and 35 types.
								if (dy == structure.getHeight() - 1) {
									left = grid.tiles[y][x - 2].getCenterUnitTypeId();
									if (left != -1 && game.unitTypes[left].repairRate != -1) {
										left = game.unitTypes[left].repairRate;
									}
									if (left == 36) {
										app.model.Unit corner = grid.tiles[y + 2][x - 2].getTopmostType(true);
										if (corner != null) {
											if ((corner.repairRate != -1 ? corner.repairRate : corner.id) != baseId) {
												int extra = grid.tiles[y + 2][x - 2].getSlotExtra(0);
												int flags;
												if (extra == -1) {
													flags = 1;
												} else {
													flags = extra | 1;
												}
												grid.setTopWall(corner.elementA, x - 2, y + 2, flags);
												if (BitUtils.testBits(flags, 12)) {
													grid.tiles[y + 2][x - 2].setSlotLink(0, game.unitTypes[corner.elementA].elementB);
												}
											} else {
												grid.clearTopWall(x - 2, y + 2);
											}
										}
										app.model.Unit other = grid.tiles[y - 2][x - 2].getTopmostType(true);
										if (other != null) {
											int otherId = other.repairRate != -1 ? other.repairRate : other.id;
											int sideId = structure.elementA;
											if (otherId != baseId) {
												int extra = grid.tiles[y][x - 2].getSlotExtra(0);
												int flags;
												if (extra == -1) {
													flags = 1;
												} else {
													flags = extra | 1;
												}
												grid.setTopWall(sideId, x - 2, y, flags);
												if (BitUtils.testBits(flags, 12)) {
													grid.tiles[y][x - 2].setSlotLink(0, game.unitTypes[sideId].elementB);
												}
											} else {
												grid.clearTopWall(x - 2, y);
											}
										}
									}
									right = grid.tiles[y][x + 2].getCenterUnitTypeId();
									if (right != -1 && game.unitTypes[right].repairRate != -1) {
										right = game.unitTypes[right].repairRate;
									}
									if (right == 35) {
										app.model.Unit corner = grid.tiles[y + 2][x + 2].getTopmostType(true);
										if (corner != null) {
											if ((corner.repairRate != -1 ? corner.repairRate : corner.id) != baseId) {
												int extra = grid.tiles[y + 2][x + 2].getSlotExtra(0);
												int flags;
												if (extra == -1) {
													flags = 1;
												} else {
													flags = extra | 1;
												}
												grid.setTopWall(corner.elementA, x + 2, y + 2, flags);
												if (BitUtils.testBits(flags, 12)) {
													grid.tiles[y + 2][x + 2].setSlotLink(0, game.unitTypes[corner.elementA].elementB);
												}
											} else {
												grid.clearTopWall(x + 2, y + 2);
											}
										}
										app.model.Unit other = grid.tiles[y - 2][x + 2].getTopmostType(true);
										if (other != null) {
											int otherId = other.repairRate != -1 ? other.repairRate : other.id;
											int sideId = structure.elementA;
											if (otherId != baseId) {
												int extra = grid.tiles[y][x + 2].getSlotExtra(0);
												int flags;
												if (extra == -1) {
													flags = 1;
												} else {
													flags = extra | 1;
												}
												grid.setTopWall(sideId, x + 2, y, flags);
												if (BitUtils.testBits(flags, 12)) {
													grid.tiles[y][x + 2].setSlotLink(0, game.unitTypes[sideId].elementB);
												}
											} else {
												grid.clearTopWall(x + 2, y);
											}
										}
									}
								}
								// In the dx = width-1 column, a type 36 two columns left gets its
								// left and top walls rewritten or cleared to match the wall data
								// it already holds.
								if (dx == structure.getWidth() - 1) {
									left = grid.tiles[y][x - 2].getCenterUnitTypeId();
									if (left != -1 && game.unitTypes[left].repairRate != -1) {
										left = game.unitTypes[left].repairRate;
									}
									if (left == 36 && grid.tiles[y - 2][x - 2].getTopmostType(true) != null) {
										int sideId = structure.elementA;
										if (grid.tiles[y][x - 2].getSlotId(3) == -1) {
											grid.clearLeftWall(x - 2, y);
										} else {
											int extra = grid.tiles[y][x - 2].getSlotExtra(3);
											int flags;
											if (extra == -1) {
												flags = 2;
											} else {
												flags = extra | 2;
											}
											grid.setLeftWall(sideId, x - 2, y, flags);
											if (BitUtils.testBits(flags, 12)) {
												grid.tiles[y][x - 2].setSlotLink(3, 312);
											}
										}
										if (grid.tiles[y][x - 2].getSlotId(0) == -1) {
											grid.clearTopWall(x - 2, y);
										} else {
											int extra = grid.tiles[y][x - 2].getSlotExtra(0);
											int flags;
											if (extra == -1) {
												flags = 1;
											} else {
												flags = extra | 1;
											}
											grid.setTopWall(sideId, x - 2, y, flags);
											if (BitUtils.testBits(flags, 12)) {
												grid.tiles[y][x - 2].setSlotLink(0, game.unitTypes[sideId].elementB);
											}
										}
									}
								}
								// In the same column, a type 37 two rows below gets the left walls
								// at (x, y+2) and (x+2, y+2) set or cleared against the corner
								// types' base ids.
								if (dx == structure.getWidth() - 1) {
									down = grid.tiles[y + 2][x].getCenterUnitTypeId();
									if (down != -1 && game.unitTypes[down].repairRate != -1) {
										down = game.unitTypes[down].repairRate;
									}
									if (down == 37) {
										app.model.Unit corner = grid.tiles[y + 2][x - 2].getTopmostType(true);
										if (corner != null) {
											int cornerId = corner.repairRate != -1 ? corner.repairRate : corner.id;
											int sideId = structure.elementA;
											if (cornerId != baseId) {
												int extra = grid.tiles[y + 2][x].getSlotExtra(3);
												int flags;
												if (extra == -1) {
													flags = 2;
												} else {
													flags = extra | 2;
												}
												grid.setLeftWall(sideId, x, y + 2, flags);
												if (BitUtils.testBits(flags, 12)) {
													grid.tiles[y + 2][x].setSlotLink(3, game.unitTypes[sideId].elementB);
												}
											} else {
												grid.clearLeftWall(x, y + 2);
											}
										}
										app.model.Unit other = grid.tiles[y + 2][x + 2].getTopmostType(true);
										if (other != null) {
											if ((other.repairRate != -1 ? other.repairRate : other.id) != baseId) {
												int extra = grid.tiles[y + 2][x].getSlotExtra(3);
												int flags = extra == -1 ? 2 : extra | 2;
												grid.setLeftWall(other.elementA, x + 2, y + 2, flags);
												if (BitUtils.testBits(flags, 12)) {
													grid.tiles[y + 2][x + 2].setSlotLink(3, game.unitTypes[other.elementA].elementB);
												}
											} else {
												grid.clearLeftWall(x + 2, y + 2);
											}
										}
									}
								}
								// Between two structures of category 8 or 9, the shared side is
								// cleared whatever was drawn above.
								if (structure.category == 8 || structure.category == 9) {
									if (left != -1) {
										int kind = game.unitTypes[left].category;
										if (kind == 8 || kind == 9) {
											grid.clearLeftWall(x, y);
										}
									}
									if (right != -1) {
										int kind = game.unitTypes[right].category;
										if (kind == 8 || kind == 9) {
											grid.clearLeftWall(x + 1, y);
										}
									}
									if (up != -1) {
										int kind = game.unitTypes[up].category;
										if (kind == 8 || kind == 9) {
											grid.clearTopWall(x, y);
										}
									}
									if (down != -1) {
										int kind = game.unitTypes[down].category;
										if (kind == 8 || kind == 9) {
											grid.clearTopWall(x, y + 1);
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception ignored) {
			}
			updateConnections();
			updateDefense();
			if (!game.board.loading && game.board.enabled) {
				// District bonuses and the UI refresh are skipped while the board is loading or
				// disabled.
				game.board.updateDistrictBonuses(overlay);
				game.ui.refresh();
			}
		}
	}

	// ---- members used by MapScreen (C2)

	/** Facing of the object placed on this tile (0 up .. 3 left, its frame); a bare tile faces up. */
	public final int getDirection() {
		Unit u = getCenterOverlay();
		return u == null ? 0 : u.getStatus();
	}

	/** Type id of a wall side's door data (slot 0 top, 3 left), -1 when that side has none. */
	public final int getDoorId(int slot) {
		return slot == 0 && firstSlotData != null ? firstSlotData[1] : slot == 3 && secondSlotData != null ? secondSlotData[1] : -1;
	}

	/**
	 * Type id of a wall side (0 top, 3 left), -1 for none. A cell parseMap laid holds its plan's
	 * wall (a type with flag 0x1000000) in its commands, from the floor layers.
	 */
	public final int getWallType(int side) {
		// Explicit wall-side data wins; otherwise the newest anchor command whose type has flag
		// 0x1000000 supplies the wall.
		if (getSlotId(side) != -1) {
			return getSlotId(side);
		}
		for (int i = getCommandCount() - 1; i >= 0; i--) {
			if (commands[i][0] != -1 && game.unitTypes[commands[i][0]].hasFlag(0x1000000)) {
				return commands[i][0];
			}
		}
		return -1;
	}

	public final void setWallExtra(int side, int x) {
		// Stores x in [4]; a value other than -1 also links the side to type x, which replaces
		// that side's connector.
		setSlotType(side, x);
		if (x != -1) {
			setSlotLink(side, x);
		}
	}

	/** The type of the wall side a door goes in (top, else left; autoConnect's order), null with none. */
	public final app.model.Unit getDoorDef() {
		int id = getDoorId(0) != -1 ? getDoorId(0) : getDoorId(3);
		return id == -1 ? null : game.unitTypes[id];
	}

	public final void setDoorLink(int slot, int type) {
		setSlotLink(slot, type);
	}

	/** The tile has wall-side data (firstSlotData/secondSlotData) to draw. */
	public final boolean hasUnits() {
		return hasSlots();
	}

	public final boolean isWall() {
		return hasWallFlag(1024);
	}

	public final boolean hasAttribute(int mask) {
		return hasWallFlag(mask);
	}

	/** The placed object covering this tile (a multi-tile one is anchored elsewhere). */
	public final Unit getPlacement() {
		return getOverlayHere();
	}

	/** The structure on the tile (the type Squad.computeOpenings reads). */
	public final app.model.Unit getTileUnit() {
		return getTopmostType(false);
	}

	/** The structure's type, as sumValue counts tenants (flag 2097152 types). */
	public final app.model.Unit getUnit() {
		return getTopmostType(false);
	}

	public final int getValue() {
		// Same value as getPrice.
		return getPrice();
	}

	public final int getTeam() {
		// Returns the resolved centre type's id, -1 with none.
		return getTypeId();
	}

	/**
	 * What removing costs, as the remove bar shows it: the removeCost of the top object's type,
	 * else of the tile's type, else of its base type, else of the floor item (撤除 takes it last);
	 * 0 with none.
	 */
	public final int removalCost() {
		app.model.Unit t = getTopOverlay() != null ? getTopOverlay().getType() : getType();
		if (t == null && getType() != null) {
			// When neither the top object's type nor the tile's type gives one, the base type of
			// the tile's type is tried before the bottom slot.
			t = getType().getBaseType();
		}
		if (t == null) {
			t = getBottomType();
		}
		return t == null ? 0 : t.removeCost;
	}

	public final app.model.Unit getChip() {
		return getType();
	}

	// The decor is the top slot and the floor item the bottom slot; the upper layer is read before
	// the ground layer.
	public final app.model.Unit getPrimaryUnit() {
		return getTopType();
	}

	public final app.model.Unit getSecondaryUnit() {
		return getBottomType();
	}

	public final app.model.Unit getBaseUnit() {
		return getType();
	}

	public final app.model.Unit getUpper() {
		return getTopType();
	}

	public final Unit getUpperObject() {
		return getTopOverlay();
	}

	public final Unit getTopObject() {
		return getTopOverlay();
	}

	public final app.model.Unit getGround() {
		return getBottomType();
	}

	public final Unit getGroundObject() {
		return getBottomOverlay();
	}

	// ---- members used by MapScreen (C5)

	/** The tile holds a gate half: a category 12 or 13 type, the ones refreshGates walls. */
	public final boolean isGate() {
		app.model.Unit t = getType();
		return t != null && (t.category == 12 || t.category == 13);
	}

	/** The tile's height, which the map raises sprites and cursors by (its defense). */
	public final int getHeight() {
		return getDefense();
	}

	public final int getElevation() {
		return getDefense();
	}

	// The icon the object pass draws is the top slot's type; like the bottom and centre types of
	// the terrain pass, its frame is the slot's value.
	public final app.model.Unit getIcon() {
		return getTopType();
	}

	public final int getIconSide() {
		return getTopValue();
	}

	/** The object on the tile is still being built (its build countdown runs). */
	public final boolean isConstructing() {
		Unit u = getCenterOverlay();
		return u != null && u.isMoving();
	}

	/** Build turns done so far on the tile's object (cycle minus the countdown left). */
	public final int getTurnCount() {
		Unit u = getCenterOverlay();
		return u == null ? 0 : u.cycle - u.countdown;
	}

	/** What the remove mode targets: the top object's type, else the tile's type (as removalCost). */
	public final app.model.Unit getFixture() {
		return getTopOverlay() != null ? getTopOverlay().getType() : getType();
	}

	// ---- members used by Unit2 (WORLD)

	/** Units passing through each side of the tile now (directionNames order); steps 26 and 27. */
	private final int[] occupancy = new int[5];

	/**
	 * No range check: side must be 0..4, and delta may drive a count below zero.
	 */
	public final void addOccupancy(int side, int delta) {
		occupancy[side] += delta;
	}

	/**
	 * A unit starts using the facility here (the centre object, else the top one): the object
	 * animates as busy until its last user leaves (Unit.tick). Returns the type used.
	 */
	public final app.model.Unit occupy() {
		Unit f = facility() != null ? facility() : sideFacility();
		if (f != null) {
			f.animating = true;
		}
		return f != null ? f.getType() : getType();
	}

	/** The centre facility's use ends: its object stops animating, as a unit leaving it does. */
	public final void releaseFacility() {
		release(facility());
	}

	public final void releaseSideFacility() {
		release(sideFacility());
	}

	/**
	 * Clears the busy flag and sets frameCounter back to 0 on the unit; a null unit is ignored.
	 */
	private static void release(Unit f) {
		if (f != null) {
			f.animating = false;
			f.frameCounter = 0;
		}
	}

	/** The facing a unit takes at this tile's facility: the object's (getDirection). */
	public final int orientation() {
		return getDirection();
	}
}
