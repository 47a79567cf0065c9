/*
 * Holds per-jar lists of classes to skip during swazzling and is read from and written to JSON
 * through Gson under the short keys "v" and "r". The constructor marks each jar absent from the
 * first map as skipped entirely, by replacing its set with the "*" wildcard. shouldSkipJar and
 * shouldSkipClass answer lookups against that map. The nested deserializer returns null for JSON
 * lacking the version key; otherwise it hands the object to a plain Gson.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import io.embrace.android.gradle.swazzler.Logger;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@Deprecated
public class SwazzlingRules {

    private static final String RULES_KEY = "r";
    private static final String RULES_VERSION_KEY = "v";

    private static final String JAR_WILDCARD = "*";
    private static final Logger logger = Logger.newLogger(SwazzlingRules.class);

    @SerializedName(RULES_VERSION_KEY)
    private final int version;
    /**
     * 2-level map from jar names to the classes to skip when swazzling. A set holding only the
     * '*' wildcard marks the whole jar as skipped.
     */
    @SerializedName(RULES_KEY)
    private final TreeMap<String, TreeSet<String>> swazzlingRules;

    /**
     * Mutates the sets of the second map in place and keeps a reference to that map. Example: with
     * swazzledClasses {a.jar} and rules {a.jar:[X], b.jar:[Y, Z]}, b.jar becomes [*] and a.jar
     * keeps [X].
     */
    SwazzlingRules(TreeMap<String, TreeSet<String>> swazzledClasses, TreeMap<String, TreeSet<String>> swazzlingRules) {
        // Every instance built here is tagged version 2; the deserializer checks only that a
        // version key exists, not its value.
        this.version = 2;

        // Jars missing from the first map get the wildcard as their only entry.
        for (Map.Entry<String, TreeSet<String>> swazzRuleForJar : swazzlingRules.entrySet()) {
            if (!swazzledClasses.containsKey(swazzRuleForJar.getKey())) {
                swazzRuleForJar.getValue().clear();
                swazzRuleForJar.getValue().add(JAR_WILDCARD);
            }
        }

        this.swazzlingRules = swazzlingRules;
    }

    public boolean shouldSkipJar(String jarName) {
        // Only a set that is exactly {"*"} skips the whole jar. A jar that has no entry is never
        // skipped.
        return swazzlingRules.containsKey(jarName) && swazzlingRules.get(jarName).size() == 1 && swazzlingRules.get(jarName).contains(JAR_WILDCARD);
    }

    public boolean shouldSkipClass(String jarName, String displayClassName) {
        // A class is skipped if its jar lists it by name or the whole jar is wildcarded; an
        // unknown jar gives false.
        return (swazzlingRules.containsKey(jarName) && swazzlingRules.get(jarName).contains(displayClassName)) || shouldSkipJar(jarName);
    }

    static class SwazzlingRulesDeserializer implements JsonDeserializer<SwazzlingRules> {

        @Override
        public SwazzlingRules deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();

            // A missing version key indicates a deprecated swazzling rules file.
            if (!jsonObject.has(RULES_VERSION_KEY)) {
                logger.warn("Warning: deprecated swazzling rules detected. The smart swazzling is disabled. "
                        + "Please clean the current swazzling rules and generate new ones to align to the new api.");
                return null;
            }

            // A fresh Gson without this adapter avoids recursing back into this deserializer.
            // Because SwazzlingRules has no no-argument constructor, Gson fills the fields without
            // running the constructor, so the map is used as stored.
            return new Gson().fromJson(jsonObject, SwazzlingRules.class);
        }
    }
}
