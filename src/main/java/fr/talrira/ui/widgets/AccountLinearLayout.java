/*
 * Updates an account entry from account events on Events.MAIN. A user update shows the user's
 * name, reveals a sibling button and loads the avatar; a disconnection shows the login label and a
 * white-tinted default icon. It listens only while attached, and each attach asks
 * Account.Connection.MANAGER to check the connection.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.types.Account;
import fr.talrira.ui.R;

public class AccountLinearLayout extends AttachDetachLinearLayout {

	public AccountLinearLayout(Context context) {
		super(context);
	}

	public AccountLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AccountLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected void onAttached() {
		// In edit mode (the layout preview) the event bus and the account check are skipped.
		if(!isInEditMode()) {
			Events.MAIN.register(this);
			Account.Connection.MANAGER.check();
		}
	}
	
	protected void onDetached() {
		if(!isInEditMode()) Events.MAIN.unregister(this);
	}

	public void onEventMainThread(Account.DisconnectionEvent event) {
		// The button and image are found through the parent view, so this layout must sit under a
		// parent holding R.id.button and R.id.image.
		TextView textView = (TextView) findViewById(R.id.text);
		textView.setText(R.string.account_login);
		
		View appView = (View) getParent();
		appView.findViewById(R.id.button).setVisibility(View.GONE);
		
		RequestFixedWidthImageView imageView = (RequestFixedWidthImageView) ((View) getParent()).findViewById(R.id.image);
		imageView.setColorFilter(Color.WHITE);
		imageView.setImageResource(R.drawable.ic_account);
	}
	
	public void onEventMainThread(Account.UserUpdateEvent event) {
		TextView textView = (TextView) findViewById(R.id.text);
		// Whitespace inside each name becomes a non-breaking space, so a line can break only
		// between first and last name; "Anne Marie" stays on one line.
		textView.setText(event.user.firstname.replaceAll("\\s", "\u00A0") + " " + event.user.lastname.replaceAll("\\s", "\u00A0"));
		
		View appView = (View) getParent();
		appView.findViewById(R.id.button).setVisibility(View.VISIBLE);
		
		RequestFixedWidthImageView imageView = (RequestFixedWidthImageView) ((View) getParent()).findViewById(R.id.image);
		
		// A non-empty avatar loads asynchronously with no tint; otherwise the default icon is
		// tinted white.
		String newAvatar = event.user.avatar;
		if(newAvatar.length() > 0) {
			imageView.setColorFilter(null);
			if(newAvatar.isEmpty()) imageView.setImageResource(R.drawable.ic_account);
			else imageView.setBitmapAsync(newAvatar, false);
		} else {
			imageView.setColorFilter(Color.WHITE);
			imageView.setImageResource(R.drawable.ic_account);
		}
	}	

}
