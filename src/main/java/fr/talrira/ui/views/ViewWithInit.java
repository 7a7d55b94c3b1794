/*
 * Contract for views that need a later setup step with their fragment.
 */
package fr.talrira.ui.views;

import fr.talrira.ui.fragments.ItemFragment;

public interface ViewWithInit {
	void init(ItemFragment fragment);
}
