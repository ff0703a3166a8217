/*
 * Synced user profile with achievements and a list of SyncStat entries; every field is nullable
 * and settable only inside the class.
 */
package pt.synotor.api.nodes.sync

class SyncData {

    var id: Long? = null
        private set

    var name: String? = null
        private set

    var facebookId: String? = null
        private set

    /**
     * Held as text, not a Boolean.
     */
    var isPremium: String? = null
        private set

    var achievements: List<Int>? = null
        private set

    var photo: String? = null
        private set

    var stats: List<SyncStat>? = null
        private set

    var extra: String? = null
        private set
}
