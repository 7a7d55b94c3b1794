/*
 * Offers a block/report menu or an unblock menu, chosen by the overview's blacklisted flag, and
 * passes the chosen action to the listener before closing. Every item closes the menu; only some
 * items call the listener.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fr.talrira.core.types.Person;
import fr.talrira.ui.R;

/**
 * Block and report menu used by ChatFragment. setOverview and setListener must be called before
 * the dialog is created. Neither is kept across recreation, so a recreated menu closes unshown.
 */
public class ChatMenuFragment extends DialogFragment {


    public static final String TAG = "CHAT_MENU_FRAGMENT";

    private Person.Overview mOverview;
    private BlockReportListener mListener;

	public ChatMenuFragment() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an overview the dialog is turned off before dismissing, so onCreateDialog, which
		// reads the overview, is not reached.
		if (mOverview == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        if(mOverview.isBlacklisted()) {

            builder.setItems(R.array.unblock_report_states, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    // In the unblock menu only the first item unblocks; any other item just
                    // closes.
                    if(which == 0) {

                        mListener.unBlockUser();
                    }
                    dismiss();
                }
            });
        } else {

            builder.setItems(R.array.block_report_states, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    // Item 0 blocks and item 1 blocks and reports (report true); items from 2 on
                    // just close.
                    if(which < 2) {
                        mListener.blockUser(which == 1);
                    }
                    dismiss();
                }
            });
        }

		return builder.create();
	}

    public void setOverview(final Person.Overview overview) {

        mOverview = overview;
    }

    public void setListener(final BlockReportListener listener) {

        mListener = listener;
    }

    public interface BlockReportListener {

        void blockUser(final boolean report);

        void unBlockUser();
    }
}
