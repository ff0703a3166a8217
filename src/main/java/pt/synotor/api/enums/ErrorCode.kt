package pt.synotor.api.enums

/**
 * The errorCode values the server answers with. getType maps an unknown code to GENERAL_ERROR.
 */
enum class ErrorCode(private val code: Int) {
    SUCCESS(0),
    GENERAL_ERROR(1),
    INVALID_DATA(2),
    LOGIN_DATA_INVALID(3),
    ACCOUNT_EXISTS(4),
    FACEBOOK_RECOVER_PASSWORD(5),
    MAINTENANCE(6);

    fun value(): Int = code

    companion object {
        @JvmStatic
        fun getType(code: Int): ErrorCode = values().firstOrNull { it.code == code } ?: GENERAL_ERROR
    }
}
