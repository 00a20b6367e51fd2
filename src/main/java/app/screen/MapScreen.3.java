package app.screen;

import android.graphics.Bitmap;
import java.util.Vector;

import effect.Backdrop;
import game.Game;
import ralrarex.android.geom.Geometry;
import ralrarex.android.paint.Palette;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.BitUtils;
import model.Device;
import model.Unit;
import app.unit.District;
import app.unit.MapTile;
import unit.Placement;
import app.unit.Squad;
import app.unit.Unit2;

public final class MapScreen extends GameScreen {
  public static int viewWidth = 240;
  public static int viewHeight = 215;

  public int mode;
  private Image menu;
  private Canvas overlayCanvas;
  private Image frontLayer;
  private Canvas frontBuffer;
  private Image backLayer;
  private Canvas backBuffer;
  private int bottomRowIndex;
  private int bottomColIndex;

  private int offsetX;
  private int offsetY;

  public int baseX;
  public int placeCount;
  public int iconFrame;
  public int counter;
  public Unit2 hoverEntity;
  public Unit2 selectedEntity;
  public int busyTimer = -1;
  public int hoverTimer = -1;
  public boolean dirty;
  public boolean paused;

  private int frame;

  private Game game = Game.getInstance();
  private UiManager uiState = UiManager.getInstance();
  private Player controller = Player.getInstance();
  private int stage;
  private int selectedIndex;


  public long elapsedMillis;

  private Vector candidateTiles;
  private MapTile hoverTile;
  private boolean[][] reachable;

  private int actionTimer2;
  private int cursorTimer;

  private void drawMap(Canvas target) {
    stage=10;
    this.game.prepare();
    int[] bounds = this.game.status.values;
    stage=30;
    int[] curPos = this.getPreviewPos();
    boolean hasUnit = !(!this.game.map.contains(curPos[0], curPos[1]));
    boolean playing = !paused;
    // The buffer is the screen size divided by 0.6 plus one pixel, so a 480-pixel-wide screen gets
    // an 801-pixel-wide buffer. It is drawn scaled into the view at the end of this method.
    int neededWidth = (Device.getScreenWidth() * 100) / 60 + 1;
    int neededHeight = (Device.getScreenHeight() * 100) / 60 + 1;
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
      if (this.controller.getCurrentScreen() == this) {
        // When device flag 17 is set, the backdrop covers a 2000-pixel square with a derived
        // palette. Otherwise it fills the view below the header.
        if (Device.isEnabled(17)) {
          Backdrop.draw(target, 17, -1000, -1000, 2000, 2000, 0, Palette.getDefault().derive(40));
        } else {
          Backdrop.draw(target, 17, 0, 25, viewWidth, viewHeight, 0, Palette.getDefault());
        }
      }

      if (this.mode == 0) {
        Backdrop.draw(target, 4, 0, -200, viewWidth, 235, 22, Palette.create(32));
      }

      stage=50;
      if (Device.getScreenWidth() != this.game.headerImage.getWidth()) {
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
        int min_x = Game.max(this.game.toGrid(this.offsetX, this.offsetY)[0], 0);
        int max_x = Game.min(this.game.toGrid(viewWidth + this.offsetX, viewHeight + this.offsetY)[0] + 4, this.game.map.getColumns() - 1);
        int min_y = Game.max(this.game.toGrid(viewWidth + this.offsetX, this.offsetY)[1], 0);
        int max_y = Game.min(this.game.toGrid(this.offsetX, viewHeight + this.offsetY)[1] + 4, this.game.map.getRows() - 1);
        stage=20;
        Unit2 u2;
        int sx;
        int sy;
        for(int i=0;i<this.game.entities.size();++i){
          u2=(Unit2)this.game.entities.elementAt(i);
          // visible is cleared for every entity each frame; the draw loop below skips entities
          // left false here.
          u2.visible=false;
          sx=(int)u2.x+x_diff-40;
          sy=(int)u2.y+y_diff-u2.level2-80;
          // The entity box is 80 wide from x-40 and 85 tall from y - level2 - 80. It is kept if
          // any part overlaps the view below the 25-pixel header.
          if(sx+80>=0 && 25<=sy+85 && viewWidth+0>=sx && viewHeight+25>=sy){
            u2.visible=true;
            u2.prepareDraw();
            u2.layout(x_diff, y_diff, min_x, min_y);
          }
        }
        MapTile tile = null;
        Unit tileUnit = null;

        if (hasUnit) {
          tile = this.game.map.tiles[curPos[1]][curPos[0]];
          // A tile covered by a multi-tile placement is redirected to the placement's anchor tile,
          // so the unit lookup reads the owning tile.
          if (tile.getPlacement() != null) {
            Placement p = tile.getPlacement();
            tile = this.game.map.tiles[p.gridY][p.gridX];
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
            for(_index=0;_index<_district.squads.size();++_index){
              _squad=((Squad)_district.squads.elementAt(_index)).getTile();

              if (!BitUtils.testBits(_squad.flags, 256) && _squad.region.includes(_squad)) {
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
          for(i=0;i<this.game.map.placements.size();++i){
            Placement placement = (Placement)this.game.map.placements.elementAt(i);
            MapTile t = this.game.map.tiles[placement.gridY][placement.gridX];

            if (placement.itemIcon != -1||placement.infoIcon != -1) {
              sx = t.gridX;
              sy = t.gridY;
              int x_pos = t.screenX + rt_cam_x;
              int y_pos = t.screenY + rt_cam_y;
              Unit squadModel = placement.getUnit();
              int y_diff_custom = -30 - placement.getIconOffset();
              if (squadModel.hasFlag(2)) {
                y_diff_custom = -15;
              }

              int c_w = squadModel.getWidth();
              int c_h = squadModel.getHeight();
              // A footprint with more than one cell takes its size from shape, which is rows by
              // columns.
              if (squadModel.shape.length * squadModel.shape[0].length > 1) {
                c_w = squadModel.shape[0].length;
                c_h = squadModel.shape.length;
              }
              // This is the screen centre of a c_w by c_h footprint. With c_w 2 and c_h 1 the icon
              // shifts 10 left and 5 up.
              int _x = x_pos + (((c_h - 1) * 20) / 2 + (-((c_w - 1) * 20) / 2));
              int _y = -((c_w - 1) * 10) / 2 - (c_h - 1) * 10 / 2 + y_pos;
              if (this.mode == 0 && placement.itemIcon != -1) {
                int[] area = this.game.getBounds(this.game.uiSprites.parts[79], _x + 20, _y + 19 + y_diff_custom);
                if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0], area[1], area[2], area[3])) {
                  this.game.addDraw(0, placement.itemOwner, _y + 60, 79, placement.itemIcon, _x + 20, _y + 19 + y_diff_custom);
                }
              }

              if (placement.infoIcon != -1 && placement.itemIcon == -1) {
                // The id sy*100 + sx stays unique only while the column index is below 100.
                this.game.addDraw(19, sy * 100 + sx, _y + 41 + 19, placement.infoIcon, placement.infoValue, _x - 8, _y - 41 - 2);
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
          if (!u.visible || u.drawCommands[0][3] == -1) {
            continue;
          }
          sx = u.getDrawX();
          sy = u.getDrawY();
          stage=310;
          MapTile unitTile = null;
          // unitTile is only assigned inside this exact condition. The same test at the later
          // overlay step reads it, so the two conditions must stay identical or unitTile is null
          // there.
          if (u.type == 9 && BitUtils.testBits(u.flags, 131072)) {
            int[] _t_c = this.game.toGrid((int)u.x, (int)u.y);
            unitTile = this.game.map.tiles[_t_c[1]][_t_c[0]];
            int[] area = this.game.getBounds(this.game.mapSprites.parts[14], unitTile.screenX + rt_cam_x, unitTile.screenY + rt_cam_y);
            if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0], area[1], area[2], area[3])) {

              // Part 14 frame 0 goes one depth step below the unit. Its animated frames are added
              // one step above further down, so the unit sits between them.
              this.game.addLayeredDraw(3, 0, u.drawCommands[0][2] - 1, 14, 0, unitTile.screenX + rt_cam_x, unitTile.screenY + rt_cam_y, 0);
            }
          }
          stage=320;
          int[] area = u.getBounds();
          if (Geometry.intersects(0, 25, viewWidth, viewHeight, area[0], area[1], area[2], area[3])) {
            if (u.isDrawable()) {

              int[] __item = null;
              for (int j = 0; j < u.drawCommandCount; ++j) {
                __item = u.drawCommands[j];
                // A command with owner -1 takes the entity's list index as its owner.
                if (__item[1] == -1) __item[1] = i;
                this.game.addDraw(__item[0], __item[1], __item[2], __item[3], __item[4], __item[5], __item[6]);
              }
              // Offsetting the depth by 1000 and 1001 keeps the marker and hearts sorted above the
              // unit. Mood is capped at 100, and 100/33 gives at most 3 hearts at x offsets -14, 0
              // and +14. Mood 70 gives 2 hearts, at -14 and 0.
              if (u.state == 1) {
                this.game.addDraw(3, 0, u.drawCommands[0][2] + 1000, 25, 0, u.drawCommands[0][5], u.drawCommands[0][6]);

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
                  this.game.addDraw(3, 0, u.drawCommands[0][2] + 1001, 24, 0, u.drawCommands[0][5] + addX, u.drawCommands[0][6]);
                }

              } else if (u.state == 0 && u.type == 19) {
                this.game.addDraw(16, u.drawCommands[0][1], u.drawCommands[0][2] + 1000, 0, 0, u.drawCommands[0][5], u.drawCommands[0][6]);
              }
            }
          }
          stage=330;
          if (u.type == 9 && BitUtils.testBits(u.flags, 131072)) {
            // The overlay alternates between frames 1 and 2 every 8 ticks.
            int frame = u.frame / 8 % 2;
            int[] tileArea = this.game.getBounds(this.game.mapSprites.parts[14], unitTile.screenX + rt_cam_x, unitTile.screenY + rt_cam_y);
            if (Geometry.intersects(0, 25, viewWidth, viewHeight, tileArea[0], tileArea[1], tileArea[2], tileArea[3])) {
              this.game.addLayeredDraw(3, 0, u.drawCommands[0][2] + 1, 14, frame+1, unitTile.screenX + rt_cam_x, unitTile.screenY + rt_cam_y, 1);
            }
          }
          stage=340;
          if (u.type == 9) {
            int[] _t_c = this.game.toGrid((int)u.x, (int)u.y);
            MapTile _t = this.game.map.tiles[_t_c[1]][_t_c[0]];
            int max = this.game.uiSprites.parts[148].getFrameCount();
            // The offsets are decided in order: the flag, then action 0, then state 3, which
            // overrides both.
            int sub_x=20;
            int sub_y=-6;
            if(BitUtils.testBits(u.flags, 131072)){
              sub_x=20;
              sub_y=-6;
            }else{
              sub_x=17;
              sub_y=-29;
            }
            if(u.action==0){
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
              this.game.addLayeredDraw(4, 0, u.drawCommands[0][2] + 1, 148, u.frame % max, _t.screenX + rt_cam_x+sub_x, _t.screenY + rt_cam_y+sub_y, 1);
            }
          }
          stage=350;
          if (u.iconId != -1 && this.mode == 0) {
            if (playing) {
              int icon_x = u.headX + rt_cam_x;
              int icon_y = u.headY + rt_cam_y - 2+6;
              if (this.hoverEntity == u) {
                // The hovered entity's icon sits 6 pixels higher.
                icon_y -= 6;
              }
              int[] ___a=this.game.getBounds(this.game.uiSprites.parts[79], icon_x, icon_y);
              if (Geometry.intersects(0, 25, viewWidth, viewHeight,___a[0] , ___a[1], ___a[2], ___a[3])) {
                this.game.addIcon(u.iconType, sy + rt_cam_y + 60, u.iconId, icon_x, icon_y);
              }
            }
          }
          stage=360;
          if (u.iconId == -1 && u.effectValue > 0) {
            int y_pos = sy + rt_cam_y;
            int[] bt=this.game.getBounds(this.game.uiSprites.parts[116], sx + rt_cam_x, y_pos-10);
            // The test box is widened by 10 pixels on each side.
            if (Geometry.intersects(0, 25, viewWidth, viewHeight, bt[0]-10,bt[1],bt[2]+20,bt[3])) {
              if (u.effectType == 4) {

                this.game.addDraw(14, i, y_pos + 60 + 1, 0, u.effectValue, sx + rt_cam_x, y_pos-10);

              } else if (u.effectType == 6) {

                this.game.addDraw(15, i, y_pos + 60 + 1, 0, u.effectValue, sx + rt_cam_x, y_pos-10);

              } else if (u.effectType == 7) {
                sx = u.headX + rt_cam_x;
                int temp_y = u.headY + rt_cam_y - 2+9;
                this.game.addDraw(21, i, y_pos + 60 + 1, 0, u.effectValue, sx, temp_y);

              } else if (u.effectType == 8) {
                sx = u.headX + rt_cam_x;
                int temp_y = u.headY + rt_cam_y - 2+9;
                this.game.addDraw(22, i, y_pos + 60 + 1, 0, u.effectValue, sx, temp_y);

              } else if (u.effectType == 9) {
                sx = u.headX + rt_cam_x;
                int temp_y = u.headY + rt_cam_y - 2+9;
                this.game.addDraw(23, i, y_pos + 60 + 1, 0, u.effectValue, sx, temp_y);

              } else if (u.effectType == 10) {
                sx = u.headX + rt_cam_x;
                int temp_y = u.headY + rt_cam_y - 2+9;
                this.game.addDraw(24, i, y_pos + 60 + 1, 0, u.effectValue, sx, temp_y);

              } else if (u.effectType == 5) {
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
                    this.game.addDraw(17, 0, y_pos + 60 + 1, 0, u.effectValue, u.drawCommands[0][5] + addX, u.drawCommands[0][6]);
                  }
                }
              } else if (u.effectType == 11) {
                sx = u.headX + rt_cam_x;
                int temp_y = u.headY + rt_cam_y - 2+9;
                this.game.addDraw(25, i, y_pos + 60 + 1, 0, u.effectValue, sx, temp_y);

              } else {
                // Unlisted effect types pass the type itself as the value.
                this.game.addDraw(13, i, y_pos + 60 + 1, 0, u.effectType, sx + rt_cam_x, y_pos - 10);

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
        this.game.flushDrawList(offscreen, 0, BitUtils.clearBits(-1, 65789953));
        stage=400;

        this.game.updateMarkers();
        for(i=0;i<this.game.markers.size();++i){
          int[] s = (int[])this.game.markers.elementAt(i);
          MapTile t = this.game.map.tiles[s[1]][s[0]];
          sx = t.screenX + rt_cam_x;
          sy = t.screenY + rt_cam_y;
          // The marker bobs one pixel every 8 ticks.
          this.game.drawMarker(offscreen, sx, sy - 12 - this.tick / 8 % 2, 8);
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
          int l_idx = Game.baseIndex(unit_frame);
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
            for(_index_0=0;_index_0<_squad.squad.tiles.size();++_index_0){
              MapTile squadTile = (MapTile)_squad.squad.tiles.elementAt(_index_0);
              int i11 = Squad.tileFrame(squadTile.gridX, squadTile.gridY);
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
              if (f3.gridX == curPos[0] && f3.gridY == curPos[1]) {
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
        if (Game.isTopScreen(this) && !this.dirty && playing && this.hoverEntity != null) {
          this.game.uiSprites.drawIcon(offscreen, (int)this.hoverEntity.x + rt_cam_x, (int)(this.hoverEntity.y - 32.0F - this.hoverEntity.level2 + rt_cam_y), 36);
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
            int i11 = tile.gridX;
            int v17 = tile.gridY;
            if (selectedUnit != null) {
              int x = tile.region != null ? tile.region.originX : 0;
              int y1 = tile.region != null ? tile.region.originY : 0;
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
        if (Game.isTopScreen(this) && !this.dirty && playing) {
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

}
