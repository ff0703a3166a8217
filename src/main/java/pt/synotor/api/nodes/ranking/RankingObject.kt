/*
 * Answer to a ranking request: an error code and the ranking data.
 */
package pt.synotor.api.nodes.ranking

import com.aldazo.quemquersermilionario.lib.api.ranking.RankingData

class RankingObject {
    var errorCode: Int? = null
        private set
    var data: RankingData? = null
        private set
}
