/*
 * Asks the user about the avatar: cancel only closes the dialog, while ok and edit close it and
 * then call remove or edit on the listener given through setAvatarListener.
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

import fr.talrira.ui.R;

public class DeleteAvatarFragment extends DialogFragment {

    public static final String TAG = "DELETE_AVATAR_DIALOG";

    /**
     * Called just after the dialog is dismissed: remove after ok, edit after the edit button.
     */
    public interface AvatarListener {
        void remove();

        void edit();
    }

    /**
     * Held only in this field and not in saved state; it must be set before ok or edit is clicked.
     */
    private AvatarListener mAvatarListener = null;

    public DeleteAvatarFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Delete);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain ContextWrapper is unwrapped to its base context, cast to Activity for inflating;
        // any other non-Activity context throws.
        Context context = inflater.getContext();
        if (context instanceof Activity) {
            // inflater is ok as-is.
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            inflater = LayoutInflater.from((Activity) baseContext);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }
        View view = inflater.inflate(R.layout.fragment_delete_avatar, container, false);
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mAvatarListener.remove();
            }
        });

        view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mAvatarListener.edit();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside or pressing back closes the dialog without calling the listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    public void setAvatarListener(AvatarListener avatarListener) {
        this.mAvatarListener = avatarListener;
    }
}
