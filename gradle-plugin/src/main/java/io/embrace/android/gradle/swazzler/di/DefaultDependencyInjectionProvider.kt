/*
 * Lazily builds and caches the plugin's shared collaborators: HTTP clients, network services,
 * Gson, Config and the build data sender. Constructor params are indexed by their class, which
 * lets Config pick up a ConfigParams override of the symbol store host. Each getter resolves its
 * dependency chain on first use. For example, the build data sender pulls in the muted network
 * service, the quick client derived from the base client, Config and Gson. tearDown releases
 * nothing.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.getBaseUrl
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Default dependency injection provider.
 */
open class DefaultDependencyInjectionProvider(
    vararg params: DependencyInjectionParams
) : DependencyInjectionProvider {
    private val logger = Logger.newLogger(DefaultDependencyInjectionProvider::class.java)

    /**
     * This is the base client. The quick client is derived from it, so overriding
     * initializeOkHttpClient changes both.
     */
    private val _okhttpClient by lazy { initializeOkHttpClient() }

    private val _okHttpClientQuickResponsive: OkHttpClient by lazy { initializeOkHttpClientQuickResponsive() }

    private val _buildDataSender: BuildDataSender by lazy { initializeBuildDataSender() }

    /**
     * Only the build data sender uses this service. It runs on the quick client and is created
     * with muteLogs set to true.
     */
    private val _networkServiceLogMuted: NetworkService by lazy { initializeNetworkService(_okHttpClientQuickResponsive, _config, muteLogs = true) }

    private val _networkService: NetworkService by lazy { initializeNetworkService(_okhttpClient, _config, false) }

    private val _gson by lazy { initializeGson() }

    private val _config by lazy { initializeConfig() }

    /**
     * This map is filled eagerly at construction. The lazy values above only read it when first
     * accessed, so declaring it last works.
     */
    private val _paramsMap: Map<String, DependencyInjectionParams> = initializeParameters(*params)

    override fun getOkHttpClient(): OkHttpClient {
        return _okhttpClient
    }

    override fun getNetworkService(): NetworkService {
        return _networkService
    }

    override fun getConfig(): Config {
        return _config
    }

    override fun getGson(): Gson {
        return _gson
    }

    override fun getBuildDataSender(): BuildDataSender {
        return _buildDataSender
    }

    @VisibleForTesting
    protected open fun initializeOkHttpClient(): OkHttpClient {
        return OkHttpClient()
            .newBuilder()
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    private fun initializeGson() = Gson()

    @VisibleForTesting
    protected fun initializeConfig(): Config {
        logger.debug("Initializing Config")

        // Keys are KClass.toString() values, so this lookup must use the same form as
        // initializeParameters. A missing entry falls back to a default Config.
        val configParams = _paramsMap[ConfigParams::class.toString()]
        return when {
            configParams == null -> Config()
            else -> {
                configParams as ConfigParams
                logger.debug("Replacing host with:" + configParams)
                Config(configParams.symbolStoreHostUrl)
            }
        }
    }

    @VisibleForTesting
    protected fun initializeParameters(vararg params: DependencyInjectionParams): Map<String, DependencyInjectionParams> {
        val paramsMap: MutableMap<String, DependencyInjectionParams> = mutableMapOf()
        for (param in params) {
            // Params of the same class overwrite each other, so only the last one passed is kept.
            paramsMap[param::class.toString()] = param
        }
        return paramsMap
    }

    @VisibleForTesting
    protected fun initializeBuildDataSender(): BuildDataSender {
        // Using the muted service on the quick client keeps build reporting calls within the 3000
        // ms call timeout.
        return BuildDataSender(_networkServiceLogMuted, _gson)
    }

    @VisibleForTesting
    protected fun initializeNetworkService(
        okHttpClient: OkHttpClient,
        configuration: Config,
        muteLogs: Boolean = false
    ): OkHttpNetworkService {
        // getBaseUrl turns the host override, or null when there is none, into the base URL.
        return OkHttpNetworkService(
            okHttpClient,
            getBaseUrl(configuration.symbolStoreHostUrl),
            muteLogs
        )
    }

    @VisibleForTesting
    protected fun initializeOkHttpClientQuickResponsive(): OkHttpClient {
        // newBuilder keeps the base client's 120-second write timeout and adds a 3000 ms limit on
        // the whole call.
        return _okhttpClient.newBuilder()
            .callTimeout(Duration.ofMillis(3000))
            .build()
    }

    override fun tearDown() {
        // no-op
    }
}
