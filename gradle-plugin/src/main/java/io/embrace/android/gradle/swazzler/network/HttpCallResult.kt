/*
 * OkHttpNetworkService returns one of these for every post instead of throwing, so callers branch
 * on the subtype.
 */
package io.embrace.android.gradle.swazzler.network

/**
 * The outcome of a call: a 2xx answer, another status, or no answer at all.
 */
sealed class HttpCallResult {
    data class Success(val code: Int, val body: String?) : HttpCallResult()

    data class Error(val code: Int, val body: String?) : HttpCallResult()

    data class Failure(val exception: Exception) : HttpCallResult()
}
