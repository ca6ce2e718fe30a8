package sword;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.function.Executable;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import engine.Input;

/** The real MIDlet in MicroEmulator's headless device, driven by the keys a player presses. */
class Phone {
    final GameCanvas game;

    Phone(GameCanvas game) {
        this.game = game;
    }

    /**
     * Starts sword.Sword with the record stores in memory, or in files under user.home when
     * keepRecords is set, and the JAD attributes given; waits for the title menu.
     */
    static Phone start(boolean keepRecords, String... jad) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--rms", keepRecords ? "file" : "memory",
                "--appclassloader", "system", "sword.Sword"));
        if (jad.length > 0) {
            File file = File.createTempFile("sword", ".jad");
            file.deleteOnExit();
            Files.write(file.toPath(), Arrays.asList(jad));
            args.add("--propertiesjad");
            args.add(file.getPath());
        }
        Headless.main(args.toArray(new String[0]));
        // the host shows the canvas that the MIDlet's constructor set a moment later
        for (int i = 0; i < 500 && Display.getDisplay(Sword.instance).getCurrent() == null; i++)
            sleep(10);
        Phone phone = new Phone((GameCanvas) Display.getDisplay(Sword.instance).getCurrent());
        phone.waitFor("the title menu", () -> phone.state() == 10 && phone.game.menuActive);
        return phone;
    }

    /** runs body with MicroEmulator's record store files under a new user.home */
    static void keepingRecords(Executable body) throws Throwable {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("sword").toString());
        try {
            body.execute();
        } finally {
            System.setProperty("user.home", home);
        }
    }

    static Phone start() throws Exception {
        return start(false);
    }

    int state() {
        try {
            Field state = GameCanvas.class.getDeclaredField("state");
            state.setAccessible(true);
            return state.getInt(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " (state " + state() + ")");
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** presses the key of a game action (Canvas.UP, ...) for ms milliseconds */
    void hold(int gameAction, long ms) {
        int code = game.getKeyCode(gameAction);
        game.keyPressed(code);
        sleep(ms);
        game.keyReleased(code);
        sleep(150);
    }

    /** a short press */
    void tap(int gameAction) {
        hold(gameAction, 100);
    }

    void fire() {
        tap(Canvas.FIRE);
    }

    /** the left soft key, which the host hands to the MIDlet as its command */
    void softKey() {
        game.commandAction(Input.leftCommand, game);
        sleep(150);
    }

    /** moves the menu cursor to item and picks it */
    void pick(int item) {
        while (game.menuCursor < item)
            tap(Canvas.DOWN);
        while (game.menuCursor > item)
            tap(Canvas.UP);
        fire();
    }

    /** from the title menu, "新的遊戲" and the round intro, up to the fight */
    void newGame() {
        pick(0);
        waitFor("the fight", () -> state() == 20);
    }

    Actor player() {
        return game.match.player;
    }

    Actor opponent() {
        return game.match.opponent;
    }

    /** the opponent's chances in every band: attack, guard, move, step forward */
    void opponentChances(int attack, int guard, int move, int forward) {
        Actor e = opponent();
        for (int i = 0; i < 3; i++) {
            e.attackChances[i] = (short) attack;
            e.guardChances[i] = (short) guard;
            e.moveChances[i] = (short) move;
            e.forwardChances[i] = (short) forward;
        }
    }

    int gap() {
        return opponent().x - player().x;
    }

    /** walks the player right until the opponent stops him */
    void closeIn() {
        int code = game.getKeyCode(Canvas.RIGHT);
        game.keyPressed(code);
        waitFor("the player to reach the opponent", () -> gap() <= player().personalSpace + opponent().personalSpace);
        game.keyReleased(code);
        sleep(150);
    }

    /** with a still opponent, the player closes in and wins the round with three unguarded cuts */
    void winRound() {
        opponentChances(0, 0, 0, 0);
        closeIn();
        while (state() == 20) {
            tap(Canvas.UP);
            waitFor("the cut to end", () -> state() != 50 && (player().flags & 0x70000) == 0);
        }
    }

    /** the opponent walks in and cuts the still player until the round is lost */
    void loseRound() {
        opponentChances(100, 0, 100, 100);
        waitFor("the lost round", () -> state() == 1000);
    }

    /** waits for a phase to begin and returns how many milliseconds it lasts */
    long lasting(String what, BooleanSupplier phase) {
        waitFor(what, phase);
        long start = System.currentTimeMillis();
        waitFor("the end of " + what, () -> !phase.getAsBoolean());
        return System.currentTimeMillis() - start;
    }

    /** the threads that run this MIDlet's game loop, told from other tests' by their class loader */
    long gameLoops() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(t -> t.getKey().getContextClassLoader() == GameCanvas.class.getClassLoader())
                .filter(t -> Arrays.stream(t.getValue()).anyMatch(
                        f -> f.getClassName().equals(GameCanvas.class.getName()) && f.getMethodName().equals("run")))
                .count();
    }

    void hostPause() {
        MIDletBridge.getMIDletAccess(Sword.instance).pauseApp();
    }

    void hostResume() throws Exception {
        MIDletBridge.getMIDletAccess(Sword.instance).startApp();
    }
}
