/*
 * Base activity that sets the screen orientation, runs one-time startup work, and relays lifecycle
 * events to the analytics and ad managers. It also owns the app-version and question-update
 * checks, the game-mode and category dialogs, and the back-button confirmation. On tablets it
 * handles rotation itself. It either reloads the layout or refreshes it, then waits for a global
 * layout pass before telling registered dialogs and subclasses about the new orientation.
 * Subclasses supply layoutId and override refreshView, doOrientationChanges,
 * doBeforeOrientationChanges and updateLoginStatus. The "killGlobal" broadcast lets a finished
 * question update close every open instance except MainScreenActivity.
 */
package com.aldazo.quemquersermilionario.lib.classes

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.aldazo.quemquersermilionario.lib.LoginActivity
import com.aldazo.quemquersermilionario.lib.MainScreenActivity
import com.aldazo.quemquersermilionario.lib.MultiplayerActivity
import com.aldazo.quemquersermilionario.lib.QuestionActivity
import com.aldazo.quemquersermilionario.lib.SettingsActivity
import com.aldazo.quemquersermilionario.lib.SplashActivity
import com.aldazo.quemquersermilionario.lib.api.API
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpDelegate
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpView
import com.aldazo.quemquersermilionario.lib.interfaces.IUpdateTaskDelegate
import com.aldazo.quemquersermilionario.lib.popup.ChoseCategoryDialog
import com.aldazo.quemquersermilionario.lib.popup.GameModeDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.popup.SuperDialog
import com.aldazo.quemquersermilionario.lib.task.Update
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.Log
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.parse.ParseAnalytics
import com.synotor.updatechecker.AppVersionUpdateTask
import com.synotor.wmads.WMAdManager
import com.synotor.wmanalytics.WMAnalyticsManager

import pt.synotor.consentsdk.ConsentUtils

/*
* SUPER ACTIVITY CLASS.
*
* All Activities should inherit from this class.
*
* This activity manages update checks, shows popups and dialogs.
*
* */
open class SuperActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener,
        IPopUpDelegate, IUpdateTaskDelegate, AppVersionUpdateTask.OnNewAppVersion {

    /**
     * The dialog opened by showCategoryPopUp or mostraPopUpTipoJogo. Any previous one is dismissed
     * through hidePopUps before it is replaced. onOptionChoosen expects it to be set.
     */
    protected var _popup: IPopUpView? = null
    /**
     * The running updater, or null when none exists. Each path that drops it calls stop() first,
     * so only one instance is alive.
     */
    internal var _update: Update? = null
    /**
     * Receiver registered in onCreate for "killGlobal" and unregistered in onDestroy.
     */
    private var br_killMain: BroadcastReceiver? = null
    /**
     * True only between onResume and onPause. Update callbacks that arrive while it is false are
     * dropped, so no popup shows on a paused screen.
     */
    protected var isRunning: Boolean = false
        private set
    /**
     * Keeps a second back press from stacking another confirmation popup while one is open.
     */
    private var isShowingBackPressDialog: Boolean = false

    /**
     * Last orientation handled by onConfigurationChanged. The value -1 means none yet, so the
     * first change is always processed.
     */
    internal var _orientation = -1
    /**
     * Dialogs told to re-lay themselves out after a rotation. Only dialogs with a landscape layout
     * are ever added.
     */
    private val _registeredDialogs = ArrayList<SuperDialog>()

    /**
     * Satisfies the delegate interfaces by returning this activity itself.
     */
    override val activityContext: Activity
        get() = this

    /**
     * Lets subclasses and the popup lambdas clear the back-press guard once the confirmation
     * closes.
     */
    protected fun setShowingBackPressDialog(isShowingBackPressDialog: Boolean) {
        this.isShowingBackPressDialog = isShowingBackPressDialog
    }

    /**
     * Layout resource that subclasses override. On tablets it is passed to setContentView again
     * when a landscape variant exists.
     */
    protected open val layoutId: Int
        get() = 0

    /**
     * Null dialogs and dialogs without a landscape layout are ignored, so only rotation-aware ones
     * are tracked.
     */
    fun registerDialog(a_dialog: SuperDialog?) {
        if (a_dialog == null || !Utils.hasLandscapeLayout(a_dialog.layoutId))
            return

        // Removing then re-adding moves an already registered dialog to the end instead of listing
        // it twice.
        if (_registeredDialogs.contains(a_dialog))
            _registeredDialogs.remove(a_dialog)
        _registeredDialogs.add(a_dialog)
    }

    /**
     * Unregistering a dialog that was never added, or null, does nothing.
     */
    fun unRegisterDialog(a_dialog: SuperDialog?) {
        if (a_dialog == null) return

        if (_registeredDialogs.contains(a_dialog))
            _registeredDialogs.remove(a_dialog)
    }

    /**
     * Asks each registered dialog to rebuild for the new orientation, dropping null entries
     * through the iterator so the list is not modified mid-loop. Any exception stops the pass and
     * is only printed.
     */
    internal fun doDialogRotation() {
        try {
            val iterator = _registeredDialogs.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                // Removal goes through the iterator because removing from the list itself during
                // iteration would throw.
                if (item == null) {
                    iterator.remove()
                    continue
                }
                item.doOnRotationChanges()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards start to both managers and clears App.wasInBackground when any activity becomes
     * visible.
     */
    public override fun onStart() {
        super.onStart()
        WMAnalyticsManager.onStart(this)
        WMAdManager.onStart(this)
        if (App.wasInBackground)
            App.wasInBackground = false
    }

    /**
     * Mirrors onStart so the managers see matching start and stop calls.
     */
    public override fun onStop() {
        super.onStop()
        WMAnalyticsManager.onStop(this)
        WMAdManager.onStop(this)
    }

    /**
     * Sets orientation, registers the kill receiver, runs once-per-launch startup work, then
     * notifies the ad and analytics managers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tablets follow the sensor in every direction. Phones are locked to portrait, so only
        // tablets reach the rotation code in onConfigurationChanged.
        if (resources.getBoolean(R.bool.isTablet))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        else
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setUpBroadcast()

        // SplashActivity is skipped, so the startup work runs in the first non-splash activity.
        // The flag is cleared first so later activities do not repeat it.
        if (App.firstRunSinceClose && this !is SplashActivity) {
            App.firstRunSinceClose = false
            App.initAnalytics(activityContext, false, true)
            App.initAdNetworks(activityContext, false, true)
            ParseAnalytics.trackAppOpenedInBackground(intent)

            // The consent check gets the short language code and a callback that opens the privacy
            // policy page when the user asks for it.
            ConsentUtils.checkIfShouldShowConsent(
                    activityContext,
                    PreferencesManager.getLanguageShort(),
                    { Utils.openUrl(this, "https://developer.example/privacy-policy-terms-services/") },
                    false
            )
        }

        // The screen is logged under the runtime class name, so each subclass reports its own
        // name.
        WMAdManager.onCreate(this)

        val si = this.javaClass.simpleName
        WMAnalyticsManager.logScreen(si)
    }

    /**
     * Acts only when the orientation really changed. For example, a rotation from portrait to
     * landscape when _orientation is portrait passes, while a keyboard change with the same
     * orientation is ignored.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (_orientation == -1 || newConfig.orientation != _orientation) {
            _orientation = newConfig.orientation
            // Phones still record the new orientation but return here, since they stay in
            // portrait.
            if (!resources.getBoolean(R.bool.isTablet))
                return

            // Both listeners are removed before either is re-added, so one left from an earlier
            // rotation cannot fire alongside the new one.
            findViewById<ViewGroup>(android.R.id.content).getChildAt(0).viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            findViewById<ViewGroup>(android.R.id.content).getChildAt(0).viewTreeObserver.removeOnGlobalLayoutListener(dialogLayoutListener)

            // tablets reload the layout for the new orientation when a landscape one exists
            if (Utils.hasLandscapeLayout(layoutId)) {
                // The subclass hook runs before setContentView, while the old views still exist.
                doBeforeOrientationChanges()

                // Inflates the layout for the new orientation. layoutListener then waits for it to
                // be laid out before dialogs and subclasses adjust.
                setContentView(layoutId)
                findViewById<ViewGroup>(android.R.id.content).getChildAt(0).viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            } else {
                // Without a landscape layout the same views are only refreshed, and just the
                // dialogs are re-laid out after the next layout pass.
                refreshView()
                findViewById<ViewGroup>(android.R.id.content).getChildAt(0).viewTreeObserver.addOnGlobalLayoutListener(dialogLayoutListener)
            }
        }
    }

    /**
     * Synchronized on the activity. It checks for a new app version first and only falls back to
     * the question-update check when no version check is due or one is running.
     */
    @Synchronized
    fun shouldCheckForUpdate() {
        if (AppVersionUpdateTask.shouldCheckForNewVersion()
                && !AppVersionUpdateTask.isChecking) {
            // The flag is set before the task starts, so a second call cannot launch a parallel
            // check. The task reports back through onNewAppVersion.
            AppVersionUpdateTask.isChecking = true
            AppVersionUpdateTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else if (Update.checkIfShouldDoUpdateCheck()) {
            startUpdateCheck(false)
        }
    }

    // cria o updater
    protected fun startUpdateCheck(showPopUp: Boolean) {
        // Stops and drops any earlier updater before creating a new one. An exception from stop()
        // is printed and does not block the replacement.
        if (_update != null) {
            try {
                _update!!.stop()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            _update = null
        }

        // The updater calls back into onUpdateExists and onUpdateFinished on this activity.
        _update = Update(this, showPopUp)
        _update!!.startUpdateCheck()
    }

    /**
     * Runs after the layout is reloaded on rotation and finishes the rotation on the second layout
     * pass, or after WAIT_TIME ms if no second pass comes.
     */
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        // Layout passes seen since the last reset.
        private var count = 0

        // Set by finish() so the delayed fallback knows the rotation was already completed.
        internal var didCallSecondTime = false

        private val MAX_COUNT = 2
        private val WAIT_TIME: Long = 100


        fun reset() {
            didCallSecondTime = false
            count = 0
        }

        // Trace: pass one gives count=1, so it posts the 100 ms fallback. Pass two within that
        // time gives count=2, and 2 % 2 == 0 calls finish(). The fallback then sees
        // didCallSecondTime and only resets count to 0. With no second pass, the fallback calls
        // finish() itself.
        override fun onGlobalLayout() {
            count++
            if (count % MAX_COUNT == 0)
                finish()
            else {
                // Each odd pass re-arms the flag so the fallback it posts judges only this cycle.
                didCallSecondTime = false
                // finish anyway if the second layout pass does not come in time
                Handler().postDelayed({
                    // The reset runs in both cases so the listener starts from zero the next time
                    // it is added.
                    if (!didCallSecondTime)
                        finish()
                    reset()
                }, WAIT_TIME)
            }
        }

        // Removes itself from the content view, then re-lays out the dialogs and tells the
        // subclass the new orientation before a final refresh. Errors are printed and swallowed.
        fun finish() {
            try {
                // Set first, so even a failed finish() keeps the delayed fallback from calling it
                // again.
                didCallSecondTime = true
                val content = findViewById<ViewGroup>(android.R.id.content)
                content.getChildAt(0).viewTreeObserver.removeOnGlobalLayoutListener(this)
                doDialogRotation()
                doOrientationChanges(Utils.isPortrait(_orientation))
                refreshView()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Used when no landscape layout exists. After the first layout pass it removes itself and only
     * re-lays out the registered dialogs.
     */
    private val dialogLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            try {
                val content = findViewById<ViewGroup>(android.R.id.content)
                content.getChildAt(0).viewTreeObserver.removeOnGlobalLayoutListener(this)
                doDialogRotation()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Every activity on "killGlobal" finishes itself unless it is MainScreenActivity, which lets a
     * finished update clear the back stack.
     */
    private fun setUpBroadcast() {
        br_killMain = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                if (this@SuperActivity !is MainScreenActivity)
                    finish()
            }
        }

        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as the activity.
        this.registerReceiver(br_killMain, IntentFilter("killGlobal"))
    }

    /**
     * _popup is cleared only when dismiss() succeeds. After a failure the old reference stays
     * until it is replaced.
     */
    private fun hidePopUps() {
        if (_popup != null) {
            try {
                _popup!!.dismiss()
                _popup = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Opens SettingsActivity through the overridden startActivity, so App.willStartActivity is
     * set.
     */
    open fun doButtonSettings() {
        startActivity(Intent(activityContext, SettingsActivity::class.java))
    }

    /**
     * Stops listening for preference changes and marks the activity as not running, so later
     * update callbacks are ignored.
     */
    override fun onPause() {
        super.onPause()
        WMAdManager.onPause(this)
        PreferencesManager.unregisterOnSharedPreferenceChangeListener(this)
        isRunning = false
        Log.e(localClassName, "F: " + if (isFinishing) "TRUE" else "FALSE")
    }

    /**
     * Registers for preference changes only while the activity is in the foreground, which pairs
     * with the unregister in onPause.
     */
    override fun onResume() {
        super.onResume()
        WMAdManager.onResume(this)
        PreferencesManager.registerOnSharedPreferenceChangeListener(this)

        // QuestionActivity does not report its screen name here.
        if (this !is QuestionActivity) {
            val si = this.javaClass.simpleName
            WMAnalyticsManager.setScreenName(si)
        }

        // Set before refreshView, so a subclass's refresh already sees the activity as running.
        isRunning = true
        refreshView()

        try {
            Crashlytics.log(javaClass.simpleName)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Releases the ad manager, the receiver, the updater and both kinds of popup before the
     * platform teardown.
     */
    public override fun onDestroy() {
        WMAdManager.onDestroy(this)

        if (br_killMain != null) {
            unregisterReceiver(br_killMain)
            br_killMain = null
        }

        // Here stop() is not wrapped in try, unlike the other places that stop the updater.
        if (_update != null) {
            _update!!.stop()
            _update = null
        }

        hidePopUps()
        PopUp.hide()
        super.onDestroy()
        Log.e(localClassName, "DESTROY")
    }

    /**
     * Both menu callbacks return true without adding items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Hook called on resume, after rotation, on language change and when there is no landscape
     * layout. The base version does nothing.
     */
    open fun refreshView() {
    }

    /**
     * Called when the "FB_EVENT_SESSION_STATE_CHANGED" preference changes.
     */
    protected open fun updateLoginStatus() {

    }

    /**
     * Called by layoutListener after a rotation that reloaded the layout, with the orientation
     * resolved by Utils.isPortrait.
     */
    protected open fun doOrientationChanges(isPortrait: Boolean) {
        //optional implementation
    }

    protected open fun doBeforeOrientationChanges() {
        //optional implementation
    }

    /**
     * By default this shows the game-mode dialog. Passing true starts a game at once with the
     * stored settings.
     */
    fun doButtonNewGame(a_skipGameMode: Boolean = false) {
        if (a_skipGameMode) {
            startGame()
        } else {
            mostraPopUpTipoJogo()
        }
    }

    /**
     * Without a stored login it shows a two-button popup whose first button leads to
     * LoginActivity. With a login it runs ParseManager.check() and opens MultiplayerActivity.
     */
    fun doButtonMultiplayer() {
        if (!PreferencesManager.hasLogin()) {
            PopUp.show(this, 2)
            PopUp.setMessage(App.getLocalizedString(R.string.needLogin))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.login), {
                MediaUtils.playClick()
                PopUp.hide()
                startActivity(Intent(activityContext, LoginActivity::class.java))
            }, 1)
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.close), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 2)
        } else {
            ParseManager.check()
            startActivity(Intent(activityContext, MultiplayerActivity::class.java))
        }
    }

    /**
     * Replaces any open dialog with the category picker. The choice comes back through
     * onOptionChoosen.
     */
    protected fun showCategoryPopUp() {
        hidePopUps()
        _popup = ChoseCategoryDialog(this)
        (_popup as ChoseCategoryDialog).showDialog(this)
    }

    /**
     * Replaces any open dialog with the game-mode picker. onOptionChoosen handles the choice and
     * may chain to the category picker.
     */
    protected fun mostraPopUpTipoJogo() {
        hidePopUps()
        _popup = GameModeDialog(this)
        (_popup as GameModeDialog).showDialog(this)
    }

    /**
     * The game is started through GameManager with this activity.
     */
    protected fun startGame() {
        GameManager.initGame(this)
    }

    /**
     * The ad manager gets the first chance to consume the press.
     */
    override fun onBackPressed() {
        if (WMAdManager.onBackPressed())
            return

        MediaUtils.playClick()

        // When other activities are below this one in the task, back goes straight to the previous
        // screen. Only the task root asks for confirmation before leaving.
        if (!isTaskRoot) { // if it's not main activity we can go back
            App.willStartActivity = true
            super.onBackPressed()
            return
        }

        // The guard returns early while the confirmation popup is already showing.
        if (isShowingBackPressDialog) return
        isShowingBackPressDialog = true

        // Each closing path (yes, no, or back inside the popup) clears the guard. Yes also
        // performs the real back press through the superclass, which avoids this override.
        try {
            PopUp.show(this, 2)
            PopUp.setMessage(App.getLocalizedString(R.string.leaveGameConfirmation))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.yes), {
                PopUp.hide(true)
                super@SuperActivity.onBackPressed()
                setShowingBackPressDialog(false)
            }, 1)
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.no), {
                PopUp.hide()
                setShowingBackPressDialog(false)
            }, 2)

            PopUp.setBackListener {
                PopUp.hide()
                setShowingBackPressDialog(false)
            }
        } catch (e: Exception) {
            // If building the popup throws, the guard is cleared and the app falls back to the
            // normal back behaviour.
            e.printStackTrace()
            isShowingBackPressDialog = false
            super.onBackPressed()
        }

    }

    protected open fun doButtonBack() {
        onBackPressed()
    }

    /**
     * Only forwards to the superclass.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * If an update exists, the user chooses between downloading it and dropping the updater.
     * Otherwise a popup shows only when one was asked for, and a silent check just stops the
     * updater.
     */
    override fun onUpdateExists(updateAvailable: Boolean, showPopUp: Boolean) {
        if (!isRunning)
            return

        if (updateAvailable) {
            PopUp.show(this, 2)
            PopUp.setMessage(App.getLocalizedString(R.string.downloadNewQuestions))

            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.yes), {
                try {
                    MediaUtils.playClick()
                    PopUp.hide()
                    // The updater is kept here so it can report back through onUpdateFinished.
                    _update!!.startDBUpdate()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 1)

            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.no), {
                PopUp.hide()
                try {
                    MediaUtils.playClick()
                    _update!!.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                _update = null
            }, 2)

        } else {
            if (showPopUp) {
                PopUp.show(this, 1)

                // The message depends on API.isOnMaintenance, so a server in maintenance is not
                // reported as having no new questions.
                if (API.isOnMaintenance) PopUp.setMessage(App.getLocalizedString(R.string.underMaintainance))
                else PopUp.setMessage(App.getLocalizedString(R.string.noNewQuestions))

                PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                    MediaUtils.playClick()
                    PopUp.hide()
                }, 1)
            } else {
                try {
                    _update!!.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                _update = null
            }
        }
    }

    /**
     * The updater is stopped and cleared before the result is shown, whatever the outcome.
     */
    override fun onUpdateFinished(success: Boolean) {
        if (!isRunning)
            return

        try {
            _update!!.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        _update = null

        if (success) {
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.updateSucess))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide(true)
                // Success restarts the app's screens: the broadcast closes the other activities,
                // this one finishes, and a new MainScreenActivity starts. The back key in the
                // popup does the same as OK.
                sendBroadcast(Intent("killGlobal"))
                finish()
                startActivity(Intent(this@SuperActivity, MainScreenActivity::class.java))
            }, 1)
            PopUp.setBackListener {
                MediaUtils.playClick()
                PopUp.hide(true)
                sendBroadcast(Intent("killGlobal"))
                finish()
                startActivity(Intent(this@SuperActivity, MainScreenActivity::class.java))
            }
        } else {
            PopUp.show(this, 1)

            // Failure shows the maintenance message or a general error, with one OK button.
            if (API.isOnMaintenance) PopUp.setMessage(App.getLocalizedString(R.string.underMaintainance))
            else PopUp.setMessage(App.getLocalizedString(R.string.generalError))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
        }
    }

    /**
     * A category choice saves the category and starts a game. A game-mode choice saves the mode,
     * then shows the category picker, goes through the multiplayer login check, or starts a game.
     */
    override fun onOptionChoosen(optionIndex: Int, field: String) {
        // Assumes a dialog is open, since _popup is dereferenced with !!.
        _popup!!.dismiss()

        if (field == ChoseCategoryDialog.POPUP_CATEGORY) {
            PreferencesManager.setSelectedGameCategory(optionIndex)
            startGame()
        } else if (field == GameModeDialog.POPUP_GAME_MODE) {
            PreferencesManager.setSelectedGameMode(optionIndex)
            if (optionIndex == GameModeDialog.MODE_CATEGORIES) {
                showCategoryPopUp()
            } else if (optionIndex == GameModeDialog.MODE_MULTIPLAYER) {
                doButtonMultiplayer()
            } else {
                startGame()
            }
        }
    }

    /**
     * Closes the current dialog if there is one and keeps the reference.
     */
    override fun onPopUpClose() {
        if (_popup != null)
            _popup!!.dismiss()
    }

    /**
     * The language key refreshes the view, and the session key refreshes the login status. Other
     * keys are ignored and exceptions are printed.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "preferences_language" -> try {
                refreshView()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            "FB_EVENT_SESSION_STATE_CHANGED" -> try {
                updateLoginStatus()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Callback from the app-version task. In every branch except choosing "update", the
     * question-update check follows when it is due.
     */
    override fun onNewAppVersion(a_existsNewVersion: Boolean) {
        if (a_existsNewVersion) {
            PopUp.show(this, 2)
            PopUp.setMessage(App.getLocalizedString(R.string.appUpdateAvailable))

            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.update), {
                try {
                    MediaUtils.playClick()
                    PopUp.hide()
                    // The store link comes from a localized string resource and is opened with
                    // ACTION_VIEW.
                    val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(App.getLocalizedString(R.string.googlePlayLink)))
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 1)

            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.later), {
                try {
                    MediaUtils.playClick()
                    PopUp.hide()
                    if (Update.checkIfShouldDoUpdateCheck()) startUpdateCheck(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 2)
        } else if (Update.checkIfShouldDoUpdateCheck()) startUpdateCheck(false)
    }

    /**
     * Every launch through this overload first sets App.willStartActivity, the same flag
     * onBackPressed sets before a normal back.
     */
    override fun startActivity(intent: Intent) {
        App.willStartActivity = true
        super.startActivity(intent)
    }

}
