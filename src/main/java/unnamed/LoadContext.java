package unnamed;

/**
 * What a {@link ProcessStep} is run with. The steps here read nothing from it, and their callers
 * pass null.
 */
public interface LoadContext {
}
