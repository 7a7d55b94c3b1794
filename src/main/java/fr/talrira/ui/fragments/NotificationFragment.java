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

import fr.talrira.core.App;
import fr.talrira.ui.R;

/**
 * Notification message dialog box.
 *
 */
public class NotificationFragment extends DialogFragment {
    
    /**
     * Construct a new notification dialog box.
     */
    public NotificationFragment() {
        // The style has to be set before the dialog is created. The layout draws its own title
        // bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Notification);
    }
    
    /**
     * The dialog box tag.
     */
    public static final String TAG = "NOTIFICATION_DIALOG";
    
    /**
     * The notification message.
     */
    private String mMessage = null;
    
    /**
     * Shows a single message under the app name. The message is kept in a field so that it
     * survives recreation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Unlike the other dialogs, no Activity cast is made here, so in the wrapper case the base
        // context only feeds the inflater.
        if (context instanceof Activity) {
            // The inflater was created based on the activity's context.
        } else if (context instanceof ContextWrapper) {
            // We may find the activity by going through the base context.
            context = ((ContextWrapper)context).getBaseContext();
            inflater = LayoutInflater.from(context);
        } else {
            // Inflater was create based on the application context and we could not access the Activity. Abort.
            throw new RuntimeException("Could not get activity context.");
        }
        
        // Retrieve the args.
        Bundle state = savedInstanceState == null ? getArguments() : savedInstanceState;
        // A missing message shows as empty text.
        this.mMessage = state.getString("NOTIFICATION_MESSAGE", "");
        
        // Inflate the layout.
        final View view = inflater.inflate(R.layout.fragment_notification, container, false);
        
        // Get the names and colors.
        String s = App.get().getSource();
        int curTintColor = App.Colors.NAVIGATION_FOREGROUND.getColor(s);
        
        // Construct the title.
        TextView title = (TextView)view.findViewById(R.id.dialog_bar_title);
        title.setTextColor(curTintColor);
        title.setText(App.Names.APP_NAME.get(s));
        
        // Put the notification text.
        TextView failureTextView = (TextView)view.findViewById(R.id.notification_message);
        failureTextView.setText(this.mMessage);
        
        // Exit button listener.
        View backButton = view.findViewById(R.id.back_button);
        // The layout may have no back button.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        
        // Ok button listener.
        View okButton = view.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the dialog box.
                dismiss();
            }
        });
        
        return view;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedBundleInstance) {
        // Call base implementation.
        Dialog retVal = super.onCreateDialog(savedBundleInstance);
        
        // Configure the dialog box.
        retVal.setCanceledOnTouchOutside(false);
        // The dialog is not cancelable, so only the back or OK buttons close it.
        retVal.setCancelable(false);
        
        return retVal;
    }
    
    /**
     * The key must match the one read in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Call base implementation.
        super.onSaveInstanceState(bundle);
        
        // Put the notification message.
        bundle.putString("NOTIFICATION_MESSAGE", this.mMessage);
    }
}
