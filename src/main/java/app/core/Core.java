package app.core;

import ralrarex.android.frame.FrameListener;
import ralrarex.android.ui.UiManager;

/** The two layers every screen works with: the game view (root) and the status overlay above it. */
public final class Core {
    public static MainScreen mainScreen = MainScreen.getInstance();
    public static StatusOverlay statusOverlay = StatusOverlay.getInstance();

    static {
        FrameListener layers = UiManager.getInstance().getFrameListener();
        layers.setRoot(mainScreen);
        layers.add(statusOverlay);
    }

    private Core() {
    }
}
