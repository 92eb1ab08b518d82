/*
 * Builds classification policies from a list archive's categories file, writes them to
 * classifications.xml as an XML script, and loads them back, checking that the round trip gives
 * the same script. The manager is a shared instance, so its policies are cleared at the end of the
 * test and the script file after each test.
 */
package wc.reporter.configurables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import unnamed.ClassificationConfiguration;
import unnamed.ListArchives;
import wc.utils.utilProductPaths;

class classificationManagerTest {

    private static final Path SCRIPT = Paths.get(utilProductPaths.createDbPath("classifications.xml"));

    @AfterEach
    void removeScript() throws Exception {
        Files.deleteIfExists(SCRIPT);
    }

    @Test
    void policiesClassifyTheListsCategoriesAndAreWrittenAndLoadedAsAScript() throws Exception {
        // News has index 2 and classification 1, and Games has index 5 and classification 2; the
        // default policy takes these over.
        ListArchives.write(Paths.get(utilProductPaths.getPluginDirectory()), "Lists/20250101/Data/categories.csv",
            "News,2,1,0,false,false,false,true,false\nGames,5,2,0,true,true,false,true,true\n");
        classificationManager manager = classificationManager.getInstance();
        // Clearing makes the default policy be built again from the categories just written.
        manager.clearDefaultPolicy();
        assertEquals(Map.of("1", "Acceptable", "2", "Unacceptable", "3", "Neutral"), manager.getClassificationSetAsMap());
        assertTrue(new JSONObject("{\"name\":\"Default\",\"categories\":{\"2\":1,\"5\":2}}").similar(manager.getDefaultConfig().toJsonModel()));

        manager.jsonConfigurationAdd("{\"name\":\"Strict\",\"categories\":{\"2\":2,\"5\":2}}");
        String script = manager.toXmlScript();
        assertTrue(script.contains("<set classificationIndex=\"3\" />"), script);
        Files.createDirectories(SCRIPT.getParent());
        Files.writeString(SCRIPT, script);
        manager.clearClassificationPolicies();
        // Loads the policies back from the script file written just above.
        manager.loadClassificationAndPolicies();

        assertEquals(script, manager.toXmlScript());
        // Removing a category index drops it from every policy that named it, as Strict shows.
        manager.removeCategoryIndex(5);
        ClassificationConfiguration strict = manager.getConfigurationByName("Strict");
        assertTrue(new JSONObject("{\"name\":\"Strict\",\"categories\":{\"2\":2}}").similar(strict.toJsonModel()));
        // An unknown policy name yields the default policy.
        assertEquals("Default", manager.getConfigurationByName("Lenient").getName());
        manager.clearClassificationPolicies();
    }
}
