// callUndeliveredElementCatchingException is internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.synotor.qqm

import android.view.View
import com.airbnb.lottie.parser.FloatParser
import com.android.billingclient.api.Purchase
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.AchievementManager
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.supers.App
import com.synotor.qqm.views.fragments.SuperQuestionFragment
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.internal.callUndeliveredElementCatchingException
import pt.synotor.walkmebase.views.dialogs.LoadingDialog

// Several callbacks share this class; classId picks the body that runs.
class `StoreActivity$onPurchaseComplete$1`(
  @JvmField val loadingDialog: Any?,
  @JvmField val purchase: Any?,
  @JvmField val owner: Any?,
  @JvmField val classId: Int
) : Lambda<Unit>(1), (Any?) -> Unit {

  /**
   * classId 0 finishes a store purchase, and any other value handles an answer in a
   * SuperQuestionFragment; invoke(Any?) routes only classIds 0 and 1 here.
   */
  fun invoke(finished: Boolean) {
    when (classId) {
      // The loading dialog is hidden first, whether or not the purchase finished.
      0 -> {
        (loadingDialog as LoadingDialog).hide(false)

        if (finished) {
          val purchase = purchase as Purchase
          // Any of the three premium SKUs sets premium to "yes"; the starter and premium packs
          // also set their own flag, and update() runs once after all flags are set.
          if (purchase.zza().first() == localize(R.string.inAppNoAdsSku) || purchase.zza().first() == localize(R.string.inAppStarterPackSku) || purchase.zza().first() == localize(R.string.inAppPremiumPackSku)) {
            App.user.premium = "yes"
            if (purchase.zza().first() == localize(R.string.inAppStarterPackSku)) {
              App.user.boughtStarterPack = "yes"
            }
            if (purchase.zza().first() == localize(R.string.inAppPremiumPackSku)) {
              App.user.boughtVipPack = "yes"
            }
            App.user.update()
          }

          // Every SKU except no-ads, including the starter and premium packs, takes the gold path,
          // while no-ads goes to the achievement check.
          if (purchase.zza().first() != localize(R.string.inAppNoAdsSku)) {
            val activity = owner as StoreActivity
            // With no selection the amount falls back to 0, so no gold animation runs.
            var amount: Long = activity.selectedInAppToBuy?.amount ?: 0
            val animationIncrements = activity.selectedInAppToBuy?.animationIncrements

            // The selection is read before it is cleared, so a later purchase cannot reuse it.
            activity.selectedInAppToBuy = null

            if (amount > 0) {
              // The animation starts at the saved position and size of the tapped item, and its
              // completion callback is built with classId 1; the analytics label ends with the
              // first element of zza().
              activity.doGoldAnimation2(activity.window, activity.binding.userTotalGoldImageView, activity.selectedInAppViewPosition.x, activity.selectedInAppViewPosition.y, activity.selectedInAppViewSize.x, activity.selectedInAppViewSize.y, activity.binding.userTotalGoldTextView, amount, `StoreActivity$onRewardedAdHide$1$1`(activity, 1), tapHandler = {
              }, backgroundTapHandler = null, allowCTA = true, maxWidth = 0, allowAddDoubleGold = true, amplitude = "STORE: INAPPS - ${purchase.zza().first()}")
            }
          } else {
            val activity = owner as StoreActivity
            activity.userInteractionOn = true
            AchievementManager.delegate = activity
            AchievementManager.checkPremiumAchievement(activity, true) {
              activity.userInteractionOn = true
            }
          }
        } else {
          // On failure, interaction is restored and a general error message is shown, whose ok
          // listener does nothing.
          val activity = owner as StoreActivity
          activity.userInteractionOn = true
          val messageDialog = FloatParser.`INSTANCE$4`
          messageDialog.show(activity)
          messageDialog.setMessage(localize(R.string.generalError))
          messageDialog.setButtonTextAndListener(localize(R.string.ok), {
          }, 1)
        }
      }
      else -> {
        // Here the fields are reused: loadingDialog holds the fragment, purchase holds the answer
        // view and owner holds the view whose background is reset.
        if (finished) {
          (loadingDialog as SuperQuestionFragment).finishAnswerGiven(purchase as View)
        } else {
          // The background is reset and the game clock restarted before interaction is handed
          // back.
          Game.changeBackgroundColor(owner as View, SuperQuestionFragment.ANSWER_BACKGROUND_NORMAL)
          GameManager.gameTimeRestart()
          val fragment = loadingDialog as SuperQuestionFragment
          (fragment.activity as GameActivity).resumeGameTime()
          (fragment.activity as GameActivity).isGameUserInteractionOn = true
        }
      }
    }
  }

  @OptIn(InternalCoroutinesApi::class)
  override fun invoke(p1: Any?) {
    // Any classId other than 0 or 1 treats loadingDialog as an undelivered-element handler,
    // purchase as the element and owner as the coroutine context.
    when (classId) {
      0 -> invoke(p1 as Boolean)
      1 -> invoke(p1 as Boolean)
      else -> {
        @Suppress("UNCHECKED_CAST")
        val onUndeliveredElement = loadingDialog as (Any?) -> Unit
        val context = owner as CoroutineContext
        // The helper returns the exception instead of throwing it, so it reaches the context's
        // handler only when it is not null.
        val exception = onUndeliveredElement.callUndeliveredElementCatchingException(purchase, null)
        if (exception != null) {
          handleCoroutineException(context, exception)
        }
      }
    }
  }
}
