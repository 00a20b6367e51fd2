package app.core;

import ralrarex.android.layout.Animator;

/** Ends what the layers run for a screen that is released. */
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

    /** The layer's running work (its touch in progress) ends with the screen; the layer stays. */
    public void remove(Animator layer) {
        if (layer.isRunning()) {
            layer.finish();
        }
    }
}
