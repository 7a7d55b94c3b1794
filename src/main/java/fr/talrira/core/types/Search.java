package fr.talrira.core.types;

/**
 * A listing produced by a free-text query; the query is the string param.
 */
public interface Search extends Listing, Item.WithStringParam {

    interface Overview extends Search, Item.Overview {
    }

    interface Detailed extends Search, Listing.Detailed {
    }

}
