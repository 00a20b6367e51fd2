/*
 * Represents one district of map tiles together with the units that belong to it and the items
 * placed in it. The tile constructor claims its tiles by pointing each tile's overlay at the
 * district, takes their bounding box, and from that box derives the border bits in each tile's
 * optionMask and the frontier cells and targets. Cost, power and weight are cached in fields that
 * use -1 to mean stale, so addItem, removeItem and clearCache reset them and the getters recompute
 * on the next read. updateTotals feeds the cost and power getters a percentage taken from one
 * mission whose combo rule the items satisfy. Saving writes unit uids and item indices, and
 * loading is split in two: readState only buffers those ids, and restoreState must run afterwards
 * to resolve them against the live units and the map's placed items.
 */
package app.unit;

import app.core.Game;
import app.model.CardRecord;
import app.model.Mission;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class District {
   /**
    * Scratch vector shared by every district: each getOwnedUnits call clears and refills it, so a
    * vector returned earlier is overwritten by the next call on any district.
    */
   private static Vector sharedUnitList = new Vector();
   /**
    * Placed items counted in this district; addItem and restoreState both skip items whose type id
    * is 65, 62 or 68, and freeSlots compares the count with the card's rank.
    */
   public Vector items;
   /** The district's tiles, as it was made from them. */
   public Vector tiles;
   /**
    * Inclusive bounding box in map columns (X) and rows (Y); every per-tile scan walks this box
    * and then keeps only tiles whose overlay is this district.
    */
   public int minX;
   public int minY;
   public int maxX;
   public int maxY;
   /**
    * Resident Unit2 objects; addUnit keeps units of mode 3 behind the others and puts a newly
    * added unit last.
    */
   public Vector units;
   /**
    * One neighbouring tile per frontier cell whose stamina is 1, 2 or 3; a cell with any other
    * stamina adds no target, so this vector and frontierCells are not always index-aligned.
    */
   public Vector frontierTargets;
   public Vector frontierCells;
   /**
    * Units evicted through evictUnit, each added at most once; waitingList names this same vector
    * object.
    */
   public Vector pendingUnits;
   /** Members registered as leaving (registerPending), until the map's command 73 has named them. */
   public Vector members = new Vector();
   /** pendingUnits, as the units name it. */
   public Vector waitingList;
   /**
    * Recomputed by updateReadyFlag; initFields starts it as true.
    */
   public boolean ready;
   /**
    * Squad objects, one per connected region of owned tiles, rebuilt by rebuildGroups.
    */
   public Vector groups;
   /**
    * stats, extraStats and bonusStats start as four ints each, but readState replaces them with
    * arrays of whatever length was saved.
    */
   public int[] stats;
   public int[] extraStats;
   public int[] bonusStats;
   /**
    * Current page; nextPage caps it at the card's speed and loadType starts it at the card's
    * defense.
    */
   public int pageNo;
   /**
    * Index into game.cards; that record supplies rank (capacity), attack (space), cost, speed
    * (last page) and defense (base value).
    */
   public int typeIndex;
   /**
    * Bit 1 is set by setActiveFlag, bit 2 by nextPage and bit 4 by goToLastPage; no method here
    * clears them, and the whole int is saved.
    */
   public int flags;
   /**
    * Ids read by readState and kept only until restoreState resolves them, after which both
    * vectors are set to null.
    */
   private Vector unitIds;
   private Vector itemIds;
   /**
    * Sum of item build times, -1 while stale; clearCache resets it.
    */
   private int cachedWeight;
   /**
    * Percentages from the mission chosen by updateTotals: -1 means not yet computed and 0 means no
    * combo applied, in which case cost and power stay unscaled.
    */
   private int powerRate;
   private int extraRate;
   private int costRate;
   /**
    * cachedCost and cachedPower hold the full totals, while baseCost and basePower track the
    * card-only part; -1 marks each as stale.
    */
   private int cachedCost;
   private int baseCost;
   private int cachedPower;
   private int basePower;
   /**
    * Per mission index, 1 once that mission's rates were applied by updateTotals.
    */
   public int[] typeCounts;
   /**
    * Item count per type id; its length is the number of combo rules, so an item's type id must be
    * below that length.
    */
   public int[] itemSlots;
   /**
    * Game singleton shared by all districts and fetched lazily in initFields, so each constructor
    * calls initFields before it touches the map.
    */
   static Game game;

   /**
    * Creates a district with no tiles; the bounds stay zero, and this is the instance readState
    * and restoreState fill.
    */
   public District() {
      this.pageNo = 0;
      this.initFields();
      this.pendingUnits = new Vector();
      // Aliasing means an addition through either name is seen through both.
      this.waitingList = this.pendingUnits;
   }

   /**
    * Builds a district from the given tiles. The steps must run in this order because
    * computeBorders and computeFrontier both test tile.overlay against this district.
    */
   public District(Vector tiles) {
      this.pageNo = 0;
      this.tiles = tiles;
      this.initFields();
      this.frontierTargets = new Vector();
      this.frontierCells = new Vector();
      this.pendingUnits = new Vector();
      this.waitingList = this.pendingUnits;

      MapTile tile;
      // Ownership is set on all tiles before any scan, since the border pass reads the overlay of
      // neighbouring tiles too.
      for(int i = 0; i < tiles.size(); ++i) {
         tile = (MapTile)tiles.elementAt(i);
         tile.overlay = this;
      }

      // Each extreme starts at the opposite limit, so the first tile sets all four. For tiles at
      // (3,5), (4,5) and (3,6) the box becomes minX 3, maxX 4, minY 5, maxY 6; at least one tile
      // is expected, or the map lookups below use these limits as indices.
      int bottom = Integer.MIN_VALUE;
      int left = Integer.MAX_VALUE;
      int top = Integer.MAX_VALUE;
      int right = Integer.MIN_VALUE;

      for(int i = 0; i < tiles.size(); ++i) {
         tile = (MapTile)tiles.elementAt(i);
         if(tile.col < left) {
            left = tile.col;
         }

         if(tile.row < top) {
            top = tile.row;
         }

         if(tile.col > right) {
            right = tile.col;
         }

         if(tile.row > bottom) {
            bottom = tile.row;
         }
      }

      this.minX = left;
      this.minY = top;
      this.maxX = right;
      this.maxY = bottom;
      this.computeBorders();
      // For minX 3, maxX 7, minY 5 and maxY 9, width and height are 4, so bit 2048 goes on the
      // tile at column 5, row 6; for a one-row district the row is minY - 1, outside the box.
      int width = this.maxX - this.minX;
      int height = this.maxY - this.minY;
      // marks the tile just above the centre of the district
      game.map.tiles[this.minY + height / 2 - 1][this.minX + width / 2].optionMask |= 2048;
      this.computeFrontier();
   }

   // bits 1/2/4/8 mark outer edges (up, right, down, left); 16/32/64/128 mark the same edges of flagged objects
   private void computeBorders() {
      // The bits are only ORed in and never cleared, so running this again, as restoreState does,
      // can add bits but not remove any. Neighbour lookups are not bounds-checked, so every owned
      // tile needs map tiles on all four sides.
      for(int y = this.minY; y <= this.maxY; ++y) {
         for(int x = this.minX; x <= this.maxX; ++x) {
            MapTile tile = game.map.tiles[y][x];
            District owner = tile.overlay;
            if(owner == this) {
               app.model.Unit type = tile.getCenterUnitType();
               // Type flag 16384 is the same test isFlagged uses; such a tile also gets bit 512 on
               // itself.
               if(type != null && type.hasFlag(16384)) {
                  tile.optionMask |= 512;
               }

               MapTile neighbor = game.map.tiles[y - 1][x];
               owner = neighbor.overlay;
               if(owner != this) {
                  tile.optionMask |= 1;
                  if(type != null && type.hasFlag(16384)) {
                     tile.optionMask |= 16;
                  }
               } else if(type != null && type.hasFlag(16384)) {
                  app.model.Unit neighborType = neighbor.getCenterUnitType();
                  // This reduces to: the neighbour has no centre type, or its type lacks flag
                  // 16384. A flagged tile therefore gets the inner-edge bit wherever its flagged
                  // run ends, whether at the district edge or next to an owned tile that is not
                  // flagged.
                  if(neighborType == null || neighborType != null && !neighborType.hasFlag(16384)) {
                     tile.optionMask |= 16;
                  }
               }

               neighbor = game.map.tiles[y][x + 1];
               owner = neighbor.overlay;
               if(owner != this) {
                  tile.optionMask |= 2;
                  if(type != null && type.hasFlag(16384)) {
                     tile.optionMask |= 32;
                  }
               } else if(type != null && type.hasFlag(16384)) {
                  app.model.Unit neighborType = neighbor.getCenterUnitType();
                  if(neighborType == null || neighborType != null && !neighborType.hasFlag(16384)) {
                     tile.optionMask |= 32;
                  }
               }

               neighbor = game.map.tiles[y + 1][x];
               owner = neighbor.overlay;
               if(owner != this) {
                  tile.optionMask |= 4;
                  if(type != null && type.hasFlag(16384)) {
                     tile.optionMask |= 64;
                  }
               } else if(type != null && type.hasFlag(16384)) {
                  app.model.Unit neighborType = neighbor.getCenterUnitType();
                  if(neighborType == null || neighborType != null && !neighborType.hasFlag(16384)) {
                     tile.optionMask |= 64;
                  }
               }

               neighbor = game.map.tiles[y][x - 1];
               owner = neighbor.overlay;
               if(owner != this) {
                  tile.optionMask |= 8;
                  if(type != null && type.hasFlag(16384)) {
                     tile.optionMask |= 128;
                  }
               } else if(type != null && type.hasFlag(16384)) {
                  app.model.Unit neighborType = neighbor.getCenterUnitType();
                  if(neighborType == null || neighborType != null && !neighborType.hasFlag(16384)) {
                     tile.optionMask |= 128;
                  }
               }
            }
         }
      }

   }

   private void computeFrontier() {
      // Both vectors are replaced on each call, so frontier data never piles up across calls.
      this.frontierCells = new Vector();
      this.frontierTargets = new Vector();

      int y;
      app.model.Unit type;
      MapTile tile;
      for(y = this.minY; y <= this.maxY; ++y) {
         for(int x = this.minX; x <= this.maxX; ++x) {
            tile = game.map.tiles[y][x];
            type = tile.getType();
            // Only owned tiles whose type has category 3 are frontier cells. Stamina picks the
            // neighbour: 3 means left, 1 right and 2 below; for example, a cell at column 10, row
            // 4 with stamina 1 targets (11, 4).
            if(tile.overlay == this && type != null && type.category == 3) {
               this.frontierCells.addElement(tile);
               if(type.stamina == 3) {
                  this.frontierTargets.addElement(game.map.tiles[tile.row][tile.col - 1]);
               } else if(type.stamina == 1) {
                  this.frontierTargets.addElement(game.map.tiles[tile.row][tile.col + 1]);
               } else if(type.stamina == 2) {
                  this.frontierTargets.addElement(game.map.tiles[tile.row + 1][tile.col]);
               }
            }
         }
      }

      // no frontier found: place one next to a suitable edge object
      if(this.frontierTargets.size() == 0) {
         // The map is disabled while blocks are placed and enabled again after the scan, so
         // placeBlock runs with the map switched off.
         game.map.enabled = false;

         for(y = this.minY; y <= this.maxY; ++y) {
            for(int x = this.minX; x <= this.maxX; ++x) {
               if(game.map.hasEdgeAt(x, y)) {
                  type = game.map.tiles[y][x].getTopmostType(false);
                  if(type != null) {
                     // Each edge object creates a frontier only when the chosen tile has no type.
                     // For object 35 the tile is above and the block and target are one column to
                     // its right; for 36 the tile is up-left, the block sits on it and the target
                     // is to its left; for 37 the tile is to the left and the block and target are
                     // one row below it.
                     if(type.objectId == 35) {
                        tile = game.map.tiles[y - 1][x];
                        if(tile.getType() == null) {
                           game.map.placeBlock(60, tile.col + 1, tile.row);
                           this.frontierCells.addElement(tile);
                           this.frontierTargets.addElement(game.map.tiles[tile.row][tile.col + 1]);
                        }
                     } else if(type.objectId == 36) {
                        tile = game.map.tiles[y - 1][x - 1];
                        if(tile.getType() == null) {
                           game.map.placeBlock(63, tile.col, tile.row);
                           this.frontierCells.addElement(tile);
                           this.frontierTargets.addElement(game.map.tiles[tile.row][tile.col - 1]);
                        }
                     } else if(type.objectId == 37) {
                        tile = game.map.tiles[y][x - 1];
                        if(tile.getType() == null) {
                           game.map.placeBlock(66, tile.col, tile.row + 1);
                           this.frontierCells.addElement(tile);
                           this.frontierTargets.addElement(game.map.tiles[tile.row + 1][tile.col]);
                        }
                     }
                  }
               }
            }
         }

         game.map.enabled = true;
      }

      if(this.frontierTargets.size() == 0) {
         ;
      }

   }

   private void initFields() {
      // Only the first district to be built fetches the singleton; later ones reuse the static
      // field.
      if(game == null) {
         game = Game.getInstance();
      }

      this.units = new Vector();
      this.frontierTargets = new Vector();
      this.frontierCells = new Vector();
      this.items = new Vector();
      this.ready = true;
      this.groups = new Vector();
      this.stats = new int[4];
      this.extraStats = new int[4];
      this.bonusStats = new int[4];
      // Setting every cache to -1 forces the first getter call to recompute.
      this.clearCache();
   }

   // counts items per type and applies the first completed combo that is not applied yet
   private void updateTotals() {
      // Rates are reset to 0 rather than -1, which marks them as computed. Because typeCounts is
      // zeroed first and the loop breaks after the first match, at most one mission's rates apply,
      // so countTypes returns 0 or 1. Example: rule 5 needs 3 items, three items have type 5, and
      // its mission has target 120, so costRate becomes 120 and getCost scales the cost to 120%.
      int i;
      if(this.itemSlots == null) {
         this.itemSlots = new int[game.comboRules.length];
      }

      for(i = 0; i < this.itemSlots.length; ++i) {
         this.itemSlots[i] = 0;
      }

      for(i = 0; i < this.items.size(); ++i) {
         int typeId = ((Unit)this.items.elementAt(i)).getTypeId();
         // Type id -1 is not counted in any slot.
         if(typeId != -1) {
            ++this.itemSlots[typeId];
         }
      }

      this.costRate = 0;
      this.powerRate = 0;
      this.extraRate = 0;
      if(this.typeCounts == null) {
         this.typeCounts = new int[game.missions.length];
      }

      for(i = 0; i < this.typeCounts.length; ++i) {
         this.typeCounts[i] = 0;
      }

      for(i = 0; i < this.itemSlots.length; ++i) {
         if(game.comboRules[i] != null) {
            int required = game.comboRules[i].requiredCount;
            if(this.itemSlots[i] >= required && game.comboRules[i].missionIndex != -1) {
               int missionIndex = game.comboRules[i].missionIndex;
               if(this.typeCounts[missionIndex] == 0) {
                  Mission mission = game.missions[missionIndex];
                  this.costRate += mission.target;
                  this.powerRate += mission.progress;
                  this.extraRate += mission.reward;
                  ++this.typeCounts[missionIndex];
                  // Event 204 fires with the room number only if it has not already been recorded.
                  if(!game.hasEvent(204)) {
                     game.fireEvent(204, String.valueOf(game.getRoomNumber(this)), null);
                  }
                  break;
               }
            }
         }
      }

   }

   /**
    * Walks the squad's tiles once from a random start, wrapping around; with 4 tiles and a start
    * of 2 the order is 2, 3, 0, 1. It returns the first tile whose centre type is not category 6
    * and that is neither linked nor has a centre overlay. The search stops with null as soon as it
    * meets a tile with no centre type or without bit 256.
    */
   public static MapTile pickCell(Squad squad) {
      int index = Game.random(squad.tiles.size());

      for(int i = 0; i < squad.tiles.size(); ++i) {
         MapTile tile = (MapTile)squad.tiles.elementAt(index);
         index = (index + 1) % squad.tiles.size();
         app.model.Unit type = tile.getCenterUnitType();
         if(type == null || !BitUtils.testBits(tile.optionMask, 256)) {
            break;
         }

         if(type.category != 6 && !tile.isLinked() && tile.getCenterOverlay() == null) {
            return tile;
         }
      }

      return null;
   }

   /**
    * Tests reachability once, from the squad's first tile within this district's box, and copies
    * the result to every tile of the squad as bit 256, which pickCell requires. The squad must
    * have at least one tile.
    */
   private void markGroupReachable(Squad squad) {
      boolean reachable;
      if(this.frontierCells != null) {
         MapTile first = (MapTile)squad.tiles.firstElement();
         reachable = game.isReachable(first.col, first.row, this.minX, this.minY, this.maxX, this.maxY);
      } else {
         reachable = false;
      }

      for(int i = 0; i < squad.tiles.size(); ++i) {
         MapTile tile = (MapTile)squad.tiles.elementAt(i);
         if(reachable) {
            tile.optionMask = BitUtils.or(tile.optionMask, 256);
         } else {
            tile.optionMask = BitUtils.andNot(tile.optionMask, 256);
         }
      }

   }

   /**
    * True when any unit has tier 3 or 4.
    */
   public final boolean hasSpecialUnit() {
      boolean found = false;

      for(int i = 0; i < this.units.size(); ++i) {
         Unit2 unit = (Unit2)this.units.elementAt(i);
         if(3 == unit.tier) {
            found = true;
            break;
         }

         if(4 == unit.tier) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Returns a new vector holding the units whose mode is not 3; countActiveUnits counts the same
    * set without building a vector.
    */
   public final Vector getActiveUnits() {
      Vector result = new Vector();

      for(int i = 0; i < this.units.size(); ++i) {
         Unit2 unit = (Unit2)this.units.elementAt(i);
         if(3 != unit.mode) {
            result.addElement(unit);
         }
      }

      return result;
   }

   public final int countActiveUnits() {
      int count = 0;

      for(int i = 0; i < this.units.size(); ++i) {
         Unit2 unit = (Unit2)this.units.elementAt(i);
         if(3 != unit.mode) {
            ++count;
         }
      }

      return count;
   }

   public final void nextPage() {
      // Sets flag bit 2, then advances the page but clamps it to the card's speed; at speed 3 and
      // page 3 the page stays 3.
      this.flags = BitUtils.or(this.flags, 2);
      CardRecord card = game.cards[this.typeIndex];
      ++this.pageNo;
      if(this.pageNo > card.speed) {
         this.pageNo = card.speed;
      }

   }

   public final void goToLastPage() {
      // Flag bit 4 is what isClosed reads.
      this.flags = BitUtils.or(this.flags, 4);
      CardRecord card = game.cards[this.typeIndex];
      this.pageNo = card.speed;
   }

   public final void setActiveFlag() {
      this.flags = BitUtils.or(this.flags, 1);
   }

   public final void clearCache() {
      this.baseCost = -1;
      this.cachedCost = -1;
      this.basePower = -1;
      this.cachedPower = -1;
      this.cachedWeight = -1;
      this.costRate = -1;
      this.powerRate = -1;
      this.extraRate = -1;
   }

   public final int countTypes() {
      // Recomputes when the rates are stale or typeCounts has not been allocated yet.
      if(this.costRate == -1 || this.typeCounts == null) {
         this.updateTotals();
      }

      int count = 0;

      for(int i = 0; i < this.typeCounts.length; ++i) {
         if(this.typeCounts[i] != 0) {
            ++count;
         }
      }

      return count;
   }

   public final boolean hasLinkedUnit() {
      boolean found = false;

      for(int i = 0; i < this.units.size(); ++i) {
         if(((Unit2)this.units.elementAt(i)).partner != null) {
            found = true;
            break;
         }
      }

      return found;
   }

   public final boolean isLinked() {
      return hasLinkedUnit();
   }

   // not ready while a flagged unit of a kind other than 8 or 9 is present
   public final void updateReadyFlag() {
      // Null entries are removed before the check. The HUD is refreshed only when the ready state
      // actually changes, and a district with no units counts as ready.
      int i;
      Unit2 unit;
      for(i = 0; i < this.units.size(); ++i) {
         unit = (Unit2)this.units.elementAt(i);
         if(unit == null) {
            this.units.removeElementAt(i);
         }
      }

      boolean wasReady = this.ready;
      if(this.units.size() != 0) {
         boolean busy = false;

         for(i = 0; i < this.units.size(); ++i) {
            unit = (Unit2)this.units.elementAt(i);
            if(unit != null && BitUtils.testBits(unit.flags2, 8) && unit.kind != 9 && unit.kind != 8) {
               busy = true;
               break;
            }
         }

         this.ready = !busy;
      } else {
         this.ready = true;
      }

      if(this.ready != wasReady) {
         game.hud.refresh();
      }

   }

   public final void loadType(CardRecord card) {
      // The page starts at the card's defense value, while nextPage and goToLastPage work toward
      // its speed value.
      this.typeIndex = card.recordId;
      this.pageNo = card.defense;
   }

   public final void addItem(Unit item) {
      // Null items and items of type 65, 62 or 68 are ignored. An accepted item invalidates the
      // cost and power caches and both rates. Event 205 fires only when this addition leaves
      // exactly zero free slots and the event has not been recorded before.
      if(item != null) {
         int typeId = item.getTypeId();
         if(typeId != 65 && typeId != 62 && typeId != 68) {
            this.baseCost = -1;
            this.cachedCost = -1;
            this.basePower = -1;
            this.cachedPower = -1;
            this.costRate = -1;
            this.powerRate = -1;
            this.items.addElement(item);
            if(this.freeSlots() == 0) {
               if(!game.hasEvent(205)) {
                  game.fireEvent(205, String.valueOf(game.getRoomNumber(this)), null);
               }
            }

         }
      }
   }

   public final void addUnit(Unit2 unit) {
      // The owner is set even when the unit is already listed; a duplicate is not added again.
      unit.owner = this;
      if(this.units.indexOf(unit) == -1) {
         // Rebuilds the list as other units, then mode-3 units, then the new one: adding D to
         // [A(mode 3), B, C(mode 3)] gives [B, A, C, D].
         Vector previous = this.units;
         Vector parked = new Vector();
         this.units = new Vector();

         int i;
         Unit2 other;
         for(i = 0; i < previous.size(); ++i) {
            other = (Unit2)previous.elementAt(i);
            if(3 == other.mode) {
               parked.addElement(other);
            } else {
               this.units.addElement(other);
            }
         }

         for(i = 0; i < parked.size(); ++i) {
            other = (Unit2)parked.elementAt(i);
            this.units.addElement(other);
         }

         this.units.addElement(unit);
      }

   }

   public final void moveUnitsTo(District target) {
      int i;
      // Each unit is detached from its current action and target, reset, and handed to the target
      // district, whose addUnit rewrites its owner. Units other than kind 15 start walking.
      for(i = 0; i < this.units.size(); ++i) {
         Unit2 unit = (Unit2)this.units.elementAt(i);
         if(unit != null) {
            if(unit.currentAction != null) {
               unit.currentAction.animating = false;
               unit.currentAction.frameCounter = 0;
               unit.currentAction.linked.remove(unit);
               unit.currentAction = null;
            }

            if(unit.target != null) {
               unit.target.linked.remove(unit);
               unit.target = null;
            }

            unit.clearTargets();
            unit.resetAnimation();
            unit.pursueOrders();
            target.addUnit(unit);
            if(unit.kind != 15) {
               unit.handleEvent(0);
               unit.startWalking();
            }

            // Mode-0 units lose flags2 bit 512 and gain bit 8. updateReadyFlag treats bit 8 as
            // busy for kinds other than 8 and 9, so the receiving district can turn not ready.
            if(unit.mode == 0) {
               unit.handleEvent(9);
               unit.refreshPosition();
               unit.flags2 = BitUtils.andNot(unit.flags2, 512);
               unit.flags2 = BitUtils.or(unit.flags2, 8);
            }
         }
      }

      for(i = 0; i < this.units.size(); ++i) {
         this.units.elementAt(i);
      }

      // The units are emptied here without removeUnit, so their owner stays the target district.
      this.units.removeAllElements();
   }

   public final void readState(InputStream stream) {
      // The read order must mirror writeState exactly: unit count and uids, item count and
      // indices, typeIndex, flags, three length-prefixed int arrays, then pageNo. Ids are only
      // buffered here; restoreState resolves them.
      this.unitIds = new Vector();
      this.itemIds = new Vector();
      byte unitCount = DataIo.readByte(stream);

      int value;
      for(int i = 0; i < unitCount; ++i) {
         value = DataIo.readInt(stream);
         Integer id = new Integer(value);
         this.unitIds.addElement(id);
      }

      byte itemTotal = DataIo.readByte(stream);

      int i;
      for(i = 0; i < itemTotal; ++i) {
         value = DataIo.readInt(stream);
         Integer id = new Integer(value);
         this.itemIds.addElement(id);
      }

      this.typeIndex = DataIo.readByte(stream);
      this.flags = DataIo.readInt(stream);
      this.stats = new int[DataIo.readByte(stream)];

      for(i = 0; i < this.stats.length; ++i) {
         this.stats[i] = DataIo.readInt(stream);
      }

      this.extraStats = new int[DataIo.readByte(stream)];

      for(i = 0; i < this.extraStats.length; ++i) {
         this.extraStats[i] = DataIo.readInt(stream);
      }

      this.bonusStats = new int[DataIo.readByte(stream)];

      for(i = 0; i < this.bonusStats.length; ++i) {
         this.bonusStats[i] = DataIo.readInt(stream);
      }

      this.pageNo = DataIo.readByte(stream);
   }

   public final void writeState(OutputStream stream) throws IOException {
      // Units are saved by uid and items by their index in game.map.placedItems, which
      // restoreState reads back with elementAt. The placed-items order at load time therefore has
      // to match the order at save time.
      DataIo.writeByte(stream, (byte)this.units.size());

      int i;
      for(i = 0; i < this.units.size(); ++i) {
         Unit2 unit = (Unit2)this.units.elementAt(i);
         DataIo.writeInt(stream, unit.uid);
      }

      DataIo.writeByte(stream, (byte)this.items.size());

      for(i = 0; i < this.items.size(); ++i) {
         Unit item = (Unit)this.items.elementAt(i);
         DataIo.writeInt(stream, game.map.placedItems.indexOf(item));
      }

      DataIo.writeByte(stream, (byte)this.typeIndex);
      DataIo.writeInt(stream, this.flags);
      DataIo.writeByte(stream, (byte)this.stats.length);

      for(i = 0; i < this.stats.length; ++i) {
         DataIo.writeInt(stream, this.stats[i]);
      }

      DataIo.writeByte(stream, (byte)this.extraStats.length);

      for(i = 0; i < this.extraStats.length; ++i) {
         DataIo.writeInt(stream, this.extraStats[i]);
      }

      DataIo.writeByte(stream, (byte)this.bonusStats.length);

      for(i = 0; i < this.bonusStats.length; ++i) {
         DataIo.writeInt(stream, this.bonusStats[i]);
      }

      DataIo.writeByte(stream, (byte)this.pageNo);
   }

   public final boolean isCellAtPoint(float px, float py) {
      // game.toTile returns the column first and the row second, so the array is indexed as
      // [coords[1]][coords[0]].
      int[] coords = game.toTile((int)px, (int)py);
      MapTile tile = game.map.tiles[coords[1]][coords[0]];
      return this.ownsCell(tile);
   }

   public final boolean contains(int x, int y) {
      MapTile tile = game.map.tiles[y][x];
      return this.ownsCell(tile);
   }

   public final boolean ownsCell(MapTile tile) {
      return tile.overlay == this;
   }

   /**
    * Splits the owned tiles into connected squads. Tiles are gathered in row-major order with
    * their markers cleared, and each remaining tile seeds game.collectRegion within the box. The
    * returned tiles are dropped from remaining so they do not seed another squad. Each squad then
    * gets its reachability bit, and every tile's marker points back to its squad.
    */
   public final void rebuildGroups() {
      this.groups.removeAllElements();
      Vector collected = new Vector();
      Vector remaining = new Vector();

      int i;
      int j;
      for(i = this.minY; i <= this.maxY; ++i) {
         for(j = this.minX; j <= this.maxX; ++j) {
            MapTile tile = game.map.tiles[i][j];
            if(tile.overlay == this) {
               remaining.addElement(tile);
               tile.marker = null;
            }
         }
      }

      while(remaining.size() > 0) {
         MapTile start = (MapTile)remaining.firstElement();
         remaining.removeElementAt(0);
         Vector region = game.collectRegion(start.col, start.row, this.minX, this.minY, this.maxX, this.maxY);

         for(j = 0; j < region.size(); ++j) {
            collected.addElement(region.elementAt(j));
            remaining.removeElement(region.elementAt(j));
         }

         Squad squad = new Squad(this);
         squad.tiles = region;
         this.groups.addElement(squad);
      }

      for(i = 0; i < this.groups.size(); ++i) {
         Squad squad = (Squad)this.groups.elementAt(i);
         this.markGroupReachable(squad);

         for(j = 0; j < squad.tiles.size(); ++j) {
            MapTile tile = (MapTile)squad.tiles.elementAt(j);
            tile.marker = squad;
         }
      }

   }

   public final void removeItem(Unit item) {
      // Does nothing for a null item or an empty list; otherwise it invalidates the cost and power
      // caches and rates before removing.
      if(item != null && this.items.size() != 0) {
         this.baseCost = -1;
         this.cachedCost = -1;
         this.basePower = -1;
         this.cachedPower = -1;
         this.costRate = -1;
         this.powerRate = -1;
         this.items.removeElement(item);
      }
   }

   public final void removeUnit(Unit2 unit) {
      // When the list is non-empty the owner is cleared even if the unit was not in it.
      if(this.units.size() != 0) {
         this.units.removeElement(unit);
         unit.owner = null;
      }
   }

   public final boolean isFlaggedAt(int x, int y) {
      MapTile tile = game.map.tiles[y][x];
      return this.isFlagged(tile);
   }

   public final boolean isFlagged(MapTile tile) {
      // True only for an owned tile whose centre type has flag 16384, the same condition that
      // earns bit 512 in computeBorders.
      boolean flagged = false;
      if(tile.overlay == this) {
         app.model.Unit type = tile.getCenterUnitType();
         if(type != null) {
            flagged = type.hasFlag(16384);
         }
      }

      return flagged;
   }

   public final int getCachedWeight() {
      // Sums the build time of each item's type; every item must have a type, and the result is
      // reused until the cache is reset.
      if(this.cachedWeight != -1) {
         return this.cachedWeight;
      } else {
         this.cachedWeight = 0;

         for(int i = 0; i < this.items.size(); ++i) {
            app.model.Unit type = ((Unit)this.items.elementAt(i)).getType();
            this.cachedWeight += type.buildTime;
         }

         return this.cachedWeight;
      }
   }

   public final void evictUnit(Unit2 unit) {
      // Detaches the unit from its action and target and clears its cells, slots and level.
      if(unit.currentAction != null) {
         unit.currentAction.animating = false;
         unit.currentAction.frameCounter = 0;
         unit.currentAction.linked.remove(unit);
         unit.currentAction = null;
      }

      if(unit.target != null) {
         unit.target.linked.remove(unit);
         unit.target = null;
      }

      unit.actionId = -1;
      unit.clearTargets();
      unit.resetAnimation();
      unit.animation.clear();
      unit.cell = null;
      unit.nextCell = null;
      unit.actionSlot = -1;
      unit.level = -1;
      unit.currentCell = null;
      int i;
      Unit2 other;
      // Mode-0 units are released to the game. Otherwise a unit with flags2 bit 512 defends
      // (unless kind 15) and any other unit attacks; both branches set bit 262144.
      if(unit.mode == 0) {
         game.releaseUnit(unit);
      } else if(BitUtils.testBits(unit.flags2, 512)) {
         if(unit.kind != 15) {
            unit.startDefending();
            unit.flags2 = BitUtils.or(unit.flags2, 262144);
         }
      } else {
         unit.startAttacking();
         unit.flags2 = BitUtils.or(unit.flags2, 262144);
      }

      if(!this.pendingUnits.contains(unit)) {
         this.pendingUnits.addElement(unit);
      }

      // drop queued actions of kind 4 that refer to this unit
      for(i = game.actionQueue.size() - 1; i >= 0; --i) {
         int[] action = (int[])((Object[])game.actionQueue.elementAt(i))[1];
         if(action[1] == 4 && action[6] == unit.uid) {
            game.actionQueue.removeElementAt(i);
         }
      }

      // References to the unit are cleared from the children2 arrays of units whose mode differs
      // from the unit's.
      for(i = 0; i < game.allUnits.size(); ++i) {
         other = (Unit2)game.allUnits.elementAt(i);
         if(other != unit && unit.mode != other.mode && other.children2 != null) {
            for(int j = 0; j < other.children2.length; ++j) {
               if(other.children2[j] != null && other.children2[j] == unit) {
                  other.children2[j] = null;
               }
            }
         }
      }

      this.removeUnit(unit);
   }

   public final Unit2 nextUnitAfter(Unit2 unit) {
      // Starts at a random index and returns the first unit that is not the given one; returns
      // null when the given unit is the only one.
      int index = Game.random(this.units.size());

      for(int i = 0; i < this.units.size(); ++i) {
         Unit2 other = (Unit2)this.units.elementAt(index);
         index = (index + 1) % this.units.size();
         if(other != unit) {
            return other;
         }
      }

      return null;
   }

   public final MapTile randomTile() {
      return this.pickNextCell();
   }

   public final MapTile pickNextCell() {
      // Gives each squad one pickCell attempt, starting at a random squad and wrapping around. If
      // none yields a tile, it falls back to a random tile of a random squad with no filtering.
      // The outer loop only ever runs once.
      int index = Game.random(this.groups.size());
      int i = 0;

      while(true) {
         while(i < this.groups.size()) {
            Squad squad = (Squad)this.groups.elementAt(index);
            index = (index + 1) % this.groups.size();
            MapTile picked = pickCell(squad);
            if(picked != null) {
               return picked;
            }

            ++i;
         }

         Squad squad = (Squad)this.groups.elementAt(Game.random(this.groups.size()));
         MapTile tile = (MapTile)squad.tiles.elementAt(Game.random(squad.tiles.size()));
         return tile;
      }
   }

   public final int freeSlots() {
      // Rank minus items, negative when over capacity: rank 6 with 4 items gives 2.
      return game.cards[this.typeIndex].rank - this.items.size();
   }

   public final int availableSpace() {
      // The card's attack value minus the left and right slots occupied on linked tiles. With
      // attack 4 and two linked tiles, one holding both slots and one holding a single slot, the
      // result is 4 - 3 = 1.
      int space = game.cards[this.typeIndex].attack;
      int used = 0;

      for(int i = 0; i < this.groups.size(); ++i) {
         Squad squad = (Squad)this.groups.elementAt(i);

         for(int j = 0; j < squad.tiles.size(); ++j) {
            MapTile tile = (MapTile)squad.tiles.elementAt(j);
            if(tile.isLinked()) {
               if(tile.leftSlot != null) {
                  ++used;
               }

               if(tile.rightSlot != null) {
                  ++used;
               }
            }
         }
      }

      space -= used;
      return space;
   }

   public final int capacity() {
      return game.cards[this.typeIndex].rank;
   }

   public final int itemCount() {
      return this.items.size();
   }

   public final String getLabel() {
      // A room number of -1 means the district has none, and a fixed label is returned instead of
      // the formatted number.
      int roomNo = game.getRoomNumber(this);
      if(roomNo != -1) {
         return StringUtil.format("<0>号室", String.valueOf(roomNo));
      } else {
         return "空室";
      }
   }

   public final int getCost() {
      if(this.cachedCost != -1) {
         int cost = this.cachedCost;
         if(cost > Integer.MAX_VALUE) {
            cost = Integer.MAX_VALUE;
         }

         return cost;
      } else {
         // Cost is the card's cost plus each item's getCapacity, scaled by costRate percent when
         // it is positive. A card cost of 200 with items of 50 and 30 gives 280, and costRate 150
         // makes it 420. baseCost keeps the card-only part, scaled the same way.
         this.baseCost = 0;
         this.cachedCost = 0;
         this.baseCost += game.cards[this.typeIndex].cost;
         this.cachedCost += game.cards[this.typeIndex].cost;

         for(int i = 0; i < this.items.size(); ++i) {
            int itemCost = ((Unit)this.items.elementAt(i)).getCapacity();
            this.cachedCost += itemCost;
         }

         if(this.costRate == -1) {
            this.updateTotals();
         }

         if(this.costRate > 0) {
            this.cachedCost = this.cachedCost * this.costRate / 100;
            this.baseCost = this.baseCost * this.costRate / 100;
         }

         int cost = Integer.MAX_VALUE;
         if(this.cachedCost <= Integer.MAX_VALUE) {
            cost = this.cachedCost;
         }

         return cost;
      }
   }

   public final int getPower() {
      int power = Integer.MAX_VALUE;
      if(this.cachedPower != -1 && this.cachedPower <= Integer.MAX_VALUE) {
         power = this.cachedPower;
         if(power > 9999) {
            power = 9999;
         }
      } else {
         // Power is the sum of the items' getStrength(true), scaled by powerRate percent when
         // positive. The cache keeps the unscaled-by-cap value, but the value returned is capped
         // at 9999, so items of 4000 and 7000 with no rate give 9999.
         this.cachedPower = 0;
         this.basePower = 0;

         for(int i = 0; i < this.items.size(); ++i) {
            int itemPower = ((Unit)this.items.elementAt(i)).getStrength(true);
            this.cachedPower += itemPower;
         }

         if(this.powerRate == -1) {
            this.updateTotals();
         }

         if(this.powerRate > 0) {
            this.cachedPower = this.cachedPower * this.powerRate / 100;
            this.basePower = this.basePower * this.powerRate / 100;
         }

         power = this.cachedPower;
         if(power > 9999) {
            power = 9999;
         }
      }

      return power;
   }

   public final int getAverageMoveCost() {
      // Sums the move cost of owned tiles, caps the total at 999 and divides by the item count
      // rather than the tile count. A total of 1200 with 4 items gives 999 / 4 = 249; no items
      // returns 0 before any division.
      int total = 0;
      if(this.items.size() == 0) {
         return 0;
      } else {
         for(int y = this.minY; y <= this.maxY; ++y) {
            for(int x = this.minX; x <= this.maxX; ++x) {
               MapTile tile = game.map.tiles[y][x];
               if(tile.overlay == this) {
                  total += tile.getMoveCost();
               }
            }
         }

         if(total > 999) {
            total = 999;
         }

         return total / this.items.size();
      }
   }

   public final int getAverageHealBonus() {
      // Same scheme as getAverageMoveCost, using each owned tile's heal bonus: the total is capped
      // at 999 and divided by the item count.
      int total = 0;
      if(this.items.size() == 0) {
         return 0;
      } else {
         for(int y = this.minY; y <= this.maxY; ++y) {
            for(int x = this.minX; x <= this.maxX; ++x) {
               MapTile tile = game.map.tiles[y][x];
               if(tile.overlay == this) {
                  total += tile.getHealBonus();
               }
            }
         }

         if(total > 999) {
            total = 999;
         }

         return total / this.items.size();
      }
   }

   public final int getAverageDefenseBonus() {
      // Same scheme, using each owned tile's getOverlayDefense(true).
      int total = 0;
      if(this.items.size() == 0) {
         return 0;
      } else {
         for(int y = this.minY; y <= this.maxY; ++y) {
            for(int x = this.minX; x <= this.maxX; ++x) {
               MapTile tile = game.map.tiles[y][x];
               if(tile.overlay == this) {
                  total += tile.getOverlayDefense(true);
               }
            }
         }

         if(total > 999) {
            total = 999;
         }

         return total / this.items.size();
      }
   }

   public final int getAverageStealthBonus() {
      // Same scheme, using each owned tile's stealth bonus.
      int total = 0;
      if(this.items.size() == 0) {
         return 0;
      } else {
         for(int y = this.minY; y <= this.maxY; ++y) {
            for(int x = this.minX; x <= this.maxX; ++x) {
               MapTile tile = game.map.tiles[y][x];
               if(tile.overlay == this) {
                  total += tile.getStealthBonus();
               }
            }
         }

         if(total > 999) {
            total = 999;
         }

         return total / this.items.size();
      }
   }

   public final int getAverageQuality() {
      // Averages getAttack only over items scoring at least 25, so lower items neither add nor
      // count: values 30, 20 and 40 give (30 + 40) / 2 = 35. Returns 0 when no item qualifies.
      int total = 0;
      int count = 0;

      for(int i = 0; i < this.items.size(); ++i) {
         Unit item = (Unit)this.items.elementAt(i);
         if(item.getAttack() >= 25) {
            ++count;
            total += item.getAttack();
         }
      }

      if(count != 0) {
         return total / count;
      } else {
         return 0;
      }
   }

   public final int getAverageComfort() {
      // Same threshold-of-25 average, applied to getDefense.
      int total = 0;
      int count = 0;

      for(int i = 0; i < this.items.size(); ++i) {
         Unit item = (Unit)this.items.elementAt(i);
         if(item.getDefense() >= 25) {
            ++count;
            total += item.getDefense();
         }
      }

      if(count != 0) {
         return total / count;
      } else {
         return 0;
      }
   }

   public final int getAverageStyle() {
      // Same threshold-of-25 average, applied to getRange.
      int total = 0;
      int count = 0;

      for(int i = 0; i < this.items.size(); ++i) {
         Unit item = (Unit)this.items.elementAt(i);
         if(item.getRange() >= 25) {
            ++count;
            total += item.getRange();
         }
      }

      if(count != 0) {
         return total / count;
      } else {
         return 0;
      }
   }

   /** The figure the map's highlight compares with its bounce origin (the average style). */
   public final int getKind() {
      return getAverageStyle();
   }

   public final int getAverageSafety() {
      // Same threshold-of-25 average, applied to getHealth.
      int total = 0;
      int count = 0;

      for(int i = 0; i < this.items.size(); ++i) {
         Unit item = (Unit)this.items.elementAt(i);
         if(item.getHealth() >= 25) {
            ++count;
            total += item.getHealth();
         }
      }

      if(count != 0) {
         return total / count;
      } else {
         return 0;
      }
   }

   public final Vector getOwnedUnits() {
      // Collects mode-0 units into the shared static vector, which the next call on any district
      // overwrites.
      sharedUnitList.removeAllElements();

      for(int i = 0; i < this.units.size(); ++i) {
         Unit2 unit = (Unit2)this.units.elementAt(i);
         if(unit.mode == 0) {
            sharedUnitList.addElement(unit);
         }
      }

      return sharedUnitList;
   }

   public final Unit findIdleItem() {
      // Returns the first category-19 item that no mode-0 unit has as its current action, and null
      // when there are no mode-0 units. This call refills the shared unit vector.
      Vector owned = this.getOwnedUnits();
      if(owned.size() == 0) {
         return null;
      } else {
         for(int i = 0; i < this.items.size(); ++i) {
            Unit item = (Unit)this.items.elementAt(i);
            app.model.Unit type = item.getType();
            if(type != null && 19 == type.category) {
               boolean idle = true;

               for(int j = 0; j < owned.size(); ++j) {
                  Unit2 unit = (Unit2)owned.elementAt(j);
                  if(unit.currentAction == item) {
                     idle = false;
                     break;
                  }
               }

               if(idle) {
                  return item;
               }
            }
         }

         return null;
      }
   }

   public final boolean hasDeadUnit() {
      // True when any unit has mode 3.
      boolean found = false;

      for(int i = 0; i < this.units.size(); ++i) {
         Unit2 unit = (Unit2)this.units.elementAt(i);
         if(3 == unit.mode) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Must follow readState, since it reads the buffered id vectors. Uids with no live unit are
    * skipped. Item indices are looked up directly in placedItems and filtered by the same type ids
    * as addItem. Afterwards the buffers are dropped and the frontier and borders are recomputed
    * from the current bounds.
    */
   public final void restoreState() {
      int i;
      Integer id;
      Unit2 unit;
      if(this.units == null) {
         this.units = new Vector();
      }

      for(i = 0; i < this.unitIds.size(); ++i) {
         id = (Integer)this.unitIds.elementAt(i);
         unit = game.findById(id.intValue());
         if(unit != null) {
            this.units.addElement(unit);
         }
      }

      if(this.items == null) {
         this.items = new Vector();
      }

      for(i = 0; i < this.itemIds.size(); ++i) {
         id = (Integer)this.itemIds.elementAt(i);
         Unit item = (Unit)game.map.placedItems.elementAt(id.intValue());
         int typeId = item.getTypeId();
         if(typeId != 65 && typeId != 62 && typeId != 68) {
            this.items.addElement(item);
         }
      }

      this.unitIds.removeAllElements();
      this.unitIds = null;
      this.itemIds.removeAllElements();
      this.itemIds = null;
      this.computeFrontier();
      this.computeBorders();
   }

   public final int sumStats() {
      // Sums entries 0 through game.progress.values[1] inclusive, bounded by the array length:
      // values[1] = 1 with stats {5, 7, 9, 2} gives 12.
      int total = 0;

      for(int i = 0; i < this.stats.length && i <= game.progress.values[1]; ++i) {
         total += this.stats[i];
      }

      return total;
   }

   public final int sumBonusStats() {
      // Same inclusive progress bound as sumStats, applied to bonusStats.
      int total = 0;

      for(int i = 0; i < this.bonusStats.length && i <= game.progress.values[1]; ++i) {
         total += this.bonusStats[i];
      }

      return total;
   }

   public final int sumAttackRange() {
      // Sum of attackRange over all units, whatever their mode.
      int total = 0;

      for(int i = 0; i < this.units.size(); ++i) {
         total += ((Unit2)this.units.elementAt(i)).attackRange;
      }

      return total;
   }

   // ---- members used by MapScreen (C2)

   /** Per month 0..3: the rent due, the rent paid by the payer, the weight snapshot. */
   public int[] dueRent = new int[4];
   public int[] paidRent = new int[4];
   public int[] monthlyWeight = new int[4];

   /** (x, y) has an outer-edge bit (computeBorders: 1/2/4/8). */
   public final boolean isEdge(int x, int y) {
      return (game.map.tiles[y][x].optionMask & 15) != 0;
   }

   /** The tile is one of this district's edge tiles. */
   public final boolean borders(MapTile tile) {
      return this.ownsCell(tile) && this.isEdge(tile.col, tile.row);
   }

   /** The room's monthly rent: its cost (card plus items, scaled). */
   public final int getRent() {
      // Reads the cached cost, so rent changes only once an item change or clearCache invalidates
      // that cache.
      return this.getCost();
   }

   /**
    * Alias of getRent.
    */
   public final int rent() {
      return this.getRent();
   }

   /**
    * Alias of getRent.
    */
   public final int rentDue() {
      return this.getRent();
   }

   // ---- members used by Unit2 and MapScreen (WORLD)

   /** A tile of the squad for a unit to head to (pickCell). */
   public static MapTile tileInGroup(Squad squad) {
      // Alias of pickCell, with the same null result when no tile qualifies.
      return pickCell(squad);
   }

   /** The room type's base value (its card's defense column), which residents' monthly experience starts from. */
   public final int baseValue() {
      return game.cards[this.typeIndex].defense;
   }

   /**
    * Alias of baseValue.
    */
   public final int getBaseValue() {
      return this.baseValue();
   }

   /** Members flagged to move out (flags2 bit 28), whom the map's notices name. */
   public final int getAlertCount() {
      int count = 0;

      for(int i = 0; i < this.units.size(); ++i) {
         if(BitUtils.testBits(((Unit2)this.units.elementAt(i)).flags2, 268435456)) {
            ++count;
         }
      }

      return count;
   }

   /** The family is complete (goToLastPage set flag 4), so no more children are born. */
   public final boolean isClosed() {
      return BitUtils.testBits(this.flags, 4);
   }

   /** The room's rating (getPower): a first birth needs 100 and a second 500. */
   public final int rating() {
      // getPower never returns more than 9999.
      return this.getPower();
   }
}
