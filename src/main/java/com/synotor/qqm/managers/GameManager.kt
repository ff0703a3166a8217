/*
 * Tracks one quiz game of up to 15 questions at a time, in process-wide state: the difficulty and
 * category of each slot, the questions dealt, the answers given, score and streaks, lifelines, a
 * pausable timer and per-category tallies. init and initWithGame run innerInit on an IO coroutine.
 * innerInit either restores progress saved in preferences or generates difficulties and categories
 * and picks questions, from the local database or, in multiplayer mode, from the shared UserGame
 * in loadedGame. During play, currentQuestion, usedLifeline and endQuestion change that state, and
 * endTheGame folds the result into the user's stats and stores a finished game record. Most state
 * changes end with saveGame, which writes the whole state as JSON under one preference key so that
 * innerInit(true) can resume it later. Many getters call innerInit(true) first when isInited is
 * false.
 */
package com.synotor.qqm.managers

import android.app.Activity
import android.util.Log
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.managers.db.models.Question
import com.synotor.qqm.managers.parse.ChallengeManager
import com.synotor.qqm.managers.parse.ParseGame
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.managers.parse.UserGame
import com.synotor.qqm.supers.App
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.qqm.views.dialogs.GameModeDialog
import com.synotor.wmanalytics.WMAnalyticsManager
import java.util.Calendar
import java.util.Random
import kotlin.math.round
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONStringer
import pt.synotor.walkmebase.managers.AppReviewManager
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.colorForId
import pt.synotor.walkmebase.utils.localize

/** The games ended (and counted in the stats) since the app started. */
var numberOfGames = 0

/**
 * As a Kotlin object it has a single instance per process, so every screen reads and writes the
 * same game state; its init block runs once, on first access.
 */
object GameManager {

    /**
     * For each band of the player's level (below 5, 10, 15, 20, then above): how many of the 15
     * questions get difficulty 1, 2, 3, 4 and 5, in that order.
     */
    val DIFFICULTY_SETTINGS = arrayOf(
        intArrayOf(5, 4, 3, 2, 1),
        intArrayOf(4, 4, 3, 2, 2),
        intArrayOf(3, 4, 3, 3, 2),
        intArrayOf(3, 3, 3, 3, 3),
        intArrayOf(2, 3, 3, 3, 4)
    )

    /**
     * Maps a category id to its localized display name: 1 to 6 are the base categories and 7 to 9
     * the themed ones produced by innerCategory; 0 and any unknown id fall back to the
     * all-categories name.
     */
    fun nameForCategoryWithThemes(category: Int): String = when (category) {
        0 -> localize(R.string.allCategories)
        1 -> localize(R.string.geography)
        2 -> localize(R.string.entertainment)
        3 -> localize(R.string.history)
        4 -> localize(R.string.artAndLiterature)
        5 -> localize(R.string.scienceAndNature)
        6 -> localize(R.string.sport)
        7 -> localize(R.string.music)
        8 -> localize(R.string.movies)
        9 -> localize(R.string.football)
        else -> localize(R.string.allCategories)
    }

    /**
     * Same mapping as nameForCategoryWithThemes but returns fixed, locale-independent keys for
     * analytics; id 6 reports as "sportsAndLeisure" even though its display name is sport.
     */
    fun nameForCategoryWithThemesAnalytics(category: Int): String = when (category) {
        0 -> "all"
        1 -> "geography"
        2 -> "entertainment"
        3 -> "history"
        4 -> "artAndLiterature"
        5 -> "scienceAndNature"
        6 -> "sportsAndLeisure"
        7 -> "music"
        8 -> "movies"
        9 -> "football"
        else -> "all"
    }

    /**
     * Icon resource for each category id, with the all-categories icon for 0 and for any id
     * outside 1 to 9.
     */
    fun imageForCategory(category: Int): Int = when (category) {
        0 -> R.drawable.icn_cat_all
        1 -> R.drawable.icn_cat_geography
        2 -> R.drawable.icn_cat_entertainment
        3 -> R.drawable.icn_cat_history
        4 -> R.drawable.icn_cat_art
        5 -> R.drawable.icn_cat_science
        6 -> R.drawable.icn_cat_sport
        7 -> R.drawable.icn_cat_music
        8 -> R.drawable.icn_cat_movies
        9 -> R.drawable.icn_cat_football
        else -> R.drawable.icn_cat_all
    }

    /**
     * Picks a color resource per category id, with the light blue button color for 0 and unknown
     * ids, and returns what colorForId gives for it.
     */
    fun colorForCategory(category: Int): Int {
        val c = when (category) {
            0 -> R.color.lightBlueButtonColor
            1 -> R.color.categoryGeographyButtonColor
            2 -> R.color.categoryEntertainmentButtonColor
            3 -> R.color.categoryHistoryButtonColor
            4 -> R.color.categoryArtButtonColor
            5 -> R.color.categoryScienceButtonColor
            6 -> R.color.categorySportButtonColor
            7 -> R.color.categoryMusicButtonColor
            8 -> R.color.categoryMoviesButtonColor
            9 -> R.color.categoryFootballButtonColor
            else -> R.color.lightBlueButtonColor
        }
        return colorForId(c)
    }

    /**
     * Numbers of the themed quizzes the player has unlocked; lockedThemes reads the values 1, 2
     * and 3 as the music, movies and football themes. Loaded by the init block and written back by
     * unlockTheme.
     */
    val unlockedThemes: ArrayList<Int> = arrayListOf()

    /**
     * Runs once when the object is first used; the "[]" default means a first run starts with no
     * unlocked themes.
     */
    init {
        unlockedThemes.clear()
        val json = PreferencesManager.getSavedValue("[]", "level_manager_unlocked_themes_v2") as String
        val array = JSONArray(json)
        // A non-integer element stops the loop, and the numbers read before it stay in the list.
        try {
            for (i in 0 until array.length()) {
                unlockedThemes.add(array.getInt(i))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the database names of the themes still locked, mapping list position i to theme
     * number i + 1. Example: unlockedThemes = [2] leaves positions 0 and 2, so the music and
     * football names come back.
     */
    val lockedThemes: Array<String>
        get() {
            val themes = mutableListOf("themedQuiz_Trivial_Music", "themedQuiz_Trivial_Movies", "themedQuiz_Trivial_Football")
            return (0..2).filter { !unlockedThemes.contains(it + 1) }.map { themes[it] }.toTypedArray()
        }

    /**
     * Duplicates are ignored; otherwise the number is added and the full list is written again as
     * a JSON array under the same key the init block reads.
     */
    fun unlockTheme(theme: Int) {
        if (unlockedThemes.contains(theme)) return
        unlockedThemes.add(theme)

        val list = unlockedThemes
        val json = try {
            val j = JSONStringer().array()
            // The cast sends each number to JSONStringer's Object overload, so it is written as a
            // JSON number.
            list.forEach { j.value(it as Object) }
            j.endArray().toString()
        } catch (e: JSONException) {
            ""
        }
        PreferencesManager.saveValue(json, "level_manager_unlocked_themes_v2")
    }

    /**
     * Inverse of scoreForIndex for rungs 1 to 15: only an exact prize amount gives its rung, so
     * 32000 gives 10, while 0, 1500 or any other amount gives 0. endTheGame uses it to turn a
     * time-trial score into a level.
     */
    fun levelForScore(score: Long): Int = when (score) {
        100L -> 1
        200L -> 2
        300L -> 3
        500L -> 4
        1000L -> 5
        2000L -> 6
        4000L -> 7
        8000L -> 8
        16000L -> 9
        32000L -> 10
        64000L -> 11
        125000L -> 12
        250000L -> 13
        500000L -> 14
        1000000L -> 15
        else -> 0
    }

    /**
     * The prize ladder: index 0 (nothing answered yet) is 0, each correct answer moves one rung
     * up, and index 15 is 1000000. Any index outside 0 to 15 gives 0.
     */
    fun scoreForIndex(index: Int): Int = when (index) {
        0 -> 0
        1 -> 100
        2 -> 200
        3 -> 300
        4 -> 500
        5 -> 1000
        6 -> 2000
        7 -> 4000
        8 -> 8000
        9 -> 16000
        10 -> 32000
        11 -> 64000
        12 -> 125000
        13 -> 250000
        14 -> 500000
        15 -> 1000000
        else -> 0
    }

    /**
     * Gold is awarded only at the milestone rungs: 10 at 5, 20 at 10 and 30 at 15; every other
     * index gives 0.
     */
    fun goldForIndex(index: Int): Long = when (index) {
        5 -> 10
        10 -> 20
        15 -> 30
        else -> 0
    }

    /**
     * Index of the next question to show, which equals the number of questions answered so far;
     * endQuestion advances it, and currentCategory and currentQuestion read their slot with it.
     */
    var currentQuestionIndex = 0
    /**
     * Prize of the last correctly answered rung: a wrong answer leaves it unchanged, and
     * endTheGame may lower it to a guaranteed amount before counting it.
     */
    internal var score = 0L
    /**
     * Length of the current run of answers that earned points; any answer with no points resets it
     * to 0.
     */
    var currentSerie: Long = 0L
    /**
     * Longest run reached in this game; endTheGame compares it against the user's saved best
     * streaks.
     */
    var bestSerie: Long = 0L
    /**
     * Count of answers with positive points; endTheGame caps it at 15 before adding it to the
     * stats.
     */
    var correctQuestions: Long = 0L
    /**
     * Largest pointsEarned of any single answer in this game.
     */
    var bestQuestionScore: Long = 0L
    /**
     * Snapshot of the user's level when the game began, taken by innerInit or restored from saved
     * progress, so the level before the game stays available afterwards.
     */
    var previousLevel: Long = 0
    /**
     * Snapshot of the user's level points at the start of the game, handled the same way as
     * previousLevel.
     */
    var previousScore: Long = 0
    /**
     * innerInit sets this to 1 or to the saved value; saveGame stores it under "lives".
     */
    var lives = 1
    /**
     * Only code inside this object can change it: innerInit resets it to false or restores it from
     * saved progress.
     */
    var isRecord = false
        private set
    /**
     * Set by endTheGame and checked at its start, so a second call for the same game returns
     * without counting stats twice.
     */
    var hasEnded = false
    /**
     * Saved and restored under the "video" key; innerInit resets it to true.
     */
    var canWatchVideo = true
    /**
     * Set by init from its bonusMode argument; endTheGame skips all stat updates for bonus games,
     * and outside callers read it through isBonus(), which initializes first.
     */
    internal var isBonus = false
    /**
     * Per-category tallies as JSON objects with "category", "totalQuestions",
     * "totalQuestionsCorrect" and "totalQuestionsIncorrect"; endQuestion builds it, saveGame
     * stores it as "questionsStats", and endTheGame passes it to Game.createGame.
     */
    var questionJSON: JSONArray = JSONArray()

    // The heart lifeline is only available in multiplayer games
    var hasHeartLifeline = true
        get() = PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.MULTIPLAYER && field
    /**
     * Lifeline availability flags: usedLifeline clears them, innerInit resets them to true, and
     * saveGame persists each one.
     */
    var hasSwitchLifeline = true
    var hasAudienceLifeline = true
    var hasPhoneLifeline = true
    var has5050Lifeline = true
    /**
     * innerInit resets this flag and the next one to false for every new game.
     */
    var didUseHearLifeline = false
    var isHearLifelineActive = false
    /**
     * Records the argument of the last endTheGame call; a quit game keeps its score instead of
     * being reduced to a guaranteed amount.
     */
    var didQuit = false
    /**
     * usedLifeline and didUseLifeline each add one; the total is sent with multiplayer scores and
     * saved in the finished game record.
     */
    var lifelinesUsed = 0
    /**
     * Reported with the game result; innerInit resets it to false unless it restores a saved
     * value.
     */
    var watchedRewardVideo = false
    /**
     * Result of LoadingIndicator.test() when the game starts; init forces it to false for bonus
     * games, and it travels with the multiplayer scores and the saved game.
     */
    var hasInternet = false
    var hasLoadedAd = false

    /**
     * Shared game for multiplayer or challenge play; initWithGame sets it directly, and
     * getCurrentGame and getHasGame fetch it by the saved id when it is null.
     */
    var loadedGame: UserGame? = null

    /**
     * Lifeline codes: 0 heart, 1 switch, 2 audience, 3 phone, 4 fifty-fifty. Each clears its local
     * flag and, in a multiplayer game, also marks the lifeline as used under this player's key in
     * the shared game. Any other code only changes the count. Then the observer is notified and
     * the state is saved.
     */
    fun usedLifeline(lifeline: Int) {
        when (lifeline) {
            0 -> {
                hasHeartLifeline = false
                // getHasGame is true only in multiplayer mode and may block the calling thread
                // while it waits for the game to load.
                if (getHasGame()) {
                    loadedGame?.apply {
                        // amPlayer1 chooses between the player1 and player2 keys, so each player's
                        // lifelines are stored separately in the same shared game.
                        put(if (amPlayer1) "player1HasHeartLifeline" else "player2HasHeartLifeline", false)
                        saveGame()
                    }
                }
            }
            1 -> {
                hasSwitchLifeline = false
                if (getHasGame()) {
                    loadedGame?.apply {
                        put(if (amPlayer1) "player1HasSwitchLifeline" else "player2HasSwitchLifeline", false)
                        saveGame()
                    }
                }
            }
            2 -> {
                hasAudienceLifeline = false
                if (getHasGame()) {
                    loadedGame?.apply {
                        put(if (amPlayer1) "player1HasAudienceLifeline" else "player2HasAudienceLifeline", false)
                        saveGame()
                    }
                }
            }
            3 -> {
                hasPhoneLifeline = false
                if (getHasGame()) {
                    loadedGame?.apply {
                        put(if (amPlayer1) "player1HasPhoneLifeline" else "player2HasPhoneLifeline", false)
                        saveGame()
                    }
                }
            }
            4 -> {
                has5050Lifeline = false
                if (getHasGame()) {
                    loadedGame?.apply {
                        put(if (amPlayer1) "player1Has5050Lifeline" else "player2Has5050Lifeline", false)
                        saveGame()
                    }
                }
            }
        }
        // The count goes up for every call, including one with a code outside 0 to 4.
        lifelinesUsed++
        lifelineChangedObserver?.invoke()
        // Persists the cleared flag and the new count, so a resumed game cannot use the lifeline
        // again.
        saveGame()
    }

    /**
     * A selected category of -1 means mixed play, so the category forced for the current slot is
     * used instead. Example: categoriesToForce [3, 1, 5] at index 1 gives 1. When the index is
     * past the end of the list, -1 is returned.
     */
    val currentCategory: Int
        get() {
            // Lazy start: the first reader of an uninitialized manager resumes or generates a
            // game.
            if (!isInited) {
                innerInit(true)
            }
            var category = PreferencesManager.selectedGameCategory
            if (category == -1 && categoriesToForce.size > currentQuestionIndex) {
                category = categoriesToForce[currentQuestionIndex].toInt()
            }
            return category
        }

    /**
     * Reads the score after the same lazy initialization as the other getters.
     */
    fun getScore(): Long {
        if (!isInited) {
            innerInit(true)
        }
        return score
    }

    /**
     * One difficulty from 1 to 5 per question slot; in solo play generateDifficulties produces 15
     * entries in ascending order.
     */
    var difficulties = arrayListOf<Int>()
    /**
     * Category id to use for each question slot; generateCategories fills 15 entries in solo play
     * and one per shared question in multiplayer.
     */
    var categoriesToForce = arrayListOf<Long>()

    // 0 = not started, 1 = running, 2 = paused, 3 = ended
    var timerStatus = 0

    /**
     * Becomes true only at the end of a successful innerInit; when question generation fails it
     * stays false, so the next lazy getter runs innerInit again.
     */
    var isInited = false

    var isPlaying = false

    /**
     * Ids of the questions dealt, in play order. questionsDbs, questionsRealIds and
     * questionCategories run parallel to it, so index i in each refers to the same question.
     */
    var questions = arrayListOf<Long>()
    var questionsDbs = arrayListOf<String>()
    var questionsRealIds = arrayListOf<Long>()
    var questionCategories = arrayListOf<Long>()
    /**
     * One entry per answered question, true when the answer earned points; endTheGame uses it for
     * per-category correct counts.
     */
    var userAnswerBoolean = arrayListOf<Boolean>()
    /**
     * Answer text per answered question; an empty string stands for no answer and is recorded as
     * index -1.
     */
    var userAnswers = arrayListOf<String>()
    /**
     * Called after each usedLifeline so the screen can refresh; endTheGame clears it.
     */
    var lifelineChangedObserver: (() -> Unit)? = null

    /** getCurrentGame() as its other callers read it. */
    val currentGame: UserGame
        /**
         * The JvmName keeps this getter from clashing on the JVM with the getCurrentGame()
         * function declared just below.
         */
        @JvmName("currentGame") get() = getCurrentGame()

    /**
     * Fills loadedGame from the game id saved in preferences when needed, then polls every 500 ms,
     * at most 101 times (about 50 seconds), for another thread to set it. It blocks the calling
     * thread, and the final !! throws if the game is still missing.
     */
    fun getCurrentGame(): UserGame {
        if (loadedGame == null) {
            val gameId = PreferencesManager.getSavedValue("", "prefs_current_game_id") as String
            if (gameId != "") {
                loadedGame = ParseManager.gameForId(gameId)
            }
        }

        var counter = 0
        while (loadedGame == null && counter <= 100) {
            Thread.sleep(500L)
            counter++
        }
        return loadedGame!!
    }

    /**
     * Same loading and waiting as getCurrentGame, but only in multiplayer mode, and it reports
     * null as false instead of throwing; every other mode returns false at once without waiting.
     */
    fun getHasGame(): Boolean {
        if (PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.MULTIPLAYER) {
            if (loadedGame == null) {
                val gameId = PreferencesManager.getSavedValue("", "prefs_current_game_id") as String
                if (gameId != "") {
                    loadedGame = ParseManager.gameForId(gameId)
                }
            }

            var counter = 0
            while (loadedGame == null && counter <= 100) {
                Thread.sleep(500L)
                counter++
            }
            return loadedGame != null
        }
        return false
    }

    /**
     * In multiplayer the difficulties come from the shared game's questions. In solo play the
     * user's level picks a row of DIFFICULTY_SETTINGS. Example: level 7 uses [4, 4, 3, 2, 2],
     * which gives four 1s, four 2s, three 3s, two 4s and two 5s, 15 entries in all.
     */
    fun generateDifficulties() {
        difficulties.clear()

        if (getHasGame()) {
            for (question in getCurrentGame().questionsArray) {
                difficulties.add(question.difficulty)
            }
        } else {
            val level = App.user.currentLevel

            // The when below covers every level, so this starting value is always replaced.
            var selectedLevel = DIFFICULTY_SETTINGS[0]

            when {
                level < 5L -> selectedLevel = DIFFICULTY_SETTINGS[0]
                level < 10L -> selectedLevel = DIFFICULTY_SETTINGS[1]
                level < 15L -> selectedLevel = DIFFICULTY_SETTINGS[2]
                level < 20L -> selectedLevel = DIFFICULTY_SETTINGS[3]
                level >= 20L -> selectedLevel = DIFFICULTY_SETTINGS[4]
            }

            // Row position i becomes difficulty i + 1, so the first count in the row is the number
            // of difficulty-1 questions.
            var index = 0
            for (x in selectedLevel) {
                index++
                for (i in 0 until x) {
                    difficulties.add(index)
                }
            }
        }
    }

    /**
     * Three cases: a multiplayer game copies each shared question's real category; a selected
     * category fills all 15 slots with it; mixed play (-1) spreads the base categories 1 to 6 over
     * 15 slots, so themed categories 7 to 9 never appear there.
     */
    fun generateCategories() {
        if (getHasGame()) {
            categoriesToForce.clear()
            for (question in getCurrentGame().questionsArray) {
                categoriesToForce.add(question.realCategory.toLong())
            }
        } else {
            if (PreferencesManager.selectedGameCategory != -1) {
                categoriesToForce.clear()

                val categories = arrayListOf<Long>()
                val id = PreferencesManager.selectedGameCategory.toLong()
                for (i in 0 until 15) {
                    categories.add(id)
                }
                categoriesToForce.addAll(categories)
            } else {
                val tmpCategories = arrayListOf<Long>()

                val themes = arrayListOf<Long>()
                // Starts with one of each base category, shuffled, so the first six slots are all
                // different.
                for (i in 0 until 6) {
                    themes.add((i + 1).toLong())
                }
                themes.shuffle()
                for (i in 0 until 6) {
                    tmpCategories.add(themes[i])
                }

                // Each pass shuffles a copy of everything chosen so far and appends from it until
                // there are 15. Example: 6 after the first six slots, 12 after the first pass, and
                // after the second pass 3 more taken from a shuffle of those 12, giving 15.
                while (tmpCategories.size < 15) {
                    val tmpArray = ArrayList(tmpCategories)
                    tmpArray.shuffle()
                    // avoid the same category twice in a row across the shuffled batches
                    if (tmpArray.first() == tmpCategories.last()) {
                        val first = tmpArray.first()
                        // Picks a swap position from 1 to size - 1. With 6 items, 4 × a random
                        // value in [0, 1) + 1 rounds to 1 through 5, so position 0 is never
                        // chosen.
                        val rand = round((tmpArray.size - 1 - 1f) * Random().nextFloat() + 1f).toInt()
                        tmpArray[0] = tmpArray[rand]
                        tmpArray[rand] = first
                    }

                    // Appends from the shuffled copy, removing each item as it is used, and stops
                    // as soon as 15 slots are filled, even in the middle of a batch.
                    val iterator = tmpArray.iterator()
                    while (iterator.hasNext() && tmpCategories.size < 15) {
                        val item = iterator.next()
                        iterator.remove()
                        tmpCategories.add(item)
                    }
                }

                categoriesToForce.clear()
                categoriesToForce.addAll(tmpCategories)
            }
        }
    }

    /**
     * In multiplayer, the larger of the two players' answer counts; in other modes, the number of
     * questions answered here. endTheGame divides by it for the star rating.
     */
    val numberOfQuestions: Long
        get() {
            if (!isInited) {
                innerInit(true)
            }
            if (PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.MULTIPLAYER) {
                return Math.max(
                        getCurrentGame().myAnswers.size.toLong(),
                        getCurrentGame().opponentAnswers.size.toLong()
                )
            }
            return answers.size.toLong()
        }

    /** Whether the question at this index has an image or a sound. */
    fun hasImageTag(index: Int): Boolean =
        questions.getOrNull(index)?.let { App.DB().questionDao().getQuestion(it) }?.let { it.hasImage() || it.hasSound() } ?: false

    /** Whether the question at this index is of a themed (bonus) category: music, movies, football. */
    fun isCategoryBonus(index: Int): Boolean = (questionCategories.getOrNull(index) ?: 0L) > 6L

    /**
     * Initializes lazily, then returns the bonus flag set by init or restored from saved progress.
     */
    fun isBonus(): Boolean {
        if (!isInited) {
            innerInit(true)
        }
        return isBonus
    }

    /**
     * When the current slot has no question yet, one is fetched with the slot's difficulty and
     * category, passing the ids already dealt, and recorded in all four parallel lists before
     * saving. When the slot is filled, the stored id is turned back into a question object.
     */
    val currentQuestion: Question?
        get() {
            if (!isInited) {
                innerInit(true)
            }

            // Past the last slot the final difficulty is reused. Example: with 15 difficulties and
            // index 15, difficulties[14] is used.
            val difficulty = difficulties[if (currentQuestionIndex >= difficulties.size) difficulties.size - 1 else currentQuestionIndex]

            return if (questions.size <= currentQuestionIndex) {
                val question = App.DB().question(questions, difficulty, currentCategory, PreferencesManager.getLanguageShort(), PreferencesManager.canUseTextQuestions(), PreferencesManager.canUseImageQuestions(), PreferencesManager.canUseSongQuestions())
                // A question flagged isNull means none matched; it is returned without being
                // recorded, so the slot stays empty and the next read tries again.
                if (question.isNull) return question
                questions.add(question.id)

                questionsRealIds.add(question.originalId)
                questionsDbs.add(question.db)
                // innerCategory moves themed-database questions from category 2 to 7, 8 or 9, so
                // they are counted under their theme.
                questionCategories.add(innerCategory(question.realCategory, question.db))
                saveGame()
                question.also { dealtQuestion = it }
            } else {
                // In multiplayer, when the id matches, the shared game's own question object is
                // returned, the same object innerInit may have re-dealt, so both players see the
                // same answer order.
                if (getHasGame() && currentQuestionIndex < getCurrentGame().questionsArray.size && getCurrentGame().questionsArray[currentQuestionIndex].id == questions[currentQuestionIndex]) {
                    return getCurrentGame().questionsArray[currentQuestionIndex]
                }
                (dealtQuestion?.takeIf { it.id == questions[currentQuestionIndex] }
                    ?: App.DB().questionDao().getQuestion(questions[currentQuestionIndex])).also { dealtQuestion = it }
            }
        }

    /** The question shown: one object a question, so that its answers stay dealt as shown and hidden as the lifelines hid them. */
    private var dealtQuestion: Question? = null

    /**
     * From not started (0), running begins and the start and pause stamps are both set to now.
     * From paused (2), it behaves like gameTimeRestart. Running (1) and ended (3) are left as they
     * are.
     */
    fun gameTimeStarted() {
        when (timerStatus) {
            0 -> {
                timerStatus = 1
                val current = System.currentTimeMillis()
                PreferencesManager.saveValueLongNoEnc(current, "user_prefs_game_time_trial_pause")
                PreferencesManager.saveValueLongNoEnc(current, "user_prefs_game_time_trial_start")
            }
            2 -> {
                gameTimeRestart()
            }
        }
    }

    /**
     * Resumes only from paused. Example: started at 1000 and paused at 5000, resuming at 8000
     * moves the start to 8000 − 5000 + 1000 = 4000, so elapsed time is 4000 ms both at the pause
     * and at the resume. The pause stamp is set to the new start as well.
     */
    fun gameTimeRestart() {
        val status = timerStatus
        if (status != 2) return

        timerStatus = 1
        val current = System.currentTimeMillis()
        val lastPause = PreferencesManager.getSavedValueLongNoEnc(0L, "user_prefs_game_time_trial_pause")
        var lastStart = PreferencesManager.getSavedValueLongNoEnc(0L, "user_prefs_game_time_trial_start")
        if (status == 2) {
            // shift the start forward by the time spent paused
            lastStart = current - lastPause + lastStart
            PreferencesManager.saveValueLongNoEnc(lastStart, "user_prefs_game_time_trial_start")
            PreferencesManager.saveValueLongNoEnc(lastStart, "user_prefs_game_time_trial_pause")
        }
    }

    /**
     * Only a running timer can pause; the saved pause stamp freezes gameTimeElapsed until
     * gameTimeRestart shifts the start.
     */
    fun gameTimePaused() {
        if (timerStatus != 1) return

        timerStatus = 2
        PreferencesManager.saveValueLongNoEnc(System.currentTimeMillis(), "user_prefs_game_time_trial_pause")
    }

    /**
     * Milliseconds since the adjusted start, up to now when running, up to the pause stamp when
     * paused, and up to the end stamp when ended; a timer that has not started gives 0. Example:
     * start 4000 while running at 9000 gives 5000.
     */
    fun gameTimeElapsed(): Long {
        val lastStart = PreferencesManager.getSavedValueLongNoEnc(0L, "user_prefs_game_time_trial_start")
        val lastPause = PreferencesManager.getSavedValueLongNoEnc(0L, "user_prefs_game_time_trial_pause")
        val lastEnd = PreferencesManager.getSavedValueLongNoEnc(0L, "user_prefs_game_time_trial_end")
        val curTS = when (timerStatus) {
            1 -> System.currentTimeMillis()
            2 -> lastPause
            3 -> lastEnd
            else -> null
        } ?: return 0L

        return curTS - lastStart
    }

    /**
     * Records one answer: points above 0 count as correct, set the score to pointsEarned and
     * extend the streak; 0 points count as incorrect and reset the streak. Example: 1000 points on
     * the fifth question gives score 1000, and a wrong sixth answer leaves it at 1000 with the
     * streak at 0. A negative value is counted as neither correct nor incorrect.
     */
    fun endQuestion(questionNumber: Int, pointsEarned: Long, category: Long, answer: String, question: Question) {
        if (!isInited) {
            innerInit(true)
        }

        // The index moves before anything else, so currentQuestionIndex now equals the number of
        // answers given.
        currentQuestionIndex++

        userAnswers.add(answer)
        correctQuestions += if (pointsEarned > 0L) 1L else 0L
        score = if (pointsEarned > 0) pointsEarned else score
        currentSerie =  if (pointsEarned > 0L) currentSerie + 1L else 0L
        if (bestSerie < currentSerie) {
            bestSerie = currentSerie
        }

        try {
            // getJSONObject returns the stored objects themselves, so changing the one found below
            // updates questionJSON in place.
            val filteredList = (0 until questionJSON.length()).map {
                questionJSON.getJSONObject(it)
            }.toList()

            val obj = filteredList.find { item ->
                item.getLong("category") == category
            }

            if (obj == null) {
                val json = JSONObject()
                // The "category" value is read back with getLong to find this row on the next call.
                json.put("category", category)
                json.put("totalQuestions", 1L)
                json.put("totalQuestionsCorrect", if (pointsEarned > 0L) 1L else 0L)
                json.put("totalQuestionsIncorrect", if (pointsEarned == 0L) 1L else 0L)
                questionJSON.put(json)
            } else {
                obj.apply {
                    put("totalQuestions", getLong("totalQuestions") + 1L)
                    put("totalQuestionsCorrect", getLong("totalQuestionsCorrect") + (if (pointsEarned > 0L) 1L else 0L))
                    put("totalQuestionsIncorrect", getLong("totalQuestionsIncorrect") + (if (pointsEarned == 0L) 1L else 0L))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Each shared list grows only while it holds exactly questionNumber entries, so repeating
        // the call for the same question does not append twice.
        if (PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.MULTIPLAYER && getHasGame()) {
            var hasChanged = false

            val myAnswers = getCurrentGame().myAnswers
            val myTimes = getCurrentGame().myTimes
            // The score list is a mutable copy; all three updated lists reach the shared game
            // through updateGameScores.
            val myScores = getCurrentGame().myScoreList.toMutableList()

            if (myAnswers.size == questionNumber) {
                // The answer is stored as its index in the original answer order, with -1 when the
                // player gave no answer.
                myAnswers.add(if (answer.isEmpty()) -1 else question.getIndexForAnswerOriginal(answer))
                hasChanged = true
            }

            if (myTimes.size == questionNumber) {
                // Stores the total elapsed game time in milliseconds at this answer, not the time
                // spent on this question alone.
                myTimes.add(gameTimeElapsed().toFloat())
                hasChanged = true
            }

            if (myScores.size == questionNumber) {
                myScores.add(pointsEarned)
                hasChanged = true
            }

            if (hasChanged) {
                getCurrentGame().updateGameScores(myScores, myTimes, myAnswers, hasInternet, lifelinesUsed, watchedRewardVideo)
            }
        }

        userAnswerBoolean.add(pointsEarned > 0L)
        // Keeps the largest single award of the game for the best-question stat.
        bestQuestionScore = Math.max(bestQuestionScore, pointsEarned)

        // Persists the new index and answer, so a resumed game continues at the next question.
        saveGame()
    }

    /**
     * Lazily initializes, then exposes the list of correct and incorrect flags that endQuestion
     * appends to.
     */
    val answers: ArrayList<Boolean>
        get() {
            if (!isInited) {
                innerInit(true)
            }
            return this.userAnswerBoolean
        }

    /**
     * Runs on an IO coroutine, so the callback runs off the main thread. When bonusMode is true,
     * the game is marked as bonus and hasInternet is forced to false. When it is false, the game
     * is not a bonus game.
     */
    fun init(activity: Activity, newGame: Boolean, bonusMode: Boolean = true, multiplayerMode: Boolean = false, callback: (() -> Unit)? = null) {
        // innerInit runs first, so the bonus flag and connectivity value set after it replace any
        // it restored; the callback runs last, still on the IO thread.
        GlobalScope.launch(Dispatchers.IO) {
            innerInit(newGame)
            if (!bonusMode) {
                isBonus = false
                hasInternet = LoadingIndicator.test()
            } else {
                isBonus = true
                hasInternet = false
            }
            hasEnded = false

            callback?.invoke()
        }
    }

    /**
     * In multiplayer mode the opponent id is attached to the selected mode. Otherwise the
     * challenge is removed, and a game that already holds 15 scores, answers or times is refused
     * with false. Then the shared categories choose the selection, the id is saved, loadedGame is
     * set and init starts without resuming. It returns true before the callback fires.
     */
    fun initWithGame(activity: Activity, game: UserGame, source: String?, isChallenge: Boolean = true, isMultiplayer: Boolean = false, callback: ((Boolean) -> Unit)? = null): Boolean {
        if (isMultiplayer) {
            PreferencesManager.setSelectedGameMode(GameModeDialog.GameModeDialogAction.MULTIPLAYER.apply {
                extra = game.opponentId
            })
        } else {
            ChallengeManager.removeChallenge(game)
            // Any one of the three lists reaching 15 counts as already played, so the callback
            // gets false and no game starts.
            if (game.myScoreList.size == 15 || game.myAnswers.size == 15 || game.myTimes.size == 15) {
                callback?.invoke(false)
                return false
            }
        }

        val count = game.categories.length()
        // -10 means no category seen yet. Example: [3, 3, 3] selects 3, [3, 5] selects -1 (mixed),
        // and an empty array leaves the current selection unchanged.
        var lastCategory = -10
        for (i in 0 until count) {
            val category = game.categories.getInt(i)
            if (lastCategory == -10) {
                lastCategory = category
            } else if (category != lastCategory) {
                lastCategory = -1
                break
            }
        }
        if (lastCategory != -10) {
            PreferencesManager.setSelectedGameCategory(lastCategory)
        }

        if (!isMultiplayer) {
            var gameType = game.type
            if (!gameType.isNullOrBlank()) {
                // Upper-cases the first letter of the game type for the analytics level name; a
                // blank or null type is passed on as it is.
                gameType = gameType.capitalize()
            }
            WMAnalyticsManager.logLevelStart(gameType, source.orEmpty(), mapOf("category" to PreferencesManager.selectedGameCategory.toString()))
            WMAnalyticsManager.logCustomEventWithName("CategorySelected", mapOf("category" to PreferencesManager.selectedGameCategory.toString()))

            game.updateDBGame(false, LoadingIndicator.test(), 0, false)
        }
        game.getDbGame()

        // Storing the id lets getCurrentGame and getHasGame reload this game whenever loadedGame
        // is null.
        PreferencesManager.saveValue(game.id, "prefs_current_game_id")
        loadedGame = game
        // newGame = false skips saved progress, so innerInit generates a fresh game; isChallenge
        // is passed as bonusMode.
        init(activity, false, isChallenge, isMultiplayer) {
            callback?.invoke(true)
        }
        return true
    }

    /**
     * Only category 2 questions from the three themed databases are moved to 7, 8 or 9. Example:
     * (2, "themedQuiz_Trivial_Movies") gives 8, while category 2 from any other database stays 2.
     */
    internal fun innerCategory(category: Long, db: String): Long {
        if (category == 2L) {
            when (db) {
                "themedQuiz_Trivial_Music" -> return 7
                "themedQuiz_Trivial_Movies" -> return 8
                "themedQuiz_Trivial_Football" -> return 9
            }
        }
        return category
    }

    /**
     * Resets every field, then, when newGame is true and progress is saved, restores it. Otherwise
     * it generates difficulties, categories and questions. It returns false, without saving or
     * setting isInited, when any solo slot found no question.
     */
    internal fun innerInit(newGame: Boolean): Boolean {
        dealtQuestion = null
        currentQuestionIndex = 0
        bestQuestionScore = 0L
        score = 0L
        correctQuestions = 0L
        currentSerie = 0L
        bestSerie = 0L
        timerStatus = 0
        lifelinesUsed = 0
        watchedRewardVideo = false

        // Snapshots the user's level and points so the game can compare them with the values after
        // it ends.
        previousLevel = App.user.currentLevel
        previousScore = App.user.currentLevelPoints
        lives = 1

        isRecord = false
        canWatchVideo = true
        hasEnded = false
        questionJSON = JSONArray()
        hasHeartLifeline = true
        hasSwitchLifeline = true
        hasAudienceLifeline = true
        hasPhoneLifeline = true
        has5050Lifeline = true
        didUseHearLifeline = false
        isHearLifelineActive = false

        // Connectivity is tested on every start; init may override the result afterwards.
        hasInternet = LoadingIndicator.test()
        didQuit = false

        // New list objects are created instead of clearing the old ones, so any list handed out
        // earlier keeps its contents.
        questions = arrayListOf()
        questionsDbs = arrayListOf()
        questionsRealIds = arrayListOf()
        questionCategories = arrayListOf()
        userAnswerBoolean = arrayListOf()
        difficulties = arrayListOf()
        userAnswers = arrayListOf()

        categoriesToForce = arrayListOf()
        var loadedProgress = false
        // newGame = true means resume: progress saved by saveGame is loaded when present.
        if (newGame) {
            val gameString: String = PreferencesManager.getSavedValue("{}", "game_user_prefs_saved_progress") as String
            // "{}" is both the default and what saveGame writes on failure, so either case starts
            // a fresh game.
            if (gameString != "{}") {
                try {
                    val object1 = JSONObject(gameString)

                    // Only these six keys are checked; if any other key read below is missing, the
                    // getter throws and the catch block starts a fresh game instead.
                    if (
                            object1.has("questions") &&
                            object1.has("answers") &&
                            object1.has("difficulties") &&

                            object1.has("index") &&
                            object1.has("score") &&
                            object1.has("correctQuestions")) {

                        val questions = object1.getJSONArray("questions")
                        val db = object1.getJSONArray("questionsDB")
                        val realIds = object1.getJSONArray("questionsRealId")
                        val categories = object1.getJSONArray("questionsCategories")
                        val answers = object1.getJSONArray("answers")
                        val questionsStats = object1.getJSONArray("questionsStats")
                        val categoriesToForce = object1.getJSONArray("categoriesToForce")
                        val difficulties = object1.getJSONArray("difficulties")
                        val userAnswers = object1.getJSONArray("userAnswer")

                        // The opt readers give false or 0 when a key is absent, so progress saved
                        // without these keys still loads.
                        isRecord = object1.optBoolean("isRecord")
                        isBonus = object1.optBoolean("isBonus")
                        watchedRewardVideo = object1.optBoolean("watchedRewardVideo")
                        hasInternet = object1.optBoolean("hasInternet")
                        lifelinesUsed = object1.optInt("lifelinesUsed")
                        val index = object1.getInt("index")
                        val lives = object1.getInt("lives")
                        val score = object1.getLong("score")
                        val correctQuestions = object1.getLong("correctQuestions")
                        val bestQuestionScore = object1.getLong("bestQuestionScore")
                        val serie = object1.getLong("serie")
                        val bestSerie = object1.getLong("bestSerie")
                        val video = object1.getBoolean("video")
                        val gameEnded = object1.getBoolean("gameEnded")
                        val previousLevel = object1.getLong("previousLevel")
                        val previousScore = object1.getLong("previousScore")
                        val hasLifelineHeart = object1.getBoolean("hasLifelineHeart")
                        val hasLifelineSwitch = object1.getBoolean("hasLifelineSwitch")
                        val hasLifelineAudience = object1.getBoolean("hasLifelineAudience")
                        val hasLifelinePhone = object1.getBoolean("hasLifelinePhone")
                        val hasLifeline5050 = object1.getBoolean("hasLifeline5050")
                        val timerStatus = object1.getInt("timerStatus")

                        for (i in 0 until questions.length()) {
                            this.questions.add(questions.getLong(i))
                        }
                        for (i in 0 until categoriesToForce.length()) {
                            this.categoriesToForce.add(categoriesToForce.getLong(i))
                        }
                        for (i in 0 until realIds.length()) {
                            questionsRealIds.add(realIds.getLong(i))
                        }
                        for (i in 0 until categories.length()) {
                            questionCategories.add(categories.getLong(i))
                        }
                        for (i in 0 until db.length()) {
                            // Entries that are not strings, such as JSON null, are stored in their
                            // text form.
                            val item = db.get(i)
                            questionsDbs.add(if (item is String) item else item.toString())
                        }
                        for (i in 0 until answers.length()) {
                            userAnswerBoolean.add(answers.getBoolean(i))
                        }
                        for (i in 0 until difficulties.length()) {
                            this.difficulties.add(difficulties.getInt(i))
                        }
                        for (i in 0 until userAnswers.length()) {
                            this.userAnswers.add(userAnswers[i].let { if (it is String) it else it.toString() })
                        }

                        // Scalar values are applied only after every array has been read, so a
                        // parse failure above leaves them at their fresh-game values.
                        currentQuestionIndex = index
                        this.isRecord = isRecord
                        this.hasEnded = gameEnded
                        this.score = score
                        this.correctQuestions = correctQuestions
                        this.bestQuestionScore = bestQuestionScore
                        currentSerie = serie
                        this.bestSerie = bestSerie
                        this.previousLevel = previousLevel
                        this.previousScore = previousScore
                        this.lives = lives
                        canWatchVideo = video
                        // The parsed array itself becomes the live tally list that endQuestion
                        // updates.
                        questionJSON = questionsStats
                        hasHeartLifeline = hasLifelineHeart
                        hasSwitchLifeline = hasLifelineSwitch
                        hasAudienceLifeline = hasLifelineAudience
                        hasPhoneLifeline = hasLifelinePhone
                        has5050Lifeline = hasLifeline5050
                        this.timerStatus = timerStatus

                        loadedProgress = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    questions = arrayListOf()
                    this.categoriesToForce = arrayListOf()
                    questionsDbs = arrayListOf()
                    questionsRealIds = arrayListOf()
                    questionCategories = arrayListOf()
                    userAnswerBoolean = arrayListOf()
                    userAnswers = arrayListOf()

                    generateDifficulties()
                    generateCategories()

                    currentQuestionIndex = 0
                    bestQuestionScore = 0L
                    correctQuestions = 0L
                    timerStatus = 0
                    score = 0L
                    isRecord = false

                    hasInternet = LoadingIndicator.test()

                    currentSerie = 0L
                    bestSerie = 0L

                    lifelinesUsed = 0
                    watchedRewardVideo = false

                    previousLevel = App.user.currentLevel
                    previousScore = App.user.currentLevelPoints
                    lives = 1

                    canWatchVideo = true
                    hasEnded = false
                    questionJSON = JSONArray()
                    hasHeartLifeline = true
                    hasSwitchLifeline = true
                    hasAudienceLifeline = true
                    hasPhoneLifeline = true
                    has5050Lifeline = true
                }
            }
        }
        // Fresh game: slots are generated and filled, and the result is saved so it can be
        // resumed.
        if (!loadedProgress) {
            generateDifficulties()
            generateCategories()

            val correctIndexes = arrayListOf<Int>()
            var hasErrors = false

            // Multiplayer uses the shared game's questions in their given order, with no database
            // lookup.
            if (getHasGame()) {
                for (q in getCurrentGame().questionsArray) {
                    // The check starts once three indexes are recorded.
                    if (correctIndexes.size > 2) {
                        // The reroll below keeps reading answers until the correct index differs
                        // from the last one or the last two differ. Example: correct indexes 2 and
                        // 2, then a new question also at 2, is re-dealt until it is not at 2.
                        q.answers
                        // reshuffle so the correct answer is not in the same position three times in a row
                        while (correctIndexes[correctIndexes.size - 1] == q.correctAnswerIndex &&
                                correctIndexes[correctIndexes.size - 1] == correctIndexes[correctIndexes.size - 2]) {
                            q.answers = emptyList()
                            q.answers
                        }
                    }
                    correctIndexes.add(q.correctAnswerIndex)
                    this.questions.add(q.id)

                    questionsRealIds.add(q.originalId)
                    questionsDbs.add(q.db)
                    questionCategories.add(innerCategory(q.category, q.db))
                }
            } else {
                // Language and content-type settings are read once for all 15 slots.
                val locale = PreferencesManager.getLanguageShort()
                val text = PreferencesManager.canUseTextQuestions()
                val image = PreferencesManager.canUseImageQuestions()
                val song = PreferencesManager.canUseSongQuestions()

                // Fills exactly 15 slots using difficulties[i]; generateDifficulties always
                // produces 15 entries in solo play.
                for (i in 0 until 15) {
                    if (BaseApp.isDebug()) {
                        Log.e("Question", "DR: ${difficulties.size}")
                    }
                    if (BaseApp.isDebug()) {
                        Log.e("Question", "CR: ${categoriesToForce.size}")
                    }

                    val difficulty = difficulties[i]
                    // A slot without a forced category gets a random base category from 1 to 6.
                    val category = if (i >= categoriesToForce.size) (1..6).random() else categoriesToForce[i].toInt()
                    var question: Question? = null
                    var tries = 0

                    // Up to 5 attempts per slot; the ids already dealt are passed each time, and
                    // the last argument is true only in subcategory mode.
                    while ((question == null || question.isNull) && tries < 5) {
                        question = App.DB().question(this.questions, difficulty, category, locale, text, image, song,
                                PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.SUBCATEGORY)
                        tries += 1
                    }

                    // Same re-deal rule as the multiplayer branch, applied to the question from
                    // the database before its id is recorded.
                    if (question != null && !question.isNull) {
                        if (correctIndexes.size > 2) {
                            question.answers
                            // reshuffle so the correct answer is not in the same position three times in a row
                            while (correctIndexes[correctIndexes.size - 1] == question.correctAnswerIndex &&
                                    correctIndexes[correctIndexes.size - 1] == correctIndexes[correctIndexes.size - 2]) {
                                question.answers = emptyList()
                                question.answers
                            }
                        }

                        correctIndexes.add(question.correctAnswerIndex)
                        this.questions.add(question.id)

                        questionsRealIds.add(question.originalId)
                        questionsDbs.add(question.db)
                        questionCategories.add(innerCategory(question.category, question.db))
                    } else {
                        // The slot stays empty and the remaining slots are still filled; the
                        // failure is reported once, after the loop.
                        hasErrors = true
                    }
                }
            }
            // On failure nothing is saved and isInited stays false.
            if (hasErrors) return false
            saveGame()
        }
        isInited = true
        return true
    }

    /**
     * Counts a lifeline without clearing any flag or notifying the observer.
     */
    fun didUseLifeline() {
        if (!isInited) {
            innerInit(true)
        }
        lifelinesUsed += 1
        saveGame()
    }

    /**
     * Runs once per game: it freezes the timer, saves, and unless the game is a bonus or was quit
     * early, adds the result to the user's stats and stores it. Multiplayer games are ended on the
     * shared game instead of being saved as a local record.
     */
    fun endTheGame(didQuit: Boolean) {
        if (!isInited) {
            innerInit(true)
        }

        if (hasEnded) {
            return
        }
        // The previous status matters: if the game ends while paused, the start is shifted so that
        // the paused time is not counted.
        val previousStatus = timerStatus
        timerStatus = 3
        val current = System.currentTimeMillis()
        val pause = PreferencesManager.getSavedValueLongNoEnc(0L, "user_prefs_game_time_trial_pause")
        val start = PreferencesManager.getSavedValueLongNoEnc(0L, "user_prefs_game_time_trial_start")

        if (previousStatus == 2) {
            // shift the start forward by the time spent paused
            val newStart = current - pause + start
            PreferencesManager.saveValueLongNoEnc(newStart, "user_prefs_game_time_trial_start")
            PreferencesManager.saveValueLongNoEnc(newStart, "user_prefs_game_time_trial_pause")
        }
        // With the status set to 3, gameTimeElapsed measures up to this end stamp.
        PreferencesManager.saveValueLongNoEnc(current, "user_prefs_game_time_trial_end")

        // This save still records gameEnded as false; the saveGame at the end writes true.
        saveGame()
        lifelineChangedObserver = null
        hasEnded = true

        this.didQuit = didQuit
        // Stats are counted when the game is not a bonus and was either played out or quit after
        // more than one answer. Example: quitting after 1 answer counts nothing, quitting after 2
        // counts.
        if (!isBonus() && (!this.didQuit || answers.size > 1)) {

            // Review
            numberOfGames++
            val reviewCount = PreferencesManager.getSavedValueLongNoEnc(0L, "prefs_review_result_count")
            PreferencesManager.saveValueLongNoEnc(reviewCount + 1L, "prefs_review_result_count")

            // Once the count reaches the review threshold, the review is allowed either when the
            // month limit is off or when more than 7 days have passed since the stored trigger
            // time.
            if (PreferencesManager.getSavedValueLongNoEnc(0L, "prefs_review_result_count") >= AppReviewManager.goodResultLimit) {
                val dateOK = if (!AppReviewManager.enforceMonthLimit) true else {
                    val c = Calendar.getInstance()
                    c.timeInMillis = PreferencesManager.getSavedValueLongNoEnc(0L, "prefs_last_review_trigger_" + AppReviewManager.triggerExtension)
                    c.add(Calendar.DATE, 7)
                    val cur = Calendar.getInstance()
                    cur.after(c)
                }
                // Only one request runs at a time, and none starts while a review result is
                // already held; a successful result is kept for later use.
                if (dateOK && !AppReviewManager.isLoadingReviewInfo && AppReviewManager.reviewInfo == null) {
                    AppReviewManager.isLoadingReviewInfo = true
                    AppReviewManager.manager.requestReviewFlow().addOnCompleteListener { task ->
                        AppReviewManager.isLoadingReviewInfo = false
                        if (task.isSuccessful) {
                            AppReviewManager.reviewInfo = task.result
                        }
                    }
                }
            }

            // In subcategory mode the stats go to the parent category, or to 10 when the
            // subcategory is not found; otherwise they go to the selected category.
            val category = if (PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.SUBCATEGORY) {
                App.DB().questionSubcategoryDao().getSync(PreferencesManager.selectedGameCategory.toLong())?.categoryId ?: 10L
            } else {
                PreferencesManager.selectedGameCategory.toLong()
            }

            val user = App.user
            val stats = user.stats
            val stat = user.getStat(category)

            stats.totalGames++
            stat.totalGames++

            if (correctQuestions == 15L) {
                stats.totalGamesPerfect++
                stat.totalGamesPerfect++
            }

            // Guaranteed amounts for a game lost in classic, category or subcategory mode: with 0
            // to 5 answers the score is 0, with 6 to 10 it is 1000, and with more it is 32000.
            // Example: 7 correct answers (4000) and a wrong 8th leave index 8, so 1000. A quit
            // game or a million-point score is kept.
            if (!this.didQuit && score < 1000000L && (PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.CLASSIC ||
                            PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.CATEGORIES ||
                            PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.SUBCATEGORY)) {
                score = when (currentQuestionIndex) {
                    in 0..5 -> 0L
                    in 6..10 -> scoreForIndex(5).toLong()
                    else -> scoreForIndex(10).toLong()
                }
            }

            // Total score and best-score records change only when something was won.
            if (score > 0L) {
                stats.score += score

                stat.score += score

                if (score > stats.bestGameScore) {
                    stats.bestGameScore = score
                }
                if (score > stat.bestGameScore) {
                    stat.bestGameScore = score
                }

                if (bestQuestionScore > stats.bestQuestionScore) {
                    stats.bestQuestionScore = bestQuestionScore
                }
                if (bestQuestionScore > stat.bestQuestionScore) {
                    stat.bestQuestionScore = bestQuestionScore
                }
            }

            if (bestSerie > 0L) {
                if (bestSerie > stats.bestSerie) {
                    stats.bestSerie = bestSerie
                }
                if (bestSerie > stat.bestSerie) {
                    stat.bestSerie = bestSerie
                }
            }

            // Both question and correct counts are capped at 15 before they are added to the
            // stats.
            var q = if (userAnswers.size > 15) 15 else userAnswers.size
            var correct = correctQuestions
            if (correct > 15) {
                correct = 15
            }

            stats.totalQuestions += q
            stats.totalQuestionsCorrect += correct

            // Each answered question adds to the stats of its own category, or in subcategory mode
            // to the single stats category; correct answers are taken from userAnswerBoolean by
            // position.
            for (i in 0 until questionCategories.size) {
                try {
                    if (i < questionCategories.size) {
                        val c = if (PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.SUBCATEGORY) category else questionCategories[i]
                        val s1 = App.user.getStat(c)
                        s1.totalQuestions++
                        if (i < userAnswerBoolean.size) {
                            if (userAnswerBoolean[i]) {
                                s1.totalQuestionsCorrect++
                            }
                        }
                        s1.update()
                    }
                } catch (e: Exception) {
                }
            }

            // A time-trial best is replaced by a higher level, or by a shorter time at the same
            // level. Example: level 10 in 90000 ms beats level 10 in 120000 ms, and any level 11
            // beats both.
            if (PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.TIME) {
                val time = gameTimeElapsed()
                val level = levelForScore(score).toLong()
                if (stats.timeBestScore < level || (stats.timeBestScore == level && stats.time > time)) {
                    stats.timeBestScore = level
                    stats.time = time
                }

                if (correct == 15L) {
                    stats.totalTimeGamesPerfect++
                }
            }

            stats.update()
            stat.update()

            val level = App.user.currentLevel
            // Overall accuracy as a rounded percentage. Example: 45 correct out of 60 gives 75;
            // with no questions it is 0.
            val accuracy = if (stats.totalQuestions == 0L) 0f else (stats.totalQuestionsCorrect.toFloat() / stats.totalQuestions * 100f).roundToInt().toFloat()

            // The final score is added to this week's points.
            val points = PreferencesManager.scoreForWeek() + this.score
            PreferencesManager.setTotalPointsWeek(points)

            if (PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.MULTIPLAYER && getHasGame()) {
                getCurrentGame().endGame(hasInternet, lifelinesUsed, watchedRewardVideo)
            } else {
                val isTime = PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.TIME
                val user = PreferencesManager.getUserId()
                val category = PreferencesManager.selectedGameCategory.toLong()
                val score = this.score
                val best = bestQuestionScore
                val bestS = bestSerie
                // Guards against dividing by zero in the star rating below.
                val number = if (numberOfQuestions == 0L) 1f else numberOfQuestions.toFloat()
                if (!isInited) {
                    innerInit(true)
                }
                // Stars from the share of correct answers: all correct gives 3, at least 0.7 gives
                // 2, at least 0.4 gives 1. Example: 11 of 15 (0.73) gives 2, 7 of 15 (0.47) gives
                // 1, 5 of 15 gives 0.
                val stars = correctQuestions / number
                var starsThisGame = 0L
                if (stars == 1f) {
                    starsThisGame = 3
                } else if (stars >= .7f) {
                    starsThisGame = 2
                } else if (stars >= .4f) {
                    starsThisGame = 1
                }
                val answers = questionJSON
                val questions = questions
                val questionsId = questionsRealIds
                val questionsType = questionsDbs
                val level2 = App.user.currentLevel
                val time = if (isTime) gameTimeElapsed() else 0L
                val levelTime = if (isTime) levelForScore(this.score).toLong() else 0L

                val lifelines = lifelinesUsed
                val video = watchedRewardVideo
                val internet = hasInternet
                val modeString = when (PreferencesManager.selectedGameMode) {
                    GameModeDialog.GameModeDialogAction.CATEGORIES -> "CATEGORIES"
                    GameModeDialog.GameModeDialogAction.SUBCATEGORY -> "SUBCATEGORY"
                    GameModeDialog.GameModeDialogAction.TIME -> "TIMETRIAL"
                    GameModeDialog.GameModeDialogAction.MULTIPLAYER -> "MULTIPLAYER"
                    GameModeDialog.GameModeDialogAction.CLASSIC -> "CLASSIC"
                    else -> "Not Set"
                }
                // The finished game is stored locally with status "ended".
                val game = Game.createGame(user, category, score, best, bestS, starsThisGame, answers, questions, questionsId, questionsType, level2, accuracy, correct, correct, time, levelTime, isTime, lifelines, video, internet, modeString)
                game.status = "ended"
                game.save()

                // For logged-in players outside subcategory mode, the result is also stored as a
                // one-player UserGame of type "local".
                if (PreferencesManager.selectedGameMode != GameModeDialog.GameModeDialogAction.SUBCATEGORY && PreferencesManager.hasLogin()) {
                    val questionsO = arrayListOf<Question>()
                    for (o in questions) {
                        // Each dealt id is looked up again; the !! throws if a question is no
                        // longer in the database.
                        val de = App.DB().questionDao().getQuestion(o)!!
                        questionsO.add(de)
                    }

                    val answersOld = JSONArray("[]")
                    val answersOld2 = JSONArray("[]")
                    for (i in 0 until userAnswers.size) {
                        val textAnswer = this.userAnswers[i]
                        // Answers are converted to their original index, with -1 for no answer. An
                        // original index of 0 adds the prize of that rung, so for example i = 4
                        // adds scoreForIndex(5) = 1000.
                        val answer = if (textAnswer.isEmpty()) -1 else questionsO[i].getIndexForAnswerOriginal(textAnswer)
                        answersOld2.put(answer)
                        if (answer == 0) {
                            answersOld.put(scoreForIndex(i + 1))
                        }
                    }
                    val category = PreferencesManager.selectedGameCategory
                    val categories = JSONArray()

                    val g = UserGame()
                    g.userId = App.user.id
                    g.setUser1(App.user)
                    g.setLanguage(PreferencesManager.getLanguageShort())
                    // Categories are written as the text of a one-element array holding the
                    // selected category.
                    g.put("categories", "[$category]")
                    g.put("player1Answers", answersOld2)
                    g.put("player1Scores", answersOld)
                    // player1Times gets an empty array.
                    g.put("player1Times", categories)
                    g.put("player2Answers", JSONArray())
                    g.put("player2Scores", JSONArray())
                    g.put("player2Times", JSONArray())
                    g.put("isBot", false)
                    g.type = "local"
                    g.status = "ended"

                    for (qss in questionsO) {
                        g.addQuestion(qss)
                    }

                    // The checksum is computed from the same question list added to the game
                    // above.
                    g.checksum = UserGame.checksumForLanguageAndQuestions(questionsO)

                    g.saveEventually()
                    // The callback ignores its result.
                    ParseGame.createWithUserGame(g, category, 1, { _, _ ->

                    })
                }
            }
        }
        // Final save, now with gameEnded true, so a later innerInit(true) restores an ended game.
        saveGame()
    }

    /**
     * Serializes every field innerInit restores, under the same keys. If any step throws, "{}" is
     * written instead, so the next resume starts a fresh game rather than loading partial data.
     */
    fun saveGame() {
        try {
            val stringer = JSONStringer()
            stringer.`object`()
            stringer.key("index")
            // Index and lives are written as numbers and read back with getInt.
            stringer.value(currentQuestionIndex.toLong())
            stringer.key("lives")
            stringer.value(lives.toLong())
            stringer.key("isRecord")
            stringer.value(isRecord)
            stringer.key("score")
            stringer.value(score)
            stringer.key("serie")
            stringer.value(currentSerie)
            stringer.key("bestSerie")
            stringer.value(bestSerie)
            stringer.key("previousScore")
            stringer.value(previousScore)
            stringer.key("previousLevel")
            stringer.value(previousLevel)
            stringer.key("video")
            stringer.value(canWatchVideo)
            stringer.key("isBonus")
            stringer.value(isBonus)
            stringer.key("correctQuestions")
            stringer.value(correctQuestions)
            stringer.key("bestQuestionScore")
            stringer.value(bestQuestionScore)
            stringer.key("questionsStats")
            // The tally array is written as nested JSON and read back with
            // getJSONArray("questionsStats").
            stringer.value(questionJSON)
            stringer.key("gameEnded")
            stringer.value(hasEnded)
            stringer.key("hasLifelineHeart")
            stringer.value(hasHeartLifeline)
            stringer.key("hasLifelineSwitch")
            stringer.value(hasSwitchLifeline)
            stringer.key("hasLifelineAudience")
            stringer.value(hasAudienceLifeline)
            stringer.key("hasLifelinePhone")
            stringer.value(hasPhoneLifeline)
            stringer.key("hasLifeline5050")
            stringer.value(has5050Lifeline)
            stringer.key("timerStatus")
            stringer.value(timerStatus)
            stringer.key("watchedRewardVideo")
            stringer.value(watchedRewardVideo)
            stringer.key("hasInternet")
            stringer.value(hasInternet)
            stringer.key("lifelinesUsed")
            stringer.value(lifelinesUsed)
            stringer.key("questions")
            stringer.array()
            for (id in questions) {
                stringer.value(id)
            }
            stringer.endArray()
            stringer.key("questionsRealId")
            stringer.array()
            for (id in questionsRealIds) {
                stringer.value(id)
            }
            stringer.endArray()
            stringer.key("questionsCategories")
            stringer.array()
            for (c in questionCategories) {
                stringer.value(c)
            }
            stringer.endArray()
            stringer.key("categoriesToForce")
            stringer.array()
            for (c in categoriesToForce) {
                stringer.value(c)
            }
            stringer.endArray()
            stringer.key("questionsDB")
            stringer.array()
            for (db in questionsDbs) {
                stringer.value(db)
            }
            stringer.endArray()
            stringer.key("answers")
            stringer.array()
            for (b in userAnswerBoolean) {
                stringer.value(b)
            }
            stringer.endArray()
            stringer.key("userAnswer")
            stringer.array()
            for (a in userAnswers) {
                stringer.value(a)
            }
            stringer.endArray()
            stringer.key("difficulties")
            stringer.array()
            for (d in difficulties) {
                stringer.value(d)
            }
            stringer.endArray()
            stringer.endObject()
            // One preference entry holds the whole game; each call replaces the previous one.
            PreferencesManager.saveValue(stringer.toString(), "game_user_prefs_saved_progress")
        } catch (e: Exception) {
            e.printStackTrace()
            PreferencesManager.saveValue("{}", "game_user_prefs_saved_progress")
        }
    }
}
