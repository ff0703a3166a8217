package kotlin

import com.facebook.common.logging.FLog
import com.facebook.imageformat.ImageFormat
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import io.reactivex.Scheduler
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.MissingBackpressureException
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.internal.util.ExceptionHelper
import java.io.Closeable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector

// This file's facade class, used as the crash shield key
private val fileClass: Class<*> = object {}.javaClass.enclosingClass

fun getClass(className: String): Class<*>? {
    // Once the crash shield has flagged this file class, all reflection helpers return null
    // without trying.
    if (CrashShieldHandler.isObjectCrashing(fileClass)) {
        return null
    }
    try {
        return Class.forName(className)
    } catch (e: ClassNotFoundException) {
        return null
    } catch (t: Throwable) {
        CrashShieldHandler.handleThrowable(t, fileClass)
        return null
    }
}

internal fun getDeclaredMethod(clazz: Class<*>, methodName: String, vararg parameterTypes: Class<*>?): Method? {
    if (CrashShieldHandler.isObjectCrashing(fileClass)) {
        return null
    }
    try {
        return try {
            // Finds any declared member of clazz itself, including non-public ones, but not
            // inherited ones.
            clazz.getDeclaredMethod(methodName, *parameterTypes)
        } catch (e: NoSuchMethodException) {
            null
        }
    } catch (t: Throwable) {
        CrashShieldHandler.handleThrowable(t, fileClass)
        return null
    }
}

fun getMethod(clazz: Class<*>, methodName: String, vararg parameterTypes: Class<*>?): Method? {
    if (CrashShieldHandler.isObjectCrashing(fileClass)) {
        return null
    }
    try {
        return try {
            // Finds public members only, including inherited ones.
            clazz.getMethod(methodName, *parameterTypes)
        } catch (e: NoSuchMethodException) {
            null
        }
    } catch (t: Throwable) {
        CrashShieldHandler.handleThrowable(t, fileClass)
        return null
    }
}

fun invokeMethod(method: Method, clazz: Class<*>, obj: Any?, vararg args: Any?): Any? {
    if (CrashShieldHandler.isObjectCrashing(fileClass)) {
        return null
    }
    try {
        var castedObj: Any? = null
        if (obj != null) {
            // A null obj means a static call. An obj that is not an instance of clazz throws
            // ClassCastException here, which goes to the crash shield.
            castedObj = clazz.cast(obj)
        }
        return try {
            method.invoke(castedObj, *args)
        } catch (e: IllegalAccessException) {
            null
        } catch (e: InvocationTargetException) {
            null
        } 
    } catch (t: Throwable) {
        CrashShieldHandler.handleThrowable(t, fileClass)
        return null
    }
}
@Volatile
@JvmField
var errorHandler: Consumer<in Throwable>? = null

/**
 * Delivers an error that could not be handled elsewhere to [errorHandler],
 * or to the current thread's uncaught exception handler.
 */
fun onError(e: Throwable?) {
    // The volatile field is read once, so a handler swapped mid-call cannot be half used.
    val handler = errorHandler
    var throwable = e
    if (throwable == null) {
        throwable = NullPointerException(
            "onError called with null. Null values are generally not allowed in 2.x operators and sources."
        )
    } else {
        // Anything other than these bug indicators is wrapped as undeliverable
        if (!(throwable is OnErrorNotImplementedException ||
                    throwable is MissingBackpressureException ||
                    throwable is IllegalStateException ||
                    throwable is NullPointerException ||
                    throwable is IllegalArgumentException ||
                    throwable is CompositeException)) {
            throwable = UndeliverableException(throwable)
        }
    }

    if (handler != null) {
        try {
            handler.accept(throwable)
            return
        } catch (ex: Throwable) {
            ex.printStackTrace()
            val thread = Thread.currentThread()
            thread.uncaughtExceptionHandler.uncaughtException(thread, ex)
        }
    }
    throwable.printStackTrace()
    val thread = Thread.currentThread()
    thread.uncaughtExceptionHandler.uncaughtException(thread, throwable)
}

fun onSchedule(runnable: Runnable?) {
    // Only rejects a null runnable; nothing is scheduled or run here.
    if (runnable == null) {
        throw NullPointerException("run is null")
    }
}

internal suspend fun <T> emitAllImpl(collector: FlowCollector<T>, channel: ReceiveChannel<T>, consume: Boolean) {
    var cause: Throwable? = null
    try {
        while (true) {
            val result = channel.receiveCatching()
            // A channel closed with a cause rethrows that cause. A normal close ends the loop.
            if (result.isClosed) {
                result.exceptionOrNull()?.let { throw it }
                break
            }
            collector.emit(result.getOrThrow())
        }
    } catch (e: Throwable) {
        cause = e
        throw e
    } finally {
        // With consume set, the channel is always cancelled. The cancellation is null after a
        // normal close, and otherwise carries the failure.
        if (consume) {
            // A failure that is not a cancellation is wrapped into one
            val cancellation = cause?.let {
                it as? CancellationException
                    ?: CancellationException("Channel was consumed, consumer had failed").apply { initCause(it) }
            }
            channel.cancel(cancellation)
        }
    }
}

fun Closeable?.closeFinally(cause: Throwable?) {
    if (this != null) {
        // Without a pending cause, an exception from close() propagates. With one, it is attached
        // as suppressed so the original exception is not masked.
        if (cause == null) {
            close()
        } else {
            try {
                close()
            } catch (closeException: Throwable) {
                cause.addSuppressed(closeException)
            }
        }
    }
}

@PublishedApi
internal fun createFailure(exception: Throwable): Result.Failure = Result.Failure(exception)

@PublishedApi
internal fun throwOnFailure(value: Any?) {
    if (value is Result.Failure) {
        throw value.exception
    }
}

/**
 * Kept as single instances because isStaticWebpFormat compares them by identity.
 */
@JvmField
val JPEG = ImageFormat("JPEG")

/** The {@link ImageFormat} used for the {@code PNG} images. */
@JvmField
val PNG = ImageFormat("PNG")

/** The {@link ImageFormat} used for the {@code GIF} images. */
@JvmField
val GIF = ImageFormat("GIF")

/** The {@link ImageFormat} used for the {@code BMP} images. */
@JvmField
val BMP = ImageFormat("BMP")

/** The {@link ImageFormat} used for the {@code ICO} images. */
@JvmField
val ICO = ImageFormat("ICO")

/** The {@link ImageFormat} used for the simple WebP images. */
@JvmField
val WEBP_SIMPLE = ImageFormat("WEBP_SIMPLE")

/** The {@link ImageFormat} used for the lossless WebP images. */
@JvmField
val WEBP_LOSSLESS = ImageFormat("WEBP_LOSSLESS")

/** The {@link ImageFormat} used for the extended WebP images. */
@JvmField
val WEBP_EXTENDED = ImageFormat("WEBP_EXTENDED")

/**
 * The {@link ImageFormat} used for the extended WebP images with alpha channel support.
 *
 */
@JvmField
val WEBP_EXTENDED_WITH_ALPHA = ImageFormat("WEBP_EXTENDED_WITH_ALPHA")

/** The {@link ImageFormat} used for animated WebP images. */
@JvmField
val WEBP_ANIMATED = ImageFormat("WEBP_ANIMATED")

/**
 * The {@link ImageFormat} used for HEIC/HEIF images.
 *
 */
@JvmField
val HEIF = ImageFormat("HEIF")

/**
 * The {@link ImageFormat} used for the DNG file format.
 *
 */
@JvmField
val DNG = ImageFormat("DNG")

/**
 * Returns true only for the WebP formats that are not animated.
 *
 * @return true if the format is a static WebP format
 */
fun isStaticWebpFormat(imageFormat: ImageFormat): Boolean {
    // Compared by identity, so only these exact instances match. WEBP_ANIMATED and any newly built
    // ImageFormat with the same name return false.
    return imageFormat === WEBP_SIMPLE ||
            imageFormat === WEBP_LOSSLESS ||
            imageFormat === WEBP_EXTENDED ||
            imageFormat === WEBP_EXTENDED_WITH_ALPHA
}

public fun callRequireNonNull(scheduler: Callable<Scheduler>?): Scheduler {
    return try {
        // A null Callable fails on !! and a null call() result fails the check. Either way the
        // throwable goes through wrapOrThrow.
        FLog.requireNonNull(scheduler!!.call(), "Scheduler Callable result can't be null")
    } catch (e: Throwable) {
        throw ExceptionHelper.wrapOrThrow(e)
    }
}