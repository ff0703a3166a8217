/*
 * Settings screen that reads stored preferences into its controls and writes each change straight
 * back through PreferencesManager. buildLayout inflates the layout, picks either the accessible
 * plain SeekBars or the DiscreteSeekBars depending on Utils.isVoiceOverActive, wires every click,
 * check and progress callback to this activity, and then fills the login, language and
 * question-scope sections. setUpLogin, buildLanguageSection and buildScopeSection are rerun from
 * onResume, refreshView, task callbacks and language changes, so they must stay safe to call
 * repeatedly. Facebook login goes through a FacebookManager that lives from buildLayout until
 * onDestroy, and login or logout results come back through onFacebookLoginResult and
 * onTaskFinished.
 */
package com.aldazo.quemquersermilionario.lib

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.GridView
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IFacebookLoginDelegate
import com.aldazo.quemquersermilionario.lib.interfaces.ISyncTaskDelegate
import com.aldazo.quemquersermilionario.lib.objetos.WMCPLanguage
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.task.LoginTask
import com.aldazo.quemquersermilionario.lib.task.LogoutTask
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.FacebookManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.widget.LoginButton
import com.synotor.wmanalytics.WMAnalyticsManager

import java.util.ArrayList
import java.util.Locale

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar
import org.json.JSONArray

import pt.synotor.api.nodes.sync.SyncObject

/**
 * The activity is its own listener for clicks, check boxes, both seek bar types, the Facebook
 * login callbacks and sync tasks, so each shared callback tells controls apart by view id.
 */
class SettingsActivity : SuperActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, IFacebookLoginDelegate, ISyncTaskDelegate, DiscreteSeekBar.OnProgressChangeListener {

    /**
     * Used both by the base class and by buildLayout, which calls setContentView with it again on
     * every orientation change.
     */
    override val layoutId: Int
        get() = R.layout.activity_definicoes
    /**
     * Created on the first buildLayout and kept across later rebuilds because of the null check;
     * onDestroy releases it and sets it back to null.
     */
    private var _facebookManager: FacebookManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildLayout()
    }

    /**
     * Rebuilds the whole screen from preferences, so calling it again, as doOrientationChanges
     * does, drops the old views and rewires every listener.
     */
    private fun buildLayout() {
        setContentView(layoutId)
        val confirmAnswerCheckBox = findViewById<View>(R.id.confirmAnswerCheckBox) as CheckBox
        val vibrationCheckBox = findViewById<View>(R.id.vibrationCheckBox) as CheckBox
        confirmAnswerCheckBox.isChecked = PreferencesManager.shouldCheckAnswer()
        vibrationCheckBox.isChecked = PreferencesManager.canVibrate()
        confirmAnswerCheckBox.setOnCheckedChangeListener(this)
        vibrationCheckBox.setOnCheckedChangeListener(this)
        val backgroundSeekBarBlind = findViewById<View>(R.id.backgroundSeekBarBlind) as SeekBar
        val gameSoundsSeekBarBlind = findViewById<View>(R.id.gameSoundsSeekBarBlind) as SeekBar

        val backgroundSeekBar = findViewById<View>(R.id.backgroundMusicSeekBar) as DiscreteSeekBar
        val gameSoundsSeekBar = findViewById<View>(R.id.gameSoundsSeekBar) as DiscreteSeekBar
        // Only one pair of seek bars is shown: when the accessibility check is true the plain
        // SeekBars stay visible and the discrete ones are hidden, otherwise the reverse.
        val voiceOverActive = Utils.isVoiceOverActive()
        backgroundSeekBar.visibility = if (voiceOverActive)
            View.GONE
        else
            View.VISIBLE
        gameSoundsSeekBar.visibility = if (voiceOverActive)
            View.GONE
        else
            View.VISIBLE
        backgroundSeekBarBlind.visibility = if (voiceOverActive)
            View.VISIBLE
        else
            View.GONE
        gameSoundsSeekBarBlind.visibility = if (voiceOverActive)
            View.VISIBLE
        else
            View.GONE
        // Only the visible pair gets its starting value and a listener, so progress from the
        // hidden pair never reaches the preferences.
        if (Utils.isVoiceOverActive()) {
            // Stored volumes are fractions turned into 0 to 100 progress, for example 0.75 becomes
            // 75; toInt truncates, so 0.555 becomes 55.
            backgroundSeekBarBlind.progress = (PreferencesManager.getMusicVolume() * 100).toInt()
            gameSoundsSeekBarBlind.progress = (PreferencesManager.getSoundVolume() * 100).toInt()
            backgroundSeekBarBlind.setOnSeekBarChangeListener(this)
            gameSoundsSeekBarBlind.setOnSeekBarChangeListener(this)
        } else {
            backgroundSeekBar.progress = (PreferencesManager.getMusicVolume() * 100).toInt()
            gameSoundsSeekBar.progress = (PreferencesManager.getSoundVolume() * 100).toInt()
            backgroundSeekBar.setOnProgressChangeListener(this)
            gameSoundsSeekBar.setOnProgressChangeListener(this)
        }
        setListeners()
        if (_facebookManager == null) {
            _facebookManager = FacebookManager(this)
        }
        // The visible facebookLoginButton forwards its taps to this LoginButton through
        // doButtonFacebookLogin, so the manager must be attached to it before any tap.
        _facebookManager!!.onCreate(findViewById<View>(R.id.facebookRealLoginButton) as LoginButton)
        setUpLogin()
        buildLanguageSection()
        buildScopeSection()

    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the achievement check, so the check runs once for each time
        // the flag is set.
        if (App.shouldCheckLoginAchievement) {
            App.shouldCheckLoginAchievement = false
            AchievementsManager.checkAchievements(this)
        }
        setUpLogin()
    }

    /**
     * Login results must reach the FacebookManager, so this relies on the manager created in
     * buildLayout.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        _facebookManager!!.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onDestroy() {
        super.onDestroy()
        _facebookManager!!.onDestroy()
        _facebookManager = null
    }

    private fun setListeners() {
        findViewById<View>(R.id.updateQuestionsButton).setOnClickListener(this)
        findViewById<View>(R.id.logoutButton).setOnClickListener(this)
        findViewById<View>(R.id.btn_avaliarApp).setOnClickListener(this)
        findViewById<View>(R.id.btn_enviarMail).setOnClickListener(this)
        findViewById<View>(R.id.backImageButton).setOnClickListener(this)
        findViewById<View>(R.id.facebookLoginButton).setOnClickListener(this)
        findViewById<View>(R.id.userPictureImageView).setOnClickListener(this)
        findViewById<View>(R.id.moreGamesContainer).setOnClickListener(this)
        findViewById<View>(R.id.dataPreferencesButton).setOnClickListener(this)
    }

    /**
     * Relabels every text and accessibility description in the current language, then rebuilds the
     * login, language and scope sections, whose contents also depend on the language.
     */
    override fun refreshView() {
        (findViewById<View>(com.aldazo.quemquersermilionario.millonario.lite.R.id.screenTitleTextView) as TextView).text = App.getLocalizedString(R.string.settings)
        (findViewById<View>(R.id.updateQuestionsTitleTextView) as TextView).text = App.getLocalizedString(R.string.questions)
        (findViewById<View>(R.id.updateQuestionsLabelTextView) as TextView).text = App.getLocalizedString(R.string.downloadQuestions)
        (findViewById<View>(R.id.updateQuestionsButton) as TextView).text = App.getLocalizedString(R.string.update)
        (findViewById<View>(R.id.txt_tituloMusicaSons) as TextView).text = App.getLocalizedString(R.string.gameOptions)
        (findViewById<View>(R.id.soundLabelTextView) as TextView).text = App.getLocalizedString(R.string.sound)
        (findViewById<View>(R.id.backgroundMusicLabelTextView) as TextView).text = App.getLocalizedString(R.string.music)
        (findViewById<View>(R.id.checkAnswerLabelTextView) as TextView).text = App.getLocalizedString(R.string.confirmAnswer)
        (findViewById<View>(R.id.checkVibrationLabelTextView) as TextView).text = App.getLocalizedString(R.string.vibration)
        (findViewById<View>(R.id.txt_tituloOutrosIdiomas) as TextView).text = App.getLocalizedString(R.string.otherLanguages)
        (findViewById<View>(R.id.txt_tituloscopeOfQuestions) as TextView).text = App.getLocalizedString(R.string.questions)
        (findViewById<View>(R.id.txt_tituloFeedback) as TextView).text = App.getLocalizedString(R.string.feedback)
        (findViewById<View>(R.id.feedbackIntroLabelTextView) as TextView).text = App.getLocalizedString(R.string.introFeedback)
        (findViewById<View>(R.id.btn_avaliarApp) as TextView).text = App.getLocalizedString(R.string.rate)
        (findViewById<View>(R.id.btn_enviarMail) as TextView).text = App.getLocalizedString(R.string.support)
        (findViewById<View>(R.id.moreGamesButton) as TextView).text = App.getLocalizedString(R.string.moreGames)
        (findViewById<View>(R.id.dataPreferencesButton) as TextView).text = App.getLocalizedString(R.string.termsAndConditions)

        findViewById<View>(R.id.confirmAnswerCheckBox).contentDescription = App.getLocalizedString(R.string.confirmAnswer)
        findViewById<View>(R.id.backImageButton).contentDescription = App.getLocalizedString(R.string.back)
        findViewById<View>(R.id.facebookLoginButton).contentDescription = App.getLocalizedString(R.string.loginFacebook)
        findViewById<View>(R.id.gameSoundsSeekBarBlind).contentDescription = App.getLocalizedString(R.string.sound)
        findViewById<View>(R.id.backgroundSeekBarBlind).contentDescription = App.getLocalizedString(R.string.music)
        // The update button is read aloud as the section title, the label and the button text
        // joined with spaces.
        findViewById<View>(R.id.updateQuestionsButton).contentDescription = App.getLocalizedString(R.string.questions) + " " + App.getLocalizedString(R.string.downloadQuestions) + " " + App.getLocalizedString(R.string.update)
        setUpLogin()
        buildLanguageSection()
        buildScopeSection()

    }

    /**
     * Rebuilds the user area from stored login state; it is called after every event that can
     * change that state.
     */
    fun setUpLogin() {
        val hasFacebookLogin = PreferencesManager.hasFacebookLogin()
        val userIsLogged = PreferencesManager.hasLogin()
        // When no Facebook login is stored but the SDK button text still contains "out", meaning
        // it offers a log out, the SDK session is closed so the two stay in step.
        if (!hasFacebookLogin && (findViewById<View>(R.id.facebookRealLoginButton) as LoginButton).text.toString().lowercase(Locale.ENGLISH).contains("out")) {
            LoginManager.getInstance().logOut()
        }
        // A logged-in user sees the stored name, everyone else the localized word for "you".
        val user = if (userIsLogged) PreferencesManager.getUserName()
        else App.getLocalizedString(R.string.you)
        (findViewById<View>(R.id.userNameTextView) as TextView).text = user
        (findViewById<View>(R.id.logoutButton) as TextView).text = App.getLocalizedString(if (userIsLogged)
            R.string.logout
        else
            R.string.login)
        // The description joins the name and the button text with no separator.
        findViewById<View>(R.id.logoutButton).contentDescription = user + App.getLocalizedString(if (userIsLogged)
            R.string.logout
        else
            R.string.login)
        Utils.setImageOnView(findViewById<View>(R.id.userPictureImageView) as LetterImageView, resources.getDimensionPixelSize(R.dimen.image_height_medium))
        // The Facebook link button is visible only for a user who is logged in but has no Facebook
        // login; it is hidden for guests and for users already linked.
        if (!userIsLogged) {
            findViewById<View>(R.id.facebookLoginButton).visibility = View.INVISIBLE
        } else if (!hasFacebookLogin) {
            findViewById<View>(R.id.facebookLoginButton).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.facebookLoginButton).visibility = View.INVISIBLE
        }
    }

    /**
     * Shows a grid of flags, one for each language, or hides the whole section when the stored
     * list is null or empty.
     */
    private fun buildLanguageSection() {
        var scopeOfQuestionsArrayList: ArrayList<WMCPLanguage>? = App.DB().crossPromotionAppsLangs
        if (scopeOfQuestionsArrayList == null) {
            scopeOfQuestionsArrayList = ArrayList()
        }
        if (scopeOfQuestionsArrayList.size == 0) {
            findViewById<View>(R.id.ll_outrosIdiomas).visibility = View.GONE
        } else {
            // The adapter sorts the list again by innerLanguage in its init block, so that order
            // replaces this one.
            scopeOfQuestionsArrayList.sortWith { o1, o2 -> o1.language!!.compareTo(o2.language!!) }
            findViewById<View>(R.id.ll_outrosIdiomas).visibility = View.VISIBLE
            val gridContacts = findViewById<View>(R.id.gridview_idiomas) as GridView
            // Five flags per row; the grid is not focusable, so focus and taps go to the rows,
            // which have their own click listener.
            gridContacts.numColumns = 5
            gridContacts.adapter = CrossPromotionLangAdapter(scopeOfQuestionsArrayList)
            gridContacts.isFocusable = false
        }

    }

    /**
     * The region picker appears only for languages other than English that have regions in
     * PreferencesManager.
     */
    private fun buildScopeSection() {
        val myLang = PreferencesManager.getLanguageShort()
        if (myLang == "en" || !PreferencesManager.hasRegions(myLang)) {
            findViewById<View>(R.id.ll_scopeOfQuestions).visibility = View.GONE
        } else {
            findViewById<View>(R.id.ll_scopeOfQuestions).visibility = View.VISIBLE
            val gridScopeOfQuestions = findViewById<View>(R.id.gridview_scopeOfQuestions) as GridView
            gridScopeOfQuestions.numColumns = 3
            // The same GAME_REGIONS array that the adapter's onClick indexes, so grid positions
            // and regions line up.
            gridScopeOfQuestions.adapter = QuestionScopeAdapter(PreferencesManager.GAME_REGIONS)
            gridScopeOfQuestions.isFocusable = false
        }

    }

    /**
     * Both check boxes share this callback; the view id decides which preference takes the new
     * value.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, b: Boolean) {
        MediaUtils.playClick()
        if (buttonView.id == R.id.confirmAnswerCheckBox) {
            PreferencesManager.setShouldCheckAnswer(b)
        } else if (buttonView.id == R.id.vibrationCheckBox) {
            PreferencesManager.setShouldVibrate(b)
        }
    }

    /**
     * Opens the store listing of this package; if no app can handle the market link, the error is
     * only logged.
     */
    fun doButtonRateApp() {
        MediaUtils.playClick()

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=" + packageName)
        intent.putExtra("turn_music_off_please", true)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun doButtonConsent() {
        Utils.openUrl(this, "https://company.example/privacy-policy-terms-services/")
    }

    /**
     * Builds a support e-mail whose body lists device, app and account details for diagnosis.
     */
    fun doButtonSendMail() {
        MediaUtils.playClick()
        val emailSubject = App.getLocalizedString(R.string.emailAppName) + " - " + App.getLocalizedString(R.string.support)
        // If the package lookup throws, the text "NaN" is sent instead of the version number.
        val appVersionCode = try {
            "" + packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: Exception) {
            e.printStackTrace()
            "NaN"
        }

        val appVersionName = try {
            "" + packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
            "NaN"
        }
        // Users who are not logged in are reported as "-" for both id and name.
        var id = "-"
        var name = "-"
        if (PreferencesManager.hasLogin()) {
            id = "" + PreferencesManager.getUserId()
            name = PreferencesManager.getUserName()
        }
        val model = Build.MANUFACTURER + " (" + Build.MODEL + ")"
        // The nine leading newlines leave empty room above the diagnostic block for the user's own
        // message.
        val emailText = "\n\n\n\n\n\n\n\n\n" +
                "App Name: " + App.getLocalizedString(R.string.emailAppName) + " \n" +
                "Model: " + model + " \n" +
                "System Version: " + Build.VERSION.SDK_INT + " \n" +
                "Language: " + Locale.getDefault().displayLanguage + " \n" +
                "Country: " + resources.configuration.locale.displayCountry + " \n" +
                "Accessibility: " + (if (Utils.isVoiceOverActive()) "YES" else "NO") + " \n" +
                "App Version: " + appVersionName + " (" + appVersionCode + ")" + " \n" +
                "DB Version: " + PreferencesManager.getOnlineVersion() + " \n" +
                "User id: " + id + " \n" +
                "User name: " + name + " \n" +
                "Premium: " + PreferencesManager.isPremiumString() + "\n"
        val i = Intent(Intent.ACTION_SEND)
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        i.putExtra(Intent.EXTRA_TEXT, emailText)
        i.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        i.type = "vnd.android.cursor.dir/email"
        i.putExtra("turn_music_off_please", true)
        // The chooser has no title; the system shows its own list of apps that can send the
        // message.
        val emailintent = Intent.createChooser(i, null)

        startActivity(emailintent)
    }

    /**
     * Runs an update check only when TestConnection.test passes; otherwise a one-button popup
     * reports that there is no internet.
     */
    fun doButtonUpdateDatabase() {
        MediaUtils.playClick()
        if (TestConnection.test()) {
            startUpdateCheck(true)
        } else {
            // The 1 passed to show matches the single button filled in slot 1 below; the
            // two-button popups pass 2 and fill slots 1 and 2.
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.errorNoInternet))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
        }
    }

    /**
     * For a guest the button opens the login screen; for a logged-in user it asks to confirm
     * before logging out.
     */
    fun doButtonLogout() {
        MediaUtils.playClick()
        if (!PreferencesManager.hasLogin()) {
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            PopUp.show(this, 2)
            PopUp.setMessage(App.getLocalizedString(R.string.confirmLogout))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.yes), {
                MediaUtils.playClick()
                PopUp.hide()
                // The stored photo is cleared before the logout task starts; the task receives
                // this activity, which implements ISyncTaskDelegate.
                PreferencesManager.setUserPhoto("")
                LogoutTask(this@SettingsActivity).execute()
            }, 1)
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.no), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 2)
        }
        // This runs right after the popup opens, before the user answers, so it shows the state
        // from before the logout.
        setUpLogin()
    }

    /**
     * Opens the user's own profile; taps from guests are ignored.
     */
    fun doButtonProfile() {
        if (PreferencesManager.hasLogin()) {
            MediaUtils.playClick()
            // ProfileActivity reads these static fields, so they must be set before startActivity.
            ProfileActivity.isSelf = true
            ProfileActivity.user = null
            startActivity(Intent(this, ProfileActivity::class.java))
        }
    }

    /**
     * When no Facebook login is stored but the SDK button would log out, the SDK session is closed
     * first, so the forwarded click starts a new login.
     */
    private fun doButtonFacebookLogin() {
        MediaUtils.playClick()
        val fbLoginButton = findViewById<View>(R.id.facebookRealLoginButton) as LoginButton
        if (!PreferencesManager.hasFacebookLogin()) {
            val logoutFromFacebook = fbLoginButton.text.toString().lowercase(Locale.ENGLISH).contains("out")
            if (logoutFromFacebook) {
                LoginManager.getInstance().logOut()
            }
        }
        fbLoginButton.performClick()
    }

    fun doButtonMoreGames() {
        startActivity(Intent(this, CrossPromotionActivity::class.java))
    }

    /**
     * Sends each registered button to its handler; ids not listed are ignored.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.btn_avaliarApp -> doButtonRateApp()
            R.id.btn_enviarMail -> doButtonSendMail()
            R.id.updateQuestionsButton -> doButtonUpdateDatabase()
            R.id.logoutButton -> doButtonLogout()
            R.id.backImageButton -> doButtonBack()
            R.id.facebookLoginButton -> doButtonFacebookLogin()
            R.id.moreGamesContainer -> doButtonMoreGames()
            R.id.dataPreferencesButton -> doButtonConsent()
            R.id.userPictureImageView -> doButtonProfile()
        }
    }

    /**
     * A failed task clears both the local login and the Facebook SDK session; a successful one
     * checks achievements. Both paths refresh the user area.
     */
    override fun onTaskFinished(success: Boolean, syncObject: SyncObject?) {
        if (!success) {
            App.DB().logout()
            LoginManager.getInstance().logOut()
        } else {
            AchievementsManager.checkAchievements(this)
        }
        setUpLogin()
    }

    override fun onFacebookFriendsResult(friendsData: JSONArray) {}
    /**
     * On success the current Facebook profile starts a LoginTask with two empty strings, the
     * profile id, the profile and the stored user id. On failure the local login is cleared and an
     * error popup is shown.
     */
    override fun onFacebookLoginResult(success: Boolean) {
        if (success) {
            val profile = Profile.getCurrentProfile()
            LoginTask(this@SettingsActivity).execute("", "", profile.id, profile, PreferencesManager.getUserId())
        } else {
            App.DB().logout()
            setUpLogin()
            PopUp.show(this@SettingsActivity, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.generalError))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStartTrackingTouch(seekBar: DiscreteSeekBar) {}
    /**
     * Music volume is saved on every progress step, for example 40 becomes 0.4, while sound volume
     * below is saved only when the drag ends.
     */
    override fun onProgressChanged(seekBar: DiscreteSeekBar, progress: Int, fromUser: Boolean) {
        if (seekBar.id == R.id.backgroundMusicSeekBar) {
            PreferencesManager.setMusicVolume(progress / 100f)
        }

    }

    /**
     * Saves the final sound volume once, using the seek bar's progress at release.
     */
    override fun onStopTrackingTouch(seekBar: DiscreteSeekBar) {
        if (seekBar.id == R.id.gameSoundsSeekBar) {
            PreferencesManager.setSoundVolume(seekBar.progress / 100f)
        }
    }

    /**
     * The same split as for the discrete bars: music is saved while the bar moves, sound only in
     * onStopTrackingTouch.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (seekBar.id == R.id.backgroundSeekBarBlind) {
            PreferencesManager.setMusicVolume(progress / 100f)
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (seekBar.id == R.id.gameSoundsSeekBarBlind) {
            PreferencesManager.setSoundVolume(seekBar.progress / 100f)
        }

    }

    /**
     * The whole layout is rebuilt from preferences; the FacebookManager is kept because it is not
     * null.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        buildLayout()
    }

    /**
     * Grid adapter for the language flags; each row is clickable and opens a download prompt or a
     * language switch for its entry.
     */
    private inner class CrossPromotionLangAdapter(private val _apps: ArrayList<WMCPLanguage>?) : BaseAdapter(), View.OnClickListener {
        private val _inflator: LayoutInflater

        init {
            // Sorts by innerLanguage ignoring case, so for example "en_uk" comes before "es".
            _apps!!.sortWith { lhs, rhs -> lhs.innerLanguage.compareTo(rhs.innerLanguage, ignoreCase = true) }
            _inflator = layoutInflater
        }

        override fun getCount(): Int {
            return _apps?.size ?: 0
        }

        /**
         * Positions come from the grid, so they lie between 0 and getCount minus 1.
         */
        override fun getItem(p0: Int): Any {
            return _apps!![p0]
        }

        override fun getItemId(p0: Int): Long {
            return p0.toLong()
        }

        /**
         * Keys are innerLanguage in upper case: "en_uk" becomes "EN_UK" and gets the UK flag,
         * while "en_us" becomes "EN_US", matches no key and falls through to icn_flag_en.
         */
        private fun getFlagForLanguage(lang: String): Int {
            return when (lang) {
                "BR" -> R.drawable.icn_flag_br
                "EN_UK" -> R.drawable.icn_flag_uk
                "DE" -> R.drawable.icn_flag_de
                "ES" -> R.drawable.icn_flag_es
                "FR" -> R.drawable.icn_flag_fr
                "GR" -> R.drawable.icn_flag_gr
                "IT" -> R.drawable.icn_flag_it
                "NL" -> R.drawable.icn_flag_nl
                "PL" -> R.drawable.icn_flag_pl
                "PT" -> R.drawable.icn_flag_pt
                "RO" -> R.drawable.icn_flag_ro
                "RU" -> R.drawable.icn_flag_ru
                "SV", "SE" -> R.drawable.icn_flag_se
                else -> R.drawable.icn_flag_en
            }
        }

        /**
         * Recycles rows through the ViewHolder kept in the tag; the flag, description, position
         * and highlight are set again on every call because a recycled row may have shown another
         * entry.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val currentLang = getItem(position) as WMCPLanguage
            val holder: ViewHolder
            if (convertView == null) {
                convertView = _inflator.inflate(R.layout.item_botao_idioma, parent, false)
                holder = ViewHolder()
                holder.buttonLang = convertView!!.findViewById<View>(R.id.languageImageButton) as ImageButton
                // The inner button does not take clicks, so taps reach the row's listener, which
                // finds the entry through the tag.
                holder.buttonLang!!.isClickable = false
                convertView.tag = holder
                convertView.setOnClickListener(this)

            } else {
                holder = convertView.tag as ViewHolder
            }
            holder.buttonLang!!.setImageResource(getFlagForLanguage(currentLang.innerLanguage.uppercase(Locale.ENGLISH)))
            holder.buttonLang!!.contentDescription = currentLang.title
            holder.position = position
            // Here "enabled" marks the entry for the current language; that row gets the stroke
            // and is made non-clickable.
            var enabled = currentLang.language == App.getLocalizedString(R.string.language)
            if ("es" == "es" && currentLang.language == "en" && enabled) {
                val region = PreferencesManager.getRegion()
                // Among English entries the UK one is current only for region "EN-UK", and the US
                // one for any other region.
                enabled = currentLang.innerLanguage == "en_uk" && region == "EN-UK" || currentLang.innerLanguage == "en_us" && region != "EN-UK"
            }
            holder.buttonLang!!.isEnabled = !enabled
            convertView.isEnabled = !enabled
            // A transparent shape whose stroke is colored only on the current entry, so it works
            // as a selection outline.
            val shappe = GradientDrawable()
            shappe.setColor(Color.TRANSPARENT)
            shappe.setStroke(resources.getDimensionPixelSize(R.dimen.selectedFlagStroke), if (enabled) ContextCompat.getColor(this@SettingsActivity, R.color.flagStrokeColor) else Color.TRANSPARENT)
            holder.buttonLang!!.background = shappe
            return convertView
        }



        private inner class ViewHolder {
            internal var buttonLang: ImageButton? = null
            internal var position: Int = 0
        }

        /**
         * Looks up the tapped entry through the holder position and sends an analytics event with
         * its title before acting on it.
         */
        override fun onClick(v: View?) {
            if (v == null || v.tag == null) {
                return
            }
            MediaUtils.playClick()
            val holder = v.tag as ViewHolder
            try {
                val currentItem = _apps!![holder.position] as WMCPLanguage
                WMAnalyticsManager.sendEvent("Other Languages", currentItem.title, "-")
                // An entry whose url Utils.isEmptyDB does not report as empty, and whose language
                // is not "es", is a separate app: a different language opens a download prompt and
                // the current one does nothing.
                if ("es" != "es" || !Utils.isEmptyDB(currentItem.url) && currentItem.language != "es") {
                    if (currentItem.language != App.getLocalizedString(R.string.language)) {
                        PopUp.show(this@SettingsActivity, 2)
                        PopUp.setMessage(R.string.downloadDifferentLanguage.localize())
                        PopUp.setButtonTextAndListener(R.string.download.localize(), {
                            PopUp.hide()
                            // An empty url falls back to a store details link.
                            var url = currentItem.url
                            if (Utils.isEmpty(url)) {
                                url = "market://details?id=com.aldazo.quemquersermilionario.millonario.lite"
                            }
                            val i = Intent(Intent.ACTION_VIEW)
                            i.data = Uri.parse(url)
                            try {
                                startActivity(i)
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                        }, 1)
                        PopUp.setButtonTextAndListener(R.string.later.localize(), { PopUp.hide() }, 2)
                    }
                } else if (currentItem.language != PreferencesManager.getLanguageShort() || "en" == currentItem.language && !(currentItem.innerLanguage == "en_uk" && PreferencesManager.getRegion() == "EN-UK" || currentItem.innerLanguage == "en_us" && PreferencesManager.getRegion() == "EN-US" || currentItem.innerLanguage == "en_us" && PreferencesManager.getRegion() == "All")) {
                    var newLang = currentItem.innerLanguage
                    // Maps the entry to a locale tag, for example "br" becomes "pt_BR" and "en_uk"
                    // becomes "en_UK"; Spanish becomes "es_ES" only when the original locale is
                    // "es", otherwise "es_MX".
                    newLang = when {
                        newLang == "br" -> "pt_BR"
                        newLang == "gr" -> "el_GR"
                        newLang == "nl" -> "nl_NL"
                        newLang == "ro" -> "ro_RO"
                        newLang == "ru" -> "ru_RU"
                        newLang == "es" -> if (PreferencesManager.getOriginalLocale().equals("es", ignoreCase = true)) {
                            "es_ES"
                        } else {
                            "es_MX"
                        }
                        newLang == "sv" -> "sv_SE"
                        newLang == "en_uk" -> "en_UK"
                        newLang == "en_us" -> "en_US"
                        else -> newLang
                    }
                    // A logged-in user must confirm a logout before switching; choosing no leaves
                    // both the language and the login unchanged.
                    if (PreferencesManager.hasLogin()) {
                        PopUp.show(this@SettingsActivity, 2)
                        PopUp.setMessage(App.getLocalizedString(R.string.confirmLogout))
                        PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.yes), {
                            PopUp.hide()
                            MediaUtils.playClick()
                            PreferencesManager.logout()
                            Stats.checkIfShouldLogOut()
                            ParseManager.registerUserIDForRemoteNotifications(PreferencesManager.getUserId())
                            finishChangeLanguage(newLang)
                        }, 1)
                        PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.no), {
                            PopUp.hide()
                            MediaUtils.playClick()
                        }, 2)
                    } else {
                        finishChangeLanguage(newLang)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Saves the language and recreates the database; only Spanish and English tags, which
         * carry a region after the underscore, also set the region and rebuild the scope grid.
         */
        internal fun finishChangeLanguage(newLang: String) {
            PreferencesManager.setLanguage(newLang)
            App.RecreateDB()
            if (newLang.startsWith("es_") || newLang.startsWith("en_")) {
                PreferencesManager.setRegionBasedOnLanguage(newLang)
                buildScopeSection()
            }

        }
    }

    /**
     * Grid adapter for the question regions; tapping a row saves that region and redraws the grid
     * so the selection moves.
     */
    private inner class QuestionScopeAdapter(private val _scopes: Array<String>?) : BaseAdapter(), View.OnClickListener {
        private val _inflator: LayoutInflater
        /**
         * Tallest button height seen so far; it only grows and lasts as long as this adapter.
         */
        private var _biggestSize = 0

        init {

            _inflator = layoutInflater
        }

        override fun getCount(): Int {
            return _scopes?.size ?: 0
        }

        override fun getItem(p0: Int): String {
            return _scopes!![p0]
        }

        override fun getItemId(p0: Int): Long {
            return p0.toLong()
        }

        /**
         * Labels come from position, not from the region string: 0 and 1 are the two
         * language-specific scopes, 2 and above the global scope.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val currentLang = when (position) {
                0 -> App.getMyString(R.string.languageSpecificScope1)
                1 -> App.getMyString(R.string.languageSpecificScope2)
                2 -> App.getMyString(R.string.globalScope)
                else -> App.getMyString(R.string.globalScope)
            }
            val holder: ViewHolder
            if (convertView == null) {
                convertView = _inflator.inflate(R.layout.item_botao_scope, parent, false)
                holder = ViewHolder()
                holder.buttonLang = convertView!!.findViewById<View>(R.id.btn_scopeOfQuestions) as Button
                holder.buttonLang!!.isClickable = false
                // Every layout pass of the window lines up the button heights again.
                val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        checkButtonSize()
                    }
                }
                // The listener is added when the button is attached to a window and removed when
                // it is detached, so it is never left on the tree of a window the button has left.
                holder.buttonLang!!.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        v.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        v.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                    }
                })
                convertView.tag = holder
                convertView.setOnClickListener(this)
            } else {
                holder = convertView.tag as ViewHolder

            }
            holder.buttonLang!!.text = currentLang
            holder.position = position
            // The row for the stored region counts as selected and is disabled, so it cannot be
            // tapped again.
            val enabled = getItem(position) == PreferencesManager.getRegion()
            holder.buttonLang!!.isEnabled = !enabled
            convertView.isEnabled = !enabled
            return convertView
        }

        // Gives every scope button the height of the tallest one
        internal fun checkButtonSize() {
            // A first pass finds the tallest button and a second one raises the shorter ones to
            // it; once every height matches, later layout passes change nothing, so the loop
            // settles.
            val question_scope = findViewById<View>(R.id.gridview_scopeOfQuestions) as? GridView ?: return
            try {
                val size = question_scope.childCount
                for (i in 0 until size) {
                    val child = question_scope.getChildAt(i)
                    if (child.findViewById<View>(R.id.btn_scopeOfQuestions) != null) {
                        val v = child.findViewById<View>(R.id.btn_scopeOfQuestions)
                        if (v.height > _biggestSize) {
                            _biggestSize = v.height
                        }
                    }
                }
                for (i in 0 until size) {
                    val child = question_scope.getChildAt(i)
                    if (child.findViewById<View>(R.id.btn_scopeOfQuestions) != null) {
                        val v = child.findViewById<View>(R.id.btn_scopeOfQuestions)
                        if (v.height < _biggestSize) {
                            v.layoutParams.height = _biggestSize
                            // Assigning the same params again makes the view lay itself out with
                            // the new height.
                            v.layoutParams = v.layoutParams
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        private inner class ViewHolder {
            internal var buttonLang: Button? = null
            internal var position: Int = 0
        }

        /**
         * Saves the region for the tapped position, then notifyDataSetChanged rebinds every row so
         * the disabled state follows the new region.
         */
        override fun onClick(v: View?) {
            if (v == null || v.tag == null) {
                return
            }
            MediaUtils.playClick()
            val holder = v.tag as ViewHolder
            PreferencesManager.setRegion(PreferencesManager.GAME_REGIONS[holder.position])
            notifyDataSetChanged()
        }
    }
}
