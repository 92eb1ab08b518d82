/*
 * Serves texts from properties bundles on the class path. Each bundle is loaded once, on first
 * use, and then kept in a shared map. A lookup returns the bundle's text or the caller's default.
 * The overloads with arguments pass the chosen text, default included, through MessageFormat.
 */
package wc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Message bundles: a bundle is the class path resource "&lt;dir&gt;&lt;name&gt;.properties". A
 * missing bundle or key gives the default text. Texts with arguments are formatted by
 * MessageFormat.
 */
public final class utilProperties {

    private static final String DEFAULT_DIR = "/";
    /**
     * The map is keyed by directory plus bundle name. A bundle that is missing or unreadable is
     * cached as an empty Properties, so it is not looked up again and its defaults are used from
     * then on.
     */
    private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

    private utilProperties() {
    }

    public static String getPropValue(String bundle, String key, String defaultText) {
        return getPropValue(DEFAULT_DIR, bundle, key, defaultText);
    }

    public static String getPropValue(String bundle, String key, String defaultText, Object[] args) {
        return format(getPropValue(bundle, key, defaultText), args);
    }

    public static String getPropValue(String dir, String bundle, String key, String defaultText) {
        // The directory and the name are joined directly, so dir must end with "/". For example,
        // ("/", "messages") loads "/messages.properties", and the leading "/" makes
        // getResourceAsStream resolve from the class path root.
        return BUNDLES.computeIfAbsent(dir + bundle, utilProperties::loadBundle).getProperty(key, defaultText);
    }

    public static String format(String pattern, Object[] args) {
        // MessageFormat rules apply, so {0} is replaced and single quotes are consumed as quoting.
        // For example, "{0} files" with {3} gives "3 files", while "it's {0}" loses its quote and
        // the placeholder inside it.
        return MessageFormat.format(pattern, args);
    }

    private static Properties loadBundle(String name) {
        Properties props = new Properties();
        try (InputStream in = utilProperties.class.getResourceAsStream(name + ".properties")) {
            if (in != null) {
                // Reads through a UTF-8 reader, so the bundles can hold non-Latin-1 text without
                // escapes.
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // A bundle that cannot be read gives the default texts.
        }
        return props;
    }
}
