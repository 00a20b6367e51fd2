package app.screen;

import app.core.Display;
import app.core.Facility;
import app.core.Popup;
import app.game.Game;
import app.unit.District;
import app.unit.GoodsEntity;
import app.unit.MapTile;
import java.util.Vector;
import ralrarex.android.graphics.anim.AnimationSet;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.util.BitUtils;

/**
 * 游戏主画面类
 * 负责地图上的建造、移动、拆除等操作模式
 */
public final class MapScreen extends BaseScreen {
    /**
     * frameOffsets rows are indexed by these mode values. It has 13 rows, covering modes 0 to 12.
     */
    private static final int MODE_IDLE = 0;
    private static final int MODE_BUILD = 1;
    private static final int MODE_ROAD_DRAW = 2;
    private static final int MODE_ADJUST = 4;
    private static final int MODE_WALL_BUILD = 5;
    private static final int MODE_MOVE = 7;
    private static final int MODE_DESTROY = 8;

    // 各模式对应的提示消息下标（第二列用于 Game.messageIds）
    private static final int[][] frameOffsets
            = { { 7, 8 }, { 0, 3 }, { 0, 3 }, { 0, 0 }, { 0, 3 }, { 0, 3 }, { 16, 3 }, { 0, 3 }, { 0, 3 }, { 0, 0 },
                { 0, 3 }, { 0, 3 }, { 0, 3 } };
    public static boolean introShown = false; // 是否已播放过引导
    public GoodsEntity selectedEntity;
    public int baseX;
    public int baseY;
    public int mode;  // 当前操作模式
    private int pickY;  // 选取的瓦片Y坐标
    private MapTile targetTile;
    private Vector candidateTiles;  // 可选的候选瓦片列表
    private int cursorCol;
    private int cursorRow;
    private Popup popup;
    private int selectedTileType;  // 选中的设施类型
    private boolean[][] roadMaterial;  // 各瓦片是否可选 [行][列]
    private int animStep;
    private int scrollX;  // 地图拖拽X偏移量（像素）
    private int scrollY;  // 地图拖拽Y偏移量（像素）
    private int cumulativeLength;
    private int lastContentY;
    private int pickX;  // 选取的瓦片X坐标
    private Image preview;
    public int animFrame;
    public int rotation;  // 设施朝向
    public GoodsEntity hoverEntity;  // 当前悬停/选中的游戏实体
    public boolean dragging;
    public GoodsEntity targetEntity;
    public MapTile selectedTile;
    public Vector entityList;  // 活动列表
    public boolean changed;
    public int minimapViewportX;
    public int viewportCenterX;
    public int viewportCenterY;
    public int viewportHalfW;
    public int viewportHalfH;
    public int viewportScaleX;
    public int viewportScaleY;
    public int viewportW;
    public long minimapPositionX;
    public int minDistance;
    public int actionIndex = -1;
    public int busyTimer = -1;
    public int tooltipTimer = -1;
    GoodsEntity pendingEntity = null;
    public int pendingIndex = -1;
    private int helpTimer = -1;
    private int bounceOrigin = 0;
    private District activeZone = null;
    public boolean ready = true;
    public int actionTimer = -1;
    public float zoom = 1.0F;
    private int[] previewPos = new int[2];  // 预览位置
    protected AnimationSet gfx = new AnimationSet();
    private Game game = Game.getInstance();

    /**
     * 进入设施放置模式
     */
    public final boolean beginPlacement(int tileType) {
        Facility facility = game.facilities[tileType];
        selectedTileType = tileType;
        pickX = -1;
        pickY = -1;

        // 根据设施类型设置模式
        if (facility.hasAttribute(2097152)) {
            if (!game.isTutorialShown(110)) {
                game.showTutorial(110, null, null);
            }
            setMode(MODE_ADJUST);  // 拖动拉伸铺设模式
        } else {
            setMode(MODE_BUILD);  // 普通放置模式
        }

        // 显示操作提示（如果未显示过）
        if (mode == MODE_ADJUST) {
            if (!BitUtils.hasFlag(game.saveData.values[6], 512)) {
                showPopup(Dialogs.message("从想要开始铺设的地方触摸屏幕，然后拖动屏幕进行拉伸至想要的大小。", ""));
                // The flag is set right after the popup is shown, so this hint appears only once
                // per save.
                game.saveData.values[6] |= 512;
            }
        } else if (mode == MODE_BUILD) {
            // Bit 256 is shared with selectMove, so once either hint has been shown the other is
            // suppressed as well.
            if (!BitUtils.hasFlag(game.saveData.values[6], 256)) {
                showPopup(Dialogs.message("移动画面选择想要放置的地点。还可以对建筑物进行微调，摆放无误后，触摸进行建设。", ""));
                game.saveData.values[6] |= 256;
            }
        }

        // 显示设施使用说明
        if (BitUtils.hasFlag(facility.usageFlags, 1)) {
            if (!game.isTutorialShown(114)) {
                game.showTutorial(114, null, null);
            }
        } else if (BitUtils.hasFlag(facility.usageFlags, 4)) {
            if (!game.isTutorialShown(115)) {
                game.showTutorial(115, null, null);
            }
        }

        // 计算可用方向数量
        int dirCount = 0;
        // This counts the set bits among the low four bits of directions. For example, directions
        // 0b0101 gives dirCount 2.
        for (int i = 0; i < 4; i++) {
            if (BitUtils.hasFlag(facility.directions, 1 << i)) {
                dirCount++;
            }
        }

        if (selectedTileType >= 258 || selectedTileType <= 339)
            dirCount = 2;
        else if (selectedTileType >= 259 || selectedTileType <= 342)
            dirCount = 2;
        else if (selectedTileType >= 260 || selectedTileType <= 345)
            dirCount = 2;
        else if (selectedTileType >= 261 || selectedTileType <= 348)
            dirCount = 2;
        else if (selectedTileType >= 262 || selectedTileType <= 351)
            dirCount = 2;
        else if (selectedTileType >= 263 || selectedTileType <= 358)
            dirCount = 2;
        else if (selectedTileType == 201 || selectedTileType == 352)
            dirCount = 2;
        else if (selectedTileType == 202 || selectedTileType == 353)
            dirCount = 2;
        else if (selectedTileType == 205 || selectedTileType == 354)
            dirCount = 2;

        // 可转向时显示模式说明
        if (dirCount >= 2) {
            // frameOffsets is indexed by mode, so both branches here use column 1 of rows 4 and 1,
            // which is { 0, 3 }. Either way the guide is shown with Game.messageIds[3].
            showGuide(Game.messageIds[16], Game.messageIds[frameOffsets[mode][1]]);
        }

        // 当前朝向不可用时重置朝向
        if (!facility.hasAttribute(16777216) && !BitUtils.hasFlag(facility.directions, 1 << rotation)) {
            rotation = 0;
        }

        // 更新状态
        selectItem(facility.id);
        animStep = 0;
        hoverEntity = null;  // 清除选中实体
        dragging = false;
        targetEntity = null;
        return true;
    }

    @Override
    public final boolean canResume() {
        return true;
    }

    /**
     * 进入设施移动模式
     */
    public final boolean selectMove(int tileType) {
        setMode(MODE_MOVE);
        selectedTileType = tileType;
        Facility[] facilities = game.facilities;
        pickX = -1;
        pickY = -1;
        selectMoveItem(tileType);
        hoverEntity = null;
        dragging = false;
        targetEntity = null;
        // Unlike beginPlacement, moving always starts from rotation 0, whatever directions allow.
        rotation = 0;

        // 首次进入时显示操作提示
        if (!BitUtils.hasFlag(game.saveData.values[6], 256)) {
            showPopup(Dialogs.message("移动画面选择想要放置的地点。还可以对建筑物进行微调，摆放无误后，触摸进行建设。", ""));
            game.saveData.values[6] |= 256;
        }
        return true;
    }

    /**
     * 释放预览用的图像与画布
     */
    @Override
    public final boolean release() {
        // Both fields are nulled after disposal, so a second release call disposes nothing twice.
        if (game.previewCanvas != null) {
            game.previewCanvas.dispose();
        }
        game.previewCanvas = null;
        if (game.previewImage != null) {
            game.previewImage.dispose();
        }
        game.previewImage = null;
        return true;
    }

    public final void resetCursor() {
        // MAX_VALUE is used for both fields; buildPreview calls this after redrawing the strip.
        lastContentY = Integer.MAX_VALUE;
        cumulativeLength = Integer.MAX_VALUE;
    }

    public final void buildPreview() {
        // 重建预览图像
        if (game.previewImage != null) {
            game.previewCanvas.dispose();
            game.previewImage.dispose();
        }

        // The strip is the full display width and 25 pixels high, the same 25 that getOffsetY
        // adds.
        game.previewImage = Image.create(Display.getWidth(), 25);
        game.previewCanvas = game.previewImage.getCanvas();
        minimapViewportX = Integer.MIN_VALUE;
        viewportCenterX = Integer.MIN_VALUE;
        viewportCenterY = Integer.MIN_VALUE;
        minimapPositionX = -2147483648L;
        viewportHalfW = Integer.MIN_VALUE;
        viewportHalfH = Integer.MIN_VALUE;
        viewportScaleX = Integer.MIN_VALUE;
        viewportScaleY = Integer.MIN_VALUE;
        viewportW = Integer.MIN_VALUE;
        Canvas gr = game.previewCanvas;
        gr.setColor(Canvas.rgb(0, 0, 0));
        gr.fillRect(0.0F, 0.0F, game.previewImage.getWidth(), game.previewImage.getHeight());
        game.uiAssets.images[5].draw(gr, 0.0F, 0.0F, game.uiAssets.paint);

        for (int i = 0; i < 4; i++) {
            // Four frames are drawn 15 px apart at x = 23, 38, 53 and 68, using frame indices 0,
            // 2, 4 and 6.
            game.uiAssets.drawFrame(gr, i * 15 + 23, 13.0F, 151, i * 2);
        }

        gr.setColor(215, 250, 253);
        gr.fillRect(0.0F, 0.0F, 22.0F, 24.0F);
        gr.setColor(175, 243, 250);
        gr.fillRect(0.0F, 1.0F, 20.0F, 1.0F);
        gr.setColor(124, 155, 255);
        gr.fillRect(0.0F, 2.0F, 20.0F, 20.0F);

        resetCursor();
    }

    public final boolean enterRoadMode() {
        setMode(MODE_ROAD_DRAW);
        pickX = -1;
        pickY = -1;
        // The array is indexed [row][column], that is [j][i]. map.contains takes (column, row).
        int[] roadRet = {game.map.getRows(), game.map.getColumns()};

        // 遍历所有瓦片，标记可选的位置
        roadMaterial = new boolean[roadRet[0]][roadRet[1]];
        for (int j = 0; j < roadMaterial.length; j++) {
            for (int i = 0; i < roadMaterial[j].length; i++) {
                MapTile tile = game.map.tiles[j][i];
                Facility unit = tile.getGround();
                // A placed object's facility takes precedence over the bare ground facility.
                if (tile.getGroundObject() != null) {
                    unit = tile.getGroundObject().getFacility();
                }
                roadMaterial[j][i] = false;
                // Tiles outside map.contains stay false in every mode.
                if (game.map.contains(i, j)) {
                    if (unit != null) {
                        roadMaterial[j][i] = BitUtils.hasFlag(unit.buildFlags, 16);
                    }
                    // Requirements are checked only when buildFlags bit 16 passed. An empty
                    // requirements list leaves the tile selectable.
                    if (unit != null && roadMaterial[j][i] && unit.requirements.length > 0) {
                        roadMaterial[j][i] = game.meetsRequirements(unit.requirements, null);
                    }
                    // The upper layer is evaluated after the ground layer. When it has a facility,
                    // its result replaces the ground result, so the ground decides only on tiles
                    // with no upper facility.
                    unit = tile.getUpper();
                    if (tile.getUpperObject() != null) {
                        unit = tile.getUpperObject().getFacility();
                    }
                    if (unit != null) {
                        roadMaterial[j][i] = BitUtils.hasFlag(unit.buildFlags, 16);
                    }
                    if (unit != null && roadMaterial[j][i] && unit.requirements.length > 0) {
                        roadMaterial[j][i] = game.meetsRequirements(unit.requirements, null);
                    }
                }
            }
        }
        hoverEntity = null;
        dragging = false;
        targetEntity = null;
        selectedTileType = -1;

        if (!game.isTutorialShown(112)) {
            game.showTutorial(112, null, null);
        }
        return true;
    }

    /**
     * 进入城墙模式，收集所有可选位置
     */
    public final boolean enterWallMode() {
        setMode(MODE_WALL_BUILD);
        pickX = -1;
        pickY = -1;
        candidateTiles = new Vector<>();  // 初始化候选位置列表
        int[] rg = {game.map.getRows(), game.map.getColumns()};
        roadMaterial = new boolean[rg[0]][rg[1]];

        for (int j = 0; j < roadMaterial.length; j++) {
            for (int i = 0; i < roadMaterial[j].length; i++) {
                MapTile tile = game.map.tiles[j][i];
                roadMaterial[j][i] = false;
                if (game.map.contains(i, j)) {
                    Facility unit = tile.getBuilding();
                    if (unit != null) {
                        roadMaterial[j][i] = true;
                    }
                    // A gate with an overlay is selectable even without a building. The frontier
                    // and attribute checks below run afterwards, so they can still clear it.
                    if (tile.isGate() && tile.overlay != null) {
                        roadMaterial[j][i] = true;
                    }
                    if (tile.overlay != null) {
                        // frontierCells and frontierTargets are read with the same index, so
                        // frontierTargets must hold at least as many elements. A tile at either
                        // position is cleared.
                        for (int idx = 0; idx < tile.overlay.frontierCells.size(); idx++) {
                            MapTile border = (MapTile) tile.overlay.frontierCells.elementAt(idx);
                            MapTile target = (MapTile) tile.overlay.frontierTargets.elementAt(idx);
                            // 已占用的边界位置
                            if (i == border.col && j == border.row) {
                                roadMaterial[j][i] = false;
                            }
                            if (i == target.col && j == target.row) {
                                roadMaterial[j][i] = false;
                            }
                        }
                    }
                    // A building without attribute 16 clears the tile even if it is a gate.
                    if (unit != null && !unit.hasAttribute(16)) {
                        roadMaterial[j][i] = false;
                    }
                    // 收集候选位置
                    if (roadMaterial[j][i]) {
                        // Candidates are collected in row-major order, top row first.
                        candidateTiles.addElement(tile);
                    }
                }
            }
        }
        hoverEntity = null;
        dragging = false;
        targetEntity = null;
        selectedTileType = -1;

        if (!game.isTutorialShown(116)) {
            game.showTutorial(116, null, null);
        }
        return true;
    }

    /**
     * 进入拆除模式，标记所有可拆除设施的位置
     */
    public final boolean enterRemoveMode() {
        setMode(MODE_DESTROY);
        pickX = -1;
        pickY = -1;
        targetTile = null;
        int[] removeSize = {game.map.getRows(), game.map.getColumns()};
        roadMaterial = new boolean[removeSize[0]][removeSize[1]];

        for (int j = 0; j < roadMaterial.length; j++) {
            for (int i = 0; i < roadMaterial[j].length; i++) {
                MapTile tile = game.map.tiles[j][i];
                roadMaterial[j][i] = false;
                if (game.map.contains(i, j)) {
                    Facility ground = tile.getGround();
                    // The first layer that qualifies wins, checked as ground, then building, then
                    // upper. A layer qualifies with attribute 32 plus either attribute 131072 or
                    // id >= 320. For example, id 320 with attribute 32 qualifies without 131072.
                    if (ground != null && (ground.hasAttribute(131072) || ground.id >= 320) && ground.hasAttribute(32)) {
                        roadMaterial[j][i] = true;
                    } else {
                        Facility building = tile.getBuilding();
                        if (building != null && (building.hasAttribute(131072) || building.id >= 320)
                                && building.hasAttribute(32)) {
                            roadMaterial[j][i] = true;
                        } else {
                            Facility upper = tile.getUpper();
                            if (upper != null && (upper.hasAttribute(131072) || upper.id >= 320)
                                    && upper.hasAttribute(32)) {
                                roadMaterial[j][i] = true;
                            }
                        }
                    }
                }
            }
        }
        hoverEntity = null;
        dragging = false;
        targetEntity = null;
        selectedTileType = -1;

        if (!game.isTutorialShown(118)) {
            game.showTutorial(118, null, null);
        }
        return true;
    }

    /**
     * 根据存档中的坐标计算预览所在的瓦片
     * @return 瓦片坐标 [x, y]
     */
    public final int[] getPreviewPos() {
        int posX = game.saveData.values[4];
        int posY = game.saveData.values[5];

        int[] cxy = game.tileAt(posX, posY);
        final int px = cxy[0];
        final int py = cxy[1];

        // 相邻瓦片偏移量
        final int[][] offsets = {
            {0, 1},
            {1, 0},
            {1, 1}
        };
        // Neighbours are tried in the order below, right, then diagonal. Each neighbour's
        // getDefense is added to the saved Y and the tile is resolved again. The first result that
        // lands on a different tile is returned.
        for (int i = 0; i < offsets.length; i++) {
            final int ix = px + offsets[i][0];
            final int iy = py + offsets[i][1];
            // contains takes (x, y) while tiles is indexed [y][x]. Checking contains first keeps
            // the array access within bounds.
            if (!game.map.contains(ix, iy) || game.map.tiles[iy][ix] == null) {
                continue;
            }
            int idefence = game.map.tiles[iy][ix].getDefense();
            int[] ncxy = game.tileAt(posX, idefence + posY);

            if (ncxy[0] != px || ncxy[1] != py) {
                previewPos[0] = ncxy[0]; // X
                previewPos[1] = ncxy[1]; // Y
                // This returns the shared previewPos array, so the next call overwrites any result
                // a caller still holds.
                return previewPos;
            }
        }
        previewPos[0] = px;
        previewPos[1] = py;
        return previewPos;
    }

    public final int getOffsetX() {
        return 0 - scrollX;
    }

    public final int getOffsetY() {
        // The map is drawn below the 25-pixel strip and shifted by the scroll. For example,
        // scrollY 10 gives an offset of 15.
        return 25 - scrollY;
    }

    /**
     * 初始化画面状态
     */
    public final void reset() {
        mode = 0;
        baseX = 100;
        baseY = 120;
        buildPreview();
        setMode(MODE_IDLE);
        entityList = new Vector<>();
        minDistance = Integer.MAX_VALUE;
        ready = true;
        actionTimer = -1;
        zoom = 1.0F;
        actionIndex = -1;
        busyTimer = -1;
        tooltipTimer = -1;
        pendingEntity = null;
        pendingIndex = -1;
        helpTimer = -1;
        bounceOrigin = 0;
        activeZone = null;
        // introShown is static, so reset clears it for every instance.
        introShown = false;
        popup = null;
        selectedEntity = null;
    }

    @Override
    public final String toString() {
        return "GameForm:" + mode + "," + cursorCol + "," + cursorRow;
    }
}
