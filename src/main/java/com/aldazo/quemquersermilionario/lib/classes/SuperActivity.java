/*
 * Common base for the game's activities, tying each screen's lifecycle to analytics, ads,
 * background music and an update check. onResume and onPause set isRunning, while startActivity,
 * finish and onBackPressed set isStartingActivity. onWindowFocusChanged combines both with
 * App.isPopUpShowing to tell a real focus loss from one caused by a popup or screen change, and
 * pauses or resumes music accordingly. Each instance registers five broadcast receivers in
 * onCreate and removes them in onDestroy. The class also holds the new-game flow that resets App
 * state and opens PerguntaActivity.
 */
package com.aldazo.quemquersermilionario.lib.classes;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.aldazo.quemquersermilionario.lib.AjudasExtraActivity;
import com.aldazo.quemquersermilionario.lib.DefinicoesActivity;
import com.aldazo.quemquersermilionario.lib.EcraPrincipalActivity;
import com.aldazo.quemquersermilionario.lib.PerguntaActivity;
import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.SplashActivity;
import com.aldazo.quemquersermilionario.lib.popup.PopUp;
import com.aldazo.quemquersermilionario.lib.task.EnviaStatsTask;
import com.aldazo.quemquersermilionario.lib.task.Update;
import com.aldazo.quemquersermilionario.lib.task.VerificaUpdate;
import com.aldazo.quemquersermilionario.lib.utils.Ads;
import com.aldazo.quemquersermilionario.lib.utils.Analytics;
import com.aldazo.quemquersermilionario.lib.utils.MusicaFundo;
import com.aldazo.quemquersermilionario.lib.utils.TestConnection;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.kskkbys.rate.RateThisApp;

import java.util.Calendar;

public class SuperActivity extends FragmentActivity
{
	/**
	 * isRunning is true between onResume and onPause. isStartingActivity marks a hand-off to
	 * another screen and is cleared by the next focus loss.
	 */
	boolean isRunning = false, isStartingActivity = false;
	/**
	 * A null field means that receiver is already unregistered.
	 */
	BroadcastReceiver br_verificaUpdate, br_nao_existe_Update, br_update, br_erro_update, br_killMain;
	/**
	 * Kept so onDestroy can cancel them; the receivers null them once a result broadcast arrives.
	 */
	VerificaUpdate check;
	Update update;
	Dialog dialog_promoTrivial;
	
	@Override
	public void onStart()
	{
		super.onStart();
		Analytics.onStart(this);
		Ads.onStart(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Analytics.onStop(this);
		Ads.onStop(this);
		
		//aplicacao foi para background, pausa a musica
		if (App.isApplicationSentToBackground())
		{
			try
			{
				if (App.Musica.isPlaying)
					App.Musica.pause();
			}
			catch(Exception ex)
			{}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Clears App.hasFocus only for a focus loss while resumed that no popup or screen change
		// explains.
		if (!hasFocus && isRunning && !isStartingActivity && !App.isPopUpShowing)
			App.hasFocus = false;
		
		//aplicacao teve foco
		if (hasFocus && isRunning)
		{
			App.hasFocus = true;
			
			// A PerguntaActivity in time-trial mode that asks for it gets the countdown track;
			// otherwise normal music resumes unless a PerguntaActivity declines it.
			if (App.isContraRelogio && this instanceof PerguntaActivity && ((PerguntaActivity)this).shouldPlayMusicaContraRelogio())
			{
				if (!App.Musica.isPlayingCR)
					App.Musica.tocaContraRelogio();
			}
			else if (!App.Musica.isPlaying)
			{
				if (!(this instanceof PerguntaActivity) || ((PerguntaActivity)this).shouldPlayMusicaNormal())
					App.Musica.start();
			}
		}
		//tirou foco e nao esta a abrir nenhum popup
		else if (!hasFocus && !isRunning && !App.isPopUpShowing && !isStartingActivity)
		{
			// Reached after onPause cleared isRunning, with no popup or screen change pending: the
			// countdown track stops in time-trial mode, otherwise normal music pauses.
			if (App.isContraRelogio && this instanceof PerguntaActivity && ((PerguntaActivity)this).shouldPlayMusicaContraRelogio())
				App.Musica.paraContraRelogio();
			else if (!(this instanceof PerguntaActivity) || ((PerguntaActivity)this).shouldPlayMusicaNormal())
				App.Musica.pause();
		}//tirou foco mas esta a abrir um popup, nao faz nada
		else if (!hasFocus && App.isPopUpShowing)
		{
			//o popup ja foi largado, por isso ja nao ha popups a aparecer
			App.isPopUpShowing = false;
		}//tirou foco mas esta a abrir uma activity, por isso nao e para fazer nada
		else if (!hasFocus && isStartingActivity)
		{
			//a outra activity deu foco
			isStartingActivity = false;
		}
		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setUpBroadcast();
		
		Analytics.getTracker(Analytics.TrackerName.APP_TRACKER);
		boolean forcar = false;
		
		Intent intent = this.getIntent();
		
		// A notification launch forces the startup work again, except while a VerificaUpdate check
		// is already running.
		if (intent != null && intent.hasExtra("notificacao"))
		{
			if (intent.getBooleanExtra("notificacao", false) && !VerificaUpdate.isChecking)
				forcar = true;
			else
				forcar = false;
		}
		
		
		if (App.primeiraVez)
		{
			boolean isSplash = this instanceof SplashActivity;
		}
		
		//primeira vez que entra no ecra principal, ou forcado por notificacao
		if ((App.primeiraVez || forcar) && this instanceof EcraPrincipalActivity)
		{
			Ads.init(this);
			
			// Cleared so later onCreate calls on the main screen skip this block unless forced.
			App.primeiraVez = false;
			
			checkGCM();
			
			//verifica a publicidade
			boolean premium =  App.isPremium();
				
			//Se nao foi obtida informacao sobre update, actualiza
        	String timestamp_db = App.DB().getValue("proximo_update");
        	
			// An empty or null-marker value means no schedule yet. The next check is set five days
			// ahead and none runs now.
			if (timestamp_db.equals("") || timestamp_db.equals("(null)") || timestamp_db.equals("<null>"))
			{
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, 5);
				App.DB().insertValue(calendar.getTimeInMillis() + "", "proximo_update");
			}
			else
			{
				// Example: a stored date from last week is past, so a new date five days from
				// today is written and then the check runs.
				long proximo_update = Long.parseLong(timestamp_db);
				long hoje = Calendar.getInstance().getTimeInMillis();
				//Verifica se tem de vir ao server pedir update
				if (hoje > proximo_update)
				{
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.DATE, 5);
					App.DB().insertValue(calendar.getTimeInMillis() + "", "proximo_update"); //garante que a proxima vez que entrar nao vai verificar novamente
				
					check = new VerificaUpdate(this);
					check.execute("");
				}
			}
        	
			String temp_dinheiro = App.DB().getValue("Dinheiro");
			float convertida = Float.parseFloat(Utils.converteDinheiro(temp_dinheiro));
			
			//envia as estatisticas se o dinheiro nao passa de 2000000 e ha conexao
			if (convertida <= 2000000)
			{
		    	if (TestConnection.test())
		    	{
					new EnviaStatsTask().execute();
		    	}
			}
	
        	RateThisApp.onStart(this, this.getPackageName());
			RateThisApp.showRateDialogIfNeeded(this);
		}
	
		Ads.onCreate(this);
	}

	private void setUpBroadcast()
	{
		br_verificaUpdate = new BroadcastReceiver()
		{			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Every live instance receives these broadcasts; only the resumed one shows a
				// popup, so a single prompt appears.
				if (isRunning)
				{
					check = null;
					
					PopUp.show(SuperActivity.this, 0, 2);
					PopUp.setMensagem(getString(R.string.exite_atualizacao));
					PopUp.setTextoEListenerBotao(getString(R.string.sim), new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							PopUp.hide();
							
							update = new Update(SuperActivity.this);
							update.execute("");
						}
					}, 1);
					PopUp.setTextoEListenerBotao(getString(R.string.nao), new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							PopUp.hide();
						}
					}, 2);
					
				}
			}
		};
		
		br_nao_existe_Update = new BroadcastReceiver()
		{			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (isRunning)
				{
					check = null;
					
					PopUp.show(SuperActivity.this, 0, 1);
					PopUp.setMensagem(getString(R.string.nao_existe_atualizacao));
					PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							PopUp.hide();
						}
					}, 1);
					
				}
			}
		};
		
		br_update = new BroadcastReceiver()
		{			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (isRunning)
				{
					update = null;
					
					PopUp.show(SuperActivity.this, 0, 1);
					PopUp.setMensagem(getString(R.string.sucesso_vai_reiniciar));
					PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							PopUp.hide();
							// killGlobal makes every other open SuperActivity except
							// EcraPrincipalActivity finish. This one then finishes and a new main
							// screen starts.
							sendBroadcast(new Intent("killGlobal"));
							finish();
							startActivity(new Intent(SuperActivity.this, EcraPrincipalActivity.class));
						}
					}, 1);
					
				}
			}
		};
		
		br_erro_update = new BroadcastReceiver()
		{			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (isRunning)
				{
					update = null;
					
					// Unregisters itself and nulls the field so onDestroy skips it, since
					// unregistering twice throws IllegalArgumentException. After this, later
					// erroUpdate broadcasts reach no handler in this instance.
					unregisterReceiver(br_erro_update);
					br_erro_update = null;
					
					PopUp.show(SuperActivity.this, 0, 1);
					PopUp.setMensagem(getString(R.string.erro_atualizar));
					PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							PopUp.hide();
						}
					}, 1);
					
				}
			}
		};
	
		br_killMain = new BroadcastReceiver()
		{			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (!(SuperActivity.this instanceof EcraPrincipalActivity))
					finish();
			}
		};
	
		
		registerReceiver(br_verificaUpdate, new IntentFilter("existeUpdate"));
		registerReceiver(br_nao_existe_Update, new IntentFilter("nao_existeUpdate"));
		registerReceiver(br_update, new IntentFilter("fimUpdate"));
		registerReceiver(br_erro_update, new IntentFilter("erroUpdate"));
		registerReceiver(br_killMain, new IntentFilter("killGlobal"));
	}
	
	
	private void checkGCM()
	{		
	}

	public void DefinicoesBtn_click(View v)
	{
		startActivity(new Intent(SuperActivity.this, DefinicoesActivity.class));
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();	
		Ads.onPause(this);
		
		isRunning = false;
		
		try
		{
			PowerManager mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// Pauses only if the whole app left the foreground or the screen is off, not on a
			// switch between its own activities.
			if (App.isApplicationSentToBackground() || !mPowerManager.isScreenOn())
			{
				App.Musica.pause();
			}
		}
		catch(Exception ex)
		{}
		
		Log.e(this.getLocalClassName(), "F: " + (this.isFinishing() ? "TRUE" : "FALSE"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();	
		Ads.onResume(this);
		
		isRunning = true;
		
		// Starts normal music unless it already plays, the time-trial track applies, or a
		// PerguntaActivity declines it.
		if (!App.Musica.isPlaying && !(App.isContraRelogio && this instanceof PerguntaActivity && ((PerguntaActivity)this).shouldPlayMusicaContraRelogio())
				&& (!(this instanceof PerguntaActivity) || ((PerguntaActivity)this).shouldPlayMusicaNormal()))
			App.Musica.start();
	
	}

	@Override
	public void onDestroy()
	{
		Ads.onDestroy(this);
		
		//acabar registos de broadcasts
		if (br_verificaUpdate != null)
		{
			unregisterReceiver(br_verificaUpdate);
			br_verificaUpdate = null;
		}
		
		if (br_nao_existe_Update != null)
		{
			unregisterReceiver(br_nao_existe_Update);
			br_nao_existe_Update = null;
		}
		
		if (br_update != null)
		{
			unregisterReceiver(br_update);
			br_update = null;
		}
		
		if (br_erro_update != null)
		{
			unregisterReceiver(br_erro_update);
			br_erro_update = null;
		}
		
		if (br_killMain != null)
		{
			unregisterReceiver(br_killMain);
			br_killMain = null;
		}
		
		//acabar tasks
		if (check != null)
		{
			check.cancel(true);
			check = null;
		}
		
		if (update != null)
		{
			update.cancel(true);
			update = null;
		}

		//fechar popup
		try
		{
			// Hides the popup only if it was opened from an activity of the same class, compared
			// by name. Exceptions such as a null context are swallowed.
			if (PopUp.isOpen && PopUp.ctx.getClass().getName().equals(SuperActivity.this.getClass().getName()))
				PopUp.hide();
		}
		catch(Exception ex)
		{}
			
		super.onDestroy();
		
		Log.e(this.getLocalClassName(), "DESTROY");
	}
	
	public void NovoJogoBtn_click(View v)
	{
		// podeContinuar is checked here and again in the overload.
		if (podeContinuar())
			NovoJogoBtn_click(false);
	}
	
	public void NovoJogoBtn_click(boolean restart)
	{
		if (podeContinuar())
		{
			// restart skips the mode choice and keeps the current App.isContraRelogio.
			if (restart)
			{
				goToNovoJogo();
			}
			else
				mostraPopUpTipoJogo();
		}
	}
	
	/**
	 * Normal and time-trial set App.isContraRelogio before goToNovoJogo; cancel only hides the
	 * popup.
	 */
	protected void mostraPopUpTipoJogo()
	{
		PopUp.show(SuperActivity.this, 0, 3);
		PopUp.setMensagem(getString(R.string.modo_jogo));
		PopUp.setTextoEListenerBotao(getString(R.string.normal), new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				PopUp.hide();
				App.isContraRelogio = false;
				goToNovoJogo();
			}
		}, 1);
		PopUp.setTextoEListenerBotao(getString(R.string.contrarrelogio), new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				PopUp.hide();
				
				App.isContraRelogio = true;
				goToNovoJogo();
			}
		}, 2);
		PopUp.setTextoEListenerBotao(getString(R.string.cancelar), new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				PopUp.hide();
				
			}
		}, 3);
	}

	protected void mostraPopUpPremium()
	{
		startActivity(new Intent(SuperActivity.this, AjudasExtraActivity.class));
	}
	
	protected void goToNovoJogo()
	{
		Analytics.send("Novo Jogo", null, null);
		
		App.mostrouPublicidade = false;
		App.Perguntas = null;
		App.PerguntasTroca = null;
		
		App.getPerguntas(true);
		
		// Proceeds only with exactly 15 questions loaded, otherwise nothing happens. Play then
		// restarts at question 0 with money "0" and every lifeline flag 0.
		if (App.Perguntas != null && App.Perguntas.size() == 15)
		{
			App.PerguntaAtual = 0;
			App.DinheiroAtual = "0";
			
			App.is5050Disponivel = 0;
			App.isPublicoDisponivel = 0;
			App.isTelefoneDisponivel = 0;
			App.isTrocaDisponivel = 0;
			
			if (App.isContraRelogio)
			{
				Utils.iniciaTimer();
				MusicaFundo.getInstance().realPause();
			}
						
			if (!App.isPremium())
				App.carregaPublicidade(SuperActivity.this);
				
			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing PerguntaActivity in the task and closes
			// the activities above it.
			startActivity(new Intent(SuperActivity.this, PerguntaActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}
	
	/**
	 * Returns true here; an override can block both NovoJogoBtn_click paths.
	 */
	protected boolean podeContinuar()
	{
		return true;
	}
	
	@Override
	public void startActivity(Intent intent)
	{		
		// Set before launching so the resulting focus loss isn't treated as the app leaving the
		// foreground.
		isStartingActivity = true;
		super.startActivity(intent);
	}
	
	@Override
	public void onBackPressed()
	{
	    // Ads.onBackPressed may consume the press; only if it returns false does the activity go
	    // back.
	    if (!Ads.onBackPressed())
	    {
			isStartingActivity = true;
	        super.onBackPressed();
	    }
	}
	
	@Override
	   public void finish() {
		isStartingActivity = true;
	      super.finish();
	   }
	
	
}
