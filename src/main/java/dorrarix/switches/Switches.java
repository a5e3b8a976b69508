/*
 * Binds an ordered list of SwitchModel objects to up to eight numbered slot views inside one
 * container view. Each slot's icon, label and click handler come from its model's current state.
 * The constructor draws every slot once. After that, registerReceiver listens for each model's
 * state intent and redraws only the matching slots, and unRegisterReceiver must be called to undo
 * both registrations.
 */
package dorrarix.switches;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dorrarix.switches.model.SwitchModel;
import dorrarix.switches.receiver.SwitchesReceivers;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.util.List;

public class Switches {

	public static final String TAG = "Switches";
	protected SwitchesReceivers mReceivers;
	protected int mAlphaMax;
	protected int mAlphaMin;
	/**
	 * Number of slots to fill. Values above eight reach getView indexes it cannot resolve.
	 */
	protected int mNoOfSwitches = 6;
	protected List<SwitchModel> mSwitches = null;
	protected String mTheme = "jb";
	protected View mSwitchesView;

	public Switches(Context ctx, View view, List<SwitchModel> switches, int noOfSwitches, String iconTheme, int alphaMax, int alphaMin) {

		mSwitchesView = view;
		mSwitches = switches;
		mTheme = iconTheme;
		mNoOfSwitches = noOfSwitches;
		mReceivers = new SwitchesReceivers();
		mAlphaMax = alphaMax;
		mAlphaMin = alphaMin;

		update(ctx, null);
	}

	/**
	 * A null intent, or one without an action, redraws every slot up to the smaller of
	 * mNoOfSwitches and the list size. For example, with 6 slots and 4 models the loop breaks at i
	 * = 4, and slots 5 and 6 are left untouched. With an action, only the slots whose model's
	 * state intent equals it are redrawn.
	 */
	public void update(Context ctx, Intent intent) {

		if (mSwitchesView == null || mSwitches == null) {
			return;
		}

		final List<SwitchModel> switches = mSwitches;

		for (int i = 0; i < mNoOfSwitches; i++) {

			// Slots are numbered from 1 to match the view ids switch1 to switch8 and the resource
			// names switch_icon1 and so on.
			int index = i + 1;

			if (i >= switches.size()) {
				break;
			}

			final SwitchModel mSwitch = switches.get(i);

			if (intent != null && intent.getAction() != null) {
				
				if (mSwitch.getStateIntent().equals(intent.getAction())) {
					
					if (intent != null) {
						setButtonState(ctx, mSwitch, getView(mSwitchesView, index), index, mAlphaMax, mAlphaMin);
					}

					getView(mSwitchesView, index).setVisibility(View.VISIBLE);
				}

			} else {

				setButtonState(ctx, mSwitch, getView(mSwitchesView, index), index, mAlphaMax, mAlphaMin);
				getView(mSwitchesView, index).setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Finds the icon, background and label children by name, using the slot number as a suffix,
	 * for example "switch_icon3". It then asks the model for its state and lets the model paint
	 * those views. The click listener is reattached on every redraw and replaces the previous one.
	 */
	protected void setButtonState(final Context ctx, final SwitchModel mSwitch, View view, int index, int alphaMax, int alphaMin) {

		L.d("Udpate swtich state:" + mSwitch.getId());

		int switchIconRes = Util.getIdResource(ctx, ctx.getPackageName(), "switch_icon" + index);
		int switchIconBgRes = Util.getIdResource(ctx, ctx.getPackageName(), "switch_icon_bg" + index);
		int switchLabelRes = Util.getIdResource(ctx, ctx.getPackageName(), "switchTitle" + index);
		
		int state;
		
		// Flashlight is the one id whose state is queried with false as the second argument; every
		// other id passes true.
		if (mSwitch.getId().equals("flashlight")) {
			state = mSwitch.getState(ctx, false);
		} else {
			state = mSwitch.getState(ctx, true);
		}

		mSwitch.setIcon(ctx, (ImageView) view.findViewById(switchIconRes), (ImageView) view.findViewById(switchIconBgRes), mTheme, state, alphaMax, alphaMin);
		mSwitch.setText(ctx, (TextView) view.findViewById(switchLabelRes), state);

		setOnClickListener(ctx, view, mSwitch);

	}

	/**
	 * The click only toggles the model. The slot is redrawn later by update, for example when
	 * mSwitchesUpdater receives the model's state intent.
	 */
	private void setOnClickListener(final Context ctx, View view, final SwitchModel mSwitch) {

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSwitch.toggle(ctx);
			}

		});
	}

	protected BroadcastReceiver mSwitchesUpdater = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			update(context, intent);
		}
	};

	/**
	 * The filter takes the state intent of every model in the list, including models beyond
	 * mNoOfSwitches. SwitchesReceivers is registered against the application context, not the
	 * activity.
	 */
	public void registerReceiver(Activity activity) {

		L.d(TAG, "Activity Lifecycle - registerReceiver called.");

		IntentFilter filter = new IntentFilter();

		for (SwitchModel model : mSwitches) {
			filter.addAction(model.getStateIntent());
		}

		activity.registerReceiver(mSwitchesUpdater, filter);
		mReceivers.registerReceiver(activity.getApplicationContext(), mSwitches);

	}

	public void unRegisterReceiver(Activity activity) {

		Util.unregisterReceiverSafe(activity, mSwitchesUpdater);
		mReceivers.unRegisterReceiver(activity);

	}

	/**
	 * Only indexes 1 to 8 resolve to a view; any other index returns null.
	 */
	private View getView(View view, int index) {
		View obj = null;

		switch (index) {
		case 1:
			obj = view.findViewById(R.id.switch1);
			break;
		case 2:
			obj = view.findViewById(R.id.switch2);
			break;
		case 3:
			obj = view.findViewById(R.id.switch3);
			break;
		case 4:
			obj = view.findViewById(R.id.switch4);
			break;
		case 5:
			obj = view.findViewById(R.id.switch5);
			break;
		case 6:
			obj = view.findViewById(R.id.switch6);
			break;
		case 7:
			obj = view.findViewById(R.id.switch7);
			break;
		case 8:
			obj = view.findViewById(R.id.switch8);
			break;
		}

		return obj;
	}

}
