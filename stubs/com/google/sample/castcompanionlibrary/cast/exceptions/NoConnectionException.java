/*
 * Stand-in for the Cast Companion Library's NoConnectionException (CCL 1.x, not served by any
 * registry), part of the cast-device stand-in: thrown by DataCastManager when an operation needs a
 * connected cast device and there is none; caught by the app (CastNotificationService).
 */
package com.google.sample.castcompanionlibrary.cast.exceptions;

/**
 * No cast device is connected.
 */
@SuppressWarnings("serial")
public class NoConnectionException extends Exception {
}
