/*
 * Shows a picture-selection dialog, built from the launch intent's extras, as the whole content of
 * an activity, and closes the activity once the dialog is dismissed. The event class carries a
 * request id with the picture bytes.
 */
package fr.talrira.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import fr.talrira.core.Events;
import fr.talrira.ui.fragments.SelectPictureFragment;

public class SelectPictureActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on first creation: after recreation the fragment manager brings back the dialog
		// itself, so showing it again would stack a second one.
		if (savedInstanceState == null) {
			final Bundle args = getIntent().getExtras();
			final FragmentManager manager = getSupportFragmentManager();
			final SelectPictureFragment fragment = new FinishingSelectPictureFragment();
			fragment.setArguments(args);
			fragment.show(manager, "SELECT_PICTURE_DIALOG");
		}
	}

	/**
	 * The picture-selection dialog that finishes its activity when dismissed.
	 */
	public static class FinishingSelectPictureFragment extends SelectPictureFragment {
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);

			Activity activity = getActivity();
			// The activity may already be detached during teardown.
			if (activity != null) {
				activity.finish();
			}
		}
	}

	public static class SelectPictureEvent implements Events.Event {
		public final int requestId;
		public final byte[] bytes;

		public SelectPictureEvent(int requestId, byte[] bytes) {
			this.requestId = requestId;
			this.bytes = bytes;
		}
	}
}
