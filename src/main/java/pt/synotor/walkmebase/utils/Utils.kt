package pt.synotor.walkmebase.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.millonario.lite.R

import com.aldazo.quemquersermilionario.lib.colorForId as appColorForId
import com.aldazo.quemquersermilionario.lib.resId as appResId

import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.views.dialogs.InfoDialog
import pt.synotor.walkmebase.views.extended.LetterImageView

import java.util.Locale

import com.aldazo.quemquersermilionario.lib.utils.Utils as AppUtils

/** v7's helpers; those the app already has are v6's (lib.utils.Utils). */
object Utils {

    fun isEmpty(str: String?): Boolean = AppUtils.isEmpty(str)

    fun removeWhiteSpaces(str: String): String = AppUtils.removeWhiteSpaces(str)

    fun isVoiceOverActive(): Boolean = AppUtils.isVoiceOverActive()

    fun calculateNameSize(textView: TextView?, name: String?) = AppUtils.calculateNameSize(textView, name)

    fun localize(id: Int, arg1: String? = null, arg2: String? = null): String = BaseApp.getLocalizedString(id, arg1, arg2)

    fun colorForId(id: Int): Int = appColorForId(id)

    fun drawable(id: Int): Drawable? = ContextCompat.getDrawable(BaseApp.context, id)

    fun formatNumber(value: Long): String = AppUtils.formatNumber(value)

    fun closeKeyboard(activity: Activity) = AppUtils.closeKeyboard(activity)

    fun openUrl(activity: Activity, url: String) = AppUtils.openUrl(activity, url)

    /** Runs the block on the main thread after the delay (ms). */
    fun runAfterDelay(delay: Long, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(block, delay)
    }

    fun startActivity(activity: Activity, cls: Class<*>, bundle: Bundle?) {
        activity.startActivity(Intent(activity, cls).apply { if (bundle != null) putExtras(bundle) })
    }

    /** A player's initials (or a word) on the view, in the player's colour. */
    fun setLetters(userId: Long, letters: String, view: LetterImageView) {
        view.setLetter(letters, userId.toInt())
    }
}

/** The string in the player's language (BaseApp's localized strings). */
fun Int.localize(arg1: String? = null, arg2: String? = null): String = BaseApp.getLocalizedString(this, arg1, arg2)

@JvmName("localizeId")
fun localize(id: Int, arg1: String? = null, arg2: String? = null): String = BaseApp.getLocalizedString(id, arg1, arg2)

fun Context.localize(id: Int): String = BaseApp.getLocalizedString(id)

/** The string resource of this name, in the player's language. */
fun String.localize(): String = BaseApp.getLocalizedString(resId(this, "string"))

@JvmName("localizeName")
fun localize(name: String): String = name.localize()

fun resId(name: String, type: String): Int = appResId(name, type)

fun drawableId(name: String): Int = appResId(name, "drawable")

@JvmName("drawableIdOf")
fun String.drawableId(): Int = appResId(this, "drawable")

fun Int.drawable(): Drawable? = Utils.drawable(this)

fun colorForId(id: Int): Int = appColorForId(id)

/** The number with its thousands grouped as the device language does ("1,234,567"). */
fun formatNumber(value: Long): String = AppUtils.formatNumber(value)

@JvmName("formatNumberOf")
fun Long.formatNumber(): String = AppUtils.formatNumber(this)

/** A title of several words on two lines: its first space becomes a line break. */
fun replaceFirst(title: String): String = title.replaceFirst(" ", "\n")

/** Points (money won): the number alone, or in the money format ("32,000 €"). */
fun formatPoints(points: Long, withSuffix: Boolean): String =
    if (withSuffix) AppUtils.getFormatedMoneyForDisplay(points) else AppUtils.formatNumber(points)

/** A dimension's size in pixels. */
fun pixelSize(id: Int): Int = BaseApp.context.resources.getDimensionPixelSize(id)

/** A time span in milliseconds as hours, minutes and seconds ("07:05:09"). */
fun Long.formatTime(): String {
    val seconds = this / 1000
    return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/** The alert with this message and an OK button that closes it. */
fun Activity.showError(message: String) {
    InfoDialog.show(this)
    InfoDialog.setMessage(message)
    InfoDialog.setButtonTextAndListener(Utils.localize(R.string.ok), { dialog, _ -> dialog.dismiss() }, 1)
}

@JvmName("showErrorOn")
fun showError(activity: Activity, message: String) = activity.showError(message)
