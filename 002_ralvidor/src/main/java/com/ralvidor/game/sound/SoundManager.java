/*
 * Wraps SoundPlayer in static calls for music and effects. stopAll initialises the player with
 * loadStep and forces volume to 0 when no player is available. loadSounds loads the theme and
 * effects once, guarded by loaded; stopTheme clears that flag and unloads the theme, so the next
 * loadSounds loads everything again. volume indexes volumeSteps, and playSound records the level
 * of the last sound played, which muteIfSilent checks.
 */
package com.ralvidor.game.sound;

import com.ralvidor.ralvidorSound.SoundPlayer;
import com.ralvidor.maglet.DeviceConfig;

public final class SoundManager {
    private static final String THEME_MUSIC = "/theme.mid";
    private static final String SFX_COIN_SINGLE = "/coin_single.mid";
    private static final String SFX_POST_MULTI = "/call_to_post.mid";
    private static final String SFX_POST_SINGLE = "/call_to_post.mid";
    private static final String SFX_BEEP = "/beep.wav";
    private static final String SFX_CASH_REGISTER = "/cash_register.wav";
    private static final String SFX_ROSTER = "/roster.wav";
    private static final String SFX_SCORE_A = "/score_board.wav";
    private static final String SFX_SCORE_B = "/score_board2.wav";
    private static int loadStep = 8;
    private static int sfxLevel = 0;
    private static boolean loaded;
    public static int themeId = -1;
    public static int volume = 0;
    /**
     * Playback volume for each volume index from 0 to 3; a volume outside that range makes
     * playSound throw ArrayIndexOutOfBoundsException.
     */
    public static int[] volumeSteps = new int[]{0, 33, 70, 99};

    public static void stopAll() {
        SoundPlayer.init(loadStep);
        if(!SoundPlayer.isAvailable()) {
            volume = 0;
        }
    }

    public static void setVolume(int level) {
        volume = level;
        // Level 0 disables the player, and any other level enables it.
        SoundPlayer.setEnabled(volume != 0);
    }

    public static void loadSounds() {
        if(!loaded) {
            if(DeviceConfig.musicSupported) {
                themeId = SoundPlayer.load(THEME_MUSIC);
            }

            if(DeviceConfig.soundSupported) {
                // Both branches issue six effect loads: mode 1 loads the call-to-post tune and
                // then the coin tune five times, while other modes load six different files.
                if(DeviceConfig.soundMode == 1) {
                    SoundPlayer.load(SFX_POST_SINGLE);
                    SoundPlayer.load(SFX_COIN_SINGLE);
                    SoundPlayer.load(SFX_COIN_SINGLE);
                    SoundPlayer.load(SFX_COIN_SINGLE);
                    SoundPlayer.load(SFX_COIN_SINGLE);
                    SoundPlayer.load(SFX_COIN_SINGLE);
                } else {
                    SoundPlayer.load(SFX_POST_MULTI);
                    SoundPlayer.load(SFX_BEEP);
                    SoundPlayer.load(SFX_CASH_REGISTER);
                    SoundPlayer.load(SFX_ROSTER);
                    SoundPlayer.load(SFX_SCORE_A);
                    SoundPlayer.load(SFX_SCORE_B);
                }
            }

            loaded = true;
        }

    }

    public static void stopTheme() {
        loaded = false;
        if(DeviceConfig.musicSupported) {
            SoundPlayer.unload(themeId);
        }

    }

    public static void playSound(int soundId, int level) {
        // -1 is themeId's initial value, so a theme that was never loaded is skipped.
        if(SoundPlayer.isAvailable() && soundId != -1) {
            sfxLevel = level;
            SoundPlayer.play(soundId, level, volumeSteps[volume]);
        }

    }

    public static void pauseAll() {
        SoundPlayer.pause();
    }

    public static void resumeAll() {
        SoundPlayer.resume();
    }

    public static void muteIfSilent() {
        // Stops playback only when the last level passed to playSound was 0 or less; sfxLevel
        // starts at 0.
        if(sfxLevel <= 0) {
            SoundPlayer.stop();
        }

    }
}
