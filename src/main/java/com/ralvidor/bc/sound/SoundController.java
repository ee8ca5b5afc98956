package com.ralvidor.bc.sound;

import com.ralvidor.maglet.GameConfig;
import com.ralvidor.ralvidorSound.SoundPlayer;

/**
 * Loads the game's sound catalog and plays sounds at the selected volume.
 */
public final class SoundController {

    /**
     * Index for the theme sound
     */
    public static int themeSound = -1;
    /**
     * Index for the coin sound
     */
    public static int coinSound = -1;
    /**
     * Index for the call sound
     */
    public static int callSound = -1;
    /**
     * Index for the cash sound
     */
    public static int cashSound = -1;
    /**
     * Index for the roster sound
     */
    public static int rosterSound = -1;
    /**
     * Index for the score board sound
     */
    public static int scoreBoardSound = -1;
    /**
     * Index for the second score board sound
     */
    public static int scoreBoard2Sound = -1;
    /**
     * Spare sound handles
     */
    public static int spareHandle1 = -1, spareHandle2 = -1, spareHandle3 = -1, spareHandle4 = -1, spareHandle5 = -1,
            spareHandle6 = -1, spareHandle7 = -1, spareHandle8 = -1, spareHandle9 = -1, spareHandle10 = -1,
            spareHandle11 = -1, spareHandle12 = -1, spareHandle13 = -1, spareHandle14 = -1, spareHandle15 = -1,
            spareHandle16 = -1, spareHandle17 = -1, spareHandle18 = -1, spareHandle19 = -1;
    /**
     * Index for the exit sound; like the spare handles it is never loaded, so it stays silent.
     */
    public static int exitSound = -1;
    /**
     * Current volume level (0-3), with 0 being mute, and 3 being full volume.
     */
    public static int volume = 0;
    /**
     * Volume values passed to the sound player for each volume level (0-3).
     */
    public static int[] volumeLevels = new int[]{0, 33, 70, 99};
    /**
     * Loop count of the last sound played.
     */
    private static int remainingTime = 0;
    /**
     * Mode passed to the sound player on initialization.
     */
    private static int musicMode = 0;

    static {
        // The mode ends up as 8; it is only read by updateVolume when the sound player is
        // initialized.
        musicMode += 1;

        musicMode += 7;
    }

    /**
     * Path to the call sound midi file
     */
    private static String callSoundPath = "/call_to_post.mid";
    /**
     * Whether the sound catalog is currently loaded
     */
    private static boolean loaded = false;

    /**
     * Initializes the sound player and sets the volume to full if sound is enabled, otherwise to mute.
     */
    public static void updateVolume() {
        // Re-initializing the player resets its enabled state, so the volume level is read back
        // from it rather than kept from before.
        SoundPlayer.init(musicMode);
        if (SoundPlayer.isEnabled()) {
            volume = 3; // full volume
        } else {
            volume = 0; // no volume
        }
    }

    /**
     * Sets the volume level and enables or disables sound playback accordingly.
     *
     * @param vol the volume level (0-3).  If 0 is supplied, sound becomes muted
     */
    public static void setVolume(int vol) {
        // The level indexes volumeLevels in playSound, so it must stay within 0-3 or playback
        // throws.
        volume = vol;
        SoundPlayer.setEnabled(volume != 0);
    }

    /**
     * This method initializes the entire sound catalog.
     */
    public static void loadSounds() {
        // Repeated calls do nothing until unloadSounds clears the flag, so handles are not added
        // twice.
        if (loaded) return;
        if (GameConfig.feature61Enabled) {
            themeSound = SoundPlayer.addSound("/theme.mid");
        }
        if (GameConfig.feature63Enabled) {
            // With value 1 every effect except the call shares the same midi file, but each still
            // gets its own handle.
            if (GameConfig.feature63Value == 1) {
                callSound = SoundPlayer.addSound(callSoundPath);
                coinSound = SoundPlayer.addSound("/coin_single.mid");
                cashSound = SoundPlayer.addSound("/coin_single.mid");
                rosterSound = SoundPlayer.addSound("/coin_single.mid");
                scoreBoardSound = SoundPlayer.addSound("/coin_single.mid");
                scoreBoard2Sound = SoundPlayer.addSound("/coin_single.mid");
            } else {
                callSound = SoundPlayer.addSound(callSoundPath);
                coinSound = SoundPlayer.addSound("/beep.wav");
                cashSound = SoundPlayer.addSound("/cash_register.wav");
                rosterSound = SoundPlayer.addSound("/roster.wav");
                scoreBoardSound = SoundPlayer.addSound("/score_board.wav");
                scoreBoard2Sound = SoundPlayer.addSound("/score_board2.wav");
            }
        }
        loaded = true;
    }

    /**
     * This method unloads the sound catalog.
     */
    public static void unloadSounds() {
        // The flag is cleared first so a later loadSounds always re-adds the catalog.
        loaded = false;
        if (GameConfig.feature61Enabled) {
            SoundPlayer.releaseSound(themeSound);
        }
        if (GameConfig.feature63Enabled) {
            SoundPlayer.releaseSound(callSound);
            SoundPlayer.releaseSound(coinSound);
            SoundPlayer.releaseSound(cashSound);
            SoundPlayer.releaseSound(rosterSound);
            SoundPlayer.releaseSound(scoreBoardSound);
            SoundPlayer.releaseSound(scoreBoard2Sound);
        }
    }

    /**
     * Plays the sound with the given index at the current volume, if sound is enabled.
     *
     * @param soundIndex index of a loaded sound; -1 is ignored
     * @param loops      loop count passed to the sound player
     */
    public static void playSound(int soundIndex, int loops) {
        // A -1 index means the sound was never loaded because its feature is off.
        if (!SoundPlayer.isEnabled() || (soundIndex == -1)) return;
        // Kept so stopSound can tell whether the last sound was started with a positive loop
        // count.
        remainingTime = loops;
        SoundPlayer.playSound(soundIndex, loops, volumeLevels[volume]);
    }

    /**
     * Stops playback in the sound player.
     */
    public static void startMusic() {
        SoundPlayer.stop2();
    }

    /**
     * Pauses playback in the sound player.
     */
    public static void stopMusic() {
        SoundPlayer.pausePlayback();
    }

    /**
     * Resumes playback in the sound player unless the last sound was played with a positive loop count.
     */
    public static void stopSound() {
        // Zero or negative loop counts allow playback to resume; a positive count leaves it alone.
        if (remainingTime <= 0) {
            SoundPlayer.resumePlayback();
        }
    }
}
