/*
 * Stand-in for the Cast Companion Library's CastException (CCL 1.x, not served by any registry),
 * part of the cast-device stand-in: the class the app (CastNotificationService) catches.
 */
package com.google.sample.castcompanionlibrary.cast.exceptions;

/**
 * A failure of a cast operation.
 */
@SuppressWarnings("serial")
public class CastException extends Exception {
}
