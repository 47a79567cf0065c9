/*
 * Builds a class directive from its map by reading the type name under the "class" key. The
 * ObjectTypeDirective constructor does all the parsing and throws SwazzleManifestException when
 * that name is missing or blank.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * The swazzle directions for a class, a type of {@link ObjectTypeDirective}. They apply to the
 * class and to every class that extends it.
 */
@Deprecated
public class ClassDirective extends ObjectTypeDirective {

    /**
     * The class name key.
     */
    public static final String KEY_CLASS_NAME = "class";

    /**
     * Constructor.
     *
     * @param manifest     The swazzle manifest.
     * @param directiveCfg The directive configuration map.
     */
    ClassDirective(SwazzleManifest manifest, Map<String, Object> directiveCfg) {
        super(manifest, directiveCfg, KEY_CLASS_NAME);
    }
}
