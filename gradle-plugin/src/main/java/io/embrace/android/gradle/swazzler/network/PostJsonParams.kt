package io.embrace.android.gradle.swazzler.network

/**
 * A JSON body to post to [endpoint].
 */
data class PostJsonParams(
    val endpoint: EmbraceEndpoint,
    val payloadString: String
)
