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
        BootForm.update(this.form);
        BootForm.runFrame(this.form);
    }
}
