package com.aldazo.quemquersermilionario.lib.views

import android.content.Context
import android.os.AsyncTask
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

/**
 * A GridView that dynamically sizes as a normal View would
 * Usefull in a ScrollView
 */
class WMGrowGridView// Constructor

(context: Context, attrs: AttributeSet) : GridView(context, attrs) {
    var rowHeight: Int = 0

    private var wfit: WaitForItTask? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Do a custom measure, based on pre-determined row heights and column width

        var heightSpec = View.MeasureSpec.makeMeasureSpec(0x00FFFFFF, View.MeasureSpec.AT_MOST)

        // First check if there are any items. If no items, then heights are meaningless
        if (rowHeight > 0 && columnWidth > 0 && numColumns > 0 && adapter != null && adapter.count > 0) {

            // Easy integer ceiling of
            val rows = Math.ceil(adapter.count.toDouble() / numColumns).toInt()

            // For example, 7 items in 3 columns gives 3 rows, and a 100 px row height gives 300.
            var totHeight = rows * rowHeight

            // We have rows
            // We need to specify a new actual height so the superclass onMeasure will honor it before actually making the measure specification

            // Take the max bottom of the children in the last row
            if (getChildAt(0) != null) {
                var maxbottom = 0
                var i = childCount - 1
                // This scans back at most numColumns children from the last one, which covers the
                // last laid-out row.
                while (i >= 0 && i > childCount - 1 - numColumns) {
                    if (getChildAt(i).bottom > maxbottom) {
                        maxbottom = getChildAt(i).bottom
                    }

                    i--
                }
                totHeight = maxbottom
                // The row height is recomputed from the real bottom, so the next measure without
                // children uses the corrected estimate.
                rowHeight = maxbottom / rows

            } else {
                // With no children yet, one background poll is started and the estimate is used
                // meanwhile. The wfit check prevents starting a second task.
                if (wfit == null) {
                    wfit = WaitForItTask()
                    wfit!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }


            // EXACTLY makes the superclass take the computed height.
            heightSpec = View.MeasureSpec.makeMeasureSpec(totHeight, View.MeasureSpec.EXACTLY)
        }// else, will behave normally as a grid should
         // Else, let the superclass handle it


        super.onMeasure(widthMeasureSpec, heightSpec)

        // Since we are extending GridView and it can have a ScrollView parent, we want the correct measurement to be set via XML (i.e. "wrap_content")
        // However, by setting the dimensions manually, this overwrites any XML settings
        // So, set the actual dimensions and the underlying setting separately here

        layoutParams.height = measuredHeight


    }

    private inner class WaitForItTask : AsyncTask<String, Int, String>() {

        override fun doInBackground(vararg params: String): String? {
            // Wait until an item is there

            synchronized(this) {
                // This polls every 100 ms until a child exists. It never ends if none appears.
                while (getChildAt(0) == null) {
                    try {
                        Thread.sleep(100)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            // onPostExecute clears wfit and requests layout, so the next measure can start a new
            // task.
            return null
        }

        // onPostExecute runs on ui thread

        override fun onPostExecute(response: String?) {

            // Reset task instance, measure will recalculate
            wfit = null

            // Request layout update
            requestLayout()
        }

    }
}
