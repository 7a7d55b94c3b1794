/*
 * Asks the user to confirm a change to chat visibility. OK posts a SocialStatusChangeEvent on the
 * MAIN bus whose first argument is true and whose location-sharing and status values are copied
 * from the current SocialStatus, so only that first value can change. Cancel just closes, and so
 * do back presses and touches outside. The layout is inflated against an Activity, as in
 * ChatFragment, and its text is set from chat_visibility.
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
import fr.talrira.core.types.SocialStatus;
import fr.talrira.ui.R;

public class ChatVisibleFragment extends DialogFragment {

    public static final String TAG = "CHAT_VISIBLE_DIALOG";

    public ChatVisibleFragment() {

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Exit);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final Context context = inflater.getContext();
        final LayoutInflater i;
        // Uses an inflater bound to an Activity; a ContextWrapper's base context must itself be an
        // Activity for the cast to succeed.
        if(context instanceof Activity) {
            i = inflater;
        } else if(context instanceof ContextWrapper) {
            i = LayoutInflater.from((Activity) ((ContextWrapper) context).getBaseContext());
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        final View view = i.inflate(R.layout.fragment_chat_visible, container, false);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                dismiss();
            }
        });

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                // Reads the current status when OK is tapped, so the copied values match the
                // latest state.
                SocialStatus status = SocialStatus.Data.MANAGER.get();
                Events.MAIN.post(new SocialStatus.SocialStatusChangeEvent(true, status.isShareLocation(), status.getStatus()));
                dismiss();
            }
        });

        TextView tv = (TextView) view.findViewById(R.id.textContent);
        tv.setText(getString(R.string.chat_visibility));
        return view;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }
}
