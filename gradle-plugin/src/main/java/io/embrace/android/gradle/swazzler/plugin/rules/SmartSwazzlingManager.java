/*
 * Keeps two per-JAR sorted maps of class names, which the add methods fill during a transform.
 * saveSwazzlingRules turns them into rules only when it is called. The skip queries go to stored
 * rules, loaded from storage on the first query and kept for the life of this object. Rules saved
 * or deleted later through this object are therefore not seen by its queries.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import io.embrace.android.gradle.swazzler.Logger;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Smart swazzling: a build records, per JAR (or directory) name, which classes the swazzler
 * changed and which it left alone; the generate task saves that as {@link SwazzlingRules}, and
 * later builds skip the JARs where nothing was swazzled and the classes that were left alone.
 */
@Deprecated
public class SmartSwazzlingManager {

    private static final Logger<SmartSwazzlingManager> logger = Logger.newLogger(SmartSwazzlingManager.class);

    private final SwazzlerRulesStorage swazzlerRulesStorage;

    /**
     * JAR name to the classes swazzled in this build.
     */
    private final TreeMap<String, TreeSet<String>> swazzledClasses = new TreeMap<>();

    /**
     * JAR name to the classes seen but not swazzled in this build.
     */
    private final TreeMap<String, TreeSet<String>> unswazzledClasses = new TreeMap<>();

    /**
     * Loaded on first use, so a rules cleaner task that runs before the transform is seen.
     */
    private SwazzlingRules swazzlingRules;

    public SmartSwazzlingManager(SwazzlerRulesStorage swazzlerRulesStorage) {
        this.swazzlerRulesStorage = swazzlerRulesStorage;
        // The storage logs through this class's logger.
        swazzlerRulesStorage.withLogger(logger);
    }

    /**
     * Records a class the swazzler changed.
     */
    public void addSwazzledClass(String jarName, String className) {
        // A set per JAR, so recording a class twice keeps one entry. A class recorded both ways is
        // in both maps.
        swazzledClasses.computeIfAbsent(jarName, k -> new TreeSet<>()).add(className);
    }

    /**
     * Records a class the swazzler looked at and left alone.
     */
    public void addUnswazzledClass(String jarName, String className) {
        unswazzledClasses.computeIfAbsent(jarName, k -> new TreeSet<>()).add(className);
    }

    public boolean shouldSkipJar(String jarName) {
        return getSwazzlingRules().shouldSkipJar(jarName);
    }

    public boolean shouldSkipClass(String jarName, String className) {
        return getSwazzlingRules().shouldSkipClass(jarName, className);
    }

    /**
     * Saves the rules made from what this build recorded.
     */
    public void saveSwazzlingRules() {
        // Copies, since the rules rewrite the sets of JARs with nothing swazzled in place.
        swazzlerRulesStorage.saveSwazzlingRules(new SwazzlingRules(copy(swazzledClasses), copy(unswazzledClasses)));
        logger.info("Swazzling rules saved.");
    }

    /**
     * Deletes the saved rules.
     */
    public void deleteSwazzlingRules() {
        // Rules already loaded into this object stay in use after the file is deleted.
        swazzlerRulesStorage.deleteSwazzlingRulesFile();
    }

    private SwazzlingRules getSwazzlingRules() {
        // Loaded only on the first query; later queries reuse the same rules.
        if (swazzlingRules == null) {
            swazzlingRules = swazzlerRulesStorage.loadSwazzlingRules();
        }
        return swazzlingRules;
    }

    /**
     * Deep copy: a new map and a new set per JAR. Later records do not change the saved rules, and
     * the rules cannot change these maps.
     */
    private static TreeMap<String, TreeSet<String>> copy(TreeMap<String, TreeSet<String>> classesByJar) {
        TreeMap<String, TreeSet<String>> copy = new TreeMap<>();
        for (Map.Entry<String, TreeSet<String>> entry : classesByJar.entrySet()) {
            copy.put(entry.getKey(), new TreeSet<>(entry.getValue()));
        }
        return copy;
    }
}
