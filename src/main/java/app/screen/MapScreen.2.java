package app.screen;

import app.core.MainScreen;
import game.Game;
import ralrarex.android.geom.Rect;
import ralrarex.android.graphics.Palette;
import ralrarex.android.math.Tween;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.BitUtils;
import model.Display;
import app.model.Item;
import model.Unit;
import world.Building;
import app.unit.District;
import app.unit.MapTile;
import app.unit.Unit2;

public final class MapScreen extends GameScreen {
  public int mode;

  public static int viewWidth = 240;
  public static int viewHeight = 320 - 105 ;
  private int offsetX;
  private int offsetY;
  public int scale;
  public int rotation;
  private int frame;
  public int phase;
  public int count;
  public boolean paused;
  public int actionIndex = -1;
  private int stage;
  public boolean canUndo = true;
  protected boolean attacking;
  public long elapsedMillis;

  public int blinkTimer = -1;
  private int actionTimer = -1;
  private int actionTimer2;
  private int bounceOrigin = 0;
  private District activeZone = null;

  protected boolean hovering;
  private int dragStartX;
  private int selectedIndex;
  public boolean dirty;
  public Unit2 hoverEntity;
  public Unit2 followUnit;

  private Game game = Game.getInstance();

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
						int x2 = (int) ((tile.screenX + offX)*(double)(Display.getScalePercent()/100.)*(scale/100.));
						int y2 = (int) (((tile.screenY + -offsetY)*(double)(Display.getScalePercent()/100.)*(scale/100.))+(25*(Display.getScalePercent()/100.)));
						int w = (int) (47*(double)(Display.getScalePercent()/100.)*(scale/100.));
						int h = (int) (27*(double)(Display.getScalePercent()/100.)*(scale/100.));
						// The district index is ORed into 0x160000. Indexes below 0x20000 keep
						// clear of those bits.
						MainScreen.addEffectWithHandler(canvas, 32,
								x2 - w/2 , y2 - h/ 2, w, h, game.districts.indexOf(tile.overlay)| 0x160000, Palette.getInstance().getColor(0, 0, 0, 0));
						}
					}

				}
				stage = 100;
				/** フィルターの色選択 **/
				int filter = 0;
				int alpha = game.settings.values[21];
				if (showOverlay) {
					if (tile.hasFlag(1024)) {// 壁
						alpha = game.settings.values[23];
						// An opaque wall is drawn at 192 without the transparency filter. Any
						// other wall alpha sets filter 16.
						if (alpha == 255)
							alpha = 192;
						else if (alpha != 255) {
							filter = 16;
						}
					} else if (tile.overlay != null) {// 範囲
						if (tile.overlay.transparent) {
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
					if (tile.firstEntry != null) {
						entries[count] = tile.firstEntry;
						count++;
					}
					if (tile.secondEntry != null) {
						entries[count] = tile.secondEntry;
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
							} else if (tile.mapX >= mTile2.overlay.minX && tile.mapX <= mTile2.overlay.maxX + 1
									&& tile.mapY >= mTile2.overlay.minY && tile.mapY <= mTile2.overlay.maxY) {
								mouseOver1 = true;
								mouseOver2 = true;
							}
							else if(game.map.hasTile(tile.mapX,tile.mapY-1) && game.map.tiles[tile.mapY-1][tile.mapX].overlay==mTile2.overlay){
								mouseOver1 = false;
								mouseOver2 = true;
							}
						}
					} else {
						mouseOver1 = false;
						mouseOver2 = false;
					}
					// 表示
					int BASE_Y1 = (tile.mapX - mapMinX) * 3 * 40 +
							(tile.mapY - mapMinY) * 3 * 40 +
							(tile.mapY - mapMinY) * 120 + 2;
					// Sort values grow with the tile's distance from the range corner, at 120 per
					// column and 240 per row. BASE_Y2 is always 40 above BASE_Y1. For a tile one
					// column and two rows in, BASE_Y1 is 120+480+2 = 602 and BASE_Y2 is 642.
					int BASE_Y2 = (tile.mapX - mapMinX) * 3 * 40 +
							((tile.mapY - mapMinY) * 3 + 1) * 40 +
							(tile.mapY - mapMinY) * 120 + 2;
					// Each entry holds the slot kind, the unit index, the side, an extra sprite
					// (-1 for none) and a fifth value. The extra sprite is drawn only while that
					// fifth value is -1.
					for (int i = 0; i < count; i++) {
						Unit unit = game.units[entries[i][1]];
						int side = entries[i][2];
						int spriteX = tile.screenX + offX;
						int spriteY = tile.screenY + offY;
						stage = 85;
						int indexB = unit.altSprite;
						SpriteSheet sprite = game.sprites.sheets[unit.sprite];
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
											game.addSprite(0, Yadd, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y2, key2, side,
												spriteX, spriteY, filter, 0, alpha);
								} else {
									if (canUndo)
										game.addSprite(0, Yadd, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y2, key2, side,
												spriteX, spriteY,filter,0, alpha);
								}
										if (entries[i][3] != -1 && entries[i][4] == -1){
											if (canUndo) {
		
												game.addSprite(0, 8, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y2+1,
												entries[i][3], side, spriteX, spriteY, filter, 0x0, alpha);
											}
										}
									}
								// 裏面
								if (key1 != -1) {
									if (canUndo)
										game.addSprite(0, Yadd, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y1, key1, side,
											spriteX, spriteY,filter, 1, alpha);
									if (entries[i][3] != -1 && entries[i][4] == -1) {
										if (canUndo)
											game.addSprite(0, 8, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y1+1 ,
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
								SpriteSheet sprite2 = game.sprites.sheets[unit.overSprite];
								int[] xyRect2 = game.getBounds(sprite2, spriteX, spriteY);
								boolean rectVisible2 = xyRect2[0] + xyRect2[2] >= 0 && 25 <= xyRect2[1] + xyRect2[3]
										&& viewWidth + 0 >= xyRect2[0] && viewHeight + 25 >= xyRect2[1];
								stage = 86;
									if (tile.hasFlag(1024)) {
										int key4 = unit.overSprite;
										if(!mouseOver1&&(entries[i][0] == 3)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y2+180, key4, overlay_y,
														spriteX, spriteY,filter,0, alpha);
										}
										if(!mouseOver2&&(entries[i][0] == 0)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y1+180, key4, overlay_y,
														spriteX, spriteY, filter,1, alpha);
										}
									} else if (tile.hasFlag(128) && tile.hasFlag(16)) {
										int key4 = unit.overSprite;
										if(!mouseOver1&&(entries[i][0] == 3)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y2+180, key4, overlay_y,
														spriteX, spriteY, filter,0, alpha);
										}
										if(!mouseOver2&&(entries[i][0] == 0)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y1+180, key4, overlay_y,
														spriteX, spriteY,filter,1, alpha);
										}	
									} else if (tile.hasFlag(128) && tile.hasFlag(8)) {
										int key4 = unit.overSprite;
										if(!mouseOver1&&(entries[i][0] == 3)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y2+180, key4, 2,
														spriteX, spriteY,filter,0, alpha);
										}
									} else if (tile.hasFlag(128)) {
										int key4 = unit.overSprite;
										if(!mouseOver1&&(entries[i][0] == 3)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y2+180, key4, 2,
														spriteX, spriteY,filter,0, alpha);
										}
									} else if (tile.hasFlag(16)) {
										int key4 = unit.overSprite;
										if(!mouseOver2&&(entries[i][0] == 0)){
											if(canUndo)
												game.addSprite(0, 7, (unit.id * 10000 + tile.mapY * 100 + tile.mapX), BASE_Y1+180, key4, 1,
														spriteX, spriteY,filter,1, alpha);
										}
									}
							} 
						}
					}
				}
				/************************** キャラ表示終了 *******************************/
				stage = 130;
				int mapX = tile.mapX;
				int mapY = tile.mapY;
				int DADD = tile.screenX;
				int DLSECADD = tile.screenY;
				int dx = tile.screenX + offX;
				int dy = tile.screenY + offY - tile.getHeight();
				stage = 140;
				int alpha2 = game.settings.values[21];
				if (showOverlay) {
					if (tile.hasFlag(1024)) {// 壁
						alpha2 = game.settings.values[23];
					} else if (tile.overlay != null) {
						if (tile.overlay.transparent)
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
					SpriteSheet sprite = game.sprites.sheets[unit.sprite];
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
						if (showOverlay && BitUtils.has(unit.flags, 8192))
							game.addSprite(0, 5, (unit.id * 10000 + mapY * 100 + mapX), (add + 16), unit.sprite,
									tile.getIconSide(), dx, dy, filter, -1, alpha2);
					}
				}

				stage = 160;
				Unit unit2 = tile.getChip();
				Building _ffunit = tile.getBuilding();
				// 複数タイルの建物は中心タイルでのみ描画する
				boolean hasUnit = true;
				if (_ffunit != null) {
					// Multi-tile buildings draw only from their centre tile unless isSpecial.
					// unit2 is read without a check here, so a tile with a building must also have
					// a chip.
					if (unit2.shape.length * unit2.shape[0].length > 1) {
						if ((mapX != _ffunit.centerX || mapY != _ffunit.centerY)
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
						if (tile.info.type == -1 && turnCount >= 20){
						if (mapX == _ffunit.centerX && mapY == _ffunit.centerY) {
						
							int mushukuBonus = (turnCount < 30)?0:-15;
							int mushukuAdd = (turnCount < 30)? -15: 0;
							// Between 20 and 29 turns the offset moves from 0 toward -15. From 30
							// onward the start and end swap, so it comes back from -15 toward 0.
							int h = Tween.interpolate(mushukuBonus, mushukuAdd, 10, (turnCount < 30)?turnCount - 20:turnCount - 30, 30);
							int y3 = dy + h;

								SpriteSet bh = game.sprites;
								if (unit2.type == 22)
									bh = game.waterSprites;
								SpriteSheet sprite = bh.sheets[unit2.sprite];
								tile.getDirection();
								int[] xyRect = game.getBounds(sprite, dx, y3);

								if (Rect.intersects(0, 25, viewWidth, viewHeight, xyRect[0], xyRect[1], xyRect[2],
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
						if(_ffunit.level>7) {
							Unit parent = game.units[0];
							SpriteSheet sprite = game.sprites.sheets[parent.sprite];
							int[] xyRect = game.getBounds(sprite, dx, dy);
							boolean drawAlpha = Rect.intersects(0, 25, viewWidth, viewHeight,
									xyRect[0], xyRect[1], xyRect[2], xyRect[3]);
							if (drawAlpha)
							game.addIcon(18,
									(parent.id * 10000 + mapY * 100 + mapX), add, parent.sprite, turnCount, dx, dy);
						}else{
							game.addIcon(3, (unit2.id * 10000 + mapY * 100 + mapX), add + 2, 27,
									7-_ffunit.level, dx, dy);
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
						for (int row = 0; row < unit2.shape.length; row++) {
							for (int col = 0; col < unit2.shape[row].length; col++) {

								int k = unit2.shape[row][col];

								stage = 210;
								// The filter is rebuilt for each part. A district's transparency
								// flag then overrides the alpha2 test.
								filter = 0;
								if (showOverlay) {
									if (alpha2 != 255)
										filter = 16;// 透明
									if (tile.overlay != null) {
										filter = tile.overlay.transparent ? 16 : 0;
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
									if (k == -1 && col == 0 && row == unit2.shape.length - 1) {
										filter |= 1;
										k = unit2.id;
									} else if (k == -1 && col == unit2.shape[row].length - 1 && row == 0) {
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
									final Unit chipUnit = game.units[k];
									SpriteSet bh = game.sprites;
									if (unit2.type == 22)
										bh = game.waterSprites;
									SpriteSheet sprite = bh.sheets[chipUnit.sprite];
									// The shape is anchored with this tile as its bottom-right
									// cell, so each part's tile is offset up and left from here.
									// For a 2x2 shape, row 0 col 0 reads tiles[mapY-1][mapX-1].
									// Every such index must lie inside the map.
									MapTile t2 = game.map.tiles[mapY - (unit2.shape.length - 1)
											+ row][mapX - (unit2.shape[row].length - 1) + col];

									int dx2 = t2.screenX + offX;
									int dy2 = t2.screenY + offY - t2.getHeight();
									stage = 230;
										int mapX2 = t2.mapX;
										int mapY2 = t2.mapY;
										// For the part-marked pieces the sprite is placed at this
										// tile rather than at the part's own tile.
										if (BitUtils.has(filter, 15)){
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
												for(int i2=0;i2<_ffunit.residents.size;i2++){
													Unit2 u2 = (Unit2) _ffunit.residents.elements[i2];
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
												for(int i2=0;i2<_ffunit.residents.size;i2++){
													if (((Unit2) _ffunit.residents.elements[i2]).action==7) {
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
											if (_ffunit.residents.size > 0) {
												int side2 = t2.getDirection();
												if (unit2.dirSprites.length > 0&&chipUnit.type!=19&&chipUnit.type!=10) {
													Unit2 u = (Unit2) _ffunit.residents.elements[0];
													if (chipUnit.dirSprites[side2] != -1&&unit2.type!=15) {
														if (unit2.type == 16) {
															game.addSprite(0, 12,
																	(mapY * 100 + mapX), add + 1, chipUnit.dirSprites[side2], u.animFrame / 8 % 2,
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
																	(mapY * 100 + mapX), add + Yadd, chipUnit.dirSprites[side2],u.animFrame / 4 % 15, dx2, dy2, filter,-1, alpha2);
															}
														}
													}
												}
												// The item sorts one step below the chip for sides 1
												// and 2, and one step above it otherwise.
												int Yadd = (side2 == 2 || side2 == 1) ?-1:+1; 
												
												Item item = game.items[unit2.itemIndex];
												if (item.sprite != -1) {
													Unit2 u = (Unit2) _ffunit.residents.elements[0];
													if (u.action == 7) {
														int type = 0x0;
														for (int i2 = 0; i2 < Game.itemAnimations.length; i2++) {
															if (Game.itemAnimations[i2][0] == item.sprite) {
																type = Game.itemAnimations[i2][1];
																break;
															}
														}
														int time = 60;
														if (u.itemUseIndex != -1)
															time = game.itemUses[u.itemUseIndex].duration;
														int frame = 0;
														int side3;
														if (type == 0x0) {
															frame = 0;
															side3 = side2;
														} else if (type == 0x1) {
															// With the default time of 60, frame 0 shows while
															// animFrame is below 40, then frame 1.
															frame = (u.animFrame < time * 2 / 3) ? 0 : 1;
															side3 = 0;
														} else if (type == 0x2) {
															// Steps one frame every 4 ticks through 0, 1, 2 and
															// restarts each time period.
															frame = ((u.animFrame % time) / 4 % 3);
															side3 = side2;
														} else if (type== 0x3) {
															frame = ((u.animFrame % time) / 4 % 2);
															side3 = 0;
														} else if (type == 0x4) {
															SpriteSheet s = game.effectSprites.sheets[item.sprite];
															frame = ((u.animFrame % time) / 4 % s.getFrameCount());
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
														int bTick = (unit2.itemIndex == 22 && (u.animFrame / 8 % 2)==0) ?0:1;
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
										if (showOverlay && BitUtils.has(chipUnit.flags, 8192))
											game.addSprite(0, 5, (chipUnit.id * 10000 + mapY * 100 + mapX), (add + 16),
													chipUnit.sprite, tile.getDirection(), dx2, dy2, filter, -1,alpha2);
									}
								}
							}
							stage = 260;
							if (_ffunit != null) {
								if (_ffunit.animated) {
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
									SpriteSet bh =  game.sprites;
									game.addSprite(0, 2, (mapY2 * 100 + mapX2), add, key,
										_ffunit.timer / 20 % bh.sheets[key].getFrameCount(), dx2, dy2, filter, -1, alpha2);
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
		Unit unit = game.units[selectedIndex];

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
			Unit unit2 = game.units[selectedIndex];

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
}
