/*
 * Holds connection settings built through the Builder; open() copies them into a new config,
 * possibly with another database, and hands that config to a DatabaseRecordCapture.
 */
package unnamed;

import java.util.Optional;

/**
 * Where a database log source is: host, port, database and credentials. buildUrl fills them into a
 * configuration's JDBC connection string at {host}, {port} and {database}.
 */
public class DatabaseConnectionConfig {

    /**
     * The host starts empty and the port at 0, so an unset value fills its placeholder with "" or
     * "0".
     */
    private String host = "";
    private int port;
    private String database;
    private String username;
    private String password;

    public String buildUrl(String connectionString) {
        return connectionString.replace("{host}", host).replace("{port}", String.valueOf(port))
                .replace("{database}", getDatabase().orElse(""));
    }

    public Optional<String> getDatabase() {
        return Optional.ofNullable(database);
    }

    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    /**
     * @param source the database to read, in place of the configured one
     */
    public DatabaseRecordCapture open(Optional<String> source) {
        // A new config is built, so this one keeps its own database; an empty source falls back to
        // it.
        DatabaseConnectionConfig config = new Builder().withHost(host).withPort(port).withDatabase(source.orElse(database))
                .withUsername(username).withPassword(password).build();
        return new DatabaseRecordCapture(config);
    }

    @Override
    public String toString() {
        // Leaves out the username and the password.
        return host + ":" + port + "/" + database;
    }

    public static class Builder {

        /**
         * build() returns this instance itself, so later with* calls still change the config
         * already built.
         */
        private final DatabaseConnectionConfig config = new DatabaseConnectionConfig();

        public Builder withHost(String host) {
            config.host = host;
            return this;
        }

        public Builder withPort(int port) {
            config.port = port;
            return this;
        }

        public Builder withDatabase(String database) {
            config.database = database;
            return this;
        }

        public Builder withUsername(String username) {
            config.username = username;
            return this;
        }

        public Builder withPassword(String password) {
            config.password = password;
            return this;
        }

        public DatabaseConnectionConfig build() {
            return config;
        }
    }
}
