package ralrarex.android.ui;

/** A drawable cell of a layer; Sprite is one (a SpriteGroup's sprites read as cells). */
public class Cell {
}
