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

    /**
     * The layer's running work (its touch in progress) ends with the screen; the layer stays. A
     * screen that never took a layer (its update did not call GameScreen's) has none to end.
     */
    public void remove(Animator layer) {
        if (layer != null && layer.isRunning()) {
            layer.finish();
        }
    }
}
