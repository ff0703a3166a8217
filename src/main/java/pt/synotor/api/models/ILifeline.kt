package pt.synotor.api.models

/**
 * How many lifelines of a type the user holds.
 */
interface ILifeline {
    val type: Int
    val amount: Long
}
