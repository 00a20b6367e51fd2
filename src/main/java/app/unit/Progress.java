/*
 * Tracks one timed job on a furniture route. The elapsed field counts calls to advance.
 * getProgress turns elapsed into a percentage of depth*24 + price. advance marks the job and the
 * route finished with status 2. One Game is shared by every Progress and is created by whichever
 * constructor runs first. load and save store the route as its index into state.furnitures, with
 * -1 meaning no route.
 */
package app.unit;

import app.core.Game;
import app.model.Furniture;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.DataIo;

public final class Progress {
    private static Game state;
    public Furniture route;
    public int elapsed;
    public int stageIndex;
    public int status;

    public Progress() {
        if (state == null)
            state = Game.create();
    }

    public Progress(Furniture route, int stageIndex) {
        if (state == null)
            state = Game.create();

        this.route = route;
        this.elapsed = 0;
        this.stageIndex = stageIndex;
    }

    public final int getProgress() {
        // The job spans depth*24 + price ticks: depth 2 and price 10 give 58, so elapsed 29
        // reports 50.
        int total = this.route.depth * 24 + this.route.price;
        int percent = this.elapsed * 100 / total;
        // not finished yet: never report full progress
        if (this.status != 2 && percent >= 100) {
            percent = 90;
        }

        return percent;
    }

    public final void load(InputStream in) {
        short routeIndex;
        // A stored -1 leaves route as it was instead of looking up an index.
        if ((routeIndex = DataIo.readShort(in)) != -1) {
            this.route = state.furnitures[routeIndex];
        }

        this.elapsed = DataIo.readShort(in);
        this.stageIndex = DataIo.readShort(in);
        this.status = DataIo.readByte(in);
    }

    /** Writes what load reads. */
    public final void save(OutputStream out) throws IOException {
        DataIo.writeShort(out, (short) (this.route != null ? this.route.index : -1));
        DataIo.writeShort(out, (short) this.elapsed);
        DataIo.writeShort(out, (short) this.stageIndex);
        DataIo.writeByte(out, (byte) this.status);
    }

    public final boolean advance(int tick) {
        // elapsed is incremented on every call, since it is evaluated first. The job ends when
        // elapsed has reached depth*24 and tick equals price, or on any call while unlock 23 is
        // nonzero.
        if (++this.elapsed >= this.route.depth * 24 && tick == this.route.price || state.unlocks.values[23] != 0) {
            this.status = 2;
            this.route.setState(2);
            // Only routes with purpose 1 announce completion, through event 169 with the label of
            // the district at stageIndex.
            if (this.route.purpose == 1) {
                District district;
                state.fireEvent(169, (district = (District) state.districts.elementAt(this.stageIndex)).getLabel(), null);
            }

            return true;
        } else {
            return false;
        }
    }
}
