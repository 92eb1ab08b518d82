/*
 * Declares no constructor, so the fields are kept as passed, with no checks on rows or columns;
 * titleGet returns the same value as title().
 */
package wc.reporter.reports;

import java.util.List;

import wc.reporter.reports.components.ReportLabel;

/**
 * A report definition: its title, and one query over the metric index that groups the documents
 * by a field, sorts the groups by the first figure column and keeps the first rows.
 *
 * @param title the report's title
 * @param groupField the field whose values are the rows
 * @param rows how many rows the report holds at most
 * @param columns the columns, in order
 */
public record Report(ReportLabel title, String groupField, int rows, List<Column> columns) {

    /**
     * A column: its heading, the formatter name of its cells, and what it shows: the group's value
     * ("key"), its document count ("count"), or the sum of a numeric field ("sum:field").
     */
    public record Column(String heading, String value, String formatter) {

        public boolean isKey() {
            return "key".equals(value);
        }

        public boolean isCount() {
            return "count".equals(value);
        }

        /**
         * @return the summed field, or null when the column shows no sum
         */
        public String sumField() {
            // "sum:bytes" gives "bytes" and "sum:" gives an empty name. A null value throws here,
            // while isKey and isCount return false for null.
            return value.startsWith("sum:") ? value.substring(4) : null;
        }
    }

    public ReportLabel titleGet() {
        return title;
    }
}
