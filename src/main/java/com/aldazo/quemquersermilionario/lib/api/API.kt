package com.aldazo.quemquersermilionario.lib.api

import com.aldazo.quemquersermilionario.lib.api.follow.FollowUserPostObject
import com.aldazo.quemquersermilionario.lib.api.getuser.GetUserPostObject
import com.aldazo.quemquersermilionario.lib.api.podium.PodiumData
import com.aldazo.quemquersermilionario.lib.api.podium.PodiumPostObject
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingData
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingPostObject
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingTimePostObject
import com.aldazo.quemquersermilionario.lib.api.sync.SyncObject
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import java.util.concurrent.Executors
import pt.synotor.api.apis.GlobalAPI
import pt.synotor.api.enums.ErrorCode
import pt.synotor.api.nodes.follow.FollowUserObject
import pt.synotor.api.nodes.podium.PodiumObject
import pt.synotor.api.nodes.post.PostObject
import pt.synotor.api.nodes.ranking.RankingObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The game server's ranking, podium, follow and user look-up calls. It runs on GlobalAPI like
 * UserAPI (same client, protocol and maintenance flag); the request bodies are the lib.api request
 * classes, sent inside pt's PostObject. GlobalAPI.apiProvider must be set before the first call.
 */
object API {

    // Ranking types, as the ranking screen's tabs: 0 all-time, 1 this week, 2 podium, 3 time trial.
    private const val RANKING_WEEK = 1
    private const val RANKING_PODIUM = 2
    private const val RANKING_TIME_TRIAL = 3

    /**
     * The server's last answer said it is under maintenance (set by every call of either client).
     */
    @JvmStatic
    val isOnMaintenance: Boolean
        get() = GlobalAPI.isOnMaintenance

    /**
     * What a ranking or podium load asks for and where its result goes. Exactly one of the two
     * finish callbacks is called, with null on failure; maintenanceWarning comes first when the
     * server is under maintenance.
     */
    interface RankingLoadListener {
        fun onPodiumLoadFinish(data: PodiumData?)
        fun onRankingLoadFinish(data: RankingData?)
        fun getRankingType(): Int
        fun getCategory(): Int
        fun getPage(): Int
        fun maintenanceWarning()
        fun getFriendIds(): List<String>
    }

    internal interface Endpoints {
        @POST("ranking?platform=Android")
        fun ranking(@Query("key") key: String, @Body body: PostObject<Any>): Call<RankingObject>

        /** Same path as ranking: a body without a ranking type asks for the podium. */
        @POST("ranking?platform=Android")
        fun podium(@Query("key") key: String, @Body body: PostObject<Any>): Call<PodiumObject>

        @POST("follow-user?platform=Android")
        fun followUser(@Query("key") key: String, @Body body: PostObject<Any>): Call<FollowUserObject>

        @POST("get-user?platform=Android")
        fun getUser(@Query("key") key: String, @Body body: PostObject<Any>): Call<SyncObject>
    }

    private class Service : GlobalAPI("users", Endpoints::class.java) {
        val endpoints: Endpoints
            get() = API_SERVICE as Endpoints
    }

    // Built on first use, after App has set GlobalAPI.apiProvider.
    private val service by lazy { Service().endpoints }

    // Ranking loads run one after another, off the caller's thread.
    private val rankingQueue = Executors.newSingleThreadExecutor { Thread(it, "API-ranking").apply { isDaemon = true } }

    private fun envelope(data: Any) = PostObject(System.currentTimeMillis(), GlobalAPI.language(), data, GlobalAPI.appName())

    /** Records the maintenance flag of an answer's error code; true for SUCCESS. */
    private fun succeeded(errorCode: Int?): Boolean {
        GlobalAPI.isOnMaintenance = errorCode == ErrorCode.MAINTENANCE.value()
        return errorCode == ErrorCode.SUCCESS.value()
    }

    /**
     * Loads the listener's ranking page (or the podium page) on a background thread and calls the
     * listener from there.
     */
    @JvmStatic
    fun ranking(listener: RankingLoadListener) {
        rankingQueue.execute { loadRanking(listener) }
    }

    private fun loadRanking(listener: RankingLoadListener) {
        val type = listener.getRankingType()
        try {
            val language = GlobalAPI.language()
            if (type == RANKING_PODIUM) {
                val answer = service.podium(GlobalAPI.apiKey(), envelope(PodiumPostObject(language, listener.getPage()))).execute().body()
                if (succeeded(answer?.errorCode)) return listener.onPodiumLoadFinish(answer!!.data)
            } else {
                // The caller's own score places it even before its games reach the server.
                val userId = PreferencesManager.getUserId()
                val body = if (type == RANKING_TIME_TRIAL)
                    RankingTimePostObject(language, userId, type, PreferencesManager.getUserTime(), PreferencesManager.getUserTimeBestScore(), listener.getPage(), listener.getFriendIds())
                else
                    RankingPostObject(language, userId, type, if (type == RANKING_WEEK) PreferencesManager.getUserScoreWeek() else PreferencesManager.getUserScore(), listener.getPage(), listener.getFriendIds())
                val answer = service.ranking(GlobalAPI.apiKey(), envelope(body)).execute().body()
                if (succeeded(answer?.errorCode)) return listener.onRankingLoadFinish(answer!!.data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (isOnMaintenance) listener.maintenanceWarning()
        if (type == RANKING_PODIUM) listener.onPodiumLoadFinish(null) else listener.onRankingLoadFinish(null)
    }

    /**
     * Follows (type 1) or unfollows (type 0) a user. Blocks, so call it off the main thread. True when
     * the server's follow list is now as asked, false when it is not, null when the call failed.
     */
    @JvmStatic
    fun followUser(friendId: Long, type: Int): Boolean? {
        try {
            val post = FollowUserPostObject(GlobalAPI.language(), PreferencesManager.getUserId(), friendId, type)
            val answer = service.followUser(GlobalAPI.apiKey(), envelope(post)).execute().body()
            if (succeeded(answer?.errorCode)) return (answer!!.data?.friends?.contains(friendId) == true) == (type == 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Another user's data (profile and stats). Blocks, so call it off the main thread. Null when the
     * call failed or the server does not know the user.
     */
    @JvmStatic
    fun getUser(userId: Long): SyncObject? {
        try {
            val answer = service.getUser(GlobalAPI.apiKey(), envelope(GetUserPostObject(GlobalAPI.language(), userId))).execute().body()
            if (succeeded(answer?.errorCode)) return answer
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
