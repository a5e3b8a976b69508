/*
 * Checked exception with only a default constructor, carrying no message or cause.
 */
package dorrarix.photos.thumbnails.exceptions;

public class ImageTooSmallException extends Exception {	
    private static final long serialVersionUID = -4279578395225996209L;
}
