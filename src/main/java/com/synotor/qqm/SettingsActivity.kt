/*
 * Runs the settings screen, with switches for music, sound and vibration, yes/no choices for image
 * questions, answer confirmation and explanations, a regional question scope, a language grid, and
 * buttons for rules, FAQs, rating, support mail and terms. Each choice is written straight to
 * PreferencesManager, and the screen is then redrawn by refreshView, which reads every preference
 * again and repaints button backgrounds, texts and accessibility descriptions. doPostCreateInit
 * must run before anything else because it inflates the binding and wires every listener. The
 * language grid reads a companion list that is shared across instances, filled once and sorted,
 * and shown through a private RecyclerView adapter and holder that map each language key to a flag
 * image.
 */
package com.synotor.qqm

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivitySettingsBinding
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.wmanalytics.WMAnalyticsManager

import java.util.Locale

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.managers.PreferencesManager.localRegion
import pt.synotor.walkmebase.managers.PreferencesManager.shouldCheckAnswer
import pt.synotor.walkmebase.managers.PreferencesManager.showExplanation
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog
import pt.synotor.walkmebase.views.extended.StatefulImageButton

/**
 * Acts as the click listener for every plain button and as the state delegate for the three
 * switch-like image buttons, so both kinds of input end in a preference write followed by a
 * redraw.
 */
class SettingsActivity :
    SuperActivity(),
    View.OnClickListener,
    StatefulImageButton.OnButtonStateChanged {

    /**
     * Assigned in doPostCreateInit; refreshView and every handler read it, so they depend on that
     * method having run first.
     */
    lateinit var binding: ActivitySettingsBinding

    companion object {
        /**
         * Shared by all instances of the activity and filled only while empty, so the display
         * names keep the localization that was active when the list was first built.
         */
        @JvmField
        val LANGUAGES = ArrayList<Language>()
    }

    override fun doPostCreateInit() {
        // Locks the screen to portrait before the layout is inflated and set.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding = ActivitySettingsBinding.inflate(layoutInflater)
        val contentView = binding.root
        setContentView(contentView)

        // The activity itself handles every button below, and onClick tells them apart by view id.
        binding.backButton.setOnClickListener(this)

        binding.musicButton.setOnClickListener(this)
        binding.soundsButton.setOnClickListener(this)
        binding.vibrationButton.setOnClickListener(this)

        binding.rulesButton.setOnClickListener(this)
        binding.faqsButton.setOnClickListener(this)
        binding.rateButton.setOnClickListener(this)
        binding.supportButton.setOnClickListener(this)
        binding.dataPreferencesButton.setOnClickListener(this)

        binding.questionsWithImagesYesButton.setOnClickListener(this)
        binding.questionsWithImagesNoButton.setOnClickListener(this)

        binding.confirmAnswersYesButton.setOnClickListener(this)
        binding.confirmAnswersNoButton.setOnClickListener(this)

        binding.showExplanationYesButton.setOnClickListener(this)
        binding.showExplanationNoButton.setOnClickListener(this)

        binding.questionsScopeWorldButton.setOnClickListener(this)
        binding.questionsScope1Button.setOnClickListener(this)
        binding.questionsScope2Button.setOnClickListener(this)

        // Registers the activity as delegate so that toggling these buttons also reaches
        // onButtonStateChanged, where the new state is saved.
        binding.musicButton.setDelegate(this)
        binding.soundsButton.setDelegate(this)
        binding.vibrationButton.setDelegate(this)
    }

    /**
     * Rebuilds all visible state from preferences, so it can be called after any change without
     * tracking what changed. Every label is localized again on each call.
     */
    override fun refreshView() {
        binding.screenTitleTextView.text = localize(R.string.settings)

        binding.gameOptionsTextView.text = localize(R.string.gameOptions)
        binding.moreOptionsTextView.text = localize(R.string.moreOptions)

        binding.questionsWithImagesTextView.text = localize(R.string.imageQuestions)
        binding.confirmAnswersTextView.text = localize(R.string.confirmAnswer)
        binding.showExplanationTextView.text = localize(R.string.showExplanation)

        binding.questionsWithImagesYesButton.text = localize(R.string.yes)
        binding.questionsWithImagesNoButton.text = localize(R.string.no)
        binding.confirmAnswersYesButton.text = localize(R.string.yes)
        binding.confirmAnswersNoButton.text = localize(R.string.no)
        binding.showExplanationYesButton.text = localize(R.string.yes)
        binding.showExplanationNoButton.text = localize(R.string.no)

        binding.otherLanguagesTextView.text = localize(R.string.otherLanguages)

        binding.questionsScopeTextView.text = localize(R.string.questions)
        binding.questionsScopeWorldButton.text = localize(R.string.globalScope)
        binding.questionsScope1Button.text = localize(R.string.languageSpecificScope1)
        binding.questionsScope2Button.text = localize(R.string.languageSpecificScope2)

        binding.feedbackTextView.text = localize(R.string.feedback)
        binding.rateButton.text = localize(R.string.rate)
        binding.supportButton.text = localize(R.string.support)
        binding.dataPreferencesButton.text = localize(R.string.termsAndConditions)
        binding.feedBackAdviceTextView.text = localize(R.string.feedbackAdvice)

        binding.backButton.contentDescription = localize(R.string.back)

        binding.faqsButton.text = localize(R.string.faqs)
        binding.rulesButton.text = localize(R.string.gameRules)

        binding.howToPlayTextView.text = localize(R.string.howToPlay)

        // The accessibility description reflects the stored preference, not only the button's
        // look, so screen readers announce on or off.
        if (PreferencesManager.canPlayMusic()) {
            binding.musicButton.contentDescription = localize(R.string.musicOn)
        } else {
            binding.musicButton.contentDescription = localize(R.string.musicOff)
        }
        if (PreferencesManager.canPlaySound()) {
            binding.soundsButton.contentDescription = localize(R.string.soundOn)
        } else {
            binding.soundsButton.contentDescription = localize(R.string.soundOff)
        }
        if (PreferencesManager.canVibrate()) {
            binding.vibrationButton.contentDescription = localize(R.string.vibrationOn)
        } else {
            binding.vibrationButton.contentDescription = localize(R.string.vibrationOff)
        }

        // Exactly one of each yes/no pair gets the orange background and the other gets gray,
        // which marks the current choice.
        var canUseImageQuestions = PreferencesManager.canUseImageQuestions()
        binding.questionsWithImagesYesButton.setBackgroundResource(if (canUseImageQuestions) R.drawable.button_orange else R.drawable.button_settings_gray)
        binding.questionsWithImagesNoButton.setBackgroundResource(if (!canUseImageQuestions) R.drawable.button_orange else R.drawable.button_settings_gray)

        // For example, with image questions enabled the Yes button reads the localized "yes: on"
        // and the No button reads "no: off"; when disabled, the two are reversed.
        binding.questionsWithImagesYesButton.contentDescription = localize(R.string.yes) + ": " + localize(if (canUseImageQuestions) R.string.optionOn else R.string.optionOff)
        binding.questionsWithImagesNoButton.contentDescription = localize(R.string.no) + ": " + localize(if (canUseImageQuestions) R.string.optionOff else R.string.optionOn)

        var shouldCheckAnswer = shouldCheckAnswer()
        binding.confirmAnswersYesButton.setBackgroundResource(if (shouldCheckAnswer) R.drawable.button_orange else R.drawable.button_settings_gray)
        binding.confirmAnswersNoButton.setBackgroundResource(if (!shouldCheckAnswer) R.drawable.button_orange else R.drawable.button_settings_gray)

        binding.confirmAnswersYesButton.contentDescription = localize(R.string.yes) + ": " + localize(if (shouldCheckAnswer) R.string.optionOn else R.string.optionOff)
        binding.confirmAnswersNoButton.contentDescription = localize(R.string.no) + ": " + localize(if (shouldCheckAnswer) R.string.optionOff else R.string.optionOn)

        // The local copy takes one reading of the imported showExplanation preference and uses it
        // for the four lines below.
        var showExplanation = showExplanation
        binding.showExplanationYesButton.setBackgroundResource(if (showExplanation) R.drawable.button_orange else R.drawable.button_settings_gray)
        // The branch order is reversed compared with the other pairs, but the outcome is the same:
        // No is orange only when explanations are off.
        binding.showExplanationNoButton.setBackgroundResource(if (showExplanation) R.drawable.button_settings_gray else R.drawable.button_orange)

        binding.showExplanationYesButton.contentDescription = localize(R.string.yes) + ": " + localize(if (showExplanation) R.string.optionOn else R.string.optionOff)
        binding.showExplanationNoButton.contentDescription = localize(R.string.no) + ": " + localize(if (showExplanation) R.string.optionOff else R.string.optionOn)

        // Puts the switches in line with the stored values after any change, including changes
        // made through onButtonStateChanged.
        binding.soundsButton.setChecked(PreferencesManager.canPlaySound(), false)
        binding.musicButton.setChecked(PreferencesManager.canPlayMusic(), false)
        binding.vibrationButton.setChecked(PreferencesManager.canVibrate(), false)

        val supportedLanguages = PreferencesManager.SUPPORTED_LANGUAGES
        // The explanation row is made visible on every refresh.
        binding.showExplanationContainer.visibility = View.VISIBLE

        // The elvis operator binds tighter than the comparison, so this branch runs when the grid
        // has no adapter or an adapter with zero items.
        if (binding.languageGridView.adapter?.itemCount ?: 0 <= 0) {
            // The shared list is built only once per process. Each supported key gets a localized
            // name; pairs such as "us"/"en_us", "hi"/"in" and "se"/"sv" map to the same name, and
            // unknown keys fall back to English.
            if (SettingsActivity.LANGUAGES.size == 0) {
                for (lang in supportedLanguages) {
                    val name = when (lang) {
                        "de" -> localize(R.string.deutsch)
                        "en_us" -> localize(R.string.english)
                        "us" -> localize(R.string.english)
                        "es" -> localize(R.string.spanish)
                        "fr" -> localize(R.string.french)
                        "hi" -> localize(R.string.hindi)
                        "in" -> localize(R.string.hindi)
                        "it" -> localize(R.string.italian)
                        "nl" -> localize(R.string.nederlands)
                        "pl" -> localize(R.string.polski)
                        "pt" -> localize(R.string.portuguese)
                        "br" -> localize(R.string.brazilian)
                        "se" -> localize(R.string.swedish)
                        "sv" -> localize(R.string.swedish)
                        "ro" -> localize(R.string.romanian)
                        "ru" -> localize(R.string.russian)
                        "gr" -> localize(R.string.greek)
                        else -> localize(R.string.english)
                    }

                    SettingsActivity.LANGUAGES.add(Language(lang, name))
                }

                // Sorts by localized display name, so the grid order depends on the language
                // active when the list was filled.
                SettingsActivity.LANGUAGES.sortWith(
                    Comparator { first, second -> first.displayName.compareTo(second.displayName) }
                )
            }

            // The adapter holds a reference to the shared list rather than a copy, so a notify is
            // enough once it exists.
            if (binding.languageGridView.adapter == null) {
                binding.languageGridView.setAdapter(RecyclerLanguageAdapter(this, SettingsActivity.LANGUAGES))
            } else {
                binding.languageGridView.adapter?.notifyDataSetChanged()
            }

            // The localized systemLanguage string is compared against language keys. pos keeps 0
            // when nothing matches, and index 0 needs no scrolling.
            val systemLang = localize(R.string.systemLanguage)
            var pos = 0

            for ((index, it) in SettingsActivity.LANGUAGES.withIndex()) {
                if (it.key.equals(systemLang)) {
                    pos = index
                    break
                }
            }

            binding.languageGridView.setFocusable(false)

            // Scroll to the system language
            if (pos > 0) {
                val position = pos
                // post defers the scroll to a later turn of the UI thread, after the adapter set
                // above is in place. The copied val gives the lambda a fixed index.
                binding.languageGridView.post { binding.languageGridView.scrollToPosition(position) }
            }
        } else {
            // When the grid already has items, only a redraw of the existing rows is requested.
            binding.languageGridView.adapter?.notifyDataSetChanged()
        }

        checkQuestionScope()
    }

    /**
     * The scope row is shown only when the short language is "es". The button for the region
     * already stored is disabled so it cannot be picked again. For example, with localRegion
     * "ES-ES" the World and Scope1 buttons are enabled and Scope2 is disabled; any other stored
     * value leaves all three enabled.
     */
    fun checkQuestionScope() {
        val userLangShort = PreferencesManager.getLanguageShort()

        if (userLangShort == "es") {
            binding.questionsScopeTextView.visibility = View.VISIBLE
            (binding.questionsScopeButtonsContainer.parent as View).visibility = View.VISIBLE

            binding.questionsScopeWorldButton?.isEnabled = !("All".equals(localRegion))
            binding.questionsScope1Button?.isEnabled = !("ES-AL".equals(localRegion))
            binding.questionsScope2Button?.isEnabled = !("ES-ES".equals(localRegion))
        } else {
            binding.questionsScopeTextView.visibility = View.GONE
            (binding.questionsScopeButtonsContainer.parent as View).visibility = View.GONE
        }
    }

    /**
     * Saves only when the region differs, then refreshes just the scope row instead of the whole
     * screen. Note that saveValue takes the value first and the key second.
     */
    fun doButtonScope(region: String?) {
        if (localRegion != region) {
            PreferencesManager.saveValue(region, "user_prefs_saved_region")
            checkQuestionScope()
        }
    }

    /**
     * Writes the flag through saveValueBooleanNoEnc (key first, value second), redraws, and sends
     * an analytics event whose third string records the new choice. Nothing happens when the
     * choice is unchanged.
     */
    fun doButtonShowExplanation(show: Boolean) {
        if (showExplanation != show) {
            PreferencesManager.saveValueBooleanNoEnc("prefs_user_show_explanation", show)
            refreshView()
            WMAnalyticsManager.sendEvent("Explanation", "Show", if (show) "Yes" else "No")
        }
    }

    /**
     * Maps the button id to its preference key and stores the new state. The full refresh
     * afterwards updates the descriptions and re-applies the checked states.
     */
    override fun onButtonStateChanged(button: StatefulImageButton, isOn: Boolean) {
        when (button.getId()) {
            R.id.musicButton -> PreferencesManager.saveValue(isOn, "user_prefs_settings_music")
            R.id.soundsButton -> PreferencesManager.saveValue(isOn, "user_prefs_settings_sound")
            R.id.vibrationButton -> PreferencesManager.saveValue(isOn, "user_prefs_settings_vibration")
        }
        refreshView()
    }

    /**
     * Required by the delegate interface; this screen takes no action when a touch ends.
     */
    override fun onButtonTouchEnd() { }

    /**
     * The click sound plays only while userInteractionOn is set; the action below runs either way.
     */
    override fun onClick(v: View?) {
        if (userInteractionOn) {
            MediaUtils.play(1, "click", false)
        }

        when (v?.getId()) {
            R.id.backButton -> doButtonBack()
            R.id.dataPreferencesButton -> {
                // Opens the terms page through the shared Utils helper.
                Utils.openUrl(this, "https://company.example/privacy-policy-terms-services/")
            }
            R.id.supportButton -> {
                val intent: Intent

                // Builds a support mail whose body lists the app name, device maker and model, SDK
                // level, locale language and country, app version, data version, user id and name
                // when logged in (otherwise "-"), and premium status.
                val subject = localize(R.string.appName) + " - " + localize(R.string.support)
                val message =
                    "APP: " + localize(R.string.appName) + " \n" +
                            "Model: " + Build.MANUFACTURER + " (" + Build.MODEL + ") \n" +
                            "OS Version: " + Build.VERSION.SDK_INT + " \n" +
                            "Language: " + Locale.getDefault().displayLanguage + " \n" +
                            "Country: " + resources.configuration.locale.displayCountry + " \n" +
                            "App version: " + (try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { e.printStackTrace() ; "NaN" }) + " (" + (try { packageManager.getPackageInfo(packageName, 0).versionCode } catch (e: Exception) { e.printStackTrace() ; "NaN" }) + ") \n" +
                            "DB Version: " + PreferencesManager.getOnlineVersion() + " \n" +
                            "ID: " + (if (PreferencesManager.hasLogin()) "" + PreferencesManager.getUserId() else "-") + " \n" +
                            "Name: " + (if (PreferencesManager.hasLogin()) App.getUser().name else "-") + " \n" +
                            "Premium: " + (if (PreferencesManager.isPremium()) "Yes" else "No\n\n\n\n")

                // ACTION_SEND with an email address extra, subject and body. The MIME type narrows
                // which apps are offered, and the chooser with a null title lets the user pick
                // one.
                intent = Intent("android.intent.action.SEND")
                intent.putExtra("android.intent.extra.EMAIL", arrayOf("support@company.example"))

                intent.putExtra("android.intent.extra.TEXT", message)
                intent.putExtra("android.intent.extra.SUBJECT", subject)
                // The same custom extra is also attached to the rating intent below.
                intent.putExtra("turn_music_off_please", true)
                intent.setType("vnd.android.cursor.dir/email")
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                val chooser = Intent.createChooser(intent, null)

                startActivity(chooser)
            }
            R.id.rateButton -> {
                // Opens the store page for this package through the market scheme. When no app
                // handles that scheme, the ActivityNotFoundException is caught and only printed.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("market://details?id=${packageName}")
                    putExtra("turn_music_off_please", true)
                }
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }

            // Questions With Images
            R.id.questionsWithImagesYesButton -> {
                // Writes and redraws only when the value actually changes, so tapping the button
                // that is already selected does nothing.
                if (!PreferencesManager.canUseImageQuestions()) {
                    PreferencesManager.saveValue(true, "user_prefs_settings_image_questions")
                    refreshView()
                }
            }
            R.id.questionsWithImagesNoButton -> {
                if (PreferencesManager.canUseImageQuestions()) {
                    PreferencesManager.saveValue(false, "user_prefs_settings_image_questions")
                    refreshView()
                }
            }

            // Confirm Answers
            R.id.confirmAnswersYesButton -> {
                // Same pattern for answer confirmation, but stored through saveValueBooleanNoEnc
                // with the key first, unlike saveValue above.
                if (!shouldCheckAnswer()) {
                    PreferencesManager.saveValueBooleanNoEnc("user_prefs_settings_check_answer", true)
                    refreshView()
                }
            }
            R.id.confirmAnswersNoButton -> {
                if (shouldCheckAnswer()) {
                    PreferencesManager.saveValueBooleanNoEnc("user_prefs_settings_check_answer", false)
                    refreshView()
                }
            }

            R.id.showExplanationYesButton -> doButtonShowExplanation(true)
            R.id.showExplanationNoButton -> doButtonShowExplanation(false)

            R.id.questionsScopeWorldButton -> doButtonScope("All")
            // Region codes depend on the short language: "es" selects the ES-AL or ES-ES codes,
            // and any other language selects the EN-UK or EN-US codes.
            R.id.questionsScope1Button -> doButtonScope(if (PreferencesManager.getLanguageShort() == "es") "ES-AL" else "EN-UK")
            R.id.questionsScope2Button -> doButtonScope(if (PreferencesManager.getLanguageShort() == "es") "ES-ES" else "EN-US")

            R.id.rulesButton -> {
                // When LoadingIndicator.test() returns false, the keyboard is closed and a dialog
                // shows the no-internet message with an OK button. Otherwise the rules screen
                // opens.
                if (!LoadingIndicator.test()) {
                    Utils.closeKeyboard(this)

                    val title = localize(R.string.errorNoInternet)
                    val okButton = localize(R.string.ok)

                    InfoDialog.show(this)
                    InfoDialog.setMessage(title)

                    InfoDialog.setButtonTextAndListener(
                        okButton,
                        DoButtonFaqListener(this, 1), 1
                    )
                } else {
                    // The static isFaq flag must be set before RulesActivity starts, because it
                    // picks rules or FAQ content from that flag.
                    RulesActivity.isFaq = false
                    Utils.startActivity(this, RulesActivity::class.java, null)
                }
            }
            R.id.faqsButton -> {
                // Same check as for the rules button; on success the same activity opens with
                // isFaq set to true.
                if (!LoadingIndicator.test()) {
                    Utils.closeKeyboard(this)

                    val title = localize(R.string.errorNoInternet)
                    val okButton = localize(R.string.ok)

                    InfoDialog.show(this)
                    InfoDialog.setMessage(title)

                    InfoDialog.setButtonTextAndListener(
                        okButton,
                        DoButtonFaqListener(this, 0), 1
                    )
                } else {
                    RulesActivity.isFaq = true
                    Utils.startActivity(this, RulesActivity::class.java, null)
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    data class Language(val key: String, val displayName: String)

    // ---------------------------------------------------------------------------------------------

    // Closes the "no internet" alert
    private class DoButtonFaqListener(settingsActivity: SettingsActivity, i: Int) : View.OnClickListener {

        /**
         * Dismisses the shared InfoDialog only if it is still showing, so a second tap or an
         * earlier dismissal does no harm.
         */
        override fun onClick(view: View) {
            if (InfoDialog.isShowing()) {
                InfoDialog.dismiss()
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    private class RecyclerLanguageAdapter(context: Context, list: List<Language>) : RecyclerView.Adapter<RecyclerLanguageHolder>() {
        /**
         * Keeps the list passed in, which is the shared companion list, so its item count follows
         * that list.
         */
        private val dataSet: List<Language>

        init {
            this.dataSet = list
        }

        override fun getItemCount(): Int {
            return this.dataSet.size
        }

        /**
         * Maps the language key to a bundled flag image. "hi" and "in" share one image, as do "se"
         * and "sv". Text, image and the key stored in the item view's tag are bound only when a
         * flag path was found.
         */
        override fun onBindViewHolder(viewHolder: RecyclerLanguageHolder, i: Int) {

            val language = this.dataSet[i]
            var imagePath: String? = null

            when (language.key) {
                "es" -> {
                    imagePath = "file:///android_asset/flag_es.png"
                }
                "de" -> {
                    imagePath = "file:///android_asset/flag_de.png"
                }
                "en_us" -> {
                    imagePath = "file:///android_asset/flag_en_us.png"
                }
                "us" -> {
                    imagePath = "file:///android_asset/flag_us.png"
                }
                "fr" -> {
                    imagePath = "file:///android_asset/flag_fr.png"
                }
                "hi" -> {
                    imagePath = "file:///android_asset/flag_in.png"
                }
                "in" -> {
                    imagePath = "file:///android_asset/flag_in.png"
                }
                "it" -> {
                    imagePath = "file:///android_asset/flag_it.png"
                }
                "nl" -> {
                    imagePath = "file:///android_asset/flag_nl.png"
                }
                "pl" -> {
                    imagePath = "file:///android_asset/flag_pl.png"
                }
                "pt" -> {
                    imagePath = "file:///android_asset/flag_pt.png"
                }
                "br" -> {
                    imagePath = "file:///android_asset/flag_br.png"
                }
                "se" -> {
                    imagePath = "file:///android_asset/flag_sv.png"
                }
                "sv" -> {
                    imagePath = "file:///android_asset/flag_sv.png"
                }
                "ro" -> {
                    imagePath = "file:///android_asset/flag_ro.png"
                }
                "ru" -> {
                    imagePath = "file:///android_asset/flag_ru.png"
                }
                "gr" -> {
                    imagePath = "file:///android_asset/flag_gr.png"
                }
            }

            if (imagePath != null) {
                viewHolder.itemView.tag = language.key
                viewHolder.setText(language.displayName)
                viewHolder.setImage(imagePath)
            }
        }

        /**
         * Inflates the item layout with attachToRoot false, because RecyclerView attaches the row
         * itself.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerLanguageHolder {
            return RecyclerLanguageHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_settings_language, viewGroup, false))
        }
    }

    // ---------------------------------------------------------------------------------------------

    private class RecyclerLanguageHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        /**
         * Both views are looked up once per holder in init, so binding does not repeat
         * findViewById.
         */
        val imageView: ImageView
        val textView: AppCompatTextView

        init {
            this.textView = view.findViewById(R.id.themeName)
            this.imageView = view.findViewById(R.id.themeImage)
        }

        /**
         * Passes the asset path to MediaUtils.loadItemImage together with the fixed arguments used
         * for every flag and an orange placeholder drawable.
         */
        fun setImage(str: String?) {
            MediaUtils.loadItemImage(
                this.imageView, str, 10, R.drawable.button_orange_square, 1.6f
            )
        }

        /**
         * Shows the localized language name given by the adapter.
         */
        fun setText(str: String?) {
            this.textView.text = str
        }
    }
}
