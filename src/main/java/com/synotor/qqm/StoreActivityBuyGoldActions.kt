/*
 * Bundles thirty small callbacks into one Function1 class, each chosen by the classId given to its
 * constructor, with one shared instance per id kept in the companion object. A call to invoke
 * casts its argument to the type that id expects and forwards it to an overload or extension. View
 * arguments dismiss the shared dialog, numeric arguments call Segment's play with "winGold", and
 * throwables advance the NTP server pool in ServerTime. Other ids handle a Date, a Message, a
 * UserGame or the Facebook and Google config objects, and id 18 builds both configs and then runs
 * ids 16 and 17 on them. Instances hold nothing but their id; the state they act on lives in
 * static fields of FloatParser, ServerTime, PreferencesManager and others.
 */
package com.synotor.qqm

import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.view.View

import bolts.UnobservedErrorNotifier

import com.airbnb.lottie.parser.FloatParser
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.instacart.library.truetime.TrueTime
import com.synotor.qqm.managers.ServerTime
import com.synotor.qqm.managers.parse.ChallengeManager
import com.synotor.qqm.managers.parse.Message
import com.synotor.qqm.managers.parse.UserGame

import java.util.Date

import kotlin.jvm.internal.Lambda

import okio.Segment
import okio.Utf8

import pt.synotor.rxsociallogin.ConfigDSLBuilder
import pt.synotor.rxsociallogin.facebook.FacebookConfig
import pt.synotor.rxsociallogin.google.GoogleConfig
import pt.synotor.rxsociallogin.intenal.model.PlatformType
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.views.dialogs.BaseDialog

// Several small callbacks sharing one class; classId selects which one runs.
class StoreActivityBuyGoldActions(private val classId: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * Dispatch relies on the argument already having the type its id expects; any other type
     * throws ClassCastException. Ids 9, 11, 21 to 28 and any unlisted id, such as 29, take a
     * Number and narrow it with toLong, so 3.7 becomes 3. Every branch returns Unit except 15,
     * which returns the Message's message value.
     */
    override fun invoke(p0: Any?): Any? {
        return when (classId) {
            0 -> invoke(p0 as View)
            1 -> invoke(p0 as View)
            2 -> invoke(p0 as View)
            3 -> invoke(p0 as View)
            4 -> invoke(p0 as View)
            5 -> invoke(p0 as View)
            6 -> invoke(p0 as View)
            7 -> invoke(p0 as View)
            8 -> invoke(p0 as View)
            9 -> invoke((p0 as Number).toLong())
            10 -> invoke(p0 as View)
            11 -> invoke((p0 as Number).toLong())
            12 -> invoke(p0 as Throwable)
            // The nullable cast lets a null Date through, and the extension never reads its
            // receiver.
            13 -> (p0 as Date?).invoke()
            14 -> invoke(p0 as Throwable)
            15 -> (p0 as Message).message
            16 -> (p0 as FacebookConfig).invoke()
            17 -> (p0 as GoogleConfig).invoke()
            18 -> (p0 as ConfigDSLBuilder).invoke()
            19 -> invoke(p0 as View)
            20 -> (p0 as UserGame?).invoke()
            21 -> invoke((p0 as Number).toLong())
            22 -> invoke((p0 as Number).toLong())
            23 -> invoke((p0 as Number).toLong())
            24 -> invoke((p0 as Number).toLong())
            25 -> invoke((p0 as Number).toLong())
            26 -> invoke((p0 as Number).toLong())
            27 -> invoke((p0 as Number).toLong())
            28 -> invoke((p0 as Number).toLong())
            else -> invoke((p0 as Number).toLong())
        }
    }

    // Dismisses the shared popup dialog unless it is locked.
    fun invoke(view: View) {
        // When lockHide is set the call does nothing and pw stays as it is.
        if (!FloatParser.lockHide) {
            try {
                val pw: BaseDialog? = FloatParser.pw
                pw?.cancel()
                FloatParser.pw = null
            } catch (e: Exception) {
                // If cancel throws, the assignment above is skipped, so pw keeps its old reference
                // and the next call tries to cancel it again.
                e.printStackTrace()
            }
        }
    }

    // Moves on to the next NTP pool after a failure.
    fun invoke(e: Throwable) {
        // Id 12 only advances the pool; the other id routed here by the dispatch, 14, also prints
        // the error and sets didFail.
        when (classId) {
            12 -> {
                // With three ntpServers and currentPool at 2, the increment gives 3, which reaches
                // the size and marks all servers tested; currentPool is not reset here, so later
                // failures keep counting past the size.
                if (++ServerTime.currentPool >= ServerTime.ntpServers.size) {
                    ServerTime.testedAllServers = true
                }
            }
            else -> {
                e.printStackTrace()
                ServerTime.didFail = true
                if (++ServerTime.currentPool >= ServerTime.ntpServers.size) {
                    ServerTime.testedAllServers = true
                }
            }
        }
    }

    fun invoke(l: Long) {
        // The number received is ignored, so every id routed here makes the same call with the
        // same arguments.
        Segment.Companion.play(1, "winGold", false)
    }

    // After a reboot the cached TrueTime values are stale, so they are cleared and the time is fetched again.
    private fun Date?.invoke() {
        val timeIsValid: Boolean
        // The boot count in Settings.Global is read only from API 24; older devices skip the check
        // and always count the cached time as valid.
        if (Build.VERSION.SDK_INT >= 24) {
            val bootCount = Settings.Global.getInt(BaseApp.Companion.getContext().contentResolver, "boot_count").toLong()
            // With nothing saved the default is 0, so the first check on a device with a positive
            // boot count counts as a reboot; a saved 5 against a current 6 also triggers the
            // reset, while equal values leave the cache alone.
            if (bootCount > PreferencesManager.getSavedValueLongNoEnc(0L, "boot_count_v5")) {
                PreferencesManager.saveValueLongNoEnc(bootCount, "boot_count_v5")
                // The cache's SharedPreferences sits in the notifier's task field; when no cache
                // interface is set, no keys are removed but the time is still marked invalid
                // below.
                val notifier: UnobservedErrorNotifier? = TrueTime.DISK_CACHE_CLIENT._cacheInterface
                if (notifier != null) {
                    (notifier.task as SharedPreferences).edit()
                        .remove("com.instacart.library.truetime.cached_boot_time").apply()
                    (notifier.task as SharedPreferences).edit()
                        .remove("com.instacart.library.truetime.cached_device_uptime").apply()
                    (notifier.task as SharedPreferences).edit()
                        .remove("com.instacart.library.truetime.cached_sntp_time").apply()
                }
                timeIsValid = false
            } else {
                timeIsValid = true
            }
        } else {
            timeIsValid = true
        }
        if (timeIsValid) {
            ServerTime.hasTime = true
        } else {
            // Both flags are set before checkInit(false) runs, so that call sees ServerTime as
            // failed and not initialized.
            ServerTime.didFail = true
            ServerTime.isInitialized = false
            ServerTime.checkInit(false)
        }
    }

    /**
     * Runs as id 16 from the ConfigDSLBuilder extension, after applicationId has been set and
     * before the config is stored in typeMap.
     */
    private fun FacebookConfig.invoke() {
        requireWritePermissions = false
        requireEmail = true
        requireFriends = false
        imageEnum = 4
    }

    /**
     * Runs as id 17 from the ConfigDSLBuilder extension, after clientTokenId has been set and
     * before the config is stored in typeMap.
     */
    private fun GoogleConfig.invoke() {
        requireEmail = true
    }

    private fun ConfigDSLBuilder.invoke() {
        val facebookAppId = Utf8.`localize$default`(R.string.facebookAppId, null, 3)
        Utf8.`localize$default`(R.string.facebookAppToken, null, 3)
        // The setup steps go through the shared instances INSTANCE16 and INSTANCE17 rather than
        // calling the extensions directly, so they pass through the same dispatch in invoke.
        val facebookSetup: Function1<Any?, Any?> = INSTANCE16
        val facebookConfig = FacebookConfig()
        facebookConfig.applicationId = facebookAppId
        facebookSetup.invoke(facebookConfig)
        // Each finished config is stored in typeMap under its own PlatformType key.
        typeMap.put(PlatformType.FACEBOOK, facebookConfig)
        val googleClientId = Utf8.`localize$default`(R.string.googleWebClientId, null, 3)
        val googleSetup: Function1<Any?, Any?> = INSTANCE17
        val googleConfig = GoogleConfig()
        googleConfig.clientTokenId = googleClientId
        googleSetup.invoke(googleConfig)
        typeMap.put(PlatformType.GOOGLE, googleConfig)
    }

    private fun UserGame?.invoke() {
        // A null game is ignored; otherwise it is queued and the current time in milliseconds
        // since the epoch is saved, recording when the latest challenge arrived.
        if (this != null) {
            ChallengeManager.addGameToQueue(this)
            PreferencesManager.saveValue(System.currentTimeMillis(), "user_prefs_last_challenge_received")
        }
    }

    /**
     * One instance per id from 0 to 29, so callers share a callback instead of constructing one;
     * each field's suffix matches its id, and INSTANCE with no suffix is id 0.
     */
    companion object {
        @JvmField
        val INSTANCE = StoreActivityBuyGoldActions(0)
        @JvmField
        val INSTANCE1 = StoreActivityBuyGoldActions(1)
        @JvmField
        val INSTANCE10 = StoreActivityBuyGoldActions(10)
        @JvmField
        val INSTANCE11 = StoreActivityBuyGoldActions(11)
        @JvmField
        val INSTANCE12 = StoreActivityBuyGoldActions(12)
        @JvmField
        val INSTANCE13 = StoreActivityBuyGoldActions(13)
        @JvmField
        val INSTANCE14 = StoreActivityBuyGoldActions(14)
        @JvmField
        val INSTANCE15 = StoreActivityBuyGoldActions(15)
        @JvmField
        val INSTANCE16 = StoreActivityBuyGoldActions(16)
        @JvmField
        val INSTANCE17 = StoreActivityBuyGoldActions(17)
        @JvmField
        val INSTANCE18 = StoreActivityBuyGoldActions(18)
        @JvmField
        val INSTANCE19 = StoreActivityBuyGoldActions(19)
        @JvmField
        val INSTANCE2 = StoreActivityBuyGoldActions(2)
        @JvmField
        val INSTANCE20 = StoreActivityBuyGoldActions(20)
        @JvmField
        val INSTANCE21 = StoreActivityBuyGoldActions(21)
        @JvmField
        val INSTANCE22 = StoreActivityBuyGoldActions(22)
        @JvmField
        val INSTANCE23 = StoreActivityBuyGoldActions(23)
        @JvmField
        val INSTANCE24 = StoreActivityBuyGoldActions(24)
        @JvmField
        val INSTANCE25 = StoreActivityBuyGoldActions(25)
        @JvmField
        val INSTANCE26 = StoreActivityBuyGoldActions(26)
        @JvmField
        val INSTANCE27 = StoreActivityBuyGoldActions(27)
        @JvmField
        val INSTANCE28 = StoreActivityBuyGoldActions(28)
        @JvmField
        val INSTANCE29 = StoreActivityBuyGoldActions(29)
        @JvmField
        val INSTANCE3 = StoreActivityBuyGoldActions(3)
        @JvmField
        val INSTANCE4 = StoreActivityBuyGoldActions(4)
        @JvmField
        val INSTANCE5 = StoreActivityBuyGoldActions(5)
        @JvmField
        val INSTANCE6 = StoreActivityBuyGoldActions(6)
        @JvmField
        val INSTANCE7 = StoreActivityBuyGoldActions(7)
        @JvmField
        val INSTANCE8 = StoreActivityBuyGoldActions(8)
        @JvmField
        val INSTANCE9 = StoreActivityBuyGoldActions(9)
    }
}
