package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * An instance of a constructor directive, a type of {@link ObjectTypeAttributeDirective}.
 */
@Deprecated
public class ConstructorDirective extends ObjectTypeAttributeDirective {

    /**
     * The to string format.
     */
    private static final String FORMAT_TO_STRING =
            "{signature=%s, body=%s, pre-super=%s, post-super=%s, post-body=%s}";

    /**
     * The constructor body key.
     */
    public static final String KEY_CONSTRUCTOR_BODY = "body";

    /**
     * The constructor post body.
     */
    public static final String KEY_CONSTRUCTOR_POST_BODY = "post-body";

    /**
     * The constructor post-super key.
     */
    public static final String KEY_CONSTRUCTOR_POST_SUPER = "post-super";

    /**
     * The constructor pre-super key.
     */
    public static final String KEY_CONSTRUCTOR_PRE_SUPER = "pre-super";

    /**
     * The constructor signature key.
     */
    public static final String KEY_CONSTRUCTOR_SIGNATURE = "signature";

    /**
     * The generated body.
     */
    final String body;

    /**
     * The generated post-body.
     */
    final String postBody;

    /**
     * The generated post-super.
     */
    final String postSuper;

    /**
     * The generated pre-super.
     */
    final String preSuper;

    /**
     * The generated signature.
     */
    final String signature;

    /**
     * Constructor.
     *
     * @param classDirective    The parent class directive.
     * @param directiveCfg The directive configuration map.
     */
    ConstructorDirective(ObjectTypeDirective classDirective, Map<String, Object> directiveCfg) {
        // The superclass constructor runs first on the same map, so any check it makes fails
        // before the signature check below.
        super(classDirective, directiveCfg);

        // Each value is cast to String, so a non-String value under these keys throws
        // ClassCastException, not SwazzleManifestException. An absent key gives null.
        this.signature = (String) directiveCfg.get(ConstructorDirective.KEY_CONSTRUCTOR_SIGNATURE);
        this.body = (String) directiveCfg.get(ConstructorDirective.KEY_CONSTRUCTOR_BODY);
        this.preSuper = (String) directiveCfg.get(ConstructorDirective.KEY_CONSTRUCTOR_PRE_SUPER);
        this.postSuper = (String) directiveCfg.get(ConstructorDirective.KEY_CONSTRUCTOR_POST_SUPER);
        this.postBody = (String) directiveCfg.get(ConstructorDirective.KEY_CONSTRUCTOR_POST_BODY);

        // Only the signature is required. Body, pre-super, post-super and post-body may each be
        // null.
        if (StringUtils.isBlank(this.signature)) {
            throw new SwazzleManifestException("Constructor signature is null or blank.");
        }
    }

    @Override
    public final ObjectTypeAttributeDirective.DirectiveType getDirectiveType() {
        // This is final so subclasses cannot report a different type.
        return ObjectTypeAttributeDirective.DirectiveType.CONSTRUCTOR;
    }

    @Override
    public String toString() {
        // Null optional parts print as empty text. The signature needs no substitution because the
        // constructor rejects a blank one.
        return String.format(
                FORMAT_TO_STRING,
                this.signature, Objects.toString(this.body, StringUtils.EMPTY),
                Objects.toString(this.preSuper, StringUtils.EMPTY),
                Objects.toString(this.postSuper, StringUtils.EMPTY),
                Objects.toString(this.postBody, StringUtils.EMPTY));
    }

    /**
     * Gets the constructor body.
     *
     * @return The body.
     */
    public String getBody() {
        return body;
    }

    /**
     * Post-body changes.
     *
     * @return the method post-body.
     */
    public String getPostBody() {
        return postBody;
    }

    /**
     * Post-super changes.
     *
     * @return The method post-super.
     */
    public String getPostSuper() {
        return postSuper;
    }

    /**
     * Pre-super changes.
     *
     * @return The method pre-super.
     */
    public String getPreSuper() {
        return preSuper;
    }

    /**
     * Returns the signature of the generated constructor.
     *
     * @return The signature.
     */
    public String getSignature() {
        return signature;
    }
}
