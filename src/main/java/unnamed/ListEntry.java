/*
 * Typed read-only accessors over a document of type T. Call has before a getter, since the shown
 * code does not fix what a getter returns for a missing key.
 */
package unnamed;

/**
 * A read-only view of one list entry or configuration document. Keys may be paths such as
 * "a/b", as JsonConfigView reads them.
 *
 * @param <T> the type of the document behind the view
 */
public interface ListEntry<T> {
    String getString(String key);

    int getInt(String key);

    double getDouble(String key);

    boolean getBoolean(String key);

    /**
     * @return the document behind the view
     */
    T getData();

    boolean has(String key);
}
