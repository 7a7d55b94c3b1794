/*
 * Shows a dialog about changed user terms and records the terms view date as soon as the view is
 * built, so merely showing the dialog counts as a view. Cancel, a back press or a touch outside
 * only dismiss it. OK dismisses it and then posts an Item.OverviewEvent on Events.DATA. The event
 * carries a minimal overview whose only meaningful values are the type "web", the current source
 * and a full id made from the source and the user terms settings path.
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

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

/**
 * The policy change dialog box.
 */
public class PolicyChangeFragment extends DialogFragment {
    
    /**
     * Construct a new policy change dialog box.
     */
    public PolicyChangeFragment() {
        // Reuses the BlockReport dialog theme with no title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_BlockReport);
    }
    
    /**
     * The dialog box tag.
     */
    public static final String TAG = "POLICY_CHANGE_DIALOG";

    /**
     * The context is resolved the same way as in the other dialogs; the activity found here is
     * used only to rebuild the inflater.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Activity activity;
        if (context instanceof Activity) {
            // The inflater was created based on the activity's context.
            activity = (Activity)context;
        } else if (context instanceof ContextWrapper) {
            // We may find the activity by going through the base context.
            activity = (Activity)((ContextWrapper)context).getBaseContext();
            inflater = LayoutInflater.from(activity);
        } else {
            // Inflater was create based on the application context and we could not access the Activity. Abort.
            throw new RuntimeException("Could not get activity context.");
        }
        final View view = inflater.inflate(R.layout.fragment_policy_change, container, false);
        
        // Cancel button listener.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses; nothing is posted.
                dismiss();
            }
        });
        
        // Ok button listener.
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            // The dialog is dismissed first, and the event is posted after.
            @Override
            public void onClick(View v) {
                // Close the dialog box.
                dismiss();
                
                // Request for the new user terms.
                Events.DATA.post(new Item.OverviewEvent(new Item.Overview() {
                    
                    // Apart from type, source and full id, every getter returns null, zero or
                    // false, except getLabelRatings, which returns an empty array rather than
                    // null.
                    @Override
                    public String getParentId() {
                        return null;
                    }
                    
                    @Override
                    public long getStartTime() {
                        return 0;
                    }
                    
                    @Override
                    public String getName() {
                        return null;
                    }
                    
                    @Override
                    public float getLongitude() {
                        return 0;
                    }
                    
                    @Override
                    public float getLatitude() {
                        return 0;
                    }
                    
                    @Override
                    public Item.LabelRating[] getLabelRatings() {
                        return new Item.LabelRating[0];
                    }
                    
                    @Override
                    public String getImageUrl() {
                        return null;
                    }
                    
                    @Override
                    public long getEndTime() {
                        return 0;
                    }
                    
                    @Override
                    public int getStickerImageResourceId() {
                        return 0;
                    }
                    
                    @Override
                    public int getRatingCount() {
                        return 0;
                    }
                    
                    @Override
                    public int getRating() {
                        return 0;
                    }
                    
                    @Override
                    public boolean isAvailableOffline() {
                        return false;
                    }
                    
                    @Override
                    public boolean hasDeals() {
                        return false;
                    }
                    
                    @Override
                    public String getFullId() {
                        // The full id is the current source followed by ":/settings/user_terms",
                        // read from App each time it is called.
                        return App.get().getSource() + ":/settings/user_terms";
                    }
                    
                    @Override
                    public String getSource() {
                        return App.get().getSource();
                    }
                    
                    @Override
                    public Bundle toBundle() {
                        return null;
                    }
                    
                    @Override
                    public String getLocationName() {
                        return null;
                    }
                    
                    @Override
                    public boolean canDisplayAsMenu() {
                        return false;
                    }
                    
                    @Override
                    public String getType() {
                        // "web" is the only type value this overview carries.
                        return "web";
                    }
                }, null));
            }
        });
        
        // Update the user terms last view date.
        App.get().updateViewDateUserTerms();
        
        // The terms view date has already been updated by this point, whether or not the user
        // later presses OK.
        return view;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedBundleInstance) {
        // Call base implementation.
        Dialog retVal = super.onCreateDialog(savedBundleInstance);
        
        // Configure the dialog box.
        retVal.setCanceledOnTouchOutside(true);
        // Unlike the notification dialog, this one may be cancelled by a back press or a touch
        // outside.
        retVal.setCancelable(true);
        
        return retVal;
    }
}
