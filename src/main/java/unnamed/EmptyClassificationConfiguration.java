/*
 * A classification configuration with a fixed name and a freshly built ClassificationSet.
 */
package unnamed;

/**
 * The policy that classifies no category.
 */
public class EmptyClassificationConfiguration extends ClassificationConfiguration {
    private static final String NAME = "No Classifications";

    public EmptyClassificationConfiguration() {
        super(NAME, new ClassificationSet());
    }
}
