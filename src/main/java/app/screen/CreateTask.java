package app.screen;

import app.core.Game;
import friends.FriendEntry;

final class CreateTask implements Runnable {

    final Renderer renderer;

    CreateTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setStatus(Game.statusLabels[Renderer.stateLabels[this.renderer.state][0]], Game.statusLabels[0]);
        try {
            final FriendEntry findFriend = this.renderer.friendManager.findFriend(this.renderer.query);
            final Renderer renderer = new Renderer(4);
            renderer.entry = findFriend;
            this.renderer.goTo(renderer);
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
