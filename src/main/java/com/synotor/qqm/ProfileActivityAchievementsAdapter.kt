/*
 * Feeds the profile screen's achievement grid from AchievementManager.achievements, one cell per
 * entry in list order. Each bind picks a drawable, caching resolved ids on the achievement object,
 * and asks the view holder whether the entry is locked for the profile's user. The lock state sets
 * both the cell's spoken description and its transparency.
 */
package com.synotor.qqm

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.AchievementManager

class ProfileActivityAchievementsAdapter(val activity: ProfileActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return AchievementManager.achievements.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val achievementHolder = holder as ProfileActivityAchievementsAdapterViewHolder
        val achievement = AchievementManager.achievements[position]
        achievementHolder.currentAchievement = achievement
        // The thumbnail is tried first and the full image only when the thumbnail id is 0; both
        // ids are stored on the achievement, so 0 means "not resolved yet" and a resolved id is
        // reused on later binds.
        var imageId = 0
        if (achievement.thumbnailId == 0) {
            val imageName = achievement.imageName
            achievement.thumbnailId = drawableId("thumbnail_$imageName")
            // A thumbnail that resolves to 0 stays 0, so its lookup is repeated on every bind
            // before falling back to imageName.
            if (achievement.thumbnailId == 0) {
                if (achievement.imageId == 0)
                    achievement.imageId = drawableId(imageName)
                imageId = achievement.imageId
            } else {
                imageId = achievement.thumbnailId
            }
        } else {
            imageId = achievement.thumbnailId
        }
        achievementHolder.achievementImageView.setImageResource(imageId)
        // Reads as the localized locked or unlocked label, then ": ", then the achievement
        // description.
        achievementHolder.achievementImageView.contentDescription = localize(if (achievementHolder.isLocked(achievement)) R.string.achievementLocked else R.string.achievementUnlocked) + ": " + achievement.description
        // Locked entries are drawn at half opacity and unlocked ones fully opaque, matching the
        // label above.
        achievementHolder.itemView.alpha = if (achievementHolder.isLocked(achievement)) 0.5f else 1f
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_profile_achievement, parent, false)
        return ProfileActivityAchievementsAdapterViewHolder(this, v)
    }
}
