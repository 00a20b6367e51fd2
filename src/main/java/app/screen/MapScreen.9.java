package app.screen;

import app.game.Game;
import app.model.UnitRecord;
import app.unit.District;
import app.unit.GameBoard;
import app.unit.MapTile;
import app.unit.Unit;
import java.util.Vector;
import ralrarex.android.anim.Interpolator;
import ralrarex.android.graphics.math.Vector3;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.StringUtil;

/**
 * Map view with a 25px HUD strip on top and the map drawn below it. scale is a percentage, so the
 * visible map area in world pixels is the screen size times 100 / scale.
 */
public final class MapScreen extends GameScreen {
    /**
     * Indexed by mode, so valid modes are 0 to 12. Each pair holds two indices into
     * Game.presetValues that setMode passes to canPlace.
     */
    private static final int[][] frameOffsets = { { 7, 8 }, { 0, 3 }, { 0, 3 }, { 0, 0 }, { 0, 3 }, { 0, 3 },
            { 16, 3 }, { 0, 3 }, { 0, 3 }, { 0, 0 }, { 0, 3 }, { 0, 3 }, { 0, 3 } };
    /**
     * Static and shared. drawCursorFrame swaps in the zoomed size while drawing and restores it
     * afterwards.
     */
    public static int viewWidth = 240;
    public static int viewHeight = 215;
    public int scale;
    public int cellSize;
    public boolean active;
    protected long frameTime;
    protected boolean attacking;
    public int mode;
    private int cursorY;
    private MapTile hoverTile;
    private int hoverX;
    private int animFrames;
    private int dragX;
    private Vector candidateTiles;
    private Image frontLayer;
    private Canvas frontBuffer;
    private Image backLayer;
    private Canvas backBuffer;
    private int selectedIndex;
    private Command currentAction;
    private int actionStep;
    private int offsetX;
    private int offsetY;
    private int cameraX;
    private int lastCursorY;
    private int cursorX;
    private int bottomRowIndex;
    public int baseX;
    public int rotation;
    public boolean dirty;
    public Unit followUnit;
    public MapTile focusCell;
    public Vector entityList;
    public boolean paused;
    public int count;
    public int lastHour;
    public int lastTens;
    public int lastCountdown;
    public int lastStock;
    public int lastAmPm;
    public int lastLevel;
    public long elapsedMillis;
    public int animStep;
    public int actionIndex = -1;
    public int busyTimer = -1;
    public int hoverTimer = -1;
    private int actionTimer = -1;
    private District activeZone = null;
    public float zoom = 1.0f;
    private int[] previewPos = new int[2];
    protected Vector3 gfx = new Vector3();
    protected Vector3 displacement = new Vector3();
    private Game game = Game.create();
    private UiManager uiState = UiManager.create();

    /**
     * 设置放大倍数，并更新游戏窗口偏移以保持camera焦点。
     */
    private void setZoom(int zoomLevel) {
        // Zoom is clamped between baseZoomX() (60 or 75) and 200 percent.
        this.previewPos[0] = baseZoomX();
        this.previewPos[1] = 200;
        int[] bounds = this.previewPos;
        int newZoom = Game.clamp(zoomLevel, bounds[0], bounds[1]);
        if (newZoom != scale) {
            int old_width = getSpriteWidth();
            int old_height = getSpriteHeight();
            scale = newZoom;
            // Shifts the offset by half the change in visible size so the view centre stays put.
            // At width 240, going from 100 to 60 percent grows the view from 240 to 400, so
            // offsetX moves 80 left.
            moveCamera(offsetX - (getSpriteWidth() - old_width) / 2, offsetY - (getSpriteHeight() - old_height) / 2);
            resetCursor();
        }
    }

    /**
     * 处理消息队列：类型2的消息连续处理，遇到类型0或1的消息处理后停止。
     */
    private void processMessages() {
        // Type 2 messages set the pause flag and processing continues. Type 0 and 1 are handled
        // one per call, then processing stops. Any other id stops the loop and stays at the head
        // of the queue.
        while (entityList.size() > 0) {
            int[] msg;
            if (entityList.size() == 0) {
                msg = null;
            } else {
                msg = (int[]) entityList.firstElement();
            }
            int msgId = msg[0];
            // The message is removed only after its handler runs, so the handler still sees it at
            // the head.
            if (msgId == 1) {
                enterFrom(Command.fromId(msg[1]));
                entityList.removeElementAt(0);
                break;
            } else if (msgId == 0) {
                game.applyAction(msg[1], game.state.slots[0], null);
                entityList.removeElementAt(0);
                break;
            } else if (msgId == 2) {
                paused = msg[1] == 1;
                entityList.removeElementAt(0);
            } else {
                break;
            }
        }
    }

    /**
     * 处理按键或指针靠近画面边缘时的滚动，以及松开后的惯性滑动。光标发生移动时返回true。
     */
    private boolean scrollStep() {
        // Scroll speed scales with frameTime relative to 50 ms.
        zoom = Game.scaleFactor((float) frameTime / 50.0f);
        int step;
        int diag_step;
        // Speed grows with how long input has been held (hoverX). It is slow for the first few
        // frames, medium up to about 20 frames, then fast.
        if (hoverX <= (int) (3.0f / zoom)) {
            step = (int) (3.0f * zoom);
            diag_step = (int) (4.0f * zoom);
        } else if (hoverX <= (int) (20.0f / zoom)) {
            step = (int) (6.0f * zoom);
            diag_step = (int) (8.0f * zoom);
        } else {
            step = (int) (12.0f * zoom);
            diag_step = (int) (10.0f * zoom);
        }
        boolean key_up = uiState.isPressed(131072);
        boolean key_down = uiState.isPressed(524288);
        boolean key_left = uiState.isPressed(65536);
        boolean key_right = uiState.isPressed(262144);
        int pointer_scroll;
        // Edge scrolling by pointer applies only when no key is pressed, option 17 is enabled,
        // active is false and attacking is true.
        if (!key_up && !key_down && !key_left && !key_right && (this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 3 || this.mode == 4 || this.mode == 6 || this.mode == 7 || this.mode == 8 || this.mode == 9 || this.mode == 10 || this.mode == 11 || this.mode == 12) && UnitRecord.isEnabled(17) && !this.active && this.attacking) {
            int pointer_x = UnitRecord.viewWidth;
            int pointer_y = UnitRecord.viewHeight;
            int viewW = viewWidth;
            int viewH = viewHeight - 22;
            // The top band ends at y 49, just below the 25px HUD. The other edges use a 24px band.
            if (pointer_y < 0 + 49) {
                key_up = true;
            }
            if (pointer_x > (viewW + 0) - 24) {
                key_right = true;
            }
            if (pointer_y > (viewH + 25) - 24) {
                key_down = true;
            }
            if (pointer_x < 24) {
                key_left = true;
            }
            pointer_scroll = !key_up && !key_right && !key_down && !key_left ? 0 : 1;
        } else {
            pointer_scroll = 0;
        }
        int dx;
        int dy;
        // Diagonals move half as far vertically as horizontally. With diag_step 8 that is dx 8, dy
        // 4.
        if (key_right && key_up) {
            dx = diag_step;
            dy = -diag_step / 2;
        } else if (key_right && key_down) {
            dx = diag_step;
            dy = diag_step / 2;
        } else if (key_left && key_up) {
            dx = -diag_step;
            dy = -diag_step / 2;
        } else if (key_left && key_down) {
            dx = -diag_step;
            dy = diag_step / 2;
        } else if (key_up) {
            dy = -step;
            dx = 0;
        } else if (key_down) {
            dy = step;
            dx = 0;
        } else if (key_right) {
            dx = step;
            dy = 0;
        } else if (key_left) {
            dx = -step;
            dy = 0;
        } else {
            dx = 0;
            dy = 0;
        }
        int oldX = game.state.values[4];
        int oldY = game.state.values[5];
        if (dx == 0 && dy == 0) {
            this.hoverX = 0;
            // Inertia after input stops: velocity is added to displacement, then divided by 1.75
            // each call and zeroed below 0.5. Starting at 10 it goes 5.71, 3.27, 1.87, 1.07, 0.61,
            // 0.35, then 0.
            if (this.gfx.x != 0.0f || this.gfx.z != 0.0f) {
                this.displacement.translate(this.gfx.x, this.gfx.y, this.gfx.z);
                this.gfx.set((float) (this.gfx.x / 1.75f), (float) (this.gfx.y / 1.75f), (float) (this.gfx.z / 1.75f));
                if (Math.abs(this.gfx.x) < 0.5f) {
                    this.gfx.x = 0.0f;
                }
                if (Math.abs(this.gfx.z) < 0.5f) {
                    this.gfx.z = 0.0f;
                }
                // Only whole pixels are applied. The fractional remainder stays in displacement
                // for the next call.
                int dxp = (int) this.displacement.x;
                int dzp = (int) this.displacement.z;
                this.displacement.translate((float) (-dxp), 0.0f, (float) (-dzp));
                // Modes 0 to 12 move the cursor. Any other mode moves the camera directly.
                if (this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 3 || this.mode == 4 || this.mode == 6 || this.mode == 7 || this.mode == 8 || this.mode == 9 || this.mode == 10 || this.mode == 11 || this.mode == 12) {
                    moveCursor(dxp + game.state.values[4], dzp + game.state.values[5]);
                } else {
                    moveCamera(dxp + offsetX, dzp + offsetY);
                }
                if (this.gfx.x == 0.0f && this.gfx.z == 0.0f) {
                    this.animFrames = 40;
                } else if (this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 3 || this.mode == 4 || this.mode == 6 || this.mode == 7 || this.mode == 8 || this.mode == 9 || this.mode == 10 || this.mode == 11 || this.mode == 12) {
                    this.animFrames = 0;
                }
                // Returns early, so the change bookkeeping below does not run during inertia.
                return true;
            }
        } else {
            this.hoverX++;
            if (this.mode == 11) {
                // Mode 11 scrolls ten times faster.
                dx *= 10;
                dy *= 10;
            }
            if (pointer_scroll != 0) {
                GameBoard board = game.board;
                int boardRight = board.left + board.areaWidth;
                int boardBottom = board.top + board.areaHeight;
                // Pointer scrolling moves cursor and camera together. The cursor stays 6px inside
                // the right and bottom edges. The camera stays where the whole view fits on the
                // board.
                game.state.values[4] = Game.clamp(game.state.values[4] + dx, board.left, boardRight - 6);
                game.state.values[5] = Game.clamp(game.state.values[5] + dy, board.top, boardBottom - 6);
                offsetX = Game.clamp(dx + offsetX, board.left, boardRight - getSpriteWidth());
                offsetY = Game.atLeast(offsetY + dy, board.top);
                offsetY = Game.atMost(offsetY, boardBottom - getSpriteHeight());
            } else {
                moveCursor(dx + game.state.values[4], dy + game.state.values[5]);
            }
            this.gfx.set(0.0f, 0.0f, 0.0f);
        }
        int newX = game.state.values[4];
        int newY = game.state.values[5];
        boolean changed = (oldX == newX && oldY == newY) ? false : true;
        // When nothing changed, both blocks decrement, so animFrames drops by 2 per idle call,
        // never below 0. Any movement resets it to 40 and dragX to 200.
        if (changed) {
            this.animFrames = 40;
        } else {
            this.animFrames = Game.atLeast(this.animFrames - 1, 0);
        }
        if (changed) {
            this.animFrames = 40;
            this.dragX = 200;
        } else {
            this.animFrames = Game.atLeast(this.animFrames - 1, 0);
            this.dragX = Game.atLeast(this.dragX - 1, 0);
        }
        return changed;
    }

    /**
     * 绘制顶部游戏HUD：日期、时间、天数和金钱，只重绘发生变化的部分。
     */
    private void drawHud() {
        Canvas canvas = uiState.getCanvas(game.panelId);
        FontMetrics metrics = canvas.getFontMetrics();
        int image_idx = game.sprites.groups[5].frameAt(0, 0)[1];
        Image panelImage = game.sprites.images[image_idx];
        // Each HUD field is redrawn only when its cached value differs. Redrawing first copies the
        // panel background over the field's area so the old text is erased.
        if (this.count != game.state.values[0]) {
            canvas.drawImage(panelImage, 22.0f, 0.0f, 22, 0, 35, 13);
            game.icons.groups[0].draw(canvas, 46.0f, 0.0f, game.icons.images, 10);
            // Day count is stored from 0 and shown from 1.
            game.drawText(canvas, 0, String.valueOf(game.state.values[0] + 1), 44, 0, 4);
            this.count = game.state.values[0];
        }
        if (this.lastStock != game.state.values[2]) {
            canvas.drawImage(panelImage, 67.0f, 1.0f, 67, 1, 16, 12);
            game.sprites.groups[92].draw(canvas, 68.0f, 2.0f, game.sprites.images, game.state.values[2]);
            this.lastStock = game.state.values[2];
        }
        int timeInSeconds = game.elapsedSeconds();
        int hours = timeInSeconds / 3600;
        int dayIconIdx = game.clock.values[12];
        if (this.lastLevel != dayIconIdx) {
            canvas.drawImage(panelImage, 123.0f, 2.0f, 123, 2, 4, 21);
            game.sprites.groups[93].draw(canvas, 18.0f, 0.0f, game.sprites.images, dayIconIdx);
            this.lastLevel = dayIconIdx;
        }
        // 43200 s is noon.
        int amPm = timeInSeconds >= 43200 ? 1 : 0;
        if (this.lastAmPm != amPm) {
            canvas.drawImage(panelImage, 86.0f, 2.0f, 86, 2, 32, 9);
            game.sprites.groups[91].draw(canvas, 86.0f, 2.0f, game.sprites.images, amPm);
            this.lastAmPm = amPm;
        }
        if (this.lastHour != hours) {
            canvas.drawImage(panelImage, 86.0f, 12.0f, 86, 12, 15, 12);
            // Hours are shown mod 12, so 12:xx and 0:xx both show 0, and 13:xx shows 1.
            int hour12 = hours % 12;
            game.drawText(canvas, 1, String.valueOf(hour12), 101, 13, 4);
            this.lastHour = hours;
        }
        int minuteTime = timeInSeconds / 60 % 60;
        // Minutes are shown in tens, so 47 shows as "40" and 5 as "00". This keeps the HUD
        // redrawing at most every ten minutes.
        int minutes = (minuteTime / 10) * 10;
        if (this.lastTens != minutes) {
            canvas.drawImage(panelImage, 102.0f, 12.0f, 102, 12, 19, 12);
            game.drawText(canvas, 1, StringUtil.padLeft(String.valueOf(minutes), 2, '0'), 106, 13);
            game.icons.groups[1].draw(canvas, 100.0f, 13.0f, game.icons.images, 10);
            this.lastTens = minutes;
        }
        // Integer.MAX_VALUE means no day-change animation is running. At night the icon index is
        // 0.
        if (this.animStep == Integer.MAX_VALUE) {
            int day = game.dayCount() + 1;
            if (game.isNight()) {
                day = 0;
            }
            if (this.lastCountdown != day) {
                game.sprites.groups[37].draw(canvas, 1.0f, 2.0f, game.sprites.images, day);
                this.lastCountdown = day;
            }
        } else {
            // 日期切换时的滚动动画
            int[] days = new int[2];
            int day = game.dayCount() + 1;
            if (game.isNight()) {
                day = 0;
            }
            if (day == 0) {
                days[0] = day;
                days[1] = game.dayCount() + 1;
            } else {
                days[0] = day;
                days[1] = 0;
            }
            canvas.clip(1.0f, 2.0f, 20.0f, 20.0f);
            // The animation runs 15 steps, sliding both icons 20px inside the clip.
            this.animStep++;
            int ypos = Interpolator.interpolate(0, 20, 15, this.animStep, 50) + 2;
            game.sprites.groups[37].draw(canvas, 1.0f, ypos - 20, game.sprites.images, days[0]);
            game.sprites.groups[37].draw(canvas, 1.0f, ypos, game.sprites.images, days[1]);
            if (this.animStep >= 15) {
                this.animStep = Integer.MAX_VALUE;
                this.lastCountdown = day;
            } else {
                // -1 during the animation forces the static branch to redraw once the animation
                // finishes.
                this.lastCountdown = -1;
            }
            canvas.restore();
        }
        if (this.elapsedMillis != game.state.totals[0]) {
            canvas.drawImage(panelImage, 127.0f, 0.0f, UnitRecord.width() - 127, 25.0f, 127, 0, 113, 25);
            if (game.state.totals[0] >= 0L) {
                canvas.setColor(Game.positiveColor);
            } else {
                canvas.setColor(Game.negativeColor);
            }
            // Text is right-aligned 3px from the screen edge, coloured by the sign of the amount.
            String str = formatMoney("万", game.state.totals[0]);
            canvas.drawString(str, (UnitRecord.width() - 3) - metrics.stringWidth(str), 6.0f);
            this.elapsedMillis = game.state.totals[0];
        }
        uiState.release(canvas);
    }

    /**
     * 视角移动后重绘地图缓冲：把旧画面平移到另一缓冲中，只重绘新露出的区域。
     */
    private void drawCursorFrame() {
        // cameraX == Integer.MAX_VALUE forces a full redraw.
        if (this.cameraX != this.offsetX || this.lastCursorY != this.offsetY) {
            Canvas canvas = uiState.getCanvas(this.frontBuffer);
            int savedW = viewWidth;
            int savedH = viewHeight;
            try {
                // Tile drawing reads the static view size, so it is set to the zoomed size here
                // and restored in finally even if drawing throws.
                viewWidth = getSpriteWidth();
                viewHeight = getSpriteHeight();
                int[][] dirty_area;
                if (this.cameraX == Integer.MAX_VALUE) {
                    dirty_area = new int[][] { { 0, 25, viewWidth, viewHeight } };
                } else {
                    // Example: the camera moves 10 right, so col_delta is -10. The old frame is
                    // copied from x 10 to x 0 with width viewWidth - 10. Only the right strip of
                    // width 10 is drawn fresh.
                    int col_delta = this.cameraX - this.offsetX;
                    int row_delta = this.lastCursorY - this.offsetY;
                    int abs_col = Math.abs(col_delta);
                    int abs_row = Math.abs(row_delta);
                    int copy_x = 0;
                    int copy_y = 0 + 25;
                    int copy_h = viewHeight;
                    int dest_w = viewWidth - abs_col;
                    if (col_delta < 0) {
                        copy_x = 0 + abs_col;
                    }
                    int dest_h = copy_h - abs_row;
                    if (row_delta < 0) {
                        copy_y = copy_y + abs_row;
                    }
                    // A shift larger than the view leaves nothing reusable, so everything is
                    // redrawn.
                    if (dest_w < 0 || dest_h < 0) {
                        dirty_area = new int[][] { { 0, 25, viewWidth, viewHeight } };
                    } else {
                        Image temp_layer = this.frontLayer;
                        Canvas temp_buf = this.frontBuffer;
                        // The shifted copy goes into the back buffer, then the buffers swap so it
                        // becomes the front one.
                        this.backBuffer.drawImage(this.frontLayer, copy_x + col_delta, copy_y + row_delta, copy_x, copy_y, dest_w, dest_h);
                        this.frontLayer = this.backLayer;
                        this.frontBuffer = this.backBuffer;
                        this.backLayer = temp_layer;
                        this.backBuffer = temp_buf;
                        canvas = this.frontBuffer;
                        Vector pending_draw = new Vector();
                        if (col_delta < 0) {
                            int[] new_region = new int[4];
                            new_region[0] = viewWidth - abs_col;
                            new_region[1] = 25;
                            new_region[2] = abs_col;
                            new_region[3] = viewHeight;
                            pending_draw.addElement(new_region);
                        } else if (col_delta > 0) {
                            int[] new_region2 = new int[4];
                            new_region2[0] = 0;
                            new_region2[1] = 25;
                            new_region2[2] = abs_col;
                            new_region2[3] = viewHeight;
                            pending_draw.addElement(new_region2);
                        }
                        if (row_delta < 0) {
                            int[] new_region3 = new int[4];
                            new_region3[0] = 0;
                            new_region3[1] = (viewHeight + 25) - abs_row;
                            new_region3[2] = viewWidth;
                            new_region3[3] = abs_row;
                            pending_draw.addElement(new_region3);
                        } else if (row_delta > 0) {
                            int[] new_region4 = new int[4];
                            new_region4[0] = 0;
                            new_region4[1] = 25;
                            new_region4[2] = viewWidth;
                            new_region4[3] = abs_row;
                            pending_draw.addElement(new_region4);
                        }
                        dirty_area = new int[pending_draw.size()][];
                        for (int i = 0; i < pending_draw.size(); i++) {
                            dirty_area[i] = (int[]) pending_draw.elementAt(i);
                        }
                    }
                }
                this.cameraX = this.offsetX;
                this.lastCursorY = this.offsetY;
                for (int i2 = 0; i2 < dirty_area.length; i2++) {
                    int[] region = dirty_area[i2];
                    canvas.clip((float) region[0], (float) region[1], (float) region[2], (float) region[3]);
                    drawTiles(canvas, region[0], region[1], region[2], region[3]);
                    canvas.restore();
                }
            } finally {
                uiState.release(canvas);
                viewWidth = savedW;
                viewHeight = savedH;
            }
        }
    }

    /**
     * 收集光标所在区域在预览范围内属于同一区域的所有格子坐标。
     */
    private Vector findHighlightedTiles() {
        // Returns {x, y, 0} entries. The result is empty when there is no cursor cell or the cell
        // has no district.
        int[] pos = getPreviewPos();
        Vector result = new Vector();
        if (this.cursorX != -1) {
            District selected_zone = game.board.grid[this.cursorY][this.cursorX].district;
            if (selected_zone != null) {
                int x0 = Game.rangeStart(this.cursorX, pos[0]);
                int y0 = Game.rangeStart(this.cursorY, pos[1]);
                int x1 = Game.rangeEnd(this.cursorX, pos[0]);
                int y1 = Game.rangeEnd(this.cursorY, pos[1]);
                int scan_x_start;
                int scan_x_end;
                // Widens the scan so it starts on an even column and ends on an odd one when x0 <=
                // x1. For example, 3..6 becomes 2..7.
                if (x0 <= x1) {
                    scan_x_start = -x0 % 2 != 0 ? x0 - 1 : x0;
                    scan_x_end = -x1 % 2 == 0 ? x1 + 1 : x1;
                } else {
                    scan_x_start = -x0 % 2 == 0 ? x0 + 1 : x0;
                    scan_x_end = -x1 % 2 != 0 ? x1 - 1 : x1;
                }
                int scan_y_start;
                if (y0 <= y1) {
                    scan_y_start = -y0 % 2 == 0 ? y0 : y0 - 1;
                    y1 = -y1 % 2 == 0 ? y1 + 1 : y1;
                } else {
                    scan_y_start = -y0 % 2 == 0 ? y0 + 1 : y1;
                    if (-y1 % 2 != 0) {
                        y1--;
                    }
                }
                int row = scan_y_start;
                while (row <= y1) {
                    int col = scan_x_start;
                    while (col <= scan_x_end) {
                        // Cells outside the board are skipped.
                        if (col >= 0 && col < game.board.width() && row >= 0 && row < game.board.height()) {
                            MapTile ptype = game.board.grid[row][col];
                            if (selected_zone == ptype.district) {
                                int[] hl = new int[3];
                                hl[0] = ptype.x;
                                hl[1] = ptype.y;
                                hl[2] = 0;
                                result.addElement(hl);
                            }
                        }
                        col++;
                    }
                    row++;
                }
            }
        }
        return result;
    }

    /**
     * 清除当前选中单位的标记（模式2除外）。
     */
    private void clearUnitMark() {
        Game localGame = this.game;
        // Falls back to using selectedIndex directly when unitIndexOf returns -1.
        int index = Game.unitIndexOf(this.selectedIndex);
        if (index == -1) {
            index = this.selectedIndex;
        }
        if (this.mode != 2 && index != -1 && this.game.units[index].marked) {
            this.game.units[index].marked = false;
        }
    }

    /**
     * 返回最小缩放比例，取决于屏幕宽度。
     */
    private int baseZoomX() {
        // Minimum zoom percent: 75 on screens wider than 240px, otherwise 60.
        return UnitRecord.width() > 240 ? 75 : 60;
    }

    /**
     * 返回可见地图区域zoom宽度
     */
    private int getSpriteWidth() {
        return ((UnitRecord.width() + 0) * 100) / this.scale;
    }

    /**
     * 返回可见地图区域zoom高度(excluding 25px panel)
     */
    private int getSpriteHeight() {
        // For example, a height of 240 at scale 60 gives (240 - 25) * 100 / 60 = 358.
        return ((UnitRecord.height() - 25) * 100) / this.scale;
    }

    /**
     * 设置操作模式，并重置与之相关的选择状态；模式11时缩放重置为100。
     */
    public final void setMode(int mode) {
        int[] item_pair = frameOffsets[mode];
        if (item_pair != null) {
            int option_base = item_pair[0];
            int default_select_index = item_pair[1];
            canPlace(Game.presetValues[option_base], Game.presetValues[default_select_index]);
        }
        // Selection state is cleared before the mode changes. Mode 11 then forces 100 percent
        // zoom, which also recentres the camera and the cursor.
        this.actionStep = 0;
        this.currentAction = null;
        this.mode = mode;
        this.actionTimer = -1;
        this.activeZone = null;
        this.candidateTiles = null;
        this.hoverTile = null;
        if (this.mode == 11) {
            setZoom(100);
        }
    }
}
