/*
 * Subclasses the cast library's video controller activity, adding and overriding nothing.
 */
package dorrarix.dayframe.activities;

import com.google.sample.castcompanionlibrary.cast.player.VideoCastControllerActivity;

public class VideoCastPlayerAcitivity extends VideoCastControllerActivity{
}
