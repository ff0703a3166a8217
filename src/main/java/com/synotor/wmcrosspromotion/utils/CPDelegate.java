/*
 * Host-app callbacks and data: game counts, popup rules, context, app name and dialog events.
 */
package com.synotor.wmcrosspromotion.utils;

import android.app.Activity;
import android.content.Context;

public interface CPDelegate {
    void moreGames(Activity activity);
    void onCPDialogShow();
    /**
     * Receives the link's id query parameter.
     */
    void onCPDialogDownloadClicked(String market_url);

    long getNumberOfGames();

    boolean hasCustomCPRules();
    boolean shouldShowCPPopUp();
    Context getAppContext();
    String getAppName();
}
