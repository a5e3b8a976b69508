/*
 * Shows and edits the slideshow overlay settings: three on/off options (photo details, voice
 * input, clock) and two list choices (status bar mode, clock format). onActivityCreated loads each
 * stored pref into its view and wires click handlers, and every handler saves the pref first, then
 * updates the checkbox or re-reads the stored value for the title text. Each list choice pairs a
 * display array with a value array in the same order, and the get...Value helpers turn the stored
 * value into an index. That index both labels the row and preselects the dialog. The status bar
 * and time format dialogs open only while the clock checkbox is checked, and choosing "auto" for
 * the status bar can prompt for notification access.
 */
package dorrarix.dayframe.fragments.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.services.NLService;
import dorrarix.dayframe.services.NLServiceBackport;
import dorrarix.util.PrefsUtil;
import dorrarix.util.Util;

public class SlideshowHUDPrefs extends PrefsCoreDetailFragment {
   public SlideshowHUDPrefs( boolean isDetailMode ) {
      super( isDetailMode );
   }

   /**
    * The no-argument form, which the framework uses when re-creating a fragment, starts outside
    * detail mode.
    */
   public SlideshowHUDPrefs() {
      super( false );
   }

   /**
    * Takes the label at the index of the stored value, so time_format_entries and
    * time_format_values must share order and length.
    */
   protected String getClockDisplayTitle() {
      String[] clockDisplayArray = getResources().getStringArray( R.array.time_format_entries );
      return clockDisplayArray[ getClockDisplayValue() ];
   }
   
   /**
    * Linear search for the stored clock format among time_format_values; for a three-entry array
    * whose second entry matches, the loop stops at i = 1. When nothing matches, the loop runs to
    * the end and the result equals the array length, one past the last valid index.
    */
   protected int getClockDisplayValue() {
      String selectedClockDisplay = PrefsUtil.getClockDisplayType( getActivity() );
      String[] clockDisplayArrayValues = getResources().getStringArray( R.array.time_format_values );
      
      int i=0;
      while( i<clockDisplayArrayValues.length && !selectedClockDisplay.equals( clockDisplayArrayValues[ i ] ) ) {
         i++;
      }
      
      return i;
   }
   
   /**
    * Same positional lookup as the clock title, pairing show_statusbar_array with
    * show_statusbar_array_values.
    */
   protected String getStatusBarPrefTitle() {
      String[] statusBarArray = getResources().getStringArray( R.array.show_statusbar_array );
      return statusBarArray[ getStatusBarPrefValue() ];
   }
   
   /**
    * Returns the position of the stored status bar setting in the values array, or the array
    * length when no entry matches.
    */
   protected int getStatusBarPrefValue() {
      String selectedStatusBarPref = DayFramePrefsUtil.getShowStatusBarPref( getActivity() );
      String[] statusBarArrayValues = getResources().getStringArray( R.array.show_statusbar_array_values );
      
      int i=0;
      while( i<statusBarArrayValues.length && !selectedStatusBarPref.equals( statusBarArrayValues[ i ] ) ) {
         i++;
      }
      
      return i;
   }

   /**
    * Devices below API 18 (Jelly Bean MR2) check the backport listener service and newer ones
    * check NLService, both with the application context.
    */
   public boolean isNotificationConnected() {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? NLServiceBackport.isConnected( getActivity().getApplicationContext() ) : NLService.isConnected( getActivity().getApplicationContext() );
   }
   
   @Override
   public void onActivityCreated( Bundle savedInstanceState ) {
      super.onActivityCreated( savedInstanceState );

      // The options menu is requested only in portrait.
      setHasOptionsMenu( !Util.isLandscape( getActivity() ) );
      
      LinearLayout showPhotoDetailsLayout = (LinearLayout) getView().findViewById( R.id.showPhotoDetails );
      final CheckBox showPhotoDetailsCheck = (CheckBox) getView().findViewById( R.id.showPhotoDetailsCheck );
      showPhotoDetailsCheck.setChecked( DayFramePrefsUtil.getShowSlideshowDetailsPref( getActivity() ) );
      // Tapping the row does not toggle the checkbox, so the handler passes the inverse of its
      // current state.
      showPhotoDetailsLayout.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick( View view ) {
            setPhotoDetailCheck( showPhotoDetailsCheck, !showPhotoDetailsCheck.isChecked() );
         }
      } );

      // A CheckBox toggles itself before its click listener runs, so isChecked here is already the
      // new value and is stored as is.
      showPhotoDetailsCheck.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick( View view ) {
            boolean isChecked = showPhotoDetailsCheck.isChecked();
            setPhotoDetailCheck( showPhotoDetailsCheck, isChecked );
         }
      } );
      
      LinearLayout voiceInputLayout = (LinearLayout) getView().findViewById( R.id.voiceInput );
      final CheckBox voiceInputCheck = (CheckBox) getView().findViewById( R.id.voiceInputCheck );
      voiceInputCheck.setChecked( DayFramePrefsUtil.getVoiceModePref( getActivity() ) );
      voiceInputLayout.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick( View view ) {
            setVoiceInputCheck( voiceInputCheck, !voiceInputCheck.isChecked() );
         }
      } );

      voiceInputCheck.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick( View view ) {
            boolean isChecked = voiceInputCheck.isChecked();
            setVoiceInputCheck( voiceInputCheck, isChecked );
         }
      } );
      
      // Declared final so the clock handlers can enable or disable the time format row.
      final LinearLayout timeFormat = (LinearLayout) getView().findViewById( R.id.timeFormat );

      LinearLayout showClockLayout = (LinearLayout) getView().findViewById( R.id.showClock );
      final CheckBox showClockCheck = (CheckBox) getView().findViewById( R.id.showClockCheck );
      showClockCheck.setChecked( DayFramePrefsUtil.getSlideshowClockPref( getActivity() ) );
      showClockLayout.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick( View view ) {
            setShowClockCheck( showClockCheck, timeFormat, !showClockCheck.isChecked() );
         }
      } );

      showClockCheck.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick( View view ) {
            boolean isChecked = showClockCheck.isChecked();
            setShowClockCheck( showClockCheck, timeFormat, isChecked );
         }
      } );
      
      // Matches the time format row's enabled state to the stored clock pref on first display;
      // later changes go through setShowClockCheck.
      setLayoutEnabled( timeFormat, DayFramePrefsUtil.getSlideshowClockPref( getActivity() ) );
      
      // immersive status bar pref
      final TextView statusNavTitle = (TextView) getView().findViewById( R.id.statusNavTitle );
      statusNavTitle.setText( getStatusBarPrefTitle() );
      LinearLayout showStatusBarLayout = (LinearLayout) getView().findViewById( R.id.showStatusNavBar );
      showStatusBarLayout.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick( View view ) {
            // The dialog opens only while the clock is shown; otherwise the tap does nothing.
            if( showClockCheck.isChecked() ) {
               DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick( DialogInterface dialog, int which ) {
                     // `which` is the tapped position in show_statusbar_array and selects the
                     // value at the same position.
                     String[] timeFormatValues = getResources().getStringArray( R.array.show_statusbar_array_values );
                     String val = timeFormatValues[ which ];
                     DayFramePrefsUtil.setShowStatusBarPref( getActivity(), val );
                     
                     // Choosing "auto" also runs the notification access check; the title is
                     // refreshed afterwards from the saved pref.
                     if( val.equals( "auto" )) {
                        showStatusBarDialog();
                     }
                     
                     statusNavTitle.setText( getStatusBarPrefTitle() );
                     dialog.dismiss();
                  }
               };
   
               // The current index preselects the stored choice in the list.
               showDialog( R.string.slideshow_immersive, getResources().getStringArray( R.array.show_statusbar_array ), getStatusBarPrefValue(), onItemClickListener );
            }
         }
      } );

      /* TIME FORMAT */
      final TextView timeFormatTitle = (TextView) getView().findViewById( R.id.timeFormatTitle );
      timeFormatTitle.setText( getClockDisplayTitle() );
      timeFormat.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick( View view ) {
            // As with the status bar row, the format list opens only while the clock checkbox is
            // checked.
            if( showClockCheck.isChecked() ) {
               DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick( DialogInterface dialog, int which ) {
                     String[] timeFormatValues = getResources().getStringArray( R.array.time_format_values );
                     String val = timeFormatValues[ which ];
                     // Saved through PrefsUtil rather than DayFramePrefsUtil, then re-read for the
                     // title.
                     PrefsUtil.saveClockDisplayType( getActivity(), val );
                     timeFormatTitle.setText( getClockDisplayTitle() );
                     dialog.dismiss();
                  }
               };
   
               showDialog( R.string.time_fromat, getResources().getStringArray( R.array.time_format_entries ), getClockDisplayValue(), onItemClickListener );
            }
         }
      } );
   }

   @Override
   public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
      super.onCreateOptionsMenu( menu, inflater );
   }

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      return inflater.inflate( R.layout.fragment_prefs_slideshow_hud, container, false );
   }
   
   @Override
   public void scrollToTop() {
      super.scrollToTop();

      // findViewById returns null when no view with this id is present, so the scroll runs only
      // when the view is found.
      if( (ScrollView) getView().findViewById( R.id.fragment_slideshow_hud ) != null ) {
         ( (ScrollView) getView().findViewById( R.id.fragment_slideshow_hud ) ).smoothScrollTo( 0, 0 );
      }
   }
   
   /**
    * Persists first, then sets the box; when called from the checkbox's own listener, setChecked
    * receives the state it already has.
    */
   protected void setPhotoDetailCheck( CheckBox showPhotoDetailsCheck, boolean isChecked ) {
      DayFramePrefsUtil.setShowSlideshowDetailsPref( getActivity().getApplicationContext(), isChecked );
      showPhotoDetailsCheck.setChecked( isChecked );
   }
   
   /**
    * Also enables or disables the time format row so it follows the clock setting.
    */
   protected void setShowClockCheck( CheckBox showClockCheck, LinearLayout timeFormat, boolean isChecked ) {
      DayFramePrefsUtil.setSlideshowClockPref( getActivity().getApplicationContext(), isChecked );
      showClockCheck.setChecked( isChecked );
      setLayoutEnabled( timeFormat, isChecked );
   }
   
   protected void setVoiceInputCheck( CheckBox voiceInputCheck, boolean isChecked ) {
      DayFramePrefsUtil.setVoiceModePref( getActivity().getApplicationContext(), isChecked );
      voiceInputCheck.setChecked( isChecked );
   }
   
   /**
    * Does nothing when the notification listener is already connected; otherwise builds a prompt
    * whose message depends on the API level.
    */
   protected void showStatusBarDialog() {
      if( !isNotificationConnected() ) {
         AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
         builder.setTitle( getString( R.string.permission_required ) );
         if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            builder.setMessage( R.string.permission_required_summary );
         }
         else {
            builder.setMessage( R.string.permission_required_summary_older );
         }
         builder.setPositiveButton( R.string.open_settings, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int id ) {
               // Opens the settings screen through the same service class that
               // isNotificationConnected checks on this API level.
               if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                  NLService.openSettings( getActivity().getApplicationContext() );
               }
               else {
                  NLServiceBackport.openSettings( getActivity().getApplicationContext() );
               }
               
               dialog.dismiss();
            }
         } );
         
         // The negative button has an empty handler; AlertDialog dismisses itself after any button
         // press.
         builder.setNegativeButton(  R.string.already_did_it, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int id ) {
            }
         } );
         showAlertDialog( builder );
      }
   }
}
