/*
 * Network settings block that owns a single DomainsExtension. Both domains overloads, one for a
 * Groovy closure and one for a Gradle Action, configure that same instance. getDomains reads the
 * entries it has collected, and a failure while creating the domains extension is wrapped in an
 * ExtensionException.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import groovy.lang.Closure;

import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.util.ConfigureUtil;

public class NetworkExtension {

    private DomainsExtension domains;
    private Integer defaultCaptureLimit;

    NetworkExtension(Project project) {
        try {
            domains = new DomainsExtension(project);
        } catch (Exception e) {
            throw new ExtensionException("An exception was thrown while initializing NetworkExtension instance.", e);
        }
    }

    void domains(Closure closure) {
        ConfigureUtil.configure(closure, domains);
    }

    void domains(Action<? super DomainsExtension> configureAction) {
        configureAction.execute(domains);
    }

    public List<DomainsExtension.Domain> getDomains() {
        return domains.getDomains();
    }

    public Integer getDefaultCaptureLimit() {
        return defaultCaptureLimit;
    }
}
