/*
 * Holds one achievement cell, remembering the achievement the adapter last bound so that a tap on
 * the cell opens an AchievementDialog for it. Lock state is worked out from the achievement ids
 * stored on the profile activity's nonNullUser.
 */
package com.synotor.qqm

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.db.models.Achievement
import com.synotor.qqm.views.dialogs.AchievementDialog
import pt.synotor.walkmebase.utils.MediaUtils

class ProfileActivityAchievementsAdapterViewHolder(
    private val adapter: ProfileActivityAchievementsAdapter,
    itemView: View
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    val achievementImageView: ImageView = itemView.findViewById(R.id.achievementImageView)

    /**
     * Stays null until the first bind, and a tap does nothing while it is null.
     */
    var currentAchievement: Achievement? = null

    init {
        itemView.setOnClickListener(this)
    }

    fun isLocked(achievement: Achievement): Boolean {
        // Any exception while reading the user's achievements makes the entry count as unlocked.
        return try {
            !adapter.activity.nonNullUser.achievements.contains(achievement.id)
        } catch (e: Exception) {
            false
        }
    }

    override fun onClick(view: View) {
        try {
            currentAchievement?.let { achievement ->
                adapter.activity.let {
                    // The click sound plays only when userInteractionOn is set, but the dialog
                    // opens either way.
                    if (it.userInteractionOn) MediaUtils.play(
                        1,
                        "click",
                        false
                    )
                    AchievementDialog(
                        it,
                        achievement,
                        isLocked(achievement),
                        false
                    ).showDialog(it)
                }
            }
        } catch (e: Exception) {
            // Any failure while opening the dialog is printed and swallowed, so a tap never
            // crashes the screen.
            e.printStackTrace()
        }
    }
}
