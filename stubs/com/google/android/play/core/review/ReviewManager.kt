// Stand-in for Play's in-app review (ReviewManager, ReviewInfo), which no registry reached here serves.
// No review is ever offered: a requested review flow completes at once without one.
package com.google.android.play.core.review

import android.app.Activity
import com.google.android.play.core.tasks.Task

class ReviewInfo

class ReviewManager {
    fun requestReviewFlow(): Task<ReviewInfo> = Task(null)

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Unit> = Task(Unit)
}
