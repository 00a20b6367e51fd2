/*
 * Lets the player upload one save slot or every stored resource to a server, and download a save
 * back into the local store. update builds the row list and a send timestamp, render draws the
 * list or a progress view according to mode, and runFrame turns keys and dialog answers into mode
 * changes and starts a background thread on this object. run does the HTTP exchange in 51200-byte
 * chunks and removes each chunk from pending only once it has gone through, so a retry resumes at
 * the first unfinished chunk. runFrame polls until run clears worker, then reads succeeded and,
 * for a download, writes the data into the resource store and the profile summaries.
 */
package app.screen;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import app.billing.BillingManager;
import app.core.MainScreen;
import app.core.ScreenInfo;
import app.core.Game;
import ralrarex.android.layout.Palette;
import ralrarex.android.io.ByteStream;
import ralrarex.android.io.HttpClient;
import ralrarex.android.data.ResourceLocator;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.TextFormat;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.SaveDecoder;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.AppConfig;

/**
 * mode 0 shows the selectable list, mode 1 uploads and mode 2 downloads; the transfer modes return
 * to 0 on cancel or on a handled error, and finish the screen on success.
 */
public final class SaveTransferForm extends GameScreen implements Runnable {

    /**
     * Index into items of the highlighted row; getValue and setValue expose it under the
     * 0x00020000 key that render puts on the touch areas.
     */
    private int         selected;

    /**
     * Indexed by mode; each pair picks two Game.slotBounds entries for setIndexedText, so mode
     * must stay within 0..2.
     */
    private static final int[][] slotRanges = {
        {0, 3}, {0, 0}, {0, 0}
    };

    /**
     * When non-null at update time, a category -3 row is added, and choosing that row shows this
     * text.
     */
    private String      errorText;

    /**
     * Each element is a String[]: category, label and, for rows that hold data, a byte size;
     * filled slot rows also carry a summary name, an encoded progress value and an amount. Only
     * rows longer than two entries react to the confirm key.
     */
    private Vector      items;

    private int         tick;

    private int         mode;

    /**
     * Non-null while a transfer thread runs; run clears it as its last step, and runFrame treats
     * null as "transfer finished".
     */
    private volatile Thread worker;

    /**
     * Upload mode holds Object[]{bytes, file kind, index}; download mode holds int[]{offset,
     * length}. null means "not built yet", so run rebuilds it.
     */
    private Vector      pending;

    /**
     * Sized from the server's size reply before any chunk arrives; each chunk is copied in at its
     * own offset.
     */
    private byte[]      receivedData;

    /**
     * Chunk count at build time, kept as the denominator for the progress percentage.
     */
    private int         totalChunks;

    /**
     * Built once in update and sent as the date parameter of every upload request.
     */
    private String      timestamp;

    /**
     * Written by the worker before it clears worker, so runFrame reads a settled value once worker
     * is null.
     */
    private volatile boolean succeeded;

    /**
     * Copy of selected taken on confirm, so buildPayload uses the confirmed row even if the
     * selection moves afterwards.
     */
    private int         currentIndex;

    public SaveTransferForm() {

        super(3);

    }

    @Override
    public final int getValue(int category, int id) {

        // Only the upper 16 bits pick the key: a touch tag such as 0x00020003 masks to 0x00020000
        // and returns selected. Other keys go to the base class already masked.
        switch (category & 0xFFFF0000) {

            case 0x00020000:

                return selected;

            default:

                return super.getValue(category & 0xFFFF0000, id);

        }

    }

    @Override
    public final void setValue(int category, int value) {

        // Uses the same masking as getValue; any 0x0002xxxx key stores value directly as the
        // selection, without a range check.
        switch (category & 0xFFFF0000) {

            case 0x00020000:

                selected = value;
                break;

            default:

                super.setValue(category & 0xFFFF0000, value);
                break;

        }

    }

    private void setMode(int mode) {

        this.mode = mode;

        // Throws for a mode outside 0..2, because slotRanges has three entries.
        int[] range = (int[]) slotRanges[this.mode];

        if (range != null)
            super.setIndexedText(Game.slotBounds[range[0]], Game.slotBounds[range[1]]);

    }

    /**
     * Appends one row. Categories 0-9 and 10-19 are slots in two groups, -1 is every resource, -2
     * is an empty marker, and other negatives are action rows.
     */
    private void addItem(int category, String name) {

        if (category >= 0) {

            // Only 10-19 count as the second group. For example, category 11 gives group 1 and num
            // 1, so the name is texts[7], the amount texts[9], the progress value values[9] and
            // the resource index 4.
            int group = category / 10 == 1 ? 1 : 0;

            int num = category % 10;

            String name2 = state2.profile.texts[(group != 0 ? 6 : 2) + num];

            String hp = state2.profile.texts[(group != 0 ? 8 : 4) + num];

            int battles = state2.profile.values[(group != 0 ? 8 : 6) + num];

            // A progress value of -1 marks an empty slot, which gets a two-entry row that render
            // greys out and the confirm key ignores.
            if (battles == -1) {

                items.addElement(new String[] { String.valueOf(category), name });

            } else {

                int saveDataCount = 0;

                ResourceLocator res = null;

                // If the store cannot be opened or read, the size stays 0, and close is called
                // only when open returned a store.
                try {

                    res = ResourceLocator.open(0);

                    saveDataCount = res.sizeOf((group != 0 ? 3 : 1) + num);

                } catch (Exception ex) {
                } finally {

                    if (res != null) {

                        try {
                            ResourceLocator.close();
                        } catch (Exception ex) {
                        }

                    }

                }

                items.addElement(new String[] { String.valueOf(category), name, String.valueOf(saveDataCount),

                        name2, String.valueOf(battles), hp });

            }

        } else if (category == -1) {

            // The size shown for the "all data" row is the sum of every resource size; a failure
            // partway keeps the partial sum.
            int total = 0;

            ResourceLocator res = null;

            try {

                res = ResourceLocator.open(0);

                int n = res.count();

                for (int i = 0; i < n; i++)
                    total += res.sizeOf(i);

            } catch (Exception ex) {
            } finally {

                if (res != null) {

                    try {
                        ResourceLocator.close();
                    } catch (Exception ex) {
                    }

                }

            }

            items.addElement(new String[] { String.valueOf(category), name, String.valueOf(total) });

        } else if (category == -2) {

            // An empty marker row shows 0 bytes, while action rows get -1, which render treats as
            // "no size".
            items.addElement(new String[] { String.valueOf(category), name, String.valueOf(0) });

        } else
            items.addElement(new String[] { String.valueOf(category), name, String.valueOf(-1) });

    }

    /**
     * Builds the upload for the row at currentIndex: a text info block and a binary body, which
     * are then cut into chunks in pending for run to send.
     */
    private void buildPayload() throws IOException {

        int category = Integer.parseInt(((String[]) items.elementAt(currentIndex))[0]);

        // The header lines carry the device name, a version tag and the pending error text held in
        // texts[10], which runFrame clears after a successful send.
        String headerStr = "dev=" + state2.deviceName + "\nver100" + "\nerr=" + state2.profile.texts[10] + "\n";

        // Despite its name this collects the whole info text; its last header line names the
        // target, for example category 11 gives "auto2" and category 1 gives "save2".
        String fileName = null;

        if (category == -1) {

            fileName = headerStr + "system";

        } else if (category == -2) {

            fileName = headerStr + "all";

        } else if (category / 10 == 1) {

            fileName = headerStr + "auto" + (category % 10 + 1);

        } else {

            fileName = headerStr + "save" + (category % 10 + 1);

        }

        ByteStream headerStream = new ByteStream();

        // "save0" magic followed by format version 2
        DataIo.writeByte(headerStream, (byte) 115);
        DataIo.writeByte(headerStream, (byte) 97);
        DataIo.writeByte(headerStream, (byte) 118);
        DataIo.writeByte(headerStream, (byte) 101);
        DataIo.writeByte(headerStream, (byte) 48);

        DataIo.writeByte(headerStream, (byte) 2);

        if (category >= 0) {

            // Same resource mapping as addItem: group 0 slots start at index 1 and group 1 slots
            // at index 3.
            int ridx = (category / 10 == 1 ? 3 : 1) + category % 10;

            try {

                byte[] data = ResourceLocator.getFrames(0, ridx);

                // The category byte is written only after the read has succeeded, so on failure
                // the -1 branch below writes its own byte instead.
                DataIo.writeByte(headerStream, (byte) category);

                DataIo.writeBytes(headerStream, data, true);

            } catch (Exception ex) {
                fileName += "\nfailed-read[" + ex.toString() + "]";
                // A failed slot read falls back to sending every resource, and the exception text
                // goes into the info block.
                category = -1;
            }

        }

        if (category == -1) {

            // Blocks are written in resource index order; the download path reads them back in the
            // same order, one per resource in its local store.
            DataIo.writeByte(headerStream, (byte) category);

            ResourceLocator res = null;

            try {

                res = ResourceLocator.open(0);

                int n = res.count();

                for (int i = 0; i < n; i++)
                    DataIo.writeBytes(headerStream, res.read(i), true);

            } finally {

                if (res != null)
                    ResourceLocator.close();

            }

        }

        if (category == -2) {

            // An empty marker carries two empty blocks, which the download path skips with two
            // reads.
            DataIo.writeByte(headerStream, (byte) category);

            DataIo.writeBytes(headerStream, null, true);
            DataIo.writeBytes(headerStream, null, true);

        }

        fileName += "\n" + BillingManager.getInstance().describePurchases();

        fileName += "\nuserid=" + state2.profile.texts[12];

        pending = new Vector();

        // The info block always goes first, as file "info" with index "0"; the save chunks have
        // their own numbering from 0.
        pending.add(new Object[] { fileName.getBytes(), "info", "0" });

        // split the payload into 50 KB chunks
        int hbase = 0;

        // Worked example: a 120000-byte body gives chunks at 0 (51200), 51200 (51200) and 102400
        // (17600), so pending ends with four entries including info.
        for (int i = 0; hbase < headerStream.size(); i++) {

            int length = (int) (headerStream.size() - hbase);

            if (length > 51200)
                length = 51200;

            pending.add(new Object[] { headerStream.slice(hbase, (int) length), "save", String.valueOf(i) });

            hbase += 51200;

        }

        totalChunks = pending.size();

    }

    @Override
    public final void render(Canvas g) {

        super.render(g);

        // Centers a 240x240 drawing area; the finally block resets the origin so an early return
        // or an exception does not leave it shifted.
        g.setOrigin((ScreenInfo.getWidth() - 240) / 2 + 0, (ScreenInfo.getHeight() - 240) / 2 + 0);

        try {

            if (!Game.isActive(this))
                return;

            // Slot rows take 35 pixels (two 16-pixel lines plus a 3-pixel separator) and other
            // rows 19. Four slots and two action rows give 48+140+38=226.
            int height = 48;

            for (int i = 0; i < items.size(); i++)
                height += (Integer.parseInt(((String[]) items.elementAt(i))[0]) >= 0 ? 35 : 19);

            int[] rect = null;

            try {

                rect = layoutDialog(g, 220, height, "保存数据传输", 6, 6, 21);

            } catch (Exception ex) {

                // Fallback frame when layoutDialog fails: indices 0-3 are the outer top, right,
                // bottom and left, and 6-9 the inner top, right, bottom and left with a 6-pixel
                // margin and a 21-pixel footer, vertically centered on 120.
                rect = new int[12];
                rect[0] = 120 - height / 2 + 15;
                rect[3] = 10;
                rect[1] = rect[3] + 220;
                rect[2] = rect[0] + height - 15;
                rect[9] = rect[3] + 6;
                rect[7] = rect[1] - 6;
                rect[6] = rect[0] + 6;
                rect[8] = rect[2] - 21;

            }

            int x = rect[9] + 10;

            int y = rect[6] + 6;

            if (mode == 0) {

                for (int i = 0; i < items.size(); i++) {

                    String[] item = (String[]) items.elementAt(i);

                    // A two-entry row is an empty slot; it is drawn grey and, for a slot, its
                    // label is moved down 10 to sit in the middle of its two-line row.
                    boolean file = item.length > 2;

                    int category = Integer.parseInt(item[0]);

                    String name = item[1];

                    int x2 = rect[9] + 10;

                    int w = rect[7] - rect[9] - 20;

                    int h = 16 + (category >= 0 ? 16 : 0);

                    if (selected == i) {

                        g.setColor(200, 200, 255);

                        g.fillRect(x2 - 6, y - 2, w + 12, h);

                    }

                    // Every row's touch area is 16 pixels high and tagged 0x00020000 plus the row
                    // index, which getValue and setValue decode.
                    MainScreen.addTouchArea(g, 3, x2 - 6, y - 2, w + 12, 16, 0x00020000 | i,
                            Palette.getInstance().area(0, 0, 10, 10 + (category >= 0 ? 16 : 0)));

                    if (file)
                        g.setColor(0x1E, 0x1E, 0x1E);
                    else
                        g.setColor(0x80, 0x80, 0x80);

                    // Slot labels start 20 pixels in, to leave room for the icon drawn below.
                    if (category >= 0)
                        g.drawString(name, x + 20, y + (file ? 0 : 10));
                    else
                        g.drawString(name, x, y);

                    // Sizes are rounded up to whole kilobytes: 1025 bytes shows 2k and 0 bytes
                    // shows 0k; -1 hides the size.
                    if (file && Integer.parseInt(item[2]) != -1) {

                        g.drawString((Integer.parseInt(item[2]) + 1023) / 1024 + "k", rect[7] - 10, y, 4);

                    }

                    if (category >= 0) {

                        int x3 = x2 + 20 + 60;

                        int x4 = rect[7] - 10 - 24;

                        // The summary name sits at the midpoint between a column 80 pixels in and
                        // one 34 pixels from the right edge.
                        g.drawString(file ? item[3] : "", x3 + (x4 - x3) / 2, y, 2);

                    }

                    // Cursor position is taken before y advances, moved down 8 for two-line slot
                    // rows.
                    int y2 = y - 2;

                    if (category >= 0)
                        y2 += 8;

                    if (category >= 0) {

                        y += 16;

                        try {

                            // category/10 picks the icon state, 0 or 1 for the two slot groups.
                            state2.sprites.drawIconState(g, x - 1, y - 8, 150, category / 10);

                        } catch (Exception ex) {
                        }

                        if (file) {

                            // Splits the value packed in runFrame as a*10000+b*100+c; for example
                            // 20315 gives 2, 3 and 15, shown as 3, 4 and 16. This works while the
                            // last two parts stay below 100.
                            int timeValue = Integer.parseInt(item[4]);

                            int year = timeValue / 10000;

                            int week = (timeValue % 10000) / 100;

                            int month = timeValue % 100;

                            g.setColor(Canvas.rgb(0x1E, 0x1E, 0x1E));

                            g.drawString(TextFormat.parse("10,,+2"), StringUtil.format("<0>年<1>月<2>周",
                                    new StringBuffer().append(StringUtil.padLeft(String.valueOf(year + 1), ' ')).append("\t")
                                            .append(StringUtil.padLeft(String.valueOf(week + 1), 2, ' ')).append("\t")
                                            .append(String.valueOf(month + 1)).toString()),

                                    x + 24 + 66 - 72, y);

                            g.drawString(formatPrefixed("円", Long.parseLong(item[5])), rect[7] - 10, y, 4);

                        }

                    }

                    // The animated cursor appears only on the selected row and only while isReady
                    // holds; sprite errors are ignored so the list still draws.
                    if (selected == i && isReady()) {

                        try {

                            state2.sprites.parts[1].draw(g, x2 - 8, y2 + 9, state2.sprites.image);

                        } catch (Exception ex) {
                        }

                        try {

                            state2.sprites.parts[1].animate();

                        } catch (Exception ex) {
                        }

                    }

                    // Each row but the last gets a separator line, and the extra 3 pixels match
                    // the height sum above.
                    if (i < items.size() - 1) {

                        g.setColor(Canvas.rgb(0xCE, 0xBB, 0x99));

                        g.drawLine(rect[9] + 2, y + 15, rect[7] - 3, y + 15);

                        y += 3;

                    }

                    y += 16;

                }

                int y2 = rect[8] + 4;

                g.setColor(60, 100, 200);

                g.drawString("请选择要发送的内容", 120.0F, y2, 2);

            } else if (mode == 1) {

                // Centers the two 14-pixel-ish text lines in the inner area by subtracting 28 from
                // its height before halving.
                y = rect[6] + (rect[8] - rect[6] - 28) / 2;

                FontMetrics fm = g.getFontMetrics();

                g.setColor(0x1E, 0x1E, 0x1E);

                String wait = "";

                // Cycles 0-3 dots every 16 ticks: tick%16 of 0-4 gives none, 5-8 one, 9-12 two and
                // 13-15 three.
                for (int i = 4; i < tick % 16; i += 4)
                    wait += ".";

                // Percent of chunks finished, for example 5 chunks with 2 left gives 60; it shows
                // 0 before pending is built.
                int progress = totalChunks != 0 ? ((totalChunks - (pending == null ? 0 : pending.size())) * 100)
                        / totalChunks : 0;

                g.drawString(("数据传输中") + (wait), 105.0F - fm.stringWidth("数据传输中") / 2.0F, y);

                g.drawString(progress + "%", 105.0F + fm.stringWidth("数据传输中") / 2.0F + 19.0F, y);

                y += 16;

                g.drawString("请不要关闭电源", 120.0F, y, 2);

            } else if (mode == 2) {

                y = rect[6] + (rect[8] - rect[6] - 28) / 2;

                FontMetrics fm = g.getFontMetrics();

                g.setColor(0x1E, 0x1E, 0x1E);

                String wait = "";

                for (int i = 4; i < tick % 16; i += 4)
                    wait += ".";

                int progress = totalChunks != 0 ? ((totalChunks - (pending == null ? 0 : pending.size())) * 100)
                        / totalChunks : 0;

                g.drawString(("数据接收中") + (wait), 105.0F - fm.stringWidth("数据接收中") / 2.0F, y);

                g.drawString(progress + "%", 105.0F + fm.stringWidth("数据接收中") / 2.0F + 19.0F, y);

                y += 16;

                g.drawString("请不要关闭电源", 120.0F, y, 2);

            }

        } finally {

            g.setOrigin(0, 0);

        }

    }

    @Override
    public final boolean runFrame() throws IOException, InterruptedException {

        // nextScreen holds the answer from showDialog, where choice 0 means confirm; it is cleared
        // after handling so each answer is used once.
        super.runFrame();

        if (nextScreen != null) {

            if (mode == 0 && nextScreen.choice == 0) {

                int category = Integer.parseInt(((String[]) items.elementAt(selected))[0]);

                // A fresh transfer discards any earlier chunk list so that run rebuilds it for the
                // newly chosen row.
                currentIndex = selected;

                pending = null;

                totalChunks = 0;

                // Only the receive row (-4) downloads; every other confirmed row uploads.
                if (category == -4)
                    setMode(2);
                else
                    setMode(1);

                worker = new Thread(this);

                worker.start();

            } else if (mode == 1 || mode == 2) {

                // A retry keeps pending, so run continues from the first chunk that has not gone
                // through yet.
                if (nextScreen.choice == 0) {

                    worker = new Thread(this);

                    worker.start();

                } else {

                    // A cancel drops the unfinished chunks and returns to the list.
                    if (pending != null)
                        pending.removeAllElements();

                    pending = null;

                    setMode(0);

                }

            }

            nextScreen = null;

        }

        // Keeping tick below Integer.MAX_VALUE keeps it non-negative, so the tick%16 dot cycle in
        // render never goes negative.
        tick = (tick + 1) % Integer.MAX_VALUE;

        if (mode == 0) {

            // Up and down wrap: moving up from row 0 selects the last row.
            if (uiManager.isKeyRepeated(131072))
                selected = (selected - 1 + items.size()) % items.size();

            else if (uiManager.isKeyRepeated(524288))
                selected = (selected + 1) % items.size();

            else if (uiManager.isKeyPressed(1048576)) {

                String[] item = (String[]) items.elementAt(selected);

                // Empty slot rows have only two entries and do nothing on confirm.
                if (item.length > 2) {

                    int category = Integer.parseInt(item[0]);

                    if (category == -3)
                        uiManager.showText(errorText);

                    else if (category == -4)
                        showDialog("接收所有保存的数据", "确认\t取消");

                    else {

                        if (category == -1)
                            showDialog("发送所有保存的数据", "确认\t取消");

                        else if (category == -2)
                            showDialog("全部数据发送", "确认\t取消");

                        else {

                            int num = category % 10 + 1;

                            if (category / 10 == 1)
                                showDialog(StringUtil.format("中断数据<0> 发送" , String.valueOf(num)), "确认\t取消");

                            else
                                showDialog(StringUtil.format("保存数据<0> 发送" , String.valueOf(num)), "确认\t取消");

                        }

                    }

                }

            } else if (Game.isKeyPressed(3))
                return finish();

        } else {

            if (mode == 1) {

                // While the worker runs, the frame only keeps the progress view updating.
                if (worker != null)
                    return true;

                if (succeeded) {

                    // The sent error text has been delivered, so it is cleared and the profile
                    // saved; a save failure does not block the success message.
                    state2.profile.texts[10] = "";

                    try {

                        state2.save();

                    } catch (Exception ex) {
                    }

                    MessageDialog dialog = new MessageDialog(0, (String) "完了");

                    dialog.setMessage((String) "发送完毕了。\n感谢您的支持。\n今后也请支持星辰工作室");

                    dialog.show();

                    return finish();

                } else
                    showDialog("发生错误\n是否要重试？", "确认\t取消");

            } else if (mode == 2) {

                if (worker != null)
                    return true;

                if (succeeded) {

                    try {

                        // received data starts with the "save" magic
                        if (7 <= receivedData.length && receivedData[0] == 115 && receivedData[1] == 97
                                && receivedData[2] == 118 && receivedData[3] == 101) {

                            // The first four bytes were just checked, the fifth is discarded, the
                            // sixth is the format type and the seventh the category, which is why
                            // at least 7 bytes are required.
                            ByteArrayInputStream bais = new ByteArrayInputStream(receivedData);

                            bais.skip(4);

                            DataIo.readByte(bais);
                            int type = DataIo.readByte(bais);
                            int category = DataIo.readByte(bais);

                            if (category >= 0) {

                                byte[] data = DataIo.readBytes(bais);

                                // a received save becomes save 1, whose summary is set below
                                ResourceLocator store = ResourceLocator.open(0);
                                try {
                                    store.write(1, data);
                                } finally {
                                    ResourceLocator.close();
                                }

                                try {

                                    SaveDecoder local = new SaveDecoder(Game.saveFormat, Game.saveTypes,
                                            Game.saveLengths, Game.saveOffsets, Game.saveDefaults);

                                    local.decode(data);

                                    // Packs three decoded values as a*10000+b*100+c, which render
                                    // unpacks for display.
                                    state2.profile.values[6] = local.values[0] * 100 * 100 + local.values[1] * 100
                                            + local.values[2];

                                    state2.profile.texts[4] = String.valueOf(local.longs[0]);

                                    state2.profile.texts[2] = local.texts[0];

                                    state2.save();

                                } catch (Exception ex) {
                                }

                            }

                            int autoPro;

                            if (category == -1) {

                                // A full restore is accepted only for format type 2, the type that
                                // buildPayload writes.
                                if (type != 2) {

                                    MessageDialog dialog = new MessageDialog(2, (String) "错误");

                                    dialog.setMessage((String) "没有兼容的数据");

                                    dialog.show();

                                    setMode(0);

                                    return true;

                                }

                                ResourceLocator res = null;

                                try {

                                    res = ResourceLocator.open(0);

                                    int numRsrc = res.count();

                                    // Reads one block per resource in the local store, writing
                                    // each over the resource with the same index.
                                    for (int i = 0; i < numRsrc; i++) {

                                        byte[] data = DataIo.readBytes(bais);

                                        System.out.println(i + ":" + data.length);

                                        res.write(i, data);

                                        // Resource 0 has no slot summary; 1 and 2 map to group 0
                                        // slots 0 and 1, and 3 and 4 to group 1 slots 0 and 1,
                                        // mirroring the upload mapping. A block that fails to
                                        // decode is still stored, and only its summary update is
                                        // skipped.
                                        if (i != 0) {

                                            try {

                                                SaveDecoder local = new SaveDecoder(Game.saveFormat, Game.saveTypes,
                                                        Game.saveLengths, Game.saveOffsets, Game.saveDefaults);

                                                local.decode(data);

                                                autoPro = (i == 3 || i == 4 ? 1 : 0);

                                                int lidx = i == 3 || i == 1 ? 0 : 1;

                                                state2.profile.values[(autoPro != 0 ? 8 : 6) + lidx] = local.values[0] * 100
                                                        * 100 + local.values[1] * 100 + local.values[2];

                                                state2.profile.texts[(autoPro != 0 ? 8 : 4) + lidx] = String.valueOf(local.longs[0]);

                                                state2.profile.texts[(autoPro != 0 ? 6 : 2) + lidx] = local.texts[0];

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }

                                    }

                                } finally {

                                    if (res != null)
                                        ResourceLocator.close();

                                }

                                try {

                                    state2.save();

                                } catch (Exception ex) {
                                }

                            }

                            if (category == -2) {

                                // The two empty blocks of a marker upload are read and discarded.
                                DataIo.readBytes(bais);
                                DataIo.readBytes(bais);

                            }

                            bais.close();

                        } else {

                            // Data without the header is taken as a raw save; an empty body means
                            // the server reported a size of 0, so nothing is written.
                            if (receivedData.length == 0) {

                                MessageDialog dialog = new MessageDialog(0, (String) "失败");

                                dialog.setMessage((String) "无法找到该文件。");

                                dialog.show();

                                setMode(0);

                                return true;

                            }

                            // A raw save is written to resource 1 and its summary copied into
                            // profile slot 0 of group 0, as in the headed single-save path.
                            ResourceLocator store = ResourceLocator.open(0);
                            try {
                                store.write(1, receivedData);
                            } finally {
                                ResourceLocator.close();
                            }

                            SaveDecoder local = new SaveDecoder(Game.saveFormat, Game.saveTypes, Game.saveLengths,
                                    Game.saveOffsets, Game.saveDefaults);

                            local.decode(receivedData);

                            state2.profile.values[6] = local.values[0] * 100 * 100 + local.values[1] * 100 + local.values[2];

                            state2.profile.texts[4] = String.valueOf(local.longs[0]);

                            state2.profile.texts[2] = local.texts[0];

                            state2.save();

                        }

                    } catch (Exception ex) {

                        // Any failure while parsing or storing shows one generic error and returns
                        // to the list without a retry prompt.
                        MessageDialog dialog = new MessageDialog(2, "错误");

                        dialog.setMessage("发生错误");

                        dialog.show();

                        setMode(0);

                        return true;

                    }

                    MessageDialog dialog = new MessageDialog(0, (String) "完了");

                    dialog.setMessage((String) "接收完毕。");

                    dialog.show();

                    return finish();

                } else
                    showDialog("发生错误\n是否要重试？", "确认\t取消");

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

        super.isPausable();

        return true;

    }

    /**
     * Asks a question either through the overlay or with a blocking dialog. With the blocking
     * dialog, a two-button prompt leaves its answer in nextScreen for runFrame to read on the next
     * frame.
     */
    private void showDialog(String message, String buttons) {

        if (state2.overlay != null)
            openMessage(message, buttons);
        else {

            // A tab in the button text means two buttons, which selects dialog mode 3; a
            // single-button message sets no answer.
            int mode = buttons.indexOf('\t') != -1 ? 3 : 0;

            MessageDialog dialog = new MessageDialog(mode, (String) "信息");

            dialog.setMessage(message);

            int status = dialog.show();

            if (mode == 3) {

                this.nextScreen = new Command(1);

                // Status 4 counts as confirm (choice 0); any other status counts as cancel.
                if (status == 4)
                    this.nextScreen.choice = 0;
                else
                    this.nextScreen.choice = 1;

            }

        }

    }

    @Override
    public final void run() {

        try {

            // Waits briefly before starting the network work; an interrupt just shortens the wait.
            Thread.sleep(100);

        } catch (InterruptedException ex) {
        }

        try {

            if (mode == 1) {

                String url = AppConfig.saveUrl + "&ver=100";

                // pending is still null on a first attempt, so the upload is built here; on a
                // retry the remaining chunks are sent as they are.
                if (pending == null)
                    buildPayload();

                while (pending.size() > 0) {

                    Object[] p = (Object[]) pending.elementAt(0);

                    byte[] reply = HttpClient.request(url + "&file=" + p[1] + "&index=" + p[2] + "&date=(" + timestamp + ")", (byte[]) p[0],
                            true);

                    // A null reply is taken as accepted; only the failure marker ends the loop
                    // with an error.
                    if (reply != null && 1 < reply.length && reply[0] == 78 && reply[1] == 71)
                        throw new IOException();

                    // The chunk's bytes are released before removal, so a failure on the next
                    // chunk leaves this one out of a retry.
                    p[0] = null;

                    pending.removeElementAt(0);

                }

            } else if (mode == 2) {

                String url = AppConfig.saveUrl + "&ver=100&load=save.bin";

                if (pending == null) {

                    // The first request asks only for the total size, which is parsed as decimal
                    // text after trimming.
                    byte[] data = HttpClient.request(url + "&size=1", null, false);

                    // the server answers "NG" on failure
                    if (1 < data.length && data[0] == 78 && data[1] == 71)
                        throw new IOException();

                    int length = Integer.parseInt(new String(data).trim());

                    if (length < 0)
                        throw new IOException();

                    pending = new Vector();

                    // Worked example: a size of 102500 gives chunks (0,51200), (51200,51200) and
                    // (102400,100); a size of 0 gives no chunks and an empty buffer.
                    for (int i = 0; i < length; i += 51200) {

                        int len = i + 51200 > length ? length - i : 51200;

                        pending.add(new int[] { i, len });

                    }

                    totalChunks = pending.size();

                    receivedData = new byte[length];

                }

                while (pending.size() > 0) {

                    int[] p = (int[]) pending.elementAt(0);

                    byte[] data = HttpClient.request(url + "&pos=" + p[0] + "&len=" + p[1], null, false);

                    if (1 < data.length && data[0] == 78 && data[1] == 71)
                        throw new IOException();

                    // Each chunk must have exactly the requested length and lie inside the buffer,
                    // otherwise the whole download counts as failed.
                    if (data.length != p[1] || p[0] < 0 || p[0] + data.length > receivedData.length)
                        throw new IOException();

                    System.arraycopy(data, 0, receivedData, p[0], data.length);

                    pending.removeElementAt(0);

                }

            }

            // Set before worker is cleared below, so runFrame never sees worker null together with
            // a stale result.
            succeeded = true;

        } catch (Throwable ex) {

            // Any error, including a runtime one, ends the attempt with a failure, which runFrame
            // answers with a retry prompt.
            succeeded = false;

        }

        worker = null;

    }

    @Override
    public final boolean update() throws IOException {

        super.update();

        // Each update resets to the list view and rebuilds every row, so slot sizes and summaries
        // reflect the current store.
        setMode(0);

        this.items = new Vector();

        // Row order is fixed: the group 1 and group 0 slots interleaved, then send-all and
        // receive, and the error row only when errorText is set.
        addItem(10, StringUtil.format("中断数据<0>", "1"));

        addItem(0, StringUtil.format("保存数据<0>", "1"));

        addItem(11, StringUtil.format("中断数据<0>", "2"));

        addItem(1, StringUtil.format("保存数据<0>", "2"));

        addItem(-1, "发送所有数据");

        addItem(-4, "接收所有数据");

        if (errorText != null)
            addItem(-3, "显示错误的内容");

        Calendar cal = Calendar.getInstance();

        cal.setTime(new Date(System.currentTimeMillis()));

        // Calendar fields 1, 2, 5, 11, 12 and 13 are year, zero-based month, day of month, hour of
        // day, minute and second; the month gets 1 added.
        String year = "" + cal.get(1);

        String month = "" + (cal.get(2) + 1);

        // Adding the char '0' to a String concatenates, so a single digit such as 3 becomes "03";
        // two-digit values are kept as they are.
        month = month.length() == 1 ? '0' + month : month;

        String day = "" + cal.get(5);

        day = day.length() == 1 ? '0' + day : day;

        String hh = "" + cal.get(11);

        hh = hh.length() == 1 ? '0' + hh : hh;

        String mm = "" + cal.get(12);

        mm = mm.length() == 1 ? '0' + mm : mm;

        String ss = "" + cal.get(13);

        ss = ss.length() == 1 ? '0' + ss : ss;

        // Gives a YYYY.MM.DD_hh.mm.ss stamp that stays the same for every chunk of every upload
        // until the next update.
        this.timestamp = year + "." + month + "." + day + "_" + hh + "." + mm + "." + ss;

        return true;

    }

    @Override
    public final String toString() {

        return "SpForm:" + mode;

    }

}
