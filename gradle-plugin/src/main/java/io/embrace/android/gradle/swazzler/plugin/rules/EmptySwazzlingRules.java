/*
 * Both maps start empty, so no JAR or class has a recorded entry.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import java.util.TreeMap;

/**
 * Rules that skip no JAR and no class, used when no usable rules were saved.
 */
@Deprecated
public class EmptySwazzlingRules extends SwazzlingRules {

    public EmptySwazzlingRules() {
        super(new TreeMap<>(), new TreeMap<>());
    }
}
