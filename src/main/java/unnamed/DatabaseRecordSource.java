/*
 * Streams the rows of a database log source as records. Each read opens a connection through the
 * capture and runs the configuration's query. Every row becomes a map of lower-cased column label
 * to text value, which RecordFactory turns into a record and emit passes on. The control's stop
 * flag is checked before each row, so a stop takes effect between rows.
 */
package unnamed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogfileConfiguration;

/**
 * Reads a database log source with its configuration's query over JDBC; each row, its columns by
 * lower-case label, is a record.
 */
public class DatabaseRecordSource extends RecordSource {

    private final DatabaseRecordCapture capture;
    private final DatabaseConfiguration configuration;

    public DatabaseRecordSource(DatabaseRecordCapture capture, LogfileConfiguration configuration) {
        super(capture.getName());
        this.capture = capture;
        // The cast throws ClassCastException unless a DatabaseConfiguration is passed.
        this.configuration = (DatabaseConfiguration) configuration;
    }

    @Override
    protected void readRecords() throws Exception {
        // Try-with-resources closes the result set, statement and connection in that order, also
        // when a row fails or the read is stopped.
        try (Connection connection = capture.connect(configuration.connectionStringGet());
             PreparedStatement statement = connection.prepareStatement(configuration.queryGet());
             ResultSet rows = statement.executeQuery()) {
            ResultSetMetaData columns = rows.getMetaData();
            while (!getControl().isStopped() && rows.next()) {
                Map<String, String> tokens = new HashMap<>();
                for (int i = 1; i <= columns.getColumnCount(); i++)
                    if (null != rows.getString(i)) tokens.put(columns.getColumnLabel(i).toLowerCase(Locale.ROOT), rows.getString(i));
                emit(RecordFactory.createRecord(configuration, tokens, null));
            }
        }
    }
}
