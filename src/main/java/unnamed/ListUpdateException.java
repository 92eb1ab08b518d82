/*
 * Checked exception that ListEditor throws when the product's customizations reject a rename or an
 * update.
 */
package unnamed;

/**
 * A change to the product's list customizations failed.
 */
public class ListUpdateException extends Exception {

    public ListUpdateException(String message) {
        super(message);
    }
}
