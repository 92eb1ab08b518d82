/*
 * Builds Report objects from an XML document with the JDK's DOM parser. The constructor parses and
 * closes the stream at once, logging any failure instead of throwing, so callers check isParsed
 * before using getReports. The column elements under each report element become that report's
 * columns, in document order.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wc.reporter.reports.Report;
import wc.reporter.reports.components.ReportLabel;

/**
 * Reads report definitions from XML: one &lt;report&gt; element, or several under one root.
 *
 * <pre>
 * &lt;report title="Top Domains by Hits" group="domain.keyword" rows="10"&gt;
 *   &lt;column heading="Domain" value="key" formatter="ReportURLFormatter"/&gt;
 *   &lt;column heading="Hits" value="count" formatter="ReportDecimalNumberFormatter"/&gt;
 * &lt;/report&gt;
 * </pre>
 *
 * A column's value is "key", "count" or "sum:field" (see {@link Report.Column}).
 */
public class XmlReportParser {

    private static final String CLASS_NAME = "XmlReportParser";

    /**
     * Filled by parse. A failure partway through may leave the reports read so far in the list
     * while isParsed stays false.
     */
    private final List<Report> reports = new ArrayList<>();
    private boolean parsed;

    public XmlReportParser(InputStream in) {
        // try (in) closes the stream whether parsing succeeds or fails.
        try (in) {
            parse(in);
        } catch (Exception e) {
            AppLogger.getInstance().error(CLASS_NAME, "parse", "Unable to parse report definitions. " + e);
        }
    }

    public XmlReportParser(String path) throws IOException {
        // FileInputStream throws here when the file cannot be opened; unlike parse errors, that
        // error is not caught.
        this(new FileInputStream(path));
    }

    /**
     * @return true when the XML was read and holds at least one report
     */
    public boolean isParsed() {
        return parsed;
    }

    public List<Report> getReports() {
        return reports;
    }

    private void parse(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        List<Element> elements = new ArrayList<>();
        // A root that is itself a report is taken first. getElementsByTagName on an element
        // returns only its descendants, so the root is never added twice.
        if ("report".equals(root.getTagName())) {
            elements.add(root);
        }
        NodeList reportNodes = root.getElementsByTagName("report");
        for (int i = 0; i < reportNodes.getLength(); i++) {
            elements.add((Element) reportNodes.item(i));
        }
        for (Element report : elements) {
            List<Report.Column> columns = new ArrayList<>();
            // Columns are searched among all descendants of the report, not only its direct
            // children.
            NodeList columnNodes = report.getElementsByTagName("column");
            for (int c = 0; c < columnNodes.getLength(); c++) {
                Element column = (Element) columnNodes.item(c);
                // getAttribute returns an empty string for a missing attribute, so a column
                // without a formatter gets an empty one.
                columns.add(new Report.Column(column.getAttribute("heading"), column.getAttribute("value"),
                        column.getAttribute("formatter")));
            }
            String title = report.getAttribute("title");
            String rows = report.getAttribute("rows");
            // The title is used for both texts of the label. A missing rows attribute gives 10
            // rows, and a non-numeric one throws, which the constructor logs.
            reports.add(new Report(new ReportLabel(title, title, null), report.getAttribute("group"),
                    rows.isEmpty() ? 10 : Integer.parseInt(rows), columns));
        }
        parsed = !reports.isEmpty();
    }
}
