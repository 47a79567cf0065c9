/*
 * Sends JSON posts with a shared OkHttp client and maps each outcome to an HttpCallResult: a 2xx
 * status gives Success, any other status gives Error, and an IOException gives Failure. Error and
 * Failure both go through report, which picks the log level from muteLogs.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Logger
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts to [baseUrl] plus the endpoint path. With [muteLogs] failures are only logged at debug
 * level, so a call made at the end of the build does not disturb its output.
 */
class OkHttpNetworkService(
    private val okHttpClient: OkHttpClient,
    private val baseUrl: String,
    private val muteLogs: Boolean
) : NetworkService {

    private val logger = Logger.newLogger(OkHttpNetworkService::class.java)

    override fun postJson(params: PostJsonParams): HttpCallResult {
        val url = baseUrl + params.endpoint.url
        val request = Request.Builder()
            .url(url)
            .post(params.payloadString.toRequestBody(JSON))
            .build()
        return try {
            // use closes the response, and with it the body, on every path, including a thrown
            // exception.
            okHttpClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                // isSuccessful is OkHttp's check for a 200–299 status.
                if (response.isSuccessful) {
                    HttpCallResult.Success(response.code, body)
                } else {
                    report("Call to $url returned status ${response.code}: $body", null)
                    HttpCallResult.Error(response.code, body)
                }
            }
        } catch (e: IOException) {
            report("Call to $url failed", e)
            HttpCallResult.Failure(e)
        }
    }

    private fun report(message: String, e: Exception?) {
        // Muted callers still get the status and the body in the returned result; only the log
        // level changes.
        if (muteLogs) {
            logger.debug(message)
        } else {
            logger.error(message, e)
        }
    }

    private companion object {
        /**
         * Built once and reused for every post; the charset is stated to match the UTF-8 body.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
