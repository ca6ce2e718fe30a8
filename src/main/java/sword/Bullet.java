/*
 * Holds one bullet's image, cell, size, radius, position, step, life and script.
 */
package sword;

class Bullet {
    byte imageId;
    byte cell;
    byte width;
    byte height;

    int radius;
    int life;
    int dx;
    int dy;
    int x;
    int y;

    ScriptContext script;
}
