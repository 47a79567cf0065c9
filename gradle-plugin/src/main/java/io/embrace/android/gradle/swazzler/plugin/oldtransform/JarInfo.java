/*
 * Immutable pair of a JAR's name and the way that name was obtained; only the name has a getter.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

/**
 * The name a JAR input is known by for the skip rules, and where that name came from.
 */
@Deprecated
public class JarInfo {

    /**
     * PRE_4_2: the input's own name. POST_4_2: AGP 4.2+ names inputs by a 40-character hash, so
     * the name is taken from the JAR file instead.
     */
    public enum JarType {
        PRE_4_2,
        POST_4_2
    }

    private final String jarName;

    private final JarType jarType;

    /**
     * Neither argument is checked; a null is stored as it is.
     */
    public JarInfo(String jarName, JarType jarType) {
        this.jarName = jarName;
        this.jarType = jarType;
    }

    public String getJarName() {
        return jarName;
    }
}
