// Stand-in for Fabric Answers (com.crashlytics.android.answers): Answers and the event builders the
// app's tracker uses. Each event logged is written with android.util.Log and the last 50 are kept
// in Answers.events (so a test can see an event reached the tracker) instead of being sent.
package com.crashlytics.android.answers

import android.util.Log
import java.math.BigDecimal
import java.util.Currency

open class AnswersEvent<T : AnswersEvent<T>> internal constructor(private val type: String) {
    private val attributes = LinkedHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    internal fun put(key: String, value: Any): T {
        attributes[key] = value
        return this as T
    }

    fun putCustomAttribute(key: String, value: String): T = put(key, value)

    override fun toString() = "$type $attributes"
}

class CustomEvent(name: String) : AnswersEvent<CustomEvent>(name)

class ContentViewEvent : AnswersEvent<ContentViewEvent>("ContentView") {
    fun putContentName(name: String) = put("contentName", name)
    fun putContentType(type: String) = put("contentType", type)
}

class LoginEvent : AnswersEvent<LoginEvent>("Login") {
    fun putMethod(method: String) = put("method", method)
    fun putSuccess(success: Boolean) = put("success", success)
}

class SignUpEvent : AnswersEvent<SignUpEvent>("SignUp") {
    fun putMethod(method: String) = put("method", method)
    fun putSuccess(success: Boolean) = put("success", success)
}

class InviteEvent : AnswersEvent<InviteEvent>("Invite") {
    fun putMethod(method: String) = put("method", method)
}

class PurchaseEvent : AnswersEvent<PurchaseEvent>("Purchase") {
    fun putCurrency(currency: Currency) = put("currency", currency.currencyCode)
    fun putItemId(id: String) = put("itemId", id)
    fun putItemName(name: String) = put("itemName", name)
    fun putItemPrice(price: BigDecimal) = put("itemPrice", price)
    fun putItemType(type: String) = put("itemType", type)
    fun putSuccess(success: Boolean) = put("success", success)
}

class ShareEvent : AnswersEvent<ShareEvent>("Share") {
    fun putMethod(method: String) = put("method", method)
    fun putContentId(id: String) = put("contentId", id)
    fun putContentName(name: String) = put("contentName", name)
    fun putContentType(type: String) = put("contentType", type)
}

class LevelStartEvent : AnswersEvent<LevelStartEvent>("LevelStart") {
    fun putLevelName(name: String) = put("levelName", name)
}

class LevelEndEvent : AnswersEvent<LevelEndEvent>("LevelEnd") {
    fun putLevelName(name: String) = put("levelName", name)
    fun putScore(score: Number) = put("score", score)
    fun putSuccess(success: Boolean) = put("success", success)
}

class Answers private constructor() {
    fun logCustom(event: CustomEvent) = log(event)
    fun logContentView(event: ContentViewEvent) = log(event)
    fun logLogin(event: LoginEvent) = log(event)
    fun logSignUp(event: SignUpEvent) = log(event)
    fun logInvite(event: InviteEvent) = log(event)
    fun logPurchase(event: PurchaseEvent) = log(event)
    fun logShare(event: ShareEvent) = log(event)
    fun logLevelStart(event: LevelStartEvent) = log(event)
    fun logLevelEnd(event: LevelEndEvent) = log(event)

    private fun log(event: AnswersEvent<*>) {
        Log.i("Answers", event.toString())
        synchronized(events) {
            events.add(event.toString())
            if (events.size > 50) events.removeAt(0)
        }
    }

    companion object {
        private val instance = Answers()

        /** The last events logged, oldest first. */
        @JvmField
        val events = ArrayList<String>()

        @JvmStatic
        fun getInstance() = instance
    }
}
