/*
 * Builds one weapon from an 18-column tab-separated row: record id, title, power, speed, an icon
 * name, damage and defense stats, weight, durability, price, level and flags. x copies the record
 * id, while delay and slot come from no column and start at 0. state is 1 when flag 1 is set, else
 * 0, and equipped starts false.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Weapon extends BaseRecord {
    public static Game game;
    public String title;
    public int power;
    public int speed;
    public String iconName;
    public int minDamage;
    public int maxDamage;
    public int critChance;
    public int critDamage;
    public int accuracy;
    public int evasion;
    public int armor;
    public int resist;
    public int weight;
    public int durability;
    public int price;
    public int level;
    public boolean equipped;
    public int slot;
    public int state;
    /** The record id, as a unit keeps its course (attackResult). */
    public int x;
    /** Players' students who finished this course (Unit2.onRetire). */
    public int delay;

    public Weapon() {}

    public Weapon(String line) {
        if (game == null) game = Game.getInstance();
        String[] v = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(v[0]);
        // x is copied from recordId as soon as column 0 is read, so the two always match after
        // construction.
        this.x = super.recordId;
        this.title = v[1];
        this.power = Integer.parseInt(v[2]);
        this.speed = Integer.parseInt(v[3]);
        this.iconName = v[4];
        this.minDamage = Integer.parseInt(v[5]);
        this.maxDamage = Integer.parseInt(v[6]);
        this.critChance = Integer.parseInt(v[7]);
        this.critDamage = Integer.parseInt(v[8]);
        this.accuracy = Integer.parseInt(v[9]);
        this.evasion = Integer.parseInt(v[10]);
        this.armor = Integer.parseInt(v[11]);
        this.resist = Integer.parseInt(v[12]);
        this.weight = Integer.parseInt(v[13]);
        this.durability = Integer.parseInt(v[14]);
        this.price = Integer.parseInt(v[15]);
        this.level = Integer.parseInt(v[16]);
        super.flags = Integer.parseInt(v[17]);
        this.equipped = false;
        this.state = 0;
        if (hasFlag(1)) this.state = 1;
    }
}
