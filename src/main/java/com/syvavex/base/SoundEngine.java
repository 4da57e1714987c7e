/*
 * Preloads a fixed set of sound assets into one SoundPool when the singleton is first touched,
 * then plays them on a dedicated background thread. Each call to playSound goes through filters
 * before anything is queued: the in-memory table-visibility flag, the shared "is_music_on"
 * preference (BEEP ignores it), and a per-category preference. A sound that passes is posted to
 * the handler as a message whose what is the pool sound ID, and the handler plays it. If a
 * required asset fails to load, construction aborts; an optional one that fails gets a sentinel ID
 * and is skipped at playback time.
 */
package com.syvavex.base;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zenberel.utils.Log;

public enum SoundEngine {

    /**
     * Sole instance, built on first access; the constructor calls
     * BaseApplication.getInstance().getAssets(), so the application object must exist before any
     * sound call.
     */
    INSTANCE;

    private static final String PREF_KEY_IS_MUSIC_ON = "is_music_on";

    /**
     * Ordinal indexes soundIds, and both are built from values(), so constants can be added or
     * reordered freely; optional marks assets whose absence is tolerated.
     */
    public static enum Sound {
        FANFARE("fanfare.ogg", false),
        BELL("bell2.ogg", false),
        INFO("drip1.ogg", false),
        COIN("clink.ogg", false),
        MOVE("ding1.ogg", false),
        DICE("dice.ogg", false),
        BEEP("alien1.ogg", false),
        ACT("knock1.ogg", false),

        SHUFF1("shuffling1.ogg", true),
        SHUFF2("shuffling2.ogg", true),
        SHUFF3("shuffling3.ogg", true),
        SHUFF4("shuffling4.ogg", true),
        ;

        private final String filename;
        private final boolean optional;

        Sound(String filename, boolean optional) {
            this.filename = filename;
            this.optional = optional;
        }
    }

    public static enum Category {
        /**
         * Keys are boolean preference names; GLOBAL's null key is never read because playSound
         * tests for GLOBAL before using category.key.
         */
        GLOBAL(null), YOUR_MOVE("soundOnYourMovePref"), OPP_MOVE("soundOnOpponentMovePref"), JOIN_TABLE("soundOnJoiningPref"), INVITATION("soundOnInvationPref");

        private final String key;

        Category(String key) {
            this.key = key;
        }
    }

    private SoundPool pool;
    private int[] soundIds;
    /**
     * Sentinel for an optional sound that failed to load; SoundPool.load returns non-zero IDs, so
     * Integer.MIN_VALUE cannot collide with a real one.
     */
    private int SOUND_NOT_LOADED = Integer.MIN_VALUE;
    private HandlerThread soundThread;
    private Handler soundHandler;
    private boolean gameTableVisible;

    public static SoundEngine getInstance() {
        return SoundEngine.INSTANCE;
    }

    private SoundEngine() {
        // Up to 16 simultaneous streams on the music stream; the last argument is the unused
        // source-quality value.
        pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
        soundIds = new int[Sound.values().length];
        AssetManager assMan = BaseApplication.getInstance().getAssets();
        for (int i = 0; i < Sound.values().length; i++) {
            Sound sound = Sound.values()[i];
            try {
                String soundFilename = "sound/" + sound.filename;
                AssetFileDescriptor assetFile = assMan.openFd(soundFilename);
                // Load is asynchronous, so a play request made before decoding finishes can be
                // silent.
                this.soundIds[i] = this.pool.load(assetFile, 1);
            } catch (Exception e) {
                // Throwing here fails enum initialisation, so the first getInstance call would
                // throw instead of returning a partly loaded engine.
                if (!sound.optional) throw new RuntimeException("Cannot load sounds", e);
                Log.i("Skipping optional sound " + sound);
                this.soundIds[i] = SOUND_NOT_LOADED;
            }
        }

        this.soundThread = new HandlerThread("sound");
        this.soundThread.start();
        // Bound to the sound thread's looper, so pool.play never runs on the caller's (often UI)
        // thread.
        this.soundHandler = new Handler(soundThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                int sound = msg.what;
                // msg.what carries the pool sound ID; full left and right volume, priority 0, no
                // loop, normal rate.
                pool.play(sound, 1, 1, 0, 0, 1);
            }
        };
    }

    /**
     * Play a sound. It is played asynchronously on the worker thread, one message per playback;
     * a pending message for the same sound is dropped first.
     *
     * @param sound    the sound to play
     * @param category the category to take into account
     */
    public void playSound(final Sound sound, Category category) {
        // While no game table is shown, only GLOBAL sounds get through.
        if (!this.gameTableVisible && category != Category.GLOBAL) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
        if (!prefs.getBoolean(PREF_KEY_IS_MUSIC_ON, true) && sound != Sound.BEEP) return;
        // Category preferences default to false, so a category plays only after the user has
        // turned it on.
        if (category != Category.GLOBAL && !prefs.getBoolean(category.key, false)) return;
        int soundId = this.soundIds[sound.ordinal()];
        if (soundId == SOUND_NOT_LOADED) return;
        // Dropping a still-queued message for the same ID collapses rapid repeats into one
        // playback.
        this.soundHandler.removeMessages(soundId);
        this.soundHandler.sendEmptyMessage(soundId);
    }

    /**
     * Play a random sound from a given set. Same as playSound. One msg - one execution.
     *
     * @param category the category
     * @param sounds   the sounds to play
     */
    public void playRandomSound(Category category, Sound... sounds) {
        // Index lies in [0, length); with four sounds and random 0.73, 2.92 floors to 2. An empty
        // array gives index 0 and throws ArrayIndexOutOfBoundsException.
        int rInd = (int) Math.floor(Math.random() * sounds.length);
        this.playSound(sounds[rInd], category);
    }

    public boolean isMusicOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
        return prefs.getBoolean(PREF_KEY_IS_MUSIC_ON, true);
    }

    public void setIsMusicOn(boolean isOn) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
        // commit writes synchronously; readers default to true, so an unset key counts as on.
        prefs.edit().putBoolean(PREF_KEY_IS_MUSIC_ON, isOn).commit();
    }

    public boolean isGameTableVisible() {
        return gameTableVisible;
    }

    public void setGameTableVisible(boolean gameTableVisible) {
        // Kept only in memory, never persisted, so it resets with the process.
        this.gameTableVisible = gameTableVisible;
    }
}
