/*
 * Shows the versus screen before a multiplayer match, with both players' avatars and names and the
 * match category. doPostCreateInit stops background music, inflates the layout, builds the view
 * binding from its children and attaches a BuildScreenListener. That listener reads the binding
 * and the four initial box fields, and calls setUserImage for each player. The screen finishes
 * when its broadcast receiver gets any intent, and the back button is ignored.
 */
package com.synotor.qqm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.bumptech.glide.Glide
import com.synotor.qqm.databinding.ActivityMultiplayerVersusBinding
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.supers.SuperActivity
import org.json.JSONObject
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.resId
import pt.synotor.walkmebase.views.extended.LetterImageView

class VersusActivity : SuperActivity() {
    lateinit var binding: ActivityMultiplayerVersusBinding

    /**
     * Finishes the activity on any intent it receives, without checking the action.
     */
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }
    override fun onDestroy() {
        super.onDestroy()

        try {
            // Exceptions from unregistering, such as when the receiver is not registered, are
            // caught and ignored so that destruction completes.
            unregisterReceiver(broadcastReceiver)
        } catch (ex: Exception) {
        }
    }

    /**
     * Set by BuildScreenListener to the player containers' laid-out positions, and used as the end
     * points of their slide-in animations.
     */
    var initialBoxX = 0f
    var initialBoxY = 0f
    var initialBox2X = 0f
    var initialBox2Y = 0f

    /**
     * Draws a player's avatar from the first matching case: a remote auth picture, a drawable
     * named by the avatar URL, letters, or a "you" placeholder. A user matching none of these
     * cases, such as a logged-in user with type "social" and an empty auth picture, leaves the
     * image view unchanged.
     */
    internal fun setUserImage(avatarImageView: LetterImageView, user: User, resourceId: Long) {
        val avatarType = user.getAvatarType()
        val avatarURL = user.getAvatarUrl()
        // An empty avatar type or "facebook" with a non-empty auth picture is treated as a social
        // avatar.
        if (user.authPicture != "" && (avatarType == "social" || avatarType == "facebook" || avatarType == "")) {
            if (avatarType != "social") {
                // Rewrites the stored photo as type "social" with the auth picture as its value,
                // then persists the user, so later calls take the same branch with no rewrite.
                user.photo = JSONObject().put("type", "social").put("value", user.authPicture)
                user.update()
            }

            Glide.with(avatarImageView)
                    .load(user.authPicture)
                    .placeholder(R.drawable.img_default_user)
                    .circleCrop()
                    .into(avatarImageView)
            // The radius is half the current width, which is non-zero only after the view has been
            // measured, as it is when called from BuildScreenListener.
            avatarImageView.setCornerRadius(avatarImageView.width / 2f)
        } else if (avatarType == "avatar" && avatarURL != "") {
            // Resolves the avatar URL as a drawable resource name; this local value shadows the
            // resourceId parameter inside this branch.
            val resourceId = resId(avatarURL, "drawable")
            avatarImageView.setImageResource(resourceId)
            avatarImageView.setCornerRadius(0f)
        } else if (avatarType == "letters") {
            // Falls back to the display name when the URL holding the letters is empty.
            Utils.setLetters(resourceId, if (avatarURL == "") user.displayName else avatarURL, avatarImageView)
            avatarImageView.setCornerRadius(0f)
        } else if (PreferencesManager.hasLogin() && avatarType == "") {
            Utils.setLetters(resourceId, user.displayName, avatarImageView)
            avatarImageView.setCornerRadius(0f)
        } else if (!PreferencesManager.hasLogin()) {
            Utils.setLetters(resourceId, Utils.localize(R.string.you), avatarImageView)
            avatarImageView.setCornerRadius(0f)
        }
    }

    override fun doPostCreateInit() {
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Pauses the background music. If pausing throws, the player reference is dropped. Either
        // way the playing flag is cleared.
        if (MediaUtils.isPlayingBg) {
            try {
                MediaUtils.backgroundMP?.pause()
            } catch (ex: Exception) {
                MediaUtils.backgroundMP = null
            }
            MediaUtils.isPlayingBg = false
        }

        // Inflated without a parent, so the layout's root view becomes the content view directly.
        val view = layoutInflater.inflate(R.layout.activity_multiplayer_versus, null, false)
        val rootLayout = view as ConstraintLayout

        // finds a required child view, failing on the first one that is missing
        fun <T : View> requireView(id: Int): T =
                ViewBindings.findChildViewById<T>(view, id)
                        ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Each lookup throws at the first missing ID and names its resource. The Guidelines whose
        // results are not kept are still looked up, so their absence also fails here.
        val categoryContainer = requireView<LinearLayout>(R.id.categoryContainer)
        val categoryImageView = requireView<ImageView>(R.id.categoryImageView)
        val categoryTextView = requireView<AppCompatTextView>(R.id.categoryTextView)
        requireView<Guideline>(R.id.categoryTopGuideline)
        requireView<Guideline>(R.id.halfScreenGuideline)
        requireView<Guideline>(R.id.leftMarginGuideline)
        requireView<Guideline>(R.id.leftUserTopGuideline)
        val player1Container = requireView<LinearLayout>(R.id.player1Container)
        val player1ImageView = requireView<LetterImageView>(R.id.player1ImageView)
        val player1NameTextView = requireView<AppCompatTextView>(R.id.player1NameTextView)
        val player2Container = requireView<LinearLayout>(R.id.player2Container)
        val player2ImageView = requireView<LetterImageView>(R.id.player2ImageView)
        val player2NameTextView = requireView<AppCompatTextView>(R.id.player2NameTextView)
        requireView<Guideline>(R.id.rightMarginGuideline)
        requireView<Guideline>(R.id.rightUserTopGuideline)
        val userLeftEndMargin = requireView<Guideline>(R.id.userLeftEndMargin)
        val userRightStartMargin = requireView<Guideline>(R.id.userRightStartMargin)
        val versusImageBottomGuideline = requireView<Guideline>(R.id.versusImageBottomGuideline)
        val versusImageLeftGuideline = requireView<Guideline>(R.id.versusImageLeftGuideline)
        val versusImageRightGuideline = requireView<Guideline>(R.id.versusImageRightGuideline)
        val versusImageTopGuideline = requireView<Guideline>(R.id.versusImageTopGuideline)
        val versusImageView = requireView<ImageView>(R.id.versusImageView)
        val versusLeftBackground = requireView<View>(R.id.versusLeftBackground)

        // Argument order must match the binding constructor.
        binding = ActivityMultiplayerVersusBinding(rootLayout, categoryContainer, categoryImageView,
                categoryTextView, player1Container, player1ImageView, player1NameTextView, player2Container,
                player2ImageView, player2NameTextView, userLeftEndMargin, userRightStartMargin,
                versusImageBottomGuideline, versusImageLeftGuideline, versusImageRightGuideline,
                versusImageTopGuideline, versusImageView, versusLeftBackground)
        // Must come before the listener is added, so the root is attached and will be laid out.
        setContentView(rootLayout)

        // Hidden until the zoom-in animation's start callback in BuildScreenListener makes it
        // visible.
        binding.versusImageView.alpha = 0f

        // The listener stays registered until the root has a size, then runs the versus intro
        // once.
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(BuildScreenListener(this))
    }

    //suppress back button
    override fun onBackPressed() {
    }
}
