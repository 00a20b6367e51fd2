package app.core;

import app.screen.FrameTimer;

/** Runs after each stored write: the task stack is drawn afresh, so the screens show what was saved. */
public final class SaveCallback implements Runnable {

    @Override
    public void run() {
        FrameTimer.getInstance().requestRedraw();
    }
}
