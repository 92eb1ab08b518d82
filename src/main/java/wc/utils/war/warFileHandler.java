/*
 * Reads a zip-based list archive through one ZipFile, which stays open from construction until
 * close. All lookups take paths from the root, with or without a leading or trailing "/", and
 * entryName reduces them to zip entry names. Folders are worked out from entry names, so a folder
 * can be listed even when the archive has no entry of its own for it. Listings scan every entry on
 * each call.
 */
package wc.utils.war;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a list archive (a zip file). Paths inside it are given from its root, such as
 * "/Lists/20250101/Data/tags.json"; a folder is any path that some entry lies under.
 */
public class warFileHandler {
    /**
     * Opened by the constructor, which throws IOException for a missing file or a bad zip. The
     * caller must call close to release it.
     */
    private final ZipFile zip;
    private final String fileName;

    public warFileHandler(final String fileName) throws IOException {
        zip = new ZipFile(fileName);
        this.fileName = fileName;
    }

    public String getFilename() {
        return fileName;
    }

    /**
     * @return the paths, from the root ("/Lists/..."), of the files whose path contains the filter
     *         given, or of all files for null
     */
    public List<String> dumpFileListing(final String filter) {
        final List<String> files = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            final ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && (filter == null || entry.getName().contains(filter))) {
                // The "/" makes the result match the path style that the other methods accept. The
                // filter is tested against the raw entry name, which has no leading "/".
                files.add("/" + entry.getName());
            }
        }
        return files;
    }

    /**
     * @return the names of the folders right under the folder given, sorted
     */
    public List<String> listDirs(final String dir) {
        return list(dir, true);
    }

    /**
     * @return the names of the files right in the folder given, sorted
     */
    public List<String> listFiles(final String dir) {
        return list(dir, false);
    }

    public boolean fileExists(final String path) {
        final ZipEntry entry = zip.getEntry(entryName(path));
        return entry != null && !entry.isDirectory();
    }

    public InputStream openInputStream(final String path) throws IOException {
        final ZipEntry entry = zip.getEntry(entryName(path));
        if (entry == null || entry.isDirectory()) {
            // NoSuchFileException is an IOException, so callers that handle IOException also catch
            // a missing file or a folder path.
            throw new NoSuchFileException(path, zip.getName(), "No such file in the archive");
        }
        return zip.getInputStream(entry);
    }

    public void close() throws IOException {
        zip.close();
    }

    private List<String> list(final String dir, final boolean dirs) {
        final String folder = entryName(dir);
        // An empty folder name, from "" or "/", lists the top level of the archive.
        final String prefix = folder.isEmpty() ? "" : folder + "/";
        final TreeSet<String> names = new TreeSet<>();
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            final String name = entries.nextElement().getName();
            // For dir "/Lists/", the entry "Lists/2025/Data/tags.json" leaves
            // "2025/Data/tags.json", which gives the folder "2025", while "Lists/readme.txt"
            // leaves "readme.txt", which gives a file. A folder entry "Lists/2025/" yields "2025"
            // as a folder. The test slash > 0 skips a rest that begins with "/".
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                final String rest = name.substring(prefix.length());
                final int slash = rest.indexOf('/');
                if (dirs && slash > 0) {
                    names.add(rest.substring(0, slash));
                } else if (!dirs && slash < 0) {
                    names.add(rest);
                }
            }
        }
        // The TreeSet removes the duplicates that come from the many entries under one folder, and
        // it sorts the names.
        return new ArrayList<>(names);
    }

    /**
     * "/Lists/x/" and "Lists/x" both name the zip entry "Lists/x".
     */
    private static String entryName(final String path) {
        // Trimming comes first, so " /Lists/x/ " also maps to "Lists/x". Repeated slashes at
        // either end are all removed.
        String name = path.trim();
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }
}
