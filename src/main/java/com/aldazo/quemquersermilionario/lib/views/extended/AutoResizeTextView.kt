/*
 * Shrinks a TextView's text size until the text fits inside the view's measured content area,
 * searching between a lower limit of 8sp and the size the view was given. Each change that can
 * affect the fit (text, size, line limits, minimum size, cache toggle) ends in adjustTextSize,
 * which posts a runnable. After layout, that runnable computes the available rectangle and applies
 * the result of efficientTextSizeSearch in pixels. The search asks the SizeTester whether a
 * candidate size fits, measuring either one line or a StaticLayout with a separate TextPaint.
 * Results can be cached per text length, and the cache is cleared when limits or view dimensions
 * change.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Resources
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.SparseIntArray
import android.util.TypedValue
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.utils.FontManager
import java.util.Locale

/**
 * Text view that shrinks its text size until the text fits the available space.
 *
 * Added custom functionality:
 *
 * - setEnableSizeCache : Caches the computed size per text length
 * - setAllCaps : Upper-cases the text itself instead of using a transformation method
 */
class AutoResizeTextView : CFTextView {

    /**
     * Upper bound of the search in pixels; init takes it from the view's size and each setTextSize
     * call replaces it, but neither applies it directly.
     */
    var maxTextSize: Float = 0.toFloat()
        private set
    /**
     * Lower bound of the search; init overwrites this default with 8sp in pixels, and
     * setMinTextSize stores its argument as is, used as pixels.
     */
    private var _minTextSize: Float = 1.0f

    private var _spacingMult = 1.0f
    private var _spacingAdd = 0f

    /**
     * Content area the text must fit in, with left and top at 0; the posted runnable in
     * adjustTextSize fills in right and bottom.
     */
    private val _availableSpaceRect = RectF()

    private lateinit var _sizeTester: SizeTester
    /**
     * Wrap width for StaticLayout, recomputed before each posted search.
     */
    private var _widthLimit: Int = 0

    /**
     * 0 means not yet set; init turns that into NO_LINE_LIMIT, and getMaxLines returns this value,
     * which the tester reads.
     */
    private var _maxLines: Int = 0
    private var _initiallized: Boolean = false

    /**
     * Measuring paint, copied from the view's paint so changing its size here does not change the
     * drawn text.
     */
    private var textPaint: TextPaint? = null

    /**
     * Maps text length to a found size in pixels; SparseIntArray returns 0 for a missing key, so 0
     * also means not cached.
     */
    private val _textCachedSizes = SparseIntArray()

    private var _enableSizeCache = true

    /**
     * Text as set, before upper-casing, so turning caps off can restore it.
     */
    private var _originalText: String? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null)
            : super(context, attrs) {

        // An all-caps transformation from XML is detected by class name and moved into this
        // class's own setAllCaps, then the parent's caps flag is turned off so the text is not
        // transformed twice.
        if (transformationMethod != null && transformationMethod!!.javaClass.simpleName == "AllCapsTransformationMethod")
            setAllCaps(true)
        super.setAllCaps(false)

        init()
    }

    /**
     * Runs the search against the current available rectangle and returns the size without
     * applying it; with caching on it can also add a cache entry.
     */
    fun getCurrentTextSize(): Int {
        return efficientTextSizeSearch(_minTextSize.toInt(), maxTextSize.toInt(), _sizeTester, _availableSpaceRect)
    }

    private var _allCaps = false

    override fun setAllCaps(allCaps: Boolean) {
        this._allCaps = allCaps
        // Reassigning the text reruns setText, which applies the new flag to the stored original.
        text = _originalText
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        // Null becomes an empty string; with caps on, "abc" is kept here while "ABC" is shown.
        _originalText = text?.toString() ?: ""

        super.setText(if (_allCaps) _originalText!!.toUpperCase(Locale.getDefault()) else _originalText, type)
    }

    fun init() {
        _minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, resources.displayMetrics);

        // The size from XML or the default becomes the largest size the search may choose.
        this.maxTextSize = textSize

        if (_maxLines == 0) {
            // no value was assigned during construction
            _maxLines = NO_LINE_LIMIT
        }

        // create the sizeTester
        _sizeTester = object : SizeTester {

            val textRect = RectF()

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            override fun onTestSize(suggested: Int, availableSPace: RectF): Int {
                // On first use the paint is copied from the view, with FontManager's typeface for
                // the view's current style.
                if (textPaint == null) {
                    textPaint = TextPaint(paint)

                    val style: Int
                    if (typeface == null)
                        style = 0
                    else
                        style = typeface!!.style

                    textPaint!!.typeface = FontManager.getFontUrl(context, style)
                }
                textPaint!!.textSize = suggested.toFloat()

                val text =  text.toString()
                // maxLines here calls the overridden getMaxLines, which returns _maxLines.
                if (maxLines == 1) {
                    textRect.bottom = textPaint!!.fontSpacing
                    textRect.right = textPaint!!.measureText(text)
                } else {
                    // Wraps at _widthLimit with the view's own line spacing so the measured height
                    // matches the drawn text.
                    val staticLayout = StaticLayout(text, textPaint, _widthLimit,
                            Layout.Alignment.ALIGN_NORMAL, _spacingMult, _spacingAdd, true)

                    // return early if we have more lines
                    if (maxLines != NO_LINE_LIMIT && staticLayout.lineCount > maxLines) {
                        return 1
                    }
                    textRect.bottom = staticLayout.height.toFloat()

                    // The widest line, measured from its left to its right edge, gives the text's
                    // width.
                    var maxWidth = -1
                    var line = 0
                    while (line < staticLayout.lineCount) {
                        if (maxWidth < staticLayout.getLineRight(line) - staticLayout.getLineLeft(line)) {
                            maxWidth = staticLayout.getLineRight(line).toInt() - staticLayout.getLineLeft(line).toInt()
                        }
                        line++
                    }

                    textRect.right = maxWidth.toFloat()
                }

                // Moving the rectangle to the origin lines it up with _availableSpaceRect, whose
                // left and top are 0.
                textRect.offsetTo(0f, 0f)
                return if (availableSPace.contains(textRect)) {
                    // may be too small, don't worry we will find
                    // the best match
                    -1
                } else {
                    // too big
                    1
                }
            }

        }

        _initiallized = true
    }

    override fun setTypeface(tf: Typeface?) {

        // Creating the measuring paint here keeps its typeface in step with the one set on the
        // view.
        if (textPaint == null) {
            textPaint = TextPaint(paint)
        }

        if (!this.isInEditMode)
            textPaint!!.typeface = FontManager.getFontUrl(context, tf?.style ?: 0)
        super.setTypeface(tf)
    }

    override fun setTextSize(size: Float) {
        // The size is read as sp and stored as the new upper limit; cached sizes are dropped
        // because they were found under the old limit.
        maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.displayMetrics)
        _textCachedSizes.clear()
        adjustTextSize()
    }

    override fun setMaxLines(maxlines: Int) {
        super.setMaxLines(maxlines)
        _maxLines = maxlines
        reAdjust()
    }

    override fun getMaxLines(): Int {
        return _maxLines
    }

    override fun setSingleLine() {
        super.setSingleLine()
        _maxLines = 1
        reAdjust()
    }

    override fun setSingleLine(singleLine: Boolean) {
        super.setSingleLine(singleLine)
        if (singleLine) {
            _maxLines = 1
        } else {
            _maxLines = NO_LINE_LIMIT
        }
        reAdjust()
    }

    override fun setLines(lines: Int) {
        super.setLines(lines)
        _maxLines = lines
        reAdjust()
    }

    override fun setTextSize(unit: Int, size: Float) {
        val c = context
        val r: Resources

        // Without a context, system resources supply the display metrics for the conversion.
        if (c == null)
            r = Resources.getSystem()
        else
            r = c!!.resources
        maxTextSize = TypedValue.applyDimension(unit, size, r.displayMetrics)
        _textCachedSizes.clear()
        adjustTextSize()
    }

    /**
     * Stores the spacing for StaticLayout measurement; no readjustment runs here.
     */
    override fun setLineSpacing(add: Float, mult: Float) {
        super.setLineSpacing(add, mult)
        _spacingMult = mult
        _spacingAdd = add
    }

    /**
     * Set the lower text size limit and readjust the text size
     *
     * @param minTextSize
     */
    fun setMinTextSize(minTextSize: Float) {
        _minTextSize = minTextSize
        _textCachedSizes.clear()
        reAdjust()
    }

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, after: Int) {
        super.onTextChanged(text, start, before, after)
        reAdjust()
    }

    /**
     * The cache is cleared on every call, but a new search runs only when width or height actually
     * changed.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        _textCachedSizes.clear()
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            reAdjust()
        }
    }

    private fun reAdjust() {
        adjustTextSize()
    }

    /**
     * Posting delays the work until after layout, when measuredWidth and measuredHeight hold real
     * values; nothing runs in edit mode.
     */
    private fun adjustTextSize() {
        if (!this.isInEditMode) {
            post(object : Runnable {
                override fun run() {
                    // Runnables posted before init finishes do nothing.
                    if (!_initiallized) {
                        return
                    }
                    val startSize = _minTextSize.toInt()
                    val heightLimit = measuredHeight - compoundPaddingBottom - compoundPaddingTop
                    _widthLimit = measuredWidth - compoundPaddingLeft - compoundPaddingRight

                    val drawables = compoundDrawables

                    // Indices 0 and 2 of compoundDrawables are the left and right drawables; their
                    // intrinsic widths are taken off the width limit.
                    val drawableLeftWidth = if (drawables[0] != null) drawables[0].getIntrinsicWidth() else 0
                    val drawableRightWidth = if (drawables[2] != null) drawables[2].getIntrinsicWidth() else 0

                    _widthLimit -= drawableLeftWidth + drawableRightWidth

                    // A zero or negative width means the view has no usable width yet, so the
                    // current size is kept.
                    if (_widthLimit <= 0) {
                        return
                    }

                    _availableSpaceRect.right = _widthLimit.toFloat()
                    _availableSpaceRect.bottom = heightLimit.toFloat()
                    superSetTextSize(startSize)
                }
            })
        }
    }

    private fun superSetTextSize(startSize: Int) {
        // Calls the parent's setTextSize in pixels, bypassing this class's overrides, which would
        // reset maxTextSize and clear the cache.
        super.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                efficientTextSizeSearch(
                        startSize,
                        maxTextSize.toInt(),
                        _sizeTester,
                        _availableSpaceRect).toFloat())
    }

    fun setEnableSizeCache(enable: Boolean) {
        _enableSizeCache = enable
        _textCachedSizes.clear()
        adjustTextSize()
    }

    /**
     * Returns the text size for the current text. With size caching enabled, the size is stored against
     * getText().length and reused for texts of the same length.
     */
    private fun efficientTextSizeSearch(start: Int, end: Int, sizeTester: SizeTester, availableSpace: RectF): Int {
        if (!_enableSizeCache) {
            return binarySearch(start, end, sizeTester, availableSpace)
        }
        val text = text
        // Texts of equal length share one entry, so "abcd" and "wxyz" get the same size even if
        // their glyph widths differ.
        val key = text.length
        var size = _textCachedSizes.get(key)
        if (size != 0) {
            return size
        }
        size = binarySearch(start, end, sizeTester, availableSpace)
        _textCachedSizes.put(key, size)
        return size
    }

    /**
     * Searches sizes from start up to end - 1, keeping a fallback in lastBest; with start 20 and
     * end 60, hi is 59 and the first probe is (20 + 59) ushr 1 = 39, after which a fit moves lo to
     * 40 and too big moves hi and lastBest to 38.
     */
    private fun binarySearch(start: Int, end: Int, sizeTester: SizeTester, availableSpace: RectF): Int {
        var lastBest = start
        var lo = start
        var hi = end - 1
        var mid: Int
        while (lo <= hi) {
            // ushr binds looser than +, so this halves (lo + hi) with an unsigned shift, which
            // stays non-negative even if the sum overflows.
            mid = lo + hi ushr 1
            val midValCmp = sizeTester.onTestSize(mid, availableSpace)
            if (midValCmp < 0) {
                lastBest = lo
                lo = mid + 1
            } else if (midValCmp > 0) {
                hi = mid - 1
                lastBest = hi
            } else {
                return mid
            }

        }
        // make sure to return last best
        // this is what should always be returned
        return lastBest
    }

    /**
     * Compares a candidate size with a space: negative means it fits, positive means too big, 0
     * means an exact match.
     */
    private interface SizeTester {
        fun onTestSize(suggestedSize: Int, availableSPace: RectF): Int
    }

    companion object {

        /**
         * Value stored in _maxLines to mean no line limit.
         */
        private var NO_LINE_LIMIT = -1
    }
}
