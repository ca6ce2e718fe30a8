/*
 * Checks the title menu cursor, the start of a new game, the pause menu, the help page and the
 * saved music switch, each test on a fresh MIDlet. pick moves menuCursor by tapping up or down,
 * then fires.
 */
package sword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(FreshStart.class)
class MenuTest {
    @Test
    void titleCursorRepeatsWhileHeldStopsAtTheEndsAndNewGameStartsLevelOne() throws Exception {
        Phone phone = Phone.start();
        phone.tap(Canvas.UP);
        // Up on item 0 leaves the cursor at 0: it does not wrap.
        assertEquals(0, phone.game.menuCursor);
        phone.tap(Canvas.DOWN);
        assertEquals(1, phone.game.menuCursor);
        // held, the key repeats every other frame and the cursor stops at the last item
        phone.hold(Canvas.DOWN, 1000);
        // A one-second hold steps well past the end, and the cursor stays on item 4.
        assertEquals(4, phone.game.menuCursor);
        phone.hold(Canvas.UP, 1000);
        assertEquals(0, phone.game.menuCursor);

        phone.fire();
        phone.waitFor("the curtains", () -> phone.game.menuPhase == 81);
        phone.waitFor("the round intro", () -> phone.state() == 18);
        assertFalse(phone.game.menuActive);
        assertEquals(0, phone.game.levelIndex);
    }

    @Test
    void softKeyOrFireInAFightOpensPauseMenuThatStopsPlayUntilResumed() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.opponentChances(0, 0, 100, 100);
        phone.softKey();
        assertTrue(phone.game.menuActive);
        assertFalse(phone.game.titleMenu);
        int x = phone.opponent().x;
        // With move chances of 100 the opponent would walk, so an unchanged x over 500 ms shows
        // that play is stopped.
        Phone.sleep(500);
        assertEquals(x, phone.opponent().x);

        phone.pick(0);
        assertFalse(phone.game.menuActive);
        phone.waitFor("the opponent to walk", () -> phone.opponent().x != x);
        // Fire in a fight opens the same pause menu and sets the static paused flag.
        phone.fire();
        assertTrue(phone.game.menuActive);
        assertTrue(GameCanvas.paused);
    }

    @Test
    void helpShowsUntilAKey() throws Exception {
        Phone phone = Phone.start();
        phone.pick(1);
        // Item 1 shows help at phase 50 until a key is pressed. Fire goes back to phase 20.
        assertEquals(50, phone.game.menuPhase);
        Phone.sleep(500);
        assertEquals(50, phone.game.menuPhase);
        phone.fire();
        assertEquals(20, phone.game.menuPhase);
    }

    @Test
    void musicSwitchIsKeptAfterARestart() throws Throwable {
        // keepingRecords points user.home at a new temporary directory, so the file-backed record
        // store starts empty.
        Phone.keepingRecords(() -> {
            Phone phone = Phone.start(true);
            assertTrue(phone.game.soundOn);
            phone.pick(2);
            assertFalse(phone.game.soundOn);
            phone.pick(2);
            assertTrue(phone.game.soundOn);
            // The third pick turns sound off again, and item 4 ends the MIDlet.
            phone.pick(2);
            phone.pick(4);
            phone.waitFor("the MIDlet to end", () -> Sword.instance == null);
            // A new class loader gives fresh statics, so only the record file carries the switch
            // over the restart.
            assertEquals(false, FreshStart.run(MenuTest.class, "soundOnAfterRestart"));
        });
    }

    boolean soundOnAfterRestart() throws Exception {
        return Phone.start(true).game.soundOn;
    }
}
