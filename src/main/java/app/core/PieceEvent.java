package app.core;

import ralrarex.android.layout.Animator;
import ralrarex.android.layout.LayoutItem;

/**
 * A piece spawned by EffectFactory for a touch item: where it starts, the frame image it shows
 * (image plus {drawn w, h, source x, y, w, h}, or null), its speed and the data it carries.
 */
public final class PieceEvent {
    public final Animator owner;
    public final int slot;
    public float x;
    public float y;
    public final LayoutItem item;
    public final Object[] imageInfo;
    public float velocity;
    public Object data;

    PieceEvent(Animator owner, int slot, float x, float y, LayoutItem item, Object[] imageInfo) {
        this.owner = owner;
        this.slot = slot;
        this.x = x;
        this.y = y;
        this.item = item;
        this.imageInfo = imageInfo;
    }
}
