package dorrarix.photos.fivehundredpx.model;

/**
 * Caption of a 500px photo: the description and the creation time in epoch seconds.
 */
public class FiveHundredPxCaption {

    public String text;
    /**
     * Kept as a string; nothing here parses it as a number.
     */
    public String createdTime;

    public FiveHundredPxCaption() {
    }
}
