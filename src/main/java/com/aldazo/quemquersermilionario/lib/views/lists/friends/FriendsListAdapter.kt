/*
 * A ListView adapter for the friends list with three row kinds: a loading placeholder, friend
 * rows, and a Facebook login button. The constructor starts in the loading state if ParseManager
 * is still loading games or friends; otherwise it fills the list at once. `setList` leaves the
 * loading state and puts the Facebook button ahead of the friends when no Facebook login is
 * stored. `getView` dispatches on each item's type, and recycled rows are reused only when their
 * tagged ViewHolder has the same type. The adapter is also the click listener for the row buttons
 * and routes clicks to the delegate.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.friends

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.objetos.ParseUser
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.aldazo.quemquersermilionario.millonario.lite.R

/**
 * The delegate may be null. In that case, or when its activityContext is null, user and Facebook
 * rows render as empty Views and button clicks are ignored.
 */
class FriendsListAdapter(delegate: FriendsListAdapter.OnFriendSelectedDelegate?, friends: List<FriendsListItem>) : BaseAdapter(), View.OnClickListener {

    private val _activity: OnFriendSelectedDelegate?
    private var _isLoading: Boolean = false
    private val _items: MutableList<FriendsListItem> = mutableListOf()

    init {

        this._activity = delegate

        // This is only checked once, here. The loading state stays until `setList` or
        // `setLoading(false)` is called.
        if (!ParseManager.isLoadingGames && !ParseManager.isCurrentlyLoadingFriends) {
            setList(friends)
        } else {
            setLoading(true)
        }
    }

    /**
     * Only real transitions act, so repeated calls with the same value do nothing and send no
     * notify. Entering loading replaces every item with one loading view, or with nothing if there
     * is no activity context. Leaving loading empties the list.
     */
    fun setLoading(isLoading: Boolean) {
        when {
            isLoading && !_isLoading -> {
                this._isLoading = true
                val items = mutableListOf<FriendsListItem>()

                _activity?.activityContext?.let {
                    items.add(FriendsLoadingView(it))
                }

                this._items.clear()
                this._items.addAll(items)

                notifyDataSetChanged()
            }
            !isLoading && this._isLoading -> {
                this._isLoading = false
                this._items.clear()

                notifyDataSetChanged()
            }
        }
    }

    fun setList(list: List<FriendsListItem>?) {

        // A null list leaves the current items untouched, including a loading placeholder.
        if (list == null) return

        // Leave the loading state first so its flag is reset; otherwise a later `setLoading(true)`
        // would be ignored.
        setLoading(false)

        _items.clear()

        val friendsToSet = mutableListOf<FriendsListItem>()

        // The login button goes at index 0, ahead of every friend, only while no Facebook login is
        // stored.
        if (!PreferencesManager.hasFacebookLogin()) {
            _items.add(FriendsFacebookButton())
        }

        friendsToSet.addAll(list)

        _items.addAll(friendsToSet)

        notifyDataSetChanged()
    }

    override fun getCount(): Int = _items.size

    override fun getItem(position: Int): FriendsListItem = _items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * This matches the type values 0, 1 and 2 that `getView` handles.
     */
    override fun getViewTypeCount(): Int = 3

    override fun getItemViewType(position: Int): Int = getItem(position).type

    /**
     * Rows cannot be selected as list items; interaction happens only through the buttons inside
     * them.
     */
    override fun isEnabled(position: Int): Boolean {
        return false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        val item = getItem(position)

        // Item types: 0 = loading, 1 = user, 2 = Facebook login button
        return when (item.type) {
            // The loading item is itself the row View, so convertView is never used for it.
            0 -> buildLoading(item as FriendsLoadingView)
            1 -> buildUser(item as ParseUser, convertView, parent, position)
            2 -> buildFacebookButton(convertView, parent)
            else -> null
        }
    }

    override fun onClick(v: View) {

        // Both row builders put the ViewHolder in the button's tag, so the holder's type tells
        // which button was tapped.
        if (_activity != null && v.tag != null) {

            val holder = v.tag as ViewHolder

            if (holder.type == 1) {
                _activity.onFriendSelected(holder.user)
            } else if (holder.type == 2) {
                _activity.onFacebookLogin()
                // After a Facebook login tap the list shows the loading placeholder until a new
                // list is set.
                setLoading(true)
            }
        }
    }

    /**
     * The type-0 tag makes the reuse checks in the other builders reject this view as a
     * convertView.
     */
    private fun buildLoading(view: View): View = view.apply {

        if (tag == null) {

            val holder = ViewHolder()

            holder.type = 0

            tag = holder
        }
    }

    private fun buildFacebookButton(view: View?, parent: ViewGroup?): View? {

        // This is a blank fallback row used when there is no activity to inflate from.
        if (_activity == null || _activity.activityContext == null) return View(App.context)

        val rowView: View
        val holder: ViewHolder

        // A recycled view is reused only if its holder has type 2; any other view, or no view,
        // inflates a fresh row.
        if (view != null && view.tag != null && (view.tag as ViewHolder).type == 2) {
            rowView = view
            holder = rowView.tag as ViewHolder
        } else {
            rowView = _activity.activityContext!!.layoutInflater.inflate(R.layout.item_ranking_facebook_button, parent, false)

            holder = ViewHolder().apply { rowView.tag = this }

            holder.loginFacebookButton = rowView.findViewById(R.id.btn_loginFacebookCustom)
            holder.type = 2
        }

        // The holder is re-tagged on the button each bind so `onClick` can recover it.
        holder.loginFacebookButton!!.apply {
            text = App.getLocalizedString(R.string.loginFacebook)
            tag = holder
            setOnClickListener(this@FriendsListAdapter)
        }

        // The row takes no clicks or focus, and blocking descendant focus keeps the button from
        // taking focus; the button still receives touch clicks.
        rowView.apply {
            isClickable = false
            isFocusable = false
            isFocusableInTouchMode = false

            (this as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        return rowView
    }

    private fun buildUser(user: ParseUser, view: View?, parent: ViewGroup?, position: Int): View? {

        if (_activity == null || _activity.activityContext == null) return View(App.context)

        val rowView: View
        val holder: ViewHolder

        if (view != null && view.tag != null && (view.tag as ViewHolder).type == 1) {
            rowView = view
            holder = rowView.tag as ViewHolder
        } else {
            rowView = _activity.activityContext!!.layoutInflater.inflate(R.layout.item_friend, parent, false)

            holder = ViewHolder().apply { rowView.tag = this }

            holder.txt_nome = rowView.findViewById(R.id.txt_nome)
            holder.playInviteFriendButton = rowView.findViewById(R.id.playInviteFriendButton)
            holder.img_player = rowView.findViewById(R.id.img_player)
            holder.type = 1
        }

        // The user is reassigned on every bind because a recycled holder still carries the
        // previous row's user.
        holder.user = user

        holder.txt_nome!!.text = holder.user!!.name
        calculateNameSize(holder)

        holder.playInviteFriendButton!!.apply {
            // Invitable friends get the invite text on an orange button; everyone else gets the
            // play text on a green button.
            text = App.getLocalizedString(if (holder.user!!.isInvitable) R.string.inviteFriends else R.string.play)
            setBackgroundResource(if (holder.user!!.isInvitable) R.drawable.button_orange_rounded_corners else R.drawable.button_green_rounded_corners)
            tag = holder
            setOnClickListener(this@FriendsListAdapter)
        }

        Utils.setImageOnView(holder.img_player, holder.user, App.context.resources.getDimensionPixelSize(R.dimen.friendListImageHeight), 0)

        rowView.apply {
            isClickable = false
            isFocusable = false
            isFocusableInTouchMode = false
            (this as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        return rowView
    }

    /**
     * A null holder is skipped; the holder's user must already be set, as `buildUser` does before
     * calling this.
     */
    private fun calculateNameSize(holder: FriendsListAdapter.ViewHolder?) {

        if (holder == null) return

        Utils.calculateNameSize(holder.txt_nome, holder.user!!.name)
    }

    /**
     * One holder is stored in the tag of both the row and its button. `type` (0 loading, 1 user, 2
     * Facebook) decides which of the other fields are filled.
     */
    inner class ViewHolder : Any() {

        var type: Int = 0

        var user: ParseUser? = null

        var loginFacebookButton: Button? = null

        var playInviteFriendButton: Button? = null

        var txt_nome: TextView? = null

        var img_player: LetterImageView? = null
    }

    interface OnFriendSelectedDelegate {

        /**
         * This supplies the layout inflater for the rows; when it is null, rows are replaced by
         * empty Views.
         */
        val activityContext: Activity?

        fun onFriendSelected(user: ParseUser?)

        fun onFacebookLogin()
    }
}
