package engine;

/**
 * The frame clock and one delay. isRunning stays true while the delay set last is running; the
 * game moves on from a timed screen once it turns false.
 */
public class Timer {
    long last;
    int elapsed;
    long deadline;

    public void reset() {
        last = System.currentTimeMillis();
        elapsed = 0;
        deadline = 0;
    }

    public void cancel() {
        deadline = 0;
    }

    /** once a frame */
    public void update() {
        long now = System.currentTimeMillis();
        elapsed = (int) (now - last);
        last = now;
    }

    /** the milliseconds of the last frame */
    public int elapsed() {
        return elapsed;
    }

    public void setDelay(long ms) {
        deadline = System.currentTimeMillis() + ms;
    }

    public boolean isRunning() {
        return System.currentTimeMillis() < deadline;
    }
}
