package app.core;

/** The two layers every screen works with. */
public final class Core {
    public static MainScreen mainScreen = MainScreen.getInstance();
    public static StatusOverlay statusOverlay = StatusOverlay.getInstance();

    private Core() {
    }
}
