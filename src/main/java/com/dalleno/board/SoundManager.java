/*
 * Singleton that plays short effects through a SoundPool and one looping ambient track through a
 * MediaPlayer. init creates the only instance and throws if one exists, and getInstance returns
 * null until then. destroyInstance stops the ambient track and releases the pool before clearing
 * the instance. loadEffects fills the pool once, and playEffect takes an index into the resource
 * array given there.
 */
package com.dalleno.board;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.dalleno.CosmicPatrol.Config;

public final class SoundManager {
    private SoundManager(Context context) {
        this.context = context;
    }

    public static SoundManager init(Context context) {
        if (instance != null) throw new RuntimeException("Try to double sound-manager!");
        instance = new SoundManager(context);
        return(instance);
    }

    public static SoundManager getInstance() {
        return(instance);
    }

    public static void destroyInstance() {
        if (instance != null) { instance.shutdown(); instance.releaseEffects(); }
        instance = null;
    }

    @Override
    protected final void finalize() throws Throwable {
        // Stops only the ambient player; the pool is released only through releaseEffects or
        // destroyInstance.
        shutdown();
        super.finalize();
    }

    public static String TAG = "SoundManager";

    private static SoundManager instance = null;

    private SoundPool soundPool = null;
    private int[] soundIds = null;
    private int[] streamIds = null;

    private int   ambientId = -1;
    private Context context = null;

    public final void shutdown()
    {
        if (Config.debug) Log.d(TAG, "shutdown()");
        stopAmbient();
    }

    public final void loadEffects(Context context, int[] soundResIds) {

        // A second load is refused with a warning; releaseEffects must run first to load another
        // set.
        if (soundPool != null || soundIds != null) {
            Log.w(TAG, "SoundPool already in use!");
        } else {
            // At most 12 simultaneous streams on the music stream; the last argument is the
            // sample-rate quality.
            soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
            soundIds = new int[soundResIds.length];
            streamIds = new int[soundResIds.length];

            for (int i=0;i< soundResIds.length; i++) {
                soundIds[i] = soundPool.load(context, soundResIds[i], 1);
                // -1 marks an effect that has not been played yet.
                streamIds[i] = -1;
            }
        }
    }

    public final void releaseEffects() {
        if (soundPool != null) {
            soundIds = null;
            streamIds = null;
            soundPool.release();
            soundPool = null;
        }
    }

    public final void playEffect(int index, float volume) {
        // No pool, no ids, or an index at or past the loaded count only logs an error.
        if (soundPool == null || soundIds == null || index >= soundIds.length) {
            Log.e(TAG, "Cannot play effect: "+index+", "+soundPool+", "+soundIds);
        } else {
            // Keeps the latest stream id per effect; the loop count of 0 plays the sound once.
            streamIds[index] = soundPool.play(soundIds[index], volume, volume, 1, 0, 1.0f); // looping (-1=loop forever)

        }
    }

    private MediaPlayer ambientPlayer = null;

    public final boolean isAmbientPlaying() {
        return(ambientPlayer != null);
    }

    /**
     * The player is kept only if the same ambient is already playing and enabled is true. Otherwise
     * it is stopped, and a new one is started only when enabled is set.
     */
    public final void playAmbient(boolean enabled, int ambient, float vol)
    {
        if (ambientPlayer == null || !enabled || ambient != ambientId) {

            if (Config.debug) Log.d(TAG, "PlayAmbient, " + ambientPlayer);

            // The old player is stopped and released before a new one is made, so at most one
            // ambient track plays.
            if (ambientPlayer != null) stopAmbient();

            if (enabled) {
                ambientPlayer = MediaPlayer.create(context, ambient);
                ambientId = ambient;
                // create returns null on failure; then nothing plays, although ambientId already
                // holds the new id.
                if (ambientPlayer != null) {
                    try {
                        ambientPlayer.setLooping(true);
                        ambientPlayer.setVolume(vol, vol);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    ambientPlayer.start();
                }
            }
        }
    }

    public final void stopAmbient() {
        if (Config.debug) Log.d(TAG, "StopAmbient, " + ambientPlayer);
        if (ambientPlayer != null) {
            ambientPlayer.stop();
            ambientPlayer.release();
            ambientPlayer = null;
            ambientId = -1;
        }
    }
}
