package model;

import app.model.Achievement;

/**
 * A personality's festival odds in percent (a unit's cost indexes them): the three kinds are
 * tried in turn, each threshold adding onto the one before. Columns 2-4 of personality.txt.
 */
public final class FestivalOdds {
    public int firstChance;
    public int secondChance;
    public int thirdChance;

    public FestivalOdds(Achievement personality) {
        this.firstChance = personality.target;
        this.secondChance = personality.progress;
        this.thirdChance = personality.reward;
    }
}
