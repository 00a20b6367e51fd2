package ralrarex.android.ui;

/** What a sprite hands back for drawing itself: data is the image array it draws from. */
public class TileInfo {
    public Object data;

    public TileInfo() {
    }

    public TileInfo(Object data) {
        this.data = data;
    }
}
