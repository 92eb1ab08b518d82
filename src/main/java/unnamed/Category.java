package unnamed;

/**
 * A URL category of the list, known by its index.
 */
public class Category {
    private final int index;

    public Category(final int index) {
        this.index = index;
    }

    public int getId() {
        return index;
    }
}
