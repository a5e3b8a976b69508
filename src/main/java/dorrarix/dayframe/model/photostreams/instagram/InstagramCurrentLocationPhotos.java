/*
 * Deprecated Instagram photostream of media near the device's current position. Each load or
 * next-page call first resolves a location on the main thread, falling back to the last known
 * network fix and then the GPS fix. Only then does it issue a media search at those coordinates.
 * Signed-in clients search with their own session, while others pass the fixed token from
 * getDorrarixAccessToken. Every outcome, including no location or a disabled provider, ends in the
 * shared photo callback.
 */
package dorrarix.dayframe.model.photostreams.instagram;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import dorrarix.dayframe.CurrentLocationFinder;
import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

@Deprecated
public class InstagramCurrentLocationPhotos extends InstagramPhotostream {
    public static final String ID = "InstagramCurrentLocationPhotos";
    public static final int NAME_RES = R.string.instagram_location_photos;
    public static final boolean CAN_PAGINATE = true;
    public static final boolean STATIC = true;
    /**
     * Sent only with the first-page search. loadNextPage omits this argument when signed in and
     * passes -1 in its place otherwise.
     */
    public static final int DEFAULT_RADIUS = 25;
    public static final boolean AUTHENTICATION_REQUIRED = false;

    public InstagramCurrentLocationPhotos(Context ctx, InstagramPhotos instagram,
            JSONObject streamInfo) throws Exception {
        super(ctx, instagram, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, streamInfo);
    }

    public static JSONObject getJson() {
        return getStreamJson(ID);
    }

    public void getCurrentLocation(final Context ctx, final CurrentLocationFinder.CurrentLocationListener listener) {
        // The finder is built and started inside a Runnable posted to the main looper, so it is
        // created on the main thread whatever thread calls this method.
        new Handler(ctx.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                new CurrentLocationFinder(ctx, new CurrentLocationFinder.CurrentLocationListener() {
                    @Override public void onLocation(Location location) {
                        // Fall back to the last known location when no fix was obtained
                        if (location == null) {
                            LocationManager locMgr =
                                    (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                            // The network provider is tried before GPS. If both return null, the
                            // null is still passed on, and the callers in this class report it as
                            // a failure.
                            location = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location == null) {
                                location = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            }
                        }
                        listener.onLocation(location);
                    }

                    @Override public void onProviderDisabled(String provider) {
                        // Passed through unchanged; no fallback is tried when a provider is
                        // disabled.
                        listener.onProviderDisabled(provider);
                    }
                }).getCurrentLocation(ctx, true, 1);
            }
        });
    }

    /**
     * Returns the createdTime of the last photo in mPhotoList, or null when the list is null or
     * empty, for example before the first page has arrived.
     */
    public String getMaxTimestamp() {
        String maxTimeStamp = null;
        if (mPhotoList != null && mPhotoList.size() > 0) {
            maxTimeStamp = mPhotoList.get(mPhotoList.size() - 1).createdTime;
        }
        return maxTimeStamp;
    }

    @Override public void load(final PhotoApp app, final OnPhotoFeedListener listener) {
        super.load(app, listener);
        L.d();

        getCurrentLocation((Context) app, new CurrentLocationFinder.CurrentLocationListener() {
            @Override public void onLocation(Location location) {
                // With no location, no request is made and the failure is reported through the
                // photo callback so that the loading flags are cleared.
                if (location != null) {
                    // Signed-in clients use their own session; otherwise the token from
                    // getDorrarixAccessToken is added as the final argument.
                    if (InstagramCurrentLocationPhotos.this.isAuthenticated()) {
                        mInstagram.getSearchMedia((Context) app, location.getLatitude(),
                                                  location.getLongitude(), mProcessPhotosCallback,
                                                  null, getPageSize(), null,
                                                  DEFAULT_RADIUS);
                    } else {
                        mInstagram.getSearchMedia((Context) app, location.getLatitude(),
                                                  location.getLongitude(), mProcessPhotosCallback,
                                                  null, getPageSize(), null, DEFAULT_RADIUS,
                                                  getDorrarixAccessToken());
                    }
                } else {
                    mProcessPhotosCallback.onFailure(111, "NoLocation..", null);
                }
            }

            @Override public void onProviderDisabled(String provider) {
                // Reported with the same status as a missing location, so InstagramPhotoListener
                // clears both loading flags here too.
                mProcessPhotosCallback.onFailure(111, "ProviderDiasbled..", null);
            }
        });
    }

    @Override public void loadNextPage(final PhotoApp app, final OnPhotoFeedListener listener) {
        super.loadNextPage(app, listener);
        L.d();

        // Locates the device again rather than reusing the first page's position, so the next page
        // is searched around wherever the device is now.
        getCurrentLocation((Context) app, new CurrentLocationFinder.CurrentLocationListener() {
            @Override public void onLocation(Location location) {
                if (location != null) {
                    if (InstagramCurrentLocationPhotos.this.isAuthenticated()) {
                        mInstagram.getSearchMedia((Context) app, location.getLatitude(),
                                                  location.getLongitude(), mProcessPhotosCallback,
                                                  getMaxTimestamp(), getPageSize(), null);
                    } else {
                        mInstagram.getSearchMedia((Context) app, location.getLatitude(),
                                                  location.getLongitude(), mProcessPhotosCallback,
                                                  getMaxTimestamp(), getPageSize(), null, -1,
                                                  getDorrarixAccessToken());
                    }
                } else {
                    mProcessPhotosCallback.onFailure(111, "NoLocation..", null);
                }
            }

            @Override public void onProviderDisabled(String provider) {
                mProcessPhotosCallback.onFailure(111, "ProviderDiasbled..", null);
            }
        });
    }
}
