/*
 * Shows one linked work through a single inflated child that fills this group. The constructor
 * inflates the layout and tints the "See Also" header. onMeasure and onLayout give all the space
 * to that child. link fills the title, subtitle, sticker and main image from a Sheet.Overview, and
 * the main image request waits for the next pre-draw pass.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;

/**
 * A widget to display linked works (named "See Also").
 */
public class LinkedSheetView extends ViewGroup {

	public LinkedSheetView(final Context context) {
		super(context);
		inflate();
	}

	/**
	 * Inflates the view
	 */
	private void inflate() {
		// Attaches the layout as child 0, the only view that onMeasure and onLayout look at.
		inflate(getContext(), R.layout.linked_sheet, this);

		((TextView) findViewById(R.id.see_also)).setTextColor(App.Colors.MAIN.getColor(App.get().getSource()));
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		final View sheet = getChildAt(0);
		// Child coordinates are relative to this group, so the child spans from 0,0 to this view's
		// own width and height.
		sheet.layout(0, 0, right - left, bottom - top);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final View sheet = getChildAt(0);
		// The parent's specs pass through unchanged, and this group takes exactly the child's
		// measured size.
		sheet.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(sheet.getMeasuredWidth(), sheet.getMeasuredHeight());
	}

	/**
	 * Binds an item to display
	 * 
	 * @param item
	 *            the item to display
	 * @param visible
	 *            some items need the "See Also" header, some do not
	 */
	public final void link(final Sheet.Overview item, final boolean visible) {
		((TextView) findViewById(R.id.title)).setText(item.getName());
		final TextView subtitle = (TextView) findViewById(R.id.subtitle);
		final String sub = item.getDescription();
		if (sub == null) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(sub);
		}
		final RequestFixedWidthImageView stickerView = (RequestFixedWidthImageView) findViewById(R.id.linked_sheet_sticker);
		final String sticker = item.getStickerUrl();
		// Clears any sticker left from an earlier link call before the new one loads or the view
		// is hidden.
		stickerView.setImageResource(0);
		if (sticker == null) {
			stickerView.setVisibility(View.GONE);
		} else {
			stickerView.setBitmapAsync(sticker, false);
			stickerView.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.see_also).setVisibility(visible ? View.VISIBLE : View.GONE);
		// Defer image loading until the view is about to be drawn
		final RequestFixedWidthImageView image = (RequestFixedWidthImageView) findViewById(R.id.image);
		image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// Removing itself first makes the request run once per link call rather than on
				// every frame, and returning true lets this frame draw.
				image.getViewTreeObserver().removeOnPreDrawListener(this);
				final String imageUrl = item.getImageUrl();
				// A null URL, an empty URL or one ending in "/" all fall back to the default
				// image.
				if ((imageUrl == null) || (imageUrl.length() == 0) || imageUrl.endsWith("/")) {
					image.setBitmapAsync(App.Images.DEFAULT.getUrl(), true, LinkedSheetView.this, null, 0L);
				} else {
					image.setBitmapAsync(imageUrl, true, LinkedSheetView.this, null, 0L);
				}
				return true;
			}
		});
	}
}
