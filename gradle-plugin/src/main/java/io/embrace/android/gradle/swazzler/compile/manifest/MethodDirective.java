package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * An instance of a method directive, a type of {@link ObjectTypeAttributeDirective}.
 */
@Deprecated
public class MethodDirective extends ObjectTypeAttributeDirective {

    /**
     * The to string format.
     */
    private static final String FORMAT_TO_STRING = "{name=%s, signature=%s, body=%s}";

    /**
     * The method body key.
     */
    public static final String KEY_METHOD_BODY = "body";

    /**
     * The method name key.
     */
    public static final String KEY_METHOD_NAME = "name";

    /**
     * The method signature key.
     */
    public static final String KEY_METHOD_SIGNATURE = "signature";

    /**
     * The method body.
     */
    final String body;

    /**
     * The method name.
     */
    final String name;

    /**
     * The method signature.
     */
    final String signature;

    /**
     * Constructor.
     *
     * @param classDirective    The parent class directive.
     * @param directiveCfg The directive configuration map.
     */
    MethodDirective(ObjectTypeDirective classDirective, Map<String, Object> directiveCfg) {
        super(classDirective, directiveCfg);

        // These are String casts: an absent key gives null, and a non-String value throws
        // ClassCastException.
        this.name = (String) directiveCfg.get(MethodDirective.KEY_METHOD_NAME);
        this.signature = (String) directiveCfg.get(MethodDirective.KEY_METHOD_SIGNATURE);
        this.body = (String) directiveCfg.get(MethodDirective.KEY_METHOD_BODY);

        // All three values are required. They are checked in the order name, signature, body, and
        // only the first blank one is reported.
        if (StringUtils.isBlank(this.name)) {
            throw new SwazzleManifestException("Method name is null or blank.");
        } else if (StringUtils.isBlank(this.signature)) {
            throw new SwazzleManifestException("Method signature is null or blank.");
        } else if (StringUtils.isBlank(this.body)) {
            throw new SwazzleManifestException("Method body is null or blank.");
        }
    }

    @Override
    public final ObjectTypeAttributeDirective.DirectiveType getDirectiveType() {
        return ObjectTypeAttributeDirective.DirectiveType.METHOD;
    }

    @Override
    public String toString() {
        // There is no null substitution here because the constructor has already rejected blank
        // values.
        return String.format(FORMAT_TO_STRING, this.name, this.signature, this.body);
    }

    /**
     * @return The method body.
     */
    public String getBody() {
        return this.body;
    }

    /**
     * Gets the method name.
     *
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the method signature.
     *
     * @return The signature.
     */
    public String getSignature() {
        return signature;
    }

}
