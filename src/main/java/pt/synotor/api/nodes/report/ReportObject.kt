/*
 * Report reply: an error code only this class can set.
 */
package pt.synotor.api.nodes.report

class ReportObject {

    var errorCode: Int? = null
        private set

    private var log: List<String> = ArrayList()
    private val additionalProperties = HashMap<String, Any>()
}
