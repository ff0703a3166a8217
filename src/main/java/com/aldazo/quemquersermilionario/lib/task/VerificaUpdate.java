/*
 * Checks in the background whether the server's content version is higher than the locally stored
 * VersaoOnline. If it is, it broadcasts "existeUpdate"; "nao_existeUpdate" is broadcast only in
 * popup mode. The static isChecking flag is set in each constructor and cleared when the task
 * completes or is cancelled, which lets other code see that a check is running. The spinner dialog
 * exists only when the two-argument constructor is given true.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class VerificaUpdate extends AsyncTask<String, Void, Boolean> {
	/**
	 * Shared by all instances: a new instance sets it, and the first instance to finish or cancel
	 * clears it.
	 */
	public static boolean isChecking = false;
	Context ctx;
	boolean mostraPopUp;
	ProgressDialog pd;

	// Construtores
	public VerificaUpdate(Context ctx) {
		this.ctx = ctx;
		mostraPopUp = false;
		isChecking = true;
	}

	public VerificaUpdate(Context ctx, boolean mostrarPopUp) {
		this.ctx = ctx;
		mostraPopUp = mostrarPopUp;
		isChecking = true;
		constroiPopUp();
	}

	private void constroiPopUp() {
		if (mostraPopUp) {
			pd = new ProgressDialog(ctx, R.style.progressTheme);
			pd.setIndeterminate(true);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setCancelable(true);
			pd.setMessage(App.Companion.getMyString(R.string.a_verificar));
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					escondeProgressDialog();
					cancel(true);
				}
			});
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mostraPopUp) {
			pd.show();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		escondeProgressDialog();
		isChecking = false;
	}

	/**
	 * Guarded by mode and by null, so the cancel listener, onCancelled and onPostExecute can all
	 * call it.
	 */
	private void escondeProgressDialog() {
		if (mostraPopUp) {
			if (pd != null) {
				try {
					pd.dismiss();
					pd = null;
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (!isCancelled()) {
			JSONArray ja = AcessoExterno.downloadDados(ctx, "getVersao");
			if (ja != null) {
				if (ja.length() > 0) {
					try {
						JSONObject jo = ja.getJSONObject(0);
						int versao = jo.getInt("Versao");
						// A missing or non-numeric local value throws, which is caught, and the
						// result is then false.
						int vDB = Integer.parseInt(App.OldDB().getValue("VersaoOnline"));
						// For example, a server version of 42 against a local 41 gives true; equal
						// versions give false.
						if (versao > vDB) {
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Unboxing here does not fail, because doInBackground always returns true or false.
		if (result) {
			Intent i = new Intent("existeUpdate");
			ctx.sendBroadcast(i);
		} else {
			if (mostraPopUp) {
				Intent i = new Intent("nao_existeUpdate");
				ctx.sendBroadcast(i);
			}
		}
		escondeProgressDialog();
		isChecking = false;
	}
}
