package ralrarex.android.ui;

/** An unchecked error of the UI layer; the main loop catches it and goes on with the next frame. */
public class UiException extends RuntimeException {
    public UiException() {
        super();
    }

    public UiException(String message) {
        super(message);
    }

    public UiException(String message, Throwable cause) {
        super(message, cause);
    }
}
