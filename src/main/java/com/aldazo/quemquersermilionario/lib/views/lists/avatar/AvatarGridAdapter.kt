/*
 * Feeds a grid of choices for the player's picture. The list holds one personal entry first, which
 * is the Facebook picture when a Facebook login exists and the user's initials otherwise, and then
 * every bundled avatar drawable. The constructor reads the stored photo, name, ids and current
 * level once, so the selection and lock states reflect those values at construction time. getView
 * binds each item into a recycled LetterImageView as letters, a remote image or a drawable, then
 * adds the selection border and grays out locked avatars. The companion's level rule matches the
 * lock rule applied in init.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.avatar

import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.lib.utils.WMImageLoader
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.assist.ImageScaleType

class AvatarGridAdapter(private val _delegate: OnAvatarSelected) : BaseAdapter() {
    /**
     * Adapter position p holds bundled avatar p - 1, because position 0 is the personal entry.
     */
    private val _items = ArrayList<AvatarItem>()
    /**
     * Pixel height of a grid image, also used as the width and height requested for the Facebook
     * picture.
     */
    private val _imageSize: Int
    /**
     * One seventh of the image size, so 140 px gives a 20 px radius.
     */
    private val _cornerRadius: Float
    private val _userPhoto: String

    interface OnAvatarSelected {
        fun onAvatarSelected(item: AvatarItem, position: Int)
    }

    init {
        _imageSize = App.context.resources.getDimensionPixelSize(R.dimen.avatarGridListImageHeight)
        _cornerRadius = _imageSize / 7f

        // Compared against every item to decide which one starts selected.
        _userPhoto = PreferencesManager.getUserPhoto()

        if (PreferencesManager.hasFacebookLogin()) {
            // The Facebook entry counts as selected when the stored photo starts with "http".
            _items.add(getFacebookItem(_userPhoto.startsWith("http")))
        } else {
            _items.add(getLetterItem(_userPhoto == ""))
        }

        for (i in AVATARS.indices) {
            val item = AvatarItem()
            item.setAvatar(AVATARS_IMAGE_NAME[i], AVATARS[i])
            // A bundled avatar is selected when the stored photo equals the item's text.
            item.isSelected = _userPhoto == item.text
            // Index i is locked when i >= 3 and the level is below i - 1, so index i opens at
            // level i - 1. At level 2, index 3 is open and index 4 is locked, while indices 0 to 2
            // are never locked.
            item.isLocked = i >= UNLOCKED_FROM_START && i - 1 > Stats.getCurrentLevel()
            _items.add(item)
        }
    }

    // Builds an item showing the initials of the first and last word of the user name
    private fun getLetterItem(isSelected: Boolean): AvatarItem {
        val userName = PreferencesManager.getUserName()
        // Splits on single spaces and drops trailing empty pieces, so "ab cd " gives ["ab", "cd"]
        // and the initials "ac", while a single word gives one letter.
        val nameArray = userName.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var letters = nameArray[0].substring(0, 1)

        if (nameArray.size > 1) {
            letters += nameArray[nameArray.size - 1].substring(0, 1)
        }

        val avatarItem = AvatarItem()
        avatarItem.text = letters
        // getView later passes this id to setLetter as an Int.
        avatarItem.id = PreferencesManager.getUserId()
        avatarItem.isSelected = isSelected
        avatarItem.isLocked = false
        return avatarItem
    }

    private fun getFacebookItem(isSelected: Boolean): AvatarItem {
        val item = AvatarItem()
        val id = PreferencesManager.getUserFacebookId()
        // The placeholder token in the URL template is replaced by the Facebook id, and getView
        // later swaps the size parameter.
        item.setFacebookUrl("https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", id))
        item.isSelected = isSelected
        item.isLocked = false
        return item
    }

    override fun getCount(): Int {
        return _items.size
    }

    override fun getItem(position: Int): AvatarItem {
        return _items[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are simply positions.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val item = getItem(position)
        val holder: ViewHolder

        // A view is reused only when it carries a ViewHolder tag; any other view is replaced by a
        // fresh inflated and tagged one.
        if (convertView != null && convertView.tag != null) {
            holder = convertView.tag as ViewHolder
        } else {
            convertView = LayoutInflater.from(App.context).inflate(R.layout.item_avatar, parent, false)

            holder = ViewHolder()
            holder.avatarImageView = convertView!!.findViewById(com.aldazo.quemquersermilionario.lib.R.id.avatarImageView) as LetterImageView
            convertView.tag = holder
        }

        holder.item = item
        // Set on every bind because a recycled view may still have radius 0 from a bundled avatar.
        holder.avatarImageView!!.setCornerRadius(_cornerRadius)

        // The spoken label is the locked or unlocked string plus a 1-based position, so the
        // personal entry reads 1 and the first bundled avatar reads 2.
        convertView.contentDescription = App.getLocalizedString(if (item.isLocked) R.string.avatarLocked else R.string.avatarUnlocked) + " " + (position + 1)

        if (item.isLetters()) {
            val text = item.text
            // The id is passed as an Int.
            holder.avatarImageView!!.setLetter(text, item.id.toInt())
        } else if (item.isFacebook()) {
            // The default-user image shows while loading, on failure and for an empty URI, and
            // results are cached in memory and on disk.
            val options = DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.img_default_user)
                    .showImageOnFail(R.drawable.img_default_user)
                    .showImageOnLoading(R.drawable.img_default_user)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build()
            // Replaces the size parameter with width and height equal to _imageSize, so 140 gives
            // width=140&height=140.
            WMImageLoader.displayImage(item.text.replace("?type=large", "?width=" + _imageSize + "&height=" + _imageSize), holder.avatarImageView, options)
        } else if (item.isAvatar()) {
            // Bundled drawables are drawn without rounded corners.
            holder.avatarImageView!!.setCornerRadius(0f)
            holder.avatarImageView!!.setImageResource(item.getAvatar())
        }

        // Rebuilt on each bind. The border gets the chosen color only for the selected item and is
        // transparent otherwise, so a recycled view never keeps an old highlight.
        val gd = GradientDrawable()
        gd.setColor(Color.TRANSPARENT)
        gd.cornerRadius = _imageSize / 7f
        gd.setStroke(App.myResources.getDimensionPixelSize(R.dimen.selectedFlagStroke), if (item.isSelected) App.myResources.getColor(R.color.avatarChosenColor) else Color.TRANSPARENT)
        holder.avatarImageView!!.setBackground(gd)

        if (!item.isLocked) {
            // Unlocked items clear any grayscale filter and reset the alpha left over from a
            // recycled locked view.
            if (holder.avatarImageView!!.getDrawable() != null) {
                holder.avatarImageView!!.getDrawable().clearColorFilter()
            }
            holder.avatarImageView!!.setColorFilter(null)
            holder.avatarImageView!!.setAlpha(1f)
        } else {
            // Locked avatars are shown in grayscale
            val matrix = ColorMatrix()
            // Zero saturation removes all color from the image.
            matrix.setSaturation(0f)
            val filter = ColorMatrixColorFilter(matrix)
            holder.avatarImageView!!.setColorFilter(filter)
        }

        return convertView
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    inner class ViewHolder {
        var avatarImageView: LetterImageView? = null
        var item: AvatarItem? = null
    }

    companion object {
        /**
         * The order sets the unlock order, and index i pairs with AVATARS_IMAGE_NAME[i].
         */
        val AVATARS = intArrayOf(R.drawable.quizit_multiplayer_avatar1, R.drawable.quizit_multiplayer_avatar7, R.drawable.quizit_multiplayer_avatar29, R.drawable.quizit_multiplayer_avatar11, R.drawable.quizit_multiplayer_avatar4, R.drawable.quizit_multiplayer_avatar21, R.drawable.quizit_multiplayer_avatar5, R.drawable.quizit_multiplayer_avatar3, R.drawable.quizit_multiplayer_avatar28, R.drawable.quizit_multiplayer_avatar2, R.drawable.quizit_multiplayer_avatar13, R.drawable.quizit_multiplayer_avatar24, R.drawable.quizit_multiplayer_avatar16, R.drawable.quizit_multiplayer_avatar17, R.drawable.quizit_multiplayer_avatar10, R.drawable.quizit_multiplayer_avatar20, R.drawable.quizit_multiplayer_avatar27, R.drawable.quizit_multiplayer_avatar25, R.drawable.quizit_multiplayer_avatar18, R.drawable.quizit_multiplayer_avatar9, R.drawable.quizit_multiplayer_avatar23, R.drawable.quizit_multiplayer_avatar22, R.drawable.quizit_multiplayer_avatar14, R.drawable.quizit_multiplayer_avatar15, R.drawable.quizit_multiplayer_avatar26, R.drawable.quizit_multiplayer_avatar19, R.drawable.quizit_multiplayer_avatar6, R.drawable.quizit_multiplayer_avatar12, R.drawable.quizit_multiplayer_avatar8)

        /**
         * Same order as AVATARS, and each name is passed to setAvatar with the matching drawable.
         */
        private val AVATARS_IMAGE_NAME = arrayOf("quizit_multiplayer_avatar1", "quizit_multiplayer_avatar7", "quizit_multiplayer_avatar29", "quizit_multiplayer_avatar11", "quizit_multiplayer_avatar4", "quizit_multiplayer_avatar21", "quizit_multiplayer_avatar5", "quizit_multiplayer_avatar3", "quizit_multiplayer_avatar28", "quizit_multiplayer_avatar2", "quizit_multiplayer_avatar13", "quizit_multiplayer_avatar24", "quizit_multiplayer_avatar16", "quizit_multiplayer_avatar17", "quizit_multiplayer_avatar10", "quizit_multiplayer_avatar20", "quizit_multiplayer_avatar27", "quizit_multiplayer_avatar25", "quizit_multiplayer_avatar18", "quizit_multiplayer_avatar9", "quizit_multiplayer_avatar23", "quizit_multiplayer_avatar22", "quizit_multiplayer_avatar14", "quizit_multiplayer_avatar15", "quizit_multiplayer_avatar26", "quizit_multiplayer_avatar19", "quizit_multiplayer_avatar6", "quizit_multiplayer_avatar12", "quizit_multiplayer_avatar8")

        /**
         * Bundled avatars at indices below this are never locked.
         */
        val UNLOCKED_FROM_START = 3

        // Avatar unlocked on reaching the given level, or 0 if that level unlocks none
        fun getAvatarForLevel(level: Long): Int {
            // Returns AVATARS[level + 1] for levels 2 through AVATARS.size - 2 (27 with 29
            // drawables), matching the init rule that index i opens at level i - 1. For example,
            // level 2 gives index 3 and level 27 gives the last index, 28.
            return if (level < 2 || level > AVATARS.size - UNLOCKED_FROM_START + 1) 0 else AVATARS[level.toInt() + 1]
        }
    }
}
