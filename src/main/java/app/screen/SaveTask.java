package app.screen;

import app.core.Game;

final class SaveTask implements Runnable {

    final Renderer renderer;

    SaveTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setStatus(Game.statusLabels[Renderer.stateLabels[this.renderer.state][0]], Game.statusLabels[0]);
        try {
            this.renderer.friendManager.save();
            // Fetches the message only when the stored code differs from the last one fetched. It
            // then records the code, so a repeated save with the same code skips the fetch.
            if (this.renderer.friendManager.pendingCode != this.renderer.friendManager.store.values[1]) {
                this.renderer.friendManager.fetchMessage(this.renderer.friendManager.store.values[1]);
                this.renderer.friendManager.pendingCode = this.renderer.friendManager.store.values[1];
            }
            this.renderer.friendManager.syncFriends();
        }
        catch (Exception ex) {
            this.renderer.finish();
            final String[] defaultMessages = this.renderer.friendManager.getDefaultMessages();
            this.renderer.goTo(Renderer.createMessage(defaultMessages[0], defaultMessages[1]));
        }
        finally {
            Renderer.stopLoading(this.renderer);
            this.renderer.setStatus(Game.statusLabels[Renderer.stateLabels[this.renderer.state][0]], Game.statusLabels[Renderer.stateLabels[this.renderer.state][1]]);
        }
    }
}
