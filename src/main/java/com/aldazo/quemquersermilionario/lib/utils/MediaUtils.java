/*
 * Plays short sound effects from one SoundPool built when the class is first initialized, loading
 * one raw resource per SOUND_TYPE and keeping each load id in soundIds under the type's value.
 * play looks up that id and, when sound is enabled in preferences, plays it scaled by the system
 * music volume and the stored volume preference, returning a stream id that stopLoop can stop.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.millonario.lite.R;

@SuppressWarnings("unused")
public class MediaUtils
{
    //must be initialized before soundPool, which fills it
    private static final SparseIntArray     soundIds            = new SparseIntArray();
    /**
     * Built during class initialization, so App's context must be available the first time
     * MediaUtils is touched; the pool plays up to 15 streams at once on the music stream.
     */
    private static final SoundPool          soundPool           = loadSoundPool();
    private static MediaPlayer              backgroundMP        = null;
    private static int                      currentBgMusic      = -1;
    public static int                       previousBgMusic     = -1;
    public static boolean                   isPlayingBg         = false;

    
    /**
     * Each value is the key under which that type's load id is kept in soundIds.
     */
    public static enum SOUND_TYPE
    {
        SoundTypeClick                  (0),
        SoundTypeWinner                 (1),
        SoundTypeWinLifes               (2),
        SoundTypeFinishedGameGood       (3),
        SoundTypeFinishedGameBad        (4),
        SoundTypeTick                   (5),
        SoundTypeAchievement            (6);
        ;
        
        int value = 0;
        
        SOUND_TYPE(int value)
        {
            this.value = value;
        }
        
        public int  getValue()
        {
            return this.value;
        }
    }
    
    /* public methods */
    public static  void    init()
    {
        
    }
    
    private static SoundPool loadSoundPool()
    {
        SoundPool result = new SoundPool(15, AudioManager.STREAM_MUSIC, 0);


        // load returns at once and decodes in the background, so a play call made before decoding
        // finishes may be silent.
        soundIds.put(SOUND_TYPE.SoundTypeClick.getValue(),  result.load(App.Companion.getContext(), R.raw.lettertouch2, 1));
        soundIds.put(SOUND_TYPE.SoundTypeWinner.getValue(),  result.load(App.Companion.getContext(), R.raw.som_vencedor, 1));
        soundIds.put(SOUND_TYPE.SoundTypeWinLifes.getValue(),  result.load(App.Companion.getContext(), R.raw.win_coins, 1));
        soundIds.put(SOUND_TYPE.SoundTypeFinishedGameGood.getValue(),  result.load(App.Companion.getContext(), R.raw.sound_finished_good_score, 1));
        soundIds.put(SOUND_TYPE.SoundTypeFinishedGameBad.getValue(),  result.load(App.Companion.getContext(), R.raw.sound_finished_bad_score, 1));
        soundIds.put(SOUND_TYPE.SoundTypeTick.getValue(),  result.load(App.Companion.getContext(), R.raw.som_tick, 1));
        soundIds.put(SOUND_TYPE.SoundTypeAchievement.getValue(),  result.load(App.Companion.getContext(), R.raw.challenge_won, 1));
        
        return result;
    }

    public static boolean canPlaySound()
    {
        return PreferencesManager.canPlaySound();
    }
    
    public static void    play(SOUND_TYPE soundType)
    {
        play(soundType, 0);
    }
    
    /**
     * loop follows SoundPool: 0 plays once, -1 repeats forever, n repeats n more times; the
     * returned stream id is what stopLoop takes.
     */
    public static int    play(SOUND_TYPE soundType, int loop)
    {
        int result = -1;
        
        //get the sound id and start playing it
        int id = soundIds.get(soundType.getValue());

        if (id != -1)
        {
            result = play(id, loop);
        }
        
        return result;
    }

    public static void playClick()
    {
        play(SOUND_TYPE.SoundTypeClick);
    }
    
    /**
     * Returns -1 when sound is off, otherwise whatever SoundPool.play returns.
     */
    public static int    play(int id, int loop)
    {
        int result = -1;
        
        if (canPlaySound())
        {
            //get the global volume
            AudioManager am = (AudioManager) App.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
            // The cast makes the division floating point. Example: music volume 8 of 16 and a
            // stored volume of 0.5 give 0.25, used for both channels.
            float leftVolume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * PreferencesManager.getSoundVolume();

            //start playing the sound
            result = soundPool.play(id, leftVolume, leftVolume, 1, loop, 1.0f);
        }

        return result;
    }
    
    public static void    stopLoop(int streamId)
    {
        // Takes the stream id returned by play, not the sound's load id.
        soundPool.stop(streamId);
    }
}
