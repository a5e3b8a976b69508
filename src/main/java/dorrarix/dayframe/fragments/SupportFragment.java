/*
 * Shows a support screen with four rows: one sends feedback and the others open the FAQ, guide and
 * beta community addresses through ACTION_VIEW intents. init looks up and wires the rows after
 * every inflation, first in onCreateView and again when applyConfigurationChanges rebuilds the
 * layout in place. The hosting DayFrameMenuActivity closes its side menu on each configuration
 * change, and the action bar title is set on each resume.
 */
package dorrarix.dayframe.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreFragment;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.global.DayFrameConstants;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.util.L;

public class SupportFragment extends CoreFragment {

    protected Activity mActivity;
    protected View mView;

    protected LinearLayout mSupport;
    protected LinearLayout mFaq;
    protected LinearLayout mGuide;
    protected LinearLayout mBeta;
    protected boolean initialized = false;

    @Override
    protected void applyConfigurationChanges(boolean forced) {
        L.d();
        // The detail fragment is removed through the activity before this fragment's own view is
        // rebuilt.
        getDfActivity().removeDetailFragment(this);
        // getView() returns the view created in onCreateView, which must be a ViewGroup for the
        // cast to succeed.
        populateViewForOrientation(LayoutInflater.from(getActivity()),
                (ViewGroup) getView());
    }

    protected void init() {
        // mView must already be inflated. After a rebuild these lookups replace references to rows
        // that were removed.
        mSupport = (LinearLayout) mView.findViewById(R.id.support);
        mFaq = (LinearLayout) mView.findViewById(R.id.faq);
        mGuide = (LinearLayout) mView.findViewById(R.id.guide);
        mBeta = (LinearLayout) mView.findViewById(R.id.beta_community);

        mSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DayFrameUtil.sendFeedback(SupportFragment.this.getActivity());
            }
        });

        mFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFaqClick();
            }
        });

        mGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGuideClick();
            }
        });

        mBeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenBetaCommunity();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;


        // Lets this fragment add to the options menu; onCreateView also invalidates the menu so it
        // is rebuilt.
        setHasOptionsMenu(true);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //close the menu
        DayFrameMenuActivity activity = (DayFrameMenuActivity) getActivity();
        activity.closeSideMenu();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getActivity().supportInvalidateOptionsMenu();

        mView = inflater.inflate(R.layout.fragment_support, container, false);

        init();

        return mView;
    }

    protected void onFaqClick() {
        // startActivity throws ActivityNotFoundException if no installed app can view the address.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(DayFrameConstants.FAQ_URI);
        startActivity(intent);
    }

    protected void onGuideClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(DayFrameConstants.GUIDE_URI);
        startActivity(intent);
    }

    public void onOpenBetaCommunity() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(DayFrameConstants.BETA_COMMUNITY_URL);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        DayFrameMenuActivity activity = (DayFrameMenuActivity) getActivity();
        // Runs on every resume so the action bar shows this screen's title again after returning
        // to it.
        activity.setupActionbarFromFragment("Support / Feedback", null, 0, false, false);
    }

    protected void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {

        L.d();
        // The old rows are cleared without requesting a layout pass, and the new ones are inflated
        // straight into the same container.
        viewGroup.removeAllViewsInLayout();

        // With a non-null root, inflate attaches the layout and returns the root itself, so mView
        // becomes viewGroup and init searches it.
        mView = inflater.inflate(R.layout.fragment_support, viewGroup);

        init();
        // The inherited flag is cleared once the view has been rebuilt.
        mConfChangedInBackground = false;

    }
}
