/*
 * A view that plays a "searching" slideshow of random avatars and then lands on a final avatar or
 * on letters. startTransition shows a random avatar from a shared cache that fills on demand, then
 * starts doAnimation. Each doAnimation call slides a new random avatar in from one of four sides
 * over 250 ms while the old one fades. Each animation end starts another call, until
 * setLastDrawable supplies the final target; that setter waits until MINIMUM_SEARCH_TIME has
 * passed since startTransition. onDraw paints either the two drawables through their matrices or a
 * colored rounded box with centered letters, and the listener's onFinalAvatar fires once the final
 * slide ends.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.millonario.lite.R

import java.util.Locale
import java.util.Random

/**
 * Image view that cycles through random avatars before settling on a final drawable or letters.
 */
class AvatarImageView(context: Context, attrs: AttributeSet) : ImageView(context, attrs) {
    /**
     * White, anti-aliased paint for the letters; its text size is reset and shrunk on every
     * letters draw.
     */
    private var mTextPaint: Paint? = null
    private var mBackgroundPaint: Paint? = null
    private var isOval: Boolean = false
    private var _isDrawableInvisible: Boolean = false
    private var _isImageView: Boolean = false
    internal var _currentDrawable: Drawable? = null    // Current Drawable
    internal var _currentMatrix: Matrix? = null    // Current scaled Matrix
    /**
     * Counts the slides started; modulo 4 it picks the side the next slide enters from.
     */
    internal var _animationCount: Int = 0
    internal var _nextDrawable: Drawable? = null            // Next Drawable
    /**
     * Cache slot of the last random pick; it starts at -1 so the first random pick never matches
     * it, and the re-roll loops use it to avoid showing the same avatar twice in a row.
     */
    internal var _currentIndex = -1
    internal var _nextMatrix: Matrix? = null            // Next scaled Matrix
    internal var _lastDrawable: Drawable? = null            // Last Drawable
    internal var _letters: String? = null            // Letters drawn for the last avatar
    internal var _isAnimating: Boolean = false        // Is currently animating
    internal var _baseBounds: Rect? = null            // Base view bound
    internal var _letterRect: Rect? = null           // Animated rectangle for onDraw
    internal var _delegate: AvatarViewListener? = null
    /**
     * Set by startTransition; both setLastDrawable overloads measure elapsed time against it.
     */
    internal var _startTime: Long = 0
    /**
     * The running slide animation, kept so stopAnimation can cancel it.
     */
    internal var animator: ValueAnimator? = null
    /**
     * 8 dp converted to pixels, e.g. 16 px at density 2.
     */
    private val textPadding: Float
        get() {

            val r = resources
            return 8 * r.displayMetrics.density
        }

    init {
        init()
    }

    /**
     * Runs from the init block, so each view instance gets its own random background color for the
     * letters box.
     */
    private fun init() {
        mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTextPaint!!.color = Color.WHITE
        mBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mBackgroundPaint!!.style = Paint.Style.FILL
        mBackgroundPaint!!.color = randomColor()
        isOval = true
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // In plain image mode the drawable hidden for custom drawing gets full alpha again, and
        // custom drawing is skipped.
        if (_isImageView) {
            val dr = drawable
            if (dr != null && _isDrawableInvisible) {
                _isDrawableInvisible = false
                dr.alpha = 255
                setImageDrawable(dr)
            }
            return
        }

        // Save the bounds of the image to a variable
        if (_baseBounds == null && drawable != null && drawable.bounds.height() > 0 && width > 0) {
            _isDrawableInvisible = true
            val bd = drawable.bounds
            _baseBounds = Rect()
            _baseBounds!!.left = bd.left
            _baseBounds!!.bottom = bd.bottom
            _baseBounds!!.right = bd.right
            _baseBounds!!.top = bd.top

            if (_baseBounds!!.width() > width) {
                _baseBounds!!.right = _baseBounds!!.left + width
            }
            if (_baseBounds!!.height() > height) {
                _baseBounds!!.bottom = _baseBounds!!.top + height
            }

            // mutate() keeps the alpha change from reaching other drawables that share the same
            // constant state; alpha 0 hides the ImageView's own drawing so only the custom layers
            // show.
            val dr2 = drawable.mutate()
            dr2.alpha = 0
            setImageDrawable(dr2)

            Log.e("Avatar", "Size: " + width + " x " + height)
            Log.e("Avatar", "DSize: " + drawable.bounds.width() + " x " + drawable.bounds.height())
        }

        // Until the base bounds exist, only the normal ImageView drawing from super is shown.
        if (_baseBounds == null) {
            return
        }

        // Letters mode: the final target is sliding in, or it has landed and the animation is
        // over.
        if (_letters != null && (_lastDrawable == _nextDrawable || _lastDrawable == _currentDrawable && !_isAnimating)) {

            val dr = if (_lastDrawable != _nextDrawable) _currentDrawable else _nextDrawable

            // Animation between a Drawable -> Text or Text -> Text
            val canvasBounds = if (dr != null && _letterRect != null)
                // While sliding, the box follows the rectangle the animator updates each frame;
                // otherwise it fills the canvas.
                Rect(_letterRect)
            else
                Rect(0, 0, canvas.width, canvas.height)

            // Starting size is the canvas height less twice the padding, e.g. 200 - 2*16 = 168 px
            // at density 2.
            mTextPaint!!.textSize = canvas.height.toFloat() - 2 * textPadding
            var fontSize: Float = 0.toFloat()
            if (isOval) {
                // Both branches use the shorter canvas side as the width limit for the text.
                fontSize = Math.min(canvas.width, canvas.height).toFloat()
                val rectF = RectF(canvasBounds.left.toFloat(), canvasBounds.top.toFloat(), canvasBounds.right.toFloat(), canvasBounds.bottom.toFloat())
                // The corner radii are one seventh of each canvas dimension, giving the oval look.
                canvas.drawRoundRect(rectF, canvas.width / 7.0f, canvas.height / 7.0f, mBackgroundPaint!!)
            } else {
                fontSize = Math.min(canvas.width, canvas.height).toFloat()
                canvas.drawRect(canvasBounds, mBackgroundPaint!!)
            }
            val bounds = Rect()


            mTextPaint!!.getTextBounds(_letters!!, 0, _letters!!.length, bounds)

            // Shrinks the text one pixel at a time until its width is under 80% of the shorter
            // side, e.g. below 160 px on a 200 px canvas.
            if (fontSize > 0 && mTextPaint!!.measureText(_letters.toString()) > 0 && mTextPaint!!.measureText(_letters.toString()) >= 0.8f * fontSize) {
                do {
                    mTextPaint!!.textSize = mTextPaint!!.textSize - 1.0f
                } while (mTextPaint!!.measureText(_letters.toString()) >= 0.8f * fontSize)
                mTextPaint!!.getTextBounds(_letters!!, 0, _letters!!.length, bounds)
            }
            val textWidth = mTextPaint!!.measureText(_letters.toString())
            val textHeight = bounds.height()
            val newX = (canvasBounds.left + canvasBounds.right - textWidth) / 2f
            // Ascent is negative and descent positive, so subtracting their average puts the
            // glyphs' middle on the box center.
            val newY = (canvasBounds.top + canvasBounds.bottom) / 2 - (mTextPaint!!.descent() + mTextPaint!!.ascent()) / 2f
            canvas.drawText(_letters.toString(), newX + paddingLeft, newY + paddingTop, mTextPaint!!)
        } else {
            // Standard drawable transition draw
            if (_currentDrawable != null && _currentMatrix != null) {
                // Each layer is drawn under its own matrix, and the canvas is restored so one
                // transform does not reach the other layer.
                val saveCount = canvas.saveCount
                canvas.save()
                canvas.concat(_currentMatrix)
                _currentDrawable!!.draw(canvas)
                canvas.restoreToCount(saveCount)
            }

            if (_nextDrawable != null && _nextMatrix != null) {
                val saveCount = canvas.saveCount
                canvas.save()
                canvas.concat(_nextMatrix)
                _nextDrawable!!.draw(canvas)
                canvas.restoreToCount(saveCount)
            }
        }
    }

    /**
     * Ignored while a search is running; it clears any earlier final target so the new run keeps
     * cycling until setLastDrawable is called again.
     */
    fun startTransition(delegate: AvatarViewListener) {
        if (_isAnimating) {
            return
        }

        _isAnimating = true
        _startTime = System.currentTimeMillis()
        _delegate = delegate
        _lastDrawable = null
        _letters = null

        var index = _currentIndex
        // getAvatars(-1) loads nothing and is used only for the slot count of 29; the loop
        // re-rolls until the index differs from the last one.
        while (index == _currentIndex) {
            index = _randomGenerator.nextInt(getAvatars(-1).size)
        }
        _currentIndex = index
        _currentDrawable = getAvatars(_currentIndex)[_currentIndex]
        // A slot stays null when the app reports low memory, so the default user image takes its
        // place.
        if (_currentDrawable == null) {
            _currentDrawable = App.myResources.getDrawable(R.drawable.img_default_user)
        }
        invalidate()
        doAnimation()
    }

    /**
     * A call made before the minimum time reposts itself for the remainder plus 10 ms, e.g. at
     * 1500 ms it retries after 510 ms. A null drawable is replaced by a random avatar other than
     * the current one. The next doAnimation step slides this target in and ends the chain.
     */
    fun setLastDrawable(drawable: Drawable?) {
        val endTime = System.currentTimeMillis()
        val timeTaken = endTime - _startTime

        // Make sure to spend at least MINIMUM_SEARCH_TIME showing the searching animation
        if (timeTaken < MINIMUM_SEARCH_TIME) {

            val tempDrawable = drawable
            Handler().postDelayed({ this@AvatarImageView.setLastDrawable(tempDrawable) }, MINIMUM_SEARCH_TIME + 10 - timeTaken)
            return
        }

        var dr = drawable
        if (dr == null) {
            var index = _currentIndex
            while (index == _currentIndex) {
                index = _randomGenerator.nextInt(getAvatars(-1).size)
            }
            dr = getAvatars(index)[index]
            if (dr == null) {
                dr = App.myResources.getDrawable(R.drawable.img_default_user)
            }
        }
        _lastDrawable = dr
    }

    /**
     * Same minimum-time deferral as the drawable overload; a random avatar still becomes the final
     * target to drive the last slide, and onDraw paints the letters over it.
     */
    fun setLastDrawable(letters: String?) {

        val endTime = System.currentTimeMillis()
        val timeTaken = endTime - _startTime

        // Make sure to spend at least MINIMUM_SEARCH_TIME showing the searching animation
        if (timeTaken < MINIMUM_SEARCH_TIME) {
            Handler().postDelayed({ this@AvatarImageView.setLastDrawable(letters) }, MINIMUM_SEARCH_TIME + 10 - timeTaken)
            return
        }

        var index = _currentIndex
        while (index == _currentIndex) {
            index = _randomGenerator.nextInt(getAvatars(-1).size)
        }

        var dr = getAvatars(index)[index]
        if (dr == null) {
            dr = App.myResources.getDrawable(R.drawable.img_default_user)
        }
        _lastDrawable = dr

        if (letters != null) {

            // English locale keeps upper-casing independent of the device language.
            val newLetters = letters.toUpperCase(Locale.ENGLISH)
            _letters = newLetters
        }
    }

    /**
     * Redraws at once so onDraw either restores the plain drawable or resumes custom drawing.
     */
    fun setIsImageView(isImageView: Boolean) {
        _isImageView = isImageView
        invalidate()
    }


    /**
     * _isAnimating is cleared before the cancel, so if the cancel reports an end, the chained
     * doAnimation returns at once; clearing _nextDrawable makes later frame callbacks return
     * early.
     */
    fun stopAnimation() {
        _isAnimating = false
        try {
            if (animator != null) {
                animator!!.cancel()
                animator = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        _nextDrawable = null
        invalidate()
    }

    /**
     * One slide step: it picks the next drawable, computes where it rests and where it starts off
     * screen, then animates between them.
     */
    private fun doAnimation() {
        if (!_isAnimating) {
            return
        }

        try {

            // With no final target yet, a fresh random avatar slides in; otherwise the final
            // target does.
            if (_lastDrawable == null) {
                var index = _currentIndex
                while (index == _currentIndex) {
                    index = _randomGenerator.nextInt(getAvatars(-1).size)
                }
                _currentIndex = index

                _nextDrawable = getAvatars(_currentIndex)[_currentIndex]
                if (_nextDrawable == null) {
                    _nextDrawable = App.myResources.getDrawable(R.drawable.img_default_user)
                }
            } else {
                _nextDrawable = _lastDrawable
            }

            // Sides cycle left, bottom, right, top.
            val animationInt = _animationCount % 4
            val viewWidth = width - paddingLeft - paddingRight
            val viewHeight = height - paddingTop - paddingBottom
            // For a letters target the content area is used as its size instead of the drawable's
            // intrinsic size.
            val dWidth = if (_nextDrawable == _lastDrawable && _letters != null) viewWidth else _nextDrawable!!.intrinsicWidth
            val dHeight = if (_nextDrawable == _lastDrawable && _letters != null) viewHeight else _nextDrawable!!.intrinsicHeight

            val matrixB = Matrix(imageMatrix)
            val matrixF = Matrix(imageMatrix)
            val scale: Float
            val dx: Float
            val dy: Float

            // Images are only scaled down, never up: 400x300 in a 200x200 area gives min(0.5,
            // 0.667) = 0.5, drawn 200x150, so dx = 0 and dy = round(25) = 25.
            if (dWidth <= viewWidth && dHeight <= viewHeight) {
                scale = 1.0f
            } else {
                scale = Math.min(viewWidth.toFloat() / dWidth.toFloat(), viewHeight.toFloat() / dHeight.toFloat())
            }

            dx = Math.round((viewWidth.toFloat() - dWidth.toFloat() * scale) * 0.5f).toFloat()
            dy = Math.round((viewHeight.toFloat() - dHeight.toFloat() * scale) * 0.5f).toFloat()

            // matrixF is the resting place; matrixB gets the same placement and then the
            // off-screen offset below.
            matrixB.setScale(scale, scale)
            matrixB.postTranslate(dx, dy)
            matrixF.setScale(scale, scale)
            matrixF.postTranslate(dx, dy)

            // A letters target is drawn as a box, not through the drawable, so its bounds are left
            // alone.
            if (_nextDrawable != _lastDrawable || _letters == null) {
                _nextDrawable!!.setBounds(0, 0, dWidth, dHeight)
            }
            val startRect = Rect(if (_nextDrawable == _lastDrawable && _letters != null) Rect(0, 0, viewWidth, viewHeight) else _baseBounds)
            val endRect = Rect(if (_nextDrawable == _lastDrawable && _letters != null) Rect(0, 0, viewWidth, viewHeight) else _baseBounds)

            when (animationInt) {
                0 // LEFT
                -> {
                    // Starts one full view width to the left; startRect moves with it and keeps
                    // its width.
                    matrixB.postTranslate(-width.toFloat(), 0f)
                    startRect.left = -width
                    startRect.right = endRect.right - endRect.left + startRect.left
                }
                1 // BOTTOM
                -> {
                    matrixB.postTranslate(0f, height.toFloat())
                    startRect.top = height
                    startRect.bottom = endRect.bottom - endRect.top + startRect.top
                }
                2 // RIGHT
                -> {
                    matrixB.postTranslate(width.toFloat(), 0f)
                    startRect.left = width
                    startRect.right = endRect.right - endRect.left + startRect.left
                }
                3 // TOP
                -> {
                    matrixB.postTranslate(0f, -height.toFloat())
                    startRect.top = -height
                    startRect.bottom = endRect.bottom - endRect.top + startRect.top
                }
            }

            // A copy, because each frame moves _nextMatrix while matrixB stays the fixed start.
            _nextMatrix = Matrix(matrixB)
            _nextDrawable!!.alpha = 0x0FF
            invalidate()

            animator = ValueAnimator.ofFloat(0.0f, 1.0f)
            animator!!.duration = 250L
            animator!!.interpolator = AccelerateDecelerateInterpolator()
            animator!!.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {

                // One rectangle is reused across frames; a copy goes to _letterRect for onDraw.
                private val _animatedRect = Rect(startRect)
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    try {
                        if (_nextDrawable == null) {
                            return
                        }
                        val alpha = animation.animatedFraction

                        val f1 = FloatArray(9)
                        val f2 = FloatArray(9)
                        val f3 = FloatArray(9)
                        matrixB.getValues(f1)
                        matrixF.getValues(f2)
                        _nextMatrix!!.getValues(f3)
                        val x1 = f1[Matrix.MTRANS_X]
                        val y1 = f1[Matrix.MTRANS_Y]
                        val x2 = f2[Matrix.MTRANS_X]
                        val y2 = f2[Matrix.MTRANS_Y]
                        val cx = f3[Matrix.MTRANS_X]
                        val cy = f3[Matrix.MTRANS_Y]

                        // Moves by the gap between the interpolated and the current translation,
                        // e.g. x1 = -200, x2 = 0, fraction 0.5, cx = -150 gives +50, so the matrix
                        // sits at -100.
                        _nextMatrix!!.postTranslate(
                                x1 + (x2 - x1) * alpha - cx,
                                y1 + (y2 - y1) * alpha - cy)

                        // The current image fades out during the first half only, e.g. a fraction
                        // of 0.25 gives 0.5, so alpha is 127.
                        if (alpha < 0.5f) {
                            val newAlpha = alpha / 0.5f
                            _currentDrawable!!.alpha = (0x0FF + -0x0FF * newAlpha).toInt()
                        }
                        _animatedRect.left = (startRect.left + (endRect.left - startRect.left) * alpha).toInt()
                        _animatedRect.right = (startRect.right + (endRect.right - startRect.right) * alpha).toInt()
                        _animatedRect.top = (startRect.top + (endRect.top - startRect.top) * alpha).toInt()
                        _animatedRect.bottom = (startRect.bottom + (endRect.bottom - startRect.bottom) * alpha).toInt()
                        _letterRect = Rect(_animatedRect)
                        invalidate()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            })
            animator!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                // The arrived matrix becomes the current one; if the final target arrived, the run
                // stops and the listener is told, otherwise the next step starts.
                override fun onAnimationEnd(animation: Animator) {
                    try {
                        if (_nextDrawable == null) {
                            return
                        }
                        _currentMatrix = _nextMatrix
                        _nextMatrix = null
                        if (_nextDrawable == _lastDrawable) {
                            _currentDrawable = _lastDrawable
                            _nextDrawable = null
                            _isAnimating = false
                            invalidate()
                            if (_delegate != null) {
                                _delegate!!.onFinalAvatar()
                            }
                        } else {
                            _currentDrawable = _nextDrawable
                            _nextDrawable = null
                            doAnimation()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            animator!!.start()
            // Incremented after start, so the next step enters from the next side.
            _animationCount++
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Edit mode returns blue without reading resources; otherwise it parses a random entry of the
     * color string array.
     */
    private fun randomColor(): Int {
        if (isInEditMode) return Color.BLUE
        val androidColors = resources.getStringArray(R.array.lettersImageViewColors)
        return Color.parseColor(androidColors[Random().nextInt(androidColors.size)])
    }

    /**
     * Called once per run, when the final avatar or letters finish sliding in.
     */
    interface AvatarViewListener {
        fun onFinalAvatar()
    }

    companion object {
        /**
         * Minimum length of the searching animation, in milliseconds.
         */
        private var MINIMUM_SEARCH_TIME: Long = 2000
        /**
         * Shared by all instances; 29 slots filled on demand by getAvatars.
         */
        internal val _avatars = arrayOfNulls<Drawable>(29)
        private val _randomGenerator = Random()

        /**
         * A non-negative index loads its slot if it is empty and memory is not low, using resource
         * number index + 1, so slot 0 loads avatar1. A negative index loads nothing. The whole
         * array is returned either way, so callers index it themselves and must handle null slots.
         */
        fun getAvatars(index: Int): Array<Drawable?> {

            if (index >= 0) {
                if (_avatars[index] == null && !App.isRunningLowOnMemory) {
                    _avatars[index] = App.myResources.getDrawable(App.getMyDrawable("quizit_multiplayer_avatar" + (index + 1)))
                }
            }

            return _avatars
        }
    }
}
