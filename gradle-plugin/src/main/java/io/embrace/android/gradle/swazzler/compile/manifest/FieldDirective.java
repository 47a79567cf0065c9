package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * An instance of a field directive, a type of {@link ObjectTypeAttributeDirective}.
 */
@Deprecated
public class FieldDirective extends ObjectTypeAttributeDirective {

    /**
     * The to string format.
     */
    private static final String FORMAT_TO_STRING = "{name=%s, type=%s}";

    /**
     * The field name key.
     */
    public static final String KEY_FIELD_NAME = "name";

    /**
     * The field type key.
     */
    public static final String KEY_FIELD_TYPE = "type";

    /**
     * The field's name.
     */
    final String name;

    /**
     * The field's type.
     */
    final String type;

    /**
     * Constructor.
     *
     * @param classDirective    The parent class directive.
     * @param directiveCfg The directive configuration map.
     */
    FieldDirective(ObjectTypeDirective classDirective, Map<String, Object> directiveCfg) {
        super(classDirective, directiveCfg);

        // These are String casts: an absent key gives null, and a non-String value throws
        // ClassCastException.
        this.name = (String) directiveCfg.get(FieldDirective.KEY_FIELD_NAME);
        this.type = (String) directiveCfg.get(FieldDirective.KEY_FIELD_TYPE);

        // Both values are required. The name is checked first, so when both are blank the error
        // reports the name.
        if (StringUtils.isBlank(this.name)) {
            throw new SwazzleManifestException("Field name is null or blank.");
        } else if (StringUtils.isBlank(this.type)) {
            throw new SwazzleManifestException("Field type is null or blank.");
        }
    }

    @Override
    public final ObjectTypeAttributeDirective.DirectiveType getDirectiveType() {
        return ObjectTypeAttributeDirective.DirectiveType.FIELD;
    }

    @Override
    public final String toString() {
        // Both values are non-blank after construction, so no null handling is needed.
        return String.format(FORMAT_TO_STRING, this.name, this.type);
    }

    /**
     * Gets the field's name.
     *
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the field's type.
     *
     * @return The type.
     */
    public String getType() {
        return type;
    }
}
