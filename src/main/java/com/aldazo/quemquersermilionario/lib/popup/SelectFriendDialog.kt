/*
 * Shows a modal list of the user's friends followed by their invitable friends, each group sorted
 * by name ignoring case and narrowed by a search query. Typing in the search field stores a
 * normalized query in afterTextChanged and rebuilds the list through buildFriendList. Picking an
 * invitable friend opens a Facebook game request. Picking any other friend reports its player ID
 * to the delegate and closes the dialog. cancel clears the delegate and starts the fade-out, and
 * the real Dialog cancel runs only when that animation ends; showDialog registers with a
 * SuperActivity and cancel or dismiss unregister.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.View.OnClickListener
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.ListView
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpDelegate
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpView
import com.aldazo.quemquersermilionario.lib.objetos.ParseUser
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.lists.friends.FriendsListAdapter
import com.aldazo.quemquersermilionario.lib.views.lists.friends.FriendsListItem
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.lib.R as LibR
import com.facebook.share.model.GameRequestContent
import com.facebook.share.widget.GameRequestDialog
import com.synotor.wmanalytics.WMAnalyticsManager
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Locale

/**
 * The delegate and its activityContext must be non-null at construction, because init dereferences
 * both with !!.
 */
class SelectFriendDialog(
        private var _delegate: SelectFriendDialogDelegate?) :
        Dialog(_delegate?.activityContext, R.style.modalDialogStyleMatchParent),
        TextWatcher,
        OnClickListener,
        IPopUpView,
        SuperDialog,
        FriendsListAdapter.OnFriendSelectedDelegate {

    internal var _rootView: View? = null
    private var _listView: ListView? = null
    private var _superActivity: SuperActivity? = null
    /**
     * Holds text already lowercased with the English locale and passed through
     * Utils.removeAccents, so it can be compared directly with names normalized the same way; an
     * empty value means no filtering.
     */
    private var _searchQuery = ""
    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null

    private var _adapter: FriendsListAdapter? = null

    init {
        // The window feature has to be requested before any content is set, and content is first
        // set in onCreate through buildLayout.
        this.getWindow()!!.requestFeature(Window.FEATURE_NO_TITLE)
        this.getWindow()!!.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)

        // With both disabled, the back key and outside touches cannot close the dialog; only the
        // close button or a selection does.
        this.setCancelable(false)
        this.setCanceledOnTouchOutside(false)

        initAnimations(_delegate!!.activityContext!!)
    }

    override val activityContext: Activity? get() {
        return _delegate?.activityContext
    }

    /**
     * Saves the scroll state and search text before buildLayout replaces the content view. For
     * example, if item 5 is first visible with its top at 12 and padding 4, then y is 8 and
     * setSelectionFromTop(5, 8) puts it back in the same place.
     */
    public override fun doOnRotationChanges() {
        val list = _listView!!
        val position = list.firstVisiblePosition
        var y = 0
        val firstChild = list.getChildAt(0)
        if (firstChild != null) {
            val top = firstChild.top
            y = top - list.paddingTop
        }

        val query = _rootView!!.findViewById<TextView>(LibR.id.txt_search_friend).text.toString()

        buildLayout()

        _listView!!.setSelectionFromTop(position, y)
        val search = _rootView!!.findViewById<TextView>(LibR.id.txt_search_friend)
        // This fires afterTextChanged on the new field's watcher, which re-normalizes the query
        // and rebuilds the list again.
        search.text = query
    }

    fun showDialog(activity: Activity?) {
        // Showing first triggers onCreate, and so buildLayout, on the first show.
        super.show()

        if (activity != null && activity is SuperActivity) {
            _superActivity = activity
            _superActivity!!.registerDialog(this@SelectFriendDialog)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildLayout()
    }

    private fun buildLayout() {
        this.setContentView(getLayoutId())
        // Every later view lookup and both animations go through this content frame.
        _rootView = this.getWindow()!!.getDecorView().findViewById(android.R.id.content)

        //  #title
        var textView = _rootView!!.findViewById<TextView>(LibR.id.gamemModeTitleTextView)
        textView.text = App.getLocalizedString(R.string.friends)

        //  #close
        var button = _rootView!!.findViewById<View>(LibR.id.closeImageButton)
        button.contentDescription = App.getLocalizedString(R.string.close)
        button = _rootView!!.findViewById(LibR.id.closeImageButton)
        button.setOnClickListener(this)

        //  #listView
        _listView = _rootView!!.findViewById(LibR.id.friendsListView)

        //  #search
        val search = _rootView!!.findViewById<TextView>(LibR.id.txt_search_friend)
        // Cleared before the watcher is attached, so clearing it does not reset _searchQuery;
        // after a rotation the rebuilt list still uses the previous query.
        search.text = ""
        search.setSingleLine(true)
        search.addTextChangedListener(this@SelectFriendDialog)
        search.hint = App.getLocalizedString(R.string.search)

        buildFriendList()
    }

    private fun initAnimations(context: Context) {
        // Throws if the loader returns null, and the cast fails if the result is not an
        // AnimationSet.
        mModalInAnim = (OptAnimationLoader
                .loadAnimation(context, R.anim.dialog_modal_fade_in) as AnimationSet?)!!

        mModalOutAnim = (OptAnimationLoader
                .loadAnimation(context, R.anim.dialog_modal_fade_out) as AnimationSet?)!!

        // The dialog is really cancelled only once the fade-out has finished
        mModalOutAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // Posting defers the cancel until after the animation callback. Calling
                // super.cancel bypasses the overridden cancel, which would otherwise start the
                // fade-out again.
                _rootView?.post {
                    try {
                        super@SelectFriendDialog.cancel()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }


    /**
     * Friends come first and invitable friends second, each sorted alone, so the two groups never
     * mix. Every item is cast to ParseUser, so any other FriendsListItem type throws. A friend
     * matches when its normalized name contains the query as a substring: the query "ana" keeps
     * "Mariana".
     */
    fun buildFriendList() {
        // A null result from ParseManager is treated as an empty list.
        val listFriends = (ParseManager
                .getUserFriends(null)
                ?: ArrayList<FriendsListItem>())
        val list = ArrayList<FriendsListItem>()

        Collections.sort(listFriends, object : Comparator<FriendsListItem> {
            override fun compare(lhs: FriendsListItem, rhs: FriendsListItem): Int {
                return (lhs as ParseUser).name.compareTo((rhs as ParseUser).name, true)
            }
        })

        if (Utils.isEmpty(_searchQuery)) {
            list.addAll(listFriends)
        } else {
            for (friend in listFriends) {
                val friendName = Utils.removeAccents((friend as ParseUser).name.lowercase(Locale.ENGLISH))
                if (friendName.contains(_searchQuery)) {
                    list.add(friend)
                }
            }
        }

        var invitable = (ParseManager.getUserInvitableFriends(null) ?: ArrayList<FriendsListItem>())

        Collections.sort(invitable, object : Comparator<FriendsListItem> {
            override fun compare(lhs: FriendsListItem, rhs: FriendsListItem): Int {
                return (lhs as ParseUser).name.compareTo((rhs as ParseUser).name, true)
            }
        })

        if (invitable.isNotEmpty()) {
            if (Utils.isEmpty(_searchQuery)) {
                list.addAll(invitable)
            } else {
                for (friend in invitable) {
                    val friendName = Utils.removeAccents((friend as ParseUser).name.lowercase(Locale.ENGLISH));
                    if (friendName.contains(_searchQuery)) {
                        list.add(friend)
                    }
                }
            }
        }

        // One adapter lives for the dialog's whole life and only has its list replaced. A ListView
        // created again by buildLayout has no adapter, so the check below attaches it once more.
        if (_adapter == null) {
            _adapter = FriendsListAdapter(this, list)
        } else {
            _adapter!!.setList(list)
        }

        if (_listView?.adapter == null) {
            _listView!!.adapter = _adapter
        }

        val search = _rootView!!.findViewById<View>(LibR.id.txt_search_friend)

        // Searching stays disabled while ParseManager is loading games or friends; this is checked
        // again on every rebuild.
        search.isEnabled = !ParseManager.isLoadingGames && !ParseManager.isCurrentlyLoadingFriends
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the fade-in plays each time the dialog is shown.
        _rootView?.startAnimation(mModalInAnim)
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == LibR.id.closeImageButton) {
            MediaUtils.playClick()
            // A null delegate means cancel has already run, so the dialog is dismissed at once
            // without the fade-out.
            if (_delegate == null) {
                this@SelectFriendDialog.dismiss(true)
            } else {
                _delegate!!.onPopUpClose()
                cancel()
            }
        }
    }

    /**
     * Always dismisses at once, whatever withAnim is.
     */
    override fun dismiss(withAnim: Boolean) {
        this.dismiss()
    }

    override fun afterTextChanged(s: Editable) {
        // Normalized the same way as the names in buildFriendList, so uppercase letters typed in
        // the field still match.
        _searchQuery = Utils.removeAccents(s.toString().lowercase(Locale.ENGLISH))
        buildFriendList()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }


    interface SelectFriendDialogDelegate : IPopUpDelegate {
        fun onLoginWithFacebookSelected()
    }

    override fun onFriendSelected(friend: ParseUser?) {

        MediaUtils.playClick()

        // Throws if the adapter passes null.
        friend!!

        if (friend.isInvitable) {
            // When there is no connection, an error popup is shown through the delegate's
            // activity. Without a delegate, the dialog is dismissed instead. Either way nothing is
            // sent.
            if (!TestConnection.test()) {
                if (_delegate != null) {
                    PopUp.show(_delegate!!.activityContext, 1)
                    PopUp.setMessage(App.getMyString(R.string.errorNoInternet))
                    PopUp.setButtonTextAndListener(App.getMyString(R.string.ok), {
                        MediaUtils.playClick()
                        PopUp.hide()
                    }, 1)
                } else {
                    this@SelectFriendDialog.dismiss(true)
                }

                return
            }

            // After a game request the dialog stays open, so more friends can be invited.
            if (GameRequestDialog.canShow() && _delegate != null) {
                val e = GameRequestContent.Builder()
                        .setTo(friend.tempFacebookID)
                        .setTitle(App.getMyString(R.string.inviteFriends))
                        .setMessage(App.getMyString(R.string.inviteFriendsSentence))
                        .build()

                GameRequestDialog.show(_delegate!!.activityContext, e)

                WMAnalyticsManager.logInviteWithMethod("Facebook", null)
            } else {
                this@SelectFriendDialog.dismiss(true)
            }
        } else {
            if (_delegate != null) {
                // The option tag becomes "selectFriend_friend" for a Facebook friend and
                // "selectFriend_nope" otherwise. The playerID is converted with toInt.
                _delegate!!.onOptionChoosen(friend.playerID.toInt(), POPUP_SELECT_FRIEND + "_" + if (friend.isFacebookFriend) "friend" else "nope")
                cancel()
            } else {
                this@SelectFriendDialog.dismiss(true)
            }
        }
    }

    /**
     * With a delegate, the login is handed to it and the dialog closes. Without one, the list is
     * only rebuilt.
     */
    override fun onFacebookLogin() {
        if (_delegate != null) {
            _delegate!!.onLoginWithFacebookSelected()

            this@SelectFriendDialog.dismiss(true)
        } else {
            buildFriendList()
        }
    }

    override fun cancel() {
        // Nulling the delegate first sends any clicks made during the fade-out down the
        // immediate-dismiss paths. The Dialog itself is cancelled by the out-animation listener,
        // and only if _rootView exists to run the animation.
        _delegate = null
        _rootView?.startAnimation(mModalOutAnim)
        if (_superActivity != null) {
            _superActivity!!.unRegisterDialog(this@SelectFriendDialog)
        }
    }

    /**
     * Unregisters after the normal dismiss, and also handles dialogs that were never registered,
     * because of the safe call.
     */
    override fun dismiss() {
        super.dismiss()
        _superActivity?.unRegisterDialog(this@SelectFriendDialog)
    }

    override fun getLayoutId(): Int {
        return R.layout.popup_challenge_a_friend
    }


    companion object {

        /**
         * The prefix for the option tag passed to onOptionChoosen. It can be read from anywhere
         * but set only inside this class.
         */
        var POPUP_SELECT_FRIEND = "selectFriend"
            private set
    }

}
