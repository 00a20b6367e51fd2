package app.screen;

import friends.FriendManager;
import app.core.Game;

/**
 * Runs two steps in order, removing a friend and then syncing the list, and restores the labels
 * after each step.
 */
final class SyncTask implements Runnable {
    final Dialog screen;

    SyncTask(Dialog dialog) {
        this.screen = dialog;
    }

    @Override
    public final void run() {
        // While the removal runs, the second label is Game.labels[0]. Both labels are rebuilt from
        // stateTable for the current state once the step ends.
        this.screen.setLabels(Game.labels[Dialog.stateTable[this.screen.state][0]], Game.labels[0]);
        try {
            try {
                FriendManager friendManager = this.screen.friendManager;
                // If this fails, the error text comes from args.second and the task still goes on
                // to the sync below.
                FriendManager.removeFriend(this.screen.args.first);
                this.screen.close();
            } catch (Exception e) {
                String[] errorMessages = FriendManager.getErrorMessages(this.screen.args.second);
                this.screen.show(Dialog.createDialog(errorMessages[0], errorMessages[1]));
                this.screen.refresh();
                this.screen.setLabels(Game.labels[Dialog.stateTable[this.screen.state][0]], Game.labels[Dialog.stateTable[this.screen.state][1]]);
            }
        } catch (Throwable th) {
            this.screen.refresh();
            this.screen.setLabels(Game.labels[Dialog.stateTable[this.screen.state][0]], Game.labels[Dialog.stateTable[this.screen.state][1]]);
            throw th;
        }
        this.screen.refresh();
        this.screen.setLabels(Game.labels[Dialog.stateTable[this.screen.state][0]], Game.labels[Dialog.stateTable[this.screen.state][1]]);
        try {
            try {
                this.screen.friendManager.syncFriends();
                this.screen.close();
            } catch (Exception e2) {
                // A failed sync shows the default message pair instead of a message built from
                // args.
                String[] defaultMessages = FriendManager.getDefaultMessages();
                this.screen.show(Dialog.createDialog(defaultMessages[0], defaultMessages[1]));
            }
        } catch (Throwable th2) {
            this.screen.refresh();
            this.screen.setLabels(Game.labels[Dialog.stateTable[this.screen.state][0]], Game.labels[Dialog.stateTable[this.screen.state][1]]);
            throw th2;
        }
        this.screen.refresh();
        this.screen.setLabels(Game.labels[Dialog.stateTable[this.screen.state][0]], Game.labels[Dialog.stateTable[this.screen.state][1]]);
    }


}
