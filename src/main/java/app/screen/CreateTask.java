/*
 * Looks up the friend matching the renderer's friendId and opens a type-4 Renderer with that entry
 * selected. A failure pushes a form with the default messages instead. The indexed text is zeroed
 * during the work and restored in the finally block.
 */
package app.screen;

import friends.FriendEntry;

final class CreateTask implements Runnable {

    final Renderer renderer;

    CreateTask(final Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.setIndexedText(Renderer.stateParams[this.renderer.state][0], 0);
        try {
            final FriendEntry findFriend = this.renderer.profile.findFriend(this.renderer.friendId);
            final Renderer renderer = new Renderer(4);
            renderer.selectedFriend = findFriend;
            this.renderer.pushForm(renderer);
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
