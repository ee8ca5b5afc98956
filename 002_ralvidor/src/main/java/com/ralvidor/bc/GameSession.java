/*
 * Holds the state of one betting game, namely score, best score, current race and day, and
 * supplies a GameContext for each numeric context id. A new game starts with 500 points and builds
 * the race from the schedule's current event in CalendarData; addScore clamps winnings and stores
 * any new best score right away. Two records hold the data: record 2 for sound and best score, and
 * record 1 for the running game, which saveGame writes and restoreGame reads before switching back
 * to the saved context. All of them share the game's single DataBuffer and save buffer, so a save
 * or load must finish before the next begins.
 */
package com.ralvidor.bc;

import com.ralvidor.bc.calendar.CalendarData;
import com.ralvidor.bc.calendar.WeekdayNames;
import com.ralvidor.breederscup.context.BetMenuContext;
import com.ralvidor.breederscup.context.BettingContext;
import com.ralvidor.breederscup.context.BettingScreen;
import com.ralvidor.breederscup.context.ContextAccess;
import com.ralvidor.breederscup.context.GameMenu;
import com.ralvidor.breederscup.context.IntroContext;
import com.ralvidor.breederscup.context.PayoutContext;
import com.ralvidor.breederscup.context.PlaceContext;
import com.ralvidor.breederscup.context.ResultContext;
import com.ralvidor.breederscup.context.TimedContext;
import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.bc.util.Utilities;
import com.ralvidor.racedata.DataLoader;
import com.ralvidor.racedata.HorseTable;
import com.ralvidor.racedata.Race;
import com.ralvidor.racedata.Schedule;
import com.ralvidor.gamecontext.ContextManager;
import com.ralvidor.gamecontext.GameContext;
import com.ralvidor.io.DataBuffer;

import java.io.IOException;

public final class GameSession {

    public int score = -1;

    public int raceSeed;

    public int raceDay;

    public BettingListMenu uiPanel;
    public static Utilities utility = new Utilities();
    public boolean saveFlagged = false;
    public Race scoreboard;

    public int dayIndex;
    public static int bestScore = 0;

    public int rankingRank;
    public boolean fromSave;

    public static boolean soundOn = true;

    private static GameSession instance;

    public static boolean sessionFlag = false;

    private BetMenuContext bonusContext;

    private BettingScreen seasonContext;

    private TimedContext rankContext;

    private PlaceContext placeContext;

    private PayoutContext dateContext;

    private GameMenu oddsContext;

    private IntroContext payoutContext;

    private ResultContext resultContext;

    /**
     * Taken from BreedersCupBetting when this object is built, so the session must be created
     * after initGame sets the instance.
     */
    BreedersCupBetting game = BreedersCupBetting.getInstance();

    public int slot = 0;

    private DataBuffer stateStream;

    public boolean gameLoaded = false;

    public int tierCount = 4;

    public int placeCount = 3;

    public int counter = 0;

    /**
     * Lower bounds of the five score levels; getLevelIndex returns the highest one reached.
     */
    public final int[] scoreThresholds = new int[]{0, 2000, 10000, 50000, 500_000};

    /**
     * Scans all thresholds and keeps the last one met: 12000 passes 0, 2000 and 10000, so the
     * result is 2. A negative score returns 0.
     */
    public final int getLevelIndex(int score) {
        int tierIndex = 0;
        int[] levels = scoreThresholds;
        for (int i = 0; i < levels.length; i++) {
            if (score >= levels[i]) {
                tierIndex = i;
            }
        }
        return tierIndex;
    }

    // Settings record (2): sound flag and best score.
    public final boolean saveScore() {
        DataBuffer output = game.dataStream;
        // The settings record is limited to 64 bytes.
        output.reset(game.saveBuffer, 0, 64);
        output.writeBoolean(soundOn);
        output.writeInt(bestScore);
        if (output.error != null) {
            System.out.println("*************************************");
            System.out.println(new StringBuffer().append("Error save score data:").append(output.error).toString());
            System.out.println("*************************************");
            return false;
        }
        try {
            game.recordStore.write(2, output.data, 0, output.size);
            return true;
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Error saving game data:").append(exception).toString());
        }
        return false;
    }

    public final boolean loadGame() {
        // A read of 0 bytes means no settings record, and the current sound flag and best score
        // stay as they are.
        int data = game.recordStore.read(2, game.saveBuffer, 0);
        if (data == 0) {
            return false;
        }
        stateStream = game.dataStream;
        stateStream.reset(game.saveBuffer, 0, data);
        soundOn = stateStream.readBoolean();
        try {
            bestScore = stateStream.readInt();
        } catch (IOException e) {
        }
        if (stateStream.error == null) {
            return true;
        }
        return false;
    }

    // Game record (1): score, flag and, inside a race context, the running race.
    public final boolean saveGame() {
        DataBuffer output = game.dataStream;
        output.reset(game.saveBuffer, 0, 25000);
        output.writeVarInt(score);
        output.writeBoolean(saveFlagged);
        int ctx = ContextManager.currentId();
        switch (ctx) {
            case 766879465:
            case 766879475:
                output.writeVarInt(ctx);
                output.writeBoolean(true);
                output.writeVarInt(rankingRank);
                scoreboard.save(output);
                break;
            case 2107385376:
            case 2107385395:
                // Both ids of this pair are saved as the first, so restoreGame only needs to
                // handle 2107385376.
                output.writeVarInt(2107385376);
                output.writeBoolean(true);
                output.writeVarInt(rankingRank);
                scoreboard.save(output);
                break;
            default:
                break;
        }
        if (output.error != null) {
            System.out.println("*************************************");
            System.out.println(new StringBuffer().append("Error save score data:").append(output.error).toString());
            System.out.println("*************************************");
            return false;
        }
        try {
            game.recordStore.write(1, output.data, 0, output.size);
            game.setDataLoaded(true);
            return true;
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Error saving game data:").append(exception).toString());
        }
        return false;
    }

    /**
     * Starts a new game first, so any field the record does not hold keeps its new-game value.
     * slot stays 0 on every early return and becomes 1 only after the whole record has been read.
     */
    public final boolean restoreGame() {
        startNewGame(false);
        gameLoaded = true;
        slot = 0;
        int data = game.recordStore.read(1, game.saveBuffer, 0);
        if (data == 0) {
            return false;
        }
        stateStream = game.dataStream;
        stateStream.reset(game.saveBuffer, 0, data);
        score = stateStream.readVarInt();
        saveFlagged = stateStream.readBoolean();
        if (stateStream.error != null) {
            return false;
        }
        int id = stateStream.readVarInt();
        switch (id) {
            case 766879465:
            case 766879475:
                if (stateStream.readBoolean()) {
                    rankingRank = stateStream.readVarInt();
                    if (stateStream.error != null) {
                        return false;
                    }
                    // initRanking builds a new Race for the saved day, and the saved race state is
                    // loaded into it afterwards.
                    initRanking(rankingRank);
                    scoreboard.load(stateStream);
                    if (stateStream.error != null) {
                        return false;
                    }
                }
                break;
            case 2107385376:
                if (stateStream.readBoolean()) {
                    rankingRank = stateStream.readVarInt();
                    if (stateStream.error != null) {
                        return false;
                    }
                    initRanking(rankingRank);
                    scoreboard.load(stateStream);
                    if (stateStream.error != null) {
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        // The context switch comes after the race is loaded so the new context sees it; for any
        // other id no switch is made.
        switch (id) {
            case 766879465:
            case 766879475:
                TextUtil.initLayout();
                ContextManager.switchTo(id);
                break;
            case 2107385376:
                TextUtil.initLayout();
                ContextManager.switchTo(id);
                break;
            default:
                break;
        }
        slot = 1;
        if (stateStream.error == null) {
            return true;
        }
        return false;
    }

    /**
     * Registers itself as the singleton, which getInstance relies on since it discards the new
     * object's reference. bestScore goes back to 0 until loadGame reads the stored value.
     */
    public GameSession() {
        GameSession.instance = this;
        uiPanel = new BettingListMenu();
        rankContext = new TimedContext();
        placeContext = new PlaceContext();
        dateContext = new PayoutContext();
        oddsContext = new GameMenu();
        bonusContext = new BetMenuContext();
        payoutContext = new IntroContext();
        resultContext = new ResultContext();
        seasonContext = new BettingScreen();
        GameSession.bestScore = 0;
    }

    public static GameSession getInstance() {
        if (GameSession.instance == null) {
            new GameSession();
        }
        return GameSession.instance;
    }

    public static void clearInstance() {
        GameSession.instance = null;
    }

    public final boolean canContinue() {
        return true;
    }

    /**
     * Answers per context id; ids not listed give false.
     */
    public final boolean checkCondition(int n, int type) {
        switch (type) {
            case -1237284816:
                return true;
            case 613618837:
            case 910198832:
                return ContextAccess.isAvailable(n);
            case 766879475:
                return true;
            case 910193493:
                return false;
            case 2107385376:
            case 2107385395:
                return BetMenuContext.isDemo();
            default:
                break;
        }
        return false;
    }

    /**
     * Maps each context id to its context object built in the constructor, and any other id to
     * null.
     */
    public final GameContext getContext(int type) {
        switch (type) {
            case -1237284816:
                return payoutContext;
            case 613618837:
                return oddsContext;
            case 766879465:
                return dateContext;
            case 766879475:
                return placeContext;
            case 910193493:
                return resultContext;
            case 910198832:
                return rankContext;
            case 2107385376:
                return bonusContext;
            case 2107385395:
                return seasonContext;
        }
        return null;
    }

    public final void flushContext() {
        BettingContext.refresh();
    }

    /**
     * Resets score, flags and schedule, then derives the race seed and weekday from the calendar
     * table of the current event.
     */
    public final void startNewGame(boolean fromBundle) {
        score = 500;
        saveFlagged = false;
        fromSave = fromBundle;
        HorseTable.clearFlags();
        Schedule.init();
        // The event's entry points to its roster; the count stored one short past the roster start
        // sets how far along the seed is read.
        short roster = DataLoader.readShort(CalendarData.data, Schedule.currentEvent() * 2);
        short count = DataLoader.readShort(CalendarData.data, roster + 1);
        raceSeed = DataLoader.readShort(CalendarData.data, roster + count);
        raceDay = WeekdayNames.weekday(raceSeed, 0);
        computeDay();
        rankingRank = 0;
        initRanking(rankingRank);
        scoreboard.reset();
    }

    // Score is clamped to 0..99999999; a new best score is stored at once.
    public final void addScore(long payout) {
        // A loss larger than the score leaves 0; negative payouts never reach the best-score
        // check.
        if (payout < 0) {
            if (score < -payout) {
                score = 0;
                return;
            }
            score = (int) (score + payout);
            return;
        }
        // payout is a long, so the sum is computed in long arithmetic and cannot wrap before the
        // clamp.
        if (score + payout > 99999999) {
            score = 99999999;
        } else {
            score = (int) (score + payout);
        }
        // <= also saves when the score ties the best.
        if (bestScore <= score) {
            bestScore = score;
            saveScore();
        }
    }

    /**
     * Builds a fresh Race for the given day of the current event, replacing the previous one.
     */
    public final void initRanking(int day) {
        int track = Schedule.currentEvent();
        int id = CalendarData.raceIdOf(track, 0, day);
        scoreboard = new Race(id);
        scoreboard.reset();
    }

    private void computeDay() {
        dayIndex = CalendarData.dayOf(Schedule.currentEvent(), 0);
    }

}
