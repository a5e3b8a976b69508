/*
 * Base for the settings detail screens: passes the split flag on to CoreDetailFragment and offers
 * an options menu only outside landscape.
 */
package dorrarix.dayframe.fragments.preferences;

import android.os.Bundle;
import android.widget.LinearLayout;

import dorrarix.dayframe.activities.CoreDetailFragment;
import dorrarix.util.L;
import dorrarix.util.Util;

public class PrefsCoreDetailFragment extends CoreDetailFragment {

    public PrefsCoreDetailFragment(boolean split) {
        super(split);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        L.d();

        setHasOptionsMenu(!Util.isLandscape(getActivity()));
    }

    /**
     * Only changes the row's alpha, 0.4 when disabled and 1 when enabled; clicks still reach the
     * row, so callers attach whatever listener suits each state.
     */
    protected void setLayoutEnabled(LinearLayout layout, boolean enabled)
    {
        L.d("isChecked: %s", enabled);
        if (!enabled)
        {
            layout.setAlpha(.4f);
        }
        else
        {
            layout.setAlpha(1f);
        }
    }
}
