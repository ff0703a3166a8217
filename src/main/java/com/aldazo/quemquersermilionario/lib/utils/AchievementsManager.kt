/*
 * Works out which achievements the user has unlocked by comparing game counters with each
 * achievement's threshold, and shows newly unlocked ones in popups, one at a time. Unlocked ids
 * are cached from PreferencesManager in userAchievements, and the catalogue is cached from App.DB
 * in appAchievements. The check methods fill the shared newAchievements queue and the display
 * flags, then call showAchievements, which opens a dialog for the first queued item. When that
 * dialog closes, the dialog calls back into the singleton, which shows the next item, until the
 * queue is empty and the registered delegate is told once and then cleared.
 */
package com.aldazo.quemquersermilionario.lib.utils

import android.app.Activity
import android.content.Context
import android.util.SparseArray

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.objetos.Achievement
import com.aldazo.quemquersermilionario.lib.popup.AchievementDialog

/**
 * Only used as the AchievementDialog delegate. All state and logic live in the companion, so a
 * dialog's callbacks reach the same shared queue and flags.
 */
class AchievementsManager private constructor() : AchievementDialog.AchievementDialogDelegate {
    /**
     * Forwards the manager delegate's activity, and is null when no delegate is set, including
     * after it has been cleared.
     */
    override val activityContext: Activity? get() {
        return delegate?.activityContext
    }

    /**
     * Each dialog close pulls the next queued achievement, which chains the popups until
     * newAchievements runs out.
     */
    override fun onAchievementDialogClose(context: Context?) {
        showAchievements(context)
    }

    override fun onClose() {}

    override fun onOptionChosen(option: Int) {}

    /**
     * Set with setDelegate before a check call. It is notified at most once per round, because
     * every place that notifies it also sets it to null.
     */
    interface AchievementManagerDelegate {
        fun onAchievementManagerAllPopUpsClosed()
        val activityContext: Activity?
    }

    companion object {
        /**
         * The instance handed to every AchievementDialog as its delegate.
         */
        private val instance = AchievementsManager()
        /**
         * Ids of unlocked achievements, read lazily. Check methods add to this same list in place,
         * so memory stays in step with what they save.
         */
        private var userAchievements: ArrayList<Int>? = null
        private var appAchievements: ArrayList<Achievement?>? = null
        /**
         * Popup queue that showAchievements consumes from the front. Each check method replaces it
         * rather than appending to it.
         */
        private var newAchievements: ArrayList<Achievement?>? = null
        private var achievementDialog: AchievementDialog? = null
        private var delegate: AchievementManagerDelegate? = null
        /**
         * Both flags are passed to every dialog built while the current queue drains.
         */
        private var didUnlockAchievement = false
        private var showShare = false
        fun init() {
            getAchievements()
        }

        @JvmOverloads
        fun getUserAchievements(reload: Boolean = false): ArrayList<Int> {
            // Rebuilds the cache on first use, or when reload is set. A parse failure keeps the
            // ids read before the bad entry.
            if (userAchievements == null || reload) {
                userAchievements = ArrayList()
                val arr = PreferencesManager.getUserAchievements()
                if (arr != null) {
                    try {
                        for (i in 0 until arr.length()) {
                            userAchievements!!.add(arr.getInt(i))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return userAchievements!!
        }

        fun getAchievements(): ArrayList<Achievement?> {
            // An empty list counts as not loaded, so the database is queried again next time.
            if (appAchievements == null || appAchievements!!.size == 0) {
                appAchievements = App.DB().achievements
                for (a in appAchievements!!) {
                    a!!.loadImage(App.context)
                }
            }
            return appAchievements!!
        }

        /**
         * A linear contains per achievement, which is fine for small id lists.
         */
        fun getAchievementsNotIn(ids: ArrayList<Int>): ArrayList<Achievement?> {
            val result = ArrayList<Achievement?>()
            for (a in getAchievements()) {
                if (!ids.contains(a!!.id)) {
                    result.add(a)
                }
            }
            return result
        }

        fun getAchievementsForType(type: Int): ArrayList<Achievement?> {
            val result = ArrayList<Achievement?>()
            for (a in getAchievements()) {
                if (a!!.type == type) result.add(a)
            }
            return result
        }

        fun getAchievementForType(type: Int): Achievement? {
            val achievementsForType = getAchievementsForType(type)
            // The first match in database order. Other methods use this for single-achievement
            // types such as 16 and 17.
            return if (achievementsForType.size > 0) achievementsForType[0] else null
        }

        /**
         * Returns the unlocked type-21 achievement with the highest value. For example, with
         * values 100, 500 and 1000 where 100 and 500 are unlocked, it returns 500. With none
         * unlocked, it bases the result on the lowest-value one, here 100.
         */
        fun getUserScoreAchievement(): Achievement? {
            val arr = getAchievementsForType(21)
            var temp: Achievement? = null
            var min: Achievement? = null
            for (a in arr) {
                if (getUserAchievements().contains(a!!.id)) {
                    if (temp == null || a.value > temp!!.value) {
                        temp = a
                    }
                }
                if (min == null || min!!.value > a.value) {
                    min = a
                }
            }
            if (temp == null) {
                // The id is set on the object initWithAchievement returns, not on min. An id of -1
                // marks that no score achievement is unlocked.
                temp = Achievement.initWithAchievement(min!!)
                temp!!.id = -1
            }
            return temp
        }

        fun setDelegate(delegate: AchievementManagerDelegate?) {
            Companion.delegate = delegate
        }

        @JvmOverloads
        fun checkAchievements(activity: Activity, withTimeDelay: Boolean = false): Boolean {
            val arr = getUserAchievements()
            // When nothing is unlocked yet, every achievement is a candidate.
            val possibleAchs = if (arr.size == 0) getAchievements() else getAchievementsNotIn(arr)
            var newAchievements = ArrayList<Achievement?>()
            for (achievement in possibleAchs) {
                if (didUnlock(achievement!!)) {
                    achievement!!.unlocked = true
                    newAchievements.add(achievement!!)
                    // arr is the cached list itself, so getUserAchievements sees the new id before
                    // it is saved.
                    arr.add(achievement!!.id)
                }
            }
            if (newAchievements.size > 0) {
                // Every unlocked id is saved, but only the highest-value achievement per type is
                // queued for display, so the user sees a single popup even if several tiers are
                // passed at once.
                newAchievements = removeDuplicates(newAchievements)
                didUnlockAchievement = true
                showShare = true
                Companion.newAchievements = newAchievements
                PreferencesManager.saveUserAchievements(arr)
                // With a delay, the queue is kept for a later showAchievements call, and the
                // delegate is released right away.
                if (!withTimeDelay) showAchievements(activity) else if (delegate != null) {
                    delegate!!.onAchievementManagerAllPopUpsClosed()
                    delegate = null
                }
                return true
            }
            // Nothing new was unlocked, so the delegate is released here instead of by the popups.
            if (Companion.delegate != null) Companion.delegate!!.onAchievementManagerAllPopUpsClosed()
            delegate = null
            return false
        }

        /**
         * Without a delay, it returns the new achievement for the caller to present, leaving the
         * flags unchanged. With a delay, it shows the popup itself and returns null. It also
         * returns null when the user is not premium or the achievement is already owned.
         */
        fun checkPremiumAchievement(activity: Activity, withTimeDelay: Boolean): Achievement? {
            if (PreferencesManager.isPremium()) {
                val a = getAchievementForType(17)
                if (a != null) {
                    if (!getUserAchievements().contains(a.id)) {
                        a.unlocked = true
                        newAchievements = ArrayList()
                        newAchievements!!.add(a)
                        getUserAchievements().add(a.id)
                        // Saves this single id, unlike checkAchievements, which saves the whole
                        // list.
                        PreferencesManager.unlockedAchievement(a.id)
                        if (!withTimeDelay) return a else {
                            didUnlockAchievement = true
                            showShare = true
                            showAchievements(activity)
                        }
                    }
                }
            }
            return null
        }

        fun checkLoginAchievement(activity: Activity) {
            val achievement = getAchievementForType(16)
            if (achievement != null) {
                // The type-16 check only tests PreferencesManager.hasLogin and ignores the
                // achievement's value.
                if (checkAchievementType16(achievement)) {
                    if (!getUserAchievements().contains(achievement.id)) {
                        achievement.unlocked = true
                        newAchievements = ArrayList()
                        newAchievements!!.add(achievement)
                        getUserAchievements().add(achievement.id)
                        PreferencesManager.unlockedAchievement(
                            achievement.id
                        )
                        didUnlockAchievement = true
                        showShare = true
                        showAchievements(activity)
                    }
                }
            }
        }

        fun checkSuggestedQuestionsAchievement(activity: Activity) {
            val arr = getAchievementsForType(14)
            // The queue is reset even when nothing unlocks, which drops anything still waiting to
            // be shown.
            newAchievements = ArrayList()
            for (a in arr) {
                if (!getUserAchievements().contains(a!!.id)) {
                    if (checkAchievementType14(a)) {
                        a.unlocked = true
                        newAchievements!!.add(a)
                        getUserAchievements().add(a.id)
                        PreferencesManager.unlockedAchievement(a.id)
                    }
                }
            }
            if (newAchievements!!.size > 0) {
                didUnlockAchievement = true
                showShare = true
                showAchievements(activity)
            }
        }

        /**
         * Same flow as checkSuggestedQuestionsAchievement, using type 22 and its counter.
         */
        fun checkRatedQuestionsAchievement(activity: Activity) {
            val arr = getAchievementsForType(22)
            newAchievements = ArrayList()
            for (a in arr) {
                if (!getUserAchievements().contains(a!!.id)) {
                    if (checkAchievementType22(a)) {
                        a.unlocked = true
                        newAchievements!!.add(a)
                        getUserAchievements().add(a.id)
                        PreferencesManager.unlockedAchievement(a.id)
                    }
                }
            }
            if (newAchievements!!.size > 0) {
                didUnlockAchievement = true
                showShare = true
                showAchievements(activity)
            }
        }


        // Dispatches by reflection to checkAchievementType<N> for the achievement's type
        private fun didUnlock(achievement: Achievement): Boolean {
            var result = false
            try {
                val methodName = "checkAchievementType" + achievement.type
                val params: Array<Class<*>?> = arrayOfNulls(1)
                params[0] = Achievement::class.java
                val m = Companion::class.java.getDeclaredMethod(methodName, *params)
                m.isAccessible = true
                val args = arrayOfNulls<Any>(1)
                args[0] = achievement
                // Invoked on the companion, which is where the check methods are declared.
                result = m.invoke(this, *args) as Boolean
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        /**
         * Queues an achievement just to view it. No unlock is recorded, and the share button
         * appears only if it is requested and the achievement is already unlocked. The caller then
         * calls showAchievements.
         */
        fun setAchievementToShow(achievement: Achievement, showShareButton: Boolean) {
            didUnlockAchievement = false
            showShare = showShareButton && achievement.unlocked
            newAchievements = ArrayList()
            newAchievements!!.add(achievement)
        }

        @JvmOverloads
        fun showAchievements(
            context: Context?,
            useWhiteStyle: Boolean = false,
            aX: Float = 0f,
            aY: Float = 0f,
            aWidth: Int = 0,
            aHeight: Int = 0
        ) {
            try {
                // Any open dialog is dismissed first, so at most one popup is shown. A failed
                // dismiss is ignored.
                if (achievementDialog != null) {
                    try {
                        achievementDialog!!.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    achievementDialog = null
                }
                if (newAchievements != null) {
                    if (newAchievements!!.size > 0 && context != null) {
                        // Takes the first queued item and removes it, so each achievement is shown
                        // once.
                        val a = newAchievements!!.iterator()
                            .next()
                        newAchievements!!.remove(a)
                        achievementDialog = AchievementDialog(
                            instance,
                            a,
                            didUnlockAchievement,
                            showShare,
                            context
                        )
                        (achievementDialog as AchievementDialog).setCancelable(true)
                        (achievementDialog as AchievementDialog).setCanceledOnTouchOutside(true)
                        (achievementDialog as AchievementDialog).showDialog(context as Activity?)
                        // Returning here keeps the delegate waiting until the last dialog has
                        // closed.
                        return
                    }
                }
                // Reached when the queue is null or empty, or when the context is null, which ends
                // the round.
                if (delegate != null) {
                    delegate!!.onAchievementManagerAllPopUpsClosed()
                    delegate = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Keeps one achievement per type, the one with the highest value, and ties keep the first
         * seen. For example, [type 5 value 100, type 5 value 500, type 8 value 10] becomes [type 5
         * value 500, type 8 value 10]. The input list is changed in place and returned.
         */
        private fun removeDuplicates(achievements: ArrayList<Achievement?>): ArrayList<Achievement?> {
            val map = SparseArray<Achievement>()
            for (a in achievements) {
                if (map[a!!.type] == null) {
                    map.put(a.type, a)
                } else if (map[a.type].id != a.id) {
                    val analyzed = map[a.type]
                    if (a.value > analyzed.value) {
                        map.put(a.type, a)
                    }
                }
            }
            // The second pass removes every entry that is not its type's winner, using the
            // iterator so removal during iteration is allowed.
            val it = achievements.iterator()
            while (it.hasNext()) {
                val a = it.next()
                if (map[a!!.type].id != a.id) {
                    it.remove()
                }
            }
            return achievements
        }

        /**
         * Each checkAchievementType<N> method unlocks when its counter reaches the achievement's
         * value, inclusive. For example, a value of 50 unlocks at 50 games.
         */
        private fun checkAchievementType1(achievement: Achievement): Boolean {
            return Stats.getGameTotal() >= achievement.value
        }

        private fun checkAchievementType2(achievement: Achievement): Boolean {
            return PreferencesManager.getUserWonOneMillion() >= achievement.value
        }

        private fun checkAchievementType3(achievement: Achievement): Boolean {
            return Stats.getMultiPlayerTotalChallenges() >= achievement.value
        }

        private fun checkAchievementType4(achievement: Achievement): Boolean {
            return Stats.getMultiPlayerWins() >= achievement.value
        }

        private fun checkAchievementType5(achievement: Achievement): Boolean {
            val total = Stats.getRightAnswersTotal()
            return total >= achievement.value
        }

        private fun checkAchievementType6(achievement: Achievement): Boolean {
            return PreferencesManager.getUserLostFirstQuestion() >= achievement.value
        }

        private fun checkAchievementType7(achievement: Achievement): Boolean {
            return PreferencesManager.getUserLostLastQuestion() >= achievement.value
        }

        private fun checkAchievementType8(achievement: Achievement): Boolean {
            // Types 8 to 13 use the same counter with arguments 1 to 6.
            return Stats.getRightAnswersTotal(1) >= achievement.value
        }

        private fun checkAchievementType9(achievement: Achievement): Boolean {
            return Stats.getRightAnswersTotal(2) >= achievement.value
        }

        private fun checkAchievementType10(achievement: Achievement): Boolean {
            return Stats.getRightAnswersTotal(3) >= achievement.value
        }

        private fun checkAchievementType11(achievement: Achievement): Boolean {
            return Stats.getRightAnswersTotal(4) >= achievement.value
        }

        private fun checkAchievementType12(achievement: Achievement): Boolean {
            return Stats.getRightAnswersTotal(5) >= achievement.value
        }

        private fun checkAchievementType13(achievement: Achievement): Boolean {
            return Stats.getRightAnswersTotal(6) >= achievement.value
        }

        private fun checkAchievementType14(achievement: Achievement): Boolean {
            return PreferencesManager.getUserSuggestedQuestions() >= achievement.value
        }

        private fun checkAchievementType15(achievement: Achievement): Boolean {
            return PreferencesManager.getUserWonOneMillionTimeTrial() >= achievement.value
        }

        /**
         * Types 16 and 17 are boolean checks that ignore value.
         */
        private fun checkAchievementType16(achievement: Achievement): Boolean {
            return PreferencesManager.hasLogin()
        }

        private fun checkAchievementType17(achievement: Achievement): Boolean {
            return PreferencesManager.isPremium()
        }

        private fun checkAchievementType18(achievement: Achievement): Boolean {
            return Stats.getPodiumFirstPlace() >= achievement.value
        }

        private fun checkAchievementType19(achievement: Achievement): Boolean {
            return Stats.getPodiumSecondPlace() >= achievement.value
        }

        private fun checkAchievementType20(achievement: Achievement): Boolean {
            return Stats.getPodiumThirdPlace() >= achievement.value
        }

        /**
         * getUserScoreAchievement ranks achievements of this type.
         */
        private fun checkAchievementType21(achievement: Achievement): Boolean {
            return PreferencesManager.getUserScore() >= achievement.value
        }

        /**
         * Driven by checkRatedQuestionsAchievement as well as the reflective dispatch.
         */
        private fun checkAchievementType22(achievement: Achievement): Boolean {
            return PreferencesManager.getUserRatedQuestions() >= achievement.value
        }
    }
}
