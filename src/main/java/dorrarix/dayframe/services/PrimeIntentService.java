/*
 * Hands each start request to PrimeHelper.checkPrime(true) on IntentService's worker thread,
 * ignoring the intent's contents; the service stops itself once its queue is empty.
 */
package dorrarix.dayframe.services;

import android.app.IntentService;
import android.content.Intent;

import dorrarix.dayframe.helper.PrimeHelper;
import dorrarix.util.L;

public class PrimeIntentService extends IntentService
{

    public PrimeIntentService()
    {
        super("PrimeIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        L.d();
        new PrimeHelper(getApplicationContext()).checkPrime(true);
    }

}
