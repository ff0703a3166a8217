/*
 * Checks whether the store page lists a newer version than the installed one, at most once a day.
 * A caller first asks shouldCheckForNewVersion, which compares the saved last-check time with a
 * one-day interval, then runs the task with a delegate. The background step reads the installed
 * version name, scrapes the version element from the store page, records the check time and
 * compares the two versions. onPostExecute passes the result to the delegate and clears the shared
 * isChecking flag.
 */
package com.synotor.updatechecker;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;

import java.util.concurrent.TimeUnit;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import org.jsoup.Jsoup;

public class AppVersionUpdateTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Static, so it is shared by every task instance; onPostExecute resets it to false after each
     * run.
     */
    public static boolean isChecking = false;

    public interface OnNewAppVersion {
        void onNewAppVersion(boolean newVersionAvailable);
    }

    private OnNewAppVersion        _delegate;
    /**
     * One day, which is 86,400,000 milliseconds.
     */
    private static final long DELAY_BETWEEN_CHECKS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

    public static boolean shouldCheckForNewVersion() {
        // Defaults to 0 when no check has been saved, so the first call returns true.
        long lastCheck = PreferencesManager.getSavedValue("user_prefs_last_check_for_new_app_version", (long) 0);

        if (System.currentTimeMillis() >= lastCheck + DELAY_BETWEEN_CHECKS) {
            return true;
        } else {
            return false;
        }
    }

    public AppVersionUpdateTask(final OnNewAppVersion delegate) {
        _delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays empty if the package lookup fails, and the final equals check then forces false.
        String currentVersion = "";
        try {
            PackageInfo pInfo = App.Companion.getContext().getPackageManager().getPackageInfo(App.Companion.getContext().getPackageName(), 0);
            currentVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // A missing version element makes first() return null; the resulting exception is
            // caught and yields false.
            // The setting qqm.store.url points the check at another store page, e.g. a stand-in on this machine.
            String lastVersion = Jsoup.connect(System.getProperty("qqm.store.url", "https://play.google.com/store/apps/details") + "?id=" + App.Companion.getContext().getPackageName() + "&hl=it")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
                    .select("div[itemprop=softwareVersion]")
                    .first()
                    .ownText();

            // Saved only after a successful scrape, so a failed check is retried on the next call.
            // DefaultArtifactVersion compares numerically: installed 1.2 against store 1.10 gives
            // true.
            PreferencesManager.saveValue("user_prefs_last_check_for_new_app_version", System.currentTimeMillis());

            // Return true if the play store version is higher than the current one
            return new DefaultArtifactVersion(currentVersion).compareTo(new DefaultArtifactVersion(lastVersion)) < 0 && !currentVersion.equals("");
        } catch (Exception | OutOfMemoryError e) {
        }

        // Reached after any exception or OutOfMemoryError, without saving the check time.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The result is logged and delivered only when a delegate was given, but isChecking is
        // reset in every case.
        if (_delegate != null) {
            Log.e("AppVersionUpdate", "Update available: " + (result ? "TRUE" : "FALSE"));
            _delegate.onNewAppVersion(result);
        }

        isChecking = false;

    }
}
