package com.aldazo.quemquersermilionario.lib.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.objetos.ParseUser
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import java.io.File
import java.text.DateFormat
import java.text.Normalizer
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap

object Utils {

    /**
     * Text sizes the name views had in their layout, so a recycled row that shrank for a long name
     * starts again from the full size.
     */
    private val _nameTextSizes = WeakHashMap<TextView, Float>()

    //------------------------------------------------------------------------------
    // Text
    //------------------------------------------------------------------------------

    @JvmStatic
    fun isEmpty(str: String?): Boolean {
        return str == null || str.trim().isEmpty()
    }

    /**
     * Also true for the markers the old database and the server store for "no value".
     */
    @JvmStatic
    fun isEmptyDB(str: String?): Boolean {
        if (isEmpty(str)) return true
        val value = str!!.trim()
        return value == "<null>" || value == "(null)" || value.equals("null", true)
    }

    @JvmStatic
    fun removeWhiteSpaces(str: String): String {
        return str.replace("\\s".toRegex(), "")
    }

    /**
     * For example "Sánchez" gives "Sanchez".
     */
    @JvmStatic
    fun removeAccents(str: String): String {
        return Normalizer.normalize(str, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
    }

    @JvmStatic
    fun formatDate(date: Date?): String {
        return if (date == null) "" else DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
    }

    //------------------------------------------------------------------------------
    // Numbers, money and time
    //------------------------------------------------------------------------------

    /**
     * Groups the thousands the way the device language does, e.g. 1234567 gives "1,234,567" in
     * English and "1.234.567" in Spanish.
     */
    @JvmStatic
    fun formatNumber(value: Long): String {
        return NumberFormat.getIntegerInstance().format(value)
    }

    @JvmStatic
    fun formatNumber(value: Int): String {
        return formatNumber(value.toLong())
    }

    /**
     * The number with its thousands grouped, inside the money_format text, e.g. "32,000 €".
     */
    @JvmStatic
    fun getFormatedMoneyForDisplay(value: Long): String {
        return App.getLocalizedString(R.string.money_format, formatNumber(value))
    }

    /**
     * For a number given as text, such as the levelScore strings or a display string.
     */
    @JvmStatic
    fun getFormatedMoneyForDisplay(value: String): String {
        return getFormatedMoneyForDisplay(cleanLongNumber(value))
    }

    /**
     * Reads the number back out of a display string by keeping only its digits, so it works
     * whatever the thousands separator and currency text are: "1.000.000 €" gives 1000000. A
     * leading minus is kept ("-1" gives -1); text without digits gives 0.
     */
    @JvmStatic
    fun cleanLongNumber(str: String): Long {
        val digits = str.filter { it.isDigit() }
        if (digits.isEmpty()) return 0
        val number = digits.toLongOrNull() ?: 0
        return if (str.trim().startsWith("-")) -number else number
    }

    @JvmStatic
    fun cleanIntNumber(str: String): Int {
        return cleanLongNumber(str).toInt()
    }

    @JvmStatic
    fun getLongScoreFromScoreString(score: String): Long {
        return cleanLongNumber(score)
    }

    /**
     * The score as plain digits, which cleanLongNumber reads back unchanged.
     */
    @JvmStatic
    fun normalizeScore(score: Long): String {
        return score.toString()
    }

    @JvmStatic
    fun normalizeScore(score: String): String {
        return normalizeScore(cleanLongNumber(score))
    }

    @JvmStatic
    fun normalizeScoreForDisplay(score: Long): String {
        return getFormatedMoneyForDisplay(score)
    }

    /**
     * Milliseconds as minutes, seconds and hundredths, e.g. 151450 gives "02:31.45"; a negative
     * time (no record) gives "--:--". A best of -1 means none; otherwise it is the number of
     * questions the time-trial run reached, shown after the time, e.g. "02:31.45 (15/15)".
     */
    @JvmStatic
    fun buildTimeString(bestTimeScore: Long, time: Long): String {
        val timeString = if (time < 0) "--:--" else String.format(Locale.ENGLISH, "%02d:%02d.%02d", time / 60000, time / 1000 % 60, time / 10 % 100)
        return if (bestTimeScore < 0) timeString else timeString + " (" + bestTimeScore + "/" + Constants.NUMBER_QUESTIONS_MAX + ")"
    }

    //------------------------------------------------------------------------------
    // Christmas
    //------------------------------------------------------------------------------

    /**
     * From the first of December to Epiphany, the sixth of January.
     */
    @JvmStatic
    fun isChristmas(): Boolean {
        val today = Calendar.getInstance()
        return today.get(Calendar.MONTH) == Calendar.DECEMBER || today.get(Calendar.MONTH) == Calendar.JANUARY && today.get(Calendar.DAY_OF_MONTH) <= 6
    }

    /**
     * One present a day during Christmas.
     */
    @JvmStatic
    fun canGivePresent(): Boolean {
        return isChristmas() && PreferencesManager.getSavedValue("user_prefs_christmas_present_day", -1L) != today()
    }

    /**
     * The present is an extra lifeline; the day is saved so the next one comes tomorrow.
     */
    @JvmStatic
    fun setPresentGiven() {
        PreferencesManager.saveValue("user_prefs_christmas_present_day", today())
        LifelineManager.addExtraLifelines(1)
    }

    private fun today(): Long {
        val today = Calendar.getInstance()
        return today.get(Calendar.YEAR) * 1000L + today.get(Calendar.DAY_OF_YEAR)
    }

    //------------------------------------------------------------------------------
    // User pictures and names
    //------------------------------------------------------------------------------

    /**
     * The player's own picture.
     */
    @JvmStatic
    fun setImageOnView(view: LetterImageView?, size: Int) {
        if (view == null) return
        val name = if (PreferencesManager.hasLogin()) PreferencesManager.getUserName() else App.getLocalizedString(R.string.you)
        setPhotoOnView(view, PreferencesManager.getUserPhoto(), name, PreferencesManager.getUserId(), size, 0)
    }

    @JvmStatic
    fun setImageOnView(view: LetterImageView?, user: RankingSimpleUser?, size: Int, placeholder: Int) {
        if (view == null || user == null) return
        setPhotoOnView(view, user.photo, user.name, user.getId(), size, placeholder)
    }

    @JvmStatic
    fun setImageOnView(view: LetterImageView?, user: RankingUser?, size: Int, placeholder: Int) {
        if (view == null || user == null) return
        setPhotoOnView(view, user.photo, user.name, user.getId(), size, placeholder)
    }

    @JvmStatic
    fun setImageOnView(view: LetterImageView?, user: ParseUser?, size: Int, placeholder: Int) {
        if (view == null || user == null) return
        setPhotoOnView(view, user.photoUrl, user.name, user.playerID, size, placeholder)
    }

    /**
     * A photo is a web address (a Facebook picture, asked for at size pixels), the name of an
     * avatar drawable, or empty for the initials of the name on a colour chosen by the id. While a
     * picture loads, or if it fails, placeholder is shown (0 for the default user image).
     */
    private fun setPhotoOnView(view: LetterImageView, photo: String?, name: String?, id: Long, size: Int, placeholder: Int) {
        val avatar = if (isEmpty(photo)) 0 else App.getMyDrawable(photo!!)
        if (photo != null && photo.startsWith("http")) {
            val image = if (placeholder != 0) placeholder else R.drawable.img_default_user
            val options = DisplayImageOptions.Builder()
                    .showImageForEmptyUri(image)
                    .showImageOnFail(image)
                    .showImageOnLoading(image)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build()
            WMImageLoader.displayImage(photo.replace("?type=large", "?width=$size&height=$size"), view, options)
        } else if (avatar > 0) {
            view.setImageResource(avatar)
        } else {
            // Ids that do not fit the colour lookup (such as -1000 for no login) get a random
            // colour.
            view.setLetter(getInitials(name), if (id in 0..Int.MAX_VALUE) id.toInt() else -1)
        }
    }

    /**
     * The first letters of the first and last words: "Ana Maria Silva" gives "AS", "Ana" gives "A".
     */
    private fun getInitials(name: String?): String {
        val words = (name ?: "").trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
        if (words.isEmpty()) return ""
        return if (words.size > 1) words[0].substring(0, 1) + words[words.size - 1].substring(0, 1) else words[0].substring(0, 1)
    }

    /**
     * Shows the name and, once the view is laid out, shrinks its text one pixel at a time until
     * the name fits the width, down to half the layout size.
     */
    @JvmStatic
    fun calculateNameSize(textView: TextView?, name: String?) {
        if (textView == null) return
        val text = name ?: ""
        val layoutSize = _nameTextSizes.getOrPut(textView) { textView.textSize }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutSize)
        textView.text = text

        textView.post {
            val width = textView.width - textView.paddingLeft - textView.paddingRight
            // Skipped when the view was given another name in the meantime.
            if (width <= 0 || textView.text.toString() != text) return@post
            val paint = Paint(textView.paint)
            var size = layoutSize
            while (size > layoutSize / 2 && paint.measureText(text) > width) {
                size -= 1f
                paint.textSize = size
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }

    //------------------------------------------------------------------------------
    // Screen, views and device
    //------------------------------------------------------------------------------

    /**
     * True when TalkBack or another screen reader is on.
     */
    @JvmStatic
    fun isVoiceOverActive(): Boolean {
        val manager = App.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        return manager.isEnabled && manager.isTouchExplorationEnabled
    }

    @JvmStatic
    fun getStatusBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    fun isPortrait(orientation: Int): Boolean {
        return orientation != Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * True when the layout has its own landscape version (a layout-land file).
     */
    @JvmStatic
    fun hasLandscapeLayout(layoutId: Int): Boolean {
        val configuration = Configuration(App.context.resources.configuration)
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE
        val value = TypedValue()
        try {
            App.context.createConfigurationContext(configuration).resources.getValue(layoutId, value, true)
        } catch (e: Resources.NotFoundException) {
            return false
        }
        return value.string?.contains("-land") == true
    }

    /**
     * The size a view wants, at most the screen's, before it is added to a parent.
     */
    @JvmStatic
    fun measureView(activity: Activity, view: View): Point {
        val metrics = activity.resources.displayMetrics
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST))
        return Point(view.measuredWidth, view.measuredHeight)
    }

    @JvmStatic
    fun openUrl(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    @JvmStatic
    fun closeKeyboard(activity: Activity) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = activity.currentFocus ?: activity.window.decorView
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * A test-keys build or an su binary in one of the usual places.
     */
    @JvmStatic
    fun isDeviceRooted(): Boolean {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true
        return arrayOf("/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su").any { File(it).exists() }
    }

    //------------------------------------------------------------------------------
    // The older version's game (its database: App.OldDB())
    //------------------------------------------------------------------------------

    /** Hex SHA-1 of the text's UTF-8 bytes (the older server client's checksums). */
    @JvmStatic
    fun sha1Hash(text: String): String =
        java.security.MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** 0 to 4: three questions of each difficulty. */
    @JvmStatic
    fun getDificuldadeAtual(): Int = App.PerguntaAtual / 3

    /** A stored amount ("1500.0") as whole units ("1500"); "0" when there is none. */
    @JvmStatic
    fun converteDinheiro(value: String?): String = value?.trim()?.toDoubleOrNull()?.toLong()?.toString() ?: "0"

    /** The money won since the last time it was sent to the server. */
    @JvmStatic
    fun getDinheiroTemp(): String = converteDinheiro(App.OldDB().getValue("DinheiroTemp"))

    /** The time-trial record the server last answered, -1 when there is none. */
    @JvmStatic
    fun getRecordLong(): Long = App.OldDB().getValue("recordTempo")?.trim()?.toLongOrNull() ?: -1
}
