/*
 * Turns three game lists into one flat list of rows for a list widget, with a header row before
 * each group: your turn, their turn, then completed. setGames marks each entry with its section,
 * its index inside that section and a row type, then replaces the whole list. getView picks the
 * row by the entry's class: it recycles or inflates a header or duel layout, or returns the
 * loading view object as the row. Recycled rows keep a ViewHolder tag that records their view
 * type. Clicks on a duel row or its summary button go through onClick to the delegate, which also
 * supplies the Activity used for inflating.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.multiplayer

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.colorForId
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Game
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.History
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.aldazo.quemquersermilionario.millonario.lite.R

/**
 * The constructor lists are marked and flattened at once by the setGames call in init.
 */
class MultiplayerListAdapter(selected: OnMultiPlayerItemSelected?, myTurn: List<Game>, theirTurn: List<Game>,
                         completedDuels: List<Game>, loaderVisible: Boolean) : BaseAdapter(), View.OnClickListener {

    private val _delegate: OnMultiPlayerItemSelected? = selected
    private lateinit var _items: ArrayList<MultiplayerItem>
    private var _selfId = -1000L

    init {
        this._selfId = ParseManager.privateUserId
        // The delegate must be present here, since its activityContext is passed on to build the
        // loading views.
        setGames(_delegate!!.activityContext, myTurn, theirTurn, completedDuels, loaderVisible)
    }

    fun setGames(activity: Activity, myTurn: List<Game>, theirTurn: List<Game>,
                 completedDuels: List<Game>, loaderVisible: Boolean) {

        // Row order is header, myTurn rows, header, theirTurn rows, header, completed rows. For
        // example, with 2 myTurn, 0 theirTurn and 1 completed game and no loader, there are 6
        // entries: header, duel, duel, header, header, duel.
        val items = ArrayList<MultiplayerItem>()

        var section = MultiplayerSection()
        section.section = MultiplayerListAdapter.SECTION_YOU_FIRST
        section.position = 0
        section.type = MultiplayerListAdapter.TYPE_SECTION
        section.setTitle(R.string.yourTurn)
        items.add(section)

        var item: MultiplayerItem?
        var position = 0

        // When loaderVisible is true, each section gets one loading row and the game lists are not
        // read at all.
        if (loaderVisible) {
            item = MultiplayerLoadingView(activity)
            item.section = MultiplayerListAdapter.SECTION_YOU_FIRST
            item.position = 0
            item.type = MultiplayerListAdapter.TYPE_SPECIAL
            items.add(item)
        } else {

            position = 0
            // The Game objects passed in are changed in place: their section, position and type
            // are overwritten.
            for (duel in myTurn) {
                duel.section = MultiplayerListAdapter.SECTION_YOU_FIRST
                // position starts again at 0 for each section, so the alternate shading in
                // buildDuel restarts under each header.
                duel.position = position
                duel.type = MultiplayerListAdapter.TYPE_ITEM


                items.add(duel)
                position++
            }
        }

        section = MultiplayerSection()
        section.section = MultiplayerListAdapter.SECTION_OPPONENT_FIRST
        section.position = 0
        section.setTitle(R.string.theirTurn)
        section.type = MultiplayerListAdapter.TYPE_SECTION
        items.add(section)

        if (loaderVisible) {
            item = MultiplayerLoadingView(activity)
            item.section = MultiplayerListAdapter.SECTION_YOU_FIRST
            item.position = 0
            item.type = MultiplayerListAdapter.TYPE_SPECIAL
            items.add(item)
        } else {

            position = 0
            for (duel in theirTurn) {
                duel.section = MultiplayerListAdapter.SECTION_OPPONENT_FIRST
                duel.position = position
                duel.type = MultiplayerListAdapter.TYPE_ITEM
                items.add(duel)
                position++
            }
        }

        section = MultiplayerSection()
        section.section = MultiplayerListAdapter.SECTION_COMPLETED
        section.position = 0
        section.setTitle(R.string.completedChallenges)
        section.type = MultiplayerListAdapter.TYPE_SECTION
        items.add(section)

        if (loaderVisible) {
            item = MultiplayerLoadingView(activity)
            item.section = MultiplayerListAdapter.SECTION_YOU_FIRST
            item.position = 0
            item.type = MultiplayerListAdapter.TYPE_SPECIAL
            items.add(item)
        } else {

            position = 0
            for (duel in completedDuels) {
                duel.section = MultiplayerListAdapter.SECTION_COMPLETED
                duel.position = position
                duel.type = MultiplayerListAdapter.TYPE_ITEM
                items.add(duel)
                position++
            }
        }

        // The list is swapped as a whole, then the notification makes the widget ask again for the
        // count and rows.
        this._items = items
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return this._items.size
    }

    override fun getItem(position: Int): MultiplayerItem {
        return _items[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is just the index, so the same game can get another id after setGames rebuilds
        // the list.
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        // This must cover every TYPE_ value (0 to 2), because getItemViewType returns the stamped
        // type unchanged.
        return 3
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        var v: View? = null

        val item = getItem(position)

        // The choice depends on the entry's class, not its type field.
        if (item is MultiplayerSection) {
            v = buildSection(item, convertView, parent)
        } else if (item is MultiplayerLoadingView) {

            // The loading view object is the row itself, so convertView is ignored for it.
            item.isClickable = false
            v = item

        } else {

            v = buildDuel(item, convertView, parent, position)
        }
        return v

    }

    private fun buildSection(item: MultiplayerSection, convertView: View?, parent: ViewGroup?): View {

        var holder: ViewHolder? = null
        val v: View

        val holderTag = if (convertView != null) convertView!!.tag else null
        // convertView is reused only when its tag is a ViewHolder made for the same row type, so a
        // recycled row with another layout is never rebound here.
        if (convertView == null || holderTag == null || (holderTag as ViewHolder).viewType != item.type) {
            // set view content for the first time
            v = LayoutInflater.from(_delegate!!.activityContext).inflate(
                    R.layout.item_multiplayer_section, parent, false)

            holder = ViewHolder()
            v.tag = holder
            holder!!.viewType = item.type
            holder!!.txt_player_name = v.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.multiplayerSectionTextView) as TextView
        } else {
            v = convertView
            holder = holderTag as ViewHolder
        }

        holder!!.txt_player_name!!.text = item.title
        // The header colour comes from the section; any other section value leaves the background
        // unchanged.
        when (item.section) {
            SECTION_COMPLETED -> v.setBackgroundColor(colorForId(R.color.redHeader))
            SECTION_YOU_FIRST -> v.setBackgroundColor(colorForId(R.color.greenHeader))
            SECTION_OPPONENT_FIRST -> v.setBackgroundColor(colorForId(R.color.orangeHeader))
        }
        v.isClickable = false

        return v
    }

    private fun buildDuel(item: MultiplayerItem?, convertView: View?, parent: ViewGroup?, position: Int): View {

        val duel = item as Game
        var holder: ViewHolder? = null
        val v: View
        val holderTag = if (convertView != null) convertView!!.tag else null
        if (convertView == null || holderTag == null || (holderTag as ViewHolder).viewType != item.type) {
            // set view content for the first time
            v = LayoutInflater.from(_delegate!!.activityContext).inflate(R.layout.item_multiplayer, parent, false)
            holder = ViewHolder()
            v.tag = holder
            holder!!.viewType = item.type
            holder!!.txt_player_name = v!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.txt_player_name) as TextView
            holder!!.img_player = v!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.img_player) as LetterImageView
            holder!!.challengeStatusTextView = v!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.challengeStatusTextView) as TextView
            holder!!.seeChallengesSummaryImageButton = v!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.seeChallengesSummaryImageButton) as ImageButton
            holder!!.seeChallengesSummaryImageButton!!.contentDescription = App.getLocalizedString(R.string.details)
        } else {
            v = convertView
            holder = holderTag as ViewHolder
        }
        // The opponent is the player who is not the local user; null shows the waiting text and
        // skips resizing the name.
        holder!!.user = if (duel.amPlayer1()) duel.getPlayer2() else duel.getPlayer1()

        holder!!.txt_player_name!!.text = if (holder!!.user != null) holder!!.user!!.getName() else App.getLocalizedString(R.string.waitingForOpponent)
        if (holder!!.user != null) {
            calculateNameSize(holder)
        }
        // INVISIBLE, unlike GONE, keeps the button's space so rows stay the same shape.
        holder!!.seeChallengesSummaryImageButton!!.visibility = if (duel.getHistory() != null) View.VISIBLE else View.INVISIBLE
        Utils.setImageOnView(holder!!.img_player, holder!!.user,
                App.myResources.getDimensionPixelSize(R.dimen.multiplayerUserImageHeight),
                0)
        // Odd positions within the section get the alternate colour and even ones get 0. For
        // example, positions 0 and 2 are plain and 1 is shaded.
        v.setBackgroundColor(if (item.position % 2 != 0)
            App.context.getResources()
                    .getColor(R.color.alternateListColor)
        else
            0)
        holder!!.challengeStatusTextView!!.text = duel.getStatus()
        holder!!.challengeStatusTextView!!.setBackgroundColor(duel.getStatusColor())
        // onClick casts the clicked view's tag to ViewHolder, so the view with this id must be the
        // inflated root that carries the holder tag.
        v.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.ll_root_multiplayer_item).setOnClickListener(this)
        // The holder is rebound on every call, so a recycled row reports the game it is showing
        // now.
        holder!!.duel = duel

        holder!!.seeChallengesSummaryImageButton!!.setOnClickListener(this)
        // onClick casts this tag back to History; when there is no history the tag is null and
        // onClick returns early.
        holder!!.seeChallengesSummaryImageButton!!.tag = duel.getHistory()

        return v
    }

    /**
     * This is only called when holder.user is not null, because it reads the user's name.
     */
    private fun calculateNameSize(holder: ViewHolder?) {
        if (holder == null) return

        Utils.calculateNameSize(holder!!.txt_player_name, holder!!.user!!.getName())

    }

    override fun onClick(v: View?) {
        if (_delegate == null || v == null || v.tag == null) return
        // Any other tagged view is treated as the summary button.
        if (v.id == com.aldazo.quemquersermilionario.lib.R.id.ll_root_multiplayer_item) {
            val h = v.tag as ViewHolder
            val d = h.duel
            _delegate!!.onGameSelected(d)
        } else {
            //see challenges summary
            _delegate!!.onHistorySelected((v.tag as History))
        }
    }

    interface OnMultiPlayerItemSelected {
        val activityContext: Activity

        fun onGameSelected(game: Game?)

        fun onHistorySelected(history: History)
    }

    /**
     * Holds the cached subviews, the bound opponent and game, and the layout type checked before a
     * row is reused.
     */
    inner class ViewHolder {
        var txt_player_name: TextView? = null
        var user: RankingUser? = null
        var duel: Game? = null
        var img_player: LetterImageView? = null
        var challengeStatusTextView: TextView? = null
        var seeChallengesSummaryImageButton: ImageButton? = null
        var viewType: Int = 0
    }

    companion object {

        /**
         * The row types double as view-type indices, so they must stay between 0 and
         * getViewTypeCount() minus 1.
         */
        val TYPE_SECTION = 0
        val TYPE_ITEM = 1
        val TYPE_SPECIAL = 2

        /**
         * The section ids are stamped onto entries and choose the header colour in buildSection.
         */
        val SECTION_YOU_FIRST = 1
        val SECTION_OPPONENT_FIRST = 2
        val SECTION_COMPLETED = 3
    }
}
