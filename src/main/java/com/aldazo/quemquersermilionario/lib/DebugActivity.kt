/*
 * Builds, entirely in code, a scrollable debug screen that shows and edits global game settings
 * held in Constants, PreferencesManager, LifelineManager, UserImageView and QuestionActivity, and
 * that opens each game popup on demand. buildView reads the current values once into check boxes
 * and text fields, each tagged with a fixed id from the companion object. doButtonSave later finds
 * those views by the same ids, parses their contents and writes them back. Saving happens when the
 * screen is left, through either the top-bar back button or the system back, since both go through
 * onBackPressed. Popup buttons are routed through onClick, and this activity is handed to the
 * dialogs as their delegate.
 */
package com.aldazo.quemquersermilionario.lib

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.lib.popup.AchievementDialog
import com.aldazo.quemquersermilionario.lib.popup.BuyExtraLifelinesDialog
import com.aldazo.quemquersermilionario.lib.popup.FollowUsDialog
import com.aldazo.quemquersermilionario.lib.popup.GeneralDialog
import com.aldazo.quemquersermilionario.lib.popup.LastChanceDialog
import com.aldazo.quemquersermilionario.lib.popup.LevelReachedDialog
import com.aldazo.quemquersermilionario.lib.popup.LevelUpDialog
import com.aldazo.quemquersermilionario.lib.popup.RateGameDialog
import com.aldazo.quemquersermilionario.lib.popup.RemoveAdsDialog
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.Constants
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.extended.AutoResizeTextView
import com.aldazo.quemquersermilionario.lib.views.extended.UserImageView
import com.aldazo.quemquersermilionario.lib.views.extended.WMAlphaImageButton
import com.aldazo.quemquersermilionario.lib.views.lists.avatar.AvatarGridAdapter
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.wmcrosspromotion.CPManager

/**
 * Implements the dialog delegate interfaces so it can be passed as the listener when opening
 * popups from onClick; each callback it provides below is empty.
 */
class DebugActivity : AppCompatActivity(), View.OnClickListener,
    AchievementDialog.AchievementDialogDelegate,
    BuyExtraLifelinesDialog.BuyExtraLifelinesDialogDelegate,
    GeneralDialog.GeneralDialogInterface, LastChanceDialog.LastChanceDialogDelegate,
    LevelReachedDialog.LevelReachedDialogDelegate,
    RateGameDialog.RateGameDialogDelegate {
    /**
     * Level shown by the level popup. onClick increments it before each display, so the first
     * press shows level 2 and the next shows level 3; it starts again at 1 only when a new
     * instance of the activity is created.
     */
    private var level = 1

    /**
     * Returns this activity as the Activity required by one of the implemented dialog interfaces.
     */
    override val activityContext: Activity get() {
        return this
    }

    /**
     * Rejects any edit that would leave the field holding text that is not an Int or an integer
     * below min. Returning null from filter keeps the edit as typed, while returning an empty
     * string replaces the inserted text with nothing.
     */
    inner class InputFilterMin(private var min: Int) : InputFilter {

        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            try {
                // Rebuilds the text the field would hold after the edit: the part of dest before
                // dstart, the new source text, and the part after dend. Example with min 1 and
                // field "5": typing "0" at the start gives "05", which parses to 5 and is kept;
                // typing "0" into an empty field gives "0", which is below 1 and is dropped.
                val input = (dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend)).toInt()
                // Only a parsed value at or above min lets the edit through unchanged.
                if (isInRange(min, input)) return null
            } catch (nfe: NumberFormatException) {
            }

            // Reached when parsing fails, for example with "-" or a number too large for Int, or
            // when the value is below min. For a deletion the source is already empty, so this
            // return leaves the deletion in place; only inserted characters are discarded.
            return ""
        }

        /**
         * True when value is at least lower; there is no upper bound.
         */
        private fun isInRange(lower: Int, value: Int): Boolean = if (value >= lower) true else false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must be set before findViewById below, which searches this content view
        // for ID_MAIN_LAYOUT.
        setContentView(buildView())
        // Asks for focus on the root layout built in buildView, found by the id assigned there.
        findViewById<View>(ID_MAIN_LAYOUT).requestFocus()
    }

    /**
     * Builds the whole screen: the top bar, then a scroll view holding one vertical list of
     * section titles, rows and buttons. Every row's starting value is read from global state at
     * this moment, so changes made elsewhere while the screen is open do not show up. Each input
     * gets an id that doButtonSave and onClick rely on to find it again.
     */
    private fun buildView(): View {
        val result = LinearLayout(this)
        result.id = ID_MAIN_LAYOUT
        result.orientation = LinearLayout.VERTICAL
        result.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        result.addView(buildTopBar())

        // A ScrollView can host only one direct child, so all rows go into the inner vertical
        // layout, which is added at the end.
        val scrollView = ScrollView(this)
        scrollView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        scrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.mainBlueLightColor))

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        layout.addView(buildSectionTitle("CrossPromotion PopUp"))
        layout.addView(buildButton("Crosspromotion", ID_CROSS_PROMOTION_POPUP_BUTTON))
        layout.addView(buildRowCheckBox(Constants.CP_OVERRIDE, "Override default rules: ", ID_CROSS_PROMOTION_CHECKBOX))
        // The override values are shown as comma-separated text and passed -10, so any characters
        // may be typed; doButtonSave later keeps only the parts that parse as Long.
        layout.addView(buildRowTextBox(buildCrossPromotionText(), "Game sequence (ex.: 10, 20, 40): ", ID_CROSS_PROMOTION_INPUT_BOX, -10))

        layout.addView(buildSectionTitle("RemoveAds PopUp"))
        layout.addView(buildButton("Remove Ads", ID_STORE_POPUP_BUTTON))
        layout.addView(buildRowCheckBox(Constants.RA_OVERRIDE, "Override default rules: ", ID_REMOVE_ADS_CHECKBOX))
        layout.addView(buildRowTextBox(buildRemoveAdsText(), "Game sequence (ex.: 5, 15, 30): ", ID_REMOVE_ADS_INPUT_BOX, -10))

        layout.addView(buildSectionTitle("Game"))
        // min 1 makes the field numeric and drops edits that would put the value below 1;
        // doButtonSave also clamps the saved value to at least 1.
        layout.addView(buildRowTextBox(Constants.NUMBER_QUESTIONS.toString() + "", "Num. Questions: ", ID_NUMBER_OF_QUESTIONS_EDIT_TEXT, 1))
        layout.addView(buildRowTextBox(Constants.DURATION_COUNTDOWN_TIME.toString() + "", "Game time: ", ID_GAME_TIME_EDIT_TEXT, 1))

        layout.addView(buildRowCheckBox(Constants.CHEATER_MODE_INFINITE_LIFELINES, "Infinite lifelines: ", ID_INFINITE_EXTRA_LIFELINES_CHECKBOX))
        layout.addView(buildRowCheckBox(Constants.CHEATER_MODE, "1 Question to win: ", ID_CHEATER_MODE_CHECKBOX))
        layout.addView(buildRowCheckBox(Constants.CHEATER_MODE_ANSWER, "Always right: ", ID_ALL_RIGHT_ANSWERS_CHECKBOX))

        layout.addView(buildSectionTitle("Misc."))
        layout.addView(buildRowCheckBox(Constants.FORCE_5S_AD_CHECKBOX, "Force 5s Ad: ", ID_FORCE_5S_AD_CHECKBOX))
        layout.addView(buildRowCheckBox(PreferencesManager.isPremium(), "Premium: ", ID_PREMIUM_CHECKBOX))
        layout.addView(buildRowCheckBox(UserImageView.IS_ANIMATIONS_ON, "Premium animations: ", ID_PREMIUM_ANIMATION_CHECKBOX))
        layout.addView(buildRowCheckBox(PreferencesManager.getUserCanSendQuestionsFactory(), "Can send questions: ", ID_CAN_SEND_QUESTIONS_CHECKBOX))
        layout.addView(buildRowCheckBox(PreferencesManager.showQuestionFactoryTip(), "Question Factory Tip: ", ID_QUESTION_FACTORY_TIP_CHECKBOX))
        // Lifelines, score and best time level use minimum 0, while the time row below uses -1.
        layout.addView(buildRowTextBox(LifelineManager.getExtraLifelines().toString() + "", "Extra lifelines: ", ID_EXTRA_LIFELINES_EDIT_TEXT, 0))
        layout.addView(buildRowTextBox(PreferencesManager.getUserScore().toString() + "", "Score: ", ID_SCORE_EDIT_TEXT, 0))
        layout.addView(buildRowTextBox(PreferencesManager.getUserTime().toString() + "", "Time (ms): ", ID_TIME_EDIT_TEXT, -1))
        layout.addView(buildRowTextBox(PreferencesManager.getUserTimeBestScore().toString() + "", "Best time level: ", ID_TIME_BEST_SCORE_EDIT_TEXT, 0))
        // Free-text list of question ids, saved into QuestionActivity.questionsToForce by
        // doButtonSave.
        layout.addView(buildRowTextBox(buildQuestionsToForce(), "Questions to show (ex.: 102,7,29): ", ID_QUESTIONS_TO_FORCE_EDIT_TEXT, -10))

        layout.addView(buildSectionTitle("PopUps"))
        layout.addView(buildButton("Level popup", ID_LEVEL_POPUP_BUTTON))
        layout.addView(buildButton("Rate popup", ID_RATE_POPUP_BUTTON))
        layout.addView(buildButton("Follow us popup", ID_LIKE_POPUP_BUTTON))
        layout.addView(buildButton("Achievement unlocked popup", ID_ACHIEVEMENT_UNLOCK_POPUP_BUTTON))
        layout.addView(buildButton("Buy extra lifelines popup", ID_BUY_EXTRA_LIFELINES_POPUP_BUTTON))
        layout.addView(buildButton("Last chance popup", ID_LAST_CHANCE_POPUP_BUTTON))
        layout.addView(buildButton("Patamar popup", ID_LEVEL_REACHED_POPUP_BUTTON))

        scrollView.addView(layout)
        result.addView(scrollView)
        return result
    }

    /**
     * Joins questionsToForce into comma-separated text for the edit box. For example, [102, 7, 29]
     * becomes "102,7,29" and an empty array becomes an empty string. A separator is added only
     * once result is non-empty, which holds after the first element because an Int never prints as
     * empty text.
     */
    private fun buildQuestionsToForce(): String {
        var result = ""
        for(value in QuestionActivity.questionsToForce)
            result += (if(result == "") "" else ",") + value
        return result
    }

    /**
     * Joins Constants.CP_OVERRIDE_VALUES the same way, so [10, 20, 40] becomes "10,20,40". Each
     * element is asserted non-null with !!, so a null entry throws here; the arrays that
     * doButtonSave stores have every slot filled.
     */
    private fun buildCrossPromotionText(): String {
        var result = ""
        for (value in Constants.CP_OVERRIDE_VALUES) {
            result += (if(result == "") "" else ",") + value!!
        }
        return result
    }

    /**
     * Same joining for Constants.RA_OVERRIDE_VALUES, with the same non-null requirement on every
     * element.
     */
    private fun buildRemoveAdsText(): String {
        var result = ""
        for (value in Constants.RA_OVERRIDE_VALUES) {
            result += (if(result == "") "" else ",") + value!!
        }
        return result
    }

    /**
     * Top bar at the topBarHeight dimension, holding the back button and the title; the title is
     * added second and spans the whole bar.
     */
    private fun buildTopBar(): View {
        val result = RelativeLayout(this)
        result.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.resources.getDimensionPixelSize(R.dimen.topBarHeight))
        result.setBackgroundColor(ContextCompat.getColor(this, R.color.mainBlueDarkColor))
        result.addView(buildBackButton())
        result.addView(buildTitleTextView())
        return result
    }

    /**
     * Square back icon sized by the iconHeight dimension, vertically centered with small margins.
     * Its click goes to onClick, which calls onBackPressed and so saves before leaving.
     */
    private fun buildBackButton(): View {
        val result = WMAlphaImageButton(this)
        result.id = ID_BACK_BUTTON
        result.setOnClickListener(this)
        result.setImageResource(R.drawable.icn_back)
        val layoutParams = RelativeLayout.LayoutParams(this.resources.getDimensionPixelSize(R.dimen.iconHeight), this.resources.getDimensionPixelSize(R.dimen.iconHeight))
        layoutParams.setMargins(this.resources.getDimensionPixelSize(R.dimen.margin_small), this.resources.getDimensionPixelSize(R.dimen.margin_small), this.resources.getDimensionPixelSize(R.dimen.margin_small), this.resources.getDimensionPixelSize(R.dimen.margin_small))
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        result.layoutParams = layoutParams
        result.setBackgroundColor(Color.TRANSPARENT)
        result.adjustViewBounds = true
        result.setPadding(this.resources.getDimensionPixelSize(R.dimen.padding_small),
                this.resources.getDimensionPixelSize(R.dimen.padding_small),
                this.resources.getDimensionPixelSize(R.dimen.padding_small),
                this.resources.getDimensionPixelSize(R.dimen.padding_small))
        result.scaleType = ImageView.ScaleType.CENTER_INSIDE
        return result
    }

    /**
     * The title fills the bar, and Gravity.CENTER centers its text both horizontally and
     * vertically.
     */
    private fun buildTitleTextView(): View {
        val result = TextView(this)
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        result.layoutParams = layoutParams
        result.text = "Debug"
        result.setTypeface(result.typeface, Typeface.BOLD)
        result.gravity = Gravity.CENTER
        result.isAllCaps = true
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.textSizeLarge).toFloat())
        result.setPadding(resources.getDimensionPixelSize(R.dimen.padding_small), resources.getDimensionPixelSize(R.dimen.padding_small), resources.getDimensionPixelSize(R.dimen.padding_small), resources.getDimensionPixelSize(R.dimen.padding_small))
        result.setTextColor(ContextCompat.getColor(this, R.color.whiteColor))
        return result
    }

    /**
     * Plain button sized to its text. This activity is its click listener, and onClick tells
     * buttons apart only by the id set here.
     */
    private fun buildButton(text: String, @IdRes id: Int): View {
        val result = Button(this)
        result.setOnClickListener(this)
        result.id = id
        result.text = text
        result.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        return result
    }

    /**
     * Bold, all-caps, single-line header on the dark blue background, separating the groups of
     * rows.
     */
    private fun buildSectionTitle(text: String): View {
        val result = AutoResizeTextView(this)
        result.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        result.text = text
        result.setPadding(this.resources.getDimensionPixelOffset(R.dimen.padding_medium), this.resources.getDimensionPixelOffset(R.dimen.padding_medium), this.resources.getDimensionPixelOffset(R.dimen.padding_medium), this.resources.getDimensionPixelOffset(R.dimen.padding_medium))
        result.setTextColor(ContextCompat.getColor(this, R.color.whiteColor))
        result.setTypeface(result.typeface, Typeface.BOLD)
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimensionPixelSize(R.dimen.textSizeLarge).toFloat())
        result.gravity = Gravity.CENTER
        result.isAllCaps = true
        result.setBackgroundColor(ContextCompat.getColor(this, R.color.mainBlueDarkColor))
        result.isSingleLine = true
        return result
    }

    /**
     * Builds a horizontal row with a label, an empty spacer and an EditText holding value. Each
     * child has width 0 and a weight, so the row splits 0.6 / 0.1 / 0.3: on a 1000 px row the
     * label takes 600 px, the gap 100 px and the field 300 px. The id goes on the EditText, not
     * the row, because doButtonSave reads the text from it.
     */
    private fun buildRowTextBox(value: String, label: String, @IdRes id: Int, min: Int): View {
        val result = LinearLayout(this)
        result.orientation = LinearLayout.HORIZONTAL
        result.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val labelView = TextView(this)
        var params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.weight = 0.6f
        labelView.layoutParams = params
        labelView.text = label
        labelView.setTextColor(Color.WHITE)
        result.addView(labelView)

        val separator = View(this)
        params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.weight = 0.1f
        separator.layoutParams = params
        result.addView(separator)

        val textView = EditText(this)
        params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.weight = 0.3f
        textView.layoutParams = params
        textView.id = id
        textView.setText(value)
        // -10 marks a free-text field without numeric restriction
        if (min != -10) {
            // Any other min makes the field numeric and attaches InputFilterMin; assigning filters
            // replaces any filters already set on the EditText.
            textView.inputType = InputType.TYPE_CLASS_NUMBER
            textView.filters = arrayOf(InputFilterMin(min))
        }
        result.addView(textView)

        return result
    }

    /**
     * Same three-part 0.6 / 0.1 / 0.3 row as buildRowTextBox, ending in a CheckBox that carries
     * the id and starts in the checked state passed in.
     */
    private fun buildRowCheckBox(checked: Boolean, label: String, @IdRes id: Int): View {
        val result = LinearLayout(this)
        result.orientation = LinearLayout.HORIZONTAL
        result.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val labelView = TextView(this)
        var params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.weight = 0.6f
        labelView.layoutParams = params
        labelView.text = label
        labelView.setTextColor(Color.WHITE)
        result.addView(labelView)

        val separator = View(this)
        params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.weight = 0.1f
        separator.layoutParams = params
        result.addView(separator)

        val checkBox = CheckBox(this)
        params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.weight = 0.3f
        checkBox.layoutParams = params
        checkBox.id = id
        checkBox.isChecked = checked
        result.addView(checkBox)

        return result
    }

    /**
     * Reads every input back by id and writes it into the global settings. It must run while the
     * views built by buildView are still in this activity's content view, because each
     * findViewById looks them up there. Text fields pass through the Utils helpers before being
     * stored, and the order below matters only for the clamping step.
     */
    private fun doButtonSave() {
        Constants.NUMBER_QUESTIONS = Utils.cleanIntNumber(findViewById<EditText>(ID_NUMBER_OF_QUESTIONS_EDIT_TEXT).text.toString())
        Constants.DURATION_COUNTDOWN_TIME = Utils.cleanLongNumber(findViewById<EditText>(ID_GAME_TIME_EDIT_TEXT).text.toString())
        Constants.FORCE_5S_AD_CHECKBOX = findViewById<CheckBox>(ID_FORCE_5S_AD_CHECKBOX).isChecked
        PreferencesManager.setUserScore(Utils.cleanLongNumber(findViewById<EditText>(ID_SCORE_EDIT_TEXT).text.toString()))
        PreferencesManager.setUserTime(Utils.cleanLongNumber(findViewById<EditText>(ID_TIME_EDIT_TEXT).text.toString()))
        PreferencesManager.setUserTimeBestScore(Utils.cleanLongNumber(findViewById<EditText>(ID_TIME_BEST_SCORE_EDIT_TEXT).text.toString()))
        LifelineManager.setExtraLifelines(Utils.cleanLongNumber(findViewById<EditText>(ID_EXTRA_LIFELINES_EDIT_TEXT).text.toString()))
        // Clamping here, after the raw values are stored, keeps NUMBER_QUESTIONS and
        // DURATION_COUNTDOWN_TIME at 1 or more, whatever the parsing helpers returned.
        if (Constants.NUMBER_QUESTIONS < 1) Constants.NUMBER_QUESTIONS = 1
        if (Constants.DURATION_COUNTDOWN_TIME < 1) Constants.DURATION_COUNTDOWN_TIME = 1
        Constants.CHEATER_MODE = findViewById<CheckBox>(ID_CHEATER_MODE_CHECKBOX).isChecked
        Constants.CHEATER_MODE_ANSWER = findViewById<CheckBox>(ID_ALL_RIGHT_ANSWERS_CHECKBOX).isChecked
        Constants.CHEATER_MODE_INFINITE_LIFELINES = findViewById<CheckBox>(ID_INFINITE_EXTRA_LIFELINES_CHECKBOX).isChecked
        UserImageView.IS_ANIMATIONS_ON = findViewById<CheckBox>(ID_PREMIUM_ANIMATION_CHECKBOX).isChecked
        PreferencesManager.setIsPremium(findViewById<CheckBox>(ID_PREMIUM_CHECKBOX).isChecked)
        PreferencesManager.setQuestionFactoryTipVisible(findViewById<CheckBox>(ID_QUESTION_FACTORY_TIP_CHECKBOX).isChecked)
        PreferencesManager.setUserCanSendQuestionsFactory(findViewById<CheckBox>(ID_CAN_SEND_QUESTIONS_CHECKBOX).isChecked)

        val questionsString = Utils.removeWhiteSpaces(findViewById<EditText>(ID_QUESTIONS_TO_FORCE_EDIT_TEXT).text.toString())
        var result = IntArray(0)
        if(questionsString != "") {
            // Splits on commas, drops trailing empty pieces, keeps only pieces that isInteger
            // accepts, then drops any that overflow Int via toIntOrNull. Example: "102,7,,abc,29,"
            // splits to 102, 7, empty, abc, 29, empty. The trailing empty piece is removed first,
            // the isInteger filter removes the middle empty piece and abc, and [102, 7, 29] is
            // left.
            result = questionsString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.filter { isInteger(it) }.mapNotNull { it.toIntOrNull() }.toIntArray()
        }
        // An empty result clears the list and turns forcing off, so forceQuestions is true only
        // when at least one id survived parsing.
        QuestionActivity.questionsToForce = result
        QuestionActivity.forceQuestions = result.isNotEmpty()

        // Starts as an empty array, so text with no valid Long, such as "abc", saves no override
        // values. The check box state is saved separately and is not affected by this.
        var cpParams = arrayOfNulls<Long>(0)
        val cpPopUpText = Utils.removeWhiteSpaces(findViewById<EditText>(ID_CROSS_PROMOTION_INPUT_BOX).text.toString())
        if(cpPopUpText != "") {
            // Same parsing as the question list but with isLong and toLongOrNull, so values beyond
            // the Long range are dropped. Example: "10,20,40" yields [10, 20, 40].
            val values = cpPopUpText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.filter { isLong(it) }.mapNotNull { it.toLongOrNull() }
            if (values.isNotEmpty()) {
                // Copied element by element into an Array<Long?> of the same size, the type
                // assigned to Constants.CP_OVERRIDE_VALUES; every slot is filled, so none stays
                // null.
                cpParams = arrayOfNulls(values.size)
                for (i in values.indices) cpParams[i] = values[i]
            }
        }
        Constants.CP_OVERRIDE = findViewById<CheckBox>(ID_CROSS_PROMOTION_CHECKBOX).isChecked
        Constants.CP_OVERRIDE_VALUES = cpParams

        // Same steps for the remove-ads game sequence, stored in RA_OVERRIDE and
        // RA_OVERRIDE_VALUES.
        var raParams = arrayOfNulls<Long>(0)
        val raPopUpText = Utils.removeWhiteSpaces(findViewById<EditText>(ID_REMOVE_ADS_INPUT_BOX).text.toString())
        if(raPopUpText != "") {
            val values = raPopUpText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.filter { isLong(it) }.mapNotNull { it.toLongOrNull() }
            if (values.isNotEmpty()) {
                raParams = arrayOfNulls(values.size)
                for (i in values.indices) raParams[i] = values[i]
            }
        }
        Constants.RA_OVERRIDE = findViewById<CheckBox>(ID_REMOVE_ADS_CHECKBOX).isChecked
        Constants.RA_OVERRIDE_VALUES = raParams
    }

    /**
     * Dispatches clicks by view id and ignores views whose ids are not listed. Each popup is built
     * fresh on every press and shown with this activity.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        when {
            v.id == ID_BACK_BUTTON -> onBackPressed()
            v.id == ID_SAVE_BUTTON -> doButtonSave()
            /*
             * POP-UPS
             */
            v.id == ID_LEVEL_POPUP_BUTTON -> {
                // Incremented before the dialog is built, so the avatar and level shown belong to
                // the new value.
                level++
                LevelUpDialog(this, AvatarGridAdapter.getAvatarForLevel(level.toLong()), level.toLong()) {}.showDialog(this)
            }
            v.id == ID_RATE_POPUP_BUTTON -> RateGameDialog(this).showDialog(this)
            v.id == ID_LIKE_POPUP_BUTTON -> FollowUsDialog(this).showDialog(this)
            // Shows the achievement returned by AchievementsManager.getUserScoreAchievement, with
            // this activity as the trailing delegate argument.
            v.id == ID_ACHIEVEMENT_UNLOCK_POPUP_BUTTON -> AchievementDialog(this, AchievementsManager.getUserScoreAchievement(), true, false, this).showDialog(this)
            v.id == ID_BUY_EXTRA_LIFELINES_POPUP_BUTTON -> BuyExtraLifelinesDialog(this).showDialog(this)
            v.id == ID_LAST_CHANCE_POPUP_BUTTON -> LastChanceDialog(this).showDialog(this)
            // Always shows level 1, unlike the level popup above, which advances each time.
            v.id == ID_LEVEL_REACHED_POPUP_BUTTON -> LevelReachedDialog(this, 1).showDialog(this)
            // Passes the short language code from PreferencesManager and true as the last argument
            // to CPManager.showPromotionIfNeeded.
            v.id == ID_CROSS_PROMOTION_POPUP_BUTTON -> CPManager.showPromotionIfNeeded(this, PreferencesManager.getLanguageShort(), true)
            v.id == ID_STORE_POPUP_BUTTON -> RemoveAdsDialog(this).showDialog(this)
        }
    }

    /**
     * Saves every edited value before finishing, so both the system back action and the top-bar
     * back button commit the form. Saving comes first because super.onBackPressed finishes the
     * activity.
     */
    override fun onBackPressed() {
        doButtonSave()
        super.onBackPressed()
    }

    /*
     * POP-UP CALLBACKS
     */
    override fun doButtonWatchVideo() {}
    /**
     * Empty delegate callbacks required by the dialog interfaces. Popups opened from this screen
     * report their choices and closes here, and nothing is done with them.
     */
    override fun onOptionChosen(option: Int) {}
    override fun onInAppStartPurchase() {}
    override fun onInAppEndPurchase() {}
    override fun onPopUpClose() {}
    override fun onLastChanceClosed(dialog: LastChanceDialog, wasButtonPressed: Boolean) {}
    override fun onExtraLifelinesDialogClose() {}
    override fun onAchievementDialogClose(context: Context?) {}
    override fun onRateGameDialogClose() {}
    override fun onClose() {}

    /**
     * View ids assigned by hand to the views built in code. Every value is distinct, which
     * findViewById needs in order to return the intended view. The ResourceType lint warning is
     * suppressed because these are plain integers, not generated resource ids.
     */
    companion object {
        @SuppressLint("ResourceType") @IdRes private var ID_BACK_BUTTON = 1
        @SuppressLint("ResourceType") @IdRes private var ID_SAVE_BUTTON = 2
        @SuppressLint("ResourceType") @IdRes private var ID_INFINITE_EXTRA_LIFELINES_CHECKBOX = 3
        @SuppressLint("ResourceType") @IdRes private var ID_PREMIUM_CHECKBOX = 4
        @SuppressLint("ResourceType") @IdRes private var ID_ALL_RIGHT_ANSWERS_CHECKBOX = 5
        @SuppressLint("ResourceType") @IdRes private var ID_CHEATER_MODE_CHECKBOX = 6
        @SuppressLint("ResourceType") @IdRes private var ID_QUESTION_FACTORY_TIP_CHECKBOX = 8
        @SuppressLint("ResourceType") @IdRes private var ID_CAN_SEND_QUESTIONS_CHECKBOX = 9
        @SuppressLint("ResourceType") @IdRes private var ID_PREMIUM_ANIMATION_CHECKBOX = 41
        @SuppressLint("ResourceType") @IdRes private var ID_NUMBER_OF_QUESTIONS_EDIT_TEXT = 16
        @SuppressLint("ResourceType") @IdRes private var ID_GAME_TIME_EDIT_TEXT = 17
        @SuppressLint("ResourceType") @IdRes private var ID_SCORE_EDIT_TEXT = 18
        @SuppressLint("ResourceType") @IdRes private var ID_TIME_EDIT_TEXT = 19
        @SuppressLint("ResourceType") @IdRes private var ID_TIME_BEST_SCORE_EDIT_TEXT = 20
        @SuppressLint("ResourceType") @IdRes private var ID_EXTRA_LIFELINES_EDIT_TEXT = 21
        @SuppressLint("ResourceType") @IdRes private var ID_QUESTIONS_TO_FORCE_EDIT_TEXT = 22
        @SuppressLint("ResourceType") @IdRes private var ID_MAIN_LAYOUT = 32
        @SuppressLint("ResourceType") @IdRes private var ID_LEVEL_POPUP_BUTTON = 33
        @SuppressLint("ResourceType") @IdRes private var ID_RATE_POPUP_BUTTON = 34
        @SuppressLint("ResourceType") @IdRes private var ID_LIKE_POPUP_BUTTON = 35
        @SuppressLint("ResourceType") @IdRes private var ID_ACHIEVEMENT_UNLOCK_POPUP_BUTTON = 36
        @SuppressLint("ResourceType") @IdRes private var ID_BUY_EXTRA_LIFELINES_POPUP_BUTTON = 37
        @SuppressLint("ResourceType") @IdRes private var ID_LAST_CHANCE_POPUP_BUTTON = 38
        @SuppressLint("ResourceType") @IdRes private var ID_LEVEL_REACHED_POPUP_BUTTON = 39
        @SuppressLint("ResourceType") @IdRes private var ID_CROSS_PROMOTION_POPUP_BUTTON = 40
        @SuppressLint("ResourceType") @IdRes private var ID_STORE_POPUP_BUTTON = 48
        @SuppressLint("ResourceType") @IdRes private var ID_CROSS_PROMOTION_CHECKBOX = 7
        @SuppressLint("ResourceType") @IdRes private var ID_CROSS_PROMOTION_INPUT_BOX = 49
        @SuppressLint("ResourceType") @IdRes private var ID_REMOVE_ADS_CHECKBOX = 50
        @SuppressLint("ResourceType") @IdRes private var ID_REMOVE_ADS_INPUT_BOX = 51
        @SuppressLint("ResourceType") @IdRes private var ID_FORCE_5S_AD_CHECKBOX = 52

        /**
         * Accepts an optional leading minus followed by one or more ASCII digits, with no length
         * limit. Examples: "-5" and "007" pass, while "-", "+5", "" and null fail. "99999999999"
         * passes even though it overflows Int, which is why doButtonSave still applies
         * toIntOrNull.
         */
        fun isInteger(s: String?): Boolean {
            if (s == null) return false
            val length = s.length
            if (length == 0) return false
            var i = 0
            if (s[0] == '-') {
                if (length == 1) return false
                i = 1
            }
            while (i < length) {
                if (s[i] < '0' || s[i] > '9') return false
                i++
            }
            return true
        }

        /**
         * Same character check as isInteger; the range is left to toLongOrNull in doButtonSave,
         * which drops values beyond Long.
         */
        fun isLong(s: String?): Boolean {
            if (s == null) return false
            val length = s.length
            if (length == 0) return false
            var i = 0
            if (s[0] == '-') {
                if (length == 1) return false
                i = 1
            }
            while (i < length) {
                if (s[i] < '0' || s[i] > '9') return false
                i++
            }
            return true
        }
    }


}
