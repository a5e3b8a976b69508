package dorrarix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.util.AttributeSet;

import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Runs face detection once, on a background thread, for the first non-null bitmap shown.
 */
public class FaceAwareNetworkImageView extends NetworkImageView {
    protected boolean mFaceDetectionAttempted = false;
    protected Face[] mFaceList;

    public static final int MAX_NUM_FACES = 5;

	public FaceAwareNetworkImageView(Context context) {
        super(context, null);
	}

	public FaceAwareNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FaceAwareNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Returns the list of faces, if any.
     * @return array of {@link FaceDetector.Face Face} objects in the bitmap. May be null if face
     * detection hasn't been done yet
     */
    public Face[] getFaceList() {
        return mFaceList;
    }

    public int getNumFaces() {
        if (mFaceList == null) {
            return 0;
        }
        int count = 0;
        for (Face face : mFaceList) {
            if (face != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        super.setImageBitmap(bm);

        // Only the first bitmap is examined; later bitmaps keep the earlier result because the
        // flag stays set.
        if (!mFaceDetectionAttempted && bm != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    // Detection fills this array in place, so readers may see a partly filled or
                    // null-padded array until detection ends; getNumFaces counts the faces filled
                    // in so far.
                    mFaceList = new Face[MAX_NUM_FACES];
                    // FaceDetector needs an even width and an RGB_565 bitmap.
                    Bitmap evenBm = bm.getWidth() % 2 == 0 ? bm
                            : Bitmap.createBitmap(bm, 0, 0, bm.getWidth() - 1, bm.getHeight());
                    Bitmap faceBm = evenBm.getConfig() == Bitmap.Config.RGB_565 ? evenBm
                            : evenBm.copy(Bitmap.Config.RGB_565, false);
                    FaceDetector face_detector = new FaceDetector(faceBm.getWidth(), faceBm.getHeight(), MAX_NUM_FACES);
                    int numFacesDetected = face_detector.findFaces(faceBm, mFaceList);
                    mFaceDetectionAttempted = true;
                    L.d("numFacesDetected: %d", numFacesDetected);
                }
            }).start();
        }
    }
}
