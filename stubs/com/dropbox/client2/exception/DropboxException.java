/*
 * Stand-in for the Dropbox Android SDK 1.x DropboxException (not served by any registry): the
 * error the DropboxAPI stand-in throws for an unlinked session, an unknown path or a failed read
 * of its local folder.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	private static final long serialVersionUID = 1L;

	public DropboxException(String detailMessage) {
		super(detailMessage);
	}

	public DropboxException(Throwable throwable) {
		super(throwable);
	}
}
