package dorrarix.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The Google accounts signed in on the device, from Android's AccountManager.
 */
public class GoogleAccountManager
{
    /**
     * Android's account type for Google accounts; only accounts of this type are listed.
     */
    public static final String ACCOUNT_TYPE = "com.google";

    /**
     * Names of all Google accounts; empty when there is none.
     */
    public static List<String> getAccounts(Context context)
    {
	List<String> names = new ArrayList<String>();
	for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE))
	{
	    names.add(account.name);
	}
	return names;
    }

    /**
     * The first Google account of the device.
     */
    public static String getCurrentAccountName(Context context) throws NoGoogleAccountException
    {
	List<String> names = getAccounts(context);
	// An empty list becomes an exception, so callers never get a null or missing name.
	if (names.isEmpty())
	{
	    throw new NoGoogleAccountException();
	}
	// The first account in AccountManager's order; the system decides which account that is.
	return names.get(0);
    }
}
