package io.embrace.android.gradle.swazzler.plugin.rules;

import io.embrace.android.gradle.swazzler.Logger;

/**
 * Where the swazzling rules are kept between builds.
 */
@Deprecated
public interface SwazzlerRulesStorage {

    /**
     * Delete prior swazzling rules.
     */
    void deleteSwazzlingRulesFile();

    /**
     * Persist {@link SwazzlingRules}.
     */
    void saveSwazzlingRules(SwazzlingRules swazzlingRules);

    /**
     * Load the persisted {@link SwazzlingRules}, or rules that skip nothing.
     */
    SwazzlingRules loadSwazzlingRules();

    /**
     * Sets the logger the storage reports through.
     */
    void withLogger(Logger logger);
}
