package app.screen;

import app.core.Game;
import friends.FriendEntry;

final class FetchTask implements Runnable {

    final Renderer renderer;

    FetchTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setStatus(Game.statusLabels[Renderer.stateLabels[this.renderer.state][0]], Game.statusLabels[0]);
        try {
            this.renderer.friendManager.syncFriends();
            if (this.renderer.friendManager.requests.size() > 0) {
                this.renderer.entry = (FriendEntry)this.renderer.friendManager.requests.firstElement();
            }
            else {
                this.renderer.finish();
            }
        }
        catch (Exception ex) {
            final String[] defaultMessages = this.renderer.friendManager.getDefaultMessages();
            this.renderer.goTo(Renderer.createMessage(defaultMessages[0], defaultMessages[1]));
        }
        finally {
            Renderer.stopLoading(this.renderer);
            this.renderer.setStatus(Game.statusLabels[Renderer.stateLabels[this.renderer.state][0]], Game.statusLabels[Renderer.stateLabels[this.renderer.state][1]]);
        }
    }
}
