/*
 * A video item with Overview and Detailed forms; Detailed is also a Sheet.Video.
 */
package fr.talrira.core.types;

public interface Video extends Item {

    interface Overview extends Video, Item.Overview {
    }

    interface Detailed extends Video, Item.Detailed, Sheet.Video {
    }

}
