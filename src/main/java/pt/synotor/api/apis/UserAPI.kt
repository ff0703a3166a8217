/*
 * Wraps the users routes of a remote service behind blocking methods. Each method reads the
 * player's state from a shared provider, sends it, and returns the decoded reply or a fallback
 * value. Each method builds a PostObject holding a timestamp, the language, a request-specific
 * body and the app name, then runs the Retrofit call synchronously with execute(). Any Exception
 * is caught, so callers only see null, an empty list, false or INVALID_DATA on failure. Ranking
 * and podium loads pass through a queue of listeners, served one at a time under the instance
 * lock, with results delivered through callbacks. Most methods also refresh the shared
 * isOnMaintenance flag from the reply, and a maintenance reply during a ranking load fails every
 * queued listener at once.
 */
package pt.synotor.api.apis

import pt.synotor.api.enums.ErrorCode
import pt.synotor.api.interfaces.APIProviderQuestions
import pt.synotor.api.interfaces.APIProviderUser
import pt.synotor.api.interfaces.APIProviderUserExtended
import pt.synotor.api.models.IOrder
import pt.synotor.api.nodes.edit.EditUserPost
import pt.synotor.api.nodes.follow.FollowUserObject
import pt.synotor.api.nodes.follow.FollowUserPostObject
import pt.synotor.api.nodes.follow.GetFollowsObject
import pt.synotor.api.nodes.follow.GetFollowsPostObject
import pt.synotor.api.nodes.login.LoginUserPost
import com.aldazo.quemquersermilionario.lib.api.podium.PodiumData
import pt.synotor.api.nodes.podium.PodiumObject
import pt.synotor.api.nodes.podium.PodiumPostObject
import pt.synotor.api.nodes.post.DevicePostObject
import pt.synotor.api.nodes.post.PostObject
import pt.synotor.api.nodes.post.UserPostObject
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingData as RankingDataObject
import pt.synotor.api.nodes.ranking.RankingObject
import pt.synotor.api.nodes.ranking.RankingPostObject
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser
import pt.synotor.api.nodes.recoverpassword.RecoverObject
import pt.synotor.api.nodes.recoverpassword.RecoverPostObject
import pt.synotor.api.nodes.search.SearchUserObject
import pt.synotor.api.nodes.search.SearchUserPostObject
import pt.synotor.api.nodes.signup.SignUpUserPost
import pt.synotor.api.nodes.sync.SyncDataPostObject
import pt.synotor.api.nodes.sync.SyncObject
import pt.synotor.api.nodes.sync.SyncOrderPostObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Single shared client for the users path. GlobalAPI receives the path segment and the endpoint
 * interface, and every method below relies on apiService(), apiProvider, apiKey(), language(),
 * appName() and the shared isOnMaintenance flag.
 */
@Suppress("UNCHECKED_CAST")
class UserAPI : GlobalAPI("users", APIEndPointInterface::class.java) {

    /**
     * Retrofit declarations for each POST route. Every route fixes platform=Android in its path,
     * takes the API key as the key query parameter, and takes the wrapped request as the body.
     * Calls come back unexecuted, and the methods below run them with execute(), which blocks the
     * calling thread until the reply arrives.
     */
    interface APIEndPointInterface {

        /**
         * convertAccount, signUp, login, simulateUser and sync all take a SyncDataPostObject body
         * and decode a SyncObject reply. Only the user object and the request marker inside the
         * body differ between them.
         */
        @POST("convert-account?platform=Android")
        fun convertAccount(@Query("key") apiKey: String?, @Body params: PostObject<SyncDataPostObject>?): Call<SyncObject>

        @POST("create-account?platform=Android")
        fun signUp(@Query("key") apiKey: String?, @Body params: PostObject<SyncDataPostObject>?): Call<SyncObject>

        /**
         * Deletion reuses the GetFollowsPostObject body (language plus a user id) and the
         * RecoverObject reply, whose errorCode is the only field read here.
         */
        @POST("delete-account?platform=Android")
        fun deleteAccount(@Query("key") apiKey: String?, @Body params: PostObject<GetFollowsPostObject>?): Call<RecoverObject>

        @POST("follow-user?platform=Android")
        fun followUser(@Query("key") apiKey: String?, @Body params: PostObject<FollowUserPostObject>?): Call<FollowUserObject>

        @POST("get-follows?platform=Android")
        fun getFollows(@Query("key") apiKey: String?, @Body params: PostObject<GetFollowsPostObject>?): Call<GetFollowsObject>

        @POST("login?platform=Android")
        fun login(@Query("key") apiKey: String?, @Body params: PostObject<SyncDataPostObject>?): Call<SyncObject>

        @POST("ranking?platform=Android")
        fun ranking(@Query("key") apiKey: String?, @Body params: PostObject<RankingPostObject>?): Call<RankingObject>

        /**
         * Same route as ranking. The body type decides what is sent, and Retrofit decodes the
         * reply as PodiumObject instead of RankingObject.
         */
        @POST("ranking?platform=Android")
        fun podium(@Query("key") apiKey: String?, @Body params: PostObject<PodiumPostObject>?): Call<PodiumObject>


        @POST("recover-password?platform=Android")
        fun recoverPassword(@Query("key") apiKey: String?, @Body params: PostObject<RecoverPostObject>?): Call<RecoverObject>


        @POST("search-user?platform=Android")
        fun searchUser(@Query("key") apiKey: String?, @Body params: PostObject<SearchUserPostObject>?): Call<SearchUserObject>

        /**
         * Only reached from simulateUser(), which sends it solely when the provider reports a
         * debug build.
         */
        @POST("simulate-user?platform=Android")
        fun simulateUser(@Query("key") apiKey: String?, @Body params: PostObject<SyncDataPostObject>?): Call<SyncObject>


        /**
         * Also used by edit(), which puts an EditUserPost in the user slot instead of a
         * UserPostObject.
         */
        @POST("sync?platform=Android")
        fun sync(@Query("key") apiKey: String?, @Body params: PostObject<SyncDataPostObject>?): Call<SyncObject>

        /**
         * Order upload. The reply is decoded as RecoverObject, and only its errorCode is checked.
         */
        @POST("sync-order?platform=Android")
        fun syncOrder(@Query("key") apiKey: String?, @Body content: PostObject<SyncOrderPostObject>?): Call<RecoverObject>

    }

    /**
     * Casts the service object held for this client to the endpoint interface given to the
     * GlobalAPI constructor. The cast is repeated on every call.
     */
    private fun apiService(): APIEndPointInterface {
        return API_SERVICE as APIEndPointInterface
    }

    /**
     * Holds the lazily created instance and the ranking type codes sent to the server.
     */
    companion object {
        /*----------------------------------------------------------------------------*/
        // Singleton
        /*----------------------------------------------------------------------------*/
        private var instance: UserAPI? = null

        private fun init() {
            if (instance == null) {
                instance = UserAPI()
            }
        }

        /**
         * Returns the shared instance and creates it on first use. Later calls return the same
         * object, so every caller shares one ranking queue and one lock.
         */
        fun api(): UserAPI {
            if (instance == null) {
                init()
            }
            return instance!!
        }


        /*----------------------------------------------------------------------------*/
        // Constants
        /*----------------------------------------------------------------------------*/
        const val LOAD_ALWAYS = 0
        /**
         * Ranking type codes. The value is sent unchanged in RankingPostObject or
         * PodiumPostObject, and loadRanking uses it to choose the request shape.
         */
        const val LOAD_WEEK = 1
        const val LOAD_DAY = 2
        /**
         * The two podium codes are the only values routed to the podium call.
         */
        const val LOAD_PODIUM_WEEK = 3
        const val LOAD_PODIUM_DAY = 4
        const val LOAD_MONTH = 5
        /**
         * Event rankings are the only type whose request also carries the listener's eventId.
         */
        const val LODA_RANKING_EVENT = 9
    }

    /**
     * Describes one ranking request and receives its result. The properties are read while the
     * request is built. A queued request ends in onPodiumLoadFinish only when a podium load
     * succeeds; every other outcome goes through onRankingLoadFinish, where null means no data.
     */
    interface APIRankingLoadListener {
        /**
         * One of the LOAD_* codes from the companion.
         */
        val rankingType: Int
        /**
         * Sent only for LOAD_ALWAYS (0) and LODA_RANKING_EVENT requests. Other ranking types send
         * scoreWeek, and podium requests send neither.
         */
        val score: Long
        val scoreWeek: Long
        /**
         * Page and extra are forwarded in every request shape, podium included.
         */
        val page: Int
        val extra: String
        /**
         * Read only for LODA_RANKING_EVENT.
         */
        val eventId: Long

        fun onRankingLoadFinish(data: RankingDataObject?)
        fun onPodiumLoadFinish(data: PodiumData?)
        /**
         * Called just before the null onRankingLoadFinish when the server answers this listener's
         * own load with the maintenance code.
         */
        fun maintenanceWarning()
    }

    /**
     * True while a queued request is in flight, and loadNextRanking starts nothing while it is
     * set. Because locks are reentrant, this flag, not the lock, stops a ranking() call made from
     * inside a callback from starting a second load on the same thread.
     */
    private var isLoadingRanking = false
    /**
     * Waiting listeners in arrival order, with index 0 served next. A listener appears at most
     * once, because ranking() removes it before appending.
     */
    private val loadingPool = ArrayList<APIRankingLoadListener>()

    /**
     * Starts the head of the queue if nothing is loading. While the maintenance flag is already
     * set, each dequeued listener gets null without a network call and the method recurses to the
     * next one. For example, a queue of three drains with three null callbacks and no requests.
     * Otherwise loadRanking runs the request on this thread and then recurses back here, so one
     * caller serves the whole queue while holding the lock.
     */
    @Synchronized
    private fun loadNextRanking() {
        try {

            if (!isLoadingRanking && loadingPool.size > 0) {
                isLoadingRanking = true
                val listener = loadingPool[0]
                loadingPool.removeAt(0)
                if (isOnMaintenance) {
                    listener.onRankingLoadFinish(null)
                    isLoadingRanking = false
                    // The flag must be cleared before recursing, or the next call would see a load
                    // in progress and stop.
                    loadNextRanking()
                } else {
                    loadRanking(listener)
                }
            }
        } catch (ignored: Exception) { ignored.printStackTrace() }
    }

    /**
     * Runs one ranking or podium request synchronously, then continues with the queue. On SUCCESS
     * the matching callback fires and the queue advances. On a maintenance reply, this listener
     * and every waiting one get null, the queue is emptied, and nothing advances. On any other
     * code, an error status or an exception, the listener gets onRankingLoadFinish(null) and the
     * next listener starts.
     */
    @Synchronized
    private fun loadRanking(listener: APIRankingLoadListener) {
        isLoadingRanking = true
        try {

            // The same timestamp goes into the PostObject and is the origin for the Time logs,
            // which print elapsed milliseconds. Time2 is logged after the call is built and Time3
            // after the reply, for example 3 and 412 for a 409 ms round trip.
            val time = System.currentTimeMillis()
            log("Node: ranking")
            log("Time1: " + (System.currentTimeMillis() - time))
            // The podium types (week and day) use the podium call. It posts to the same path as
            // ranking but with a PodiumPostObject body and a PodiumObject reply.
            if (listener.rankingType == LOAD_PODIUM_WEEK || listener.rankingType == LOAD_PODIUM_DAY) {
                val call = apiService().podium(
                    apiKey(),
                    PostObject(time, language(), PodiumPostObject(listener.rankingType, listener.page, listener.extra), appName())
                )
                log("Time2: " + (System.currentTimeMillis() - time))
                val response = call.execute()
                log("Time3: " + (System.currentTimeMillis() - time))
                // Overwritten on every reply: true only for an HTTP success whose body carries the
                // MAINTENANCE code. A later ordinary reply or an error status therefore clears a
                // flag set earlier. An HTTP success with no body makes the !! throw and ends in
                // the catch.
                isOnMaintenance = response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
                // Only the SUCCESS code counts. Any other code, MAINTENANCE included, falls
                // through to the handling after the branches.
                if (response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.SUCCESS.value()) {
                    // The callback runs before the flag is cleared. A ranking() call made from
                    // inside it therefore only queues its listener, and the recursion below then
                    // serves that listener.
                    listener.onPodiumLoadFinish(response.body()!!.data)
                    isLoadingRanking = false
                    // Returning here skips the failure path at the end, which would otherwise send
                    // a second, null callback.
                    return loadNextRanking()
                }
            } else if (listener.rankingType == LODA_RANKING_EVENT) {
                // Event rankings send the all-time score together with eventId.
                val call = apiService().ranking(apiKey(), PostObject(time, language(), RankingPostObject((apiProvider as APIProviderUser).userId, listener.rankingType,
                    listener.score, listener.page, listener.extra, listener.eventId), appName()))
                log("Time2: " + (System.currentTimeMillis() - time))
                val response = call.execute()
                log("Time3: " + (System.currentTimeMillis() - time))
                isOnMaintenance = response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
                if (response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.SUCCESS.value()) {
                    listener.onRankingLoadFinish(response.body()!!.data)
                    isLoadingRanking = false
                    return loadNextRanking()
                }
            } else {
                // All remaining types take this branch. Only type 0
                // (LOAD_ALWAYS) sends the all-time score; every other type sends scoreWeek.
                val call = apiService().ranking(apiKey(), PostObject(time, language(), RankingPostObject((apiProvider as APIProviderUser).userId, listener.rankingType,
                    if (listener.rankingType == 0) listener.score else listener.scoreWeek, listener.page, listener.extra), appName()))
                log("Time2: " + (System.currentTimeMillis() - time))
                val response = call.execute()
                log("Time3: " + (System.currentTimeMillis() - time))
                isOnMaintenance = response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
                if (response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.SUCCESS.value()) {
                    listener.onRankingLoadFinish(response.body()!!.data)
                    isLoadingRanking = false
                    return loadNextRanking()
                }
            }

            // Reached only when the reply was not SUCCESS. A maintenance reply also fails every
            // waiting listener with null and empties the queue, so nothing stays queued.
            if (isOnMaintenance) {
                listener.maintenanceWarning()
                listener.onRankingLoadFinish(null)
                // Removing through the iterator empties loadingPool in place. Each waiting
                // listener gets only onRankingLoadFinish(null), not maintenanceWarning.
                val iterator = loadingPool.iterator()
                while (iterator.hasNext()) {
                    iterator.next().onRankingLoadFinish(null)
                    iterator.remove()
                }
                isLoadingRanking = false
                // Returns without calling loadNextRanking, leaving the pool empty. While the flag
                // stays set, the next ranking() call is answered with null at once, unless another
                // call has cleared the flag in the meantime.
                return
            }

        } catch (ignored: Exception) { ignored.printStackTrace()
        }
        // Failure path for a non-SUCCESS, non-maintenance reply, an error status or an exception.
        // Podium requests are reported through onRankingLoadFinish here too, and the queue moves
        // on.
        listener.onRankingLoadFinish(null)
        isLoadingRanking = false
        loadNextRanking()
    }

    /**
     * Public entry point that queues the listener and tries to start loading. Queuing a listener
     * that is already waiting moves it to the back instead of adding a duplicate: queue [A, B]
     * plus A becomes [B, A]. The method is synchronized and loads run on the calling thread, so a
     * call can block until the requests ahead of it have been served.
     */
    @Synchronized
    fun ranking(rankingLoadListener: APIRankingLoadListener) {
        try {
            if (loadingPool.contains(rankingLoadListener))
                loadingPool.remove(rankingLoadListener)
            loadingPool.add(rankingLoadListener)
        } catch (ignored: Exception) { ignored.printStackTrace() }
        loadNextRanking()
    }

	/**
	 * Uploads the full local state and returns the server's SyncObject, or null. User, device,
	 * question stats and ratings are always sent. Games, history, lifelines, orders, event
	 * progress, achievements, in-apps, level and extra info come only from an
	 * APIProviderUserExtended; otherwise they go as empty lists or null. The provider must also
	 * implement APIProviderQuestions, or the cast throws and the catch returns null.
	 */
	fun sync(): SyncObject? {
		try {
			val time = System.currentTimeMillis()
			log("Node: sync")
			log("Time1: " + (System.currentTimeMillis() - time))
			val call = apiService().sync(
				apiKey(),
				PostObject(time, language(),
					SyncDataPostObject(
						(apiProvider as APIProviderUser).syncAll, language(), UserPostObject(
							(apiProvider as APIProviderUser).userId,
							(apiProvider as APIProviderUser).userName,
							(apiProvider as APIProviderUser).photo,
							(apiProvider as APIProviderUser).country,
							(apiProvider as APIProviderUser).premium,
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).achievements else emptyList(),
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).level else null,
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).inApps else emptyList(),
						),
						DevicePostObject.build(appPackage(), appVersion(), "Android",
							(apiProvider as APIProviderUser).region,
							(apiProvider as APIProviderUser).country,
							(apiProvider as APIProviderUser).isDebug,
							(apiProvider as APIProviderUser).hasRoot,
							(apiProvider as APIProviderUser).cheatPost),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).games else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).history else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).lifelines else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).orders else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).eventProgress else emptyList(),
						(apiProvider as APIProviderQuestions).questionStats(),
						(apiProvider as APIProviderQuestions).questionRatings(),
						SyncRequest,
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).extraInfo else null,
					), appName()
				)
			)
			log("Time2: " + (System.currentTimeMillis() - time))
			val response = call.execute()
			log("Time3: " + (System.currentTimeMillis() - time))
			// Unlike login, signUp and convertAccount, this method requires the SUCCESS code
			// before calling completedSync(), and it leaves the maintenance flag untouched.
			if (response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.SUCCESS.value()) {
				(apiProvider as APIProviderUser).completedSync()
				return response.body()
			}
		} catch (ignored: Exception) { ignored.printStackTrace()
		}
		return null
	}

	/**
	 * Sends the same body as sync(), with the SimulateUserRequest marker, to the simulate-user
	 * route. Unless the provider reports isDebug, nothing is sent and null is returned.
	 */
	fun simulateUser(): SyncObject? {
		try {
			if ((apiProvider as APIProviderUser).isDebug) {
				val time = System.currentTimeMillis()
				log("Node: simulate-user")
				log("Time1: " + (System.currentTimeMillis() - time))
				val call =
					apiService().simulateUser(
						apiKey(),
						PostObject(time, language(),
						SyncDataPostObject(
							(apiProvider as APIProviderUser).syncAll, language(),
							UserPostObject(
								(apiProvider as APIProviderUser).userId,
								(apiProvider as APIProviderUser).userName,
								(apiProvider as APIProviderUser).photo,
								(apiProvider as APIProviderUser).country,
								(apiProvider as APIProviderUser).premium,
								if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).achievements else emptyList(),
								if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).level else null,
								if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).inApps else emptyList(),
							),
							DevicePostObject.build(appPackage(), appVersion(), "Android",
								(apiProvider as APIProviderUser).region,
								(apiProvider as APIProviderUser).country,
								(apiProvider as APIProviderUser).isDebug,
								(apiProvider as APIProviderUser).hasRoot,
								(apiProvider as APIProviderUser).cheatPost),
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).games else emptyList(),
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).history else emptyList(),
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).lifelines else emptyList(),
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).orders else emptyList(),
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).eventProgress else emptyList(),
							(apiProvider as APIProviderQuestions).questionStats(),
							(apiProvider as APIProviderQuestions).questionRatings(),
							SimulateUserRequest,
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).extraInfo else null,
						), appName()
					)
				)
				log("Time2: " + (System.currentTimeMillis() - time))
				val response = call.execute()
				log("Time3: " + (System.currentTimeMillis() - time))
				// Same rule as sync(): only a SUCCESS reply calls completedSync() and returns the
				// body.
				if (response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.SUCCESS.value()) {
					(apiProvider as APIProviderUser).completedSync()
					return response.body()
				}
			}
		} catch (ignored: Exception) { ignored.printStackTrace()
		}
		return null
	}

    /**
     * Searches users by query on behalf of the provider's userId. Returns the users list from the
     * reply, or an empty list on any failure.
     */
    fun searchUser(id: Long, query: String): List<RankingSimpleUser> {
        val users = ArrayList<RankingSimpleUser>()
        try {
            val time = System.currentTimeMillis()
            log("Node: search-user")
            log("Time1: " + (System.currentTimeMillis() - time))
            val call = apiService().searchUser(
                    apiKey(), PostObject(time, language(), SearchUserPostObject(language(), (apiProvider as APIProviderUser).userId, query), appName()))
            log("Time2: " + (System.currentTimeMillis() - time))
            val response = call.execute()
            log("Time3: " + (System.currentTimeMillis() - time))
            isOnMaintenance = response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
            // Any HTTP success is accepted whatever its errorCode, so a maintenance reply without
            // data also yields an empty list.
            if (response != null && response.isSuccessful) {
                users.addAll(response.body()?.data?.users ?: emptyList())
            }
        } catch (ignored: Exception) { ignored.printStackTrace()
        }
        return users
    }
	/**
	 * Logs in with the given credentials and auth details and sends the same local state as
	 * sync(), with LoginUserPost in the user slot. Returns the SyncObject, or null on failure.
	 */
	fun login(name: String, username: String, password: String, authType: String, authId: String, profilePicture: String): SyncObject? {
		try {
			val time = System.currentTimeMillis()
			log("Node: login")
			log("Time1: " + (System.currentTimeMillis() - time))
			val call = apiService().login(
				apiKey(), PostObject(time, language(),
					SyncDataPostObject(
						(apiProvider as APIProviderUser).syncAll, language(),
						LoginUserPost((apiProvider as APIProviderUser).userId, name, username, password, authType, authId, profilePicture, (apiProvider as APIProviderUser).country, (apiProvider as APIProviderUser).premium,
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).achievements else emptyList(),
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).level else null,
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).inApps else emptyList(),
						),
						DevicePostObject.build(appPackage(), appVersion(), "Android",
							(apiProvider as APIProviderUser).region,
							(apiProvider as APIProviderUser).country,
							(apiProvider as APIProviderUser).isDebug,
							(apiProvider as APIProviderUser).hasRoot,
							(apiProvider as APIProviderUser).cheatPost),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).games else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).history else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).lifelines else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).orders else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).eventProgress else emptyList(),
						(apiProvider as APIProviderQuestions).questionStats(),
						(apiProvider as APIProviderQuestions).questionRatings(),
						LoginRequest,
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).extraInfo else null,
					), appName()
				)
			)
			log("Time2: " + (System.currentTimeMillis() - time))
			val response = call.execute()
			log("Time3: " + (System.currentTimeMillis() - time))
			isOnMaintenance = response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
			// Only the HTTP status is checked, so completedSync() runs and the body is returned
			// even when errorCode is not SUCCESS. Callers must read errorCode themselves, as with
			// signUp and convertAccount.
			if (response != null && response.isSuccessful) {
				(apiProvider as APIProviderUser).completedSync()
				return response.body()
			}
		} catch (ignored: Exception) { ignored.printStackTrace()
		}
		return null
	}

	/**
	 * Creates an account from name, username and password. Unlike login, it sends no user id, auth
	 * type or picture; SignUpUserPost carries the new credentials instead.
	 */
	fun signUp(name: String, username: String, password: String): SyncObject? {
		try {
			val time = System.currentTimeMillis()
			log("Node: signUp")
			log("Time1: " + (System.currentTimeMillis() - time))
			val call = apiService().signUp(
				apiKey(), PostObject(time, language(),
					SyncDataPostObject(
						(apiProvider as APIProviderUser).syncAll, language(),
						SignUpUserPost(name, username, password, (apiProvider as APIProviderUser).country, (apiProvider as APIProviderUser).premium,
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).achievements else emptyList(),
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).level else null,
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).inApps else emptyList(),
						),
						DevicePostObject.build(appPackage(), appVersion(), "Android",
							(apiProvider as APIProviderUser).region,
							(apiProvider as APIProviderUser).country,
							(apiProvider as APIProviderUser).isDebug,
							(apiProvider as APIProviderUser).hasRoot,
							(apiProvider as APIProviderUser).cheatPost),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).games else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).history else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).lifelines else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).orders else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).eventProgress else emptyList(),
						(apiProvider as APIProviderQuestions).questionStats(),
						(apiProvider as APIProviderQuestions).questionRatings(),
						SignUpRequest,
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).extraInfo else null
					), appName()
				)
			)
			log("Time2: " + (System.currentTimeMillis() - time))
			val response = call.execute()
			log("Time3: " + (System.currentTimeMillis() - time))
			isOnMaintenance = response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
			if (response != null && response.isSuccessful) {
				(apiProvider as APIProviderUser).completedSync()
				return response.body()
			}
		} catch (ignored: Exception) { ignored.printStackTrace()
		}
		return null
	}

    /**
     * Sends a profile change as a sync request carrying EditUserPost, keeping the provider's
     * current photo. Email and password may each be null. Returns the SyncObject only on a SUCCESS
     * reply, otherwise null.
     */
    fun edit(name: String, email: String?, password: String?): SyncObject? {
        try {
            val time = System.currentTimeMillis()
            log("Node: edit")
            log("Time1: " + (System.currentTimeMillis() - time))
            // Profile edits go through the regular sync endpoint
            val call = apiService().sync(
                apiKey(), PostObject(time, language(),
					SyncDataPostObject(
						(apiProvider as APIProviderUser).syncAll, language(),
						EditUserPost((apiProvider as APIProviderUser).userId, name, (apiProvider as APIProviderUser).photo,
							email, password, (apiProvider as APIProviderUser).country, (apiProvider as APIProviderUser).premium,
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).achievements else emptyList(),
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).level else null,
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).inApps else emptyList(),
						),
						DevicePostObject.build(appPackage(), appVersion(), "Android",
							(apiProvider as APIProviderUser).region,
							(apiProvider as APIProviderUser).country,
							(apiProvider as APIProviderUser).isDebug,
							(apiProvider as APIProviderUser).hasRoot,
							(apiProvider as APIProviderUser).cheatPost),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).games else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).history else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).lifelines else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).orders else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).eventProgress else emptyList(),
						(apiProvider as APIProviderQuestions).questionStats(),
						(apiProvider as APIProviderQuestions).questionRatings(),
						EditRequest,
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).extraInfo else null,
					), appName()
				)
			)
            log("Time2: " + (System.currentTimeMillis() - time))
            val response = call.execute()
            log("Time3: " + (System.currentTimeMillis() - time))
            if (response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.SUCCESS.value()) {
                (apiProvider as APIProviderUser).completedSync()
                return response.body()
            }
        } catch (ignored: Exception) { ignored.printStackTrace()
        }
        return null
    }

	/**
	 * Attaches a username and password to the current user through the convert-account route. It
	 * reuses LoginUserPost with the stored user name as the name and "simple" as the auth type.
	 */
	fun convertAccount(username: String, password: String): SyncObject? {
		try {
			val time = System.currentTimeMillis()
			log("Node: convert-account")
			log("Time1: " + (System.currentTimeMillis() - time))
			val call = apiService().convertAccount(
				apiKey(), PostObject(time, language(),
					SyncDataPostObject(
						(apiProvider as APIProviderUser).syncAll, language(),
						LoginUserPost((apiProvider as APIProviderUser).userId, (apiProvider as APIProviderUser).userName, username, password, "simple", "", "", (apiProvider as APIProviderUser).country, (apiProvider as APIProviderUser).premium,
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).achievements else emptyList(),
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).level else null,
							if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).inApps else emptyList(),
						),
						DevicePostObject.build(appPackage(), appVersion(), "Android",
							(apiProvider as APIProviderUser).region,
							(apiProvider as APIProviderUser).country,
							(apiProvider as APIProviderUser).isDebug,
							(apiProvider as APIProviderUser).hasRoot,
							(apiProvider as APIProviderUser).cheatPost),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).games else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).history else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).lifelines else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).orders else emptyList(),
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).eventProgress else emptyList(),
						(apiProvider as APIProviderQuestions).questionStats(),
						(apiProvider as APIProviderQuestions).questionRatings(),
						ConvertAccountRequest,
						if (apiProvider is APIProviderUserExtended) (apiProvider as APIProviderUserExtended).extraInfo else null,
					), appName()
				)
			)
			log("Time2: " + (System.currentTimeMillis() - time))
			val response = call.execute()
			log("Time3: " + (System.currentTimeMillis() - time))
			isOnMaintenance = response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
			if (response != null && response.isSuccessful) {
				(apiProvider as APIProviderUser).completedSync()
				return response.body()
			}
		} catch (ignored: Exception) { ignored.printStackTrace()
		}
		return null
	}

    /**
     * Fetches the follow list of any given user id, not only the current one, from data.friends.
     * The empty list returned for no friends is the same result as for any failure.
     */
    fun getFollows(userId: Long): List<RankingSimpleUser> {
        val users = ArrayList<RankingSimpleUser>()
        try {
            val time = System.currentTimeMillis()
            log("Node: get-follows")
            log("Time1: " + (System.currentTimeMillis() - time))
            val call = apiService().getFollows(
                apiKey(), PostObject(time, language(), GetFollowsPostObject(language(), userId), appName())
            )
            log("Time2: " + (System.currentTimeMillis() - time))
            val response = call.execute()
            log("Time3: " + (System.currentTimeMillis() - time))
            isOnMaintenance = response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
            if (response != null && response.isSuccessful) {
                users.addAll(response.body()?.data?.friends ?: emptyList())
            }
        } catch (ignored: Exception) { ignored.printStackTrace()
        }
        return users
    }

    /**
     * Follows or unfollows targetUserId for the current user, depending on follow, and returns the
     * friend ids from the reply. Failure also returns an empty list, so an empty result alone
     * can't tell a failure from having no friends left.
     */
    fun followUser(targetUserId: Long, follow: Boolean): List<Long> {
        val friends = ArrayList<Long>()
        try {
            val time = System.currentTimeMillis()
            log("Node: follow-user")
            log("Time1: " + (System.currentTimeMillis() - time))
            val call = apiService().followUser(
                apiKey(), PostObject(time, language(), FollowUserPostObject(language(), (apiProvider as APIProviderUser).userId, targetUserId, follow), appName()))
            log("Time2: " + (System.currentTimeMillis() - time))
            val response = call.execute()
            log("Time3: " + (System.currentTimeMillis() - time))
            isOnMaintenance = response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
            if (response != null && response.isSuccessful) {
                friends.addAll(response.body()?.data?.friends ?: emptyList())
            }
        } catch (ignored: Exception) { ignored.printStackTrace()
        }
        return friends
    }

    /**
     * Asks the server to start password recovery for the email and maps the reply's errorCode to
     * an ErrorCode.
     */
    fun recoverPassword(email: String): ErrorCode {
        try {
            val time = System.currentTimeMillis()
            log("Node: version")
            log("Time1: " + (System.currentTimeMillis() - time))
            val call = apiService().recoverPassword(
                    apiKey(),
                    PostObject(time, language(), RecoverPostObject(language(), email), appName()
                    )
            )
            log("Time2: " + (System.currentTimeMillis() - time))
            val response = call.execute()
            log("Time3: " + (System.currentTimeMillis() - time))
            isOnMaintenance = response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
            // Any HTTP success that carries a code is mapped, so the caller sees MAINTENANCE or
            // any other code exactly as the server returned it.
            if (response != null && response.isSuccessful && response.body()?.errorCode != null) {
                return ErrorCode.getType(response.body()!!.errorCode!!)
            }
        } catch (ignored: Exception) { ignored.printStackTrace()
        }
        // An error status, a missing code and any exception all become INVALID_DATA.
        return ErrorCode.INVALID_DATA
    }

    /**
     * Deletes the current user's account. The body is a GetFollowsPostObject holding the language
     * and the provider's userId.
     */
    fun deleteAccount(): ErrorCode {
        try {
            val time = System.currentTimeMillis()
            log("Node: delete-account")
            log("Time1: " + (System.currentTimeMillis() - time))
            val call = apiService().deleteAccount(
                apiKey(),
                PostObject(time, language(), GetFollowsPostObject(language(), (apiProvider as APIProviderUser).userId), appName()))
            log("Time2: " + (System.currentTimeMillis() - time))
            val response = call.execute()
            log("Time3: " + (System.currentTimeMillis() - time))
            isOnMaintenance = response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
            // A reply without a code returns INVALID_DATA, the same as any failure.
            val code = response?.body()?.errorCode
            if (response != null && response.isSuccessful && code != null) {
                return ErrorCode.getType(code)
            }
        } catch (ignored: Exception) { ignored.printStackTrace()
        }
        return ErrorCode.INVALID_DATA
    }

    /**
     * Uploads one order together with device details and reports whether the server answered
     * SUCCESS. Every other code, an error status and any exception give false, and the maintenance
     * flag is left unchanged.
     */
    fun syncOrder(order: IOrder): Boolean {
        try {
            val time = System.currentTimeMillis()
            log("Node: sync-order")
            log("Time1: " + (System.currentTimeMillis() - time))
            val call = apiService().syncOrder(apiKey(), PostObject(time, language(), SyncOrderPostObject(language(), order, (apiProvider as APIProviderUser).userId,
                DevicePostObject.build(appPackage(), appVersion(), "Android",
                        (apiProvider as APIProviderUser).region,
                        (apiProvider as APIProviderUser).country,
                        (apiProvider as APIProviderUser).isDebug,
                        (apiProvider as APIProviderUser).hasRoot,
                        (apiProvider as APIProviderUser).cheatPost)), appName()))
            log("Time2: " + (System.currentTimeMillis() - time))
            val response = call.execute()
            log("Time3: " + (System.currentTimeMillis() - time))
            if (response != null && response.isSuccessful && response.body()!!.errorCode != null && response.body()!!.errorCode == ErrorCode.SUCCESS.value()) {
                return true
            }
        } catch (ignored: Exception) { ignored.printStackTrace()
        }
        return false
    }
}
