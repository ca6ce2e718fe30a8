/*
 * Holds the mutable state of one fighter: position, health, score and win counters, per-kind
 * chance and timer arrays, a bit-flag word and three ScriptContext cursors. The class does nothing
 * beyond allocation, and every field is package-private and read or written directly by other
 * classes.
 */
package sword;

class Actor {
    short animFrame;
    short spriteIndex;
    short strength;
    short direction;

    short speed;
    int velocity;
    int distance;
    int startTime;

    short[] keyframes;
    short stepCount;
    short turnCount;
    byte aiCountdown;
    short actorRow;
    short[] forwardChances;
    int targetId;

    byte facing;
    byte alive;
    int energy;
    int lives;

    int personalSpace;
    int x;
    int score;

    int attackKind;
    int defence;
    int coins;

    /**
     * Each of these arrays has exactly three entries, so valid indices are 0 to 2; the constructor
     * sizes forwardChances the same way.
     */
    int[] timers = new int[3];
    short[] attackChances = new short[3];
    short[] guardChances = new short[3];
    int y;
    int lastTick;
    int maxHealth;
    int currentHealth;
    short[] moveChances = new short[3];
    ScriptContext script;
    ScriptContext overlayScript;
    ScriptContext attackScript;

    int flags;
    int wins;
    int maxWins;
    short hitPoints;
    int stride;
    int halfWidth;
    int[] attackRange = new int[3];
    int attackPhase;
    int spawnCount;
    int shadowY;
    int startX;
    int startY;
    Actor link;

    byte aiPeriod;

    /**
     * The FRAME_ values are even numbers from 0 to 18, two apart.
     */
    public static final byte FRAME_IDLE = 0;
    public static final byte KIND_NONE_ALT = 0;
    public static final byte KIND_ONE = 1;
    public static final int FRAME_FORWARD = 2;
    public static final int FLAG_PLAYER = 1;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;
    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_THIRTY_TWO = 32;
    public static final int FLAG_SIXTY_FOUR = 64;
    public static final int FLAG_HALF_BYTE = 128;
    public static final int FLAG_HALF_K = 512;
    public static final int FLAG_SMALL = 256;
    public static final int FLAG_ONE_ALT = 1;
    public static final byte KIND_TWO_ALT = 2;
    public static final int FLAG_MEDIUM = 1048576;
    public static final int FLAG_HALF_MEG = 524288;
    /**
     * Equals FLAG_ATTACK_0 | FLAG_ATTACK_1 | FLAG_ATTACK_2 (262144 + 131072 + 65536), so one mask
     * test detects any of the three attack bits.
     */
    public static final int FLAG_ATTACKING = 458752;
    public static final int FLAG_ATTACK_0 = 262144;
    public static final int FLAG_ATTACK_1 = 131072;
    public static final int FLAG_ATTACK_2 = 65536;
    public static final int FLAG_HIT = 4194304;
    public static final int FLAG_GUARD = 8388608;
    public static final int FLAG_CHARGE = 2097152;
    public static final byte FRAME_BACK = 4;
    public static final byte FRAME_ATTACK_0 = 6;
    public static final byte FRAME_ATTACK_1 = 8;
    public static final byte FRAME_ATTACK_2 = 10;
    public static final byte FRAME_GUARD = 12;
    public static final byte FRAME_HIT = 14;
    public static final byte KIND_FOURTEEN_ALT = 14;
    public static final byte FRAME_POSE = 16;
    public static final byte FRAME_LOST = 18;

    /**
     * Each actor gets its own three script contexts, which start at page 0, a page that
     * ScriptRunner.step treats as having nothing to run.
     */
    Actor() {
        forwardChances = new short[3];
        script = new ScriptContext();
        overlayScript = new ScriptContext();
        attackScript = new ScriptContext();
    }
}
