/*
 * A table row that draws two vertical bars side by side, each with an icon resting on top, and
 * sets each bar's height from a progress value between 0 and 1. The constructor reads colors,
 * icons and starting progress from styled attributes. It then builds two RelativeLayout columns
 * separated by an empty spacer, and registers a global-layout listener. buildGraph turns the row
 * height into bar heights and icon positions; layout, size changes, edit-mode measuring, a draw
 * before any height is known, and setProgress all call it. animateProgressTo instead drives each
 * bar with its own spring after a fixed delay.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TableRow
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringSystem

class DualGraphView(context: Context, attrs: AttributeSet?) : TableRow(context, attrs) {
    /**
     * ImageView for the first graph
     */
    internal lateinit var _icon1: ImageView

    /**
     * ImageView for the second graph
     */
    internal lateinit var _icon2: ImageView

    /**
     * First graph
     */
    internal lateinit var _graph1: View

    /**
     * Second graph
     */
    internal lateinit var _graph2: View

    /**
     * Icon for the first graph
     */
    @DrawableRes
    private var _graph1Icon = R.drawable.ic_launcher

    /**
     * Icon for the second graph
     */
    @DrawableRes
    private var _graph2Icon = R.drawable.ic_launcher

    /**
     * Default color for the first graph
     */
    private var _defaultColor1 = Color.BLUE

    /**
     * Default color for the second graph
     */
    private var _defaultColor2 = Color.YELLOW

    /**
     * Progress of the first graph
     */
    private var _progress1 = 1f

    /**
     * Progress of the second graph
     */
    private var _progress2 = 1f

    /**
     * Max height available
     */
    internal var _maxHeight = -1f

    /**
     * Height of the icons
     */
    internal var _imgHeight = 1f

    /**
     * Initialize the graph
     */
    init {
        // Delegates to the private init with a default style of 0, so only the theme and the XML
        // attributes supply values.
        init(context, attrs, 0)
    }

    /**
     * Initialize the graph
     */
    private fun init(context: Context?, attrs: AttributeSet?, defStyle: Int) {
        // Without an attribute set, the field defaults stay: the launcher icon for both bars, blue
        // and yellow, and full progress.
        if (context != null && attrs != null) {
            val attributes = context.obtainStyledAttributes(
                attrs,
                com.aldazo.quemquersermilionario.lib.R.styleable.DualGraphView,
                defStyle,
                0
            )
            // These indexes are positions in the DualGraphView styleable array, so they depend on
            // the order in which its attributes are declared.
            _defaultColor1 = attributes.getColor(0, _defaultColor1)
            _defaultColor2 = attributes.getColor(1, _defaultColor2)
            _graph1Icon = attributes.getResourceId(2, _graph1Icon)
            _graph2Icon = attributes.getResourceId(3, _graph2Icon)
            _progress1 = attributes.getFloat(4, _progress1)
            _progress2 = attributes.getFloat(5, _progress2)


            // Clamps the XML progress into 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
            if (_progress1 > 1f) {
                _progress1 = 1f
            } else if (_progress1 < 0) {
                _progress1 = 0f
            }

            if (_progress2 > 1f) {
                _progress2 = 1f
            } else if (_progress2 < 0) {
                _progress2 = 0f
            }

            // Recycled only after all six reads, since the typed array cannot be read once
            // recycled.
            attributes.recycle()
        }

        // With child weights of 2, 1 and 2, each bar column gets two fifths of the row width and
        // the spacer gets one fifth.
        weightSum = 5f

        // Graph 1 and container
        val cont1 = RelativeLayout(this.context)
        val tableRowParams1 = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        tableRowParams1.weight = 2f
        cont1.layoutParams = tableRowParams1
        cont1.clipChildren = false
        cont1.clipToPadding = false
        _icon1 = ImageView(this.context)
        _icon1.scaleType = ImageView.ScaleType.CENTER_INSIDE
        val params1 = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL)
        _icon1.layoutParams = params1
        _icon1.setImageResource(_graph1Icon)
        _graph1 = View(this.context)
        _graph1.id = GRAPH_1_ID

        // The 10 px height only lasts until buildGraph sets the real height from the row size.
        val graphParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            10
        ) // width, height
        graphParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        graphParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        _graph1.layoutParams = graphParams
        _graph1.setBackgroundColor(_defaultColor1)
        // The bar is added before the icon, so the RelativeLayout draws the icon above the bar
        // where they overlap.
        cont1.addView(_graph1)
        cont1.addView(_icon1)
        this.addView(cont1)

        // Empty view
        val emptyView = View(this.context)
        val params6 = LayoutParams(0, LayoutParams.MATCH_PARENT)
        params6.weight = 1f
        emptyView.layoutParams = params6
        this.addView(emptyView)

        // Graph 2 and container
        val cont2 = RelativeLayout(this.context)
        val tableRowParams3 = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        tableRowParams3.weight = 2f
        cont2.layoutParams = tableRowParams3
        cont2.clipChildren = false
        cont2.clipToPadding = false
        _icon2 = ImageView(this.context)
        _icon2.scaleType = ImageView.ScaleType.CENTER_INSIDE
        val params9 = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params9.addRule(RelativeLayout.CENTER_HORIZONTAL)
        _icon2.layoutParams = params9
        _icon2.setImageResource(_graph2Icon)
        _graph2 = View(this.context)
        _graph2.id = GRAPH_2_ID
        val graphParams2 = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            10
        ) // width, height
        graphParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        graphParams2.addRule(RelativeLayout.CENTER_HORIZONTAL)
        _graph2.layoutParams = graphParams2
        _graph2.setBackgroundColor(_defaultColor2)
        cont2.addView(_graph2)
        cont2.addView(_icon2)
        this.addView(cont2)

        // The listener is never removed, so buildGraph runs after every layout pass in which the
        // row has a width. In edit mode the measured width is checked instead.
        viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val width = if (isInEditMode) measuredWidth else width
                if (width > 0) {
                    buildGraph()
                }
            }
        })
    }

    /**
     * Method to handle all calculations to represent the graphs
     */
    @Synchronized
    private fun buildGraph() {
        // Synchronized because buildGraph is called from several callbacks as well as from
        // setProgress.
        var height: Int
        val graphHeight: Int
        if (isInEditMode) {
            height = measuredHeight
            graphHeight = _icon1.measuredHeight
        } else {
            height = this.height
            graphHeight = _icon1.height
        }
        // _imgHeight starts at 1 and marks the icons as not yet sized. The first time the icon is
        // taller than 1 px, both icons become squares of that height, for example 48 x 48. After
        // that this block is skipped, even if the row size changes.
        if (_imgHeight == 1f) {
            val newMax = graphHeight.toFloat()
            if (newMax > _imgHeight) {
                _imgHeight = graphHeight.toFloat()
                _icon1.layoutParams.width = _imgHeight.toInt()
                _icon1.layoutParams.height = _imgHeight.toInt()
                _icon1.layoutParams = _icon1.layoutParams
                _icon1.minimumHeight = _imgHeight.toInt()
                _icon1.minimumWidth = _imgHeight.toInt()
                _icon1.maxWidth = _imgHeight.toInt()
                _icon1.maxHeight = _imgHeight.toInt()
                _icon2.layoutParams.width = _imgHeight.toInt()
                _icon2.layoutParams.height = _imgHeight.toInt()
                _icon2.layoutParams = _icon2.layoutParams
                _icon2.minimumHeight = _imgHeight.toInt()
                _icon2.minimumWidth = _imgHeight.toInt()
                _icon2.maxWidth = _imgHeight.toInt()
                _icon2.maxHeight = _imgHeight.toInt()
            }
        }
        // Bar room equals the row height minus vertical padding minus the icon height. For
        // example, a height of 300 with padding of 10 and 10 and a 48 px icon gives 232; progress
        // 0.5 then gives a 116 px bar.
        height -= paddingTop
        height -= paddingBottom
        _maxHeight = height.toFloat()
        _maxHeight -= _imgHeight

        _graph1.layoutParams.height = (_maxHeight * _progress1).toInt()
        // Bars are twice the icon side wide, e.g. 96 px for a 48 px icon.
        _graph1.layoutParams.width = (_imgHeight * 2f).toInt()

        // Second graph
        _graph2.layoutParams.height = (_maxHeight * _progress2).toInt()
        _graph2.layoutParams.width = (_imgHeight * 2f).toInt()
        // Places each icon just above its bar, using the full row height. In the example above,
        // 300 - 116 - 48 = 136.
        _icon1.y = this.height - _graph1.layoutParams.height.toFloat() - _imgHeight
        _icon2.y = this.height - _graph2.layoutParams.height.toFloat() - _imgHeight
        // Reassigning the same params object makes the view request a new layout; changing its
        // fields alone does not.
        _graph1.layoutParams = _graph1.layoutParams
        _graph2.layoutParams = _graph2.layoutParams

        invalidate()
    }

    /**
     * In the layout editor, draws the graph straight after measuring, as long as the view has a
     * measured width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (isInEditMode && measuredWidth > 0)
            buildGraph()
    }

    /**
     * Rebuilds so the bar heights follow the new row height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        buildGraph()
    }

    public override fun onDraw(canvas: Canvas) {
        val width = if (isInEditMode) measuredWidth else width
        // _maxHeight starts at -1, so the first draw after the row gains a width builds the graph
        // if no earlier callback has.
        if (_maxHeight <= 0 && width > 0) {
            buildGraph()
            invalidate()
        }
        super.onDraw(canvas)
    }

    /**
     * Clamps both values into 0..1 the same way as the XML attributes, then redraws at once
     * without animating.
     */
    fun setProgress(progress1: Float, progress2: Float) {
        if (progress1 > 1f) {
            _progress1 = 1f
        } else if (progress1 < 0) {
            _progress1 = 0f
        } else {
            _progress1 = progress1
        }

        if (progress2 > 1f) {
            _progress2 = 1f
        } else if (progress2 < 0) {
            _progress2 = 0f
        } else {
            _progress2 = progress2
        }

        buildGraph()
    }

    /**
     * The wait before the springs start is a fixed 800 ms.
     */
    fun animateProgressTo(p1: Float, p2: Float, duration: Long, delay: Float) {
        // Delay the animation
        Handler().postDelayed({
            // Each call creates a new spring system. Both springs use bounciness 20 and speed 10.
            val system = SpringSystem.create()
            val config = SpringConfig.fromBouncinessAndSpeed(20.0, 10.0)
            val config2 = SpringConfig.fromBouncinessAndSpeed(20.0, 10.0)
            val springWin = system.createSpring()
            springWin.springConfig = config
            val springLose = system.createSpring()
            springLose.springConfig = config2

            // Each spring step writes its value straight into _progress1 without the 0..1 clamp. A
            // bouncy spring can therefore push the bar past p1 before it settles.
            springWin.addListener(object : SimpleSpringListener() {
                override fun onSpringUpdate(spring: Spring?) {
                    _progress1 = spring!!.currentValue.toFloat()
                    _graph1.layoutParams.height = (_maxHeight * _progress1).toInt()
                    _graph1.layoutParams.width = (_imgHeight * 2f).toInt()
                    _graph1.layoutParams = _graph1.layoutParams
                    // Uses the same formula as buildGraph, so the icon stays on top of the bar
                    // while it moves.
                    _icon1.y = this@DualGraphView.height.toFloat() - _graph1.layoutParams.height - _imgHeight
                }
            })
            // Both springs always start from 0, so the bars regrow from empty whatever their
            // current progress. Setting endValue is what starts the motion.
            springWin.currentValue = 0.0
            springWin.endValue = p1.toDouble()

            springLose.addListener(object : SimpleSpringListener() {
                override fun onSpringUpdate(spring: Spring?) {
                    _progress2 = spring!!.currentValue.toFloat()
                    _graph2.layoutParams.height = (_maxHeight * _progress2).toInt()
                    _graph2.layoutParams.width = (_imgHeight * 2f).toInt()
                    _graph2.layoutParams = _graph2.layoutParams
                    _icon2.y = this@DualGraphView.height.toFloat() - _graph2.layoutParams.height - _imgHeight
                }
            })
            springLose.currentValue = 0.0
            springLose.endValue = p2.toDouble()
        }, 800)
    }

    companion object {
        /**
         * Fixed integer ids are given to the two bar views. The lint check is suppressed because
         * they are plain literals rather than generated resource ids.
         */
        @IdRes
        @SuppressLint("ResourceType")
        private var GRAPH_1_ID = 32

        @IdRes
        @SuppressLint("ResourceType")
        private var GRAPH_2_ID = 33

        /**
         * Scaled by the system display density; at density 2 this gives a tension of 300 and a
         * damper of 13.34.
         */
        private val TENSION = (150 * Resources.getSystem().displayMetrics.density).toDouble()
        private val DAMPER = (6.67f * Resources.getSystem().displayMetrics.density).toDouble()
    }
}
