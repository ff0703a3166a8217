/*
 * Runs one-time setup for several screens once their views have been measured, choosing the work
 * by the runtime type of the target it was built with. For the versus screen it fills in the
 * category and both players, hides the player boxes off-screen, slides them back, then opens the
 * game screen. The collections, history and rain targets each trigger one action and then detach.
 * The report dialog keeps the listener across layout passes, removing one text line per pass until
 * the popup fits the screen height or cannot shrink further.
 */
package com.synotor.qqm

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import com.airbnb.lottie.LottieAnimationView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.GameManager
import com.aldazo.quemquersermilionario.lib.popup.ReportQuestionDialog
import com.synotor.qqm.views.extended.RainView
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.extended.LetterImageView

/**
 * The target is typed Any and matched by its runtime class; a target of any other class leaves the
 * listener attached and does nothing on each layout pass.
 */
class BuildScreenListener(private val target: Any) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        when (target) {
            is VersusActivity -> {
                // Before the root has a non-zero size, positions and widths would read as zero, so
                // the listener stays attached and waits for a later pass.
                if(target.binding.root.width > 0 && target.binding.root.height > 0){
                    // Removed first so this setup runs once; later layout passes would otherwise
                    // restart the slide animations and the delayed screen change.
                    target.binding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // With no current game, there is nothing to show, so the screen closes without
                    // any setup.
                    if(!GameManager.getHasGame()) {
                        target.finish()
                    } else {
                        // The laid-out positions are saved before the boxes are moved off-screen,
                        // because the slide animations below use them as their end points.
                        target.initialBoxX = (target.binding.player1Container as LinearLayout).x
                        target.initialBoxY = (target.binding.player1Container as LinearLayout).y

                        target.initialBox2X = (target.binding.player2Container as LinearLayout).x
                        target.initialBox2Y = (target.binding.player2Container as LinearLayout).y

                        (target.binding.player1Container as LinearLayout).x = 0f - (target.binding.player1Container as LinearLayout).width
                        (target.binding.player1Container as LinearLayout).y = 0f - (target.binding.player1Container as LinearLayout).y

                        (target.binding.player2Container as LinearLayout).x = (target.binding.versusLeftBackground.width + (target.binding.player2Container as LinearLayout).width).toFloat()
                        (target.binding.player2Container as LinearLayout).y = (target.binding.versusLeftBackground.height + (target.binding.player2Container as LinearLayout).height).toFloat()

                        // Only the first entry of the game's category list is shown, both as text
                        // and as the icon chosen below.
                        val categoryName = GameManager.nameForCategoryWithThemes(GameManager.currentGame.categories.getInt(0))
                        target.binding.categoryTextView.text = categoryName
                        Utils.calculateNameSize(target.binding.player1NameTextView, GameManager.currentGame.me.name)
                        Utils.calculateNameSize(target.binding.player2NameTextView, GameManager.currentGame.opponent.name)

                        target.setUserImage(target.binding.player1ImageView as LetterImageView, GameManager.currentGame.me, GameManager.currentGame.me.id)
                        target.setUserImage(target.binding.player2ImageView as LetterImageView, GameManager.currentGame.opponent, GameManager.currentGame.opponent.id)

                        // The icon and its accessibility description follow the first category id,
                        // from 1 through 9; any other id gets the generic categories icon and
                        // keeps whatever description the view already had.
                        when (GameManager.currentGame.categories.getInt(0)) {
                            1 -> {
                                target.binding.categoryImageView.setImageResource(R.drawable.icn_cat_geography)
                                target.binding.categoryImageView.contentDescription = Utils.localize(R.string.geography)
                            }
                            2 -> {
                                target.binding.categoryImageView.setImageResource(R.drawable.icn_cat_entertainment)
                                target.binding.categoryImageView.contentDescription = Utils.localize(R.string.entertainment)
                            }
                            3 -> {
                                target.binding.categoryImageView.setImageResource(R.drawable.icn_cat_history)
                                target.binding.categoryImageView.contentDescription = Utils.localize(R.string.history)
                            }
                            4 -> {
                                target.binding.categoryImageView.setImageResource(R.drawable.icn_cat_art)
                                target.binding.categoryImageView.contentDescription = Utils.localize(R.string.artAndLiterature)
                            }
                            5 -> {
                                target.binding.categoryImageView.setImageResource(R.drawable.icn_cat_science)
                                target.binding.categoryImageView.contentDescription = Utils.localize(R.string.scienceAndNature)
                            }
                            6 -> {
                                target.binding.categoryImageView.setImageResource(R.drawable.icn_cat_sport)
                                target.binding.categoryImageView.contentDescription = Utils.localize(R.string.sportAndLeisure)
                            }
                            7 -> {
                                target.binding.categoryImageView.setImageResource(R.drawable.icn_cat_music)
                                target.binding.categoryImageView.contentDescription = Utils.localize(R.string.music)
                            }
                            8 -> {
                                target.binding.categoryImageView.setImageResource(R.drawable.icn_cat_movies)
                                target.binding.categoryImageView.contentDescription = Utils.localize(R.string.movies)
                            }
                            9 -> {
                                target.binding.categoryImageView.setImageResource(R.drawable.icn_cat_football)
                                target.binding.categoryImageView.contentDescription = Utils.localize(R.string.football)
                            }
                            else -> {
                                target.binding.categoryImageView.setImageResource(R.drawable.icn_gamemode_categories)
                            }
                        }

                        (target.binding.versusImageView as ImageView).clearAnimation()
                        //slide both player boxes back to their initial positions

                        (target.binding.player1Container as LinearLayout).clearAnimation()
                        (target.binding.player1Container as LinearLayout).animate()
                                .x(target.initialBoxX)
                                .y(target.initialBoxY)
                                .setDuration(1000)
                                .start()

                        (target.binding.player2Container as LinearLayout).clearAnimation()
                        (target.binding.player2Container as LinearLayout).animate()
                                .x(target.initialBox2X)
                                .y(target.initialBox2Y)
                                .setDuration(1000)
                                .withEndAction {
                                    // Runs when player 2's slide ends; both slides last 1000 ms,
                                    // so the two boxes arrive together and only then are the
                                    // category icon and text made fully opaque.
                                    target.binding.categoryImageView.alpha = 1f
                                    target.binding.categoryTextView.alpha = 1f

                                    // The onStart callback raises the versus image to full opacity
                                    // because doPostCreateInit set it to 0; without it the zoom
                                    // would play on an invisible view.
                                    val animationSet = YoYo.with(Techniques.ZoomIn)
                                            .onStart { target.binding.versusImageView.alpha = 1f }
                                            .duration(500)
                                    animationSet.playOn(target.binding.versusImageView as ImageView)

                                    // The game screen opens 2000 ms after the slides end, which is
                                    // about 3000 ms after setup (1000 ms slide plus 2000 ms
                                    // delay); the versus screen then finishes with a fade
                                    // transition.
                                    target.binding.root.postDelayed({
                                        Utils.startActivity(target, GameActivity::class.java, null)
                                        target.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                                        target.finish()

                                        // Sends an intent whose action is the package name
                                        // followed by "_kill_categories".
                                        target.sendBroadcast(Intent(target.packageName + "_kill_categories"))
                                    }, 2000)
                                }
                                .start()

                        // The sound starts together with the slides rather than waiting for them
                        // to finish.
                        MediaUtils.play(1, "versus", false)

                    }
                }
            }
            is CollectionsActivity -> {
                // The badge name view's height is the signal that layout is complete; until then
                // the listener stays attached.
                if(target.binding.currentBadgeNameTextView.height > 0){
                    target.binding.currentBadgeNameTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Passes true only when isLoadingBadge equals exactly 1.
                    target.updateSelectedBadge(target.isLoadingBadge == 1)
                }
            }
            is HistoryActivity -> {
                // Waits for the graphics view to have a height before the listener detaches.
                if(target.binding.winsDefeatGraphics.height > 0){
                    target.binding.winsDefeatGraphics.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Posts a ProfileActivityExternalSyntheticLambda0 built from the activity and
                    // the value 2 to the UI thread.
                    target.runOnUiThread(ProfileActivityExternalSyntheticLambda0(target, 2))
                }
            }
            is ReportQuestionDialog -> {
                // The dialog listener detaches only when shouldExit becomes true, so each layout
                // pass caused by a line change comes back here.
                var shouldExit = false
                try {
                    // With one line left, the field cannot shrink any further.
                    if(target._lines == 1) {
                        shouldExit = true //no more lines left to remove
                    } else {
                        val linearLayout = target.findViewById<View>(R.id.popupContainer)
                        val point = Point()
                        (target.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(point)
                        // Shrinks the field when the popup is at least 95% of the screen height.
                        // Example: screen 2000 px, popup 1950 px; 0.95 × 2000 = 1900 ≤ 1950, so
                        // one line is removed. A popup of 1800 px fits, and the else branch stops
                        // the loop.
                        if (point.y > 0 && linearLayout.height > 0 && point.y * 0.95f <= linearLayout.height) {
                            // Setting fewer lines causes a new layout pass, which calls this
                            // listener again to measure the smaller popup.
                            target._lines -= 1
                            target.findViewById<EditText>(R.id.correctionEditText).setLines(target._lines)
                            // Once only one line remains, further passes could not change
                            // anything, so the listener detaches now.
                            shouldExit = target._lines <= 1 //exit if we can't anymore change the number of lines
                        } else if (linearLayout.height > 0) {
                            // The popup has been measured and already fits. A zero popup height
                            // matches neither branch, so the listener stays attached until a real
                            // measurement arrives.
                            shouldExit = true
                        }
                    }
                } catch (ex: Exception) {
                    // An exception leaves shouldExit false, so the listener stays attached and the
                    // check runs again on the next layout pass.
                    ex.printStackTrace()
                }

                // The listener is removed from the dialog's root view's observer and is skipped
                // when that root view is null.
                if(shouldExit){
                    target._rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            }
            else -> {
                // RainView is checked inside the else branch. The animation starts once the view
                // has both a width and a height.
                if(target is RainView){
                    if(target.width > 0 && target.height > 0){
                        target.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        target.doAnimation()
                    }
                }
            }
        }
    }
}
