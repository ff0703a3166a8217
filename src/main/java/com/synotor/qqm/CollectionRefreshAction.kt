/*
 * Passed as a dialog callback, it refreshes the collection screen unless the result says
 * refreshing happens in the background.
 */
package com.synotor.qqm

internal class CollectionRefreshAction(
    private val refreshesInBackground: Boolean,
    private val activity: CollectionActivity
) : () -> Unit {
    override fun invoke() {
        if (!refreshesInBackground) {
            activity.refreshView()
        }
    }
}
