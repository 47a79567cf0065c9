/*
 * Parses one class or interface entry of the swazzle manifest into its parts. The constructor
 * reads the name under the key the subclass passes, then builds the init directive and the field,
 * constructor and method directives, each given this object as its parent. The member maps are
 * LinkedHashMaps, so they keep manifest order. The getters hand out those maps themselves rather
 * than copies, so every caller shares the same state.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The swazzle directions for one object type, a class or an interface: its fields, the code added
 * to every constructor (init), its constructors and its methods.
 *
 * <p>A directive map looks like
 * {@code {"class": "a.B", "fields": [..], "init": {..}, "constructors": [..], "methods": [..]}},
 * with "interface" in place of "class" for an interface directive. Every part but the name is
 * optional.
 */
@Deprecated
public abstract class ObjectTypeDirective {

    /**
     * The to string format.
     */
    private static final String FORMAT_TO_STRING =
            "{name=%s, init=%s, fields=%s, constructors=%s, methods=%s}";

    /**
     * The constructor list key.
     */
    public static final String KEY_CONSTRUCTORS = "constructors";

    /**
     * The field list key.
     */
    public static final String KEY_FIELDS = "fields";

    /**
     * The init map key.
     */
    public static final String KEY_INIT = "init";

    /**
     * The method list key.
     */
    public static final String KEY_METHODS = "methods";

    /**
     * The manifest this directive is registered with.
     */
    final SwazzleManifest manifest;

    /**
     * The fully qualified name of the class or interface.
     */
    final String name;

    /**
     * The init directive, null when there is none.
     */
    final InitDirective init;

    /**
     * The field directives keyed by field name.
     */
    final Map<String, FieldDirective> fields;

    /**
     * The constructor directives keyed by signature.
     */
    final Map<String, ConstructorDirective> constructors;

    /**
     * The method directives keyed by name and signature, so overloads are kept apart.
     */
    final Map<String, MethodDirective> methods;

    /**
     * Constructor.
     *
     * @param manifest     The swazzle manifest.
     * @param directiveCfg The directive configuration map.
     * @param nameKey      The key holding the type name, "class" or "interface".
     */
    ObjectTypeDirective(SwazzleManifest manifest, Map<String, Object> directiveCfg, String nameKey) {
        // A null manifest or map is a caller error and gets IllegalArgumentException; bad content
        // inside the map gets SwazzleManifestException below.
        if (manifest == null) {
            throw new IllegalArgumentException("Swazzle manifest is null.");
        }
        if (directiveCfg == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }
        this.manifest = manifest;
        // The cast throws ClassCastException when the name entry is present but not a string.
        this.name = (String) directiveCfg.get(nameKey);
        // isBlank treats null, empty and whitespace-only names as missing. For example, a "class"
        // entry of a single space fails with "Directive class name is null or blank."
        if (StringUtils.isBlank(this.name)) {
            throw new SwazzleManifestException(
                    String.format("Directive %s name is null or blank.", nameKey));
        }

        // Later entries with the same key replace earlier ones, as the manifest does for types.
        Map<String, Object> initCfg = asMap(directiveCfg.get(KEY_INIT));
        // An absent init entry leaves init null; a present value that is not a map throws
        // ClassCastException here.
        this.init = (initCfg == null) ? null : new InitDirective(this, initCfg);

        this.fields = new LinkedHashMap<>();
        for (Map<String, Object> cfg : asList(directiveCfg.get(KEY_FIELDS))) {
            FieldDirective field = new FieldDirective(this, cfg);
            // A repeated field name keeps the position of its first entry in the map's order.
            fields.put(field.getName(), field);
        }

        this.constructors = new LinkedHashMap<>();
        for (Map<String, Object> cfg : asList(directiveCfg.get(KEY_CONSTRUCTORS))) {
            ConstructorDirective constructor = new ConstructorDirective(this, cfg);
            constructors.put(constructor.getSignature(), constructor);
        }

        this.methods = new LinkedHashMap<>();
        for (Map<String, Object> cfg : asList(directiveCfg.get(KEY_METHODS))) {
            MethodDirective method = new MethodDirective(this, cfg);
            // The key is the name with the signature appended directly, so two methods named foo
            // with different signatures are stored apart.
            methods.put(method.getName() + method.getSignature(), method);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        // Only the Map type is checked at runtime; key and value types are not, so a wrong entry
        // type fails later, where it is read.
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> asList(Object value) {
        // An absent list means no directives of that kind.
        return (value == null) ? Collections.emptyList() : (List<Map<String, Object>>) value;
    }

    @Override
    public String toString() {
        // Each member map prints with its own toString, so nested directives appear in key order.
        return String.format(FORMAT_TO_STRING, this.name, this.init, this.fields, this.constructors, this.methods);
    }

    /**
     * Gets the fully qualified name of the class or interface.
     *
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the init directive.
     *
     * @return The init directive, or null.
     */
    public InitDirective getInit() {
        return init;
    }

    /**
     * Gets the field directives.
     *
     * @return The field directives.
     */
    public Map<String, FieldDirective> getFields() {
        return fields;
    }

    /**
     * Gets the constructor directives.
     *
     * @return The constructor directives.
     */
    public Map<String, ConstructorDirective> getConstructors() {
        return constructors;
    }

    /**
     * Gets the method directives.
     *
     * @return The method directives.
     */
    public Map<String, MethodDirective> getMethods() {
        return methods;
    }
}
