/*
 * Makes the app's question-related server calls: a version check, a streamed database download,
 * issue reports and stats syncs. Each public method wraps a payload in a PostObject with the
 * current time, language and app name. It sends the payload with the API key through the Retrofit
 * interface below and blocks on execute(). It logs elapsed times and turns any exception into null
 * or false. version and report also refresh the inherited isOnMaintenance flag, and callers reach
 * the single instance through api().
 */
package pt.synotor.api.apis

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.ResponseBody
import pt.synotor.api.enums.ErrorCode
import pt.synotor.api.interfaces.APIProviderQuestions
import pt.synotor.api.interfaces.APIProviderUser
import pt.synotor.api.nodes.post.PostObject
import pt.synotor.api.nodes.report.ReportObject
import pt.synotor.api.nodes.report.ReportPostObject
import pt.synotor.api.nodes.stats.QuestionReviewPostObject
import pt.synotor.api.nodes.stats.QuestionStatsLikesPostObject
import pt.synotor.api.nodes.stats.QuestionStatsObject
import pt.synotor.api.nodes.version.UpdateDBPostObject
import pt.synotor.api.nodes.version.VersionData
import pt.synotor.api.nodes.version.VersionObject
import pt.synotor.api.nodes.version.VersionPostObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

class QuestionAPI : GlobalAPI("questions", QuestionAPI.APIEndPointInterface::class.java) {

    companion object {
        /**
         * Created lazily by init() on the first api() call and reused afterwards.
         */
        private var instance: QuestionAPI? = null
        fun api(): QuestionAPI { if (instance == null) { init() }; return instance!! }
        private fun init() { if (instance == null) { instance = QuestionAPI() } }
    }

    /**
     * Returns the server's VersionData only when the HTTP call succeeds and the body's error code
     * is SUCCESS; any other code, HTTP failure or exception gives null. The user id is sent only
     * when the provider is an APIProviderUser, otherwise null.
     */
    fun version(extraData:String = ""): VersionData? {
        try {
            val currentTime = System.currentTimeMillis()
            log("Node: version")
            // Time1 is taken just after currentTime, so it is near zero; Time2 covers building the
            // call and Time3 the network round trip.
            log("Time1: ${System.currentTimeMillis() - currentTime}")

            val call = apiService().version(apiKey(), PostObject(currentTime,
                language(), VersionPostObject(language(), (apiProvider as? APIProviderUser)?.userId, extraData), appName()))
            log("Time2: ${System.currentTimeMillis() - currentTime}")

            val response = call.execute()
            log("Time3: ${System.currentTimeMillis() - currentTime}")

            // True only for a successful HTTP response carrying the MAINTENANCE code; any other
            // code or an HTTP failure sets it false, while an exception thrown earlier leaves it
            // unchanged.
            isOnMaintenance = response.isSuccessful && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
            if (response.isSuccessful && response.body()!!.errorCode == ErrorCode.SUCCESS.value()) { return response.body()!!.data }

        } catch (e: Exception) { e.printStackTrace() }
        return null
    }

    // Streams the database into a temporary file, then replaces the given file with it
    fun updateDatabase(database:File, task: CoroutineScope): Boolean {
        val currentTime = System.currentTimeMillis()
        var outputStream: FileOutputStream? = null
        // Becomes true only if the downloaded temp file was renamed onto the database path.
        var sucess = false
        try {
            log("Node: update-database")
            log("Time1: ${System.currentTimeMillis() - currentTime}")

            val call = apiService().updateDB(apiKey(), PostObject(currentTime,
                language(), UpdateDBPostObject(language()), appName()))
            log("Time2: ${System.currentTimeMillis() - currentTime}")

            val response = call.execute()
            log("Time3: ${System.currentTimeMillis() - currentTime}")

            if (response.isSuccessful) {
                try {
                    // The endpoint is marked @Streaming, so the body is read chunk by chunk here
                    // instead of being held in memory.
                    val input = response.body()!!.source()
                    val outputFile = File(database.absolutePath+"_temp")
                    outputStream = FileOutputStream(outputFile)
                    // Copies in chunks of up to 4096 bytes; a 10,000-byte body takes at least
                    // three reads (4096, 4096, 1808) before read returns -1.
                    val buffer = ByteArray(4*1024)
                    var read = input.read(buffer)
                    while (read != -1) {
                        // The scope is checked before each chunk is written; on cancellation both
                        // streams are closed and false is returned before the database file is
                        // touched.
                        if  (!task.isActive) { input.close(); outputStream.close(); return false }
                        outputStream.write(buffer, 0, read)
                        read = input.read(buffer)
                    }
                    input.close()

                    // Delete and rename results are logged; success follows the rename.
                    val deleted = database.delete()
                    val renamed = outputFile.renameTo(database)
                    log("Deleted: ${if (deleted) "TRUE" else "FALSE"} -- Renamed: ${if (renamed) "TRUE" else "FALSE"}")

                    sucess = renamed

                } catch (e: Exception) { e.printStackTrace(); sucess = false; try { response.body()?.close() } catch (e: Exception) { e.printStackTrace() } }
                // Closes the output stream on both the success and error paths; the cancellation
                // path has already closed it and returned.
                if (outputStream != null) { try { outputStream.close() } catch (e: IOException) { e.printStackTrace() } }
                log("Time4: ${System.currentTimeMillis() - currentTime}")
                return sucess
            }
            // A non-2xx response returns false without reading the body.
            return false

        } catch (e: Exception) { e.printStackTrace() }
        return false
    }

    /**
     * Sends the chosen report types and comment for one question, along with its database name and
     * version. Returns true only for the SUCCESS code, and it refreshes isOnMaintenance like
     * version does.
     */
    fun report(types:ArrayList<Int>, comment:String, questionId:Long, questionDB:String, version:Long): Boolean {
        try {
            val currentTime = System.currentTimeMillis()
            log("Node: report")
            log("Time1: ${System.currentTimeMillis() - currentTime}")

            val call = apiService().report(apiKey(), PostObject(currentTime, language(),
                ReportPostObject(
                    language(),
                    questionId,
                    questionDB,
                    version,
                    comment,
                    types), appName()))
            log("Time2: ${System.currentTimeMillis() - currentTime}")

            val response = call.execute()
            log("Time3: ${System.currentTimeMillis() - currentTime}")

            isOnMaintenance = response.isSuccessful && response.body()!!.errorCode == ErrorCode.MAINTENANCE.value()
            if (response.isSuccessful && response.body()!!.errorCode == ErrorCode.SUCCESS.value()) { return true }

        } catch (e: Exception) { e.printStackTrace() }
        return false
    }

    /**
     * Posts the ratings to the question-stats endpoint, not the review one, and leaves
     * isOnMaintenance unchanged.
     */
    fun review(): Boolean {
        try {
            val currentTime = System.currentTimeMillis()
            log("Node: questionStats")
            log("Time1: ${System.currentTimeMillis() - currentTime}")

            val call = apiService().questionStats(apiKey(), PostObject(currentTime,
                language(), QuestionReviewPostObject(language(), (apiProvider as APIProviderQuestions).questionRatings(),
                    { (apiProvider as APIProviderQuestions).getQuestion(it) }), appName()))
            log("Time2: ${System.currentTimeMillis() - currentTime}")

            val response = call.execute()
            log("Time3: ${System.currentTimeMillis() - currentTime}")

            if (response.isSuccessful && response.body()!!.errorCode == ErrorCode.SUCCESS.value()) { return true }

        } catch (e: Exception) { e.printStackTrace() }
        return false
    }

    /**
     * Same endpoint as review, but the payload carries the provider's stats as well as its
     * ratings.
     */
    fun syncQuestionStats(): Boolean {
        try {
            val currentTime = System.currentTimeMillis()
            log("Node: questionStats")
            log("Time1: ${System.currentTimeMillis() - currentTime}")

            val call = apiService().questionStats(apiKey(), PostObject(currentTime,
                language(), QuestionStatsLikesPostObject(language(), (apiProvider as APIProviderQuestions).questionStats(),
                (apiProvider as APIProviderQuestions).questionRatings(), { (apiProvider as APIProviderQuestions).getQuestion(it) }), appName()))
            log("Time2: ${System.currentTimeMillis() - currentTime}")

            val response = call.execute()
            log("Time3: ${System.currentTimeMillis() - currentTime}")

            if (response.isSuccessful && response.body()!!.errorCode == ErrorCode.SUCCESS.value()) { return true }

        } catch (e: Exception) { e.printStackTrace() }
        return false
    }

    /**
     * Every path fixes platform=Android in its query, and Retrofit appends the key parameter after
     * it.
     */
    interface APIEndPointInterface {
        @POST("version?platform=Android")
        fun version(@Query("key") key:String, @Body requestBody: PostObject<Any>): Call<VersionObject>

        @Streaming
        @POST("update-database?platform=Android")
        fun updateDB(@Query("key") key:String, @Body requestBody: PostObject<Any>): Call<ResponseBody>

        @POST("report?platform=Android")
        fun report(@Query("key") key:String, @Body requestBody: PostObject<Any>): Call<ReportObject>

        @POST("question-stats?platform=Android")
        fun questionStats(@Query("key") key:String, @Body requestBody: PostObject<Any>): Call<QuestionStatsObject>

        @POST("review?platform=Android")
        fun review(@Query("key") key:String, @Body requestBody: PostObject<Any>): Call<ReportObject>
    }
    /**
     * The cast assumes the inherited API_SERVICE implements this interface, whose class was handed
     * to the superclass constructor.
     */
    private fun apiService(): APIEndPointInterface { return API_SERVICE as APIEndPointInterface }
}
