/*
 * Binds one ranking entry into a row view. setListItem looks up the child views and stores them in
 * fields shared by the other methods. It fills the name, score and position from the
 * RankingSimpleUser and shows a podium image for the top three rows of type 1. It then either
 * refills the row from the local player's saved stats or loads the entry's photo. Last, it sizes
 * the position label from the photo's measured height, waiting for a one-shot layout listener if
 * the photo has not been laid out yet.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.ranking

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.colorForId
import com.aldazo.quemquersermilionario.lib.pixelSize
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.AlphaLinearLayout
import com.aldazo.quemquersermilionario.lib.views.extended.AutoResizeTextView
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR

class RankingListItem(context: Context, attrs: AttributeSet) : AlphaLinearLayout(context, attrs) {
    /**
     * Assigned by setListItem; reading it before that throws, since it is lateinit.
     */
    lateinit var user: RankingSimpleUser
        internal set

    private var txt_name: TextView? = null
    private var img_photo: LetterImageView? = null
    private lateinit var txt_position: AutoResizeTextView
    private lateinit var txt_value: TextView
    /**
     * Keeps the type given to setListItem so setMyStats, which takes no arguments, can branch on
     * it.
     */
    private var _type: Int = 0

    var isMe: Boolean = false
        internal set

    @SuppressLint("SetTextI18n")
    fun setListItem(c: RankingSimpleUser, i: Int, type: Int, isMe: Boolean) {
        try {
            user = c
            _type = type
            this.isMe = isMe

            txt_name = findViewById(R.id.userNameTextView)
            txt_value = findViewById(R.id.userScoreTextView)
            txt_position = findViewById(R.id.userPositionTextView)
            img_photo = findViewById(R.id.userImageView)
            user.fillIfSelf()

            // An ID of -1000 shows the localized "you" string instead of the entry's name.
            txt_name!!.text =
                    if (user.getID() == -1000L) App.getMyString(LiteR.string.you) else user.getName()

            txt_value.text =
                    if (type == 3)
                        // Type 3 shows a time string; score must be non-null or the !! throws into
                        // the catch below, leaving the row partly filled.
                        Utils.buildTimeString(user.timeBestScore, user.score!!)
                    else
                        Utils.getFormatedMoneyForDisplay(user.score)

            // Raw position is shown first; setSizeForPosition later replaces it with the formatted
            // number.
            txt_position.text = "" + user.position!!

            // Visible only for type 1 rows in list slots 1 to 3 that are not in the rest group and
            // not in section 1. Example: type 1, i=2, section 0 gives VISIBLE.
            findViewById<View>(R.id.podiumPositionImageView).visibility =
                    if (type == 1 && i <= 3 && !c.isInRest && c.section != 1) View.VISIBLE
                    else View.GONE

            // The drawable is set even when the image stays GONE; i values 1, 2 and 3 map to
            // first, second and third.
            if (type == 1 && i <= 3) {
                findViewById<ImageView>(R.id.podiumPositionImageView)
                        .setImageResource(if (i == 1) LiteR.drawable.img_podium_first else if (i == 2) LiteR.drawable.img_podium_second else LiteR.drawable.img_podium_third)
            }

            // The player's own row takes its name and score from PreferencesManager; other rows
            // size the name and load the entry's photo.
            if (isMe) {
                setMyStats()
            } else {
                calculateNameSize()
                Utils.setImageOnView(
                        img_photo,
                        c,
                        pixelSize(LiteR.dimen.rankingUserImageHeight).toInt(),
                        0
                )

            }

            // Fix de tamaño de posicion
            if (img_photo?.height == 0) {
                // The photo has no height yet, so this waits for a layout pass, removes the
                // listener so it fires once, then sizes the label.
                img_photo?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (img_photo?.viewTreeObserver != null) {
                            img_photo!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        setSizeForPosition()
                    }
                })
            } else {
                setSizeForPosition()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @SuppressLint("SetTextI18n")
    private fun setSizeForPosition() {
        try {
            // Example: a 100 px photo gives a 60 px square label; a photo still at height 0 gives
            // a 0 px label.
            val imageHeight = (img_photo!!.height * 0.6f).toInt()
            val params = txt_position.layoutParams as RelativeLayout.LayoutParams
            params.width = imageHeight
            params.height = imageHeight
            txt_position.layoutParams = params
            // A floor of 1 lets the resizing text view shrink long positions to fit the square.
            txt_position.setMinTextSize(1f)
            txt_position.text = Utils.formatNumber(user.position!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only true changes the background; passing false after true clears the flag but keeps the
     * tint.
     */
    fun setItsMe(isMe: Boolean) {
        if (isMe) this.setBackgroundColor(colorForId(LiteR.color.whiteColorWithAlpha40))

        this.isMe = isMe
    }

    private fun setMyStats() {
        try {

            // Looks the child views up again when either nullable reference is missing.
            if (txt_name == null || img_photo == null) {
                txt_name = findViewById(R.id.userNameTextView)
                txt_value = findViewById(R.id.userScoreTextView)
                txt_position = findViewById(R.id.userPositionTextView)
                img_photo = findViewById(R.id.userImageView)
            }
            txt_name?.text =
                    if (PreferencesManager.hasLogin()) PreferencesManager.getUserName() else App.getMyString(
                            LiteR.string.you
                    )

            // Types 0 and 3 replace the score with the saved total or time. Other types show the
            // weekly score only without a login; otherwise they keep the value set by setListItem.
            if (_type == 3 || _type == 0) {
                txt_value.text = if (_type == 3)
                    Utils.buildTimeString(
                            PreferencesManager.getUserTimeBestScore(),
                            PreferencesManager.getUserTime()
                    )
                else
                    Utils.getFormatedMoneyForDisplay(PreferencesManager.getUserScore())
            } else if (!PreferencesManager.hasLogin()) {
                txt_value.text =
                        Utils.getFormatedMoneyForDisplay(PreferencesManager.getUserScoreWeek())
            }
            calculateNameSize()
            Utils.setImageOnView(
                    img_photo,
                    context.resources.getDimensionPixelSize(LiteR.dimen.rankingUserImageHeight)
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun calculateNameSize() {
        try {
            // The player's own row uses the saved user name unless its ID is -1000.
            val name = if (isMe) {
                if (user.getID() == -1000L) App.getMyString(LiteR.string.you) else PreferencesManager.getUserName()
            } else {
                user.getName()
            }
            Utils.calculateNameSize(txt_name, name)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
