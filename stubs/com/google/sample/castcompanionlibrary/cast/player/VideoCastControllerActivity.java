/*
 * Stand-in for the Cast Companion Library's player.VideoCastControllerActivity (CCL 1.x, not
 * served by any registry), part of the cast-device stand-in: the activity the app's
 * VideoCastPlayerAcitivity extends. In the library it is the remote control of a video playing
 * on the cast device; the stand-in device plays nothing, so there is nothing to control and the
 * screen is empty.
 */
package com.google.sample.castcompanionlibrary.cast.player;

import android.support.v4.app.FragmentActivity;

public class VideoCastControllerActivity extends FragmentActivity {
}
