package com.synotor.qqm.tasks

import android.os.Handler
import android.os.Looper

import com.synotor.qqm.managers.db.models.Order
import com.synotor.qqm.supers.App

import pt.synotor.api.apis.UserAPI

/**
 * Keeps a purchase's order in the player's database and sends it to the game server (where it stays
 * marked as not sent when the server doesn't take it). The completion comes on the main thread: true
 * once the order is kept.
 */
object SyncPurchasesTask {
    fun execute(order: Order, completion: (Boolean) -> Unit) {
        Thread {
            val kept = try {
                order.id = App.UserDB().orderDao().insert(order)
                if (UserAPI.api().syncOrder(order)) {
                    order.sent = true
                    App.UserDB().orderDao().update(order)
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            Handler(Looper.getMainLooper()).post { completion(kept) }
        }.start()
    }
}
