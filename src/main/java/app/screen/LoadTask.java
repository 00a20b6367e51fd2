package app.screen;

import app.core.Game;

final class LoadTask implements Runnable {

    final Renderer renderer;

    LoadTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setStatus(Game.statusLabels[Renderer.stateLabels[this.renderer.state][0]], Game.statusLabels[0]);
        try {
            final String shareText = this.renderer.friendManager.shareText(this.renderer.text, this.renderer.friendManager.store.values[1]);
            this.renderer.friendManager.setUserCode(shareText);
            this.renderer.friendManager.setName(this.renderer.text);
            this.renderer.finish();
            final FrameTimer instance = FrameTimer.getInstance();
            // Open a new renderer only when no task with id 0 is queued
            boolean found = false;
            for (int i = 0; i < instance.size(); ++i) {
                if (instance.getTask(i).getId() == 0) {
                    found = true;
                    break;
                }
            }
            // Renderer(2) carries no entry or text from this renderer.
            if (!found) {
                this.renderer.goTo(new Renderer(2));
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
