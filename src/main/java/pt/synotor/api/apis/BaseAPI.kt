/*
 * Downloads a remote file to local storage through a Retrofit service whose base URL and HTTP
 * client come from GlobalAPI. One shared BaseAPI is reached through api(). downloadFile runs a
 * blocking request and copies the body into a sibling "_temp" file chunk by chunk while the given
 * coroutine scope stays active. When the copy finishes, the temp file replaces the target.
 * Failures are reported as false rather than thrown.
 */
package pt.synotor.api.apis

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.ResponseBody
import okio.BufferedSource
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Passes an empty endpoint, so the base URL built by GlobalAPI has an empty segment before the
 * version.
 */
class BaseAPI : GlobalAPI("", BaseAPI.APIEndPointInterface::class.java) {

    interface APIEndPointInterface {
        @Streaming @GET
        fun downloadFile(@Url url: String): Call<ResponseBody>
    }

    private fun apiService(): APIEndPointInterface {
        return super.API_SERVICE as APIEndPointInterface
    }

    companion object {
        private var instance: BaseAPI? = null
        private fun init() {
            if (instance == null) {
                instance = BaseAPI()
            }
        }

        /**
         * Creates the instance on first call and returns the same one afterwards. Constructing it
         * reads GlobalAPI.apiProvider, which must already be assigned.
         */
        fun api(): BaseAPI {
            if (instance == null) {
                init()
            }
            return instance!!
        }


    }

    fun downloadFile(url: String, innerFile: File, task: CoroutineScope): Boolean {
        val startTime = System.currentTimeMillis()
        try {
            log("Node: download-file")
            log("Time1: " + (System.currentTimeMillis() - startTime))
            val call = apiService().downloadFile(url)
            log("Time2: " + (System.currentTimeMillis() - startTime))

            // Blocks the calling thread until the response arrives. The scope is only polled for
            // cancellation and does not run the call.
            val response = call.execute()
            log("Time3: " + (System.currentTimeMillis() - startTime))

            // A non-2xx status returns false without touching innerFile.
            if (!response.isSuccessful) {
                return false// Response is not successful
            }
            var bufferedSource: BufferedSource? = null

            var fileOutputStream: FileOutputStream? = null
            var res: Boolean

            try {
                // A missing body throws here and is caught below, giving false.
                bufferedSource = response.body()!!.source()

                // Writing to a separate file keeps an existing innerFile intact until the whole
                // body has been received.
                val tempFile = File(innerFile.absolutePath + "_temp")

                fileOutputStream = FileOutputStream(tempFile)

                val buffer = ByteArray(4096)
                var size = bufferedSource.read(buffer)
                while (size != -1) {
                    // Checked before each 4096-byte write, so cancellation stops the copy within
                    // one chunk and leaves innerFile unchanged.
                    if (!task.isActive) {
                        bufferedSource.close()
                        fileOutputStream.close()
                        return false
                    }

                    fileOutputStream.write(buffer, 0, size)
                    size = bufferedSource.read(buffer)
                }

                bufferedSource.close()

                // Everything completed ok

                // Delete actual file
                val deleted =  innerFile.delete()
                // rename temp file to innerFile
                val renamed = tempFile.renameTo(innerFile)
                // innerFile is deleted before the rename because File.renameTo may fail when the
                // destination exists. Both outcomes are logged; the result follows the rename.
                log("Deleted: " + (if(!deleted) "FALSE" else "TRUE") + " -- Renamed: " + (if(!renamed) "FALSE" else "TRUE"))
                res = renamed

            } catch (e: Exception) {
                e.printStackTrace()
                res = false// Error when saving file
            }

            // This closes the output stream and the source after both the success path and the exception path.
            // The cancel return above closes it itself.
            try{
                // fileOutputStream is still null here when the temp file could not be opened.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                try {
                    bufferedSource?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                log("Time4: " + (System.currentTimeMillis() - startTime))
                return res
            } catch (e: Exception) {
                e.printStackTrace()
                return false// Error when closing the output stream.
            }
        } catch (e: Exception) {
            // Covers failures thrown by execute itself, such as network I/O errors.
            e.printStackTrace()
            return false
        }
    }
}
