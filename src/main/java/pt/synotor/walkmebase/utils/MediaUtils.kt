/*
 * Plays and tracks the app's looping music and short sound effects, all through shared state in
 * the companion object. Background music and game music each keep one MediaPlayer plus a playing
 * flag, and the game music also remembers its Uri or asset descriptor so it can be rebuilt later.
 * The single instance listens to the shared preferences: when the app state becomes "closed" it
 * stops both kinds of music and remembers what was playing, and when it becomes "open" it restarts
 * them. It also serves as every player's error listener, replacing a failed game player with a
 * fresh one from the remembered source. Short effects go through one SoundPool, looked up by name
 * in soundIds.
 */
package pt.synotor.walkmebase.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.synotor.qqm.supers.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseApp

/**
 * MediaUtils
 * Controls the game music and its effects
 *
 */
class MediaUtils : SharedPreferences.OnSharedPreferenceChangeListener, MediaPlayer.OnErrorListener {

    /**
     * Runs once, when the companion creates its instance, so exactly one listener is registered,
     * and the companion keeps holding it.
     */
    init {
        BaseApp.context.getSharedPreferences(PreferencesManager.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Stops music on error
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Each cleanup call has its own try, so a stop that throws on a player in an error state
        // does not prevent the release that follows.
        if (mp != null) {
            try {
                mp.stop()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        if (mp != null) {
            try {
                mp.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Clears the background state so that a later playBg builds a new player instead of
        // returning early.
        if (mp != null && mp === backgroundMP) {
            backgroundMP = null
            isPlayingBg = false
        }
        // Only a failure of the current game player that is still marked as playing is rebuilt;
        // any other player just falls through to the final return.
        if (mp === gameMP && isPlayingGameMusic)
            if (currentFileUri == null && currentFileDescriptor == null) {
                return true
            } else {
                var mp2: MediaPlayer? = null
                // A Uri source gets two attempts before giving up; a descriptor source gets one,
                // and if it fails gameMP becomes null.
                if (currentFileUri != null) {
                    mp2 = mediaPlayerForUrl(currentFileUri!!)
                    if (mp2 == null) {
                        mp2 = mediaPlayerForUrl(currentFileUri!!)
                        if (mp2 == null)
                            return true
                    }
                } else if (currentFileDescriptor != null) {
                    mp2 = mediaPlayerForDescriptor(currentFileDescriptor!!)
                }
                mp2?.isLooping = true
                mp2?.setOnErrorListener(this)
                // Throws IllegalStateException if the app instance has not been set.
                checkNotNull(BaseApp._instance)
                // The rebuilt player is quieter (0.3) while voice-over is active and at full
                // volume (1.0) otherwise.
                val volume = if (Utils.isVoiceOverActive()) 0.3f else 1.0f
                mp2?.setVolume(volume, volume)
                gameMP = mp2
                mp2?.start()
                if (BaseApp.isDebug()) {
                    Log.e("MUSIC", "ERROR T")
                }
                // Returning true marks the error as handled, so the failed player does not go on
                // to report completion.
                return true
            }
        if (BaseApp.isDebug()) {
            Log.e("MUSIC", "ERROR F")
        }
        return true
    }

    /**
     * Starts music if it is allowed by shared preferences value
     *
     * @param sharedPreferences saved data
     * @param key               key of the changed preference
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        try {
            if (key == "preferences_app_state") {
                val `val`: String
                try {
                    // Whatever is saved is turned into a string, so only the exact texts "closed"
                    // and "open" trigger any action.
                    `val` = "" + PreferencesManager.getSavedValue("closed", key)

                    if (`val` == "closed") {
                        // The OR keeps an earlier true: if "closed" arrives twice, the second time
                        // isPlayingBg is already false, and without the OR the flag would be lost
                        // and the music would not resume.
                        wasPlayingBeforePreferencesChanges = isPlayingBg || wasPlayingBeforePreferencesChanges
                        wasPlayingGameMusicBeforePreferencesChanges = isPlayingGameMusic || wasPlayingGameMusicBeforePreferencesChanges
                        stopBg()
                        // Passing true keeps currentFileUri and currentFileDescriptor, which the
                        // "open" branch needs to pick the same music again.
                        stopGameMusic(true)
                        stopFinalMusic(true)
                    } else if (`val` == "open") {
                        if (wasPlayingBeforePreferencesChanges) {
                            wasPlayingBeforePreferencesChanges = false
                            playBg()
                        }
                        if (wasPlayingGameMusicBeforePreferencesChanges) {
                            wasPlayingGameMusicBeforePreferencesChanges = false
                            // The same source that was playing is chosen again: a Uri first, then
                            // a descriptor, which restarts from position 0; with neither, the
                            // final-screen music plays.
                            if (currentFileUri != null) {
                                playMusic(currentFileUri!!)
                            } else if (currentFileDescriptor != null) {
                                playMusic(currentFileDescriptor!!, 0)
                            } else {
                                synchronized(Companion) {
                                    playFinalMusic(0)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (key == "user_prefs_settings_music") {
                // The music setting switches only the background music; game music is left as it
                // is.
                if (PreferencesManager.canPlayMusic()) {
                    playBg()
                } else {
                    stopBg()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        @JvmField var backgroundMP: MediaPlayer? = null
        @JvmField var gameMP: MediaPlayer? = null
        @JvmField var currentFileDescriptor: AssetFileDescriptor? = null
        @JvmField var currentFileUri: Uri? = null
        @JvmField var isPlayingGameMusic: Boolean = false
        @JvmField var isPlayingBg: Boolean = false
        @JvmField var wasPlayingBeforePreferencesChanges: Boolean = false
        @JvmField var wasPlayingGameMusicBeforePreferencesChanges: Boolean = false

        /**
         * Effects can overlap up to five streams at once; past that limit, SoundPool decides which
         * stream gives way.
         */
        @JvmField val soundPool: SoundPool
        @JvmField val soundIds = HashMap<String, Int>()

        init {
            val builder = SoundPool.Builder()
            builder.setMaxStreams(5)
            builder.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_GAME).build())
            soundPool = builder.build()

            // Requires the app instance to be set and to be an App by the time the companion is
            // first touched; otherwise this throws and the whole class cannot be used.
            val app = BaseApp._instance!! as App
            soundIds["click"] = soundPool.load(app, R.raw.click, 1)
            soundIds["correctAnswer"] = soundPool.load(app, R.raw.correct_answer, 1)
            soundIds["wrongAnswer"] = soundPool.load(app, R.raw.wrong_answer, 1)
            soundIds["start"] = soundPool.load(app, R.raw.start, 1)
            soundIds["unlockItem"] = soundPool.load(app, R.raw.unlock_item, 1)
            soundIds["winGold"] = soundPool.load(app, R.raw.win_coins, 1)
            // winCoins shares winGold's sound id, so both names play the same clip.
            soundIds["winCoins"] = soundIds["winGold"]!!
            soundIds["help"] = soundPool.load(app, R.raw.powerup, 1)
            soundIds["stars"] = soundPool.load(app, R.raw.final_screen_stars, 1)
            soundIds["countdown"] = soundPool.load(app, R.raw.clock_countdown, 1)
            soundIds["chest"] = soundPool.load(app, R.raw.chest, 1)
            soundIds["greatExcellent"] = soundPool.load(app, R.raw.great_excelent, 1)
            soundIds["collect"] = soundPool.load(app, R.raw.collect, 1)
            soundIds["finalScreen"] = soundPool.load(app, R.raw.final_screen, 1)
            soundIds["lifeline"] = soundPool.load(app, R.raw.help, 1)
            soundIds["openChest"] = soundPool.load(app, R.raw.open_chest, 1)
            soundIds["tick"] = soundPool.load(app, R.raw.tick, 1)
            soundIds["baseLine"] = soundPool.load(app, R.raw.sound_fill_baseline, 1)
            soundIds["goodScore"] = soundPool.load(app, R.raw.sound_finished_good_score, 1)
            soundIds["badScore"] = soundPool.load(app, R.raw.sound_finished_bad_score, 1)
            soundIds["versusDrum"] = soundPool.load(app, R.raw.versus_drum, 1)
            soundIds["versus"] = soundPool.load(app, R.raw.versus_alternative, 1)
            soundIds["achievementWon"] = soundPool.load(app, R.raw.challenge_won, 1)
            soundIds["categoryUnlock"] = soundPool.load(app, R.raw.category_unlock, 1)
            soundIds["winner"] = soundPool.load(app, R.raw.som_vencedor, 1)
            soundIds["goldRainClick"] = soundPool.load(app, R.raw.gold_sound, 1)
            soundIds["goldRainBackground"] = soundPool.load(app, R.raw.background_gold_rain, 1)
        }

        /**
         * Declared after the soundPool setup, so the companion's pool and ids are ready before the
         * instance registers its listener.
         */
        @JvmField val instance = MediaUtils()

        /**
         * The background music, looping while the music setting is on.
         */
        fun playBg() {
            // Returns early when music is already playing, so repeated calls never stack a second
            // background player; if create returns null, isPlayingBg stays false.
            if (isPlayingBg || !PreferencesManager.canPlayMusic()) return
            backgroundMP = MediaPlayer.create(BaseApp.context, R.raw.background_music_superquiz)?.also {
                it.isLooping = true
                it.setOnErrorListener(instance)
                it.start()
                isPlayingBg = true
            }
        }

        fun stopBg() {
            release(backgroundMP)
            backgroundMP = null
            isPlayingBg = false
        }

        /**
         * A game's music (a song question's sample), looping; kept so that it can start again.
         */
        fun playMusic(uri: Uri) {
            // Only one remembered source is kept at a time, so setting the Uri clears the
            // descriptor, and the reverse happens in the overload below.
            currentFileUri = uri
            currentFileDescriptor = null
            startGameMusic(mediaPlayerForUrl(uri))
        }

        fun playMusic(descriptor: AssetFileDescriptor, startAt: Int) {
            currentFileDescriptor = descriptor
            currentFileUri = null
            startGameMusic(mediaPlayerForDescriptor(descriptor))
            // The seek comes after start, so playback begins and then jumps to startAt
            // milliseconds.
            gameMP?.seekTo(startAt)
        }

        /**
         * The final screen's music (the game music with no sample of its own).
         */
        fun playFinalMusic(startAt: Int) {
            // Clearing both sources is how a later resume recognises this music and calls
            // playFinalMusic(0).
            currentFileUri = null
            currentFileDescriptor = null
            startGameMusic(MediaPlayer.create(BaseApp.context, R.raw.final_screen))
            gameMP?.seekTo(startAt)
        }

        /**
         * Stops the game music; with fade it is still kept to start again (the app came back).
         */
        fun stopGameMusic(fade: Boolean) {
            release(gameMP)
            gameMP = null
            isPlayingGameMusic = false
            // With fade false the sources are forgotten too, so a later "open" event will not
            // restart this music.
            if (!fade) {
                currentFileUri = null
                currentFileDescriptor = null
            }
        }

        fun stopFinalMusic(fade: Boolean) = stopGameMusic(fade)

        /** The background music stops (as when a video plays). */
        fun stopMusic(activity: Activity) = stopBg()

        /** A playing sound fades out and stops. */
        fun cancelSound(soundId: Int) {
            // The fade runs in the global scope and is not tied to any screen, so it finishes even
            // after the caller is gone.
            GlobalScope.launch { fadeSoundVolume(soundId) }
        }

        private fun startGameMusic(mp: MediaPlayer?) {
            // Releases the previous game player first, so at most one game player exists; a null
            // mp leaves gameMP null and does not touch isPlayingGameMusic.
            release(gameMP)
            gameMP = mp
            mp ?: return
            mp.isLooping = true
            mp.setOnErrorListener(instance)
            mp.start()
            isPlayingGameMusic = true
        }

        private fun release(mp: MediaPlayer?) {
            try {
                mp?.stop()
                mp?.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /** A short sound by its name in soundIds, when sounds are on; returns its stream (0: none). */
        fun play(priority: Int, name: String, loop: Boolean = false): Int {
            if (!PreferencesManager.canPlaySound()) return 0
            val id = soundIds[name] ?: return 0
            // A loop value of -1 makes SoundPool repeat until the stream is stopped; the return
            // value is the stream id that cancelSound and CancelSoundLambda use, and 0 means
            // nothing played.
            return soundPool.play(id, 1f, 1f, priority, if (loop) -1 else 0, 1f)
        }

        fun play(name: String): Int = play(1, name)

        /**
         * An image (a file or an asset, file:///android_asset/...) into the view with rounded corners,
         * the placeholder until it loads; the view's layout gives it its shape (width / height = ratio).
         */
        fun loadItemImage(view: ImageView, path: String?, cornerRadius: Int, placeholder: Int, ratio: Float) {
            Glide.with(view).load(path).placeholder(placeholder).transform(RoundedCorners(cornerRadius)).into(view)
        }

        /**
         * MediaPlayer.create prepares the player and returns null instead of throwing when the Uri
         * cannot be played.
         */
        fun mediaPlayerForUrl(uri: Uri): MediaPlayer? = MediaPlayer.create(BaseApp.context, uri)

        /**
         * The player is prepared on the calling thread; any failure in setDataSource or prepare is
         * logged and gives null.
         */
        fun mediaPlayerForDescriptor(descriptor: AssetFileDescriptor): MediaPlayer? = try {
            MediaPlayer().apply {
                setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                prepare()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        /**
         * Fades the sound out step by step and stops it
         */
        private suspend fun fadeSoundVolume(soundId: Int) {
            // Volume starts at 0.9 and falls by 0.1 every 50 ms, so a sound fades out over roughly
            // half a second; the exact number of steps depends on float rounding.
            var volume = .9f
            var stop = false
            while (!stop) {
                delay(50L)
                // Each change to the SoundPool happens on the main thread, while the waiting
                // between steps suspends the coroutine without blocking that thread.
                withContext(Dispatchers.Main) {
                    if (volume > 0f) {
                        soundPool.setVolume(soundId, volume, volume)
                    } else {
                        soundPool.stop(soundId)
                        stop = true
                    }
                }
                volume -= 0.1f
            }
        }
    }
}
