package fr.talrira.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.Events;
import fr.talrira.core.types.Item;
import fr.talrira.ui.views.HomeView;
import fr.talrira.ui.views.helpers.Selector;

/**
 * {@link ItemFragment} instanciant les différentes Vues de l'application
 */
public class MainFragment extends ItemFragment<Item.Detailed> {
    /**
     * Tag utilisé dans {@link android.support.v4.app.FragmentManager#getFragment(Bundle, String)}
     */
    public static final String TAG = "FRAGMENT_MAIN";

    /**
     * Constructeur
     */
    public MainFragment() {
    }

    /**
     * {@inheritDoc}<br/><br/>
     * Vérifie la nature de l'{@link Item.Detailed} contenu et renvoie la vue correspondante à son type
     * ou à l'un de ses types parents (null si aucune vue n'est trouvée)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // No item means there is no view to build.
        if (this.mItem == null) {
            return null;
        } else {
            // View classes are looked up in the package that holds HomeView.
            final String viewPackageName = HomeView.class.getPackage().getName();
            Class<? extends Item.Detailed> clazz = this.mItem.getClass();
            // Walks from the item's own class up through its superclasses, so a subtype without
            // its own view falls back to the nearest parent type's view.
            while (clazz != null) {
                final View view = Selector.getView(this.getActivity(), this.mItem, this, viewPackageName, clazz);
                if (view != null) {
                    return view;
                } else {
                    clazz = (Class<? extends Item.Detailed>) clazz.getSuperclass();
                    // The walk stops once the superclass is no longer a Detailed type, at the
                    // latest at Object. Null is then returned.
                    if (clazz == null || !Item.Detailed.class.isAssignableFrom(clazz)) {
                        clazz = null;
                    }
                }
            }
            return null;
        }
    }

    /**
     * {@inheritDoc}<br/><br/>
     * Poste un {@link fr.talrira.core.types.Item.NavigationEvent}
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted each time a view is created, after the superclass has handled it.
        Events.MAIN.post(new Item.NavigationEvent(this.mItem, this.mParent));
    }

    /**
     * Retourne le {@link Item.Detailed#getName()}
     */
    public String getTitle() {
        return this.mItem.getName();
    }


}
