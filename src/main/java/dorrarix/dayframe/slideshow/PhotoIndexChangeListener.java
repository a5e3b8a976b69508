/*
 * Callbacks for slideshow position: a new photo index, or a new stream index with its key.
 */
package dorrarix.dayframe.slideshow;

public interface PhotoIndexChangeListener {
    void onPhotoIndexChanged(int index);

    void onStreamChanged(int index, String streamMd5);
}
