package app.screen;

import java.io.IOException;

import app.core.Game;
import app.core.MainScreen;
import app.core.ScreenInfo;
import friends.FriendManager;
import ralrarex.android.input.InputEvent;
import ralrarex.android.layout.Palette;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.AppConfig;

/**
 * The title screen (task id 1), which the boot hands over to. A new game, one of the saves of
 * store 0 (listed as the save transfer lists them) or the ranking. A new game or a save opens the
 * map in place of this screen; the ranking opens above it. The left soft key opens the site.
 */
public final class TitleScreen extends GameScreen {
    private static final String[] rowLabels = {"新游戏", "中断数据1", "保存数据1", "中断数据2", "保存数据2", "网络排行榜", "朋友"};
    // per row: 0 new game, 1-4 the save's record in store 0, -1 the ranking, -2 the friend list
    private static final int[] rowSlots = {0, 3, 1, 4, 2, -1, -2};

    private int selected;

    public TitleScreen() {
        super(1);
    }

    @Override
    public final int getValue(int category, int id) {
        switch (category & 0xFFFF0000) {
            case 0x00020000:
                return selected;
            default:
                return super.getValue(category & 0xFFFF0000, id);
        }
    }

    @Override
    public final void setValue(int category, int value) {
        switch (category & 0xFFFF0000) {
            case 0x00020000:
                selected = value;
                break;
            default:
                super.setValue(category & 0xFFFF0000, value);
                break;
        }
    }

    /** The profile's summary of a save: date (-1 when empty), town name and money. */
    private int saveDate(int slot) {
        return state2.profile.values[(slot >= 3 ? 8 : 6) + (slot - 1) % 2];
    }

    @Override
    public final void render(Canvas g) {
        super.render(g);
        // the boot's backdrop, which the map left behind when the menu returns here
        g.setOrigin(0, 0);
        Game.drawBackground(g, 0, 0, ScreenInfo.getWidth(), ScreenInfo.getHeight(), 68, 65, 255, 208, 217, 240);
        g.setOrigin((ScreenInfo.getWidth() - 240) / 2, (ScreenInfo.getHeight() - 240) / 2);
        try {
            int[] rect = layoutBox(g, 220, 40 + 3 * 19 + 4 * 35, "标题画面", 6, 6, 21, 4);
            int x = rect[9] + 10;
            int w = rect[7] - rect[9] - 20;
            int y = rect[6] + 6;
            for (int i = 0; i < rowLabels.length; i++) {
                int slot = rowSlots[i];
                int h = slot > 0 ? 32 : 16;
                if (selected == i) {
                    g.setColor(200, 200, 255);
                    g.fillRect(x - 6, y - 2, w + 12, h);
                }
                // a touch selects the row and presses select, while this screen is in front
                if (isReady())
                    MainScreen.addTouchArea(g, 3, x - 6, y - 2, w + 12, h, 0x00020000 | i, Palette.getInstance().area(0, 0, 10, 10));
                boolean empty = slot > 0 && saveDate(slot) == -1;
                if (empty) {
                    g.setColor(0x80, 0x80, 0x80);
                } else {
                    g.setColor(0x1E, 0x1E, 0x1E);
                }
                g.drawString(rowLabels[i], x, y);
                if (slot > 0 && !empty) {
                    int group = slot >= 3 ? 1 : 0;
                    int num = (slot - 1) % 2;
                    int date = saveDate(slot);
                    g.drawString(state2.profile.texts[(group != 0 ? 6 : 2) + num], rect[7] - 10, y, 4);
                    g.drawString(StringUtil.format("<0>年<1>月<2>周",
                            (date / 10000 + 1) + "\t" + (date % 10000 / 100 + 1) + "\t" + (date % 100 + 1)), x + 20, y + 16);
                    g.drawString(formatPrefixed("円", Long.parseLong(state2.profile.texts[(group != 0 ? 8 : 4) + num])),
                            rect[7] - 10, y + 16, 4);
                }
                y += h + 3;
            }
            // the boot's friend search found someone: the invitation, over the rows
            FriendManager friends = FriendManager.getInstance();
            if (friends.hasSearchResult()) {
                int[] r = friends.drawInviteView(g);
                if (isReady())
                    MainScreen.addTouchArea(g, 34, r[0], r[1], r[2], r[3], 0, Palette.getInstance().area(0, 0, 10, 10));
            }
        } finally {
            g.setOrigin(0, 0);
        }
    }

    /** A row under the invitation gives way to it (its type-34 area opens the friend form). */
    @Override
    public final boolean handleEvent(InputEvent event) {
        return event.item.type != 3 || MainScreen.getInstance().findActive(34, event.action) == null;
    }

    @Override
    public final boolean update() throws IOException {
        super.update();
        selected = 0;
        // the left key is the site key, which StatusOverlay also lets open the save transfer
        setIndexedText(1, 0);
        return true;
    }

    @Override
    public final boolean runFrame() throws IOException, InterruptedException {
        super.runFrame();
        // the answer to the new game's slot question: save 1, save 2 or cancel
        if (nextScreen != null) {
            int choice = nextScreen.choice;
            nextScreen = null;
            if (choice == 0 || choice == 1) {
                state2.newGame(choice + 1);
                return engine.removeTask(new MapScreen());
            }
        }
        if (uiManager.isKeyRepeated(131072)) {
            selected = (selected - 1 + rowLabels.length) % rowLabels.length;
        } else if (uiManager.isKeyRepeated(524288)) {
            selected = (selected + 1) % rowLabels.length;
        } else if (uiManager.isKeyPressed(1048576)) {
            int slot = rowSlots[selected];
            if (slot == 0) {
                return openMessage("新游戏\n保存到哪个保存数据?", "保存数据1\t保存数据2\t取消");
            }
            if (slot == -1) {
                return pushForm(new RankForm());
            }
            if (slot == -2) {
                return pushForm(FriendManager.openDialog());
            }
            if (state2.continueGame(slot)) {
                return engine.removeTask(new MapScreen());
            }
        } else if (Game.isKeyPressed(1)) {
            UiManager.openUrl(AppConfig.homeUrl);
        }
        return true;
    }

    @Override
    public final String toString() {
        return "TitleForm:" + selected;
    }
}
