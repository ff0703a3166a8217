/*
 * Hosts the question screen of a game as a single fragment in fl_gameContainer, and handles moving
 * between questions, milestone popups and the end of the game. The global App.PerguntaAtual counts
 * the questions answered and picks each new PerguntaFragment, and App.DinheiroAtual holds the
 * amount banked so far. Back presses and success reports go to the current fragment, and leaving
 * the screen during a time trial ends the game.
 */
package com.aldazo.quemquersermilionario.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import androidx.fragment.app.FragmentTransaction;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity;
import com.aldazo.quemquersermilionario.lib.fragments.PerguntaFragment;
import com.aldazo.quemquersermilionario.lib.fragments.SuperFragment;
import com.aldazo.quemquersermilionario.lib.popup.LevelReachedDialog;
import com.aldazo.quemquersermilionario.lib.popup.PopUp;
import com.aldazo.quemquersermilionario.lib.utils.MusicaFundo;
import com.synotor.wmanalytics.WMAnalyticsManager;

public class PerguntaActivity extends SuperActivity {
	SuperFragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_pergunta);

		if (savedInstanceState != null) {
			// After recreation the fragment manager has already restored the fragment, so adding
			// another would stack two in the container.
			currentFragment = (SuperFragment) getSupportFragmentManager().findFragmentById(R.id.fl_gameContainer);
		}
		if (currentFragment == null) {
			currentFragment = new PerguntaFragment(App.PerguntaAtual);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fl_gameContainer, currentFragment, currentFragment.getNameTag());
			ft.commit();
		}
	}

	@Override
	public void onBackPressed() {
		if (currentFragment != null) {
			currentFragment.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		// Pausing during a time trial ends the game. The time-trial music is swapped for normal
		// music, which is paused, and the fragment flags are set to match before finish.
		if (App.isContraRelogio && currentFragment instanceof PerguntaFragment) {
			MusicaFundo.getInstance().paraContraRelogio();
			MusicaFundo.getInstance().start();
			MusicaFundo.getInstance().realPause();
			((PerguntaFragment) currentFragment).shouldPlayMusicaContraRelogio = false;
			((PerguntaFragment) currentFragment).shouldPlayMusicaNormal = true;
			finish();
		}
		super.onPause();
	}

	public void nextQuestion(boolean isTimeTrial) {
		WMAnalyticsManager.Companion.logScreen("PerguntaActivity");
		currentFragment = new PerguntaFragment(App.PerguntaAtual);
		// The flag is negated, so normal play uses the platform's left-slide animations, while a
		// time trial slides in from the right.
		nextFragment(!isTimeTrial);
	}

	/**
	 * The built PatamarFragment and GameOverFragment are v6's, which play v6's game in its own
	 * screens: here the level reached is banked as the older milestone did, with v6's milestone
	 * popup after the fifth and tenth answers.
	 */
	public void showPatamares() {
		WMAnalyticsManager.Companion.logScreen("PatamarActivity");
		// The amount is read before the counter goes up. For example, with PerguntaAtual at 4 it
		// reads levelScore5, the counter becomes 5, and 5 % 5 is 0, so the milestone popup shows
		// level 1. At 10 it shows level 2.
		App.DinheiroAtual = getString(getResources().getIdentifier("levelScore" + (App.PerguntaAtual + 1), "string", getPackageName()));
		App.PerguntaAtual++;
		if (App.PerguntaAtual % 5 != 0) {
			nextQuestion(false);
			return;
		}
		new LevelReachedDialog(new LevelReachedDialog.LevelReachedDialogDelegate() {
			@Override
			public Activity getActivityContext() {
				return PerguntaActivity.this;
			}

			@Override
			public void onPopUpClose() {
				nextQuestion(false);
			}
		}, App.PerguntaAtual / 5).showDialog(this);
	}

	/** The game over: the amount taken home, and OK leaves the game. */
	public void showGameOver() {
		WMAnalyticsManager.Companion.logScreen("GameOverActivity");
		PopUp.show(this, 0, 1);
		// The banked amount is formatted with money_format inside the fim_jogo message, and OK
		// closes the game.
		PopUp.setMensagem(getString(R.string.fim_jogo, getString(R.string.money_format, App.DinheiroAtual)));
		PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopUp.INSTANCE.hide(false);
				finish();
			}
		}, 1);
	}

	public void showMilionario() {
		WMAnalyticsManager.Companion.logScreen("MilionarioActivity");
		// Reaching the top sets the amount to the fifteenth level before the usual game over
		// popup.
		App.DinheiroAtual = getString(R.string.levelScore15);
		showGameOver();
	}
	
	public void showExtraLifeLines() {
		startActivity(new Intent(PerguntaActivity.this, AjudasExtraActivity.class));
	}

	private void nextFragment() {
		nextFragment(false);
	}
	
	private void nextFragment(boolean isInverted) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (isInverted) {
			ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		} else {
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		ft.replace(R.id.fl_gameContainer, currentFragment, currentFragment.getNameTag());
		ft.commit();
	}

	public boolean shouldPlayMusicaContraRelogio() {
		// Any fragment other than a PerguntaFragment means no time-trial music and normal music,
		// by default.
		return currentFragment != null && currentFragment instanceof PerguntaFragment ? ((PerguntaFragment) currentFragment).shouldPlayMusicaContraRelogio : false;
	}

	public boolean shouldPlayMusicaNormal() {
		return currentFragment != null && currentFragment instanceof PerguntaFragment ? ((PerguntaFragment) currentFragment).shouldPlayMusicaNormal : true;
	}

	public void reportarSucesso(boolean sucesso) {
		if (currentFragment != null) {
			currentFragment.reportarSucesso(sucesso);
		}
	}
}
