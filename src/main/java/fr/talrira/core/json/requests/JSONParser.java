package fr.talrira.core.json.requests;

import org.json.JSONObject;

public interface JSONParser<T> {

    /**
     * Turns a response object into T; statusCode is the HTTP status of the answer (200 for
     * answers read from archives).
     */
    public T parse(JSONObject json, int statusCode);
}
