/*
 * Displays a bitmap with a green square outline around each face found in it. Detection runs once
 * in the constructor, for up to five faces, and every draw reuses the stored count and face array.
 */
package dorrarix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.view.View;

import dorrarix.util.L;

public class FaceDrawer extends View {

    private int mNumberOfFace = 5;
    private FaceDetector mFaceDetect;
    private FaceDetector.Face[] mFace;
    private int mNumberOfFaceDetected;
    private Bitmap mBitmap;
    private float mEyesDistance;

    public FaceDrawer(Context context, Bitmap bitmap) {
        super(context);
        mBitmap = bitmap;
        mFace = new FaceDetector.Face[mNumberOfFace];
        mFaceDetect = new FaceDetector(mBitmap.getWidth(), mBitmap.getHeight(), mNumberOfFace);
        mNumberOfFaceDetected = mFaceDetect.findFaces(mBitmap, mFace);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, null);
        Paint myPaint = new Paint();
        myPaint.setColor(Color.GREEN);
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setStrokeWidth(3);

        L.d("mNumberOfFaceDetected: %d", mNumberOfFaceDetected);
        // Only the first mNumberOfFaceDetected slots are filled, so the loop stops there instead
        // of walking the whole array.
        for (int count = 0; count < mNumberOfFaceDetected; count++) {
            FaceDetector.Face face = mFace[count];
            PointF midPoint = new PointF();
            face.getMidPoint(midPoint);
            mEyesDistance = face.eyesDistance();
            // Each square is centred on the face midpoint with a half-width of twice the eye
            // distance, e.g. midpoint (100, 80) and distance 20 give the box from 60,40 to
            // 140,120.
            canvas.drawRect((int) (midPoint.x - mEyesDistance * 2),
                    (int) (midPoint.y - mEyesDistance * 2),
                    (int) (midPoint.x + mEyesDistance * 2),
                    (int) (midPoint.y + mEyesDistance * 2), myPaint);

        }
    }
}
