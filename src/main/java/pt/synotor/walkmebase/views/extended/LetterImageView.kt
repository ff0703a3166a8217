/*
 * Draws a filled circle with a centered letter as a fallback avatar whenever the view holds no
 * drawable. setLetter stores the uppercased letter, picks a background color from a resource list
 * indexed by userId and clears any image so onDraw paints the tile, while setAvatar records a user
 * object that makes onDraw skip the tile. The text size starts from the canvas height and shrinks
 * until "WW" fits the circle, unless inverted selects a fixed 50sp heavy font. onMeasure keeps the
 * view square outside edit mode.
 */
package pt.synotor.walkmebase.views.extended

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue

import androidx.core.content.res.ResourcesCompat

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.makeramen.roundedimageview.RoundedImageView

import java.util.Locale

import pt.synotor.walkmebase.utils.Utils

class LetterImageView : RoundedImageView {

    var inverted = false
    var letter: String? = null
        private set
    var textColor = Color.WHITE
        set(value) {
            field = value
            mTextPaint?.color = value
            invalidate()
        }
    /**
     * Indexes the color list; stays -1 until setLetter runs, so the constructor's color uses index
     * 1 % size.
     */
    private var userId: Long = -1
    var mTextPaint: Paint? = null
    var mBackgroundPaint: Paint? = null
    private var isOval = false
    private val textPadding: Float
        get() = 8 * resources.displayMetrics.density

    /**
     * A non-null value means avatar mode, so onDraw draws no letter tile.
     */
    private var userForAvatar: Any? = null

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, style: Int) : super(context, attrs, style) {

        mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTextPaint?.color = textColor

        mBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mBackgroundPaint?.style = Paint.Style.FILL
        mBackgroundPaint?.color = randomColor()
        this.isOval = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // A set drawable is shown as is, so the tile is only drawn over an empty image.
        if (drawable != null || isInEditMode)
            return

        // In avatar mode the drawable is cleared and nothing else is drawn.
        if (userForAvatar != null) {
            if (userForAvatar != null)
                setImageDrawable(null)
            return
        }

        val mLetter = letter ?: ""

        val customFont = ResourcesCompat.getFont(context, R.font.avenir_next_heavy)

        //set text size
        mTextPaint!!.textSize = (canvas.height - textPadding * 2).toFloat()
        // Inverted mode replaces the height-based size with 50sp and the custom font, and it skips
        // the shrink loop below.
        if (inverted) {
            mTextPaint!!.typeface = customFont
            mTextPaint!!.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50f, context.resources.displayMetrics)
        }

        val viewWidth = canvas.width - paddingRight - paddingLeft - 0
        val viewHeight = canvas.height - paddingTop - paddingBottom - 0

        //Check if we have a valid width and height
        if (viewWidth == 0 || viewHeight == 0)
            return

        //Draw a circle the size of the frame with our letter tile color
        val smallest: Float
        // Both branches draw the same circle; its radius is half the inner width, centered inside
        // the padding.
        if (isOval || super.isOval) {
            //Smallest side, used below to fit the text
            smallest = Math.min(viewWidth, viewHeight).toFloat()
            canvas.drawCircle(
                viewWidth / 2f + paddingLeft,
                viewHeight / 2f + paddingTop,
                viewWidth / 2f,
                mBackgroundPaint!!
            )
        } else {
            //Smallest side, used below to fit the text
            smallest = Math.min(viewWidth, viewHeight).toFloat()
            canvas.drawCircle(viewWidth / 2f + paddingLeft, viewHeight / 2f + paddingTop, viewWidth / 2f, mBackgroundPaint!!)
        }

        // Draw letter and adjust text size if it is too large
        val bounds = Rect()

        //adjust text size so that it always fits the frame
        mTextPaint!!.getTextBounds("WW", 0, 2, bounds)
        // Shrinks the size by one pixel per step until "WW" is narrower than 70% of the smaller
        // side, e.g. under 70px for a 100px view.
        if (mTextPaint!!.measureText("WW") >= smallest * 0.7f && !inverted) {
            do {
                mTextPaint!!.textSize = mTextPaint!!.textSize - 1f
            } while (mTextPaint!!.measureText("WW") >= smallest * 0.7f)
        }

        //measure the letter itself
        mTextPaint!!.getTextBounds(mLetter, 0, mLetter.length, bounds)

        val dwidth = canvas.width - paddingRight - paddingLeft - 0
        val dheight = canvas.height - paddingTop - paddingBottom - 0

        val width = mTextPaint!!.measureText(mLetter)
        val height = bounds.height()

        // Ascent is negative, so subtracting half of descent + ascent moves the baseline down and
        // centers the glyphs vertically.
        val centerY = dheight / 2 - (mTextPaint!!.descent() +  mTextPaint!!.ascent()) / 2
        val centerX = (dwidth - width) / 2.0f

        canvas.drawText(mLetter, centerX + paddingLeft, centerY + paddingTop, mTextPaint!!)
    }

    fun setLetter(letter: String, userId: Int, useColorTextColor: Boolean = false) {
        // userId is stored before randomColor runs, so the color matches this user.
        this.letter = Utils.removeWhiteSpaces(letter).toUpperCase(Locale.ENGLISH)
        this.userId = userId.toLong()
        mBackgroundPaint!!.color = if (!useColorTextColor) randomColor() else textColor
        mTextPaint!!.color = textColor

        // Clearing the drawable is needed because onDraw returns early while one is set.
        setImageDrawable(null)
        background = null
        invalidate()

        userForAvatar = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Outside edit mode the view is kept square using the width spec

        if (isInEditMode) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // Passing the width spec for both dimensions makes the height equal to the width.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
    }

    fun randomColor(): Int {
        if (isInEditMode)
            return Color.BLUE

        //pick a color from the resource list based on the user id
        val array: Array<String> = resources.getStringArray(R.array.lettersImageViewColors)

        // abs keeps the index non-negative, e.g. userId 13 with 5 colors picks index 3.
        return Color.parseColor(array[(Math.abs(userId) % array.size).toInt()])
    }

    fun setAvatar(user: Any) {
        this.userForAvatar = user
        letter = null
        setImageDrawable(null)
        background = null
        invalidate()
    }

    /**
     * Keeps a local copy so onDraw can read the shape.
     */
    override fun setOval(isOval: Boolean) {
        this.isOval = isOval
        super.setOval(isOval)
    }
}
