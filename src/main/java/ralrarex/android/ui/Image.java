package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * A Bitmap wrapper. ui.Command, ui.Button and ui.Menu in the app code are this class. Nothing here
 * throws a checked exception; a failed decode gives null.
 */
public class Image {
    private Bitmap bitmap;
    private Canvas canvas;

    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Decodes PNG (or any BitmapFactory format) bytes into a mutable image; null if it fails. */
    public static Image fromBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return decoded == null ? null : new Image(decoded);
    }

    public static Image create(int width, int height) {
        return create(width, height, true, Bitmap.Config.ARGB_8888);
    }

    /** A blank image; transparent when alpha is true, black otherwise. */
    public static Image create(int width, int height, boolean alpha, Bitmap.Config config) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
                config == null ? Bitmap.Config.ARGB_8888 : config);
        b.eraseColor(alpha ? Color.TRANSPARENT : Color.BLACK);
        return new Image(b);
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /** The one Canvas that draws into this image. */
    public Canvas getCanvas() {
        if (canvas == null && bitmap != null) {
            canvas = new Canvas(bitmap);
        }
        return canvas;
    }

    /** The android.graphics.Bitmap. */
    public Object getBitmap() {
        return bitmap;
    }

    Bitmap bitmap() {
        return bitmap;
    }

    /**
     * The whole image at (x, y) on g. The canvas draws images with its own bitmap-filtering paint,
     * the one a sprite pack's paint is too.
     */
    public void draw(Canvas g, float x, float y, android.graphics.Paint paint) {
        g.drawImage(this, x, y);
    }

    /** Clears the image to transparent. */
    public void reset() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
    }

    public void dispose() {
        if (canvas != null) {
            canvas.dispose();
            canvas = null;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    public void recycle() {
        dispose();
    }
}
