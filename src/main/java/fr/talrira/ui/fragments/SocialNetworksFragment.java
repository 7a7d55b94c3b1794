/*
 * Shows the Facebook account row and lets the user log in or out, with the row's action label
 * driven by answers from Facebook.VIA_FLUX. Each call to checkCredentials or logout returns a
 * request id kept in mRequestId, and the event handlers act only on events carrying that id, so an
 * answer to a superseded request is ignored. Events are received from Events.MAIN between onStart
 * and onStop. onStart hides the label and starts a fresh check, and until the first matching
 * answer the label stays hidden and no click listener is set on the row here.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.json.requests.Facebook;
import fr.talrira.ui.R;

public class SocialNetworksFragment extends DialogFragment {

    public static final String TAG = "SOCIAL_NETWORKS_DIALOG";
    private String mFacebookUrl = null;
    /**
     * Id of the pending Facebook request; reset to 0 once its answer has been handled.
     */
    private int mRequestId = 0;

    public SocialNetworksFragment() {

        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_SocialNetworks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = inflater.getContext();
        if (!(context instanceof Activity)) {

            if (context instanceof ContextWrapper) {

                inflater = LayoutInflater.from((Activity) ((ContextWrapper) context).getBaseContext());
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }

        View layout = inflater.inflate(R.layout.fragment_social_networks, container, false);

        View ok = layout.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return layout;
    }

    /**
     * Connected: the label reads logout and tapping the row logs out. Clearing mRequestId means a
     * second event with the same id falls through.
     */
    public void onEventMainThread(Facebook.ConnectedEvent e) {

        if (e.requestId == mRequestId) {

            mRequestId = 0;

            View layout = getView();
            // The view may already be gone when the event arrives; in that case only the id is
            // cleared.
            if (layout != null) {

                View facebook = layout.findViewById(R.id.facebook);
                TextView facebookStatus = (TextView) facebook.findViewById(R.id.facebook_action);
                facebookStatus.setText(R.string.account_logout);
                facebookStatus.setVisibility(View.VISIBLE);
                facebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        facebookLogout();
                    }
                });
            }
        }
    }

    /**
     * Disconnected and not-connected answers are shown the same way: the label reads login and
     * tapping starts a credential check with the true flag.
     */
    public void onEventMainThread(Facebook.DisconnectedEvent e) {

        if (e.requestId == mRequestId) {

            mRequestId = 0;

            View layout = getView();
            if (layout != null) {

                View facebook = layout.findViewById(R.id.facebook);
                TextView facebookStatus = (TextView) facebook.findViewById(R.id.facebook_action);
                facebookStatus.setText(R.string.account_login);
                facebookStatus.setVisibility(View.VISIBLE);
                facebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        facebookLogin();
                    }
                });
            }
        }
    }

    public void onEventMainThread(Facebook.NotConnectedEvent e) {

        if (e.requestId == mRequestId) {

            mRequestId = 0;

            View layout = getView();
            if (layout != null) {

                View facebook = layout.findViewById(R.id.facebook);
                TextView facebookStatus = (TextView) facebook.findViewById(R.id.facebook_action);
                facebookStatus.setText(R.string.account_login);
                facebookStatus.setVisibility(View.VISIBLE);
                facebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        facebookLogin();
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Events.MAIN.register(this);

        View layout = getView();
        // The label is hidden on each start until the new check answers, so a label from before
        // the stop is not shown.
        TextView facebookStatus = (TextView) layout.findViewById(R.id.facebook_action);
        facebookStatus.setVisibility(View.INVISIBLE);

        // The false flag here, versus true in facebookLogin, is the only difference between the
        // check on start and the login tap.
        mRequestId = Facebook.VIA_FLUX.checkCredentials(getActivity(), false, getParentFragment());
    }

    @Override
    public void onStop() {

        Events.MAIN.unregister(this);

        super.onStop();
    }

    private void facebookLogout() {

        // Overwriting the id drops interest in any earlier request; only the answer to this one
        // updates the row.
        mRequestId = Facebook.VIA_FLUX.logout(getActivity());
    }

    private void facebookLogin() {

        mRequestId = Facebook.VIA_FLUX.checkCredentials(getActivity(), true, getParentFragment());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putString("FACEBOOK", mFacebookUrl);
    }
}
