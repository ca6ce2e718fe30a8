/*
 * Plays rounds through the Phone helper and checks what follows each outcome. A won round shows an
 * image, then a score panel, then the next level's intro, and both screens are timed. Winning the
 * last level leads through the ending to the ranking. Losing a round opens a continue prompt: the
 * first answer replays the same level with the scores reset, and the second returns to the title
 * menu.
 */
package sword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(FreshStart.class)
class RoundTest {
    @Test
    void wonRoundShowsItsImageThenTheScoresThenTheNextLevel() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.opponentChances(100, 0, 100, 100);
        // The opponent takes one exchange before the player wins, so the round ends with one loss
        // counted against the player.
        phone.waitFor("the opponent's win", () -> phone.opponent().wins == 1 && phone.state() == 20);
        phone.winRound();
        assertEquals(200, phone.state());
        long won = phone.lasting("the won image", () -> phone.game.scorePhase == 20);
        assertTrue(won > 2000 && won < 3500, "shown " + won + " ms");
        // 15 for each of the three wins, less 15 for the one lost
        assertEquals(45, phone.game.match.levelScore);
        assertEquals(15, phone.game.match.lostScore);
        assertEquals(30, phone.game.match.total);
        long panel = phone.lasting("the score panel", () -> phone.game.scorePhase == 60);
        // The panel stays between 3.4 and 4.5 seconds before the next intro begins.
        assertTrue(panel >= 3400 && panel < 4500, "shown " + panel + " ms");
        phone.waitFor("the next intro", () -> phone.state() == 18);
        assertEquals(1, phone.game.levelIndex);
        // Moving to level 1 changes the opponent's actor row and clears the player's win count.
        assertEquals(3, phone.opponent().actorRow);
        assertEquals(0, phone.player().wins);
    }

    @Test
    void theLastLevelWonLeadsToTheEndingThenTheRanking() throws Exception {
        Phone phone = Phone.start();
        phone.pick(0);
        phone.waitFor("the round intro", () -> phone.state() == 18);
        // as if the eight levels before had been won
        phone.game.levelIndex = 8;
        // levelIndex is set during the intro, before the fight begins, so the fight runs as level
        // 8.
        phone.waitFor("the fight", () -> phone.state() == 20);
        phone.winRound();
        phone.waitFor("the ending", () -> phone.state() == 9999);
        phone.waitFor("the ranking", () -> phone.state() == 3000);
        assertEquals(0, phone.game.rankCursor);
        // The final level's 45 is recorded as the highest score, and the cursor highlights it.
        assertEquals(45, GameCanvas.rankScores[0]);
    }

    @Test
    void lostRoundAsksToContinueYesReplaysTheLevelNoGoesBackToTheTitle() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.loseRound();
        phone.waitFor("the continue prompt", () -> phone.state() == 2000 && phone.game.continuePhase == 20);
        // The default choice at the prompt is to continue, so fire alone replays level 0 with the
        // opponent's wins and the match total cleared.
        phone.fire();
        phone.waitFor("the level again", () -> phone.state() == 18);
        assertEquals(0, phone.game.levelIndex);
        assertEquals(0, phone.opponent().wins);
        assertEquals(0, phone.game.match.total);

        phone.waitFor("the fight", () -> phone.state() == 20);
        phone.loseRound();
        phone.waitFor("the continue prompt", () -> phone.state() == 2000 && phone.game.continuePhase == 20);
        phone.tap(Canvas.RIGHT);
        assertEquals(1, phone.game.continueChoice);
        phone.fire();
        phone.waitFor("the title menu", () -> phone.state() == 10 && phone.game.menuActive);
    }
}
