/*
 * Checks that ReportLinks groups links by section and then by group, and sorts sections, groups
 * and entries ignoring case when turning them into JSON.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class ReportLinksTest {

    @Test
    void linksAreGroupedAndSortedIgnoringCase() {
        ReportLinks links = new ReportLinks();
        links.addLink("Web", "b", "zeta", "z.xml");
        links.addLink("Web", "B", "Alpha", "a.xml");
        links.addLink("", "a", "Top", "t.xml");

        // The empty section sorts first and gets display false; "b" and "B" merge under the first
        // spelling added, and "Alpha" sorts before "zeta" ignoring case.
        JSONArray json = links.toJson();

        assertEquals(new JSONArray("[{\"name\":\"\",\"display\":false,\"groups\":[{\"name\":\"a\",\"ids\":[{\"name\":\"Top\",\"file\":\"t.xml\"}]}]},"
                + "{\"name\":\"Web\",\"display\":true,\"groups\":[{\"name\":\"b\",\"ids\":[{\"name\":\"Alpha\",\"file\":\"a.xml\"},{\"name\":\"zeta\",\"file\":\"z.xml\"}]}]}]").toString(),
                json.toString());
    }
}
