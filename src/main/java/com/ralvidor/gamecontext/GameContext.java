/*
 * Default screen: input, draw, tick and the static timer hook report true, pause and resume report
 * false, and enter and exit do nothing, so subclasses override only what they need.
 */
package com.ralvidor.gamecontext;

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

    public boolean keyPressed(int keyCode) {
        return true;
    }

    public boolean keyReleased(int keyCode) {
        return true;
    }

    public boolean draw(Object o) {
        return true;
    }

    public static boolean timerFired() {
        return true;
    }

    public boolean tick(int delta) {
        return true;
    }

    /**
     * Hands the id to the manager, which may run onExit and onEnter before returning.
     */
    public static void switchTo(int id) {
        ContextManager.requestIndex(id);
    }

    public boolean pause() {
        return false;
    }

    public boolean resume() {
        return false;
    }
}
