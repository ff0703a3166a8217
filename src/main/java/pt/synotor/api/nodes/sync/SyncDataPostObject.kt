/*
 * Builds the full sync request: PostData for the language, the user and device objects and extra
 * text as passed in, and games, history and orders converted at construction by their post types'
 * build functions. Question stats and ratings are added only when withStats is set, both resolved
 * through the shared getQuestion lookup.
 */
package pt.synotor.api.nodes.sync

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.IGame
import pt.synotor.api.models.IHistory
import pt.synotor.api.models.IOrder
import pt.synotor.api.models.IQuestionAPI
import pt.synotor.api.models.IQuestionRating
import pt.synotor.api.models.IQuestionStatsAPI
import pt.synotor.api.nodes.post.DevicePostObject
import pt.synotor.api.nodes.post.GamesPostObject
import pt.synotor.api.nodes.post.HistoryPostObject
import pt.synotor.api.nodes.post.OrderPostObject
import pt.synotor.api.nodes.post.PostData
import pt.synotor.api.nodes.post.UserPostObject
import pt.synotor.api.nodes.stats.LikeInnerPostObject
import pt.synotor.api.nodes.stats.QuestionStatsInnerPostObject

class SyncDataPostObject(withStats: Boolean,
                         language: String,
                         @SerializedName("user")
                         private var user: UserPostObject,
                         @SerializedName("device")
                         private var device: DevicePostObject,
                         games: List<IGame>,
                         history: List<IHistory>,
                         orders: List<IOrder>,
                         questionStats: List<IQuestionStatsAPI>,
                         questionLikes: List<IQuestionRating>,
                         getQuestion : (Long) -> IQuestionAPI?,
                         @SerializedName("extra")
                         private var extraInfo: String?)
                         : PostData(language) {

    @SerializedName("games")
    private var games: List<GamesPostObject> = GamesPostObject.build(games)

    @SerializedName("history")
    private var history: List<HistoryPostObject> = HistoryPostObject.build(history)

    @SerializedName("orders")
    private var orders: List<OrderPostObject> = OrderPostObject.build(orders)

    /**
     * Stays null without withStats; Gson by default leaves null fields out, so the key is then
     * absent from the JSON.
     */
    @SerializedName("questions")
    private var questions: List<QuestionStatsInnerPostObject>? = null

    @SerializedName("likes")
    private var likes: List<LikeInnerPostObject>? = null

    /**
     * Runs after the property initializers above, since Kotlin runs initializers and init blocks
     * in declaration order; moving it above them would let the null initializers wipe the built
     * lists.
     */
    init {
        if (withStats) {
            questions = QuestionStatsInnerPostObject.build(questionStats, getQuestion)
            likes = LikeInnerPostObject.build(questionLikes, getQuestion)
        }
    }
}
