/*
 * Drives fights on the real MIDlet through Phone, each test in a fresh class loader.
 * opponentChances fixes the opponent's behaviour: chances of 0 keep it still and 100 force the
 * action. After that the tests press keys and poll the game, player and opponent fields until each
 * expected step appears. Timing rests on wall-clock sleeps and polling, so its bounds leave slack.
 */
package sword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(FreshStart.class)
class FightTest {
    @Test
    void introShowsTheLevelNameForItsDelayThenBothFightersPoseAndTheFightStarts() throws Exception {
        Phone phone = Phone.start();
        phone.pick(0);
        // lasting measures how long introPhase stays 20. The window of 2400 to 3500 ms allows for
        // the 10 ms polling and for frame timing.
        long shown = phone.lasting("the level name box", () -> phone.game.introPhase == 20);
        assertTrue(shown >= 2400 && shown < 3500, "shown " + shown + " ms");
        // Script frames are a base plus facing. Base 16 is the intro and victory pose in
        // LevelData's program.
        assertEquals(16 + phone.player().facing, phone.player().script.frame);
        assertEquals(16 + phone.opponent().facing, phone.opponent().script.frame);
        phone.waitFor("the fight", () -> phone.state() == 20);
        assertEquals(0 + phone.player().facing, phone.player().script.frame);
    }

    @Test
    void playerWalksWithinTheBoundsAndTheKeysPickTheThreeCuts() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.opponentChances(0, 0, 0, 0);
        phone.closeIn();
        Phone.sleep(300);
        // After closeIn and a 300 ms settle, the gap equals exactly the two personal spaces: the
        // walk stops at contact and does not overlap.
        assertEquals(phone.player().personalSpace + phone.opponent().personalSpace, phone.gap());
        phone.hold(Canvas.LEFT, 3000);
        // A 3000 ms hold to the left ends clamped at minX.
        assertEquals(phone.game.minX, phone.player().x);

        // out of reach, so no cut lands: a tap of up is cut 0, of down cut 1, a long press cut 2
        int[] kinds = { 0, 1, 2 };
        // Each cut kind sets its own bit: kind 0 is 0x40000, kind 1 is 0x20000 and kind 2 is
        // 0x10000. 0x70000 masks all three.
        int[] flags = { 0x40000, 0x20000, 0x10000 };
        for (int i = 0; i < 3; i++) {
            int code = phone.game.getKeyCode(i == 0 ? Canvas.UP : Canvas.DOWN);
            phone.game.keyPressed(code);
            // 100 ms is under Input's LONG_PRESS_MS of 400, so it counts as a tap. 600 ms passes
            // it, so the third press of down becomes a long press, cut 2.
            Phone.sleep(i == 2 ? 600 : 100);
            phone.game.keyReleased(code);
            phone.waitFor("the cut", () -> (phone.player().flags & 0x70000) != 0);
            assertEquals(flags[i], phone.player().flags & 0x70000);
            assertEquals(kinds[i], phone.player().attackKind);
            phone.waitFor("the cut to end", () -> (phone.player().flags & 0x70000) == 0);
        }
        // Standing at minX leaves the opponent out of reach, so none of the three cuts scores.
        assertEquals(0, phone.player().wins);
        assertEquals(20, phone.state());
    }

    @Test
    void opponentStepsForwardOrBackAndCutsWhenClose() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        int start = phone.opponent().x;
        // The arguments are attack, guard, move, forward. Move 100 with forward 0 makes every move
        // a step back, which raises x on the opponent's side.
        phone.opponentChances(0, 0, 100, 0);
        phone.waitFor("a step back", () -> phone.opponent().x > start);
        // 4 + facing is the back-step frame.
        assertEquals(4 + phone.opponent().facing, phone.opponent().script.frame);
        phone.opponentChances(0, 0, 100, 100);
        phone.waitFor("the opponent to come close", () -> phone.gap() <= 24);
        phone.opponentChances(100, 0, 0, 0);
        phone.waitFor("the opponent's win", () -> phone.opponent().wins == 1);
    }

    @Test
    void anUnguardedCutScoresAndAGuardedOneOnlyPushesBack() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.opponentChances(0, 0, 0, 0);
        phone.closeIn();
        int x = phone.opponent().x;
        phone.tap(Canvas.UP);
        // State 50 is the one the hit is waited on in.
        phone.waitFor("the hit", () -> phone.state() == 50);
        assertTrue((phone.opponent().flags & 0x400000) != 0);
        // An unguarded cut pushes the opponent 8 pixels back.
        assertEquals(x + 8, phone.opponent().x);
        phone.waitFor("the win", () -> phone.player().wins == 1);
        assertEquals(20, phone.state());

        // the opponent guards a cut while the player is in reach
        phone.opponentChances(0, 100, 0, 0);
        phone.closeIn();
        int y = phone.opponent().x;
        phone.tap(Canvas.UP);
        phone.waitFor("the guard", () -> (phone.opponent().flags & 0x800000) != 0);
        // A guarded cut spawns a bullet with image 72, which the wait calls the spark.
        phone.waitFor("the spark", () -> phone.game.bulletCount > 0 && phone.game.bullets[0].imageId == 72);
        phone.waitFor("the cut to end", () -> (phone.player().flags & 0x70000) == 0);
        // A guarded cut still pushes back the same 8 pixels, but the win count stays at 1.
        assertEquals(y + 8, phone.opponent().x);
        assertEquals(1, phone.player().wins);

        // and the player guards by holding back while the opponent swings
        phone.opponentChances(100, 0, 100, 100);
        int code = phone.game.getKeyCode(Canvas.LEFT);
        // Left is held down until the opponent's cut ends, so the guard lasts through the whole
        // swing.
        phone.game.keyPressed(code);
        phone.waitFor("the player's guard", () -> (phone.player().flags & 0x800000) != 0);
        phone.waitFor("the opponent's cut to end", () -> (phone.opponent().flags & 0x70000) == 0);
        phone.game.keyReleased(code);
        assertEquals(0, phone.opponent().wins);
    }
}
