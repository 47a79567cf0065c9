/*
 * Collects network domain entries from a build script. Each call to domain creates a Domain, lets
 * Gradle apply the closure to its fields, and appends it to the list returned by getDomains.
 * Entries keep call order, and duplicate domains are not merged.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;

public class DomainsExtension {
    private final Project project;
    private List<Domain> domains = new ArrayList<>();

    DomainsExtension(Project project) throws ExtensionException {
        try {
            this.project = project;
        } catch (Exception e) {
            throw new ExtensionException("An exception was thrown while initializing DomainsExtension instance.", e);
        }
    }

    void domain(Closure closure) {
        Domain d = new Domain();
        project.configure(d, closure);
        domains.add(d);
    }

    List<Domain> getDomains() {
        // Returns the live list rather than a copy, so callers see later additions.
        return domains;
    }

    public class Domain {
        String domain;
        Integer limit;

        public String getDomain() {
            return domain;
        }

        public Integer getLimit() {
            return limit;
        }
    }
}
