package com.aldazo.quemquersermilionario.lib.classes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.SparseArray

import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import cat.ereza.customactivityoncrash.config.CaocConfig

import com.aldazo.quemquersermilionario.lib.AjudasExtraActivity
import com.aldazo.quemquersermilionario.lib.BuildConfig
import com.aldazo.quemquersermilionario.lib.CrashActivity
import com.aldazo.quemquersermilionario.lib.CrossPromotionActivity
import com.aldazo.quemquersermilionario.lib.MainScreenActivity
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.db.DBAdapter
import com.aldazo.quemquersermilionario.lib.objetos.Pergunta
import com.aldazo.quemquersermilionario.lib.objetos.QuestionRating
import com.aldazo.quemquersermilionario.lib.utils.BackgroundMusic
import com.aldazo.quemquersermilionario.lib.utils.Constants
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.utils.inapp.InAppManager
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.android.billingclient.api.SkuDetails
import com.synotor.analytics.WMFabricsTracker
import com.synotor.security.WMSecurityManager
import com.synotor.wmads.WMAdManager
import com.synotor.wmanalytics.WMAnalyticsManager
import com.synotor.wmanalytics.trackers.WMGAITracker
import com.synotor.wmanalytics.trackers.WMGameAnalyticsTracker
import com.synotor.wmcrosspromotion.CPManager
import com.synotor.wmcrosspromotion.utils.CPDelegate
import com.synotor.qqm.supers.App as V7App

import java.util.Locale

import pt.synotor.api.apis.GlobalAPI
import pt.synotor.api.interfaces.APIProviderQuestions
import pt.synotor.api.interfaces.APIProviderUserExtended
import pt.synotor.api.models.IEventProgress
import pt.synotor.api.models.IGame
import pt.synotor.api.models.IHistory
import pt.synotor.api.models.IInApp
import pt.synotor.api.models.ILifeline
import pt.synotor.api.models.IOrder
import pt.synotor.api.models.IQuestionAPI
import pt.synotor.api.models.IQuestionRating
import pt.synotor.api.models.IQuestionStatsAPI
import pt.synotor.walkmebase.managers.PreferencesManager as WalkmePreferences

/**
 * The Application: start-up work, the shared services (databases, music, localized strings) and
 * what the API module and the cross-promotion library ask of the app. It is v7's App too
 * (com.synotor.qqm.supers.App over walkmebase's BaseApp, which registers the activity callbacks):
 * one instance serves both versions.
 */
open class App : com.synotor.qqm.supers.App(), CPDelegate {

    companion object {
        private var _instance: App? = null
        private var _db: DBAdapter? = null
        private var _currentActivity: Activity? = null
        private val strings = HashMap<String, SparseArray<String>>()
        private var _localizedResources: Resources? = null
        private var _localizedLanguage: String? = null
        private var _activitiesStarted = 0

        var firstRunSinceClose = true
        var wasInBackground = false
        var willStartActivity = false
        var isRunningLowOnMemory = false
        var popUpShowing = false
        var shouldCheckLoginAchievement = false
        var didComeFromSignUpSuccessfully = false
        var isFirstGame = true
        var showRateApp = false

        /** The activity on screen, else the application. */
        val context: Context
            get() = _currentActivity ?: _instance!!.baseContext

        val myResources: Resources
            get() = _instance!!.resources

        fun getMyString(id: Int): String = myResources.getString(id)

        fun getMyDrawable(name: String): Int = myResources.getIdentifier(name, "drawable", _instance!!.packageName)

        /**
         * A string in the language the player chose. Plain strings are cached per language; an
         * empty one gives the missingTranslation text with the resource's name.
         */
        @JvmOverloads
        fun getLocalizedString(id: Int, arg1: String? = null, arg2: String? = null): String {
            val lang = PreferencesManager.getLanguage()
            val cache = strings.getOrPut(lang) { SparseArray() }
            if (arg1 == null && cache.get(id) != null) return cache.get(id)

            val text = when {
                arg1 == null -> localizedResources(lang).getString(id)
                arg2 == null -> localizedResources(lang).getString(id, arg1)
                else -> localizedResources(lang).getString(id, arg1, arg2)
            }
            if (text.isEmpty()) return getLocalizedString(R.string.missingTranslation, myResources.getResourceEntryName(id))
            if (arg1 == null) cache.put(id, text)
            return text
        }

        /** The same by the string's resource name, as the achievements database stores it. */
        fun getLocalizedString(key: String, arg1: String?): String =
            getLocalizedString(myResources.getIdentifier(key, "string", _instance!!.packageName), arg1)

        private fun localizedResources(lang: String): Resources {
            if (_localizedResources == null || _localizedLanguage != lang) {
                val parts = lang.split("_")
                val conf = Configuration(myResources.configuration)
                conf.setLocale(Locale(parts[0], if (parts.size > 1) parts[1] else ""))
                _localizedResources = _instance!!.createConfigurationContext(conf).resources
                _localizedLanguage = lang
            }
            return _localizedResources!!
        }

        fun DB(): DBAdapter {
            if (_db == null) _db = DBAdapter(_instance!!)
            return _db!!
        }

        /**
         * Reopens the databases for the language now chosen; v7 reads that language and takes in its bank anew,
         * an open older database takes a newer bank (an update).
         */
        fun RecreateDB() {
            _db?.close()
            _db = null
            DB().open()
            WalkmePreferences.currentShortLanguage = null
            V7App.newBank()
            _oldDb?.atualizaPerguntas()
        }

        fun Music(): BackgroundMusic? = BackgroundMusic.getInstance()

        // The older version's game (PerguntaActivity): its database and the game being played.
        private var _oldDb: com.aldazo.quemquersermilionario.lib.utils.DBAdapter? = null
        @JvmField var PerguntaAtual = 0
        @JvmField var DinheiroAtual = "0"
        @JvmField var isContraRelogio = false
        @JvmField var is5050Disponivel = 0
        @JvmField var isPublicoDisponivel = 0
        @JvmField var isTelefoneDisponivel = 0
        @JvmField var isTrocaDisponivel = 0
        @JvmField var Perguntas: ArrayList<Int>? = null
        @JvmField var PerguntasTroca: ArrayList<Int>? = null
        @JvmField var PerguntasTrocaExtra: ArrayList<Int>? = null
        /** Set by the older sign-up for the twin LoginActivity.java beneath it (not built); v6's login reads its own flag. */
        @JvmField var veioDoRegistoComSucesso = false

        /**
         * The older version's database (utils.DBAdapter, a file of its own), opened on first use, with
         * the questions of a bank updated since they were taken.
         */
        @JvmStatic
        fun OldDB(): com.aldazo.quemquersermilionario.lib.utils.DBAdapter {
            if (_oldDb == null) _oldDb = com.aldazo.quemquersermilionario.lib.utils.DBAdapter(_instance!!).open().atualizaPerguntas()
            return _oldDb!!
        }

        /** The older database when an older screen has opened it (the login they open hands the account on to it). */
        fun OldDBIfOpen() = _oldDb

        /**
         * The older game's questions: of the database's five per difficulty, three are played and the
         * other two are the swap lifeline's. [reload] draws new ones, else only when none are drawn.
         */
        @JvmStatic
        fun getPerguntas(reload: Boolean) {
            if (!reload && Perguntas != null) return
            val drawn = OldDB().getPerguntas().chunked(5)
            Perguntas = ArrayList(drawn.flatMap { it.take(3) })
            PerguntasTroca = ArrayList(drawn.mapNotNull { it.getOrNull(3) })
            PerguntasTrocaExtra = ArrayList(drawn.mapNotNull { it.getOrNull(4) })
        }

        @JvmStatic
        fun getPerguntaAtual(): Pergunta = OldDB().getPergunta(Perguntas!![PerguntaAtual])

        /** The older store's purchase, through Play Billing; the lifelines of a pack are the first word of its title. */
        @JvmStatic
        fun iniciaCompra(activity: Activity, sku: String) = InAppManager.buy(object : InAppManager.InAppDelegate {
            override val activityContext: Activity get() = activity

            override fun onInAppResult(success: Boolean, skuDetails: SkuDetails?) {
                (activity as? AjudasExtraActivity)?.CompraConcluida(success, skuDetails?.title?.trim()?.split(" ")?.get(0)?.toIntOrNull() ?: 0)
            }
        }, sku)

        /** Play Billing answers through its listener (iniciaCompra), not through activity results. */
        @JvmStatic
        fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

        /**
         * The start-up work that may wait for the splash: databases, music, billing, multiplayer.
         * Billing starts once, from InAppManager's companion init block on first use; a second
         * init() would replace the client being connected with one that never connects.
         */
        fun doSlowInit() {
            DB().open()
            Music()
            InAppManager.Companion
            ParseManager.check()
        }

        fun initAnalytics(activity: Activity, isConsentRestricted: Boolean, isConsentGiven: Boolean) {
            if (WMAnalyticsManager.trackerCount() > 0) return
            WMAnalyticsManager.addTracker(WMGAITracker.init(activity, isConsentRestricted, isConsentGiven))
            WMAnalyticsManager.addTracker(WMGameAnalyticsTracker.init(activity, BuildConfig.APPLICATION_ID, BuildConfig.FLAVOR))
            WMAnalyticsManager.addTracker(WMFabricsTracker.init(isConsentRestricted, isConsentGiven))
        }

        fun initAdNetworks(activity: Activity, isConsentRestricted: Boolean, isConsentGiven: Boolean) {
            WMAdManager.setPremium(PreferencesManager.isPremium())
        }
    }

    override fun onCreate() {
        super.onCreate()
        _instance = this
        _db = null
        _oldDb = null
        _currentActivity = null
        WMSecurityManager.key = packageName

        CaocConfig.Builder.create()
                .errorActivity(CrashActivity::class.java)
                .restartActivity(MainScreenActivity::class.java)
                .apply()
        CustomActivityOnCrash.install(this)

        GlobalAPI.apiProvider = ApiProvider
        PreferencesManager.doInit(this)
        CPManager.setAppName(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        isRunningLowOnMemory = level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL
        if (level >= TRIM_MEMORY_UI_HIDDEN) wasInBackground = true
    }

    // The app counts as open while one of its activities is started; the music follows this state.

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        super.onActivityCreated(activity, savedInstanceState)
        PreferencesManager.saveValue("preferences_app_state", "open")
    }

    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
        willStartActivity = false
        _activitiesStarted++
        PreferencesManager.saveValue("preferences_app_state", "open")
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        _currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        if (_currentActivity === activity) _currentActivity = null
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)
        _activitiesStarted--
        if (_activitiesStarted <= 0 && !willStartActivity) {
            _activitiesStarted = 0
            firstRunSinceClose = true
            PreferencesManager.saveValue("preferences_app_state", "closed")
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        super.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        super.onActivityDestroyed(activity)
    }

    /** What the game server's client (pt.synotor.api) asks of the app: where the server is, and this device's player. */
    private object ApiProvider : APIProviderUserExtended, APIProviderQuestions {

        override fun isDebug(): Boolean = BuildConfig.DEBUG

        override fun getApiKey(): String = BuildConfig.APPLICATION_ID

        override fun getApiAppName(): String = BuildConfig.APPLICATION_ID

        override fun getAppPackage(): String = BuildConfig.APPLICATION_ID

        override fun getAppVersion(): String = BuildConfig.VERSION_NAME

        override fun getLanguage(): String = PreferencesManager.getLanguageShort()

        /** The setting qqm.api.url points the app at another server, e.g. a stand-in on this machine. */
        override fun getApiUrl(): String = System.getProperty("qqm.api.url", "https://api.lottery-service.example")

        override fun getApiVersion(): String = "v1"

        override fun getUserId(): Long = PreferencesManager.getUserId()

        override fun getUserName(): String = PreferencesManager.getUserName()

        override fun getPhoto(): String = PreferencesManager.getUserPhoto()

        override fun getCountry(): String = PreferencesManager.getSavedValue("user_prefs_original_locale_config_country", "")

        override fun getPremium(): String = PreferencesManager.isPremiumString()

        override fun getRegion(): String = PreferencesManager.getRegion()

        override fun getHasRoot(): Boolean = Utils.isDeviceRooted()

        /** Question stats and likes go by SyncQuestionStatsTask, not with the user's sync. */
        override fun getSyncAll(): Boolean = false

        override fun getCheatPost(): String? = null

        /** SyncUserTask applies the answer itself (Stats.resetOnlineStats drops the games sent). */
        override fun completedSync() {}

        override fun getAchievements(): List<Int> {
            val achievements = PreferencesManager.getUserAchievements()
            return (0 until achievements.length()).map { achievements.getInt(it) }
        }

        override fun getLevel(): Long? = Stats.getCurrentLevel().toLong()

        override fun getInApps(): List<IInApp> = emptyList()

        override fun getGames(): List<IGame> = DB().getAllGames()

        override fun getHistory(): List<IHistory> = emptyList()

        override fun getLifelines(): List<ILifeline> = emptyList()

        override fun getOrders(): List<IOrder> = emptyList()

        override fun getEventProgress(): List<IEventProgress> = emptyList()

        override fun getExtraInfo(): String? = null

        /** v7's player's gold: when it is this user's, or when v6 has no login (a sign-up, a login of v7's). */
        override fun getGoldBars(): Long? = V7App._user?.takeIf { it.id == getUserId() || !PreferencesManager.hasLogin() }?.goldBars

        override fun getQuestion(id: Long): IQuestionAPI = DB().getQuestion(id.toInt(), false)

        override fun questionRatings(): List<IQuestionRating> = QuestionRating.getAllForUser(PreferencesManager.getUserId())

        override fun questionStats(): List<IQuestionStatsAPI> = DB().getQuestionStatsV2()
    }

    // The cross-promotion library.

    override fun moreGames(activity: Activity) {
        activity.startActivity(Intent(activity, CrossPromotionActivity::class.java))
    }

    override fun onCPDialogShow() {
        WMAnalyticsManager.sendEvent("CrossPromotion", "Show")
    }

    override fun onCPDialogDownloadClicked(market_url: String) {
        WMAnalyticsManager.sendEvent("CrossPromotion", "Download", market_url)
    }

    override fun getNumberOfGames(): Long = PreferencesManager.getNumberOfGames().toLong()

    /** The debug screen's override of the cross-promotion rule. */
    override fun hasCustomCPRules(): Boolean = Constants.CP_OVERRIDE

    /** With the override: the games listed, the last one also as a period (as RemoveAdsDialog's override). */
    override fun shouldShowCPPopUp(): Boolean {
        val games = getNumberOfGames()
        val values = Constants.CP_OVERRIDE_VALUES
        if (games <= 0 || values.isEmpty()) return false
        return values.contains(games) || games > values.last()!! && games % values.last()!! == 0L
    }

    override fun getAppContext(): Context = this

    override fun getAppName(): String = getString(R.string.appName)
}
