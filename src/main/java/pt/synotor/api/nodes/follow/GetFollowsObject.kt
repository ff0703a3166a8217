package pt.synotor.api.nodes.follow

import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser

/**
 * The answer to get-follows: the users the user follows.
 */
class GetFollowsObject {
    var errorCode: Int? = null
        private set
    var data: Data? = null
        private set

    class Data {
        var friends: List<RankingSimpleUser>? = null
            private set
    }
}
