/*
 * Placeholder view that only inflates the missing layout and stretches it to fill this frame,
 * whatever item is passed.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;

public class MissingView extends FrameLayout {

    public MissingView (final Context context, Item.Detailed item, ItemFragment<?> fragment) {
        super(context);
        // Inflating with this view as parent but without attaching lets the layout be added
        // explicitly with match-parent params.
        addView(LayoutInflater.from(context).inflate(R.layout.missing, this, false),
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
    }

}
