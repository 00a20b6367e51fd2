/*
 * Syncs the friend list, then selects the first pending request, or finishes the renderer when
 * there is none. A failure pushes a form with the default messages. The renderer is refreshed and
 * its indexed text restored in the finally block.
 */
package app.screen;

import friends.FriendEntry;

final class FetchTask implements Runnable {

    final Renderer renderer;

    FetchTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setIndexedText(Renderer.stateParams[this.renderer.state][0], 0);
        try {
            this.renderer.profile.syncFriends();
            // requests is read after syncFriends, so the choice reflects the synced list.
            if (this.renderer.profile.requests.size() > 0) {
                this.renderer.selectedFriend = (FriendEntry)this.renderer.profile.requests.firstElement();
            }
            else {
                this.renderer.finish();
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
