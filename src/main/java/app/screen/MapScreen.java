package app.screen;

import android.graphics.Bitmap;
import app.core.Game;
import app.core.MainScreen;
import app.core.ScreenInfo;
import app.core.StatusOverlay;
import app.input.NameInputDialog;
import app.model.Building;
import app.model.Building2;
import app.model.EventRecord;
import app.model.Festival;
import app.model.Item;
import app.model.NpcRecord;
import app.model.Region;
import app.model.Skill;
import app.model.StageRecord;
import app.model.Unit;
import app.model.UnitRecord;
import app.unit.Creature;
import app.unit.District;
import app.unit.GameBoard;
import app.unit.MapTile;
import app.unit.Progress;
import app.unit.SaveRecord;
import app.unit.Squad;
import app.unit.Unit2;
import app.unit.Unit3;
import effect.Backdrop;
import friends.FriendManager;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.anim.Tween;
import ralrarex.android.geom.Geometry;
import ralrarex.android.graphics.math.Vector3;
import ralrarex.android.input.InputEvent;
import ralrarex.android.layout.LayoutItem;
import ralrarex.android.layout.Palette;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteGroup;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.ObjectList;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.AppConfig;

/**
 * Map view with a 25px HUD strip on top and the map drawn below it. scale is a percentage, so the
 * visible map area in world pixels is the screen size times 100 / scale.
 * 地图画面
 * 游戏主画面类
 * 负责地图上的建造、移动、拆除等操作模式
 */
public final class MapScreen extends GameScreen {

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
    /**
     * Indexed by mode, so valid modes are 0 to 12. Each pair holds two label indices that setMode
     * passes to setIndexedText.
     */
	private static final int[][] frameOffsets = {new int[]{7, 8}, new int[]{0, 3}, new int[]{0, 3}, new int[]{0, 0}, new int[]{0, 3}, new int[]{0, 3}, new int[]{16, 3}, new int[]{0, 3}, new int[]{0, 3}, new int[]{0, 0}, new int[]{0, 3}, new int[]{0, 3}, new int[]{0, 3}};
    /**
     * Static and shared. drawCursorFrame swaps in the zoomed size while drawing and restores it
     * afterwards.
     */
	public static int viewWidth = 240;
	public static int viewHeight = 215;
	public static boolean introShown = false;

	public Unit2 movingUnit;
	public int hoverX;
	public int animFrames;
	public boolean dirty;
	public int cameraX;
	public int lastCamX;
	public boolean tapCandidate;
	public int lastCamY;
	public boolean monthChanged;
	public boolean active;
	protected long frameTimeMillis;
	protected long lastTimeMillis;
	protected boolean hovering2;
	protected boolean attacking2;
	public int mode;
	private int actionTimer2;
	private MapTile hoverTile;
	public int baseX;
	private int dragFrame;
	private int dragStartX;
	private int dragStartY;
	private Vector candidateTiles;
	private int frame;
	public int rotation;
	private int bottomColIndex;
	private int lastCursorY;
	private int bottomRowIndex;
	private Skill activeTool;
	private Image frontLayer;
	private Canvas frontBuffer;
	private Image backLayer;
	private Canvas backBuffer;
	private int stage;
	private boolean[][] reachable;
	private int count;
	private Command currentAction;
	private Command cancelCommand;
	private int scale;
	private int offsetX;
	private int offsetY;
	private int dragX;
	private int cursorX;
	private int cursorY;
	private int cursorX2;
	private Image menu;
	private Canvas overlayCanvas;
	private int cursorY2;
	private int selectedSlot;
	private int selectedIndex;
	public int dragSteps;
	public int minPy;
	public int pressX;
	public Unit2 hoverEntity;
	public boolean hovering;
	public Unit2 followUnit;
	public MapTile focusCell;
	public Vector entityList;
	public boolean attacking;
	public int pressY;
	public int animStep;
	public int actionIndex2;
	public int lastStock;
	public int lastAmPm;
	public int lastTens;
	public int lastCountdown;
	public int lastLevel;
	public long elapsedMillis;
	public int lastHour;
	public int busyTimer = -1;
	public int hoverTimer = -1;
	public int blinkTimer = -1;
	Unit2 target = null;
	public int helpTimer = -1;
	private int actionTimer = -1;
	private int bounceOrigin = 0;
	private District activeZone = null;
	public boolean canUndo = true;
	public int actionIndex = -1;
	public float zoom = 1.0F;
	boolean redrawAll = false;
	private int[] previewPos = new int[2];
	private int[] scrollEnd = new int[2];
	protected Vector3 gfx = new Vector3();
	protected Vector3 displacement = new Vector3();
	protected ObjectList touchPoints = new ObjectList();
	private Game game = Game.getInstance();
	private UiManager uiState = UiManager.getInstance();
	private FrameTimer controller = FrameTimer.getInstance();

	public int phase;
	public boolean paused;
	public int cellSize;
	public boolean dragged;
	private int cursorTimer;
	private int actionStep;
	public int placeCount;
	public int iconFrame;
	public int counter;
	public Unit2 selectedEntity;
	public int selectedItem = -1;
	public int selectedOption = -1;
	public int viewMode;
	public long lastTickTime;
	public boolean locked;
	private Image preview;
	public int animFrame;
	public MapTile selectedTile;
	public boolean changed;
	public int viewportW;

	public MapScreen() {
		super(2);
		new Command();
		new Command();
		new SaveRecord();
		new Unit2();
		new GameBoard(true);
		new MapTile();
		new NameInputDialog();
	}

	/**
	 * Tries up to four sides starting at maskBit, wrapping 3 to 0. Only sides 1 and 8 can stop the
	 * search, and only when that slot's data has -1 at index 3. If none matches, four steps wrap
	 * back and the starting maskBit is returned.
	 */
	private static int nextOpenSide(MapTile tile, int maskBit) {
		int guard = 0;
		while (guard < 4) {
			int side = 1 << maskBit;
			if (side == 1) {
				if (tile.firstSlotData != null && tile.firstSlotData[3] == -1) break;
			} else if (side == 8) {
				if (tile.secondSlotData != null && tile.secondSlotData[3] == -1) break;
			}
			maskBit = (maskBit + 1) % 4;
			guard++;
		}
		return maskBit;
	}

	private void drawTiles(Canvas canvas, int clipX, int clipY, int clipW, int clipH) {
		boolean tinting = game.settings.values[10] != 0;
		canvas.setColor(Canvas.rgb(128, 216, 255));
		if (tinting) {
			canvas.setBlend(0, game.settings.values[21], 0);
		}
		canvas.fillRect(clipX, clipY, clipW, clipH);
		if (tinting) {
			canvas.setBlend(0, 255, 0);
		}
		// The 25-pixel vertical offset shifts the whole map below the top band of the view.
		int offX = 0 - offsetX;
		int offY = 25 - offsetY;
		MapTile[][] grid = game.board.tiles;
		// Sprites are only queued here; nothing reaches the canvas until flushLayers at the end.
		game.beginLayer(1);
		Game.setProjection(game.getProjection());
		
		// Projecting view corners bounds the loop. On this skewed grid columns come from the
		// top-left and bottom-right corners, rows from the top-right and bottom-left.
		int[] p0 = game.toTile(offsetX, offsetY);
		int minCol = Game.max(p0[0], 0);
		p0 = game.toTile(offsetX + viewWidth, offsetY + viewHeight);
		// The +4 margin keeps tall sprites whose base lies just below or right of the view.
		// Clamping keeps indices on the board.
		int maxCol = Game.min(p0[0] + 4, game.board.getWidth() - 1);
		p0 = game.toTile(offsetX + viewWidth, offsetY);
		int minRow = Game.max(p0[1], 0);
		p0 = game.toTile(offsetX, offsetY + viewHeight);
		int maxRow = Game.min(p0[1] + 4, game.board.getHeight() - 1);
		
		for (int row = minRow; row <= maxRow; row++) {
			for (int col = minCol; col <= maxCol; col++) {
				MapTile tile = grid[row][col];
				Unit topUnit = tile.getType();
				int baseysum = offY + tile.screenY;
				int screenx = offX + tile.screenX;
				int flags = 0;
				int bright = game.settings.values[21];
				if (tinting) {
					// Tile bit 1024 takes precedence over an overlay. A ready overlay uses one
					// setting; a non-ready overlay is drawn at full 255.
					bright = (tile.hasWallFlag(1024)) ? game.settings.values[23] : ((tile.overlay != null) ? (tile.overlay.ready ? game.settings.values[22] : 255) : game.settings.values[21]);
					if (bright != 255) {
						flags = 16;
					}
				}

				// Scans commands from last to first, skipping -1 entries. Only the first usable
				// command is drawn, so each tile queues at most one sprite here.
				for (int i = tile.getCommandCount() - 1; i >= 0; i--) {
					short[] cmd = tile.getCommand(i);
					if (cmd[0] == -1) {
						continue;
					}
					Unit uncop = game.unitTypes[cmd[0]];
					Sprite uspr = game.getSpriteSet(uncop).sprites[uncop.type];
					int fx = cmd[1];
					int[] box = game.getBounds(uspr, screenx, baseysum);
					if (Geometry.intersects(clipX, clipY, clipW, clipH, box[0], box[1], box[2], box[3])) {
						// The key packs unit id, row and column, e.g. id 3, row 12, col 5 gives
						// 31205. It stays distinct only while row and col are below 100. The depth
						// value subtracts sightRange so taller units sort differently.
						game.queueSprite(1, 10, (uncop.id * 10000) + (row * 100) + col, (baseysum + 10) - uncop.sightRange, uncop.type, fx, screenx, baseysum, flags, -1, bright);
					}
					break;
				}
				
				if (tile.overlay != null) {
					Sprite ovspr = game.commonSprites.sprites[67];
					int fe = -1;
					// The overlay frame needs both bits of a pair: 128 and 64 give frame 1, 32 and
					// 16 give frame 0. Any other combination draws nothing.
					if (tile.hasWallFlag(128) && tile.hasWallFlag(64)) {
						fe = 1;
					} else if (tile.hasWallFlag(32) && tile.hasWallFlag(16)) {
						fe = 0;
					}
					if (fe != -1) {
						int[] box = game.getBounds(ovspr, screenx, baseysum);
						if (Geometry.intersects(clipX, clipY, clipW, clipH, box[0], box[1], box[2], box[3])) {
							game.queueSprite(1, 10, (row * 100) + col, baseysum + 10, 67, fe, screenx, baseysum, flags, -1, bright);
						}
					}
				}
				
				// Re-calculate tint for other units
				bright = game.settings.values[21];
				if (tinting) {
					bright = (tile.hasWallFlag(1024)) ? game.settings.values[23] : ((tile.overlay != null) ? (tile.overlay.ready ? game.settings.values[22] : 255) : game.settings.values[21]);
					if (bright != 255) {
						flags = 16;
					}
				}
				
				Unit rightUnit = tile.getBottomType();
				if (rightUnit != null) {
					app.unit.Unit district = tile.getBottomOverlay();
					if (district != null) {
						// A unit spanning a district is drawn only from the district's anchor
						// tile, so it is queued once rather than once per covered tile.
						rightUnit = (col == district.column && row == district.row) ? district.getType() : null;
					}
					if (rightUnit != null) {
						for (int gy = 0; gy < rightUnit.moveGrid.length; gy++) {
							for (int gx = 0; gx < rightUnit.moveGrid[gy].length; gx++) {
								if (rightUnit.moveGrid[gy][gx] != -1) {
									Unit uncop = game.unitTypes[rightUnit.moveGrid[gy][gx]];
									Sprite uspr = game.getSpriteSet(uncop).sprites[uncop.type];
									// moveGrid is anchored at its bottom-right cell. A 2x2 grid at
									// row 10, col 7 covers rows 9-10 and cols 6-7. The anchor must
									// be at least size-1 from the top and left edges.
									MapTile curEntity = grid[(row - (rightUnit.moveGrid.length - 1)) + gy][(col - (rightUnit.moveGrid[gy].length - 1)) + gx];
									int cx = curEntity.screenX + offX;
									int cy = curEntity.screenY + offY;
									// Subtracting the tile's defense raises the sprite by that
									// tile's height.
									int elev = cy - curEntity.getDefense();
									tile.getBottomValue();
									int[] box = game.getBounds(uspr, cx, elev);
									if (Geometry.intersects(clipX, clipY, clipW, clipH, box[0], box[1], box[2], box[3])) {
										game.queueSprite(1, 9, (uncop.id * 10000) + (row * 100) + col, (cy + 20) - uncop.sightRange + 1, uncop.type, tile.getBottomValue(), cx, elev, flags, -1, bright);
									}
								}
							}
						}
					}
				}
				
				if (topUnit != null && !tile.hasSupply()) {
					app.unit.Unit district = tile.getCenterOverlay();
					if (district != null) {
						topUnit = (col == district.column && row == district.row) ? district.getType() : null;
					}
					// Center types covering a single tile are not drawn by this block.
					if (topUnit != null && topUnit.getWidth() * topUnit.getHeight() >= 2) {
						for (int i = 0; i < topUnit.moveGrid.length; i++) {
							for (int j = 0; j < topUnit.moveGrid[i].length; j++) {
								if (topUnit.moveGrid[i][j] != -1) {
									Unit uncop = game.unitTypes[topUnit.moveGrid[i][j]];
									Sprite uspr = game.getSpriteSet(uncop).sprites[uncop.type];
									MapTile curEntity = grid[(row - (topUnit.moveGrid.length - 1)) + i][(col - (topUnit.moveGrid[i].length - 1)) + j];
									int cx = curEntity.screenX + offX;
									int cy = curEntity.screenY + offY;
									int elev = cy - curEntity.getDefense();
									tile.getCenterValue();
									int[] box = game.getBounds(uspr, cx, elev);
									if (Geometry.intersects(clipX, clipY, clipW, clipH, box[0], box[1], box[2], box[3])) {
										game.queueSprite(1, 2, (uncop.id * 10000) + (row * 100) + col, (cy + 20) - uncop.sightRange + 2, uncop.type, curEntity.getCenterValue(), cx, elev, flags, -1, bright);
									}
								}
							}
						}
					}
				}
			}
		}
		game.endLayer(1);
		game.flushLayers(canvas);
	}

  /**
   * 指定範囲のタイルを、その上のキャラ・アイコン・建物と合わせて描画する.
   * stage は描画中の段階を示す(エラー発生位置の特定用).
   */
  private void drawTiles(Canvas canvas, int mapMinX, int mapMaxX, int mapMinY, int mapMaxY, MapTile mTile2) {
		boolean showOverlay = game.settings.values[10] != 0;
		boolean isMap = !paused;
		// 表示のオフセット
		int offX = 0 - offsetX;
		// 25 px at the top are reserved, matching the 25 used by every visibility test below.
		int offY = 25 - offsetY;

		MapTile[][] tiles = game.map.tiles;
		stage = 80;
		// A tile holds at most a first and a second entry, so two slots suffice and are reused
		// across tiles.
		int[][] entries = new int[2][];
		
		// A setting of -1 means no district. Otherwise the district at that index gets no range
		// marker.
		final District _fdistrict = (game.settings.values[32] != -1 ? (District) game.districts.elementAt(game.settings.values[32]) : null);

		// マップ
		for (int y = mapMinY; y <= mapMaxY; y++) {
			for (int x = mapMinX; x <= mapMaxX; x++) {
				stage = 81;
				MapTile tile = tiles[y][x];
				stage = 90;
				// 範囲表示
				if ((tile.optionMask & 0x800) != 0x0 && tile.overlay.units.size() == 0) {
					if (tile.overlay!=_fdistrict) {
	
					// The marker moves down 1 px on alternate 10-tick spans of actionTimer2.
					game.addEffect(3, 0, 10000, 26, 0, (tile.screenX + offX), (tile.screenY + offY + actionTimer2 / 10 % 2), 0);
					if (mode == 0) {
						// Both the display percentage and the scale percentage apply. At 150
						// percent display and 100 percent scale, the 47x27 box becomes 70x40 and
						// is centred on the tile.
						int x2 = (int) ((tile.screenX + offX)*(double)(ScreenInfo.getScalePercent()/100.)*(scale/100.));
						int y2 = (int) (((tile.screenY + -offsetY)*(double)(ScreenInfo.getScalePercent()/100.)*(scale/100.))+(25*(ScreenInfo.getScalePercent()/100.)));
						int w = (int) (47*(double)(ScreenInfo.getScalePercent()/100.)*(scale/100.));
						int h = (int) (27*(double)(ScreenInfo.getScalePercent()/100.)*(scale/100.));
						// The district index is ORed into 0x160000. Indexes below 0x20000 keep
						// clear of those bits.
						MainScreen.addTouchArea(canvas, 32,
								x2 - w/2 , y2 - h/ 2, w, h, game.districts.indexOf(tile.overlay)| 0x160000, Palette.getInstance().getColor(0, 0, 0, 0));
						}
					}

				}
				stage = 100;
				/** フィルターの色選択 **/
				int filter = 0;
				int alpha = game.settings.values[21];
				if (showOverlay) {
					if (tile.hasWallFlag(1024)) {// 壁
						alpha = game.settings.values[23];
						// An opaque wall is drawn at 192 without the transparency filter. Any
						// other wall alpha sets filter 16.
						if (alpha == 255)
							alpha = 192;
						else if (alpha != 255) {
							filter = 16;
						}
					} else if (tile.overlay != null) {// 範囲
						if (tile.overlay.ready) {
							alpha = game.settings.values[22];
							if (alpha != 255)
								filter = 16;// 透明
						} else
							alpha = 160;
					} else {
						if (alpha != 255)
							filter = 16;// 透明
						else
							alpha = 160;
					}
				}
				stage = 110;
				/************************** キャラ表示 *******************************/
				stage = 120;
				if (tile.hasUnits()) {// ユニット表示か?
					// 表示する人を選定
					int count = 0;
					if (tile.firstSlotData != null) {
						entries[count] = tile.firstSlotData;
						count++;
					}
					if (tile.secondSlotData != null) {
						entries[count] = tile.secondSlotData;
						count++;
					}
					boolean mouseOver1 = false;
					boolean mouseOver2 = false;
					// && binds tighter than ||. With one of these modes, hovering or attacking
					// alone enables the highlight, while the drag test also needs the map unpaused
					// and not dirty.
					if (((mode == 1) || (mode == 4) || (mode == 8) || (mode == 2))
							&& (dragStartX > 0 && isMap && (!dirty) || hovering || attacking)) {
						if (mTile2 != null && mTile2.overlay != null) {
							if (mTile2.overlay == tile.overlay) {
								mouseOver1 = true;
								mouseOver2 = true;
							} else if (tile.col >= mTile2.overlay.minX && tile.col <= mTile2.overlay.maxX + 1
									&& tile.row >= mTile2.overlay.minY && tile.row <= mTile2.overlay.maxY) {
								mouseOver1 = true;
								mouseOver2 = true;
							}
							else if(game.map.hasTile(tile.col,tile.row-1) && game.map.tiles[tile.row-1][tile.col].overlay==mTile2.overlay){
								mouseOver1 = false;
								mouseOver2 = true;
							}
						}
					} else {
						mouseOver1 = false;
						mouseOver2 = false;
					}
					// 表示
					int BASE_Y1 = (tile.col - mapMinX) * 3 * 40 +
							(tile.row - mapMinY) * 3 * 40 +
							(tile.row - mapMinY) * 120 + 2;
					// Sort values grow with the tile's distance from the range corner, at 120 per
					// column and 240 per row. BASE_Y2 is always 40 above BASE_Y1. For a tile one
					// column and two rows in, BASE_Y1 is 120+480+2 = 602 and BASE_Y2 is 642.
					int BASE_Y2 = (tile.col - mapMinX) * 3 * 40 +
							((tile.row - mapMinY) * 3 + 1) * 40 +
							(tile.row - mapMinY) * 120 + 2;
					// Each entry holds the slot kind, the unit index, the side, an extra sprite
					// (-1 for none) and a fifth value. The extra sprite is drawn only while that
					// fifth value is -1.
					for (int i = 0; i < count; i++) {
						Unit unit = game.unitTypes[entries[i][1]];
						int side = entries[i][2];
						int spriteX = tile.screenX + offX;
						int spriteY = tile.screenY + offY;
						stage = 85;
						int indexB = unit.altSprite;
						Sprite sprite = game.sprites.sheets[unit.sprite];
						int[] xyRect = game.getBounds(sprite, spriteX, spriteY);
						boolean rectVisible = xyRect[0] + xyRect[2] >= 0 && 25 <= xyRect[1] + xyRect[3]
								&& viewWidth + 0 >= xyRect[0] && viewHeight + 25 >= xyRect[1];
						if (rectVisible) {
							int rx = xyRect[0];
							int ry = xyRect[1];
							int rw = xyRect[2];
							int rh = xyRect[3];
							rectVisible = rw + rx >= 0 && 25 <= rh + ry && viewWidth + 0 >= rx && viewHeight + 25 >= ry;
							if (rectVisible) {
								int Yadd = (unit.type == 1) ? 6 : 8;
								int key1;
								int key2;
								// Slot kind 0 goes to the back layer: key1, BASE_Y1, last flag 1.
								// Any other kind goes to the front layer: key2, BASE_Y2.
								if (entries[i][0] == 0) {
									key1 = (!showOverlay && indexB != -1) ? indexB : unit.sprite;
									if (mouseOver2)
										key1 = unit.altSprite;
									key2 = -1;
								} else {
									key2 = (!showOverlay && indexB != -1) ? indexB : unit.sprite;
									if (mouseOver1)
										key2 = unit.altSprite;
									key1 = -1;
								}
								// メイン
								if (key2 != -1) {
									if (entries[i][3] != -1) {
										if (canUndo)
											game.addSprite(0, Yadd, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y2, key2, side,
												spriteX, spriteY, filter, 0, alpha);
								} else {
									if (canUndo)
										game.addSprite(0, Yadd, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y2, key2, side,
												spriteX, spriteY,filter,0, alpha);
								}
										if (entries[i][3] != -1 && entries[i][4] == -1){
											if (canUndo) {
		
												game.addSprite(0, 8, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y2+1,
												entries[i][3], side, spriteX, spriteY, filter, 0x0, alpha);
											}
										}
									}
								// 裏面
								if (key1 != -1) {
									if (canUndo)
										game.addSprite(0, Yadd, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y1, key1, side,
											spriteX, spriteY,filter, 1, alpha);
									if (entries[i][3] != -1 && entries[i][4] == -1) {
										if (canUndo)
											game.addSprite(0, 8, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y1+1 ,
												entries[i][3], side, spriteX, spriteY, filter,
												1, alpha);
									}
								}
							}
						}

						/** OVER BODY **/
						if (showOverlay) {
							if (unit.overSprite != -1) {
								int overlay_y = side;
								// With two entries on the tile, the over-body sprite uses the sum
								// of both entries' sides instead of its own.
								if(count>=2)overlay_y = entries[0][2] + entries[1][2];
								Sprite sprite2 = game.sprites.sheets[unit.overSprite];
								int[] xyRect2 = game.getBounds(sprite2, spriteX, spriteY);
								boolean rectVisible2 = xyRect2[0] + xyRect2[2] >= 0 && 25 <= xyRect2[1] + xyRect2[3]
										&& viewWidth + 0 >= xyRect2[0] && viewHeight + 25 >= xyRect2[1];
								stage = 86;
									if (tile.hasWallFlag(1024)) {
										int key4 = unit.overSprite;
										if(!mouseOver1&&(entries[i][0] == 3)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y2+180, key4, overlay_y,
														spriteX, spriteY,filter,0, alpha);
										}
										if(!mouseOver2&&(entries[i][0] == 0)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y1+180, key4, overlay_y,
														spriteX, spriteY, filter,1, alpha);
										}
									} else if (tile.hasWallFlag(128) && tile.hasWallFlag(16)) {
										int key4 = unit.overSprite;
										if(!mouseOver1&&(entries[i][0] == 3)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y2+180, key4, overlay_y,
														spriteX, spriteY, filter,0, alpha);
										}
										if(!mouseOver2&&(entries[i][0] == 0)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y1+180, key4, overlay_y,
														spriteX, spriteY,filter,1, alpha);
										}	
									} else if (tile.hasWallFlag(128) && tile.hasWallFlag(8)) {
										int key4 = unit.overSprite;
										if(!mouseOver1&&(entries[i][0] == 3)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y2+180, key4, 2,
														spriteX, spriteY,filter,0, alpha);
										}
									} else if (tile.hasWallFlag(128)) {
										int key4 = unit.overSprite;
										if(!mouseOver1&&(entries[i][0] == 3)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y2+180, key4, 2,
														spriteX, spriteY,filter,0, alpha);
										}
									} else if (tile.hasWallFlag(16)) {
										int key4 = unit.overSprite;
										if(!mouseOver2&&(entries[i][0] == 0)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.row * 100 + tile.col), BASE_Y1+180, key4, 1,
														spriteX, spriteY,filter,1, alpha);
										}
									}
							} 
						}
					}
				}
				/************************** キャラ表示終了 *******************************/
				stage = 130;
				int mapX = tile.col;
				int mapY = tile.row;
				int DADD = tile.screenX;
				int DLSECADD = tile.screenY;
				int dx = tile.screenX + offX;
				int dy = tile.screenY + offY - tile.getHeight();
				stage = 140;
				int alpha2 = game.settings.values[21];
				if (showOverlay) {
					if (tile.hasWallFlag(1024)) {// 壁
						alpha2 = game.settings.values[23];
					} else if (tile.overlay != null) {
						if (tile.overlay.ready)
							alpha2 = game.settings.values[22];
						else
							alpha2 = 255;
					}
					if (alpha2 != 255)
						filter = 16;// 透明
				}

				stage = 150;
				// アイコン表示
				Unit unit = tile.getIcon();
				if (unit != null) {
					// This works out to BASE_Y1 + 118 before the direction offset. Icons therefore
					// sort above both unit layers of the same tile but below the +180 over-body
					// sprites.
					int add = ((mapX - mapMinX) * 3 + 1) * 40
							+ ((mapY - mapMinY) * 3 + 2) * 40
							+ (mapY - mapMinY) * 120;
					if (tile.getDirection() == 0)
						add += 1;
					else if (tile.getDirection() == 3)
						add += 1;
					else
						add += 33;
					Sprite sprite = game.sprites.sheets[unit.sprite];
					int[] xyRect = game.getBounds(sprite, dx, dy - (tile.getDirection() == 0 ? 0 : 0));
					boolean rectVisible = xyRect[0] + xyRect[2] >= 0 && 25 <= xyRect[1] + xyRect[3]
							&& viewWidth + 0 >= xyRect[0] && viewHeight + 25 >= xyRect[1];
					if (rectVisible) {
						int rx = xyRect[0];
						int ry = xyRect[1];
						int rw = xyRect[2];
						// Icons are tested with 10 px trimmed off the bottom of their bounds. An
						// icon that shows only by that strip is skipped.
						int rh = xyRect[3] - 10;
						rectVisible = rw + rx >= 0 && 25 <= rh + ry && viewWidth + 0 >= rx && viewHeight + 25 >= ry;
						if (rectVisible) {
							
							game.addSprite(0, 2, (unit.id * 10000 + mapY * 100 + mapX), add, unit.sprite,
									tile.getIconSide(), dx, dy, filter, -1, alpha2);
						}
						if (showOverlay && BitUtils.testBits(unit.flags, 8192))
							game.addSprite(0, 5, (unit.id * 10000 + mapY * 100 + mapX), (add + 16), unit.sprite,
									tile.getIconSide(), dx, dy, filter, -1, alpha2);
					}
				}

				stage = 160;
				Unit unit2 = tile.getChip();
				app.unit.Unit _ffunit = tile.getCenterOverlay();
				// 複数タイルの建物は中心タイルでのみ描画する
				boolean hasUnit = true;
				if (_ffunit != null) {
					// Multi-tile buildings draw only from their centre tile unless isSpecial.
					// unit2 is read without a check here, so a tile with a building must also have
					// a chip.
					if (unit2.placementGrid.length * unit2.placementGrid[0].length > 1) {
						if ((mapX != _ffunit.column || mapY != _ffunit.row)
								&& !_ffunit.isSpecial()) {
							hasUnit = false;
						}
					}
				}
				if (hasUnit) {
					if (tile.isConstructing()) {
						stage = 170;
						int add = ((mapX - mapMinX) * 3 + 1) * 40 + ((mapY - mapMinY) * 3 + 2)
								* 40 + (mapY - mapMinY) * 120;
						int turnCount = tile.getTurnCount();
						if (tile.getInfo().type == -1 && turnCount >= 20){
						if (mapX == _ffunit.column && mapY == _ffunit.row) {
						
							int mushukuBonus = (turnCount < 30)?0:-15;
							int mushukuAdd = (turnCount < 30)? -15: 0;
							// Between 20 and 29 turns the offset moves from 0 toward -15. From 30
							// onward the start and end swap, so it comes back from -15 toward 0.
							int h = Tween.interpolate(mushukuBonus, mushukuAdd, 10, (turnCount < 30)?turnCount - 20:turnCount - 30, 30);
							int y3 = dy + h;

								SpriteGroup bh = game.sprites;
								if (unit2.type == 22)
									bh = game.waterSprites;
								Sprite sprite = bh.sheets[unit2.sprite];
								tile.getDirection();
								int[] xyRect = game.getBounds(sprite, dx, y3);

								if (Geometry.intersects(0, 25, viewWidth, viewHeight, xyRect[0], xyRect[1], xyRect[2],
										xyRect[3])) {
									game.addIcon(18, (unit2.id * 10000 + mapY * 100 + mapX), add + 1,
											unit2.sprite, tile.getDirection(), dx, y3);
								}
						}
						}

						stage = 180;
						// Above level 7 the sprite of game.units[0] is drawn with turnCount as its
						// frame. Otherwise frame 7-level is used, so levels 0 to 7 map to frames 7
						// down to 0.
						if(_ffunit.countdown>7) {
							Unit parent = game.unitTypes[0];
							Sprite sprite = game.sprites.sheets[parent.sprite];
							int[] xyRect = game.getBounds(sprite, dx, dy);
							boolean drawAlpha = Geometry.intersects(0, 25, viewWidth, viewHeight,
									xyRect[0], xyRect[1], xyRect[2], xyRect[3]);
							if (drawAlpha)
							game.addIcon(18,
									(parent.id * 10000 + mapY * 100 + mapX), add, parent.sprite, turnCount, dx, dy);
						}else{
							game.addIcon(3, (unit2.id * 10000 + mapY * 100 + mapX), add + 2, 27,
									7-_ffunit.countdown, dx, dy);
						}
						
						stage = 190;
					} else { // 通常のコマ
						// With no chip, the rest of this tile is skipped, but its units and icon
						// are already queued.
						if (unit2 == null)
							continue;// キャラチップがない
						stage = 200;
						final int unitW = unit2.getWidth();
						final int unitH = unit2.getHeight();
						for (int row = 0; row < unit2.placementGrid.length; row++) {
							for (int col = 0; col < unit2.placementGrid[row].length; col++) {

								int k = unit2.placementGrid[row][col];

								stage = 210;
								// The filter is rebuilt for each part. A district's transparency
								// flag then overrides the alpha2 test.
								filter = 0;
								if (showOverlay) {
									if (alpha2 != 255)
										filter = 16;// 透明
									if (tile.overlay != null) {
										filter = tile.overlay.ready ? 16 : 0;
									}
								}
								// Part bits in filter mark which piece of a multi-tile chip is
								// drawn: 4 and 8 for the halves of a 1x2 chip, 1 and 2 for the
								// bottom-left and top-right of a chip at least 2x2, and 0x20 or 8
								// for a 2x1 chip. The transparency bit 16 set above is kept.
								if (unitH == 1 && unitW == 2) {
									if (col == 0) {
										filter |= 4;
										k = unit2.id;
									} else {
										filter |= 8;
										k = unit2.id;
									}
								} else if (unitH >= 2 && unitW >= 2) {
									// In chips of at least 2x2, only the -1 cells in the
									// bottom-left and top-right corners are drawn. Every other
									// cell is skipped.
									if (k == -1 && col == 0 && row == unit2.placementGrid.length - 1) {
										filter |= 1;
										k = unit2.id;
									} else if (k == -1 && col == unit2.placementGrid[row].length - 1 && row == 0) {
										filter |= 2;
										k = unit2.id;
									} else
										continue;
								} else if (unitH == 2 && unitW == 1) {
									if (row == 1) {
										filter |= 0x20;
										k = unit2.id;
									} else {
										filter |= 8;
										k = unit2.id;
									}
								}

								stage = 220;
								if (k != -1) {
									final Unit chipUnit = game.unitTypes[k];
									SpriteGroup bh = game.sprites;
									if (unit2.type == 22)
										bh = game.waterSprites;
									Sprite sprite = bh.sheets[chipUnit.sprite];
									// The shape is anchored with this tile as its bottom-right
									// cell, so each part's tile is offset up and left from here.
									// For a 2x2 shape, row 0 col 0 reads tiles[mapY-1][mapX-1].
									// Every such index must lie inside the map.
									MapTile t2 = game.map.tiles[mapY - (unit2.placementGrid.length - 1)
											+ row][mapX - (unit2.placementGrid[row].length - 1) + col];

									int dx2 = t2.screenX + offX;
									int dy2 = t2.screenY + offY - t2.getHeight();
									stage = 230;
										int mapX2 = t2.col;
										int mapY2 = t2.row;
										// For the part-marked pieces the sprite is placed at this
										// tile rather than at the part's own tile.
										if (BitUtils.testBits(filter, 15)){
											dx2 = tile.screenX + offX;
											dy2 = tile.screenY + offY - tile.getHeight();
										}
										stage = 240;
										// The per-row 120 term is left out here and added after
										// the direction offsets. The result matches the icon
										// formula plus the direction bump.
										int add = ((mapX2 - mapMinX) * 3 + 1) * 40 + ((mapY2 - mapMinY) * 3 + 2) * 40;
										if (t2.getDirection()== 0) {
											add+=2;
											if(unit2.type==17)add+=2;
										} else if (t2.getDirection()== 3) {
											add+=2;
											if(unit2.type==17)add+=2;
										} else if (t2.getDirection()== 1) {
	
												if(unit2.type==23)add+=2;
												else if(unit2.type==17)add+=2;
		
												else add += 38;
											
										} else {
	
	
												if(unit2.type==23)add+=2;
												else if(unit2.type==17)add+=2;
	
												else add += 32;
										}
										
										add +=  (mapY2 - mapMinY) * 120;
									
									stage = 250;
									tile.getDirection();
									int[] xyRect = game.getBounds(sprite, dx2, dy2);
									boolean rectVisible = xyRect[0] + xyRect[2] >= 0 && 25 <= xyRect[1] + xyRect[3]
											&& viewWidth + 0 >= xyRect[0] && viewHeight + 25 >= xyRect[1];
									if (rectVisible) {
										int rx = xyRect[0];
										int ry = xyRect[1];
										int rw = xyRect[2];
										int rh = xyRect[3];
										rectVisible = rw + rx >= 0 && 25 <= rh + ry && viewWidth + 0 >= rx && viewHeight + 25 >= ry;
										if (rectVisible) {
											int indexAddG = chipUnit.sprite;
											if (_ffunit != null && chipUnit.type==19) {
												for(int i2=0;i2<_ffunit.linked.size;i2++){
													Unit2 u2 = (Unit2) _ffunit.linked.elements[i2];
													if (u2.skill==3) {
														indexAddG = chipUnit.dirSprites[tile.getDirection()];
														break;
													}
												}												
											}
											boolean rairan = false;
											// _ffunit is read without a null check, so chips with
											// these item indexes must sit on a building tile.
											if (chipUnit.itemIndex==52||chipUnit.itemIndex==37||chipUnit.itemIndex==10) {
												for(int i2=0;i2<_ffunit.linked.size;i2++){
													if (((Unit2) _ffunit.linked.elements[i2]).kind==7) {
														rairan = true;
														break;
													}
												}
											}
	
											if (!rairan) game.addSprite(0, 2, (chipUnit.id * 10000 + mapY * 100 + mapX), add, indexAddG, tile.getDirection(),
													dx2, dy2, filter, -1, alpha2);
											if (unit2.type==15) {
													int up = (tile.getDirection()==2)?-1:+1;
													game.addSprite(0, 12, (mapY * 100 + mapX), add + up, chipUnit.dirSprites[tile.getDirection()], (animTick / 12)%2, dx2, dy2, filter,
															-1, alpha2);
											}
											if (unit2.id==250||unit2.id==145) {		
												int index = animTick % (game.effectSprites.sheets[29].getFrameCount());
												game.addSprite(0, 3,
														mapY * 100 + mapX, add + 40, 29, index, dx2, dy2,
														filter, -1, alpha2);
											}
								
											/******************************************** item表示 *******************************************/
											if(_ffunit!=null)
											if (_ffunit.linked.size > 0) {
												int side2 = t2.getDirection();
												if (unit2.dirSprites.length > 0&&chipUnit.type!=19&&chipUnit.type!=10) {
													Unit2 u = (Unit2) _ffunit.linked.elements[0];
													if (chipUnit.dirSprites[side2] != -1&&unit2.type!=15) {
														if (unit2.type == 16) {
															game.addSprite(0, 12,
																	(mapY * 100 + mapX), add + 1, chipUnit.dirSprites[side2], u.frame / 8 % 2,
																	dx2, dy2, filter,-1, alpha2);
														} else if(unit2.type == 17) {
															game.addSprite(0, 12,
																	(mapY * 100 + mapX), add +1 + 15, chipUnit.dirSprites[side2],side2, dx2, dy2, filter,-1, alpha2);
														}else {
															if(unit2.itemIndex==49){
																		game.addSprite(0, 12,
																				(mapY * 100 + mapX), add +1, chipUnit.dirSprites[side2],4, dx2, dy2, filter,-1, alpha2);
																		
															}else{
															int Yadd = 1;
															game.addSprite(0, 12,
																	(mapY * 100 + mapX), add + Yadd, chipUnit.dirSprites[side2],u.frame / 4 % 15, dx2, dy2, filter,-1, alpha2);
															}
														}
													}
												}
												// The item sorts one step below the chip for sides 1
												// and 2, and one step above it otherwise.
												int Yadd = (side2 == 2 || side2 == 1) ?-1:+1; 
												
												Item item = game.items[unit2.itemIndex];
												if (item.sprite != -1) {
													Unit2 u = (Unit2) _ffunit.linked.elements[0];
													if (u.kind == 7) {
														int type = 0x0;
														for (int i2 = 0; i2 < Game.itemAnimations.length; i2++) {
															if (Game.itemAnimations[i2][0] == item.sprite) {
																type = Game.itemAnimations[i2][1];
																break;
															}
														}
														int time = 60;
														if (u.equipIndex != -1)
															time = game.itemUses[u.equipIndex].duration;
														int frame = 0;
														int side3;
														if (type == 0x0) {
															frame = 0;
															side3 = side2;
														} else if (type == 0x1) {
															// With the default time of 60, frame 0 shows while
															// animFrame is below 40, then frame 1.
															frame = (u.frame < time * 2 / 3) ? 0 : 1;
															side3 = 0;
														} else if (type == 0x2) {
															// Steps one frame every 4 ticks through 0, 1, 2 and
															// restarts each time period.
															frame = ((u.frame % time) / 4 % 3);
															side3 = side2;
														} else if (type== 0x3) {
															frame = ((u.frame % time) / 4 % 2);
															side3 = 0;
														} else if (type == 0x4) {
															Sprite s = game.effectSprites.sheets[item.sprite];
															frame = ((u.frame % time) / 4 % s.getFrameCount());
															side3 = 0;
														} else {
															side3 = side2;
														}
														if (unit2.itemIndex==24) {
															Yadd -= 39;
														} else if (unit2.itemIndex==25){
															Yadd -= 39;
														} else if(unit2.id==80&&(side2==1||side2==2))Yadd=-1;
														// Item 22 blinks: it is hidden for 8 ticks out of
														// every 16.
														int bTick = (unit2.itemIndex == 22 && (u.frame / 8 % 2)==0) ?0:1;
														if(bTick!=0)
															game.addSprite(0, 3,
																(mapY * 100 + mapX), add + Yadd, item.sprite, frame,
																MapTile.offsets[4][0] + dx2 + item.offsets[side2][0],
																MapTile.offsets[4][1] + dy2 + item.offsets[t2.getDirection()][1], filter,
																side3, alpha2);

													}
												}
											}
										}
										if (showOverlay && BitUtils.testBits(chipUnit.flags, 8192))
											game.addSprite(0, 5, (chipUnit.id * 10000 + mapY * 100 + mapX), (add + 16),
													chipUnit.sprite, tile.getDirection(), dx2, dy2, filter, -1,alpha2);
									}
								}
							}
							stage = 260;
							if (_ffunit != null) {
								if (_ffunit.animating) {
								int TopMap = tile.getDirection();
								// Out-of-range directions fall back to 0 so the dirSprites lookup
								// stays in bounds.
								if (TopMap >= unit2.dirSprites.length
										|| TopMap < 0)
									TopMap = 0;
								int key = unit2.dirSprites[TopMap];
								int mapX2 = mapX;
								int mapY2 = mapY;
								int DADD2 = tile.screenX;
								int DLSECADD2 = tile.screenY;
								int dx2 = DADD2 + offX;
								int dy2 = DLSECADD2 + offY - tile.getHeight();
								int add = ((mapX2 - mapMinX) * 3 + 1) * 40 + ((mapY2 - mapMinY) * 3 + 1)
										* 40 + (mapY2 - mapMinY) * 120;
								add += 40;
								if (key != -1) {
									SpriteGroup bh =  game.sprites;
									game.addSprite(0, 2, (mapY2 * 100 + mapX2), add, key,
										_ffunit.frameCounter / 20 % bh.sheets[key].getFrameCount(), dx2, dy2, filter, -1, alpha2);
								}
								}
							}
						}
					}
				}
			}

		}
		
	}

	private void drawUnit(Canvas canvas, int[] cell, int offX, int offY, MapTile hoverTile) {
		Unit unit = game.unitTypes[selectedIndex];

		// The preview chip is drawn only while frame is below 10.
		if (frame < 10) {
			int drawX2;
			int drawY2;
			if (hoverTile != null && hoverTile.overlay != null) {
				int minX = hoverTile.overlay != null ? hoverTile.overlay.minX : 0;
				int minY = hoverTile.overlay != null ? hoverTile.overlay.minY : 0;
				// The cell snaps to the last cell of its width-sized block, counted from the
				// district's minimum. With width 2 and minX 3, cells 3 and 4 give 4, and cells 5
				// and 6 give 6.
				drawX2 = (cell[0] + unit.getWidth()-1) - ((cell[0] - minX) % unit.getWidth());
				drawY2 = (cell[1] + unit.getHeight()-1) - ((cell[1] - minY) % unit.getHeight());
			} else {
				// Outside a district, coordinates on a multiple of the size are shifted by half
				// the size.
				drawX2 = (cell[0] % unit.getWidth()==0)?(cell[0]+unit.getWidth()/2):cell[0];
				drawY2 = (cell[1] % unit.getHeight()==0)?(cell[1]+unit.getHeight()/2):cell[1];
			}

			int tempX = Game.toScreenX(drawX2, drawY2) + offX;
			int tempY = Game.toScreenY(drawX2, drawY2) + offY
					- (hoverTile != null ? hoverTile.getHeight() : 0);
			Unit unit2 = game.unitTypes[selectedIndex];

			game.drawChip(canvas, unit2, tempX, tempY, false, rotation);
		}
	}

	private void updateSelection(boolean force) {
		int[] cell = getPreviewPos();
		if (game.map.inBounds(cell[0], cell[1])) {
			MapTile hovered = game.map.tiles[cell[1]][cell[0]];
			// A different district under the cursor, or force, reselects it and resets
			// actionIndex. The blink restarts only when the district actually changes.
			if (force || hovered.overlay != null && hovered.overlay != game.selectedDistrict) {
				if (hovered.overlay != game.selectedDistrict)
					blinkTimer = 0;
			    actionIndex = 0;
				game.selectedDistrict = hovered.overlay;
			} else if (hovered.overlay == null && actionIndex == -1)
				game.selectedDistrict = null;
		}
	}

	private void setHighlight(MapTile hoverTile) {
		actionTimer = -1;
		activeZone = null;

		// hoverTile must not be null. The highlight is set only for districts whose kind differs
		// from bounceOrigin, and is cleared otherwise.
		if (hoverTile.overlay != null && hoverTile.overlay.getKind() != bounceOrigin) {
			actionTimer = 40;
			activeZone = hoverTile.overlay;
		}
	}

  private void drawMap(Canvas target) {
    stage=10;
    this.game.prepare();
    int[] bounds = this.game.status.values;
    stage=30;
    int[] curPos = this.getPreviewPos();
    boolean hasUnit = !(!this.game.map.inBounds(curPos[0], curPos[1]));
    boolean playing = !paused;
    // The buffer is the screen size divided by 0.6 plus one pixel, so a 480-pixel-wide screen gets
    // an 801-pixel-wide buffer. It is drawn scaled into the view at the end of this method.
    int neededWidth = (ScreenInfo.getWidth() * 100) / 60 + 1;
    int neededHeight = (ScreenInfo.getHeight() * 100) / 60 + 1;
    if (this.menu == null || this.menu.getWidth() != neededWidth || this.menu.getHeight() != neededHeight) {
      if (this.menu != null) {
        // keep the view centred on the same spot when the buffer size changes
        int oldWidth = this.getSpriteWidth();
        int oldHeight = this.getSpriteHeight();
        if (neededWidth > this.menu.getWidth()) {
          int newX = this.offsetX - (oldWidth - this.bottomRowIndex) / 2;
          this.moveCamera(newX, (this.bottomColIndex - oldHeight) / 2 + this.offsetY);
        } else {
          this.moveCamera((this.bottomRowIndex - oldWidth) / 2 + this.offsetX, this.offsetY - (oldHeight - this.bottomColIndex) / 2);
        }
      }

      // Each canvas is disposed before the image it came from is recycled.
      if (this.menu != null) {
        this.overlayCanvas.dispose();
        this.menu.recycle();
        this.frontBuffer.dispose();
        this.frontLayer.recycle();
        this.backBuffer.dispose();
        this.backLayer.recycle();
      }

      // RGB_565 has no alpha channel, and the overlay is filled black so areas the map does not
      // cover show black.
      this.menu = Image.create(neededWidth, neededHeight, false, Bitmap.Config.RGB_565);
      this.overlayCanvas = this.menu.getCanvas();
      this.overlayCanvas.setRGB(0, 0, 0);
      this.overlayCanvas.fillRect(0.0F, 0.0F, neededWidth, neededHeight);
      this.frontLayer = Image.create(neededWidth, neededHeight, false, Bitmap.Config.RGB_565);
      this.frontBuffer = this.frontLayer.getCanvas();
      this.frontLayer.reset();
      this.backLayer = Image.create(neededWidth, neededHeight, false, Bitmap.Config.RGB_565);
      this.backBuffer = this.backLayer.getCanvas();
      this.backLayer.reset();
      // These sizes are kept so the next rebuild can re-centre the camera against them.
      this.bottomRowIndex = this.getSpriteWidth();
      this.bottomColIndex = this.getSpriteHeight();
      this.resetCursor();
    }

    stage=40;
    // This list includes mode 11 for the backdrop and header. The map branch below excludes mode
    // 11, which draws its alternate view instead.
    if (this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 3 || this.mode == 4 || this.mode == 6 || this.mode == 7 || this.mode == 8 || this.mode == 9 || this.mode == 10 || this.mode == 11 || this.mode == 12) {
      if (this.controller.getCurrentTask() == this) {
        // When device flag 17 is set, the backdrop covers a 2000-pixel square with a derived
        // palette. Otherwise it fills the view below the header.
        if (ScreenInfo.isPressed(17)) {
          Backdrop.draw(target, 17, -1000, -1000, 2000, 2000, 0, Palette.getDefault().derive(40));
        } else {
          Backdrop.draw(target, 17, 0, 25, viewWidth, viewHeight, 0, Palette.getDefault());
        }
      }

      if (this.mode == 0) {
        Backdrop.draw(target, 4, 0, -200, viewWidth, 235, 22, Palette.create(32));
      }

      stage=50;
      if (ScreenInfo.getWidth() != this.game.headerImage.getWidth()) {
        this.buildPreview();
      }

      this.drawHud();
      this.drawCursorFrame();
      // The header strip is 25 pixels tall. Every visibility test below uses a view starting at y
      // 25.
      target.drawRegion(this.game.headerImage, (float)0, (float)0, 0, 0, this.game.headerImage.getWidth(), 25);
      // The gauge position and the last argument grow with status.values[1]. A value of 2 gives x
      // 53 and 5.
      this.game.uiSprites.drawGauge(target, 23 + this.game.status.values[1] * 15, (float)13, 151, this.game.status.values[1] * 2 + 1);
    }
    // viewWidth and viewHeight are static and are switched to the buffer size while drawing. Every
    // bounds check below therefore uses buffer coordinates, and the finally block restores the
    // saved values even when drawing throws.
    int rt_w = viewWidth;
    int rt_h = viewHeight;
    // the map is drawn into the off-screen buffer, using the buffer's size as view size meanwhile
    Canvas offscreen = target;
    // offscreen starts as target, so if beginOffscreen throws, endOffscreen still receives a
    // canvas in the finally block.
    try {
      offscreen = this.uiState.beginOffscreen(this.overlayCanvas);
      viewWidth = this.getSpriteWidth();
      viewHeight = this.getSpriteHeight();
      this.menu.reset();

      // The front layer is copied into the buffer at the same 25-pixel offset as the view.
      offscreen.drawRegion(this.frontLayer, 0.0F, 25.0F, 0, 25, viewWidth, viewHeight);
      if (this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 3 || this.mode == 4 || this.mode == 6 || this.mode == 7 || this.mode == 8 || this.mode == 9 || this.mode == 10 || this.mode == 12) {
        stage=70;

        // Screen position is world position minus the camera offset, shifted down 25 for the
        // header. x_diff and y_diff hold the same values.
        int rt_cam_x = 0 - this.offsetX;
        int rt_cam_y = 25 - this.offsetY;
        this.game.clearDrawList(0);
        int x_diff = 0 - this.offsetX;
        int y_diff = 25 - this.offsetY;
        // Tiles are diamonds, with grid (gx, gy) at screen (gx*20 - gy*20, gx*10 + gy*10), so (3,
        // 2) lands at (20, 50). The column range therefore comes from the top-left and
        // bottom-right corners, and the row range from the top-right and bottom-left corners. Four
        // extra cells are added for tall sprites, and the result is clamped to the map.
        int min_x = Game.max(this.game.toTile(this.offsetX, this.offsetY)[0], 0);
        int max_x = Game.min(this.game.toTile(viewWidth + this.offsetX, viewHeight + this.offsetY)[0] + 4, this.game.map.getWidth() - 1);
        int min_y = Game.max(this.game.toTile(viewWidth + this.offsetX, this.offsetY)[1], 0);
        int max_y = Game.min(this.game.toTile(this.offsetX, viewHeight + this.offsetY)[1] + 4, this.game.map.getHeight() - 1);
        stage=20;
        Unit2 u2;
        int sx;
        int sy;
        for(int i=0;i<this.game.entities.size();++i){
          u2=(Unit2)this.game.entities.elementAt(i);
          // visible is cleared for every entity each frame; the draw loop below skips entities
          // left false here.
          u2.visible=false;
          sx=(int)u2.posX+x_diff-40;
          sy=(int)u2.posY+y_diff-u2.level2-80;
          // The entity box is 80 wide from x-40 and 85 tall from y - level2 - 80. It is kept if
          // any part overlaps the view below the 25-pixel header.
          if(sx+80>=0 && 25<=sy+85 && viewWidth+0>=sx && viewHeight+25>=sy){
            u2.visible=true;
            u2.recordPosition();
            u2.updateSprite(x_diff, y_diff, min_x, min_y);
          }
        }
        MapTile tile = null;
        Unit tileUnit = null;

        if (hasUnit) {
          tile = this.game.map.tiles[curPos[1]][curPos[0]];
          // A tile covered by a multi-tile placement is redirected to the placement's anchor tile,
          // so the unit lookup reads the owning tile.
          if (tile.getPlacement() != null) {
            app.unit.Unit p = tile.getPlacement();
            tile = this.game.map.tiles[p.row][p.column];
          }

          // The unit shown for the cursor is taken in order: primary unit, then secondary unit,
          // then base unit.
          tileUnit = tile.getPrimaryUnit();
          if (tileUnit == null) {
            tileUnit = tile.getSecondaryUnit();
          }

          if (tileUnit == null) {
            tileUnit = tile.getBaseUnit();
          }
        }
        this.drawTiles(offscreen, min_x, max_x, min_y, max_y, tile);
        stage=270;


        Unit2 u;
        District _district;
        int _index;
        MapTile _squad;
        int i;
        // Squad icons show for 60 ticks out of every 600. Inside that window they bob one pixel,
        // switching every 12 ticks.
        if (this.mode == 0 && this.actionTimer2 % 600 < 60) {
          for(i=0;i<this.game.districts.size();++i){
            _district=(District)this.game.districts.elementAt(i);
            for(_index=0;_index<_district.groups.size();++_index){
              _squad=((Squad)_district.groups.elementAt(_index)).getTile();

              if (!BitUtils.testBits(_squad.optionMask, 256) && _squad.overlay.ownsCell(_squad)) {
                sx = _squad.screenX + rt_cam_x;
                sy = _squad.screenY + rt_cam_y + 10;
                int[] area = this.game.getBounds(this.game.uiSprites.parts[79], sx+20, sy+19-40);
                if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0], area[1], area[2], area[3])) {
                  this.game.addDraw(0, -1, sy+60, 79, 0, sx+20, sy+19-40+this.actionTimer2 / 12 % 2);
                }
              }
            }
          }
        }
        stage=280;
        if (playing) {
          for(i=0;i<this.game.map.placedItems.size();++i){
            app.unit.Unit placement = (app.unit.Unit)this.game.map.placedItems.elementAt(i);
            MapTile t = this.game.map.tiles[placement.row][placement.column];

            if (placement.mode != -1||placement.pendingTarget != -1) {
              sx = t.col;
              sy = t.row;
              int x_pos = t.screenX + rt_cam_x;
              int y_pos = t.screenY + rt_cam_y;
              Unit squadModel = placement.getType();
              int y_diff_custom = -30 - placement.getIconOffset();
              if (squadModel.hasFlag(2)) {
                y_diff_custom = -15;
              }

              int c_w = squadModel.getWidth();
              int c_h = squadModel.getHeight();
              // A footprint with more than one cell takes its size from shape, which is rows by
              // columns.
              if (squadModel.placementGrid.length * squadModel.placementGrid[0].length > 1) {
                c_w = squadModel.placementGrid[0].length;
                c_h = squadModel.placementGrid.length;
              }
              // This is the screen centre of a c_w by c_h footprint. With c_w 2 and c_h 1 the icon
              // shifts 10 left and 5 up.
              int _x = x_pos + (((c_h - 1) * 20) / 2 + (-((c_w - 1) * 20) / 2));
              int _y = -((c_w - 1) * 10) / 2 - (c_h - 1) * 10 / 2 + y_pos;
              if (this.mode == 0 && placement.mode != -1) {
                int[] area = this.game.getBounds(this.game.uiSprites.parts[79], _x + 20, _y + 19 + y_diff_custom);
                if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0], area[1], area[2], area[3])) {
                  this.game.addDraw(0, placement.itemOwner, _y + 60, 79, placement.mode, _x + 20, _y + 19 + y_diff_custom);
                }
              }

              if (placement.pendingTarget != -1 && placement.mode == -1) {
                // The id sy*100 + sx stays unique only while the column index is below 100.
                this.game.addDraw(19, sy * 100 + sx, _y + 41 + 19, placement.pendingTarget, placement.infoValue, _x - 8, _y - 41 - 2);
              }
            }
          }
        }
        stage=290;
        for(i=0;i<this.game.entities.size();++i){
          stage=300;
          u=(Unit2)this.game.entities.elementAt(i);
          u.update();
          // Entities culled above, or whose first command has -1 in slot 3, add nothing this
          // frame.
          if (!u.visible || u.frameData[0][3] == -1) {
            continue;
          }
          sx = u.averageX();
          sy = u.averageY();
          stage=310;
          MapTile unitTile = null;
          // unitTile is only assigned inside this exact condition. The same test at the later
          // overlay step reads it, so the two conditions must stay identical or unitTile is null
          // there.
          if (u.kind == 9 && BitUtils.testBits(u.flags2, 131072)) {
            int[] _t_c = this.game.toTile((int)u.posX, (int)u.posY);
            unitTile = this.game.map.tiles[_t_c[1]][_t_c[0]];
            int[] area = this.game.getBounds(this.game.mapSprites.parts[14], unitTile.screenX + rt_cam_x, unitTile.screenY + rt_cam_y);
            if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0], area[1], area[2], area[3])) {

              // Part 14 frame 0 goes one depth step below the unit. Its animated frames are added
              // one step above further down, so the unit sits between them.
              this.game.addLayeredDraw(3, 0, u.frameData[0][2] - 1, 14, 0, unitTile.screenX + rt_cam_x, unitTile.screenY + rt_cam_y, 0);
            }
          }
          stage=320;
          int[] area = u.getFootprint();
          if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0], area[1], area[2], area[3])) {
            if (u.buildCount != 0) {

              int[] __item = null;
              for (int j = 0; j < u.buildCount; ++j) {
                __item = u.frameData[j];
                // A command with owner -1 takes the entity's list index as its owner.
                if (__item[1] == -1) __item[1] = i;
                this.game.addDraw(__item[0], __item[1], __item[2], __item[3], __item[4], __item[5], __item[6]);
              }
              // Offsetting the depth by 1000 and 1001 keeps the marker and hearts sorted above the
              // unit. Mood is capped at 100, and 100/33 gives at most 3 hearts at x offsets -14, 0
              // and +14. Mood 70 gives 2 hearts, at -14 and 0.
              if (u.state == 1) {
                this.game.addDraw(3, 0, u.frameData[0][2] + 1000, 25, 0, u.frameData[0][5], u.frameData[0][6]);

                int x_pos = u.mood;
                if (x_pos >= 100)
                  x_pos = 100;
                int maxHeart = x_pos / 33;
                if (maxHeart > 3)
                  maxHeart = 3;
                for (int j = 0; j < maxHeart; ++j) {
                  int addX = 0;
                  if (j == 0)
                    addX = -14;
                  else if (j == 2) {
                    addX = 14;
                  }
                  this.game.addDraw(3, 0, u.frameData[0][2] + 1001, 24, 0, u.frameData[0][5] + addX, u.frameData[0][6]);
                }

              } else if (u.state == 0 && u.kind == 19) {
                this.game.addDraw(16, u.frameData[0][1], u.frameData[0][2] + 1000, 0, 0, u.frameData[0][5], u.frameData[0][6]);
              }
            }
          }
          stage=330;
          if (u.kind == 9 && BitUtils.testBits(u.flags2, 131072)) {
            // The overlay alternates between frames 1 and 2 every 8 ticks.
            int frame = u.frame / 8 % 2;
            int[] tileArea = this.game.getBounds(this.game.mapSprites.parts[14], unitTile.screenX + rt_cam_x, unitTile.screenY + rt_cam_y);
            if (Geometry.intersects(0, 25, viewWidth, viewHeight, tileArea[0], tileArea[1], tileArea[2], tileArea[3])) {
              this.game.addLayeredDraw(3, 0, u.frameData[0][2] + 1, 14, frame+1, unitTile.screenX + rt_cam_x, unitTile.screenY + rt_cam_y, 1);
            }
          }
          stage=340;
          if (u.kind == 9) {
            int[] _t_c = this.game.toTile((int)u.posX, (int)u.posY);
            MapTile _t = this.game.map.tiles[_t_c[1]][_t_c[0]];
            int max = this.game.uiSprites.parts[148].getFrameCount();
            // The offsets are decided in order: the flag, then action 0, then state 3, which
            // overrides both.
            int sub_x=20;
            int sub_y=-6;
            if(BitUtils.testBits(u.flags2, 131072)){
              sub_x=20;
              sub_y=-6;
            }else{
              sub_x=17;
              sub_y=-29;
            }
            if(u.kind==0){
              if(u.target==null){
                sub_x=17;
                sub_y=-11;
              } else{
                sub_x=17;
                sub_y=-13;
              }
            }
            if(u.state==3){
              sub_x=26;
              sub_y=-6;
            }
            area = this.game.getBounds(this.game.uiSprites.parts[148], _t.screenX + rt_cam_x+sub_x, _t.screenY + rt_cam_y+sub_y);
            if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0], area[1], area[2], area[3])) {
              // The frame wraps on the frame count of part 148, so any u.frame value is valid.
              this.game.addLayeredDraw(4, 0, u.frameData[0][2] + 1, 148, u.frame % max, _t.screenX + rt_cam_x+sub_x, _t.screenY + rt_cam_y+sub_y, 1);
            }
          }
          stage=350;
          if (u.emoteId != -1 && this.mode == 0) {
            if (playing) {
              int icon_x = u.charId + rt_cam_x;
              int icon_y = u.attrValue + rt_cam_y - 2+6;
              if (this.hoverEntity == u) {
                // The hovered entity's icon sits 6 pixels higher.
                icon_y -= 6;
              }
              int[] ___a=this.game.getBounds(this.game.uiSprites.parts[79], icon_x, icon_y);
              if (Geometry.intersects(0, 25, viewWidth, viewHeight,___a[0] , ___a[1], ___a[2], ___a[3])) {
                this.game.addIcon(u.iconType, sy + rt_cam_y + 60, u.emoteId, icon_x, icon_y);
              }
            }
          }
          stage=360;
          if (u.emoteId == -1 && u.actionAmount > 0) {
            int y_pos = sy + rt_cam_y;
            int[] bt=this.game.getBounds(this.game.uiSprites.parts[116], sx + rt_cam_x, y_pos-10);
            // The test box is widened by 10 pixels on each side.
            if (Geometry.intersects(0, 25, viewWidth, viewHeight, bt[0]-10,bt[1],bt[2]+20,bt[3])) {
              if (u.actionType == 4) {

                this.game.addDraw(14, i, y_pos + 60 + 1, 0, u.actionAmount, sx + rt_cam_x, y_pos-10);

              } else if (u.actionType == 6) {

                this.game.addDraw(15, i, y_pos + 60 + 1, 0, u.actionAmount, sx + rt_cam_x, y_pos-10);

              } else if (u.actionType == 7) {
                sx = u.charId + rt_cam_x;
                int temp_y = u.attrValue + rt_cam_y - 2+9;
                this.game.addDraw(21, i, y_pos + 60 + 1, 0, u.actionAmount, sx, temp_y);

              } else if (u.actionType == 8) {
                sx = u.charId + rt_cam_x;
                int temp_y = u.attrValue + rt_cam_y - 2+9;
                this.game.addDraw(22, i, y_pos + 60 + 1, 0, u.actionAmount, sx, temp_y);

              } else if (u.actionType == 9) {
                sx = u.charId + rt_cam_x;
                int temp_y = u.attrValue + rt_cam_y - 2+9;
                this.game.addDraw(23, i, y_pos + 60 + 1, 0, u.actionAmount, sx, temp_y);

              } else if (u.actionType == 10) {
                sx = u.charId + rt_cam_x;
                int temp_y = u.attrValue + rt_cam_y - 2+9;
                this.game.addDraw(24, i, y_pos + 60 + 1, 0, u.actionAmount, sx, temp_y);

              } else if (u.actionType == 5) {
                int x_pos = u.mood;
                if (x_pos >= 100)
                  x_pos = 100;
                int i14 = x_pos / 33;
                if (i14 > 3)
                  i14 = 3;
                // Extra hearts are drawn from the current count up to (mood + moodGain)/33. Mood
                // 40 with a gain of 30 gives a current count of 1 and a total of 2, so one heart
                // is drawn at offset 0.
                if (i14 < 3 && u.mood + u.moodGain >= 33) {
                  int total = (u.mood + u.moodGain) / 33;
                  for (; i14 < total; ++i14) {
                    int addX = 0;
                    if (i14 == 0)
                      addX = -14;
                    else if (i14 == 2) {
                      addX = 14;
                    }
                    this.game.addDraw(17, 0, y_pos + 60 + 1, 0, u.actionAmount, u.frameData[0][5] + addX, u.frameData[0][6]);
                  }
                }
              } else if (u.actionType == 11) {
                sx = u.charId + rt_cam_x;
                int temp_y = u.attrValue + rt_cam_y - 2+9;
                this.game.addDraw(25, i, y_pos + 60 + 1, 0, u.actionAmount, sx, temp_y);

              } else {
                // Unlisted effect types pass the type itself as the value.
                this.game.addDraw(13, i, y_pos + 60 + 1, 0, u.actionType, sx + rt_cam_x, y_pos - 10);

              }
            }
          }
          stage=370;
        }
        stage=380;
        // The first flush uses the mask with the 65789953 bits cleared, and the second flush uses
        // exactly those bits. Commands queued between the two flushes, including those from
        // drawUnit, are drawn over the first pass.
        this.game.sortDrawList(0);
        stage=390;
        this.game.flushDrawList(offscreen, 0, BitUtils.andNot(-1, 65789953));
        stage=400;

        this.game.updateMarkers();
        for(i=0;i<this.game.markers.size();++i){
          int[] s = (int[])this.game.markers.elementAt(i);
          MapTile t = this.game.map.tiles[s[1]][s[0]];
          sx = t.screenX + rt_cam_x;
          sy = t.screenY + rt_cam_y;
          // The marker bobs one pixel every 8 ticks.
          this.game.drawMarker(offscreen, sx, sy - 12 - this.animTick / 8 % 2, 8);
        }

        // These lists are walked backwards so that removeElementAt does not skip the next entry.
        for(i=this.game.popups.size()-1;i>=0;--i){
          int[] s = (int[])this.game.popups.elementAt(i);
          int _column = s[0];
          int _square = s[1];
          sx = s[2];
          MapTile t = this.game.map.tiles[_square][_column];
          int x_pos = t.screenX + rt_cam_x + 20;
          // s[3] is the popup's age. The y offset alternates between 0 and 1 every 10 ticks, and
          // the popup is removed at age 80.
          int y_pos = t.screenY + rt_cam_y + s[3] % 20 / 10 - 5;
          int[] area = this.game.getBounds(this.game.uiSprites.parts[79], x_pos, y_pos);
          if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0],  area[1],  area[2],  area[3])) {

            this.game.drawMarker(offscreen, x_pos, y_pos, 6);
            this.game.mapSprites.parts[88].draw(offscreen, x_pos - 24, y_pos - 22, this.game.mapSprites.bitmap, 0);
            this.game.drawNumber(offscreen, 20, "", sx, String.valueOf(';'), x_pos - 6, y_pos - 18, 1);
          }
          ++s[3];
          if (s[3] >= 80) {
            this.game.popups.removeElementAt(i);
          }

        }
        stage=410;

        stage=420;
        boolean center_cur = tile != null;
        if (center_cur) {
          if (this.mode == 0 || this.mode == 3) {
            center_cur = false;
            center_cur = this.hoverEntity == null && tileUnit != null && BitUtils.testBits(tileUnit.flags, 32);
          } else if (this.mode == 9) {
            center_cur = false;
          }
        }

        stage=430;
        if (this.mode == 6 || this.mode == 1 || this.mode == 7 || this.mode == 8 || this.mode == 4) {
          // frame cycles 0 to 19. The mode 4 selection below shows only for values 10 and up, so
          // it blinks every 10 ticks.
          this.frame = (this.frame + 1) % 20;
        }

        // && binds tighter than ||, so mode 1 always draws the unit, while mode 8 needs a
        // hoverTile. The same grouping applies to mode 8 in the candidate-tile check below.
        if (this.mode == 1 || this.mode == 8 && this.hoverTile != null) {
          this.drawUnit(offscreen, curPos, rt_cam_x, rt_cam_y, tile);

        }

        stage=440;
        this.game.sortDrawList(0);
        this.game.flushDrawList(offscreen, 0, 65789953);
        stage=450;

        if (this.mode == 1 || this.mode == 7) {
          // This is the same grid-to-screen mapping used for tiles.
          int i11 = curPos[0] * 20 - curPos[1] * 20;
          int y_pos = curPos[1] * 10 + curPos[0] * 10;
          int draw_x = i11 + rt_cam_x;
          int draw_y = y_pos + rt_cam_y;
          Unit unit_1 = this.game.unitTypes[this.selectedIndex];
          int unit_frame = this.selectedIndex;
          int l_idx = this.game.unitTypes[unit_frame].repairRate;
          // A unit type without a base index uses its own index for the stock lookup.
          if (l_idx == -1) {
            l_idx = unit_frame;
          }

          int frameCount = this.game.stock[l_idx];
          if (unit_1.hasFlag(64)) {
            this.game.drawText(offscreen, 4, ":" + frameCount, draw_x + 40 + 11, draw_y - 14, 4);
          }
        }
        stage=460;
        int l = 0;
        int _len_ = 0;

        for(i=this.game.effects.size()-1;i>=0;--i){
          int[] s = (int[])this.game.effects.elementAt(i);
          // A negative s[2] delays the effect. It still counts up each frame and is removed after
          // the last frame of part 5.
          if (s[2] >= 0) {
            l = s[0] + rt_cam_x;
            _len_ = s[1] + rt_cam_y;
            int[] area = this.game.getBounds(this.game.mapSprites.parts[5], l, _len_);
            if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0], area[1], area[2], area[3])) {
              this.game.mapSprites.parts[5].draw(offscreen, l, _len_, this.game.mapSprites.bitmap, s[2]);
            }
          }
          ++s[2];
          if (s[2] >= this.game.mapSprites.parts[5].getFrameCount()) {
            this.game.effects.removeElementAt(i);
          }

        }
        stage=470;
        int _index_0;
        int _track;
        for(i=this.game.openings.size()-1;i>=0;--i){
          int[] s = (int[])this.game.openings.elementAt(i);
          _index = s[0];
          _track = s[1];
          int alpha = s[3];
          // The sound plays only on the tick where s[2] is 1. Drawing starts once s[2] reaches 24,
          // and s[3] is the opening's animation frame.
          if (s[2] == 1) {
            this.game.playSound(20);
          }
          ++s[2];
          if (s[2] >= 24) {
            _squad = this.game.map.tiles[_track][_index];
            for(_index_0=0;_index_0<_squad.marker.tiles.size();++_index_0){
              MapTile squadTile = (MapTile)_squad.marker.tiles.elementAt(_index_0);
              int i11 = Squad.tileFrame(squadTile.col, squadTile.row);
              sx = squadTile.screenX + rt_cam_x;
              sy = squadTile.screenY + rt_cam_y;
              Unit unit = squadTile.getTileUnit();
              int[] area = this.game.getBounds(this.game.unitSprites.parts[unit.imageIndex], sx, sy);
              if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0], area[1], area[2], area[3])) {
                stage=270;
                this.game.unitSprites.parts[32].drawWithMode(offscreen, sx, sy, this.game.unitSprites.bitmap, i11, 1);
                stage=271;
              }

            }

            sx = _squad.screenX + rt_cam_x;
            sy = _squad.screenY + rt_cam_y;
            int[] area = this.game.getBounds(this.game.mapSprites.parts[17], sx, sy);
            if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0], area[1], area[2], area[3])) {
              stage=272;
              this.game.mapSprites.parts[17].draw(offscreen, sx, sy, this.game.mapSprites.bitmap, alpha);
              stage=273;
            }

            ++s[3];
            if (s[3] > this.game.mapSprites.parts[17].getFrameCount() - 1) {
              this.game.openings.removeElementAt(i);
            }
          }
        }

        stage=480;
        stage=490;
        stage=500;
        MapTile f3;
        // The first and last highlighted cells give opposite corners of the w by h diamond
        // outlined below.
        if (this.mode == 4 && this.findHighlightedTiles().size() > 0) {
          int x = ((int[])this.findHighlightedTiles().firstElement())[0];
          int y = ((int[])this.findHighlightedTiles().firstElement())[1];
          int x1 = ((int[])this.findHighlightedTiles().lastElement())[0];
          int y1 = ((int[])this.findHighlightedTiles().lastElement())[1];
          f3 = this.game.map.tiles[y][x];
          sx = f3.screenX + rt_cam_x;
          sy = f3.screenY + rt_cam_y;
          int w = x1 - x + 1;
          int h = y1 - y + 1;
          offscreen.setColor(Game.lineColor);
          offscreen.drawLine(sx + 20 - 1, sy, sx - (h - 1) * 20, sy + h * 10 - 1);
          offscreen.drawLine(sx + 20, sy, sx + (w + 1) * 20 - 1, sy + w * 10 - 1);
          offscreen.drawLine(sx + (w + 1) * 20 - 1, sy + w * 10 - 1, sx + (w + 1) * 20 - h * 20, sy + w * 10 - 1 + h * 10);
          offscreen.drawLine(sx + (w + 1) * 20 - h * 20 - 1, sy + w * 10 - 1 + h * 10 - 1, sx - (h - 1) * 20, sy + h * 10 - 1);
        }

        stage=510;
        if (this.mode == 6 || this.mode == 7 || this.mode == 5 || this.mode == 8 && this.hoverTile != null) {
          if (hasUnit && this.candidateTiles != null) {
            for(i=0;i<this.candidateTiles.size();++i){
              f3 = (MapTile)this.candidateTiles.elementAt(i);
              sx = f3.screenX + rt_cam_x;
              sy = f3.screenY + rt_cam_y - f3.getElevation();
              if (f3.col == curPos[0] && f3.row == curPos[1]) {
                this.game.mapSprites.parts[11].draw(offscreen, sx, sy, this.game.mapSprites.bitmap, 0);
              } else {
                this.game.mapSprites.parts[11].draw(offscreen, sx, sy, this.game.mapSprites.bitmap, 1);
              }
            }
          }
        }
        stage=520;
        if (this.mode == 6 || this.mode == 7) {
          this.drawUnit(offscreen, curPos, rt_cam_x, rt_cam_y, tile);

        }

        stage=530;
        if (playing) {
          this.game.drawOverlays(offscreen, -rt_cam_x, -rt_cam_y);
        }
        stage=540;
        if (Game.isActive(this) && !this.dirty && playing && this.hoverEntity != null) {
          this.game.uiSprites.drawIcon(offscreen, (int)this.hoverEntity.posX + rt_cam_x, (int)(this.hoverEntity.posY - 32.0F - this.hoverEntity.level2 + rt_cam_y), 36);
        }
        stage=550;
        if (center_cur && this.mode == 4) {
          stage=560;
          if (tile != null && this.frame >= 10) {
            Unit tempUnit = this.game.unitTypes[this.selectedIndex];
            // The cursor is snapped to the last cell of the footprint-aligned block. For width 2,
            // columns 4 and 5 both map to column 5.
            int i11 = curPos[0] + tempUnit.getWidth() - 1 - curPos[0] % tempUnit.getWidth();
            int v17 = curPos[1] + tempUnit.getHeight() - 1 - curPos[1] % tempUnit.getHeight();
            MapTile f2 = this.game.map.tiles[v17][i11];
            Game.drawSelection(offscreen, f2.screenX + rt_cam_x, f2.screenY + rt_cam_y - f2.getElevation(), this.game.mapSprites, 0, this.actionTimer2 / 4 % 2, 2, 2);
          }
        } else if (center_cur && (this.cursorTimer > 0 && playing || this.mode == 2 || this.mode == 1 || this.mode == 5 || this.mode == 8)) {
          stage=570;
          if (tile != null) {
            Unit selectedUnit = null;
            if (this.mode == 8) {
              if (this.hoverTile == null) {
                selectedUnit = tileUnit;
              } else {
                selectedUnit = this.game.unitTypes[this.selectedIndex];
              }
            } else if (this.mode == 0) {
              selectedUnit = tileUnit;
            } else if (this.mode == 2) {
              selectedUnit = tile.getPrimaryUnit();
              if (selectedUnit == null) {
                selectedUnit = tile.getSecondaryUnit();
              }
            } else if (this.mode == 5) {
              selectedUnit = tile.getBaseUnit();
            } else if (this.mode == 10 || this.mode == 12) {
              selectedUnit = null;
            } else {
              selectedUnit = this.game.unitTypes[this.selectedIndex];
            }

            stage=571;
            int i11 = tile.col;
            int v17 = tile.row;
            if (selectedUnit != null) {
              int x = tile.overlay != null ? tile.overlay.minX : 0;
              int y1 = tile.overlay != null ? tile.overlay.minY : 0;
              // This is the same snapping as above, but aligned to the region origin instead of to
              // zero when the tile belongs to a region.
              i11 = curPos[0] + selectedUnit.getWidth() - 1 - (curPos[0] - x) % selectedUnit.getWidth();
              v17 = curPos[1] + selectedUnit.getHeight() - 1 - (curPos[1] - y1) % selectedUnit.getHeight();
            }

            stage=572;
            f3 = this.game.map.tiles[v17][i11];
            stage=573;
            // In mode 8, an unreachable snapped cell clears the selection, so no frame is drawn
            // for it.
            if (this.mode == 8 && !this.reachable[v17][i11]) {
              selectedUnit = null;
            }

            stage=574;
            if (selectedUnit != null) {
              if (this.mode == 2 || this.mode == 5) {
                if (this.reachable[v17][i11]) {
                  Game.drawSelection(offscreen, f3.screenX + rt_cam_x, f3.screenY + rt_cam_y - f3.getElevation(), this.game.uiSprites, 23, this.actionTimer2 / 4 % 2, selectedUnit.getWidth(), selectedUnit.getHeight());
                }
              } else {
                Game.drawSelection(offscreen, f3.screenX + rt_cam_x, f3.screenY + rt_cam_y - f3.getElevation(), this.game.mapSprites, 0, this.actionTimer2 / 4 % 2, selectedUnit.getWidth(), selectedUnit.getHeight());
                // busyTimer counts down once per frame while it is 0 or more, and stops at -1.
                if (this.busyTimer >= 0) {
                  if (selectedUnit.showsMarker()) {
                    this.game.uiSprites.parts[147].draw(offscreen, f3.screenX + rt_cam_x, f3.screenY + rt_cam_y - f3.getElevation(), this.game.uiSprites.bitmap, this.iconFrame);
                  }
                  --this.busyTimer;
                }
              }
            }
            stage=575;
            if (this.mode == 2) {
              this.game.uiSprites.parts[11].draw(offscreen, tile.screenX + rt_cam_x, tile.screenY + rt_cam_y - tile.getElevation(), this.game.uiSprites.bitmap, this.actionTimer2 / 4 % 2);
            } else if (this.mode == 5) {
              this.game.uiSprites.parts[13].draw(offscreen, tile.screenX + rt_cam_x, tile.screenY + rt_cam_y - tile.getElevation(), this.game.uiSprites.bitmap, this.iconFrame);
            } else if (this.mode == 8) {
              this.game.mapSprites.parts[13].draw(offscreen, f3.screenX + rt_cam_x, f3.screenY + rt_cam_y - f3.getElevation(), this.game.mapSprites.bitmap, 0);
            }
          }
        }

        stage=580;
        boolean invalid = false;
        if (Game.isActive(this) && !this.dirty && playing) {
          int _sx = curPos[0];
          int _sy = curPos[1];
          invalid = false;
          // In placement-style modes, the cursor icon shows state 1 when the cursor is off the map
          // or on an unreachable cell. In mode 1 any pending placeCount overrides this.
          if ((this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 4 || this.mode == 6 || this.mode == 7 || this.mode == 8) && (!hasUnit || !this.reachable[_sy][_sx])) {
            invalid = true;
          }

          if (this.mode == 1 && this.placeCount > 0) {
            invalid = false;
          }
          // This is true for every mode except 0, where it needs cursorTimer above zero.
          if (this.mode != 0 || this.mode == 0 && this.cursorTimer > 0) {
            this.game.uiSprites.drawIconState(offscreen, this.game.status.values[4] + rt_cam_x, this.game.status.values[5] + rt_cam_y, 35, invalid ? 1 : 0);
          }
        }
      } else if (this.mode == 11) {
        stage=590;
        this.drawAlternateView(offscreen);
      }
    } finally {
      this.uiState.endOffscreen(offscreen);
      viewWidth = rt_w;
      viewHeight = rt_h;
      target.setBackground(0, 255, 0);
      // The clip keeps the scaled buffer out of the header strip.
      target.clipRect((float)0, (float)25, viewWidth, viewHeight);
      target.drawScaled(this.menu, (float)0, (float)25, viewWidth, viewHeight, 0, 25, this.getSpriteWidth(), this.getSpriteHeight());
      target.resetClip();
    }
    // The panel is drawn after the clip is reset, so it can cover the whole screen.
    this.drawPanel(target);
  }

    /**
     * Draws the map's overlays, info bars, menus and buttons for the current mode. stage is
     * updated as each section is reached.
     */
    private void drawPanel(Canvas canvas) {
        // This local shadows the field of the same name: it reads status value 10 and only drives
        // the fade of the room panel, while the field this.paused feeds running below.
        boolean paused = this.game.status.values[10] != 0;
        int[] pos = getPreviewPos();
        boolean isObstacle = !this.game.map.isPlaceable(pos[0], pos[1]);
        boolean running = !this.paused;
        canvas.setClip(0.0F, 25.0F, viewWidth, viewHeight);

        //========== 拖拽时的滚动箭头 ==========
        if ((mode == 1 || mode == 7 || mode == 2 || mode == 6 || mode == 5 || mode == 4)
                && ScreenInfo.isPressed(17) && !this.active && this.attacking) {
            // dragSteps counts draws while the drag is held; the arrows stay fully opaque for 20
            // steps, are then interpolated from 255 toward 0 over the next 20, and are skipped
            // once alpha is no longer positive.
            int steps = ++this.dragSteps;
            int alpha = 255;
            if (steps > 20) {
                alpha = Tween.interpolate(255, 0, 20, steps - 20, 0);
            }
            if (alpha > 0) {
                canvas.setBlend(1, alpha);
                int[] cursor = getPreviewPos();
                int[] screenPos = this.game.toScreen(cursor[0], cursor[1]);
                // Scale is a percentage applied after removing the scroll offset; the multiply
                // happens before the integer division. Example: tile x 100, offset 40, scale 150
                // gives (100 + 20 - 40) * 150 / 100 = 120, and the +25 moves below the top strip.
                int cursorX = (screenPos[0] + 20 - this.offsetX) * this.scale / 100 + 0;
                int cursorY = (screenPos[1] + 10 - this.offsetY) * this.scale / 100 + 25;
                this.game.frameSprites.drawSprite(canvas, cursorX + 40, cursorY - 20, 122, 0);
                this.game.frameSprites.drawSprite(canvas, cursorX + 40, cursorY + 20, 122, 1);
                this.game.frameSprites.drawSprite(canvas, cursorX - 40, cursorY + 20, 122, 2);
                this.game.frameSprites.drawSprite(canvas, cursorX - 40 - 2, cursorY - 20 - 7, 122, 3);
                canvas.resetBlend();
            }

            int touchX = ScreenInfo.touchX;
            int touchY = ScreenInfo.touchY;
            int width = viewWidth;
            int height = viewHeight - 22;

            // A touch within 24 px of an edge shows that edge's scroll hint; the top test uses 49
            // because the view starts at y 25 (25 + 24). height excludes the 22 px info bar.
            if (touchY < 49) {
                // The fourth argument 0 to 3 picks the top, right, bottom or left edge and matches
                // the arrow frame drawn beside it.
                Game.drawEdge(canvas, 0, 25, this.game.frameSprites.sprites[120], 0, width, -1);
                this.game.frameSprites.drawSprite(canvas, width / 2 + 0, 25.0F, 121, 0);
            }
            if (touchX > width + 0 - 24) {
                Game.drawEdge(canvas, width + 0, 25, this.game.frameSprites.sprites[120], 1, -1, height);
                this.game.frameSprites.drawSprite(canvas, width + 0, height / 2 + 25, 121, 1);
            }
            if (touchY > height + 25 - 24) {
                Game.drawEdge(canvas, 0, height + 25, this.game.frameSprites.sprites[120], 2, width, -1);
                this.game.frameSprites.drawSprite(canvas, width / 2 + 0, height + 25, 121, 2);
            }
            if (touchX < 24) {
                Game.drawEdge(canvas, 0, 25, this.game.frameSprites.sprites[120], 3, -1, height);
                this.game.frameSprites.drawSprite(canvas, 0.0F, height / 2 + 25, 121, 3);
            }
        }
        canvas.resetClip();

        // viewWidth and viewHeight are static and shared, so they are switched to the real screen
        // size for the rest of this method and restored only at the very end; code drawn from here
        // on, and anyone reading them meanwhile, sees the screen size, not the 240x215 map view.
        int savedWidth = viewWidth;
        int savedHeight = viewHeight;
        int screenHeight = ScreenInfo.getHeight();
        int screenWidth = ScreenInfo.getWidth();
        viewWidth = screenWidth;
        viewHeight = screenHeight;

        int barRight;
        int barLeft;
        // Layout mode 2 insets the info bar by the side width on both sides, with 3 extra pixels
        // on the right.
        if (StatusOverlay.getInstance().getLayoutMode() == 2) {
            barLeft = ScreenInfo.getSideWidth() + 0;
            barRight = screenWidth - (ScreenInfo.getSideWidth() + 3);
        } else {
            barRight = screenWidth;
            barLeft = 0;
        }

        //========== 示意图 ==========
        if (mode == 11) {
            // The diagram draws in a 240x240 area centred on the screen; x 120 is that area's
            // centre. The previous origin is put back afterwards.
            int originX = canvas.getTranslate();
            int originY = canvas.getTranslateY();
            canvas.setOrigin(ScreenInfo.getWidth() / 2 - 120, ScreenInfo.getHeight() / 2 - 120);
            String title = StringUtil.format("<0> 示意图", this.game.status.texts[0]);
            canvas.setColor(Game.textColor);
            canvas.drawString(title, 120.0F, 218.0F, 2);
            canvas.setOrigin(originX, originY);
        }

        canvas.setClip(0.0F, 25.0F, screenWidth, screenHeight);
        // stage records how far drawing has progressed
        this.stage = 600;

        //========== 状态面板 ==========
        if (Game.isActive(this) && (mode == 0 || mode == 3 || mode == 11)) {
            if (this.game.selectedDistrict != null) {
                this.stage = 610;
                int panelX;
                // blinkTimer 0, 1 and 2 slide the room panel in from -55, -45 and -16; every later
                // value rests it at 0. All room-panel parts use panelX, so they move together.
                if (blinkTimer == 0) {
                    panelX = -55;
                } else if (blinkTimer == 1) {
                    panelX = -45;
                } else if (blinkTimer == 2) {
                    panelX = -16;
                } else {
                    panelX = 0;
                }
                this.game.frameSprites.sprites[15].draw(canvas, panelX + 1, 26.0F, this.game.frameSprites.images, 0);
                this.game.drawNumber(canvas, 6, (long) this.game.getRoomNumber(this.game.selectedDistrict), panelX + 30, 29, 4);
                this.stage = 620;

                //========== 房间信息面板 ==========
                if (this.blinkTimer != -1 && this.blinkTimer > 0) {
                    // Past 42 the panel fades by 19 per tick while paused: blinkTimer 43 gives
                    // fade 19 and alpha 236, 55 gives fade 247 and alpha 8.
                    if (paused && blinkTimer > 42) {
                        int fade = (blinkTimer - 42) * 19;
                        canvas.setFade(1, 255 - fade, fade);
                    }

                    int size = this.game.selectedDistrict.units.size();
                    if (size > 0) {
                        Game.drawGradientBox(canvas, panelX + 63, 26, 53, 17, Canvas.rgb(63, 159, 255),
                                Canvas.rgb(63, 255, 159), Canvas.rgb(0, 160, 160));
                        String owner = StringUtil.format("<0>家", ((app.unit.Unit2) this.game.selectedDistrict.units.firstElement()).getPrefix());
                        canvas.setColor(Game.affordableColor);
                        canvas.drawString(owner, panelX + 89, 29.0F, 2);
                    }

                    // An empty room still draws one row, the "空室" row.
                    int rows = size == 0 ? 1 : size;
                    int rowY = 44;
                    int lastHeight = 0;
                    for (int row = 0; row < rows; row++) {
                        if (this.game.selectedDistrict.units.size() > 0) {
                            app.unit.Unit2 resident = (app.unit.Unit2) this.game.selectedDistrict.units.elementAt(row);

                            // Residents with flag 512 and a festival get a 23 px festival row;
                            // everyone else gets an 18 px plain row.
                            if (BitUtils.testBits(resident.flags2, 512) && resident.festivalIndex != -1) {
                                Festival festival = this.game.festivals[resident.festivalIndex];

                                Game.fillRect(canvas, panelX + 1, rowY, 72, 24, Canvas.rgb(1, 45, 117));
                                canvas.pushClip(panelX + 1 + 1, rowY + 1, 70.0F, 22.0F);

                                int sceneX = panelX + 1 + 1;
                                // Three 30 px scene tiles cover 90 px, which the 70 px clip above
                                // trims to the box.
                                for (int tileIndex = 0; tileIndex < 3; tileIndex++) {
                                    this.game.frameSprites.sprites[22].drawFrame(canvas, tileIndex * 30 + sceneX, rowY + 1 + 35 - 13, this.game.frameSprites.images, festival.sceneFrame, 0);
                                }
                                canvas.popClip();

                                int faceX = panelX + 9 + 3;
                                if (festival.kind == 4) {
                                    faceX += 11;
                                }

                                resident.draw(canvas, faceX, rowY + 23 + resident.panelHeight, 1, -1);

                                // The companion is read only when its index lies inside the
                                // companions array and the slot is filled.
                                if ((festival.kind == 1 || festival.kind == 2)
                                        && resident.agStat != -1 && resident.agStat < resident.children.length
                                        && resident.children[resident.agStat] != null) {
                                    app.unit.Unit3 companion = resident.children[resident.agStat];
                                    companion.draw(canvas, faceX + 17 + 10, rowY + 23 + companion.panelHeight, 2, -1);
                                    this.game.drawItemIcon(canvas, panelX + 1 + 35 + 10, rowY + 14, companion.itemId);
                                }

                                this.game.uiSprites.sprites[157].draw(canvas, panelX + 61 + 10, rowY + 2, this.game.uiSprites.images, festival.titleFrame);

                                rowY += 23;
                                lastHeight = 23;
                            } else {
                                // A plain row right after a festival row gets a 2 px gap.
                                if (lastHeight == 23) {
                                    rowY += 2;
                                }

                                Game.drawGradientBox(canvas, panelX + 1, rowY, 72, 17, Canvas.rgb(42, 235, 223),
                                        Canvas.rgb(12, 96, 80), Canvas.rgb(10, 79, 68));
                                resident.draw(canvas, panelX + 9, rowY + 15 + resident.panelHeight, 1, -1);
                                canvas.setColor(Game.textColor);
                                canvas.drawString(resident.getName(), panelX + 15 + 3, rowY + 3, 1);

                                rowY += 18;
                                lastHeight = 18;
                            }
                        } else {
                            Game.drawGradientBox(canvas, panelX + 1, rowY, 62, 17, Canvas.rgb(42, 235, 223),
                                    Canvas.rgb(12, 96, 80), Canvas.rgb(10, 79, 68));
                            this.game.frameSprites.sprites[16].draw(canvas, panelX + 1, rowY, this.game.frameSprites.images, 0);
                            canvas.setColor(Game.alertColor);
                            canvas.drawString("空室", panelX + 20, rowY + 3, 1);

                            rowY += 18;
                            lastHeight += 18;
                        }
                    }

                    // The fade is reset whenever paused, which covers every case where it was set
                    // above.
                    if (paused) {
                        canvas.setFade(0, 255, 0);
                    }
                }
            }
            this.stage = 630;

            // Only people of kind 1 are counted; the counter is hidden when there are none.
            // viewHeight is the screen height here.
            if (this.game.status.values[19] != 0) {
                int staffCount = 0;
                for (int index = 0; index < this.game.people.size(); index++) {
                    if (((app.unit.Unit2) this.game.people.elementAt(index)).kind == 1) {
                        staffCount++;
                    }
                }

                if (staffCount > 0) {
                    this.game.frameSprites.sprites[19].draw(canvas, 0.0F, viewHeight + 25, this.game.frameSprites.images, 0);
                    this.game.drawNumber(canvas, 6, (long) staffCount, 54, viewHeight + 25 - 13, 4);
                }
            }

            this.stage = 640;
        }

        //========== 操作菜单 ==========
        this.stage = 650;
        if (mode == 1 || mode == 7) {
            //========== 建造模式菜单 ==========
            this.stage = 660;
            Unit unit = this.game.unitTypes[this.selectedIndex];
            String name = unit.name;
            int price = unit.price;
            // When a built version of the blueprint exists, its price replaces the unit's own.
            int builtIndex = Game.findBuiltIndex(unit.blueprintId);
            if (builtIndex != -1) {
                price = this.game.unitTypes[builtIndex].price;
            }
            this.stage = 670;
            this.game.drawInfoBar(canvas, barLeft, screenHeight - 22, barRight);

            // A positive baseX shows the "under construction" text instead of placement details.
            if (this.baseX > 0) {
                String text = name + "建筑中";
                canvas.setColor(Game.textColor);
                canvas.drawText(text, barLeft + 8, screenHeight - 17 + 1);
            } else if (!isObstacle && this.reachable[pos[1]][pos[0]]) {
                canvas.setColor(Game.textColor);
                canvas.drawText(StringUtil.format("<0>  住所(" + pos[0] + "," + pos[1] + ")", name), barLeft + 8, screenHeight - 17 + 1);

                // A price of -1 means no price is shown.
                if (price != -1) {
                    String priceText = GameScreen.formatPrefixed("万", price);
                    // The price turns red only when it exceeds the funds; an exact match counts as
                    // affordable.
                    if (price > this.game.status.longs[0]) {
                        canvas.setColor(Game.alertColor);
                    } else {
                        canvas.setColor(Game.affordableColor);
                    }
                    canvas.drawString(priceText, barRight - 8, screenHeight - 17 + 1, 4);
                }
            } else {
                canvas.setColor(Game.textColor);
                canvas.drawText(name, barLeft + 8, screenHeight - 17 + 1);
                canvas.drawString("不能在那里建造", barRight - 5, screenHeight - 17 + 1, 4);
            }
            this.stage = 680;
            if (!isObstacle) {
                app.unit.MapTile tile = this.game.map.tiles[pos[1]][pos[0]];
                if (tile != null && tile.overlay != null) {
                    this.game.frameSprites.sprites[15].draw(canvas, 1.0F, 26.0F, this.game.frameSprites.images, 0);
                    int districtId = this.game.getRoomNumber(tile.overlay);
                    this.game.drawNumber(canvas, 6, (long) districtId, 30, 29, 4);
                    this.game.frameSprites.sprites[12].draw(canvas, 64.0F, 26.0F, this.game.frameSprites.images, 0);
                    int freeSpace = tile.overlay.availableSpace();
                    // Negative free space is shown as 0.
                    int shown = freeSpace < 0 ? 0 : freeSpace;
                    this.game.drawNumber(canvas, 21, (long) shown, 104, 30, 4);
                }
            }
        }
        this.stage = 690;
        if (mode == 2) {
            //========== 拆除模式菜单 ==========
            this.stage = 700;
            this.game.drawInfoBar(canvas, barLeft, screenHeight - 22, barRight);
            int cost;
            // dragX -1 means no drag area: the cost is for the single tile under the cursor;
            // otherwise it is the sum for the dragged selection.
            if (this.dragX == -1) {
                app.unit.MapTile tile = null;
                if (!isObstacle) {
                    tile = this.game.map.tiles[pos[1]][pos[0]];
                }
                String targetName;
                if (tile != null && tile.getType() != null && this.reachable[pos[1]][pos[0]]) {
                    Unit target = tile.getType();
                    // The top object's type takes precedence over the building; if that type is
                    // null, the object's base type is used instead.
                    if (tile.getTopObject() != null) {
                        target = tile.getTopObject().getType();
                    }
                    if (target == null && tile.getType() != null) {
                        target = tile.getType().getBaseType();
                    }
                    targetName = target.name;
                    cost = target.removeCost;
                } else {
                    cost = -1;
                    targetName = null;
                }
                if (targetName != null) {
                    canvas.setColor(Game.textColor);
                    canvas.drawText("『" + targetName + "』撤除", barLeft + 8, screenHeight - 17 + 1);
                }
            } else {
                canvas.setColor(Game.textColor);
                canvas.drawText("想要撤除哪里?", barLeft + 8, screenHeight - 17 + 1);
                cost = sumValue(this.selectedSlot);
            }
            //显示拆除费用
            this.stage = 710;
            // Both -1 (nothing to remove) and 0 hide the cost.
            if (cost > 0) {
                String costText = StringUtil.format("费用 <0>", GameScreen.formatPrefixed("万", cost));
                if (cost > this.game.status.longs[0]) {
                    canvas.setColor(Game.alertColor);
                } else {
                    canvas.setColor(Game.affordableColor);
                }
                canvas.drawString(costText, barRight - 8, screenHeight - 17 + 1, 4);
            }

        } else if (mode == 5) {
            //========== 拆除模式菜单 ==========
            this.stage = 700;
            this.game.drawInfoBar(canvas, barLeft, screenHeight - 22, barRight);
            int cost;
            if (this.dragX == -1) {
                app.unit.MapTile tile = null;
                if (!isObstacle) {
                    tile = this.game.map.tiles[pos[1]][pos[0]];
                }
                String targetName;
                // This mode targets fixtures, looked up in order: object type, wall item, then
                // floor item.
                if (tile != null && tile.getFixture() != null && this.reachable[pos[1]][pos[0]]) {
                    Unit target = tile.getFixture();
                    if (tile.getType() != null) {
                        target = tile.getType().getBaseType();
                    }
                    if (target == null && tile.getTopType() != null) {
                        target = tile.getTopType();
                    }
                    if (target == null && tile.getBottomType() != null) {
                        target = tile.getBottomType();
                    }
                    targetName = target.name;
                    cost = target.removeCost;
                } else {
                    cost = -1;
                    targetName = null;
                }
                if (targetName != null) {
                    canvas.setColor(Game.textColor);
                    canvas.drawText("『" + targetName + "』撤除", barLeft + 8, screenHeight - 17 + 1);
                }
            } else {
                canvas.setColor(Game.textColor);
                canvas.drawText("想要撤除哪里?", barLeft + 8, screenHeight - 17 + 1);
                cost = sumValue(this.selectedSlot);
            }
            //显示拆除费用
            this.stage = 710;
            if (cost > 0) {
                String costText = StringUtil.format("费用 <0>", GameScreen.formatPrefixed("万", cost));
                if (cost > this.game.status.longs[0]) {
                    canvas.setColor(Game.alertColor);
                } else {
                    canvas.setColor(Game.affordableColor);
                }
                canvas.drawString(costText, barRight - 8, screenHeight - 17 + 1, 4);
            }

        }

        this.stage = 720;
        if (mode == 4) {
            //========== 铺设模式菜单 ==========
            this.stage = 730;
            String unitName = this.game.unitTypes[this.selectedIndex].name;
            // The cost is computed up front but shown only once the start point is chosen.
            int cost = roomCost(this.selectedIndex);
            this.game.drawInfoBar(canvas, barLeft, screenHeight - 22, barRight);
            if (this.dragX == -1) {
                canvas.setColor(Game.textColor);
                canvas.drawText("从哪里" + unitName + "开始铺设?", barLeft + 8, screenHeight - 17 + 1);
            } else {
                canvas.setColor(Game.textColor);
                canvas.drawText("想要铺到哪里?", barLeft + 8, screenHeight - 17 + 1);
                //显示费用
                if (cost != -1) {
                    String costText = StringUtil.format("费用 <0>", GameScreen.formatPrefixed("万", cost));
                    if (cost > this.game.status.longs[0]) {
                        canvas.setColor(Game.alertColor);
                    } else {
                        canvas.setColor(Game.affordableColor);
                    }
                    canvas.drawString(costText, barRight - 8, screenHeight - 17 + 1, 4);
                }
            }

        }

        this.stage = 740;
        if (mode == 6) {
            //========== 门的安装位置 ==========
            this.game.drawInfoBar(canvas, barLeft, screenHeight - 22, barRight);
            canvas.setColor(Game.textColor);
            if (!isObstacle) {
                canvas.drawText("请选择门的安装位置", barLeft + 8, screenHeight - 17 + 1);

                app.unit.MapTile tile = this.game.map.tiles[pos[1]][pos[0]];

                if (tile != null && tile.overlay != null) {
                    this.game.frameSprites.sprites[15].draw(canvas, 1.0F, 26.0F, this.game.frameSprites.images, 0);
                    int districtId = this.game.getRoomNumber(tile.overlay);
                    this.game.drawNumber(canvas, 6, (long) districtId, 30, 29, 4);
                    this.game.uiSprites.sprites[146].draw(canvas, 68.0F, 26.0F, this.game.uiSprites.images, 2);

                    this.game.drawNumber(canvas, 21, (long) tile.overlay.freeSlots(), 104, 30, 4);
                }
            } else {
                canvas.setColor(Game.textColor);
                canvas.drawText("不能在那里建造", barLeft + 8, screenHeight - 17 + 1);
            }
        }

        this.stage = 750;
        if (mode == 10) {
            this.game.drawInfoBar(canvas, barLeft, screenHeight - 22, barRight);
            canvas.setColor(Game.textColor);

            canvas.drawText("请选择想要搬进的屋子", barLeft + 8, screenHeight - 17 + 1);
            this.game.drawIcon(canvas, barRight - 35, screenHeight - 20, 1);
            this.game.drawNumber(canvas, 21, 5L, barRight - 5, screenHeight - 15, 4);
        } else if (mode == 12) {
            this.game.drawInfoBar(canvas, barLeft, screenHeight - 22, barRight);
            canvas.setColor(Game.textColor);

            canvas.drawText("选择想要入住的房间", barLeft + 8, screenHeight - 17 + 1);
        }

        this.stage = 760;
        if (mode == 8) {
            //家具摆放模式
            String prompt = "请选择目的地";
            canvas.setColor(Game.textColor);
            this.game.drawInfoBar(canvas, barLeft, screenHeight - 22, barRight);
            if (this.hoverTile != null) {
                Unit furniture = this.hoverTile.getType();
                if (!isObstacle && furniture != null) {
                    if (this.reachable[pos[1]][pos[0]]) {
                        app.unit.MapTile target = this.game.map.tiles[pos[1]][pos[0]];
                        int basePrice = furniture.price;
                        // Moving within the same district costs half the price, and moving to
                        // another district costs the full price. Example: price 300 gives 150 or
                        // 300; price 5 gives 2 because of integer division.
                        int moveCost = (this.hoverTile.overlay != target.overlay ? basePrice * 2 : basePrice) / 2;

                        String costStr = StringUtil.format("费用 <0>", GameScreen.formatPrefixed("万", moveCost));
                        if (moveCost > this.game.status.longs[0]) {
                            canvas.setColor(Game.alertColor);
                        } else {
                            canvas.setColor(Game.affordableColor);
                        }
                        canvas.drawString(costStr, barRight - 8, screenHeight - 17 + 1, 4);
                    } else {
                        prompt = "不能在那里建造";
                        canvas.drawText(prompt, barLeft + 8, screenHeight - 17 + 1);
                    }
                } else {
                    canvas.drawText(prompt, barLeft + 8, screenHeight - 17 + 1);
                }
            } else {
                canvas.drawText("请选择家具", barLeft + 8, screenHeight - 17 + 1);
            }
        }

        this.stage = 770;
        if ((mode == 1 || mode == 7 || mode == 2 || mode == 5) && !isObstacle) {
            //========== 舒适度显示 ==========
            app.unit.MapTile tile = this.game.map.tiles[pos[1]][pos[0]];
            // Comfort is shown only for a tile inside the active zone.
            if (tile != null && tile.overlay != null && tile.overlay == this.activeZone) {
                int barY = screenHeight - 22;
                int[] bounds = this.game.frameSprites.sprites[21].getBounds();
                int iconX = (barRight + 0) / 2 + bounds[2] / 2;

                this.game.frameSprites.sprites[21].draw(canvas, iconX, barY, this.game.frameSprites.images, 0);
                canvas.setColor(Game.textColor);

                canvas.drawString("舒适", iconX - 61 - 5, barY - 18, 4);

                this.game.drawNumber(canvas, 0, (long) tile.overlay.getAverageComfort(), iconX - 2 - 5, barY - 18, 4);

                // frame = 40 - actionTimer: during frames 0 to 4 the change figure rises 6 px, and
                // during frames 5 to 9 it falls back. Example: actionTimer 38 is frame 2 (rising),
                // 33 is frame 2 of the fall.
                if (this.actionTimer >= 0) {
                    // The figure shows the comfort change relative to bounceOrigin, not the
                    // absolute comfort.
                    int delta = tile.overlay.getAverageComfort() - this.bounceOrigin;
                    int frame = 40 - this.actionTimer;
                    int baseY = barY - 32;
                    int jumpY;
                    if (frame < 5) {
                        jumpY = baseY - Tween.interpolate(0, 6, 5, frame, 2);
                    } else {
                        frame -= 5;
                        jumpY = baseY - Tween.interpolate(6, 0, 5, frame, 2);
                    }
                    this.game.drawSignedNumber(canvas, 21, delta, "", iconX - 2 - 5, jumpY, 4);
                }

                this.game.uiSprites.sprites[32].draw(canvas, iconX - 55 - 5, barY - 18, this.game.uiSprites.images, Game.comfortFrame(this.activeZone.getAverageComfort()));
            }
        }

        int buttonY;
        // && binds tighter than ||, so this means mode 1, mode 7, or mode 8 with a hovered tile;
        // in every case selectedIndex must be a valid unit index.
        if (mode == 1 || mode == 7 || mode == 8 && this.hoverTile != null) {
            Unit unit = this.game.unitTypes[this.selectedIndex];
            boolean sleepLight = BitUtils.testBits(unit.flags, 1);
            int lightCount = sleepLight ? 1 : 0;
            boolean assignLight = BitUtils.testBits(unit.flags, 4);
            if (assignLight) {
                lightCount++;
            }
            boolean moveLight = BitUtils.testBits(unit.flags, 2);
            if (moveLight) {
                lightCount++;
            }
            if (lightCount > 0) {
                // each row of the panel is 11 pixels high
                int panelHeight = 49 - (3 - lightCount) * 11;
                Game.fillRect(canvas, screenWidth - 55, 42, 55, panelHeight, Canvas.rgb(85, 186, 247));
                Game.fillPanel(canvas, screenWidth - 54, 43, 52, panelHeight - 3, Canvas.rgb(134, 197, 245));

                this.game.uiSprites.sprites[156].draw(canvas, screenWidth - 53, 44.0F, this.game.uiSprites.images, 0);

                // Rows stack 11 px apart below the header at 44, in the order 1, 4, 2 by flag, so
                // buttonY ends just under the last row; the close button is drawn there.
                if (sleepLight) {
                    this.game.uiSprites.sprites[156].draw(canvas, screenWidth - 53, 56.0F, this.game.uiSprites.images, 1);
                    buttonY = 67;
                } else {
                    buttonY = 56;
                }

                if (assignLight) {
                    this.game.uiSprites.sprites[156].draw(canvas, screenWidth - 53, buttonY, this.game.uiSprites.images, 2);
                    buttonY += 11;
                }

                if (moveLight) {
                    this.game.uiSprites.sprites[156].draw(canvas, screenWidth - 53, buttonY, this.game.uiSprites.images, 3);
                    buttonY += 11;
                }
            } else {
                // 45 is the close button's spot when there is no light panel.
                buttonY = 45;
            }
        } else {
            buttonY = 45;
        }

        this.stage = 780;

        //========== 事件 ==========
        if ((mode == 0 || mode == 11) && this.controller.getCurrentTask() == this && this.game.eventQueue.size() > 0) {
            int[] event = (int[]) this.game.eventQueue.firstElement();
            EventRecord record = this.game.eventRecords[event[0]];

            int panelX = viewWidth + 0 - 97;
            int panelY;

            // Frames 0 to 29 slide the panel from y -22 down to 42, frames 30 to 189 hold it at
            // 42, and frames 190 to 199 slide it back out.
            if (event[1] < 30) {
                //显示面板
                panelY = Tween.interpolate(-22, 42, 30, event[1], 5);
            } else if (event[1] >= 190) {
                //消除面板
                panelY = Tween.interpolate(42, -22, 10, event[1] - 190, -10);
            } else {
                panelY = 42;
            }

            this.game.uiSprites.sprites[128].draw(canvas, panelX, panelY, this.game.uiSprites.images, 0);

            canvas.setColor(Game.textColor);
            canvas.drawString(record.title, panelX + 48, panelY + 3, 2);

            // Before frame 60 a still sprite is shown; afterwards the animation loops over its own
            // frame count, starting from frame 0 at event frame 60.
            int frame = event[1] - 60;
            if (event[1] < 60) {
                this.game.uiSprites.sprites[99].draw(canvas, panelX + 26, panelY + 47, this.game.uiSprites.images, 0);
            } else {
                this.game.uiSprites.sprites[104].draw(canvas, panelX + 26, panelY + 47, this.game.uiSprites.images, frame % this.game.uiSprites.sprites[104].getFrameCount());
            }

            this.game.uiSprites.sprites[124].draw(canvas, panelX + 48 - 13, panelY + 21, this.game.uiSprites.images, record.iconFrame);

            //奖杯
            if (event[1] >= 50) {
                // Four frames per step: frames 50 to 53 give step 0, the trophy and its text
                // appear from step 8 (frame 82), and the 16-frame sprite stops after step 15
                // (frame 113).
                int trophyStep = (event[1] - 50) / 4;
                if (trophyStep >= 8) {
                    // frame / 8 % 2 alternates between 0 and 1 every 8 frames, bobbing the trophy
                    // by one pixel.
                    this.game.uiSprites.sprites[17].draw(canvas, panelX + 36, panelY + 15 + frame / 8 % 2, this.game.uiSprites.images, 0);
                }
                if (trophyStep < 16) {
                    this.game.uiSprites.sprites[60].draw(canvas, panelX + 48, panelY + 32, this.game.uiSprites.images, trophyStep);
                }

                canvas.setColor(Game.textColor);
                if (trophyStep >= 8) {
                    canvas.drawString("奖杯GET!", panelX + 48, panelY + 48, 2);
                }
            }

            //移除事件
            event[1]++;
            // At frame 200 the head is dropped, so the next queued event starts on the following
            // draw; events never overlap.
            if (event[1] >= 200) {
                this.game.eventQueue.removeElementAt(0);
            }
        }

        this.stage = 790;
        // This strip is placed 240 px left of the right edge so it hugs the right side on wider
        // screens.
        this.game.frameSprites.sprites[2].draw(canvas, screenWidth - 240 + 0, 25.0F, this.game.frameSprites.images, 0);
        this.game.drawIcon(canvas, screenWidth - 97, 25, 0);
        this.game.drawIcon(canvas, screenWidth - 49, 25, 1);
        this.game.drawNumber(canvas, 4, (long) this.game.status.values[17], screenWidth - 52, 28, 4);
        this.game.drawNumber(canvas, 4, (long) this.game.status.values[18], screenWidth - 4, 28, 4);

        this.stage = 800;

        int maxY;
        // The overlay and footer are drawn only in the normal modes; the footer's return value
        // becomes the bottom edge for the bars below.
        if (Game.isActive(this) && running && (mode == 0 || mode == 3 || mode == 11)) {
            int clipBottom;
            if (this.game.menu != null) {
                // With a menu open, the clip extends by the menu height minus 35.
                clipBottom = this.game.menu.height - 35 + screenHeight;
            } else {
                clipBottom = screenHeight;
            }
            canvas.setClip(0.0F, 25.0F, viewWidth, clipBottom - 25);
            this.game.drawOverlay(canvas, clipBottom);
            maxY = this.game.drawFooter(canvas, clipBottom);
            canvas.resetClip();
        } else {
            maxY = screenHeight;
        }

        this.stage = 810;

        //========== 选中人员 ==========
        if (Game.isActive(this) && running && (mode == 0 || mode == 3 || mode == 11)) {
            // A hover timer of -1 means nothing is hovered; the diagram mode never shows this bar.
            if (this.hoverEntity != null && mode != 11 && this.hoverTimer != -1) {
                // If the footer left maxY at the screen height, the menu offset is applied here so
                // the bar matches the clip above.
                if (maxY == screenHeight && this.game.menu != null) {
                    maxY += this.game.menu.height - 35;
                }
                this.game.drawInfoBar(canvas, barLeft, maxY - 22, barRight);
                this.hoverEntity.draw(canvas, barLeft + 12, maxY - 3, 1, -1);

                if (this.hoverEntity.kind == 0 && this.hoverEntity.partner != null) {
                    String yearText = StringUtil.format("第<0>年", String.valueOf(this.hoverEntity.getAge()));
                    canvas.setColor(Game.textColor);
                    canvas.drawString(yearText, barLeft + 52, maxY - 16, 4);
                }

                canvas.setColor(Game.textColor);
                canvas.drawString(this.hoverEntity.getShop().name, barLeft + 67, maxY - 16, 1);

                String incomeText = StringUtil.format("月收 <0>", GameScreen.formatPrefixed("万", this.hoverEntity.getPower()));
                canvas.setColor(Game.textColor);
                canvas.drawString(incomeText, barLeft + 209, maxY - 16, 4);

                this.game.drawStars(canvas, barLeft + 217, maxY - 15, this.hoverEntity.rank);

                if (this.hoverEntity.kind == 0 && this.hoverEntity.partner != null) {
                    this.game.uiSprites.sprites[155].draw(canvas, barLeft + 30, maxY - 22 + 4, this.game.uiSprites.images, 0);

                    canvas.setColor(Game.nameColor);
                    canvas.drawString(this.hoverEntity.partner.getName(), barLeft + 30, maxY - 22 + 4 - 23, 2);
                }
            } else if (this.actionIndex != -1 && this.game.map.hasRoom(pos[0], pos[1])) {
                //某个房间
                app.unit.MapTile tile = this.game.map.tiles[pos[1]][pos[0]];
                if (tile != null && tile.overlay != null) {
                    if (maxY == screenHeight && this.game.menu != null) {
                        maxY += this.game.menu.height - 35;
                    }
                    this.stage = 360;

                    this.game.drawInfoBar(canvas, barLeft, maxY - 22, barRight);

                    //房间名
                    canvas.setColor(Game.textColor);
                    canvas.drawString(tile.overlay.getLabel(), barLeft + 41, maxY - 16, 4);

                    String residentsText = StringUtil.format("居民", String.valueOf(tile.overlay.units.size()));
                    canvas.setColor(Game.textColor);
                    canvas.drawString(residentsText, barLeft + 59, maxY - 16, 1);
                    this.game.drawLabeledNumber(canvas, 20, "", tile.overlay.units.size(), String.valueOf('@'), barLeft + 88, maxY - 15, 1);

                    this.stage = 361;

                    canvas.setColor(Game.textColor);
                    canvas.drawString("房租", barLeft + 122, maxY - 16, 1);
                    this.game.drawLabeledNumber(canvas, 21, "", tile.overlay.getRent(), String.valueOf(';'), barLeft + 148, maxY - 15, 1);

                    this.stage = 362;

                    canvas.setColor(Game.textColor);
                    canvas.drawString("舒适", barLeft + 187, maxY - 16, 1);
                    this.game.drawLabeledNumber(canvas, 21, "", tile.overlay.getAverageComfort(), "", barLeft + 213, maxY - 15, 1);

                    this.stage = 363;

                    this.game.drawBadge(canvas, barLeft + 31, maxY - 17, 9);
                    int balance = tile.overlay.getPower() - tile.overlay.getCost();
                    int numberStyle = 20;
                    // A negative balance uses style 22 and the signed drawer so the minus sign
                    // shows.
                    if (balance < 0) {
                        numberStyle = 22;
                    }
                    if (balance >= 0) {
                        this.game.drawLabeledNumber(canvas, numberStyle, "", balance, String.valueOf(';'), barLeft + 31, maxY - 33, 2);
                    } else {
                        this.game.drawSignedNumber(canvas, numberStyle, balance, String.valueOf(';'), barLeft + 31, maxY - 33, 2);
                    }

                    // Integer.MAX_VALUE marks a warning that is not shown
                    int alertY = maxY - 22 + 1;
                    int vacancyY;
                    // With no free space the vacancy icon takes the bar position and the alert
                    // icon moves up 18 px to stack above it.
                    if (tile.overlay.availableSpace() == 0) {
                        vacancyY = alertY;
                        alertY -= 18;
                    } else {
                        vacancyY = Integer.MAX_VALUE;
                    }

                    // No alerts hides the alert icon.
                    if (tile.overlay.getAlertCount() <= 0) {
                        alertY = Integer.MAX_VALUE;
                    }

                    //显示警告
                    if (alertY != Integer.MAX_VALUE) {
                        this.game.uiSprites.sprites[149].draw(canvas, barRight - 50, alertY, this.game.uiSprites.images, 0);
                    }
                    if (vacancyY != Integer.MAX_VALUE) {
                        this.game.uiSprites.sprites[149].draw(canvas, barRight - 50, vacancyY, this.game.uiSprites.images, 1);
                    }

                }
            }
        }
        this.stage = 820;

        //========== 主菜单 ==========
        if (Game.isActive(this) && running && (mode == 0 || mode == 3 || mode == 11) && this.game.menu != null) {
            this.game.menu.draw(canvas, barLeft, screenHeight);
        }

        this.stage = 830;

        // The help sprite appears only while undo is unavailable and helpTimer is not negative.
        if (Game.isActive(this) && running && mode != 11 && !this.canUndo && this.helpTimer >= 0) {
            this.game.uiSprites.sprites[132].draw(canvas, screenWidth / 2, screenHeight / 2, this.game.uiSprites.images, 0);
        }

        this.stage = 999;

        //横屏模式位移
        int landscapeShift;
        // On landscape screens the bottom buttons are raised 10 px.
        if (ScreenInfo.getWidth() > ScreenInfo.getHeight()) {
            landscapeShift = -10;
        } else {
            landscapeShift = 0;
        }

        // The map itself (handleEvent's type 17) takes the touches above the bottom controls.
        if (Game.isActive(this) && running) {
            MainScreen.addTouchArea(canvas, 17, 0, 25, screenWidth, screenHeight - 22 - 4 - 56 + landscapeShift - 25, 0, Palette.getInstance());
        }

        //===建造菜单===
        if (Game.isActive(this) && running && (mode == 1 || mode == 6 || mode == 8)) {
            if (this.selectedIndex != -1 && mode != 4) {
                Unit unit = this.game.unitTypes[this.selectedIndex];
                if (!unit.isSpecial()) {
                    int shape = mirrorCode(this.selectedIndex);
                    int frame = this.rotation;
                    if (shape != -1) {
                        int columns = unit.placementGrid.length;
                        // Any footprint with more than one cell (for example 2x1) uses frame 4;
                        // single cells use their own shape frame.
                        if (unit.placementGrid[0].length * columns > 1) {
                            frame = 4;
                        } else {
                            frame = codeIndex(this.selectedIndex);
                        }
                    }
                    this.game.uiSprites.sprites[162].draw(canvas, 4.0F, screenHeight - 22 - 4 - 56 + landscapeShift, this.game.uiSprites.images, frame);
                    // Each touch region repeats the rectangle of the sprite drawn just before it;
                    // move both together. IDs 28, 29 and 30 are the shape, confirm and close
                    // buttons.
                    MainScreen.addTouchArea(canvas, 28, 4, screenHeight - 22 - 4 - 56 + landscapeShift, 82, 56, 21, Palette.of(4));
                }
            }

            this.game.uiSprites.sprites[163].draw(canvas, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, this.game.uiSprites.images, 0);
            canvas.setColor(Canvas.rgb(255, 255, 255));
            // x + 35 is the centre of the 71 px wide button.
            canvas.drawOutlined("决定", screenWidth - 71 - 4 + 35, screenHeight - 22 - 4 - 42 + 14 + landscapeShift, Canvas.rgb(66, 144, 215), 2);
            MainScreen.addTouchArea(canvas, 29, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, 71, 39, 20, Palette.of(4).withInsets(6, 6, 5, 5));

            //关闭按钮
            this.game.uiSprites.sprites[164].draw(canvas, screenWidth - 36 - 4, buttonY, this.game.uiSprites.images, 0);
            MainScreen.addTouchArea(canvas, 30, screenWidth - 36 - 4, buttonY, 36, 36, 22, Palette.of(4));
        }

        if (Game.isActive(this) && running && (mode == 2 || mode == 5 || mode == 4 || mode == 7)) {
            this.game.uiSprites.sprites[163].draw(canvas, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, this.game.uiSprites.images, 0);
            canvas.setColor(Canvas.rgb(255, 255, 255));
            canvas.drawOutlined("决定", screenWidth - 71 - 4 + 35, screenHeight - 22 - 4 - 42 + 14 + landscapeShift, Canvas.rgb(66, 144, 215), 2);
            MainScreen.addTouchArea(canvas, 29, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, 71, 39, 20, Palette.of(4).withInsets(6, 6, 5, 5));

            //关闭按钮
            this.game.uiSprites.sprites[164].draw(canvas, screenWidth - 36 - 4, buttonY, this.game.uiSprites.images, 0);
            MainScreen.addTouchArea(canvas, 30, screenWidth - 36 - 4, buttonY, 36, 36, 22, Palette.of(4));

        }

        //===选择详细后===
        if (Game.isActive(this) && running && (mode == 0 || mode == 3) && this.hoverEntity != null && this.hoverEntity.state != 15) {
            this.game.uiSprites.sprites[163].draw(canvas, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, this.game.uiSprites.images, 0);
            canvas.setColor(Canvas.rgb(255, 255, 255));
            canvas.drawOutlined("详情", screenWidth - 71 - 4 + 35, screenHeight - 22 - 4 - 42 + 14 + landscapeShift, Canvas.rgb(66, 144, 215), 2);
            MainScreen.addTouchArea(canvas, 29, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, 71, 39, 20, Palette.of(4).withInsets(6, 6, 5, 5));
        }

        Sprite.flush();
        canvas.resetClip();
        // Restores the shared view size saved above; this must stay the last step, and any early
        // return added above it would leave viewWidth and viewHeight at the screen size.
        viewWidth = savedWidth;
        viewHeight = savedHeight;
    }

  private void moveCursor(int x, int y)
  {
    GameBoard board = game.board;
    int minX = board.originX;
    int maxX = board.originX + board.width;
    int minY = board.originY;
    int maxY = board.originY + board.height;
    // status slots 4 and 5 hold the cursor position
    game.status.values[4] = Game.clamp(x, minX, maxX-6);
    game.status.values[5] = Game.clamp(y, minY, maxY-6);
    // Centre the sprite on the cursor, clamped so it stays inside the board; e.g. cursor x 100
    // with sprite width 32 gives 84.
    offsetX = Game.clamp(game.status.values[4] - (getSpriteWidth() / 2), minX, maxX - getSpriteWidth());
    offsetY = Game.max(game.status.values[5] - (getSpriteHeight()/ 2), minY);
    // Applied after the lower bound, so if the board is shorter than the sprite, the upper bound
    // wins.
    offsetY = Game.min(offsetY, maxY - getSpriteHeight());
  }
  
  private void drawAlternateView(final Canvas g)
  {
    // background
    Game.fillRect(g, 0, 25, viewWidth, viewHeight, Canvas.rgb(0, 100, 246));
    int sxx = g.getTranslateX();
    int syy = g.getTranslateY();
    g.translate(sxx, ScreenInfo.getHeight()/2 - 120);
    Game.fillRect(g, 8, 33, ScreenInfo.getWidth() - 16, 162, Canvas.rgb(161, 211, 238));
    Game.fillGradient(g, 10, 35, ScreenInfo.getWidth() - 16 - 4, 158, 213, 243, 255, 34, 194, 255);
    g.translate(ScreenInfo.getWidth()/2 - 120, ScreenInfo.getHeight()/2 - 120);
    // map tiles
    for(int y = 0; y < game.tileMap.length; y++)
      for(int x = 0; x < game.tileMap[y].length; x++)
      {
        // Isometric projection: each x step moves 32 right and 16 down, each y step 32 left and 16
        // down; tile (1,0) lands at (128, 111).
        int sx = 120 - 24 + x * 32 - y*32;
        int sy = 112 - 17 + y * 16 + x*16;
        int id = game.tileMap[y][x];
        Skill tile = game.skills[id];
        if(actionTimer2 != -1)
          game.sprites.frames[145].draw(g, sx,sy, game.sprites.atlas, tile.cooldown);
      }
    // units
    for(int i=0;i<game.units.size();i++)
    {
      Unit2 vc = (Unit2)game.units.elementAt(i);
      if(vc.kind == 15)
        continue;
      // World positions are divided by 10 to reach overview scale, the same scale as the cursor
      // below.
      int x = (int)(vc.posX / 10f);
      int y = (int)(vc.posY / 10f);
      int color = Game.colorNormal;
      if(vc.status == 3)
          color = Game.colorHighlight;
      else if(vc.mode == 1)
        color = Canvas.rgb(229, 86, 235);
      x += 125;
      y += 74;
      Game.fillRect(g, x, y, 2, 2, color);
    }
    // cursor
    {
      int ex = game.status.values[4] / 10;
      int ey = game.status.values[5] / 10;
      ex += 112;
      ey += 64;
      // Keeps the 24x24 cursor box from starting above or left of the origin.
      if(ex < 0)
          ex = 0;
      if(ey < 0)
          ey = 0;
      Game.drawRect(g, ex, ey, 24, 24, Game.colorCursor);
      // Offset 11 centres the 2x2 dot inside the 24x24 box.
      ex += 11;
      ey += 11;
      Game.drawRect(g, ex, ey, 2, 2, Game.colorCursor);
    }
    g.translate(0, ScreenInfo.getHeight()/2 - 120);
    Game.fillRect(g, 0, 202, viewWidth, 38, Canvas.rgb(142, 162, 204));
    Game.fillRect(g, 0, 203, viewWidth, 36, Canvas.rgb(59, 117, 169));
    g.translate(ScreenInfo.getWidth()/2 - 120, ScreenInfo.getHeight()/2 - 120);
    game.sprites.frames[95].draw(g, 20f, 236f, game.sprites.atlas, 0);
    game.sprites.frames[100].draw(g, 220f, 236f, game.sprites.atlas, 0);
    g.translate(sxx,syy);
  }

    // Map screen: the per-frame tick that advances the map state and handles player input,
    // plus the helpers that tick uses to rotate items and link doors.
    /**
     * One frame of the map. Pass 0 reads input and advances the timers; later passes only advance
     * state. stage records the last step reached. The result is false when an event or a unit tap
     * consumes the frame. It is true after a full run and after early exits for a pending confirm,
     * mode 9 easing or a day change.
     */
    private boolean tick(int pass) throws IOException {
        this.game.resetFrame();
        stage = 10;
        // The playable height is the record height minus 25, and it is recomputed every tick.
        viewWidth = ScreenInfo.getWidth() + 0;
        viewHeight = ScreenInfo.getHeight() - 25;
        // Popup state is cleared at the start of every tick. Anything that wants a popup must set
        // it again during this tick.
        this.game.popupId = -1;
        this.game.popupText = null;
        this.game.popupX = -1;
        this.game.popupY = -1;
        // While an event is active the toolbar is forced to 14. Otherwise option 10 set to 3
        // restores the default toolbar.
        if (this.game.currentEvent != null && this.game.currentEvent.isActive()) {
            this.game.setToolbar(14);
        } else if (this.game.options.entries[10].getValue() == 3) {
            this.game.setToolbar(this.game.defaultToolbar());
        }
        int retreat = 0;
        stage = 20;
        // A confirm raised in mode 10 or 12 is kept in currentAction, and its answer is read on
        // the next tick. Extra passes (pass > 0) return and leave it pending. The finally block
        // clears it after one read, even if reading throws, so one answer is never applied twice.
        if (this.currentAction != null) {
            if (pass > 0) {
                return true;
            }
            try {
                int cmdVal = this.currentAction.value;
                // Choice 0 in mode 10 or 12 sets retreat. The mode 10/12 input branch further down
                // uses retreat to carry out the move in this same tick.
                if ((mode == 10 || mode == 12) && this.currentAction.choice == 0) {
                    retreat = 1;
                }
            } finally {
                this.currentAction = null;
            }
        }
        stage = 30;
        // The modulo wraps the counter to 0 when it would reach Integer.MAX_VALUE, so it never
        // overflows into negative values.
        actionTimer2 = (actionTimer2 + 1) % Integer.MAX_VALUE;
        // The hour is whole seconds / 3600. Example: 47700 gives 13. Scheduled records compare
        // against it.
        int hour = this.game.currentTime() / 3600;
        stage = 40;
        Game.beginFrame();
        stage = 50;
        boolean result;
        // An extra pass while another screen is current does nothing and reports false.
        if (pass > 0 && this.controller.getCurrentTask() != this) {
            result = false;
        } else if (this.game.data.values[43] != -1) {
            Unit2 unit = this.game.findById(this.game.data.values[43]);
            Command cmd = new Command(61);
            cmd.unit = unit;
            cmd.argX = this.game.data.values[44];
            cmd.argY = this.game.data.values[45];
            cmd.flag = 1;
            unit.flags2 = BitUtils.or(unit.flags2, 33554432);
            result = execute(cmd);
        } else {
            stage = 60;
            this.game.updateWorld();
            stage = 70;
            if (pass == 0) {
                if (this.uiState.wasPressed(2048)) {
                    this.canUndo = !this.canUndo;
                    this.helpTimer = 60;
                    if (!this.game.hasEvent(203)) {
                        this.game.fireEvent(203, null, null);
                    }
                }
                long currentTimeMillis = System.currentTimeMillis();
                // The delta is clamped to 0 to 1000 ms, so a clock step backwards or a long pause
                // cannot produce a negative or very large frame time.
                this.frameTimeMillis = Game.clamp(currentTimeMillis - this.lastTimeMillis, 0L, 1000L);
                this.lastTimeMillis = currentTimeMillis;
            }
            stage = 80;
            // actionTimer counts down only in modes 1, 7, 2 and 5, and stops at -1.
            if ((mode == 1 || mode == 7 || mode == 2 || mode == 5) && this.actionTimer >= 0) {
                this.actionTimer--;
            }
            stage = 90;
            if (mode == 4 && this.game.roomQueue.size() > 0 && !this.game.hasEvent(120)) {
                this.game.fireEvent(120, null, null);
            }
            stage = 100;
            if (mode == 0 && this.helpTimer >= 0) {
                this.helpTimer--;
            }
            stage = 110;
            if (this.hoverEntity == null) {
                this.hoverTimer = -1;
            }
            // hoverTimer runs from 0 up to 59 while something is hovered and then returns to -1,
            // which means idle.
            if (this.hoverEntity != null && this.hoverTimer != -1) {
                this.hoverTimer++;
                if (this.hoverTimer >= 60) {
                    this.hoverTimer = -1;
                }
            }
            // The camera eases from the last position toward the followed unit, or toward
            // focusCell when there is no unit, for 6 frames. Mode 3 then returns to mode 0, or
            // active is cleared. focusCell must be set whenever followUnit is null.
            if (mode == 3 || this.active) {
                int targetX;
                int targetY;
                if (this.followUnit != null) {
                    targetX = (int) this.followUnit.posX;
                    // The target is raised 10 plus level2 above the unit's feet, matching the hit
                    // box used for taps.
                    targetY = ((int) this.followUnit.posY) - 10 - this.followUnit.level2;
                } else {
                    targetX = this.focusCell.screenX + 20;
                    targetY = this.focusCell.screenY + 10;
                }
                moveCursor(Tween.ease(this.lastCamX, targetX, 5, this.dragFrame, 0), Tween.ease(this.lastCamY, targetY, 5, this.dragFrame, 0));
                this.animFrames = 40;
                if (++this.dragFrame >= 6) {
                    if (mode == 3) {
                        setMode(0);
                    } else {
                        this.active = false;
                    }
                }
            }
            stage = 120;
            // Mode 9 eases toward focusCell for 16 frames and returns true each frame before that.
            // Time, units and input are skipped until the skill is applied.
            if (mode == 9) {
                int targetX = this.focusCell.screenX + 20;
                int targetY = this.focusCell.screenY + 10;
                moveCursor(Tween.ease(this.lastCamX, targetX, 5, this.dragFrame, 0), Tween.ease(this.lastCamY, targetY, 5, this.dragFrame, 0));
                this.animFrames = 40;
                if (++this.dragFrame < 16) {
                    return true;
                }
                this.game.board.expand(this.activeTool);
                setMode(0);
                this.game.fireEvent(160, null, null);
            }
            stage = 130;
            if (mode == 0 || mode == 11) {
                stage = 140;
                // actionIndex counts up to 55 while hoverX is 0 and then ends at -1. A non-zero
                // hoverX restarts it at 0.
                if (this.actionIndex != -1) {
                    if (this.hoverX == 0) {
                        this.actionIndex++;
                        if (this.actionIndex > 55) {
                            this.actionIndex = -1;
                        }
                    } else if (this.actionIndex != -1) {
                        this.actionIndex = 0;
                    }
                }
                // blinkTimer runs from its start up to 55 and then returns to -1.
                if (this.blinkTimer != -1) {
                    this.blinkTimer++;
                    if (this.blinkTimer > 55) {
                        this.blinkTimer = -1;
                    }
                }
                stage = 150;
                if (this.game.noticeQueue.size() > 0 && !this.game.hasShown(121)) {
                    this.game.showEvent(121, null, null);
                }
                stage = 160;
                // Events from index 300 to the end, except 394 to 415, are shown one per tick.
                // Showing one returns false, so the rest wait for later ticks.
                for (int index = 300; index < this.game.events.length; index++) {
                    if ((index < 394 || index >= 416) && this.game.events[index] != null && !this.game.hasShown(this.game.events[index].eventId) && this.game.checkCondition(this.game.events[index].condition, null)) {
                        this.game.showEvent(this.game.events[index].eventId, null, null);
                        return false;
                    }
                }
                Vector vector = null;
                // Of the qualifying events in 394 to 415, a single one is shown directly and
                // returns. Several trigger event 228 and are queued in index order, and the tick
                // then continues.
                for (int index = 394; index < 416; index++) {
                    if (this.game.events[index] != null && !this.game.hasShown(this.game.events[index].eventId) && this.game.checkCondition(this.game.events[index].condition, null)) {
                        Vector vector1;
                        if (vector == null) {
                            vector1 = new Vector<>();
                        } else {
                            vector1 = vector;
                        }
                        vector1.addElement(this.game.events[index]);
                        vector = vector1;
                    }
                }
                if (vector != null) {
                    if (vector.size() == 1) {
                        Region region = (Region) vector.firstElement();
                        this.game.showEvent(region.eventId, null, null);
                        return false;
                    }
                    if (vector.size() > 1) {
                        this.game.showEvent(228, null, null);
                        for (int index = 0; index < vector.size(); index++) {
                            Region region = (Region) vector.elementAt(index);
                            this.game.queueEvent(region.eventId, null, null, 1);
                        }
                    }
                }
                stage = 170;
                updateEvents();
                stage = 180;
                stage = 190;
                int size = this.game.scheduled.size();
                int newSize;
                int prevIndex;
                // The scheduled list is changed while it is walked. After a removal the index
                // steps back one and the size shrinks, so the element that moved into the freed
                // slot is visited next. Example: with size 3, if the record at index 1 fires,
                // newSize becomes 2 and the loop resumes at index 1, which now holds the old third
                // record.
                for (int index = 0; index < size; index = prevIndex + 1, size = newSize) {
                    SaveRecord save = (SaveRecord) this.game.scheduled.elementAt(index);
                    skipUnit:{
                        // A record whose hour is not -1 waits untouched until the current hour
                        // equals it. The hour is then cleared to -1, so later ticks count its
                        // delay down without checking the hour again.
                        if (save.hour != -1) {
                            if (hour != save.hour) {
                                break skipUnit;
                            }
                            save.hour = -1;
                        }
                        // The delay drops by one each tick. The record fires on the tick where it
                        // reaches zero or below, so a delay of 1 fires on its first counted tick.
                        save.delay--;
                        if (save.delay <= 0) {
                            this.game.scheduled.removeElementAt(index);
                            // values[8] is written before spawn is called, so it holds this
                            // record's tag while spawn runs.
                            this.game.data.values[8] = save.tag;
                            this.game.spawn(this.game.findById(save.targetId), true, save.argX, save.argY, save.param);
                            newSize = size - 1;
                            prevIndex = index - 1;
                            continue;
                        }
                    }
                    newSize = size;
                    prevIndex = index;
                }
                stage = 200;
                if (pass == 0) {
                    // Timers advance only on pass 0, so extra passes do not run them twice.
                    this.game.timers.slots[0].update();
                    this.game.timers.slots[1].update();
                }
                int day = this.game.data.values[0];
                int secs = this.game.data.values[3];
                int timeBefore = this.game.currentTime();
                int hourOfDay = secs / 3600;
                int timeStep;
                // The time step depends on the hour in values[3]. Hours 12 to 16 advance 30 per
                // tick, hours 17 to 19 advance 50, and every other hour, 6 to 11 included,
                // advances 75. Example: 46800 / 3600 = 13, so the step is 30.
                if ((hourOfDay < 6 || hourOfDay >= 8) && (hourOfDay < 8 || hourOfDay >= 12)) {
                    if (hourOfDay >= 12 && hourOfDay < 17) {
                        timeStep = 30;
                    } else if (hourOfDay >= 17 && hourOfDay < 20) {
                        timeStep = 50;
                    } else {
                        timeStep = 75;
                    }
                } else {
                    timeStep = 75;
                }
                stage = 210;
                advanceTime(timeStep);
                stage = 220;
                int timeAfter = this.game.currentTime();
                int hourAfter = timeAfter / 3600;
                stage = 230;
                // values[13] latches to 1 so the ending runs only once. The ending fires when
                // values[0] is at least 20, or when values[0], values[1] and values[2] are 19, 3
                // and 1 and values[3] plus one step reaches 86400. The tick ends by executing
                // command 11.
                if (this.game.data.values[13] == 0 && (this.game.data.values[0] == 19 && this.game.data.values[1] == 3 && this.game.data.values[2] == 1 && timeStep + this.game.data.values[3] >= 86400 || this.game.data.values[0] >= 20)) {
                    this.game.data.values[13] = 1;
                    this.game.prepareEnding();
                    this.game.fireEvent(102, this.game.data.texts[0] + "\t20", null);
                    return execute(new Command(11));
                }
                stage = 240;
                // If advancing time changed values[0], the tick ends here. Unit, district and
                // building updates wait for the next tick.
                if (day != this.game.data.values[0]) {
                    return true;
                }
                // Only the first matching unit is handled, and the tick then returns. Setting bit
                // 1073741824 stops the same unit from matching again.
                for (int districtIndex = 0; districtIndex < this.game.districts.size(); districtIndex++) {
                    District district = (District) this.game.districts.elementAt(districtIndex);
                    if (district.members.size() > 0) {
                        for (int memberIndex = 0; memberIndex < district.members.size(); memberIndex++) {
                            Unit2 unit = (Unit2) district.members.elementAt(memberIndex);
                            if (unit.tier == 4 && BitUtils.testBits(unit.flags2, 268435456) && !BitUtils.testBits(unit.flags2, 1073741824)) {
                                unit.flags2 = BitUtils.or(unit.flags2, 1073741824);
                                Command cmd = new Command(95);
                                cmd.unit = unit;
                                execute(cmd);
                                return true;
                            }
                        }
                    }
                }
                // This fires only on the tick where the clock passes 47700, because the test needs
                // the value before the advance to be below 47700 and the value after to be at or
                // above it.
                if (timeBefore < 47700 && 47700 <= timeAfter) {
                    Game.spawnVisitor();
                }
                // On non-holidays, this compares the seconds read before the advance with
                // values[3] after it, so crossing 43200 spawns one visitor.
                if (!this.game.isHoliday() && secs < 43200 && 43200 <= this.game.data.values[3]) {
                    Game.spawnVisitor();
                }
                // values[7] counts down on every non-holiday tick. While visitors remain it keeps
                // going below zero. It spawns and resets to 20 on the first tick the visitor list
                // is empty.
                if (!this.game.isHoliday()) {
                    this.game.data.values[7]--;
                    if (this.game.data.values[7] <= 0 && this.game.visitors.size() == 0) {
                        Game.spawnVisitor();
                        this.game.data.values[7] = 20;
                    }
                }
                stage = 250;
                int scanIndex = 0;
                // Only the first district that has members is processed each tick. Its flagged
                // kind 4 and kind 5 members raise notices, command 73 runs for it, and the loop
                // breaks.
                while (scanIndex < this.game.districts.size()) {
                    District district = (District) this.game.districts.elementAt(scanIndex);
                    if (district.members.size() <= 0) {
                        scanIndex++;
                        continue;
                    }
                    // notedKind4 and notedKind5 limit events 155 and 154 to one each per district
                    // pass, however many flagged members the district has.
                    int notedKind4 = 0;
                    int notedKind5 = 0;
                    int memberIndex = 0;
                    while (memberIndex < district.members.size()) {
                        Unit2 unit = (Unit2) district.members.elementAt(memberIndex);
                        int nextKind4;
                        int nextKind5;
                        if (BitUtils.testBits(unit.flags2, 268435456)) {
                            if (unit.tier == 4) {
                                // Until event 197 has been shown, a kind 4 member raises 197, 198
                                // and 199 instead of 155. noted stays 0 in that case.
                                if (!this.game.hasEvent(197)) {
                                    this.game.fireEvent(197, this.game.nameOf(district) + "\t" + unit.getName(), null);
                                    this.game.fireEvent(198, null, new int[]{unit.uid});
                                    this.game.fireEvent(199, null, null);
                                    nextKind4 = notedKind4;
                                    nextKind5 = notedKind5;
                                } else {
                                    if (notedKind4 == 0) {
                                        this.game.fireEvent(155, district.getLabel() + "\t" + unit.getName(), null);
                                    }
                                    nextKind4 = 1;
                                    nextKind5 = notedKind5;
                                }
                            } else if (unit.tier == 5) {
                                if (!this.game.hasEvent(195)) {
                                    this.game.fireEvent(195, this.game.nameOf(district) + "\t" + unit.getName(), null);
                                    this.game.fireEvent(196, null, new int[]{unit.uid});
                                    nextKind4 = notedKind4;
                                    nextKind5 = notedKind5;
                                } else {
                                    if (notedKind5 == 0) {
                                        this.game.fireEvent(154, district.getLabel() + "\t" + unit.getName(), null);
                                    }
                                    nextKind5 = 1;
                                    nextKind4 = notedKind4;
                                }
                            } else {
                                nextKind4 = notedKind4;
                                nextKind5 = notedKind5;
                            }
                        } else {
                            nextKind4 = notedKind4;
                            nextKind5 = notedKind5;
                        }
                        memberIndex++;
                        notedKind5 = nextKind5;
                        notedKind4 = nextKind4;
                    }
                    Command cmd = new Command(73);
                    cmd.district = district;
                    cmd.list = district.members;
                    execute(cmd);
                    break;
                }
                // Every unit's preUpdate runs before any unit's update.
                for (int unitIndex = 0; unitIndex < this.game.units.size(); unitIndex++) {
                    ((Unit2) this.game.units.elementAt(unitIndex)).preUpdate();
                }
                stage = 260;
                int activeCount = 0;
                for (int unitIndex = 0; unitIndex < this.game.units.size(); unitIndex++) {
                    Unit2 unit = (Unit2) this.game.units.elementAt(unitIndex);
                    unit.update();
                    if (unit.state == 1) {
                        if (unit.mode == 0) {
                            activeCount++;
                        } else if (unit.kind != 15 && unit.kind != 1) {
                            activeCount++;
                        }
                    }
                    // These maxima are only ever raised here, so they hold the highest values seen
                    // across ticks.
                    if (unit.state == 0) {
                        int strength = unit.getStrength();
                        int intellect = unit.getIntellect();
                        int charm = unit.getCharm();
                        int stamina = unit.getStamina();
                        if (strength > this.game.maxStrength) {
                            this.game.maxStrength = strength;
                        }
                        if (intellect > this.game.maxIntellect) {
                            this.game.maxIntellect = intellect;
                        }
                        if (charm > this.game.maxCharm) {
                            this.game.maxCharm = charm;
                        }
                        if (stamina > this.game.maxStamina) {
                            this.game.maxStamina = stamina;
                        }
                        // For a job-15 unit that is the target of an inactive current event, the
                        // event is moved to state 7 and bit 67108864 is cleared from the unit.
                        if (unit.kind == 15 && this.game.currentEvent != null && this.game.currentEvent.target == unit && !this.game.currentEvent.isActive()) {
                            this.game.currentEvent.setState(7);
                            unit.flags2 = BitUtils.andNot(unit.flags2, 67108864);
                        }
                    }
                }
                stage = 270;
                for (int districtIndex = 0; districtIndex < this.game.districts.size(); districtIndex++) {
                    ((District) this.game.districts.elementAt(districtIndex)).rebuildGroups();
                }
                stage = 280;
                // This walks from the end, so removing the current unit from units during this
                // pass would not shift any unit still waiting to be visited.
                for (int unitIndex = this.game.units.size() - 1; unitIndex >= 0; unitIndex--) {
                    Unit2 unit = (Unit2) this.game.units.elementAt(unitIndex);
                    if (unit.kind == 15) {
                        if (BitUtils.testBits(unit.flags2, 262144)) {
                            unit.flags2 = BitUtils.andNot(unit.flags2, 262144);
                            if (unit.tier != 5) {
                                int shared = 0;
                                for (int otherIndex = 0; otherIndex < this.game.units.size(); otherIndex++) {
                                    Unit2 other = (Unit2) this.game.units.elementAt(otherIndex);
                                    if (other != unit) {
                                        // Parents are compared slot to slot: firstParent only
                                        // against firstParent, secondParent only against
                                        // secondParent. A null slot never counts as shared.
                                        if (other.dam != null && other.dam == unit.dam) {
                                            shared = 1;
                                            break;
                                        }
                                        if (other.follower != null && other.follower == unit.follower) {
                                            shared = 1;
                                            break;
                                        }
                                    }
                                }
                                int parentsShared;
                                // Breaking out of the labelled block skips the fall-through
                                // assignment. That is how parentsShared becomes 1 when a waiting
                                // unit matches, and stays equal to shared otherwise.
                                found:{
                                    if (shared == 0) {
                                        for (int waitingIndex = 0; waitingIndex < this.game.waitingUnits.size(); waitingIndex++) {
                                            Unit2 other = (Unit2) this.game.waitingUnits.elementAt(waitingIndex);
                                            if (other != unit) {
                                                if (other.dam != null && other.dam == unit.dam) {
                                                    parentsShared = 1;
                                                    break found;
                                                }
                                                if (other.follower != null && other.follower == unit.follower) {
                                                    parentsShared = 1;
                                                    break found;
                                                }
                                            }
                                        }
                                    }
                                    parentsShared = shared;
                                }
                                // Parents are disposed only when no other unit, active or waiting,
                                // refers to either of them in the same slot.
                                if (parentsShared == 0) {
                                    this.game.dispose(unit.dam);
                                    this.game.dispose(unit.follower);
                                }
                            } else {
                                // For kind 5, the unit is replaced by a snapshot in every other
                                // unit's parent slot, active or waiting. The snapshot is archived
                                // only if at least one reference was redirected.
                                Unit3 copy = Unit3.snapshot(unit);
                                int relinked = 0;
                                for (int otherIndex = 0; otherIndex < this.game.units.size(); otherIndex++) {
                                    Unit2 other = (Unit2) this.game.units.elementAt(otherIndex);
                                    if (other != unit) {
                                        if (other.dam == unit) {
                                            other.dam = copy;
                                            relinked = 1;
                                        }
                                        if (other.follower == unit) {
                                            other.follower = copy;
                                            relinked = 1;
                                        }
                                    }
                                }
                                for (int otherIndex = 0; otherIndex < this.game.waitingUnits.size(); otherIndex++) {
                                    Unit2 other = (Unit2) this.game.waitingUnits.elementAt(otherIndex);
                                    if (other != unit) {
                                        if (other.dam == unit) {
                                            other.dam = copy;
                                            relinked = 1;
                                        }
                                        if (other.follower == unit) {
                                            other.follower = copy;
                                            relinked = 1;
                                        }
                                    }
                                }
                                if (relinked != 0) {
                                    this.game.archivedUnits.addElement(copy);
                                }
                            }
                            // Ancestors are detached and the array is replaced with an empty one
                            // rather than null, so later passes can still read its length.
                            if (unit.children != null) {
                                for (int ancestorIndex = 0; ancestorIndex < unit.children.length; ancestorIndex++) {
                                    if (unit.children[ancestorIndex] != null) {
                                        this.game.detach(unit.children[ancestorIndex]);
                                    }
                                }
                                unit.children = new Unit3[0];
                            }
                            this.game.detach(unit);
                            this.game.moveOut(unit);
                        }
                        // Bit 524288 takes the unit out entirely: state 1, an empty route,
                        // detached and disposed. This is independent of the 262144 step above, and
                        // both can run in one tick.
                        if (BitUtils.testBits(unit.flags2, 524288)) {
                            unit.flags2 = BitUtils.andNot(unit.flags2, 524288);
                            unit.state = 1;
                            unit.animation.clear();
                            this.game.detach(unit);
                            this.game.dispose(unit);
                        }
                        // A job-15 unit in state 0 with no home is detached and moved out.
                        if (unit.state == 0 && unit.owner == null) {
                            this.game.detach(unit);
                            this.game.moveOut(unit);
                        }
                    }
                }
                stage = 290;
                // When values[19] is set and no unit counts as active, the flag is cleared, event
                // 147 is shown and command 33 runs once.
                if (this.game.data.values[19] != 0 && activeCount == 0) {
                    this.game.data.values[19] = 0;
                    this.game.fireEvent(147, null, null);
                    execute(new Command(33));
                }
                stage = 300;
                // Outside hours 10 to 17, an open category 10 building with occupants is closed
                // when every occupant is resting. All of its occupants are then set to job 9.
                if (hourAfter < 10 || 17 < hourAfter) {
                    for (int buildingIndex = 0; buildingIndex < this.game.board.placedItems.size(); buildingIndex++) {
                        app.unit.Unit building = (app.unit.Unit) this.game.board.placedItems.elementAt(buildingIndex);
                        if (building.linked.size() != 0 && building.getType().category == 10 && !building.closed) {
                            int allResting = 1;
                            for (int occupantIndex = 0; occupantIndex < building.linked.size(); occupantIndex++) {
                                Unit2 unit = (Unit2) building.linked.get(occupantIndex);
                                if (unit.kind != 9) {
                                    if (unit.kind == 8) {
                                        boolean holiday = this.game.isHoliday();
                                        // The two holiday clauses both need energy of at least 40.
                                        // Energy from 4 to 39 passes only while
                                        // isActiveAt(hourAfter) holds. Any job other than 8 or 9
                                        // blocks the close.
                                        if (holiday && unit.maxOwnedUnique >= 40 || !holiday && unit.maxOwnedUnique >= 40 || unit.maxOwnedUnique >= 4 && unit.isActiveAtHour(hourAfter)) {
                                            continue;
                                        }
                                    }
                                    allResting = 0;
                                }
                            }
                            if (building.closed) {
                                allResting = 1;
                            }
                            if (allResting != 0) {
                                building.closed = true;
                                for (int occupantIndex = 0; occupantIndex < building.linked.size(); occupantIndex++) {
                                    ((Unit2) building.linked.get(occupantIndex)).handleEvent(9);
                                }
                            }
                        }
                    }
                }
                // These totals are rebuilt from zero every tick, so repeated passes never add up.
                this.game.populationCount = this.game.countPopulation();
                this.game.residentCount = this.game.countResidents();
                this.game.visitorCount = this.game.countVisitors();
                this.game.completedQuests = 0;
                this.game.achievementCount = 0;
                this.game.unlockedSkills = 0;
                this.game.unlockedRecipes = 0;
                this.game.ownedItems = 0;
                for (int index = 0; index < this.game.quests.length; index++) {
                    if (this.game.quests[index] != null && this.game.quests[index].status == 2) {
                        this.game.completedQuests++;
                    }
                }
                this.game.achievementCount = this.game.countAchievements();
                for (int index = 0; index < this.game.skills.length; index++) {
                    if (this.game.skills[index] != null && this.game.skills[index].state == 1) {
                        this.game.unlockedSkills++;
                    }
                }
                for (int index = 0; index < this.game.recipes.length; index++) {
                    if (this.game.recipes[index] != null && this.game.recipes[index].state == 1) {
                        this.game.unlockedRecipes++;
                    }
                }
                for (int index = 0; index < this.game.itemDefs.length; index++) {
                    if (this.game.itemDefs[index] != null && this.game.itemDefs[index].owned == 1) {
                        this.game.ownedItems++;
                    }
                }
                stage = 310;
                if (this.game.currentEvent != null) {
                    this.game.currentEvent.update();
                }
                stage = 320;
                // This comes after the removal passes above, so a hovered unit that was just
                // removed is dropped before input reads it.
                if (this.hoverEntity != null && this.game.units.indexOf(this.hoverEntity) == -1) {
                    this.hoverEntity = null;
                }
                stage = 330;
                // autoRefresh is held false for the whole building pass and set back to true
                // afterwards. recalc and the minimap refresh then run once if any building
                // reported a change.
                this.game.board.enabled = false;
                int refreshed = 0;
                for (int buildingIndex = 0; buildingIndex < this.game.board.placedItems.size(); buildingIndex++) {
                    app.unit.Unit building = (app.unit.Unit) this.game.board.placedItems.elementAt(buildingIndex);
                    if (building.tick()) {
                        refreshed = 1;
                        // Each building that changed refreshes the district of its own tile at row
                        // and col.
                        this.game.board.updateDistrictBonuses(this.game.board.tiles[building.row][building.column].overlay);
                    }
                }
                this.game.board.enabled = true;
                stage = 340;
                if (refreshed != 0) {
                    this.game.board.updateBonuses();
                    this.game.minimap.refresh();
                }
                stage = 350;
                // Input is read only on pass 0. Extra passes advance the world without consuming
                // presses.
                if (pass == 0) {
                    if (mode == 11) {
                        stage = 360;
                        scrollStep();
                        updateSelection(this.animFrames > 0);
                        stage = 370;
                    } else if (mode == 0) {
                        stage = 380;
                        // dragStartY counts down every tick in mode 0 and is reset to 6 when a
                        // unit is found under the touch. A hover without a fresh hit is dropped
                        // once it reaches 0.
                        this.dragStartY--;
                        if (scrollStep()) {
                            stage = 390;
                            int[] tile = getPreviewPos();
                            updateSelection(this.animFrames > 0);
                            int touchX = this.game.data.values[4];
                            int touchY = this.game.data.values[5];
                            int unitIndex = 0;
                            Unit2 unit;
                            while (true) {
                                if (unitIndex >= this.game.units.size()) {
                                    unit = null;
                                    break;
                                }
                                unit = (Unit2) this.game.units.elementAt(unitIndex);
                                // The hit box is 22 wide and 34 tall, centred on posX, with its
                                // bottom edge at posY minus level2. Example: posX 100, posY 200,
                                // level2 0 covers x 89 to 110 and y 166 to 199. The first unit in
                                // list order wins.
                                if ((unit.visible && unit.state == 0 || unit.visible && unit.state == 1) && Geometry.inRect(touchX, touchY, (int) unit.posX - 11, (int) (unit.posY - 34.0F - unit.level2), 22, 34)) {
                                    break;
                                }
                                unitIndex++;
                            }
                            stage = 400;
                            if (this.hoverEntity != null && this.game.units.indexOf(this.hoverEntity) == -1) {
                                this.hoverEntity = null;
                            }
                            if (unit == null) {
                                if (this.hoverEntity != null) {
                                    // A tile with attribute 32 under the cursor drops the hover at
                                    // once, without waiting for dragStartY.
                                    if (this.game.board.isValid(tile[0], tile[1]) && this.game.board.tiles[tile[1]][tile[0]].hasAttribute(32)) {
                                        this.hoverEntity = null;
                                    }
                                    if (this.dragStartY <= 0) {
                                        this.hoverEntity = null;
                                    }
                                }
                            } else {
                                this.hoverEntity = unit;
                                this.dragStartY = 6;
                                this.hoverTimer = 0;
                            }
                            this.dirty = false;
                        } else if (!this.dirty && this.animFrames > 0) {
                            stage = 410;
                            int touchX = this.game.data.values[4];
                            int touchY = this.game.data.values[5];
                            int unitIndex = 0;
                            Unit2 unit;
                            while (true) {
                                if (unitIndex >= this.game.units.size()) {
                                    unit = null;
                                    break;
                                }
                                unit = (Unit2) this.game.units.elementAt(unitIndex);
                                // Outside a scroll step, only state 0 units can become the hover,
                                // while the scroll branch above also accepts state 1.
                                if (unit.visible && unit.state == 0 && Geometry.inRect(touchX, touchY, (int) unit.posX - 11, (int) (unit.posY - 34.0F - unit.level2), 22, 34)) {
                                    break;
                                }
                                unitIndex++;
                            }
                            stage = 420;
                            if (unit != null) {
                                this.hoverEntity = unit;
                                this.dragStartY = 6;
                                this.hoverTimer = 0;
                            }
                        }
                        // While dirty, the camera follows the hovered unit every tick. Losing the
                        // hover turns following off.
                        if (this.dirty) {
                            stage = 430;
                            if (this.hoverEntity == null) {
                                this.dirty = false;
                            } else {
                                moveCursor((int) this.hoverEntity.posX, (int) (this.hoverEntity.posY - 10.0F - this.hoverEntity.level2));
                            }
                        }
                        // A tap on a hovered unit always ends the tick with false. It opens
                        // command 27 when following, or starts tracking when not following, except
                        // for jobs 15 and 1.
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 440;
                            if (this.hoverEntity != null) {
                                if (this.dirty) {
                                    Command cmd = new Command(27);
                                    cmd.unit = this.hoverEntity;
                                    cmd.detail = this.hoverEntity.describe();
                                    execute(cmd);
                                } else if (this.hoverEntity.kind != 15 && this.hoverEntity.kind != 1) {
                                    trackEntity(this.hoverEntity);
                                }
                                return false;
                            }
                            stage = 450;
                            int[] tile = getPreviewPos();
                            // A tapped tile is first resolved to the anchor tile of whatever
                            // covers it: the furniture, the furniture cover, or the floor or decor
                            // link when its x is not -1. The def flags are then read from that
                            // anchor.
                            if (this.game.board.isValid(tile[0], tile[1])) {
                                stage = 460;
                                MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                                Unit def = cell.getType();
                                if (def != null) {
                                    stage = 470;
                                    app.unit.Unit building = cell.getCenterOverlay();
                                    if (building == null) {
                                        building = cell.getOverlayAt();
                                    }
                                    if (building != null) {
                                        cell = this.game.board.tiles[building.row][building.column];
                                        def = cell.getType();
                                    }
                                } else {
                                    stage = 480;
                                    def = cell.getBottomType();
                                    if (def != null) {
                                        if (cell.bottomSlot != null && cell.bottomSlot.index != -1) {
                                            cell = this.game.board.tiles[cell.bottomSlot.turn][cell.bottomSlot.index];
                                        }
                                    } else {
                                        stage = 490;
                                        def = cell.getTopType();
                                        if (def != null && cell.topSlot != null && cell.topSlot.index != -1) {
                                            cell = this.game.board.tiles[cell.topSlot.turn][cell.topSlot.index];
                                        }
                                    }
                                }
                                stage = 500;
                                // Flag 32 sends the anchor cell to command 19. Otherwise a tile
                                // inside a district opens command 28 for that district.
                                if (def != null && def.hasFlag(32)) {
                                    stage = 510;
                                    Command cmd = new Command(19);
                                    cmd.tile = cell;
                                    return execute(cmd);
                                }
                                if (cell.overlay != null) {
                                    stage = 520;
                                    Command cmd = new Command(28);
                                    cmd.district = cell.overlay;
                                    return execute(cmd);
                                }
                            }
                        }
                    }
                }
            } else if (mode != 10 && mode != 12) {
                if (mode == 1) {
                    stage = 570;
                    GameBoard board = this.game.board;
                    if (this.baseX > 0) {
                        this.baseX--;
                    }
                    if (pass == 0) {
                        stage = 580;
                        scrollStep();
                        int[] tile = getPreviewPos();
                        updateSelection(this.animFrames > 0);
                        // baseX counts down from 40 after a placement. It is zeroed early as soon
                        // as the cursor leaves the tile just placed.
                        if (this.baseX > 0 && (tile[0] != this.cursorX2 || tile[1] != this.cursorY2)) {
                            this.baseX = 0;
                        }
                        stage = 590;
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 600;
                            Unit def = this.game.unitTypes[this.selectedIndex];
                            // This yields 0 when the tile lies inside reachable.
                            // reachable[0].length stands for the width of every row.
                            if ((tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1) == 0) {
                                if (!this.reachable[tile[1]][tile[0]]) {
                                    return execute(Command.message("\u4e0d\u80fd\u5728\u90a3\u91cc\u5efa\u9020"));
                                }
                                // A variant, when present, supplies the price and the inventory
                                // slot. Flags, footprint and placement still use selectedIndex.
                                int sel = this.selectedIndex;
                                int variant = this.game.unitTypes[sel].variant;
                                int itemId;
                                if (variant != -1) {
                                    itemId = variant;
                                } else {
                                    itemId = sel;
                                }
                                stage = 610;
                                MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                                int price = this.game.itemDefs[itemId].price;
                                if (price > this.game.data.longs[0]) {
                                    return execute(Command.message("\u8d44\u91d1\u4e0d\u8db3"));
                                }
                                if (def.hasFlag(64) && this.game.inventory[itemId] <= 0) {
                                    return execute(Command.message(StringUtil.format("<0>\u60a8\u8fd8\u6ca1\u6709\u8fd9\u4ef6\u7269\u54c1\u3002", def.name)));
                                }
                                // The room must keep non-negative free space after the item's
                                // footprint is subtracted. Tiles outside any district skip this
                                // check.
                                if (cell.overlay != null && cell.overlay.availableSpace() - this.game.unitTypes[this.selectedIndex].countPlacedTiles() < 0) {
                                    return execute(Command.message("\u623f\u95f4\u653e\u7f6e\u7684\u4e1c\u897f\u6ee1\u4e86\n\u4e0d\u80fd\u518d\u8bbe\u7f6e\u4e1c\u897f\u4e86"));
                                }
                                stage = 620;
                                // Funds and inventory are taken before placement, and inventory
                                // never drops below 0.
                                this.game.spend(price);
                                this.game.logTransaction(1, 1, price);
                                if (def.hasFlag(64)) {
                                    this.game.inventory[itemId] = Game.max(this.game.inventory[itemId] - 1, 0);
                                }
                                int originX = cell.overlay != null ? cell.overlay.minX : 0;
                                int originY = cell.overlay != null ? cell.overlay.minY : 0;
                                // This snaps the tap to the last column and row of its footprint
                                // cell. The grid is aligned to the district's top-left corner, or
                                // to 0 outside a district. Example: left 4, width 2; tiles 6 and 7
                                // both become 7.
                                tile[0] = tile[0] + def.getWidth() - 1 - (tile[0] - originX) % def.getWidth();
                                // The same snapping on rows uses the district top and the item
                                // height.
                                tile[1] = tile[1] + def.getHeight() - 1 - (tile[1] - originY) % def.getHeight();
                                this.bounceOrigin = cell.overlay != null ? cell.overlay.getAverageStyle() : 0;
                                if (def.hasFlag(33554432)) {
                                    board.placeDecor(this.selectedIndex, tile[0], tile[1], this.rotation);
                                    this.game.playSound(3);
                                } else {
                                    int side = this.rotation;
                                    // The four side checks run in the order 1, 2, 4, 8. Each one
                                    // tests the side left by the previous check, so a later match
                                    // overwrites an earlier one. A check applies only when the
                                    // item allows that side, the cell has wall flag 1/16, 2/32,
                                    // 4/64 or 8/128 respectively, flag 134217728 is absent and a
                                    // layout exists. The side changes when the layout offset for
                                    // the current side lands on a different tile than the
                                    // placement tile.
                                    if (BitUtils.testBits(def.rotations, 1) && (cell.hasWallFlag(1) || cell.hasWallFlag(16)) && !def.hasFlag(134217728) && def.layoutIndex != -1) {
                                        Item item = this.game.layouts[def.layoutIndex];
                                        if (item.directions != null && side < item.directions.length) {
                                            int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                            offset[0] += item.offsets[side][0];
                                            int baseY = offset[1];
                                            offset[1] = item.offsets[side][1] + baseY;
                                            int[] snapped = this.game.toTile(offset[0], offset[1]);
                                            if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                side = 0;
                                            }
                                        }
                                    }
                                    if (BitUtils.testBits(def.rotations, 2) && (cell.hasWallFlag(2) || cell.hasWallFlag(32)) && !def.hasFlag(134217728) && def.layoutIndex != -1) {
                                        Item item = this.game.layouts[def.layoutIndex];
                                        if (item.directions != null && side < item.directions.length) {
                                            int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                            offset[0] += item.offsets[side][0];
                                            int baseY = offset[1];
                                            offset[1] = item.offsets[side][1] + baseY;
                                            int[] snapped = this.game.toTile(offset[0], offset[1]);
                                            if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                side = 1;
                                            }
                                        }
                                    }
                                    if (BitUtils.testBits(def.rotations, 4) && (cell.hasWallFlag(4) || cell.hasWallFlag(64)) && !def.hasFlag(134217728) && def.layoutIndex != -1) {
                                        Item item = this.game.layouts[def.layoutIndex];
                                        if (item.directions != null && side < item.directions.length) {
                                            int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                            offset[0] += item.offsets[side][0];
                                            int baseY = offset[1];
                                            offset[1] = item.offsets[side][1] + baseY;
                                            int[] snapped = this.game.toTile(offset[0], offset[1]);
                                            if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                side = 2;
                                            }
                                        }
                                    }
                                    // finalSide only exists because the last check also has to
                                    // produce the value passed to placeFurniture. It follows the
                                    // same rule as the three checks before it.
                                    int finalSide;
                                    if (BitUtils.testBits(def.rotations, 8) && (cell.hasWallFlag(8) || cell.hasWallFlag(128)) && !def.hasFlag(134217728) && def.layoutIndex != -1) {
                                        Item item = this.game.layouts[def.layoutIndex];
                                        if (item.directions != null && side < item.directions.length) {
                                            int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                            offset[0] += item.offsets[side][0];
                                            int baseY = offset[1];
                                            offset[1] = item.offsets[side][1] + baseY;
                                            int[] snapped = this.game.toTile(offset[0], offset[1]);
                                            if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                finalSide = 3;
                                            } else {
                                                finalSide = side;
                                            }
                                        } else {
                                            finalSide = side;
                                        }
                                    } else {
                                        finalSide = side;
                                    }
                                    board.placeObject(this.selectedIndex, tile[0], tile[1], false, finalSide);
                                    this.game.playSound(3);
                                    if ((itemId == 126 || itemId == 336) && !this.game.hasEvent(253)) {
                                        this.game.fireEvent(253, null, null);
                                    }
                                }
                                // When the last owned copy of an inventory item is used, the mode
                                // ends. Otherwise availability and the highlight are refreshed for
                                // the next placement.
                                if (this.game.itemDefs[this.selectedIndex].hasFlag(64) && this.game.inventory[itemId] <= 0) {
                                    setMode(0);
                                } else {
                                    isAvailable(this.selectedIndex);
                                    setHighlight(cell);
                                }
                                this.cursorX2 = tile[0];
                                this.cursorY2 = tile[1];
                                this.baseX = 40;
                                clearSelection2();
                                if (!this.game.hasEvent(119)) {
                                    this.game.fireEvent(119, null, null);
                                }
                            }
                        } else {
                            if (Game.isKeyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                                this.busyTimer = 0;
                            } else {
                                if (Game.isKeyPressed(16)) {
                                    stage = 630;
                                    int sel = this.selectedIndex;
                                    if (mirrorCode(sel) != -1) {
                                        sel = mirrorCode(sel);
                                        int original = this.selectedIndex;
                                        int previousSide = this.rotation;
                                        this.rotation = codeIndex(original);
                                    } else {
                                        cycleRotation(sel);
                                    }
                                    isAvailable(sel);
                                    this.busyTimer = 40;
                                }
                            }
                        }
                    }
                } else if (mode == 2) {
                    stage = 640;
                    if (pass == 0) {
                        scrollStep();
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 650;
                            GameBoard board = this.game.board;
                            int[] tile = getPreviewPos();
                            // outside is 0 when the tap lies inside reachable. Unreachable taps in
                            // this mode are ignored without a message.
                            int outside = tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1;
                            stage = 660;
                            if (outside == 0 && this.reachable[tile[1]][tile[0]]) {
                                stage = 670;
                                MapTile cell = board.tiles[tile[1]][tile[0]];
                                // Removal looks in this order: furniture, furniture cover, floor
                                // object, then floor cover.
                                app.unit.Unit building = cell.getCenterOverlay();
                                if (building == null) {
                                    building = cell.getOverlayAt();
                                }
                                if (building == null) {
                                    building = cell.getBottomOverlay();
                                }
                                app.unit.Unit target;
                                if (building == null) {
                                    target = cell.getBottomOverlay();
                                } else {
                                    target = building;
                                }
                                Unit def;
                                if (target != null) {
                                    def = target.getType();
                                } else {
                                    def = null;
                                }
                                if (def != null) {
                                    int id = def.id;
                                    int itemId = this.game.unitTypes[id].variant;
                                    if (itemId == -1) {
                                        itemId = id;
                                    }
                                    // The removal cost is charged and logged, and items carrying
                                    // flag 64 go back to inventory under their variant id.
                                    int cost = cell.removalCost();
                                    this.game.spend(cost);
                                    this.game.logTransaction(1, 1, cost);
                                    if (def.hasFlag(64)) {
                                        this.game.inventory[itemId]++;
                                    }
                                    this.bounceOrigin = cell.overlay != null ? cell.overlay.getAverageStyle() : 0;
                                    if (def.hasFlag(33554432)) {
                                        board.removeDecor(cell);
                                        this.game.playSound(4);
                                    } else {
                                        board.removeObject(cell);
                                        this.game.playSound(4);
                                    }
                                    enterRoadMode();
                                    clearSelection2();
                                    setHighlight(cell);
                                    if (!this.game.hasEvent(113)) {
                                        this.game.fireEvent(113, null, null);
                                    }
                                }
                            }
                        } else {
                            if (Game.isKeyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                            }
                        }
                    }
                } else if (mode == 4) {
                    stage = 680;
                    if (pass == 0) {
                        scrollStep();
                        stage = 690;
                        int[] tile = getPreviewPos();
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 700;
                            int outside;
                            if (tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0]) {
                                outside = 0;
                            } else {
                                outside = 1;
                            }
                            if (outside == 0) {
                                // dragX == -1 means no first corner yet. The first tap stores a
                                // corner and the second tap builds.
                                if (this.dragX == -1) {
                                    stage = 710;
                                    int districtIndex = 0;
                                    District district;
                                    while (true) {
                                        if (districtIndex >= this.game.districts.size()) {
                                            district = null;
                                            break;
                                        }
                                        district = (District) this.game.districts.elementAt(districtIndex);
                                        if (district.contains(tile[0], tile[1])) {
                                            break;
                                        }
                                        districtIndex++;
                                    }
                                    if (outside == 0 && district != null && this.reachable[tile[1]][tile[0]]) {
                                        // The corner is rounded down to even coordinates. Example:
                                        // tap (5, 7) stores (4, 6).
                                        int roomX = tile[0] % 2 == 0 ? tile[0] : tile[0] - 1;
                                        int roomY = tile[1] % 2 == 0 ? tile[1] : tile[1] - 1;
                                        this.dragX = roomX;
                                        this.cursorY = roomY;
                                    }
                                } else {
                                    stage = 720;
                                    int cost = roomCost(this.selectedIndex);
                                    stage = 730;
                                    if (cost > this.game.data.longs[0]) {
                                        return execute(Command.message("\u8d44\u91d1\u4e0d\u8db3"));
                                    }
                                    stage = 740;
                                    this.game.spend(cost);
                                    this.game.logTransaction(1, 1, cost);
                                    stage = 750;
                                    stage = 760;
                                    this.game.board.enabled = false;
                                    Unit[] units = this.game.unitTypes;
                                    int sel = this.selectedIndex;
                                    stage = 770;
                                    // The district is read from the stored corner, which the first
                                    // tap only accepted inside a district.
                                    District district = this.game.board.tiles[this.cursorY][this.dragX].overlay;
                                    stage = 780;
                                    Vector vector = findHighlightedTiles();
                                    if (vector != null) {
                                        stage = 109;
                                        System.currentTimeMillis();
                                        for (int tileIndex = 0; tileIndex < vector.size(); tileIndex++) {
                                            int[] pos = (int[]) vector.elementAt(tileIndex);
                                            MapTile cell = this.game.board.tiles[pos[1]][pos[0]];
                                            // Among the highlighted tiles, only those with an odd
                                            // x and an odd y receive a tile, and only where
                                            // canPlaceAt allows it.
                                            if (pos[0] % 2 != 0 && pos[1] % 2 != 0 && this.game.canPlaceAt(this.selectedIndex, cell.col, cell.row)) {
                                                this.game.board.placeFloor(this.selectedIndex, pos[0], pos[1]);
                                            }
                                        }
                                        this.game.playSound(3);
                                    }
                                    stage = 790;
                                    this.game.board.enabled = true;
                                    district.clearCache();
                                    this.game.board.updateDistrictBonuses(district);
                                    this.game.board.rebuild(true);
                                    resetCursor();
                                    clearSelection2();
                                    stage = 800;
                                    int extend = 0;
                                    Vector vector1 = null;
                                    stage = 810;
                                    if (mode == 4) {
                                        MapTile cell = this.game.board.tiles[this.cursorY][this.dragX];
                                        if (cell.overlay != null) {
                                            Vector candidates = this.game.tilesInRect(cell.col, cell.row, cell.overlay.minX, cell.overlay.minY, cell.overlay.maxX - cell.overlay.minX, cell.overlay.maxY - cell.overlay.minY);
                                            // The list is filtered from the end, so each removal
                                            // leaves the candidates still to be checked in place.
                                            for (int candidateIndex = candidates.size() - 1; candidateIndex >= 0; candidateIndex--) {
                                                MapTile candidate = (MapTile) candidates.elementAt(candidateIndex);
                                                if (!this.game.canPlaceAt(17, candidate.col, candidate.row)) {
                                                    candidates.removeElementAt(candidateIndex);
                                                }
                                            }
                                            // Extension with item 17 is offered only when the
                                            // corner cell lacks wall flag 256 and at least one
                                            // candidate survived.
                                            extend = !cell.hasWallFlag(256) ? 1 : 0;
                                            vector1 = candidates;
                                        }
                                    }
                                    stage = 820;
                                    if (extend == 1) {
                                        if (vector1.size() > 0) {
                                            beginPlacement(17, vector1);
                                        } else {
                                            isAvailable(this.selectedIndex);
                                        }
                                    } else {
                                        isAvailable(this.selectedIndex);
                                    }
                                }
                            }
                        } else {
                            if (Game.isKeyPressed(3)) {
                                // Back first drops a chosen corner. Only a second back leaves the
                                // mode.
                                if (this.dragX == -1) {
                                    this.game.clearMessage();
                                    setMode(0);
                                } else {
                                    this.dragX = -1;
                                }
                            }
                        }
                    }
                } else if (mode == 5) {
                    stage = 840;
                    if (pass == 0) {
                        scrollStep();
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 850;
                            int[] tile = getPreviewPos();
                            if ((tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1) == 0) {
                                if (!this.reachable[tile[1]][tile[0]]) {
                                    return execute(Command.message("\u4e0d\u80fd\u7834\u574f\u90a3\u91cc"));
                                }
                                stage = 860;
                                GameBoard board = this.game.board;
                                board.enabled = false;
                                MapTile cell = board.tiles[tile[1]][tile[0]];
                                Unit def = cell.getTopType();
                                app.unit.Unit building = cell.getTopOverlay();
                                if (building == null) {
                                    building = cell.getOverlayHere();
                                }
                                // The removal cost is charged before the layer is inspected. A
                                // tile with no decor def falls through to removeAt.
                                int cost = cell.removalCost();
                                this.game.spend(cost);
                                this.game.logTransaction(1, 1, cost);
                                if (def != null) {
                                    int id = def.id;
                                    // Inventory is credited only when an actual decor object or
                                    // cover was found and the def carries flag 64.
                                    if (building != null && def.hasFlag(64)) {
                                        this.game.inventory[def.id]++;
                                    }
                                }
                                this.bounceOrigin = cell.overlay != null ? cell.overlay.getAverageStyle() : 0;
                                if (def != null) {
                                    board.removeOverlay(cell);
                                } else {
                                    removeAt(cell.col, cell.row);
                                }
                                this.game.playSound(4);
                                board.enabled = true;
                                this.game.board.updateDistrictBonuses(cell.overlay);
                                board.rebuild(true);
                                resetCursor();
                                enterWallMode();
                                clearSelection2();
                                setHighlight(cell);
                                // Event 117 is tied to the removeAt path, not to decor removal.
                                if (def == null && !this.game.hasEvent(117)) {
                                    this.game.fireEvent(117, null, null);
                                }
                            }
                        } else {
                            if (Game.isKeyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                            } else {
                                if (Game.isKeyPressed(16)) {
                                    // This mode only toggles between rotations 0 and 1.
                                    this.rotation = (this.rotation + 1) % 2;
                                    this.busyTimer = 40;
                                }
                            }
                        }
                    }
                } else if (mode == 6) {
                    stage = 870;
                    if (pass == 0) {
                        scrollStep();
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 880;
                            int[] tile = getPreviewPos();
                            if ((tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1) == 0) {
                                stage = 890;
                                MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                                if (!this.reachable[tile[1]][tile[0]]) {
                                    return execute(Command.message("\u4e0d\u80fd\u5728\u90a3\u91cc\u5efa\u9020"));
                                }
                                // A district with no door slots refuses doors on any of its tiles.
                                if (cell.overlay != null && cell.overlay.freeSlots() == 0) {
                                    return execute(Command.message("\u8fd9\u91cc\u4e0d\u80fd\u8bbe\u7f6e\n\u95e8"));
                                }
                                int col = tile[0];
                                int row = tile[1];
                                // Placement goes ahead unless rotation 0 already has a top door or
                                // rotation 3 already has a left door. Rotations 1 and 2 always
                                // pass this test.
                                int freeSide = this.rotation == 0 && cell.rightSlot != null ? 0 : 1;
                                if ((this.rotation == 3 && cell.leftSlot != null ? 0 : freeSide) != 0) {
                                    Unit doorDef = this.game.board.tiles[row][col].getDoorDef();
                                    if (doorDef != null && doorDef.doorItem != -1) {
                                        Unit doorItem = this.game.unitTypes[doorDef.doorItem];
                                        Unit linked = this.game.unitTypes[doorItem.linkedItem];
                                        // A linked item priced at 0 skips the funds check.
                                        // Otherwise the player must hold at least the full price
                                        // before anything is spent.
                                        if (linked.price != 0 && this.game.data.longs[0] < linked.price) {
                                            return openScreen("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u94b1");
                                        }
                                        this.game.spend(linked.price);
                                        this.game.logTransaction(1, 1, linked.price);
                                        autoConnect(col, row);
                                        this.game.playSound(3);
                                        this.game.clearMessage();
                                        setMode(0);
                                    }
                                }
                            }
                        } else {
                            if (Game.isKeyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                            } else {
                                if (Game.isKeyPressed(16)) {
                                    cycleRotation(this.selectedIndex);
                                    this.busyTimer = 40;
                                }
                            }
                        }
                    }
                } else if (mode == 7) {
                    stage = 900;
                    if (pass == 0) {
                        scrollStep();
                        stage = 910;
                        if (this.uiState.wasPressed(1048576)) {
                            int[] tile = getPreviewPos();
                            if ((tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1) == 0) {
                                stage = 920;
                                if (!this.reachable[tile[1]][tile[0]]) {
                                    return execute(Command.message("\u4e0d\u80fd\u5728\u90a3\u91cc\u5efa\u9020"));
                                }
                                int sel = this.selectedIndex;
                                int variant = this.game.unitTypes[sel].variant;
                                int itemId;
                                if (variant != -1) {
                                    itemId = variant;
                                } else {
                                    itemId = sel;
                                }
                                stage = 930;
                                MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                                Unit def = this.game.unitTypes[this.selectedIndex];
                                // Mode 7 reads the price from selectedIndex itself, not from its
                                // variant. A full room (free space 0 or less) is refused
                                // regardless of the item's size.
                                if (def.price > this.game.data.longs[0]) {
                                    return execute(Command.message("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u8d44\u91d1"));
                                }
                                if (def.hasFlag(64) && this.game.inventory[itemId] <= 0) {
                                    return execute(Command.message(StringUtil.format("<0>\u60a8\u8fd8\u6ca1\u6709\u8fd9\u4ef6\u7269\u54c1\u3002", def.name)));
                                }
                                if (cell.overlay != null && cell.overlay.availableSpace() <= 0) {
                                    return execute(Command.message("\u623f\u95f4\u653e\u7f6e\u7684\u4e1c\u897f\u6ee1\u4e86\n\u4e0d\u80fd\u518d\u8bbe\u7f6e\u4e1c\u897f\u4e86"));
                                }
                                if (def.hasFlag(64)) {
                                    this.game.inventory[itemId] = Game.max(this.game.inventory[itemId] - 1, 0);
                                }
                                // The side passed to placeDecor comes from nextOpenSide for the
                                // current rotation, not from the rotation directly.
                                int slot = nextOpenSide(cell, this.rotation);
                                this.bounceOrigin = cell.overlay != null ? cell.overlay.getAverageStyle() : 0;
                                this.game.board.placeOverlay(this.selectedIndex, tile[0], tile[1], false, slot);
                                if (this.game.itemDefs[this.selectedIndex].hasFlag(64) && this.game.inventory[itemId] <= 0) {
                                    setMode(0);
                                } else {
                                    prepareDecor(this.selectedIndex);
                                    setHighlight(cell);
                                }
                                this.game.playSound(3);
                                if (!this.game.hasEvent(119)) {
                                    this.game.fireEvent(119, null, null);
                                }
                                clearSelection2();
                            }
                        } else {
                            if (Game.isKeyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                            } else {
                                if (Game.isKeyPressed(16)) {
                                    cycleRotation(this.selectedIndex);
                                    this.busyTimer = 40;
                                }
                            }
                        }
                    }
                } else if (mode == 8) {
                    stage = 940;
                    if (pass == 0) {
                        scrollStep();
                        if (this.uiState.wasPressed(1048576)) {
                            stage = 950;
                            int[] tile = getPreviewPos();
                            if ((tile[1] >= 0 && this.reachable.length > tile[1] && tile[0] >= 0 && this.reachable[0].length > tile[0] ? 0 : 1) == 0 && this.reachable[tile[1]][tile[0]]) {
                                stage = 960;
                                GameBoard board = this.game.board;
                                int col = tile[0];
                                int row = tile[1];
                                // The first tap picks an object up and the second tap drops it.
                                // hoverTile holds the anchor tile between the two taps.
                                if (this.hoverTile == null) {
                                    stage = 970;
                                    this.hoverTile = this.game.board.tiles[row][col];
                                    this.selectedIndex = this.hoverTile.getTypeId();
                                    if (this.selectedIndex == -1) {
                                        if (this.hoverTile.getCenterOverlay() != null) {
                                            this.selectedIndex = this.hoverTile.getCenterOverlay().getTypeId();
                                            this.rotation = this.hoverTile.getCenterValue();
                                        }
                                        this.rotation = this.hoverTile.getCenterValue();
                                    } else {
                                        app.unit.Unit building = this.hoverTile.getOverlayAt();
                                        if (building != null) {
                                            this.hoverTile = this.game.board.tiles[building.row][building.column];
                                            this.rotation = this.hoverTile.getCenterValue();
                                        }
                                    }
                                    // Decor is tried only if no furniture was found, and floor
                                    // only if neither furniture nor decor was found. Each fallback
                                    // also replaces the rotation.
                                    if (this.selectedIndex == -1) {
                                        this.selectedIndex = this.hoverTile.getTopTypeId();
                                        if (this.hoverTile.getTopOverlay() != null) {
                                            this.selectedIndex = this.hoverTile.getTopOverlay().getTypeId();
                                        }
                                        this.rotation = this.hoverTile.getTopValue();
                                    }
                                    if (this.selectedIndex == -1) {
                                        this.selectedIndex = this.hoverTile.getBottomTypeId();
                                        if (this.hoverTile.getBottomOverlay() != null) {
                                            this.selectedIndex = this.hoverTile.getBottomOverlay().getTypeId();
                                        }
                                        this.rotation = this.hoverTile.getBottomValue();
                                    }
                                    if (this.selectedIndex != -1) {
                                        if (this.game.itemDefs[this.selectedIndex].hasFlag(Integer.MIN_VALUE)) {
                                            prepareDecor(this.selectedIndex);
                                        } else {
                                            isAvailable(this.selectedIndex);
                                            setIndexedText(16, frameOffsets[this.mode][1]);
                                        }
                                    }
                                } else {
                                    stage = 980;
                                    MapTile cell = this.game.board.tiles[row][col];
                                    Unit def = this.hoverTile.getType();
                                    if (def == null) {
                                        def = this.hoverTile.getTopType();
                                    }
                                    Unit movedDef;
                                    if (def == null) {
                                        movedDef = this.hoverTile.getBottomType();
                                    } else {
                                        movedDef = def;
                                    }
                                    MapTile anchor = this.hoverTile;
                                    // The top flag bit selects the decor path and flag 33554432
                                    // the floor path. Anything else moves as furniture.
                                    if (movedDef.hasFlag(Integer.MIN_VALUE)) {
                                        stage = 990;
                                        // The destination layer must be empty for the move to
                                        // happen. enterRemoveMode runs either way and ends the move.
                                        if (cell.getTopType() == null) {
                                            int cost = movedDef.price;
                                            // The move fee is half the item price inside the same
                                            // district and the full price across districts.
                                            // Example: price 300 gives 150 in the same district
                                            // and 300 across districts. Price 301 in the same
                                            // district gives 150.
                                            int fee = (this.hoverTile.overlay != cell.overlay ? cost * 2 : cost) / 2;
                                            if (this.game.data.longs[0] < fee) {
                                                return openScreen("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u94b1");
                                            }
                                            this.game.spend(fee);
                                            this.game.logTransaction(1, 1, fee);
                                            board.removeOverlay(anchor);
                                            clearSelection2();
                                            cell.getTopType();
                                            // -t % w is zero exactly when t is a multiple of w.
                                            // Such a coordinate is pushed forward by w / 2.
                                            // Example: width 2 moves tile 6 to 7 and leaves tile 7
                                            // alone.
                                            tile[0] = -tile[0] % this.game.unitTypes[this.selectedIndex].getWidth() == 0 ? tile[0] + this.game.unitTypes[this.selectedIndex].getWidth() / 2 : tile[0];
                                            tile[1] = -tile[1] % this.game.unitTypes[this.selectedIndex].getHeight() == 0 ? tile[1] + this.game.unitTypes[this.selectedIndex].getHeight() / 2 : tile[1];
                                            MapTile dest = this.game.board.tiles[tile[1]][tile[0]];
                                            Unit[] units = this.game.unitTypes;
                                            int sel = this.selectedIndex;
                                            int slot = nextOpenSide(dest, this.rotation);
                                            board.placeOverlay(this.selectedIndex, tile[0], tile[1], false, slot);
                                            this.cursorX2 = tile[0];
                                            this.cursorY2 = tile[1];
                                            this.baseX = 40;
                                            clearSelection2();
                                        }
                                        enterRemoveMode();
                                    } else {
                                        if (movedDef.hasFlag(33554432)) {
                                            stage = 1000;
                                            if (cell.getBottomType() == null) {
                                                int cost = movedDef.price;
                                                int fee = (this.hoverTile.overlay != cell.overlay ? cost * 2 : cost) / 2;
                                                if (this.game.data.longs[0] < fee) {
                                                    return openScreen("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u94b1");
                                                }
                                                this.game.spend(fee);
                                                this.game.logTransaction(1, 1, fee);
                                                board.removeDecor(anchor);
                                                clearSelection2();
                                                cell.getBottomType();
                                                tile[0] = -tile[0] % this.game.unitTypes[this.selectedIndex].getWidth() == 0 ? tile[0] + this.game.unitTypes[this.selectedIndex].getWidth() / 2 : tile[0];
                                                tile[1] = -tile[1] % this.game.unitTypes[this.selectedIndex].getHeight() == 0 ? tile[1] + this.game.unitTypes[this.selectedIndex].getHeight() / 2 : tile[1];
                                                board.placeDecor(this.selectedIndex, tile[0], tile[1], this.rotation);
                                                this.cursorX2 = tile[0];
                                                this.cursorY2 = tile[1];
                                                this.baseX = 40;
                                                clearSelection2();
                                            }
                                            enterRemoveMode();
                                        } else {
                                            stage = 1010;
                                            if (cell.getType() == null) {
                                                int cost = movedDef.price;
                                                int fee = (this.hoverTile.overlay != cell.overlay ? cost * 2 : cost) / 2;
                                                if (this.game.data.longs[0] < fee) {
                                                    return openScreen("\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u94b1");
                                                }
                                                this.game.spend(fee);
                                                this.game.logTransaction(1, 1, fee);
                                                Vector vector;
                                                // For layout 18, kind-0 occupants working at the old
                                                // building are unhooked before it is removed. They
                                                // are reassigned after it has been placed again.
                                                if (this.game.itemDefs[this.selectedIndex].layoutIndex == 18) {
                                                    Vector vector1 = new Vector<>();
                                                    app.unit.Unit building = anchor.getCenterOverlay();
                                                    app.unit.Unit building1;
                                                    if (building == null) {
                                                        building1 = anchor.getOverlayAt();
                                                    } else {
                                                        building1 = building;
                                                    }
                                                    if (building1 != null) {
                                                        for (int occupantIndex = 0; occupantIndex < building1.linked.size(); occupantIndex++) {
                                                            Unit2 unit = (Unit2) building1.linked.get(occupantIndex);
                                                            if (unit.kind == 0 && building1 == unit.target) {
                                                                unit.target.linked.remove(unit);
                                                                unit.target = null;
                                                                vector1.addElement(unit);
                                                            }
                                                        }
                                                    }
                                                    vector = vector1;
                                                } else {
                                                    vector = null;
                                                }
                                                board.removeObject(anchor);
                                                clearSelection2();
                                                cell.getType();
                                                tile[0] = -tile[0] % this.game.unitTypes[this.selectedIndex].getWidth() == 0 ? tile[0] + this.game.unitTypes[this.selectedIndex].getWidth() / 2 : tile[0];
                                                tile[1] = -tile[1] % this.game.unitTypes[this.selectedIndex].getHeight() == 0 ? tile[1] + this.game.unitTypes[this.selectedIndex].getHeight() / 2 : tile[1];
                                                int side = this.rotation;
                                                if (BitUtils.testBits(movedDef.rotations, 1) && (cell.hasWallFlag(1) || cell.hasWallFlag(16)) && !movedDef.hasFlag(134217728) && movedDef.layoutIndex != -1) {
                                                    Item item = this.game.layouts[movedDef.layoutIndex];
                                                    if (item.directions != null && side < item.directions.length) {
                                                        int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                                        offset[0] += item.offsets[side][0];
                                                        int baseY = offset[1];
                                                        offset[1] = item.offsets[side][1] + baseY;
                                                        int[] snapped = this.game.toTile(offset[0], offset[1]);
                                                        if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                            side = 0;
                                                        }
                                                    }
                                                }
                                                if (BitUtils.testBits(movedDef.rotations, 2) && (cell.hasWallFlag(2) || cell.hasWallFlag(32)) && !movedDef.hasFlag(134217728) && movedDef.layoutIndex != -1) {
                                                    Item item = this.game.layouts[movedDef.layoutIndex];
                                                    if (item.directions != null && side < item.directions.length) {
                                                        int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                                        offset[0] += item.offsets[side][0];
                                                        int baseY = offset[1];
                                                        offset[1] = item.offsets[side][1] + baseY;
                                                        int[] snapped = this.game.toTile(offset[0], offset[1]);
                                                        if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                            side = 1;
                                                        }
                                                    }
                                                }
                                                if (BitUtils.testBits(movedDef.rotations, 4) && (cell.hasWallFlag(4) || cell.hasWallFlag(64)) && !movedDef.hasFlag(134217728) && movedDef.layoutIndex != -1) {
                                                    Item item = this.game.layouts[movedDef.layoutIndex];
                                                    if (item.directions != null && side < item.directions.length) {
                                                        int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                                        offset[0] += item.offsets[side][0];
                                                        int baseY = offset[1];
                                                        offset[1] = item.offsets[side][1] + baseY;
                                                        int[] snapped = this.game.toTile(offset[0], offset[1]);
                                                        if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                            side = 2;
                                                        }
                                                    }
                                                }
                                                int finalSide;
                                                if (BitUtils.testBits(movedDef.rotations, 8) && (cell.hasWallFlag(8) || cell.hasWallFlag(128)) && !movedDef.hasFlag(134217728) && movedDef.layoutIndex != -1) {
                                                    Item item = this.game.layouts[movedDef.layoutIndex];
                                                    if (item.directions != null && side < item.directions.length) {
                                                        int[] offset = this.game.offsetTile(tile[0], tile[1], item.directions[side]);
                                                        offset[0] += item.offsets[side][0];
                                                        int baseY = offset[1];
                                                        offset[1] = item.offsets[side][1] + baseY;
                                                        int[] snapped = this.game.toTile(offset[0], offset[1]);
                                                        if (snapped[0] != tile[0] || snapped[1] != tile[1]) {
                                                            finalSide = 3;
                                                        } else {
                                                            finalSide = side;
                                                        }
                                                    } else {
                                                        finalSide = side;
                                                    }
                                                } else {
                                                    finalSide = side;
                                                }
                                                board.placeObject(this.selectedIndex, tile[0], tile[1], false, finalSide);
                                                this.cursorX2 = tile[0];
                                                this.cursorY2 = tile[1];
                                                this.baseX = 40;
                                                clearSelection2();
                                                if (vector != null) {
                                                    for (int unitIndex = 0; unitIndex < vector.size(); unitIndex++) {
                                                        ((Unit2) vector.elementAt(unitIndex)).refreshPosition();
                                                    }
                                                }
                                            }
                                            enterRemoveMode();
                                        }
                                    }
                                }
                            }
                        } else {
                            if (Game.isKeyPressed(3)) {
                                this.game.clearMessage();
                                setMode(0);
                            } else {
                                if (Game.isKeyPressed(16)) {
                                    // Mirroring swaps selectedIndex for its mirror, takes the
                                    // rotation from codeIndex of the old code, and picks up again
                                    // by the new code's layer.
                                    if (mirrorCode(this.selectedIndex) != -1) {
                                        int mirrored = mirrorCode(this.selectedIndex);
                                        int original = this.selectedIndex;
                                        int previousSide = this.rotation;
                                        this.rotation = codeIndex(original);
                                        this.selectedIndex = mirrored;
                                        if (this.game.itemDefs[this.selectedIndex].hasFlag(Integer.MIN_VALUE)) {
                                            prepareDecor(this.selectedIndex);
                                        } else {
                                            isAvailable(this.selectedIndex);
                                        }
                                    } else {
                                        cycleRotation(this.selectedIndex);
                                    }
                                    this.busyTimer = 40;
                                }
                            }
                        }
                    }
                }
            } else if (pass == 0) {
                stage = 530;
                scrollStep();
                if (this.uiState.wasPressed(1048576)) {
                    stage = 540;
                    int[] tile = getPreviewPos();
                    if (this.game.board.isValid(tile[0], tile[1])) {
                        MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                        if (cell.overlay != null) {
                            District district = null;
                            // values[32] of -1 means no district is reserved. Otherwise it indexes
                            // districts, and that district is refused as a target.
                            if (this.game.data.values[32] != -1) {
                                district = (District) this.game.districts.elementAt(this.game.data.values[32]);
                            }
                            // Only a district with no occupants can be chosen.
                            if (cell.overlay.units.size() > 0) {
                                stage = 550;
                                return execute(Command.message("\u6ca1\u6709\u7a7a\u7f6e\u7684\u623f\u5c4b\u4e86"));
                            }
                            if (district != null && cell.overlay == district) {
                                stage = 550;
                                return execute(Command.message("\u53c2\u89c2\u4f1a\u6b63\u5728\u8fdb\u884c\u4e2d"));
                            }
                            String text = "";
                            if (mode == 10) {
                                text = StringUtil.format("<0>\n\u8981\u642c\u5bb6\u5417?", cell.overlay.getLabel());
                            } else if (mode == 12) {
                                text = StringUtil.format("<0>\n\u8981\u5165\u4f4f\u5417?", cell.overlay.getLabel());
                            }
                            // The confirm is kept in currentAction so the next tick can read the
                            // answer at the top of tick.
                            this.currentAction = Command.createMessage(text, "\u786e\u8ba4\t\u53d6\u6d88");
                            return execute(this.currentAction);
                        }
                    }
                }
                if (Game.isKeyPressed(3)) {
                    this.game.clearMessage();
                    setMode(0);
                }
                // This runs on the tick after the confirm was answered. The target tile and
                // district are looked up again from the preview position at this point.
                if (retreat != 0) {
                    int[] tile = getPreviewPos();
                    if (this.game.board.isValid(tile[0], tile[1])) {
                        MapTile cell = this.game.board.tiles[tile[1]][tile[0]];
                        if (cell.overlay != null) {
                            if (this.game.data.values[32] != -1) {
                                this.game.districts.elementAt(this.game.data.values[32]);
                            }
                            // Mode 10 charges a fixed 5, logs it under category 6, and then moves
                            // the household.
                            if (mode == 10) {
                                stage = 560;
                                this.game.spend(5);
                                this.game.logTransaction(1, 6, 5);
                                this.game.selectedDistrict.moveUnitsTo(cell.overlay);
                            } else if (mode == 12) {
                                // The unit leaves its old home both as a resident and as a
                                // district member before it is added to the new district. The home
                                // may be null, in which case there is nothing to leave.
                                District district = this.movingUnit.owner;
                                if (district != null) {
                                    district.removeUnit(this.movingUnit);
                                    if (district.members.contains(this.movingUnit)) {
                                        district.members.removeElement(this.movingUnit);
                                    }
                                }
                                // Clearing these four bits keeps the per-tick passes above from
                                // acting on the unit in its new home: the command 95 check, the
                                // district notices, and the 262144 and 524288 removal steps. Bit
                                // 16384 is set in their place.
                                this.movingUnit.flags2 = BitUtils.andNot(this.movingUnit.flags2, 268435456);
                                this.movingUnit.flags2 = BitUtils.andNot(this.movingUnit.flags2, 1073741824);
                                this.movingUnit.flags2 = BitUtils.andNot(this.movingUnit.flags2, 262144);
                                this.movingUnit.flags2 = BitUtils.andNot(this.movingUnit.flags2, 524288);
                                this.movingUnit.flags2 = BitUtils.or(this.movingUnit.flags2, 16384);
                                cell.overlay.addUnit(this.movingUnit);
                                this.movingUnit.reset();
                                this.game.fireEvent(231, null, new int[]{this.movingUnit.uid});
                                int affinity = Game.affinityScore(this.movingUnit, cell.overlay) + 0;
                                int subtotal = affinity + Game.distanceScore(this.movingUnit, cell.overlay);
                                // Key money is (affinity + distance + facility) * rent * 5 / 100 -
                                // rent, with integer division. Example: scores summing to 30 with
                                // rent 100 give 150 - 100 = 50. A sum of 20 gives 0, so only sums
                                // above 20 pay out, and small rents can still truncate to 0.
                                int keyMoney = ((subtotal + Game.facilityScore(this.movingUnit, cell.overlay)) * cell.overlay.rent() * 5) / 100 - cell.overlay.rent();
                                if (keyMoney > 0) {
                                    this.game.earn(keyMoney);
                                    this.game.logTransaction(0, 3, keyMoney);
                                    String text = StringUtil.format("\u793c\u91d1 <co=FFFF00><0></co>\u5f97\u5230\u4e86", formatPrefixed("\u4e07", keyMoney));
                                    this.game.showMessage(text);
                                    this.game.fireEvent(152, formatPrefixed("\u4e07", keyMoney), new int[]{this.movingUnit.uid});
                                    this.movingUnit.keyMoney = keyMoney;
                                }
                                this.movingUnit = null;
                            }
                            this.game.clearMessage();
                            setMode(0);
                        }
                    }
                }
            }
            stage = 1020;
            if (pass == 0) {
                // Key 8 runs cancelCommand in every mode. Key 3 here only affects mode 11, since
                // the other modes handled it above.
                if (Game.isKeyPressed(8)) {
                    return execute(this.cancelCommand);
                }
                if (Game.isKeyPressed(3)) {
                    if (mode == 11) {
                        setMode(0);
                        resetCursor();
                    }
                } else {
                    if (Game.isKeyPressed(7)) {
                        return execute(new Command(8));
                    }
                    if (Game.isKeyPressed(14)) {
                        // values[12] toggles between 0 and 1. Turning it on shows the hint for
                        // placing in mode 1 and the hint for removal in every other mode.
                        this.game.data.values[12] = (this.game.data.values[12] + 1) % 2;
                        if (this.game.data.values[12] == 1) {
                            if (mode == 1) {
                                this.game.showMessage("\u53ef\u4ee5\u5efa\u7b51\u7684\u5730\u65b9\u7528\u9ec4\u6846\u8868\u793a");
                            } else {
                                this.game.showMessage("\u53ef\u4ee5\u64a4\u9664\u7684\u5730\u65b9\u7528\u9ec4\u6846\u8868\u793a");
                            }
                        } else {
                            this.game.clearMessage();
                        }
                    }
                }
            }
            stage = 1030;
            this.game.endFrame();
            stage = 1040;
            result = true;
        }
        return result;
    }

    /**
     * This steps the rotation forward, wrapping at 4, until it reaches a side whose bit is set in
     * the item's rotations. Example: rotation 1 with mask 9 moves to 3. With no allowed side, four
     * steps bring it back to where it started.
     */
    private void cycleRotation(int index) {
        for (int attempt = 0; attempt < 4; ++attempt) {
            this.rotation = (this.rotation + 1) % 4;
            if (BitUtils.testBits(this.game.itemDefs[index].rotations, 1 << this.rotation))
                break;
        }
    }

    // Links the door at tile (x, y) to the left or upper side, chosen from the rotation and the room layout.
    private boolean autoConnect(int x, int y) {
        boolean moved;
        int mode = -1;
        GameBoard board = this.game.board;
        MapTile tile = board.tiles[y][x];
        // The wall branch reads the tiles to the left and above, so x and y must both be at least
        // 1. The tile must also lie inside reachable.
        if (tile.isWall() && reachable[y][x]) {
            MapTile left = board.tiles[y][x - 1];
            MapTile up = board.tiles[y - 1][x];
            if (tile.overlay != null && tile.overlay.isEdge(x, y)) {
                // An odd rotation prefers linking left and an even rotation prefers linking up. On
                // the district edge the choice depends on containment; inside it depends on
                // whether the district borders that neighbour.
                if (rotation % 2 == 1) {
                    if (tile.overlay.ownsCell(left)) {
                        mode = 0;
                    } else {
                        mode = 1;
                    }
                } else if (rotation % 2 == 0) {
                    if (tile.overlay.ownsCell(up)) {
                        mode = 1;
                    } else {
                        mode = 0;
                    }
                }
            } else if (tile.overlay != null) {
                if (rotation % 2 == 1) {
                    if (tile.overlay.borders(left)) {
                        mode = 0;
                    } else {
                        mode = 1;
                    }
                } else if (rotation % 2 == 0) {
                    if (tile.overlay.borders(up)) {
                        mode = 1;
                    } else {
                        mode = 0;
                    }
                }
            }
        } else if (tile.getDoorId(0) != -1) {
            mode = 1;
        } else if (tile.getDoorId(3) != -1) {
            mode = 0;
        }
        // linkLeft and linkUp return the tile whose district is refreshed below. The door link is
        // stored on the original tile at (x, y).
        if (mode == 0) {
            int block = tile.getDoorId(3);
            tile = board.setLeftWall(block, x, y, 10);
            board.tiles[y][x].setDoorLink(3, this.game.itemDefs[block].linkedItem);
            moved = true;
        } else if (mode == 1) {
            int block = tile.getDoorId(0);
            tile = board.setTopWall(block, x, y, 5);
            board.tiles[y][x].setDoorLink(0, this.game.itemDefs[block].linkedItem);
            moved = true;
        } else {
            moved = false;
        }
        if (moved == true && tile.overlay != null) {
            tile.overlay.clearCache();
        }
        return false;
    }

    /** What the calendar and the residents' day open: the command, as execute opens it. */
    private void queueCommand(Command command) {
        execute(command);
    }

    private boolean execute(Command command) {
        // the start notice is kept as the pending action, so that runFrame sees its type 100
        if (command.value == 44) {
            this.currentAction = command;
        }
        return pushForm(command);
    }

    /** A tapped button of the menu bar (Toolbar.PAGE with the screen id) opens that screen of the menu. */
    @Override
    public void setValue(int key, int value) {
        if ((key & ~65535) == app.core.Toolbar.PAGE) {
            game.showScreen(value);
        } else {
            super.setValue(key, value);
        }
    }

    /**
     * advanceTime drives the calendar: time of day in values[3], day index in values[2], month in
     * values[1] and year in values[0].
     */
    // Advances the in-game clock by dt seconds and runs the calendar-driven events.
    private void advanceTime(final int dt) {
        // stage is overwritten at each checkpoint, so after an exception it holds the last step
        // reached.
        this.stage = 1000;
        final int prevTime = this.game.state.values[3];
        final int prevYear = this.game.state.values[0];
        final int prevMonth = this.game.state.values[1];
        this.stage = 1010;
        this.game.state.values[3] += dt;
        // The loop lets dt span several days. Two days make a month and four months a year, so
        // values[2] stays in 0..1 and values[1] in 0..3. Example: from time 80000 with dt 10000,
        // the time becomes 3600 and the day advances by one.
        while (this.game.state.values[3] >= 86400) {
            this.game.state.values[2]++;
            this.game.state.values[3] -= 86400;
            if (this.game.state.values[2] >= 2) {
                this.game.state.values[1]++;
                if (this.game.state.values[1] >= 4) {
                    this.game.state.values[0]++;
                    this.game.state.values[1] = 0;
                }
                this.game.state.values[2] = 0;
            }
        }
        // Only the start and end months are compared. A step covering a whole year leaves the
        // month unchanged, so the month-change blocks are skipped while the year blocks still run.
        if (prevMonth != this.game.state.values[1]) {
            // This method only ever sets the flag, never clears it.
            this.monthChanged = true;
        }
        this.stage = 1020;
        if (prevYear != this.game.state.values[0]) {
            this.resetCursor();
            this.stage = 1030;
            boolean hasExamTakers = false;
            for (int i = 0; i < this.game.units.size(); ++i) {
                Unit2 u = (Unit2)this.game.units.elementAt(i);
                if (u.owner != null) {
                    // The age is tested before ageUp below, so this matches units that held this
                    // age during the year that just ended.
                    if (u.kind == 0 && u.tier == 3 && u.unitType == NpcRecord.ageThresholds[2]) {
                        hasExamTakers = true;
                    }
                    u.ageUp();
                    // Clearing this bit lets the month-2 block pick the unit again. That block
                    // sets the bit after queuing command 61.
                    u.flags2 = BitUtils.andNot(u.flags2, 33554432);
                }
            }
            this.stage = 1040;
            for (int i = 0; i < this.game.districts.size(); ++i) {
                final District district = (District)this.game.districts.elementAt(i);
                for (int j = 0; j < district.dueRent.length; ++j) {
                    district.dueRent[j] = 0;
                }
                // Only slot 0 of these per-month arrays is cleared here. The slot for the current
                // month is overwritten when that month's rent or weight is recorded.
                district.paidRent[0] = 0;
                district.monthlyWeight[0] = 0;
            }
            this.stage = 1050;
            this.game.showMessage("居民的年龄上升了");
            if (hasExamTakers) {
                this.game.showMessage("今年考试的孩子们…");
            }
        }
        this.stage = 1060;
        this.stage = 1070;
        if (prevMonth != this.game.state.values[1]) {
            this.stage = 1080;
            if (BitUtils.testBits(this.game.state.values[6], 2)) {
                for (int i = 0; i < this.game.districts.size(); ++i) {
                    final District district = (District)this.game.districts.elementAt(i);
                    // The firstElement calls below need a non-empty resident list, hence this
                    // skip.
                    if (district.units.size() == 0) {
                        continue;
                    }
                    if (!BitUtils.testBits(district.flags, 8)) {
                        final Unit3 u2 = (Unit2)district.units.firstElement();
                        int sum = 0;
                        if (u2.children != null) {
                            for (int k = 0; k < u2.children.length; ++k) {
                                if (u2.children[k] == null) {
                                    continue;
                                }
                                sum += u2.children[k].rank;
                            }
                        }
                        final int total = sum + 0;
                        final boolean linked = district.isLinked();
                        // Flag 8 makes this fire once per district. A linked district gets event
                        // 224 instead of 18.
                        if (total >= 100 || linked) {
                            district.flags = BitUtils.or(district.flags, 8);
                            if (linked) {
                                this.game.fireEvent(224, null, null);
                            } else {
                                this.game.fireEvent(18, district.getLabel(), null);
                            }
                        }
                    }
                    if (!BitUtils.testBits(district.flags, 2) || BitUtils.testBits(district.flags, 4) || BitUtils.testBits(district.flags, 16)) {
                        continue;
                    }
                    final Unit2 u3 = (Unit2)district.units.firstElement();
                    if (this.game.state.values[1] != u3.familyDate1 || this.game.state.values[0] - u3.familyDate0 <= 0) {
                        continue;
                    }
                    // Flag 16 limits event 19 to once per district. The month must match the head
                    // resident's birth month, and the year must be past its birth year.
                    district.flags = BitUtils.or(district.flags, 16);
                    this.game.fireEvent(19, district.getLabel(), null);
                }
            }
            this.stage = 1090;
            // In the last month of the year, units at the two leaving ages drop every request
            // except the one the pending order holds. The hour-4 block also gives these ages no
            // new requests in this month.
            if (this.game.state.values[1] == 3) {
                for (int i = 0; i < this.game.units.size(); ++i) {
                    final Unit2 u4 = (Unit2)this.game.units.elementAt(i);
                    if (u4.kind != 0) {
                        continue;
                    }
                    if (u4.tier == 5) {
                        if (u4.unitType != NpcRecord.ageThresholds[5] + 2) {
                            continue;
                        }
                        // Walks backwards so removeAt does not shift an unchecked item into the
                        // current index.
                        for (int j = u4.actionQueue.size - 1; j >= 0; --j) {
                            final Creature creat = (Creature)u4.actionQueue.elements[j];
                            if (this.game.pendingOrder != null && this.game.pendingOrder.creature == creat) {
                                continue;
                            }
                            u4.actionQueue.removeAt(j);
                        }
                    } else {
                        if (u4.tier != 3 || u4.unitType != NpcRecord.ageThresholds[4] - 1 || u4.enrollment == null) {
                            continue;
                        }
                        for (int j = u4.actionQueue.size - 1; j >= 0; --j) {
                            final Creature creat = (Creature)u4.actionQueue.elements[j];
                            if (this.game.pendingOrder != null && this.game.pendingOrder.creature == creat) {
                                continue;
                            }
                            u4.actionQueue.removeAt(j);
                        }
                    }
                }
            }
        }
        this.stage = 1100;
        // h1 and h2 are the whole hours of the previous and current time, used for the
        // hour-boundary checks below.
        final int t1 = Game.toTotalSeconds(prevTime);
        final int t2 = this.game.currentTime();
        final int h1 = t1 / 3600;
        final int h2 = t2 / 3600;
        this.stage = 1110;
        if (Game.isNight(t1) != Game.isNight(t2)) {
            this.animStep = 0;
        }
        this.stage = 1120;
        if (Game.isMorning(t2)) {
            this.stage = 1130;
            if (this.game.state.values[10] != 0) {
                this.resetCursor();
            }
            // Brightness rises by 4 per call and snaps to 255 once it reaches 160.
            this.game.state.values[21] += 4;
            if (this.game.state.values[21] >= 160) {
                this.game.state.values[21] = 255;
            }
            this.game.state.values[23] = 255;
        } else if (Game.isNight(t2)) {
            this.stage = 1140;
            if (this.game.state.values[10] != 0) {
                this.resetCursor();
            }
            // At night brightness drops from 255 straight to 160, then by 4 per call down to 96.
            // Example: the first night call goes 255, then 160, then 156.
            if (this.game.state.values[21] == 255) {
                this.game.state.values[21] = 160;
            }
            this.game.state.values[21] -= 4;
            if (this.game.state.values[21] < 96) {
                this.game.state.values[21] = 96;
            }
            // Hours 0..5 give values[23] the dimmer 160, and later night hours keep 255.
            if (h2 < 0 || h2 >= 6) {
                this.game.state.values[23] = 255;
            } else {
                this.game.state.values[23] = 160;
            }
        } else {
            this.stage = 1150;
            if (this.game.state.values[21] != 255) {
                this.resetCursor();
            }
            this.game.state.values[21] = 255;
            this.game.state.values[23] = 255;
        }
        this.stage = 1160;
        if (prevMonth != this.game.state.values[1]) {
            // usage[0] is zeroed at each month change and usage[1] at each year change.
            for (int i1 = 0; i1 < this.game.usage[0].length; i1++) {
				for (int i2 = 0; i2 < this.game.usage[0][i1].length; i2++) {
					this.game.usage[0][i1][i2] = 0L;
				}
			}
        }
        this.stage = 1170;
        if (prevYear != this.game.state.values[0]) {
            for (int i1 = 0; i1 < this.game.usage[1].length; i1++) {
				for (int i2 = 0; i2 < this.game.usage[1][i1].length; i2++) {
					this.game.usage[1][i1][i2] = 0L;
				}
			}
        }
        this.stage = 1180;
        // Runs only on passes where actionTimer2 is a multiple of 10.
        if (this.actionTimer2 % 10 == 0) {
            final int hour2 = this.game.currentTime() / 3600;
            final boolean paused = this.game.isFrozen();
            for (int i = 0; i < this.game.units.size(); ++i) {
                final Unit2 unit = (Unit2)this.game.units.elementAt(i);
                if (unit.owner != null) {
                    if (unit.kind == 15) {
                        // Kind 1 units never act before 9 o'clock. Others wait for wakeHour,
                        // unless it is -1 or bit 16384 is set.
                        if (unit.kind != 1 || hour2 >= 9) {
                            if (BitUtils.testBits(unit.flags2, 16384) || unit.wakeHour == -1 || hour2 >= unit.wakeHour) {
                                if (!BitUtils.testBits(unit.flags2, 262144)) {
                                    // Units carrying bit 16384 act only at 8 o'clock while the
                                    // game is not frozen. The bit is cleared so event 153 and
                                    // command 70 happen once.
                                    if (BitUtils.testBits(unit.flags2, 16384)) {
                                        if (paused || hour2 != 8) {
                                            continue;
                                        }
                                        unit.flags2 = BitUtils.andNot(unit.flags2, 16384);
                                        this.game.fireEvent(153, null, null);
                                        final Command c = new Command(70);
                                        c.unit = unit;
                                        unit.attachOwner(unit.owner);
                                        queueCommand(c);
                                    }
                                    if (BitUtils.testBits(unit.flags2, 1048576)) {
                                        unit.flags2 = BitUtils.andNot(unit.flags2, 1048576);
                                    }
                                    if (this.game.pendingOrder == null || this.game.pendingOrder.unit != unit || !this.game.pendingOrder.isFinished()) {
                                        unit.act();
                                        // Event 100 fires only for the first unit that acts. The
                                        // subtype events below follow subtype + 83, so subtype 88
                                        // gives 171 and 99 gives 182, each fired once.
                                        if (!this.game.hasEvent(100)) {
                                            this.game.fireEvent(100, null, new int[] { unit.uid });
                                        }
                                        if (unit.kind == 3) {
                                            switch (unit.dataIndex) {
                                            case 88: {
                                                if (!this.game.hasEvent(171)) {
                                                    this.game.fireEvent(171, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 89: {
                                                if (!this.game.hasEvent(172)) {
                                                    this.game.fireEvent(172, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 90: {
                                                if (!this.game.hasEvent(173)) {
                                                    this.game.fireEvent(173, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 91: {
                                                if (!this.game.hasEvent(174)) {
                                                    this.game.fireEvent(174, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 92: {
                                                if (!this.game.hasEvent(175)) {
                                                    this.game.fireEvent(175, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 93: {
                                                if (!this.game.hasEvent(176)) {
                                                    this.game.fireEvent(176, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 94: {
                                                if (!this.game.hasEvent(177)) {
                                                    this.game.fireEvent(177, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 95: {
                                                if (!this.game.hasEvent(178)) {
                                                    this.game.fireEvent(178, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 96: {
                                                if (!this.game.hasEvent(179)) {
                                                    this.game.fireEvent(179, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 97: {
                                                if (!this.game.hasEvent(180)) {
                                                    this.game.fireEvent(180, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 98: {
                                                if (!this.game.hasEvent(181)) {
                                                    this.game.fireEvent(181, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 99: {
                                                if (!this.game.hasEvent(182)) {
                                                    this.game.fireEvent(182, null, new int[] { unit.uid });
                                                    break;
                                                }
                                                break;
                                            }
                                            }
                                        }
                                        // Exits the unit loop, so at most one unit calls act() per
                                        // pass. Units turned away by the pending-order test do not
                                        // end the loop.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        this.stage = 1190;
        if (this.game.isDaytime()) {
            // values[15] moves by one per call, toward 40 in daytime and toward 0 otherwise,
            // staying in 0..40.
            this.game.state.values[15] = Game.clamp(this.game.state.values[15] + 1, 0, 40);
        } else {
            this.game.state.values[15] = Game.clamp(this.game.state.values[15] - 1, 0, 40);
        }
        // True on day index 1, the second day of each month. Blocks gated on it run at most once a
        // month, and blocks gated on !dawn run on day 0.
        boolean dawn = this.game.state.values[2] == 1;
        this.stage = 1200;
        // The hour blocks below compare only the hour reached, h2. A step that jumps over an hour
        // skips that hour's block, and a step of exactly 24 hours leaves h1 equal to h2, so none
        // of them run.
        if (h1 != h2) {
            this.stage = 1210;
            if (BitUtils.testBits(this.game.state.values[6], 1)) {
                for (int i = 0; i < this.game.npcs.length; ++i) {
                    final NpcRecord npc = this.game.npcs[i];
                    if (npc != null) {
                        if (npc.enabled != 0) {
                            if (npc.unlockLevel <= this.game.state.values[34]) {
                                if (npc.hasFlag(4)) {
                                    if (npc.enabled != 0 && npc.regen[1] != 0) {
                                        final int hpInterval = npc.regen[0];
                                        ++npc.regenTimer;
                                        // Example: regen {3, 5, 20} adds 5 stock on every third
                                        // hour boundary, capped at 20.
                                        if (npc.regenTimer >= hpInterval) {
                                            npc.stock += npc.regen[1];
                                            if (npc.stock > npc.regen[2]) {
                                                npc.stock = npc.regen[2];
                                            }
                                            final int n = npc.stock;
                                            npc.regenTimer = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            this.stage = 1220;
            // Iterates backwards because finished entries are removed in place.
            for (int i = this.game.progressList.size() - 1; i >= 0; --i) {
                final Progress p = (Progress)this.game.progressList.elementAt(i);
                if (p.advance(h2)) {
                    String str = "";
                    if (p.stageIndex != -1) {
                        str = ((District)this.game.districts.elementAt(p.stageIndex)).getLabel();
                    }
                    this.game.fireTask(p.route.subtitle, true, str, new int[] { p.stageIndex, -1, -1 }, 0);
                    this.game.progressList.removeElementAt(i);
                    if (p.route.hasFlag(2)) {
                        Unit u5 = p.route.resolveUnit();
                        if (u5 != null) {
                            // Kinds 1..4 map to unitTable[254..257], which is kind + 253. Any
                            // other kind keeps the resolved unit.
                            int tmpUnit = u5.kind;
                            if (tmpUnit == 1) {
                                tmpUnit = 254;
                            } else if (tmpUnit == 2) {
                                tmpUnit = 255;
                            } else if (tmpUnit == 3) {
                                tmpUnit = 256;
                            } else if (tmpUnit == 4) {
                                tmpUnit = 257;
                            }
                            if (tmpUnit != u5.kind) {
                                u5 = this.game.unitTable[tmpUnit];
                            }
                        }
                        if (u5 != null) {
                            this.game.fireEvent(190, u5.name, null);
                        }
                        if (!this.game.hasEvent(124)) {
                            this.game.fireEvent(124, null, null);
                        }
                    }
                }
            }
            this.stage = 1230;
            // Upkeep and the weight snapshot happen at most once a month, at hour 1 of day 1.
            // monthlyWeight is indexed by month 0..3.
            if (h2 == 1 && dawn) {
                final int maint = this.game.maintenanceCost();
                if (maint > 0) {
                    this.game.spend(maint);
                    this.game.logTransaction(1, 1, maint);
                    final String str2 = StringUtil.format("维持费 <0> 已提取", formatPrefixed("万", maint));
                    this.game.showMessage(str2);
                }
                for (int i = 0; i < this.game.districts.size(); ++i) {
                    final District d2 = (District)this.game.districts.elementAt(i);
                    d2.monthlyWeight[this.game.state.values[1]] = d2.getCachedWeight();
                }
            }
            this.stage = 1240;
            if (h2 == 4) {
                final int[] borrows = new int[1];
                boolean found2 = false;
                for (int i = 0; i < this.game.unitRecords.length; ++i) {
                    final UnitRecord b2 = this.game.unitRecords[i];
                    if (b2 != null) {
                        if (b2.enabled != 0) {
                            if (b2.startYear == -1 || b2.lastYear != this.game.state.values[0]) {
                                if (b2.startYear == -1 || this.game.state.values[0] >= b2.startYear - 1) {
                                    // interval must be -1 or nonzero, since 0 would divide by
                                    // zero. Example: startYear 3 with interval 2 qualifies years
                                    // 2, 4 and 6.
                                    if (b2.interval == -1 || (this.game.state.values[0] - (b2.startYear - 1)) % b2.interval == 0) {
                                        for (int j = 0; j < this.game.units.size(); ++j) {
                                            final Unit2 u6 = (Unit2)this.game.units.elementAt(j);
                                            if (u6.kind != 0) {
                                                continue;
                                            }
                                            if (u6.hasPendingAt(i)) {
                                                continue;
                                            }
                                            if (BitUtils.testBits(u6.flags2, 262144)) {
                                                continue;
                                            }
                                            // Mirrors the request purge above, so units at the two
                                            // leaving ages get no new requests in the last month.
                                            if (this.game.state.values[1] == 3) {
                                                if (u6.tier == 5) {
                                                    if (u6.unitType == NpcRecord.ageThresholds[5] + 2) {
                                                        continue;
                                                    }
                                                } else if (u6.tier == 3 && u6.unitType == NpcRecord.ageThresholds[4] - 1 && u6.enrollment != null) {
                                                    continue;
                                                }
                                            }
                                            borrows[0] = u6.uid;
                                            if (!this.game.checkCondition(b2.condition, borrows)) {
                                                continue;
                                            }
                                            for (int k = 0; k < this.game.upgrades.length; ++k) {
                                                if (this.game.upgrades[k] != null) {
                                                    if (this.game.upgrades[k].count != 0) {
                                                        if (this.game.upgrades[k].kind == 1) {
                                                            if (this.game.upgrades[k].target == b2.target) {
                                                                // Setting costs[k] to 1 marks this upgrade as
                                                                // offered to the unit, so it is attached at most
                                                                // once. The break stops at the first matching
                                                                // upgrade for each unit.
                                                                if (u6.costs[k] == 0) {
                                                                    u6.attachListener(new Creature(this.game.upgrades[k]));
                                                                    u6.costs[k] = 1;
                                                                    found2 = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (found2) {
                    this.game.showMessage("增加了一个新的咨询");
                }
            }
            if (h2 == 7) {
                if (this.game.pendingOrder != null && !this.game.pendingOrder.isFinished()) {
                    final int daysNeeded = this.game.pendingOrder.minDay;
                    // The +4 keeps the month non-negative for offsets down to -5. Example: offset
                    // 3 gives 0, and offset 1 gives 2. minDay is compared with the year and
                    // requiredStep with the day index.
                    final int monthTarget = (this.game.pendingOrder.offset + 1 + 4) % 4;
                    final int service = this.game.pendingOrder.requiredStep;
                    if (this.game.state.values[0] >= daysNeeded && this.game.state.values[1] >= monthTarget && this.game.state.values[2] == service) {
                        this.game.pendingOrder.setStep(7);
                        if (this.game.pendingOrder.unit != null) {
                            this.game.pendingOrder.unit.flags2 = BitUtils.andNot(this.game.pendingOrder.unit.flags2, 67108864);
                        }
                    }
                }
                // Runs whether or not the order finished. An order missing either its unit or its
                // creature is dropped.
                if (this.game.pendingOrder != null) {
                    final boolean noUnit = this.game.pendingOrder.unit == null;
                    final boolean noCreat = this.game.pendingOrder.creature == null;
                    if (noUnit) {
                        this.game.pendingOrder = null;
                    }
                    if (noCreat) {
                        this.game.pendingOrder = null;
                    }
                }
            }
            this.stage = 1250;
            if (h2 == 8 && !dawn) {
                for (int i = 0; i < this.game.units.size(); ++i) {
                    final Unit2 src = (Unit2)this.game.units.elementAt(i);
                    if (src.mode == 0) {
                        final int salary = src.getPower();
                        src.receiveSalary(salary);
                        // The popup is set only when none is showing, so an active popup is not
                        // replaced.
                        if (salary > 0 && src.actionPending == 0) {
                            src.actionPending = 1;
                            src.actionType = 7;
                            src.actionAmount = salary;
                            src.actionTimer = -1;
                        }
                    }
                }
                this.game.showMessage("居民们得到了工资");
            }
            this.stage = 1260;
            if (h2 == 9 && dawn) {
                if (this.game.state.values[20] > 0) {
                    this.game.state.values[20]--;
                }
                // A values[32] of -1 means no target. This block never resets it, so while
                // values[20] stays at 0 the command is queued again each month.
                if (this.game.state.values[20] <= 0 && this.game.state.values[32] != -1) {
                    final int districtIndex = this.game.state.values[32];
                    final District dst = (District)this.game.districts.elementAt(districtIndex);
                    final int sid = this.game.state.values[33];
                    // values[33] must be a valid stageTable index whenever values[32] is set.
                    final StageRecord sr = this.game.stageTable[sid];
                    final Command cmd2 = new Command(32);
                    cmd2.district = dst;
                    cmd2.stage = sr;
                    queueCommand(cmd2);
                }
            }
            this.stage = 1270;
            if (h2 == 10 && dawn) {
                for (int i = 0; i < this.game.districts.size(); ++i) {
                    final District spot = (District)this.game.districts.elementAt(i);
                    if (spot.units.size() != 0) {
                        for (int j = 0; j < spot.units.size(); ++j) {
                            final Unit2 u7 = (Unit2)spot.units.elementAt(j);
                            // Example: joinMonth 3 triggers in month 1, since (3 + 2) % 4 = 1.
                            if (u7.tier == 0 && (u7.joinDate1 + 2) % 4 == this.game.state.values[1]) {
                                u7.onAnniversary();
                            }
                        }
                    }
                }
            }
            this.stage = 1280;
            if (h2 == 12) {
                for (int i = 0; i < this.game.eventRecords.length; ++i) {
                    final EventRecord ev = this.game.eventRecords[i];
                    if (ev != null) {
                        if (ev.status != 2) {
                            if (this.game.checkCondition(ev.condition, null)) {
                                // Status 2 keeps each event record from firing again. Matched
                                // records are queued in pendingEvents as {index, 0}.
                                ev.setStatus(2);
                                this.game.fireTask(ev.taskId, true, null, null, 0);
                                this.game.pendingEvents.addElement(new int[] { i, 0 });
                            }
                        }
                    }
                }
                for (int i = 0; i < this.game.units.size(); ++i) {
                    final Unit2 u8 = (Unit2)this.game.units.elementAt(i);
                    if (u8.owner != null) {
                        if (u8.tier == 0) {
                            if (u8.target != null) {
                                int value = u8.owner.getBaseValue();
                                final int att = Game.random(4);
                                if (att == 0) {
                                    value += u8.getAttackPower();
                                } else if (att == 1) {
                                    value += u8.getDefenseValue2();
                                } else if (att == 2) {
                                    value += u8.getStatTotal(true);
                                } else if (att == 3) {
                                    value += u8.getPopulationBonus(true);
                                }
                                // Integer division applies: a base of 30 plus a stat of 25 gives
                                // 55 and adds 5 experience.
                                u8.addExperience(value / 10);
                            }
                        }
                    }
                }
            }
            this.stage = 1290;
            if (h2 == 22 && dawn) {
                this.game.rentEntries.removeAllElements();
                this.game.state.values[26] = 0;
                int rent = 0;
                for (int i = 0; i < this.game.districts.size(); ++i) {
                    final District d3 = (District)this.game.districts.elementAt(i);
                    Unit2 payer = null;
                    int dc = 0;
                    // Picks the resident with the highest score. On a tie the earlier resident
                    // stays payer.
                    for (int k = 0; k < d3.units.size(); ++k) {
                        Unit2 u9 = (Unit2)d3.units.elementAt(k);
                        if (payer == null) {
                            dc = u9.score;
                        } else if (u9.score > dc) {
                            dc = u9.score;
                        } else {
                            u9 = payer;
                        }
                        payer = u9;
                    }
                    // Payment is capped at the payer's score, while dueRent keeps the full amount.
                    // Example: due 50 with score 30 records paid 30 and due 50. An empty district
                    // records 0 paid.
                    int contribution = d3.rentDue();
                    if (payer != null) {
                        if (payer.score < contribution) {
                            contribution = payer.score;
                        }
                        payer.spendStamina(contribution);
                    } else {
                        contribution = 0;
                    }
                    d3.paidRent[this.game.state.values[1]] = contribution;
                    d3.dueRent[this.game.state.values[1]] = d3.rentDue();
                    rent += contribution;
                    if (contribution > 0) {
                        // A district that pays must have at least one tile, since firstElement on
                        // an empty Vector throws.
                        final MapTile tile = (MapTile)d3.tiles.firstElement();
                        this.game.rentEntries.addElement(new int[] { tile.col, tile.row, contribution, 0 });
                    }
                }
                if (rent > 0) {
                    final String str3 = StringUtil.format("房租收入 <co=FFFF00><0></co>得到了", formatPrefixed("万", rent));
                    this.game.showMessage(str3);
                }
                // Income and the fund record are posted even when rent is 0.
                this.game.earn(rent);
                this.game.logTransaction(0, 0, rent);
                this.game.state.values[26] = rent;
            }
            this.stage = 1300;
            if (h2 == 20) {
                for (int i = 0; i < this.game.buildings2.length; ++i) {
                    final Building2 b3 = this.game.buildings2[i];
                    if (b3 != null) {
                        if (b3.state != 1) {
                            if (b3.state != 2) {
                                if (this.game.checkCondition(b3.effectMatrix, null)) {
                                    b3.markBuilt();
                                }
                            }
                        }
                    }
                }
            }
            this.stage = 1310;
            // Runs at every hour boundary in month 0, but the break below allows at most one birth
            // per call across all districts.
            if (this.game.state.values[1] == 0) {
                boolean mapperDone = false;
                for (int i = 0; i < this.game.districts.size(); ++i) {
                    final District d4 = (District)this.game.districts.elementAt(i);
                    if (d4.units.size() == 0 || d4.isClosed() || d4.itemCount() >= d4.pageNo) {
                        continue;
                    }
                    for (int j = 0; j < d4.units.size(); ++j) {
                        final Unit2 u10 = (Unit2)d4.units.elementAt(j);
                        if (BitUtils.testBits(u10.flags2, 262144)) {
                            continue;
                        }
                        if (u10.tier != 4) {
                            continue;
                        }
                        if (u10.partner == null) {
                            continue;
                        }
                        if (u10.relation == 6) {
                            continue;
                        }
                        if (u10.relation == 7) {
                            continue;
                        }
                        if (u10.children2.length >= 2) {
                            continue;
                        }
                        if (u10.familyDate0 == this.game.state.values[0]) {
                            continue;
                        }
                        // A first child needs a rating of 100 and a second needs 500. Units with
                        // two children were skipped above.
                        int j2 = 100;
                        if (u10.children2.length > 0) {
                            j2 = 500;
                        }
                        if (d4.rating() < j2) {
                            continue;
                        }
                        System.out.println(u10.displayName(false) + "\t" + u10.children2.length + "\t" + d4.rating());
                        u10.breed();
                        mapperDone = true;
                        break;
                    }
                    if (mapperDone) {
                        break;
                    }
                }
            }
            this.stage = 1320;
            if (this.game.state.values[1] == 2) {
                if (!dawn) {
                    this.stage = 1330;
                    if (h2 == 12) {
                        int need = 0;
                        for (int i = 0; i < this.game.buildings2.length; ++i) {
                            if (this.game.buildings2[i] != null) {
                                this.game.refreshBuilding(this.game.buildings2[i], true);
                                // Counts buildings whose progress has reached the requirement and
                                // whose result is not 1. A count of zero gives event 7; otherwise
                                // event 8 carries the count and command 58 is queued.
                                if (this.game.buildings2[i].state == 1 && this.game.buildings2[i].required <= this.game.buildings2[i].progress && this.game.buildings2[i].result != 1) {
                                    ++need;
                                }
                            }
                        }
                        if (need == 0) {
                            this.game.fireEvent(7, null, null);
                        } else {
                            this.game.fireEvent(8, String.valueOf(need), null);
                            queueCommand(new Command(58));
                        }
                    }
                    if (h2 == 7 && this.game.hasHealer()) {
                        this.game.fireEvent(186, null, null);
                    }
                }
                // Picks one unit per hour boundary, in hours 10..20 of month 2. Bit 33554432 keeps
                // a picked unit out until the next year clears it.
                if (h2 >= 10 && h2 <= 20) {
                    this.stage = 1340;
                    for (int j = 0; j < this.game.units.size(); ++j) {
                        final Unit2 u11 = (Unit2)this.game.units.elementAt(j);
                        if (u11.kind != 0) {
                            continue;
                        }
                        if (u11.tier != 4) {
                            continue;
                        }
                        if (u11.relation != 0 && u11.relation != 1) {
                            continue;
                        }
                        if (BitUtils.testBits(u11.flags2, 262144)) {
                            continue;
                        }
                        if (BitUtils.testBits(u11.flags2, 33554432)) {
                            continue;
                        }
                        if (BitUtils.testBits(u11.flags2, 16384)) {
                            continue;
                        }
                        // buildingIndex must be a valid buildingTable index.
                        final Building b5 = this.game.buildings[u11.homeIndex];
                        final boolean success2 = Game.random(100) < this.game.computeChance(b5, u11, false);
                        final String arg = this.game.nameOf(u11.owner) + "\t" + u11.displayName(false);
                        this.game.fireEvent(187, arg, null);
                        final Command cmd3 = new Command(61);
                        cmd3.unit = u11;
                        cmd3.index = u11.homeIndex;
                        cmd3.flag = (success2 ? 1 : 0);
                        queueCommand(cmd3);
                        u11.flags2 = BitUtils.or(u11.flags2, 33554432);
                        break;
                    }
                }
            }
            this.stage = 1350;
            if (this.game.state.values[1] == 3) {
                if (dawn) {
                    this.stage = 1360;
                    if (h2 == 12) {
                        // Only the first building in state 2 is announced.
                        Building2 b3 = null;
                        for (int i = 0; i < this.game.buildings2.length; ++i) {
                            if (this.game.buildings2[i] != null) {
                                if (this.game.buildings2[i].state == 2) {
                                    b3 = this.game.buildings2[i];
                                    break;
                                }
                            }
                        }
                        if (b3 != null) {
                            if (!this.game.hasEvent(142)) {
                                this.game.fireEvent(142, null, null);
                            }
                            this.game.fireEvent(9, b3.name, null);
                            final Command cmd4 = new Command(69);
                            cmd4.index = b3.id;
                            queueCommand(cmd4);
                            this.game.fireEvent(10, b3.name, null);
                        }
                    }
                    this.stage = 1370;
                    if (h2 == 23) {
                        this.game.fireEvent(161, null, null);
                        queueCommand(new Command(51));
                    }
                } else {
                    this.stage = 1380;
                    if (h2 == 7 && this.game.hasGuard()) {
                        this.game.fireEvent(183, null, null);
                    }
                    this.stage = 1390;
                    if (h2 == 15 && this.game.hasGuard()) {
                        this.game.fireEvent(184, null, null);
                        queueCommand(new Command(62));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds reachable for the vehicle at playerIndex, sized rows by columns and indexed [y][x].
     * Only anchor cells are tested; every other cell gets its value only through the shape spread.
     */
    private void isAvailable(int playerIndex) {
        Unit vehicle = game.unitTypes[playerIndex];
        reachable = new boolean[game.board.getHeight()][game.board.getWidth()];
        for (int y = 0; y < reachable.length; ++y) {
            for (int x = 0; x < reachable[y].length; ++x) {
                MapTile tile = game.board.tiles[y][x];
                int originX = tile.overlay != null? tile.overlay.minX: 0;
                int originY = tile.overlay != null? tile.overlay.minY: 0;
                // Only the last cell of each footprint-sized block is evaluated
                int anchorX = vehicle.getWidth() + x - 1 - (x - originX) % vehicle.getWidth();
                // Same rule down the rows, measured from originY with the vehicle height.
                int anchorY = vehicle.getHeight() + y - 1 - (y - originY) % vehicle.getHeight();
                if (anchorX == x && anchorY == y) {
                    if (vehicle.hasFlag(33554432)) {
                        // The reachability test takes selectedIndex; playerIndex only chooses the
                        // vehicle whose size, flag and shape are used.
                        reachable[y][x] = game.isReachableByAir(selectedIndex, x, y);
                    }
                    else {
                        reachable[y][x] = game.isReachable(selectedIndex, x, y);
                    }
                    for (int m = vehicle.placementGrid.length - 1; m >= 0; --m) {
                        for (int n = vehicle.placementGrid[m].length - 1; n >= 0; --n) {
                            int startingX = x - n, startingY = y - m;
                            // Spreads the anchor's result up and left over the shape, only turning
                            // false into true, so a cell under several footprints stays true if
                            // any of them was. contains() guards x - n and y - m going below zero.
                            // Spreading reaches only cells already scanned, so an earlier direct
                            // value can be raised to true here but never lowered.
                            if (game.board.inBounds(startingX, startingY) && !reachable[startingY][startingX]) {
                                reachable[startingY][startingX] = reachable[y][x];
                            }
                        }
                    }
                }
            }
        }
    }

    private void moveCamera(int tileX, int tileY) {
        GameBoard board = game.board;
        int scrollMaxX = board.originX + board.width;
        int scrollMaxY = board.originY + board.height;

        // With left 0, width 20 and a sprite width of 8, offsetX stays within 0..12, so tileX 15
        // becomes 12.
        offsetX = Game.clamp(tileX, board.originX, scrollMaxX - getSpriteWidth());
        // The upper bound is applied last, so on a board shorter than the sprite, offsetY ends at
        // scrollMaxY minus the sprite height, above board.top.
        offsetY = Game.max(tileY, board.originY);
        offsetY = Game.min(offsetY, scrollMaxY - getSpriteHeight());

        // Slots 4 and 5 get the centre of the visible span. offsetX 12 with sprite width 8 gives
        // 16; an odd width rounds the half down.
        game.camera.values[4] = offsetX + getSpriteWidth() / 2;
        game.camera.values[5] = offsetY + getSpriteHeight() / 2;
    }

    /**
     * Marks only the tiles from collectTiles(rank); every other cell stays false. Each tile's x
     * and y must lie inside the board, or the indexing fails.
     */
    private void prepareDecor(int rank) {
        reachable = new boolean[game.board.getHeight()][game.board.getWidth()];
        for (int i = 0; i < reachable.length; ++i) {
            for (int j = 0; j < reachable[i].length; ++j) {
                reachable[i][j] = false;
            }
        }
        Vector tiles = game.collectTiles(rank);
        for (int i = tiles.size() - 1; i >= 0; --i) {
            MapTile tile = (MapTile) tiles.elementAt(i);
            int x = tile.col;
            int y = tile.row;
            reachable[y][x] = true;
        }
        // The same Vector is kept as candidateTiles; it is not copied here.
        candidateTiles = tiles;
    }

    /**
     * Returns 0 unless the vehicle has flag 2097152 or no highlighted entry qualifies. Each
     * qualifying cell adds sellPrice once, so three cells at sellPrice 50 give 150.
     */
    private int roomCost(int player) {
        Unit vehicle = game.unitTypes[player];
        int amount = 0;
        if (vehicle.hasFlag(2097152)) {
            Vector productiveTiles = findHighlightedTiles();
            for (int i = 0; i < productiveTiles.size(); ++i) {
                // Entries are int[] pairs of {x, y}, matching the grid[y][x] lookup below.
                int[] productiveTile = (int[]) productiveTiles.elementAt(i);
                // Only cells with both coordinates odd are counted.
                if (productiveTile[1] % 2 == 1 && productiveTile[0] % 2 == 1) {
                    MapTile tile = game.board.tiles[productiveTile[1]][productiveTile[0]];
                    // A counted cell belongs to neither vehicle.owner nor vehicle.sellBonus and
                    // must be reachable for vehicle.owner.
                    if (vehicle.owner != tile.getOwner() && vehicle.sellBonus != tile.getOwner() && game.isReachable(game.unitTypes[player].owner, tile.col, tile.row)) {
                        amount += game.unitTypes[player].sellPrice;
                    }
                }
            }
        }
        return amount;
    }

    /**
     * Returns 0 unless the unit has flag 2097152. Empty cells add nothing.
     */
    private int sumValue(int rank) {
        Unit unit = game.unitTypes[rank];
        int amount = 0;
        if (unit.hasFlag(2097152)) {
            Vector allFoundTiles = findHighlightedTiles();
            for (int i = 0; i < allFoundTiles.size(); ++i) {
                MapTile tile = game.board.tiles[((int[]) allFoundTiles.elementAt(i))[1]][((int[]) allFoundTiles.elementAt(i))[0]];
                if (unit.hasFlag(2097152)) {
                    Unit tenant = tile.getUnit();
                    // A cell counts when its unit's repairRate equals rank, or its owner does when
                    // repairRate is -1. A tenant with repairRate -1 and owner 2 counts for rank 2.
                    if (tenant != null && rank == (tenant.repairRate != -1 ? tenant.repairRate : tenant.owner)) {
                        amount += tile.getValue();
                    }
                }
                else if (tile.getTeam() == rank) {
                    amount += tile.getValue();
                }
            }
        }
        return amount;
    }

    /**
     * A rotation-dependent pair maps the low code to its high partner only on even rotations and
     * back only on odd ones. Any other rotation, including values outside 0..3, gives -1.
     */
    private int mirrorCode(int code) {
        // Maps a code to its counterpart for the current rotation, or -1 if there is none
        int spriteIndex = -1;

        if (code == 0x78) {
            if (rotation == 0) spriteIndex = 0x141;
            else if (rotation == 2) spriteIndex = 0x141;
        }
        else if (code == 0x141) {
            if (rotation == 1) spriteIndex = 0x78;
            else if (rotation == 3) spriteIndex = 0x78;
        }

        else if (code == 0x88) {
            if (rotation == 0) spriteIndex = 0x142;
            else if (rotation == 2) spriteIndex = 0x142;
        }
        else if (code == 0x142) {
            if (rotation == 1) spriteIndex = 0x88;
            else if (rotation == 3) spriteIndex = 0x88;
        }

        else if (code == 0x7a) {
            if (rotation == 0) spriteIndex = 0x143;
            else if (rotation == 2) spriteIndex = 0x143;
        }
        else if (code == 0x143) {
            if (rotation == 1) spriteIndex = 0x7a;
            else if (rotation == 3) spriteIndex = 0x7a;
        }

        else if (code == 0x79) {
            if (rotation == 0) spriteIndex = 0x144;
            else if (rotation == 2) spriteIndex = 0x144;
        }
        else if (code == 0x144) {
            if (rotation == 1) spriteIndex = 0x79;
            else if (rotation == 3) spriteIndex = 0x79;
        }

        else if (code == 0x7c) {
            if (rotation == 0) spriteIndex = 0x145;
            else if (rotation == 2) spriteIndex = 0x145;
        }
        else if (code == 0x145) {
            if (rotation == 1) spriteIndex = 0x7c;
            else if (rotation == 3) spriteIndex = 0x7c;
        }

        else if (code == 0x7d) {
            if (rotation == 0) spriteIndex = 0x146;
            else if (rotation == 2) spriteIndex = 0x146;
        }
        else if (code == 0x146) {
            if (rotation == 1) spriteIndex = 0x7d;
            else if (rotation == 3) spriteIndex = 0x7d;
        }

        else if (code == 0x84) {
            if (rotation == 0) spriteIndex = 0x147;
            else if (rotation == 2) spriteIndex = 0x147;
        }
        else if (code == 0x147) {
            if (rotation == 1) spriteIndex = 0x84;
            else if (rotation == 3) spriteIndex = 0x84;
        }

        else if (code == 0x7f) {
            if (rotation == 0) spriteIndex = 0x148;
            else if (rotation == 2) spriteIndex = 0x148;
        }
        else if (code == 0x148) {
            if (rotation == 1) spriteIndex = 0x7f;
            else if (rotation == 3) spriteIndex = 0x7f;
        }

        else if (code == 0x80) {
            if (rotation == 0) spriteIndex = 0x149;
            else if (rotation == 2) spriteIndex = 0x149;
        }
        else if (code == 0x149) {
            if (rotation == 1) spriteIndex = 0x80;
            else if (rotation == 3) spriteIndex = 0x80;
        }

        else if (code == 0x81) {
            if (rotation == 0) spriteIndex = 0x14a;
            else if (rotation == 2) spriteIndex = 0x14a;
        }
        else if (code == 0x14a) {
            if (rotation == 1) spriteIndex = 0x81;
            else if (rotation == 3) spriteIndex = 0x81;
        }

        else if (code == 0x7b) {
            if (rotation == 0) spriteIndex = 0x14b;
            else if (rotation == 2) spriteIndex = 0x14b;
        }
        else if (code == 0x14b) {
            if (rotation == 1) spriteIndex = 0x7b;
            else if (rotation == 3) spriteIndex = 0x7b;
        }

        else if (code == 0x87) {
            if (rotation == 0) spriteIndex = 0x14c;
            else if (rotation == 2) spriteIndex = 0x14c;
        }
        else if (code == 0x14c) {
            if (rotation == 1) spriteIndex = 0x87;
            else if (rotation == 3) spriteIndex = 0x87;
        }

        else if (code == 0x82) {
            if (rotation == 0) spriteIndex = 0x14d;
            else if (rotation == 2) spriteIndex = 0x14d;
        }
        else if (code == 0x14d) {
            if (rotation == 1) spriteIndex = 0x82;
            else if (rotation == 3) spriteIndex = 0x82;
        }

        else if (code == 0x85) {
            if (rotation == 0) spriteIndex = 0x14e;
            else if (rotation == 2) spriteIndex = 0x14e;
        }
        else if (code == 0x14e) {
            if (rotation == 1) spriteIndex = 0x85;
            else if (rotation == 3) spriteIndex = 0x85;
        }

        else if (code == 0x86) {
            if (rotation == 0) spriteIndex = 0x14f;
            else if (rotation == 2) spriteIndex = 0x14f;
        }
        else if (code == 0x14f) {
            if (rotation == 1) spriteIndex = 0x86;
            else if (rotation == 3) spriteIndex = 0x86;
        }

        else if (code == 0x7e) {
            if (rotation == 0) spriteIndex = 0x150;
            else if (rotation == 2) spriteIndex = 0x150;
        }
        else if (code == 0x150) {
            if (rotation == 1) spriteIndex = 0x7e;
            else if (rotation == 3) spriteIndex = 0x7e;
        }

        else if (code == 0x83) {
            if (rotation == 0) spriteIndex = 0x163;
            else if (rotation == 2) spriteIndex = 0x163;
        }
        else if (code == 0x163) {
            if (rotation == 1) spriteIndex = 0x83;
            else if (rotation == 3) spriteIndex = 0x83;
        }

        else if (code == 0xc9) {
            // These three pairs swap whatever the rotation, so applying the map twice returns the
            // code.
            spriteIndex = 0x160;
        }
        else if (code == 0x160) {
            spriteIndex = 0xc9;
        }

        else if (code == 0xca) {
            spriteIndex = 0x161;
        }
        else if (code == 0x161) {
            spriteIndex = 0xca;
        }

        else if (code == 0xcd) {
            spriteIndex = 0x162;
        }
        else if (code == 0x162) {
            spriteIndex = 0xcd;
        }

        else if (code == 0x102) {
            // Groups of four cycle one way: 0x102 to 0x151 to 0x152 to 0x153 and back to 0x102.
            // Four applications return the starting code, and no single step goes backwards.
            spriteIndex = 0x151;
        }
        else if (code == 0x151) {
            spriteIndex = 0x152;
        }
        else if (code == 0x152) {
            spriteIndex = 0x153;
        }
        else if (code == 0x153) {
            spriteIndex = 0x102;
        }

        else if (code == 0x103) {
            spriteIndex = 0x154;
        }
        else if (code == 0x154) {
            spriteIndex = 0x155;
        }
        else if (code == 0x155) {
            spriteIndex = 0x156;
        }
        else if (code == 0x156) {
            spriteIndex = 0x103;
        }

        else if (code == 0x104) {
            spriteIndex = 0x157;
        }
        else if (code == 0x157) {
            spriteIndex = 0x158;
        }
        else if (code == 0x158) {
            spriteIndex = 0x159;
        }
        else if (code == 0x159) {
            spriteIndex = 0x104;
        }

        else if (code == 0x105) {
            spriteIndex = 0x15a;
        }
        else if (code == 0x15a) {
            spriteIndex = 0x15b;
        }
        else if (code == 0x15b) {
            spriteIndex = 0x15c;
        }
        else if (code == 0x15c) {
            spriteIndex = 0x105;
        }

        else if (code == 0x106) {
            spriteIndex = 0x15d;
        }
        else if (code == 0x15d) {
            spriteIndex = 0x15e;
        }
        else if (code == 0x15e) {
            spriteIndex = 0x15f;
        }
        else if (code == 0x15f) {
            spriteIndex = 0x106;
        }

        else if (code == 0x107) {
            spriteIndex = 0x164;
        }
        else if (code == 0x164) {
            spriteIndex = 0x165;
        }
        else if (code == 0x165) {
            spriteIndex = 0x166;
        }
        else if (code == 0x166) {
            spriteIndex = 0x107;
        }

        return spriteIndex;
    }

    /**
     * Keep in step with mirrorCode. A rotation-dependent code has an index on exactly the
     * rotations where mirrorCode maps it, and that index is (rotation + 1) % 4, so rotation 3
     * gives 0. Codes mirrored regardless of rotation, and every member of the four-code cycles,
     * always give 0.
     */
    private int codeIndex(int code) {
        // Index for a code at the current rotation, or -1 if there is none
        int index = -1;
        if (code == 0x78) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x141) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x88) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x142) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7a) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x143) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x79) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x144) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7c) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x145) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7d) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x146) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x84) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x147) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7f) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x148) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x80) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x149) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x81) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14a) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7b) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14b) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x87) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14c) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x82) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14d) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x85) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14e) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x86) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14f) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7e) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x150) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x83) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x163) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0xc9) {
            index = 0;
        }
        else if (code == 0x160) {
            index = 0;
        }

        else if (code == 0xca) {
            index = 0;
        }
        else if (code == 0x161) {
            index = 0;
        }

        else if (code == 0xcd) {
            index = 0;
        }
        else if (code == 0x162) {
            index = 0;
        }

        else if (code == 0x102) {
            index = 0;
        }
        else if (code == 0x151) {
            index = 0;
        }
        else if (code == 0x152) {
            index = 0;
        }
        else if (code == 0x153) {
            index = 0;
        }

        else if (code == 0x103) {
            index = 0;
        }
        else if (code == 0x154) {
            index = 0;
        }
        else if (code == 0x155) {
            index = 0;
        }
        else if (code == 0x156) {
            index = 0;
        }

        else if (code == 0x104) {
            index = 0;
        }
        else if (code == 0x157) {
            index = 0;
        }
        else if (code == 0x158) {
            index = 0;
        }
        else if (code == 0x159) {
            index = 0;
        }

        else if (code == 0x105) {
            index = 0;
        }
        else if (code == 0x15a) {
            index = 0;
        }
        else if (code == 0x15b) {
            index = 0;
        }
        else if (code == 0x15c) {
            index = 0;
        }

        else if (code == 0x106) {
            index = 0;
        }
        else if (code == 0x15d) {
            index = 0;
        }
        else if (code == 0x15e) {
            index = 0;
        }
        else if (code == 0x15f) {
            index = 0;
        }

        else if (code == 0x107) {
            index = 0;
        }
        else if (code == 0x164) {
            index = 0;
        }
        else if (code == 0x165) {
            index = 0;
        }
        else if (code == 0x166) {
            index = 0;
        }

        return index;
    }

    /**
     * 设置放大倍数，并更新游戏窗口偏移以保持camera焦点。
     */
    private void setZoom(int zoomLevel) {
        // Zoom is clamped between baseZoomX() (60 or 75) and 200 percent.
        this.scrollEnd[0] = baseZoomX();
        this.scrollEnd[1] = 200;
        int[] bounds = this.scrollEnd;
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
    private void updateEvents() {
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
                execute(new Command(msg[1]));
                entityList.removeElementAt(0);
                break;
            } else if (msgId == 0) {
                game.applyAction(msg[1], game.state.longs[0], null);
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
        // Scroll speed scales with frameTimeMillis relative to 50 ms.
        zoom = Game.scaleFactor((float) frameTimeMillis / 50.0f);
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
        // The arrows are held keys: they are read on the map's own input object, whose isPressed
        // sees the keys down this frame.
        UiManager uiState = UiManager.create();
        boolean key_up = uiState.isPressed(131072);
        boolean key_down = uiState.isPressed(524288);
        boolean key_left = uiState.isPressed(65536);
        boolean key_right = uiState.isPressed(262144);
        int pointer_scroll;
        // Edge scrolling by pointer applies only when no key is pressed, option 17 is enabled,
        // active is false and attacking is true.
        if (!key_up && !key_down && !key_left && !key_right && (this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 3 || this.mode == 4 || this.mode == 6 || this.mode == 7 || this.mode == 8 || this.mode == 9 || this.mode == 10 || this.mode == 11 || this.mode == 12) && ScreenInfo.isPressed(17) && !this.active && this.attacking) {
            int pointer_x = ScreenInfo.touchX;
            int pointer_y = ScreenInfo.touchY;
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
                int boardRight = board.originX + board.width;
                int boardBottom = board.originY + board.height;
                // Pointer scrolling moves cursor and camera together. The cursor stays 6px inside
                // the right and bottom edges. The camera stays where the whole view fits on the
                // board.
                game.state.values[4] = Game.clamp(game.state.values[4] + dx, board.originX, boardRight - 6);
                game.state.values[5] = Game.clamp(game.state.values[5] + dy, board.originY, boardBottom - 6);
                offsetX = Game.clamp(dx + offsetX, board.originX, boardRight - getSpriteWidth());
                offsetY = Game.max(offsetY + dy, board.originY);
                offsetY = Game.min(offsetY, boardBottom - getSpriteHeight());
            } else {
                moveCursor(dx + game.state.values[4], dy + game.state.values[5]);
            }
            this.gfx.set(0.0f, 0.0f, 0.0f);
        }
        int newX = game.state.values[4];
        int newY = game.state.values[5];
        boolean changed = (oldX == newX && oldY == newY) ? false : true;
        // When nothing changed, both blocks decrement, so animFrames drops by 2 per idle call,
        // never below 0. Any movement resets it to 40 and cursorTimer to 200.
        if (changed) {
            this.animFrames = 40;
        } else {
            this.animFrames = Game.max(this.animFrames - 1, 0);
        }
        if (changed) {
            this.animFrames = 40;
            this.cursorTimer = 200;
        } else {
            this.animFrames = Game.max(this.animFrames - 1, 0);
            this.cursorTimer = Game.max(this.cursorTimer - 1, 0);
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
            int ypos = Tween.interpolate(0, 20, 15, this.animStep, 50) + 2;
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
        if (this.elapsedMillis != game.state.longs[0]) {
            canvas.drawImage(panelImage, 127.0f, 0.0f, ScreenInfo.getWidth() - 127, 25.0f, 127, 0, 113, 25);
            if (game.state.longs[0] >= 0L) {
                canvas.setColor(Game.positiveColor);
            } else {
                canvas.setColor(Game.negativeColor);
            }
            // Text is right-aligned 3px from the screen edge, coloured by the sign of the amount.
            String str = formatPrefixed("万", game.state.longs[0]);
            canvas.drawString(str, (ScreenInfo.getWidth() - 3) - metrics.stringWidth(str), 6.0f);
            this.elapsedMillis = game.state.longs[0];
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
        if (this.dragX != -1) {
            District selected_zone = game.board.tiles[this.cursorY][this.dragX].overlay;
            if (selected_zone != null) {
                int x0 = Game.rangeStart(this.dragX, pos[0]);
                int y0 = Game.rangeStart(this.cursorY, pos[1]);
                int x1 = Game.rangeEnd(this.dragX, pos[0]);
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
                        if (col >= 0 && col < game.board.getWidth() && row >= 0 && row < game.board.getHeight()) {
                            MapTile ptype = game.board.tiles[row][col];
                            if (selected_zone == ptype.overlay) {
                                int[] hl = new int[3];
                                hl[0] = ptype.col;
                                hl[1] = ptype.row;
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
    private void clearSelection2() {
        Game localGame = this.game;
        // Falls back to using selectedIndex directly when unitIndexOf returns -1.
        int index = localGame.getParentIndex(this.selectedIndex);
        if (index == -1) {
            index = this.selectedIndex;
        }
        if (this.mode != 2 && index != -1 && this.game.unitTypes[index].marked) {
            this.game.unitTypes[index].marked = false;
        }
    }

    /**
     * 返回最小缩放比例，取决于屏幕宽度。
     */
    private int baseZoomX() {
        // Minimum zoom percent: 75 on screens wider than 240px, otherwise 60.
        return ScreenInfo.getWidth() > 240 ? 75 : 60;
    }

    /**
     * 返回可见地图区域zoom宽度
     */
    private int getSpriteWidth() {
        return ((ScreenInfo.getWidth() + 0) * 100) / this.scale;
    }

    /**
     * 返回可见地图区域zoom高度(excluding 25px panel)
     */
    private int getSpriteHeight() {
        // For example, a height of 240 at scale 60 gives (240 - 25) * 100 / 60 = 358.
        return ((ScreenInfo.getHeight() - 25) * 100) / this.scale;
    }

    /**
     * 设置操作模式，并重置与之相关的选择状态；模式11时缩放重置为100。
     */
    public final void setMode(int mode) {
        int[] item_pair = frameOffsets[mode];
        if (item_pair != null) {
            int option_base = item_pair[0];
            int default_select_index = item_pair[1];
            setIndexedText(option_base, default_select_index);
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

    // 镜头移到本关最后一个地点
    public final void focusGoal(Skill pendingTask) {
        // The goal is the last entry of this level's point list; its coordinates are offset by 8
        // on both axes to index the board grid.
        int last = GameBoard.tilePositions[game.board.currentLevel].length - 1;
        int col = GameBoard.tilePositions[game.board.currentLevel][last][0];
        int row = GameBoard.tilePositions[game.board.currentLevel][last][1];
        focusTile(game.board.tiles[row + 8][col + 8]);
        setMode(9);
        // Stored after setMode so the task belongs to mode 9, which the camera move has just
        // entered.
        this.activeTool = pendingTask;
    }

    public final void focusTile(MapTile tile) {
        hoverEntity = null;
        followUnit = null;
        focusCell = tile;
        // Resetting the step and saving the camera registers makes the pan start from the current
        // view.
        dragFrame = 0;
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
        if (AppConfig.testMode && AppConfig.debugMode && controller.getCurrentFps() < controller.getTargetFps()) {
            canvas.setColor(Canvas.rgb(255, 0, 0));
            game.drawText(canvas, 2, String.valueOf(controller.getCurrentFps()), 5, 30);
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
        animStep = Integer.MAX_VALUE;

        game.records.entries[10].setValue(0);
        game.setFlag(10);
        application.setVolume(game.config.values[25]);
        Game.autoSave = true;
        return true;
    }

    // 选择建设地点
    public final boolean beginPlacement(int i, Vector vector) {
        setMode(6);
        selectedIndex = i;
        dragX = -1;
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
            execute(Command.createMessage("\u79fb\u52a8\u753b\u9762\u9009\u62e9\u60f3\u8981\u653e\u7f6e\u7684\u5730\u70b9\u3002\u8fd8\u53ef\u4ee5\u5bf9\u5efa\u7b51\u7269\u8fdb\u884c\u5fae\u8c03\uff0c\u6446\u653e\u65e0\u8bef\u540e\uff0c\u89e6\u6478\u8fdb\u884c\u5efa\u8bbe\u3002", ""));
            game.registers.values[6] |= 0x100;
        }

        if (!game.hasEvent(111)) {
            game.fireEvent(111, null, null);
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
            LayoutItem data = event.data;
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
                    this.gfx.set(0.0f, 0.0f, 0.0f);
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
                            if (unit.canBeTargeted() && unit.state == 0 || unit.canBeTargeted() && unit.state == 1) {
                                int rectX = padX + ((int) unit.posX - 12);
                                // Height posZ lifts the box, so raised units are hit where they
                                // are drawn.
                                int rectY = (int) (padY + (unit.posY - 22.0f) - unit.level2);
                                padW += 24;
                                padH += 30;
                                if (Geometry.inRect(centerRX, centerRY, rectX, rectY, padW, padH)) {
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
                                        && game.board.tiles[pos[1]][pos[0]].hasCenterFlag(32)) {
                                    this.hoverEntity = null;
                                }
                                if (dragStartY <= 0) {
                                    this.hoverEntity = null;
                                }
                            }
                            break;
                        }
                        if (this.hoverEntity != unit) {
                            this.hoverEntity = unit;
                            dragStartY = 6;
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
                        int[] pos = game.toTile(n2, n3);
                        int pixelX = pos[0];
                        int pixelY = pos[1];
                        this.findHighlightedTiles().size();
                        int[] pos2 = this.getPreviewPos();
                        if (pixelX != pos2[0] || pixelY != pos2[1]) {
                            int tileX = pos2[0];
                            int tileY = pos2[1];
                            int[] point = game.toScreen(n2, n3);
                            int n21 = point[0];
                            int n22 = point[1];
                            // Vertical tolerance in world units: 20 at scale 100, 10 at scale 200.
                            int n23 = 2000 / this.scale;
                            int[] cellPixel = game.toScreen(tileX, tileY);
                            cellPixel[0] += 20;
                            int[] topLeft = game.toScreen(cellPixel[0], cellPixel[1] - n23);
                            int n24 = topLeft[0];
                            int n25 = topLeft[1];
                            int[] bottomRight = game.toScreen(cellPixel[0], cellPixel[1] + 20 + n23);
                            // A press off the preview cell still starts an attack if it falls in a
                            // box reaching n23 above and below the cell's 20-unit height.
                            if (!Geometry.inRect(n21, n22, n24, n25, bottomRight[0] - n24, bottomRight[1] - n25)) {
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
                        this.gfx.set((int) dx - latest[0], 0.0f, (int) dy - latest[1]);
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
                                    if (this.hoverEntity.canBeTargeted()
                                            && Geometry.inRect(n2, n3,
                                            (int) this.hoverEntity.posX - 13, (int) (this.hoverEntity.posY
                                                    - 38.0f - this.hoverEntity.level2), 26, 38))
                                        uiState.addFlag(1048576);

                                } else {
                                    // The camera target is set to the view center before tracking,
                                    // so following starts from what is on screen.
                                    game.registers.values[4] = this.offsetX + this.getSpriteWidth() / 2;
                                    game.registers.values[5] = this.offsetY + this.getSpriteHeight() / 2;
                                    this.trackEntity(this.hoverEntity);
                                    // Bit 0x400 of register 6 makes this hint appear only once.
                                    if (!BitUtils.testBits(game.registers.values[6], 1024)) {
                                        this.execute(Command.createMessage("\u5f00\u59cb\u8ffd\u8e2a\u9009\u62e9\u7684\u5c45\u6c11\u3002<br>\u5728\u8fd9\u4e4b\u540e\uff0c\u518d\u6b21\u89e6\u6478\u5373\u53ef\u770b\u5230\u5c45\u6c11\u7684\u8be6\u7ec6\u53c2\u6570\u3002", ""));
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
                                        this.selectedIndex, this.rotation};
                            }
                            break;
                        } else if (this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 4
                                || this.mode == 6 || this.mode == 7 || this.mode == 8) {
                            n2 = this.offsetX + event.x * 100 / this.scale;
                            n3 = this.offsetY + (event.y - 25) * 100 / this.scale;
                            int[] pos4 = game.toTile(n2, n3);
                            game.registers.values[4] = this.offsetX + this.getSpriteWidth() / 2;
                            game.registers.values[5] = this.offsetY + this.getSpriteHeight() / 2;
                            // Row is checked first because column bounds are read from that row's
                            // length.
                            if (pos4[1] >= 0 && pos4[1] < game.board.tiles.length && pos4[0] >= 0
                                    && pos4[0] < game.board.tiles[pos4[1]].length) {
                                MapTile c2 =
                                        game.board.tiles[pos4[1]][pos4[0]];
                                this.hoverEntity = null;
                                this.followUnit = null;
                                // Same state as focusTile, but mode is left unchanged and active
                                // is set.
                                this.focusCell = c2;
                                this.dragFrame = 0;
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
                                this.cursorTimer = 200;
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
                this.execute(cmd3);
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
        this.dragFrame = 0;
        this.lastCamX = game.registers.values[4];
        this.lastCamY = game.registers.values[5];
        this.setMode(3);
        // True marks tracking, so the next tap on this unit raises the detail flag instead of
        // starting tracking again.
        this.dirty = true;
        if (!game.hasEvent(125)) {
            game.fireEvent(125, null, null);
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
        int msgs = controller.getCurrentFps() > 12 ? 1 : 2;
        if (game.registers.values[11] == 1) msgs = 2;
        if (msgs == 1 && controller.getCurrentFps() <= 7)
            msgs = 4;
        // Any mode other than 0 runs a single tick.
        if (mode != 0)
            msgs = 1;

        // Static, so this check runs once per process; command 44 then replaces the whole frame.
        if (!introShown) {
            introShown = true;
            if (game.counters.values[12] > 0) {
                if (!game.hasEvent(122))
                    game.fireEvent(122, null, null);
                return execute(new Command(44));
            }
        }
        game.refresh();

        FriendManager ft = FriendManager.getInstance();
        // Checks are in priority order; the first match returns and no ticks run this frame.
        if (!ft.ready && ft.entryList.size() > 0) {
            return pushForm(new Renderer(14));
        } else if (!ft.loading && ft.store.values[3] >= 40) {
            return pushForm(new Renderer(12));
        } else if (Game.isKeyPressed(8)) {
            // Orientation is reset before the shared cancel command built in update runs.
            rotation = 0;
            return execute(cancelCommand);
        } else if (Game.isKeyPressed(7)) {
            return execute(new Command(8));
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

    /**
     * 进入设施放置模式
     */
    public final boolean beginPlacement(int tileType) {
        Unit facility = game.unitTypes[tileType];
        selectedIndex = tileType;
        dragX = -1;
        cursorY = -1;

        // 根据设施类型设置模式
        if (facility.hasFlag(2097152)) {
            if (!game.hasEvent(110)) {
                game.fireEvent(110, null, null);
            }
            setMode(MODE_ADJUST);  // 拖动拉伸铺设模式
        } else {
            setMode(MODE_BUILD);  // 普通放置模式
        }

        // 显示操作提示（如果未显示过）
        if (mode == MODE_ADJUST) {
            if (!BitUtils.testBits(game.state.values[6], 512)) {
                execute(Command.createMessage("从想要开始铺设的地方触摸屏幕，然后拖动屏幕进行拉伸至想要的大小。", ""));
                // The flag is set right after the popup is shown, so this hint appears only once
                // per save.
                game.state.values[6] |= 512;
            }
        } else if (mode == MODE_BUILD) {
            // Bit 256 is shared with selectMove, so once either hint has been shown the other is
            // suppressed as well.
            if (!BitUtils.testBits(game.state.values[6], 256)) {
                execute(Command.createMessage("移动画面选择想要放置的地点。还可以对建筑物进行微调，摆放无误后，触摸进行建设。", ""));
                game.state.values[6] |= 256;
            }
        }

        // 显示设施使用说明
        if (BitUtils.testBits(facility.usageFlags, 1)) {
            if (!game.hasEvent(114)) {
                game.fireEvent(114, null, null);
            }
        } else if (BitUtils.testBits(facility.usageFlags, 4)) {
            if (!game.hasEvent(115)) {
                game.fireEvent(115, null, null);
            }
        }

        // 计算可用方向数量
        int dirCount = 0;
        // This counts the set bits among the low four bits of directions. For example, directions
        // 0b0101 gives dirCount 2.
        for (int i = 0; i < 4; i++) {
            if (BitUtils.testBits(facility.directions, 1 << i)) {
                dirCount++;
            }
        }

        if (selectedIndex == 258 || selectedIndex == 339)
            dirCount = 2;
        else if (selectedIndex == 259 || selectedIndex == 342)
            dirCount = 2;
        else if (selectedIndex == 260 || selectedIndex == 345)
            dirCount = 2;
        else if (selectedIndex == 261 || selectedIndex == 348)
            dirCount = 2;
        else if (selectedIndex == 262 || selectedIndex == 351)
            dirCount = 2;
        else if (selectedIndex == 263 || selectedIndex == 358)
            dirCount = 2;
        else if (selectedIndex == 201 || selectedIndex == 352)
            dirCount = 2;
        else if (selectedIndex == 202 || selectedIndex == 353)
            dirCount = 2;
        else if (selectedIndex == 205 || selectedIndex == 354)
            dirCount = 2;

        // 可转向时显示模式说明
        if (dirCount >= 2) {
            // frameOffsets is indexed by mode, so both branches here use column 1 of rows 4 and 1,
            // which is { 0, 3 }. Either way the guide is shown with label 3.
            setIndexedText(16, frameOffsets[mode][1]);
        }

        // 当前朝向不可用时重置朝向
        if (!facility.hasFlag(16777216) && !BitUtils.testBits(facility.directions, 1 << rotation)) {
            rotation = 0;
        }

        // 更新状态
        isAvailable(facility.id);
        actionStep = 0;
        hoverEntity = null;  // 清除选中实体
        dirty = false;
        followUnit = null;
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
        selectedIndex = tileType;
        Unit[] facilities = game.unitTypes;
        dragX = -1;
        cursorY = -1;
        prepareDecor(tileType);
        hoverEntity = null;
        dirty = false;
        followUnit = null;
        // Unlike beginPlacement, moving always starts from rotation 0, whatever directions allow.
        rotation = 0;

        // 首次进入时显示操作提示
        if (!BitUtils.testBits(game.state.values[6], 256)) {
            execute(Command.createMessage("移动画面选择想要放置的地点。还可以对建筑物进行微调，摆放无误后，触摸进行建设。", ""));
            game.state.values[6] |= 256;
        }
        return true;
    }

    /**
     * 释放预览用的图像与画布
     */
    @Override
    public final boolean isPausable() {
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
        lastCursorY = Integer.MAX_VALUE;
        cameraX = Integer.MAX_VALUE;
    }

    public final void buildPreview() {
        // 重建预览图像
        if (game.previewImage != null) {
            game.previewCanvas.dispose();
            game.previewImage.dispose();
        }

        // The strip is the full display width and 25 pixels high, the same 25 that getOffsetY
        // adds.
        game.previewImage = Image.create(ScreenInfo.getWidth(), 25);
        game.previewCanvas = game.previewImage.getCanvas();
        // The strip is the header the map draws and the canvas drawHud draws into.
        game.headerImage = game.previewImage;
        game.panelId = game.previewCanvas;
        count = Integer.MIN_VALUE;
        lastHour = Integer.MIN_VALUE;
        lastTens = Integer.MIN_VALUE;
        elapsedMillis = -2147483648L;
        lastCountdown = Integer.MIN_VALUE;
        lastStock = Integer.MIN_VALUE;
        lastAmPm = Integer.MIN_VALUE;
        lastLevel = Integer.MIN_VALUE;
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
        dragX = -1;
        cursorY = -1;
        // The array is indexed [row][column], that is [j][i]. map.contains takes (column, row).
        int[] roadRet = {game.map.getHeight(), game.map.getWidth()};

        // 遍历所有瓦片，标记可选的位置
        reachable = new boolean[roadRet[0]][roadRet[1]];
        for (int j = 0; j < reachable.length; j++) {
            for (int i = 0; i < reachable[j].length; i++) {
                MapTile tile = game.map.tiles[j][i];
                Unit unit = tile.getGround();
                // A placed object's facility takes precedence over the bare ground facility.
                if (tile.getGroundObject() != null) {
                    unit = tile.getGroundObject().getFacility();
                }
                reachable[j][i] = false;
                // Tiles outside map.contains stay false in every mode.
                if (game.map.inBounds(i, j)) {
                    if (unit != null) {
                        reachable[j][i] = BitUtils.testBits(unit.buildFlags, 16);
                    }
                    // Requirements are checked only when buildFlags bit 16 passed. An empty
                    // requirements list leaves the tile selectable.
                    if (unit != null && reachable[j][i] && unit.requirements.length > 0) {
                        reachable[j][i] = game.meetsRequirements(unit.requirements, null);
                    }
                    // The upper layer is evaluated after the ground layer. When it has a facility,
                    // its result replaces the ground result, so the ground decides only on tiles
                    // with no upper facility.
                    unit = tile.getUpper();
                    if (tile.getUpperObject() != null) {
                        unit = tile.getUpperObject().getFacility();
                    }
                    if (unit != null) {
                        reachable[j][i] = BitUtils.testBits(unit.buildFlags, 16);
                    }
                    if (unit != null && reachable[j][i] && unit.requirements.length > 0) {
                        reachable[j][i] = game.meetsRequirements(unit.requirements, null);
                    }
                }
            }
        }
        hoverEntity = null;
        dirty = false;
        followUnit = null;
        selectedIndex = -1;

        if (!game.hasEvent(112)) {
            game.fireEvent(112, null, null);
        }
        return true;
    }

    /**
     * 进入城墙模式，收集所有可选位置
     */
    public final boolean enterWallMode() {
        setMode(MODE_WALL_BUILD);
        dragX = -1;
        cursorY = -1;
        candidateTiles = new Vector<>();  // 初始化候选位置列表
        int[] rg = {game.map.getHeight(), game.map.getWidth()};
        reachable = new boolean[rg[0]][rg[1]];

        for (int j = 0; j < reachable.length; j++) {
            for (int i = 0; i < reachable[j].length; i++) {
                MapTile tile = game.map.tiles[j][i];
                reachable[j][i] = false;
                if (game.map.inBounds(i, j)) {
                    Unit unit = tile.getType();
                    if (unit != null) {
                        reachable[j][i] = true;
                    }
                    // A gate with an overlay is selectable even without a building. The frontier
                    // and attribute checks below run afterwards, so they can still clear it.
                    if (tile.isGate() && tile.overlay != null) {
                        reachable[j][i] = true;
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
                                reachable[j][i] = false;
                            }
                            if (i == target.col && j == target.row) {
                                reachable[j][i] = false;
                            }
                        }
                    }
                    // A building without attribute 16 clears the tile even if it is a gate.
                    if (unit != null && !unit.hasFlag(16)) {
                        reachable[j][i] = false;
                    }
                    // 收集候选位置
                    if (reachable[j][i]) {
                        // Candidates are collected in row-major order, top row first.
                        candidateTiles.addElement(tile);
                    }
                }
            }
        }
        hoverEntity = null;
        dirty = false;
        followUnit = null;
        selectedIndex = -1;

        if (!game.hasEvent(116)) {
            game.fireEvent(116, null, null);
        }
        return true;
    }

    /**
     * Takes down what stands at column i, row j (破坏 on a cell with no decor): its object, as 撤除
     * does, then its wall pieces (top, then left).
     */
    public final void removeAt(int i, int j) {
        GameBoard board = game.board;
        MapTile cell = board.tiles[j][i];
        if (cell.getType() != null) {
            board.removeObject(cell);
        }
        if (cell.firstSlotData != null) {
            board.clearTopWall(i, j);
        }
        if (cell.secondSlotData != null) {
            board.clearLeftWall(i, j);
        }
    }

    /**
     * 进入拆除模式，标记所有可拆除设施的位置
     */
    public final boolean enterRemoveMode() {
        setMode(MODE_DESTROY);
        dragX = -1;
        cursorY = -1;
        hoverTile = null;
        int[] removeSize = {game.map.getHeight(), game.map.getWidth()};
        reachable = new boolean[removeSize[0]][removeSize[1]];

        for (int j = 0; j < reachable.length; j++) {
            for (int i = 0; i < reachable[j].length; i++) {
                MapTile tile = game.map.tiles[j][i];
                reachable[j][i] = false;
                if (game.map.inBounds(i, j)) {
                    Unit ground = tile.getGround();
                    // The first layer that qualifies wins, checked as ground, then building, then
                    // upper. A layer qualifies with attribute 32 plus either attribute 131072 or
                    // id >= 320. For example, id 320 with attribute 32 qualifies without 131072.
                    if (ground != null && (ground.hasFlag(131072) || ground.id >= 320) && ground.hasFlag(32)) {
                        reachable[j][i] = true;
                    } else {
                        Unit building = tile.getType();
                        if (building != null && (building.hasFlag(131072) || building.id >= 320)
                                && building.hasFlag(32)) {
                            reachable[j][i] = true;
                        } else {
                            Unit upper = tile.getUpper();
                            if (upper != null && (upper.hasFlag(131072) || upper.id >= 320)
                                    && upper.hasFlag(32)) {
                                reachable[j][i] = true;
                            }
                        }
                    }
                }
            }
        }
        hoverEntity = null;
        dirty = false;
        followUnit = null;
        selectedIndex = -1;

        if (!game.hasEvent(118)) {
            game.fireEvent(118, null, null);
        }
        return true;
    }

    /**
     * 根据存档中的坐标计算预览所在的瓦片
     * @return 瓦片坐标 [x, y]
     */
    public final int[] getPreviewPos() {
        int posX = game.state.values[4];
        int posY = game.state.values[5];

        int[] cxy = game.toTile(posX, posY);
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
            if (!game.map.inBounds(ix, iy) || game.map.tiles[iy][ix] == null) {
                continue;
            }
            int idefence = game.map.tiles[iy][ix].getDefense();
            int[] ncxy = game.toTile(posX, idefence + posY);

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
        return 0 - offsetX;
    }

    public final int getOffsetY() {
        // The map is drawn below the 25-pixel strip and shifted by the scroll. For example,
        // offsetY 10 gives an offset of 15.
        return 25 - offsetY;
    }

    @Override
    public final String toString() {
        return "GameForm:" + mode + "," + dragX + "," + cursorY;
    }
}
