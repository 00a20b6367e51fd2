/*
 * Turns one tab-separated row into an action whose effect grid drives everything else. The first
 * row of the grid decides the kind (getKind), the target id and the label (getText). apply hands
 * the whole grid to the shared Game table and counts each use. The static table is created by the
 * first record parsed from a line, and apply and getText need it to be set.
 */
package app.model;

import app.core.Game;
import app.screen.GameScreen;
import ralrarex.android.util.StringUtil;

public final class ActionRecord extends BaseRecord {
    public int index;
    public int group;
    public int[][] effects;
    public int enabled;

    /**
     * Shared by every ActionRecord and filled lazily by the line constructor when still null, so
     * records built with the empty constructor rely on some other record having been parsed first.
     */
    public static Game table;

    public int useCount = 0;

    public ActionRecord() {
    }

    /**
     * Columns in order are id, index, group, effect grid (Region.parseGrid), flags; enabled is 1
     * only when flag bit 1 is set, so flags 3 gives 1 and flags 2 gives 0.
     */
    public ActionRecord(String line) {
        if (table == null) {
            table = Game.create();
        }
        this.useCount = 0;
        String[] parts = StringUtil.split(line, "\t", true);
        this.recordId = Integer.parseInt(parts[0]);
        this.index = Integer.parseInt(parts[1]);
        this.group = Integer.parseInt(parts[2]);
        this.effects = Region.parseGrid(parts[3]);
        this.flags = Integer.parseInt(parts[4]);
        this.enabled = 0;
        if (hasFlag(1)) {
            this.enabled = 1;
        }
    }

    /**
     * Only effects[0][0] is read, and several codes share a kind: 21 or 9 give 1, 22 or 32 give 3.
     * A missing grid or an unlisted code gives -1.
     */
    public final int getKind() {
        if (effects == null) {
            return -1;
        }
        if (effects[0][0] == 21 || effects[0][0] == 9) {
            return 1;
        }
        if (effects[0][0] == 20) {
            return 2;
        }
        if (effects[0][0] == 22 || effects[0][0] == 32) {
            return 3;
        }
        if (effects[0][0] == 23) {
            return 4;
        }
        if (effects[0][0] == 0) {
            return 5;
        }
        if (effects[0][0] == 7) {
            return 6;
        }
        if (effects[0][0] == 8) {
            return 7;
        }
        if (effects[0][0] == 31) {
            return 8;
        }
        return -1;
    }

    /**
     * Also increments useCount, which only the line constructor resets to 0.
     */
    public final void apply(int[] ctx) {
        table.applyEffects(effects, false, null, ctx, 0);
        this.useCount++;
    }

    public final int getTargetId() {
        if (effects != null) {
            return effects[0][1];
        }
        return -1;
    }

    /**
     * Kinds 1, 2, 4 and 8 look up a table array by effects[0][1], while kind 3 uses the caller's
     * index into tags instead of the grid. For example effects[0] = {7, 50} is kind 6, so "50" is
     * formatted into its template. With no grid or kind -1 the literal text "null" comes back.
     */
    public final String getText(int index) {
        int kind = getKind();
        String title = "null";
        if (effects == null) {
            return title;
        }
        if (kind == 1) {
            title = table.buildings2[effects[0][1]].description;
        } else if (kind == 2) {
            title = table.unitTypes[effects[0][1]].description;
        } else if (kind == 3) {
            title = table.tags[index].label;
        } else if (kind == 4) {
            title = table.goods[effects[0][1]].name;
        } else if (kind == 5) {
            title = GameScreen.formatPrefixed("万", effects[0][1]);
        } else if (kind == 6) {
            title = StringUtil.format("研究点<0>", String.valueOf(effects[0][1]));
        } else if (kind == 7) {
            title = StringUtil.format("<0>枚刮刮卡", String.valueOf(effects[0][1]));
        } else if (kind == 8) {
            title = table.skills[effects[0][1]].name;
        }
        return title;
    }

    /**
     * The three side tests only hold for code 32 (kind 3), split by the second value 0, 1 or 2.
     */
    public final boolean isNeutral() {
        return effects[0][0] == 32 && effects[0][1] == 0;
    }

    public final boolean isAlly() {
        return effects[0][0] == 32 && effects[0][1] == 1;
    }

    public final boolean isEnemy() {
        return effects[0][0] == 32 && effects[0][1] == 2;
    }
}
