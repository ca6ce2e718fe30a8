/*
 * Checks start-up and the MIDlet life cycle. Loading ends with the progress bar at 100 of 102 and
 * the title menu open at cursor 0. A host pause stops movement, a resume keeps exactly one game
 * loop running, and the menu's exit entry ends the MIDlet and sets GameCanvas.quitting.
 */
package sword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(FreshStart.class)
class StartTest {
    @Test
    void startMeasuresEveryImageThenOpensTitleMenu() throws Exception {
        Phone phone = Phone.start();
        // 99 images measured and one last step, on a bar of 102
        assertEquals(100, phone.game.progress);
        assertEquals(102, phone.game.progressMax);
        assertTrue(phone.game.isInitialized());
        assertTrue(phone.game.titleMenu);
        assertEquals(0, phone.game.menuCursor);
    }

    @Test
    void exitEndsTheMidletAndHostPauseStopsPlay() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.opponentChances(0, 0, 0, 0);
        assertEquals(1, phone.gameLoops());
        phone.hostPause();
        int x = phone.player().x;
        phone.hold(Canvas.RIGHT, 500);
        // Holding RIGHT for 500 ms while paused must leave the player's x unchanged.
        assertEquals(x, phone.player().x);
        phone.hostResume();
        // Resuming reuses the existing loop instead of starting a second one.
        assertEquals(1, phone.gameLoops());
        phone.hold(Canvas.RIGHT, 500);
        assertTrue(phone.player().x > x);

        phone.softKey();
        // The soft key opens the menu, and entry 4 exits, which clears Sword.instance.
        phone.pick(4);
        phone.waitFor("the MIDlet to end", () -> Sword.instance == null);
        assertTrue(GameCanvas.quitting);
    }
}
