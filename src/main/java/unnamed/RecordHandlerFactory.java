package unnamed;

/**
 * Provides a factory for construction of a {@link RecordHandler}.
 */
public class RecordHandlerFactory implements RecordHandlerProvider {
   @Override
   public RecordHandler createHandler(ImportContext importContext) {
      // Each call returns a new DefaultRecordHandler built from the given import context.
      return new DefaultRecordHandler(importContext);
   }
}
