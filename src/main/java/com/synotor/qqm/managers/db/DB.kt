/*
 * Defines the Room database that holds questions, per-question answer statistics and
 * subcategories, and picks the next question for a game. question() queries QuestionDao through
 * App.DB() by category and difficulty and falls back to other difficulties. When nothing is left,
 * it climbs a ladder of resets of used-question stats, tracked by the companion counters
 * resetCount, globalResetCount and noQuestions, and recurses after each step. Database errors are
 * counted in exceptionCount and handled by rebuilding or deleting the database and retrying, and
 * after repeated failures it gives up with an empty Question. updateQuestionStats() records views
 * and answers per question in QuestionStats.
 */
package com.synotor.qqm.managers.db

import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteDiskIOException
import android.util.Log

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.crashlytics.android.Crashlytics
import com.synotor.qqm.managers.AnalyticsWrapper
import com.synotor.qqm.managers.db.models.Question
import com.synotor.qqm.managers.db.models.QuestionStats
import com.synotor.qqm.managers.db.models.QuestionSubcategory
import com.synotor.qqm.supers.App

import java.util.ConcurrentModificationException

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.Utils

/**
 * Room builds the schema from these three entities, and the version must be raised whenever an
 * entity's columns change, or Room rejects the existing file when it opens.
 */
@Database(
    entities = [Question::class, QuestionStats::class, QuestionSubcategory::class],
    version = 69
)
/**
 * Room uses Converters for field types it cannot store directly.
 */
@TypeConverters(Converters::class)
abstract class DB : RoomDatabase() {
    /**
     * The counters live in the companion, not the instance, so they keep their values when
     * App.RecreateDB() replaces the database object in the middle of question().
     */
    companion object {
        /**
         * Set after a global reset; if the next full ladder still finds nothing, question()
         * restarts from difficulty 1 instead of escalating again.
         */
        @JvmField
        var noQuestions = false

        /**
         * Step of the reset ladder in question(): 0 means nothing has been reset yet in this
         * cycle, 1 and 2 clear used flags ever more widely, and 3 triggers a global step; it is
         * cleared whenever a question is found.
         */
        @JvmField
        var resetCount = 0

        /**
         * Counts global steps and is not cleared on success: at 0 and 1 all stats are deleted, at
         * 2 image and sound questions are enabled, and at 3 the database file is deleted and the
         * count returns to 0.
         */
        @JvmField
        var globalResetCount = 0

        /**
         * Consecutive database errors in question(); the fourth makes it return an empty Question,
         * and a found question clears it.
         */
        @JvmField
        var exceptionCount = 0

        @JvmField
        var savedValues: List<*>? = null

        /**
         * File name removed by deleteDatabase().
         */
        const val NAME = "qqm_questions"

        /**
         * Removes the file through the application context; each call in question() first closes
         * App.DB().
         */
        fun deleteDatabase() {
            BaseApp.context.deleteDatabase(NAME)
        }

        /** The result of choosing the answer at this place of originalAnswers (0: the right one). */
        fun getResultForIndex(index: Int): Question.QuestionResult = when (index) {
            // Indexes outside 0..3, such as -1 or 4, fall to NO_ANSWER.
            0 -> Question.QuestionResult.CORRECT
            1 -> Question.QuestionResult.Wrong1
            2 -> Question.QuestionResult.Wrong2
            3 -> Question.QuestionResult.Wrong3
            else -> Question.QuestionResult.NO_ANSWER
        }

        /** The player's level for the points won in this many games (v6's levels). */
        fun getLevelForPoints(points: Long, totalGames: Long): Long = Stats.getLevelForPoints(points, totalGames)

        /** The points a level starts at (v6's levels). */
        fun pointsForLevel(level: Long): Long = Stats.pointsForLevel(level)
    }

    /**
     * Returns an unused question for the category and difficulty. Every query goes through
     * App.DB() rather than this, so retries after App.RecreateDB() reach the new instance. Failed
     * lookups recurse with levelId -1 after each reset step.
     */
    fun question(
        ids: List<Long>, levelId: Int, catId: Int, language: String,
        withImage: Boolean, withAudio: Boolean, withVideo: Boolean, realCategoryOnly: Boolean = false, enableRepeat: Boolean = false
    ): Question {
        // Every exception caught below follows one pattern: count it, rebuild the database, wait,
        // then call question() again on App.DB() with the original arguments.
        try {
            // These computed flags, not the raw arguments, are passed as withAudio and withVideo
            // on the recursive calls below, where they are masked again by the same checks.
            var withAudioAndVideo =
                withVideo && !BaseApp.isRunningLowOnMemory && PreferencesManager.canUseSongQuestions()

            // Audio questions need enough memory and isVoiceOverActive() to be false.
            var withAudioAndVideoNative =
                withAudio && !BaseApp.isRunningLowOnMemory && !Utils.isVoiceOverActive()

            var q: Question?
            if (realCategoryOnly) {
                // In subcategory mode catId goes to getQuestionWithSubcategory and no theme names
                // are passed.
                q = App.DB().questionDao().getQuestionWithSubcategory(
                    ids, levelId, catId,
                    withAudioAndVideoNative, withAudioAndVideo, PreferencesManager.getRegion()
                )
            } else {
                // catId 7 picks the music theme, 8 picks movies, and any value above 8 picks
                // football; catId 6 or lower queries normally while excluding those three themes.
                q = if (catId > 6) {
                    App.DB().questionDao().getQuestionWithForcedTheme(
                        ids, levelId,
                        withAudioAndVideoNative, withAudioAndVideo,
                        if (catId == 7) {
                            "themedQuiz_Trivial_Music"
                        } else if (catId == 8) {
                            "themedQuiz_Trivial_Movies"
                        } else {
                            "themedQuiz_Trivial_Football"
                        }, PreferencesManager.getRegion()
                    )
                } else {
                    App.DB().questionDao().getQuestionWithRestrictionsNotIn(
                        ids, levelId, catId,
                        withAudioAndVideoNative, withAudioAndVideo,
                        arrayOf(
                            "themedQuiz_Trivial_Music",
                            "themedQuiz_Trivial_Movies",
                            "themedQuiz_Trivial_Football"
                        ), PreferencesManager.getRegion()
                    )
                }
            }

            // The difficulty fallback runs only on the first attempt of a cycle (resetCount 0)
            // with a real difficulty; retries pass -1, which skips it.
            if (q == null && resetCount == 0 && levelId > 0) {
                // Example: for levelId 3 the order is 2, 1, then wrap to 5, then 4, and the loop
                // stops back at 3; for levelId 5 it tries 4, 3, 2, 1, and the wrap breaks at once.
                var l = levelId - 1
                while (l != levelId && q == null) {
                    // check lower difficulties, wrapping around to the highest one
                    if (l <= 0) {
                        l = 5
                        if (l == levelId) break
                    }

                    // Same three query paths as above, with l in place of levelId.
                    if (realCategoryOnly) {
                        q = App.DB().questionDao().getQuestionWithSubcategory(
                            ids, l, catId, withAudioAndVideoNative,
                            withAudioAndVideo, PreferencesManager.getRegion()
                        )
                    } else {
                        q = if (catId > 6) {
                            App.DB().questionDao().getQuestionWithForcedTheme(
                                ids, l, withAudioAndVideoNative, withAudioAndVideo,
                                if (catId == 7) {
                                    "themedQuiz_Trivial_Music"
                                } else if (catId == 8) {
                                    "themedQuiz_Trivial_Movies"
                                } else {
                                    "themedQuiz_Trivial_Football"
                                }, PreferencesManager.getRegion()
                            )
                        } else {
                            App.DB().questionDao().getQuestionWithRestrictionsNotIn(
                                ids, l, catId, withAudioAndVideoNative, withAudioAndVideo,
                                arrayOf(
                                    "themedQuiz_Trivial_Music",
                                    "themedQuiz_Trivial_Movies",
                                    "themedQuiz_Trivial_Football"
                                ), PreferencesManager.getRegion()
                            )
                        }
                    }

                    l--
                }
            }

            // Failures climb the ladder across recursive calls: the first only retries with
            // levelId -1, the second and third clear used flags, and the fourth takes a global
            // step. A hit ends both the ladder and the error streak, but globalResetCount is kept.
            if (q != null) {
                // question found, return it!
                noQuestions = false
                resetCount = 0
                exceptionCount = 0

                return (q)
            } else {
                // no questions could be found, try to reset the used questions
                // but first check if there were no questions in the previous reset
                if (resetCount >= 3 && noQuestions) {
                    // still no questions after a full reset, start over
                    if (BaseApp.isDebug()) Log.e("GameReset", "Reset")
                    // Reached when a full ladder after a global step still found nothing: it
                    // restarts at difficulty 1 with resetCount 0, so the fallback loop tries every
                    // level again, and enableRepeat is passed as true.
                    noQuestions = false
                    resetCount = 0

                    // retry from the first difficulty
                    return question(ids, 1, catId, language, true, withAudioAndVideoNative, withAudioAndVideo, realCategoryOnly, true)
                } else if (resetCount >= 3) {
                    // Fourth failure of a cycle: one global step is chosen by globalResetCount,
                    // then noQuestions is set so that the next full cycle restarts instead of
                    // escalating.
                    if (BaseApp.isDebug()) Log.e("GameReset", "Destroy")

                    // global reset
                    if (globalResetCount >= 3) {
                        globalResetCount = 0
                        // The open instance is closed before its file is deleted and a new one is
                        // built; later queries reach it through App.DB().
                        App.DB().close()
                        DB.deleteDatabase()
                        App.RecreateDB()

                        Crashlytics.log("Delete DB")
                        AnalyticsWrapper.sendEvent("DB", "DeleteDB")
                    } else if (globalResetCount >= 2) {
                        globalResetCount++
                        AnalyticsWrapper.sendEvent("DB", "UseImageAndSound")

                        // retry with the image and sound questions enabled
                        withAudioAndVideo = true
                        // These are passed as withAudio and withVideo to the retry at the end,
                        // which still masks them with the memory, preference and
                        // isVoiceOverActive() checks.
                        withAudioAndVideoNative = true
                    } else {
                        globalResetCount++

                        // reset all
                        App.DB().questionStatsDao().deleteAll()
                        AnalyticsWrapper.sendEvent("DB", "DeleteStats")
                    }

                    resetCount = 0
                    noQuestions = true
                } else if (resetCount >= 2) {
                    // Third failure: clears the used flags for the difficulty, and on a retried
                    // call levelId is -1, which is passed on as it stands.
                    if (BaseApp.isDebug()) Log.e("GameReset", "Reset difficulty $levelId")

                    AnalyticsWrapper.sendEvent("DB", "DeleteDifficulty")

                    // reset the difficulty
                    App.DB().questionStatsDao().resetUsed(levelId)
                    resetCount++
                } else if (resetCount >= 1) {
                    // Second failure: resets by subcategory, difficulty or category; because
                    // retries pass levelId -1, a catId other than -1 normally lands in
                    // resetUsedForCategory.
                    if (BaseApp.isDebug()) Log.e("GameReset", "Reset difficulty $levelId - category: $catId")

                    if (realCategoryOnly) {
                        AnalyticsWrapper.sendEvent("DB", "DeleteSubcategory")
                        App.DB().questionStatsDao().resetUsedForSubcategory(catId)
                    } else {
                        if (catId == -1) {
                            AnalyticsWrapper.sendEvent("DB", "DeleteDifficulty")

                            // reset the difficulty only
                            App.DB().questionStatsDao().resetUsed(levelId)
                        } else if (levelId == -1) {
                            AnalyticsWrapper.sendEvent("DB", "DeleteCategory")

                            // reset the category only
                            App.DB().questionStatsDao().resetUsedForCategory(catId)
                        } else {
                            // reset difficulty and category
                            AnalyticsWrapper.sendEvent("DB", "DeleteDifficultyAndCategory")

                            App.DB().questionStatsDao().resetUsedForDifficultyAndCategory(levelId, catId)
                        }
                    }

                    resetCount++
                } else resetCount++

                return question(ids, -1, catId, language, true, withAudioAndVideoNative, withAudioAndVideo, realCategoryOnly)
            }
        } catch (e: ConcurrentModificationException) {
            // The fourth consecutive error brings exceptionCount to 4, which returns an empty
            // Question and clears the count, so at most three retries happen.
            AnalyticsWrapper.sendEvent("DB", "ConcurrentModificationException")

            exceptionCount++

            if (exceptionCount > 3) {
                exceptionCount = 0

                val q = Question()
                q.setNull()

                return q
            }

            // wait and try again
            synchronized(this) {
                // Waits 100 ms while holding this instance's monitor; unlike the SQLite handlers
                // below, this path rebuilds with App.RecreateDB(true) and does not call
                // deleteDatabase().
                Thread.sleep(100)
            }

            App.RecreateDB(true)

            synchronized(this) {
                Thread.sleep(100)
            }

            // recall the function
            return App.DB().question(ids, levelId, catId, language, withImage, withAudio, withVideo, realCategoryOnly, enableRepeat)
        } catch (e: IllegalStateException) {
            // Handled exactly like ConcurrentModificationException above.
            AnalyticsWrapper.sendEvent("DB", "IllegalStateException")

            exceptionCount++

            if (exceptionCount > 3) {
                exceptionCount = 0

                val q = Question()
                q.setNull()

                return q
            }

            // wait and try again
            synchronized(this) {
                Thread.sleep(100)
            }

            App.RecreateDB(true)

            synchronized(this) {
                Thread.sleep(100)
            }

            // recall the function
            return App.DB().question(ids, levelId, catId, language, withImage, withAudio, withVideo, realCategoryOnly, enableRepeat)
        } catch (e: SQLiteDatabaseCorruptException) {
            // The database is closed before the streak check, so it is closed even when this call
            // gives up.
            AnalyticsWrapper.sendEvent("DB", "SQLiteDatabaseCorruptException")
            App.DB().close()

            exceptionCount++

            if (exceptionCount > 3) {
                exceptionCount = 0

                val q = Question()
                q.setNull()

                return q
            }

            // wait and try again
            synchronized(this) {
                Thread.sleep(100)
            }
            // The file is deleted and rebuilt, so all stored stats are lost before the retry.
            DB.deleteDatabase()

            synchronized(this) {
                Thread.sleep(100)
            }
            App.RecreateDB()

            synchronized(this) {
                Thread.sleep(100)
            }

            // recall the function
            return App.DB().question(ids, levelId, catId, language, withImage, withAudio, withVideo, realCategoryOnly, enableRepeat)
        } catch (e: SQLiteDiskIOException) {
            // Disk I/O errors take the same close, delete and rebuild path as corruption.
            AnalyticsWrapper.sendEvent("DB", "SQLiteDiskIOException")
            App.DB().close()

            exceptionCount++

            if (exceptionCount > 3) {
                exceptionCount = 0

                val q = Question()
                q.setNull()

                return q
            }

            // wait and try again
            synchronized(this) {
                Thread.sleep(100)
            }
            DB.deleteDatabase()

            synchronized(this) {
                Thread.sleep(100)
            }
            App.RecreateDB()

            synchronized(this) {
                Thread.sleep(100)
            }

            // recall the function
            return App.DB().question(ids, levelId, catId, language, withImage, withAudio, withVideo, realCategoryOnly, enableRepeat)
        } catch (e: StackOverflowError) {
            // Treated like the SQLite errors: close, delete and rebuild the database, then retry
            // on the new instance.
            AnalyticsWrapper.sendEvent("DB", "StackOverflowError")
            App.DB().close()

            exceptionCount++

            if (exceptionCount > 3) {
                exceptionCount = 0

                val q = Question()
                q.setNull()

                return q
            }

            // wait and try again
            synchronized(this) {
                Thread.sleep(100)
            }

            DB.deleteDatabase()

            synchronized(this) {
                Thread.sleep(100)
            }

            App.RecreateDB()

            synchronized(this) {
                Thread.sleep(100)
            }

            // recall the function
            return App.DB().question(ids, levelId, catId, language, withImage, withAudio, withVideo, realCategoryOnly, enableRepeat)
        }
    }

    /**
     * Records one view of q and, once per question version, the answer given. Stats are looked up
     * by the question's inner id, and any exception is printed and swallowed, so callers see no
     * failure.
     */
    fun updateQuestionStats(q: Question, result: Question.QuestionResult) {
        try {
            var stats = questionStatsDao().getStats(q.id)
            if (stats == null) {
                // The row is inserted first to obtain its id; difficulty, subcategory, category
                // and version are set afterwards and reach the database only through the update at
                // the end. A version of -1 lets the first answer count for any question version
                // above -1.
                stats = QuestionStats()
                stats.questionId = q.originalId
                stats.innerQuestionId = q.id
                stats.id = questionStatsDao().insert(stats)
                stats.difficulty = q.difficulty
                stats.subcategory = q.subcategory
                stats.category = q.realCategory
                stats.version = -1
            }

            // Views grow on every call, whatever the version.
            stats.views += 1

            // update the server stats only if this is a new version
            if (stats.version < q.version) {
                // save the new version
                stats.version = q.version

                // Example: with q.version 3 and stored version 3, only the view counts; a later
                // version 4 counts the answer and one serverView and stores 4. NO_ANSWER adds a
                // serverView but no answer count.
                when (result) {
                    Question.QuestionResult.CORRECT -> stats.correctAnswer += 1
                    Question.QuestionResult.Wrong1 -> stats.wrongAnswer1 += 1
                    Question.QuestionResult.Wrong2 -> stats.wrongAnswer2 += 1
                    Question.QuestionResult.Wrong3 -> stats.wrongAnswer3 += 1
                    else -> {}
                }

                stats.serverViews += 1
            }

            questionStatsDao().update(stats)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Room generates these DAO implementations; question() reaches them through App.DB(), not
     * through this.
     */
    abstract fun questionDao(): QuestionDao
    abstract fun questionStatsDao(): QuestionStatsDao
    abstract fun questionSubcategoryDao(): QuestionSubcategoryDao
}
