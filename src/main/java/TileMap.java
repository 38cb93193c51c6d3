/*
 * Loads a map from resource data, draws it in layers and finds tile paths across it. loadMap reads
 * the scene entry (name, map file id, points), then the map file (tileset, terrain grid, sparse
 * overlay and top layers, effects), marks the points in the passability grid and loads the three
 * tileset images. paintMap keeps an off-screen buffer of at most 16x20 tiles and, when the view
 * moves, shifts it with copyArea and redraws only the exposed strip; paintTopLayer, paintObjects,
 * paintPath and paintTransMarkers draw straight to the screen. setCamera sets the view tile and
 * pixel scroll that every painter reads. findPath builds a node graph from the passability grid on
 * first use after a load and runs a breadth-first search, while the static object table is filled
 * and edited from byte packets.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Tile map with terrain, overlay and top layers, pathfinding and map objects.
public final class TileMap {
    /**
     * Visible area in pixels, fixed at 240x304 in the constructor, which gives 15x19 tiles.
     */
    private int viewWidth;
    private int viewHeight;
    private int originX;
    private int originY;
    private int viewCols;
    private int viewRows;
    public int mapCols;
    public int mapRows;
    private byte tilesetId;
    /**
     * Tile shown at the view's top-left corner; scrollX/scrollY add a pixel offset on top of it.
     */
    private int viewTileX;
    private int viewTileY;
    public int scrollX;
    public int scrollY;
    /**
     * Size of the off-screen buffer in tiles, the map size capped at 16 columns and 20 rows.
     */
    private int bufCols;
    private int bufRows;
    /**
     * Tile origin that the buffer currently holds; paintMap compares it with viewTileX/viewTileY
     * to find how far to shift the buffer.
     */
    private int lastViewTileX;
    private int lastViewTileY;
    /**
     * All four grids are indexed [x][y]; -1 means no terrain or top tile and 0 means no overlay
     * tile.
     */
    private byte[][] terrainTiles;
    private byte[][] overlayTiles;
    private byte[][] topTiles;
    /**
     * Bit 1 marks a walkable tile and bit 2 marks a tile holding a map point.
     */
    private byte[][] passFlags;
    private int overlayCount;
    private int topCount;
    /**
     * Set when the whole buffer must be redrawn on the next paint instead of shifted.
     */
    private boolean dirty;
    public short currentMapId;
    /**
     * Number read from the scene entry that selects the map file to load.
     */
    private short mapFileId;
    public String mapName;
    /**
     * Tileset whose images are loaded; -1 forces the next loadTileset call to reload.
     */
    private byte loadedTilesetId;
    private Image bufferImage;
    private Animation2 transSprite;
    private Image tilesetImage1;
    private Image tilesetImage2;
    private Image tilesetImage3;
    private int animFrame;
    /**
     * Points from the scene entry: flagA is the tile x, flagB the tile y, and value is the key
     * findNearestPoint matches on.
     */
    private CompactRecord[] mapPoints;
    public CompactRecord targetPoint;
    private byte pointCount;
    /**
     * Shared by all instances; holds up to 96 objects, with the live count kept in
     * ObjectSprite.sharedValue.
     */
    public static ObjectSprite[] mapObjects;
    private GameEngine owner;
    private Image pathArrowImage;
    private Cell[] effects;
    private byte effectCount;
    /**
     * Graph nodes, one per walkable tile, filled by buildGraph.
     */
    private Vector nodeList;
    /**
     * Path produced by findPath when asNodes is false; element 0 is the first tile to step onto.
     */
    Vector pathSteps;
    public int cursorX;
    public int cursorY;
    /**
     * Set true once buildGraph has run; loadMapData clears it so the next findPath rebuilds the
     * graph for the new map.
     */
    private boolean graphDirty;
    /**
     * Path produced by findPath when asNodes is true, drawn by paintPath.
     */
    public Vector pathNodes;

    TileMap(GameEngine engine) {
        nodeList = new Vector();
        pathSteps = new Vector();
        cursorX = 0;
        cursorY = 0;
        graphDirty = false;
        pathNodes = new Vector();
        dirty = true;
        loadedTilesetId = -1;
        currentMapId = 0;
        originX = 0;
        originY = 0;
        viewWidth = 240;
        viewHeight = 304;
        // 240/16 = 15 columns and 304/16 = 19 rows, the same sizes setCamera and isInView
        // hard-code.
        viewCols = viewWidth / 16;
        viewRows = viewHeight / 16;
        transSprite = AnimCache.getInstance().getAnimation("trans", "trans");
        pathArrowImage = ImageManager.getInstance().getImage("/res/pic/PathArrow.png");
        owner = engine;
    }

    public final void reset() {
        // Clearing the loaded id makes loadTileset reload the images even when the tileset has not
        // changed.
        loadedTilesetId = -1;
        loadTileset();
        dirty = true;
    }

    /**
     * Loads the terrain, overlay and top-layer sheets for tilesetId, doing nothing when that
     * tileset is already loaded.
     */
    private void loadTileset() {
        if (tilesetId == loadedTilesetId) {
            return;
        }

        loadedTilesetId = tilesetId;
        // Old images are dropped before the new ones load, so the previous sheets can be freed
        // first.
        tilesetImage1 = null;
        tilesetImage2 = null;
        tilesetImage3 = null;
        tilesetImage1 = GraphicsHelper.loadImage(new StringBuffer().append("/res/map/map").append(tilesetId).append("_1.png").toString());
        tilesetImage2 = GraphicsHelper.loadImage(new StringBuffer().append("/res/map/map").append(tilesetId).append("_2.png").toString());
        tilesetImage3 = GraphicsHelper.loadImage(new StringBuffer().append("/res/map/map").append(tilesetId).append("_3.png").toString());
    }

    /**
     * Scroll is reset and a full redraw requested even when the same map is asked for again; only
     * a new id reloads data.
     */
    public final boolean loadMap(int mapId, byte[] buf) {
        scrollX = 0;
        scrollY = 0;
        dirty = true;
        if (currentMapId == mapId) {
            return true;
        }

        currentMapId = (short) mapId;
        GameEngine.debugMessage = "ldMpIf";
        // Order matters: loadMapInfo sets mapFileId and mapPoints, loadMapData reads the file that
        // id names and allocates a fresh passFlags, and only then can the points be marked in it.
        loadMapInfo(mapId);
        GameEngine.debugMessage = "ldMpIf1";
        loadMapData();
        GameEngine.debugMessage = "+ldMpIf3";
        for (int index = 0; index < pointCount; index++) {
            // Bit 2 makes buildGraph give these tiles depth 1, so findPath enters a point tile
            // only when it is the goal.
            passFlags[mapPoints[index].flagA][mapPoints[index].flagB] |= 2;
        }

        GameEngine.debugMessage = "ldMpIf4";
        loadTileset();
        // Dropped so the next paint creates a buffer sized for the new map.
        bufferImage = null;
        return true;
    }

    /**
     * Depends only on the loaded map file id; x and y are not read.
     */
    public final boolean isSpecialMapId(int x, int y) {
        if (mapFileId >= 260 && mapFileId <= 266) {
            return true;
        }

        return false;
    }

    /**
     * Map file layout: tileset byte, column byte, row byte, columns*rows terrain bytes in row
     * order, a 16-bit little-endian overlay count with (x, y, tile) triples, the same for the top
     * layer, then an effect count byte with (effectId, x, y) triples.
     */
    private boolean loadMapData() {
        Object obj = null;
        byte[] buf = new byte[3000];

        try {
            String path = new StringBuffer().append("/res/map/").append(mapFileId).append(".map").toString();
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            tilesetId = (byte) resourceAsStream.read();
            // read() returns 0..255, so a map is at most 255 tiles on each side.
            mapCols = resourceAsStream.read();
            mapRows = resourceAsStream.read();
            terrainTiles = new byte[mapCols][mapRows];
            overlayTiles = new byte[mapCols][mapRows];
            topTiles = new byte[mapCols][mapRows];
            passFlags = new byte[mapCols][mapRows];
            // Defaults: no terrain, no overlay, no top tile, walkable.
            for (int x = 0; x < mapCols; x++) {
                for (int y = 0; y < mapRows; y++) {
                    terrainTiles[x][y] = -1;
                    overlayTiles[x][y] = 0;
                    topTiles[x][y] = -1;
                    passFlags[x][y] = 1;
                }
            }

            resourceAsStream.read(buf, 0, mapCols * mapRows);
            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapCols; x++) {
                    byte tileIndex = buf[y * mapCols + x];
                    // A negative byte has its high bit set: the low seven bits are the tile and
                    // the tile is blocked, e.g. -126 gives tile 2 with passFlags 0.
                    if (tileIndex < 0) {
                        terrainTiles[x][y] = (byte) (tileIndex + 128);
                        passFlags[x][y] = 0;
                        continue;
                    }

                    terrainTiles[x][y] = tileIndex;
                }
            }

            // Low byte first; bytes 0x34 then 0x01 give 0x134 = 308 entries.
            overlayCount = resourceAsStream.read() + (resourceAsStream.read() << 8);
            resourceAsStream.read(buf, 0, 3 * overlayCount);
            for (int index = 0; index < overlayCount; index++) {
                // The tile byte is stored as it is, sign included; renderBuffer adds 256 to
                // negative values to get back 128..255.
                overlayTiles[buf[index * 3]][buf[index * 3 + 1]] = buf[index * 3 + 2];
            }

            topCount = resourceAsStream.read();
            topCount += resourceAsStream.read() << 8;
            resourceAsStream.read(buf, 0, 3 * topCount);
            for (int index = 0; index < topCount; index++) {
                topTiles[buf[index * 3]][buf[index * 3 + 1]] = buf[index * 3 + 2];
            }

            // Stored as a byte, so only counts 1..127 create effects.
            effectCount = (byte) resourceAsStream.read();
            if (effectCount > 0) {
                effects = new Cell[effectCount];
                resourceAsStream.read(buf, 0, effectCount * 3);
                int index = 0;
                for (int effectIndex = 0; effectIndex < effectCount; effectIndex++) {
                    effects[effectIndex] = new Cell(this);
                    effects[effectIndex].effectId = buf[index++];
                    effects[effectIndex].tileX = buf[index++];
                    effects[effectIndex].tileY = buf[index++];
                }
            }
            resourceAsStream.close();
        } catch (Exception ex) {
        }

        // Forces findPath to rebuild the graph for this map.
        graphDirty = false;
        return true;
    }

    /**
     * Scene file layout: a 16-bit count, then per entry a 4-byte header (id, name length) followed
     * by the name, a 16-bit map file id, a point count byte and 4 bytes per point. Entries are
     * read one after another into the start of buf, so when the id matches, buf holds that entry's
     * body.
     */
    private boolean loadMapInfo(int mapId) {
        Object obj = null;
        byte[] buf = new byte[4096];
        short dataOffset = 0;
        try {
            InputStream resourceAsStream;
            (resourceAsStream = getClass().getResourceAsStream("/res/dat/scene.dat")).read(buf, 0, 2);
            short entryCount = GraphicsHelper.readShortLE(buf, 0);
            int found = -1;
            for (int index = 0; index < entryCount; index++) {
                resourceAsStream.read(buf, 0, 4);
                short entryId = GraphicsHelper.readShortLE(buf, 0);
                dataOffset = GraphicsHelper.readShortLE(buf, 2);
                // Name plus the file id and point count that follow it; the count sits at
                // dataOffset + 2.
                resourceAsStream.read(buf, 0, dataOffset + 3);
                pointCount = buf[dataOffset + 2];
                if (pointCount > 0) {
                    // Points go straight after the count byte, at dataOffset + 3.
                    resourceAsStream.read(buf, dataOffset + 3, pointCount << 2);
                }

                if (entryId == mapId) {
                    found = 0;
                    break;
                }
            }

            if (found == -1) {
                // On no match the earlier name, file id and point array stay, while pointCount
                // holds the count of the last entry read.
                GraphicsHelper.printLine(new StringBuffer().append("loadMapInfo:can't find id=").append(mapId).toString());
            } else {
                // The first dataOffset bytes are the name, so the file id starts right after it.
                mapName = GraphicsHelper.readString(buf, 0, dataOffset);
                int offset = dataOffset + 0;
                mapFileId = GraphicsHelper.readShortLE(buf, offset);
                offset += 2;
                pointCount = buf[offset++];
                if (pointCount > 0) {
                    mapPoints = new CompactRecord[pointCount];
                    for (int index = 0; index < pointCount; index++) {
                        mapPoints[index] = new CompactRecord();
                        // Each point is 4 bytes: x, y, then a little-endian 16-bit value; with a
                        // 5-byte name the first point starts at offset 8.
                        mapPoints[index].flagA = buf[offset++];
                        mapPoints[index].flagB = buf[offset++];
                        mapPoints[index].value = GraphicsHelper.readShortLE(buf, offset);
                        offset += 2;
                    }
                }
            }

            resourceAsStream.close();
        } catch (IOException ex) {
            return true;
        }

        return true;
    }

    /**
     * Draws terrain and overlay from the buffer, then the in-view effects. The buffer holds
     * bufCols x bufRows tiles starting at lastViewTileX/lastViewTileY, and column 0 of it always
     * maps to the view's left tile after this method syncs it.
     */
    public final void paintMap(Graphics g) {
        GameEngine.debugMessage = "MapDraw";
        if (bufferImage == null) {
            // At most 16x20 tiles, i.e. 256x320 pixels, enough for the 15x19-tile view plus one
            // tile of scroll; smaller maps get a smaller buffer.
            bufCols = mapCols > 16 ? 16 : mapCols;
            bufRows = mapRows > 20 ? 20 : mapRows;
            GameEngine.debugMessage = "MapDraw2CreImg";
            bufferImage = Image.createImage(bufCols << 4, bufRows << 4);
        }

        if (dirty) {
            dirty = false;
            lastViewTileX = viewTileX;
            lastViewTileY = viewTileY;
            // A full redraw makes the buffer match the current view, so the shifting below has
            // nothing to do this frame.
            renderBuffer(viewTileX, bufCols, viewTileY, bufRows, 0, 0);
        }

        TileMap map = this;
        GameEngine.debugMessage = "MapRpmap";
        if (map.bufferImage != null) {
            Graphics graphics = map.bufferImage.getGraphics();
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;
            int spare4 = 0;
            // Scroll the buffered tiles and redraw only the newly exposed strip
            if (map.viewTileX < map.lastViewTileX) {
                int shift = map.lastViewTileX - map.viewTileX;
                for (int pos = map.bufCols - shift; pos > 0; pos -= shift) {
                    int next = pos - shift;
                    int count = shift;
                    if (next < 0) {
                        count = shift + next;
                        pos -= next;
                        next = 0;
                    }

                    // Anchor 20 is TOP|LEFT.
                    graphics.copyArea(next << 4, 0, count << 4, map.bufRows << 4, pos << 4, 0, 20);
                    if (next == 0) {
                        break;
                    }
                }

                // New left strip; the old row origin is still used because the vertical shift runs
                // afterwards.
                map.renderBuffer(map.viewTileX, shift, map.lastViewTileY, map.bufRows, 0, 0);
                map.lastViewTileX = map.viewTileX;
            } else if (map.lastViewTileX < map.viewTileX) {
                int shift = map.viewTileX - map.lastViewTileX;
                for (int pos = shift; pos < map.bufCols; pos += shift) {
                    int next = pos + shift;
                    int count = shift;
                    if (next > map.bufCols) {
                        count = shift - (next - map.bufCols);
                        next = map.bufCols;
                    }

                    graphics.copyArea(pos << 4, 0, count << 4, map.bufRows << 4, pos - shift << 4, 0, 20);
                    if (next == map.bufCols) {
                        break;
                    }
                }

                map.renderBuffer(map.lastViewTileX + map.bufCols, shift, map.lastViewTileY, map.bufRows, map.bufCols - shift, 0);
                map.lastViewTileX = map.viewTileX;
            }

            // Vertical shifts work like the horizontal ones but move rows and redraw a full-width
            // row strip, using lastViewTileX as already updated above.
            if (map.viewTileY < map.lastViewTileY) {
                int shift = map.lastViewTileY - map.viewTileY;
                for (int pos = map.bufRows - shift; pos > 0; pos -= shift) {
                    int next = pos - shift;
                    int count = shift;
                    if (next < 0) {
                        count += next;
                        pos -= next;
                        next = 0;
                    }

                    graphics.copyArea(0, next << 4, map.bufCols << 4, count << 4, 0, pos << 4, 20);
                    if (next == 0) {
                        break;
                    }
                }

                map.renderBuffer(map.lastViewTileX, map.bufCols, map.viewTileY, shift, 0, 0);
                map.lastViewTileY = map.viewTileY;
            } else if (map.lastViewTileY < map.viewTileY) {
                int shift = map.viewTileY - map.lastViewTileY;
                for (int pos = shift; pos < map.bufRows; pos += shift) {
                    int next = pos + shift;
                    int count = shift;
                    if (next > map.bufRows) {
                        count -= next - map.bufRows;
                        next = map.bufRows;
                    }

                    graphics.copyArea(0, pos << 4, map.bufCols << 4, count << 4, 0, pos - shift << 4, 20);
                    if (next == map.bufRows) {
                        break;
                    }
                }

                map.renderBuffer(map.lastViewTileX, map.bufCols, map.lastViewTileY + map.bufRows, shift, 0, map.bufRows - shift);
                map.lastViewTileY = map.viewTileY;
            }

            GameEngine.debugMessage = "MapRpmap#";
        }

        if (bufferImage == null) {
            return;
        }

        // The main blit takes the view-sized region starting at the scroll offset inside the
        // buffer; a negative offset first draws an extra region taken from the buffer's right or
        // bottom edge.
        int offsetX = scrollX;
        int offsetY = scrollY;
        if (offsetX < 0) {
            GraphicsHelper.drawImageRegion(g, bufferImage, bufferImage.getWidth() + offsetX, offsetY, -offsetX, viewHeight, 0, 0);
        }

        if (offsetY < 0) {
            GraphicsHelper.drawImageRegion(g, bufferImage, offsetX, bufferImage.getHeight() + offsetY, offsetX, -offsetY, 0, 0);
        }

        GraphicsHelper.drawImageRegion(g, bufferImage, offsetX, offsetY, viewWidth, viewHeight, 0, 0);
        GameEngine.debugMessage = "MapDrawmeff";
        // Each effect animation is fetched from the cache on first draw and kept on its cell.
        for (int effectIndex = 0; effectIndex < effectCount; effectIndex++) {
            if (!isInView(effects[effectIndex].tileX, effects[effectIndex].tileY)) {
                continue;
            }

            if (effects[effectIndex].animation == null) {
                effects[effectIndex].animation = AnimCache.getInstance().getAnimation(new StringBuffer().append("effect").append(effects[effectIndex].effectId).toString(), new StringBuffer().append("effect").append(effects[effectIndex].effectId).toString());
            }

            // (tileX - viewTileX + 1) << 4 is the tile's right edge, so minus 8 is its horizontal
            // centre and drawY is its bottom edge; a tile two columns into the view with no scroll
            // gives drawX 40.
            int drawX = (effects[effectIndex].tileX - viewTileX + 1 << 4) - scrollX - 8;
            int drawY = (effects[effectIndex].tileY - viewTileY + 1 << 4) - scrollY;
            effects[effectIndex].animation.drawAction(g, drawX, drawY, 0);
        }

        GameEngine.debugMessage = "MapDraw#";
    }

    /**
     * Draws terrain then overlay for a block of tileCols x tileRows map tiles, starting at map
     * tile (startTileX, startTileY), into the buffer at tile position (destX, destY).
     */
    private void renderBuffer(int startTileX, int tileCols, int startTileY, int tileRows, int destX, int destY) {
        GameEngine.debugMessage = "MapD2bf";
        if (bufferImage == null) {
            bufCols = mapCols > 16 ? 16 : mapCols;
            bufRows = mapRows > 20 ? 20 : mapRows;
            bufferImage = Image.createImage(bufCols << 4, bufRows << 4);
        }

        if (bufferImage == null) {
            GameEngine.sendLog(11111, "0@MapBfNull");
            return;
        }

        Graphics graphics = bufferImage.getGraphics();
        int pixelX = destX << 4;
        if (terrainTiles != null) {
            if (terrainTiles.length <= 0) {
                return;
            }
        } else {
            return;
        }

        if (overlayTiles != null) {
            if (overlayTiles.length <= 0) {
                return;
            }
        } else {
            return;
        }

        // Columns past the map end the loop; negative columns are skipped but still advance pixelX
        // so the later tiles land in the right buffer column.
        for (int x = startTileX; x < startTileX + tileCols; x++) {
            if (x >= terrainTiles.length || x >= overlayTiles.length) {
                break;
            }

            int pixelY = destY << 4;
            if (x < 0) {
                pixelX += 16;
                continue;
            }

            for (int y = startTileY; y < startTileY + tileRows; y++) {
                if (y >= terrainTiles[x].length || y >= overlayTiles[x].length) {
                    break;
                }

                if (y < 0) {
                    pixelY += 16;
                    continue;
                }

                if (terrainTiles[x][y] != -1) {
                    // Low nibble is the sheet column and high nibble the sheet row of a sheet 16
                    // tiles wide; tile 0x23 reads source pixel (48, 32).
                    int tileCol = terrainTiles[x][y] & 15;
                    int tileRow = (terrainTiles[x][y] & 240) >> 4;
                    GraphicsHelper.drawImageRegion(graphics, tilesetImage1, tileCol << 4, tileRow << 4, 16, 16, pixelX, pixelY);
                }

                if (overlayTiles[x][y] != 0) {
                    int tile = overlayTiles[x][y];
                    // Overlay bytes are signed; adding 256 maps e.g. -16 to 240, which is column
                    // 0, row 15.
                    if (tile < 0) {
                        tile += 256;
                    }

                    GraphicsHelper.drawImageRegion(graphics, tilesetImage2, (tile & 15) << 4, ((tile & 240) >> 4) << 4, 16, 16, pixelX, pixelY);
                }

                pixelY += 16;
            }

            pixelX += 16;
        }

        GameEngine.debugMessage = "MapD2bf#";
    }

    /**
     * Draws the top layer straight onto the screen over the visible tiles, with one extra row or
     * column on the side the scroll offset exposes.
     */
    public final void paintTopLayer(Graphics g) {
        int fromX = viewTileX;
        int fromY = viewTileY;
        int toX = viewTileX + viewCols;
        int toY = viewTileY + viewRows;
        GameEngine.debugMessage = "MapDwTop";
        if (scrollY > 0) {
            toY = viewTileY + viewRows + 1;
            if (toY > mapRows) {
                toY = mapRows;
            }
        } else if (scrollY < 0 && --fromY < 0) {
            fromY = 0;
        }

        if (scrollX > 0) {
            toX = viewTileX + viewCols + 1;
            if (toX > mapCols) {
                toX = mapCols;
            }
        } else if (scrollX < 0 && --fromX < 0) {
            fromX = 0;
        }

        GameEngine.debugMessage = "MapDwLv3";
        if (topTiles != null) {
            if (topTiles.length <= 0) {
                return;
            }
        } else {
            return;
        }

        for (int x = fromX < 0 ? 0 : fromX; x < toX; x++) {
            for (int y = fromY < 0 ? 0 : fromY; y < toY; y++) {
                // Returns rather than breaks, so the first out-of-range tile ends the whole layer.
                if (x >= topTiles.length || y >= topTiles[x].length) {
                    return;
                }

                if (topTiles[x][y] != -1) {
                    // The mask works on the sign-extended byte, so e.g. -112 (0x90) still gives
                    // row 9, column 0; only -1 is skipped.
                    int tileCol = topTiles[x][y] & 15;
                    int tileRow = (topTiles[x][y] & 240) >> 4;
                    GraphicsHelper.drawImageRegion(g, tilesetImage3, tileCol << 4, tileRow << 4, 16, 16, (x - viewTileX << 4) - scrollX, (y - viewTileY << 4) - scrollY);
                }
            }
        }

        GameEngine.debugMessage = "MapDwTop#";
    }

    /**
     * Draws an arrow on every second node of pathNodes, starting at index 2, pointing along the
     * move from the previous arrowed node. With 5 nodes, segments is 2 and arrows go on nodes 2
     * and 4.
     */
    public final void paintPath(Graphics g) {
        GameEngine.debugMessage = "MapDMA";
        if (pathNodes != null && pathNodes.size() > 0) {
            int[] prev = new int[2];
            int[] next = new int[2];
            int segments = (pathNodes.size() - 1) / 2;
            TreeNode2 node = (TreeNode2) pathNodes.elementAt(0);
            prev[0] = node.x;
            prev[1] = node.y;
            for (int segment = 0; segment < segments; segment++) {
                TreeNode2 nextNode = (TreeNode2) pathNodes.elementAt((segment + 1) << 1);
                next[0] = nextNode.x;
                next[1] = nextNode.y;
                int dir = 0;
                // The direction code is picked from the sign of the x change first, then the y
                // change.
                if (next[0] - prev[0] > 0) {
                    dir = 4;
                } else if (next[0] - prev[0] < 0) {
                    dir = 7;
                } else if (next[1] - prev[1] > 0) {
                    dir = 0;
                } else if (next[1] - prev[1] < 0) {
                    dir = 1;
                }

                // Scans every tile and draws only at the one equal to the next node; screen
                // position uses lastViewTileX/lastViewTileY with the scroll offset.
                for (int tileX = 0; tileX < mapCols; tileX++) {
                    if (tileX >= terrainTiles.length) {
                        break;
                    }

                    if (tileX < 0) {
                        continue;
                    }

                    for (int tileY = 0; tileY < mapRows; tileY++) {
                        if (tileY >= terrainTiles[tileX].length) {
                            break;
                        }

                        if (tileY < 0) {
                            continue;
                        }

                        if (tileX == next[0] && tileY == next[1]) {
                            // A step towards smaller y is drawn 3 pixels higher.
                            GraphicsHelper.drawImageRegionAt(g, (tileX - lastViewTileX << 4) - scrollX, ((tileY - lastViewTileY << 4) - scrollY) - (dir == 1 ? 3 : 0), pathArrowImage, 0, 0, 13, 16, dir);
                        }
                    }
                }

                prev[0] = nextNode.x;
                prev[1] = nextNode.y;
            }
        }

        GameEngine.debugMessage = "MapDMA#";
    }

    /**
     * Off-map tiles count as not walkable; on-map tiles test bit 1 of passFlags.
     */
    public final boolean isWalkable(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            if ((passFlags[x][y] & 1) == 0) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts the given tile at view column 7 and row 9 with the given pixel offset, then clamps at
     * each edge and zeroes the scroll there. For mapCols 40 and tileX 38, viewTileX is 31, clamped
     * to 25. On a map narrower than 15 tiles the right clamp runs last and gives a negative
     * origin, e.g. -5 for mapCols 10.
     */
    public final void setCamera(int tileX, int tileY, int offsetX, int offsetY) {
        scrollX = offsetX;
        scrollY = offsetY;
        viewTileX = tileX - 7;
        viewTileY = tileY - 9;
        if ((viewTileX << 4) + scrollX < 0) {
            viewTileX = 0;
            scrollX = 0;
        }

        if ((viewTileX << 4) + scrollX >= mapCols - 15 << 4) {
            viewTileX = mapCols - 15;
            scrollX = 0;
        }

        if ((viewTileY << 4) + scrollY < 0) {
            viewTileY = 0;
            scrollY = 0;
        }

        if ((viewTileY << 4) + scrollY >= mapRows - 19 << 4) {
            viewTileY = mapRows - 19;
            scrollY = 0;
        }
    }

    /**
     * Tests against the 15x19-tile window from viewTileX/viewTileY; the scroll offset is not taken
     * into account.
     */
    public final boolean isInView(int x, int y) {
        if (x >= viewTileX && x < viewTileX + 15 && y >= viewTileY && y < viewTileY + 19) {
            return true;
        }

        return false;
    }

    /**
     * One pixel per tile, offset by 1: walkable tiles in grey, then map points in cyan (0x00FFFF)
     * drawn over them.
     */
    public final void paintMinimap(Graphics g, int offsetX, int offsetY) {
        g.setColor(91, 87, 85);
        for (int tileX = 0; tileX < mapCols; tileX++) {
            for (int tileY = 0; tileY < mapRows; tileY++) {
                if ((passFlags[tileX][tileY] & 1) == 1) {
                    g.fillRect(tileX + 1, tileY + 1, 1, 1);
                }
            }
        }

        g.setColor(65535);
        for (int index = 0; index < pointCount; index++) {
            g.fillRect(1 + mapPoints[index].flagA, 1 + mapPoints[index].flagB, 1, 1);
        }
    }

    public final boolean hasPointAt(int x, int y) {
        for (int index = 0; index < pointCount; index++) {
            if (mapPoints[index].flagA == x && mapPoints[index].flagB == y) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the point with the given value nearest to (x, y) by squared distance, or null. A
     * point 3 across and 4 down scores 25; points at 2000 or more (about 45 tiles) are never
     * chosen, and on a tie the earlier point wins.
     */
    public final CompactRecord findNearestPoint(int value, int x, int y) {
        int nearestIndex = -1;
        int nearestDistSq = 2000;
        for (int index = 0; index < pointCount; index++) {
            if (mapPoints[index].value != value) {
                continue;
            }

            int distSq = (mapPoints[index].flagA - x) * (mapPoints[index].flagA - x) + (mapPoints[index].flagB - y) * (mapPoints[index].flagB - y);
            if (nearestDistSq > distSq) {
                nearestIndex = index;
                nearestDistSq = distSq;
            }
        }

        if (nearestIndex >= 0) {
            return mapPoints[nearestIndex];
        } else {
            return null;
        }
    }

    /**
     * Draws the trans animation centred on every in-view point and on targetPoint, which is drawn
     * even outside the view. animFrame steps once per call and wraps from 8 to 0.
     */
    public final void paintTransMarkers(Graphics g) {
        GameEngine.debugMessage = "MapDTr";
        for (int i = 0; i < pointCount; i++) {
            if (isInView(mapPoints[i].flagA, mapPoints[i].flagB)) {
                int drawX = 16 * (mapPoints[i].flagA - viewTileX) - scrollX + 8;
                int drawY = 16 * (mapPoints[i].flagB - viewTileY) - scrollY + 8;
                transSprite.drawPart(g, 0, animFrame, drawX, drawY, 0);
            }
        }

        if (targetPoint != null) {
            int drawX = 16 * (targetPoint.flagA - viewTileX) - scrollX + 8;
            int drawY = 16 * (targetPoint.flagB - viewTileY) - scrollY + 8;
            transSprite.drawPart(g, 0, animFrame, drawX, drawY, 0);
        }

        animFrame++;
        if (animFrame == 8) {
            animFrame = 0;
        }

        GameEngine.debugMessage = "MapDTr#";
    }

    public final boolean isLoaded() {
        if (terrainTiles == null) {
            return false;
        }

        return true;
    }

    public final int getTileX() {
        return viewTileX;
    }

    /**
     * Absolute pixel x of the view's left edge, view tile times 16 plus scroll.
     */
    public final int getPixelX() {
        return (viewTileX << 4) + scrollX;
    }

    public final int getTileY() {
        return viewTileY;
    }

    public final int getPixelY() {
        return (viewTileY << 4) + scrollY;
    }

    /**
     * Linear search, so buildGraph, which calls it up to five times per tile, is quadratic in the
     * number of walkable tiles.
     */
    private TreeNode2 findNode(int x, int y) {
        for (int index = 0; index < nodeList.size(); index++) {
            TreeNode2 node;
            if ((node = (TreeNode2) nodeList.elementAt(index)).x == x && node.y == y) {
                return node;
            }
        }

        return null;
    }

    private boolean isPassable(int x, int y) {
        if ((passFlags[x][y] & 1) == 0) {
            return false;
        }

        return true;
    }

    /**
     * Tests bit 2, set by loadMap on map point tiles.
     */
    private boolean hasBlockFlag(int x, int y) {
        if ((passFlags[x][y] & 2) == 0) {
            return false;
        }

        return true;
    }

    /**
     * Makes a node for every walkable tile and links it to each walkable neighbour in the four
     * directions. Nodes for neighbours not yet scanned are created early and found again later, so
     * each tile has one node and each link is added from both sides. Point tiles get depth 1.
     */
    private void buildGraph() {
        nodeList.removeAllElements();
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                if (isPassable(x, y)) {
                    TreeNode2 node;
                    if ((node = findNode(x, y)) == null) {
                        node = new TreeNode2(this, x, y);
                        if (hasBlockFlag(x, y)) {
                            node.depth = 1;
                        }

                        nodeList.addElement(node);
                    }

                    if (x > 0 && isPassable(x - 1, y)) {
                        TreeNode2 child;
                        if ((child = findNode(x - 1, y)) == null) {
                            child = new TreeNode2(this, x - 1, y);
                            if (hasBlockFlag(x - 1, y)) {
                                child.depth = 1;
                            }

                            nodeList.addElement(child);
                        }

                        node.addChild(child);
                    }

                    if (x < mapCols - 1 && isPassable(x + 1, y)) {
                        TreeNode2 child;
                        if ((child = findNode(x + 1, y)) == null) {
                            child = new TreeNode2(this, x + 1, y);
                            if (hasBlockFlag(x + 1, y)) {
                                child.depth = 1;
                            }

                            nodeList.addElement(child);
                        }

                        node.addChild(child);
                    }

                    if (y > 0 && isPassable(x, y - 1)) {
                        TreeNode2 child;
                        if ((child = findNode(x, y - 1)) == null) {
                            child = new TreeNode2(this, x, y - 1);
                            if (hasBlockFlag(x, y - 1)) {
                                child.depth = 1;
                            }

                            nodeList.addElement(child);
                        }

                        node.addChild(child);
                    }

                    if (y < mapRows - 1 && isPassable(x, y + 1)) {
                        TreeNode2 child;
                        if ((child = findNode(x, y + 1)) == null) {
                            child = new TreeNode2(this, x, y + 1);
                            if (hasBlockFlag(x, y + 1)) {
                                child.depth = 1;
                            }

                            nodeList.addElement(child);
                        }

                        node.addChild(child);
                    }
                }
            }
        }
    }

    /**
     * Walks parent links back from the goal, inserting at the front, so the list runs from the
     * first step to the goal; the start node, whose parent is null, is left out.
     */
    private void buildPathSteps(TreeNode2 node) {
        for (pathSteps.removeAllElements(); node.parent != null; node = node.parent) {
            pathSteps.insertElementAt(node, 0);
        }
    }

    private void buildPathNodes(TreeNode2 node) {
        for (pathNodes.removeAllElements(); node.parent != null; node = node.parent) {
            pathNodes.insertElementAt(node, 0);
        }
    }

    public final int getNextX() {
        TreeNode2 node;
        // Reads the first step; Vector.elementAt throws on an empty list, so isPathEmpty should be
        // checked first. Steps are not removed here.
        return (node = (TreeNode2) pathSteps.elementAt(0)).x;
    }

    public final int getNextY() {
        TreeNode2 node;
        return (node = (TreeNode2) pathSteps.elementAt(0)).y;
    }

    public final boolean isPathEmpty() {
        return pathSteps.isEmpty();
    }

    // Breadth-first search over the walkable tile graph
    public final boolean findPath(int startX, int startY, int goalX, int goalY, boolean asNodes) {
        Vector visited = new Vector();
        Vector frontier = new Vector();
        if (startX == goalX && startY == goalY) {
            return false;
        }

        // The graph is built once per loaded map, since loadMapData clears the flag.
        if (!graphDirty) {
            buildGraph();
            graphDirty = true;
        }

        TreeNode2 start;
        if ((start = findNode(startX, startY)) == null) {
            return false;
        }

        TreeNode2 goal;
        if ((goal = findNode(goalX, goalY)) == null) {
            return false;
        }

        frontier.addElement(start);
        // Parent links stay on the nodes between searches; clearing the start's link ends the walk
        // back at the start.
        start.parent = null;
        while (!frontier.isEmpty()) {
            // The frontier Vector is used as a FIFO queue; visited and contains checks are linear
            // scans.
            TreeNode2 current = (TreeNode2) frontier.elementAt(0);
            frontier.removeElementAt(0);
            if (current == goal) {
                if (asNodes) {
                    buildPathNodes(goal);
                } else {
                    buildPathSteps(goal);
                }

                return true;
            }

            visited.addElement(current);
            for (int index = 0; index < current.childCount; index++) {
                TreeNode2 next;
                // Depth-1 nodes (map points) are passed through only when they are the goal.
                if ((next = current.children[index]).depth != 1 || next == goal) {
                    if (!visited.contains(next) && !frontier.contains(next)) {
                        next.parent = current;
                        frontier.addElement(next);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Packet layout: a count byte, then 6 bytes per object: kind, 16-bit little-endian id, flags,
     * tile x, tile y. The table is reallocated even when the count is 0, and counts over 96 are
     * cut to 96.
     */
    public static void loadObjectTable(byte[] buf) {
        int index = 0;
        ObjectSprite.sharedValue = buf[index++];
        mapObjects = null;
        mapObjects = new ObjectSprite[96];
        if (ObjectSprite.sharedValue == 0) {
            return;
        }

        if (ObjectSprite.sharedValue > 96) {
            ObjectSprite.sharedValue = 96;
        }

        for (int objIndex = 0; objIndex < ObjectSprite.sharedValue; objIndex++) {
            mapObjects[objIndex] = new ObjectSprite();
            mapObjects[objIndex].kind = buf[index++];
            mapObjects[objIndex].id = GraphicsHelper.readUnsignedShortLE(buf, index);
            index += 2;
            mapObjects[objIndex].flags = buf[index++];
            mapObjects[objIndex].primaryValue = buf[index++];
            mapObjects[objIndex].secondaryValue = buf[index++];
        }
    }

    /**
     * Packet layout: 16-bit id, flags, tile x, tile y. Every entry with the same id and position
     * takes the new flags; when bit 1 goes from clear to set, the cached image is dropped so
     * paintObjects loads it again.
     */
    public static void updateObject(byte[] buf) {
        if (mapObjects == null) {
            return;
        }

        if (ObjectSprite.sharedValue == 0) {
            return;
        }

        int objectId = GraphicsHelper.readUnsignedShortLE(buf, 0);
        byte flags = buf[2];
        byte frame = buf[3];
        byte lastFrame = buf[4];
        for (int i = 0; i < ObjectSprite.sharedValue; i++) {
            if (objectId == mapObjects[i].id && frame == mapObjects[i].primaryValue && lastFrame == mapObjects[i].secondaryValue) {
                if ((mapObjects[i].flags & 1) == 0 && (flags & 1) != 0) {
                    mapObjects[i].image = null;
                }

                mapObjects[i].flags = flags;
            }
        }
    }

    /**
     * Packet layout: 16-bit id, tile x, tile y. Removes the first match and moves each later entry
     * down one slot; with 4 objects and a match at 1, slots 2 and 3 move to 1 and 2, slot 3 is
     * cleared and the count drops to 3.
     */
    public static void removeObject(byte[] buf) {
        if (mapObjects == null) {
            return;
        }

        if (ObjectSprite.sharedValue == 0) {
            return;
        }

        int objectId = GraphicsHelper.readUnsignedShortLE(buf, 0);
        byte frame = buf[2];
        byte lastFrame = buf[3];
        int found = 0;
        for (int index = 0; index < ObjectSprite.sharedValue; index++) {
            if (found == 0) {
                if (objectId == mapObjects[index].id && frame == mapObjects[index].primaryValue && lastFrame == mapObjects[index].secondaryValue) {
                    found = 1;
                    mapObjects[index] = null;
                }
            } else {
                mapObjects[index - 1] = mapObjects[index];
            }
        }

        if (found != 0) {
            mapObjects[ObjectSprite.sharedValue - 1] = null;
            ObjectSprite.sharedValue--;
        }
    }

    /**
     * Objects are placed at tile (primaryValue, secondaryValue); a missing image is loaded through
     * loadImage and the object is skipped when that returns null.
     */
    public final void paintObjects(Graphics g) {
        GameEngine.debugMessage = "MapDMo";
        for (int i = 0; i < ObjectSprite.sharedValue; i++) {
            if (isInView(mapObjects[i].primaryValue, mapObjects[i].secondaryValue)) {
                int drawX = 16 * (mapObjects[i].primaryValue - viewTileX) - scrollX;
                int drawY = 16 * (mapObjects[i].secondaryValue - viewTileY) - scrollY;
                if (mapObjects[i].image != null || mapObjects[i].loadImage() != null) {
                    // Centres the image on the tile and aligns its bottom with the tile's bottom;
                    // a 24x40 image at drawX 0, drawY 0 goes to (-4, -24).
                    int imageX = drawX - (mapObjects[i].image.getWidth() / 2) + 8;
                    int imageY = drawY - mapObjects[i].image.getHeight() + 16;
                    g.drawImage(mapObjects[i].image, imageX, imageY, 20);
                }
            }
        }

        GameEngine.debugMessage = "MapDMo#";
    }

    /**
     * Renders the whole map once into a buffer the size of the full map and blits the view region
     * from it, then draws effects; the top layer is not drawn. bufferImage is shared with
     * paintMap, and whichever method creates it first fixes its size.
     */
    public final void paintSimpleMap(Graphics g) {
        GameEngine.debugMessage = "MapDSiple";
        if (bufferImage == null) {
            bufferImage = Image.createImage(mapCols << 4, mapRows << 4);
        }

        if (dirty) {
            Graphics graphics = bufferImage.getGraphics();
            dirty = false;
            int pixelX = 0;
            for (int tileX = 0; tileX < mapCols; tileX++) {
                int pixelY = 0;
                for (int tileY = 0; tileY < mapRows; tileY++) {
                    if (terrainTiles[tileX][tileY] != -1) {
                        int tileCol = terrainTiles[tileX][tileY] & 15;
                        int tileRow = (terrainTiles[tileX][tileY] & 240) >> 4;
                        GraphicsHelper.drawImageRegion(graphics, tilesetImage1, tileCol << 4, tileRow << 4, 16, 16, pixelX, pixelY);
                    }

                    if (overlayTiles[tileX][tileY] != 0) {
                        int tile = overlayTiles[tileX][tileY];
                        if (tile < 0) {
                            tile += 256;
                        }

                        GraphicsHelper.drawImageRegion(graphics, tilesetImage2, (tile & 15) << 4, ((tile & 240) >> 4) << 4, 16, 16, pixelX, pixelY);
                    }

                    pixelY += 16;
                }

                pixelX += 16;
            }
        }

        GameEngine.debugMessage = "MapDsip2";
        // Keeps the buffer origin in step with the view while full-map drawing is used.
        lastViewTileX = viewTileX;
        lastViewTileY = viewTileY;
        int pixelX = (viewTileX << 4) + scrollX;
        int pixelY = (viewTileY << 4) + scrollY;
        // The view's pixel origin is clamped at 0 on each axis.
        if (pixelX < 0) {
            pixelX = 0;
        }

        if (pixelY < 0) {
            pixelY = 0;
        }

        GraphicsHelper.drawImageRegion(g, bufferImage, pixelX, pixelY, viewWidth, viewHeight, 0, 0);
        for (int effectIndex = 0; effectIndex < effectCount; effectIndex++) {
            if (!isInView(effects[effectIndex].tileX, effects[effectIndex].tileY)) {
                continue;
            }

            if (effects[effectIndex].animation == null) {
                effects[effectIndex].animation = AnimCache.getInstance().getAnimation(new StringBuffer().append("effect").append(effects[effectIndex].effectId).toString(), new StringBuffer().append("effect").append(effects[effectIndex].effectId).toString());
            }

            int drawX = (effects[effectIndex].tileX - viewTileX + 1 << 4) - scrollX - 8;
            int drawY = (effects[effectIndex].tileY - viewTileY + 1 << 4) - scrollY;
            effects[effectIndex].animation.drawAction(g, drawX, drawY, 0);
        }

        GameEngine.debugMessage = "MapDSiple#";
    }
}
