/*
 * The contract for one source of the plugin's shared HTTP, configuration, JSON and reporting
 * objects. Implementations build these objects and release them again in tearDown.
 */
package io.embrace.android.gradle.swazzler.di;

import com.google.gson.Gson;

import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.network.NetworkService;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender;

import okhttp3.OkHttpClient;

/**
 * Hands out the objects the plugin's tasks and services share.
 */
public interface DependencyInjectionProvider {
    OkHttpClient getOkHttpClient();

    NetworkService getNetworkService();

    Config getConfig();

    Gson getGson();

    BuildDataSender getBuildDataSender();

    /**
     * Called from the build service's close, so whatever the getters created can be released.
     */
    void tearDown();
}
