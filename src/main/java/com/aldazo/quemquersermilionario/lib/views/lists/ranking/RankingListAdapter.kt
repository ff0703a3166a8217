/*
 * Turns friends and world ranking data into one flat list of rows for a ListView, then draws each
 * row according to its type. The constructor fills _items in display order: a section-1 block
 * (friends, or a score-limit header when _type is 1), then a section-2 world block. Each item gets
 * its section and listPosition as it is added. getView sends each item to a build method, and
 * those methods reuse convertView only when the ViewHolder in its tag has a matching viewType.
 * Clicks come back through onClick, which reads that ViewHolder and forwards the event to the
 * delegate.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.ranking

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSelfUser
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingItem.RANKING_TYPE
import com.aldazo.quemquersermilionario.millonario.lite.R

/**
 * The friend and world lists are used as passed in; their section, listPosition and isInRest
 * values are set on them in place before they are added.
 */
class RankingListAdapter(
    selected: OnRankingItemSelected?,
    currentUser: RankingSelfUser,
    showAllFriends: Boolean,
    category: Int,
    imageSize: Int,
    friends: List<RankingSimpleUser>?,
    friendsTop: List<RankingSimpleUser>?,
    friendsRest: List<RankingSimpleUser>?,
    worldTop: List<RankingSimpleUser>?,
    worldRest: List<RankingSimpleUser>?,
    type: Int,
    hasMore: Boolean
) : BaseAdapter(), View.OnClickListener {

    /**
     * When null, onClick ignores every click, but building a loading row still dereferences it and
     * would throw.
     */
    private val _delegate: OnRankingItemSelected?
    private var _currentUser: RankingSelfUser
    /**
     * The order of this list is the display order, and an adapter position indexes it directly.
     */
    private var _items: MutableList<RankingItem> = ArrayList()
    private var _category: Int
    private var _imageSize: Int
    /**
     * Value 1 replaces the friends block with a score-limit header. It also changes the row type
     * passed to users in buildUser.
     */
    private var _type: Int
    private var _hasMore: Boolean

    /**
     * activity is read only to construct RankingLoadingView rows.
     */
    interface OnRankingItemSelected {
        val activity: Activity
        fun onPodiumSelected(user: RankingSimpleUser)
        fun onUserSelected(item: RankingListItem)
        fun onExpand(isFriend: Boolean)
        fun clickLoginButton()
    }

    init {
        _delegate = selected
        _currentUser = currentUser
        _category = category
        _imageSize = imageSize
        _type = type
        _hasMore = hasMore

        // With _type 1, the friends, showAllFriends and Facebook-login paths are all skipped, and
        // section 1 holds only this header.
        if (_type == 1) {
            val rankingSection = RankingSection()
            rankingSection.section = 1
            rankingSection.listPosition = 0
            rankingSection.setTitle(R.string.rankingLimit)
            rankingSection.layout = R.layout.item_ranking_section_score_limit
            _items.add(rankingSection)
        } else {
            //add friends
            val rankingSection2 = RankingSection()
            rankingSection2.section = 1
            rankingSection2.listPosition = 0
            rankingSection2.setTitle(R.string.friends)
            _items.add(rankingSection2)

            //friends list
            if (friends != null) {
                // Serves as the listPosition for the expand row and the login button. Because it
                // resets for the rest list, top 3 and rest 5 give top 0..2, expand 3, rest 0..4
                // and a login button at 5.
                var friendsCount = 0
                if (!friends.isEmpty()) {
                    if (showAllFriends) {
                        for (i in friends.indices) {
                            friends[i].section = 1
                            friends[i].listPosition = i
                            _items.add(friends[i])
                            friendsCount++
                        }
                    } else {
                        // When friends is non-empty and showAllFriends is false, friendsTop must
                        // be non-null or this throws.
                        for (j in friendsTop!!.indices) {
                            friendsTop[j].section = 1
                            friendsTop[j].listPosition = j
                            _items.add(friendsTop[j])
                            friendsCount++
                        }

                        if (friendsRest != null && friendsRest.size > 0) {
                            //add expand
                            val expandFriends = RankingExpand()
                            expandFriends.listPosition = friendsCount
                            expandFriends.section = 1
                            _items.add(expandFriends)

                            friendsCount = 0
                            for (n in friendsRest.indices) {
                                friendsRest[n].section = 1
                                friendsRest[n].listPosition = n
                                _items.add(friendsRest[n])
                                friendsCount++
                            }
                        }
                    }
                } else {
                    // With no friends, the current user is shown alone. Setting friendsPosition to
                    // 1 lets buildUser's position comparison mark that row, provided its position
                    // is also 1.
                    val self = RankingSimpleUser.initWithRankingSelfUser(_currentUser)
                    _currentUser.friendsPosition = 1
                    self!!.section = 1
                    self.listPosition = 0
                    _items.add(self)
                    friendsCount++
                }

                // The login row is appended after whatever friend rows were added, including the
                // lone self row.
                if (!PreferencesManager.hasFacebookLogin()) {
                    //add fb login button
                    val facebookButton = RankingFacebookButton()
                    facebookButton.section = 1
                    facebookButton.listPosition = friendsCount
                    _items.add(facebookButton)
                }
            } else {
                // A null friends list means the data is still loading, so a placeholder fills
                // section 1. This needs a non-null delegate.
                val loadingView = RankingLoadingView(_delegate!!.activity)
                loadingView.section = 1
                loadingView.listPosition = 0
                _items.add(loadingView)
            }
        }

        //add world
        var worldCount = 0
        val rankingSection3 = RankingSection()
        rankingSection3.section = 2
        rankingSection3.listPosition = 0
        rankingSection3.setTitle(R.string.world)
        _items.add(rankingSection3)

        // The world rows follow the same numbering as the friends rows. Unlike friends, the world
        // rest rows are not counted into worldCount.
        if (worldTop != null) {
            //world top list
            for (i in worldTop.indices) {
                worldTop[i].section = 2
                worldTop[i].listPosition = i
                _items.add(worldTop[i])
                worldCount++
            }

            if (worldRest != null && worldRest.size > 0) {
                //add expand
                val expandWorld = RankingExpand()
                expandWorld.listPosition = worldCount
                expandWorld.section = 2
                _items.add(expandWorld)

                for (n in worldRest.indices) {
                    worldRest[n].section = 2
                    worldRest[n].listPosition = n
                    // Marks rows from the rest list so that buildUser renders them with type 2
                    // when _type is 1.
                    worldRest[n].isInRest = true
                    _items.add(worldRest[n])
                }
            } else if (_hasMore) {
                //add expand
                val expandWorld = RankingExpand()
                expandWorld.listPosition = worldCount
                expandWorld.section = 2
                _items.add(expandWorld)
            }
        } else {
            val loadingView = RankingLoadingView(_delegate!!.activity)
            loadingView.section = 2
            loadingView.listPosition = 0
            _items.add(loadingView)
        }
    }


    override fun getCount(): Int {
        return _items.size
    }

    override fun getItem(position: Int): RankingItem {
        return _items[position]
    }

    /**
     * The id is just the index, so ids are not stable when the adapter is rebuilt.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every RANKING_TYPE value must stay below getViewTypeCount, or the ListView's view recycling
     * breaks.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return item.type.value
    }

    override fun getViewTypeCount(): Int {
        return RANKING_TYPE.getCount()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position)

        val convertViewHolder: View

        // A loading item is itself a View and is returned as is, so convertView is never used for
        // it.
        if (item.type == RANKING_TYPE.LOAD) {
            val loadingView = item as RankingLoadingView
            loadingView.isClickable = false
            
            return loadingView
        }

        if (item is RankingSection) {
            convertViewHolder = buildSection(item, convertView, parent)
        } else if (item is RankingExpand) {
            // After a tap, a fresh loading row replaces the expand row on screen only; _items
            // still holds the RankingExpand.
            if (item.isLoading) {
                val loadingView = RankingLoadingView(_delegate!!.activity)
                loadingView.listPosition = item.listPosition
                loadingView.section = item.section
                return loadingView
            }

            convertViewHolder = buildExpand(item, convertView, parent)
        } else if (item is RankingFacebookButton) {
            convertViewHolder = buildFacebookButton(item, convertView, parent)
        } else {
            convertViewHolder = buildUser(item as RankingSimpleUser, convertView, parent)
        }

        return convertViewHolder
    }


    private fun buildSection(section: RankingSection, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        // Section headers also compare layoutId, because the score-limit header and the titled
        // headers can use different layouts under the same type.
        val convertViewHolder = convertView?.tag as ViewHolder?

        if (convertView != null && convertViewHolder != null && convertViewHolder.viewType === section.type && convertViewHolder.layoutId == section.layout) {
            view = convertView
            holder = convertViewHolder
        } else {
            view = LayoutInflater.from(App.context).inflate(section.layout, parent, false)
            holder = ViewHolder()
            view.tag = holder
            holder.viewType = section.type
            holder.layoutId = section.layout
            holder.sectionTitleTextView = view.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.rankingSectionTextView) as TextView
        }

        holder.item = section

        holder.sectionTitleTextView!!.text = section.title

        // Headers do not react to taps.
        view.isClickable = false
        return view
    }

    /**
     * Even when the view is reused, the item and isFriend are bound again so a click expands the
     * row now shown, not a recycled one.
     */
    private fun buildExpand(item: RankingItem, convertView: View?, parent: ViewGroup?): View {
        val convertViewHolder = convertView?.tag as ViewHolder?

        if (convertView != null && convertViewHolder != null && convertViewHolder.viewType === item.type) {
            convertViewHolder.item = item
            // Section 1 is the friends block, so its expand requests friends. Any other section
            // requests world rows.
            convertViewHolder.isFriend = item.section == 1
            convertView.setOnClickListener(this)
            return convertView
        }

        val view = LayoutInflater.from(App.context).inflate(R.layout.item_ranking_expand, parent, false)

        val holder = ViewHolder()
        view.tag = holder
        holder.viewType = item.type
        holder.item = item
        holder.isFriend = item.section == 1

        view.setOnClickListener(this)

        return view
    }

    /**
     * The button, not the row, receives the click. Its tag is set to the holder so onClick can
     * read the FACEBOOK viewType from it.
     */
    private fun buildFacebookButton(
        item: RankingItem,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val view: View
        val holder: ViewHolder

        val convertViewHolder = convertView?.tag as ViewHolder?

        if (convertView != null && convertViewHolder != null && convertViewHolder.viewType === item.type) {
            view = convertView
            holder = convertViewHolder
        } else {
            view =
                LayoutInflater.from(App.context).inflate(R.layout.item_ranking_facebook_button, parent, false)

            holder = ViewHolder()
            view.tag = holder
            holder.viewType = item.type

            holder.loginButton = view.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.btn_loginFacebookCustom) as Button
            // The label is set only on inflation, since reused views already carry it.
            holder.loginButton!!.text = App.getLocalizedString(R.string.loginFacebook)
        }

        holder.item = item

        holder.loginButton!!.tag = holder
        holder.loginButton!!.setOnClickListener(this)

        return view
    }

    /**
     * The inflated item_ranking root is cast to RankingListItem, so that layout's root must be
     * that class.
     */
    private fun buildUser(user: RankingSimpleUser, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        val convertViewHolder = convertView?.tag as ViewHolder?

        if (convertView != null && convertViewHolder != null && convertViewHolder.viewType === user.type) {
            view = convertView
            holder = convertViewHolder
        } else {
            view = LayoutInflater.from(App.context).inflate(R.layout.item_ranking, parent, false)

            holder = ViewHolder()
            view.tag = holder
            holder.viewType = user.type
        }

        holder.item = user

        val listItem = view as RankingListItem


        // With _type 1, a rest row is drawn as type 2. For example, _type 1 with isInRest true
        // gives 2, and _type 0 gives 0 for every row.
        val type = if(_type == 1 && user.isInRest) 2 else _type
        val friendPos = user.position == _currentUser.friendsPosition
        val worldPos = user.position == _currentUser.globalPosition
        // A friend row is compared with the user's friends position, and a world row with the
        // global position. If globalPosition is 42, the world row at position 42 is highlighted.
        val isItsMe = if(user.section == 1) friendPos else worldPos

        // A null position would throw here.
        listItem.setListItem(user, user.position!!.toInt(), type, isItsMe)

        listItem.setOnClickListener(this)
        
        // Odd listPosition rows get the alternate colour, and even rows get 0, which is fully
        // transparent. Shading restarts after each expand row because rest lists renumber from 0.
        listItem.setBackgroundColor(if ((user.listPosition % 2) != 0) App.context.resources.getColor(R.color.alternateListColor) else 0)

        listItem.setItsMe(isItsMe)

        return view
    }

    /**
     * The row view and its tag are the same ViewHolder objects set up in the build methods, so the
     * tag holds a ViewHolder for every clickable row.
     */
    override fun onClick(view: View?) {
        if(_delegate != null && view != null && view.tag != null) {
            val holder = view.tag as ViewHolder

            // A holder without a viewType ends the click quietly.
            when (holder.viewType ?: return) {
                RANKING_TYPE.USER-> {
                    // Only user rows use the row view itself as the listener target, so the cast
                    // holds for them.
                    val rankingListItem = view as RankingListItem
                    _delegate.onUserSelected(rankingListItem)
                }

                RANKING_TYPE.EXPAND -> onExpand(holder)


                RANKING_TYPE.FACEBOOK -> _delegate.clickLoginButton()

                else -> return
            }
        }
    }

    /**
     * Sets isLoading first so that notifyDataSetChanged makes getView draw a loading row in place
     * of this expand. Nothing here clears the flag; a new adapter or the delegate has to do that.
     */
    private fun onExpand(holder: ViewHolder) {
        val expand = holder.item as RankingExpand
        expand.isLoading = true
        _delegate!!.onExpand(holder.isFriend)
        notifyDataSetChanged()
    }

    /**
     * Stored as each view's tag so build methods can reuse views and onClick can tell row kinds
     * apart.
     */
    inner class ViewHolder {
        var sectionTitleTextView: TextView? = null
        var item: RankingItem? = null
        var loginButton: Button? = null
        var viewType: RANKING_TYPE? = null
        /**
         * Set only for expand rows; true means the friends section.
         */
        var isFriend = false
        /**
         * Zero until a section header sets it; other row types never compare it.
         */
        var layoutId: Int = 0
    }
}
