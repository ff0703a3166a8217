/*
 * Synchronises local questions with the server. It downloads the server's version list, then
 * inside one database transaction updates each question whose server version is newer, deletes
 * local questions missing from the list, and stores the overall version. Progress is shown as a
 * percentage in a horizontal dialog. Completion is broadcast as "fimUpdate" when the result is
 * null, or "erroUpdate" when it is "Erro".
 */
package com.aldazo.quemquersermilionario.lib.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.utils.AcessoExterno;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Update extends AsyncTask<String, Integer, String> {

	Context ctx;
	ProgressDialog pd;

	public Update(Context ctx) {
		this.ctx = ctx;
		pd = new ProgressDialog(ctx, R.style.progressTheme);
		pd.setIndeterminate(true);
		pd.setIndeterminate(false);
		pd.setMax(100);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(true);
		pd.setMessage(App.getMyString(R.string.a_atualizar));
		// Cancelling from the dialog dismisses it, sets pd to null and cancels the task, so
		// onPostExecute is then skipped.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					if (pd != null) {
						pd.dismiss();
					}
				} catch (Exception e) {
				}
				pd = null;
				try {
					cancel(true);
				} catch (Exception e) {
				}
			}
		});

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (values != null && values.length > 0) {
			if (values[0] != null) {
				try {
					pd.setProgress(values[0]);
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected String doInBackground(String... params) {
		int progresso = 0;
		// The transaction is opened before any check, so every return path below calls
		// finalizaTransacao.
		App.DB().iniciaTransacao();
		// A one-element placeholder keeps total at least 1, so the percentage below never divides
		// by zero.
		String[] versao_perguntas = new String[1];
		int versao = 0;
		int total = 0;
		if (!isCancelled()) {
			JSONArray ja = AcessoExterno.downloadDados(ctx, "getVersao");
			if (ja == null) {
				App.DB().finalizaTransacao(false);
				return "Erro";
			} else {
				try {
					JSONObject jo = ja.getJSONObject(0);
					// The "Pergunta" field holds space-separated "id,version" pairs, for example
					// "12,3 15,1".
					versao_perguntas = jo.getString("Pergunta").split(" ");
					versao = jo.getInt("Versao");
				} catch (Exception e) {
					e.printStackTrace();
					App.DB().finalizaTransacao(false);
					return "Erro";
				}
			}

		}
		total += versao_perguntas.length;
		if (!isCancelled()) {
			if (versao_perguntas.length > 0) {
				ArrayList<Integer> idsPerguntas = new ArrayList<Integer>();
				for (int i = 0; i < versao_perguntas.length; i++) {
					if (isCancelled()) {
						break;
					}
					if (isCancelled()) {
						break;
					}
					String[] id_versao = versao_perguntas[i].split(",");
					// For "12,3", the id is 12 and the version is 3; the question is updated only
					// if its local version is below 3.
					int id = Integer.parseInt(id_versao[0]);
					idsPerguntas.add(id);
					int v = Integer.parseInt(id_versao[1]);
					if (v > App.DB().getVersaoPergunta(id)) {
						if (!App.DB().updatePergunta(id, ctx)) {
							App.DB().finalizaTransacao(true);
							return "Erro";
						}
					}
					progresso++;
					// For example, after 3 of 4 pairs the dialog shows 75.
					publishProgress(progresso * 100 / total);
				}
				// Deletion is skipped on cancel, so a partly read list never removes questions.
				if (idsPerguntas.size() > 0 && !isCancelled()) {
					App.DB().deletePerguntasNotIn(idsPerguntas);
				}
			}
		}
		if (isCancelled()) {
			App.DB().finalizaTransacao(true);
		} else {
			// The overall version is stored only when the whole pass was not cancelled.
			App.DB().updateVersao(versao);
			App.DB().finalizaTransacao(true);
		}

		return null;
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs only when the task was not cancelled, so pd is still set here.
		if (result == null) {
			Intent i = new Intent("fimUpdate");
			ctx.sendBroadcast(i);
		} else {
			if (result.equals("Erro")) {
				Intent i = new Intent("erroUpdate");
				ctx.sendBroadcast(i);
			}
		}
		pd.dismiss();
		pd = null;
	}
}
