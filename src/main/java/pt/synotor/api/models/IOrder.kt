/*
 * Fields of one in-app purchase, which OrderPostObject copies into a sync.
 */
package pt.synotor.api.models

/**
 * An in-app purchase.
 */
interface IOrder {
    val orderId: String
    val sku: String
    val purchaseToken: String
    val timestamp: Long
}
