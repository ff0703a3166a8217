/*
 * Shows the game-over screen: it prints the amount won with its digits grouped, restarts the music
 * and, when a user id is stored, there is a connection and App.isContraRelogio is set, runs
 * EnviaDinheiroTask. It fills a cover flow of cross-promoted apps from App.DB().getApps(), and one
 * second after setup it may open the same cover flow in a full-screen promo dialog. It wires
 * buttons to start a new game, share the amount, report the current question, leave, or watch a
 * reward video. The report popup, isEmailValido and reportarSucesso call each other so that a
 * failed or invalid report reopens the popup prefilled. The video callbacks from
 * Ads.showVideoReward grant an extra help, and onInternalVideoPlay plays a rotating video at most
 * once per 24 hours.
 */
package com.aldazo.quemquersermilionario.lib.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldazo.quemquersermilionario.lib.OutrasAppsActivity;
import com.aldazo.quemquersermilionario.lib.PerguntaActivity;
import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.interfaces.VideoRewardInterface;
import com.aldazo.quemquersermilionario.lib.objetos.CrossApp;
import com.aldazo.quemquersermilionario.lib.popup.PopUp;
import com.aldazo.quemquersermilionario.lib.task.EnviaDinheiroTask;
import com.aldazo.quemquersermilionario.lib.task.ReportarPergunta;
import com.aldazo.quemquersermilionario.lib.utils.Ads;
import com.aldazo.quemquersermilionario.lib.utils.Analytics;
import com.aldazo.quemquersermilionario.lib.utils.TestConnection;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.aldazo.quemquersermilionario.lib.utils.youtube2.OpenYouTubePlayerActivity;
import com.aldazo.quemquersermilionario.lib.views.FlakeViewFlutuar;
import com.dolphinwang.imagecoverflow.CoverFlowAdapter;
import com.dolphinwang.imagecoverflow.CoverFlowView;

import java.util.ArrayList;

public class GameOverFragment extends SuperFragment implements VideoRewardInterface {
    FlakeViewFlutuar flakeView;
    Dialog dialog_crossPromotion;

    /**
     * Formatted amount from initViews, reused as the argument of the share text; "0" until
     * initViews runs.
     */
    String valorGanho = "0";

    /**
     * motivo and emailReportar outlive each popup so a reopened report dialog is prefilled with
     * what was typed; a successful report clears only motivo.
     */
    String motivo = null;
    String emailReportar = null;

    private static final String[][] VIDEO_URLS = {
            {"" + R.string.trivial_app_name, "" + R.string.trivial_link_app_store, "V5vJW6L2XgI"},
            {"" + R.string.wozzle_app_name, "" + R.string.wozzle_link_app_store, "l4s0XR3gQJc"},
            {"" + R.string.swapper_app_name, "" + R.string.swapper_link_app_store, "xe_S2l3t470"}
    };

    @Override
    public String getNameTag() {
        return "GameOverFragment";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.activity_game_over, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up only here, after onCreateView has returned the layout.
        initViews();
    }

    private void initViews() {
        Analytics.send("Game Over", "Pergunta: " + App.getPerguntaAtual().Pergunta, null);

        // A null amount is shown as 0 rather than failing in the loop below.
        String valor = App.DinheiroAtual;
        if (valor == null)
            valor = "0";

        String valorAMostrar = "";

        // Walks from the last digit leftwards, prepending each character and a space after every
        // third one, so "1500" becomes "500", then "1 500".
        int count = 0;
        for (int i = valor.length()-1; i >= 0; i--)
        {
            valorAMostrar = new StringBuilder().append(valor.charAt(i)).append(valorAMostrar).toString();
            count++;
            if(count == 3)
            {
                count = 0;
                valorAMostrar = " " + valorAMostrar;
            }
        }

        // The grouped digits go into the money_format template; the same text is set as content
        // description so accessibility services read the full amount.
        valorGanho = getString(R.string.money_format, valorAMostrar);
        ((TextView) findViewById(R.id.txt_valorGanho)).setText(valorGanho);
        ((TextView) findViewById(R.id.txt_valorGanho)).setContentDescription(valorGanho);
        App.Musica.start();


        // EnviaDinheiroTask runs only when all three checks pass: a stored user id, a live
        // connection and App.isContraRelogio.
        if (!Utils.isEmptyDB(App.DB().getValue("idUtilizador")) && TestConnection.test() && App.isContraRelogio)
            new EnviaDinheiroTask().execute();

        initCoverFlow();


        findViewById(R.id.btn_jogar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NovoJogoBtn_click(v);
            }
        });
        findViewById(R.id.btn_partilhar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareBtn_click(v);
            }
        });
        findViewById(R.id.btn_reportar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportarBtn_click(v);
            }
        });
        findViewById(R.id.btn_sair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SairBtn_click(v);
            }
        });
        findViewById(R.id.btn_verVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerVideoBtn_click();
            }
        });

        // The Handler is created on the main thread, so the delayed check also runs there. After
        // one second the fragment may be detached and getActivity() null; any exception is
        // swallowed so the delayed check never crashes the screen.
        final android.os.Handler h = new android.os.Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The offline promo dialog opens only when App.mostraPublicidade returns
                    // false.
                    if (!App.mostraPublicidade(getActivity())) {
                        showOfflineAd();
                    }
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // flakeView exists only when initCoverFlow built the cross-promotion section, hence the
        // null check.
        if (flakeView != null)
            flakeView.resume();
        // A stored "sim" is reset to "nao" before granting one extra help, so a later resume does
        // not grant it again.
        if (App.DB().getValue("ViuVideoAteFim").equals("sim"))
        {
            App.DB().insertValue("nao", "ViuVideoAteFim");
            Utils.adicionaAjudaExtra(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (flakeView != null)
            flakeView.pause();
    }

    private void initCoverFlow() {
        ArrayList<CrossApp> apps = App.DB().getApps();

        // The section is hidden when there are no apps or while the stored loading flag reads "1".
        if (apps.size() == 0 || App.DB().getValue("key_cross_promotion_is_loading").equals("1")) {
            findViewById(R.id.rl_crossPromotion).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.lbl_numeroDownloads)).setText(App.DB().getValue("key_cross_promotion_num_downloads"));

            // Unchecked generic cast; the layout view must be a CoverFlowView for this to work.
            CoverFlowView<MyCoverFlowAdapter> mCoverFlowView = (CoverFlowView<MyCoverFlowAdapter>) findViewById(R.id.apps_coverflow);

            MyCoverFlowAdapter adapter = new MyCoverFlowAdapter();
            // apps must be set before setAdapter, since getCount dereferences it.
            adapter.apps = apps;
            mCoverFlowView.setAdapter(adapter);

            mCoverFlowView.setCoverFlowListener(new CoverFlowView.CoverFlowListener<MyCoverFlowAdapter>() {
                @Override
                public void imageOnTop(CoverFlowView<MyCoverFlowAdapter> view, int position, float left, float top, float right, float bottom) {
                }

                @Override
                public void topImageClicked(CoverFlowView<MyCoverFlowAdapter> view, int position) {
                    Analytics.send("CrossPromotion", view.getAdapter().apps.get(position).name, "Click");
                    String url = view.getAdapter().apps.get(position).url;
                    // The id is the text after the last '='; for "...?id=a.b.c" it is "a.b.c", and
                    // with no '=' lastIndexOf gives -1 so the whole url is used. When
                    // Utils.openApp returns false, the url is opened with ACTION_VIEW instead.
                    String id = url.substring(url.lastIndexOf("=") + 1);
                    if (!Utils.openApp(id, getActivity())) {
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                    }
                }

                @Override
                public void invalidationCompleted() {
                }
            });

            RelativeLayout container = (RelativeLayout) findViewById(R.id.rl_crossPromotion);

            // The flake view is created in code and aligned on all four sides to
            // bg_crossPromotion. Index 1 puts it above child 0 and below later children in drawing
            // order.
            flakeView = new FlakeViewFlutuar(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.bg_crossPromotion);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.bg_crossPromotion);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.bg_crossPromotion);
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.bg_crossPromotion);
            flakeView.setLayoutParams(params);
            container.addView(flakeView, 1);
        }
    }

    /**
     * Resets the shared game state in App (question index, both question lists, money and the four
     * help flags) before sending "killGlobal" and finishing the activity.
     */
    public void SairBtn_click(View v) {
        App.PerguntaAtual = 0;
        App.Perguntas = null;
        App.PerguntasTroca = null;
        App.DinheiroAtual = "0";
        App.is5050Disponivel = 0;
        App.isPublicoDisponivel = 0;
        App.isTelefoneDisponivel = 0;
        App.isTrocaDisponivel = 0;

        getActivity().sendBroadcast(new Intent("killGlobal"));
        getActivity().finish();
    }

    public void NovoJogoBtn_click(View v) {
        // The host activity must be a PerguntaActivity or the cast throws; the broadcast goes out
        // before the new game starts.
        getActivity().sendBroadcast(new Intent("killGlobal"));
        ((PerguntaActivity) getActivity()).NovoJogoBtn_click(true);
    }

    /**
     * Without a connection only a one-button message popup is shown; otherwise the share text
     * embeds valorGanho.
     */
    public void ShareBtn_click(View v) {
        if (!TestConnection.test()) {
            PopUp.show(getActivity(), 0, 1);
            PopUp.setMensagem(getString(R.string.necessario_conexao));
            PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                }
            }, 1);
        } else {
            // Analytics event is sent only on the connected path, before the chooser opens.
            Analytics.send("Partilhar", "Ecrã GameOver", null);

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.frase_partilhar_gameover, valorGanho));
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.partilha_pergunta)));

        }
    }

    public void ReportarBtn_click(View v) {
        if (!TestConnection.test()) {
            PopUp.show(getActivity(), 0, 1);
            PopUp.setMensagem(getString(R.string.necessario_conexao));
            PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                }
            }, 1);
        } else {
            // Unlike the 0, 1 message popups, this variant fills two buttons and two text inputs,
            // numbered 1 and 2.
            PopUp.show(getActivity(), 2, 2);
            PopUp.setMensagem(getString(R.string.reportar_pergunta_titulo));
            PopUp.setTextoEListenerBotao(getString(R.string.enviar), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        EditText et = PopUp.getEditTextInput(1);
                        EditText etEmail = PopUp.getEditTextInput(2);
                        // Both inputs are read into fields before the popup is hidden, so a
                        // reopened popup can be prefilled from them.
                        motivo = et.getText().toString();
                        emailReportar = etEmail.getText().toString();
                        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
                        PopUp.hide();

                        // When the email is invalid, isEmailValido shows its own error popup and
                        // nothing is sent.
                        if (isEmailValido(emailReportar))
                            new ReportarPergunta(getActivity()).execute("" + App.getPerguntaAtual().ID, motivo, emailReportar);
                    } catch (Exception e) {
                        // On any exception the popup is hidden if still possible, then
                        // reportarSucesso(false) reopens the report dialog.
                        try {
                            PopUp.hide();
                        } catch (Exception e1) {
                        }
                        reportarSucesso(false);
                    }

                }
            }, 1);
            PopUp.setTextoEListenerBotao(getString(R.string.cancelar), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                }
            }, 2);
            // Restores the kept reason and email; the second input gets the hint "Email".
            PopUp.setTextoInput(motivo == null ? "" : motivo, "", 1);
            PopUp.setTextoInput(emailReportar == null ? "" : emailReportar, "Email", 2);
        }
    }

    @Override
    public void reportarSucesso(boolean sucesso) {
        if (sucesso) {
            motivo = null;
        } else {
            ReportarBtn_click(null);
        }
    }

    private boolean isEmailValido(String email) {
        boolean ret = true;
        // Empty text and anything the platform email pattern rejects both fail.
        if (Utils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ret = false;

            PopUp.show(getActivity(), 0, 1);
            PopUp.setMensagem(getString(R.string.erro_email_incorreto));
            PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopUp.hide();
                    // Dismissing the error reopens the report dialog with the typed text kept.
                    reportarSucesso(false);
                }
            }, 1);
        }
        return ret;
    }

    /**
     * Supplies cover flow images from the apps list, which callers set before attaching the
     * adapter.
     */
    private class MyCoverFlowAdapter extends CoverFlowAdapter {
        public ArrayList<CrossApp> apps;

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Bitmap getImage(int position) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // Decodes the image file at img on every call; BitmapFactory.decodeFile returns null
            // when the file cannot be decoded.
            return BitmapFactory.decodeFile(apps.get(position).img, options);

        }
    }

    private void showOfflineAd() {
        // Premium users never see this dialog.
        if (!App.isPremium()) {
            View v = View.inflate(getActivity(), R.layout.promo_trivial, null);

            v.findViewById(R.id.btn_synotor).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The promo button always opens OutrasAppsActivity, whether or not the cover
                    // flow is shown.
                    startActivity(new Intent(getActivity(), OutrasAppsActivity.class));
                }
            });

            ArrayList<CrossApp> apps = App.DB().getApps();
            // Same hide rule and cover flow wiring as initCoverFlow, applied to the inflated promo
            // view.
            if (apps.size() == 0 || App.DB().getValue("key_cross_promotion_is_loading").equals("1")) {
                v.findViewById(R.id.rl_crossPromotion).setVisibility(View.GONE);
            } else {
                ((TextView) v.findViewById(R.id.lbl_numeroDownloads)).setText(App.DB().getValue("key_cross_promotion_num_downloads"));

                CoverFlowView<MyCoverFlowAdapter> mCoverFlowView = (CoverFlowView<MyCoverFlowAdapter>) v.findViewById(R.id.apps_coverflow);

                MyCoverFlowAdapter adapter = new MyCoverFlowAdapter();
                adapter.apps = apps;
                mCoverFlowView.setAdapter(adapter);

                mCoverFlowView.setCoverFlowListener(new CoverFlowView.CoverFlowListener<MyCoverFlowAdapter>() {
                    @Override
                    public void imageOnTop(CoverFlowView<MyCoverFlowAdapter> view, int position, float left, float top, float right, float bottom) {
                    }

                    @Override
                    public void topImageClicked(CoverFlowView<MyCoverFlowAdapter> view, int position) {
                        Analytics.send("CrossPromotion", view.getAdapter().apps.get(position).name, "Click");
                        String url = view.getAdapter().apps.get(position).url;
                        String id = url.substring(url.lastIndexOf("=") + 1);
                        if (!Utils.openApp(id, getActivity())) {
                            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                        }
                    }

                    @Override
                    public void invalidationCompleted() {
                    }
                });

                // Kept local, so onPause and onResume, which handle only flakeView, do not pause
                // or resume it.
                FlakeViewFlutuar flakeView2;

                RelativeLayout container = (RelativeLayout) v.findViewById(R.id.rl_ecraPromo);
                flakeView2 = new FlakeViewFlutuar(getActivity());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                flakeView2.setLayoutParams(params);
                // Index 0 puts the flakes behind the rest of the promo screen.
                container.addView(flakeView2, 0);
                // Starts with 50 flakes when the isTablet resource is true, otherwise 30.
                flakeView2.setInitialFlakes(App.getMyResources().getBoolean(R.bool.isTablet) ? 50 : 30);
                flakeView2.resume();
            }

            // Translucent theme with no title bar; tapping anywhere on the promo view or pressing
            // back closes it.
            dialog_crossPromotion = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_crossPromotion.dismiss();
                }
            });

            dialog_crossPromotion.setContentView(v);
            dialog_crossPromotion.setCancelable(true);
            dialog_crossPromotion.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog_crossPromotion.show();

        }
    }

    private void VerVideoBtn_click() {
        // Offline shows the connection popup; otherwise two analytics events are sent and the
        // fragment itself is the callback for Ads.showVideoReward.
        if (!TestConnection.test())
        {
            PopUp.show(getActivity(), 0, 1);
            PopUp.setMensagem(getString(R.string.necessario_conexao));
            PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                }
            }, 1);
        } else {
            Analytics.send("GameOver", "Ver vídeo", null);
            Analytics.send("Vídeo", "Ecrã GameOver", null);
            Ads.showVideoReward(this);
        }
    }

    @Override
    public void onRewardVideoFinished(boolean success, String adSource) {
        if (success) {
            Analytics.send("Vídeo", adSource, null);
            Utils.adicionaAjudaExtra(1);
        }

        App.Musica.start();
    }

    @Override
    public void onWillDisplayRewardVideo() {
        // Music is paused before the video appears; the other callbacks restart it.
        App.Musica.realPause();
    }

    /**
     * Plays an internal video at most once every 86400000 ms, which is 24 × 60 × 60 × 1000. With
     * no stored time, 0 is used, so the first call always passes.
     */
    @Override
    public void onInternalVideoPlay() {
        App.Musica.start();
        String timeDesdeVideo = App.DB().getValue("AjudaExtraVerVideoTempo");
        if (Utils.isEmptyDB(timeDesdeVideo))
            timeDesdeVideo = "0";

        if (System.currentTimeMillis() >= (Long.parseLong(timeDesdeVideo) + 86400000)) {
            //>24H, passa aqui
            App.DB().insertValue("" + System.currentTimeMillis(), "AjudaExtraVerVideoTempo");


            // Clears the flag that onResume checks before granting the extra help.
            App.DB().insertValue("nao", "ViuVideoAteFim");

            String sIndex = App.DB().getValue("KEY_VIDEO_CURRENT_INDEX");
            if (Utils.isEmptyDB(sIndex))
                sIndex = "0";
            int index = Integer.parseInt(sIndex);

            // The stored index is incremented before use, so with nothing stored the first video
            // is row 1. Stored 2 gives 3, which is out of range and wraps to 0; a negative value
            // also resets to 0.
            index++;
            if (index >= VIDEO_URLS.length || index < 0)
                index = 0;
            App.DB().insertValue("" + index, "KEY_VIDEO_CURRENT_INDEX");

            String[] videoInfo = VIDEO_URLS[index];

            Intent lVideoIntent = new Intent(null, Uri.parse("ytv://" + videoInfo[2]),
                    getActivity(), OpenYouTubePlayerActivity.class);
            // The stored resource ids are parsed back from text into ints for getString.
            lVideoIntent.putExtra("KEY_VIDEO_NAME", getString(Integer.parseInt(videoInfo[0])));
            lVideoIntent.putExtra("KEY_VIDEO_LINK", getString(Integer.parseInt(videoInfo[1])));

            startActivity(lVideoIntent);
        } else {
            // Within 24 hours of the last video, only a not-available popup is shown.
            PopUp.show(getActivity(), 0, 1);
            PopUp.setMensagem(App.getMyString(R.string.video_nao_disponivel));
            PopUp.setTextoEListenerBotao(App.getMyString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopUp.hide();
                }
            }, 1);
        }
    }

}
