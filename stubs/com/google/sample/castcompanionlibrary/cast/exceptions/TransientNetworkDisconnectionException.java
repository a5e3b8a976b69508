/*
 * Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException (CCL 1.x, not
 * served by any registry), part of the cast-device stand-in: the class the app
 * (CastNotificationService) catches. The stand-in device never loses its connection for a while,
 * so nothing throws it.
 */
package com.google.sample.castcompanionlibrary.cast.exceptions;

/**
 * The connection to the cast device is lost for the moment and may come back.
 */
@SuppressWarnings("serial")
public class TransientNetworkDisconnectionException extends Exception {
}
