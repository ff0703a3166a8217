// Stand-in for the game server that the app's two clients call: pt.synotor.api (UserAPI, QuestionAPI)
// and com.aldazo.quemquersermilionario.lib.api.API. A small HTTP server on this machine that keeps in
// memory what it is sent (accounts, stats, games, likes, reports, follows, orders) and answers from that.
//
// Pointing a run at it: GameServerStandIn.start() opens a free local port and returns it; the run sets
// the system property qqm.api.url to url() = "http://api.lottery-service.example:<port>" (App reads it
// for GlobalAPI.apiProvider.apiUrl) and runs the JVM with -Djdk.net.hosts.file=src/test/resources/api-hosts,
// which maps that host to 127.0.0.1 (the client only unwraps answers from that host). The same server
// serves the app store's page for the app version check (qqm.store.url = url() + "/store/apps/details").
//
// Protocol (as the clients speak it): a POST to /<group>/<version>/<name>; the body's "data" is Base64 JSON
// and "checksum" the SHA-256 hex of that Base64 text. Answers are {"data": Base64(JSON), "checksum": ...}
// holding {"errorCode", "data"}; update-database answers the raw bank file. Requests from the lib API use
// the "post_key_*" keys of its request classes, the others the keys of pt.synotor.api.nodes.
// Ranking kinds follow the app's ranking tabs: 0 all-time, 1 this week, 2 podium, 3 time trial. A login with
// an authId is an outside (Facebook or Google) login; an account keeps the gold (v7's) it was last sent. Stats are worked out from the games a user's syncs carry (the
// app's signed game records); weeks are ISO weeks in UTC. Nothing here sends e-mails; the user "extra" holds
// only "friends" (the follows), since no call gives the server extra lives or question-factory rights.
//
// The older client (lib/utils/AcessoExterno, the older screens) posts a form to /app/v5/qqm5.php, which a run points
// at this server with the system property qqm.old.api.url: each field is Base64 of sha1(date+KEY+date) + value +
// sha1(date+KEY2+date), "m" the method in the same wrap, "l" the language and "stats_id" the date in plain Base64;
// the answer is Base64 JSON with "CodigoErro" (1 = done). Its accounts are the same accounts ("ID" is the id, "Codigo"
// the password); the totals it sends (money won, medals, time record) add up on the account.
package standin.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.IsoFields
import java.util.Base64

object GameServerStandIn {
    const val HOST = "api.lottery-service.example"
    private const val SUCCESS = 0; private const val INVALID_DATA = 2; private const val LOGIN_DATA_INVALID = 3
    private const val ACCOUNT_EXISTS = 4; private const val FACEBOOK_RECOVER_PASSWORD = 5; private const val MAINTENANCE = 6
    private const val ALL = 0; private const val WEEK = 1; private const val PODIUM = 2; private const val TIME = 3
    private const val PAGE = 50; private const val FRIENDS_TOP = 5; private const val PODIUM_PAGE = 10

    class Account(val id: Long) {
        var username: String? = null; var password: String? = null; var facebookId: String? = null; var googleId: String? = null
        /** The player's gold (v7's), as the app last sent it. */
        var gold: Long? = null
        var name = ""; var photo = ""; var country = ""; var premium = "no"; var level: Long? = null
        val achievements = sortedSetOf<Int>(); val follows = linkedSetOf<Long>()
        val history = HashMap<Long, LongArray>(); val orders = ArrayList<JsonObject>()
        // what the older client sends: the money won, its medals ("1,2") and time record
        var money = 0L; val medals = sortedSetOf<Int>(); var time = -1L
    }

    class Game(val userId: Long, val timestamp: Long, val score: Long, val timeTrial: Boolean, val time: Long,
               val timeBestScore: Long, val questions: Map<Long, LongArray>) {
        val week = weekOf(timestamp)
    }

    private var server: HttpServer? = null
    private val gson = Gson()
    private var nextId = 1L
    private val banks = HashMap<String, Pair<Int, File>>()
    private val games = ArrayList<Game>()
    private val gameTokens = HashSet<String>()
    val accounts = LinkedHashMap<Long, Account>()
    val reports = ArrayList<JsonObject>()
    /** Each call of the older client: its fields unwrapped ("m" is the method). */
    val older = ArrayList<Map<String, String?>>()
    /** "db/questionId" to {correct, wrong1, wrong2, wrong3} and to {liked, disliked}. */
    val questionStats = HashMap<String, LongArray>()
    val likes = HashMap<String, LongArray>()

    /** Set by tests: while true, every answer is MAINTENANCE. */
    @JvmStatic @Volatile var maintenance = false
    /** Set by tests: the newest version of the app that its store page shows; null: no page. */
    @JvmStatic @Volatile var storeVersion: String? = null

    /** Starts on a free local port with nothing stored; returns the port. */
    @JvmStatic @Synchronized fun start(): Int {
        stop()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    @JvmStatic @Synchronized fun stop() {
        server?.stop(0); server = null; maintenance = false; storeVersion = null; nextId = 1
        listOf(banks, accounts, questionStats, likes).forEach { it.clear() }
        listOf(games, gameTokens, reports, older).forEach { it.clear() }
    }

    @JvmStatic fun url() = "http://$HOST:${server!!.address.port}"

    /** From now on offers this question bank file as version [version] for [language]. */
    @JvmStatic @Synchronized fun offerBank(language: String, version: Int, file: File) { banks[language] = version to file }

    private fun handle(ex: HttpExchange) {
        try {
            if (ex.requestMethod == "GET" && ex.requestURI.path == "/store/apps/details") return storePage(ex)
            val name = ex.requestURI.path.trimEnd('/').substringAfterLast('/')
            if (name == "qqm5.php") return older(ex)
            val body = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
            val language = str(body, "language") ?: ""
            val b64 = str(body, "data")
            val valid = b64 != null && sha256(b64.toByteArray()) == str(body, "checksum")
            if (name == "update-database") {
                val bank = synchronized(this) { banks[language] }
                if (maintenance || !valid || bank == null) return ex.sendResponseHeaders(if (maintenance) 503 else 404, -1)
                ex.sendResponseHeaders(200, bank.second.length())
                return ex.responseBody.use { out -> bank.second.inputStream().use { it.copyTo(out) } }
            }
            val answer: Map<String, Any?>? = when {
                maintenance -> code(MAINTENANCE)
                !valid -> code(INVALID_DATA)
                else -> synchronized(this) {
                    route(name, JsonParser.parseString(String(Base64.getDecoder().decode(b64), Charsets.UTF_8)).asJsonObject, language)
                }
            }
            if (answer == null) return ex.sendResponseHeaders(404, -1)
            val payload = Base64.getEncoder().encodeToString(gson.toJson(answer).toByteArray(Charsets.UTF_8))
            val bytes = gson.toJson(mapOf("data" to payload, "checksum" to sha256(payload.toByteArray()))).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    /** The app's store page (GET /store/apps/details?id=...): the newest version, in the element the version check reads. */
    private fun storePage(ex: HttpExchange) {
        val version = storeVersion ?: return ex.sendResponseHeaders(404, -1)
        val bytes = "<html><body><div itemprop=\"softwareVersion\">$version</div></body></html>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=UTF-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(name: String, d: JsonObject, language: String): Map<String, Any?>? = when (name) {
        "create-account" -> signUp(d)
        "login" -> login(d)
        "convert-account" -> convertAccount(d)
        "sync" -> accounts[long(obj(d, "user"), "userId")]?.let { edit(it, obj(d, "user")) ?: absorb(it, d) } ?: code(INVALID_DATA)
        "simulate-user" -> accounts[long(obj(d, "user"), "userId")]?.let { ok(syncData(it)) } ?: code(INVALID_DATA)
        "recover-password" -> recoverPassword(str(d, "email"))
        "delete-account" -> deleteAccount(long(d, "userId"))
        "follow-user" -> follow(d)
        "get-follows" -> accounts[long(d, "userId")]?.let { a -> ok(mapOf("friends" to rows(ALL, a.follows.mapNotNull { accounts[it] }, emptyList()))) } ?: code(INVALID_DATA)
        "search-user" -> searchUser(long(d, "userId"), str(d, "query")?.lowercase() ?: "")
        "get-user" -> accounts[long(d, "post_key_id")]?.let { ok(userData(it)) } ?: code(INVALID_DATA)
        "ranking" -> ranking(d)
        "sync-order" -> accounts[long(d, "userId")]?.let { a -> obj(d, "order")?.let { a.orders.add(it) }; code(SUCCESS) } ?: code(INVALID_DATA)
        "version" -> banks[language]?.let { ok(mapOf("version" to it.first)) } ?: code(INVALID_DATA)
        "report" -> { reports.add(d); code(SUCCESS) }
        "question-stats", "review" -> { storeQuestionStats(d); code(SUCCESS) }
        else -> null
    }

    // ---------------------------------------------------------------- accounts

    private fun signUp(d: JsonObject): Map<String, Any?> {
        val u = obj(d, "user") ?: return code(INVALID_DATA)
        val username = str(u, "username")?.trim()?.lowercase()
        if (username.isNullOrEmpty() || str(u, "password").isNullOrEmpty()) return code(INVALID_DATA)
        if (accounts.values.any { it.username == username }) return code(ACCOUNT_EXISTS)
        return absorb(newAccount().apply { this.username = username; password = str(u, "password") }, d)
    }

    /**
     * authId set: the outside (Facebook or Google, by authType) account with that id; else the sending player's
     * account, which it links, if that has none; else one made on this first login. No authId: e-mail and password.
     */
    private fun login(d: JsonObject): Map<String, Any?> {
        val u = obj(d, "user") ?: return code(INVALID_DATA)
        val username = str(u, "username")?.trim()?.lowercase()
        val authId = str(u, "authId")
        val google = str(u, "authType") == "google"
        fun Account.outside() = if (google) googleId else facebookId
        fun Account.link(id: String) = if (google) googleId = id else facebookId = id
        val a = if (!authId.isNullOrEmpty()) {
            accounts.values.firstOrNull { it.outside() == authId }
                ?: accounts[long(u, "userId")]?.takeIf { it.outside() == null }?.apply { link(authId) }
                ?: newAccount().apply {
                    link(authId)
                    if (!username.isNullOrEmpty() && accounts.values.none { it.username == username }) this.username = username
                }
        } else {
            accounts.values.firstOrNull { it.username == username && it.password != null && it.password == str(u, "password") }
                ?: return code(LOGIN_DATA_INVALID)
        }
        return absorb(a, d)
    }

    private fun convertAccount(d: JsonObject): Map<String, Any?> {
        val u = obj(d, "user") ?: return code(INVALID_DATA)
        val a = accounts[long(u, "userId")] ?: return code(INVALID_DATA)
        val username = str(u, "username")?.trim()?.lowercase()
        if (username.isNullOrEmpty() || str(u, "password").isNullOrEmpty()) return code(INVALID_DATA)
        if (accounts.values.any { it.username == username && it !== a }) return code(ACCOUNT_EXISTS)
        a.username = username; a.password = str(u, "password")
        return absorb(a, d)
    }

    /** A profile edit comes through sync: the photo as sent (empty: the name's letters), a new e-mail and/or password (EditUserPost). */
    private fun edit(a: Account, u: JsonObject?): Map<String, Any?>? {
        val email = str(u, "email")?.trim()?.lowercase()
        if (!email.isNullOrEmpty() && accounts.values.any { it.username == email && it !== a }) return code(ACCOUNT_EXISTS)
        str(u, "photo")?.let { a.photo = it }
        if (!email.isNullOrEmpty()) a.username = email
        str(u, "password")?.takeIf { it.isNotEmpty() }?.let { a.password = it }
        return null
    }

    private fun recoverPassword(email: String?): Map<String, Any?> {
        val a = accounts.values.firstOrNull { it.username != null && it.username == email?.trim()?.lowercase() }
        return code(when {
            a == null -> INVALID_DATA
            a.password == null && a.facebookId != null -> FACEBOOK_RECOVER_PASSWORD
            else -> SUCCESS
        })
    }

    private fun deleteAccount(id: Long?): Map<String, Any?> {
        accounts.remove(id) ?: return code(INVALID_DATA)
        games.removeAll { it.userId == id }
        accounts.values.forEach { it.follows.remove(id) }
        return code(SUCCESS)
    }

    private fun follow(d: JsonObject): Map<String, Any?> {
        val lib = d.has("post_key_follow_user_id")
        val a = accounts[long(d, if (lib) "post_key_id" else "userId")] ?: return code(INVALID_DATA)
        val target = long(d, if (lib) "post_key_follow_user_id" else "targetId")
        if (target == null || !accounts.containsKey(target) || target == a.id) return code(INVALID_DATA)
        val follow = if (lib) long(d, "post_key_follow_user_type") == 1L else d.get("follow")?.asBoolean == true
        if (follow) a.follows.add(target) else a.follows.remove(target)
        return ok(mapOf("friends" to a.follows.toList()))
    }

    private fun searchUser(id: Long?, query: String): Map<String, Any?> {
        val found = accounts.values.filter { it.id != id && query.isNotEmpty() && it.name.lowercase().contains(query) }
        return ok(mapOf("users" to rows(ALL, found, emptyList())))
    }

    private fun newAccount() = Account(nextId++).also { accounts[it.id] = it }

    /** Stores what a login/sign-up/sync sends (user fields, games, history, orders, question stats, likes); answers the user. */
    private fun absorb(a: Account, d: JsonObject): Map<String, Any?> {
        val u = obj(d, "user") ?: JsonObject()
        str(u, "name")?.takeIf { it.isNotEmpty() }?.let { a.name = it }
        str(u, "photo")?.takeIf { it.isNotEmpty() }?.let { a.photo = it }
        str(u, "country")?.let { a.country = it }
        if (str(u, "premium") == "yes") a.premium = "yes"
        long(u, "level")?.let { a.level = maxOf(it, a.level ?: 0) }
        // the gold sent is the account's when the sender is that account or the account is new
        long(u, "goldBars")?.takeIf { a.gold == null || long(u, "userId") == a.id }?.let { a.gold = it }
        u.getAsJsonArray("achievements")?.forEach { a.achievements.add(it.asInt) }
        d.getAsJsonArray("games")?.forEach { storeGame(a, it.asJsonObject) }
        d.getAsJsonArray("history")?.forEach {
            val h = it.asJsonObject
            a.history[long(h, "opponentId") ?: 0] = longArrayOf(long(h, "wins") ?: 0, long(h, "draws") ?: 0, long(h, "defeats") ?: 0)
        }
        d.getAsJsonArray("orders")?.forEach { a.orders.add(it.asJsonObject) }
        storeQuestionStats(d)
        return ok(syncData(a))
    }

    /** A game counts once, and only when its token is the one the app makes from user id, data and timestamp. */
    private fun storeGame(a: Account, g: JsonObject) {
        val data = str(g, "data") ?: return
        val ts = long(g, "timestamp") ?: return
        val token = sha256("${long(g, "userId")}_${sha256(data.toByteArray())}_$ts".toByteArray())
        if (token != str(g, "token") || !gameTokens.add(token)) return
        val j = JsonParser.parseString(String(Base64.getDecoder().decode(data), Charsets.UTF_8)).asJsonObject
        val questions = HashMap<Long, LongArray>()
        j.getAsJsonArray("questions")?.forEach {
            val q = it.asJsonObject
            questions[long(q, "category") ?: 0] = longArrayOf(long(q, "totalQuestions") ?: 0, long(q, "totalQuestionsCorrect") ?: 0)
        }
        games.add(Game(a.id, ts, long(j, "score") ?: 0, str(j, "isTimeTrial") == "1", long(j, "time") ?: 0,
            long(j, "timeBestScore") ?: 0, questions))
    }

    private fun storeQuestionStats(d: JsonObject) {
        d.getAsJsonArray("questions")?.forEach {
            val q = it.asJsonObject
            val s = questionStats.getOrPut("${str(q, "questionDB")}/${long(q, "questionId")}") { LongArray(4) }
            listOf("correct", "wrong1", "wrong2", "wrong3").forEachIndexed { i, k -> s[i] += long(q, k) ?: 0 }
        }
        d.getAsJsonArray("likes")?.forEach {
            val l = it.asJsonObject
            val s = likes.getOrPut("${str(l, "db")}/${long(l, "questionId")}") { LongArray(2) }
            s[0] += long(l, "liked") ?: 0; s[1] += long(l, "disliked") ?: 0
        }
    }

    // ---------------------------------------------------------------- what a user's games add up to

    private class Totals(val score: Long, val scoreWeek: Long, val best: Long, val games: Int, val time: Long,
                         val timeBestScore: Long, val podium: LongArray, val won: Long, val wonTimeTrial: Long,
                         val multiplayer: LongArray, val questions: Map<Long, LongArray>)

    private fun totals(a: Account): Totals {
        val mine = games.filter { it.userId == a.id }
        val now = weekOf(System.currentTimeMillis() / 1000)
        val record = mine.maxWithOrNull(compareBy({ it.timeBestScore }, { it.timestamp }))
        val podium = LongArray(3)
        podiums().filter { it.first < now }.forEach { (_, top) -> top.indexOfFirst { it.first == a.id }.takeIf { it >= 0 }?.let { podium[it]++ } }
        val questions = sortedMapOf(-2L to LongArray(2)).apply { (1L..6L).forEach { put(it, LongArray(2)) } }
        mine.forEach { g -> g.questions.forEach { (c, n) ->
            for (k in listOf(c, -2L)) questions.getOrPut(k) { LongArray(2) }.let { it[0] += n[0]; it[1] += n[1] }
        } }
        val mp = LongArray(3).also { m -> a.history.values.forEach { h -> (0..2).forEach { m[it] += h[it] } } }
        return Totals(mine.sumOf { it.score }, mine.filter { it.week == now }.sumOf { it.score }, mine.maxOfOrNull { it.score } ?: 0,
            mine.size, record?.time ?: 0, record?.timeBestScore ?: 0, podium, mine.count { !it.timeTrial && it.score == 1000000L }.toLong(),
            mine.count { it.timeTrial && it.score == 1000000L }.toLong(), mp, questions)
    }

    /** pt.synotor.api.nodes.sync.SyncData: the first stat holds the totals, the others one category each. */
    private fun syncData(a: Account): Map<String, Any?> {
        val t = totals(a)
        val extra = mapOf("time" to t.time, "timeBestScore" to t.timeBestScore, "totalMultiplayerWins" to t.multiplayer[0],
            "totalMultiplayerDraw" to t.multiplayer[1], "totalMultiplayerLosses" to t.multiplayer[2],
            "totalPodiumFirstPlace" to t.podium[0], "totalPodiumSecondPlace" to t.podium[1], "totalPodiumThirdPlace" to t.podium[2],
            "totalWonOneMillion" to t.won, "totalWonOneMillionTimeTrial" to t.wonTimeTrial)
        val stats = listOf(mapOf("userId" to a.id, "score" to t.score, "scoreWeek" to t.scoreWeek, "bestGameScore" to t.best,
            "totalGames" to t.games, "extra" to gson.toJson(extra))) +
            t.questions.map { (c, n) -> mapOf("userId" to a.id, "categoryId" to c, "totalQuestions" to n[0], "totalQuestionsCorrect" to n[1]) }
        return mapOf("id" to a.id, "name" to a.name, "email" to a.username, "facebookId" to (a.facebookId ?: ""), "photo" to a.photo.ifEmpty { null },
            "country" to a.country, "isPremium" to a.premium, "level" to a.level, "goldBars" to a.gold, "achievements" to a.achievements.toList(),
            "extra" to gson.toJson(mapOf("friends" to a.follows.toList())), "stats" to stats)
    }

    /** com.aldazo.quemquersermilionario.lib.api.sync.SyncData: one stats object with the categories inside. */
    private fun userData(a: Account): Map<String, Any?> {
        val t = totals(a)
        val stats = mapOf("idUser" to a.id, "score" to t.score, "scoreWeek" to t.scoreWeek, "bestGameScore" to t.best,
            "totalGames" to t.games, "time" to t.time, "timeBestScore" to t.timeBestScore,
            "totalMultiplayerWins" to t.multiplayer[0], "totalMultiplayerDraw" to t.multiplayer[1], "totalMultiplayerLosses" to t.multiplayer[2],
            "totalPodiumFirstPlace" to t.podium[0], "totalPodiumSecondPlace" to t.podium[1], "totalPodiumThirdPlace" to t.podium[2],
            "totalWonOneMillion" to t.won, "totalWonOneMillionTimeTrial" to t.wonTimeTrial,
            "questionStats" to t.questions.map { (c, n) -> mapOf("idCategory" to c, "totalQuestions" to n[0], "totalQuestionsCorrect" to n[1]) })
        return mapOf("id" to a.id, "name" to a.name, "facebookId" to (a.facebookId ?: ""), "isPremium" to a.premium,
            "photo" to a.photo.ifEmpty { null }, "stats" to stats, "achievements" to a.achievements.map { mapOf("id" to it) })
    }

    // ---------------------------------------------------------------- ranking and podium

    /** The weeks with at least three players, newest first, each with its top three (user id, week score). */
    private fun podiums(): List<Pair<Int, List<Pair<Long, Long>>>> = games.groupBy { it.week }.toSortedMap(reverseOrder())
        .map { (week, g) -> week to g.groupBy { it.userId }.map { (id, l) -> id to l.sumOf { it.score } }
            .sortedWith(compareByDescending<Pair<Long, Long>> { it.second }.thenBy { it.first }).take(3) }
        .filter { it.second.size == 3 }

    /** (value, tie-break) of a user for a ranking kind: higher first, then for time trial the shorter time. */
    private fun key(kind: Int, t: Totals) = when (kind) {
        WEEK -> t.scoreWeek to 0L
        TIME -> t.timeBestScore to -t.time
        else -> t.score to 0L
    }

    private val order = compareByDescending<Pair<Long, Long>> { it.first }.thenByDescending { it.second }

    /** lib RankingSimpleUser rows, in ranking order; for time trial "score" is the time and "level" the best score. */
    private fun rows(kind: Int, users: Collection<Account>, facebookFriends: List<String>): List<Map<String, Any?>> {
        val all = users.map { it to totals(it) }.sortedWith(compareBy(order) { key(kind, it.second) })
        return all.mapIndexed { i, (a, t) -> mapOf("id" to a.id, "position" to i + 1, "score" to if (kind == TIME) t.time else key(kind, t).first,
            "level" to t.timeBestScore, "isFacebookFriend" to (a.facebookId != null && a.facebookId in facebookFriends),
            "isPremium" to a.premium, "facebookId" to (a.facebookId ?: ""), "username" to a.name, "name" to a.name, "photo" to a.photo.ifEmpty { null }) }
    }

    /** Top: the first pages; Rest: the caller's neighbours when the caller is below Top; All: everyone. */
    private fun board(rows: List<Map<String, Any?>>, position: Int, top: Int, all: Boolean) = mapOf(
        "Top" to rows.take(top), "Rest" to if (position > top) rows.subList(maxOf(top, position - 2), minOf(position + 1, rows.size)) else emptyList(),
        "All" to if (all) rows else emptyList(), "TotalUsers" to rows.size, "Position" to position)

    private fun ranking(d: JsonObject): Map<String, Any?> {
        val lib = d.has("post_key_page")
        val page = (long(d, if (lib) "post_key_page" else "page") ?: 0).toInt()
        val kind = if (lib) (long(d, "post_key_ranking_type") ?: PODIUM.toLong()).toInt()
            else when (long(d, "rankingType")) { 0L -> ALL; 1L -> WEEK; 3L -> PODIUM; else -> return code(INVALID_DATA) }
        if (kind == PODIUM) {
            val list = podiums()
            val users = list.take((page + 1) * PODIUM_PAGE).map { (week, top) ->
                val places = top.mapIndexed { i, (id, score) ->
                    rows(ALL, listOf(accounts[id] ?: Account(id)), emptyList())[0] + mapOf("position" to i + 1, "score" to score) }
                mapOf("week" to week % 100, "firstPlace" to places[0], "secondPlace" to places[1], "thirdPlace" to places[2])
            }
            return ok(mapOf("podiums" to users, "numberOfPodiums" to list.size))
        }
        if (kind !in listOf(ALL, WEEK, TIME)) return code(INVALID_DATA)
        val id = long(d, if (lib) "post_key_id" else "userId")
        val me = accounts[id]
        val fb = if (lib) d.getAsJsonArray("post_key_ranking_friends")?.map { it.asString } ?: emptyList() else emptyList()
        val global = rows(kind, accounts.values, fb)
        // a caller without a stored account is placed by the score it sends
        val sent = long(d, if (lib) "post_key_score" else "score") ?: 0
        val myKey = me?.let { key(kind, totals(it)) }
            ?: if (kind == TIME) (long(d, "post_key_stats_time_best_score") ?: 0) to -sent else sent to 0L
        val position = if (me != null) global.indexOfFirst { it["id"] == me.id } + 1
            else accounts.values.count { order.compare(key(kind, totals(it)), myKey) < 0 } + 1
        val friends = if (me == null) emptyList() else rows(kind, accounts.values.filter {
            it === me || it.id in me.follows || (it.facebookId != null && it.facebookId in fb) }, fb)
        val friendsPosition = friends.indexOfFirst { it["id"] == me?.id } + 1
        return ok(mapOf("User" to mapOf("ID" to id, "GlobalPosition" to position, "FriendsPosition" to maxOf(friendsPosition, 1),
                "Score" to if (kind == TIME) -myKey.second else myKey.first),
            "Global" to board(global, if (me == null) 0 else position, (page + 1) * PAGE, false),
            "Friends" to board(friends, friendsPosition, FRIENDS_TOP, true)))
    }

    // ---------------------------------------------------------------- the older client

    private fun older(ex: HttpExchange) {
        val form = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1).split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        fun plain(k: String) = form[k]?.let { String(Base64.getMimeDecoder().decode(it), Charsets.UTF_8) }
        val date = plain("stats_id") ?: ""
        val head = sha1("${date}YOUR_KEY$date"); val tail = sha1("${date}YOUR_KEY2$date")
        val f = form.keys.associateWith { k ->
            plain(k)?.takeIf { it.length >= 80 && it.startsWith(head) && it.endsWith(tail) }?.removePrefix(head)?.removeSuffix(tail)?.replace("%20", " ")
        }
        val answer = synchronized(this) {
            older.add(f)
            if (maintenance) null else olderRoute(f, plain("l") ?: "")
        }
        val bytes = Base64.getMimeEncoder().encode(gson.toJson(answer ?: mapOf("CodigoErro" to 0)).toByteArray(Charsets.UTF_8))
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun olderRoute(f: Map<String, String?>, language: String): Any? = when (f["m"]) {
        "enviaUsername" -> {
            val name = f["idu"]?.trim()
            when {
                name.isNullOrEmpty() || f["idp"].isNullOrEmpty() -> null
                accounts.values.any { it.username == name.lowercase() } -> mapOf("CodigoErro" to 2)
                else -> newAccount().apply { username = name.lowercase(); password = f["idp"]; this.name = name }
                    .let { mapOf("CodigoErro" to 1, "ID" to it.id, "Codigo" to it.password) }
            }
        }
        "loginFacebook" -> f["idf"]?.takeIf { it.isNotEmpty() }?.let { fb ->
            val a = accounts.values.firstOrNull { it.facebookId == fb }
                ?: accounts[f["idid"]?.toLongOrNull()]?.takeIf { it.facebookId == null }?.apply { facebookId = fb }
                ?: newAccount().apply { facebookId = fb }
            f["idn"]?.takeIf { it.isNotEmpty() }?.let { a.name = it }
            f["idft"]?.takeIf { it.isNotEmpty() }?.let { a.photo = it }
            if (a.password == null) a.password = sha1("${a.id}${System.nanoTime()}").take(8)
            olderUser(a)
        }
        "redefine" -> accounts[f["idid"]?.toLongOrNull()]?.let { it.password = f["idp"]; mapOf("CodigoErro" to 1, "Codigo" to it.password) }
        "enviaEstatisticas" -> accounts[f["idid"]?.toLongOrNull()]?.let { a ->
            a.money += f["idd"]?.toDoubleOrNull()?.toLong() ?: 0
            f["idcq"]?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.let { a.medals.addAll(it) }
            f["idt"]?.toLongOrNull()?.takeIf { it >= 0 }?.let { a.time = it }
            if (f["idisp"] == "sim") a.premium = "yes"
            olderUser(a)
        }
        "statsOnly", "enviaReport" -> mapOf("CodigoErro" to 1)
        "getVersao" -> listOfNotNull(banks[language]?.let { mapOf("Versao" to it.first) })
        else -> null
    }

    private fun olderUser(a: Account) = mapOf("CodigoErro" to 1, "ID" to a.id, "Username" to a.name, "idFacebook" to (a.facebookId ?: ""),
        "Dinheiro" to a.money, "Conquistas" to a.medals.joinToString(","), "Tempo" to a.time, "Codigo" to a.password,
        "Autorizacao" to "0", "IsPremium" to a.premium, "Foto" to a.photo)

    // ---------------------------------------------------------------- helpers

    private fun ok(data: Any?) = mapOf("errorCode" to SUCCESS, "data" to data)
    private fun code(c: Int) = mapOf<String, Any?>("errorCode" to c)
    private fun value(o: JsonObject?, k: String): JsonElement? = o?.get(k)?.takeIf { !it.isJsonNull }
    private fun str(o: JsonObject?, k: String) = value(o, k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun long(o: JsonObject?, k: String) = try { value(o, k)?.asLong } catch (e: Exception) { null }
    private fun obj(o: JsonObject?, k: String) = value(o, k)?.takeIf { it.isJsonObject }?.asJsonObject
    private fun weekOf(seconds: Long) = Instant.ofEpochSecond(seconds).atZone(ZoneOffset.UTC).toLocalDate()
        .let { it.get(IsoFields.WEEK_BASED_YEAR) * 100 + it.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) }
    private fun sha1(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
