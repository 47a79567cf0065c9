/*
 * Lets Gradle share one provider across all tasks of a build. The service implements the provider
 * interface by forwarding every call to a lazily built DefaultDependencyInjectionProvider. It
 * releases that provider through tearDown when Gradle closes the service.
 */
package io.embrace.android.gradle.swazzler.di;

import com.google.gson.Gson;

import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.network.NetworkService;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender;

import okhttp3.OkHttpClient;

import org.gradle.api.provider.Property;
import org.gradle.api.services.BuildService;
import org.gradle.api.services.BuildServiceParameters;

/**
 * Build-wide holder of a {@link DefaultDependencyInjectionProvider}, built on first use from the
 * service parameters.
 */
public abstract class DependencyInjectionProviderBuildService
        implements BuildService<DependencyInjectionProviderBuildService.Params>, DependencyInjectionProvider, AutoCloseable {

    /**
     * The host is read only once, when the delegate is first built, so a later change to it is not
     * seen.
     */
    public interface Params extends BuildServiceParameters {
        /**
         * The upload host; absent means the default of {@link Config}.
         */
        Property<String> getSymbolStoreHostUrl();
    }

    private DependencyInjectionProvider delegate;

    /**
     * The method is synchronized because tasks running in parallel may call the service at the
     * same time; without the lock, two delegates could be created.
     */
    private synchronized DependencyInjectionProvider delegate() {
        if (delegate == null) {
            // getOrNull passes null to ConfigParams when no host is set.
            delegate = new DefaultDependencyInjectionProvider(new ConfigParams(getParameters().getSymbolStoreHostUrl().getOrNull()));
        }
        return delegate;
    }

    @Override
    public OkHttpClient getOkHttpClient() {
        return delegate().getOkHttpClient();
    }

    @Override
    public NetworkService getNetworkService() {
        return delegate().getNetworkService();
    }

    @Override
    public Config getConfig() {
        return delegate().getConfig();
    }

    @Override
    public Gson getGson() {
        return delegate().getGson();
    }

    @Override
    public BuildDataSender getBuildDataSender() {
        return delegate().getBuildDataSender();
    }

    @Override
    public void tearDown() {
        // On a service that was never used, this first builds the delegate and then tears it down.
        delegate().tearDown();
    }

    @Override
    public void close() {
        // Gradle calls close when it disposes of the service, because the service is
        // AutoCloseable.
        tearDown();
    }
}
