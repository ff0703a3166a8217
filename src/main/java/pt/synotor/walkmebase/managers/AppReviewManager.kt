package pt.synotor.walkmebase.managers

import android.app.Activity

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager

/** Play's in-app review: asked for after enough good results, at most once a week with the limit on. */
object AppReviewManager {
    val manager = ReviewManager()

    var reviewInfo: ReviewInfo? = null

    var isLoadingReviewInfo = false

    /** Games played before a review is asked for. */
    const val goodResultLimit = 5L

    var enforceMonthLimit = true

    /** Tells apart the triggers' dates ("prefs_last_review_trigger_" + this). */
    const val triggerExtension = "game"

    /** Set when, after a review was launched, the screen paused, lost its focus or opened another (the review showed). */
    var didCallOnPause = false
    var didLoseWindowsFocus = false
    var didCallStartActivity = false

    /** Shows the review the end of a game asked for (GameManager), if it came; the flags then tell whether it showed. */
    fun launchReview(activity: Activity) {
        didCallOnPause = false
        didLoseWindowsFocus = false
        didCallStartActivity = false
        reviewInfo?.let { manager.launchReviewFlow(activity, it) }
    }
}
