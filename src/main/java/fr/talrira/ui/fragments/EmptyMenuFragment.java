/*
 * When started, a fragment with no view locks the left drawer of the activity's MainDrawerLayout
 * closed and makes the app button INVISIBLE, which keeps its layout space. It expects R.id.drawer
 * and R.id.app_button in the activity layout and does nothing while detached.
 */
package fr.talrira.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import fr.talrira.ui.R;
import fr.talrira.ui.widgets.MainDrawerLayout;

public class EmptyMenuFragment extends Fragment {

    public static final String TAG = "MENU_FRAGMENT_EMPTY";

    @Override
    public void onStart() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            MainDrawerLayout drawer = ((MainDrawerLayout) activity.findViewById(R.id.drawer));
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
            View app_button = activity.findViewById(R.id.app_button);
            app_button.setVisibility(View.INVISIBLE);
        }
        super.onStart();
    }

}
