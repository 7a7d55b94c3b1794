/*
 * When started, a fragment with no view locks the right drawer of the activity's MainDrawerLayout
 * closed and hides the options button with GONE. It expects the activity layout to contain
 * R.id.drawer and R.id.options_button, and it does nothing if the fragment is not attached.
 */
package fr.talrira.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import fr.talrira.ui.R;
import fr.talrira.ui.widgets.MainDrawerLayout;

public class EmptyFragment extends Fragment {

    public static final String TAG = "FRAGMENT_EMPTY";

    @Override
    public void onStart() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            MainDrawerLayout drawer = ((MainDrawerLayout) activity.findViewById(R.id.drawer));
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            View button = activity.findViewById(R.id.options_button);
            button.setVisibility(View.GONE);
        }
        super.onStart();
    }

}
