package pt.synotor.api.nodes.follow

/**
 * The answer to follow-user: the ids the user follows now.
 */
class FollowUserObject {
    var errorCode: Int? = null
        private set
    var data: Data? = null
        private set

    class Data {
        var friends: List<Long>? = null
            private set
    }
}
