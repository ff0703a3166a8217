/*
 * Shows a leaderboard screen and keeps its period and type choices in App.DB. onCreate restores
 * those choices and wires the buttons. With a connection it either starts RankingTask directly or
 * goes through onCheckedChanged, which may open a Facebook session and fetch friends before
 * starting it. RankingTask first posts local statistics, then downloads the money or time ranking
 * and fills the shared fields ranking, posicao and tamanhoOriginal. onPostExecute turns those
 * fields into rows through constroiLista, and WaitForIt then scrolls to the user's row. Each new
 * task cancels the previous one through rt.
 */
package com.aldazo.quemquersermilionario.lib;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity;
import com.aldazo.quemquersermilionario.lib.listitem.RankingListItem;
import com.aldazo.quemquersermilionario.lib.objetos.Utilizador;
import com.aldazo.quemquersermilionario.lib.popup.PopUp;
import com.aldazo.quemquersermilionario.lib.utils.AcessoExterno;
import com.aldazo.quemquersermilionario.lib.utils.FileCopy;
import com.aldazo.quemquersermilionario.lib.utils.TestConnection;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.facebook.Request;
import com.facebook.Request.GraphUserListCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCheckedChangeListener so that the friends-only checkbox drives onCheckedChanged.
 */
public class RankingActivity extends SuperActivity implements OnCheckedChangeListener {

	/**
	 * Activity-level progress dialog shown while Facebook friends are being fetched; RankingTask
	 * has a separate dialog of its own.
	 */
	ProgressDialog pd;
	
	
	/**
	 * Values for the ranking type; rankingType takes one of these two.
	 */
	public static final int RANKING_MONEY = 1;
	public static final int RANKING_TIME = 2;
	
	/**
	 * Values for the ranking period, sent as the "idtp" value of the ranking request.
	 * RANKING_SEMANAL shares the value 2 with RANKING_TIME, but the two belong to different
	 * settings and are never compared with each other.
	 */
	public static final int RANKING_SEMANAL = 2;
	public static final int RANKING_MENSAL = 3;
	public static final int RANKING_SEMPRE = 1;
	
    private UiLifecycleHelper uiHelper;
	
	protected String username = "";
	protected String dinheiro = "";
	protected String foto = "";
	/**
	 * Replaced by RankingTask.doInBackground and read by constroiLista on the UI thread.
	 */
	protected ArrayList<Utilizador> ranking = new ArrayList<Utilizador>();
	/**
	 * The user's 1-based position as reported by the server; -1 when a time ranking has no usable
	 * record.
	 */
	protected int posicao = 0;
	/**
	 * Number of rows the server returned, counted before any filler row or own row is appended.
	 */
	protected int tamanhoOriginal = 0;
	/**
	 * Stays null until a friends request completes; an empty list means the request completed
	 * without users.
	 */
	protected List<GraphUser> amigos = null;
	protected boolean isLoadingRanking = false;
	/**
	 * Default 1 is RANKING_SEMPRE; onCreate overwrites it from the stored choice.
	 */
	protected int rankingTimePeriod = 1;
	protected int rankingType = 1;
	/**
	 * The task whose result should build the list; replaced by startRankingTask and cleared when a
	 * task finishes.
	 */
	RankingTask rt;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_ranking);
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        
        username = App.DB().getValue("Username");
        dinheiro = Utils.converteDinheiro(dinheiro);
 
        posicao = 0;
        
        pd = new ProgressDialog(this, R.style.progressTheme);
        pd.setIndeterminateDrawable(this.getResources().getDrawable(R.drawable.progress_spinner));
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.setMessage(getString(R.string.a_obter_ranking));
        
        // A missing stored period falls back to "1", which is RANKING_SEMPRE.
        String tipo = App.DB().getValue("RankingPeriodoSelecionado");
        if(Utils.isEmptyDB(tipo))
        	tipo = "1";
        rankingTimePeriod = Integer.parseInt(tipo);
        
        mudaSelecaoBotoesPeriodo();
        
        // Any stored value other than "Tempo", including an empty one, selects the money ranking.
        rankingType = (App.DB().getValue("RankingTipoSelecionado").equals("Tempo"))?RANKING_TIME:RANKING_MONEY;
        
        // Called with a null view, so neither branch stores a choice or starts a task; the call
        // only syncs the enabled state of the two type buttons.
        MudaTipoRankingBtn_click(null);
        
    	((Button) findViewById(R.id.btn_rankingSemanal)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MudaPeriodoRanking(RANKING_SEMANAL);
			}
		});
        ((Button) findViewById(R.id.btn_rankingMensal)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MudaPeriodoRanking(RANKING_MENSAL);
			}
		});
        ((Button) findViewById(R.id.btn_rankingSempre)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MudaPeriodoRanking(RANKING_SEMPRE);
			}
		});

        ((CheckBox) findViewById(R.id.checkbox_confirmarResposta)).setOnCheckedChangeListener(this);
        
        // Without a connection no request is made, and a popup explains that a connection is
        // needed.
        if(TestConnection.test()) {
        	// No linked Facebook id: the friend filter is forced off and stored as "0", and the
        	// global ranking is loaded.
        	if(Utils.isEmptyDB(App.DB().getValue("idFacebook")))
        	{
        		((CheckBox) findViewById(R.id.checkbox_confirmarResposta)).setChecked(false);

	        	App.DB().insertValue("0", "isCheckAmigosOn"); 
	        	amigos = null;
	        	startRankingTask();
        	}
        	else
        	{
		        ((CheckBox) findViewById(R.id.checkbox_confirmarResposta)).setChecked(App.DB().getValue("isCheckAmigosOn").equals("1"));
		        // The explicit call runs the load path even when setChecked leaves the state
		        // unchanged, because the listener fires only on a change.
		        onCheckedChanged(((CheckBox) findViewById(R.id.checkbox_confirmarResposta)), App.DB().getValue("isCheckAmigosOn").equals("1"));
        	}
        }
        else
        {
        	PopUp.show(this, 0, 1);
        	PopUp.setMensagem(getString(R.string.necessario_conexao));
        	PopUp.setTextoEListenerBotao(App.getMyString(R.string.ok), new OnClickListener() {
    			
    			public void onClick(View v) {
    				PopUp.hide();
    			}
    		}, 1);
        }
    }
   
	/**
	 * Each lifecycle callback is forwarded to UiLifecycleHelper so that the Facebook session
	 * follows this activity; onActivityResult passes the login result back to it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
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
	 * Cancels any running task before starting a new one, so that only the latest request builds
	 * the list; a failure to cancel is ignored.
	 */
	protected void startRankingTask() {
		if(rt != null)
			try{
				rt.cancel(true);
			}
			catch(Exception ex){}

		rt = new RankingTask();
		rt.execute();
	}
	
	/**
	 * Resets all three period buttons, then disables and presses the selected one so it shows as
	 * active and cannot be clicked again; an unknown period leaves all three enabled.
	 */
	private void mudaSelecaoBotoesPeriodo() {
		((Button) findViewById(R.id.btn_rankingSemanal)).setEnabled(true);
		((Button) findViewById(R.id.btn_rankingMensal)).setEnabled(true);
		((Button) findViewById(R.id.btn_rankingSempre)).setEnabled(true);
		((Button) findViewById(R.id.btn_rankingSemanal)).setPressed(false);
		((Button) findViewById(R.id.btn_rankingMensal)).setPressed(false);
		((Button) findViewById(R.id.btn_rankingSempre)).setPressed(false);
		
		switch (rankingTimePeriod) {
			case RANKING_SEMANAL:
				((Button) findViewById(R.id.btn_rankingSemanal)).setEnabled(false);
				((Button) findViewById(R.id.btn_rankingSemanal)).setPressed(true);
				break;
			case RANKING_MENSAL:
				((Button) findViewById(R.id.btn_rankingMensal)).setEnabled(false);
				((Button) findViewById(R.id.btn_rankingMensal)).setPressed(true);
				break;
			case RANKING_SEMPRE:
				((Button) findViewById(R.id.btn_rankingSempre)).setEnabled(false);
				((Button) findViewById(R.id.btn_rankingSempre)).setPressed(true);
				break;

			default:
				break;
		}
	}
	
	/**
	 * Choosing the period already active does nothing; otherwise the period is stored, the buttons
	 * are updated and the ranking is reloaded.
	 */
	public void MudaPeriodoRanking(int periodo) {
		if(rankingTimePeriod != periodo) {
			rankingTimePeriod = periodo;
			App.DB().insertValue(""+rankingTimePeriod, "RankingPeriodoSelecionado");
			mudaSelecaoBotoesPeriodo();
			startRankingTask();
		}
			
	}
	
	/**
	 * Switches only when the tapped button differs from the current type. The button for the other
	 * type stays enabled; for example, with RANKING_MONEY the Tempo button is enabled and the
	 * Ganhos button is disabled.
	 */
	synchronized public void MudaTipoRankingBtn_click(View v) {
		if(v != null && v.getId() == R.id.btn_rankingTempo && rankingType == RANKING_MONEY) {
			App.DB().insertValue("Tempo", "RankingTipoSelecionado");
			rankingType = RANKING_TIME;
			startRankingTask();
		}
		else if(v != null && v.getId() == R.id.btn_rankingGanhos && rankingType == RANKING_TIME) {
			App.DB().insertValue("Ganhos", "RankingTipoSelecionado");
			rankingType = RANKING_MONEY;
			startRankingTask();
		}
		
		((Button) findViewById(R.id.btn_rankingTempo)).setEnabled(rankingType == RANKING_MONEY);
		((Button) findViewById(R.id.btn_rankingGanhos)).setEnabled(rankingType == RANKING_MONEY?false:true);
	}
	
	/**
	 * Appends one row per entry with a 1-based index. It does not clear the container itself; the
	 * RankingTask constructor does that.
	 */
	protected synchronized void constroiLista() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_ranking);

		if(ranking.size() > 0) {
			int index = 1;
			for (Utilizador u : ranking) {
				RankingListItem cli = (RankingListItem)View.inflate(this, R.layout.item_ranking, null);
				cli.setListItem(u, index, (rankingType == RANKING_TIME));
				ll.addView(cli);

				// Highlights the row whose index equals posicao, or, when the user is outside the
				// list, the own row appended after the filler. Example: with 10 server rows and
				// posicao 25, index 11 is the filler and gets the ellipsis, and index 12 is
				// highlighted with position 25. With posicao 11 no filler exists, and index 11
				// matches directly. A posicao of 0 or -1 highlights nothing.
				if(posicao == index || (posicao > tamanhoOriginal+1 && index > tamanhoOriginal+1)) {
					cli.setSouEu(true, posicao);
					// Scrolls to this row once it has been laid out.
					new WaitForIt().execute(cli);
				}
				else if(posicao > tamanhoOriginal+1 && index == tamanhoOriginal+1) {
					cli.setReticencias();
				}

				index++;
			}
		}
	}
	
	/**
	 * Returns quoted ids joined by commas: the user's own Facebook id first, then each friend's
	 * id, for example 'A','B','C'. When the friend filter is off, the result is an empty string.
	 */
	protected String getStringAmigos() {
		String str = "";
		
		// inclui o eu
		if(App.DB().getValue("isCheckAmigosOn").equals("1"))
			str += "'" + App.DB().getValue("idFacebook") + "'";
		
		if(App.DB().getValue("isCheckAmigosOn").equals("1") && amigos != null && amigos.size() != 0)
		{
			for (GraphUser amigo : amigos) {
				str += ((Utils.isEmpty(str))?"":",") + "'" + amigo.getId() + "'";
			}
		}
		
		return str;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// With no linked Facebook id, the box is unchecked and the user is offered either the
		// settings screen, which also finishes this activity, or a plain dismiss.
		if(Utils.isEmptyDB(App.DB().getValue("idFacebook")))
        {
			((CheckBox) findViewById(R.id.checkbox_confirmarResposta)).setChecked(false);
        	PopUp.show(this, 0, 2);
        	PopUp.setMensagem(getString(R.string.precisa_login_amigos_fb));
			PopUp.setTextoEListenerBotao(App.getMyString(R.string.ok), new OnClickListener() {
   			
				public void onClick(View v) {
					PopUp.hide();
					startActivity(new Intent(RankingActivity.this, DefinicoesActivity.class));
					finish();
				}
			}, 1);
			PopUp.setTextoEListenerBotao(getString(R.string.agora_nao), new OnClickListener() {
	   			public void onClick(View v) {
					PopUp.hide();
				}
			}, 2);
	    }
		else
		{
			// Stored before any load, because getStringAmigos reads this value.
			App.DB().insertValue((isChecked)?"1":"0", "isCheckAmigosOn");
			// Friends are fetched only when the filter is on and none are loaded yet; every other
			// case reloads the ranking at once.
			if(isChecked && (amigos == null || amigos.size() == 0))
			{
				// Any earlier dialog is dismissed before a new one replaces it; the new one cannot
				// be cancelled, so the user waits for the friends request.
				if(pd != null)
					try{
						if(pd != null) {
							pd.dismiss();
							pd = null;
						}
					}
					catch(Exception ex){}
		        pd = new ProgressDialog(this, R.style.progressTheme);
		        pd.setIndeterminateDrawable(this.getResources().getDrawable(R.drawable.progress_spinner));
		        pd.setIndeterminate(true);
		        pd.setCancelable(false);
		        pd.setMessage(getString(R.string.a_obter_ranking));
				pd.show();
				
				// começa o facebook
				Session activeSession = Session.getActiveSession();
				// Tries the active session first, then a cached session, and finally an
				// interactive login whose callback reaches getFriends through
				// onSessionStateChange.
				if(activeSession == null || !activeSession.getState().isOpened()) {
				    activeSession = Session.openActiveSessionFromCache(RankingActivity.this);
					if(activeSession == null || !activeSession.getState().isOpened())
						Session.openActiveSession(RankingActivity.this, true, callback);
				    else
				    	getFriends();
				}
				else
				{
					// the session is already open
				    if (activeSession.getState().isOpened()) {
				        getFriends();
				    }
				}
				// acaba o facebook
			}
			else
			{
        		startRankingTask();
			}
		}
	}
	
	/**
	 * Routes every Facebook session state change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Requests the logged-in user's friends asynchronously. On completion it stores them (an empty
	 * list when null), dismisses the activity dialog and starts the ranking task.
	 */
	private void getFriends() {
		Request friendRequest = Request.newMyFriendsRequest(Session.getActiveSession(), new GraphUserListCallback() {
			
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				if(users != null)
					amigos = users;
				else
					amigos = new ArrayList<GraphUser>();

				if(pd != null)
					try{
						if(pd != null) {
							pd.dismiss();
							pd = null;
						}
					}
					catch(Exception ex){}
				
				startRankingTask();
			}
		});
		
		Bundle params = new Bundle();
		friendRequest.setParameters(params);
		friendRequest.executeAsync();
	}
	
	/**
	 * When the session opens, friends are fetched only if the checkbox is still checked; when it
	 * closes, the dialog is dismissed and no ranking load follows.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
        	if(((CheckBox) findViewById(R.id.checkbox_confirmarResposta)).isChecked())
        		getFriends();
	    }
	    else if (state.isClosed()) {
	    	try{
	    		if(pd != null) {
	    			pd.dismiss();
	    			pd = null;
	    		}
	    	}
	    	catch(Exception ex){}
	    }
	}
	
/**
 * Built on the UI thread by startRankingTask. The constructor clears the old rows at once, and
 * cancelling the dialog cancels the task.
 */
protected class RankingTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Shadows the activity's pd, so every dismissal inside this class touches only the task's
		 * own dialog.
		 */
		ProgressDialog pd;
		public RankingTask() {
			try{
				if(pd != null) {
					pd.dismiss();
					pd = null;
				}
				
			}
			catch(Exception ex){}

	    	pd = new ProgressDialog(RankingActivity.this, R.style.progressTheme);
			pd.setIndeterminateDrawable(RankingActivity.this.getResources().getDrawable(R.drawable.progress_spinner));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setOnCancelListener(new OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog){
			    	RankingTask.this.cancel(true);
			    }
			});
			pd.setMessage(getString(R.string.a_obter_ranking));
			((LinearLayout) findViewById(R.id.ll_ranking)).removeAllViews();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if(pd != null)
				pd.show();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			
			// Field names and values are paired by index, so both arrays must keep the same order
			// and length; the third value is sent empty.
			String[] campos = new String[]{"idid", "idd", "ide", "idt", "idcq", "idcds", "iddsm", "iddms", "idtsm", "idtms", "idisp"};
			// Keys are built from the current month (1 to 12) and the week of the year; for
			// example, March gives "DinheiroTemp-Mes3". Missing money values default to "0" and
			// missing times to "-1".
			String dMes = App.DB().getValue("DinheiroTemp-Mes"+(Calendar.getInstance().get(Calendar.MONTH)+1));
			String dSemana = App.DB().getValue("DinheiroTemp-Semana"+Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
			String tMes = App.DB().getValue("TempoTemp-Mes"+(Calendar.getInstance().get(Calendar.MONTH)+1));
			String tSemana = App.DB().getValue("TempoTemp-Semana"+Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
			if(Utils.isEmptyDB(dMes))
				dMes = "0";
			if(Utils.isEmptyDB(dSemana))
				dSemana = "0";
			if(Utils.isEmptyDB(tMes))
				tMes = "-1";
			if(Utils.isEmptyDB(tSemana))
				tSemana = "-1";
			String[] valores = new String[]{App.DB().getValue("idUtilizador"), Utils.getDinheiroTemp(), "", Utils.getRecordLong()+"", App.DB().getValue("Conquistas"), App.DB().getValue("CodigoSync"), dSemana, dMes, tSemana, tMes, (App.isPremium()?"sim":"nao")};
			
			// When CodigoErro is 1, the temporary counters are reset and the local profile is
			// overwritten with the server's values. Any exception, including a null response, is
			// swallowed, and the ranking download still runs.
			JSONObject jo = AcessoExterno.enviaDados(RankingActivity.this, "enviaEstatisticas", campos, valores);
			try {
				if(jo.getInt("CodigoErro") == 1)
				{
					App.DB().insertValue("0", "DinheiroTemp");
					App.DB().insertValue("0", "DinheiroTemp-Semana"+Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
					App.DB().insertValue("0", "DinheiroTemp-Mes"+(Calendar.getInstance().get(Calendar.MONTH)+1));
					App.DB().insertValue("", "TempoTemp-Semana"+Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
					App.DB().insertValue("", "TempoTemp-Mes"+(Calendar.getInstance().get(Calendar.MONTH)+1));
					App.DB().insertValue(jo.getString("Username"), "Username");
					App.DB().insertValue(jo.getString("Tempo"), "recordTempo");
					App.DB().insertValue(jo.getString("Dinheiro"), "Dinheiro");
					App.DB().insertValue(jo.getString("Conquistas"), "Conquistas");
					App.DB().insertValue(jo.getString("Codigo"), "CodigoSync");
					App.DB().insertValue(jo.getString("ID"), "idUtilizador");
					App.DB().insertValue(jo.getString("Autorizacao"), "AutorizacaoEnviarPergunta");
					App.DB().insertValue(jo.getString("idFacebook"), "idFacebook");
					App.DB().insertValue(jo.getString("IsPremium"), "IsPremium");
					
				}
				// Updated whenever these keys exist, even when CodigoErro is not 1.
				dinheiro = Utils.converteDinheiro(jo.getString("Dinheiro"));
				username = jo.getString("Username");
			} catch (Exception e) {}
			
			String[] campos1 = new String[]{"idid", "idaf", "idtp"};
			// Sends the friend-id list and the period; the type decides which endpoint is called.
			String[] valores1 = new String[]{App.DB().getValue("idUtilizador"), getStringAmigos(), ""+rankingTimePeriod};
			
			String link = "getRanking";
			if(rankingType == RANKING_TIME)
				link = "getRankingTempo";
		    JSONArray temp = AcessoExterno.downloadDados(RankingActivity.this, link, campos1, valores1);
		    
		    // The first array element is expected to be an object holding "Utilizador" and
		    // "Ranking".
		    if(temp != null && temp.length() > 0) {
		    	try {
					JSONObject dados = temp.getJSONObject(0);
					if(dados != null) {
						
						// Local variables that shadow the fields; they fill the appended own row.
						String dinheiro = "0";
						String tempo = "-1";
						
						try {
							JSONObject user = dados.getJSONObject("Utilizador");
							if(user != null) {
								posicao = user.getInt("Posicao");
								
								if(rankingType == RANKING_TIME) {
									tempo = user.getString("Tempo");
									
									// For a time ranking, posicao becomes -1 when there is no
									// local record for the period or the server time is empty or
									// "-1". As a result no own row is appended and no row is
									// highlighted.
									if(Utils.getRecordLong(rankingTimePeriod) == -1 || tempo.equals("") || tempo.equals("-1"))
										posicao = -1;
								}
								else
									dinheiro = user.getString("Dinheiro");
								
								foto = user.getString("Foto");
								// The photo URL is rewritten to a 300x300 size and https before
								// the download; the download's result is stored as FotoUtilizador.
								App.DB().insertValue(FileCopy.downloadImg(foto==null?"":foto.replace("?type=large", "?width=300&height=300").replace("http://", "https://"), "me"), "FotoUtilizador");
								App.DB().insertValue(user.getString("ID"), "idUtilizador");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						try {
							// A fresh list is built on every run; an entry that fails to parse is
							// skipped on its own.
							ranking = new ArrayList<Utilizador>();
							JSONArray rank = dados.getJSONArray("Ranking");
							if(rank != null) {
								for(int i=0; i<rank.length(); i++) {
									try {
										JSONObject u = rank.getJSONObject(i);
										Utilizador utilizador = new Utilizador();
										utilizador.Nome = u.getString("Nome");
										utilizador.Foto = u.getString("Foto");
										
										if(rankingType == RANKING_MONEY)
											utilizador.Dinheiro = u.getString("Dinheiro");
										else
											utilizador.Tempo = u.getString("Tempo");
										
										ranking.add(utilizador);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						tamanhoOriginal = ranking.size();
						
						// Example: with 10 rows, a posicao of 11 appends only the own row, while
						// 25 appends a filler row (Foto "-") and then the own row.
						if(posicao>tamanhoOriginal) {
							if(posicao > tamanhoOriginal+1) {
								Utilizador utilizadorFicticio = new Utilizador();
								utilizadorFicticio.Nome = "";
								utilizadorFicticio.Dinheiro = "";
								utilizadorFicticio.Tempo = "";
								utilizadorFicticio.Foto = "-";
								
								ranking.add(utilizadorFicticio);
							}
								
							
							Utilizador utilizadorReal = new Utilizador();
							utilizadorReal.Nome = username;
							utilizadorReal.Tempo = tempo;
							utilizadorReal.Dinheiro = dinheiro;
							utilizadorReal.Foto = foto;
							
							ranking.add(utilizadorReal);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		    
			return 0;
		}
		
		/**
		 * Clears rt only if it still points to this task, so a newer task's reference is kept.
		 */
		@Override
		protected void onCancelled() {
			try{
				if(pd != null) {
					pd.dismiss();
					pd = null;
				}
			}
			catch(Exception ex){}
			
			if(rt == RankingTask.this)
				rt = null;
		}
		
		@Override
		protected void onPostExecute(Integer res) {
			// Builds the rows on the UI thread from the fields filled in the background, then
			// dismisses the dialog and clears rt.
			constroiLista();
			
			try{
				if(pd != null) {
					pd.dismiss();
					pd = null;
				}
			}
			catch(Exception ex){}
			
			rt = null;
		}
	}
	
	/**
	 * The background step polls the row's screen position until its y value is nonzero, meaning it
	 * has been laid out; onPostExecute then scrolls that row to the top of the scroll view.
	 */
	protected class WaitForIt extends AsyncTask<RankingListItem, Integer, RankingListItem> {
		public WaitForIt() {}
		
		@Override
		protected RankingListItem doInBackground(RankingListItem... params) {
			int[] loc = new int[2];
			
			RankingListItem rli = params[0];
			
			rli.getLocationOnScreen(loc);
			while(loc[1] == 0)
				rli.getLocationOnScreen(loc);
			
			return rli;
		}
		
		@Override
        protected void onPostExecute(RankingListItem rli) {
			int[] location = new int[2];
			rli.getLocationOnScreen(location);
			
			if(location[1] != 0) {
        		View ll = (View) findViewById(R.id.sv_ranking);
        		int y = location[1];
        		// Converts screen y into a scroll offset by subtracting the scroll view's top and
        		// the status bar height, clamped at 0; for example, 900 - (200 + 50) gives 650.
        		y -= (ll.getTop()+getStatusBarHeight());

        		if(y<0)
        			y=0;
        		((ScrollView) findViewById(R.id.sv_ranking)).scrollTo(0, y);
        	}
        }
	}
	
	/**
	 * Returns the status bar height only when hasOnScreenSystemBar is false; otherwise, or when
	 * the resource is absent, it returns 0.
	 */
	public int getStatusBarHeight() {
	    int result = 0;
	    
	    if(!hasOnScreenSystemBar()) {
		    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		    if (resourceId > 0) {
		        result = getResources().getDimensionPixelSize(resourceId);
		    }
	    } 
	    
	    return result;
	}
	
	/**
	 * Compares the raw display height, read through reflection, with display.getHeight(); a
	 * positive difference means a system bar takes screen space. If reflection fails, the raw
	 * height stays 0 and the result is false.
	 */
	private boolean hasOnScreenSystemBar()
	{
	    Display display = getWindowManager().getDefaultDisplay();
	    int rawDisplayHeight = 0;
	    try
	    {
	        Method getRawHeight = Display.class.getMethod("getRawHeight");
	        rawDisplayHeight = (Integer) getRawHeight.invoke(display);
	    } catch (Exception e){}

	    int UIRequestedHeight = display.getHeight();
	    return rawDisplayHeight - UIRequestedHeight > 0;
	}
}
