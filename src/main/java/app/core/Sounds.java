package app.core;

import ralrarex.android.layout.Animator;
import ralrarex.android.ui.UiManager;

/** The registry of the layers the frame listener runs. */
public final class Sounds {
    private static Sounds instance;

    private Sounds() {
    }

    public static Sounds getInstance() {
        if (instance == null) {
            instance = new Sounds();
        }
        return instance;
    }

    public void remove(Animator layer) {
        UiManager.getInstance().getFrameListener().remove(layer);
    }
}
