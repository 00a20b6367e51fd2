/*
 * Fetches text for the renderer's nickname, stores the nickname in texts[1], saves and finishes
 * the renderer. A failure pushes a form with the default messages instead.
 */
package app.screen;

final class ApplyTask implements Runnable {

    final Renderer renderer;

    ApplyTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        // Zeroes the indexed text's second value while the work runs; the finally block restores
        // stateParams[state][1].
        this.renderer.setIndexedText(Renderer.stateParams[this.renderer.state][0], 0);
        try {
            this.renderer.profile.fetchText(this.renderer.nickname);
            // Stored only after fetchText returns, so a failure leaves texts[1] and the save
            // unchanged.
            this.renderer.profile.store.texts[1] = this.renderer.nickname;
            this.renderer.profile.save();
            this.renderer.finish();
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
