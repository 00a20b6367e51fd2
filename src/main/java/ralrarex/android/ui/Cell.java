package ralrarex.android.ui;

/** One map cell as the layer array holds it: a tile index and flag bits. */
public class Cell {
    public int tile;
    public int flags;

    public Cell() {
    }

    public Cell(int tile, int flags) {
        this.tile = tile;
        this.flags = flags;
    }
}
