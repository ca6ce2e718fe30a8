/*
 * Groups a player and an opponent Actor with three score totals.
 */
package sword;

class Segment {
    public int total;
    public int lostScore;
    public int levelScore;
    Actor opponent;
    Actor player;
}
