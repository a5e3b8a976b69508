package dorrarix.dayframe.managers.cast;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sender namespace custom message channel. This class can be used to send a custom message to a cast device.
 */
public class CastChannel implements Cast.MessageReceivedCallback {
    
  public final static String DAYFRAME_NAMESPACE = "urn:x-cast:dorrarix.dayframe";

  /**
   * Public and mutable, so changing it alters the size check for every instance.
   */
  public static int MAX_MESSAGE_BYTES = 60000;
    
  private final static String EVENT_LEAVE = "leave";
  private final static String EVENT_LIKE = "like";
  private final static String EVENT_NEXT = "next";
  private final static String EVENT_PAUSE = "pause";
  private final static String EVENT_PLAY = "play";
  private final static String EVENT_PREV = "prev";
  private final static String EVENT_RESUME = "resume";
  private final static String EVENT_SET_SLIDESHOW_TYPE = "setSlideshowType";
  private final static String EVENT_TRIAL_EXPIRED = "trialExpired";
  private final static String EVENT_UPDATED = "updated";
  
  
  private final static String KEY_EVENT = "event";
  private final static String KEY_MESSAGE = "message";
  
  protected DayframeChannelListener mListener;

  /**
   * Not read or written anywhere in this class.
   */
  private long mMessageId;
  
  /**
   * Inner, non-static class, so each instance is tied to a CastChannel.
   */
  public class MessageTooBigException extends Exception {
    private static final long serialVersionUID = -7214527477121806493L;
  };
  
  public static interface DayframeChannelListener {
    public void onNext(String imageId);
    public void onSendMessageError();
  }
  
  public CastChannel(DayframeChannelListener listener) {
    mListener = listener;
  }
  
  public String getNamespace() {
    return DAYFRAME_NAMESPACE;
  }

  /**
   * Send a message to the cast device to set the slideshow type.
   */
  public final void join(GoogleApiClient apiClient) {
   
    // Joining is expressed as a slideshow-type event with an empty message, the same event
    // setSlideshowType sends with data.
    sendEventMessage(apiClient, EVENT_SET_SLIDESHOW_TYPE);
  }
  
  /**
   * Send a leave event to the cast device.
   */
  public final void leave(GoogleApiClient apiClient) {
   
    sendEventMessage(apiClient, EVENT_LEAVE);
  }


  /**
   * Send the a message to the cast device to like a photo.
   */
  public final void like(GoogleApiClient apiClient, JSONObject messageData) {
    
    // The like event is sent with an empty message; messageData is not forwarded.
    sendEventMessage(apiClient, EVENT_LIKE);
  }


  /**
   * Send the a message to the cast device to advance queue to next photo.
   */
  public final void next(GoogleApiClient apiClient, JSONObject messageData) throws MessageTooBigException {
    
    sendEventMessage(apiClient, EVENT_NEXT, messageData);
  }
  
  @Override
  public void onMessageReceived(CastDevice castDevice, String namespace,
      String message) {
    try {
      L.d("message: %s", message);
      final JSONObject messageData = new JSONObject(message);
      // Messages without an "event" key are ignored without logging beyond the debug line above.
      if (messageData.has(KEY_EVENT)) {
        String event = messageData.getString(KEY_EVENT);
        if (EVENT_NEXT.equals(event)) {
          // A next event lacking "image" or "id" throws JSONException, which is logged below and
          // the listener is not called.
          JSONObject image = messageData.getJSONObject("image");
          L.d("Got Next: %s", image.getString("id"));
          // inform the listener that it should move to the next image.
          if (mListener != null ) {
            mListener.onNext(image.getString("id"));
          }
        } else if (EVENT_UPDATED.equals(event)) {
          // acknowledgement that the update succeeded.
          L.d("Update has been successful");
        } else {
          L.d("Unrecognised event: %s", message);
        }
      }
    } catch (JSONException e) {
    
      L.w("Message doesn't contain an expected key: %s", e);
      ExceptionLogger.log(e);
    }
    
  }

  /**
   * Send the a message to the cast device to pause playback.
   */
  public final void pause(GoogleApiClient apiClient, JSONObject messageData) throws MessageTooBigException {
    
    sendEventMessage(apiClient, EVENT_PAUSE, messageData);
  }

  /**
   * Send the a message to the cast device to start playback.
   */
  public final void play(GoogleApiClient apiClient, JSONObject messageData) throws MessageTooBigException {
    
    sendEventMessage(apiClient, EVENT_PLAY, messageData);
  }
  
  /**
   * Send the a message to the cast device to return back to previous entry in the queue.
   */
  public final void prev(GoogleApiClient apiClient, JSONObject messageData) throws MessageTooBigException {

    sendEventMessage(apiClient, EVENT_PREV, messageData);
  }
    
  /**
   * Send the a message to the cast device to resume playback.
   */
  public final void resume(GoogleApiClient apiClient, JSONObject messageData) throws MessageTooBigException {
    
    sendEventMessage(apiClient, EVENT_RESUME, messageData);
  }
    
  /**
   * Build an empty event message and send
   * @param apiClient
   * @param event the name of the event
   */
  public final void sendEventMessage(GoogleApiClient apiClient, String event) {
    
    try {
      // An empty object is sent rather than null, so the payload always carries a "message" key;
      // null would only be omitted in the overload below.
      sendEventMessage(apiClient, event, new JSONObject());
    } catch (MessageTooBigException e) {
      // an empty message should not exceed the limit
      ExceptionLogger.log(e);
    }
  }
  
  /**
   *
   * Send an event and message
   * @param apiClient
   * @param event the name of the event
   * @param messageData
   * @throws MessageTooBigException
   */
  public final void sendEventMessage(GoogleApiClient apiClient, String event, JSONObject messageData) throws MessageTooBigException {
    
    L.d("event: %s, message: %s", event, String.valueOf(messageData));

    try {
      JSONObject payload = new JSONObject();
      payload.put(KEY_EVENT, event);
      if (messageData != null) {
        payload.put(KEY_MESSAGE, messageData);
      }
     
      // Estimates the wire size as two bytes per UTF-16 char plus 36 bytes of headroom; a
      // 29,982-char payload gives 59,964 + 36 = 60,000 and still passes, one more char fails.
      final long length = ((long) payload.toString().length() * 2) + 36;
      // Only this size check escapes as a checked exception; JSON, I/O and detached-stream
      // failures below are logged and swallowed, so callers never see them.
      if(length > MAX_MESSAGE_BYTES) {
        L.e("mesage too big: %d", length);
        throw new MessageTooBigException();
      }
     
      sendMessage(apiClient, payload.toString());
      
    }catch (JSONException e) {
      L.e("Cannot create object to send an update e: %s", e);
      ExceptionLogger.log(e);
    } catch (IOException e) {
      L.e("Unable to send an update message e: %s", e);
      ExceptionLogger.log(e);
    } catch (IllegalStateException e) {
      L.e("Message Stream is not attached e: %s", e);
      ExceptionLogger.log(e);
    }
    
  }
   
  /**
   * Send a message to the cast device to set slideshow type.
   */
  public final void setSlideshowType(GoogleApiClient apiClient, JSONObject messageData) throws MessageTooBigException {
      
    sendEventMessage(apiClient, EVENT_SET_SLIDESHOW_TYPE, messageData);
  }
  
  /**
   * Send a message to the cast device that the trial has expired.
   */
  public final void trialExpired(GoogleApiClient apiClient) {
      
    sendEventMessage(apiClient,EVENT_TRIAL_EXPIRED);
  }
  
  /**
   * Send a text message to the Cast device. 
   */
  private final void sendMessage(final GoogleApiClient apiClient, String message) throws IOException, IllegalArgumentException,
      IllegalStateException {

    L.d("Sending message - (ns=%s) %s", getNamespace(), message);
    // With no client the message is silently dropped and the listener is not told.
    if (apiClient != null) {
      try {
        // Delivery is asynchronous: a failed send reaches the listener through onSendMessageError
        // on the callback, not as an exception from this method.
        Cast.CastApi.sendMessage(apiClient, getNamespace(), message).setResultCallback(
            new ResultCallback<Status>() {
              @Override
              public void onResult(Status result) {
                if (!result.isSuccess()) {
                  L.e("result.getStatus(): %s", result.getStatus());
                  if (mListener != null) {
                    mListener.onSendMessageError();
                  }
                }
              }
            });

      } catch (Exception e) {
        ExceptionLogger.log(e);
      }
    }
  }
}
