/*
 * Runs the game's menu screens as a state machine. The static state byte decides whether the
 * shared MenuModel shows one of the item arrays or the ScrollDialog shows text, and every key
 * press, frame update and paint branches on it. onShow rebuilds each item array from the Strings
 * tables and picks the first screen: a first-run sound prompt, a load error, a remembered screen,
 * or the main menu. handleKey maps raw keys to cursor movement, handleSelect, the back key or the
 * exit key. Quitting passes through a status dialog or a timed splash screen, which update counts
 * down before exiting the game.
 */
package com.ralvidor.breederscup.context;

import com.ralvidor.bc.BreedersCupBetting;
import com.ralvidor.bc.GameSession;
import com.ralvidor.game.sound.SoundManager;
import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.gamecontext.ContextManager;
import com.ralvidor.lang.Strings;
import com.ralvidor.maglet.Device;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.maglet.OfferState;
import com.ralvidor.ralvidorSound.SoundPlayer;
import com.ralvidor.ui.DrawUtil;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.SpriteSheet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Menu context. The three cursor fields remember where to land when a submenu backs out, and one
 * dialog instance is reused for every text screen.
 */
public final class GameMenu extends BettingContext {

    /**
     * Static, so the first-run sound prompt in onShow appears only once per class load; onShow
     * clears it when it takes that branch.
     */
    public static boolean firstRun = true;

    /**
     * Shared by every list screen. Changing screens swaps its items array and refreshes it rather
     * than making a new model; it is created lazily in onShow and reused on later shows.
     */
    public MenuModel menuModel;
    private String[] mainItems;
    private String[] fallbackItems;
    private String[] profileItems;
    private String[] settingsItems;
    private String[] optionsItems;
    private String[] soundItems;
    private String[] confirmItems;
    private String[] creditsItems;
    private String[] errorItems;
    private String[] quitItems;
    private String[] reportItems;
    private String[] reportValues;

    /**
     * Code of the current screen, static so getState can report it without an instance.
     * HELP_DISPLAY, despite its name, is the delete-saved-game confirmation reached from the
     * profile menu.
     */
    public static byte state;
    private static final byte MAIN_DISPLAY = 0;
    private static final byte OPTIONS_DISPLAY = 1;
    private static final byte SETTINGS_DISPLAY = 2;
    private static final byte SOUND_DISPLAY = 3;
    private static final byte CONFIRM_DISPLAY = 5;
    private static final byte HELP_DISPLAY = 6;
    private static final byte SETTINGS_UPDATE_DISPLAY = 8;
    private static final byte MAIN_LOAD_DISPLAY = 9;
    private static final byte HELP_UPDATE_DISPLAY = 10;
    private static final byte OPTIONS_MENU_DISPLAY = 11;
    private static final byte OPTIONS_UPDATE_DISPLAY = 12;
    private static final byte ERROR_DISPLAY = 17;
    private static final byte QUIT_DISPLAY = 18;
    private static final byte STATUS_MESSAGE_DISPLAY = 19;
    private static final byte SPLASH_DISPLAY = 20;
    private static final byte LOAD_REPORT_DISPLAY = 16;
    private static final byte PROFILE_MENU = 15;

    /**
     * Splash-screen budget in milliseconds; while the splash shows, update subtracts each frame's
     * delta and exits the game once this drops below zero.
     */
    private long timeoutMillis = 2000L;

    SpriteSheet logoImage = null;
    /**
     * Main-menu cursor, saved when leaving the main menu and restored whenever a submenu backs out
     * to it.
     */
    private int savedCursor;
    /**
     * Settings-menu cursor, restored when the sound list or the reset-score confirmation returns
     * to settings.
     */
    private int settingsCursor;
    /**
     * Profile-menu cursor, restored when the delete confirmation returns to the profile menu.
     */
    private int mainCursor;
    private ScrollDialog dialog = new ScrollDialog();
    private String helpText;
    /**
     * Together with pendingStateValue and pendingCursor, lets onShow resume a given screen instead
     * of the main menu. The flag is cleared as soon as it is used, and only HELP_UPDATE_DISPLAY
     * gets its cursor back.
     */
    private static boolean hasPendingState = false;
    private static byte pendingStateValue;
    private static int pendingCursor;
    /**
     * Alert sound used for key feedback on devices that support alerts but not tones.
     */
    private static AlertType alertType = AlertType.INFO;

    /**
     * Prepares the menu on each show: loads sounds and shared resources, rebuilds every item
     * array, then chooses the first screen. The arrays are rebuilt on every show, so the offer
     * entry follows the current OfferState.
     */
    public final void onShow(int extra) {
        SoundManager.loadSounds();
        MenuModel.init();

        ScrollDialog.initialize(BreedersCupBetting.getInstance(), null);
        if(menuModel == null) {
            menuModel = new MenuModel();
        }
        MenuModel.clearDisplay();
        BaseScreen.setLeftCaption(Strings.optionText[9]);
        BaseScreen.setCaptionFlags(true, false);

        // The label must be set before mainItems is built, because handleSelect spots the offer
        // entry by comparing against this same reference.
        OfferState.label = OfferState.choose(OfferState.busy, Strings.menuText[30], Strings.menuText[31]);
        // With the offer disabled the main menu has six entries. With it enabled there are seven,
        // and the offer label sits just before the exit entry, which stays last.
        if(!OfferState.enabled) {
            mainItems = new String[] {
                Strings.menuText[23],
                Strings.menuText[2],
                Strings.menuText[24],
                Strings.menuText[17],
                Strings.menuText[5],
                Strings.optionText[9]
            };
        } else {
            // add a status item to the menu
            mainItems = new String[] {
                Strings.menuText[23],
                Strings.menuText[2],
                Strings.menuText[24],
                Strings.menuText[17],
                Strings.menuText[5],
                OfferState.label,
                Strings.optionText[9]
            };
        }

        // profile menu items
        profileItems = new String[] {
            Strings.menuText[7],
            Strings.menuText[6],
            Strings.optionText[11]
        };

        // Profile menu without its resume entry. showSecondaryMenu uses it when data is not loaded
        // or an offer is busy, so resuming is only offered with loaded data and no busy offer.
        fallbackItems = new String[] {
            Strings.menuText[6],
            Strings.optionText[11]
        };

        // settings 
        settingsItems = new String[] {
            Strings.menuText[11],
            Strings.menuText[18],
            Strings.optionText[11]
        };

        // sound settings 
        soundItems = new String[] {
            Strings.menuText[12],
            Strings.menuText[13]
        };

        // credits 
        creditsItems = new String[] {
            Strings.menuText[25],
            Strings.optionText[11]
        };

        // record report
        reportItems = new String[] {
            Strings.menuText[27],
            ""
        };
        // Same length as reportItems (two). It is filled only when the record report opens, and
        // index 1 then holds the formatted best score.
        reportValues = new String[reportItems.length];

        // options
        optionsItems = new String[] {
            Strings.menuText[8],
            Strings.menuText[10],
            Strings.optionText[11]
        };

        // confirmation
        confirmItems = new String[] {
            Strings.optionText[2],
            Strings.optionText[1]
        };

        // quit menu
        quitItems = new String[] {
            Strings.optionText[5],
            Strings.optionText[4]
        };

        // help text
        String buttonName = Strings.messageText[1];
        // Help text is built by concatenation. Each pair of instructions is formatted around a
        // name: messageText[0] and [4] around messageText[1], then messageText[0] and [7] around
        // messageText[3].
        helpText = Strings.format(Strings.messageText[0], buttonName);
        helpText += Strings.format(Strings.messageText[4], buttonName);
        helpText += Strings.messageText[8];

        String fullScreenLabel = Strings.messageText[3];
        helpText += Strings.format(Strings.messageText[0], fullScreenLabel);
        helpText += Strings.format(Strings.messageText[7], fullScreenLabel);

        String addOnEvent = Strings.messageText[12];
        helpText += Strings.format(Strings.messageText[9], addOnEvent);

        // determine initial state
        if(firstRun) {
            // First run: sound is forced on but at volume 0, and the on/off list opens as the
            // SETTINGS_UPDATE_DISPLAY prompt. Up and down are ignored there, and select leaves it
            // for the main menu.
            SoundPlayer.setEnabled(true);
            SoundManager.setVolume(0);
            menuModel.items = soundItems;
            menuModel.refresh();
            menuModel.setTitle(Strings.menuText[11]);
            state = SETTINGS_UPDATE_DISPLAY;
            firstRun = false;
        } else if(extra == -1237284816 && BettingContext.betting.initialized) {
            errorItems = new String[] {
                Strings.optionText[1]
            };
            state = ERROR_DISPLAY;
            menuModel.items = errorItems;
            menuModel.setTitle("Error Loading Game");
            menuModel.refresh();
            menuModel.cursor = 0;
            BettingContext.betting.initialized = false;
        } else if(hasPendingState) {
            // return to pre-show state
            hasPendingState = false;
            // Restores a remembered screen. HELP_UPDATE_DISPLAY rebuilds the credits list at its
            // old cursor; any other value falls back to the main menu.
            state = pendingStateValue;
            switch(state) {
                case HELP_UPDATE_DISPLAY:
                    menuModel.items = creditsItems;
                    menuModel.setTitle(Strings.menuText[24]);
                    menuModel.refresh();
                    menuModel.cursor = pendingCursor;
                    break;
                default:
                    showMainMenu();
            }
        } else {
            showMainMenu();
        }
        // Starts the theme whenever sound is enabled. On the first-run path firstRun is already
        // false here, so the theme plays at the volume 0 just set.
        if(SoundPlayer.isEnabled() && !firstRun) {
            SoundManager.playSound(SoundManager.themeId, -1);
        }
    }

    public static byte getState() {
        return state;
    }

    /**
     * Frees the dialog and menu resources that onShow loads; onShow loads them again, so hide and
     * show must stay paired.
     */
    public final void onHide() {
        ScrollDialog.release();
        MenuModel.releaseResources();
    }

    /**
     * Short key-click feedback. It plays nothing when sound or feedback is off, two tones when the
     * device supports tones, and otherwise the INFO alert sound.
     */
    private static void playAlertSound() {

        if(Device.soundDisabled) {
            return;
        }
        if(Device.feedbackDisabled) {
            return;
        }
        
        if(Device.tonesSupported) {   
            try {
                Manager.playTone(Device.toneNote, 100, Device.toneVolume);
                // The second tone is five semitones above the first (MIDI note numbers) and uses
                // the device's configured length. A MediaException from either tone is caught, so
                // feedback cannot abort a menu action.
                Manager.playTone(Device.toneNote + 5, Device.toneLength, Device.toneVolume);
            } catch (MediaException mediaexception) {
                return;
            }
            return;
        }
        // Reached only on devices without tone support.
        if(Device.alertsSupported) {
            Display display = Display.getDisplay(Maglet.getInstance());
            alertType.playSound(display);
        }
    }

    /**
     * Maps the raw key through Maglet and dispatches it. Up and down (1, 6) move the cursor except
     * on the two sound screens, left and right (2, 5) always move it, 8 selects, 29 and 30 go
     * back, and 31 is the offer/exit key. Always returns true, so every key counts as handled.
     */
    public final boolean handleKey(int keyCode) {
        int key = ((Maglet) betting).mapKey(keyCode);
        switch (key) {
            case 1:    // handle cursor movement
                if(state != SOUND_DISPLAY && state != SETTINGS_UPDATE_DISPLAY) {
                    moveCursor(0, -1);
                }
                break;
            case 6:
                if(state != SOUND_DISPLAY && state != SETTINGS_UPDATE_DISPLAY) {
                    moveCursor(0, 1);
                }
                break;
            // Left moves like up because moveCursor sums both axes, so (-1, 0) is one step up. On
            // the sound screens these are the only keys that change the choice.
            case 2:
                moveCursor(-1, 0);
                break;
            case 5:
                moveCursor(1, 0);
                break;
            case 8:
               handleSelect();
                break;
            case 29:
            case 30:
                switch(state) {
                    case MAIN_DISPLAY:
                        // On the main menu, back opens the quit confirmation instead of leaving,
                        // and the cursor is kept for coming back.
                        savedCursor = menuModel.cursor; // exit button moves cursor to quit option.
                        menuModel.cursor = (menuModel.items.length - 1);
                        menuModel.reset();
                        menuModel.setTitle(Strings.optionText[30]);
                        menuModel.items = quitItems;
                        menuModel.refresh();
                        state = QUIT_DISPLAY;
                        break;
                    // Submenus opened from the main menu go back to it with titles cleared and the
                    // saved main cursor.
                    case OPTIONS_DISPLAY:
                    case SETTINGS_DISPLAY:
                    case HELP_UPDATE_DISPLAY:
                        // break back to main display.
                        showMainMenu();
                        menuModel.setTitle("");
                        menuModel.setSubtitle("");
                        menuModel.cursor = savedCursor;
                        ((Maglet) betting).requestRepaint();
                        break;
                    case QUIT_DISPLAY: {
                        showMainMenu();
                        menuModel.setTitle("");
                        menuModel.setSubtitle("");
                        menuModel.cursor = savedCursor;
                        ((Maglet) betting).requestRepaint();
                        break;
                    }
                    // Back from the delete confirmation returns to the profile menu, not to the
                    // main menu.
                    case HELP_DISPLAY: {
                        // show profile menu
                        showSecondaryMenu();
                        menuModel.setSubtitle(Strings.menuText[23]);
                        menuModel.cursor = mainCursor;
                        ((Maglet) betting).requestRepaint();
                        break;
                    }
                    case PROFILE_MENU: {
                        showMainMenu();
                        menuModel.setTitle("");
                        menuModel.setSubtitle("");
                        menuModel.cursor = savedCursor;
                        ((Maglet) betting).requestRepaint();
                        break;
                    }
                    
                    // The text dialogs never change menuModel.items, so setting the state alone
                    // shows the options list again.
                    case OPTIONS_MENU_DISPLAY:
                    case OPTIONS_UPDATE_DISPLAY:
                        // pop menu
                        state = OPTIONS_DISPLAY;
                        ((Maglet) betting).requestRepaint();
                        break;

                    // The same holds for the record report: the credits list is still in the
                    // model.
                    case LOAD_REPORT_DISPLAY:
                        // pop menu
                        state = HELP_UPDATE_DISPLAY;
                        ((Maglet) betting).requestRepaint();
                        break;

                    // The reset-score confirmation goes back to settings at the saved settings
                    // cursor.
                    case CONFIRM_DISPLAY:
                        // pop menu
                        menuModel.items = settingsItems;
                        menuModel.refresh();
                        state = SETTINGS_DISPLAY;
                        menuModel.setSubtitle(Strings.menuText[2]);
                        menuModel.cursor = settingsCursor;
                        ((Maglet) betting).requestRepaint();
                        break;
                    // Back on the splash skips the countdown and exits at once.
                    case SPLASH_DISPLAY:
                        betting.exitGame();
                        break;
                    // Closing the version or status dialog: if the offer was accepted, the game
                    // moves to the splash and then exits; otherwise it returns to the main menu.
                    case MAIN_LOAD_DISPLAY:
                    case STATUS_MESSAGE_DISPLAY:
                        if(OfferState.accepted) {
                            startSplash();
                        } else {
                            state = MAIN_DISPLAY;
                            ((Maglet) betting).requestRepaint();
                        }
                        break;
                    // Back from the sound list applies the highlighted choice, matched by
                    // reference: menuText[12] mutes, while menuText[13] (like [16]) sets volume 3
                    // and restarts the theme. Nothing is applied while sound is disabled or on
                    // first run.
                    case SOUND_DISPLAY:
                        String menuItem = menuModel.items[menuModel.cursor];
                        if (SoundPlayer.isEnabled() && !firstRun) {
                            if (menuItem == Strings.menuText[12]) {
                                SoundManager.setVolume(0);
                            } else if (menuItem == Strings.menuText[14]) {
                                SoundManager.setVolume(1);
                                SoundManager.playSound(SoundManager.themeId, -1);
                            } else if (menuItem == Strings.menuText[15]) {
                                SoundManager.setVolume(2);
                                SoundManager.playSound(SoundManager.themeId, -1);
                            } else if (menuItem == Strings.menuText[16] || menuItem == Strings.menuText[13]) {
                                SoundManager.setVolume(3);
                                SoundManager.playSound(SoundManager.themeId, -1);
                            }
                        }
                        menuModel.items = settingsItems;
                        menuModel.refresh();
                        state = SETTINGS_DISPLAY;
                        menuModel.setSubtitle(Strings.menuText[2]);
                        menuModel.cursor = settingsCursor;
                        ((Maglet) betting).requestRepaint();
                        break;
                }
                break;

            // Exit key. It works only on the status dialog when the offer is enabled, or on the
            // splash when it prompts for exit and no offer is busy. Maglet.exitAction is copied
            // from OfferState before sound pauses and the game exits.
            case 31:
                if(state == STATUS_MESSAGE_DISPLAY || state == SPLASH_DISPLAY) {
                    if((OfferState.enabled && state == STATUS_MESSAGE_DISPLAY)
                            || (OfferState.exitPrompt && state == SPLASH_DISPLAY && !OfferState.busy)) {
                        Maglet.exitAction = OfferState.exitAction;
                        SoundManager.pauseAll();
                        betting.exitGame();
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Every return to the main menu passes through here, so an accepted offer always diverts to
     * the status dialog instead of the list.
     */
    private void showMainMenu() {
        menuModel.items = mainItems;
        menuModel.refresh();
        state = MAIN_DISPLAY;
        if(OfferState.accepted) {
            showStatusDialog();
        }
    }

    /**
     * Shows the offer status in the dialog, titled with the offer label. Not busy gives
     * menuText[34]; busy but not accepted gives [35]; busy and accepted gives [36] if the offer is
     * enabled, else [33].
     */
    private void showStatusDialog() {
        state = STATUS_MESSAGE_DISPLAY;
        dialog.open((byte) 0, 1);
        String message;
        String item = OfferState.label;
        if(OfferState.busy) {
            if(OfferState.accepted) {
                if(OfferState.enabled) {
                    message = Strings.menuText[36];
                } else {
                    message = Strings.menuText[33];
                }
            } else {
                message = Strings.menuText[35];
            }
        } else {
            message = Strings.menuText[34];
        }
        System.out.println(message);
        dialog.setTitle(item);
        dialog.setText(message);
        ((Maglet) betting).requestRepaint();
    }

    /**
     * Opens the profile menu; see fallbackItems for when the resume entry is left out.
     */
    private void showSecondaryMenu() {
        if(!betting.isDataLoaded() || OfferState.busy) {
            menuModel.items = fallbackItems;
        } else {
            menuModel.items = profileItems;
        }
        menuModel.refresh();
        state = PROFILE_MENU;
    }

    /**
     * Always returns true. Dialog screens pass the raw axes to the dialog's scroll. List screens
     * step the cursor once per unit of x+y; for example key 5 gives (1, 0), an offset of 1 and one
     * moveDown.
     */
    private boolean moveCursor(int xAxis, int yAxis) {
        int offset = (xAxis + yAxis);
        if(isDialogState(state)) {
            dialog.onScroll(xAxis, yAxis);
        } else {
            if(offset < 0) {
                for(int i = offset; i < 0; ++i) {
                    menuModel.moveUp();
                }
            } else {
                for(int i = 0; i < offset; ++i) {
                    menuModel.moveDown();
                }
            }
            MenuModel.refreshSelection();
            
            // On the two sound screens, moving the cursor previews the choice at once. All sound
            // pauses, then menuText[12] mutes, or the matching volume is set and the theme
            // restarts; the loudest choice also plays the alert tones.
            if(state == SOUND_DISPLAY || state == SETTINGS_UPDATE_DISPLAY) {
                String menuItem = menuModel.items[menuModel.cursor];
                SoundManager.pauseAll();
                if (menuItem == Strings.menuText[12]) {
                    SoundManager.setVolume(0);
                } else if (menuItem == Strings.menuText[14]) {
                    SoundManager.setVolume(1);
                    SoundManager.playSound(SoundManager.themeId, -1);
                } else if (menuItem == Strings.menuText[15]) {
                    SoundManager.setVolume(2);
                    SoundManager.playSound(SoundManager.themeId, -1);
                } else if (menuItem == Strings.menuText[16] || menuItem == Strings.menuText[13]) {
                    playAlertSound();
                    SoundManager.setVolume(3);
                    SoundManager.playSound(SoundManager.themeId, -1);
                }
                
            }
        }
        return true;
    }

    /**
     * Static because it touches only static state. It pauses sound so the splash stays silent
     * while update counts it down.
     */
    private static void startSplash() {
        state = SPLASH_DISPLAY;
        SoundManager.pauseAll();
    }

    /**
     * Acts on the highlighted entry of the current screen. Entries are matched with == against
     * Strings entries, which works because each item array holds those very references; a copied
     * or rebuilt string would match nothing and do nothing.
     */
    private void handleSelect() {
        String menuItem = menuModel.items[menuModel.cursor];

        switch(state) {
            // The error screen has a single entry, so any select clears it and returns to the main
            // menu.
            case ERROR_DISPLAY:
                MenuModel.clearDisplay();
                showMainMenu();
                return;
            case QUIT_DISPLAY:
                // Confirming quit with a busy offer marks the offer accepted and shows the status
                // dialog, and closing that dialog later leads to the splash. Without a busy offer
                // the splash starts directly.
                if(menuItem == Strings.optionText[4]) {
                    SoundManager.pauseAll();
                    if(OfferState.busy) {
                        OfferState.accepted = true;
                        showStatusDialog();
                    } else {
                        startSplash();
                    }
                } else {
                    // back to main menu
                    showMainMenu();
                    menuModel.setTitle("");
                    menuModel.setSubtitle("");
                    menuModel.cursor = savedCursor;
                    ((Maglet) betting).requestRepaint();
                }
                return;
            case MAIN_DISPLAY: {

                // Saved before any branch, so every submenu can return to this entry.
                savedCursor = menuModel.cursor;

                if(menuItem == Strings.menuText[23]) {
                    playAlertSound();
                    menuModel.reset();
                    showSecondaryMenu();
                    return;
                }

                if(menuItem == Strings.menuText[17]) {
                    playAlertSound();
                    menuModel.reset();
                    menuModel.items = optionsItems;
                    menuModel.refresh();
                    state = OPTIONS_DISPLAY;
                    return;
                }

                if(menuItem == Strings.menuText[2]) {
                    playAlertSound();
                    menuModel.reset();
                    menuModel.items = settingsItems;
                    menuModel.refresh();
                    state = SETTINGS_DISPLAY;
                    return;
                }

                // Version dialog. Its text is the Version property, with menuText[32] appended
                // while an offer is busy, placed into the menuText[20] format.
                if(menuItem == Strings.menuText[5]) {
                    playAlertSound();
                    state = MAIN_LOAD_DISPLAY;
                    dialog.open((byte) 0, 1);
                    String version = ((Maglet) betting).getProperty("Version");
                    String text = OfferState.busy
                            ? version + " " + Strings.menuText[32]
                            : version;
                    text = Strings.format(Strings.menuText[20], text);
                    dialog.setText(text);
                    dialog.setTitle(Strings.menuText[5]);
                    ((Maglet) betting).requestRepaint();
                    return;
                }

                // Present only when the offer is enabled, and matched against the same label
                // reference stored in mainItems.
                if(menuItem == OfferState.label) {
                    playAlertSound();
                    showStatusDialog();
                    return;
                }

                if(menuItem == Strings.menuText[24]) {
                    playAlertSound();
                    menuModel.reset();
                    menuModel.items = creditsItems;
                    menuModel.refresh();
                    state = HELP_UPDATE_DISPLAY;
                    return;
                }

                // The exit entry leads to the same quit confirmation as the back key.
                if(menuItem == Strings.optionText[9]) {
                    playAlertSound();

                    menuModel.reset();
                    menuModel.setTitle(Strings.optionText[30]);
                    menuModel.items = quitItems;
                    menuModel.refresh();
                    state = QUIT_DISPLAY;
                    return;
                }

                break;
            } // main display handler
            case OPTIONS_DISPLAY: {

                // Offer information dialog. Its text is messageText[15] followed by
                // messageText[20], formatted with the label plus a busy or idle suffix, or with an
                // empty string when the offer is disabled.
                if(menuItem == Strings.menuText[8]) {
                    playAlertSound();
                    state = OPTIONS_UPDATE_DISPLAY;
                    dialog.open((byte) 0, 4);
                    String title = Strings.messageText[15];
                    String text = OfferState.enabled
                            ? (OfferState.label + (OfferState.busy ? Strings.messageText[22]
                            : Strings.messageText[21])) : "";

                    text = title + Strings.format(Strings.messageText[20], text);
                    dialog.setText(text);
                    dialog.setTitle(Strings.menuText[8]);
                    ((Maglet) betting).requestRepaint();
                    return;
                }

                // Help dialog showing the text assembled in onShow.
                if(menuItem == Strings.menuText[10]) {
                    playAlertSound();
                    state = OPTIONS_MENU_DISPLAY;
                    dialog.open((byte) 0, 4);
                    dialog.setText(helpText);
                    dialog.setTitle(Strings.menuText[10]);
                    ((Maglet) betting).requestRepaint();
                    return;
                }

                if(menuItem == Strings.optionText[11]) {
                    // > pop menu
                    showMainMenu();
                    menuModel.setTitle("");
                    menuModel.setSubtitle("");
                    menuModel.cursor = savedCursor;
                    ((Maglet) betting).requestRepaint();
                    return;
                }
                break;
            } // options menu handler
            case CONFIRM_DISPLAY: {
                // Only optionText[1] resets the best score to 0 and saves the session; either
                // answer returns to settings.
                if(menuItem == Strings.optionText[1]) {
                    GameSession.bestScore = 0;
                    GameSession.getInstance().save();
                }
                menuModel.items = settingsItems;
                menuModel.refresh();
                state = SETTINGS_DISPLAY;
                menuModel.setSubtitle(Strings.menuText[2]);
                menuModel.cursor = settingsCursor;
                ((Maglet) betting).requestRepaint();
                break;
            } // end confirm menu handler
            case PROFILE_MENU: {

                // Kept so the delete confirmation can return to this entry.
                mainCursor = menuModel.cursor;
                // Resume: flags PlayContext to load the saved game, then switches to the game
                // context.
                if(menuItem == Strings.menuText[7]) {
                    playAlertSound();
                    PlayContext.resumeSaved = true;
                    ContextManager.switchTo(-1237284816);
                    return;
                }

                if(menuItem == Strings.menuText[6]) {
                    playAlertSound();
                    // With loaded data and no busy offer, a new game first asks for confirmation
                    // (the HELP_DISPLAY state); otherwise it starts at once.
                    if(BettingContext.betting.isDataLoaded() && !OfferState.busy) {
                        menuModel.reset();
                        menuModel.setTitle(Strings.menuText[19]);
                        menuModel.items = confirmItems;
                        menuModel.refresh();
                        state = HELP_DISPLAY;
                        return;
                    }
                    exitToGame();
                    return;
                }

                if(menuItem == Strings.optionText[11]) {
                    // > pop menu
                    showMainMenu();
                    menuModel.setTitle("");
                    menuModel.setSubtitle("");
                    menuModel.cursor = savedCursor;
                    ((Maglet) betting).requestRepaint();
                    return;
                }
                break;

            } // end profile menu handler
            case SETTINGS_DISPLAY: {

                // Kept so the sound list and the reset-score confirmation can return to this
                // entry.
                settingsCursor = menuModel.cursor;
                if(menuItem == Strings.menuText[11]) {
                    menuModel.reset();
                    menuModel.items = soundItems;
                    menuModel.refresh();
                    state = SOUND_DISPLAY;
                    // Highlights the current setting: entry 1 for any non-zero volume, entry 0 for
                    // mute. For example, volume 2 selects index 1.
                    menuModel.selectIndex(SoundManager.volume != 0 ? 1 : 0);
                }

                if(menuItem == Strings.menuText[18]) {
                    playAlertSound();
                    menuModel.reset();
                    menuModel.items = confirmItems;
                    menuModel.refresh();
                    state = CONFIRM_DISPLAY;
                    return;
                }

                if(menuItem == Strings.optionText[11]) {
                    // > pop menu
                    showMainMenu();
                    menuModel.setTitle("");
                    menuModel.setSubtitle("");
                    menuModel.cursor = savedCursor;
                    ((Maglet) betting).requestRepaint();
                    return;
                }
                break;

            } // settings menu handler
            case HELP_DISPLAY: {

                // Confirmed: hides the menu, deletes record 1 from the game's record store, marks
                // no game as saved, then starts a new game.
                if(menuItem == Strings.optionText[1]) {
                    menuModel.hide();
                    BreedersCupBetting.getInstance().recordStore.deleteRecord(1);
                    BreedersCupBetting.getInstance().setGameSaved(false);
                    exitToGame();
                    return;
                }
                if(menuItem == Strings.optionText[2]) {
                    // return to profile menu
                    showSecondaryMenu();
                    menuModel.setSubtitle(Strings.menuText[23]);
                    menuModel.cursor = mainCursor;
                    ((Maglet) betting).requestRepaint();
                    return;
                }
                break;
            } 
            // Select on the sound list only returns to settings. Unlike the back key it applies no
            // volume; the cursor preview has already set one.
            case SOUND_DISPLAY: {
                menuModel.items = settingsItems;
                menuModel.refresh();
                state = SETTINGS_DISPLAY;
                menuModel.setSubtitle(Strings.menuText[2]);
                menuModel.cursor = settingsCursor;
                ((Maglet) betting).requestRepaint();
                return;
            }
            // Ends the first-run sound prompt and keeps the volume set by the preview.
            case SETTINGS_UPDATE_DISPLAY: {
                menuModel.hide();
                showMainMenu();
                return;
            }
            case HELP_UPDATE_DISPLAY: {

                // Record report: a two-column dialog pairing reportItems with reportValues. Row
                // two shows the best score formatted by TextUtil.appendMoney in its shared buffer,
                // which is cleared first so no earlier text leaks in.
                if(menuItem == Strings.menuText[25]) {
                    playAlertSound();
                    state = LOAD_REPORT_DISPLAY;
                    dialog.open((byte) 2, 4);
                    dialog.setTitle(Strings.menuText[25]);

                    reportValues[0] = "";
                    TextUtil.textBuffer.clear();
                    TextUtil.appendMoney(GameSession.bestScore, false, true, 0);
                    reportValues[1] = TextUtil.textBuffer.toString();

                    dialog.setColumns(reportItems, reportValues);
                    ((Maglet) betting).requestRepaint();
                    return;
                }
                if(menuItem == Strings.optionText[11]) {
                    showMainMenu();
                    menuModel.setTitle("");
                    menuModel.setSubtitle("");
                    menuModel.cursor = savedCursor;
                    ((Maglet) betting).requestRepaint();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Starts a fresh game and switches to the context code that onShow also checks.
     */
    private void exitToGame() {
        BettingContext.game.startNewGame(false);
        ((Maglet) betting).requestRepaint();
        ContextManager.switchTo(-1237284816);
    }

   
    /**
     * Draws the splash (black fill, centered logo, optional exit captions), a dialog, or the menu
     * list, plus a blinking busy notice on the main menu. Always returns true.
     */
    public final boolean paintCanvas(Graphics2 g) {
        if(state == SPLASH_DISPLAY) {
            g.setColor(0x0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The logo is loaded on the first splash paint, after the menu resources are freed,
            // and kept for later frames.
            if(logoImage == null) {
                MenuModel.releaseResources();
                logoImage = SpriteSheet.load("/c2mlogo.png");
            }
            // Centering: a 240-pixel-wide screen with a 180-pixel logo draws at x = (240 - 180) /
            // 2 = 30.
            logoImage.draw(g, (screenWidth - logoImage.width) / 2, (screenHeight - logoImage.height) / 2);
            
            // With an exit prompt pending and no accepted offer, the exit and offer labels are
            // drawn 3 pixels in from the bottom corners, the same pair that key 31 acts on.
            if(OfferState.exitPrompt && !OfferState.accepted) {
                BaseScreen.setCaptionFlags(true, true);
                DrawUtil.drawText(g, TextUtil.defaultFont, Strings.optionText[9],
                        3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                DrawUtil.drawText(g, TextUtil.defaultFont, OfferState.label,
                        screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                BaseScreen.setCaptionFlags(false, false);
            }
        } else {
            if(isDialogState(state)) {
                dialog.paint(g);
            } else {
                MenuModel.drawBackground(g);
                menuModel.paint(g);
            }
            
            if(OfferState.busy && state == MAIN_DISPLAY) {
                // Blinks on a one-second cycle: drawn when the clock's milliseconds mod 1000 are
                // below 500. For example a time ending in 1234 (234) shows it and one ending in
                // 1700 (700) hides it. update keeps repainting in this state so the blink moves.
                if((System.currentTimeMillis() % 1000) < 500) {
                    DrawUtil.drawText(g, TextUtil.defaultFont, Strings.menuText[32], 0, 1, Graphics.TOP | Graphics.LEFT);
                }
            }

        }
        return true;
    }

    /**
     * Screens that show the ScrollDialog instead of the list. Paint, update and moveCursor all
     * branch on this, so any new dialog state must be added here.
     */
    private static boolean isDialogState(byte state) {
        return state == MAIN_LOAD_DISPLAY 
                || state == OPTIONS_UPDATE_DISPLAY
                || state == OPTIONS_MENU_DISPLAY
                || state == LOAD_REPORT_DISPLAY
                || state == STATUS_MESSAGE_DISPLAY;
    }
    
    /**
     * Advances one frame of delTime milliseconds. On the splash it repaints and counts down: with
     * 50 ms frames the 2000 ms budget reaches 0 after 40 frames, which is not below zero, and the
     * 41st frame (-50) exits. Elsewhere only list screens animate, and a busy main menu repaints
     * for its blink.
     */
    public final boolean update(int delTime) {

        if(state == SPLASH_DISPLAY) {
            ((Maglet) betting).requestRepaint();
            timeoutMillis -= delTime;
            if(timeoutMillis < 0)
                betting.exitGame();
        } else {
            if(!isDialogState(state)) {
                menuModel.update(delTime);
            }
            if(OfferState.busy && state == MAIN_DISPLAY) {
                ((Maglet) betting).requestRepaint();
            }
        }
        return true;
    }
    
    /**
     * Delegates unchanged to the base context.
     */
    public final boolean isActive() {
        return super.isActive();
    }
    
    /**
     * Requests a final dialog and screen redraw before the base class tears the context down, and
     * returns the base class's result.
     */
    public final boolean onDestroy() {
        dialog.requestRedraw();
        ((Maglet) betting).requestRepaint();
        return super.onDestroy();
    }
}
