/*
 * Interprets byte programs indexed [page][frame] on a ScriptContext cursor, one tick per step
 * call. step returns false when there is nothing to run (page 0 or below, page or frame out of
 * range, or a null frame) and true otherwise, including after a caught exception. A positive wait
 * consumes the tick; otherwise opcodes run until one of them ends the tick. The image, cell and
 * offset ops keep running within the same tick.
 */
package sword;

class ScriptRunner {
    byte[][][] program;
    int tickDivisor = 1;

    public static final byte OP_FRAME = 127;
    public static final byte OP_DELAY = 5;
    public static final byte OP_OFFSET = 6;
    public static final byte OP_CELL = 4;
    public static final byte OP_IMAGE = 3;
    public static final byte OP_LOOP = 113;
    public static final byte OP_JUMP_START = 119;

    void load(byte[][][] program) {
        this.program = program;
        this.tickDivisor = 1;
    }

    void unload() {
        this.program = null;
    }

    boolean step(ScriptContext ctx) {
        try {
            if (ctx.page <= 0) {
                return false;
            }
            if (ctx.page >= this.program.length) {
                return false;
            }
            if (ctx.frame >= this.program[ctx.page].length) {
                return false;
            }
            // Moving to another page or frame wipes all cursor state except the new position, and
            // the null code then makes the new frame's bytes load with pc 0.
            if (ctx.page != ctx.lastPage || ctx.frame != ctx.lastFrame) {
                int page = ctx.page;
                int frame = ctx.frame;
                resetContext(ctx);
                ctx.page = page;
                ctx.frame = frame;
            }
            ctx.lastPage = ctx.page;
            ctx.lastFrame = ctx.frame;
            if (ctx.code == null) {
                ctx.code = this.program[ctx.page][ctx.frame];
                if (ctx.code == null) {
                    ctx.pc = 0;
                    return false;
                }
                ctx.pc = 0;
            }

            if (ctx.wait > 0) {
                ctx.wait--;
                return true;
            }

            for (boolean running = true; running && ctx.pc < ctx.code.length && ctx.pc >= 0;) {
                switch (ctx.code[ctx.pc]) {
                    case OP_LOOP:
                        // This op is reached only with wait at zero or below, since positive waits
                        // return earlier, so it always ends the tick: wait reloads from speed,
                        // flags bit 0 is set and pc stays here, holding the script on this op.
                        ctx.wait--;
                        if (ctx.wait <= 0) {
                            ctx.wait = ctx.speed;
                            ctx.flags |= 1;
                            running = false;
                            break;
                        }
                        break;
                    case OP_DELAY:
                        // Integer division by tickDivisor: operand 6 with divisor 2 gives speed 3,
                        // so the next three step calls only count wait down.
                        ctx.speed = (short) (ctx.code[ctx.pc + 1] / this.tickDivisor);
                        ctx.wait = ctx.speed;
                        ctx.pc += 2;
                        running = false;
                        break;
                    case OP_JUMP_START:
                        ctx.wait = ctx.speed;
                        ctx.pc = 0;
                        running = false;
                        break;
                    case OP_FRAME:
                        ctx.wait = ctx.speed;
                        ctx.pc++;
                        running = false;
                        break;
                    case OP_CELL:
                        ctx.cell = ctx.code[ctx.pc + 1];
                        ctx.pc += 2;
                        break;
                    case OP_OFFSET:
                        ctx.offsetX = ctx.code[ctx.pc + 1];
                        ctx.offsetY = ctx.code[ctx.pc + 2];
                        ctx.pc += 3;
                        break;
                    case OP_IMAGE:
                        ctx.imageId = ctx.code[ctx.pc + 1];
                        ctx.cellWidth = ctx.code[ctx.pc + 2];
                        ctx.cellHeight = ctx.code[ctx.pc + 3];
                        ctx.pc += 4;
                        break;
                    // Any unlisted byte, including 0, restarts the frame at pc 0 and ends the
                    // tick.
                    default:
                        ctx.pc = 0;
                        running = false;
                        break;
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    void resetContext(ScriptContext ctx) {
        ctx.page = 0;
        ctx.frame = 0;
        ctx.flags = 0;
        ctx.imageId = 0;
        ctx.cell = 0;
        ctx.cellWidth = 0;
        ctx.cellHeight = 0;
        ctx.tmp1 = 0;
        ctx.tmp2 = 0;
        ctx.offsetX = 0;
        ctx.offsetY = 0;
        ctx.speed = 0;
        ctx.wait = 0;
        ctx.lastPage = 0;
        ctx.lastFrame = 0;
        ctx.code = null;
        ctx.pc = 0;
    }

    /**
     * Must be nonzero, since OP_DELAY divides by it; load sets it back to 1.
     */
    void setTickDivisor(int divisor) {
        this.tickDivisor = divisor;
    }
}
