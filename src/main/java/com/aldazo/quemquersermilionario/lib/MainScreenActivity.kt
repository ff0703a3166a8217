/*
 * Runs the app's main menu screen: it sets the layout, sends every button tap through one onClick
 * dispatcher to a navigation handler, and shows the player's name and score. Control runs from
 * onCreate into doPostCreateInit, which sets the main image, the gift view and the listeners, and
 * from onResume into doPostResume. doPostResume handles the snow and gift, refreshes the login
 * info, runs one-off achievement and region steps and an update check, and on later resumes shows
 * a remove-ads dialog or a cross-promotion. onPause pauses the snow view, and doOrientationChanges
 * re-runs the create, refresh and resume steps against a freshly set layout. The fields isSnowing,
 * isGiftVisible and snowFlakeView carry the seasonal state between these passes.
 */
package com.aldazo.quemquersermilionario.lib

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.IdRes

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.ISyncTaskDelegate
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.popup.RateGameDialog
import com.aldazo.quemquersermilionario.lib.popup.RemoveAdsDialog
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.SnowFlakeView
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.synotor.wmanalytics.WMAnalyticsManager
import com.synotor.wmcrosspromotion.CPManager

import pt.synotor.api.nodes.sync.SyncObject

class MainScreenActivity : SuperActivity(), View.OnClickListener, ISyncTaskDelegate,
    RateGameDialog.RateGameDialogDelegate {
    /**
     * Both onCreate and doOrientationChanges pass this to setContentView, so both build the same
     * view tree.
     */
    override val layoutId: Int
        protected get() = R.layout.activity_ecra_principal
    /**
     * Set true when doChristmasStuff reveals the gift and false once it is opened;
     * doPostCreateInit reads it so a layout rebuilt after rotation shows a gift that was still
     * unopened.
     */
    private var isGiftVisible = false
    /**
     * Guards against adding more than one SnowFlakeView to the current layout; doPostCreateInit
     * resets it for each new layout.
     */
    private var isSnowing = false
    /**
     * Stays null until the first resume where Utils.isChristmas() is true, so pause and resume
     * calls on it are null-checked.
     */
    private var snowFlakeView: SnowFlakeView? = null

    /**
     * True only until the first onPause, so the remove-ads or promotion step in doPostResume is
     * skipped on the resume right after creation.
     */
    private var firstResume = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(layoutId)

        doPostCreateInit()
    }

    override fun onResume() {
        super.onResume()
        doPostResume()
    }

    override fun onPause() {
        super.onPause()
        doPostPause()
        // Cleared after the pause work, so every resume after this one counts as a later resume.
        firstResume = false
    }

    // Habituais listeners dos botoes, etc
    override fun onClick(v: View) {
        // Ids not listed are ignored; the profile button and the player info row both lead to the
        // same handler.
        when (v.id) {
            R.id.newGameButton -> doButtonNewGame()
            R.id.rankingButton -> doButtonRanking()
            R.id.userProfileButton, R.id.playerInfoContainerTableRow -> doButtonProfile()
            R.id.storeImageButton -> doButtonStore()
            R.id.moreGamesImageButton -> doButtonMoreApps()
            R.id.questionFactoryImageButton -> doButtonQuestionFactory()
            R.id.settingsImageButton -> doButtonSettings()
            ID_DEBUG_BUTTON -> startActivity(Intent(this@MainScreenActivity, DebugActivity::class.java))
        }
    }

    /**
     * Re-applies the localized labels and re-reads the player info. doOrientationChanges calls it
     * after rebuilding the layout.
     */
    override fun refreshView() {
        updateStrings()
        setUpLogin()
    }

    @SuppressLint("SetTextI18n")
    private fun doPostCreateInit() {
        // The layout was just set, so any SnowFlakeView added earlier is not in it; the reset lets
        // doChristmasStuff add a new one.
        isSnowing = false

        val root: RelativeLayout = findViewById(R.id.rl_ecraPrincipal)
        val imageView: ImageView = findViewById(R.id.mainImageView)
        // The drawable is picked by name, with the seasonal image used only when
        // Utils.isChristmas() is true.
        imageView.setImageResource(App.getMyDrawable(if (Utils.isChristmas()) "img_principal_xmas" else "img_principal"))

        val imageViewPrenda: View = findViewById(R.id.img_prenda)

        // The view was just inflated, so both its visibility and its click listener must be
        // restored here from isGiftVisible.
        imageViewPrenda.visibility = if (!isGiftVisible) View.INVISIBLE else View.VISIBLE
        if (isGiftVisible) {
            imageViewPrenda.setOnClickListener { v -> doButtonGivePresent(v) }
        }

        setListeners()
    }

    private fun doPostResume() {
        doChristmasStuff()
        // Runs on every resume, so the name and score are re-read each time the screen comes back
        // to the front.
        setUpLogin()

        // Check achievements if first time running after update/install
        if (App.shouldCheckLoginAchievement) {
            // The flag is cleared before the check, so the check runs once until App sets the flag
            // again.
            App.shouldCheckLoginAchievement = false
            AchievementsManager.checkAchievements(this)
        }

        if (PreferencesManager.canShowGameRegionPopUp()) {
            // Marked as shown before the region is set, so this block runs at most once; a
            // language "pt" and a locale "PT" would give the key "pt_PT".
            PreferencesManager.setDidShowGameRegionPopUp(true)
            PreferencesManager.setRegionBasedOnLanguage(PreferencesManager.getOriginalLocaleLanguage() + "_" + PreferencesManager.getOriginalLocale())
        }

        shouldCheckForUpdate()

        if (snowFlakeView != null) {
            snowFlakeView!!.resume()
        }

        // On later resumes the remove-ads dialog takes priority, and clearing its flag first stops
        // it from reappearing on the next resume. The cross-promotion runs only when that dialog
        // is not shown and the user is not premium.
        if (!firstResume) {
            if (RemoveAdsDialog.shouldShow()) {
                RemoveAdsDialog.setShouldTryShow(false)
                RemoveAdsDialog(this@MainScreenActivity).showDialog(this@MainScreenActivity)
            } else if (!PreferencesManager.isPremium()) {
                CPManager.showPromotionIfNeeded(this@MainScreenActivity, PreferencesManager.getLanguageShort())
            }
        }
    }

    /**
     * Also used by doBeforeOrientationChanges, so the snow animation stops before the layout is
     * replaced.
     */
    private fun doPostPause() {
        if (snowFlakeView != null) {
            snowFlakeView!!.pause()
        }
    }

    /**
     * The casts assume the three text buttons are TextViews; the four image buttons only get
     * content descriptions.
     */
    private fun updateStrings() {
        (findViewById<View>(R.id.newGameButton) as TextView).text =
            App.getLocalizedString(R.string.newGame)
        (findViewById<View>(R.id.rankingButton) as TextView).text =
            App.getLocalizedString(R.string.ranking)
        (findViewById<View>(R.id.userProfileButton) as TextView).text =
            App.getLocalizedString(R.string.profile)

        findViewById<View>(R.id.storeImageButton).contentDescription =
            App.getLocalizedString(R.string.extraLifelines)
        findViewById<View>(R.id.moreGamesImageButton).contentDescription =
            App.getLocalizedString(R.string.moreGames)
        findViewById<View>(R.id.questionFactoryImageButton).contentDescription =
            App.getLocalizedString(R.string.questionsFactory)
        findViewById<View>(R.id.settingsImageButton).contentDescription =
            App.getLocalizedString(R.string.settings)
    }

    /**
     * Every listener is this activity, so each id added here needs a matching branch in onClick.
     */
    private fun setListeners() {
        findViewById<View>(R.id.playerInfoContainerTableRow).setOnClickListener(this)

        findViewById<View>(R.id.newGameButton).setOnClickListener(this)
        findViewById<View>(R.id.rankingButton).setOnClickListener(this)
        findViewById<View>(R.id.userProfileButton).setOnClickListener(this)

        findViewById<View>(R.id.storeImageButton).setOnClickListener(this)
        findViewById<View>(R.id.moreGamesImageButton).setOnClickListener(this)
        findViewById<View>(R.id.questionFactoryImageButton).setOnClickListener(this)
        findViewById<View>(R.id.settingsImageButton).setOnClickListener(this)
    }


    /* Christmas Stuff */
    private fun doChristmasStuff() {
        if (Utils.isChristmas()) {
            // The snow view is created once per layout and added to the root layout.
            if (!isSnowing) {
                isSnowing = true
                snowFlakeView = SnowFlakeView(this)
                val root: RelativeLayout = findViewById(R.id.rl_ecraPrincipal)
                root.addView(snowFlakeView)
            }

            val giftImageView = findViewById<View>(R.id.img_prenda)
            // The gift is revealed only when it is not already shown and Utils.canGivePresent()
            // allows it. isGiftVisible is set at once so that a rebuilt layout also shows it.
            if (giftImageView.visibility != View.VISIBLE && Utils.canGivePresent()) {
                isGiftVisible = true

                // The Handler takes the calling thread's looper, so the posted block runs later on
                // the same thread, after the current resume work.
                val handler = Handler()
                handler.post {
                    val giftView = findViewById<View>(R.id.img_prenda)
                    giftView.setOnClickListener { v -> doButtonGivePresent(v) }

                    // Gradually increase size
                    giftView.scaleX = 0f
                    giftView.scaleY = 0f
                    // Both scales are zeroed before the view becomes visible, so it never shows at
                    // full size before growing.
                    giftView.visibility = View.VISIBLE

                    // Growth starts 1500 ms after start() and lasts 500 ms. With the default
                    // ease-in-out curve, the scale is 0.5 at 250 ms into the growth and 1 at about
                    // 2000 ms after posting.
                    val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
                    valueAnimator.duration = 500
                    valueAnimator.repeatCount = 0
                    valueAnimator.startDelay = 1500
                    valueAnimator.addUpdateListener { animation ->
                        val value = animation.animatedValue as Float
                        giftView.scaleX = value
                        giftView.scaleY = value
                    }

                    valueAnimator.start()

                    // The bells play 1000 ms after the block runs, before the growth starts.
                    // App.Music() may return null, hence the safe call.
                    handler.postDelayed({
                        val mp = App.Music()
                        mp?.playSoundEffect(R.raw.gift_bells)
                    }, 1000)

                }
            }
        }
    }
    /* END - Christmas Stuff */

    /*
     * Efectua os checkups, por ex, se a pessoa tem login, etc...
     */
    fun setUpLogin() {
        val userImage: LetterImageView = findViewById(R.id.userPictureImageView)
        Utils.setImageOnView(
            userImage,
            resources.getDimensionPixelSize(R.dimen.userImageViewMainScreenSize)
        )

        // The value from GameManager.getScore(true) is shown as-is in the points view.
        val pontos = GameManager.getScore(true)

        // Ajusta o nome
        (findViewById<View>(R.id.userNameTextView) as TextView).text =
            if (PreferencesManager.hasLogin())
                // A logged-in user sees the stored name; otherwise the localized word for "you" is
                // shown.
                PreferencesManager.getUserName() else
                App.getLocalizedString(R.string.you)

        (findViewById<View>(R.id.totalPointsTextView) as TextView).text = pontos
    }

    @Synchronized
    internal fun doButtonGivePresent(view: View?) {
        // The first accepted tap hides the view and removes its listener. A second tap then finds
        // it not VISIBLE and returns, so each shown gift is opened once.
        if (view == null || view.visibility != View.VISIBLE) {
            return
        }

        view.setOnClickListener(null)
        view.visibility = View.GONE
        isGiftVisible = false

        // Track this
        WMAnalyticsManager.sendEvent(
            "Christmas",
            "Open present",
            "-"
        )

        Utils.setPresentGiven()

        // In each call here, the number given to PopUp.show equals the highest button index that
        // is then set.
        PopUp.show(this, 1)
        PopUp.setMessage(App.getLocalizedString(R.string.merryChristmas) + "\n" + App.getLocalizedString(R.string.hereYouHaveAnExtraLifeline))
        PopUp.setButtonTextAndListener(
            "OK",
            { PopUp.hide() }, 1
        )
    }

    // Procedimento para inicialização do modoRanking
    private fun doButtonRanking() {

        // Verifica a ligação a internet
        val resposta = TestConnection.test()

        // The ranking screen opens only when TestConnection.test() returns true; otherwise an
        // error popup with one OK button is shown.
        if (resposta) {
            startActivity(Intent(this@MainScreenActivity, RankingActivity::class.java))
        } else {
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.errorNoInternet))
            PopUp.setButtonTextAndListener(
                App.getLocalizedString(R.string.ok),
                { PopUp.hide() }, 1
            )
        }
    }

    //modoquesou
    private fun doButtonProfile() {
        // ProfileActivity reads these static fields, so they must be set before the activity
        // starts.
        ProfileActivity.isSelf = true
        ProfileActivity.user = null

        startActivity(Intent(this@MainScreenActivity, ProfileActivity::class.java))
    }

    //modoloja
    private fun doButtonStore() {
        startActivity(Intent(this@MainScreenActivity, StoreActivity::class.java))
    }

    //mais apps
    private fun doButtonMoreApps() {
        startActivity(Intent(this@MainScreenActivity, CrossPromotionActivity::class.java))
    }

    // Procedimento para inicializacao do modo settings
    override fun doButtonSettings() {
        startActivity(Intent(this@MainScreenActivity, SettingsActivity::class.java))
    }

    // Procedimento para inicializacao da fabrica de perguntas
    private fun doButtonQuestionFactory() {
        // The checks run in order: banned users are stopped first, then users who are not logged
        // in, who get Login and Close buttons.
        if (!PreferencesManager.getUserCanSendQuestionsFactory()) {
            // User banned from Question Factory, setup popup
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.banned))
            PopUp.setButtonTextAndListener(
                App.getLocalizedString(R.string.ok),
                {
                    MediaUtils.playClick()
                    PopUp.hide()
                }, 1
            )
        } else if (!PreferencesManager.hasLogin()) {
            // User needs to be logged to read/send questions
            PopUp.show(this, 2)
            PopUp.setMessage(App.getLocalizedString(R.string.needLogin))
            PopUp.setButtonTextAndListener(
                App.getLocalizedString(R.string.login),
                {
                    MediaUtils.playClick()
                    PopUp.hide()
                    startActivity(Intent(this@MainScreenActivity, LoginActivity::class.java))
                }, 1
            )

            PopUp.setButtonTextAndListener(
                App.getLocalizedString(R.string.close),
                {
                    MediaUtils.playClick()
                    PopUp.hide()
                }, 2
            )
        } else {
            // Everything OK, continue
            QuestionFactoryActivity.shouldReload = true
            // shouldReload is set before starting, so the question factory screen reloads its data
            // on arrival.
            startActivity(Intent(this@MainScreenActivity, QuestionFactoryActivity::class.java))
        }
    }

    /**
     * Override onPrepareOptionsMenu - Começa nas settings
     *
     * @param menu - Elemento
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Preparing the options menu opens settings instead of showing a menu, and returning true
        // reports that it was handled.
        doButtonSettings()
        return true
    }

    override fun onTaskFinished(success: Boolean, obj: SyncObject?) {
        // A failed sync leaves the screen as it is; a successful one re-reads the name and score.
        if (success) {
            setUpLogin()
        }
    }

    override fun onRateGameDialogClose() {
    }

    override fun doBeforeOrientationChanges() {
        doPostPause()
    }

    override fun doOrientationChanges(isPortrait: Boolean) {
        // Mirrors the create-then-resume order of a new activity on the freshly set layout;
        // refreshView runs in between to restore the localized labels.
        setContentView(layoutId)

        doPostCreateInit()
        refreshView()
        doPostResume()
    }

    companion object {

        /**
         * onClick compares view ids against this value to open DebugActivity.
         */
        @SuppressLint("ResourceType")
        @IdRes
        private var ID_DEBUG_BUTTON = 2
    }
}
