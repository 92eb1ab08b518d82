/*
 * Runs a record through an ordered chain of populators built with the nested builder, stopping at
 * the first that rejects it. populate returns true only when every populator accepts, so an empty
 * chain accepts everything. resetAll flushes each populator and empties the chain. closeAll closes
 * each populator but keeps it in the chain.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class RecordPopulatorGroup {

   /**
    * The builder adds to this list directly, and its order is the order populate runs in.
    */
   public final List<RecordPopulator> populators;

   private RecordPopulatorGroup() {
      this.populators = new ArrayList<RecordPopulator>();
   }

   public boolean populate(final HttpRequest2 record) {
      for(int i = 0; i < this.populators.size(); i++) {
         // Example: with a chain A, B, C where B returns false, A and B run, C is never called,
         // and false is returned.
         if (!this.populators.get(i).accept(record)) {
            if(AppLogger.getInstance().isDebugEnabled()) {
               AppLogger.getInstance().debug("MetricLogPopulatorSession", "addRecord", String.format("Populator %s (%s), failed for %s.", this.populators.get(i).getClass().getName(), this.populators.get(i),
                                                                                       record));
            }
            return false;
         }
      }

      return true;
   }

   public void forEachPopulator(final Consumer<RecordPopulator> consumer) {
      this.populators.stream().forEach(consumer);
   }

   public void closeAll() {
      this.populators.stream().forEach(RecordPopulator::close);
   }

   public void resetAll() {
      // Every populator is flushed before the list is cleared, so none is dropped without a flush.
      this.populators.stream().forEach((populator) -> {
         populator.flush();
      });

      this.populators.clear();
   }

   public static RecordPopulatorGroup.Builder builder() {
      return new RecordPopulatorGroup.Builder();
   }

   public static class Builder {

      private final RecordPopulatorGroup chain;

      /**
       * The constructors are private, so groups come only from builder(). build returns the same
       * instance each time, so an addPopulator call after build changes the group that was already
       * returned.
       */
      private Builder() {
         this.chain = new RecordPopulatorGroup();
      }

      public RecordPopulatorGroup.Builder addPopulator(final RecordPopulator populator) {
         this.chain.populators.add(populator);

         return this;
      }

      public RecordPopulatorGroup build() {
         return this.chain;
      }

   }

}
