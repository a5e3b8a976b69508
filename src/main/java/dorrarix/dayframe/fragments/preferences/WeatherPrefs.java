/*
 * Shows and edits weather settings: weather source, temperature unit, the Play location provider
 * option and the no-GPS option. onActivityCreated fills each row from stored prefs, then branches
 * on DayFrameUtil.isPrimeEnabled. With prime, the rows are enabled, their checkboxes shown and
 * taps change prefs; without it, each row shows its prime tag, is disabled, hides its checkbox and
 * sends taps to the prime alert. List choices pair a display array with a value array by position,
 * and the get...Value helpers return the stored value's index to preselect the dialog. Changing
 * the no-GPS option also starts or stops LocationLibrary.
 */
package dorrarix.dayframe.fragments.preferences;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreDetailFragment;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.util.PrefsUtil;
import dorrarix.weather.WeatherPrefsUtil;
import dorrarix.weather.constant.WeatherSource;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

public class WeatherPrefs extends PrefsCoreDetailFragment {
   public WeatherPrefs( boolean isDetailMode ) {
      super( isDetailMode );
   }

   public WeatherPrefs() {
      super( false );
   }

   /**
    * Only the exact value "f" yields Fahrenheit; any other stored value, including an unexpected
    * one, shows Celsius. The title does not come from temp_unit_array.
    */
   protected String getTempUnitPrefTitle() {
      String unitTempVal = PrefsUtil.getTempUnit( getActivity() );
      if( unitTempVal.equals( "f" ) ) {
         return getResources().getString( R.string.fahrenheit );
      }
      else {
         return getResources().getString( R.string.celsius );
      }
   }
   
   /**
    * Position of the stored unit in temp_unit_values, used to preselect temp_unit_array; equals
    * the array length when nothing matches.
    */
   protected int getTempUnitPrefValue() {
      String tempUnit = PrefsUtil.getTempUnit( getActivity() );
      String[] tempUnitValues = getResources().getStringArray( R.array.temp_unit_values );
      int i=0;
      while( i<tempUnitValues.length  && !tempUnit.equals( tempUnitValues[ i ] ) ) {
         i++;
      }
      
      return i;
   }
   
   /**
    * The title is the enum constant's name() as declared in WeatherSource, not a string resource,
    * so it is not translated.
    */
   protected String getWeatherSourceTitle() {
      String weatherSourceCode = WeatherPrefsUtil.getWeatherSourceCode();
      WeatherSource selectedWeatherSource = WeatherSource.getWeatherSourceFromCode( weatherSourceCode );
      return selectedWeatherSource.name();
   }
   
   /**
    * Searches weather_source_values, whose order must match weather_source_array so the returned
    * index preselects the right label.
    */
   protected int getWeatherSourceValue() {
      String weatherSourceCode = WeatherPrefsUtil.getWeatherSourceCode();
      String[] weatherSourceCodes = getResources().getStringArray( R.array.weather_source_values );
      
      int i=0;
      while( i<weatherSourceCodes.length && !weatherSourceCode.equals( weatherSourceCodes[ i ] ) ) {
         i++;
      }
      
      return i;
   }

   @Override
   public void onActivityCreated( Bundle savedInstanceState ) {
      super.onActivityCreated( savedInstanceState );
      
      /* WEATHER SOURCE */
      final TextView statusNavTitle = (TextView) getView().findViewById( R.id.statusNavTitle );
      // This view is captured by the source dialog handler so it can refresh the title after a
      // save.
      statusNavTitle.setText( getWeatherSourceTitle() );
      LinearLayout weatherSourceLayout = (LinearLayout) getView().findViewById( R.id.weatherSource );

      /* TEMP UNIT */
      final TextView tempUnitTitle = (TextView) getView().findViewById( R.id.tempUnitTitle );
      tempUnitTitle.setText( getTempUnitPrefTitle() );
      LinearLayout tempUnitLayout = (LinearLayout) getView().findViewById( R.id.tempUnitPref );

      LinearLayout playLocationLayout = (LinearLayout) getView().findViewById( R.id.playLocationProviderEnabled );
      final CheckBox playLocationProviderEnabledCheck = (CheckBox) getView().findViewById( R.id.playLocationProviderEnabledCheck );
      // Checkbox states are loaded before the prime check, so they reflect the stored prefs even
      // while hidden.
      playLocationProviderEnabledCheck.setChecked( WeatherPrefsUtil.isPlayLocationProviderEnabled() );

      /* NO GPS */
      LinearLayout noGPSLayout = (LinearLayout) getView().findViewById( R.id.noGPSPref );
      final CheckBox noGPSPrefCheck = (CheckBox) getView().findViewById( R.id.noGPSPrefCheck );
      noGPSPrefCheck.setChecked( PrefsUtil.isNoGPS( getActivity() ) );

      
      ImageView sourcePrimeTag = (ImageView) getView().findViewById( R.id.sourcePrimeTag );
      ImageView unitsPrimeTag = (ImageView) getView().findViewById( R.id.unitsPrimeTag );
      ImageView locationPrimeTag = (ImageView) getView().findViewById( R.id.locationPrimeTag );
      ImageView gpsPrimeTag = (ImageView) getView().findViewById( R.id.gpsPrimeTag );

      // Both branches set visibility and enabled state explicitly for all four rows, so neither
      // depends on the layout's defaults.
      if( DayFrameUtil.isPrimeEnabled( getActivity() ) ) {
         sourcePrimeTag.setVisibility( View.GONE );
         unitsPrimeTag.setVisibility( View.GONE );
         locationPrimeTag.setVisibility( View.GONE );
         gpsPrimeTag.setVisibility( View.GONE );
         
         setLayoutEnabled( weatherSourceLayout, true );
         setLayoutEnabled( tempUnitLayout, true );
         setLayoutEnabled( playLocationLayout, true );
         setLayoutEnabled( noGPSLayout, true );

         noGPSPrefCheck.setVisibility( View.VISIBLE );
         playLocationProviderEnabledCheck.setVisibility( View.VISIBLE );
         
         weatherSourceLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
               DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick( DialogInterface dialog, int which ) {
                     String[] weatherSourceValues = getResources().getStringArray( R.array.weather_source_values );
                     // `which` indexes weather_source_array in the dialog and picks the value at
                     // the same position in weather_source_values.
                     String val = weatherSourceValues[ which ];
                     WeatherPrefsUtil.saveWeatherSource( val );

                     statusNavTitle.setText( getWeatherSourceTitle() );
                     
                     dialog.dismiss();
                  }
               };
   
               showDialog( R.string.weather_source, getResources().getStringArray( R.array.weather_source_array ), getWeatherSourceValue(), onItemClickListener );
            }
         } );
         
         tempUnitLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
               DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick( DialogInterface dialog, int which ) {
                     String[] tempUnitsValues = getResources().getStringArray( R.array.temp_unit_values );
                     String val = tempUnitsValues[ which ];
                     // Saved with the activity context; the title is then rebuilt from the stored
                     // value.
                     PrefsUtil.saveTempUnit( getActivity(), val );
                     tempUnitTitle.setText( getTempUnitPrefTitle() );
                     dialog.dismiss();
                  }
               };
   
               showDialog( R.string.temp_unit, getResources().getStringArray( R.array.temp_unit_array ), getTempUnitPrefValue(), onItemClickListener );
            }
         } );
         
         playLocationLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
               // Row taps don't toggle the checkbox, so the inverse of its state is applied.
               setPlayLocationProviderEnabledCheck( playLocationProviderEnabledCheck, !playLocationProviderEnabledCheck.isChecked() );
            }
         } );

         playLocationProviderEnabledCheck.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
               // The checkbox has already toggled itself when this runs, so its current state is
               // the new value.
               boolean isChecked = playLocationProviderEnabledCheck.isChecked();
               setPlayLocationProviderEnabledCheck( playLocationProviderEnabledCheck, isChecked );
            }
         } );

         noGPSLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
               setNoGPSPrefCheck( noGPSPrefCheck, !noGPSPrefCheck.isChecked() );
            }
         } );

         noGPSPrefCheck.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
               boolean isChecked = noGPSPrefCheck.isChecked();
               setNoGPSPrefCheck( noGPSPrefCheck, isChecked );
            }
         } );
      }
      else {
         // Without prime, the checkboxes are hidden and get no click listener, and taps on each of
         // the four rows go to the same prime alert with the same tag string.
         sourcePrimeTag.setVisibility( View.VISIBLE );
         unitsPrimeTag.setVisibility( View.VISIBLE );
         locationPrimeTag.setVisibility( View.VISIBLE );
         gpsPrimeTag.setVisibility( View.VISIBLE );
         
         setLayoutEnabled( weatherSourceLayout, false );
         setLayoutEnabled( tempUnitLayout, false );
         setLayoutEnabled( playLocationLayout, false );
         setLayoutEnabled( noGPSLayout, false );
         
         noGPSPrefCheck.setVisibility( View.GONE );
         playLocationProviderEnabledCheck.setVisibility( View.GONE );
         
         weatherSourceLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
               // The tag is CoreDetailFragment.TAG plus a fixed suffix, and the in-app purchase
               // helper comes from the hosting activity through getDfActivity.
               DayFrameUtil.onPrimeAlertClick( getActivity(), CoreDetailFragment.TAG + "-timersPrimeTag", getDfActivity().getIAPHelper() );
            }
         } );
         
         tempUnitLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
               DayFrameUtil.onPrimeAlertClick( getActivity(), CoreDetailFragment.TAG + "-timersPrimeTag", getDfActivity().getIAPHelper() );
            }
         } );
         
         playLocationLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
               DayFrameUtil.onPrimeAlertClick( getActivity(), CoreDetailFragment.TAG + "-timersPrimeTag", getDfActivity().getIAPHelper() );
            }
         } );
         
         noGPSLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
               DayFrameUtil.onPrimeAlertClick( getActivity(), CoreDetailFragment.TAG + "-timersPrimeTag", getDfActivity().getIAPHelper() );
            }
         } );
         
      }
   }
   
   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      return inflater.inflate( R.layout.fragment_prefs_weather, container, false );
   }
   
   /**
    * Saves the no-GPS choice before asking WeatherPrefsUtil.shouldStartLocationLibrary, so any
    * stored prefs it reads already include the new value. LocationLibrary is started when that
    * returns true and stopped otherwise.
    */
   protected void setNoGPSPrefCheck( CheckBox noGPSPrefCheck, boolean isChecked ) {
      PrefsUtil.saveNoGPS( getActivity().getApplicationContext(), isChecked );
      
      if( WeatherPrefsUtil.shouldStartLocationLibrary() ) {
         LocationLibrary.start( getActivity() );
      }
      else {
         LocationLibrary.stop( getActivity() );
      }
      
      // The checkbox is updated last, after the location library has been started or stopped.
      noGPSPrefCheck.setChecked( isChecked );
   }

   /**
    * Only stores the choice and updates the checkbox; unlike the no-GPS option, it does not start
    * or stop LocationLibrary.
    */
   protected void setPlayLocationProviderEnabledCheck( CheckBox playLocationProviderEnabledCheck, boolean isChecked ) {
      WeatherPrefsUtil.savePlayLocationProviderEnabled( isChecked );
      playLocationProviderEnabledCheck.setChecked( isChecked );
   }
}
