/*
 * Draws a filled block, rounded or square, with one upper-cased text centred on it whenever the
 * view holds no drawable. setLetter stores the text, picks the background colour from a
 * colour-string resource and clears the drawable so onDraw takes the letter path. onDraw sizes the
 * text from the canvas height, then shrinks it until it fits the content area.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.makeramen.roundedimageview.RoundedImageView

import java.util.Locale
import java.util.Random

open class LetterImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : RoundedImageView(context, attrs, defStyle) {

    var textColor = Color.WHITE
        set(textColor) {
            field = textColor
            mTextPaint?.color = textColor
            invalidate()
        }

    var letter: String? = null
        private set

    private var userId: Long = -1

    private var mTextPaint: Paint? = null
    private var mBackgroundPaint: Paint? = null

    /**
     * Eight density-independent pixels converted to px, e.g. 16 at density 2.
     */
    private val textPadding: Float
        get() {
            val scale = resources.displayMetrics.density
            return 8 * scale
        }

    private var oval: Boolean = false

    init {
        init()
    }

    /**
     * Runs from the init block while userId is still -1, so the first background colour is picked
     * at random.
     */
    private fun init() {
        mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTextPaint!!.color = textColor

        mBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mBackgroundPaint!!.style = Paint.Style.FILL
        mBackgroundPaint!!.color = randomColor

        oval = true
    }

    fun setLetter(letter: String, userId: Int) {
        this.letter = letter
        this.letter?.let {
            this.letter = it.toUpperCase(Locale.ENGLISH)
        }
        this.userId = userId.toLong()
        // Picked after userId is stored, so the same id gives the same colour.
        mBackgroundPaint!!.color = randomColor

        // With a drawable present, onDraw returns before drawing the letter.
        setImageDrawable(null)

        invalidate()
    }

    override fun setOval(oval: Boolean) {
        this.oval = oval
    }


    override fun isOval(): Boolean {
        return this.oval
    }


    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (drawable != null || isInEditMode) {
            return
        }

        val text = letter ?: ""
        val h = canvas.height.toFloat()
        val textPadding = textPadding
        // Starting size is the full height minus padding top and bottom, e.g. 100 - 2 * 16 = 68 at
        // density 2.
        mTextPaint!!.textSize = h - textPadding * 2

        val width = canvas.width - paddingRight - paddingLeft
        val height = canvas.height - paddingTop - paddingBottom
        val min = Math.min(width, height).toFloat()
        // init() sets oval to true and setOval can change it. The rounded form uses a seventh of
        // the content width and height as corner radii.
        if (isOval()) {
            canvas.drawRoundRect(RectF(paddingLeft.toFloat(), paddingTop.toFloat(), (paddingLeft + width).toFloat(), (paddingTop + height).toFloat()), width / 7.0f, height / 7.0f, mBackgroundPaint!!)
        } else {
            canvas.drawRect(paddingLeft.toFloat(), paddingTop.toFloat(), (paddingLeft + width).toFloat(), (paddingTop + height).toFloat(), mBackgroundPaint!!)
        }
        val textBounds = Rect()
        mTextPaint!!.getTextBounds(text, 0, text.length, textBounds)
        val textWidth = mTextPaint!!.measureText(text)
        // The text must end narrower than 80% of the smaller content side. For 80 px that is 64,
        // and the size drops by 1 px per pass until the measured width is below it.
        val textAreaWidth = min * 0.8f
        if (textWidth >= textAreaWidth) {
            do {
                mTextPaint!!.textSize = mTextPaint!!.textSize - 1f
            } while (mTextPaint!!.measureText(text) >= textAreaWidth)

            mTextPaint!!.getTextBounds(text, 0, text.length, textBounds)
        }

        val textHalfWidth = mTextPaint!!.measureText(text) / 2.0f

        // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically. For example, height 100, ascent -50 and descent 12 give y = 50 + 19 = 69.
        canvas.drawText(text,
                (width / 2.0f - textHalfWidth) + paddingLeft,
                height / 2 + paddingTop - (mTextPaint!!.descent() + mTextPaint!!.ascent()) / 2, mTextPaint!!)
    }

    private val randomColor: Int
        get() {
            if (isInEditMode) {
                return Color.BLUE
            }

            val colors = resources.getStringArray(R.array.lettersImageViewColors)
            // Without a user id a random index is used; otherwise id 13 with 8 colours gives index
            // 5.
            val color = if (this.userId == -1L) Random().nextInt(colors.size) else (this.userId % colors.size).toInt()
            return Color.parseColor(colors[color])
        }
}
