/*
 * Shows one week's podium, the top three players of a PodiumItem, inside a LinearLayout that is
 * inflated from XML. All the work happens in setListItem, which looks up the child views by id,
 * then fills the week label, the three names, the formatted scores and the three pictures. The
 * layout's children must already be inflated before that call, because the lookups happen there
 * and not in the constructor.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.ranking.podium

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.api.podium.PodiumItem
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.extended.AutoResizeTextView
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView

/**
 * custom layout for list item
 */
class PodiumListItem : LinearLayout {

    /**
     * Holds the PodiumItem last passed to setListItem. Code in this module can replace it, but
     * outside code can only read it, and reading it before the first bind throws because it is
     * lateinit.
     */
    lateinit var user: PodiumItem
        internal set
    /**
     * This and the other view fields are set only inside setListItem, so any code that touches
     * them before the first bind throws an uninitialized-property error.
     */
    private lateinit var podiumWeekTextView: AutoResizeTextView

    private lateinit var firstPlaceUserNameTextView: TextView
    private lateinit var firstPlaceUserPointsTextView: TextView
    private lateinit var firstPlaceUserPictureImageView: LetterImageView

    private lateinit var secondPlaceUserNameTextView: TextView
    private lateinit var secondPlaceUserPointsTextView: TextView
    private lateinit var secondPlaceUserPictureImageView: LetterImageView

    private lateinit var thirdPlaceUserNameTextView: TextView
    private lateinit var thirdPlaceUserPointsTextView: TextView
    private lateinit var thirdPlaceUserPictureImageView: LetterImageView

    /**
     * Only the (Context, AttributeSet) constructor exists, so this view can be built by layout
     * inflation but not in code without attributes.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * The suppression covers the week label, which is built by joining a localized word, a space
     * and the raw week value.
     */
    @SuppressLint("SetTextI18n")
    fun setListItem(user: PodiumItem, currentWeek: Boolean) {
        this.user = user

        // The lookups run again on every call, so the same item can be rebound to a different
        // PodiumItem and its fields will point at the current children.
        podiumWeekTextView = findViewById(R.id.podiumWeekTextView)

        firstPlaceUserNameTextView = findViewById(R.id.firstPlaceUserNameTextView)
        firstPlaceUserPointsTextView = findViewById(R.id.firstPlaceUserPointsTextView)
        firstPlaceUserPictureImageView = findViewById(R.id.firstPlaceUserPictureImageView)

        secondPlaceUserNameTextView = findViewById(R.id.secondPlaceUserNameTextView)
        secondPlaceUserPointsTextView = findViewById(R.id.secondPlaceUserPointsTextView)
        secondPlaceUserPictureImageView = findViewById(R.id.secondPlaceUserPictureImageView)

        thirdPlaceUserNameTextView = findViewById(R.id.thirdPlaceUserNameTextView)
        thirdPlaceUserPointsTextView = findViewById(R.id.thirdPlaceUserPointsTextView)
        thirdPlaceUserPictureImageView = findViewById(R.id.thirdPlaceUserPictureImageView)

        // A current week shows only the localized "this week" text. Any other week shows the
        // localized "week" text plus the week value, so week 12 displays that word followed by "
        // 12".
        podiumWeekTextView.text = if (currentWeek) {
            App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.thisWeek)
        } else {
            App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.week) + " " + user.week
        }

        // Names are handed to Utils.calculateNameSize together with their TextView instead of
        // being written to the text directly.
        Utils.calculateNameSize(firstPlaceUserNameTextView, user.firstPlace.name)
        Utils.calculateNameSize(secondPlaceUserNameTextView, user.secondPlace.name)
        Utils.calculateNameSize(thirdPlaceUserNameTextView, user.thirdPlace.name)

        // Scores go through the money formatter, so each place's score is displayed as an amount
        // and not as a plain number.
        firstPlaceUserPointsTextView.text = Utils.getFormatedMoneyForDisplay(user.firstPlace.score)
        secondPlaceUserPointsTextView.text = Utils.getFormatedMoneyForDisplay(user.secondPlace.score)
        thirdPlaceUserPointsTextView.text = Utils.getFormatedMoneyForDisplay(user.thirdPlace.score)

        // All three pictures use the same pixel size, taken from the userImageViewPodiumSize
        // dimension for the current screen density, and each passes 0 as the last argument.
        Utils.setImageOnView(firstPlaceUserPictureImageView, user.firstPlace, context.resources.getDimensionPixelSize(com.aldazo.quemquersermilionario.millonario.lite.R.dimen.userImageViewPodiumSize), 0)
        Utils.setImageOnView(secondPlaceUserPictureImageView, user.secondPlace, context.resources.getDimensionPixelSize(com.aldazo.quemquersermilionario.millonario.lite.R.dimen.userImageViewPodiumSize), 0)
        Utils.setImageOnView(thirdPlaceUserPictureImageView, user.thirdPlace, context.resources.getDimensionPixelSize(com.aldazo.quemquersermilionario.millonario.lite.R.dimen.userImageViewPodiumSize), 0)
    }
}
