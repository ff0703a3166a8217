/*
 * Launches the program under Robolectric and checks that the Application is App and that the first
 * screen is the main screen, showing its three menu labels in English.
 */
package com.aldazo.quemquersermilionario.lib

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.run.Start
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherHandsOverToTheMainScreen() {
        val screen = Start.launch()

        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertTrue(screen is MainScreenActivity)
        assertTrue(Start.texts(screen).containsAll(listOf("New game", "Ranking", "Profile")))
    }
}
