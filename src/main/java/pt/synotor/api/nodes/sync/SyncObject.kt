/*
 * Sync reply: optional SyncData payload and an error code, both read-only outside.
 */
package pt.synotor.api.nodes.sync

class SyncObject {

    var data: SyncData? = null
        private set

    var errorCode: Int? = null
        private set

    private var log: List<String> = ArrayList()

    private val additionalProperties = HashMap<String, Any>()

}
