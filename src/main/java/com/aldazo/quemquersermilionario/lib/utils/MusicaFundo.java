package com.aldazo.quemquersermilionario.lib.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.classes.App;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton mixing the looping background track, the countdown loop, one-shot effects and a
 * SoundPool tick; playback requires the setting "isMusicaOn" or "isSonsJogoOn" to equal "1".
 */
public class MusicaFundo implements MediaPlayer.OnErrorListener{
	private static final float FLOAT_VOLUME_MAX = 1;
	private static final float FLOAT_VOLUME_MIN = 0;
	private static final int INT_VOLUME_MAX = 100;
	private static final int INT_VOLUME_MIN = 0;

	// Sons em efeitos sonoros
	public static final int SOM_ERRADO = 1;
	public static final int SOM_CORRETO = 2;
	public static final int SOM_VENCEDOR = 3;
	public static final int SOM_TICK = 4;

	private MediaPlayer mp;
	MediaPlayer temp;
	private MediaPlayer mp_contra;
	public boolean isPlaying = false;
	public boolean isPlayingCR = false;
	boolean wasPlaying = false;
	boolean isFading = false;

	private int iVolume;
	private SoundPool soundPool;
	private final int soundID;
	Timer timer = null;

	private static MusicaFundo instance = new MusicaFundo();

	private MusicaFundo() {
		
		//Configurar o mediaplayer da musica de fundo
		try {
			if (mp == null || !mp.isPlaying()) {
				configuraMP(R.raw.background_music_superquiz);
			}
		} catch (Exception e) {
			configuraMP(R.raw.background_music_superquiz);
		}

		instance = this;

		// Configurar efeito sonoro do relógio
		this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// SoundPool loads asynchronously, so a playTick right after construction may play nothing.
		this.soundID = this.soundPool.load(App.Companion.getContext(), R.raw.som_tick, 1);

	}
	
	private void configuraMP(int recurso){
		try {
			if (recurso == R.raw.background_music_superquiz) {
				mp = MediaPlayer.create(App.Companion.getContext(), recurso);
				
				// MediaPlayer.create returns null on failure; after one retry the field stays null
				// and callers must cope with that.
				if(mp == null){
					mp = MediaPlayer.create(App.Companion.getContext(), recurso);
					
					if(mp == null){
						return;
					}
				}
				//Ao dar algum erro no mediaplayer, irá reiniciar a música tocando em um novo mediaplayer
				mp.setOnErrorListener(this);
				mp.setLooping(true);
			} else {
				//Contra relógio
				mp_contra = MediaPlayer.create(App.Companion.getContext(), recurso);
				
				if(mp_contra == null){
					mp_contra = MediaPlayer.create(App.Companion.getContext(), recurso);
					
					if(mp_contra == null){
						return;
					}
				}
				
				//Ao dar algum erro no mediaplayer, irá reiniciar a música tocando em um novo mediaplayer
				mp_contra.setOnErrorListener(this);
				mp_contra.setLooping(true);
			}
		} catch (Exception e) {
		}
	}

	public static MusicaFundo getInstance() {
		return instance;
	}

	public synchronized void start() {

		// A running fade is cancelled first so its timer cannot keep lowering the volume after
		// playback resumes.
		if (timer != null && isFading){
			try {
				mp.pause();
				timer.cancel();
				timer.purge();
				timer = null;
				isFading = false;
			} catch (Exception e) {
			}
		}

		if (!isPlaying && App.OldDB().getValue("isMusicaOn").equals("1")) {

			// Não tocar a música de fundo enquanto o contra relógio estiver tocando
			try {
				// The countdown loop takes precedence; background music waits until it stops.
				if(mp_contra != null &&
						mp_contra.isPlaying()){
					return;
				}
			} catch (Exception e) {
			}

			// Estou tocando a música de fundo
			try {

				// Recriar o mediaplayer caso não exista
				if (mp == null) {
					configuraMP(R.raw.background_music_superquiz);
				}

				if (Utils.isVoiceOverActive()) {
					mp.setVolume(.5f, .5f);
				} else {
					mp.setVolume(1f, 1f);
				}

				mp.start();

				isPlaying = true;

			} catch (Exception e) {
			}
		}
	}

	public void realPause() {

		if (isPlaying) {

			try {
				mp.pause();
			} catch (Exception e) {
				// Dropping a player that failed to pause lets start() rebuild it through
				// configuraMP.
				mp = null;
			}

			isPlaying = false;
		}
	}

	public void pause() {
		realPause();
	}

	public synchronized void tocaContraRelogio() {
		
		if (App.OldDB().getValue("isSonsJogoOn").equals("1")) {

			realPause();

			// Tocar o contra relógio
			try {
				mp_contra.stop();
				mp_contra.release();
			} catch (Exception e) {
			}
			// A new countdown player is built every time; the old one is stopped and released.
			configuraMP(R.raw.som_contrarrelogio);

			if (mp_contra != null) {

				if (Utils.isVoiceOverActive()) {
					mp_contra.setVolume(.5f, .5f);
				} else {
					mp_contra.setVolume(1f, 1f);
				}

				mp_contra.start();

				isPlayingCR = true;
			}
		}
	}

	public synchronized void paraContraRelogio() {
		if (App.OldDB().getValue("isSonsJogoOn").equals("1")) {
			try {
				mp_contra.stop();
				mp_contra.release();
			} catch (Exception e) {
			}

			isPlayingCR = false;
		}
	}

	public void stop() {
		isPlaying = false;
		try {
			mp.stop();
			mp.release();
		} catch (Exception e) {
		}
		mp = null;
	}

	public void tocaSom(int som) {
		tocaSom(som, false);
	}

	public void tocaSom(int som, final boolean recomecaTocar) {
		
		if (App.OldDB().getValue("isSonsJogoOn").equals("1")) {
			
			// Para não deixar tocar o som enquanto o app está no background
			try {
				if (App.Companion.getWasInBackground()) {
					return;
				}
			} catch (Exception e) {
			}

			int resID = -1;

			// During the countdown, correct-answer and tick sounds never resume background music,
			// while wrong-answer and winner sounds stop the countdown.
			boolean tempBool = recomecaTocar;

			switch (som) {
			case SOM_ERRADO:
				resID = R.raw.som_resposta_errada_low;

				if (App.isContraRelogio) {
					paraContraRelogio();
				}
				break;
			case SOM_CORRETO:
				resID = R.raw.som_resposta_correta_low;

				if (App.isContraRelogio) {
					tempBool = false;
				}
				break;
			case SOM_VENCEDOR:
				resID = R.raw.som_vencedor;

				if (App.isContraRelogio) {
					paraContraRelogio();
				}
				break;
			case SOM_TICK:
				resID = R.raw.som_tick;

				if (App.isContraRelogio) {
					tempBool = false;
				}
				break;
			default:
				break;
			}

			final boolean tempBool2 = tempBool;

			if (resID != -1) {

				// Recorded before pausing so the completion callback knows whether background
				// music was on.
				wasPlaying = isPlaying;
				try {
					mp.pause();
				} catch (Exception e) {
				}
				isPlaying = false;

				temp = MediaPlayer.create(App.Companion.getContext(), resID);

				if(temp == null){
					temp = MediaPlayer.create(App.Companion.getContext(), resID);
					if(temp == null){
						return;
					}
				}
				temp.setLooping(false);

				temp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {

						try {
							mp.release();
						} catch (Exception e) {}

						// Music resumes only when enabled and either it was playing or the caller
						// asked for it.
						if (App.OldDB().getValue("isMusicaOn").equals("1") &&
								(wasPlaying || tempBool2)) {
							start();
						}
					}
				});

				temp.start();
			}
		}
	}

	public void playTick(){	
		//Tentar ajustar o volume de forma automática
		AudioManager audioManager = (AudioManager)App.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Follows the system music stream, e.g. level 7 of 15 plays at about 0.47.
		float volume = actualVolume / maxVolume;  
		
		soundPool.play(this.soundID, volume, volume, 1, 0, 1.0f);
	}

	public void playSoundEffect(int resId) {

		if (App.OldDB().getValue("isSonsJogoOn").equals("1")) {

			// Para não deixar tocar o som enquanto o app está no background
			try {
				if (App.Companion.getWasInBackground()) {
					return;
				}
			} catch (Exception e) {
			}

			temp = MediaPlayer.create(App.Companion.getContext(), resId);

			if(temp == null){
				temp = MediaPlayer.create(App.Companion.getContext(), resId);
				if(temp == null){
					return;
				}
			}
			
			temp.setLooping(false);

			temp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {

					try {
						mp.release();
					} catch (Exception e) {}
				}
			});

			temp.start();
		}
	}

	private void fadeOut() {

		isFading = true;
		iVolume = INT_VOLUME_MAX;

		if (Utils.isVoiceOverActive()) {
			iVolume = INT_VOLUME_MAX / 2;
		} else {
			iVolume = INT_VOLUME_MAX;
		}

		final int FADE_DURATION = 2000; // The duration of the fade

		// Create a new Timer and Timer task to run the fading outside the main
		// UI thread
		timer = new Timer();
		
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				try {
					updateVolume(-1);

					// When the volume hits zero (=minVolume) we cancel the fade
					// by cancelling
					// the Timer.

					if (iVolume <= 0) {
						timer.cancel();
						timer.purge();
						timer = null;
						mp.pause();
						isFading = false;
					}
				} catch (Exception e) {
					mp = null;
				}
			}

		};

		// Interval between steps, so that lowering the volume by 1 each
		// step takes FADE_DURATION in total
		int numberOfSteps = (int) (FADE_DURATION)
				/ ((Utils.isVoiceOverActive() ? INT_VOLUME_MAX / 2
						: INT_VOLUME_MAX));
		// Timer.schedule rejects a period of zero, so the interval is kept at least 1 ms.
		if (numberOfSteps == 0) {
			numberOfSteps = 1;
		}
		timer.schedule(timerTask, numberOfSteps, numberOfSteps);
	}

	/**
	 * Maps iVolume onto a log curve: 1 - ln(max - iVolume) / ln(max). With max 100 and iVolume 50
	 * this gives 1 - 0.849 = 0.15. At iVolume == max the log is -infinity and the result is
	 * clamped to the maximum.
	 */
	private void updateVolume(int change) {
		// increment or decrement depending on type of fade

		// ensure iVolume within boundaries
		iVolume = iVolume + change;

		if (iVolume < INT_VOLUME_MIN)
			iVolume = INT_VOLUME_MIN;
		else if (iVolume > (Utils.isVoiceOverActive() ? INT_VOLUME_MAX / 2
				: INT_VOLUME_MAX))
			iVolume = (Utils.isVoiceOverActive() ? INT_VOLUME_MAX / 2
					: INT_VOLUME_MAX);

		// convert to float valid values between 0 and 1
		float fVolume = 1 - (float) Math.log(((Utils.isVoiceOverActive() ? INT_VOLUME_MAX / 2
				: INT_VOLUME_MAX) - iVolume))
				/ (float) Math
						.log((Utils.isVoiceOverActive() ? INT_VOLUME_MAX / 2
								: INT_VOLUME_MAX));

		// ensure fVolume within boundaries
		if (fVolume < FLOAT_VOLUME_MIN)
			fVolume = FLOAT_VOLUME_MIN;
		else if (fVolume > (Utils.isVoiceOverActive() ? FLOAT_VOLUME_MAX / 2
				: FLOAT_VOLUME_MAX))
			fVolume = (Utils.isVoiceOverActive() ? FLOAT_VOLUME_MAX / 2
					: FLOAT_VOLUME_MAX);

		mp.setVolume(fVolume, fVolume);
	}

	/**
	 * Returning true marks the error as handled, so no completion callback follows; a new looping
	 * background player is created and restarted if music was on.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
 		try {
			mp.stop();
		} catch (Exception e) {
		}
		
		try {
			mp.release();
		} catch (Exception e) {
		}
		
		if (mp != this.mp)
			return true;
		
		mp = MediaPlayer.create(App.Companion.getContext(), R.raw.background_music_superquiz);
		
		if(mp == null){
			mp = MediaPlayer.create(App.Companion.getContext(), R.raw.background_music_superquiz);
			if(mp == null){
				this.mp = null;
				return true;
			}
		}
		
		mp.setLooping(true);
		mp.setOnErrorListener(this);
		this.mp = mp;
		
		// No caso de haver tocando,
		// continuar tocando
		if (isPlaying) {
			mp.start();
		}

		return true;
	}
}
