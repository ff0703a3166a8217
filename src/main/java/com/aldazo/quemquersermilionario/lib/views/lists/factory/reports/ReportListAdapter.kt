/*
 * A RecyclerView adapter that shows a header row at position 0 with the question's like and
 * dislike counts, followed by one row per report. Report rows show the comment, the user name and
 * the formatted date. `getItemCount` and `onBindViewHolder` both account for the header: every
 * adapter position is shifted down by one before it reaches a holder. Each holder then reads the
 * shared `_items` list or `_question` through the inner-class link.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.factory.reports

import android.graphics.Color
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.aldazo.quemquersermilionario.lib.api.parse.ParseQuestionReport
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.millonario.lite.R

/**
 * The reports are added to a list the adapter owns, so later adds or removals on the caller's list
 * do not reach the adapter.
 */
class ReportListAdapter(private val _question: ParseUserQuestion, reports: ArrayList<ParseQuestionReport>) : RecyclerView.Adapter<ReportListAdapter.ReportViewHolder>() {

    private val _items = ArrayList<ParseQuestionReport>()
    private val _didAnimate = SparseIntArray()

    init {
        _items.addAll(reports)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so the header shows even with zero reports; three reports
        // give a count of 4.
        return _items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) REPORT_HEADER else REPORT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {

        val layout = LayoutInflater.from(App.context).inflate(if (viewType == REPORT_HEADER) {
            R.layout.item_questions_factory_reports_header
        } else {
            R.layout.item_questions_factory_report
        }, parent, false)

        return if (viewType == REPORT_HEADER) HeaderViewHolder(layout) else ViewHolder(layout)
    }

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        // Report holders index `_items` from 0: position 1 reads `_items[0]`. The header receives
        // -1, which it ignores.
        holder.updateView(position - 1)
    }

    inner class ViewHolder(layout: View) : ReportViewHolder(layout) {
        private val reportCommentTextView: AppCompatTextView = layout.findViewById(R.id.reportCommentTextView)
        private val reportUserNameTextView: AppCompatTextView = layout.findViewById(R.id.reportUserNameTextView)
        private val reportDateTextView: AppCompatTextView = layout.findViewById(R.id.reportDateTextView)

        private var currentPosition: Int = 0

        override fun updateView(position: Int) {
            currentPosition = position

            val report = _items[position]
            reportCommentTextView.text = report.comment
            reportUserNameTextView.text = report.userName
            reportDateTextView.text = Utils.formatDate(report.createdAt)
            // Striping uses the report index, not the adapter position, so the header does not
            // shift it: report 0 is transparent and report 1 gets the alternate color.
            layout.setBackgroundColor(if (position % 2 == 0) Color.TRANSPARENT else ContextCompat.getColor(App.context, R.color.alternateListColor))
        }
    }

    inner class HeaderViewHolder(layout: View) : ReportViewHolder(layout) {
        private val likesTextView: AppCompatTextView = layout.findViewById(R.id.likesTextView)
        private val dislikesTextView: AppCompatTextView = layout.findViewById(R.id.dislikesTextView)

        override fun updateView(position: Int) {
            likesTextView.text = _question.likes.toString()
            dislikesTextView.text = _question.dislikes.toString()
        }
    }

    /**
     * A shared base lets `onBindViewHolder` call `updateView` without checking the row kind. Being
     * inner gives subclasses access to `_items` and `_question`.
     */
    abstract inner class ReportViewHolder(val layout: View) : RecyclerView.ViewHolder(layout) {
        abstract fun updateView(position: Int)
    }

    companion object {

        /**
         * These codes come from `getItemViewType` and are checked in `onCreateViewHolder` to pick
         * both the layout and the holder.
         */
        private const val REPORT_HEADER = 0
        private const val REPORT = 1
    }
}
