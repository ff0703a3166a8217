package com.synotor.qqm

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.DataBindingUtil

import com.airbnb.lottie.parser.FloatParser
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityStoreBinding
import com.synotor.qqm.managers.gold.GoldInApp
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.utils.LoadingIndicator

import okio.Utf8

import pt.synotor.walkmebase.managers.inapp.InAppManager
import pt.synotor.walkmebase.utils.MediaUtils

/**
 * The activity class for the "Store" section.
 */
class StoreActivity : SuperActivity() {

    companion object {

        /**
         * The ID of the interstitial advertisement on the "Store" section.
         */
        private const val ADMOB_INTERSTITIAL_ID_STORE = BuildConfig.ADMOB_INTERSTITIAL_ID_STORE
    }

    /**
     * The View Binding for the "Store" section layout.
     */
    lateinit var binding: ActivityStoreBinding

    /**
     * The position within the screen for the source "in-app" selected to purchase Gold.
     */
    private val selectedInAppViewPosition = PointF()

    /**
     * The size for the source "in-app" selected to purchase Gold.
     */
    private val selectedInAppViewSize = PointF()

    /**
     * The selected "in-app" for Gold to purchase in a moment.
     */
    private var selectedInAppToBuy: GoldInApp? = null

    override val activityId = ActivityId.STORE

    /**
     * Lazy so that binding is read only after onCreate sets it. Reading it earlier throws, because
     * the lateinit property is not yet initialized.
     */
    override val headerTextView by lazy { binding.userTotalGoldTextView }

    override val homeLinkLayout by lazy { binding.homeLinkLayout }

    /**
     * Creates the screen for the "Store" section.
     *
     * @param[savedInstanceState] The Bundle object containing the activity's previous state, if this activity has been previously created and had state flushed. Can be null if the activity has never existed before.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView<ActivityStoreBinding>(this, R.layout.activity_store).apply {
            // With isSpecial false, the grid lists the products in their declared order and never
            // swaps in the fifth product at position 1.
            goldGridView.adapter = GoldAdapter(this@StoreActivity, false)
            // The activity handles this click itself in onClick.
            launchAdImageView.setOnClickListener(this@StoreActivity)
        }
    }

    /**
     * When the "Launch Ad" button is clicked, show a interstitial advertisement.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // Clicks on views with any other id are ignored.
            R.id.launchAdImageView -> playVideo()
        }
    }

    /**
     * On resume, should first ensure the connection between the client and('s) Google Play Billing service to "in-app" purchases.
     * No need to change anything from the UI because all Gold purchases will be accessible to the user at all time in this section.
     */
    override fun onResume() {
        super.onResume()
        // Binds again on every resume, not only on creation, so the billing connection exists
        // before any purchase is started from this screen.
        InAppManager.bindToServiceForResults(this)
    }

    /**
     * When the <i>InApp</i> fragment returns, does the purchase processing.
     *
     * @param[requestCode] The request code.
     * @param[resultCode] The result code.
     * @param[data] All others passed data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Requests that InAppManager does not handle go on to the superclass. Purchase outcomes
        // are reported to BuyGoldListener.
        if (!InAppManager.handle(this, requestCode, resultCode, data, BuyGoldListener))
            super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sets this activity as the requester for the "play" video advertisement state.
     */
    override fun requestPlayVideoAd() {
        // Set before the request so the ad uses this screen's loader container.
        interstitialAdFrameLayout = binding.loaderFrameLayout
        // Passes interstitial = false while still using the Store ad unit ID.
        requestPlayVideoAd(interstitial = false, ADMOB_INTERSTITIAL_ID_STORE)
    }

    /**
     * Destroys important things before the activity shuts down.
     */
    override fun onDestroy() {
        // Cleans up the grid before the superclass teardown runs.
        binding.goldGridView.onDestroy()
        super.onDestroy()
    }

    /**
     * Nothing to set up for the "Store" section layout.
     */
    override fun setupLayoutSpecificsWhenInternetIsAvailable() {}

    /**
     * Controls the "in-app" gold products.
     *
     * @property[context] The context within which the gridView is running.
     * @property[isSpecial] Whether the second position shows the fifth "in-app" gold product instead.
     */
    private class GoldAdapter(private val context: StoreActivity, private val isSpecial: Boolean) : BaseAdapter() {

        /**
         * The size of the gridView; the last five "in-app" gold products are not listed.
         */
        override fun getCount(): Int =
                GoldInApp.values().size - 5

        /**
         * Gets the "in-app" gold object for the provided position.
         *
         * @param[position] The position within the gridView.
         * @return The "in-app" gold object for the provided position.
         */
        override fun getItem(position: Int): GoldInApp =
                if (isSpecial && position == 1) GoldInApp.values()[4] else GoldInApp.values()[position]

        /**
         * Gets the ID of the "in-app" gold object for the provided position.
         *
         * @param[position] The position within the gridView.
         * @return The ID for the "in-app" gold object for the provided position.
         */
        override fun getItemId(position: Int): Long =
                if (isSpecial && position == 1) GoldInApp.values()[4].id else GoldInApp.values()[position].id

        /**
         * Controls the inflation of the view as it appears within the gridView.
         *
         * @param[position] The position within the gridView.
         * @param[convertView] A View that can be reused. It should ALWAYS be tried to reuse a previously inflated view, if possible.
         * @param[parent] The parent.
         * @return The (re)used view within the ViewHolder in the tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ViewHolder
            if (convertView != null) {
                view = convertView
                // Views this adapter inflated always carry the ViewHolder set below as their tag,
                // so the cast holds for recycled views.
                holder = convertView.tag as ViewHolder
            } else {
                // Assumes parent is non-null. Passing attachToRoot as false lets the grid add the
                // view itself while the parent's layout params still apply.
                view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_gold_store, parent, false)
                holder = ViewHolder(this, view)
                view.tag = holder
            }
            val item = getItem(position)
            // The button's tag carries the current item, so the click handler reads the product
            // this recycled row shows now.
            holder.goldPriceButton.tag = item
            holder.goldAmountTextView.text = Utf8.formatNumber(item.amount)
            holder.goldPriceButton.text = item.price
            holder.goldAmountImageView.setImageResource(item.goldImage)
            // Only the product with id 2 shows the label. Setting visibility on every bind resets
            // state left over from a recycled row. INVISIBLE keeps the cell's layout size.
            holder.popularLabelImageView.visibility = if (item.id == 2L) View.VISIBLE else View.INVISIBLE
            return view
        }

        /**
         * Represents the item.
         *
         * @property[adapter] The adapter for the "Store" section.
         */
        private class ViewHolder(private val adapter: GoldAdapter, view: View) : View.OnClickListener {

            /**
             * The amount text view for this item.
             */
            val goldAmountTextView: AppCompatTextView = view.findViewById(R.id.goldAmountTextView)

            /**
             * The price button for this item.
             */
            val goldPriceButton: Button = view.findViewById(R.id.goldPriceButton)

            /**
             * The popular label image view for this item.
             */
            val popularLabelImageView: ImageView = view.findViewById(R.id.popularLabelImageView)

            /**
             * The gold amount image view for this item.
             */
            val goldAmountImageView: ImageView = view.findViewById(R.id.goldAmountImageView)

            init {
                // The button acts only as a label, so touches on it fall through to the item
                // view's listener.
                goldPriceButton.isClickable = false
                view.setOnClickListener(this)
            }

            /**
             * When the item was clicked, kicks the "in-app" purchase of Gold.
             */
            override fun onClick(v: View) {
                val context = adapter.context
                // The click sound plays only while user interaction is on. The cast below relies
                // on the tag set in getView.
                if (context.userInteractionOn) MediaUtils.play(1, "click", false)
                val inAppGold = goldPriceButton.tag as GoldInApp
                // With no connection, an error dialog is shown and no purchase starts.
                if (!LoadingIndicator.test()) {
                    val dialog = FloatParser.`INSTANCE$4`
                    dialog.show(context)
                    dialog.setMessage(Utf8.localize(R.string.errorNoInternet))
                    dialog.setButtonTextAndListener(Utf8.localize(R.string.ok), BuyGoldListener, 1)
                } else {
                    // Interaction is turned off and the choice is stored on the activity. The
                    // purchase result arrives later, outside this click.
                    context.userInteractionOn = false
                    context.selectedInAppToBuy = inAppGold
                    val location = IntArray(2)
                    // Fills location with the screen x at index 0 and the screen y at index 1.
                    goldAmountImageView.getLocationOnScreen(location)
                    (context.selectedInAppViewPosition).apply {
                        x = location[0].toFloat()
                        y = location[1].toFloat()
                    }
                    (context.selectedInAppViewSize).apply {
                        x = goldAmountImageView.width.toFloat()
                        y = goldAmountImageView.height.toFloat()
                    }
                    InAppManager.buy(context, inAppGold.sku)
                }
            }
        }
    }

    object BuyGoldListener : OnDialogClickListener {

        /**
         * The cast throws unless context is a StoreActivity.
         */
        override fun onPositiveButtonClick(context: Context, analyticsCategory: String, dialog: Dialog) =
                (context as StoreActivity).internalPlayVideoAd()

        override fun onNegativeButtonClick(context: Context, analyticsCategory: String, dialog: Dialog) {
            val activity = context as StoreActivity
            // Waits 1000 ms on the main thread before starting the animation. The duration is the
            // selected SKU's gold amount times 1000 ms, so 5 gold runs for 5000 ms.
            // selectedInAppToBuy must have been set by an earlier item click, or the !! throws.
            Handler(activity.mainLooper).postDelayed(
                GoldAnimationRunnable(
                    activity,
                    activity.selectedInAppViewPosition,
                    activity.binding.goldGridView.findViewById(R.id.gold_image_view_background_id) as ImageView,
                    InAppManager.Item.GOLD.getAmount(activity.selectedInAppToBuy!!.sku) * 1000L
                ),
                1000
            )
        }

        override fun onShowListener(context: Context, analyticsCategory: String, dialog: Dialog) =
                (dialog as AlertDialog).manageBuyGoldDialogButtons()

        /**
         * Nothing to release when the dialog closes.
         */
        override fun onDismissListener(context: Context, analyticsCategory: String, dialog: Dialog) {}

        /**
         * Keeps the caller's default category unchanged.
         */
        override fun getAnalyticsCategory(defaultCategory: String): String =
                defaultCategory
    }
}
