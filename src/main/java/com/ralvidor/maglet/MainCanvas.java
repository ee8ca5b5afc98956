/*
 * Game canvas that turns key callbacks into queued GameMidlet events and pauses or resumes the
 * game when it is hidden or shown. When a paused message is configured, the shared pausedHandled
 * flag holds input: presses are dropped, and the next key release resumes the game. The
 * constructor reads the demo, buy-setup and buy-URL app properties once into static fields.
 */
package com.ralvidor.maglet;

import javax.microedition.lcdui.Graphics;

import com.ralvidor.ui.game.BaseGameCanvas;

public final class MainCanvas extends BaseGameCanvas {
    private GameMidlet app;
    private boolean pausedByHide;
    public static boolean menuBuyEnabled = false;
    public static boolean exitBuyEnabled = false;
    public static boolean fullVersion = true;
    public static boolean buyPromptShown = false;
    public static String labelCache = null;
    public static String buyUrl;

    private static String getLocale() {
        return "en-GB";
    }

    public static String getLabel(boolean alternate, String defaultLabel, String alternateLabel) {
        String key = "C2M-Label-" + getLocale();
        String property;
        if ((property = GameMidlet.getInstance().getAppProperty(key)) != null && property.length() != 0) {
            String label;
            // Decode \\uXXXX escapes in the label.
            if ((label = property).indexOf("\\u") > -1) {
                StringBuffer buffer;
                char[] hex;
                int i = 0;
                for(buffer = new StringBuffer(label), hex = new char[4]; i < buffer.length(); ++i) {
                    if (buffer.charAt(i) == '\\' && buffer.charAt(i + 1) == 'u') {
                        buffer.getChars(i + 2, i + 6, hex, 0);
                        buffer.setCharAt(i, (char)Integer.parseInt(new String(hex), 16));
                        buffer.delete(i + 1, i + 6);
                    }
                }

                label = buffer.toString();
            }

            if (label.length() > 16) {
                label = label.substring(0, 16);
            }

            return label.toUpperCase();
        } else {
            return alternate ? alternateLabel : defaultLabel;
        }
    }

    /**
     * Needs a non-empty C2M-BuySetup and a buy URL. The menu case then looks for "menu" in the
     * setup and the exit case for "exit".
     */
    private static boolean isBuyEnabled(boolean inMenu) {
        String setup;
        if ((setup = GameMidlet.getInstance().getAppProperty("C2M-BuySetup")) != null && setup.length() != 0) {
            if (getBuyUrl() == null) {
                return false;
            } else {
                if (inMenu) {
                    if (setup.indexOf("menu") > -1) {
                        return true;
                    }
                } else if (setup.indexOf("exit") > -1) {
                    return true;
                }

                return false;
            }
        } else {
            return false;
        }
    }

    private static String getBuyUrl() {
        String key = "C2M-URL-" + getLocale();
        String url;
        // An empty value counts as absent and gives null.
        return (url = GameMidlet.getInstance().getAppProperty(key)) != null && url.length() != 0 ? url : null;
    }

    public static void collectGarbage() {
        if (!GameConfig.noGarbageCollection) {
            System.gc();
        }
    }

    public MainCanvas() {
        this.pausedByHide = false;
        this.app = GameMidlet.getInstance();
        String demo;
        if ((demo = GameMidlet.getInstance().getAppProperty("C2M-Demo")) != null) {
            // fullVersion is cleared when the trimmed C2M-Demo value has this hash code.
            if (demo.trim().hashCode() == -1039113884) {
                fullVersion = false;
            }
        }

        exitBuyEnabled = isBuyEnabled(false);
        menuBuyEnabled = isBuyEnabled(true);
        buyUrl = getBuyUrl();
    }

    public final Graphics getGraphics() {
        return super.getGraphics();
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // While a paused message waits, presses are not posted.
        if (!GameConfig.pausedMessage || !pausedHandled) {
            GameMidlet.postEventWithPriority(9, keyCode, -1, null, 8);
        }
    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        // The release that dismisses the paused message is consumed. The flag must be cleared
        // before resumeGame, which otherwise returns early.
        if (GameConfig.pausedMessage && pausedHandled) {
            pausedHandled = false;
            super.flushGraphics();
            this.app.resumeGame();
        } else {
            GameMidlet.postEventWithPriority(8, keyCode, -1, (Object)null, 8);
        }

    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
        GameMidlet.postEventWithPriority(10, keyCode, -1, null, 8);
    }

    protected final void hideNotify() {
        // Unless feature12Enabled is set, hiding pauses the game and records that the hide caused
        // it, so showNotify resumes only that pause. With a paused message, resuming is left to
        // the next key release.
        if (!GameConfig.feature12Enabled) {
            if (GameConfig.pausedMessage) {
                pausedHandled = true;
            }
            this.pausedByHide = true;
            this.app.pauseGame();
        }
    }

    protected final void showNotify() {
        if (!GameConfig.feature12Enabled) {
            if (!pausedHandled) {
                if (this.pausedByHide) {
                    this.app.resumeGame();
                    this.pausedByHide = false;
                }

            }
        }
    }
}
