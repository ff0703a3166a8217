/*
 * Uploads the player's accumulated statistics to the server in the background: money, record,
 * achievements, and the money and time for the current week and month. If the server answers with
 * success, it resets the local temporary counters and stores the profile the server returns. Keys
 * for each period are built from the current month (1–12) and week of year, so only the current
 * period's counters are sent and reset. The Activity passed to execute is handed on to
 * onPostExecute, which refreshes the main screen when that Activity is the main one.
 */
package com.aldazo.quemquersermilionario.lib.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.aldazo.quemquersermilionario.lib.EcraPrincipalActivity;
import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.utils.AcessoExterno;
import com.aldazo.quemquersermilionario.lib.utils.FileCopy;
import com.aldazo.quemquersermilionario.lib.utils.Utils;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Only the first Activity parameter is used, and only as the value handed to onPostExecute;
 * progress is never published.
 */
public class EnviaDinheiroTask extends AsyncTask<Activity, Integer, Activity> {
	@Override
	protected Activity doInBackground(Activity... params) {
		// Faz o agrupar de parâmetros para enviar
		String[] campos = {"idid", "idd", "ide", "idt", "idcq", "idcds", "iddsm", "iddms", "idtsm", "idtms"};
		// Calendar.MONTH is zero-based, hence the +1; in March the key read is DinheiroTemp-Mes3.
		String dMes = App.OldDB().getValue("DinheiroTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
		// Week keys use the week of year as it stands; in week 14 the key read is
		// DinheiroTemp-Semana14.
		String dSemana = App.OldDB().getValue("DinheiroTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
		String tMes = App.OldDB().getValue("TempoTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
		String tSemana = App.OldDB().getValue("TempoTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
		// Missing money values are sent as "0" and missing time values as "-1".
		if (Utils.isEmptyDB(dMes)) {
			dMes = "0";
		}
		if (Utils.isEmptyDB(dSemana)) {
			dSemana = "0";
		}
		if (Utils.isEmptyDB(tMes)) {
			tMes = "-1";
		}
		if (Utils.isEmptyDB(tSemana)) {
			tSemana = "-1";
		}
		// Each value must stay at the same index as its field name in campos; for example idid
		// gets the user id and iddsm gets the weekly money.
		String[] valores =
				{App.OldDB().getValue("idUtilizador"), Utils.getDinheiroTemp(), "", "" + Utils.getRecordLong(), App.OldDB().getValue("Conquistas"), App.OldDB().getValue("CodigoSync"),
						dSemana, dMes, tSemana, tMes};

		// A null or malformed response throws inside the try below and is swallowed, so the local
		// counters stay untouched and can be sent again later.
		JSONObject jo = AcessoExterno.enviaDados(App.Companion.getContext(), "enviaEstatisticas", campos, valores);
		try {
			// Code 1 is the only case that changes local data.
			if (jo.getInt("CodigoErro") == 1) {
				// Only the current week's and month's keys are reset; counters stored under other
				// periods are left as they are.
				App.OldDB().insertValue("0", "DinheiroTemp");
				App.OldDB().insertValue("0", "DinheiroTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
				App.OldDB().insertValue("0", "DinheiroTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
				App.OldDB().insertValue("", "TempoTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
				App.OldDB().insertValue("", "TempoTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
				// If any expected field is missing, getString throws and the writes after it are
				// skipped silently, while the ones before it remain.
				App.OldDB().insertValue(jo.getString("Username"), "Username");
				App.OldDB().insertValue(jo.getString("Tempo"), "recordTempo");
				App.OldDB().insertValue(jo.getString("Dinheiro"), "Dinheiro");
				App.OldDB().insertValue(jo.getString("Conquistas"), "Conquistas");
				App.OldDB().insertValue(jo.getString("Codigo"), "CodigoSync");
				App.OldDB().insertValue(jo.getString("ID"), "idUtilizador");
				App.OldDB().insertValue(jo.getString("Autorizacao"), "AutorizacaoEnviarPergunta");
				App.OldDB().insertValue(jo.getString("idFacebook"), "idFacebook");
				App.OldDB().insertValue(jo.getString("IsPremium"), "IsPremium");
				String f = App.OldDB().getValue("FotoUtilizador");
				// The photo is downloaded again only when nothing is stored or the stored value is
				// still a remote URL, so a photo already saved as a local file is kept.
				if (Utils.isEmptyDB(f) || f.contains("http://") || f.contains("https://")) {
					String foto = jo.getString("Foto");
					if (foto == null) {
						foto = "";
					}
					foto = foto.replace("?type=large", "?width=300&height=300");							
					foto = foto.replace("http://", "https://");
					// The file is saved under the name "me", and the local reference returned is
					// what gets stored.
					String fotoLocal = FileCopy.downloadInternal(App.Companion.getContext(), foto, "me");
					App.OldDB().insertValue(fotoLocal, "FotoUtilizador");
				}
			}
		} catch (Exception e) {
		}

		// Returning the Activity lets onPostExecute, which runs on the UI thread, refresh that
		// screen.
		if (params != null && params.length > 0) {
			return params[0];
		} else {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Activity result) {
		try {
			
			if (result != null) {
				// Only the main screen is refreshed; any other Activity is ignored.
				if (result instanceof EcraPrincipalActivity) {
					((EcraPrincipalActivity)result).setValorGanhoEBotaoLogin();
				}
			}
		} catch (Exception e) {
		}
	}
}
