/*
 * Creates the record handler for a given import.
 */
package unnamed;

/**
 * Makes the record handler of an import.
 */
public interface RecordHandlerProvider {

    RecordHandler createHandler(ImportContext importContext);
}
