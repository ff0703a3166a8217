/*
 * Shows a data-consent banner over an activity's content and removes it when its button is tapped.
 * checkIfShouldShowConsent first checks a shared-preferences flag, which debug bypasses. It then
 * loads the texts for the requested language, falling back to the activity's own strings, and
 * turns the #LINK#-delimited part into a blue link that calls the supplied callback. Finally it
 * inflates the layout into the decor view and fades it in after the first layout. The object
 * itself is the button's click listener: the button's tag carries the banner view to onClick, and
 * the shared didAddView flag pairs each fade-in with a single fade-out.
 */
package pt.synotor.consentsdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.TextView

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import java.util.Locale

@SuppressLint("StaticFieldLeak")
object ConsentUtils: View.OnClickListener {
    /**
     * Set when a laid-out banner is scheduled to fade in and cleared by onClick. Because it is
     * shared, a second tap does nothing until a banner is shown again.
     */
    @JvmField
    var didAddView = false
    @JvmField
    var showDuration = 500L
    @JvmField
    var hideDuration = 250L

    fun checkIfShouldShowConsent(
        activity: Activity,
        language: String,
        onClickListener: () -> Unit,
        debug: Boolean
    ) {
        val prefs = activity.getSharedPreferences("${activity.packageName}_consent_sdk_prefs", Context.MODE_PRIVATE)

        // The flag is written before anything is displayed. Outside debug, the banner is therefore
        // attempted at most once per preferences file, even if a later step fails.
        val lastCheck = prefs.getBoolean("consent_sdk_last_check", false)
        if (debug || !lastCheck) {
            prefs.edit().putBoolean("consent_sdk_last_check", true).apply()
        } else {
            return
        }

        // These override the field defaults of 500 and 250 ms whenever a banner is about to be
        // shown.
        showDuration = 600L
        hideDuration = 300L

        val resources = activity.resources
        val displayMetrics = resources.displayMetrics
        // The configuration is copied so that changing the locale leaves the activity's own
        // resources untouched. The new Resources object resolves strings in the requested
        // language.
        val configuration = Configuration(resources.configuration)
        configuration.locale = Locale(language)

        val resources2 = Resources(resources.assets, displayMetrics, configuration)
        var toPlay = resources2.getString(R.string.dcsdk_toPlayAccept)
        var accept = resources2.getString(R.string.dcsdk_accept)

        // A blank translation falls back to the activity's string for its current locale.
        if (toPlay.isBlank()) {
            toPlay = activity.getString(R.string.dcsdk_toPlayAccept)
        }

        if (accept.isBlank()) {
            accept = activity.getString(R.string.dcsdk_accept)
        }

        // Example: "Read #LINK#terms#LINK# now" becomes "Read @terms@ now", giving linkStart 5 and
        // linkEnd 11-1=10. After the @ signs are removed, [5,10) covers exactly "terms" in "Read
        // terms now".
        toPlay = toPlay.replace("#LINK#", "@")
        val linkStart = toPlay.indexOf("@")
        val linkEnd = toPlay.indexOf("@", linkStart + 1) - 1

        toPlay = toPlay.replace("@", "")

        val spans = SpannableString(toPlay)

        spans.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClickListener.invoke()
            }
        }, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        spans.setSpan(
            ForegroundColorSpan(Color.BLUE),
            linkStart,
            linkEnd,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )

        val window = activity.window
        val decor = window.decorView as ViewGroup
        val view = activity.layoutInflater.inflate(R.layout.activity_data_consent, decor, false)
        // The banner starts almost invisible; the fade-in's onStart raises its alpha to 1.
        view.alpha = 0.0001f

        val id = 19
        view.id = id

        val text = view.findViewById<TextView>(R.id.dataConsentText)
        val button = view.findViewById<Button>(R.id.dataConsentButton)

        button.text = accept

        // Push the view below any display cutout at the top of the screen
        var toTop = 0
        // Cutout bounds require API 28. rootWindowInsets is null until the decor is attached, and
        // in that case no padding is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var rects: List<Rect> = emptyList()
            try {
                rects = window.decorView?.rootWindowInsets?.displayCutout?.boundingRects ?: emptyList()
            } catch (error: Exception) {
                // cutout information unavailable, no extra padding
            }
            for (rect in rects) {
                try {
                    // Only cutouts touching the top edge count, and their bottoms are summed; for
                    // example, a single notch spanning 0 to 80 px gives 80 px of top padding.
                    if (rect.top == 0) {
                        toTop += rect.bottom
                    }
                } catch (e: Exception) {
                    break
                }
            }
        }

        text.text = spans
        text.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the background flash when the link is tapped.
        text.highlightColor = Color.TRANSPARENT

        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // This waits for a real size. The listener then removes itself, and didAddView
                // stops any later layout pass from scheduling a second fade-in.
                if (view.width > 0 && view.height > 0 && !didAddView) {
                    didAddView = true
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    view.alpha = 0.0001f
                    // The fade-in starts 500 ms after layout. The click listener is attached only
                    // when the fade starts, so taps before then do nothing.
                    view.postDelayed({
                        YoYo.with(Techniques.FadeIn).duration(showDuration)
                            .interpolate(LinearInterpolator()).onStart {
                                view.alpha = 1f
                                button.setOnClickListener(this@ConsentUtils)
                                button.tag = view
                            }.playOn(view)
                    }, 500)
                }
            }
        })
        // Adding the view to the decor triggers the layout pass that the listener above waits for.
        decor.addView(view)

        if (toTop > 0) {
            view.setPadding(0, toTop, 0, 0)
        }
    }

    override fun onClick(v: View?) {
        // Taps are ignored unless a banner is showing and the tag holds its view. Clearing the
        // flag first means repeated taps during the fade-out start no second animation.
        if (didAddView && v?.tag != null) {
            didAddView = false
            val view = v.tag as View
            YoYo.with(Techniques.FadeOutUp).duration(hideDuration)
                .interpolate(LinearInterpolator()).onEnd {
                    // The banner is detached only after the fade-out ends, and only if it still
                    // has a parent.
                    view.parent.let {
                        if (it != null) {
                            (view.parent as ViewGroup).removeView(view)
                        }
                    }
                }.playOn(view)
        }
    }
}
