/*
 * Sends any pending statistics stored locally to the server under the "statsOnly" action, then
 * deletes them; nothing is sent when none are stored.
 */
package com.aldazo.quemquersermilionario.lib.task;

import android.os.AsyncTask;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.utils.AcessoExterno;

public class EnviaStatsTask extends AsyncTask<String, Integer, String> {

	@Override
	protected String doInBackground(String... params) {
		if (!App.OldDB().getEstatisticas().equals("")) {
			AcessoExterno.enviaDados(App.Companion.getContext(), "statsOnly", new String[]{"ide"}, new String[]{App.OldDB().getEstatisticas()});
			// The server reply is not checked, so the local statistics are deleted whatever the
			// outcome.
			App.OldDB().apagaEstatisticas();
		}

		return null;
	}
}
