/*
 * Saves the profile, fetches the message for values[1] only when that code differs from
 * pendingCode, then syncs friends. On failure it finishes the renderer before pushing the default
 * message form. Refresh and the restored indexed text follow either way.
 */
package app.screen;

final class SaveTask implements Runnable {

    final Renderer renderer;

    SaveTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setIndexedText(Renderer.stateParams[this.renderer.state][0], 0);
        try {
            this.renderer.profile.save();
            if (this.renderer.profile.pendingCode != this.renderer.profile.store.values[1]) {
                this.renderer.profile.fetchMessage(this.renderer.profile.store.values[1]);
                // Updated only after fetchMessage succeeds, so a failed fetch is tried again on
                // the next run and an unchanged code is not fetched twice.
                this.renderer.profile.pendingCode = this.renderer.profile.store.values[1];
            }
            this.renderer.profile.syncFriends();
        }
        catch (Exception ex) {
            this.renderer.finish();
            final String[] defaultMessages = this.renderer.profile.getDefaultMessages();
            this.renderer.pushForm(Renderer.create(defaultMessages[0], defaultMessages[1]));
        }
        finally {
            this.renderer.refresh();
            this.renderer.setIndexedText(Renderer.stateParams[this.renderer.state][0], Renderer.stateParams[this.renderer.state][1]);
        }
    }
}
