/*
 * Runs the online ranking screen as four pages: a menu (0), a period picker (1), a paged
 * leaderboard (2) and the player's own ranks (3). Key input in runFrame picks actions; network
 * requests run on a background thread through startRequest and run. The volatile worker and
 * loadFinished fields hand the result back to the frame loop, which parses responseBytes once and
 * then switches page. render reads the same page, index and parsed-row fields to draw each page
 * and to register touch areas whose ids feed setValue. update must run first, because it fetches
 * the Game, UiManager and FrameTimer instances every other method uses.
 */
package app.screen;

import app.core.MainScreen;
import app.core.Game;
import java.io.IOException;
import ralrarex.android.layout.Palette;
import ralrarex.android.io.HttpClient;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Base64Decoder;
import ralrarex.android.util.StringUtil;

public final class RankForm extends GameScreen
        implements Runnable {
    /**
     * Indexed by page number; each pair gives the left and right Game.optionLabels indexes shown
     * by refreshTitle, so one entry is needed for each of pages 0 to 3.
     */
    private static final int[][] modeIndexPairs = {{0, 3}, {0, 3}, {9, 3}, {0, 3}};
    private static final String[] rankDisplayLabels = {"显示自己排名", "显示排名"};
    private static final String[] periodLabels = {"今日", "最近一周", "最近一个月", "历代"};
    private Game scoreStore;
    private UiManager keyInput;
    private FrameTimer screenManager;
    private int frameCounter2;
    /**
     * 0 ranks by score and 1 by funds; render, runFrame and the request URLs all branch on it, and
     * update does not reset it.
     */
    private int rankKind;
    /**
     * Always set through setPage so that the title labels follow the page.
     */
    private int page;
    private int menuIndex;
    private int periodIndex;
    private String[] rankLines;
    /**
     * From the first response line: a value above 0 means an earlier page exists and pageBefore -
     * 1 is requested; pageAfter of -1 means no later page, otherwise it is the page number
     * requested next.
     */
    private int pageBefore;
    private int pageAfter;
    /**
     * One row per leaderboard entry: [0] rank, [1] score already formatted with Game.formatScore,
     * [2] name decoded from Base64.
     */
    private String[][] rankRows;
    private int lastMode;
    /**
     * Set before a page-1 or page-2 request and copied into lastMode only when that response
     * parses, so a failed request leaves the previous title choice in place.
     */
    private int pendingMode;
    private String requestUrl;
    private byte[] responseBytes;
    /**
     * Non-null only while a request thread runs; run clears it, and both runFrame and render treat
     * null as "no request in flight".
     */
    private volatile Thread worker;
    /**
     * Set by the worker in a finally block even on failure, and cleared by runFrame after it
     * handles the result, so each response is processed exactly once.
     */
    private volatile boolean loadFinished;

    public RankForm() {
        super(3);
    }

    private void setPage(int paramInt) {
        this.page = paramInt;
        refreshTitle();
    }

    /**
     * Resets loadFinished and blanks the title before starting the thread, so runFrame shows no
     * stale title or result while the request runs.
     */
    private void startRequest(String paramString) {
        this.requestUrl = paramString;
        this.loadFinished = false;
        showTitle("", "");
        this.worker = new Thread(this);
        this.worker.start();
    }

    private void refreshTitle() {
        int[] arrayOfInt = modeIndexPairs[this.page];
        if (arrayOfInt != null) {
            int i = arrayOfInt[0];
            int j = arrayOfInt[1];
            // On the leaderboard page, a list fetched with pendingMode 0 (the "-1" request) swaps
            // the left label from index 9 to index 10.
            if ((this.page == 2) && (this.lastMode == 0)) {
                i = 10;
            }
            showTitle(Game.optionLabels[i], Game.optionLabels[j]);
        }
    }

    // The upper 16 bits select the property; the lower bits carry the item index.
    @Override
    public final int getValue(int paramInt1, int paramInt2) {
        switch (paramInt1 & 0xFFFF0000) {
            // 1310720 is 0x140000 and 1376256 is 0x150000, the same prefixes render ORs with the
            // row index when it registers the menu and period touch areas.
            case 1310720:
                return this.menuIndex;
            case 1376256:
                return this.periodIndex;
        }
        return super.getValue(paramInt1 & 0xFFFF0000, paramInt2);
    }

    @Override
    public final void render(Canvas paramCanvas) {
        super.render(paramCanvas);
        FontMetrics localFontMetrics = paramCanvas.getFontMetrics();
        long l1 = this.scoreStore.getScore();
        long l2 = this.scoreStore.getBestScore();
        if (this.rankKind == 1) {
            l1 = this.scoreStore.getFunds();
            l2 = this.scoreStore.getBestFunds();
        }
        int i;
        int j;
        // Centers the 240x240 layout: with getCenterX() = 400 the x offset is (400 - 240) / 2 =
        // 80, and when both values are at most 240 no offset is used.
        if ((MainScreen.getInstance().getCenterX() <= 240) && (MainScreen.getInstance().getCenterY() <= 240)) {
            i = j = 0;
        } else {
            this.screenManager.getTask(0).getId();
            i = (MainScreen.getInstance().getCenterX() - 240) / 2 + 0;
            j = (MainScreen.getInstance().getCenterY() - 240) / 2 + 0;
        }
        paramCanvas.translate(i, j);
        if (this.page == 0) {
            this.scoreStore.drawDialogFrame(paramCanvas, 180, 180, 0, "网络排行榜" + (this.rankKind + 1) + "/2");

            this.scoreStore.drawFrame(paramCanvas, 41, 57, 199, 199);

            MainScreen.addTileEffect(paramCanvas, 1, 45 - this.animTick % 20 / 5, 39, this.scoreStore.assets.sprites[83], 3, 16);

            MainScreen.addTileEffect(paramCanvas, 1, this.animTick % 20 / 5 + 195, 39, this.scoreStore.assets.sprites[83], 1, 18);

            String str1 = "最高得分";
            if (this.rankKind == 1) {
                str1 = "20年前的最高资金";
            }

            paramCanvas.setColor(Canvas.rgb(60, 100, 200));
            paramCanvas.drawText(str1, 120 - localFontMetrics.measureWidth(str1) / 2, 68.0F);
            String str2 = this.scoreStore.rankData.texts[(0 + this.rankKind)];
            // Marks the stored text when the current value is below the best value for the chosen
            // kind.
            if (l1 < l2) {
                str2 = str2 + "(未登录)";
            }
            paramCanvas.setColor(Canvas.rgb(0, 0, 60));
            paramCanvas.drawText(str2, 120 - localFontMetrics.measureWidth(str2) / 2, 94.0F);

            paramCanvas.setColor(Canvas.rgb(60, 100, 200));
            paramCanvas.drawText("最高分", 58.0F, 118.0F);
            String str3 = Game.formatScore(l2);
            if (this.rankKind == 0) {
                str3 = str3 + "P";
            } else if (this.rankKind == 1) {
                str3 = str3 + "万円";
            }
            paramCanvas.setColor(Canvas.rgb(200, 100, 60));
            paramCanvas.drawText(str3, 186 - localFontMetrics.measureWidth(str3), 118.0F);
            // The menu is drawn only when no request is running and no result is waiting;
            // otherwise a waiting message replaces it.
            if ((this.worker == null) && (!this.loadFinished)) {
                this.scoreStore.drawBox(paramCanvas, 60, 150, 181, 190);

                paramCanvas.setColor(Canvas.rgb(205, 235, 111));
                // Highlight y is menuIndex * 16 + 155, matching the touch rectangle y of row m
                // below, so a tap and the highlight cover the same band.
                paramCanvas.fillRect(62.0F, this.menuIndex * 16 + 157 - 2, 117.0F, 14.0F);
                paramCanvas.setColor(Canvas.rgb(0, 0, 60));
                for (int m = 0; m < rankDisplayLabels.length; m++) {
                    paramCanvas.drawText(rankDisplayLabels[m], 120 - localFontMetrics.measureWidth(rankDisplayLabels[m]) / 2, (m + 2) * 16 + 136 - 12);

                    MainScreen.addTouchArea(paramCanvas, 3, 62, m * 16 + 157 - 2, 117, 14, 0x140000 | m, Palette.getInstance().inset(20, 20, 20, 20));
                }
            } else {
                paramCanvas.setColor(Canvas.rgb(0, 0, 0));
                paramCanvas.drawText("通信中", 102.0F, 166.0F);
            }
        } else {
            String str1;
            if (this.page == 1) {
                str1 = this.rankKind == 1 ? "20年前的最高资金" : "清除最高分";
                this.scoreStore.drawDialogFrame(paramCanvas, 180, 180, 0, str1);

                this.scoreStore.drawFrame(paramCanvas, 41, 57, 199, 199);

                paramCanvas.setColor(Canvas.rgb(0, 0, 60));
                paramCanvas.drawText("当前排名", 84.0F, 80.0F);
                paramCanvas.drawText("看到了吗?", 84.0F, 96.0F);
                if ((this.worker == null) && (!this.loadFinished)) {
                    this.scoreStore.drawBox(paramCanvas, 70, 122, 171, 192);

                    paramCanvas.setColor(Canvas.rgb(205, 235, 111));
                    // Highlight y of periodIndex * 16 + 126 lines up with each period touch area
                    // registered in the loop.
                    paramCanvas.fillRect(72.0F, this.periodIndex * 16 + 126, 97.0F, 14.0F);
                    paramCanvas.setColor(Canvas.rgb(0, 0, 60));
                    for (int m = 0; m < periodLabels.length; m++) {
                        paramCanvas.drawText(periodLabels[m], 120 - localFontMetrics.measureWidth(periodLabels[m]) / 2, (m + 1) * 16 + 122 - 12);

                        MainScreen.addTouchArea(paramCanvas, 11, 72, m * 16 + 126, 97, 14, 0x150000 | m, Palette.getInstance().inset(20, 20, 10, 10));
                    }
                } else {
                    paramCanvas.setColor(Canvas.rgb(0, 0, 0));
                    paramCanvas.drawText("通信中", 102.0F, 154.0F);
                }
            } else if (this.page == 3) {
                str1 = this.rankKind == 1 ? "20年前的最高资金" : "清除最高分";
                this.scoreStore.drawDialogFrame(paramCanvas, 180, 180, 0, str1);
                this.scoreStore.drawFrame(paramCanvas, 41, 57, 199, 199);
                paramCanvas.setColor(Canvas.rgb(0, 0, 0));
                paramCanvas.drawText("排名", 108.0F, 66.0F);
                paramCanvas.setColor(Canvas.rgb(0, 90, 255));
                paramCanvas.drawLine(43.0F, 84.0F, 196.0F, 84.0F);
                // Reads rankLines[m] for every period label, so the page-0 response must have
                // supplied at least four comma-separated entries.
                for (int m = 0; m < periodLabels.length; m++) {
                    paramCanvas.setColor(Canvas.rgb(0, 90, 255));
                    paramCanvas.drawText(periodLabels[m], 106 - localFontMetrics.measureWidth(periodLabels[m]), m * 26 + 98 + 6 - 12);

                    paramCanvas.setColor(Canvas.rgb(0, 0, 0));
                    paramCanvas.drawText(this.rankLines[m], 120 - localFontMetrics.measureWidth(this.rankLines[m]) / 2 + 38, m * 26 + 98 + 6 - 12);
                }

                MainScreen.spawnEffect(22, Palette.get(2));
            } else if (this.page == 2) {
                this.scoreStore.drawDialogFrame(paramCanvas, 180, 220, 0, periodLabels[this.periodIndex] + "排行");

                this.scoreStore.drawFrame(paramCanvas, 41, 34, 199, 220);

                if ((this.worker == null) && (!this.loadFinished)) {
                    // The arrow sprites and the tappable top and bottom strips appear only when
                    // the matching earlier or later page exists.
                    if (this.pageBefore > 0) {
                        this.scoreStore.assets.sprites[14].draw(paramCanvas, 117.0F, 36.0F, this.scoreStore.assets.frames, 0);
                    }
                    if (this.pageAfter != -1) {
                        this.scoreStore.assets.sprites[14].draw(paramCanvas, 117.0F, 213.0F, this.scoreStore.assets.frames, 1);
                    }

                    paramCanvas.translate(0, 0);
                    if (this.pageBefore > 0) {
                        MainScreen.addEffectOfType(paramCanvas, 4, 0, 0, MainScreen.getInstance().getCenterX(), j + 120, 17);
                    }
                    if (this.pageAfter != -1) {
                        MainScreen.addEffectOfType(paramCanvas, 4, 0, MainScreen.getInstance().getCenterY() - (j + 120) + j, MainScreen.getInstance().getCenterX(), j + 120, 19);
                    }
                    paramCanvas.translate(i, j);
                    int k = 52;
                    // Rows start at y 52 and step down by 13 pixels.
                    for (int m = 0; m < this.rankRows.length; m++) {
                        long l3 = -1L;
                        if (this.rankKind == 0) {
                            l3 = this.scoreStore.rankData.longs[0];
                        }
                        if (this.rankKind == 1) {
                            l3 = this.scoreStore.rankData.longs[2];
                        }
                        // Strips the grouping commas that formatScore added so the row score can
                        // be compared with the stored value; equal values get the highlight bar.
                        long l4 = Long.parseLong(StringUtil.replace(this.rankRows[m][1], ",", ""));
                        if (l3 == l4) {
                            paramCanvas.setColor(Game.highlightColor);
                            paramCanvas.fillRect(48.0F, k - 1, 148.0F, 13.0F);
                        }
                        paramCanvas.setColor(Canvas.rgb(255, 0, 0));
                        String str2 = this.rankRows[m][0] + "位　";
                        paramCanvas.drawText(str2, 50.0F, k);
                        paramCanvas.setColor(Canvas.rgb(0, 90, 255));
                        paramCanvas.drawText(this.rankRows[m][2], 50 + localFontMetrics.measureWidth(str2), k);
                        paramCanvas.setColor(Canvas.rgb(0, 0, 0));
                        if (this.rankKind == 0) {
                            str2 = this.rankRows[m][1] + "P";
                        } else if (this.rankKind == 1) {
                            str2 = this.rankRows[m][1] + "万円";
                        }
                        paramCanvas.drawText(str2, 190 - localFontMetrics.measureWidth(str2), k);

                        k += 13;
                    }
                } else {
                    paramCanvas.setColor(Canvas.rgb(0, 0, 0));
                    paramCanvas.drawText("通信中", 102.0F, 123.0F);
                }
            }
        }
        paramCanvas.translate(0, 0);
    }

    @Override
    public final boolean update() {
        // Acts as the screen's setup: resets the selections and returns to page 0, while keeping
        // rankKind from the last visit.
        this.scoreStore = Game.getInstance();
        this.keyInput = UiManager.getInstance();
        this.screenManager = FrameTimer.getInstance();
        this.keyInput.clearInput();
        this.menuIndex = 0;
        this.periodIndex = 0;
        this.loadFinished = false;
        setPage(0);
        return true;
    }

    @Override
    public final void setValue(int paramInt1, int paramInt2) {
        // Stores a touched row index; any other id reaches the parent with its lower 16 bits
        // masked off.
        switch (paramInt1 & 0xFFFF0000) {
            case 1310720:
                this.menuIndex = paramInt2;
                break;
            case 1376256:
                this.periodIndex = paramInt2;
                break;
            default:
                super.setValue(paramInt1 & 0xFFFF0000, paramInt2);
                break;
        }
    }

    @Override
    public final boolean runFrame()
            throws IOException,
            InterruptedException {
        super.runFrame();
        this.scoreStore.flushPending();
        // While the worker thread runs, the frame only advances the parent and ignores input, so
        // no second request can start.
        if (this.worker != null) {
            return true;
        }
        // A finished request is handled on this frame and input is skipped until the next one.
        if (this.loadFinished) {
            refreshTitle();
            // A non-zero HttpClient status shows Game.getLastError() as a message and leaves the
            // page unchanged.
            if (HttpClient.getStatus() != 0) {
                if (HttpClient.getStatus() == -1) {
                    this.screenManager.pushTask(null, Command.message(Game.getLastError()));
                } else {
                    this.screenManager.pushTask(null, Command.message(Game.getLastError()));
                }
            } else
                try {
                    String[] str1;
                    // Page-0 responses answer a score submission; a null responseBytes (offline or
                    // failed request) makes the String constructor throw, and the catch below
                    // shows a generic error.
                    if (this.page == 0) {
                        String str2 = new String(this.responseBytes);
                        str1 = StringUtil.split(str2, "\n");
                        String[] arrayOfString1 = StringUtil.split(str1[0], ",");
                        this.rankLines = new String[arrayOfString1.length];
                        for (int i = 0; i < this.rankLines.length; i++) {
                            String[] arrayOfString2 = StringUtil.split(new String(arrayOfString1[i]), "|");
                            this.rankLines[i] = (arrayOfString2[0] + "位/" + arrayOfString2[1] + "位");
                        }
                        // The second line holds a value: for "3|120,15|400\n5000", rankLines
                        // becomes ["3位/120位", "15位/400位"] and 5000 is submitted.
                        long l = Long.parseLong(str1[1]);
                        if (this.rankKind == 0) {
                            this.scoreStore.submitScore(l);
                            if (this.scoreStore.getBestScore() < l) {
                                this.scoreStore.setBestScore(l);

                                // Raising the stored best also replaces the text shown on page 0
                                // for that kind.
                                this.scoreStore.rankData.texts[0] = "[上一页得分]";
                            }
                        } else if (this.rankKind == 1) {
                            this.scoreStore.submitFunds(l);
                            if (this.scoreStore.getBestFunds() < l) {
                                this.scoreStore.setBestFunds(l);

                                this.scoreStore.rankData.texts[1] = "[上一页得分]";
                            }
                        }
                        // Scores are saved before moving to page 3 so the raised best value
                        // persists.
                        this.scoreStore.saveScores();
                        setPage(3);
                    } else if ((this.page == 1) || (this.page == 2)) {
                        // The first line holds "before,after" page numbers; the second holds
                        // comma-separated "rank|score|name" rows.
                        String str2 = new String(this.responseBytes);
                        str1 = StringUtil.split(str2, "\n");
                        String[] arrayOfString3 = StringUtil.split(str1[0], ",");
                        this.pageBefore = Integer.parseInt(arrayOfString3[0]);
                        this.pageAfter = Integer.parseInt(arrayOfString3[1]);
                        arrayOfString3 = StringUtil.split(str1[1], ",");
                        this.rankRows = new String[arrayOfString3.length][];
                        for (int i = 0; i < this.rankRows.length; i++) {
                            this.rankRows[i] = StringUtil.split(arrayOfString3[i], "|");
                            // Each score is parsed as a long and reformatted; a non-numeric field
                            // throws into the catch, and rows parsed so far stay in rankRows.
                            this.rankRows[i][1] = Game.formatScore(Long.parseLong(this.rankRows[i][1]));

                            this.rankRows[i][2] = new String(Base64Decoder.decode(this.rankRows[i][2]));
                        }
                        // lastMode changes only after a successful parse, just before page 2 shows
                        // the new rows.
                        this.lastMode = this.pendingMode;
                        setPage(2);
                    }
                } catch (Exception localException) {
                    localException.printStackTrace();
                    this.screenManager.pushTask(null, Command.message("发生错误"));
                }
            // Clearing both fields here ends the hand-off, so the next frame goes back to reading
            // input.
            this.responseBytes = null;
            this.loadFinished = false;
            return true;
        }
        this.frameCounter2 = ((this.frameCounter2 + 1) % 2147483647);
        this.scoreStore.getScore();
        long l2 = this.scoreStore.getBestScore();
        if (this.rankKind == 1) {
            this.scoreStore.getFunds();
            l2 = this.scoreStore.getBestFunds();
        }
        if (this.page == 0) {
            if (this.keyInput.isPressed(131072)) {
                // Adding the label count before the modulo keeps the index non-negative: from 0
                // with two labels, (0 - 1 + 2) % 2 = 1.
                this.menuIndex = ((this.menuIndex - 1 + rankDisplayLabels.length) % rankDisplayLabels.length);
            } else if (this.keyInput.isPressed(524288)) {
                this.menuIndex = ((this.menuIndex + 1) % rankDisplayLabels.length);
            } else if (this.keyInput.isPressed(65536)) {
                // rankKind toggles between 0 and 1 in either direction.
                this.rankKind = ((this.rankKind - 1 + 2) % 2);
            } else if (this.keyInput.isPressed(262144)) {
                this.rankKind = ((this.rankKind + 1) % 2);
            }
            if (this.keyInput.isHeld(1048576)) {
                if (this.menuIndex == 0) {
                    // A best value of zero is never sent; a message is pushed instead.
                    if (l2 == 0L) {
                        if (this.rankKind == 0) {
                            return this.screenManager.pushTask(null, Command.message("0P是不能登录的。"));
                        }
                        return this.rankKind == 1 ? this.screenManager.pushTask(null, Command.message("0円是不能登录的")) : this.screenManager.pushTask(null, Command.message("0级是不能登录的"));
                    }
                    // Submits the best value for the chosen kind with a trailing "0" argument; its
                    // response is handled on page 0.
                    startRequest(this.scoreStore.buildRankUrl(String.valueOf(this.rankKind), String.valueOf(l2), "0"));
                } else if (this.menuIndex == 1) {
                    // Opening the period picker always starts at the first period.
                    this.periodIndex = 0;
                    setPage(1);
                }
            } else if (Game.isKeyPressed(3)) {
                return this.screenManager.handleBack();
            }
        } else if (this.page == 1) {
            if (this.keyInput.isPressed(131072)) {
                this.periodIndex = ((this.periodIndex - 1 + periodLabels.length) % periodLabels.length);
            }
            if (this.keyInput.isPressed(524288)) {
                this.periodIndex = ((this.periodIndex + 1) % periodLabels.length);
            }
            if (this.keyInput.isHeld(1048576)) {
                // The page-1 request asks for list page "0" with pendingMode 1.
                this.pendingMode = 1;
                startRequest(this.scoreStore.buildPageUrl(String.valueOf(this.rankKind), String.valueOf(this.periodIndex), "0"));
            } else if (Game.isKeyPressed(3)) {
                setPage(0);
            }
        } else if (this.page == 3) {
            if (Game.isKeyPressed(3)) {
                setPage(0);
            }
        } else if (this.page == 2) {
            // Previous and next requests are allowed only when the parsed page numbers permit
            // them.
            if ((this.keyInput.isHeld(131072)) && (this.pageBefore > 0)) {
                startRequest(this.scoreStore.buildPageUrl(String.valueOf(this.rankKind), String.valueOf(this.periodIndex), String.valueOf(this.pageBefore - 1)));
            } else if ((this.keyInput.isHeld(524288)) && (this.pageAfter != -1)) {
                startRequest(this.scoreStore.buildPageUrl(String.valueOf(this.rankKind), String.valueOf(this.periodIndex), String.valueOf(this.pageAfter)));
            } else if (Game.isKeyPressed(9)) {
                // Key 9 requests list page "-1" with pendingMode 0 and key 10 requests page "0"
                // with pendingMode 1; refreshTitle uses that mode to pick the left label.
                this.pendingMode = 0;
                startRequest(this.scoreStore.buildPageUrl(String.valueOf(this.rankKind), String.valueOf(this.periodIndex), "-1"));
            } else if (Game.isKeyPressed(10)) {
                this.pendingMode = 1;
                startRequest(this.scoreStore.buildPageUrl(String.valueOf(this.rankKind), String.valueOf(this.periodIndex), "0"));
            } else if (Game.isKeyPressed(3)) {
                // Leaving the leaderboard returns to the period picker with periodIndex kept.
                this.screenManager.requestRedraw();
                setPage(1);
            }
        }
        return true;
    }

    @Override
    public final boolean canResume() {
        return true;
    }

    @Override
    public final boolean isPausable() {
        // Returns true whatever the parent reports.
        super.isPausable();
        return true;
    }

    @Override
    public final void run() {
        try {
            // When the store is offline the request is skipped, responseBytes stays as it was, and
            // the finally block still marks the load finished.
            if (this.scoreStore.isOffline()) {
                throw new Exception();
            }
            this.responseBytes = HttpClient.request(this.requestUrl, null, true);
        } catch (Exception localException) {
        } finally {
            // Clearing worker last tells runFrame and render that the thread is done; loadFinished
            // is set first, so the frame loop never sees a null worker with an unset flag.
            this.loadFinished = true;
            this.worker = null;
        }
    }

    @Override
    public final String toString() {
        // Reports the class and current page number.
        return "RankForm:" + this.page;
    }
}
