/*
 * Shows the prize ladder, built in code as fifteen rows from 15 at the top down to 1, with the row
 * for GameManager's current question index highlighted. On resume at level 5 or 10 it pays that
 * level's gold and shows LevelReachedDialog, whose callback refreshes the gold shown. Continue and
 * Back both reopen GameActivity with a fade and close this screen.
 */
package com.synotor.qqm

import android.content.Intent
import android.view.Gravity
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityLevelsBinding
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.views.dialogs.LevelReachedDialog

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.colorForId
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.formatPoints
import pt.synotor.walkmebase.utils.localize

/**
 * The ladder between two questions: the fifteen prizes, the one just won lit up, the safe levels
 * (5, 10, 15) apart. At a safe level its gold is paid and LevelReachedDialog shows it flying in.
 * Continue opens the next question.
 */
class LevelsActivity : SuperActivity(), View.OnClickListener {

    lateinit var binding: ActivityLevelsBinding
    /**
     * Stops the milestone gold from being paid again when doPostResumeInit runs on a later resume
     * of the same screen.
     */
    private var didShowMilestone = false

    override fun doPostCreateInit() {
        super.doPostCreateInit()
        binding = ActivityLevelsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val reached = GameManager.currentQuestionIndex
        for (level in 15 downTo 1) {
            binding.levelsContainer.addView(AppCompatTextView(this).apply {
                text = "$level   ${formatPoints(GameManager.scoreForIndex(level).toLong(), true)}"
                gravity = Gravity.CENTER
                setPadding(0, 6, 0, 6)
                // Every fifth level is white and the rest use the level colour; for example, 10 %
                // 5 == 0 gives white, while 7 % 5 == 2 does not.
                setTextColor(colorForId(if (level % 5 == 0) R.color.whiteColor else R.color.levelColor))
                if (level == reached) setBackgroundResource(R.drawable.button_orange)
            })
        }
        binding.continueButton.setOnClickListener(this)
    }

    override fun doPostResumeInit() {
        val level = GameManager.currentQuestionIndex
        // Level 15 is not checked here, so only levels 5 and 10 pay gold on this screen.
        if ((level == 5 || level == 10) && !didShowMilestone) {
            didShowMilestone = true
            App.user.addGold(GameManager.goldForIndex(level), "MILESTONE")
            LevelReachedDialog(this, level, { refreshView() }, null).showDialog(this)
        }
    }

    override fun refreshView() {
        binding.levelsTitleTextView.text = localize(R.string.youHaveWon, formatPoints(GameManager.getScore(), true))
        binding.userTotalGoldTextView.text = formatNumber(App.user.goldBars)
        binding.continueButton.text = localize(R.string.nextQuestion)
    }

    override fun onClick(v: View?) {
        // Continue plays the click, then takes the same path as Back.
        if (v?.id != R.id.continueButton || !userInteractionOn) return
        MediaUtils.play(1, "click", false)
        doButtonBack()
    }

    /** Back, as Continue, goes on to the next question. */
    override fun doButtonBack() {
        startActivity(Intent(this, GameActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }
}
