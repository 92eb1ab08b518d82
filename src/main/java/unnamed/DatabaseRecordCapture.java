/*
 * Opens JDBC connections for a database log source: the held configuration turns the caller's
 * connection string into a URL and supplies an optional user name and password, and its database
 * name names the source.
 */
package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * An opened database log source: connects to it with a configuration's connection string.
 */
public class DatabaseRecordCapture {

    private final DatabaseConnectionConfig connectionConfig;

    public DatabaseRecordCapture(DatabaseConnectionConfig connectionConfig) {
        this.connectionConfig = connectionConfig;
    }

    public Connection connect(String connectionString) throws SQLException {
        // An absent user name or password goes to DriverManager as null; the caller owns the
        // returned connection and must close it.
        return DriverManager.getConnection(connectionConfig.buildUrl(connectionString),
                connectionConfig.getUsername().orElse(null), connectionConfig.getPassword().orElse(null));
    }

    public String getName() {
        // With no database configured the name is the empty string.
        return connectionConfig.getDatabase().orElse("");
    }
}
