/*
 * Holds the app's timers in memory as a singleton, loaded from TimerDataStore as a JSON array when
 * the instance is first created. Add, delete and update calls change only the in-memory list;
 * updateDataStore writes the whole list back and notifies the listener. It also carries slideshow
 * and recharging flags that live only in memory.
 */
package dorrarix.dayframe.managers;

import android.content.Context;

import dorrarix.dayframe.model.datastores.TimerDataStore;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerFactory;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.TimerService;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimerManager {
   protected static TimerManager mInstance = null;

   protected TimerDataStore mDataStore;
   protected boolean mIsRecharging;
   protected long mSlideShowStopTime;
   protected boolean mSlideshowStoppedByScreenOff;
   protected List<Timer> mTimers;
   protected TimersUpdateListener mUpdateListener;

   public TimerManager(PhotoApp app) {
      this.mDataStore = new TimerDataStore(app);
      String jsonString = this.mDataStore.getTimers();
      L.d("jsonString: %s", jsonString);
      this.mTimers = Timer.fromJsonArray(app, jsonString);
      // An empty store still yields one timer: a screensaver timer that is switched off.
      if (this.mTimers.size() == 0) {
         Timer timer = TimerFactory.createTimer(app, TimerType.SCREENSAVER);
         timer.setOn(false);
         this.mTimers.add(timer);
      }
   }

   public static TimerManager getInstance(PhotoApp app) {
      if (mInstance == null) {
         mInstance = new TimerManager(app);
      }
      return mInstance;
   }

   /**
    * The ID comes from the data store, but the list is not saved until updateDataStore runs.
    */
   public void addTimer(Timer timer) {
      timer.setID(this.mDataStore.getNextTimerID());
      mTimers.add(timer);
   }

   /**
    * Out-of-range indexes are ignored. A timer that is not in the list gives -1 from
    * getTimerIndex, so the Timer overload then removes nothing.
    */
   public void deleteTimer(int index) {
      if ((index >= 0) && (index < getTimers().size())) {
         Timer removed = getTimers().remove(index);
      }
   }

   public void deleteTimer(Timer timer) {
      deleteTimer(getTimerIndex(timer));
   }

   /**
    * Returns a new list, so callers can change it without touching the managed timers.
    */
   public List<Timer> getActiveTimers() {
      ArrayList activeTimers = new ArrayList();
      Iterator iterator = getTimers().iterator();
      while (iterator.hasNext()) {
         Timer timer = (Timer)iterator.next();
         if (timer.isOn()) {
            activeTimers.add(timer);
         }
      }
      return activeTimers;
   }

   public long getScreensaverID() {
      return this.mDataStore.getScreensaverID();
   }

   public long getSlideshowStopTime() {
      return this.mSlideShowStopTime;
   }

   /**
    * Matches with Timer's equals and returns -1 when no timer matches.
    */
   public int getTimerIndex(Timer timer) {
      for (int i = 0; i < this.mTimers.size(); i++) {
         if (this.mTimers.get(i).equals(timer)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Returns the live list, so changes made through it affect the manager directly.
    */
   public List<Timer> getTimers() {
      return this.mTimers;
   }

   public boolean isRecharging() {
      L.d("mIsRecharging: %s", this.mIsRecharging);
      return mIsRecharging;
   }

   public void primeTimerListChanges(Context context) {
      // Without prime, only the first timer is kept. For example, with three timers, indexes 1 and
      // 2 are dropped, the store is rewritten and the timer service is refreshed.
      if ((!DayFrameUtil.isPrimeEnabled(context)) && (1 < this.mTimers.size())) {
         Timer timer = this.mTimers.get(0);
         this.mTimers.clear();
         this.mTimers.add(timer);
         updateDataStore();
         TimerService.updateService(context);
      }
   }

   public void setIsRecharging(boolean isRecharging) {
      L.d("value: %s", isRecharging);
      mIsRecharging = isRecharging;
   }

   public void setSlideshowStopTime() {
      // Wall-clock milliseconds at the moment of the call.
      mSlideShowStopTime = System.currentTimeMillis();
   }

   public void setSlideshowStoppedByScreenOff(boolean stoppedByScreenOff) {
      L.d("value: %s", stoppedByScreenOff);
      mSlideshowStoppedByScreenOff = stoppedByScreenOff;
   }

   public void setTimersUpdateListener(TimersUpdateListener listener) {
      this.mUpdateListener = listener;
   }

   public void updateDataStore() {
      if (this.mUpdateListener != null) {
         this.mUpdateListener.onUpdated();
      }
      this.mDataStore.putTimers(Timer.toJsonArrayString(getTimers()).toString());
   }

   /**
    * The new timer takes the replaced timer's ID, so an edited timer keeps its identity. A bad
    * index leaves the list unchanged.
    */
   public void updateTimer(int index, Timer timer) {
      if ((index >= 0) && (index < getTimers().size())) {
         timer.setID(getTimers().remove(index).getID());
         getTimers().add(index, timer);
      }
   }

   public boolean wasSlideshowStoppedByScreenOff() {
      L.d("mSlideshowStoppedByScreenOff: %s", this.mSlideshowStoppedByScreenOff);
      return mSlideshowStoppedByScreenOff;
   }

   public static abstract interface TimersUpdateListener {
      public abstract void onUpdated();
   }
}
