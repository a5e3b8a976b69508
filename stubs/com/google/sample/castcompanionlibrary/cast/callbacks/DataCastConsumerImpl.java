/*
 * Stand-in for the Cast Companion Library's DataCastConsumerImpl (CCL 1.x, not served by any
 * registry), part of the cast-device stand-in: an IDataCastConsumer whose callbacks do nothing, so
 * that a consumer (CastManager.DayframeCastConsumer) overrides only the ones it needs.
 */
package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;

public class DataCastConsumerImpl implements IDataCastConsumer {

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
            String applicationStatus, boolean wasLaunched) {
    }

    @Override
    public void onApplicationDisconnected(int errorCode) {
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }
}
