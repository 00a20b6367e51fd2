package app.screen;

import app.screen.ScreenInfo;
import ralrarex.android.task.Task;
import engine.Game;
import friends.FriendManager;
import ralrarex.android.geometry.Collision;
import ralrarex.android.input.EventData;
import ralrarex.android.input.InputEvent;
import ralrarex.android.math.geom.Transform;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.ObjectList;
import ralrarex.app.config.AppConfig;
import app.unit.District;
import model.LevelData;
import app.unit.MapTile;
import app.unit.Unit2;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

public final class MapScreen extends GameScreen {
    public static int viewWidth = 240;
    public static int viewHeight = 215;
    public static boolean introShown = false;

    public Unit2 movingUnit;
    public int scale;
    public int cellSize;
    public boolean active;
    public int pressX, pressY;
    public boolean tapCandidate;
    public int dragSteps;
    public boolean dragged;
    public boolean monthChanged;
    protected boolean hovering;
    protected boolean attacking;
    public int mode;
    private int cursorY;
    private int animFrames;
    private int dragFrame;
    private int hoverTimer;
    private Vector candidateTiles;
    private int animStep;
    private int lastCamX, lastCamY;
    private int phase;
    private int stage;
    private Task pendingTask;
    private int selectedIndex;
    private boolean[][] reachable;
    private Command currentAction;
    private Command cancelCommand;
    private int offsetX, offsetY;
    private int rotation;
    public int baseX;
    public int orientation;
    public Unit2 hoverEntity;
    public boolean dirty;
    public Unit2 followUnit;
    public MapTile focusCell;
    public Vector entityList;
    public boolean locked;
    public int count;
    public long elapsedMillis;
    public int actionIndex;
    public int busyTimer = -1;
    public int waitTimer = -1;
    public int delayTimer = -1;

    protected Transform gfx = new Transform();
    protected Transform displacement = new Transform();
    protected ObjectList touchPoints = new ObjectList();

    private Game game = Game.getInstance();
    private UiManager uiState = UiManager.getInstance();
    private Player controller = Player.getInstance();

    // 镜头移到本关最后一个地点
    public final void focusGoal(Task pendingTask) {
        // The goal is the last entry of this level's point list; its coordinates are offset by 8
        // on both axes to index the board grid.
        int last = LevelData.points[game.board.currentLevel].length - 1;
        int col = LevelData.points[game.board.currentLevel][last][0];
        int row = LevelData.points[game.board.currentLevel][last][1];
        focusTile(game.board.grid[row + 8][col + 8]);
        setMode(9);
        // Stored after setMode so the task belongs to mode 9, which the camera move has just
        // entered.
        this.pendingTask = pendingTask;
    }

    public final void focusTile(MapTile tile) {
        hoverEntity = null;
        followUnit = null;
        focusCell = tile;
        // Resetting the step and saving the camera registers makes the pan start from the current
        // view.
        animStep = 0;
        lastCamX = game.registers.values[4];
        lastCamY = game.registers.values[5];
        setMode(3);
        // False marks a tile focus; trackEntity sets true for a followed unit, and a later tap
        // reads this to tell the two apart.
        dirty = false;
    }

    // 渲染
    @Override
    public final void render(Canvas canvas) {
        super.render(canvas);
        viewWidth = ScreenInfo.getWidth() + 0;
        // The top 25 pixels are reserved, which is why touch y is reduced by 25 before conversion
        // in handleEvent.
        viewHeight = ScreenInfo.getHeight() - 25;
        // Zoom is kept between baseZoomX() and 240; setZoom runs only when clamping changed the
        // value.
        int max = Game.clamp(scale, baseZoomX(), 240);
        if (max != scale) setZoom(max);
        // Phase 2 marks drawing; it goes back to -1 once the frame is drawn.
        phase = 2;
        stage = 0;
        try {
            drawMap(canvas);
        } catch (Exception e) {
            throw e;
        }
        if (AppConfig.testMode && AppConfig.debugMode && !controller.isReady()) {
            canvas.setColor(Canvas.rgb(255, 0, 0));
            game.drawText(canvas, 2, String.valueOf(controller.getScore()), 5, 30);
        }
        phase = -1;
    }

    // 更新
    @Override
    public final boolean update() throws IOException {
        super.update();
        uiState.reset();
        // Scale 100 is 1:1, since screen-to-world conversion uses value * 100 / scale.
        scale = 100;
        cellSize = 120;
        buildPreview();

        // Built once here and reused by runFrame whenever flag 8 is enabled.
        cancelCommand = new Command(2, 5, 25);
        moveCursor(game.registers.values[4], game.registers.values[5]);
        setMode(0);

        entityList = new Vector();
        actionIndex = Integer.MAX_VALUE;

        game.records.entries[10].setValue(0);
        game.setFlag(10);
        application.setVolume(game.counters.values[25]);
        Game.autoSave = true;
        return true;
    }

    // 选择建设地点
    public final boolean beginPlacement(int i, Vector vector) {
        setMode(6);
        selectedIndex = i;
        rotation = -1;
        cursorY = -1;
        // Dimensions are {height, width}, so the array is indexed [row][col], matching
        // reachable[y][x] below.
        int[] dims = {game.board.getHeight(), game.board.getWidth()};
        reachable = (boolean[][]) Array.newInstance(boolean.class, dims);
        for (int x = 0; x < reachable.length; x++) {
            for (int y = 0; y < reachable[x].length; y++) {
                reachable[x][y] = false;
            }
        }
        // With no list given, candidates come from the game for this index.
        if (vector == null) vector = game.getCandidates(i);
        for (int j = vector.size() - 1; j >= 0; j--) {
            MapTile tile = (MapTile) vector.elementAt(j);
            int x = tile.col;
            int y = tile.row;
            reachable[y][x] = true;
        }
        this.candidateTiles = vector;
        hoverEntity = null;
        dirty = false;
        followUnit = null;

        // first usage
        if (!BitUtils.testBits(game.registers.values[6], 256)) {
            runCommand(Command.createMessage("\u79fb\u52a8\u753b\u9762\u9009\u62e9\u60f3\u8981\u653e\u7f6e\u7684\u5730\u70b9\u3002\u8fd8\u53ef\u4ee5\u5bf9\u5efa\u7b51\u7269\u8fdb\u884c\u5fae\u8c03\uff0c\u6446\u653e\u65e0\u8bef\u540e\uff0c\u89e6\u6478\u8fdb\u884c\u5efa\u8bbe\u3002", ""));
            game.registers.values[6] |= 0x100;
        }

        if (!game.isUnlocked(111)) {
            game.unlock(111, null, null);
        }

        return true;
    }

    public final boolean pickEntity(Unit2 unit2) {
        selectedIndex = -1;
        movingUnit = unit2;
        setMode(12);
        return true;
    }

    public final boolean pickItem(District district) {
        selectedIndex = -1;
        game.selectedDistrict = district;
        setMode(10);
        return true;
    }

    @Override
    public final boolean handleEvent(InputEvent event) {
        boolean handled;
        if (event.data.type == 17) {
            int action = event.kind;
            int n = event.data.value;
            EventData data = event.data;
            // World coordinates: offset + screen * 100 / scale. At scale 200, offsetX 50 and x 100
            // give 50 + 50 = 100.
            int n2 = this.offsetX + event.x * 100 / this.scale;
            int n3 = this.offsetY + (event.y - 25) * 100 / this.scale;
            float dx = event.dx * 100 / this.scale;
            float dy = event.dy * 100 / this.scale;
            switch (action) {
                // 按下
                case 0: {
                    // A new press clears the drag history, so a release reads only this gesture.
                    this.touchPoints.clear();
                    this.gfx.translate(0.0f, 0.0f, 0.0f);
                    this.hovering = true;
                    this.attacking = false;
                    this.animFrames = 40;
                    pressX = event.x;
                    pressY = event.y;
                    this.active = false;
                    this.tapCandidate = true;
                    this.dragSteps = 0;
                    if (this.mode == 0) {
                        game.registers.values[4] = n2;
                        game.registers.values[5] = n3;
                        int centerRX = game.registers.values[4];
                        int centerRY = game.registers.values[5];
                        Unit2 unit = null;
                        // Each unit that misses is reset to null, so unit is null after the loop
                        // unless the break found a hit.
                        for (int i = 0; i < game.unitList.size(); ++i) {
                            unit = (Unit2) game.unitList.elementAt(i);
                            int padX;
                            int padH;
                            int padW;
                            int padY;
                            // 已选中的居民判定范围更大
                            if (this.hoverEntity != null && this.hoverEntity == unit) {
                                padX = -5;
                                padH = 10;
                                padW = 10;
                                padY = -5;
                            } else {
                                padX = 0;
                                padH = 0;
                                padW = 0;
                                padY = 0;
                            }
                            // Only living units in state 0 or 1 can be picked.
                            if (unit.isAlive() && unit.state == 0 || unit.isAlive() && unit.state == 1) {
                                int rectX = padX + ((int) unit.posX - 12);
                                // Height posZ lifts the box, so raised units are hit where they
                                // are drawn.
                                int rectY = (int) (padY + (unit.posY - 22.0f) - unit.posZ);
                                padW += 24;
                                padH += 30;
                                if (Collision.pointInRect(centerRX, centerRY, rectX, rectY, padW, padH)) {
                                    // Leaves the for loop only, keeping the hit unit.
                                    break;
                                }
                            }
                            unit = null;
                        }
                        if (unit == null) {
                            if (this.hoverEntity != null) {
                                int[] pos = this.getPreviewPos();
                                // With nothing hit, the hover is dropped if the preview cell has
                                // center flag 32 or the hover timer has run out.
                                if (game.board.isValid(pos[0], pos[1])
                                        && game.board.grid[pos[1]][pos[0]].hasCenterFlag(32)) {
                                    this.hoverEntity = null;
                                }
                                if (hoverTimer <= 0) {
                                    this.hoverEntity = null;
                                }
                            }
                            break;
                        }
                        if (this.hoverEntity != unit) {
                            this.hoverEntity = unit;
                            hoverTimer = 6;
                            dirty = false;

                            // Units of kind 8 and 9 become hovered without issuing command 2.
                            if (unit.kind != 8 && unit.kind != 9) {
                                ScreenInfo.createCommand(2, 0, 0, -1, null).data = this.hoverEntity;
                            }
                        }
                        break;
                    } else if (this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 3
                            || this.mode == 4 || this.mode == 6 || this.mode == 7 || this.mode == 8) {
                        this.attacking = false;
                        int[] pos = game.screenToCell(n2, n3);
                        int pixelX = pos[0];
                        int pixelY = pos[1];
                        this.getSelection().size();
                        int[] pos2 = this.getPreviewPos();
                        if (pixelX != pos2[0] || pixelY != pos2[1]) {
                            int tileX = pos2[0];
                            int tileY = pos2[1];
                            int[] point = game.cellToScreen(n2, n3);
                            int n21 = point[0];
                            int n22 = point[1];
                            // Vertical tolerance in world units: 20 at scale 100, 10 at scale 200.
                            int n23 = 2000 / this.scale;
                            int[] cellPixel = game.cellToPixel(tileX, tileY);
                            cellPixel[0] += 20;
                            int[] topLeft = game.cellToScreen(cellPixel[0], cellPixel[1] - n23);
                            int n24 = topLeft[0];
                            int n25 = topLeft[1];
                            int[] bottomRight = game.cellToScreen(cellPixel[0], cellPixel[1] + 20 + n23);
                            // A press off the preview cell still starts an attack if it falls in a
                            // box reaching n23 above and below the cell's 20-unit height.
                            if (!Collision.pointInRect(n21, n22, n24, n25, bottomRight[0] - n24, bottomRight[1] - n25)) {
                                break;
                            }
                        }
                        this.attacking = true;
                        this.hovering = false;
                        break;
                    } else {
                        if (this.mode == 11) {
                            int ctrX = ScreenInfo.getWidth() / 2;
                            // Equals height / 2 - 25, the view center below the top bar.
                            int ctrYp = (ScreenInfo.getHeight() / 2 - 120) + 95;
                            moveCursor((event.x - ctrX) * 100 / scale * 10,
                                    (event.y - ctrYp) * 100 / scale * 10);
                        }
                        break;
                    }

                }
                case 1: {
                    // Applies only when drag deltas were recorded and the press was still
                    // hovering.
                    if (this.touchPoints.size > 0 && this.hovering) {
                        int[] latest = (int[]) this.touchPoints.elements[0];
                        this.gfx.translate((int) dx - latest[0], 0.0f, (int) dy - latest[1]);
                        this.displacement.translate(0.0f, 0.0f, 0.0f);
                    }
                    this.hovering = false;
                    break;
                }
                case 5:
                    // An empty history means no drag was recorded since the press, so this release
                    // counts as a tap.
                    if (this.touchPoints.size == 0) {

                        if (this.mode == 0) {
                            if (this.hoverEntity != null) {
                                // A tracked unit was tapped again: the flag is raised only if the
                                // tap lands inside its 26x38 sprite box.
                                if (this.dirty) {
                                    n2 = this.offsetX + event.x * 100 / this.scale;
                                    n3 = this.offsetY + (event.y - 25) * 100 / this.scale;
                                    if (this.hoverEntity.isAlive()
                                            && Collision.pointInRect(n2, n3,
                                            (int) this.hoverEntity.posX - 13, (int) (this.hoverEntity.posY
                                                    - 38.0f - this.hoverEntity.posZ), 26, 38))
                                        uiState.addFlag(1048576);

                                } else {
                                    // The camera target is set to the view center before tracking,
                                    // so following starts from what is on screen.
                                    game.registers.values[4] = this.offsetX + this.getSpriteWidth() / 2;
                                    game.registers.values[5] = this.offsetY + this.getSpriteHeight() / 2;
                                    this.trackEntity(this.hoverEntity);
                                    // Bit 0x400 of register 6 makes this hint appear only once.
                                    if (!BitUtils.testBits(game.registers.values[6], 1024)) {
                                        this.runCommand(Command.createMessage("\u5f00\u59cb\u8ffd\u8e2a\u9009\u62e9\u7684\u5c45\u6c11\u3002<br>\u5728\u8fd9\u4e4b\u540e\uff0c\u518d\u6b21\u89e6\u6478\u5373\u53ef\u770b\u5230\u5c45\u6c11\u7684\u8be6\u7ec6\u53c2\u6570\u3002", ""));
                                        game.registers.values[6] |= 0x400;
                                    }
                                }
                            } else {
                                uiState.addFlag(1048576);
                            }
                        }
                        if (this.attacking) {
                            uiState.addFlag(1048576);
                            // Only modes 1, 6 and 7 send the placement command with column, row,
                            // selected index and orientation.
                            if (this.mode == 1 || this.mode == 6 || this.mode == 7) {
                                int[] pos3 = this.getPreviewPos();
                                ScreenInfo.createCommand(3, 0, 0, -1, null).data = new int[]{pos3[0], pos3[1],
                                        this.selectedIndex, this.orientation};
                            }
                            break;
                        } else if (this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 4
                                || this.mode == 6 || this.mode == 7 || this.mode == 8) {
                            n2 = this.offsetX + event.x * 100 / this.scale;
                            n3 = this.offsetY + (event.y - 25) * 100 / this.scale;
                            int[] pos4 = game.screenToCell(n2, n3);
                            game.registers.values[4] = this.offsetX + this.getSpriteWidth() / 2;
                            game.registers.values[5] = this.offsetY + this.getSpriteHeight() / 2;
                            // Row is checked first because column bounds are read from that row's
                            // length.
                            if (pos4[1] >= 0 && pos4[1] < game.board.grid.length && pos4[0] >= 0
                                    && pos4[0] < game.board.grid[pos4[1]].length) {
                                MapTile c2 =
                                        game.board.grid[pos4[1]][pos4[0]];
                                this.hoverEntity = null;
                                this.followUnit = null;
                                // Same state as focusTile, but mode is left unchanged and active
                                // is set.
                                this.focusCell = c2;
                                this.animStep = 0;
                                this.lastCamX = game.registers.values[4];
                                this.lastCamY = game.registers.values[5];
                                this.dirty = false;
                                this.active = true;
                            }
                            break;
                        } else if (this.mode == 12 || this.mode == 10) {
                            uiState.addFlag(1048576);
                        }
                    }
                    break;
                // 拖动
                case 8: {
                    // While still a tap candidate, moves under 4 pixels from the press are
                    // ignored; once exceeded, every later move is handled.
                    if (this.tapCandidate && Math.abs(this.pressX - event.x) < 4
                            && Math.abs(this.pressY - event.y) < 4)
                        break;
                    this.tapCandidate = false;
                    if (this.hovering) {
                        float nd7 = dx * dx + dy * dy;
                        // 625 is 25 squared, so a step longer than 25 units marks the gesture as
                        // dragged.
                        if (nd7 > 625.0f) {
                            this.dragged = true;
                        }
                        this.animFrames = 0;
                        if (this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 4
                                || this.mode == 6 || this.mode == 7 || this.mode == 8 || this.mode == 9
                                || this.mode == 10 || this.mode == 12) {
                            // In these modes the cursor moves opposite to the finger, so the map
                            // appears to follow the drag.
                            moveCursor(game.registers.values[4] - (int) dx, game.registers.values[5]
                                    - (int) dy);
                            if (this.mode == 1 || this.mode == 4 || this.mode == 8 || this.mode == 2) {
                                this.dragFrame = 200;
                            }
                        } else if (this.mode == 11) {
                            // Mode 11 moves the cursor with the finger, at ten times the delta.
                            moveCursor(game.registers.values[4] + (int) dx * 10,
                                    game.registers.values[5] + (int) dy * 10);
                        } else
                            moveCamera(this.offsetX - (int) dx, this.offsetY - (int) dy);
                    }
                    if (this.attacking) {
                        game.registers.values[4] = n2;
                        game.registers.values[5] = n3;
                    } else if (this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 3
                            || this.mode == 4 || this.mode == 6 || this.mode == 7 || this.mode == 8) {
                        this.animFrames = 40;
                    }
                    // 最多保留 5 个最近的拖动量
                    int[] currentPoint;
                    // Newest delta goes to index 0; once five are held, the array from peek is
                    // reused and the last entry removed, so the list never exceeds five.
                    if (this.touchPoints.size < 5) {
                        currentPoint = new int[]{(int) dx, (int) dy};
                    } else {
                        currentPoint = (int[]) this.touchPoints.peek();
                        currentPoint[0] = (int) dx;
                        currentPoint[1] = (int) dy;
                        this.touchPoints.removeAt(this.touchPoints.size - 1);
                    }
                    this.touchPoints.insert(currentPoint, 0);
                    break;
                }
                // 缩放
                case 12: {
                    if (this.mode != 11) {
                        this.attacking = false;
                        // Zoom level is kept between baseZoomX() and 240.
                        this.cellSize = Game.clamp(this.cellSize + event.delta, this.baseZoomX(), 240);
                        int newSize = this.cellSize;
                        // Values above 100 lose 40 but not below 100: 160 gives 120, 120 and 140
                        // give 100, and 90 stays 90.
                        if (newSize > 100)
                            newSize = Game.max(newSize - 40, 100);
                        this.setZoom(newSize);
                        this.hovering = false;
                    }
                    break;
                }
                default:
                    break;
            }
            handled = false;
        } else if (event.data.type == 32) {
            // Only the low 16 bits are the district index; indexes outside the list are ignored.
            int n40 = event.data.value & 0xffff;
            if (n40 >= 0 && n40 < game.districts.size()) {
                District it2 = (District) game.districts.elementAt(n40);
                Command cmd3 = new Command(28);
                cmd3.target = it2;
                this.runCommand(cmd3);
            }
            handled = false;
        } else {
            // Only event types other than 17 and 32 return true.
            handled = true;
        }
        return handled;
    }

    public final void trackEntity(Unit2 e) {
        this.hoverEntity = e;
        this.followUnit = e;
        this.focusCell = null;
        this.animStep = 0;
        this.lastCamX = game.registers.values[4];
        this.lastCamY = game.registers.values[5];
        this.setMode(3);
        // True marks tracking, so the next tap on this unit raises the detail flag instead of
        // starting tracking again.
        this.dirty = true;
        if (!game.isUnlocked(125)) {
            game.unlock(125, null, null);
        }
    }

    // 游戏
    @Override
    public final boolean runFrame() throws IOException, InterruptedException {
        super.runFrame();
        phase = 1;
        stage = 0;
        if (currentAction != null && currentAction.type == 100) {
            // Action type 100 opens the home URL and ends the frame before anything else runs.
            UiManager.openUrl(AppConfig.homeUrl);
            return controller.isDone();
        }
        // Number of ticks this frame: 1 when energy is above 12, otherwise 2; register 11 equal to
        // 1 forces 2.
        int msgs = controller.getEnergy() > 12 ? 1 : 2;
        if (game.registers.values[11] == 1) msgs = 2;
        if (msgs == 1 && controller.getEnergy() <= 7)
            msgs = 4;
        // Any mode other than 0 runs a single tick.
        if (mode != 0)
            msgs = 1;

        // Static, so this check runs once per process; command 44 then replaces the whole frame.
        if (!introShown) {
            introShown = true;
            if (game.counters.values[12] > 0) {
                if (!game.isUnlocked(122))
                    game.unlock(122, null, null);
                return runCommand(new Command(44));
            }
        }
        game.refresh();

        FriendManager ft = FriendManager.getInstance();
        // Checks are in priority order; the first match returns and no ticks run this frame.
        if (!ft.ready && ft.entryList.size() > 0) {
            return showDialog(new Dialog(14));
        } else if (!ft.loading && ft.store.values[3] >= 40) {
            return showDialog(new Dialog(12));
        } else if (Game.isEnabled(8)) {
            // Orientation is reset before the shared cancel command built in update runs.
            orientation = 0;
            return runCommand(cancelCommand);
        } else if (Game.isEnabled(7)) {
            return runCommand(new Command(8));
        } else {
            for (int x = 0; x < msgs; x++) {
                tick(x);
            }
            phase = -1;
            if (monthChanged) {
                // Saves once after the ticks that changed the month; clearing the flag stops
                // repeat saves.
                game.save(true);
                monthChanged = false;
            }
        }
        return true;
    }
}
