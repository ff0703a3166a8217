/*
 * Bundles many one-argument callbacks into one class. classId picks the behaviour and also decides
 * what type the target must be. invoke casts the argument and target to match: value-returning
 * cases are handled inline, while Boolean and View arguments go to the two typed overloads, which
 * switch on classId again. A classId paired with the wrong target or argument type fails with a
 * ClassCastException at the cast.
 */
package com.synotor.qqm

import android.view.View

import com.airbnb.lottie.parser.FloatParser
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.RequestExecutionOptions
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.parse.ParseObject
import com.synotor.qqm.managers.parse.ParseGame
import com.synotor.qqm.managers.parse.UserGame
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.LogoutTask
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.qqm.views.dialogs.ReportQuestionDialog

import kotlin.Unit
import kotlin.collections.AbstractCollection
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlin.ranges.IntRange

import kotlinx.coroutines.CancellableContinuation

import okio.Utf8

import pt.synotor.api.enums.ErrorCode
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.supers.BaseSuperActivity
import pt.synotor.walkmebase.utils.Utils

// Several lambdas share this class; classId selects which one runs.
class `MainActivity$checkPopUps$5`(private val target: Any, private val classId: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any {
        when (classId) {
            1 -> {
                // Hands the request to every interrupt callback registered on the target options,
                // in list order, then returns Unit.
                val request = p1 as Request
                request.also {
                    (target as RequestExecutionOptions).interruptCallbacks.forEach { cb -> cb(request) }
                }
                return Unit
            }
            0 -> {invoke((p1 as Boolean))
                return Unit}
            2 -> {val next = p1 as Function2<*, *, *>
                // Runs nothing now; returns a new ChatActivity$doButtonBlockUser$1 built from this
                // callback and the given two-argument function, with id 1.
                return `ChatActivity$doButtonBlockUser$1`(this, next, 1)}
            3 -> {invoke((p1 as Boolean))
                return Unit}
            4 -> {invoke((p1 as Boolean))
                return Unit}
            5 -> {invoke(p1 as View)
                return Unit}
            // The number is truncated to Int before comparing with the shared float, so 2.9
            // against an element of 2.5 becomes 2 > 2.5, which is false.
            6 -> {return (p1 as Number).toInt() > (target as Ref.FloatRef).element}
            7 -> {invoke(p1 as View)
                return Unit}
            8 -> {invoke((p1 as Boolean))
                return Unit}
            9 -> {invoke((p1 as Boolean))
                return Unit}
            // The argument is a result code. The loading dialog is hidden first whatever its
            // value, and any failure while hiding is ignored.
            10 -> {val int = (p1 as Number).toInt()
                try {
                    LoadingIndicator.loadingDialog?.hide(false)
                } catch (ignore: Exception) {
                }
                // Only an exact match with the success code starts a logout with a ProfileActivity
                // callback. Any other code shows the generic error text.
                if (int == ErrorCode.SUCCESS.value()) {
                    val activity = target as ProfileActivity
                    LogoutTask.execute(activity, false, `ProfileActivity$doButtonLogin$1$1$1`(activity, 1))
                } else {
                    Utf8.showError(target as ProfileActivity, Utf8.localize(R.string.generalError), "")
                }
                return Unit}
            11 -> {invoke(p1 as View)
                return Unit}
            12 -> {invoke(p1 as View)
                return Unit}
            // Stores the game's object id on the user game, falling back to an empty string when
            // the game or its id is null, then queues the save with saveEventually. Exceptions
            // from either step are swallowed.
            13 -> {val game: ParseObject? = p1 as ParseGame?
                try {
                    (target as UserGame).setGameId(game?.objectId ?: "")
                    target.saveEventually()
                } catch (ignore: Exception) {
                }
                return Unit}
            14 -> {invoke((p1 as Boolean))
                return Unit}
            15 -> {invoke(p1 as View)
                return Unit}
            // Prints a placeholder for the collection itself instead of calling its toString,
            // which would recurse when a collection contains itself.
            16 -> {return if (p1 === target as AbstractCollection<*>) "(this Collection)" else p1.toString()}
            18 -> {val line = p1 as String
                // Prefixes the target text to each line passed in: target "> " with line "a" gives
                // "> a".
                return (target as String) + line}
            19 -> {p1 as IntRange
                // The range includes both ends, so 0..2 on "hello" gives "hel".
                return (target as CharSequence).substring(p1)}
            20 -> {p1 as Throwable?
                (target as CancellableContinuation<Unit>).resumeWith(Result.success(Unit))
                return Unit}
            else -> {val appUpdateInfo = p1 as AppUpdateInfo?
                try {
                    BaseApp.instance
                } catch (e: Exception) {
                }
                return Unit}
        };
    }
    /**
     * For most ids the flag decides whether anything happens. Id 0 stores it instead, and id 4
     * passes it on.
     */
    operator fun invoke(didShowAPromo: Boolean) {
        when (classId) {
            0 -> {(target as MainActivity).didShowAPromo = didShowAPromo}
            3 -> {if (didShowAPromo) {
                    (target as CardsActivity).updateCards()
                }}
            // Defers the CollectionActivity callback by 100 ms and hands it the flag unchanged,
            // including false.
            4 -> {Utils.runAfterDelay(100L,
                    `CollectionActivity$CollectionsAdapter$ViewHolder$onClick$1$1$1`(didShowAPromo, target as CollectionActivity))}
            8 -> {if (didShowAPromo) {
                    val activity: BaseSuperActivity = target as MultiPlayerSelectOpponentActivity
                    Utf8.startActivity(activity, VersusActivity::class.java, null)
                    activity.finish()
                }}
            9 -> {if (didShowAPromo) {
                    val activity: BaseSuperActivity = target as MultiPlayerSelectTypeActivity
                    Utf8.startActivity(activity, VersusActivity::class.java, null)
                    activity.finish()
                }}
            else -> {if (didShowAPromo) {
                    val activity = target as SuperActivity
                    Utf8.startActivity(activity, VersusActivity::class.java, null)
                    // Finishing is skipped when this activity is the root of its task, so it stays
                    // beneath VersusActivity.
                    if (!activity.isTaskRoot) {
                        activity.finish()
                    }
                }}
        }

    }
    operator fun invoke(v: View) {
        when (classId) {
            5 -> {
                // Unless lockHide is set, the shared popup in FloatParser.pw is cancelled and set
                // to null. User interaction is re-enabled on the activity either way; ids 7, 11
                // and 12 repeat this for their own activities.
                if (!FloatParser.lockHide) {
                    try {
                        FloatParser.pw?.cancel()
                        FloatParser.pw = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                (target as FailDailyBonusActivity).userInteractionOn = true
            }
            7 -> {
                if (!FloatParser.lockHide) {
                    try {
                        FloatParser.pw?.cancel()
                        FloatParser.pw = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                (target as LoginActivity).userInteractionOn = true
            }
            11 -> {
                if (!FloatParser.lockHide) {
                    try {
                        FloatParser.pw?.cancel()
                        FloatParser.pw = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                (target as RecoverPasswordActivity).userInteractionOn = true
            }
            12 -> {
                if (!FloatParser.lockHide) {
                    try {
                        FloatParser.pw?.cancel()
                        FloatParser.pw = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                (target as SignUpActivity).userInteractionOn = true
            }
            else -> {
                (target as ReportQuestionDialog)._dialog?.cancel()
            }
        }

    }
}
