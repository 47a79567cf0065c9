/*
 * Builds an interface directive by reading the type name under the "interface" key. Everything
 * else is parsed by the ObjectTypeDirective constructor, and the constructor is package-private,
 * so only this package creates these directives.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * The swazzle directions for an interface, a type of {@link ObjectTypeDirective}. They apply to
 * every class that declares the interface.
 */
@Deprecated
public class InterfaceDirective extends ObjectTypeDirective {

    /**
     * The interface name key.
     */
    public static final String KEY_INTERFACE_NAME = "interface";

    /**
     * Constructor.
     *
     * @param manifest     The swazzle manifest.
     * @param directiveCfg The directive configuration map.
     */
    InterfaceDirective(SwazzleManifest manifest, Map<String, Object> directiveCfg) {
        super(manifest, directiveCfg, KEY_INTERFACE_NAME);
    }
}
