/*
 * Models an achievement loaded from a database cursor and resolves its pictures lazily from the
 * image name. initWithCursor fills id, description key, value, image name and type. On first use
 * the image getters look up drawable ids, with thumbnails using the name prefixed by "thumbnail_",
 * and cache both the ids and the loaded Drawables. getImage and getBigImage return the cached
 * drawables and load them on the first call. initWithAchievement copies the fields, the resolved
 * ids and the cached drawables, so the copy skips the lookups.
 */
package com.aldazo.quemquersermilionario.lib.objetos

import android.content.Context
import android.database.Cursor
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.Utils

class Achievement {

    var id: Int = 0
    var value: Int = 0
    var type: Int = 0
    var unlocked: Boolean = false

    @DrawableRes
    private var _imageId: Int = 0
    @DrawableRes
    private var _imageThumbnailId: Int = 0
    private var _thumbnail: Drawable? = null
    private var _image: Drawable? = null
    private var description: String? = null
    var imageName: String? = null
        private set

    private val imageId: Int
        @DrawableRes
        get() {
            // Zero means "not yet resolved". getIdentifier also returns 0 when no drawable
            // matches, so a missing resource is looked up again on every access.
            if (this._imageId == 0)
                _imageId = App.myResources.getIdentifier(this.imageName, "drawable", App.context.packageName)
            return this._imageId
        }

    private val imageThumbnailId: Int
        @DrawableRes
        get() {
            if (this._imageThumbnailId == 0)
                // imageName!! throws if no image name was set. For example, the image "gold"
                // resolves to the drawable "thumbnail_gold".
                _imageThumbnailId = App.myResources.getIdentifier("thumbnail_" + this.imageName!!, "drawable", App.context.packageName)
            return this._imageThumbnailId
        }

    // Type 21 achievements are shown as money amounts
    fun getDescription(): String =
        App.getLocalizedString(this.description ?: "", if (type == 21) Utils.getFormatedMoneyForDisplay(value.toLong()) else Utils.formatNumber(value))

    fun getImage(context: Context): Drawable? {
        if (_thumbnail == null)
            loadImage(context)
        return _thumbnail
    }

    fun getBigImage(context: Context): Drawable? {
        // When the id cannot be resolved, the method returns null without caching. An
        // OutOfMemoryError is printed and leaves _image null, so the next call tries again.
        if (_image == null) {
            try {
                if (imageId > 0) {
                    _image = context.resources.getDrawable(imageId)
                } else {
                    return null
                }

            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }

        }
        return _image
    }

    /**
     * Fills only _thumbnail. getImage calls it on demand, and callers may call it earlier to
     * preload. Errors are printed and leave the thumbnail null, so a later call retries.
     */
    fun loadImage(context: Context) {
        if (_thumbnail == null) {
            try {
                if (imageThumbnailId > 0) {
                    _thumbnail = context.resources.getDrawable(imageThumbnailId)
                } else {
                    return
                }

            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    companion object {

        /**
         * Any exception while reading the columns is printed and the method returns null. unlocked
         * is not read here and stays false.
         */
        fun initWithCursor(cursor: Cursor): Achievement? {
            val achievement: Achievement?
            try {
                achievement = Achievement()
                achievement.id = cursor.getInt(cursor.getColumnIndex("id"))
                achievement.description = cursor.getString(cursor.getColumnIndex("descriptionKey"))
                achievement.value = cursor.getInt(cursor.getColumnIndex("value"))
                achievement.imageName = cursor.getString(cursor.getColumnIndex("image"))
                achievement.type = cursor.getInt(cursor.getColumnIndex("type"))
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

            return achievement
        }

        fun initWithAchievement(old: Achievement): Achievement {
            val ach = Achievement()
            ach.id = old.id
            ach.description = old.description
            ach.value = old.value
            ach.imageName = old.imageName
            ach.type = old.type
            // Drawables go through mutate() before being shared with the copy, and the ids carry
            // over so no getIdentifier call is repeated.
            ach._image = old._image?.mutate()
            ach._imageThumbnailId = old._imageThumbnailId
            ach._thumbnail = old._thumbnail?.mutate()
            ach._imageId = old._imageId
            return ach
        }
    }
}
