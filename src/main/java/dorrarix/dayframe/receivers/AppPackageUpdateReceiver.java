package dorrarix.dayframe.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dorrarix.dayframe.services.PrimeIntentService;
import dorrarix.util.L;

/**
 * Receives package broadcasts and starts {@link PrimeIntentService} when the prime package is affected.
 */
public class AppPackageUpdateReceiver extends BroadcastReceiver {

  /*
   * (non-Javadoc)
   * 
   * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
   * android.content.Intent)
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Package broadcasts carry data like "package:name"; anything that does not split into exactly
    // two tokens leaves pkgName null, and the comparison below then throws.
    String intentData = intent.getDataString();
    L.d("data: %s", intentData);

    String pkgName = null;
    String[] tokens = intentData.split(":");
    if (tokens.length == 2) {
      pkgName = tokens[1];
    }
    
    // See if this is the prime package
    if (pkgName.equalsIgnoreCase("dorrarix.dayframe.prime")) {
      
      // Launch the service with the package name
      Intent notifyPrimeIntent = new Intent(context, PrimeIntentService.class);
      notifyPrimeIntent.putExtra("package", pkgName);
      context.startService(notifyPrimeIntent);
    }
    
  }
}
