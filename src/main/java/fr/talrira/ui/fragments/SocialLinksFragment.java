/*
 * Shows a dialog of up to seven link rows, a website and six social sites, each visible only when
 * its URL is present, and opens the tapped URL in whatever app handles it. onCreateView reads the
 * URLs from saved state or, when there is none, from the fragment arguments, keeps them in fields
 * and wires each visible row to goTo. onSaveInstanceState writes the same keys back, so a
 * recreated dialog shows the same rows.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.ui.R;

public class SocialLinksFragment extends DialogFragment {

    public static final String TAG = "SOCIAL_LINKS_DIALOG";
    /**
     * These fields exist only so onSaveInstanceState can write the URLs back; null means the row
     * is hidden.
     */
    private String mWebsiteUrl = null;
    private String mFacebookUrl = null;
    private String mTwitterUrl = null;
    private String mGooglePlusUrl = null;
    private String mInstagramUrl = null;
    private String mPinterestUrl = null;
    private String mTripAdvisorUrl = null;

    public SocialLinksFragment() {

        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Social);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = inflater.getContext();
        // When the inflater's context is only a ContextWrapper, its base context is cast to
        // Activity for inflation; other non-Activity contexts throw.
        if (!(context instanceof Activity)) {

            if (context instanceof ContextWrapper) {

                inflater = LayoutInflater.from((Activity) ((ContextWrapper) context).getBaseContext());
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }

        View layout = inflater.inflate(R.layout.fragment_more_info, container, false);

        // Either saved state or arguments must exist: the reads below use the bundle without a
        // null check, so a dialog created without arguments throws NullPointerException there.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        // A missing key yields null, which hides the matching row; an empty string still shows the
        // row and is passed to goTo as is.
        String website = savedInstanceState.getString("WEBSITE", null);
        mWebsiteUrl = website;
        String facebook = savedInstanceState.getString("FACEBOOK", null);
        mFacebookUrl = facebook;
        String twitter = savedInstanceState.getString("TWITTER", null);
        mTwitterUrl = twitter;
        String googlePlus = savedInstanceState.getString("GOOGLE_PLUS", null);
        mGooglePlusUrl = googlePlus;
        String instagram = savedInstanceState.getString("INSTAGRAM", null);
        mInstagramUrl = instagram;
        String pinterest = savedInstanceState.getString("PINTEREST", null);
        mPinterestUrl = pinterest;
        String tripAdvisor = savedInstanceState.getString("TRIP_ADVISOR", null);
        mTripAdvisorUrl = tripAdvisor;

        // Each row is set explicitly to GONE or VISIBLE, and only visible rows get a click
        // listener, so goTo never receives null.
        View websiteView = layout.findViewById(R.id.website);
        if (website == null) {
            websiteView.setVisibility(View.GONE);
        } else {
            websiteView.setVisibility(View.VISIBLE);
            websiteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    goTo(website);
                }
            });
        }

        View facebookView = layout.findViewById(R.id.facebook);
        if (facebook == null) {
            facebookView.setVisibility(View.GONE);
        } else {
            facebookView.setVisibility(View.VISIBLE);
            facebookView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    goTo(facebook);
                }
            });
        }

        View twitterView = layout.findViewById(R.id.twitter);
        if (twitter == null) {
            twitterView.setVisibility(View.GONE);
        } else {
            twitterView.setVisibility(View.VISIBLE);
            twitterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    goTo(twitter);
                }
            });
        }

        View googlePlusView = layout.findViewById(R.id.google_plus);
        if (googlePlus == null) {
            googlePlusView.setVisibility(View.GONE);
        } else {
            googlePlusView.setVisibility(View.VISIBLE);
            googlePlusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    goTo(googlePlus);
                }
            });
        }

        View instagramView = layout.findViewById(R.id.instagram);
        if (instagram == null) {
            instagramView.setVisibility(View.GONE);
        } else {
            instagramView.setVisibility(View.VISIBLE);
            instagramView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    goTo(instagram);
                }
            });
        }

        View pinterestView = layout.findViewById(R.id.pinterest);
        if (pinterest == null) {
            pinterestView.setVisibility(View.GONE);
        } else {
            pinterestView.setVisibility(View.VISIBLE);
            pinterestView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    goTo(pinterest);
                }
            });
        }

        View tripAdvisorView = layout.findViewById(R.id.trip_advisor);
        if (tripAdvisor == null) {
            tripAdvisorView.setVisibility(View.GONE);
        } else {
            tripAdvisorView.setVisibility(View.VISIBLE);
            tripAdvisorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    goTo(tripAdvisor);
                }
            });
        }

        View ok = layout.findViewById(R.id.ok);
        // OK only dismisses; nothing is returned to the caller.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return layout;
    }

    /**
     * Opens the URL with ACTION_VIEW so any app registered for it, such as a browser, can show it.
     * NO_HISTORY keeps the opened activity off the back stack once the user leaves it, and
     * CLEAR_WHEN_TASK_RESET lets a task reset remove it.
     */
    private void goTo(String url) {

        try {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
        } catch (Exception ex) {
            // Any failure, such as no app able to handle the URL, is only logged, without the
            // exception, and the dialog stays open.
            Log.e("TALRIRA", "Failed to open url: \"" + url + "\".");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside or pressing back closes the dialog, the same as OK.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Null values are written too, so a restored dialog hides the same rows.
        outState.putString("WEBSITE", mWebsiteUrl);
        outState.putString("FACEBOOK", mFacebookUrl);
        outState.putString("TWITTER", mTwitterUrl);
        outState.putString("GOOGLE_PLUS", mGooglePlusUrl);
        outState.putString("INSTAGRAM", mInstagramUrl);
        outState.putString("PINTEREST", mPinterestUrl);
        outState.putString("TRIP_ADVISOR", mTripAdvisorUrl);
    }
}
