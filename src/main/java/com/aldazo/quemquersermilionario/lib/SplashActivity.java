package com.aldazo.quemquersermilionario.lib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity;
import com.aldazo.quemquersermilionario.lib.utils.TestConnection;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Splash screen: fades in, refreshes the cross-promotion list at most once a day, then opens the
 * main screen after 3 seconds.
 */
public class SplashActivity extends SuperActivity
{
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		((ImageView)findViewById(R.id.imageView1)).setImageResource(App.getMyDrawable(Utils.isChristmas() ? "img_principal_xmas" : "img_principal"));
		
		loadCrossPromotion();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		//animacao de fade in no fundo
		ValueAnimator pulseAnim_bg = ObjectAnimator.ofFloat(findViewById(R.id.img_bg), "alpha", 0.0f, 0.5f, 1.0f);
	    pulseAnim_bg.setDuration(1000);
	    pulseAnim_bg.setRepeatCount(0);
	    pulseAnim_bg.start();
	    
		//animacao na imagem
		ValueAnimator pulseAnim = ObjectAnimator.ofFloat(findViewById(R.id.imageView1), "alpha", 0.0f, 0.5f, 1.0f);
	    pulseAnim.setDuration(2000);
	    pulseAnim.setRepeatCount(0);
	    pulseAnim.start();
	    
		//handler para a transicao
		handler.removeCallbacksAndMessages(null);
		// 3000 ms outlasts both fades (1000 and 2000 ms). This is posted on every onResume and
		// removed in onPause, so only one transition is ever pending.
		handler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				startActivity(new Intent(SplashActivity.this, EcraPrincipalActivity.class));
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			}
			
		}, 3000);
	}
	
	@Override
	public void onPause()
	{
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	@SuppressLint("NewApi")
	private void loadCrossPromotion()
	{
		if (!TestConnection.test()) return;
		
		String lastUpdate = App.DB().getValue("key_cross_promotion_last_update");
		
		//nunca foi actualizado, passou mais de um dia ou a base de dados nao contem as aplicacoes
		if (Utils.isEmptyDB(lastUpdate)
				|| Long.parseLong(lastUpdate) + 86400000L < System.currentTimeMillis()
				|| App.DB().getApps().size() == 0)
		{
			// The time is taken before the request and passed in. It is saved only if the refresh
			// succeeds and leaves apps stored; otherwise the key is cleared so the next launch
			// retries.
			lastUpdate = "" + System.currentTimeMillis();
			
			AsyncTask<String, Void, Void> myTask = new AsyncTask<String, Void, Void>()
			{

				@Override
				protected Void doInBackground(String... params)
				{
					boolean success = App.DB().updateCrossApps();
					
					//se foi actualizado guarda o timestamp
					if (App.DB().getApps().size() > 0 && success)
						App.DB().insertValue(params[0], "key_cross_promotion_last_update");
					//se ainda nao tem apps na base de dados, volta a actualizar no proximo arranque
					else
						App.DB().insertValue("", "key_cross_promotion_last_update");
					
					return null;
				}
			};
			
			// The thread pool keeps this from queuing behind other AsyncTasks on the serial
			// executor used from Honeycomb on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastUpdate);
			else
				myTask.execute(lastUpdate);
		}
	}
}
