/*
 * Answer to a podium request: an error code and the podium data.
 */
package pt.synotor.api.nodes.podium

import com.aldazo.quemquersermilionario.lib.api.podium.PodiumData

/**
 * Both fields are set only when the answer is deserialized.
 */
class PodiumObject {
    var errorCode: Int? = null
        private set
    var data: PodiumData? = null
        private set
}
