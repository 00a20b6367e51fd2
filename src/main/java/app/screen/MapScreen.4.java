package app.screen;

import app.core.StatusOverlay;
import app.core.TouchRegion;
import app.game.Game;
import app.model.EventRecord;
import app.model.Festival;
import app.model.Unit;
import app.model.UnitRecord;

import ralrarex.android.gfx.Palette;
import ralrarex.android.math.Math2;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Sprite;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.StringUtil;

/**
 * 地图画面
 */
public final class MapScreen extends GameScreen {
    /**
     * Default map view size; drawPanel replaces it with the screen size while it runs.
     */
    public static int viewWidth = 240;

    public static int viewHeight = 215;

    /**
     * Percentage scale: 100 draws tiles at their natural size.
     */
    public int scale;

    public boolean active;

    public int dragSteps;

    protected boolean attacking;

    public int mode;

    private app.unit.MapTile hoverTile;

    private int stage;

    private int selectedIndex;

    /**
     * Indexed [y][x].
     */
    private boolean[][] reachable;
    private int offsetX;
    private int offsetY;
    private int selectedSlot;
    private int dragX;
    public int baseX;
    public int rotation;
    public app.unit.Unit2 hoverEntity;
    public boolean dirty;
    public app.unit.Unit2 followUnit;
    public app.unit.MapTile focusCell;
    public boolean paused;
    public int count;
    public int lastLevel;

    /**
     * -1 disables the room info bar.
     */
    public int actionIndex = -1;

    /**
     * -1 means inactive for these timers.
     */
    public int hoverTimer = -1;
    public int blinkTimer = -1;
    private int actionTimer = -1;
    private int bounceOrigin = 0;
    private app.unit.District activeZone = null;
    public boolean canUndo = true;

    public int helpTimer = -1;
    private Game game = Game.getInstance();
    private Player controller = Player.getInstance();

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
                && UnitRecord.isPressed(17) && !this.active && this.attacking) {
            // dragSteps counts draws while the drag is held; the arrows stay fully opaque for 20
            // steps, are then interpolated from 255 toward 0 over the next 20, and are skipped
            // once alpha is no longer positive.
            int steps = ++this.dragSteps;
            int alpha = 255;
            if (steps > 20) {
                alpha = Math2.interpolate(255, 0, 20, steps - 20, 0);
            }
            if (alpha > 0) {
                canvas.setBlend(1, alpha);
                int[] cursor = getPreviewPos();
                int[] screenPos = this.game.tileToScreen(cursor[0], cursor[1]);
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

            int touchX = UnitRecord.touchX;
            int touchY = UnitRecord.touchY;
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
        int screenHeight = UnitRecord.screenHeight();
        int screenWidth = UnitRecord.screenWidth();
        viewWidth = screenWidth;
        viewHeight = screenHeight;

        int barRight;
        int barLeft;
        // Layout mode 2 insets the info bar by the side width on both sides, with 3 extra pixels
        // on the right.
        if (StatusOverlay.getInstance().getLayoutMode() == 2) {
            barLeft = UnitRecord.getSideWidth() + 0;
            barRight = screenWidth - (UnitRecord.getSideWidth() + 3);
        } else {
            barRight = screenWidth;
            barLeft = 0;
        }

        //========== 示意图 ==========
        if (mode == 11) {
            // The diagram draws in a 240x240 area centred on the screen; x 120 is that area's
            // centre. The previous origin is put back afterwards.
            int originX = canvas.getTranslate();
            int originY = canvas.getTranslate();
            canvas.setOrigin(UnitRecord.screenWidth() / 2 - 120, UnitRecord.screenHeight() / 2 - 120);
            String title = StringUtil.format("<0> 示意图", this.game.status.names[0]);
            canvas.setColor(Game.textColor);
            canvas.drawString(title, 120.0F, 218.0F, 2);
            canvas.setOrigin(originX, originY);
        }

        canvas.setClip(0.0F, 25.0F, screenWidth, screenHeight);
        // stage records how far drawing has progressed
        this.stage = 600;

        //========== 状态面板 ==========
        if (Game.isActiveScreen(this) && (mode == 0 || mode == 3 || mode == 11)) {
            if (this.game.selectedRoom != null) {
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
                this.game.drawNumber(canvas, 6, (long) this.game.districtIndex(this.game.selectedRoom), panelX + 30, 29, 4);
                this.stage = 620;

                //========== 房间信息面板 ==========
                if (this.blinkTimer != -1 && this.blinkTimer > 0) {
                    // Past 42 the panel fades by 19 per tick while paused: blinkTimer 43 gives
                    // fade 19 and alpha 236, 55 gives fade 247 and alpha 8.
                    if (paused && blinkTimer > 42) {
                        int fade = (blinkTimer - 42) * 19;
                        canvas.setFade(1, 255 - fade, fade);
                    }

                    int size = this.game.selectedRoom.residents.size();
                    if (size > 0) {
                        Game.drawGradientBox(canvas, panelX + 63, 26, 53, 17, Canvas.rgb(63, 159, 255),
                                Canvas.rgb(63, 255, 159), Canvas.rgb(0, 160, 160));
                        String owner = StringUtil.format("<0>家", ((app.unit.Unit2) this.game.selectedRoom.residents.firstElement()).getFamilyName());
                        canvas.setColor(Game.affordableColor);
                        canvas.drawString(owner, panelX + 89, 29.0F, 2);
                    }

                    // An empty room still draws one row, the "空室" row.
                    int rows = size == 0 ? 1 : size;
                    int rowY = 44;
                    int lastHeight = 0;
                    for (int row = 0; row < rows; row++) {
                        if (this.game.selectedRoom.residents.size() > 0) {
                            app.unit.Unit2 resident = (app.unit.Unit2) this.game.selectedRoom.residents.elementAt(row);

                            // Residents with flag 512 and a festival get a 23 px festival row;
                            // everyone else gets an 18 px plain row.
                            if (BitUtils.testBits(resident.flags, 512) && resident.festivalIndex != -1) {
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

                                resident.draw(canvas, faceX, rowY + 23 + resident.yOffset, 1, -1);

                                // The companion is read only when its index lies inside the
                                // companions array and the slot is filled.
                                if ((festival.kind == 1 || festival.kind == 2)
                                        && resident.companionIndex != -1 && resident.companionIndex < resident.companions.length
                                        && resident.companions[resident.companionIndex] != null) {
                                    app.unit.Unit3 companion = resident.companions[resident.companionIndex];
                                    companion.draw(canvas, faceX + 17 + 10, rowY + 23 + companion.yOffset, 2, -1);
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
                                resident.draw(canvas, panelX + 9, rowY + 15 + resident.yOffset, 1, -1);
                                canvas.setColor(Game.textColor);
                                canvas.drawString(resident.getDisplayName(), panelX + 15 + 3, rowY + 3, 1);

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
            Unit unit = this.game.units[this.selectedIndex];
            String name = unit.name;
            int price = unit.price;
            // When a built version of the blueprint exists, its price replaces the unit's own.
            int builtIndex = Game.findBuiltIndex(unit.blueprintId);
            if (builtIndex != -1) {
                price = this.game.units[builtIndex].price;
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
                    if (price > this.game.status.funds[0]) {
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
                if (tile != null && tile.district != null) {
                    this.game.frameSprites.sprites[15].draw(canvas, 1.0F, 26.0F, this.game.frameSprites.images, 0);
                    int districtId = this.game.districtIndex(tile.district);
                    this.game.drawNumber(canvas, 6, (long) districtId, 30, 29, 4);
                    this.game.frameSprites.sprites[12].draw(canvas, 64.0F, 26.0F, this.game.frameSprites.images, 0);
                    int freeSpace = tile.district.getFreeSpace();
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
                if (tile != null && tile.getBuilding() != null && this.reachable[pos[1]][pos[0]]) {
                    Unit target = tile.getBuilding();
                    // The top object's type takes precedence over the building; if that type is
                    // null, the object's base type is used instead.
                    if (tile.getTopObject() != null) {
                        target = tile.getTopObject().getType();
                    }
                    if (target == null && tile.getObject() != null) {
                        target = tile.getObject().getBaseType();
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
                if (cost > this.game.status.funds[0]) {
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
                    if (tile.getObject() != null) {
                        target = tile.getObject().getType();
                    }
                    if (target == null && tile.wallItem != null) {
                        target = tile.wallItem.unit;
                    }
                    if (target == null && tile.floorItem != null) {
                        target = tile.floorItem.unit;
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
                if (cost > this.game.status.funds[0]) {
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
            String unitName = this.game.units[this.selectedIndex].name;
            // The cost is computed up front but shown only once the start point is chosen.
            int cost = mirrorCode(this.selectedIndex);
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
                    if (cost > this.game.status.funds[0]) {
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

                if (tile != null && tile.district != null) {
                    this.game.frameSprites.sprites[15].draw(canvas, 1.0F, 26.0F, this.game.frameSprites.images, 0);
                    int districtId = this.game.districtIndex(tile.district);
                    this.game.drawNumber(canvas, 6, (long) districtId, 30, 29, 4);
                    this.game.uiSprites.sprites[146].draw(canvas, 68.0F, 26.0F, this.game.uiSprites.images, 2);

                    this.game.drawNumber(canvas, 21, (long) tile.district.getDoorCount(), 104, 30, 4);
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
                Unit furniture = this.hoverTile.getBuilding();
                if (!isObstacle && furniture != null) {
                    if (this.reachable[pos[1]][pos[0]]) {
                        app.unit.MapTile target = this.game.map.tiles[pos[1]][pos[0]];
                        int basePrice = furniture.price;
                        // Moving within the same district costs half the price, and moving to
                        // another district costs the full price. Example: price 300 gives 150 or
                        // 300; price 5 gives 2 because of integer division.
                        int moveCost = (this.hoverTile.district != target.district ? basePrice * 2 : basePrice) / 2;

                        String costStr = StringUtil.format("费用 <0>", GameScreen.formatPrefixed("万", moveCost));
                        if (moveCost > this.game.status.funds[0]) {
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
            if (tile != null && tile.district != null && tile.district == this.activeZone) {
                int barY = screenHeight - 22;
                int[] bounds = this.game.frameSprites.sprites[21].getBounds();
                int iconX = (barRight + 0) / 2 + bounds[2] / 2;

                this.game.frameSprites.sprites[21].draw(canvas, iconX, barY, this.game.frameSprites.images, 0);
                canvas.setColor(Game.textColor);

                canvas.drawString("舒适", iconX - 61 - 5, barY - 18, 4);

                this.game.drawNumber(canvas, 0, (long) tile.district.getComfort(), iconX - 2 - 5, barY - 18, 4);

                // frame = 40 - actionTimer: during frames 0 to 4 the change figure rises 6 px, and
                // during frames 5 to 9 it falls back. Example: actionTimer 38 is frame 2 (rising),
                // 33 is frame 2 of the fall.
                if (this.actionTimer >= 0) {
                    // The figure shows the comfort change relative to bounceOrigin, not the
                    // absolute comfort.
                    int delta = tile.district.getComfort() - this.bounceOrigin;
                    int frame = 40 - this.actionTimer;
                    int baseY = barY - 32;
                    int jumpY;
                    if (frame < 5) {
                        jumpY = baseY - Math2.interpolate(0, 6, 5, frame, 2);
                    } else {
                        frame -= 5;
                        jumpY = baseY - Math2.interpolate(6, 0, 5, frame, 2);
                    }
                    this.game.drawSignedNumber(canvas, 21, delta, "", iconX - 2 - 5, jumpY, 4);
                }

                this.game.uiSprites.sprites[32].draw(canvas, iconX - 55 - 5, barY - 18, this.game.uiSprites.images, Game.comfortFrame(this.activeZone.getComfort()));
            }
        }

        int buttonY;
        // && binds tighter than ||, so this means mode 1, mode 7, or mode 8 with a hovered tile;
        // in every case selectedIndex must be a valid unit index.
        if (mode == 1 || mode == 7 || mode == 8 && this.hoverTile != null) {
            Unit unit = this.game.units[this.selectedIndex];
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
        if ((mode == 0 || mode == 11) && this.controller.getCurrentScreen() == this && this.game.eventQueue.size() > 0) {
            int[] event = (int[]) this.game.eventQueue.firstElement();
            EventRecord record = this.game.events[event[0]];

            int panelX = viewWidth + 0 - 97;
            int panelY;

            // Frames 0 to 29 slide the panel from y -22 down to 42, frames 30 to 189 hold it at
            // 42, and frames 190 to 199 slide it back out.
            if (event[1] < 30) {
                //显示面板
                panelY = Math2.interpolate(-22, 42, 30, event[1], 5);
            } else if (event[1] >= 190) {
                //消除面板
                panelY = Math2.interpolate(42, -22, 10, event[1] - 190, -10);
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
        if (Game.isActiveScreen(this) && running && (mode == 0 || mode == 3 || mode == 11)) {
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
        if (Game.isActiveScreen(this) && running && (mode == 0 || mode == 3 || mode == 11)) {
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
                    String yearText = StringUtil.format("第<0>年", String.valueOf(this.hoverEntity.getYears()));
                    canvas.setColor(Game.textColor);
                    canvas.drawString(yearText, barLeft + 52, maxY - 16, 4);
                }

                canvas.setColor(Game.textColor);
                canvas.drawString(this.hoverEntity.getJobName(), barLeft + 67, maxY - 16, 1);

                String incomeText = StringUtil.format("月收 <0>", GameScreen.formatPrefixed("万", this.hoverEntity.getMonthlyIncome()));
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
                if (tile != null && tile.district != null) {
                    if (maxY == screenHeight && this.game.menu != null) {
                        maxY += this.game.menu.height - 35;
                    }
                    this.stage = 360;

                    this.game.drawInfoBar(canvas, barLeft, maxY - 22, barRight);

                    //房间名
                    canvas.setColor(Game.textColor);
                    canvas.drawString(tile.district.getName(), barLeft + 41, maxY - 16, 4);

                    String residentsText = StringUtil.format("居民", String.valueOf(tile.district.residents.size()));
                    canvas.setColor(Game.textColor);
                    canvas.drawString(residentsText, barLeft + 59, maxY - 16, 1);
                    this.game.drawLabeledNumber(canvas, 20, "", tile.district.residents.size(), String.valueOf('@'), barLeft + 88, maxY - 15, 1);

                    this.stage = 361;

                    canvas.setColor(Game.textColor);
                    canvas.drawString("房租", barLeft + 122, maxY - 16, 1);
                    this.game.drawLabeledNumber(canvas, 21, "", tile.district.getRent(), String.valueOf(';'), barLeft + 148, maxY - 15, 1);

                    this.stage = 362;

                    canvas.setColor(Game.textColor);
                    canvas.drawString("舒适", barLeft + 187, maxY - 16, 1);
                    this.game.drawLabeledNumber(canvas, 21, "", tile.district.getComfort(), "", barLeft + 213, maxY - 15, 1);

                    this.stage = 363;

                    this.game.drawBadge(canvas, barLeft + 31, maxY - 17, 9);
                    int balance = tile.district.getIncome() - tile.district.getExpense();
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
                    if (tile.district.getFreeSpace() == 0) {
                        vacancyY = alertY;
                        alertY -= 18;
                    } else {
                        vacancyY = Integer.MAX_VALUE;
                    }

                    // No alerts hides the alert icon.
                    if (tile.district.getAlertCount() <= 0) {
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
        if (Game.isActiveScreen(this) && running && (mode == 0 || mode == 3 || mode == 11) && this.game.menu != null) {
            this.game.menu.draw(canvas, barLeft, screenHeight);
        }

        this.stage = 830;

        // The help sprite appears only while undo is unavailable and helpTimer is not negative.
        if (Game.isActiveScreen(this) && running && mode != 11 && !this.canUndo && this.helpTimer >= 0) {
            this.game.uiSprites.sprites[132].draw(canvas, screenWidth / 2, screenHeight / 2, this.game.uiSprites.images, 0);
        }

        this.stage = 999;

        //横屏模式位移
        int landscapeShift;
        // On landscape screens the bottom buttons are raised 10 px.
        if (UnitRecord.screenWidth() > UnitRecord.screenHeight()) {
            landscapeShift = -10;
        } else {
            landscapeShift = 0;
        }

        //===建造菜单===
        if (Game.isActiveScreen(this) && running && (mode == 1 || mode == 6 || mode == 8)) {
            if (this.selectedIndex != -1 && mode != 4) {
                Unit unit = this.game.units[this.selectedIndex];
                if (!unit.isSpecial()) {
                    int shape = shapeIndex(this.selectedIndex);
                    int frame = this.rotation;
                    if (shape != -1) {
                        int columns = unit.footprint.length;
                        // Any footprint with more than one cell (for example 2x1) uses frame 4;
                        // single cells use their own shape frame.
                        if (unit.footprint[0].length * columns > 1) {
                            frame = 4;
                        } else {
                            frame = shapeFrame(this.selectedIndex);
                        }
                    }
                    this.game.uiSprites.sprites[162].draw(canvas, 4.0F, screenHeight - 22 - 4 - 56 + landscapeShift, this.game.uiSprites.images, frame);
                    // Each touch region repeats the rectangle of the sprite drawn just before it;
                    // move both together. IDs 28, 29 and 30 are the shape, confirm and close
                    // buttons.
                    TouchRegion.addEffectWithHandler(canvas, 28, 4, screenHeight - 22 - 4 - 56 + landscapeShift, 82, 56, 21, Palette.of(4));
                }
            }

            this.game.uiSprites.sprites[163].draw(canvas, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, this.game.uiSprites.images, 0);
            canvas.setColor(Canvas.rgb(255, 255, 255));
            // x + 35 is the centre of the 71 px wide button.
            canvas.drawOutlined("决定", screenWidth - 71 - 4 + 35, screenHeight - 22 - 4 - 42 + 14 + landscapeShift, Canvas.rgb(66, 144, 215), 2);
            TouchRegion.addEffectWithHandler(canvas, 29, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, 71, 39, 20, Palette.of(4).withInsets(6, 6, 5, 5));

            //关闭按钮
            this.game.uiSprites.sprites[164].draw(canvas, screenWidth - 36 - 4, buttonY, this.game.uiSprites.images, 0);
            TouchRegion.addEffectWithHandler(canvas, 30, screenWidth - 36 - 4, buttonY, 36, 36, 22, Palette.of(4));
        }

        if (Game.isActiveScreen(this) && running && (mode == 2 || mode == 5 || mode == 4 || mode == 7)) {
            this.game.uiSprites.sprites[163].draw(canvas, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, this.game.uiSprites.images, 0);
            canvas.setColor(Canvas.rgb(255, 255, 255));
            canvas.drawOutlined("决定", screenWidth - 71 - 4 + 35, screenHeight - 22 - 4 - 42 + 14 + landscapeShift, Canvas.rgb(66, 144, 215), 2);
            TouchRegion.addEffectWithHandler(canvas, 29, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, 71, 39, 20, Palette.of(4).withInsets(6, 6, 5, 5));

            //关闭按钮
            this.game.uiSprites.sprites[164].draw(canvas, screenWidth - 36 - 4, buttonY, this.game.uiSprites.images, 0);
            TouchRegion.addEffectWithHandler(canvas, 30, screenWidth - 36 - 4, buttonY, 36, 36, 22, Palette.of(4));

        }

        //===选择详细后===
        if (Game.isActiveScreen(this) && running && (mode == 0 || mode == 3) && this.hoverEntity != null && this.hoverEntity.state != 15) {
            this.game.uiSprites.sprites[163].draw(canvas, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, this.game.uiSprites.images, 0);
            canvas.setColor(Canvas.rgb(255, 255, 255));
            canvas.drawOutlined("详情", screenWidth - 71 - 4 + 35, screenHeight - 22 - 4 - 42 + 14 + landscapeShift, Canvas.rgb(66, 144, 215), 2);
            TouchRegion.addEffectWithHandler(canvas, 29, screenWidth - 71 - 4, screenHeight - 22 - 4 - 42 + landscapeShift, 71, 39, 20, Palette.of(4).withInsets(6, 6, 5, 5));
        }

        Sprite.flush();
        canvas.resetClip();
        // Restores the shared view size saved above; this must stay the last step, and any early
        // return added above it would leave viewWidth and viewHeight at the screen size.
        viewWidth = savedWidth;
        viewHeight = savedHeight;
    }
}
