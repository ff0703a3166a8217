/*
 * Builds a Retrofit service for each API subclass instance, on top of one OkHttp client shared by
 * all of them. Settings come from a global APIProvider, which must be assigned before any subclass
 * is constructed or anything is logged. The client's interceptor logs request bodies and, for
 * responses from one host, unwraps a payload. A Base64 "data" field is checked against its SHA-256
 * "checksum" and replaced by the decoded JSON, or by an error-code object when the check fails.
 * log is silent unless the provider reports debug mode.
 */
package pt.synotor.api.apis

import android.util.Base64
import android.util.Log
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import pt.synotor.api.enums.ErrorCode
import pt.synotor.api.interfaces.APIProvider
import org.json.JSONObject
import pt.synotor.api.utils.Utils
import pt.synotor.api.utils.SynoTorConverterFactory
import retrofit2.Retrofit

abstract class GlobalAPI constructor(endPoint: String = "", apiInterface: Class<*>) {

    /**
     * Read from the provider at construction. With the empty endPoint that BaseAPI passes, the URL
     * has two slashes before the version. It always ends in "/", which Retrofit requires of a base
     * URL.
     */
    private val baseUrl = "${GlobalAPI.url()}/$endPoint/${GlobalAPI.version()}/"

    /**
     * Built per instance with the shared CLIENT; callers cast it back to the interface class they
     * passed in.
     */
    val API_SERVICE: Any = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(SynoTorConverterFactory.create())
            .client(CLIENT)
            .build().create(apiInterface)

    companion object {

        const val API_PLATFORM = "Android"

        lateinit var apiProvider: APIProvider

        var isOnMaintenance = false

        val CLIENT: OkHttpClient = OkHttpClient
                .Builder()
                .addInterceptor({ chain ->
                    val builder = chain.request()

                    // Requests without a body pass through untouched, so a GET's response is
                    // neither logged nor rewritten.
                    if (builder.body() == null) {
                        chain.proceed(builder) // no changes

                    } else {
                        val buffer = Buffer()
                        // Copies the body into a buffer so it can be read as text for logging; the
                        // request itself is sent unchanged.
                        builder.body()!!.writeTo(buffer)

                        // this string has the request body data, log it
                        val conjArr = buffer.readUtf8()
                        try {
                            // A body that is not a JSON object throws here; the trace is printed
                            // and the request still proceeds.
                            val json = JSONObject(conjArr)
                            log("Request: $json")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        log("URL: " + builder.url().uri())

                        val response = chain.proceed(builder)

                        // Responses on paths containing "update-database", and from any other
                        // host, are returned as received.
                        val path = builder.url().url().path
                        if (path.contains("update-database", false)) {
                            return@addInterceptor response // no changes
                        }

                        val host = builder.url().host()
                        if (!host.contains("api.lottery-service.example", false)) {
                            return@addInterceptor response // no changes
                        }

                        try {
                            val responseStr = response.body()!!.string()
                            if (!Utils.isEmpty(responseStr)) {
                                try {
                                    log(responseStr)

                                    // parse the response json
                                    var newJson = JSONObject(responseStr)


                                    // getString throws when "data" is missing, which lands in the
                                    // catch below and returns the original response.
                                    val jsonResString = newJson.getString("data")
                                    if(jsonResString != null && !Utils.isEmpty(jsonResString)) {
                                        val checksum = newJson.getString("checksum")
                                        // For a body {"data":"<base64>","checksum":"<hex>"}, the
                                        // SHA-256 is taken over the Base64 text itself, not the
                                        // decoded bytes. On a match the JSON is replaced by the
                                        // decoded content.
                                        if(checkHash(jsonResString, checksum))
                                            newJson = JSONObject(String(Base64.decode(jsonResString.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP), Charsets.UTF_8))
                                        else
                                            newJson = JSONObject("{\"errorCode\":" + ErrorCode.GENERAL_ERROR.value() + "}")
                                    }

                                    log("Response: " +newJson  + ")")

                                    val bodyRes = ResponseBody.create(
                                            response.body()!!.contentType(),
                                            newJson.toString()
                                    )

                                    return@addInterceptor response.newBuilder()
                                            .body(bodyRes).build()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    log("R-$responseStr")
                                    return@addInterceptor response
                                }
                            } else {
                                return@addInterceptor response
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()

                            return@addInterceptor response // no changes
                        }
                    }
                })
                .build()

        // Compares lowercase hex, so a checksum sent in uppercase still matches. Any exception,
        // including a null hash from createHash, yields false.
        private fun checkHash(str : String, receivedHash : String): Boolean{
            try {
                val hashSha256 = createHash(str, true)!!.toLowerCase(Locale.ENGLISH) + " == " + receivedHash.toLowerCase(Locale.ENGLISH)
                log(hashSha256)

                return createHash(str, true)!!.toLowerCase(Locale.ENGLISH) == receivedHash.toLowerCase(Locale.ENGLISH)
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }

        // plain=true hashes the UTF-8 bytes of json; plain=false hashes their Base64 encoding
        // instead.
        internal fun createHash(json: String, plain : Boolean): String? {
            try {
                log("B: $json")
                var dataB = if(plain) json.toByteArray(Charset.forName("UTF-8")) else Base64.encode(json.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                var instance = MessageDigest.getInstance("SHA-256")
                instance.reset()
                var digest = instance.digest(dataB)
                // BigInteger(1, digest) reads the bytes as a positive number. The width of 64 (32
                // digest bytes times two) zero-pads it, so a digest with leading zero bytes still
                // gives 64 hex digits.
                return String.format("%0" + (digest.size*2) + "X", BigInteger(1, digest)).toLowerCase(Locale.ENGLISH)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        }

        fun log(message: String) {
            if (!GlobalAPI.apiProvider.isDebug())
                return

            // Splits long messages into 4000-character parts. For length 9000, chunkCount is 2,
            // and parts 0, 1 and 2 cover characters 0-4000, 4000-8000 and 8000-9000.
            if (message.length > 4000) {
                val chunkCount = message.length / 4000     // integer division
                for (i in 0..chunkCount) {
                    val max = 4000 * (i + 1)
                    if (max >= message.length) {
                        Log.v("API", "Part " + i + " of " + chunkCount + ": " + message.substring(4000 * i))
                    } else {
                        Log.v("API", "Part " + i + " of " + chunkCount + ": " + message.substring(4000 * i, max))
                    }
                }
            } else {
                // Messages of up to 4000 characters go out at error level, while the split parts
                // above use verbose.
                Log.e("API", message)
            }
        }

        // This accessor and the ones below read the provider on every call, so each throws if the
        // lateinit apiProvider has not been assigned.
        fun apiKey(): String {
            return GlobalAPI.apiProvider.apiKey
        }

        fun appName(): String {
            return GlobalAPI.apiProvider.apiAppName
        }

        fun appPackage(): String {
            return GlobalAPI.apiProvider.appPackage
        }

        fun appVersion(): String? {
            return GlobalAPI.apiProvider.appVersion
        }

        fun language(): String {
            return GlobalAPI.apiProvider.language
        }


        fun url():String{
            return GlobalAPI.apiProvider.apiUrl
        }

        fun version():String{
            return GlobalAPI.apiProvider.apiVersion
        }
    }
}
