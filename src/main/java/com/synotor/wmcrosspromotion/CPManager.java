/*
 * Decides when to show the cross-promotion dialog and shows it, using two flags that are stored as
 * longs in shared preferences. setAppName must be called first, because it stores the delegate and
 * resets both flags to 0. didPlay sets the played flag, and it also sets the should-popup flag
 * when either the delegate's custom rule or the built-in game-count rule fires.
 * showPromotionIfNeeded opens the dialog when both flags are 1 or when it is forced, and it clears
 * the should-popup flag.
 */
package com.synotor.wmcrosspromotion;

import android.app.Activity;
import android.content.Context;

import com.synotor.wmcrosspromotion.dialog.CrossPromotionDialog;
import com.synotor.wmcrosspromotion.utils.CPDelegate;
import com.synotor.wmcrosspromotion.utils.CPPreferencesManager;

public class CPManager {
    /**
     * Shared by every method here to reach the app context, app name and game count.
     */
    private static CPDelegate _delegate = null;

    public static void setAppName(CPDelegate delegate){
        _delegate = delegate;
        // Resetting both flags keeps a popup that was earned in an earlier session from carrying
        // into this one.
        CPPreferencesManager.saveValue(_delegate.getAppContext(),"cp_prefs_did_should_popup",0);
        CPPreferencesManager.saveValue(_delegate.getAppContext(),"cp_prefs_did_play_game",0);
    }

    private static long getNumberOfGames(){
        return _delegate.getNumberOfGames();
    }

    private static boolean shouldShowPopUp(Context context){
        // Both flags must be 1, and missing keys read as 0, so nothing shows before didPlay has
        // run.
        return didPlayGame(context) && (CPPreferencesManager.getValue(context,"cp_prefs_did_should_popup",0)==1);
    }

    private static boolean didPlayGame(Context context){
        return (CPPreferencesManager.getValue(context,"cp_prefs_did_play_game",0)==1);
    }

    public static void didPlay(){
        long numberOfGames = getNumberOfGames();
        // When hasCustomCPRules is true but shouldShowCPPopUp is false, control goes to the else
        // branch and the built-in count rule still applies.
        if (_delegate != null && _delegate.hasCustomCPRules() && _delegate.shouldShowCPPopUp()){
                CPPreferencesManager.saveValue(_delegate.getAppContext(),"cp_prefs_did_should_popup",1);
        }
        else {
            // Counts 10, 20, 40, 80 and 120 set the flag, while 30 or 60 do not; 0 is excluded,
            // because 0 % 40 == 0 would otherwise match.
            if (numberOfGames > 0 && (numberOfGames == 10 || numberOfGames == 20 || numberOfGames%40 == 0)) {
                CPPreferencesManager.saveValue(_delegate.getAppContext(), "cp_prefs_did_should_popup", 1);
            }
        }

        CPPreferencesManager.saveValue(_delegate.getAppContext(), "cp_prefs_did_play_game", 1);
    }

    public static void showPromotionIfNeeded(Activity activity, String language){
        showPromotionIfNeeded(activity,language,false);
    }

    public static void showPromotionIfNeeded(Activity activity, String language, boolean shouldForceShow){
        if (shouldForceShow || shouldShowPopUp(activity)){
            // Clearing the flag before showing means one trigger yields one dialog, and a forced
            // show also uses up a pending trigger.
            CPPreferencesManager.saveValue(activity,"cp_prefs_did_should_popup",0);
            String url = "https://promo-host.example/cp/?app=#APP_NAME#&language=#LANGUAGE#";
            // Replaces the placeholders with the given language and the delegate's app name.
            url = url.replace("#LANGUAGE#", language);
            url = url.replace("#APP_NAME#", _delegate.getAppName());
            CrossPromotionDialog cp = new CrossPromotionDialog(activity,url, _delegate);
            cp.showDialog();
            _delegate.onCPDialogShow();
        }
    }
}
