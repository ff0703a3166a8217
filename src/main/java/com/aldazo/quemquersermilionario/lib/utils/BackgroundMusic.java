/*
 * Plays a looping background track, a looping time-trial track and one-shot sound effects. Each is
 * gated on the user's preferences and on the "preferences_app_state" value being "open". A single
 * instance is built when the class loads. Its constructor prepares the background player, loads
 * the tick into a SoundPool and registers for preference changes. Because of that registration, a
 * switch to "closed" stops both tracks and a later "open" resumes the music if it had been
 * playing. The two tracks exclude each other: starting time trial pauses game music, and game
 * music will not start while time trial is playing.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.millonario.lite.R;

public class BackgroundMusic implements SharedPreferences.OnSharedPreferenceChangeListener, MediaPlayer.OnErrorListener {

	private static BackgroundMusic instance = new BackgroundMusic();
	/**
	 * Static so the state remembered on a "closed" transition survives until the next "open".
	 */
	private static boolean wasPlayingBeforePreferencesChanges = false;

	private MediaPlayer mediaPlayer, mediaPlayerTimeTrial;
	private SoundPool soundPool;
	private final int soundID;
	/**
	 * These flags record what this class started, not the players' own state. They are changed
	 * only by the start and stop methods here.
	 */
	public boolean isPlaying = false, isPlayingTT = false;
	/**
	 * Snapshot taken when an effect starts, so that the effect's completion can resume the music.
	 */
	boolean wasPlaying = false;

	private static boolean canPlaySound() {
		// Concatenating with "" turns a null saved value into the text "null", which counts as not
		// open.
		return PreferencesManager.canPlaySound() && ((""+PreferencesManager.getSavedValue("preferences_app_state", "closed")).equals("open")); 
	}

	private static boolean canPlayMusic() {
		return PreferencesManager.canPlayMusic() && ((""+PreferencesManager.getSavedValue("preferences_app_state", "closed")).equals("open"));
	}

	private BackgroundMusic() {
		try {
			if(mediaPlayer==null || !mediaPlayer.isPlaying()) {
				configMediaPlayer(R.raw.background_music_superquiz);
			}
		} catch (Exception e) {
			configMediaPlayer(R.raw.background_music_superquiz);
		}

		instance = this;

		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
		soundID = soundPool.load(App.Companion.getContext(), R.raw.som_tick, 1);

		PreferencesManager.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * The background resource fills mediaPlayer; any other resource fills mediaPlayerTimeTrial.
	 * MediaPlayer.create returns null on failure, so it is tried twice, and after two failures the
	 * field stays null.
	 */
	private void configMediaPlayer(int music) {
		if(music == R.raw.background_music_superquiz) {
			try {
				mediaPlayer = MediaPlayer.create(App.Companion.getContext(), music);
				if(mediaPlayer == null) {
					mediaPlayer = MediaPlayer.create(App.Companion.getContext(), music);
					if(mediaPlayer == null)
						return;
				}
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setLooping(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			try {
				mediaPlayerTimeTrial = MediaPlayer.create(App.Companion.getContext(), music);
				if(mediaPlayerTimeTrial == null) {
					mediaPlayerTimeTrial = MediaPlayer.create(App.Companion.getContext(), music);
					if(mediaPlayerTimeTrial == null)
						return;
				}
				mediaPlayerTimeTrial.setOnErrorListener(this);
				mediaPlayerTimeTrial.setLooping(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static BackgroundMusic getInstance() {
		return instance;
	}

	public synchronized void startGameMusic() {
		startGameMusic(0);
	}

	/**
	 * A failure while setting the volume, including the one caused by a null player, discards the
	 * player and retries with a fresh one. Calls with attempts 0 to 4 each retry, so there are at
	 * most five retries before the method gives up silently.
	 */
	public synchronized void startGameMusic(int attempt) {
		if(!isPlaying && canPlayMusic()) {
			try {
				if(mediaPlayerTimeTrial!=null && mediaPlayerTimeTrial.isPlaying())
					return;
			} catch (Exception e) {
			}
			try {
				if(mediaPlayer==null)
					configMediaPlayer(R.raw.background_music_superquiz);
				try {
					float volume = PreferencesManager.getMusicVolume();
					mediaPlayer.setVolume(volume, volume);
				} catch (Exception e) {
					e.printStackTrace();
					mediaPlayer = null;
					if(attempt<5)
						startGameMusic(attempt+1);
					return;
				}
				mediaPlayer.start();
				// Set only after start succeeds, so a failed start can be retried later.
				isPlaying = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void realGameMusicPause() {
		if(isPlaying) {
			try {
				mediaPlayer.pause();
			} catch (Exception e) {
				// Dropping the broken player makes the next startGameMusic create a new one.
				mediaPlayer = null;
			}
			isPlaying = false;
		}
	}

	/**
	 * Gated by the sound preference, not the music one. Any earlier time-trial player is stopped
	 * and released, and a new one is created for each call.
	 */
	public synchronized void playTimeTrialMusic() {
		if(!canPlaySound())
			return;
		realGameMusicPause();
		try {
			// stopTimeTrialMusic releases the player only when isPlayingTT is true.
			if(mediaPlayerTimeTrial!=null)
				stopTimeTrialMusic();
		} catch (Exception e) {
			e.printStackTrace();
		}
		configMediaPlayer(R.raw.som_contrarrelogio);
		if(mediaPlayerTimeTrial!=null) {
			float volume = PreferencesManager.getSoundVolume();
			mediaPlayerTimeTrial.setVolume(volume, volume);
			mediaPlayerTimeTrial.start();
			isPlayingTT = true;
		}
	}

	public synchronized void stopTimeTrialMusic() {
		if(mediaPlayerTimeTrial!=null && isPlayingTT) {
			try {
				mediaPlayerTimeTrial.stop();
				mediaPlayerTimeTrial.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isPlayingTT = false;
		}
	}

	public void stopGameMusic() {
		// Cleared first so the flag is false even if stop or release throws. The field is then
		// nulled so the next start rebuilds the player.
		isPlaying = false;
		try {
			if(mediaPlayer==null)
				return;
			mediaPlayer.stop();
			mediaPlayer.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mediaPlayer = null;
	}

	/**
	 * Codes 1 to 4 map to raw sounds, and any other code does nothing. The music is not paused
	 * during the effect. recomecaTocar asks for music to start after the effect even if it was not
	 * playing before.
	 */
	public void playSound(int typeSound, final boolean recomecaTocar) {
		if(!canPlaySound())
			return;

		int sound = -1;
		switch(typeSound) {
		case 1:
			sound = R.raw.som_resposta_errada_low;
			break;

		case 2:
			sound = R.raw.som_resposta_correta_low;
			break;

		case 3:
			sound = R.raw.som_vencedor;
			break;

		case 4:
			sound = R.raw.som_tick;
			break;
		}

		if(sound!=-1) {
			wasPlaying = isPlaying;
			MediaPlayer player = MediaPlayer.create(App.Companion.getContext(), sound);
			if(player == null) {
				player = MediaPlayer.create(App.Companion.getContext(), sound);
				if(player == null)
					return;
			}
			player.setLooping(false);
			float volume = PreferencesManager.getSoundVolume();
			player.setVolume(volume, volume);
			final MediaPlayer currentPlayer = player;
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						currentPlayer.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// startGameMusic is a no-op when music is already playing, so this only
					// restarts music that had stopped.
					if(canPlayMusic() && (wasPlaying || recomecaTocar)) {
						startGameMusic();
					}
					wasPlaying = false;
				}
			});
			player.start();
		}
	}

	public void playTick() {
		if(!canPlaySound())
			return;

		AudioManager audioManager = (AudioManager) App.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The effect volume is scaled by the device's music stream level. For example, stream 5 of
		// 15 with a sound volume of 0.9 gives 5/15 × 0.9 = 0.3.
		float volume = actualVolume / maxVolume * PreferencesManager.getSoundVolume();

		soundPool.play(soundID, volume, volume, 1, 0, 1f);
	}

	/**
	 * Same one-shot playback as playSound, but it takes a raw resource id directly and never
	 * touches the background music.
	 */
	public void playSoundEffect(int sound) {
		if(!canPlaySound())
			return;
		MediaPlayer player = MediaPlayer.create(App.Companion.getContext(), sound);
		if(player == null) {
			player = MediaPlayer.create(App.Companion.getContext(), sound);
			if(player == null)
				return;
		}
		player.setLooping(false);
		float volume = PreferencesManager.getSoundVolume();
		player.setVolume(volume, volume);
		final MediaPlayer currentPlayer = player;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					currentPlayer.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		player.start();
	}

	/**
	 * Returning true marks the error as handled, so Android does not go on to call the player's
	 * completion listener.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		try {
			mp.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mp.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only the background player is rebuilt; a failed time-trial player is just stopped and
		// released.
		if(mp != mediaPlayer)
			return true;

		MediaPlayer mpAux = MediaPlayer.create(App.Companion.getContext(), R.raw.background_music_superquiz);
		if(mpAux == null) {
			mpAux = MediaPlayer.create(App.Companion.getContext(), R.raw.background_music_superquiz);
			if(mpAux == null)
				return true;
		}
		mpAux.setLooping(true);
		mpAux.setOnErrorListener(this);
		float volume = PreferencesManager.getMusicVolume();
		mpAux.setVolume(volume, volume);
		mediaPlayer = mpAux;
		// The replacement player starts only if music was meant to be playing; otherwise it waits
		// for startGameMusic.
		if(isPlaying) {
			mpAux.start();
		}

		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			if(key.equals("preferences_app_state")) {
				String value = ""+PreferencesManager.getSavedValue(key, "closed");
				if(value.equals("closed")) {
					// An effect that was due to resume the music also counts as playing.
					wasPlayingBeforePreferencesChanges = isPlaying || wasPlaying;
					stopTimeTrialMusic();
					stopGameMusic();
				} else if (value.equals("open") && wasPlayingBeforePreferencesChanges) {
					// The flag is cleared so that a later "open" without a new "closed" does not
					// restart the music.
					wasPlayingBeforePreferencesChanges = false;
					startGameMusic();
				}
			}else if(key.equals("user_prefs_settings_music_volume")) {
				if(mediaPlayer!=null) {
					try {
						float volume = PreferencesManager.getMusicVolume();
						mediaPlayer.setVolume(volume, volume);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
