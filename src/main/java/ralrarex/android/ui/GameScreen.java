package ralrarex.android.ui;

/** Something with a lifecycle state that the main loop polls (IApplication is one). */
public interface GameScreen {
    int getState();
}
