/*
 * Looks up name info for the renderer's nickname and the profile's values[1], then stores the
 * result as the user code and the nickname as the name. It then finishes the renderer and opens a
 * type-2 Renderer unless the timer's queue already holds a task with id 0. A failure pushes a form
 * with the default messages; refresh and the restored indexed text follow either way.
 */
package app.screen;

final class LoadTask implements Runnable {

    final Renderer renderer;

    LoadTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setIndexedText(Renderer.stateParams[this.renderer.state][0], 0);
        try {
            final String shareText = this.renderer.profile.fetchNameInfo(this.renderer.nickname, this.renderer.profile.store.values[1]);
            // The user code and name are set only after fetchNameInfo returns, so a failed lookup
            // changes neither.
            this.renderer.profile.setUserCode(shareText);
            this.renderer.profile.setName(this.renderer.nickname);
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
            if (!found) {
                this.renderer.pushForm(new Renderer(2));
            }
        }
        catch (Exception ex) {
            final String[] defaultMessages = this.renderer.profile.getDefaultMessages();
            this.renderer.pushForm(Renderer.create(defaultMessages[0], defaultMessages[1]));
        }
        finally {
            this.renderer.refresh();
            this.renderer.setIndexedText(Renderer.stateParams[this.renderer.state][0], Renderer.stateParams[this.renderer.state][1]);
        }
    }
}
