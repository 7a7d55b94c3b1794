package fr.talrira.core.json.requests;

/**
 * Request ids for the account-feature managers, from the same sequence as the backends.
 */
public enum SpecialRequests {
    ALLSHEETS;

    public int nextRequestId() {
        return JSONRequests.RequestsId.nextRequestId();
    }
}
