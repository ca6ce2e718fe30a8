/*
 * Drives a running game through the Phone helper to check the ranking table and score upload. A
 * score of 45 must land in the top slot of GameCanvas.rankScores, be highlighted only when it was
 * just earned, and come back unchanged after FreshStart.run starts the game again.
 * rankAfterLevelOne and assertUpload are shared step sequences that wait on game fields instead of
 * sleeping, so each step relies on the state the previous one reached. The upload test runs
 * RankServer with one board place and gives its URL to the phone as a descriptor property, so that
 * the second score it receives is ranked off the board.
 */
package sword;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.sun.net.httpserver.HttpServer;

import stubs.RankServer;

@ExtendWith(FreshStart.class)
class RankingTest {
    /** wins level 1 for 45, loses level 2 and answers No to "Continue ?", which opens the ranking */
    static void rankAfterLevelOne(Phone phone) {
        phone.newGame();
        phone.winRound();
        phone.waitFor("level 2", () -> phone.state() == 20 && phone.game.levelIndex == 1);
        phone.loseRound();
        phone.waitFor("the continue prompt", () -> phone.state() == 2000 && phone.game.continuePhase == 20);
        // RIGHT moves the prompt's choice to the second answer (continueChoice 1, as RoundTest
        // checks), so fire declines to continue.
        phone.tap(Canvas.RIGHT);
        phone.fire();
        phone.waitFor("the ranking", () -> phone.state() == 3000);
    }

    @Test
    void aQualifyingScoreIsInsertedShownSavedAndStillThereAfterARestart() throws Throwable {
        Phone.keepingRecords(() -> {
            Phone phone = Phone.start(true);
            rankAfterLevelOne(phone);
            // Cursor 0 marks the slot that now holds the new 45.
            assertEquals(0, phone.game.rankCursor);
            assertArrayEquals(new int[] { 45, 40, 30, 20, 10 }, GameCanvas.rankScores);
            phone.waitFor("the table", () -> phone.game.rankPhase == 20);
            phone.fire();
            phone.waitFor("the title menu", () -> phone.state() == 10 && phone.game.menuActive);
            // opened from the menu, the table shows the level score once and highlights nothing
            phone.pick(3);
            assertEquals(-1, phone.game.rankCursor);
            assertArrayEquals(new int[] { 45, 40, 30, 20, 10 }, GameCanvas.rankScores);
            // The array returned from a separate fresh start must equal the saved table, which
            // shows the score was persisted rather than only held in memory.
            assertArrayEquals(new int[] { 45, 40, 30, 20, 10 }, (int[]) FreshStart.run(RankingTest.class, "rankingAfterRestart"));
        });
    }

    /** opens the ranking from the title menu and lets it close by itself */
    int[] rankingAfterRestart() throws Exception {
        Phone phone = Phone.start(true);
        phone.pick(3);
        assertEquals(-1, phone.game.rankCursor);
        // lasting measures the milliseconds until the condition holds, so the table must close on
        // its own after 7.5 to 9 seconds.
        long shown = phone.lasting("the ranking", () -> phone.game.menuPhase == 70);
        assertTrue(shown > 7500 && shown < 9000, "shown " + shown + " ms");
        return GameCanvas.rankScores;
    }

    @Test
    void uploadShowsTheServersRankOrNotRankedOrTheErrorAndWarnsOfAScoreNotInTheTable() throws Exception {
        int port;
        // Binding port 0 lets the system choose an unused port, and closing the socket releases it
        // for RankServer to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServer server = RankServer.start(port, 1);
        Phone phone = Phone.start(false, "Game-ServiceID: 7", "Game-ScoreURL: http://localhost:" + port + "/ota/UpdateScore?");
        phone.pick(3);
        // No level score exists yet, so the upload is refused locally and the table shows a
        // warning.
        assertUpload(phone, "<警    告>", "分數未進入排行榜", "無法上傳");

        rankAfterLevelOne(phone);
        // The server's list for service 7 is empty, so 45 ranks first.
        assertUpload(phone, "上傳成功", "您的成績排行為", "第 1 名");
        // another player sends a higher score, and the server's one place is taken
        ScoreUploader.submitScore(7, 100);
        phone.pick(3);
        // With 100 stored, the same 45 ranks second; that is past the one board place, so the
        // server sends -2 and the client shows this error.
        assertUpload(phone, "上傳錯誤", "您的成績未能", "進入排行榜.");
        // Stopping with no delay closes the listener, so the next upload gets a connection error
        // instead of a server answer.
        server.stop(0);
        phone.pick(3);
        assertUpload(phone, "上傳錯誤", "連線發生錯誤", "請稍後再做嘗試!");
    }

    /** a key on the ranking, Yes to "是否上傳分數 ?", the answer, a key back to the menu */
    static void assertUpload(Phone phone, String... answer) {
        phone.waitFor("the table", () -> phone.game.rankPhase == 20);
        phone.fire();
        // Each phase is checked straight after fire with no wait, so the prompt and the answer
        // must be in place when fire returns.
        assertEquals(30, phone.game.rankPhase);
        phone.fire();
        assertEquals(35, phone.game.rankPhase);
        assertArrayEquals(answer, phone.game.statusText);
        phone.fire();
        phone.waitFor("the menu", () -> phone.game.menuPhase == 20);
    }
}
