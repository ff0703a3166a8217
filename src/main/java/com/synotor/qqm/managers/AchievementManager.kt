package com.synotor.qqm.managers

import android.app.Activity

import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.synotor.qqm.managers.db.models.Achievement
import com.synotor.qqm.supers.App
import com.synotor.qqm.views.dialogs.AchievementDialog

import pt.synotor.walkmebase.managers.PreferencesManager

import com.aldazo.quemquersermilionario.lib.objetos.Achievement as CatalogueAchievement
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager as AppPreferencesManager

/**
 * v7's achievements: the app's one catalogue and the one list of those the player has won (v6's
 * AchievementsManager and preferences), reached on v7's stats. Those just won are shown one after
 * another; then the delegate hears onAchievementCheckEnded and is let go.
 */
object AchievementManager {

    interface IAchievementManager {
        /** success: whether an achievement was won. */
        fun onAchievementCheckEnded(success: Boolean) {}
    }

    var delegate: IAchievementManager? = null
        @JvmName("putDelegate") set

    fun setDelegate(delegate: IAchievementManager?) {
        this.delegate = delegate
    }

    /** The catalogue, in its order. */
    val achievements: List<Achievement> by lazy { catalogue().map { toAchievement(it) } }

    /** Wins each achievement reached and not won yet, shown when showPopups. */
    fun checkAchievements(showPopups: Boolean, activity: Activity) {
        win(catalogue().filter { reached(it) }, showPopups, activity, null)
    }

    fun hasLoginAchievement(): Boolean = AchievementsManager.getAchievementForType(16)?.let { isWon(it) } == true

    fun checkLoginAchievement(activity: Activity) {
        win(ofType(16), true, activity, null)
    }

    /** Wins the premium achievement if the player is premium; onDone runs when it has been shown (or at once). */
    fun checkPremiumAchievement(activity: Activity, show: Boolean, onDone: () -> Unit) {
        win(ofType(17), show, activity, onDone)
    }

    private fun catalogue(): List<CatalogueAchievement> = AchievementsManager.getAchievements().filterNotNull()

    private fun ofType(type: Int) = AchievementsManager.getAchievementsForType(type).filterNotNull().filter { reached(it) }

    private fun isWon(a: CatalogueAchievement) = AchievementsManager.getUserAchievements().contains(a.id)

    private fun toAchievement(a: CatalogueAchievement) = Achievement(a.id.toLong()).apply {
        description = a.getDescription()
        imageName = a.imageName ?: ""
    }

    /** Whether the player has reached it and not won it yet; the type says what is counted. */
    private fun reached(a: CatalogueAchievement): Boolean {
        if (isWon(a)) return false
        val stats = App.user.stats
        val count = when (a.type) {
            1 -> stats.totalGames
            2 -> stats.totalGamesPerfect
            3 -> stats.totalMultiplayerWins + stats.totalMultiplayerDraws + stats.totalMultiplayerLosses
            4 -> stats.totalMultiplayerWins
            5 -> stats.totalQuestionsCorrect
            6 -> stats.totalLostFirstQuestion
            7 -> stats.totalLostLastQuestion
            // Right answers in the categories 1 (geography) to 6 (sport)
            in 8..13 -> App.user.getStat(a.type - 7L).totalQuestionsCorrect
            14 -> stats.totalSuggestedQuestions
            15 -> stats.totalTimeGamesPerfect
            16 -> return PreferencesManager.hasLogin()
            17 -> return PreferencesManager.isPremium()
            18 -> stats.totalPodiumFirstPlace
            19 -> stats.totalPodiumSecondPlace
            20 -> stats.totalPodiumThirdPlace
            21 -> stats.score
            22 -> stats.totalRatedQuestions
            else -> return false
        }
        return count >= a.value
    }

    /** Keeps them won; of several of a type, only the highest is shown. */
    private fun win(won: List<CatalogueAchievement>, show: Boolean, activity: Activity, onDone: (() -> Unit)?) {
        won.forEach {
            AchievementsManager.getUserAchievements().add(it.id)
            AppPreferencesManager.unlockedAchievement(it.id)
        }
        val queue = if (!show) ArrayList() else
            won.groupBy { it.type }.values.map { it.maxByOrNull { a -> a.value }!! }.map { toAchievement(it) }.toMutableList()
        showNext(queue, activity, won.isNotEmpty(), onDone)
    }

    private fun showNext(queue: MutableList<Achievement>, activity: Activity, success: Boolean, onDone: (() -> Unit)?) {
        if (queue.isEmpty() || activity.isFinishing) {
            onDone?.invoke()
            val listener = delegate
            delegate = null
            listener?.onAchievementCheckEnded(success)
            return
        }
        val dialog = AchievementDialog(activity, queue.removeAt(0), true, true)
        dialog.callback = Runnable { showNext(queue, activity, success, onDone) }
        dialog.showDialog(activity)
    }
}
