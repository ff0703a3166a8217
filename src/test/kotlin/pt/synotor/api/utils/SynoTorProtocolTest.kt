/*
 * Tests of the request and response format against a local JDK HttpServer. Requests carry their
 * payload as base64 text with a SHA-256 hex checksum of that text. Answers are read only when
 * their checksum matches. The server and its two fields are static and shared by both tests:
 * answer is set before a call and sent for every path, and received keeps the body of the last
 * request.
 */
package pt.synotor.api.utils

import android.util.Base64
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import okhttp3.RequestBody
import okio.Buffer
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import pt.synotor.api.apis.GlobalAPI
import pt.synotor.api.apis.QuestionAPI
import pt.synotor.api.interfaces.APIProvider
import pt.synotor.api.nodes.post.PostObject
import pt.synotor.api.nodes.version.VersionPostObject
import retrofit2.Converter

/** The request packing of SynoTorConverterFactory and the response check of GlobalAPI's client. */
class SynoTorProtocolTest {

    /**
     * These members are static, as the class-level setup and teardown need.
     */
    companion object {
        private lateinit var server: HttpServer
        private var answer = ""
        private var received = ""

        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 lets the system pick a free port, and backlog 0 takes the default.
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            // The root context handles every path.
            server.createContext("/") { ex ->
                received = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val bytes = answer.toByteArray()
                // The length is sent up front, then the body stream is closed by use.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            // the client only unwraps answers from the API host; src/test/resources/api-hosts maps it to this machine
            GlobalAPI.apiProvider = object : APIProvider {
                override fun isDebug() = false
                override fun getApiKey() = "key"
                override fun getApiAppName() = "app"
                override fun getAppPackage() = "pkg"
                override fun getAppVersion() = "1"
                override fun getLanguage() = "en"
                // The URL uses the port the server actually got.
                override fun getApiUrl() = "http://api.lottery-service.example:${server.address.port}"
                override fun getApiVersion() = "v1"
            }
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop(0)

        /**
         * This gives lowercase hex with two digits per byte, so a byte of 10 becomes "0a", and the
         * whole result is 64 characters.
         */
        private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    @Test
    fun requestDataGoesAsBase64WithTheHashOfThatText() {
        // The anonymous TypeToken keeps the generic argument that the converter is asked for.
        val type = object : TypeToken<PostObject<VersionPostObject>>() {}.type
        @Suppress("UNCHECKED_CAST")
        val converter = SynoTorConverterFactory.create().requestBodyConverter(type, arrayOf(), arrayOf(), null)
            as Converter<PostObject<VersionPostObject>, RequestBody>
        val buffer = Buffer()
        // 5L is the timestamp, checked below.
        converter.convert(PostObject(5L, "en", VersionPostObject("en", 7L, "x"), "app"))!!.writeTo(buffer)

        val json = JSONObject(buffer.readUtf8())
        val data = json.getString("data")
        // The checksum covers the base64 text, not the decoded JSON.
        assertEquals(sha256(data), json.getString("checksum"))
        // Decoding data must give the inner object with its fields.
        val inner = JSONObject(String(Base64.decode(data, Base64.NO_WRAP)))
        assertEquals(7L, inner.getLong("id"))
        assertEquals("x", inner.getString("extraData"))
        assertEquals(5L, json.getLong("timestamp"))
    }

    @Test
    fun answerIsReadOnlyWhenItsChecksumMatches() {
        val payload = Base64.encodeToString("{\"errorCode\":0,\"data\":{\"version\":170}}".toByteArray(), Base64.NO_WRAP)

        // The checksum is sent in uppercase, so a match must not depend on letter case.
        answer = "{\"data\":\"$payload\",\"checksum\":\"${sha256(payload).uppercase()}\"}"
        assertEquals(170, QuestionAPI.api().version()!!.version)
        // The request the client sent for this call must also carry a matching checksum.
        assertEquals(sha256(JSONObject(received).getString("data")), JSONObject(received).getString("checksum"))

        // Here the checksum is of different text, so the answer must be refused and version()
        // returns null.
        answer = "{\"data\":\"$payload\",\"checksum\":\"${sha256(payload + "x")}\"}"
        assertNull(QuestionAPI.api().version())
    }
}
