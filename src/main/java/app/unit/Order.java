package app.unit;

/**
 * The one pending order (Game.pendingOrder): a unit and a creature of its queue, due on a date.
 * The map's hourly pass finishes it (step 7) once the year reaches minDay, the month reaches
 * (offset + 1) mod 4 and the day index equals requiredStep; a finished order holds its unit.
 */
public final class Order {
    public Unit2 unit;
    public Creature creature;
    public int minDay;
    public int offset;
    public int requiredStep;
    public int step;

    public final void setStep(int step) {
        this.step = step;
    }

    public final boolean isFinished() {
        return this.step == 7;
    }
}
