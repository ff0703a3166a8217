/*
 * Password recovery reply: an error code, readable but not settable outside.
 */
package pt.synotor.api.nodes.recoverpassword

class RecoverObject {

    var errorCode: Int? = null
        private set

    private var log: List<String>? = ArrayList()
    private val additionalProperties = HashMap<String, Any>()
}
