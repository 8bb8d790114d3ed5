/*
 * Loads one map from the packed map.bin resource and draws it. load steps through the file using
 * per-section offset tables and reads three cell layers plus their mapping tables. It loads into
 * the shared static sprites array only the sprites named by the map's flag ids. draw paints layer
 * 0 directly and queues each layer-1 cell in DrawQueue as type 1, and DrawQueue later calls
 * drawObjects back with that cell's id. getTerrainAt and setTile address cells as row * cols +
 * col.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
  public static Sprite[] sprites;
  private short cols, rows;
  private byte cellWidth, cellHeight;
  private short pixelWidth, pixelHeight;
  private byte[] layer0Ids, layer1Ids, terrainTypes;
  private byte layoutIndexA;
  private short[] flagIds;
  private short[][] flagLists;
  private byte[] cellMapping, cellMappingB;
  private byte flagCount;
  private byte layoutIndexB;
  private short[] overlayFlagIds;
  private short[][] overlayFlagLists;
  private byte[] overlayMapping;
  private byte[][] overlayDefs;
  private byte overlayCount;
  /**
   * View window of the last draw: first row and column, pixel offset of the first cell, and end
   * bounds. The second pass of draw widens them, so they keep the widened values afterwards.
   */
  private static int viewCol;
  private static int viewRow;
  private static int drawOffsetX;
  private static int drawOffsetY;
  private static int endCol;
  private static int endRow;
  private static byte viewCols;
  private static byte viewRows;
  
  public final void drawObjects(Graphics g, int x, int y, int layer)
  {
    // overlayDefs[layer] holds four bytes per object: mapping id, draw type, and x and y offsets
    // from the cell origin. The id picks a pair in overlayMapping that gives the sprite and its
    // animation.
    int count = overlayDefs[layer].length >> 2;
    for (int i = 0; i < count; ++i)
    {
      int p = (i << 2);
      byte id = overlayDefs[layer][p++];
      byte type = overlayDefs[layer][p++];
      byte dx = overlayDefs[layer][p++];
      byte dy = overlayDefs[layer][p];
      int base = id << 1;
      byte idx = overlayMapping[base++];
      byte anim = overlayMapping[base];
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so dx and dy place the sprite's top-left
      // corner.
      sprites[idx].draw(g, anim, x + dx, y + dy, 20, type);
    }
  }
  
  public static TileMap load(int id)
  {
    TileMap tm = null;
    try {
      tm = new TileMap();
      
      // One bit per sprite id, set for every flag id the map lists; id 70 sets bit 6 of word 1.
      // Only marked sprites are loaded below.
      long[] spriteUseMask = new long[Game.spriteCount / 64 + 1];
      int n, i, j;
      
      DataInputStream stream = GameUtil.openResource("map.bin");
      
      int[] mapOffsets = new int[(n = stream.readByte()) + 1];
      for (i = 0; i < mapOffsets.length; ++i)
        mapOffsets[i] = stream.readInt();
      
      int[] tileOffsets = new int[(n = stream.readByte()) + 1];
      for (i = 0; i < tileOffsets.length; ++i)
        tileOffsets[i] = stream.readInt();
      
      // Section offsets count from the end of their table, so skipping this map's offset reaches
      // its record. After reading, skipping the last offset minus the next record's offset reaches
      // the section end. This keeps the stream aligned only if each record ends exactly at the
      // next offset.
      stream.skip(tileOffsets[id]);
      tm.cols = stream.readShort();
      tm.rows = stream.readShort();
      tm.cellWidth = stream.readByte();
      tm.cellHeight = stream.readByte();
      
      tm.pixelWidth = (short) (tm.cols * tm.cellWidth);
      tm.pixelHeight = (short) (tm.rows * tm.cellHeight);
      tm.layoutIndexA = stream.readByte();
      tm.layoutIndexB = stream.readByte();
      
      tm.layer0Ids = new byte[tm.cols * tm.rows];
      stream.readFully(tm.layer0Ids);
      
      tm.layer1Ids = new byte[tm.cols * tm.rows];
      stream.readFully(tm.layer1Ids);
      
      tm.terrainTypes = new byte[tm.cols * tm.rows];
      stream.readFully(tm.terrainTypes);
      
      stream.skip(tileOffsets[n] - tileOffsets[id + 1]);
      
      int[] layoutOffsets = new int[(n = (stream.readByte() & 0xFF)) + 1];
      for (i = 0; i < layoutOffsets.length; ++i)
        layoutOffsets[i] = stream.readInt();
      
      stream.skip(layoutOffsets[tm.layoutIndexA]);
      
      tm.flagCount = stream.readByte();
      tm.flagIds = new short[tm.flagCount];
      tm.flagLists = new short[tm.flagCount][];
      for (i = 0; i < tm.flagCount; ++i) {
        tm.flagIds[i] = stream.readShort();
        spriteUseMask[tm.flagIds[i] / 64] |= (1L << (tm.flagIds[i] % 64));
      }
      for (i = 0; i < tm.flagCount; ++i) {
        tm.flagLists[i] = new short[stream.readShort()];
        for (j = 0; j < tm.flagLists[i].length; ++j) {
          tm.flagLists[i][j] = stream.readShort();
        }
      }
      
      // Mapping tables hold two bytes per entry, so the count read is doubled.
      tm.cellMapping = new byte[(stream.readByte() & 0xFF) << 1];
      stream.readFully(tm.cellMapping);
      
      tm.cellMappingB = new byte[(stream.readByte() & 0xFF) << 1];
      stream.readFully(tm.cellMappingB);
      
      stream.skip(layoutOffsets[n] - layoutOffsets[tm.layoutIndexA + 1]);
      
      int[] objOffsets = new int[(n = stream.readByte()) + 1];
      for (i = 0; i < objOffsets.length; ++i)
        objOffsets[i] = stream.readInt();
      stream.skip(objOffsets[tm.layoutIndexB]);
      
      tm.overlayCount = stream.readByte();
      tm.overlayFlagIds = new short[tm.overlayCount];
      tm.overlayFlagLists = new short[tm.overlayCount][];
      for (i = 0; i < tm.overlayCount; ++i) {
        tm.overlayFlagIds[i] = stream.readShort();
        spriteUseMask[tm.overlayFlagIds[i] / 64] |= (1L << (tm.overlayFlagIds[i] % 64));
      }
      for (i = 0; i < tm.overlayCount; ++i) {
        tm.overlayFlagLists[i] = new short[stream.readShort()];
        for (j = 0; j < tm.overlayFlagLists[i].length; ++j) {
          tm.overlayFlagLists[i][j] = stream.readShort();
        }
      }
      
      tm.overlayMapping = new byte[stream.readByte() << 1];
      stream.readFully(tm.overlayMapping);
      
      byte defCount = stream.readByte();
      tm.overlayDefs = new byte[defCount][];
      for (i = 0; i < defCount; ++i) {
        tm.overlayDefs[i] = new byte[stream.readByte() << 2];
        stream.readFully(tm.overlayDefs[i]);
      }
      stream.skip(objOffsets[n] - objOffsets[tm.layoutIndexB + 1]);
      
      int[] spriteOffsets = new int[(n = Game.spriteCount) + 1];
      for (i = 0; i < spriteOffsets.length; ++i)
        spriteOffsets[i] = stream.readInt();
      
      // Unmarked sprites are skipped by the gap between consecutive offsets. The sprites array is
      // not allocated here and must already hold Game.spriteCount slots.
      for (i = 0; i < n; ++i) {
        if ((spriteUseMask[i / 64] & (1L << (i % 64))) != 0) {
          sprites[i] = Sprite.load(stream);
          if (Debug.enabled)
            System.out.print(i + ",");
        } else
          stream.skip(spriteOffsets[i + 1] - spriteOffsets[i]);
      }
      stream.close();
      // Cells needed to cover 240 by 320 pixels, plus one for a partly scrolled cell: width 16
      // gives 15 + 0 + 1 = 16 columns, and height 24 gives 13 + 1 + 1 = 15 rows.
      viewCols = (byte) (240 / tm.cellWidth + (240 % tm.cellWidth != 0 ? 1 : 0) + 1);
      viewRows = (byte) (320 / tm.cellHeight + (320 % tm.cellHeight != 0 ? 1 : 0) + 1);
    } catch (Exception e) {
      e.printStackTrace();
      tm = null;
    } 
    return tm;
  }
  
  public final int getTerrain(byte layer, int x, int y, boolean blocked)
  {
    int row = y / cellHeight;
    int col = x / cellWidth;
    int index = row * cols + col;
    
    // Returns the raw terrain byte, while getTerrainAt folds the same byte into categories.
    return terrainTypes[index];
  }
  
  public final short setTile(byte l, int tx, int ty, byte v)
  {
    // v is limited by the layer's table size: the number of cellMappingB pairs for layer 0 and the
    // number of overlay definitions for layer 1. The method returns the changed cell index, or -1
    // when v is out of range.
    int maxTile = 0;
    if (l == 0)
      maxTile = cellMappingB.length >> 1;
    else if (l == 1)
      maxTile = overlayDefs.length;
    if (v > maxTile - 1)
      return -1;
    int index = ty * cols + tx;
    switch (l) {
      case 0:
        layer0Ids[index] = v;
        break;
      case 1:
        layer1Ids[index] = v;
        break;
      case 2:
        terrainTypes[index] = v;
        break;
    }
    return (short) index;
  }
  
  public final byte getTerrainAt(int x, int y)
  {
    // Points outside the map count as terrain 3, as do codes 1 and 4 to 7. Code 2 becomes 1, code
    // 3 becomes 4, and 0 or negative codes become 0.
    if ((x < 0) || (y < 0) || (x >= pixelWidth) || (y > pixelHeight))
      return 3;
    int index = y / cellHeight * cols + x / cellWidth;
    if ((index < 0) || (index >= layer0Ids.length))
      return 3;
    byte t = terrainTypes[index];
    if (t > 0) {
      switch (t) {
        case 1:
        case 4:
        case 5:
        case 6:
        case 7:
          return 3;
        case 2:
          return 1;
        case 3:
          return 4;
      }
    }
    return 0;
  }
  
  public final void release()
  {
    layer0Ids = null;
    layer1Ids = null;
    terrainTypes = null;
    flagIds = null;
    flagLists = null;
    cellMapping = null;
    cellMappingB = null;
    overlayFlagIds = null;
    overlayFlagLists = null;
    overlayMapping = null;
    overlayDefs = null;
  }
  
  /**
   * Splits the camera position into a cell and a pixel offset: cx 50 with 16-pixel cells starts at
   * column 3, drawn at x -2.
   */
  public final void draw(Graphics g, int cx, int cy) {
    viewRow = cy / cellHeight;
    viewCol = cx / cellWidth;
    endRow = viewRow + viewRows;
    endCol = viewCol + viewCols;
    drawOffsetY = -(cy % cellHeight);
    drawOffsetX = -(cx % cellWidth);
    
    for (int row = viewRow, endRow = TileMap.endRow, col = viewCol, endCol = TileMap.endCol; row < endRow; ) {
      if (row < 0) {
        row++;
      } else if (row >= rows) {
        break;
      } else {
        int base = row * cols;
        for (int x = col; x < endCol; x++) {
          if (x < 0) {
            continue;
          } else if (x >= cols) {
            break;
          } else if (layer0Ids[base + x] >= 0) {
            int id = layer0Ids[base + x] & 0xFF;
            int dx = (x - viewCol) * cellWidth + drawOffsetX;
            int dy = (row - viewRow) * cellHeight + drawOffsetY;
            if (id != 255) {
              // Two lookups: the cellMappingB pair gives an index into cellMapping plus the value
              // passed as the draw's last argument, and that cellMapping pair gives the sprite and
              // its animation.
              int spriteIndex = cellMappingB[id << 1] & 0xFF;
              int anim = cellMappingB[(id << 1) + 1] & 0xFF;
              int cellIndex = spriteIndex << 1;
              int actualSprite = cellMapping[cellIndex++] & 0xFF;
              int spriteAnim = cellMapping[cellIndex] & 0xFF;
              sprites[actualSprite].draw(g, spriteAnim, dx, dy, 20, anim);
            }
          }
        }
        row++;
      }
    }
    
    // The object pass reaches four cells past the view on each side, so objects anchored just
    // outside it are still queued.
    viewRow -= 4;
    endRow += 4;
    viewCol -= 4;
    endCol += 4;
    for (int row = viewRow; row < endRow; ) {
      if (row < 0) {
        row++;
      } else if (row >= rows) {
        return;
      }
      else {
        for (int col1 = viewCol; col1 < endCol; col1++) {
          if (col1 < 0) {
            continue;
          } else if (col1 >= cols) {
            break;
          }
          byte id = layer1Ids[row * cols + col1];
          if (id >= 0) {
            // Cells are queued at their pixel origin with sort key 1, so DrawQueue orders them by
            // row y among the other key-1 entries, and drawAll subtracts the camera later.
            DrawQueue.add(id, (byte) 1, (short) (col1 * Game.currentMap.cellWidth), (short) (row * Game.currentMap.cellHeight), (short) 1);
          }
        }
        row++;
      }
    }
  }
  
  // --------- Accessors ---------
  
  /**
   * Returns the physical width of the TileMap, in pixels.
   * @return <code>int</code> The pixel width
   */
  public final int getPixelWidth() {
    return pixelWidth;
  }
  
  /**
   * Returns the physical height of the TileMap, in pixels.
   * @return <code>int</code> The pixel height
   */
  public final int getPixelHeight() {
    return pixelHeight;
  }
  
  /**
   * Returns the width of each cell of the TileMap, in pixels.
   * @return <code>int</code> The cell width
   */
  public final int getCellWidth() {
    return cellWidth;
  }
  
  /**
   * Returns the height of each cell of the TileMap, in pixels.
   * @return <code>int</code> The cell height
   */
  public final int getCellHeight() {
    return cellHeight;
  }
}
