/*
 * Shows either the game rules or the FAQ in a portrait web view, chosen by the shared flag isFaq,
 * which has to be set before refreshView runs. doPostCreateInit builds the binding from the
 * inflated layout and throws if a required view is missing. refreshView sets the localized title,
 * enables JavaScript and loads the page with a lang query parameter. MyBrowser decides where links
 * tapped inside that page open.
 */
package com.synotor.qqm

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TableRow

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityRulesBinding
import com.synotor.qqm.supers.SuperActivity

import java.util.Locale

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils

class RulesActivity : SuperActivity(), View.OnClickListener {

    /**
     * Read once when the activity is created; refreshView replaces "br" with "pt".
     */
    var languageToUse = PreferencesManager.getLanguageShort().lowercase(Locale.ENGLISH)

    companion object {
        // Lives in the companion, so it is shared by every instance and keeps its value between
        // launches until a caller changes it.
        var isFaq: Boolean = false
    }

    lateinit var binding: ActivityRulesBinding

    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val view = layoutInflater.inflate(R.layout.activity_rules, null, false)
        // Id of the view looked up last; reported when that view is missing
        var missingId = R.id.backButton
        // Same lookup pattern as the recover-password screen: a missing view jumps to the throw
        // below, and success returns before reaching it.
        run {
            val backButton = ViewBindings.findChildViewById<ImageButton>(view, R.id.backButton) ?: return@run
            missingId = R.id.contentContainer
            val contentContainer =
                ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.contentContainer) ?: return@run
            missingId = R.id.leftMarginGuideline
            val leftMarginGuideline =
                ViewBindings.findChildViewById<Guideline>(view, R.id.leftMarginGuideline) ?: return@run
            missingId = R.id.rightMarginGuideline
            val rightMarginGuideline =
                ViewBindings.findChildViewById<Guideline>(view, R.id.rightMarginGuideline) ?: return@run
            missingId = R.id.rulesWebView
            val rulesWebView = ViewBindings.findChildViewById<WebView>(view, R.id.rulesWebView) ?: return@run
            missingId = R.id.screenTitleTextView
            val screenTitleTextView =
                ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.screenTitleTextView) ?: return@run
            missingId = R.id.topBarContainer
            val topBarContainer = ViewBindings.findChildViewById<TableRow>(view, R.id.topBarContainer) ?: return@run
            binding = ActivityRulesBinding(
                view as ConstraintLayout, backButton, contentContainer, leftMarginGuideline, rightMarginGuideline,
                rulesWebView, screenTitleTextView, topBarContainer
            )
            setContentView(binding.root)
            binding.backButton.setOnClickListener(this)
            return
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onClick(v: View?) {
        // The click sound depends on userInteractionOn, but the back button responds either way; a
        // null view has a null id and matches no branch.
        if (userInteractionOn) {
            MediaUtils.play(1, "click", false)
        }
        when (v?.id) {
            R.id.backButton -> doButtonBack()
        }
    }

    override fun refreshView() {
        if (isFaq) {
            binding.screenTitleTextView.text = Utils.localize(R.string.faqs)
        } else {
            binding.screenTitleTextView.text = Utils.localize(R.string.gameRules)
        }
        binding.backButton.contentDescription = Utils.localize(R.string.back)

        // Set on every refresh, so each call installs a new MyBrowser and enables JavaScript
        // again.
        binding.rulesWebView.webViewClient = MyBrowser()
        binding.rulesWebView.settings.javaScriptEnabled = true

        // Locale.ENGLISH keeps lowercasing independent of the device locale; for example, "BR"
        // becomes "br", so the page is requested with lang=pt, while "en" is passed through
        // unchanged.
        if (PreferencesManager.getLanguageShort().lowercase(Locale.ENGLISH) == "br") {
            languageToUse = "pt"
        }

        if (!isFaq) {
            binding.rulesWebView.loadUrl("https://rules.quiz-app.example/game/?lang=$languageToUse")
        } else {
            binding.rulesWebView.loadUrl("https://rules.quiz-app.example/game/faq/?lang=$languageToUse")
        }
    }

    /**
     * Sends mail links to an e-mail chooser and https links to an external browser;
     * other URLs load in the web view itself.
     */
    class MyBrowser : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            // The check is case-sensitive, so a link starting with "MAILTO" does not match and
            // falls through to loadUrl.
            if (url!!.startsWith("mailto", false)) {
                val subject = Utils.localize(R.string.appName) + " - " + Utils.localize(R.string.support)
                // Recipient and subject are fixed ("appName - support" in the current language);
                // the address in the tapped link is not used.
                val selectorIntent = Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_EMAIL, arrayOf("info@quiz-app.example"))
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .putExtra("turn_music_off_please", true)
                selectorIntent.type = "vnd.android.cursor.dir/email"
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's context is
                // not an activity.
                selectorIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                view.context.startActivity(Intent.createChooser(selectorIntent, null))
                return true
            } else if (url.startsWith("https", false)) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                view.context.startActivity(browserIntent)
                return true
            }
            // Loads the URL itself and returns true, so the web view does not load the same URL a
            // second time.
            view.loadUrl(url)
            return true

        }
    }
}
