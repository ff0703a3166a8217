/*
 * Tracks the app's foreground and background state and serves localized strings from one
 * process-wide companion object. onCreate stores the instance and registers this class for
 * activity lifecycle callbacks. From then on the callbacks update counters and stateOfLifeCycle,
 * and persist "open" or "closed" in preferences. The first qualifying resumed activity triggers
 * doSlowInit. getLocalizedString and the accessors in the companion dereference _instance, so they
 * need onCreate to have run first.
 */
package pt.synotor.walkmebase.supers

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.util.Log
import android.util.SparseArray

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.managers.notifications.WMNotificationManager
import com.synotor.qqm.supers.App
import com.synotor.security.WMSecurityManager

import java.io.IOException
import java.util.Arrays
import java.util.Locale

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.managers.inapp.InAppManager
import pt.synotor.walkmebase.utils.FileCopy
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.localize

/**
 * Subclasses supply the debug flag, the security key and extra start-up work, and onCreate calls
 * each of these once.
 */
abstract class BaseApp : Application(), ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Caches strings by language code and then by resource id. Only strings looked up without
         * format arguments are stored here.
         */
        val strings = hashMapOf<String?, SparseArray<String>>()
        /**
         * These counters only ever increase, and each resets to 1 if it overflows to a negative
         * value. _activityResumed is incremented in onActivityStarted, not in onActivityResumed.
         */
        var _activityPaused = 0
        var _activityResumed = 0
        var _activityStopped = 0

        var firstRunSinceClose = true
        var _didSlowInit = false
        var stateOfLifeCycle = ""
        var didShowConsentView = false
        var willStartActivity = false
        var wasInBackground = false

        var _localizedResources: Resources? = null

        /**
         * Only onActivityResumed assigns this, so it keeps pointing at the last resumed activity
         * after that activity pauses.
         */
        var currentActivity: Activity? = null

        var _instance: BaseApp? = null

        public var isRunningLowOnMemory = false

        public var extraSpaceOnTop = 0

        /**
         * Prefers the current activity, which gives resources themed for that screen, and falls
         * back to the application's base context.
         */
        val context: Context get() = currentActivity ?: _instance!!.baseContext

        val myResources: Resources get() = _instance!!.resources

        val user: User get() = _instance!!.let { App.user }

        fun isDebug() = _instance!!.isDebug()

        /**
         * Any SKU is consumable except the three localized SKUs listed. The bare _instance!!
         * throws if the application has not been created yet.
         */
        fun purchaseIsConsumable(purchaseSku: String): Boolean {
            _instance!!
            return purchaseSku != R.string.inAppNoAdsSku.localize() &&
                    purchaseSku != R.string.inAppStarterPackSku.localize() &&
                    purchaseSku != R.string.inAppPremiumPackSku.localize()
        }

        fun buildResources(lang: String): Unit {
            // Splits a code like "pt_BR" into language "pt" and country "BR". dropLastWhile
            // removes trailing empty pieces, so "en_" becomes just "en".
            val split = lang.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val languageCode: String = split[0]
            var countryCode: String = if (split.size > 1) split[1] else ""

            // Bare Spanish takes the device's country when the device language is also Spanish.
            // For example, "es" on an es-MX device builds Locale("es", "MX").
            if (countryCode == "" && languageCode == "es" && Locale.getDefault().language.startsWith("es")) countryCode = Locale.getDefault().country

            val resources = myResources
            val amgr = resources.assets
            val dm = resources.displayMetrics
            val conf = Configuration(resources.configuration)

            // From API 24 the locale list is applied through a configuration context. Older builds
            // construct a Resources object directly from the app's assets and display metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocales(LocaleList(Locale(languageCode, countryCode)))
                val ctxt = context.createConfigurationContext(conf)
                _localizedResources = ctxt.resources
            } else {
                conf.locale = Locale(languageCode, countryCode)
                _localizedResources = Resources(amgr, dm, conf)
            }
        }

        @JvmOverloads
        fun getLocalizedString(id: Int, arg1: String? = null, arg2: String? = null): String {
            try {
                val lang = PreferencesManager.getLanguage()
                // The first lookup in a language only creates its empty cache and falls through to
                // a real load. Later no-argument lookups return the cached value without
                // rebuilding resources.
                if (!strings.containsKey(lang)) strings.put(lang, SparseArray())
                else if (arg1 == null && strings[lang]?.get(id, null) != null) {
                    val cached = strings[lang]?.get(id)
                    // An empty string counts as a missing translation. It is replaced by the
                    // missingTranslation text, formatted with the resource's entry name.
                    return if (!Utils.isEmpty(cached)) cached!! else getLocalizedString(R.string.missingTranslation, myResources.getResourceEntryName(id))
                }

                // Each lookup that misses the cache rebuilds _localizedResources for the current
                // preference language.
                buildResources(lang)

                if (arg1 == null) {
                    val s = _localizedResources!!.getString(id)
                    strings[lang]?.put(id, s)
                    return if(!Utils.isEmpty(s)) s else getLocalizedString(R.string.missingTranslation, myResources.getResourceEntryName(id))
                }
                // Formatted strings depend on their arguments, so they are never written to the
                // cache.
                if (arg2 == null) {
                    val s = _localizedResources!!.getString(id, arg1)
                    return if(!Utils.isEmpty(s)) s else getLocalizedString(R.string.missingTranslation, myResources.getResourceEntryName(id))
                }

                val s = _localizedResources!!.getString(id, arg1, arg2)
                return if(!Utils.isEmpty(s)) s else getLocalizedString(R.string.missingTranslation, myResources.getResourceEntryName(id))
            } catch (e: Exception) {
                // Any failure, including a malformed language code or an unknown id, yields an
                // empty string rather than an exception.
                return ""
            }
        }

        /**
         * Opens the databases, checks purchases, caches the asset listings and creates the
         * notification channel. It returns at once if the application has not been created.
         */
        fun doSlowInit(){
            if(_instance == null) return
            _didSlowInit = true

            InAppManager.init()

            if(_instance != null){

                App.DB()
                App.UserDB()
                App.user.checkPurchases(true)

                // Uses the same activity-or-base-context choice as context to obtain the
                // AssetManager, and does so only once.
                if(FileCopy.am == null) FileCopy.am = (currentActivity ?: _instance!!.baseContext).assets

                try {
                    // Each folder listing is read at most once. A read error is logged and leaves
                    // the key absent, so a later call retries.
                    if (FileCopy.imageList["images"] == null)
                        FileCopy.imageList.put("images", Arrays.asList(*FileCopy.am!!.list("images")))
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    if (FileCopy.soundList["songs"] == null)
                        FileCopy.soundList.put("songs", Arrays.asList(*FileCopy.am!!.list("songs")))
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // Set up the global notification channel if none is set yet
                 if (WMNotificationManager.CHANNEL_ID.length == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val mChannel = NotificationChannel("game_notifications", "Game notifications", NotificationManager.IMPORTANCE_DEFAULT)
                    val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    mNotificationManager.createNotificationChannel(mChannel)
                    WMNotificationManager.CHANNEL_ID = "game_notifications"
                }
             }
        }

        /**
         * Returns true unless the stored app state equals "closed".
         */
        @JvmStatic
        fun isRunning(): Boolean {
            return PreferencesManager.getSavedValue("closed", "preferences_app_state") != "closed"
        }
    }

    /**
     * securityKey is copied into WMSecurityManager during onCreate, before extraOnCreateInits
     * runs.
     */
    abstract fun isDebug(): Boolean
    abstract fun securityKey(): String
    abstract fun extraOnCreateInits()

    override fun onActivityCreated(p0: Activity, savedInstanceState : Bundle?) {
        wasInBackground = false
        stateOfLifeCycle = "Create"
        PreferencesManager.saveValue("open", "preferences_app_state")
        // v7's music plays on v7's screens only (v6's screens play their own)
        if (p0 is BaseSuperActivity) MediaUtils.playBg()
    }

    override fun onActivityStarted(p0: Activity) {
        willStartActivity = false
        stateOfLifeCycle = "Start"
        PreferencesManager.saveValue("open", "preferences_app_state")
        // Counts starts, and onActivityPaused and onActivityStopped compare their own totals
        // against this count.
        _activityResumed++
        if (_activityResumed < 0) _activityResumed = 1
    }

    override fun onActivityResumed(activity : Activity) {
        willStartActivity = false
        stateOfLifeCycle = "Resume"
        currentActivity = activity
        // Slow init waits for the first resumed activity other than SplashActivity. The flag is
        // set first so it runs once. It is v7's (its databases and player): v6's screens skip it.
        if (!_didSlowInit && activity.javaClass.simpleName != "SplashActivity" && activity is BaseSuperActivity) {
            _didSlowInit = true
            doSlowInit()
        }
        PreferencesManager.saveValue("open", "preferences_app_state")
    }

    /**
     * The app is marked closed once pauses have caught up with starts, unless an activity launch
     * is pending through willStartActivity. For example, 3 starts and 3 pauses count as closed.
     */
    override fun onActivityPaused(p0: Activity) {
        stateOfLifeCycle = "Pause"
        _activityPaused++
        if(_activityPaused < 0) _activityPaused = 1
        if (_activityPaused >= _activityResumed && !willStartActivity && PreferencesManager.getSavedValue("", "preferences_app_state") != "closed") PreferencesManager.saveValue("closed", "preferences_app_state")
    }

    /**
     * Stops that reach the start count mark the app closed, whatever willStartActivity says, and
     * set the state to "Stop".
     */
    override fun onActivityStopped(p0: Activity) {
        _activityStopped++
        if(_activityStopped < 0) _activityStopped = 1
        if (_activityStopped >= _activityResumed)  {
            stateOfLifeCycle = "Stop"
            if(PreferencesManager.getSavedValue("", "preferences_app_state") != "closed") PreferencesManager.saveValue("closed", "preferences_app_state")
        }
    }

    override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {}

    override fun onActivityDestroyed(p0: Activity) {
        wasInBackground = false
        stateOfLifeCycle = "Destroy"
    }

    /**
     * _instance is set before the security key and the subclass initializers run, so those steps
     * can already use the companion accessors.
     */
    @Synchronized
    override fun onCreate() {
        super.onCreate()

        _instance = this
        WMSecurityManager.key = securityKey()

        extraOnCreateInits()

        registerActivityLifecycleCallbacks(this) // Check for LifeCycle OpenApp / CloseApp

        // The screen-off receiver is registered for the lifetime of the process.
        registerReceiver(ScreenReceiver(), IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    /**
     * The low-memory flag is recomputed on every trim call, so a later trim at any other level
     * clears it.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        isRunningLowOnMemory = level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL

        // A trim while the last recorded state is "Stop" is treated as the app going to the
        // background. It sets wasInBackground and stores "closed" without checking the current
        // value.
        if (stateOfLifeCycle == "Stop") {
            wasInBackground = true
            if(Companion.isDebug()) Log.e("onTrimMemory", "App close")

            PreferencesManager.saveValue("closed", "preferences_app_state")
        }
    }
}
