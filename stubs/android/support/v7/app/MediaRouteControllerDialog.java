/*
 * Stand-in for the support library's android.support.v7.app.MediaRouteControllerDialog
 * (mediarouter-v7, not served by any registry), part of the cast-device stand-in: a plain android
 * Dialog naming the selected route, with a button that stops casting (selects the default route
 * again). The stand-in device has no volume, so the dialog shows no volume control whether or not
 * it is enabled. The library's resources are not available, so its texts are fixed English
 * strings.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;

public class MediaRouteControllerDialog extends Dialog {
    private final MediaRouter mRouter;
    private boolean mVolumeControlEnabled = true;

    public MediaRouteControllerDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
        mRouter = MediaRouter.getInstance(context);
    }

    /**
     * Sets whether to enable the volume slider and volume control using the volume keys when the
     * route supports it.
     */
    public void setVolumeControlEnabled(boolean enable) {
        mVolumeControlEnabled = enable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mRouter.getSelectedRoute().getName());

        Button stopButton = new Button(getContext());
        stopButton.setText("Stop casting");
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRouter.selectRoute(mRouter.getDefaultRoute());
                dismiss();
            }
        });
        setContentView(stopButton);
    }
}
