package app.screen;

import app.core.Game;

final class RemoveTask implements Runnable {

    final Renderer renderer;

    RemoveTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setStatus(Game.statusLabels[Renderer.stateLabels[this.renderer.state][0]], Game.statusLabels[0]);
        try {
            this.renderer.friendManager.removeFriend(this.renderer.entry.friendId);
            this.renderer.nextRenderer = new Renderer(7);
            (this.renderer.nextRenderer).entry = this.renderer.entry;
            this.renderer.goTo(this.renderer.nextRenderer);
        }
        catch (Exception ex) {
            final String[] errorMessages = this.renderer.friendManager.getErrorMessages(this.renderer.entry.name);
            this.renderer.goTo(Renderer.createMessage(errorMessages[0], errorMessages[1]));
        }
        finally {
            Renderer.stopLoading(this.renderer);
            this.renderer.setStatus(Game.statusLabels[Renderer.stateLabels[this.renderer.state][0]], Game.statusLabels[Renderer.stateLabels[this.renderer.state][1]]);
        }
    }
}
