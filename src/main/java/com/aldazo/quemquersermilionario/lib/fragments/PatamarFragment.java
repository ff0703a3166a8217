/*
 * Shows the 15-rung money ladder (txt_patamar_1 to txt_patamar_15, found by name) after a
 * question, fading rungs already reached and placing an indicator on the current one. WaitForIt
 * polls until that rung has a screen position, then animaIsso stores the rung's amount in
 * App.DinheiroAtual, increments App.PerguntaAtual and slides the indicator to the next rung. When
 * the animation ends, or is cancelled by back, PerguntaActivity.nextQuestion(false) is called.
 */
package com.aldazo.quemquersermilionario.lib.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldazo.quemquersermilionario.lib.PerguntaActivity;
import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.classes.App;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class PatamarFragment extends SuperFragment {

    ViewPropertyAnimator vpa;

    @Override
    public String getNameTag() {
        return "PatamarFragment";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.activity_patamar, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        int perguntaAtual = App.PerguntaAtual;
        View v = findViewById(R.id.view_indicador_patamar);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // Question index p maps to rung 15 - p, so p = 0 aligns the indicator with txt_patamar_15.
        lp.addRule(RelativeLayout.ALIGN_TOP, getResources().getIdentifier("txt_patamar_" + (15 - perguntaAtual), "id", getPackageName()));
        v.setLayoutParams(lp);
        meteAlphas(perguntaAtual);
        new WaitForIt().execute((TextView) findViewById(getResources().getIdentifier("txt_patamar_" + (15 - perguntaAtual), "id", getPackageName())));
    }

    private void meteAlphas(int pAtual) {
        // Fades rungs 15 down to 15 - p inclusive, p + 1 of them: p = 0 fades only 15, p = 3 fades
        // 15 to 12.
        for (int i = 15; i > 14 - pAtual; i--) {
            ViewHelper.setAlpha((TextView) findViewById(getResources().getIdentifier("txt_patamar_" + i, "id", getPackageName())), 0.5f);
        }
    }

    private void animaIsso() {
        int perguntaAtual = App.PerguntaAtual;
        final View v = findViewById(R.id.view_indicador_patamar);
        TextView tv1 = (TextView) findViewById(getResources().getIdentifier("txt_patamar_" + (15 - perguntaAtual), "id", getPackageName()));
        // tv1 is the current rung and tv2 the next one up the ladder, at 15 - p - 1.
        TextView tv2 = (TextView) findViewById(getResources().getIdentifier("txt_patamar_" + (15 - perguntaAtual - 1), "id", getPackageName()));


        // The money is read from the current rung before PerguntaActivity is incremented; removing
        // the money symbol leaves the text that GameOverFragment groups and formats.
        App.DinheiroAtual = tv1.getText().toString().replace(getString(R.string.money_symbol) ,"");
        App.PerguntaAtual++;


        int[] location = new int[2];
        tv2.getLocationOnScreen(location);

        int[] location2 = new int[2];
        tv1.getLocationOnScreen(location2);


        // A 4 dp gap converted to pixels for this screen's density.
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        // Moves the indicator by the vertical distance between the two rungs' screen positions
        // minus the gap, after a 500 ms delay and over 500 ms.
        vpa = ViewPropertyAnimator.animate(v).setStartDelay(500L).setDuration(500L).yBy(location[1] - location2[1] - gap).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // vpa is null once the animation was cancelled
                if (vpa != null) {
                    // After a further 500 ms pause, vpa is checked again so nothing advances if it
                    // was cleared during the wait.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (vpa != null)
                                startActivity2();
                        }
                    };
                    Handler handler = new Handler();
                    handler.postDelayed(runnable, 500);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cleared before advancing, so the end listener and any pending runnable do
                // nothing.
                vpa = null;
                startActivity2();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        vpa.start();
    }

    public void startActivity2() {
        // Exceptions are swallowed, for instance when the fragment is detached and getActivity()
        // is null.
        try {
            ((PerguntaActivity) getActivity()).nextQuestion(false);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back only cancels a running animation; once vpa is null it does nothing.
        if (vpa != null)
            vpa.cancel();
    }

    /**
     * doInBackground polls the view's screen position until its y is non-zero, taken as the sign
     * that layout has happened; onPostExecute then runs animaIsso on the main thread, where the
     * positions read for the animation are real.
     */
    private class WaitForIt extends AsyncTask<TextView, Integer, String> {
        @Override
        protected String doInBackground(TextView... params) {

            // waits until the view has been laid out on screen
            while (true) {
                final int[] loc = new int[2];
                TextView tv = params[0];
                tv.getLocationOnScreen(loc);

                if (loc[1] != 0) {
                    break;
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(String res) {
            animaIsso();
        }
    }
}
