/*
 * Entry point that receives numbered platform commands and routes drawing, input, ticks, pause and
 * resume to ContextManager. initGame builds the shared data buffer, record store and save buffer,
 * binds the GameSession as context host, switches to the first context and starts a timer with
 * period 60. shutdown drops both singletons, and the save-data flag is forced off whenever device
 * storage is disabled.
 */
package com.ralvidor.bc;

import com.ralvidor.breederscup.context.BettingContext;
import com.ralvidor.game.sound.SoundManager;
import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.gamecontext.ContextManager;
import com.ralvidor.io.DataBuffer;
import com.ralvidor.io.RecordStorage;
import com.ralvidor.maglet.DeviceConfig;
import com.ralvidor.maglet.Maglet;

public class BreedersCupBetting
        extends Maglet {

    public DataBuffer dataStream;
    public RecordStorage recordStore;
    public byte[] saveBuffer;
    public boolean initialized = false;

    private boolean dataLoaded = false;
    private static BreedersCupBetting instance;
    private int lastTickTime;

    public static BreedersCupBetting getInstance() {
        return instance;
    }

    public final boolean handleCommand(int n, int n2, int n3, Object object) {
        switch (n) {
            case 1: {
                return ContextManager.draw(object);
            }
            case 2: {
                return ContextManager.handleInput(n2, n3);
            }
            case 3: {
                // The elapsed time since the previous tick is passed on, and the stored time moves
                // to now for the next one.
                int n4 = (int) Maglet.currentTime();
                boolean bl = ContextManager.tick((int) (Maglet.currentTime() - this.lastTickTime));
                this.lastTickTime = n4;
                return bl;
            }
            case 4: {
                return this.initGame();
            }
            case 5: {
                SoundManager.pause();
                ContextManager.pause();
                this.stopTimer();
                return true;
            }
            case 6: {
                ContextManager.resume();
                // The clock is reset before the timer restarts so time spent paused is not sent as
                // one long tick.
                this.lastTickTime = (int) Maglet.currentTime();
                this.startTimer(60L);
                return true;
            }
            case 7: {
                BreedersCupBetting.shutdown();
                return true;
            }
            case 8: {
                return ContextManager.keyPressed(n2);
            }
            case 9: {
                return ContextManager.keyReleased(n2);
            }
            case 28: {
                return false;
            }
        }
        return false;
    }

    /**
     * instance is set first because GameSession takes its game field from getInstance when it is
     * built, and loadGame uses the buffer and record store made just before.
     */
    protected final boolean initGame() {
        BreedersCupBetting.instance = this;
        TextUtil.loadFonts();
        this.dataStream = new DataBuffer();
        this.recordStore = new RecordStorage("/breedersCupBetting");
        // 25000 bytes matches the limit saveGame resets the buffer to.
        this.saveBuffer = new byte[25000];
        this.dataLoaded = false;
        // A saved game exists when record 1 is present.
        this.dataLoaded = this.recordStore.exists(1);
        BettingContext.init();
        GameSession gameSession = GameSession.getInstance();
        ContextManager.setHost(gameSession);
        ContextManager.switchTo(910198832);
        this.running = true;
        this.startTimer(60L);
        SoundManager.init();
        gameSession.loadGame();
        this.lastTickTime = (int) Maglet.currentTime();
        this.show();
        return true;
    }

    protected static void shutdown() {
        GameSession.getInstance();
        GameSession.clearInstance();
        BreedersCupBetting.instance = null;
    }

    public final void exitGame() {
        SoundManager.stopAll();
        SoundManager.release();
        // Posts code 7, the same code handleCommand answers by calling shutdown.
        Maglet.postEvent(7, 0, 0, null, 15);
    }

    /**
     * Depends on initGame having set instance; after shutdown it is null.
     */
    public static int getScoreLevel() {
        BreedersCupBetting breedersCupBetting = BreedersCupBetting.getInstance();
        return breedersCupBetting.scoreLevel();
    }

    public static int getStatus() {
        BreedersCupBetting breedersCupBetting = BreedersCupBetting.getInstance();
        return breedersCupBetting.status();
    }

    public final boolean isDataLoaded() {
        if (DeviceConfig.storageDisabled) {
            return false;
        }
        return this.dataLoaded;
    }

    public final void setDataLoaded(boolean bl) {
        boolean bl2 = bl;
        if (DeviceConfig.storageDisabled) {
            bl2 = false;
        }
        this.dataLoaded = bl2;
    }
}
