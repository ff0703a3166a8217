/*
 * Runs one quiz question screen: it shows the current question and up to four answer buttons,
 * handles the four lifelines, the quit and report popups, and the timed mode's countdown. A chosen
 * answer sets respostaDada. iniciaFlash then alternates flashOn and flashOff through Handler posts
 * until mostraRespostaCorreta colours the buttons and stores the result and money through
 * App.OldDB. After 2000 ms it calls mudaEcra, which picks the next screen through startActivity on
 * the host PerguntaActivity. All handlers share two flags: interacaoAtiva blocks clicks while a
 * popup, dialog or animation is active, and respostaDada stops further answers once one is taken.
 * Lifeline use counts live in static App fields, so they carry over from one question to the next.
 */
package com.aldazo.quemquersermilionario.lib.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Html;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldazo.quemquersermilionario.lib.PerguntaActivity;
import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.objetos.Pergunta;
import com.aldazo.quemquersermilionario.lib.popup.PopUp;
import com.aldazo.quemquersermilionario.lib.task.ReportarPergunta;
import com.aldazo.quemquersermilionario.lib.utils.Ajuda;
import com.aldazo.quemquersermilionario.lib.utils.Conquistas;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import com.aldazo.quemquersermilionario.lib.utils.MusicaFundo;
import com.synotor.wmanalytics.WMAnalyticsManager;
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager;

/**
 * Fragment hosted by PerguntaActivity. onActivityCreated builds the screen once the view exists,
 * and setPerguntaIndex reloads the question afterwards.
 */
public class PerguntaFragment extends SuperFragment {

	/**
	 * perguntaIndex only feeds the name tag here; the question shown comes from
	 * App.getPerguntaAtual(). countAnimacao counts flash steps, and each on or off half adds one,
	 * up to 4.
	 */
	int perguntaIndex			= 0,
		countAnimacao			= 0;
	/**
	 * Lifeline flip animators keyed by view id. onDestroy sets this to null before cancelling
	 * them, and onAnimationEnd checks for null, which stops the flip loop from restarting.
	 */
	SparseArray<ValueAnimator> 	animacoes;
	ProgressBar					pb;
	/**
	 * isLoadingPergunta guards loadPergunta against reentry. interacaoAtiva is false while a
	 * popup, dialog or animation owns input. respostaDada becomes true once an answer, a quit or a
	 * timeout is being revealed.
	 */
	boolean						isLoadingPergunta				= 	false,
								interacaoAtiva					= 	true,
								respostaDada					= 	false;
	/**
	 * Background saved before a button takes the standby drawable, so the confirmation popup and
	 * the flash can restore it. It is overwritten on every flashOn.
	 */
	Drawable 					defaultDrawable;
	Pergunta 					pergunta 						= 	null;
	/**
	 * Codes for this class's startActivity(int). Any other value only hides the popup and cancels
	 * the timer.
	 */
	public final static int 	SCREEN_EXTRA_LIFELINES	= 	5, 
								SCREEN_GAME_OVER 		= 	3,
								SCREEN_MILIONARIO		=	4,
								SCREEN_PATAMAR			=	2, 
								SCREEN_QUESTION			=	1;
	int							tempoBase				=  	10000,	//Tempo do delay até comecar animacao
								tempoIntervalo			=	1200;	//Tempo entre cada animacao

	int							numAjudasDisponivel		=	2;		//Numero maximo de ajudas que o utlizador pode utilizar en cada pergunta (a nao ser que seja modo contra-relogio)

	/**
	 * Countdown timer for the timed mode. It runs CountDownTimerTask on its own thread, so the
	 * task hands the timeout to the UI thread. It is cancelled on answer, quit, screen change and
	 * destroy.
	 */
	Timer 						timer;
	/**
	 * This class only writes these two flags, always in step with the music calls it makes.
	 */
	public boolean		 		shouldPlayMusicaContraRelogio 	= false,
								shouldPlayMusicaNormal			= true;
	int							tempoTotal						= 15;	//Tempo do modo contra-relogio (em segundos)
	/**
	 * Counts the slide-out animations that have ended during a swap. When it reaches 4, the
	 * question is reloaded and the slide-in starts.
	 */
	int 						trocaAjudaCount 				= 0;
	String 						motivo							= null,	//Texto preenchido pelo utilizador do reportar pergunta
								emailReportar					= null;


	/**
	 * No-argument form, used when the fragment is recreated. The index then comes from
	 * App.PerguntaAtual.
	 */
	public PerguntaFragment() {
		super();
		perguntaIndex=App.PerguntaAtual;
	}

	/**
	 * @param perguntaIndex Numero da pergunta atual
	 */
	@SuppressLint("ValidFragment")
	public PerguntaFragment(int perguntaIndex) {
		// Because this constructor takes an argument, the fragment lint rule is suppressed.
		// Recreation by the system goes through the no-argument constructor instead.
		super();
		this.perguntaIndex=perguntaIndex;
	}

	@Override
	public String getNameTag() {
		// Putting the index in the tag gives each question's fragment a distinct tag, for example
		// PerguntaFragment-3.
		return "PerguntaFragment-" + perguntaIndex;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// In timed mode the countdown music stops only when the app went to the background or the
		// screen is off; other pauses leave it playing. Any exception, for example from a detached
		// activity, is swallowed.
		try {
			PowerManager mPowerManager = (PowerManager) getActivity().getSystemService(Service.POWER_SERVICE);
			if (App.isContraRelogio) {
				if (App.Companion.getWasInBackground() || !mPowerManager.isScreenOn()) {
					MusicaFundo.getInstance().paraContraRelogio();
				}
			}
		} catch(Exception e) {}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Same stop as onPause, but only the background check applies here.
		try{
			if (App.isContraRelogio) {
				if (App.Companion.getWasInBackground()) {
					MusicaFundo.getInstance().paraContraRelogio();
				}
			}
		} catch(Exception e) {}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the timed-mode music on every resume, pairing with the stops in onPause and
		// onStop.
		try{
			if (App.isContraRelogio) {
				MusicaFundo.getInstance().tocaContraRelogio();
			}
		} catch(Exception e) {}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with the activity's inflater rather than the one passed in. getLayoutId names
		// the same layout.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.old_pergunta, container, false);
		return v;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.old_pergunta;
	}

	/** This fragment builds its view in onCreateView and has no landscape layout. */
	@Override
	protected View onCreateViewForOrientation(LayoutInflater inflater, ViewGroup container) {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initViews needs the inflated view and the activity, so it runs here and not in onCreate.
		super.onActivityCreated(savedInstanceState);
		initViews();	
	}

	/**
	 * Before the view exists, only the index is stored and initViews loads later. loadPergunta
	 * reads App.getPerguntaAtual(), not this field.
	 */
	public void setPerguntaIndex(int perguntaIndex) {
		this.perguntaIndex = perguntaIndex;
		if(getView() != null) {
			loadPergunta();
		}
	}

	/**
	 * Builds the screen once: it creates a fresh animator map, loads the question, styles the
	 * lifeline buttons, starts their staggered flips, shows the money and binds every click
	 * handler.
	 */
	private void initViews() {
		animacoes = new SparseArray<>();
		// The result of this call is not used here. It runs before loadPergunta, which reads the
		// current question from App.
		App.getPerguntas(false);
		interacaoAtiva = true;

		// loadPergunta must come before checkHelpLine. In timed mode it calls setContraRelogio,
		// which lowers numAjudasDisponivel to 1 before the checks below compare against it.
		loadPergunta();

		View btnAjuda5050 = findViewById(R.id.btn_ajuda_5050);
		View btnAjudaPublico = findViewById(R.id.btn_ajuda_publico);
		View btnAjudaTroca = findViewById(R.id.btn_ajuda_troca);
		View btnAjudaTelefone = findViewById(R.id.btn_ajuda_telefone);

		// Each App.is...Disponivel value is a use count, not a boolean. 0 means unused, 1 means
		// half used in normal mode, and numAjudasDisponivel or more means exhausted.
		checkHelpLine(btnAjuda5050, App.is5050Disponivel);
		checkHelpLine(btnAjudaPublico, App.isPublicoDisponivel);
		checkHelpLine(btnAjudaTroca, App.isTrocaDisponivel);
		checkHelpLine(btnAjudaTelefone, App.isTelefoneDisponivel);
		// The start indices 0 to 3 stagger the first flips by tempoIntervalo: swap at 10000 ms,
		// audience at 11200 ms, phone at 12400 ms and 50-50 at 13600 ms.
		animateHelpLine(btnAjudaTroca, 0);
		animateHelpLine(btnAjudaPublico, 1);
		animateHelpLine(btnAjudaTelefone, 2);
		animateHelpLine(btnAjuda5050, 3);

		((TextView)findViewById(R.id.txt_totalAtual)).setText(getString(R.string.money_format, App.DinheiroAtual.replace(getString(R.string.money_format, ""), "")));
		((TextView)findViewById(R.id.txt_totalAtual)).setContentDescription(getString(R.string.money_format, App.DinheiroAtual.replace(getString(R.string.money_format, ""), "")));

		findViewById(R.id.btn_ajuda_5050).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Retira2Btn_click(v);
			}
		});
		findViewById(R.id.btn_ajuda_publico).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PublicoBtn_click(v);
			}
		});
		findViewById(R.id.btn_ajuda_telefone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TelefoneBtn_click(v);
			}
		});
		findViewById(R.id.btn_ajuda_troca).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TrocaBtn_click(v);
			}
		});
		findViewById(R.id.btn_reportar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportarBtn_click(v);
			}
		});
		findViewById(R.id.btn_sair).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SairCustomBtn_click(v);
			}
		});
		// The arrow icon shares the quit handler with the exit button.
		findViewById(R.id.icn_arrowRight).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SairCustomBtn_click(v);
			}
		});
	}

	private void loadPergunta() {
		// Se a activity ainda nao estiver a carregar uma pergunta, a pergunta é carregada
		if(!isLoadingPergunta) {
			isLoadingPergunta = true;
			if(!App.isContraRelogio) {
				findViewById(R.id.pb_contraRelogio).setVisibility(View.INVISIBLE);
			} else {
				//Chama metodo que inicializa o modo contra-relogio
				setContraRelogio();
			}
			// Answers fill btn_resposta_1 onward, looked up by resource name. Each filled button
			// is enabled and made visible again, which undoes a 50-50 from the previous question.
			// Buttons past the last answer keep their previous state.
			pergunta = App.getPerguntaAtual();
			((TextView)findViewById(R.id.txt_pergunta)).setText(pergunta.Pergunta);
			((TextView)findViewById(R.id.txt_pergunta)).setContentDescription(pergunta.Pergunta);
			ArrayList<String> temp = pergunta.getRespostas();
			int index = 1;
			// letters has four entries, so getRespostas must return at most four answers, or
			// letters[index-1] goes out of range.
			String letters[] = new String[]{getString(R.string.resposta_a), getString(R.string.resposta_b), getString(R.string.resposta_c), getString(R.string.resposta_d)};
			for(String resposta : temp) {
				Button viewAnswer = (Button) findViewById(getResources().getIdentifier("btn_resposta_" + index, "id", getActivity().getPackageName()));
				viewAnswer.setText(resposta);
				viewAnswer.setContentDescription(letters[index-1] + ": " + resposta);
				viewAnswer.setEnabled(true);
				viewAnswer.setVisibility(View.VISIBLE);
				viewAnswer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						RespostaSelecionada(v);
					}
				});
				index++;
			}
			interacaoAtiva = true;
			// The flag is set and cleared within one synchronous call, so it only blocks reentry
			// from code that runs inside this method.
			isLoadingPergunta = false;
		}
	}

	/**
	 * Styles a lifeline button from its use count. With numAjudasDisponivel 2: 0 keeps the default
	 * look, 1 shows the half background (not in timed mode), and 2 shows the empty background at
	 * 70% alpha and appends the already-used text to the description.
	 */
	private void checkHelpLine(View view, int numUsed) {
		if(numUsed >= numAjudasDisponivel) { 
			view.setBackgroundResource(App.Companion.getMyDrawable("bg_ajuda_empty"));
			ViewHelper.setAlpha(view, 0.7f);
			view.setContentDescription(view.getContentDescription() + " - " + getString(R.string.lifelineALreadyUsed));
		} else { 
			if(!App.isContraRelogio && numUsed > 0){
				view.setBackgroundResource(App.Companion.getMyDrawable("bg_ajuda_half"));
			}
			ViewHelper.setAlpha(view, 1);
		}
	}

	/**
	 * Starts a one-shot 360-degree Y flip only when this button's lifeline is not exhausted; the
	 * test passes for any other view id. onAnimationEnd calls this again with start 0, so after
	 * the staggered first round each button flips every 11500 ms (10000 ms delay plus 1500 ms
	 * flip).
	 */
	private void animateHelpLine(final View v, long start) {
		if(	(v.getId() != R.id.btn_ajuda_5050    	|| App.is5050Disponivel    		< numAjudasDisponivel) &&
			(v.getId() != R.id.btn_ajuda_publico 	|| App.isPublicoDisponivel 		< numAjudasDisponivel) &&
			(v.getId() != R.id.btn_ajuda_troca   	|| App.isTrocaDisponivel   		< numAjudasDisponivel) &&
			(v.getId() != R.id.btn_ajuda_telefone	|| App.isTelefoneDisponivel		< numAjudasDisponivel)) {
			ValueAnimator pulseAnim = ObjectAnimator.ofFloat(v, "rotationY", 0, 180, 360);
			pulseAnim.setDuration(1500);
			pulseAnim.setRepeatCount(0);
			pulseAnim.setStartDelay(tempoBase + tempoIntervalo * start);
			pulseAnim.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					// A lifeline used up during the start delay has its flip cancelled as soon as
					// the flip begins.
					if( ((v.getId() == R.id.btn_ajuda_5050    	&& App.is5050Disponivel    		>= numAjudasDisponivel) ||
						(v.getId() == R.id.btn_ajuda_publico 	&& App.isPublicoDisponivel 		>= numAjudasDisponivel) ||
						(v.getId() == R.id.btn_ajuda_troca   	&& App.isTrocaDisponivel   		>= numAjudasDisponivel) ||
						(v.getId() == R.id.btn_ajuda_telefone	&& App.isTelefoneDisponivel		>= numAjudasDisponivel))
						&& ((ObjectAnimator)animation).getPropertyName().equals("rotationY")) {
						try{
							animation.cancel();
						} catch(Exception e) {}
					}
				}

				@Override
				public void onAnimationRepeat(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					//Volta a animar a ajuda
					if(animacoes != null) {
						animateHelpLine(v, 0);
					}
				}

				// A cancel also ends the animation, so onAnimationEnd reschedules. The new call
				// then stops at the availability check for exhausted lifelines. The rotation
				// resets to 0 only for lifelines still available, as in the cancels from
				// onDestroy.
				@Override
				public void onAnimationCancel(Animator animation) {
					if( !((v.getId() == R.id.btn_ajuda_5050    	&& App.is5050Disponivel    		>= numAjudasDisponivel) ||
						(v.getId() == R.id.btn_ajuda_publico 	&& App.isPublicoDisponivel 		>= numAjudasDisponivel) ||
						(v.getId() == R.id.btn_ajuda_troca   	&& App.isTrocaDisponivel   		>= numAjudasDisponivel) ||
						(v.getId() == R.id.btn_ajuda_telefone	&& App.isTelefoneDisponivel		>= numAjudasDisponivel))) {
						ViewHelper.setRotationY(v, 0);
					}
				}
			});
			pulseAnim.start();
			// put replaces any earlier animator for this id, so the map holds only the latest one
			// for each button.
			animacoes.put(v.getId(), pulseAnim);
		}
	}

	/**
	 * Reduces App.DinheiroAtual to a plain number by removing spaces, dots, commas and currency
	 * symbols; for example "1.000 €" becomes "1000". It then adds that number to the stored total.
	 * Any other character left over makes Float.parseFloat throw.
	 */
	private void GuardaDinheiro() {
		String temp;
		temp = App.DinheiroAtual;
		if(temp == null) {
			temp = "0";
		}
		temp = temp.replace(" ", "").replace(".", "").replace(",", "");
		temp = temp.replace(Html.fromHtml(getString(R.string.money_symbol)).toString(), "");
		temp = temp.replace(Html.fromHtml("&euro;").toString(), "").replace("$", "");
		String dinheiro = App.OldDB().getValue("Dinheiro");
		// A stored total that is null, empty or "<null>" counts as 0. mudaEcra and
		// mostraRespostaCorreta apply the same rule.
		if(dinheiro == null || dinheiro.equals("") || dinheiro.equals("<null>")) {
			dinheiro = "0";
		}
		// The medals of the total with this game's money come before updateDinheiro, whose
		// EnviaDinheiroTask then sends them and keeps them in its answer.
		Conquistas.verificaConquista(Float.parseFloat(dinheiro) + Float.parseFloat(temp), getActivity());
		App.OldDB().updateDinheiro(Float.parseFloat(temp));
		// After saving, the game state is cleared: the question list, swap list and index are
		// reset. The current money stays for the game over's popup.
		App.PerguntaAtual = 0;
		App.Perguntas = null;
		App.PerguntasTroca = null;
	}

	public void SairBtn_click(View v) {
		SairCustomBtn_click(v);
	}

	/**
	 * Asks the user to confirm quitting, and input stays blocked until No re-enables it. Yes stops
	 * the countdown, records the question as not answered correctly, and reveals the right answer
	 * with isSair true. On the wrong-answer branch, isSair skips the sound and leads to the
	 * game-over screen after 2000 ms.
	 */
	public void SairCustomBtn_click(View v) {
		if(interacaoAtiva) {
			interacaoAtiva = false;

			PopUp.show(getActivity(), 0, 2);
			PopUp.setMensagem(getString(R.string.wantToQuit, getString(R.string.money_format, App.DinheiroAtual)));
			PopUp.setTextoEListenerBotao(getString(R.string.yes), new OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							respostaDada = true;
							

							//Para a música de contra-relógio
							if (App.isContraRelogio) {
								MusicaFundo.getInstance().paraContraRelogio();
								MusicaFundo.getInstance().start();
							}
							
							try {
								// timer is null outside the timed mode; the catch covers that
								// case.
								timer.cancel();
								timer.purge();
							} catch (Exception e) {}
							
							shouldPlayMusicaContraRelogio = false;
							shouldPlayMusicaNormal = true;

							App.OldDB().updatePergunta(pergunta.ID, false);

							PopUp.INSTANCE.hide(false);
							mostraRespostaCorreta(new Button(getActivity()), true);
							// Money is saved after the reveal starts. The reveal's delayed screen
							// change runs after GuardaDinheiro has reset the game state.
							GuardaDinheiro();
						}
					});
				}
			}, 1);

			PopUp.setTextoEListenerBotao(getString(R.string.no), new OnClickListener() {
				@Override
				public void onClick(View view) {
					interacaoAtiva = true;
					PopUp.INSTANCE.hide(false);
				}
			}, 2);
		}
	}

	/**
	 * Lifeline rule shared by all four handlers. With numAjudasDisponivel 2, the first use is free
	 * (count 0 to 1). The second use (count 1) consumes an extra lifeline from LifelineManager
	 * before the count reaches 2. If none is left, the extra-lifelines screen opens and input is
	 * re-enabled instead. In timed mode the limit is 1, so only the free use exists.
	 */
	public void TrocaBtn_click(final View sender) {
		if(interacaoAtiva && App.isTrocaDisponivel < numAjudasDisponivel) {
			interacaoAtiva = false;
			WMAnalyticsManager.Companion.sendEvent("Ajuda - Troca", "", "");

			if(App.isTrocaDisponivel > 0 && LifelineManager.getExtraLifelines() == 0) {
				interacaoAtiva = true;
				startActivity(5);
			} else {
				if(App.isTrocaDisponivel > 0) {
					LifelineManager.removeExtraLifelines();
				}

				App.isTrocaDisponivel++;
				if(App.isTrocaDisponivel >= numAjudasDisponivel) { 
					sender.setBackgroundResource(App.Companion.getMyDrawable("bg_ajuda_empty"));
					ViewHelper.setAlpha(sender, 0.7f);
					sender.setContentDescription(sender.getContentDescription() + " - " + getString(R.string.lifelineALreadyUsed));
				} else { 
					if(!App.isContraRelogio && App.isTrocaDisponivel > 0) {
						sender.setBackgroundResource(App.Companion.getMyDrawable("bg_ajuda_half"));
					}
					ViewHelper.setAlpha(sender, 1);
				}

				App.OldDB().updatePergunta(pergunta.ID, false);

				// The swap edits a clone of the question list and assigns it back. The replacement
				// is PerguntasTroca at the current difficulty, or PerguntasTrocaExtra when that
				// one has the current question's text or is already marked as shown.
				ArrayList<Integer> temp = (ArrayList<Integer>) App.Perguntas.clone();
				Pergunta pg = App.OldDB().getPergunta(App.PerguntasTroca.get(Utils.getDificuldadeAtual()));

				if(!pergunta.Pergunta.equals(pg.Pergunta) && !pg.saiu) {
					temp.set(App.PerguntaAtual, App.PerguntasTroca.get(Utils.getDificuldadeAtual()));
				} else {
					temp.set(App.PerguntaAtual, App.PerguntasTrocaExtra.get(Utils.getDificuldadeAtual()));
					pg = App.OldDB().getPergunta(App.PerguntasTrocaExtra.get(Utils.getDificuldadeAtual()));
				}

				pg.saiu = true;
				App.Perguntas = (ArrayList<Integer>) temp.clone();
				ArrayList<View> views = new ArrayList<>();
				views.add(findViewById(R.id.txt_pergunta));
				views.add(findViewById(R.id.btn_resposta_1));
				views.add(findViewById(R.id.btn_resposta_2));
				views.add(findViewById(R.id.btn_resposta_3));
				views.add(findViewById(R.id.btn_resposta_4));
				// Home x positions are read before the slide-out. An answer button already past
				// the screen width minus 10 (slid off by a 50-50) is skipped in favour of the next
				// one, so xResposta comes from a button that is on screen.
				final float xPergunta = ViewHelper.getX(findViewById(R.id.txt_pergunta));
				float xRespostaTemp = ViewHelper.getX(findViewById(R.id.btn_resposta_1));
				if(xRespostaTemp > getActivity().getWindowManager().getDefaultDisplay().getWidth() - 10) {
					xRespostaTemp = ViewHelper.getX(findViewById(R.id.btn_resposta_2));
				}
				if(xRespostaTemp > getActivity().getWindowManager().getDefaultDisplay().getWidth() - 10) {
					xRespostaTemp = ViewHelper.getX(findViewById(R.id.btn_resposta_3));
				}
				if(xRespostaTemp > getActivity().getWindowManager().getDefaultDisplay().getWidth() - 10) {
					xRespostaTemp = ViewHelper.getX(findViewById(R.id.btn_resposta_4));
				}
				final float xResposta = xRespostaTemp;
				trocaAjudaCount = 0;

				for(View v : views) {
					// Each view slides past the right edge in 250 ms, and all of them share
					// trocaAjudaCount.
					ViewPropertyAnimator.animate(v).setStartDelay(0).setDuration(250).x(getActivity().getWindowManager().getDefaultDisplay().getWidth() + 10).setListener(new AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {}

						@Override
						public void onAnimationRepeat(Animator animation) {}

						@Override
						public void onAnimationEnd(Animator animation) {
							trocaAjudaCount++;
							// On the fourth end, the new question loads while the views are off
							// screen. Each view is then placed just left of the screen and slides
							// back. The question text returns to xPergunta and every answer to the
							// shared xResposta. Each slide-in end re-enables input.
							if(trocaAjudaCount == 4) {
								loadPergunta();
								for(final View v : views) {
									ViewHelper.setX(v, 0 - v.getWidth() - 10);
									ViewPropertyAnimator.animate(v).setStartDelay(0).setDuration(250).x((v.getId() == R.id.txt_pergunta) ? xPergunta : xResposta).setListener(new AnimatorListener() {

										@Override
										public void onAnimationStart(Animator animation) {}

										@Override
										public void onAnimationRepeat(Animator animation) {}

										@Override
										public void onAnimationEnd(Animator animation) {
											interacaoAtiva = true;
										}

										@Override
										public void onAnimationCancel(Animator animation) {}
									}).start();
								}
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {}
					}).start();
				}
			}
		}
	}

	/**
	 * Same use-count rule as the swap. Ajuda.AjudaPublico's percentages are used in order for
	 * visible buttons only; for example, with B hidden, respostas[0] goes to A, respostas[1] to C
	 * and respostas[2] to D.
	 */
	public void PublicoBtn_click(View sender) {
		if(interacaoAtiva && App.isPublicoDisponivel < numAjudasDisponivel) {
			interacaoAtiva = false;
			WMAnalyticsManager.Companion.sendEvent("Ajuda - Público", "", "");
			if(App.isPublicoDisponivel > 0 && LifelineManager.getExtraLifelines() == 0) {
				interacaoAtiva = true;
				startActivity(5);
			} else {
				if(App.isPublicoDisponivel > 0) {
					LifelineManager.removeExtraLifelines();
				}

				App.isPublicoDisponivel++;
				if(App.isPublicoDisponivel >= numAjudasDisponivel) { 
					sender.setBackgroundResource(App.Companion.getMyDrawable("bg_ajuda_empty"));
					ViewHelper.setAlpha(sender, 0.7f);
					sender.setContentDescription(sender.getContentDescription() + " - " + getString(R.string.lifelineALreadyUsed));
				} else { 
					if(!App.isContraRelogio && App.isPublicoDisponivel > 0) {
						sender.setBackgroundResource(App.Companion.getMyDrawable("bg_ajuda_half"));
					}
					ViewHelper.setAlpha(sender, 1);
				}

				int respostas[] = Ajuda.AjudaPublico(pergunta, Utils.getDificuldadeAtual());
				int index = 0;
				final View v = View.inflate(getActivity(), R.layout.old_ajuda_publico, null);
				if(((Button) findViewById(R.id.btn_resposta_1)).getVisibility() == View.VISIBLE) {
					((TextView) v.findViewById(R.id.txt_percentagemA)).setText(respostas[index] + "%");
					index++;
				} else {
					v.findViewById(R.id.ll_respostaA).setVisibility(View.GONE);
				}
				if(((Button) findViewById(R.id.btn_resposta_2)).getVisibility() == View.VISIBLE) {
					((TextView) v.findViewById(R.id.txt_percentagemB)).setText(respostas[index] + "%");
					index++;
				} else {
					v.findViewById(R.id.ll_respostaB).setVisibility(View.GONE);
				}
				if(((Button) findViewById(R.id.btn_resposta_3)).getVisibility() == View.VISIBLE) {
					((TextView) v.findViewById(R.id.txt_percentagemC)).setText(respostas[index] + "%");
					index++;
				} else {
					v.findViewById(R.id.ll_respostaC).setVisibility(View.GONE);
				}
				if(((Button) findViewById(R.id.btn_resposta_4)).getVisibility() == View.VISIBLE) {
					((TextView) v.findViewById(R.id.txt_percentagemD)).setText(respostas[index++] + "%");
				} else {
					v.findViewById(R.id.ll_respostaD).setVisibility(View.GONE);
				}

				// Input comes back when OK is pressed or when the dialog is cancelled.
				final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
				((Button) v.findViewById(R.id.btn_ok)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(dialog != null)
						{
							interacaoAtiva = true;
							dialog.dismiss();
						}
					}
				});

				dialog.setContentView(v);
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						interacaoAtiva = true;
					}
				});
				dialog.show();
			}
		}
	}

	/**
	 * Same use-count rule as the swap. Only the letters of visible answers are passed, so after a
	 * 50-50 Ajuda.AjudaTelefone gets, for example, A and D.
	 */
	public void TelefoneBtn_click(View sender) {
		if(interacaoAtiva && App.isTelefoneDisponivel < numAjudasDisponivel) {
			interacaoAtiva = false;
			WMAnalyticsManager.Companion.sendEvent("Ajuda - Telefone", "", "");
			if(App.isTelefoneDisponivel > 0 && LifelineManager.getExtraLifelines() == 0) {
				interacaoAtiva = true;
				startActivity(5);
			} else {
				if(App.isTelefoneDisponivel > 0) {
					LifelineManager.removeExtraLifelines();
				}

				App.isTelefoneDisponivel++;
				if(App.isTelefoneDisponivel >= numAjudasDisponivel) { 
					sender.setBackgroundResource(App.Companion.getMyDrawable("bg_ajuda_empty"));
					ViewHelper.setAlpha(sender, 0.7f);
					sender.setContentDescription(sender.getContentDescription() + " - " + getString(R.string.lifelineALreadyUsed));
				} else { 
					if(!App.isContraRelogio && App.isTelefoneDisponivel > 0) {
						sender.setBackgroundResource(App.Companion.getMyDrawable("bg_ajuda_half"));
					}
					ViewHelper.setAlpha(sender, 1);
				}

				ArrayList<String> letras = new ArrayList<>();

				if(((Button) findViewById(R.id.btn_resposta_1)).getVisibility() == View.VISIBLE) {
					letras.add("A");
				}
				if(((Button) findViewById(R.id.btn_resposta_2)).getVisibility() == View.VISIBLE) {
					letras.add("B");
				}
				if(((Button) findViewById(R.id.btn_resposta_3)).getVisibility() == View.VISIBLE) {
					letras.add("C");
				}
				if(((Button) findViewById(R.id.btn_resposta_4)).getVisibility() == View.VISIBLE) {
					letras.add("D");
				}

				String resposta_telefone = Ajuda.AjudaTelefone(pergunta, Utils.getDificuldadeAtual(), letras.toArray(new String[letras.size()]));
				final View v = View.inflate(getActivity(), R.layout.old_ajuda_telefone, null);

				((TextView) v.findViewById(R.id.txt_respostaTelefone)).setText(resposta_telefone);

				final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
				((Button) v.findViewById(R.id.btn_ok)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(dialog != null)
						{
							interacaoAtiva = true;
							dialog.dismiss();
						}
					}
				});

				dialog.setContentView(v);
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						interacaoAtiva = true;
					}
				});
				dialog.show();
			}
		}
	}

	/**
	 * Same use-count rule. Collects the indices of the visible buttons, removes the correct one,
	 * then removes one random wrong index if more than one remains. The indices left are hidden.
	 * Example: all four shown and correct index 2 gives [0,1,3]; one random entry is kept and the
	 * other two slide away.
	 */
	public void Retira2Btn_click(final View sender) {
		if(interacaoAtiva && App.is5050Disponivel < numAjudasDisponivel) {
			interacaoAtiva = false;
			WMAnalyticsManager.Companion.sendEvent("Ajuda - 50-50", "", "");
			if(App.is5050Disponivel > 0 && LifelineManager.getExtraLifelines() == 0) {
				interacaoAtiva = true;
				startActivity(5);
			} else {
				if(App.is5050Disponivel > 0) {
					LifelineManager.removeExtraLifelines();
				}
				App.is5050Disponivel++;
				if(App.is5050Disponivel >= numAjudasDisponivel) { 
					sender.setBackgroundResource(App.Companion.getMyDrawable("bg_ajuda_empty"));
					ViewHelper.setAlpha(sender, 0.7f);
					sender.setContentDescription(sender.getContentDescription() + " - " + getString(R.string.lifelineALreadyUsed));
				} else { 
					if(!App.isContraRelogio && App.is5050Disponivel > 0) {
						sender.setBackgroundResource(App.Companion.getMyDrawable("bg_ajuda_half"));
					}
					ViewHelper.setAlpha(sender, 1);
				}

				ArrayList<Integer> temp = new ArrayList<>();
				temp.add(0);
				temp.add(1);
				temp.add(2);
				temp.add(3);

				// The removals go from the highest position to the lowest, so on the list
				// [0,1,2,3] each position still equals its value when removed.
				if(findViewById(R.id.btn_resposta_4).getVisibility() != View.VISIBLE) {
					temp.remove(3);
				}
				if(findViewById(R.id.btn_resposta_3).getVisibility() != View.VISIBLE) {
					temp.remove(2);
				}
				if(findViewById(R.id.btn_resposta_2).getVisibility() != View.VISIBLE) {
					temp.remove(1);
				}
				if(findViewById(R.id.btn_resposta_1).getVisibility() != View.VISIBLE) {
					temp.remove(0);
				}

				// Integer.valueOf makes this a removal by value rather than by position.
				temp.remove(Integer.valueOf(pergunta.getIndexRespostaCerta()));

				if(temp.size() > 1) {
					Random randGen = new Random(System.currentTimeMillis());
					int rand = randGen.nextInt(temp.size());
					temp.remove(rand);
				}

				final ArrayList<View> views = new ArrayList<>();
				for(Integer pos : temp) {
					switch (pos) {
					case 0:
						views.add(findViewById(R.id.btn_resposta_1));
						// ocultaResposta receives the hidden answer's button text, so the question
						// object learns which answers are gone.
						pergunta.ocultaResposta(((TextView) findViewById(R.id.btn_resposta_1)).getText().toString());
						break;
					case 1:
						views.add(findViewById(R.id.btn_resposta_2));
						pergunta.ocultaResposta(((TextView) findViewById(R.id.btn_resposta_2)).getText().toString());
						break;
					case 2:
						views.add(findViewById(R.id.btn_resposta_3));
						pergunta.ocultaResposta(((TextView) findViewById(R.id.btn_resposta_3)).getText().toString());
						break;
					case 3:
						views.add(findViewById(R.id.btn_resposta_4));
						pergunta.ocultaResposta(((TextView) findViewById(R.id.btn_resposta_4)).getText().toString());
						break;
					}
				}

				for(View v : views) {
					// Each removed button slides one screen width right over 500 ms, after a 100
					// ms delay. Every end hides all of them and re-enables input, so the first end
					// already does it.
					ViewPropertyAnimator.animate(v).setStartDelay(100).setDuration(500).xBy(getActivity().getWindowManager().getDefaultDisplay().getWidth()).setListener(new AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {}

						@Override
						public void onAnimationRepeat(Animator animation) {}

						@Override
						public void onAnimationEnd(Animator animation) {
							for(View view : views) {
								view.setVisibility(View.INVISIBLE);
							}
							interacaoAtiva = true;
						}

						@Override
						public void onAnimationCancel(Animator animation) {}
					}).start();
				}
			}
		}
	}

	/**
	 * \brief Metodo que tem acao consoante a resposta selecionada pelo utilizador.
	 * 
	 * Este metodo é chamado consoante a opcao tomada pelo utilizador
	 * @param sender View selecionada pelo utilizador
	 */
	public void RespostaSelecionada(View sender) {
		// The button is disabled at once, so a second tap on it cannot start another selection.
		if(interacaoAtiva && !respostaDada && ((Button)sender).isEnabled()) {
			interacaoAtiva = false;
			Button temp = (Button)sender;
			temp.setEnabled(false);

			// When the confirmation setting is "1", the button shows the standby look and a Yes/No
			// popup; otherwise the answer is locked in at once. getValue must return non-null
			// here.
			if(App.OldDB().getValue("isConfirmacaoOn").equals("1")) {
				defaultDrawable = temp.getBackground();
				temp.setBackgroundDrawable(getResources().getDrawable(App.Companion.getMyDrawable("button_answer_standby")));
				String letra = "";
				if(temp.getId() == R.id.btn_resposta_1) {
					letra = "A: ";
				} else if(temp.getId() == R.id.btn_resposta_2) {
					letra = "B: ";
				} else if(temp.getId() == R.id.btn_resposta_3) {
					letra = "C: ";
				} else if(temp.getId() == R.id.btn_resposta_4) {
					letra = "D: ";
				}

				PopUp.show(getActivity(), 0, 2);
				PopUp.setMensagem(letra + temp.getText() + "\n" + getString(R.string.finalAnswer));
				PopUp.setTextoEListenerBotao(getString(R.string.yes), new OnClickListener() {
					@Override
					public void onClick(View view) {
						// respostaDada stops a double tap on Yes, or a timeout that already
						// revealed, from starting a second flash.
						if(respostaDada) {
							return;
						}
						respostaDada = true;
						PopUp.INSTANCE.hide(false);
						temp.setBackgroundDrawable(defaultDrawable);
						iniciaFlash(temp);
					}
				}, 1);
				PopUp.setTextoEListenerBotao(getString(R.string.no), new OnClickListener() {
					@Override
					public void onClick(View view) {
						// No restores the look and re-enables the button through continuaJogo.
						interacaoAtiva = true;	
						PopUp.INSTANCE.hide(false);
						temp.setBackgroundDrawable(defaultDrawable);
						continuaJogo(temp);
					}
				}, 2);
			} else {
				respostaDada = true;
				PopUp.INSTANCE.hide(false);
				iniciaFlash(temp);
			}
		}
	}

	public void continuaJogo(Button btn) {
		btn.setEnabled(true);
	}

	/**
	 * Result keys are "Certo", "Sair" and any other string for a wrong answer. A right answer at
	 * index 14 adds 1000000 and opens the millionaire screen (4 is SCREEN_MILIONARIO). In timed
	 * mode a right answer sets the money to that level's score and goes straight to the next
	 * question; otherwise the levels screen opens.
	 */
	public void mudaEcra(String resposta) {
		shouldPlayMusicaContraRelogio = false;
    	shouldPlayMusicaNormal = true;
		if(resposta.equals("Certo")) {
			if(App.PerguntaAtual == 14) { 
				String dinheiro = App.OldDB().getValue("Dinheiro");
				if(dinheiro == null || dinheiro.equals("") || dinheiro.equals("<null>")) {
					dinheiro = "0";
				}
				Conquistas.verificaConquista(Float.parseFloat(dinheiro) + 1000000, getActivity());
				App.OldDB().updateDinheiro(1000000);
				startActivity(4);
			} else {
				if(App.isContraRelogio) {
					App.DinheiroAtual = getDinheiro(App.PerguntaAtual);
	    			App.PerguntaAtual++;
					startActivity(SCREEN_QUESTION);
				} else {
					startActivity(SCREEN_PATAMAR);
				}
			}
		} else if(resposta.equals("Sair")) {
			startActivity(SCREEN_GAME_OVER);
		} else {
			// With the screen reader on, a popup first reads out the right answer, and its OK
			// leads to game over.
			if(Utils.isVoiceOverActive()) {
				PopUp.show(getActivity(), 0, 1);
				PopUp.setMensagem(getString(R.string.correctAnswer) + " " + pergunta.RespostaCerta);
				PopUp.setTextoEListenerBotao(getString(android.R.string.ok), new OnClickListener() {
					@Override
					public void onClick(View v) {
						PopUp.INSTANCE.hide(false);
						startActivity(SCREEN_GAME_OVER);
					}
				}, 1);
			} else {
				startActivity(SCREEN_GAME_OVER);
			}
		}
	}

	/**
	 * Stops the countdown so a timeout cannot reveal during the flash. Music is paused only when
	 * game sounds are on (setting "1").
	 */
	public void iniciaFlash(Button btn) {
		if(timer != null) {
			try{
				timer.cancel();
				timer.purge();
			} catch(Exception e) {}
		}
		shouldPlayMusicaContraRelogio = false;
    	shouldPlayMusicaNormal = false;
		countAnimacao = 0;
		if(App.OldDB().getValue("isSonsJogoOn").equals("1")) {
			if(App.isContraRelogio) {
				MusicaFundo.getInstance().paraContraRelogio();
			}
			else {
				MusicaFundo.getInstance().realPause();
			}
		}
		flashOn(btn);
	}

	/**
	 * flashOn and flashOff alternate every 500 ms, and each adds one to countAnimacao: on (1), off
	 * (2), on (3), off (4). flashOn then sees 4 and reveals, about 2000 ms after the pick. Sound 4
	 * plays on each on-step.
	 */
	public void flashOn(final Button btn) {
		if(countAnimacao < 4) {
			MusicaFundo.getInstance().tocaSom(4);
			final Button tempBtn = btn;
			// The background is saved on each on-step so the off-step that follows can restore it.
			defaultDrawable = btn.getBackground();
			tempBtn.setBackgroundDrawable(getResources().getDrawable(App.Companion.getMyDrawable("button_answer_standby")));
			countAnimacao++;

			final Runnable runnable = new Runnable () {
				@Override
				public void run () {
					flashOff(tempBtn);
				}
			};
			new Handler().postDelayed(runnable, 500);
		} else {
			mostraRespostaCorreta(btn);
		}
	}

	/**
	 * The off half of the loop: it restores the saved background and posts flashOn after 500 ms.
	 */
	public void flashOff(final Button btn) {
		if(countAnimacao < 4) {
			final Button tempBtn = btn;
			tempBtn.setBackgroundDrawable(defaultDrawable);
			countAnimacao++;

			final Runnable runnable = new Runnable () {
				@Override
				public void run () {
					flashOn(tempBtn);
				}
			};
			new Handler().postDelayed(runnable, 500);
		} else {
			mostraRespostaCorreta(btn);
		}
	}

	public void mostraRespostaCorreta(Button btn) {
		mostraRespostaCorreta(btn, false);
	}

	/**
	 * Decides by comparing btn's text with the right answer. Right: success sound, the
	 * right-answer background, the question stored as correct, and mudaEcra("Certo") after 2000
	 * ms. With the screen reader on, a 500 ms vibration fires at 500 ms.
	 */
	public void mostraRespostaCorreta(Button btn, boolean isSair) {
		respostaDada = true;
		shouldPlayMusicaContraRelogio = false;
    	shouldPlayMusicaNormal = false;
		if(pergunta.isRespostaCorreta(btn.getText().toString())) {
			MusicaFundo.getInstance().tocaSom(2, true);
			btn.setBackgroundDrawable(getResources().getDrawable(App.Companion.getMyDrawable("button_answer_right")));
			App.OldDB().updatePergunta(pergunta.ID, true);
			
			final Runnable runnable = new Runnable () {
				@Override
				public void run () {
					mudaEcra("Certo");
				}
			};
			Handler handler = new Handler();
			if(Utils.isVoiceOverActive()) {
				Runnable runnableVibrate = new Runnable () {
					@Override
					public void run () {
						if(Utils.isVoiceOverActive()) {
							((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
						}
					}
				};
				handler.postDelayed(runnableVibrate, 500);
			}
			handler.postDelayed(runnable, 2000);
		} else {
			if(!isSair) {
				MusicaFundo.getInstance().tocaSom(1, true);
			}
			try {
				btn.setBackgroundDrawable(getResources().getDrawable(App.Companion.getMyDrawable("button_answer_wrong")));
				// The right answer is found by text across the four buttons and highlighted. Any
				// exception here is swallowed.
				if(pergunta.isRespostaCorreta(((Button)findViewById(R.id.btn_resposta_1)).getText().toString())) {
					((Button)findViewById(R.id.btn_resposta_1)).setBackgroundDrawable(getResources().getDrawable(App.Companion.getMyDrawable("button_answer_right")));
				} else if(pergunta.isRespostaCorreta(((Button)findViewById(R.id.btn_resposta_2)).getText().toString())) {
					((Button)findViewById(R.id.btn_resposta_2)).setBackgroundDrawable(getResources().getDrawable(App.Companion.getMyDrawable("button_answer_right")));
				} else if(pergunta.isRespostaCorreta(((Button)findViewById(R.id.btn_resposta_3)).getText().toString())) {
					((Button)findViewById(R.id.btn_resposta_3)).setBackgroundDrawable(getResources().getDrawable(App.Companion.getMyDrawable("button_answer_right")));
				} else if(pergunta.isRespostaCorreta(((Button)findViewById(R.id.btn_resposta_4)).getText().toString())) {
					((Button)findViewById(R.id.btn_resposta_4)).setBackgroundDrawable(getResources().getDrawable(App.Companion.getMyDrawable("button_answer_right")));
				}
			} catch(Exception e) {}
			if(isSair) {
				final Runnable runnable = new Runnable () {
					@Override
					public void run () {
						mudaEcra("Sair");
					}
				};
				new Handler().postDelayed(runnable, 2000);	
			} else {
				App.OldDB().updatePergunta(pergunta.ID, false);
				// Guaranteed money by index: 0 to 4 gives 0, 5 to 9 gives 1000, and 10 or more
				// gives 32000. For example, a wrong answer at index 7 adds 1000 to the stored
				// total and sets App.DinheiroAtual to "1000".
				int temp2 = 0;
				if(App.PerguntaAtual > 4 && App.PerguntaAtual < 10) {
					temp2 = 1000;
				} else if(App.PerguntaAtual > 9) {
					temp2 = 32000;
				}
				App.DinheiroAtual = temp2 + "";
				String dinheiro = App.OldDB().getValue("Dinheiro");
				if(dinheiro == null || dinheiro.equals("") || dinheiro.equals("<null>")) {
					dinheiro = "0";
				}
				Conquistas.verificaConquista(Float.parseFloat(dinheiro) + temp2, getActivity());
				App.OldDB().updateDinheiro(temp2);
				final Runnable runnable = new Runnable () {
					@Override
					public void run () {
						mudaEcra("Errado");
					}
				};
				Handler handler = new Handler();
				// A wrong answer vibrates for 1000 ms, twice as long as a right one, when the
				// screen reader is on.
				if(Utils.isVoiceOverActive()) {
					Runnable runnableVibrate = new Runnable () {
						@Override
						public void run () {
							if(Utils.isVoiceOverActive()) {
								((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
							}
						}
					};
					handler.postDelayed(runnableVibrate, 500);
				}
				handler.postDelayed(runnable, 2000);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back behaves like the quit button, but only when input is free. The null sender is fine,
		// because SairCustomBtn_click does not read it.
		if(interacaoAtiva) {
			SairCustomBtn_click(null);
		}
	}
	
	/**
	 * Takes a screen code rather than an Intent. It always hides the popup and stops the countdown
	 * first. The cast and the calls sit inside a catch, so a detached fragment simply does
	 * nothing.
	 */
	public void startActivity(int nextScreen) {
		PopUp.INSTANCE.hide(false);
		if(timer != null) {
			try{
				timer.cancel();
				timer.purge();
			} catch(Exception e) {}
		}
		try {
			PerguntaActivity activity = (PerguntaActivity)getActivity();
			switch(nextScreen) {
			case SCREEN_QUESTION: 
				activity.nextQuestion(true);
				break;
			case SCREEN_EXTRA_LIFELINES:
				activity.showExtraLifeLines();
				break;
			case SCREEN_GAME_OVER:
				activity.showGameOver();
				break;
			case SCREEN_MILIONARIO:
				activity.showMilionario();
				break;
			case SCREEN_PATAMAR:
				activity.showPatamares();
				break;
			}
		} catch(Exception e) {}
	}
	
	@Override
	public void onDestroy() {
		if(timer != null) {
			try{
				timer.cancel();
				timer.purge();
			} catch(Exception e) {}
		}
		// animacoes is set to null before cancelling, because each cancel also ends the animation
		// and onAnimationEnd would otherwise start a new flip.
		if(animacoes != null) {
			SparseArray<ValueAnimator> anims = animacoes;
			animacoes = null;
			for(int i = 0; i < anims.size(); i++) {
				anims.valueAt(i).cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Maps a 0-based question index to its level score string, so 0 gives levelScore1. Indices
	 * outside 0 to 14 give the formatted zero. In timed mode mudaEcra passes the index just
	 * answered.
	 */
	private String getDinheiro(int patamar) {
		String ret = getString(R.string.money_format, "0");
		switch(patamar){
		case 0:
			ret = getString(R.string.levelScore1);
			break;
		case 1:
			ret = getString(R.string.levelScore2);
			break;
		case 2:
			ret = getString(R.string.levelScore3);
			break;
		case 3:
			ret = getString(R.string.levelScore4);
			break;
		case 4:
			ret = getString(R.string.levelScore5);
			break;
		case 5:
			ret = getString(R.string.levelScore6);
			break;
		case 6:
			ret = getString(R.string.levelScore7);
			break;
		case 7:
			ret = getString(R.string.levelScore8);
			break;
		case 8:
			ret = getString(R.string.levelScore9);
			break;
		case 9:
			ret = getString(R.string.levelScore10);
			break;
		case 10:
			ret = getString(R.string.levelScore11);
			break;
		case 11:
			ret = getString(R.string.levelScore12);
			break;
		case 12:
			ret = getString(R.string.levelScore13);
			break;
		case 13:
			ret = getString(R.string.levelScore14);
			break;
		case 14:
			ret = getString(R.string.levelScore15);
			break;
		}
		return ret;
	}


	/**
	 * \brief Chama pop-up para o utilizador opinar sobre a pergunta
	 *
	 * @see #reportarSucesso(boolean)
	 * @param v View que chamou o metodo
	 */
	public void ReportarBtn_click(View v) {
		PopUp.show(getActivity(), 2, 2);
		PopUp.setMensagem(getString(R.string.reportar_pergunta_titulo));
		PopUp.setTextoEListenerBotao(getString(R.string.send), new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);

				// Both inputs are read before the popup hides. The report is sent only with a
				// valid email; an invalid one shows an error whose OK reopens this popup through
				// reportarSucesso(false).
				EditText et = PopUp.getEditTextInput(1);
				EditText etEmail = PopUp.getEditTextInput(2);
				try{
					motivo = et.getText().toString();
					emailReportar = etEmail.getText().toString();
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
				} catch(Exception e) {}
				PopUp.INSTANCE.hide(false);
				if(isEmailValido(emailReportar)) {
					// The question id is passed as text, together with the reason and the email.
					new ReportarPergunta(getActivity()).execute(pergunta.ID + "", motivo, emailReportar);
				}
			}
		}, 1);
		PopUp.setTextoEListenerBotao(getString(R.string.cancelar), new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopUp.INSTANCE.hide(false);
			}
		}, 2);
		// The inputs are prefilled with the last text entered, so a failed or invalid report keeps
		// what the user typed.
		PopUp.setTextoInput((motivo == null ? "" : motivo), "", 1);
		PopUp.setTextoInput((emailReportar == null ? "" : emailReportar), "Email", 2);
	}

	/* (non-Javadoc)
	 * @see com.aldazo.quemquersermilionario.lib.fragments.SuperFragment#reportarSucesso(boolean)
	 */
	@Override
	public void reportarSucesso(boolean sucesso) {
		// On success the saved text is cleared. On failure the popup reopens with the text kept in
		// motivo and emailReportar.
		if(sucesso) {
			motivo = null;
			emailReportar = null;
		} else {
			ReportarBtn_click(null);
		}
	}
	
	private boolean isEmailValido(String email) {
		boolean ret = true;
		// Empty text, or text not matching Patterns.EMAIL_ADDRESS, gives false and shows an error
		// popup.
		if((Utils.isEmpty(email)) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			ret = false;
			PopUp.show(getActivity(), 0, 1);
			PopUp.setMensagem(getString(R.string.invalidEmail));
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new OnClickListener() {
				@Override
				public void onClick(View view) {
					PopUp.INSTANCE.hide(false);
					reportarSucesso(false);
				}
			}, 1);
		}
		return ret;
	}

	/**
	 * \brief Prepara metodo para contra-relogio
	 */
	protected void setContraRelogio() {
		// Runs from loadPergunta on each question load in timed mode. The bar is set to tempoTotal
		// (15), and a Timer ticks once a second starting after 1 s. numAjudasDisponivel drops to
		// 1, so lifelines have no half state in this mode.
		pb = (ProgressBar) findViewById(R.id.pb_contraRelogio);
		pb.setIndeterminate(false);

		pb.setMax(tempoTotal);
		pb.setProgress(tempoTotal);

		// Any old timer is cancelled first, so only one countdown ticks.
		if(timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new CountDownTimerTask(), 1000, 1000);

		numAjudasDisponivel = 1;
		MusicaFundo.getInstance().tocaContraRelogio();
        shouldPlayMusicaContraRelogio = true;
        shouldPlayMusicaNormal = false;
	}

	/** Classe que representa o contador de 1 em 1 segundo
	 *  Ao final do tempo termina a resposta do utilizador
	 */
	class CountDownTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread once a second and lowers the bar by one. From 15, the
			// fifteenth tick reaches 0, about 15 s after the start. Ticks after an answer do
			// nothing.
			if (!respostaDada) {
				int progress =  pb.getProgress() - 1;
				
				pb.setProgress(progress);

				if(progress <= 0) {
                    // The flags are checked and set on the UI thread, where answers are also
                    // taken, so only one result is revealed.
                    timer.cancel();
                    timer.purge();

					getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run () {
								if (!respostaDada) {
									respostaDada = true;
									interacaoAtiva = false;
									shouldPlayMusicaContraRelogio = false;
									shouldPlayMusicaNormal = false;
									// A new Button that is not on screen is passed as the pick
									// with isSair false, so the reveal highlights the right answer
									// as it would for any wrong pick.
									mostraRespostaCorreta(new Button(getActivity()));
								}
							}
					});
				}
			}
		}		
	}
}
