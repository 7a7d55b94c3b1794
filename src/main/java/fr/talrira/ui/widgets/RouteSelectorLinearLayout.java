/*
 * Keeps a text2 child showing the parent route name of the currently selected route section, and
 * hides it when no section is selected. It listens on the Events.DATA bus only while attached. It
 * reads the section from Selection.MANAGER on attach and on every selection change event.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.Selection;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;

public class RouteSelectorLinearLayout extends AttachDetachLinearLayout {

    public RouteSelectorLinearLayout(Context context) {
        super(context);
    }

    public RouteSelectorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RouteSelectorLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttached() {
        if (!isInEditMode()) {
            Events.DATA.register(this);
            // Refreshes right away so the label is correct without waiting for the next change
            // event; the layout editor preview skips the bus entirely.
            onSectionChanged(Selection.MANAGER.getRouteSection());
        }
    }

    @Override
    protected void onDetached() {
        if (!isInEditMode()) {
            Events.DATA.unregister(this);
        }
    }

    private void onSectionChanged(Route.Section section) {
        TextView text2 = (TextView) findViewById(R.id.text2);
        if (section == null) {
            text2.setVisibility(GONE);
        } else {
            text2.setText(section.getParentRoute().getName());
            text2.setVisibility(VISIBLE);
        }
    }

    public void onEventMainThread(Selection.SelectedSectionChangeEvent e) {
        onSectionChanged(Selection.MANAGER.getRouteSection());
    }

}
