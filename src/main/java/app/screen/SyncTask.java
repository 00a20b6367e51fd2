package app.screen;

import friends.FriendManager;

/**
 * Runs two steps in order, removing a friend and then syncing the list, and restores the labels
 * after each step.
 */
final class SyncTask implements Runnable {
    final Renderer screen;

    SyncTask(Renderer dialog) {
        this.screen = dialog;
    }

    @Override
    public final void run() {
        // While the removal runs, the second label is Game.labels[0]. Both labels are rebuilt from
        // stateParams for the current state once the step ends.
        this.screen.setIndexedText(Renderer.stateParams[this.screen.state][0], 0);
        try {
            try {
                FriendManager friendManager = this.screen.profile;
                // If this fails, the error text comes from selectedFriend.name and the task still goes on
                // to the sync below.
                FriendManager.removeFriend(this.screen.selectedFriend.friendId);
                this.screen.finish();
            } catch (Exception e) {
                String[] errorMessages = FriendManager.getErrorMessages(this.screen.selectedFriend.name);
                this.screen.pushForm(Renderer.create(errorMessages[0], errorMessages[1]));
                this.screen.refresh();
                this.screen.setIndexedText(Renderer.stateParams[this.screen.state][0], Renderer.stateParams[this.screen.state][1]);
            }
        } catch (Throwable th) {
            this.screen.refresh();
            this.screen.setIndexedText(Renderer.stateParams[this.screen.state][0], Renderer.stateParams[this.screen.state][1]);
            throw th;
        }
        this.screen.refresh();
        this.screen.setIndexedText(Renderer.stateParams[this.screen.state][0], Renderer.stateParams[this.screen.state][1]);
        try {
            try {
                this.screen.profile.syncFriends();
                this.screen.finish();
            } catch (Exception e2) {
                // A failed sync shows the default message pair instead of a message built from
                // selectedFriend.
                String[] defaultMessages = FriendManager.getDefaultMessages();
                this.screen.pushForm(Renderer.create(defaultMessages[0], defaultMessages[1]));
            }
        } catch (Throwable th2) {
            this.screen.refresh();
            this.screen.setIndexedText(Renderer.stateParams[this.screen.state][0], Renderer.stateParams[this.screen.state][1]);
            throw th2;
        }
        this.screen.refresh();
        this.screen.setIndexedText(Renderer.stateParams[this.screen.state][0], Renderer.stateParams[this.screen.state][1]);
    }


}
