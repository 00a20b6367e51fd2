package app.screen;

import app.core.Game;
import app.model.Skill;
import app.model.UnitRecord;
import app.unit.GameBoard;
import app.unit.Unit2;

import ralrarex.android.ui.Graphics;

public final class MapScreen extends GameScreen
{
  private Game              game = Game.getInstance();
  private int               actionTimer2;
  private int               offsetX;
  private int               offsetY;
  public int                count;
  public int                selectedItem = -1;
  public int                selectedOption = -1;
  
  public static int         viewWidth = 240;
  public static int         viewHeight = 215;
  
  private void moveCursor(int x, int y)
  {
    GameBoard board = game.board;
    int minX = board.x;
    int maxX = board.x + board.width;
    int minY = board.y;
    int maxY = board.y + board.height;
    // status slots 4 and 5 hold the cursor position
    game.status.values[4] = Game.clamp(x, minX, maxX-6);
    game.status.values[5] = Game.clamp(y, minY, maxY-6);
    // Centre the sprite on the cursor, clamped so it stays inside the board; e.g. cursor x 100
    // with sprite width 32 gives 84.
    offsetX = Game.clamp(game.status.values[4] - (getSpriteWidth() / 2), minX, maxX - getSpriteWidth());
    offsetY = Game.atLeast(game.status.values[5] - (getSpriteHeight()/ 2), minY);
    // Applied after the lower bound, so if the board is shorter than the sprite, the upper bound
    // wins.
    offsetY = Game.atMost(offsetY, maxY - getSpriteHeight());
  }
  
  private void drawOverlay(final Graphics g)
  {
    // background
    Game.fillRect(g, 0, 25, viewWidth, viewHeight, Graphics.rgb(0, 100, 246));
    int sxx = g.getTranslateX();
    int syy = g.getTranslateY();
    g.translate(sxx, UnitRecord.getScreenHeight()/2 - 120);
    Game.fillRect(g, 8, 33, UnitRecord.getScreenWidth() - 16, 162, Graphics.rgb(161, 211, 238));
    Game.fillGradient(g, 10, 35, UnitRecord.getScreenWidth() - 16 - 4, 158, 213, 243, 255, 34, 194, 255);
    g.translate(UnitRecord.getScreenWidth()/2 - 120, UnitRecord.getScreenHeight()/2 - 120);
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
        color = Graphics.rgb(229, 86, 235);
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
    g.translate(0, UnitRecord.getScreenHeight()/2 - 120);
    Game.fillRect(g, 0, 202, viewWidth, 38, Graphics.rgb(142, 162, 204));
    Game.fillRect(g, 0, 203, viewWidth, 36, Graphics.rgb(59, 117, 169));
    g.translate(UnitRecord.getScreenWidth()/2 - 120, UnitRecord.getScreenHeight()/2 - 120);
    game.sprites.frames[95].draw(g, 20f, 236f, game.sprites.atlas, 0);
    game.sprites.frames[100].draw(g, 220f, 236f, game.sprites.atlas, 0);
    g.translate(sxx,syy);
  }
}
