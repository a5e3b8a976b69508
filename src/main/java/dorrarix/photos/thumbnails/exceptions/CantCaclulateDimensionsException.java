/*
 * Checked exception with only a default constructor, carrying no message or cause.
 */
package dorrarix.photos.thumbnails.exceptions;

public class CantCaclulateDimensionsException extends Exception {
    private static final long serialVersionUID = -80143145479918793L;
}
