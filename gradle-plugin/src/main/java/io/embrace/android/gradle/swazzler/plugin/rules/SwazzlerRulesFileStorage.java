/*
 * Stores swazzling rules as pretty-printed JSON in one fixed file at the root of the Gradle
 * project directory. It can save, load and delete that file. Every method except the constructor
 * and withLogger may call the logger, which is null until withLogger sets it, so withLogger must
 * be called first. Loading never throws: a missing or unreadable file, bad JSON, or a file
 * rejected by the rules deserializer all yield EmptySwazzlingRules. Saving wraps any write error
 * in SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

import org.gradle.api.Project;

@Deprecated
public class SwazzlerRulesFileStorage implements SwazzlerRulesStorage {

    /**
     * The single %s is filled with the project directory's absolute path, so the file sits
     * directly in that directory.
     */
    private static final String SWAZZLING_RULES_PATH = "%s/embrace-swazzling-rules.json";

    private final Project project;

    /**
     * Not final; it stays null until withLogger is called.
     */
    private Logger logger;

    public SwazzlerRulesFileStorage(Project project) {
        this.project = project;
    }

    /**
     * Delete prior swazzling rules.
     */
    @Override
    public void deleteSwazzlingRulesFile() {
        try {
            // NoSuchFileException is caught before IOException because it is a subclass, so a
            // missing file gets its own message; neither failure is rethrown.
            Files.delete(Paths.get(getSwazzlingRulesFilePath()));
        } catch (NoSuchFileException e) {
            logger.info("Cannot delete swazzling rules file since it does not exist.");
        } catch (IOException e) {
            logger.info("Failed deleting swazzling rules", e);
        }
    }

    /**
     * Persist {@link SwazzlingRules} at a known location.
     */
    @Override
    public void saveSwazzlingRules(SwazzlingRules swazzlingRules) {
        String swazzlingRulesFilePath = getSwazzlingRulesFilePath();
        logger.debug(String.format("About to save swazzling rules at path=%s", swazzlingRulesFilePath));

        File swazzlingRulesFile = new File(swazzlingRulesFilePath);

        // FileWriter creates the file or truncates an existing one; try-with-resources closes it
        // even if the write fails.
        try (FileWriter fileWriter = new FileWriter(swazzlingRulesFile)) {
            // A plain Gson is used here, so only the field mapping from the SerializedName keys
            // applies, with no custom adapter.
            fileWriter.write(new GsonBuilder().setPrettyPrinting().create().toJson(swazzlingRules));
            fileWriter.flush();
        } catch (IOException e) {
            throw new SwazzlerException("Writing the swazzling rules file failed.", e);
        }
    }

    /**
     * Load {@link SwazzlingRules} from a known location.
     */
    @Override
    public SwazzlingRules loadSwazzlingRules() {
        try (FileReader fileReader = new FileReader(getSwazzlingRulesFilePath())) {
            // The registered deserializer returns null for a file with no version key, which the
            // null check below turns into empty rules.
            final SwazzlingRules swazzlingRules = new GsonBuilder()
                    .registerTypeAdapter(SwazzlingRules.class, new SwazzlingRules.SwazzlingRulesDeserializer())
                    .create()
                    .fromJson(fileReader, SwazzlingRules.class);

            if (swazzlingRules == null) {
                logger.warn("Failed loading Smart swazzling rules.");
                return new EmptySwazzlingRules();
            }

            logger.info("Smart swazzling rules found.");
            return swazzlingRules;
        } catch (JsonIOException | JsonSyntaxException e) {
            // The exception's text fills the %s; decoding errors are logged as warnings and the
            // method falls through to return empty rules.
            logger.warn(String.format("Failed decoding Swazzling Rules File %s ; skipping step.", e));
        } catch (IOException | NoClassDefFoundError e) {
            // A missing file raises FileNotFoundException, an IOException, so it lands here.
            // NoClassDefFoundError is also treated as "not found".
            logger.info("Smart swazzling rules not found; skipping step.");
        }

        return new EmptySwazzlingRules();
    }

    @Override
    public void withLogger(Logger loggerInstance) {
        this.logger = loggerInstance;
    }

    /**
     * The path is rebuilt on every call from the project's current directory.
     */
    private String getSwazzlingRulesFilePath() {
        return String.format(SWAZZLING_RULES_PATH, project.getProjectDir().getAbsolutePath());
    }
}
