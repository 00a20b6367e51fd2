/*
 * Plain record: source and target unit, turn, count and item; index starts at -1.
 */
package app.unit;


public final class Slot {
    public int index = -1;
    public int turn;
    public Unit from;
    public Unit to;
    public int count;
    public app.model.Unit item;
}
