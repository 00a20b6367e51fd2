/*
 * Sends a friend request to the selected friend and opens a type-7 Renderer carrying that friend,
 * keeping it in pendingForm. A failure pushes a form with error messages built for the friend's
 * name. Refresh and the restored indexed text follow either way.
 */
package app.screen;

final class RemoveTask implements Runnable {

    final Renderer renderer;

    RemoveTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setIndexedText(Renderer.stateParams[this.renderer.state][0], 0);
        try {
            this.renderer.profile.sendFriendRequest(this.renderer.selectedFriend.friendId);
            // Unlike DeleteTask, the current renderer is not finished here.
            this.renderer.pendingForm = new Renderer(7);
            (this.renderer.pendingForm).selectedFriend = this.renderer.selectedFriend;
            this.renderer.pushForm(this.renderer.pendingForm);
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
