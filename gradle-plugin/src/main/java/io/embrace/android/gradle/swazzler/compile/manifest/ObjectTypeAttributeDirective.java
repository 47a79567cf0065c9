/*
 * Base for the per-member directives held by an ObjectTypeDirective. The constructor only checks
 * that a parent and a map were given and stores the parent. Each subclass reports its kind through
 * getDirectiveType.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive on one member of a class or interface directive: a constructor, a field, the init
 * code of every constructor, or a method.
 */
@Deprecated
public abstract class ObjectTypeAttributeDirective {

    /**
     * The kinds of attribute directive.
     */
    public enum DirectiveType {
        CONSTRUCTOR,
        FIELD,
        INIT,
        METHOD
    }

    /**
     * The class or interface directive this directive belongs to.
     */
    final ObjectTypeDirective parent;

    /**
     * Constructor.
     *
     * @param parent       The parent class or interface directive.
     * @param directiveCfg The directive configuration map.
     */
    ObjectTypeAttributeDirective(ObjectTypeDirective parent, Map<String, Object> directiveCfg) {
        if (parent == null) {
            throw new IllegalArgumentException("Parent directive is null.");
        }
        // The map is checked but not kept here; each subclass reads its own entries from the
        // argument it was given.
        if (directiveCfg == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }
        this.parent = parent;
    }

    /**
     * Gets the kind of this directive.
     *
     * @return The directive type.
     */
    public abstract DirectiveType getDirectiveType();
}
