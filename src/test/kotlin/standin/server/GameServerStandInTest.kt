package standin.server

import com.aldazo.quemquersermilionario.lib.api.follow.FollowUserPostObject
import com.aldazo.quemquersermilionario.lib.api.podium.PodiumPostObject
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingPostObject
import com.google.gson.JsonObject
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import pt.synotor.api.apis.GlobalAPI
import pt.synotor.api.apis.QuestionAPI
import pt.synotor.api.interfaces.APIProvider
import pt.synotor.api.models.IGame
import pt.synotor.api.nodes.login.LoginUserPost
import pt.synotor.api.nodes.post.DevicePostObject
import pt.synotor.api.nodes.post.PostObject
import pt.synotor.api.nodes.post.UserPostObject
import pt.synotor.api.nodes.sync.SyncDataPostObject
import pt.synotor.api.nodes.sync.SyncObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The server stand-in through the app's real protocol client (GlobalAPI's OkHttp client and converter).
 * QuestionAPI is called as is. UserAPI and the lib API facade are not in the build yet, so the user calls go
 * through [Users], the same endpoints with the same pt / lib request classes.
 */
class GameServerStandInTest {

    class Users : GlobalAPI("users", Endpoints::class.java) {
        interface Endpoints {
            @POST("create-account?platform=Android") fun signUp(@Query("key") k: String, @Body b: PostObject<Any>): Call<SyncObject>
            @POST("login?platform=Android") fun login(@Query("key") k: String, @Body b: PostObject<Any>): Call<SyncObject>
            @POST("sync?platform=Android") fun sync(@Query("key") k: String, @Body b: PostObject<Any>): Call<SyncObject>
            @POST("follow-user?platform=Android") fun follow(@Query("key") k: String, @Body b: PostObject<Any>): Call<JsonObject>
            @POST("ranking?platform=Android") fun ranking(@Query("key") k: String, @Body b: PostObject<Any>): Call<JsonObject>
        }
        val api get() = API_SERVICE as Endpoints
    }

    companion object {
        @AfterClass @JvmStatic
        fun stopServer() = GameServerStandIn.stop()

        private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

        private fun post(data: Any) = PostObject(System.currentTimeMillis(), "en", data, "app")

        private fun user(userId: Long?, email: String, password: String, games: List<IGame> = emptyList()) = post(SyncDataPostObject(
            false, "en", LoginUserPost(userId, "Player $email", email, password, "simple", "", "", "pt", "no", emptyList(), null, emptyList()),
            DevicePostObject.build("pkg", "1", "Android", "eu", "pt", false, false, null),
            games, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), { _: Long -> null }, null))

        /** A game as DBAdapter.createGameInner stores it: Base64 JSON and a token over user id, data hash and time. */
        private fun game(userId: Long, score: Long) = object : IGame {
            override val timestamp = System.currentTimeMillis() / 1000
            override val data = Base64.getEncoder().encodeToString(("{\"category\":-1,\"score\":$score,\"questions\":[{\"category\":1," +
                "\"totalQuestions\":5,\"totalQuestionsCorrect\":4}],\"questionsId\":[],\"correctQuestions\":4,\"totalQuestions\":5," +
                "\"time\":0,\"timeBestScore\":0,\"isTimeTrial\":\"0\",\"extra\":\"\"}").toByteArray())
            override val userId = userId
            override val token = sha256("${userId}_${sha256(data)}_$timestamp")
        }
    }

    @Before
    fun startServer() {
        GameServerStandIn.start()
        GlobalAPI.apiProvider = object : APIProvider {
            override fun isDebug() = false
            override fun getApiKey() = "key"
            override fun getApiAppName() = "app"
            override fun getAppPackage() = "pkg"
            override fun getAppVersion() = "1"
            override fun getLanguage() = "en"
            override fun getApiUrl() = GameServerStandIn.url()
            override fun getApiVersion() = "v1"
        }
    }

    private fun signUp(email: String, score: Long): Long {
        val id = Users().api.signUp("key", user(null, email, "pw")).execute().body()!!.data.id
        Users().api.sync("key", post(SyncDataPostObject(false, "en", UserPostObject(id, "", "", "pt", "no", emptyList(), null, emptyList()),
            DevicePostObject.build("pkg", "1", "Android", "eu", "pt", false, false, null), listOf(game(id, score)),
            emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), { _: Long -> null }, null))).execute()
        return id
    }

    @Test
    fun signUpThenLoginChecksThePasswordAndSyncAnswersTheStoredGames() {
        val users = Users().api
        val id = users.signUp("key", user(null, "ana@mail.test", "secret")).execute().body()!!.data.id
        assertEquals(4, users.signUp("key", user(null, "ANA@mail.test", "other")).execute().body()!!.errorCode) // ACCOUNT_EXISTS
        assertEquals(3, users.login("key", user(-1000, "ana@mail.test", "wrong")).execute().body()!!.errorCode) // LOGIN_DATA_INVALID
        assertEquals(id, users.login("key", user(-1000, "ana@mail.test", "secret")).execute().body()!!.data.id)

        val game = game(id, 5000)
        repeat(2) { users.sync("key", user(id, "ana@mail.test", "secret", listOf(game))).execute() } // a game counts once
        val stats = users.sync("key", user(id, "ana@mail.test", "secret")).execute().body()!!.data.stats
        assertEquals(5000L, stats[0].score)
        assertEquals(1L, stats[0].totalGames)
        assertEquals(4L, stats.first { it.categoryId == 1L }.totalQuestionsCorrect)
    }

    @Test
    fun rankingOrdersByScoreWithTheCallersPlaceAndFollows() {
        val low = signUp("low@mail.test", 1000)
        val high = signUp("high@mail.test", 9000)
        signUp("mid@mail.test", 3000)
        val friends = Users().api.follow("key", post(FollowUserPostObject("en", low, high, 1))).execute().body()!!
        assertEquals(high, friends["data"].asJsonObject["friends"].asJsonArray[0].asLong)

        val data = Users().api.ranking("key", post(RankingPostObject("en", low, 0, 1000L, 0, emptyList()))).execute()
            .body()!!["data"].asJsonObject
        assertEquals(listOf(9000L, 3000L, 1000L), data["Global"].asJsonObject["Top"].asJsonArray.map { it.asJsonObject["score"].asLong })
        assertEquals(3, data["User"].asJsonObject["GlobalPosition"].asInt)
        assertEquals(listOf(high, low), data["Friends"].asJsonObject["All"].asJsonArray.map { it.asJsonObject["id"].asLong })
        assertEquals(2, data["User"].asJsonObject["FriendsPosition"].asInt)
    }

    @Test
    fun podiumShowsTheWeeksTopThree() {
        val first = signUp("a@mail.test", 9000)
        signUp("b@mail.test", 1000)
        assertEquals(0, Users().api.ranking("key", post(PodiumPostObject("en", 0))).execute().body()!!["data"].asJsonObject["numberOfPodiums"].asInt)
        signUp("c@mail.test", 3000)
        val week = Users().api.ranking("key", post(PodiumPostObject("en", 0))).execute().body()!!["data"].asJsonObject["podiums"].asJsonArray[0]
        assertEquals(first, week.asJsonObject["firstPlace"].asJsonObject["id"].asLong)
        assertEquals(1000L, week.asJsonObject["thirdPlace"].asJsonObject["score"].asLong)
    }

    @Test
    fun theQuestionBankIsOfferedOnlyWhenGiven() {
        assertNull(QuestionAPI().version())
        val bank = Files.createTempFile("bank", ".sqlite").toFile().apply { writeBytes(ByteArray(10000) { it.toByte() }); deleteOnExit() }
        GameServerStandIn.offerBank("en", 170, bank)

        assertEquals(170, QuestionAPI().version()!!.version)
        val target = File(bank.parentFile, "food_qqmen-" + bank.name).apply { deleteOnExit() }
        assertTrue(QuestionAPI().updateDatabase(target, CoroutineScope(EmptyCoroutineContext)))
        assertArrayEquals(bank.readBytes(), target.readBytes())
    }

    @Test
    fun aReportIsStored() {
        assertTrue(QuestionAPI().report(arrayListOf(2), "typo", 12L, "qqm", 3L))
        assertEquals("typo", GameServerStandIn.reports[0]["comment"].asString)
        assertEquals(12L, GameServerStandIn.reports[0]["questionId"].asLong)
    }

    @Test
    fun maintenanceAnswersEveryCallWithMaintenance() {
        GameServerStandIn.maintenance = true
        assertTrue(!QuestionAPI().report(arrayListOf(1), "x", 1L, "qqm", 1L))
        assertTrue(GlobalAPI.isOnMaintenance)
        GameServerStandIn.maintenance = false
        assertTrue(QuestionAPI().report(arrayListOf(1), "x", 1L, "qqm", 1L))
        assertTrue(!GlobalAPI.isOnMaintenance)
    }
}
