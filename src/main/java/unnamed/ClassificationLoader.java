/*
 * Fills the shared classificationManager either from the defaults or by scanning the script line
 * by line; a classification is handed to the manager only when its closing line is reached. Any
 * read error or unexpected content is wrapped in a ConfigurationException naming the script.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wc.reporter.configurables.classification;
import wc.reporter.configurables.classificationManager;
import wc.utils.utilProductPaths;

/**
 * Loads the classifications and classification policies into the classificationManager from
 * the configuration script &lt;myfiles&gt;/db/classifications.xml, which is written in the form
 * of classificationManager.toXmlScript(): one element a line, each &lt;class&gt; holding the
 * &lt;set&gt; lines of one classification, each &lt;add&gt; a policy's JSON. Without the script the
 * default classifications are loaded.
 */
public class ClassificationLoader {
    private static final String SCRIPT_FILE = "classifications.xml";
    /**
     * The greedy group takes everything up to the last quote on the line, so a value may itself
     * contain quotes.
     */
    private static final Pattern SET = Pattern.compile("<set (\\w+)=\"(.*)\" />");
    private static final Pattern ADD = Pattern.compile("<add jsonConfiguration=\"(.*)\"/>");

    public void load() throws ConfigurationException {
        final classificationManager manager = classificationManager.getInstance();
        final Path script = Paths.get(utilProductPaths.createDbPath(SCRIPT_FILE));
        // A missing script is not an error: the three default classifications are set and loading
        // stops.
        if (!Files.exists(script)) {
            for (final classification item : ClassificationSet.DEFAULT_SET) {
                manager.classificationItemSet(item);
            }
            return;
        }
        try {
            // The classification being built; a "<class " line starts a new one and "</class>"
            // hands it to the manager.
            classification item = null;
            for (final String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
                final String text = line.trim();
                final Matcher set = SET.matcher(text);
                final Matcher add = ADD.matcher(text);
                // Lines matching none of the branches, such as the enclosing elements, are
                // ignored.
                if (text.startsWith("<class ")) {
                    item = new classification();
                } else if (text.equals("</class>")) {
                    manager.classificationItemSet(item);
                } else if (set.matches()) {
                    set(item, set.group(1), set.group(2));
                } else if (add.matches()) {
                    manager.jsonConfigurationAdd(add.group(1));
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so an unknown setting or a set line outside any
            // class also ends in this exception.
            throw new ConfigurationException(String.format("Unable to load %s. %s", script, e), e);
        }
    }

    private static void set(final classification item, final String name, final String value) {
        // Example: a set line with color="#9E9E9E" calls colorSet("#9E9E9E"); any other setting
        // name throws IllegalArgumentException.
        switch (name) {
            case "name" -> item.nameSet(value);
            case "localizedName" -> item.localizedNameSet(value);
            case "color" -> item.colorSet(value);
            case "classificationIndex" -> item.classificationIndexSet(value);
            default -> throw new IllegalArgumentException("Unknown setting " + name);
        }
    }
}
