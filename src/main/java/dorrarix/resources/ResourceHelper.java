package dorrarix.resources;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resolves string resources by name at run time through the application's own package, for names
 * not known as R constants.
 */
public class ResourceHelper {
    private final Context applicationContext;
    private final Resources resources;

    public ResourceHelper(Context applicationContext) {
        this.applicationContext = applicationContext;
        this.resources = applicationContext.getResources();
    }

    /**
     * Looks up the identifier of the named string, and returns the value.<p>
     *
     * Throws an {@link IllegalArgumentException IllegalArgumentException} if
     * the named string cannot be found.
     *
     * @param stringName the name of the string resource
     * @return the value of the string resource
     * @throws java.lang.IllegalArgumentException if stringName could not be
     * found.
     */
    public String getString(String stringName) {
        int stringId = resources.getIdentifier(
                stringName, "string", applicationContext.getPackageName());
        // getIdentifier returns 0 when no resource of that name and type exists, so 0 is the only
        // "not found" signal here.
        if (stringId == 0) {
            throw new IllegalArgumentException("Required resource not found: " + stringName);
        }
        return resources.getString(stringId);
    }
}
