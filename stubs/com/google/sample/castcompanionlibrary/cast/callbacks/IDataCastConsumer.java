/*
 * Stand-in for the Cast Companion Library's IDataCastConsumer (CCL 1.x, not served by any
 * registry), part of the cast-device stand-in: the callbacks the app's consumer
 * (CastManager.DayframeCastConsumer) overrides.
 */
package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;

/**
 * Callbacks of a DataCastManager about the receiver application and its messages.
 */
public interface IDataCastConsumer {

    /**
     * The receiver application is running on the connected device.
     */
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
            String applicationStatus, boolean wasLaunched);

    /**
     * The receiver application stopped; errorCode is a CastStatusCodes value.
     */
    public void onApplicationDisconnected(int errorCode);

    /**
     * A message arrived from the receiver on one of the manager's namespaces.
     */
    public void onMessageReceived(CastDevice castDevice, String namespace, String message);
}
