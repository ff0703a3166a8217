/*
 * Runs one of many small bodies, picked by classId: Fuel request helpers that encode a request,
 * read a body length or wrap a stream; creating Kotpref preferences from a static context; dialog
 * and activity actions; a grid layout manager; and a dialog retry. Cases 7 to 21 share one Unit
 * return, while the others return their own value. The retry branch schedules a new instance of
 * this class with classId 22, which lands in the same branch again. The retry uses the static
 * FloatParser.retry counter, which is shared across attempts.
 */
package com.synotor.qqm

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.os.Vibrator
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager

import bolts.CancellationToken

import com.airbnb.lottie.parser.FloatParser
import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.KotprefPreferences
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.github.kittinunf.fuel.core.Encoding
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.requests.DefaultBody
import com.github.kittinunf.fuel.util.ProgressInputStream
import com.synotor.qqm.managers.AchievementManager
import com.synotor.qqm.views.dialogs.CollectionRewardDialog
import com.synotor.qqm.views.dialogs.DailySpecialDialog
import com.synotor.qqm.views.dialogs.GoldRainFinalDialog
import com.synotor.qqm.views.dialogs.LevelReachedDialog
import com.synotor.qqm.views.dialogs.PodiumAwardDialog
import com.synotor.qqm.views.dialogs.RemoveAdsDialog
import com.synotor.qqm.views.extended.RainView
import com.synotor.qqm.views.fragments.SuperQuestionFragment

import java.io.BufferedInputStream
import java.io.InputStream

import kotlin.jvm.internal.Ref

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseSuperActivity
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils

// Several small callbacks share this class; classId selects which body runs.
class `MainActivity$checkPopUps$2`(val arg: Any?, val classId: Int) : Function0<Any?> {
    override operator fun invoke(): Any? {
        when (this.classId) {
            0 -> {
                val function = arg as Function0<*>
                function()
                return Unit
            }
            1 -> {
                // FloatParser.staticContext must be set before this runs; if it is null, the code
                // throws instead of returning preferences.
                return FloatParser.staticContext
                    ?.getSharedPreferences((arg as KotprefModel).kotprefName, Context.MODE_PRIVATE)
                ?.let {
                    KotprefPreferences(it)
                } ?: throw IllegalStateException("StaticContextProvider has not been initialized.")
            }
            2 -> {
                val encoding = arg as Encoding

                return encoding.encoder(encoding.httpMethod, encoding.urlString, encoding.parameters) as Request
            }
            3 -> {
                val function = (arg as DefaultBody).calculateLength

                // With no length function the result is null, and a length of -1 also becomes
                // null, so 120 gives 120 but -1 gives null.
                return function?.let {
                    it() as Long?
                }?.let {
                    if (it != -1L) it else null
                }
            }
            4 -> {
               return arg as InputStream
            }
            5 -> {
                val progressInputStream: InputStream = arg as ProgressInputStream
                val progressBufferSize = FuelManager.instance.progressBufferSize
                // A stream that is already buffered is returned as is, so it is not buffered
                // twice; otherwise it gets FuelManager's progress buffer size.
                return if (progressInputStream is BufferedInputStream) progressInputStream else BufferedInputStream(progressInputStream, progressBufferSize)
            }

            6 -> {
                // A null element is turned into -1.
                val element = (arg as Ref.ObjectRef<*>).element as Long?

                return element ?: -1L
            }

            7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 21 -> {
                when (this.classId) {
                    7 -> {
                        try {
                            // Errors while hiding the loading dialog are ignored, so the
                            // navigation below still happens.
                            val loadingDialog = CancellationToken.loadingDialog
                            loadingDialog?.hide(false)
                        } catch (e: Exception) {
                        }

                        val failDailyBonusActivity = arg as FailDailyBonusActivity
                        // GameActivity is started and the fail screen is then finished, so it does
                        // not stay on the back stack.
                        failDailyBonusActivity.startActivity(GameActivity::class.java, null)
                        failDailyBonusActivity.finish()
                    }
                    8 -> {
                        try {
                            val loadingDialog = CancellationToken.loadingDialog
                            loadingDialog?.hide(false)
                        } catch (e: Exception) {
                        }
                        (arg as FinalActivity).finish()
                    }
                    // Setting the shared flag is the only effect; whoever holds the same reference
                    // reads it.
                    10 -> {
                        (arg as Ref.BooleanRef).element = true
                    }
                    11 -> {
                        // The sound plays, then the fifth badge button is hidden.
                        MediaUtils.play(1, "winStar", false)

                        val collectionRewardDialog = arg as CollectionRewardDialog
                        collectionRewardDialog.binding.collectionBadge5ImageButton.visibility = View.INVISIBLE
                        val view = collectionRewardDialog.binding.currentBadgeDescriptionTextView
                        val tag = view.tag
                        // The layer type is read from the view's tag, which must hold an Int or
                        // the cast throws.
                        view.setLayerType(tag as Int, Paint())
                    }
                    12 -> {
                        var dailySpecialDialog = arg as DailySpecialDialog
                        // The delegate hears about the purchase before the optional close handler
                        // runs.
                        dailySpecialDialog.delegate.onPurchaseComplete()
                        val onClosed = dailySpecialDialog.onClosed
                        if (onClosed != null) {
                            onClosed()
                        }
                    }
                    13 -> {
                        (arg as GoldRainFinalDialog).didAnimation = true
                    }
                    14 -> {
                        val levelReachedDialog = arg as LevelReachedDialog
                        // The continue button is made fully opaque and only then made clickable,
                        // with the dialog handling the click.
                        levelReachedDialog.binding.continueButton.alpha = 1.0f
                        levelReachedDialog.binding.continueButton.setOnClickListener(levelReachedDialog)
                    }
                    15 -> {
                        (arg as LinearLayout).visibility = View.GONE
                    }
                    16 -> {
                        (arg as PodiumAwardDialog).canClose = true
                    }
                    17 -> {
                        val removeAdsDialog = arg as RemoveAdsDialog
                        // The achievement delegate is cleared before the dialog is cancelled.
                        AchievementManager.delegate = null
                        removeAdsDialog.cancel()
                    }
                    18 -> {
                        (arg as RainView).doAnimation()
                    }
                    19 -> {
                        val superQuestionFragment = arg as SuperQuestionFragment
                        // The device vibrates only when preferences allow it and the fragment is
                        // attached; any error is ignored.
                        if (PreferencesManager.canVibrate()) {
                            try {
                                if (superQuestionFragment.activity != null) {
                                    (superQuestionFragment.activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(500)
                                }
                            } catch (e2: Exception) {
                            }
                        }
                    }
                    21 -> {
                        Utils.openUrl(arg as BaseSuperActivity, "https://appmaker.example/privacy-policy-terms-services/")
                    }
                }
                return Unit
            }
            9 -> {
                val multiPlayerSelectOpponentActivity = arg as MultiPlayerSelectOpponentActivity
                // The grid uses four columns on tablets and three on other devices.
                val spanCount = if (multiPlayerSelectOpponentActivity.getResources().getBoolean(R.bool.isTablet)) 4 else 3
                return GridLayoutManager(multiPlayerSelectOpponentActivity, spanCount)
            }

            20 -> {
                // The argument is returned unchanged.
                return arg
            }

            else -> {
                // Shows the pending dialog, retrying a few times after a delay if it fails
                try {
                    // If pw is null, nothing is shown and no retry is scheduled.
                    FloatParser.pw?.showDialog(arg as Activity)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Retries continue while the shared counter is below 4, so starting from 0
                    // there are four more attempts, each two seconds after a failure.
                    if (FloatParser.retry < 4) {
                        FloatParser.retry++
                        Utils.runAfterDelay(2000L, `MainActivity$checkPopUps$2`(arg as Activity, 22))
                    }
                }
            }
        }
        // Only the retry branch reaches this line; every other case has already returned.
        return Unit
    }
}
