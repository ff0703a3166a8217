/*
 * Shows the extra-lifeline screen: three buttons start in-app purchases, and four others earn free
 * lifelines by sharing on Facebook or Twitter, rating the app, or watching a rewarded video. Each
 * earning path writes a count into the static NumAjudasAdicionar and sets deveAdicionarAjudas,
 * then verificaNovaAjudas credits LifelineManager, redraws the screen through initEcra and flips
 * the counter. Share timestamps and the rating flag live in App.OldDB, so a share can be rewarded
 * again only after a week and a rating only once. The Twitter path depends on call order:
 * INTENT_PARTILHA is set before the chooser opens and consumed in onResume when the user comes
 * back.
 */
package com.aldazo.quemquersermilionario.lib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity;
import com.aldazo.quemquersermilionario.lib.interfaces.VideoRewardInterface;
import com.aldazo.quemquersermilionario.lib.popup.PopUp;
import com.aldazo.quemquersermilionario.lib.utils.TestConnection;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.aldazo.quemquersermilionario.lib.utils.MusicaFundo;
import com.synotor.wmanalytics.WMAnalyticsManager;
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate;
import com.synotor.wmads.networks.WMSuperAd;

/**
 * Activity Ajudas Extra, mostra ofertas de compra e formas de ganhar ajudas extra
 * (partilhas, avaliacao, video)
 */
public class AjudasExtraActivity extends SuperActivity implements VideoRewardInterface {
	
	/** Indica que o utilizador saiu para a intent de partilha no Twitter */
	private static boolean INTENT_PARTILHA = false;

	/** Numero ajudas a adicionar quando surgir oportunidade */
	static int NumAjudasAdicionar = 0;
	/** Deve dar ajuda ao utilizador porque fez algo que lhe dá recompensa */
	static boolean deveAdicionarAjudas = false;
	
	/** Animacao do numero de ajudas extra atuais */
	ValueAnimator pulseAnim;

	/** The video urls. */
    private static final String[][] VIDEO_URLS = new String[][]{
        	{R.string.trivial_app_name + "", R.string.trivial_link_app_store + "", "V5vJW6L2XgI"} //$NON-NLS-1$
        	, {R.string.wozzle_app_name + "", R.string.wozzle_link_app_store + "", "l4s0XR3gQJc"} //$NON-NLS-1$ 
        	, {R.string.swapper_app_name + "", R.string.swapper_link_app_store + "", "xe_S2l3t470"} //$NON-NLS-1$
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.old_ajudas_extra);

		// Prepara variaveis
		if (savedInstanceState == null) {
			// The pending-reward values are static, so a fresh start clears anything left by an
			// earlier instance of this screen, while a recreation from saved state keeps a reward
			// that is still waiting to be credited.
			NumAjudasAdicionar = 0;
			deveAdicionarAjudas = false;
			INTENT_PARTILHA = false;
		}


		// Listener dos botoes comprar
		((View) findViewById(R.id.ll_ajudas_left)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each purchase button only passes its product id string to compraAjuda; the
				// number of lifelines credited is the one later given to CompraConcluida, not
				// derived here.
				compraAjuda(getString(R.string.inAppSku150Lifelines));
			}
		});
		((View) findViewById(R.id.ll_ajudas_right)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				compraAjuda(getString(R.string.inAppSku400Lifelines));
			}
		});
		((View) findViewById(R.id.ll_ajudas_middle)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				compraAjuda(getString(R.string.inAppSku1000Lifelines));
			}
		});
		// Listener dos botoes - "ganha ajudas..."
		((View) findViewById(R.id.rl_ajuda_facebook)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PartilharFacebookBtn_click();
			}
		});
		((View) findViewById(R.id.rl_ajuda_twitter)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PartilharTwitterBtn_click();
			}
		});
		((View) findViewById(R.id.rl_ajuda_avaliar)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AvaliarAppBtn_click();
			}
		});
		((View) findViewById(R.id.rl_ajuda_video)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VerVideoBtn_click();
			}
		});


		// Prepara ecran
		initEcra();
	}

	/**
	 * Prepara todos os componentes do ecrã
	 */
	private void initEcra() {
		// Preco das ajudas in-app
		if (!Utils.isEmptyDB(App.OldDB().getValue("InApp15AjudasPreco"))) {
			((TextView) findViewById(R.id.txt_ajudaExtraValorBaixo)).setText(App.OldDB().getValue(
					"InApp15AjudasPreco"));
		}
		// As with the first price, a label keeps its layout text when the stored price is empty,
		// so a price appears only once it has been stored.
		if (!Utils.isEmptyDB(App.OldDB().getValue("InApp50AjudasPreco"))) {
			((TextView) findViewById(R.id.txt_ajudaExtraValorIntermedio)).setText(App.OldDB().getValue(
					"InApp50AjudasPreco"));
		}
		if (!Utils.isEmptyDB(App.OldDB().getValue("InApp200AjudasPreco"))) {
			((TextView) findViewById(R.id.txt_ajudaExtraMelhorValor)).setText(App.OldDB().getValue(
					"InApp200AjudasPreco"));
		}

		// Verifica informacoes das ajudas extra gratis
		boolean jaTemAjudaFacebook = App.OldDB().getValue("AjudaExtraPartilharFacebook").equals("1");
		String timeDesdePartilha = App.OldDB().getValue("AjudaExtraPartilharFacebookTempo");
		if(Utils.isEmptyDB(timeDesdePartilha)) {
			timeDesdePartilha = "0";
		}
		// The stored "1" flag read above is replaced by a time check: the share counts as claimed
		// while less than 604800000 ms (7 days) has passed since the stored time. An empty time
		// becomes 0, so the button is enabled; shared at time T, it stays claimed until T +
		// 604800000.
		jaTemAjudaFacebook = System.currentTimeMillis() < (Long.parseLong(timeDesdePartilha) + 604800000L);
		
		boolean jaTemAjudaTwitter = App.OldDB().getValue("AjudaExtraPartilharTwitter").equals("1");
		timeDesdePartilha = App.OldDB().getValue("AjudaExtraPartilharTwitterTempo");
		if(Utils.isEmptyDB(timeDesdePartilha)) {
			timeDesdePartilha = "0";
		}
		// Twitter uses the same 7-day window, with its own flag and time keys.
		jaTemAjudaTwitter = System.currentTimeMillis() < (Long.parseLong(timeDesdePartilha) + 604800000L);

		// Rating has no time limit: once the key holds "1", the reward stays claimed for good.
		boolean jaTemAjudaAvaliar = App.OldDB().getValue("AjudaExtraAvaliar").equals("1");

		// Imagem - ganha ajudas...
		findViewById(R.id.icn_checkFB).setVisibility(jaTemAjudaFacebook ? View.VISIBLE : View.GONE);
		// For each channel the check icon and the free badge take opposite states, and the button
		// is disabled while claimed, so a claimed reward cannot be requested again from this
		// screen.
		findViewById(R.id.rl_gratis_facebook).setVisibility(jaTemAjudaFacebook ? View.GONE : View.VISIBLE);
		findViewById(R.id.rl_ajuda_facebook).setEnabled(!jaTemAjudaFacebook);
		findViewById(R.id.icn_checkTwitter).setVisibility(jaTemAjudaTwitter ? View.VISIBLE : View.GONE);
		findViewById(R.id.rl_gratis_twitter).setVisibility(jaTemAjudaTwitter ? View.GONE : View.VISIBLE);
		findViewById(R.id.rl_ajuda_twitter).setEnabled(!jaTemAjudaTwitter);
		findViewById(R.id.icn_checkAvaliar).setVisibility(jaTemAjudaAvaliar ? View.VISIBLE : View.GONE);
		findViewById(R.id.rl_gratis_avaliar).setVisibility(jaTemAjudaAvaliar ? View.GONE : View.VISIBLE);
		findViewById(R.id.rl_ajuda_avaliar).setEnabled(!jaTemAjudaAvaliar);

		// Informacao das ajudas do utilizador
		((TextView) findViewById(R.id.txt_ajudasAtuais)).setText(LifelineManager.getExtraLifelines() + "");
	}
	
	/**
	 * Verifica se deve e adiciona ajudas ao utilizador, atualizando o ecrã
	 */
	private void verificaNovaAjudas() {
		// The flag is cleared before the count is checked, so a call with the flag set and a count
		// of 0 consumes the flag and credits nothing. The count is reset after crediting, so a
		// second call never adds it twice.
		if (deveAdicionarAjudas) {
			deveAdicionarAjudas = false;
			if (NumAjudasAdicionar > 0) {
				LifelineManager.addExtraLifelines(NumAjudasAdicionar);
				NumAjudasAdicionar = 0;
				// initEcra runs after the credit so the counter text already shows the new total
				// when the flip starts.
				initEcra();
				animaUpdateAjudasExtra();
			}
		}
	}
	
	/**
	 * Animacao do numero de ajudas extra, muda para caso de ter adicionado
	 */
	private void animaUpdateAjudasExtra() {
		// A flip still running is ended and the rotation reset first, so rewards in quick
		// succession restart the animation from 0 instead of stacking two animators on the same
		// view.
		if(pulseAnim != null)
		{
			try {
				pulseAnim.end();
			} catch (Exception e) {
			}
			pulseAnim = null;
			ViewHelper.setRotationY(findViewById(R.id.rl_ajudasAtuais), 0.0F);
		}
		// One full turn around the Y axis, 0 to 180 to 360 degrees over 1500 ms, played once.
		pulseAnim = ObjectAnimator.ofFloat(findViewById(R.id.rl_ajudasAtuais), "rotationY", 0.0F, 180.0F, 360.0F);
		pulseAnim.setDuration(1500);
		pulseAnim.setRepeatCount(0);
		pulseAnim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// End and cancel both reset the rotation to 0 and drop the reference, leaving the
				// view flat however the animation stops.
				ViewHelper.setRotationY(findViewById(R.id.rl_ajudasAtuais), 0.0F);
				pulseAnim = null;
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				ViewHelper.setRotationY(findViewById(R.id.rl_ajudasAtuais), 0.0F);
				pulseAnim = null;
			}
		});
		pulseAnim.start();
	}
		
	private void compraAjuda(String idProduto) {
		
		// Without a connection a one-button popup is shown and nothing else happens; otherwise the
		// event is logged and App.iniciaCompra takes over the purchase.
		boolean temConnexao = TestConnection.test();
		if (!temConnexao) {
			PopUp.show(AjudasExtraActivity.this, 0, 1);
			PopUp.setMensagem(getString(R.string.errorNoInternet));
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
				}
			}, 1);
		}
		else {							
			WMAnalyticsManager.Companion.sendEvent("Ajudas Extra", "InApp", idProduto);
			App.iniciaCompra(AjudasExtraActivity.this, idProduto);
		}
	}

	/**
	 * Partilha no facebook
	 */
	private void PartilharFacebookBtn_click() {
		
		// Connexao à internet
		boolean temConnexao = TestConnection.test();
		if (!temConnexao) {
			PopUp.show(AjudasExtraActivity.this, 0, 1);
			PopUp.setMensagem(getString(R.string.errorNoInternet));
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
				}
			}, 1);
		}
		else {
				
			// Verifica se pode fazer partilha (tempo de 1 semana)
			boolean jaJaTemAjudaFacebook = App.OldDB().getValue("AjudaExtraPartilharFacebook").equals("1");
			String timeDesdePartilha = App.OldDB().getValue("AjudaExtraPartilharFacebookTempo");
			if(Utils.isEmptyDB(timeDesdePartilha)) {
				timeDesdePartilha = "0";
			}
			// Same 7-day window as in initEcra; a click inside the window does nothing, although
			// initEcra normally has the button disabled by then.
			jaJaTemAjudaFacebook = System.currentTimeMillis() < (Long.parseLong(timeDesdePartilha) + 604800000L);
			
			if (!jaJaTemAjudaFacebook) {
				
				// With an open session the feed dialog opens at once; otherwise a login starts,
				// and callback opens the dialog once the session reports opened.
				if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
					// Esta logado no Facebook
					publishFeedDialog();
				} 
				else {				
					// NAO esta logado no Facebook
					Session.openActiveSession(this, true, callback);
				}
			}
		}
	}
	/**
	 * Forwards every Facebook session state change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Partilha no Twitter
	 */
	private void PartilharTwitterBtn_click() {
			
		// Connexao à internet
		boolean temConnexao = TestConnection.test();
		if (!temConnexao) {
			PopUp.show(AjudasExtraActivity.this, 0, 1);
			PopUp.setMensagem(getString(R.string.errorNoInternet));
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
				}
			}, 1);
		}
		else {
		
			// Verifica se pode fazer partilha (tempo de 1 semana)
			boolean jaJaTemAjudaTwitter = App.OldDB().getValue("AjudaExtraPartilharTwitter").equals("1");
			String timeDesdePartilha = App.OldDB().getValue("AjudaExtraPartilharTwitterTempo");
			if(Utils.isEmptyDB(timeDesdePartilha)) {
				timeDesdePartilha = "0";
			}
			jaJaTemAjudaTwitter = System.currentTimeMillis() < (Long.parseLong(timeDesdePartilha) + 604800000L);
			
			// INTENT_PARTILHA is set before startActivity so that onResume, which runs when the
			// user returns from the chooser, grants 2 lifelines; the grant depends only on
			// returning, not on whether a post was sent.
			if(!jaJaTemAjudaTwitter) {
				// Para saber quando volta da intent
				INTENT_PARTILHA = true;
	
	
				WMAnalyticsManager.Companion.sendEvent("Partilhar", "Ajudas Extra", null);
				WMAnalyticsManager.Companion.sendEvent("Ajudas Extra", "Twitter", null);
				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The shared text is the description and the store link joined by one space.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.twitter_description) + " " + getString(R.string.googlePlayLink));
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.partilha_pergunta)));
			}
		}
	}

	/**
	 * Avalia a aplicacao
	 */
	private void AvaliarAppBtn_click() {
		// Connexao à internet
		boolean temConnexao = TestConnection.test();
		if (!temConnexao) {
			PopUp.show(AjudasExtraActivity.this, 0, 1);
			PopUp.setMensagem(getString(R.string.errorNoInternet));
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
				@Override public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
				}
			}, 1);
		} 
		else {			
			// The rating flag and the pending 5 lifelines are stored before the store opens, and
			// onResume does the crediting when the user returns. If no app handles the market URI,
			// the exception is printed and the flag stays set.
			if (!App.OldDB().getValue("AjudaExtraAvaliar").equals("1")) {
				WMAnalyticsManager.Companion.sendEvent("Ajudas Extra", "Avaliar", null);
				App.OldDB().insertValue("1", "AjudaExtraAvaliar");
				NumAjudasAdicionar = 5;
				deveAdicionarAjudas = true;
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}			
		}
	}

	/**
	 * Assistir a um video
	 */
	private void VerVideoBtn_click() {

		// Conexao à internet
		boolean temConnexao = TestConnection.test();
		if (!temConnexao) {
			PopUp.show(AjudasExtraActivity.this, 0, 1);
			PopUp.setMensagem(getString(R.string.errorNoInternet));
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
				@Override public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
				}
			}, 1);
		}
		else {			
			WMAnalyticsManager.Companion.sendEvent("Ajudas Extra", "Ver vídeo", null);		
	    	WMAnalyticsManager.Companion.sendEvent("Vídeo", "Ecrã Ajudas Extra", null);
	    	
	    	// The outcome arrives through videoReward, which forwards to onWillDisplayRewardVideo
	    	// and onRewardVideoFinished.
	    	WMAdManager.showRewardVideoWithDelegate(videoReward, WMSuperAd.WMAdsLocation.VideoDefault);
		}    
	}

	/** The ad manager's rewarded video, told to this screen's VideoRewardInterface. */
	private final IWMRewardVideoDelegate videoReward = new IWMRewardVideoDelegate() {
		@Override public void videoDidHide() {}
		@Override public void onWillDisplayRewardVideo() { AjudasExtraActivity.this.onWillDisplayRewardVideo(); }
		@Override public void onWillStartRewardVideo() {}
		// A reward callback and an error both reach onRewardVideoFinished, an error counting as
		// not rewarded, so the background music resumes either way.
		@Override public void rewardVideoGiveReward(boolean rewarded) { onRewardVideoFinished(rewarded, "WMAdManager"); }
		@Override public void onVideoError() { onRewardVideoFinished(false, "WMAdManager"); }
		// Gives the ad manager this activity as the context to show the video from.
		@Override public android.app.Activity getActivityContext() { return AjudasExtraActivity.this; }
	};

	// Compra concluida
	public void CompraConcluida(boolean sucesso, int numAjudasExtra) {
		// Em caso de sucesso adiciona o numero de ajudas extra compradas
		if (sucesso) {
			// A failure also clears any reward still pending from another path, and
			// verificaNovaAjudas then does nothing.
			deveAdicionarAjudas = true;
			NumAjudasAdicionar = numAjudasExtra;
		}
		else {
			deveAdicionarAjudas = false;
			NumAjudasAdicionar = 0;
		}
		verificaNovaAjudas();
	}
	
	// Verifica o estado da Session do Facebook
	private void onSessionStateChange
		(Session session, SessionState state, Exception exception) {
			// Only the opened state opens the dialog; any other login outcome is ignored.
			if (state.isOpened()) {
				// Está logado no Facebook
				publishFeedDialog();
			}
	}
	
	// Mostra a dialog para publicar um post no Facebook
	private void publishFeedDialog() {
		    WMAnalyticsManager.Companion.sendEvent("Ajudas Extra", "Facebook", null);
			Bundle params = new Bundle();
	
			params.putString("name", getString(R.string.facebook_nome));
			params.putString("caption", getString(R.string.facebook_caption));
			params.putString("description", getString(R.string.twitter_description));
			params.putString("link", getString(R.string.googlePlayLink));
			params.putString("picture", getString(R.string.facebook_logo));
			
			WebDialog feedDialog = (
					new WebDialog.FeedDialogBuilder(this,
							Session.getActiveSession(),
							params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
								@Override
								public void onComplete(Bundle values,
										FacebookException error) {
									// The reward needs both no error and a post id; a completion
									// without post_id grants nothing and shows no message.
									if (error == null) {
										// When the story is posted, echo the success
										final String postId = values.getString("post_id");
										if (postId != null) {
											Toast.makeText(AjudasExtraActivity.this,
												R.string.publicado_sucesso,
												Toast.LENGTH_SHORT).show();
											
											// Two lifelines are granted, and the flag plus the
											// current time are stored so initEcra and
											// PartilharFacebookBtn_click block this share for the
											// next 7 days.
											deveAdicionarAjudas = true;
											NumAjudasAdicionar = 2;
											
											App.OldDB().insertValue("1", "AjudaExtraPartilharFacebook");
											App.OldDB().insertValue(System.currentTimeMillis() + "", "AjudaExtraPartilharFacebookTempo");
											verificaNovaAjudas();
										}
									} 
									else {
										Toast.makeText(AjudasExtraActivity.this,
												R.string.generalError,
												Toast.LENGTH_SHORT).show();
									}
								}
			}).build();
			feedDialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each forward has its own try block, so a failure in the purchase handler does not keep
		// the result from the Facebook session. A missing active session makes the second call
		// throw, and that exception is swallowed.
		try {
			App.activityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}
		
		// Resposta do Facebook
		try {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);	
		}
		catch(Exception e) {
		}						
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Caso tenha vindo da intent dá ajuda
		if (INTENT_PARTILHA) {
			// Coming back from the Twitter chooser grants 2 lifelines and stores the time that
			// starts the 7-day wait.
			INTENT_PARTILHA = false;
			NumAjudasAdicionar = 2;
			deveAdicionarAjudas = true;
			App.OldDB().insertValue("1", "AjudaExtraPartilharTwitter");
			App.OldDB().insertValue(System.currentTimeMillis() + "", "AjudaExtraPartilharTwitterTempo");
		}
		// This call also credits a reward set before leaving the screen, such as the 5 lifelines
		// from rating.
		verificaNovaAjudas();

    	// Deve atribuir Ajudas Extra
    	if(App.OldDB().getValue("ViuVideoAteFim").equals("sim")) {
			// The value is turned back to "nao" before crediting, so each completed video grants
			// its single lifeline once.
			App.OldDB().insertValue("nao", "ViuVideoAteFim");
			
			// Adiciona Ajuda Extra
			NumAjudasAdicionar = 1;
			deveAdicionarAjudas = true;
			verificaNovaAjudas();
		}
	}

	@Override
	public void onRewardVideoFinished(boolean success, String adSource) {
		// Music restarts whether or not the video paid out, because onWillDisplayRewardVideo
		// paused it.
		if(success) {
			WMAnalyticsManager.Companion.sendEvent("Vídeo", adSource, null);
			NumAjudasAdicionar = 1;
			deveAdicionarAjudas = true;
			verificaNovaAjudas();
		}
		
		MusicaFundo.getInstance().start();
	}

	@Override
	public void onWillDisplayRewardVideo() {
		MusicaFundo.getInstance().realPause();
	}

	/// Youtube:
	@Override
	public void onInternalVideoPlay() {
		MusicaFundo.getInstance().start();
		// Verifica que ja passou um dia!
		String timeDesdeVideo = App.OldDB().getValue("AjudaExtraVerVideoTempo");
		if(Utils.isEmptyDB(timeDesdeVideo)) {
			timeDesdeVideo = "0";
		}
		// A video opens at most once per 86400000 ms (24 hours) after the stored time; an empty
		// time becomes 0, so the first attempt passes.
		if(System.currentTimeMillis() >= (Long.parseLong(timeDesdeVideo) + 86400000L)) {


			// Atualiza tempo do video
			App.OldDB().insertValue(System.currentTimeMillis() + "", "AjudaExtraVerVideoTempo");
			// The new time and a "nao" for ViuVideoAteFim are stored before the video opens, so
			// the 24-hour window starts now.
			App.OldDB().insertValue("nao", "ViuVideoAteFim");


			// Get what is the next video to play
			String sIndex = App.OldDB().getValue("KEY_VIDEO_CURRENT_INDEX");
			if(Utils.isEmptyDB(sIndex)) {
				sIndex = "0";
			}
			// The stored index is advanced before use and wraps to 0 outside the table. Example:
			// empty gives 0, then 1, the second entry; a stored 2 gives 3, which wraps to 0.
			int index = Integer.parseInt(sIndex);
			index ++;
			if(index >= VIDEO_URLS.length || index < 0) {
				index = 0;
			}
			App.OldDB().insertValue(index + "", "KEY_VIDEO_CURRENT_INDEX");
			String[] videoInfo = VIDEO_URLS[index];


			// Play the corresponding video, in the device's video viewer.
	    	Intent lVideoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoInfo[2]));
	    	// The first two columns hold resource ids as decimal text, because VIDEO_URLS was
	    	// built from R.string ids plus ""; parseInt turns them back into ids for getString.
	    	lVideoIntent.putExtra("KEY_VIDEO_NAME", getString(Integer.parseInt(videoInfo[0])));
	    	lVideoIntent.putExtra("KEY_VIDEO_LINK", getString(Integer.parseInt(videoInfo[1])));	    	
	    	startActivity(lVideoIntent);	    	
		}
		else {
			// Mostra PopUp de erro
			PopUp.show(AjudasExtraActivity.this, 0, 1);
			PopUp.setMensagem(App.Companion.getMyString(R.string.videoNotAvailable));
			PopUp.setTextoEListenerBotao(App.Companion.getMyString(R.string.ok), new View.OnClickListener() {
				@Override public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
				}
			}, 1);
		}
	}
	
}
