/*
 * The constructor reads the user agent file and then the domain file from the archive, adding
 * their texts in document order to one list. getItems returns that list itself, not a copy.
 * Duplicates within or across the files are kept. Any read or parse failure ends construction with
 * an IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import wc.utils.war.warFileHandler;

/**
 * The user agents (&lt;useragent&gt; elements of useragents.xml) and domains (&lt;domain&gt;
 * elements of domains.xml) of a list archive. A null path is skipped.
 */
public final class SiteListParser {
    private final List<String> items = new ArrayList<>();

    public SiteListParser(warFileHandler war, String userAgentPath, String domainPath) throws IOException {
        // With both paths null the list is empty.
        if (userAgentPath != null) {
            items.addAll(elements(war, userAgentPath, "useragent"));
        }
        if (domainPath != null) {
            items.addAll(elements(war, domainPath, "domain"));
        }
    }

    public Collection<String> getItems() {
        return items;
    }

    /**
     * @return the texts of the elements of that name in the archive's XML file
     */
    static List<String> elements(warFileHandler war, String path, String element) throws IOException {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the archive stream even when parsing fails.
        try (InputStream in = war.openInputStream(path)) {
            // The factory keeps its default settings, which are namespace-unaware, so tags are
            // matched by the name as written in the file.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(element);
            for (int i = 0; i < nodes.getLength(); i++) {
                // getTextContent joins the text of all nested nodes. An empty element adds "".
                values.add(nodes.item(i).getTextContent().trim());
            }
        } catch (IOException e) {
            // Rethrown as it is, so an IOException is not wrapped twice.
            throw e;
        } catch (Exception e) {
            // Parser setup and XML errors are wrapped with the path, so callers only handle
            // IOException.
            throw new IOException("Unable to read " + path, e);
        }
        return values;
    }
}
