/*
 * Retrofit converter factory that builds Gson-backed converters for any type. Responses are read
 * through the type's adapter straight from the body's character stream. Requests are serialized by
 * Gson and then parsed again as a JSONObject for rewriting: "token" is dropped, a "timestamp" of
 * "-" is added when absent, a nested "data" object is replaced by its Base64 text, and a
 * "checksum" derived from that text is attached. If any rewrite step throws, the plain Gson output
 * is sent instead. Both converters get their adapters from the one Gson instance the factory
 * holds.
 */
package pt.synotor.api.utils

import android.util.Base64

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader

import java.io.OutputStreamWriter
import java.lang.reflect.Type
import java.nio.charset.Charset

import kotlin.io.use

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import okio.Buffer

import pt.synotor.api.apis.GlobalAPI
import org.json.JSONObject

import retrofit2.Converter
import retrofit2.Retrofit

class SynoTorConverterFactory private constructor(
    private val gson: Gson?
) : Converter.Factory() {

    /**
     * A null Gson is rejected here at construction, so the gson!! calls in the converter methods
     * cannot fail.
     */
    init {
        if (gson == null) {
            throw NullPointerException("gson == null")
        }
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>?,
        methodAnnotations: Array<out Annotation>?,
        retrofit: Retrofit?
    ): Converter<*, RequestBody> {
        val adapter = gson!!.getAdapter(TypeToken.get(type))
        return GsonRequestBodyConverter(gson, adapter)
    }

    companion object {
        @JvmOverloads
        fun create(gson: Gson = Gson()): SynoTorConverterFactory =
            SynoTorConverterFactory(gson)
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>?,
        retrofit: Retrofit?
    ): Converter<ResponseBody, *> {
        val adapter = gson!!.getAdapter(TypeToken.get(type))
        return GsonResponseBodyConverter(adapter)
    }

    class GsonRequestBodyConverter<T>(
        private val gson: Gson,
        private val adapter: TypeAdapter<T>
    ) : Converter<T, RequestBody> {

        companion object {
            private val MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8")
            private val UTF_8 = Charset.forName("UTF-8")
        }

        override fun convert(value: T): RequestBody {
            val buffer = Buffer()
            val writer = OutputStreamWriter(buffer.outputStream(), UTF_8)
            val jsonWriter = gson.newJsonWriter(writer)
            adapter.write(jsonWriter, value)
            // Closing the JsonWriter flushes the OutputStreamWriter into the buffer; before that
            // the buffer may still lack the end of the JSON.
            jsonWriter.close()

            try {
                // This reads a clone, so the original buffer keeps the untouched Gson output for
                // the fallback below. A top-level value that is not a JSON object makes this
                // throw.
                val json = JSONObject(buffer.clone().readUtf8())

                var checksum = ""

                if (json.has("token")) {
                    json.remove("token")
                }

                if (!json.has("timestamp")) {
                    json.put("timestamp", "-")
                }

                // For example, {"data":{"a":1}} becomes {"data":"eyJhIjoxfQ=="}. If "data" holds
                // something other than an object, getJSONObject throws and the fallback is used.
                if (json.has("data") && json["data"] != null) {
                    val txtBase64 =
                        json.getJSONObject("data").toString().toByteArray(charset("UTF-8"))
                    val data = Base64.encodeToString(txtBase64, Base64.NO_WRAP)
                    json.put("data", data)

                    // The checksum is taken over the Base64 text, not the raw object. It stays
                    // empty when there is no "data", and a null hash throws here, which leads to
                    // the fallback.
                    checksum = GlobalAPI.createHash(data, true)!!
                }

                json.put("checksum", checksum)

                val resultFinal = json.toString().replace("\\\"", "\"")

                val buffer2 = Buffer()
                val writer2 = OutputStreamWriter(buffer2.outputStream(), UTF_8)
                writer2.write(resultFinal)
                writer2.close()

                return RequestBody.create(MEDIA_TYPE, buffer2.readByteString())
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // Fallback path: sends the unmodified Gson output whenever the rewrite above threw.
            return RequestBody.create(MEDIA_TYPE, buffer.readByteString())
        }

    }

    class GsonResponseBodyConverter<T>(
        private val adapter: TypeAdapter<T>
    ) : Converter<ResponseBody, T> {
        /**
         * use closes the response body after the adapter has read it, even if reading throws.
         */
        override fun convert(value: ResponseBody) = value.use { adapter.read(JsonReader(it.charStream())) }
    }
}
