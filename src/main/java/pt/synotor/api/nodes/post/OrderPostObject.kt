/*
 * Copies purchases into Gson entries for a sync. purchaseToken is sent under the key "token", not
 * "purchaseToken".
 */
package pt.synotor.api.nodes.post

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.IOrder

class OrderPostObject private constructor(
    @SerializedName("orderId") internal var orderId: String,
    @SerializedName("sku") internal var sku: String,
    @SerializedName("token") internal var purchaseToken: String,
    @SerializedName("timestamp") internal var timestamp: Long
) {
    companion object {
        /**
         * Copies a single order's four fields unchanged.
         */
        fun buildSingle(order: IOrder): OrderPostObject =
            OrderPostObject(order.orderId, order.sku, order.purchaseToken, order.timestamp)

        /**
         * Gives one entry for each order, in input order, each built by buildSingle.
         */
        fun build(orders: List<IOrder>): MutableList<OrderPostObject> = orders.mapTo(mutableListOf()) { buildSingle(it) }
    }
}
