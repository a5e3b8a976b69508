/*
 * Callback reporting whether a comment was posted, with its id.
 */
package dorrarix.photos.callback;

public interface PostCommentListener extends BaseListener {
    void onSuccess(boolean isPosted, String id);
}
