package fr.talrira.ui.activities;

import android.os.Bundle;

import fr.talrira.ui.fragments.SubmitPictureFragment;

/**
 * Hosts only the picture-submission dialog (extras "FULLID" and "REFERENCE" are its arguments).
 * The dialog finishes the activity when it is dismissed.
 */
public class SubmitPictureActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog is only added on first creation, so recreation does not add a second one.
		if (savedInstanceState == null) {
			final SubmitPictureFragment fragment = new SubmitPictureFragment();
			fragment.setArguments(getIntent().getExtras());
			fragment.show(getSupportFragmentManager(), SubmitPictureFragment.TAG);
		}
	}
}
