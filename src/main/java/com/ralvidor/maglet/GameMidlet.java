/*
 * Runs the game as a MIDlet whose single game thread drains a weighted, prioritised EventQueue and
 * routes each event first to a ScreenManager and then, once that finishes, to the subclass through
 * dispatchEvent. Other threads, such as canvas key callbacks and lifecycle calls, only post
 * events, mark screen rectangles dirty or change flags, and then wake the thread through wakeLock.
 * drawLock guards the dirty rectangle, and stateLock serialises handler calls with pause and
 * destroy. Between events the loop turns a pending dirty rectangle into a redraw event and fires
 * due timer and tick events. initGame must run before events flow, because it queues the start
 * event and starts the thread.
 */
package com.ralvidor.maglet;

import java.io.InputStream;

import com.ralvidor.ralvidorSound.SoundPlayer;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.ScreenManager;
import com.ralvidor.ui.game.BaseGameCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    // Queue weight of each event type.
    private static final int[] eventWeights = {
            2, 1, 2, 2, 1, 1, 1, 1,
            8, 8, 8, 8, 8, 8, 2, 4,
            1, 1, 1, 8, 2, 8, 8, 8,
            2, 8, 8, 8, 8, 2, 2, 2,
            2, 2, 2, 2, 2, 2
    };

    ScreenManager screenManager;

    /**
     * Startup phase: 0 before the first start event, 2 while the ScreenManager handles events, and
     * 8 once the subclass does; only advanceState moves it.
     */
    private static byte gameState;

    public static final int totalEventWeight;

    private static final Object wakeLock;
    private static final Object keyLock;
    private static final Object drawLock;
    static final Object stateLock;

    protected MainCanvas canvas;
    public Graphics2 graphics;

    private boolean started;
    private boolean running;
    boolean gameStarted = false;

    public boolean ready;

    private boolean timerEnabled;
    private boolean tickActive;

    private long timerDelay;

    private boolean dirty;
    int dirtyX;
    int dirtyY;
    int dirtyWidth;
    int dirtyHeight;

    /**
     * Sixteen timer slots indexed by slot number; timerDeadline holds the base time, and the slot
     * next fires one period after it.
     */
    private boolean[] timerActive = new boolean[16];
    private boolean[] timerRepeat = new boolean[16];
    private long[] timerPeriod = new long[16];
    private long[] timerDeadline = new long[16];
    private int[] timerArgs = new int[16];
    private boolean timerCancelled;

    private long tickInterval;
    private long nextTickTime;

    /**
     * Counts nested run calls; a call beyond the first requests a redraw instead of showing the
     * canvas again.
     */
    private int runDepth;
    private static GameMidlet instance;

    private int frameCount;
    private Thread gameThread;

    public boolean paused;
    public static String platformUrl;
    // While true the canvas shows its save icon (when row 3 of the config asks for it).
    public static boolean saving;
    private static long lastClockRead;
    private static long clockOffset;
    private static char[] charBuffer;

    static {
        gameState = 0;
        int offset = 0;
        for (int i = 0; i < 38; offset += eventWeights[i++]) {
        }
        totalEventWeight = offset;
        wakeLock = new Object();
        keyLock = new Object();
        drawLock = new Object();
        stateLock = new Object();
        platformUrl = null;
        lastClockRead = 0L;
        clockOffset = 0L;
        charBuffer = new char[10];
    }

    public GameMidlet() {
        this.timerCancelled = false;
        this.runDepth = 0;
        this.frameCount = 0;
        this.paused = false;
        // Set first, because the MainCanvas constructor reads app properties through getInstance.
        instance = this;
        applyConfig();
        gameState = 0;
        canvas = new MainCanvas();
        graphics = new Graphics2(canvas.getGraphics());
        graphics.setColor(0);
        graphics.setClip(0, 0, this.getGameWidth(), this.getGameHeight());
        // The queue is sized by the summed weights of all 38 event types.
        EventQueue.init(totalEventWeight);
        screenManager = new ScreenManager();
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    public abstract boolean dispatchEvent(int eventType, int arg1, int arg2, Object payload);

    /**
     * Moves through the phases by deliberate case fall-through. From 0 it lands on 2 and sends the
     * start event (4) to the ScreenManager. From 2 it lands on 8 and sends the start event to the
     * subclass through dispatchEvent. From 8 it only bumps the counter to 9 and returns.
     */
    private void advanceState() {
        ++gameState;
        switch (gameState) {
            case 1:
                ++gameState;
            case 2:
                break;
            case 3:
                ++gameState;
            case 4:
                ++gameState;
            case 5:
                ++gameState;
            case 6:
                ++gameState;
            case 7:
                ++gameState;
            case 8:
                this.dispatchEvent(4, -1, -1, null);
            default:
                return;
        }

        screenManager.processEvent(4, null);
    }

    /**
     * Routes an event by phase. In phase 2 the ScreenManager gets it; when that returns false, the
     * manager gets the stop event (7), is dropped, and the phase advances to 8, which starts the
     * subclass. In phase 8 the subclass gets it. In any other phase nothing handles it and false
     * is returned.
     */
    public final boolean handleEvent(int eventType, int arg1, int arg2, Object payload) {
        boolean result = false;

        switch (gameState) {
            case 2:
                if (!(result = screenManager.processEvent(eventType, payload))) {
                    screenManager.processEvent(7, null);
                    screenManager = null;

                    MainCanvas.collectGarbage();
                    Thread.yield();
                    this.advanceState();
                }
                break;
            case 8:
                result = this.dispatchEvent(eventType, arg1, arg2, payload);
        }

        return result;
    }

    public void run() {
        // A nested call queues a priority-15 redraw of the current graphics; only the first call
        // shows the canvas.
        if (++runDepth > 1) {
            postEventWithPriority(1, -1, -1, graphics, 15);
        }

        if (runDepth == 1) {
            this.showCanvas();
        }

        long startTime = nowMillis();
        boolean result = false;
        long tempTime = 0L;
        int lastEventType = 16;
        long lastTime = nowMillis();
        long delta = nowMillis();
        int flushX = 0;
        int flushY = 0;
        int flushWidth = 0;
        int flushHeight = 0;
        running = true;

        while (running) {
            // While paused, the queue is left alone and the loop checks the flag every 100 ms.
            if (paused) {
                try {
                    Thread.sleep(100L);
                    continue;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            while (true) {
                if (!EventQueue.isEmpty()) {
                    if (paused) {
                        break;
                    }

                    // Types 8, 9 and 10 are posted by key release, press and repeat, so they get
                    // the keypad characters of their key code as payload.
                    EventQueue event = EventQueue.pollLowest();
                    if (event.type == 9 || event.type == 8 || event.type == 10) {
                        event.payload = getKeyChars(event.arg1);
                    }

                    // Redraw, timer and tick events (1, 2, 3) don't count as user activity for the
                    // idle check.
                    if (event.type != 3 && event.type != 2 && event.type != 1) {
                        this.lastActivityTime = System.currentTimeMillis();
                    }

                    lastEventType = event.type;
                    // Key events are dropped until initGame sets ready; other events always go on.
                    if (ready || event.type != 8 && event.type != 9 && event.type != 10) {
                        // The redraw event takes the dirty rectangle and clears the flag under
                        // drawLock, so invalidations made while drawing start a new rectangle and
                        // get their own redraw.
                        if (event.type == 1) {
                            synchronized (drawLock) {
                                flushX = this.dirtyX;
                                flushY = this.dirtyY;
                                flushWidth = this.dirtyWidth;
                                flushHeight = this.dirtyHeight;
                                this.dirty = false;
                            }
                            graphics.setClip(flushX, flushY, flushWidth, flushHeight);
                        }

                        try {
                            // Until the first start event has been processed (gameStarted), only
                            // start events reach the handlers. Event 6, which resumeGame posts,
                            // waits one second before it is handled.
                            if (event.type == 4 || this.gameStarted) {
                                if (event.type == 6) {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (Exception e) {
                                    }
                                }

                                synchronized (stateLock) {
                                    // The first start event moves phase 0 to 2; later ones go
                                    // through handleEvent.
                                    if (event.type == 4 && gameState == 0) {
                                        this.advanceState();
                                        result = true;
                                    } else {
                                        result = this.handleEvent(event.type, event.arg1, event.arg2, event.payload);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            // Any failure in a handler ends the MIDlet: an Alert with the message
                            // is shown and run returns without the cleanup at its end.
                            System.out.println("Exception in processEvent: " + e.getMessage());
                            e.printStackTrace();
                            Display display = Display.getDisplay(this);
                            display.setCurrent(new Alert("Fatal Exception", e.getMessage(), null, null));
                            this.notifyDestroyed();
                            return;
                        }
                    }

                    switch (event.type) {
                        // Pushes only the rectangle taken before drawing to the screen. The flag was
                        // cleared then, so later invalidations start a new rectangle.
                        case 1:
                            canvas.flushGraphics(flushX, flushY, flushWidth, flushHeight);
                            ++this.frameCount;
                            break;
                        // A timer event retires its slot when the timer doesn't repeat or a
                        // cancellation is pending, and removes any further queued event for the
                        // same slot and argument.
                        case 2:
                            if (timerCancelled || !this.timerRepeat[event.arg1]) {
                                synchronized (keyLock) {
                                    this.timerCancelled = false;
                                    this.timerActive[event.arg1] = false;
                                }

                                EventQueue.removeMatching(2, event.arg1, this.timerArgs[event.arg1]);
                            }
                            break;
                        // From here on, all event types reach the handlers; the whole screen is
                        // marked for redraw.
                        case 4:
                            this.invalidateAll();
                            this.lastActivityTime = System.currentTimeMillis();
                            this.gameStarted = true;
                            break;
                        case 5:
                            // If the pause handler returned false, the thread blocks on wakeLock
                            // until a post or invalidate notifies it.
                            if (!result) {
                                synchronized (wakeLock) {
                                    try {
                                        wakeLock.wait();
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                            break;
                        case 7:
                            this.running = false;
                            break;
                        default:
                            break;
                    }

                    // After each event, a pending dirty area is queued as a redraw and due timers
                    // fire, so drawing and timers keep up while events keep arriving.
                    if (running) {
                        this.flushDirty();
                        this.processTimers();
                        continue;
                    }
                    break;
                }

                long time = nowMillis();
                // The queue is empty here; delta is the time since the previous idle pass.
                delta = time - lastTime;
                lastTime = time;
                // Type 16 is posted only when the queue is idle and timerEnabled is set, and not
                // again after a type 16 until timerDelay has passed. This limits it to one per
                // timerDelay while nothing else happens.
                if (EventQueue.isEmpty() && timerEnabled && (lastEventType != 16 || delta >= timerDelay)) {
                    postEventWithPriority(16, -1, -1, null, 1);
                }

                // Sleeps until the nearest timer or tick deadline, capped by timerDelay when
                // enabled. A deadline already due (0 or less) skips the wait, and with no deadline
                // (Long.MAX_VALUE) it waits for a notify. Posting notifies under this same lock,
                // so an event added between the empty check and the wait still wakes the thread.
                synchronized (wakeLock) {
                    this.flushDirty();
                    time = this.processTimers();
                    if (EventQueue.isEmpty()) {
                        try {
                            if (timerEnabled && timerDelay < time) {
                                time = timerDelay;
                            }

                            if (time > 0L) {
                                wakeLock.wait(time);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }
                break;
            }
        }

        // Reached once a stop event (7) clears running. gameStarted is cleared first, so
        // destroyApp here only makes the platform request and doesn't dispatch the stop event.
        --runDepth;
        this.gameStarted = false;
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * Reads the flag under drawLock and, if it is set, queues a redraw at priority 15; the
     * rectangle itself is taken when the redraw event is handled.
     */
    private void flushDirty() {
        boolean flag = false;
        synchronized (drawLock) {
            flag = this.dirty;
        }

        if (flag) {
            postEventWithPriority(1, -1, -1, graphics, 15);
        }
    }

    /**
     * Fires due timers and the tick, and returns milliseconds until the nearest deadline: 0 or
     * less if one was just due, Long.MAX_VALUE if none is active. A repeating timer keeps its
     * phase: with period 100, base 1000 and now 1130, remaining is -30, so the new base is 1130 +
     * (-30 % 100) = 1100 and it next fires at 1200.
     */
    private long processTimers() {
        long time = Long.MAX_VALUE;

        int i;
        long remaining;
        for (i = 0; i < 16; ++i) {
            if (this.timerActive[i]) {
                long deadline = this.timerDeadline[i];
                long period = this.timerPeriod[i];
                remaining = deadline + period - nowMillis();
                if (remaining <= 0L) {
                    postEventWithPriority(2, i, this.timerArgs[i], null, 1);
                    if (this.timerRepeat[i]) {
                        long now = nowMillis();
                        this.timerDeadline[i] = now + remaining % period;
                    } else {
                        this.timerDeadline[i] = Long.MAX_VALUE;
                    }
                }

                if (remaining < time) {
                    time = remaining;
                }
            }
        }

        // The tick uses the same phase arithmetic with tickInterval, and checks the idle timeout
        // before posting the tick event (3).
        if (tickActive) {
            remaining = nextTickTime + tickInterval - nowMillis();
            if (remaining <= 0L) {
                this.checkIdle();
                postEventWithPriority(3, -1, -1, null, 1);
                nextTickTime = nowMillis() + remaining % tickInterval;
            }

            if (remaining < time) {
                time = remaining;
            }
        }

        return time;
    }

    /**
     * An idleTimeout of 0 turns the idle pause off; lastActivityTime is refreshed by non-timer
     * events, held keys and markActivity.
     */
    private long idleTimeout = 0L;
    private boolean idleCheckDisabled;
    private long lastActivityTime;
    private long now;

    public final void setIdleTimeout(long timeoutMs) {
        // Restarting the activity clock keeps a new timeout from firing at once on a stale time.
        idleTimeout = timeoutMs;
        markActivity();
    }

    public final void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Pauses the game when no key is held and no activity has been seen for idleTimeout ms. A
     * timeout of 0 disables it. The activity time is reset while a key is held.
     */
    private final void checkIdle() {
        // With no canvas yet, a key counts as held, so an active idle check only resets the clock.
        int keys = 1;
        if (this.canvas != null) {
            keys = this.canvas.getKeyStates();
        }

        if (idleCheckDisabled)
            return;
        if (idleTimeout == 0)
            return;
        if (keys != 0) {
            lastActivityTime = System.currentTimeMillis();
            return;
        }

        now = System.currentTimeMillis();
        // Past the timeout, the clock is reset so the next pause needs a full timeout again; the
        // game is paused and the paused screen shown only with a paused message configured.
        if (now - lastActivityTime > idleTimeout) {
            lastActivityTime = System.currentTimeMillis();
            if (GameConfig.pausedMessage) {
                BaseGameCanvas.pausedHandled = true;
                this.pauseGame();
                this.canvas.showPaused();
            }
        }
    }

    /**
     * A negative interval throws and 0 cancels ticks. A positive one backdates the base by one
     * interval so the first tick is due at once, and the notify wakes a thread waiting on an older
     * deadline.
     */
    public final void scheduleTicks(long interval) {
        if (interval < 0L) {
            throw new IllegalArgumentException("Invalid TICK event interval.");
        }

        if (interval == 0L) {
            this.cancelTicks();
        } else {
            this.tickInterval = interval;
            nextTickTime = nowMillis() - tickInterval;
            tickActive = true;

            synchronized (wakeLock) {
                wakeLock.notify();
            }
        }
    }

    public final void cancelTicks() {
        // Also removes queued tick events, so none arrive after cancelling.
        tickActive = false;
        EventQueue.removeType(3);
    }

    /**
     * The weight comes from eventWeights by type; notifyAll wakes the game thread if it is
     * waiting.
     */
    public static void postEventWithPriority(int eventType, int arg1, int arg2, Object payload, int priority) {
        EventQueue.add(eventType, arg1, arg2, payload, priority, eventWeights[eventType]);
        synchronized (wakeLock) {
            wakeLock.notifyAll();
        }
    }

    /**
     * Posts at priority 1, the level used for timer, tick and type 16 events; redraw, start and
     * resume use 15, and keys 8.
     */
    public final void postEvent(int eventType, int arg1, int arg2, Object payload) {
        postEventWithPriority(eventType, arg1, arg2, payload, 1);
    }

    /**
     * Clips the rectangle to the screen and merges it into the pending dirty rectangle as their
     * bounding box; empty or fully off-screen rectangles are ignored. Clipping turns x -5, width
     * 20 into x 0, width 15. Merging pending (10,10,20,20) with (25,5,10,10) gives right edge 35
     * and bottom 30, so (10,5,25,25).
     */
    public final void invalidate(int x, int y, int width, int height) {
        if (GameConfig.invalidateEntireScreen) {
            this.invalidateAll();
        } else {
            synchronized (drawLock) {
                if (width <= 0 || height <= 0 || x <= -width || y <= -height || x >= this.getGameWidth() || y >= this.getGameHeight()) {
                    return;
                }

                if (x < 0) {
                    width += x;
                    x = 0;
                }

                if (y < 0) {
                    height += y;
                    y = 0;
                }

                if (width > this.getGameWidth() - x) {
                    width = this.getGameWidth() - x;
                }

                if (height > this.getGameHeight() - y) {
                    height = this.getGameHeight() - y;
                }

                if (this.dirty) {
                    int oldX2 = this.dirtyX + this.dirtyWidth;
                    int oldY2 = this.dirtyY + this.dirtyHeight;
                    int newX2 = x + width;
                    int newY2 = y + height;
                    if (newX2 > oldX2) {
                        oldX2 = newX2;
                    }

                    if (newY2 > oldY2) {
                        oldY2 = newY2;
                    }

                    this.dirtyX = x < this.dirtyX ? x : this.dirtyX;
                    this.dirtyY = y < this.dirtyY ? y : this.dirtyY;
                    this.dirtyWidth = oldX2 - this.dirtyX;
                    this.dirtyHeight = oldY2 - this.dirtyY;
                } else {
                    this.dirtyX = x;
                    this.dirtyY = y;
                    this.dirtyWidth = width;
                    this.dirtyHeight = height;
                }

                this.dirty = true;
            }

            // Wakes the game thread so the redraw is queued without waiting for its next deadline.
            synchronized (wakeLock) {
                wakeLock.notify();
            }
        }
    }

    public final void invalidateAll() {
        synchronized (drawLock) {
            this.dirtyX = 0;
            this.dirtyY = 0;
            this.dirtyWidth = this.getGameWidth();
            this.dirtyHeight = this.getGameHeight();
            this.dirty = true;
        }

        synchronized (wakeLock) {
            wakeLock.notify();
        }
    }

    public final int getGameWidth() {
        return canvas.getWidth();
    }

    public final int getGameHeight() {
        return canvas.getHeight();
    }

    public final int mapKeyToAction(int keyCode) {
        return canvas.getGameAction(keyCode);
    }

    public static InputStream getResourceStream(String resourcePath) {
        GameMidlet midlet = getInstance();
        // The path resolves against the concrete game class.
        InputStream stream = midlet.getClass().getResourceAsStream(resourcePath);
        return stream;
    }

    public final String getProperty(String key) {
        // Maps Version, VERSION or version to MIDlet-Version and Name, NAME or name to
        // MIDlet-Name; any other key is read as an app property unchanged.
        return !"Version".equals(key) && !"VERSION".equals(key) && !"version".equals(key) ? (!"Name".equals(key) && !"NAME".equals(key) && !"name".equals(key) ? this.getAppProperty(key) : this.getAppProperty("MIDlet-Name")) : this.getAppProperty("MIDlet-Version");
    }

    protected final void initGame() {
        dirty = false;
        dirtyY = 0;
        dirtyX = 0;
        dirtyWidth = 1;
        dirtyHeight = 1;

        // Allow key events to be processed.
        ready = true;

        // Disable timers.
        timerEnabled = false;
        timerDelay = 0L;

        // Default TICK interval; ticks stay off until scheduled.
        tickActive = false;
        tickInterval = 83L;
        nextTickTime = nowMillis() - tickInterval;

        // The start event is queued at priority 15 before the thread starts, so it is waiting when
        // the loop begins; the thread is created only once.
        postEventWithPriority(4, -1, -1, (Object) null, 15);

        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

        started = true;
    }

    protected final void startApp() {
        // The first start sets up the game; later starts from the platform act as resumes.
        if (!started) {
            initGame();
        } else {
            resumeGame();
        }
    }

    private void showCanvas() {
        lastActivityTime = System.currentTimeMillis();
        Display display = Display.getDisplay(this);
        display.setCurrent(this.canvas);
    }

    protected final void pauseApp() {
        // Platform pauses take effect only when feature13Enabled is set; with a paused message,
        // the paused screen stays until a key release resumes.
        if (!GameConfig.feature13Enabled) {
            return;
        }
        pauseGame();
        if (GameConfig.pausedMessage) {
            BaseGameCanvas.pausedHandled = true;
            this.canvas.showPaused();
        }
    }

    public final void pauseGame() {
        // Before the first start event has been handled, only the flag is set, which holds the
        // loop; afterwards sound is paused and suspendGame notifies the current handler.
        if (!gameStarted) {
            paused = true;
            return;
        }
        SoundPlayer.beginPause();
        this.suspendGame();
    }

    public final void resumeGame() {
        // Does nothing unless paused, or while a paused message waits for its key release.
        // Otherwise sound resumes. Before the game has started, the flag is cleared and initGame
        // runs if it never has; after that, a resume event (6) is queued at priority 15, and run
        // delays it by one second.
        if (!paused) {
            return;
        }

        if (GameConfig.pausedMessage && BaseGameCanvas.pausedHandled) {
            return;
        }

        SoundPlayer.endPause();
        if (!gameStarted) {
            paused = false;
            if (!started) {
                this.initGame();
            }
        } else {
            paused = false;
            postEventWithPriority(6, 15, -1, null, 15);
        }
    }

    protected final void destroyApp(boolean unconditional) {
        // Opens platformUrl if set, ignoring failures, then sends the stop event (7) to the
        // subclass under stateLock, but only if the game had started.
        if (platformUrl != null) {
            try {
                this.platformRequest(platformUrl);
            } catch (Exception e) {
            }
        }

        if (!gameStarted) {
            return;
        }

        synchronized (stateLock) {
            this.dispatchEvent(7, -1, -1, null);
        }
    }

    public static long nowMillis() {
        long now = System.currentTimeMillis();
        if (lastClockRead != 0L && now - lastClockRead > 0L) {
            clockOffset += 0L;
        }

        lastClockRead = now;
        return now - clockOffset;
    }

    // Characters for a keypad key, NUL-terminated in a shared buffer.
    private static char[] getKeyChars(int keyCode) {
        int i = 0;
        if (keyCode >= 65 && keyCode <= 'Z') {
            keyCode += 32;
        }

        // The keypad letters come first and the second switch appends the digit itself, so key '2'
        // yields a, b, c, 2 and then NUL. '#' yields '#' and a space, '*' yields '*', and other
        // codes give an empty string. Each call overwrites the same static array that earlier
        // events received as their payload.
        switch (keyCode) {
            case 35:
                charBuffer[i++] = '#';
                charBuffer[i++] = ' ';
                break;
            case 42:
                charBuffer[i++] = '*';
                break;
            case '0':
            default:
                break;
            case '1':
                charBuffer[i++] = '.';
                charBuffer[i++] = ',';
                charBuffer[i++] = '@';
                charBuffer[i++] = '_';
                charBuffer[i++] = '-';
                break;
            case '2':
                charBuffer[i++] = 'a';
                charBuffer[i++] = 'b';
                charBuffer[i++] = 'c';
                break;
            case '3':
                charBuffer[i++] = 'd';
                charBuffer[i++] = 'e';
                charBuffer[i++] = 'f';
                break;
            case '4':
                charBuffer[i++] = 'g';
                charBuffer[i++] = 'h';
                charBuffer[i++] = 'i';
                break;
            case '5':
                charBuffer[i++] = 'j';
                charBuffer[i++] = 'k';
                charBuffer[i++] = 'l';
                break;
            case '6':
                charBuffer[i++] = 'm';
                charBuffer[i++] = 'n';
                charBuffer[i++] = 'o';
                break;
            case '7':
                charBuffer[i++] = 'p';
                charBuffer[i++] = 'q';
                charBuffer[i++] = 'r';
                charBuffer[i++] = 's';
                break;
            case '8':
                charBuffer[i++] = 't';
                charBuffer[i++] = 'u';
                charBuffer[i++] = 'v';
                break;
            case '9':
                charBuffer[i++] = 'w';
                charBuffer[i++] = 'x';
                charBuffer[i++] = 'y';
                charBuffer[i++] = 'z';
        }

        switch (keyCode) {
            case 48:
                charBuffer[i++] = '0';
                break;
            case 49:
                charBuffer[i++] = '1';
                break;
            case 50:
                charBuffer[i++] = '2';
                break;
            case 51:
                charBuffer[i++] = '3';
                break;
            case 52:
                charBuffer[i++] = '4';
                break;
            case 53:
                charBuffer[i++] = '5';
                break;
            case 54:
                charBuffer[i++] = '6';
                break;
            case 55:
                charBuffer[i++] = '7';
                break;
            case 56:
                charBuffer[i++] = '8';
                break;
            case 57:
                charBuffer[i++] = '9';
        }

        charBuffer[i] = 0;
        return charBuffer;
    }

    public final void suspendGame() {
        // Sends the pause event (5) to whichever handler owns the current phase and sets paused.
        // In other phases, or when already paused, nothing is sent; a failing pause handler is
        // only logged.
        synchronized (stateLock) {
            if (paused) {
                return;
            }

            try {
                switch (gameState) {
                    case 2:
                        screenManager.processEvent(5, null);
                        paused = true;
                        break;
                    case 8:
                        this.dispatchEvent(5, 15, -1, (Object) null);
                        paused = true;
                        break;
                }
            } catch (Throwable e) {
                System.out.println("Exception in PAUSE processEvent: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // The queue is then cleared except for type 19 events; a pending start (4) or stop (7) is
        // re-posted at priority 15 so pausing doesn't lose it.
        boolean shouldRequeueStart = EventQueue.contains(4);
        boolean shouldRequeueStop = EventQueue.contains(7);
        EventQueue.retainType(19);
        if (shouldRequeueStart) {
            postEventWithPriority(4, -1, -1, null, 15);
        }

        if (shouldRequeueStop) {
            postEventWithPriority(7, -1, -1, null, 15);
        }
    }

    final void applyConfig() {
        // The idle timeout is set only when the configuration loads and feature11Enabled is set.
        if (GameConfig.load()) {
            if (GameConfig.feature11Enabled) {
                setIdleTimeout(GameConfig.feature11Value);
            }
        }
    }
}
