/*
 * Shows the ladder of fifteen prize rows between questions, slides a highlight bar from the
 * current row up to the next one, then asks the hosting QuestionActivity for the next question.
 * Setup runs from onActivityCreated, or from onCreateViewForOrientation when the view is rebuilt,
 * through buildLayout and initViews. A WaitForIt task polls until the current row has a size; then
 * animaIsso advances the game state once, places the bar through calculateAnimationPoints and
 * starts doLevelAnimation, sometimes after a level dialog. The animation's end, or a cancel from
 * onBackPressed, leads to startActivity2. The bar's start, end and progress fields are shared so
 * that a relayout can reposition it mid-animation.
 */
package com.aldazo.quemquersermilionario.lib.fragments

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.QuestionActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.popup.LevelReachedDialog
import com.aldazo.quemquersermilionario.lib.resId
import com.aldazo.quemquersermilionario.lib.utils.Constants
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.Log
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR

class PatamarFragment : SuperFragment() {

    /**
     * Index read from GameManager in onActivityCreated. It is not updated when animaIsso advances
     * GameManager, so the bar keeps starting from this row.
     */
    private var _currentQuestion: Int = 0
    /**
     * True until the first initViews finishes. After that, initViews may animate right away if the
     * rows already have a size.
     */
    private var _firstTime = true

    /** Set once the score has been read and the question index advanced. */
    private var _didAdvance = false

    /**
     * Set when doLevelAnimation starts, so calculateAnimationPoints adds the progress offset.
     * Nothing here sets it back to false.
     */
    private var _isAnimating = false
    /**
     * Bar positions in parent coordinates, recomputed by calculateAnimationPoints. The animated y
     * is start plus (start - end) times the progress fraction.
     */
    private var _startAnimationPoint: Float = 0.toFloat()
    private var _endAnimationPoint: Float = 0.toFloat()
    /**
     * Last animated fraction, from 0 to 1, kept so a relayout can restore the bar's position.
     */
    private var _currentAnimationValue: Float = 0.toFloat()

    /**
     * Running level animator. onAnimationCancel sets it to null, which the end listener checks so
     * that startActivity2 is not called twice.
     */
    var vpa: ValueAnimator? = null

    /**
     * Pending layout wait. A new one cancels the old, so only the latest calls animaIsso.
     */
    private var wfi: WaitForIt? = null

    /**
     * Listener from the latest animaIsso, kept so the next call can unregister it.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.e("QDEBUG", javaClass.simpleName + " - onActivityCreated")
        super.onActivityCreated(savedInstanceState)

        // Snapshot taken before animaIsso advances the index, so the bar starts on the row for the
        // index GameManager held at creation.
        _currentQuestion = GameManager.currentQuestionIndex

        buildLayout(view)

        initViews()
    }

    /**
     * Gives the indicator image the shared drawable, loading it through App only while the
     * companion cache is empty. Does nothing when the root lacks the indicator view.
     */
    private fun buildLayout(rootView: View?) {
        Log.e("QDEBUG", javaClass.simpleName + " - buildLayout")
        if (rootView != null && rootView.findViewById<View>(R.id.view_indicador_patamar) != null) {

            if (patamarDrawable == null) {
                patamarDrawable = activity!!.resources.getDrawable(App.getMyDrawable("bg_blue_indicator"))
            }

            (rootView.findViewById(R.id.view_indicador_patamar) as ImageView).setImageDrawable(patamarDrawable)
        }
    }

    /**
     * Dims rows, then fills the labels in reverse order: txt_patamar_1 at the top gets
     * levelScore15 and txt_patamar_15 gets levelScore1. Afterwards it either animates now or waits
     * for layout.
     */
    private fun initViews() {
        Log.e("QDEBUG", javaClass.simpleName + " - initViews")
        meteAlphas(GameManager.currentQuestionIndex)

        (findViewById(R.id.txt_patamar_1) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore15))
        (findViewById(R.id.txt_patamar_2) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore14))
        (findViewById(R.id.txt_patamar_3) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore13))
        (findViewById(R.id.txt_patamar_4) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore12))
        (findViewById(R.id.txt_patamar_5) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore11))
        (findViewById(R.id.txt_patamar_6) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore10))
        (findViewById(R.id.txt_patamar_7) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore9))
        (findViewById(R.id.txt_patamar_8) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore8))
        (findViewById(R.id.txt_patamar_9) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore7))
        (findViewById(R.id.txt_patamar_10) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore6))
        (findViewById(R.id.txt_patamar_11) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore5))
        (findViewById(R.id.txt_patamar_12) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore4))
        (findViewById(R.id.txt_patamar_13) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore3))
        (findViewById(R.id.txt_patamar_14) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore2))
        (findViewById(R.id.txt_patamar_15) as TextView).text = Utils.getFormatedMoneyForDisplay(App.getLocalizedString(LiteR.string.levelScore1))

        // Animates directly only on a rebuild where the rows already have a height. The first run,
        // or any run before layout, goes through WaitForIt.
        if (_firstTime == false && findViewById(R.id.txt_patamar_1)!!.height != 0) {
            animaIsso(_firstTime)
        } else {
            // cancel(true) interrupts the old task's sleep, and a cancelled AsyncTask does not run
            // onPostExecute, so the old task never calls animaIsso.
            if (wfi != null) {
                try {
                    wfi!!.cancel(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // Passes true only until the game state has been advanced, so a rebuild never stores
            // the score or steps the index a second time.
            wfi = WaitForIt(!_didAdvance)
            // Waits on row NUMBER_QUESTIONS_MAX minus the current index. Index 0 gives the bottom
            // row when the constant equals the row count.
            wfi?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, findViewById(resId("txt_patamar_" + (Constants.NUMBER_QUESTIONS_MAX - GameManager.currentQuestionIndex), "id")) as TextView)
        }

        _firstTime = false
    }

    /**
     * Sets half alpha on rows NUMBER_QUESTIONS_MAX down to NUMBER_QUESTIONS_MAX - value, which is
     * value + 1 rows from the bottom. For example, with a maximum of 15 and value 2, rows 15, 14
     * and 13 are dimmed. In multiplayer or time trial, rows 1, 6 and 11 also get white text.
     */
    private fun meteAlphas(value: Int) {
        Log.e("QDEBUG", javaClass.simpleName + " - meteAlphas")
        var i = Constants.NUMBER_QUESTIONS_MAX
        val lastValueFinal = Constants.NUMBER_QUESTIONS_MAX - 1 - value + 1
        while (i >= lastValueFinal) {
            findViewById(resources.getIdentifier("txt_patamar_$i", "id", packageName))!!.alpha = 0.5f
            i--
        }

        if (GameManager.isMultiplayer || GameManager.isTimeTrial) {
            (findViewById(R.id.txt_patamar_1) as TextView).setTextColor(resources.getColor(LiteR.color.whiteColor))
            (findViewById(R.id.txt_patamar_6) as TextView).setTextColor(resources.getColor(LiteR.color.whiteColor))
            (findViewById(R.id.txt_patamar_11) as TextView).setTextColor(resources.getColor(LiteR.color.whiteColor))
        }
    }


    // Waits in the background until the given text has been laid out, then animates
    private inner class WaitForIt(private val _isFrirstTime: Boolean) : AsyncTask<TextView, Int, String>() {
        /**
         * Runs off the UI thread and polls the view's size every 100 ms. An interrupt from
         * cancel(true) ends the loop through the catch, and the task returns null.
         */
        override fun doInBackground(vararg params: TextView): String? {
            try {
                Log.e("QDEBUG", javaClass.simpleName + " - waitForIt")
                val tv = params[0]
                Log.e("QDEBUG", javaClass.simpleName + " - waitForIt2")
                synchronized(this) {
                    while (tv.width == 0 || tv.height == 0) {
                        Thread.sleep(100)
                    }
                }
                Log.e("QDEBUG", javaClass.simpleName + " - waitForIt3")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Runs on the UI thread, so animaIsso can touch views.
         */
        override fun onPostExecute(s: String?) {
            Log.e("QDEBUG", javaClass.simpleName + " - onPostExecute")
            animaIsso(_isFrirstTime)
        }
    }

    /**
     * Only logs.
     */
    private fun blockRotation(block: Boolean) {
        Log.e("QDEBUG", javaClass.simpleName + " - blockRotation")
    }

    /**
     * On the first pass it advances the game: it parses the displayed score of the current row
     * into GameManager.currentScore and increments currentQuestionIndex. On every pass it places
     * the bar and re-registers the layout listener. Only the first pass starts the animation, and
     * any exception finishes the activity.
     */
    private fun animaIsso(isFirstTime: Boolean) {
        Log.e("QDEBUG", javaClass.simpleName + " - animaIsso")
        try {
            blockRotation(true)

            val view = findViewById(R.id.view_indicador_patamar)
            // Uses _currentQuestion rather than the advanced index, so the score read is the one
            // on the bar's starting row.
            val mLevelText = findViewById(resources.getIdentifier("txt_patamar_" + (Constants.NUMBER_QUESTIONS_MAX - _currentQuestion), "id", packageName)) as TextView

            if (isFirstTime == true) {
                _didAdvance = true

                // Score of the level just reached, without leading and trailing blanks
                val scoreString = mLevelText.text.toString().trim { it <= ' ' }
                GameManager.currentScore = Utils.getLongScoreFromScoreString(scoreString)
                GameManager.currentQuestionIndex = GameManager.currentQuestionIndex + 1
            }

            calculateAnimationPoints()

            // The first callback only records the height. Any later height change recalculates the
            // points so the indicator stays on its row after a resize. Only the latest listener
            // stays registered.
            layoutListener?.let { getView()!!.viewTreeObserver.removeOnGlobalLayoutListener(it) }
            layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                private var height = 0
                override fun onGlobalLayout() {
                    try {
                        if (getView() != null) {
                            if (height != 0 && getView()!!.height == height) {
                                return
                            }
                            if (height > 0) {
                                calculateAnimationPoints()
                            }
                            height = getView()!!.height
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            getView()!!.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

            if (isFirstTime == true) {

                // A dialog interrupts only single-player, non-time-trial games whose new index is
                // 5 or 10. It receives 1 or 2, and the animation waits for it to close.
                if (GameManager.isMultiplayer == false
                        && GameManager.isTimeTrial == false
                        && (GameManager.currentQuestionIndex == 5 || GameManager.currentQuestionIndex == 10)) {

                    val dialog = LevelReachedDialog(object : LevelReachedDialog.LevelReachedDialogDelegate {
                        override val activityContext: Activity get() {
                            return activity!!
                        }

                        override fun onPopUpClose() {
                            doLevelAnimation(view)
                        }
                    }, GameManager.currentQuestionIndex / 5)
                    dialog.showDialog(activity)

                } else {
                    doLevelAnimation(view)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            if (getActivity() != null) {
                getActivity()!!.finish()
            }
        }
    }

    /**
     * Sizes the bar to the next row's height plus 4 dp above and below, puts it on the current row
     * and sets both points. Example: current row y is 500, next row y is 440 and extraHeight is 10
     * px. Start is 490 and end is 550, so start minus end is -60, and at progress 1 the bar sits
     * at 430, 10 px above the next row.
     */
    private fun calculateAnimationPoints(): Float {
        Log.e("QDEBUG", javaClass.simpleName + " - calculateAnimationPoints")
        val view = findViewById(R.id.view_indicador_patamar)
        val mLevelText = findViewById(resources.getIdentifier("txt_patamar_" + (Constants.NUMBER_QUESTIONS_MAX - _currentQuestion), "id", packageName)) as TextView
        // Row above the current one, which is the next prize.
        val mLastLevelText = findViewById(resources.getIdentifier("txt_patamar_" + (Constants.NUMBER_QUESTIONS_MAX - _currentQuestion - 1), "id", packageName)) as TextView

        // 4 dp converted to pixels and truncated to an int.
        val extraHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()

        var lp = view!!.layoutParams as android.widget.RelativeLayout.LayoutParams
        lp.height = mLastLevelText.height + extraHeight * 2
        view.layoutParams = lp


        val location = IntArray(2)
        mLastLevelText.getLocationOnScreen(location)

        val location2 = IntArray(2)
        mLevelText.getLocationOnScreen(location2)

        // Negative when the next row lies above the current one.
        val mOffsetTemp = (mLastLevelText.y - mLevelText.y).toFloat()

        _startAnimationPoint = (mLevelText.y - extraHeight).toFloat()
        _endAnimationPoint = mLevelText.y - mOffsetTemp - extraHeight.toFloat()

        view.y = (mLevelText.y - extraHeight).toFloat()
        // During the animation, keeps the bar at the same fraction of the new distance after a
        // relayout.
        if (_isAnimating == true) {
            view.y = view.y + (_startAnimationPoint - _endAnimationPoint) * _currentAnimationValue
        }

        view.invalidate()
        return mLevelText.y - extraHeight
    }

    /**
     * Animates a fraction from 0 to 1 over 500 ms after a 500 ms delay. Each update moves the bar,
     * and the end or a cancel moves on to the next question.
     */
    private fun doLevelAnimation(view: View?) {
        Log.e("QDEBUG", javaClass.simpleName + " - doLevelAnimation")

        blockRotation(true)

        _isAnimating = true
        vpa = ValueAnimator.ofFloat(0f, 1f)
        vpa?.duration = 500
        vpa?.startDelay = 500
        vpa?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                try {
                    _currentAnimationValue = animator.animatedFraction.toFloat()
                    // Looked up on each frame so the bar follows a view rebuilt during the
                    // animation.
                    val view = findViewById(R.id.view_indicador_patamar)
                    if (view != null) {
                        view.y = _startAnimationPoint + (_startAnimationPoint - _endAnimationPoint) * _currentAnimationValue
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })

        vpa?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {

                // cancel() calls onAnimationCancel and then onAnimationEnd. The null set there
                // makes this return, so startActivity2 runs once.
                if (vpa == null) {
                    return
                }

                // Waits another 500 ms before moving on, checking vpa again when it runs.
                val run = Runnable {
                    if (vpa == null) {
                        return@Runnable
                    }

                    startActivity2()
                }
                val handler = Handler()
                handler.postDelayed(run, 500)
            }

            // A cancel, as from onBackPressed, skips the delays and moves on at once.
            override fun onAnimationCancel(animator: Animator) {
                vpa = null
                startActivity2()
            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
        vpa?.start()
    }


    /**
     * Hands control back to QuestionActivity. A failed cast or any other exception is only
     * printed.
     */
    fun startActivity2() {
        try {
            Log.e("QDEBUG", javaClass.simpleName + " - startActivity2")
            blockRotation(false)
            (activity as QuestionActivity).nextQuestion(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onBackPressed() {
        Log.e("QDEBUG", javaClass.simpleName + " - onBackPressed")
        // Before the animator exists, back does nothing here. Once it exists, cancelling it goes
        // to the next question through onAnimationCancel.
        if (vpa != null) {
            vpa!!.cancel()
        }
    }

    /**
     * Returns null when either argument is null. An empty container marks the first creation,
     * which onActivityCreated finishes. Otherwise the old views are replaced and rebuilt here,
     * which reaches animaIsso with false once the advance has happened. With attachToRoot true,
     * inflate returns the container itself.
     */
    override fun onCreateViewForOrientation(inflater: LayoutInflater?, container: ViewGroup?): View? {

        if (inflater == null || container == null)
            return null

        Log.e("QDEBUG", javaClass.simpleName + " - onCreateViewForOrientation")

        val initing = container.childCount == 0

        container.removeAllViews()
        val view = inflater.inflate(getLayoutId(), container, true)

        if (initing == false) {
            buildLayout(view)
            initViews()
        }

        return view
    }

    override fun getLayoutId(): Int {
        return LiteR.layout.activity_patamar
    }

    override fun getNameTag(): String {
        return "PatamarFragment"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Shared by all instances and loaded on the first buildLayout that finds it null.
         */
        private var patamarDrawable: Drawable? = null
    }
}
