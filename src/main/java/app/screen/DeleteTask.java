/*
 * Sends an invite to the selected friend, finishes the current renderer and opens a type-5
 * Renderer carrying the same friend. A failure pushes a form with error messages built for that
 * friend's name. Refresh and the restored indexed text follow either way.
 */
package app.screen;

final class DeleteTask implements Runnable {

    final Renderer renderer;

    DeleteTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setIndexedText(Renderer.stateParams[this.renderer.state][0], 0);
        try {
            // If sendInvite throws, the current renderer is not finished.
            this.renderer.profile.sendInvite(this.renderer.selectedFriend.friendId);
            this.renderer.finish();
            final Renderer renderer = new Renderer(5);
            renderer.selectedFriend = this.renderer.selectedFriend;
            this.renderer.pushForm(renderer);
        }
        catch (Exception ex) {
            final String[] errorMessages = this.renderer.profile.getErrorMessages(this.renderer.selectedFriend.name);
            this.renderer.pushForm(Renderer.create(errorMessages[0], errorMessages[1]));
        }
        finally {
            this.renderer.refresh();
            this.renderer.setIndexedText(Renderer.stateParams[this.renderer.state][0], Renderer.stateParams[this.renderer.state][1]);
        }
    }
}
