package app.core;

import java.io.IOException;

import ralrarex.android.frame.FrameListener;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Archive;

/** The two layers every screen works with: the game view (root) and the status overlay above it. */
public final class Core {
    public static MainScreen mainScreen = MainScreen.getInstance();
    public static StatusOverlay statusOverlay = StatusOverlay.getInstance();

    static {
        FrameListener layers = UiManager.getInstance().getFrameListener();
        layers.setRoot(mainScreen);
        layers.add(statusOverlay);
        // The layers' images (button effects, keypad, battery) are loose files at the top of the
        // assets; as in loadImages, a failure leaves them undrawn.
        try {
            Archive images = new Archive("");
            MainScreen.loadImages(images);
            StatusOverlay.loadImages(images);
        } catch (IOException e) {
        }
    }

    private Core() {
    }
}
