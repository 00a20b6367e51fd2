/*
 * Drives the boot sequence. A loader thread started by update runs run, which moves the volatile
 * stage field from 0 through 2 and 3 to a final stage, while render and runFrame on the frame loop
 * draw and act on whichever stage is current. run creates the save when none is loaded. loadData
 * then releases and reloads the shared sprite sets and rebuilds the Game instance's data tables
 * from an archive, counting loadStep toward loadTotal for the progress bar. A failure there sets
 * stage 4, which runFrame turns into a message and a task change. After profile and friend setup
 * and a short countdown, run picks stage 8, 7 or 5.
 */
package app.screen;

import app.billing.BillingManager;
import app.core.MainScreen;
import app.core.ScreenInfo;
import app.model.Achievement;
import app.model.ActionRecord;
import app.model.Badge;
import app.model.BaseRecord;
import app.model.Building;
import app.model.Building2;
import app.model.CardRecord;
import app.model.Event;
import app.model.EventRecord;
import app.model.Festival;
import app.model.Follower;
import app.model.Furniture;
import app.model.Gift;
import app.model.GroupRecord;
import app.model.Item;
import app.model.ItemRecord;
import app.model.Mission;
import app.model.NpcRecord;
import app.model.Pet;
import app.model.Quest;
import app.model.QuestRecord;
import app.model.Region;
import app.model.Reward;
import app.model.Skill;
import app.model.StageRecord;
import app.model.Unit;
import app.model.UnitType;
import app.model.UnitRecord;
import app.model.Weapon;
import app.unit.GameBoard;
import friends.FriendManager;
import app.core.Game;
import ralrarex.android.resource.ResourceBytes;
import ralrarex.android.data.ResourceLocator;
import ralrarex.android.data.ResourceStatus;
import ralrarex.android.input.InputEvent;
import ralrarex.android.layout.LayoutItem;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.SpriteGroup;
import ralrarex.android.ui.TextBox;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Archive;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Serves both as the screen the frame loop calls and as the Runnable for its own loader thread; of
 * the fields the two threads share, only stage and worker are declared volatile.
 */
public final class BootForm extends GameScreen implements Runnable {
   /**
    * Game singleton, fetched in update before the loader thread starts; run and loadData both use
    * it, so it has to be set first.
    */
   private Game game;
   private UiManager input;
   /**
    * Frame timer whose task list runFrame pushes to, swaps or clears when boot ends or fails.
    */
   private FrameTimer controller;
   /**
    * Cycles 0 to 15, one step per frame, and is reset by each loadStage; render adds a dot to the
    * label for each multiple of 4 passed, so tick 9 gives two dots and tick 15 gives three.
    */
   private int tick;
   /**
    * Frame counter for drawLoading's scrolling strips, kept below Integer.MAX_VALUE by the modulo.
    */
   private int frame;
   /**
    * Set to 10 by run and decremented every 50 ms, so the pause before the last stage lasts about
    * half a second; while it is above zero, stages 2 and 3 stop growing dots and drawLoading
    * animates the hop.
    */
   private int countdown;
   /**
    * loadStep over loadTotal gives the progress bar's fill in thousandths; run zeroes both,
    * loadData sets the total to 55 and bumps the step after each resource.
    */
   private int loadTotal;
   private int loadStep;
   /**
    * When not null, run parses its first line as a number and goes straight to stage 5 if it is
    * above 100.
    */
   private byte[] saveData;
   /**
    * Command pushed on the first stage-4 frame; while it is set, later frames act on its index
    * instead of choosing again.
    */
   private Command request;
   /**
    * Failure text shown by stage 4, taken from the exception's toString.
    */
   private String errorText;
   /**
    * Loader thread running run; run clears it in its finally block on every exit.
    */
   private Thread loadThread;
   /**
    * Exception behind stage 4, shown in the ERR message when button bit 2048 is held.
    */
   private Exception error;
   /**
    * Sprites from load.dat for the loading screen; canResume releases them and sets the field to
    * null, which is why runFrame checks for null.
    */
   private SpriteGroup background;
   /**
    * Current boot stage, 0 to 8, matching the rows of stageSlots; volatile because the loader
    * thread writes it and the frame loop reads it.
    */
   private volatile int stage;
   /**
    * Renderer pushed in stage 8 while a logged-in user has no user code; the next stage-8 pass
    * finds it set, clears it and starts the worker.
    */
   private Renderer pendingForm;
   /**
    * Thread running GameLoopTask; once it is set, stage-8 frames return at once without sleeping.
    */
   volatile Thread worker;
   /**
    * Grows by one per stage-7 frame; scrollIndex / 4 is how many extra rows are revealed, so a row
    * appears every four frames and input is taken from value 12 on.
    */
   private int scrollIndex;
   /**
    * Dialog entries offered in stage 7, chosen by loadStage; render reads elements 0 to 2.
    */
   Vector candidates;
   /**
    * Set once the first_boot event is logged; keeps stage 7 from being chosen on that boot.
    */
   private boolean firstBoot = false;
   /**
    * When true at stage 4, runFrame pushes Command(91) instead of a message; run sets it false
    * when stage 3 starts.
    */
   private boolean retry = false;
   /**
    * Stage-7 cursor: 0 is the bottom button and 1 to 3 are the rows. It wraps through four values
    * and is also read and written through key group 131072.
    */
   private int selectedIndex = 0;
   /**
    * One row per stage 0 to 8, each holding two indexes into Game.titles for showTitle; loadStage
    * with a stage outside 0 to 8 throws ArrayIndexOutOfBoundsException.
    */
   private static final int[][] stageSlots = {
      {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
   };
   /**
    * Static, so it is filled once per process however many BootForm instances run.
    */
   private static Vector forms;

   /**
    * Passes 0 to the GameScreen constructor; nothing is loaded until update.
    */
   public BootForm() {
      super(0);
   }

   /**
    * Sets the title pair for newStage, resets tick and, for stage 7, draws the candidate list
    * before publishing the new stage.
    */
   void loadStage(int newStage) {
      int[] slots = stageSlots[newStage];
      this.showTitle(Game.titles[slots[0]], Game.titles[slots[1]]);
      this.tick = 0;
      if (newStage == 7) {
         this.candidates = new Vector();

         // picks three distinct entries, each with its own chance
         while(this.candidates.size() < 3) {
            int index = 0;

            // Each pass walks the whole table and can add several entries, so the list may end
            // with more than three. Only the first three are drawn and selectable. The outer loop
            // ends only once three distinct entries have passed their roll against
            // Game.random(100), so the table needs at least three entries whose next value can
            // ever win that roll.
            for(int count = this.game.dialogs.length; index < count; ++index) {
               app.model.Dialog entry = this.game.dialogs[index];
               // entry.next acts as a percent chance: an entry with next 30 joins on a pass only
               // when Game.random(100) comes out below 30, and contains keeps it from being added
               // twice.
               if (!this.candidates.contains(entry) && Game.random(100) < entry.next) {
                  this.candidates.addElement(entry);
               }
            }
         }
      }

      // Written last so that render and runFrame, which read stage on the frame thread, never see
      // stage 7 before candidates holds three entries.
      this.stage = newStage;
   }

   /**
    * Draws the animated loading backdrop on a centered 240-pixel area, then either the whole group
    * for stage 7 or the progress bar, marks, shadowed label and hop; both branches restore the
    * caller's translation.
    */
   private void drawLoading(Canvas canvas, String label) {
      this.frame = (this.frame + 1) % Integer.MAX_VALUE;
      int translateX = canvas.getTranslateX();
      int translateY = canvas.getTranslateY();
      // Centers the 240-wide strip area horizontally and lines its bottom up with the screen's.
      canvas.setTranslate((ScreenInfo.getWidth() - 240) / 2, ScreenInfo.getHeight() - 240);
      // Each layer is drawn twice, 240 pixels apart, so it scrolls and wraps: at frame 100 layer 1
      // sits at -100 and 140, covering the whole 240-pixel width.
      this.background.draw(canvas, this.frame % 240 * -1, 0.0F, 1);
      this.background.draw(canvas, 240 - this.frame % 240, 0.0F, 1);
      // Layer 5 moves at quarter speed: frame 100 gives offset 25, so its copies sit at -25 and
      // 215.
      this.background.draw(canvas, this.frame / 4 % 240 * -1, 0.0F, 5);
      this.background.draw(canvas, 240 - this.frame / 4 % 240, 0.0F, 5);
      canvas.setTranslate((ScreenInfo.getWidth() - 240) / 2, (ScreenInfo.getHeight() - 240) / 2);
      if (this.stage == 7) {
         this.background.draw(canvas);
         canvas.setTranslate(translateX, translateY);
      } else {
         this.background.draw(canvas, 0.0F, 0.0F, 0);
         // A zero total would divide by zero before loadData sets 55, so it is treated as 1.
         int total = this.loadTotal;
         if (total == 0) {
            total = 1;
         }

         // Fill in thousandths, capped at 1000 by Game.clamp.
         Game.drawProgressBar(canvas, 74, 129, this.background.sprites[3], this.background.images, 0, Game.clamp(this.loadStep * 1000 / total, 1000));

         // One mark per 200 thousandths, at most five, 25 pixels apart: step 22 of 55 gives 400,
         // so two marks.
         int marks = Game.clamp(this.loadStep * 1000 / total, 1000) / 200;
         for(int mark = 0; mark < marks; ++mark) {
            this.background.sprites[2].draw(canvas, mark * 25 + 70, 116.0F, this.background.images, 1);
         }

         // The label is drawn first in the dark color one pixel lower, then in the light color
         // over it, which gives a drop shadow.
         canvas.setColor(Canvas.rgb(63, 20, 120));
         canvas.drawString(label, 90.0F, 141.0F);
         canvas.setColor(Canvas.rgb(240, 240, 240));
         canvas.drawString(label, 90.0F, 140.0F);
         if (this.countdown > 0) {
            int pose = this.game.profile.values[5] * -1 % 5;
            // Parabola over the countdown: at 10 the hop is 0, at 5 it peaks at 5 pixels, and at 1
            // it is 1.8, cut to 1 by the cast.
            int jump = (int)(-0.2 * (10 - this.countdown - 5) * (10 - this.countdown - 5) + 5.0);
            this.background.sprites[4].draw(canvas, 169.0F, 114 - jump, this.background.images, pose);
         }

         canvas.setTranslate(translateX, translateY);
      }
   }

   /**
    * Creates the save store and the default profile; update and run call it only when the game
    * reports no loaded data.
    */
   private void initSave() throws IOException {
      ResourceLocator.begin();
      ResourceLocator block = null;

      try {
         block = ResourceLocator.open(0);
         // Five records are appended to store 0; the defaults load and game.save run only after
         // this block has been opened, filled and ended.
         block.addRecord();
         block.addRecord();
         block.addRecord();
         block.addRecord();
         block.addRecord();
      } finally {
         if (block != null) {
            ResourceLocator.end();
         }

      }

      this.game.loadDefaults();
      // Profile value 26 becomes 1 when Localizer reports a non-Japanese locale, and 0 otherwise.
      this.game.profile.values[26] = !Localizer.isJapanese() ? 1 : 0;
      this.game.save();
   }

   /**
    * Loads the shared sprite sets and data tables into the Game instance, one loadStep per item,
    * reading archive entries in a fixed order; any exception propagates to run, which turns it
    * into stage 4.
    */
   private void loadData() throws IOException {
      // The total the progress bar divides by; each step below bumps loadStep toward it.
      this.loadTotal = 55;
      this.loadStep = 0;
      if (this.game.gaugeGroup != null) {
         // A set already present is released before a new group replaces it; the same pattern
         // repeats for each sprite set below.
         this.game.gaugeGroup.release();
      }

      this.game.gaugeGroup = null;
      this.game.gaugeGroup = new SpriteGroup();
      this.game.gaugeGroup.load(ResourceLocator.getFrames(1, Game.spriteIds[1][5]));
      ++this.loadStep;

      // Slots in Game.hiddenSlots get index -1 and mode 0, and slots in Game.shownSlots get mode
      // 1; a slot in both lists ends in mode 1, since the shown loop runs second.
      for(int i = 0; i < Game.hiddenSlots.length; ++i) {
         this.game.gaugeGroup.children[Game.hiddenSlots[i]].setIndex(-1);
         this.game.gaugeGroup.children[Game.hiddenSlots[i]].setMode(0);
      }

      ++this.loadStep;

      for(int i = 0; i < Game.shownSlots.length; ++i) {
         this.game.gaugeGroup.children[Game.shownSlots[i]].setMode(1);
      }

      ++this.loadStep;
      Game.progress();
      if (this.game.titleSprite != null) {
         this.game.titleSprite.release();
      }

      this.game.titleSprite = (new SpriteGroup()).build();
      this.game.titleSprite.load(ResourceLocator.getFrames(1, 4));
      ++this.loadStep;
      Game.progress();
      if (this.game.infoSprite != null) {
         this.game.infoSprite.release();
      }

      this.game.infoSprite = (new SpriteGroup()).build();
      this.game.infoSprite.load(ResourceLocator.getFrames(1, 1));
      ++this.loadStep;
      Game.progress();
      if (this.game.menuSprite != null) {
         this.game.menuSprite.release();
      }

      this.game.menuSprite = (new SpriteGroup()).build();
      this.game.menuSprite.load(ResourceLocator.getFrames(1, 7));
      ++this.loadStep;
      Game.progress();
      if (this.game.iconSprite != null) {
         this.game.iconSprite.release();
      }

      this.game.iconSprite = (new SpriteGroup()).build();
      this.game.iconSprite.load(ResourceLocator.getFrames(1, 6));
      ++this.loadStep;
      Game.progress();
      if (this.game.boxSprite != null) {
         this.game.boxSprite.release();
      }

      this.game.boxSprite = (new SpriteGroup()).build();
      this.game.boxSprite.load(ResourceLocator.getFrames(1, 8));
      ++this.loadStep;
      Game.progress();
      if (this.game.panelSprite != null) {
         this.game.panelSprite.release();
      }

      this.game.panelSprite = (new SpriteGroup()).build();
      this.game.panelSprite.load(ResourceLocator.getFrames(1, 10));
      ++this.loadStep;
      Game.progress();
      if (this.game.buttonSprite != null) {
         this.game.buttonSprite.release();
      }

      this.game.buttonSprite = (new SpriteGroup()).build();
      this.game.buttonSprite.load(ResourceLocator.getFrames(1, 11));
      ++this.loadStep;
      Game.progress();
      if (this.game.frameSprite != null) {
         this.game.frameSprite.release();
      }

      this.game.frameSprite = (new SpriteGroup()).build();
      this.game.frameSprite.load(ResourceLocator.getFrames(1, 12));
      ++this.loadStep;
      Game.progress();
      if (this.game.bannerSprite != null) {
         this.game.bannerSprite.release();
      }

      this.game.bannerSprite = (new SpriteGroup()).build();
      this.game.bannerSprite.load(ResourceLocator.getFrames(1, 13));
      ++this.loadStep;
      Game.progress();
      if (this.game.cursorSprite != null) {
         this.game.cursorSprite.release();
      }

      this.game.cursorSprite = (new SpriteGroup()).build();
      this.game.cursorSprite.load(ResourceLocator.getFrames(1, 14));
      ++this.loadStep;
      Game.progress();
      if (this.game.tabSprite != null) {
         this.game.tabSprite.release();
      }

      this.game.tabSprite = (new SpriteGroup()).build();
      this.game.tabSprite.load(ResourceLocator.getFrames(1, 15));
      ++this.loadStep;
      Game.progress();
      if (this.game.labelSprite != null) {
         this.game.labelSprite.release();
      }

      this.game.labelSprite = (new SpriteGroup()).build();
      this.game.labelSprite.load(ResourceLocator.getFrames(1, 16));
      ++this.loadStep;
      Game.progress();
      if (this.game.hintSprite != null) {
         this.game.hintSprite.release();
      }

      this.game.hintSprite = (new SpriteGroup()).build();
      this.game.hintSprite.load(ResourceLocator.getFrames(1, 17));
      ++this.loadStep;
      if (this.game.footerSprite != null) {
         this.game.footerSprite.release();
      }

      this.game.footerSprite = (new SpriteGroup()).build();
      this.game.footerSprite.load(ResourceLocator.getFrames(1, 18));
      ++this.loadStep;
      // The screens draw these sets under their own names.
      this.game.sprites = this.game.assets = this.game.uiSprites = this.game.uiAssets = this.game.images = this.game.titleSprite;
      // overlay and layer, like the five fields above, hold the titleSprite group itself;
      // replacing titleSprite later leaves these aliases on the old group until loadData runs
      // again.
      this.game.overlay = this.game.sprites;
      this.game.layer = this.game.sprites;
      this.game.icons = this.game.iconSprite;
      this.game.frameSprites = this.game.frameSprite;
      this.game.commonSprites = this.game.cursorSprite;
      this.game.mapSprites = this.game.infoSprite;
      this.game.unitSprites = this.game.menuSprite;
      this.game.effectSprites = this.game.boxSprite;
      this.game.tilesets = this.game.panelSprite;
      this.game.smallSprites = this.game.buttonSprite;
      this.game.waterSprites = this.game.bannerSprite;
      Game.progress();
      // The archive is record 0 of store 1, read whole into memory before it is parsed.
      byte[] archiveBytes = ResourceLocator.open(1).read(0);
      ResourceLocator.end();
      ++this.loadStep;
      Archive archive = null;

      try {
         // The outer finally releases the archive after all entries are read, even when one of
         // them fails.
         archive = new Archive(archiveBytes);
         ++this.loadStep;
         InputStream manualStream = null;

         try {
            System.out.println(archiveBytes.length);
            // Text entries are split on '|' into lines; strtbl.txt below is the one split on
            // newlines.
            manualStream = archive.openEntry("manual.txt");
            ++this.loadStep;
            byte[] manualBytes = DataIo.readAll(manualStream);
            ++this.loadStep;
            this.game.manualLines = StringUtil.split(new String(manualBytes), "|");
         } finally {
            if (manualStream != null) {
               manualStream.close();
            }

         }

         ++this.loadStep;
         InputStream talkStream = archive.openEntry("talk.txt");

         try {
            byte[] talkBytes = DataIo.readAll(talkStream);
            Game.talkLines = StringUtil.split(new String(talkBytes), "|");
         } finally {
            if (talkStream != null) {
               talkStream.close();
            }

         }

         ++this.loadStep;
         InputStream newsStream = archive.openEntry("news.txt");

         try {
            byte[] newsBytes = DataIo.readAll(newsStream);
            String[] newsLines = StringUtil.split(new String(newsBytes), "|");
            this.game.newsIds = new int[newsLines.length];
            this.game.newsTitles = new String[newsLines.length];
            this.game.newsBodies = new String[newsLines.length];

            // Each news line holds a tab-separated id, title and body. A non-numeric id throws
            // NumberFormatException and a line with fewer than three columns throws
            // ArrayIndexOutOfBoundsException; either one ends the load in stage 4.
            for(int i = 0; i < newsLines.length; ++i) {
               String[] columns = StringUtil.split(newsLines[i], "\t");
               this.game.newsIds[i] = Integer.parseInt(columns[0]);
               this.game.newsTitles[i] = columns[1];
               this.game.newsBodies[i] = columns[2];
            }
         } finally {
            if (newsStream != null) {
               newsStream.close();
            }

         }

         ++this.loadStep;
         String[] eventLines = StringUtil.readLines(archive, "events.txt");
         this.game.regions = new Region[eventLines.length];

         for(int i = 0; i < eventLines.length; ++i) {
            this.game.regions[i] = new Region(eventLines[i]);
         }

         // Each table passes through Game.fitArray with its own table number and the result is
         // stored back, so aliases are set after this call and share the returned array.
         this.game.regions = (Region[])Game.fitArray(this.game.regions, 3);
         this.game.events = this.game.regions;
         ++this.loadStep;
         InputStream messageStream = archive.openEntry("evtmsgs.txt");

         try {
            byte[] messageBytes = DataIo.readAll(messageStream);
            this.game.eventMessages = StringUtil.split(new String(messageBytes), "|");
         } finally {
            if (messageStream != null) {
               messageStream.close();
            }

         }

         ++this.loadStep;
         InputStream tableStream = archive.openEntry("strtbl.txt");

         try {
            byte[] tableBytes = DataIo.readAll(tableStream);
            // Region.names is static, so every Region shares these names.
            Region.names = StringUtil.split(new String(tableBytes), "\n");
         } finally {
            if (tableStream != null) {
               tableStream.close();
            }

         }

         ++this.loadStep;
         String[] jobLines = StringUtil.readLines(archive, "jobs.txt");
         this.game.buildings = new Building[jobLines.length];

         for(int i = 0; i < this.game.buildings.length; ++i) {
            this.game.buildings[i] = new Building(jobLines[i]);
         }

         this.game.buildings = (Building[])Game.fitArray(this.game.buildings, 6);
         this.game.ageRecords = this.game.products = this.game.buildings;
         ++this.loadStep;
         this.game.charaLines = StringUtil.readLines(archive, "charas.txt");
         this.game.npcs = new NpcRecord[this.game.charaLines.length];

         for(int i = 0; i < this.game.charaLines.length; ++i) {
            // NpcRecord, Unit, UnitType, Follower and Furniture receive their line index along
            // with the text.
            this.game.npcs[i] = new NpcRecord(i, this.game.charaLines[i]);
         }

         this.game.npcs = (NpcRecord[])Game.fitArray(this.game.npcs, 1);
         this.game.npcTable = this.game.npcRecords = this.game.petTypes = this.game.npcs;
         ++this.loadStep;
         String[] chipLines = StringUtil.readLines(archive, "chips.txt");
         this.game.unitTypes = new Unit[chipLines.length];

         for(int i = 0; i < this.game.unitTypes.length; ++i) {
            this.game.unitTypes[i] = new Unit(i, chipLines[i]);
         }

         this.game.unitTypes = (Unit[])Game.fitArray(this.game.unitTypes, 2);
         this.game.itemDefs = this.game.facilities = this.game.unitTable = this.game.unitTypes;
         this.game.comboRules = this.game.unitTypes;
         ++this.loadStep;
         String[] itemLines = StringUtil.readLines(archive, "items.txt");
         this.game.units2 = new UnitType[itemLines.length];

         for(int i = 0; i < itemLines.length; ++i) {
            this.game.units2[i] = new UnitType(i, itemLines[i]);
         }

         this.game.units2 = (UnitType[])Game.fitArray(this.game.units2, 4);
         ++this.loadStep;
         String[] combinationLines = StringUtil.readLines(archive, "combination.txt");
         this.game.followers = new Follower[combinationLines.length];

         for(int i = 0; i < combinationLines.length; ++i) {
            this.game.followers[i] = new Follower(i, combinationLines[i]);
         }

         this.game.extraTypes = this.game.combos = this.game.recipes = this.game.followers;

         ++this.loadStep;
         String[] clothLines = StringUtil.readLines(archive, "cloth.txt");
         this.game.pets = new Pet[clothLines.length];

         for(int i = 0; i < clothLines.length; ++i) {
            this.game.pets[i] = new Pet(clothLines[i]);
         }

         this.game.pets = (Pet[])Game.fitArray(this.game.pets, 7);
         this.game.petTable = this.game.pets;
         this.game.equipment = this.game.petTable;
         ++this.loadStep;
         String[] actionItemLines = StringUtil.readLines(archive, "actionitem.txt");
         this.game.itemRecords = new ItemRecord[actionItemLines.length];

         for(int i = 0; i < actionItemLines.length; ++i) {
            this.game.itemRecords[i] = new ItemRecord(actionItemLines[i]);
         }

         this.game.itemRecords = (ItemRecord[])Game.fitArray(this.game.itemRecords, 10);
         this.game.types = this.game.itemRecords;
         this.game.tags = this.game.itemRecords;
         ++this.loadStep;
         String[] actionTaskLines = StringUtil.readLines(archive, "actiontask.txt");
         this.game.groups = new GroupRecord[actionTaskLines.length];

         for(int i = 0; i < actionTaskLines.length; ++i) {
            this.game.groups[i] = new GroupRecord(actionTaskLines[i]);
         }

         this.game.groups = (GroupRecord[])Game.fitArray(this.game.groups, 9);
         this.game.groupRecords = this.game.animations = this.game.itemUses = this.game.groups;
         ++this.loadStep;
         String[] advertisementLines = StringUtil.readLines(archive, "advertisement.txt");
         this.game.stages = new StageRecord[advertisementLines.length];

         for(int i = 0; i < advertisementLines.length; ++i) {
            this.game.stages[i] = new StageRecord(advertisementLines[i]);
         }

         this.game.stages = (StageRecord[])Game.fitArray(this.game.stages, 11);
         this.game.stageTable = this.game.stages;
         ++this.loadStep;
         String[] chipTypeLines = StringUtil.readLines(archive, "chiptype.txt");
         this.game.items = new Item[chipTypeLines.length];

         for(int i = 0; i < chipTypeLines.length; ++i) {
            this.game.items[i] = new Item(chipTypeLines[i]);
         }

         this.game.items = (Item[])Game.fitArray(this.game.items, 12);
         this.game.facilityLayouts = this.game.items;
         this.game.layouts = this.game.items;
         ++this.loadStep;
         String[] scratchLines = StringUtil.readLines(archive, "scratch.txt");
         this.game.actions = new ActionRecord[scratchLines.length];

         for(int i = 0; i < scratchLines.length; ++i) {
            this.game.actions[i] = new ActionRecord(scratchLines[i]);
         }

         this.game.actions = (ActionRecord[])Game.fitArray(this.game.actions, 8);
         ++this.loadStep;
         String[] charaEventLines = StringUtil.readLines(archive, "charaevent.txt");
         this.game.quests = new QuestRecord[charaEventLines.length];

         for(int i = 0; i < charaEventLines.length; ++i) {
            this.game.quests[i] = new QuestRecord(charaEventLines[i]);
         }

         this.game.quests = (QuestRecord[])Game.fitArray(this.game.quests, 13);
         this.game.questTemplates = this.game.upgrades = this.game.quests;
         this.game.costRecords = this.game.categories = this.game.quests;
         ++this.loadStep;
         String[] charaNameLines = StringUtil.readLines(archive, "charaName.txt");
         this.game.eventDefs = new Event[charaNameLines.length];

         for(int i = 0; i < charaNameLines.length; ++i) {
            this.game.eventDefs[i] = new Event(charaNameLines[i]);
         }

         this.game.eventDefs = (Event[])Game.fitArray(this.game.eventDefs, 19);
         ++this.loadStep;
         String[] noroiLines = StringUtil.readLines(archive, "noroi.txt");
         this.game.missions = new Mission[noroiLines.length];

         for(int i = 0; i < noroiLines.length; ++i) {
            this.game.missions[i] = new Mission(noroiLines[i]);
         }

         this.game.missions = (Mission[])Game.fitArray(this.game.missions, 5);
         ++this.loadStep;
         String[] courseLines = StringUtil.readLines(archive, "course.txt");
         this.game.weapons = new Weapon[courseLines.length];

         for(int i = 0; i < courseLines.length; ++i) {
            this.game.weapons[i] = new Weapon(courseLines[i]);
         }

         this.game.weapons = (Weapon[])Game.fitArray(this.game.weapons, 15);
         this.game.extraSlots = this.game.weapons;
         ++this.loadStep;
         String[] hobbyLines = StringUtil.readLines(archive, "hobby.txt");
         this.game.gifts = new Gift[hobbyLines.length];

         for(int i = 0; i < hobbyLines.length; ++i) {
            this.game.gifts[i] = new Gift(hobbyLines[i]);
         }

         this.game.gifts = (Gift[])Game.fitArray(this.game.gifts, 16);
         ++this.loadStep;
         String[] titleLines = StringUtil.readLines(archive, "title.txt");
         this.game.unitRecords = new UnitRecord[titleLines.length];

         for(int i = 0; i < titleLines.length; ++i) {
            this.game.unitRecords[i] = new UnitRecord(titleLines[i]);
         }

         this.game.unitRecords = (UnitRecord[])Game.fitArray(this.game.unitRecords, 17);
         ++this.loadStep;
         String[] personalityLines = StringUtil.readLines(archive, "personality.txt");
         this.game.achievements = new Achievement[personalityLines.length];

         for(int i = 0; i < personalityLines.length; ++i) {
            this.game.achievements[i] = new Achievement(personalityLines[i]);
         }

         this.game.achievements = (Achievement[])Game.fitArray(this.game.achievements, 20);
         // festivalOdds is built after fitArray, one entry per element of the returned
         // achievements array, so the two stay the same length.
         this.game.festivalOdds = new model.FestivalOdds[this.game.achievements.length];
         for(int i = 0; i < this.game.achievements.length; ++i) {
            this.game.festivalOdds[i] = new model.FestivalOdds(this.game.achievements[i]);
         }
         ++this.loadStep;
         String[] outplaceLines = StringUtil.readLines(archive, "outplace.txt");
         this.game.festivals = new Festival[outplaceLines.length];

         for(int i = 0; i < outplaceLines.length; ++i) {
            this.game.festivals[i] = new Festival(outplaceLines[i]);
            // index records the entry's line position before fitArray runs.
            this.game.festivals[i].index = i;
         }

         this.game.festivals = (Festival[])Game.fitArray(this.game.festivals, 28);
         ++this.loadStep;
         String[] researchLines = StringUtil.readLines(archive, "research.txt");
         this.game.furniture = new Furniture[researchLines.length];

         for(int i = 0; i < researchLines.length; ++i) {
            this.game.furniture[i] = new Furniture(i, researchLines[i]);
         }

         this.game.furniture = (Furniture[])Game.fitArray(this.game.furniture, 18);
         this.game.furnitures = this.game.furniture;
         ++this.loadStep;
         String[] rankingLines = StringUtil.readLines(archive, "ranking.txt");
         this.game.buildings2 = new Building2[rankingLines.length];

         for(int i = 0; i < rankingLines.length; ++i) {
            this.game.buildings2[i] = new Building2(rankingLines[i]);
         }

         this.game.buildings2 = (Building2[])Game.fitArray(this.game.buildings2, 21);
         ++this.loadStep;
         String[] trophyLines = StringUtil.readLines(archive, "trophy.txt");
         this.game.rewardsList = new Reward[trophyLines.length];

         for(int i = 0; i < trophyLines.length; ++i) {
            this.game.rewardsList[i] = new Reward(trophyLines[i]);
         }

         this.game.rewardsList = (Reward[])Game.fitArray(this.game.rewardsList, 22);
         this.game.flagRecords = this.game.rewardsList;
         ++this.loadStep;
         String[] presentLines = StringUtil.readLines(archive, "present.txt");
         this.game.badges = new Badge[presentLines.length];

         for(int i = 0; i < presentLines.length; ++i) {
            this.game.badges[i] = new Badge(presentLines[i]);
         }

         this.game.badges = (Badge[])Game.fitArray(this.game.badges, 26);
         this.game.goods = this.game.badges;
         ++this.loadStep;
         String[] placeLines = StringUtil.readLines(archive, "place.txt");
         this.game.rewards = new EventRecord[placeLines.length];

         for(int i = 0; i < placeLines.length; ++i) {
            this.game.rewards[i] = new EventRecord(placeLines[i]);
         }

         this.game.rewards = (EventRecord[])Game.fitArray(this.game.rewards, 27);
         // The map's event panels and its timed events read the same table.
         this.game.eventRecords = this.game.rewards;
         ++this.loadStep;
         String[] roomLines = StringUtil.readLines(archive, "roomdata.txt");
         this.game.cards = new CardRecord[roomLines.length];

         for(int i = 0; i < roomLines.length; ++i) {
            this.game.cards[i] = new CardRecord(roomLines[i]);
         }

         this.game.cards = (CardRecord[])Game.fitArray(this.game.cards, 23);
         ++this.loadStep;
         // three lines per map group
         String[] mapGroupLines = StringUtil.readLines(archive, "mapgroup.txt");
         this.game.skills = new Skill[mapGroupLines.length / 3];

         for(int i = 0; i < this.game.skills.length; ++i) {
            this.game.skills[i] = new Skill(mapGroupLines, i * 3);
         }

         this.game.skills = (Skill[])Game.fitArray(this.game.skills, 24);
         this.game.skillRecords = this.game.skills;
         ++this.loadStep;
         // five lines per map
         String[] mapDataLines = StringUtil.readLines(archive, "mapdata.txt");
         this.game.quests2 = new Quest[mapDataLines.length / 5];

         for(int i = 0; i < this.game.quests2.length; ++i) {
            this.game.quests2[i] = new Quest(mapDataLines, i * 5);
         }

         this.game.quests2 = (Quest[])Game.fitArray(this.game.quests2, 25);
         ++this.loadStep;
         InputStream notesStream = null;

         try {
            notesStream = archive.openEntry("notes.txt");
            byte[] notesBytes = DataIo.readAll(notesStream);
            this.game.notes = StringUtil.split(new String(notesBytes), "|");
         } finally {
            if (notesStream != null) {
               notesStream.close();
            }

         }

         String[] lineupLines = StringUtil.readLines(archive, "lineup.txt");
         // Each Dialog gets the whole line array and its own index; loadStage(7) later draws its
         // candidates from this table.
         this.game.dialogs = new app.model.Dialog[lineupLines.length];

         for(int i = 0; i < lineupLines.length; ++i) {
            this.game.dialogs[i] = new app.model.Dialog(lineupLines, i);
         }
      } finally {
         if (archive != null) {
            // Released even when parsing throws, before the exception reaches run.
            archive.release();
         }

      }

      ++this.loadStep;
      // The friend screen sprites are loaded after the archive is released, as the last step.
      FriendManager friendManager = FriendManager.getInstance();
      if (friendManager.screen != null) {
         friendManager.screen.release();
      }

      friendManager.screen = (new SpriteGroup()).build();
      friendManager.screen.load(ResourceLocator.getFrames(1, 20));
   }

   @Override
   public final int getValue(int key, int defaultValue) {
      // The top 16 bits pick the group: key 0x20003 masks to 0x20000 (131072), which returns
      // selectedIndex. Any other group goes to the superclass with the masked key, so its low bits
      // are dropped.
      int group = -65536 & key;
      int value;
      switch(group) {
      case 131072:
         value = this.selectedIndex;
         break;
      default:
         value = super.getValue(group, defaultValue);
      }

      return value;
   }

   @Override
   public final void render(Canvas canvas) {
      super.render(canvas);
      int translateX = canvas.getTranslateX();
      int translateY = canvas.getTranslateY();
      canvas.setColor(Canvas.rgb(7, 34, 66));
      canvas.clipRect(0.0F, 0.0F, ScreenInfo.getWidth(), ScreenInfo.getHeight());
      Game.drawBackground(canvas, 0, 0, ScreenInfo.getWidth(), ScreenInfo.getHeight(), 68, 65, 255, 208, 217, 240);
      if (this.stage != 0) {
         if (this.stage == 1) {
            String label = "第一次启动中";

            // Dots start once tick passes 4; stage 1 ignores the countdown, while stages 2 and 3
            // stop adding dots while it runs.
            for(int dots = 4; dots < this.tick; dots += 4) {
               label = label + ".";
            }

            int step = this.loadStep;
            int total = this.loadTotal;
            this.drawLoading(canvas, label);
         } else if (this.stage == 2) {
            String label = "汉化组卖萌中";

            for(int dots = 4; dots < this.tick && this.countdown == 0; dots += 4) {
               label = label + ".";
            }

            int step = this.loadStep;
            int total = this.loadTotal;
            this.drawLoading(canvas, label);
         } else if (this.stage == 3) {
            String label = "汉化游戏提供";

            for(int dots = 4; dots < this.tick && this.countdown == 0; dots += 4) {
               label = label + ".";
            }

            this.drawLoading(canvas, label);
         } else if (this.stage == 7) {
            int step = this.loadStep;
            int total = this.loadTotal;
            this.drawLoading(canvas, "");
            // Recenters on the 240 by 240 area so the list coordinates below are local to it.
            canvas.setTranslate((ScreenInfo.getWidth() - 240) / 2, (ScreenInfo.getHeight() - 240) / 2);
            canvas.setColor(Canvas.rgb(217, 217, 217));
            canvas.drawStringAligned("推荐应用信息", 120.0F, 9.0F, 2);
            int rowY = 28;

            // rows appear one by one as scrollIndex grows
            for(int row = 0; row < 3; ++row) {
               Game.fillRect(canvas, 0, rowY - 1, 240, 49, Canvas.rgb(79, 79, 79));
               Game.fillRect(canvas, 0, rowY, 240, 1, Canvas.rgb(217, 237, 255));
               Game.fillRect(canvas, 0, rowY + 1, 240, 46, Canvas.rgb(108, 167, 255));
               // selectedIndex 1 to 3 highlights rows 0 to 2; 0 highlights the bottom button
               // instead.
               if (row == this.selectedIndex - 1 && this.selectedIndex != 0) {
                  Game.fillRect(canvas, 78, row * 48 + 33, 159, 37, Canvas.rgb(255, 118, 163));
               }

               app.model.Dialog entry = (app.model.Dialog)this.candidates.elementAt(row);
               canvas.drawImage(this.background.images[entry.emotion], rowY + 1);
               canvas.setFont(Game.defaultFont);
               TextBox.draw(canvas, entry.speaker, 81.0F, rowY + 11, 159.0F, 36.0F, Game.defaultFont, 4, 1);
               // Registers the row's area tagged 131072 | (row + 1), the key group that getValue
               // and setValue map to selectedIndex.
               MainScreen.addEffectOfType(canvas, 2, 0, rowY - 1, 240, 49, row + 1 | 131072);
               rowY += 48;
               // The break after drawing means scrollIndex 0 to 3 shows only row 0, 4 to 7 shows
               // rows 0 and 1, and 8 on shows all three.
               if (row >= this.scrollIndex / 4) {
                  break;
               }
            }

            // The bottom button appears at scrollIndex 12, the same point at which runFrame starts
            // taking input; it is tagged with 131072 alone, which stands for selectedIndex 0.
            if (this.scrollIndex / 4 >= 3) {
               Game.fillRect(canvas, 49, 183, 148, 37, Canvas.rgb(79, 79, 79));
               Game.fillRect(canvas, 50, 184, 146, 1, Canvas.rgb(217, 237, 255));
               Game.fillRect(canvas, 50, 185, 146, 34, Canvas.rgb(108, 167, 255));
               if (this.selectedIndex == 0) {
                  Game.fillRect(canvas, 75, 192, 95, 21, Canvas.rgb(255, 118, 163));
               }

               canvas.setFont(Game.defaultFont);
               canvas.drawStringAligned("标题画面", 120.0F, 197.0F, 2);
               MainScreen.addEffectOfType(canvas, 2, 0, 183, 240, 37, 131072);
            }
         } else if (this.stage == 8) {
            int step = this.loadStep;
            int total = this.loadTotal;
            this.drawLoading(canvas, "");
         }
      }

      canvas.setTranslate(translateX, translateY);
   }

   @Override
   public final boolean update() throws IOException {
      super.update();
      this.game = Game.getInstance();
      this.input = UiManager.getInstance();
      this.controller = FrameTimer.getInstance();
      this.input.startInput();
      if (!this.game.isLoaded()) {
         this.initSave();
      }

      this.input.prepare();
      this.input.clearKeys();
      this.background = new SpriteGroup();
      this.background.load(ResourceBytes.readAll("load.dat"));
      this.frame = 0;
      this.countdown = 0;
      // Stage 0 must be set before the thread starts, because run begins work only from the stage
      // it finds.
      this.loadStage(0);
      this.errorText = null;
      this.saveData = null;
      this.loadThread = new Thread(this);
      this.loadThread.start();
      try {
         FriendManager.getInstance().load();
      } catch (Exception e) {
         throw new IOException(e);
      }
      return true;
   }

   @Override
   public final boolean handleEvent(InputEvent event) {
      LayoutItem item = event.item;
      return true;
   }

   @Override
   public final void setValue(int key, int value) {
      int group = -65536 & key;
      switch(group) {
      case 131072:
         this.selectedIndex = value;
         break;
      default:
         super.setValue(group, value);
      }

   }

   @Override
   public final boolean runFrame() throws IOException, InterruptedException {
      boolean result = true;
      super.runFrame();
      if (this.background != null) {
         this.background.sprites[0].tick();
      }

      // Key bit 2 toggles AppConfig.debugMode in any stage.
      if (this.input.isPressed(2)) {
         AppConfig.debugMode = !AppConfig.debugMode;
      }

      this.tick = (this.tick + 1) % 16;
      // On the first stage-4 frame request is null, so a command is pushed, or a native dialog is
      // shown and tasks are cleared; later frames act on the pushed command.
      if (this.stage == 4) {
         if (this.request != null) {
            // Index 91 is the retry command pushed below, which hands a new TitleScreen to
            // removeTask; any other command clears the tasks.
            if (this.request.index == 91) {
               result = this.controller.removeTask(new TitleScreen());
            } else {
               if ((this.input.getButtons() & 2048) != 0) {
                  this.game.showMessage("ERR[" + this.error + "]");
               }

               result = this.controller.clearTasks();
            }
         } else if (this.retry) {
            this.request = new Command(91);
            result = this.controller.pushTask(null, this.request);
         } else if (this.game.infoSprite != null) {
            this.request = Command.message(this.errorText);
            result = this.controller.pushTask(null, this.request);
         } else {
            if (ResourceStatus.getStatus() == -1) {
               MessageDialog dialog = new MessageDialog(0, "ｴﾗｰ");
               dialog.setMessage(this.errorText);
               dialog.show();
            } else {
               MessageDialog dialog = new MessageDialog(0, "ｴﾗｰ");
               dialog.setMessage(this.errorText);
               dialog.show();
            }

            result = this.controller.clearTasks();
         }
      } else if (this.stage == 6) {
         String message = AppConfig.pendingMessage;
         UiManager.clearMessage();
         result = this.controller.clearTasks();
      } else {
         // Stage 5 hands a new TitleScreen to controller.removeTask on each frame it is seen,
         // whether or not saveData is set.
         if (this.stage == 5) {
            if (this.saveData == null) {
               this.controller.removeTask(new TitleScreen());
            } else {
               StringUtil.split(new String(this.saveData), "\n");
               this.controller.removeTask(new TitleScreen());
            }
         } else if (this.stage == 7) {
            this.scrollIndex = (this.scrollIndex + 1) % Integer.MAX_VALUE;
            // Input is ignored until all three rows are shown, at scrollIndex 12.
            if (this.scrollIndex / 4 >= 3) {
               if (this.input.isPressed(1048576)) {
                  // Confirm on the bottom button moves to stage 5; on a row it shows that
                  // candidate's text.
                  if (this.selectedIndex == 0) {
                     this.loadStage(5);
                  } else {
                     UiManager.showText(((app.model.Dialog)this.candidates.elementAt(this.selectedIndex - 1)).text);
                  }
               } else if (this.input.isPressed(131072)) {
                  // Up and down wrap over four positions: from 0, up goes to 3, and from 3, down
                  // goes to 0.
                  this.selectedIndex = (this.selectedIndex - 1 + 4) % 4;
               } else if (this.input.isPressed(524288)) {
                  this.selectedIndex = (this.selectedIndex + 1 + 4) % 4;
               }
            }
         } else if (this.stage == 8) {
            // Once a worker is running, stage 8 only waits for it.
            if (this.worker != null) {
               return result;
            }

            // A form pushed on an earlier pass is cleared here and the worker starts. A logged-in
            // user without a user code gets the Renderer form first, and the worker waits for a
            // later pass.
            if (this.pendingForm != null) {
               this.pendingForm = null;
            } else if (this.game.isLoggedIn() && !FriendManager.getInstance().hasUserCode()) {
               this.pendingForm = new Renderer(0);
               return this.pushForm(this.pendingForm);
            }

            this.worker = new Thread(new GameLoopTask(this));
            this.worker.start();
         }

         // Adds 50 ms to each frame of the non-error stages.
         Thread.sleep(50L);
      }

      return result;
   }

   @Override
   public final boolean isPausable() {
      return super.isPausable();
   }

   @Override
   public final boolean canResume() {
      // Releases the loading sprites and reports true; the background null check in runFrame lets
      // frames run after this.
      super.canResume();
      if (this.background != null) {
         this.background.release();
      }

      this.background = null;
      return true;
   }

   @Override
   public final String toString() {
      return "BootForm:" + this.stage;
   }

   @Override
   public final void run() {
      // Resets progress so a rerun starts the bar from zero.
      this.loadTotal = 0;
      this.loadStep = 0;
      if (forms == null) {
         // one instance of each class so they are loaded up front
         forms = new Vector();
         forms.addElement(new ItemRecord());
         forms.addElement(new GroupRecord());
         forms.addElement(new StageRecord());
         forms.addElement(new BaseRecord());
         forms.addElement(new NpcRecord());
         forms.addElement(new QuestRecord());
         forms.addElement(new Unit());
         forms.addElement(new Item());
         forms.addElement(new Pet());
         forms.addElement(new Follower());
         forms.addElement(new Weapon());
         forms.addElement(new Region());
         forms.addElement(new Gift());
         forms.addElement(new UnitType());
         forms.addElement(new Building());
         forms.addElement(new app.model.Dialog());
         forms.addElement(new Skill());
         forms.addElement(new Quest());
         forms.addElement(new Event());
         forms.addElement(new Mission());
         forms.addElement(new Festival());
         forms.addElement(new Achievement());
         forms.addElement(new EventRecord());
         forms.addElement(new Badge());
         forms.addElement(new Building2());
         forms.addElement(new Furniture());
         forms.addElement(new CardRecord());
         forms.addElement(new ActionRecord());
         forms.addElement(new UnitRecord());
         forms.addElement(new Reward());
         forms.addElement(new GameBoard(true));
         forms.addElement(new TextBox());
      }

      try {
         // A failure while creating the save stops here, at stage 4 with the exception text.
         if (this.stage == 0) {
            try {
               if (!this.game.isLoaded()) {
                  this.initSave();
               }

               this.loadStage(2);
            } catch (Exception e) {
               this.error = e;
               this.errorText = e.toString();
               this.loadStage(4);
               return;
            }
         }

         if (this.stage == 2) {
            try {
               this.loadData();
               Thread.sleep(100L);
               this.loadStage(3);
               // The boot counter in profile value 21 wraps: Integer.MAX_VALUE - 1 plus one gives
               // MAX_VALUE, which the modulo turns into 0.
               this.game.profile.values[21] = (this.game.profile.values[21] + 1) % Integer.MAX_VALUE;
               this.game.save();
            } catch (Exception e) {
               this.error = e;
               this.errorText = "加载失败";
               this.errorText = e.toString();
               this.loadStage(4);
               return;
            }
         }

         // Stage 3 catches and drops its exceptions, so profile, logging or friend failures do not
         // stop boot from reaching the countdown.
         if (this.stage == 3) {
            try {
               this.retry = false;
               this.game.loadProfile();
               if (!this.game.isLoggedIn()) {
                  String saveName = null;

                  try {
                     saveName = this.game.readSaveName();
                  } catch (Exception e) {
                     ;
                  }

                  // A stored save name is applied only when no user is logged in and reading it
                  // succeeded.
                  if (saveName != null) {
                     this.game.setSaveName(saveName);
                  }
               }

               // Value 20 marks the first boot. It is saved as 1 before logging, then set back to
               // 0 and saved again if logging fails, so the next boot retries; bootDone is set
               // either way.
               if (this.game.profile.values[20] == 0) {
                  this.game.profile.values[20] = 1;
                  this.game.save();

                  try {
                     this.game.logEvent("first_boot");
                     this.firstBoot = true;
                  } catch (Exception e) {
                     this.game.profile.values[20] = 0;
                     this.game.save();
                  }

                  this.game.bootDone = true;
               }

               try {
                  this.game.logEvent("boot");
               } catch (Exception e) {
                  ;
               }

               BillingManager.verifyLicense();
               FriendManager friendManager = FriendManager.getInstance();
               if (friendManager.hasUserCode()) {
                  try {
                     FriendManager.fetchText(friendManager.store.texts[1]);
                     friendManager.syncFriends();
                  } catch (Exception e) {
                     ;
                  }

                  if (friendManager.friends.size() < 5) {
                     friendManager.searchFriend();
                  }
               }
            } catch (Exception e) {
               ;
            }
         }

         try {
            // Ten steps of 50 ms. A non-null saveData whose first line parses above 100 skips the
            // wait and goes straight to stage 5, and a parse error just drops the wait.
            this.countdown = 10;
            if (this.saveData != null && Integer.parseInt(StringUtil.split(new String(this.saveData), "\n")[0]) > 100) {
               this.countdown = 0;
               this.loadStage(5);
               return;
            }
         } catch (Exception e) {
            this.countdown = 0;
         }

         while(this.countdown > 0) {
            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
               ;
            }

            --this.countdown;
            // The confirm key bit ends the wait early.
            if (this.input.isPressed(1048576)) {
               this.countdown = 0;
            }
         }

         // No user code leads to stage 8 and the GameLoopTask worker. Otherwise the stage 7 list
         // shows when profile value 24 is 0 and this is not the first boot, and stage 5 in the
         // remaining cases.
         if (!FriendManager.getInstance().hasUserCode()) {
            this.loadStage(8);
         } else if (this.game.profile.values[24] == 0 && !this.firstBoot) {
            this.loadStage(7);
         } else {
            this.loadStage(5);
         }
      } finally {
         // Runs on every exit, including the early returns for stages 4 and 5.
         this.loadThread = null;
      }

   }
}
