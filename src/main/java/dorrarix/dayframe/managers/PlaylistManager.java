/*
 * Keeps the app's playlists and their photostreams in memory and persists them to a cloud-synced
 * preferences store named "playlists", then starts loading each stream's photos. One instance is
 * shared through getInstance; its constructor starts a sync, and restore() builds the in-memory
 * model either right away (no sync listener given) or from the sync callback. The store holds
 * three kinds of entries: a playlist's key maps to its JSON, "!" plus a stream key maps to the
 * stream's JSON, and "playlistKey:streamKey" maps to a small JSON with the stream's "index" in
 * that playlist, where -1 marks an inactive stream. Add, remove, move and save methods change the
 * in-memory lists and write the matching entries through one editor, committed at the end. Load
 * results come back on background threads through three weakly-referencing listener classes, which
 * forward them to the single PlaylistManagerListener.
 */
package dorrarix.dayframe.managers;

import android.content.Context;
import android.content.SharedPreferences;

import dorrarix.cloudprefs.CloudSharedPreferences;
import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.CloudSharedPrefDataStore;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistManager {
	public static final String TAG = "PlaylistManager";
	/**
	 * The shared instance; removeInstance() clears it so the next getInstance call builds a new
	 * manager.
	 */
	private static PlaylistManager mInstance;
	
	/**
	 * Name of a flag in the app's own preferences, not in the playlists store; once true,
	 * restore() no longer merges the static playlists into stored ones.
	 */
	public static final String PREF_KEY_STATIC_PLAYLIST_MERGED = "isStaticPlaylistMerged";
	public static final String PREF_NAME = "playlists";
	/**
	 * Marks store keys that hold a stream object, e.g. stream key "abc" is stored under "!abc".
	 */
	public static final String PHOTOSTREAM_KEY_PREFIX = "!";
	/**
	 * Joins playlist key and stream key in the per-playlist index entries, e.g.
	 * "photostreams:abc".
	 */
	public static final String PLAYLIST_STREAM_KEY_SEPARATOR = ":";
	/**
	 * Index stored for a stream that belongs to a playlist's inactive list; restore reads it back
	 * to put the stream there instead of the active list.
	 */
	public static final int INACTIVE_STREAM_INDEX = -1;
	
	protected PlaylistManagerListener mListener;
	protected PhotoApp mApp;
	/**
	 * Position in the list from getPlaylistWithStatic (photostreams playlist first), not in
	 * mPlaylists.
	 */
	protected int mSelectedPlaylistIndex;
	/**
	 * Set by increaseLoadCounter once the number of counted loads equals the selected playlist's
	 * stream count.
	 */
	protected boolean mIsLoadedFromCache = false;
	/**
	 * Null until restore() runs for the first time; the sync callbacks test for null to know
	 * whether the model has been built yet.
	 */
	protected List<Playlist> mPlaylists;
	/**
	 * Set only through setStream; independent of the selected playlist and stream.
	 */
	protected Photostream mPhotostream;
	protected CloudSharedPreferences.SyncListener mSyncListener;
	protected CloudSharedPrefDataStore mDataStore;
	/**
	 * Every known stream keyed by its stream key, shared by all playlists so one stream object can
	 * sit in several playlists.
	 */
	protected Map<String, Photostream> mStreams;
	/**
	 * Counts stream loads started or finished across all playlists; never reset in this class.
	 */
	protected int mStreamsLoadCounter = 0;
	protected PhotosCacheManager mPhotoCacheManager;
	protected CloudSharedPreferences.SyncListener mDataStoreSyncListener;
	
	protected PlaylistManager(PhotoApp app, CloudSharedPreferences.SyncListener syncListener) {
		mApp = app;
		Context ctx = (Context)mApp;
		mSyncListener = syncListener;
		mPhotoCacheManager = new PhotosCacheManager(ctx);
		mStreams = new HashMap<String, Photostream>();
		Playlist.initStaticPlaylist(ctx, mApp);
		// Wraps the caller's sync listener so the manager rebuilds its model before the caller
		// hears about the sync.
		mDataStoreSyncListener = new CloudSharedPreferences.SyncListener() {
			@Override
			public void onSuccess(boolean isOldDataOverwritten) {
				L.d();
				// Rebuild when the sync replaced local data, or when nothing has been restored yet
				// because restore was deferred to this callback.
				if(isOldDataOverwritten || (null == mPlaylists)) {
					restore();
				}

                if(null != mSyncListener) {
                    mSyncListener.onSuccess(isOldDataOverwritten);
				}
				
				// Marked only after a successful sync, not on failure.
				mDataStore.setSyncedOnce();
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				L.e("errorCode: %s, errorMsg: %s", "" + errorCode, errorMsg);
				// On failure the manager still needs a model, so it restores from whatever is
				// stored locally if it hasn't yet.
				if(null == mPlaylists) {
					restore();
				}
				if(null != mSyncListener) {
					mSyncListener.onFailure(errorCode, errorMsg);
				}
			}
		};
		mDataStore = new CloudSharedPrefDataStore(ctx, PREF_NAME, mDataStoreSyncListener);
		// The sync is asynchronous and ends in mDataStoreSyncListener.
		mDataStore.sync();
		
		// With no external sync listener, the model is built immediately from local data; when one
		// is given, restore waits for the sync result.
		if(mSyncListener == null) {
			restore();
		}
	}
	
	public static PlaylistManager getInstance(PhotoApp app) {
		return getInstance(app, null, null);
	}
	
	/**
	 * The sync listener is used only when the instance is first created; the manager listener is
	 * replaced on every call, including with null.
	 */
	public static PlaylistManager getInstance(PhotoApp app, PlaylistManagerListener listener, CloudSharedPreferences.SyncListener syncListener) {
		if(null == mInstance) {
			mInstance = new PlaylistManager(app, syncListener);
		}
		mInstance.setListener(listener);
		return mInstance;
	}
	
	/*
	 * Stream operations
	 */
	private String getPhotostreamObjectKey(String theKey) {
		// Drops the first character, meant for "!"-prefixed store keys: "!abc" gives "abc".
		return theKey.substring(1);
	}
	protected static boolean isPhotostreamKey(String theKey) {
		return theKey.startsWith(PHOTOSTREAM_KEY_PREFIX);
	}

	/**
	 * The stream is activated and saved before its photos are requested.
	 */
	public void activateAndLoadStream(Photostream theStream, int theIndex) throws Exception {
		activateStream(theStream, theIndex);
		load(theStream);
	}
	/**
	 * Two cases: a stream in the photostreams playlist's inactive list is moved into the active
	 * list at theIndex, which must already be known in mStreams or an Exception is thrown; any
	 * other stream goes through addStream, which also registers and stores it.
	 */
	public void activateStream(Photostream theStream, int theIndex) throws Exception {
		Playlist playlist = getPhotostreamsPlaylist();
		if(playlist.getInactiveStreams().contains(theStream)) {
			L.d("streams: %s  %s", theStream.getId(), theStream.getNameResource((Context)mApp));
			Photostream s = getStream(theStream.getKey());
			if(s == null) {
				String msg = "Problem activiating stream: inactive stream is not already in the list of streams: " + theStream.getId() + " " + theStream.getNameResource((Context)mApp);
				throw new Exception(msg);
			}
			playlist.getInactiveStreams().remove(theStream);
			playlist.getStreams().add(theIndex, theStream);
			playlist.setSelectedPhotostreamIndex(theIndex);
			// Rewrites index entries from theIndex on, which also overwrites this stream's stored
			// -1 with its new position.
			saveStreams(playlist, theIndex);
		}
		else {
			playlist.setSelectedPhotostreamIndex(theIndex);
			addStream(playlist, theStream, theIndex);
		}
	}
	/**
	 * Appends the playlist, gives it the last position as its index, and writes its JSON plus one
	 * index entry for each active stream, all in one commit; inactive streams and the "!" stream
	 * objects are not written here.
	 */
	public void add(Playlist playlist) {
		SharedPreferences.Editor editor = mDataStore.getEditor();
		mPlaylists.add(playlist);
		playlist.setIndex(mPlaylists.size() - 1);
		try {
			editor.putString(playlist.getKey(), playlist.toString());
			Map<String, JSONObject> streamsJsonMap = getPhotoStreamsJSONMap(playlist);
			if(null != streamsJsonMap){
				for (String key : streamsJsonMap.keySet()) {
					editor.putString(key, streamsJsonMap.get(key).toString());
				}
			}
		} catch (JSONException e) {
			// A JSON failure is logged but the commit below still runs, saving whatever entries
			// were put before it.
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		editor.commit();
	}
	/**
	 * Writes two entries straight to the data store: the "playlist:stream" entry built from the
	 * playlist's JSON for index -1, and the stream object under its "!" key.
	 */
	protected void addAndSaveInactiveStream(Playlist theParent, Photostream theStream) {
		theParent.addInactiveStream(theStream);
		String streamPrefPlKey = getPhotostreamKey(theParent, theStream);
		L.d("streams - stream.getId(): %s, stream.getNameResource((Context) mApp): %s", theStream.getId(), theStream.getNameResource((Context)mApp));
		JSONObject json = theParent.getPhotostreamJson(INACTIVE_STREAM_INDEX);
		mDataStore.putString(streamPrefPlKey, json.toString());
		
		String streamKey = getPhotostreamDataStoreKey(theStream.getKey());
		mDataStore.putString(streamKey, theStream.toString());
	}
	/**
	 * Adds to the photostreams playlist's inactive list only if it isn't already there; the stream
	 * is also registered in mStreams so it can be found by key later.
	 */
	public void addInactiveStream(Photostream theStream) {
		L.d("stream: %s", theStream.getNameResource((Context)mApp));
		Playlist playlist = getPhotostreamsPlaylist();
		if(!playlist.getInactiveStreams().contains(theStream)) {
			mStreams.put(theStream.getKey(), theStream);
			addAndSaveInactiveStream(playlist, theStream);
		}
	}
	/*
	 * ADD METHODS
	 */
	protected SharedPreferences.Editor addStream(SharedPreferences.Editor editor, Playlist theParent, Photostream theStream, int theIndex) {
		if(theParent.getStreams().contains(theStream)) {
			L.e("Cannot add a stream to a playlist more than once: %s ", theStream.toJson());
		} else {
			mStreams.put(theStream.getKey(), theStream);
			String streamDataStoreKey = getPhotostreamDataStoreKey(theStream.getKey());
			editor.putString(streamDataStoreKey, theStream.toString());
			theParent.addStream(theIndex, theStream);
			theParent.setSelectedPhotostreamIndex(theIndex);
			saveStreams(editor, theParent, theIndex);
		}
		return editor;
	}
	public void addStream(Playlist parent, Photostream theStream) {
		addStream(parent, theStream, parent.getStreamsCount());
	}
	public void addStream(Photostream theStream) {
		addStream(getPhotostreamsPlaylist(), theStream);
	}
	public void addStream(Photostream theStream, int theIndex) {
		addStream(getPhotostreamsPlaylist(), theStream, theIndex);
	}
	/**
	 * Returns true whenever the data store hands back an editor, since the editor variant returns
	 * the editor it was given, even for a duplicate.
	 */
	public boolean addStream(Playlist parent, Photostream stream, int index) {
		SharedPreferences.Editor editor = addStream(mDataStore.getEditor(), parent, stream, index);
		boolean isSuccessful = editor != null;
		if(isSuccessful) {
			editor.commit();
			L.d("mDataStore.toJson(): %s", mDataStore.toJson());
		}
		return isSuccessful;
	}
	public void addStreamAndLoad(Playlist parent, Photostream theStream, int theIndex) {
		addStream(parent, theStream, theIndex);
		load(theStream);
	}
	public void addStreamAndLoad(Photostream theStream, int theIndex) {
		addStreamAndLoad(getPhotostreamsPlaylist(), theStream, theIndex);
	}
	/**
	 * theIndex advances only for streams that were actually added, so new ones land in consecutive
	 * slots: starting at 2 with A (new), B (already present), C (new), A goes to 2 and C to 3.
	 */
	public boolean addStreams(Playlist parent, List<Photostream> streams, int theIndex) {
		SharedPreferences.Editor editor = mDataStore.getEditor();
		for(Photostream stream : streams) {
			boolean isNew = !parent.getStreams().contains(stream);
			editor = addStream(editor, parent, stream, theIndex);
			if(isNew) {
				++theIndex;
			}
		}
		editor.commit();
		return true;
	}
	


	/**
	 * The new photostreams playlist starts with its first stream selected.
	 */
	protected Playlist createPhotostreamsPlaylist(PhotoApp app) {
		Playlist ret = Playlist.createPhotostreamsPlaylist((Context)mApp);
		ret.setSelectedPhotostreamIndex(0);
		return ret;
	}
	/**
	 * Throws if the stream is not active in the photostreams playlist or is not registered in
	 * mStreams; otherwise it moves to the inactive list and its entry is rewritten with index -1.
	 */
	public void deactivateStream(Photostream theStream) throws Exception {
		Playlist playlist = getPhotostreamsPlaylist();
		if(!playlist.getStreams().contains(theStream)) {
			String msg = "Problem deactiving stream: stream is not active: " + theStream.getId() + " " + theStream.getNameResource((Context)mApp);
			throw new Exception(msg);
		}
		Photostream s = getStream(theStream.getKey());
		if(s == null) {
			String msg = "Problem deactiving stream: active stream is not already in the list of streams: " + theStream.getId() + " " + theStream.getNameResource((Context)mApp);
			throw new Exception(msg);
		}
		playlist.removeStream(theStream);
		addAndSaveInactiveStream(playlist, theStream);
	}

	/**
	 * Groups all known streams by PhotoSource, then emits the groups in the order of
	 * LibraryManager's library list, each group sorted by display name ignoring case; streams
	 * whose source is not in that list are left out.
	 */
	public List<Photostream> getAllSortedStreams(PhotoApp context) {
		List<Photostream> ret = null;
		List<Photostream> streams = getAllStreams();
		
		Map<PhotoSource, List<Photostream>> photosources = new HashMap<PhotoSource, List<Photostream>>();
		
		for(Photostream ps : streams) {
			PhotoSource source = ps.getPhotoSource();
			List<Photostream> sources;
			
			if(photosources.containsKey(source)) {
				sources = photosources.get(source);
			} else {
				sources = new ArrayList();
			}
			
			if(sources != null) {
				sources.add(ps);
				photosources.put(source, sources);
			}
		}
		
		LibraryManager lm = LibraryManager.getInstance(context);
		List<PhotoSource> libList = lm.getLibraryList((Context)context);
		List<Photostream> sortedStreams = new ArrayList();
		
		for(PhotoSource source : libList) {
			if(photosources.containsKey(source)) {
				List<Photostream> photoSourceStreams = photosources.get(source);
				
				if(photoSourceStreams != null) {
					sortedStreams.addAll(sortPhotostream((Context)context, photoSourceStreams));
				}
			}
		}
		
		ret = sortedStreams;
		
		return ret;
	}
	
	/**
	 * Returns a new list in HashMap iteration order, so the order is not meaningful.
	 */
	public List<Photostream> getAllStreams() {
		List<Photostream> streams = new ArrayList<Photostream>();
		Iterator<String> keyIter = mStreams.keySet().iterator();
		while(keyIter.hasNext()) {
			String key = keyIter.next();
			Photostream stream = mStreams.get(key);
			streams.add(stream);
		}
		return streams;
	}
	public List<Photostream> getInactiveStreamsByType(String... streamIds) {
		return getStreamsByType(getPhotostreamsPlaylist().getInactiveStreams(), streamIds);
	}
	/**
	 * Search uses equals over the selected playlist's active streams and returns -1 when the
	 * stream is not there.
	 */
	public int getPhotoStreamIndex(Context ctx, Photostream photostream) {
		int ret;
		List<Photostream> streams = getSelectedPlaylist().getStreams();
		for(ret = 0; ret < streams.size(); ret++) {
			Photostream s = streams.get(ret);
			if(s.equals(photostream)) {
				//Our return value is okay
				break;
			}
		}
		if(ret == streams.size()) {
			ret = -1;
		}
		return ret;
	}
	/**
	 * Maps each active stream's "playlist:stream" key to {"index": position}; add() writes these
	 * entries and remove() uses the same keys to delete them. Returns null when the playlist has
	 * no stream list.
	 */
	protected Map<String, JSONObject> getPhotoStreamsJSONMap(Playlist parentPlaylist) throws JSONException {
		Map<String, JSONObject> photostreamJSONMap = new HashMap<String, JSONObject>();
		int streamCount = 0;
		List<Photostream> streams = parentPlaylist.getStreams();
		if(null == streams) {
			photostreamJSONMap = null;
		}
		else {
			for(Photostream stream : streams) {
				String streamPrefPlKey = getPhotostreamKey(parentPlaylist, stream);
				JSONObject streamJSON = new JSONObject();
				streamJSON.put("index", streamCount);
				photostreamJSONMap.put(streamPrefPlKey, streamJSON);
				streamCount++;
			}
		}
		return photostreamJSONMap;
	}
	protected String getPhotostreamDataStoreKey(String theStreamKey) {
		return PHOTOSTREAM_KEY_PREFIX + theStreamKey;
	}
	public String getPhotostreamKey(Playlist parent, Photostream stream) {
		return parent.getKey() + PLAYLIST_STREAM_KEY_SEPARATOR + stream.getKey();
	}
	
	/**
	 * Looks the playlist up by the fixed key "photostreams"; returns null if it isn't present.
	 */
	public Playlist getPhotostreamsPlaylist() {
		return getPlaylist("photostreams");
	}
	/**
	 * An out-of-range index falls back to the first entry, which is the photostreams playlist when
	 * there is one.
	 */
	public Playlist getPlaylist(int theIndex) {
		List<Playlist> list = getPlaylistWithStatic();
		Playlist ret;
		if(0 <= theIndex && theIndex < list.size()) {
			ret = list.get(theIndex);
		}
		else {
			ret = list.get(0);
		}
		return ret;
	}
	public Playlist getPlaylist(String theKey) {
		Playlist ret = null;
		List<Playlist> list = getPlaylistWithStatic();
		if(list != null) {
		for(Playlist p : list) {
			if(p.getKey().equals(theKey)) {
				ret = p;
				break;
				}
			}
		}
		return ret;
	}
	/**
	 * Copies mPlaylists and moves the first playlist that reports isPhotostreamsPlaylist to the
	 * front; if none does, index stays 0 and the order is unchanged. Positions in this list are
	 * the ones used by mSelectedPlaylistIndex, getPlaylist(int) and selectPlaylist.
	 */
	public List<Playlist> getPlaylistWithStatic() {
		List<Playlist> ret = new ArrayList<Playlist>();
		ret.addAll(getPlaylists());
		
		int index = 0;
		for(int i = 0; i < ret.size(); i++) {
			Playlist pl = ret.get(i);
			if(pl.isPhotostreamsPlaylist()) {
				index = i;
				break;
			}
		}
		
		Playlist pl = ret.get(index);
		ret.remove(index);
		
		ret.add(0, pl);
		
		return ret;
	}
	public List<Playlist> getPlaylists() {
		return mPlaylists;
	}
	/**
	 * Rebuilds playlists from every store key except "!" stream objects and "syncedOnce". Keys
	 * without ":" are playlists; keys with ":" are stream positions, collected per playlist and
	 * applied after all keys are read, so the store's key order doesn't matter.
	 */
	public List<Playlist> getPlaylistsFromDisk(PhotoApp app) {
		L.d();
		List<Playlist> ret;
		Map<String, Playlist> playlistMap = new HashMap<String, Playlist>();
		Map<String, List<PhotostreamWrapper>> streamlistMap = new HashMap<String, List<PhotostreamWrapper>>();
		Set<String> keys = mDataStore.getKeySet();
		for(String key : keys) {
			if(isPhotostreamKey(key) || "syncedOnce".equals(key)) {
				continue;
			}
			String value = mDataStore.getString(key, null);
			L.d("key: %s, value: %s", key, value);
			JSONObject valueJSON;
			try {
				valueJSON = new JSONObject(value);
				// Keys are split on the separator; a key with no separator can only be a playlist
				// entry.
				if(!key.contains(PLAYLIST_STREAM_KEY_SEPARATOR)) {
					// playlist
					if(playlistMap.containsKey(key)) {
						playlistMap.get(key).initFromJson(valueJSON);
					}
					else {
						Playlist playlist = new Playlist(valueJSON);
						playlistMap.put(key, playlist);
					}
				} else {
					// stream
					String[] playlistStreamKey = key.split(PLAYLIST_STREAM_KEY_SEPARATOR);
					String playlistKey = playlistStreamKey[0];
					String streamKey = playlistStreamKey[1];
					// Creates a placeholder with only the key so the streams have a parent even
					// when the playlist entry comes later or not at all.
					if(!playlistMap.containsKey(playlistKey)) {
						// create new playlist with just the key
						Playlist playlist = new Playlist();
						playlist.setKey(playlistKey);
						playlistMap.put(playlistKey, playlist);
					}
					// create stream and add to map
					Photostream stream = getStream(streamKey);
					if(null == stream) {
						// an unknown stream is logged and skipped
						L.e("stream is null key: %s, jsonValue: %s", key, valueJSON);
					}
					else {
						// A missing "index" reads as 0.
						int streamIndex = valueJSON.optInt("index");
						PhotostreamWrapper wrapper = new PhotostreamWrapper(stream, streamIndex);
						List<PhotostreamWrapper> streams;
						if(streamlistMap.containsKey(playlistKey)) {
							streams = streamlistMap.get(playlistKey);
						}
						else {
							streams = new ArrayList<PhotostreamWrapper>();
							streamlistMap.put(playlistKey, streams);
						}
						streams.add(wrapper);
					}
				}
			} catch (JSONException e) {
				ExceptionLogger.log(e);
				e.printStackTrace();
			}
		}
		ret = new ArrayList<Playlist>(playlistMap.values());
		// Uses Playlist's own ordering.
		Collections.sort(ret);
		for(Playlist pl : ret) {
			List<PhotostreamWrapper> wrappers = streamlistMap.get(pl.getKey());
			if(wrappers == null) {
				// no known streams for this playlist
				continue;
			}
			// Sorts by stored index, so -1 entries come first and active streams are appended in
			// their saved order: indexes 2, -1, 0 give inactive, then 0, then 2.
			Collections.sort(wrappers);
			for(PhotostreamWrapper wrapper : wrappers) {
				if(wrapper.index == INACTIVE_STREAM_INDEX) {
					pl.addInactiveStream(wrapper.stream);
				}
				else {
					pl.addStream(wrapper.stream);
				}
			}
		}
		return ret;
	}
	/**
	 * Works on mPlaylists directly, so the order is the stored one without moving the photostreams
	 * playlist to the front.
	 */
	public List<Playlist> getPlaylistsWithoutPhotostreams() {
		List<Playlist> ret = new ArrayList<Playlist>();
		for(Playlist playlist : getPlaylists()) {
			if(!playlist.isPhotostreamsPlaylist()) {
				ret.add(playlist);
			}
		}
		return ret;
	}

	
	public Photostream getSelectedPhotostream() {
		return getSelectedPlaylist().getSelectedStream();
	}
	
	public List<Photostream> getSelectedPhotostreams(Context context) {
		return getSelectedPlaylist().getStreams();
	}
	/**
	 * An index outside the list falls back to the first playlist, or null when there are no
	 * playlists at all.
	 */
	public Playlist getSelectedPlaylist() {
		Playlist ret;
		List<Playlist> list = getPlaylistWithStatic();
		if(-1 < mSelectedPlaylistIndex && mSelectedPlaylistIndex < list.size()) {
			ret = list.get(mSelectedPlaylistIndex);
		}
		else {
			int length = list.size();
			ret = length > 0 ? list.get(0) : null;
		}
		return ret;
	}
	public int getSelectedPlaylistIndex() {
		return mSelectedPlaylistIndex;
	}
	public Photostream getStream() {
		return mPhotostream;
	}
	public Photostream getStream(String theStreamKey) {
		return mStreams.get(theStreamKey);
	}
	protected List<Photostream> getStreamsByType(List<Photostream> theStreams, String... theStreamIds) {
		List<Photostream> ret = new ArrayList<Photostream>();
		for(Photostream stream : theStreams) {
			for(String id : theStreamIds) {
				if(id.equals(stream.getId())) {
					ret.add(stream);
					break;
				}
			}
		}
		return ret;
	}
	public List<Photostream> getStreamsByType(String... theStreamIds) {
		return getStreamsByType(getPhotostreamsPlaylist().getStreams(), theStreamIds);
	}
	/**
	 * Compared with the selected playlist's stream count using ==, so the flag is set only when
	 * the count hits that number exactly.
	 */
	protected void increaseLoadCounter() {
		++mStreamsLoadCounter;
		if(mStreamsLoadCounter == getSelectedPlaylist().getStreamsCount()) {
			mIsLoadedFromCache = true;
		}
	}
    public boolean isLoadedFromCache() {
    	return mIsLoadedFromCache;
    }
	/**
	 * A name is valid only if no playlist already has it ignoring case; playlists with no name
	 * never block one.
	 */
	public boolean isPlaylistNameValid(String theName) {
		boolean ret = true;
		List<Playlist> playlists = getPlaylistWithStatic();
		for(Playlist playlist : playlists) {
			if((null != playlist.getName()) && playlist.getName().equalsIgnoreCase(theName)) {
				ret = false;
				break;
			}
		}
		return ret;
	}
	/**
	 * True when no playlist, whether editable or not, still has the stream.
	 */
	protected boolean isStreamRemovedFromAllPlaylist(Photostream theStream) {
		boolean ret = true;
		for(Playlist playlist : getPlaylists()) {
			L.d("playlist name: %s", playlist.getName());
			if(playlist.hasStream(theStream)) {
				L.d("return: false");
				return false;
			}
		}
		L.d("return: true");
		return ret;
	}
	/**
	 * Asks each active stream of the playlist to load, with results going to
	 * LoadPhotoFeedListener.
	 */
	protected void load(Playlist theParent) {
		for(Photostream stream : theParent.getStreams()) {
			load(stream);
		}
	}
	
	public void load(Photostream theStream) {
        L.d("stream.getId(): %s", theStream.getId());
		theStream.load(mApp, new LoadPhotoFeedListener(this, theStream));
	}

	/*
	 * LOAD
	 */
	public synchronized void loadEachStream(final PhotoApp app, final Playlist playlist, boolean isActive, PlaylistManagerListener listener) {
		mListener = listener;
		new Thread(new Runnable() {
			public void run() {
				List<Photostream> streams = playlist.getStreams();
				for(Photostream stream : streams) {
					if(!"all-photos".equals(stream.getId())) {
						if(mPhotoCacheManager.isStreamStored(stream)) {
							L.d("Cache stream populated: %s", stream.getId());
							mPhotoCacheManager.getSavedPhotosOfStream(stream, new PlaylistPhotoCacheListener(app, PlaylistManager.this, stream, playlist));
						} else {
							// The selected stream's id and index are read now and carried into the
							// listener, so a later change of selection doesn't affect this load's
							// callbacks.
							loadStream(app, stream, streams.get(playlist.getSelectedStreamIndex()).getId(), playlist.getSelectedStreamIndex());
							increaseLoadCounter();
						}
					}
				}
			}
		}).start();
	}

    /**
     * Each load runs on its own thread; synchronized only covers starting that thread.
     */
    protected synchronized void loadStream(final PhotoApp app, final Photostream stream, final String selectedStreamId, final int selectedStreamIndex) {
		new Thread(new Runnable() {
			public void run() {
				stream.load(app, new LoadStreamPhotoFeedListener(PlaylistManager.this, stream, selectedStreamId, selectedStreamIndex));
			}
		}).start();
	}

	
	/*
	 * MOVE METHODS
	 */
	public void movePlaylist(int from, int to) {
		++from;
		++to;
		Playlist playlist = mPlaylists.remove(from);
		mPlaylists.add(to, playlist);
		int startIndex = from < to ? from : to;
		savePlaylists(startIndex);
	}
	/**
	 * Only entries from the lower of from and to onward change position, so only those index
	 * entries are rewritten.
	 */
	public void moveStream(Playlist playlist, int from, int to) {
		List<Photostream> streams = playlist.getStreams();
		Photostream s = streams.remove(from);
		streams.add(to, s);
		int startIndex = from < to ? from : to;
		saveStreams(playlist, startIndex);
	}
	/*
	 * REMOVE METHODS
	 */
	public void remove(Playlist playlist) {
		SharedPreferences.Editor editor = mDataStore.getEditor();
		mPlaylists.remove(playlist);
		try {
			editor.remove(playlist.getKey());
			Map<String, JSONObject> streamsJsonMap = getPhotoStreamsJSONMap(playlist);
			if(null != streamsJsonMap) {
				for (String key : streamsJsonMap.keySet()) {
					editor.remove(key);
				}
			}
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		editor.commit();
	}
	/**
	 * removeStream clears the photostreams playlist's "playlist:stream" entry, which is the same
	 * key that holds the inactive stream's -1 record, and the stream is then dropped from the
	 * inactive list.
	 */
	public void removeInactiveStream(Photostream theStream) throws Exception {
		removeStream(theStream);
		getPhotostreamsPlaylist().removeInactiveStream(theStream);
	}
	public void removeInactiveStreams(List<Photostream> theStreams) throws Exception {
		if(null != theStreams) {
			for(Photostream stream: theStreams) {
				removeInactiveStream(stream);
			}
		}
	}
	/**
	 * Drops the references this manager holds and the shared instance, and detaches the sync
	 * listener so a late sync result doesn't reach this manager.
	 */
	public void removeInstance() {
		mApp = null;
		mSyncListener = null;
		mDataStoreSyncListener = null;
		mDataStore.setSyncListener(null);
		mStreams = null;
		mPhotoCacheManager = null;
		mInstance = null;
	}
	
	protected SharedPreferences.Editor removeStream(SharedPreferences.Editor editor, Playlist theParent, Photostream theStream, boolean theIsInAllLists) {
		return removeStream(editor, theParent, theStream, theIsInAllLists, false);
	}
	/**
	 * Changes the given editor without committing. With theIsInAllLists, the stream is removed
	 * from every playlist whose stream list is editable, or from all of them when
	 * theIsEditProtectedPlaylists is true; its stream object and "!" entry go only once no
	 * playlist holds it. Otherwise only theParent loses it.
	 */
	protected SharedPreferences.Editor removeStream(SharedPreferences.Editor editor, Playlist theParent, Photostream theStream, boolean theIsInAllLists, boolean theIsEditProtectedPlaylists) {
		if(theIsInAllLists) {
			for(Playlist playlist : getPlaylists()) {
				L.d("playlist name: %s", playlist.getName());
				if(playlist.canEditStreamlist() || theIsEditProtectedPlaylists) {
				L.d("playlist name: %s", playlist.getName());
					playlist.removeStream(theStream);
					String streamKey = getPhotostreamKey(playlist, theStream);
					editor.remove(streamKey);
				}
			}
			L.d("stream name: %s", theStream.getNameResource((Context)mApp));
			// A protected playlist that kept the stream keeps the stream object alive in mStreams
			// and in the store.
			if(isStreamRemovedFromAllPlaylist(theStream)) {
				mStreams.remove(theStream.getKey());
				String streamDataStoreKey = getPhotostreamDataStoreKey(theStream.getKey());
				editor.remove(streamDataStoreKey);
			}
		}
		else {
			theParent.removeStream(theStream);
			String streamKey = getPhotostreamKey(theParent, theStream);
			editor.remove(streamKey);
		}
		return editor;
	}
	public void removeStream(Playlist theParent, Photostream theStream) {
		removeStream(theParent, theStream, false);
	}
	public void removeStream(Playlist theParent, Photostream theStream, boolean theIsInAllLists) {
		SharedPreferences.Editor editor = mDataStore.getEditor();
		editor = removeStream(editor, theParent, theStream, theIsInAllLists);
		editor.commit();
		L.d("mDataStore.toJson(): %s", mDataStore.toJson());
	}
	public void removeStream(Photostream stream) {
		removeStream(getPhotostreamsPlaylist(), stream);
	}
	public void removeStreamFromAllPlaylist(Photostream stream) {
		removeStream(getPhotostreamsPlaylist(), stream, true);
	}
	public boolean removeStreams(Playlist theParent, List<Photostream> theStreams, boolean theIsRemoveStreamFromAllLists) {
		return removeStreams(theParent, theStreams, theIsRemoveStreamFromAllLists, false);
	}
	/**
	 * All removals share one editor and one commit; returns true in every case.
	 */
	public boolean removeStreams(Playlist theParent, List<Photostream> theStreams, boolean theIsRemoveStreamFromAllLists, boolean theIsEditProtectedPlaylist) {
		SharedPreferences.Editor editor = mDataStore.getEditor();
		for(Photostream stream : theStreams) {
			editor = removeStream(editor, theParent, stream, theIsRemoveStreamFromAllLists, theIsEditProtectedPlaylist);
		}
		editor.commit();
		return true;
	}
	public boolean removeStreams(PhotoSource source) {
		return removeStreams(source, false);
	}
	/**
	 * Picks from the photostreams playlist only the active streams of this source that require
	 * authentication; editSystem is passed as the all-playlists flag, not as the
	 * protected-playlist flag.
	 */
	public boolean removeStreams(PhotoSource source, boolean editSystem) {
		List<Photostream> streams = getPhotostreamsPlaylist().getStreams();
		List<Photostream> sourceStreams = new ArrayList<Photostream>();
		for(Photostream stream : streams) {
			if(stream.getPhotoSource().equals(source)) {
				if(stream.isAuthenticationRequired()) {
					sourceStreams.add(stream);
				}
			}
		}
		return removeStreams(sourceStreams, editSystem);
	}

	public boolean removeStreams(List<Photostream> theStreams) {
		return removeStreams(getPhotostreamsPlaylist(), theStreams, false);
	}
	public boolean removeStreams(List<Photostream> theStreams, boolean theIsRemoveStreamFromAllLists) {
		return removeStreams(getPhotostreamsPlaylist(), theStreams, theIsRemoveStreamFromAllLists);
	}
	public boolean removeStreams(List<Photostream> theStreams, boolean theIsRemoveStreamFromAllLists, boolean theIsEditProtectedPlaylists) {
		return removeStreams(getPhotostreamsPlaylist(), theStreams, theIsRemoveStreamFromAllLists, theIsEditProtectedPlaylists);
	}
	public boolean removeStreamsFromAllPlaylist(PhotoSource source) {
		return removeStreams(source, true);
	}
	public boolean removeStreamsFromAllPlaylist(List<Photostream> streams) {
		return removeStreams(getPhotostreamsPlaylist(), streams, true);
	}
	
	/*
	 * All methods needed to get the playlists from shared prefs and sync them up 
	 * with the in memory playlists.
	 */
	protected void restore() {
		restoreStreamsFromDisk();
		// First run: build mPlaylists from the store, seeding defaults when the store is empty.
		if(mPlaylists == null) {
			mPlaylists = getPlaylistsFromDisk(mApp);
			if((null == mPlaylists) || (mPlaylists.size() == 0)) {
				// An empty store is seeded with the photostreams playlist plus each static
				// playlist; every stream of a static playlist is also added as an inactive stream
				// of the photostreams playlist.
				Playlist photostreamsPlaylist = createPhotostreamsPlaylist(mApp);
				add(photostreamsPlaylist);
				
				List<Playlist> staticList = Playlist.getStaticPlaylists();
				for(Playlist playlist : staticList) {
					add(playlist);
					for(Photostream stream : playlist.getStreams()) {
						addInactiveStream(stream);
					}
				}
				// Set here too, so the merge branch below does not run again on later restores.
				DayFramePrefsUtil.putBoolean((Context)mApp, PREF_KEY_STATIC_PLAYLIST_MERGED ,true);
				L.d("mDataStore.toJson(): %s", mDataStore.toJson());
			} else if(!DayFramePrefsUtil.getBoolean((Context)mApp, PREF_KEY_STATIC_PLAYLIST_MERGED , false)) {
				// handle updating
				L.d("merge static playlist");
				List<Playlist> staticList = Playlist.getStaticPlaylists();
				for(Playlist playlist : staticList) {
					L.d("mPlaylists.contains(staticList): %s", mPlaylists.contains(playlist));
					if(!mPlaylists.contains(playlist)) {
						add(playlist);
						for(Photostream stream : playlist.getStreams()) {
							addInactiveStream(stream);
						}
					}
				}
				DayFramePrefsUtil.putBoolean((Context)mApp, PREF_KEY_STATIC_PLAYLIST_MERGED ,true);
			}
			Playlist photostreamsPlaylist = getPhotostreamsPlaylist();
			Context ctx = (Context)mApp;
			// The photostreams playlist's name is set to the localized favorites string whenever
			// it differs.
			String name = ctx.getString(R.string.my_favorites);
			if(photostreamsPlaylist != null && !photostreamsPlaylist.getName().equals(name)) {
				photostreamsPlaylist.setName(name);
			}
		}
		else {
			// make in-memory match on-disk
			List<Playlist> diskPlaylists = getPlaylistsFromDisk(mApp);
			List<Integer> playlistIndexesToRemove = new ArrayList<Integer>();
			Iterator<Playlist> memoryIterator = mPlaylists.iterator();
			while(memoryIterator.hasNext()) {
				Playlist memoryPlaylist = memoryIterator.next();
				int index = 0;
				boolean playlistExistsOnDisk = false;
				for(Playlist diskPlaylist : diskPlaylists) {
					if(diskPlaylist.equals(memoryPlaylist)) {
						memoryPlaylist.copy(diskPlaylist);
						playlistIndexesToRemove.add(index);
						playlistExistsOnDisk = true;
						break;
					}
					++index;
				}
				if(!playlistExistsOnDisk) {
					memoryIterator.remove();
				}
			}

			for(int i = 0; i < diskPlaylists.size(); i++ ) {
				if(!playlistIndexesToRemove.contains(i)) {
					mPlaylists.add(i, diskPlaylists.get(i));
				}
			}

		}
		//LoadEachStream for every playlist
		for(int i = 0; i < mPlaylists.size() ; i++ ) {
			Playlist playlist = mPlaylists.get(i);
			if(i == mSelectedPlaylistIndex) {
				loadEachStream(mApp, playlist, true, mListener);
			}
			else {
				loadEachStream(mApp, playlist, false, mListener);
			}
		}
	}
	/**
	 * Creates a Photostream for every stored stream object not already in mStreams, keyed by the
	 * store key without its first character; existing objects are kept as they are.
	 */
	protected void restoreStreamsFromDisk() {
		boolean isDev = Util.isInDevelopmentMode((Context)mApp);
		if(isDev) {
			L.d("restore streams json: %s", mDataStore.toJson());
		}
		
		Set<String> keys = mDataStore.getKeySet();
		for(String key : keys) {
			key = getPhotostreamObjectKey(key);
			if(!mStreams.containsKey(key)) {
				mStreams.remove(key);
			}
		}

		for(String key : keys) {
			// Uses contains rather than isPhotostreamKey, so any key with the prefix character
			// anywhere is treated as a stream object.
			if(key.contains(PHOTOSTREAM_KEY_PREFIX)) {
				// since this is a stream - let's see if the stream hasn't been created
				String streamKey = getPhotostreamObjectKey(key);
				if(mStreams.get(streamKey) == null) {
					String value = mDataStore.getString(key, null);
					JSONObject valueJSON = null;
					try {
						valueJSON = new JSONObject(value);
					} catch (JSONException e) {
						ExceptionLogger.log(e);
						e.printStackTrace();
						//continue with a null JSON object
					}
					// A value that doesn't parse is passed to the factory as null.
					Photostream stream = PhotostreamFactory.createPhotostream(mApp, valueJSON);
					mStreams.put(streamKey, stream);
				}
			}
		}
	}
	/**
	 * Rewrites playlists from the given mPlaylists position to the end, resetting each one's index
	 * to its position, in one commit.
	 */
	public void savePlaylists(int selectedPlaylistIndex) {
		SharedPreferences.Editor editor = mDataStore.getEditor();
		for(int i = selectedPlaylistIndex; i < mPlaylists.size(); i++) {
			Playlist p = mPlaylists.get(i);
			p.setIndex(i);
			String jsonStr = p.toString();
			//save to memory
			editor.putString(p.getKey(), jsonStr);
		}
		//save to disk
		editor.commit();
	}

	/**
	 * Finds the playlist by equals and resaves from its position; a playlist not in mPlaylists is
	 * not saved.
	 */
	public void savePlaylists(Playlist selectedPlaylist) {
		int counter = 0;
		for(Playlist p : mPlaylists) {
			if(p.equals(selectedPlaylist)) {
				savePlaylists(counter);
				break;
			}
			counter++;
		}
	}
	/**
	 * Writes into the editor without committing; entries before selectedStreamIndex keep the index
	 * they already have.
	 */
	protected SharedPreferences.Editor saveStreams(SharedPreferences.Editor editor, Playlist parent, int selectedStreamIndex) {
		// update stream index
		List<Photostream> streams = parent.getStreams();
		for(int i = selectedStreamIndex; i < streams.size(); i++) {
			Photostream s = streams.get(i);
			String streamPrefPlKey = getPhotostreamKey(parent, s);
			String jsonStr = parent.getPhotostreamJson(i).toString();
			//save to memory
			editor.putString(streamPrefPlKey, jsonStr);
		}
		return editor;
	}
	protected void saveStreams(Playlist parent, int selectedStreamIndex) {
		SharedPreferences.Editor editor = mDataStore.getEditor();
		editor = saveStreams(editor, parent, selectedStreamIndex);
		editor.commit();
	}


	public void selectPhotostreamsPlaylist() {
		selectPlaylist("photostreams");
	}
	public void selectPlaylist(int index) {
		mSelectedPlaylistIndex = index;
	}
	public void selectPlaylist(Playlist playlist) {
		selectPlaylist(playlist.getKey());
	}
	/**
	 * The index is counted in getPlaylistWithStatic order; an unknown key leaves the selection as
	 * it was.
	 */
	public void selectPlaylist(String key) {
		List<Playlist> list = getPlaylistWithStatic();
		int index = 0;
		for(Playlist p : list) {
			if(key.equals(p.getKey())) {
				selectPlaylist(index);
				break;
			}
			index++;
		}
	}
	public void setListener(PlaylistManagerListener listener) {
		mListener = listener;
	}
	public void setSelectedPlaylistPlaySingle(boolean playSingle) {
		Playlist selectedPlaylist = getSelectedPlaylist();
		if(null != selectedPlaylist) {
			selectedPlaylist.setPlaySingle(playSingle);
			savePlaylists(selectedPlaylist);
		}
	}
	public void setSelectedPlaylistShuffle(boolean shuffle) {
		Playlist selectedPlaylist = getSelectedPlaylist();
		if(null != selectedPlaylist) {
			selectedPlaylist.setShuffle(shuffle);
			savePlaylists(selectedPlaylist);
		}
	}
	/**
	 * A stream not in the selected playlist leaves the selected index unchanged.
	 */
	public void setSelectedStream(Context context, Photostream photostream) {
		int index = getPhotoStreamIndex(context, photostream);
		if(index != -1) {
			setSelectedStreamIndex(index);
		}
	}
	public void setSelectedStreamIndex(int index) {
		L.d("index: %d", index);
		Playlist parent = getSelectedPlaylist();
		parent.setSelectedPhotostreamIndex(index);
	}
	public void setStream(Photostream theStream) {
		mPhotostream = theStream;
	}
	/**
	 * Sorts the given list in place by display name ignoring case and returns that same list.
	 */
	protected List<Photostream> sortPhotostream(final Context ctx, List<Photostream> photostreams) {
		Collections.sort(photostreams, new Comparator<Photostream>() {
	        public int compare(Photostream stream1, Photostream stream2) {
        		return stream1.getNameResource(ctx).compareToIgnoreCase(stream2.getNameResource(ctx)) ;
	        }
	    });
		return photostreams;
	}
	/**
	 * Flips the selected playlist's zoom setting and resaves every playlist from position 0;
	 * returns the new value.
	 */
	public boolean toggleZoomToFillScreen() {
		Playlist playlist = getSelectedPlaylist();
		boolean zoom = !playlist.isZoomToFillScreen();
		playlist.setZoomToFillScreen(zoom);
		savePlaylists(0);
		return zoom;
	}
	
	/**
	 * Answers a single-stream load started by load(Photostream). It holds the manager and stream
	 * weakly, so a pending load keeps neither alive, and does nothing if either is gone or no
	 * listener is set.
	 */
	static protected class LoadPhotoFeedListener implements Photostream.OnPhotoFeedListener {

		protected WeakReference<PlaylistManager> mmParent;
		protected WeakReference<Photostream> mmStream;
		
		public LoadPhotoFeedListener(PlaylistManager parent, Photostream stream) {
			mmParent = new WeakReference<PlaylistManager>(parent);
			mmStream = new WeakReference<Photostream>(stream);
		}
		@Override
		public void onPopulated(Photostream photostream) {
			PlaylistManager parent = mmParent.get();
			if(null != parent) {
				Photostream stream = mmStream.get();
				if((null != stream) && (null != parent.mListener)) {
					// The stream is stamped with the current time only when the listener will be
					// told, so a finished load with no listener leaves the old time.
					stream.setLastUpdated(System.currentTimeMillis());
					parent.mListener.onStreamLoaded(stream);	
				}
			}
		}
		@Override
		public void onNextPagePopulated(int pageNumber) {
			
		}
		@Override
		public void onFailure() {
			// do nothing
		}
	}
	
	/**
	 * Answers network loads started by loadStream. Besides the plain loaded callback, it reports
	 * onSelectedStreamLoaded when the loaded stream's id matches the selected id captured when the
	 * load was requested.
	 */
	static protected class LoadStreamPhotoFeedListener implements Photostream.OnPhotoFeedListener {

		protected WeakReference<PlaylistManager> mmParent;
		protected WeakReference<Photostream> mmStream;
		protected String mmStreamId;
		protected int mmStreamIndex;
		
		public LoadStreamPhotoFeedListener(PlaylistManager parent, Photostream stream, String streamId, int streamIndex) {
			mmParent = new WeakReference<PlaylistManager>(parent);
			mmStream = new WeakReference<Photostream>(stream);
			mmStreamId = streamId;
			mmStreamIndex = streamIndex;
		}
		@Override
		public void onPopulated(Photostream photostream) {
			PlaylistManager parent = mmParent.get();
			Photostream stream = mmStream.get();
			if((null != parent) && (null != stream)) {
				L.d();
				if(parent.mListener != null) {
					parent.mListener.onStreamLoaded(stream);	
					//if selected stream, notify the listener.
					if(mmStreamId.equals(stream.getId())) {
						parent.mListener.onSelectedStreamLoaded(stream, mmStreamIndex);
					}
				}
			}
		}
		@Override
		public void onNextPagePopulated(int pageNumber) {
			
		}
		@Override
		public void onFailure() {
			// do nothing
		}
	}
	
	/**
	 * Answers cache reads started by loadEachStream. On success it notifies the listener, checking
	 * the playlist's selected stream at callback time, and counts the load; on failure it falls
	 * back to a network load through loadStream and counts it there. Nothing happens if the
	 * manager, stream, playlist or app has been collected.
	 */
	static protected class PlaylistPhotoCacheListener implements PhotosCacheManager.PhotoCacheListener {

		protected WeakReference<PlaylistManager> mmParent;
		protected WeakReference<Photostream> mmStream;
		protected WeakReference<Playlist> mmPlaylist;
		protected WeakReference<PhotoApp> mmApp;
		
		public PlaylistPhotoCacheListener(PhotoApp app, PlaylistManager parent, Photostream stream, Playlist playlist) {
			mmParent = new WeakReference<PlaylistManager>(parent);
			mmStream = new WeakReference<Photostream>(stream);
			mmPlaylist = new WeakReference<Playlist>(playlist);
			mmApp = new WeakReference<PhotoApp>(app);
		}
		
		@Override
		public void onPopulated() {
			PlaylistManager parent = mmParent.get();
			Photostream stream = mmStream.get();
			Playlist playlist = mmPlaylist.get();
			PhotoApp app = mmApp.get();
			if((null != parent) && (null != stream) && (null != playlist) && (null != app)) {
				List<Photostream> streams = playlist.getStreams();
				if(parent.mListener != null) {
					parent.mListener.onStreamLoaded(stream);	
					// getSelectedStreamIndex must be a valid position in the playlist's active
					// list here.
					if(streams.get(playlist.getSelectedStreamIndex()).getId().equals(stream.getId())) {
						parent.mListener.onSelectedStreamLoaded(stream, playlist.getSelectedStreamIndex());
					}
				}
				parent.increaseLoadCounter();
			}
		}
		@Override
		public void onFailure() {
			PlaylistManager parent = mmParent.get();
			Photostream stream = mmStream.get();
			Playlist playlist = mmPlaylist.get();
			PhotoApp app = mmApp.get();
			if((null != parent) && (null != stream) && (null != playlist) && (null != app)) {
				parent.loadStream(app, stream, playlist.getStreams().get(playlist.getSelectedStreamIndex()).getId(), playlist.getSelectedStreamIndex());
				parent.increaseLoadCounter();
			}
		}
	}
	
	/**
	 * Pairs a stream with the index read from its store entry so getPlaylistsFromDisk can sort
	 * streams into their saved order.
	 */
	protected class PhotostreamWrapper implements Comparable<PhotostreamWrapper> {

		public Photostream stream;
		public int index;
		
		public PhotostreamWrapper(Photostream theStream, int theIndex) {
			this.stream = theStream;
			this.index = theIndex;
		}

		@Override
		public int compareTo(PhotostreamWrapper wrapper) {
			// Ascending by index, so the -1 used for inactive streams sorts before every active
			// position.
			return Integer.valueOf(index).compareTo(Integer.valueOf(wrapper.index));
		}
	}
	
	/**
	 * Receives load results; methods may be called from background threads, since loads and cache
	 * reads run on threads this class starts.
	 */
	public interface PlaylistManagerListener {
		public void onSelectedStreamLoaded(Photostream photostream, int selectedStreamIndex);
		public void onStreamLoaded(Photostream photostream);
	}
}
