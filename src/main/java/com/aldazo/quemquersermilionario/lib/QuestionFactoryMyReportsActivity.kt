/*
 * Lists the reports attached to a user question in a RecyclerView. The question arrives through
 * the static userQuestion field, which must be set before the activity starts; if it is null,
 * onCreate finishes at once. The reports are copied into _reports, which the adapter shares.
 * Orientation changes rebuild the layout and listeners but reuse the same adapter and list.
 */
package com.aldazo.quemquersermilionario.lib

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldazo.quemquersermilionario.lib.api.parse.ParseQuestionReport
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.views.lists.factory.reports.ReportListAdapter
import com.aldazo.quemquersermilionario.millonario.lite.R

class QuestionFactoryMyReportsActivity : SuperActivity(), View.OnClickListener {


    private var _adapter: ReportListAdapter? = null
    private val _reports = ArrayList<ParseQuestionReport>()

    override val layoutId: Int
        get() = R.layout.activity_questions_factory_reports

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(layoutId)
        // The nullable field is checked first because originalQuestion uses !! and would throw on
        // null.
        if (userQuestion == null) {
            finish()
            return
        }

        _reports.clear()
        _reports.addAll(originalQuestion.reports)

        val reportsList = findViewById<RecyclerView>(com.aldazo.quemquersermilionario.lib.R.id.reportsListView)

        _adapter = ReportListAdapter(originalQuestion, _reports)

        // Keeps no recycled views for view type 1, so each row of that type is inflated fresh.
        reportsList.recycledViewPool.setMaxRecycledViews(1, 0)
        reportsList.adapter = _adapter

        setListeners()
    }

    private fun setListeners() {
        findViewById<View>(com.aldazo.quemquersermilionario.lib.R.id.backImageButton).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }

        if (v.id == com.aldazo.quemquersermilionario.lib.R.id.backImageButton) {
            doButtonBack()
        }
    }

    override fun refreshView() {
        findViewById<TextView>(R.id.screenTitleTextView).text = App.getLocalizedString(R.string.myQuestions)
        var button: View = findViewById(com.aldazo.quemquersermilionario.lib.R.id.backImageButton)
        button.contentDescription = App.getLocalizedString(R.string.back)
    }

    /**
     * The old views are gone after setContentView, so listeners are set again, and the existing
     * adapter is reused so the list keeps its data.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        this.setContentView(layoutId)
        setListeners()

        if(_adapter == null){
            _adapter = ReportListAdapter(originalQuestion, _reports)
        }

        val reportsList = findViewById<RecyclerView>(com.aldazo.quemquersermilionario.lib.R.id.reportsListView)

        reportsList.recycledViewPool.setMaxRecycledViews(1, 0)
        reportsList.adapter = _adapter

        refreshView()
    }

    companion object {
        var userQuestion: ParseUserQuestion? = null

        val originalQuestion: ParseUserQuestion
            get() = userQuestion!!
    }
}
