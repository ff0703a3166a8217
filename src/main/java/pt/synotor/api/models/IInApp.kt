package pt.synotor.api.models

/**
 * A product the user owns.
 */
interface IInApp {
    val sku: String
    val amount: Long
}
