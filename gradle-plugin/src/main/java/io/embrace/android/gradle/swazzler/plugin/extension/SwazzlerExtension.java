/*
 * Backs the build-script block with lazy Gradle properties whose conventions give the defaults:
 * everything instrumented, nothing skipped, and no variant with swazzling disabled. Values the
 * script sets replace the conventions. isSwazzlingDisabled reads the list when it is called, so a
 * call made before the script sets the list sees the empty convention. Network settings live in a
 * nested NetworkExtension, reached through getNetwork or the network action.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.Collections;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

/**
 * The "swazzler" block of the build script.
 */
public abstract class SwazzlerExtension {

    private final Property<Boolean> disableRNBundleRetriever;
    private final Property<Boolean> encodeExtractedFileNames;
    private final ListProperty<String> jarSkipList;
    private final ListProperty<String> classSkipList;
    private final ListProperty<String> swazzlingDisabledVariants;
    private final Property<Boolean> instrumentOnClick;
    private final Property<Boolean> instrumentOnLongClick;
    private final Property<Boolean> instrumentOkHttp;
    private final Property<Boolean> instrumentWebview;
    private final Property<Boolean> instrumentFirebaseMessaging;
    private final NetworkExtension network;

    /**
     * SwazzlerPlugin passes the project explicitly when it creates the extension. Its
     * ObjectFactory builds every property here.
     */
    @Inject
    public SwazzlerExtension(Project project) {
        ObjectFactory objects = project.getObjects();
        // A convention applies only while no value has been set, so the script's value always
        // wins.
        disableRNBundleRetriever = objects.property(Boolean.class).convention(false);
        encodeExtractedFileNames = objects.property(Boolean.class).convention(false);
        // Empty lists as conventions mean get() on a list the script never touched returns an
        // empty list rather than throwing.
        jarSkipList = objects.listProperty(String.class).convention(Collections.emptyList());
        classSkipList = objects.listProperty(String.class).convention(Collections.emptyList());
        swazzlingDisabledVariants = objects.listProperty(String.class).convention(Collections.emptyList());
        // All instrumentation switches default to on, so the script must set one to false to turn
        // it off.
        instrumentOnClick = objects.property(Boolean.class).convention(true);
        instrumentOnLongClick = objects.property(Boolean.class).convention(true);
        instrumentOkHttp = objects.property(Boolean.class).convention(true);
        instrumentWebview = objects.property(Boolean.class).convention(true);
        instrumentFirebaseMessaging = objects.property(Boolean.class).convention(true);
        // Built eagerly with the same project, so the nested block exists before the script
        // configures it.
        network = new NetworkExtension(project);
    }

    /**
     * True when the variant is listed in swazzlingDisabledVariants.
     */
    public boolean isSwazzlingDisabled(String variantName) {
        // An exact, case-sensitive match on the whole name: "release" matches only "release", not
        // "Release" or "freeRelease".
        return swazzlingDisabledVariants.get().contains(variantName);
    }

    public Property<Boolean> getDisableRNBundleRetriever() {
        return disableRNBundleRetriever;
    }

    public Property<Boolean> getEncodeExtractedFileNames() {
        return encodeExtractedFileNames;
    }

    public ListProperty<String> getJarSkipList() {
        return jarSkipList;
    }

    public ListProperty<String> getClassSkipList() {
        return classSkipList;
    }

    public ListProperty<String> getSwazzlingDisabledVariants() {
        return swazzlingDisabledVariants;
    }

    public Property<Boolean> getInstrumentOnClick() {
        return instrumentOnClick;
    }

    public Property<Boolean> getInstrumentOnLongClick() {
        return instrumentOnLongClick;
    }

    public Property<Boolean> getInstrumentOkHttp() {
        return instrumentOkHttp;
    }

    public Property<Boolean> getInstrumentWebview() {
        return instrumentWebview;
    }

    public Property<Boolean> getInstrumentFirebaseMessaging() {
        return instrumentFirebaseMessaging;
    }

    public NetworkExtension getNetwork() {
        return network;
    }

    /**
     * The Action form lets a script write a nested network block. It configures the same instance
     * that getNetwork returns.
     */
    public void network(Action<? super NetworkExtension> action) {
        action.execute(network);
    }
}
