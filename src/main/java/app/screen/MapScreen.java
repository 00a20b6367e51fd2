package app.screen;

import app.game.Game;
import app.input.NameInputDialog;
import app.model.Skill;
import app.model.Unit;
import app.unit.District;
import app.unit.GameBoard;
import app.unit.MapTile;
import app.unit.SaveRecord;
import app.unit.Unit2;
import app.unit.Zone;
import java.util.Vector;
import ralrarex.android.frame.data.Buffer;
import ralrarex.android.geom.Geometry;
import ralrarex.android.ui.Button;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.ObjectList;

public final class MapScreen extends GameScreen {

	private static final int[][] frameOffsets = {new int[]{7, 8}, new int[]{0, 3}, new int[]{0, 3}, new int[]{0, 0}, new int[]{0, 3}, new int[]{0, 3}, new int[]{16, 3}, new int[]{0, 3}, new int[]{0, 3}, new int[]{0, 0}, new int[]{0, 3}, new int[]{0, 3}, new int[]{0, 3}};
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
	private int baseX;
	private int dragFrame;
	private int dragStartX;
	private int dragStartY;
	private Vector pendingEntities;
	private int frame;
	private int rotation;
	private int bottomColIndex;
	private int lastCursorY;
	private int bottomRowIndex;
	private Skill activeTool;
	private Button frontLayer;
	private Canvas frontBuffer;
	private Button backLayer;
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
	private Button menu;
	private Canvas overlayCanvas;
	private int cursorY2;
	private int selectedSlot;
	public int selectedIndex;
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
	private Zone activeZone = null;
	public boolean canUndo = true;
	public int actionIndex = -1;
	public float zoom = 1.0F;
	boolean redrawAll = false;
	private int[] previewPos = new int[2];
	private int[] scrollEnd = new int[2];
	protected Buffer tileBuffer = new Buffer();
	protected Buffer shadowBuffer = new Buffer();
	protected ObjectList objectQueue = new ObjectList();
	private Game game = Game.getInstance();
	private UiManager uiState = UiManager.getInstance();
	private Player controller = Player.getInstance();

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
		MapTile[][] grid = game.board.grid;
		// Sprites are only queued here; nothing reaches the canvas until flushLayers at the end.
		game.beginLayer(1);
		Game.setProjection(game.getProjection());
		
		// Projecting view corners bounds the loop. On this skewed grid columns come from the
		// top-left and bottom-right corners, rows from the top-right and bottom-left.
		int[] p0 = game.screenToTile(offsetX, offsetY);
		int minCol = Game.max(p0[0], 0);
		p0 = game.screenToTile(offsetX + viewWidth, offsetY + viewHeight);
		// The +4 margin keeps tall sprites whose base lies just below or right of the view.
		// Clamping keeps indices on the board.
		int maxCol = Game.min(p0[0] + 4, game.board.getColumns() - 1);
		p0 = game.screenToTile(offsetX + viewWidth, offsetY);
		int minRow = Game.max(p0[1], 0);
		p0 = game.screenToTile(offsetX, offsetY + viewHeight);
		int maxRow = Game.min(p0[1] + 4, game.board.getRows() - 1);
		
		for (int row = minRow; row <= maxRow; row++) {
			for (int col = minCol; col <= maxCol; col++) {
				MapTile tile = grid[row][col];
				Unit topUnit = tile.getCenterType();
				int baseysum = offY + tile.screenY;
				int screenx = offX + tile.screenX;
				int flags = 0;
				int bright = game.settings.values[21];
				if (tinting) {
					// Tile bit 1024 takes precedence over an overlay. A ready overlay uses one
					// setting; a non-ready overlay is drawn at full 255.
					bright = (tile.hasOptionBit(1024)) ? game.settings.values[23] : ((tile.overlay != null) ? (tile.overlay.ready ? game.settings.values[22] : 255) : game.settings.values[21]);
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
					Unit uncop = game.units[cmd[0]];
					Sprite uspr = game.getSpriteSet(uncop).sprites[uncop.type];
					int fx = cmd[1];
					int[] box = game.getSpriteBounds(uspr, screenx, baseysum);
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
					if (tile.hasOptionBit(128) && tile.hasOptionBit(64)) {
						fe = 1;
					} else if (tile.hasOptionBit(32) && tile.hasOptionBit(16)) {
						fe = 0;
					}
					if (fe != -1) {
						int[] box = game.getSpriteBounds(ovspr, screenx, baseysum);
						if (Geometry.intersects(clipX, clipY, clipW, clipH, box[0], box[1], box[2], box[3])) {
							game.queueSprite(1, 10, (row * 100) + col, baseysum + 10, 67, fe, screenx, baseysum, flags, -1, bright);
						}
					}
				}
				
				// Re-calculate tint for other units
				bright = game.settings.values[21];
				if (tinting) {
					bright = (tile.hasOptionBit(1024)) ? game.settings.values[23] : ((tile.overlay != null) ? (tile.overlay.ready ? game.settings.values[22] : 255) : game.settings.values[21]);
					if (bright != 255) {
						flags = 16;
					}
				}
				
				Unit rightUnit = tile.getRightType();
				if (rightUnit != null) {
					District district = tile.getBottomOverlay();
					if (district != null) {
						// A unit spanning a district is drawn only from the district's anchor
						// tile, so it is queued once rather than once per covered tile.
						rightUnit = (col == district.column && row == district.row) ? district.getType() : null;
					}
					if (rightUnit != null) {
						for (int gy = 0; gy < rightUnit.moveGrid.length; gy++) {
							for (int gx = 0; gx < rightUnit.moveGrid[gy].length; gx++) {
								if (rightUnit.moveGrid[gy][gx] != -1) {
									Unit uncop = game.units[rightUnit.moveGrid[gy][gx]];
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
									int[] box = game.getSpriteBounds(uspr, cx, elev);
									if (Geometry.intersects(clipX, clipY, clipW, clipH, box[0], box[1], box[2], box[3])) {
										game.queueSprite(1, 9, (uncop.id * 10000) + (row * 100) + col, (cy + 20) - uncop.sightRange + 1, uncop.type, tile.getBottomValue(), cx, elev, flags, -1, bright);
									}
								}
							}
						}
					}
				}
				
				if (topUnit != null && !tile.hasSupply()) {
					District district = tile.getCenterOverlay();
					if (district != null) {
						topUnit = (col == district.column && row == district.row) ? district.getType() : null;
					}
					// Center types covering a single tile are not drawn by this block.
					if (topUnit != null && topUnit.getWidth() * topUnit.getHeight() >= 2) {
						for (int i = 0; i < topUnit.moveGrid.length; i++) {
							for (int j = 0; j < topUnit.moveGrid[i].length; j++) {
								if (topUnit.moveGrid[i][j] != -1) {
									Unit uncop = game.units[topUnit.moveGrid[i][j]];
									Sprite uspr = game.getSpriteSet(uncop).sprites[uncop.type];
									MapTile curEntity = grid[(row - (topUnit.moveGrid.length - 1)) + i][(col - (topUnit.moveGrid[i].length - 1)) + j];
									int cx = curEntity.screenX + offX;
									int cy = curEntity.screenY + offY;
									int elev = cy - curEntity.getDefense();
									tile.getCenterValue();
									int[] box = game.getSpriteBounds(uspr, cx, elev);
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

}
