/*
 * Helpers that resolve resources through the shared App.context: resource names to ids, ids to
 * colors, pixel sizes and localized text, and activity classes to started intents.
 */
package com.aldazo.quemquersermilionario.lib

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.Log

/**
 * Searches only the app's own package for a resource of the given type; getIdentifier returns 0
 * when no name matches.
 */
fun String.resId(type: String): Int {
    return App.context.resources.getIdentifier(this, type, App.context.packageName)
}

@JvmName("resIdOf")
fun resId(name: String, type: String): Int {
    return name.resId(type)
}

fun colorForId(id:Int): Int {
    return ContextCompat.getColor(App.context, id)
}

fun pixelSize(id: Int): Float {
    return App.context.resources.getDimensionPixelSize(id).toFloat()
}

fun Int.localize(param1: String? = null, param2: String? = null): String {
    val id = this
    val text = App.getLocalizedString(id, param1, param2)
    // Report strings that have no translation yet
    if (text.startsWith("missing translation", true)) {
        Log.e("MissingTranslation", "FIX!!!!! -> $id + $param1 + $param2")
    }
    return text
}

/**
 * A non-null bundle is passed as the activity options argument, not as intent extras.
 */
fun <T> Activity.startActivity(activity: Class<T>, bundle: Bundle? = null) {
    if (bundle == null) {
        startActivity(Intent(this, activity))
    } else {
        startActivity(Intent(this, activity), bundle)
    }
}
