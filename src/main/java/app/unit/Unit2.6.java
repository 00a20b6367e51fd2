package app.unit;

import engine.Game;
import app.model.GroupRecord;
import app.model.ItemRecord;
import app.model.UnitRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Tileset;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ObjectList;
import ralrarex.android.util.StringUtil;

public final class Unit2 extends Unit3 {

  private static Game game;
  public int extraStat;
  public District owner;
  public MapTile cell;
  public MapTile nextCell;
  public int actionSlot;
  public int level;
  public MapTile currentCell;
  public float posX;
  public int attackRange;
  public float posY;
  /**
   * List positions written by save() from indexOf on game.map.tileSlots, game.unitList and
   * game.owners. They stay valid only if those lists load in the same order.
   */
  private int savedActionIndex;
  private int savedTargetIndex;
  private int savedAssistantIndex;
  private int savedOwnerIndex;
  // Links read by load(), as {kind, uid} pairs, resolved once all units exist
  private ObjectList pendingLinks;
  public int layer;
  public float speedX;
  public float speed2;
  public int group;
  public Unit currentAction;
  public Unit target;
  public Unit2 assistant;
  public boolean active;
  public int timer;
  public int actionType;
  public int actionAmount;
  public int actionPending;
  public int kind;
  public int subKind;
  public int tileY;
  public int moveX;
  public int moveY;
  public int tileX;
  public int defense;
  public int health;
  // Ring buffer of recent positions, used to smooth the drawn position
  private int historyIndex = 0;
  private int historyCount = 0;
  private float[][] positionHistory;
  public ObjectList animation;
  public int equipIndex;
  public ObjectList attackTarget;
  public int attackState;
  public int attemptCount;
  public ObjectList extraIds;
  public int conditionLevel;
  public int actionId;
  public int extraFlags;
  public int conditionType;
  public int familyDate0;
  public int familyDate1;
  public int joinDate0;
  public int joinDate1;
  public ObjectList actionQueue;
  private int tickOffset;
  public int tick;
  public int dir;
  public ObjectList animQueue;
  public Unit2 leader;
  public Unit3 dam;
  public Unit3 follower;
  public Unit2[] children2;
  public int homeIndex;
  public int homeIndex2;
  public int statValue;
  public int[] cooldowns;
  public int attackResult;
  public int flags2;
  public int[] costs;
  public int kills;
  public int cooldown3;

  public final void marry(Unit3 partner) {
    int recordIndex = 0;
    Unit2 spouse = game.findUnitById(partner.uid);
    if (spouse != null) {
      int unitType;
      // Both partners end up with the higher unitType, e.g. 2 and 5 give 5.
      if (this.unitType > partner.unitType) {
        unitType = this.unitType;
      } else {
        unitType = partner.unitType;
      }

      this.unitType = unitType;
      District oldOwner = spouse.owner;
      oldOwner.evictUnit(spouse);
      // Bit 262144 is cleared for the spouse and for every member moved below, so none keeps it
      // after leaving the old district.
      spouse.flags2 = BitUtils.andNot(spouse.flags2, 262144);
      oldOwner.pendingUnits.removeElement(spouse);

      spouse.unitType = unitType;
      spouse.tier = partner.tier;
      spouse.cost = partner.cost;
      spouse.leader = this;
      spouse.mode = 0;
      spouse.prefix = this.prefix;
      spouse.attachTo(this.owner);
      spouse.reset();
      spouse.handleEvent(0);

      // Releases every existing child of this unit. The array itself is replaced with an empty one
      // after both branches.
      for (int i = 0; i < this.children.length; ++i) {
        if (this.children[i] != null) {
          game.releaseUnit(this.children[i]);
        }
      }

      // If the old district has no units left, this stays true and the owner still gets flag bit
      // 1.
      boolean allRetired = true;
      for (int i = 0; i < oldOwner.units.size(); ++i) {
        if (((Unit2) oldOwner.units.elementAt(i)).mode != 3) {
          allRetired = false;
          break;
        }
      }

      // When only retired members are left, the whole household moves along
      if (allRetired) {
        for (int i = 0; i < oldOwner.units.size(); ++i) {
          Unit2 member = (Unit2) oldOwner.units.elementAt(i);
          member.owner.evictUnit(member);
          member.attachTo(this.owner);
          oldOwner.pendingUnits.removeElement(member);
          member.flags2 = BitUtils.andNot(member.flags2, 262144);
          member.reset();
          member.handleEvent(0);
        }

        this.owner.flags = BitUtils.or(this.owner.flags, 1);
      }

      for (int i = 0; i < game.unitList.size(); ++i) {
        Unit2 other = (Unit2) game.unitList.elementAt(i);
        if (other != this && other != spouse && other.category != spouse.category) {
          for (int j = 0; j < other.children.length; ++j) {
            if (other.children[j] != null && other.children[j] == spouse) {
              other.children[j] = null;
            }
          }

          other.pruneBuildQueue();
        }
      }

      // Walks backwards so that removeAt does not shift an element that has not been checked yet
      // into the current index.
      for (int i = spouse.actionQueue.size - 1; i >= 0; --i) {
        if (((Creature) spouse.actionQueue.elements[i]).template.count == 0) {
          spouse.actionQueue.removeAt(i);
        }
      }
    } else {
      spouse = new Unit2(0, partner.dataIndex);
      spouse.valueB = partner.valueB;
      spouse.valueA = partner.valueA;
      spouse.flag = partner.flag;
      spouse.attackPower = partner.attackPower;
      spouse.defensePower = partner.defensePower;
      spouse.rangeMin = partner.rangeMin;
      spouse.rangeMax = partner.rangeMax;
      spouse.speed = partner.speed;
      spouse.extraValueA = partner.extraValueA;
      spouse.extraValueB = partner.extraValueB;
      spouse.primarySlot = partner.primarySlot;
      spouse.secondarySlot = partner.secondarySlot;
      spouse.tertiarySlot = partner.tertiarySlot;
      spouse.quaternarySlot = partner.quaternarySlot;
      spouse.extraSlotA = partner.extraSlotA;
      spouse.extraSlotB = partner.extraSlotB;
      spouse.era = partner.era;
      spouse.panelHeight = partner.panelHeight;
      spouse.category = partner.category;
      spouse.prefix = this.prefix;
      spouse.name = partner.name;
      spouse.unitType = partner.unitType;
      spouse.tier = partner.tier;
      spouse.cost = partner.cost;
      spouse.rank = partner.rank;
      spouse.leader = this;
      spouse.mode = 0;
      spouse.prefix = this.prefix;
      spouse.attachTo(this.owner);

      // The copy joins game.unitList only when the partner was one of this unit's own children,
      // and only after that child was released.
      for (int i = 0; i < this.children.length; ++i) {
        if (this.children[i] != null) {
          game.releaseUnit(this.children[i]);
          if (this.children[i] == partner) {
            game.unitList.addElement(spouse);
          }
        }
      }
    }

    this.children = new Unit3[0];

    // Drops this unit from the child slots of every other unit of another category, then lets each
    // one prune its build queue.
    for (int i = 0; i < game.unitList.size(); ++i) {
      Unit2 other = (Unit2) game.unitList.elementAt(i);
      if (other != this && other != spouse && other.category != this.category) {
        for (int j = 0; j < other.children.length; ++j) {
          if (other.children[j] != null && other.children[j] == this) {
            other.children[j] = null;
          }
        }

        other.pruneBuildQueue();
      }
    }

    for (int i = 0; i < spouse.children.length; ++i) {
      if (spouse.children[i] != null) {
        game.releaseUnit(spouse.children[i]);
      }
    }

    spouse.children = new Unit3[0];
    // Category 0 gets homeIndex 7, every other category 6.
    if (spouse.category == 0) {
      spouse.homeIndex = 7;
    } else {
      spouse.homeIndex = 6;
    }

    // The spouse takes this unit's unitType and tier. In the new-unit branch this overwrites the
    // unitType copied from the partner.
    this.leader = spouse;
    this.leader.unitType = this.unitType;
    this.leader.tier = this.tier;

    // The same date pair is given to both partners, from game variables 0 and 1.
    this.familyDate1 = game.variables.values[1];
    this.familyDate0 = game.variables.values[0];
    spouse.familyDate1 = this.familyDate1;
    spouse.familyDate0 = this.familyDate0;
    // The owner's label fills the <0> slot of the message.
    String message = StringUtil.format("<co=FFFF00><0></co>家庭增加了!", this.owner.getLabel());
    game.showMessage(message);
    spouse.flags2 = BitUtils.or(spouse.flags2, 1048576);

    // Applies the first non-null unitTypes entry that has flag 2. If none has it, nothing is
    // applied.
    UnitRecord record;
    while (true) {
      if (recordIndex >= game.unitTypes.length) {
        record = null;
        break;
      }

      if (game.unitTypes[recordIndex] != null && game.unitTypes[recordIndex].hasFlag(2)) {
        record = game.unitTypes[recordIndex];
        break;
      }

      ++recordIndex;
    }

    if (record != null) {
      this.applyRecordIndex(record.id);
    }
  }

  /**
   * The join date is stamped after the district has added the unit, from game variables 0 and 1.
   */
  public final void attachTo(District district) {
    district.addUnit(this);
    this.joinDate1 = game.variables.values[1];
    this.joinDate0 = game.variables.values[0];
  }

  @Override
  public final void load(InputStream stream) {
    // The read order here must match save() field for field. super.load() has to run first, since
    // the mode and tier it restores decide below whether the mode-1 block is read and whether
    // onRetire runs.
    super.load(stream);

    this.posX = DataIo.readFloat(stream);
    this.posY = DataIo.readFloat(stream);
    this.layer = DataIo.readByte(stream);
    this.speedX = DataIo.readFloat(stream);
    this.speed2 = DataIo.readFloat(stream);
    this.dir = DataIo.readByte(stream);
    this.group = DataIo.readInt(stream);
    this.flags2 = DataIo.readInt(stream);
    this.maxOwnedUnique = DataIo.readInt(stream);
    this.savedActionIndex = DataIo.readShort(stream);
    this.savedTargetIndex = DataIo.readShort(stream);
    this.savedAssistantIndex = DataIo.readInt(stream);
    this.savedOwnerIndex = DataIo.readByte(stream);
    this.timer = DataIo.readShort(stream);
    this.kind = DataIo.readByte(stream);
    this.tileY = DataIo.readShort(stream);
    this.moveX = DataIo.readByte(stream);
    this.moveY = DataIo.readByte(stream);
    this.tileX = DataIo.readByte(stream);
    this.defense = DataIo.readByte(stream);
    this.health = DataIo.readByte(stream);

    byte stepCount = DataIo.readByte(stream);
    if (this.animation == null) {
      this.animation = new ObjectList();
    }

    for (int i = 0; i < stepCount; ++i) {
      byte col = DataIo.readByte(stream);
      byte row = DataIo.readByte(stream);
      byte first = DataIo.readByte(stream);
      byte second = DataIo.readByte(stream);
      MapTile tile = null;
      // A column of -1 is the marker save() writes for a missing tile. The row byte is still read
      // so the stream stays aligned.
      if (col != -1) {
        tile = game.map.tiles[row][col];
      }

      this.animation.add(new Object[]{tile, new Integer(first), new Integer(second)});
    }

    byte cellCol = DataIo.readByte(stream);
    byte cellRow = DataIo.readByte(stream);
    if (cellCol != -1) {
      this.cell = game.map.tiles[cellRow][cellCol];
    }

    byte nextCol = DataIo.readByte(stream);
    byte nextRow = DataIo.readByte(stream);
    if (nextCol != -1) {
      this.nextCell = game.map.tiles[nextRow][nextCol];
    }

    this.actionSlot = DataIo.readByte(stream);
    this.level = DataIo.readShort(stream);
    byte currentCol = DataIo.readByte(stream);
    byte currentRow = DataIo.readByte(stream);
    if (currentCol != -1) {
      this.currentCell = game.map.tiles[currentRow][currentCol];
    }

    this.equipIndex = DataIo.readByte(stream);
    byte targetCount = DataIo.readByte(stream);
    if (this.attackTarget == null) {
      this.attackTarget = new ObjectList();
    }

    for (int i = 0; i < targetCount; ++i) {
      // The stored byte is used directly as an index into game.itemRecords.
      byte itemIndex = DataIo.readByte(stream);
      this.attackTarget.add(game.itemRecords[itemIndex]);
    }

    this.attackState = DataIo.readInt(stream);
    // This block exists in the stream only for mode 1. save() applies the same test, so mode must
    // not change between the two.
    if (this.mode == 1) {
      this.attemptCount = DataIo.readByte(stream);
      byte idCount = DataIo.readByte(stream);
      // -1 means extraIds was null when saved. In that case the list is left untouched.
      if (idCount != -1) {
        if (this.extraIds == null) {
          this.extraIds = new ObjectList();
        }

        for (int i = 0; i < idCount; ++i) {
          byte extraId = DataIo.readByte(stream);
          this.extraIds.add(new Integer(extraId));
        }
      }
    }

    this.baseAttack = DataIo.readShort(stream);
    this.baseDefense = DataIo.readShort(stream);
    this.baseRange = DataIo.readShort(stream);
    this.baseSpeed = DataIo.readShort(stream);
    this.pendingLinks = new ObjectList();
    // Each link id is a uid, or -1 for none. Kinds: 0 leader, 1 dam, 2 follower, 4 children, 3
    // children2.
    int leaderId = DataIo.readInt(stream);
    if (leaderId != -1) {
      this.pendingLinks.add(new int[]{0, leaderId});
    }

    int damId = DataIo.readInt(stream);
    if (damId != -1) {
      this.pendingLinks.add(new int[]{1, damId});
    }

    int followerId = DataIo.readInt(stream);
    if (followerId != -1) {
      this.pendingLinks.add(new int[]{2, followerId});
    }

    byte childCount = DataIo.readByte(stream);
    for (int i = 0; i < childCount; ++i) {
      int childId = DataIo.readInt(stream);
      // Empty child slots were saved as -1 and are skipped, so their positions are not kept.
      if (childId != -1) {
        this.pendingLinks.add(new int[]{4, childId});
      }
    }

    byte child2Count = DataIo.readByte(stream);
    for (int i = 0; i < child2Count; ++i) {
      int childId = DataIo.readInt(stream);
      if (childId != -1) {
        this.pendingLinks.add(new int[]{3, childId});
      }
    }

    this.attackResult = DataIo.readShort(stream);
    this.homeIndex = DataIo.readShort(stream);
    this.kills = DataIo.readShort(stream);
    this.homeIndex2 = DataIo.readShort(stream);
    this.statValue = DataIo.readShort(stream);
    this.attackRange = DataIo.readShort(stream);
    this.cooldown3 = DataIo.readShort(stream);
    byte cooldownCount = DataIo.readByte(stream);
    if (this.cooldowns == null) {
      this.cooldowns = new int[cooldownCount];
    }

    for (int i = 0; i < cooldownCount; ++i) {
      this.cooldowns[i] = DataIo.readShort(stream);
    }

    this.conditionLevel = DataIo.readByte(stream);
    this.actionId = DataIo.readByte(stream);
    this.conditionType = DataIo.readByte(stream);
    this.familyDate0 = DataIo.readShort(stream);
    this.familyDate1 = DataIo.readShort(stream);
    this.joinDate0 = DataIo.readShort(stream);
    this.joinDate1 = DataIo.readShort(stream);
    byte queueCount = DataIo.readByte(stream);
    if (this.actionQueue == null) {
      this.actionQueue = new ObjectList();
    }

    for (int i = 0; i < queueCount; ++i) {
      Creature creature = new Creature();
      creature.load(stream);
      this.actionQueue.add(creature);
    }

    short costCount = DataIo.readShort(stream);
    if (this.costs == null) {
      this.costs = new int[game.categories.length];
    }

    for (int i = 0; i < costCount; ++i) {
      this.costs[i] = DataIo.readByte(stream);
    }

    // Older saves do not contain this value
    if (game.variables.values[39] >= 3) {
      this.extraFlags = DataIo.readInt(stream);
    }

    this.animQueue = Game.load(stream);
    // A mode-0 unit above tier 3 is retired right after loading.
    if (this.mode == 0 && this.tier > 3) {
      this.onRetire(true);
    }
  }

  @Override
  public final void save(OutputStream stream) throws IOException {
    int costIndex = 0;
    super.save(stream);

    DataIo.writeFloat(stream, this.posX);
    DataIo.writeFloat(stream, this.posY);
    DataIo.writeByte(stream, (byte) this.layer);
    DataIo.writeFloat(stream, this.speedX);
    DataIo.writeFloat(stream, this.speed2);
    DataIo.writeByte(stream, (byte) this.dir);
    DataIo.writeInt(stream, this.group);
    DataIo.writeInt(stream, this.flags2);
    DataIo.writeInt(stream, this.maxOwnedUnique);
    // Object references are stored as list positions here, and as uids for the links further down.
    DataIo.writeShort(stream, (short) game.map.tileSlots.indexOf(this.currentAction));
    DataIo.writeShort(stream, (short) game.map.tileSlots.indexOf(this.target));
    DataIo.writeInt(stream, game.unitList.indexOf(this.assistant));
    DataIo.writeByte(stream, (byte) game.owners.indexOf(this.owner));
    DataIo.writeShort(stream, (short) this.timer);
    DataIo.writeByte(stream, (byte) this.kind);
    DataIo.writeShort(stream, (short) this.tileY);
    DataIo.writeByte(stream, (byte) this.moveX);
    DataIo.writeByte(stream, (byte) this.moveY);
    DataIo.writeByte(stream, (byte) this.tileX);
    DataIo.writeByte(stream, (byte) this.defense);
    DataIo.writeByte(stream, (byte) this.health);
    DataIo.writeByte(stream, (byte) this.animation.size);

    for (int i = 0; i < this.animation.size; ++i) {
      Object[] step = (Object[]) this.animation.elements[i];
      MapTile tile = (MapTile) step[0];
      Integer first = (Integer) step[1];
      Integer second = (Integer) step[2];
      DataIo.writeByte(stream, (byte) tile.col);
      DataIo.writeByte(stream, (byte) tile.row);
      DataIo.writeByte(stream, (byte) first.intValue());
      DataIo.writeByte(stream, (byte) second.intValue());
    }

    int cellCol;
    int cellRow;
    if (this.cell != null) {
      cellCol = this.cell.col;
      cellRow = this.cell.row;
    } else {
      cellRow = -1;
      cellCol = -1;
    }

    DataIo.writeByte(stream, (byte) cellCol);
    DataIo.writeByte(stream, (byte) cellRow);

    int nextCol;
    int nextRow;
    if (this.nextCell != null) {
      nextCol = this.nextCell.col;
      nextRow = this.nextCell.row;
    } else {
      nextRow = -1;
      nextCol = -1;
    }

    DataIo.writeByte(stream, (byte) nextCol);
    DataIo.writeByte(stream, (byte) nextRow);
    DataIo.writeByte(stream, (byte) this.actionSlot);
    DataIo.writeShort(stream, (short) ((byte) this.level));

    int currentCol;
    int currentRow;
    if (this.currentCell != null) {
      currentCol = this.currentCell.col;
      currentRow = this.currentCell.row;
    } else {
      currentRow = -1;
      currentCol = -1;
    }

    DataIo.writeByte(stream, (byte) currentCol);
    DataIo.writeByte(stream, (byte) currentRow);
    DataIo.writeByte(stream, (byte) this.equipIndex);
    DataIo.writeByte(stream, (byte) this.attackTarget.size);

    for (int i = 0; i < this.attackTarget.size; ++i) {
      DataIo.writeByte(stream, (byte) ((ItemRecord) this.attackTarget.elements[i]).id);
    }

    DataIo.writeInt(stream, this.attackState);
    if (this.mode == 1) {
      DataIo.writeByte(stream, (byte) this.attemptCount);
      if (this.extraIds == null) {
        DataIo.writeByte(stream, (byte) -1);
      } else {
        DataIo.writeByte(stream, (byte) this.extraIds.size);

        for (int i = 0; i < this.extraIds.size; ++i) {
          DataIo.writeByte(stream, ((Integer) this.extraIds.elements[i]).byteValue());
        }
      }
    }

    DataIo.writeShort(stream, (short) this.baseAttack);
    DataIo.writeShort(stream, (short) this.baseDefense);
    DataIo.writeShort(stream, (short) this.baseRange);
    DataIo.writeShort(stream, (short) this.baseSpeed);
    DataIo.writeInt(stream, this.leader != null ? this.leader.uid : -1);
    DataIo.writeInt(stream, this.dam != null ? this.dam.uid : -1);
    DataIo.writeInt(stream, this.follower != null ? this.follower.uid : -1);
    DataIo.writeByte(stream, (byte) this.children.length);

    for (int i = 0; i < this.children.length; ++i) {
      Unit3 child = this.children[i];
      if (child == null) {
        DataIo.writeInt(stream, -1);
      } else {
        DataIo.writeInt(stream, child.uid);
      }
    }

    DataIo.writeByte(stream, (byte) this.children2.length);

    for (int i = 0; i < this.children2.length; ++i) {
      DataIo.writeInt(stream, this.children2[i].uid);
    }

    DataIo.writeShort(stream, (short) this.attackResult);
    DataIo.writeShort(stream, (short) this.homeIndex);
    DataIo.writeShort(stream, (short) this.kills);
    DataIo.writeShort(stream, (short) this.homeIndex2);
    DataIo.writeShort(stream, (short) this.statValue);
    DataIo.writeShort(stream, (short) this.attackRange);
    DataIo.writeShort(stream, (short) this.cooldown3);
    DataIo.writeByte(stream, (byte) this.cooldowns.length);

    for (int i = 0; i < this.cooldowns.length; ++i) {
      DataIo.writeShort(stream, (short) this.cooldowns[i]);
    }

    DataIo.writeByte(stream, (byte) this.conditionLevel);
    DataIo.writeByte(stream, (byte) this.actionId);
    DataIo.writeByte(stream, (byte) this.conditionType);
    DataIo.writeShort(stream, (short) this.familyDate0);
    DataIo.writeShort(stream, (short) this.familyDate1);
    DataIo.writeShort(stream, (short) this.joinDate0);
    DataIo.writeShort(stream, (short) this.joinDate1);
    DataIo.writeByte(stream, (byte) this.actionQueue.size);

    // Each creature's fields must stay in the order Creature.load() reads them.
    for (int i = 0; i < this.actionQueue.size; ++i) {
      Creature creature = (Creature) this.actionQueue.elements[i];
      DataIo.writeInt(stream, creature.instanceId);
      DataIo.writeInt(stream, creature.template != null ? creature.template.id : -1);
      DataIo.writeInt(stream, creature.experience);
      DataIo.writeByte(stream, (byte) creature.loyalty);
      DataIo.writeBoolean(stream, creature.isNew);
    }

    DataIo.writeShort(stream, (short) ((byte) this.costs.length));

    for (; costIndex < this.costs.length; ++costIndex) {
      DataIo.writeByte(stream, (byte) this.costs[costIndex]);
    }

    // Always written. load() reads it only when game.variables.values[39] is at least 3.
    DataIo.writeInt(stream, this.extraFlags);
    Game.save(stream, this.animQueue);
  }

  public final void draw(Canvas canvas, int x, int y, int action, int frame) {
    if (this.tier == 0) {
      // Tier 0 draws only sprite frame 134, cycling through its frames.
      game.sprites.frames[134].draw(canvas, x, y, game.sprites.image, frame % game.sprites.frames[134].frameCount());
      return;
    }
    int speed = this.speed;
    int rangeMax = this.rangeMax;
    int rangeMin = this.rangeMin;
    int extraA = this.extraValueA;
    int extraB = this.extraValueB;
    int energy = -1;
    int direction = -1;
    int category = this.category;
    int attackPower = this.attackPower;
    int badge;
    int colorIndex;
    int overlay;
    int tileFrame;
    int tilesetIndex;
    if (this.kind == 7 && this.equipIndex != -1) {
      GroupRecord record = game.groupRecords[this.equipIndex];
      rangeMax = record.heal;
      rangeMin = record.mana;
      energy = record.energy;
      int radius = record.radius;
      // A radius of 0 falls back to a 60-tick cycle.
      int period = radius == 0 ? 60 : radius;

      if (record != null) {
        tilesetIndex = record.speed;
        tileFrame = record.turns;
        if (tileFrame == -1) {
          // Frame -1 means animate from the timer, e.g. timer 130 with period 60 gives 10 / 4 = 2.
          tileFrame = this.timer % period / 4;
        }

        Tileset tileset = null;
        if (tilesetIndex != -1) {
          tileset = game.tilesets.tiles[tilesetIndex];
        }

        if (tileset != null && record.delay != 3 && record.delay != 4) {
          tileFrame %= tileset.frameCount();
          direction = this.dir;
        } else if (tilesetIndex != -1) {
          // Without a usable tileset the frame alternates between 1 and 2, e.g. 5 gives 5 % 2 + 1
          // = 2. Frame 0 stays 0.
          tileFrame = tileFrame != 0 ? tileFrame % 2 + 1 : tileFrame;
          direction = 0;
        } else {
          direction = -1;
        }

        if (record.hasFlag(2)) {
          // Always in 0..11. It shifts with the district offset and game variables 0 to 2.
          colorIndex = (game.getDistrictOffset(this.owner) + game.variables.values[0] + game.variables.values[1]
              + game.variables.values[2]) % 12;
          // Badge 1 marks the last 16 ticks before the timer reaches the record's radius.
          if (this.timer >= game.groupRecords[this.equipIndex].radius - 16) {
            badge = 1;
            overlay = 99;
          } else {
            badge = 0;
            overlay = 99;
          }
        } else {
          overlay = -1;
          badge = -1;
          colorIndex = -1;
        }
      } else {
        badge = -1;
        colorIndex = -1;
        overlay = -1;
        tileFrame = -1;
        tilesetIndex = -1;
      }
    } else {
      if (this.kind == 19 && this.mode == 0) {
        game.tilesets.tiles[63].draw(canvas, x - 8, y - 16, game.tilesets.image, 0);
      }
      badge = -1;
      colorIndex = -1;
      overlay = -1;
      tileFrame = -1;
      tilesetIndex = -1;
    }

    // Bit 8 of flags2 hides the speed layer.
    if (BitUtils.testBits(this.flags2, 8)) {
      speed = -1;
    }

    // Actions 32 to 39 replace attackPower with 11, or 12 for category 1, and hide both extras.
    if ((action >= 36 && action <= 39) || (action >= 32 && action <= 35)) {
      attackPower = (category == 1 ? 1 : 0) + 11;
      extraB = -1;
      extraA = -1;
    } else if (action == 31 && frame > 7) {
      if (category == 0) {
        attackPower = 64;
      } else {
        attackPower = 63;
      }
    }

    // Retired units and units of tier 1 or lower are drawn without extras or range values.
    if (this.mode == 3 || this.tier <= 1) {
      extraA = -1;
      extraB = -1;
      rangeMax = -1;
      rangeMin = -1;
    }

    game.drawUnit(canvas, x, y, action, frame, this.panelHeight, this.defensePower, speed,
        attackPower, this.flag, rangeMax, rangeMin, this.valueA, extraA, extraB, energy,
        this.valueB, tilesetIndex, tileFrame, direction, overlay, badge, colorIndex);
  }

  public final int getBuildCount(boolean withBonus) {
    int value = this.baseDefense;
    if (withBonus) {
      value += this.getEquipAttack();
    }

    // Capped at 999, with or without the equipment bonus.
    return value <= 999 ? value : 999;
  }

  public final void recordPosition() {
    // positionHistory must be non-empty, or the modulo below divides by zero.
    this.positionHistory[this.historyIndex][0] = this.posX;
    this.positionHistory[this.historyIndex][1] = this.posY;
    // The count saturates at capacity, while the index wraps around.
    ++this.historyCount;
    if (this.historyCount > this.positionHistory.length) {
      this.historyCount = this.positionHistory.length;
    }

    this.historyIndex = (this.historyIndex + 1) % this.positionHistory.length;
  }

  public final void setPendingAction(int amount) {
    this.actionType = 6;
    this.actionAmount = amount;
    this.actionPending = 1;
  }

  public final int averageX() {
    float average = 0.0F;

    for (int i = 0; i < this.historyCount; ++i) {
      // Walks from the newest entry to the oldest, e.g. length 4 and historyIndex 1 visit 0, 3, 2,
      // 1.
      average += this.positionHistory[(this.historyIndex + this.positionHistory.length - i - 1) % this.positionHistory.length][0];
    }

    if (this.historyCount > 0) {
      average /= (float) this.historyCount;
    }

    // Fall back to the current position after a jump
    float drift = average - this.posX;
    if (drift < -5.0F || 5.0F < drift) {
      average = this.posX;
    }

    // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
    float fraction = average - (int) average;
    if (0.5F <= fraction) {
      ++average;
    }

    return (int) (fraction <= -0.5F ? average - 1.0F : average);
  }

  /**
   * 0 attack, 1 population bonus, 2 build count, 3 stat total. Any other type gives -1.
   */
  public final int getValueByType(int type) {
    return type == 0 ? this.getAttack(true) : (
        type == 2 ? this.getBuildCount(true) : (
            type == 1 ? this.getPopulationBonus(true) : (
                type == 3 ? this.getStatTotal(true) : -1
            )
        )
    );
  }

  public final int getPopulationBonus(boolean withBonus) {
    int value = this.baseRange;
    if (withBonus) {
      value += this.getTotalDefense();
    }

    // Capped at 999, with or without the defense bonus.
    return value <= 999 ? value : 999;
  }

  public final int averageY() {
    float average = 0.0F;

    for (int i = 0; i < this.historyCount; ++i) {
      average += this.positionHistory[(this.historyIndex + this.positionHistory.length - i - 1) % this.positionHistory.length][1];
    }

    if (this.historyCount > 0) {
      average /= (float) this.historyCount;
    }

    // Fall back to the current position after a jump
    float drift = average - this.posY;
    if (drift < -5.0F || 5.0F < drift) {
      average = this.posY;
    }

    // Same rounding as averageX(): half away from zero.
    float fraction = average - (int) average;
    if (0.5F <= fraction) {
      ++average;
    }

    return (int) (fraction <= -0.5F ? average - 1.0F : average);
  }
}
