/*
 * Runs the settings screen, which covers three sound and confirmation toggles, the account area,
 * Facebook account linking, and buttons for rating, sending feedback, opening the page, checking
 * for a question database update and logging in or out. Every setting and account field is read
 * from and written to App.OldDB as text values. UiLifecycleHelper must receive each lifecycle
 * call, and it routes Facebook session changes through callback into onSessionStateChange. After
 * the user taps the login button, that method calls makeMeRequest, which starts LoginFacebookTask;
 * the task talks to the server and rolls the login back on failure or cancel. mostraEscondeViews
 * re-derives the account views from OldDB after each of these changes.
 */
package com.aldazo.quemquersermilionario.lib;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity;
import com.aldazo.quemquersermilionario.lib.popup.PopUp;
import com.aldazo.quemquersermilionario.lib.task.VerificaUpdate;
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import com.aldazo.quemquersermilionario.lib.utils.MusicaFundo;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;

public class DefinicoesActivity extends SuperActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	private UiLifecycleHelper uiHelper;
	/**
	 * Set to true only by onClick when the Facebook login button is tapped; onSessionStateChange
	 * uses it to tell a login the user asked for from a session that merely opened.
	 */
	boolean loginFacebook = false;
	/**
	 * The running LoginFacebookTask, kept here so the progress dialog's cancel listener can cancel
	 * it; it is set to null after a cancel.
	 */
	LoginFacebookTask rt;
	
	/**
	 * Handed to UiLifecycleHelper in onCreate; it forwards every session state change unchanged.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, final SessionState state, final Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * VerificaUpdate's answer, which the twin SuperActivity.java showed: no new questions, or v6's
	 * update of the question bank.
	 */
	private final BroadcastReceiver br_verificaUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two actions registered in onCreate arrive here, so any action other than
			// "existeUpdate" means "nao_existeUpdate".
			if ("existeUpdate".equals(intent.getAction())) startUpdateCheck(true);
			else onUpdateExists(false, true);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.old_definicoes);
		
		((CheckBox)findViewById(R.id.checkbox_musicaFundo)).setChecked(App.OldDB().getValue("isMusicaOn").equals("1"));
		((CheckBox)findViewById(R.id.checkbox_musicaFundo)).setOnCheckedChangeListener(this);
		
		((CheckBox)findViewById(R.id.checkbox_sonsJogo)).setChecked(App.OldDB().getValue("isSonsJogoOn").equals("1"));
		((CheckBox)findViewById(R.id.checkbox_sonsJogo)).setOnCheckedChangeListener(this);
		
		((CheckBox)findViewById(R.id.checkbox_confirmarResposta)).setChecked(App.OldDB().getValue("isConfirmacaoOn").equals("1"));
		((CheckBox)findViewById(R.id.checkbox_confirmarResposta)).setOnCheckedChangeListener(this);
		
		LoginButton lb = (LoginButton)findViewById(R.id.btn_loginFacebook);
		// The LoginButton keeps its own login handling and also notifies this activity's onClick,
		// which only sets loginFacebook.
		lb.setOnClickListenerNotify(this);
		
		uiHelper = new UiLifecycleHelper(this, callback);
		// The overrides below forward onResume, onPause, onActivityResult, onDestroy and
		// onSaveInstanceState to this helper, as its session handling needs them.
		uiHelper.onCreate(savedInstanceState);
		IntentFilter updateFilter = new IntentFilter("existeUpdate");
		updateFilter.addAction("nao_existeUpdate");
		// Registered here and unregistered in onDestroy, so update results are still received
		// while the screen is paused.
		registerReceiver(br_verificaUpdate, updateFilter);
		
		// The email button is hidden when the language resource is fr, de or it, compared
		// case-insensitively.
		if(getString(R.string.language).equalsIgnoreCase("fr") || getString(R.string.language).equalsIgnoreCase("de") || getString(R.string.language).equalsIgnoreCase("it")) {
			findViewById(R.id.btn_enviarMail).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		
		// Refreshing on every resume lets the screen show a login or logout done in LoginActivity.
		mostraEscondeViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwarding lets the result of the Facebook login screen reach the session.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	    unregisterReceiver(br_verificaUpdate);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	private void mostraEscondeViews() {
		// No Facebook id is stored, yet the button label contains "out" (lowercased in the English
		// locale), which the code reads as a session still open; the session is closed so the
		// button matches the stored account. Any exception is ignored.
		if(Utils.isEmptyDB(App.OldDB().getValue("idFacebook")) && ((LoginButton)findViewById(R.id.btn_loginFacebook)).getText().toString().toLowerCase(Locale.ENGLISH).contains("out")) {
			try {
				if(Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
				else {
					Session s = Session.openActiveSessionFromCache(DefinicoesActivity.this);
					if(s != null) s.closeAndClearTokenInformation();
				}
			} catch(Exception e) {}
		}
		
		// isLogin is true when idUtilizador is not empty according to Utils.isEmptyDB.
		boolean isLogin = Utils.isEmptyDB(App.OldDB().getValue("idUtilizador")) ? false : true;
		// The Facebook linking views show only for a logged-in account with no Facebook id. A
		// username login gives VISIBLE, while a Facebook login or no login gives GONE.
		int val = Utils.isEmptyDB(App.OldDB().getValue("idFacebook")) && isLogin ? View.VISIBLE : View.GONE;
		
		((TextView)findViewById(R.id.txt_introConta)).setText(isLogin ? R.string.autenticado_como : R.string.intro_conta);
		((TextView)findViewById(R.id.txt_usernameAutenticado)).setText(isLogin ? App.OldDB().getValue("Username") : "");
		findViewById(R.id.txt_usernameAutenticado).setVisibility(!isLogin ? View.GONE : View.VISIBLE);
		((Button)findViewById(R.id.btn_login)).setText(isLogin ? R.string.logout: R.string.login);
		findViewById(R.id.txt_associarFacebook).setVisibility(val);
		findViewById(R.id.btn_loginFacebook).setVisibility(val);
	}
	
	public void AvaliarBtn_click(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the store listing for this package; if no app handles market URIs, the exception
		// is printed and nothing else happens.
		intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String field = null;
		
		// Maps the checkbox to its OldDB key; any other view leaves field null, so nothing is
		// stored.
		if(buttonView.getId() == R.id.checkbox_musicaFundo) field = "isMusicaOn";
		else if(buttonView.getId() == R.id.checkbox_sonsJogo) field = "isSonsJogoOn";
		else if(buttonView.getId() == R.id.checkbox_confirmarResposta) field = "isConfirmacaoOn";
		
		if(field != null) {
			App.OldDB().insertValue(isChecked ? "1" : "0", field);
			
			// Only the music checkbox acts at once, starting MusicaFundo when checked and calling
			// realPause when unchecked; the other two are only stored.
			if(isChecked && R.id.checkbox_musicaFundo == buttonView.getId()) MusicaFundo.getInstance().start();
			else if(R.id.checkbox_musicaFundo == buttonView.getId()) MusicaFundo.getInstance().realPause();
		}
	}
	
	public void SugestoesBtn_click(View v) {
		String to = "info@company.example";
		String subject = getString(R.string.email_titulo);
		
		String versionCode;
		try {
			versionCode = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// The email body then reports "App Version: NaN".
			versionCode = "NaN";
		}
		
		// The nine leading newlines place the device and version details below the space where the
		// message starts.
		String body = "\n\n\n\n\n\n\n\n\n" + "App Name: " + getString(R.string.appName) + " \nModel: " + android.os.Build.MANUFACTURER + " (" + android.os.Build.MODEL + ") \n" +
					  "System Version: " + android.os.Build.VERSION.SDK_INT + " \n" +
					  "Language: " + Locale.getDefault().getDisplayLanguage() + " \n" +
					  "Country: " + getResources().getConfiguration().locale.getDisplayCountry() + " \n" +
					  "App Version: " + versionCode;
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.setType("vnd.android.cursor.dir/email");
        // Opens a chooser with no title; the MIME type limits it to apps that register for it.
        startActivity(Intent.createChooser(sendIntent, null));
	}
	
	public void FacebookBtn_click(View v) {
		try {
    	    // Tries the Facebook app's profile URI first. If startActivity throws, for example
    	    // because no app handles it, the web page opens instead.
    	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
    	    startActivity(intent);
    	} catch(Exception e) {
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExamplePage")));
    	}
	}
	
	public void AtualizarBaseDadosBtn_click(View v) {
		// VerificaUpdate runs only when TestConnection.test() passes; otherwise a one-button popup
		// reports the missing connection.
		if(TestConnection.test()) {
			new VerificaUpdate(this, true).execute();
		} else {
			// The last argument matches the number of buttons set afterwards: 1 here, and 2 for
			// the yes/no popups.
			PopUp.show(this, 0, 1);
			PopUp.setMensagem(getString(R.string.errorNoInternet));
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
				}
			}, 1);
		}
	}
	
	public void SincronizarBtn_click(View v) {
		// A logged-in user gets a yes/no logout confirmation, and yes logs out and refreshes the
		// views; without a login, LoginActivity opens.
		boolean isLogin = Utils.isEmptyDB(App.OldDB().getValue("idUtilizador")) ? false : true;
		if(isLogin) {
			PopUp.show(this, 0, 2);
			PopUp.setMensagem(getString(R.string.confirmLogout));
			PopUp.setTextoEListenerBotao(getString(R.string.yes), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
					App.OldDB().logout();
					mostraEscondeViews();
				}
			}, 1);
			PopUp.setTextoEListenerBotao(getString(R.string.no), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
				}
			}, 2);
		} else {
			startActivity(new Intent(DefinicoesActivity.this, LoginActivity.class));
		}
	}
	
	/**
	 * There are four cases. A session opened after a tap, with no Facebook id, requests the user,
	 * first asking about merging when an account is logged in. A session opened without a tap is
	 * closed. A session that is not open, after a tap with a Facebook id stored, logs out. A
	 * session opened after a tap when a Facebook id already exists does nothing.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened() && loginFacebook) {
			if(Utils.isEmptyDB(App.OldDB().getValue("idFacebook"))){
				if(Utils.isEmptyDB(App.OldDB().getValue("idUtilizador"))) {
					makeMeRequest();
				} else {
					PopUp.show(this, 0, 2);
					PopUp.setMensagem(getString(R.string.aviso_juntar_contas));
					PopUp.setTextoEListenerBotao(getString(R.string.yes), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PopUp.INSTANCE.hide(false);
							// Keeps the current account, so LoginFacebookTask sends its
							// idUtilizador as "idid" and the server can join the two accounts.
							makeMeRequest();
						}
					}, 1);
					PopUp.setTextoEListenerBotao(getString(R.string.no), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PopUp.INSTANCE.hide(false);
							App.OldDB().logout();
							// Logs out before the request, so the task reads idUtilizador only
							// after that logout.
							makeMeRequest();
						}
					}, 2);
				}	
			}
		} else if(!loginFacebook && state.isOpened()){
			session.closeAndClearTokenInformation();
			return;
		}	else if(!state.isOpened() && !Utils.isEmptyDB(App.OldDB().getValue("idFacebook")) && loginFacebook) {
			App.OldDB().logout();
			mostraEscondeViews();
		}
	}
	
	private void makeMeRequest() {
	    final Session session = Session.getActiveSession();

	    Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
	        @Override
	        public void onCompleted(GraphUser user, Response response) {
	            // The task starts only if this session is still the active one and a user came
	            // back. A response error shows its own popup separately.
	            if (session == Session.getActiveSession() && user != null) {
	    			rt = new LoginFacebookTask(user);
	    			rt.execute();
	            }
	            
	            if (response.getError() != null) {
	            	PopUp.show(DefinicoesActivity.this, 0, 1);
					PopUp.setMensagem(getString(R.string.generalError));
					PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PopUp.INSTANCE.hide(false);
						}
					}, 1);
	            }
	        }
	    });
	    request.executeAsync();
	} 
	
	@Override
	public void onClick(View v) {
		this.loginFacebook = true;
	}

	/**
	 * Shows a cancelable progress dialog, then in the background sends the Facebook identity as
	 * "loginFacebook". On CodigoErro 1 it stores the ids and photo, uploads statistics with
	 * "enviaEstatisticas", and stores the server's values.
	 */
	private class LoginFacebookTask extends AsyncTask<String, Integer, JSONObject> {
	    ProgressDialog pd = new ProgressDialog(DefinicoesActivity.this);
	    GraphUser user;
	    
	    public LoginFacebookTask(GraphUser user) {
	        pd.setIndeterminate(true);
	        pd.setCancelable(true);
	        // Cancelling the dialog cancels the task, so onCancelled runs instead of
	        // onPostExecute.
	        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(rt != null) { 
						rt.cancel(true);
						rt = null;
					}
				}
			});
	        pd.setMessage(getString(R.string.login));
	        
	        this.user = user;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        if(pd != null) pd.show();
	    }
	    
	    @Override
	    protected JSONObject doInBackground(String... params) {
	    	JSONObject sucesso = AcessoExterno.enviaDados(DefinicoesActivity.this, "loginFacebook",
					new String[]{ "idid", "idf", "idn", "idft", "idem" }, 
					new String[]{ App.OldDB().getValue("idUtilizador"), user.getId(), user.getName(), "http://graph.facebook.com/" + user.getId() + "/picture?type=large", Utils.isEmpty("" + user.getProperty("email")) ? "" : "" + user.getProperty("email") });
	    	
	    	try {
	    		int codigo_erro = 0;
	    		// A missing field, a bad field or a null response leaves codigo_erro at 0, which
	    		// counts as a failure.
	    		try { codigo_erro = sucesso.getInt("CodigoErro"); } catch(Exception e) {}
	    		
	    		if(codigo_erro == 1) {
	    			App.OldDB().insertValue(sucesso.getString("ID"), "idUtilizador");
		    		App.OldDB().insertValue(sucesso.getString("Username"), "Username");
		    		App.OldDB().insertValue(sucesso.getString("idFacebook"), "idFacebook");
		    		// Stores whatever FileCopy.downloadInternal returns for the 300x300 picture
		    		// saved under the name "me".
		    		App.OldDB().insertValue(FileCopy.downloadInternal(App.Companion.getContext(), "https://graph.facebook.com/" + user.getId() + "/picture?width=300&height=300", "me"), "FotoUtilizador");
		    		
		    		String[] campos = new String[]{ "idid", "idd", "ide", "idt", "idcq", "idcds", "iddsm", "iddms", "idtsm", "idtms", "idisp" };
					// Calendar.MONTH counts from 0, hence the +1; in March the key is
					// "DinheiroTemp-Mes3". The week keys use WEEK_OF_YEAR as it is.
					String dMes = App.OldDB().getValue("DinheiroTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
					String dSemana = App.OldDB().getValue("DinheiroTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
					String tMes = App.OldDB().getValue("TempoTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
					String tSemana = App.OldDB().getValue("TempoTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
					
					// Missing money counters default to "0" and missing time counters to "-1".
					if(Utils.isEmptyDB(dMes)) dMes = "0"; if(Utils.isEmptyDB(dSemana)) dSemana = "0"; if(Utils.isEmptyDB(tMes)) tMes = "-1"; if(Utils.isEmptyDB(tSemana)) tSemana = "-1";
					// Values match campos by position: "idid" gets the idUtilizador just stored,
					// "iddsm" gets dSemana, and "idisp" gets "sim" or "nao".
					String[] valores = new String[]{ App.OldDB().getValue("idUtilizador"), Utils.getDinheiroTemp(), "", Utils.getRecordLong() + "", App.OldDB().getValue("Conquistas"), App.OldDB().getValue("CodigoSync"), dSemana, dMes, tSemana, tMes, PreferencesManager.isPremium() ? "sim" : "nao" };
					
					sucesso = AcessoExterno.enviaDados(DefinicoesActivity.this, "enviaEstatisticas", campos, valores);
					try {
						// On success, the temporary money counters are zeroed and the server's
						// totals replace the local ones. Any exception skips the rest silently.
						if(sucesso.getInt("CodigoErro") == 1) {
							App.OldDB().insertValue("0", "DinheiroTemp");
							App.OldDB().insertValue("0", "DinheiroTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
							App.OldDB().insertValue("0", "DinheiroTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
							
							App.OldDB().insertValue(sucesso.getString("Username"), "Username");
							App.OldDB().insertValue(sucesso.getString("Tempo"), "recordTempo");
							App.OldDB().insertValue(sucesso.getString("Dinheiro"), "Dinheiro");
							App.OldDB().insertValue(sucesso.getString("Conquistas"), "Conquistas");
							App.OldDB().insertValue(sucesso.getString("Codigo"), "CodigoSync");
							App.OldDB().insertValue(sucesso.getString("ID"), "idUtilizador");
				    		App.OldDB().insertValue(sucesso.getString("Autorizacao"), "AutorizacaoEnviarPergunta");
				    		App.OldDB().insertValue(sucesso.getString("idFacebook"), "idFacebook");
				    		App.OldDB().insertValue(sucesso.getString("IsPremium"), "IsPremium");
						}
					} catch(Exception e) { }
	    		}
	    		
	    	} catch (JSONException e) { e.printStackTrace(); }
	    	
	    	// The statistics response replaces the login response. A failed upload after a
	    	// successful login therefore reaches onPostExecute with a code other than 1, which
	    	// rolls the login back.
	    	return sucesso;
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	super.onCancelled();
	    	
	    	// Does the same rollback as a failed login, but shows no popup.
	    	App.OldDB().logout();
	    	if (Session.getActiveSession() != null) {
		        Session.getActiveSession().closeAndClearTokenInformation();
		        Session.setActiveSession(null);
		    }
	    	
	    	mostraEscondeViews();
	    }
	    
	    @Override
	    protected void onPostExecute(JSONObject res) {
	    	try {
	    		// Errors from dismissing are ignored; pd is cleared so the dialog is dismissed
	    		// only once.
	    		if(pd != null){ 
			    	pd.dismiss(); 
			    	pd = null;
			    }
	    	} catch(Exception e) { }
	    	
	    	int codigo_erro = 0;
    		try { codigo_erro = res.getInt("CodigoErro"); } catch(Exception e) {}
	    	
	    	String erro = "";
			// Code 1 only refreshes the views. Code 4 means the username exists, and any other
			// code, including 0, gives a general error; both clear the login and session and then
			// show a popup.
			switch(codigo_erro) {
				case 1:
					String codigo = App.OldDB().getValue("CodigoSync");
					if(!codigo.equals("") && !codigo.equals("<null>") && codigo.equals("(null)")) {}
					mostraEscondeViews();
					return;
				case 4:
					erro = getString(R.string.erro_username_existe);
					break;
				default:
					erro = getString(R.string.generalError);
					break;
			}
	    	
	    	App.OldDB().logout();
	    	if (Session.getActiveSession() != null) {
		        Session.getActiveSession().closeAndClearTokenInformation();
		        Session.setActiveSession(null);
		    }
	    	
	    	mostraEscondeViews();
	    	
			PopUp.show(DefinicoesActivity.this, 0, 1);
			PopUp.setMensagem(erro);
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopUp.INSTANCE.hide(false);
				}
			}, 1);
	    }
	}
	
}
