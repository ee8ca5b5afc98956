package com.ralvidor.gamecontext;

/**
 * Base context that allows everything; subclasses override the hooks they need.
 */
public class GameContext {

    protected boolean dirty = false;

    public void onEnter(int prevIndex) {
    }

    public void clearDirty() {
        // just sets dirty to false
        dirty = false;
    }

    public void onExit(int nextIndex) {
    }

    public boolean canExit(int nextIndex) {
        return true;
    }

    public boolean canProceed(int id) {
        return true;
    }

    public boolean accepts(Object o) {
        return true;
    }

    public static boolean isReady() {
        return true;
    }

    public boolean allowsAction(int id) {
        return true;
    }

    /**
     * Routes through ContextManager so onExit and onEnter run around the switch.
     */
    public static void switchTo(int id) {
        ContextManager.requestIndex(id);
    }

    public boolean update() {
        return false;
    }

    public boolean isFinished() {
        return false;
    }
}
