package pt.synotor.api.models

/**
 * A finished game kept on the device until the server has it: data is the Base64 game record and
 * token its hash.
 */
interface IGame {
    val timestamp: Long
    val data: String
    val userId: Long
    val token: String
}
