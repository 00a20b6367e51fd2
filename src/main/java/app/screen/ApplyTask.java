package app.screen;

import app.core.Game;

final class ApplyTask implements Runnable {

    final Renderer renderer;

    ApplyTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setStatus(Game.statusLabels[Renderer.stateLabels[this.renderer.state][0]], Game.statusLabels[0]);
        try {
            this.renderer.friendManager.fetchText(this.renderer.text);
            this.renderer.friendManager.store.names[1] = this.renderer.text;
            this.renderer.friendManager.save();
            this.renderer.finish();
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
