/*
 * Thin static wrappers over java.io.File and java.nio.file.Files that take path strings and report
 * outcomes as booleans, except moveFile, which throws.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File helpers by path name.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        // True when the directory already exists or mkdirs creates it together with its parents;
        // false when, for example, a plain file has that name.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean fileExists(String path) {
        // False for a directory or a missing path.
        return new File(path).isFile();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static void moveFile(String from, String to) {
        try {
            // An existing target is replaced, and IOException is rethrown unchecked, so callers
            // need no throws clause.
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
