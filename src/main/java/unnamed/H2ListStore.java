/*
 * Keeps list entries in an embedded H2 database, one LIST row per entry holding its domain and its
 * JSON text, and answers lookups by domain. start chooses which database file to open, builds a
 * connection pool and creates the table; reset disposes the pool and may delete the files. Loading
 * is a bulk insert: addEntry opens one shared connection and batch statement on first use, and
 * complete flushes, commits and builds the domain index, so rows are committed only in complete.
 * count, lookup and lookupDomain each borrow their own pooled connection.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.DeleteDbFiles;
import org.json.JSONObject;

public class H2ListStore extends AbstractListService {
  private static final String LOG_NAME = "H2List";
  private static final String SELECT_BY_DOMAIN_SQL = "SELECT * FROM LIST WHERE domain = ?";
  /**
   * Upper bound on an entry's JSON text. It sizes the doc column in start, and addEntry drops
   * longer entries instead of inserting them.
   */
  private static final int MAX_ENTRY_LENGTH = 512;
  private static final String DRIVER_CLASS = "org.h2.Driver";
  private static final String DB_NAME_PREFIX = "wavelist";
  private static final String DB_USER = "d2F2ZWNyZXN0";
  private static final String DB_PASSWORD = "c25qm9Cnd47gkMurduB=";
  private static final int BATCH_SIZE = 2000;
  /**
   * Bulk-insert connection shared across addEntry calls. Null means no insert is open; complete
   * closes it and clears it.
   */
  private Connection connection;
  private PreparedStatement insertStatement;
  /**
   * Running count of accepted entries. It is never reset, so batch boundaries carry on from the
   * previous load.
   */
  private int insertCount = 0;
  private JdbcConnectionPool connectionPool;
  private String jdbcUrl;
  private InitContext config;
  /**
   * Set only after start has created the table; reset clears it.
   */
  private boolean ready = false;
  private String dbName;

  public H2ListStore(final StatefulService service) {
    super(service);
    try {
      // Loads the H2 driver class. If the class is not found, construction throws
      // IllegalArgumentException.
      Class.forName(DRIVER_CLASS);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Draws numbers 0–999 from a time-seeded generator until one gives a wavelistN.mv.db name not
   * present in the context directory, and returns the name without its extension, e.g.
   * wavelist417.
   */
  private String findNewDbName(InitContext ctx) {
    return
      new Random(System.currentTimeMillis())
        .ints(0, 1000)
        .filter(i -> !Files.exists(Paths.get(ctx.getDirectory(), String.format("%s%d.mv.db", DB_NAME_PREFIX, i))))
        .mapToObj(i -> String.format("%s%d", DB_NAME_PREFIX, i))
        .findAny()
        .orElse(DB_NAME_PREFIX);
  }

  /**
   * Unless the context asks for a new database, keeps only the most recently modified
   * wavelist*.mv.db file in the directory, deletes every other match and returns the kept file's
   * base name. Falls back to the bare prefix when nothing is found or listing fails.
   */
  private String findExistingDbName(InitContext context) {
    final String methodName = "findDatabase";
    if (context.isNewDatabase()) {
      return findNewDbName(context);
    }

    AtomicLong maxModifiedDate = new AtomicLong(0);
    Optional<Path> dbPath = Optional.empty();
    Optional<String> dbName = Optional.empty();

    try (DirectoryStream<Path> items = Files.newDirectoryStream(Paths.get(context.getDirectory()), DB_NAME_PREFIX + "*.mv.db")) {
      for (Path item: items) {
        final long lastModifiedEpoch = Files.getLastModifiedTime(item).toMillis();
        // The test is strictly greater: a file with the same modified time as the current newest
        // goes to the delete branch.
        if (lastModifiedEpoch > maxModifiedDate.get()) {
          // This DB is the newest so far
          if (dbPath.isPresent()) {
            // Delete the current DB
            if (AppLogger.getInstance().isDebugEnabled()) {
              AppLogger.getInstance().debug(LOG_NAME, methodName,
                String.format("Found (%s) which has a newer modified date (%d) compared to (%s) which modified (%d)",
                  item, lastModifiedEpoch, dbPath.get(), maxModifiedDate.get()));
              AppLogger.getInstance().debug(LOG_NAME, methodName, String.format("Deleting %s", dbPath.get()));
            }
            // The previous newest is older than item, so it is removed before item takes its
            // place.
            Files.delete(dbPath.get());
          }
          dbPath = Optional.of(item);
          maxModifiedDate.set(lastModifiedEpoch);
        } else {
          // Delete this one
          if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(LOG_NAME, methodName,
              String.format("Modified date (%d) is younger than (%s:%d). Delete (%s)",
                lastModifiedEpoch, dbPath.get(), maxModifiedDate.get(), item));
          }
          Files.delete(item);
        }
      }
      if (dbPath.isPresent()) {
        String fileName = dbPath.get().getFileName().toString();
        // The base name is everything before the first dot, e.g. wavelist42.mv.db gives
        // wavelist42.
        dbName = Optional.of(fileName.substring(0, fileName.indexOf(".")));
      }
    } catch (IOException | DirectoryIteratorException e) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: Trying to find db in %s. %s", context.getDirectory(), e));
      }
    }
    return dbName.orElse(DB_NAME_PREFIX);
  }

  private void configure(InitContext context) {
    final String methodName = "configureDatabase";
    // reset runs before config and dbName are replaced, so a delete-on-reset removes the
    // previously configured database, not the one about to be opened.
    reset();
    config = context;
    dbName = findExistingDbName(context);
    // Encrypted databases get the AES cipher and others get compression; e.g. directory /d, name
    // wavelist3, unencrypted gives jdbc:h2:/d/wavelist3;COMPRESS=TRUE.
    jdbcUrl = String.format("jdbc:h2:%s/%s;%s", context.getDirectory(), dbName,
      context.isEncrypted() ? "CIPHER=AES" : "COMPRESS=TRUE");
    if (AppLogger.getInstance().isDebugEnabled()) {
      AppLogger.getInstance().debug(LOG_NAME, methodName, String.format("DB Connection: %s", jdbcUrl));
    }
    // The user and password constants are Base64 text, decoded here as UTF-8. The password is sent
    // as the same value twice with a space between; with CIPHER set, H2 reads the part before the
    // space as the file password and the part after it as the user password.
    connectionPool = JdbcConnectionPool.create(
      jdbcUrl,
      new String(Base64.getDecoder().decode(DB_USER), StandardCharsets.UTF_8),
      String.format("%s %s",
        new String(Base64.getDecoder().decode(DB_PASSWORD), StandardCharsets.UTF_8),
        new String(Base64.getDecoder().decode(DB_PASSWORD), StandardCharsets.UTF_8)));
  }

  @Override
  public InitResult start(final InitContext context) throws Exception {
    final String methodName = "startup";
    // The doc column length follows MAX_ENTRY_LENGTH. IF NOT EXISTS keeps the existing table and
    // its rows when an existing database is reopened.
    final String createTableSql = String.format("CREATE TABLE IF NOT EXISTS LIST(id long not null auto_increment primary key, domain varchar(255), doc varchar(%d))", MAX_ENTRY_LENGTH);
    InitResult returned = InitResult.ERROR;
    configure(context);
    // Only failures inside this block are caught; they are logged, not rethrown, and leave the
    // result at ERROR. An exception from configure propagates to the caller.
    try (Connection connection = connectionPool.getConnection()) {
      connection.setAutoCommit(false);
      try (PreparedStatement statement = connection.prepareStatement(createTableSql)) {
        statement.executeUpdate();
      }
      connection.commit();
      ready = true;
      // count runs after ready is set. An empty table, or a failed count that returns -1, yields
      // READY_NEED_DATA.
      returned = count() > 0 ? InitResult.READY : InitResult.READY_NEED_DATA;
    } catch (SQLException ex) {
      System.err.println("ERROR! " + ex);
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: SQL error creating database. %s", ex));
        AppLogger.getInstance().exception(LOG_NAME, methodName, ex);
      }
    } catch (Exception other) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: Uncaught error creating database. %s", other));
        AppLogger.getInstance().exception(LOG_NAME, methodName, other);
      }
    }
    return returned;
  }

  @Override
  public void reset() {
    ready = false;
    if (connectionPool != null) {
      connectionPool.dispose();
    }
    // Files are deleted only when the stored context asks for it, after the pool is disposed,
    // using the dbName from the previous configure.
    if (config != null && config.isDeleteOnReset()) {
      deleteDb(config);
    }
  }

  /**
   * Opens the connection and statement that stay in fields for the whole bulk insert. Auto-commit
   * is off, so nothing is committed until complete.
   */
  private void prepareInsert() throws SQLException {
    final String insertSql = "INSERT INTO LIST (domain,doc) values (?,?)";
    connection = connectionPool.getConnection();
    connection.setAutoCommit(false);
    insertStatement = connection.prepareStatement(insertSql);

  }

  @Override
  public int threadCount() {
    // Reports one thread; addEntry shares a single connection and prepared statement through
    // fields.
    return 1;
  }

  @Override
  public void addEntry(final ListEntry<?> entry) {
    final String methodName = "addEntry";
    try {
      // A null connection means no bulk insert is open: either the first call ever or the first
      // call after complete.
      if (connection == null) {
        // Beginning of bulk insert
        prepareInsert();
      }

      final String doc = entry.getData().toString();
      // Oversized entries are logged, reported as a warning and dropped. They never reach the
      // batch and never change insertCount.
      if (doc.length() > MAX_ENTRY_LENGTH) {
        // Attempting to add an entry that exceeds the storage limit.
        if (AppLogger.getInstance().isErrorEnabled()) {
          AppLogger.getInstance().error(LOG_NAME, methodName,
            String.format("Invalid entry %s. Size exceeded.", doc));
        }
        ErrorReporter.getInstance().report("System", ErrorReporter.EventSeverity.WARNING,
          String.format("Invalid entry %s. Size exceeded.", doc));
        return;
      }
      // The domain column comes from the entry's DOMAIN field and is what lookupDomain queries.
      // doc holds the full JSON text, which lookupDomain parses back.
      insertStatement.setString(1, entry.getString(EntryField.DOMAIN.key()));
      insertStatement.setString(2, entry.getData().toString());
      insertStatement.addBatch();
      // Post-increment test: the batch runs when the count before this entry is a multiple of
      // 2000. On a fresh store that is after the 1st, 2001st and 4001st entries; complete flushes
      // the rest.
      if (insertCount++ % BATCH_SIZE == 0) {
        insertStatement.executeBatch();
      }
    } catch (SQLException ex) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LOG_NAME, methodName,
          String.format("ERROR: SQL error adding entry %s to database. %s", entry.getData().toString(), ex));
        AppLogger.getInstance().exception(LOG_NAME, methodName, ex);
      }
    } catch (Exception other) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LOG_NAME, methodName,
          String.format("ERROR: Uncaught error adding entry %s to database. %s", entry.getData().toString(), other));
        AppLogger.getInstance().exception(LOG_NAME, methodName, other);
      }
    }
  }

  @Override
  public long count() {
    final String methodName = "count";
    String sql = "SELECT COUNT(*) FROM LIST";
    // Stays -1 when the pool or the query fails, and callers get that value in place of an
    // exception.
    long count = -1L;
    try (Connection connection = connectionPool.getConnection();
         PreparedStatement statement = connection.prepareStatement(sql);
    ) {
      ResultSet resultSet = statement.executeQuery();
      resultSet.next();
      count = resultSet.getLong(1);
    } catch (SQLException e) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: SQL error getting database count. %s", e));
        AppLogger.getInstance().exception(LOG_NAME, methodName, e);
      }
    } catch (Exception other) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: Uncaught error getting database count. %s", other));
        AppLogger.getInstance().exception(LOG_NAME, methodName, other);
      }
    }
    return count;
  }

  @Override
  public boolean isReady() {
    return ready;
  }

  @Override
  public void complete() {
    final String methodName = "complete";
    if (connection != null) {
      // The connection is closed and cleared on failure too, so the next addEntry starts anew.
      try (Connection held = connection) {
        // Add any final statements
        insertStatement.executeBatch();
        insertStatement.close();
        // The commit makes every batched row visible to the other pooled connections. The index is
        // built only after the rows are loaded.
        connection.commit();

        // Now create our index
        try (PreparedStatement statement = connection.prepareStatement("CREATE INDEX i_domain on LIST(domain)")){
          statement.executeUpdate();
        }
      } catch (SQLException e) {
        if (AppLogger.getInstance().isErrorEnabled()) {
          AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: SQL completing batch insert to database %s.", e));
          AppLogger.getInstance().exception(LOG_NAME, methodName, e);
        }
      } finally {
        connection = null;
      }
    }
    // The parent's completion runs after the flush, including when the flush failed with
    // SQLException.
    super.complete();
  }

  @Override
  public Collection<ListEntry<?>> lookup(final String domain) {
    Collection<ListEntry<?>> matchingEntries = new ArrayList<>();
    // Queries each string that DomainParser.domainParts returns for the domain and concatenates
    // the rows. A failure for one part is logged inside lookupDomain and only removes that part's
    // rows.
    for (final String d: DomainParser.domainParts(domain)) {
      matchingEntries.addAll(lookupDomain(d));
    }
    return matchingEntries;
  }

  @Override
  public void deleteDb(final InitContext context) {
    // Deletes the files for the last configured dbName in the context's directory; the third
    // argument turns on H2's quiet mode.
    DeleteDbFiles.execute(context.getDirectory(), dbName, true);
  }

  private Collection<ListEntry<?>> lookupDomain(final String domain) {
    final String methodName = "lookupDomainPart";
    Collection<ListEntry<?>> matchingEntries = new ArrayList<>();
    try (Connection c = connectionPool.getConnection()) {
      // Only the connection is in try-with-resources; the statement is closed by hand after
      // reading. If a later row fails to parse, rows already read stay in the result.
      PreparedStatement statement = c.prepareStatement(SELECT_BY_DOMAIN_SQL);
      statement.setString(1, domain);
      ResultSet rs = statement.executeQuery();
      while (rs.next()) {
        // Each row's doc text is parsed back into a JSONObject and wrapped as an entry.
        JSONObject entry = new JSONObject(rs.getString("doc"));
        matchingEntries.add(new JsonConfigView(entry));
      }
      statement.close();
    } catch (SQLException e) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: SQL error looking up %s in database %s.", domain, e));
        AppLogger.getInstance().exception(LOG_NAME, methodName, e);
      }
    } catch (Exception other) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: Uncaught error looking up %s in database %s.", domain, other));
        AppLogger.getInstance().exception(LOG_NAME, methodName, other);
      }
    }
    return matchingEntries;
  }
}
