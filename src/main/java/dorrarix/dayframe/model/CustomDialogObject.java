package dorrarix.dayframe.model;

/**
 * An item of a CustomDialogWithList: the list shows and filters items by their name.
 */
public interface CustomDialogObject {
    /**
     * One string serves as both label and filter key.
     */
    public String getName();
}
