/*
 * Provides a debug screen, built in code, for changing game cheats, the premium and ad state,
 * gold, score and gold-rain tuning, and for previewing most of the app's dialogs. Each control
 * gets a numeric id. onClick dispatches on that id, and doButtonBack reads every control back by
 * the same id before closing. An update check runs through a single updateTask field. Its
 * callbacks queue podiums in _podiums, and checkPodiums shows them one at a time.
 * AppReviewManager's flags are reset before a review preview and set again by this activity's
 * focus, pause and startActivity overrides.
 */
package com.synotor.qqm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.ConsumeParams
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.popup.RemoveAdsDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.google.android.play.core.tasks.TaskExecutors
import com.synotor.qqm.managers.cards.Badge
import com.synotor.qqm.managers.db.DB
import com.synotor.qqm.managers.db.models.Podium
import com.synotor.qqm.managers.gold.GoldInApp
import com.synotor.qqm.managers.notifications.SpecialPopUpManager
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.SimulateUserTask
import com.synotor.qqm.utils.Cheats
import com.synotor.qqm.utils.updatechecker.Update
import com.synotor.qqm.views.dialogs.DailySpecialDialog
import com.synotor.qqm.views.dialogs.ExplanationDialog
import com.synotor.qqm.views.dialogs.GoldRainFinalDialog
import com.synotor.qqm.views.dialogs.InAppDialog
import com.synotor.qqm.views.dialogs.LevelUpDialog
import com.synotor.qqm.views.dialogs.NewBadgeDialog
import com.synotor.qqm.views.dialogs.PauseDialog
import com.synotor.qqm.views.dialogs.PodiumAwardDialog
import com.synotor.qqm.views.dialogs.PremiumPackDialog
import com.synotor.qqm.views.dialogs.UnlockedDialog
import com.synotor.qqm.views.dialogs.WatchVideoDialog
import com.synotor.qqm.views.extended.RainView
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMRewardedAd

import pt.synotor.api.apis.GlobalAPI
import org.json.JSONStringer
import pt.synotor.walkmebase.managers.AppReviewManager
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.managers.inapp.InAppManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog
import pt.synotor.walkmebase.views.dialogs.VideoNotAvailableDialog

/**
 * Implements the delegates of the dialogs it previews, mostly with empty bodies, so each dialog
 * has a receiver that does nothing when it reports back.
 */
class DebugActivity :
    SuperActivity(),
    View.OnClickListener,
    PauseDialog.PauseDelegate,
    UnlockedDialog.UnlockedDelegate,
    WatchVideoDialog.WatchVideoDelegate,
    CompoundButton.OnCheckedChangeListener,
    TextWatcher,
    InAppDialog.InAppDelegate,
    IWMRewardedAd {

    override val activityContext: Activity get() = this
    /**
     * Each call returns a new view that is not attached to this screen's layout.
     */
    override fun goldView(): ImageView = ImageView(this)
    override fun goldTextView(): TextView = TextView(this)
    override fun animationWindow(): Window = this.window

    /**
     * Holds at most one update check; startUpdateCheck stops any previous one before replacing it,
     * and the update callbacks stop it and set it to null once they finish.
     */
    var updateTask: Update? = null
    /**
     * Queue of podiums waiting to be shown: onUpdateExists appends to it, skipping ids already
     * queued, and checkPodiums removes from the front.
     */
    val _podiums = arrayListOf<Podium>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildView())
    }

    /** The screen, made in code: each control has the numeric id its handlers read. */
    private fun buildView(): View {
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The button helper registers this activity as the click listener, so every button is
        // routed to onClick by its id.
        fun button(id: Int, text: String) = layout.addView(Button(this).also {
            it.id = id
            it.text = text
            it.setOnClickListener(this)
        })
        // The checkbox helper sets no listener, so a checkbox's state is only read when Back or
        // Save options is pressed.
        fun check(id: Int, text: String, checked: Boolean) = layout.addView(CheckBox(this).also {
            it.id = id
            it.text = text
            it.isChecked = checked
        })
        // Each field is a row holding a label TextView as child 0 and the EditText as child 1;
        // afterTextChanged finds the label by that position.
        fun field(id: Int, label: String, value: Any) = layout.addView(LinearLayout(this).also {
            it.addView(TextView(this).apply { text = label })
            it.addView(EditText(this).apply {
                this.id = id
                setText(value.toString())
            })
        })
        button(1, "Back")
        check(2, "Cheats", Cheats.CHEATS_ACTIVATED)
        check(3, "Show the right answer", Cheats.CHEATS_SHOW_CORRECT_ANSWER)
        check(4, "Always right", Cheats.CHEATS_ALWAYS_CORRECT)
        check(6, "One answer to win", Cheats.CHEATS_ONE_ANSWER_TO_WIN)
        // A checked Ads box means the app is not premium; doButtonBack inverts it again when
        // passing it to setPremium.
        check(21, "Ads", !WMAdManager.isPremium())
        check(105, "Premium", App.user.premium == "yes")
        field(8, "Gold bars:", App.user.goldBars)
        field(104, "Points (Level: " + App.user.currentLevel + "):", App.user.stats.score)
        // Only the points field is watched, so its label's level text updates as the user types.
        layout.findViewById<EditText>(104).addTextChangedListener(this)
        // The rain percentages are shown as whole numbers, and toInt truncates them: 0.355 shows
        // as 35, so saving without editing stores 0.35.
        field(146, "Gold rain max speed (%):", (RainView.maxSpeedPercentage * 100).toInt())
        field(147, "Gold rain base speed (%):", (RainView.baseSpeedPercentage * 100).toInt())
        field(151, "Gold rain speed increment (%):", (RainView.speedIncrementPercentage * 100).toInt())
        field(148, "Gold rain base spawn rate:", RainView.baseSpawnRate)
        field(149, "Gold rain min spawn rate:", RainView.minSpawnRate)
        field(150, "Gold rain spawn rate increment:", RainView.spawnRateIncrement)
        button(116, "Save options")
        button(117, "Reset options")
        field(133, "User id:", App.user.id)
        button(132, "Simulate user")
        button(118, "Reset in-apps")
        // Pairs each preview button's id with its label; onClick matches on these same ids.
        listOf(98 to "Check for new questions", 80 to "Pause popup", 83 to "Watch video popup", 96 to "Update popup",
            81 to "Logout popup", 82 to "Error popup", 84 to "No video popup", 86 to "No internet popup",
            87 to "Maintenance popup", 88 to "Email exists popup", 89 to "Invalid login popup", 97 to "Questions updated popup",
            102 to "New theme popup", 103 to "Theme popup", 113 to "Podium 1 popup", 114 to "Podium 2 popup",
            115 to "Podium 3 popup", 119 to "Daily special 5 popup", 120 to "Daily special 8 popup", 121 to "Remove ads popup",
            128 to "New badge popup", 129 to "Premium pack popup", 130 to "Level up popup", 131 to "Rules",
            134 to "Random badge popup", 135 to "Welcome popup", 136 to "Welcome back popup", 137 to "Update bonus popup",
            144 to "Update available popup", 145 to "Notifications popup", 152 to "Gold rain popup", 153 to "What's new popup",
            256 to "Explanation popup", 257 to "Review popup", 258 to "Video not available popup")
            .forEach { (id, text) -> button(id, text) }
        // Wrapped in a ScrollView because the column of controls is taller than the screen.
        return ScrollView(this).apply { addView(layout) }
    }

    /** A pop-up's message and one of its buttons. */
    class PopUpButton(val activity: Activity, val message: String, val text: String, val listener: (Any?) -> Unit)

    /**
     * Applies every edited value and closes the screen. It is used by both the Back button and the
     * system back key. Each toLong or toFloat throws on blank or non-numeric text, so any later
     * step and finish() are not reached.
     */
    override fun doButtonBack() {
        Cheats.CHEATS_ACTIVATED = findViewById<CheckBox>(2).isChecked
        Cheats.CHEATS_SHOW_CORRECT_ANSWER = findViewById<CheckBox>(3).isChecked
        Cheats.CHEATS_ALWAYS_CORRECT = findViewById<CheckBox>(4).isChecked
        Cheats.CHEATS_ONE_ANSWER_TO_WIN = findViewById<CheckBox>(6).isChecked
        /**
         * The premium box is stored as the string "yes" or "no", the same form buildView compares
         * against.
         */
        val premium = findViewById<CheckBox>(105).isChecked
        App.user.premium = if (premium) "yes" else "no"
        App.user.update()
        WMAdManager.setPremium(!findViewById<CheckBox>(21).isChecked)
        App.user.goldBars = Utils.removeWhiteSpaces(findViewById<EditText>(8).text.toString()).toLong()
        App.user.update()
        /**
         * The same score goes into the user's stats and into the record returned by getStat(-1),
         * and each is updated on its own.
         */
        val score = java.lang.Long.parseLong(Utils.removeWhiteSpaces(findViewById<EditText>(104).text.toString()))
        App.user.stats.score = score
        App.user.stats.update()
        App.user.getStat(-1).also {
            it.score = score
            it.update()
        }
        /**
         * Converts the displayed percentages back to fractions: 35 becomes 0.35.
         */
        RainView.maxSpeedPercentage = (Utils.removeWhiteSpaces(findViewById<EditText>(146).text.toString()).toFloat() / 100.0f)
        RainView.baseSpeedPercentage = (Utils.removeWhiteSpaces(findViewById<EditText>(147).text.toString()).toFloat() / 100.0f)
        RainView.speedIncrementPercentage = (Utils.removeWhiteSpaces(findViewById<EditText>(151).text.toString()).toFloat() / 100.0f)
        RainView.baseSpawnRate = Utils.removeWhiteSpaces(findViewById<EditText>(148).text.toString()).toLong()
        RainView.minSpawnRate = Utils.removeWhiteSpaces(findViewById<EditText>(149).text.toString()).toLong()
        RainView.spawnRateIncrement = Utils.removeWhiteSpaces(findViewById<EditText>(150).text.toString()).toLong()
        finish()
    }

    /**
     * arguments[0] must be non-null. Its message is the dialog's text; each argument's text and
     * listener make a button. Only the first two arguments are used, for button slots 1 and 2.
     */
    fun doButtonPopUp(vararg arguments: PopUpButton?) {
        // The single shared InfoDialog is shown first, then its message and buttons are set on it.
        InfoDialog.show(activityContext)
        InfoDialog.setMessage(arguments[0]!!.message)
        val first = arguments[0]
        InfoDialog.setButtonTextAndListener(first!!.text, View.OnClickListener(first.listener), 1)
        // A single-argument call leaves slot 2 unset, giving a one-button dialog.
        if (arguments.size > 1) {
            val second = arguments[1]
            InfoDialog.setButtonTextAndListener(second!!.text, View.OnClickListener(second.listener), 2)
        }
    }

    override fun onClick(view: View?) {
        // The click sound plays for every view, including ids that no branch matches.
        MediaUtils.play(1, "click", false)
        when (view?.id) {
            1 -> doButtonBack()
            // Starts a real update check with dialogs shown, replacing any check already running.
            98 -> startUpdateCheck(true)
            80 -> PauseDialog(this).showDialog(this)
            // Switches to another user id. It does nothing if the id is unchanged. If the text
            // does not parse as a number, only the simulating flag is set.
            132 -> {
                try {
                    val newId = findViewById<EditText>(133).text.toString().toLong()
                    if (newId != App.user.id) {
                        PreferencesManager.setSimulating()
                        App.user.id = newId
                        App.user.update()
                        val loadingDialog = LoadingDialog(this)
                        loadingDialog.showDialog(this)
                        // The loading dialog stays up until the task's callback dismisses it.
                        SimulateUserTask { loadingDialog.dismiss() }.execute()
                    }
                } catch (e: Exception) {
                    PreferencesManager.setSimulating()
                }
            }
            83 -> WatchVideoDialog(this).showDialog(this)
            // The second PopUpButton contributes only its text and listener; the dialog's message
            // comes from the first.
            96 -> doButtonPopUp(
                PopUpButton(this, localize(R.string.downloadNewQuestions), localize(R.string.update), { _: Any? -> }),
                PopUpButton(this, localize(R.string.downloadNewQuestions), localize(R.string.later), { _: Any? -> })
            )
            81 -> doButtonPopUp(
                PopUpButton(this, localize(R.string.confirmLogout), localize(R.string.yes), { _: Any? -> }),
                PopUpButton(this, localize(R.string.confirmLogout), localize(R.string.no), { _: Any? -> })
            )
            82 -> doButtonPopUp(PopUpButton(this, localize(R.string.generalError), localize(R.string.ok), { _: Any? -> }))
            84 -> doButtonPopUp(PopUpButton(this, localize(R.string.videoNotAvailable), localize(R.string.ok), { _: Any? -> }))
            86 -> doButtonPopUp(PopUpButton(this, localize(R.string.errorNoInternet), localize(R.string.ok), { _: Any? -> }))
            87 -> doButtonPopUp(PopUpButton(this, localize(R.string.underMaintainance), localize(R.string.ok), { _: Any? -> }))
            88 -> doButtonPopUp(PopUpButton(this, localize(R.string.emailAlreadyExists), localize(R.string.ok), { _: Any? -> }))
            89 -> doButtonPopUp(PopUpButton(this, localize(R.string.loginInvalid), localize(R.string.ok), { _: Any? -> }))
            97 -> doButtonPopUp(PopUpButton(this, localize(R.string.questionsSuccess), localize(R.string.ok), { _: Any? -> }))
            102 -> UnlockedDialog(this, 1, true).showDialog(this)
            103 -> UnlockedDialog(this, 1, false).showDialog(this)
            113 -> PodiumAwardDialog(this, null, 1).showDialog(this)
            114 -> PodiumAwardDialog(this, null, 2).showDialog(this)
            115 -> PodiumAwardDialog(this, null, 3).showDialog(this)
            // For example, this stores {"21":true,"2":false,"3":false,"4":false,"6":false}. The
            // text fields are not included, and nothing is applied to Cheats here.
            116 -> {
                // Stores the checkbox states as JSON, keyed by checkbox id
                val options = JSONStringer().`object`()
                    .key("21").value(findViewById<CheckBox>(21).isChecked)
                    .key("2").value(findViewById<CheckBox>(2).isChecked)
                    .key("3").value(findViewById<CheckBox>(3).isChecked)
                    .key("4").value(findViewById<CheckBox>(4).isChecked)
                    .key("6").value(findViewById<CheckBox>(6).isChecked)
                    .endObject()
                    .toString()
                PreferencesManager.saveValue(options, "prefs_debug_options")
            }
            // Clears the saved options to an empty JSON object, then resets the boxes to the
            // current Cheats and ad values rather than to anything stored.
            117 -> {
                PreferencesManager.saveValue("{}", "prefs_debug_options")
                findViewById<CheckBox>(21).isChecked = !WMAdManager.isPremium()
                findViewById<CheckBox>(2).isChecked = Cheats.CHEATS_ACTIVATED
                findViewById<CheckBox>(3).isChecked = Cheats.CHEATS_SHOW_CORRECT_ANSWER
                findViewById<CheckBox>(4).isChecked = Cheats.CHEATS_ALWAYS_CORRECT
                findViewById<CheckBox>(6).isChecked = Cheats.CHEATS_ONE_ANSWER_TO_WIN
            }
            // In debug builds, clears the premium and pack flags on the user, turns ads back on,
            // and consumes each purchase held by InAppManager.
            118 -> {
                val loadingDialog = LoadingDialog(this)
                loadingDialog.showDialog(this)
                val onComplete = { loadingDialog.dismiss() }
                if (BaseApp.isDebug()) {
                    val user = App.user
                    user.premium = "no"
                    user.boughtVipPack = "no"
                    user.boughtStarterPack = "no"
                    user.update()
                    WMAdManager.setPremium(false)
                    val purchases = InAppManager.getPurchases()
                    // With no purchases there is nothing to wait for, so the loading dialog is
                    // dismissed at once.
                    if (purchases.isEmpty()) {
                        onComplete()
                    } else {
                        // Consume every purchase; the callback runs once the last one is consumed
                        val size = purchases.size
                        // Dismissal is tied to the consume callback of the purchase at the last
                        // index; with three purchases, that is index 2.
                        purchases.forEachIndexed { index, purchase ->
                            purchase?.let { p ->
                                InAppManager.mBillingClient?.consumeAsync(
                                    ConsumeParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
                                ) { _, _ ->
                                    if (index == size - 1) {
                                        onComplete()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            119 -> DailySpecialDialog(this, GoldInApp.GOLD_5, null).showDialog(this)
            120 -> DailySpecialDialog(this, GoldInApp.GOLD_8, null).showDialog(this)
            121 -> RemoveAdsDialog(this) { if (it) onAdsRemoved() }.showDialog(this)
            128 -> NewBadgeDialog(this, Badge.values().first(), {}).showDialog(this)
            129 -> PremiumPackDialog(this, null).showDialog(this)
            130 -> LevelUpDialog(this, App.user.currentLevel, {}).showDialog(this)
            131 -> Utils.startActivity(this, RulesActivity::class.java, null)
            134 -> NewBadgeDialog(this, Badge.values().random(), {}).showDialog(this)
            135 -> SpecialPopUpManager.showWelcomePopUp(this, true, {})
            136 -> SpecialPopUpManager.showWelcomeBackPopUp(this, true, {})
            137 -> SpecialPopUpManager.showUpdateBonusPopUp(this, true, {})
            144 -> SpecialPopUpManager.showUpdateAvailablePopUp(this, true, {})
            145 -> SpecialPopUpManager.showNotificationPopUp(this, true, {})
            152 -> {
                // Puts a fixed amount into the shared field before the final gold-rain dialog is
                // built.
                GoldDropActivity.goldWon = 70L
                GoldRainFinalDialog(this, true, {}).showDialog(this)
            }
            153 -> SpecialPopUpManager.showWhatsNewPopUp(this, true, {})
            256 -> {
                // Each rejected question's id is added to the list passed as the first argument on
                // the next query, so the same question is not returned again.
                var question = App.DB().question(emptyList(), -1, -1, PreferencesManager.getLanguage(), true, false, false, false)
                val cheated = mutableListOf<Long>()
                // Keep asking for another question until one has an explanation
                while (question.explanation.isNullOrBlank()) {
                    cheated.add(question.id)
                    question = App.DB().question(cheated, -1, -1, PreferencesManager.getLanguage(), true, false, false, false)
                }
                // A letter from A to D is picked at random and passed to the dialog along with the
                // question.
                ExplanationDialog(this, question, listOf("A", "B", "C", "D").random(), {}).showDialog(this)
            }
            257 -> {
                val onDismiss = {}
                // Clears the three flags that onPause, onWindowFocusChanged and startActivity
                // below set to true, so they only reflect what happens after this tap.
                AppReviewManager.didCallOnPause = false
                AppReviewManager.didLoseWindowsFocus = false
                AppReviewManager.didCallStartActivity = false
                val reviewInfo = AppReviewManager.reviewInfo
                // A cached ReviewInfo is launched directly; otherwise a new one is requested
                // first.
                if (reviewInfo != null) {
                    val flow = AppReviewManager.manager.launchReviewFlow(this, reviewInfo)
                    flow.addOnCompleteListener { onDismiss() }
                    flow.addOnFailureListener(TaskExecutors.MAIN_THREAD) { onDismiss() }
                } else {
                    // Marks a request as in progress; the completion listener clears the mark
                    // whether or not the request succeeded.
                    AppReviewManager.isLoadingReviewInfo = true
                    AppReviewManager.manager.requestReviewFlow()
                        .addOnCompleteListener { task ->
                            AppReviewManager.isLoadingReviewInfo = false
                            // If the request failed, any ReviewInfo that was cached in the
                            // meantime is used; when neither exists, only onDismiss runs.
                            val info = if (task.isSuccessful) task.result else AppReviewManager.reviewInfo
                            info?.let {
                                AppReviewManager.manager.launchReviewFlow(this, it)
                                    .addOnCompleteListener { onDismiss() }
                                    .addOnFailureListener(TaskExecutors.MAIN_THREAD) { onDismiss() }
                            } ?: onDismiss()
                        }
                }
            }
            258 -> {
                val dialog = VideoNotAvailableDialog(this, {})
                // The listener is set before showDialog so the music stops as the dialog appears.
                dialog.setOnShowListener {
                    MediaUtils.stopMusic(this)
                }
                dialog.showDialog(this)
            }
        }
    }

    fun onAdsRemoved() {}

    /**
     * The delegate and listener methods below are empty; they exist only so the previewed dialogs
     * and ads can call back into this screen.
     */
    override fun onPurchaseComplete() {}

    override fun onLoadingClose() {}

    override fun onWatchVideoAction(action: WatchVideoDialog.WatchVideoAction) {}

    override fun onPauseClosed(action: PauseDialog.PauseAction) {}

    override fun onWatchVideoClosed() {}

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

    /**
     * Recomputes the level shown in the points label from the typed score and the user's total
     * games. Blank text counts as 0 points. Any exception, such as from non-numeric text, is
     * swallowed, and the label keeps its old text.
     */
    override fun afterTextChanged(editable: Editable?) {
        try {
            // The label is child 0 of the EditText's row, as laid out by the field helper in
            // buildView.
            val textView = (findViewById<EditText>(104).parent as ViewGroup).getChildAt(0) as TextView
            val newText = Utils.removeWhiteSpaces(findViewById<EditText>(104).text.toString())
            val points = if (Utils.isEmpty(newText)) 0L else newText.toLong()
            textView.text = "Points (Level: " + DB.getLevelForPoints(points, App.user.stats.totalGames) + "):"
        } catch (e: Exception) {}
    }

    override fun onCheckedChanged(compoundButton: CompoundButton?, checked: Boolean) {}

    /**
     * Shows at most one queued podium per call; the next one is shown only when checkPodiums is
     * called again.
     */
    public override fun checkPodiums() {
        if (_podiums.size > 0) {
            val podium = _podiums.removeAt(0)
            PodiumAwardDialog(this, podium, 3).showDialog(this)
        }
    }

    /**
     * Queues newly reported podiums, then either asks whether to download new questions, reports
     * that there are none, or finishes silently. The first two paths wait for the user's tap
     * before showing podiums.
     */
    override fun onUpdateExists(hasUpdates: Boolean, showDialogs: Boolean, podiums: ArrayList<Podium>) {
        try {
            // Keep only the podiums that aren't queued yet
            val newPodiums = ArrayList<Podium>()
            try {
                for (podium in podiums) {
                    // Matching is by id against the queue only: with id 5 queued and [5, 7]
                    // reported, only 7 is added.
                    if (_podiums.none { it.id == podium.id }) {
                        newPodiums.add(podium)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            _podiums.addAll(newPodiums)
        } catch (e: Exception) { }
        when {
            // Yes starts the download on the current task. No stops and clears the task, then
            // shows the queued podiums.
            hasUpdates -> {
                InfoDialog.show(activityContext)
                InfoDialog.setMessage(localize(R.string.downloadNewQuestions))
                InfoDialog.setButtonTextAndListener(localize(R.string.yes), { updateTask?.startUpdate() }, 1)
                InfoDialog.setButtonTextAndListener(localize(R.string.no), {
                    try { this.updateTask?.stop() } catch (e: Exception) { e.printStackTrace() }
                    this.updateTask = null
                    checkPodiums()
                }, 2)
            }
            // Shown only when dialogs were requested; the message depends on whether the API
            // reports maintenance.
            showDialogs -> {
                InfoDialog.show(activityContext)
                InfoDialog.setMessage(if (GlobalAPI.isOnMaintenance) localize(R.string.underMaintainance) else localize(R.string.noNewQuestions))
                InfoDialog.setButtonTextAndListener(localize(R.string.ok), {
                    try { this.updateTask?.stop() } catch (e: Exception) { e.printStackTrace() }
                    this.updateTask = null
                    checkPodiums()
                }, 1)
            }
            else -> {
                try { this.updateTask?.stop() } catch (e: Exception) { e.printStackTrace() }
                checkPodiums()
                this.updateTask = null
            }
        }
    }

    /**
     * The task is stopped and cleared before any message is shown, whatever the outcome; each
     * message's OK button then shows the queued podiums.
     */
    override fun onUpdateFinished(success: Boolean) {
        try { this.updateTask?.stop() } catch (e: Exception) { e.printStackTrace() }
        this.updateTask = null
        if (success) {
            InfoDialog.show(activityContext)
            InfoDialog.setMessage(localize(R.string.questionsSuccess))
            InfoDialog.setButtonTextAndListener(localize(R.string.ok), { checkPodiums() }, 1)
        } else {
            InfoDialog.show(activityContext)
            InfoDialog.setMessage(if (GlobalAPI.isOnMaintenance) localize(R.string.underMaintainance) else localize(R.string.generalError))
            InfoDialog.setButtonTextAndListener(localize(R.string.ok), { checkPodiums() }, 1)
        }
    }

    /**
     * Stopping the previous check first keeps a single Update instance referenced by updateTask.
     */
    override fun startUpdateCheck(showDialogs: Boolean) {
        this.updateTask?.let {
            try { it.stop() } catch (e: Exception) { e.printStackTrace() }
            this.updateTask = null
        }
        this.updateTask = Update(this, showDialogs).also { it.startUpdateCheck() }
    }

    /**
     * super is not called; doButtonBack applies the edits and closes the screen through finish().
     */
    override fun onBackPressed() {
        doButtonBack()
    }

    /**
     * A toast is the only visible sign that a rewarded ad granted its reward.
     */
    override fun onRewardedAdRewardGiven() {
        Toast.makeText(this, "Reward received", Toast.LENGTH_SHORT).show()
    }

    override fun onRewardedAdError() {}

    override fun onRewardedAdShow() {}

    override fun onRewardedAdHide() {}

    /**
     * Reapplies immersive fullscreen each time focus returns. A loss of focus is recorded for the
     * review flow instead.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility =
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                        android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            AppReviewManager.didLoseWindowsFocus = true
        }
    }

    /**
     * Records that another activity was started, one of the three flags cleared before a review
     * preview.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        AppReviewManager.didCallStartActivity = true
    }

    /**
     * Records that the activity paused, which the review preview's flag reset clears again.
     */
    override fun onPause() {
        super.onPause()
        AppReviewManager.didCallOnPause = true
    }
}
