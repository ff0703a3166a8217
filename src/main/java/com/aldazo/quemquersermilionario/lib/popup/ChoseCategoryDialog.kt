/*
 * Shows a full-screen modal dialog in which the player picks one of six quiz categories, and
 * reports the pick to an IPopUpDelegate as a number from 1 to 6 tagged with POPUP_CATEGORY. The
 * layout is built in onCreate and again on rotation. Each build sets the localized labels, hides
 * the subtitle unless asked for, disables the button of the category already chosen and attaches
 * the click listener. showDialog registers the dialog with a SuperActivity. cancel plays a
 * fade-out whose end listener does the real Dialog.cancel, while dismiss closes at once; both
 * unregister the dialog.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpDelegate
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpView
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.millonario.lite.R

/**
 * _delegate and its activityContext must both be non-null, because init dereferences them with !!.
 * _selectedCategory 0 leaves every button enabled, and 1 to 6 use the same numbering as onClick.
 */
class ChoseCategoryDialog
(
    private val _delegate: IPopUpDelegate?,
    private var _showSubTitle: Boolean = false,
    private var _selectedCategory: Int = 0
) : Dialog(_delegate?.activityContext, R.style.modalDialogStyleMatchParent), View.OnClickListener, IPopUpView,
    SuperDialog
{
    companion object
    {
        // Passed as the second argument of onOptionChoosen, so the delegate can tell which popup
        // sent the choice.
        val POPUP_CATEGORY = "categories"
    }

    // The window's content container, replaced on every buildLayout. It is null until onCreate
    // runs, so the ?. calls skip the animations before then.
    internal var _rootView: View? = null
    // Set only when showDialog receives a SuperActivity. Otherwise it stays null and the
    // unregister calls are skipped.
    private var _superActivity: SuperActivity? = null

    // Both animations are loaded once in init. The out animation carries the listener that finally
    // closes the dialog.
    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null


    init
    {
        // requestFeature has to run before any content is set, which is why it is here and not in
        // buildLayout.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The back key and outside touches are ignored, so the dialog closes only through the
        // close button or an explicit cancel or dismiss.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        initAnimations(_delegate!!.activityContext!!)
    }

    // A rebuild inflates fresh views, so labels, disabled state and listeners are all reapplied
    // and _rootView points at the new content.
    override fun doOnRotationChanges()
    {
        buildLayout()
    }

    // super.show() runs onCreate on the first show, so the layout exists before registration. A
    // null activity, or one that is not a SuperActivity, still shows the dialog but leaves it
    // unregistered.
    fun showDialog(activity: Activity?)
    {
        super.show()
        if (activity != null && activity is SuperActivity)
        {
            this._superActivity = activity

            _superActivity!!.registerDialog(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        buildLayout()

    }

    override fun onStart()
    {
        super.onStart()

        // The fade-in starts each time the dialog starts.
        _rootView?.startAnimation(mModalInAnim)
    }

    // The animated flag is ignored, and the dialog always closes immediately without the fade-out.
    override fun dismiss(animated: Boolean)
    {
        dismiss()
    }

    // Tapping History sets category 3, plays the click and calls onOptionChoosen(3, "categories").
    // The dialog stays open, so closing it is up to the delegate. An unmatched view id keeps the
    // default 1. With a null delegate nothing happens, not even the click sound.
    override fun onClick(view: View)
    {
        // Geography (1) is the fallback category
        var category: Int = 1
        when (view.id)
        {
            R.id.buttonClosePopup ->
            {
                // The early return keeps a close from also being reported as a category choice.
                doButtonClose()

                return
            }
            R.id.categoryGeographyImageButton ->
            {
                category = 1
            }
            R.id.categoryEntertainmentImageButton ->
            {
                category = 2
            }
            R.id.categoryHistoryImageButton ->
            {
                category = 3
            }
            R.id.categoryArtAndLitertureImageButton ->
            {
                category = 4
            }
            R.id.categoryScienceAndNatureImageButton ->
            {
                category = 5
            }
            R.id.categorySportAndLeisureImageButton ->
            {
                category = 6
            }
        }

        if (_delegate != null)
        {
            MediaUtils.playClick()

            _delegate!!.onOptionChoosen(category, ChoseCategoryDialog.POPUP_CATEGORY)
        }
    }

    private fun buildLayout()
    {
        setContentView(layoutId)

        // android.R.id.content holds the inflated layout. Each label whose localized text contains
        // a space may wrap to two lines, and a single word is kept to one line.
        _rootView = window!!.decorView.findViewById(android.R.id.content)

        //set text view
        (_rootView!!.findViewById<View>(R.id.categoriesTitleTextView) as TextView).text =
            App.getLocalizedString(R.string.categories)

        (_rootView!!.findViewById<View>(R.id.categoryGeographyTextView) as TextView).text =
            App.getLocalizedString(R.string.geography)

        (_rootView!!.findViewById<View>(R.id.categoryEntertainmentTextView) as TextView).text =
            App.getLocalizedString(R.string.entertainment)

        (_rootView!!.findViewById<View>(R.id.categoryHistoryTextView) as TextView).text =
            App.getLocalizedString(R.string.history)

        (_rootView!!.findViewById<View>(R.id.categoryArtAndLitertureTextView) as TextView).text =
            App.getLocalizedString(R.string.artAndLiterature)

        (_rootView!!.findViewById<View>(R.id.categoryScienceAndNatureTextView) as TextView).text =
            App.getLocalizedString(R.string.scienceAndNature)

        (_rootView!!.findViewById<View>(R.id.categorySportAndLeisureTextView) as TextView).text =
            App.getLocalizedString(R.string.sportAndLeisure)

        (_rootView!!.findViewById<View>(R.id.chooseCategoryTextView) as TextView).text =
            App.getLocalizedString(R.string.selectCategory)

        (_rootView!!.findViewById<View>(R.id.categoryGeographyTextView) as TextView).maxLines =
            if (App.getLocalizedString(R.string.geography).contains(" ")) 2 else 1
        (_rootView!!.findViewById<View>(R.id.categoryEntertainmentTextView) as TextView).maxLines =
            if (App.getLocalizedString(R.string.entertainment).contains(" ")) 2 else 1
        (_rootView!!.findViewById<View>(R.id.categoryHistoryTextView) as TextView).maxLines =
            if (App.getLocalizedString(R.string.history).contains(" ")) 2 else 1
        (_rootView!!.findViewById<View>(R.id.categoryArtAndLitertureTextView) as TextView).maxLines =
            if (App.getLocalizedString(R.string.artAndLiterature).contains(" ")) 2 else 1
        (_rootView!!.findViewById<View>(R.id.categoryScienceAndNatureTextView) as TextView).maxLines =
            if (App.getLocalizedString(R.string.scienceAndNature).contains(" ")) 2 else 1
        (_rootView!!.findViewById<View>(R.id.categorySportAndLeisureTextView) as TextView).maxLines =
            if (App.getLocalizedString(R.string.sportAndLeisure).contains(" ")) 2 else 1

        // _showSubTitle defaults to false, so the subtitle is hidden unless the caller asks for
        // it.
        if (!_showSubTitle)
            _rootView!!.findViewById<View>(R.id.chooseCategoryTextView).visibility = View.GONE

        // With _selectedCategory 4, only the Art and Literature button is disabled so it cannot be
        // picked again. Values outside 1 to 6 match no branch and leave every button enabled.
        if (_selectedCategory != 0)
        {
            when (_selectedCategory)
            {
                1 ->
                    _rootView!!.findViewById<View>(R.id.categoryGeographyImageButton)
                        .isEnabled = false

                2 ->
                    _rootView!!.findViewById<View>(R.id.categoryEntertainmentImageButton)
                        .isEnabled = false

                3 ->
                    _rootView!!.findViewById<View>(R.id.categoryHistoryImageButton)
                        .isEnabled = false

                4 ->
                    _rootView!!.findViewById<View>(R.id.categoryArtAndLitertureImageButton)
                        .isEnabled = false

                5 ->
                    _rootView!!.findViewById<View>(R.id.categoryScienceAndNatureImageButton)
                        .isEnabled = false

                6 ->
                    _rootView!!.findViewById<View>(R.id.categorySportAndLeisureImageButton)
                        .isEnabled = false
            }
        }

        //set texts accessibility
        _rootView!!.findViewById<View>(R.id.buttonClosePopup).contentDescription =
            App.getLocalizedString(R.string.close)

        // Each image button gets the same localized text as its visible label, so screen readers
        // announce the category name.
        _rootView!!.findViewById<View>(R.id.categoryGeographyImageButton).contentDescription =
            App.getLocalizedString(R.string.geography)
        _rootView!!.findViewById<View>(R.id.categoryEntertainmentImageButton).contentDescription =
            App.getLocalizedString(R.string.entertainment)
        _rootView!!.findViewById<View>(R.id.categoryHistoryImageButton).contentDescription =
            App.getLocalizedString(R.string.history)
        _rootView!!.findViewById<View>(R.id.categoryArtAndLitertureImageButton).contentDescription =
            App.getLocalizedString(R.string.artAndLiterature)
        _rootView!!.findViewById<View>(R.id.categoryScienceAndNatureImageButton).contentDescription =
            App.getLocalizedString(R.string.scienceAndNature)
        _rootView!!.findViewById<View>(R.id.categorySportAndLeisureImageButton).contentDescription =
            App.getLocalizedString(R.string.sportAndLeisure)

        // Listeners must be attached again after every setContentView, because the old views are
        // discarded.
        _rootView!!.findViewById<View>(R.id.buttonClosePopup).setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.categoryGeographyImageButton).setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.categoryEntertainmentImageButton)
            .setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.categoryHistoryImageButton).setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.categoryArtAndLitertureImageButton)
            .setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.categoryScienceAndNatureImageButton)
            .setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.categorySportAndLeisureImageButton)
            .setOnClickListener(this)

    }

    // Inflated by buildLayout on create and on each rotation.
    override fun getLayoutId(): Int =
        R.layout.popup_categories

    // Both animation resources must load as an AnimationSet; otherwise the casts throw a
    // ClassCastException during construction.
    private fun initAnimations(context: Context)
    {
        mModalInAnim =
            OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_in) as AnimationSet
        mModalOutAnim =
            OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_out) as AnimationSet

        mModalOutAnim!!.setAnimationListener(object : Animation.AnimationListener
        {
            override fun onAnimationStart(animation: Animation)
            {

            }

            override fun onAnimationEnd(animation: Animation)
            {
                // really cancel the dialog once the fade-out has finished
                _rootView?.post {
                    try
                    {
                        super@ChoseCategoryDialog.cancel()
                    }
                    catch (e: Exception)
                    {
                        e.printStackTrace()
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation)
            {

            }
        })
    }

    // The click plays first, then the delegate learns of the close, and then the fade-out begins.
    private fun doButtonClose()
    {
        MediaUtils.playClick()

        _delegate?.onPopUpClose()

        cancel()
    }

    // The dialog does not close here. It stays visible until the fade-out ends and the listener
    // calls Dialog.cancel. If _rootView is null, no animation starts and the dialog stays open,
    // but it is still unregistered at once.
    override fun cancel()
    {
        _rootView?.startAnimation(mModalOutAnim)

        _superActivity?.unRegisterDialog(this)
    }

    // Closes immediately with no animation, then unregisters.
    override fun dismiss()
    {
        super.dismiss()

        _superActivity?.unRegisterDialog(this)
    }
}
