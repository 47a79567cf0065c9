/*
 * Turns build data into JSON with Gson, posts it to the build-data endpoint, and reduces the HTTP
 * outcome to one success flag.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.PostJsonParams

class BuildDataSender(
    private val networkService: NetworkService,
    private val gson: Gson
) {
    fun sendBuildData(buildData: BuildData): Boolean {
        val buildDataJson = gson.toJson(buildData)

        val result = networkService.postJson(PostJsonParams(EmbraceEndpoint.BUILD_DATA, payloadString = buildDataJson))

        // Only Success counts as sent, and Error and Failure both give false, so callers cannot
        // tell them apart.
        return when (result) {
            is HttpCallResult.Success -> true
            is HttpCallResult.Error -> false
            is HttpCallResult.Failure -> false
        }
    }
}
