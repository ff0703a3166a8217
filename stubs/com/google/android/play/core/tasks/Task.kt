// Stand-in for Play core's Task (see review/ReviewManager.kt): a task that has already completed,
// successfully when it has a result.
package com.google.android.play.core.tasks

import java.util.concurrent.Executor

class Task<T>(private val value: T?) {
    val isSuccessful: Boolean get() = value != null

    val result: T get() = value ?: throw IllegalStateException("the task has no result")

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        listener(this)
        return this
    }

    /** Runs the listener (on the executor) when the task failed (has no result). */
    fun addOnFailureListener(executor: Executor, listener: (Exception) -> Unit): Task<T> {
        if (value == null) executor.execute { listener(IllegalStateException("the task has no result")) }
        return this
    }
}
