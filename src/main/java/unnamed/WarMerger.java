/*
 * Copies files from one list archive into another by opening the target as a zip file system and
 * streaming each matching source file into it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import wc.utils.war.warFileHandler;

/**
 * Merges one list archive into another: each file of the source under the base folder is written
 * to the same path of the target archive, replacing a file of that path.
 */
public final class WarMerger {

    private WarMerger() {
    }

    public static void merge(String base, warFileHandler in, warFileHandler out) throws IOException {
        // The jar: URI over the target's absolute path lets the JDK's zip file system provider
        // open the archive. Closing that file system at the end of the try writes the changes back
        // to the file.
        URI target = URI.create("jar:" + Paths.get(out.getFilename()).toAbsolutePath().toUri());
        try (FileSystem zip = FileSystems.newFileSystem(target, Map.of())) {
            for (String file : in.dumpFileListing(null)) {
                // This is a plain string prefix test, so a base of /A also takes /AB/x.
                if (file.startsWith(base)) {
                    Path path = zip.getPath(file);
                    // Parent folders are created first, since Files.copy does not create them.
                    if (path.getParent() != null) {
                        Files.createDirectories(path.getParent());
                    }
                    try (InputStream data = in.openInputStream(file)) {
                        Files.copy(data, path, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
