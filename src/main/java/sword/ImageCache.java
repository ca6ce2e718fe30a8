/*
 * Loads numbered PNG resources into 128 slots on demand, with image id N in slot N-1, and evicts
 * the longest-unused images when free heap runs short. bind must run first: it sets the owner
 * whose class opens resources and puts the 7-character "/image/" prefix in pathBuilder, which
 * later calls keep while they replace the number after it. measureImage records estimated sizes
 * that getImage checks against free memory, and evict chooses its victim by the ages that getImage
 * maintains.
 */
package sword;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import engine.Input;

public class ImageCache {
    private static final int SLOT_COUNT = 128;

    private byte[] ages = new byte[SLOT_COUNT];
    private Image[] images = new Image[SLOT_COUNT];
    private int[] sizes = new int[SLOT_COUNT];

    StringBuffer pathBuilder = new StringBuffer(16);
    private Input owner = null;
    private long availableMemory;
    private long cachedBytes;

    public void bind(Input owner) {
        this.owner = owner;

        for (int i = 0; i < SLOT_COUNT; i++) {
            this.images[i] = null;
            this.ages[i] = 0;
        }

        this.availableMemory = 0;
        this.cachedBytes = 0;

        if (this.sizes != null) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                this.sizes[i] = 0;
            }
        }

        this.pathBuilder.delete(0, 16);
        this.pathBuilder.append("/image/");
    }

    public void unbind() {
        this.owner = null;

        for (int i = 0; i < SLOT_COUNT; i++) {
            this.images[i] = null;
            this.ages[i] = 0;
        }
    }

    public int measureImage(int index) {
        int byteCount = 0;
        int slot = index - 1;

        // Index 0 or below has no slot and leaves sizes untouched.
        if (slot < 0) {
            return 0;
        }

        try {
            this.pathBuilder.delete(7, 16);
            this.pathBuilder.append(index).append(".png");

            InputStream stream = this.owner.getClass().getResourceAsStream(this.pathBuilder.toString());
            if (stream == null) {
                return 0;
            }

            // width and height are read from the PNG header
            byte[] header = new byte[8];
            // After the 8-byte signature come the IHDR length and type (8 more bytes), so the next
            // 8 bytes are the 32-bit width and height; only their low 16 bits (bytes 2-3 and 6-7)
            // are used.
            stream.skip(16);
            stream.read(header);

            int width = (this.owner.toUnsigned(header[2]) << 8) + this.owner.toUnsigned(header[3]);
            int height = (this.owner.toUnsigned(header[6]) << 8) + this.owner.toUnsigned(header[7]);
            // Estimates 2 bytes per pixel, so a 24x24 tile counts as 1152.
            byteCount = width * height * 2;

            stream.close();
        } catch (Exception ex) {}

        // A failed read records 0, which lets getImage's memory check pass whenever more than 4096
        // bytes are free.
        this.sizes[slot] = byteCount;
        return byteCount;
    }

    public void clearAll() {
        for (int i = SLOT_COUNT - 1; i >= 0; i--) {
            this.images[i] = null;
            this.ages[i] = 0;
        }
        this.cachedBytes = 0;
        System.gc();
    }

    public void evict() {
        byte oldest = -1;
        int oldestIdx = SLOT_COUNT - 1;

        // Scanning down from slot 127, an occupied slot becomes the candidate when its age is
        // higher, or equal with a size at least as large; slot 9 (age 5, 1200 bytes) stays chosen
        // over slot 3 (age 5, 800 bytes).
        for (int i = SLOT_COUNT - 1; i >= 0; i--) {
            if (this.images[i] != null && this.ages[i] >= oldest) {
                boolean older = false;
                if (this.images[i] != null) {
                    if (this.ages[i] > oldest || this.sizes[i] >= this.sizes[oldestIdx]) {
                        older = true;
                    }
                }

                if (older) {
                    oldest = this.ages[i];
                    oldestIdx = i;
                }
            }
        }

        // oldest stays -1 when no slot holds an image, and then nothing is evicted.
        if (oldestIdx >= 0 && oldest >= 0) {
            if (this.images[oldestIdx] != null) {
                this.cachedBytes -= this.sizes[oldestIdx];
            }
            this.images[oldestIdx] = null;
            this.ages[oldestIdx] = 0;
            System.gc();
        }
    }

    public Image getImage(int imageId) {
        if (imageId <= 0) {
            return null;
        }

        int slot = imageId - 1;

        // Each call ages every slot by one, capped at 127, the byte maximum; a hit then undoes its
        // own increment, so its age stays unchanged.
        for (int j = SLOT_COUNT - 1; j >= 0; j--) {
            if (this.ages[j] < 127) {
                this.ages[j]++;
            }
        }

        if (this.images[slot] != null) {
            this.ages[slot]--;
            return this.images[slot];
        }

        // Up to five evictions are tried while keeping 4096 bytes of heap in reserve; if the final
        // check still fails, the whole cache is dropped and null is returned.
        for (int k = 4; k >= 0; k--) {
            this.availableMemory = Runtime.getRuntime().freeMemory() - 4096;
            if (this.sizes[slot] < this.availableMemory) {
                break;
            }
            evict();
        }

        try {
            this.availableMemory = Runtime.getRuntime().freeMemory() - 4096;

            if (this.sizes[slot] >= this.availableMemory) {
                clearAll();
                return null;
            }

            this.pathBuilder.delete(7, 16);
            this.pathBuilder.append(slot + 1).append(".png");
            this.images[slot] = Image.createImage(this.pathBuilder.toString());
            this.ages[slot] = 0;

            if (this.images[slot] != null) {
                this.cachedBytes += this.sizes[slot];
            }

            return this.images[slot];
        } catch (Exception ex) {
            this.images[slot] = null;
            this.ages[slot] = 0;
            return null;
        }
    }
}
