/*
 * Asks the user to confirm blocking someone, showing a message; the block button calls the
 * listener's blockUser and closes, and cancel only closes. The listener and message come in
 * through setters before the dialog is shown. In onCreate, an instance without a listener is
 * dismissed without being shown.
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

public class BlockReportConfirmFragment extends DialogFragment {

    public static final String TAG = "BLOCK_REPORT_FRAGMENT";

    public interface BlockReportListener {
        void blockUser();
    }

    private String mMessage;
    private BlockReportListener mListener = null;

    public BlockReportConfirmFragment () {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_BlockReport);
        Bundle args = getArguments();
        // A listener is taken from a serializable LISTENER argument only when arguments exist;
        // otherwise it stays null until setListener is called.
        mListener = (args != null ?
                        (BlockReportListener) args.getSerializable("LISTENER") :
                        null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener and the message are not kept across recreation: a recreated dialog closes
        // unshown.
        if (mListener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    public void setListener(BlockReportListener listener) {
        mListener = listener;
    }

    public void setMessage(String msg) {
        mMessage = msg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = inflater.getContext();
        // An Activity context is used as is; any other wrapper must have an Activity as its base,
        // or the cast throws ClassCastException.
        if (!(context instanceof  Activity)) {
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
                final Activity activity = ((Activity) context);
                inflater = LayoutInflater.from(activity);
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }

        final View view = inflater.inflate(R.layout.fragment_block_report, container, false);

        ((TextView) view.findViewById(R.id.message_container)).setText(mMessage);

        ((TextView) view.findViewById(R.id.block)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // blockUser runs before dismiss; onCreate has already closed any instance that had
                // no listener.
                mListener.blockUser();
                dismiss();
            }
        });
        ((TextView) view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
