/*
 * Implemented by OkHttpNetworkService; callers get back an HttpCallResult.
 */
package io.embrace.android.gradle.swazzler.network

/**
 * Calls the upload service.
 */
interface NetworkService {
    fun postJson(params: PostJsonParams): HttpCallResult
}
