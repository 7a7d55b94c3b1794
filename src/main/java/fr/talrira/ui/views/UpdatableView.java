/*
 * Contract for views that rebuild their layout from a new main item and its fragment.
 */
package fr.talrira.ui.views;

import android.content.Context;

import fr.talrira.core.types.Item;
import fr.talrira.ui.fragments.ItemFragment;

interface UpdatableView<T extends Item.Detailed> {
	void updateLayout(Context context, T main, ItemFragment<?> fragment);
}
