/*
 * Runs SqlUtils.test against a file-based H2 database that setup creates in a temporary product
 * root. Setup also writes a logfiles.json holding one database source and two sources that are not
 * database sources. A successful test takes and returns Base64 text, so the test encodes the
 * queries and decodes the answer. Failures come back as plain error strings.
 */
package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.utils.utilProductPaths;

/**
 * H11: the SQL test of a database log source, by its alias in myfiles/db/logfiles.json, against an
 * H2 database of the test's own.
 */
class SqlUtilsTest {

    /**
     * The product root property as it was before setup, or null if unset; it is restored after all
     * tests have run.
     */
    private static String saved;
    private static Path database;

    @BeforeAll
    static void product() throws Exception {
        saved = System.getProperty(utilProductPaths.ROOT_PROPERTY);
        Path root = Files.createTempDirectory("i15sql");
        System.setProperty(utilProductPaths.ROOT_PROPERTY, root.toString());
        database = root.resolve("weblog");
        // A jdbc:h2 URL with a file path opens or creates that database file, so the db sources
        // can reach it later by the same path.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + database); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE WEBLOG (URL VARCHAR(200), BYTES INT)");
            // Two rows of 120 and 80 bytes, inserted out of byte order so that the ORDER BY shows
            // in the output.
            s.execute("INSERT INTO WEBLOG VALUES ('http://news.example.org/', 120), ('http://shop.example.com/', 80)");
        }
        Files.createDirectories(root.resolve("myfiles/db"));
        // db1 is a database source with a dbEngine, and textlog has no dbEngine. wrongtype has a
        // dbEngine but a text type. The last two give the two different refusals checked below.
        Files.writeString(root.resolve("myfiles/db/logfiles.json"), new JSONArray(List.of(
                new JSONObject().put("uid", "db1").put("alias", "proxydb").put("typeOfProxy", "database")
                        .put("dbEngine", new JSONObject().put("database", database.toString())),
                new JSONObject().put("uid", "txt1").put("alias", "textlog").put("typeOfProxy", "text"),
                new JSONObject().put("uid", "db2").put("alias", "wrongtype").put("typeOfProxy", "text")
                        .put("dbEngine", new JSONObject().put("database", database.toString())))).toString());
    }

    @AfterAll
    static void restore() {
        if (null == saved) System.clearProperty(utilProductPaths.ROOT_PROPERTY); else System.setProperty(utilProductPaths.ROOT_PROPERTY, saved);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void listsTheDatabaseAndTheRowsOfEachQuery() {
        // Two statements separated by a semicolon; the second names a table that does not exist.
        String result = new String(Base64.getDecoder().decode(SqlUtils.test("proxydb",
                base64("SELECT URL, BYTES FROM WEBLOG ORDER BY BYTES;SELECT * FROM NOSUCHTABLE"))), StandardCharsets.UTF_8);
        // Output lines end in CRLF, and each column header is its name with the SQL type in
        // parentheses.
        assertTrue(result.startsWith("list Dbs:\r\n TABLE_CAT(CHARACTER VARYING)\r\nWEBLOG\r\n"), result);
        // Each query is echoed before its header and rows; ordering by bytes puts the 80-byte row
        // first.
        assertTrue(result.contains("SELECT URL, BYTES FROM WEBLOG ORDER BY BYTES\r\nURL(CHARACTER VARYING), BYTES(INTEGER)\r\n"
                + "http://shop.example.com/, 80\r\nhttp://news.example.org/, 120\r\n"), result);
        // The failing query's exception class is written in place of rows, and the earlier query's
        // rows are still returned.
        assertTrue(result.contains("SELECT * FROM NOSUCHTABLE\r\norg.h2.jdbc.JdbcSQLSyntaxErrorException"), result);
    }

    @Test
    void sourcesThatAreNoDatabaseSources() {
        String query = base64("SELECT 1");
        // Errors are returned as plain text, not Base64: an unknown alias, an alias without a
        // dbEngine, and a source whose typeOfProxy is not database.
        assertEquals("ERROR: Log Configuration alias (nosuch) not found", SqlUtils.test("nosuch", query));
        assertEquals("ERROR: Log Configuration alias (textlog) not DB", SqlUtils.test("textlog", query));
        assertEquals("ERROR: Log Configuration type (text) not DB", SqlUtils.test("wrongtype", query));
    }
}
