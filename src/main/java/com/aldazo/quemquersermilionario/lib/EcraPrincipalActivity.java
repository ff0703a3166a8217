/*
 * Main screen of the game: it shows the saved player's name, photo, latest achievement and
 * accumulated money, and sends each button click to another screen or to a new game. On creation
 * it starts background uploads of money and question stats when a connection is available. Each
 * resume refreshes that header and may show a popup offering to reset the password; at Christmas
 * it also adds falling snow and, at most once per resume, an animated present. The password popup
 * waits in a one-second retry loop until the first layout pass has run and no other popup is open;
 * it then submits the new password through PasswordTask. All player state is read from and written
 * to the key-value store returned by App.OldDB(), and a new game is prepared in App's static
 * fields before PerguntaActivity starts.
 */
package com.aldazo.quemquersermilionario.lib;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity;
import com.aldazo.quemquersermilionario.lib.popup.PopUp;
import com.aldazo.quemquersermilionario.lib.task.EnviaDinheiroTask;
import com.aldazo.quemquersermilionario.lib.task.EnviaStatsTask;
import com.aldazo.quemquersermilionario.lib.utils.AcessoExterno;
import com.aldazo.quemquersermilionario.lib.utils.Conquistas;
import com.aldazo.quemquersermilionario.lib.utils.TestConnection;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.aldazo.quemquersermilionario.lib.views.SnowFlakeView;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.aldazo.quemquersermilionario.lib.utils.WMImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import com.aldazo.quemquersermilionario.lib.utils.MusicaFundo;
import com.synotor.wmanalytics.WMAnalyticsManager;

public class EcraPrincipalActivity extends SuperActivity {

	/**
	 * Holds the running password request, so a new submit or a cancel of the progress dialog can
	 * cancel it; it is set back to null after a cancel.
	 */
	PasswordTask pt;
	/**
	 * Delivers the retries of mostraPopUpPassword on the thread that created the activity; onPause
	 * clears any pending retry.
	 */
	final Handler retryHandler = new Handler();
	final Runnable retryPopUpPassword = new Runnable() {
		@Override
		public void run() {
			Log.e("PP", "Retry"); //$NON-NLS-1$ //$NON-NLS-2$
			mostraPopUpPassword();
		}
	};
	/**
	 * Becomes true once, after the first global layout of the root layout; until then the password
	 * popup keeps rescheduling itself.
	 */
	boolean isLoaded = false;
	/**
	 * Ensures the snow view is added to the layout only once, however many times onResume runs.
	 */
	boolean isSnowing = false;

	SnowFlakeView snowView;

	/**
	 * The layout listener is removed on its first call, so isLoaded flips only once. The money
	 * upload runs only when a user id is stored and the connection test passes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.old_ecra_principal);

		RelativeLayout rlEcraPrincipal = (RelativeLayout) findViewById(R.id.rl_ecraPrincipal);
		ViewTreeObserver vto = rlEcraPrincipal.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				findViewById(R.id.rl_ecraPrincipal).getViewTreeObserver().removeGlobalOnLayoutListener(this);
				isLoaded = true;
			}
		});

		((ImageView) findViewById(R.id.imageView1)).setImageResource(App.Companion.getMyDrawable(Utils.isChristmas() ? "img_principal_xmas" : "img_principal"));
		findViewById(R.id.img_prenda).setVisibility(View.INVISIBLE);

		if (!Utils.isEmptyDB(App.OldDB().getValue("idUtilizador")) && TestConnection.test()) {
			new EnviaDinheiroTask().execute(this);
		}
		// The question stats are sent (as the twin SuperActivity.java did) while the money won stays plausible.
		if (Float.parseFloat(Utils.converteDinheiro(App.OldDB().getValue("Dinheiro"))) <= 2000000 && TestConnection.test()) {
			new EnviaStatsTask().execute();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The header is rebuilt on every resume, so money or achievements changed on other screens
		// show up on return.
		setValorGanhoEBotaoLogin();
		mostraPopUpPassword();

		if (Utils.isChristmas()) {
			if (!isSnowing) {
				isSnowing = true;
				snowView = new SnowFlakeView(this);
				((RelativeLayout) findViewById(R.id.rl_ecraPrincipal)).addView(snowView);
			}
			// The visibility check keeps a present that is already showing from being animated
			// again on a later resume.
			if (findViewById(R.id.img_prenda).getVisibility() != View.VISIBLE && Utils.canGivePresent()) {
				final View v = findViewById(R.id.img_prenda);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doButtonGivePresent(v);
					}
				});
				// The view starts at a tenth of its size before it becomes visible, so it never
				// appears full size before the delayed grow animation begins.
				ViewHelper.setScaleX(v, 0.1f);
				ViewHelper.setScaleY(v, 0.1f);
				v.setVisibility(View.VISIBLE);
				ValueAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", new float[] { 0.1f, 0.5f, 1f }); //$NON-NLS-1$
				scaleX.setDuration(500);
				scaleX.setRepeatCount(0);
				scaleX.setStartDelay(1500);
				scaleX.start();
				ValueAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", new float[] { 0f, 0.5f, 1f }); //$NON-NLS-1$
				scaleY.setDuration(500);
				scaleY.setRepeatCount(0);
				scaleY.setStartDelay(1500);
				scaleY.start();
				Handler handler = new Handler();
				// The bells play after one second, half a second before the 1.5-second start delay
				// of the grow animation ends.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MusicaFundo.getInstance().playSoundEffect(R.raw.gift_bells);
					}
				}, 1000);
			}

		}
		// snowView stays null outside Christmas, so this only resumes snow that was added earlier.
		if (snowView != null) {
			snowView.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		retryHandler.removeCallbacks(retryPopUpPassword);
		if (snowView != null) {
			snowView.pause();
		}
	}

	/**
	 * Coloca o dinheiro acumulado no botao e mostra o nome e a conquista do utilizador
	 */
	public void setValorGanhoEBotaoLogin() {

		// The achievement shown is the last id in the comma-separated "Conquistas" value, so "3,7"
		// gives 7. With none stored, the index stays 0, the label and medal are dimmed to half
		// alpha, and achievement 1 is displayed in their place.
		int achivementIndex = 0;

		String temp;

		temp = App.OldDB().getValue("Conquistas");
		if (!Utils.isEmptyDB(temp)) {
			ArrayList<String> idsConquistas = new ArrayList<String>(Arrays.asList(temp.split(","))); //$NON-NLS-1$
			if (idsConquistas.size() > 0) {
				achivementIndex = Integer.parseInt(idsConquistas.get(idsConquistas.size() - 1));
			}
		}

		temp = App.OldDB().getValue("Dinheiro");
		temp = Utils.converteDinheiro(temp);

		// A null money value is shown as "0".
		if (temp == null) {
			temp = "0"; //$NON-NLS-1$
		}
		String valor = ""; //$NON-NLS-1$

		// Agrupa os digitos de tres em tres, separados por espaco
		int count = 0;
		// Walks the digits from the right and adds a space after every third one; for example
		// "1234567" becomes "1 234 567".
		for (int i = temp.length() - 1; i >= 0; i--) {

			valor = temp.charAt(i) + valor;
			count++;

			if (count == 3) {
				count = 0;
				valor = " " + valor; //$NON-NLS-1$
			}
		}

		ViewHelper.setAlpha(findViewById(R.id.txt_conquistaUtilizador), achivementIndex > 0 ? 1.0f : 0.5f);
		ViewHelper.setAlpha(findViewById(R.id.img_conquistaUtilizador), achivementIndex > 0 ? 1.0f : 0.5f);

		if (achivementIndex == 0)
			achivementIndex = 1;

		String foto = App.OldDB().getValue("FotoUtilizador");

		float sizeInDip = 6.f;
		// Converts the 6 dp corner radius of the rounded photo into pixels for this screen's
		// density.
		int pix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDip, getResources().getDisplayMetrics());

		DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(pix)).cacheOnDisc().build();

		if (!Utils.isEmpty(foto)) {
			// A stored "-" clears the photo, any other value is loaded as a local file path, and
			// an empty value shows the default avatar.
			if (foto.equals("-")) { //$NON-NLS-1$
				((ImageView) findViewById(R.id.img_utilizador)).setImageBitmap(null);
			} else {
				WMImageLoader.displayImage("file://" + foto, (ImageView) findViewById(R.id.img_utilizador), options); //$NON-NLS-1$
			}

		} else {

			WMImageLoader.displayImage("drawable://" + App.Companion.getMyDrawable("img_default_user"), //$NON-NLS-1$ //$NON-NLS-2$
					(ImageView) findViewById(R.id.img_utilizador), options);
		}

		((TextView) findViewById(R.id.txt_nomeUtilizador)).setText(!Utils.isEmptyDB(App.OldDB().getValue("idUtilizador")) ? App.OldDB()
				.getValue("Username") : getString(R.string.you));
		((TextView) findViewById(R.id.txt_conquistaUtilizador)).setText(Conquistas.getAchivementName(achivementIndex));
		((ImageView) findViewById(R.id.img_conquistaUtilizador)).setImageResource(App.Companion.getMyDrawable("medalha_conquista_" + achivementIndex //$NON-NLS-1$
				+ "_lista")); //$NON-NLS-1$
		((TextView) findViewById(R.id.txt_ganhosAcumulados)).setText(getString(R.string.money_format, valor));
		// Tapping the money box opens the login screen, but LoginBtn_click does nothing once a
		// user id is stored.
		findViewById(R.id.ll_ganhosAcumulados).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginBtn_click(v);
			}
		});

	}

	/**
	 * Caso o utilizador ainda n tenha redefinido a password depois do sync, aparece o popup com as opcoes para redefinir a password
	 */
	private void mostraPopUpPassword() {

		// Clearing any pending retry first means no more than one retry is queued at a time, even
		// when this method is called from several places.
		retryHandler.removeCallbacks(retryPopUpPassword);
		if (isLoaded == false || PopUp.INSTANCE.isOpen() == true) {
			retryHandler.postDelayed(retryPopUpPassword, 1000);
		}

		else {

			boolean isFacebook = Utils.isEmptyDB(App.OldDB().getValue("idFacebook")) ? false : true;
			boolean idUtilizadorValido = Utils.isEmptyDB(App.OldDB().getValue("idUtilizador")) ? false : true;
			boolean alterouPassword = App.OldDB().getValue("alterouPassword").equals("1"); //$NON-NLS-1$
			// The popup is shown only to a user with a stored id who is online, has not already
			// chosen to change or keep the password, and has no Facebook id.
			if (!TestConnection.test() || idUtilizadorValido == false || alterouPassword == true || isFacebook == true) {
				return;
			}

			PopUp.show(this, 2, 2);
			PopUp.setMensagem(getString(R.string.intro_password_atual) + "\n" //$NON-NLS-1$
					+ App.OldDB().getValue("CodigoSync") + "\n" //$NON-NLS-1$
					+ getString(R.string.texto_redefinir_password));
			PopUp.setTextoEListenerBotao(getString(R.string.btn_redefinir), new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String erro = ""; //$NON-NLS-1$
					String password = PopUp.getTextoInput(0);
					String confirmarPassword = PopUp.getTextoInput(1);

					// The popup is hidden before validating, so a failure can show its own error
					// popup; the OK button on that popup calls this method again to reopen the
					// form.
					PopUp.INSTANCE.hide(false);

					if (Utils.isEmpty(password) || Utils.isEmpty(confirmarPassword)) {
						erro = getString(R.string.fillAllFields);
					} else if (!password.equals(confirmarPassword)) {
						erro = getString(R.string.differentPasswords);
					}

					if (!erro.equals("")) { //$NON-NLS-1$

						PopUp.show(EcraPrincipalActivity.this, 0, 1);
						PopUp.setMensagem(erro);
						PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								PopUp.INSTANCE.hide(false);
								mostraPopUpPassword();
							}
						}, 1);
					}

					else {

						// Any earlier request still running is cancelled before the new one
						// starts, and exceptions from that cancel are ignored.
						if (pt != null) {
							try {
								pt.cancel(true);
								pt = null;
							} catch (Exception e) {
							}
						}
						pt = new PasswordTask();
						pt.execute(App.OldDB().getValue("idUtilizador"), password);
					}
				}
			}, 1);
			PopUp.setTextoEListenerBotao(getString(R.string.btn_manter), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Choosing to keep the current password stores "1" under "alterouPassword", so
					// later calls return early and the popup is not shown again.
					App.OldDB().insertValue("1", "alterouPassword"); //$NON-NLS-1$
					PopUp.INSTANCE.hide(false);
				}
			}, 2);
			PopUp.setTextoInput("", getString(R.string.nova_password), 1); //$NON-NLS-1$
			PopUp.setTextoInput("", getString(R.string.confirmPassword), 2); //$NON-NLS-1$
		}

	}

	/**
	 * Task que envia a nova password do utilizador para o servidor
	 */
	private class PasswordTask extends AsyncTask<String, Integer, JSONObject> {

		ProgressDialog pd;

		/**
		 * Creates a cancellable spinner dialog. Cancelling the dialog cancels the request held in
		 * pt, and onCancelled then dismisses the dialog.
		 */
		public PasswordTask() {
			pd = new ProgressDialog(EcraPrincipalActivity.this, R.style.progressTheme);
			pd.setIndeterminate(true);
			pd.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_spinner));
			pd.setCancelable(true);

			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (pt != null) {
						pt.cancel(true);
						pt = null;
					}
				}
			});
			pd.setMessage(getString(R.string.a_redefinir_password));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			// Runs off the main thread, sending the user id and the new password as the "idid" and
			// "idp" fields of a "redefine" request.
			JSONObject sucesso = AcessoExterno.enviaDados(EcraPrincipalActivity.this, "redefine", new String[] { "idid", "idp" }, new String[] { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					params[0], params[1] });

			return sucesso;
		}

		@Override
		protected void onCancelled() {
			try {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPostExecute(JSONObject res) {

			try {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
			} catch (Exception e) {
			}

			int codigo_erro = 0;

			// A null or malformed response makes getInt throw, which leaves codigo_erro at 0 and
			// falls through to the failure branch.
			try {
				codigo_erro = res.getInt("CodigoErro"); //$NON-NLS-1$
			} catch (Exception e) {
			}

			String erro = ""; //$NON-NLS-1$
			switch (codigo_erro) {
			// Code 1 counts as success: the returned code replaces the stored "CodigoSync", and
			// "alterouPassword" is set to "1" so the popup is not offered again.
			case 1:
				try {
					App.OldDB().insertValue(res.getString("Codigo"), "CodigoSync"); //$NON-NLS-1$
				} catch (Exception e) {
				}
				App.OldDB().insertValue("1", "alterouPassword"); //$NON-NLS-1$

				erro = getString(R.string.password_redefinida_sucesso);

				PopUp.show(EcraPrincipalActivity.this, 0, 1);
				PopUp.setMensagem(erro);
				PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PopUp.INSTANCE.hide(false);
					}
				}, 1);
				break;
			// On any other code the OK button reopens the password popup, so the user can try
			// again.
			default:
				erro = getString(R.string.erro_password_nao_redefinida);

				PopUp.show(EcraPrincipalActivity.this, 0, 1);
				PopUp.setMensagem(erro);
				PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PopUp.INSTANCE.hide(false);
						mostraPopUpPassword();
					}
				}, 1);

				break;
			}
		}
	}

	/*
	 * BUTTON CLICKS
	 */

	public synchronized void doButtonGivePresent(View v) {
		// The visibility check, the cleared listener and the synchronized modifier together make a
		// fast second tap find the view already gone, so only one present is given.
		if (v != null && v.getVisibility() == View.VISIBLE) {
			v.setOnClickListener(null);
			v.setVisibility(View.GONE);
			WMAnalyticsManager.Companion.sendEvent("Christmas", "Open present", ""); //$NON-NLS-1$ //$NON-NLS-3$
			Utils.setPresentGiven();

			PopUp.show(EcraPrincipalActivity.this, 0, 1);
			PopUp.setMensagem(getString(R.string.merryChristmas) + "\n" + getString(R.string.msg_popup_natal)); //$NON-NLS-1$
			PopUp.setTextoEListenerBotao(getString(android.R.string.ok), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
				}
			}, 1);
		}
	}

	/**
	 * The older game: its mode, then fifteen questions drawn from the older database (the twin
	 * SuperActivity.java's new game, which this screen's play button calls).
	 */
	public void NovoJogoBtn_click(View v) {
		// Offers three buttons; both game modes set App.isContraRelogio before goToNovoJogo reads
		// it.
		PopUp.show(EcraPrincipalActivity.this, 0, 3);
		PopUp.setMensagem(getString(R.string.gameMode));
		PopUp.setTextoEListenerBotao(getString(R.string.classic), new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PopUp.INSTANCE.hide(false);
				App.isContraRelogio = false;
				goToNovoJogo();
			}
		}, 1);
		PopUp.setTextoEListenerBotao(getString(R.string.timeTrial), new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PopUp.INSTANCE.hide(false);
				App.isContraRelogio = true;
				goToNovoJogo();
			}
		}, 2);
		PopUp.setTextoEListenerBotao(getString(R.string.cancelar), new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PopUp.INSTANCE.hide(false);
			}
		}, 3);
	}

	private void goToNovoJogo() {
		// Draws the questions into App.Perguntas before the size check below.
		App.getPerguntas(true);
		// A game starts only with all fifteen questions drawn.
		if (App.Perguntas.size() == 15) {
			// Resets the question index, the money won and the four per-game counters to 0 before
			// starting.
			App.PerguntaAtual = 0;
			App.DinheiroAtual = "0";
			App.is5050Disponivel = 0;
			App.isPublicoDisponivel = 0;
			App.isTelefoneDisponivel = 0;
			App.isTrocaDisponivel = 0;
			// Time-trial mode stops the background music before the question screen opens.
			if (App.isContraRelogio) {
				MusicaFundo.getInstance().realPause();
			}
			startActivity(new Intent(EcraPrincipalActivity.this, PerguntaActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	public void LoginBtn_click(View v) {
		if (Utils.isEmptyDB(App.OldDB().getValue("idUtilizador"))) {
			startActivity(new Intent(EcraPrincipalActivity.this, LoginActivity.class));
		}

	}

	public void RankingBtn_click(View v) {
		// The ranking screen needs a connection; when offline, only an error popup appears.
		if (!TestConnection.test()) {
			PopUp.show(EcraPrincipalActivity.this, 0, 1);
			PopUp.setMensagem(getString(R.string.errorNoInternet));
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
				}
			}, 1);

		} else {
			Intent i = new Intent(EcraPrincipalActivity.this, RankingActivity.class);
			startActivity(i);
		}
	}

	public void ConquistasBtn_click(View v) {
		startActivity(new Intent(EcraPrincipalActivity.this, ConquistasActivity.class));

	}

	public void AjudasExtraBtn_click(View v) {
		startActivity(new Intent(EcraPrincipalActivity.this, AjudasExtraActivity.class));
	}

	public void OutrasAppsBtn_click(View v) {
		startActivity(new Intent(EcraPrincipalActivity.this, CrossPromotionActivity.class));
	}

	public void DefinicoesBtn_click(View v) {
		startActivity(new Intent(EcraPrincipalActivity.this, DefinicoesActivity.class));
	}

	@Override
	public void onBackPressed() {
		// The music is paused after the default back handling has run.
		super.onBackPressed();
		MusicaFundo.getInstance().pause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opening the options menu goes straight to the settings screen instead of showing a menu.
		DefinicoesBtn_click(null);
		return true;
	}

}
