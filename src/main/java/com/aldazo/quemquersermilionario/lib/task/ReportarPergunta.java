/*
 * Reports a question. It shows a cancellable spinner, rejects comments shorter than 20 characters
 * without using the network, and otherwise posts the question code, comment, reporter id and
 * email. It then shows a popup chosen by the response code, and its button calls
 * PerguntaActivity.reportarSucesso. execute expects three strings in order: question code, comment
 * and email. The dialog field pd is shared by the cancel listener, onCancelled and onPostExecute,
 * and each one sets it to null after dismissing it.
 */
package com.aldazo.quemquersermilionario.lib.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;

import com.aldazo.quemquersermilionario.lib.PerguntaActivity;
import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.popup.PopUp;
import com.aldazo.quemquersermilionario.lib.utils.AcessoExterno;

import org.json.JSONException;
import org.json.JSONObject;
import com.synotor.wmanalytics.WMAnalyticsManager;

public class ReportarPergunta extends AsyncTask<String, Integer, JSONObject> {

    /**
     * Used for the dialog, the popups and the callbacks; onCancelled casts it to PerguntaActivity
     * without checking.
     */
    Context ctx;
    ProgressDialog pd;

    //Construtor
    public ReportarPergunta(Context ctx) {
        this.ctx = ctx;
        pd = new ProgressDialog(ctx, R.style.progressTheme);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.setMessage(App.Companion.getMyString(R.string.a_enviar));
        // When the user cancels, the dialog is dismissed and the task is cancelled with
        // interruption, so AsyncTask calls onCancelled instead of onPostExecute.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (pd != null) {
                    try {
                        pd.dismiss();
                        // Because pd is already null by the time cancel runs, onCancelled then
                        // skips its callback for a user cancel.
                        pd = null;
                    } catch (Exception e) {
                    }
                }
                cancel(true);
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd.show();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // 0 - Código da Pergunta
        // 1 - Comentário
        // 2 - Email

        JSONObject resultado = null;
        // For example, the comment "Errada" (6 characters) returns a local code 2 with no network
        // call; fewer than three parameters or a null comment throws here.
        if (params[1].length() < 20) { // Se o comentário tiver menos de 20 chars...
            try {
                // org.json reads the single-quoted '2' as a string, and getInt later turns it into
                // 2.
                resultado = new JSONObject("{CodigoErro:'2'}");// Sem descrição suficiente da pergunta!
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resultado;
        } else {
            // sem utilizador registado usa-se o ID do dispositivo
            String id_utilizador;
            // Without a stored user id, the device's ANDROID_ID identifies the reporter.
            if (App.OldDB().getValue("idUtilizador").equals("")) {
                id_utilizador = Settings.Secure.getString(App.Companion.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                id_utilizador = App.OldDB().getValue("idUtilizador");
            }
            // The field names and values are matched by index.
            resultado = AcessoExterno.enviaDados(ctx,
                    "enviaReport", new String[]{"idp", "idc", "idu", "idem"},
                    new String[]{
                            params[0],                   // Código da Pergunta
                            params[1],                   // Comentário
                            id_utilizador,                   // ID de quem reportou
                            params[2]});                 // Email
            return resultado;
        }
    }
    @Override
    protected void onCancelled() {
        // pd is still set only when the cancel did not come from the dialog's own listener, so
        // reportarSucesso(true) runs only in that case.
        if (pd != null) {
            try {
                pd.dismiss();
                pd = null;
            } catch (Exception e) {
            }
            ((PerguntaActivity) ctx).reportarSucesso(true);
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (pd != null) {
            try {
                pd.dismiss();
                pd = null;
            } catch (Exception e) {
            }
        }
        // If the result is null or has no CodigoErro, the code stays 0 and the generic error
        // branch is used.
        int codigoErro = 0;
        try {
            codigoErro = result.getInt("CodigoErro");
        } catch (Exception e) {
        }

        try {
            // 1 means the report was accepted; 2 comes from the local length check or from the
            // server; any other code shows a generic error.
            switch (codigoErro) {
                case 1:
                    WMAnalyticsManager.Companion.sendEvent("Reportada uma pergunta", "-", null);
                    PopUp.show(ctx, 0, 1);
                    PopUp.setMensagem(App.Companion.getMyString(R.string.sucesso));
                    PopUp.setTextoEListenerBotao(App.Companion.getMyString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopUp.INSTANCE.hide(false);
                            // The callback gets true only on success; in every branch it runs only
                            // when ctx is a PerguntaActivity.
                            if (ctx instanceof PerguntaActivity) {
                                ((PerguntaActivity) ctx).reportarSucesso(true);
                            }
                        }
                    }, 1);
                    break;
                case 2:
                    PopUp.show(ctx, 0, 1);
                    PopUp.setMensagem(App.Companion.getMyString(R.string.erro_reportar_pergunta));
                    PopUp.setTextoEListenerBotao(App.Companion.getMyString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopUp.INSTANCE.hide(false);
                            if (ctx instanceof PerguntaActivity) {
                                ((PerguntaActivity) ctx).reportarSucesso(false);
                            }
                        }
                    }, 1);
                    break;
                default:
                    PopUp.show(ctx, 0, 1);
                    PopUp.setMensagem(App.Companion.getMyString(R.string.generalError));
                    PopUp.setTextoEListenerBotao(App.Companion.getMyString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopUp.INSTANCE.hide(false);
                            if (ctx instanceof PerguntaActivity) {
                                ((PerguntaActivity) ctx).reportarSucesso(false);
                            }
                        }
                    }, 1);
                    break;
            }
        } catch (Exception e) {
        }
    }
}
