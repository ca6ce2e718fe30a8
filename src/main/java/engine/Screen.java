/*
 * Keeps a view rectangle inside the full canvas and shifts every drawing call by viewX, viewY.
 * configure sets the canvas size and the font, setViewport the rectangle, and bind hands over the
 * frame's Graphics and clips it to the view. flush and release drop that Graphics again. font is
 * set only by configure, so configure must run before any text call, and bind before any drawing
 * call, or the null field throws NullPointerException.
 */
package engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws on the view, the width x height part of the canvas at viewX, viewY. Every drawing call
 * takes view coordinates; graphics is the canvas itself, for code that places things on its own.
 */
public class Screen {
    /**
     * Every drawString, drawImage and drawRegion call anchors at this corner, so x, y is always
     * the top-left of what is drawn.
     */
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    public int fullWidth;
    public int fullHeight;
    public int viewX;
    public int viewY;
    public int width;
    public int height;
    public int lineHeight;
    public Graphics graphics;

    Font font;
    boolean released;

    public void configure(int w, int h, boolean smallFont) {
        fullWidth = w;
        fullHeight = h;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, smallFont ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        lineHeight = font.getHeight();
    }

    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        width = w;
        height = h;
    }

    public void bind(Graphics g) {
        graphics = g;
        // The clip is in canvas coordinates and is fixed here, so a setViewport after bind moves
        // the drawing but not the clip until the next bind.
        g.setClip(viewX, viewY, width, height);
    }

    public void flush() {
        graphics = null;
    }

    public void release() {
        released = true;
        // released is only ever set here; nothing in this class clears it again.
        graphics = null;
    }

    public boolean isSuspended() {
        return released;
    }

    public int rgb(int r, int g, int b) {
        // Each channel must be 0..255, since a larger value spills into the next channel's bits;
        // rgb(255, 128, 0) gives 0xFF8000.
        return r << 16 | g << 8 | b;
    }

    /** x1, y1 to x2, y2 */
    public void fillRect(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        // The second corner is exclusive: fillRect(2, 3, 10, 7) fills 8 x 4 pixels. The MIDP
        // drawRect below outlines width + 1 pixels, so the outline also covers column x2.
        graphics.fillRect(viewX + x1, viewY + y1, x2 - x1, y2 - y1);
    }

    public void drawRect(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.drawRect(viewX + x1, viewY + y1, x2 - x1, y2 - y1);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public void drawText(String s, int x, int y, int color) {
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.drawString(s, viewX + x, viewY + y, TOP_LEFT);
    }

    public void drawShadowText(String s, int x, int y, int color, int shadow) {
        // The shadow goes first, one pixel down and right, so the main text is drawn over it.
        drawText(s, x + 1, y + 1, shadow);
        drawText(s, x, y, color);
    }

    public void drawOutlineText(String s, int x, int y, int color, int outline) {
        // Four copies shifted one pixel left, right, up and down form the outline. The text in its
        // own colour goes last, on top, at five drawString calls per string.
        drawText(s, x - 1, y, outline);
        drawText(s, x + 1, y, outline);
        drawText(s, x, y - 1, outline);
        drawText(s, x, y + 1, outline);
        drawText(s, x, y, color);
    }

    /** outline text in the bold face */
    public void drawTitleText(String s, int x, int y, int color, int outline) {
        Font plain = font;
        // drawText reads the font field, so the bold face of the same size is swapped in for this
        // one call and the plain face is put back afterwards.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, plain.getSize());
        drawOutlineText(s, x, y, color, outline);
        font = plain;
    }

    public void drawImage(Image img, int x, int y) {
        graphics.drawImage(img, viewX + x, viewY + y, TOP_LEFT);
    }

    /** cell number cell of img cut into w x h cells, counted along the rows */
    public void drawImageCell(Image img, int cell, int w, int h, int x, int y) {
        // Cells run along the rows: with img 96 wide and w 32 there are 3 columns, so cell 4 is
        // column 1, row 1, cut from (32, h). A partial column at the right edge is dropped by the
        // division.
        int columns = img.getWidth() / w;
        graphics.drawRegion(img, cell % columns * w, cell / columns * h, w, h, Sprite.TRANS_NONE, viewX + x, viewY + y, TOP_LEFT);
    }
}
