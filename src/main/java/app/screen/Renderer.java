/*
 * Runs a friend-system form as a state machine: the state field (0 to 15) picks the branch taken
 * by update, drawScreen and runFrame, and forms move between steps by pushing new Renderer
 * instances with another state through pushForm and closing themselves with finish. update must
 * run first, because it fetches the shared singletons, clears input and applies the per-state
 * soft-key labels and setup. Each frame, runFrame reads keys and render draws the matching dialog
 * inside a 240 by 240 area centred on the screen. Network-style work runs on a background worker
 * thread, and while worker is non-null every state stops handling input and draws only a busy box.
 * Touch areas and setValue and getValue share id groups, so a touch can move the same selection
 * fields that the keys move.
 */
package app.screen;

import java.io.IOException;

import app.core.MainScreen;
import app.core.ScreenInfo;
import app.core.Game;
import app.input.NameInputDialog;
import friends.FriendEntry;
import friends.FriendManager;
import ralrarex.android.anim.Tween;
import ralrarex.android.layout.LayoutItem;
import ralrarex.android.input.InputEvent;
import ralrarex.android.layout.Palette;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.RichText;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.StringUtil;

/**
 * One class covers every step of the friend flow, and stacked instances hold their own selection,
 * tick and nickname values, so a pushed form never shares these fields with the form that pushed
 * it.
 */
public final class Renderer extends GameScreen {
  // Soft-key label indices into Game.labels, one pair per state
  static final int[][] stateParams = {
      { 0, 3 }, { 0, 3 }, { 22, 3 }, { 0, 3 }, { 0, 3 }, { 0, 3 }, { 0, 3 }, { 0, 0 }, { 0, 3 }, { 0, 3 }, { 0, 3 },
      { 0, 3 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }
  };
  /**
   * Packed colours from Canvas.rgb, built once, used as text and button colours by every state and
   * passed to the Game drawing helpers.
   */
  public static final int WHITE = Canvas.rgb(255, 255, 255);
  public static final int BLACK = Canvas.rgb(0, 0, 0);
  public static final int RED = Canvas.rgb(255, 0, 0);
  public static final int GREEN = Canvas.rgb(0, 255, 0);
  public static final int BLUE = Canvas.rgb(0, 0, 255);
  public static final int SKY_BLUE = Canvas.rgb(0, 128, 255);
  /**
   * Set by the pushing form before pushForm for states 4, 5, 6, 8, 9, 7 and 15, or taken from the
   * request list inside state 6; drawScreen reads its name, score and status with no null check,
   * so those states need it set before the first frame.
   */
  public FriendEntry selectedFriend;
  /**
   * Created on the first layoutBox call and then reused, so every layoutBox call returns this same
   * 12-entry array and a box held by a caller changes when another dialog is laid out.
   */
  protected int[] bounds;
  /**
   * resources, keyInput and engine2 are only assigned in update, so render and runFrame depend on
   * update having run first.
   */
  private Game resources;
  private UiManager keyInput;
  private FrameTimer engine2;
  /**
   * Per-form frame counter for the animated states 7 and 12 to 15; it starts at 0 with each new
   * form and gates the steps at 8, 16, 24, 30, 46 and 50 ticks.
   */
  private int animTick3;
  private String pendingText;
  /**
   * Holds the nickname text in states 0 and 1, the typed friend ID in state 3, and the grey second
   * line of the state-10 report built by create.
   */
  String nickname;
  /**
   * Copy of the typed ID with every comma removed, taken just before CreateTask starts in state 3.
   */
  String friendId;
  /**
   * Built either by create for the state-10 report or by update for the state-11 help text; only
   * those two states draw it.
   */
  private RichText textView;
  FriendManager profile;
  /**
   * volatile so that a clear made on another thread is seen by the frame thread; while it is
   * non-null, runFrame skips all input and drawScreen shows only the busy box.
   */
  volatile Thread worker;

  // Clears the finished request's worker, so the next frame leaves the busy box.
  void refresh() {
    this.worker = null;
  }

  /**
   * Focused row or button: 0 or 1 in the two-choice states, 0 to 5 on the friend list, where 0 to
   * 4 are rows and 5 stands for the bottom button pair.
   */
  private int selection;
  /**
   * On the friend list it picks the left (0) or right (1) bottom button; in state 3 a non-zero
   * value, set by touching the ID box, makes the next confirm share the user's ID instead of
   * acting on selection.
   */
  private int subSelection;
  private int extra;

  /**
   * Filled by state 12 with profile.getLevel() when the bonus is accepted; state 13 shows it as
   * the card count and grants that many tickets.
   */
  private int rewardCount;
  private int rewardTime;
  /**
   * State 6 keeps here the state-8 form it pushed, and on its own next runFrame it uses this value
   * to either show the next pending request or close.
   */
  Renderer pendingForm;
  /**
   * Index into stateParams and the selector for every per-state branch, so it must stay between 0
   * and 15.
   */
  public int state;

  /**
   * Leaves state at its default 0, the first-nickname entry step.
   */
  public Renderer() {
    super(7);
    this.selection = 0;
    this.subSelection = 0;
    this.extra = 0;
    this.rewardCount = 0;
    this.rewardTime = 0;
    this.pendingForm = null;
  }

  /**
   * Opens a form directly at the given step; callers set selectedFriend afterwards where that step
   * needs one.
   */
  public Renderer(int newState) {
    super(7);
    this.selection = 0;
    this.subSelection = 0;
    this.extra = 0;
    this.rewardCount = 0;
    this.rewardTime = 0;
    this.pendingForm = null;
    this.state = newState;
    this.selection = 0;
  }

  /**
   * Places a button or caption 4 pixels below the inner bottom edge of a dialog, for example an
   * inner bottom of 170 gives y 174.
   */
  private static int offsetForLabel(int value) {
    return value + 4;
  }

  /**
   * Builds a state-10 report form: the title is laid out once into a 140 by 44 rich-text block,
   * and name becomes the grey line beneath it; the share failures on the friend list and in state
   * 3 use this to report a communication error.
   */
  public static Renderer create(String title, String name) {
    Renderer renderer = new Renderer();
    renderer.state = 10;
    renderer.textView = new RichText();
    renderer.textView.setSize(140.0F, 44.0F);
    renderer.textView.setColor(BLACK);
    renderer.textView.setFontSize(34);
    renderer.textView.setLineSpacing(4);
    renderer.textView.setText(title);
    renderer.textView.layout();
    renderer.nickname = name;
    return renderer;
  }

  /**
   * Delegates to Game.drawButton with this form and the frame counter lastInput; callers treat
   * entries 0 to 3 of the result as the x, y, width and height of the button's touch rectangle.
   */
  private int[] buildButton(Canvas canvas, String label, int x, int y, boolean enabled, int inset, boolean focused) {
    return this.resources.drawButton(canvas, label, x, y, enabled, inset, focused, this, this.lastInput);
  }

  /**
   * Draws only the current state's dialog, in a 240 by 240 coordinate space whose origin render
   * has already moved, so x 120 is the horizontal centre; most steps read the box returned by
   * layoutMenu, using 9 and 7 as inner left and right and 6 and 8 as inner top and bottom.
   */
  private void drawScreen(Canvas canvas) {
    int hasBanner = 0;
    // hasBanner is 1 when setting 10 (the tint option) is set; states 12 to 15 then darken the
    // view behind their window.
    if (this.resources.settings != null)
      hasBanner = this.resources.settings.values[10] != 0 ? 1 : 0;
    // The busy box replaces every state while a worker runs; the trailing dots cycle every 10
    // frames, for example lastInput 57 gives 57 / 10 % 4 = 1 dot and lastInput 130 gives 13 % 4 =
    // 1 dot.
    if (this.worker != null) {
      int[] box = this.layoutMenu(canvas, 212, 102, "", 5, 6, 7, 4);
      canvas.setColor(Renderer.BLACK);
      // Centres the text between the inner left and right edges, then shifts it 19 pixels left and
      // 6 pixels up from the exact centre.
      int textX = box[9] + (box[7] - box[9]) / 2 - 19;
      int boxTop = box[6];
      int boxBottom = box[8];
      int textY = boxTop + (boxBottom - boxTop) / 2 - 6;
      String text = "通信中";
      int dots = this.lastInput / 10 % 4;
      for (int dot = 0; dot < dots; ++dot)
        text = text + ".";
      canvas.drawString(text, textX, textY, 1);
    } else if (this.state == 0) {
      Game.drawBox(canvas, 12, 60, 216, 128, Canvas.rgb(149, 149, 171), Canvas.rgb(204, 206, 241));
      Game.fillGradient(canvas, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);
      canvas.setColor(Canvas.rgb(164, 168, 178));
      canvas.drawString("在开始游戏前", 120.0F, 70.0F, 2);
      canvas.setColor(Canvas.rgb(207, 245, 255));
      canvas.drawString("请输入您的昵称", 120.0F, 88.0F, 2);
      Game.drawBox(canvas, 36, 107, 171, 24, Canvas.rgb(184, 184, 184), Canvas.rgb(255, 255, 255));
      canvas.setRgb(166, 167, 179);
      canvas.drawString(this.nickname != null && this.nickname.length() > 0 ? this.nickname : "触摸此处编辑", 120.0F, 113.0F,
          2);
      // 131072 is 0x20000, the selection group that getValue and setValue use, with low half 0 for
      // the nickname box; the OK button below uses 131073, low half 1.
      MainScreen.addTouchArea(canvas, 3, 36, 107, 171, 24, 131072, Palette.getInstance().inset(5, 5, 10, 10));
      // The cursor sprite marks the text box only while selection is 0, so keys and touches that
      // change selection move the marker.
      if (this.selection == 0)
        this.resources.sprites.parts[0].draw(canvas, 207.0F, 119.0F, this.resources.sprites.image);
      canvas.setColor(Canvas.rgb(207, 245, 255));
      canvas.drawString("※以后可以变更※", 120.0F, 137.0F, 2);
      canvas.setColor(Canvas.rgb(70, 70, 70));
      int[] box = this.buildButton(canvas, "OK", 120, 163, true, 20, this.selection == 1);
      MainScreen.addTouchArea(canvas, 3, box[0], box[1], box[2], box[3], 131073,
          Palette.getInstance().inset(40, 40, 10, 20));
      this.profile.screen.parts[2].drawFrame(canvas, 154.0F, 169.0F, this.profile.screen.image, 0);
    } else if (this.state == 1) {
      Game.drawBox(canvas, 12, 60, 216, 128, Canvas.rgb(149, 149, 171), Canvas.rgb(204, 206, 241));
      Game.fillGradient(canvas, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);
      canvas.setColor(Canvas.rgb(207, 245, 255));
      canvas.drawString("输入一个新的称号", 120.0F, 88.0F, 2);
      Game.drawBox(canvas, 36, 107, 171, 24, Canvas.rgb(184, 184, 184), Canvas.rgb(255, 255, 255));
      canvas.setRgb(166, 167, 179);
      canvas.drawString(this.nickname != null && this.nickname.length() > 0 ? this.nickname : "触摸此处编辑", 120.0F, 113.0F,
          2);
      MainScreen.addTouchArea(canvas, 3, 36, 107, 171, 24, 131072, Palette.getInstance().inset(5, 5, 10, 10));
      if (this.selection == 0)
        this.resources.sprites.parts[0].draw(canvas, 207.0F, 119.0F, this.resources.sprites.image);
      canvas.setColor(Canvas.rgb(207, 245, 255));
      canvas.drawString("※以后可以变更※", 120.0F, 137.0F, 2);
      canvas.setColor(Canvas.rgb(70, 70, 70));
      int[] box = this.buildButton(canvas, "OK", 120, 163, true, 20, this.selection == 1);
      MainScreen.addTouchArea(canvas, 3, box[0], box[1], box[2], box[3], 131073,
          Palette.getInstance().inset(40, 40, 10, 20));
      this.profile.screen.parts[2].drawFrame(canvas, 154.0F, 169.0F, this.profile.screen.image, 0);
    } else if (this.state == 2) {
      // The title joins the stored nickname with the last-session play minutes split into hours
      // and minutes, passed to StringUtil.format as tab-separated arguments; for example 135
      // minutes gives the arguments 2 and 15, shown as 2时15分.
      int[] box = this.layoutMenu(canvas, 224, 224,
          StringUtil.format("<0> <1>时<2>分",
              this.profile.store.texts[1] + "\t" + this.profile.store.values[1] / 60 + "\t"
                  + this.profile.store.values[1] % 60),
          11, 2, 21, 4);
      int rowY = box[6] + 5;
      int labelX = box[9] + 6;
      canvas.setColor(BLACK);
      canvas.drawText("上次启动时", labelX, rowY);
      canvas.setColor(Renderer.BLUE);
      canvas.drawText("累计", box[9] + 91, rowY);
      // The total-time figure is drawn with alignment 4 against the inner right edge minus 5,
      // using store.values[2] minutes split the same way.
      int totalX = box[7] - 5;
      canvas.drawString(
          StringUtil.format("<0>时<1>分", this.profile.store.values[2] / 60 + "\t" + this.profile.store.values[2] % 60),
          totalX, rowY, 4);
      int nameX = box[9] + 10;
      int timeX = box[7] - 10;
      int rowTop = box[6] + 20;
      // Five fixed 32-pixel rows: a row with a friend shows name and time, row 4 shows the first
      // pending request when it has no friend and requests exist, and any other empty row becomes
      // a find-friend slot.
      for (int row = 0; row < 5; ++row) {
        FriendEntry friend;
        if (row < this.profile.friends.size())
          friend = (FriendEntry) this.profile.friends.elementAt(row);
        else
          friend = null;
        int topLineY = rowTop + 2;
        int bottomLineY = rowTop + 18;
        int midLineY = rowTop + 10;
        if (friend != null) {
          Game.drawBox(canvas, box[9] + 3, rowTop, 196, 32, Canvas.rgb(31, 80, 75), Canvas.rgb(255, 255, 255));
          canvas.setColor(BLACK);
          canvas.drawString(StringUtil.format("<0>先生", friend.name), nameX, midLineY, 1);
          canvas.setColor(Renderer.RED);
          canvas.drawString(StringUtil.format("<0>时<1>分", friend.score / 60 + "\t" + friend.score % 60), timeX,
              midLineY, 4);
        } else if (row == 4 && friend == null && this.profile.requests.size() > 0) {
          Game.drawBox(canvas, box[9] + 3, rowTop, 196, 32, Canvas.rgb(31, 80, 75), Canvas.rgb(255, 255, 255));
          FriendEntry request = (FriendEntry) this.profile.requests.firstElement();
          canvas.setColor(BLACK);
          canvas.drawString(StringUtil.format("<0>先生", request.name), nameX, topLineY, 1);
          canvas.drawString(StringUtil.format("<0>时<1>分", request.score / 60 + "\t" + request.score % 60), timeX,
              topLineY, 4);
          canvas.drawString("有一个申请", nameX, bottomLineY, 1);
          // The extra line counts only the requests after the first one, for example 3 pending
          // requests show 2 more and a single request shows nothing.
          if (this.profile.requests.size() - 1 > 0)
            canvas.drawString(StringUtil.format("他<0>件", String.valueOf(this.profile.requests.size() - 1)), timeX,
                bottomLineY, 4);
        } else {
          Game.drawBox(canvas, box[9] + 3, rowTop, 196, 32, Canvas.rgb(31, 80, 75), Canvas.rgb(89, 167, 153));
          canvas.setColor(WHITE);
          canvas.drawString("寻找好友", 120.0F, midLineY, 2);
        }
        if (row == this.selection)
          this.resources.sprites.parts[0].draw(canvas, box[9] + 3 + 196, rowTop + 14, this.resources.sprites.image);
        // Each row's touch id is 0x20000 ORed with the row, so touching row 3 sets selection to 3
        // through setValue.
        MainScreen.addTouchArea(canvas, 3, box[9] + 3, rowTop, 196, 32, 0x20000 | row,
            Palette.getInstance().inset(5, 5, 0, 0));
        rowTop += 32;
      }
      // Bottom buttons sit at one third and two thirds of the inner width, pushed 16 pixels
      // outward; with width 224 and insetX 11 the inner left is 19 and the inner width 203, giving
      // x 19 + 67 - 16 = 70 and 19 + 135 + 16 = 170.
      int leftBtnX = box[9] + box[10] * 1 / 3 - 16;
      int rightBtnX = box[9] + box[10] * 2 / 3 + 16;
      canvas.setColor(BLACK);
      int btnY = offsetForLabel(box[8]);
      int[] box1 = this.buildButton(canvas, "形容朋友", leftBtnX, btnY, this.selection == 5 && this.subSelection == 0, 10,
          this.selection == 5 && this.subSelection == 0);
      // 131077 and 131078 carry low halves 5 and 6, which setValue turns into selection 5 with
      // subSelection 0 or 1.
      MainScreen.addTouchArea(canvas, 3, box1[0], box1[1], box1[2], box1[3], 131077,
          Palette.getInstance().inset(20, 20, 10, 10));
      int[] box2 = this.buildButton(canvas, "这是ID", rightBtnX, btnY, this.selection == 5 && this.subSelection == 1, 10,
          this.selection == 5 && this.subSelection == 1);
      MainScreen.addTouchArea(canvas, 3, box2[0], box2[1], box2[2], box2[3], 131078,
          Palette.getInstance().inset(20, 20, 10, 10));
    } else if (this.state == 3) {
      Game.drawBox(canvas, 12, 60, 216, 128, Canvas.rgb(149, 149, 171), Canvas.rgb(204, 206, 241));
      Game.fillGradient(canvas, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);
      canvas.setColor(Canvas.rgb(207, 245, 255));
      canvas.drawString("这里是你的ID(触摸)", 120.0F, 70.0F, 2);
      Game.drawBox(canvas, 36, 85, 171, 24, Canvas.rgb(106, 106, 106), Canvas.rgb(152, 152, 152));
      canvas.setColor(Renderer.WHITE);
      // getUserCode(false) only reads the stored code; its throws clause covers the refresh.
      try {
        String userCode = this.profile.getUserCode(false);
        String text = "";
        try {
          // Formats the stored code as a number with grouping separators, for example 1234567
          // becomes 1,234,567 in a locale that groups with commas; a code that is not a valid int
          // leaves the text empty.
          text = String.format("%1$,3d", Integer.valueOf(Integer.valueOf(userCode).intValue()));
        } catch (Exception e) {
        }
        canvas.drawString(text, 120.0F, 92.0F, 2);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      // 983041 is 0xF0001, the subSelection group with value 1, which arms the share action for
      // the next confirm in runFrame.
      MainScreen.addTouchArea(canvas, 31, 36, 85, 171, 24, 983041, Palette.getInstance().inset(40, 40, 10, 10));
      canvas.setColor(Canvas.rgb(207, 245, 255));
      canvas.drawString("点击这里搜索", 120.0F, 116.0F, 2);
      Game.drawBox(canvas, 36, 131, 171, 24, Canvas.rgb(184, 184, 184), Canvas.rgb(255, 255, 255));
      canvas.setRgb(166, 167, 179);
      canvas.drawString(this.nickname != null && this.nickname.length() > 0 ? this.nickname : "在这里输入", 120.0F, 137.0F,
          2);
      MainScreen.addTouchArea(canvas, 3, 36, 131, 171, 24, 131072, Palette.getInstance().inset(5, 5, 20, 5));
      if (this.selection == 0)
        this.resources.sprites.parts[0].draw(canvas, 207.0F, 143.0F, this.resources.sprites.image);
      canvas.setColor(Canvas.rgb(70, 70, 70));
      int[] box = this.buildButton(canvas, "搜索", 120, 163, true, 10, this.selection == 1);
      MainScreen.addTouchArea(canvas, 3, box[0], box[1], box[2], box[3], 131073,
          Palette.getInstance().inset(40, 40, 10, 20));
    } else if (this.state == 4) {
      // With width 212, height 118 and insets 5, 6 and 7, layoutBox gives an inner top of 85 and
      // an inner bottom of 172, so the buttons below sit at y 172 - 19 = 153.
      int[] box = this.layoutMenu(canvas, 212, 118, "确认", 5, 6, 7, 4);
      int iconY = box[6] + 13;
      int iconLeftX = box[9] + 13;
      this.resources.sprites.parts[88].drawFrame(canvas, iconLeftX, iconY, this.resources.sprites.image, 0);
      int iconRightX = box[7] - 34;
      this.resources.sprites.parts[88].drawFrame(canvas, iconRightX, iconY, this.resources.sprites.image, 0);
      canvas.setColor(BLACK);
      int nameY = box[6] + 11;
      canvas.drawString(StringUtil.format("<0>先生", this.selectedFriend.name), 120.0F, nameY, 2);
      int timeY = box[6] + 27;
      canvas.drawString(
          StringUtil.format("游戏<0>时<1>分", this.selectedFriend.score / 60 + "\t" + this.selectedFriend.score % 60),
          120.0F, timeY, 2);
      canvas.setColor(Canvas.rgb(181, 181, 186));
      canvas.drawString("需要些时间来确认", 120.0F, box[6] + 46, 2);
      int leftBtnX = box[9] + box[10] * 1 / 3 - 16;
      int rightBtnX = box[9] + box[10] * 2 / 3 + 16;
      canvas.setColor(BLACK);
      int btnY = box[8] - 19;
      int[] box1 = this.buildButton(canvas, "申请", leftBtnX, btnY, this.selection == 0, 10, this.selection == 0);
      MainScreen.addTouchArea(canvas, 3, box1[0], box1[1], box1[2], box1[3], 131072,
          Palette.getInstance().inset(20, 20, 10, 10));
      int[] box2 = this.buildButton(canvas, "退出", rightBtnX, btnY, this.selection == 1, 10, this.selection == 1);
      MainScreen.addTouchArea(canvas, 3, box2[0], box2[1], box2[2], box2[3], 131073,
          Palette.getInstance().inset(20, 20, 10, 10));
    } else if (this.state == 5) {
      int[] box = this.layoutMenu(canvas, 212, 118, "报告", 5, 6, 7, 4);
      canvas.setColor(BLACK);
      int nameY = box[6] + 11;
      canvas.drawString(StringUtil.format("<0>先生", this.selectedFriend.name), 120.0F, nameY, 2);
      canvas.drawString("申请了。", 120.0F, box[6] + 27, 2);
      canvas.setColor(Canvas.rgb(181, 181, 186));
      canvas.drawString("请耐心等待下达许可。", 120.0F, box[6] + 46, 2);
      int leftBtnX = box[9] + box[10] * 1 / 3 - 8;
      int rightBtnX = box[9] + box[10] * 2 / 3 + 24;
      canvas.setColor(BLACK);
      int btnY = box[8] - 19;
      int[] box1 = this.buildButton(canvas, "推荐给朋友", leftBtnX, btnY, this.selection == 0, 10, this.selection == 0);
      MainScreen.addTouchArea(canvas, 3, box1[0], box1[1], box1[2], box1[3], 131072,
          Palette.getInstance().inset(20, 20, 10, 10));
      int[] box2 = this.buildButton(canvas, "关闭", rightBtnX, btnY, this.selection == 1, 10, this.selection == 1);
      MainScreen.addTouchArea(canvas, 3, box2[0], box2[1], box2[2], box2[3], 131073,
          Palette.getInstance().inset(20, 20, 10, 10));
    } else if (this.state == 6) {
      int[] box = this.layoutMenu(canvas, 212, 118, "确认", 5, 6, 7, 4);
      int iconY = box[6] + 13;
      int iconLeftX = box[9] + 13;
      this.resources.sprites.parts[88].drawFrame(canvas, iconLeftX, iconY, this.resources.sprites.image, 0);
      int iconRightX = box[7] - 34;
      this.resources.sprites.parts[88].drawFrame(canvas, iconRightX, iconY, this.resources.sprites.image, 0);
      canvas.setColor(BLACK);
      int nameY = box[6] + 11;
      canvas.drawString(StringUtil.format("<0>先生", this.selectedFriend.name), 120.0F, nameY, 2);
      int timeY = box[6] + 27;
      canvas.drawString(
          StringUtil.format("游戏<0>时<1>分", this.selectedFriend.score / 60 + "\t" + this.selectedFriend.score % 60),
          120.0F, timeY, 2);
      canvas.setColor(Canvas.rgb(181, 181, 186));
      canvas.drawString("需要一定的时间用来反映", 120.0F, box[6] + 46, 2);
      int leftBtnX = box[9] + box[10] * 1 / 3 - 16;
      int rightBtnX = box[9] + box[10] * 2 / 3 + 16;
      canvas.setColor(BLACK);
      int btnY = box[8] - 19;
      int[] box1 = this.buildButton(canvas, "批准", leftBtnX, btnY, this.selection == 0, 10, this.selection == 0);
      MainScreen.addTouchArea(canvas, 3, box1[0], box1[1], box1[2], box1[3], 131072,
          Palette.getInstance().inset(20, 20, 10, 10));
      int[] box2 = this.buildButton(canvas, "拒绝", rightBtnX, btnY, this.selection == 1, 10, this.selection == 1);
      MainScreen.addTouchArea(canvas, 3, box2[0], box2[1], box2[2], box2[3], 131073,
          Palette.getInstance().inset(20, 20, 10, 10));
    } else if (this.state == 7) {
      int[] box = this.layoutMenu(canvas, 212, 132, "好友的批准", 5, 6, 21, 4);
      this.resources.sprites.parts[31].drawFrame(canvas, box[9] + 4, box[6] + 6, this.resources.sprites.image, 0);
      int frameX = box[9] + 46;
      int frameY = box[6] + 70;
      // The body sprite stays on frame 0 until tick 30 and then loops through its frames with the
      // tick taken modulo the frame count.
      int frame = this.animTick3 >= 30 ? this.animTick3 : 0;
      int frames = this.resources.sprites.parts[109].frameCount();
      this.resources.sprites.parts[109].drawFrame(canvas, frameX, frameY, this.resources.sprites.image, frame % frames);
      int flashX = box[9] + 46;
      int flashY = box[6] + 15;
      // The flash plays frames 0 to 3, one every 4 ticks, during ticks 30 to 45, and the sound
      // fires only on the tick that equals 30.
      if (this.animTick3 >= 30 && this.animTick3 < 46) {
        int flash = (this.animTick3 - 30) / 4;
        this.resources.sprites.parts[60].drawFrame(canvas, flashX, flashY + 8, this.resources.sprites.image, flash);
        if (this.animTick3 == 30)
          this.resources.playSound(5);
      }
      this.resources.sprites.parts[88].drawFrame(canvas, box[9] + 94, box[6] + 13, this.resources.sprites.image, 0);
      canvas.setColor(Canvas.rgb(0, 128, 255));
      canvas.drawString("朋友增加", box[9] + 124, box[6] + 19, 1);
      int lineY = box[6] + 41;
      int reveal = this.animTick3;
      // The clip height grows one pixel per tick to reveal the message from the top down, and is
      // capped at 240 minus its top so the clip never runs past the bottom of the 240-pixel area.
      canvas.clipRect(0.0F, lineY, 240.0F, reveal > 240 - lineY ? 240 - lineY : reveal);
      RichText.drawInRect(canvas,
          StringUtil.format("<co=0070FF><0>先生</co>\n批准您的申请。",
              this.selectedFriend.name),
          box[9] + 102, lineY, 100.0F, 30.0F, BLACK, 4, 1);
      canvas.resetClip();
      // The close marker appears at tick 24, the same tick from which runFrame accepts the key
      // that closes this step.
      if (this.animTick3 >= 24)
        this.resources.sprites.parts[8].draw(canvas, box[1] - 8, box[2] - 8, this.resources.sprites.image);
      canvas.setColor(BLACK);
      canvas.drawString("抽奖游戏，点击进入", 120.0F, offsetForLabel(box[8]), 2);
      MainScreen.createIdleEffect();
    } else if (this.state == 8) {
      int[] box = this.layoutMenu(canvas, 212, 118, "确认", 5, 6, 7, 4);
      int iconY = box[6] + 13;
      int iconLeftX = box[9] + 13;
      this.resources.sprites.parts[88].drawFrame(canvas, iconLeftX, iconY, this.resources.sprites.image, 0);
      int iconRightX = box[7] - 34;
      this.resources.sprites.parts[88].drawFrame(canvas, iconRightX, iconY, this.resources.sprites.image, 0);
      canvas.setColor(BLACK);
      int nameY = box[6] + 11;
      canvas.drawString(StringUtil.format("<0>先生", this.selectedFriend.name), 120.0F, nameY, 2);
      int timeY = box[6] + 27;
      canvas.drawString(
          StringUtil.format("游戏<0>时<1>分", this.selectedFriend.score / 60 + "\t" + this.selectedFriend.score % 60),
          120.0F, timeY, 2);
      canvas.setColor(Canvas.rgb(181, 181, 186));
      canvas.drawString("※没有发送给对方的通知※", 120.0F, box[6] + 46, 2);
      int leftBtnX = box[9] + box[10] * 1 / 3 - 16;
      int rightBtnX = box[9] + box[10] * 2 / 3 + 16;
      canvas.setColor(BLACK);
      int btnY = box[8] - 19;
      // A friend with status 3 gets the clear label, matching runFrame, which sends status 3 to
      // the state-9 delete confirmation instead of starting a sync.
      int[] box1 = this.buildButton(canvas, this.selectedFriend.status == 3 ? "清除" : "拒绝", leftBtnX, btnY,
          this.selection == 0, 10, this.selection == 0);
      MainScreen.addTouchArea(canvas, 3, box1[0], box1[1], box1[2], box1[3], 131072,
          Palette.getInstance().inset(20, 20, 10, 10));
      int[] box2 = this.buildButton(canvas, "返回", rightBtnX, btnY, this.selection == 1, 10, this.selection == 1);
      MainScreen.addTouchArea(canvas, 3, box2[0], box2[1], box2[2], box2[3], 131073,
          Palette.getInstance().inset(20, 20, 10, 10));
    } else if (this.state == 9) {
      int[] box = this.layoutMenu(canvas, 212, 118, "确认", 5, 6, 7, 4);
      int iconY = box[6] + 13;
      int iconLeftX = box[9] + 13;
      this.resources.sprites.parts[88].drawFrame(canvas, iconLeftX, iconY, this.resources.sprites.image, 0);
      int iconRightX = box[7] - 34;
      this.resources.sprites.parts[88].drawFrame(canvas, iconRightX, iconY, this.resources.sprites.image, 0);
      canvas.setColor(BLACK);
      int nameY = box[6] + 11;
      canvas.drawString(StringUtil.format("<0>先生", this.selectedFriend.name), 120.0F, nameY, 2);
      canvas.drawString("您确定要删除么？", 120.0F, box[6] + 27, 2);
      canvas.setColor(Canvas.rgb(181, 181, 186));
      canvas.drawString("※没有发送给对方的通知※", 120.0F, box[6] + 46, 2);
      int leftBtnX = box[9] + box[10] * 1 / 3 - 16;
      int rightBtnX = box[9] + box[10] * 2 / 3 + 16;
      canvas.setColor(BLACK);
      int btnY = box[8] - 19;
      int[] box1 = this.buildButton(canvas, "清除", leftBtnX, btnY, this.selection == 0, 10, this.selection == 0);
      MainScreen.addTouchArea(canvas, 3, box1[0], box1[1], box1[2], box1[3], 131072,
          Palette.getInstance().inset(20, 20, 10, 10));
      int[] box2 = this.buildButton(canvas, "返回", rightBtnX, btnY, this.selection == 1, 10, this.selection == 1);
      MainScreen.addTouchArea(canvas, 3, box2[0], box2[1], box2[2], box2[3], 131073,
          Palette.getInstance().inset(20, 20, 10, 10));
    } else if (this.state == 10) {
      int[] box = this.layoutMenu(canvas, 212, 118, "报告", 5, 6, 7, 4);
      int iconY = box[6] + 13;
      int iconLeftX = box[9] + 13;
      this.resources.sprites.parts[88].drawFrame(canvas, iconLeftX, iconY, this.resources.sprites.image, 0);
      int iconRightX = box[7] - 34;
      this.resources.sprites.parts[88].drawFrame(canvas, iconRightX, iconY, this.resources.sprites.image, 0);
      canvas.setColor(BLACK);
      int iconY2 = box[6] + 8;
      int iconX = box[9] + 34;
      this.textView.draw(canvas, iconX, iconY2);
      canvas.setColor(Canvas.rgb(181, 181, 186));
      int textY = box[6] + 61;
      canvas.drawString(this.nickname, 120.0F, textY, 2);
      this.resources.sprites.parts[8].draw(canvas, box[1] - 8, box[2] - 8, this.resources.sprites.image);
      MainScreen.createIdleEffect();
    } else if (this.state == 11) {
      int[] box = this.layoutMenu(canvas, 224, 173, "关于朋友 β版", 10, 5, 25, 4);
      this.textView.draw(canvas, box[9], box[6]);
      this.resources.sprites.parts[99].drawFrame(canvas, box[9] + 17, box[8] - 5, this.resources.sprites.image,
          this.lastInput % this.resources.sprites.parts[96].frameCount());
      this.resources.sprites.parts[96].drawFrame(canvas, box[7] - 17, box[8] - 5, this.resources.sprites.image,
          this.lastInput % this.resources.sprites.parts[100].frameCount());
      this.buildButton(canvas, "关闭", 120, offsetForLabel(box[8]), true, 10, true);
      MainScreen.spawnDefaultEffect(Palette.of(2));
    } else if (this.state == 0) {
      Game.drawBox(canvas, 12, 60, 216, 128, Canvas.rgb(149, 149, 171), Canvas.rgb(204, 206, 241));
      Game.fillGradient(canvas, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);
      canvas.setColor(Canvas.rgb(164, 168, 178));
      canvas.drawString("新的", 120.0F, 70.0F, 2);
      canvas.setColor(Canvas.rgb(207, 245, 255));
      canvas.drawString("请输入您的昵称", 120.0F, 88.0F, 2);
      Game.drawBox(canvas, 36, 107, 171, 24, Canvas.rgb(184, 184, 184), Canvas.rgb(255, 255, 255));
      canvas.setRgb(166, 167, 179);
      canvas.drawString(this.nickname != null && this.nickname.length() > 0 ? this.nickname : "触摸此处", 120.0F, 113.0F, 2);
      MainScreen.addTouchArea(canvas, 3, 36, 107, 171, 24, 131072, Palette.getInstance().inset(5, 5, 10, 10));
      if (this.selection == 0)
        this.resources.sprites.parts[0].draw(canvas, 207.0F, 119.0F, this.resources.sprites.image);
      canvas.setColor(Canvas.rgb(207, 245, 255));
      canvas.drawString("※您以后可以改变它※", 120.0F, 137.0F, 2);
      canvas.setColor(Canvas.rgb(70, 70, 70));
      int[] box = this.buildButton(canvas, "OK", 120, 163, true, 20, this.selection == 1);
      MainScreen.addTouchArea(canvas, 3, box[0], box[1], box[2], box[3], 131073,
          Palette.getInstance().inset(40, 40, 10, 20));
    } else if (this.state == 12) {
      // When the tint setting is on, the origin is moved to 0,0 so the translucent black fill
      // covers the whole view from y 25 down, then the origin and the normal blend are restored
      // before the panel is drawn.
      if (hasBanner != 0) {
        canvas.setBlend(1, 48, 207);
        canvas.setColor(Canvas.rgb(0, 0, 0));
        int savedX = canvas.getOriginX();
        int savedY = canvas.getOriginY();
        canvas.setOrigin(0, 0);
        canvas.fillRect(0.0F, 25.0F, MapScreen.viewWidth, MapScreen.viewHeight);
        canvas.setOrigin(savedX, savedY);
        canvas.setBlend(0, 255, 0);
      }
      canvas.getOriginX();
      // x origin is zeroed so the panels can be centred on MapScreen.viewWidth, while the y origin
      // keeps the vertical centring from render.
      canvas.setOrigin(0, canvas.getOriginY());
      int viewW = MapScreen.viewWidth;
      // For example a y origin of 40 gives center (240 - 40) / 2 = 100, the line the rays and
      // panels are placed around.
      int center = (240 - canvas.getOriginY()) / 2;
      int barY = MapScreen.viewWidth;
      // The rays grow down in steps of (viewWidth - 60) / 4 per tick, capped at viewWidth; with
      // viewWidth 240 each step is 45, so tick 3 gives 135 and tick 6 is capped at 240.
      int slide = this.animTick3 * ((barY - 60) / 4);
      if (slide <= barY)
        barY = slide;
      // Ray width grows 13 pixels per tick up to 66, reaching the cap at tick 6 (78 clamped to
      // 66), and pos keeps the rays centred on center.
      int barWidth = this.animTick3 * 13;
      if (barWidth > 66)
        barWidth = 66;
      int pos = center - barWidth / 2;
      canvas.setBlend(1, 192, 63);
      Game.drawRays(canvas, pos, barY, barWidth, Canvas.rgb(241, 178, 50), Canvas.rgb(234, 215, 12),
          Canvas.rgb(246, 222, 12));
      canvas.setBlend(0, 255, 0);
      int panelX;
      if (this.animTick3 >= 8) {
        // From tick 8 the banner slides from x -153, fully off the left edge, toward (viewWidth -
        // 153) / 2; pos moves the banner 39 pixels above center.
        panelX = Tween.interpolate(-153, (MapScreen.viewWidth - 153) / 2, 8, this.animTick3 - 8, 80);
        pos = center - 39;
        Game.drawBanner(canvas, panelX, pos, 153, 19, Canvas.rgb(255, 210, 25), Canvas.rgb(255, 224, 72),
            Canvas.rgb(255, 250, 226));
        canvas.setColor(BLACK);
        canvas.drawString(StringUtil.format("朋友的奖金(<0>每分钟)", String.valueOf(40)), panelX + 76, pos + 3, 2);
      } else {
        panelX = 0;
      }
      // panelX and pos are overwritten here by the main panel, and the buttons drawn from tick 24
      // are positioned from these values, so they follow the sliding panel.
      if (this.animTick3 >= 16) {
        panelX = Tween.interpolate(-204, (MapScreen.viewWidth - 204) / 2, 8, this.animTick3 - 16, 80);
        pos = center - 16;
        Game.drawBox(canvas, panelX, pos, 204, 54, Canvas.rgb(7, 56, 158), Canvas.rgb(206, 217, 152));
        Game.fillGradient(canvas, panelX + 2, pos + 2, 200, 50, 114, 142, 176, 80, 86, 155);
        canvas.clipRect(panelX + 2, pos + 2, 200.0F, 50.0F);
        int frames;
        // Before tick 24 one pair of side sprites animates from the tick itself; from 24 on a
        // second pair plays with frames counted from 24, both clipped to the panel interior.
        if (this.animTick3 < 24) {
          frames = this.resources.sprites.parts[95].frameCount();
          this.resources.sprites.parts[99].drawFrame(canvas, panelX + 16, pos + 57, this.resources.sprites.image,
              this.animTick3 % frames);
          this.resources.sprites.parts[96].drawFrame(canvas, panelX + 190, pos + 57, this.resources.sprites.image,
              this.animTick3 % frames);
        } else {
          frames = this.resources.sprites.parts[102].frameCount();
          this.resources.sprites.parts[104].drawFrame(canvas, panelX + 16, pos + 57, this.resources.sprites.image,
              (this.animTick3 - 24) % frames);
          this.resources.sprites.parts[103].drawFrame(canvas, panelX + 190, pos + 57, this.resources.sprites.image,
              (this.animTick3 - 24) % frames);
        }
        canvas.resetClip();
        canvas.setColor(Renderer.WHITE);
        // store.values[3] holds the bonus minutes accrued from friends, shown split into hours and
        // minutes, for example 95 minutes shows 1 and 35.
        RichText.drawAt(canvas,
            StringUtil.format("从朋友<co=254,233,1><0></co>时<co=254,233,1><1></co>分获得",
                this.profile.store.values[3] / 60 + "\t" + this.profile.store.values[3] % 60),
            panelX + 102, pos + 5, Renderer.WHITE, 2);
        this.resources.drawCardIcon(canvas, panelX + 59, pos + 9 + 9, 1);
        // The card count shown is the friend level from getLevel, the same value runFrame copies
        // into the state-13 form as the reward; from level 20 a max tag is added.
        int level = this.profile.getLevel();
        this.resources.drawNumber(canvas, 0, "", level, "", panelX + 80 + 7, pos + 12 + 9, 2);
        this.resources.sprites.parts[17].drawFrame(canvas, panelX + 98, pos + 11 + 9, this.resources.sprites.image, 0);
        canvas.setColor(Renderer.WHITE);
        if (this.profile.getLevel() >= 20) {
          canvas.drawString("(最大)", panelX + 133, pos + 12 + 9, 1);
        }
      }
      if (this.animTick3 >= 24) {
        canvas.setColor(Renderer.WHITE);
        // Button ids 131072 and 131073 let a touch set selection 0 (accept) or 1 (later), which
        // runFrame reads when the confirm key arrives.
        int[] box = this.resources.drawButtonWithColor(canvas, "接收", panelX + 67, pos + 37, this.selection == 0, 10,
            this.selection == 0, this, this.lastInput, Renderer.BLACK);
        MainScreen.addTouchArea(canvas, 3, box[0], box[1], box[2], box[3], 131072,
            Palette.getInstance().inset(20, 10, 15, 15));
        int[] box1 = this.resources.drawButtonWithColor(canvas, "下次再来", panelX + 139, pos + 37, this.selection == 1, 10,
            this.selection == 1, this, this.lastInput, Renderer.BLACK);
        MainScreen.addTouchArea(canvas, 3, box1[0], box1[1], box1[2], box1[3], 131073,
            Palette.getInstance().inset(10, 20, 15, 15));
      }
    } else if (this.state == 13) {
      if (hasBanner != 0) {
        canvas.setBlend(1, 48, 207);
        canvas.setColor(Canvas.rgb(0, 0, 0));
        int savedX = canvas.getOriginX();
        int savedY = canvas.getOriginY();
        canvas.setOrigin(0, 0);
        canvas.fillRect(0.0F, 25.0F, MapScreen.viewWidth, MapScreen.viewHeight);
        canvas.setOrigin(savedX, savedY);
        canvas.setBlend(0, 255, 0);
      }
      int[] box = this.layoutMenu(canvas, 214, 118, "报告", 6, 4, 7, 4);
      this.resources.sprites.parts[31].drawFrame(canvas, box[9] + 4, box[6] + 6, this.resources.sprites.image, 0);
      int iconX = box[9] + 46;
      int iconY = box[6] + 70;
      // Same timing as state 7: the body sprite holds frame 0 until tick 30, then loops.
      int frame = this.animTick3 >= 30 ? this.animTick3 : 0;
      int frames = this.resources.sprites.parts[109].frameCount();
      this.resources.sprites.parts[109].drawFrame(canvas, iconX, iconY, this.resources.sprites.image, frame % frames);
      int labelX = box[9] + 14;
      int labelY = box[6] + 15;
      this.resources.drawCardIcon(canvas, labelX, labelY, 1);
      // Shows the card count granted by this step, copied from the level when state 12 pushed the
      // form.
      this.resources.drawNumber(canvas, 0, "", this.rewardCount, "", labelX + 21 + 7, labelY + 3, 2);
      this.resources.sprites.parts[17].drawFrame(canvas, labelX + 39, labelY + 3, this.resources.sprites.image, 0);
      if (this.animTick3 >= 30 && this.animTick3 < 46) {
        int flash = (this.animTick3 - 30) / 4;
        this.resources.sprites.parts[60].drawFrame(canvas, labelX + 8, labelY + 8, this.resources.sprites.image, flash);
        if (this.animTick3 == 30)
          this.resources.playSound(5);
      }
      this.resources.sprites.parts[88].drawFrame(canvas, box[9] + 94, box[6] + 13, this.resources.sprites.image, 0);
      canvas.setColor(Renderer.SKY_BLUE);
      canvas.drawString("朋友的奖金GET", box[9] + 120, box[6] + 19, 1);
      int lineY = box[6] + 41;
      int progress = this.animTick3;
      canvas.clipRect(0.0F, lineY, 240.0F, progress > 240 - lineY ? 240 - lineY : progress);
      RichText.drawInRect(canvas, StringUtil.format("<co=0070FF>刮刮卡<0>枚</co>\n得到了。", String.valueOf(this.rewardCount)),
          box[9] + 88, lineY, 120.0F, 30.0F, BLACK, 4, 2);
      canvas.resetClip();
      // The close marker waits for tick 50, the tick from which runFrame accepts closing; a
      // confirm before that jumps the tick to 50.
      if (this.animTick3 >= 50)
        this.resources.sprites.parts[8].draw(canvas, box[1] - 17, box[2] - 14, this.resources.sprites.image);
      MainScreen.createIdleEffect();
    } else if (this.state == 14) {
      if (hasBanner != 0) {
        canvas.setBlend(1, 48, 207);
        canvas.setColor(Canvas.rgb(0, 0, 0));
        int savedX = canvas.getOriginX();
        int savedY = canvas.getOriginY();
        canvas.setOrigin(0, 0);
        canvas.fillRect(0.0F, 25.0F, MapScreen.viewWidth, MapScreen.viewHeight);
        canvas.setOrigin(savedX, savedY);
        canvas.setBlend(0, 255, 0);
      }
      canvas.getOriginX();
      canvas.setOrigin(0, canvas.getOriginY());
      int viewW = MapScreen.viewWidth;
      int center = (240 - canvas.getOriginY()) / 2;
      int barY = MapScreen.viewWidth;
      int slide = this.animTick3 * ((barY - 60) / 4);
      if (slide <= barY)
        barY = slide;
      int barWidth = this.animTick3 * 13;
      if (barWidth > 66)
        barWidth = 66;
      int pos = center - barWidth / 2;
      canvas.setBlend(1, 192, 63);
      Game.drawRays(canvas, pos, barY, barWidth, Canvas.rgb(241, 178, 50), Canvas.rgb(234, 215, 12),
          Canvas.rgb(246, 222, 12));
      canvas.setBlend(0, 255, 0);
      int panelX;
      if (this.animTick3 >= 8) {
        panelX = Tween.interpolate(-153, (MapScreen.viewWidth - 153) / 2, 8, this.animTick3 - 8, 80);
        pos = center - 39;
        Game.drawBanner(canvas, panelX, pos, 153, 19, Canvas.rgb(255, 210, 25), Canvas.rgb(255, 224, 72),
            Canvas.rgb(255, 250, 226));
        canvas.setColor(BLACK);
        canvas.drawString("朋友的奖金", panelX + 76, pos + 3, 2);
      } else {
        panelX = 0;
      }
      if (this.animTick3 >= 16) {
        panelX = Tween.interpolate(-204, (MapScreen.viewWidth - 204) / 2, 8, this.animTick3 - 16, 80);
        pos = center - 16;
        Game.drawBox(canvas, panelX, pos, 204, 54, Canvas.rgb(7, 56, 158), Canvas.rgb(206, 217, 152));
        Game.fillGradient(canvas, panelX + 2, pos + 2, 200, 50, 114, 142, 176, 80, 86, 155);
        canvas.clipRect(panelX + 2, pos + 2, 200.0F, 50.0F);
        int frames;
        if (this.animTick3 < 24) {
          frames = this.resources.sprites.parts[95].frameCount();
          this.resources.sprites.parts[99].drawFrame(canvas, panelX + 16, pos + 57, this.resources.sprites.image,
              this.animTick3 % frames);
          this.resources.sprites.parts[96].drawFrame(canvas, panelX + 190, pos + 57, this.resources.sprites.image,
              this.animTick3 % frames);
        } else {
          frames = this.resources.sprites.parts[102].frameCount();
          this.resources.sprites.parts[104].drawFrame(canvas, panelX + 16, pos + 57, this.resources.sprites.image,
              (this.animTick3 - 24) % frames);
          this.resources.sprites.parts[103].drawFrame(canvas, panelX + 190, pos + 57, this.resources.sprites.image,
              (this.animTick3 - 24) % frames);
        }
        canvas.resetClip();
        canvas.setColor(Renderer.WHITE);
        // The headline counts the new friends in entryList, and the card figure below is 7 per new
        // friend, for example 3 entries show 21, matching the 7 tickets each state-15 form grants.
        RichText.drawAt(canvas,
            StringUtil.format("朋友<co=254,233,1><0>人</co>增加了!", String.valueOf(this.profile.entryList.size())),
            panelX + 102, pos + 5, Renderer.WHITE, 2);
        this.resources.drawCardIcon(canvas, panelX + 59, pos + 9 + 9, 1);
        int count = this.profile.entryList.size() * 7;
        this.resources.drawNumber(canvas, 0, "", count, "", panelX + 80 + 7, pos + 12 + 9, 2);
        this.resources.sprites.parts[17].drawFrame(canvas, panelX + 98, pos + 11 + 9, this.resources.sprites.image, 0);
      }
      if (this.animTick3 >= 24) {
        canvas.setColor(Renderer.WHITE);
        int[] box = this.resources.drawButtonWithColor(canvas, "收到", panelX + 67, pos + 37, this.selection == 0, 10,
            this.selection == 0, this, this.lastInput, Renderer.BLACK);
        MainScreen.addTouchArea(canvas, 3, box[0], box[1], box[2], box[3], 131072,
            Palette.getInstance().inset(20, 10, 15, 15));
        int[] box1 = this.resources.drawButtonWithColor(canvas, "下次再来", panelX + 139, pos + 37, this.selection == 1, 10,
            this.selection == 1, this, this.lastInput, Renderer.BLACK);
        MainScreen.addTouchArea(canvas, 3, box1[0], box1[1], box1[2], box1[3], 131073,
            Palette.getInstance().inset(10, 20, 15, 15));
      }
    } else if (this.state == 15) {
      if (hasBanner != 0) {
        canvas.setBlend(1, 48, 207);
        canvas.setColor(Canvas.rgb(0, 0, 0));
        int savedX = canvas.getOriginX();
        int savedY = canvas.getOriginY();
        canvas.setOrigin(0, 0);
        canvas.fillRect(0.0F, 25.0F, MapScreen.viewWidth, MapScreen.viewHeight);
        canvas.setOrigin(savedX, savedY);
        canvas.setBlend(0, 255, 0);
      }
      int[] box = this.layoutMenu(canvas, 214, 118, "报告", 6, 4, 7, 4);
      this.resources.sprites.parts[31].drawFrame(canvas, box[9] + 4, box[6] + 6, this.resources.sprites.image, 0);
      int iconX = box[9] + 46;
      int iconY = box[6] + 70;
      int frame = this.animTick3 >= 30 ? this.animTick3 : 0;
      int frames = this.resources.sprites.parts[109].frameCount();
      this.resources.sprites.parts[109].drawFrame(canvas, iconX, iconY, this.resources.sprites.image, frame % frames);
      int labelX = box[9] + 14;
      int labelY = box[6] + 15;
      this.resources.drawCardIcon(canvas, labelX, labelY, 1);
      // Each state-15 form reports a fixed 7 cards for the one friend it covers.
      this.resources.drawNumber(canvas, 0, "", 7L, "", labelX + 21 + 7, labelY + 3, 2);
      this.resources.sprites.parts[17].drawFrame(canvas, labelX + 39, labelY + 3, this.resources.sprites.image, 0);
      if (this.animTick3 >= 30 && this.animTick3 < 46) {
        int flash = (this.animTick3 - 30) / 4;
        this.resources.sprites.parts[60].drawFrame(canvas, labelX + 8, labelY + 8, this.resources.sprites.image, flash);
        if (this.animTick3 == 30)
          this.resources.playSound(5);
      }
      this.resources.sprites.parts[88].drawFrame(canvas, box[9] + 94, box[6] + 13, this.resources.sprites.image, 0);
      canvas.setColor(Renderer.SKY_BLUE);
      canvas.drawString("朋友的奖金GET", box[9] + 120, box[6] + 19, 1);
      int lineY = box[6] + 41;
      int progress = this.animTick3;
      canvas.clipRect(0.0F, lineY, 240.0F, progress > 240 - lineY ? 240 - lineY : progress);
      // The revealed text names the friend whose bonus this form covers, taken from entryList when
      // state 14 pushed it.
      RichText.drawInRect(canvas, StringUtil.format("<co=0,128,255><0></co>先生\n和您成为了朋友!", this.selectedFriend.name),
          box[9] + 88, lineY, 130.0F, 30.0F, BLACK, 4, 1);
      canvas.resetClip();
      if (this.animTick3 >= 50)
        this.resources.sprites.parts[8].draw(canvas, box[1] - 17, box[2] - 14, this.resources.sprites.image);
      MainScreen.createIdleEffect();
    }
  }

  /**
   * Only the upper 16 bits of id choose the group, so 131072 to 131078 all read selection and
   * 983040 or 983041 read subSelection; ids of other groups go to the superclass with the low half
   * cleared.
   */
  @Override
  public final int getValue(int id, int index) {
    int value;
    // The upper half of the id selects the control group
    switch (id & 0xFFFF0000) {
      case 131072:
        value = this.selection;
        break;
      case 983040:
        value = this.subSelection;
        break;
      default:
        value = super.getValue(id & 0xFFFF0000, index);
    }
    return value;
  }

  /**
   * Centres the 240 by 240 design area, for example a 480 by 800 screen gives origin (120, 280);
   * an exception thrown while drawing ends this frame's drawing early, and the finally block puts
   * the origin back to 0,0 either way.
   */
  @Override
  public final void render(Canvas canvas) {
    super.render(canvas);
    canvas.setOrigin((ScreenInfo.getWidth() - 240) / 2, (ScreenInfo.getHeight() - 240) / 2);
    try {
      this.drawScreen(canvas);
    } catch (Exception ex) {
    }
    finally {
      canvas.setOrigin(0, 0);
    }
  }

  /**
   * Runs before the form's frames: it binds the singletons, clears pending touches, keys and
   * repeats so no earlier input reaches the new form, sets the soft-key labels for the state, then
   * does per-state setup; it always returns true.
   */
  @Override
  public final boolean update() throws IOException {
    super.update();
    this.resources = Game.getInstance();
    this.keyInput = UiManager.getInstance();
    this.engine2 = FrameTimer.getInstance();
    this.profile = FriendManager.getInstance();
    this.keyInput.clearTouch();
    this.keyInput.clearKeys();
    this.keyInput.clearRepeat();
    this.pendingText = null;
    // Picks the two label indices for this state from stateParams, for example state 2 gives
    // labels 22 and 3.
    int paramA = Renderer.stateParams[this.state][0];
    int paramB = Renderer.stateParams[this.state][1];
    this.showTitle(Game.labels[paramA], Game.labels[paramB]);
    if (this.state == 0) {
      this.nickname = "";
    } else if (this.state == 1) {
      // The rename step starts from the stored nickname so the dialog opens with the current
      // value.
      this.nickname = FriendManager.getInstance().store.texts[1];
    } else if (this.state == 2) {
      // The friend list starts a SaveTask on the worker at once, so its first frames show the busy
      // box.
      this.worker = new Thread(new SaveTask(this));
      this.worker.start();
      // Bit 1 of store.values[0] marks that the help page was shown; the first time it is clear,
      // the bit is set and a state-11 form is pushed, and later visits skip it.
      if (!BitUtils.testBits(this.profile.store.values[0], 1)) {
        this.profile.store.values[0] = BitUtils.or(this.profile.store.values[0], 1);
        this.pushForm(new Renderer(11));
      }
    } else if (this.state == 3) {
      this.nickname = "";
    } else if (this.state == 4 || this.state == 5 || this.state == 6 || this.state == 7 || this.state == 8
        || this.state == 9 || this.state == 10) {
    } else if (this.state == 11) {
      this.textView = new RichText();
      this.textView.setSize(204.0F, 128.0F);
      this.textView.setColor(BLACK);
      this.textView.setFontSize(34);
      this.textView.setLineSpacing(4);
      this
          .textView
          .setText(
              "在全国各地挑选\n五人作为朋友\n可以看到\n朋友的总游戏时间\n所以当你开始游戏\n获得朋友的ID并输入\n即可向其申请成为朋友。");
      this.textView.layout();
    } else if (this.state == 12 || this.state == 13) {
    } else {
      int current = this.state;
    }
    return true;
  }

  /**
   * Every input event is consumed without changing state; selection changes come from runFrame key
   * polling and setValue.
   */
  @Override
  public final boolean handleEvent(InputEvent event) {
    LayoutItem eventSource = event.item;
    return true;
  }

  /**
   * Passes straight to layoutBox, so every layoutMenu caller receives the shared bounds array.
   */
  @Override
  protected final int[] layoutMenu(Canvas canvas, int width, int height, String text, int insetX, int insetTop,
      int insetBottom, int flags) {
    return this.layoutBox(canvas, width, height, text, insetX, insetTop, insetBottom, flags);
  }

  /**
   * Writes the field picked by the upper 16 bits; on the friend list a value from 5 up selects the
   * button row, for example 6 gives selection 5 and subSelection 1.
   */
  @Override
  public final void setValue(int id, int value) {
    switch (id & 0xFFFF0000) {
      case 131072:
        this.selection = value;
        // On the friend list, values from 5 on address the two bottom buttons
        if (this.state == 2 && value >= 5) {
          this.subSelection = value - 5;
          this.selection = 5;
        }
        break;
      case 983040:
        this.subSelection = value;
        break;
      default:
        super.setValue(id & 0xFFFF0000, value);
    }
  }

  /**
   * Advances the frame counter and the two cursor sprites, then handles only the current state's
   * input; done stays true unless a pushForm or finish result replaces it, and several branches
   * return early right after starting a worker or pushing a form.
   */
  @Override
  public final boolean runFrame() throws IOException, InterruptedException {
    boolean done = true;
    super.runFrame();
    FrameTimer timer = FrameTimer.getInstance();
    // Taking the sum modulo Integer.MAX_VALUE wraps the counter to 0 when it reaches the maximum,
    // so it never turns negative.
    this.lastInput = (this.lastInput + 1) % Integer.MAX_VALUE;
    this.resources.sprites.parts[0].animate();
    this.resources.sprites.parts[1].animate();
    // While a worker runs, every state's input branch is skipped, so presses during the request
    // are ignored.
    if (this.worker != null) {
    } else if (this.state == 0) {
      // Two repeating key codes step selection back and forward through 0 and 1 with wrap-around,
      // for example 0 - 1 + 2 gives 1.
      if (this.keyInput.isRepeated(131072)) {
        this.selection = (this.selection - 1 + 2) % 2;
      }
      if (this.keyInput.isRepeated(524288)) {
        this.selection = (this.selection + 1) % 2;
      }
      if (this.keyInput.isPressed(1048576)) {
        if (this.selection == 0) {
          this.showTitle("", "");
          // Input is cleared before the blocking dialog so a held key does not leak into it; the
          // finally block restores the soft-key labels and resets the frame clock even when the
          // dialog throws.
          this.keyInput.clearAll();
          try {
            NameInputDialog nameDialog = new NameInputDialog("昵称", this.nickname, 12);
            nameDialog.setLabel("昵称");
            String entered = nameDialog.awaitResult(this.keyInput);
            if (entered != null && entered.length() > 0) {
              this.nickname = entered;
            }
          } finally {
            this.setIndexedText(Renderer.stateParams[this.state][0], Renderer.stateParams[this.state][1]);
            this.engine2.resetClock();
          }
        } else if (this.selection == 1) {
          // An empty nickname pushes a message form instead of a request; otherwise LoadTask
          // starts and the method returns at once, so the busy box takes over from the next frame.
          if (this.nickname.length() == 0) {
            return this.pushForm(Command.message("请输入昵称"));
          }
          this.worker = new Thread(new LoadTask(this));
          this.worker.start();
          return done;
        }
      }
      Game game = this.resources;
      if (Game.isKeyPressed(3)) {
        timer.handleBack();
      }
    } else if (this.state == 1) {
      if (this.keyInput.isRepeated(131072)) {
        this.selection = (this.selection - 1 + 2) % 2;
      }
      if (this.keyInput.isRepeated(524288)) {
        this.selection = (this.selection + 1) % 2;
      }
      if (this.keyInput.isPressed(1048576)) {
        if (this.selection == 0) {
          this.showTitle("", "");
          this.keyInput.clearAll();
          try {
            System.out.println(this.nickname);
            NameInputDialog nameDialog = new NameInputDialog("昵称", this.nickname, 12);
            nameDialog.setLabel("昵称");
            String entered = nameDialog.awaitResult(this.keyInput);
            if (entered != null && entered.length() > 0) {
              this.nickname = entered;
            }
          } finally {
            this.setIndexedText(Renderer.stateParams[this.state][0], Renderer.stateParams[this.state][1]);
            this.engine2.resetClock();
          }
        } else if (this.selection == 1) {
          if (this.nickname.length() == 0) {
            return this.pushForm(Command.message("请输入昵称"));
          }
          // An unchanged nickname closes the rename step without starting ApplyTask.
          if (this.nickname.equals(this.profile.store.texts[1])) {
            return this.finish();
          }
          this.worker = new Thread(new ApplyTask(this));
          this.worker.start();
          return done;
        }
      }
      Game game = this.resources;
      if (Game.isKeyPressed(3)) {
        timer.handleBack();
      }
    } else if (this.state == 2) {
      // Six positions wrap around, 0 to 4 for rows and 5 for the buttons; the other key pair
      // changes subSelection only while position 5 is focused.
      if (this.keyInput.isPressed(131072)) {
        this.selection = (this.selection - 1 + 6) % 6;
      }
      if (this.keyInput.isPressed(524288)) {
        this.selection = (this.selection + 1) % 6;
      }
      if (this.selection == 5) {
        if (this.keyInput.isPressed(65536)) {
          this.subSelection = (this.subSelection - 1 + 2) % 2;
        }
        if (this.keyInput.isPressed(262144)) {
          this.subSelection = (this.subSelection + 1) % 2;
        }
      }
      if (this.keyInput.isPressed(1048576)) {
        if (this.selection != 5) {
          // The request check runs first: row 4, when it holds no friend and requests are pending,
          // opens state 6 for the first request. Rows past the friend count open search (state 3)
          // while there are fewer than 5 friends, and any other row opens state 8 for that friend.
          if (this.selection == 4 && this.selection >= this.profile.friends.size()
              && this.profile.requests.size() > 0) {
            Renderer next = new Renderer(6);
            next.selectedFriend = (FriendEntry) this.profile.requests.firstElement();
            return this.pushForm(next);
          }
          // This check comes after the request check, so an empty row 4 with pending requests
          // opens the request and not the search.
          if (this.selection != 5 && this.profile.friends.size() < 5
              && this.selection >= this.profile.friends.size()) {
            return this.pushForm(new Renderer(3));
          }
          Renderer next = new Renderer(8);
          next.selectedFriend = (FriendEntry) this.profile.friends.elementAt(this.selection);
          return this.pushForm(next);
        }
        if (this.subSelection == 0) {
          return this.pushForm(new Renderer(11));
        }
        if (this.subSelection == 1) {
          // Shares a message that carries the user's code from fetchCode; any exception, including
          // a failed fetch, pushes a state-10 report instead.
          try {
            FriendManager.shareText("申请成为朋友 住宅梦物语",
                StringUtil
                    .format("住宅梦物语for Android安装\n朋友\nID：「<0>」\n寻找吧\n\n这里是DL\nhttp://game.example/friend/?gm=85&dl=store",
                        this.profile.fetchCode()));
          } catch (Exception ex) {
            return this.pushForm(Renderer.create("无法通信\n设置确认时间\n请确认挑战。", "您最多可以注册五个朋友"));
          }
        }
      }
      Game game = this.resources;
      if (Game.isKeyPressed(3)) {
        timer.handleBack();
      }
      Game game2 = this.resources;
      // Key 22 matches the first soft-key label of state 2 and opens the state-1 rename form.
      if (Game.isKeyPressed(22)) {
        done = this.pushForm(new Renderer(1));
      }
    } else if (this.state == 3) {
      if (this.keyInput.isPressed(131072)) {
        this.selection = (this.selection - 1 + 2) % 2;
      }
      if (this.keyInput.isPressed(524288)) {
        this.selection = (this.selection + 1) % 2;
      }
      if (this.keyInput.isPressed(1048576)) {
        // A non-zero subSelection comes only from touching the ID box; it is reset to 0 first, so
        // the next confirm falls back to the selection.
        if (this.subSelection != 0) {
          this.subSelection = 0;
          try {
            FriendManager.shareText("申请成为朋友 住宅梦物语",
                StringUtil
                    .format("住宅梦物语for Android安装\n朋友\nID：「<0>」\n寻找吧\n\n这里是DL\nhttp://game.example/friend/?gm=85&dl=store",
                        this.profile.fetchCode()));
          } catch (Exception ex) {
            return this.pushForm(Renderer.create("无法通信\n设置确认时间\n请确认挑战。", "您最多可以注册五个朋友"));
          }
        } else if (this.selection == 0) {
          this.showTitle("", "");
          this.keyInput.clearAll();
          try {
            // The ID dialog is put in numeric mode and, unlike the nickname dialogs, gets no
            // length limit.
            NameInputDialog idDialog = new NameInputDialog("朋友的ID", this.nickname);
            idDialog.setNumeric();
            idDialog.setLabel("朋友的ID");
            String entered = idDialog.awaitResult(this.keyInput);
            if (entered != null && entered.length() > 0) {
              this.nickname = entered;
            }
          } finally {
            this.setIndexedText(Renderer.stateParams[this.state][0], Renderer.stateParams[this.state][1]);
            this.engine2.resetClock();
          }
        } else if (this.selection == 1) {
          // Commas are stripped so a grouped ID such as 1,234,567 is sent as 1234567; an ID left
          // empty after stripping gives a message form instead of CreateTask.
          this.friendId = this.nickname;
          this.friendId = StringUtil.replace(this.friendId, ",", "");
          if (this.friendId.length() == 0) {
            return this.pushForm(Command.message("请输入朋友的ID"));
          }
          this.worker = new Thread(new CreateTask(this));
          this.worker.start();
          return done;
        }
      }
      Game game = this.resources;
      if (Game.isKeyPressed(3)) {
        timer.handleBack();
      }
    } else if (this.state == 4) {
      if (this.keyInput.isPressed(65536)) {
        this.selection = (this.selection - 1 + 2) % 2;
      }
      if (this.keyInput.isPressed(262144)) {
        this.selection = (this.selection + 1) % 2;
      }
      if (this.keyInput.isPressed(1048576)) {
        // Choice 0 starts DeleteTask on the worker and keeps this form open; choice 1 closes it,
        // and back is checked only on frames without a confirm.
        if (this.selection == 0) {
          this.worker = new Thread(new DeleteTask(this));
          this.worker.start();
        } else {
          done = this.finish();
        }
      } else {
        Game game = this.resources;
        if (Game.isKeyPressed(3)) {
          timer.handleBack();
        }
      }
    } else if (this.state == 5) {
      if (this.keyInput.isPressed(65536)) {
        this.selection = (this.selection - 1 + 2) % 2;
      }
      if (this.keyInput.isPressed(262144)) {
        this.selection = (this.selection + 1) % 2;
      }
      if (this.keyInput.isPressed(1048576)) {
        // Choice 1 closes; choice 0 shares a fixed text and leaves the form open.
        if (this.selection != 0) {
          return this.finish();
        }
        FriendManager.shareText("朋友申请 住宅梦物语",
            "在住宅梦物语for Android\n申请成为朋友!\n批准吧。");
      }
      Game game = this.resources;
      if (Game.isKeyPressed(3)) {
        timer.handleBack();
      }
    } else if (this.state == 6) {
      // Runs on this form's next frame after the state-8 form was pushed: the next pending request
      // is shown if any remain, otherwise the form closes; pendingForm is cleared so this runs
      // once per push.
      if (this.pendingForm != null) {
        if (this.pendingForm.state == 8) {
          if (this.profile.requests.size() > 0) {
            this.selectedFriend = (FriendEntry) this.profile.requests.firstElement();
          } else {
            this.finish();
          }
        } else {
          this.worker = new Thread(new FetchTask(this));
          this.worker.start();
          if (this.profile.requests.size() == 0) {
            this.finish();
          }
        }
        this.pendingForm = null;
      } else {
        if (this.keyInput.isPressed(65536)) {
          this.selection = (this.selection - 1 + 2) % 2;
        }
        if (this.keyInput.isPressed(262144)) {
          this.selection = (this.selection + 1) % 2;
        }
        if (this.keyInput.isPressed(1048576)) {
          // Choice 0 starts RemoveTask; choice 1 pushes a state-8 form for the same request and
          // remembers it in pendingForm.
          if (this.selection == 0) {
            this.worker = new Thread(new RemoveTask(this));
            this.worker.start();
          } else {
            this.pendingForm = new Renderer(8);
            this.pendingForm.selectedFriend = this.selectedFriend;
            done = this.pushForm(this.pendingForm);
          }
        } else {
          Game game = this.resources;
          if (Game.isKeyPressed(3)) {
            timer.handleBack();
          }
        }
      }
    } else if (this.state == 7) {
      // Input is ignored for the first 24 ticks so the approval animation cannot be skipped; after
      // that confirm or back closes the form.
      this.animTick3 = (this.animTick3 + 1) % Integer.MAX_VALUE;
      if (this.animTick3 >= 24) {
        this.resources.sprites.parts[8].animate();
        boolean anyKey = this.keyInput.isPressed(1048576);
        if (Game.isKeyPressed(3)) {
          anyKey = true;
        }
        if (anyKey)
          done = this.finish();
      }
    } else if (this.state == 8) {
      if (this.keyInput.isPressed(65536)) {
        this.selection = (this.selection - 1 + 2) % 2;
      }
      if (this.keyInput.isPressed(262144)) {
        this.selection = (this.selection + 1) % 2;
      }
      if (this.keyInput.isPressed(1048576)) {
        if (this.selection == 0) {
          // A status-3 friend first closes this form and then pushes the state-9 delete
          // confirmation in its place; any other status starts SyncTask.
          if (this.selectedFriend.status == 3) {
            this.finish();
            Renderer next = new Renderer(9);
            next.selectedFriend = this.selectedFriend;
            done = this.pushForm(next);
          } else {
            this.worker = new Thread(new SyncTask(this));
            this.worker.start();
          }
        } else {
          done = this.finish();
        }
      } else {
        Game game = this.resources;
        if (Game.isKeyPressed(3)) {
          timer.handleBack();
        }
      }
    } else if (this.state == 9) {
      if (this.keyInput.isPressed(65536)) {
        this.selection = (this.selection - 1 + 2) % 2;
      }
      if (this.keyInput.isPressed(262144)) {
        this.selection = (this.selection + 1) % 2;
      }
      if (this.keyInput.isPressed(1048576)) {
        if (this.selection == 0) {
          // Confirming the delete starts SyncRetryTask on the worker; the form stays open while it
          // runs.
          this.worker = new Thread(new SyncRetryTask(this));
          this.worker.start();
        } else {
          done = this.finish();
        }
      } else {
        Game game = this.resources;
        if (Game.isKeyPressed(3)) {
          timer.handleBack();
        }
      }
    } else if (this.state == 10) {
      this.resources.sprites.parts[8].animate();
      if (this.keyInput.isPressed(1048576)) {
        done = this.finish();
      } else {
        Game game = this.resources;
        if (Game.isKeyPressed(3)) {
          timer.handleBack();
        }
      }
    } else if (this.state == 11) {
      Game game = this.resources;
      if (Game.isKeyPressed(3) || this.keyInput.isPressed(1048576)) {
        done = this.finish();
      }
    } else if (this.state == 12) {
      // The clock is reset on every tick of the animated bonus steps, and choices are read only
      // once the panel and buttons are in, from tick 24.
      this.animTick3 = (this.animTick3 + 1) % Integer.MAX_VALUE;
      this.engine2.resetClock();
      if (this.animTick3 >= 24) {
        // confirmed becomes 1 only when the confirm key is pressed with selection 0; back sets
        // canConfirm without confirmed, so it takes the decline path like the later button.
        int confirmed = 0;
        boolean canConfirm = false;
        if (this.keyInput.isRepeated(65536)) {
          this.selection = (this.selection - 1 + 2) % 2;
          canConfirm = false;
        } else if (this.keyInput.isRepeated(262144)) {
          this.selection = (this.selection + 1 + 2) % 2;
          canConfirm = false;
        } else if (this.keyInput.isPressed(1048576)) {
          confirmed = this.selection == 0 ? 1 : 0;
          canConfirm = true;
        }
        Game game = this.resources;
        if (Game.isKeyPressed(3)) {
          canConfirm = true;
        }
        if (canConfirm) {
          if (confirmed != 0) {
            // Accepting closes this form, copies the level into a new state-13 form as its reward,
            // zeroes the accrued minutes and saves (a save failure is ignored) before pushing the
            // report.
            this.finish();
            Renderer next = new Renderer(13);
            next.rewardCount = this.profile.getLevel();
            next.rewardTime = this.profile.store.values[3];
            this.profile.store.values[3] = 0;
            try {
              this.profile.save();
            } catch (Exception ex) {
            }
            done = this.pushForm(next);
          } else {
            // Declining sets the profile's loading flag and closes without touching the accrued
            // minutes.
            this.profile.loading = true;
            done = this.finish();
          }
        }
      }
    } else if (this.state == 13) {
      this.animTick3 = (this.animTick3 + 1) % Integer.MAX_VALUE;
      this.engine2.resetClock();
      // A confirm before tick 50 jumps straight to 50 to finish the animation; from 50 on, confirm
      // or back grants rewardCount tickets, logs them and closes.
      if (this.animTick3 >= 50) {
        this.resources.sprites.parts[8].animate();
        boolean anyKey = this.keyInput.isPressed(1048576);
        if (Game.isKeyPressed(3)) {
          anyKey = true;
        }
        if (anyKey) {
          int reward = this.rewardCount;
          this.resources.addTickets(reward);
          this.resources.logTransaction(0, 6, reward);
          done = this.finish();
        }
      } else if (this.keyInput.isPressed(1048576)) {
        this.animTick3 = 50;
      }
    } else if (this.state == 14) {
      this.animTick3 = (this.animTick3 + 1) % Integer.MAX_VALUE;
      this.engine2.resetClock();
      if (this.animTick3 >= 24) {
        int confirmed = 0;
        boolean canConfirm = false;
        if (this.keyInput.isRepeated(65536)) {
          this.selection = (this.selection - 1 + 2) % 2;
          canConfirm = false;
        } else if (this.keyInput.isRepeated(262144)) {
          this.selection = (this.selection + 1 + 2) % 2;
          canConfirm = false;
        } else if (this.keyInput.isPressed(1048576)) {
          confirmed = this.selection == 0 ? 1 : 0;
          canConfirm = true;
        }
        Game game = this.resources;
        if (Game.isKeyPressed(3)) {
          canConfirm = true;
        }
        if (canConfirm) {
          // Accepting closes this form, fires event 268, then pushes one state-15 form per
          // entryList element; done is left true here, and with an empty list no report is pushed.
          if (confirmed != 0) {
            this.finish();
            this.resources.fireEvent(268, null, null);
            for (int i = 0; i < this.profile.entryList.size(); i++) {
              Renderer next = new Renderer(15);
              next.selectedFriend = (FriendEntry) this.profile.entryList.elementAt(i);
              this.pushForm(next);
            }
          } else {
            // Declining sets the profile's ready flag and closes without granting anything.
            this.profile.ready = true;
            done = this.finish();
          }
        }
      }
    } else if (this.state == 15) {
      this.animTick3 = (this.animTick3 + 1) % Integer.MAX_VALUE;
      this.engine2.resetClock();
      if (this.animTick3 >= 50) {
        this.resources.sprites.parts[8].animate();
        boolean anyKey = this.keyInput.isPressed(1048576);
        if (Game.isKeyPressed(3)) {
          anyKey = true;
        }
        // Each state-15 form grants 7 tickets, removes its own friend from entryList and saves (a
        // save failure is ignored), so the list shrinks as the stacked reports are closed.
        if (anyKey) {
          this.resources.addTickets(7);
          this.resources.logTransaction(0, 6, 7);
          this.profile.entryList.removeElement(this.selectedFriend);
          try {
            this.profile.save();
          } catch (Exception ex) {
          }
          this.finish();
        }
      } else if (this.keyInput.isPressed(1048576)) {
        this.animTick3 = 50;
      }
    }
    return done;
  }

  /**
   * Draws the dialog frame, then fills bounds: 0 to 3 are outer top, right, bottom and left, 4 and
   * 5 outer width and height, and 6 to 11 the same for the inner area shrunk by the insets; for
   * width 212, height 118 and insets 5, 6 and 7 the outer box is 14 to 226 by 79 to 179 and the
   * inner box 19 to 221 by 85 to 172.
   */
  @Override
  protected final int[] layoutBox(Canvas canvas, int width, int height, String text, int insetX, int insetTop,
      int insetBottom, int flags) {
    if (this.bounds == null)
      this.bounds = new int[12];
    this.resources.drawDialogFrame(canvas, width + 2, height, 0, text);
    Game game = this.resources;
    // Arrow tiles are added only while this form is active: flag bit 1 adds the left one and bit 2
    // the right one, each bobbing 0 to 3 pixels as animTick % 20 / 5 cycles.
    boolean showTriangles = Game.isActive(this);
    if (showTriangles) {
      if (BitUtils.testBits(flags, 1)) {
        MainScreen.addTileEffect(canvas, 1, 120 - width / 2 + 15 - this.animTick % 20 / 5, (240 - height) / 2 + 9,
            this.resources.sprites.parts[83], 3, 16);
      }
      if (BitUtils.testBits(flags, 2)) {
        int rightX = width / 2 + 120 - 15;
        MainScreen.addTileEffect(canvas, 1, rightX + this.animTick % 20 / 5, (240 - height) / 2 + 9,
            this.resources.sprites.parts[83], 1, 18);
      }
    }
    // Outer box in 0..5, inner content area in 6..11
    this.bounds[0] = 120 - height / 2 + 18;
    this.bounds[3] = 120 - width / 2;
    this.bounds[1] = this.bounds[3] + width;
    this.bounds[2] = this.bounds[0] + height - 18;
    this.bounds[4] = this.bounds[1] - this.bounds[3] + 1;
    this.bounds[5] = this.bounds[2] - this.bounds[0] + 1;
    this.bounds[9] = this.bounds[3] + insetX;
    this.bounds[7] = this.bounds[1] - insetX;
    this.bounds[6] = this.bounds[0] + insetTop;
    this.bounds[8] = this.bounds[2] - insetBottom;
    this.bounds[10] = this.bounds[7] - this.bounds[9] + 1;
    this.bounds[11] = this.bounds[8] - this.bounds[6] + 1;
    // Flag bit 4 paints the inner content area; the layoutMenu calls in drawScreen pass flags 4.
    if (BitUtils.testBits(flags, 4))
      this.resources.drawDialogArea(canvas, this.bounds[9], this.bounds[6], this.bounds[7], this.bounds[8]);
    return this.bounds;
  }

  @Override
  public final boolean canResume() {
    return super.canResume();
  }

  @Override
  public final boolean isPausable() {
    super.isPausable();
    // The superclass answer is discarded, so this form always reports that it can pause.
    return true;
  }

  @Override
  public final String toString() {
    // Tags the text with the current state number, for example FriendForm:12 for the bonus offer.
    return "FriendForm:" + this.state;
  }
}
