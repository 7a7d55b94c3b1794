/*
 * Shows the delete-chat layout as an alert-styled dialog with no title, wiring only its cancel
 * button, which closes it.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.ui.R;

public class DeleteChatFragment extends DialogFragment {

    public static final String TAG = "DELETE_CHAT_FRAGMENT";

    public DeleteChatFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain ContextWrapper is unwrapped to its base context, which is cast to Activity for
        // inflating; any other non-Activity context throws.
        Context context = inflater.getContext();
        if (context instanceof Activity) {
            // inflater is ok as-is.
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            inflater = LayoutInflater.from((Activity) baseContext);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }
        // Only cancel gets a listener here; other buttons in this layout get none from this class.
        View view = inflater.inflate(R.layout.fragment_delete_chat, container, false);
        ((TextView) view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
