package app.unit;

import model.Unit;

/**
 * Plain holder. index stays -1 until a slot is assigned.
 */
public final class Slot {
    public int index = -1;
    public int turn;
    public Location from;
    public Location to;
    public int count;
    public Unit item;
}
