/*
 * Feeds a list of the user's submitted questions, where each row shows a status icon, the question
 * text and a report count, followed by an optional expand row or replaced by a lone spinner row.
 * setQuestions numbers the items and gives each a view type: 0 for a question, 1 for the initial
 * spinner, 2 for the expand row and 3 for a spinner that replaces a tapped expand row. getView
 * chooses a row builder from the item's class. Every built row uses the adapter as its click
 * listener and keeps a ViewHolder in its tag, and onClick reads the holder's viewType to open a
 * question's reports or to ask the activity for more rows.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.factory

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.lib.QuestionFactoryActivity
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.views.extended.CFTextView
import com.aldazo.quemquersermilionario.lib.views.extended.WMAlphaImageButton
import com.aldazo.quemquersermilionario.millonario.lite.R

class QuestionFactoryListAdapter(
    private val _activity: QuestionFactoryActivity?,
    list: List<ParseUserQuestion>?,
    hasMore: Boolean
) : BaseAdapter(), View.OnClickListener {
    /**
     * Backing rows in display order, replaced as a whole by setQuestions.
     */
    private val _items = ArrayList<QuestionFactoryItem>()
    private var _hasMore: Boolean
    /**
     * Becomes true when setQuestions shows the initial spinner row, and can only be set from
     * inside.
     */
    var isLoading: Boolean = false
        private set

    init {

        this._hasMore = hasMore
        // A null or empty list counts as no questions, so the adapter starts with a single spinner
        // row.
        setQuestions(list, hasMore, (list == null || list.isEmpty()))
    }

    /**
     * For example, three questions with hasMore give rows at positions 0, 1 and 2 of type 0 plus
     * an expand row at position 3 of type 2, four rows in all. noQuestions or a null list gives
     * one spinner at position 0 of type 1, and that path needs a non-null activity.
     */
    fun setQuestions(list: List<ParseUserQuestion>?, hasMore: Boolean, noQuestions: Boolean) {
        var index = 0
        val items = ArrayList<QuestionFactoryItem>()
        this._hasMore = hasMore
        if (!noQuestions && list != null) {

            for (question in list) {
                question.position = index++
                question.type = 0
                items.add(question)
            }

            if (_hasMore) {
                val expand = QuestionFactoryExpand()
                expand.position=index
                expand.type=2
                items.add(expand)
            }

        } else {
            isLoading = true
            val loading = QuestionFactoryLoadingView(_activity!!)
            loading.position=0
            loading.type=1
            items.add(loading)
        }

        // The rows are built in a local list first, so _items changes in one step just before the
        // ListView is told to redraw.
        _items.clear()
        _items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return _items.size
    }

    override fun getItem(position: Int): QuestionFactoryItem {
        return _items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Covers types 0 to 3, and every type returned by getItemViewType must stay below this count.
     */
    override fun getViewTypeCount(): Int {

        return 4
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position)
        // The spinner item is itself the row view, so convertView is ignored and the same instance
        // is returned on every call.
        if (item is QuestionFactoryLoadingView) {
            item.isClickable = false
            return item
        } else if (item is QuestionFactoryExpand) {
            // Set by onExpand after a tap: a fresh spinner of type 3 stands in for the expand row
            // until setQuestions replaces the items.
            if (item.isLoading) {
                val loading = QuestionFactoryLoadingView(_activity!!)
                loading.position=item.position
                loading.type=3
                return loading
            }
            return buildExpand(item, convertView, parent)
        }

        return buildQuestion(item, convertView, parent, position)

    }

    private fun buildExpand(item: QuestionFactoryItem, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        // Spinner rows carry no tag, so only views built here or by buildQuestion are recycled,
        // and only when the holder's type matches.
        if (convertView != null && convertView.tag != null) {
            val holder = convertView.tag as ViewHolder
            if (holder.viewType == item.type) {
                // Re-pointing holder.item keeps onClick acting on the row now shown rather than
                // the one the view was first built for.
                holder.item = item
                convertView.setOnClickListener(this)
                return convertView
            }
        }

        convertView = LayoutInflater.from(App.context).inflate(R.layout.item_ranking_expand, parent, false)
        val holder = ViewHolder()
        convertView.tag = holder
        holder.viewType =  item.type
        holder.item = item
        convertView.setOnClickListener(this)
        return convertView
    }

    private fun buildQuestion(item: QuestionFactoryItem, convertView: View?, parent: ViewGroup?, position: Int): View {
        val holder: ViewHolder
        var convertView = convertView
        // Only reached for items that are neither spinner nor expand, which setQuestions adds as
        // ParseUserQuestion rows of type 0.
        val question = item as ParseUserQuestion?
        if (convertView != null && convertView.tag != null && (convertView.tag as ViewHolder) != null && (convertView.tag as ViewHolder).viewType == item.type) {
            holder = convertView.tag as ViewHolder
        } else {
            convertView = LayoutInflater.from(_activity).inflate(R.layout.item_questions_factory_suggested_question_header, parent, false)
            holder = ViewHolder()
            convertView.tag = holder
            holder.viewType =  item.type

            holder.qfMyQuestionStateImageView = convertView!!.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.qfMyQuestionStateImageView) as ImageView
            holder.qfMyQuestionQuestionTextView = convertView.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.qfMyQuestionQuestionTextView) as TextView
            holder.qfSeeReportsButton = convertView.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.qfSeeReportsButton) as WMAlphaImageButton
            holder.qfSeeReportsButtonContainer = convertView.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.qfSeeReportsButtonContainer) as ConstraintLayout
            holder.qfNumberOfReportsTextView = convertView.findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.qfNumberOfReportsTextView) as CFTextView
        }

        // Stripes rows by item position: position 0 stays transparent, position 1 takes
        // alternateListColor and position 2 is transparent again.
        convertView!!.setBackgroundColor(if (item.position % 2 == 0) Color.TRANSPARENT else ContextCompat.getColor(App.context!!, R.color.alternateListColor))

        holder.position = position
        holder.item = item

        holder.qfMyQuestionStateImageView?.contentDescription = question!!.statusString
        holder.qfMyQuestionStateImageView?.setImageResource(question!!.statusDrawable)
        holder.qfMyQuestionStateImageView?.setBackgroundResource(question!!.statusDrawableBg)
        holder.qfMyQuestionQuestionTextView?.text = question!!.question
        holder.qfNumberOfReportsTextView?.text = question!!.numberOfReports().toString()
        // A count of zero hides the text but keeps its space, so the row layout does not shift.
        holder.qfNumberOfReportsTextView?.visibility = if (question!!.numberOfReports() > 0) View.VISIBLE else View.INVISIBLE

        convertView.setOnClickListener(this)
        return convertView
    }

    override fun onClick(v: View?) {
        // Spinner rows have no tag and no listener, so taps reach this point only from question
        // and expand rows.
        if (_activity == null || v == null || v.tag == null) {
            return
        }
        val holder = v.tag as ViewHolder
        when (holder.viewType) {
            0 -> {
                // See Reports
                if (holder.item != null && holder.item is ParseUserQuestion) {
                    _activity.onReportsOpen(holder.item as ParseUserQuestion)
                }
            }

            // Type 2 is the expand row, while types 1 and 3 have no action.
            2 -> onExpand(holder)
        }
    }

    private fun onExpand(holder: ViewHolder) {
        val expand = holder.item as QuestionFactoryExpand
        // The flag is set before the notify call, so the redraw in getView swaps this row for a
        // spinner while the activity loads more rows.
        expand.isLoading=true
        _activity!!.onExpand()
        notifyDataSetChanged()
    }

    /**
     * Kept in each recycled row's tag: viewType guards reuse across row kinds and drives onClick.
     */
    inner class ViewHolder {
        var item: QuestionFactoryItem? = null
        var viewType: Int = 0

        // Status
        var qfMyQuestionStateImageView: ImageView? = null
        var position: Int = 0

        // Question
        var qfMyQuestionQuestionTextView: TextView? = null

        // Reports
        var qfSeeReportsButton: WMAlphaImageButton? = null
        var qfNumberOfReportsTextView: CFTextView? = null
        var qfSeeReportsButtonContainer: ConstraintLayout? = null
    }
}
