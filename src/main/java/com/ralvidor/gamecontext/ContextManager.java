package com.ralvidor.gamecontext;

import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.bc.sound.SoundController;
import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.maglet.MainCanvas;

/**
 * Static holder for the single active GameContext; index -1 means no context is active.
 */
public final class ContextManager {

    private static int currentIndex = -1;
    private static int requestedIndex = -1;
    private static GameContext currentContext = null;

    private static GameProgress store;
    private static boolean busy = false;
    private static int savedIndex = 0;

    public static void setStore(GameProgress s) {
        store = s;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static void requestIndex(int i) {
        busy = true;
        requestedIndex = i;
        if (currentIndex == -1) {
            transition();
        } else {
            transition();
        }
    }

    /**
     * Returns early without clearing busy when the store is not ready, so keyPressed and
     * keyReleased keep answering true until a later transition completes.
     */
    private static void transition() {
        int prev = currentIndex;
        if (!store.isReady()) {
            return;
        }
        // When the store's check fails, the old context is exited and dropped before the next one
        // is fetched, so both are never held at once.
        boolean exceedLimit = !store.checkCondition(currentIndex, requestedIndex);
        if (!exceedLimit) {
            // This branch dereferences currentContext without a null check, so it relies on a
            // context already being active whenever the check passes.
            currentContext.onExit(requestedIndex);
        } else if (currentContext != null) {
            currentContext.onExit(requestedIndex);
            currentContext = null;
        }
        MainCanvas.collectGarbage();
        // An index with no context resets both indices to -1, leaving the manager with no active
        // index.
        GameContext nextContext = store.getContext(requestedIndex);
        if (nextContext != null) {
            currentIndex = requestedIndex;
            currentContext = nextContext;
            // The new context receives the index it replaced, which is -1 on the first entry.
            currentContext.onEnter(prev);
        } else //requested a non existing context
        {
            requestedIndex = -1;
            currentIndex = -1;
        }
        if (!exceedLimit) {
            MainCanvas.collectGarbage();
        }
        store.flushContext();
        busy = false;
    }

    public static boolean keyPressed(int keyCode) {
        if (busy) {
            return true;
        }
        if (currentContext != null) {
            // Records the index seen here; keyReleased answers false if the context has changed
            // since this call.
            savedIndex = getCurrentIndex();
            return currentContext.keyPressed(keyCode);
        }
        return false;
    }

    public static boolean keyReleased(int keyCode) {
        if (busy) {
            return true;
        }
        if (currentContext != null) {
            // A transition between keyPressed and keyReleased makes this comparison fail and blocks
            // the action.
            if (savedIndex != getCurrentIndex()) {
                return false;
            }
            return currentContext.keyReleased(keyCode);
        }
        return false;
    }

    public static boolean draw(Object o) {
        if (currentContext != null) {
            return currentContext.draw(o);
        }
        return false;
    }

    public static boolean timerFired(int timer, int arg) {
        if (currentContext != null) {
            return GameContext.timerFired();
        }
        return false;
    }

    public static boolean tick(int delta) {
        if (currentContext != null) {
            return currentContext.tick(delta);
        }
        return false;
    }

    public static void pause() {
        // Throws if no context is active, so pause must only run after a successful transition.
        currentContext.pause();
    }

    public static void resume() {
        if (getCurrentIndex() != 1241033552) {
            SoundController.stopSound();
        }
        if (busy) {
            GameMidlet.getInstance().postEvent(28, 507216256, 0, null);
        }
        if (currentContext != null) {
            currentContext.resume();
        }
    }
}
