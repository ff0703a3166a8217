/*
 * Wraps several no-argument factories and side effects in one zero-argument function type, and
 * classId picks which one runs. The factories return an empty HashMap, a new FuelManager, an
 * Environment's callback executor, a cached thread pool, the default HTTPS hostname verifier, an
 * empty input stream, a next-midnight timestamp and a Google platform config. The companion caches
 * instances for ids 0 to 23, 25 and 26. Every one of those ids has its own case or the no-op case,
 * so only instances built elsewhere reach the else branch.
 */
package com.synotor.qqm

import com.github.kittinunf.fuel.android.util.AndroidEnvironment
import com.github.kittinunf.fuel.core.DefaultEnvironment
import com.github.kittinunf.fuel.core.Environment
import com.synotor.qqm.managers.AchievementManager
import kotlin.jvm.internal.Lambda

class DebugActivityOnClick12(private val classId : Int) : Function0<Any?>, Lambda<Any?>(0) {

    companion object {
        val instance1 = DebugActivityOnClick12(1)
        val instance2 = DebugActivityOnClick12(2)
        val instance3 = DebugActivityOnClick12(3)
        val instance4 = DebugActivityOnClick12(4)
        val instance5 = DebugActivityOnClick12(5)
        val instance6 = DebugActivityOnClick12(6)
        val instance7 = DebugActivityOnClick12(7)
        val instance8 = DebugActivityOnClick12(8)
        val instance9 = DebugActivityOnClick12(9)
        val instance0 = DebugActivityOnClick12(0)
        val instance10 = DebugActivityOnClick12(10)
        val instance11 = DebugActivityOnClick12(11)
        val instance12 = DebugActivityOnClick12(12)
        val instance13 = DebugActivityOnClick12(13)
        val instance14 = DebugActivityOnClick12(14)
        val instance15 = DebugActivityOnClick12(15)
        val instance16 = DebugActivityOnClick12(16)
        val instance17 = DebugActivityOnClick12(17)
        val instance18 = DebugActivityOnClick12(18)
        val instance19 = DebugActivityOnClick12(19)
        val instance20 = DebugActivityOnClick12(20)
        val instance21 = DebugActivityOnClick12(21)
        val instance22 = DebugActivityOnClick12(22)
        val instance23 = DebugActivityOnClick12(23)
        val instance25 = DebugActivityOnClick12(25)
        val instance26 = DebugActivityOnClick12(26)
    }

    // classId picks which of the merged lambda bodies runs
    override fun invoke(): Any? = when (classId) {
        1    -> (java.util.HashMap<String, Any>())
        2    -> (com.github.kittinunf.fuel.core.FuelManager())
        // Creates the Android environment by reflection and falls back to DefaultEnvironment only
        // on ClassNotFoundException. Other reflection errors propagate.
        3    -> (try {
            AndroidEnvironment::class.java.newInstance() as Environment
        } catch (e: ClassNotFoundException) {
            DefaultEnvironment()
        }).callbackExecutor
        4    -> (java.util.concurrent.Executors.newCachedThreadPool(com.bumptech.glide.load.engine.`ActiveResources$1`.INSTANCE))
        5    -> (javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier())
        6    -> throw com.facebook.login.LoginClient.wrap(IllegalStateException("The input has already been written to an output stream and can not be consumed again."), com.github.kittinunf.fuel.core.Response(java.net.URL("http://.")))
        // An empty stream, so the first read returns -1.
        7    -> (java.io.ByteArrayInputStream(ByteArray(0)))
        // Ids 19 and 20 share this body, which clears the achievement delegate.
        19, 20 -> {
            AchievementManager.delegate = null
            Unit
        }
        // Zeroes hour-of-day, minute, second and millisecond, then adds one day. For example,
        // 14:30 becomes 00:00 of the next day in the default time zone.
        23   -> (java.util.Calendar.getInstance().apply { this[11] = 0; this[12] = 0; this[13] = 0; this[14] = 0; this.add(5, 1) }.timeInMillis)
        // The cast throws if the registered config is missing or is not a GoogleConfig.
        25   -> (pt.synotor.rxsociallogin.RxSocialLogin.getPlatformConfig(pt.synotor.rxsociallogin.intenal.model.PlatformType.GOOGLE) as pt.synotor.rxsociallogin.google.GoogleConfig)
        26   -> (pt.synotor.walkmebase.supers.BaseApp.context.let { com.google.android.play.core.review.zzi(it.applicationContext ?: it) }.let { com.google.android.play.core.review.zzd(it) })
        // These ids are no-ops that return Unit.
        0, in 8..18, 21, 22, 24 -> Unit
        else -> {
            (pt.synotor.walkmebase.supers.BaseApp.isDebug().takeIf { it }?.let { _ -> android.util.Log.e("AppUpdateManager", "Update installed") })
            // The log above runs only when isDebug() is true; its result is discarded and this
            // branch always returns Unit.
            Unit
        }
    }


}
