/*
 * Plays sound resources through javax.microedition.media Player objects, or through
 * Manager.playTone beeps when feature68Enabled is set; GameConfig flags decide how players are
 * created, stopped and released. The state field orders the calls: init moves it from 0 to 1,
 * addSound leaves it at 2, playSound sets 4, pausePlayback sets 5, and stop2 returns it to 2.
 * GameConfig must be loaded before init, since allocatePlayers reads its flags. beginPause and
 * endPause set a separate paused flag, which makes pausePlayback stop the sound fully so that
 * resumePlayback replays it.
 */
package com.ralvidor.ralvidorSound;

import com.ralvidor.maglet.GameConfig;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private static Player players[];
    /**
     * -1000 matches no sound index, so the first play in single-player mode always builds a
     * player.
     */
    private static int lastPlayed = -1000;
    private static int capacity; // Max number of sounds.
    private static String sources[];
    private static String mimeTypes[];
    private static volatile int state; // 0 = uninitiated, 1 = initiated
    private static boolean soundEnabled; // true = sound enabled.
    private static int currentSound = -1; // Currently playing sound.
    /**
     * Kept only so that resumePlayback can pass it back to playSound.
     */
    private static int loopCount;
    private static int volume; // passed to the player as the loop count
    private static boolean paused = false;
    private static boolean stoppedWhilePaused = false;
    private static boolean playWhenResumed = false;

    /**
     * In tone mode no array is created, and each method that touches players returns before doing
     * so in that mode. With feature80Enabled, one slot is shared by all sounds.
     */
    private static final void allocatePlayers() {
        if (GameConfig.feature68Enabled) {
            return;
        }
        if (GameConfig.feature80Enabled) {
            players = new Player[1];
        } else {
            players = new Player[sources.length];
        }
    }

    /**
     * The old player is closed only after its replacement is created, so a failed creation leaves
     * the slot as it was. Any error is swallowed, including one from index -1 after a full
     * addSound.
     */
    private static final void createPlayer(int index) {
        int n = index;

        if (GameConfig.feature68Enabled) {
            return;
        }
        if (GameConfig.feature80Enabled) {
            n = 0;
        }
        try {
            Player old = players[n];
            players[n] = Manager.createPlayer("".getClass().getResourceAsStream(sources[index]), mimeTypes[index]);
            if (old != null && old != players[n]) {
                old.close();
            }
        } catch (Throwable t) {
        }
    }

    // Private methods.
    private static void playTone(int note, int duration, int volume) {
        // Clamps the arguments to the configured limits; with note bounds 30 and 70, a note of 80
        // plays as 70.
        if (note > GameConfig.feature68Value2) {
            note = GameConfig.feature68Value2;
        }
        if (note < GameConfig.feature68Value1) {
            note = GameConfig.feature68Value1;
        }
        if (duration < GameConfig.feature68Value3) {
            duration = GameConfig.feature68Value3;
        }
        if (volume > GameConfig.feature68Value4) {
            volume = GameConfig.feature68Value4;
        }
        try {
            Manager.playTone(note, duration, volume);
        } catch (Exception e) {
        }
    }

    private static final void playInternal(int index, int volume) {
        try {
            if (index < 0) {
                return;
            }
            if (GameConfig.feature68Enabled) {
                // Odd indexes give a longer, lower tone (note 40 for 200 ms), and even ones a
                // shorter, higher tone (note 50 for 120 ms).
                if (index % 2 == 1) {
                    playTone(40, 200, 80);
                } else {
                    playTone(50, 120, 70);
                }
                return;
            }
            if (GameConfig.feature82Enabled) {
                stopPlayback(index);
            }

            int n = index;
            if (GameConfig.feature80Enabled) {
                // The shared player is rebuilt only for a different sound, or every time when
                // feature81Enabled is set, since stopPlayback then closes it.
                if (lastPlayed != index || GameConfig.feature81Enabled) {
                    createPlayer(index);
                }
                n = 0;
                lastPlayed = index;
            }

            if (GameConfig.feature78Enabled) {
                players[n].realize();
            }
            if (GameConfig.feature77Enabled) {
                players[n].prefetch();
            }

            if (GameConfig.feature74Enabled) {
                try {
                    VolumeControl volumeControl = (VolumeControl) ((Controllable) players[n])
                            .getControl("javax.microedition.media.control.VolumeControl");
                    if (volumeControl != null) {
                        volumeControl.setLevel(GameConfig.feature74Value);
                    }
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
            // -1 means looping
            if (GameConfig.feature83Enabled && volume == -1) {
                // With feature83Enabled, an endless request becomes 999 repeats; otherwise the
                // value reaches setLoopCount unchanged.
                players[n].setLoopCount(999);
            } else {
                players[n].setLoopCount(volume);
            }
            players[n].start();
        } catch (Throwable t) {
            System.out.println("Exception in play part 2: = " + t);
        }
    }

    /*
     * An internal method to stop and reset the player of the given sound
     */
    private static final void stopPlayback(int index) {
        if (GameConfig.feature68Enabled) {
            return;
        }
        int n = index;
        if (GameConfig.feature80Enabled) {
            n = 0;
        }
        if (players[n] == null) {
            return;
        }
        // Volume drops to 0 before stopping; playInternal restores feature74Value on the next
        // start.
        if (GameConfig.feature74Enabled) {
            try {
                VolumeControl volumeControl = (VolumeControl) ((Controllable) players[n])
                        .getControl("javax.microedition.media.control.VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(0);
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
        try {
            players[n].stop();
            if (GameConfig.feature79Enabled) {
                players[n].deallocate();
            }
            // Closing releases the shared player, and resetting lastPlayed forces playInternal to
            // rebuild it.
            if (GameConfig.feature80Enabled && GameConfig.feature81Enabled) {
                players[n].close();
                players[n] = null;
                lastPlayed = -1000;
            }
        } catch (Exception e) {
            // don't say anything here!
        }
    }

    private static final void stopSound(int index) {
        stopPlayback(index);
    }

    // Internal methods for pausing music.
    private static final void stopCurrent() {
        stopPlayback(currentSound);
    }

    private static final void restartCurrent() {
        playInternal(currentSound, volume);
    }

    // Public methods.
    public static final void init(int quantity) {
        // Only the first call takes effect; later calls keep the existing sources.
        if (state != 0) {
            return;
        }
        capacity = quantity;
        sources = new String[quantity];
        mimeTypes = new String[quantity];
        allocatePlayers();
        state = 1;
    }

    public static final int addSound(String src) {
        if (state != 1 && state != 2) {
            return -1;
        }
        state = 1; // 1 = incomplete (adding sounds to buffer)
        int i = 0;
        int pos = -1;
        // Takes the first empty slot; when all capacity slots are used, pos stays -1 and -1 is
        // returned.
        while (i < capacity) {
            if (sources[i] == null) {
                sources[i] = src;
                // The type comes from a substring of the name, and a name matching none of these
                // leaves the MIME type null.
                if (src.indexOf(".mid") != -1) {
                    mimeTypes[i] = "audio/midi";
                } else if (src.indexOf(".wav") != -1) {
                    mimeTypes[i] = "audio/x-wav";
                } else if (src.indexOf(".mp3") != -1) {
                    mimeTypes[i] = "audio/mpeg";
                }
                pos = i;
                break;
            }
            i++;
        }
        createPlayer(pos);
        state = 2; // 2 = complete (done adding sounds to buffer)
        return pos;
    }

    public static final void playSound(int newIndex, int newVolume, int newLoop) {
        // Stops any current sound first, which also brings state 4 or 5 back to 2 so that the
        // check below can pass.
        stop2();
        if (state != 2 || !soundEnabled) {
            return;
        }
        currentSound = newIndex;
        volume = newVolume;
        loopCount = newLoop;
        playInternal(newIndex, newVolume);
        // State becomes 4 even if playInternal caught an error.
        state = 4;
    }

    public static final void stop2() {
        if (state != 4 && state != 5) {
            return;
        }
        stopPlayback(currentSound);
        state = 2;
    }

    public static final void pausePlayback() {
        if (state != 4) {
            return;
        }
        // During a pause, the sound is stopped outright and marked for replay by resumePlayback.
        if (paused) {
            stoppedWhilePaused = true;
            stop2();
            playWhenResumed = true;
            return;
        }
        // Otherwise the player is only stopped and currentSound is kept, so that resumePlayback
        // can restart it from state 5.
        stopCurrent();
        state = 5;
    }

    public static final void resumePlayback() {
        // Replays a sound that was stopped during a pause once the pause has ended; in state 5 it
        // restarts the stopped player instead.
        if (state == 2 && soundEnabled && !paused && playWhenResumed) {
            playSound(currentSound, volume, loopCount);
            playWhenResumed = false;
        } else if (state == 5 && soundEnabled) {
            restartCurrent();
            state = 4;
        }
    }

    public static final void releaseSound(int index) {
        if (state == 0) {
            return;
        }
        // stop2 resets state to 2 before the player itself is stopped.
        if (index == currentSound) {
            stop2();
        }
        stopSound(index);
    }

    public static final void setEnabled(boolean enable) {
        // Disabling does not stop a playing sound; it only blocks later playSound and
        // resumePlayback calls.
        soundEnabled = enable;
    }

    public static final boolean isEnabled() {
        return soundEnabled;
    }

    public static final void beginPause() {
        paused = true;
    }

    public static final void endPause() {
        paused = false;
        // stop2 acts only if a sound has started since the pausing stop, in state 4 or 5, and that
        // sound is then stopped.
        if (stoppedWhilePaused) {
            stop2();
            stoppedWhilePaused = false;
        }
    }
}
