/*
 * Builds a flat list of profile rows for a ListView: a categories section with stats laid out in
 * rows, followed by an achievements section laid out the same way. The constructor marks each
 * achievement as unlocked when its id is in achievementsIds. It then fills _items once, in display
 * order, with section titles, spacer items for padding and row gaps, and row items holding up to
 * the per-row number of entries. getView dispatches on each item's class to a builder, which
 * either inflates a new view or reuses convertView when its ViewHolder tag has the same view type
 * and, for rows, the same child count. Taps on achievement images go through onClick to the
 * delegate, along with the image's on-screen centre and size.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.profile

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.objetos.Achievement
import com.aldazo.quemquersermilionario.lib.objetos.Stat
import com.aldazo.quemquersermilionario.millonario.lite.R

class ProfileListAdapter(
    private val _delegate: OnProfileItemSelected?,

    //------------------------------------------------------------------------------
    // Stats properties
    //------------------------------------------------------------------
    private val _statsPadding: Int,					// Vertical spacing between the last row/section title and the first/last item

    private val _statsHorizontalSpacing: Int,    // Number of pixels between stat items
    private val _statsVerticalSpacing: Int,    // Number of pixels between stat item rows
    statsPerRow: Int,				// Number of stats per row
    private val _statsWidth: Int,				// The width of stats

    stats: java.util.ArrayList<Stat>,			// Dynamic list of stats


    //------------------------------------------------------------------------------
    // Achievements properties
    //------------------------------------------------------------------
    private val _achievementsPadding: Int,                       // Vertical spacing between the last row/section title and the first/last item

    private val _achievementsHorizontalSpacing: Int,   // Number of pixels between achievement items
    private val _achievementsVerticalSpacing: Int,   // Number of pixels between achievement item rows
    private val _achievementsPerRow: Int,			// Number of achievements per row
    private val _achievementsWidth: Int,				// The width of achievements

    achievements: java.util.ArrayList<Achievement>,				// Dynamic list of achievements

	achievementsIds: java.util.ArrayList<Int>		    // Ids of the unlocked achievements
) : BaseAdapter(), View.OnClickListener {


    /**
     * Every row the list shows, in display order; filled once in init and afterwards only read by
     * getCount, getItem and getView.
     */
    private val _items: ArrayList<ProfileItem> = ArrayList<ProfileItem>()
	/**
	 * Implemented by the screen hosting the list. activityContext supplies the context for views
	 * created in code, and onAchievementSelected receives the tapped achievement with the screen
	 * coordinates of its image centre and the image's size.
	 */
	interface OnProfileItemSelected {
		val activityContext: Activity
		public fun onAchievementSelected( achievement: Achievement, x: Float, y: Float, width: Int, height: Int )
	}

    init
    {
		// Unlock state is recomputed from the id list on every construction, overwriting the
		// unlocked value each achievement carried. An empty id list leaves all achievements
		// locked.
		for(  achievement in achievements.iterator() ) {
			achievement.unlocked = achievementsIds.contains( achievement.id )
		}

        run {
            // Categories section title
            var section: ProfileSection? = ProfileSection()
            // Items of the stats part are tagged section 1 and those of the achievements part
            // section 2; spacers always use position 0.
            section!!.setSection(1)
            section!!.setPosition(0)
            section!!.setTitle(R.string.categories)

            _items.add(section)

            if (_statsPadding > 0) {
                // Add top padding
                var dummy = ProfileDummyView()
                dummy.setSection(1)
                dummy.setPosition(0)
                dummy.setSize(_statsPadding)

                _items.add(dummy)
            }


            var row: StatsRowView? = null
            var i = 0

            var r = 0
            // Stats are grouped statsPerRow at a time. A new row starts at every index divisible
            // by statsPerRow, and the previous row is added to _items only at that moment, so the
            // final row is added after the loop. With 7 stats and 3 per row, rows start at i = 0,
            // 3 and 6 and hold 3, 3 and 1 stats.
            for (stat in stats.iterator()) {
                // If new row is needed or first loop
                if (row == null || i % statsPerRow == 0) {
                    // Just finished a row, not the first loop
                    if (row != null) {
                        // Add vertical spacing if this is not the first row
                        if (r > 1 && _statsVerticalSpacing > 0) {
                            // r already counts the row just created. When the second row starts, r
                            // is 1 and no gap is added; from the third row on, a gap item precedes
                            // each finished row. This gives one gap between every pair of rows and
                            // none above the first.
                            val dummy = ProfileDummyView()
                            dummy.setSection(1)
                            dummy.setPosition(0)
                            dummy.setSize(_statsVerticalSpacing)

                            _items.add(dummy)
                        }

                        _items.add(row)
                    }

                    // Instantiate row, make it last if applies
                    row = StatsRowView()
                    row.setSection(1)
                    row.setPosition(r++)
                    // Marks the row as last when fewer than a full row remain from i; with 7 stats
                    // and 3 per row, the row starting at 6 gives 6 + 3 = 9 > 7.
                    if (i + statsPerRow > stats.size) {
                        row.isLast = true
                    }
                }

                row!!.stats.add(stat)
                i++
            }

            // Adds the final row, which the loop never adds itself; the same r > 1 rule puts a gap
            // above it when at least two rows exist. With no stats, row stays null and nothing is
            // added.
            if (row != null && row!!.stats.size > 0) {
                // Add vertical spacing if this is not the first row
                if (r > 1 && _statsVerticalSpacing > 0) {
                    val dummy = ProfileDummyView()
                    dummy.setSection(1)
                    dummy.setPosition(0)
                    dummy.setSize(_statsVerticalSpacing)

                    _items.add(dummy)
                }

                _items.add(row)
                r++
            }

            // Add bottom padding
            if (r > 0 && _statsPadding > 0) {
                val dummy = ProfileDummyView()
                dummy.setSection(1)
                dummy.setPosition(0)
                dummy.setSize(_statsPadding)

                _items.add(dummy)
            }

            // Achievements section title
            section = ProfileSection()
            section.setSection(2)
            section.setPosition(0)
            section.setTitle(R.string.achievements)

            _items.add(section)


            // Add top padding
            if (_achievementsPadding > 0) {
                val dummy = ProfileDummyView()
                dummy.setSection(2)
                dummy.setPosition(0)
                dummy.setSize(_achievementsPadding)

                _items.add(dummy)
            }


            // Achievements use the same row grouping, gap and last-row rules as the stats above,
            // with section 2 and _achievementsPerRow.
            var row2: AchievementRowView? = null
            i = 0
            var r2 = 0
            for (achievement in achievements.iterator()) {
                // If new row is needed or first loop
                if (row2 == null || i % _achievementsPerRow == 0) {
                    // Just finished a row, not the first loop
                    if (row2 != null) {
                        // Add vertical spacing if this is not the first row
                        if (r2 > 1 && _achievementsVerticalSpacing > 0) {
                            val dummy = ProfileDummyView()
                            dummy.setSection(2)
                            dummy.setPosition(0)
                            dummy.setSize(_achievementsVerticalSpacing)

                            _items.add(dummy)
                        }

                        _items.add(row2)
                    }

                    row2 = AchievementRowView()
                    row2.setSection(2)
                    row2.setPosition(r2++)
                    if (i + _achievementsPerRow > achievements.size) {
                        row2.isLast = true
                    }
                }

                row2!!.achievements.add(achievement)
                i++
            }

            if (row2 != null && row2!!.achievements.size > 0) {
                // Add vertical spacing if this is not the first row
                if (r2 > 1 && _achievementsVerticalSpacing > 0) {
                    val dummy = ProfileDummyView()
                    dummy.setSection(2)
                    dummy.setPosition(0)
                    dummy.setSize(_achievementsVerticalSpacing)

                    _items.add(dummy)
                }

                _items.add(row2)
            }

            // Add bottom padding
            if (r2 > 0 && _achievementsPadding > 0) {
                val dummy = ProfileDummyView()
                dummy.setSection(2)
                dummy.setPosition(0)
                dummy.setSize(_achievementsPadding)

                _items.add(dummy)
            }
        }
    }

    /**
     * Stored as each created view's tag. viewType is compared with the next item's type to decide
     * whether a convertView can be reused, and item records the item last bound to the view.
     */
    inner class ViewHolder {
		var profileSectionTextView : TextView? = null
		var item : ProfileItem? = null
		var viewType : ProfileItem.PROFILE_TYPE? = null
    }


    override fun getCount(): Int {
        return _items.size
    }

    override fun getItem(position: Int): ProfileItem {
        return _items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The view type count comes from ProfileItem.PROFILE_TYPE, and each item's getValue must fall
     * below it for ListView recycling to work.
     */
    override fun getViewTypeCount(): Int {
        return ProfileItem.PROFILE_TYPE.getCount()
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return item!!.getType().getValue()
    }

    /**
     * Picks a builder by the item's class. Any other item class returns convertView unchanged,
     * which must then be non-null.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var view = convertView
        val item = getItem(position)

        if (item is ProfileSection) {
            view = buildSection(item, view, parent)
        } else if (item is StatsRowView) {
            view = buildStatsRow(item, view, parent)
        } else if (item is AchievementRowView) {
            view = buildAchievementRow(item, view, parent)
        } else if (item is ProfileDummyView) {
            view = buildDummyView(item, view, parent)
        }

        return view!!
    }

    private fun buildDummyView(item: ProfileDummyView, convertView: View?, parent: ViewGroup?): View {
        // Check if recycler can be used
        val tag = convertView?.getTag()

        var view: View? = null
        val holder: ViewHolder?

        // Cannot recycle
        if (convertView == null || tag == null || (tag as ViewHolder).viewType != item.getType()) {
            // Create new
            view = View(_delegate!!.activityContext)
            val size = item.getSize().toInt()
            view.setLayoutParams(AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size))

            // Keep references
            holder = ViewHolder()
            view.setTag(holder)
            holder.viewType = item.getType()
        }
        // Recycle row
        else {
            // Keep convertView references
            view = convertView
            holder = tag
        }

        // Set the data
        holder!!.item = item

        // Disable row
        view.setClickable(false)
        view.setFocusable(false)
        view.setFocusableInTouchMode(false)
        // Spacers carry no content, so they are kept out of the accessibility tree as well as out
        // of touch and focus.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)

        return view
    }

    private fun buildSection(item: ProfileSection, convertView: View?, parent: ViewGroup?): View {
        // Check if recycler can be used
        val tag = convertView?.getTag()

        val view: View
        val holder: ViewHolder

        // Cannot recycle
        if (convertView == null || tag == null || (tag as ViewHolder).viewType != item.getType()) {

            // Create new
            view = LayoutInflater.from(App.context).inflate(
                R.layout.item_profile_section,
                parent,
                false
            )

            // Keep references
            holder = ViewHolder()
            view.setTag(holder)
            holder.viewType = item.getType()

            // Init section title
            holder.profileSectionTextView = view.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.profileSectionTextView) as TextView
        }
        // Recycle row
        else {
            // Keep convertView references
            view = convertView
            holder = tag
        }

        // Set the title
        holder.item = item
        // The title is rebound on every call, including on reused views, since a recycled section
        // view may have shown the other section's title.
        holder.profileSectionTextView!!.setText(item.getTitle())

        // Disable row
        view.setClickable(false)
        view.setFocusable(false)

        return view
    }

    private fun buildStatsRow(item: StatsRowView, convertView: View?, parent: ViewGroup?): View {
        // Check if recycler can be used
        val tag = convertView?.getTag()

        val view: View
        val layout: FrameLayout
        // Rows are reused only when the child count matches the row's stat count, because the
        // reuse branch rebinds children by index. New rows are created with the delegate's
        // activity context, so a null delegate throws here.
        val holder: ViewHolder

        // Cannot recycle
        if (convertView == null || tag == null || (tag as ViewHolder).viewType != item.getType() || (convertView as FrameLayout).getChildCount() != item.stats.size) {
            // Init new
            layout = FrameLayout(_delegate!!.activityContext)
            layout.setPadding(_statsPadding, 0, _statsPadding, 0)
            layout.setLayoutParams(
                AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            view = layout

            // Center stats
            val count = item.stats.size.toFloat()
            // Left offset that centres the block of stats: half of what remains of the parent
            // width after both side paddings, the gaps and the items. With width 1080, padding 20,
            // 3 stats of width 300 and spacing 10, (1080 - 40 - 20 - 900) / 2 = 60, so the stats
            // sit at x = 60, 370 and 680. A null parent counts as width 0.
            val spacing =
                ((parent?.getWidth() ?: 0) - _statsPadding * 2f - (count - 1) * _statsHorizontalSpacing - count * _statsWidth) / 2f

            // Create new
            var i = 0

            for (stat in item.stats.iterator()) {
                var _layout = (LayoutInflater.from(App.context)
                    .inflate(R.layout.item_profile_categories, layout, false))
                val stat_item = _layout as StatListItem

                stat_item.initViews()

                stat_item.stat = stat
                stat_item.setX((spacing + _statsHorizontalSpacing * i + _statsWidth * i))
                stat_item.setY(0f)

                // Inflating with the row as root makes these FrameLayout params, so the cast
                // holds; only the width is overridden.
                val params = stat_item.getLayoutParams() as FrameLayout.LayoutParams
                params.width = _statsWidth
                stat_item.setLayoutParams(params)


                layout.addView(stat_item)
                i++
            }

            // Keep references
            holder = ViewHolder()
            layout.setTag(holder)
            holder.viewType = item.getType()
        } else {
            // Recycle row, update its items
            holder = tag
            layout = convertView as FrameLayout
            view = convertView
            var i = 0

            // Reused children keep the x positions computed when the row was built; only their
            // stat is replaced.
            for (stat in item.stats.iterator()) {
                var _layout = layout.getChildAt(i)
                val layout_item = _layout as StatListItem
                layout_item.stat = stat
                i++
            }
        }

        holder.item = item

        // Disable row
        view.setClickable(false)
        view.setFocusable(false)

        return view
    }

    private fun buildAchievementRow(item: AchievementRowView, convertView: View?, parent: ViewGroup?): View {
        // Check if recycler can be used
        val tag = convertView?.getTag()

        var view: View?
        val layout: FrameLayout
        val holder: ViewHolder

        var i = 0

        // Cannot recycle
        if (convertView == null || tag == null || (tag as ViewHolder).viewType != item.getType() || (convertView as FrameLayout).getChildCount() != item.achievements.size) {
            // Create new
            layout = FrameLayout(_delegate!!.activityContext)
            layout.setPadding(_achievementsPadding, 0, _achievementsPadding, 0)
            layout.setLayoutParams(
                AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            view = layout

            // Center achievements
            val count = _achievementsPerRow.toFloat()
            val spacing =
                ((parent?.getWidth() ?: 0) - _achievementsPadding * 2f - (count - 1) * _achievementsHorizontalSpacing - count * _achievementsWidth) / 2f

            // Create new
            for (achievement in item.achievements.iterator()) {
                val _layout = LayoutInflater.from(App.context)
                    .inflate(R.layout.item_profile_achievement, layout, false)
                val achievement_item = _layout as AchievementListItem
                achievement_item.initViews()

                achievement_item.achievement = achievement
                achievement_item.setX(spacing + _achievementsHorizontalSpacing * i + _achievementsWidth * i)
                achievement_item.setY(0f)

                val params = achievement_item.getLayoutParams() as FrameLayout.LayoutParams
                params.width = _achievementsWidth
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                achievement_item.setLayoutParams(params)
                achievement_item.setMinimumWidth(_achievementsWidth)
                // The adapter itself receives taps on each achievement and forwards them through
                // onClick.
                achievement_item.setOnClickListener(this)

                layout.addView(achievement_item)
                i++
            }

            // Keep references
            holder = ViewHolder()
            layout.setTag(holder)
            holder.viewType = item.getType()
        }
        // Recycle row
        else {
            // Update the recycled row's items
            holder = tag
            layout = convertView as FrameLayout
            // Each child is rebound through the achievement setter, which refreshes the image, the
            // greyscale filter and the description.
            for (achievement in item.achievements.iterator()) {
                var _layout = layout.getChildAt(i)
                var achievement_item = _layout as AchievementListItem
                achievement_item.achievement = achievement
                i++
            }
        }

        holder.item = item
        view = layout

        return view
    }

    /**
     * Reports the centre of the tapped achievement's image in screen coordinates. With the image
     * at (100, 200) and 80 by 60 pixels, the delegate gets x = 140 and y = 230. Taps are ignored
     * when there is no delegate.
     */
    override fun onClick(view: View?) {
        if (_delegate != null && view is AchievementListItem) {
            val item = view
            val imageView = item.imageView
            val location = IntArray(2)
            imageView.getLocationOnScreen(location)
            _delegate.onAchievementSelected(
                item.achievement,
                location[0] + imageView.getWidth() / 2f,
                location[1] + imageView.getHeight() / 2f,
                imageView.getWidth(),
                imageView.getHeight()
            )
        }
    }
}
