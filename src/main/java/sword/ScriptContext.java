/*
 * Cursor that ScriptRunner.step advances through one bytecode frame, holding its position and
 * timing and the image, cell and offset it sets.
 */
package sword;

class ScriptContext {
    int page;
    int frame;
    int lastPage;
    int lastFrame;

    short pc;
    short flags;
    short wait;

    short imageId;
    short cellWidth;
    short cellHeight;
    short cell;
    short offsetX;
    short offsetY;

    short tmp1;
    short tmp2;

    short speed;

    byte[] code;

    public static final short STEP = 1;
}
