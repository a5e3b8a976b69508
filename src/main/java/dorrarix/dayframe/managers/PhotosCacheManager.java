/*
 * Keeps each photostream's photo list as a JSON file in a "stream" folder under the app cache
 * directory, named by the stream key. Writes go through savePhotostream, which runs saveStream on
 * a new thread. If a file already exists, saveStream deletes it and starts another save; otherwise
 * it serializes the stream with Jackson. Reads come back on a background thread through
 * getSavedPhotosOfStream, which parses with org.json and reports through PhotoCacheListener, or
 * directly through getLastUpdatedAttempt and readFromFile. The context is held weakly, and once it
 * is collected getCacheFile returns null, so lookups act as if nothing is cached.
 */
package dorrarix.dayframe.managers;

import android.content.Context;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Photo;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosCacheManager {
   protected File mCacheDir;
   protected String mCacheFolderPath;
   protected WeakReference<Context> mContext;

   public PhotosCacheManager(Context context) {
      mContext = new WeakReference<Context>(context);

      Util.clearOldSharedPrefs(context, "StreamPhotos");

      // For a cache dir ".../cache" this gives ".../cache/stream/", and a stream with key K is
      // stored at ".../cache/stream/K".
      mCacheFolderPath = context.getCacheDir().getAbsolutePath() + "/stream/";
      mCacheDir = new File(mCacheFolderPath);

      if (!mCacheDir.exists())
         mCacheDir.mkdirs();
   }

   /**
    * Reads the whole file one char at a time in the platform default charset. Any exception,
    * including one from a null or missing file, is logged and gives null. An out-of-memory error
    * is logged together with the file path and also gives null.
    */
   public String convertStreamToString(File file) throws Exception {
      try {
         FileInputStream fis = new FileInputStream(file);
         StringBuffer fileContent = new StringBuffer("");

         Reader r = new BufferedReader(new InputStreamReader(fis, Charset.defaultCharset()));

         L.d("reading file");
         int i;
         while ((i = r.read()) != -1) {
            fileContent.append((char)i);
         }

         r.close();
         return fileContent.toString();
      }
      catch(Exception ex) {
         ExceptionLogger.log(ex);
      }
      catch(OutOfMemoryError oome) {
         if (file != null) {
            Crashlytics.log("file: " + file.getAbsolutePath());
         }
         ExceptionLogger.log(oome);
      }

      return null;
   }

   /**
    * Any old file at the key's path is deleted first, so writes always start from an empty file.
    * If creation fails the error is only logged, and the File object is still returned, never
    * null.
    */
   protected File createFile(Context context, String fileName) {
      File cacheFile = new File(mCacheDir, fileName);

      if (cacheFile.exists()) {
         cacheFile.delete();
      }

      try {
         cacheFile.createNewFile();
      }
      catch(Exception ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
      }

      return cacheFile;
   }

   /**
    * Returns the stream's file only if it already exists on disk. It returns null for a missing
    * file, and also when the weakly held context has been collected.
    */
   protected File getCacheFile(final Photostream stream) {
      File cacheFile = null;

      if (mContext.get() != null) {
         String fileName = stream.getKey();
         cacheFile = new File(mCacheDir, fileName);

         if(cacheFile.exists()){
            L.d("found - cacheFile.getAbsolutePath(): %s", cacheFile.getAbsolutePath());
         } else {
            L.w("could not find - cacheFile.getAbsolutePath(): %s", cacheFile.getAbsolutePath());
            cacheFile = null;
         }
      }

      return cacheFile;
   }

   /**
    * @param stream the photostream whose cache file is read
    * @return the cached lastUpdatedAttempt value, or 0 if it is not available
    */
   public long getLastUpdatedAttempt(final Photostream stream) {
      L.d("stream: %s", stream != null ? stream.getKey() : "null");
      long result = 0;

      if (stream != null) {
         try {
            File f = getCacheFile(stream);
            if (f != null) {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);

                //read JSON from a file
                JsonNode node = mapper.readTree(new JsonFactory().createJsonParser(f));
                // path() gives a missing node rather than null for an absent field, so a file
                // without lastUpdatedAttempt yields 0 instead of throwing.
                result = node.path("lastUpdatedAttempt").getLongValue();
            }
         }
         catch (Exception ex) {
            ExceptionLogger.log(ex);
         }
      }
      return result;
   }

   /**
    * Parsing runs on a new thread, so the listener is called on that thread, not the caller's. A
    * missing or unreadable file gives onFailure. A file without photoList still gives onPopulated,
    * with an empty list.
    */
   public void getSavedPhotosOfStream(final Photostream stream, final PhotoCacheListener listener) {
      L.d("stream: %s", stream != null ? stream.getKey() : "null");
      //load cached photos in the background
      Thread thread = new Thread(new Runnable() {
         @Override
         public void run() {
            try {
                File f = getCacheFile(stream);
                String cache = convertStreamToString(f);

                if(cache != null){
                   try {
                      List<Photo> photos = new ArrayList<Photo>();
                      JSONObject photosJson = new JSONObject(cache);
                      if (photosJson.has("photoList")) {
                         JSONArray photos2 = photosJson.getJSONArray("photoList");
                         boolean fixedNullSource = false;

                         // looping through All Photos
                         for (int i = 0; i < photos2.length(); i++) {
                            JSONObject c = photos2.getJSONObject(i);
                            Photo photo = Photo.getInstanceFromJson(c.toString());
                            // Photos saved without a source take the stream's source. The repair
                            // is reported once per read, not once per photo.
                            if (photo.source == null) {
                               fixedNullSource = true;
                               photo.source = stream.getPhotoSource();
                            }
                            photos.add(photo);
                         }
                         if (fixedNullSource) {
                            Crashlytics.log("Null photo source - stream:" + stream.toJson());
                            Crashlytics.logException(new NullPointerException("NullSource"));
                         }
                      }

                      // The stream's list is replaced even when the file had no photoList, which
                      // leaves the stream with an empty list.
                      stream.setPhotoList(photos);

                      if (photosJson.has("lastUpdatedAttempt")) {
                         stream.setLastUpdatedAttempt(photosJson.getLong("lastUpdatedAttempt"));
                      }

                      L.d("stream: %s, total photos from cache: %d", stream.getId(), photos.size());
                      listener.onPopulated();
                   }
                   catch (Exception ex) {
                      ExceptionLogger.log(ex);
                      ex.printStackTrace();
                      listener.onFailure();
                   }
                }
                else {
                   listener.onFailure();
                }
            }
            catch (Exception ex) {
               ExceptionLogger.log(ex);
               ex.printStackTrace();
            }
         }
      });
      thread.start();
   }

   public boolean isStreamStored(final Photostream stream) {
      L.d("stream: %s", stream != null ? stream.getKey() : "null");
      File f = getCacheFile(stream);

      return f != null;
   }

   /**
    * Synchronized on the manager. It fills only a stream that is not yet populated, so photos
    * already in memory win over the file. Any read error is logged and leaves the stream
    * unchanged.
    */
   public synchronized void readFromFile(File file, Photostream stream) {
      try {
         ObjectMapper mapper = new ObjectMapper();
         mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);

         // read JSON from a file
         Photostream cachedStream = mapper.readValue(file, Photostream.class);

         //Don't overwrite current photos
         if (!stream.isPopulated()) {
            stream.setPhotoList(cachedStream.getPhotoList());
         }
      }
      catch (Exception ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
      }
   }

   public void removePhotostream(final Photostream stream) {
      L.d("stream: %s", stream != null ? stream.getKey() : "null");
      File file = getCacheFile(stream);

      if (file != null) {
         file.delete();
      }
   }

   /**
    * The write happens on a new thread, and the context is taken from the weak reference there, so
    * a collected context turns the save into a no-op.
    */
   public void savePhotostream(final Photostream stream) {
      Thread thread = new Thread(new Runnable() {
         @Override
         public void run() {
            saveStream(mContext.get(), stream);
         }
      });
      thread.start();
   }

   public void saveStream(Context context, Photostream stream) {
      if (context == null) {
         return;
      }
      // An existing file is never written in place. updateStream deletes it and starts another
      // save, which then finds no file and writes afresh.
      if (isStreamStored(stream)) {
         updateStream(stream);
         return;
      }
      // Gallery and Folder streams without a file are not written; this check comes after the
      // stored check above.
      if (PhotoSource.Gallery.equals(stream.getPhotoSource()) || PhotoSource.Folder.equals(stream.getPhotoSource())) {
         return;
      }
      try {
         if (stream.isPopulated()) {
            L.i("stream: %s, photos: %d", stream.getId(), stream.getPhotoList().size());
         }
         // now create our JSON builder
         ObjectMapper mapper = new ObjectMapper();
         mapper.writerWithType(Photostream.class);

         // With auto-detection of getters, is-getters and fields all turned off, only the members
         // Photostream marks for serialization are written. Null values are dropped, and enums are
         // written with toString.
         mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
         mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
         mapper.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
         mapper.configure(SerializationConfig.Feature.AUTO_DETECT_IS_GETTERS, false);
         mapper.configure(SerializationConfig.Feature.AUTO_DETECT_FIELDS, false);
         mapper.configure(SerializationConfig.Feature.WRITE_ENUMS_USING_TO_STRING, true);

         File file = createFile(context, stream.getKey());

         if (file != null) {
            mapper.writeValue(file, stream);
         }
         else {
            L.e("File not found");
         }
      }
      catch (OutOfMemoryError ex) {
         ex.printStackTrace();
         if (stream != null) {
            Crashlytics.log("stream id: " + stream.getId());
            Crashlytics.log("stream source: " + stream.getPhotoSource().getCode());
         }

         ExceptionLogger.log(ex);
      }
      catch (Exception ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
      }
   }

   /**
    * The delete happens synchronously, before the background save starts.
    */
   public void updateStream(Photostream stream) {
      removePhotostream(stream);
      savePhotostream(stream);
   }

   public static interface PhotoCacheListener {
      public void onPopulated();
      public void onFailure();
   }
}
