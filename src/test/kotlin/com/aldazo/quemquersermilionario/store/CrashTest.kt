package com.aldazo.quemquersermilionario.store

import android.view.View
import com.aldazo.quemquersermilionario.lib.CrashActivity
import com.aldazo.quemquersermilionario.lib.MainScreenActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.run.Start
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The crash screen: App installs CustomActivityOnCrash; an uncaught exception opens CrashActivity, whose
 * button restarts the program. The library then ends the process (System.exit): here a security manager refuses
 * that exit, so the JVM running the tests stays, and the program's code runs unchanged up to it.
 */
@RunWith(RobolectricTestRunner::class)
class CrashTest {
    @Test
    fun anUncaughtExceptionOpensTheCrashScreenAndItsButtonRestartsTheProgram() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val exits = ArrayList<Int>()
        try {
            Drive.main()
            // The handler is the JVM's: App.onCreate's install kept the one an earlier test's App left; install it for this App.
            Thread.setDefaultUncaughtExceptionHandler(null)
            CustomActivityOnCrash.install(RuntimeEnvironment.getApplication())
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(perm: java.security.Permission?) {}
                override fun checkExit(status: Int) { exits.add(status); throw SecurityException("exit $status") }
            })
            Thread { throw IllegalStateException("crash") }.apply { start(); join() }
            val crash = Start.open(Start.next())
            assertTrue(crash is CrashActivity)
            assertEquals(listOf("Something went wrong. Please try again.", "Close"), Start.texts(crash))

            try { crash.findViewById<View>(R.id.popupButtonTextView).performClick() } catch (expected: SecurityException) {}
            assertEquals(MainScreenActivity::class.java.name, Start.next().component!!.className)
            assertTrue(crash.isFinishing)
            assertEquals(2, exits.size)
        } finally {
            System.setSecurityManager(null)
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
