/*
 * Draws a horizontally scrolling map of three stacked strips of tiles, using static state, so only
 * one map exists at a time. tiles[strip][column] holds image ids that are fetched through the
 * ImageCache, and tileOffsets gives the pixel heights that place strips 1 and 2 below strip 0. The
 * expected order is attach (which resets), then setMapSize and setClipRect, then setTiles, which
 * alone enables paint. After that, updateCamera moves the view each frame before paint.
 */
package sword;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Input;

public class MapView {
    public static int pixelWidth;
    public static int pixelHeight;
    private static byte[][] tiles = null;
    public static int tileSize;
    public static int columns;
    public static int rows;
    private static int clipTop;
    private static int clipLeft;
    private static int clipRight;
    private static int clipBottom;
    private static int halfClipHeight;
    private static int halfClipWidth;
    public static int cameraX;
    public static int cameraY;
    private static Image currentImage;
    private static int[] layerOffsets;
    public static int offsetX;
    private static ImageCache imageCache;
    private static Input loader;
    public static int mapPixelHeight;
    public static int mapPixelWidth;
    private static int[] tileOffsets;
    public static int renderedCount;
    public static int tickCounter;
    private static boolean ready;

    static {
        layerOffsets = new int[3];
        tileOffsets = new int[3];
    }

    public static void attach(Input dataLoader, ImageCache cache) {
        loader = dataLoader;
        imageCache = cache;
        reset();
    }

    public static void detach() {
        reset();
        loader = null;
    }

    public static void reset() {
        ready = false;
        offsetX = 0;
        columns = 0;
        rows = 0;
        tileSize = 0;
        clipRight = 0;
        clipTop = 0;
        clipLeft = 0;
        clipBottom = 0;
        halfClipWidth = 0;
        halfClipHeight = 0;
        cameraY = 0;
        cameraX = 0;
    }

    public static void setTiles(byte[][] tileArray, int[] heights) {
        tiles = tileArray;
        tileOffsets = heights;
        ready = true;
    }

    public static void updateCamera(int x, int y) {
        x += 20;

        // The shifted x is centred in the clip; near the right edge this reduces to mapPixelWidth
        // - 2 * halfClipWidth, so with a map 480 wide and a clip 176 wide, x 450 becomes 470 and
        // gives cameraX 304.
        if (x + halfClipWidth >= mapPixelWidth) {
            cameraX = (x - (x + halfClipWidth - mapPixelWidth)) - halfClipWidth;
        } else {
            cameraX = x - halfClipWidth;
        }

        // A map narrower than the clip would give a negative camera, so it pins to 0.
        if (cameraX < 0) {
            cameraX = 0;
        }

        // Same as the horizontal case, without the 20-pixel shift.
        if (y + halfClipHeight >= mapPixelHeight) {
            cameraY = (y - (y + halfClipHeight - mapPixelHeight)) - halfClipHeight;
        } else {
            cameraY = y - halfClipHeight;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    public static void setMapSize(int tileSize, int columns, int rows) {
        MapView.tileSize = tileSize;
        MapView.columns = columns;
        MapView.rows = rows;
        renderedCount = 0;
        tickCounter = 0;
        mapPixelWidth = columns * tileSize;
        mapPixelHeight = rows * tileSize;
        pixelWidth = columns * tileSize;
        pixelHeight = rows * tileSize;
    }

    public static void setClipRect(int left, int top, int width, int height) {
        clipLeft = left;
        clipTop = top;
        clipRight = left + width;
        clipBottom = top + height;
        // Halves round down, so an odd width of 177 centres on 88.
        halfClipWidth = width / 2;
        halfClipHeight = height / 2;
    }

    public static void paint(Graphics g, int offsetX, int offsetY) {
        if (!ready) {
            return;
        }

        int x = offsetX + clipLeft;
        int y = offsetY + clipTop;
        // Drawing starts one column left of the camera's column, clamped at 0, and covers at most
        // 13 columns; tileSize must be nonzero here.
        int tileStart = (cameraX / tileSize) - 1;
        if (tileStart < 0) tileStart = 0;
        int tileEnd = tileStart + 13;
        if (tileEnd >= columns) tileEnd = columns;
        // Shifts left by the camera's distance into tileStart: tileSize 16 and cameraX 40 give
        // tileStart 1 and a 24-pixel shift, so column 2 shows its right half at the clip edge.
        x -= cameraX - (tileStart * tileSize);

        int y0 = y;
        int y1 = y + tileOffsets[0];
        int y2 = y + tileOffsets[0] + tileOffsets[1];

        for (int col = tileStart; col < tileEnd; col++) {
            if (x >= clipRight) {
                break;
            }

            // Entries are signed bytes and getImage returns null for ids of 0 or below, so such
            // cells, including values above 127 read as negative, draw nothing; anchor 20 is
            // Graphics.TOP | Graphics.LEFT.
            currentImage = imageCache.getImage(tiles[0][col]);
            if (currentImage != null) {
                g.drawImage(currentImage, x, y0, 20);
            }

            currentImage = imageCache.getImage(tiles[1][col]);
            if (currentImage != null) {
                g.drawImage(currentImage, x, y1, 20);
            }

            currentImage = imageCache.getImage(tiles[2][col]);
            if (currentImage != null) {
                g.drawImage(currentImage, x, y2, 20);
            }

            x += tileSize;
        }
    }
}
