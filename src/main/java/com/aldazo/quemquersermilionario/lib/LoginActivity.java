/*
 * Drives the login screen, which signs the player in either with a username and sync code or
 * through a Facebook session, then syncs game statistics with the server. The Facebook button only
 * sets a flag here, and the session callback checks that flag once the session opens; it then
 * fetches the Graph user and runs LoginFacebookTask. The username path runs SincronizaTask
 * instead. Both tasks send local or zeroed stats, and on success they overwrite the local database
 * with the server's values and close the activity. The fields st and rt hold the running task so
 * that cancelling its progress dialog can cancel it.
 */
package com.aldazo.quemquersermilionario.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity;
import com.aldazo.quemquersermilionario.lib.popup.PopUp;
import com.aldazo.quemquersermilionario.lib.utils.AcessoExterno;
import com.aldazo.quemquersermilionario.lib.utils.FileCopy;
import com.aldazo.quemquersermilionario.lib.utils.TestConnection;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SuperActivity implements OnClickListener {

	private UiLifecycleHelper uiHelper;
	/**
	 * Set only by onClick, which the Facebook LoginButton calls through setOnClickListenerNotify,
	 * so an open session counts as a login only after that button was pressed.
	 */
	boolean loginFacebook = false;

	/**
	 * True only right after a successful registration, and it makes SincronizaTask upload the
	 * local stats instead of zeros.
	 */
	boolean isNewAccount = false;
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		LoginButton lb = (LoginButton) findViewById(R.id.btn_loginFacebook);
		lb.setOnClickListenerNotify(this);

		Button btn_sensessao = (Button) findViewById(R.id.btn_login);
		btn_sensessao.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SincronizarBtn_click(v);
			}
		});

		Button btn_registo = (Button) findViewById(R.id.btn_registo);
		btn_registo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				RegistoBtn_click(v);
			}
		});

		// The helper has to be created in onCreate and fed every lifecycle call below so that
		// Facebook session state changes reach the callback.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		EditText et_pass = (EditText) findViewById(R.id.txt_password);
		et_pass.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Submitting from the password field with editor action 4 starts the sync the same
				// way as the button; returning false leaves the event to the default handling.
				if (actionId == 4) {
					SincronizarBtn_click(v);
				}
				return false;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();

		// The registration flag is cleared at once, so the automatic login runs a single time per
		// registration. It runs only if registration stored both a username and a sync code, and
		// it prefills them and logs in with isNewAccount set.
		if (App.veioDoRegistoComSucesso) {
			App.veioDoRegistoComSucesso = false;
			if (!Utils.isEmptyDB(App.DB().getValue("Username")) && !Utils.isEmptyDB(App.DB().getValue("CodigoSync"))) {
				isNewAccount = true;
				((EditText) findViewById(R.id.txt_username)).setText(App.DB().getValue("Username"));
				((EditText) findViewById(R.id.txt_password)).setText(App.DB().getValue("CodigoSync"));
				SincronizarBtn_click(null);
			}
		} else {
			isNewAccount = false;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Muda para a janela de registo
	 */
	public void RegistoBtn_click(View v) {
		startActivity(new Intent(LoginActivity.this, RegistoActivity.class));
	}

	/**
	 * Tenta Sincronizar a conta do utilizador através do codigo de
	 * sincronização
	 */
	public void SincronizarBtn_click(View v) {
		// The network is checked before the fields are read. Each failure case shows a one-button
		// popup that only hides itself.
		if (TestConnection.test()) {
			String username = ((TextView) findViewById(R.id.txt_username)).getText().toString();
			String password = ((TextView) findViewById(R.id.txt_password)).getText().toString();

			if (!Utils.isEmpty(username) && !Utils.isEmpty(password)) {
				// The task is stored in st so its progress dialog's cancel listener can reach and
				// cancel it.
				st = new SincronizaTask(this);
				st.execute(username, password);
			} else {
				PopUp.show(this, 0, 1);
				PopUp.setMensagem(getString(R.string.erro_campos_vazios));
				PopUp.setTextoEListenerBotao(getString(R.string.ok), new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PopUp.hide();
					}
				}, 1);
			}
		} else {
			PopUp.show(this, 0, 1);
			PopUp.setMensagem(getString(R.string.necessario_conexao));
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PopUp.hide();
				}
			}, 1);
		}
	}

	/**
	 * An open session is used only when the Facebook button was pressed, and the profile is
	 * fetched only if no Facebook id is stored yet. An open session without that press is closed
	 * and its token is cleared. A closed session logs the local account out if a Facebook id is
	 * stored.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {

		if (state.isOpened() && loginFacebook) {
			if (Utils.isEmptyDB(App.DB().getValue("idFacebook"))) {
				makeMeRequest();
			}
		} else if (!loginFacebook && state.isOpened()) {
			session.closeAndClearTokenInformation();
		} else if (!state.isOpened() && !Utils.isEmptyDB(App.DB().getValue("idFacebook"))) {
			App.DB().logout();
		}
	}

	private void makeMeRequest() {
		final Session session = Session.getActiveSession();
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				// The user is ignored if another session became active while the request was in
				// flight. An error response shows the generic error popup on its own test, apart
				// from the user check.
				if (session == Session.getActiveSession()) {
					if (user != null) {
						rt = new LoginFacebookTask(user);
						rt.execute();
					}
				}
				if (response.getError() != null) {
					PopUp.show(LoginActivity.this, 0, 1);
					PopUp.setMensagem(getString(R.string.erro_geral));
					PopUp.setTextoEListenerBotao(getString(R.string.ok), new OnClickListener() {

						@Override
						public void onClick(View v) {
							PopUp.hide();

						}
					}, 1);
				}
			}
		});

		request.executeAsync();
	}

	LoginFacebookTask rt;

	/**
	 * Runs two requests in sequence: the Facebook login, and then, only if that returns CodigoErro
	 * 1, the statistics upload. Its result is whichever response came last, and onPostExecute
	 * branches on it.
	 */
	private class LoginFacebookTask extends AsyncTask<String, Integer, JSONObject> {
		ProgressDialog pd;
		GraphUser user;

		public LoginFacebookTask(GraphUser user) {
			pd = new ProgressDialog(LoginActivity.this, R.style.progressTheme);
			pd.setIndeterminate(true);
			pd.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_spinner));
			pd.setCancelable(true);
			pd.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					if (rt != null) {
						rt.cancel(true);
						rt = null;
					}

				}
			});
			pd.setMessage(getString(R.string.fazer_login));
			this.user = user;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pd != null)
				pd.show();
		}

		@Override
		protected JSONObject doInBackground(String... arg0) {
			// The email is sent as an empty string when the Graph user has none or it is empty;
			// the picture URL is built from the Facebook id.
			JSONObject sucesso = AcessoExterno.enviaDados(LoginActivity.this, "loginFacebook", new String[] { "idid",
					"idf", "idn", "idft", "idem" }, new String[] { App.DB().getValue("idUtilizador"), user.getId(),
					user.getName(), "http://graph.facebook.com/" + user.getId() + "/picture?type=large",
					Utils.isEmpty("" + user.getProperty("email")) ? "" : "" + user.getProperty("email") });
			try {
				// A missing key or a null response leaves the code at 0, which skips all local
				// writes and ends as the generic error in onPostExecute.
				int codigo_erro = 0;
				try {
					codigo_erro = sucesso.getInt("CodigoErro");
				} catch (Exception e) {
				}

				if (codigo_erro == 1) {
					App.DB().insertValue(sucesso.getString("ID"), "idUtilizador");
					App.DB().insertValue(sucesso.getString("Username"), "Username");
					App.DB().insertValue(sucesso.getString("idFacebook"), "idFacebook");
					String newImg = FileCopy.downloadImg(
							"https://graph.facebook.com/" + user.getId() + "/picture?width=300&height=300", "me");
					App.DB().insertValue(newImg, "FotoUtilizador");

					boolean isNew = sucesso.getString("isNew").equals("1");

					String[] campos = new String[] { "idid", "idd", "ide", "idt", "idcq", "idcds", "iddsm", "iddms",
							"idtsm", "idtms", "idisp" };
					// MONTH is zero-based, so one is added. For example, March gives 2+1 and the
					// key DinheiroTemp-Mes3. Weekly keys use WEEK_OF_YEAR as it is.
					String dMes = App.DB().getValue("DinheiroTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
					String dSemana = App.DB().getValue(
							"DinheiroTemp-Semana" + (Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)));
					String tMes = App.DB().getValue("TempoTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
					String tSemana = App.DB().getValue(
							"TempoTemp-Semana" + (Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)));

					// Periods with no stored value default to 0 for money and to -1 for time.
					if (Utils.isEmptyDB(dMes))
						dMes = "0";
					if (Utils.isEmptyDB(dSemana))
						dSemana = "0";
					if (Utils.isEmptyDB(tMes))
						tMes = "-1";
					if (Utils.isEmptyDB(tSemana))
						tSemana = "-1";

					
					String[] valores;

					
					// The server's isNew flag decides whether the local progress goes up or a
					// blank record is sent. In the blank record, money is 0, the record is -1 and
					// premium is nao.
					if (isNew) {
						valores = new String[] { App.DB().getValue("idUtilizador"), Utils.getDinheiroTemp(), "",
								"" + Utils.getRecordLong(), App.DB().getValue("Conquistas"),
								App.DB().getValue("CodigoSync"), dSemana, dMes, tSemana, tMes,
								App.isPremium() ? "sim" : "nao" };
					} else {
						valores = new String[] { App.DB().getValue("idUtilizador"), "0", "", "-1", "", "", "0", "0",
								"-1", "-1", "nao" };
					}

					// The stats response replaces sucesso, so on success the returned object is
					// the stats reply and not the login reply.
					sucesso = AcessoExterno.enviaDados(LoginActivity.this, "enviaEstatisticas", campos, valores);

					try {
						if (sucesso.getInt("CodigoErro") == 1) {
							// On success the local statistics are wiped, the current day, week and
							// month money are reset to 0, and the account fields are taken from
							// the server. A failure or a missing key leaves them as they were.
							App.DB().apagaEstatisticas();
							App.DB().insertValue("0", "DinheiroTemp");
							App.DB().insertValue("0",
									"DinheiroTemp-Semana" + (Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)));
							App.DB().insertValue("0",
									"DinheiroTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
							App.DB().insertValue(sucesso.getString("Username"), "Username");
							App.DB().insertValue(sucesso.getString("Tempo"), "recordTempo");
							App.DB().insertValue(sucesso.getString("Dinheiro"), "Dinheiro");
							App.DB().insertValue(sucesso.getString("Conquistas"), "Conquistas");
							App.DB().insertValue(sucesso.getString("Codigo"), "CodigoSync");
							App.DB().insertValue(sucesso.getString("ID"), "idUtilizador");
							App.DB().insertValue(sucesso.getString("Autorizacao"), "AutorizacaoEnviarPergunta");
							App.DB().insertValue(sucesso.getString("idFacebook"), "idFacebook");
							App.DB().insertValue(sucesso.getString("IsPremium"), "IsPremium");
							App.DB().insertValue("1", "alterouPassword");
						}
					} catch (Exception e) {

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return sucesso;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			App.DB().logout();
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
				Session.setActiveSession(null);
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
			try {
				codigo_erro = res.getInt("CodigoErro");
			} catch (Exception e) {
			}
			String erro;
			// Code 1 finishes the activity; code 4 means the username exists. Every other outcome,
			// including a null response, shows the generic error. All failures log out and clear
			// the Facebook session before the popup is shown.
			switch (codigo_erro) {
			case 1:
				App.DB().insertValue("1", "alterouPassword");
				LoginActivity.this.finish();
				return;
			case 4:
				erro = getString(R.string.erro_username_existe);
				break;
			default:
				erro = getString(R.string.erro_geral);
				break;
			}
			App.DB().logout();
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
				Session.setActiveSession(null);
			}
			PopUp.show(LoginActivity.this, 0, 1);
			PopUp.setMensagem(erro);
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PopUp.hide();
				}
			}, 1);
		}
	}

	@Override
	public void onClick(View arg0) {
		loginFacebook = true;
	}

	
	
	SincronizaTask st;

	/**
	 * Username and sync code login. It uploads statistics with the credentials, and a CodigoErro
	 * of 1 counts as a successful login.
	 */
	private class SincronizaTask extends AsyncTask<String, Void, JSONObject> {

		ProgressDialog pd;
		Context ctx;

		public SincronizaTask(Context ctx) {
			this.ctx = ctx;
			constroiPopUp();
		}

		private void constroiPopUp() {
			pd = new ProgressDialog(ctx, R.style.progressTheme);
			pd.setIndeterminate(true);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_spinner));
			pd.setCancelable(true);
			pd.setMessage(App.getMyString(R.string.fazer_login));
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// The dialog is cancellable, so cancelling it dismisses the dialog and cancels
					// the running task through the st field.
					escondeProgressDialog();
					if (st != null) {
						try {
							st.cancel(true);
							st = null;
						} catch (Exception e) {
						}
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			escondeProgressDialog();
		}

		private void escondeProgressDialog() {
			if (pd != null) {
				try {
					pd.dismiss();
					pd = null;
				} catch (Exception e) {
				}
			}
		}

		@Override
		protected JSONObject doInBackground(String... param) {

			String[] campos = new String[] { "idid", "idd", "ide", "idt", "idcq", "idcds", "idu", "iddsm", "iddms",
					"idtsm", "idtms", "idisp" };
			String dMes = App.DB().getValue("DinheiroTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
			String dSemana = App.DB().getValue("DinheiroTemp-Semana" + (Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)));
			String tMes = App.DB().getValue("TempoTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
			String tSemana = App.DB().getValue("TempoTemp-Semana" + (Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)));

			if (Utils.isEmptyDB(dMes))
				dMes = "0";
			if (Utils.isEmptyDB(dSemana))
				dSemana = "0";
			if (Utils.isEmptyDB(tMes))
				tMes = "-1";
			if (Utils.isEmptyDB(tSemana))
				tSemana = "-1";
			
			
			
			String[] valores;

			
			// param[0] is the username and param[1] the sync code, placed under idu and idcds. The
			// user id is always sent as -1. A new account uploads its local stats, and any other
			// login sends the same blank record as the Facebook path.
			if (isNewAccount) {
				valores = new String[] { "-1", Utils.getDinheiroTemp(), "", "" + Utils.getRecordLong(),
						App.DB().getValue("Conquistas"), param[1], param[0], dSemana, dMes, tSemana, tMes,
						App.isPremium() ? "sim" : "nao" };
			} else {
				valores = new String[] { "-1", "0", "", "-1", "", param[1], param[0], "0", "0", "-1", "-1", "nao" };
			}

			// The stored user photo is cleared before the request, whatever its result.
			App.DB().insertValue("", "FotoUtilizador");
			
			return AcessoExterno.enviaDados(LoginActivity.this, "enviaEstatisticas", campos, valores);

		}

		protected void onPostExecute(JSONObject jo) {

			escondeProgressDialog();

			// A null response closes the dialog and shows nothing. Any nonzero code other than 1
			// is reported as a wrong username or password.
			if (jo != null) {
				try {
					int codigoErro = jo.getInt("CodigoErro");
					if (codigoErro == 1) {
						App.DB().insertValue("1", "alterouPassword");
						// The stats are wiped and the server values are copied in before finish,
						// in the same order as the Facebook path.
						App.DB().apagaEstatisticas();
						App.DB().insertValue("0", "DinheiroTemp");
						App.DB().insertValue("0", "DinheiroTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
						App.DB().insertValue("0", "DinheiroTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
						App.DB().insertValue(jo.getString("Username"), "Username");
						App.DB().insertValue(jo.getString("Tempo"), "recordTempo");
						App.DB().insertValue(jo.getString("Dinheiro"), "Dinheiro");
						App.DB().insertValue(jo.getString("Conquistas"), "Conquistas");
						App.DB().insertValue(jo.getString("Codigo"), "CodigoSync");
						App.DB().insertValue(jo.getString("ID"), "idUtilizador");
						App.DB().insertValue(jo.getString("Autorizacao"), "AutorizacaoEnviarPergunta");
						App.DB().insertValue(jo.getString("idFacebook"), "idFacebook");
						App.DB().insertValue(jo.getString("IsPremium"), "IsPremium");
						LoginActivity.this.finish();
					} else {
						PopUp.show(LoginActivity.this, 0, 1);
						PopUp.setMensagem(getString(R.string.erro_username_password));
						PopUp.setTextoEListenerBotao(getString(R.string.ok), new OnClickListener() {
							@Override
							public void onClick(View v) {
								PopUp.hide();
							}
						}, 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
