/*
 * Builds the view of one side menu page. It wraps the held menu in a SideMenuView, or gives no
 * view while that menu is still an Item.Missing placeholder.
 */
package fr.talrira.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.views.SideMenuView;

/**
 * {@link ItemFragment} instanciant la vue d'un menu latéral
 */
public class MenuFragment extends ItemFragment<SideMenu.Detailed> {
    /**
     * Tag utilisé dans {@link android.support.v4.app.FragmentManager#getFragment(Bundle, String)}
     */
    public static final String TAG = "FRAGMENT_MENU";

    /**
     * Constructeur
     */
    public MenuFragment() {
    }

    /**
     * Only delegates to the parent and adds no keys of its own to the saved state.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Returning null leaves this pager page empty until MenusFragment swaps in the fetched
        // menu.
        if (this.mItem instanceof Item.Missing) {
            return null;
        } else {
            return new SideMenuView(this.getActivity(), this.mItem, this);
        }
    }
}
