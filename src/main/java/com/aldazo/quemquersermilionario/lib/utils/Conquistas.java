/*
 * Unlocks money-threshold achievements. verificaConquista takes the current amount and tests it
 * against nine thresholds with checkAndAdd, which uses getAchivementValue and getAchivementName to
 * build a holder for each id that is newly reached. For each such holder it shows a custom long
 * toast and sends an analytics event. It then writes the merged comma-separated id list back to
 * the old database under "Conquistas".
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.classes.App;

import java.util.ArrayList;
import java.util.Arrays;
import com.synotor.wmanalytics.WMAnalyticsManager;

public class Conquistas {
    /**
     * Ids outside 1 to 9 match no case and keep the default set before the switch, which is the
     * first name.
     */
    public static String getAchivementName(int id) {
        String name = App.Companion.getMyString(R.string.novato);
        switch (id) {
            case 1:
                name = App.Companion.getMyString(R.string.novato);
                break;
            case 2:
                name = App.Companion.getMyString(R.string.leigo);
                break;
            case 3:
                name = App.Companion.getMyString(R.string.aprendiz);
                break;
            case 4:
                name = App.Companion.getMyString(R.string.amador);
                break;
            case 5:
                name = App.Companion.getMyString(R.string.bom);
                break;
            case 6:
                name = App.Companion.getMyString(R.string.perito);
                break;
            case 7:
                name = App.Companion.getMyString(R.string.mestre);
                break;
            case 8:
                name = App.Companion.getMyString(R.string.genio);
                break;
            case 9:
                name = App.Companion.getMyString(R.string.sabio);
                break;
        }
        return name;
    }

    /**
     * Spaces are stripped before parsing, so a resource such as "1 000" gives 1000. A string that
     * is not numeric after stripping throws NumberFormatException. Ids outside 1 to 9 use the
     * first threshold.
     */
    public static int getAchivementValue(int id) {
        String value = App.Companion.getMyString(R.string.valor_conquista1);
        switch (id) {
            case 1:
                value = App.Companion.getMyString(R.string.valor_conquista1);
                break;
            case 2:
                value = App.Companion.getMyString(R.string.valor_conquista2);
                break;
            case 3:
                value = App.Companion.getMyString(R.string.valor_conquista3);
                break;
            case 4:
                value = App.Companion.getMyString(R.string.valor_conquista4);
                break;
            case 5:
                value = App.Companion.getMyString(R.string.valor_conquista5);
                break;
            case 6:
                value = App.Companion.getMyString(R.string.valor_conquista6);
                break;
            case 7:
                value = App.Companion.getMyString(R.string.valor_conquista7);
                break;
            case 8:
                value = App.Companion.getMyString(R.string.valor_conquista8);
                break;
            case 9:
                value = App.Companion.getMyString(R.string.valor_conquista9);
                break;
        }
        return Integer.parseInt(value.replace(" ", ""));
    }

    public static void verificaConquista(float dinheiro, Context ctx) {
        String conquistas = App.OldDB().getValue("Conquistas");
        ArrayList<String> idsConquistas = new ArrayList<>();
        // An empty or null placeholder value means nothing has been unlocked yet. Otherwise the
        // value is a comma-separated list of ids.
        if (!Utils.isEmptyDB(conquistas))
            idsConquistas = new ArrayList<>(Arrays.asList(conquistas.split(",")));
        else
            conquistas = "";

        ArrayList<ValueHolder> conquistasDesbloqueadas = new ArrayList<>();
        // The cast drops the fraction, so 999.9 is compared as 999.
        int mDinheiro = (int) dinheiro;
        // Adds one entry for each of ids 1 to 9, in order, with null for ids not reached or
        // already stored.
        for (int i = 1; i < 10; i++)
            conquistasDesbloqueadas.add(checkAndAdd(idsConquistas, mDinheiro, i));

        if (conquistasDesbloqueadas.size() > 0) {
            for (ValueHolder vh : conquistasDesbloqueadas) {
                // Null entries are skipped, so only newly reached ids are appended, shown and
                // reported.
                if (vh != null) {
                    //add em String
                    conquistas += (Utils.isEmptyDB(conquistas) ? "" : ",") + vh.ID;

                    // Each new achievement gets its own toast, so reaching several thresholds at
                    // once queues several toasts.
                    View view = View.inflate(ctx, R.layout.toast_conquista, null);
                    ((TextView) view.findViewById(R.id.txt_nome)).setText(App.Companion.getMyString(R.string.achievementUnlocked) + ": " + vh.Name);
                    ((ImageView) view.findViewById(R.id.img_conquista)).setImageResource(vh.Image);
                    Toast toast = new Toast(ctx);
                    toast.setView(view);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();

                    // The event label is the localized name, so it varies with the device
                    // language.
                    WMAnalyticsManager.Companion.sendEvent("Conquista", vh.Name, null);
                }
            }

            //add à db
            App.OldDB().insertValue(conquistas, "Conquistas");
        }
    }

    /**
     * Returns a holder only when the amount is at least the threshold and the id is not already
     * stored, otherwise null. The match is a string comparison, so stored ids must be plain digits
     * with no spaces, as verificaConquista writes them.
     */
    private static ValueHolder checkAndAdd(ArrayList<String> currentAchivements, int currentValue, int ID) {
        ValueHolder holder;
        if (currentValue >= getAchivementValue(ID) && !currentAchivements.contains("" + ID)) {
            holder = new ValueHolder();
            holder.ID = ID;
            holder.Name = getAchivementName(ID);
            // The drawable is found by a name built from the id, so id 3 looks up
            // "medalha_conquista_3_lista".
            holder.Image = App.Companion.getMyDrawable("medalha_conquista_" + ID + "_lista");
        } else
            holder = null;
        return holder;
    }

    static class ValueHolder {
        public int ID;
        public String Name;
        public int Image;
    }
}
