/*
 * Iterates the lines of one kind of data file across every list of an archive. hasNext reads one
 * line ahead into pending and checks isDone before each read. readLine opens the archive on first
 * use, then steps through the current reader, the queue of files for the current list and the
 * iterator of list keys. When the lines run out, isDone turns true or a read fails, close releases
 * the reader and archive and marks the cursor closed for good.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import wc.utils.war.warFileHandler;

/**
 * Reads the lines of one kind of data file from the lists of a list archive. Each list is a
 * folder /Lists/&lt;key&gt; (its date, yyyyMMdd) with its data files in /Lists/&lt;key&gt;/Data; the
 * files read are those whose name starts with the data prefix. Lists are read in the order of
 * listKeys(), each line as a MetricLine with the list's key, until isDone(). An archive that
 * cannot be read is logged and gives no more lines.
 */
public abstract class WarListCursor implements Iterator<MetricLine> {
    private static final String LOG_NAME = "WarListCursor";
    private static final String LISTS_DIR = "/Lists";
    private static final String DATA_DIR = "Data";

    private final String warPath;
    private final String dataPrefix;
    /**
     * Files of the current list still to be opened; it is filled only when a new key is taken.
     */
    private final Deque<String> files = new ArrayDeque<>();
    private warFileHandler war;
    private Iterator<String> keys;
    /**
     * The list whose files are being read; every line made from them carries it.
     */
    private String key;
    private BufferedReader reader;
    /**
     * A line read ahead by hasNext and not yet returned by next.
     */
    private MetricLine pending;
    /**
     * Set by close; once it is set, hasNext never reads again.
     */
    private boolean closed = false;

    protected WarListCursor(final String warPath, final String dataPrefix) {
        this.warPath = warPath;
        this.dataPrefix = dataPrefix;
    }

    /**
     * @return the keys of the lists that hold a data file, in name order
     */
    public Collection<String> listKeys() throws IOException {
        final List<String> found = new ArrayList<>();
        for (final String dir : war.listDirs(LISTS_DIR)) {
            // A list with no file matching the data prefix is left out, so every key yields at
            // least one file to read.
            if (!dataFiles(dir).isEmpty()) {
                found.add(dir);
            }
        }
        return found;
    }

    /**
     * @return true once no more lines are wanted
     */
    public abstract boolean isDone();

    @Override
    public boolean hasNext() {
        // A pending line is kept across repeated hasNext calls, so calling hasNext twice never
        // skips a line.
        if (pending == null && !closed && !isDone()) {
            try {
                // An IOException leaves pending null, so the cursor closes below and yields no
                // more lines.
                pending = readLine();
            } catch (IOException e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(LOG_NAME, "hasNext", String.format("ERROR: Reading %s from %s. %s", dataPrefix, warPath, e));
                }
            }
        }
        // Closing whenever nothing is pending releases the archive as soon as the lines run out,
        // isDone turns true or a read fails.
        if (pending == null) {
            close();
        }
        return pending != null;
    }

    @Override
    public MetricLine next() {
        // next goes through hasNext, so it works without a prior hasNext call and throws
        // NoSuchElementException at the end.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final MetricLine line = pending;
        pending = null;
        return line;
    }

    private MetricLine readLine() throws IOException {
        // The archive and its list keys are opened only on the first read.
        if (war == null) {
            war = new warFileHandler(warPath);
            keys = listKeys().iterator();
        }
        // Each pass either returns a line or moves one step: finish the open file, open the next
        // queued file, take the next list's files, or return null at the end. An empty file is
        // closed and the loop moves on without returning.
        while (true) {
            if (reader != null) {
                final String line = reader.readLine();
                if (line != null) {
                    return new MetricLine(key, line);
                }
                reader.close();
                reader = null;
            } else if (!files.isEmpty()) {
                // Files are read as UTF-8 from the current list's Data folder.
                reader = new BufferedReader(new InputStreamReader(
                    war.openInputStream(dataDir(key) + "/" + files.poll()), StandardCharsets.UTF_8));
            } else if (keys.hasNext()) {
                key = keys.next();
                files.addAll(dataFiles(key));
            } else {
                return null;
            }
        }
    }

    private List<String> dataFiles(final String listKey) {
        return war.listFiles(dataDir(listKey)).stream().filter(name -> name.startsWith(dataPrefix)).toList();
    }

    private static String dataDir(final String listKey) {
        return LISTS_DIR + "/" + listKey + "/" + DATA_DIR;
    }

    private void close() {
        closed = true;
        try {
            if (reader != null) {
                reader.close();
            }
            if (war != null) {
                war.close();
            }
        } catch (IOException e) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_NAME, "close", String.format("ERROR: Closing %s. %s", warPath, e));
            }
        }
        reader = null;
        war = null;
    }
}
