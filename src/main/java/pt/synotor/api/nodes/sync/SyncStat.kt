/*
 * Per-category statistics entry in a sync reply: scores, question and game counts as nullable
 * Longs plus extra text, none settable from outside the class.
 */
package pt.synotor.api.nodes.sync

class SyncStat {

    var score: Long? = null
        private set

    var scoreWeek: Long? = null
        private set

    var totalQuestions: Long? = null
        private set

    var totalQuestionsCorrect: Long? = null
        private set

    var bestGameScore: Long? = null
        private set

    var categoryId: Long? = null
        private set

    var totalGames: Long? = null
        private set

    var extra: String? = null
        private set

    private val additionalProperties = HashMap<String, Any>()
}
