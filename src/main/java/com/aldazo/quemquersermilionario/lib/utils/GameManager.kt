/*
 * Keeps the state of one quiz game in a single shared object and moves it from start to saved
 * result. initGame (or setGame for a multiplayer game) must run first: it sets up the question
 * lists that the other methods use with `!!`. getCurrentQuestion then loads one question per level
 * from the database, switchQuestion replaces the current one, and questionEnded records each
 * result in answeredQuestions and in per-category counts in questionsJSON. endTheGame folds
 * switched questions into the answered ones and saves the game. The time-trial clock is kept in
 * preferences rather than here, and the remaining helpers map category and level numbers to
 * resources.
 */
package com.aldazo.quemquersermilionario.lib.utils

import android.app.Activity
import android.content.Intent
import android.util.SparseArray
import com.crashlytics.android.Crashlytics
import com.aldazo.quemquersermilionario.lib.QuestionActivity
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Game
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Question
import com.aldazo.quemquersermilionario.lib.popup.GameModeDialog
import com.aldazo.quemquersermilionario.lib.popup.RemoveAdsDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.networks.WMSuperAd
import com.synotor.wmanalytics.WMAnalyticsManager
import com.synotor.wmcrosspromotion.CPManager
import org.json.JSONArray
import org.json.JSONObject

object GameManager {

    /**
     * resetGame sets these four counters back to 0; nothing in this object reads or raises them.
     */
    var is5050Available = 0
    var isAudienceAvailable = 0
    var isPhoneAvailable = 0
    var isSwitchAvailable = 0

    /**
     * This is the absolute level index, not a list index. It starts at NUMBER_QUESTIONS_MAX -
     * NUMBER_QUESTIONS, so a game with fewer questions begins above the lowest levels, and
     * currentDifficulty is derived from it.
     */
    var currentQuestionIndex: Int = 0
    var currentScore: Long = 0

    /**
     * Only setGame assigns this.
     */
    var currentGame: Game? = null
        private set
    /**
     * Questions in play order, one per level reached. When an entry is switched, its mpId becomes
     * an index into switchedQuestions.
     */
    private var questions: ArrayList<Question>? = null
    /**
     * Replacement questions in the order switchQuestion picked them.
     */
    private var switchedQuestions: ArrayList<Question>? = null
    /**
     * Ids of every question fetched, switched ones included; endTheGame saves them with the game.
     */
    private var questionsIds: ArrayList<Long>? = null
    /**
     * One JSON object per category, with keys category, totalQuestions and totalQuestionsCorrect,
     * which questionEnded keeps up to date.
     */
    private var questionsJSON: JSONArray? = null
    /**
     * Played questions keyed by level index; endTheGame and setGame append switched questions
     * after the highest key.
     */
    var answeredQuestions: android.util.SparseArray<Question>? = null
        private set

    /**
     * resetGame refreshes this from preferences.
     */
    var canWatchVideoToContinue = true

    /**
     * Returns the question for the current level. It fetches a question only when the list has no
     * entry at that level yet, so repeated calls at the same level return the cached one.
     * switchedQuestions must be non-null (set by initGame or setGame), or the addAll below throws.
     */
    fun getCurrentQuestion(): Question {
        // Index of the current question within this game's question list
        val currentIndex = currentQuestionIndex - (Constants.NUMBER_QUESTIONS_MAX - Constants.NUMBER_QUESTIONS)

        // Exactly one question is appended per fetch, so this relies on being called once per
        // level, in order, leaving currentIndex equal to the list size.
        if ((questions == null)
                || (questions!!.size == 0)
                || (questions!!.size <= currentIndex)) {

            // initialize the questions array
            if (questions == null) {
                questions = ArrayList<Question>()
            }

            // initialize the questionsIds array
            if (questionsIds == null) {
                questionsIds = ArrayList<Long>()
            }

            // if we are forcing certain questions for debug it
            if (QuestionActivity.forceQuestions
                    && (QuestionActivity.questionsToForce.size != 0)
                    && currentIndex < QuestionActivity.questionsToForce.size) {
                // Forced questions are returned at once and skip the repetition check.
                val forcedQuestion = App.DB().getQuestion(QuestionActivity.questionsToForce[currentIndex],
                        currentGame != null && currentGame!!.amPlayer1())
                questions!!.add(forcedQuestion)
                questionsIds!!.add(forcedQuestion.id)
                return questions!![currentIndex]

                // build the list of questions to avoid repetition
            } else {

                // Exclusion list: every question already used or switched in this game, so the
                // database picks a fresh one.
                val tempQuestions = ArrayList<Question>(questions!!)

                tempQuestions.addAll(switchedQuestions!!)

                // In multiplayer, the game's own questions are excluded too, so a freshly drawn
                // question never repeats one of them.
                if (isMultiplayer) {
                    if (this.currentGame != null) {
                        tempQuestions.addAll(this.currentGame!!.questions)
                        tempQuestions.addAll(this.currentGame!!.switchQuestions)
                    }
                }

                var currentQuestion: Question?

                if (isMultiplayer && this.currentGame != null
                        && this.currentGame!!.questions.size > currentIndex) {

                    // The stored multiplayer question is reused so that both players face the same
                    // sequence.
                    currentQuestion = this.currentGame!!.questions[currentIndex]
                } else {
                    // currentDifficulty is 0-based, so 1 is added before querying. The last
                    // argument tells the database whether this device is player 1.
                    currentQuestion = App.DB().getQuestionNotIn(
                            currentDifficulty + 1,
                            PreferencesManager.getSelectedGameCategory(),
                            PreferencesManager.getRegion(),
                            tempQuestions,
                            (this.currentGame != null && this.currentGame!!.amPlayer1()))
                }

                // If the database finds no question, the `!!` here throws.
                questions!!.add(currentQuestion!!)
                questionsIds!!.add(currentQuestion.id)
            }
        }

        // After switchQuestion, the entry's mpId points into switchedQuestions, so the replacement
        // is returned in its place.
        if (questions!![currentIndex].isSwitchQuestion)
            return switchedQuestions!![questions!![currentIndex].mpId!!.toInt()]
        else
            return questions!![currentIndex]
    }

    /**
     * Integer division groups levels. For example, with 5 questions per difficulty, indexes 0–4
     * give 0 and indexes 5–9 give 1.
     */
    val currentDifficulty: Int
        get() = currentQuestionIndex / Constants.NUMBER_QUESTIONS_BY_DIFFICULTY

    val isTimeTrial: Boolean
        get() = PreferencesManager.getSelectedGameMode() == GameModeDialog.MODE_TIME_TRIAL

    val isMultiplayer: Boolean
        get() = PreferencesManager.getSelectedGameMode() == GameModeDialog.MODE_MULTIPLAYER

    /**
     * Total time-trial time stored in preferences; it is 0 when nothing has been saved.
     */
    val currentTime: Long
        get() = PreferencesManager.getSavedValue<Long>("user_prefs_total_game_time", 0L)!!

    /**
     * Starts a single-player game. resetGame first clears everything to null, then fresh empty
     * collections are created. That must happen before QuestionActivity starts, because the
     * question methods dereference these collections.
     */
    fun initGame(activity: Activity) {
        // clear the previous game if some
        this.resetGame()

        this.questions = ArrayList<Question>()
        this.questionsIds = ArrayList<Long>()
        this.questionsJSON = JSONArray()
        this.answeredQuestions = android.util.SparseArray<Question>()
        this.switchedQuestions = ArrayList<Question>()

        // The premium flag is passed to the ad manager before ads load, and full-screen ads load
        // only for non-premium users.
        WMAdManager.setPremium(PreferencesManager.isPremium())

        if (!PreferencesManager.isPremium())
            WMAdManager.loadFullScreenAds(activity, WMSuperAd.WMAdsLocation.FullScreenDefault)

        // set currentQuestionIndex depending if is hard or not game
        this.currentQuestionIndex = Constants.NUMBER_QUESTIONS_MAX - Constants.NUMBER_QUESTIONS

        //clear the last score data
        this.currentScore = 0L

        // if there are questions in memory clear them
        this.answeredQuestions = SparseArray()

        // Label for the analytics level-start event; any mode not matched below is logged as
        // "unknown".
        var mode = "unknown"

        if (PreferencesManager.getSelectedGameMode() == GameModeDialog.MODE_MULTIPLAYER)
            mode = "Multiplayer"
        else if (PreferencesManager.getSelectedGameMode() == GameModeDialog.MODE_NORMAL)
            mode = "Normal"
        else if (PreferencesManager.getSelectedGameMode() == GameModeDialog.MODE_TIME_TRIAL)
            mode = "TimeTrial"
        else if (PreferencesManager.getSelectedGameMode() == GameModeDialog.MODE_CATEGORIES)
            mode = "Categories - " + getTitleKeyForCategory(PreferencesManager.getSelectedGameCategory())

        WMAnalyticsManager.logLevelStart(mode, activity.localClassName, null)

        // if it is a TimeTrial initialize the timer
        if (isTimeTrial) {
            this.initializeTimer()
        }

        // go to the first question
        activity.startActivity(
                Intent(activity, QuestionActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * Replaces the current question. It picks a question not yet used in this game and records it
     * in switchedQuestions and questionsIds. It then marks the current list entry as switched,
     * pointing at the replacement, and closes the old question as not answered right.
     */
    fun switchQuestion() {
        // check the current question and get a new one that is not in
        if ((questions == null)) {
            questions = ArrayList<Question>()
        }

        // initialize the questionsIds array
        if (questionsIds == null) {
            questionsIds = ArrayList<Long>()
        }

        // build the list of questions
        val tempQuestions = ArrayList<Question>(questions!!)

        if (switchedQuestions == null) {
            switchedQuestions = ArrayList<Question>()
        }

        tempQuestions.addAll(switchedQuestions!!)

        if (this.isMultiplayer) {
            if (this.currentGame != null) {
                tempQuestions.addAll(this.currentGame!!.questions)
                tempQuestions.addAll(this.currentGame!!.switchQuestions)
            }
        }

        var tempQuestion: Question?

        if (this.isMultiplayer && this.currentGame != null
                && this.currentGame!!.switchQuestions.size > switchedQuestions!!.size) {
            tempQuestion = this.currentGame!!.switchQuestions[switchedQuestions!!.size]
        } else {
            tempQuestion = App.DB().getQuestionNotIn(currentDifficulty + 1,
                    PreferencesManager.getSelectedGameCategory(),
                    PreferencesManager.getRegion(),
                    tempQuestions,
                    this.currentGame != null && this.currentGame!!.amPlayer1())
        }

        // If no question was found, the query is retried once with the same arguments. If it still
        // returns null, context is logged to Crashlytics, and the `!!` on the add below then
        // throws.
        if (tempQuestion == null) {
            tempQuestion = App.DB().getQuestionNotIn(currentDifficulty + 1,
                    PreferencesManager.getSelectedGameCategory(),
                    PreferencesManager.getRegion(), tempQuestions,
                    this.currentGame != null && this.currentGame!!.amPlayer1())

            if (tempQuestion == null) {
                try {
                    Crashlytics.log("Question still null.")
                    Crashlytics.log("Question Diff: " + (currentDifficulty + 1))
                    Crashlytics.log("Question Category: " + PreferencesManager.getSelectedGameCategory())
                    Crashlytics.log("Question Region: " + PreferencesManager.getRegion())
                    Crashlytics.log("Question tempQuestions: " + tempQuestions.toString())
                    Crashlytics.log("Question currentGame: " + if (isMultiplayer) "MultiPlayer" else "Single")
                } catch (_: Exception){}
            }

            // drop null entries from the switched questions
            try {
                if (switchedQuestions == null) {
                    switchedQuestions = ArrayList<Question>()
                }
                val iterator = switchedQuestions!!.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next() == null)
                        iterator.remove()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // add to the switchedQuestions
        this.switchedQuestions!!.add(tempQuestion!!)
        this.questionsIds!!.add(tempQuestion!!.id)

        // change the current question and then skip it
        if (questions != null && questions!!.size != 0) {

            // Here currentQuestionIndex is used against the list size and clamped to the last
            // entry. For example, with 3 questions and index 5, entry 2 is swapped.
            val questionToSwapIndex = if (this.currentQuestionIndex >= questions!!.size) {
                questions!!.size - 1
            } else {
                this.currentQuestionIndex
            }

            val questionToSwap = questions!![questionToSwapIndex]

            // The replacement inherits the old entry's mpId and is marked as a switch question.
            tempQuestion.mpId = questionToSwap!!.mpId
            tempQuestion.setLast(true)
            tempQuestion.isSwitchQuestion = true

            if (questionToSwap != null) {
                questionToSwap!!.isSwitchQuestion = true
                // The old entry now points at its replacement, which getCurrentQuestion follows.
                questionToSwap!!.mpId = this.switchedQuestions!!.size - 1L
                questionToSwap!!.setResult(-2)
            }

            // The swapped question is counted as not right in its category tally and stored in
            // answeredQuestions under currentQuestionIndex.
            questionEnded(questionToSwap, false)
        }
    }

    /**
     * Closes the game: it merges switched questions into answeredQuestions, copies the lists into
     * a multiplayer game, checks records and saves a game row. answeredQuestions must be non-null.
     */
    fun endTheGame(save: Boolean) {

        // Switched questions are appended after the answered ones, under keys continuing from the
        // highest key in use.
        if (switchedQuestions != null && switchedQuestions!!.size > 0) {
            // For example, with keys 3, 4 and 5 in use and two switched questions, those go under
            // 6 and 7; if the array is empty, they start at 0.
            var index = if (answeredQuestions!!.size() > 0) answeredQuestions!!.keyAt(answeredQuestions!!.size() - 1) + 1 else 0

            for (i in switchedQuestions!!.indices) {
                answeredQuestions!!.put(index, switchedQuestions!![i])
                index++
            }
        }

        if (isMultiplayer) {
            if (this.currentGame != null) {
                // The game object gets the lists as played, including switched questions.
                this.currentGame!!.questions = this.questions
                this.currentGame!!.switchQuestions = this.switchedQuestions
            }
        }

        Stats.checkRecords(isTimeTrial)

        CPManager.didPlay()
        if (!PreferencesManager.isPremium())
            RemoveAdsDialog.setShouldTryShow(true)

        // Totals are summed across the per-category objects. For example, geography at 2/1 and
        // history at 3/2 gives 5 total and 3 correct.
        var correctQuestions = 0L
        var totalQuestions = 0L
        for (i in 0 until this.questionsJSON!!.length()) {
            val question = this.questionsJSON!!.getJSONObject(i)
            totalQuestions += question.getLong("totalQuestions")
            correctQuestions += question.getLong("totalQuestionsCorrect")
        }

        // Saves the score, totals, category breakdown, question ids and the stored time-trial
        // best, tagged with whether this was a time trial.
        App.DB().createGame(PreferencesManager.getUserId(), PreferencesManager.getSelectedGameCategory().toLong(), currentScore, totalQuestions, correctQuestions, questionsJSON, questionsIds, PreferencesManager.getUserTime(), PreferencesManager.getUserTimeBestScore(), isTimeTrial, "")
    }

    /**
     * Maps a category number to a color; -2 is the aggregated category, and any unlisted number
     * falls back to the all-categories color.
     */
    fun getBackgroundColorForCategory(category: Int): Int {
        var tempResource = R.color.categoryAllColor

        when (category) {
            -2 -> tempResource = R.color.categoryAggregatedColor
            1 -> tempResource = R.color.categoryGeographyColor
            2 -> tempResource = R.color.categoryEntertainmentColor
            3 -> tempResource = R.color.categoryHistoryColor
            4 -> tempResource = R.color.categoryArtAndLiteratureColor
            5 -> tempResource = R.color.categoryScienceAndNatureColor
            6 -> tempResource = R.color.categorySportAndLeisureColor
        }

        return App.myResources.getColor(tempResource)
    }

    /**
     * Records the result of one question. Replacement questions are not stored in
     * answeredQuestions, because endTheGame appends them separately. The category tally is updated
     * in every case where the question and questionsJSON are non-null.
     */
    fun questionEnded(question: Question?, wasRight: Boolean) {
        if (question != null) {

            if (switchedQuestions == null || !switchedQuestions!!.contains(question))
                this.answeredQuestions!!.put(this.currentQuestionIndex, question)
        }

        // questionsJSON is null after resetGame until initGame runs, so no tally is kept in that
        // window.
        if (questionsJSON == null || question == null)
            return

        val categoryId = question.category

        // There is at most one object per category, because a new one is added only when no match
        // exists. For example, two geography questions with one right gives totalQuestions 2 and
        // totalQuestionsCorrect 1.
        val categoryNow = (0 until questionsJSON!!.length()).map { questionsJSON!!.getJSONObject(it) }.firstOrNull { it.getInt("category") == categoryId }

        if (categoryNow == null) {

            val questionData = JSONObject()

            questionData.put("category", categoryId)
            questionData.put("totalQuestions", 1L)
            questionData.put("totalQuestionsCorrect", if (wasRight) 1L else 0L)

            questionsJSON!!.put(questionData)

        } else {

            categoryNow.put("totalQuestions", categoryNow.getLong("totalQuestions") + 1)
            categoryNow.put("totalQuestionsCorrect", categoryNow.getLong("totalQuestionsCorrect") + if (wasRight) 1 else 0)

        }
    }

    /**
     * Sets the active multiplayer game. With lock set, it adopts the game's questions and switch
     * questions and fills answeredQuestions from them; it always returns false.
     */
    fun setGame(item: Game, lock: Boolean): Boolean {
        this.currentGame = item

        if (lock && this.currentGame != null) {
            this.questions = this.currentGame!!.questions

            this.answeredQuestions = android.util.SparseArray<Question>()

            for (i in this.questions!!.indices) {
                this.answeredQuestions!!.put(i, this.questions!![i])
            }

            this.switchedQuestions = this.currentGame!!.switchQuestions
            for (i in this.switchedQuestions!!.indices) {
                // The keys so far run 0..n-1 with no gaps, so size() is the next free key, placing
                // switched questions after the answered ones.
                answeredQuestions!!.put(answeredQuestions!!.size(), switchedQuestions!![i])
            }
        }

        return false
    }

    /**
     * Puts the level back at its starting index, zeroes the score, the timer and the lifeline
     * counters, and sets every question collection to null. initGame or setGame must run before
     * the question methods are used again.
     */
    fun resetGame() {

        // set currentQuestionIndex depending if is hard or not game
        this.currentQuestionIndex = Constants.NUMBER_QUESTIONS_MAX - Constants.NUMBER_QUESTIONS

        // clear the last score data
        this.currentScore = 0L

        // initialize the timer
        this.initializeTimer()

        // reset dicas
        is5050Available = 0
        isAudienceAvailable = 0
        isPhoneAvailable = 0
        isSwitchAvailable = 0

        // reset the questions
        this.questions = null
        this.questionsIds = null
        this.questionsJSON = null
        this.answeredQuestions = null
        this.switchedQuestions = null

        this.canWatchVideoToContinue = PreferencesManager.canAskToWatchVideo()
    }

    /**
     * Reads the stored user score and formats it either for display or in its plain form.
     */
    fun getScore(display: Boolean): String {
        val tempScore = PreferencesManager.getUserScore()

        var score: String

        if (display) {
            score = Utils.normalizeScoreForDisplay(tempScore)
        } else {
            score = Utils.normalizeScore(tempScore)
        }

        return score
    }

    fun initializeTimer() {
        // reset the total game time to zero
        PreferencesManager.saveValue("user_prefs_total_game_time", 0L)
    }

    /**
     * Adds the elapsed time to the stored total, so the total accumulates across calls.
     */
    fun updateTimer(time: Long) {

        val newTime = this.currentTime + time

        PreferencesManager.saveValue("user_prefs_total_game_time", newTime)
    }

    /**
     * Saves a new time-trial best when the score beats the stored best, or when no best time
     * exists yet (-1). It also saves when the score ties the best and the time is shorter. For
     * example, a best of 1000 points in 120 and a new run of 1000 in 90 replaces it.
     */
    fun endTimer(score: Long) {
        val time = this.currentTime

        if (time <= 0L)
            return

        val bestScoreTimeTrial = PreferencesManager.getUserTimeBestScore()
        val bestTimeTimeTrial = PreferencesManager.getUserTime()

        val isScoreBetter = score > bestScoreTimeTrial
        val isTimeBetter = bestTimeTimeTrial == -1L || score == bestScoreTimeTrial && time < bestTimeTimeTrial

        if (time <= 0 || !isScoreBetter && !isTimeBetter)
            return

        PreferencesManager.setUserTime(time)
        PreferencesManager.setUserTimeBestScore(score)
    }

    /**
     * Looks up the score string for levels 1–15 in localized resources and parses it to a number;
     * any other level gives 0.
     */
    fun getScoreForLevel(level: Int): Long {
        val score: String = when (level) {
            1 -> App.getLocalizedString(R.string.levelScore1)
            2 -> App.getLocalizedString(R.string.levelScore2)
            3 -> App.getLocalizedString(R.string.levelScore3)
            4 -> App.getLocalizedString(R.string.levelScore4)
            5 -> App.getLocalizedString(R.string.levelScore5)
            6 -> App.getLocalizedString(R.string.levelScore6)
            7 -> App.getLocalizedString(R.string.levelScore7)
            8 -> App.getLocalizedString(R.string.levelScore8)
            9 -> App.getLocalizedString(R.string.levelScore9)
            10 -> App.getLocalizedString(R.string.levelScore10)
            11 -> App.getLocalizedString(R.string.levelScore11)
            12 -> App.getLocalizedString(R.string.levelScore12)
            13 -> App.getLocalizedString(R.string.levelScore13)
            14 -> App.getLocalizedString(R.string.levelScore14)
            15 -> App.getLocalizedString(R.string.levelScore15)
            else -> "0"
        }

        return Utils.cleanLongNumber(score)
    }

    /**
     * Category icon; unknown categories get the launcher icon.
     */
    fun getImageForCategory(category: Int): Int {
        var tempResource = R.drawable.ic_launcher

        when (category) {
            -2 -> tempResource = R.drawable.icn_category_accumulated
            1 -> tempResource = R.drawable.icn_category_geography
            2 -> tempResource = R.drawable.icn_category_entertainment
            3 -> tempResource = R.drawable.icn_category_history
            4 -> tempResource = R.drawable.icn_category_art_and_literature
            5 -> tempResource = R.drawable.icn_category_science_and_nature
            6 -> tempResource = R.drawable.icn_category_sport_and_leisure
        }

        return tempResource
    }

    /**
     * Inverse lookup that needs an exact match of a level's score; for example, 150 gives 0.
     */
    fun getLevelForScore(score: Int): Int {
        when (score) {
            100 -> return 1
            200 -> return 2
            300 -> return 3
            500 -> return 4
            1000 -> return 5
            2000 -> return 6
            4000 -> return 7
            8000 -> return 8
            16000 -> return 9
            32000 -> return 10
            64000 -> return 11
            125000 -> return 12
            250000 -> return 13
            500000 -> return 14
            1000000 -> return 15
            else -> return 0
        }
    }

    /**
     * String resource for a category title; unknown categories get missingString.
     */
    fun getTitleIdForCategory(category: Int): Int {
        var titleId = R.string.missingString
        when (category) {
            -2 -> titleId = R.string.accumuldated
            1 -> titleId = R.string.geography
            2 -> titleId = R.string.entertainment
            3 -> titleId = R.string.history
            4 -> titleId = R.string.artAndLiterature
            5 -> titleId = R.string.scienceAndNature
            6 -> titleId = R.string.sportAndLeisure
        }
        return titleId
    }

    /**
     * Plain key used in initGame's analytics label; unknown categories give "all".
     */
    fun getTitleKeyForCategory(category: Int): String {
        return when (category) {
            -2 -> "accumulated"
            1 -> "geography"
            2 -> "entertainment"
            3 -> "history"
            4 -> "artAndLiterature"
            5 -> "scienceAndNature"
            6 -> "sportsAndLeisure"
            else -> "all"
        }
    }
}
