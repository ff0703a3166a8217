/*
 * Shows one achievement as an image inside a square layout. Assigning achievement picks the
 * achievement's image or a fallback launcher icon, greys it out when locked, and sets a spoken
 * description. initViews must run before the first assignment, because the setter writes to
 * imageView.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.profile

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.util.AttributeSet
import android.widget.ImageView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.objetos.Achievement
import com.aldazo.quemquersermilionario.lib.views.extended.SquareLinearLayout
import com.aldazo.quemquersermilionario.millonario.lite.R

class AchievementListItem @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyle: Int = 0) :
    SquareLinearLayout(context, set, defStyle, false) {
    private lateinit var _achievement: Achievement
    lateinit var imageView: ImageView
        internal set

    var achievement: Achievement
        get() = _achievement
        set(achievement) {
            _achievement = achievement
			if( _achievement.getImage( getContext() ) == null ) {
				imageView.setImageResource( R.drawable.ic_launcher)
			}
			else {
				val image = _achievement.getImage( getContext() )!!
				// The drawable's own filter is cleared, so only the ImageView-level filter set
				// below decides whether the image appears greyed.
				image.clearColorFilter()
				imageView.setImageDrawable( image )
			}
			if( achievement.unlocked ) {
				imageView.setColorFilter(null)
			}
			else {
				// Locked achievements are shown in greyscale
				val matrix = ColorMatrix()
				matrix.setSaturation( 0f )
				val filter = ColorMatrixColorFilter(matrix)
				imageView.setColorFilter(filter)
			}
			// Screen readers hear the localized locked or unlocked word, a space, and then the
			// achievement's description.
			imageView.setContentDescription( App.Companion.getLocalizedString( if( _achievement.unlocked ) R.string.achievementUnlocked else R.string.achievementLocked ) + " " + _achievement.getDescription() )
        }

	fun initViews() {
		imageView = findViewById( com.aldazo.quemquersermilionario.lib.R.id.userPictureImageView )
	}
}
