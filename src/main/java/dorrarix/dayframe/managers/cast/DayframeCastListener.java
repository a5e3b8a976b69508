/*
 * Callbacks for cast connection, application connect/disconnect events, and onNext, which carries
 * a user ID.
 */
package dorrarix.dayframe.managers.cast;

import com.google.android.gms.cast.ApplicationMetadata;

public interface DayframeCastListener {
	void onApplicationConnected(ApplicationMetadata appMetadata,
			String applicationStatus, String sessionId, boolean wasLaunched);
	void onConnected();
	void onDisconnected();
	void onApplicationDisconnected();
	void onNext(String userId);
}
