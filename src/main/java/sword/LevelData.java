package sword;

/**
 * The game data: nine levels, each the player against one opponent, the fighters' tables, the
 * backdrop, the help page, the default ranking and the animation program.
 */
class LevelData {
    static int tickDivisor = 1;

    static int helpPage = 0;
    static final String[] helpTitles = { "遊戲說明" };
    // line 0 stays blank under the title
    static final String[] helpLines = {
        "",
        "左右: 前進 / 後退",
        "上: 上段斬",
        "下或5: 中段斬",
        "長按下或5: 重斬",
        "對手出招時後退: 擋",
        "左軟鍵: 選單",
        "先取三勝者過關",
    };

    static final String[] levelNames = {
        "第一關  竹林", "第二關  古寺", "第三關  溪谷",
        "第四關  山道", "第五關  城門", "第六關  雪原",
        "第七關  沙丘", "第八關  火山", "第九關  天守",
    };

    // name, spawn id, left and right bound in tiles
    static final byte[][] levelTable = {
        { 0, 1, 2, 20 }, { 1, 2, 2, 20 }, { 2, 3, 2, 20 },
        { 3, 4, 2, 20 }, { 4, 5, 2, 20 }, { 5, 6, 2, 20 },
        { 6, 7, 2, 20 }, { 7, 8, 2, 20 }, { 8, 9, 2, 20 },
    };

    // spawn id, hit points, actorTable row, tile x, foot y in tiles, facing, script page, frame,
    // animFrame, AI period x2, stride / 2, speed, flags (0x1 the player, 0x2 the opponent's side)
    static final byte[][] spawnTable = {
        { 1, 1, 1, 3, 7, 1, 1, 0, 0, 2, 2, 0, 1 }, { 1, 1, 2, 8, 7, 0, 2, 0, 0, 8, 2, 0, 2 },
        { 2, 1, 1, 3, 7, 1, 1, 0, 0, 2, 2, 0, 1 }, { 2, 1, 3, 8, 7, 0, 2, 0, 0, 8, 2, 0, 2 },
        { 3, 1, 1, 3, 7, 1, 1, 0, 0, 2, 2, 0, 1 }, { 3, 1, 4, 8, 7, 0, 2, 0, 0, 8, 2, 0, 2 },
        { 4, 1, 1, 3, 7, 1, 1, 0, 0, 2, 2, 0, 1 }, { 4, 1, 5, 8, 7, 0, 2, 0, 0, 6, 2, 0, 2 },
        { 5, 1, 1, 3, 7, 1, 1, 0, 0, 2, 2, 0, 1 }, { 5, 1, 6, 8, 7, 0, 2, 0, 0, 6, 2, 0, 2 },
        { 6, 1, 1, 3, 7, 1, 1, 0, 0, 2, 2, 0, 1 }, { 6, 1, 7, 8, 7, 0, 2, 0, 0, 6, 2, 0, 2 },
        { 7, 1, 1, 3, 7, 1, 1, 0, 0, 2, 2, 0, 1 }, { 7, 1, 8, 8, 7, 0, 2, 0, 0, 4, 2, 0, 2 },
        { 8, 1, 1, 3, 7, 1, 1, 0, 0, 2, 2, 0, 1 }, { 8, 1, 9, 8, 7, 0, 2, 0, 0, 4, 2, 0, 2 },
        { 9, 1, 1, 3, 7, 1, 1, 0, 0, 2, 2, 0, 1 }, { 9, 1, 10, 8, 7, 0, 2, 0, 0, 4, 2, 0, 2 },
    };

    // row 1 the player, rows 2..10 the opponents of levels 1..9: -, wins to take the round, half
    // width, personal space, attack ranges 0..2 (half tiles), attack, guard, move and forward
    // chances for the outer, middle and inner band (percent), overlay frame, strength
    static final byte[][] actorTable = {
        null,
        { 1, 3, 2, 2, 7, 6, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 2, 3, 2, 2, 7, 6, 5, 10, 10, 10, 10, 10, 10, 60, 40, 30, 90, 50, 30, 0, 0 },
        { 3, 3, 2, 2, 7, 6, 5, 15, 15, 15, 12, 12, 12, 60, 40, 30, 90, 50, 30, 0, 0 },
        { 4, 3, 2, 2, 7, 6, 5, 20, 20, 20, 15, 15, 15, 60, 40, 30, 90, 50, 30, 0, 0 },
        { 5, 3, 2, 2, 7, 6, 5, 20, 20, 20, 20, 20, 20, 70, 50, 30, 90, 50, 30, 0, 0 },
        { 6, 3, 2, 2, 7, 6, 5, 25, 25, 25, 22, 22, 22, 70, 50, 30, 90, 50, 30, 0, 0 },
        { 7, 3, 2, 2, 7, 6, 5, 25, 25, 25, 25, 25, 25, 70, 50, 30, 90, 50, 30, 0, 0 },
        { 8, 3, 2, 2, 7, 6, 5, 30, 30, 30, 28, 28, 28, 80, 50, 30, 90, 50, 30, 0, 0 },
        { 9, 3, 2, 2, 7, 6, 5, 30, 30, 30, 32, 32, 32, 80, 50, 30, 90, 50, 30, 0, 0 },
        { 10, 3, 2, 2, 7, 6, 5, 35, 35, 35, 35, 35, 35, 80, 50, 30, 90, 50, 30, 0, 0 },
    };

    // per script frame, where the overlay and the strength image go; no fighter here has either
    static final short[][] frameOffsetTable = {};
    static final short[][] spriteTable = {};

    // image ids of the three tile rows, 12 pixels wide, and the rows' heights
    static final byte[][] tileData = {
        { 41, 42, 43, 44, 41, 42, 43, 44, 41, 42, 43, 44, 41, 42, 43, 44, 41, 42, 43, 44, 41, 42 },
        { 45, 46, 47, 48, 49, 50, 45, 46, 47, 48, 49, 50, 45, 46, 47, 48, 49, 50, 45, 46, 47, 48 },
        { 51, 52, 53, 54, 55, 56, 51, 52, 53, 54, 55, 56, 51, 52, 53, 54, 55, 56, 51, 52, 53, 54 },
    };
    static final int[] tileOffsetTable = { 40, 32, 24 };

    static final String[] defaultRankNames = { "劍聖", "劍豪", "劍客", "劍士", "學徒" };
    static final int[] defaultRankScores = { 40, 30, 20, 10, 5 };
    static final int[] defaultRankLevels = { 9, 7, 5, 3, 1 };

    // The animation program, in ScriptRunner's op codes: page 1 the player on sheet 21, page 2
    // the opponent on sheet 22, both cut into 32x32 cells and drawn with their feet at the origin.
    // Frames 0 idle, 2 and 4 the forward and back step, 6, 8 and 10 the three attacks, 12 guard,
    // 14 hit, 16 intro and victory pose, 18 lost; each plus facing. The ones the game waits for
    // end in OP_LOOP, the others run again from the start.
    static final byte[] playerIdle = { 3, 21, 32, 32, 6, -16, -32, 4, 0, 5, 6, 4, 1, 127, 119 };
    static final byte[] playerStep = { 3, 21, 32, 32, 6, -16, -32, 4, 2, 5, 2, 4, 3, 127, 119 };
    static final byte[] playerAttack0 = { 3, 21, 32, 32, 6, -16, -32, 4, 4, 5, 4, 127, 113 };
    static final byte[] playerAttack1 = { 3, 21, 32, 32, 6, -16, -32, 4, 5, 5, 4, 127, 113 };
    static final byte[] playerAttack2 = { 3, 21, 32, 32, 6, -16, -32, 4, 6, 5, 6, 127, 113 };
    static final byte[] playerGuard = { 3, 21, 32, 32, 6, -16, -32, 4, 7, 5, 6, 127, 113 };
    static final byte[] playerHit = { 3, 21, 32, 32, 6, -16, -32, 4, 8, 5, 6, 127, 113 };
    static final byte[] playerPose = { 3, 21, 32, 32, 6, -16, -32, 4, 9, 5, 10, 127, 127, 113 };
    static final byte[] playerLost = { 3, 21, 32, 32, 6, -16, -32, 4, 10, 5, 10, 127, 113 };
    static final byte[] opponentIdle = { 3, 22, 32, 32, 6, -16, -32, 4, 0, 5, 6, 4, 1, 127, 119 };
    static final byte[] opponentStep = { 3, 22, 32, 32, 6, -16, -32, 4, 2, 5, 2, 4, 3, 127, 119 };
    static final byte[] opponentAttack0 = { 3, 22, 32, 32, 6, -16, -32, 4, 4, 5, 4, 127, 113 };
    static final byte[] opponentAttack1 = { 3, 22, 32, 32, 6, -16, -32, 4, 5, 5, 4, 127, 113 };
    static final byte[] opponentAttack2 = { 3, 22, 32, 32, 6, -16, -32, 4, 6, 5, 6, 127, 113 };
    static final byte[] opponentGuard = { 3, 22, 32, 32, 6, -16, -32, 4, 7, 5, 6, 127, 113 };
    static final byte[] opponentHit = { 3, 22, 32, 32, 6, -16, -32, 4, 8, 5, 6, 127, 113 };
    static final byte[] opponentPose = { 3, 22, 32, 32, 6, -16, -32, 4, 9, 5, 10, 127, 127, 113 };
    static final byte[] opponentLost = { 3, 22, 32, 32, 6, -16, -32, 4, 10, 5, 10, 127, 113 };

    static final byte[][][] program = {
        null,
        { playerIdle, playerIdle, playerStep, playerStep, playerStep, playerStep,
          playerAttack0, playerAttack0, playerAttack1, playerAttack1, playerAttack2, playerAttack2,
          playerGuard, playerGuard, playerHit, playerHit, playerPose, playerPose, playerLost, playerLost },
        { opponentIdle, opponentIdle, opponentStep, opponentStep, opponentStep, opponentStep,
          opponentAttack0, opponentAttack0, opponentAttack1, opponentAttack1, opponentAttack2, opponentAttack2,
          opponentGuard, opponentGuard, opponentHit, opponentHit, opponentPose, opponentPose, opponentLost, opponentLost },
    };
}
