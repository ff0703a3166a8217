package com.aldazo.quemquersermilionario.run

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

/**
 * Runs RunApp in its own JVM (exec:exec@run-app): Robolectric keeps a non-daemon looper thread, so the
 * JVM ends through exitProcess.
 */
fun main() {
    val result = JUnitCore().run(RunApp::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    println("[Main] " + if (result.wasSuccessful()) "the program ran" else "the program FAILED")
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
