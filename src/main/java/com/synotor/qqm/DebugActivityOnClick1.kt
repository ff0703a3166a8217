/*
 * Wraps several small callbacks in one single-argument function type, and classId picks which one
 * runs. The companion object holds one shared instance for each id from 0 to 29, so callers reuse
 * those instances. Each id expects its own argument type: a Pair, Message, Number, Boolean,
 * nullable UserGame or View. A wrong type fails its cast with ClassCastException. Ids without
 * their own case fall through to the View branch, which closes the shared InfoDialog popup.
 */
package com.synotor.qqm

import android.view.View
import com.synotor.qqm.managers.parse.ChallengeManager
import com.synotor.qqm.managers.parse.Message
import com.synotor.qqm.managers.parse.UserGame
import kotlin.jvm.internal.Lambda
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.views.dialogs.InfoDialog

class DebugActivityOnClick1(private val classId : Int) : Function1<Any?, Any?>, Lambda<Any?>(1) {

    companion object {
        val instance1 = DebugActivityOnClick1(1)
        val instance2 = DebugActivityOnClick1(2)
        val instance3 = DebugActivityOnClick1(3)
        val instance4 = DebugActivityOnClick1(4)
        val instance5 = DebugActivityOnClick1(5)
        val instance6 = DebugActivityOnClick1(6)
        val instance7 = DebugActivityOnClick1(7)
        val instance8 = DebugActivityOnClick1(8)
        val instance0 = DebugActivityOnClick1(0)
        val instance9 = DebugActivityOnClick1(9)
        val instance10 = DebugActivityOnClick1(10)
        val instance11 = DebugActivityOnClick1(11)
        val instance12 = DebugActivityOnClick1(12)
        val instance13 = DebugActivityOnClick1(13)
        val instance14 = DebugActivityOnClick1(14)
        val instance15 = DebugActivityOnClick1(15)
        val instance16 = DebugActivityOnClick1(16)
        val instance17 = DebugActivityOnClick1(17)
        val instance18 = DebugActivityOnClick1(18)
        val instance19 = DebugActivityOnClick1(19)
        val instance20 = DebugActivityOnClick1(20)
        val instance21 = DebugActivityOnClick1(21)
        val instance22 = DebugActivityOnClick1(22)
        val instance23 = DebugActivityOnClick1(23)
        val instance24 = DebugActivityOnClick1(24)
        val instance25 = DebugActivityOnClick1(25)
        val instance26 = DebugActivityOnClick1(26)
        val instance27 = DebugActivityOnClick1(27)
        val instance28 = DebugActivityOnClick1(28)
        val instance29 = DebugActivityOnClick1(29)
    }

    // classId picks which of the merged lambda bodies runs
    override fun invoke(p1: Any?): Any? = when (classId) {
        // Joins the key and value with "=" unless the value is blank: ("a", "b") gives "a=b",
        // while ("a", " ") gives just "a".
        3    -> (p1 as Pair<String, String>).let { (sigKey, sig) -> if (!sig.isBlank()) "$sigKey=$sig" else sigKey }
        4    -> (p1 as Message).let { message ->
            ChatActivity.userWithMessage?.let {
                it.hashMap["lastMessage"] = message
                it.lastMessage = message
            }
            Unit
        }
        // The numeric value is ignored; every Number-typed id plays the same sound.
        6    -> (p1 as Number).invoke()
        // Does nothing, but the cast still throws if the argument is not a Boolean.
        9    -> (p1 as Boolean).let { }
        // Resets goldWon to 0 whether the flag is true or false.
        10   -> (p1 as Boolean).let { GoldDropActivity.goldWon = 0 }
        19   -> (p1 as Number).invoke()
        21   -> (p1 as Number).invoke()
        22   -> (p1 as Number).invoke()
        23   -> (p1 as Number).invoke()
        24   -> (p1 as Number).invoke()
        25   -> (p1 as Number).invoke()
        27   -> {
            (p1 as UserGame?)?.let {
                ChallengeManager.addGameToQueue(it)
                PreferencesManager.saveValue(System.currentTimeMillis(), "user_prefs_last_challenge_received")
            }
            Unit
        }
        else -> (p1 as View).invoke()
    }

    /**
     * Leaves the popup open while lockHide is set. If cancel() throws, the exception is printed
     * and pw keeps its old value, because the reset comes after cancel().
     */
    operator fun View.invoke() {
        if (!InfoDialog.lockHide) {
            try {
                InfoDialog.pw?.cancel()
                InfoDialog.pw = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    operator fun Number.invoke() {
        MediaUtils.play(1, "winGold", false)
    }

}
