package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirectivesConfigKt;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import wellenia.BuildConfig;

/**
 * The SwazzleManifest class is the central object built from the
 * configuration and the swazzle directives, and used during transformation;
 * all data needed during transformation needs to be readily available from
 * this class or its children classes.
 */
@Deprecated
public final class SwazzleManifest {

    /**
     * The values are single bits so getDirectiveType can OR them together and detect when both
     * keys are present (3).
     */
    static final int DIRECTIVE_TYPE_CLASS = 1;
    static final int DIRECTIVE_TYPE_INTERFACE = 2;

    /**
     * The unknown type identifier.
     */
    static final int DIRECTIVE_TYPE_UNKNOWN = 0;

    /**
     * The to string format.
     */
    private static final String FORMAT_TO_STRING =
        "{method-suffix=%s, classes=%s, interfaces=%s}";

    /**
     * The logger.
     */
    private static final Logger<SwazzleManifest> logger = Logger.newLogger(
        SwazzleManifest.class
    );

    /**
     * The class directives.
     */
    final Map<String, ClassDirective> classes;

    /**
     * The interface directives.
     */
    final Map<String, InterfaceDirective> interfaces;

    /**
     * The method-suffix configuration field.
     */
    final String methodSuffix;

    /**
     * The version configuration field.
     */
    final String version;

    /**
     * Constructor.
     *
     * @param config The config.
     * @throws SwazzleManifestException If invalid data is encountered during initialization.
     */
    public SwazzleManifest(Config config) throws SwazzleManifestException {
        // The maps are created before validation so both are non-null on every instance that
        // finishes construction.
        this.classes = new HashMap<>();
        this.interfaces = new HashMap<>();

        // check for null/blank values...
        Validate.notNull(config, "Config is null.");

        this.methodSuffix = config.getSwazzlerMethodSuffix();
        // The version is the plugin's own, not read from config.
        this.version = BuildConfig.VERSION;

        if (StringUtils.isBlank(this.methodSuffix)) {
            throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
        } else if (StringUtils.isBlank(this.version)) {
            throw new SwazzleManifestException("Swazzle version is null or blank.");
        }
    }

    /**
     * Builds the {@link SwazzleManifest} from the config and the swazzle directives.
     *
     * @param config The config.
     * @return The final swaz manifest.
     * @throws SwazzleManifestException If the configuration is invalid.
     */
    public static SwazzleManifest buildManifest(Config config) throws SwazzleManifestException {
        // start timing the elapsed time...
        long timeStartMillis = System.currentTimeMillis();

        // The config is validated before any directive is registered. Any failing directive throws
        // and aborts the whole build.
        final SwazzleManifest manifest = new SwazzleManifest(config);
        // construct from all swazzle directives
        for (SwazzleDirective swazzleDirective : SwazzleDirectivesConfigKt.getSwazzleDirectives()) {
            // Directives register in list order. A later directive with the same name replaces the
            // earlier one.
            manifest.register(swazzleDirective.getDirective());
        }

        // This goes through Logger.debug, so it appears at ERROR when the Embrace level is DEBUG.
        logger.debug("Loaded swazzling rules.");
        logger.debug(
                String.format(
                        "Swazzle manifest successfully built in %dms.", System.currentTimeMillis() - timeStartMillis));

        return manifest;
    }

    /**
     * Determines the type of the map directive.
     *
     * @param directiveCfg The directive map.
     * @return The type of the directive map.
     */
    static int getDirectiveType(Map<String, Object> directiveCfg) {
        // determine the type of directive that will be built...
        int directiveType =
            (((directiveCfg.get("class") != null) ? SwazzleManifest.DIRECTIVE_TYPE_CLASS : 0) |
             ((directiveCfg.get("interface") != null) ? SwazzleManifest.DIRECTIVE_TYPE_INTERFACE : 0));

        // Example: only "class" gives 1, only "interface" gives 2, both give 3 (bitCount 2) which
        // becomes 0, and neither gives 0. A key mapped to null counts as absent.
        return (Integer.bitCount(directiveType) == 1) ? directiveType : SwazzleManifest.DIRECTIVE_TYPE_UNKNOWN;
    }

    /**
     * Registers a new {@link ClassDirective} or {@link InterfaceDirective} with the swazzle manifest.
     *
     * @param directiveCfg The directive configuration map.
     * @throws SwazzleManifestException If invalid data is encountered during initialization.
     */
    public void register(final Map<String, Object> directiveCfg) throws SwazzleManifestException {
        // check for null map
        if (directiveCfg == null)
           throw new IllegalArgumentException("Directive map is null.");

        // determine directive type
        switch (SwazzleManifest.getDirectiveType(directiveCfg)) {
           case SwazzleManifest.DIRECTIVE_TYPE_CLASS: {
               ClassDirective cls = new ClassDirective(this, directiveCfg);
               // This replaces any class directive of the same name without warning. Classes and
               // interfaces use separate maps, so one name may appear in both.
               classes.put(cls.getName(), cls);
               break;
           }

           case SwazzleManifest.DIRECTIVE_TYPE_INTERFACE: {
               InterfaceDirective intrf = new InterfaceDirective(this, directiveCfg);
               // This replaces any interface directive of the same name without warning.
               interfaces.put(intrf.getName(), intrf);
               break;
           }

           // This is reached when neither key is present or both are.
           default:
               throw new SwazzleManifestException("Directive type could not be determined.");
       }
    }

    @Override
    public String toString() {
        // The maps print through each directive's own toString.
        return String.format(FORMAT_TO_STRING, this.methodSuffix, this.classes, this.interfaces);
    }

    /**
     * Gets the class directives.
     *
     * @return The class directives.
     */
    public Map<String, ClassDirective> getClasses() {
        // This returns the live map, so changes made by callers alter the manifest.
        return classes;
    }

    /**
     * Gets the interface directives.
     *
     * @return The interface directives.
     */
    public Map<String, InterfaceDirective> getInterfaces() {
        // This returns the live map, so changes made by callers alter the manifest.
        return interfaces;
    }

    /**
     * Gets the method suffix.
     *
     * @return The method suffix.
     */
    public String getMethodSuffix() {
        return this.methodSuffix;
    }

    /**
     * Gets the swazzler version.
     *
     * @return The swaz version.
     */
    public String getVersion() {
        return this.version;
    }
}
