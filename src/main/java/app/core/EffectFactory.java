/*
 * Keeps one shared factory, created on the first getInstance call, whose spawn wraps an owner
 * animator, slot, position, layout item and image info into a PieceEvent.
 */
package app.core;

import ralrarex.android.layout.Animator;
import ralrarex.android.layout.LayoutItem;

/** Makes the pieces MainScreen and StatusOverlay spawn for their touch items. */
public final class EffectFactory {
    private static EffectFactory instance;

    private EffectFactory() {
    }

    public static EffectFactory getInstance() {
        if (instance == null) {
            instance = new EffectFactory();
        }
        return instance;
    }

    /**
     * Each call returns a new PieceEvent; nothing is cached.
     */
    public PieceEvent spawn(Animator owner, int slot, float x, float y, LayoutItem item, Object[] imageInfo) {
        return new PieceEvent(owner, slot, x, y, item, imageInfo);
    }
}
