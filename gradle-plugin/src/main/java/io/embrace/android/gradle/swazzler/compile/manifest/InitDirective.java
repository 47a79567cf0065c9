package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * An instance of an init directive, a type of {@link ObjectTypeAttributeDirective}.
 */
@Deprecated
public class InitDirective extends ObjectTypeAttributeDirective {

    /**
     * The to string format.
     */
    private static final String FORMAT_TO_STRING = "{pre-super=%s, post-super=%s, post-body=%s}";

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
     * Constructor.
     *
     * @param classDirective    The parent class directive.
     * @param directiveCfg The directive configuration map.
     */
    InitDirective(ObjectTypeDirective classDirective, Map<String, Object> directiveCfg) {
        // The superclass constructor runs first with the same map, so its checks fail before any
        // field is read.
        super(classDirective, directiveCfg);

        // These keys match the pre-super, post-super and post-body keys in ConstructorDirective.
        // No signature or body is read, and nothing is required: a map with none of these keys
        // still builds an init directive.
        this.preSuper = (String) directiveCfg.get(InitDirective.KEY_CONSTRUCTOR_PRE_SUPER);
        this.postSuper = (String) directiveCfg.get(InitDirective.KEY_CONSTRUCTOR_POST_SUPER);
        this.postBody = (String) directiveCfg.get(InitDirective.KEY_CONSTRUCTOR_POST_BODY);
    }

    @Override
    public final ObjectTypeAttributeDirective.DirectiveType getDirectiveType() {
        return ObjectTypeAttributeDirective.DirectiveType.INIT;
    }

    @Override
    public String toString() {
        // Null parts print as empty text, so an empty directive prints "{pre-super=, post-super=,
        // post-body=}".
        return String.format(
                FORMAT_TO_STRING,
                Objects.toString(this.preSuper, StringUtils.EMPTY),
                Objects.toString(this.postSuper, StringUtils.EMPTY),
                Objects.toString(this.postBody, StringUtils.EMPTY));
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
}
