/*
 * A callback that puts App.user into ProfileActivity.user and refreshes the screen, where classId
 * 0 stops there and any other value also scrolls the profile back to the top.
 */
package com.synotor.qqm

import com.synotor.qqm.supers.App

class ProfileActivityDoButtonLogin(
    private val activity: ProfileActivity,
    val classId: Int
) : Function0<Unit> {


    override fun invoke() {
        when (classId) {
            0 -> {
                ProfileActivity.user = App.user
                activity.refreshView()
            }
            else -> {
                ProfileActivity.user = App.user
                activity.refreshView()
                activity.binding.profileScrollView?.scrollTo(0, 0)
            }
        }
    }
}
