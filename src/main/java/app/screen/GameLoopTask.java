/*
 * Runs the friend search, moves the boot form to stage 5 and only then clears its worker
 * reference.
 */
package app.screen;

import friends.FriendManager;

final class GameLoopTask implements Runnable {

    final BootForm form;

    GameLoopTask(final BootForm bootForm) {
        this.form = bootForm;
    }

    @Override
    public final void run() {
        FriendManager.getInstance().searchFriend();
        this.form.loadStage(5);
        this.form.worker = null;
    }
}
