package com.aldazo.quemquersermilionario.lib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity;
import com.aldazo.quemquersermilionario.lib.fragments.GameOverFragment;
import com.aldazo.quemquersermilionario.lib.fragments.MilionarioFragment;
import com.aldazo.quemquersermilionario.lib.fragments.PatamarFragment;
import com.aldazo.quemquersermilionario.lib.fragments.PerguntaFragment;
import com.aldazo.quemquersermilionario.lib.fragments.SuperFragment;
import com.aldazo.quemquersermilionario.lib.utils.Analytics;

/**
 * Hosts the game screens in fl_gameContainer. currentFragment is the one shown, and back presses,
 * music queries and success reports go to it.
 */
public class PerguntaActivity extends SuperActivity {
	SuperFragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_pergunta);

		currentFragment = new PerguntaFragment(App.PerguntaAtual);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fl_gameContainer, currentFragment, currentFragment.getNameTag());
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		// Back is always handed to the fragment, so the default back action never runs here.
		if (currentFragment != null) {
			currentFragment.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		// Leaving a time-trial question ends the round. The time-trial music stops, normal music
		// is left started but paused, and the activity finishes.
		if (App.isContraRelogio && currentFragment instanceof PerguntaFragment) {
			App.Musica.paraContraRelogio();
			App.Musica.start();
			App.Musica.realPause();
			((PerguntaFragment) currentFragment).shouldPlayMusicaContraRelogio = false;
			((PerguntaFragment) currentFragment).shouldPlayMusicaNormal = true;
			finish();
		}
		super.onPause();
	}

	public void nextQuestion(boolean isTimeTrial) {
		Analytics.sendPageView("PerguntaActivity");
		currentFragment = new PerguntaFragment(App.PerguntaAtual);
		// Questions slide in from the left, except in time trial. Every other screen slides in
		// from the right.
		nextFragment(!isTimeTrial);
	}

	public void showPatamares() {
		Analytics.sendPageView("PatamarActivity");
		currentFragment = new PatamarFragment();
		nextFragment();
	}

	public void showGameOver() {
		Analytics.sendPageView("GameOverActivity");
		currentFragment = new GameOverFragment();
		nextFragment();
	}

	public void showMilionario() {
		Analytics.sendPageView("MilionarioActivity");
		currentFragment = new MilionarioFragment();
		nextFragment();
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
		// Any screen other than a question never plays time-trial music.
		return currentFragment != null && currentFragment instanceof PerguntaFragment ? ((PerguntaFragment) currentFragment).shouldPlayMusicaContraRelogio : false;
	}

	public boolean shouldPlayMusicaNormal() {
		// Any screen other than a question plays normal music.
		return currentFragment != null && currentFragment instanceof PerguntaFragment ? ((PerguntaFragment) currentFragment).shouldPlayMusicaNormal : true;
	}

	public void reportarSucesso(boolean sucesso) {
		if (currentFragment != null) {
			currentFragment.reportarSucesso(sucesso);
		}
	}
}
