package engine;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

/**
 * Keys, the settings record and byte helpers. A key is kept at its code plus 64: the game actions
 * UP 1 .. FIRE 8 at 65..72, the keypad keys '0'..'9' at 112..121 and the soft commands -63 / -62
 * at 1 / 2. Keys arrive on the host's thread and are taken in by update at the start of a frame.
 */
public class Input {
    public static final Command leftCommand = new Command("選單", Command.BACK, 1);
    public static final Command rightCommand = new Command("", Command.SCREEN, 1);

    static final int KEYS = 256;
    static final int PRESS = 1;
    static final int RELEASE = 2;
    static final int TAP = 4;
    static final int LONG = 8;
    // a key held this many milliseconds is a long press, one let go sooner a tap
    static final int LONG_PRESS_MS = 400;

    byte[] arrived = new byte[KEYS];
    byte[] frame = new byte[KEYS];
    boolean[] down = new boolean[KEYS];
    int[] heldMs = new int[KEYS];
    int[] heldFrames = new int[KEYS];

    RecordStore record;
    String recordName;
    byte[] pending;

    /** type 1 a press, 2 a release, 3 a soft command, which lets go by itself */
    public synchronized void sendKey(int code, byte type) {
        int k = code + 64;
        if (k < 0 || k >= KEYS)
            return;
        if (type == 1)
            arrived[k] |= PRESS;
        else if (type == 2)
            arrived[k] |= RELEASE;
        else if (type == 3)
            arrived[k] |= PRESS | RELEASE;
    }

    public synchronized void update(int elapsedMs) {
        for (int k = 0; k < KEYS; k++) {
            int events = arrived[k];
            arrived[k] = 0;
            frame[k] = 0;
            if ((events & PRESS) != 0 && !down[k]) {
                frame[k] = PRESS;
                down[k] = true;
                heldMs[k] = 0;
                heldFrames[k] = 0;
            } else if (down[k]) {
                heldMs[k] += elapsedMs;
                heldFrames[k]++;
                if (heldMs[k] >= LONG_PRESS_MS && heldMs[k] - elapsedMs < LONG_PRESS_MS)
                    frame[k] |= LONG;
            }
            if ((events & RELEASE) != 0 && down[k]) {
                if (heldMs[k] < LONG_PRESS_MS)
                    frame[k] |= TAP;
                down[k] = false;
            }
        }
    }

    public synchronized void endFrame() {
        for (int k = 0; k < KEYS; k++)
            frame[k] = 0;
    }

    public synchronized void reset() {
        for (int k = 0; k < KEYS; k++) {
            arrived[k] = 0;
            frame[k] = 0;
            down[k] = false;
        }
    }

    /** went down this frame */
    public boolean isPressed(int k) {
        return (frame[k] & PRESS) != 0;
    }

    public boolean isHeld(int k) {
        return down[k];
    }

    /** let go this frame, before it became a long press */
    public boolean wasTapped(int k) {
        return (frame[k] & TAP) != 0;
    }

    /** held long enough this frame to become a long press */
    public boolean isLongPressed(int k) {
        return (frame[k] & LONG) != 0;
    }

    /** went down this frame, or has been held a multiple of frames frames */
    public boolean isRepeating(int k, int frames) {
        return isPressed(k) || down[k] && heldFrames[k] > 0 && heldFrames[k] % frames == 0;
    }

    public boolean anyKeyPressed(int frames) {
        for (int k = 0; k < KEYS; k++) {
            if (isRepeating(k, frames))
                return true;
        }
        return false;
    }

    /** the mask that flags &= clearMask(bits) needs to clear those bits */
    public int clearMask(int bits) {
        return ~bits;
    }

    public int toUnsigned(byte b) {
        return b & 0xff;
    }

    /** Opens the record store name; a first start stores the defaults as its record. */
    public void openRecord(String name, byte[] defaults, int len) {
        recordName = name;
        try {
            record = RecordStore.openRecordStore(name, true);
            if (record.getNumRecords() == 0)
                record.addRecord(defaults, 0, len);
        } catch (Exception e) {
            record = null;
        }
    }

    public void loadSettings(byte[] settings, int len) {
        try {
            byte[] saved = record.getRecord(1);
            System.arraycopy(saved, 0, settings, 0, Math.min(len, saved.length));
        } catch (Exception e) {
        }
    }

    /** keeps a copy for commitWrite to store */
    public void writeBytes(byte[] settings, int len) {
        pending = new byte[len];
        System.arraycopy(settings, 0, pending, 0, len);
    }

    public void closeRecord() {
        try {
            record.closeRecordStore();
        } catch (Exception e) {
        }
        record = null;
    }

    /** stores what writeBytes kept as the record of the store opened last */
    public void commitWrite() {
        if (pending == null)
            return;
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            store.setRecord(1, pending, 0, pending.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        pending = null;
    }
}
