/*
 * Holds a map action record: kind, position, stage, value, label and int values, plus the fields
 * for scheduled runs. load and save use one field order, so changing either means changing the
 * other to keep saved data readable.
 */
package app.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.DataIo;

public final class SaveRecord {

    public int kind;
    public int stage;
    public int value;
    public int x, y;

    public int[] values;
    public String label;

    /** As the map runs it from game.scheduled: the hour it waits for (-1 none), the ticks left, the tag, the unit (uid) and spawn's x, y and param. */
    public int hour = -1;
    public int delay;
    public int tag;
    public int targetId;
    public int argX, argY;
    public int param;

    /**
     * kind, stage and value use -1 as unset, and values stays null until set.
     */
    public SaveRecord() {
        kind = -1;
        x = 0;
        y = 0;
        stage = -1;
        value = -1;
        label = "";
    }

    /**
     * values is copied into a new array, so later changes to the caller's array do not reach this
     * record; null stays null and stage starts at -1.
     */
    public SaveRecord(int kind, int x, int y, int value, String label, int[] values) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.stage = -1;
        this.value = value;
        this.label = label;
        this.values = null;
        if (values != null) {
            this.values = new int[values.length];
            System.arraycopy(values, 0, this.values, 0, this.values.length);
        }
    }

    public final void load(InputStream gis) {
        kind = DataIo.readInt(gis);
        x = DataIo.readInt(gis);
        y = DataIo.readInt(gis);
        stage = DataIo.readInt(gis);
        value = DataIo.readInt(gis);
        label = DataIo.readString(gis);
        // save writes a null values array as length 0, so it loads back as an empty array rather
        // than null.
        values = new int[DataIo.readInt(gis)];
        for (int i = 0; i < values.length; i++) {
            values[i] = DataIo.readInt(gis);
        }
        hour = DataIo.readInt(gis);
        delay = DataIo.readInt(gis);
        tag = DataIo.readInt(gis);
        targetId = DataIo.readInt(gis);
        argX = DataIo.readInt(gis);
        argY = DataIo.readInt(gis);
        param = DataIo.readInt(gis);
    }

    public final void save(OutputStream gos) throws IOException {
        DataIo.writeInt(gos, kind);
        DataIo.writeInt(gos, x);
        DataIo.writeInt(gos, y);
        DataIo.writeInt(gos, stage);
        DataIo.writeInt(gos, value);
        // A null label is saved as an empty string and loads back empty.
        DataIo.writeString(gos, label == null ? "" : label);
        if (values == null) {
            DataIo.writeInt(gos, 0);
        } else {
            DataIo.writeInt(gos, values.length);
            for (int i = 0; i < values.length; i++) {
                DataIo.writeInt(gos, values[i]);
            }
        }
        DataIo.writeInt(gos, hour);
        DataIo.writeInt(gos, delay);
        DataIo.writeInt(gos, tag);
        DataIo.writeInt(gos, targetId);
        DataIo.writeInt(gos, argX);
        DataIo.writeInt(gos, argY);
        DataIo.writeInt(gos, param);
    }

}
