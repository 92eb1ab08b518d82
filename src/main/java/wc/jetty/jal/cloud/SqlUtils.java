/*
 * Runs ad hoc SQL against the database behind a configured log alias and returns a text report.
 * test resolves the alias to a DatabaseConfiguration and builds one connection config. It then
 * calls listDbs once and runQuery for each query. Each of those opens its own JDBC connection,
 * closes it in finally and renders the result set with convertResultSetToString. SQL failures are
 * logged and rethrown, then caught in test, which writes the exception text into the report so
 * later queries still run.
 */
package wc.jetty.jal.cloud;

import com.google.common.base.Charsets;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import unnamed.DatabaseConnectionConfig;
import unnamed.LogfileConfigurationRegistry;
import unnamed.MetricServerConfig;
import unnamed.ProductType;

import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogfileConfiguration;
import wc.utils.logging.logging;
import wc.utils.xml.xmlLogfiles;

public class SqlUtils
{
  private static final String CURRENT_CLASS_NAME = "SqlUtils";

  /**
   * Queries arrive as one Base64 string of UTF-8 text split on ';'. "SELECT 1;SELECT 2;" yields
   * two queries because String.split drops the trailing empty piece, and a ';' inside a quoted
   * literal cuts a query in two. Invalid Base64 makes the decoder throw before any lookup. Each
   * failed configuration check returns a plain-text ERROR line. Only the fully resolved path
   * Base64-encodes its report, even when every query failed.
   */
  public static String test(String xmlAlias, String queryListBase64) {

    String[] queryList = new String(Base64.getDecoder().decode(queryListBase64), Charsets.UTF_8).split(";");
    StringBuilder result = new StringBuilder();
    xmlLogfiles logfileDef = MetricServerConfig.getLogfilesConfig(ProductType.LOGFILE).getLogfile(xmlAlias);
    if (logfileDef == null) {
      result.append(String.format("ERROR: Log Configuration alias (%s) not found", xmlAlias));
    } else if (!logfileDef.isDb()) {
      result.append(String.format("ERROR: Log Configuration alias (%s) not DB", xmlAlias));
    } else {
      // The alias's proxy type selects the registered configuration. It must be a
      // DatabaseConfiguration because its connection string is what listDbs and runQuery pass to
      // buildUrl.
      LogfileConfiguration logfileConfiguration = LogfileConfigurationRegistry.getInstance().getConfiguration(logfileDef.typeOfProxyGet());
      if (logfileConfiguration == null) {
        result.append(String.format("ERROR: Log Configuration type (%s) not Found", logfileDef.typeOfProxyGet()));
      } else if (!(logfileConfiguration instanceof DatabaseConfiguration)) {
        result.append(String.format("ERROR: Log Configuration type (%s) not DB", logfileDef.typeOfProxyGet()));
      } else {
        DatabaseConfiguration databaseConfiguration = (DatabaseConfiguration)logfileConfiguration;
        DatabaseConnectionConfig connectionConfig = logfileDef.dbEngineGet().createConnectionConfig(Optional.empty());
        result.append("list Dbs:\r\n ");
        // A failed catalog listing does not stop the queries; its exception text takes the
        // listing's place.
        try {
          result.append(listDbs(connectionConfig, databaseConfiguration));
        } catch (SQLException e) {
          result.append(e);
        }
        result.append("\r\n");
        // forEachOrdered keeps sections in submission order: query text, then rows or exception
        // text, then a line break.
        Arrays.asList(queryList).stream().forEachOrdered(query -> {
          result.append(query).append("\r\n");
          try {
            result.append(runQuery(connectionConfig, databaseConfiguration, query));
          } catch (SQLException e) {
            result.append(e);
          }
          result.append("\r\n");
        });

        return Base64.getEncoder().encodeToString(result.toString().getBytes(Charsets.UTF_8));
      }
    }


    return result.toString();
  }

  private static DatabaseConnectionConfig createConnectionConfig(Optional<String> proxy) {

    return new DatabaseConnectionConfig.Builder()
            .withHost("db-host.example")
            .withUsername("sa")
            .withPassword("<password>")
            .withDatabase("Superview")
            .withPort(1433)
            .build();
  }

  /**
   * Lists the server's catalogs through DatabaseMetaData.getCatalogs, rendered like a query
   * result. Any SQLException is logged with the config name and rethrown to test. Close failures
   * in finally are only logged, so they never replace the result or the original exception.
   */
  private static String listDbs(DatabaseConnectionConfig connectionConfig, DatabaseConfiguration databaseConfiguration) throws SQLException {
    String CURRENT_METHOD_NAME = "runQuery";

    ResultSet resultSet = null;
    Connection connection = null;

    try {

      String databaseUrl = connectionConfig.buildUrl(databaseConfiguration.connectionStringGet());
      final String username = connectionConfig.getUsername().orElse(null);
      final String password = connectionConfig.getPassword().orElse(null);

      connection = DriverManager.getConnection(databaseUrl, username, password);
      resultSet = connection.getMetaData().getCatalogs();

      // Only scrollable result sets support beforeFirst, and calling it on a forward-only set
      // would throw. Rewinding ensures the next() loop in convertResultSetToString starts at the
      // first row.
      if (resultSet.getType() != ResultSet.TYPE_FORWARD_ONLY) {
        resultSet.beforeFirst();
      }

      return convertResultSetToString(resultSet);
    } catch (SQLException e) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                String.format("ERROR: While listing entries for %s using config %s. %s",
                        connectionConfig, databaseConfiguration.configNameGet(), e));
        logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
      }
      throw e;
    } finally {
      if (resultSet != null) {
        try {
          resultSet.close();
        } catch (SQLException e) {
          if (logging.getInstance().perrReady()) {
            logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                    String.format("ERROR: Closing result set for query. %s", e));
          }
        }
      }
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException e) {
          if (logging.getInstance().perrReady()) {
            logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                    String.format("ERROR: Closing database connection %s. %s", connectionConfig, e));
          }
        }
      }
    }
  }

  /**
   * Runs one query on a fresh connection as a parameterless PreparedStatement. executeQuery
   * accepts only statements that return rows, so an update or DDL statement ends in an
   * SQLException, which test writes into the report.
   */
  private static String runQuery(DatabaseConnectionConfig connectionConfig, DatabaseConfiguration databaseConfiguration, String query) throws SQLException {
    String CURRENT_METHOD_NAME = "runQuery";

    PreparedStatement statement = null;
    ResultSet resultSet = null;
    Connection connection = null;
    try {

      String databaseUrl = connectionConfig.buildUrl(databaseConfiguration.connectionStringGet());
      final String username = connectionConfig.getUsername().orElse(null);
      final String password = connectionConfig.getPassword().orElse(null);

      connection = DriverManager.getConnection(databaseUrl, username, password);
      statement = connection.prepareStatement(query);
      resultSet = statement.executeQuery();

      if (resultSet.getType() != ResultSet.TYPE_FORWARD_ONLY) {
        resultSet.beforeFirst();
      }

      return convertResultSetToString(resultSet);
    } catch (SQLException e) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                String.format("ERROR: While listing entries for %s with query %s using config %s. %s",
                        connectionConfig, query, databaseConfiguration.configNameGet(), e));
        logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
      }
      throw e;
    } finally {
      if (statement != null) {
        try {
          statement.close();
        } catch (SQLException e) {
          if (logging.getInstance().perrReady()) {
            logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                    String.format("ERROR: Closing prepared statement %s. %s", query, e));
          }
        }
      }
      if (resultSet != null) {
        try {
          resultSet.close();
        } catch (SQLException e) {
          if (logging.getInstance().perrReady()) {
            logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                    String.format("ERROR: Closing result set for query %s. %s", query, e));
          }
        }
      }
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException e) {
          if (logging.getInstance().perrReady()) {
            logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                    String.format("ERROR: Closing database connection %s. %s", connectionConfig, e));
          }
        }
      }
    }
  }

  /**
   * Renders a header of name(type) pairs, then one line per row, comma-separated with CRLF
   * endings. JDBC columns are 1-based, hence the +1. For columns id INT and name VARCHAR and one
   * row, the output is id(INT), name(VARCHAR), CRLF, 1, abc, CRLF. With no rows only the header
   * remains.
   */
  private static String convertResultSetToString(ResultSet resultSet) throws SQLException {

    String CURRENT_METHOD_NAME = "convertResultSetToString";
    StringBuilder resultBuilder = new StringBuilder();
    try {
      int columnCount = resultSet.getMetaData().getColumnCount();
      int currentColumn = 0;
      while (currentColumn < columnCount) {
        resultBuilder.append(resultSet.getMetaData().getColumnName(currentColumn + 1)).append("(").
                append(resultSet.getMetaData().getColumnTypeName(currentColumn + 1)).append(")");
        currentColumn++;
        if (currentColumn < columnCount) {
          resultBuilder.append(", ");
        }
      }
      resultBuilder.append("\r\n");

      while (resultSet.next()) {
        int currentResultColumn = 0;
        while (currentResultColumn < columnCount) {
          // getString gives null for SQL NULL, which StringBuilder appends as the text null.
          resultBuilder.append(resultSet.getString(currentResultColumn + 1));
          currentResultColumn++;
          if (currentResultColumn < columnCount) {
            resultBuilder.append(", ");
          }
        }
        resultBuilder.append("\r\n");
      }

    } catch (SQLException e) {
      // Rethrown after logging, so the calling method's own catch also logs and propagates it.
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                "ERROR: Converting Result Set" + resultSet + ". " + e);
      }
      throw e;
    }
    return resultBuilder.toString();
  }
}
