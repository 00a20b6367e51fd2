package app.screen;

import app.core.Game;
import app.model.Item;
import app.model.ItemDef;
import app.model.Region;
import app.model.Skill;
import app.model.UnitRecord;
import app.unit.District;
import app.unit.GameBoard;
import app.unit.MapTile;
import app.unit.SaveRecord;
import app.unit.Unit;
import app.unit.Unit2;
import app.unit.Unit3;
import ralrarex.android.anim.Tween;
import ralrarex.android.geom.Hit;
import ralrarex.android.ui.Menu;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

// Map screen: the per-frame tick that advances the map state and handles player input,
// plus the helpers that tick uses to rotate items and link doors.
public final class MapScreen extends GameScreen {
    /**
     * One row per mode, 0 to 12. Column 1 is used as a palette index when a furniture item is
     * picked up in mode 8.
     */
    private static final int[][] frameOffsets = {new int[]{7, 8}, new int[]{0, 3}, new int[]{0, 3}, new int[]{0, 0}, new int[]{0, 3}, new int[]{0, 3}, new int[]{16, 3}, new int[]{0, 3}, new int[]{0, 3}, new int[]{0, 0}, new int[]{0, 3}, new int[]{0, 3}, new int[]{0, 3}};
    public static int screenWidth = 240;
    public static int screenHeight = 215;
    public Unit2 movingUnit;
    public boolean active;
    protected long lastTimeMillis;
    protected long frameDelta;
    public int mode;
    private int cursorY;
    private MapTile hoverTile;
    private int hoverX;
    private int animFrames;
    private int dragStartY;
    private int dragFrame;
    private int lastCamX;
    private int lastCamY;
    private int stage;
    private Skill activeTool;
    private int selectedIndex;
    private boolean[][] reachable;
    private Command currentAction;
    private Command cancelCommand;
    private int actionTimer2;
    private int dragX;
    private Menu menu;
    private int bottomRowIndex;
    public int cursorX2;
    public int cursorY2;
    public int baseX;
    public int rotation;
    public Unit2 hoverEntity;
    public boolean dirty;
    public Unit2 followUnit;
    public MapTile focusCell;
    public int count;
    public int lastStock;
    public long elapsedMillis;
    public int animStep;
    private Game game = Game.getInstance();
    private UiManager uiState = UiManager.getInstance();
    private Player controller = Player.getInstance();
    public int actionIndex = -1;
    public int busyTimer = -1;
    public int hoverTimer = -1;
    public int blinkTimer = -1;
    private int actionTimer = -1;
    private int bounceOrigin = 0;
    public boolean canUndo = true;
    public int helpTimer = -1;

    /**
     * One frame of the map. Pass 0 reads input and advances the timers; later passes only advance
     * state. stage records the last step reached. The result is false when an event or a unit tap
     * consumes the frame. It is true after a full run and after early exits for a pending confirm,
     * mode 9 easing or a day change.
     */
    private boolean tick(int pass) throws IOException {
        this.game.resetFrame();
        stage = 10;
        // The playable height is the record height minus 25, and it is recomputed every tick.
        screenWidth = UnitRecord.getWidth() + 0;
        screenHeight = UnitRecord.getHeight() - 25;
        // Popup state is cleared at the start of every tick. Anything that wants a popup must set
        // it again during this tick.
        this.game.popupId = -1;
        this.game.popupText = null;
        this.game.popupX = -1;
        this.game.popupY = -1;
        // While an event is active the toolbar is forced to 14. Otherwise option 10 set to 3
        // restores the default toolbar.
        if (this.game.currentEvent != null && this.game.currentEvent.isActive()) {
            this.game.setToolbar(14);
        } else if (this.game.options.entries[10].getValue() == 3) {
            this.game.setToolbar(this.game.defaultToolbar());
        }
        int retreat = 0;
        stage = 20;
        // A confirm raised in mode 10 or 12 is kept in currentAction, and its answer is read on
        // the next tick. Extra passes (pass > 0) return and leave it pending. The finally block
        // clears it after one read, even if reading throws, so one answer is never applied twice.
        if (this.currentAction != null) {
            if (pass > 0) {
                return true;
            }
            try {
                int cmdVal = this.currentAction.value;
                // Choice 0 in mode 10 or 12 sets retreat. The mode 10/12 input branch further down
                // uses retreat to carry out the move in this same tick.
                if ((mode == 10 || mode == 12) && this.currentAction.choice == 0) {
                    retreat = 1;
                }
            } finally {
                this.currentAction = null;
            }
        }
        stage = 30;
        // The modulo wraps the counter to 0 when it would reach Integer.MAX_VALUE, so it never
        // overflows into negative values.
        actionTimer2 = (actionTimer2 + 1) % Integer.MAX_VALUE;
        // The hour is whole seconds / 3600. Example: 47700 gives 13. Scheduled records compare
        // against it.
        int hour = this.game.currentTime() / 3600;
        stage = 40;
        Game game1 = this.game;
        Game.beginFrame();
        stage = 50;
        boolean result;
        // An extra pass while another screen is current does nothing and reports false.
        if (pass > 0 && this.controller.currentScreen() != this) {
            result = false;
        } else if (this.game.data.values[43] != -1) {
            Unit2 unit = this.game.findUnit(this.game.data.values[43]);
            Command cmd = new Command(61);
            cmd.unit = unit;
            cmd.argX = this.game.data.values[44];
            cmd.argY = this.game.data.values[45];
            cmd.flag = 1;
            unit.flags = BitUtils.or(unit.flags, 33554432);
            result = execute(cmd);
        } else {
            stage = 60;
            this.game.updateWorld();
            stage = 70;
            if (pass == 0) {
                if (this.uiState.wasPressed(2048)) {
                    this.canUndo = !this.canUndo;
                    this.helpTimer = 60;
                    if (!this.game.hasShown(203)) {
                        this.game.showEvent(203, null, null);
                    }
                }
                long currentTimeMillis = System.currentTimeMillis();
                // The delta is clamped to 0 to 1000 ms, so a clock step backwards or a long pause
                // cannot produce a negative or very large frame time.
                this.frameDelta = Game.clamp(currentTimeMillis - this.lastTimeMillis, 0L, 1000L);
                this.lastTimeMillis = currentTimeMillis;
            }
            stage = 80;
            // actionTimer counts down only in modes 1, 7, 2 and 5, and stops at -1.
            if ((mode == 1 || mode == 7 || mode == 2 || mode == 5) && this.actionTimer >= 0) {
                this.actionTimer--;
            }
            stage = 90;
            if (mode == 4 && this.game.roomQueue.size() > 0 && !this.game.hasShown(120)) {
                this.game.showEvent(120, null, null);
            }
            stage = 100;
            if (mode == 0 && this.helpTimer >= 0) {
                this.helpTimer--;
            }
            stage = 110;
            if (this.hoverEntity == null) {
                this.hoverTimer = -1;
            }
            // hoverTimer runs from 0 up to 59 while something is hovered and then returns to -1,
            // which means idle.
            if (this.hoverEntity != null && this.hoverTimer != -1) {
                this.hoverTimer++;
                if (this.hoverTimer >= 60) {
                    this.hoverTimer = -1;
                }
            }
            // The camera eases from the last position toward the followed unit, or toward
            // focusCell when there is no unit, for 6 frames. Mode 3 then returns to mode 0, or
            // active is cleared. focusCell must be set whenever followUnit is null.
            if (mode == 3 || this.active) {
                int targetX;
                int targetY;
                if (this.followUnit != null) {
                    targetX = (int) this.followUnit.posX;
                    // The target is raised 10 plus level2 above the unit's feet, matching the hit
                    // box used for taps.
                    targetY = ((int) this.followUnit.posY) - 10 - this.followUnit.level2;
                } else {
                    targetX = this.focusCell.screenX + 20;
                    targetY = this.focusCell.screenY + 10;
                }
                moveCursor(Tween.ease(this.lastCamX, targetX, 5, this.dragFrame, 0), Tween.ease(this.lastCamY, targetY, 5, this.dragFrame, 0));
                this.animFrames = 40;
                if (++this.dragFrame >= 6) {
                    if (mode == 3) {
                        setMode(0);
                    } else {
                        this.active = false;
                    }
                }
            }
            stage = 120;
            // Mode 9 eases toward focusCell for 16 frames and returns true each frame before that.
            // Time, units and input are skipped until the skill is applied.
            if (mode == 9) {
                int targetX = this.focusCell.screenX + 20;
                int targetY = this.focusCell.screenY + 10;
                moveCursor(Tween.ease(this.lastCamX, targetX, 5, this.dragFrame, 0), Tween.ease(this.lastCamY, targetY, 5, this.dragFrame, 0));
                this.animFrames = 40;
                if (++this.dragFrame < 16) {
                    return true;
                }
                this.game.board.applySkill(this.activeTool);
                setMode(0);
                this.game.showEvent(160, null, null);
            }
            stage = 130;
            if (mode == 0 || mode == 11) {
                stage = 140;
                // actionIndex counts up to 55 while hoverX is 0 and then ends at -1. A non-zero
                // hoverX restarts it at 0.
                if (this.actionIndex != -1) {
                    if (this.hoverX == 0) {
                        this.actionIndex++;
                        if (this.actionIndex > 55) {
                            this.actionIndex = -1;
                        }
                    } else if (this.actionIndex != -1) {
                        this.actionIndex = 0;
                    }
                }
                // blinkTimer runs from its start up to 55 and then returns to -1.
                if (this.blinkTimer != -1) {
                    this.blinkTimer++;
                    if (this.blinkTimer > 55) {
                        this.blinkTimer = -1;
                    }
                }
                stage = 150;
                if (this.game.noticeQueue.size() > 0 && !this.game.hasShown(121)) {
                    this.game.showEvent(121, null, null);
                }
                stage = 160;
                // Events from index 300 to the end, except 394 to 415, are shown one per tick.
                // Showing one returns false, so the rest wait for later ticks.
                for (int index = 300; index < this.game.events.length; index++) {
                    if ((index < 394 || index >= 416) && this.game.events[index] != null && !this.game.hasShown(this.game.events[index].eventId) && this.game.checkCondition(this.game.events[index].condition, null)) {
                        this.game.showEvent(this.game.events[index].eventId, null, null);
                        return false;
                    }
                }
                Vector vector = null;
                // Of the qualifying events in 394 to 415, a single one is shown directly and
                // returns. Several trigger event 228 and are queued in index order, and the tick
                // then continues.
                for (int index = 394; index < 416; index++) {
                    if (this.game.events[index] != null && !this.game.hasShown(this.game.events[index].eventId) && this.game.checkCondition(this.game.events[index].condition, null)) {
                        Vector vector1;
                        if (vector == null) {
                            vector1 = new Vector<>();
                        } else {
                            vector1 = vector;
                        }
                        vector1.addElement(this.game.events[index]);
                        vector = vector1;
                    }
                }
                if (vector != null) {
                    if (vector.size() == 1) {
                        Region region = (Region) vector.firstElement();
                        this.game.showEvent(region.eventId, null, null);
                        return false;
                    }
                    if (vector.size() > 1) {
                        this.game.showEvent(228, null, null);
                        for (int index = 0; index < vector.size(); index++) {
                            Region region = (Region) vector.elementAt(index);
                            this.game.queueEvent(region.eventId, null, null, 1);
                        }
                    }
                }
                stage = 170;
                updateEvents();
                stage = 180;
                stage = 190;
                int size = this.game.scheduled.size();
                int newSize;
                int prevIndex;
                // The scheduled list is changed while it is walked. After a removal the index
                // steps back one and the size shrinks, so the element that moved into the freed
                // slot is visited next. Example: with size 3, if the record at index 1 fires,
                // newSize becomes 2 and the loop resumes at index 1, which now holds the old third
                // record.
                for (int index = 0; index < size; index = prevIndex + 1, size = newSize) {
                    SaveRecord save = (SaveRecord) this.game.scheduled.elementAt(index);
                    skipUnit:{
                        // A record whose hour is not -1 waits untouched until the current hour
                        // equals it. The hour is then cleared to -1, so later ticks count its
                        // delay down without checking the hour again.
                        if (save.hour != -1) {
                            if (hour != save.hour) {
                                break skipUnit;
                            }
                            save.hour = -1;
                        }
                        // The delay drops by one each tick. The record fires on the tick where it
                        // reaches zero or below, so a delay of 1 fires on its first counted tick.
                        save.delay--;
                        if (save.delay <= 0) {
                            this.game.scheduled.removeElementAt(index);
                            // values[8] is written before spawn is called, so it holds this
                            // record's tag while spawn runs.
                            this.game.data.values[8] = save.tag;
                            this.game.spawn(this.game.findById(save.targetId), true, save.argX, save.argY, save.param);
                            newSize = size - 1;
                            prevIndex = index - 1;
                            continue;
                        }
                    }
                    newSize = size;
                    prevIndex = index;
                }
                stage = 200;
                if (pass == 0) {
                    // Timers advance only on pass 0, so extra passes do not run them twice.
                    this.game.timers.slots[0].update();
                    this.game.timers.slots[1].update();
                }
                int day = this.game.data.values[0];
                int secs = this.game.data.values[3];
                int timeBefore = this.game.currentTime();
                int hourOfDay = secs / 3600;
                int timeStep;
                // The time step depends on the hour in values[3]. Hours 12 to 16 advance 30 per
                // tick, hours 17 to 19 advance 50, and every other hour, 6 to 11 included,
                // advances 75. Example: 46800 / 3600 = 13, so the step is 30.
                if ((hourOfDay < 6 || hourOfDay >= 8) && (hourOfDay < 8 || hourOfDay >= 12)) {
                    if (hourOfDay >= 12 && hourOfDay < 17) {
                        timeStep = 30;
                    } else if (hourOfDay >= 17 && hourOfDay < 20) {
                        timeStep = 50;
                    } else {
                        timeStep = 75;
                    }
                } else {
                    timeStep = 75;
                }
                stage = 210;
                advanceTime(timeStep);
                stage = 220;
                int timeAfter = this.game.currentTime();
                int hourAfter = timeAfter / 3600;
                stage = 230;
                // values[13] latches to 1 so the ending runs only once. The ending fires when
                // values[0] is at least 20, or when values[0], values[1] and values[2] are 19, 3
                // and 1 and values[3] plus one step reaches 86400. The tick ends by executing
                // command 11.
                if (this.game.data.values[13] == 0 && (this.game.data.values[0] == 19 && this.game.data.values[1] == 3 && this.game.data.values[2] == 1 && timeStep + this.game.data.values[3] >= 86400 || this.game.data.values[0] >= 20)) {
                    this.game.data.values[13] = 1;
                    this.game.prepareEnding();
                    this.game.showEvent(102, this.game.data.names[0] + "\t20", null);
                    return execute(new Command(11));
                }
                stage = 240;
                // If advancing time changed values[0], the tick ends here. Unit, district and
                // building updates wait for the next tick.
                if (day != this.game.data.values[0]) {
                    return true;
                }
                // Only the first matching unit is handled, and the tick then returns. Setting bit
                // 1073741824 stops the same unit from matching again.
                for (int districtIndex = 0; districtIndex < this.game.districts.size(); districtIndex++) {
                    District district = (District) this.game.districts.elementAt(districtIndex);
                    if (district.members.size() > 0) {
                        for (int memberIndex = 0; memberIndex < district.members.size(); memberIndex++) {
                            Unit2 unit = (Unit2) district.members.elementAt(memberIndex);
                            if (unit.kind == 4 && BitUtils.testBits(unit.flags, 268435456) && !BitUtils.testBits(unit.flags, 1073741824)) {
                                unit.flags = BitUtils.or(unit.flags, 1073741824);
                                Command cmd = new Command(95);
                                cmd.unit = unit;
                                execute(cmd);
                                return true;
                            }
                        }
                    }
                }
                // This fires only on the tick where the clock passes 47700, because the test needs
                // the value before the advance to be below 47700 and the value after to be at or
                // above it.
                if (timeBefore < 47700 && 47700 <= timeAfter) {
                    Game game1b = this.game;
                    Game.spawnVisitor();
                }
                // On non-holidays, this compares the seconds read before the advance with
                // values[3] after it, so crossing 43200 spawns one visitor.
                if (!this.game.isHoliday() && secs < 43200 && 43200 <= this.game.data.values[3]) {
                    Game game1c = this.game;
                    Game.spawnVisitor();
                }
                // values[7] counts down on every non-holiday tick. While visitors remain it keeps
                // going below zero. It spawns and resets to 20 on the first tick the visitor list
                // is empty.
                if (!this.game.isHoliday()) {
                    this.game.data.values[7]--;
                    if (this.game.data.values[7] <= 0 && this.game.visitors.size() == 0) {
                        Game game1d = this.game;
                        Game.spawnVisitor();
                        this.game.data.values[7] = 20;
                    }
                }
                stage = 250;
                int scanIndex = 0;
                // Only the first district that has members is processed each tick. Its flagged
                // kind 4 and kind 5 members raise notices, command 73 runs for it, and the loop
                // breaks.
                while (scanIndex < this.game.districts.size()) {
                    District district = (District) this.game.districts.elementAt(scanIndex);
                    if (district.members.size() <= 0) {
                        scanIndex++;
                        continue;
                    }
                    // notedKind4 and notedKind5 limit events 155 and 154 to one each per district
                    // pass, however many flagged members the district has.
                    int notedKind4 = 0;
                    int notedKind5 = 0;
                    int memberIndex = 0;
                    while (memberIndex < district.members.size()) {
                        Unit2 unit = (Unit2) district.members.elementAt(memberIndex);
                        int nextKind4;
                        int nextKind5;
                        if (BitUtils.testBits(unit.flags, 268435456)) {
                            if (unit.kind == 4) {
                                // Until event 197 has been shown, a kind 4 member raises 197, 198
                                // and 199 instead of 155. noted stays 0 in that case.
                                if (!this.game.hasShown(197)) {
                                    this.game.showEvent(197, this.game.districtLabel(district) + "\t" + unit.getName(), null);
                                    this.game.showEvent(198, null, new int[]{unit.id});
                                    this.game.showEvent(199, null, null);
                                    nextKind4 = notedKind4;
                                    nextKind5 = notedKind5;
                                } else {
                                    if (notedKind4 == 0) {
                                        this.game.showEvent(155, district.getName() + "\t" + unit.getName(), null);
                                    }
                                    nextKind4 = 1;
                                    nextKind5 = notedKind5;
                                }
                            } else if (unit.kind == 5) {
                                if (!this.game.hasShown(195)) {
                                    this.game.showEvent(195, this.game.districtLabel(district) + "\t" + unit.getName(), null);
                                    this.game.showEvent(196, null, new int[]{unit.id});
                                    nextKind4 = notedKind4;
                                    nextKind5 = notedKind5;
                                } else {
                                    if (notedKind5 == 0) {
                                        this.game.showEvent(154, district.getName() + "\t" + unit.getName(), null);
                                    }
                                    nextKind5 = 1;
                                    nextKind4 = notedKind4;
                                }
                            } else {
                                nextKind4 = notedKind4;
                                nextKind5 = notedKind5;
                            }
                        } else {
                            nextKind4 = notedKind4;
                            nextKind5 = notedKind5;
                        }
                        memberIndex++;
                        notedKind5 = nextKind5;
                        notedKind4 = nextKind4;
                    }
                    Command cmd = new Command(73);
                    cmd.district = district;
                    cmd.list = district.members;
                    execute(cmd);
                    break;
                }
                // Every unit's preUpdate runs before any unit's update.
                for (int unitIndex = 0; unitIndex < this.game.units.size(); unitIndex++) {
                    ((Unit2) this.game.units.elementAt(unitIndex)).preUpdate();
                }
                stage = 260;
                int activeCount = 0;
                for (int unitIndex = 0; unitIndex < this.game.units.size(); unitIndex++) {
                    Unit2 unit = (Unit2) this.game.units.elementAt(unitIndex);
                    unit.update();
                    if (unit.state == 1) {
                        if (unit.task == 0) {
                            activeCount++;
                        } else if (unit.job != 15 && unit.job != 1) {
                            activeCount++;
                        }
                    }
                    // These maxima are only ever raised here, so they hold the highest values seen
                    // across ticks.
                    if (unit.state == 0) {
                        int strength = unit.getStrength();
                        int intellect = unit.getIntellect();
                        int charm = unit.getCharm();
                        int stamina = unit.getStamina();
                        if (strength > this.game.maxStrength) {
                            this.game.maxStrength = strength;
                        }
                        if (intellect > this.game.maxIntellect) {
                            this.game.maxIntellect = intellect;
                        }
                        if (charm > this.game.maxCharm) {
                            this.game.maxCharm = charm;
                        }
                        if (stamina > this.game.maxStamina) {
                            this.game.maxStamina = stamina;
                        }
                        // For a job-15 unit that is the target of an inactive current event, the
                        // event is moved to state 7 and bit 67108864 is cleared from the unit.
                        if (unit.job == 15 && this.game.currentEvent != null && this.game.currentEvent.target == unit && !this.game.currentEvent.isActive()) {
                            this.game.currentEvent.setState(7);
                            unit.flags = BitUtils.andNot(unit.flags, 67108864);
                        }
                    }
                }
                stage = 270;
                for (int districtIndex = 0; districtIndex < this.game.districts.size(); districtIndex++) {
                    ((District) this.game.districts.elementAt(districtIndex)).update();
                }
                stage = 280;
                // This walks from the end, so removing the current unit from units during this
                // pass would not shift any unit still waiting to be visited.
                for (int unitIndex = this.game.units.size() - 1; unitIndex >= 0; unitIndex--) {
                    Unit2 unit = (Unit2) this.game.units.elementAt(unitIndex);
                    if (unit.job == 15) {
                        if (BitUtils.testBits(unit.flags, 262144)) {
                            unit.flags = BitUtils.andNot(unit.flags, 262144);
                            if (unit.kind != 5) {
                                int shared = 0;
                                for (int otherIndex = 0; otherIndex < this.game.units.size(); otherIndex++) {
                                    Unit2 other = (Unit2) this.game.units.elementAt(otherIndex);
                                    if (other != unit) {
                                        // Parents are compared slot to slot: firstParent only
                                        // against firstParent, secondParent only against
                                        // secondParent. A null slot never counts as shared.
                                        if (other.firstParent != null && other.firstParent == unit.firstParent) {
                                            shared = 1;
                                            break;
                                        }
                                        if (other.secondParent != null && other.secondParent == unit.secondParent) {
                                            shared = 1;
                                            break;
                                        }
                                    }
                                }
                                int parentsShared;
                                // Breaking out of the labelled block skips the fall-through
                                // assignment. That is how parentsShared becomes 1 when a waiting
                                // unit matches, and stays equal to shared otherwise.
                                found:{
                                    if (shared == 0) {
                                        for (int waitingIndex = 0; waitingIndex < this.game.waitingUnits.size(); waitingIndex++) {
                                            Unit2 other = (Unit2) this.game.waitingUnits.elementAt(waitingIndex);
                                            if (other != unit) {
                                                if (other.firstParent != null && other.firstParent == unit.firstParent) {
                                                    parentsShared = 1;
                                                    break found;
                                                }
                                                if (other.secondParent != null && other.secondParent == unit.secondParent) {
                                                    parentsShared = 1;
                                                    break found;
                                                }
                                            }
                                        }
                                    }
                                    parentsShared = shared;
                                }
                                // Parents are disposed only when no other unit, active or waiting,
                                // refers to either of them in the same slot.
                                if (parentsShared == 0) {
                                    this.game.dispose(unit.firstParent);
                                    this.game.dispose(unit.secondParent);
                                }
                            } else {
                                // For kind 5, the unit is replaced by a snapshot in every other
                                // unit's parent slot, active or waiting. The snapshot is archived
                                // only if at least one reference was redirected.
                                Unit3 copy = Unit3.snapshot(unit);
                                int relinked = 0;
                                for (int otherIndex = 0; otherIndex < this.game.units.size(); otherIndex++) {
                                    Unit2 other = (Unit2) this.game.units.elementAt(otherIndex);
                                    if (other != unit) {
                                        if (other.firstParent == unit) {
                                            other.firstParent = copy;
                                            relinked = 1;
                                        }
                                        if (other.secondParent == unit) {
                                            other.secondParent = copy;
                                            relinked = 1;
                                        }
                                    }
                                }
                                for (int otherIndex = 0; otherIndex < this.game.waitingUnits.size(); otherIndex++) {
                                    Unit2 other = (Unit2) this.game.waitingUnits.elementAt(otherIndex);
                                    if (other != unit) {
                                        if (other.firstParent == unit) {
                                            other.firstParent = copy;
                                            relinked = 1;
                                        }
                                        if (other.secondParent == unit) {
                                            other.secondParent = copy;
                                            relinked = 1;
                                        }
                                    }
                                }
                                if (relinked != 0) {
                                    this.game.archivedUnits.addElement(copy);
                                }
                            }
                            // Ancestors are detached and the array is replaced with an empty one
                            // rather than null, so later passes can still read its length.
                            if (unit.ancestors != null) {
                                for (int ancestorIndex = 0; ancestorIndex < unit.ancestors.length; ancestorIndex++) {
                                    if (unit.ancestors[ancestorIndex] != null) {
                                        this.game.detach(unit.ancestors[ancestorIndex]);
                                    }
                                }
                                unit.ancestors = new Unit3[0];
                            }
                            this.game.detach(unit);
                            this.game.moveOut(unit);
                        }
                        // Bit 524288 takes the unit out entirely: state 1, an empty route,
                        // detached and disposed. This is independent of the 262144 step above, and
                        // both can run in one tick.
                        if (BitUtils.testBits(unit.flags, 524288)) {
                            unit.flags = BitUtils.andNot(unit.flags, 524288);
                            unit.state = 1;
                            unit.route.clear();
                            this.game.detach(unit);
                            this.game.dispose(unit);
                        }
                        // A job-15 unit in state 0 with no home is detached and moved out.
                        if (unit.state == 0 && unit.home == null) {
                            this.game.detach(unit);
                            this.game.moveOut(unit);
                        }
                    }
                }
                stage = 290;
                // When values[19] is set and no unit counts as active, the flag is cleared, event
                // 147 is shown and command 33 runs once.
                if (this.game.data.values[19] != 0 && activeCount == 0) {
                    this.game.data.values[19] = 0;
                    this.game.showEvent(147, null, null);
                    execute(new Command(33));
                }
                stage = 300;
                // Outside hours 10 to 17, an open category 10 building with occupants is closed
                // when every occupant is resting. All of its occupants are then set to job 9.
                if (hourAfter < 10 || 17 < hourAfter) {
                    for (int buildingIndex = 0; buildingIndex < this.game.board.buildings.size(); buildingIndex++) {
                        Unit building = (Unit) this.game.board.buildings.elementAt(buildingIndex);
                        if (building.occupants.size() != 0 && building.getDef().category == 10 && !building.closed) {
                            int allResting = 1;
                            for (int occupantIndex = 0; occupantIndex < building.occupants.size(); occupantIndex++) {
                                Unit2 unit = (Unit2) building.occupants.get(occupantIndex);
                                if (unit.job != 9) {
                                    if (unit.job == 8) {
                                        boolean holiday = this.game.isHoliday();
                                        // The two holiday clauses both need energy of at least 40.
                                        // Energy from 4 to 39 passes only while
                                        // isActiveAt(hourAfter) holds. Any job other than 8 or 9
                                        // blocks the close.
                                        if (holiday && unit.energy >= 40 || !holiday && unit.energy >= 40 || unit.energy >= 4 && unit.isActiveAt(hourAfter)) {
                                            continue;
                                        }
                                    }
                                    allResting = 0;
                                }
                            }
                            if (building.closed) {
                                allResting = 1;
                            }
                            if (allResting != 0) {
                                building.closed = true;
                                for (int occupantIndex = 0; occupantIndex < building.occupants.size(); occupantIndex++) {
                                    ((Unit2) building.occupants.get(occupantIndex)).setJob(9);
                                }
                            }
                        }
                    }
                }
                // These totals are rebuilt from zero every tick, so repeated passes never add up.
                this.game.populationCount = this.game.countPopulation();
                this.game.residentCount = this.game.countResidents();
                this.game.visitorCount = this.game.countVisitors();
                this.game.completedQuests = 0;
                this.game.achievementCount = 0;
                this.game.unlockedSkills = 0;
                this.game.unlockedRecipes = 0;
                this.game.ownedItems = 0;
                for (int index = 0; index < this.game.quests.length; index++) {
                    if (this.game.quests[index] != null && this.game.quests[index].status == 2) {
                        this.game.completedQuests++;
                    }
                }
                this.game.achievementCount = this.game.countAchievements();
                for (int index = 0; index < this.game.skills.length; index++) {
                    if (this.game.skills[index] != null && this.game.skills[index].state == 1) {
                        this.game.unlockedSkills++;
                    }
                }
                for (int index = 0; index < this.game.recipes.length; index++) {
                    if (this.game.recipes[index] != null && this.game.recipes[index].state == 1) {
                        this.game.unlockedRecipes++;
                    }
                }
                for (int index = 0; index < this.game.itemDefs.length; index++) {
                    if (this.game.itemDefs[index] != null && this.game.itemDefs[index].owned == 1) {
                        this.game.ownedItems++;
                    }
                }
                stage = 310;
                if (this.game.currentEvent != null) {
                    this.game.currentEvent.update();
                }
                stage = 320;
                // This comes after the removal passes above, so a hovered unit that was just
                // removed is dropped before input reads it.
                if (this.hoverEntity != null && this.game.units.indexOf(this.hoverEntity) == -1) {
                    this.hoverEntity = null;
                }
                stage = 330;
                // autoRefresh is held false for the whole building pass and set back to true
                // afterwards. recalc and the minimap refresh then run once if any building
                // reported a change.
                this.game.board.autoRefresh = false;
                int refreshed = 0;
                for (int buildingIndex = 0; buildingIndex < this.game.board.buildings.size(); buildingIndex++) {
                    Unit building = (Unit) this.game.board.buildings.elementAt(buildingIndex);
                    if (building.update()) {
                        refreshed = 1;
                        // Each building that changed refreshes the district of its own tile at row
                        // and col.
                        this.game.board.refreshDistrict(this.game.board.tiles[building.row][building.col].district);
                    }
                }
                this.game.board.autoRefresh = true;
                stage = 340;
                if (refreshed != 0) {
                    this.game.board.recalc();
                    this.game.minimap.refresh();
                }
                stage = 350;
                // Input is read only on pass 0. Extra passes advance the world without consuming
                // presses.
                if (pass == 0) {
                    if (mode == 11) {
                        stage = 360;
                        scrollStep();
                        updateSelection(this.animFrames > 0);
                        stage = 370;
                    } else if (mode == 0) {
                        stage = 380;
                        // dragStartY counts down every tick in mode 0 and is reset to 6 when a
                        // unit is found under the touch. A hover without a fresh hit is dropped
                        // once it reaches 0.
                        this.dragStartY--;
                        if (scrollStep()) {
                            stage = 390;
                            int[] tile = getPreviewPos();
                            updateSelection(this.animFrames > 0);
                            int touchX = this.game.data.values[4];
                            int touchY = this.game.data.values[5];
                            int unitIndex = 0;
                            Unit2 unit;
                            while (true) {
                                if (unitIndex >= this.game.units.size()) {
                                    unit = null;
                                    break;
                                }
                                unit = (Unit2) this.game.units.elementAt(unitIndex);
                                // The hit box is 22 wide and 34 tall, centred on posX, with its
                                // bottom edge at posY minus level2. Example: posX 100, posY 200,
                                // level2 0 covers x 89 to 110 and y 166 to 199. The first unit in
                                // list order wins.
                                if ((unit.isVisible() && unit.state == 0 || unit.isVisible() && unit.state == 1) && Hit.inRect(touchX, touchY, (int) unit.posX - 11, (int) (unit.posY - 34.0F - unit.level2), 22, 34)) {
                                    break;
                                }
                                unitIndex++;
                            }
                            stage = 400;
                            if (this.hoverEntity != null && this.game.units.indexOf(this.hoverEntity) == -1) {
                                this.hoverEntity = null;
                            }
                            if (unit == null) {
                                if (this.hoverEntity != null) {
                                    // A tile with attribute 32 under the cursor drops the hover at
                                    // once, without waiting for dragStartY.
                                    if (this.game.board.isInside(tile[0], tile[1]) && this.game.board.tiles[tile[1]][tile[0]].hasAttribute(32)) {
                                        this.hoverEntity = null;
                                    }
                                    if (this.dragStartY <= 0) {
                                        this.hoverEntity = null;
                                    }
                                }
                            } else {
                                this.hoverEntity = unit;
                                this.dragStartY = 6;
                                this.hoverTimer = 0;
                            }
                            this.dirty = false;
                        } else if (!this.dirty && this.animFrames > 0) {
                            stage = 410;
                            int touchX = this.game.data.values[4];
                            int touchY = this.game.data.values[5];
                            int unitIndex = 0;
                            Unit2 unit;
                            while (true) {
                                if (unitIndex >= this.game.units.size()) {
                                    unit = null;
                                    break;
                                }
                                unit = (Unit2) this.game.units.elementAt(unitIndex);
                                // Outside a scroll step, only state 0 units can become the hover,
                                // while the scroll branch above also accepts state 1.
                                if (unit.isVisible() && unit.state == 0 && Hit.inRect(touchX, touchY, (int) unit.posX - 11, (int) (unit.posY - 34.0F - unit.level2), 22, 34)) {
                                    break;
                                }
                                unitIndex++;
                            }
                            stage = 420;
                            if (unit != null) {
                                this.hoverEntity = unit;
                                this.dragStartY = 6;
                                this.hoverTimer = 0;
                            }
                        }
                        // While dirty, the camera follows the hovered unit every tick. Losing the
                        // hover turns following off.
                        if (this.dirty) {
                            stage = 430;
                            if (this.hoverEntity == null) {
                                this.dirty = false;
                            } else {
                                moveCursor((int) this.hoverEntity.posX, (int) (this.hoverEntity.posY - 10.0F - this.hoverEntity.level2));
                            }
                        }
                        // A tap on a hovered unit always ends the tick with false. It opens
                        // command 27 when following, or starts tracking when not following, except
                        // for jobs 15 and 1.
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 440;
                            if (this.hoverEntity != null) {
                                if (this.dirty) {
                                    Command cmd = new Command(27);
                                    cmd.unit = this.hoverEntity;
                                    cmd.detail = this.hoverEntity.describe();
                                    execute(cmd);
                                } else if (this.hoverEntity.job != 15 && this.hoverEntity.job != 1) {
                                    trackEntity(this.hoverEntity);
                                }
                                return false;
                            }
                            stage = 450;
                            int[] tile = getPreviewPos();
                            // A tapped tile is first resolved to the anchor tile of whatever
                            // covers it: the furniture, the furniture cover, or the floor or decor
                            // link when its x is not -1. The def flags are then read from that
                            // anchor.
                            if (this.game.board.hasTile(tile[0], tile[1])) {
                                stage = 460;
                                MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                                ItemDef def = cell.getFurnitureDef();
                                if (def != null) {
                                    stage = 470;
                                    Unit building = cell.getFurniture();
                                    if (building == null) {
                                        building = cell.getFurnitureCover();
                                    }
                                    if (building != null) {
                                        cell = this.game.board.tiles[building.row][building.col];
                                        def = cell.getFurnitureDef();
                                    }
                                } else {
                                    stage = 480;
                                    def = cell.getFloorDef();
                                    if (def != null) {
                                        if (cell.floorLink != null && cell.floorLink.x != -1) {
                                            cell = this.game.board.tiles[cell.floorLink.y][cell.floorLink.x];
                                        }
                                    } else {
                                        stage = 490;
                                        def = cell.getDecorDef();
                                        if (def != null && cell.decorLink != null && cell.decorLink.x != -1) {
                                            cell = this.game.board.tiles[cell.decorLink.y][cell.decorLink.x];
                                        }
                                    }
                                }
                                stage = 500;
                                // Flag 32 sends the anchor cell to command 19. Otherwise a tile
                                // inside a district opens command 28 for that district.
                                if (def != null && def.hasFlag(32)) {
                                    stage = 510;
                                    Command cmd = new Command(19);
                                    cmd.tile = cell;
                                    return execute(cmd);
                                }
                                if (cell.district != null) {
                                    stage = 520;
                                    Command cmd = new Command(28);
                                    cmd.district = cell.district;
                                    return execute(cmd);
                                }
                            }
                        }
                    }
                }
            } else if (mode != 10 && mode != 12) {
                if (mode == 1) {
                    stage = 570;
                    GameBoard board = this.game.board;
                    if (this.baseX > 0) {
                        this.baseX--;
                    }
                    if (pass == 0) {
                        stage = 580;
                        scrollStep();
                        int[] tile = getPreviewPos();
                        updateSelection(this.animFrames > 0);
                        // baseX counts down from 40 after a placement. It is zeroed early as soon
                        // as the cursor leaves the tile just placed.
                        if (this.baseX > 0 && (tile[0] != this.cursorX2 || tile[1] != this.cursorY2)) {
                            this.baseX = 0;
                        }
                        stage = 590;
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 600;
                            ItemDef def = this.game.itemDefs[this.selectedIndex];
                            // This yields 0 when the tile lies inside reachable.
                            // reachable[0].length stands for the width of every row.
                            if ((tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1) == 0) {
                                if (!this.reachable[tile[1]][tile[0]]) {
                                    return execute(Command.message("\u4e0d\u80fd\u5728\u90a3\u91cc\u5efa\u9020"));
                                }
                                // A variant, when present, supplies the price and the inventory
                                // slot. Flags, footprint and placement still use selectedIndex.
                                int sel = this.selectedIndex;
                                Game game1e = this.game;
                                int variant = Game.variantOf(sel);
                                int itemId;
                                if (variant != -1) {
                                    itemId = variant;
                                } else {
                                    itemId = sel;
                                }
                                stage = 610;
                                MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                                int price = this.game.itemDefs[itemId].price;
                                if (price > this.game.data.funds[0]) {
                                    return execute(Command.message("\u8d44\u91d1\u4e0d\u8db3"));
                                }
                                if (def.hasFlag(64) && this.game.inventory[itemId] <= 0) {
                                    return execute(Command.message(StringUtil.format("<0>\u60a8\u8fd8\u6ca1\u6709\u8fd9\u4ef6\u7269\u54c1\u3002", def.name)));
                                }
                                // The room must keep non-negative free space after the item's
                                // footprint is subtracted. Tiles outside any district skip this
                                // check.
                                if (cell.district != null && cell.district.freeSpace() - this.game.itemDefs[this.selectedIndex].footprint() < 0) {
                                    return execute(Command.message("\u623f\u95f4\u653e\u7f6e\u7684\u4e1c\u897f\u6ee1\u4e86\n\u4e0d\u80fd\u518d\u8bbe\u7f6e\u4e1c\u897f\u4e86"));
                                }
                                stage = 620;
                                // Funds and inventory are taken before placement, and inventory
                                // never drops below 0.
                                this.game.spend(price);
                                this.game.logTransaction(1, 1, price);
                                if (def.hasFlag(64)) {
                                    this.game.inventory[itemId] = Game.max(this.game.inventory[itemId] - 1, 0);
                                }
                                int originX = cell.district != null ? cell.district.left : 0;
                                int originY = cell.district != null ? cell.district.top : 0;
                                // This snaps the tap to the last column and row of its footprint
                                // cell. The grid is aligned to the district's top-left corner, or
                                // to 0 outside a district. Example: left 4, width 2; tiles 6 and 7
                                // both become 7.
                                tile[0] = tile[0] + def.width() - 1 - (tile[0] - originX) % def.width();
                                // The same snapping on rows uses the district top and the item
                                // height.
                                tile[1] = tile[1] + def.height() - 1 - (tile[1] - originY) % def.height();
                                this.bounceOrigin = cell.district != null ? cell.district.getStyle() : 0;
                                if (def.hasFlag(33554432)) {
                                    board.placeFloorItem(this.selectedIndex, tile[0], tile[1], this.rotation);
                                    this.game.playSound(3);
                                } else {
                                    int side = this.rotation;
                                    // The four side checks run in the order 1, 2, 4, 8. Each one
                                    // tests the side left by the previous check, so a later match
                                    // overwrites an earlier one. A check applies only when the
                                    // item allows that side, the cell has wall flag 1/16, 2/32,
                                    // 4/64 or 8/128 respectively, flag 134217728 is absent and a
                                    // layout exists. The side changes when the layout offset for
                                    // the current side lands on a different tile than the
                                    // placement tile.
                                    if (BitUtils.testBits(def.rotations, 1) && (cell.hasWallFlag(1) || cell.hasWallFlag(16)) && !def.hasFlag(134217728) && def.layoutIndex != -1) {
                                        Item item = this.game.layouts[def.layoutIndex];
                                        if (item.directions != null && side < item.directions.length) {
                                            int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                            offset[0] += item.offsets[side][0];
                                            int baseY = offset[1];
                                            offset[1] = item.offsets[side][1] + baseY;
                                            int[] snapped = this.game.toTile(offset[0], offset[1]);
                                            if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                side = 0;
                                            }
                                        }
                                    }
                                    if (BitUtils.testBits(def.rotations, 2) && (cell.hasWallFlag(2) || cell.hasWallFlag(32)) && !def.hasFlag(134217728) && def.layoutIndex != -1) {
                                        Item item = this.game.layouts[def.layoutIndex];
                                        if (item.directions != null && side < item.directions.length) {
                                            int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                            offset[0] += item.offsets[side][0];
                                            int baseY = offset[1];
                                            offset[1] = item.offsets[side][1] + baseY;
                                            int[] snapped = this.game.toTile(offset[0], offset[1]);
                                            if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                side = 1;
                                            }
                                        }
                                    }
                                    if (BitUtils.testBits(def.rotations, 4) && (cell.hasWallFlag(4) || cell.hasWallFlag(64)) && !def.hasFlag(134217728) && def.layoutIndex != -1) {
                                        Item item = this.game.layouts[def.layoutIndex];
                                        if (item.directions != null && side < item.directions.length) {
                                            int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                            offset[0] += item.offsets[side][0];
                                            int baseY = offset[1];
                                            offset[1] = item.offsets[side][1] + baseY;
                                            int[] snapped = this.game.toTile(offset[0], offset[1]);
                                            if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                side = 2;
                                            }
                                        }
                                    }
                                    // finalSide only exists because the last check also has to
                                    // produce the value passed to placeFurniture. It follows the
                                    // same rule as the three checks before it.
                                    int finalSide;
                                    if (BitUtils.testBits(def.rotations, 8) && (cell.hasWallFlag(8) || cell.hasWallFlag(128)) && !def.hasFlag(134217728) && def.layoutIndex != -1) {
                                        Item item = this.game.layouts[def.layoutIndex];
                                        if (item.directions != null && side < item.directions.length) {
                                            int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                            offset[0] += item.offsets[side][0];
                                            int baseY = offset[1];
                                            offset[1] = item.offsets[side][1] + baseY;
                                            int[] snapped = this.game.toTile(offset[0], offset[1]);
                                            if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                finalSide = 3;
                                            } else {
                                                finalSide = side;
                                            }
                                        } else {
                                            finalSide = side;
                                        }
                                    } else {
                                        finalSide = side;
                                    }
                                    board.placeFurniture(this.selectedIndex, tile[0], tile[1], false, finalSide);
                                    this.game.playSound(3);
                                    if ((itemId == 126 || itemId == 336) && !this.game.hasShown(253)) {
                                        this.game.showEvent(253, null, null);
                                    }
                                }
                                // When the last owned copy of an inventory item is used, the mode
                                // ends. Otherwise availability and the highlight are refreshed for
                                // the next placement.
                                if (this.game.itemDefs[this.selectedIndex].hasFlag(64) && this.game.inventory[itemId] <= 0) {
                                    setMode(0);
                                } else {
                                    isAvailable(this.selectedIndex);
                                    setHighlight(cell);
                                }
                                this.cursorX2 = tile[0];
                                this.cursorY2 = tile[1];
                                this.baseX = 40;
                                clearSelection2();
                                if (!this.game.hasShown(119)) {
                                    this.game.showEvent(119, null, null);
                                }
                            }
                        } else {
                            Game game1f = this.game;
                            if (Game.keyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                                this.busyTimer = 0;
                            } else {
                                Game game2 = this.game;
                                if (Game.keyPressed(16)) {
                                    stage = 630;
                                    int sel = this.selectedIndex;
                                    if (mirrorCode(sel) != -1) {
                                        sel = mirrorCode(sel);
                                        int original = this.selectedIndex;
                                        int previousSide = this.rotation;
                                        this.rotation = codeIndex(original);
                                    } else {
                                        cycleRotation(sel);
                                    }
                                    isAvailable(sel);
                                    this.busyTimer = 40;
                                }
                            }
                        }
                    }
                } else if (mode == 2) {
                    stage = 640;
                    if (pass == 0) {
                        scrollStep();
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 650;
                            GameBoard board = this.game.board;
                            int[] tile = getPreviewPos();
                            // outside is 0 when the tap lies inside reachable. Unreachable taps in
                            // this mode are ignored without a message.
                            int outside = tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1;
                            stage = 660;
                            if (outside == 0 && this.reachable[tile[1]][tile[0]]) {
                                stage = 670;
                                MapTile cell = board.tiles[tile[1]][tile[0]];
                                // Removal looks in this order: furniture, furniture cover, floor
                                // object, then floor cover.
                                Unit building = cell.getFurniture();
                                if (building == null) {
                                    building = cell.getFurnitureCover();
                                }
                                if (building == null) {
                                    building = cell.getFloorObject();
                                }
                                Unit target;
                                if (building == null) {
                                    target = cell.getFloorCover();
                                } else {
                                    target = building;
                                }
                                ItemDef def;
                                if (target != null) {
                                    def = target.getItemDef();
                                } else {
                                    def = null;
                                }
                                if (def != null) {
                                    int id = def.id;
                                    Game game1g = this.game;
                                    int itemId = Game.variantOf(id);
                                    if (itemId == -1) {
                                        itemId = id;
                                    }
                                    // The removal cost is charged and logged, and items carrying
                                    // flag 64 go back to inventory under their variant id.
                                    int cost = cell.removalCost();
                                    this.game.spend(cost);
                                    this.game.logTransaction(1, 1, cost);
                                    if (def.hasFlag(64)) {
                                        this.game.inventory[itemId]++;
                                    }
                                    this.bounceOrigin = cell.district != null ? cell.district.getStyle() : 0;
                                    if (def.hasFlag(33554432)) {
                                        board.removeFloorItem(cell);
                                        this.game.playSound(4);
                                    } else {
                                        board.removeFurniture(cell);
                                        this.game.playSound(4);
                                    }
                                    enterRoadMode();
                                    clearSelection2();
                                    setHighlight(cell);
                                    if (!this.game.hasShown(113)) {
                                        this.game.showEvent(113, null, null);
                                    }
                                }
                            }
                        } else {
                            Game game1h = this.game;
                            if (Game.keyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                            }
                        }
                    }
                } else if (mode == 4) {
                    stage = 680;
                    if (pass == 0) {
                        scrollStep();
                        stage = 690;
                        int[] tile = getPreviewPos();
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 700;
                            int outside;
                            if (tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0]) {
                                outside = 0;
                            } else {
                                outside = 1;
                            }
                            if (outside == 0) {
                                // dragX == -1 means no first corner yet. The first tap stores a
                                // corner and the second tap builds.
                                if (this.dragX == -1) {
                                    stage = 710;
                                    int districtIndex = 0;
                                    District district;
                                    while (true) {
                                        if (districtIndex >= this.game.districts.size()) {
                                            district = null;
                                            break;
                                        }
                                        district = (District) this.game.districts.elementAt(districtIndex);
                                        if (district.contains(tile[0], tile[1])) {
                                            break;
                                        }
                                        districtIndex++;
                                    }
                                    if (outside == 0 && district != null && this.reachable[tile[1]][tile[0]]) {
                                        // The corner is rounded down to even coordinates. Example:
                                        // tap (5, 7) stores (4, 6).
                                        int roomX = tile[0] % 2 == 0 ? tile[0] : tile[0] - 1;
                                        int roomY = tile[1] % 2 == 0 ? tile[1] : tile[1] - 1;
                                        this.dragX = roomX;
                                        this.cursorY = roomY;
                                    }
                                } else {
                                    stage = 720;
                                    int cost = roomCost(this.selectedIndex);
                                    stage = 730;
                                    if (cost > this.game.data.funds[0]) {
                                        return execute(Command.message("\u8d44\u91d1\u4e0d\u8db3"));
                                    }
                                    stage = 740;
                                    this.game.spend(cost);
                                    this.game.logTransaction(1, 1, cost);
                                    stage = 750;
                                    stage = 760;
                                    this.game.board.autoRefresh = false;
                                    ItemDef[] units = this.game.itemDefs;
                                    int sel = this.selectedIndex;
                                    stage = 770;
                                    // The district is read from the stored corner, which the first
                                    // tap only accepted inside a district.
                                    District district = this.game.board.tiles[this.cursorY][this.dragX].district;
                                    stage = 780;
                                    Vector vector = findHighlightedTiles();
                                    if (vector != null) {
                                        stage = 109;
                                        System.currentTimeMillis();
                                        for (int tileIndex = 0; tileIndex < vector.size(); tileIndex++) {
                                            int[] pos = (int[]) vector.elementAt(tileIndex);
                                            MapTile cell = this.game.board.tiles[pos[1]][pos[0]];
                                            // Among the highlighted tiles, only those with an odd
                                            // x and an odd y receive a tile, and only where
                                            // canPlaceAt allows it.
                                            if (pos[0] % 2 != 0 && pos[1] % 2 != 0 && this.game.canPlaceAt(this.selectedIndex, cell.col, cell.row)) {
                                                this.game.board.placeTile(this.selectedIndex, pos[0], pos[1]);
                                            }
                                        }
                                        this.game.playSound(3);
                                    }
                                    stage = 790;
                                    this.game.board.autoRefresh = true;
                                    district.refresh();
                                    this.game.board.refreshDistrict(district);
                                    this.game.board.rebuild(true);
                                    resetCursor();
                                    clearSelection2();
                                    stage = 800;
                                    int extend = 0;
                                    Vector vector1 = null;
                                    stage = 810;
                                    if (mode == 4) {
                                        MapTile cell = this.game.board.tiles[this.cursorY][this.dragX];
                                        if (cell.district != null) {
                                            Vector candidates = this.game.tilesInRect(cell.col, cell.row, cell.district.left, cell.district.top, cell.district.width, cell.district.height);
                                            // The list is filtered from the end, so each removal
                                            // leaves the candidates still to be checked in place.
                                            for (int candidateIndex = candidates.size() - 1; candidateIndex >= 0; candidateIndex--) {
                                                MapTile candidate = (MapTile) candidates.elementAt(candidateIndex);
                                                if (!this.game.canPlaceAt(17, candidate.col, candidate.row)) {
                                                    candidates.removeElementAt(candidateIndex);
                                                }
                                            }
                                            // Extension with item 17 is offered only when the
                                            // corner cell lacks wall flag 256 and at least one
                                            // candidate survived.
                                            extend = !cell.hasWallFlag(256) ? 1 : 0;
                                            vector1 = candidates;
                                        }
                                    }
                                    stage = 820;
                                    if (extend == 1) {
                                        if (vector1.size() > 0) {
                                            beginPlacement(17, vector1);
                                        } else {
                                            isAvailable(this.selectedIndex);
                                        }
                                    } else {
                                        isAvailable(this.selectedIndex);
                                    }
                                }
                            }
                        } else {
                            Game game1i = this.game;
                            if (Game.keyPressed(3)) {
                                // Back first drops a chosen corner. Only a second back leaves the
                                // mode.
                                if (this.dragX == -1) {
                                    this.game.clearMessage();
                                    setMode(0);
                                } else {
                                    this.dragX = -1;
                                }
                            }
                        }
                    }
                } else if (mode == 5) {
                    stage = 840;
                    if (pass == 0) {
                        scrollStep();
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 850;
                            int[] tile = getPreviewPos();
                            if ((tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1) == 0) {
                                if (!this.reachable[tile[1]][tile[0]]) {
                                    return execute(Command.message("\u4e0d\u80fd\u7834\u574f\u90a3\u91cc"));
                                }
                                stage = 860;
                                GameBoard board = this.game.board;
                                board.autoRefresh = false;
                                MapTile cell = board.tiles[tile[1]][tile[0]];
                                ItemDef def = cell.getDecorDef();
                                Unit building = cell.getDecorObject();
                                if (building == null) {
                                    building = cell.getDecorCover();
                                }
                                // The removal cost is charged before the layer is inspected. A
                                // tile with no decor def falls through to removeAt.
                                int cost = cell.removalCost();
                                this.game.spend(cost);
                                this.game.logTransaction(1, 1, cost);
                                if (def != null) {
                                    int id = def.id;
                                    Game game1j = this.game;
                                    Game.variantOf(id);
                                    // Inventory is credited only when an actual decor object or
                                    // cover was found and the def carries flag 64.
                                    if (building != null && def.hasFlag(64)) {
                                        this.game.inventory[def.id]++;
                                    }
                                }
                                this.bounceOrigin = cell.district != null ? cell.district.getStyle() : 0;
                                if (def != null) {
                                    board.removeDecor(cell);
                                } else {
                                    removeAt(cell.col, cell.row);
                                }
                                this.game.playSound(4);
                                board.autoRefresh = true;
                                this.game.board.refreshDistrict(cell.district);
                                board.rebuild(true);
                                resetCursor();
                                enterWallMode();
                                clearSelection2();
                                setHighlight(cell);
                                // Event 117 is tied to the removeAt path, not to decor removal.
                                if (def == null && !this.game.hasShown(117)) {
                                    this.game.showEvent(117, null, null);
                                }
                            }
                        } else {
                            Game game1k = this.game;
                            if (Game.keyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                            } else {
                                Game game2b = this.game;
                                if (Game.keyPressed(16)) {
                                    // This mode only toggles between rotations 0 and 1.
                                    this.rotation = (this.rotation + 1) % 2;
                                    this.busyTimer = 40;
                                }
                            }
                        }
                    }
                } else if (mode == 6) {
                    stage = 870;
                    if (pass == 0) {
                        scrollStep();
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 880;
                            int[] tile = getPreviewPos();
                            if ((tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1) == 0) {
                                stage = 890;
                                MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                                if (!this.reachable[tile[1]][tile[0]]) {
                                    return execute(Command.message("\u4e0d\u80fd\u5728\u90a3\u91cc\u5efa\u9020"));
                                }
                                // A district with no door slots refuses doors on any of its tiles.
                                if (cell.district != null && cell.district.doorSlots() == 0) {
                                    return execute(Command.message("\u8fd9\u91cc\u4e0d\u80fd\u8bbe\u7f6e\n\u95e8"));
                                }
                                int col = tile[0];
                                int row = tile[1];
                                // Placement goes ahead unless rotation 0 already has a top door or
                                // rotation 3 already has a left door. Rotations 1 and 2 always
                                // pass this test.
                                int freeSide = this.rotation == 0 && cell.topDoor != null ? 0 : 1;
                                if ((this.rotation == 3 && cell.leftDoor != null ? 0 : freeSide) != 0) {
                                    ItemDef doorDef = this.game.board.tiles[row][col].getDoorDef();
                                    if (doorDef != null && doorDef.doorItem != -1) {
                                        ItemDef doorItem = this.game.itemDefs[doorDef.doorItem];
                                        ItemDef linked = this.game.itemDefs[doorItem.linkedItem];
                                        // A linked item priced at 0 skips the funds check.
                                        // Otherwise the player must hold at least the full price
                                        // before anything is spent.
                                        if (linked.price != 0 && this.game.data.funds[0] < linked.price) {
                                            return alert("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u94b1");
                                        }
                                        this.game.spend(linked.price);
                                        this.game.logTransaction(1, 1, linked.price);
                                        autoConnect(col, row);
                                        this.game.playSound(3);
                                        this.game.clearMessage();
                                        setMode(0);
                                    }
                                }
                            }
                        } else {
                            Game game1l = this.game;
                            if (Game.keyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                            } else {
                                Game game2c = this.game;
                                if (Game.keyPressed(16)) {
                                    cycleRotation(this.selectedIndex);
                                    this.busyTimer = 40;
                                }
                            }
                        }
                    }
                } else if (mode == 7) {
                    stage = 900;
                    if (pass == 0) {
                        scrollStep();
                        stage = 910;
                        if (this.uiState.wasPressed(1048576)) {
                            int[] tile = getPreviewPos();
                            if ((tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1) == 0) {
                                stage = 920;
                                if (!this.reachable[tile[1]][tile[0]]) {
                                    return execute(Command.message("\u4e0d\u80fd\u5728\u90a3\u91cc\u5efa\u9020"));
                                }
                                int sel = this.selectedIndex;
                                Game game1m = this.game;
                                int variant = Game.variantOf(sel);
                                int itemId;
                                if (variant != -1) {
                                    itemId = variant;
                                } else {
                                    itemId = sel;
                                }
                                stage = 930;
                                MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                                ItemDef def = this.game.itemDefs[this.selectedIndex];
                                // Mode 7 reads the price from selectedIndex itself, not from its
                                // variant. A full room (free space 0 or less) is refused
                                // regardless of the item's size.
                                if (def.price > this.game.data.funds[0]) {
                                    return execute(Command.message("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u8d44\u91d1"));
                                }
                                if (def.hasFlag(64) && this.game.inventory[itemId] <= 0) {
                                    return execute(Command.message(StringUtil.format("<0>\u60a8\u8fd8\u6ca1\u6709\u8fd9\u4ef6\u7269\u54c1\u3002", def.name)));
                                }
                                if (cell.district != null && cell.district.freeSpace() <= 0) {
                                    return execute(Command.message("\u623f\u95f4\u653e\u7f6e\u7684\u4e1c\u897f\u6ee1\u4e86\n\u4e0d\u80fd\u518d\u8bbe\u7f6e\u4e1c\u897f\u4e86"));
                                }
                                if (def.hasFlag(64)) {
                                    this.game.inventory[itemId] = Game.max(this.game.inventory[itemId] - 1, 0);
                                }
                                // The side passed to placeDecor comes from nextOpenSide for the
                                // current rotation, not from the rotation directly.
                                int slot = nextOpenSide(cell, this.rotation);
                                this.bounceOrigin = cell.district != null ? cell.district.getStyle() : 0;
                                this.game.board.placeDecor(this.selectedIndex, tile[0], tile[1], false, slot);
                                if (this.game.itemDefs[this.selectedIndex].hasFlag(64) && this.game.inventory[itemId] <= 0) {
                                    setMode(0);
                                } else {
                                    prepareDecor(this.selectedIndex);
                                    setHighlight(cell);
                                }
                                this.game.playSound(3);
                                if (!this.game.hasShown(119)) {
                                    this.game.showEvent(119, null, null);
                                }
                                clearSelection2();
                            }
                        } else {
                            Game game1n = this.game;
                            if (Game.keyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                            } else {
                                Game game2d = this.game;
                                if (Game.keyPressed(16)) {
                                    cycleRotation(this.selectedIndex);
                                    this.busyTimer = 40;
                                }
                            }
                        }
                    }
                } else if (mode == 8) {
                    stage = 940;
                    if (pass == 0) {
                        scrollStep();
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 950;
                            int[] tile = getPreviewPos();
                            if ((tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1) == 0 && this.reachable[tile[1]][tile[0]]) {
                                stage = 960;
                                GameBoard board = this.game.board;
                                int col = tile[0];
                                int row = tile[1];
                                // The first tap picks an object up and the second tap drops it.
                                // hoverTile holds the anchor tile between the two taps.
                                if (this.hoverTile == null) {
                                    stage = 970;
                                    this.hoverTile = this.game.board.tiles[row][col];
                                    this.selectedIndex = this.hoverTile.getFurnitureId();
                                    if (this.selectedIndex == -1) {
                                        if (this.hoverTile.getFurniture() != null) {
                                            this.selectedIndex = this.hoverTile.getFurniture().getItemId();
                                            this.rotation = this.hoverTile.getFurnitureRotation();
                                        }
                                        this.rotation = this.hoverTile.getFurnitureRotation();
                                    } else {
                                        Unit building = this.hoverTile.getFurnitureCover();
                                        if (building != null) {
                                            this.hoverTile = this.game.board.tiles[building.row][building.col];
                                            this.rotation = this.hoverTile.getFurnitureRotation();
                                        }
                                    }
                                    // Decor is tried only if no furniture was found, and floor
                                    // only if neither furniture nor decor was found. Each fallback
                                    // also replaces the rotation.
                                    if (this.selectedIndex == -1) {
                                        this.selectedIndex = this.hoverTile.getDecorId();
                                        if (this.hoverTile.getDecorObject() != null) {
                                            this.selectedIndex = this.hoverTile.getDecorObject().getItemId();
                                        }
                                        this.rotation = this.hoverTile.getDecorRotation();
                                    }
                                    if (this.selectedIndex == -1) {
                                        this.selectedIndex = this.hoverTile.getFloorId();
                                        if (this.hoverTile.getFloorObject() != null) {
                                            this.selectedIndex = this.hoverTile.getFloorObject().getItemId();
                                        }
                                        this.rotation = this.hoverTile.getFloorRotation();
                                    }
                                    if (this.selectedIndex != -1) {
                                        if (this.game.itemDefs[this.selectedIndex].hasFlag(Integer.MIN_VALUE)) {
                                            pickDecor(this.selectedIndex);
                                        } else {
                                            pickItem(this.selectedIndex);
                                            setCursorColors(Game.palette[16], Game.palette[frameOffsets[this.mode][1]]);
                                        }
                                    }
                                } else {
                                    stage = 980;
                                    MapTile cell = this.game.board.tiles[row][col];
                                    ItemDef def = this.hoverTile.getFurnitureDef();
                                    if (def == null) {
                                        def = this.hoverTile.getDecorDef();
                                    }
                                    ItemDef movedDef;
                                    if (def == null) {
                                        movedDef = this.hoverTile.getFloorDef();
                                    } else {
                                        movedDef = def;
                                    }
                                    MapTile anchor = this.hoverTile;
                                    // The top flag bit selects the decor path and flag 33554432
                                    // the floor path. Anything else moves as furniture.
                                    if (movedDef.hasFlag(Integer.MIN_VALUE)) {
                                        stage = 990;
                                        // The destination layer must be empty for the move to
                                        // happen. finishMove runs either way and ends the move.
                                        if (cell.getDecorDef() == null) {
                                            int cost = movedDef.price;
                                            // The move fee is half the item price inside the same
                                            // district and the full price across districts.
                                            // Example: price 300 gives 150 in the same district
                                            // and 300 across districts. Price 301 in the same
                                            // district gives 150.
                                            int fee = (this.hoverTile.district != cell.district ? cost * 2 : cost) / 2;
                                            if (this.game.data.funds[0] < fee) {
                                                return alert("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u94b1");
                                            }
                                            this.game.spend(fee);
                                            this.game.logTransaction(1, 1, fee);
                                            board.removeDecor(anchor);
                                            clearSelection2();
                                            cell.getDecorDef();
                                            // -t % w is zero exactly when t is a multiple of w.
                                            // Such a coordinate is pushed forward by w / 2.
                                            // Example: width 2 moves tile 6 to 7 and leaves tile 7
                                            // alone.
                                            tile[0] = -tile[0] % this.game.itemDefs[this.selectedIndex].width() == 0 ? tile[0] + this.game.itemDefs[this.selectedIndex].width() / 2 : tile[0];
                                            tile[1] = -tile[1] % this.game.itemDefs[this.selectedIndex].height() == 0 ? tile[1] + this.game.itemDefs[this.selectedIndex].height() / 2 : tile[1];
                                            MapTile dest = this.game.board.tiles[tile[1]][tile[0]];
                                            ItemDef[] units = this.game.itemDefs;
                                            int sel = this.selectedIndex;
                                            int slot = nextOpenSide(dest, this.rotation);
                                            board.placeDecor(this.selectedIndex, tile[0], tile[1], false, slot);
                                            this.cursorX2 = tile[0];
                                            this.cursorY2 = tile[1];
                                            this.baseX = 40;
                                            clearSelection2();
                                        }
                                        finishMove();
                                    } else {
                                        if (movedDef.hasFlag(33554432)) {
                                            stage = 1000;
                                            if (cell.getFloorDef() == null) {
                                                int cost = movedDef.price;
                                                int fee = (this.hoverTile.district != cell.district ? cost * 2 : cost) / 2;
                                                if (this.game.data.funds[0] < fee) {
                                                    return alert("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u94b1");
                                                }
                                                this.game.spend(fee);
                                                this.game.logTransaction(1, 1, fee);
                                                board.removeFloorItem(anchor);
                                                clearSelection2();
                                                cell.getFloorDef();
                                                tile[0] = -tile[0] % this.game.itemDefs[this.selectedIndex].width() == 0 ? tile[0] + this.game.itemDefs[this.selectedIndex].width() / 2 : tile[0];
                                                tile[1] = -tile[1] % this.game.itemDefs[this.selectedIndex].height() == 0 ? tile[1] + this.game.itemDefs[this.selectedIndex].height() / 2 : tile[1];
                                                board.placeFloorItem(this.selectedIndex, tile[0], tile[1], this.rotation);
                                                this.cursorX2 = tile[0];
                                                this.cursorY2 = tile[1];
                                                this.baseX = 40;
                                                clearSelection2();
                                            }
                                            finishMove();
                                        } else {
                                            stage = 1010;
                                            if (cell.getFurnitureDef() == null) {
                                                int cost = movedDef.price;
                                                int fee = (this.hoverTile.district != cell.district ? cost * 2 : cost) / 2;
                                                if (this.game.data.funds[0] < fee) {
                                                    return alert("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u94b1");
                                                }
                                                this.game.spend(fee);
                                                this.game.logTransaction(1, 1, fee);
                                                Vector vector;
                                                // For layout 18, kind-0 occupants working at the old
                                                // building are unhooked before it is removed. They
                                                // are reassigned after it has been placed again.
                                                if (this.game.itemDefs[this.selectedIndex].layoutIndex == 18) {
                                                    Vector vector1 = new Vector<>();
                                                    Unit building = anchor.getFurniture();
                                                    Unit building1;
                                                    if (building == null) {
                                                        building1 = anchor.getFurnitureCover();
                                                    } else {
                                                        building1 = building;
                                                    }
                                                    if (building1 != null) {
                                                        for (int occupantIndex = 0; occupantIndex < building1.occupants.size(); occupantIndex++) {
                                                            Unit2 unit = (Unit2) building1.occupants.get(occupantIndex);
                                                            if (unit.kind == 0 && building1 == unit.workplace) {
                                                                unit.workplace.occupants.remove(unit);
                                                                unit.workplace = null;
                                                                vector1.addElement(unit);
                                                            }
                                                        }
                                                    }
                                                    vector = vector1;
                                                } else {
                                                    vector = null;
                                                }
                                                board.removeFurniture(anchor);
                                                clearSelection2();
                                                cell.getFurnitureDef();
                                                tile[0] = -tile[0] % this.game.itemDefs[this.selectedIndex].width() == 0 ? tile[0] + this.game.itemDefs[this.selectedIndex].width() / 2 : tile[0];
                                                tile[1] = -tile[1] % this.game.itemDefs[this.selectedIndex].height() == 0 ? tile[1] + this.game.itemDefs[this.selectedIndex].height() / 2 : tile[1];
                                                int side = this.rotation;
                                                if (BitUtils.testBits(movedDef.rotations, 1) && (cell.hasWallFlag(1) || cell.hasWallFlag(16)) && !movedDef.hasFlag(134217728) && movedDef.layoutIndex != -1) {
                                                    Item item = this.game.layouts[movedDef.layoutIndex];
                                                    if (item.directions != null && side < item.directions.length) {
                                                        int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                                        offset[0] += item.offsets[side][0];
                                                        int baseY = offset[1];
                                                        offset[1] = item.offsets[side][1] + baseY;
                                                        int[] snapped = this.game.toTile(offset[0], offset[1]);
                                                        if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                            side = 0;
                                                        }
                                                    }
                                                }
                                                if (BitUtils.testBits(movedDef.rotations, 2) && (cell.hasWallFlag(2) || cell.hasWallFlag(32)) && !movedDef.hasFlag(134217728) && movedDef.layoutIndex != -1) {
                                                    Item item = this.game.layouts[movedDef.layoutIndex];
                                                    if (item.directions != null && side < item.directions.length) {
                                                        int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                                        offset[0] += item.offsets[side][0];
                                                        int baseY = offset[1];
                                                        offset[1] = item.offsets[side][1] + baseY;
                                                        int[] snapped = this.game.toTile(offset[0], offset[1]);
                                                        if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                            side = 1;
                                                        }
                                                    }
                                                }
                                                if (BitUtils.testBits(movedDef.rotations, 4) && (cell.hasWallFlag(4) || cell.hasWallFlag(64)) && !movedDef.hasFlag(134217728) && movedDef.layoutIndex != -1) {
                                                    Item item = this.game.layouts[movedDef.layoutIndex];
                                                    if (item.directions != null && side < item.directions.length) {
                                                        int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                                        offset[0] += item.offsets[side][0];
                                                        int baseY = offset[1];
                                                        offset[1] = item.offsets[side][1] + baseY;
                                                        int[] snapped = this.game.toTile(offset[0], offset[1]);
                                                        if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                            side = 2;
                                                        }
                                                    }
                                                }
                                                int finalSide;
                                                if (BitUtils.testBits(movedDef.rotations, 8) && (cell.hasWallFlag(8) || cell.hasWallFlag(128)) && !movedDef.hasFlag(134217728) && movedDef.layoutIndex != -1) {
                                                    Item item = this.game.layouts[movedDef.layoutIndex];
                                                    if (item.directions != null && side < item.directions.length) {
                                                        int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                                        offset[0] += item.offsets[side][0];
                                                        int baseY = offset[1];
                                                        offset[1] = item.offsets[side][1] + baseY;
                                                        int[] snapped = this.game.toTile(offset[0], offset[1]);
                                                        if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                            finalSide = 3;
                                                        } else {
                                                            finalSide = side;
                                                        }
                                                    } else {
                                                        finalSide = side;
                                                    }
                                                } else {
                                                    finalSide = side;
                                                }
                                                board.placeFurniture(this.selectedIndex, tile[0], tile[1], false, finalSide);
                                                this.cursorX2 = tile[0];
                                                this.cursorY2 = tile[1];
                                                this.baseX = 40;
                                                clearSelection2();
                                                if (vector != null) {
                                                    for (int unitIndex = 0; unitIndex < vector.size(); unitIndex++) {
                                                        ((Unit2) vector.elementAt(unitIndex)).reassign();
                                                    }
                                                }
                                            }
                                            finishMove();
                                        }
                                    }
                                }
                            }
                        } else {
                            Game game1o = this.game;
                            if (Game.keyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                            } else {
                                Game game2e = this.game;
                                if (Game.keyPressed(16)) {
                                    // Mirroring swaps selectedIndex for its mirror, takes the
                                    // rotation from codeIndex of the old code, and picks up again
                                    // by the new code's layer.
                                    if (mirrorCode(this.selectedIndex) != -1) {
                                        int mirrored = mirrorCode(this.selectedIndex);
                                        int original = this.selectedIndex;
                                        int previousSide = this.rotation;
                                        this.rotation = codeIndex(original);
                                        this.selectedIndex = mirrored;
                                        if (this.game.itemDefs[this.selectedIndex].hasFlag(Integer.MIN_VALUE)) {
                                            pickDecor(this.selectedIndex);
                                        } else {
                                            pickItem(this.selectedIndex);
                                        }
                                    } else {
                                        cycleRotation(this.selectedIndex);
                                    }
                                    this.busyTimer = 40;
                                }
                            }
                        }
                    }
                }
            } else if (pass == 0) {
                stage = 530;
                scrollStep();
                if (this.uiState.wasPressed(1048576)) {
                    stage = 540;
                    int[] tile = getPreviewPos();
                    if (this.game.board.isInside(tile[0], tile[1])) {
                        MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                        if (cell.district != null) {
                            District district = null;
                            // values[32] of -1 means no district is reserved. Otherwise it indexes
                            // districts, and that district is refused as a target.
                            if (this.game.data.values[32] != -1) {
                                district = (District) this.game.districts.elementAt(this.game.data.values[32]);
                            }
                            // Only a district with no occupants can be chosen.
                            if (cell.district.occupants.size() > 0) {
                                stage = 550;
                                return execute(Command.message("\u6ca1\u6709\u7a7a\u7f6e\u7684\u623f\u5c4b\u4e86"));
                            }
                            if (district != null && cell.district == district) {
                                stage = 550;
                                return execute(Command.message("\u53c2\u89c2\u4f1a\u6b63\u5728\u8fdb\u884c\u4e2d"));
                            }
                            String text = "";
                            if (mode == 10) {
                                text = StringUtil.format("<0>\n\u8981\u642c\u5bb6\u5417?", cell.district.getName());
                            } else if (mode == 12) {
                                text = StringUtil.format("<0>\n\u8981\u5165\u4f4f\u5417?", cell.district.getName());
                            }
                            // The confirm is kept in currentAction so the next tick can read the
                            // answer at the top of tick.
                            this.currentAction = Command.confirm(text, "\u786e\u8ba4\t\u53d6\u6d88");
                            return execute(this.currentAction);
                        }
                    }
                }
                Game game1p = this.game;
                if (Game.keyPressed(3)) {
                    this.game.clearMessage();
                    setMode(0);
                }
                // This runs on the tick after the confirm was answered. The target tile and
                // district are looked up again from the preview position at this point.
                if (retreat != 0) {
                    int[] tile = getPreviewPos();
                    if (this.game.board.isInside(tile[0], tile[1])) {
                        MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                        if (cell.district != null) {
                            if (this.game.data.values[32] != -1) {
                                this.game.districts.elementAt(this.game.data.values[32]);
                            }
                            // Mode 10 charges a fixed 5, logs it under category 6, and then moves
                            // the household.
                            if (mode == 10) {
                                stage = 560;
                                this.game.payFee(5);
                                this.game.logTransaction(1, 6, 5);
                                this.game.household.moveTo(cell.district);
                            } else if (mode == 12) {
                                // The unit leaves its old home both as a resident and as a
                                // district member before it is added to the new district. The home
                                // may be null, in which case there is nothing to leave.
                                District district = this.movingUnit.home;
                                if (district != null) {
                                    district.removeResident(this.movingUnit);
                                    if (district.members.contains(this.movingUnit)) {
                                        district.members.removeElement(this.movingUnit);
                                    }
                                }
                                // Clearing these four bits keeps the per-tick passes above from
                                // acting on the unit in its new home: the command 95 check, the
                                // district notices, and the 262144 and 524288 removal steps. Bit
                                // 16384 is set in their place.
                                this.movingUnit.flags = BitUtils.andNot(this.movingUnit.flags, 268435456);
                                this.movingUnit.flags = BitUtils.andNot(this.movingUnit.flags, 1073741824);
                                this.movingUnit.flags = BitUtils.andNot(this.movingUnit.flags, 262144);
                                this.movingUnit.flags = BitUtils.andNot(this.movingUnit.flags, 524288);
                                this.movingUnit.flags = BitUtils.or(this.movingUnit.flags, 16384);
                                cell.district.addResident(this.movingUnit);
                                this.game.showEvent(231, null, new int[]{this.movingUnit.id});
                                Game game2f = this.game;
                                int affinity = Game.affinityScore(this.movingUnit, cell.district) + 0;
                                Game game3 = this.game;
                                int subtotal = affinity + Game.distanceScore(this.movingUnit, cell.district);
                                Game game4 = this.game;
                                // Key money is (affinity + distance + facility) * rent * 5 / 100 -
                                // rent, with integer division. Example: scores summing to 30 with
                                // rent 100 give 150 - 100 = 50. A sum of 20 gives 0, so only sums
                                // above 20 pay out, and small rents can still truncate to 0.
                                int keyMoney = ((subtotal + Game.facilityScore(this.movingUnit, cell.district)) * cell.district.rent() * 5) / 100 - cell.district.rent();
                                if (keyMoney > 0) {
                                    this.game.earn(keyMoney);
                                    this.game.logTransaction(0, 3, keyMoney);
                                    String text = StringUtil.format("\u793c\u91d1 <co=FFFF00><0></co>\u5f97\u5230\u4e86", formatAmount("\u4e07", keyMoney));
                                    this.game.showMessage(text);
                                    this.game.showEvent(152, formatAmount("\u4e07", keyMoney), new int[]{this.movingUnit.id});
                                    this.movingUnit.keyMoney = keyMoney;
                                }
                                this.movingUnit = null;
                            }
                            this.game.clearMessage();
                            setMode(0);
                        }
                    }
                }
            }
            stage = 1020;
            if (pass == 0) {
                Game game1q = this.game;
                // Key 8 runs cancelCommand in every mode. Key 3 here only affects mode 11, since
                // the other modes handled it above.
                if (Game.keyPressed(8)) {
                    return execute(this.cancelCommand);
                }
                Game game2g = this.game;
                if (Game.keyPressed(3)) {
                    if (mode == 11) {
                        setMode(0);
                        resetCursor();
                    }
                } else {
                    Game game3b = this.game;
                    if (Game.keyPressed(7)) {
                        return execute(new Command(8));
                    }
                    Game game4b = this.game;
                    if (Game.keyPressed(14)) {
                        // values[12] toggles between 0 and 1. Turning it on shows the hint for
                        // placing in mode 1 and the hint for removal in every other mode.
                        this.game.data.values[12] = (this.game.data.values[12] + 1) % 2;
                        if (this.game.data.values[12] == 1) {
                            if (mode == 1) {
                                this.game.showHint("\u53ef\u4ee5\u5efa\u7b51\u7684\u5730\u65b9\u7528\u9ec4\u6846\u8868\u793a");
                            } else {
                                this.game.showHint("\u53ef\u4ee5\u64a4\u9664\u7684\u5730\u65b9\u7528\u9ec4\u6846\u8868\u793a");
                            }
                        } else {
                            this.game.clearMessage();
                        }
                    }
                }
            }
            stage = 1030;
            this.game.endFrame();
            stage = 1040;
            result = true;
        }
        return result;
    }

    /**
     * This steps the rotation forward, wrapping at 4, until it reaches a side whose bit is set in
     * the item's rotations. Example: rotation 1 with mask 9 moves to 3. With no allowed side, four
     * steps bring it back to where it started.
     */
    private void cycleRotation(int index) {
        for (int attempt = 0; attempt < 4; ++attempt) {
            this.rotation = (this.rotation + 1) % 4;
            if (BitUtils.testBits(this.game.itemDefs[index].rotations, 1 << this.rotation))
                break;
        }
    }

    // Links the door at tile (x, y) to the left or upper side, chosen from the rotation and the room layout.
    private boolean autoConnect(int x, int y) {
        boolean moved;
        int mode = -1;
        GameBoard board = this.game.board;
        MapTile tile = board.tiles[y][x];
        // The wall branch reads the tiles to the left and above, so x and y must both be at least
        // 1. The tile must also lie inside reachable.
        if (tile.isWall() && reachable[y][x]) {
            MapTile left = board.tiles[y][x - 1];
            MapTile up = board.tiles[y - 1][x];
            if (tile.district != null && tile.district.isEdge(x, y)) {
                // An odd rotation prefers linking left and an even rotation prefers linking up. On
                // the district edge the choice depends on containment; inside it depends on
                // whether the district borders that neighbour.
                if (rotation % 2 == 1) {
                    if (tile.district.containsTile(left)) {
                        mode = 0;
                    } else {
                        mode = 1;
                    }
                } else if (rotation % 2 == 0) {
                    if (tile.district.containsTile(up)) {
                        mode = 1;
                    } else {
                        mode = 0;
                    }
                }
            } else if (tile.district != null) {
                if (rotation % 2 == 1) {
                    if (tile.district.borders(left)) {
                        mode = 0;
                    } else {
                        mode = 1;
                    }
                } else if (rotation % 2 == 0) {
                    if (tile.district.borders(up)) {
                        mode = 1;
                    } else {
                        mode = 0;
                    }
                }
            }
        } else if (tile.getDoorId(0) != -1) {
            mode = 1;
        } else if (tile.getDoorId(3) != -1) {
            mode = 0;
        }
        // linkLeft and linkUp return the tile whose district is refreshed below. The door link is
        // stored on the original tile at (x, y).
        if (mode == 0) {
            int block = tile.getDoorId(3);
            tile = board.linkLeft(block, x, y, 10);
            board.tiles[y][x].setDoorLink(3, this.game.itemDefs[block].linkedItem);
            moved = true;
        } else if (mode == 1) {
            int block = tile.getDoorId(0);
            tile = board.linkUp(block, x, y, 5);
            board.tiles[y][x].setDoorLink(0, this.game.itemDefs[block].linkedItem);
            moved = true;
        } else {
            moved = false;
        }
        if (moved == true && tile.district != null) {
            tile.district.refresh();
        }
        return false;
    }

}
