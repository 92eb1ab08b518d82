/*
 * Builds paths inside the product directory. Every method recomputes the root from the system
 * property on each call, so setting "wc.product.root" later redirects every path made afterwards.
 * All paths join parts with the platform separator. For example, with root "/opt/p",
 * createDbPath("x.json") gives "/opt/p/myfiles/db/x.json". Names are appended as given, without
 * any check, so a name that contains separators or ".." passes through.
 */
package wc.utils;

import java.io.File;
import java.nio.file.Paths;

/**
 * The product directory's layout. The root comes from the system property "wc.product.root" and
 * defaults to the folder "product" in the working directory.
 */
public final class utilProductPaths {

    public static final String ROOT_PROPERTY = "wc.product.root";

    private utilProductPaths() {
    }

    public static String getRootDirectory() {
        // A relative property value is resolved against the working directory, and normalize drops
        // "." and ".." segments, so "a/../product" becomes "<cwd>/product".
        return Paths.get(System.getProperty(ROOT_PROPERTY, "product")).toAbsolutePath().normalize().toString();
    }

    public static String getFileSeparator() {
        return File.separator;
    }

    public static String getMyFilesDirectory() {
        return createRootPath("myfiles");
    }

    public static String getPluginDirectory() {
        return createRootPath("plugin");
    }

    public static String getUploadsDirectory() {
        return createRootPath("uploads");
    }

    public static String createMyFilesPath(String name) {
        return getMyFilesDirectory() + getFileSeparator() + name;
    }

    public static String createDbPath(String name) {
        return createMyFilesPath("db") + getFileSeparator() + name;
    }

    public static String createPluginPath(String name) {
        return getPluginDirectory() + getFileSeparator() + name;
    }

    public static String createUtilsPath(String name) {
        return createRootPath("utils") + getFileSeparator() + name;
    }

    public static String createLogsPath(String name) {
        return createRootPath("logs") + getFileSeparator() + name;
    }

    private static String createRootPath(String name) {
        return getRootDirectory() + getFileSeparator() + name;
    }
}
