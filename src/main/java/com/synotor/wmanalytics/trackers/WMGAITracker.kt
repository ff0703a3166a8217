/*
 * Maps the manager's calls onto Firebase Analytics events by building a Bundle for each call and
 * logging it under a fixed event name such as purchase, share, level_start or login. init creates
 * one shared instance, gets the FirebaseAnalytics object for the given context and sets its
 * starting consent flag. Later calls return that same instance and ignore their arguments. The
 * typed log methods reach Firebase through the companion's instance, so they do nothing before
 * init, while invite, custom and error events go through sendEvent and this object's own tracker
 * field.
 */
package com.synotor.wmanalytics.trackers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class WMGAITracker : WMSuperTracker() {

    /**
     * Set by init and replaced on each onStart. Reading it before it is set throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var tracker : FirebaseAnalytics

    @Suppress("MemberVisibilityCanBePrivate")
    companion object {
        private var instance: WMGAITracker? = null

        @SuppressLint("MissingPermission")
        fun init(context: Context, isConsentRestricted: Boolean = false, isConsentGiven: Boolean = true): WMGAITracker {
            // Only the first call builds the instance, so a later call with different consent
            // flags leaves consent as it was; updateUserConsent is the way to change it.
            if (instance == null) {
                instance = WMGAITracker()
                instance!!.tracker = FirebaseAnalytics.getInstance(context)
                // The flag is false only when consent is restricted and not given. For example,
                // restricted=true with given=false gives false, and every other pair gives true.
                instance!!.tracker.zzb.zzL(!isConsentRestricted || isConsentGiven)
            }
            return instance!!
        }
    }

    /**
     * Every purchase is logged with quantity 1 and the price as both price and value. The Float is
     * widened to Double, so 1.1f is logged as about 1.100000023841858.
     */
    override fun logPurchaseWithPrice(price: Float, currency: String, success: Boolean, itemName: String, type: String, itemID: String, parameters: Map<String, String>?) {
        instance?.tracker?.let{
            val bundle = Bundle()
            bundle.putString("result", if(success) "Success" else "Fail")
            bundle.putString("item_id",itemID)
            bundle.putString("item_name",itemName)
            bundle.putString("item_category",type)
            bundle.putLong("quantity", 1)
            bundle.putDouble("price",price.toDouble())
            bundle.putDouble("value",price.toDouble())
            bundle.putString("currency",currency)
            it.logEvent("purchase",bundle)
        }
    }
    override fun logShareWithMethod(method: String, name: String, type: String, ID: String, parameters: Map<String, String>?) {
        instance?.tracker?.let{
            val bundle = Bundle()
            bundle.putString("method", method)
            bundle.putString("item_id",ID)
            bundle.putString("item_name",name)
            bundle.putString("content_type",type)
            it.logEvent("share",bundle)
        }
    }
    override fun logLevelStart(level: String, screen: String, parameters: Map<String, String>?) {
        instance?.tracker?.let{
            val bundle = Bundle()
            bundle.putString("level_name",level)
            bundle.putString("screen_name",screen)
            it.logEvent("level_start",bundle)
        }
    }
    override fun logLevelEnd(level: String, sourceScore: Int, success: Boolean, quitLevel: Boolean, parameters: Map<String, String>?) {
        instance?.tracker?.let{
            val bundle = Bundle()
            bundle.putString("level_name",level)
            // quitLevel is checked first, so quitLevel=true with success=true still logs "quit".
            // Only a level that was not quit uses success to pick win or lose.
            bundle.putString("success",
                    when {
                        quitLevel -> "quit"
                        success -> "win"
                        else -> "lose"
                    }
            )
            it.logEvent("level_end",bundle)
        }
    }
    override fun logSignUpWithMethod(method: String, success: Boolean, parameters: Map<String, String>?) {
        instance?.tracker?.let{
            val bundle = Bundle()
            bundle.putString("result", if(success) "Success" else "Fail")
            bundle.putString("method", method)
            it.logEvent("sign_up",bundle)
        }
    }
    override fun logLogInWithMethod(method: String, success: Boolean, parameters: Map<String, String>?) {
        instance?.tracker?.let{
            val bundle = Bundle()
            bundle.putString("result", if(success) "Success" else "Fail")
            bundle.putString("method", method)
            it.logEvent("login",bundle)
        }
    }
    override fun logLogOutWithMethod(method: String, success: Boolean, parameters: Map<String, String>?) {
        instance?.tracker?.let{
            val bundle = Bundle()
            bundle.putString("result", if(success) "Success" else "Fail")
            bundle.putString("method", method)
            it.logEvent("logout",bundle)
        }
    }
    override fun logInviteWithMethod(method: String, parameters: Map<String, String>?) {
        // Goes through sendEvent, so it logs an event named invite with action set to the method
        // and label set to "-".
        sendEvent("invite", method, "-")
    }
    override fun logCustomEventWithName(name: String, parameters: Map<String, String>?) {
        sendEvent(name)
    }
    override fun logError(error: String, `object`: Any?){
        // The label is the object's simple class name, for example IllegalStateException, or "-"
        // when the object is null.
        sendEvent("error", error, `object`?.javaClass?.simpleName ?: "-")
    }

    override fun updateUserConsent(isConsentRestricted: Boolean, isConsentGiven: Boolean) {
        // Applies the same rule as init, and does nothing before init has run.
        instance?.tracker?.let{
            it.zzb.zzL(!isConsentRestricted || isConsentGiven)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStart(activity: Activity) {
        // Replaces the shared tracker using the activity as context. instance must already exist,
        // so init has to run before the first onStart.
        instance!!.tracker = FirebaseAnalytics.getInstance(activity)
    }

    override fun onStop(activity: Activity) {}

    override fun sendEvent(category: String?, action: String?, label: String?) {
        // A null category logs nothing, and a null action or label is left out of the bundle.
        category ?: return
        val bundle = Bundle().apply {
            action?.let { putString("action", it) }
            label?.let { putString("label", it) }
        }
        // Spaces become underscores, so "level up" is logged as level_up; all other characters
        // pass through unchanged.
        val realCategory = category.replace(" ", "_")
        tracker.logEvent(realCategory, bundle)
    }

    override fun setScreenName(screenName: String) {
        // Nothing to do here
    }

    override fun sendPageView(screenName: String) {
        // Nothing to do here
    }
}
