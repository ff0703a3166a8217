/*
 * Null-or-blank string test: null and "  " both count as empty.
 */
package pt.synotor.api.utils

object Utils {
    fun isEmpty(str: String?): Boolean = str == null || str.trim().isEmpty()
}
