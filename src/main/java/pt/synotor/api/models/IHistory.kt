package pt.synotor.api.models

/**
 * The results against one multiplayer opponent.
 */
interface IHistory {
    val opponentId: Long
    val wins: Long
    val draws: Long
    val defeats: Long
}
